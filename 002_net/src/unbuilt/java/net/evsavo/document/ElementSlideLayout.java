package net.evsavo.document;

/**
 * A slide layout in a MS Pptx document.
 */
public class ElementSlideLayout extends ElementSld {
    /**
     * Fixed serial version, so serialized layouts stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**The sldLayout property of this layout.*/
    PptxAttrProperty sldLayout;

    /**The filename of the associated Slide Master.*/
    String masterFilename;

    /**
     * Create a slide layout element.
     */
    public ElementSlideLayout() {
        // superInit runs first, and the layout-specific properties are created after it, each with
        // a null value.
        superInit();
        timing = new PptxAttrProperty("p:timing", null);
        hf = new PptxAttrProperty("p:hf", null);
        transition = new PptxAttrProperty("p:transition", null);
        clrMapOvr = new PptxAttrProperty("p:clrMapOvr", null);
    }

    /**
     * Set the sldLayout property.
     *
     * @param sldLayout the sldLayout property.
     */
    public void setSldLayout(final PptxAttrProperty sldLayout) {
        // The property is stored as given and not copied, so later changes to it show through
        // here.
        this.sldLayout = sldLayout;
    }

    /**
     * Get the sldLayout property.
     *
     * @return the sldLayout property.
     */
    public PptxAttrProperty getSldLayout() {
        return sldLayout;
    }

    /**
     * Return the shapetree for the slide layout, creating it on first use.
     *
     * @return ElementShapeTree for the layout.
     */
    public ElementShapeTree getShapeTreeInstance() {
        // The tree is built lazily on the first call, and later calls return that same instance.
        if (myShapeTree == null)
            myShapeTree = new ElementShapeTree(myID, this);
        return myShapeTree;
    }

    /**
     * Set the filename of the associated Slide Master.
     *
     * @param filename the filename for the associated Slide Master.
     */
    public void setMasterName(final String filename) {
        // Only the name is kept here. Nothing in this class looks the master up.
        this.masterFilename = filename;
    }

    /**
     * Get the filename of the associated Slide Master.
     *
     * @return the filename for the associated Slide Master.
     */
    public String getMasterName() {
        return masterFilename;
    }

    /**
     * Return this item as a readable String.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
        // This reads myShapeTree directly, so getShapeTreeInstance must have been called before
        // printing. sldLayout and masterFilename are not printed.
        String tmp = "<p:sldLayout>\n";
        tmp += "<p:cSld " + cSld.getAttrList().toString() + ">\n";
        tmp += myShapeTree.toString();
        tmp += "</p:cSld>\n";
        tmp += clrMapOvr.toString();
        tmp += "</p:sldLayout>\n";
        return tmp;
    }

    /**Duplicate this element. Not supported for slide layouts.
	 * @param deep	if true, this is a full duplicate (all subelements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @return	always null
	 * @see Element#dup(boolean)
	 */
	public Element dup(boolean deep) {
		// Callers must handle a null result, because layouts are never duplicated.
		return null;
	}

	/**The type of element this is.
	 * @return	the element type
	 */
	public int getType() {
		return 0;
	}
}
