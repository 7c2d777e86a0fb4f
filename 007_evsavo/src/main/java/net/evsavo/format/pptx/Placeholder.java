package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Shape whose properties are looked up by tag name.
 */
abstract public class Placeholder extends ShapeBase {

    /** Build the combined properties node and find a tag in it.
     * @param tagName Name of the tag to find.
     * @return The node found, or null. */
    abstract public XmlElement2 buildElement( String tagName );

    /**
     * Find an element in the node built by buildElement().
     *
     * @param tagName - Name of tag containing attribute
     * @param levelName - Use level name, unless using default - otherwise set an empty string
     * @param useLevel - Use level tag for lookup
     * @return the XmlElement2 requested or null.
     */
    public XmlElement2 getElement( String tagName, String levelName, boolean useLevel ) {
        // With useLevel, the level node is found first and tagName is searched only inside it.
        // Without it, levelName is ignored.
        if ( useLevel ) {
            XmlElement2 temp = buildElement( levelName );
            if ( temp == null ) {
                return null;
            }
            temp = temp.findDescendant( tagName );
            if ( temp == null ) {
                return null;
            } else {
                return temp;
            }
        } else {
            XmlElement2 temp = buildElement( tagName );
            if ( temp == null ) {
                return null;
            } else {
                return temp;
            }
        }
    }

    /**
     * Find an attribute in the node built by buildElement().
     *
     * @param tagName - Name of tag containing attribute
     * @param attrName - Name of attribute
     * @param levelName - Use level name, unless using default - otherwise set an empty string
     * @param useLevel - Use level tag for lookup
     * @return the XmlAttribute2 requested or null.
     */
    public XmlAttribute2 getLevelAttribute( String tagName, String attrName, String levelName, boolean useLevel ) {
        // Returns null when the tag or the attribute is missing. A missing attribute does not fall
        // back to another level.
        if ( useLevel ) {
            XmlElement2 temp = buildElement( levelName );
            if ( temp == null ) {
                return null;
            }
            temp = temp.findDescendant( tagName );
            if ( temp != null && temp.hasAttribute( attrName ) ) {
                return temp.getAttribute( attrName );
            }
        } else {
            XmlElement2 temp = buildElement( tagName );
            if ( temp != null && temp.hasAttribute( attrName ) ) {
                return temp.getAttribute( attrName );
            }
        }
        return null;
    }

    /**
     * Index of this shape, -1 if not set.
     */
    private int index;

    /**
     * -1 is the "not set" sentinel, so setIndex(-1) makes hasIndex() return false.
     */
    public Placeholder() {
        index = -1;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasIndex() {
        return ( index != -1 );
    }
}
