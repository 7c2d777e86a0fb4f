package net.evsavo.format.xlsx;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorValue;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPict;
import net.evsavo.document.FontNames;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.StringProperty;
import net.evsavo.document.StyleInfo;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.XlsFont;
import net.evsavo.env.Check;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.AbstractFormatReader;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.PathUtil;
import net.evsavo.xmlreport.ReportSettings;

/**
 * Reads workbook.xml, the stylesheet and the drawings of an xlsx file.
 */
public class WorkbookStylesReader extends AbstractFormatReader {
    private static ReportSettings reportSettings = new ReportSettings();

    protected int flags;

    OpcPackage relations;

    private String drawingName = "";

    // anchor cell and offsets read from the xdr:col, xdr:colOff, xdr:row and xdr:rowOff tags
    private static int anchorCol;
    /**
     * Shared by the from and to controls and filled in by the xdr col, colOff, row and rowOff text
     * handlers.
     */
    private static int anchorColOffset;
    private static int anchorRow;
    private static int anchorRowOffset;
    private ReportDocument report;

    private StyleInfo styleInfo;

    private Border border;

    private int currentIndex;
    private LinkedList controlStack;
    private Point anchorPoint;
    private List values;
    public TableStyle tableStyle;
    private String lastFormula = "";
    private ExcelDrawing currentDrawing;
    public ArrayList drawings;
    private ArrayList sheetDrawings;
    private static Map workbookTags;
    private static Map styleSheetTags;
    private static Map cellXfsTags;
    private static Map xfTags;
    private static Map bordersTags;
    private static Map borderTags;
    private static Map dxfsTags;
    private static Map dxfTags;
    private static Map tableTags;
    private static Map drawingTags;
    private static Map sheetDataTags;
    private static Map rowTags;

    /**
     * Handler for one XML tag. apply runs on the start tag, addText on text content and end on the
     * close tag. Subclasses override only the events they need.
     */
    private static class XlsxControl {
        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) throws WordMLException {
            // nothing to do
        }

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            // nothing to do
        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            // nothing to do
        }
    }

    // image drawing
    private static class ExcelDrawing {
        public ElementPict picture = new ElementPict();
        public String name;
        public Point fromCell;
        public Point toCell;
        public Point extentPoint;

        /**
         * Every point starts at (0, 0), so an anchor without from or to still leaves defined
         * cells.
         */
        public ExcelDrawing() {
            picture.setPosFromX(1);
            picture.setPosFromY(1);
            fromCell = new Point(0, 0);
            toCell = new Point(0, 0);
            extentPoint = new Point(0, 0);
        }
    }

    private static class sheetControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {

            String name = attrs.getValue("name");

            if (name.equals("WR_DATA")) {
                // Unless bit 1 of flags is set, the WR_DATA sheet is skipped and never added to
                // the workbook. Sheets after it then sit one position lower, so stored firstSheet
                // and activeTab values that point past it are shifted down by one. For example,
                // with two sheets already added and activeTab 3, activeTab becomes 2. This relies
                // on bookViews being read before sheets, which is the element order in
                // workbook.xml.
                if ((zd.flags & 1) == 0) {
                    // if was before this sheet, decrement the location by 1
                    if (zd.getContext().getDocument().getWorkbook().getSheetCount() < zd.getContext().getDocument().getWorkbook().getFirstSheet().getValue())
                        zd.getContext().getDocument().getWorkbook().getFirstSheet().setValue(zd.getContext().getDocument().getWorkbook().getFirstSheet().getValue() - 1);
                    if (zd.getContext().getDocument().getWorkbook().getSheetCount() < zd.getContext().getDocument().getWorkbook().getActiveTab().getValue())
                        zd.getContext().getDocument().getWorkbook().getActiveTab().setValue(zd.getContext().getDocument().getWorkbook().getActiveTab().getValue() - 1);

                    return;
                }
            }

            // Only the exact state value "hidden" marks the sheet as hidden. Any other value
            // leaves it visible.
            boolean hidden = (attrs.getValue("state") != null && attrs.getValue("state").equals("hidden"));
            // sheetId must be an integer. Integer.parseInt throws if it is missing or malformed.
            zd.getContext().getDocument().getWorkbook().addSheet(name, Integer.parseInt(attrs.getValue("sheetId")), attrs.getValue(zd.relationshipPrefix + ":id"), hidden);
        }

    }

    private static class sheetsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(sheetsTags);
        }

        void end(WorkbookStylesReader zd, String tag) {
            // Runs once after all sheet elements have been read.
            zd.setSheetIndex(zd.report.getDocument().getSheetIndex());
        }

    }

    private static class workbookViewControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            String idx = attrs.getValue("firstSheet");
            // An empty attribute is ignored and the stored value is kept.
            if (idx != null && idx.length() > 0)
                zd.getContext().getDocument().getWorkbook().getFirstSheet().setValue(Integer.parseInt(idx));
            idx = attrs.getValue("activeTab");
            if (idx != null && idx.length() > 0)
                zd.getContext().getDocument().getWorkbook().getActiveTab().setValue(Integer.parseInt(idx));
        }

    }

    private static class tableStyleInfoControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.currentTable.getProps().addToTblStylesList(new StringProperty(attrs.getValue("name")));
            String value;
            if ((value = attrs.getValue("showFirstColumn")) != null) {
                zd.tableStyleProps.firstCol = isTrue(value);
            }
            if ((value = attrs.getValue("showLastColumn")) != null) {
                zd.tableStyleProps.lastCol = isTrue(value);
            }
            if ((value = attrs.getValue("showRowStripes")) != null) {
                // A single stripes flag drives both the first and the second horizontal band, and
                // the same holds for the vertical bands below.
                zd.tableStyleProps.band1Horz = isTrue(value);
                zd.tableStyleProps.band2Horz = isTrue(value);
            }

            if ((value = attrs.getValue("showColumnStripes")) != null) {
                zd.tableStyleProps.band1Vert = isTrue(value);
                zd.tableStyleProps.band2Vert = isTrue(value);
            }

            if ((value = attrs.getValue("name")) != null) {
                zd.tableStyleProps.tblStyleId = value;
            }
            zd.currentTable.getProps().addToTblStylesPropsList(zd.tableStyleProps);
            // Cleared after being added to the table, so the next table starts with fresh
            // properties.
            zd.tableStyleProps = null;
        }
    }

    private static class autoFilterControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // The builder and the table style properties are created lazily here. tableStyleInfo
            // later consumes the properties.
            if (zd.differentialStyle == null) {
                zd.differentialStyle = new DifferentialStyleBuilder(zd.getContext().getDocument());
            }
            if (zd.tableStyleProps == null) {
                zd.tableStyleProps = new TableStyleProps();
            }

            // sample: <ns:autoFilter ref="C2:G11"/>
            String cellRef = attrs.getValue("ref");
            // ref must be a range containing a colon. "C2:G11" yields a start of C2 and an end of
            // G11.
            String cellDataRead = cellRef.substring(cellRef.indexOf(":") + 1, cellRef.length());
            String substring = cellRef.substring(0, cellRef.indexOf(":"));

            zd.tableStyleProps.startp = WorkbookStylesReader.parseCellLocation(substring);
            zd.tableStyleProps.endp = WorkbookStylesReader.parseCellLocation(cellDataRead);

        }

    }


    private static class bookViewsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(bookViewsTags);
        }

    }

    private static class excel_fillsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(fillsTags);
        }

    }

    private static class excel_fillControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // A workbook fill is added only outside a table style. Inside one, the pattern is
            // written to the table style's background instead.
            if (zd.tableStyle == null) {
                zd.getContext().getDocument().getWorkbook().addFill();
                // Starts at zero shading, so a fill whose pattern is "none" stays at 0.
                zd.getContext().getDocument().getWorkbook().getFill().setShadingPercent(0);
            }

            zd.pushControls(fillTags);
        }

    }

    private static class excel_patternFillControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // Child controls are pushed before the early return, so the children of a "none" fill
            // are still dispatched.
            zd.pushControls(patternFillTags);

            String value = attrs.getValue("patternType");
            if (value == null || value.length() == 0 || value.equals("none"))
                return;
            Background br = zd.getContext().getDocument().getWorkbook().getFill();
            if (zd.tableStyle != null)
                br = zd.tableStyle.getBackground();
            // Gray patterns set shading in hundredths of a percent. For example, solid gives 10000
            // and gray125 gives 1250, which is 12.5%. A pattern name not listed here leaves the
            // background unchanged.
            if (value.equals("solid"))
                br.setShadingPercent(10000);
            else if (value.equals("darkDown"))
                br.setBackPattern(9);
            else if (value.equals("darkGray"))
                br.setShadingPercent(7500);
            else if (value.equals("darkGrid"))
                br.setBackPattern(11);
            else if (value.equals("darkHorizontal"))
                br.setBackPattern(7);
            else if (value.equals("darkTrellis"))
                br.setBackPattern(13);
            else if (value.equals("darkUp"))
                br.setBackPattern(10);
            else if (value.equals("darkVertical"))
                br.setBackPattern(8);
            else if (value.equals("gray0625"))
                br.setShadingPercent(625);
            else if (value.equals("gray125"))
                br.setShadingPercent(1250);
            else if (value.equals("lightDown"))
                br.setBackPattern(3);
            else if (value.equals("lightGray"))
                br.setShadingPercent(2500);
            else if (value.equals("lightGrid"))
                br.setBackPattern(5);
            else if (value.equals("lightHorizontal"))
                br.setBackPattern(1);
            else if (value.equals("lightTrellis"))
                br.setBackPattern(14);
            else if (value.equals("lightUp"))
                br.setBackPattern(4);
            else if (value.equals("lightVertical"))
                br.setBackPattern(2);
            else if (value.equals("mediumGray"))
                br.setShadingPercent(5000);
        }

    }


    private static class excel_fontsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(fontsTags);
        }

    }

    private static class excel_fontControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().addFont();
            // The new font is last in the list, so its index is the count minus one. The first
            // font read gets index 0.
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().setIndex(zd.getContext().getDocument().getWorkbook().getFontCount() - 1);

            zd.pushControls(fontTags);
        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            // The font is looked up by its shared document index. If that shared entry still has
            // family 8 and this font has a different family, the shared entry takes this font's
            // family.
            int newIdx = zd.getContext().getDocument().getFontIndex(zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont());
            FontNames srcFont = zd.getContext().getDocument().getFont(newIdx);
            int fontid = zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().getFamily();
            if (fontid != 8 && srcFont.getFamily() == 8) {
                srcFont.setFamily(fontid);
            }
        }

    }

    private static class excel_dxffontControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(dxfFontTags);
            zd.differentialBuilder.elementChar = new ElementChar();

        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            // The character properties gathered from the dxf font's children move to the table
            // style, and the builder slot is cleared for the next dxf font.
            zd.tableStyle.rPr = zd.differentialBuilder.elementChar;
            zd.differentialBuilder.elementChar = null;

        }

    }

    private static class excel_blipControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) throws WordMLException {
            String rId = attrs.getValue("r:embed");

            String imgFilePath = zd.relations.getDrawingRelationship(rId).getTarget();
            imgFilePath = PathUtil.combine("xl/media/", imgFilePath);
            // An image already recorded under this path reuses its document index instead of
            // storing the bytes again.
            if (zd.imageIndexes.containsKey(imgFilePath)) {
                zd.currentPicture.setImageIndex((Integer) zd.imageIndexes.get(imgFilePath));
                zd.currentPicture.setLegit();
            } else {
                byte[] imgData = zd.relations.getEntryBytes(imgFilePath);
                // With no bytes for the path the picture is never marked legit, so the enclosing
                // anchor discards the drawing.
                if (imgData == null) {
                    Check.trap();
                } else {
                    String name = ImageHandler.determineFileType(zd.currentPicture, imgFilePath, imgData);
                    int idx = zd.report.getDocument().addImage(zd.currentPicture.getName(), zd.currentPicture.getBitmapType(), imgData);
                    zd.imageIndexes.put(name, new Integer(idx));
                    zd.currentPicture.setImageIndex(idx);
                    zd.currentPicture.setLegit();
                }
            }
        }

    }

    private static class excel_blipFillControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(blipFillTags);
        }

    }

    private static class excel_picControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(picTags);
        }

    }

    private static class excel_nvPicPrControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(nvPicPrTags);
        }

    }

    private static class excel_cNvPrControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // descr takes priority over name as the picture's name.
            String name = attrs.getValue("descr");
            if (name == null)
                name = attrs.getValue("name");
            if (name != null) {
                zd.drawingName = name;
                zd.currentPicture.setName(name);
                zd.updateDrawingName();
            } else {
                Check.trap();
            }

        }

    }

    private static class excel_numFmtsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(numFmtsTags);
        }

    }

    private static class excel_numFmtControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // Registers the format under its numFmtId after converting the Office format code.
            zd.getContext().getDocument().getWorkbook().addNumberFormat(Integer.parseInt(attrs.getValue("numFmtId")), NumberFormatter.convertFromNativeOffice(attrs.getValue("formatCode")));
        }

    }

    private static class excel_twoCellAnchorControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(twoCellAnchorTags);
            zd.currentDrawing = new ExcelDrawing();
            zd.currentDrawing.name = zd.relations.getCurrentPartName();
            // currentBlock and currentPicture both alias the drawing's picture, so settings made
            // through either one end up in the same ElementPict.
            zd.currentBlock = zd.currentPicture = zd.currentDrawing.picture;
            zd.currentBlock.setZlevel(1);
            zd.currentBlock.setWrap(3);
        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            // A drawing is kept only if its blip resolved to image data and marked the picture
            // legit. If the image bytes were missing, the drawing is dropped here.
            if (zd.currentPicture.isLegit())
                zd.sheetDrawings.add(zd.currentDrawing);
            zd.currentDrawing = null;
            // Clear the per-anchor state so that nothing from this anchor carries into the next
            // twoCellAnchor.
            zd.currentBlock = zd.currentPicture = null;
            zd.drawingName = null;
        }

    }

    private static class excel_fromControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // Reset all four anchor values before reading the children, so a from or to block that
            // lacks colOff or rowOff reads 0 rather than the value left over from the previous
            // anchor. These fields are static, so they only hold meaning between this reset and
            // the matching end.
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            zd.pushControls(fromTags);
        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            // The cell indices go to fromCell. The EMU offsets within that cell become the block's
            // left and top in pixels.
            zd.currentDrawing.fromCell.x = anchorCol;
            zd.currentDrawing.fromCell.y = anchorRow;
            zd.currentBlock.setPosFromX(2);
            zd.currentBlock.setPosFromY(4);
            zd.currentBlock.setLeft(emuToPixels(anchorColOffset));
            zd.currentBlock.setTop(emuToPixels(anchorRowOffset));
        }

    }

    private static class excel_toControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            zd.pushControls(toTags);
        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            zd.currentDrawing.toCell.x = anchorCol;
            zd.currentDrawing.toCell.y = anchorRow;
            // extentPoint holds the pixel offset within the end cell, not the picture's overall
            // size.
            zd.currentDrawing.extentPoint.x = emuToPixels(anchorColOffset);
            zd.currentDrawing.extentPoint.y = emuToPixels(anchorRowOffset);
        }

    }

    private static class excel_xdr_colControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            anchorCol = Integer.parseInt(text);
        }

    }

    private static class excel_xdr_colOffControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            anchorColOffset = Integer.parseInt(text);
        }

    }

    private static class excel_xdr_rowControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            anchorRow = Integer.parseInt(text);
        }
    }

    private static class excel_xdr_rowOffControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            anchorRowOffset = Integer.parseInt(text);
        }

    }

    private static class excel_schemeControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getScheme().setValue(attrs.getValue("val"));
        }

    }

    private static class excel_colorControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            String colorVal = attrs.getValue("rgb");
            if (colorVal != null) {
                // The rgb value is ARGB, as in "FF1F497D". Only the last six hex digits are kept,
                // which drops the alpha. 0x1F497D then splits into red 31, green 73 and blue 125.
                if (colorVal.length() > 6)
                    colorVal = colorVal.substring(colorVal.length() - 6);
                int color = Integer.parseInt(colorVal, 16);

                zd.getContext().getDocument().getWorkbook().getCurrentFont().getColor().setValue(new ColorValue((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff));
                return;
            }

            // Precedence is rgb, then indexed, then theme. An indexed value with no matching color
            // falls through to the theme check.
            colorVal = attrs.getValue("indexed");
            if (colorVal != null) {
                int idx = Integer.parseInt(colorVal);
                Color aColor = zd.getContext().getDocument().getWorkbook().getIndexedColor(idx);
                if (aColor != null) {
                    XlsFont font = zd.getContext().getDocument().getWorkbook().getCurrentFont();
                    Check.trap();
                    font.getColor().setValue(new ColorValue(idx, aColor));
                    return;
                }
            }

            colorVal = attrs.getValue("theme");
            if (colorVal != null && colorVal.length() > 0) {
                int idx = Integer.parseInt(colorVal);
                XlsFont font = zd.getContext().getDocument().getWorkbook().getCurrentFont();
                ColorValue color = new ColorValue(zd.getContext().getDocument().getThemeColor(idx));
                color.setThemeName(colorVal);

                // When a tint is present it is both recorded on the color and applied to the RGB
                // value.
                colorVal = attrs.getValue("tint");
                if (colorVal != null) {
                    color.setTint(colorVal);
                    color.applyTint(colorVal);
                }
                font.getColor().setValue(new ColorValue(color));
            }
        }

    }

    private static class excel_uControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getUnderline().setValue(true);
        }

    }

    private static class excel_nameControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().setName(attrs.getValue("val"));
        }
    }

    private static class excel_styleSheet_charsetControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().setCharset(Integer.parseInt(attrs.getValue("val")));

        }
    }

    private static class excel_styleSheet_familyControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            FontNames fontRec = zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont();
            // A val outside 1 to 5 leaves the family as it was.
            switch (Integer.parseInt(attrs.getValue("val"))) {
                case 1: // Roman family
                    fontRec.setFamily(6);
                    break;

                case 2: // Swiss family
                    fontRec.setFamily(4);
                    break;

                case 3:  // Modern family
                    fontRec.setFamily(3);
                    break;

                case 4: // Script family
                    fontRec.setFamily(5);
                    break;

                case 5: // Decorative family
                    fontRec.setFamily(2);
                    break;
            }
        }
    }

    private static class excel_bControl extends XlsxControl {
        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getBold().setValue(true);
        }
    }

    private static class excel_szControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {

            // Stores the size in half-points, rounded to the nearest one. For example, 10.5
            // becomes 21 and 11 becomes 22.
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getSize().setValue((int) ((2 * Float.parseFloat(attrs.getValue("val")) + 0.5f)));
        }
    }
}
