package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DequeList;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

@SuppressWarnings("rawtypes")
/**
 * Takes RTF tokens and generates a document.
 */

public class RtfReader implements TemplateLoader {
  private static class CmdHandlers {
    CmdHandlers(int index, DocumentBuilder handler) {
      this.index = index;
      this.handler = handler;
      pos = null;
    }

    CmdHandlers(RtfReader reader, int index, TablePos pos) {
      this.index = index;
      handler = new RtfDefaultHandler(reader, false);
      this.pos = pos;
    }

    int index;
    DocumentBuilder handler;
    TablePos pos;
  }

  private static Map assertions = null;
  private ProcessReport report;
  private Document document;
  private DequeList columnStack;
  private DequeList handlerStack;
  private ElementTable2 importFont;
  private DequeList tablePosStack;
  private ElementPara bodyPara;
  private ElementChar baseChar;
  private ElementChar currentChar;
  private ElementRow lastRow;
  private ElementSection section;
  private int sectionColumns = -1;
  private int columnWidth = -1;
  private int defaultColumnSpace = 720;
  private boolean columnsApplied = false;
  private Border border;
  private int borderState;
  private int fontCollection;
  private int pendingState;
  private int defaultFontIndex = 0;
  private int flags; // flags passed to us on constructor (for determining if we need to generate data)
  private ArrayList wrData; // the data (if any) that we generate (based on flags)
  private String defaultStyle; // default style to apply to paragraphs
  public int dpi = 96;
  ArrayList itemList = new ArrayList<>();
  private char charRegion = 'l';
  private char savedRegion = ' ';
  private boolean cellFlag = false;
  private boolean charFlag = false;

  private void setBorder(Border border) {
    this.border = border;
    border.reset();
    borderState = 5;
  }

  DocHeader getDocHeader() {
    return document.getHeader();
  }

  void applyDefaultFont() {
    initDefaults(false);
    FontAttributes font = document.getHeader().getFont(defaultFontIndex);
    if (font == null) {
      DebugTrace.trace();
      return;
    }
    document.getHeader().getCharProps().getFont().setAllFonts(font.getName());
    currentChar = new ElementChar(document.getHeader());
    initCharProps(currentChar);
  }

  /**
   * Called at the end of a rtf to finish up anything left hanging (e.g. open blocks).
   *
   * @throws RtfException
   */
  public void finishCommands() throws RtfException {
    while (handlerStack.size() > 0) {
      CmdHandlers handlers = (CmdHandlers) handlerStack.peek();
      if (handlers.handler instanceof RtfFontHandler) {
        handlers.handler.endGroup();
        handlerStack.pop();
        handlers.handler.onPopped();
      } else if (handlers.handler instanceof EndHandler) {
        handlers.handler.endDocument();
        break;
      } else
        break;
    }
  }

  /**
   * Stores the value of a WR_DATA control in the data list.
   *
   * @param parm  - the control parameter
   * @param value - the value for the control
   */
  void storeWrData(String parm, String value) {
    if (parm.equals("WR_DATA")) {
      wrData.add(value);
      return;
    }
    if (!parm.startsWith("WR_DATA"))
      return;

    int index = Integer.parseInt(parm.substring(7));
    if (index < 0)
      return;
    while (index >= wrData.size())
      wrData.add("");
    wrData.set(index, value);
  }

  private static void clearVertMerge(ElementCell cell) {
    cell.setLastVertMerged(false);
    cell.setVertMergeParent(null);
    cell.setNumVertMerged(0);
  }

  private boolean hasScopeHandler() {
    for (int i = handlerStack.size() - 1; i >= 0; i--) {
      if (((CmdHandlers) handlerStack.get(i)).handler instanceof ScopeHandler)
        return true;
    }
    return false;
  }

  private boolean hasTablePos() {
    return tablePosStack.size() > 0;
  }

  private TablePos currentTablePos() {
    return (TablePos) tablePosStack.peek();
  }

  private ElementTable currentTable() {
    return currentTablePos().getTable();
  }

  private ElementRow currentRow() {
    return currentTablePos().getLastRow2();
  }

  private ElementCell currentCell() {
    return currentTablePos().getCurrentCell();
  }

  private void nextCell() {
    currentTablePos().nextCell();
  }

  private int getCellIndex() {
    return currentTablePos().getCellIndex();
  }

  private ElementCell getRowCell() {
    return currentTablePos().getRowCell();
  }

  private void resetRow() {
    currentTablePos().resetRow();
  }

  private void nextRow() {
    currentTablePos().nextRow();
  }

  /**
   * Removes the top tablePosStack and handlerStack
   */
  private void popTablePos() {
    tablePosStack.pop();

    AssertException._assert(handlerStack.size() > 0 && ((CmdHandlers) handlerStack.peek()).pos != null);
    // Needs to be the top-most TablePos, value matches
    handlerStack.pop();

  }

  /**
   * Adds a TablePos at index position to both tablePosStack and handlerStack
   *
   * @param index Where to add
   * @param pos   TablePos to add
   */
  private void insertTablePos(int index, final TablePos pos) {


    tablePosStack.add(index, pos);
    for (int j = 0; j < handlerStack.size(); j++) {
      final CmdHandlers ch = (CmdHandlers) handlerStack.get(j);
      if (ch.pos != null) {
        if (--index < 0) {
          DebugTrace.trace();
          handlerStack.add(j, new CmdHandlers(this, importFont.getDepth(), pos));
          return;
        }
      }
    }

    // No table handler at that position: append at the top.
    handlerStack.add(new CmdHandlers(this, importFont.getDepth(), pos));

  }

  /**
   * Adds a new TablePos to both the arrays
   */
  private void pushTablePos(final TablePos pos) {

    tablePosStack.add(pos);
    handlerStack.add(new CmdHandlers(this, importFont.getDepth(), pos));

  }

  private void endRow() throws RtfException {
    ElementRow row = currentRow();
    // remove the cells past the last one read
    row.deleteCells(getCellIndex(), row.getNumCells() - getCellIndex());

    if (lastRow != null && currentTable().getLevel() == 1) {
      for (int i = 0; i < lastRow.getNumCells(); i++) {
        if (i >= row.getNumCells())
          break;
        ElementCell cell = row.getCell(i);
        if (cell.getProps().getWidth().getWidth().getValue() == 0) {
          cell.getProps().getWidth().getType().setValue(lastRow.getCell(i).getProps().getWidth().getType().getValue());
          cell.getProps().getWidth().getWidth().setValue(lastRow.getCell(i).getProps().getWidth().getWidth().getValue());
        }
      }
    }

    ElementTable table = currentTable();
    popTablePos();
    if (table.getLevel() == 1) {
      lastRow = table.getLastRow();
    }

    if (handlerStack.size() > 0 && ((CmdHandlers) handlerStack.peek()).handler instanceof ShapeGroup) {
      throw new RtfException(7, importFont.getLine(), importFont.getColumn());
    }

    // combine tables
    Element marginLeft = getLastElement();
    if (marginLeft != null && marginLeft.getType() == 15)
      if (((ElementTable) marginLeft).mergeRows(table))
        table = null; // if mergable, reuse, else push new one
    if (table != null) {
      // check if vertical merge is allowed
      if (marginLeft != null && marginLeft.getType() == 15) {
        ElementRow lastRow = ((ElementTable) marginLeft).getLastRow();
        for (int i = 0; i < lastRow.getNumCells(); i++) {
          if (lastRow.getCell(i).getNumVertMerged() > 0) {
            throw new RtfException(6, importFont.getLine(), importFont.getColumn());
          }
        }
      }
      for (int i = 0; i < row.getNumCells(); i++) {
        if (row.getCell(i).isLastVertMerged())
          throw new RtfException(6, importFont.getLine(), importFont.getColumn());
      }
      for (int i = 0; i < table.getLevel() - 1; i++) {
        boolean add = true;
        if (tablePosStack.size() > i) {
          ElementTable table1 = ((TablePos) tablePosStack.get(i)).getTable();
          AssertException._assert(table1.getLevel() >= i + 1);
          if (table1.getLevel() <= i + 1)
            add = false;
        }
        if (add) {
          final TablePos tablePos = new TablePos(null);
          // push new one for the table we've started a row on within this one
          tablePos.getTable().setLevel(i + 1);
          ElementPara elementPara = getCurrentPara();
          ElementPara prvParagraph = getPreviousPara();
          if (prvParagraph != null) {
            elementPara.assign(prvParagraph);
          } else {
            elementPara.setCollapsed(true);
          }
          insertTablePos(i, tablePos);
        }
      }
      addElement(table);
    }

    addBaseParagraph(true);
  }

  private void endTable() {

    if (getElementStack().size() >= 2 && getLastElement().getType() == 3 &&
        ((Element) getElementStack().get(getElementStack().size() - 2)).getType() == 6) {
      popElement();

      popElement();
    }

    ElementTable row2 = null;

    final Element marginLeft = getLastElement();
    if (marginLeft != null && marginLeft.getType() == 15) {
      row2 = (ElementTable) marginLeft;
    }

    pushTablePos(new TablePos(row2));

    currentTable().setLevel(0);

    addBaseParagraph(true);
  }

  void resetBorder() {
    border = null;
  }

  void assignBaseChar() {
    baseChar.assign(currentChar, 47);
  }

  void setFontCollection(int fontCollection) {
    this.fontCollection = fontCollection;
    importFont.setCodepage(fontCollection);
  }

  private int getFontCollection() {
    return fontCollection;
  }

  private void applyColumns() {
    if (columnsApplied || section == null || sectionColumns == -1)
      return;
    columnsApplied = true;
    if (section.getColumns().isColumns())
      section.getColumns().addColumn(columnWidth, 0);
    else {
      int width = section.getPaperWidth().getValue();
      width = width - section.getMarginLeft().getValue() - section.getMarginRight().getValue();
      width = width - (sectionColumns - 1) * defaultColumnSpace;
      width = width / sectionColumns;
      for (int i = 0; i < sectionColumns; i++)
        section.getColumns().addColumn(width, defaultColumnSpace);
    }
  }

  private ElementUnknown readUnknownGroup(String controlName, RtfToken lastToken) throws IOException, RtfException {
    ElementUnknown unknown = new ElementUnknown(1, controlName);
    int n = importFont.getDepth();
    AssertException._assert(n > 0);
    int ch = importFont.readChar();
    while (importFont.getDepth() >= n) {
      unknown.append((char) ch);
      ch = importFont.readChar();
    }
    unknown.append('}');
    finishGroup();
    return unknown;
  }

  private void addBaseParagraph(boolean collapsed) {

    ElementPara para = new ElementPara(getBasePara(), true);
    para.setCollapsed(collapsed);
    if (defaultStyle != null && !para.getProps().getStyle().isSet())
      para.getProps().getStyle().setValueNoDirty(defaultStyle);
    applyParaStyle(para, getDocHeader().getStyle(para.getProps().getStyle().getValue()));
    addElement(para);
    addElement(new ElementChar(baseChar));
    FontAttributes font = document.getHeader().getFont(baseChar.getFont().getAscii().getValue());
    if (font != null)
      setFontCollection(font.getCodepage());
    else
      setFontCollection(1252);
  }

  private void adjustAbsPosition() {
    if (hasTablePos()) {
      currentTable().setAbsPositioned(true);



      if (currentTable().getPositionHorizontalRelative().getValue() == 2)
        currentTable().getPositionHorizontalRelative().setValue((byte) 10);
      if (currentTable().getPositionVerticalRelative().getValue() == 2)
        currentTable().getPositionVerticalRelative().setValue((byte) 1);


    }
  }

  private static void bold(RtfToken token, RtfReader reader, int region) throws RtfException {
    boolean bold = token.type == 4 || token.param != 0;
    if (reader.baseChar.getBoldByRegion(region).getValue() != bold) {
      reader.baseChar.getBoldByRegion(region).setValue(bold);
      ElementChar current = reader.getActiveChar();
      if (current != null)
        current.getBoldByRegion(region).setValue(bold);
    }
  }

  private static void applyFont(RtfReader reader, RtfToken token, int region) throws RtfException {
    FontAttributes fontima = reader.getDefiningFont();
    if (fontima != null) {
      fontima.setNum(token.param);
    } else {
      FontAttributes font = reader.document.getHeader().getFont(token.param);
      if (font == null) {
        AssertException._assert(false);
      } else {
        ParaSubList sub = reader.getCurrentSubList();
        if (sub != null) {
	      reader.baseChar.getFont().getFont(region).setValue(font.getName());
          sub.getChar().getFont().getFont(region).setValue(font.getName());
        } else {
          reader.setFontCollection(reader.document.getHeader().getFont(token.param).getCodepage());
          if (!reader.baseChar.getFont().getFont(region).getValue().equals(font.getName()) || !reader.baseChar.getFont().getFont(region).isSet())
	        reader.baseChar.getFont().getFont(region).setValue(font.getName());
          ElementChar current = reader.getActiveChar();
          if (current != null)
            current.getFont().getFont(region).setValue(font.getName());
        }
      }
    }
  }

  private static void applyLatin(RtfReader reader, RtfToken token) throws RtfException {
    Locale defLang = reader.baseChar.getLang().getLatin().getValue();
    if (defLang == null)
      defLang = reader.getDocument().getHeader().getCharProps().getLang().getLatin().getValue();
    Locale newLang = net.evsavo.util.LocaleMapper.fromLangId(token.param);
    if (!defLang.equals(newLang)) {
      reader.baseChar.getLang().getLatin().setValue(newLang);
      ElementChar current = reader.getActiveChar();
      if (current != null)
        current.getLang().getLatin().setValue(newLang);
    }
  }

  private static void applyBidi(RtfReader reader, RtfToken token) throws RtfException {
    Locale defLang = reader.baseChar.getLang().getBidi().getValue();
    if (defLang == null)
      defLang = reader.getDocument().getHeader().getCharProps().getLang().getBidi().getValue();
    Locale newLang = net.evsavo.util.LocaleMapper.fromLangId(token.param);
    if (!defLang.equals(newLang)) {
      reader.baseChar.getLang().getBidi().setValue(newLang);
      ElementChar current = reader.getActiveChar();
      if (current != null)
        current.getLang().getBidi().setValue(newLang);
    }
  }

  private static void applyEastAsia(RtfReader reader, RtfToken token) throws RtfException {
    Locale defLang = reader.baseChar.getLang().getEastAsia().getValue();
    if (defLang == null)
      defLang = reader.getDocument().getHeader().getCharProps().getLang().getEastAsia().getValue();
    Locale newLang = net.evsavo.util.LocaleMapper.fromLangId(token.param);
    if (!defLang.equals(newLang)) {
      reader.baseChar.getLang().getEastAsia().setValue(newLang);
      ElementChar current = reader.getActiveChar();
      if (current != null)
        current.getLang().getEastAsia().setValue(newLang);
    }
  }

  private static void applyFontSize(RtfToken token, RtfReader reader, int region) throws RtfException {
    reader.baseChar.getFontSizeByRegion(region).setValue(token.param);
    ElementChar current = reader.getActiveChar();
    if (current != null)
      current.getFontSizeByRegion(region).setValue(token.param);
  }

  private static void italic(RtfToken token, RtfReader reader, int region) throws RtfException {
    boolean italic = token.type == 4 || token.param != 0;
    if (reader.baseChar.getItalicByRegion(region).getValue() != italic) {
      reader.baseChar.getItalicByRegion(region).setValue(italic);
      ElementChar current = reader.getActiveChar();
      if (current != null)
        current.getItalicByRegion(region).setValue(italic);
    }
  }

  /**
   * Creates a template loader reading a stream of RTF tokens.
   *
   * @param flags - flags to mark how the reader is to work (bit 1 produces the WR_DATA list). Use 0 for default.
   */
  public RtfReader(int flags) {
    this.importFont = null;
    this.document = new Document();
    document.getHeader().setTemplateFormat(1);
    this.section = document.getHeader().getSection();
    columnStack = new DequeList();
    this.tablePosStack = new DequeList();
    this.handlerStack = new DequeList();

    bodyPara = getCurrentPara();
    bodyPara.getProps().getWidows().setValue(false);
    this.currentChar = new ElementChar(bodyPara);
    initCharProps(currentChar);
    this.baseChar = new ElementChar(this.currentChar);
    this.lastRow = null;
    this.border = null;
    this.borderState = 0;
    fontCollection = 1252;
    pendingState = 1;
    // DPI from the default.image.dpi property, else 96
    final String dpiStr = EvsavoReports.getProperty("default.image.dpi");
    if ((null != dpiStr) && (dpiStr.length() > 0)) {
      dpi = Integer.parseInt(dpiStr);
    }

    this.flags = flags;
    if ((this.flags & 1) != 0)
      wrData = new ArrayList<>();
    completeInit();

  }

}
