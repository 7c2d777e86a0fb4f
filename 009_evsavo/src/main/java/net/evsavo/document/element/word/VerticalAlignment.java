/*
 * Wraps a vertical alignment code (TOP, MIDDLE or BOTTOM) in an immutable byte. It can be built
 * from a raw byte, a copy, an XML name or a holder, and toXmlName turns it back into its XML name.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.model.AlignmentHolder;
import net.evsavo.env.Diagnostics;

public final class VerticalAlignment {
    /**
     * Vertical Alignment Type
     */
    private final byte value;

    /**
     * top align.
     */
    public static final byte TOP = 0;
    /**
     * Middle align.
     */
    public static final byte MIDDLE = 1;
    /**
     * Bottom align.
     */
    public static final byte BOTTOM = 2;

    public VerticalAlignment(byte value) {
        this.value = value;
    }

    public VerticalAlignment(final VerticalAlignment alignment) {
        this.value = alignment.value;
    }

    /**
     * An unrecognised name triggers the debug-only check and then falls back to TOP.
     */
    public VerticalAlignment(final String s) {
        if (s.equals("top"))
            this.value = TOP;
        else if (s.equals("middle"))
            this.value = MIDDLE;
        else if (s.equals("bottom"))
            this.value = BOTTOM;
        else {
            Diagnostics.throwIfDebug();
            this.value = TOP;
        }
    }

    public byte getValue() {
        return this.value;
    }

    public String toXmlName() {
        switch (this.value) {
            case TOP:
                return "top";
            case MIDDLE:
                return "middle";
            case BOTTOM:
                return "bottom";
            default:
                Diagnostics.throwIfDebug();
                // A value outside 0 to 2 is written as "none", which the String constructor does
                // not accept, so reading it back yields TOP.
                return "none";
        }

    }

    /**
     * A holder with a null byteValue gives TOP.
     */
    public VerticalAlignment(AlignmentHolder input) {
        if (input.byteValue != null)
            value = input.byteValue;
        else
            value = TOP;
    }
}
