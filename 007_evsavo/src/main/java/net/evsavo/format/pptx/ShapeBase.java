package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Base class associated with elements in the &lt;p:spTree&gt; node of a slide.
 */
abstract public class ShapeBase extends GraphicNode {
    /**
     * Node tree containing shape properties.
     */
    private XmlElement2 spPr;
    /**
     * Node tree containing non-visual shape properties.
     */
    private XmlElement2 nvSpPr;
    /**
     * Node tree containing style info.
     */
    private XmlElement2 styleRef;
    /**
     * <p:blipFill> node.
     */
    private XmlElement2 blipFill;
    /**
     * <p:ph> value.
     */
    private String phIdx;
    /**
     * <p:ph> value
     */
    private String phType;

    /**
     * Used by toElement() as the tag name of the built node.
     *
     * @return the tagName unique for each derived class.
     */
    abstract protected String tagName();

    /**
     * Pick up the transform node associated with the shape.
     *
     * @return the transform node.
     */
    abstract public XmlElement2 getTransform();

    
    public XmlElement2 getSpPr() {
        return spPr;
    }

    public void setSpPr( XmlElement2 spPr ) {
        this.spPr = spPr;
    }

    public XmlElement2 getNvSpPr() {
        return nvSpPr;
    }

    public void setNvSpPr( XmlElement2 nvSpPr ) {
        this.nvSpPr = nvSpPr;
    }

    /**
     * @return the shape's name, the name attribute of its cNvPr node, or null if it has none.
     */
    public String getName() {
        XmlAttribute2 name = nvSpPr == null ? null : nvSpPr.getDescendantAttribute("p:cNvPr", "name");
        return name == null ? null : name.getValue();
    }

  /**
     * @return true if the styleRef node exists
     */
    public boolean hasStyleRef() {
        return ( styleRef != null );
    }

    public XmlElement2 getStyleRef() {
        return styleRef;
    }

    public void setStyleRef( XmlElement2 toSet ) {
        styleRef = toSet;
    }

    /**
     * @return True if the BlipFill node exists
     */
    public boolean hasBlipFill() {
        return ( blipFill != null );
    }

    /**
     * Get the blipFill node
     *
     * @return the blipFill node.
     */
    public XmlElement2 getBlipFill() {
        return blipFill;
    }

    /**
     * Set the blipFill node.
     *
     * @param ndBlipFill the blipFillnode.
     */
    public void setBlipFill( XmlElement2 ndBlipFill ) {
        blipFill = ndBlipFill;
    }

    /**
     * @return true if the node has a standard placeholder (&lt;p:ph&gt; with idx and/or type attributes).
     */
    public boolean hasPlaceholder() {
        // Counts as a placeholder if either idx or type is set.
        return ( phIdx != null || phType != null );
    }

    /**
     * The argument order is type then idx, the reverse of the field order.
     */
    public void setPlaceholder( String type, String idx ) {
        phIdx = idx;
        phType = type;
    }

    public String getPhIdx() {
        return phIdx;
    }

    public String getPhType() {
        return phType;
    }

    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndShape = new XmlElement2( tagName() );
        ndShape.addChild( getNvSpPr() );
        ndShape.addChild( getSpPr() );
        if ( hasStyleRef() ) {
            ndShape.addChild( getStyleRef() );
        }
        return ndShape;
    }

}
