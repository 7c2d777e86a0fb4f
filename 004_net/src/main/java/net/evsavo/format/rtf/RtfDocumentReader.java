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
    body.getHeader().setTemplateVersion(1);

    section = body.getHeader().getSection();
    bodyStack = new LinkedList();
    tableStack = new LinkedList();
    commandStack = new LinkedList();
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

    initState();
  }

}
