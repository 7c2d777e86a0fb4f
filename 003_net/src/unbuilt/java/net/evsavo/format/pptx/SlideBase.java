package net.evsavo.format.pptx;

import java.io.Serializable;

import net.evsavo.format.RelationshipsPart;
import net.evsavo.util.xml.XmlElement;

/**
 * Common part of processing for Slide and SlideLayout.
 *
 *
 */
public abstract class SlideBase implements Serializable {
    /**
     * The Common Slide Data this references.
     */
    protected XmlElement ndCSld;
    /**
     * The Colour Map Override this references  (maps color name to actual RGB value).
     */
    protected XmlElement ndClrMapOver;
    /**
     * The Background this references .
     */
    protected XmlElement ndBg;
    /**
     * The Timeline this references (animation).
     */
    protected XmlElement ndTiming;
    /**
     * The Slide Transition Effects this references .
     */
    protected XmlElement ndTransition;
    /**
     * The Header/Footer Elements this references .
     */
    protected XmlElement ndHf;
    /**
     * Index of the background picture (null if none).
     */
    private Integer bgPicInd = null;
    /**
     * The Tree with ALL the shapes in it.
     */
    protected ShapeTree myShapeTree;
    /**
     * The relationship file for this slide.
     */
    private RelationshipsPart relationshipsPart;

    // the slide file name
    private String filename;

    /**
     * Create an empty slide with a default Colour Map Override.
     */
    protected SlideBase() {
        // Starts with an empty override, so getNdClrMapOver is non-null until setNdClrMapOver
        // replaces it.
        ndClrMapOver = new XmlElement("p:clrMapOvr");
    }

    /**
     * The Common Slide Data.
     *
     * @param ndCSld The Common Slide Data this references.
     */
    public void setCSld(XmlElement ndCSld) {
        // Keeps the caller's element, so later changes to it show through here.
        this.ndCSld = ndCSld;
    }
    /**
     * The Common Slide Data.
     *
     * @return The Common Slide Data this references.
     */
    public XmlElement getCsld() {
        return ndCSld;
    }

    /**
     * The Colour Map Override.
     *
     * @param ndClrMapOver The Colour Map Override this references.
     */
    public void setNdClrMapOver(XmlElement ndClrMapOver) {
        this.ndClrMapOver = ndClrMapOver;
    }

   /**
    * Get Colour Map Override (maps color name to actual RGB value).
    *
    * @return The Colour Map Override this references.
    */
   public XmlElement getNdClrMapOver() {
       return ndClrMapOver;
   }


    /**
     * The Background.
     *
     * @param ndBg The Background this references.
     */
    public void setNdBg(XmlElement ndBg) {
        this.ndBg = ndBg;
    }

    /**
     * The Background.
     *
     * @return The Background this references.
     */
    public XmlElement getNdBg() {
        // Null unless a background was set, for example by CSldHandler for a direct child of
        // p:cSld.
        return ndBg;
    }

    /**
     * The Timeline.
     *
     * @param ndTiming The Timeline this references.
     */
    public void setNdTiming(XmlElement ndTiming) {
        this.ndTiming = ndTiming;
    }

    /**
     * The transition.
     *
     * @param ndTransition The transition this references.
     */
    public void setNdTransition(XmlElement ndTransition) {
        this.ndTransition = ndTransition;
    }

    /**
     * Template Footer data. It specifies that the user
     * created footer contents are visible on this slide.
     *
     * @param ndHf The Header/Footer Elements this references.
     */
    public void setNdHf(XmlElement ndHf) {
        this.ndHf = ndHf;
    }

    /**
     * Creates the shape tree bound to this slide on the first call; later calls return the same
     * tree.
     */
    public ShapeTree getShapeTreeInstance() {
        if( myShapeTree==null)
            myShapeTree = new ShapeTree(this);
        return myShapeTree;
    }

    /**
     * Set the relationship file.
     * @param relationshipsPart the relationship file for this slide
     */
    public void setRelationshipsPart(RelationshipsPart relationshipsPart) {
        this.relationshipsPart = relationshipsPart;
    }


    /**
     * Get the relationship file.
     * @return the relationship file for this slide
     */
    public RelationshipsPart getRelationshipsPart() {
        // Null until setRelationshipsPart is called.
        return relationshipsPart;
    }

    /**
     * Returns the index of the background picture of this slide. Null if none.
     *
     * @return the index of the background picture of this slide. null if none.
     */
    public Integer getBgPicInd() {
        // Null until setBgPicInd is called. The setter takes an int, so it can never be reset to
        // null.
        return bgPicInd;
    }

    /**
     * Sets the index of the background picture of this slide.
     *
     * @param ind index of the background picture of this slide.
     */
    public void setBgPicInd(int ind) {
        bgPicInd = ind;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        // Null until setFilename is called; nothing here derives it.
        return filename;
    }

    @Override
    public String toString() {
       return null;
   }
 }
