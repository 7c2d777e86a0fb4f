/*
 * Holds a text anchor as a byte code and maps DrawingML anchor strings to that code.
 */
package net.evsavo.document.element.word;

/**
 * The vertical anchor of the text in a DrawingML text body (a:bodyPr anchor).
 */
public class TextAnchor extends TextAnchorProperty {

    public TextAnchor(byte value) {
        super(value);
    }

    /**
     * Maps a DrawingML anchor value to TOP, MIDDLE or BOTTOM: "ctr" is MIDDLE, "b" is BOTTOM, and
     * "t" as well as "just" and "dist" (which have no own value here) are TOP.
     */
    public static byte parse(String anchor) {
        if ("ctr".equals(anchor))
            return MIDDLE;
        if ("b".equals(anchor))
            return BOTTOM;
        // Null or unknown strings also fall through to TOP. Because equals is called on the
        // literal, null needs no separate check.
        return TOP;
    }
}
