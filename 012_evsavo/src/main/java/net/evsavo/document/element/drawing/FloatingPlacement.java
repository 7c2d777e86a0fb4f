package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

import net.evsavo.env.Checks;

/**
 * State related to floating placement.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class FloatingPlacement implements Serializable {
    /**
     * Byte value for 'margin' in enum <code>ST_RelFromH</code>.
     */
    public static final byte MARGIN = 'm';

    /**
     * Byte value for 'page' in enum <code>ST_RelFromH</code> and <code>ST_RelFromV</code>.
     */
    public static final byte PAGE = 'p';

    /**
     * Byte value for 'text' in enum <code>ST_RelFromH</code> and <code>ST_RelFromV</code>.
     */
    public static final byte TEXT = 't';

    /**
     * Byte value for 'char' in enum <code>ST_RelFromH</code>.
     */
    public static final byte CHAR = 'c';

    /**
     * Byte value for 'line' in enum <code>ST_RelFromV</code>.
     */
    public static final byte LINE = 'l';

    /**
     * Byte value for 'both' in enum <code>ST_WrapText</code>.
     */
    public static final byte BOTH = 'b';

    /**
     * Byte value for 'largest' in enum <code>ST_WrapText</code>.
     */
    public static final byte LARGEST = 'a';

    /**
     * Byte value for 'left' in enum <code>ST_WrapText</code>.
     */
    public static final byte LEFT = 'l';

    /**
     * Byte value for 'right' in enum <code>ST_WrapText</code>.
     */
    public static final byte RIGHT = 'r';

    /**
     * Byte value 'i'.
     */
    public static final byte CODE_I = 'i';

    /**
     * Byte value for the 'none' wrap type.
     */
    public static final byte NONE = 'n';

    /**
     * Byte value for the 'square' wrap type.
     */
    public static final byte SQUARE = 's';

    /**
     * Byte value for the 'through' wrap type.
     */
    public static final byte THROUGH = 'h';

    /**
     * Byte value for the 'tight' wrap type.
     */
    public static final byte TIGHT = 't';

    /**
     * Byte value for the 'topAndBottom' wrap type.
     */
    public static final byte TOP_AND_BOTTOM = 'b';

    // A null field means "not specified": the getters substitute TEXT, TEXT, BOTH and NONE, while
    // merge and equals still see the null. Codes only mean something within their own field,
    // because several share a byte: LINE and LEFT are both 'l', TEXT and TIGHT both 't', BOTH and
    // TOP_AND_BOTTOM both 'b'. A switch mixing such constants would not compile.
    private final Byte anchorX, anchorY;
    private final Byte side; // Can be null
    private final Byte type; // Can be null

    /** Creates a copy of an existing {@link FloatingPlacement}. */
    public FloatingPlacement(FloatingPlacement src) {
        // Sharing the Byte values is enough because Byte is immutable; a null src throws
        // NullPointerException.
        type = src.type;
        anchorX = src.anchorX;
        anchorY = src.anchorY;
        side = src.side;
    }

    /** Creates a {@link FloatingPlacement} with the specified <code>wrap type</code>.
     * @param wrap See {@link #NONE}, {@link #THROUGH}, {@link #TIGHT}, {@link #SQUARE} and {@link #TOP_AND_BOTTOM}.
     */
    public FloatingPlacement(byte wrap) {
        // Only the wrap type is set. The anchors and side stay unspecified, so the getters report
        // TEXT, TEXT and BOTH, and merge takes them from the secondary.
        type = wrap;
        anchorX = null;
        anchorY = null;
        side = null;
    }

    /** Creates a {@link FloatingPlacement}.
     * @param anchorX See {@link #MARGIN}, {@link #PAGE}, {@link #TEXT} and {@link #CHAR}.
     * @param anchorY See {@link #LINE}, {@link #MARGIN}, {@link #PAGE} and {@link #TEXT}.
     * @param side See {@link #LEFT}, {@link #RIGHT}, {@link #LARGEST} and {@link #BOTH}.
     * @param type See {@link #NONE}, {@link #THROUGH}, {@link #TIGHT}, {@link #SQUARE} and {@link #TOP_AND_BOTTOM}.
     */
    public FloatingPlacement(Byte anchorX, Byte anchorY, Byte side, Byte type) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.side = side;
        this.type = type;
    }

    /** Creates a {@link FloatingPlacement}.
     * @param type One of <code>"none"</code>, <code>"through"</code>, <code>"tight"</code>, <code>"square"</code> or <code>"topAndBottom"</code>.
     */
    public FloatingPlacement(String type) {
        // A null type is not accepted here, unlike in the four-argument String constructor:
        // encodeType calls equals on it and throws NullPointerException.
        this.type = encodeType(type);
        anchorX = null;
        anchorY = null;
        side = null;
    }

    /** Creates a {@link FloatingPlacement}.
     * @param anchorX One of <code>"margin"</code>, <code>"page"</code>, <code>"text"</code> or <code>"char"</code>, or <code>null</code>.
     * @param anchorY One of <code>"line"</code>, <code>"margin"</code>, <code>"page"</code> or <code>"text"</code>, or <code>null</code>.
     * @param side One of <code>"left"</code>, <code>"right"</code>, <code>"largest"</code> or <code>"both"</code>, or <code>null</code>.
     * @param type One of <code>"none"</code>, <code>"through"</code>, <code>"tight"</code>, <code>"square"</code> or <code>"topAndBottom"</code>, or <code>null</code>.
     */
    public FloatingPlacement(String anchorX, String anchorY, String side, String type) {
        // A null name leaves that field unspecified instead of being encoded. Names are matched
        // case-sensitively, so "Page" is not recognised.
        this.anchorX = anchorX == null ? null : encodeAnchorX(anchorX);
        this.anchorY = anchorY == null ? null : encodeAnchorY(anchorY);
        this.side = side == null ? null : encodeSide(side);
        this.type = type == null ? null : encodeType(type);
    }

    /**
     * Merges two sets of floating placement values
     * @param primary Takes priority over <code>secondary</code>.
     * @param secondary Values are used to fill remaining gaps left by <code>primary</code>.
     */
    public static FloatingPlacement merge(FloatingPlacement primary, FloatingPlacement secondary) {
        // Each field is chosen on its own, so primary (square, no side) merged with secondary
        // (tight, left) gives square with side left. An explicit value in primary wins even when
        // it equals the getter default. Neither argument may be null.
        return new FloatingPlacement(primary.anchorX != null ? primary.anchorX : secondary.anchorX,
                primary.anchorY != null ? primary.anchorY : secondary.anchorY,
                primary.side != null ? primary.side : secondary.side,
                primary.type != null ? primary.type : secondary.type);
    }

    /**
     * Gets the X anchor type.
     * @return One of the values {@link #MARGIN}, {@link #PAGE}, {@link #TEXT} or {@link #CHAR}.
     */
    public byte getAnchorX() {
        // An unspecified anchor reads as TEXT here; use hasAnchorX to tell it apart from an
        // explicit TEXT.
        return anchorX != null ? anchorX : TEXT;
    }

    /**
     * Gets the Y anchor type.
     * @return One of the values {@link #LINE}, {@link #MARGIN}, {@link #PAGE} or {@link #TEXT}.
     */
    public byte getAnchorY() {
        return anchorY != null ? anchorY : TEXT;
    }

    /**
     * Gets the side of the page to which the object is expanded.
     * @return One of the values {@link #LEFT}, {@link #RIGHT}, {@link #LARGEST} or {@link #BOTH}.
     */
    public byte getSide() {
        return side != null ? side : BOTH;
    }

    /**
     * Gets the wrap type.
     * @return One of the values {@link #NONE}, {@link #THROUGH}, {@link #TIGHT}, {@link #SQUARE} or {@link #TOP_AND_BOTTOM}.
     */
    public byte getType() {
        return type != null ? type : NONE;
    }

    /**
     * Returns <code>true</code> if the X anchor type has been specified.
     */
    public boolean hasAnchorX() {
        return anchorX != null;
    }

    /**
     * Returns <code>true</code> if the Y anchor type has been specified.
     */
    public boolean hasAnchorY() {
        return anchorY != null;
    }

    /**
     * Returns <code>true</code> if the side of the page (to expand towards) has been specified.
     */
    public boolean hasSide() {
        return side != null;
    }

    /**
     * Returns <code>true</code> if the wrap type has been specified.
     */
    public boolean hasType() {
        return type != null;
    }

    /**
     * Gets the name of the X anchor type.
     * @return One of <code>"margin"</code>, <code>"page"</code>, <code>"text"</code> or <code>"char"</code>.
     */
    public String anchorXName() {
        switch (getAnchorX()) {
            case MARGIN:
                return "margin";
            case PAGE:
                return "page";
            case TEXT:
                return "text";
            case CHAR:
                return "char";
            default:
                Checks.fail();
        }
        // This is reached only when no case matched and Checks.fail() returns, so an unknown
        // code then reads as "char".
        return "char";
    }

    /**
     * Gets the name of the Y anchor type.
     * @return One of <code>"line"</code>, <code>"margin"</code>, <code>"page"</code> or <code>"text"</code>.
     */
    public String anchorYName() {
        switch (getAnchorY()) {
            case LINE:
                return "line";
            case MARGIN:
                return "margin";
            case PAGE:
                return "page";
            case TEXT:
                return "text";
            default:
                Checks.fail();
        }
        // This is reached only when no case matched and Checks.fail() returns.
        return "line";
    }

    /**
     * Gets the name of side of the page to which the object is expanded.
     * @return One of <code>"left"</code>, <code>"right"</code>, <code>"largest"</code> or <code>"both"</code>.
     */
    public String sideName() {
        switch (getSide()) {
            case LEFT:
                return "left";
            case RIGHT:
                return "right";
            case LARGEST:
                return "largest";
            case BOTH:
                return "both";
            default:
                Checks.fail();
        }
        // This is reached only when no case matched and Checks.fail() returns.
        return "both";
    }

    /**
     * Gets the name of the wrap type.
     * @return One of <code>"none"</code>, <code>"square"</code>, <code>"tight"</code>, <code>"through"</code> or <code>"topAndBottom"</code>.
     */
    public String typeName() {
        switch (getType()) {
            case NONE:
                return "none";
            case SQUARE:
                return "square";
            case TIGHT:
                return "tight";
            case THROUGH:
                return "through";
            case TOP_AND_BOTTOM:
                return "topAndBottom";
            default:
                Checks.fail();
        }
        // This is reached only when no case matched and Checks.fail() returns.
        return "none";
    }

    /**
     * Encodes the name of the X anchor type.
     * @param anchorX One of <code>"margin"</code>, <code>"page"</code>, <code>"text"</code> or <code>"char"</code>.
     */
    public static byte encodeAnchorX(String anchorX) {
        // A null name throws NullPointerException at this first equals.
        if (anchorX.equals("margin"))
            return MARGIN;
        if (anchorX.equals("page"))
            return PAGE;
        if (anchorX.equals("text"))
            return TEXT;
        if (anchorX.equals("char"))
            return CHAR;
        Checks.fail();
        // An unrecognised name reaches this point, and PAGE is returned if Checks.fail()
        // returns.
        return PAGE;
    }

    /**
     * Encodes the name of the Y anchor type.
     * @param anchorY One of <code>"line"</code>, <code>"margin"</code>, <code>"page"</code> or <code>"text"</code>.
     */
    public static byte encodeAnchorY(String anchorY) {
        if (anchorY.equals("line"))
            return LINE;
        if (anchorY.equals("margin"))
            return MARGIN;
        if (anchorY.equals("page"))
            return PAGE;
        if (anchorY.equals("text"))
            return TEXT;
        Checks.fail();
        // An unrecognised name reaches this point, and PAGE is returned if Checks.fail()
        // returns.
        return PAGE;
    }

    /**
     * Encodes the name of side of the page to which the object is expanded.
     * @param side One of <code>"left"</code>, <code>"right"</code>, <code>"largest"</code> or <code>"both"</code>.
     */
    public static byte encodeSide(String side) {
        if (side.equals("left"))
            return LEFT;
        if (side.equals("right"))
            return RIGHT;
        if (side.equals("largest"))
            return LARGEST;
        if (side.equals("both"))
            return BOTH;
        Checks.fail();
        // An unrecognised name reaches this point, and BOTH is returned if Checks.fail()
        // returns.
        return BOTH;
    }

    /**
     * Encodes the name of the wrap type.
     * @param type One of <code>"none"</code>, <code>"square"</code>, <code>"tight"</code>, <code>"through"</code> or <code>"topAndBottom"</code>.
     */
    public static byte encodeType(String type) {
        if (type.equals("none"))
            return NONE;
        if (type.equals("square"))
            return SQUARE;
        if (type.equals("tight"))
            return TIGHT;
        if (type.equals("through"))
            return THROUGH;
        if (type.equals("topAndBottom"))
            return TOP_AND_BOTTOM;
        Checks.fail();
        // An unrecognised name reaches this point, and NONE is returned if Checks.fail()
        // returns.
        return NONE;
    }

    @Override
    public String toString() {
        // The type prints as its number followed by the quoted character, so SQUARE gives
        // "115's'". An unspecified type prints "null", while docxType still shows "none".
        return new ToStringBuilder(this)
                .append("hasType", hasType())
                .append("type", type + (type != null ? "'" + (char) type.byteValue() + "'" : ""))
                .append("docxType", typeName())
                .toString();
    }

    /**
     * Changes the X anchor type.
     * @param src Existing floating placement instance.
     * @param pos Position code: 10 text, 1 margin, 2 page, 11 char; other codes leave the value unchanged.
     * @return A new floating placement instance with the changed value.
     */
    public static FloatingPlacement withAnchorX(FloatingPlacement src, byte pos) {
        // A null src is allowed and yields a placement whose other fields are unspecified.
        Values values = copyValues(src);
        // Only the listed codes are mapped, and any other pos keeps the copied anchorX. For
        // example, pos 20 (text on the Y axis) changes nothing here.
        switch (pos) {
            case 10:
                values.anchorX = TEXT;
                break;
            case 1:
                values.anchorX = MARGIN;
                break;
            case 2:
                values.anchorX = PAGE;
                break;
            case 11:
                values.anchorX = CHAR;
                break;
        }
        return new FloatingPlacement(values.anchorX, values.anchorY, values.side, values.type);
    }

    /**
     * Changes the Y anchor type.
     * @param src Existing floating placement instance.
     * @param pos Position code: 20 text, 1 margin, 2 page, 21 line; other codes leave the value unchanged.
     * @return A new floating placement instance with the changed value.
     */
    public static FloatingPlacement withAnchorY(FloatingPlacement src, byte pos) {
        Values values = copyValues(src);
        // Codes 1 and 2 mean margin and page on both axes. Text and line use the Y-specific codes
        // 20 and 21, just as X uses 10 and 11.
        switch (pos) {
            case 20:
                values.anchorY = TEXT;
                break;
            case 1:
                values.anchorY = MARGIN;
                break;
            case 2:
                values.anchorY = PAGE;
                break;
            case 21:
                values.anchorY = LINE;
                break;
        }
        return new FloatingPlacement(values.anchorX, values.anchorY, values.side, values.type);
    }

    /**
     * Changes the wrap type.
     * @param src Existing floating placement instance.
     * @param t See {@link #NONE}, {@link #SQUARE}, {@link #TIGHT}, {@link #THROUGH} and {@link #TOP_AND_BOTTOM}.
     * @return A new floating placement instance with the changed value.
     */
    public static FloatingPlacement withType(FloatingPlacement src, byte t) {
        Values values = copyValues(src);
        // The byte is stored as given, with no check against the wrap-type codes. Any other value
        // makes typeName fall into its default branch.
        values.type = t;
        return new FloatingPlacement(values.anchorX, values.anchorY, values.side, values.type);
    }

    /**
     * Changes the wrap side.
     * @param src Existing floating placement instance.
     * @param s See {@link #BOTH}, {@link #LARGEST}, {@link #LEFT} and {@link #RIGHT}.
     * @return A new floating placement instance with the changed value.
     */
    public static FloatingPlacement withSide(FloatingPlacement src, byte s) {
        Values values = copyValues(src);
        // As in withType, the side code is stored without being checked against the side
        // constants.
        values.side = s;
        return new FloatingPlacement(values.anchorX, values.anchorY, values.side, values.type);
    }

    // This returns mutable holders so a with* method can change one field before building a new
    // instance; the source is never modified.
    private static Values copyValues(FloatingPlacement src) {
        Values result = new Values();
        if (src != null) {
            result.anchorX = src.anchorX != null ? Byte.valueOf(src.anchorX) : null;
            result.anchorY = src.anchorY != null ? Byte.valueOf(src.anchorY) : null;
            result.side = src.side != null ? Byte.valueOf(src.side) : null;
            result.type = src.type != null ? Byte.valueOf(src.type) : null;
        }
        return result;
    }

    /**
     * Used internally to copy values when creating a <code>with*</code> instance.
     */
    private static class Values {
        public Byte anchorX, anchorY, side, type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FloatingPlacement that = (FloatingPlacement) o;

        // The raw nullable fields are compared, so an unspecified type is not equal to an explicit
        // NONE, even though getType returns NONE for both.
        if (anchorX != null ? !anchorX.equals(that.anchorX) : that.anchorX != null)
            return false;
        if (anchorY != null ? !anchorY.equals(that.anchorY) : that.anchorY != null)
            return false;
        if (side != null ? !side.equals(that.side) : that.side != null)
            return false;
        //noinspection RedundantIfStatement
        if (type != null ? !type.equals(that.type) : that.type != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This uses the same nullable fields as equals, so equal instances get equal hash codes.
        int result = anchorX != null ? anchorX.hashCode() : 0;
        result = 31 * result + (anchorY != null ? anchorY.hashCode() : 0);
        result = 31 * result + (side != null ? side.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
