package net.evsavo.format.excel;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.format.FormatException;

/**
 * Represents a Cell in an Excel row. Used after processing.
 */

public class ExcelCell {
    /** If a cell gets a hyperlink, we store it here.<br> */
    private String hyperlink = null;

    /** The number of spaces the cell goes across (if greater than 0 means the cell will merge across). */
    private int mergeAcross = 0;

    /** The number of rows the cell goes down (if greater than 0 means the cell will merge down). */
    private int mergeDown = 0;

    /** Style of the cell */
    private int styleId;

    /** format used to write dates in the XML */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");

    /** Kind of value: 0 = none, 1 = string, 2 = HTML, 3 = number, 4 = date. */
    private int type = 0;

    private String stringValue;

    private double numberValue;

    private Date dateValue;

    private RichText htmlValue;

    /**
     * Create a cell.
     */
    public ExcelCell(ExcelRow row) {
    }


    /**
     * 0 means no value set. A cell of type 0 is left out when its row is written.
     */
    public int getType() {
        return type;
    }

    public int getMergeAcross() {
        return mergeAcross;
    }

    public void setMergeAcross(int mergeAcross) {
        this.mergeAcross = mergeAcross;
    }

    public void setMergeDown(int mergeDown) {
        this.mergeDown = mergeDown;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public String getLink() {
        return hyperlink;
    }

    public void setHyperlink(String url) {
        this.hyperlink = url;
    }

    /**
     * Each setter replaces the type, so the last value set is the one written.
     */
    public void setStringValue(String value) {
        type = 1;
        this.stringValue = value;
    }

    public void setNumberValue(double value) {
        type = 3;
        this.numberValue = value;
    }

    public void setDateValue(Date value) {
        type = 4;
        this.dateValue = value;
    }

    public void setHtmlValue(RichText value) {
        type = 2;
        this.htmlValue = value;
    }

    /**
     * Write this cell as XML into the row node in the XML document.
     *
     * @param elOrder The 1-based column index to write for this cell, or -1 for none.
     */
    void writeXml(TinyWriteElement row, int elOrder) throws FormatException {
        String text;

        TinyWriteElement cell = row.addElement("Cell");
        // Attributes are written only when they differ from their defaults. Style 0 and index -1
        // are omitted.
        if (elOrder > 0)
            cell.addAttribute("ss:Index", Integer.toString(elOrder));

        if (styleId > 0)
            cell.addAttribute("ss:StyleID", "s" + styleId);

        if (hyperlink != null && hyperlink.length() > 0)
            cell.addAttribute("ss:HRef", hyperlink);

        if (mergeAcross > 0)
            cell.addAttribute("ss:MergeAcross", Integer.toString(mergeAcross));

        if (mergeDown > 0)
            cell.addAttribute("ss:MergeDown", Integer.toString(mergeDown));

        switch (type) {
        case 1:
            // The string is escaped here and written raw, so it is escaped only once. The limit
            // applies to the escaped length, so each "&" counts as five characters.
            text = RichText.escapeXml(stringValue);

            // cell text of 32767 characters or more is rejected
            if (text.length() >= 32767)
                throw new FormatException(1, "cell text length = " + text.length());

            cell.addElement("ss:Data").addAttribute("ss:Type", "String")
                    .setRawText(text);
            break;

        case 2:
            // rich text - turn into HTML
            TinyWriteElement data = cell.addElement("ss:Data");
            // Declares the HTML namespace as the default inside Data, so the markup from
            // RichText.toString is read as HTML.
            data.addNamespace("", "http://www.w3.org/TR/REC-html40");
            data.addAttribute("ss:Type", "String");
            data.setRawText(htmlValue.toString());
            break;

        case 3:
            cell.addElement("ss:Data").addAttribute("ss:Type", "Number")
                    .setText(Double.toString(numberValue));
            break;

        case 4:
            cell.addElement("ss:Data").addAttribute("ss:Type", "DateTime")
                    .setText(dateFormat.format(dateValue));
            break;

        // A type 0 cell never gets here, because its row skips it.
        default:
            break;
        }
    }

}
