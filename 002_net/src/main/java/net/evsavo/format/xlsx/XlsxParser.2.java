package net.evsavo.format.xlsx;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.AttributeList;
import net.evsavo.document.ColorValue;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.StyleSheet;
import net.evsavo.document.TableStyle;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Check;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.AbstractFormatReader;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.wordml.WordMLException;

/**
 * Parser for XLSX (Office Open XML) spreadsheets.
 */
public class XlsxParser extends AbstractFormatReader {

    /** The relations file for this item. */
    OpcPackage relations;

    /** List of drawings in the sheet. */
    public ArrayList drawings;

    /** Table style. */
    public TableStyle tableStyle;

    /**
     * Load up the images from the report package and import them into the document if they are used in this
     * sub-report.
     *
     * @param theme Any theme used by this sub-report.
     */
    public void loadImages(pptTheme theme) {
        // With no theme, or a theme without a relationships file, there is nothing to load.
        if (theme == null)
            return;
        int pos = 0, pos2 = 0;
        String fname = "";
        if (theme.getRelsFile() == null)
            return;
        ArrayList children = theme.getRelsFile().getChildren();
        int size = children.size();
        Object obj = null;
        for (int ii = 0; ii < size; ii++) {
            AttributeList attr = ((PropertyItem) children.get(ii)).getAttrList();
            // Only relationships that carry both Type and Target, and whose Type is exactly the
            // image relationship URI, are loaded. All other relationships are skipped. Every child
            // must be a PropertyItem, or the cast fails.
            if (attr.contains("Type") && attr.contains("Target"))
                if (attr.get("Type").getValue().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                    loadImage(attr.get("Target").getValue());
        }
    }

    /**
     * Load up the image into the document if not already loaded. Store the index of the image loaded for use later.
     *
     * @param fname Image to load.
     */
    private void loadImage(String fname) {
        // Only the text after the last "../" is kept, and "xl/" is put in front, so
        // "../media/image1.png" becomes "xl/media/image1.png". A target without "../" is prefixed
        // as it stands.
        int pos = fname.lastIndexOf("../");
        if (pos != -1)
            fname = fname.substring(pos + 3);
        fname = "xl/" + fname;

        // The normalized name is the key. Two relationships that reach the same file through
        // different relative paths load it once and share the stored index.
        if (imageIndexMap.containsKey(fname))
            return;

        // load the image into memory and add it to the document.
        byte[] bytes = relations.getBytes(fname);
        Object obj = null;
        // The id is cut at the first dot in the whole path, not the last, so "xl/media/image1.png"
        // gives "xl/media/image1". A name with no dot is used whole.
        pos = fname.indexOf('.');
        if (pos == -1)
            pos = fname.length();
        String imageId = fname.substring(0, pos);
        int index = document.getResources().addImage(imageId, getImageFormat(fname), bytes);
        imageIndexMap.put(fname, new Integer(index));
    }

    /**
     * Determine the image format from the file extension.
     *
     * @param fname Name of image file.
     * @return Image format code, 0 if the extension is unknown.
     */
	private int getImageFormat(String fname) {
		    // Extensions are compared case-sensitively, so "image1.PNG" returns 0. With no dot,
		    // lastIndexOf gives -1 and the whole name is treated as the extension.
		    int pos = fname.lastIndexOf('.');
		    String ext = fname.substring(pos + 1);
		    if (ext.equals("jpg") || ext.equals("jpeg"))
		        return 2;
		    else if (ext.equals("png"))
		        return 1;
		    else if (ext.equals("tiff") || ext.equals("tif"))
		        return 3;
		    else if (ext.equals("gif"))
		        return 5;
		    else if (ext.equals("bmp"))
		        return 4;
		    else
		        return 0;
		}
	/**
     * Copy the given XML attributes into an AttributeList.
     *
     * @param styles Attributes to copy.
     * @return The attributes formatted in an AttributeList.
     */
    public AttributeList buildAttrList(XmlAttributes styles) {
        AttributeList b = new AttributeList();
        // Attributes are copied in their XML order, one StyleSheet per name and value pair.
        for (int ii = 0; ii < styles.getLength(); ii++) {
            b.add(new StyleSheet(styles.getName(ii), styles.getValueAt(ii)));
        }

        return b;
    }

    /**
     * Build the path of the relationships file for an object path.
     *
     * @param origImageId Original object path.
     * @return Path of the relationships file, using forward slashes.
     */
    private String getRelsPath(String origImageId) {
        // dir\file becomes dir/_rels/file.rels
        int pos = origImageId.lastIndexOf("\\");
        // Example: "xl\media\image1.png" gives "xl\media" + "\_rels" + "\image1.png" + ".rels",
        // which becomes "xl/media/_rels/image1.png.rels". The last segment keeps its leading
        // backslash, and that backslash becomes the slash before the file name.
        String tmp = origImageId.substring(0, pos);
        tmp += "\\_rels";
        tmp += origImageId.substring(origImageId.lastIndexOf("\\"));
        tmp += ".rels";

        return replace(tmp, "\\", "/");
    }

    /**
     * Replace all occurrences of "what" with "with" in "orig".
     *
     * @param orig Original string.
     * @param what String we want replaced with "with".
     * @param with String replacing all occurrences of "what".
     * @return The resultant string.
     */
    private String replace(String orig, String what, String with) {
        String rc = "";

        // Each pass copies the text up to the first match, appends the replacement and drops the
        // match. The remaining text never contains the appended replacement, so replacements are
        // never rescanned. Example: replacing "\" with "/" in "a\b\c" gives "a/b/c".
        while (orig.indexOf(what) != -1) {
            rc += orig.substring(0, orig.indexOf(what));
            rc += with;

            orig = orig.substring(orig.indexOf(what) + what.length());
        }

        // The tail after the last match is appended here, or the whole string when there was no
        // match.
        rc += orig;
        return rc;
    }

    /**
     * Returns the image id from the specified object path.
     *
     * @param fullObjId The Object path that has the image id in it.
     * @return The img id.
     */
    public String getImageId(String fullObjId) {
        String imgId = null;
        // Only a backslash counts as a separator. "xl\media\image1" gives "image1", and a path
        // with no backslash returns null.
        int pos = fullObjId.lastIndexOf("\\");
        if (pos != -1)
            imgId = fullObjId.substring(pos + 1);
        return imgId;
    }

    /**
     * Set the scheme color whose name matches the given element name.
     *
     * @param color     The element name of the scheme color, with or without a namespace prefix.
     * @param backcolor The color to set.
     */
    private void setSchemeColor(String color, Color backcolor) {
        // The namespace prefix is stripped, so "a:accent1" is looked up as "accent1".
        int pos = color.indexOf(':');
        if (pos != -1)
            color = color.substring(pos + 1);

        int ii;
        int ind = -1;
        // The position of the name in colorSchemeNames is the theme color slot set below. If a
        // name appears twice, the first match wins.
        for (ii = 0; ii < colorSchemeNames.length; ii++) {
            if (color.equals(colorSchemeNames[ii])) {
                ind = ii;
                break;
            }
        }
        // An unknown name sets no theme color and goes to Check.trap instead.
        if (ind != -1)
            document.getResources().setThemeColor(ind, backcolor);
        else
            Check.trap(); // color not found - unexpected
    }

    /** Fill the map of color names. */
    private static void initNamedColors() {
        // The whole map is replaced on each call. Keys are lowercase. Each "dark-" and "light-"
        // name also has an unhyphenated spelling with the same value. Several names share one
        // value, such as silver and light-gray at 192, 192, 192, or fuchsia and magenta.
        namedColors= new HashMap();
        namedColors.put("black", new ColorValue(0, 0, 0));
        namedColors.put("blue", new ColorValue(0, 0, 255));
        namedColors.put("cyan", new ColorValue(0, 255, 255));
        namedColors.put("green", new ColorValue(0, 255, 0));
        namedColors.put("magenta", new ColorValue(255, 0, 255));
        namedColors.put("red", new ColorValue(255, 0, 0));
        namedColors.put("yellow", new ColorValue(255, 255, 0));
        namedColors.put("white", new ColorValue(255, 255, 255));

        namedColors.put("dark-blue", new ColorValue(0, 0, 128));
        namedColors.put("darkblue", new ColorValue(0, 0, 128));
        namedColors.put("dark-cyan", new ColorValue(0, 128, 128));
        namedColors.put("darkcyan", new ColorValue(0, 128, 128));
        namedColors.put("dark-green", new ColorValue(0, 128, 0));
        namedColors.put("darkgreen", new ColorValue(0, 128, 0));
        namedColors.put("dark-magenta", new ColorValue(128, 0, 128));
        namedColors.put("darkmagenta", new ColorValue(128, 0, 128));
        namedColors.put("dark-red", new ColorValue(128, 0, 0));
        namedColors.put("darkred", new ColorValue(128, 0, 0));
        namedColors.put("dark-yellow", new ColorValue(128, 128, 0));
        namedColors.put("darkyellow", new ColorValue(128, 128, 0));
        namedColors.put("dark-gray", new ColorValue(128, 128, 128));
        namedColors.put("darkgray", new ColorValue(128, 128, 128));

        namedColors.put("light-gray", new ColorValue(192, 192, 192));
        namedColors.put("lightgray", new ColorValue(192, 192, 192));

        namedColors.put("silver", new ColorValue(192, 192, 192));
        namedColors.put("gray", new ColorValue(128, 128, 128));
        namedColors.put("maroon", new ColorValue(128, 0, 0));
        namedColors.put("purple", new ColorValue(128, 0, 128));
        namedColors.put("fuchsia", new ColorValue(255, 0, 255));
        namedColors.put("lime", new ColorValue(0, 255, 0));
        namedColors.put("olive", new ColorValue(128, 128, 0));
        namedColors.put("navy", new ColorValue(0, 0, 128));
        namedColors.put("teal", new ColorValue(0, 128, 128));
        namedColors.put("aqua", new ColorValue(0, 255, 255));
	}

    /** Register the built-in style ids. */
    private void initBuiltInIds() {
        // The built-in style names get the fixed ids 1 to 4.
        setBuiltInId("Normal", 1);//$NON-NLS-1$
        setBuiltInId("DefaultParagraphFont", 2);//$NON-NLS-1$
        setBuiltInId("TableNormal", 3);//$NON-NLS-1$
        setBuiltInId("NoList", 4);//$NON-NLS-1$
    }

    private static class isControl extends XlsxControl {
        /**
         * The flag is set after setState, so it lands on whatever getState returns once the inline
         * state is current.
         */
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // found an inline string element
            parser.setState(inlineState);
            parser.getState().inlineString = true;
        }
    }

    private static class col_brkControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            String val = attr.getValue("id");//$NON-NLS-1$
            // Break ids are 1-based in the file and stored 0-based, so id "5" is kept as 4. A
            // non-numeric id makes parseInt throw NumberFormatException.
            parser.colBreaks.add(new Integer(Integer.parseInt(val) - 1));
        }
    }

    private static class excel_colBreaksControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // A fresh list is made for each colBreaks element. The brk children append to it, so
            // it must exist before they are read.
            parser.colBreaks = new ArrayList();
            parser.setState(colBreakState);
        }

        void end(XlsxParser parser, String elemName) throws TinyException, WordMLException {
            // The list is handed to the sheet only when the element closes, after every brk child
            // has been added.
            parser.getSheet().getProps().setCellBreaks(parser.colBreaks);
        }
    }

    private static class row_brkControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            String val = attr.getValue("id");//$NON-NLS-1$
            // The 1-based row id becomes a 0-based row index, and the break is marked after that
            // row. For example, id "3" marks row index 2.
            parser.getSheet().getRow(Integer.parseInt(val) - 1).setBreakAfter(1);
        }
    }

    private static class excel_rowBreaksControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(rowBreakState);
        }
    }

    private static class excel_mergeCellsControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(mergeState);
        }
    }

    private static class excel_hyperlinkControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // The row is taken from y and the cell from x of the parsed reference.
            Point parseCellRef = XlsxParser.parseCellRef(attr.getValue("ref"));
            String id = attr.getValue("r:id");
            // The r:id attribute names a relationship in this item's relations file, and that
            // relationship's target is stored as the cell's hyperlink.
            String link = parser.relations.getRelationship(id).getTarget();
            parser.getSheet().getRow(parseCellRef.y).getCell(parseCellRef.x).setHyperlink(link);
        }
    }

    private static class excel_hyperlinksControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(hyperlinkState);
        }
    }

    private static class excel_colsControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(colState);
            // columnWidths is seeded from the default font size when cols opens, before any col
            // child is read.
            parser.columnWidths = XlsxParser.defaultCellHeight(parser.getContext().getSettings().getDefaultFontSize());
        }
    }

    /** Initialize path to control class map. */
    private void initControlMaps() {
        // All of these maps are static and shared by every parser. The lock and the null check on
        // workbookControls make the fill run once. A second caller blocks until the first leaves,
        // so it never sees a partly filled set, even though workbookControls is assigned midway
        // through the fill.
        synchronized (XlsxParser.class) {
            if (workbookControls != null)
                return;

            initNamedColors();

            // /cp/coreProps:coreProperties.
            corePropsControls = new HashMap();
            // Keys are literal qualified element names. An element written with a different
            // namespace prefix than the one used here finds no control.
            corePropsControls.put("dc:creator", new AuthorControl());
            corePropsControls.put("dc:description", new DescriptionControl());
            corePropsControls.put("dc:keywords", new KeywordsControl());
            corePropsControls.put("dc:subject", new SubjectControl());
            corePropsControls.put("dc:title", new TitleControl());

            // /a:theme.
            themeControls = new HashMap();
            themeControls.put("a:themeElements", new themeElementsControl());
            // /a:theme/a:themeElements.
            themeElementsControls = new HashMap();
            themeElementsControls.put("a:clrScheme", new clrSchemeControl());
            themeElementsControls.put("a:fontScheme", new fontSchemeControl());
            // /a:theme/a:themeElements/a:clrScheme.
            clrSchemeControls = new HashMap();
            // All twelve scheme slots share one control class. setSchemeColor accepts the prefixed
            // element name, such as "a:dk1".
            clrSchemeControls.put("a:dk1", new clrScheme_TypeControl());
            clrSchemeControls.put("a:lt1", new clrScheme_TypeControl());
            clrSchemeControls.put("a:dk2", new clrScheme_TypeControl());
            clrSchemeControls.put("a:lt2", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent1", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent2", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent3", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent4", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent5", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent6", new clrScheme_TypeControl());
            clrSchemeControls.put("a:hlink", new clrScheme_TypeControl());
            clrSchemeControls.put("a:folHlink", new clrScheme_TypeControl());
            // /a:theme/a:themeElements/a:clrScheme/a:dk1.
            clrSchemeColorControls = new HashMap();
            clrSchemeColorControls.put("a:sysClr", new clrScheme_sysClrControl());
            clrSchemeColorControls.put("a:srgbClr", new clrScheme_srgbClrControl());
            // /a:theme/a:themeElements/a:fontScheme.
            fontSchemeControls = new HashMap();
            fontSchemeControls.put("a:majorFont", new majorFontControl());
            fontSchemeControls.put("a:minorFont", new minorFontControl());
            // /a:theme/a:themeElements/a:fontScheme/a:majorFont.
            majorFontControls = new HashMap();
            majorFontControls.put("a:latin", new majorFont_latinControl());
            majorFontControls.put("a:ea", new majorFont_eaControl());
            majorFontControls.put("a:cs", new majorFont_csControl());
            // /a:theme/a:themeElements/a:fontScheme/a:minorFont.
            minorFontControls = new HashMap();
            minorFontControls.put("a:latin", new minorFont_latinControl());
            minorFontControls.put("a:ea", new minorFont_eaControl());
            minorFontControls.put("a:cs", new minorFont_csControl());
            // /default/workbook.
            rootControls = new HashMap();
            // workbookControls is the map tested by the early-return check above.
            workbookControls = new HashMap();
            workbookControls.put("bookViews", new bookViewsControl());
            workbookControls.put("sheets", new sheetsControl());
            // /default/workbook/bookViews.
            bookViewsControls = new HashMap();
            bookViewsControls.put("workbookView", new workbookViewControl());
            // /default/styles.
            stylesControls = new HashMap();
            stylesControls.put("numFmts", new excel_numFmtsControl());
            stylesControls.put("fonts", new excel_fontsControl());
            stylesControls.put("fills", new excel_fillsControl());
            stylesControls.put("cellStyleXfs", new excel_cellStyleXfsControl());
            stylesControls.put("cellXfs", new excel_cellXfsControl());
            stylesControls.put("cellStyles", new excel_cellStylesControl());
            stylesControls.put("dxf", new excel_dxfControl());
            stylesControls.put("tableStyleElement", new tabStyleElement_Control());
            stylesControls.put("borders", new excel_bordersControl());
            stylesControls.put("colors", new colorsControl());
            // /default/styles/dxf.
            dxfControls = new HashMap();
            // A dxf border uses the same control class as a border under borders.
            dxfControls.put("border", new excel_borderControl());
            dxfControls.put("patternFill", new excel_patternFillStyleControl());
            dxfControls.put("font", new excel_dxffontControl());
            // This entry goes into stylesControls, not dxfControls, so tableStyle is matched as a
            // child of styles.
            stylesControls.put("tableStyle", new excel_tableStyleControl());
            // /styles/numFmts.
            numFmtsControls = new HashMap();
            numFmtsControls.put("numFmt", new excel_numFmtControl()); //see excel_xfControl as numFmt used by xf too
            // /styles/fonts
            fontsControls = new HashMap();
            fontsControls.put("font", new excel_fontControl());
            // /styles/font.
            fontControls = new HashMap();
            fontControls.put("sz", new excel_szControl());
            fontControls.put("color", new excel_colorControl());
            fontControls.put("name", new excel_nameControl());
            fontControls.put("family", new excel_styleSheet_familyControl());
            fontControls.put("charset", new excel_styleSheet_charsetControl());
            fontControls.put("b", new excel_bControl());
            fontControls.put("u", new excel_uControl());
            fontControls.put("scheme", new excel_schemeControl());
            // /styles/fills
            fillsControls = new HashMap();
            fillsControls.put("fill", new excel_fillControl());
            // /styles/fill
            fillControls = new HashMap();
            fillControls.put("patternFill", new excel_patternFillControl());
            // /default/styles/borders
            bordersControls = new HashMap();
            bordersControls.put("border", new excel_borderControl());
            // /default/styles/borders/border
            borderControls = new HashMap();
            borderControls.put("left", new excel_leftControl());
            borderControls.put("top", new excel_topControl());
            borderControls.put("right", new excel_rightControl());
            borderControls.put("bottom", new excel_bottomControl());
            borderControls.put("vertical", new excel_verticalControl());
            borderControls.put("horizontal", new excel_horizontalControl());
            borderControls.put("diagonal", new excel_diagonalControl());
            // /default/styles/border/...
            borderSideControls = new HashMap();
            borderSideControls.put("color", new excel_border_colorControl());
            // /default/styles/fill/patternFill
            patternFillControls = new HashMap();
            patternFillControls.put("fgColor", new excel_fgColorControl());
            patternFillControls.put("bgColor", new excel_bgColorControl());
            // /default/styles/styles
            cellXfsControls = new HashMap();
            cellXfsControls.put("xf", new excel_xfControl());
            // /default/styles/styles/xf
            xfControls = new HashMap();
            xfControls.put("alignment", new excel_alignmentControl());
            // /default/styles/styles/cellStyles
            cellStylesControls = new HashMap();
            cellStylesControls.put("cellStyle", new excel_cellStyleControl());
            // /default/styles/colors
            paletteControls = new HashMap();
            paletteControls.put("indexedColors", new indexedColorsControl());
            // /default/styles/colors/indexedColors
            indexedColorsControls = new HashMap();
            indexedColorsControls.put("rgbColor", new palette_rgbColorControl());
            // /default/sharedStrings
            sharedStringsControls = new HashMap();
            sharedStringsControls.put("si", new siControl());
            // /default/sharedStrings/si
            siControls = new HashMap();
            // Plain si text and run text share the same tControl class.
            siControls.put("t", new tControl());
            siControls.put("r", new rControl());
            // /default/sharedStrings/si/r
            runControls = new HashMap();
            runControls.put("rPr", new rPrControl());
            runControls.put("t", new tControl());
            // /default/sharedStrings/si/r/rPr
            runPropsControls = new HashMap();
            runPropsControls.put("b", new bControl());
            runPropsControls.put("u", new uControl());
            runPropsControls.put("sz", new szControl());
            runPropsControls.put("color", new colorControl());
            runPropsControls.put("rFont", new fontControl());
            runPropsControls.put("family", new excel_familyControl());
            runPropsControls.put("charset", new charsetControl());
            // /xl/drawings/drawing
            drawingControls = new HashMap();
            drawingControls.put("xdr:twoCellAnchor", new excel_twoCellAnchorControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor
            twoCellAnchorControls = new HashMap();
            // The from and to anchors use the same four child control classes, held in separate
            // maps.
            twoCellAnchorControls.put("xdr:from", new excel_fromControl());
            twoCellAnchorControls.put("xdr:to", new excel_toControl());
            twoCellAnchorControls.put("xdr:pic", new excel_picControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:from
            fromControls = new HashMap();
            fromControls.put("xdr:col", new excel_xdr_colControl());
            fromControls.put("xdr:colOff", new excel_xdr_colOffControl());
            fromControls.put("xdr:row", new excel_xdr_rowControl());
            fromControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:to
            toControls = new HashMap();
            toControls.put("xdr:col", new excel_xdr_colControl());
            toControls.put("xdr:colOff", new excel_xdr_colOffControl());
            toControls.put("xdr:row", new excel_xdr_rowControl());
            toControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:pic
            picControls = new HashMap();
            picControls.put("xdr:nvPicPr", new excel_nvPicPrControl());
            picControls.put("xdr:blipFill", new excel_blipFillControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:pic/xdr:nvPicPr
            nvPicPrControls = new HashMap();
            nvPicPrControls.put("xdr:cNvPr", new excel_cNvPrControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:pic/xdr:blipFill
            blipFillControls = new HashMap();
            blipFillControls.put("a:blip", new excel_blipControl());
            // /default/workbook/sheets
            sheetsControls = new HashMap();
            sheetsControls.put("sheet", new sheetControl());
            // /default/styles/sheets/sheet
            worksheetControls = new HashMap();
            worksheetControls.put("sheetPr", new excel_sheetPrControl());
            worksheetControls.put("sheetViews", new excel_sheetViewsControl());
            worksheetControls.put("sheetFormatPr", new excel_sheetFormatPrControl());
            worksheetControls.put("cols", new excel_colsControl());
            worksheetControls.put("dimension", new dimensionControl());
            worksheetControls.put("sheetData", new excel_sheetDataControl());
            worksheetControls.put("hyperlinks", new excel_hyperlinksControl());
            worksheetControls.put("mergeCells", new excel_mergeCellsControl());
            worksheetControls.put("pageMargins", new excel_pageMarginsControl());
            worksheetControls.put("pageSetup", new excel_pageSetupControl());
            worksheetControls.put("headerFooter", new excel_headerFooterControl());
            worksheetControls.put("rowBreaks", new excel_rowBreaksControl());
            worksheetControls.put("colBreaks", new excel_colBreaksControl());
            worksheetControls.put("drawing", new excel_drawingControl());
            worksheetControls.put("tablePart", new tablePartControl());
            // /table1.xml
            tableControls = new HashMap();
            tableControls.put("table", new tableControl());
            tableControls.put("autoFilter", new autoFilterControl());
            tableControls.put("tableStyleInfo", new tableStyleInfoControl());
            // /default/styles/sheets/sheet/sheetView
            sheetViewsControls = new HashMap();
            sheetViewsControls.put("sheetView", new excel_sheetViewControl());
            // /default/styles/sheets/sheet/pageSetUpPr
            sheetPrControls = new HashMap();
            sheetPrControls.put("pageSetUpPr", new excel_pageSetUpPrControl());
            // /default/styles/sheets/sheet/cols
            colsControls = new HashMap();
            colsControls.put("col", new excel_colControl());
            // /default/styles/sheets/sheet/sheetData
            sheetDataControls = new HashMap();
            sheetDataControls.put("row", new rowControl());
            // /default/styles/sheets/sheet/hyperlinks
            hyperlinksControls = new HashMap();
            hyperlinksControls.put("hyperlink", new excel_hyperlinkControl());
            // /default/styles/sheets/sheet/mergeCells
            mergeCellsControls = new HashMap();
            mergeCellsControls.put("mergeCell", new mergeCellControl());
            // /default/styles/headerFooter
            headerFooterControls = new HashMap();
            headerFooterControls.put("oddHeader", new oddHeaderControl());
            headerFooterControls.put("evenHeader", new evenHeaderControl());
            headerFooterControls.put("firstHeader", new firstHeaderControl());
            headerFooterControls.put("oddFooter", new oddFooterControl());
            headerFooterControls.put("evenFooter", new evenFooterControl());
            headerFooterControls.put("firstFooter", new firstFooterControl());
            // /default/styles/sheets/sheet/rowBreaks
            rowBreaksControls = new HashMap();
            rowBreaksControls.put("brk", new row_brkControl());
            // /default/styles/sheets/sheet/colBreaks
            colBreaksControls = new HashMap();
            colBreaksControls.put("brk", new col_brkControl());
            // /default/styles/sheets/sheet/sheetData/row
            rowControls = new HashMap();
            rowControls.put("c", new cControl());
            // /default/styles/sheets/sheet/sheetData/row/c
            cellControls = new HashMap();
            cellControls.put("f", new fControl());
            cellControls.put("is", new isControl());
            cellControls.put("v", new vControl());
        }
    }

    /** Path  map. */
    private static Map corePropsControls;

    /** Path  map. */
    private static Map themeControls;

    /** Path  map. */
    private static Map themeElementsControls;

    /** Path  map. */
    private static Map clrSchemeControls;

    /** Path  map. */
    private static Map clrSchemeColorControls;

    /** Path  map. */
    private static Map fontSchemeControls;

    /** Path  map. */
    private static Map majorFontControls;

    /** Path  map. */
    private static Map minorFontControls;

    /** Path  map. */
    private static Map rootControls;

    /** Path  map. */
    private static Map workbookControls;

    /** Path  map. */
    private static Map stylesControls;

    /** Path  map. */
    private static Map numFmtsControls;

    /** Path  map. */
    private static Map fontsControls;

    /** Path  map. */
    private static Map fontControls;

    /** Path  map. */
    private static Map fillsControls;

    /** Path  map. */
    private static Map fillControls;

    /** Path  map. */
    private static Map bordersControls;

    /** Path  map. */
    private static Map borderControls;

    /** Path  map. */
    private static Map borderSideControls;

    /** Path  map. */
    private static Map patternFillControls;

    /** Path  map. */
    private static Map cellXfsControls;

    /** Path  map. */
    private static Map xfControls;

    /** Path  map. */
    private static Map cellStylesControls;

    /** Path  map. */
    private static Map paletteControls;

    /** Path  map. */
    private static Map indexedColorsControls;

    /** Path  map. */
    private static Map dxfControls;

    /** Path  map. */
    private static Map sharedStringsControls;

    /** Path  map. */
    private static Map siControls;

    /** Path  map. */
    private static Map runControls;

    /** Path  map. */
    private static Map runPropsControls;

    /** Path  map. */
    private static Map drawingControls;

    /** Path  map. */
    private static Map twoCellAnchorControls;

    /** Path  map. */
    private static Map fromControls;

    /** Path  map. */
    private static Map toControls;

    /** Path  map. */
    private static Map picControls;

    /** Path  map. */
    private static Map nvPicPrControls;

    /** Path  map. */
    private static Map blipFillControls;

    /** Path  map. */
    private static Map sheetsControls;

    /** Path  map. */
    private static Map bookViewsControls;

    /** Path  map. */
    private static Map worksheetControls;

    /** Path  map. */
    private static Map sheetViewsControls;

    /** Path  map. */
    private static Map sheetPrControls;

    /** Path  map. */
    private static Map colsControls;

    /** Path  map. */
    private static Map sheetDataControls;

    /** Path  map. */
    private static Map hyperlinksControls;

    /** Path  map. */
    private static Map rowControls;

    /** Path  map. */
    private static Map cellControls;

    /** Path  map. */
    private static Map mergeCellsControls;

    /** Path  map. */
    private static Map headerFooterControls;

    /** Path  map. */
    private static Map rowBreaksControls;

    /** Path  map. */
    private static Map colBreaksControls;

    /** Path  map. */
    private static Map tableControls;

    /** The document the images and theme colors are added to. */
    private ReportDocument document;

}
