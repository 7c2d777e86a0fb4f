package net.evsavo.document.element;

/**
 * Marks a position in the document with a name.</p>
 */
public class ElementMark extends Element {

    /**
     * The name of the mark.
     */
    private String name;
    /**
     * The text it is marking.
     */
    private String text;

    /**
     * Constructs a mark element.
     *
     * @param nm The mark.
     */
    public ElementMark(String nm) {
        name = nm;
        // Text starts empty, not null, so equals, hashCode and toString can use it at once.
        text = "";
    }

    /**
     * copy constructor.
     */
    public ElementMark(ElementMark eMark) {
        super(eMark);
        name = eMark.name;
        text = eMark.text;
    }

    /**
     * Standard compare function.
     *
     * @param oe The object to compare this to.
     * @return true if and only if the two objects are equivalent (not necessarily same object).
     */
    public boolean equals(Object oe) {
        if (!(oe instanceof ElementMark)) return false;
        ElementMark eMark = (ElementMark) oe;
        // Equal when both name and text match. The name must be non-null.
        return eMark.name.equals(name) && eMark.text.equals(text);
    }

    /**
     * Standard hashcode function.
     *
     * @return A hashcode for this object.
     */
    public int hashCode() {
        // XOR of the two hashes. A mark whose name and text are the same string hashes to 0.
        return name.hashCode() ^ text.hashCode();
    }


    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building (ignored for mark).
     * @param end   The after end character in the node.
     */
    public ElementMark duplicate(int start, int end) {
        ElementMark mark0 = new ElementMark(this);
        return mark0;
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return 23;
    }

    public String getName() {
        return name;
    }

    /**
     * Set the name of this mark.
     *
     * @param name The name of this mark.
     */
    public void setName(String name) {
        // Changing the name changes equals and hashCode, so change it only while the mark is not
        // held in a hashed collection.
        this.name = name;
    }

    /**
     * Return the text marked by this mark.
     *
     * @return The marked text.
     */
    public String getText() {
        return text;
    }

    /**
     * Set the text marked by this mark.
     *
     * @param markerText The marked text.
     */
    public void setText(String markerText) {
        // The same rule as setName applies, since the text also takes part in equality.
        this.text = markerText;
    }


    /**
     * A description of this node in english.
     */
    public String toString() {
        return "{mark:" + name + "; " + text + "}";
    }
}
