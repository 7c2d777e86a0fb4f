/*
 * Holds a table measurement as a unit type plus a width, with an extra twips value for widths
 * given in other units. The type is stored as one of the TYPE_ chars and is mapped to and from
 * Docx unit strings and Rtf integer codes, and input that matches none of them falls back to DXA.
 * getWidthTwips chooses between the twips cache and the raw width. assign, reset and isSet follow
 * the Property protocol over the two inner properties.
 */
package net.evsavo.document.element.table;

import net.evsavo.document.CharProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;

/**
 * A property with a value and units for that value.
 */
public class TableWidthProperty extends Property {
    public static final char TYPE_NIL = 'n';
    public static final char TYPE_AUTO = 'a';
    public static final char TYPE_PCT = 'p';
    public static final char TYPE_DXA = 'd';
    public static final char TYPE_USE_CELL = 'u';

    /**
     * Unit of width; both the default constructor and reset start it at TYPE_DXA.
     */
    private CharProperty type;
    private IntProperty width;
    /**
     * Twips equivalent kept alongside width; zero means none has been supplied, and it plays no
     * part in isSet.
     */
    private int widthTwips;  // in twips.

    public TableWidthProperty() {
        type = new CharProperty(TYPE_DXA);
        width = new IntProperty(0);
    }

    /**
     * Builds new CharProperty and IntProperty objects from the source's instead of sharing its
     * instances, then copies the twips cache.
     */
    public TableWidthProperty(TableWidthProperty property) {
        type = new CharProperty(property.type);
        width = new IntProperty(property.width);
        widthTwips = property.widthTwips;
    }

    public CharProperty getType() {
        return type;
    }

    /**
     * @return in twips if not in pct. otherwise in pct.
     */
    public IntProperty getWidth() {
        return width;
    }

    public int getWidthTwips() {
        // For non-DXA units a nonzero cache wins: a pct width of 2500 with widthTwips 4320 returns
        // 4320, while a DXA width of 1440 returns 1440 whatever the cache holds.
        if (type.getValue() != TYPE_DXA && widthTwips != 0)
            return widthTwips;

        return width.getValue();
    }

    /**
     * Add the twips value, without changing the width value.
     */
    public void setWidthTwips(int twips) {
        widthTwips = twips;
    }

    /**
     * Fill in the twips value, in addition to the normal value.
     */
    public void setWidthAndTwips(int value) {
        widthTwips = value;
        // Only a DXA width is already in twips, so only then is the raw width overwritten as well.
        if (type.getValue() == TYPE_DXA)
            width.setValue(value);
    }

    /**
     * Get the Docx Type.
     */
    public String getDocxType() {
        // TYPE_USE_CELL has no Docx name, so like any unlisted type it is reported as dxa after a
        // debug trace.
        switch (type.getValue()) {
            case TYPE_NIL:
                return "nil";
            case TYPE_AUTO:
                return "auto";
            case TYPE_DXA:
                return "dxa";
            case TYPE_PCT:
                return "pct";
        }
        DebugTrace.trace();
        return "dxa";
    }

    /**
     * Set the Docx Type.
     */
    public void setDocxType(String val) {
        // Matching is exact and case-sensitive; any other string is traced and stored as DXA.
        if (val.equals("dxa")) {
            type.setValue(TYPE_DXA);
            return;
        }
        if (val.equals("pct")) {
            type.setValue(TYPE_PCT);
            return;
        }
        if (val.equals("auto")) {
            type.setValue(TYPE_AUTO);
            return;
        }
        if (val.equals("nil")) {
            type.setValue(TYPE_NIL);
            return;
        }

        DebugTrace.trace();
        type.setValue(TYPE_DXA);
        return;
    }

    /**
     * Get the Rtf Type.
     */
    public int getRtfType() {
        // Rtf codes are 0 use-cell, 1 auto, 2 pct and 3 dxa; TYPE_NIL has no code and yields 3.
        switch (type.getValue()) {
            case TYPE_AUTO:
                return 1;
            case TYPE_DXA:
                return 3;
            case TYPE_PCT:
                return 2;
            case TYPE_USE_CELL:
                return 0;
        }
        DebugTrace.trace();
        return 3;
    }

    /**
     * Set the Rtf Type.
     */
    public void setRtfType(int val) {
        if (val == 3) {
            type.setValue(TYPE_DXA);
            return;
        }
        if (val == 2) {
            type.setValue(TYPE_PCT);
            return;
        }
        if (val == 1) {
            type.setValue(TYPE_AUTO);
            return;
        }
        if (val == 0) {
            type.setValue(TYPE_USE_CELL);
            return;
        }

        DebugTrace.trace();
        type.setValue(TYPE_DXA);
        return;
    }

    public void assign(TableWidthProperty prop, int mode) {
        if (prop.isSet())
            mode = mode | SRC_IS_SET;
        type.assign(prop.type, mode);
        width.assign(prop.width, mode);

        // The twips cache has no dirty state of its own, so it follows the assign decision
        // computed from both sides' isSet, and it is never copied when COPY_NONE is in mode.
        if (calcAssignMode(isSet(), prop.isSet(), mode))
            if ((mode & COPY_NONE) == 0)
                widthTwips = prop.widthTwips;
    }

    @Override
    public void reset() {
        type.reset();
        // After reset the type is written without marking it dirty, so it returns to its DXA
        // default.
        type.setValueNoDirty(TYPE_DXA);
        width.reset();
        widthTwips = 0;
    }

    @Override
    public boolean isSet() {
        return type.isSet() || width.isSet();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TableWidthProperty that = (TableWidthProperty) o;

        if (widthTwips != that.widthTwips)
            return false;
        if (type.getValue() != that.type.getValue())
            return false;
        if (width.getValue() != that.width.getValue())
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three values that equals compares, so equal widths hash alike.
        int result = type.getValue();
        result = 31 * result + width.getValue();
        result = 31 * result + widthTwips;
        return result;
    }

    @Override
    public String toString() {
        switch (type.getValue()) {
            case TYPE_AUTO:
                return "auto:" + width.getValue();
            case TYPE_DXA:
                return "twips(dxa):" + width.getValue();
            case TYPE_NIL:
                return "nil:" + width.getValue();
            case TYPE_PCT:
                return "50thPct:" + width.getValue();
        }
        // TYPE_USE_CELL and any unlisted type print only the number.
        return Integer.toString(width.getValue());
    }
}
