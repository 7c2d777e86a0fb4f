package net.evsavo.document.element.excel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ListIterator;

import net.evsavo.document.Document;
import net.evsavo.document.fields.PivotCacheFields;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.xlsx.ExcelTable;

import org.apache.log4j.Logger;

/**
 * Pivot Table cache.
 */
public class PivotCache implements Serializable {


    /**
     * Workbook part id
     */
    private int     cacheId;

    /**
     * Sheet part reference Id.
     */
    private String rId;

    private byte[] content;
	private String filename;

    /**
     * Array of Pivot cache records.
     */
    private ArrayList<RelPart> records = new ArrayList<RelPart>();

	private static Logger log = Logger.getLogger(PivotCache.class);

    public PivotCache(int cacheId, String rId) {
        this.cacheId = cacheId;
        this.rId = rId;
    }

    public void setRId( String rId) {
        this.rId =  rId;
    }

    public String getRId() {
        return this.rId;
    }

    public int getCacheId() {
        return this.cacheId;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return this.content;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return this.filename;
    }

    public void addRecord(RelPart pcr) {
        this.records.add(pcr);
    }

    public Object[] getRecords() {
        return this.records.toArray();
    }

	/**
	 * Update cache source from PT.
	 *
	 * @param doc Current document
	 */
	public void updateCacheSource(Document doc) {
		// The cache definition XML is rewritten in place and stored back into content.
		InputStream input = new ByteArrayInputStream(this.content);
		XmlDocument xml = null;
		XmlElement2 element = null;
		String refSheetName = null;
		try {
			xml = XmlDocument.parse(input);

			element = (XmlElement2) xml.selectSingleNode("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
					"//x:pivotCacheDefinition/x:cacheSource/x:worksheetSource");
			if (element == null) {
				return;
			}

			// source given by table name: resolve it to a sheet and range
			if (hasSheetRelation(element)) {
				applySheetSource(doc, xml, element);
			}

			refSheetName = element.getAttribute("sheet");

			// Any relationship id still on the source is removed, so the written definition names
			// its source only through sheet and ref.
			if (element.hasAttributeNS("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
				element.removeAttributeNS("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			}

		} catch (TinyException e) {
			// On a parse failure refSheetName stays null and the method returns with content
			// unchanged.
			log.warn("updateCacheSource(doc)", e);
		}

		if (refSheetName == null) {
			return;
		}

		// find the worksheet that this pivot table is referencing
		ElementWorksheet wks = null;
		ListIterator li = doc.elementIterator();
		while (li.hasNext()) {
			Object o = li.next();
			if (o instanceof ElementWorksheet) {
				if (((ElementWorksheet) o).getName().equals(refSheetName)) {
					wks = (ElementWorksheet) o;
					break;
				}
			}
		}
		if (wks == null) {
			return;
		}

		String ref, refFrom, refTo;
		ref = element.getAttribute("ref");


		int pos = ref.indexOf(":");
		refFrom = null;
		refTo = null;
		if (pos != -1) {
			refFrom = ref.substring(0, pos);                            // "A3"
			refTo = ref.substring(pos + 1);                            // "B6"
		}

		int idx;
		pos = -1;
		for (idx = 0; idx < refTo.length(); idx++) {
			if (Character.isDigit(refTo.charAt(idx))) {
				pos = idx;
				break;
			}
		}

		String lastColStr = refTo.substring(0, pos);
		String lastRowStr = refTo.substring(pos);

		// Column letters to a 1-based number in base 26, for example 'B' gives 66 - 65 + 1 = 2 and
		// "AA" gives 27.
		int lastCol = 0;
		for (idx = 0; idx < lastColStr.length(); idx++) {
			lastCol = lastCol * 26 + lastColStr.charAt(idx) - 65 + 1;
		}
		int lastRow = Integer.parseInt(lastRowStr);

		// advance past the rows whose last column cell lies in an existing range
		ElementWorksheet.CellRange cr = wks.findRange(lastRow - 1, lastCol - 1);

		// Moves lastRow down while the next row's cell in the last column lies in a range.
		// For "A3:B6" with B6 and B7 in ranges and B8 free, lastRow goes 6, 7 and the new ref
		// is "A3:B7".
		while (true) {
			if (cr == null) {
				break;
			}

			cr = wks.findRange(lastRow, lastCol - 1);
			if (cr != null)
				lastRow++;
		}

		ref = refFrom + ":" + lastColStr + String.valueOf(lastRow);

		element.setAttribute("ref", ref);

		element = (XmlElement2) xml.selectSingleNode("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
			"//x:pivotCacheDefinition");

		// The record count is set to the same last row, 7 in the example above.
		element.setAttribute("recordCount", String.valueOf(lastRow));
		element.setAttribute("refreshOnLoad", "1");
		element.setAttribute("missingItemsLimit", "0");



		try {
			// UTF8 is available on every Java platform, so the exception is only rethrown as
			// unchecked.
			content = xml.getXml().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private void applySheetSource(Document doc, XmlDocument xml, XmlElement2 element) throws TinyException {
		assert element.hasAttributeNS("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")
				&& element.hasAttribute("name") : element;

		// replace the table name with the table's sheet and range
		String tableName = element.getAttribute("name");

		String slxtns = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
		element.removeAttributeNS("id", slxtns);
		element.removeAttribute("name");

		ElementWorkbook book = doc.getHeader().getWorkbook();
		assert book != null;

		ExcelTable table = book.findTable(tableName);
		assert table != null;
		element.setAttribute("sheet", table.getSheetName());
		element.setAttribute("ref", table.getRef());

		// Stores the rewritten XML at once. If the worksheet lookup later fails, this version is
		// the one kept.
		this.content = xml.toXml(false).getBytes();
	}

	private boolean hasSheetRelation(XmlElement2 element) {
		return element.hasAttributeNS("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")
				&& element.hasAttribute("name");
	}

	/**
	 * Create a PivotCache from field object.
	 * @param fields Object having snapshot of fields.
	 */
	public PivotCache(PivotCacheFields fields) {
		if (fields.cacheId != null)
			this.cacheId = fields.cacheId;

		if (fields.rId != null)
			this.rId = fields.rId;

		if (fields.content != null)
			this.content = fields.content;

		if (fields.filename != null)
			this.filename = fields.filename;

		if (fields.records != null)
			this.records = fields.records;
	}
}
