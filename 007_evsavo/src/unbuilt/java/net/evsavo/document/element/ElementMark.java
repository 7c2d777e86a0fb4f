package net.evsavo.document.element;

import java.util.Objects;
import java.util.Random;

import net.evsavo.document.fields.MarkProps;

/**
 * ElementMark defines a mark, such as a bookmark.
 */
public class ElementMark extends Element {
    private static Random random = new Random();

    private String name;

    private String text;

    /**
     * The number is random in [0, Integer.MAX_VALUE), so two calls can produce the same name.
     */
    public static String generateTocName() {
        return "_Toc" + random.nextInt(Integer.MAX_VALUE);
    }

    /**
     * This defines a "mark" element that can be a bookmark, etc.
     *
     * @param name   the name of the bookmark.
     */

    public ElementMark(String name) {
        this.name = name;
        // text starts as "" so equals, hashCode and toString work when only a name is given; name
        // itself may be null.
        text = "";
    }

    /**
     * Creates a copy of the given mark.
     *
     * @param src the mark to copy
     */
    public ElementMark(ElementMark src) {
        super(src);
        this.name = src.name;
        this.text = src.text;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElementMark))
            return false;
        ElementMark e = (ElementMark) o;
        // Equality uses only name and text; other Element state is ignored. hashCode combines the
        // same two fields to stay consistent.
        return Objects.equals(e.name, name) && Objects.equals(e.text, text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name) ^ Objects.hashCode(text);
    }

    /**
     * p and d are not used; the result is a plain copy.
     */
    public ElementMark copyMark(int p, int d) {
        return new ElementMark(this);
    }

    /**
     * @return a unique identifier for the type of element.
     */
    @Override
    public int getType() {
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

    /**
     * @return a printable string identifying this structure.
     */
    @Override
    public String toString() {
        return "{mark:" + name + "; " + text + "}";
    }


    /**
     * text is set only when props supply it; unlike the name constructor, it does not default to
     * "".
     */
    public ElementMark(MarkProps fields) {
        super(fields);
        if (fields.name != null)
            this.name = fields.name;
        if (fields.text != null)
            this.text = fields.text;
    }

    @Override
    public Element duplicate(int p, int d) {
        return copyMark(p, d);
    }
}
