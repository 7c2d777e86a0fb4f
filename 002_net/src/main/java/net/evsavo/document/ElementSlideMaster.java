package net.evsavo.document;

/**
 * A slide Master in a MS Pptx document.
 */
public class ElementSlideMaster extends ElementSld {
    /**
     * Fixed serial version, so serialized masters stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**The text styles.*/
    public PptxAttrProperty txStyles;

    /**The color map.*/
    public PptxAttrProperty clrMap;

    /**The sldLayoutIdLst.*/
    public PptxAttrProperty sldLayoutIdLst;

    /**The hf XML element.*/
    public PptxAttrProperty hf;

    /**
     * Create a slide master element.
     */
    public ElementSlideMaster() {
        // superInit runs first. clrMap is not created here and stays null until setClrMap is
        // called.
        superInit();
        clrMapOvr = new Property("p:clrMapOvr", null);
        txStyles = new PptxAttrProperty("p:txStyles", null);
        timing = new Property("p:timing", null);
        hf = new PptxAttrProperty("p:hf", null);
        transition = new Property("p:transition", null);
        // The layout id list is created empty here, with a null value.
        sldLayoutIdLst = new PptxAttrProperty("p:sldLayoutIdLst", null);
    }

    /**
     * Return the shapetree for the master, creating it on first use.
     *
     * @return ElementShapeTree for the master.
     */
    public ElementShapeTree getShapeTreeInstance() {
        // The tree is built lazily on the first call, and later calls return that same instance.
        if (myShapeTree == null)
            myShapeTree = new ElementShapeTree(myID, this);
        return myShapeTree;
    }

    /**
     * Get the text styles section.
     *
     * @return the text styles section.
     */
    public PptxAttrProperty getTxStyles() {
        return txStyles;
    }

    /**
     * Set the map of colors.
     *
     * @param clrMap the map of colors.
     */
    public void setClrMap(final PptxAttrProperty clrMap) {
        // The property is stored as given and not copied.
        this.clrMap = clrMap;
    }

    /**
     * Get the map of colors.
     *
     * @return the map of colors.
     */
    public PptxAttrProperty getClrMap() {
        return clrMap;
    }

    /**
     * Return this item as a readable String.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
        // This reads myShapeTree directly, so the tree must already exist. txStyles, clrMap and
        // sldLayoutIdLst are not printed.
        String tmp = "<p:sldMaster>\n";
        tmp += "<p:cSld " + cSld.getAttrList().toString() + ">\n";
        tmp += myShapeTree.toString();
        tmp += "</p:cSld>\n";
        tmp += clrMapOvr.toString();
        tmp += "</p:sldMaster>\n";
        return tmp;
    }

    /**Duplicate this element. Not supported for slide masters.
	 * @param deep	if true, this is a full duplicate (all subelements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @return	always null
	 * @see Element#copy(boolean)
	 */
	public Element copy(boolean deep) {
		// Callers must handle a null result, because masters are never duplicated.
		return null;
	}

	/**The type of element this is.
	 * @return	the element type
	 */
	public int getTypeCode() {
		return 0;
	}
}
