package net.evsavo.format.pptx;

import java.io.Serializable;

import net.evsavo.format.Relationships;
import net.evsavo.util.xml.Element2;

/**
 * a slide.
 * <p/>
 * This file contains the common features for both slides and layouts.
 */

public abstract class CommonSlide implements Serializable {

    /**
     * The <p:cSld> XML node.
     */
    protected Element2 cSld;

    /**
     * The <p:clrMapOvr> XML node.
     */
    protected Element2 clrMapOvr;

    /**
     * The <p:bg> XML node.
     */
    protected Element2 background;

    /**
     * The <p:timing> XML node.
     */
    protected Element2 timing;

    /**
     * The <p:transition> XML node.
     */
    protected Element2 transition;

    /**
     * The <p:hf> XML node.
     */
    protected Element2 hf;

    /**
     * The <p:spTree> XML node.
     */
    protected ShapeTree commonData;

    /**
     * The source node.
     */
    private Relationships node;

    /**
     * The slide's id.
     */
    private Integer sldId = null;

    /**
     * The name of the slide.
     */
    private String name;

    /**
     * Initialize the object.
     */
    protected CommonSlide() {
        // The colour map override is the only node created up front, so getClrMapOvr is non-null
        // unless setClrMapOvr is passed null. The layout toElement adds it without a null check.
        this.clrMapOvr = new Element2("p:clrMapOvr");
    }

    /**
     * Set the value for the <p:cSld> XML Node.
     *
     * @param element The XML Node.
     */
    public void setCSld(final Element2 element) {
        this.cSld = element;
    }

    /**
     * Get the value for the <p:cSld> XML Node.
     *
     * @return The XML Node.
     */
    public Element2 getCSld() {
        return this.cSld;
    }

    /**
     * Set the value for the <p:clrMapOvr> XML Node.
     *
     * @param element The XML Node.
     */
    public void setClrMapOvr(final Element2 element) {
        this.clrMapOvr = element;
    }

    /**
     * Get the value for the <p:clrMapOvr> XML Node.
     *
     * @return The XML Node.
     */
    public Element2 getClrMapOvr() {
        return this.clrMapOvr;
    }

    /**
     * Set the value for the <p:bg> XML Node.
     *
     * @param element The XML Node.
     */
    public void setBackground(final Element2 element) {
        this.background = element;
    }

    /**
     * Get the value for the <p:bg> XML Node.
     *
     * @return The XML Node.
     */
    public Element2 getBackground() {
        return this.background;
    }

    /**
     * Set the value for the <p:timing> XML Node.
     *
     * @param element The XML Node.
     */
    public void setTiming(final Element2 element) {
        this.timing = element;
    }

    /**
     * Set the value for the <p:transition> XML Node.
     *
     * @param element The XML Node.
     */
    public void setTransition(final Element2 element) {
        this.transition = element;
    }

    /**
     * Set the value for the <p:hf> XML Node.
     *
     * @param element The XML Node.
     */
    public void setHf(final Element2 element) {
        this.hf = element;
    }

    /**
     * Get the value for the <p:spTree> XML Node.
     *
     * @return The XML Node.
     */
    public ShapeTree getCommonData() {
        // Creates the shape tree on first use with this slide as its owner. Later calls return the
        // same instance, so callers can add shapes through the returned tree.
        if (this.commonData == null) {
            this.commonData = new ShapeTree(this);
        }

        return this.commonData;
    }

    /**
     * Set the source node.
     *
     * @param node The source node.
     */
    public void setNode(final Relationships node) {
        // Replaces any earlier source node; this object only keeps the reference.
        this.node = node;
    }

    /**
     * Get the source node.
     *
     * @return The source node.
     */
    public Relationships getNode() {
        return this.node;
    }

    /**
     * @return the sldId
     */
    public Integer getSldId() {
        // Null until setSldId has been called; the setter's int argument is autoboxed.
        return this.sldId;
    }

    /**
     * @param sldId the sldId to set
     */
    public void setSldId(int sldId) {
        this.sldId = sldId;
    }

    /**
     * Set the slide's name.
     *
     * @param name The slide's name.
     */
    public void setName(final String name) {
        // Stored as given; null and empty names are accepted.
        this.name = name;
    }

    /**
     * Get the slide's name.
     *
     * @return The slide's name.
     */
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return null;
    }
}
