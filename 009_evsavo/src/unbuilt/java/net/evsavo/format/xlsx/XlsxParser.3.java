/*
 * Turns the XML parts of a SpreadsheetML package into the document model: a worksheet table, page
 * headers and footers, colours, borders, column widths and pictures. Small handler classes react
 * to element starts, text and element ends. They either swap the parser's active handler map
 * through setScopeHandlers or write into shared parser fields such as headerText, stringVal,
 * boolVal and the current scope's character runs. Other handlers read those fields later. Fields
 * such as worksheet, table, picture and currentAnchor must be set before the methods that use them
 * run. Header text is collected over several characters calls and is only parsed and stored when
 * the element ends.
 */
package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.WorkbookFont;
import net.evsavo.document.element.excel.WorkbookStyle;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlReader;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.PartBase;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.PathUtil;
import net.evsavo.xmlreport.TextMetrics;

/**
 * Parses the parts of a SpreadsheetML package.
 */
public class XlsxParser extends PartBase {
    /**
     * Handler maps keyed by element name. A handler makes one of them the active map with
     * setScopeHandlers, which decides how the children of the current element are handled.
     */
    private static Map<String, ElementHandler> sheetHandlers;
    private static Map<String, ElementHandler> borderColorHandlers;
    private static Map<String, ElementHandler> cellHandlers;
    private static Map<String, ElementHandler> headerFooterHandlers;
    private static Map<String, ElementHandler> fillHandlers;
    public ArrayList<TableStyle> tableStyles;
    private Document document;
    private boolean active;
    private ElementWorksheet worksheet;
    private ElementTable table;
    /**
     * readDiagram appends each finished anchor here, so the list must exist before a diagram is
     * read.
     */
    private ArrayList<DrawingAnchor> drawingAnchors;
    /**
     * The picture that loadImage fills in with relation id, image index and embedded flag. It must
     * be set before loadImage is called.
     */
    private ElementPict picture;
    /**
     * The anchor that readDiagram gives its parsed drawing to and then adds to drawingAnchors.
     */
    private DrawingAnchor currentAnchor;
    /**
     * Maps a media path to the index returned by addImage, and is checked before an entry is read
     * from the archive.
     */
    private Map<String, Integer> imageIndexes = new HashMap<String, Integer>();
    /**
     * Border state filled by readBorderStyle and put back to defaults by resetBorderState before
     * each border edge is read.
     */
    private ColorProperty currentColor;
    private int borderStyle;
    private int borderWidth;
    private String borderStyleName;
    OfficePackage archive;
    /**
     * Width of the digit "0" in twips, used by columnWidthToTwips. 111.5 is the same value
     * getMaxDigitWidth returns when it cannot measure.
     */
    private float maxDigitWidth = 111.5F;
    private static TextMetrics textMetrics = TextMetrics.DEFAULT;
    /**
     * Read in parallel with PAPER_HEIGHTS by getPaperSize. Position ii is paper size number ii +
     * 1.
     */
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

    /**
     * Makes borderEndHandlers the active map for the children and marks the current scope as text.
     */
    private static class BorderEndHandler extends ElementHandler {
        private BorderEndHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.setScopeHandlers(XlsxParser.borderEndHandlers);
            parser.currentElementScope().inText = true;
        }
    }

    /**
     * Records the drawing's relationship id in imageTargetId so it can be resolved later, then
     * makes pushSState the active map.
     */
    private static class DrawingRelIdHandler extends ElementHandler {
        private DrawingRelIdHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException, TinyException {
            parser.imageTargetId = atts.get("r:id");
            parser.setScopeHandlers(XlsxParser.pushSState);
        }
    }

    /**
     * Marks a row as starting a new page. The 1-based id is made 0-based. For example, id "5"
     * flags row 4, but only if the table already has at least 5 rows. Break ids past the last row
     * are ignored.
     */
    private static class RowBreakHandler extends ElementHandler {
        private RowBreakHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            // the id is 1-based
            int rowIndex = Integer.parseInt(atts.get("id"));
            rowIndex--;
            if (rowIndex <= parser.table.getRowCount() - 1) {
                parser.table.getRow(rowIndex).setPageBreak(1);
            }
        }
    }

    /**
     * Collects text from every characters call because one element's text may arrive in pieces.
     * The full text is only parsed when the element ends.
     */
    private static class SecondaryHeaderTextHandler extends ElementHandler {
        private SecondaryHeaderTextHandler() {
            super();
        }

        @Override
        void characters(XlsxParser parser, String elem, String text) throws WordMLException {
            XlsxParser target = parser;
            target.headerText = target.headerText + text;
        }

        @Override
        void endElement(XlsxParser parser, String elem) throws TinyException, WordMLException {
            // Stores the parsed header in slot 3. headerText is then cleared so the next header
            // does not start with this text.
            Diagnostics.throwIfDebug();
            parser.worksheet.setHeader(3, parser.parseHeaderFooter(parser.headerText));
            parser.headerText = "";
        }
    }

    /**
     * Same accumulation as the secondary handler, but the header goes to slot 2 when the document
     * has alternate headers and to slot 0 otherwise.
     */
    private static class HeaderTextHandler extends ElementHandler {
        private HeaderTextHandler() {
            super();
        }

        @Override
        void characters(XlsxParser parser, String elem, String text) throws WordMLException {
            XlsxParser target = parser;
            target.headerText = target.headerText + text;
        }

        @Override
        void endElement(XlsxParser parser, String elem) throws TinyException, WordMLException {
            parser.worksheet.setHeader(parser.getDocument().getDocInfo().hasAlternateHeaders() ? 2 : 0,
                    parser.parseHeaderFooter(parser.headerText));
            parser.headerText = "";
        }
    }

    /**
     * Only switches the active map to childHandlers. It keeps no state.
     */
    private static class ChildScopeHandler extends ElementHandler {
        private ChildScopeHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.setScopeHandlers(XlsxParser.childHandlers);
        }
    }

    /**
     * Stores the raw val attribute for a later handler to read. stringVal becomes null when the
     * attribute is absent.
     */
    private static class StringValHandler extends ElementHandler {
        private StringValHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.stringVal = atts.get("val");
        }
    }

    /**
     * Records "superscript" as 1 and "subscript" as 2 in indentLeft. Any other value leaves
     * indentLeft as it was.
     */
    private static class VertAlignHandler2 extends ElementHandler {
        private VertAlignHandler2() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("val");
            if ("superscript".equals(val)) {
                parser.indentLeft = 1;
            } else if ("subscript".equals(val)) {
                parser.indentLeft = 2;
            } else {
                Diagnostics.throwIfDebug();
            }
        }
    }

    /**
     * Uses parseBool, so an element with no val attribute sets boolVal to true.
     */
    private static class BoolValHandler extends ElementHandler {
        private BoolValHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.boolVal = XlsxParser.parseBool(atts.get("val"));
        }
    }

    private static class TextScopeHandler extends ElementHandler {
        private TextScopeHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.setScopeHandlers(XlsxParser.textScopeHandlers);
            parser.currentElementScope().inText = true;
        }
    }

    /**
     * Builds one character run. The start copies the paragraph's character properties, and the end
     * decides whether the run is added, merged or dropped.
     */
    private static class ElementCharHandler extends ElementHandler {
        private ElementCharHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            // The new run starts as a copy of paraChar and is flagged modified. Child colour and
            // format tags then change only this copy.
            parser.currentElementScope().newChar = new ElementChar(parser.currentElementScope().paraChar);
            parser.currentElementScope().newChar.modified = true;
            if (parser.richText) {
                parser.currentElementScope().inText = true;
            }
            parser.setScopeHandlers(XlsxParser.colorTags);
        }

        @Override
        void endElement(XlsxParser parser, String elem) {
            // For format versions 9 and 11 only, the run font name read by a child element is
            // applied here. runFont is cleared so the next run does not inherit it.
            if (parser.formatVersion == 9 || parser.formatVersion == 11) {
                if (parser.runFont != null) {
                    parser.currentElementScope().newChar.setFont(new FontProperty(parser.runFont.getName()));
                }
                parser.runFont = null;
            }
            // an unchanged run reuses the current character properties
            if (!parser.richText && parser.currentElementScope().newChar.equals(parser.currentElementScope().currentChar)) {
                parser.currentElementScope().newChar = parser.currentElementScope().currentChar;
                return;
            }
            // When the last element is of type 3, the new properties are merged into the current
            // run rather than appended as a second run directly after it.
            Element element = parser.getLastElement();
            if (element != null && element.getType() == 3) {
                parser.currentElementScope().currentChar.mergeFrom(parser.currentElementScope().newChar);
                parser.currentElementScope().newChar = parser.currentElementScope().currentChar;
                return;
            }
            // Otherwise the run is appended and becomes currentChar, which the next run is
            // compared against.
            parser.currentElementScope().body.add(parser.currentElementScope().newChar);
            parser.currentElementScope().currentChar = parser.currentElementScope().newChar;
        }
    }

    /**
     * Appends each piece of text to the document info text, so text split over several calls ends
     * up joined in order.
     */
    private static class DocumentTextHandler extends ElementHandler {
        private DocumentTextHandler() {
            super();
        }

        @Override
        public void characters(XlsxParser parser, String elem, String text) {
            parser.document.getDocInfo().setText(parser.document.getDocInfo().getText() + text);
        }
    }

    /**
     * Pairs an element name with the handler map used inside it. handlers starts null until a
     * handler sets it.
     */
    private static class HandlerScope {
        public String elementName;
        public Map<String, ElementHandler> handlers;

        public HandlerScope(String elementName) {
            this.elementName = elementName;
            handlers = null;
        }
    }

    /**
     * Reads the diagram XML as UTF-8 and searches for a dgm:relIds element anywhere in it. When
     * one exists, the parts named by its r:dm, r:lo, r:qs and r:cs attributes are handed to a
     * DrawingMLParser. The resulting drawing is attached to currentAnchor even if no relIds
     * element was found, and the anchor is added to drawingAnchors. Both fields must be set first.
     * An encoding failure is rethrown as a TinyException.
     */
    private void readDiagram(String xml) throws TinyException {
        try {
            DrawingMLParser parser = new DrawingMLParser(archive);
            XmlElement2 relIds = (XmlElement2) XmlReader.read(new ByteArrayInputStream(xml.getBytes("UTF8")))
                    .selectSingleNode("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            if (relIds != null) {
                parser.addFile(relIds.getAttribute("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
                parser.addFile(relIds.getAttribute("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
                parser.addFile(relIds.getAttribute("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
                parser.addFile(relIds.getAttribute("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
            }
            currentAnchor.drawing = parser.getDrawing();
            currentAnchor.drawing.setSource(xml);
            drawingAnchors.add(currentAnchor);
            return;
        } catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Adds the image of a relationship to the document, once per media file.
     *
     * @return the image index, or -1 if the media file is missing.
     */
    private int loadImage(String relId, boolean documentRelationship) {
        // The target is taken from the document relationships or the part relationships, depending
        // on the flag, and joined to "xl/media/".
        String path = PathUtil.combine("xl/media/",
                (documentRelationship ? archive.getDocumentRelationship(relId) : archive.getRelationship(relId)).getTarget());
        // A path already loaded reuses its index. The picture is filled in without reading the
        // entry again.
        if (imageIndexes.containsKey(path)) {
            picture.setRelationId(relId);
            picture.setImageIndex(imageIndexes.get(path).intValue());
            picture.setEmbedded(true);
            return imageIndexes.get(path).intValue();
        }
        byte[] bytes = archive.readEntry(path);
        // When the archive has no such entry, -1 is returned and the picture is left unchanged.
        if (bytes == null) {
            Diagnostics.throwIfDebug();
            return -1;
        }
        // The extension is adjusted from the image bytes before the image is registered, so the
        // stored name and type follow the actual content.
        String correctedPath = ImageHandler.ensureCorrectExtension(path, bytes);
        int index = document.getDocInfo().addImage(correctedPath, HtmlImage.stringToTypeNoError(correctedPath), bytes);
        imageIndexes.put(correctedPath, index);
        picture.setRelationId(relId);
        picture.setImageIndex(index);
        picture.setEmbedded(true);
        return index;
    }

    /**
     * Absent values count as true. Any other value is judged by OpenXmlFormat.isTrue.
     */
    private static void setBool(String value, BoolProperty property) {
        property.setValue(value != null && OpenXmlFormat.isTrue(value) || value == null);
    }

    /**
     * A missing value counts as true.
     */
    private static boolean parseBool(String value) {
        return value != null && OpenXmlFormat.isTrue(value) || value == null;
    }

    /**
     * Reads one colour from the attributes and merges it into the background. Sources are tried in
     * order theme, rgb, indexed, and the first one present wins. foreground selects the first
     * mergeWith slot, otherwise the second. Returns null when no source is present or the indexed
     * palette entry is null.
     */
    private Background readBackgroundColor(OpenXmlFormat.XmlAttributeMap atts, Background background, boolean foreground) {
        String tint = atts.get("tint");
        String theme = atts.get("theme");
        if (theme != null && theme.length() > 0) {
            int themeIndex = Integer.parseInt(theme);
            RgbColor color = getDocument().getDocInfo().getTheme().getColor(themeIndex);
            Integer[] tints;
            // A tint is split into two values. Without a tint both are null and the theme colour
            // is used unchanged.
            if (tint != null) {
                tints = ColorProperty.parseTint(tint);
            } else {
                tints = new Integer[]{null, null};
            }
            ColorProperty property = new ColorProperty(new RgbProperty(color), theme, tints[0], tints[1]);
            return background.mergeWith(foreground ? property : null, foreground ? null : property, null, null, null, null);
        }
        String rgb = atts.get("rgb");
        if (rgb != null && rgb.length() > 0) {
            ColorProperty property;
            // "auto" is passed to RgbProperty as it is, not turned into a hex value.
            if (rgb.equals("auto")) {
                Diagnostics.throwIfDebug();
                property = new ColorProperty(new RgbProperty(rgb));
            } else {
                // drop the alpha channel
                if (rgb.length() > 6) {
                    rgb = rgb.substring(rgb.length() - 6);
                }
                property = new ColorProperty(new RgbColor("0x" + rgb));
            }
            return background.mergeWith(foreground ? property : null, foreground ? null : property, null, null, null, null);
        }
        String indexed = atts.get("indexed");
        if (indexed != null) {
            int colorIndex = Integer.parseInt(indexed);
            RgbColor color = getDocument().getDocInfo().getPalette().getColor(colorIndex);
            if (color != null) {
                ColorProperty property = new ColorProperty(color, colorIndex);
                return background.mergeWith(foreground ? property : null, foreground ? null : property, null, null, null, null);
            }
        }
        Diagnostics.throwIfDebug();
        return null;
    }

    /**
     * Call before each border edge so a style, width or colour from the previous edge does not
     * carry over.
     */
    private void resetBorderState() {
        currentColor = ColorProperty.DEFAULT;
        borderStyle = 0;
        borderWidth = 1;
        borderStyleName = null;
    }

    /**
     * Reads a border edge's style into style and width codes.
     */
    private void readBorderStyle(OpenXmlFormat.XmlAttributeMap atts) {
        // The colour handlers are activated before the style check. This way a colour child is
        // still read for an edge that has no style attribute, and the reset defaults are kept.
        setScopeHandlers(borderColorHandlers);
        String style = atts.get("style");
        if (style == null) {
            return;
        }
        borderStyleName = style;
        // With a style present, style 1 and width 24 are the starting values. "thin" changes the
        // width to 19 and "thick" to 57. "double" keeps width 24 but uses style 3. Every other
        // style name gets width 29.
        borderStyle = 1;
        borderWidth = 24;
        if (style.equals("thin")) {
            borderWidth = 19;
        } else if (style.equals("thick")) {
            borderWidth = 57;
        } else if (style.equals("double")) {
            borderStyle = 3;
        } else {
            borderWidth = 29;
        }
    }

    /**
     * Converts a column width in characters to twips.
     */
    private int columnWidthToTwips(String width) {
        // maxDigitWidth is turned from twips into pixels at 1440 twips and 96 pixels per inch. A
        // rounding term of 128/pixels, truncated, is added to the 256-scaled character width, and
        // the pixel result is multiplied by 15 to get twips. With the default 111.5, pixels is
        // about 7.433 and the term is 17. Width "8.43" gives (2158.08 + 17) / 256 × 7.433 × 15 ≈
        // 947 twips.
        float pixels = maxDigitWidth / 1440.0F * 96.0F;
        return (int) ((256.0F * Float.parseFloat(width) + (int) (128.0F / pixels)) / 256.0F * pixels * 15.0F);
    }

    /**
     * Returns the width of the digit "0" in the workbook's normal font, in twips.
     */
    public static float getMaxDigitWidth(ElementWorkbook workbook) {
        // Measures "0" in the font of the normal style's cell format. The font size is halved
        // before measuring and the measured width is multiplied by 20. When there is no normal
        // style, or measuring throws, 111.5 is returned.
        WorkbookStyle style = workbook.getNormalStyle();
        if (style != null) {
            WorkbookFont font = workbook.getFont(workbook.getCellFormat(style.getFormatIndex()).getFontId().getValue());
            try {
                return textMetrics.getTextWidth(font.attributes.getName(), font.getSize() / 2.0F, font.attributes.getStyle(), 0, "0", true) * 20.0F;
            } catch (Exception e) {
                Diagnostics.throwIfDebug();
                return 111.5F;
            }
        }
        Diagnostics.throwIfDebug();
        return 111.5F;
    }

    /**
     * Builds a page header from Excel's header/footer codes (&L, &C, &R, &P, ...).
     */
    private PageHeader parseHeaderFooter(String text) {
        // The header gets one paragraph with a first character run. Its tab stops are a centre
        // stop at half the page width and a right stop at the full width, and these stand for the
        // centre and right sections.
        PageHeader header = new PageHeader(worksheet);
        header.setEnabled(true);
        ListBody body = header.getBody();
        ElementParaProps props = new ElementParaProps(document.getDocInfo());
        ElementPara para = new ElementPara(props);
        body.add(para);
        para.getBody().add(new ElementChar(props));
        ElementPara firstPara = (ElementPara) header.getBody().getFirst();
        List list = new ArrayList<>();
        list.add(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' '));
        list.add(new TabAttributes(worksheet.getPageWidth(), 'r', ' '));
        firstPara.getParaProps().setTabs(list);
        ElementChar ec = (ElementChar) firstPara.getBody().getFirst();
        // pos marks the start of text not yet output. Each pass finds the next '&' code, outputs
        // the literal text before it, applies the code and moves pos past it.
        int pos = 0;
        // -1 before any section, 0 left, 1 center, 2 right
        int section = -1;
        while (true) {
            int index = text.indexOf(38, pos);
            Diagnostics.throwIfDebug(index >= text.length() - 1);
            // Text that starts without a code, or whose first code is not &L, &C or &R, goes into
            // the centre section. A centre tab and a fresh run are added before it.
            if (section == -1 && (index != 0
                    || text.length() > 1 && text.charAt(1) != 'L' && text.charAt(1) != 'C' && text.charAt(1) != 'R')) {
                header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' ')));
                header.add(ec = new ElementChar());
                section = 1;
            }
            // The loop ends when no '&' is left or the '&' is the last character. The remaining
            // text, including a lone trailing '&', is added after the loop.
            if (index == -1 || index >= text.length() - 1) {
                break;
            }
            if (pos < index) {
                if (section == -1) {
                    header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' ')));
                    section = 1;
                }
                header.add(new ElementText(text.substring(pos, index)));
                // After literal text a new run is added that copies ec. Formatting set so far
                // carries on, and later codes change only the copy.
                header.add(ec = new ElementChar(ec));
            }
            int handled = 0;
            index++;
            switch (text.charAt(index)) {
                case '"':
                    {
                        // For &"Name,Style" the quoted text is split at the first comma. For
                        // example, &"Arial,Bold" sets font Arial with bold on and italic off. A
                        // name of one character or less before the comma is dropped and only the
                        // style is applied. Without a comma the whole quoted text is the font
                        // name.
                        int closeQuote = text.indexOf(34, index + 1);
                        String fontName = text.substring(index + 1, closeQuote).trim();
                        int comma = fontName.indexOf(44);
                        String fontStyle;
                        if (comma != -1) {
                            fontStyle = fontName.substring(comma + 1);
                            fontName = fontName.substring(0, comma).trim();
                            if (fontName.length() <= 1) {
                                fontName = null;
                            }
                        } else {
                            fontStyle = null;
                        }
                        if (fontName != null) {
                            // A font not yet in the document's font table is added, so the run
                            // points to a registered font.
                            FontAttributes attributes = document.getDocInfo().findFont(fontName);
                            if (attributes == null) {
                                FontAttributes newAttributes = new FontAttributes();
                                newAttributes.setName(fontName);
                                attributes = document.getDocInfo().addFont(newAttributes);
                            }
                            ec.setProperties(attributes.getName(), null, null, null, null, null, null, null, null);
                        }
                        if (fontStyle != null) {
                            String lower = fontStyle.toLowerCase();
                            if (lower.equals("regular")) {
                                ec.setBold(ToggleProp.OFF);
                                ec.setItalic(ToggleProp.OFF);
                            } else if (lower.equals("bold")) {
                                ec.setBold(ToggleProp.ON);
                                ec.setItalic(ToggleProp.OFF);
                            } else if (lower.equals("italic")) {
                                ec.setBold(ToggleProp.OFF);
                                ec.setItalic(ToggleProp.ON);
                            } else if (lower.equals("bold italic")) {
                                ec.setBold(ToggleProp.ON);
                                ec.setItalic(ToggleProp.ON);
                            }
                        }
                        handled = 1;
                        // Scanning resumes right after the closing quote.
                        index = closeQuote + 1;
                        break;
                    }
                case 'A':
                    header.add(new ElementText(worksheet.getName()));
                    index++;
                    handled = 1;
                    break;
                case 'B':
                    ec.setBold(ToggleProp.ON);
                    index++;
                    handled = 1;
                    break;
                case 'C':
                    // &C adds a centre tab and a fresh run only when moving forward from an
                    // earlier section. A repeated or backward &C adds nothing.
                    if (section < 1) {
                        header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' ')));
                        header.add(ec = new ElementChar());
                        section = 1;
                    }
                    index++;
                    handled = 1;
                    break;
                case 'D':
                    {
                        // Date and time codes become print-date fields. The result text is fixed
                        // placeholder text shown until the field is updated.
                        ElementFieldPrintDate date = new ElementFieldPrintDate(true,
                                "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                        date.getResult().add(new ElementText("01/01/2007"));
                        header.add(date);
                        index++;
                        handled = 1;
                        break;
                    }
                case 'E':
                    Diagnostics.throwIfDebug();
                    ec.setUnderline(new UnderlineProperty(11));
                    index++;
                    handled = 1;
                    break;
                case 'F':
                case 'G':
                case 'H':
                case 'O':
                // These codes are consumed without producing any output.
                case 'Z':
                    index++;
                    handled = 1;
                    break;
                case 'I':
                    Diagnostics.throwIfDebug();
                    ec.setItalic(ToggleProp.ON);
                    index++;
                    handled = 1;
                    break;
                case 'K':
                    Diagnostics.throwIfDebug();
                    // &K uses the next six characters as the colour. For example, "&KFF0000"
                    // passes "FF0000", and scanning moves past the K and those six characters.
                    ec.setColor(new ColorProperty(text.substring(index + 1, index + 7)));
                    handled = 1;
                    index += 7;
                    break;
                case 'L':
                    // &L only records section 0 when no section has begun. It adds no tab because
                    // the left section needs none.
                    if (section < 0) {
                        section = 0;
                    }
                    index++;
                    handled = 1;
                    break;
                case 'N':
                    {
                        ListBody fieldBody = new ListBody();
                        fieldBody.add(new ElementText("1"));
                        header.add(new ElementFieldNumPages(true, "NUMPAGES", fieldBody));
                        index++;
                        handled = 1;
                        break;
                    }
                case 'P':
                    {
                        ListBody fieldBody = new ListBody();
                        fieldBody.add(new ElementText("1"));
                        header.add(new ElementFieldPage(true, "PAGE", fieldBody));
                        index++;
                        handled = 1;
                        break;
                    }
                case 'R':
                    // &R adds the right tab and a fresh run unless the right section is already
                    // active.
                    if (section < 2) {
                        header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth(), 'r', ' ')));
                        header.add(ec = new ElementChar());
                        section = 2;
                    }
                    index++;
                    handled = 1;
                    break;
                case 'S':
                    // &S toggles strikethrough instead of setting it, so a second &S turns it off.
                    ec.setStrike(Integer.valueOf(ec.getStrike().intValue() == 0 ? 1 : 0));
                    index++;
                    handled = 1;
                    break;
                case 'T':
                    {
                        ElementFieldPrintDate date = new ElementFieldPrintDate(true,
                                "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                        date.getResult().add(new ElementText("1:01:01 AM"));
                        header.add(date);
                        index++;
                        handled = 1;
                        break;
                    }
                case 'U':
                    ec.setUnderline(new UnderlineProperty(12));
                    index++;
                    handled = 1;
                    break;
                case 'X':
                    // &X toggles vertical alignment 1 and &Y toggles alignment 2. Switching from
                    // one to the other replaces it without a reset in between.
                    if (ec.getVertAlign().intValue() == 1) {
                        ec.setVertAlign(Integer.valueOf(0));
                    } else {
                        ec.setVertAlign(Integer.valueOf(1));
                    }
                    index++;
                    handled = 1;
                    break;
                case 'Y':
                    if (ec.getVertAlign().intValue() == 2) {
                        ec.setVertAlign(Integer.valueOf(0));
                    } else {
                        ec.setVertAlign(Integer.valueOf(2));
                    }
                    index++;
                    handled = 1;
                    break;
                default:
                    break;
            }
            // &nn sets the font size in points
            if (handled == 0 && Character.isDigit(text.charAt(index))) {
                int end;
                for (end = index + 1; end < text.length() && Character.isDigit(text.charAt(end)); end++) {}
                ec.setFontSize(Integer.valueOf(Integer.parseInt(text.substring(index, end)) * 2));
                index = end;
            }
            pos = index;
        }
        if (pos < text.length()) {
            header.add(new ElementText(text.substring(pos)));
        }
        // Trailing runs carry no text, so they are removed from the end of the body.
        while (header.getBody().size() > 0 && header.getBody().getLast() instanceof ElementChar) {
            header.getBody().removeLast();
        }
        return header;
    }

    /**
     * Returns the 1-based index of the paper size closest to the given width and height.
     */
    public static int getPaperSize(int width, int height) {
        // Picks the entry with the smallest sum of width and height differences. An exact match
        // returns at once, and on a tie the earlier entry is kept. If no entry is closer than
        // Integer.MAX_VALUE, the result is 1.
        int best = 1;
        int bestDistance = Integer.MAX_VALUE;
        for (int ii = 0; ii < PAPER_HEIGHTS.length; ii++) {
            int distance = Math.abs(width - PAPER_WIDTHS[ii]) + Math.abs(height - PAPER_HEIGHTS[ii]);
            if (distance == 0) {
                return ii + 1;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = ii + 1;
            }
        }
        return best;
    }

    /**
     * Returns the body of the first paragraph of the anchor's start cell. A paragraph with one run
     * is created when the cell is empty or does not start with a paragraph, and it is stored in
     * the current scope. The start row must already exist in the table.
     */
    private ListBody getCellBody(DrawingAnchor anchor) {
        ElementRow row = table.getRow(anchor.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(anchor.fromCell.getX()));
        ListBody body = cell.getBody();
        if (body.size() == 0 || !(body.getFirst() instanceof ElementPara)) {
            currentElementScope().para = new ElementPara();
            cell.addElement(currentElementScope().para);
            currentElementScope().paraChar = new ElementChar();
            currentElementScope().para.getBody().add(currentElementScope().paraChar);
            return currentElementScope().para.getBody();
        }
        return ((ElementPara) cell.getBody().getFirst()).getBody();
    }

    /**
     * Computes the end cell of an anchor from the picture size, or the picture size from the end cell,
     * and sets the picture's offset within its start cell.
     */
    private void positionAnchor(DrawingAnchor anchor) {
        ElementTable sheetTable = table;
        currentElementScope().table = sheetTable;
        // An all-zero end cell and end offset mean the end is computed from the picture size.
        // Otherwise the size is computed from the end cell and offset.
        if (anchor.toCell.isZero() && anchor.toOffset.isZero()) {
            int remainingHeight = anchor.picture.getHeight();
            anchor.toCell = new PointInt(anchor.fromCell);
            anchor.toOffset = new PointInt();
            int y = anchor.fromCell.getY();
            while (true) {
                // Rows and columns are created as the walk reaches them, so getRow and getColumn
                // do not run past the table.
                ensureRows(y + 1);
                // Row heights are taken as absolute values, and a height of 0 uses the sheet's
                // default row height.
                int rowHeight = Math.abs(sheetTable.getRow(y).getRowProps().getHeight());
                if (rowHeight == 0) {
                    rowHeight = worksheet.getDefaultRowHeight().getValue();
                }
                // Whole rows are subtracted until less than one row remains, and the remainder is
                // the vertical offset. For example, a 600-high picture from row 2 with rows of
                // 300: 600 is not below 300, so row 3 with 300 left; 300 is not below 300, so row
                // 4 with 0 left; 0 is below 300, so it ends in row 4 at offset 0.
                if (remainingHeight < rowHeight) {
                    anchor.toOffset = new PointInt(anchor.toOffset.getX(), remainingHeight);
                    int remainingWidth = anchor.picture.getWidth();
                    int x = anchor.fromCell.getX();
                    while (true) {
                        ensureColumns(x + 1);
                        int columnWidth;
                        if (x < worksheet.getColumnCount()) {
                            columnWidth = worksheet.getColumn(x).getWidth();
                        } else {
                            // Columns past the defined ones use a fixed width of 1057.
                            columnWidth = 1057;
                        }
                        if (remainingWidth < columnWidth) {
                            anchor.toOffset = new PointInt(remainingWidth, anchor.toOffset.getY());
                            break;
                        }
                        anchor.toCell = new PointInt(anchor.toCell.getX() + 1, anchor.toCell.getY());
                        remainingWidth -= columnWidth;
                        x++;
                    }
                    break;
                }
                anchor.toCell = new PointInt(anchor.toCell.getX(), anchor.toCell.getY() + 1);
                remainingHeight -= rowHeight;
                y++;
            }
        } else {
            ensureRows(anchor.toCell.getY() + 1);
            ensureColumns(anchor.toCell.getX() + 1);
            // Height is the end offset minus the picture top, plus every row from the start row up
            // to but not including the end row. It is kept at least 1.
            int height = anchor.toOffset.getY() - anchor.picture.getTop();
            for (int y = anchor.fromCell.getY(); y < anchor.toCell.getY(); y++) {
                int rowHeight = Math.abs(sheetTable.getRow(y).getRowProps().getHeight());
                if (rowHeight == 0) {
                    rowHeight = worksheet.getDefaultRowHeight().getValue();
                }
                height += rowHeight;
            }
            anchor.picture.setSize(new DrawingSize(Integer.valueOf(anchor.picture.getSize().getWidth()),
                    Integer.valueOf(Math.max(height, 1))));
            int width = anchor.toOffset.getX() - anchor.picture.getLeft();
            for (int x = anchor.fromCell.getX(); x < anchor.toCell.getX(); x++) {
                if (x < worksheet.getColumnCount()) {
                    width += worksheet.getColumn(x).getWidth();
                } else {
                    width += 1057;
                }
            }
            // Width is summed the same way over the columns, then scaled by 0.9389 and kept at
            // least 1.
            anchor.picture.setSize(new DrawingSize(Integer.valueOf(Math.max((int) (width * 0.9389F), 1)),
                    Integer.valueOf(anchor.picture.getSize().getHeight())));
        }
        ElementRow row = sheetTable.getRow(anchor.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(anchor.fromCell.getX()));
        // The picture offset is measured from the start cell's origin, so the picture stays placed
        // relative to the cell it is anchored in.
        anchor.picture.offsetX = anchor.picture.getLeft() - cell.getCellProps().getOrigin().getX();
        anchor.picture.offsetY = anchor.picture.getTop() - cell.getCellProps().getOrigin().getY();
    }
}
