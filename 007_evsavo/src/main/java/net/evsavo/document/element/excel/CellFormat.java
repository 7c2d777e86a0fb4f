/*
 * CellFormat describes a single cell's style as ten property objects: five integer references
 * (font, fill, number format, border and xf id), the hidden, locked and quotePrefix flags, and
 * alignment and protection settings. The no-argument constructor creates every member, so the
 * constructors never leave one null. The getters return those same objects rather than copies, so
 * callers change the format through them. equals and hashCode cover all ten members, while
 * sameFields leaves out xfId so that formats differing only in that id still match.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * Represents the formatting of a single cell.
 */
public class CellFormat implements Serializable {

    /**
     * The integer members start from IntProperty defaults, and the constructor taking a fields
     * object may replace any of them by reference.
     */
    private net.evsavo.document.IntProperty fontId;
    private net.evsavo.document.IntProperty fillId;
    private net.evsavo.document.IntProperty numFormatId;
    private net.evsavo.document.IntProperty borderId;
    private net.evsavo.document.IntProperty xfId;
    private net.evsavo.document.BoolProperty hidden;
    private net.evsavo.document.BoolProperty locked;
    private CellAlignmentProperty alignment;
    private net.evsavo.document.BoolProperty quotePrefix;
    public CellProtectionProperty protection;

    public CellFormat() {
        fontId = new net.evsavo.document.IntProperty();
        fillId = new net.evsavo.document.IntProperty();
        numFormatId = new net.evsavo.document.IntProperty();
        borderId = new net.evsavo.document.IntProperty();
        xfId = new net.evsavo.document.IntProperty();
        hidden = new net.evsavo.document.BoolProperty();
        // locked defaults to true
        locked = new net.evsavo.document.BoolProperty(true);
        alignment = new CellAlignmentProperty();
        quotePrefix = new net.evsavo.document.BoolProperty();
        protection = new CellProtectionProperty();
    }

    /**
     * Each getter returns the live member, so edits through it affect this format's equals and
     * hashCode results.
     */
    public net.evsavo.document.IntProperty getFontId() {
        return fontId;
    }

    public net.evsavo.document.IntProperty getFillId() {
        return fillId;
    }

    public net.evsavo.document.IntProperty getNumFormatId() {
        return numFormatId;
    }

    public net.evsavo.document.IntProperty getBorderId() {
        return borderId;
    }

    public net.evsavo.document.IntProperty getXfId() {
        return xfId;
    }

    public net.evsavo.document.BoolProperty getHidden() {
        return hidden;
    }

    public net.evsavo.document.BoolProperty getLocked() {
        return locked;
    }

    public CellAlignmentProperty getAlignment() {
        return alignment;
    }

    public net.evsavo.document.BoolProperty getQuotePrefix() {
        return quotePrefix;
    }

    public CellProtectionProperty getProtection() {
        return protection;
    }

    /**
     * Compares all fields except xfId.
     */
    public boolean sameFields(Object o) {
        // The class check is exact, so an instance of a subclass never matches, even when every
        // member is the same.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellFormat that = (CellFormat) o;

        // Each member's equals is called directly, which relies on the constructors having filled
        // every member. xfId is the only member not compared here.
        if (!numFormatId.equals(that.numFormatId)) return false;
        if (!fontId.equals(that.fontId)) return false;
        if (!fillId.equals(that.fillId)) return false;
        if (!borderId.equals(that.borderId)) return false;
        if (!hidden.equals(that.hidden)) return false;
        if (!locked.equals(that.locked)) return false;
        if (!quotePrefix.equals(that.quotePrefix)) return false;
        if (!alignment.equals(that.alignment)) return false;
        if (!protection.equals(that.protection)) return false;

        return true;
    }


    /**
     * equals repeats the sameFields checks and adds xfId, so two formats that are equal also
     * satisfy sameFields. The reverse does not hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellFormat that = (CellFormat) o;

        if (!numFormatId.equals(that.numFormatId)) return false;
        if (!fontId.equals(that.fontId)) return false;
        if (!fillId.equals(that.fillId)) return false;
        if (!borderId.equals(that.borderId)) return false;
        // This xfId check is the only difference from sameFields.
        if (!xfId.equals(that.xfId)) return false;
        if (!hidden.equals(that.hidden)) return false;
        if (!locked.equals(that.locked)) return false;
        if (!quotePrefix.equals(that.quotePrefix)) return false;
        if (!alignment.equals(that.alignment)) return false;
        if (!protection.equals(that.protection)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The member hashes are folded with a multiplier of 7. For example, member hashes of 3 and
        // then 5 give 7*3+5 = 26. Overflow wraps silently, as int arithmetic does.
        int result = fontId.hashCode();
        result = 7 * result + fillId.hashCode();
        result = 7 * result + numFormatId.hashCode();
        result = 7 * result + borderId.hashCode();
        // xfId is included so that hashCode stays consistent with equals. Two formats that match
        // only under sameFields can therefore hash differently.
        result = 7 * result + xfId.hashCode();
        result = 7 * result + hidden.hashCode();
        result = 7 * result + locked.hashCode();
        result = 7 * result + alignment.hashCode();
        result = 7 * result + quotePrefix.hashCode();
        result = 7 * result + protection.hashCode();
        return result;
    }

    /**
     * Create a CellFormat from a CellFormatFields.  NOTE: This method does not copy
     * the source values, which can be a problem if the source object is used for
     * something else too.  Care must be taken in using this method.
     * @param fields the source fields data to copy from.
     */
    public CellFormat(net.evsavo.document.fields.CellFormatFields fields) {
        // The no-argument constructor sets every member first. A null source field therefore
        // leaves that member at its default, and locked stays true.
        this();
        // A non-null source member is stored as the same object, so later changes to it through
        // fields also show up in this format.
        if (fields.fontId != null)
            fontId = fields.fontId;
        if (fields.fillId != null)
            fillId = fields.fillId;
        if (fields.numFormatId != null)
            numFormatId = fields.numFormatId;
        if (fields.borderId != null)
            borderId = fields.borderId;
        if (fields.xfId != null)
            xfId = fields.xfId;
        if (fields.hidden != null)
            hidden = fields.hidden;
        if (fields.locked != null) {
            locked = fields.locked;
        }
        // alignment and protection are shared with the source object in the same way as the
        // integer and flag members.
        if (fields.alignment != null)
            alignment = fields.alignment;
        if (fields.quotePrefix != null)
            quotePrefix = fields.quotePrefix;
        if (fields.protection != null)
            protection = fields.protection;
    }
}
