package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.PointInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.CellStyle;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser;
import net.evsavo.format.XmlTagReader.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ExcelRef;
import net.evsavo.xmlreport.TextMetrics;

/**
 * Parse a xlsx (Microsoft Excel's xml format), converting it and returning an Excel workbook.
 */
public class XlsxParser extends BaseParser {
    private static Map<String, TagHandler> worksheetHandlers;
    private static Map<String, TagHandler> cellHandlers;
    private static Map<String, TagHandler> rowHandlers;
    private static Map<String, TagHandler> cellXfsHandlers;
    private static Map<String, TagHandler> borderStyleHandlers;
    private static Map<String, TagHandler> fontHandlers;
    private static Map<String, TagHandler> fillHandlers;
    private static Map<String, TagHandler> headerFooterHandlers;
    private static Map<String, TagHandler> columnHandlers;

    public ArrayList<TableStyle> tableStyles;

    private ElementWorksheet worksheet;

    /**
     * Collects header or footer text across characters calls. Each header and footer handler
     * resets it to "" after use, so the next one starts empty.
     */
    private String textBuffer = "";

    private ElementChartBase chart;

    private DrawingInfo drawing;

    private static final int MODE_FIRST = 0;
    private static final int MODE_SECOND = 1;

    /**
     * Twips width of "0" in the workbook font, used by parseColumnWidth. 111.5 matches the
     * fallback of getDefaultFontTwips.
     */
    private float defaultCharWidth = 111.5F;

    /**
     * For getting metrics.
     */
    private static TextMetrics textMetrics = TextMetrics.DEFAULT;

    /**
     * Base handler for a tag. Each method does nothing unless overridden.
     */
    private static class TagHandler {
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {}

        void characters(XlsxParser parser, String qName, String text) {}

        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {}
    }

    /**
     * Appends the tag text to the document title.
     */
    private static class TitleHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            // Appended because the text may arrive in several characters calls.
            parser.document.getRoot().setTitle(parser.document.getRoot().getTitle() + text);
        }
    }

    /**
     * Appends the tag text to the document subject.
     */
    private static class SubjectHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getRoot().setSubject(parser.document.getRoot().getSubject() + text);
        }
    }

    /**
     * Handle a vertAlign tag (superscript / subscript).
     */
    private static class VertAlignHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String value = attrs.get("val");
            // 1 is superscript and 2 is subscript. Any other val, such as "baseline", changes
            // nothing.
            if ("superscript".equals(value)) {
                parser.currentState().runProps.setVertAlign(Integer.valueOf(1));
            } else if ("subscript".equals(value)) {
                parser.currentState().runProps.setVertAlign(Integer.valueOf(2));
            } else {
                Trap.trap();
            }
        }
    }

    /**
     * Reads the workbook's code name.
     */
    private static class WorkbookPrHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String str = attrs.get("codeName");
            // An empty codeName keeps the current value.
            if (str != null && str.length() > 0) {
                parser.getDocument().getRoot().getWorkbook().getCodeName().setValue(str);
            }
        }
    }

    /**
     * Handle a definedNames tag.
     */
    private static class DefinedNamesHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(definedNameHandlers);
        }

        /**
         * Move the local sheet ids at or after definedNameSheetIndex down by one.
         */
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            // -1 means no sheet index was recorded, so nothing is renumbered.
            if (parser.definedNameSheetIndex == -1)
                return;

            // Only names with a local sheet id change, and every id at or above the index drops by
            // one. With index 2, ids 1, 2 and 3 become 1, 1 and 2.
            Iterator<ElementWorkbook.DefinedName> dnIter = parser.getDocument().getRoot().getWorkbook().getDefinedNames();
            while(dnIter.hasNext()) {
                ElementWorkbook.DefinedName dn = dnIter.next();
                if (dn.getLocalSheetId().isSet()) {
                    if (dn.getLocalSheetId().getValue() >= parser.definedNameSheetIndex) {
                        dn.getLocalSheetId().setValue(dn.getLocalSheetId().getValue() - 1);
                    }
                }
            }
        }
    }

    /**
     * Handle a definedName tag.
     */
    private static class DefinedNameHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            // The name is added to the workbook at the start tag, so it exists even when it has no
            // text.
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attrs.get("name"));
            String val = attrs.get("localSheetId");
            if (val != null) {
                // A non-numeric localSheetId throws NumberFormatException.
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(val));
            }
            val = attrs.get("hidden");
            if (val != null) {
                // Only "1" or "true" counts as hidden; any other value sets hidden to false.
                parser.currentDefinedName.hidden = val.equals("1") || val.equals("true");
            }
            parser.getDocument().getRoot().getWorkbook().addDefinedName(parser.currentDefinedName);
        }

        @Override
        void characters(XlsxParser parser, String qName, String text) {
            // Text can arrive in several chunks, so it is appended. endElement clears
            // currentDefinedName.
            parser.currentDefinedName.setText(parser.currentDefinedName.getText() + text);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.currentDefinedName = null;
        }
    }

    private static class FillHandler2 extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(printHandlers);
        }
    }

    /**
     * Handle a sheetData tag.
     */
    private static class SheetDataHandler extends TagHandler {
        /**
         * Handle the sheetData tag.
         */
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(sheetDataHandlers);
            // Row counting restarts at 0 for each sheet's data.
            parser.rowIndex = 0;
        }
    }

    /**
     * Starts a list; marks the parser as being inside a list item until the tag ends.
     */
    private static class ListStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException
        {
            super.startElement(parser, qName, attrs);
            parser.inListItem = true;
            // Each list start gets a fresh listBodies. inListItem stays true until this tag ends.
            parser.listBodies = new ArrayList<>();
            parser.setProcedures(listHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            super.endElement(parser, qName);
            parser.inListItem = false;
        }
    }

    /**
     * Keep track of the current sheet.
     */
    static private class WorksheetHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException
        {
            super.startElement(parser, qName, attrs);

            if (parser.firstSheet) {
                parser.finishWorksheet();
                parser.firstSheet = false;
            }

            parser.currentState().owner = parser.document.getBody();
            // The sheet entry at sheetIndex supplies the name and visibility. The worksheet is
            // added both to the body and to the root's worksheet list.
            ElementWorkbook.Sheet sheet = parser.document.getRoot().getWorkbook().getSheet(parser.sheetIndex);
            parser.worksheet = new ElementWorksheet(parser.document.getRoot(), sheet.getName());
            parser.worksheet.setVisibility(sheet.getVisibility());
            parser.currentState().owner.add(parser.worksheet);
            parser.document.getRoot().addWorksheet(parser.worksheet);

            parser.setProcedures(worksheetBodyHandlers);
        }
    }

    /**
     * Converts a column width in characters into twips. defaultCharWidth is the twips width of
     * "0", so wid is that width in pixels at 96 dpi, and 15 twips make one 96-dpi pixel. Only 128
     * / wid is truncated to whole pixels before the add.
     */
    private int parseColumnWidth(String width) {
        float wid = defaultCharWidth / 1440.0F * 96.0F;
        // With the default 111.5, wid is 7.433 and (int) (128 / 7.433) is 17. Width "8.43" then
        // gives (2158.08 + 17) / 256 * 7.433 * 15 = 947 after truncation. A non-numeric width
        // throws NumberFormatException.
        return (int) ((256.0F * Float.parseFloat(width) + (int) (128.0F / wid)) / 256.0F * wid * 15.0F);
    }

    /**
     * Compute the width of the character "0" in the workbook's default font.
     *
     * @return The width in twips.
     */
    public static float getDefaultFontTwips(ElementWorkbook wrkbk) {
        CellStyle style = wrkbk.getNormalStyle();
        if (style != null) {
            CellFormat cellFormat = wrkbk.getCellFormat(style.getFormatIndex());

            ExcelFont font = wrkbk.getFont(cellFormat.getFontId().getValue());
            // the * 20 at the end is because a twip is 1/20 of a point.
            try {
                // Font sizes are in half points, hence the / 2 to get points.
                return textMetrics.measureString(font.attributes.getName(), font.getSize() / 2.0F,
                                                 font.attributes.getStyle(), 0, "0", true) * 20.0F;
            } catch (Exception e) {
                Trap.trap();
                return 111.5F;
            }
        }

        // 111.5 is returned when there is no normal style or when measuring throws.
        Trap.trap();
        return 111.5F;
    }

    /**
     * Handle a dimension tag. e.g.<br>
     * <pre>
     * &lt;worksheet&gt;
     *     &lt;dimension ref="A1:C5"/&gt;
     *     ...
     * &lt;/worksheet&gt;</pre>
     */
    private static class DimensionHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String dimen = attrs.get("ref");
            // A range such as "A1:C5" sets both corners, and one that does not parse leaves them
            // unchanged. A single cell such as "A1" becomes both corners.
            if (dimen.indexOf(':') != -1) {
                ExcelRef.Cell[] ref = ExcelRef.parseRange(dimen);
                if (ref != null) {
                    parser.worksheet.setUpperLeft(ref[0].toPoint());
                    parser.worksheet.setLowerRight(ref[1].toPoint());
                }
                return;
            }

            PointInt ref = new ExcelRef.Cell(dimen).toPoint();
            parser.worksheet.setUpperLeft(ref);
            parser.worksheet.setLowerRight(ref);
        }
    }

    /**
     * Handle a headerFooter tag.
     */
    private static class HeaderFooterHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String val = attrs.get("differentOddEven");
            // differentOddEven is stored on the document root and differentFirst on the current
            // worksheet; both accept "1" or "true".
            if (val != null && (val.equals("1") || val.equals("true"))) {
                parser.getDocument().getRoot().setOddEvenHeaders(true);
            }
            val = attrs.get("differentFirst");
            if (val != null && (val.equals("1") || val.equals("true"))) {
                parser.worksheet.getDifferentFirst().setValue(true);
            }
            parser.setProcedures(headerFooterHandlers);
        }
    }

    /**
     * Handle a oddHeader tag.
     */
    private static class OddHeaderHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            // Slot 2 when odd and even headers differ, else 0; footers use 6 or 4 the same way.
            // The flag is set by the enclosing headerFooter start tag, so it is already known
            // here.
            parser.worksheet.setHeader(parser.getDocument().getRoot().isOddEvenHeaders() ? 2 : 0, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Handle a header/footer tag stored as type 3.
     */
    private static class ColumnWidthHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            Trap.trap();
            parser.worksheet.setHeader(3, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Handle a evenHeader tag.
     */
    private static class EvenHeaderHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            Trap.trap();
            // This handler writes slot 1, the even footer slot 5, and the other two handlers slots
            // 3 and 7.
            parser.worksheet.setHeader(1, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Handle an oddFooter tag.
     */
    private static class OddFooterHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.worksheet.setHeader(parser.getDocument().getRoot().isOddEvenHeaders() ? 6 : 4, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Handle a header/footer tag stored as type 7.
     */
    private static class BreakHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.worksheet.setHeader(7, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Handle an evenFooter tag.
     */
    private static class EvenFooterHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.worksheet.setHeader(5, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Parse a header (footer) string into a document paragraph.
     *
     * @param text The header text.
     * @return The result.
     */
    private PageHeader parseHeaderText(String text)
    {
        PageHeader hdr = new PageHeader(worksheet);
        hdr.setActive(true);
        ListBody listBody = hdr.getBody();

        ElementParaProps paraProps = new ElementParaProps(document.getRoot());
        ElementPara para = new ElementPara(paraProps);
        listBody.add(para); // set this up so it picks up changes to paraProps along the way.
        para.getChildren().add(new ElementChar(paraProps));
        para = (ElementPara)hdr.getBody().getFirst();

        List<TabAttributes> tabs = new ArrayList<>();
        // The center tab sits at half the text width and the right tab at the full width, matching
        // the tabs inserted for &C and &R.
        tabs.add(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' '));
        tabs.add(new TabAttributes(worksheet.getTextWidth(), 'r', ' '));
        para.getProps().setTabs(tabs);
        ElementChar charOn = (ElementChar)para.getChildren().getFirst();

        // position tracks the section: -1 none yet, 0 left, 1 center, 2 right. Sections only move
        // rightward, so a later &L or &C after &R adds nothing.
        int pos = 0, position = -1;
        while (true)
        {
            boolean handled = false;
            int offset = text.indexOf('&', pos);
            Trap.trapIf(offset >= text.length() - 1);
            // While no section is chosen, text goes to the center section unless it starts with
            // &L, &C or &R. So "Page &P", text with no & at all, and "&B..." all get the center
            // tab first; "&L..." does not.
            if ((position == -1) && ((offset != 0) || ((text.length() > 1) && ((text.charAt(1) != 'L') && (text.charAt(1) != 'C') && (text.charAt(1) != 'R')))))
            {
                hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                hdr.add(charOn = new ElementChar());
                position = 1;
            }
            // Stop when no & remains or & is the last character. The rest of the text, including a
            // trailing lone &, is added after the loop.
            if ((offset == -1) || (offset >= text.length() - 1))
                break;
            // Literal text before the code. charOn is then replaced by a copy placed after the
            // text, so codes that follow change only the copy.
            if (pos < offset)
            {
                if (position == -1)
                {
                    hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    position = 1;
                }
                hdr.add(new ElementText(text.substring(pos, offset)));
                hdr.add(charOn = new ElementChar(charOn));
            }
            offset++;
            switch (text.charAt(offset))
            {
                case 'L':
                    if (position < 0)
                        position = 0;
                    offset++;
                    handled = true;
                    break;

                case 'C':
                    // Entering a new section starts a fresh ElementChar, so bold, font and size
                    // set in an earlier section do not carry over.
                    if (position < 1)
                    {
                        hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                        hdr.add(charOn = new ElementChar());
                        position = 1;
                    }
                    offset++;
                    handled = true;
                    break;

                case 'R':
                    if (position < 2)
                    {
                        hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' ')));
                        hdr.add(charOn = new ElementChar());
                        position = 2;
                    }
                    offset++;
                    handled = true;
                    break;

                case 'B':
                    charOn.setBold(ToggleProp.ON);
                    offset++;
                    handled = true;
                    break;

                case 'D':
                {
                    ElementFieldPrintDate fldPrintDate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    fldPrintDate.getResult().add(new ElementText("01/01/2007"));
                    hdr.add(fldPrintDate);
                    offset++;
                    handled = true;
                    break;
                }

                case 'T':
                {
                    ElementFieldPrintDate fldPrintTime = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    fldPrintTime.getResult().add(new ElementText("1:01:01 AM"));
                    hdr.add(fldPrintTime);
                    offset++;
                    handled = true;
                    break;
                }

                case 'P':
                {
                    ListBody listBody2 = new ListBody();
                    listBody2.add(new ElementText("1"));
                    hdr.add(new ElementFieldPage(true, "PAGE", listBody2));
                    offset++;
                    handled = true;
                    break;
                }

                case 'N':
                {
                    ListBody listBody2 = new ListBody();
                    listBody2.add(new ElementText("1"));
                    hdr.add(new ElementFieldNumPages(true, "NUMPAGES", listBody2));
                    offset++;
                    handled = true;
                    break;
                }

                case 'A':
                    hdr.add(new ElementText(worksheet.getName()));
                    offset++;
                    handled = true;
                    break;

                // [file name] and other codes that are skipped
                case 'F':
                case 'G':
                case 'H':
                case 'O':
                case 'Z':
                    // should warn and/or handle that this is not supported!
                    offset++;
                    handled = true;
                    break;

                // &U and &E set different UnderlineProperty values. Neither toggles, so a second
                // &U leaves the underline on.
                case 'U':
                    charOn.setUnderline(new UnderlineProperty(12));
                    offset++;
                    handled = true;
                    break;

                case 'E':
                    Trap.trap(); // should test that this is right.
                    charOn.setUnderline(new UnderlineProperty(11));
                    offset++;
                    handled = true;
                    break;

                // &X toggles superscript (vert align 1) on and off.
                case 'X':
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(1);
                    offset++;
                    handled = true;
                    break;

                // &Y sets subscript (2), except that it turns superscript off when superscript is
                // on.
                case 'Y':
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(2);
                    offset++;
                    handled = true;
                    break;

                case 'I':
                    Trap.trap(); // should test that this is right.
                    charOn.setItalic(ToggleProp.ON);
                    offset++;
                    handled = true;
                    break;

                // Each &S flips strikethrough.
                case 'S':
                    charOn.setStrike((charOn.getStrike() == 0) ? 1 : 0);    // toggle
                    offset++;
                    handled = true;
                    break;

                // Reads exactly six characters after the K as the color, e.g. "&KFF0000". offset
                // += 7 skips the K and those six.
                case 'K':
                    Trap.trap();
                    charOn.setColor(new ColorProperty(text.substring(offset + 1, offset + 7)));
                    handled = true;
                    offset += 7;
                    break;

                // Font code of the form &"name,style", e.g. &"Arial,Bold". Without a comma, the
                // whole quoted text is the name and no style is applied. A name of one character
                // or less after trimming, such as "-", leaves the font unchanged and applies only
                // the style.
                case '"':
                {
                    int end = text.indexOf('"', offset + 1);
                    String fontname = text.substring(offset + 1, end).trim();
                    String attr = null;
                    int comma = fontname.indexOf(',');
                    if (comma != -1)
                    {
                        attr = fontname.substring(comma + 1);
                        fontname = fontname.substring(0, comma).trim();
                        if (fontname.length() <= 1)
                            fontname = null;
                    }
                    if (fontname != null)
                    {
                        // Unknown fonts are registered with the document, and the instance addFont
                        // returns is the one used.
                        FontAttributes font = document.getRoot().findFont(fontname);
                        if (font == null)
                        {
                            font = new FontAttributes();
                            font.setName(fontname);
                            font = document.getRoot().addFont(font);
                        }
                        charOn.setFont(font.getName(), null, null, null, null, null, null, null, null);
                    }
                    if (attr != null)
                    {
                        // The style is matched case-insensitively. Any other style word leaves
                        // bold and italic as they are.
                        switch (attr.toLowerCase())
                        {
                            case "bold":
                                charOn.setBold(ToggleProp.ON);
                                charOn.setItalic(ToggleProp.OFF);
                                break;
                            case "bold italic":
                                charOn.setBold(ToggleProp.ON);
                                charOn.setItalic(ToggleProp.ON);
                                break;
                            case "italic":
                                charOn.setBold(ToggleProp.OFF);
                                charOn.setItalic(ToggleProp.ON);
                                break;
                            case "regular":
                                charOn.setBold(ToggleProp.OFF);
                                charOn.setItalic(ToggleProp.OFF);
                                break;
                            default:
                                break;
                        }
                    }
                    handled = true;
                    offset = end + 1;
                }
            }
            // a number after the & is the font size in points
            if (!handled && Character.isDigit(text.charAt(offset)))
            {
                int end = offset + 1;
                while ((end < text.length()) && Character.isDigit(text.charAt(end)))
                    end++;
                charOn.setFontSize(Integer.parseInt(text.substring(offset, end)) * 2);
                offset = end;
            }
            pos = offset;
        }

        if (pos < text.length())
            hdr.add(new ElementText(text.substring(pos)));

        while ((hdr.getBody().size() > 0) && (hdr.getBody().getLast() instanceof ElementChar))
            hdr.getBody().removeLast();     // remove the paragraph mark

        return hdr;
    }

    /**
     * Handle a hyperlinks tag.
     */
    private static class HyperlinksHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(hyperlinkHandlers);
        }
    }

    /**
     * Handle a hyperlink tag, attaching the link to its cell.
     */
    private static class HyperlinkHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            // For a range, only its first cell gets the link. Rows are read from parser.table, so
            // the sheet's rows must already be built.
            String refVal = attrs.get("ref");
            ElementCell targetCell;
            if (refVal.indexOf(':') != -1) {
                ExcelRef.Cell[] points = ExcelRef.parseRange(refVal);
                ElementRow targetRow = parser.table.getRow(points[0].getRow().getIndex());
                targetCell = targetRow.getCellAtColumn(points[0].getColumn().getIndex());
            } else {
                PointInt point = new ExcelRef.Cell(refVal).toPoint();
                ElementRow targetRow = parser.table.getRow(point.getY());
                targetCell = targetRow.getCellAtColumn(point.getX());
            }
            String display = attrs.get("display");
            String tooltip = attrs.get("tooltip");
            String location = attrs.get("location");
            // A non-empty location takes precedence over the relationship target named by r:id.
            if (location != null && location.length() > 0) {
                targetCell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }
            String id = attrs.get("r:id");
            String hlink = parser.zipFile.getRelationship(id).getTarget();
            targetCell.setHyperlink(new Hyperlink(3, hlink, display, tooltip));
        }
    }

    /**
     * Handle a mergeCells tag.
     */
    private static class MergeCellsHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(mergeHandlers);
        }
    }

    /**
     * Handle the mergeCell tag, e.g. &lt;mergeCell ref="C5:T5"/&gt;.
     */
    private static class mergeCellHandler2 extends TagHandler {
        /**
         * ref must be a two-cell range; whole-row or whole-column references fail the assertion.
         * "B2:D3" gives numHoriz 2 and numVert 1.
         */
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            ExcelRef.Cell[] ref = ExcelRef.parseRange(attrs.get("ref"));
            AssertException._assert(!ref[0].isWholeRowOrColumn() && !ref[1].isWholeRowOrColumn());
            PointInt ptStart = ref[0].toPoint();
            PointInt ptEnd = ref[1].toPoint();

            // merge across: widen the first cell of each row and drop the cells it now covers
            int numHoriz = ptEnd.getX() - ptStart.getX();
            if (numHoriz > 0) {
                for (int rowOn = ptStart.getY(); rowOn <= ptEnd.getY(); rowOn++) {
                    ElementRow row = parser.table.getRow(rowOn);
                    int cellOn = 0;
                    int index = 0;
                    // Finds the index of the cell that starts at the merge's first column by
                    // summing column spans, since earlier merges leave fewer cells than columns.
                    while (cellOn < ptStart.getX()) {
                        cellOn += row.getCell(index).getColSpan();
                        index++;
                    }
                    ElementCell cell = row.getCell(index);
                    // The cell gets a new ElementCellProps built from its current props before its
                    // width and borders are edited.
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    cell.setColSpan(cell.getColSpan() + numHoriz);
                    // The width becomes the sum of the covered widths. They come from the row's
                    // own cells when it has enough, otherwise from the worksheet columns; e.g.
                    // 1000 + 1200 + 900 twips gives 3100.
                    if (row.getCellCount() > index + numHoriz) {
                        for (int col = index + 1; col < index + 1 + numHoriz; col++) {
                            cell.getProps().setWidth(null,
                                    Integer.valueOf(cell.getProps().getWidth().getTwips().intValue() + row.getCell(col).getProps().getWidth().getTwips().intValue()));
                        }
                    } else if (parser.worksheet.getColumnCount() > index + numHoriz) {
                        Trap.trap();
                        for (int col = index + 1; col < index + 1 + numHoriz; col++) {
                            cell.getProps().setWidth(null, Integer.valueOf(cell.getProps().getWidth().getTwips().intValue() + parser.worksheet.getColumn(col).getWidth()));
                        }
                    } else {
                        AssertException._assert(false);
                    }
                    // Read before the covered cells are removed, so the merged cell takes the
                    // right border of the last covered cell.
                    ElementCell endCell = row.getCell(index + numHoriz);
                    cell.getProps().setBorders(cell.getProps().getBorders().getLeft(), cell.getProps().getBorders().getTop(),
                            endCell.getProps().getBorders().getRight(), cell.getProps().getBorders().getBottom());
                    // Removes at most the cells that exist after index.
                    int num = Math.min(numHoriz, row.getCellCount() - index - 1);
                    if (num > 0) {
                        row.removeCells(index + 1, num);
                    }
                }
            }

            // merge down: the top cell spans the rows, the cells below point to it
            int numVert = ptEnd.getY() - ptStart.getY();
            // Runs after the horizontal pass. The index walk counts the widened span, so it lands
            // on the merged cell in every row.
            if (numVert > 0) {
                ElementCell parent = null;
                for (int rowOn = ptStart.getY(); rowOn <= ptEnd.getY(); rowOn++) {
                    ElementRow row = parser.table.getRow(rowOn);
                    int cellOn = 0;
                    int index = 0;
                    while (cellOn < ptStart.getX()) {
                        cellOn += row.getCell(index).getColSpan();
                        index++;
                    }
                    ElementCell cell = row.getCell(index);
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    // The top cell spans numVert + 1 rows. Cells below it lose their contents and
                    // point to it, and the last row's bottom border becomes the parent's.
                    if (parent == null) {
                        cell.setRowSpan(numVert + 1);
                        parent = cell;
                    } else {
                        cell.getContents().clear();
                        cell.setMergeParent(parent);
                        if (rowOn == ptEnd.getY()) {
                            cell.setMergeEnd(true);
                            parent.getProps().setBorders(parent.getProps().getBorders().getLeft(), parent.getProps().getBorders().getTop(),
                                    parent.getProps().getBorders().getRight(), cell.getProps().getBorders().getBottom());
                        }
                    }
                }
            }
        }
    }
}
