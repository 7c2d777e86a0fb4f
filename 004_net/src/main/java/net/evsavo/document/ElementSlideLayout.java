package net.evsavo.document;

/**
 * A public slide layout element.
 * <p/>
 * Contains the following parts:
 * <ul>
 * <li> AttrList attrs; p:cSld/attrs, the attributes, currently namespace stuff</li>
 * <li> Theme theme; p:cSld/theme, the document theme information</li>
 * <li> Property bg; p:cSld/bg, the background</li>
 * <li> ShapeTree spTree; p:cSld/spTree, holds the shapes (stored in shapeTree)</li>
 * <li> Property sldLayout; p:sldLayout (stored in sldLayout)</li>
 * <li> Property clrMapOvr; p:sldLayout/clrMapOvr</li>
 * <li> Property timing; p:sldLayout/timing</li>
 * <li> Property hf; p:sldLayout/hf</li>
 * <li> Property transition; p:sldLayout/transition</li>
 * </ul>
*/


public class ElementSlideLayout extends ElementSld {
    private static final long serialVersionUID = 1L;

    /** This is the filename of the master slide this slide layout is derived from. */
    String masterFilename;

    /** This is the slide layout element. */
    Property sldLayout;

    /**
     * Creates a ElementSlideLayout object. An empty ElementSlideLayout is
     * valid so this should always succeed.
     */
    public ElementSlideLayout()
    {
        // The inherited setup runs before the layout's own parts below are created. Each of those
        // parts is built with only its p: tag name and a null second argument.
        superInit();
        timing = new Property("p:timing", null);
        hf = new Property("p:hf",null);
        transition = new Property("p:transition", null);
        clrMapOvr = new Property("p:clrMapOvr", null);
    }

    /**
     * Set the sldLayout element of this slide layout.
     * @param sldLayout Property - the sldLayout element of this ElementSlideLayout.
     */
    public void setSldLayout(Property sldLayout) {
        this.sldLayout = sldLayout;
    }

    /**
     * Return the sldLayout element.
     * @return Property - the sldLayout element of this ElementSlideLayout.
     */
    public Property getSldLayout() {
        return sldLayout;
    }


    /**
     * Return the ShapeTree in this slide. If there is not one, it creates it and adds it.
     * @return ElementShapeTree - The ShapeTree in this slide.
     */
    public ElementShapeTree getShapeTreeInstance() {
        // The shape tree is created on first use. Later calls return the same instance, so shapes
        // added through it stay with this layout.
        if (myShapeTree == null) {
            myShapeTree = new ElementShapeTree(myID, this);
        }
        return myShapeTree;
    }

    /**
     * Set the filename of the slide master this slide layout is defined by.
     * @param master String - the filename of the master defined by this ElementSlideLayout.
     */
    public void setMasterName(String master) {
        masterFilename = master;
    }

    /**
     * Return the filename of the slide master this slide layout is defined by.
     * @return String - the filename of the master defined by this ElementSlideLayout.
     */
    public String getMasterName() {
        return masterFilename;
    }

    /**
     * Return a pptx format string for this element.
     * @return String pptx format string for this element.
     */
    public String toString() {
        // p:sldLayout/cSld
        String data = "<p:sldLayout>\n";
        // Only the cSld attributes, the shape tree and clrMapOvr are written here. The timing, hf
        // and transition parts created in the constructor are not output.
        data += "<p:cSld " + cSld.getAttrList().toString() + ">\n";
        data += myShapeTree.toString();
        data += "</p:cSld>\n";
        data += clrMapOvr.toString();
        data += "</p:sldLayout>\n";

        return data;
    }

    // Slide layouts are not copied and have no type code.
    public Element copy(boolean deep) {
        // Callers of copy must handle a null result for slide layouts.
        return null;
    }

    public int getTypeCode() {
        return 0;
    }
}
