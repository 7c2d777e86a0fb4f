/*
 * Common state for slide-like parts. It holds raw XML nodes for the common slide data, color map
 * override, background, timing, transition and header/footer, plus a shape tree created on first
 * use, the part's relationships, an optional index and the file name. Presentation's find methods
 * match the file name against getName().
 */
package net.evsavo.format.pptx;

import java.io.Serializable;

import net.evsavo.format.Relationships;
import net.evsavo.util.xml.XmlElement2;

/**
 * Base class associated with elements in the pptx parser.
 */
abstract public class SlideNode implements Serializable {
    protected XmlElement2 cSld;
    protected XmlElement2 clrMapOvr;
    protected XmlElement2 bg;
    protected XmlElement2 timing;
    protected XmlElement2 transition;
    protected XmlElement2 hf;
    protected GroupShape shapeTree;
    private Relationships relationships;
    /**
     * Integer rather than int, so null means no index has been set; getIndex() returns null until
     * setIndex is called.
     */
    private Integer index = null;
    private String name;

    protected SlideNode() {
        // Starts as an empty p:clrMapOvr element, so getClrMapOvr() returns null only after
        // setClrMapOvr(null).
        clrMapOvr = new XmlElement2( "p:clrMapOvr" );
    }

    public void setCSld( XmlElement2 ndCSld ) {
        this.cSld = ndCSld;
    }

    public XmlElement2 getCSld() {
        return cSld;
    }

    public void setClrMapOvr( XmlElement2 ndClrMapOver ) {
        this.clrMapOvr = ndClrMapOver;
    }

    public XmlElement2 getClrMapOvr() {
        return clrMapOvr;
    }

    public void setBg( XmlElement2 ndBg ) {
        this.bg = ndBg;
    }

    public XmlElement2 getBg() {
        return bg;
    }

    public void setTiming( XmlElement2 ndTiming ) {
        this.timing = ndTiming;
    }

    public void setTransition( XmlElement2 ndTransition ) {
        this.transition = ndTransition;
    }

    public void setHf( XmlElement2 ndHf ) {
        this.hf = ndHf;
    }

    public GroupShape getShapeTree() {
        // On first call a GroupShape owned by this node is created, taking its id from the shared
        // counter at that moment.
        if ( shapeTree == null ) {
            shapeTree = new GroupShape( this );
        }
        return shapeTree;
    }

    public void setRelationships( Relationships rels ) {
        this.relationships = rels;
    }

    public Relationships getRelationships() {
        return relationships;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        // Always returns null, so callers that append it as text get the string "null".
        return null;
    }
}
