package net.evsavo.format.xlsx;

import app.diagram.DrawingImporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.TextRegion;
import net.evsavo.xmlreport.TextMetrics;

public class XlsxReader extends SheetCursor {

    private static Map workbookHandlers;
    private static Map sheetHandlers;
    private static Map sheetDataHandlers;
    private static Map borderHandlers;
    private static Map rowHandlers;
    private static Map cellHandlers;
    private static Map stylesHandlers;
    private static Map fontHandlers;
    private static Map fillHandlers;
    private static Map numFmtHandlers;
    private static Map cellXfsHandlers;
    private static Map sharedStringHandlers;
    private static Map drawingHandlers;
    private static Map anchorHandlers;
    private static Map pictureHandlers;
    private static Map relationshipHandlers;
    private static Map headerFooterHandlers;

    private Document document;

    private ElementWorksheet worksheet;

    private ElementTable table;
    private int numCols;

    private XmlSaxHandler saxHandler;

    private ArrayList pendingDrawings;
    private Border currentBorder;
    private ElementBlock block;
    private ElementPict picture;
    private ExcelDrawing currentDrawing;

    private Map imageIndexes;

    public ArrayList drawings;
    public TableStyle tableStyle;

    private boolean inDrawing;
    private int lineNumber;
    private int currentIndex;
    OoxmlPackage archive;
    private ElementObject elementObject;

	/** Default character width in twips. The column width attribute is expressed in number of characters. */
	private float defaultCharWidth = 111.5F;

    private static TextMetrics textMetrics = new TextMetrics(0);

    private static class ExcelDrawing {
        public String id;
        public ElementPict picture = new ElementPict();
        public PointInt fromAnchor;
        public PointInt bottomRight;
        public PointInt endOffset;
        ElementDrawing drawing;

        public ExcelDrawing() {
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0);
            picture.getPadding().getRight().setValue(0);

            // Zero corners are what computeDrawingPosition reads as "no bottom-right given".
            fromAnchor = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            endOffset = new PointInt(0, 0);

            drawing = null;
        }
    }

    private void ensureDefaultStyle(String name, int type) {
        // Adds a style only when none of this type exists. An existing default is never replaced.
        if (getDocument().getHeader().getDefStyle(type) != null)
            return;

        ParaStyle style = new ParaStyle(getDocument());
        DebugTrace.trace();

        style.setName(name);
        style.setStyleType(type);
        style.setDefaultStyle(true);
        style.setLegit();
        DebugTrace.traceIf(style.getChar().getFontSizeByRegion(0).getValue() != 20);
        // 20 half-points is 10 pt, set for regions 0 and 2.
        style.getChar().getFontSizeByRegion(0).setValue(10 * 2);
        style.getChar().getFontSizeByRegion(2).setValue(10 * 2);
        String defFontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
        DebugTrace.traceIf(defFontName == null);
        FontAttributes defFont = document.getHeader().getFont(defFontName);
        // The header's default font is created if the header does not list it yet, so the style
        // always names a known font.
        if (defFont == null)
            defFont = createFont(this, defFontName);

        style.getChar().getFont().getAscii().setValue(defFont.getName());

        getDocument().getHeader().addStyle(style);
    }

    public static int fontIndexFor(String value, ElementChar char1) {
        int regionNo = 0;
        // Region 0 is used directly only for left-to-right text whose East Asian font is "Times
        // New Roman" and whose ASCII and hAnsi fonts are set and equal. In every other case the
        // region is derived from the text.
        if (!char1.getLtr().getValue() ||
                (char1.getFont().getEastAsia().getValue() == null) ||
                !char1.getFont().getEastAsia().getValue().equals("Times New Roman") ||
                (char1.getFont().getAscii().getValue() == null) ||
                (char1.getFont().gethAnsi().getValue() == null) ||
                !char1.getFont().getAscii().getValue().equals(char1.getFont().gethAnsi().getValue()))
            regionNo = TextRegion.getRegion(value, char1.getLtr().getValue(),
                    char1.getFont().getHint().getValue(), "EN-US",
                    "CP1252");

        // Falls back from the region's font to ASCII (0) and then to hAnsi (1). If none is set,
        // the computed region is returned anyway.
        if (char1.getFont().getFont(regionNo).getValue() != null &&
                char1.getFont().getFont(regionNo).getValue().length() > 0)
            return regionNo;
        if (char1.getFont().getAscii().getValue() != null &&
                char1.getFont().getAscii().getValue().length() > 0)
            return 0;
        if (char1.getFont().gethAnsi().getValue() != null &&
                char1.getFont().gethAnsi().getValue().length() > 0)
            return 1;
        return regionNo;
    }

    private void addDiagram(String xml) throws TinyException {
        try {
            DrawingImporter importer = new DrawingImporter(archive);
            // Looks up the four diagram relationship ids (data, layout, quick style, colors). If
            // there is no relIds node, the importer's drawing is still used, just without those
            // parts.
            XmlElement2 relIds = (XmlElement2) XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8"))).selectNodeNs("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            if (relIds != null) {
                importer.importDiagram(relIds.readAttributeNs("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                importer.importDiagram(relIds.readAttributeNs("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                importer.importDiagram(relIds.readAttributeNs("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                importer.importDiagram(relIds.readAttributeNs("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
            }

            currentDrawing.drawing = importer.getDrawing();
            // The raw XML is kept on the drawing, and the drawing is queued on pendingDrawings to
            // be placed later.
            currentDrawing.drawing.setXmlDrawing(xml);
            pendingDrawings.add(currentDrawing);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java, so this wrap is only there to satisfy the checked
            // exception.
            throw new TinyException(e);
        }
    }

    private int loadPicture(String picId, boolean power) {
        // power selects which relationship table resolves picId. Targets are taken as relative to
        // xl/media/.
        String name = FileUtil.joinPath("xl/media/",
                (power ? archive.findRecordsRelationship(picId) : archive.findRelationship(picId)).getTarget());
        // A cached image is reused without reading the entry again.
        if (imageIndexes.containsKey(name)) {
            picture.set_rId(picId);
            picture.setImageIndex((Integer) imageIndexes.get(name));
            picture.setLegit(true);
            return (Integer) imageIndexes.get(name);
        }

        byte[] imageData = archive.readEntry(name);
        // Returns -1 and leaves the picture untouched when the entry is not in the package.
        if (imageData == null) {
            DebugTrace.trace();
            return -1;
        }

        String name2 = ImageHandler.ensureCorrectExtension(name, imageData);
        int imageIdx = document.getHeader().addPicture(name2, HtmlImage.stringToTypeNoError(name2), imageData);
        this.imageIndexes.put(name2, new Integer(imageIdx));
        picture.set_rId(picId);
        picture.setImageIndex(imageIdx);
        picture.setLegit(true);
        return imageIdx;
    }

    private static void setBoolean(String value, BoolProperty property) {
        // A missing value counts as true, so a flag given without a value turns the property on.
        if (((value != null) && OfficeXmlUtil.parseBoolean(value)) ||
                (value == null))
            property.setValue(true);
        else
            property.setValue(false);
    }

    private void readBorder(OfficeXmlUtil.OfficeMLAttributes atts, Border border1) {
        // Handlers switch to the border ones before the style check, so nested elements are still
        // routed even when there is no style.
        setHandlers(borderHandlers);
        currentBorder = border1;
        String value = atts.getAttribute("style");
        // Without a style the border is left untouched.
        if (value == null)
            return;

        border1.setType(1);
        border1.getVal().setValue(value);
        if (value.equals("thin"))
            border1.setWidth(19);
        else if (value.equals("thick"))
            border1.setWidth(57);
        else if (value.equals("double"))
            border1.setType(4);
        else
            border1.setWidth(29);
    }


	/**
	 * Computes the width of a column expressed in number of characters and returns an int where each char is 1/20 of a point.
	 *
	 * @param charToWorkWith the column width in number of characters
	 */
	private int convertWidth(String charToWorkWith) {
		// Converts the twip character width to pixels at 96 DPI. With the default 111.5 this gives
		// about 7.433 px, and the padding below is (int)(128 / 7.433) = 17.
		float charWidth = defaultCharWidth / 1440.0F * 96.0F;
		int padding = (int) (128.0F / charWidth);
		float fchars = Float.parseFloat(charToWorkWith);
		// The width is scaled to 1/256 of a character and the padding is added before scaling
		// back. For "8.43": 8.43*256 + 17 = 2175.08, /256 = 8.496 chars, *7.433 = 63.16 px, *15 =
		// 947 twips.
		fchars = (fchars * 256) + padding;
		float fchars2 = fchars;
		fchars2 /= 256;
		fchars2 *= charWidth;
		// Each pixel at 96 DPI is 1440/96 = 15 twips. The cast truncates rather than rounds.
		return (int) (fchars2 * 15);
	}


    public static float getDefaultCharWidth(ElementWorkbook book) {
        XlsCellStyle cellStyle = book.getNormalCellStyle();
        if (cellStyle == null) {
            DebugTrace.trace();
            return 111.5F;
        }

        XlsFont xlsFont = book.getFont(book.getCellFormat(cellStyle.getId()).getFont().getValue());
        try {
            // Measures "0" in the Normal style's font, with the size in half-points turned into
            // points. The width is times 20 to give twips. Any failure falls back to 111.5.
            float retLen = textMetrics.measureWidth(xlsFont.getFont().getName(), xlsFont.getSize().getValue() / (float) 2, xlsFont.getFont().getFamily(),
                    0, "0", true) * 20;
            return retLen;
        } catch (Exception e) {
            DebugTrace.trace();
            return 111.5F;
        }
    }

    public static float getDefaultRowHeight(ElementWorkbook book) {
        XlsCellStyle cellStyle = book.getNormalCellStyle();
        if (cellStyle == null) {
            DebugTrace.trace();
            return (float) 49.72;
        }

        XlsFont xlsFont = book.getFont(book.getCellFormat(cellStyle.getId()).getFont().getValue());
        try {
            float retLen = textMetrics.measureWidth(xlsFont.getFont().getName(), xlsFont.getSize().getValue() / (float) 2, xlsFont.getFont().getFamily(),
                    0, " ", false) * 20;
            // A zero or negative measurement falls back to the default height, just like a missing
            // style or an exception.
            if (retLen > 0)
                return retLen;
            return (float) 49.72;
        } catch (Exception e) {
            DebugTrace.trace();
            return (float) 49.72;
        }
    }

    private PageHeader parseHeaderFooter(String headerFooterXml) {
        PageHeader pageHeader = new PageHeader(document);
        pageHeader.setFirst(true);
        ElementPara paragraph = (ElementPara) pageHeader.getBody().getFirstElement();
        // The tab stops at half and full text width match the explicit center and right tabs added
        // below.
        paragraph.getProps().getTabs().addTab(worksheet.getTextWidth() / 2, 'c', ' ');
        paragraph.getProps().getTabs().addTab(worksheet.getTextWidth(), 'r', ' ');
        ElementChar char1 = (ElementChar) paragraph.getElementBody().getFirstElement();

        // In the header, a section starts with a &C, &L or &R. Text that does not start with one of these is centered.
        // &C centers the text, &L left justifies the text, &R right justifies the text.
        // As we execute them, we track where we are:
        //      -1 means haven't used a tab yet.
        //      0 means haven't used any tabs yet, but tab is ahead (on L).
        //      1 means we are on the center tab.
        //      2 means we have passed the right tab.
        int i = 0;
        int whichTab = -1;

        while (true) {
            int num1 = headerFooterXml.indexOf('&', i);
            DebugTrace.traceIf(num1 >= (headerFooterXml.length() - 1));
            // Runs only before any section code has been applied. Text that does not open with &L,
            // &C or &R gets a center tab first, so leading text is centered. This also covers a
            // string with no '&' at all.
            if (whichTab == -1 && (num1 != 0
                    || headerFooterXml.length() > 1 && headerFooterXml.charAt(1) != 'L'
                    && headerFooterXml.charAt(1) != 'C' && headerFooterXml.charAt(1) != 'R')) {
                pageHeader.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                pageHeader.addBody(char1 = new ElementChar(paragraph));
                whichTab = 1;
            }
            // Stops when no '&' is left or the '&' is the last character. The remaining text,
            // including such a trailing '&', is added after the loop.
            if (num1 == -1 || num1 >= (headerFooterXml.length() - 1))
                break;
            if (i < num1) {
                if (whichTab == -1) {
                    // if on left (or left/center), add tab to center
                    pageHeader.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    whichTab = 1;
                }
                pageHeader.addBody(new ElementText(headerFooterXml.substring(i, num1)));
                // A fresh run follows each literal piece, so format codes that come next change
                // the new run and not the text already added.
                pageHeader.addBody(char1 = new ElementChar(char1));
            }

            boolean piece = false;
            // num1 now points at the code character. Each case below advances num1 past everything
            // it consumed.
            num1++;
            switch (headerFooterXml.charAt(num1)) {
                case '"': { // Font Family String, in the form: &"font,style"
                    int num3 = headerFooterXml.indexOf('"', num1 + 1);
                    String substring = headerFooterXml.substring(num1 + 1, num3).trim();
                    int index = substring.indexOf(',');
                    String str3 = null;
                    if (index != -1) {
                        str3 = substring.substring(index + 1);
                        substring = substring.substring(0, index).trim();
                        // With a comma present, a font name of one character or less is ignored
                        // and only the style applies. Without a comma, the whole quoted text is
                        // taken as the font name.
                        if (substring.length() <= 1)
                            substring = null;
                    }

                    if (substring != null) {
                        FontAttributes font = document.getHeader().getFont(substring);
                        if (font == null) {
                            FontAttributes faFont = new FontAttributes();
                            faFont.setName(substring);
                            font = document.getHeader().addImportFont(faFont);
                        }
                        char1.getFont().getAscii().setValue(font.getName());
                    }

                    if (str3 != null) {
                        // Style words are matched case-insensitively. Any other word leaves bold
                        // and italic as they are.
                        String str4 = str3.toLowerCase();
                        if (str4.equals("regular")) {
                            char1.getBoldByRegion(0).setValue(false);
                            char1.getItalicByRegion(0).setValue(false);
                        } else if (str4.equals("bold")) {
                            char1.getBoldByRegion(0).setValue(true);
                            char1.getItalicByRegion(0).setValue(false);
                        } else if (str4.equals("italic")) {
                            char1.getBoldByRegion(0).setValue(false);
                            char1.getItalicByRegion(0).setValue(true);
                        } else if (str4.equals("bold italic")) {
                            char1.getBoldByRegion(0).setValue(true);
                            char1.getItalicByRegion(0).setValue(true);
                        }
                    }
                    piece = true;
                    num1 = num3 + 1;
                    break;
                }

                case 'A': // Sheet name
                    pageHeader.addBody(new ElementText(worksheet.getName()));
                    piece = true;
                    num1++;
                    break;

                case 'B': // Bold
                    piece = true;
                    char1.getBoldByRegion(0).setValue(true);
                    num1++;
                    break;

                case 'C': // Center the next text as per the tabs
                    // Adds the center tab only if the center has not been reached yet. A repeated
                    // &C continues the same section.
                    if (whichTab < 1) {
                        pageHeader.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                        pageHeader.addBody(char1 = new ElementChar(paragraph));
                        whichTab = 1;
                    }
                    piece = true;
                    num1++;
                    break;

                case 'D': // Date
                    ElementFieldPrintDate elemDate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    // assume the date is 1/1/2007 so we have something.
                    elemDate.getElementBody().addLinked(new ElementText("01/01/2007"));
                    pageHeader.addBody(elemDate);
                    piece = true;
                    num1++;
                    break;

                case 'E': // 'E' underline (double)
                    DebugTrace.trace();
                    piece = true;
                    char1.getUnderline().getType().setValue(2);
                    num1++;
                    break;

                case 'F':
                case 'G':
                case 'H':
                case 'O':
                case 'Z':
                    // These codes are consumed and produce no output.
                    piece = true;
                    num1++;
                    break;

                case 'I': // Italics
                    DebugTrace.trace();
                    piece = true;
                    char1.getItalicByRegion(0).setValue(true);
                    num1++;
                    break;

                case 'K': // Color is specified as RRGGBB after K. Specifically, three two-digit hexadecimal numbers, representing the red, green, and blue color components, are used.
                    DebugTrace.trace();
                    char1.getForeColor().setValue(headerFooterXml.substring(num1 + 1, num1 + 7));
                    piece = true;
                    // Skips the 'K' and the six color digits.
                    num1 += 7;
                    break;

                case 'L': // Align left the text that follows
                    // Left is the paragraph start, so no tab is added. A later &C or &R still adds
                    // its tab.
                    if (whichTab < 0)
                        whichTab = 0;
                    piece = true;
                    num1++;
                    break;

                case 'N': // Number of pages
                    ElementList body = new ElementList();
                    body.addLinked(new ElementText("1"));       // just so it has the right format.
                    pageHeader.addBody(new ElementFieldNumPages(true, "NUMPAGES", body));
                    piece = true;
                    num1++;
                    break;

                case 'P': // Page number
                    body = new ElementList();
                    body.addLinked(new ElementText("1"));       // just so it has the right format.
                    pageHeader.addBody(new ElementFieldPage(true, "PAGE", body));
                    piece = true;
                    num1++;
                    break;


                case 'R': // Align right the text that follows
                    // Adds the right tab only once, and never goes back to the center once past
                    // it.
                    if (whichTab < 2) {
                        pageHeader.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' ')));
                        pageHeader.addBody(char1 = new ElementChar(paragraph));
                        whichTab = 2;
                    }
                    piece = true;
                    num1++;
                    break;

                case 'S': // Strikethrough
                    piece = true;
                    // &S toggles, so a second &S turns strikethrough off.
                    char1.getStrikeThrough().setValue((char1.getStrikeThrough().getValue() == 0) ? 1 : 0);
                    num1++;
                    break;

                case 'T': // Time
                    elemDate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    // assume the time is 1:01:01 AM so we have something.
                    elemDate.getElementBody().addLinked(new ElementText("1:01:01 AM"));
                    pageHeader.addBody(elemDate);
                    piece = true;
                    num1++;
                    break;

                case 'U': // 'U' underline
                    piece = true;
                    char1.getUnderline().getType().setValue(1);
                    num1++;
                    break;

                case 'X': // superscript (toggle)
                    piece = true;
                    // Superscript and subscript share vertAlign, so each one cancels the other.
                    if (char1.getVertAlign().getValue() == 1)
                        char1.getVertAlign().setValue(0);
                    else
                        char1.getVertAlign().setValue(1);
                    num1++;
                    break;

                case 'Y': // subscript (toggle)
                    piece = true;
                    if (char1.getVertAlign().getValue() == 2)
                        char1.getVertAlign().setValue(0);
                    else
                        char1.getVertAlign().setValue(2);
                    num1++;
                    break;


            }

            // Point size
            if (!piece && Character.isDigit(headerFooterXml.charAt(num1))) {
                int num2;
                for (num2 = num1 + 1; (num2 < headerFooterXml.length()) && Character.isDigit(headerFooterXml.charAt(num2)); num2++) ;
                char1.getFontSizeByRegion(0).setValue(Integer.parseInt(headerFooterXml.substring(num1, num2)) * 2);
                num1 = num2;
            }
            i = num1;
        }

        if (i < headerFooterXml.length())
            pageHeader.addBody(new ElementText(headerFooterXml.substring(i)));
        // Trailing empty runs left behind by the last format codes are removed.
        while ((pageHeader.getBody().size() > 0) && (pageHeader.getBody().getLastElement() instanceof ElementChar))
            pageHeader.getBody().removeLastElement();
        return pageHeader;
    }

    /**
     * the paper sizes we have, widths and heights matched by index.
     */
    private static final int[] paperWidths = new int[]{
            12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906,
    };
    private static final int[] paperHeights = new int[]{
            15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838,
    };

    public static int closestPaperSize(int width, int height) {
        int sizeIdx = 1;     // just default to letter.
        int bestSize = Integer.MAX_VALUE;
        // Scores by the sum of the width and height differences. An exact match returns at once,
        // and ties keep the earlier entry. The result is 1-based, so the two arrays must stay the
        // same length and in step.
        for (int i = 0; i < paperHeights.length; i++) {
            int size = Math.abs(width - paperWidths[i]) + Math.abs(height - paperHeights[i]);
            if (size == 0)
                return i + 1;
            if (size < bestSize) {
                sizeIdx = i + 1;
                bestSize = size;
            }
        }

        return sizeIdx;
    }

    private ElementList ensureCellParagraph(ExcelDrawing drawing) {
        // The anchor y is the row index, and x is the column, mapped to the cell index through
        // getColIndex.
        ElementRow row = table.getRow(drawing.fromAnchor.y);
        ElementCell cell = row.getCell(row.getColIndex(drawing.fromAnchor.x));
        ElementList body = cell.getBody();
        // A paragraph and an empty run are created only when the cell does not already start with
        // one. The current position then points at them.
        if ((body.size() == 0) || (!(body.getFirstElement() instanceof ElementPara))) {
            currentPos().currentPara = new ElementPara(document.getHeader());
            cell.addBody(currentPos().currentPara);
            currentPos().currentChar = new ElementChar(currentPos().currentPara);
            currentPos().currentPara.getElementBody().addLinked(currentPos().currentChar);
        }

        return ((ElementPara) cell.getBody().getFirstElement()).getElementBody();
    }

    /**
     * computes the width and height of the element.
     */
    private void computeDrawingPosition(ExcelDrawing drawing1) {
        ElementTable table = this.table;
        currentPos().currentTable = table;
        // Both corners still at their (0,0) start mean the anchor gave no bottom-right, so the
        // extent is derived from the picture size instead.
        if (drawing1.bottomRight.isZero() && drawing1.endOffset.isZero()) {
            // if no bottom/right then compute based on picture size and anchor.
            int picHeight = drawing1.picture.getHeight().getValue();
            drawing1.bottomRight = new PointInt(drawing1.fromAnchor);
            drawing1.endOffset = new PointInt();
            ElementRow row;

            // Walks down from the anchor row, using up the picture height row by row. Where the
            // remainder fits inside a row, it becomes the end offset in that row. For example, a
            // height of 500 over two rows of 300 gives bottomRight.y = anchor+1 and endOffset.y =
            // 200.
            for (int row2 = drawing1.fromAnchor.y; ; row2++) {
                // Rows are created on demand so that getRow never goes past the table.
                ensureRows(row2 + 1);
                row = table.getRow(row2);
                // The height is read through abs, and zero falls back to the worksheet default
                // height.
                int height = Math.abs(row.getProps().getHeight().getValue());
                if (height == 0)
                    height = worksheet.getHeight().getValue();
                if (picHeight < height) {
                    drawing1.endOffset.y = picHeight;
                    break;
                }
                drawing1.bottomRight.y++;
                picHeight -= height;
            }

            int picWidth = drawing1.picture.getWidth().getValue();
            for (int col2 = drawing1.fromAnchor.x; ; col2++) {
                ensureCols(col2 + 1);
                // Columns past the worksheet's defined columns count as 1057 wide, here and in the
                // sum below.
                int width = (col2 < worksheet.getNumCols()) ? worksheet.getCol(col2).getWidth() : 1057;
                if (picWidth < width) {
                    drawing1.endOffset.x = picWidth;
                    break;
                }
                drawing1.bottomRight.x++;
                picWidth -= width;
            }
        } else {
            ensureRows(drawing1.bottomRight.y + 1);
            ensureCols(drawing1.bottomRight.x + 1);
            ElementRow row;
            // Height is the sum of the whole rows from the anchor up to, but not including, the
            // bottom row, plus the bottom offset, minus the start offset. The result is kept at
            // least 1.
            int height = drawing1.endOffset.y - drawing1.picture.getTop().getValue();
            for (int row2 = drawing1.fromAnchor.y; row2 < drawing1.bottomRight.y; row2++) {
                row = table.getRow(row2);
                int height2 = Math.abs(row.getProps().getHeight().getValue());
                if (height2 == 0)
                    height2 = worksheet.getHeight().getValue();
                height += height2;
            }
            drawing1.picture.getHeight().setValue(Math.max(height, 1));

            int width = drawing1.endOffset.x - drawing1.picture.getLeft().getValue();
            for (int col2 = drawing1.fromAnchor.x; col2 < drawing1.bottomRight.x; col2++) {
                width += (col2 < worksheet.getNumCols()) ? worksheet.getCol(col2).getWidth() : 1057;
            }
            drawing1.picture.getWidth().setValue(Math.max((int) (width * 0.9389F), 1));
        }

        // Picture offsets are made relative to the cell content by taking off the anchor cell's
        // left and top padding.
        ElementRow row = table.getRow(drawing1.fromAnchor.y);
        ElementCell cell = row.getCell(row.getColIndex(drawing1.fromAnchor.x));
        drawing1.picture.getLeft().setValue(drawing1.picture.getLeft().getValue() - cell.getProps().getPadding().getLeft().getValue());
        drawing1.picture.getTop().setValue(drawing1.picture.getTop().getValue() - cell.getProps().getPadding().getTop().getValue());
    }

    private static void initDrawing(XlsxReader ud) throws WordMLException {
        try {
            ud.saxHandler.beginFragment();
            ud.currentDrawing = new ExcelDrawing();
            // The picture, the block and the drawing's picture are all the same ElementObject, so
            // setting one sets them all.
            ud.currentDrawing.picture = ud.elementObject = new ElementObject(ud.numCols);
            ud.picture = ud.elementObject;
            ud.block = ud.elementObject;
            ud.block.getzIndex().setValue(1);
            ud.block.getWrap().setValue((byte) 110);
        } catch (IOException e) {
            // IOException from beginFragment is reported as a WordMLException with the file name
            // and the current line.
            throw new WordMLException(e, 2, ud.getFileName(), ud.lineNumber);
        }
    }
}
