package net.evsavo.document.element.drawing;

import net.evsavo.document.model.ByteAttributesBase;
import net.evsavo.env.Diagnostics;

/**
 * Page region property: page, margin, left-margin-area, right-margin-area,
 * inner-margin-area or outer-margin-area.
 */
public class PageRegion extends ReferenceProperty {
    /**
     * Left margin area.
     */
    public static final byte LEFT_MARGIN_AREA = 10;

    /**
     * Right margin area.
     */
    public static final byte RIGHT_MARGIN_AREA = 11;

    /**
     * Constructor.
     */
    public PageRegion() {
        // The default region is page (2).
        super((byte) 2);
    }

    /**
     * Constructor.
     *
     * @param value initial value.
     */
    public PageRegion(byte value) {
        super(value);
    }

    /**
     * Copy constructor.
     *
     * @param source the source for this new Element.
     */
    public PageRegion(PageRegion source) {
        super(source);
    }

    public void setFromName(final String val) {
        // Names are case-sensitive. An unknown name traps and falls back to page, so afterwards it
        // cannot be told apart from "page".
        if (val.equals("page"))
            setValue((byte) 2);
        else if (val.equals("margin"))
            setValue((byte) 1);
        else if (val.equals("left-margin-area"))
            setValue(LEFT_MARGIN_AREA);
        else if (val.equals("right-margin-area"))
            setValue(RIGHT_MARGIN_AREA);
        else if (val.equals("inner-margin-area"))
            setValue((byte) 3);
        else if (val.equals("outer-margin-area"))
            setValue((byte) 4);
        else {
            Diagnostics.throwIfDebug();
            setValue((byte) 2);
        }
    }

    public String getName() {
        // Inverse of setFromName, so 3 gives "inner-margin-area". Unknown values trap and report
        // "page".
        switch (getValue()) {
            case 2:
                return "page";
            case 1:
                return "margin";
            case LEFT_MARGIN_AREA:
                return "left-margin-area";
            case RIGHT_MARGIN_AREA:
                return "right-margin-area";
            case 3:
                return "inner-margin-area";
            case 4:
                return "outer-margin-area";
            default:
                Diagnostics.throwIfDebug();
                return "page";
        }
    }

    public PageRegion(ByteAttributesBase source) {
        super(source);
    }
}
