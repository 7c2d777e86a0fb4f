/*
 * Holds a pivot cache's definition XML in data, along with an id, name, url and PartData records.
 * updateSource rewrites that XML against a Document. It finds the worksheetSource element and,
 * when both a relationship id and a name are present, swaps them for a sheet and ref from the
 * workbook's pivot cache source. It then locates the worksheet named by sheet, extends the ref's
 * last row down over the following cell ranges, and stores the edited XML back in data. data must
 * be set before updateSource is called.
 */
package net.evsavo.document.element.excel;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ListIterator;

import net.evsavo.document.Document;
import net.evsavo.document.model.BinaryPartProps;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.xlsx.PivotCacheSource;

public class PivotCache implements Serializable
{
    private int id;
    private String name;
    private byte[] data;
    private String url;
    private ArrayList<PartData> records = new ArrayList<PartData>();

    public PivotCache(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }

    public int getId() { return this.id; }

    public void setData(byte[] data) { this.data = data; }
    public byte[] getData() { return this.data; }

    public void setUrl(String url) { this.url = url; }
    public String getUrl() { return this.url; }

    public void addRecord(PartData data) { records.add(data); }
    /**
     * Returns a new array holding the records in insertion order.
     */
    public Object[] getRecords() {return records.toArray(); }

    public void updateSource(Document doc)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        XmlDocument xml = null;
        XmlElement2 creationElem= null;
        String recordWs = null;
        try
        {
            xml = XmlDocument.parse(bais);
            creationElem = (XmlElement2)xml.selectNodeWithNamespace("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "//x:pivotCacheDefinition/x:cacheSource/x:worksheetSource");
            // Without a worksheetSource element, neither the XML nor data is changed.
            if (creationElem == null)
                return;

            // This runs before the sheet attribute is read, so a source given by relationship id
            // and name is first turned into sheet and ref.
            if (hasWorksheetSource(creationElem))
                applyWorksheetSource(doc, xml, creationElem);

            recordWs = creationElem.readAttributeValue("sheet");

            // Drops a relationship id that has no name attribute with it; after
            // applyWorksheetSource the id is already gone.
            if (creationElem.hasAttributeNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"))
                creationElem.removeAttributeNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        }
        catch (TinyException e)
        {
            // A parse or lookup error is only printed. If it happened before the sheet was read,
            // recordWs stays null and the method returns below.
            e.printStackTrace();
        }

        if (recordWs == null)
            return;
        ElementWorksheet ws = null;
        // Takes the first worksheet, in document order, whose name equals the sheet value.
        ListIterator iter2 = doc.getIterator();
        while (iter2.hasNext())
        {
            Object o = iter2.next();
            if (o instanceof ElementWorksheet)
            {
                if (((ElementWorksheet)o).getName().equals(recordWs))
                {
                    ws = (ElementWorksheet) o;
                    break;
                }
            }
        }

        // If no worksheet matches, data keeps whatever applyWorksheetSource stored, without the
        // row extension below.
        if (ws == null)
            return;

        String rangeOnWorksheet = creationElem.readAttributeValue("ref");
        // The ref is split at the colon, so A1:D12 gives firstCell A1 and lastCell D12. lastCell
        // is then split at its first digit into col D and row 12.
        int pos = rangeOnWorksheet.indexOf(":");
        String firstCell = null;
        String lastCell = null;
        if (pos != -1)
        {
            firstCell = rangeOnWorksheet.substring(0, pos);
            lastCell = rangeOnWorksheet.substring(pos + 1);
        }

        int i = -1;
        for (int index = 0; index < lastCell.length(); index++)
        {
            if (Character.isDigit(lastCell.charAt(index)))
            {
                i = index;
                break;
            }
        }

        String col = lastCell.substring(0, i);
        String row = lastCell.substring(i);

        // colNo is 1-based and read in base 26, so "D" gives 4 and "AA" gives 27.
        int colNo = 0;
        for (int index = 0; index < col.length(); index++)
            colNo = colNo * 26 + col.charAt(index) - 'A' + 1;
        int maxRow = Integer.parseInt(row);

        // Called with 0-based row and column. The loop walks down while that column still has a
        // cell range, so maxRow ends on the last filled row. For example, ref A1:D12 with
        // ranges on rows 12 through 20 gives maxRow 20 and the new ref A1:D20.
        ElementWorksheet.CellRange cellRange = ws.findCellRange(maxRow - 1, colNo -1);
        while (cellRange != null)
        {
            cellRange = ws.findCellRange(maxRow, colNo -1);
            if (cellRange != null)
                maxRow++;
        }
        creationElem.setAttribute("ref", firstCell + ":" + col + String.valueOf(maxRow));

        XmlElement2 cacheDefinitionElem = (XmlElement2)xml.selectNodeWithNamespace("x",
            "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
            "//x:pivotCacheDefinition");

        // recordCount is set to the extended last row, for example 20 for ref A1:D20.
        cacheDefinitionElem.setAttribute("recordCount", String.valueOf(maxRow));

        cacheDefinitionElem.setAttribute("refreshOnLoad", "1");
        cacheDefinitionElem.setAttribute("missingItemsLimit", "0");

        try
        {
            // Serialises the edited XML as UTF-8, replacing any bytes stored in data earlier in
            // this method.
            data = xml.getXml().getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Swaps the relationship id and name attributes for sheet and ref, taken from the workbook's
     * pivot cache source with that name, then stores the XML in data. The asserts expect both
     * attributes, the workbook and the source to be present.
     */
    private void applyWorksheetSource(Document doc, XmlDocument xmlDocument, XmlElement2 worksheetSource) throws TinyException
    {
        assert worksheetSource.hasAttributeNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships") && worksheetSource.hasAttribute("name") : worksheetSource;

        String name = worksheetSource.readAttributeValue("name");
        worksheetSource.removeAttributeNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        worksheetSource.removeAttribute("name");

        ElementWorkbook workbook = doc.getHeader().getWorkbook();
        assert workbook != null;
        PivotCacheSource source = workbook.findPivotCacheSource(name);
        assert source != null;

        worksheetSource.setAttribute("sheet", source.getRelationId());
        worksheetSource.setAttribute("ref", source.getReference());

        // Uses toXmlString(false) and the platform default charset, unlike the UTF-8 serialisation
        // at the end of updateSource.
        data = xmlDocument.toXmlString(false).getBytes();
    }

    private boolean hasWorksheetSource(XmlElement2 creationElem)
    {
        return creationElem.hasAttributeNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships") &&
                creationElem.hasAttribute("name");
    }

    /**
     * Maps the props fields as they stand: id from size, url from mimeType and records from
     * children. Null props fields keep the defaults, including the empty record list.
     */
    public PivotCache(BinaryPartProps bin)
    {
        if (bin.size != null)
            this.id = bin.size.intValue();
        if (bin.name != null)
            this.name = bin.name;
        if (bin.data != null)
            this.data = bin.data;
        if (bin.mimeType != null)
            this.url = bin.mimeType;
        if (bin.children != null)
            this.records = bin.children;
    }
}
