/*
 * Reads spreadsheet XML parts from an OPC package into the document model by handing each XML
 * element to a small XlsxControl handler. Static maps keyed by qualified element name, such as
 * "x:row", pick the handler. Most start handlers push the map for the next nesting level through
 * pushControls, so the map stack follows the element nesting. Handlers share reader state: the
 * workbook's last added font, fill and border, the current table style, the current DocPos
 * character run, the current font and the current drawing. initControlMaps must run before any
 * element is dispatched. Helper methods turn header/footer strings, drawing anchors, diagrams and
 * images into page headers, pictures and cell positions.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.Document;
import net.evsavo.document.Theme;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.FormatReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;
import xmlloader.RelIdsResolver;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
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
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.DocumentReader;
import net.evsavo.util.FileUtils;
import net.evsavo.util.LocaleUtil;
import net.evsavo.xmlreport.TextMeasurer;
import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.RgbColor;
import net.evsavo.format.BaseReader;
import org.apache.log4j.Logger;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellReferences;

// Static control maps route spreadsheet element names to their handlers.
public class WorksheetReader extends FormatReader {

  /**
   * Each of these static maps binds a qualified element name to the XlsxControl for that element.
   * They are shared by every reader instance and are filled only inside initControlMaps.
   */
  private static Map corePropertyControls;
  /**
   * Created in initControlMaps, but no entries are put into it there.
   */
  private static Map emptyControls;
  private static Map tableControls;
  private static Map workbookControls;
  private static Map definedNameControls;
  private static Map tablePartsControls;
  private static Map styleSheetControls;
  private static Map numFmtsControls;
  private static Map fontsControls;
  private static Map fontControls;
  private static Map fillsControls;
  private static Map fillControls;
  private static Map bordersControls;
  private static Map borderControls;
  private static Map borderSideControls;
  private static Map patternFillControls;
  private static Map xfsControls;
  private static Map xfControls;
  private static Map cellStylesControls;
  private static Map colorsControls;
  private static Map indexedColorsControls;
  private static Map dxfControls;
  private static Map sharedStringsControls;
  private static Map siControls;
  private static Map runControls;
  private static Map runPropertiesControls;
  private static Map drawingControls;
  private static Map drawingAlternateContentControls;
  private static Map oneCellAnchorControls;
  private static Map twoCellAnchorControls;
  private static Map fromMarkerControls;
  private static Map toMarkerControls;
  private static Map picControls;
  private static Map nvPicPrControls;
  private static Map blipFillControls;
  private static Map graphicFrameControls;
  private static Map graphicControls;
  private static Map graphicDataControls;
  private static Map sheetsControls;
  private static Map workbookViewControls;
  private static Map worksheetControls;
  private static Map sheetViewsControls;
  private static Map sheetViewControls;
  private static Map sheetPrControls;
  private static Map colsControls;
  private static Map sheetDataControls;
  private static Map hyperlinksControls;
  private static Map rowControls;
  private static Map cellControls;
  private static Map mergeCellsControls;
  private static Map headerFooterControls;
  private static Map rowBreaksControls;
  private static Map colBreaksControls;
  private static Map oleObjectsControls;
  private static Map oleObjectsAlternateContentControls;
  private static Map oleObjectsChoiceControls;
  private static Map oleObjectControls;
  private static Map objectPrControls;
  private static Map anchorControls;
  private static Map tableStylesControls;
  private static Map dxfsControls;
  private static Map pivotCachesControls;
  /**
   * Target document; its header holds the workbook model, fonts, styles, theme and the picture
   * table that the handlers write into.
   */
  private Document document;
  /**
   * Supplies part bytes and relationship lookups for addPicture, loadImage and addDiagram.
   */
  OpcPackageReader packageReader;
  private static int counter;

  /**
   * Builds every control map and the named color table once per class, not once per reader.
   */
  private void initControlMaps() {
    synchronized (WorksheetReader.class) {
      // workbookControls doubles as the "already built" flag, so later calls return at once. The
      // class lock stops two threads from building the maps at the same time.
      if (workbookControls != null)
        return;

      // namedColors is rebuilt only here, inside the same guarded block, so it is created together
      // with the maps.
      initNamedColors();

      corePropertyControls = new HashMap();
      corePropertyControls.put("dc:creator", new AuthorControl());
      corePropertyControls.put("dc:description", new DescriptionControl());
      corePropertyControls.put("dc:keywords", new KeywordsControl());
      corePropertyControls.put("dc:subject", new SubjectControl());
      corePropertyControls.put("dc:title", new TitleControl());

      // The workbook maps below send the top-level children of the workbook part to their
      // handlers.
      emptyControls = new HashMap();
      workbookControls = new HashMap();
      workbookControls.put("x:workbookPr", new workbookPrControl());
      workbookControls.put("x:bookViews", new bookViewsControl());
      workbookControls.put("x:sheets", new sheetsControl());
      workbookControls.put("x:definedNames", new definedNamesControl());
      workbookControls.put("x:workbookProtection", new workbookProtectionControl());
      workbookControls.put("x:pivotCaches", new workbookPivotCachesControl());
      definedNameControls = new HashMap();
      definedNameControls.put("x:definedName", new definedNameControl());
      workbookViewControls = new HashMap();
      workbookViewControls.put("x:workbookView", new workbookViewControl());
      // x:dxf, x:tableStyle and x:tableStyleElement are registered here as well as under x:dxfs
      // and x:tableStyles, so they are handled at either nesting level.
      styleSheetControls = new HashMap();
      styleSheetControls.put("x:numFmts", new excel_numFmtsControl());
      styleSheetControls.put("x:fonts", new excel_fontsControl());
      styleSheetControls.put("x:fills", new excel_fillsControl());
      styleSheetControls.put("x:cellStyleXfs", new excel_cellStyleXfsControl());
      styleSheetControls.put("x:cellXfs", new excel_cellXfsControl());
      styleSheetControls.put("x:cellStyles", new excel_cellStylesControl());
      styleSheetControls.put("x:dxf", new excel_dxfControl());
      styleSheetControls.put("x:tableStyleElement", new tabStyleElement_Control());
      styleSheetControls.put("x:borders", new excel_bordersControl());
      styleSheetControls.put("x:colors", new colorsControl());
      styleSheetControls.put("x:tableStyle", new excel_tableStyleControl());
      styleSheetControls.put("x:dxfs", new excel_dxfsControl());
      styleSheetControls.put("x:tableStyles", new tabStyles_Control());
      // Each x:dxf under x:dxfs uses a new excel_dxfControl instance of the same class as the
      // stylesheet-level entry.
      dxfsControls = new HashMap();
      dxfsControls.put("x:dxf", new excel_dxfControl());
      // A differential format reuses the border, fill, numFmt and alignment handlers used for full
      // formats. Its font goes through excel_dxffontControl, which moves the finished font into
      // tableStyle.
      dxfControls = new HashMap();
      dxfControls.put("x:border", new excel_borderControl());
      dxfControls.put("x:fill", new excel_fillControl());
      // A patternFill directly under x:dxf uses the variant that writes only into tableStyle's
      // background, unlike the x:fill path.
      dxfControls.put("x:patternFill", new excel_patternFillStyleControl());
      dxfControls.put("x:font", new excel_dxffontControl());
      dxfControls.put("x:numFmt", new excel_numFmtControl());
      dxfControls.put("x:alignment", new excel_alignmentControl());
      tableStylesControls = new HashMap();
      tableStylesControls.put("x:tableStyle", new excel_tableStyleControl());
      tableStylesControls.put("x:tableStyleElement", new tabStyleElement_Control());
      numFmtsControls = new HashMap();
      numFmtsControls.put("x:numFmt", new excel_numFmtControl());
      fontsControls = new HashMap();
      fontsControls.put("x:font", new excel_fontControl());
      // These handlers all target the workbook's last added font. That is the workbook font for
      // x:fonts, and the temporary font that excel_dxffontControl adds for a differential format.
      fontControls = new HashMap();
      fontControls.put("x:sz", new excel_szControl());
      fontControls.put("x:color", new excel_colorControl());
      fontControls.put("x:name", new excel_nameControl());
      fontControls.put("x:family", new excel_styleSheet_familyControl());
      fontControls.put("x:charset", new excel_styleSheet_charsetControl());
      fontControls.put("x:b", new excel_bControl());
      fontControls.put("x:i", new excel_iControl());
      fontControls.put("x:strike", new excel_strikeControl());
      fontControls.put("x:u", new excel_uControl());
      fontControls.put("x:scheme", new excel_schemeControl());
      fillsControls = new HashMap();
      fillsControls.put("x:fill", new excel_fillControl());
      // fillControls and patternFillControls together decode a fill: patternType on x:patternFill,
      // then its fgColor and bgColor children.
      fillControls = new HashMap();
      fillControls.put("x:patternFill", new excel_patternFillControl());
      bordersControls = new HashMap();
      bordersControls.put("x:border", new excel_borderControl());
      // Each side handler writes into tableStyle's border when tableStyle is set, otherwise into
      // the workbook's last border. Diagonal ignores tableStyle, and horizontal and vertical are
      // dropped when it is null.
      borderControls = new HashMap();
      borderControls.put("x:left", new excel_leftControl());
      borderControls.put("x:top", new excel_topControl());
      borderControls.put("x:right", new excel_rightControl());
      borderControls.put("x:bottom", new excel_bottomControl());
      borderControls.put("x:vertical", new excel_verticalControl());
      borderControls.put("x:horizontal", new excel_horizontalControl());
      borderControls.put("x:diagonal", new excel_diagonalControl());
      borderSideControls = new HashMap();
      borderSideControls.put("x:color", new excel_border_colorControl());
      patternFillControls = new HashMap();
      patternFillControls.put("x:fgColor", new excel_fgColorControl());
      patternFillControls.put("x:bgColor", new excel_bgColorControl());
      xfsControls = new HashMap();
      xfsControls.put("x:xf", new excel_xfControl());
      xfControls = new HashMap();
      xfControls.put("x:alignment", new excel_alignmentControl());
      xfControls.put("x:protection", new protectionControl());
      cellStylesControls = new HashMap();
      cellStylesControls.put("x:cellStyle", new excel_cellStyleControl());
      colorsControls = new HashMap();
      colorsControls.put("x:indexedColors", new indexedColorsControl());
      indexedColorsControls = new HashMap();
      indexedColorsControls.put("x:rgbColor", new palette_rgbColorControl());
      // A shared string item holds either one plain x:t or rich runs x:r. The x:is inline string
      // handler pushes the same map.
      sharedStringsControls = new HashMap();
      sharedStringsControls.put("x:si", new siControl());
      siControls = new HashMap();
      siControls.put("x:t", new tControl());
      siControls.put("x:r", new rControl());
      // x:t inside a run uses the same tControl class as x:t directly under x:si.
      runControls = new HashMap();
      runControls.put("x:rPr", new rPrControl());
      runControls.put("x:t", new tControl());
      // Run-property handlers write into DocPos.currentChar, which rPrControl creates. They are
      // separate classes from the stylesheet font handlers, which write into the workbook's last
      // font.
      runPropertiesControls = new HashMap();
      runPropertiesControls.put("x:b", new bControl());
      runPropertiesControls.put("x:u", new uControl());
      runPropertiesControls.put("x:i", new iControl());
      runPropertiesControls.put("x:sz", new szControl());
      runPropertiesControls.put("x:color", new colorControl());
      runPropertiesControls.put("x:rFont", new fontControl());
      runPropertiesControls.put("x:family", new excel_familyControl());
      runPropertiesControls.put("x:charset", new charsetControl());
      // Only mc:Choice is registered under mc:AlternateContent in drawingAlternateContentControls.
      drawingControls = new HashMap();
      drawingControls.put("xdr:oneCellAnchor", new oneCellAnchorControl());
      drawingControls.put("xdr:twoCellAnchor", new excel_twoCellAnchorControl());
      drawingControls.put("mc:AlternateContent", new wsDr_AlternateContentControl());
      drawingAlternateContentControls = new HashMap();
      drawingAlternateContentControls.put("mc:Choice", new wsDr_ChoiceControl());
      // A one-cell anchor gives its size with xdr:ext instead of an xdr:to marker.
      oneCellAnchorControls = new HashMap();
      oneCellAnchorControls.put("xdr:from", new excel_fromControl());
      oneCellAnchorControls.put("xdr:ext", new extControl());
      oneCellAnchorControls.put("xdr:pic", new excel_picControl());
      oneCellAnchorControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
      twoCellAnchorControls = new HashMap();
      twoCellAnchorControls.put("xdr:from", new excel_fromControl());
      twoCellAnchorControls.put("xdr:to", new excel_toControl());
      twoCellAnchorControls.put("xdr:pic", new excel_picControl());
      twoCellAnchorControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
      fromMarkerControls = new HashMap();
      fromMarkerControls.put("xdr:col", new excel_xdr_colControl());
      fromMarkerControls.put("xdr:colOff", new excel_xdr_colOffControl());
      fromMarkerControls.put("xdr:row", new excel_xdr_rowControl());
      fromMarkerControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
      // Registers the same four marker handler classes as fromMarkerControls.
      toMarkerControls = new HashMap();
      toMarkerControls.put("xdr:col", new excel_xdr_colControl());
      toMarkerControls.put("xdr:colOff", new excel_xdr_colOffControl());
      toMarkerControls.put("xdr:row", new excel_xdr_rowControl());
      toMarkerControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
      picControls = new HashMap();
      picControls.put("xdr:nvPicPr", new excel_nvPicPrControl());
      picControls.put("xdr:blipFill", new excel_blipFillControl());
      nvPicPrControls = new HashMap();
      nvPicPrControls.put("xdr:cNvPr", new excel_cNvPrControl());
      blipFillControls = new HashMap();
      blipFillControls.put("a:blip", new excel_blipControl());
      graphicFrameControls = new HashMap();
      graphicFrameControls.put("a:graphic", new excel_graphicControl());
      graphicControls = new HashMap();
      graphicControls.put("a:graphicData", new excel_graphicDataControl());
      graphicDataControls = new HashMap();
      graphicDataControls.put("c:chart", new excel_chartControl());
      sheetsControls = new HashMap();
      sheetsControls.put("x:sheet", new sheetControl());
      // x:tablePart is registered both directly and under x:tableParts, so either layout records
      // the part id.
      worksheetControls = new HashMap();
      worksheetControls.put("x:sheetPr", new excel_sheetPrControl());
      worksheetControls.put("x:sheetViews", new excel_sheetViewsControl());
      worksheetControls.put("x:sheetFormatPr", new excel_sheetFormatPrControl());
      worksheetControls.put("x:cols", new excel_colsControl());
      worksheetControls.put("x:dimension", new dimensionControl());
      worksheetControls.put("x:sheetData", new excel_sheetDataControl());
      worksheetControls.put("x:hyperlinks", new excel_hyperlinksControl());
      worksheetControls.put("x:mergeCells", new excel_mergeCellsControl());
      worksheetControls.put("x:pageMargins", new excel_pageMarginsControl());
      worksheetControls.put("x:pageSetup", new excel_pageSetupControl());
      worksheetControls.put("x:headerFooter", new excel_headerFooterControl());
      worksheetControls.put("x:rowBreaks", new excel_rowBreaksControl());
      worksheetControls.put("x:colBreaks", new excel_colBreaksControl());
      worksheetControls.put("x:drawing", new excel_drawingControl());
      worksheetControls.put("x:oleObjects", new oleObjectsControl());
      worksheetControls.put("x:tablePart", new tablePartControl());
      worksheetControls.put("x:protectedRanges", new protectedRangesControl());
      worksheetControls.put("x:sheetProtection", new sheetProtectionControl());
      worksheetControls.put("x:tableParts", new tablePartsControl());
      tablePartsControls = new HashMap();
      tablePartsControls.put("x:tablePart", new tablePartControl());
      // OLE objects can arrive in two ways. A bare x:oleObject uses oleObject2007Control.
      // mc:AlternateContent, then mc:Choice, then x:oleObject uses oleObjectControl. Both push
      // oleObjectControls for x:objectPr.
      oleObjectsControls = new HashMap();
      oleObjectsControls.put("x:oleObject", new oleObject2007Control());
      oleObjectsControls.put("mc:AlternateContent", new oleObjects_AlternateContentControl());
      oleObjectsAlternateContentControls = new HashMap();
      oleObjectsAlternateContentControls.put("mc:Choice", new oleObjects_AlternateContent_ChoiceControl());
      oleObjectsChoiceControls = new HashMap();
      oleObjectsChoiceControls.put("x:oleObject", new oleObjectControl());
      oleObjectControls = new HashMap();
      oleObjectControls.put("x:objectPr", new objectPrControl());
      objectPrControls = new HashMap();
      objectPrControls.put("x:anchor", new oleObject_anchorControl());
      // OLE anchors reuse the drawing from/to handlers, so their markers are read the same way as
      // drawing markers.
      anchorControls = new HashMap();
      anchorControls.put("x:from", new excel_fromControl());
      anchorControls.put("x:to", new excel_toControl());
      // x:table and x:autoFilter both create tableStyleProps and set its cell range.
      // x:tableStyleInfo completes that object and hands it to the table.
      tableControls = new HashMap();
      tableControls.put("x:table", new tableControl());
      tableControls.put("x:autoFilter", new autoFilterControl());
      tableControls.put("x:tableStyleInfo", new tableStyleInfoControl());
      sheetViewsControls = new HashMap();
      sheetViewsControls.put("x:sheetView", new excel_sheetViewControl());
      sheetViewControls = new HashMap();
      sheetViewControls.put("x:pane", new excel_paneControl());
      sheetPrControls = new HashMap();
      sheetPrControls.put("x:pageSetUpPr", new excel_pageSetUpPrControl());
      colsControls = new HashMap();
      colsControls.put("x:col", new excel_colControl());
      sheetDataControls = new HashMap();
      sheetDataControls.put("x:row", new rowControl());
      hyperlinksControls = new HashMap();
      hyperlinksControls.put("x:hyperlink", new excel_hyperlinkControl());
      mergeCellsControls = new HashMap();
      mergeCellsControls.put("x:mergeCell", new mergeCellControl());
      headerFooterControls = new HashMap();
      headerFooterControls.put("x:oddHeader", new oddHeaderControl());
      headerFooterControls.put("x:evenHeader", new evenHeaderControl());
      headerFooterControls.put("x:firstHeader", new firstHeaderControl());
      headerFooterControls.put("x:oddFooter", new oddFooterControl());
      headerFooterControls.put("x:evenFooter", new evenFooterControl());
      headerFooterControls.put("x:firstFooter", new firstFooterControl());
      rowBreaksControls = new HashMap();
      rowBreaksControls.put("x:brk", new row_brkControl());
      colBreaksControls = new HashMap();
      colBreaksControls.put("x:brk", new col_brkControl());
      // A row holds x:c cells. A cell holds a formula x:f, an inline string x:is or a value x:v.
      rowControls = new HashMap();
      rowControls.put("x:c", new cControl());
      cellControls = new HashMap();
      cellControls.put("x:f", new fControl());
      cellControls.put("x:is", new isControl());
      cellControls.put("x:v", new vControl());
      pivotCachesControls = new HashMap();
      pivotCachesControls.put("x:pivotCache", new pivotCacheControl());
    }
  }

  /**
   * Load all of this theme's images into the document.
   *
   * @param theme the theme to get images for.
   */
  public void loadThemeImages(Theme theme) {
    // With no theme, or a theme without a relationships file, nothing is loaded.
    if (theme == null)
      return;
    if (theme.getRelsFile() == null)
      return;
    // Only image relationships are loaded. Any other relationship type goes to Checks.unexpected
    // and is skipped.
    for (Relationship rel : (Collection<Relationship>) theme.getRelsFile().values()) {
      if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
        // addPicture removes duplicates, so an image shared by several relationships is added only
        // once.
        addPicture(rel.getTarget());
      } else {
        Checks.unexpected();
      }
    }
  }

  /**
   * Turns a relationship target that is relative to xl/ into a package part name, then adds that
   * part's bytes as a document picture once.
   */
  private void addPicture(String sfile) {
    // Target="../media/image1.png" - strip the leading relative part
    int idx = sfile.lastIndexOf("../");
    // lastIndexOf keeps only what follows the final "../". For example, "../media/image1.png"
    // becomes "media/image1.png" and then "xl/media/image1.png", and "../../media/x.png" becomes
    // "media/x.png".
    if (idx != -1)
      sfile = sfile.substring(idx + 3);
    String file = "xl/" + sfile;

    // check to see if we have already done it
    if (pictureIds.containsKey(file))
      return;

    // The picture type is chosen from the file name, and the id returned by the header is stored
    // under the full part name so a repeat call returns early.
    byte[] i = packageReader.getPartContents(file);
    idx = file.indexOf('.');
    final String ext = idx == -1 ? file : file.substring(0, idx);
    final int id = document.getHeader().addPicture(file, HtmlImage.stringToTypeNoError(file), i);
    pictureIds.put(file, new Integer(id));
  }

  // add in all the attributes of the xml element into the Word element.
  private static void copyAttributes(XmlAttributes atts, XmlElement node) {
    // Copies the attributes in index order, keeping their qualified names, each as a new
    // XmlAttribute. An empty attribute list adds nothing.
    for (int i = 0; i < atts.getCount(); i++) {
      XmlAttribute att = new XmlAttribute(atts.getQNameAt(i), atts.getValueAt(i));
      node.addAttribute(att);
    }
  }

  /**
   * Keys are lowercase names. Dashed and undashed spellings map to the same RGB value. For example
   * "dark-blue", "darkblue" and "navy" are all (0, 0, 128), and "gray" and "dark-gray" share (128,
   * 128, 128). Each call replaces the whole map.
   */
  private static void initNamedColors() {
    namedColors = new HashMap();
    namedColors.put("black", new ColorAttributes(0, 0, 0));
    namedColors.put("blue", new ColorAttributes(0, 0, 255));
    namedColors.put("cyan", new ColorAttributes(0, 255, 255));
    namedColors.put("green", new ColorAttributes(0, 255, 0));
    namedColors.put("magenta", new ColorAttributes(255, 0, 255));
    namedColors.put("red", new ColorAttributes(255, 0, 0));
    namedColors.put("yellow", new ColorAttributes(255, 255, 0));
    namedColors.put("white", new ColorAttributes(255, 255, 255));

    namedColors.put("dark-blue", new ColorAttributes(0, 0, 128));
    namedColors.put("darkblue", new ColorAttributes(0, 0, 128));
    namedColors.put("dark-cyan", new ColorAttributes(0, 128, 128));
    namedColors.put("darkcyan", new ColorAttributes(0, 128, 128));
    namedColors.put("dark-green", new ColorAttributes(0, 128, 0));
    namedColors.put("darkgreen", new ColorAttributes(0, 128, 0));
    namedColors.put("dark-magenta", new ColorAttributes(128, 0, 128));
    namedColors.put("darkmagenta", new ColorAttributes(128, 0, 128));
    namedColors.put("dark-red", new ColorAttributes(128, 0, 0));
    namedColors.put("darkred", new ColorAttributes(128, 0, 0));
    namedColors.put("dark-yellow", new ColorAttributes(128, 128, 0));
    namedColors.put("darkyellow", new ColorAttributes(128, 128, 0));
    namedColors.put("dark-gray", new ColorAttributes(128, 128, 128));
    namedColors.put("darkgray", new ColorAttributes(128, 128, 128));
    namedColors.put("light-gray", new ColorAttributes(192, 192, 192));
    namedColors.put("lightgray", new ColorAttributes(192, 192, 192));
    namedColors.put("silver", new ColorAttributes(192, 192, 192));
    namedColors.put("gray", new ColorAttributes(128, 128, 128));
    namedColors.put("maroon", new ColorAttributes(128, 0, 0));
    namedColors.put("purple", new ColorAttributes(128, 0, 128));
    namedColors.put("fuchsia", new ColorAttributes(255, 0, 255));
    namedColors.put("lime", new ColorAttributes(0, 255, 0));
    namedColors.put("olive", new ColorAttributes(128, 128, 0));
    namedColors.put("navy", new ColorAttributes(0, 0, 128));
    namedColors.put("teal", new ColorAttributes(0, 128, 128));
    namedColors.put("aqua", new ColorAttributes(0, 255, 255));
  }

  // registers the built-in styles with their style type numbers
  private void addDefaultStyles() {
    // Style type numbers run 1 to 4 in the order these built-in names are registered.
    registerStyle("Normal", 1);
    registerStyle("DefaultParagraphFont", 2);
    registerStyle("TableNormal", 3);
    registerStyle("NoList", 4);
  }

  /**
   * Handles an inline string in a cell by reading its content with the same handlers as a shared
   * string item.
   */
  private static class isControl extends XlsxControl {

    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) {
      // Pushing siControls lets x:t and x:r inside x:is be parsed exactly as inside x:si.
      reader.pushControls(WorksheetReader.siControls);
      // the cell holds an inline string
      reader.currentCell().inlineString = true;
    }
  }

  /**
   * Pushes anchorControls so the x:from and x:to markers of an OLE object anchor are read by the
   * drawing marker handlers.
   */
  private static class oleObject_anchorControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      reader.pushControls(WorksheetReader.anchorControls);
    }
  }

  /**
   * Stores the r:id of x:objectPr separately from the r:id of the enclosing x:oleObject, then
   * opens x:anchor.
   */
  private static class objectPrControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      reader.objectPrRelId = atts.getValue("r:id");
      reader.pushControls(WorksheetReader.objectPrControls);
    }
  }

  /**
   * Used for x:oleObject inside mc:Choice. It does not save state itself, because the enclosing
   * alternate-content handler has already done so.
   */
  private static class oleObjectControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      reader.oleObjectRelId = atts.getValue("r:id");
      reader.pushControls(WorksheetReader.oleObjectControls);
    }
  }

  private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      reader.pushControls(WorksheetReader.oleObjectsChoiceControls);
    }
  }


  /**
   * Brackets a whole alternate-content OLE element: saveState when it starts, restoreState when it
   * ends.
   */
  private static class oleObjects_AlternateContentControl extends XlsxControl {

    @Override
    public void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException {
      WorksheetReader.saveState(reader);
      reader.pushControls(WorksheetReader.oleObjectsAlternateContentControls);
    }

    @Override
    void endElement(WorksheetReader reader, String element) throws TinyException, WordMLException {
      WorksheetReader.restoreState(reader);
    }
  }

  /**
   * Used for an x:oleObject with no alternate-content wrapper, so it pairs saveState and
   * restoreState itself around its own element.
   */
  private static class oleObject2007Control extends XlsxControl {

    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      WorksheetReader.saveState(reader);
      reader.oleObjectRelId = atts.getValue("r:id");
      reader.pushControls(WorksheetReader.oleObjectControls);
    }

    @Override
    void endElement(WorksheetReader reader, String element) throws TinyException, WordMLException {
      WorksheetReader.restoreState(reader);
    }
  }

  /**
   * Keeps x:sheetProtection as raw XML. Capture starts at the start tag and finishes at the end
   * tag, and the captured text becomes the sheet's protection value.
   */
  private static class sheetProtectionControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException {
      try {
        // An IOException from the capture is wrapped in a WordMLException carrying code 2, the
        // part name and the current line number.
        reader.xmlCapture.start();
      } catch (IOException e) {
        throw new WordMLException(e, 2, reader.getPartName(), reader.lineNumber);
      }
    }

    @Override
    void endElement(WorksheetReader reader, String element) throws TinyException, WordMLException {
      try {
        // finish must follow the start call made in onStart. The captured string is stored on the
        // current sheet as it stands.
        reader.currentSheet.getSheetProtection().setValue(reader.xmlCapture.finish());
      } catch (IOException e) {
        throw new WordMLException(e, 2, reader.getPartName(), reader.lineNumber);
      }
    }
  }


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
	/**
	 * Differential formats collected from the stylesheet.
	 */
	public ArrayList dxfStyles;
	/**
	 * When not null, the fill, border, font and color handlers write into this table style instead
	 * of the workbook's last fill, border or font.
	 */
	public TableStyle tableStyle;
	/**
	 * initDrawing starts a fragment on this handler before each new drawing object.
	 */
	private XmlSaxHandler cellSource;
	/**
	 * Passed as the constructor argument of each ElementObject made in initDrawing.
	 */
	private int fillCount;
	private ElementWorksheet worksheet;
	private ElementTable sheet;
	private ArrayList styles;
	private Border border;
	private ElementBlock blockElement;
	private ElementPict currentPicture;
	/**
	 * Set by initDrawing and filled in while an anchor is read. addDiagram attaches a diagram to
	 * it, and layoutDrawing sizes and places it.
	 */
	private ExcelDrawing currentDrawing;
	private String zIndex;
	// picture indexes by media part name.
	private Map imageIds;
	private List pending;
	private int errorCode;
	private ElementObject lastObject;
	/**
	 * Measures characters of the normal font.
	 */
	private static TextMeasurer measurer = new TextMeasurer(0);
	/**
	 * Parallel tables of the same length. In closestStyleIndex, entry i of allStructures is
	 * compared with a width and entry i of cellTypes with a height.
	 */
	private static final int[] allStructures = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
	private static final int[] cellTypes = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};
	/**
	 * Holds one anchored picture while its anchor is read. topLeft is the start cell (x column, y
	 * row). size holds the end cell and offset the position inside that end cell. layoutDrawing
	 * reads all three.
	 */
	private static class ExcelDrawing {
		public ElementPict picture;
		public PointInt topLeft;
		public PointInt size;
		public PointInt offset;
		public String name;
		ElementDrawing drawing;

		/**
		 * topLeft, size and offset all start at (0, 0). layoutDrawing treats a zero size together
		 * with a zero offset as "no end anchor" and derives the end from the picture size.
		 */
		public ExcelDrawing() {
			picture = new ElementPict();
			// Horizontal and vertical position-relative values are both set to 2, and left/right
			// padding to 0, on the default picture.
			picture.getPositionHorizontalRelative().setValue((byte) 2);
			picture.getPositionVerticalRelative().setValue((byte) 2);

			picture.getPadding().getLeft().setValue(0);
			picture.getPadding().getRight().setValue(0);

			topLeft = new PointInt(0, 0);
			size = new PointInt(0, 0);
			offset = new PointInt(0, 0);
			drawing = null;
		}
	}
	/**
	 * Adds a default paragraph style of the given type only when the header has none yet. The font
	 * size is 20 for regions 0 and 2, and the font is the header's default ASCII font.
	 */
	private void addDefaultStyle(String name, int styleType) {
		if (document().getHeader().getDefStyle(styleType) == null) {
			ParaStyle style = new ParaStyle(document());
			Checks.trap();
			style.setName(name);
			style.setStyleType(styleType);
			style.setDefaultStyle(true);
			style.setLegit();
			Checks.trap(style.getChar().getFontSizeByRegion(0).getValue() != 20);
			style.getChar().getFontSizeByRegion(0).setValue(20);
			style.getChar().getFontSizeByRegion(2).setValue(20);
			// The font name comes from the header's default character properties. If the header
			// has no FontAttributes for it, importFont creates one before the style refers to it
			// by name.
			String wanted = document.getHeader().getCharProps().getFont().getAscii().getValue();
			Checks.trap(wanted == null);
			FontAttributes font = document.getHeader().getFont(wanted);
			if (font == null)
				font = importFont(this, wanted);
			style.getChar().getFont().getAscii().setValue(font.getName());
			document().getHeader().addStyle(style);
		}
	}
	/**
	 * Picks the font region index for text s in a character run, preferring a region whose font is
	 * actually set. tControl stores the result as the run's charset.
	 */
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
		// A region 0 shortcut is used when the run is left-to-right, its east Asian font has one
		// particular name, and its ASCII and hAnsi fonts are equal. Otherwise LocaleUtil.regionFor
		// picks the region from the text. The chosen region is kept only when it names a non-empty
		// font.
		if (charElement.getFont().getFont(idx).getValue() != null && charElement.getFont().getFont(idx).getValue().length() > 0)
			return idx;
		// Fallbacks in order: ASCII font set returns 0, then hAnsi font set returns 1, otherwise
		// the region index is returned unchanged. For example, if regionFor gives 2 with an empty
		// region-2 font but a non-empty ASCII font, the result is 0.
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

			// Parses the diagram XML as UTF-8 and takes the first dgm:relIds element anywhere in
			// it.
			XmlElement2 el = (XmlElement2)XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8"))).selectSingleNs("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
			// Each of the four relationship ids (r:dm, r:lo, r:qs, r:cs) is resolved into the
			// header through the same resolver. When relIds is absent, none of them is resolved.
			if (el != null) {
				relIds.resolve(el.getAttributeValueNs("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
				relIds.resolve(el.getAttributeValueNs("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
				relIds.resolve(el.getAttributeValueNs("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
				relIds.resolve(el.getAttributeValueNs("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
			}

			// currentDrawing must already exist, from initDrawing. The resolver's drawing gets the
			// raw XML and the whole ExcelDrawing is appended to styles.
			currentDrawing.drawing = relIds.getDrawing();
			currentDrawing.drawing.setXmlDrawing(xml);
			styles.add(currentDrawing);
		} catch (UnsupportedEncodingException e) {
			// The Java platform must support UTF-8, so this branch exists only because
			// getBytes(String) declares the checked exception.
			throw new TinyException(e);
		}
	}
	/**
	 * Resolves an image relationship to a picture id and points currentPicture at it. It returns
	 * the id, or -1 when the part has no bytes.
	 */
	private int loadImage(String rId, boolean isDrawing) {

		// isDrawing selects the drawing's relationships instead of the current part's. The target
		// is joined onto "xl/media/", so "image1.png" becomes "xl/media/image1.png".
		String nm = FileUtils.joinPath("xl/media/", ((isDrawing == true) ? packageReader.getDrawingRelationship(rId) : packageReader.getRelationship(rId)).getTarget());

		// A cache hit fills in currentPicture from the stored id without reading the part again.
		if (imageIds.containsKey(nm)) {
			currentPicture.set_rId(rId);
			currentPicture.setImageIndex((Integer)imageIds.get(nm));
			currentPicture.setLegit(true);
			return (Integer)imageIds.get(nm);
		}

		byte[] dta = packageReader.getPartContents(nm);
		// When the part has no bytes, -1 is returned and currentPicture is left unchanged.
		if (dta == null) {
			Checks.trap();
			return -1;
		}

		// The extension may be changed to match the image bytes before the picture is added. The
		// cache entry is stored under that adjusted name.
		nm = ImageHandler.ensureCorrectExtension(nm, dta);
        int imgid = document.getHeader().addPicture(nm, HtmlImage.stringToTypeNoError(nm), dta);
		imageIds.put(nm, new Integer(imgid));

		currentPicture.set_rId(rId);
		currentPicture.setImageIndex(imgid);
		currentPicture.setLegit(true);
		return imgid;
	}
	private static void assignFromStyle(String val, BoolProperty destination) {
		// A null value leaves the destination property as it was.
		if (val != null)
			destination.setValue(OfficeMLReader.toBool(val));
	}
	// starts reading a border and applies its style attribute.
	private void applyBorder(OfficeMLReader.OfficeMLAttributes pa, Border br) {
		// The element map and the current border are set before the style check, so a border with
		// no style attribute still has its children routed.
		setElementMap(borderElements);
		border = br;
		String val = pa.getValue("style");
		if (val == null)
			return;

		// Any named style gets type 1 and its value stored. Widths are thin 19, thick 57, and 29
		// for any other name except double. For example, "medium" gives width 29, and "double"
		// changes only the type, to 4.
		br.setType(1);
		br.getVal().setValue(val);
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
		// Without a normal cell style, the default 111.5 is returned.
		XlsCellStyle style = ewb.getNormalCellStyle();
		if (style != null) {
			// The font comes from the cell format whose index is the normal style's id. The stored
			// size is halved before measuring, and the measured "0" width is multiplied by 20. For
			// example, a measure of 7 gives 140.
			XlsFont xf = ewb.getFont(ewb.getCellFormat(style.getId()).getFont().getValue());
			try {
				// Any exception from measuring keeps the 111.5 default.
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
		// Same lookup as normalCharWidth, but it measures a space and falls back to 49.72.
		float stdCharWidth = 49.72f;
		XlsCellStyle style = ewb.getNormalCellStyle();
		if (style != null) {
			XlsFont xf = ewb.getFont(ewb.getCellFormat(style.getId()).getFont().getValue());
			try {
				stdCharWidth = measurer.measureWidth(xf.getFont().getName(), xf.getSize().getValue() / 2f, xf.getFont().getFamily(), 0, " ", false) * 20f;
				// !(x > 0) also catches NaN, so a zero, negative or NaN measurement falls back to
				// the default.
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
		// The page header starts with one paragraph holding a center tab at half the text width
		// and a right tab at the full width. Sections are reached by adding tab elements.
		PageHeader ph = new PageHeader(document);
		ph.setFirst(true);
		ElementPara para = (ElementPara)ph.getBody().getHead();
		para.getProps().getTabs().addTab(worksheet.getTextWidth() / 2, 'c', ' ');
		para.getProps().getTabs().addTab(worksheet.getTextWidth(), 'r', ' ');
		ElementChar ec = (ElementChar)para.getElementBody().getHead();
		// state is -1 before any section, 0 left, 1 center and 2 right. It only moves forward, so
		// "&C" after "&R" adds no tab.
		int state = -1;
		int last = 0;
		// Trace of "&LLeft&RPage &P": &L sets state 0; "Left" is emitted; &R adds a right tab
		// (state 2); "Page " is emitted; &P adds a page field; no '&' remains, so the loop ends
		// with last equal to the length.
		while (true) {
			int pos = s.indexOf('&', last);
			Checks.trap(pos >= s.length()-1);
			if (state == -1) {
				// Text that does not begin with &L, &C or &R is centered, as is text with no '&'
				// at all: a center tab and a fresh character run are added first.
				if (pos != 0 || (s.length() > 1 && s.charAt(1) != 'L' && s.charAt(1) != 'C' && s.charAt(1) != 'R')) {
					ph.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
					ph.addBody(ec = new ElementChar(para));
					state = 1;
				}
			}
			// The loop ends when no '&' remains or the '&' is the last character. Any remaining
			// text is appended after the loop.
			if (pos == -1 || pos >= s.length()-1)
				break;
			// Literal text between codes is emitted, then a new ElementChar copied from ec is
			// started, so later formatting codes affect only what follows.
			if (last < pos) {
				if (state == -1) {
					ph.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
					state = 1;
				}
				ph.addBody(new ElementText(s.substring(last, pos)));
				ph.addBody(ec = new ElementChar(ec));
			}
			boolean found = false;
			// pos advances past the code, usually by 2. A recognized code sets found, which stops
			// the font-size check below.
			switch (s.charAt(pos + 1)) {
				// &L only records the left section. No tab is needed because the paragraph starts
				// at the left.
				case 'L':
					if (state < 0)
						state = 0;
					found = true;
					pos += 2;
					break;
				// &C and &R each add their tab and a new character run built from the paragraph,
				// not from ec, so formatting set before the switch is not copied into the new
				// section.
				case 'C':
					if (state < 1) {
						ph.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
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
				// Page and page-count fields get "1" as their initial result text.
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
				// Date and time become PRINTDATE fields with fixed format switches and fixed
				// placeholder results.
				case 'D':
					ElementFieldPrintDate date = new ElementFieldPrintDate(true, "PRINTDATE  \\@ " + "\"M/d/yyyy\"  \\* MERGEFORMAT", null);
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
				// &A inserts the worksheet name as plain text at the time of conversion.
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
				// The formatting codes change ec in place. &U sets underline type 1 and &E type 2.
				// &S toggles strike-through between 0 and 1.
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
				// &X toggles vertical alignment between 1 and 0. &Y sets 2, or 0 when the value is
				// 1.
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
				// &K reads the next six characters as the color and skips eight characters in
				// total.
				case 'K':
					Checks.trap();
					ec.getForeColor().setValue(s.substring(pos + 2, pos + 8));
					found = true;
					pos += 8;
					break;
				// &"Name,Style" sets the font and style. pos moves past the closing quote.
				case '"': {
					int end = s.indexOf('"', pos + 2);
					String ss = s.substring(pos + 2, end).trim();
					String fontName = null;
					String style = null;
					int c = ss.indexOf(',');
					if (c != -1) {
						style = ss.substring(c + 1);
						fontName = ss.substring(0, c).trim();
						// A font part of length 0 or 1, as in "-,Bold", is dropped and only the
						// style is applied.
						if (fontName.length() <= 1)
							fontName = null;
					} else
						fontName = ss;
					// A font not yet known to the header is imported first, so the run refers to
					// the header's registered name.
					if (fontName != null) {
						FontAttributes fa = document.getHeader().getFont(fontName);
						if (fa == null) {
							fa = new FontAttributes();
							fa.setName(fontName);
							fa = document.getHeader().addImportFont(fa);
						}
						ec.getFont().getAscii().setValue(fa.getName());
					}
					// Style matching ignores case. Only regular, bold, italic and bold italic are
					// recognized; any other style text is ignored.
					if (style != null) {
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
				// An unknown code advances only past the '&'. Its character then either starts a
				// font size or becomes part of the next literal text.
				default:
					pos += 1;
					break;
			}
			// an unknown code may be a font size
			if (!found && Character.isDigit(s.charAt(pos))) {
				// For example, "&12" reads the digits "12" and stores 24, twice the number, as the
				// font size.
				int end = pos + 1;
				while (end < s.length() && Character.isDigit(s.charAt(end)))
					++end;
				ec.getFontSizeByRegion(0).setValue(Integer.parseInt(s.substring(pos, end)) * 2);
				pos = end;
			}
			last = pos;
		}
		// Text after the last code is appended as-is.
		if (last < s.length())
			ph.addBody(new ElementText(s.substring(last)));
		// Trailing ElementChar runs with nothing after them are removed, so the body ends with
		// content.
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
		// Ties keep the earlier entry because only a strictly smaller difference replaces best.
		int best = 1;
		int bestFit = Integer.MAX_VALUE;
		for (int i = 0; i < cellTypes.length; ++i) {
			// The distance is |w − width| + |h − height|. An exact match returns at once. For
			// example, w=11906, h=16838 matches entry 8 exactly and returns 9.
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
	/**
	 * Returns the paragraph body of the drawing's top-left cell, creating a paragraph and start
	 * character there when the cell has none.
	 */
	private ElementList cellBody(ExcelDrawing curDrawing) {
		ElementRow row = sheet.getRow(curDrawing.topLeft.y);
		ElementCell col = row.getCell(row.getColIndex(curDrawing.topLeft.x));
		ElementList lst = col.getBody();
		// Only in this create case are currentPos().para and startChar replaced, so later text
		// goes into the new paragraph.
		if (lst.size() == 0 || !(lst.getHead() instanceof ElementPara)) {
			currentPos().para = new ElementPara(document.getHeader());
			col.addBody(currentPos().para);
			currentPos().startChar = new ElementChar(currentPos().para);
			currentPos().para.getElementBody().addLinked(currentPos().startChar);
		}
		lst = ((ElementPara)col.getBody().getHead()).getElementBody();
		return lst;
	}
	/**
	 * Converts between the picture's size and its end anchor. When there is no end anchor it
	 * computes the end cell and offset from the size; otherwise it computes the size from the span
	 * between anchors. It then shifts the picture by the start cell's padding.
	 */
	private void layoutDrawing(ExcelDrawing curDrawing) {
		ElementTable table = sheet;
		currentPos().table = table;

		// no end anchor - derive it from the size of the picture.
		if (curDrawing.size.isZero() && curDrawing.offset.isZero()) {
			// Although named w, this is the picture height. It is walked down the rows: each full
			// row height is subtracted and counted in size.y, and the remainder that fits inside a
			// row becomes offset.y.
			int w = curDrawing.picture.getHeight().getValue();
			curDrawing.size = new PointInt(curDrawing.topLeft);
			curDrawing.offset = new PointInt();
			int row = curDrawing.topLeft.y;
			while (true) {
				// The row must exist before its height is read. A zero height falls back to the
				// worksheet's default row height, and the absolute value of each height is used.
				ensureRowCount(row + 1);
				int width = Math.abs(table.getRow(row).getProps().getHeight().getValue());
				if (width == 0)
					width = worksheet.getHeight().getValue();
				// For example, height 500 over rows of 300: row 0 leaves 200 and size.y becomes
				// topLeft.y+1; then 200 < 300, so offset.y is 200.
				if (w < width) {
					curDrawing.offset.y = w;
					break;
				}
				curDrawing.size.y += 1;

				w -= width;
				++row;
			}
			// The picture width is walked across the columns in the same way. Columns past the
			// worksheet's column count count as 1057 wide.
			int h = curDrawing.picture.getWidth().getValue();
			int col = curDrawing.topLeft.x;
			while (true) {
				ensureColCount(col + 1);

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
			// Rows and columns up to the end anchor are created before their heights and widths
			// are read.
			ensureRowCount(curDrawing.size.y + 1);
			ensureColCount(curDrawing.size.x + 1);

			// The height is the end offset minus the start top plus the full rows from topLeft.y
			// up to, but not including, the end row, with a minimum of 1. For example, top 0,
			// offset 100 and two 300 rows give 700.
			int h = curDrawing.offset.y - curDrawing.picture.getTop().getValue();
			for (int i = curDrawing.topLeft.y; i < curDrawing.size.y; ++i) {
				int width = Math.abs(table.getRow(i).getProps().getHeight().getValue());
				if (width == 0)
					width = worksheet.getHeight().getValue();
				h += width;
			}
			curDrawing.picture.getHeight().setValue(Math.max(h, 1));

			// The width is summed the same way over columns and scaled by 0.9389, then truncated.
			// For example, offset 50 plus one 1000-wide column gives (int)(1050 × 0.9389) = 985.
			h = curDrawing.offset.x - curDrawing.picture.getLeft().getValue();
			for (int i = curDrawing.topLeft.x; i < curDrawing.size.x; ++i) {
				int width = (i < worksheet.getNumCols()) ? worksheet.getCol(i).getWidth() : 1057;
				h += width;
			}
			curDrawing.picture.getWidth().setValue(Math.max((int)(h * 0.9389F), 1));
		}

		// offset the picture by the padding of its cell.
		ElementRow row = sheet.getRow(curDrawing.topLeft.y);
		ElementCell col = row.getCell(row.getColIndex(curDrawing.topLeft.x));
		// Subtracting the cell's left and top padding moves the picture so its position is
		// relative to the cell edge instead of the padded content.
		curDrawing.picture.getLeft().setValue(curDrawing.picture.getLeft().getValue() - col.getProps().getPadding().getLeft().getValue());
		curDrawing.picture.getTop().setValue(curDrawing.picture.getTop().getValue() - col.getProps().getPadding().getTop().getValue());
	}
	/**
	 * Starts a fresh drawing object. One ElementObject becomes lastObject, currentPicture,
	 * currentDrawing's picture and blockElement, so changes through any of these reach the same
	 * object.
	 */
	private static void initDrawing(WorksheetReader r) throws WordMLException {
		try {
			// An IOException from starting the fragment is wrapped with code 2, the reader
			// description and errorCode.
			r.cellSource.startFragment();
		} catch (IOException e) {
			throw new WordMLException(e, 2, r.description(), r.errorCode);
		}
		r.currentDrawing = new ExcelDrawing();
		r.lastObject = new ElementObject(r.fillCount);
		r.currentPicture = r.lastObject;
		r.currentDrawing.picture = r.lastObject;
		// The object gets z-index 1 and wrap value 110 before its anchor is read.
		r.blockElement = r.lastObject;
		r.blockElement.getzIndex().setValue(1);
		r.blockElement.getWrap().setValue((byte) 110);
	}

	private static Map elementMap;
	private static Map dxfFontControls;
	private static Map cellStyleXfsControls;
	private static Map handlerMap;
	private static Map lookupMap;
	private static Map nameMap;
	private static Map valueMap;
	private static Map indexMap;
	private static Map keyMap;
	private static Map entryMap;
	private static Map tableMap;
	private static Map codeMap;
	private static Map typeMap;
	private static Map propertyMap;
	private boolean flag;
	/**
	 * Deque of elements kept on the reader.
	 */
	private ElementDeque elementDeque = new ElementDeque();
	/**
	 * Logger for this class
	 */
	private static Logger log = Logger.getLogger(WorksheetReader.class);
	/**
	 * Counts the sheets added by sheetControl. A skipped sheet takes this count as its removed
	 * index.
	 */
	private int size;
	private int count = 0;
	private int index = -1;
	private FontAttributes fontAttributes;
	/**
	 * Target of excel_border_colorControl. It must point at the side being read before that side's
	 * x:color arrives.
	 */
	private Border currentBorder;
	/**
	 * True only between the start and end of x:cellStyleXfs, where the same xf handlers serve both
	 * style xfs and cell xfs.
	 */
	private boolean inCellStyleXfs;
	private ElementBlock elementBlock;
	private float factor = 111.5F;
	private static Map mappingTable;
	/**
	 * A class representing what to do on an element.
	 */
	private static class XlsxControl {
		/**
		 * What we do on a start tag.
		 */
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
		}

		/**
		 * What we do on characters.
		 */
		void handleText(WorksheetReader reader, String namespaceURI, String ch) throws WordMLException {
		}

		/**
		 * What we do on an end tag.
		 */
		void endElement(WorksheetReader reader, String namespaceURI) throws TinyException, WordMLException {
		}
	}
	/**
	 * Marks the cell-style xf section so xf entries there can be told apart from cell xfs.
	 */
	private static class excel_cellStyleXfsControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.inCellStyleXfs = true;
			reader.pushControls(xfsControls);
		}
		@Override
		void endElement(WorksheetReader reader, String namespaceURI) throws TinyException, WordMLException {
			// Clearing on the end tag means xfs read afterwards, such as x:cellXfs, see false.
			reader.inCellStyleXfs = false;
		}
	}
	/**
	 * Reads a border side color. A theme index wins over rgb, and a missing or empty value of both
	 * leaves the color untouched.
	 */
	private static class excel_border_colorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// For theme colors, the theme RGB, the index string and any tint are stored, then
			// calculateColor derives the final color from the theme.
			String val = atts.getValue("theme");
			if ((val != null) && (val.length() > 0)) {
				int idx = Integer.parseInt(val);
				RgbColor rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				reader.currentBorder.getColor().setValue(rgb);
				reader.currentBorder.getColor().getThemeColor().setValue(val);
				val = atts.getValue("tint");
				if (val != null) {
					reader.currentBorder.getColor().setXlsxThemeTint(val);
				}
				reader.currentBorder.getColor().calculateColor(reader.document.getHeader().getTheme());
			} else {
				val = atts.getValue("rgb");
				if ((val == null) || (val.length() == 0))
					return;

				// Only the last six hex digits are kept. For example, "FF00FF00" becomes "00FF00"
				// and is parsed as "0x00FF00".
				if (val.length() > 6)
					val = val.substring(val.length() - 6);
				RgbColor color = new RgbColor("0x" + val);
				reader.currentBorder.getColor().setValue(color);
			}
		}
	}
	/**
	 * The diagonal always goes to the workbook's last border, even inside a table style.
	 */
	private static class excel_diagonalControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getDiagonal());
		}
	}
	/**
	 * Horizontal and vertical borders are read only inside a table style; otherwise they are
	 * ignored.
	 */
	private static class excel_horizontalControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getHorizontal());
		}
	}
	private static class excel_verticalControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getVertical());
		}
	}
	/**
	 * The bottom, right, top and left handlers all choose tableStyle's border when it is set,
	 * otherwise the workbook's last border.
	 */
	private static class excel_bottomControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getBottom());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getBottom());
		}
	}
	private static class excel_rightControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getRight());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getRight());
		}
	}
	private static class excel_topControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getTop());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getTop());
		}
	}
	private static class excel_leftControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getLeft());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getLeft());
		}
	}
	/**
	 * Adds a workbook border whether or not tableStyle is set. The side handlers pick their own
	 * target.
	 */
	private static class excel_borderControl extends XlsxControl {
		/**
		 * When we start a new border, add a new border to the workbook to set items on.
		 *
		 * @param atts Attributes associated with an element.
		 */
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.getDocument().getHeader().getWorkbook().addBorder();
			reader.pushControls(borderControls);
		}
	}
	private static class excel_bordersControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(bordersControls);
		}
	}
	/**
	 * Background color precedence: rgb first, then a palette index, then a theme index. An unknown
	 * palette index falls through to the theme attribute.
	 */
	private static class excel_bgColorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// An rgb value is written to both the workbook's last fill and, when set, the table
			// style background. Only the workbook fill is recalculated here.
			String sVal = atts.getValue("rgb");
			if ((sVal != null) && (sVal.length() > 0)) {
				if (sVal.length() > 6)
					sVal = sVal.substring(sVal.length() - 6);
				RgbColor color = new RgbColor("0x" + sVal);
				reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(color);
				if (reader.tableStyle != null)
					reader.tableStyle.getBackground().getColorBackground().setValue(color);
				reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
				return;
			}

			// A known palette index is stored both as index and as RGB on the last fill.
			sVal = atts.getValue("indexed");
			if (sVal != null) {
				int idx = Integer.parseInt(sVal);
				RgbColor rgb = reader.getDocument().getHeader().getWorkbook().getPalette(idx);
				if (rgb != null) {
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setIndex(idx);
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
					reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
					return;
				}
				// unknown palette index, fall through to the theme attribute
				Checks.trap();
			}

			// A theme color stores the RGB, the index string and any tint on the last fill, and on
			// the table style when set. Both are recalculated against the theme.
			sVal = atts.getValue("theme");
			if ((sVal != null) && (sVal.length() > 0)) {
				int idx = Integer.parseInt(sVal);
				RgbColor rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
				reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().getThemeColor().setValue(sVal);
				if (reader.tableStyle != null) {
					Checks.trap();
					reader.tableStyle.getBackground().getColorBackground().setValue(rgb);
					reader.tableStyle.getBackground().getColorBackground().getThemeColor().setValue(sVal);
				}
				sVal = atts.getValue("tint");
				if (sVal != null) {
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setXlsxThemeTint(sVal);
					if (reader.tableStyle != null) {
						reader.tableStyle.getBackground().getColorBackground().setXlsxThemeTint(sVal);
					}
				}
				reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
				if (reader.tableStyle != null) {
					reader.tableStyle.getBackground().getColorBackground().calculateColor(reader.document.getHeader().getTheme());
				}
				return;
			}

			// Reached only when none of rgb, a known palette index or theme applied.
			Checks.check(atts.getValue("auto") == null);
		}
	}
	/**
	 * Foreground (pattern) color precedence differs from background: theme first, then rgb, then a
	 * palette index.
	 */
	private static class excel_fgColorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			RgbColor rgb;
			String sIndexed = atts.getValue("indexed");
			String sRgb = atts.getValue("rgb");
			String sTint = atts.getValue("tint");
			String sTheme = atts.getValue("theme");
			if ((sTheme != null) && (sTheme.length() > 0)) {
				Checks.check(reader.tableStyle != null);
				// The theme case writes to tableStyle's background when it exists, otherwise to
				// the workbook's last fill, and recalculates that one.
				Background fill = (reader.tableStyle != null) ? reader.tableStyle.getBackground() : reader.getDocument().getHeader().getWorkbook().getLastFill();
				int idx = Integer.parseInt(sTheme);
				rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				fill.getColorPattern().setValue(rgb);
				fill.getColorPattern().getThemeColor().setValue(sTheme);
				if (sTint != null) {
					fill.getColorPattern().setXlsxThemeTint(sTint);
				}
				fill.calculateColor(reader.document.getHeader().getTheme());
				return;
			} else if ((sRgb != null) && (sRgb.length() > 0)) {
				// In the rgb case only the workbook fill is recalculated. The table style pattern
				// color is set without calculateColor.
				if (sRgb.length() > 6)
					sRgb = sRgb.substring(sRgb.length() - 6);
				rgb = new RgbColor("0x" + sRgb);
				if (reader.tableStyle != null) {
					reader.tableStyle.getBackground().getColorPattern().setValue(rgb);
				} else {
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().setValue(rgb);
					reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
				}
				return;
			} else if (sIndexed != null) {
				// A palette color is wrapped in a ColorProperty holding both index and RGB and
				// assigned with flag 47. A null palette entry assigns nothing.
				int idx = Integer.parseInt(sIndexed);
				rgb = reader.getDocument().getHeader().getWorkbook().getPalette(idx);
				ColorProperty color = new ColorProperty();
				color.setIndex(idx);
				color.setValue(rgb);
				if (rgb != null) {
					if (reader.tableStyle != null) {
						reader.tableStyle.getBackground().getColorPattern().assign(color, 47);
					} else {
						Checks.trap();
						reader.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().assign(color, 47);
						Checks.trap();
						reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
					}
					return;
				}
			}
			Checks.check(atts.getValue("auto") == null);
		}
	}
	/**
	 * Pattern type for a differential fill, written into tableStyle's background.
	 */
	private static class excel_patternFillStyleControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(patternFillControls);
			Background patternFill = reader.tableStyle.getBackground();
			String sVal = atts.getValue("patternType");
			// A missing, empty or "none" pattern sets back pattern -1.
			if ((sVal == null) || (sVal.length() == 0) || sVal.equals("none")) {
				patternFill.setBackPattern(-1);
				return;
			}
			if (reader.tableStyle == null)
				return;
			// "solid" sets pattern 0 with shading 10000. The gray names set only a shading value
			// (gray0625 625, gray125 1250, lightGray 2500, mediumGray 5000, darkGray 7500). The
			// other names set only a pattern number. Unknown names leave the fill unchanged.
			if (sVal.equals("solid")) {
				patternFill.setBackPattern(0);
				patternFill.setShadingPercent(10000);
			} else if (sVal.equals("darkDown"))
				patternFill.setBackPattern(9);
			else if (sVal.equals("darkGray"))
				patternFill.setShadingPercent(7500);
			else if (sVal.equals("darkGrid"))
				patternFill.setBackPattern(11);
			else if (sVal.equals("darkHorizontal"))
				patternFill.setBackPattern(7);
			else if (sVal.equals("darkTrellis"))
				patternFill.setBackPattern(13);
			else if (sVal.equals("darkUp"))
				patternFill.setBackPattern(10);
			else if (sVal.equals("darkVertical"))
				patternFill.setBackPattern(8);
			else if (sVal.equals("gray0625"))
				patternFill.setShadingPercent(625);
			else if (sVal.equals("gray125"))
				patternFill.setShadingPercent(1250);
			else if (sVal.equals("lightDown"))
				patternFill.setBackPattern(3);
			else if (sVal.equals("lightGray"))
				patternFill.setShadingPercent(2500);
			else if (sVal.equals("lightGrid"))
				patternFill.setBackPattern(5);
			else if (sVal.equals("lightHorizontal"))
				patternFill.setBackPattern(1);
			else if (sVal.equals("lightTrellis"))
				patternFill.setBackPattern(14);
			else if (sVal.equals("lightUp"))
				patternFill.setBackPattern(4);
			else if (sVal.equals("lightVertical"))
				patternFill.setBackPattern(2);
			else if (sVal.equals("mediumGray"))
				patternFill.setShadingPercent(5000);
		}
	}
	/**
	 * Pattern type for a stylesheet fill. The table style background is the target when set,
	 * otherwise the workbook's last fill, with the same name-to-value table as the differential
	 * variant.
	 */
	private static class excel_patternFillControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(patternFillControls);
			Background patternFill = reader.getDocument().getHeader().getWorkbook().getLastFill();
			if (reader.tableStyle != null)
				patternFill = reader.tableStyle.getBackground();
			String sVal = atts.getValue("patternType");
			if ((sVal == null) || (sVal.length() == 0) || sVal.equals("none")) {
				patternFill.setBackPattern(-1);
				return;
			}
			if (sVal.equals("solid")) {
				patternFill.setBackPattern(0);
				patternFill.setShadingPercent(10000);
			} else if (sVal.equals("darkDown"))
				patternFill.setBackPattern(9);
			else if (sVal.equals("darkGray"))
				patternFill.setShadingPercent(7500);
			else if (sVal.equals("darkGrid"))
				patternFill.setBackPattern(11);
			else if (sVal.equals("darkHorizontal"))
				patternFill.setBackPattern(7);
			else if (sVal.equals("darkTrellis"))
				patternFill.setBackPattern(13);
			else if (sVal.equals("darkUp"))
				patternFill.setBackPattern(10);
			else if (sVal.equals("darkVertical"))
				patternFill.setBackPattern(8);
			else if (sVal.equals("gray0625"))
				patternFill.setShadingPercent(625);
			else if (sVal.equals("gray125"))
				patternFill.setShadingPercent(1250);
			else if (sVal.equals("lightDown"))
				patternFill.setBackPattern(3);
			else if (sVal.equals("lightGray"))
				patternFill.setShadingPercent(2500);
			else if (sVal.equals("lightGrid"))
				patternFill.setBackPattern(5);
			else if (sVal.equals("lightHorizontal"))
				patternFill.setBackPattern(1);
			else if (sVal.equals("lightTrellis"))
				patternFill.setBackPattern(14);
			else if (sVal.equals("lightUp"))
				patternFill.setBackPattern(4);
			else if (sVal.equals("lightVertical"))
				patternFill.setBackPattern(2);
			else if (sVal.equals("mediumGray"))
				patternFill.setShadingPercent(5000);
		}
	}
	/**
	 * A new workbook fill is added only outside a table style, and starts at 0 shading so a fill
	 * with no pattern contributes none.
	 */
	private static class excel_fillControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle == null) {
				reader.getDocument().getHeader().getWorkbook().addFill();
				reader.getDocument().getHeader().getWorkbook().getLastFill().setShadingPercent(0);
			}
			reader.pushControls(fillControls);
		}
	}
	private static class excel_fillsControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(fillsControls);
		}
	}
	private static class excel_styleSheet_charsetControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// val is parsed as decimal. A missing val makes Integer.parseInt throw
			// NumberFormatException.
			String sVal = atts.getValue("val");
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setCharset(Integer.parseInt(sVal));
		}
	}
	/**
	 * The scheme name is stored as given, without checking it.
	 */
	private static class excel_schemeControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			reader.getDocument().getHeader().getWorkbook().getLastFont().getScheme().setValue(sVal);
		}
	}
	/**
	 * The underline, strike, italic and bold handlers each pass the raw val attribute, possibly
	 * null, to assignBool with the matching property of the workbook's last font.
	 */
	private static class excel_uControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getUnderline());
		}
	}
	private static class excel_strikeControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getStrike());
		}
	}
	private static class excel_iControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getItalic());
		}
	}
	private static class excel_bControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getBold());
		}
	}
	/**
	 * Maps the font family number of the style sheet to the document's family value.
	 */
	private static class excel_styleSheet_familyControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			FontAttributes font = reader.getDocument().getHeader().getWorkbook().getLastFont().getFont();
			// Family mapping: 1→6, 2→4, 3→3, 4→5, 5→2. Any other value, including 0, leaves the
			// family unchanged, unlike the run-level excel_familyControl.
			switch (Integer.parseInt(atts.getValue("val"))) {
				case 1:
					font.setFamily(6);
					break;
				case 2:
					font.setFamily(4);
					break;
				case 3:
					font.setFamily(3);
					break;
				case 4:
					font.setFamily(5);
					break;
				case 5:
					font.setFamily(2);
					break;
			}
		}
	}
	private static class excel_nameControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(atts.getValue("val"));
		}
	}
	/**
	 * Font color precedence: rgb, then a known palette index, then theme. An unknown palette index
	 * falls through to theme.
	 */
	private static class excel_colorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// set up the color properties
			String sVal = atts.getValue("rgb");
			// An rgb value is stored as its last six hex characters, as a string without a "0x"
			// prefix.
			if (sVal != null) {
				if (sVal.length() > 6)
					sVal = sVal.substring(sVal.length() - 6);
				reader.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(sVal);
				return;
			}
			sVal = atts.getValue("indexed");
			if (sVal != null) {
				int idx = Integer.parseInt(sVal);
				RgbColor rgb = reader.getDocument().getHeader().getWorkbook().getPalette(idx);
				if (rgb != null) {
					reader.getDocument().getHeader().getWorkbook().getLastFont().getColor().setIndexedValue(idx, rgb.getJavaColor());
					return;
				}
				// unknown palette index, fall through to the theme attribute
				Checks.trap();
			}
			// A theme color stores the RGB, the index string and any tint, then recalculates
			// against the theme.
			sVal = atts.getValue("theme");
			if ((sVal != null) && (sVal.length() > 0)) {
				int idx = Integer.parseInt(sVal);
				XlsFont xlsFont = reader.getDocument().getHeader().getWorkbook().getLastFont();
				RgbColor rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				xlsFont.getColor().setValue(rgb);

				xlsFont.getColor().getThemeColor().setValue(sVal);
				if ((sVal = atts.getValue("tint")) != null) {
					xlsFont.getColor().setXlsxThemeTint(sVal);
				}
				xlsFont.getColor().calculateColor(reader.document.getHeader().getTheme());
			}
		}
	}
	private static class excel_szControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			float height = Float.parseFloat(atts.getValue("val"));
			// Converts the point size to twice its value, rounded half up. For example, "11" gives
			// 22 and "10.3" gives (int)(21.1) = 21.
			reader.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int) (height * 2 + .5F));
		}
	}
	/**
	 * Reads a differential-format font by briefly adding a workbook font that the font handlers
	 * fill through getLastFont.
	 */
	private static class excel_dxffontControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.getDocument().getHeader().getWorkbook().addFont();
			// The temporary font is numbered numFonts − 1, matching its position as the last font.
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(reader.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
			reader.pushControls(fontControls);
		}

		@Override
		void endElement(WorksheetReader reader, String namespaceURI) throws TinyException, WordMLException {
			// At the end tag the filled font moves into tableStyle and is removed from the
			// workbook, so differential fonts do not add to the font list. tableStyle must be set
			// by then.
			reader.tableStyle.setFont(reader.getDocument().getHeader().getWorkbook().getLastFont());
			reader.getDocument().getHeader().getWorkbook().removeLastFont();
		}
	}

    private static Map parseIntMap;
    private static Map addSheetMap;
    private static Map addFontMap;
    private static Map addImportFontMap;
    private static Map foreColorMap;
    private static Map backgroundColorMap;
    private static Map colorMap;
    private static Map alignmentMap;
    private static class sheetControl extends XlsxControl {
        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            String s = attributes.getValue("name");
            // A sheet named "WR_DATA" is skipped only while depth is even.
            if (s.equals("WR_DATA") && (ud.depth & 1) == 0) {
                // removedIndex is the number of sheets added so far. firstSheet and activeTab at
                // or past it move down by one so they keep pointing at the same remaining sheet.
                // For example, sheets A, WR_DATA, B with activeTab 2 gives removedIndex 1 and
                // activeTab 1.
                ud.removedIndex = ud.size;
                if (ud.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() >= ud.removedIndex)
                    ud.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(ud.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() - 1);
                if (ud.getDocument().getHeader().getWorkbook().getActiveTab().getValue() >= ud.removedIndex)
                    ud.getDocument().getHeader().getWorkbook().getActiveTab().setValue(ud.getDocument().getHeader().getWorkbook().getActiveTab().getValue() - 1);
                return;
            }
            // A sheet is hidden only when state is exactly "hidden".
            boolean hidden = (attributes.getValue("state") != null && attributes.getValue("state").equals("hidden"));
            // sheetId must be present and numeric, or parseInt throws.
            ud.getDocument().getHeader().getWorkbook().addSheet(s, Integer.parseInt(attributes.getValue("sheetId")), attributes.getValue("r:id"), hidden);
            ud.size++;
        }
    }
    private static class sheetsControl extends XlsxControl {

        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            ud.pushControls(sheetsControls);
        }

        /**
         * Theme images are loaded once the sheet list ends.
         */
        @Override
        void endElement(WorksheetReader ud, String name) {
            ud.loadThemeImages(ud.document.getHeader().getTheme());
        }
    }
    private static class workbookViewControl extends XlsxControl {
        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            // themeCount counts every x:workbookView seen, hidden ones included, so it gives the
            // index of the current view.
            ud.themeCount++;
            // Only the first view that is not hidden becomes activeView and supplies firstSheet
            // and activeTab. For example, a hidden view followed by a visible one gives activeView
            // 1.
            if (ud.activeView != -1)
                return;
            if ("hidden".equals((String) attributes.getValue("visibility")))
                return;
            ud.activeView = ud.themeCount - 1;

            String str = (String) attributes.getValue("firstSheet");
            if (str != null && str.length() > 0)
                ud.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(Integer.parseInt(str));
            str = (String) attributes.getValue("activeTab");
            if (str != null && str.length() > 0)
                ud.getDocument().getHeader().getWorkbook().getActiveTab().setValue(Integer.parseInt(str));
        }
    }
    private static class bookViewsControl extends XlsxControl {

        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            ud.pushControls(workbookViewControls);
        }

        @Override
        void endElement(WorksheetReader ud, String name) throws TinyException, WordMLException {
            // If every view was hidden, activeView becomes 0.
            ud.activeView = Math.max(0, ud.activeView);
        }
    }
    /**
     * Stores codeName only when it is present and non-empty.
     */
    private static class workbookPrControl extends XlsxControl {
        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            String str = (String) attributes.getValue("codeName");
            if (str != null && str.length() > 0)
                ud.getDocument().getHeader().getWorkbook().getCodeName().setValue(str);
        }
    }
    private static int fontCount;
    /**
     * Completes the pending table range from x:table or x:autoFilter with style flags, then hands
     * it to the sheet table.
     */
    private static class tableStyleInfoControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            // The style name is added to the table's list even when it is null. sheetTable and
            // tableStyleProps must already be set.
            ud.sheetTable.getProps().addToTblStylesList(new StringProperty(attributes.getValue("name")));
            String strShowFirstColumn = attributes.getValue("showFirstColumn");
            if (strShowFirstColumn != null)
                ud.tableStyleProps.firstCol = toBoolean(strShowFirstColumn);
            String strShowLastColumn = attributes.getValue("showLastColumn");
            if (strShowLastColumn != null)
                ud.tableStyleProps.lastCol = toBoolean(strShowLastColumn);
            String strShowRowStripes = attributes.getValue("showRowStripes");
            // Each stripes flag sets both bands of its direction to the same value.
            if (strShowRowStripes != null) {
                ud.tableStyleProps.band1Horz = toBoolean(strShowRowStripes);
                ud.tableStyleProps.band2Horz = toBoolean(strShowRowStripes);
            }
            String strShowColumnStripes = attributes.getValue("showColumnStripes");
            if (strShowColumnStripes != null) {
                ud.tableStyleProps.band1Vert = toBoolean(strShowColumnStripes);
                ud.tableStyleProps.band2Vert = toBoolean(strShowColumnStripes);
            }
            String strname = attributes.getValue("name");
            // is this valid only if style is excel2007/2010 ?
            if (strname != null) {
                ud.tableStyleProps.tblStyleId = strname;
            }
            // After the props are added, the field is cleared, so the next x:table or x:autoFilter
            // starts a new TableStyleProps.
            ud.sheetTable.getProps().addToTblStylesPropsList(ud.tableStyleProps);
            ud.tableStyleProps = null;
        }
    }
    /**
     * Records the range of an auto filter. It creates normalCellStyle and tableStyleProps if they
     * are missing.
     */
    private static class autoFilterControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            if (ud.normalCellStyle == null)
                ud.normalCellStyle = new ParaStyle(ud.getDocument().getHeader());
            if (ud.tableStyleProps == null)
                ud.tableStyleProps = new TableStyleProps();
            String ref = attributes.getValue("ref");
            // The ref must contain ':'. For example, "A1:D10" gives start "A1" and end "D10", each
            // parsed into a point.
            String endRef = ref.substring(ref.indexOf(":") + 1, ref.length());
            String startRef = ref.substring(0, ref.indexOf(":"));
            ud.tableStyleProps.startp = CellReferences.Cell.parsePoint(startRef);
            ud.tableStyleProps.endp = CellReferences.Cell.parsePoint(endRef);
        }
    }
    /**
     * Same range handling as autoFilterControl, for the x:table element.
     */
    private static class tableControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            if (ud.normalCellStyle == null)
                ud.normalCellStyle = new ParaStyle(ud.getDocument().getHeader());
            if (ud.tableStyleProps == null)
                ud.tableStyleProps = new TableStyleProps();
            String ref = attributes.getValue("ref");
            String endRef = ref.substring(ref.indexOf(":") + 1, ref.length());
            String startRef = ref.substring(0, ref.indexOf(":"));
            ud.tableStyleProps.startp = CellReferences.Cell.parsePoint(startRef);
            ud.tableStyleProps.endp = CellReferences.Cell.parsePoint(endRef);
        }
    }
    /**
     * Records a table part's relationship id on the worksheet so the part can be loaded later.
     */
    private static class tablePartControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.worksheet.addTbPart(attributes.getValue("r:id"));
        }
    }
    private static Map addChildMap;
    private static class tablePartsControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.pushControls(tablePartsControls);
        }
    }
    /**
     * Collects text of x:t and turns it into text elements. It adds a character run when needed
     * and splits newlines into line breaks.
     */
    private static class tControl extends XlsxControl {

        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) throws WordMLException, TinyException {
            // runText is one buffer reused for every x:t, so it is cleared at each start.
            ud.runText.delete(0, ud.runText.length());
        }

        @Override
        void handleText(WorksheetReader ud, String name, String text) {
            // Text may arrive in several pieces, so it is appended rather than assigned.
            ud.runText.append(text);
        }

        @Override
        void endElement(WorksheetReader ud, String name) throws TinyException, WordMLException {
            // The end handler must not run when the document position state is 2.
            AssertException._assert(ud.getDocPos().state != 2);
            String s = ud.runText.toString();

            // A plain string with no rich run gets a fresh run copied from startChar, unless
            // currentChar is already startChar. If the last element is already a run (type 3), the
            // new properties are merged into it instead of adding another.
            if (!ud.getDocPos().hasText && !ud.getDocPos().currentChar.equals(ud.getDocPos().startChar)) {
                ud.getDocPos().currentChar = new ElementChar(ud.getDocPos().startChar);
                ud.getDocPos().currentChar.getLtr().setValue(true);
                Element last = ud.getLastElement();
                if (last != null && last.getType() == 3) {
                    ((ElementChar) last).assign(ud.getDocPos().currentChar, 47);
                    ud.getDocPos().currentChar = ud.getDocPos().lastChar = (ElementChar) last;
                } else
                    ud.getDocPos().bodyBuilder.addLinked(ud.getDocPos().currentChar);
                ud.getDocPos().lastChar = ud.getDocPos().currentChar;
            }
            // If the last element is text (type 9), the new text is appended to it, so neighboring
            // strings join into one element.
            Element o = ud.getLastElement();
            ElementChar c = ud.getDocPos().currentChar;
            ElementText t;
            if (o != null && o.getType() == 9) {
                t = (ElementText) o;
                t.append(s);
                s = t.getText();
            } else {
                t = new ElementText(s);
                ud.getDocPos().bodyBuilder.addLinked(t);
            }
            // The charset is chosen from the whole combined text of the element.
            c.setCharset(fontIndexFor(s, c));
            if (s.indexOf('\n') == -1)
                return;
            // Each '\n' ends the current text and adds one ElementEoln. For example, "a\n\nb"
            // gives text "a", two line breaks, then text "b".
            while (true) {
                int pos = s.indexOf('\n');
                if (pos == -1)
                    return;
                t.setText(s.substring(0, pos));
                s = s.substring(pos);
                while (s.length() > 0 && s.charAt(0) == '\n') {
                    ud.getDocPos().bodyBuilder.addLinked(new ElementEoln(1));
                    s = s.substring(1);
                }
                if (s.length() == 0)
                    return;
                t = new ElementText(s);
                ud.getDocPos().bodyBuilder.addLinked(t);
            }
        }
    }
    /**
     * Rich runs set hasText, which stops tControl from creating its own default character run.
     */
    private static class rControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.pushControls(runControls);
            ud.getDocPos().hasText = true;
        }
    }
    private static class szControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            float font_size = Float.parseFloat(attributes.getValue("val"));
            // Versions 9 and 11 double the value. Otherwise it is stored as read, rounded half up.
            // For example, 11 gives 22 for version 9 and 11 for others.
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11))
                font_size = 2 * font_size;
            ud.getDocPos().currentChar.getFontSizeByRegion(0).setValue((int) (font_size + 0.5));
        }
    }
    private static class uControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.getDocPos().currentChar.getUnderline().getType().setValue(1);
        }
    }
    private static class iControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.getDocPos().currentChar.getItalicByRegion(0).setValue(true);
        }
    }
    private static class bControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.getDocPos().currentChar.getBoldByRegion(0).setValue(true);
        }
    }
    /**
     * Sets the run's color. A theme index takes precedence with its tint. rgb and palette colors
     * are read only for versions 9 and 11.
     */
    private static class colorControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            String colorHex = null;
            String colorString = null;
            // Inside a table style the theme path is taken first. It does the same as the general
            // theme branch below.
            if (ud.tableStyle != null) {
                colorString = (String) attributes.getValue("theme");
                if (colorString != null) {
                    int themeInd = Integer.parseInt(colorString);
                    Checks.check();
                    RgbColor themeRgb = ud.getDocument().getHeader().getTheme().getIndexedThemeColor(themeInd);
                    ud.getDocPos().currentChar.getForeColor().setValue(themeRgb);
                    ud.getDocPos().currentChar.getForeColor().getThemeColor().setValue(colorString);
                    colorString = (String) attributes.getValue("tint");
                    if (colorString != null) {
                        Checks.check();
                        new ColorAttributes().setTintDecimal(colorString);
                        ud.getDocPos().currentChar.getForeColor().setXlsxThemeTint(colorString);
                        Checks.check();
                    }
                    ud.getDocPos().currentChar.getForeColor().calculateColor(ud.document.getHeader().getTheme());
                    return;
                }
            }
            colorString = (String) attributes.getValue("theme");
            if (colorString != null) {
                int themeInd = Integer.parseInt(colorString);
                RgbColor themeRgb = ud.getDocument().getHeader().getTheme().getIndexedThemeColor(themeInd);
                ud.getDocPos().currentChar.getForeColor().setValue(themeRgb);
                ud.getDocPos().currentChar.getForeColor().getThemeColor().setValue(colorString);
                colorString = (String) attributes.getValue("tint");
                if (colorString != null) {
                    Checks.check();
                    new ColorAttributes().setTintDecimal(colorString);
                    ud.getDocPos().currentChar.getForeColor().setXlsxThemeTint(colorString);
                    Checks.check();
                }
                ud.getDocPos().currentChar.getForeColor().calculateColor(ud.document.getHeader().getTheme());
                return;
            }
            // An rgb longer than six characters keeps its last six. A shorter rgb is kept as-is
            // unless an indexed value replaces it with the palette color's string.
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11)) {
                colorHex = (String) attributes.getValue("rgb");
                if (colorHex != null && colorHex.length() > 6)
                    colorHex = colorHex.substring(colorHex.length() - 6);
                else {
                    colorString = (String) attributes.getValue("indexed");
                    if (colorString != null) {
                        Checks.check();
                        int color1 = Integer.parseInt(colorString);
                        colorHex = new ColorAttributes(color1,
                                ud.getDocument().getHeader().getWorkbook().getPalette(color1)).fullString();
                    }
                }
            }
            // Other versions with no theme leave the run color unchanged.
            if (colorHex == null)
                return;
            ud.getDocPos().currentChar.getForeColor().setValue(colorHex);
        }
    }
    private static Map fontSizeMap;
    private static Map fontMap;
    private static Map boldMap;
    private static Map italicMap;
    private static Map headerMap;
    private static Map bottomMap;
    private static Map endMap;
    private static Map appendMap;
    private static Map charAtMap;
    private static Map equalsMap;
    private static Map assignMap;
    private static Map addCellMap;
    private static Map addBodyMap;
    private static Map asciiMap;
    private static Map ltrMap;
    /**
     * Creates the run's character properties from startChar. The run-property handlers fill them,
     * and the end handler decides whether to merge or add them.
     */
    private static class rPrControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.getDocPos().currentChar = new ElementChar(ud.getDocPos().startChar);
            ud.getDocPos().currentChar.getLtr().setValue(true);
            // Once the header is complete, a property block also counts as text for tControl.
            if (ud.headerComplete)
                ud.getDocPos().hasText = true;

            ud.pushControls(runPropertiesControls);
        }

        @Override
        void endElement(WorksheetReader ud, String name) {
            // For versions 9 and 11 the font recorded by x:rFont is applied to every font slot
            // here, then cleared.
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11)) {
                if (ud.currentFont != null)
                    ud.getDocPos().currentChar.getFont().setAllFonts(ud.currentFont.getName());
                ud.currentFont = null;
            }
            // Before the header is complete, properties equal to the previous run reuse that run
            // and add nothing.
            if (!ud.headerComplete && ud.getDocPos().currentChar.equals(ud.getDocPos().lastChar)) {
                ud.getDocPos().currentChar = ud.getDocPos().lastChar;
                return;
            }

            // If the last element is a run, the new properties are merged into lastChar instead of
            // adding an empty run.
            Element last = ud.getLastElement();
            if (last != null && last.getType() == 3) {
                ud.getDocPos().lastChar.assign(ud.getDocPos().currentChar, 47);
                ud.getDocPos().currentChar = ud.getDocPos().lastChar;
                return;
            }

            ud.getDocPos().bodyBuilder.addLinked(ud.getDocPos().currentChar);
            ud.getDocPos().lastChar = ud.getDocPos().currentChar;
        }
    }
    /**
     * Maps a run's family number onto currentFont: 0→8, 1→6, 2→4, 3→3, 4→5, 5→2. Without a current
     * font it does nothing.
     */
    private static class excel_familyControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            if (ud.currentFont == null)
                return;
            // Any value outside 0 to 5 fails the assertion.
            String value = ((String) attributes.getValue("val")).toLowerCase();
            if (value.equals("5"))
                ud.currentFont.setFamily(2);
            else if (value.equals("3"))
                ud.currentFont.setFamily(3);
            else if (value.equals("1"))
                ud.currentFont.setFamily(6);
            else if (value.equals("4"))
                ud.currentFont.setFamily(5);
            else if (value.equals("2"))
                ud.currentFont.setFamily(4);
            else if (value.equals("0"))
                ud.currentFont.setFamily(8);
            else
                AssertException._assert(false);
        }
    }
    private static class charsetControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            // The radix depends on the version: decimal for 9 and 11, otherwise hexadecimal. For
            // example, "1A" gives 26 in hex. currentFont must be set.
            ud.currentFont.setCharset(Integer.parseInt(attributes.getValue("val"), ((ud.excelVersion == 9) || (ud.excelVersion == 11)) ? 10 : 16));
        }
    }
    private static class fontControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            FontAttributes addfont = new FontAttributes();
            String str = (String) attributes.getValue("val");
            addfont.setName(str);
            // addImportFont returns the header's font for this name, which becomes currentFont for
            // the family and charset handlers.
            ud.currentFont = ud.document.getHeader().addImportFont(addfont);
            // addFontMap is pushed only when the document is not a template.
            if (!ud.document.getHeader().isExcelTemplate())
                ud.pushControls(addFontMap);
        }

        @Override
        void endElement(WorksheetReader ud, String name) {
            // Versions 9 and 11 keep currentFont past this end tag so rPrControl can apply it.
            // Other versions clear it here.
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11))
                return;
            ud.currentFont = null;
        }
    }
    /**
     * The title, subject, keywords, description and author handlers each append incoming text to
     * the header's existing value, since text may arrive in pieces.
     */
    private static class TitleControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setTitle(ud.document.getHeader().getTitle() + text);
        }
    }
    private static class SubjectControl extends XlsxControl {

        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setSubject(ud.document.getHeader().getSubject() + text);
        }
    }
    private static class KeywordsControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setKeywords(ud.document.getHeader().getKeywords() + text);
        }
    }
    private static class DescriptionControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setDescription(ud.document.getHeader().getDescription() + text);
        }

    }
    private static class AuthorControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setAuthor(ud.document.getHeader().getAuthor() + text);
        }
    }
    /**
     * Pairs a cell point with its formula text.
     */
    private static class PointFormula {
        public PointInt point;
        public String formula;

        private PointFormula(PointInt point, String formula) {
            super();
            this.point = point;
            this.formula = formula;
        }
    }
    /**
     * Insertion state while building document content: the current paragraph, character runs, body
     * list and table context.
     */
    private static class DocPos {
        public ElementPara para;
        public ElementChar currentChar;
        public ElementChar lastChar;
        public ElementChar startChar;
        public net.evsavo.document.ElementList bodyBuilder;        //where we are currently putting elements
        public ElementTable table;                //current table or null
        public ArrayList tableStack;
        public ElementRow row;                    //current row or null
        public ElementCell cell;                //current cell or null
        public ElementTableProps tableProps;        //current table properties or null
        public ElementRowProps rowProps;    //current row properties or null
        public ElementCellProps cellProps;    //current cell properties or null
        public ArrayList pendingElements;
        /**
         * Set by rControl, and by rPrControl once the header is complete. tControl reads it to
         * decide whether to create a default run.
         */
        public boolean hasText;
        public StringBuffer text;                //text buffer
        public int listIndex;
        public PageHeader header;
        /**
         * tControl requires this not to be 2 when text ends.
         */
        public int state;

        public DocPos() {
            para = null;
            currentChar = lastChar = startChar = null;
            table = null;
            tableStack = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pendingElements = new ArrayList();
            hasText = false;
            bodyBuilder = null;
            text = new StringBuffer();
            listIndex = -1;
            header = null;
            state = 0;
        }

        /**
         * Copies a position. pendingElements and text get new containers, while every other field
         * shares the same object references as the original.
         */
        public DocPos(DocPos copy) {
            para = copy.para;
            startChar = copy.startChar;
            lastChar = copy.lastChar;
            currentChar = copy.currentChar;
            bodyBuilder = copy.bodyBuilder;
            table = copy.table;
            tableStack = copy.tableStack;
            row = copy.row;
            cell = copy.cell;
            tableProps = copy.tableProps;
            rowProps = copy.rowProps;
            cellProps = copy.cellProps;
            pendingElements = new ArrayList();
            pendingElements.addAll(copy.pendingElements);
            hasText = copy.hasText;
            text = copy.text;
            text = new StringBuffer(copy.text.toString());
            listIndex = copy.listIndex;
            header = copy.header;
            state = copy.state;
        }
    }
    /**
     * A name with an optional map, which starts as null.
     */
    private static class StackVars {
        public String name;
        public Map map;

        public StackVars(String name) {
            super();
            this.name = name;
            this.map = null;
        }
    }
    private ElementDeque elementStack = new ElementDeque();
    private TableStyles tableStyles;
    private ParaStyle normalCellStyle;
    /**
     * Created by tableControl or autoFilterControl and cleared by tableStyleInfoControl after it
     * is handed to the table.
     */
    private TableStyleProps tableStyleProps;
    public ArrayList items;
    /**
     * Values 9 and 11 switch the size, color, charset, font and run-property handlers to their
     * alternate rules.
     */
    private int excelVersion;
    private ElementTable sheetTable;
    /**
     * Number of x:workbookView elements seen so far.
     */
    private int themeCount = 0;
    private float defaultWidth = 111.5f;
    /**
     * -1 until the first non-hidden view is found. bookViews' end tag raises it to at least 0.
     */
    private int activeView = -1;
    /**
     * Index at which a "WR_DATA" sheet was skipped, or -1.
     */
    private int removedIndex = -1;
    /**
     * Set by fontControl and read by the family, charset and run-property handlers.
     */
    private FontAttributes currentFont;
    private boolean pendingValue;
    private ElementBlock currentBlock;
    private ParaStyle docStyle;
    public Relationship relationship;
    /**
     * Controls whether rPrControl marks text and reuses the previous run.
     */
    private boolean headerComplete;
    /**
     * Text buffer for the current x:t, cleared at each start tag.
     */
    private StringBuffer runText = new StringBuffer();
    private List pendingIndices;
    /**
     * sheetControl skips the "WR_DATA" sheet only when depth is even.
     */
    protected int depth;
    OpcPackageReader context;
}
