package net.evsavo.document;

import net.evsavo.util.xml.XmlElement;

/**
 * A property holding an XmlElement.
 */
public class XmlElementProperty extends Property {

    private XmlElement value;
    /** is this value explicitly set. */
    private boolean set;

    /**
     * Constructor.
     *
     * @param tagName Tag name for element.
     */
    public XmlElementProperty(String tagName) {
        // The element starts as an empty element with this tag and is not marked set. reset later
        // rebuilds it from this tag name.
        value = new XmlElement(tagName);
        set = false;
    }

    /**
     * Copy constructor.
     *
     * @param val The property to copy.
     */
    public XmlElementProperty(XmlElementProperty val) {
        // Shares the same XmlElement instance, so changes through either property are seen by
        // both.
        value = val.value;
        set = val.set;
    }

    /**
     * Sets the value in this object from val (by reference unless cloning is forced.)
     *
     * @param val        The object to assign from.
     * @param assignMode How the assignment should be made.
     */
    public void assign(XmlElementProperty val, int assignMode){

        // if not performing this assignment, just exit
        if (!calcAssignMode(this.set, val.set, assignMode))
            return;

        // When the mode does not ask for an equality test, the values count as equal. Otherwise a
        // null value equals only another null.
        boolean equal;
        if (!useEqual(assignMode))
            equal = true;
        else
            if (this.value == null)
                equal = (val.value == null);
            else
                equal = this.value.equals(val.value);

        boolean assignedRef = false;
        // The reference is copied only when flag 0x400 is clear. When it is set, value stays as it
        // was, but set is still recomputed below.
        if ((assignMode & 0x400) == 0) {
             this.value = val.value;
            assignedRef = true;
        }

        set = calcSet(equal, this.set, val.set, assignedRef, assignMode);
    }

    /**
     * Reset the property to it's default setting.  Does NOT change the tag name.
     */
    public void reset(){
        // Keeps the current tag name, so value must not be null here.
        value = new XmlElement(value.getTagName());
        set=false;
    }

    /**
     * Get value.
     *
     * @return Value.
     */
    public XmlElement getValue() {
        return value;
    }

    /**
     * Set value.  This automatically sets "set" to true.
     *
     * @param value Value.
     */
    public void setValue(XmlElement value) {
        this.value = value;
        this.set = true;
    }

    /**
     * Set value and "set" from another property.
     *
     * @param value Value.
     */
    public void setValue(XmlElementProperty value) {
        this.value = value.value;
        this.set = value.set;
    }

    /**
     * has this property been explicitly set?
     *
     * @return Has this property been explicitly set?
     */
    public boolean isSet() {
        return set;
    }

    /**
     * Set value without changing "set".
     *
     * @param value Value.
     */
    public void setValueNoDirty(XmlElement value) {
        // Unlike setValue, this leaves set as it was.
        this.value = value;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final XmlElementProperty that = (XmlElementProperty) o;

        if (set != that.set) return false;
        // Compares the element references, not their contents, while assign compares contents with
        // equals.
        if (value!=that.value) return false;

        return true;
    }

}
