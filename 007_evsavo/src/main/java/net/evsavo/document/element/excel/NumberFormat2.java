package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * Pairs a numeric format id with its format code string.
 */
public class NumberFormat2 implements Serializable {
    private int formatId;
    private String formatCode;

    public NumberFormat2(int id, String format) {
        this.formatId = id;
        this.formatCode = format;
    }

    /**
     * formatCode is an immutable String, so copying the reference gives a full copy.
     */
    public NumberFormat2(NumberFormat2 src) {
        this.formatId = src.formatId;
        this.formatCode = src.formatCode;
    }

    public int getFormatId() {
        return formatId;
    }

    public String getFormatCode() {
        return formatCode;
    }

    public String format(Number num) {
        return num.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NumberFormat2 that = (NumberFormat2) o;

        if (formatId != that.formatId) return false;
        // equals and hashCode both call methods on formatCode, so they expect it to be non-null.
        if (!formatCode.equals(that.formatCode)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the id and the code hash with XOR. For example, id 3 and a code hash of 5 give
        // 3^5 = 6.
        return formatId ^ formatCode.hashCode();
    }

    /**
     * Create a NumberFormat2 from a NumberFormatFields.  NOTE: This method does not copy
     * the source values, which can be a problem if the source object is used for
     * something else too.  Care must be taken in using this method.
     * @param fields the source fields data to copy from.
     */
    public NumberFormat2(net.evsavo.document.fields.NumberFormatFields fields) {
        // A null formatId leaves the int default 0, and a null formatCode leaves formatCode null.
        if (fields.formatId != null)
            this.formatId = fields.formatId;
        if (fields.formatCode != null)
            this.formatCode = fields.formatCode;
    }
}
