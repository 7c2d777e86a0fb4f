package net.evsavo.format.xlsx;

import xmlloader.RelIdsResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.DocumentReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.FileUtils;
import net.evsavo.util.LocaleUtil;
import net.evsavo.xmlreport.TextMeasurer;

/**
 * <p>Reads an xlsx worksheet into the document model.</p>
 */
public class WorksheetReader extends DocumentReader {
	// per-state lookup tables
	private static Map sheetElements;
	private static Map sheetDataElements;
	private static Map rowElements;
	private static Map cellElements;
	private static Map borderElements;
	private static Map fontElements;
	private static Map fillElements;
	private static Map cellXfElements;
	private static Map colsElements;
	private static Map drawingElements;
	private static Map anchorElements;
	private static Map picElements;
	private static Map headerFooterElements;
	private static Map mergeCellsElements;
	private static Map hyperlinkElements;

	public ArrayList dxfStyles;
	public TableStyle tableStyle;

	private XmlSaxHandler cellSource;
	private Document document;
	private int fillCount;

	private ElementWorksheet worksheet;
	private ElementTable sheet;

	private ArrayList styles;
	private Border border;

	private ElementBlock blockElement;
	private ElementPict currentPicture;
	private ExcelDrawing currentDrawing;

	private String zIndex;
	// picture indexes by media part name.
	private Map imageIds;

	private List pending;

	private int errorCode;

	OpcPackageReader packageReader;

	private ElementObject lastObject;

	/**
	 * Measures characters of the normal font.
	 */
	private static TextMeasurer measurer = new TextMeasurer(0);

	private static final int[] allStructures = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
	private static final int[] cellTypes = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

	private static class ExcelDrawing {
		public ElementPict picture;
		public PointInt topLeft;
		public PointInt size;
		public PointInt offset;
		public String name;
		ElementDrawing drawing;

		public ExcelDrawing() {
			picture = new ElementPict();
			picture.getPositionHorizontalRelative().setValue((byte) 2);
			picture.getPositionVerticalRelative().setValue((byte) 2);

			picture.getPadding().getLeft().setValue(0);
			picture.getPadding().getRight().setValue(0);

			// All three points start at zero; layoutDrawing reads zero size and offset as no end
			// anchor.
			topLeft = new PointInt(0, 0);
			size = new PointInt(0, 0);
			offset = new PointInt(0, 0);
			drawing = null;
		}
	}

	private void addDefaultStyle(String name, int styleType) {
		// Nothing is added when a default style already exists for this type.
		if (document().getHeader().getDefStyle(styleType) == null) {
			ParaStyle style = new ParaStyle(document());
			Checks.trap();
			style.setName(name);
			style.setStyleType(styleType);
			style.setDefaultStyle(true);
			style.setLegit();
			// The new style sets 20 half-points (10 pt) for regions 0 and 2.
			Checks.trap(style.getChar().getFontSizeByRegion(0).getValue() != 20);
			style.getChar().getFontSizeByRegion(0).setValue(20);
			style.getChar().getFontSizeByRegion(2).setValue(20);
			String wanted = document.getHeader().getCharProps().getFont().getAscii().getValue();
			Checks.trap(wanted == null);
			FontAttributes font = document.getHeader().getFont(wanted);
			// The header's default ASCII font is imported if the header does not already hold it.
			if (font == null)
				font = importFont(this, wanted);
			style.getChar().getFont().getAscii().setValue(font.getName());
			document().getHeader().addStyle(style);
		}
	}

	public static int fontIndexFor(String s, ElementChar charElement) {
		int idx;
		// handle the default case - no sense in actually going thru all of the font stuff
		if (charElement.getLtr().getValue() && charElement.getFont().getEastAsia().getValue() != null &&
				charElement.getFont().getEastAsia().getValue().equals("Times New Roman") &&
				charElement.getFont().getAscii().getValue() != null && charElement.getFont().gethAnsi().getValue() !=
				null && charElement.getFont().getAscii().getValue().equals(charElement.getFont().gethAnsi().getValue()))
			idx = 0;
		else
			idx = LocaleUtil.regionFor(s, charElement.getLtr().getValue(), charElement.getFont().getHint().getValue(), "EN-US", "CP1252");
		// If the chosen region has no font, fall back to ASCII (0), then hAnsi (1), else keep the
		// region found.
		if (charElement.getFont().getFont(idx).getValue() != null && charElement.getFont().getFont(idx).getValue().length() > 0)
			return idx;
		if (charElement.getFont().getAscii().getValue() != null && charElement.getFont().getAscii().getValue().length() > 0)
			return 0;
		if (charElement.getFont().gethAnsi().getValue() != null && charElement.getFont().gethAnsi().getValue().length() > 0)
			return 1;
		return idx;
	}

	/**
	 * Add a diagram to the current drawing.
	 *
	 * @param xml the diagram content in xml.
	 */
	private void addDiagram(String xml) throws TinyException {
		try {
			RelIdsResolver relIds = new RelIdsResolver(packageReader);

			XmlElement2 el = (XmlElement2)XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8"))).selectSingleNs("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
			// Without a relIds element nothing is resolved, but the drawing is still taken from
			// the resolver and added.
			if (el != null) {
				relIds.resolve(el.getAttributeValueNs("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
				relIds.resolve(el.getAttributeValueNs("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
				relIds.resolve(el.getAttributeValueNs("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
				relIds.resolve(el.getAttributeValueNs("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
			}

			currentDrawing.drawing = relIds.getDrawing();
			currentDrawing.drawing.setXmlDrawing(xml);
			styles.add(currentDrawing);
		} catch (UnsupportedEncodingException e) {
			throw new TinyException(e);
		}
	}

	private int loadImage(String rId, boolean isDrawing) {

		// isDrawing picks the drawing part's relationships rather than the sheet's.
		String nm = FileUtils.joinPath("xl/media/", ((isDrawing == true) ? packageReader.getDrawingRelationship(rId) : packageReader.getRelationship(rId)).getTarget());

		// Each media part is added to the header once; later references reuse its picture index.
		if (imageIds.containsKey(nm)) {
			currentPicture.set_rId(rId);
			currentPicture.setImageIndex((Integer)imageIds.get(nm));
			currentPicture.setLegit(true);
			return (Integer)imageIds.get(nm);
		}

		byte[] dta = packageReader.getPartContents(nm);
		// A missing part returns -1 and leaves the current picture unchanged.
		if (dta == null) {
			Checks.trap();
			return -1;
		}

		nm = ImageHandler.ensureCorrectExtension(nm, dta);
        int imgid = document.getHeader().addPicture(nm, HtmlImage.stringToTypeNoError(nm), dta);
		imageIds.put(nm, new Integer(imgid));

		currentPicture.set_rId(rId);
		currentPicture.setImageIndex(imgid);
		currentPicture.setLegit(true);
		return imgid;
	}

	private static void assignFromStyle(String val, BoolProperty destination) {
		// A null value leaves the destination unchanged.
		if (val != null)
			destination.setValue(OfficeMLReader.toBool(val));
	}

	// starts reading a border and applies its style attribute.
	private void applyBorder(OfficeMLReader.OfficeMLAttributes pa, Border br) {
		// The border element map is entered even when there is no style attribute, so child
		// elements still parse into this border.
		setElementMap(borderElements);
		border = br;
		String val = pa.getValue("style");
		if (val == null)
			return;

		br.setType(1);
		br.getVal().setValue(val);
		// Widths are 19 for thin, 57 for thick and 29 for any other style.
		if (val.equals("thin"))
			br.setWidth(19);
		else if (val.equals("thick"))
			br.setWidth(57);
		else if (val.equals("double"))
			br.setType(4);
		else
			br.setWidth(29);
	}

	/**
	 * Width in twips of a "0" in the workbook's normal font.
	 *
	 * @param ewb the workbook
	 * @return the width, or 111.5 if it cannot be measured
	 */
	public static float normalCharWidth(ElementWorkbook ewb) {
		float stdCharWidth = 111.5f;
		XlsCellStyle style = ewb.getNormalCellStyle();
		if (style != null) {
			XlsFont xf = ewb.getFont(ewb.getCellFormat(style.getId()).getFont().getValue());
			try {
				// Font size is stored in half-points, so it is halved to points, and the width in
				// points is multiplied by 20 to get twips.
				stdCharWidth = measurer.measureWidth(xf.getFont().getName(), xf.getSize().getValue() / 2f, xf.getFont().getFamily(), 0, "0", true) * 20f;
			} catch (Exception e) {
				Checks.trap();
			}
		} else
			Checks.trap();
		return stdCharWidth;
	}

	/**
	 * Width in twips of a space in the workbook's normal font.
	 *
	 * @param ewb the workbook
	 * @return the width, or 49.72 if it cannot be measured
	 */
	public static float normalCharWidthOrDefault(ElementWorkbook ewb) {
		float stdCharWidth = 49.72f;
		XlsCellStyle style = ewb.getNormalCellStyle();
		if (style != null) {
			XlsFont xf = ewb.getFont(ewb.getCellFormat(style.getId()).getFont().getValue());
			try {
				stdCharWidth = measurer.measureWidth(xf.getFont().getName(), xf.getSize().getValue() / 2f, xf.getFont().getFamily(), 0, " ", false) * 20f;
				// The negated test also replaces a NaN result with the default.
				if (!(stdCharWidth > 0))
					stdCharWidth = 49.72f;
			} catch (Exception e) {
				Checks.trap();
			}
		} else
			Checks.trap();
		return stdCharWidth;
	}

	/**
	 * Generate a page header/footer from an Excel header/footer string.
	 *
	 * @param s the string with the formatting codes in it
	 * @return the final header/footer
	 */
	private PageHeader buildHeader(String s) {
		PageHeader ph = new PageHeader(document);
		ph.setFirst(true);
		ElementPara para = (ElementPara)ph.getBody().getHead();
		// Centre tab at half the text width, right tab at the full width.
		para.getProps().getTabs().addTab(worksheet.getTextWidth() / 2, 'c', ' ');
		para.getProps().getTabs().addTab(worksheet.getTextWidth(), 'r', ' ');
		ElementChar ec = (ElementChar)para.getElementBody().getHead();
		int state = -1;
		int last = 0;
		while (true) {
			int pos = s.indexOf('&', last);
			Checks.trap(pos >= s.length()-1);
			if (state == -1) {
				// Text before the first code, or a string that does not open with &L, &C or &R,
				// goes to the centre section. pos is -1 when there is no '&' at all, so a string
				// with no codes is centred whole.
				if (pos != 0 || (s.length() > 1 && s.charAt(1) != 'L' && s.charAt(1) != 'C' && s.charAt(1) != 'R')) {
					ph.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
					ph.addBody(ec = new ElementChar(para));
					state = 1;
				}
			}
			// Stops when no '&' remains or '&' is the last character; the rest is appended below
			// as plain text.
			if (pos == -1 || pos >= s.length()-1)
				break;
			if (last < pos) {
				if (state == -1) {
					ph.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
					state = 1;
				}
				ph.addBody(new ElementText(s.substring(last, pos)));
				// Text already emitted keeps its formatting because later codes change a copy of
				// the current run, not the run that text follows.
				ph.addBody(ec = new ElementChar(ec));
			}
			boolean found = false;
			switch (s.charAt(pos + 1)) {
				case 'L':
					if (state < 0)
						state = 0;
					found = true;
					pos += 2;
					break;
				case 'C':
					// Sections only move forward (-1 none, 0 left, 1 centre, 2 right); a repeated
					// or backward &C/&R adds no second tab.
					if (state < 1) {
						ph.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
						// A new section starts from a fresh run, so bold, size and the like set in
						// the previous section do not carry over.
						ph.addBody(ec = new ElementChar(para));
						state = 1;
					}
					found = true;
					pos += 2;
					break;
				case 'R':
					if (state < 2) {
						ph.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' ')));
						ph.addBody(ec = new ElementChar(para));
						state = 2;
					}
					found = true;
					pos += 2;
					break;
				case 'P': {
					ElementList lst = new ElementList();
					lst.addLinked(new ElementText("1"));
					ph.addBody(new ElementFieldPage(true, "PAGE", lst));
					found = true;
					pos += 2;
					break;
				}
				case 'N': {
					ElementList lst = new ElementList();
					lst.addLinked(new ElementText("1"));
					ph.addBody(new ElementFieldNumPages(true, "NUMPAGES", lst));
					found = true;
					pos += 2;
					break;
				}
				case 'D':
					ElementFieldPrintDate date = new ElementFieldPrintDate(true, "PRINTDATE  \\@ " + "\"M/d/yyyy\"  \\* MERGEFORMAT", null);
					// Placeholder result text shown until the field is updated.
					date.getElementBody().addLinked(new ElementText("01/01/2007"));
					ph.addBody(date);
					found = true;
					pos += 2;
					break;
				case 'T':
					date = new ElementFieldPrintDate(true, "PRINTDATE  \\@ " + "\"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
					date.getElementBody().addLinked(new ElementText("1:01:01 AM"));
					ph.addBody(date);
					found = true;
					pos += 2;
					break;
				case 'A':
					ph.addBody(new ElementText(worksheet.getName()));
					found = true;
					pos += 2;
					break;
				case 'F':
				case 'G':
				case 'H':
				case 'O':
				case 'Z':
					// codes that are skipped
					found = true;
					pos += 2;
					break;
				case 'B':
					ec.getBoldByRegion(0).setValue(true);
					found = true;
					pos += 2;
					break;
				case 'I':
					Checks.trap();
					ec.getItalicByRegion(0).setValue(true);
					found = true;
					pos += 2;
					break;
				case 'U':
					ec.getUnderline().getType().setValue(1);
					found = true;
					pos += 2;
					break;
				case 'E':
					Checks.trap();
					ec.getUnderline().getType().setValue(2);
					found = true;
					pos += 2;
					break;
				case 'S':
					ec.getStrikeThrough().setValue(ec.getStrikeThrough().getValue() == 0 ? 1 : 0);
					found = true;
					pos += 2;
					break;
				case 'X':
					if (ec.getVertAlign().getValue() == 1)
						ec.getVertAlign().setValue(0);
					else
						ec.getVertAlign().setValue(1);
					found = true;
					pos += 2;
					break;
				case 'Y':
					if (ec.getVertAlign().getValue() == 1)
						ec.getVertAlign().setValue(0);
					else
						ec.getVertAlign().setValue(2);
					found = true;
					pos += 2;
					break;
				case 'K':
					Checks.trap();
					ec.getForeColor().setValue(s.substring(pos + 2, pos + 8));
					found = true;
					// &K is followed by exactly six colour characters, so eight characters are
					// consumed in all.
					pos += 8;
					break;
				case '"': {
					int end = s.indexOf('"', pos + 2);
					String ss = s.substring(pos + 2, end).trim();
					String fontName = null;
					String style = null;
					int c = ss.indexOf(',');
					if (c != -1) {
						style = ss.substring(c + 1);
						fontName = ss.substring(0, c).trim();
						// A one-character font name is treated as no name, and only the style part
						// applies.
						if (fontName.length() <= 1)
							fontName = null;
					} else
						fontName = ss;
					if (fontName != null) {
						FontAttributes fa = document.getHeader().getFont(fontName);
						if (fa == null) {
							fa = new FontAttributes();
							fa.setName(fontName);
							fa = document.getHeader().addImportFont(fa);
						}
						ec.getFont().getAscii().setValue(fa.getName());
					}
					if (style != null) {
						// Style names match without case; an unrecognised style leaves bold and
						// italic as they were.
						style = style.toLowerCase();
						if (style.equals("regular")) {
							ec.getBoldByRegion(0).setValue(false);
							ec.getItalicByRegion(0).setValue(false);
						} else if (style.equals("bold")) {
							ec.getBoldByRegion(0).setValue(true);
							ec.getItalicByRegion(0).setValue(false);
						} else if (style.equals("italic")) {
							ec.getBoldByRegion(0).setValue(false);
							ec.getItalicByRegion(0).setValue(true);
						} else if (style.equals("bold italic")) {
							ec.getBoldByRegion(0).setValue(true);
							ec.getItalicByRegion(0).setValue(true);
						}
					}
					found = true;
					pos = end + 1;
				}
				break;
				default:
					// An unknown code skips only the '&', so the next character is checked as a
					// font size and otherwise becomes plain text.
					pos += 1;
					break;
			}
			// an unknown code may be a font size
			if (!found && Character.isDigit(s.charAt(pos))) {
				int end = pos + 1;
				while (end < s.length() && Character.isDigit(s.charAt(end)))
					++end;
				ec.getFontSizeByRegion(0).setValue(Integer.parseInt(s.substring(pos, end)) * 2);
				pos = end;
			}
			last = pos;
		}
		if (last < s.length())
			ph.addBody(new ElementText(s.substring(last)));
		// Drop runs left empty at the end, such as one opened by a trailing section code.
		while (ph.getBody().size() > 0) {
			if (!(ph.getBody().getTail() instanceof ElementChar))
				break;
			ph.getBody().removeTail();
		}

		return ph;
	}

	/**
	 * Find the table entry closest to the given width and height.
	 *
	 * @param w the width.
	 * @param h the height.
	 * @return the 1 based index of the closest entry.
	 */
	public static int closestStyleIndex(int w, int h) {
		int best = 1;
		int bestFit = Integer.MAX_VALUE;
		// Both tables are read at the same index and must stay the same length.
		for (int i = 0; i < cellTypes.length; ++i) {
			// Score is the sum of both absolute differences; on a tie the earlier entry wins. For
			// 12000 x 15800, entries 1 and 2 both score 280, so 1 is returned.
			int dif = Math.abs(w - allStructures[i]);
			dif += Math.abs(h - cellTypes[i]);
			if (dif == 0)
				return (i + 1);
			if (dif < bestFit) {
				bestFit = dif;
				best = (i + 1);
			}
		}
		return best;
	}

	private ElementList cellBody(ExcelDrawing curDrawing) {
		ElementRow row = sheet.getRow(curDrawing.topLeft.y);
		ElementCell col = row.getCell(row.getColIndex(curDrawing.topLeft.x));
		ElementList lst = col.getBody();
		// The returned list is the body of the cell's first paragraph; one is created, with an
		// empty start run, when the cell body is empty or does not start with a paragraph.
		if (lst.size() == 0 || !(lst.getHead() instanceof ElementPara)) {
			currentPos().para = new ElementPara(document.getHeader());
			col.addBody(currentPos().para);
			currentPos().startChar = new ElementChar(currentPos().para);
			currentPos().para.getElementBody().addLinked(currentPos().startChar);
		}
		lst = ((ElementPara)col.getBody().getHead()).getElementBody();
		return lst;
	}

	private void layoutDrawing(ExcelDrawing curDrawing) {
		ElementTable table = sheet;
		currentPos().table = table;

		// no end anchor - derive it from the size of the picture.
		if (curDrawing.size.isZero() && curDrawing.offset.isZero()) {
			// w holds the picture height and h below its width; size becomes the end cell, not an
			// extent.
			int w = curDrawing.picture.getHeight().getValue();
			curDrawing.size = new PointInt(curDrawing.topLeft);
			curDrawing.offset = new PointInt();
			int row = curDrawing.topLeft.y;
			while (true) {
				ensureRowCount(row + 1);
				int width = Math.abs(table.getRow(row).getProps().getHeight().getValue());
				// A row height of 0 falls back to the sheet's default height; the sign of a stored
				// height is ignored.
				if (width == 0)
					width = worksheet.getHeight().getValue();
				if (w < width) {
					curDrawing.offset.y = w;
					break;
				}
				curDrawing.size.y += 1;

				w -= width;
				++row;
			}
			int h = curDrawing.picture.getWidth().getValue();
			int col = curDrawing.topLeft.x;
			while (true) {
				ensureColCount(col + 1);

				// Columns past the worksheet's column count are taken as 1057 wide.
				int width = (col < worksheet.getNumCols()) ? worksheet.getCol(col).getWidth() : 1057;
				if (h < width) {
					curDrawing.offset.x = h;
					break;
				}
				curDrawing.size.x += 1;

				h -= width;
				++col;
			}
		} else {
			// Rows and columns up to the end anchor must exist before getRow and getCol are called
			// on them.
			ensureRowCount(curDrawing.size.y + 1);
			ensureColCount(curDrawing.size.x + 1);

			// Height is the end offset minus the start offset plus every full row from the start
			// row up to, not including, the end row; the result is never below 1.
			int h = curDrawing.offset.y - curDrawing.picture.getTop().getValue();
			for (int i = curDrawing.topLeft.y; i < curDrawing.size.y; ++i) {
				int width = Math.abs(table.getRow(i).getProps().getHeight().getValue());
				if (width == 0)
					width = worksheet.getHeight().getValue();
				h += width;
			}
			curDrawing.picture.getHeight().setValue(Math.max(h, 1));

			h = curDrawing.offset.x - curDrawing.picture.getLeft().getValue();
			for (int i = curDrawing.topLeft.x; i < curDrawing.size.x; ++i) {
				int width = (i < worksheet.getNumCols()) ? worksheet.getCol(i).getWidth() : 1057;
				h += width;
			}
			// The summed width is scaled by 0.9389 and likewise kept at least 1.
			curDrawing.picture.getWidth().setValue(Math.max((int)(h * 0.9389F), 1));
		}

		// offset the picture by the padding of its cell.
		ElementRow row = sheet.getRow(curDrawing.topLeft.y);
		ElementCell col = row.getCell(row.getColIndex(curDrawing.topLeft.x));
		curDrawing.picture.getLeft().setValue(curDrawing.picture.getLeft().getValue() - col.getProps().getPadding().getLeft().getValue());
		curDrawing.picture.getTop().setValue(curDrawing.picture.getTop().getValue() - col.getProps().getPadding().getTop().getValue());
	}

	private static void initDrawing(WorksheetReader r) throws WordMLException {
		try {
			// The fragment is started before any state changes; an I/O failure is rethrown as a
			// WordMLException carrying this reader's error code.
			r.cellSource.startFragment();
		} catch (IOException e) {
			throw new WordMLException(e, 2, r.description(), r.errorCode);
		}
		// One ElementObject serves as picture, block and last object, replacing the picture made
		// by the ExcelDrawing constructor.
		r.currentDrawing = new ExcelDrawing();
		r.lastObject = new ElementObject(r.fillCount);
		r.currentPicture = r.lastObject;
		r.currentDrawing.picture = r.lastObject;
		r.blockElement = r.lastObject;
		r.blockElement.getzIndex().setValue(1);
		r.blockElement.getWrap().setValue((byte) 110);
	}

}
