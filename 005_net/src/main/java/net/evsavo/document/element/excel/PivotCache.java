package net.evsavo.document.element.excel;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ListIterator;

import net.evsavo.document.Document;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * Maintained for implementation of PivotTables. Defines a pivot cache
 */
public class PivotCache implements Serializable {
    /**
     * the id of the cache
     */
    private int cacheId;

    /**
     * the rId related to this pivot_cache
     */
    private String rId;

    /**
     * the cache definition filename contents
     */
    private byte[] content;

    /**
     * the filename of the cache definition
     */
    private String filename;

    private ArrayList records = new ArrayList();

    /**
     * create the new cache definition.
     *
     * @param cacheId the id of the cache
     * @param rId the rId related to this pivot_cache
     */
    public PivotCache(int cacheId, String rId) {
        this.cacheId = cacheId;
        this.rId = rId;
    }

    /**
     * set the rId related to this pivot_cache
     * @param rId the rId related to this pivot_cache
     */
    public void setRId(String rId) {
        this.rId = rId;
    }

    /**
     * get the rId related to this pivot_cache
     */
    public String getRId() {
        return rId;
    }

    /**
     * get the cacheId
     */
    public int getCacheId() {
        return cacheId;
    }

    /**
     * set the cache definition filename contents
     * @param content the cache definition filename contents
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * get the cache definition filename contents
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * set the filename of the cache definition
     * @param filename the filename of the cache definition
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * get the filename of the cache definition
     */
    public String getFilename() {
        return filename;
    }

    public void addRecords(PartData rec) {
        records.add(rec);
    }

    public Object[] getRecords() {
        return records.toArray();
    }

    /**
     * extend the source range of the cache definition down past the rows covered by forEach ranges of its worksheet,
     * and mark the cache to be refreshed on load.
     *
     * @param doc the document holding the source worksheet.
     */
    public void updateCacheSource(Document doc) {
        // content must be set first; the whole definition is parsed, edited and written back into
        // content.
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        XmlDocument xdoc = null;
        XmlElement2 xel = null;
        String sheetName = null;
        try {
            xdoc = XmlDocument.parse(bais);
            String path = "//x:pivotCacheDefinition/x:cacheSource/x:worksheetSource";
            xel = (XmlElement2) xdoc.selectNodeWithNamespaces("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main",path);
            if (xel != null)
                sheetName = xel.getAttributeValue("sheet");
        } catch (TinyException e) {
            // A parse failure is only printed; sheetName stays null and the method returns with
            // content unchanged.
            e.printStackTrace();
        }

        if (sheetName == null) {
            return;
        }

        ElementWorksheet ws = null;
        ListIterator li = doc.bodyListIterator();
        // Takes the first worksheet in the body whose name matches. ws is reset on every mismatch,
        // so the loop ends with null when none matches.
        while (li.hasNext()) {
            Object o = li.next();
            if(!(o instanceof ElementWorksheet))
                continue;
            ws = (ElementWorksheet)o;
            if(ws.getName().equals(sheetName))
                break;
            ws = null;
        }

        if (ws == null) {
            return;
        }

        String range = xel.getAttributeValue("ref");
        int colonPos = range.indexOf(":");

        String startCell = null;
        String endCell = null;
        if(colonPos != -1) {
            // Example: ref "A1:D20" gives startCell "A1" and endCell "D20".
            startCell = range.substring(0, colonPos);
            endCell = range.substring(colonPos + 1);
        }

        String column = null;
        String rowRef = null;
        int rowLen = -1;
        for (int i = 0; i < endCell.length(); i++) {
            if (Character.isDigit(endCell.charAt(i))) {
                rowLen = i;
                break;
            }
        }
        // rowLen is the index of the first digit, so "D20" splits into column "D" and row "20".
        column = endCell.substring(0, rowLen);
        rowRef = endCell.substring(rowLen);
        // Base-26 letters, 'D' - 65 + 1 = 4, "AA" = 27, a 1-based column. getForEach takes a 0-based row and column, hence r -
        // 1 and c - 1.
        int c = 0;
        for (int i = 0; i < column.length(); i++) {
            c = c * 26 + column.charAt(i) - 65 + 1;
        }
        int r = Integer.parseInt(rowRef);
        ElementWorksheet.CellRange cr = ws.getForEach(r - 1, c - 1);
        // Walks down while the row is covered by a forEach. Example: a forEach over 0-based rows
        // 19 to 24 in column D moves r from 20 to 25, and the new ref becomes A1:D25.
        while (cr != null) {
            cr = ws.getForEach(r, c - 1);
            if (cr != null) r++;
        }
        xel.addAttribute2("ref", startCell + ":" + column + String.valueOf(r));

        String rpath = "//x:pivotCacheDefinition";
        XmlElement2 xel2 = (XmlElement2) xdoc.selectNodeWithNamespaces("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main",rpath);

        // recordCount is set to the new end row number. refreshOnLoad asks the spreadsheet
        // application to rebuild the cache from the sheet when the file opens.
        xel2.addAttribute2("recordCount",String.valueOf(r));
        xel2.addAttribute2("refreshOnLoad","1");
        xel2.addAttribute2("missingItemsLimit","0");

        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run.
            content = xdoc.getXml().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
