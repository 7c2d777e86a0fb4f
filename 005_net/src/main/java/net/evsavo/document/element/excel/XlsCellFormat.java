/*
 * Holds the cell format for spreadsheet output as ten mutable property objects, all created by the
 * constructor and never reassigned in this class. Callers change a format through the getters,
 * which hand out the live property objects rather than copies. Two equality checks are offered:
 * equals compares all ten fields, and equalsIgnoreStyle compares every field except styleId.
 * hashCode mixes all ten fields, so it stays consistent with equals.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;

/**
 * the cell formatting for XLS/XLSX files.
 */
public class XlsCellFormat implements Serializable {
    /**
     * Because only the constructor assigns these fields, a getter always returns the same object
     * for the life of this format, and changes made through it show up in equals and hashCode.
     */
    private IntProperty fill;
    private IntProperty font;
    private IntProperty border;
    private IntProperty numFormat;
    private IntProperty styleId;
    private BoolProperty applyProtection;
    private BoolProperty quotePrefix;
    private CellProtectionProperty protection;
    private BoolProperty applyAlignment;
    private CellAlignmentProperty alignment;

    /**
     * construct an empty format.
     */
    public XlsCellFormat() {
        fill = new IntProperty();
        font = new IntProperty();
        border = new IntProperty();
        numFormat = new IntProperty();
        styleId = new IntProperty();
        applyProtection = new BoolProperty();
        // quotePrefix is the only field built with an explicit starting value (true); the others
        // use their no-argument constructors.
        quotePrefix = new BoolProperty(true);
        protection = new CellProtectionProperty();
        applyAlignment = new BoolProperty();
        alignment = new CellAlignmentProperty();
    }

    public IntProperty getFill() {
        return fill;
    }

    public IntProperty getFont() {
        return font;
    }

    public IntProperty getBorder() {
        return border;
    }

    public IntProperty getNumFormat() {
        return numFormat;
    }

    public IntProperty getStyleId() {
        return styleId;
    }

    public BoolProperty getApplyProtection() {
        return applyProtection;
    }

    public BoolProperty getQuotePrefix() {
        return quotePrefix;
    }

    public CellProtectionProperty getProtection() {
        return protection;
    }

    public BoolProperty getApplyAlignment() {
        return applyAlignment;
    }

    public CellAlignmentProperty getAlignment() {
        return alignment;
    }

    /**
     * is this object equal to another, ignoring the style.
     * @param obj another object to compare this against.
     * @return true if equal.
     */
    public boolean equalsIgnoreStyle(Object obj) {
        // The getClass test, unlike instanceof, makes a subclass instance never equal to a plain
        // XlsCellFormat.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        XlsCellFormat xlsCellFormat = (XlsCellFormat) obj;

        // These are the same checks as in equals without the styleId test, so two formats that
        // differ only in styleId compare equal here.
        if (!border.equals(xlsCellFormat.border)) return false;
        if (!fill.equals(xlsCellFormat.fill)) return false;
        if (!font.equals(xlsCellFormat.font)) return false;
        if (!numFormat.equals(xlsCellFormat.numFormat)) return false;
        if (!applyProtection.equals(xlsCellFormat.applyProtection)) return false;
        if (!quotePrefix.equals(xlsCellFormat.quotePrefix)) return false;
        if (!protection.equals(xlsCellFormat.protection)) return false;
        if (!applyAlignment.equals(xlsCellFormat.applyAlignment)) return false;
        if (!alignment.equals(xlsCellFormat.alignment)) return false;

        return true;
    }

    /**
     * is this object equal to another object.
     * @param obj another object to compare this against.
     * @return true if equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        XlsCellFormat xlsCellFormat = (XlsCellFormat) obj;

        if (!border.equals(xlsCellFormat.border)) return false;
        if (!fill.equals(xlsCellFormat.fill)) return false;
        if (!font.equals(xlsCellFormat.font)) return false;
        if (!numFormat.equals(xlsCellFormat.numFormat)) return false;
        // This styleId test is the only difference from equalsIgnoreStyle.
        if (!styleId.equals(xlsCellFormat.styleId)) return false;
        if (!applyProtection.equals(xlsCellFormat.applyProtection)) return false;
        if (!quotePrefix.equals(xlsCellFormat.quotePrefix)) return false;
        if (!protection.equals(xlsCellFormat.protection)) return false;
        if (!applyAlignment.equals(xlsCellFormat.applyAlignment)) return false;
        if (!alignment.equals(xlsCellFormat.alignment)) return false;

        return true;
    }

    /**
     * get the hash code for this object.
     * @return the hashcode.
     */
    @Override
    public int hashCode() {
        int result;
        // Each step multiplies the running result by 7 and adds the next field's hash, with silent
        // int wraparound. For example, if every field hashed to 1, the result would be 1, then 8,
        // then 57. styleId is included, so two formats equal under equalsIgnoreStyle can still
        // hash differently; do not key hash-based collections on that looser equality.
        result = fill.hashCode();
        result = 7 * result + font.hashCode();
        result = 7 * result + border.hashCode();
        result = 7 * result + numFormat.hashCode();
        result = 7 * result + styleId.hashCode();
        result = 7 * result + applyProtection.hashCode();
        result = 7 * result + quotePrefix.hashCode();
        result = 7 * result + protection.hashCode();
        result = 7 * result + applyAlignment.hashCode();
        result = 7 * result + alignment.hashCode();
        return result;
    }
}
