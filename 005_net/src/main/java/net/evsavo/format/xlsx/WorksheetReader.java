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

// Static control maps route spreadsheet element names to their handlers.
public class WorksheetReader extends FormatReader {

  /**
   * There is one map per parent element. Each key is a prefixed element name ("x:", "xdr:", "a:",
   * "c:", "mc:", "dc:"), and each value is the handler for that child.
   */
  private static Map corePropertyControls;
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
  private Document document;
  OpcPackageReader packageReader;
  private static int counter;

  private void initControlMaps() {
    // The maps are static and shared by every reader, so they are built once under the class lock.
    // A thread that finds workbookControls set has waited for the thread that filled every map.
    // The handlers are shared too, so they keep per-document state on the reader passed to them.
    synchronized (WorksheetReader.class) {
      if (workbookControls != null)
        return;

      // Named colors are filled inside the same lock and before any control map. A reader that
      // sees the maps built also sees the colors.
      initNamedColors();

      corePropertyControls = new HashMap();
      corePropertyControls.put("dc:creator", new AuthorControl());
      corePropertyControls.put("dc:description", new DescriptionControl());
      corePropertyControls.put("dc:keywords", new KeywordsControl());
      corePropertyControls.put("dc:subject", new SubjectControl());
      corePropertyControls.put("dc:title", new TitleControl());

      // This map holds no handlers.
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
      styleSheetControls = new HashMap();
      styleSheetControls.put("x:numFmts", new excel_numFmtsControl());
      styleSheetControls.put("x:fonts", new excel_fontsControl());
      styleSheetControls.put("x:fills", new excel_fillsControl());
      styleSheetControls.put("x:cellStyleXfs", new excel_cellStyleXfsControl());
      styleSheetControls.put("x:cellXfs", new excel_cellXfsControl());
      styleSheetControls.put("x:cellStyles", new excel_cellStylesControl());
      // x:dxf is accepted directly under the style sheet as well as inside x:dxfs. x:tableStyle
      // and x:tableStyleElement likewise appear both here and under x:tableStyles.
      styleSheetControls.put("x:dxf", new excel_dxfControl());
      styleSheetControls.put("x:tableStyleElement", new tabStyleElement_Control());
      styleSheetControls.put("x:borders", new excel_bordersControl());
      styleSheetControls.put("x:colors", new colorsControl());
      styleSheetControls.put("x:tableStyle", new excel_tableStyleControl());
      styleSheetControls.put("x:dxfs", new excel_dxfsControl());
      styleSheetControls.put("x:tableStyles", new tabStyles_Control());
      dxfsControls = new HashMap();
      dxfsControls.put("x:dxf", new excel_dxfControl());
      dxfControls = new HashMap();
      dxfControls.put("x:border", new excel_borderControl());
      dxfControls.put("x:fill", new excel_fillControl());
      // A dxf pattern fill uses its own handler, separate from the one for pattern fills under
      // x:fills.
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
      fillControls = new HashMap();
      fillControls.put("x:patternFill", new excel_patternFillControl());
      bordersControls = new HashMap();
      bordersControls.put("x:border", new excel_borderControl());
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
      sharedStringsControls = new HashMap();
      sharedStringsControls.put("x:si", new siControl());
      siControls = new HashMap();
      siControls.put("x:t", new tControl());
      siControls.put("x:r", new rControl());
      runControls = new HashMap();
      runControls.put("x:rPr", new rPrControl());
      runControls.put("x:t", new tControl());
      runPropertiesControls = new HashMap();
      // Run properties inside a shared string use different handlers from the x:font children of
      // the style sheet, even for the same element names.
      runPropertiesControls.put("x:b", new bControl());
      runPropertiesControls.put("x:u", new uControl());
      runPropertiesControls.put("x:i", new iControl());
      runPropertiesControls.put("x:sz", new szControl());
      runPropertiesControls.put("x:color", new colorControl());
      runPropertiesControls.put("x:rFont", new fontControl());
      runPropertiesControls.put("x:family", new excel_familyControl());
      runPropertiesControls.put("x:charset", new charsetControl());
      drawingControls = new HashMap();
      drawingControls.put("xdr:oneCellAnchor", new oneCellAnchorControl());
      drawingControls.put("xdr:twoCellAnchor", new excel_twoCellAnchorControl());
      drawingControls.put("mc:AlternateContent", new wsDr_AlternateContentControl());
      drawingAlternateContentControls = new HashMap();
      // As with OLE objects, only the mc:Choice branch of a drawing's AlternateContent has an
      // entry.
      drawingAlternateContentControls.put("mc:Choice", new wsDr_ChoiceControl());
      oneCellAnchorControls = new HashMap();
      // oneCellAnchor takes xdr:from plus an xdr:ext size, while twoCellAnchor takes xdr:from and
      // xdr:to. Each map gets its own handler instances.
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
      // x:tablePart is handled both directly under the worksheet and inside x:tableParts.
      worksheetControls.put("x:tablePart", new tablePartControl());
      worksheetControls.put("x:protectedRanges", new protectedRangesControl());
      worksheetControls.put("x:sheetProtection", new sheetProtectionControl());
      worksheetControls.put("x:tableParts", new tablePartsControl());
      tablePartsControls = new HashMap();
      tablePartsControls.put("x:tablePart", new tablePartControl());
      oleObjectsControls = new HashMap();
      oleObjectsControls.put("x:oleObject", new oleObject2007Control());
      oleObjectsControls.put("mc:AlternateContent", new oleObjects_AlternateContentControl());
      oleObjectsAlternateContentControls = new HashMap();
      // Only mc:Choice has a handler in this map. An mc:Fallback sibling has no entry here.
      oleObjectsAlternateContentControls.put("mc:Choice", new oleObjects_AlternateContent_ChoiceControl());
      oleObjectsChoiceControls = new HashMap();
      oleObjectsChoiceControls.put("x:oleObject", new oleObjectControl());
      oleObjectControls = new HashMap();
      oleObjectControls.put("x:objectPr", new objectPrControl());
      objectPrControls = new HashMap();
      objectPrControls.put("x:anchor", new oleObject_anchorControl());
      anchorControls = new HashMap();
      // An OLE object anchor reuses the same from/to handler classes as drawing anchors.
      anchorControls.put("x:from", new excel_fromControl());
      anchorControls.put("x:to", new excel_toControl());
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
      rowControls = new HashMap();
      // Within a cell, x:f is the formula, x:is is an inline string and x:v is the value.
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
    // A missing theme, or a theme with no relationships file, adds no images.
    if (theme == null)
      return;
    if (theme.getRelsFile() == null)
      return;
    // Every relationship of the theme is expected to be an image. Any other type goes to
    // Checks.unexpected instead of being loaded.
    for (Relationship rel : (Collection<Relationship>) theme.getRelsFile().values()) {
      if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
        addPicture(rel.getTarget());
      } else {
        Checks.unexpected();
      }
    }
  }

  private void addPicture(String sfile) {
    // Target="../media/image1.png" - strip the leading relative part
    int idx = sfile.lastIndexOf("../");
    if (idx != -1)
      sfile = sfile.substring(idx + 3);
    String file = "xl/" + sfile;

    // check to see if we have already done it
    if (pictureIds.containsKey(file))
      return;

    byte[] i = packageReader.getPartContents(file);
    idx = file.indexOf('.');
    final String ext = idx == -1 ? file : file.substring(0, idx);
    // The image type is worked out from the part path. The id returned by the header is what gets
    // stored for later lookups of this file.
    final int id = document.getHeader().addPicture(file, HtmlImage.stringToTypeNoError(file), i);
    pictureIds.put(file, new Integer(id));
  }

  // add in all the attributes of the xml element into the Word element.
  private static void copyAttributes(XmlAttributes atts, XmlElement node) {
    // Attributes are copied in their stored order under their qualified names. An element with no
    // attributes adds nothing.
    for (int i = 0; i < atts.getCount(); i++) {
      XmlAttribute att = new XmlAttribute(atts.getQNameAt(i), atts.getValueAt(i));
      node.addAttribute(att);
    }
  }

  private static void initNamedColors() {
    // Keys are lowercase and the HashMap lookup is case-sensitive. Each "dark" color is listed
    // with and without the hyphen. Several names share one RGB value: maroon and dark-red are
    // (128, 0, 0), navy and dark-blue are (0, 0, 128), and silver and light-gray are (192, 192,
    // 192).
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
    // These four built-in style names are registered with the type numbers 1 to 4.
    registerStyle("Normal", 1);
    registerStyle("DefaultParagraphFont", 2);
    registerStyle("TableNormal", 3);
    registerStyle("NoList", 4);
  }

  private static class isControl extends XlsxControl {

    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) {
      // The inline string body is parsed with the same handlers as a shared-string item, so plain
      // x:t text and x:r runs are both accepted.
      reader.pushControls(WorksheetReader.siControls);
      // the cell holds an inline string
      reader.currentCell().inlineString = true;
    }
  }

  private static class oleObject_anchorControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      reader.pushControls(WorksheetReader.anchorControls);
    }
  }

  private static class objectPrControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      // The relationship id is stored before the anchor children are pushed, so it is already set
      // while x:from and x:to are handled.
      reader.objectPrRelId = atts.getValue("r:id");
      reader.pushControls(WorksheetReader.objectPrControls);
    }
  }

  private static class oleObjectControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      // The relationship id is recorded when the element opens, before any of its children are
      // handled.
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


  private static class oleObjects_AlternateContentControl extends XlsxControl {

    @Override
    public void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException {
      // This state is saved for the whole AlternateContent block and restored in endElement. The
      // oleObjectControl reached through mc:Choice therefore saves nothing itself. A bare
      // x:oleObject goes to oleObject2007Control instead, which makes its own save/restore pair.
      WorksheetReader.saveState(reader);
      reader.pushControls(WorksheetReader.oleObjectsAlternateContentControls);
    }

    @Override
    void endElement(WorksheetReader reader, String element) throws TinyException, WordMLException {
      WorksheetReader.restoreState(reader);
    }
  }

  private static class oleObject2007Control extends XlsxControl {

    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
      // A bare x:oleObject has no enclosing AlternateContent, so this handler saves state itself
      // and endElement restores it. Each save here must be matched by exactly one restore.
      WorksheetReader.saveState(reader);
      reader.oleObjectRelId = atts.getValue("r:id");
      reader.pushControls(WorksheetReader.oleObjectControls);
    }

    @Override
    void endElement(WorksheetReader reader, String element) throws TinyException, WordMLException {
      WorksheetReader.restoreState(reader);
    }
  }

  private static class sheetProtectionControl extends XlsxControl {
    @Override
    void onStart(WorksheetReader reader, String element, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException {
      try {
        // Capture starts at the opening tag and finish() in endElement returns the captured
        // element. The two calls must stay paired, or the sheet protection value gets the wrong
        // span.
        reader.xmlCapture.start();
      } catch (IOException e) {
        // IO failures during capture are rethrown with code 2, the part name and the current line
        // number.
        throw new WordMLException(e, 2, reader.getPartName(), reader.lineNumber);
      }
    }

    @Override
    void endElement(WorksheetReader reader, String element) throws TinyException, WordMLException {
      try {
        reader.currentSheet.getSheetProtection().setValue(reader.xmlCapture.finish());
      } catch (IOException e) {
        throw new WordMLException(e, 2, reader.getPartName(), reader.lineNumber);
      }
    }
  }

}
