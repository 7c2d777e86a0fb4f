package net.evsavo.format.pptx;

import java.io.Serializable;

import net.evsavo.format.RelationshipsPart;
import net.evsavo.util.xml.XmlElement;

/**
 * Base class for all slides in presentation - slide, slidemaster, etc.
 * This class has default stubs for common methods.
 */
public abstract class SlideBase implements Serializable {

    protected XmlElement ndCSld;
    protected XmlElement ndClrMapOver;
    protected XmlElement ndBg;
    protected XmlElement ndTiming;
    protected XmlElement ndTransition;
    protected XmlElement ndHf;

    protected ShapeTree myShapeTree;

    /**
     * All relationships with other files, such as embedded content and pictures,
     * that is referenced within this drawing XML file will be specified in this
     * structure.
     */
    private RelationshipsPart relationshipsPart;


    /**
     * Null means no background picture index has been set. The setter takes an int, so once set it
     * cannot go back to null.
     */
    private Integer bgPicInd = null;

    private String filename;

    protected SlideBase() {
        // Only clrMapOvr gets a default here. The other nodes stay null until a setter or a
        // subclass constructor fills them.
        ndClrMapOver = new XmlElement("p:clrMapOvr");
    }

    public void setCSld(XmlElement td) {
        ndCSld = td;
    }

    public XmlElement getCsld() {
        return ndCSld;
    }

    public void setNdClrMapOver(XmlElement td) {
        ndClrMapOver = td;
    }

    public XmlElement getNdClrMapOver() {
        return ndClrMapOver;
    }

    public void setNdBg(XmlElement ndBg) {
        this.ndBg = ndBg;
    }

    public XmlElement getNdBg() {
        return ndBg;
    }

    public void setNdTiming(XmlElement ndTiming) {
        this.ndTiming = ndTiming;
    }

    public void setNdTransition(XmlElement ndTransition) {
        this.ndTransition = ndTransition;
    }

    public void setNdHf(XmlElement ndHf) {
        this.ndHf = ndHf;
    }

    public ShapeTree getRootShapeTree() {
        // The tree is created on first request and reused afterwards, so every caller works on the
        // same tree.
        if (myShapeTree == null) {
            myShapeTree = new ShapeTree(this);
        }
        return myShapeTree;
    }

    /**
     * Set the RelationshipsPart object for this object.
     */
    public void setRelationshipsPart(RelationshipsPart relationshipsPart) {
        this.relationshipsPart = relationshipsPart;
    }

    /**
     * Return the RelationshipsPart object for this object.
     */
    public RelationshipsPart getRelationshipsPart() {
        return relationshipsPart;
    }

    public Integer getBgPicInd() {
        return bgPicInd;
    }

    public void setBgPicInd(int bgPicInd) {
        this.bgPicInd = bgPicInd;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public String toString() {
        return null;
    }

}
