package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.Border;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.ListLevel;
import net.evsavo.document.FontInfo;
import net.evsavo.format.TemplateLoader;
import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleMap;
import net.evsavo.xmlreport.LocaleUtil;
import java.util.HashMap;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import net.evsavo.document.ElementBodyHolder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementParaProps;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementText;
import net.evsavo.document.Style;
import net.evsavo.document.TabStop;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.ElementTab;
import net.evsavo.document.RgbColor;
import net.evsavo.document.ElementEoln;

// the RtfDocumentReader reads a RTF file and outputs a Evsavo document.
public class RtfDocumentReader implements TemplateLoader {

  private static class CmdHandlers {
    int command;
    RtfHandler handler;
    TablePos tablePos;

    CmdHandlers(int command, RtfHandler handler) {
      this.command = command;
      this.handler = handler;
      this.tablePos = null;
    }

    CmdHandlers(RtfDocumentReader reader, int command, TablePos tablePos) {
      this.command = command;
      this.handler = new FlagHandler(reader, false);
      this.tablePos = tablePos;
    }
  }

  private static Map commandMap = null;

  private DocumentBody body; // Our word document being built.

  private LinkedList bodyStack;
  private LinkedList commandStack; // At each new group we add our current group's depth and command handler.

  private RtfTokenizer tokenizer; // Our parser.
  private LinkedList tableStack; // Table we are working on
  private ElementPara defaultPara; // Default paragraph properties
  private ElementChar currentChar; // Style element that the text is being built from
  private ElementChar baseChar; // Style element that currentChar inherits from
  private ElementRow previousRow; // Last row of the previous top-level table.
  private ElementSection section; // The section we are working on
  private int columnCount = -1; // The number of columns in each section or -1
  private int sectionIndex = -1;
  private int defaultSpacing = 720; // Spacing in between columns
  private boolean columnsAdded = false; // True if we've added the columns to the section.

  private Border border;
  private int borderState;
  private int codepage; // Our current codepage.
  private int fontIndex;
  private int defaultFontIndex = 0; // Index of the default font.
  private int flags;
  private ArrayList fontNames;

  private String defaultStyle; // Default style of paragraph.

  public int dpi = 96; // The resolution in DPI (dots per inch).

  ArrayList entryList = new ArrayList<>();
  private char alignChar = 'l';
  private char padChar = ' ';
  private boolean pendingState = false;
  private boolean pendingRowState = false;

  private void applyBorder(Border borderType) {
    border = borderType;
    border.reset(false);
    border.setLegit();
    borderState = 5;
  }

  /**
   * Support for having unit tests ask questions after a parse.
   */
  DocumentModel getDocumentContext() {
    return body.getHeader();
  }

  /**
   * Applies the default font to the document's character properties.
   */
  void applyDefaultFont() {
    finish(false);

    FontInfo fi = body.getHeader().getFont(defaultFontIndex);
    if (fi == null) {
      DebugTrap.check();
      return;
    }

    for (int i = 0; i < 5; i++) {
      body.getHeader().getCharProps().getFont(i).setValue(fi.getDisplayName());
    }

    baseChar = new ElementChar(body.getHeader());
    initCharProps(baseChar);
  }

  public void flushCommands() throws RtfException {
    while (commandStack.size() > 0) {
      CmdHandlers cmdhan = (CmdHandlers) commandStack.getLast();
      if (!(cmdhan.handler instanceof TextHandler))
        break;
      cmdhan.handler.onPropertyEnd();
      commandStack.removeLast();
      cmdhan.handler.finish();
    }
    if ((commandStack.size() > 0) && (((CmdHandlers) commandStack.getLast()).handler instanceof FieldHandler2))
      ((CmdHandlers) commandStack.getLast()).handler.onParagraphEnd();
  }

  void setDataField(String name, String value) {
    boolean isWrData = name.startsWith("WR_DATA");

    if (isWrData) {
      int fnum = 0;
      if (name.equals("WR_DATA")) // first field is named 'WR_DATA'
        fontNames.add(value);
      else {
        fnum = Integer.parseInt(name.substring(7)); // others are "WR_DATA1", etc.
        while (fnum >= fontNames.size())
          fontNames.add("");

        fontNames.set(fnum, value);
      }
    }
  }

  private static void clearVertMerge(ElementCell cell) {
    cell.setLastVertMerged(false);
    cell.setVertMergeParent(null);
    cell.setNumVertMerged(0);
  }

  private boolean hasElementStackHandler() {
    boolean ret = false;
    for (int i = commandStack.size() - 1; i >= 0; i--) {
      CmdHandlers cmdhan = ((CmdHandlers) commandStack.get(i));
      if (cmdhan.handler instanceof ElementStackHandler)
        return true;
    }
    return ret;
  }

  private boolean hasTables() {
    return (tableStack.size() > 0);
  }

  private TablePos currentTable() {
    return (TablePos) tableStack.getLast();
  }

  private ElementTable currentTableElement() {
    return ((TablePos) currentTable()).getTable();
  }

  private ElementRow currentRow() {
    return ((TablePos) currentTable()).getLastRow2();
  }

  private ElementCell currentCell() {
    return ((TablePos) currentTable()).getCurrentCell();
  }

  private void advanceCell() {
    ((TablePos) currentTable()).advanceCell();
  }

  private int cellIndex() {
    return ((TablePos) currentTable()).getCellIndex();
  }

  private ElementCell rowCell() {
    return ((TablePos) currentTable()).getRowCell();
  }

  private void resetRow() {
    ((TablePos) currentTable()).resetRow();
  }

  private void advanceRow() {
    ((TablePos) currentTable()).advanceRow();
  }

  private void popTable() {
    tableStack.removeLast();
    AssertException._assert((commandStack.size() > 0) && (((CmdHandlers) commandStack.getLast()).tablePos != null));
    commandStack.removeLast();
  }

  private void pushTable(int level, TablePos tablePos) {
    tableStack.add(level, tablePos);
    for (int x = 0; x < commandStack.size(); x++) {
      CmdHandlers cmdhan = ((CmdHandlers) commandStack.get(x));
      if (cmdhan.tablePos != null) {
        level--;
        if (level < 0) {
          DebugTrap.check();
          commandStack.add(x, new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
          return;
        }
      }
    }
    commandStack.add(new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
  }

  private void pushTable(TablePos tablePos) {
    tableStack.add(tablePos);
    commandStack.add(new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
  }

  private void finishSubList() throws RtfException {
    ElementRow mrow = (ElementRow) currentRow();
    mrow.deleteCells(cellIndex(), mrow.getNumCells() - cellIndex());

    if ((previousRow != null) && (currentTableElement().getLevel() == 1)) {
      for (int x = 0; (x < previousRow.getNumCells()) && (x < mrow.getNumCells()); x++) {
        ElementCell cell = mrow.getCell(x);
        if (cell.getProps().getWidth() == 0) {
          cell.getProps().setWidthType(previousRow.getCell(x).getProps().getWidthType());
          cell.getProps().setWidth(previousRow.getCell(x).getProps().getWidth());
        }
      }
    }

    ElementTable mtable = currentTableElement();
    popTable();
    if (mtable.getLevel() == 1)
      previousRow = mtable.getLastRow();
    if ((commandStack.size() > 0) && (((CmdHandlers) commandStack.getLast()).handler instanceof ShapeHandler))
      throw new RtfException(7, tokenizer.getLine(), tokenizer.getColumn());

    // see if we need to merge in this row.
    Element checkobj = getLastElement();
    if ((checkobj != null) && (checkobj.getTypeCode() == 15) && ((ElementTable) checkobj).mergeRows(mtable)) {
      mtable = null; // it merged in okay.
    }

    // make sure spans are okay, add in missing levels, etc.
    if (mtable != null) {
      // if the previous table's last row is still spanning down, this row can't start a new table.
      if ((checkobj != null) && (checkobj.getTypeCode() == 15)) {
        ElementRow lastrow = ((ElementTable) checkobj).getLastRow();
        for (int i = 0; i < lastrow.getNumCells(); i++) {
          if (lastrow.getCell(i).getNumVertMerged() > 0)
            // at least one is ready to span.
            throw new RtfException(6, tokenizer.getLine(), tokenizer.getColumn());
        }
      }
      for (int i = 0; i < mrow.getNumCells(); i++) {
        if (mrow.getCell(i).isLastVertMerged())
          throw new RtfException(6, tokenizer.getLine(), tokenizer.getColumn());
      }

      // add in missing levels
      for (int i = 0; i < mtable.getLevel() - 1; i++) {
        if (tableStack.size() > i) {
          ElementTable ttable = ((TablePos) tableStack.get(i)).getTable();
          AssertException._assert(ttable.getLevel() >= i + 1);
          if (ttable.getLevel() <= i + 1)
            continue;
        }

        // level is not set up -- create it.
        TablePos tmppos = new TablePos(null);
        tmppos.getTable().setLevel(i + 1);
        ElementPara newLevel = createPara();
        ElementPara defProps = (ElementPara) getInheritedPara();
        if (defProps != null)
          newLevel.assign(defProps);
        else
          newLevel.setCollapsed(true);
        pushTable(i, tmppos);
      }

      // add it to this table.
      addElement(mtable);
    }
    addParagraph(true);
  }

  private void startShape() {
    // drop the last two elements when they are a shape followed by its anchor.
    if ((getElementStack().size() >= 2) && (getLastElement().getTypeCode() == 3)
        && (((Element) getElementStack().get(getElementStack().size() - 2)).getTypeCode() == 6)) {
      popElement();
      popElement();
    }
    Element type = getLastElement();
    TablePos tablePos = new TablePos(((type != null) && (type.getTypeCode() == 15)) ? (ElementTable) type : null);
    pushTable(tablePos);
    currentTableElement().setLevel(0);
    addParagraph(true);
  }

  void reset2() {
    border = null;
  }

  void commitCharProps() {
    currentChar.assign(baseChar);
  }

  void setCodepage(int codepage) {
    tokenizer.setCodePage(this.codepage = codepage);
  }

  private int getCodepage() {
    return codepage;
  }

  private void addSectionColumns() {
    // just once.
    if (columnsAdded || (section == null) || (columnCount == -1))
      return;
    columnsAdded = true;

    // add now
    if (section.isColumns()) { // add the columns
      section.addColumn(sectionIndex, 0);
    } else { // no columns, so this comes from the spacing fields with the column count.
      // find the size of the columns. we default to equal size columns.
      int size = (section.getPaperWidth().getValue() - section.getMarginLeft().getValue() - section.getMarginRight().getValue() - (columnCount - 1) * defaultSpacing) / columnCount;
      // now add the columns.
      for (int i = 0; i < columnCount; i++) {
        section.addColumn(size, defaultSpacing);
      }
    }
  }

  private ElementUnknown readUnknownGroup(String firstTag, RtfToken token) throws IOException, RtfException {
    int ch;
    ElementUnknown mustEnd = new ElementUnknown(firstTag);
    int curDepth = tokenizer.getGroupDepth();
    AssertException._assert(curDepth > 0);
    ch = tokenizer.readChar();
    while (tokenizer.getGroupDepth() >= curDepth) {
      mustEnd.append((char) ch);
      ch = tokenizer.readChar();
    }
    mustEnd.append('}');
    this.endGroup();
    return mustEnd;
  }

  private void addParagraph(boolean paraBorder) {
    ElementPara para = new ElementPara(getParentPara(), true);
    para.setCollapsed(paraBorder);

    if ((defaultStyle != null) && !para.getProps().getStyle().isSet())
      para.getProps().getStyle().setValueNoDirty(defaultStyle);
    applyParaStyle(para, getDocumentContext().findStyleByName(para.getProps().getStyle().getValue()));

    addElement(para);

    ElementChar mchar = new ElementChar(currentChar);
    addElement(mchar); // initialize character style
    FontInfo fi = body.getHeader().findFont(currentChar.getFont(3).getValue());
    if (fi != null)
      setCodepage(fi.getCodepage());
    else
      setCodepage(1252);
  }

  private void applyAbsolutePosition() {
    if (hasTables()) {
      ElementTable mtable = currentTableElement();
      mtable.setAbsPositioned(true);
      if (mtable.getPosFromX() == 1) // map margin to column.
        mtable.setPosFromX(2);
      if (mtable.getPosFromY() == 1)
        mtable.setPosFromY(0);
    }
  }

  private static void bold(RtfToken token, RtfDocumentReader _this, int fe_style) throws RtfException {
    boolean bold = ((token.type == 4) || (token.param != 0));
    if (_this.currentChar.getBold(fe_style).getValue() != bold) {
      _this.currentChar.getBold(fe_style).setValue(bold);
      ElementChar floater = (ElementChar) _this.getFloatingChar();
      if (floater != null)
        floater.getBold(fe_style).setValue(bold);
    }
  }

  private static void setFontName(RtfDocumentReader _this, RtfToken token, int fe_style) throws RtfException {
    FontInfo fi = _this.getPendingFont();
    if (fi != null) {
      fi.setNum(token.param);
      return;
    }
    fi = _this.body.getHeader().getFont(token.param);
    if (fi == null) {
      AssertException._assert(false);
      return;
    }
    ListLevel item = _this.getPendingListLevel();
    if (item != null) {
      _this.currentChar.getFont(fe_style).setValue(fi.getDisplayName());
      item.getChr().getFont(fe_style).setValue(fi.getDisplayName());
      return;
    }
    _this.setCodepage(_this.body.getHeader().getFont(token.param).getCodepage());
    if (!_this.currentChar.getFont(fe_style).getValue().equals(fi.getDisplayName()) || !_this.currentChar.getFont(fe_style).isSet())
      _this.currentChar.getFont(fe_style).setValue(fi.getDisplayName());
    ElementChar floater = (ElementChar) _this.getFloatingChar();
    if (floater != null)
      floater.getFont(fe_style).setValue(fi.getDisplayName());
  }

  private static void setLocale(RtfToken token, RtfDocumentReader _this, int fe_style) throws RtfException {
    Locale cur = _this.currentChar.getLocale(fe_style).getValue();
    if (cur == null)
      cur = _this.getDocument().getHeader().getCharProps().getLocale(fe_style).getValue();
    Locale newLocale = LocaleMap.fromLcid(token.param);
    if (!cur.equals(newLocale)) {
      _this.currentChar.setLocale(fe_style, newLocale);
      ElementChar floater = (ElementChar) _this.getFloatingChar();
      if (floater != null)
        floater.setLocale(fe_style, newLocale);
    }
  }

  private static void setFontSize(RtfToken token, RtfDocumentReader _this, int fe_style) throws RtfException {
    _this.currentChar.getFontSize(fe_style).setValue(token.param);
    ElementChar floater = (ElementChar) _this.getFloatingChar();
    if (floater != null)
      floater.getFontSize(fe_style).setValue(token.param);
  }

  private static void italic(RtfToken token, RtfDocumentReader _this, int fe_style) throws RtfException {
    boolean italic = ((token.type == 4) || (token.param != 0));
    if (_this.currentChar.getItalic(fe_style).getValue() != italic) {
      _this.currentChar.getItalic(fe_style).setValue(italic);
      ElementChar floater = (ElementChar) _this.getFloatingChar();
      if (floater != null)
        floater.getItalic(fe_style).setValue(italic);
    }
  }

  /**
   * Creates a reader with the given option flags.
   */
  public RtfDocumentReader(int flags) {
    tokenizer = null;
    body = new DocumentBody();
    document = body;
    body.getHeader().setTemplateVersion(1);

    section = body.getHeader().getSection();
    bodyStack = new LinkedList();
    tableStack = new LinkedList();
    commandStack = new LinkedList();
    handlerStack = commandStack;
    columnHandlers = commandStack;
    defaultPara = createPara();
    defaultPara.getProps().getWidows().setValue(false);
    baseChar = new ElementChar(defaultPara);
    initCharProps(baseChar);
    currentChar = new ElementChar(baseChar);

    previousRow = null;

    border = null;
    borderState = 0;
    codepage = 1252;
    fontIndex = 1;
    String ddpi = LocaleUtil.getProperty("default.image.dpi");
    if ((ddpi != null) && (ddpi.length() > 0))
      dpi = Integer.parseInt(ddpi);
    this.flags = flags;

    if ((this.flags & 1) != 0)
      fontNames = new ArrayList();

    registerHandlers();
    initState();
  }


    /**
     * Applies to the picture currently being read; every picture handler here requires
     * reader.picture to be non-null when its control word arrives, or the call throws
     * NullPointerException. The parameter is stored unchanged, unlike picw and pich.
     */
    private static class RtfPictScaleYControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setScaleY(token.param);
        }

        private RtfPictScaleYControl() {
        }
    }
    /**
     * Same precondition as RtfPictScaleYControl: reader.picture must be set. The horizontal scale
     * is passed through without conversion.
     */
    private static class RtfPictScaleXControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setScaleX(token.param);
        }

        private RtfPictScaleXControl() {
        }
    }
    /**
     * Stores the desired display width exactly as given in the token. No pixel conversion is
     * applied, so it stays in the document's own units while picw is converted to pixels.
     */
    private static class RtfPictGoalXControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setDisplayWidth(token.param);
        }

        private RtfPictGoalXControl() {
        }
    }
    /**
     * Vertical counterpart of RtfPictGoalXControl. The value is stored as-is, with no rounding or
     * unit change.
     */
    private static class RtfPictGoalYControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setDisplayHeight(token.param);
        }

        private RtfPictGoalYControl() {
        }
    }
    // Converts the picture extent to pixels (26.4375 units per pixel), rounded to the nearest pixel.
    private static class RtfPictExtXControl implements RtfControl {
        /**
         * Example: a picw of 2115 gives 2115 / 26.4375 = 80.0, plus 0.5 = 80.5, truncated to 80
         * pixels. A picw of 100 gives 3.78 + 0.5 = 4.28, so 4 pixels. The cast truncates toward
         * zero, so a negative value rounds toward zero rather than to the nearest pixel: -100
         * gives -3.28, which becomes -3.
         */
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            // The float division keeps the fraction so the +0.5 can round. Integer division would
            // always round down, turning 3.78 into 3.
            reader.picture.setPixelWidth((int) (token.param / 26.4375f + 0.5f));
        }

        private RtfPictExtXControl() {
        }
    }
    // see comments under RtfPictExtXControl
    private static class RtfPictExtYControl implements RtfControl {
        /**
         * Example: a pich of 1322 gives 50.0 + 0.5, which becomes 50 pixels. The same truncation
         * toward zero applies to negative values.
         */
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setPixelHeight((int) (token.param / 26.4375f + 0.5f));
        }

        private RtfPictExtYControl() {
        }
    }
    /**
     * The crop values are stored exactly as the token carries them, with no conversion to pixels.
     * Each edge is set independently.
     */
    private static class RtfPictCropTopControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropTop(token.param);
        }

        private RtfPictCropTopControl() {
        }
    }
    private static class RtfPictCropRightControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropRight(token.param);
        }

        private RtfPictCropRightControl() {
        }
    }
    private static class RtfPictCropLeftControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropLeft(token.param);
        }

        private RtfPictCropLeftControl() {
        }
    }
    private static class RtfPictCropBotControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropBottom(token.param);
        }

        private RtfPictCropBotControl() {
        }
    }
    /**
     * Only a parameter of exactly 8 is accepted. Any other value aborts reading with an
     * RtfException that carries the parser's current line and column. In that case the bitmap type
     * and the legit flag stay as they were.
     */
    private static class RtfMetaFileControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            // The check runs before anything is set, so a rejected metafile leaves the picture
            // unmarked.
            if (token.param != 8)
                throw new RtfException(9, reader.tokenizer.getLine(), reader.tokenizer.getColumn());
            // The type is set before setLegit, the same order used by the other format handlers.
            reader.getPict().setBitmapType(6);
            reader.getPict().setLegit();
        }

        private RtfMetaFileControl() {
        }
    }
    /**
     * Marks the picture as this format and flags it with setLegit. Among the handlers defined in
     * this class, only the four image-format controls call setLegit.
     */
    private static class RtfEmfControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.getPict().setBitmapType(8);
            reader.getPict().setLegit();
        }

        private RtfEmfControl() {
        }
    }
    /**
     * Same two steps as RtfEmfControl, with a different bitmap type.
     */
    private static class RtfPngControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.getPict().setBitmapType(1);
            reader.getPict().setLegit();
        }

        private RtfPngControl() {
        }
    }
    /**
     * Same two steps as RtfEmfControl, with a different bitmap type.
     */
    private static class RtfJpegControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.getPict().setBitmapType(2);
            reader.getPict().setLegit();
        }

        private RtfJpegControl() {
        }
    }
    /**
     * Maps each control-word name to its RtfControl. The map is static and shared by every reader
     * instance. It stays null until the first registerHandlers call. Because one handler object
     * serves all documents, a handler must keep no per-document state. The picture handlers above
     * hold no fields and write only into the reader passed to them.
     */
    private static Map handlers = null;
    private ElementRow row;
    private String fontSize;
    /**
     * Builds the shared handler table once per class load. Later calls, from this or any other
     * instance, return at once.
     */
    private void registerHandlers() {
        // The class object is the lock, so callers on different instances still serialize on the
        // same monitor.
        synchronized (RtfDocumentReader.class) {
            // Once the map exists it is never rebuilt, so a handler registered below cannot be
            // replaced by calling this again.
            if (handlers != null)
                return;
            // The map is created and filled inside the same lock. A second caller waiting at
            // synchronized therefore finds it complete when it gets in.
            handlers = new HashMap();

            // Keys are control-word names without the leading backslash or numeric parameter.
            // HashMap lookups are case-sensitive and exact. Insertion order has no effect. If a
            // key were put twice, the later put would silently replace the earlier one. Several
            // names map to the same handler class, such as paragraph and section variants of one
            // property, and each put creates a separate instance.
            handlers.put("ab", new RtfBidiBoldControl());
            handlers.put("adeflang", new RtfBidiDefLangControl());
            handlers.put("af", new RtfBidiFontControl());
            handlers.put("afs", new RtfBidiFontSizeControl());
            handlers.put("ai", new RtfBidiItalicControl());
            handlers.put("alang", new RtfBidiLangControl());
            handlers.put("ansi", new RtfCharsetControl());
            handlers.put("ansicpg", new RtfCodepageControl());
            handlers.put("b", new RtfBoldControl());
            handlers.put("bgbdiag", new RtfParaPatBackDiagControl());
            handlers.put("bgcross", new RtfParaPatCrossControl());
            handlers.put("bgdcross", new RtfParaPatDiagCrossControl());
            handlers.put("bgdkbdiag", new RtfParaPatDarkBackDiagControl());
            handlers.put("bgdkcross", new RtfParaPatDarkCrossControl());
            handlers.put("bgdkdcross", new RtfParaPatDarkDiagCrossControl());
            handlers.put("bgdkfdiag", new RtfParaPatDarkFwdDiagControl());
            handlers.put("bgdkhoriz", new RtfParaPatDarkHorizControl());
            handlers.put("bgdkvert", new RtfParaPatDarkVertControl());
            handlers.put("bgfdiag", new RtfParaPatFwdDiagControl());
            handlers.put("bghoriz", new RtfParaPatHorizControl());
            handlers.put("bgvert", new RtfParaPatVertControl());
            // Registered like any other control word. How the binary data that follows it is
            // consumed is up to RtfBinControl.
            handlers.put("bin", new RtfBinControl());
            handlers.put("binfsxn", new RtfPrinterBinFirstControl());
            handlers.put("binsxn", new RtfPrinterBinControl());
            handlers.put("bkmkend", new RtfBookmarkEndControl());
            handlers.put("bkmkstart", new RtfBookmarkStartControl());
            handlers.put("brdrb", new RtfBorderParaBottomControl());
            handlers.put("brdrcf", new RtfBorderColorControl());
            handlers.put("brdrdash", new RtfBorderDashControl());
            handlers.put("brdrdashsm", new RtfBorderDashSmControl());
            handlers.put("brdrdb", new RtfBorderDoubleControl());
            handlers.put("brdrdot", new RtfBorderDotControl());
            handlers.put("brdrhair", new RtfBorderHairthinControl());
            handlers.put("brdrinset", new RtfBorderInsetControl());
            handlers.put("brdrl", new RtfBorderParaLeftControl());
            handlers.put("brdrnone", new RtfBorderNoneControl());
            handlers.put("brdroutset", new RtfBorderOutsetControl());
            handlers.put("brdrr", new RtfBorderParaRightControl());
            handlers.put("brdrs", new RtfBorderSingleControl());
            handlers.put("brdrsh", new RtfBorderShadowedControl());
            handlers.put("brdrt", new RtfBorderParaTopControl());
            handlers.put("brdrth", new RtfBorderDoubleThickControl());
            handlers.put("brdrtriple", new RtfBorderTripleControl());
            handlers.put("brdrw", new RtfBorderWidthControl());
            handlers.put("brsp", new RtfBorderSpacingControl());
            handlers.put("bxe", new RtfBoldXeControl());
            handlers.put("caps", new RtfAllCapsControl());
            handlers.put("cb", new RtfCharBackColorControl());
            handlers.put("cbpat", new RtfParaBackColorControl());
            handlers.put("cell", new RtfCellBreakControl());
            handlers.put("cellx", new RtfTableCellEndDefControl());
            handlers.put("cf", new RtfCharForeColorControl());
            handlers.put("cfpat", new RtfParaFillColorControl());
            handlers.put("charscalex", new RtfCharScaleControl());
            handlers.put("clbgbdiag", new RtfCellPatBackDiagControl());
            handlers.put("clbgcross", new RtfCellPatCrossControl());
            handlers.put("clbgdcross", new RtfCellPatDiagCrossControl());
            handlers.put("clbgdkbdiag", new RtfCellPatDarkBackDiagControl());
            handlers.put("clbgdkcross", new RtfCellPatDarkCrossControl());
            handlers.put("clbgdkdcross", new RtfCellPatDarkDiagCrossControl());
            handlers.put("clbgdkfdiag", new RtfCellPatDarkFwdDiagControl());
            handlers.put("clbgdkhoriz", new RtfCellPatDarkHorizControl());
            handlers.put("clbgdkvert", new RtfCellPatDarkVertControl());
            handlers.put("clbgfdiag", new RtfCellPatFwdDiagControl());
            handlers.put("clbghoriz", new RtfCellPatHorizControl());
            handlers.put("clbgvert", new RtfCellPatVertControl());
            handlers.put("clbrdrb", new RtfTableCellBorderBottomControl());
            handlers.put("clbrdrl", new RtfTableCellBorderLeftControl());
            handlers.put("clbrdrr", new RtfTableCellBorderRightControl());
            handlers.put("clbrdrt", new RtfTableCellBorderTopControl());
            handlers.put("clcbpat", new RtfCellBackColorControl());
            handlers.put("clcfpat", new RtfCellFillColorControl());
            handlers.put("clftswidth", new RtfTableCellWidthUnitsControl());
            handlers.put("clpadb", new RtfCellPaddingBottomControl());
            handlers.put("clpadl", new RtfCellPaddingTopControl());
            handlers.put("clpadr", new RtfCellPaddingRightControl());
            handlers.put("clpadt", new RtfCellPaddingLeftControl());
            handlers.put("clshdng", new RtfCellShadingControl());
            handlers.put("cltxbtlr", new RtfCellFlowBtLrControl());
            handlers.put("cltxlrtb", new RtfCellFlowLrTbControl());
            handlers.put("cltxlrtbv", new RtfCellFlowLrTbVControl());
            handlers.put("cltxtbrl", new RtfCellFlowTbLrControl());
            handlers.put("cltxtbrlv", new RtfCellFlowTbLrVControl());
            handlers.put("clvertalb", new RtfTableCellAlignBottomControl());
            handlers.put("clvertalc", new RtfTableCellAlignCenterControl());
            handlers.put("clvertalt", new RtfTableCellAlignTopControl());
            // The first cell of a vertical merge and the continuation cells have separate
            // handlers, so the two names must not be swapped.
            handlers.put("clvmgf", new RtfCellMergeVertFirst());
            handlers.put("clvmrg", new RtfCellMergeVert());
            handlers.put("clwwidth", new RtfTableCellWidthControl());
            handlers.put("colno", new RtfSectColOnControl());
            handlers.put("colortbl", new RtfColorTableControl());
            handlers.put("cols", new RtfSectColNumControl());
            // Both colsr and colsx use the same handler class, so they are treated alike here.
            handlers.put("colsr", new RtfSectColSpaceControl());
            handlers.put("colsx", new RtfSectColSpaceControl());
            handlers.put("column", new RtfColumnBreakControl());
            handlers.put("colw", new RtfSectColWidthControl());
            handlers.put("cs", new RtfParaCharStyleControl());
            handlers.put("dbch", new RtfCharsDbcsControl());
            handlers.put("deff", new RtfDefFontControl());
            handlers.put("deflang", new RtfDefLangControl());
            handlers.put("deflangfe", new RtfDefLangFeControl());
            handlers.put("deftab", new RtfDefTabControl());
            handlers.put("dn", new RtfSubscriptPosControl());
            handlers.put("docvar", new RtfDocVarControl());
            handlers.put("embo", new RtfEmbossControl());
            handlers.put("emfblip", new RtfEmfControl());
            handlers.put("f", new RtfFontControl());
            handlers.put("falt", new RtfFontAltControl());
            handlers.put("facingp", new RtfFacingPagesControl());
            handlers.put("fbidi", new RtfFontBidiControl());
            handlers.put("fcharset", new RtfFontCharsetControl());
            handlers.put("fdecor", new RtfFontDecorControl());
            handlers.put("fi", new RtfFirstIndentControl());
            handlers.put("field", new RtfFieldControl());
            handlers.put("fldinst", new RtfFieldInstControl());
            handlers.put("fldrslt", new RtfFieldRsltControl());
            handlers.put("fmodern", new RtfFontModernControl());
            handlers.put("fnil", new RtfFontNilControl());
            handlers.put("fonttbl", new RtfFontTableControl());
            handlers.put("footer", new RtfFooterControl());
            handlers.put("footerf", new RtfFooterFControl());
            handlers.put("footerl", new RtfFooterLControl());
            handlers.put("footerr", new RtfFooterRControl());
            handlers.put("footery", new RtfFooterPosControl());
            handlers.put("footnote", new RtfFootnoteControl());
            handlers.put("formprot", new RtfFormProtectedControl());
            handlers.put("formshade", new RtfFormShadedControl());
            handlers.put("fprq", new RtfFontPitchControl());
            handlers.put("froman", new RtfFontRomanControl());
            handlers.put("fs", new RtfFontSizeControl());
            handlers.put("fscript", new RtfFontScriptControl());
            handlers.put("fscriptn", new RtfFontScriptnControl());
            handlers.put("fswiss", new RtfFontSwissControl());
            handlers.put("ftech", new RtfFontTechControl());
            handlers.put("gutter", new RtfGutterControl());
            // The section form is an alias for the document-level handler class. The same pattern
            // follows for margins, paper size and landscape (the *sxn and pg*sxn names).
            handlers.put("guttersxn", new RtfGutterControl());
            handlers.put("gutterprl", new RtfParallelGutterControl());
            handlers.put("header", new RtfHeaderControl());
            handlers.put("headerf", new RtfHeaderFControl());
            handlers.put("headerl", new RtfHeaderLControl());
            handlers.put("headerr", new RtfHeaderRControl());
            handlers.put("headery", new RtfHeaderPosControl());
            handlers.put("hich", new RtfCharsSbcsControl());
            // highlight shares the handler class used for cb, so both set the character background
            // in the same way.
            handlers.put("highlight", new RtfCharBackColorControl());
            handlers.put("i", new RtfItalicControl());
            handlers.put("ilvl", new RtfParaLevelControl());
            handlers.put("impr", new RtfEngraveControl());
            handlers.put("info", new RtfInfoControl());
            handlers.put("intbl", new RtfIsTableControl());
            handlers.put("itap", new RtfTableLevelControl());
            handlers.put("irow", new RtfRowNumberControl());
            handlers.put("ixe", new RtfItalicXeControl());
            handlers.put("jpegblip", new RtfJpegControl());
            handlers.put("keep", new RtfKeepControl());
            handlers.put("keepn", new RtfKeepNextControl());
            handlers.put("landscape", new RtfLandscapeControl());
            handlers.put("lang", new RtfLangControl());
            handlers.put("langfe", new RtfLangfeControl());
            handlers.put("levelfollow", new RtfLevelFollowControl());
            handlers.put("leveljc", new RtfLevelJustifyControl());
            // The n-suffixed variants share handlers with their plain forms.
            handlers.put("leveljcn", new RtfLevelJustifyControl());
            handlers.put("levelnfc", new RtfLevelNumTypeControl());
            handlers.put("levelnfcn", new RtfLevelNumTypeControl());
            handlers.put("levelnumbers", new RtfLevelNumbersControl());
            handlers.put("levelstartat", new RtfLevelStartAtControl());
            handlers.put("leveltext", new RtfLevelTextControl());
            // Groups named here go to RtfSkipGroupControl. This is distinct from the
            // RtfIgnoreControl entries such as nesttableprops and shpinst, so moving a name
            // between the two changes how it is handled.
            handlers.put("lfolevel", new RtfSkipGroupControl());
            handlers.put("li", new RtfLeftIndentControl());
            handlers.put("line", new RtfNewLineControl());
            handlers.put("list", new RtfListControl());
            handlers.put("listhybrid", new RtfListHybridControl());
            handlers.put("listid", new RtfListIdControl());
            handlers.put("listlevel", new RtfListLevelControl());
            handlers.put("listname", new RtfListNameControl());
            handlers.put("listoverride", new RtfListOverControl());
            handlers.put("listoverridecount", new RtfListOverCountControl());
            handlers.put("listoverridetable", new RtfListOverrideTableControl());
            handlers.put("listsimple", new RtfListSimpleControl());
            handlers.put("listtable", new RtfListTableControl());
            handlers.put("listtemplateid", new RtfListTemplateIdControl());
            handlers.put("listtext", new RtfSkipGroupControl());
            handlers.put("lndscpsxn", new RtfLandscapeControl());
            handlers.put("loch", new RtfCharsSbcsControl());
            handlers.put("ls", new RtfListIndexControl());
            handlers.put("ltrch", new RtfLtrCharControl());
            handlers.put("ltrdoc", new RtfLtrDocControl());
            handlers.put("ltrpar", new RtfLtrParaControl());
            handlers.put("ltrrow", new RtfLtrRowControl());
            handlers.put("margb", new RtfMarginBottomControl());
            handlers.put("margbsxn", new RtfMarginBottomControl());
            handlers.put("margl", new RtfMarginLeftControl());
            handlers.put("marglsxn", new RtfMarginLeftControl());
            handlers.put("margmirror", new RtfMirrorMarginsControl());
            handlers.put("margr", new RtfMarginRightControl());
            handlers.put("margrsxn", new RtfMarginRightControl());
            handlers.put("margt", new RtfMarginTopControl());
            handlers.put("margtsxn", new RtfMarginTopControl());
            // Nested-table cell and row ends reuse the same handler classes as cell and row.
            handlers.put("nestcell", new RtfCellBreakControl());
            handlers.put("nestrow", new RtfEndRowControl());
            handlers.put("nesttableprops", new RtfIgnoreControl());
            handlers.put("nobrkwrptbl", new RtfDocTableKeepFollowControl());
            handlers.put("nonesttables", new RtfSkipGroupControl());
            handlers.put("nonshppict", new RtfSkipGroupControl());
            handlers.put("nosupersub", new RtfSuperSubOffControl());
            handlers.put("nowidctlpar", new RtfWidowsOffControl());
            handlers.put("outl", new RtfOutlineControl());
            handlers.put("outlinelevel", new RtfParaOutlineLevelControl());
            handlers.put("page", new RtfPageBreakControl());
            handlers.put("pagebb", new RtfPageBreakBeforeControl());
            handlers.put("panose", new RtfFontPanoseControl());
            handlers.put("paperh", new RtfPaperHeightControl());
            handlers.put("paperw", new RtfPaperWidthControl());
            handlers.put("par", new RtfNewParaControl());
            handlers.put("pard", new RtfDefParaControl());
            handlers.put("pgbrdrb", new RtfBorderPageBottomControl());
            handlers.put("pgbrdrl", new RtfBorderPageLeftControl());
            handlers.put("pgbrdrr", new RtfBorderPageRightControl());
            handlers.put("pgbrdrt", new RtfBorderPageTopControl());
            handlers.put("pghsxn", new RtfPaperHeightControl());
            handlers.put("pgncont", new RtfPageRestartOffControl());
            handlers.put("pgnrestart", new RtfPageRestartOnControl());
            handlers.put("pgnstart", new RtfPageStartNumControl());
            handlers.put("pgnstarts", new RtfPageStartNumControl());
            handlers.put("pgwsxn", new RtfPaperWidthControl());
            // These picture properties, and the format entries emfblip, jpegblip, pngblip and
            // wmetafile, all write into reader.picture. The document must open a picture before
            // they appear, or a NullPointerException follows.
            handlers.put("piccropb", new RtfPictCropBotControl());
            handlers.put("piccropl", new RtfPictCropLeftControl());
            handlers.put("piccropr", new RtfPictCropRightControl());
            handlers.put("piccropt", new RtfPictCropTopControl());
            // pich and picw are converted to pixels. pichgoal and picwgoal, the scales and the
            // crops are stored unchanged.
            handlers.put("pich", new RtfPictExtYControl());
            handlers.put("pichgoal", new RtfPictGoalYControl());
            handlers.put("picscalex", new RtfPictScaleXControl());
            handlers.put("picscaley", new RtfPictScaleYControl());
            handlers.put("pict", new RtfPictControl());
            handlers.put("picw", new RtfPictExtXControl());
            handlers.put("picwgoal", new RtfPictGoalXControl());
            handlers.put("plain", new RtfPlainControl());
            handlers.put("pntext", new RtfSkipGroupControl());
            handlers.put("qc", new RtfFlushCenterControl());
            // The entries are keyed, not ordered, so this one being out of alphabetical sequence
            // has no effect.
            handlers.put("pngblip", new RtfPngControl());
            handlers.put("qj", new RtfFlushJustifyControl());
            handlers.put("ql", new RtfFlushLeftControl());
            handlers.put("qr", new RtfFlushRightControl());
            handlers.put("revisions", new RtfRevisionsControl());
            handlers.put("ri", new RtfRightIndentControl());
            handlers.put("row", new RtfEndRowControl());
            handlers.put("rtlch", new RtfRtlCharControl());
            handlers.put("rtldoc", new RtfRtlDocControl());
            handlers.put("rtlpar", new RtfRtlParaControl());
            handlers.put("rtlrow", new RtfRtlRowControl());
            handlers.put("rtf", new RtfRtfControl());
            handlers.put("rtlgutter", new RtfRightGutterControl());
            handlers.put("s", new RtfParaStyleControl());
            handlers.put("sa", new RtfSpaceAfterControl());
            handlers.put("sb", new RtfSpaceBeforeControl());
            handlers.put("sbasedon", new RtfParaStyleBasedOnControl());
            handlers.put("sbkeven", new RtfSectionBreakEvenControl());
            handlers.put("sbknone", new RtfSectionBreakNoneControl());
            handlers.put("sbkpage", new RtfSectionBreakPageControl());
            handlers.put("sbkodd", new RtfSectionBreakOddControl());
            handlers.put("scaps", new RtfSmallCapsControl());
            handlers.put("sect", new RtfSectionControl());
            handlers.put("sectd", new RtfSectionDefaultControl());
            handlers.put("shad", new RtfCharShadowControl());
            handlers.put("shading", new RtfParaShadingControl());
            handlers.put("shp", new RtfShapeControl());
            handlers.put("shpbottom", new RtfShapeBottomControl());
            handlers.put("shpbxcolumn", new RtfShapeBxColControl());
            handlers.put("shpbxmargin", new RtfShapeBxMarControl());
            handlers.put("shpbxpage", new RtfShapeBxPgControl());
            handlers.put("shpbymargin", new RtfShapeByMarControl());
            handlers.put("shpbypage", new RtfShapeByPgControl());
            handlers.put("shpbypara", new RtfShapeByParControl());
            handlers.put("shpfblwtxt", new RtfShapeBelowTextControl());
            handlers.put("shpgrp", new RtfShpGrpControl());
            handlers.put("shpinst", new RtfIgnoreControl());
            handlers.put("shpleft", new RtfShapeLeftControl());
            handlers.put("shppict", new RtfPictureControl());
            handlers.put("shpright", new RtfShapeRightControl());
            handlers.put("shprslt", new RtfSkipGroupControl());
            handlers.put("shptop", new RtfShapeTopControl());
            handlers.put("shptxt", new RtfShapeTextboxControl());
            handlers.put("shpwr", new RtfShapeWrapControl());
            handlers.put("shpwrk", new RtfShapeWrapSideControl());
            handlers.put("shpz", new RtfShapeZOrderControl());
            handlers.put("sl", new RtfSpaceBetweenControl());
            handlers.put("slink", new RtfStyleLinkControl());
            handlers.put("slmult", new RtfSpaceMultControl());
            handlers.put("strike", new RtfStrikethroughControl());
            handlers.put("striked", new RtfDoubleStrikethroughControl());
            handlers.put("stylesheet", new RtfStyleTableControl());
            handlers.put("sub", new RtfSubscriptControl());
            handlers.put("super", new RtfSuperscriptControl());
            handlers.put("tab", new RtfTabControl());
            // These keys contain capital letters and match only control words spelled with exactly
            // that case.
            handlers.put("tdfrmtxtBottom", new RtfTablePadBottomControl());
            handlers.put("tdfrmtxtLeft", new RtfTablePadLeftControl());
            handlers.put("tdfrmtxtRight", new RtfTablePadRightControl());
            handlers.put("tdfrmtxtTop", new RtfTablePadTopControl());
            handlers.put("titlepg", new RtfTitlePageControl());
            handlers.put("tldot", new RtfTabDotLeaderControl());
            handlers.put("tlhyph", new RtfTabHyphenLeaderControl());
            handlers.put("tlul", new RtfTabUnderLeaderControl());
            handlers.put("tphcol", new RtfTablePosHorizColControl());
            handlers.put("tphmrg", new RtfTablePosHorizMarginControl());
            handlers.put("tphpg", new RtfTablePosHorizPageControl());
            // All of these positioning words share RtfPosTableControl. Only tposx and tposy have
            // their own handlers.
            handlers.put("tposnegx", new RtfPosTableControl());
            handlers.put("tposnegy", new RtfPosTableControl());
            handlers.put("tposx", new RtfTablePosXControl());
            handlers.put("tposxc", new RtfPosTableControl());
            handlers.put("tposxi", new RtfPosTableControl());
            handlers.put("tposxl", new RtfPosTableControl());
            handlers.put("tposxo", new RtfPosTableControl());
            handlers.put("tposxr", new RtfPosTableControl());
            handlers.put("tposy", new RtfTablePosYControl());
            handlers.put("tposyb", new RtfPosTableControl());
            handlers.put("tposyc", new RtfPosTableControl());
            handlers.put("tposyil", new RtfPosTableControl());
            handlers.put("tposyin", new RtfPosTableControl());
            handlers.put("tposyout", new RtfPosTableControl());
            handlers.put("tposyt", new RtfPosTableControl());
            handlers.put("tpvmrg", new RtfTablePosVertMarginControl());
            handlers.put("tpvpara", new RtfTablePosVertParaControl());
            handlers.put("tpvpg", new RtfTablePosVertPageControl());
            handlers.put("tqc", new RtfTabCenterAlignControl());
            handlers.put("tqr", new RtfTabRightAlignControl());
            handlers.put("trautofit", new RtfTableRowAutoFitControl());
            handlers.put("trbrdrb", new RtfTableRowBorderBottomControl());
            handlers.put("trbrdrh", new RtfTableRowBorderHorzControl());
            handlers.put("trbrdrl", new RtfTableRowBorderLeftControl());
            handlers.put("trbrdrr", new RtfTableRowBorderRightControl());
            handlers.put("trbrdrt", new RtfTableRowBorderTopControl());
            handlers.put("trbrdrv", new RtfTableRowBorderVertControl());
            handlers.put("trftswidth", new RtfTableRowWidthUnitsControl());
            handlers.put("trhdr", new RtfTableHeaderControl());
            handlers.put("trkeep", new RtfTableKeepControl());
            handlers.put("trkeepfollow", new RtfTableKeepFollowControl());
            handlers.put("trleft", new RtfTableLeftMarginControl());
            handlers.put("trowd", new RtfTableDataControl());
            handlers.put("trpaddb", new RtfTableRowPadBottomControl());
            handlers.put("trpaddl", new RtfTableRowPadLeftControl());
            handlers.put("trpaddr", new RtfTableRowPadRightControl());
            handlers.put("trpaddt", new RtfTableRowPadTopControl());
            handlers.put("trqc", new RtfTableCenterAlignControl());
            handlers.put("trql", new RtfTableLeftAlignControl());
            handlers.put("trqr", new RtfTableRightAlignControl());
            handlers.put("trrh", new RtfTableHeightControl());
            // All four spacing sides go to the same handler class, so any difference between sides
            // must come from the token, not from the handler.
            handlers.put("trspdb", new RtfTableCellSpacingControl());
            handlers.put("trspdl", new RtfTableCellSpacingControl());
            handlers.put("trspdr", new RtfTableCellSpacingControl());
            handlers.put("trspdt", new RtfTableCellSpacingControl());
            handlers.put("trwwidth", new RtfTableRowWidthControl());
            handlers.put("trwwidtha", new RtfTableRowWidthAControl());
            handlers.put("trwwidthb", new RtfTableRowWidthBControl());
            handlers.put("ts", new RtfParaTableStyleControl());
            handlers.put("tx", new RtfTabSetControl());
            handlers.put("txe", new RtfXrefXeControl());
            handlers.put("uc", new RtfUnicodeLengthControl());
            handlers.put("ul", new RtfUnderlineControl());
            handlers.put("ulnone", new RtfUnderlineNoneControl());
            handlers.put("ulc", new RtfUnderlineColorControl());
            handlers.put("uldb", new RtfDoubleUnderlineControl());
            handlers.put("ulth", new RtfThickUnderlineControl());
            handlers.put("ulw", new RtfUnderlineWordControl());
            handlers.put("up", new RtfSuperscriptPosControl());
            handlers.put("v", new RtfHiddenControl());
            handlers.put("widctlpar", new RtfWidowsParaControl());
            handlers.put("widowctrl", new RtfWidowsDocControl());
            // wmetafile is accepted only with parameter 8; see RtfMetaFileControl.
            handlers.put("wmetafile", new RtfMetaFileControl());
            handlers.put("xe", new RtfXeControl());
        }
    }

    // RTF control words (lower case) and how to process them
    private static Map controls = null;
    private DocumentBody document;
    private LinkedList handlerStack; // CmdHandlers
    private LinkedList tabStack;
    private ElementPara currentPara;
    private ElementChar lastChar;
    private ElementRow rowCache;
    private ElementSection currentSection;
    private int deleteCellsDepth = -1, equalsDepth = -1;
    private boolean paraOpen = false;
    private Border bodyBorder;
    private int bodyCountdown;
    private int cellCount;
    private ArrayList fontParts;
    // style applied to new paragraphs that have none set
    private String defaultStyleId;
    private char headerAlign = 'l';
    private char pendingSeparator = (char) 32;
    private boolean lastFlag = false;
    private boolean lastRowFlag = false;
    /**
     * An RTF control word and how to handle it.
     */
    private interface RtfControl {
        /**
         * Process the specified RTF control word.
         *
         * @param rdr      The reader that is loading the document.
         * @param keyword  The RTF keyword (and optional parameter) that this class was
         *                 registered to handle.
         * @throws IOException problem reading from RTF file.
         * @throws RtfException problem with the RTF file
         */
        void apply(RtfDocumentReader rdr, RtfToken keyword) throws IOException, RtfException;
    }
    /**
     * The state saved when a group opens and restored when it closes.
     */
    private static class State {
        /**
         * Holds the codepage saved at group open (see load), not a group depth; endGroup passes it
         * to setCodepage.
         */
        int depth;

        int cell;

        boolean flag; // RtfTokenizer useCodePage flag

        ElementChar charProps;

        ElementPara paraProps;

        State(int de, int ce, boolean fl, ElementChar ef, ElementPara pf) {
            depth = de;
            cell = ce;
            flag = fl;
            charProps = ef;
            paraProps = pf;
        }
    }
    /**
     * Release this object's resources.
     */
    public void close() {
        tokenizer = null;
        document.dispose();
        document = null;
        bodyStack.clear();
        bodyStack = null;
        tabStack = null;
        currentChar = null;
        lastChar = null;
        currentPara = null;
        // Codepage and cell count return to their initial values.
        codepage = 1252;
        cellCount = 1;
    }
    /**
     * Obtain the document.
     *
     * @return The document that this object created.
     */
    public DocumentBody getDocument() {
        return document;
    }
    /**
     * Access the RTF tokenizer.
     *
     * @return Tokenizer for the current document.
     */
    public RtfTokenizer getReader() {
        return tokenizer;
    }
    /**
     * Push the specified handler on top of the handler stack, so that until it
     * is removed, every token we read goes to it first.
     *
     * @param handler Handler to push onto the stack.
     * @throws RtfException problem with the RTF file
     */
    public void pushHandler(RtfHandler handler) throws RtfException {
        handlerStack.add(new CmdHandlers(tokenizer.getGroupDepth(), handler));
    }
    /**
     * Look for the specified handler on the handler stack.
     *
     * @param desired Handler class to look for.
     * @return pointer to the specified handler or null.
     */
    public RtfHandler findHandler(Class desired) {
        // Innermost first and exact class only, so subclasses of the desired class do not match.
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            CmdHandlers info = (CmdHandlers) handlerStack.get(i);
            if (info.handler.getClass() == desired) {
                return info.handler;
            }
        }
        // not found
        return null;
    }
    /**
     * Load the RTF document from the specified stream.
     *
     * @param in The stream to read the document from.
     * @throws IOException  problems reading from the stream.
     * @throws RtfException problems with the RTF file itself.
     */
    public void load(InputStream in) throws IOException, RtfException {
        int readerStarted = 0;

        RtfControl control;
        RtfToken token;
        Style style;
        State state;
        try {
            tokenizer = new RtfTokenizer(in);
            tokenizer.setKeepEscapes(true);
            // A paragraph and a char element are placed first, so text before any paragraph or
            // formatting keyword has both to follow.
            currentPara = createPara();
            document.appendElement(currentPara);
            ElementChar ch = new ElementChar(currentPara);
            initCharProps(ch);
            document.appendElement(ch);

            while (tokenizer.hasNext()) {
                // Each token consumes one step of the border countdown. With a countdown of 2, the
                // border survives two more tokens and is cleared before the third.
                if (bodyBorder != null) {
                    bodyCountdown--;
                    if (bodyCountdown < 0) {
                        bodyBorder = null;
                    }
                }

                token = tokenizer.next();
                // The innermost handler sees every token before normal processing; this does not
                // stop the token being handled below.
                if (handlerStack.size() > 0) {
                    ((CmdHandlers) handlerStack.getLast()).handler.onControl(token);
                }

                // handle the very beginning of the document which has to be correct
                switch (readerStarted) {
                    case 0: // expect the opening group
                        if (token.type != 2) {
                            throw new RtfException(5, tokenizer.getLine(), tokenizer
                                    .getColumn());
                        }
                        readerStarted = 1;
                        break;

                    case 1: // expect the "\rtf1" keyword
                        if (token.type != 5 || !token.text.equals("rtf") || token.param != 1) {
                            throw new RtfException(5, tokenizer.getLine(), tokenizer
                                    .getColumn());
                        }
                        readerStarted = 2;
                        break;
                }

                switch (token.type) {
                    case 1:
                        if (handlerStack.size() > 0) {
                            RtfHandler tHandler = ((CmdHandlers) handlerStack.getLast()).handler;
                            if (tHandler.collectsText()) {
                                tHandler.onValue(token);
                                break;
                            }
                        }
                        // Appends to the trailing text element, or to a new one if the last
                        // element is not text.
                        ElementText elementText = (ElementText) getLast(9);
                        elementText.append(token.text);
                        break;

                    case 2: // group start
                        // Snapshot of codepage, cell count, tokenizer codepage flag, character
                        // properties and paragraph, restored by endGroup when this group closes.
                        state = new State(getCodepage(), cellCount, tokenizer.isUseCodePage(),
                                new ElementChar(currentChar), getCurrentPara());
                        bodyStack.addLast(state);

                        if (handlerStack.size() > 0) {
                            CmdHandlers comHan = (CmdHandlers) handlerStack.getLast();
                            // onGroupOpen fires only for groups opened directly inside the
                            // handler's group. A handler pushed at depth 3 sees the group that
                            // reaches depth 4, not one at 5.
                            if (comHan.command + 1 == tokenizer.getGroupDepth()) {
                                comHan.handler.onGroupOpen();
                            }
                        }
                        break;

                    case 3: // group end
                        endGroup();
                        break;

                    // Falls through, so both token types are looked up in the control table.
                    case 4:

                    case 5:
                        // The table is looked up with lowercase text, so its keys must be
                        // lowercase.
                        RtfControl rc = (RtfControl) handlers.get(token.text.toLowerCase());

                        control = rc;
                        if (control != null) {
                            control.apply(this, token);
                        } else {
                            // Unknown keywords with no parameter are ignored. With a parameter,
                            // the innermost handler decides; with no handler, the parameter group
                            // is skipped.
                            if (tokenizer.hasParameter()) {
                                if (handlerStack.size() > 0) {
                                    CmdHandlers his = (CmdHandlers) handlerStack.getLast();
                                    his.handler.onUnknown(token, tokenizer);
                                    // A handler may consume the closing brace itself in onUnknown.
                                    // If the depth is now below the number of saved states,
                                    // endGroup runs here so bodyStack stays one entry per open
                                    // group.
                                    if (tokenizer.getGroupDepth() < bodyStack.size()) {
                                        endGroup();
                                    }
                                } else {
                                    tokenizer.skipParamGroup();
                                }
                            }
                        }
                        break;

                    case 6:
                        // Outside any handler the token text goes into the body; inside one, the
                        // handler only gets onParagraphEnd.
                        if (handlerStack.size() == 0) {
                            ((ElementText) getLast(9)).append(token.text);
                        } else {
                            ((CmdHandlers) handlerStack.getLast()).handler.onParagraphEnd();
                        }
                        break;

                    default:
                        throw new RtfException(3, tokenizer.getLine(), tokenizer
                                .getColumn());
                }
            }

            finish(true);

            // remove trailing char and paragraph elements from the body
            Element currentChildBodyHolder = getLastElement();
            // Trailing char elements are removed, then at most one paragraph. It stops after
            // removing a paragraph or when one element or none remains. For example, [text, para,
            // char] becomes [text].
            while (currentChildBodyHolder != null && (currentChildBodyHolder.getTypeCode() == 3 || currentChildBodyHolder.getTypeCode() == 6)) {
                removeLastElement();
                int size = getCurrentBody().size();
                if (size <= 1 || currentChildBodyHolder.getTypeCode() == 6) {
                    break;
                }
                currentChildBodyHolder = getLastElement();
            }
            trimHeaders();

            completeDocument();

            if (fontParts != null && fontParts.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < fontParts.size(); i++) {
                    sb.append((String) fontParts.get(i));
                }

                fontParts.clear();
                fontParts = null;
                document.getHeader().setAutoTagData(sb.toString());
            }
            // After the loop the stream must be fully consumed, every group closed, and every
            // saved state popped.
            AssertException._assert(in.read() == -1); // EOF
            AssertException._assert(tokenizer.getGroupDepth() == 0);
            AssertException._assert(bodyStack.size() == 0);
            tokenizer = null;

            // A style that refers to a list marks that list as an outline and gives the referenced
            // level the style's name. A -1 index or level, or an unknown list, skips the style.
            for (Iterator it = document.getHeader().getStyleValues().iterator(); it.hasNext(); ) {

                style = (Style) it.next();
                if (style.getPara().getListIndex().getValue() == -1) {
                    continue;
                }
                ListDefinition def = document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
                if (def == null) {
                    continue;
                }
                def.setOutline(true);
                if (style.getPara().getListLevel().getValue() == -1) {
                    continue;
                }
                ListLevel level = def.getSublist(style.getPara().getListLevel().getValue());
                if (level == null) {
                    continue;
                }
                level.setStyle(style.getName());
            }

            // Without facing pages, content in slot 0 clears slots 2 and 3, and content in slot 4
            // clears slots 7 and 6. With facing pages, slots 0 and 4 are cleared. The same rule is
            // applied to every section below.
            if (!document.getHeader().isFacingPages()) {
                if (document.getHeader().getSection().getHeader(0).hasElements()) {
                    if (document.getHeader().getSection().getHeader(2).hasElements()) {
                        document.getHeader().getSection().setHeader(2, new HeaderInfo());
                    }
                    if (document.getHeader().getSection().getHeader(3).hasElements()) {
                        document.getHeader().getSection().setHeader(3, new HeaderInfo());
                    }
                }

                if (document.getHeader().getSection().getHeader(4).hasElements()) {
                    if (document.getHeader().getSection().getHeader(7).hasElements()) {
                        document.getHeader().getSection().setHeader(7, new HeaderInfo());
                    }
                    if (document.getHeader().getSection().getHeader(6).hasElements()) {
                        document.getHeader().getSection().setHeader(6, new HeaderInfo());
                    }
                }
            } else {
                DebugTrap.checkIf(document.getHeader().getSection().getHeader(0).hasElements());
                if (document.getHeader().getSection().getHeader(0).hasElements()) {
                    document.getHeader().getSection().setHeader(0, new HeaderInfo());
                }

                if (document.getHeader().getSection().getHeader(4).hasElements()) {
                    document.getHeader().getSection().setHeader(4, new HeaderInfo());
                }
            }
            // Paragraphs with no style get default style type 1, and its properties are applied to
            // them.
            style = document.getHeader().getDefaultStyle(1);

            DocIterator it = new DocIterator(document.getBody(), document.getHeader().getSection());
            while (it.hasNext()) {
                Element obj = (Element) it.next();

                if (obj instanceof ElementSection) {
                    ElementSection elemSect = (ElementSection) obj;
                    if (!document.getHeader().isFacingPages()) {
                        if (elemSect.getHeader(0).hasElements()) {
                            if (elemSect.getHeader(2).hasElements()) {
                                elemSect.setHeader(2, new HeaderInfo());
                            }
                            if (elemSect.getHeader(3).hasElements()) {
                                elemSect.setHeader(3, new HeaderInfo());
                            }
                        }

                        if (elemSect.getHeader(4).hasElements()) {
                            if (elemSect.getHeader(7).hasElements()) {
                                elemSect.setHeader(7, new HeaderInfo());
                            }
                            if (elemSect.getHeader(6).hasElements()) {
                                elemSect.setHeader(6, new HeaderInfo());
                            }
                        }
                    } else {
                        DebugTrap.check();
                        if (elemSect.getHeader(0).hasElements()) {
                            elemSect.setHeader(0, new HeaderInfo());
                        }

                        if (elemSect.getHeader(4).hasElements()) {
                            elemSect.setHeader(4, new HeaderInfo());
                        }
                    }
                    continue;
                }
                if (obj instanceof ElementPara) {
                    ElementPara para = (ElementPara) obj;
                    ElementParaProps paraProps = para.getProps();

                    if (style != null && !paraProps.getStyle().isSet()) {
                        paraProps.getStyle().setValue(style.getName());
                        applyStyle(para, getDocumentContext().getDefaultStyle(1));
                    }

                    // Each tab of the style and of every style it is based on, other than 'x'
                    // tabs, is checked against the paragraph. When the paragraph has no tab with
                    // the same position and alignment, an 'x' tab is added at that position.
                    if (paraProps.getStyle().isSet()) {
                        // walk the style and the styles it is based on
                        String name = paraProps.getStyle().getValue();
                        while (name != null) {
                            Style baseStyle = getDocumentContext().findStyleByName(name);
                            for (Iterator it2 = baseStyle.getPara().getProps().tabListIterator(); it2.hasNext(); ) {
                                TabStop tab = (TabStop) it2.next();
                                if (tab.getAlign() == 'x') {
                                    continue;
                                }
                                boolean found = false;
                                for (Iterator it3 = paraProps.tabListIterator(); it3.hasNext(); ) {
                                    TabStop tab2 = (TabStop) it3.next();
                                    if (tab2.getAlign() == 'x') {
                                        continue;
                                    }
                                    if (tab2.getPosition() == tab.getPosition() && tab2.getAlign() == tab.getAlign()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    paraProps.addTab(tab.getPosition(), 'x', ' ');
                                }
                            }

                            name = baseStyle.getBasedOn();
                        }
                    }

                    // Paragraph properties are adjusted from the list level. When an outline level
                    // is also set, that level of the list takes the paragraph's style name.
                    if (para.getListIndex().isSet()) {
                        ListLevel list = document.getHeader().getListLevel(para.getListIndex().getValue(), para.getListLevel().getValue());
                        para.getProps().adjustFromRtf(list);
                        if (para.getOutlineLevel().getValue() != -1 && para.getListIndex().getValue() != -1) {
                            ListLevel list2 = document.getHeader().getListLevel(para.getListIndex().getValue(), para.getOutlineLevel().getValue());
                            list2.setStyle(para.getProps().getStyle().getValue());
                        }
                    }
                }
            }
            // A stream that ends before the rtf keyword is accepted reports error 5 at the start,
            // like any parse error before that point.
            if (readerStarted < 2) {
                throw new RtfException(5, 1, 1);
            }
        } catch (RtfException e) {
            // Errors raised before the header is accepted are replaced by error 5 at line 1,
            // column 1.
            if (readerStarted < 2) {
                throw new RtfException(5, 1, 1);
            }
            throw e;
        }
    }
    /**
     * Adds a default style of the given type, named id, when the document has
     * none for that type.
     *
     * @param id    new style id
     * @param type  style type
     */
    void setDataField(String id, int type) {
        // Does nothing when the document already has a default style of this type.
        if (document.getHeader().getDefaultStyle(type) == null) {
            Style style = new Style(document);
            style.setName(id);
            style.setId(id);
            style.setStyleType(type);
            style.setDefaultStyle(true);
            style.markLegit();

            // Sizes are stored in half points, so 24 means 12 pt.
            style.getChr().getFontSize(0).setValue(12 * 2);  // 12 pt
            style.getChr().getFontSize(1).setValue(12 * 2);

            FontInfo fontInfo = document.getHeader().findFont("Times New Roman");
            if (fontInfo == null) {
                fontInfo = new FontInfo();
                fontInfo.setName("Times New Roman");
                fontInfo.setCharset(0);
                fontInfo.setFamily(6);
                fontInfo.setPitch(2);
                // The font goes into slot 0 when that slot is empty; otherwise it is appended and
                // the stored copy at the new index is used.
                if (document.getHeader().getFont(0) == null) // create a new font item at item 0
                {
                    document.getHeader().putFont(fontInfo);
                } else {
                    fontInfo = document.getHeader().getFont(document.getHeader().addFont(fontInfo));  // add a new font item, and return based on new index
                }
            }

            style.getChr().getFont(3).setValue(fontInfo.getDisplayName());
            document.getHeader().putStyle(style);
        }
    }
    /**
     * Removes trailing char and paragraph elements from the headers and
     * footers of the current section.
     */
    private void trimHeaders() {
        for (int i = 0; i < 8; i++) {
            HeaderInfo info = section.getHeader(i);
            if (info.hasElements() != true) {
                continue;
            }
            Element element = (Element) info.getBody().getLast();
            // Bodies of two or fewer elements are left untouched; otherwise trailing char elements
            // and at most one paragraph are removed, as in load.
            while (element != null && info.getBody().size() > 2 && (element.getTypeCode() == 3 || element.getTypeCode() == 6)) {
                info.getBody().removeLast();
                int size = info.getBody().size();
                if (size <= 1 || element.getTypeCode() == 6) {
                    break;
                }
                element = (Element) info.getBody().getLast();
            }
        }
    }
    /**
     * Reset document handling back to the saved state when a group ends.
     *
     * @throws RtfException If any error occurs in the RTF.
     */
    private void endGroup() throws RtfException {
        if (handlerStack.size() > 0) {
            // Remove the handlers that belong to the group that is ending,
            // innermost first.
            CmdHandlers info = (CmdHandlers) handlerStack.getLast();
            // A handler is removed once the depth falls below the depth it was pushed at. For
            // example, one pushed at depth 3 is finished when closing brings the depth to 2, but
            // only gets onGroupClose when a nested group closes back to 3. Entries with a table
            // position stop the unwinding and are never removed here.
            while (info != null && info.command - 1 >= tokenizer.getGroupDepth() && info.tablePos == null) {
                info.handler.onPropertyEnd();
                handlerStack.removeLast();
                info.handler.finish();
                if (handlerStack.size() > 0) {
                    info = (CmdHandlers) handlerStack.getLast();
                } else {
                    info = null;
                }
            }
            // Fire the onGroupClose for the next handler up.
            if (info != null && info.command >= tokenizer.getGroupDepth() && info.tablePos == null) {
                info.handler.onGroupClose();
            }
        }

        if (tokenizer.getGroupDepth() == 0) {
            bodyStack.removeLast();
        } else {
            // Check to see if our properties have changed.
            State state = (State) bodyStack.removeLast();

            // Character properties are restored only when they changed inside the group. The
            // trailing char element is updated too, so text after the group uses the outer
            // formatting.
            if (!state.charProps.equals(this.currentChar)) {
                // restore the character properties saved when the group opened
                ((ElementChar) getLast(3)).assign(state.charProps);
                FontInfo fontInfo = document.getHeader().findFont(this.currentChar.getFont(3).getValue());
                if (fontInfo != null) // font may be missing from the font table
                {
                    setCodepage(fontInfo.getCodepage());
                }
                this.currentChar.assign(state.charProps);
            }

            ElementPara paraDiff = state.paraProps;

            currentPara = paraDiff;
            if (getCurrentBody().size() > 0) {
                Element body = getLastElement();
                if (body.getTypeCode() == 6) {
                    ((ElementPara) body).assign(paraDiff);
                }
            }
            // This runs after any font-based codepage set above, so the codepage saved at group
            // open is the one left in effect.
            setCodepage(state.depth);
            // Restores cellCount to its value at group open and hands the same value to the
            // tokenizer as its skip count.
            tokenizer.setSkipCount(cellCount = state.cell);
            tokenizer.setUseCodePage(state.flag);
        }
    }
    /**
     * Ensure that the last element is of the specified type or new one is
     * appended to the document.
     *
     * @param type The type of element to look for.
     * @return Located or newly created element of the specified type.
     * @throws RtfException if the type isn't known.
     */
    private Element getLast(int type) throws RtfException {
        Element body;
        if (getCurrentBody().size() > 0) {
            body = getLastElement();
            if (body.getTypeCode() == type) {
                return body;
            }
        }
        // We need a new element of the correct type.
        Element element;
        switch (type) {
            case 9:
                element = new ElementText();
                break;

            case 1:
                element = new ElementBreak(1);
                break;

            case 3:
                element = new ElementChar(currentChar);
                // A new char element also switches the codepage to that of the current font, which
                // must be in the font table.
                setCodepage(document.getHeader().findFont(currentChar.getFont(3).getValue()).getCodepage());
                break;

            case 6:
                element = new ElementPara(getCurrentPara(), true);
                if (defaultStyleId != null && !((ElementPara) element).getProps().getStyle().isSet()) {
                    ((ElementPara) element).getProps().getStyle().setValueNoDirty(defaultStyleId);
                }
                break;

            default:
                throw new RtfException(3, tokenizer.getLine(), tokenizer
                        .getColumn());
        }

        addElement(element);
        return element;
    }
    /**
     * Obtain the open paragraph, starting a new one if there is none.
     *
     * @return the current paragraph.
     */
    private ElementPara getOrStartPara() {
        ElementPara props = findOpenPara();

        if (props != null) {
            currentPara = props;
            return props;
        }

        // Unlike getCurrentPara, this adds the new paragraph to the current body and makes it
        // current.
        startParagraph(false);
        return currentPara;
    }
    /**
     * Get the current paragraph, the open one, or a new one.
     *
     * @return the current ElementPara
     */
    private ElementPara getCurrentPara() {
        if (currentPara != null) return currentPara;

        ElementPara toRet = findOpenPara();
        if (toRet != null) {
            return toRet;
        }
        // The new paragraph is not added to any body and does not become the current one.
        return createPara();
    }
    /**
     * Create a new paragraph that has the default style id, if there is one.
     *
     * @return the new paragraph
     */
    private ElementPara createPara() {
        ElementPara para = new ElementPara(document);
        if (defaultStyleId != null && !para.getProps().getStyle().isSet()) {
            para.getProps().getStyle().setValueNoDirty(defaultStyleId);
        }
        return para;
    }
    /**
     * If the innermost handler is a font group handler, return its font.
     *
     * @return current font or null.
     */
    private FontInfo getCurrentFont() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != F.class) {
            return null;
        }
        return ((F) info.handler).getTrimmedText();
    }
    /**
     * If the innermost handler is a list index handler, return its list counter.
     *
     * @return current list counter or null.
     */
    private ListCounter getCurrentListCounter() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != O.class) {
            return null;
        }
        return ((O) info.handler).getDocInfo();
    }
    /**
     * If the innermost handler is a list handler, return its list definition.
     *
     * @return current list definition or null.
     */
    private ListDefinition getCurrentListDefinition() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != N.class) {
            return null;
        }
        return ((N) info.handler).getBlockInfo();
    }
    /**
     * If the innermost handler is a sublist handler, return its list level.
     *
     * @return a list level, or null.
     */
    private ListLevel getCurrentListLevel() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != TK.class) {
            return null;
        }
        return ((TK) info.handler).getSublist();
    }
    /**
     * If the innermost handler is a style handler, return its style.
     *
     * @return a style, or null.
     */
    private Style getCurrentStyle() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        // Unlike the other lookups, any subclass of StyleHandler counts here.
        if (!(info.handler instanceof StyleHandler)) {
            return null;
        }
        return ((StyleHandler) info.handler).getStyle();
    }
    /**
     * If current active handler is a picture handler, return the pict object
     * that is being built up, or null.
     *
     * @return A ElementPict or null.
     */
    private ElementPict getCurrentPict() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != OK.class) {
            return null;
        }
        return ((OK) info.handler).getPict();
    }
    /**
     * If current active handler is a shape handler, return it.
     *
     * @return A PK or null.
     */
    private PK getShapeHandler() {
        if (handlerStack.size() == 0) {
            return null;
        }
        CmdHandlers info = (CmdHandlers) handlerStack.getLast();
        if (info.handler.getClass() != PK.class) {
            return null;
        }
        return (PK) info.handler;
    }
    /**
     * Get a ElementPara from scopes above us.
     *
     * @return an ElementPara.
     */
    private ElementPara findHandlerPara() {
        ElementPara para;
        CmdHandlers info;
        // The search stops at a table position or field collector. If no handler above supplies a
        // paragraph, the open one is used or a new one is started.
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                break;
            }
            if (info.handler.isFieldCollector()) {
                break;
            }
            para = info.handler.getParagraph();
            if (para != null) {
                return para;
            }
        }
        return getOrStartPara();
    }
    /**
     * Get a ElementChar from scopes above us.
     *
     * @return an ElementChar.
     * @throws RtfException problem with the RTF file
     */
    private ElementChar findHandlerChar() throws RtfException {
        CmdHandlers info;
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                break;
            }
            // The first handler that is in a table supplies the character properties; otherwise
            // the trailing char element is used or created.
            if (info.handler.isInTable()) {
                return info.handler.getCharProps();
            }
        }
        return (ElementChar) getLast(3);
    }
    /**
     * If we are currently dealing with a paragraph, return it.
     *
     * @return current paragraph being collected.
     */
    private ElementPara findOpenPara() {
        ElementPara para;
        CmdHandlers info;

        if (handlerStack.size() > 0) {
            info = (CmdHandlers) handlerStack.getLast();
            // The innermost handler's answer is returned even when null, so the document body is
            // searched only when that handler is a table position or field collector, or there is
            // no handler.
            if (info.tablePos == null && !info.handler.isFieldCollector()) {
                return info.handler.getParagraph();
            }
        }

        // look through the elements already added
        para = findLastPara(getCurrentBody());
        if (para != null) {
            return para;
        }
        return null;
    }
    /**
     * Find the last paragraph in the list, looking into body holders too.
     *
     * @param list - a List of Elements
     * @return a ElementPara, or null.
     */
    private ElementPara findLastPara(List list) {
        if (list.size() == 0) {
            return null;
        }
        ListIterator li;
        // returns null if it never finds a para
        for (li = list.listIterator(list.size()); li.hasPrevious(); ) {
            Element ele = (Element) li.previous();
            if (ele instanceof ElementPara) {
                return (ElementPara) ele;
            }
            if (ele instanceof ElementBodyHolder) {
                ElementPara para2 = findLastPara(((ElementBodyHolder) ele).getElementBody());
                if (para2 != null) {
                    return para2;
                }
            }
        }

        return null;
    }
    /**
     * Add the element to the body that currently collects elements.
     *
     * @param element the element to add.
     */
    void addElement(Element element) {
        // Adding a paragraph makes it the current one.
        if (element.getTypeCode() == 6) {
            currentPara = (ElementPara) element;
        }
        // Except for type 15, adding an element clears the collapsed flag of a paragraph two
        // positions back.
        if (element.getTypeCode() != 15) {
            List list = getCurrentBody();
            int size = list.size();
            if (size >= 2) {
                Element body = (Element) list.get(size - 2);
                if (body.getTypeCode() == 6) {
                    ((ElementPara) body).setCollapsed(false);
                }
            }
        }
        // A char element is merged into a trailing char element instead of being added, so runs of
        // formatting keywords leave one char element.
        if (element instanceof ElementChar) {
            ElementChar ele = null;
            Element body = getLastElement();
            if (body instanceof ElementChar) {
                ele = (ElementChar) body;
                ele.assign((ElementChar) element);
                return;
            }
        }
        CmdHandlers info;
        // Elements go to the innermost table cell or field collector, else to the document.
        // getCurrentBody and getLastElement must route in the same order.
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                info.tablePos.getCurrentCell().addBody(element);
                return;
            }
            if (info.handler.isFieldCollector()) {
                info.handler.addElement(element);
                return;
            }
        }
        document.appendElement(element);
    }
    private List getCurrentBody() {
        CmdHandlers info;
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                return info.tablePos.getCurrentCell().getBody();
            }
            if (info.handler.isFieldCollector()) {
                return info.handler.getElements();
            }
        }
        return document.getBody();
    }
    private Element getLastElement() {
        CmdHandlers info;
        for (int i = handlerStack.size() - 1; i >= 0; i--) {
            info = (CmdHandlers) handlerStack.get(i);
            if (info.tablePos != null) {
                return info.tablePos.getCurrentCell().getBodyLast();
            }
            if (info.handler.isFieldCollector()) {
                return info.handler.getLastElement();
            }
        }
        return document.getLastElement();
    }

    private static Map controlMap = null;
    private LinkedList bodyElements;
    // Tables as we parse.
    private LinkedList tables;
    /**
     * The last ElementChar on the body.
     */
    private ElementChar appendChar;
    private int classValue = 0;
    private int cellsToDelete = -1;
    private boolean pendingGet = false;
    private int boldValue;
    private int elementBodyValue;
    private int cellValue;
    private ElementRow currentRow;
    private int equalsIndex = -1;
    private int defaultTabWidth = 720;
    private boolean finished = false;
    private boolean hasLastRow = false;
    // Handlers being used, searched from the top of the stack down.
    private LinkedList columnHandlers;
    ArrayList badges = new ArrayList();
    private char italicMarker = ' ';
    /**
     * The handler stack is walked from the top down. The first entry with a table position yields
     * its cell's last element, otherwise the first handler holding elements does. The body is used
     * only when no handler qualifies.
     */
    private Element removeLastElement() {
        for (int i = columnHandlers.size() - 1; i >= 0; i--) {
            CmdHandlers handlers = (CmdHandlers) columnHandlers.get(i);
            if (handlers.tablePos != null)
                return handlers.tablePos.getCell().removeBodyLast();
            if (handlers.handler.hasElements())
                return handlers.handler.removeLastElement();
        }
        return body.removeLastElement();
    }
    /**
     * The search order matches removeLastElement, except that a TableHandler also counts. Finding
     * no table on the stack is an assertion failure.
     */
    private ElementTableProps getTableProps() {
        for (int i = columnHandlers.size() - 1; i >= 0; i--) {
            CmdHandlers handlers = (CmdHandlers) columnHandlers.get(i);
            if (handlers.tablePos != null)
                return handlers.tablePos.getTable().getProps();
            if (handlers.handler instanceof TableHandler)
                return ((TableHandler) handlers.handler).getTableInfo().getTableProps();
        }
        AssertException._assert(false);
        return null;
    }
    /**
     * When b is true this runs at most once, guarded by finished. When b is false it can run
     * repeatedly and skips font loading and base formatting. wasEmpty is measured before
     * applyDefaults, so it reflects the header as read rather than after defaults are filled in.
     */
    void finish(boolean b) {
        if (b) {
            if (finished)
                return;
            finished = true;
        }
        boolean wasEmpty = body.getHeader().getFontValues().size() == 0;
        body.getHeader().applyDefaults(b);

        Style style = body.getHeader().getDefaultStyle(1);
        if (style != null) {
            this.fontSize = style.getName();
            applyStyleChain(currentPara, style);
        }

        // baseChar and appendChar are built only once, guarded by hasLastRow, and only when the
        // header already had font values.
        if (!wasEmpty && !hasLastRow) {
            hasLastRow = true;
            baseChar = new ElementChar(currentPara);
            setDefaultFontSize(baseChar);
            appendChar = new ElementChar(baseChar);
        }

        if (b) {
            if (wasEmpty)
                loadDefaultFonts();
            applyBaseFormat();
        }
    }
    // applies the style and every style it is based on.
    private void applyStyleChain(ElementPara basePara, Style style) {
        // This walks the basedOn chain, applying the nearest style first. markSetIfDifferent then
        // only fills what differs, and the loop ends once a name lookup yields null.
        while (style != null) {
            basePara.getProps().markSetIfDifferent(style.getPara().getProps());

            String baseFont = style.getBasedOn();
            style = body.getHeader().findStyleByName(baseFont);
        }
    }
    /**
     * All three font size slots are set without marking them dirty, so they read as defaults
     * rather than explicit settings.
     */
    private void setDefaultFontSize(ElementChar element) {
        for (int i = 0; i < 3; i++)
            element.getFontSize(i).setValueNoDirty(24);
    }
    /**
     * appendChar and every ElementChar take baseChar's formatting. Paragraphs with no explicit
     * style get the style name held in fontSize, while explicitly styled ones are left alone.
     */
    private void applyBaseFormat() {
        appendChar.assign(baseChar);
        for (Element tempArray1 : (LinkedList<Element>) body.getElements()) {
            if (tempArray1 instanceof ElementChar)
                ((ElementChar)tempArray1).assign(baseChar);
            else if (tempArray1 instanceof ElementPara && !((ElementPara)tempArray1).getProps().getStyle().isSet())
                ((ElementPara)tempArray1).getProps().getStyle().setValueNoDirty(fontSize);
        }
    }
    private static class RtfPictControl implements RtfControl {
        private RtfPictControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // A picture that is already open makes a nested pict a no-op, so no second handler is
            // pushed. The shape is looked up before the push, so the lookup sees the stack as it
            // was, and it is then linked to the new picture.
            if (reader.getPict() != null)
                return;
            ShapeHandler shape = reader.getShapeHandler();
            PictureHandler handler = new PictureHandler(reader, reader.getPictureParam());
            reader.pushHandler(handler);
            reader.setCodepage(0);
            if (shape != null)
                shape.setPict(handler.getPict());
        }
    }
    private static class RtfPictureControl implements RtfControl {
        private RtfPictureControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // Unlike RtfPictControl, this always pushes a new picture handler, even while one is
            // open.
            reader.pushHandler(new PictureHandler(reader, reader.getPictureParam()));
            reader.setCodepage(0);
        }
    }
    private static class RtfShapeTextboxControl implements RtfControl {
        private RtfShapeTextboxControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // getShapeHandler() is dereferenced unchecked, so a textbox is only valid inside a
            // shape.
            ShapeHandler p = reader.getShapeHandler();
            p.startTextbox();
        }
    }
    private static class RtfShapeZOrderControl implements RtfControl {
        private RtfShapeZOrderControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            if (p != null)
                p.getCurrentBlock().setZlevel(result.param);
        }
    }
    private static class RtfShapeBelowTextControl implements RtfControl {
        private RtfShapeBelowTextControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            // Only picture blocks can be behind the document, and only param 1 turns this on.
            if (p != null && p.getCurrentBlock() instanceof ElementPict)
                ((ElementPict)p.getCurrentBlock()).getBehindDoc().setValue(result.param == 1);
        }
    }
    private static class RtfShapeWrapSideControl implements RtfControl {
        private RtfShapeWrapSideControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            if (reader.getShapeHandler() != null) {
                // Inside a shape only param 0 is allowed, while outside a shape the control is
                // ignored.
                if (result.param != 0)
                    throw new IllegalArgumentException("illegal tag \\shpwrk" + result.param);
            }
        }
    }
    private static class RtfShapeWrapControl implements RtfControl {
        private RtfShapeWrapControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            if (p != null) {
                // Params 2 and 4 both map to wrap 2. Params 3 and 5 both map to wrap 3 and also
                // clear left and right padding. Any other value throws.
                switch (result.param) {
                    case 1:
                        p.getCurrentBlock().setWrap(1);
                        break;
                    case 2:
                        p.getCurrentBlock().setWrap(2);
                        break;
                    case 3:
                        p.getCurrentBlock().setWrap(3);
                        p.getCurrentBlock().setPadLeft(0);
                        p.getCurrentBlock().setPadRight(0);
                        break;
                    case 4:
                        p.getCurrentBlock().setWrap(2);
                        break;
                    case 5:
                        p.getCurrentBlock().setWrap(3);
                        p.getCurrentBlock().setPadLeft(0);
                        p.getCurrentBlock().setPadRight(0);
                        break;
                    default:
                        throw new IllegalArgumentException("illegal tag \\shpwr" + result.param);
                }
                // Positions still at -1 (unset) get defaults here, while values already set are
                // kept.
                if (p.getCurrentBlock().getPosFromX() == -1)
                    p.getCurrentBlock().setPosFromX(2);
                if (p.getCurrentBlock().getPosFromY() == -1)
                    p.getCurrentBlock().setPosFromY(4);
            }
        }
    }
    private static class RtfShapeBottomControl implements RtfControl {
        private RtfShapeBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // The height is derived from the bottom edge minus the current top, so the top must
            // already be set. For example, top 100 and bottom 400 give 300. There is no null
            // check, so this requires an active shape handler.
            reader.getShapeHandler().getCurrentBlock().setDisplayHeight(result.param - reader.getShapeHandler().getCurrentBlock().getTop());
        }
    }
    private static class RtfShapeTopControl implements RtfControl {
        private RtfShapeTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            if (p != null)
                p.getCurrentBlock().setTop(result.param);
        }
    }
    private static class RtfShapeRightControl implements RtfControl {
        private RtfShapeRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // The width is the right edge minus the current left, for example left 50 and right
            // 250 give 200, so the left must be set first. This requires an active shape handler.
            reader.getShapeHandler().getCurrentBlock().setDisplayWidth(result.param - reader.getShapeHandler().getCurrentBlock().getLeft());
        }
    }
    private static class RtfShapeLeftControl implements RtfControl {
        private RtfShapeLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getShapeHandler().getCurrentBlock().setLeft(result.param);
        }
    }
    private static class RtfBinControl implements RtfControl {
        private RtfBinControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // Binary data is never read; meeting this control always aborts with error 8.
            throw new RtfException(8, reader.tokenizer.getLine(), reader.tokenizer.getColumn());
        }
    }
    private static class RtfShapeByParControl implements RtfControl {
        private RtfShapeByParControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // These position controls dereference the shape handler unchecked and overwrite any
            // earlier vertical anchor.
            reader.getShapeHandler().getCurrentBlock().setPosFromY(4);
        }
    }
    private static class RtfShapeByPgControl implements RtfControl {
        private RtfShapeByPgControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getShapeHandler().getCurrentBlock().setPosFromY(1);
        }
    }
    private static class RtfShapeByMarControl implements RtfControl {
        private RtfShapeByMarControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getShapeHandler().getCurrentBlock().setPosFromY(0);
        }
    }

	ArrayList entries = new ArrayList();
	private ElementChar storedChar;
	private int savedValue = -1;
	private static class RtfShapeBxPgControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Shape position from page is 1, from margin is 0, and from column is 2. These assume
			// shapeHandler already has a current block.
			nk.getShapeHandler().getCurrentBlock().setPosFromX(1);
		}
	}
	private static class RtfShapeBxMarControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			nk.getShapeHandler().getCurrentBlock().setPosFromX(0);
		}
	}
	private static class RtfShapeBxColControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			nk.getShapeHandler().getCurrentBlock().setPosFromX(2);
		}
	}
	private static class RtfShapeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A new handler is pushed for each shape control.
			ShapeHandler handle = new ShapeHandler(nk);
			nk.pushHandler(handle);
		}
	}
	private static class RtfIgnoreControl implements RtfControl {
		/**
		 * Accepts the control word and does nothing with it.
		 */
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
		}
	}
	private static class RtfSkipGroupControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Drops the rest of the current group through the tokenizer.
			nk.tokenizer.skipGroup();
		}
	}
	private static class RtfTabControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			ElementTab tab = new ElementTab(nk.paragraph);
			nk.addElement(tab);
		}
	}
	private static class RtfPlainControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// finish is called before the reset, so anything it completes still sees the
			// formatting that was in effect before the reset.
			nk.finish(true);
			if (!nk.currentChar.equals(nk.defaultChar)) {
				nk.currentChar.assign(nk.defaultChar);
				// Each change to currentChar is also made on the shadow character when one exists,
				// so the two stay in step.
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.assign(nk.defaultChar);
			}
		}
	}
	private static class RtfSmallCapsControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A token of type 4 always turns the effect on; any other token turns it on only for a
			// nonzero parameter, so a parameter of 0 turns it off. The other on/off controls below
			// follow the same rule.
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getSmallCaps().getValue() != val) {
				nk.currentChar.getSmallCaps().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSmallCaps().setValue(val);
			}
		}
	}
	private static class RtfCharShadowControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getShadow().getValue() != val) {
				nk.currentChar.getShadow().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getShadow().setValue(val);
			}
		}
	}
	private static class RtfEmbossControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getEmboss().getValue() != val) {
				nk.currentChar.getEmboss().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getEmboss().setValue(val);
			}
		}
	}
	private static class RtfEngraveControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getEngrave().getValue() != val) {
				nk.currentChar.getEngrave().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getEngrave().setValue(val);
			}
		}
	}
	private static class RtfOutlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getOutline().getValue() != val) {
				nk.currentChar.getOutline().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getOutline().setValue(val);
			}
		}
	}
	private static class RtfStrikethroughControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Single strikethrough (1) and double strikethrough (2) share one property, so the
			// later control wins. Turning either one off sets it to 0, which also clears the other
			// kind.
			int val = ctrl.type == 4 || ctrl.param != 0 ? 1 : 0;
			if (nk.currentChar.getStrikeThrough().getValue() != val) {
				nk.currentChar.getStrikeThrough().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getStrikeThrough().setValue(val);
			}
		}
	}
	private static class RtfDoubleStrikethroughControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			int val = ctrl.type == 4 || ctrl.param != 0 ? 2 : 0;
			if (nk.currentChar.getStrikeThrough().getValue() != val) {
				nk.currentChar.getStrikeThrough().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getStrikeThrough().setValue(val);
			}
		}
	}
	private static class RtfSubscriptControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Sets subscript without touching superscript, so both can be on at once.
			if (!nk.currentChar.getSubscript().getValue()) {
				nk.currentChar.getSubscript().setValue(true);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSubscript().setValue(true);
			}
		}
	}
	private static class RtfSuperscriptControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (!nk.currentChar.getSuperscript().getValue()) {
				nk.currentChar.getSuperscript().setValue(true);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSuperscript().setValue(true);
			}
		}
	}
	private static class RtfSuperSubOffControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getSuperscript().getValue() || nk.currentChar.getSubscript().getValue()) {
				nk.currentChar.getSuperscript().setValue(false);
				nk.currentChar.getSubscript().setValue(false);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSubscript().setValue(false);
			}
		}
	}
	private static class RtfUnderlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Plain, double (2), word (3) and thick (4) underline share one property, and the last
			// control wins. Unlike the other controls, this one writes even when the value is
			// unchanged.
			int val = (ctrl.type == 4 || ctrl.param != 0) ? 1 : 0;
			nk.currentChar.getUnderline().setValue(val);
			ElementChar shadow = nk.getShadowChar();
			if (shadow != null)
				shadow.getUnderline().setValue(val);

		}
	}
	private static class RtfUnderlineNoneControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			nk.currentChar.getUnderline().setValue(0);
			ElementChar shadow = nk.getShadowChar();
			if (shadow != null)
				shadow.getUnderline().setValue(0);
		}
	}
	private static class RtfDoubleUnderlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getUnderline().getValue() != 2) {
				nk.currentChar.getUnderline().setValue(2);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderline().setValue(2);
			}
		}
	}
	private static class RtfThickUnderlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getUnderline().getValue() != 4) {
				nk.currentChar.getUnderline().setValue(4);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderline().setValue(4);
			}
		}
	}
	private static class RtfUnderlineWordControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getUnderline().getValue() != 3) {
				nk.currentChar.getUnderline().setValue(3);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderline().setValue(3);
			}
		}
	}
	private static class RtfUnderlineColorControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// There is no special case for 0 here; every parameter goes to the color table.
			RgbColor col = nk.getDocumentContext().getColor(ctrl.param, true);
			if (!nk.currentChar.getUnderColor().getValue().equals(col)) {
				nk.currentChar.getUnderColor().setValue(col);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderColor().setValue(col);
			}
		}
	}
	private static class RtfSuperscriptPosControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The parameter is stored unchanged, in half points.
			if (nk.currentChar.getSuperHalfPoints().getValue() != ctrl.param) {
				nk.currentChar.getSuperHalfPoints().setValue(ctrl.param);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSuperHalfPoints().setValue(ctrl.param);
			}
		}
	}
	private static class RtfSubscriptPosControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getSubHalfPoints().getValue() != ctrl.param) {
				nk.currentChar.getSubHalfPoints().setValue(ctrl.param);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSubHalfPoints().setValue(ctrl.param);
			}
		}
	}
	private static class RtfCharScaleControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The parameter is stored unchanged as the scale.
			if (nk.currentChar.getScale().getValue() != ctrl.param) {
				nk.currentChar.getScale().setValue(ctrl.param);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getScale().setValue(ctrl.param);
			}
		}
	}
	private static class RtfCharForeColorControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A parameter of 0 means black and is not looked up in the color table.
			RgbColor c = ctrl.param == 0 ? RgbColor.BLACK : nk.getDocumentContext().getColor(ctrl.param, true);
			if (!nk.currentChar.getForeColor().getValue().equals(c)) {
				nk.currentChar.getForeColor().setValue(c);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getForeColor().setValue(c);
			}
		}
	}
	private static class RtfCharBackColorControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A parameter of 0 means white. Unlike the foreground, the lookup passes false as its
			// second argument.
			RgbColor c = ctrl.param == 0 ? RgbColor.WHITE : nk.getDocumentContext().getColor(ctrl.param, false);
			if (!nk.currentChar.getBackColor().getValue().equals(c)) {
				nk.currentChar.getBackColor().setValue(c);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getBackColor().setValue(c);
			}
		}
	}
	private static class RtfAllCapsControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getAllCaps().getValue() != val) {
				nk.currentChar.getAllCaps().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getAllCaps().setValue(val);
			}
		}
	}
	private static class RtfBidiItalicControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			DebugTrap.checkIf(nk.currentChar.getLtr().getValue());
			if (nk.currentChar.getLtr().getValue())
				setItalicValue(ctrl, nk, 1);
		}
	}
	private static class RtfItalicControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			DebugTrap.checkIf(!nk.currentChar.getLtr().getValue());
			if (nk.currentChar.getLtr().getValue()) {
				setItalicValue(ctrl, nk, 0);
				setItalicValue(ctrl, nk, 2);
			} else
				setItalicValue(ctrl, nk, 1);
		}
	}
	private static class RtfBidiFontSizeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The same rule as the bidi font and language controls: rtfFont set, or else
			// left-to-right text only.
			if (nk.rtfFont != null)
				setFontSizeValue(ctrl, nk, 1);
			else if (nk.currentChar.getLtr().getValue())
				setFontSizeValue(ctrl, nk, 1);
		}
	}
	private static class RtfFontSizeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Left-to-right text sets slots 0 and 2, while right-to-left text sets only slot 1.
			// Italic uses the same split.
			if (nk.currentChar.getLtr().getValue()) {
				setFontSizeValue(ctrl, nk, 0);
				setFontSizeValue(ctrl, nk, 2);
			} else
				setFontSizeValue(ctrl, nk, 1);
		}
	}
	private static class RtfFontAltControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Without a current font this returns before reading the next token, so that token is
			// handled as ordinary input.
			if (nk.currentFont == null)
				return;
			// the alternate font name is the next token's text
			nk.currentFont.setAltName(nk.tokenizer.next().text);
		}
	}
	private static class RtfLtrCharControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (!nk.currentChar.getLtr().getValue()) {
				nk.currentChar.getLtr().setValue(true);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getLtr().setValue(true);
			}
		}
	}
	private static class RtfRtlCharControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getLtr().getValue()) {
				nk.currentChar.getLtr().setValue(false);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getLtr().setValue(false);
			}
		}
	}
	private static class RtfFontControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			FontInfo font = nk.body.getHeader().getFont(ctrl.param);
			if (font != null) {
				// The charset is changed only when the font is found and its charset is listed
				// below. Any other charset leaves the current value as it was, so an earlier
				// setting carries over.
				int charSet = font.getCharset();
				switch (charSet) {
					// Hebrew and Arabic charsets
					case 177:
					case 178:
					case 179:
					case 180:
					case 181:
						nk.currentChar.getCharset().setValue(1);
						break;
					// Japanese, Korean and Chinese charsets
					case 128:
					case 129:
					case 134:
					case 136:
						nk.currentChar.getCharset().setValue(2);
						break;
				}
			}
			// Left-to-right text writes the font into slots 3, 4, 0 and 2, while right-to-left
			// text writes only slot 1. The bidi font control also writes slot 1.
			if (nk.currentChar.getLtr().getValue()) {
				nk.setFontValue(ctrl, 3);
				nk.setFontValue(ctrl, 4);
				nk.setFontValue(ctrl, 0);
				nk.setFontValue(ctrl, 2);
			} else
				nk.setFontValue(ctrl, 1);
		}
	}
	private static class RtfBidiFontControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// This is ignored while a font entry is being read (currentFont is set). Otherwise
			// slot 1 is written when rtfFont is set, or else only for left-to-right text.
			if (nk.currentFont != null)
				return;
			else if (nk.rtfFont != null)
				nk.setFontValue(ctrl, 1);
			else if (nk.currentChar.getLtr().getValue())
				nk.setFontValue(ctrl, 1);
		}
	}
	private static class RtfBidiLangControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Slot 1 is written when rtfFont is set, or else only for left-to-right text.
			// Right-to-left text without rtfFont is left unchanged.
			if (nk.rtfFont != null)
				nk.setLangValue(ctrl, 1);
			else if (nk.currentChar.getLtr().getValue()) {
				nk.setLangValue(ctrl, 1);
			}
		}
	}
	private static class RtfLangControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The language always lands in one slot chosen by text direction. The reader's
			// language is set from the same parameter either way.
			if (nk.currentChar.getLtr().getValue()) {
				nk.setLangValue(ctrl, 0);
			} else {
				nk.setLangValue(ctrl, 1);
			}
			nk.setLanguage(net.evsavo.util.LocaleUtils.getLanguage(ctrl.param));
		}
	}
	private static class RtfLangfeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Always slot 2, whatever the text direction.
			nk.setLangValue(ctrl, 2);
		}
	}

    /**
     * The control classes hold no fields and have private constructors, so only this reader
     * creates them, and one instance of each can be shared across documents.
     */
    static private class RtfHiddenControl implements RtfControl {

        private RtfHiddenControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // A token of type 4 always switches hidden text on, whatever its parameter; any other
            // token switches it on only for a nonzero parameter, so a parameter of 0 turns it off.
            boolean val = (token.type == 4 || token.param != 0);
            // The property changes only when the new value differs, so repeating the same control
            // does nothing and leaves the current character alone.
            if (RtfDocumentReader.getCharProps(reader).getHidden().getValue() != val) {
                RtfDocumentReader.getCharProps(reader).getHidden().setValue(val);
                // The current character may be null, for example before any text has been read;
                // then only the running character properties change, and later characters pick up
                // the value from them.
                ElementChar ec = RtfDocumentReader.getCurrentChar(reader);
                if (ec != null)
                    ec.getHidden().setValue(val);
            }

        }
    } // end of private class RtfHiddenControl implements RtfControl
    static private class RtfBidiBoldControl implements RtfControl {

        private RtfBidiBoldControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // The bidi bold control acts only in left-to-right text, where it sets state 1. In any
            // other direction it is ignored, because plain bold already writes state 1 there.
            if (RtfDocumentReader.getCharProps(reader).getLtr().getValue())
                RtfDocumentReader.applyBoldState(token, reader, 1);
        }
    } // end of private class RtfBidiBoldControl implements RtfControl
    static private class RtfBoldControl implements RtfControl {

        private RtfBoldControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // In left-to-right text, plain bold sets states 0 and 2 and leaves state 1 to the bidi
            // control; otherwise it sets only state 1. Changing these indexes must keep the two
            // controls from writing the same state.
            if (RtfDocumentReader.getCharProps(reader).getLtr().getValue()) {
                RtfDocumentReader.applyBoldState(token, reader, 0);
                RtfDocumentReader.applyBoldState(token, reader, 2);
            } else
                RtfDocumentReader.applyBoldState(token, reader, 1);
        }
    } // end of private class RtfBoldControl implements RtfControl
    static private class RtfBorderColorControl implements RtfControl {

        private RtfBorderColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {

            // Border controls act on whichever border setBorder last selected. When none is
            // selected, getBorder returns null and the control is dropped, so a stray border
            // control before any side is chosen changes nothing.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setColor(new RgbColor(reader.getDocumentContext().getColor(token.param, true)));
        }
    } // end of private class RtfBorderColorControl implements RtfControl
    static private class RtfBorderWidthControl implements RtfControl {

        private RtfBorderWidthControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {

            // The width is stored exactly as it appears in the control's parameter, with no
            // conversion to another unit.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setWidth(token.param);
        }
    } // end of private class RtfBorderWidthControl implements RtfControl
    /**
     * The border style controls differ only in the numeric type code they set; each code must stay
     * distinct, because the border keeps only one type at a time.
     */
    static private class RtfBorderNoneControl implements RtfControl {

        private RtfBorderNoneControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(0);

        }
    } // end of private class RtfBorderNoneControl implements RtfControl
    static private class RtfBorderTripleControl implements RtfControl {

        private RtfBorderTripleControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(8);

        }
    } // end of private class RtfBorderTripleControl implements RtfControl
    static private class RtfBorderDoubleThickControl implements RtfControl {

        private RtfBorderDoubleThickControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(2);

        }
    } // end of private class RtfBorderDoubleThickControl implements RtfControl
    static private class RtfBorderShadowedControl implements RtfControl {

        private RtfBorderShadowedControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Shadowing is a separate flag rather than a type, so it combines with any style and
            // survives a later style control.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setShadowed(true);
        }
    } // end of private class RtfBorderShadowedControl implements RtfControl
    static private class RtfBorderSingleControl implements RtfControl {

        private RtfBorderSingleControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(1);

        }
    } // end of private class RtfBorderSingleControl implements RtfControl
    static private class RtfBorderOutsetControl implements RtfControl {

        private RtfBorderOutsetControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(7);

        }
    } // end of private class RtfBorderOutsetControl implements RtfControl
    static private class RtfBorderInsetControl implements RtfControl {

        private RtfBorderInsetControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(6);

        }
    } // end of private class RtfBorderInsetControl implements RtfControl
    static private class RtfBorderHairthinControl implements RtfControl {

        private RtfBorderHairthinControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(5);

        }
    } // end of private class RtfBorderHairthinControl implements RtfControl
    static private class RtfBorderDotControl implements RtfControl {

        private RtfBorderDotControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(9);
        }
    } // end of private class RtfBorderDotControl implements RtfControl
    static private class RtfBorderDoubleControl implements RtfControl {

        private RtfBorderDoubleControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(4);

        }
    } // end of private class RtfBorderDoubleControl implements RtfControl
    static private class RtfBorderDashSmControl implements RtfControl {

        private RtfBorderDashSmControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(10);

        }
    } // end of private class RtfBorderDashSmControl implements RtfControl
    static private class RtfBorderDashControl implements RtfControl {

        private RtfBorderDashControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(11);

        }
    } // end of private class RtfBorderDashControl implements RtfControl
    static private class RtfBorderParaTopControl implements RtfControl {

        private RtfBorderParaTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Selects the paragraph's top border as the target for the border controls that
            // follow, until another side control selects a different one.
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getTopBorder());
        }
    } // end of private class RtfBorderParaTopControl implements RtfControl
    static private class RtfBorderParaRightControl implements RtfControl {

        private RtfBorderParaRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getRightBorder());
        }
    } // end of private class RtfBorderParaRightControl implements RtfControl
    static private class RtfBorderParaLeftControl implements RtfControl {

        private RtfBorderParaLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getLeftBorder());
        }
    } // end of private class RtfBorderParaLeftControl implements RtfControl
    static private class RtfBorderParaBottomControl implements RtfControl {

        private RtfBorderParaBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getBottomBorder());
        }
    } // end of private class RtfBorderParaBottomControl implements RtfControl
    static private class RtfBorderPageBottomControl implements RtfControl {

        private RtfBorderPageBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Page borders belong to the current section, so a section started later gets its own
            // border set rather than changing this one.
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrBottom());
        }
    } // end of private class RtfBorderPageBottomControl implements RtfControl
    static private class RtfBorderPageRightControl implements RtfControl {

        private RtfBorderPageRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrRight());
        }
    } // end of private class RtfBorderPageRightControl implements RtfControl
    static private class RtfBorderPageTopControl implements RtfControl {

        private RtfBorderPageTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrTop());
        }
    } // end of private class RtfBorderPageTopControl implements RtfControl
    /**
     * Each page side selects its own border object from the section; the controls after it then
     * fill in the style, width, color and spacing for that side only.
     */
    static private class RtfBorderPageLeftControl implements RtfControl {

        private RtfBorderPageLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrLeft());
        }
    } // end of private class RtfBorderPageLeftControl implements RtfControl
    static private class RtfBorderSpacingControl implements RtfControl {

        private RtfBorderSpacingControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {

            // Spacing is likewise stored as the raw parameter, with no unit conversion.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setSpacing(token.param);
        }
    } // end of private class RtfBorderSpacingControl implements RtfControl
    static private class RtfParaPatDarkDiagCrossControl implements RtfControl {

        private RtfParaPatDarkDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Pattern codes 1 to 6 are the light patterns, and each dark variant is its light code
            // plus 6. Horizontal is 1 and dark horizontal is 7; diagonal cross is 6 and dark
            // diagonal cross is 12. The cell controls use the same numbering, so both sets must
            // change together.
            getParaProps(reader).getProps().getBackground().setPattern(12);
        }
    } // end of private class RtfParaPatDarkDiagCrossControl implements RtfControl
    static private class RtfParaPatDarkCrossControl implements RtfControl {

        private RtfParaPatDarkCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(11);
        }
    } // end of private class RtfParaPatDarkCrossControl implements RtfControl
    static private class RtfParaPatDarkBackDiagControl implements RtfControl {

        private RtfParaPatDarkBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(10);
        }
    } // end of private class RtfParaPatDarkBackDiagControl implements RtfControl
    static private class RtfParaPatDarkFwdDiagControl implements RtfControl {

        private RtfParaPatDarkFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(9);
        }
    } // end of private class RtfParaPatDarkFwdDiagControl implements RtfControl
    static private class RtfParaPatDarkVertControl implements RtfControl {

        private RtfParaPatDarkVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(8);
        }
    } // end of private class RtfParaPatDarkVertControl implements RtfControl
    static private class RtfParaPatDarkHorizControl implements RtfControl {

        private RtfParaPatDarkHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(7);
        }
    } // end of private class RtfParaPatDarkHorizControl implements RtfControl
    static private class RtfParaPatDiagCrossControl implements RtfControl {

        private RtfParaPatDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(6);
        }
    } // end of private class RtfParaPatDiagCrossControl implements RtfControl
    static private class RtfParaPatCrossControl implements RtfControl {

        private RtfParaPatCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(5);
        }
    } // end of private class RtfParaPatCrossControl implements RtfControl
    static private class RtfParaPatBackDiagControl implements RtfControl {

        private RtfParaPatBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(4);
        }
    } // end of private class RtfParaPatBackDiagControl implements RtfControl
    static private class RtfParaPatFwdDiagControl implements RtfControl {

        private RtfParaPatFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(3);
        }
    } // end of private class RtfParaPatFwdDiagControl implements RtfControl
    static private class RtfParaPatVertControl implements RtfControl {

        private RtfParaPatVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(2);
        }
    } // end of private class RtfParaPatVertControl implements RtfControl
    static private class RtfParaPatHorizControl implements RtfControl {

        private RtfParaPatHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(1);
        }
    } // end of private class RtfParaPatHorizControl implements RtfControl
    /**
     * The color index comes from the token parameter and is resolved through the document's color
     * table, so the table has to be read before any paragraph color control.
     */
    static private class RtfParaBackColorControl implements RtfControl {

        private RtfParaBackColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPatternColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfParaBackColorControl implements RtfControl
    static private class RtfParaFillColorControl implements RtfControl {

        private RtfParaFillColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfParaFillColorControl implements RtfControl
    static private class RtfParaShadingControl implements RtfControl {

        private RtfParaShadingControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Shading is stored as the raw parameter, with no scaling and no range check, so
            // out-of-range values pass straight through to the background.
            getParaProps(reader).getProps().getBackground().setShading(token.param);
        }
    } // end of private class RtfParaShadingControl implements RtfControl
    static private class RtfCellPatDarkDiagCrossControl implements RtfControl {

        private RtfCellPatDarkDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Cell pattern codes match the paragraph ones, 1 to 12, with each dark pattern six
            // above its light form.
            getCellProps(reader).getProps().getBackground().setPattern(12);

        }
    } // end of private class RtfCellPatDarkDiagCrossControl implements RtfControl
    static private class RtfCellPatDarkCrossControl implements RtfControl {

        private RtfCellPatDarkCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(11);
        }
    } // end of private class RtfCellPatDarkCrossControl implements RtfControl
    static private class RtfCellPatDarkBackDiagControl implements RtfControl {

        private RtfCellPatDarkBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(10);
        }
    } // end of private class RtfCellPatDarkBackDiagControl implements RtfControl
    static private class RtfCellPatDarkFwdDiagControl implements RtfControl {

        private RtfCellPatDarkFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(9);
        }
    } // end of private class RtfCellPatDarkFwdDiagControl implements RtfControl
    static private class RtfCellPatDarkVertControl implements RtfControl {

        private RtfCellPatDarkVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(8);
        }
    } // end of private class RtfCellPatDarkVertControl implements RtfControl
    static private class RtfCellPatDarkHorizControl implements RtfControl {

        private RtfCellPatDarkHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(7);
        }
    } // end of private class RtfCellPatDarkHorizControl implements RtfControl
    static private class RtfCellPatDiagCrossControl implements RtfControl {

        private RtfCellPatDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(6);
        }
    } // end of private class RtfCellPatDiagCrossControl implements RtfControl
    static private class RtfCellPatCrossControl implements RtfControl {

        private RtfCellPatCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(5);
        }
    } // end of private class RtfCellPatCrossControl implements RtfControl
    static private class RtfCellPatBackDiagControl implements RtfControl {

        private RtfCellPatBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(4);
        }
    } // end of private class RtfCellPatBackDiagControl implements RtfControl
    static private class RtfCellPatFwdDiagControl implements RtfControl {

        private RtfCellPatFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(3);
        }
    } // end of private class RtfCellPatFwdDiagControl implements RtfControl
    static private class RtfCellPatVertControl implements RtfControl {

        private RtfCellPatVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(2);
        }
    } // end of private class RtfCellPatVertControl implements RtfControl
    static private class RtfCellPatHorizControl implements RtfControl {

        private RtfCellPatHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(1);
        }
    } // end of private class RtfCellPatHorizControl implements RtfControl
    /**
     * The cell colors come from the same color table, looked up with the same second argument as
     * the paragraph colors.
     */
    static private class RtfCellBackColorControl implements RtfControl {

        private RtfCellBackColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPatternColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfCellBackColorControl implements RtfControl
    static private class RtfCellFillColorControl implements RtfControl {

        private RtfCellFillColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfCellFillColorControl implements RtfControl
    static private class RtfCellShadingControl implements RtfControl {

        private RtfCellShadingControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Cell shading is stored as the raw parameter, the same as paragraph shading.
            getCellProps(reader).getProps().getBackground().setShading(token.param);
        }
    } // end of private class RtfCellShadingControl implements RtfControl
    static private class RtfCellPaddingTopControl implements RtfControl {

        private RtfCellPaddingTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Each cell padding side stores the parameter unchanged, with no unit conversion; a
            // later control for the same side overwrites it.
            getCellProps(reader).getProps().getPadTop().setValue(token.param);
        }
    } // end of private class RtfCellPaddingTopControl implements RtfControl
    static private class RtfCellPaddingRightControl implements RtfControl {

        private RtfCellPaddingRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getPadRight().setValue(token.param);
        }
    } // end of private class RtfCellPaddingRightControl implements RtfControl
    static private class RtfCellPaddingLeftControl implements RtfControl {

        private RtfCellPaddingLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getPadLeft().setValue(token.param);
        }
    } // end of private class RtfCellPaddingLeftControl implements RtfControl
    static private class RtfCellPaddingBottomControl implements RtfControl {

        private RtfCellPaddingBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getPadBottom().setValue(token.param);
        }
    } // end of private class RtfCellPaddingBottomControl implements RtfControl

    /**
     * Static, so it is shared by every reader instance; it starts as null.
     */
    private static Map _controls = null;
    /**
     * Rtf table right align control.
     */
    private static class RtfTableRightAlignControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRightAlignControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The table alignment is stored as a single character: 'r', 'l' or 'c' from the three
            // alignment controls.
            currentTableProps(reader).getAlignment().setValue('r');
        }
    }
    /**
     * Rtf table left align control.
     */
    private static class RtfTableLeftAlignControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableLeftAlignControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getAlignment().setValue('l');
        }
    }
    /**
     * Rtf table center align control.
     */
    private static class RtfTableCenterAlignControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCenterAlignControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getAlignment().setValue('c');
        }
    }
    /**
     * Rtf table cell space control.
     */
    private static class RtfTableCellSpacingControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellSpacingControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Cell spacing is reached through currentTable().getProps(), not through
            // currentTableProps.
            currentTable(reader).getProps().getCellSpacing().setValue(tok.param);
        }
    }
    /**
     * Rtf table height control.
     */
    private static class RtfTableHeightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableHeightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The height goes on the current row's properties, not on the table.
            currentRow(reader).getProps().getHeight().setValue(tok.param);
        }
    }
    /**
     * Rtf table row pad top control.
     */
    private static class RtfTableRowPadTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Row padding goes to the current table properties rather than to the row's own
            // properties.
            currentTableProps(reader).getPadTop().setValue(tok.param);
        }
    }
    /**
     * Rtf table row pad right control.
     */
    private static class RtfTableRowPadRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getPadRight().setValue(tok.param);
        }
    }
    /**
     * Rtf table row pad left control.
     */
    private static class RtfTableRowPadLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getPadLeft().setValue(tok.param);
        }
    }
    /**
     * Rtf table row pad bottom control.
     */
    private static class RtfTableRowPadBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getPadBottom().setValue(tok.param);
        }
    }
    /**
     * Rtf table row left margin control.
     */
    private static class RtfTableLeftMarginControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableLeftMarginControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getLeftMargin().setValue(tok.param);
        }
    }
    /**
     * Rtf table keep with follow table control.
     */
    private static class RtfTableKeepFollowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableKeepFollowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Sets keep-with-next on the current row. Unlike the keep-together control, there is
            // no isInTable guard.
            currentRow(reader).getProps().getKeepWithNext().setValue(true);
        }
    }
    /**
     * Rtf document table keep with follow table control.
     */
    private static class RtfDocTableKeepFollowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfDocTableKeepFollowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Acts on the document context rather than on a table, so it needs no open table or
            // row.
            reader.getDocumentContext().setBreakWrappedTables(false);
        }
    }
    /**
     * Rtf table keep table control.
     */
    private static class RtfTableKeepControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableKeepControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Guarded by isInTable, so outside a table this control is silently ignored. The other
            // row controls here call currentRow without such a guard.
            if (isInTable(reader))
                currentRow(reader).getProps().getKeepTogether().setValue(true);
        }
    }
    /**
     * Rtf table header table control.
     */
    private static class RtfTableHeaderControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableHeaderControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Flags the current row as a header row.
            currentRow(reader).getProps().getIsHeader().setValue(true);
        }
    }
    /**
     * Rtf table row border vertical control.
     */
    private static class RtfTableRowBorderVertControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderVertControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // All the border controls share applyBorder and differ only in which border object
            // they pass. This vertical one goes to the table properties, not to a cell.
            reader.applyBorder(reader.getTableProps().getVertBorder());
        }
    }
    /**
     * Rtf table row border top control.
     */
    private static class RtfTableRowBorderTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getTopBorder());
        }
    }
    /**
     * Rtf table row border right control.
     */
    private static class RtfTableRowBorderRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getRightBorder());
        }
    }
    /**
     * Rtf table row border left control.
     */
    private static class RtfTableRowBorderLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getLeftBorder());
        }
    }
    /**
     * Rtf table row border horizontal control.
     */
    private static class RtfTableRowBorderHorzControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderHorzControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getHorzBorder());
        }
    }
    /**
     * Rtf table row border bottom control.
     */
    private static class RtfTableRowBorderBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getBottomBorder());
        }
    }
    /**
     * Rtf table row auto fit control.
     */
    private static class RtfTableRowAutoFitControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowAutoFitControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Any nonzero parameter turns auto fit on, and zero turns it off.
            currentTableProps(reader).getIsAutoFit().setValue(tok.param != 0);
        }
    }
    /**
     * Rtf table row width before control.
     */
    private static class RtfTableRowWidthBControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthBControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The space before the row is stored on the row only; the table is not touched.
            currentRow(reader).getProps().setTwipsBefore(tok.param);
        }
    }
    /**
     * Rtf table row width after control.
     */
    private static class RtfTableRowWidthAControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthAControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The space after the row is stored on the row only, matching the control above.
            currentRow(reader).getProps().setTwipsAfter(tok.param);
        }
    }
    /**
     * Rtf table row width units control.
     */
    private static class RtfTableRowWidthUnitsControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthUnitsControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Inside a table, the row always gets the units. The table gets them too, but only
            // while the first row is being read.
            if (isInTable(reader)) {
                currentRow(reader).getProps().setWidthUnits(tok.param);
                // if 1st row, apply to table.
                if (currentTable(reader).getNumRows() == 1)
                    currentTableProps(reader).setWidthUnits(tok.param);
            } else {
                // Outside a table, only the table properties are updated, and only when
                // currentTableProps returns one. The null check keeps this control from failing
                // when no table properties exist.
                ElementTableProps tblProps = currentTableProps(reader);
                if (tblProps != null)
                    tblProps.setWidthUnits(tok.param);
            }
        }
    }
    /**
     * Rtf table row width control.
     */
    private static class RtfTableRowWidthControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The row always takes the width. The table width follows the first row only, so later
            // rows with other widths leave the table width unchanged. Unlike the units control
            // above, this one has no isInTable guard.
            currentRow(reader).getProps().setWidth(tok.param);
            // if 1st row, apply to table.
            if (currentTable(reader).getNumRows() == 1)
                currentTableProps(reader).setWidth(tok.param);
        }
    }
    /**
     * Rtf table cell width control.
     */
    private static class RtfTableCellWidthControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellWidthControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The width is stored as given. The cell end control overwrites it if it is zero or
            // the units value is 3.
            currentCell(reader).getProps().setWidth(tok.param);
        }
    }
    /**
     * Rtf cell flow control tb=>lr control.
     */
    private static class RtfCellFlowTbLrVControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowTbLrVControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The javadoc matches the class below, but this vertical variant stores direction 5
            // where that one stores 4.
            currentCell(reader).getProps().getTextDirection().setDirection(5);
        }
    }
    /**
     * Rtf cell flow control tb=>lr control.
     */
    private static class RtfCellFlowTbLrControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowTbLrControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getTextDirection().setDirection(4);
        }
    }
    /**
     * Rtf cell flow control lr=>tb control.
     */
    private static class RtfCellFlowLrTbVControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowLrTbVControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The vertical variant stores 2, where the plain left-to-right control below stores 0.
            currentCell(reader).getProps().getTextDirection().setDirection(2);
        }
    }
    /**
     * Rtf cell flow control lr=>tb control.
     */
    private static class RtfCellFlowLrTbControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowLrTbControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getTextDirection().setDirection(0);
        }
    }
    /**
     * Rtf cell flow control bt=>lr control.
     */
    private static class RtfCellFlowBtLrControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowBtLrControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getTextDirection().setDirection(1);
        }
    }
    /**
     * Rtf table cell align top control.
     */
    private static class RtfTableCellAlignTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellAlignTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The vertical alignment is stored as a single character: 't', 'c' or 'b'.
            currentCell(reader).getProps().getVerticalAlignment().setValue('t');
        }
    }
    /**
     * Rtf table cell align center control.
     */
    private static class RtfTableCellAlignCenterControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellAlignCenterControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getVerticalAlignment().setValue('c');
        }
    }
    /**
     * Rtf table cell align bottom control.
     */
    private static class RtfTableCellAlignBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellAlignBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getVerticalAlignment().setValue('b');
        }
    }
    /**
     * Rtf table cell width units control.
     */
    private static class RtfTableCellWidthUnitsControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellWidthUnitsControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // A units value of 3 makes the cell end control replace the explicit cell width with
            // the edge-derived one.
            currentCell(reader).getProps().setWidthUnits(tok.param);
        }
    }
    /**
     * Rtf table cell border top control.
     */
    private static class RtfTableCellBorderTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The cell border controls pass the current cell's border rather than a table-level
            // one.
            applyBorder(reader, currentCell(reader).getProps().getTopBorder());
        }
    }
    /**
     * Rtf table cell border right control.
     */
    private static class RtfTableCellBorderRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentCell(reader).getProps().getRightBorder());
        }
    }
    /**
     * Rtf table cell border left control.
     */
    private static class RtfTableCellBorderLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentCell(reader).getProps().getLeftBorder());
        }
    }
    /**
     * Rtf table cell border bottom control.
     */
    private static class RtfTableCellBorderBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentCell(reader).getProps().getBottomBorder());
        }
    }
    /**
     * Rtf table y position from control.
     */
    private static class RtfTablePosVertPageControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosVertPageControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // ensureTableOpen is called before currentTable in every positioning and table-padding
            // control. The row and cell controls do not call it.
            ensureTableOpen(reader);
            currentTable(reader).setPosFromY(1);
        }
    }
    /**
     * Rtf table y position from control.
     */
    private static class RtfTablePosVertParaControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosVertParaControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // The vertical anchor codes are 1 for page, 4 for paragraph and 0 for margin; each
            // control stores a fixed value.
            currentTable(reader).setPosFromY(4);
        }
    }
    /**
     * Rtf table y position from control.
     */
    private static class RtfTablePosVertMarginControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosVertMarginControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPosFromY(0);
        }
    }
    /**
     * Rtf table top position control.
     */
    private static class RtfTablePosYControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosYControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // The parameter is stored unchanged as the table's top; no unit conversion happens
            // here.
            currentTable(reader).setTop(tok.param);
        }
    }
    /**
     * Rtf table left position control.
     */
    private static class RtfTablePosXControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosXControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setLeft(tok.param);
        }
    }
    /**
     * Rtf table x position from control.
     */
    private static class RtfTablePosHorizPageControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosHorizPageControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // The horizontal anchor codes are 1 for page, 0 for margin and 2 for column.
            currentTable(reader).setPosFromX(1);
        }
    }
    /**
     * Rtf table x position from control.
     */
    private static class RtfTablePosHorizMarginControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosHorizMarginControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPosFromX(0);
        }
    }
    /**
     * Rtf table x position from control.
     */
    private static class RtfTablePosHorizColControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosHorizColControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPosFromX(2);
        }
    }
    /**
     * Rtf table pad top table control.
     */
    private static class RtfTablePadTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // Table-level padding is set on the table object itself. The row padding controls
            // above write to the table properties instead.
            currentTable(reader).setPadTop(tok.param);
        }
    }
    /**
     * Rtf table pad right table control.
     */
    private static class RtfTablePadRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPadRight(tok.param);
        }
    }
    /**
     * Rtf table pad left table control.
     */
    private static class RtfTablePadLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            DebugTrap.check();
            ensureTableOpen(reader);
            currentTable(reader).setPadLeft(tok.param);
        }
    }
    /**
     * Rtf table pad bottom table control.
     */
    private static class RtfTablePadBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPadBottom(tok.param);
        }
    }
    /**
     * Rtf table position table control.
     */
    private static class RtfPosTableControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfPosTableControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // This control only makes sure a table is open; it sets no property.
            ensureTableOpen(reader);
        }
    }
    /**
     * Rtf row ltr control.
     */
    private static class RtfLtrRowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfLtrRowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Ignored outside a table. Inside one, it sets the direction on the whole table's
            // properties, not only on the current row.
            if (isInTable(reader))
                currentTable(reader).getProps().setLtr(true);
        }
    }
    /**
     * Rtf row rtl control.
     */
    private static class RtfRtlRowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfRtlRowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Same guard as the left-to-right control; this one sets the table to right-to-left.
            if (isInTable(reader))
                currentTable(reader).getProps().setLtr(false);
        }
    }
    /**
     * Cell merge vertically control.
     */
    private static class RtfCellMergeVert implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellMergeVert() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Marks this cell as a continuation of a vertical merge. Its body is then emptied, so
            // any content read into it so far is dropped.
            currentCell(reader).setLastVertMerged(true);
            currentCell(reader).getBody().clear();
        }
    }
    /**
     * Cell merge vertically first row control.
     */
    private static class RtfCellMergeVertFirst implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellMergeVertFirst() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Starts the merge count at 1 for the first cell of a vertical merge. Continuation
            // cells are flagged by the control above instead.
            currentCell(reader).setNumVertMerged(1);
        }
    }
    /**
     * Table cell end define control.
     */
    private static class RtfTableCellEndDefControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellEndDefControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // the token gives the cell's right edge; subtract the margin and the cells before it.
            ElementCell cell = currentCell(reader);
            // The token gives the cell's right edge, but the cell needs its own width. So start at
            // the table's left margin and add the width of every cell to its left. For example, a
            // margin of 100, earlier cells of 1000 and 2000, and an edge of 4500 give lastx 3100
            // and a width of 1400.
            int lastx = currentTable(reader).getProps().getLeftMargin().getValue();
            Iterator iterator = currentRow(reader).listIterator();
            while (iterator.hasNext()) {
                ElementCell cell2 = (ElementCell) iterator.next();
                // Cells are matched by identity, not equals, so only cells before this exact
                // object are summed. If the cell is not in the current row, the loop adds the
                // width of every cell in the row.
                if (cell == cell2)
                    break;
                // This sums the twips widths set by earlier calls of this control, not the widths
                // given by the cell width control. So a cell's own width field has no effect on
                // later cells' positions.
                lastx += cell2.getProps().getTwipsWidth();
            }
            // The edge must lie strictly right of lastx. An edge equal to or left of the previous
            // cells' total would give a zero or negative width, and is asserted against here.
            AssertException._assert(tok.param - lastx > 0);
            // A width set earlier by the cell width control is kept. It is replaced by the
            // edge-derived width only when it is zero or its units value is 3.
            if ((cell.getProps().getWidth() == 0) || (cell.getProps().getWidthUnits() == 3))
                cell.getProps().setWidth(tok.param - lastx);
            // The twips width is always set from the edge, whatever the width and units. The
            // margin loop above relies on this value for the cells that follow.
            cell.getProps().setTwipsWidth(tok.param - lastx);
            // Comes after both width fields are written, so they land on the cell found at the
            // start of this method before endCell runs.
            endCell(reader);
        }
    }
    /**
     * Table data control.
     */
    private static class RtfTableDataControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableDataControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // If no table is open yet, this control starts one at nesting level 1 before ending
            // the row. Otherwise it goes straight to endRow on the open table.
            if (!isInTable(reader)) {
                startTable(reader);
                currentTable(reader).setLevel(1);
            }
            endRow(reader);
        }
    }

	private LinkedList tabStops;
	private ElementChar assignChar;
	private int listIndex = -1;
	private int cellIndex;
	// alignment of the next tab stop.
	private char tabAlign = 'l';
	// leader character of the next tab stop.
	private char tabLeader = ' ';
	private static class RtfTableLevelControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// A level of 0 or below is ignored. The open row is closed only when changing from a
			// level other than 0.
			if (tok.param <= 0)
				return;
			reader.tokenizer.setKeepEscapes(false);
			if (reader.getCurrentTable().getLevel() != tok.param) {
				// wrap up the last row before changing the nesting level.
				if (reader.getCurrentTable().getLevel() != 0)
					reader.closeRow();
				reader.getCurrentTable().setLevel(tok.param);
			}
		}
	};
	private static class RtfIsTableControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tokenizer.setKeepEscapes(false);
			if (!reader.justGotTable) {
				// The previous row is fetched before closeRow runs. Each of its cells then hands
				// its properties to the cell at the same index in the current row, and cells are
				// added when the current row is shorter. Extra cells in the current row keep their
				// own properties.
				ElementRow rowInfo = reader.getPreviousRow();
				reader.closeRow();
	 			if (rowInfo != null) {
					RowInfoCopy:
					{
						ElementRow rowInfoFirst = reader.getCurrentRow();
						if (rowInfoFirst != null) {
							// for RTF we need to copy the cell properties as they rarely (never?) restate it.
							for (int it = 0; it < rowInfo.getNumCells(); it++) {
								ElementCell itTemp;
								if (rowInfoFirst.getNumCells() > it)
									itTemp = rowInfoFirst.getCell(it);
								else {
									itTemp = new ElementCell();
									rowInfoFirst.addCell(itTemp);
								}
								itTemp.getProps().assign(rowInfo.getCell(it).getProps());
							}
						}
					}
				}
			}
		}
	};
	private static class RtfCellBreakControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// Only the word "cell" resets the nesting level to 1. Other words that share this
			// handler keep the current level.
			if (tok.text.equals("cell"))
				reader.getCurrentTable().setLevel(1);

			// A cell that continues a vertical merge keeps none of its own content.
			if (reader.getCurrentCell().isLastVertMerged())
				reader.getCurrentCell().getBody().clear();
			else {
				// drop trailing elements that follow the cell's last paragraph.
				if ((reader.getElements().size() > 2) && (reader.getLastElement().getTypeCode() == 3)) {
					reader.removeLastElement();
					// Type 6 is cast to ElementPara below. A paragraph is removed here only when
					// it directly precedes the removed type 3 element.
					if (reader.getLastElement().getTypeCode() == 6)
						reader.removeLastElement();
				}
				DebugTrap.checkIf(reader.getCurrentCell().getBody().size() == 0);

				LinkedList arr = reader.getCurrentCell().getBody();
				// A body of at most two elements gets zero leading on its first paragraph, and
				// that paragraph is no longer collapsed. An empty body first gets
				// finishPara(false).
				if (arr.size() <= 2) {
					if (arr.size() == 0)
						reader.finishPara(false);
					Element pItem = (Element) arr.getFirst();
					if (pItem.getTypeCode() == 6) {
						((ElementPara) pItem).setLeading(0);
						((ElementPara) pItem).setCollapsed(false);
					}
				}
			}

			reader.finishCell();
			// This checks the cell that getCurrentCell returns after finishCell. A new paragraph
			// is started only when that cell has no vertical merge parent.
			if (reader.getCurrentCell().getVertMergeParent() == null)
				reader.finishPara(true);
		}
	};
	private static class RtfRowNumberControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.getCurrentRow().setRowBand(tok.param);
		}
	};
	private static class RtfEndRowControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// finish(true) runs before finishRow, so open content is wrapped up before the row is
			// closed.
			reader.finish(true);
	 		reader.finishRow();
		}
	};
	private static class RtfNewParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tokenizer.setKeepEscapes(false);
			reader.finishPara(false);
		}
	};
	private static class RtfNewLineControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.addElement(new ElementEoln(1));
		}
	};
	/**
	 * Like the other paragraph controls, this does nothing when there is no last paragraph.
	 */
	private static class RtfLtrParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getLtr().setValue(true);
		}
	};
	private static class RtfRtlParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getLtr().setValue(false);
		}
	};
	/**
	 * An alignment or leader set before this control applies to one tab stop only. Both are reset
	 * after a paragraph tab even when there is no paragraph. The list level branch returns early
	 * and leaves them pending.
	 */
	private static class RtfTabSetControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// try as next Tab, else paragraph.
			ListLevel ji = reader.getCurrentListLevel();
			if (ji != null) {
				ji.getTab().setValue(tok.param);
				return;
			}

			ElementPara pi = reader.getLastPara();
			if (pi != null)
				pi.getProps().addTab(tok.param, reader.tabAlign, reader.tabLeader);
			reader.tabAlign = 'l';
			reader.tabLeader = ' ';
		}
	};
	/**
	 * This only records a leader; the next tab position control consumes it.
	 */
	private static class RtfTabUnderLeaderControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabLeader = '_';
		}
	};
	private static class RtfTabHyphenLeaderControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabLeader = '-';
		}
	};
	private static class RtfTabDotLeaderControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabLeader = '.';
		}
	};
	private static class RtfTabRightAlignControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabAlign = 'r';
		}
	};
	private static class RtfTabCenterAlignControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabAlign = 'c';
		}
	};
	private static class RtfPageBreakBeforeControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getPageBreakBefore().setValue(true);
		}
	};
	private static class RtfKeepNextControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getKeepWithNext().setValue(true);
		}
	};
	private static class RtfKeepControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getKeepTogether().setValue(true);
		}
	};
	private static class RtfWidowsOffControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getWidows().setValue(false);
		}
	};
	private static class RtfWidowsParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getWidows().setValue(true);
		}
	};
	private static class RtfSpaceMultControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// A parameter of 1 sets rule 0 and fills in 240 only if no spacing was given,
				// without marking it dirty. Any other parameter changes only a rule of 0, to 1.
				if (tok.param == 1) {
					pw.getProps().getSpaceRule().setValue(0);
					if (!pw.getProps().getSpaceBetween().isSet())
						pw.getProps().getSpaceBetween().setValueNoDirty(240);
				}
				else if (pw.getProps().getSpaceRule().getValue() == 0) {
					DebugTrap.check();
					pw.getProps().getSpaceRule().setValue(1);
				}
			}
		}
	};
	private static class RtfSpaceBetweenControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// A negative value is stored as its magnitude with rule -1. For example, -360
				// gives a spacing of 360 with rule -1, while 240 or 0 gives rule 1.
				pw.getProps().getSpaceBetween().setValue(Math.abs(tok.param));
				pw.getProps().getSpaceRule().setValue(tok.param < 0 ? -1 : 1);
			}
		}
	};
	private static class RtfSpaceBeforeControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getSpaceBefore().setValue(tok.param);
		}
	};
	private static class RtfSpaceAfterControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getSpaceAfter().setValue(tok.param);
		}
	};
	/**
	 * A style being defined takes the number first. Inside a list level the control is ignored.
	 * Otherwise the name is applied and formatting propagated, but only when both the paragraph
	 * and the style exist.
	 */
	private static class RtfParaStyleControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// try as style definition, list level, then plain paragraph.
			Style fi = reader.infoCursor;
			if (fi != null) {
				fi.setNum(tok.param);
				return;
			}

			if (reader.getCurrentListLevel() != null)
				return;

			ElementPara pi = reader.getLastPara();
			fi = reader.getDocument().getStyle2(tok.param);
			if ((pi != null) && (fi != null)){
				pi.getProps().getStyle().setValue(fi.getName());
				reader.propagateFormatting(pi, fi);
			}
		}
	};
	private static class RtfParaTableStyleControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// Outside a style definition this control does nothing.
			Style fi = reader.infoCursor;
			if (fi != null) {
				fi.setStyleType(3); 
				fi.setNum(tok.param);
			}
		}
	};
	private static class RtfParaCharStyleControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			Style fi = reader.infoCursor;
			if (fi != null) {
				fi.setStyleType(2);
				fi.setNum(tok.param);
				return;
			}

			fi = reader.getDocument().getStyle2(tok.param);
			// The control is skipped when the style is unknown or already current. Otherwise both
			// charInfo and the element from getCharInfo get the new name.
			if ((fi == null) || (fi.getName().equals(reader.charInfo.getStyle())))
				return;
			reader.charInfo.setStyle(fi.getName());

			ElementChar pItem = reader.getCharInfo();
			if (pItem != null)
				pItem.setStyle(fi.getName());
		}
	};
	private static class RtfStyleLinkControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			Style fi = reader.infoCursor;
			if (fi != null)
				fi.setLinkStyle(""+(tok.param));
		}
	};
	private static class RtfDefParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.finish(true);
			reader.tokenizer.setKeepEscapes(false);

			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// The collapsed flag is saved across reset; every other paragraph property goes
				// back to its default.
				boolean collapsed = pw.isCollapsed();
				pw.reset();
				pw.setCollapsed(collapsed);
			}
		}
	};
	private static class RtfColumnBreakControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// Breaks are dropped right after a table start or a list paragraph. Here both cases
			// hit DebugTrap, while the page break skips it for tables.
			if (reader.justGotTable){
				DebugTrap.check();
				return;
			}
			if (reader.justGotListPara){
				DebugTrap.check();
				return;
			}
			reader.addElement(new ElementBreak(6));
		}
	};
	private static class RtfPageBreakControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			if (reader.justGotTable)
				return;
			if (reader.justGotListPara){
				DebugTrap.check();
				return;
			}
			reader.addElement(new ElementBreak(1));
		}
	};
  	private static class RtfParaOutlineLevelControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			Style fi = reader.infoCursor;
			if (fi != null){
				fi.getPara().getOutlineLevel().setValue(tok.param);
				return;
			}
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getOutlineLevel().setValue(tok.param);
		}
	};
  	private static class RtfParaLevelControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getListLevel().setValue(tok.param);
		}
	};
  	private static class RtfListIndexControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// try as style definition, list counter, then plain paragraph.
			Style fi = reader.infoCursor;
			// Giving a list index also sets level 0 when the level is still -1. A level that was
			// already set is kept.
			if (fi != null) {
				fi.getPara().getListIndex().setValue(tok.param);
				if (fi.getPara().getListLevel().getValue() == -1)
					fi.getPara().getListLevel().setValue(0);
				return;
			}

			// A list counter being read takes the index before any paragraph does.
			ListCounter di = reader.getListCount();
			if (di != null) {
				di.setListIndex(tok.param);
				return;
			}

			ElementPara pw = reader.getLastPara();
			if (pw != null){
				pw.getListIndex().setValue(tok.param);
				if (pw.getListLevel().getValue() == -1)
					pw.getListLevel().setValue(0);
			}
		}
	};
  	/**
  	 * For a paragraph that is not left to right, the right indent is also added to the first
  	 * indent. The direction is read as it stands when this control arrives, so a later direction
  	 * control does not redo this.
  	 */
  	private static class RtfRightIndentControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				if (!pw.getLtr().getValue())
					pw.getProps().getFirstIndent().setValue(pw.getProps().getFirstIndent().getValue() + tok.param);
				pw.getProps().getRightIndent().setValue(tok.param);
			}
		}
	};
  	private static class RtfLeftIndentControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			// add to both first and next line.
			ListLevel ji = reader.getCurrentListLevel();
			if (ji != null) {
				ji.getFirstIndent().setValue(ji.getFirstIndent().getValue() + tok.param);
				ji.getLeftIndent().setValue(tok.param);
				return;
			}

			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// This mirrors the right indent control. Only left-to-right paragraphs add the
				// left indent to the first indent.
				if (pw.getLtr().getValue())
					pw.getProps().getFirstIndent().setValue(pw.getProps().getFirstIndent().getValue() + tok.param);
				pw.getProps().getLeftIndent().setValue(tok.param);
			}
 		}
 	};
  	/**
  	 * The value is added to the first indent, not assigned. In a left-to-right paragraph the left
  	 * indent control adds to the first indent too, so the order of the two does not matter: first
  	 * -360 with left 720 gives a first indent of 360 either way.
  	 */
  	private static class RtfFirstIndentControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ListLevel ji = reader.getCurrentListLevel();
			if (ji != null) {
				ji.getFirstIndent().setValue(ji.getFirstIndent().getValue() + tok.param);
				return;
			}

			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getFirstIndent().setValue(pw.getProps().getFirstIndent().getValue() + tok.param);
		}
	};
  	private static class RtfFlushRightControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('r');  // right
		}
	};
  	private static class RtfFlushLeftControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('l');	// left
		}
	};
  	private static class RtfFlushJustifyControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('j');  // justify
		}
	};
  	private static class RtfFlushCenterControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('c');  // center
		}
	};
  	private static class RtfFooterPosControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.section.getMarginFooter().setValue(tok.param);
		}
	};
  	private static class RtfFooterFControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			HeaderInfo footer = reader.section.getHeader(5);
			// a footer with content already exists, so skip this one.
			if ((footer != null) && (footer.hasElements())) {
				reader.tokenizer.skipGroup();
				return;
			}
  			// Open content is finished before the new handler is pushed. The handler's store is
  			// registered as the footer before it receives elements.
  			reader.finish(true);
			ElementStackHandler selements = new ElementStackHandler(reader);
			reader.section.setHeader(5, selements.getElementStore());
			reader.pushHandler(selements);
		}
	};
}
