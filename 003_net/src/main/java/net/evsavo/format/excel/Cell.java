/*
 * Holds one spreadsheet cell's value, style reference, hyperlink and merge span, and writes it as
 * a Cell element of an XML spreadsheet row. Each value setter replaces the kind code, so the last
 * setter called decides which value write emits. Values stored by earlier setters stay in their
 * fields but are ignored.
 */
package net.evsavo.format.excel;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

public class Cell {
    /**
     * Empty - nothing written.
     */
    private int kind = 0;

    public int getKind() {
        return kind;
    }

    private String text;
    private double number;
    private Date dateValue;
    private RichText richText;
    private String link = null;
    private int mergeAcross = 0;
    private int mergeDown = 0;
    /**
     * Written as "s" followed by the id, the same form CellStyle.write uses for a style's ID. A
     * value of 0 or less writes no StyleID.
     */
    private int styleId;

    /**
     * One formatter is shared by all cells. It writes year-month-day, a literal T, then hours,
     * minutes, seconds and milliseconds.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public Cell(Row row) {
    }

    public int getMergeAcross() {
        return mergeAcross;
    }

    public void setMergeAcross(int cnt) {
        mergeAcross = cnt;
    }

    public void setMergeDown(int cnt) {
        mergeDown = cnt;
    }

    public void setStyleId(int id) {
        styleId = id;
    }

    public String getLink() {
        return (link);
    }

    public void setLink(String linkTo) {
        link = linkTo;
    }

    public void setText(String t) {
        kind = 1;
        text = t;
    }

    public void setNumber(double num) {
        kind = 3;
        number = num;
    }

    public void setDateValue(Date date) {
        kind = 4;
        dateValue = date;
    }

    public void setRichText(RichText rt) {
        kind = 2;
        richText = rt;
    }

    /**
     * Format and write the cell to the parent element.
     *
     * @param parent the row element this cell is written into.
     * @param col    The column this cell is in or <=0 if the next column in the parent.
     */
    void write(XmlElementWriter parent, int col) throws OutputLimitationException, TinyException {
        XmlElementWriter cell = parent.addChild("Cell");
        // Only a positive column gets an explicit index; otherwise no index is written and the
        // cell follows the previous one.
        if (col > 0)
            cell.setAttribute("ss:Index", Integer.toString(col));
        if (styleId > 0)
            cell.setAttribute("ss:StyleID", "s" + styleId);
        if ((link != null) && (link.length() > 0))
            cell.setAttribute("ss:HRef", link);
        if (mergeAcross > 0)
            cell.setAttribute("ss:MergeAcross", Integer.toString(mergeAcross));
        if (mergeDown > 0)
            cell.setAttribute("ss:MergeDown", Integer.toString(mergeDown));
        switch (kind) {
            case 1:
                String s = RichText.escapeXml(text);
                // The limit is checked on the escaped text, so escaping can push shorter input
                // over it. A length of exactly 32767 already throws.
                if (s.length() >= 32767)
                    throw new OutputLimitationException(1, "cell text length = " + s.length());
                XmlElementWriter data = cell.addChild("ss:Data").setAttribute("ss:Type", "String");
                data.addCData(s);
                break;

            case 2:
                data = cell.addChild("ss:Data");
                // Rich text goes out as a String Data element carrying the HTML namespace, with
                // the RichText's string form as its content.
                data.addNamedChild("", "http://www.w3.org/TR/REC-html40");
                data.setAttribute("ss:Type", "String");
                data.addCData(richText.toString());
                break;

            case 3:
                // Double.toString writes one as 1.0 and ten million as 1.0E7.
                cell.addChild("ss:Data").setAttribute("ss:Type", "Number").setText2(Double.toString(number));
                break;

            case 4:
                cell.addChild("ss:Data").setAttribute("ss:Type", "DateTime").setText2(dateFormat.format(dateValue));
                break;
        }
    }

}
