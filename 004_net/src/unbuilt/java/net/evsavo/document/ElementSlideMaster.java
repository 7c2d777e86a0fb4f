package net.evsavo.document;

/**
 * A public slide master element.
 * <p/>
 * Contains the following parts:
 * <ul>
 * <li> AttrList attrs; p:cSld/attrs, the attributes, currently namespace stuff</li>
 * <li> Theme theme; p:cSld/theme, the document theme information</li>
 * <li> Property bg; p:cSld/bg, the background</li>
 * <li> ShapeTree spTree; p:cSld/spTree, holds the shapes (stored in shapeTree)</li>
 * <li> Property clrMap; p:sldMaster/clrMap, holds the color map.</li>
 * <li> Property clrMapOvr; p:sldMaster/clrMapOvr</li>
 * <li> Property timing; p:sldMaster/timing</li>
 * <li> Property hf; p:sldMaster/hf</li>
 * <li> Property transition; p:sldMaster/transition</li>
 * </ul>
 * <p/>
 */
public class ElementSlideMaster extends ElementSld {
    private static final long serialVersionUID = 1L;

    /** This is the p:sldMaster/clrMap element (how the colors map to the theme). */
    public Property clrMap;

    /** This is the p:sldMaster/txStyles element (info on the text styles). */
    public Property txStyles;

    /** This is the p:sldMaster/sldLayoutIdLst element (list of slide layouts associated with this master). */
    public Property sldLayoutIdLst;

    /** This is the p:sldMaster/hf element. */
    public Property hf;


    /**
     * Creates a ElementSlideMaster object. An empty ElementSlideMaster is
     * valid so this should always succeed.
     */
    public ElementSlideMaster()
    {
        // The inherited setup runs first. clrMap is not created here, so it stays null until
        // setClrMap is called.
        superInit();
        clrMapOvr = new Property("p:clrMapOvr", null);
        txStyles = new Property("p:txStyles", null);
        timing = new Property("p:timing", null);
        // This assigns the hf declared in this class. That field hides the inherited hf that
        // ElementSlideLayout assigns, so code reaching hf through the superclass type sees the
        // other field.
        hf = new Property("p:hf",null);
        transition = new Property("p:transition", null);
        sldLayoutIdLst = new Property("p:sldLayoutIdLst", null);
    }

    /**
     * Return the ShapeTree in this slide. If there is not one, it creates it and adds it.
     * @return ElementShapeTree - The ShapeTree in this slide.
     */
    public ElementShapeTree getShapeTreeInstance() {
        // The shape tree is created on first use and reused after that, so every caller works on
        // the same tree.
        if (myShapeTree == null) {
            myShapeTree = new ElementShapeTree(myID, this);
        }
        return myShapeTree;
    }

    /**
     * Return the p:sldMaster/txStyles element which
     * defines the default styles for each type of text (titles, various levels of body, etc).
     * @return Property - the p:sldMaster/txStyles.
     */
    public Property getTxStyles() {
        return txStyles;
    }

    /**
     * Set the p:sldMaster/clrMap element which
     * defines how the theme colors map to the actual colors.
     * @param clrMap Property - the p:sldMaster/clrMap.
     */
    public void setClrMap(Property clrMap) {
        this.clrMap  = clrMap;
    }

    /**
     * Return the p:sldMaster/clrMap element which
     * defines how the theme colors map to the actual colors.
     * @return Property - the p:sldMaster/clrMap.
     */
    public Property getClrMap() {
        return clrMap;
    }


    /**
     * Return a pptx format string for this element.
     * @return String pptx format string for this element.
     */
    public String toString() {
        String data = "<p:sldMaster>\n";
        data += "<p:cSld " + cSld.getAttrList().toString() + ">\n";
        data += myShapeTree.toString();
        data += "</p:cSld>\n";
        if (clrMap != null) {
            data += clrMap.toString();
        }
        data += sldLayoutIdLst.toString();
        data += clrMapOvr.toString();
        data += txStyles.toString();
        data += "</p:sldMaster>\n";
        return data;
    }

    // Slide masters are not copied and have no type code.
    public Element copy(boolean deep) {
        // Callers of copy must handle a null result for slide masters.
        return null;
    }

    public int getTypeCode() {
        return 0;
    }
}
