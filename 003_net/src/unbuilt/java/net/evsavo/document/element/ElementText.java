/*
 * Holds a run of text in a mutable StringBuilder together with a volatile flag, and takes part in
 * the element model through duplicate, getType, equals and hashCode. Equality and hashing combine
 * the superclass fields with the text, and the volatile flag is left out of both.
 */
package net.evsavo.document.element;

/**
 * Encapsulate a string of text.
 *
 * @see Element
 */
public class ElementText extends ElementDisplay {
    /** the text itself. */
    private StringBuilder buf;
    /**
     * The copy constructor carries this flag over, but building from a general ElementDisplay sets
     * it to false.
     */
    private boolean isVolatile;

    public ElementText() {
        super();
        buf = new StringBuilder();
    }

    public ElementText(String text) {
        super();
        buf = new StringBuilder(text);
    }

    public ElementText(StringBuilder text) {
        super();
        buf = new StringBuilder(text);
    }

    /**
     * Takes the text through getText, so any ElementDisplay can be turned into a text element.
     */
    public ElementText(ElementDisplay rtf) {
        super(rtf);
        buf = new StringBuilder(rtf.getText());
        isVolatile = false;
    }

    public ElementText(ElementText toCopy) {
        super(toCopy);
        buf = new StringBuilder(toCopy.buf);
        isVolatile = toCopy.isVolatile;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementText))
            return false;
        if (!super.equals(obj))
            return false;
        ElementText e = (ElementText) obj;
        if (!e.buf.toString().equals(buf.toString()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same parts that equals compares, so equal texts give equal hashes.
        return super.hashCode() ^ buf.toString().hashCode();
    }

    @Override
    public ElementText duplicate(int mode, int sectionBreak) {
        return new ElementText(this);
    }

    @Override
    public int getType() {
        return 9;
    }

    public void append(String text) {
        buf.append(text);
    }

    @Override
    public String getText() {
        return buf.toString();
    }

    public void setText(String s) {
        if (buf.length() > 0)
            buf.delete(0, buf.length());
        buf.append(s);
    }

    /**
     * Returns the live buffer, so edits made through it change getText, equals and hashCode of
     * this element.
     */
    public StringBuilder getBuffer() {
        return buf;
    }

    public boolean isVolatile() {
        return isVolatile;
    }

    public void setVolatile(boolean vol) {
        this.isVolatile = vol;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("text{");
        buf.append(super.toString());
        buf.append(":");
        buf.append(showText(this.buf.toString()));
        buf.append('}');
        return buf.toString();
    }

    /**
     * If the text is large we will just show the begining and end.
     */
    public static String showText(String txt) {
        StringBuilder buf = new StringBuilder();
        // Strings under 80 characters are returned whole. A 100-character string becomes its first
        // 30 characters, " ... " and its last 30, which is 65 characters in all.
        if (txt.length() < 80)
            buf.append(txt);
        else
            buf.append(txt.substring(0, 30)).append(" ... ").append(txt.substring(txt.length() - 30, txt.length()));
        return buf.toString();
    }
}
