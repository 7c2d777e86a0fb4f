/*
 * Represents a named destination in the body, together with text that starts empty and is set
 * later through setText. Equality and hashing both use the name and the text.
 */
package net.evsavo.document;

/** 
 * Holds markup info to mark a destination.
 * Not intended for developer use.
 */

public class ElementMark extends Element {
    private static final long serialVersionUID = 1L;
    private String name;
    private String text;

    public ElementMark(String name) {
        this.name = name;
        // Starting empty rather than null keeps equals and hashCode from failing on a new mark.
        text = "";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ElementMark))
            return false;
        ElementMark rhs = ((ElementMark) obj);
        if (!rhs.name.equals(name))
            return false;
        if (!rhs.text.equals(text))
            return false;
        return true;
    }

    public int hashCode() {
        return name.hashCode() ^ text.hashCode();
    }

    /** Creates a copy of this element. */
    public Element copy(boolean childrenOnly) {
        // The copy keeps only the name and its text is back to the empty string, so it equals the
        // source only when the source text is empty.
        return new ElementMark(name);
    }


    public int getTypeCode() {
        return 23;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("{mark:");

        buf.append(name);
        buf.append("; ");
        buf.append(text);
        buf.append("}");
        return buf.toString();
    }
}
