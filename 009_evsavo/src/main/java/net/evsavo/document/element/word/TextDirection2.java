package net.evsavo.document.element.word;

import net.evsavo.document.model.ByteHolder;
import net.evsavo.env.Diagnostics;

/**
 * Immutable holder for one of the four direction constants below. The byte and ByteHolder
 * constructors do not range-check the value.
 */
public final class TextDirection2 {
    /**
     * Text Direction Type
     */
    private final byte value;

    /**
     * Specifies that the text within this WordprocessingML element shall be drawn starting at the left and
     * ending at the right edge of the text extents. Text lines shall be laid out sequentially starting with the
     * left most line (in the case of multiple lines) and ending with the right most line.
     */
    public static final byte HORIZONTAL = 0;

    /**
     * Specifies that the each line of text within this WordprocessingML element shall be drawn starting at the
     * top and ending at the bottom edge of the text extents. The first line of text in a given region (e.g. a page
     * column) begins with the right-most line of text and its rotation depends on its specified type.  Subsequent lines
     * of text in a given region shall be laid out horizontally starting to the left of the most recently drawn
     * line of text in a bottom most, left most, top most, right most ordering of the text lines.
     */
    public static final byte VERTICAL = 1;

    /**
     * Specifies that the text within this WordprocessingML element shall be drawn starting at the left and
     * ending at the right edge of the text extents but the line heights shall be determined by content.
     * If the line contains only West European text then the line height shall be determined by the text (e.g.
     * English). If the line contains Asian text, the line height shall be determined by content and not display
     * (e.g. CJK).
     */
    public static final byte HORIZONTAL_IDEOGRAPHIC = 2;

    /**
     * Specifies that each line of text within this Wordprocessing element shall be drawn starting at the right
     * and ending at the left edge of the text extents but the line heights shall be determined by content.
     * If the line contains only West European text then the line height shall be determined by the text (e.g.
     * English). If the line contains Asian text, the line height shall be determined by content and not display
     * (e.g. CJK). The first line of text in a given region (e.g. a page column) begins with the rightmost line
     * of text and its rotation depends on its specified type.  Subsequent lines of text in a given region shall be
     * laid out horizontally starting to the left of the most recently drawn line of text in a bottom most, left
     * most, top most, right most ordering of the text lines.
     */
    public static final byte VERTICAL_IDEOGRAPHIC = 3;


    public TextDirection2(final byte value) {
        super();
        this.value = value;
    }

    public TextDirection2(final TextDirection2 direction) {
        super();
        this.value = direction.value;
    }

    /**
     * Accepts the long names that toXmlName writes, plus the short forms "horz", "vert" and
     * "vert270". The short forms are never written back, so "vert270" round-trips as "vertical". A
     * null name throws NullPointerException.
     */
    public TextDirection2(final String direction) {
        super();

        if (direction.equals("horizontal") || direction.equals("horz")) {
            this.value = HORIZONTAL;
        } else if (direction.equals("vertical") || direction.equals("vert")
                || direction.equals("vert270")) {
            this.value = VERTICAL;
        } else if (direction.equals("horizontal-ideographic")) {
            this.value = HORIZONTAL_IDEOGRAPHIC;
        } else if (direction.equals("vertical-ideographic")) {
            this.value = VERTICAL_IDEOGRAPHIC;
        } else {
            // An unknown name is reported through Diagnostics and then treated as horizontal, so
            // parsing carries on.
            Diagnostics.throwIfDebug();
            this.value = HORIZONTAL;
        }
    }

    public byte getValue() {
        return this.value;
    }

    public String toXmlName() {
        switch (this.value) {
            case HORIZONTAL:
                return "horizontal";
            case VERTICAL:
                return "vertical";
            case HORIZONTAL_IDEOGRAPHIC:
                return "horizontal-ideographic";
            case VERTICAL_IDEOGRAPHIC:
                return "vertical-ideographic";
            default:
                // A byte outside 0 to 3 is reported and written as "horizontal", the same fallback
                // the String constructor uses.
                Diagnostics.throwIfDebug();
                return "horizontal";
        }


    }

    /**
     * A missing byte means horizontal. Any byte that is present is kept as is, so an out-of-range
     * value only shows up later, in toXmlName.
     */
    public TextDirection2(ByteHolder input) {
        if (input.byteValue != null)
            value = input.byteValue;
        else
            value = HORIZONTAL;
    }
}
