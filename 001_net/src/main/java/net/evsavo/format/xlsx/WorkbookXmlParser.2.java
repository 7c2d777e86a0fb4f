package net.evsavo.format.xlsx;

import diagram.DiagramParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.Body;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentContext;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TabAttributes;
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
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.OoxmlPackageLoader;
import net.evsavo.format.SheetParser;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.FontUtil;
import net.evsavo.util.PathUtils;
import net.evsavo.xmlreport.TextMeasurer;

/**
 * Class used for parsing and building Excel 2007 files.
 */
public class WorkbookXmlParser extends SheetParser {

    private static Map workbookTags;
    private static Map sheetTags;
    private static Map sheetDataTags;
    private static Map borderTags;
    private static Map fontTags;
    private static Map fillTags;
    private static Map cellStyleTags;
    private static Map numFmtTags;
    private static Map sharedStringTags;
    private static Map richTextTags;
    private static Map drawingTags;
    private static Map anchorTags;
    private static Map pictureTags;
    private static Map chartTags;
    private static Map headerFooterTags;
    private static Map pageSetupTags;
    private static Map relationshipTags;
    private static Map commentTags;

    public ArrayList items;

    private XmlSaxReader xmlReader;

    /** handler for extracting measurements. */
    private static TextMeasurer measurer = new TextMeasurer(0);

    /** size of each paper type, in 1440/inch. */
    private static final int[] paperWidths = {
        612 * 20, // letter
        12240,
        15840,
        24480,
        12240,
        7920,
        10440,
        16838,
        11906,
        11906
    };
    /**
     * Pairs by index with paperWidths; getPaperSizeIndex returns index + 1. Letter is 612 by 792
     * points, times 20 giving 12240 by 15840.
     */
    private static final int[] paperHeights = {
        792 * 20, // letter
        15840,
        24480,
        15840,
        20160,
        12240,
        15120,
        23811,
        16838,
        16838
    };


    /**
     * If specified (or if it discovered) the offset and sizes  for a drawing.
     */
    private static class ExcelDrawing {
        /**
         * initDrawing replaces this picture right after construction, so these settings do not
         * reach drawings it starts.
         */
        public ExcelDrawing() {
            picture = new ElementPict();
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0); // no padding
            picture.getPadding().getRight().setValue(0);
            position = new PointInt(0, 0);
            size = new PointInt(0, 0);
            offset = new PointInt(0, 0);
            drawing = null;
        }

        /**
         * The resulting drawing.
         */
        ElementDrawing drawing;

        /**
         * drawing name.
         */
        public String name;

        /**
         * cell (column, row) of the upper left corner.
         */
        public PointInt position;

        /**
         * cell (column, row) of the lower right corner.
         */
        public PointInt size;

        /**
         * offset into the lower right cell.
         */
        public PointInt offset;

        /**
         * This is where in inches (1440/inch) the object goes or should go.
         */
        public ElementPict picture;

    }

    /**
     * current drawing (undefined if not defined).
     */
    private ExcelDrawing currentDrawing;

    /**
     * current picture.
     */
    private ElementPict currentPicture;

    /**
     * current object.
     */
    private ElementObject hiddenObject;

    /**
     * The document we are building.
     */
    private Document document;

    /**
     * The loaded package.
     */
    OoxmlPackageLoader packageLoader;

    /**
     * The worksheet being parsed.
     */
    private ElementWorksheet worksheet;

    /**
     * The table being built.
     */
    private ElementTable table;

    private boolean wrap;

    /**
     * The drawings read so far.
     */
    private ArrayList rows;

    private PointInt cellPos;

    /**
     * The border currently being read.
     */
    private Border textBorder;

    /**
     * Receives drawing properties; initDrawing points it at the same object as currentPicture and
     * hiddenObject.
     */
    private ElementBlock block;

    /**
     * image file name to image index.
     */
    private Map imageIndexes;

    /**
     * Passed into WordMLException when opening a drawing fragment fails.
     */
    private int errorCode;

    private int zOrder;

    private DocumentContext context;

    /**
     * Passed to each ElementObject created by initDrawing.
     */
    private int numBorders;

    /**
     * Make the given style the default style if there isn't one already
     *
     * @param name      name of the style
     * @param styleType style type
     */
    private void addDefaultStyle(String name, int styleType) {
        // Runs only when the document has no default style of this type; an existing default is
        // left untouched.
        if (getDocument().getHeader().getDefStyle(styleType) == null) {
            ParaStyle style = new ParaStyle(getDocument());
            Checks.trap();
            style.setName(name);
            style.setStyleType(styleType);
            style.setDefaultStyle(true);
            style.setLegit();

            // Sizes are in half-points: 10 * 2 is 10 pt, set for regions 0 and 2.
            Checks.trap(style.getChar().getFontSizeByRegion(0).getValue() != 10 * 2);
            //noinspection CheckReturnValue
            style.getChar().getFontSizeByRegion(0).setValue(10 * 2);
            //noinspection CheckReturnValue
            style.getChar().getFontSizeByRegion(2).setValue(10 * 2);
            // The style's font is the header's ASCII character font; if the header has no
            // FontAttributes of that name, importFont supplies one and its name is used.
            String fontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
            Checks.trap(fontName == null);
            FontAttributes font = document.getHeader().getFont(fontName);
            if (font == null)
                font = importFont(this, fontName);
            //noinspection CheckReturnValue
            style.getChar().getFont().getAscii().setValue(font.getName());
            getDocument().getHeader().addStyle(style);
        }
    }

    /**
     * Find the proper font index for the given character.
     *
     * @param text text containing character to test.
     * @param ec   character element (defines fonts specified by document).
     * @return Index into ec.getFont() for the given font type for the given character.
     */
    public static int charFontIndex(String text, ElementChar ec) {
        // Left-to-right text whose East Asian font is Times New Roman and whose ASCII and hAnsi
        // fonts are equal uses index 0 without asking FontUtil.
        int fontIndex;
        if (ec.getLtr().getValue() && ec.getFont().getEastAsia().getValue() != null && ec.getFont().getEastAsia().getValue().equals("Times New Roman") && ec.getFont().getAscii().getValue() != null && ec.getFont().gethAnsi().getValue() != null && ec.getFont().getAscii().getValue().equals(ec.getFont().gethAnsi().getValue()))
            fontIndex = 0;
        else
            fontIndex = FontUtil.getFontIndex(text, ec.getLtr().getValue(), ec.getFont().getHint().getValue(), "EN-US", "CP1252");
        //noinspection CheckReturnValue
        if (ec.getFont().getFont(fontIndex).getValue() != null && ec.getFont().getFont(fontIndex).getValue().length() > 0)
            return fontIndex; // the font we think it is is defined
        // try to find one that is defined in this character's font list
        //noinspection CheckReturnValue
        if (ec.getFont().getAscii().getValue() != null && ec.getFont().getAscii().getValue().length() > 0)
            return 0; // ascii defined (try it)
        //noinspection CheckReturnValue
        if (ec.getFont().gethAnsi().getValue() != null && ec.getFont().gethAnsi().getValue().length() > 0)
            return 1;  // hAnsi defined (try it)
        // neither defined (try the one we tried first)
        return fontIndex;
    }


    /**
     * Parse a diagram drawing and add it to the drawings.
     *
     * @param drawingName the drawing XML.
     */
    private void addDiagram(String drawingName) throws TinyException {
        // drawingName holds the drawing XML itself; it is parsed as UTF-8 and also stored on the
        // resulting drawing.
        try {
            DiagramParser parser = new DiagramParser(this.packageLoader);

            DomElement ref = (DomElement) DomDocument.parse(new ByteArrayInputStream(drawingName.getBytes("UTF8")))
                    .selectNodeNs("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            // Only the first dgm:relIds is used. Without one no parts are loaded, but the parser's
            // drawing is still taken and added to rows.
            if (ref != null) {
                parser.loadPart(ref.getNamespacedAttributeValue("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                parser.loadPart(ref.getNamespacedAttributeValue("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                parser.loadPart(ref.getNamespacedAttributeValue("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                parser.loadPart(ref.getNamespacedAttributeValue("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
            }

            // currentDrawing must already exist, as set by initDrawing.
            currentDrawing.drawing = parser.getDrawing();
            currentDrawing.drawing.setXmlDrawing(drawingName);
            rows.add(currentDrawing);
        }
        catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown as TinyException.
            throw new TinyException(e);
        }
    }

    /**
     * Add the given image using the given relationship id.
     *
     * @param rId      relationship ID to the media resource.
     * @param external if true, rid is an external link relation.
     * @return id in Resources[] to this item (bytes there), -1 if the image is not found.
     */
    private int addImage(String rId, boolean external) {
        // Media targets resolve under xl/media/; external selects the external relationship for
        // rId.
        String name = PathUtils.combine("xl/media/", (external ? packageLoader.getExternalRelationship(rId) : packageLoader.getRelationship(rId)).getTarget());

        // A name already imported reuses its image index, so the same media part is read and added
        // to the header once.
        if (imageIndexes.containsKey(name)) {
            currentPicture.set_rId(rId);
            currentPicture.setImageIndex((Integer)imageIndexes.get(name));
            currentPicture.setLegit(true);
            return (Integer)imageIndexes.get(name);
        }

        // image not found - process it
        byte[] bits = packageLoader.readPart(name);
        // On a missing part the method returns -1 and leaves currentPicture unchanged.
        if (bits == null) {
            Checks.trap(); // image not found
            return -1;
        }

        // The name may change here to match the image bytes; the cache entry below uses the
        // changed name.
        name = ImageHandler.ensureCorrectExtension(name, bits);

        int imageIndex = document.getHeader().addPicture(name, HtmlImage.stringToTypeNoError(name), bits);
        // just in case we are called again
        imageIndexes.put(name, new Integer(imageIndex));

        currentPicture.set_rId(rId);
        currentPicture.setImageIndex(imageIndex);
        currentPicture.setLegit(true);

        return imageIndex;
    }

    /**
     * Set a boolean value.
     *
     * @param val  the boolean value in string form.
     * @param prop the property to set with the boolean value.
     */
    private static void applyBoolean(String val, BoolProperty prop) {
        // A missing attribute (null) counts as true; otherwise OfficeXmlUtil.isTrue decides.
        prop.setValue((val != null && OfficeXmlUtil.isTrue(val)) || val == null);
    }

    /**
     * Handle a line style.
     *
     * @param attr   attributes.
     * @param border set with the style.
     */
    private void applyBorder(OfficeXmlUtil.OfficeMLAttributes attr, Border border) {
        String style;

        // The border handlers are pushed and textBorder set before the early return, so they are
        // in place even without a style attribute.
        pushHandlers(borderTags);

        textBorder = border;

        style = attr.getAttribute("style");
        if (style == null)
            return; // no border

        // Any styled border gets type 1; "double" switches it to type 4 and keeps the border's
        // existing width.
        border.setType(1);
        border.getVal().setValue(style);
        if (style.equals("thin"))
            border.setWidth(19); // 19=1 point (out of 72)
        else if (style.equals("thick"))
            border.setWidth(57); // 57=3 point (out of 72)
        else if (style.equals("double"))
            border.setType(4);
        else
            border.setWidth(29); // default: 29=1.5 point (out of 72)
    }

    /**
     * The default width.
     */
    private float defaultWidth = 111.5F;

    /**
     * Convert an Excel column width to 1440/inch.
     *
     * @param widthStr the width string from Excel.
     * @return the 1440 / inch version of that
     */
    private int parseWidth(String widthStr) {
        // dpi is defaultWidth moved from 1440/inch to 96/inch: 111.5 / 1440 * 96 is about 7.43.
        float dpi = defaultWidth / 1440.0F * 96.0F;
        // With the default, 128 / 7.43 gives 17, added in 1/256 units before dividing back by 256.
        int extra = (int) (128 / dpi); // rounding
        // A null widthStr throws NullPointerException and a non-numeric one NumberFormatException.
        float widthFloat = Float.parseFloat(widthStr);
        widthFloat *= 256;
        widthFloat += extra;
        widthFloat /= 256;
        // Example with the default: "8.43" gives (8.43 * 256 + 17) / 256, about 8.496, times 7.43
        // about 63.16, times 15 about 947.
        widthFloat *= dpi;
        widthFloat *= 1440.0F / 96.0F;
        return (int) widthFloat;
    }

    /**
     * Get the width of the digit 0 in the normal cell font.
     */
    public static float getDigitWidth(ElementWorkbook wb) {
        // Falls back to 111.5, the same as defaultWidth, when there is no normal cell style or
        // measuring throws.
        XlsCellStyle normal = wb.getNormalCellStyle();
        if (normal != null) {
            // This lookup is outside the try, so its exceptions are not caught; a null font fails
            // inside the try and falls back.
            XlsFont font = wb.getFont(wb.getCellFormat(normal.getId()).getFont().getValue());

            try {
                // Font size is halved from half-points before measuring; the result is multiplied
                // by 20, the same factor the paper tables use.
                float widthFloat = measurer.measureText(font.getFont().getName(), font.getSize().getValue() / 2.0F, font.getFont().getFamily(), 0, "0", true);
                widthFloat *= 20.0F;
                return widthFloat;

            }
            catch (Exception e) {
                Checks.trap();
                return 111.5F;
            }
        }

        Checks.trap();
        return 111.5F;
    }

    /**
     * Get the width of a space.
     */
    public static float getSpaceWidth(ElementWorkbook wb) {
        XlsCellStyle normal = wb.getNormalCellStyle();
        if (normal != null) {
            XlsFont font = wb.getFont(wb.getCellFormat(normal.getId()).getFont().getValue());

            try {
                float widthFloat = measurer.measureText(font.getFont().getName(), font.getSize().getValue() / 2.0F, font.getFont().getFamily(), 0, " ", false);
                widthFloat *= 20.0F;
                // A zero or negative measurement also falls back to 49.72.
                return widthFloat > 0 ? widthFloat : 49.72F;
            }
            catch (Exception e) {
                Checks.trap();
                return 49.72F;
            }
        }

        Checks.trap();
        return 49.72F;
    }

    /**
     * Build a PageHeader from an Excel format header (&L&"Times New Roman"&10Page &P of &N&C&"Times New Roman"&10Book 1&R&"Times New Roman"&10&K000000Sheet 1) >> Page P of N   Book 1   Sheet 1
     *
     * @param strHeader the Excel header string.
     * @return the resulting PageHeader.
     */
    private PageHeader buildPageHeader(String strHeader) {
        int startLoc; // start of text for the following tag
        int curTag; // section we are in (-1 none yet, 0 left, 1 center, 2 right)

        // start w/a style paragraph for the header
        PageHeader header = new PageHeader(document);
        header.setFirst(true);
        // The new header's first body element must be an ElementPara whose first element is an
        // ElementChar; both are cast unchecked.
        ElementPara par = (ElementPara) header.getBody().getFirst();
        // center tab
        par.getProps().getTabs().addTab(worksheet.getTextWidth() / 2, 'c', ' ');

        // right tab
        par.getProps().getTabs().addTab(worksheet.getTextWidth(), 'r', ' ');

        // ii is the start of text not yet emitted; ch is the run that this text and following
        // codes format.
        int ii = 0;
        ElementChar ch = (ElementChar) par.getElementBody().getFirst();
        curTag = -1;
        while (true) {
            // find next &
            startLoc = strHeader.indexOf('&', ii);

            Checks.trap(startLoc >= strHeader.length() - 1);

            // if curTag still -1 and this isn't &L, &C or &R, add center
            if (curTag == -1 && (startLoc != 0 || strHeader.length() > 1 && strHeader.charAt(1) != 'L' && strHeader.charAt(1) != 'C' && strHeader.charAt(1) != 'R')) {
                // A startLoc of -1 also takes this branch, so a header with no '&' at all is
                // placed in the centre section.
                header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                ch = new ElementChar(par);
                header.addBody(ch);
                curTag = 1;
            }

            // An '&' as the last character ends the loop; the text from ii on, including that '&',
            // is appended after it.
            if (startLoc == -1 || startLoc >= strHeader.length() - 1)
                break;

            if (ii < startLoc) {
                // if curTag still -1, &c must be next
                if (curTag == -1) {
                    // Text before any section code goes in the centre section, as above.
                    header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    curTag = 1;
                }

                header.addBody(new ElementText(strHeader.substring(ii, startLoc)));
                // A copy of ch starts the next run, so a following &B or &10 formats only the text
                // after it.
                ch = new ElementChar(ch);
                header.addBody(ch);
            }

            boolean processed = false;
            startLoc++;
            // Section codes only move forward: L, then C, then R. A C after R, a repeated code, or
            // an L after any section is consumed without adding a tab.
            switch (strHeader.charAt(startLoc)) {
            case 'L':
                if (curTag < 0)
                    curTag = 0;
                startLoc++;
                processed = true;
                break;
            case 'R':
                if (curTag < 2) {
                    // right tab
                    header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' ')));
                    // Each section's run is built from par, not from the previous ch.
                    ch = new ElementChar(par);
                    header.addBody(ch);
                    curTag = 2;
                }
                startLoc++;
                processed = true;
                break;
            case 'C':
                if (curTag < 1) {
                    // center tab
                    header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    ch = new ElementChar(par);
                    header.addBody(ch);
                    curTag = 1;
                }
                startLoc++;
                processed = true;
                break;
            case 'A':
                header.addBody(new ElementText(worksheet.getName()));
                startLoc++;
                processed = true;
                break;
            case 'T':
                {
                    // Date and time codes become PRINTDATE fields with fixed placeholder text.
                    ElementFieldPrintDate ftime = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    ftime.getElementBody().add(new ElementText("1:01:01 AM"));
                    header.addBody(ftime);
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'D':
                {
                    ElementFieldPrintDate fdate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    fdate.getElementBody().add(new ElementText("01/01/2007"));
                    header.addBody(fdate);
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'F':
            case 'G':
            case 'H':
            case 'O':
            case 'Z':
                // not supported, skipped
                startLoc++;
                processed = true;
                break;
            case 'P':
                {
                    // &P and &N become PAGE and NUMPAGES fields whose result text is "1".
                    Body fr = new Body();
                    fr.add(new ElementText("1"));
                    header.addBody(new ElementFieldPage(true, "PAGE", fr));
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'N':
                {
                    Body fr = new Body();
                    fr.add(new ElementText("1"));
                    header.addBody(new ElementFieldNumPages(true, "NUMPAGES", fr));
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'E':
                // double underline.
                Checks.trap();
                ch.getUnderline().getType().setValue(2);
                startLoc++;
                processed = true;
                break;
            case 'S':
                // strikethru
                ch.getStrikeThrough().setValue(ch.getStrikeThrough().getValue() == 0 ? 1 : 0);
                startLoc++;
                processed = true;
                break;
            // Superscript (1) and subscript (2) share vertAlign, so &X after &Y replaces it rather
            // than combining.
            case 'X':
                // superscript
                if (ch.getVertAlign().getValue() == 1)
                    ch.getVertAlign().setValue(0);
                else
                    ch.getVertAlign().setValue(1);
                startLoc++;
                processed = true;
                break;
            case 'Y':
                // subscript
                if (ch.getVertAlign().getValue() == 2)
                    ch.getVertAlign().setValue(0);
                else
                    ch.getVertAlign().setValue(2);
                startLoc++;
                processed = true;
                break;
            case 'B':
                // bold
                ch.getBoldByRegion(0).setValue(true);
                startLoc++;
                processed = true;
                break;
            case 'I':
                // italic
                Checks.trap();
                ch.getItalicByRegion(0).setValue(true);
                startLoc++;
                processed = true;
                break;
            case 'U':
                // underline.
                ch.getUnderline().getType().setValue(1);
                startLoc++;
                processed = true;
                break;
            case 'K':
                // color
                // 6 following characters
                Checks.trap();
                // &K needs six characters after it, e.g. "&K000000" gives "000000"; startLoc then
                // skips the K plus those six.
                String colorStr = strHeader.substring(startLoc + 1, startLoc + 7);
                ch.getForeColor().setValue(colorStr);
                startLoc += 7;
                processed = true;
                break;
            case '"':


                // FName,Style
                int eof = strHeader.indexOf('\"', startLoc + 1);
                // The font part runs to the next double quote, which must exist; e.g. "Arial,Bold"
                // gives font Arial and style Bold.
                String val = strHeader.substring(startLoc + 1, eof);
                val = val.trim();
                // see if style is included
                int c = val.indexOf(',');
                String style;
                String fname;
                if (c != -1) {
                    style = val.substring(c + 1);
                    fname = val.substring(0, c).trim();
                    // A font name of one character or less before the comma is ignored, keeping
                    // the current font.
                    if (fname.length() <= 1)
                        fname = null;
                }
                else {
                    fname = val;
                    style = null;
                }
                if (fname != null) {
                    FontAttributes font = document.getHeader().getFont(fname);
                    if (font == null) {
                        font = new FontAttributes();
                        font.setName(fname);
                        font = document.getHeader().addImportFont(font);
                    }
                    //noinspection CheckReturnValue
                    ch.getFont().getAscii().setValue(font.getName());
                }
                if (style != null) {
                    // Style names match case-insensitively; anything other than the four listed
                    // leaves bold and italic as they are.
                    String sc = style.toLowerCase();
                    if (sc.equals("regular")) {
                        ch.getBoldByRegion(0).setValue(false);
                        ch.getItalicByRegion(0).setValue(false);
                    }
                    else if (sc.equals("bold")) {
                        ch.getBoldByRegion(0).setValue(true);
                        ch.getItalicByRegion(0).setValue(false);
                    }
                    else if (sc.equals("italic")) {
                        ch.getBoldByRegion(0).setValue(false);
                        ch.getItalicByRegion(0).setValue(true);
                    }
                    else if (sc.equals("bold italic")) {
                        ch.getBoldByRegion(0).setValue(true);
                        ch.getItalicByRegion(0).setValue(true);
                    }
                }
                // Parsing resumes after the closing quote.
                startLoc = eof + 1;
                processed = true;
                break;
            default:
                break;
            }

            // font size
            if (!processed && Character.isDigit(strHeader.charAt(startLoc))) {
                int s = startLoc + 1;

                while (s < strHeader.length() && Character.isDigit(strHeader.charAt(s)))
                    ++s;
                // Digits straight after '&' give the size in points, stored in half-points: "&10"
                // sets 20.
                ch.getFontSizeByRegion(0).setValue(Integer.parseInt(strHeader.substring(startLoc, s)) * 2);
                startLoc = s;
            }
            // An unrecognised code letter is not consumed: ii stops on it, so it is emitted as
            // text in the next run.
            ii = startLoc;
        }

        if (ii < strHeader.length())
            header.addBody(new ElementText(strHeader.substring(ii)));

        // Trailing ElementChar entries are removed from the header body.
        boolean blank = true;
        // remove trailing character elements
        while (blank && header.getBody().size() > 0)
            if (!(header.getBody().getLast() instanceof ElementChar))
                blank = false;
            else
                header.getBody().removeLast();


        return header;
    }

    /**
     * get the paper size index for a paper of the given width and height (both in 1440/inch)
     *
     * @param width  width (in 1440/inch).
     * @param height height (in 1440/inch).
     * @return the 1-based index of the closest paper size.
     */
    public static int getPaperSizeIndex(int width, int height) {
        // Distance is the width difference plus the height difference. The first exact match stops
        // the search; otherwise only a strictly smaller distance wins, so ties keep the earlier
        // index. Example: 12240 by 15840 returns 1.
        int papertype = 1; // letter - default
        int lowv = Integer.MAX_VALUE;
        // Both tables must stay the same length; the loop is bounded by paperHeights.
        for (int ii = 0; ii < paperHeights.length; ++ii) {
            int cv = Math.abs(width - paperWidths[ii]) + Math.abs(height - paperHeights[ii]);
            if (cv == 0) {
                papertype = ii + 1;
                break;
            }
            else if (cv < lowv) {
                lowv = cv;
                papertype = ii + 1;
            }
        }

        return papertype;
    }


    /**
     * Find the body spot to put some text for the given cell and return.
     *
     * @param info contains the drawing information.
     */
    private Body getCellBody(ExcelDrawing info) {
        // The row at position.y and the column at position.x must already exist in table.
        ElementRow row = table.getRow(info.position.y);
        ElementCell cell = row.getCell(row.getColIndex(info.position.x));
        Body b = cell.getBody();
        // A cell with no leading paragraph gets one holding a start ElementChar, and the document
        // position is pointed at it.
        if (b.size() == 0 || !(b.getFirst() instanceof ElementPara)) {
            getDocPos().para = new ElementPara(document.getHeader());
            cell.addBody(getDocPos().para);
            getDocPos().startChar = new ElementChar(getDocPos().para);
            getDocPos().para.getElementBody().add(getDocPos().startChar);
        }

        return ((ElementPara) cell.getBody().getFirst()).getElementBody();
    }

    /**
     * Add the size of the chart. We figure this out by the size of the chart and the size of the cells.
     *
     * @param info contains the drawing information.
     */
    private void computeDrawingBounds(ExcelDrawing info) {
        ElementTable table = this.table;
        // Also records this table as the document position's table.
        getDocPos().table = table;
        // if they did not give us any dimension, figure out approriate size based on cell size
        if (info.size.isZero() && info.offset.isZero()) {
            int y = info.picture.getHeight().getValue();
            info.size = new PointInt(info.position);
            info.offset = new PointInt();

            int pos;
            for (pos = info.position.y; ; ++pos) {
                // ensureRows(pos + 1) makes row pos exist before getRow. Heights count by absolute
                // value; 0 means the worksheet default.
                ensureRows(pos + 1);
                int hh = Math.abs(table.getRow(pos).getProps().getHeight().getValue());
                if (hh == 0)
                    hh = worksheet.getHeight().getValue(); // default
                // Example: height 600 from row 2 with rows 300 high: rows 2 and 3 are used up,
                // size.y ends at 4 with offset.y 0.
                if (y >= hh)
                    y -= hh;
                else {
                    info.offset.y = y;
                    break;
                }
                ++info.size.y;
            }

            y = info.picture.getWidth().getValue();
            for (pos = info.position.x; ; ++pos) {
                ensureColumns(pos + 1);
                // Columns past getNumCols count as 1057.
                int hh = (pos < worksheet.getNumCols() ? worksheet.getCol(pos).getWidth() : 1057); // default width about 3/4"
                if (y >= hh)
                    y -= hh;
                else {
                    info.offset.x = y;
                    break;
                }
                ++info.size.x;
            }
        }
        else {
            // Rows and columns up to the lower-right cell must exist before they are summed.
            ensureRows(info.size.y + 1);
            ensureColumns(info.size.x + 1);

            // Height is the full rows from position.y to size.y - 1, plus offset.y, minus the
            // picture's top. Example: top 0, offset.y 100, two 300 rows give 700.
            int y = info.offset.y - info.picture.getTop().getValue();
            for (int ii = info.position.y; ii < info.size.y; ++ii) {
                int h = Math.abs(table.getRow(ii).getProps().getHeight().getValue());
                if (h == 0)
                    h = worksheet.getHeight().getValue();
                y += h;
            }
            info.picture.getHeight().setValue(Math.max(y, 1));
            int x = info.offset.x - info.picture.getLeft().getValue();
            for (int ii = info.position.x; ii < info.size.x; ++ii)
                if (ii < worksheet.getNumCols())
                    x += worksheet.getCol(ii).getWidth();
                else
                    x += 1057;
            // Only the width is scaled. Example: two 1057 columns and offset.x 50 give (2114 + 50)
            // * 0.9389, about 2031. Both sizes are at least 1.
            info.picture.getWidth().setValue(Math.max((int) (x * 0.9389F), 1)); // scale off average
        }

        ElementRow row = table.getRow(info.position.y);
        ElementCell cell = row.getCell(row.getColIndex(info.position.x));
        // In both branches left and top are then reduced by the anchor cell's left and top
        // padding.
        info.picture.getLeft().setValue(info.picture.getLeft().getValue() - cell.getProps().getPadding().getLeft().getValue());
        info.picture.getTop().setValue(info.picture.getTop().getValue() - cell.getProps().getPadding().getTop().getValue());
    }

    /**
     * Start a new drawing object.
     */
    private static void initDrawing(WorkbookXmlParser stack) throws WordMLException {
        try {
            // An IOException here becomes a WordMLException carrying the stack path and errorCode.
            stack.xmlReader.openFragment();

            // currentPicture, hiddenObject, currentDrawing.picture and block all refer to one new
            // ElementObject, replacing the ElementPict the ExcelDrawing constructor made.
            stack.currentDrawing = new ExcelDrawing();
            stack.currentPicture = stack.hiddenObject = new ElementObject(stack.numBorders);
            stack.currentDrawing.picture = stack.hiddenObject;
            stack.block = stack.hiddenObject;

            stack.block.getzIndex().setValue(1);
            stack.block.getWrap().setValue((byte) 110);
        }
        catch (IOException e) {
            throw new WordMLException(e, 2, stack.getStackPath(), stack.errorCode);
        }
    }


}
// vim: set expandtab tabstop=4 shiftwidth=4:
