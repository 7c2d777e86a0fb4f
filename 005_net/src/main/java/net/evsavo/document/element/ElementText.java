package net.evsavo.document.element;

/**
 * Text in the document.
 */
public class ElementText extends ElementDisplay {

    private StringBuilder buf;
    private boolean isVolatile;

    /**
     * Create an empty text element.
     */
    public ElementText() {
        super();
        // Never null, so getText() and append() need no null checks.
        buf = new StringBuilder();
    }

    /**
     * Create text element with the text.
     *
     * @param text text for the element.
     */
    public ElementText(String text) {
        super();
        buf = new StringBuilder(text);
    }

    /**
     * Convert a ElementDisplay to a ElementText.
     *
     * @param elm ElementDisplay to convert.
     */
    public ElementText(ElementDisplay elm) {
        super(elm);

        // Takes a snapshot of the source's text. A converted element is never volatile.
        this.buf = new StringBuilder(elm.getText());
        isVolatile = false;
    }

    /**
     * Assignment constructor.
     *
     * @param text Text to clone.
     */
    public ElementText(ElementText text) {
        super(text);

        // Its own buffer, so later edits to one element's text do not affect the other.
        this.buf = new StringBuilder(text.buf);
        this.isVolatile = text.isVolatile;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElementText))
            return false;

        if (!super.equals(o))
            return false;

        // Equal only if the base element parts are equal and the texts match exactly.
        return ((ElementText) o).buf.toString().equals(this.buf.toString());
    }

    @Override
    public int hashCode() {
        // Combines the same two parts equals compares, so equal elements hash alike.
        return super.hashCode() ^ buf.toString().hashCode();
    }

    /**
     * Duplicate an element.
     *
     * @param numFields  not used here.
     * @param dupHeaders not used here.
     * @return the new object.
     */
    @Override
    public ElementText duplicate(int numFields, int dupHeaders) {
        return new ElementText(this);
    }

    /**
     * Duplicate the current element. ALL properties must be copied.
     *
     * @return the new element.
     */
    public Element dup(boolean deep) {
        return new ElementText(this);
    }

    /**
     * Get the type id of this element.
     *
     * @return type id of this element.
     */
    @Override
    public int getType() {
        return Element.TYPE_TEXT;
    }

    /**
     * Append new text.
     *
     * @param str Additional text to append.
     */
    public void append(String str) {
        buf.append(str);
    }

    /**
     * Get the internal text buffer.
     *
     * @return the internal text buffer.
     */
    public StringBuilder getBuffer() {
        // The live buffer: edits through it change this element's text directly.
        return buf;
    }

    /**
     * Get text of the element.
     *
     * @return text of the element.
     */
    @Override
    public String getText() {
        return buf.toString();
    }

    /**
     * Set the text of the element.
     *
     * @param text new text for the element.
     */
    public void setText(String text) {
        // Clears the buffer in place so references from getBuffer() stay valid.
        if (buf.length() > 0)
            buf.delete(0, buf.length());
        buf.append(text);
    }

    /**
     * Is this a volatile text (i.e. replaced text from a replace field that WE need to delete).
     *
     * @return if this a volatile text (probably a replace field that we need to delete on cleanup).
     */
    public boolean isVolatile() {
        return isVolatile;
    }

    /**
     * Set whether this is volatile text (i.e. replaced text from a replace field that WE need to delete).
     *
     * @param vol is this volatile text (i.e. replaced text from a replace field that WE need to delete).
     */
    public void setVolatile(boolean vol) {
        isVolatile = vol;
    }

    /**
     * String representation.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
        return "text{" + super.toString() + ":" + showText(buf.toString()) + '}';
    }

    /**
     * String representation. Divides the text into 2 parts (seperated by elipse) if it is long.
     *
     * @param text text to show.
     * @return String representation.
     */
    public static String showText(String text) {
        StringBuilder sb = new StringBuilder();
        if (text.length() < 80)
            sb.append(text);
        else {
            // Texts of 80 characters or more show only their first and last 30. A 100-character
            // text shows characters 0-29, " ... ", then 70-99.
            int y = text.length() - 30;
            sb.append(text.substring(0, 30)).append(" ... ").append(text.substring(y, y + 30));
        }
        return sb.toString();
    }
}
