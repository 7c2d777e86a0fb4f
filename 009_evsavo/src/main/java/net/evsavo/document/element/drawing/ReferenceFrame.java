/*
 * Holds a positioning reference frame as a byte code and converts it to and from two naming
 * schemes. The simple scheme has four names (page, margin, text, line); the full scheme has eight
 * and calls the text frame paragraph. Page and margin use the literal codes 2 and 1 instead of
 * named constants, and the default constructor yields margin. An unrecognised name or code goes
 * through AssertException._assert(false) and then falls back to a fixed value.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.model.ByteBaseEntry;
import net.evsavo.util.AssertException;

/**
 * Reference frame used for positioning.
 * <ul>
 * <li>page(2)</li>
 * <li>margin(1)</li>
 * <li>text / paragraph(20)</li>
 * <li>line(21)</li>
 * <li>bottomMargin(22)</li>
 * <li>topMargin(23)</li>
 * <li>insideMargin(24)</li>
 * <li>outsideMargin(25)</li>
 * </ul>
 */
public final class ReferenceFrame extends ByteValueBase {
    /**
     * Codes 20 to 25 sit apart from margin (1) and page (2); only 20 and 21 have simple names.
     */
    public static final byte TEXT_VALUE = 20;
    public static final byte LINE_VALUE = 21;
    public static final byte BOTTOM_MARGIN_VALUE = 22;
    public static final byte TOP_MARGIN_VALUE = 23;
    public static final byte INSIDE_MARGIN_VALUE = 24;
    public static final byte OUTSIDE_MARGIN_VALUE = 25;

    /**
     * Default is code 1, the margin frame.
     */
    public ReferenceFrame() {
        super((byte) 1);
    }

    public ReferenceFrame(byte value) {
        super(value);
    }

    public ReferenceFrame(ByteValueBase source) {
        super(source);
    }

    /**
     * True only for codes 2 and 1; every 20-series frame returns false.
     */
    public boolean isPageOrMargin() {
        return (getValue() == 2 || getValue() == 1);
    }

    /*
     * Parse simple name "page" | "margin" | "text" | "line".
     */
    public static ReferenceFrame parseSimpleFrame(String nm) {
        // Matching is exact and case-sensitive, so "Page" is not recognised.
        if (nm.equals("page"))
            return new ReferenceFrame((byte) 2);
        if (nm.equals("text"))
            return new ReferenceFrame(TEXT_VALUE);
        if (nm.equals("margin"))
            return new ReferenceFrame((byte) 1);
        if (nm.equals("line"))
            return new ReferenceFrame(LINE_VALUE);

        // An unknown name falls back to the default frame, margin (1).
        AssertException._assert(false);
        return new ReferenceFrame();
    }

    /**
     * Codes 22 to 25 have no simple name and read as margin through the default branch, so they do
     * not survive a round trip through the simple scheme.
     */
    public String getSimpleName() {
        switch (getValue()) {
            case 1:
                return "margin";
            case 2:
                return "page";
            case TEXT_VALUE:
                return "text";
            case LINE_VALUE:
                return "line";
            default:
                AssertException._assert(false);
                return "margin";
        }
    }

    /**
     * Parse "page" | "paragraph" | "margin" | "line" | "bottomMargin" | "topMargin" | "insideMargin" | "outsideMargin".
     */
    public static ReferenceFrame parseFullFrame(String nm) {
        if (nm.equals("page"))
            return new ReferenceFrame((byte) 2);
        if (nm.equals("paragraph"))  // "paragraph" maps to the text frame
            return new ReferenceFrame(TEXT_VALUE);
        if (nm.equals("margin"))
            return new ReferenceFrame((byte) 1);
        if (nm.equals("line"))
            return new ReferenceFrame(LINE_VALUE);
        if (nm.equals("bottomMargin"))
            return new ReferenceFrame(BOTTOM_MARGIN_VALUE);
        if (nm.equals("topMargin"))
            return new ReferenceFrame(TOP_MARGIN_VALUE);
        if (nm.equals("insideMargin"))
            return new ReferenceFrame(INSIDE_MARGIN_VALUE);
        if (nm.equals("outsideMargin"))
            return new ReferenceFrame(OUTSIDE_MARGIN_VALUE);

        // Falls back to margin, like parseSimpleFrame, while getFullName falls back to page.
        AssertException._assert(false);
        return new ReferenceFrame((byte) 1);
    }

    /**
     * Inverse of parseFullFrame: TEXT_VALUE comes back as "paragraph", so parseSimpleFrame("text")
     * followed by getFullName gives "paragraph".
     */
    public String getFullName() {
        switch (getValue()) {
            case 1:
                return "margin";
            case 2:
                return "page";
            case TEXT_VALUE:
                return "paragraph";
            case LINE_VALUE:
                return "line";
            case BOTTOM_MARGIN_VALUE:
                return "bottomMargin";
            case TOP_MARGIN_VALUE:
                return "topMargin";
            case INSIDE_MARGIN_VALUE:
                return "insideMargin";
            case OUTSIDE_MARGIN_VALUE:
                return "outsideMargin";
            default:
                AssertException._assert(false);
                return "page";
        }
    }

    public ReferenceFrame(ByteBaseEntry source) {
        super(source);
    }
}
