package net.evsavo.document;

/**
 * A slide in a MS Pptx document.
 */
public class ElementSlide extends ElementSld {
    /**
     * Fixed serial version, so serialized slides stay readable while the class's fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a slide element.
     */
    public ElementSlide() {
        // Only clrMapOvr is set up here. Unlike the layout and master constructors, superInit is
        // not called and timing, hf and transition are not created.
        clrMapOvr = new Property("p:clrMapOvr", null);
    }

    /**
     * Return the shapetree for the slide, creating it on first use.
     *
     * @return ElementShapeTree for the slide
     */
    public ElementShapeTree getShapeTreeInstance() {
        // The tree is built lazily, and later calls return that same instance.
        if (myShapeTree == null)
            myShapeTree = new ElementShapeTree(myID, this);
        return myShapeTree;
    }

    /**
     * Return this item as a readable String.
     *
     * @return String representation.
     */
	public String toString() {
        // This reads myShapeTree directly rather than through getShapeTreeInstance, so the tree
        // must already have been created before the slide is printed.
        String tmp = "<p:sld>\n";
        tmp += "<p:cSld " + cSld.getAttrList().toString() + ">\n";
        tmp += myShapeTree.toString();
        tmp += "</p:cSld>\n";
        tmp += clrMapOvr.toString();
        tmp += "</p:sld>\n";
        return tmp;
    }

    /**Duplicate this element. Not supported for slides.
	 * @param deep	if true, this is a full duplicate (all subelements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @return	always null
	 * @see Element#copy(boolean)
	 */
	public Element copy(boolean deep) {
		// Callers must handle a null result, because slides are never duplicated.
		return null;
	}

	/**The type of element this is.
	 * @return	the element type
	 */
	public int getTypeCode() {
		return 0;
	}
}
