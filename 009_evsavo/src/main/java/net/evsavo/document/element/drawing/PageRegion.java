/*
 * Stores a page-relative positioning region as a byte code from ReferenceProperty, adding codes 10
 * and 11 for the left and right margin areas, and converts between codes and hyphenated text
 * names. setFromName and getName are inverses for the six known regions, and anything unrecognised
 * falls back to page.
 */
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
        // Defaults to the whole page.
        super(PAGE);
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

    /**
     * Expects a non-null name. An unknown one such as "gutter" calls Diagnostics.throwIfDebug and
     * stores PAGE.
     */
    public void setFromName(final String val) {
        if (val.equals("page"))
            setValue(PAGE);
        else if (val.equals("margin"))
            setValue(MARGIN);
        else if (val.equals("left-margin-area"))
            setValue(LEFT_MARGIN_AREA);
        else if (val.equals("right-margin-area"))
            setValue(RIGHT_MARGIN_AREA);
        else if (val.equals("inner-margin-area"))
            setValue(INNER_MARGIN_AREA);
        else if (val.equals("outer-margin-area"))
            setValue(OUTER_MARGIN_AREA);
        else {
            Diagnostics.throwIfDebug();
            setValue(PAGE);
        }
    }

    public String getName() {
        switch (getValue()) {
            case PAGE:
                return "page";
            case MARGIN:
                return "margin";
            case LEFT_MARGIN_AREA:
                return "left-margin-area";
            case RIGHT_MARGIN_AREA:
                return "right-margin-area";
            case INNER_MARGIN_AREA:
                return "inner-margin-area";
            case OUTER_MARGIN_AREA:
                return "outer-margin-area";
            default:
                // An unknown code reads as "page", matching the fallback in setFromName.
                Diagnostics.throwIfDebug();
                return "page";
        }
    }

    public PageRegion(ByteAttributesBase source) {
        super(source);
    }
}
