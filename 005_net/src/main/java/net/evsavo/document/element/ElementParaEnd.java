package net.evsavo.document.element;

/**
 * end para.
 */
public class ElementParaEnd extends ElementPsuedoEnd {
    /**
     * the para this is at the end of.
     */
    private ElementPara para;

    /**
     * Creates an para end.
     *
     * @param para ElementPara
     */
    public ElementParaEnd(ElementPara para) {
        this.para = para;
    }

    /**
     * This is just a copy.
     *
     * @param elem ElementParaEnd
     */
    public ElementParaEnd(ElementParaEnd elem) {
        super(elem);
        // Keeps a reference to the same para, not a copy of it.
        para = elem.para;
    }

    /**
     * Return the para this element ends.
     *
     * @return the para
     */
    public ElementPara getPara() {
        return para;
    }

    @Override
    public Element getStartElement() {
        return para;
    }

    /**
     * Compare the two object to see if the are the same.
     *
     * @return true if the objects are equivalent.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementParaEnd))
            return false;
        // Any two para ends are equal, whichever para they close.
        return true;
    }

    @Override
    public ElementParaEnd duplicate(int bmCopy, int fieldCopy) {
        return new ElementParaEnd(this);
    }

    public Element dup(boolean newBmk) {
        // The new end refers to the same para object as this one.
        return new ElementParaEnd(para);
    }

    /**
     * Return the type of the element.
     *
     * @return the type
     */
    @Override
    public int getType() {
        return Element.TYPE_PARA_END;
    }

    /**
     * Returns a string representation of this object (the prefix (tag)).
     *
     * @return string representation of object.
     */
    @Override
    public String toString() {
        // Uses the identity hash because ElementPara.hashCode depends on props and list values and
        // can change. This one names the para instance.
        return "ElementParaEnd:" + System.identityHashCode(para);
    }

}
