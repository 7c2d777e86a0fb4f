package net.evsavo.document.element.word;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.Checks;

/**
 * The text direction for a paragraph/section.
 */
public class LayoutFlowProperty extends ByteProperty {
    /** Specifies that text shall flow from left to right, and then top to bottom from one line to the next. */
    public static final byte HORIZONTAL = 0;

    /** Specifies that text shall flow from top to bottom, and then right to left from one line to the next. */
    public static final byte VERTICAL = 1;

    /** Specifies that East Asian characters shall be displayed from left to right, and then top to bottom from one line to the next. */
    public static final byte HORIZONTAL_IDEOGRAPHIC = 2;

    /** Specifies that East Asian characters shall be displayed from top to bottom, and then right to left from one line to the next. */
    public static final byte VERTICAL_IDEOGRAPHIC = 3;

    /**
     * Constructor.
     */
    public LayoutFlowProperty() {
    }

    /**
     * Constructor.
     * @param value the initial value.
     */
    public LayoutFlowProperty(final byte value) {
        super(value);
    }

    /**
     * Copy constructor.
     * @param other The source object that represents the data.
     */
    public LayoutFlowProperty(final ByteProperty other) {
        // Accepts any ByteProperty; this class does not check that the value is one of the four
        // codes.
        super(other);
    }

    /**
     * Set the layout flow from a string (used internally).
     * @param docxStr the docxLayout flow as a string.
     */
    public void setDocxLayoutFlow(final String docxStr) {
        // Matching is exact and case-sensitive, and a null string throws NullPointerException. Any
        // other string calls Checks.trap() and then falls back to HORIZONTAL.
        if (docxStr.equals("horizontal"))
            setValue(HORIZONTAL);
        else if (docxStr.equals("vertical"))
            setValue(VERTICAL);
        else if (docxStr.equals("horizontal-ideographic"))
            setValue(HORIZONTAL_IDEOGRAPHIC);
        else if (docxStr.equals("vertical-ideographic"))
            setValue(VERTICAL_IDEOGRAPHIC);
        else {
            Checks.trap();
            setValue(HORIZONTAL);
        }
    }
    /**
     * Get the layoutFlow as a string (used internally).
     * @return The layoutFlow as a string (used internally).
     */
    public String getDocxLayoutFlow() {
        String str;
        // Mirrors setDocxLayoutFlow, so the four codes round-trip. Any other byte calls
        // Checks.trap() and maps to "horizontal".
        switch(getValue()) {
        case HORIZONTAL:
            str = "horizontal";
            break;
        case VERTICAL:
            str = "vertical";
            break;
        case HORIZONTAL_IDEOGRAPHIC:
            str = "horizontal-ideographic";
            break;
        case VERTICAL_IDEOGRAPHIC:
            str = "vertical-ideographic";
            break;
        default:
            Checks.trap();
            str = "horizontal";
       }
       return str;
    }
}
