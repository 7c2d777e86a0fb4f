/*
 * Builds a Document from an RTF stream for the TemplateLoader interface. load reads tokens from an
 * RtfTokenizer and requires an opening group followed by rtf1. It then sends text to a capturing
 * handler or to the trailing text element, saves and restores a State for each group, and applies
 * control words through one static map of stateless RtfControl objects. A handlers stack holds
 * destination handlers and table entries, and the table entries mirror tablePosStack. The top
 * entry sees each token first, and the element methods walk down the stack to the innermost cell
 * or accepting handler, else the body. After the last token, load applies defaults, trims trailing
 * marks, settles headers, merges style tabs and normalizes.
 */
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
import java.util.HashMap;
import net.evsavo.document.element.ElementPict;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.Property;
import net.evsavo.util.LocaleUtils;

/**
 * The suppression covers the untyped Map, List, Iterator and DequeList uses throughout the class.
 */
@SuppressWarnings("rawtypes")
/**
 * Takes RTF tokens and generates a document.
 */

public class RtfReader implements TemplateLoader {
  /**
   * One entry of the handlers stack, holding the group depth at which it was pushed and either a
   * destination handler or a table position. A non-null pos marks a table entry. closeGroup never
   * finishes or pops table entries; only popTablePos removes them.
   */
  private static class CmdHandlers {
    /**
     * Destination entries keep pos null, so closeGroup finishes this entry when the group that
     * held its keyword closes.
     */
    CmdHandlers(int index, DocumentBuilder handler) {
      this.index = index;
      this.handler = handler;
      pos = null;
    }

    /**
     * A table entry carries its own RtfDefaultHandler built with false. Calls made on the top
     * entry, such as handleControl in load, therefore reach a handler while a row is open.
     */
    CmdHandlers(RtfReader reader, int index, TablePos pos) {
      this.index = index;
      handler = new RtfDefaultHandler(reader, false);
      this.pos = pos;
    }

    /**
     * Group depth at push time. closeGroup finishes the handler once the depth drops below this
     * value and sends endGroup when a nested group closes back to it. load sends startGroup when a
     * group opens at index + 1.
     */
    int index;
    DocumentBuilder handler;
    TablePos pos;
  }

  private static Map assertions = null;
  private ProcessReport report;
  private Document document;
  /**
   * Open table positions, outermost first. Each one has a matching table entry in handlers, in the
   * same relative order. pushTablePos, insertTablePos and popTablePos change both stacks together;
   * editing one stack alone breaks the assert in popTablePos.
   */
  private DequeList tablePosStack;
  /**
   * Paragraph template made in the constructor with widow control off. addBaseParagraph copies it
   * when no earlier paragraph applies, and initDefaults merges the default style chain into it.
   */
  private ElementPara bodyPara;
  /**
   * Running character defaults. Formatting controls compare against it before writing, so a
   * keyword that repeats the current value adds nothing. addBaseParagraph copies it into the
   * character element that follows each new paragraph.
   */
  private ElementChar baseChar;
  /**
   * Character state that is copied into each State at group open and restored from it at close.
   * Its Ltr flag decides which font, bold, italic and size regions a keyword updates.
   */
  private ElementChar currentChar;
  /**
   * Last row of the most recent level-1 table. endRow fills zero-width cells of the next row from
   * it, and the intbl control copies its cell properties into a fresh table.
   */
  private ElementRow lastRow;
  /**
   * Section that section-level controls write to. It starts as the header's own section, and each
   * sect replaces it with a new section built from the previous one.
   */
  private ElementSection section;
  /**
   * Column count from cols, or -1 when no count was given for this section; applyColumns does
   * nothing while it is -1.
   */
  private int sectionColumns = -1;
  /**
   * Width from colw, or -1 after sect; colno sets it back to 0 after adding a column.
   */
  private int columnWidth = -1;
  /**
   * Gap added after each column. colsx and colsr overwrite it; colno and sect put 720 back.
   */
  private int defaultColumnSpace = 720;
  /**
   * Set by applyColumns so that each section gets its columns only once, and cleared by sect.
   */
  private boolean columnsApplied = false;
  /**
   * Border chosen by the last border selector, such as brdrt or clbrdrl. The style, width, color
   * and spacing controls do nothing while it is null.
   */
  private Border border;
  /**
   * Tokens remaining before load clears border; setBorder starts the count at 5.
   */
  private int borderState;
  /**
   * Value last passed to setFontCollection, which also becomes the tokenizer codepage; State saves
   * it for each group.
   */
  private int fontCollection;
  private int pendingState;
  private int defaultFontIndex = 0;
  /**
   * Bit value 1 makes the constructor create wrData and sends docvar groups to DocVarGroup instead
   * of a default handler.
   */
  private int flags; // flags passed to us on constructor (for determining if we need to generate data)
  /**
   * Null unless flags has bit value 1, so storeWrData may only be reached when that bit was
   * passed.
   */
  private ArrayList wrData; // the data (if any) that we generate (based on flags)
  /**
   * Image resolution: 96 unless the default.image.dpi property gives a value, which the
   * constructor reads once.
   */
  public int dpi = 96;
  ArrayList itemList = new ArrayList<>();
  private char charRegion = 'l';
  private char savedRegion = ' ';
  private boolean cellFlag = false;
  private boolean charFlag = false;

  /**
   * Makes the given border the target of the following border property controls, resets it, and
   * starts the countdown at 5. load decrements the count before each later token and clears border
   * once it goes negative. The five tokens after the selector can therefore still reach the
   * border, and the sixth cannot.
   */
  private void setBorder(Border border) {
    this.border = border;
    border.reset();
    borderState = 5;
  }

  DocHeader getDocHeader() {
    return document.getHeader();
  }

  /**
   * Runs from initDefaults(true) only when the font table was empty at that moment. The nested
   * initDefaults(false) refreshes the header without clearing dirty flags. The header's character
   * props then take font defaultFontIndex in every slot, and currentChar is rebuilt from the
   * header with size 24. With no font at that index, nothing changes.
   */
  void applyDefaultFont() {
    initDefaults(false);
    FontAttributes font = document.getHeader().getFont(defaultFontIndex);
    if (font == null) {
      DebugTrace.trace();
      return;
    }
    document.getHeader().getCharProps().getFont().setAllFonts(font.getName());
    currentChar = new ElementChar(document.getHeader());
    setDefaultFontSize(currentChar);
  }

  /**
   * Called at the end of a rtf to finish up anything left hanging (e.g. open blocks).
   *
   * @throws RtfException
   */
  public void finishCommands() throws RtfException {
    // Walks down from the top. Each open font handler is closed in the same finishGroup, pop,
    // finish order that closeGroup uses. An EndHandler gets endDocument and ends the walk, and any
    // other handler also ends it while staying on the stack.
    while (handlers.size() > 0) {
      CmdHandlers cmds = (CmdHandlers) handlers.peek();
      if (cmds.handler instanceof RtfFontHandler) {
        cmds.handler.finishGroup();
        handlers.pop();
        cmds.handler.finish();
      } else if (cmds.handler instanceof EndHandler) {
        cmds.handler.endDocument();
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
    // A bare WR_DATA appends the value. WR_DATAn pads the list with empty strings until index n
    // exists, then overwrites that index. Example: with two values stored, WR_DATA4 appends three
    // empty strings at 2, 3 and 4, and the value then replaces the one at 4.
    if (parm.equals("WR_DATA")) {
      wrData.add(value);
      return;
    }
    if (!parm.startsWith("WR_DATA"))
      return;

    // The text after the seven-character prefix must parse as a decimal int, otherwise
    // NumberFormatException is thrown; a negative number is dropped by the check that follows.
    int index = Integer.parseInt(parm.substring(7));
    if (index < 0)
      return;
    while (index >= wrData.size())
      wrData.add("");
    wrData.set(index, value);
  }

  /**
   * A cell copied from the row above must start without that row's vertical merge flag, count and
   * parent, so ensureCell calls this on every copy.
   */
  private static void clearVertMerge(ElementCell cell) {
    cell.setLastVertMerged(false);
    cell.setVertMergeParent(null);
    cell.setNumVertMerged(0);
  }

  /**
   * Searches the whole stack, not just the top, so the page and column break controls drop a break
   * keyword anywhere inside a ScopeHandler's group.
   */
  private boolean hasScopeHandler() {
    for (int i = handlers.size() - 1; i >= 0; i--) {
      if (((CmdHandlers) handlers.get(i)).handler instanceof ScopeHandler)
        return true;
    }
    return false;
  }

  /**
   * The table helpers below all read the top of tablePosStack, so controls that can appear outside
   * a row check this first.
   */
  private boolean hasTablePos() {
    return tablePosStack.size() > 0;
  }

  private TablePos currentTablePos() {
    return (TablePos) tablePosStack.peek();
  }

  private ElementTable currentTable() {
    return currentTablePos().getTable();
  }

  /**
   * The row being filled is always the table's last row, and cells are created in it on demand.
   */
  private ElementRow currentRow() {
    return currentTablePos().getLastRow2();
  }

  private ElementCell currentCell() {
    return currentTablePos().getCurrentCell();
  }

  private void nextCell() {
    currentTablePos().nextCell();
  }

  /**
   * Count of cell marks read in the current row; endRow uses it to delete cells that never
   * received content.
   */
  private int getCellIndex() {
    return currentTablePos().getCellIndex();
  }

  /**
   * Cell addressed by row-definition controls such as clwWidth, clbrdrt and clvmgf. It follows the
   * definition index that cellx advances. currentCell differs: it follows the cell marks in the
   * content.
   */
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
   * Removes the top tablePosStack and handlers
   */
  private void popTablePos() {
    // Both stacks lose their top entry together. The assert requires the top handler entry to be a
    // table entry, so every destination handler opened inside the row must have closed by then.
    tablePosStack.pop();

    AssertException._assert(handlers.size() > 0 && ((CmdHandlers) handlers.peek()).pos != null);
    // Needs to be the top-most TablePos, value matches
    handlers.pop();

  }

  /**
   * Adds a TablePos at index position to both tablePosStack and handlers
   *
   * @param index Where to add
   * @param pos   TablePos to add
   */
  private void insertTablePos(int index, final TablePos pos) {


    // index counts table entries from the outermost. The loop finds the handler entry of the
    // index-th table entry and inserts the new entry just before it, so both stacks keep the same
    // order. Example: index 0, with the first table entry at handler slot 2, inserts at slot 2.
    // When there are fewer than index + 1 table entries, the new entry goes on top.
    tablePosStack.add(index, pos);
    for (int j = 0; j < handlers.size(); j++) {
      final CmdHandlers ch = (CmdHandlers) handlers.get(j);
      if (ch.pos != null) {
        if (--index < 0) {
          DebugTrace.trace();
          handlers.add(j, new CmdHandlers(this, tokenizer.getGroupDepth(), pos));
          return;
        }
      }
    }

    // No table handler at that position: append at the top.
    handlers.add(new CmdHandlers(this, tokenizer.getGroupDepth(), pos));

  }

  /**
   * Adds a new TablePos to both the arrays
   */
  private void pushTablePos(final TablePos pos) {

    // Appended at the top of both stacks. The entry's depth is recorded, but closeGroup ignores
    // table entries.
    tablePosStack.add(pos);
    handlers.add(new CmdHandlers(this, tokenizer.getGroupDepth(), pos));

  }

  /**
   * Finishes the row on top of tablePosStack. It drops cells with no content, copies missing
   * widths from the previous level-1 row and pops the position. It then merges the table into a
   * table that already ends the container, or adds it as a new element after recreating any
   * missing outer levels for nested rows. A collapsed base paragraph is added last.
   */
  private void endRow() throws RtfException {
    // Read before the pop, since currentRow needs the position on top. Example: cellx defined four
    // cells but only three cell marks were read, so getCellIndex is 3 and one trailing cell is
    // deleted.
    ElementRow row = currentRow();
    // remove the cells past the last one read
    row.deleteCells(getCellIndex(), row.getNumCells() - getCellIndex());

    // Applies only to level-1 rows that follow an earlier level-1 row. A cell whose width value is
    // still 0 takes the width type and value of the same column in lastRow. No columns are added
    // beyond this row's cells.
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

    // Captured before popTablePos, because currentTable reads the top of the stack that the pop
    // removes.
    ElementTable table = currentTable();
    popTablePos();
    // lastRow changes only for level 1, so nested rows never feed width inheritance or intbl
    // copying.
    if (table.getLevel() == 1) {
      lastRow = table.getLastRow();
    }

    // After the pop, the top entry is the enclosing one. A shape group there means the row was
    // inside a shape, which is refused with error 7.
    if (handlers.size() > 0 && ((CmdHandlers) handlers.peek()).handler instanceof ShapeGroup) {
      throw new RtfException(7, tokenizer.getLine(), tokenizer.getColumn());
    }

    // combine tables
    Element lastElement = getLastElement();
    // With the position popped, getLastElement reads the enclosing container: the outer cell, an
    // accepting handler or the body. When mergeRows accepts the table, its rows join that table,
    // and table becomes null so that nothing new is added.
    if (lastElement != null && lastElement.getType() == Element.TYPE_TABLE)
      if (((ElementTable) lastElement).mergeRows(table))
        table = null; // if mergable, reuse, else push new one
    if (table != null) {
      // check if vertical merge is allowed
      if (lastElement != null && lastElement.getType() == Element.TYPE_TABLE) {
        // A separate table is refused with error 6 when the preceding table's last row still
        // counts vertically merged cells, or when this row ends with a merge continuation cell.
        ElementRow lastRow = ((ElementTable) lastElement).getLastRow();
        for (int i = 0; i < lastRow.getNumCells(); i++) {
          if (lastRow.getCell(i).getNumVertMerged() > 0) {
            throw new RtfException(6, tokenizer.getLine(), tokenizer.getColumn());
          }
        }
      }
      for (int i = 0; i < row.getNumCells(); i++) {
        if (row.getCell(i).isLastVertMerged())
          throw new RtfException(6, tokenizer.getLine(), tokenizer.getColumn());
      }
      // A table of level n needs positions for levels 1 to n-1, and each missing outer level i + 1
      // gets a new TablePos inserted at stack index i. Example: a level-3 row ending with only a
      // level-1 position left inserts a level-2 table at index 1. Index 0 is skipped because that
      // table's level is already 1.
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
          // The current paragraph takes the properties of the last paragraph in the active
          // container, or is marked collapsed when there is none.
          ElementPara elementPara = getCurrentPara();
          ElementPara prvParagraph = findCurrentPara();
          if (prvParagraph != null) {
            elementPara.assign(prvParagraph);
          } else {
            elementPara.setCollapsed(true);
          }
          // Inserted below any deeper positions, so that stack order matches the nesting levels.
          insertTablePos(i, tablePos);
        }
      }
      // The new table goes into the container now on top, which for a nested row is the enclosing
      // cell.
      addElement(table);
    }

    // Added collapsed. addElement clears the flag when the second element after it is added, for
    // example text following its character element.
    addBaseParagraph(true);
  }

  /**
   * Opens a new table position on top of both stacks at level 0 and leaves the level to the
   * caller. A trailing paragraph and character element are removed first. When a table then ends
   * the container, the new position starts from a copy of it. A collapsed base paragraph becomes
   * the first element of the new cell.
   */
  private void endTable() {

    // This pair is what endRow's addBaseParagraph leaves after a row. A row definition that
    // follows directly removes the pair and finds the previous table at the end of the container.
    if (getBodyList().size() >= 2 && getLastElement().getType() == Element.TYPE_CHAR &&
        ((Element) getBodyList().get(getBodyList().size() - 2)).getType() == Element.TYPE_PARA) {
      removeLastElement();

      removeLastElement();
    }

    ElementTable lastTable = null;

    final Element lastElement = getLastElement();
    // Only a table at the very end qualifies; any other last element means the position starts
    // with an empty table.
    if (lastElement != null && lastElement.getType() == Element.TYPE_TABLE) {
      lastTable = (ElementTable) lastElement;
    }

    // The position starts from a copy of lastTable. endRow later offers the finished table to
    // mergeRows on the original.
    pushTablePos(new TablePos(lastTable));

    currentTable().setLevel(0);

    // Routed through the new table entry, so this paragraph lands in the first cell of the new
    // row.
    addBaseParagraph(true);
  }

  void resetBorder() {
    border = null;
  }

  void assignBaseChar() {
    baseChar.assign(currentChar, Property.MODE_ASSIGN);
  }

  void setFontCollection(int fontCollection) {
    this.fontCollection = fontCollection;
    tokenizer.setCodePage(codepage = fontCollection);
  }

  private int getFontCollection() {
    return fontCollection;
  }

  /**
   * Runs once per section, at sect and at the end of load, and only after cols gave a count. If
   * colno already built columns, one more column of columnWidth is added with no gap. Otherwise
   * the width inside the margins is split evenly. Example: paper 12240, margins 1800 each, two
   * columns and a gap of 720 give (12240 - 3600 - 720) / 2 = 3960 per column.
   */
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
      // Integer division drops any remainder.
      width = width / sectionColumns;
      for (int i = 0; i < sectionColumns; i++)
        section.getColumns().addColumn(width, defaultColumnSpace);
    }
  }

  /**
   * Copies the rest of the current group verbatim after the given prefix. Characters are read
   * until the tokenizer depth falls below the depth at entry. The character that causes the fall
   * is not appended; an explicit '}' is added in its place. closeGroup then pops the State pushed
   * when the group opened, keeping the state stack level with the depth.
   */
  private ElementUnknown readUnknownGroup(String controlName, RtfToken lastToken) throws IOException, RtfException {
    ElementUnknown unknown = new ElementUnknown(ProcessReport.TEMPLATE_TYPE_RTF, controlName);
    int n = tokenizer.getGroupDepth();
    AssertException._assert(n > 0);
    int ch = tokenizer.readChar();
    while (tokenizer.getGroupDepth() >= n) {
      unknown.append((char) ch);
      ch = tokenizer.readChar();
    }
    unknown.append('}');
    closeGroup();
    return unknown;
  }

  /**
   * Adds a paragraph to the active container, then a character element copied from baseChar. A
   * non-collapsed paragraph copies the last paragraph found, so its properties carry over; a
   * collapsed one starts from bodyPara. The default style name and its chain are merged before
   * adding. The tokenizer codepage then follows baseChar's ascii font, or 1252 when the header
   * does not know that font.
   */
  private void addBaseParagraph(boolean collapsed) {

    // A paragraph mark carries the paragraph's properties on to the next paragraph; \pard resets them.
    ElementPara prior = collapsed ? null : findCurrentPara();
    // prior is null for collapsed paragraphs, so those always start from bodyPara.
    ElementPara para = new ElementPara(prior != null ? prior : bodyPara, true);
    para.setCollapsed(collapsed);
    // setValueNoDirty marks the style without counting it as an explicit setting.
    if (defStyleName != null && !para.getProps().getStyle().isSet())
      para.getProps().getStyle().setValueNoDirty(defStyleName);
    // When getStyle returns null, the paragraph is left unchanged, because mergeStyleProps stops
    // at null.
    mergeStyleProps(para, getDocHeader().getStyle(para.getProps().getStyle().getValue()));
    addElement(para);
    // addElement folds this into any character element already at the end, so only one such
    // element follows the paragraph.
    addElement(new ElementChar(baseChar));
    FontAttributes font = document.getHeader().getFont(baseChar.getFont().getAscii().getValue());
    if (font != null)
      setFontCollection(font.getCodepage());
    else
      setFontCollection(1252);
  }

  /**
   * Ends the open paragraph as a paragraph break (par) does, so that what follows starts a new one.
   */
  private void endParagraph() {
    // Clears the tokenizer's pending flag first, in the same order the par control uses.
    tokenizer.setPending(false);
    addBaseParagraph(false);
  }

  /**
   * The font collection follows the current run's language after a default language changes:
   * the Latin language for left-to-right runs, the bidi language otherwise.
   */
  private void updateLanguage() {
    Locale lang = currentChar.getLtr().getValue() ? currentChar.getLang().getLatin().getValue() : currentChar.getLang().getBidi().getValue();
    if (lang != null)
      setFontCollection(net.evsavo.util.LanguageUtils.getFontCollection(LocaleUtils.toLcid(lang)));
  }

  /**
   * Marks the innermost table as absolutely positioned; outside a table it does nothing. An
   * existing horizontal anchor of 2 becomes 10, and a vertical anchor of 2 becomes 1, the same
   * values that tphcol and tpvmrg set.
   */
  private void adjustAbsPosition() {
    if (hasTablePos()) {
      currentTable().setAbsPositioned(true);



      if (currentTable().getPositionHorizontalRelative().getValue() == 2)
        currentTable().getPositionHorizontalRelative().setValue((byte) 10);
      if (currentTable().getPositionVerticalRelative().getValue() == 2)
        currentTable().getPositionVerticalRelative().setValue((byte) 1);


    }
  }

  /**
   * Shared by b and ab. No parameter (type 4) or a nonzero one means on, so only b0 turns bold
   * off. The target char is written only when baseChar's value changes, so a repeated keyword adds
   * no character element.
   */
  private static void bold(RtfToken token, RtfReader reader, int region) throws RtfException {
    boolean bold = token.type == 4 || token.param != 0;
    if (reader.baseChar.getBoldByRegion(region).getValue() != bold) {
      reader.baseChar.getBoldByRegion(region).setValue(bold);
      ElementChar current = reader.getTargetChar();
      if (current != null)
        current.getBoldByRegion(region).setValue(bold);
    }
  }

  /**
   * Inside a font-table entry, the parameter is that entry's own number. Otherwise the font is
   * looked up in the header. Inside a list level, its name goes to baseChar and to the level's
   * char. In body text, the tokenizer codepage switches to the font's and the name goes to
   * baseChar and the target char. An unknown number trips the assert.
   */
  private static void applyFont(RtfReader reader, RtfToken token, int region) throws RtfException {
    FontAttributes fontima = reader.getHandlerFont();
    if (fontima != null) {
      fontima.setNum(token.param);
    } else {
      FontAttributes font = reader.document.getHeader().getFont(token.param);
      if (font == null) {
        AssertException._assert(false);
      } else {
        ParaSubList sub = reader.getHandlerSubList();
        if (sub != null) {
	      reader.baseChar.getFont().getFont(region).setValue(font.getName());
          sub.getChar().getFont().getFont(region).setValue(font.getName());
        } else {
          reader.setFontCollection(reader.document.getHeader().getFont(token.param).getCodepage());
          // Writes when the name differs or was never set, so the first explicit font marks the
          // slot as set even when the value already matches.
          if (!reader.baseChar.getFont().getFont(region).getValue().equals(font.getName()) || !reader.baseChar.getFont().getFont(region).isSet())
	        reader.baseChar.getFont().getFont(region).setValue(font.getName());
          ElementChar current = reader.getTargetChar();
          if (current != null)
            current.getFont().getFont(region).setValue(font.getName());
        }
      }
    }
  }

  /**
   * Used by lang for left-to-right runs. The current latin language falls back to the document
   * default, and only a different language is written to baseChar and the target char.
   */
  private static void applyLatin(RtfReader reader, RtfToken token) throws RtfException {
    Locale defLang = reader.baseChar.getLang().getLatin().getValue();
    if (defLang == null)
      defLang = reader.getDocument().getHeader().getCharProps().getLang().getLatin().getValue();
    // The parameter is a numeric language id, converted to a Locale.
    Locale newLang = net.evsavo.util.LocaleUtils.fromLcid(token.param);
    if (!defLang.equals(newLang)) {
      reader.baseChar.getLang().getLatin().setValue(newLang);
      ElementChar current = reader.getTargetChar();
      if (current != null)
        current.getLang().getLatin().setValue(newLang);
    }
  }

  /**
   * Same pattern as applyLatin, for the bidi language; used by alang and by lang in right-to-left
   * runs.
   */
  private static void applyBidi(RtfReader reader, RtfToken token) throws RtfException {
    Locale defLang = reader.baseChar.getLang().getBidi().getValue();
    if (defLang == null)
      defLang = reader.getDocument().getHeader().getCharProps().getLang().getBidi().getValue();
    Locale newLang = net.evsavo.util.LocaleUtils.fromLcid(token.param);
    if (!defLang.equals(newLang)) {
      reader.baseChar.getLang().getBidi().setValue(newLang);
      ElementChar current = reader.getTargetChar();
      if (current != null)
        current.getLang().getBidi().setValue(newLang);
    }
  }

  /**
   * Same pattern for the East Asian language; used by langfe.
   */
  private static void applyEastAsia(RtfReader reader, RtfToken token) throws RtfException {
    Locale defLang = reader.baseChar.getLang().getEastAsia().getValue();
    if (defLang == null)
      defLang = reader.getDocument().getHeader().getCharProps().getLang().getEastAsia().getValue();
    Locale newLang = net.evsavo.util.LocaleUtils.fromLcid(token.param);
    if (!defLang.equals(newLang)) {
      reader.baseChar.getLang().getEastAsia().setValue(newLang);
      ElementChar current = reader.getTargetChar();
      if (current != null)
        current.getLang().getEastAsia().setValue(newLang);
    }
  }

  /**
   * Sizes are written without a change check, so every fs or afs also writes the target char and
   * may add a character element.
   */
  private static void applyFontSize(RtfToken token, RtfReader reader, int region) throws RtfException {
    reader.baseChar.getFontSizeByRegion(region).setValue(token.param);
    ElementChar current = reader.getTargetChar();
    if (current != null)
      current.getFontSizeByRegion(region).setValue(token.param);
  }

  /**
   * Same on/off rule and change check as bold, applied to the italic flag of the given region.
   */
  private static void italic(RtfToken token, RtfReader reader, int region) throws RtfException {
    boolean italic = token.type == 4 || token.param != 0;
    if (reader.baseChar.getItalicByRegion(region).getValue() != italic) {
      reader.baseChar.getItalicByRegion(region).setValue(italic);
      ElementChar current = reader.getTargetChar();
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
    // tokenizer is set only inside load, and control handlers reach it only while load runs.
    this.tokenizer = null;
    // The header is marked as RTF before anything reads it.
    this.document = new Document();
    document.getHeader().setTemplateFormat(ProcessReport.TEMPLATE_TYPE_RTF);
    // section starts as the header's own section; sectd compares the two to see whether a sect has
    // happened.
    this.section = document.getHeader().getSection();
    stateStack = new DequeList();
    this.tablePosStack = new DequeList();
    this.handlers = new DequeList();

    // handlers and the body are still empty and defStyleName is null, so this gives a fresh
    // unstyled paragraph from newPara that is not added anywhere.
    bodyPara = getCurrentPara();
    bodyPara.getProps().getWidows().setValue(false);
    this.currentChar = new ElementChar(bodyPara);
    setDefaultFontSize(currentChar);
    // baseChar starts as a copy of currentChar, so the first toggles compare against the same
    // defaults.
    this.baseChar = new ElementChar(this.currentChar);
    this.lastRow = null;
    this.border = null;
    this.borderState = 0;
    // 1252 matches the fallback that addBaseParagraph uses when a font is unknown.
    fontCollection = 1252;
    pendingState = 1;
    // DPI from the default.image.dpi property, else 96
    final String dpiStr = EvsavoReports.getProperty("default.image.dpi");
    if ((null != dpiStr) && (dpiStr.length() > 0)) {
      dpi = Integer.parseInt(dpiStr);
    }

    this.flags = flags;
    // wrData is created only when bit value 1 is set.
    if ((this.flags & 1) != 0)
      wrData = new ArrayList<>();
    // The first reader constructed builds the shared keyword map; later constructors return at
    // once.
    initControls();

  }


    /**
     * This builds the keyword table shared by every reader. It is filled once, and later calls
     * return without rebuilding it.
     */
    private void initControls() {
        // The class lock is held for the whole fill, so a second caller waits and then sees the
        // table as already built.
        synchronized (RtfReader.class) {
            // The check and the fill both happen under the class lock. Another constructor waits,
            // then finds the map non-null, so the map is filled exactly once.
            if (controls != null)
                return;

            // The map is assigned before it is filled, which is why the whole fill stays inside
            // the lock.
            controls = new HashMap();

            // Each keyword is a whole key, and HashMap lookup is exact and case-sensitive.
            // Insertion order has no effect, and a repeated put of the same key would replace the
            // earlier handler.
            controls.put("ab", new RtfBidiBoldControl());
            controls.put("adeflang", new RtfBidiDefLangControl());
            controls.put("af", new RtfBidiFontControl());
            controls.put("afs", new RtfBidiFontSizeControl());
            controls.put("ai", new RtfBidiItalicControl());
            controls.put("alang", new RtfBidiLangControl());
            // ansi only sets the header charset; the codepage comes from ansicpg.
            controls.put("ansi", new RtfCharsetControl());
            controls.put("ansicpg", new RtfCodepageControl());
            // The match is exact, so b is independent of bin, bkmkstart and brdrb.
            controls.put("b", new RtfBoldControl());

            controls.put("bgbdiag", new RtfParaPatBackDiagControl());
            controls.put("bgcross", new RtfParaPatCrossControl());
            controls.put("bgdcross", new RtfParaPatDiagCrossControl());
            controls.put("bgdkbdiag", new RtfParaPatDarkBackDiagControl());
            controls.put("bgdkcross", new RtfParaPatDarkCrossControl());
            controls.put("bgdkdcross", new RtfParaPatDarkDiagCrossControl());
            controls.put("bgdkfdiag", new RtfParaPatDarkFwdDiagControl());
            controls.put("bgdkhoriz", new RtfParaPatDarkHorizControl());
            controls.put("bgdkvert", new RtfParaPatDarkVertControl());
            controls.put("bgfdiag", new RtfParaPatFwdDiagControl());
            controls.put("bghoriz", new RtfParaPatHorizControl());
            controls.put("bgvert", new RtfParaPatVertControl());

            // bin always aborts the load; see RtfBinControl.
            controls.put("bin", new RtfBinControl());
            controls.put("binfsxn", new RtfPrinterBinFirstControl());
            controls.put("binsxn", new RtfPrinterBinControl());
            controls.put("bkmkend", new RtfBookmarkEndControl());
            controls.put("bkmkstart", new RtfBookmarkStartControl());
            controls.put("brdrb", new RtfBorderParaBottomControl());
            controls.put("brdrcf", new RtfBorderColorControl());  // color
            controls.put("brdrdash", new RtfBorderDashControl());
            controls.put("brdrdashsm", new RtfBorderDashSmControl());
            controls.put("brdrdb", new RtfBorderDoubleControl());
            controls.put("brdrdot", new RtfBorderDotControl());
            controls.put("brdrhair", new RtfBorderHairthinControl());
            controls.put("brdrinset", new RtfBorderInsetControl());
            controls.put("brdrl", new RtfBorderParaLeftControl());
            controls.put("brdrnone", new RtfBorderNoneControl());
            controls.put("brdroutset", new RtfBorderOutsetControl());
            controls.put("brdrr", new RtfBorderParaRightControl());
            controls.put("brdrs", new RtfBorderSingleControl());
            controls.put("brdrsh", new RtfBorderShadowedControl());
            controls.put("brdrt", new RtfBorderParaTopControl());
            controls.put("brdrth", new RtfBorderDoubleThickControl());
            controls.put("brdrtriple", new RtfBorderTripleControl());
            controls.put("brdrw", new RtfBorderWidthControl());  // width
            controls.put("brsp", new RtfBorderSpacingControl());  // width
            controls.put("bxe", new RtfBoldXeControl());

            controls.put("caps", new RtfAllCapsControl());
            controls.put("cb", new RtfCharBackColorControl());
            controls.put("cbpat", new RtfParaBackColorControl());
            // cell and nestcell share the cell-mark handler; only the text "cell" resets the table
            // level to 1.
            controls.put("cell", new RtfCellBreakControl());
            // cellx fixes each cell's width from its right edge and moves the definition index to
            // the next cell.
            controls.put("cellx", new RtfTableCellEndDefControl());
            controls.put("cf", new RtfCharForeColorControl());
            controls.put("cfpat", new RtfParaFillColorControl());
            controls.put("charscalex", new RtfCharScaleControl());

            controls.put("clbgbdiag", new RtfCellPatBackDiagControl());
            controls.put("clbgcross", new RtfCellPatCrossControl());
            controls.put("clbgdcross", new RtfCellPatDiagCrossControl());
            controls.put("clbgdkbdiag", new RtfCellPatDarkBackDiagControl());
            controls.put("clbgdkcross", new RtfCellPatDarkCrossControl());
            controls.put("clbgdkdcross", new RtfCellPatDarkDiagCrossControl());
            controls.put("clbgdkfdiag", new RtfCellPatDarkFwdDiagControl());
            controls.put("clbgdkhoriz", new RtfCellPatDarkHorizControl());
            controls.put("clbgdkvert", new RtfCellPatDarkVertControl());
            controls.put("clbgfdiag", new RtfCellPatFwdDiagControl());
            controls.put("clbghoriz", new RtfCellPatHorizControl());
            controls.put("clbgvert", new RtfCellPatVertControl());

            controls.put("clbrdrb", new RtfTableCellBorderBottomControl());
            controls.put("clbrdrl", new RtfTableCellBorderLeftControl());
            controls.put("clbrdrr", new RtfTableCellBorderRightControl());
            controls.put("clbrdrt", new RtfTableCellBorderTopControl());
            controls.put("clcbpat", new RtfCellBackColorControl());  // color
            controls.put("clcfpat", new RtfCellFillColorControl());  // color
            controls.put("clftswidth", new RtfTableCellWidthUnitsControl());
            controls.put("clpadb", new RtfCellPaddingBottomControl());
            controls.put("clpadl", new RtfCellPaddingTopControl());
            controls.put("clpadr", new RtfCellPaddingRightControl());
            controls.put("clpadt", new RtfCellPaddingLeftControl());
            controls.put("clshdng", new RtfCellShadingControl());
            controls.put("cltxbtlr", new RtfCellFlowBtLrControl());
            controls.put("cltxlrtb", new RtfCellFlowLrTbControl());
            controls.put("cltxlrtbv", new RtfCellFlowLrTbVControl());
            controls.put("cltxtbrl", new RtfCellFlowTbLrControl());
            controls.put("cltxtbrlv", new RtfCellFlowTbLrVControl());
            controls.put("clvertalb", new RtfTableCellAlignBottomControl());
            controls.put("clvertalc", new RtfTableCellAlignCenterControl());
            controls.put("clvertalt", new RtfTableCellAlignTopControl());
            // clvmgf starts a vertical merge, and clvmrg marks a continuation cell whose content
            // is dropped.
            controls.put("clvmgf", new RtfCellMergeVertFirst());
            controls.put("clvmrg", new RtfCellMergeVert());
            controls.put("clwwidth", new RtfTableCellWidthControl());

            controls.put("colno", new RtfSectColOnControl());
            controls.put("colortbl", new RtfColorTableControl());
            controls.put("cols", new RtfSectColNumControl());
            controls.put("colsr", new RtfSectColSpaceControl());
            // colsr and colsx each get their own instance of the same handler class.
            controls.put("colsx", new RtfSectColSpaceControl());
            controls.put("column", new RtfColumnBreakControl());
            controls.put("colw", new RtfSectColWidthControl());
            controls.put("cs", new RtfParaCharStyleControl());
            controls.put("dbch", new RtfCharsDbcsControl());
            controls.put("deff", new RtfDefFontControl());
            controls.put("deflang", new RtfDefLangControl());
            controls.put("deflangfe", new RtfDefLangFeControl());
            controls.put("deftab", new RtfDefTabControl());
            controls.put("dn", new RtfSubscriptPosControl());
            controls.put("docvar", new RtfDocVarControl());

            controls.put("embo", new RtfEmbossControl());
            controls.put("emfblip", new RtfEmfControl());

            // f acts as the entry number inside the font table and as the run font elsewhere; see
            // RtfFontControl.
            controls.put("f", new RtfFontControl());
            controls.put("falt", new RtfFontAltControl());
            controls.put("facingp", new RtfFacingPagesControl());
            controls.put("fbidi", new RtfFontBidiControl());
            controls.put("fcharset", new RtfFontCharsetControl());
            controls.put("fdecor", new RtfFontDecorControl());
            controls.put("fi", new RtfFirstIndentControl());
            // field pushes a FieldHandler; fldinst and fldrslt then require it on top of the
            // stack.
            controls.put("field", new RtfFieldControl());
            controls.put("fldinst", new RtfFieldInstControl());
            controls.put("fldrslt", new RtfFieldRsltControl());
            controls.put("fmodern", new RtfFontModernControl());
            controls.put("fnil", new RtfFontNilControl());
            // fonttbl pushes the handler that makes getHandlerFont non-null, which the font
            // family, pitch, charset and panose controls require.
            controls.put("fonttbl", new RtfFontTableControl());
            // Each header or footer keyword fills one of the eight section header slots; a later
            // group for a slot that is already filled is skipped.
            controls.put("footer", new RtfFooterControl());
            controls.put("footerf", new RtfFooterFControl());
            controls.put("footerl", new RtfFooterLControl());
            controls.put("footerr", new RtfFooterRControl());
            controls.put("footery", new RtfFooterPosControl());    // twip
            controls.put("footnote", new RtfFootnoteControl());
            controls.put("formprot", new RtfFormProtectedControl());
            controls.put("formshade", new RtfFormShadedControl());
            controls.put("fprq", new RtfFontPitchControl());
            controls.put("froman", new RtfFontRomanControl());
            controls.put("fs", new RtfFontSizeControl());
            controls.put("fscript", new RtfFontScriptControl());
            controls.put("fscriptn", new RtfFontScriptnControl());
            controls.put("fswiss", new RtfFontSwissControl());
            controls.put("ftech", new RtfFontTechControl());

            controls.put("gutter", new RtfGutterControl());
            // guttersxn uses the same handler class as gutter.
            controls.put("guttersxn", new RtfGutterControl());
            controls.put("gutterprl", new RtfParallelGutterControl());

            controls.put("header", new RtfHeaderControl());
            controls.put("headerf", new RtfHeaderFControl());
            controls.put("headerl", new RtfHeaderLControl());
            controls.put("headerr", new RtfHeaderRControl());
            controls.put("headery", new RtfHeaderPosControl());    // twip
            controls.put("hich", new RtfCharsSbcsControl());
            // highlight uses the same handler class as cb.
            controls.put("highlight", new RtfCharBackColorControl()); // color

            controls.put("i", new RtfItalicControl());
            controls.put("ilvl", new RtfParaLevelControl());
            controls.put("impr", new RtfEngraveControl());
            controls.put("info", new RtfInfoControl());
            // intbl and trowd open a table position when none exists; itap opens a nested one when
            // the level changes.
            controls.put("intbl", new RtfIsTableControl());
            controls.put("itap", new RtfTableLevelControl());
            controls.put("irow", new RtfRowNumberControl());
            controls.put("ixe", new RtfItalicXeControl());

            controls.put("jpegblip", new RtfJpegControl());

            controls.put("keep", new RtfKeepControl());
            controls.put("keepn", new RtfKeepNextControl());

            controls.put("landscape", new RtfLandscapeControl());
            controls.put("lang", new RtfLangControl());
            controls.put("langfe", new RtfLangfeControl());
            controls.put("levelfollow", new RtfLevelFollowControl());
            controls.put("leveljc", new RtfLevelJustifyControl());
            controls.put("leveljcn", new RtfLevelJustifyControl());
            controls.put("levelnfc", new RtfLevelNumTypeControl());
            controls.put("levelnfcn", new RtfLevelNumTypeControl());
            controls.put("levelnumbers", new RtfLevelNumbersControl());
            controls.put("levelstartat", new RtfLevelStartAtControl());
            controls.put("leveltext", new RtfLevelTextControl());
            // Keywords mapped to RtfSkipGroupControl share one handler class, each with its own
            // instance.
            controls.put("lfolevel", new RtfSkipGroupControl());
            controls.put("li", new RtfLeftIndentControl());
            controls.put("line", new RtfNewLineControl());
            controls.put("list", new RtfListControl());
            controls.put("listhybrid", new RtfListHybridControl());
            controls.put("listid", new RtfListIdControl());
            controls.put("listlevel", new RtfListLevelControl());
            controls.put("listname", new RtfListNameControl());
            controls.put("listoverride", new RtfListOverControl());
            controls.put("listoverridecount", new RtfListOverCountControl());
            controls.put("listoverridetable", new RtfListOverrideTableControl());
            controls.put("listsimple", new RtfListSimpleControl());
            // listtable and listoverridetable push the handlers that the list controls reach
            // through getHandlerList, getHandlerListIndex and getHandlerSubList.
            controls.put("listtable", new RtfListTableControl());
            controls.put("listtemplateid", new RtfListTemplateIdControl());
            controls.put("listtext", new RtfSkipGroupControl());
            controls.put("lndscpsxn", new RtfLandscapeControl());
            controls.put("loch", new RtfCharsSbcsControl());
            controls.put("ls", new RtfListIndexControl());
            controls.put("ltrch", new RtfLtrCharControl());
            controls.put("ltrdoc", new RtfLtrDocControl());
            controls.put("ltrpar", new RtfLtrParaControl());
            controls.put("ltrrow", new RtfLtrRowControl());

            controls.put("margb", new RtfMarginBottomControl());  // twips
            // The section margin keywords (sxn) use the same handler classes as the document
            // margins.
            controls.put("margbsxn", new RtfMarginBottomControl());  // twips
            controls.put("margl", new RtfMarginLeftControl());  // twips
            controls.put("marglsxn", new RtfMarginLeftControl());  // twips
            controls.put("margmirror", new RtfMirrorMarginsControl());
            controls.put("margr", new RtfMarginRightControl());  // twips
            controls.put("margrsxn", new RtfMarginRightControl());  // twips
            controls.put("margt", new RtfMarginTopControl());  // twips
            controls.put("margtsxn", new RtfMarginTopControl());  // twips

            // nestcell and nestrow use the same handler classes as cell and row.
            controls.put("nestcell", new RtfCellBreakControl());
            controls.put("nestrow", new RtfEndRowControl());
            // nesttableprops and shpinst use RtfIgnoreControl, unlike the RtfSkipGroupControl
            // keywords.
            controls.put("nesttableprops", new RtfIgnoreControl());
            controls.put("nobrkwrptbl", new RtfDocTableKeepFollowControl());
            controls.put("nonesttables", new RtfSkipGroupControl());
            controls.put("nonshppict", new RtfSkipGroupControl());
            controls.put("nosupersub", new RtfSuperSubOffControl());
            controls.put("nowidctlpar", new RtfWidowsOffControl());

            controls.put("outl", new RtfOutlineControl());
            controls.put("outlinelevel", new RtfParaOutlineLevelControl());

            controls.put("page", new RtfPageBreakControl());
            controls.put("pagebb", new RtfPageBreakBeforeControl());
            controls.put("panose", new RtfFontPanoseControl());
            controls.put("paperh", new RtfPaperHeightControl());  // twip
            controls.put("paperw", new RtfPaperWidthControl());  // twip
            // par starts a paragraph that copies the previous one; pard resets the current
            // paragraph's properties instead.
            controls.put("par", new RtfNewParaControl());
            controls.put("pard", new RtfDefParaControl());
            controls.put("pgbrdrb", new RtfBorderPageBottomControl());
            controls.put("pgbrdrl", new RtfBorderPageLeftControl());
            controls.put("pgbrdrr", new RtfBorderPageRightControl());
            controls.put("pgbrdrt", new RtfBorderPageTopControl());
            // pghsxn and pgwsxn use the same handler classes as paperh and paperw.
            controls.put("pghsxn", new RtfPaperHeightControl());  // twip
            controls.put("pgncont", new RtfPageRestartOffControl());
            controls.put("pgnrestart", new RtfPageRestartOnControl());
            controls.put("pgnstart", new RtfPageStartNumControl());
            controls.put("pgnstarts", new RtfPageStartNumControl());
            controls.put("pgwsxn", new RtfPaperWidthControl());  // twip
            controls.put("piccropb", new RtfPictCropBotControl());
            controls.put("piccropl", new RtfPictCropLeftControl());
            controls.put("piccropr", new RtfPictCropRightControl());
            controls.put("piccropt", new RtfPictCropTopControl());
            controls.put("pich", new RtfPictExtYControl());
            controls.put("pichgoal", new RtfPictGoalYControl()); // twip
            controls.put("picscalex", new RtfPictScaleXControl());
            controls.put("picscaley", new RtfPictScaleYControl());
            // pict and shppict push a PictureGroup; the blip, crop, size and scale controls
            // require it on top of the stack.
            controls.put("pict", new RtfPictControl());
            controls.put("picw", new RtfPictExtXControl());
            controls.put("picwgoal", new RtfPictGoalXControl()); // twip
            // plain returns baseChar and the target char to docChar.
            controls.put("plain", new RtfPlainControl());
            controls.put("pntext", new RtfSkipGroupControl());

            controls.put("qc", new RtfFlushCenterControl());
            // The position of this entry among the q keywords has no effect on lookup.
            controls.put("pngblip", new RtfPngControl());
            controls.put("qj", new RtfFlushJustifyControl());
            controls.put("ql", new RtfFlushLeftControl());
            controls.put("qr", new RtfFlushRightControl());

            controls.put("revisions", new RtfRevisionsControl());
            controls.put("ri", new RtfRightIndentControl());  // twips
            // row and nestrow both end the row on top of tablePosStack.
            controls.put("row", new RtfEndRowControl());
            controls.put("rtlch", new RtfRtlCharControl());
            controls.put("rtldoc", new RtfRtlDocControl());
            controls.put("rtlpar", new RtfRtlParaControl());
            controls.put("rtlrow", new RtfRtlRowControl());
            // rtf only asserts its version; the header check itself is in load.
            controls.put("rtf", new RtfRtfControl());
            controls.put("rtlgutter", new RtfRightGutterControl());

            controls.put("s", new RtfParaStyleControl());
            controls.put("sa", new RtfSpaceAfterControl());
            controls.put("sb", new RtfSpaceBeforeControl());
            controls.put("sbasedon", new RtfParaStyleBasedOnControl());
            controls.put("sbkeven", new RtfSectionBreakEvenControl());
            controls.put("sbknone", new RtfSectionBreakNoneControl());
            controls.put("sbkpage", new RtfSectionBreakPageControl());
            controls.put("sbkodd", new RtfSectionBreakOddControl());
            controls.put("scaps", new RtfSmallCapsControl());
            // sect starts a new section built from the current one; sectd resets a later section
            // to the document default.
            controls.put("sect", new RtfSectionControl());
            controls.put("sectd", new RtfSectionDefaultControl());
            controls.put("shad", new RtfCharShadowControl());
            controls.put("shading", new RtfParaShadingControl());
            // shp pushes a ShapeGroup, which the shape position and wrap controls read.
            controls.put("shp", new RtfShapeControl());
            controls.put("shpbottom", new RtfShapeBottomControl()); // twip
            controls.put("shpbxcolumn", new RtfShapeBxColControl());
            controls.put("shpbxmargin", new RtfShapeBxMarControl());
            controls.put("shpbxpage", new RtfShapeBxPgControl());
            controls.put("shpbymargin", new RtfShapeByMarControl());
            controls.put("shpbypage", new RtfShapeByPgControl());
            controls.put("shpbypara", new RtfShapeByParControl());
            controls.put("shpfblwtxt", new RtfShapeBelowTextControl());
            controls.put("shpgrp", new RtfShpGrpControl());
            controls.put("shpinst", new RtfIgnoreControl());
            controls.put("shpleft", new RtfShapeLeftControl()); // twip
            controls.put("shppict", new RtfPictureControl());
            controls.put("shpright", new RtfShapeRightControl()); // twip
            controls.put("shprslt", new RtfSkipGroupControl());
            controls.put("shptop", new RtfShapeTopControl()); // twip

            controls.put("shptxt", new RtfShapeTextboxControl());
            controls.put("shpwr", new RtfShapeWrapControl());
            controls.put("shpwrk", new RtfShapeWrapSideControl());
            controls.put("shpz", new RtfShapeZOrderControl());
            controls.put("sl", new RtfSpaceBetweenControl()); // twip or line
            controls.put("slink", new RtfStyleLinkControl());
            controls.put("slmult", new RtfSpaceMultControl());
            controls.put("strike", new RtfStrikethroughControl());
            controls.put("striked", new RtfDoubleStrikethroughControl());
            // stylesheet pushes the handler whose style getHandlerStyle returns to the style
            // controls.
            controls.put("stylesheet", new RtfStyleTableControl());
            controls.put("sub", new RtfSubscriptControl());
            controls.put("super", new RtfSuperscriptControl());

            controls.put("tab", new RtfTabControl());
            // These keys are mixed-case and are matched exactly as spelled.
            controls.put("tdfrmtxtBottom", new RtfTablePadBottomControl());
            controls.put("tdfrmtxtLeft", new RtfTablePadLeftControl());
            controls.put("tdfrmtxtRight", new RtfTablePadRightControl());
            controls.put("tdfrmtxtTop", new RtfTablePadTopControl());
            controls.put("titlepg", new RtfTitlePageControl());
            controls.put("tldot", new RtfTabDotLeaderControl());
            controls.put("tlhyph", new RtfTabHyphenLeaderControl());
            controls.put("tlul", new RtfTabUnderLeaderControl());

            controls.put("tphcol", new RtfTablePosHorizColControl());
            controls.put("tphmrg", new RtfTablePosHorizMarginControl());
            controls.put("tphpg", new RtfTablePosHorizPageControl());
            // All tposx and tposy variants with a suffix share RtfPosTableControl. Only tposx and
            // tposy have their own handlers.
            controls.put("tposnegx", new RtfPosTableControl());
            controls.put("tposnegy", new RtfPosTableControl());
            controls.put("tposx", new RtfTablePosXControl());
            controls.put("tposxc", new RtfPosTableControl());
            controls.put("tposxi", new RtfPosTableControl());
            controls.put("tposxl", new RtfPosTableControl());
            controls.put("tposxo", new RtfPosTableControl());
            controls.put("tposxr", new RtfPosTableControl());
            controls.put("tposy", new RtfTablePosYControl());
            controls.put("tposyb", new RtfPosTableControl());
            controls.put("tposyc", new RtfPosTableControl());
            controls.put("tposyil", new RtfPosTableControl());
            controls.put("tposyin", new RtfPosTableControl());
            controls.put("tposyout", new RtfPosTableControl());
            controls.put("tposyt", new RtfPosTableControl());
            controls.put("tpvmrg", new RtfTablePosVertMarginControl());
            controls.put("tpvpara", new RtfTablePosVertParaControl());
            controls.put("tpvpg", new RtfTablePosVertPageControl());

            controls.put("tqc", new RtfTabCenterAlignControl());
            controls.put("tqr", new RtfTabRightAlignControl());
            controls.put("trautofit", new RtfTableRowAutoFitControl());
            controls.put("trbrdrb", new RtfTableRowBorderBottomControl());
            controls.put("trbrdrh", new RtfTableRowBorderHorzControl());
            controls.put("trbrdrl", new RtfTableRowBorderLeftControl());
            controls.put("trbrdrr", new RtfTableRowBorderRightControl());
            controls.put("trbrdrt", new RtfTableRowBorderTopControl());
            controls.put("trbrdrv", new RtfTableRowBorderVertControl());
            controls.put("trftswidth", new RtfTableRowWidthUnitsControl());
            controls.put("trhdr", new RtfTableHeaderControl());
            controls.put("trkeep", new RtfTableKeepControl());
            controls.put("trkeepfollow", new RtfTableKeepFollowControl());
            controls.put("trleft", new RtfTableLeftMarginControl()); // twip
            // trowd begins a row definition and opens a table when none is open.
            controls.put("trowd", new RtfTableDataControl());
            controls.put("trpaddb", new RtfTableRowPadBottomControl()); // twip
            controls.put("trpaddl", new RtfTableRowPadLeftControl()); // twip
            controls.put("trpaddr", new RtfTableRowPadRightControl()); // twip
            controls.put("trpaddt", new RtfTableRowPadTopControl()); // twip
            controls.put("trqc", new RtfTableCenterAlignControl());
            controls.put("trql", new RtfTableLeftAlignControl());
            controls.put("trqr", new RtfTableRightAlignControl());
            controls.put("trrh", new RtfTableHeightControl());
            controls.put("trspdb", new RtfTableCellSpacingControl());
            controls.put("trspdl", new RtfTableCellSpacingControl());
            controls.put("trspdr", new RtfTableCellSpacingControl());
            controls.put("trspdt", new RtfTableCellSpacingControl());
            controls.put("trwwidth", new RtfTableRowWidthControl());
            controls.put("trwwidtha", new RtfTableRowWidthAControl());
            controls.put("trwwidthb", new RtfTableRowWidthBControl());
            controls.put("ts", new RtfParaTableStyleControl());
            controls.put("tx", new RtfTabSetControl()); // twips

            controls.put("txe", new RtfXrefXeControl());

            // uc sets how many characters the tokenizer skips after each unicode escape.
            controls.put("uc", new RtfUnicodeLengthControl());
            controls.put("ul", new RtfUnderlineControl());
            controls.put("ulnone", new RtfUnderlineNoneControl());
            controls.put("ulc", new RtfUnderlineColorControl());  // color
            controls.put("uldb", new RtfDoubleUnderlineControl());
            controls.put("ulth", new RtfThickUnderlineControl());
            controls.put("ulw", new RtfUnderlineWordControl());
            controls.put("up", new RtfSuperscriptPosControl());

            controls.put("v", new RtfHiddenControl());

            controls.put("widctlpar", new RtfWidowsParaControl());
            controls.put("widowctrl", new RtfWidowsDocControl());
            controls.put("wmetafile", new RtfMetaFileControl());

            // xe pushes an IndexEntryHandler, which bxe, ixe and txe require on top of the stack.
            controls.put("xe", new RtfXeControl());
        }
    }
    /**
     * handles the wmetafile command. Only mapping mode 8 is accepted; any other mode is an error.
     */
    private static class RtfMetaFileControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // Only a wmetafile parameter of exactly 8 is accepted. Any other value stops reading
            // with an error, and no format is set.
            if (props.param != 8)
                throw new RtfException(9, rtf.tokenizer.getLine(),
                        rtf.tokenizer.getColumn());
            // This requires an open picture, because getLang() is dereferenced without a check.
            // The format code is overwritten, so the last blip keyword in the picture wins.
            rtf.getHandlerPicture().bitmapType = 6;
            // Every format keyword marks the picture with setLegit(true). A picture that has no
            // format keyword is not marked here.
            rtf.getHandlerPicture().pict.setLegit(true);
        }
    }
    /**
     * handles the emfblip command, which sets an embedded picture in EMF format.
     */
    private static class RtfEmfControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This overwrites any format set earlier in the same picture and marks it the same way
            // as the other blip keywords.
            rtf.getHandlerPicture().bitmapType = 8;
            rtf.getHandlerPicture().pict.setLegit(true);
        }
    }
    /**
     * handles the pngblip command, which sets an embedded picture in PNG format.
     */
    private static class RtfPngControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This overwrites any format set earlier in the same picture and marks it the same way
            // as the other blip keywords.
            rtf.getHandlerPicture().bitmapType = 1;
            rtf.getHandlerPicture().pict.setLegit(true);
        }
    }
    /**
     * handles the jpegblip command, which sets an embedded picture in JPEG format.
     */
    private static class RtfJpegControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This overwrites any format set earlier in the same picture and marks it the same way
            // as the other blip keywords.
            rtf.getHandlerPicture().bitmapType = 2;
            rtf.getHandlerPicture().pict.setLegit(true);
        }
    }
    /**
     * handles the pict command, which starts a picture.
     */
    private static class RtfPictControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // a picture is already open
            if (rtf.getHandlerPicture() != null)
                return;

            // This is the shape, if any, that is open when the picture starts. A pict outside a
            // shape leaves tk null, and the picture is added without being linked to a shape.
            ShapeGroup tk = rtf.getShapeGroup();
            // getShapeGroup is read before the picture group is pushed. Afterwards the top entry
            // is the picture, and getShapeGroup would return null.
            PictureGroup rk = new PictureGroup(rtf, rtf.getFontCollection());
            rtf.addHandler(rk);
            // The current font collection value goes to the new PictureGroup and is then reset to
            // 0, so the next group does not start with it.
            rtf.setFontCollection(0);

            // The link uses the picture object of the group just added, so the shape and the
            // picture group refer to the same picture.
            if (tk != null)
                tk.setPict(rk.getPictInfo().pict);
        }
    }
    /**
     * handles the shppict command.
     */
    private static class RtfPictureControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // Unlike pict, this does not check for an open picture and does not link the picture
            // to a shape, so each shppict adds its own group.
            rtf.addHandler(new PictureGroup(rtf, rtf.getFontCollection()));
            // This resets the font collection to 0 after handing it to the group, the same as
            // pict.
            rtf.setFontCollection(0);
        }
    }
    /**
     * handles the shptxt command.
     */
    private static class RtfShapeTextboxControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This requires an open shape, because getShapeGroup() is not null-checked here, unlike
            // in the shpz and shpfblwtxt handlers.
            rtf.getShapeGroup().createTextbox();
        }
    }
    /**
     * handles the shpz (Z order) command.
     */
    private static class RtfShapeZOrderControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // Without an open shape, the z order is ignored.
            ShapeGroup tk = rtf.getShapeGroup();
            // The value goes to the shape's current block unchanged, so negative and zero z orders
            // are kept as given.
            if (tk != null)
                tk.getCurrentBlock().getzIndex().setValue(props.param);
        }
    }
    /**
     * handles the shpfblwtxt command.
     */
    private static class RtfShapeBelowTextControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            ShapeGroup tk = rtf.getShapeGroup();
            // Only a picture block takes this flag. With no shape, or with a block of another
            // kind, the keyword is ignored.
            if (tk != null && tk.getCurrentBlock() instanceof ElementPict)
                ((ElementPict) tk.getCurrentBlock()).getBehindDoc().setValue(props.param == 1);
        }
    }
    /**
     * handles the piccropr command.
     */
    private static class RtfPictCropRightControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The crop value is stored as given, with no clamping. Like all piccrop keywords, this
            // requires an open picture.
            rtf.getHandlerPicture().pict.setCrop(null, null, props.param, null);
        }
    }
    /**
     * handles the piccropl command.
     */
    private static class RtfPictCropLeftControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            rtf.getHandlerPicture().pict.setCrop(props.param, null, null, null);
        }
    }
    /**
     * handles the piccropb command.
     */
    private static class RtfPictCropBotControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            rtf.getHandlerPicture().pict.setCrop(null, null, null, props.param);
        }
    }
    /**
     * handles the piccropt command.
     */
    private static class RtfPictCropTopControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            rtf.getHandlerPicture().pict.setCrop(null, props.param, null, null);
        }
    }
    /**
     * handles the picw command.
     */
    private static class RtfPictExtXControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The extent is converted by dividing by 26.4375 and adding 0.5 before truncating. For
            // example, picw 1000 gives 1000 / 26.4375 = 37.82, plus 0.5 is 38.32, so 38 is stored.
            // A negative extent truncates toward zero instead: -100 gives -3.78 + 0.5 = -3.28,
            // which becomes -3.
            rtf.getHandlerPicture().pict.setPixelWidth((int)(props.param / 26.4375F + 0.5F));
        }
    }
    /**
     * handles the pich command.
     */
    private static class RtfPictExtYControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This uses the same conversion as picw. For example, pich 529 gives 529 / 26.4375 =
            // 20.01, plus 0.5 is 20.51, so 20 is stored.
            rtf.getHandlerPicture().pict.setPixelHeight((int)(props.param / 26.4375F + 0.5F));
        }
    }
    /**
     * handles the picwgoal command. Units are twips.
     */
    private static class RtfPictGoalXControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so picwgoal0 or a negative value becomes 1.
            rtf.getHandlerPicture().pict.getWidth().setValue(Math.max(props.param, 1));
        }
    }
    /**
     * handles the pichgoal command.
     */
    private static class RtfPictGoalYControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so pichgoal0 or a negative value becomes 1.
            rtf.getHandlerPicture().pict.getHeight().setValue(Math.max(props.param, 1));
        }
    }
    /**
     * handles the picscalex command.
     */
    private static class RtfPictScaleXControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so picscalex0 becomes 1 instead of collapsing
            // the picture.
            rtf.getHandlerPicture().pict.getxScale().setValue(Math.max(props.param, 1));
        }
    }
    /**
     * handles the picscaley command.
     */
    private static class RtfPictScaleYControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so picscaley0 becomes 1.
            rtf.getHandlerPicture().pict.getyScale().setValue(Math.max(props.param, 1));
        }
    }

	/**
	 * load looks up every control token here, so the map must be filled before a control is read.
	 */
	private static Map controls = null;
	/**
	 * One State per open group. A State is pushed on every group-open token and popped by
	 * closeGroup, including the closes done by readUnknownGroup, the color table and the level
	 * controls.
	 */
	private DequeList stateStack;
	/**
	 * Destination handlers and table entries, innermost last; see CmdHandlers.
	 */
	private DequeList handlers;
	/**
	 * Created in load for each stream and set to null once parsing succeeds.
	 */
	private RtfTokenizer tokenizer;
	/**
	 * Paragraph last added by addElement or restored by closeGroup; getCurrentPara returns it
	 * before searching.
	 */
	private ElementPara currentPara;
	private int fontCodepage;
	/**
	 * Codepage last given to the tokenizer, saved for each group separately from fontCollection.
	 */
	private int codepage;
	private int level;
	/**
	 * Pieces that load joins into the header's auto-tag data at the end, when any are present.
	 */
	private ArrayList autoTagData;
	@Override
	public Document getDocument()
		{
		return document;
		}
	@Override
	public void setReport(ProcessReport report)
		{
		this.report = report;
		}
	/**
	 * Returns the tokenizer, which is null before load and after a successful load.
	 */
	public RtfTokenizer getImportFont()
		{
		return tokenizer;
		}
	/**
	 * The entry records the current group depth, so a handler pushed by a keyword inside a group
	 * is finished when that group closes.
	 */
	public void addHandler(DocumentBuilder handler)
		throws RtfException
		{
		handlers.add(new CmdHandlers(tokenizer.getGroupDepth(), handler));
		}
	public DocumentBuilder findHandler(Class c)
		{
		// Returns the innermost handler of exactly class c, so subclasses do not match. Returns
		// null when none is found.
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmd2 = (CmdHandlers)handlers.get(i);
			if (cmd2.handler.getClass() == c)
				return(cmd2.handler);
			}
		return(null);
		}
	@Override
	public void load(InputStream in)
		throws IOException, RtfException
		{
		int chapter = 0;
		try
			{
			// A new tokenizer is made on every call, but the document, stacks and fonts from an
			// earlier load stay in place rather than being reset.
			tokenizer = new RtfTokenizer(in);
			// Lenient mode is set before the first token is read.
			tokenizer.setLenient(true);
			// The body starts with a paragraph and a size-24 character element, so text before the
			// first par already has both.
			currentPara = newPara();
			document.addBody(currentPara);
			ElementChar def = new ElementChar(currentPara);
			setDefaultFontSize(def);
			document.addBody(def);

			// Each token goes through four steps in order: the border countdown, the top handler's
			// handleControl, the header check and the dispatch on token type.
			while (tokenizer.hasNext())
				{
				// The border survives a fixed number of tokens. With remaining 2, it is kept for
				// the next two tokens and cleared before the third.
				if (border != null)
					{
					borderState--;
					if (borderState < 0)
						border = null;
					}

				// The countdown has already run, so a border chosen by the previous token is still
				// set while this token is handled.
				RtfToken token = tokenizer.next();
				// Every token reaches the top handler first, before the reader acts on it.
				if (handlers.size() > 0)
					((CmdHandlers)handlers.peek()).handler.handleControl(token);

				// the stream must start with "{\rtf1"
				switch (chapter)
					{
					// The first token must open a group; anything else is error 5.
					case 0:
						if (token.type != 2)
							throw new RtfException(5, tokenizer.getLine(), tokenizer.getColumn());
						// chapter only moves forward; once it reaches 2, the switch matches
						// nothing for all later tokens.
						chapter = 1;
						break;
					case 1:
						// The second token must be a control word with a parameter, named rtf,
						// with value 1; any other version is rejected.
						if (token.type != 5 || !token.text.equals("rtf") || token.param != 1)
							throw new RtfException(5, tokenizer.getLine(), tokenizer.getColumn());
						chapter = 2;
						break;
					}
				switch (token.type)
					{
					// Text goes to the top handler when it captures. Otherwise it is appended to
					// the text element at the end of the container, which getOrAddElement(9)
					// reuses, so consecutive text tokens build one string.
					case 1:
						boolean handled = false;
						if (handlers.size() > 0)
							{
							// Only the top handler is asked whether it captures; a capturing
							// handler lower down never sees text.
							DocumentBuilder level = ((CmdHandlers)handlers.peek()).handler;
							if (level.isCapturing())
								{
								level.handleText(token);
								handled = true;
								}
							}
						// When the top entry is a table entry or a non-capturing handler, the text
						// follows the same routing as addElement.
						if (!handled)
							((ElementText)getOrAddElement(9)).append(token.text);
						break;
					case 2:
						// One entry per opened group, popped in closeGroup. The asserts after the
						// loop require the stack to be empty.
						stateStack.push(new State(getFontCollection(), codepage, tokenizer.isInTable(), new ElementChar(currentChar), getCurrentPara()));
						if (handlers.size() > 0)
							{
							CmdHandlers cmd = (CmdHandlers)handlers.peek();
							// enter() runs only when the group opens one level below the handler's
							// registration depth.
							if (cmd.index+1 == tokenizer.getGroupDepth())
								cmd.handler.startGroup();
							}
						break;
					// closeGroup runs after the tokenizer has already lowered its depth for this
					// brace, which its depth comparisons rely on.
					case 3:
						closeGroup();
						break;
					case 4:
					case 5:
						// Control words are matched case-insensitively, because the key is
						// lowercased. A known control is applied and nothing further is done with
						// the token.
						RtfControl control = (RtfControl)controls.get(token.text.toLowerCase());
						// The lookup uses the lowercased text, while the handler still receives
						// the token with its original text.
						if (control != null)
							{
							control.apply(this, token);
							break;
							}
						// An unknown control inside a destination goes to the top handler. If the
						// handler consumed the group end, the depth drops below the state stack
						// size, and the group is closed here to keep the stack in step. With no
						// handler the whole group is skipped. Unknown controls outside a
						// destination are dropped.
						if (tokenizer.hasParameter())
							if (handlers.size() > 0)
								{
								((CmdHandlers)handlers.peek()).handler.handleControl(token, tokenizer);
								if (tokenizer.getGroupDepth() < stateStack.size())
									closeGroup();
								}
							else
								tokenizer.skipGroup();
						break;
					case 6:
						if (handlers.size() == 0)
							((ElementText)getOrAddElement(9)).append(token.text);
						((CmdHandlers)handlers.peek()).handler.close();
						break;
					// Any other token type ends the load with error 3.
					default:
						throw new RtfException(3, tokenizer.getLine(), tokenizer.getColumn());
					}
				}
			// Applies the defaults in case no control did so earlier; a second call returns at
			// once.
			initDefaults(true);
			// Columns for the last section, which no sect closed.
			applyColumns();

			// Strips trailing type 3 elements and at most one type 6 element. For a body ending
			// [text, 6, 3, 3], both 3s and then the 6 are removed. It stops early once the body is
			// down to one element.
			for (Element el = getLastElement(); el != null && (el.getType() == Element.TYPE_CHAR || el.getType() == Element.TYPE_PARA); el = getLastElement())
				{
				removeLastElement();
				if (getBodyList().size() <= 1 || el.getType() == Element.TYPE_PARA)
					break;
				}

			// The same kind of trim for the page headers of the current section.
			trimSectionHeaders();

			// Handlers still on the stack after the last token are closed or ended here.
			finishCommands();

			// The collected pieces are joined in order, and the list is released.
			if (autoTagData != null && autoTagData.size() > 0)
				{
				StringBuffer data = new StringBuffer();
				for (int i = 0; i < autoTagData.size(); i++)
					data.append((String)autoTagData.get(i));
				autoTagData.clear();
				autoTagData = null;
				document.getHeader().setAutoTagData(data.toString());
				}

			// After the last token the input must be at end, every group closed and every saved
			// state popped.
			AssertException._assert(in.read() == -1);
			AssertException._assert(tokenizer.getGroupDepth() == 0);
			AssertException._assert(stateStack.size() == 0);
			// The tokenizer is released; everything below works only on the finished document.
			tokenizer = null;

			// A style bound to a list marks that list as outline. If the style also has a level,
			// that sublist takes the style's name. A value of -1 means not set.
			for (ParaStyle style : (Collection<ParaStyle>)document.getHeader().styleCollection())
				{
				if (style.getPara().getListIndex().getValue() != -1)
					{
					// A list index with no matching list is skipped.
					ParaList list = document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
					if (list != null)
						{
						list.setOutline(true);
						if (style.getPara().getListLevel().getValue() != -1)
							{
							ParaSubList indx = list.getSublist(style.getPara().getListLevel().getValue());
							if (indx != null)
								indx.setStyle(style.getName());
							}
						}
					}
				}

			// Without facing pages, headers 2 and 3 are cleared when header 0 exists, and 6 and 7
			// when header 4 exists. With facing pages, 0 and 4 are cleared. The loop below applies
			// the same rule to every section element.
			if (!document.getHeader().isFacingPages())
				{
				if (document.getHeader().getSection().getHeader(0).exists())
					{
					if (document.getHeader().getSection().getHeader(2).exists())
                        	document.getHeader().getSection().setHeader(2, new PageHeader());
					if (document.getHeader().getSection().getHeader(3).exists())
                        	document.getHeader().getSection().setHeader(3, new PageHeader());
					}
				if (document.getHeader().getSection().getHeader(4).exists())
					{
					if (document.getHeader().getSection().getHeader(7).exists())
                        	document.getHeader().getSection().setHeader(7, new PageHeader());
					if (document.getHeader().getSection().getHeader(6).exists())
                        	document.getHeader().getSection().setHeader(6, new PageHeader());
					}
				}
			else
				{
				DebugTrace.traceIf(document.getHeader().getSection().getHeader(0).exists());
				if (document.getHeader().getSection().getHeader(0).exists())
					document.getHeader().getSection().setHeader(0, new PageHeader());
				if (document.getHeader().getSection().getHeader(4).exists())
					document.getHeader().getSection().setHeader(4, new PageHeader());
				}

			// initDefaults made sure a type 1 style exists through ensureDefStyle("Normal", 1),
			// unless the document already defined one.
			ParaStyle styleDefPara = document.getHeader().getDefStyle(1);
			// Every element the iterator yields is checked: sections get the header-slot rule, and
			// paragraphs get the style, tab and list adjustments.
			for (DocumentElementIterator it = new DocumentElementIterator(document); it.hasNext(); )
				{
				Element element = it.next();
				if (element instanceof ElementSection)
					{
					ElementSection sect = (ElementSection)element;
					if (!document.getHeader().isFacingPages())
						{
						if (sect.getHeader(0).exists())
							{
							if (sect.getHeader(2).exists())
                                sect.setHeader(2, new PageHeader());
							if (sect.getHeader(3).exists())
                                sect.setHeader(3, new PageHeader());
							}
						if (sect.getHeader(4).exists())
							{
							if (sect.getHeader(7).exists())
                            	sect.setHeader(7, new PageHeader());
							if (sect.getHeader(6).exists())
                            	sect.setHeader(6, new PageHeader());
							}
						}
					else
						{
						DebugTrace.trace();
						if (sect.getHeader(0).exists())
							sect.setHeader(0, new PageHeader());
						if (sect.getHeader(4).exists())
							sect.setHeader(4, new PageHeader());
						}
					}
				else if (element instanceof ElementPara)
					{
					ElementPara para = (ElementPara)element;
                    ElementParaProps props = para.getProps();
					// A paragraph without a style gets the type 1 default style and its
					// attributes.
					if (styleDefPara != null && !props.getStyle().isSet())
						{
						props.getStyle().setValue(styleDefPara.getName());
                        mergeStyleProps(para, getDocHeader().getDefStyle(1));
						}

					// add the tabs of the style and of the styles it is based on to the paragraph's tabs
					if (props.getStyle().isSet())
						{
						ParaStyle style;
                        // The walk follows basedOn ids until one is null, so each id on the way
                        // must name a style in the header.
                        for (String styleId = props.getStyle().getValue(); styleId != null; styleId = style.getBasedOn().getValue())
                        	{
							style = getDocHeader().getStyle(styleId);
							for (Iterator itT = style.getPara().getProps().getTabs().tabListIterator(); itT.hasNext(); )
								{
								TabAttributes tab = (TabAttributes)itT.next();
								// A style tab counts as present only when the paragraph has a tab
								// other than an 'x' one at the same position with the same stop
								// kind. Otherwise a tab of kind 'x' with a blank leader is added
								// at that position.
								if (tab.getTabStop() == 'x')
									continue;
								boolean found = false;
								for (Iterator itM = props.getTabs().tabListIterator(); itM.hasNext(); )
									{
									TabAttributes tab2 = (TabAttributes)itM.next();
									if (tab2.getTabStop() == 'x')
										continue;
									if (tab2.getPosition() == tab.getPosition() && tab2.getTabStop() == tab.getTabStop())
										{
										found = true;
										break;
										}
									}
								if (!found)
									props.getTabs().addTab(tab.getPosition(), 'x', ' ');
								}
                        	}
						}

					// List paragraphs have their tabs adjusted from the sub-list of their list
					// index and level.
					if (para.getListIndex().isSet())
						{
						para.getProps().getTabs().adjustFromRtf(document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue()));
						// With an outline level and a real list index, the sub-list for that
						// outline level takes the paragraph's style name.
						if (para.getOutlineLevel().getValue() != -1 && para.getListIndex().getValue() != -1)
							document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getOutlineLevel().getValue()).setStyle(para.getProps().getStyle().getValue());
						}
					}
				}

			// Running out of tokens before the header is complete is an error too.
			if (chapter < 2)
				throw new RtfException(5, 1, 1);
			}
		catch (RtfException e)
			{
			// Any failure before the header is complete is reported as error 5 at line 1, column
			// 1, whatever the tokenizer position was.
			if (chapter < 2)
				throw new RtfException(5, 1, 1);
			else
				throw e;
			}

		// Runs only after a complete parse, outside the try.
		document.convertToParaBodies();
		// Runs after convertToParaBodies, and only when parsing finished without an exception.
		document.normalize();
		}
	/**
	 * Adds a default style of the given type only when none exists: size 24 in regions 0 and 2,
	 * with the Times New Roman font. An existing font of that name is reused.
	 */
	void ensureDefStyle(String styleName, int type)
		{
		if (document.getHeader().getDefStyle(type) == null)
			{
			// Id, name and style property all hold the same string, so a lookup by id, as basedOn
			// uses, and a lookup by name, as paragraphs use, both find this style.
			ParaStyle defStyle = new ParaStyle(document);
			defStyle.setName(styleName);
			defStyle.setId(styleName);
			defStyle.getPara().getProps().getStyle().setValue(styleName);
			defStyle.setStyleType(type);
			defStyle.setDefaultStyle(true);
			defStyle.setLegit();

			defStyle.getChar().getFontSizeByRegion(0).setValue(24);
			defStyle.getChar().getFontSizeByRegion(2).setValue(24);
			// The font is looked up by name, so a Times New Roman entry from the document's own
			// font table is reused.
			FontAttributes font = document.getHeader().getFont("Times New Roman");
			if (font == null)
				{
				font = new FontAttributes();
				font.setName("Times New Roman");
				font.setCharset(0);
				font.setFamily(6);
				font.setPitch(2);
				// With no default font yet, the new font goes straight in. Otherwise the font
				// returned by addImportFont is used.
				if (document.getHeader().getDefaultFont() == null)
					document.getHeader().addFont(font);
				else
					font = document.getHeader().addImportFont(font);
				}
			defStyle.getChar().getFont().getAscii().setValue(font.getName());

            // Added only in this branch, so an existing default style of the type is left
            // untouched.
            document.getHeader().addStyle(defStyle);
			}
		}
	/**
	 * Same trailing trim as for the body, applied to all 8 headers. It runs only while a header
	 * has more than 2 elements.
	 */
	private void trimSectionHeaders()
		{
		// drop trailing char and para elements from each header of the section
		for (int i = 0; i < 8; i++)
			{
			// Unlike the body trim, the loop condition here keeps at least two elements in each
			// header.
			PageHeader header = section.getHeader(i);
			if (header.exists())
				{
				for (Element el = header.getBody().getLastElement(); el != null && header.getBody().size() > 2 && (el.getType() == Element.TYPE_CHAR || el.getType() == Element.TYPE_PARA); el = header.getBody().getLastElement())
					{
					// Removes one element per pass and stops after removing a paragraph.
					header.getBody().removeLastElement();
					if (header.getBody().size() <= 1 || el.getType() == Element.TYPE_PARA)
						break;
					}
				}
            }
		}
	/**
	 * Pops every handler registered deeper than the depth left after this group closes, flushing
	 * it before release. A handler left at exactly that depth is suspended. Table position entries
	 * (pos set) are never popped or suspended here.
	 */
	private void closeGroup()
		throws RtfException
		{

		if (handlers.size() > 0)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.peek();
			// A handler pushed at depth d is finished once the depth is d - 1 or less. finishGroup
			// runs before the pop and finish after it. Example: a font table pushed at depth 2 is
			// finished when a brace brings the depth to 1.
			while (cmds != null && cmds.index-1 >= tokenizer.getGroupDepth() && cmds.pos == null)
				{
				cmds.handler.finishGroup();

				handlers.pop();
				cmds.handler.finish();
				cmds = null;
				if (handlers.size() > 0)
					cmds = (CmdHandlers)handlers.peek();
				}
			// A handler at exactly this depth has just seen one of its nested groups close; it
			// gets endGroup and stays on the stack.
			if (cmds != null && cmds.index >= tokenizer.getGroupDepth() && cmds.pos == null)
				cmds.handler.endGroup();
			}

		// Closing the outermost group only discards its state. Nothing is restored.
		if (tokenizer.getGroupDepth() == 0)
			{
			// The State pushed by the outermost brace is discarded.
			stateStack.pop();
			return;
			}

		// If the group changed character attributes, a type 3 element carrying the saved
		// attributes is added, so the content after the group uses them again.
		State last = (State)stateStack.pop();
		if (!last.charState.equals(currentChar))
			{
			// getOrAddElement(3) reuses a character element already at the end, so several closes
			// in a row rewrite the same element.
			ElementChar level = (ElementChar)getOrAddElement(3);
			level.assign(last.charState, Property.MODE_ASSIGN);

			// This reads currentChar before it is restored; the codepage set here is replaced a
			// few lines down from the saved State.
			FontAttributes attr = document.getHeader().getFont(currentChar.getFont().getAscii().getValue());
			if (attr != null)
				setFontCollection(attr.getCodepage());

			// currentChar itself is restored last, after the font lookup above.
			currentChar.assign(last.charState, Property.MODE_ASSIGN);
			}

		// currentPara returns to the paragraph that was active when the group opened.
		currentPara = last.paraState;

		// A paragraph that ends the container gets the saved paragraph's properties copied back.
		if (getBodyList().size() > 0)
			{
			Element prior = getLastElement();
			if (prior.getType() == Element.TYPE_PARA)
				((ElementPara)prior).assign(last.paraState);
			}

		// The saved font collection is restored first. The next line then replaces the tokenizer
		// codepage with the separately saved codepage, so the saved codepage is what the tokenizer
		// ends up with.
		setFontCollection(last.fontSize);
		tokenizer.setCodePage(codepage = last.codepage);
		// The table flag returns to its value at group open.
		tokenizer.setInTable(last.inTable);
		}
	/**
	 * Returns the last element when it already has the wanted type, so consecutive text or
	 * character runs share one element. Other types throw error 3.
	 */
	private Element getOrAddElement(int want)
		throws RtfException
		{
		// Reuse depends only on type, so text after a character element gets a new text element,
		// while text after text is appended.
		if (getBodyList().size() > 0)
			{
			Element prior = getLastElement();
            if (prior.getType() == want)
				return(prior);
			}

		Element content;
		switch (want)
			{
			case 1:
				content = new ElementBreak(ElementBreak.HARD_PAGE);
				break;
			// The tokenizer codepage follows the ascii font of currentChar when the header knows
			// that font.
			case 3:
				content = new ElementChar(currentChar);

				FontAttributes attr = document.getHeader().getFont(currentChar.getFont().getAscii().getValue());
				if (attr != null)
					setFontCollection(attr.getCodepage());

				break;
			// A paragraph made here copies the current paragraph.
			case 6:
				content = new ElementPara(getCurrentPara(), true);
				if (defStyleName != null && !((ElementPara)content).getProps().getStyle().isSet())
					((ElementPara)content).getProps().getStyle().setValueNoDirty(defStyleName);
				break;
			case 9:
				content = new ElementText();
				break;
			default:
				throw new RtfException(3, tokenizer.getLine(), tokenizer.getColumn());
			}
		addElement(content);
		return(content);
		}
	/**
	 * Unlike getCurrentPara, this updates currentPara, starting a new paragraph when none is
	 * found.
	 */
	private ElementPara currentParaOrNew()
		{
		// The paragraph found becomes currentPara; when there is none, addBaseParagraph adds one
		// to the container.
		ElementPara found = findCurrentPara();
		if (found != null)
			{
			currentPara = found;
			return(found);
			}
		addBaseParagraph(false);
		return(currentPara);
		}
	/**
	 * A paragraph made here is neither stored in currentPara nor added to any body.
	 */
	private ElementPara getCurrentPara()
		{
		// currentPara is returned without checking which container it sits in.
		if (currentPara != null)
			return(currentPara);
		ElementPara para = findCurrentPara();
		if (para == null)
			para = newPara();
		return(para);
		}
	private ElementPara newPara()
		{
		ElementPara para = new ElementPara(document);
		if (defStyleName != null && !para.getProps().getStyle().isSet())
			para.getProps().getStyle().setValueNoDirty(defStyleName);
		return(para);
		}
	/**
	 * These getHandler methods look only at the top entry and, except getHandlerStyle, require the
	 * exact class. A subclass, or a matching handler lower down, gives null.
	 */
	private FontAttributes getHandlerFont()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfFontHandler.class)
			return(null);
		return(((RtfFontHandler)cmds.handler).getFontAttributes());
		}
	private ParaListIndex getHandlerListIndex()
		{
		if (handlers.size() == 0)
			return(null);
		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfListOverrideHandler.class)
			return(null);
		return(((RtfListOverrideHandler)cmds.handler).getIndex());
		}
	private ParaList getHandlerList()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfListHandler.class)
			return(null);
		return(((RtfListHandler)cmds.handler).getList());
		}
	private ParaSubList getHandlerSubList()
		{
		if (handlers.size() == 0)
			return(null);
		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfListLevelHandler.class)
			return(null);
		return(((RtfListLevelHandler)cmds.handler).getSubList());
		}
	/**
	 * Uses instanceof, so subclasses of RtfStyleHandler also count.
	 */
	private ParaStyle getHandlerStyle()
		{
		if (handlers.size() == 0)
			return(null);
		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (!(cmds.handler instanceof RtfStyleHandler))
			return(null);
		return(((RtfStyleHandler)cmds.handler).getStyle());
		}
	/**
	 * Callers that dereference the result rely on pict or shppict having pushed a PictureGroup
	 * that is still on top.
	 */
	private PictureGroup.PictInfo getHandlerPicture()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != PictureGroup.class)
			return(null);
		return(((PictureGroup)cmds.handler).getPictInfo());
		}
	private ShapeGroup getShapeGroup()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != ShapeGroup.class)
			return(null);
		return((ShapeGroup)cmds.handler);
		}
	/**
	 * The search stops at the first table position or container, and then falls back to the
	 * current paragraph.
	 */
	private ElementPara getTargetPara()
		{
		// Walks down from the top and stops at the first table entry or accepting handler; the
		// first handler that offers its own paragraph wins.
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				break;
			if (cmds.handler.acceptsElements())
				break;
			ElementPara para = cmds.handler.getPara();
			if (para != null)
				return(para);
			}
		// May add a paragraph to the container when none exists.
		return(currentParaOrNew());
		}
	private ElementChar getTargetChar()
		throws RtfException
		{
		// Walks down until a table entry, and the first handler with its own char wins. Otherwise
		// the character element at the end of the container is reused or created, so a formatting
		// keyword in body text can add an element.
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				break;
			if (cmds.handler.hasChar())
				return(cmds.handler.getChar());
			}
		return((ElementChar)getOrAddElement(3));
		}
	private ElementPara findCurrentPara()
		{
		// Only the top entry matters. A table entry or accepting handler means the last paragraph
		// in the container; any other handler supplies its own paragraph, which may be null.
		if (handlers.size() > 0)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.peek();
			if (cmds.pos != null || cmds.handler.acceptsElements())
				return(findLastPara(getBodyList()));
			return(cmds.handler.getPara());
			}
		return(findLastPara(getBodyList()));
		}
	/**
	 * Searches backwards, descending into containers, so the innermost last paragraph wins.
	 */
	private ElementPara findLastPara(List list)
		{
		// An empty list gives null at once.
		if (list.size() == 0)
			return(null);
		for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); )
			{
			// Walks backward, so the last paragraph wins; a container is searched only when no
			// paragraph follows it.
			Element el = (Element)it.previous();
			if (el instanceof ElementPara)
				return((ElementPara)el);
			if (el instanceof ElementContainer)
				{
                ElementPara para = findLastPara(((ElementContainer)el).getElementBody());
				if (para != null)
					return(para);
				}
			}
		return(null);
		}
	/**
	 * Routes to the innermost table cell or container handler, else the document body.
	 * getBodyList, getLastElement and removeLastElement follow the same order and must stay in
	 * step with it.
	 */
	void addElement(Element element)
		{
		// Every paragraph added becomes currentPara, whichever container receives it.
		if (element.getType() == Element.TYPE_PARA)
			currentPara = (ElementPara)element;

		// Tables skip this step. Any other element clears the collapsed flag of the paragraph two
		// places back. Example: with [para, char] at the end, adding text un-collapses para.
		if (element.getType() != Element.TYPE_TABLE)
 			{
			// The size is taken before adding, so size-2 is the element before the current last
			// one.
			List list = getBodyList();
			int size = list.size();
			if (size >= 2)
				{
				Element previous = (Element)list.get(size-2);
				if (previous.getType() == Element.TYPE_PARA)
					((ElementPara)previous).setCollapsed(false);
				}
			}

		// A character element following another is merged into it and is never added itself.
		if (element instanceof ElementChar)
			{
			Element prior = getLastElement();
			if (prior instanceof ElementChar)
				{
				((ElementChar)prior).assign((ElementChar)element, Property.MODE_ASSIGN);
				return;
				}
			}

		// A table entry sends the element to its current cell, and an accepting handler takes it
		// itself. The first such entry from the top wins; otherwise the element goes to the
		// document body.
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				{
				cmds.pos.getCurrentCell().addBody(element);
				return;
				}
			if (cmds.handler.acceptsElements())
				{
				cmds.handler.addElement(element);
				return;
				}
			}
		document.addBody(element);
		}
	/**
	 * Same top-down routing as addElement; the four methods must always choose the same container.
	 */
	private List getBodyList()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getCurrentCell().getBody());
			if (cmds.handler.acceptsElements())
				return(cmds.handler.getElementList());
			}
		return(document.getBody());
		}
	private Element getLastElement()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getCurrentCell().getBodyLast());
			if (cmds.handler.acceptsElements())
				return(cmds.handler.getLastElement());
			}
		return(document.bodyGetLast());
		}
	/**
	 * Removes and returns the last element of the same container that addElement would use.
	 */
	private Element removeLastElement()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getCurrentCell().removeBodyLast());
			if (cmds.handler.acceptsElements())
				return(cmds.handler.removeLastElement());
			}
		return(document.bodyRemoveLast());
		}
	/**
	 * Reaching the end without a table position or style handler trips the assert.
	 */
	private ElementTableProps getTableProps()
		{
		// Inside a stylesheet entry, table props come from the style, so tr controls there edit
		// the style rather than a table.
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getTable().getProps());
			if (cmds.handler instanceof RtfStyleHandler)
				return(((RtfStyleHandler)cmds.handler).getStyle().getTableProps());
			}
		AssertException._assert(false);
		return(null);
		}
	/**
	 * Saved at each group open and restored when that group closes.
	 */
	static private class State
		{
		/**
		 * Font collection at group open, restored through setFontCollection.
		 */
		int fontSize;
		/**
		 * Tokenizer codepage at group open.
		 */
		int codepage;
		/**
		 * Tokenizer table flag at group open.
		 */
		boolean inTable;
		/**
		 * A copy of currentChar made at group open, so edits inside the group do not reach it.
		 */
		ElementChar charState;
		/**
		 * The paragraph object that was current at group open, held by reference.
		 */
		ElementPara paraState;

		State(int fontSize, int codepage, boolean inTable, ElementChar charState, ElementPara paraState)
			{
			this.fontSize = fontSize;
			this.codepage = codepage;
			this.inTable = inTable;
			this.charState = charState;
			this.paraState = paraState;
			}
		}
	/**
	 * Instances are shared by all readers through the static map, so apply keeps every piece of
	 * state in the reader it receives.
	 */
	private interface RtfControl
		{
		void apply(RtfReader container, RtfToken token)
			throws IOException, RtfException;
		}

/**
 * Default font character properties.
 */
private ElementChar docChar;
/**
 * Token source for the rtf input.
 */
private ElementRow currentRow;
/**
 * List of char properties for the current font level.
 */
ArrayList items = new ArrayList<>();
/**
 * Set by the first initDefaults(true); later calls with true return at once.
 */
private boolean defaultsApplied    = false;
/**
 * Name of the type 1 default style once initDefaults has found one. newPara, getOrAddElement and
 * addBaseParagraph give it to unstyled paragraphs without marking them dirty.
 */
private String defStyleName;
/**
 * Guards the one-time creation of docChar and baseChar in initDefaults.
 */
private boolean charStyleCreated = false;
/**
 * The 47 mask is used for every copy from docChar, here and in the plain handler. Changing it in
 * one place makes the two resets differ.
 */
private void applyCharDefaults() {
    // we are not just setting explicitly at the current char level because we need to "toggle" the font settings.
    baseChar.assign(docChar, Property.MODE_ASSIGN);

    // any paragraphs in document where the style is not set get set to our default style
    // (we have not set the actual values because Normal/DefaultParagraphFont may have not been set yet).
    for (Element el : (Iterable<Element>) document.getBody())
        if (el instanceof ElementChar) {
            // Only top-level body elements are visited; elements inside tables or other containers
            // keep their values.
            ElementChar elc = (ElementChar) el;
            elc.assign(docChar, Property.MODE_ASSIGN);
        } else if (el instanceof ElementPara) {
            ElementPara elp = (ElementPara )el;
            // setValueNoDirty keeps the style from counting as an explicit setting.
            if (!elp.getProps().getStyle().isSet())
                 elp.getProps().getStyle().setValueNoDirty(defStyleName);
        }
}
/**
 * Initialize documents default values.
 *
 * @param clearDirty If true, clears all dirty flags.
 */
void initDefaults(final boolean clearDirty) {
    // apply cannot be called before the end of the header, because new items may be defined in the body.
    if (clearDirty) {
        // The true path runs once. The false path, reached only from applyDefaultFont, may run
        // again and skips style creation and dirty clearing.
        if (defaultsApplied)
            return; // already done.
        defaultsApplied = true;
    }

    if (clearDirty) {
        // we need these styles early, so define here for when running out of sequence.
        ensureDefStyle("Normal", 1);
        ensureDefStyle("DefaultParagraphFont", 2);
        ensureDefStyle("TableNormal", 3);
        ensureDefStyle("NoList", 4);
    }

    // The font table size is sampled before headerComplete runs. The same flag then decides both
    // whether the char defaults are created and whether applyDefaultFont runs.
    boolean fontEmpty = (document.getHeader().fontCollection().size() == 0);
    // headerComplete receives the same flag, so dirty flags are cleared only on the single true
    // call.
    this.document.getHeader().headerComplete(clearDirty);

    // If no style has id 1, defStyleName stays as it was, and applyCharDefaults then writes that
    // value into unstyled paragraphs.
    final ParaStyle defStyle = this.document.getHeader().getDefStyle(1);
    if (defStyle != null) {
        // The name is cached for newPara, addBaseParagraph and applyCharDefaults.
        defStyleName = defStyle.getName();
        // bodyPara takes the default style chain, so later base paragraphs start from it.
        mergeStyleProps(bodyPara, defStyle);
    }

    // docChar and baseChar are created at most once, and only when the font table was not empty.
    // baseChar starts as a copy built from docChar, so both begin equal.
    if ((!fontEmpty) && (!charStyleCreated)) {
        charStyleCreated = true;
        // docChar is built from bodyPara after the style merge above, and size 24 is then forced
        // again.
        docChar = new ElementChar(bodyPara);
        setDefaultFontSize(docChar);
        baseChar = new ElementChar(docChar);
    }

    if (clearDirty) {
        // applyDefaultFont runs before applyCharDefaults, because the latter copies docChar into
        // baseChar and into every body char element.
        if (fontEmpty)
            applyDefaultFont();
        // Runs whether or not applyDefaultFont ran.
        applyCharDefaults();
    }
}
/**
 * Merges the style and then each basedOn ancestor into defaultPara, nearest style first. The walk
 * ends when getStyle returns null.
 */
private void mergeStyleProps(ElementPara defaultPara, ParaStyle style) {
    while (style != null) {
        defaultPara.getProps().markSetIfDifferent(style.getPara().getProps());
        style = this.document.getHeader().getStyle(style.getBasedOn().getValue());
    }
}
private void setDefaultFontSize(ElementChar ec) {
    // The regular and complex-script sizes get the same value, set without marking them dirty.
    ec.getFontSize().setValueNoDirty(24);
    ec.getFontSizeCs().setValueNoDirty(24);
}
private static class RtfShapeWrapSideControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Outside a shape, any value is ignored. Inside a shape, only 0 is allowed and anything
        // else throws.
        if ((reader.getShapeGroup() != null) && (tok.param != 0))
            throw new IllegalArgumentException("illegal tag \\shpwrk"
                    + tok.param);
    }
}
/**
 * Wrap is read only inside a shape; outside one the keyword does nothing.
 */
private static class RtfShapeWrapControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        ShapeGroup shape = reader.getShapeGroup();
        if (shape != null) {
            // Only values 1 to 5 are valid. 2 and 4 give the same wrap. 3 and 5 give the same wrap
            // and also zero the left and right padding. Any other value throws.
            switch (tok.param) {
                case 1:
                    shape.getCurrentBlock().getWrap().setValue((byte) 98);
                    break;

                case 2:
                    shape.getCurrentBlock().getWrap().setValue((byte) 115);
                    break;

                case 3:
                    shape.getCurrentBlock().getWrap().setValue((byte) 110);
                    shape.getCurrentBlock().setPadding(0, null, 0, null);
                    break;

                case 4:
                    shape.getCurrentBlock().getWrap().setValue((byte) 115);
                    break;

                case 5:
                    shape.getCurrentBlock().getWrap().setValue((byte) 110);
                    shape.getCurrentBlock().setPadding(0, null, 0, null);
                    break;

                default:
                    throw new IllegalArgumentException(
                            "illegal tag \\shpwr" + tok.param);
            }
            // Relative anchors are filled in only while they are still 0. An earlier horizontal or
            // vertical positioning tag keeps its value. The defaults 10 and 20 are the same values
            // the column and paragraph positioning handlers set.
            if (shape.getCurrentBlock().getPositionHorizontalRelative()
                    .getValue() == 0)
                shape.getCurrentBlock().getPositionHorizontalRelative().setValue(
                        (byte) 10);
            if (shape.getCurrentBlock().getPositionVerticalRelative()
                    .getValue() == 0)
                shape.getCurrentBlock().getPositionVerticalRelative().setValue(
                        (byte) 20);
        }
    }
}
private static class RtfShapeBottomControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Height is bottom minus the current top, so the top tag must already have been applied.
        // The result is clamped to at least 1. For example, top 100 and bottom 400 give 300, and
        // bottom 50 gives 1. This handler requires a current shape and does not check for null.
        reader.getShapeGroup().getCurrentBlock().getHeight().setValue(
                Math.max(tok.param
                                - reader.getShapeGroup().getCurrentBlock()
                                .getTop().getValue(), 1));
    }
}
private static class RtfShapeTopControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Top is ignored outside a shape, while bottom, left and right require one.
        ShapeGroup shape = reader.getShapeGroup();
        if (shape != null)
            shape.getCurrentBlock().getTop().setValue(tok.param);
    }
}
private static class RtfShapeRightControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Width is right minus the current left, so the left tag must come first. The result is
        // clamped to at least 1. For example, left 200 and right 1200 give 1000.
        reader.getShapeGroup().getCurrentBlock().getWidth().setValue(
                Math.max(tok.param
                                - reader.getShapeGroup().getCurrentBlock()
                                .getLeft().getValue(), 1));
    }
}
private static class RtfShapeLeftControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Requires a current shape. Left must be set before right for the width to be correct.
        reader.getShapeGroup().getCurrentBlock().getLeft()
                .setValue(tok.param);
    }
}
private static class RtfBinControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Binary data is never accepted. Reaching this tag always aborts with error 8 at the
        // current position.
        throw new RtfException(8, reader.tokenizer.getLine(),
                reader.tokenizer.getColumn());
    }
}
private static class RtfShapeByParControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Vertical relative 20 is the same default the wrap handler applies when nothing was set.
        reader.getShapeGroup().getCurrentBlock()
                .getPositionVerticalRelative().setValue(
                        (byte) 20);
    }
}
/**
 * The vertical anchor controls store shpbypara as 20, shpbypage as 2 and shpbymargin as 1 on the
 * shape's current block.
 */
private static class RtfShapeByPgControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getShapeGroup().getCurrentBlock()
                .getPositionVerticalRelative().setValue(
                        (byte) 2);
    }
}
private static class RtfShapeByMarControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getShapeGroup().getCurrentBlock()
                .getPositionVerticalRelative().setValue(
                        (byte) 1);
    }
}
/**
 * The horizontal anchor controls store shpbxpage as 2, shpbxmargin as 1 and shpbxcolumn as 10.
 */
private static class RtfShapeBxPgControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getShapeGroup().getCurrentBlock()
                .getPositionHorizontalRelative().setValue(
                        (byte) 2);
    }
}
private static class RtfShapeBxMarControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getShapeGroup().getCurrentBlock()
                .getPositionHorizontalRelative().setValue(
                        (byte) 1);
    }
}
private static class RtfShapeBxColControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Horizontal relative 10 matches the wrap handler's default.
        reader.getShapeGroup().getCurrentBlock()
                .getPositionHorizontalRelative().setValue(
                        (byte) 10);
    }
}
/**
 * The ShapeGroup stays until the group holding shp closes. The shape controls find it through
 * getShapeGroup only while it is on top, so a destination opened inside the shape hides it.
 */
private static class RtfShapeControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // if this is a shape group, we have something to deal with.
        reader.addHandler(new ShapeGroup(reader));
    }
}
/**
 * nesttableprops and shpinst are accepted with no effect, but the contents of their groups are
 * still read normally.
 */
private static class RtfIgnoreControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // ignore this tag
    }
}
/**
 * The tokenizer skips the rest of the group, so none of its tokens reach load's dispatch.
 */
private static class RtfSkipGroupControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        reader.tokenizer.skipGroup();
    }
}
/**
 * Adds a tab element to the container; tab stop positions come from tx instead.
 */
private static class RtfTabControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        reader.addElement(new ElementTab());
    }
}
private static class RtfPlainControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Ensures docChar and baseChar exist before they are compared. Repeat calls return
        // immediately.
        reader.initDefaults(true);
        // Resets formatting only when something differs from the document defaults. Both baseChar
        // and the current level char are reset so later toggles compare against the defaults.
        if (!reader.baseChar.equals(reader.docChar)) {
            // we cannot just set explicitly at the current char level because
            // we need to "toggle" the font settings.
            reader.baseChar.assign(reader.docChar, Property.MODE_ASSIGN);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.assign(reader.docChar, Property.MODE_ASSIGN);
        }
    }
}
private static class RtfSuperscriptPosControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // ignored
    }
}
private static class RtfUnderlineColorControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        RgbColor color = reader.getDocHeader().getColor(tok.param, true);
        // The level char is updated only when the color actually changes.
        if (!reader.baseChar.getUnderline().getColor().getRgbColor().equals(color)) {
            reader.baseChar.getUnderline().getColor().setValue(color);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getUnderline().getColor().setValue(color);
        }
    }
}
/**
 * Underline types as set by these keywords: 0 none, 1 single, 2 double, 3 word, 4 thick.
 */
private static class RtfUnderlineWordControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        if (reader.baseChar.getUnderline().getType().getValue() != 3) {
            reader.baseChar.getUnderline().getType().setValue(3);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(3);
        }
    }
}
private static class RtfThickUnderlineControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        if (reader.baseChar.getUnderline().getType().getValue() != 4) {
            reader.baseChar.getUnderline().getType().setValue(4);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(4);
        }
    }
}
private static class RtfDoubleUnderlineControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getUnderline().getType().getValue() != 2) {
            reader.baseChar.getUnderline().getType().setValue(2);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(2);
        }
    }
}
private static class RtfUnderlineNoneControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Written without a change check, like ul.
        reader.baseChar.getUnderline().getType().setValue(0);
        ElementChar ec = reader.getTargetChar();
        if (ec != null)
            ec.getUnderline().getType().setValue(0);
    }
}
private static class RtfUnderlineControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Kind 4 always turns underline on. Otherwise any non-zero value turns it on and 0 turns
        // it off, so a value of 0 selects type 0.
        int override = ((tok.type == 4) ||
                (tok.param != 0)) ? 1 : 0;
        // Unlike the other underline handlers, this and the none handler write the type even when
        // it is unchanged.
        reader.baseChar.getUnderline().getType().setValue(override);
        ElementChar ec = reader.getTargetChar();
        if (ec != null)
            ec.getUnderline().getType().setValue(override);
    }
}
/**
 * nosupersub stores 0, super 1 and sub 2 in the same vertical alignment field, so each replaces
 * the others.
 */
private static class RtfSuperSubOffControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getVertAlign().getValue() != 0) {
            reader.baseChar.getVertAlign().setValue(0);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getVertAlign().setValue(0);
        }
    }
}
private static class RtfSuperscriptControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getVertAlign().getValue() != 1) {
            reader.baseChar.getVertAlign().setValue(1);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getVertAlign().setValue(1);
        }
    }
}
private static class RtfSubscriptControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getVertAlign().getValue() != 2) {
            reader.baseChar.getVertAlign().setValue(2);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getVertAlign().setValue(2);
        }
    }
}
private static class RtfDoubleStrikethroughControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // On gives 2 and off gives 0. Because single and double strike share one field, turning
        // double off also clears single.
        int override = ((tok.type == 4) ||
                (tok.param != 0)) ? 2 : 0;
        if (reader.baseChar.getStrikeThrough().getValue() != override) {
            reader.baseChar.getStrikeThrough().setValue(override);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getStrikeThrough().setValue(override);
        }
    }
}
private static class RtfStrikethroughControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // On gives 1 and off gives 0 in the field shared with double strike.
        int override = ((tok.type == 4) ||
                (tok.param != 0)) ? 1 : 0;
        if (reader.baseChar.getStrikeThrough().getValue() != override) {
            reader.baseChar.getStrikeThrough().setValue(override);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getStrikeThrough().setValue(override);
        }
    }
}
private static class RtfOutlineControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Kind 4 or a non-zero value means on. The same rule is used for engrave, emboss, shadow
        // and small caps.
        boolean override = (tok.type == 4) || (tok.param != 0);
        if (reader.baseChar.getOutline().getValue() != override) {
            reader.baseChar.getOutline().setValue(override);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getOutline().setValue(override);
        }
    }
}
private static class RtfEngraveControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.type == 4) || (tok.param != 0);
        if (reader.baseChar.getEngrave().getValue() != override) {
            reader.baseChar.getEngrave().setValue(override);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getEngrave().setValue(override);
        }
    }
}
private static class RtfEmbossControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.type == 4) || (tok.param != 0);
        if (reader.baseChar.getEmboss().getValue() != override) {
            reader.baseChar.getEmboss().setValue(override);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getEmboss().setValue(override);
        }
    }
}
private static class RtfCharShadowControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.type == 4) || (tok.param != 0);
        if (reader.baseChar.getShadow().getValue() != override) {
            reader.baseChar.getShadow().setValue(override);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getShadow().setValue(override);
        }
    }
}
private static class RtfSmallCapsControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.type == 4) || (tok.param != 0);
        if (reader.baseChar.getSmallCaps().getValue() != override) {
            reader.baseChar.getSmallCaps().setValue(override);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getSmallCaps().setValue(override);
        }
    }
}
private static class RtfSubscriptPosControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // ignored
    }
}
private static class RtfCharScaleControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // The raw tag value is stored as the scale without a range check.
        if (reader.baseChar.getScale().getValue() != tok.param) {
            reader.baseChar.getScale().setValue(tok.param);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getScale().setValue(tok.param);
        }
    }
}
private static class RtfCharForeColorControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Index 0 is black without a table lookup. Other indexes are looked up with true as the
        // second argument.
        RgbColor value = (tok.param == 0) ? RgbColor.BLACK : reader
                .getDocHeader().getColor(tok.param, true);
        if (!reader.baseChar.getForeColor().getRgbColor().equals(value))
        {
            reader.baseChar.getForeColor().setValue(value);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getForeColor().setValue(value);
        }
    }
}
/**
 * Shared by cb and highlight.
 */
private static class RtfCharBackColorControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Index 0 is white here. Other indexes use false as the lookup flag, unlike the foreground
        // color.
        RgbColor value = (tok.param == 0) ? RgbColor.WHITE : reader
                .getDocHeader().getColor(tok.param, false);
        if (!reader.baseChar.getBackColor().getRgbColor().equals(value)) {
            reader.baseChar.getBackColor().setValue(value);
            ElementChar ec = reader.getTargetChar();
            if (ec != null)
                ec.getBackColor().setValue(value);
        }
    }
}

    /**
     * Shared by every reader instance; it starts out null.
     */
    private static Map controlMap = null;
    private ElementRow row;
    /**
     * Alignment starts as 'l' until a control word changes it.
     */
    private char alignment = 'l';
    private char lastChar = ' ';
    private boolean inCell = false;
    private boolean inChar = false;
    private net.evsavo.document.DequeList elementList;
    private String currentText;
    /**
     * Sets or clears all caps on the current run. A token of type 4 (no parameter) and any nonzero
     * parameter both mean on, so only an explicit 0 turns it off.
     */
    private static class RtfAllCapsControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Note if we get \allcaps w/o value, it is \allcaps1.
            boolean b = (token.type == 4 || token.param != 0);
            // Writes only when the value changes, and mirrors the new value onto the current
            // character element when there is one, so both stay in step.
            if (reader.currentChar.getAllCaps().getValue() != b) {
                // Unlike bold and italic, this compares and writes currentChar rather than
                // baseChar, so the setting is saved and restored with each group's State.
                reader.currentChar.getAllCaps().setValue(b);
                ElementChar level = reader.getTargetChar();
                if (level != null)
                    level.getAllCaps().setValue(b);
            }
        }
    }
    private static class RtfBidiItalicControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The trace fires for left-to-right runs, which is also the only case in which italic
            // slot 2 is changed here.
            DebugTrace.traceIf(reader.currentChar.getLtr().getValue());
            if (reader.currentChar.getLtr().getValue())
                RtfReader.italic(token, reader, 2);
        }
    }
    private static class RtfItalicControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The trace fires for right-to-left runs, the branch that writes slot 2.
            DebugTrace.traceIf(!reader.currentChar.getLtr().getValue());
            // Left-to-right runs set italic slots 0 and 3; right-to-left runs set only slot 2.
            if (reader.currentChar.getLtr().getValue()) {
                RtfReader.italic(token, reader, 0);
                RtfReader.italic(token, reader, 3);
            } else
                RtfReader.italic(token, reader, 2);
        }
    }
    private static class RtfBidiFontSizeControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Inside a style entry size slot 2 is always set; in body text it is set only while
            // the current run is left-to-right.
            if (reader.getHandlerStyle() != null)
                RtfReader.applyFontSize(token, reader, 2);
            else {
                if (reader.currentChar.getLtr().getValue())
                    RtfReader.applyFontSize(token, reader, 2);
            }
        }
    }
    private static class RtfFontSizeControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Left-to-right runs set size slots 0 and 3; right-to-left runs set only slot 2.
            if (reader.currentChar.getLtr().getValue()) {
                RtfReader.applyFontSize(token, reader, 0);
                RtfReader.applyFontSize(token, reader, 3);
            } else
                RtfReader.applyFontSize(token, reader, 2);
        }
    }
    private static class RtfFontAltControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Takes the token after this one as the alternate name and consumes it. Outside a
            // font-table entry that token is not read here and stays in the stream for normal
            // handling.
            FontAttributes font = reader.getHandlerFont();
            if (font != null)
                font.setAltName(reader.tokenizer.next().text);
        }
    }
    private static class RtfLtrCharControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Switches the run to left-to-right only when it is not already, and mirrors that onto
            // the current character element if there is one.
            if (!reader.currentChar.getLtr().getValue()) {
                reader.currentChar.getLtr().setValue(true);
                ElementChar level = reader.getTargetChar();
                if (level != null)
                    level.getLtr().setValue(true);
            }
        }
    }
    private static class RtfRtlCharControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Switches the run to right-to-left only when it is not already, and mirrors that onto
            // the current character element if there is one.
            if (reader.currentChar.getLtr().getValue()) {
                reader.currentChar.getLtr().setValue(false);
                ElementChar level = reader.getTargetChar();
                if (level != null)
                    level.getLtr().setValue(false);
            }
        }
    }
    /**
     * langfe does not depend on run direction, unlike lang and alang.
     */
    private static class RtfLangfeControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            RtfReader.applyEastAsia(reader, token);
        }
    }
    private static class RtfBidiLangControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Inside a style entry the bidi language is always set; in body text it is set only
            // while the current run is left-to-right.
            if (reader.getHandlerStyle() != null)
                RtfReader.applyBidi(reader, token);
            else {
                if (reader.currentChar.getLtr().getValue())
                    RtfReader.applyBidi(reader, token);
            }
        }
    }
    private static class RtfLangControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Left-to-right runs store the number as the language, right-to-left runs as the bidi
            // language.
            if (reader.currentChar.getLtr().getValue())
                RtfReader.applyLatin(reader, token);
            else
                RtfReader.applyBidi(reader, token);
            // The font collection follows the language number on every call, whichever direction
            // branch ran above.
            reader.setFontCollection(net.evsavo.util.LanguageUtils.getFontCollection(token.param));
        }
    }
    private static class RtfBidiFontControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Does nothing while a font-table entry is being read, so a bidi font word inside the
            // font table never touches run fonts.
            if (reader.getHandlerFont() != null)
                return;

            // Inside a style entry slot 2 is always set; in body text it is set only while the
            // current run is left-to-right.
            if (reader.getHandlerStyle() != null)
                RtfReader.applyFont(reader, token, 2);
            else {
                if (reader.currentChar.getLtr().getValue())
                    RtfReader.applyFont(reader, token, 2);
            }
        }
    }
    private static class RtfFontControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Looks the font up by the control word's number, so the header's font list must
            // already hold that font for the charset step to apply.
            FontAttributes font = reader.document.getHeader().getFont(token.param);
            if (font != null) {
                // Only the font's charset picks the run charset. Values 128, 129, 134 and 136 set
                // charset 3, and values 177 to 181 set charset 2. Any other value, or a font
                // number the header does not know, leaves the run charset unchanged.
                switch (font.getCharset()) {
                    case 128: // SHIFTJIS_CHARSET 
                    case 129: // HANGEUL_CHARSET 
                    case 134: // GB2312_CHARSET 
                    case 136: // CHINESEBIG5_CHARSET 
                        reader.currentChar.setCharset(3);
                        break;

                    case 177: // HEBREW_CHARSET 
                    case 178: // ARABIC_CHARSET 
                    case 179:
                    case 180:
                    case 181:
                        reader.currentChar.setCharset(2);
                        break;

                    default:
                        break;
                }
            }
            // Left-to-right runs write font slots 0, 1 and 3, with slot 0 written again after slot
            // 1. Right-to-left runs write only slot 2. The bold, italic and size controls use the
            // same split.
            if (reader.currentChar.getLtr().getValue()) {
                // Inside a font-table entry, each of these calls only stores the entry number, so
                // all four store the same value.
                RtfReader.applyFont(reader, token, 0);
                RtfReader.applyFont(reader, token, 1);
                RtfReader.applyFont(reader, token, 0);
                RtfReader.applyFont(reader, token, 3);
            } else
                RtfReader.applyFont(reader, token, 2);
        }
    }
    /**
     * Sets or clears hidden text with the same rule as all caps: no parameter or a nonzero one
     * means on, only 0 means off.
     */
    private static class RtfHiddenControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Note if we get \hidden w/o value, it is \hidden1.
            boolean b = (token.type == 4 || token.param != 0);
            // Writes only on a change, and mirrors the value onto the current character element
            // when there is one.
            if (reader.currentChar.getHidden().getValue() != b) {
                reader.currentChar.getHidden().setValue(b);
                ElementChar level = reader.getTargetChar();
                if (level != null)
                    level.getHidden().setValue(b);
            }
        }
    }
    private static class RtfBidiBoldControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Bold slot 2 changes only while the current run is left-to-right; otherwise the word
            // has no effect.
            if (reader.currentChar.getLtr().getValue())
                RtfReader.bold(token, reader, 2);
        }
    }
    private static class RtfBoldControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Left-to-right runs set bold slots 0 and 3; right-to-left runs set only slot 2.
            if (reader.currentChar.getLtr().getValue()) {
                RtfReader.bold(token, reader, 0);
                RtfReader.bold(token, reader, 3);
            } else
                RtfReader.bold(token, reader, 2);
        }
    }
    private static class RtfBorderColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Border property controls act on the border chosen by the last border selector; while
            // none is chosen they are ignored. The colour index is resolved with the second
            // argument true, while the paragraph and cell colour controls pass false.
            if (reader.border != null)
                reader.border.getColor().setValue(reader.getDocHeader().getColor(token.param, true));
        }
    }
    private static class RtfBorderWidthControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The width is stored exactly as the token value, with no unit conversion.
            if (reader.border != null)
                reader.border.setWidth(token.param);
        }
    }
    private static class RtfBorderNoneControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Each border style word stores one style number, here 12. A later style word on the
            // same border overwrites it.
            if (reader.border != null)
                reader.border.setType(12);
        }
    }
    private static class RtfBorderTripleControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(8);
        }
    }
    private static class RtfBorderDoubleThickControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(2);
        }
    }
    private static class RtfBorderShadowedControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Shadow is a separate flag, so it combines with whatever style number the border
            // already has.
            if (reader.border != null)
                reader.border.setShadow(true);
        }
    }
    private static class RtfBorderSingleControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(1);
        }
    }
    private static class RtfBorderOutsetControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(7);
        }
    }
    private static class RtfBorderInsetControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(6);
        }
    }
    private static class RtfBorderHairthinControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(5);
        }
    }
    private static class RtfBorderDotControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(9);
        }
    }
    private static class RtfBorderDoubleControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(4);
        }
    }
    private static class RtfBorderDashSmControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(10);
        }
    }
    private static class RtfBorderDashControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.border != null)
                reader.border.setType(11);
        }
    }
    private static class RtfBorderParaTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Only chooses the paragraph's top border as the target of the following border
            // property words; no border value changes here.
            reader.setBorder(reader.getTargetPara().getProps().getBorder().getTop());
        }
    }
    private static class RtfBorderParaRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Chooses the paragraph's right border as the target of the following border property
            // words.
            reader.setBorder(reader.getTargetPara().getProps().getBorder().getRight());
        }
    }
    private static class RtfBorderParaLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Chooses the paragraph's left border as the target of the following border property
            // words.
            reader.setBorder(reader.getTargetPara().getProps().getBorder().getLeft());
        }
    }
    private static class RtfBorderParaBottomControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Chooses the paragraph's bottom border as the target of the following border property
            // words.
            reader.setBorder(reader.getTargetPara().getProps().getBorder().getBottom());
        }
    }
    private static class RtfBorderPageBottomControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Page borders live on the header's section rather than on a paragraph, so later
            // border words edit the section border.
            reader.setBorder(reader.getDocHeader().getSection().getBorder().getBottom());
        }
    }
    private static class RtfBorderPageRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.setBorder(reader.getDocHeader().getSection().getBorder().getRight());
        }
    }
    private static class RtfBorderPageTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.setBorder(reader.getDocHeader().getSection().getBorder().getTop());
        }
    }
    private static class RtfBorderPageLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.setBorder(reader.getDocHeader().getSection().getBorder().getLeft());
        }
    }
    private static class RtfBorderSpacingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The spacing is stored as the token value, and only when a border has been chosen.
            if (reader.border != null)
                reader.border.setSpace(token.param);
        }
    }
    private static class RtfParaPatDarkDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Paragraph patterns are numbered 1 to 6 for horizontal, vertical, forward diagonal,
            // back diagonal, cross and diagonal cross. The dark forms add 6, so dark diagonal
            // cross is 6 + 6 = 12.
            reader.getTargetPara().getProps().getBackground().setBackPattern(12);
        }
    }
    private static class RtfParaPatDarkCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(11);
        }
    }
    private static class RtfParaPatDarkBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(10);
        }
    }
    private static class RtfParaPatDarkFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(9);
        }
    }
    private static class RtfParaPatDarkVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(8);
        }
    }
    private static class RtfParaPatDarkHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(7);
        }
    }
    private static class RtfParaPatDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(6);
        }
    }
    private static class RtfParaPatCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(5);
        }
    }
    private static class RtfParaPatBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(4);
        }
    }
    private static class RtfParaPatFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(3);
        }
    }
    private static class RtfParaPatVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(2);
        }
    }
    private static class RtfParaPatHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().setBackPattern(1);
        }
    }
    private static class RtfParaBackColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The background colour and the pattern fill colour below are separate properties on
            // the same background, so setting one leaves the other unchanged.
            reader.getTargetPara().getProps().getBackground().getColorBackground().getRgbProperty().setValue(reader.getDocHeader().getColor(token.param, false));
        }
    }
    private static class RtfParaFillColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTargetPara().getProps().getBackground().getColorPattern().getRgbProperty().setValue(reader.getDocHeader().getColor(token.param, false));
        }
    }
    private static class RtfParaShadingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The shading percent is stored as the token value with no scaling.
            reader.getTargetPara().getProps().getBackground().setShadingPercent(token.param);
        }
    }
    private static class RtfCellPatDarkDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Cell patterns use the same numbering as paragraph patterns: 1 to 6 for the light
            // forms, plus 6 for the dark ones, so 12 here.
            reader.currentCell().getProps().getBackground().setBackPattern(12);
        }
    }
    private static class RtfCellPatDarkCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(11);
        }
    }
    private static class RtfCellPatDarkBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(10);
        }
    }
    private static class RtfCellPatDarkFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(9);
        }
    }
    private static class RtfCellPatDarkVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(8);
        }
    }
    private static class RtfCellPatDarkHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(7);
        }
    }
    private static class RtfCellPatDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(6);
        }
    }
    private static class RtfCellPatCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(5);
        }
    }
    private static class RtfCellPatBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(4);
        }
    }
    private static class RtfCellPatFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(3);
        }
    }
    private static class RtfCellPatVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(2);
        }
    }
    private static class RtfCellPatHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(1);
        }
    }
    /**
     * The cell shading, colour and padding controls address currentCell, which follows the cell
     * marks already read. The width, border, alignment and merge controls address getRowCell,
     * which follows cellx.
     */
    private static class RtfCellBackColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Sets the cell background colour, separate from the cell pattern fill colour below.
            reader.currentCell().getProps().getBackground().getColorBackground().getRgbProperty().setValue(reader.getDocHeader().getColor(token.param, false));
        }
    }
    private static class RtfCellFillColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().getColorPattern().getRgbProperty().setValue(reader.getDocHeader().getColor(token.param, false));
        }
    }
    private static class RtfCellShadingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The cell shading percent is stored as the token value with no scaling.
            reader.currentCell().getProps().getBackground().setShadingPercent(token.param);
        }
    }
    private static class RtfCellPaddingTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Cell padding goes on the current cell only, unlike the row padding words, which
            // write to the table properties.
            reader.currentCell().getProps().setPadding(null, token.param, null, null);
        }
    }
    private static class RtfCellPaddingRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().setPadding(null, null, token.param, null);
        }
    }
    private static class RtfCellPaddingLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().setPadding(token.param, null, null, null);
        }
    }
    private static class RtfCellPaddingBottomControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().setPadding(null, null, null, token.param);
        }
    }
    private static class RtfTableRightAlignControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Table alignment is stored as a single letter: 'r', 'l' or 'c'.
            reader.getTableProps().getAlignment().setValue('r');
        }
    }
    private static class RtfTableLeftAlignControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTableProps().getAlignment().setValue('l');
        }
    }
    private static class RtfTableCenterAlignControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTableProps().getAlignment().setValue('c');
        }
    }
    private static class RtfTableCellSpacingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The spacing type is set to 'd' before the width, and both go on the current table's
            // properties, not the row.
            reader.currentTable().getProps().getCellSpacing().getType().setValue('d');
            reader.currentTable().getProps().getCellSpacing().getWidth().setValue(token.param);
        }
    }
    private static class RtfTableHeightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The row height is stored as the token value on the current row.
            reader.currentRow().getProps().getHeight().setValue(token.param);
        }
    }
    private static class RtfTableRowPadTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Row padding is written to the current table properties, not the current row, so it
            // serves as the table-wide default.
            reader.getTableProps().setPadding(null, token.param, null, null);
        }
    }
    private static class RtfTableRowPadRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTableProps().setPadding(null, null, token.param, null);
        }
    }
    private static class RtfTableRowPadLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.getTableProps().setPadding(token.param, null, null, null);
        }
    }

    private DequeList addColumn;
    private DequeList addStyle;
    private ElementPara addTab;
    private ElementChar adjustFromRtf;
    private ElementRow assign;
    private ElementSection bodyGetLast;
    private int bodyRemoveLast = -1;
    private int clear = -1;
    private Border equals;
    private int exists;
    private int getBasedOn;
    private ArrayList getBidi;
    private String getBody;
    /**
     * alignment of the next tab stop.
     */
    private char tabAlignment = 'l';
    /**
     * leader character of the next tab stop.
     */
    private char tabLeader = ' ';
    private boolean getCell = false;
    /**
     * Row bottom padding joins the other three sides on the table props.
     */
    private static class RtfTableRowPadBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getTableProps().setPadding(null, null, null, token.param);
        }
    }
    /**
     * cellx subtracts this margin and the widths of earlier cells from each right edge, so trleft
     * must come before the row's cellx controls.
     */
    private static class RtfTableLeftMarginControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getTableProps().getLeftMargin().getWidth().setValue(token.param);
        }
    }
    private static class RtfTableKeepFollowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Unlike the keep-together control, keep-with-next is set on the row without checking
            // hasTablePos().
            driver.currentRow().getProps().getKeepWithNext().setValue(true);
        }
    }
    private static class RtfDocTableKeepFollowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Turns off breaking of wrapped tables on the document header; the parameter is not
            // used.
            driver.getDocHeader().setBreakWrappedTables(false);
        }
    }
    private static class RtfTableKeepControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Keep-together is recorded on the row only when hasTablePos() is true; otherwise the
            // token has no effect.
            if (driver.hasTablePos())
                driver.currentRow().getProps().getKeepTogether().setValue(true);
        }
    }
    /**
     * Marks the row being filled as a header row.
     */
    private static class RtfTableHeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.currentRow().getIsHeader().setValue(true);
        }
    }
    private static class RtfTableRowBorderVertControl implements RtfControl {
        /**
         * Selects the table's inner vertical border as the target that the following border
         * controls edit within setBorder's countdown.
         */
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Each row border control passes the matching border of the table props to _assert;
            // the token itself is not used.
            driver.setBorder(driver.getTableProps().getBorder().getVertical());
        }
    }
    private static class RtfTableRowBorderTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getTableProps().getBorder().getTop());
        }
    }
    private static class RtfTableRowBorderRightControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getTableProps().getBorder().getRight());
        }
    }
    private static class RtfTableRowBorderLeftControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getTableProps().getBorder().getLeft());
        }
    }
    private static class RtfTableRowBorderHorzControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getTableProps().getBorder().getHorizontal());
        }
    }
    private static class RtfTableRowBorderBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getTableProps().getBorder().getBottom());
        }
    }
    private static class RtfTableRowAutoFitControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Any non-zero parameter turns auto-fit on; only 0 turns it off.
            driver.getTableProps().getIsAutoFit().setValue(token.param != 0);
        }
    }
    /**
     * trwWidthB and trwWidthA store the row's before and after values unchanged.
     */
    private static class RtfTableRowWidthBControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.currentRow().getProps().setTwipsBefore(token.param);
        }
    }
    private static class RtfTableRowWidthAControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.currentRow().getProps().setTwipsAfter(token.param);
        }
    }
    private static class RtfTableRowWidthUnitsControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // When hasTablePos() is true, the units go to the row's width and, for the first row
            // only, to the table's width too. Otherwise only the table props are updated, and
            // nothing happens if there are none.
            if (driver.hasTablePos()) {
                driver.currentRow().getProps().getWidth().setRtfType(token.param);
                if (driver.currentTable().getNumRows() == 1)
                    driver.getTableProps().getWidth().setRtfType(token.param);
            } else {
                ElementTableProps props = driver.getTableProps();
                if (props != null)
                    props.getWidth().setRtfType(token.param);
            }
        }
    }
    private static class RtfTableRowWidthControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The row width is ignored entirely while getHandlerStyle() returns non-null.
            if (driver.getHandlerStyle() != null)
                return;
            driver.currentRow().getProps().getWidth().getWidth().setValue(token.param);
            // Only the first row's width is copied to the table props. Later rows change just
            // their own width.
            if (driver.currentTable().getNumRows() == 1)
                driver.getTableProps().getWidth().getWidth().setValue(token.param);
        }
    }
    /**
     * cellx later keeps this value unless it is zero or the width type is 'd'.
     */
    private static class RtfTableCellWidthControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getWidth().getWidth().setValue(token.param);
        }
    }
    /**
     * The five cltx controls store direction codes 5, 4, 2, 0 and 1 on the cell being defined.
     */
    private static class RtfCellFlowTbLrVControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getTextDirection().setDirection(5);
        }
    }
    private static class RtfCellFlowTbLrControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getTextDirection().setDirection(4);
        }
    }
    private static class RtfCellFlowLrTbVControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getTextDirection().setDirection(2);
        }
    }
    private static class RtfCellFlowLrTbControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getTextDirection().setDirection(0);
        }
    }
    private static class RtfCellFlowBtLrControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getTextDirection().setDirection(1);
        }
    }
    /**
     * The vertical alignment letters 't', 'c' and 'b' go to the cell being defined.
     */
    private static class RtfTableCellAlignTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getVerticalAlignment().setValue('t');
        }
    }
    private static class RtfTableCellAlignCenterControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getVerticalAlignment().setValue('c');
        }
    }
    private static class RtfTableCellAlignBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getVerticalAlignment().setValue('b');
        }
    }
    /**
     * setRtfType receives the raw parameter for the cell being defined.
     */
    private static class RtfTableCellWidthUnitsControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getRowCell().getProps().getWidth().setRtfType(token.param);
        }
    }
    private static class RtfTableCellBorderTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Each cell border control passes the matching border of the current cell's props to
            // _assert; the token itself is not used.
            driver.setBorder(driver.getRowCell().getProps().getBorder().getTop());
        }
    }
    private static class RtfTableCellBorderRightControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getRowCell().getProps().getBorder().getRight());
        }
    }
    private static class RtfTableCellBorderLeftControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getRowCell().getProps().getBorder().getLeft());
        }
    }
    private static class RtfTableCellBorderBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.setBorder(driver.getRowCell().getProps().getBorder().getBottom());
        }
    }
    private static class RtfTablePosVertPageControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Every positioning and padding control calls adjustAbsPosition() before writing to
            // currentTable(). New controls in this group should keep that order.
            driver.adjustAbsPosition();
            driver.currentTable().getPositionVerticalRelative().setValue((byte) 2);
        }
    }
    private static class RtfTablePosVertParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().getPositionVerticalRelative().setValue((byte) 20);
        }
    }
    private static class RtfTablePosVertMarginControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().getPositionVerticalRelative().setValue((byte) 1);
        }
    }
    /**
     * tposy and tposx store their offsets as given, after the table is flagged as positioned.
     */
    private static class RtfTablePosYControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().getTop().setValue(token.param);
        }
    }
    private static class RtfTablePosXControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().getLeft().setValue(token.param);
        }
    }
    private static class RtfTablePosHorizPageControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().getPositionHorizontalRelative().setValue((byte) 2);
        }
    }
    private static class RtfTablePosHorizMarginControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().getPositionHorizontalRelative().setValue((byte) 1);
        }
    }
    private static class RtfTablePosHorizColControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().getPositionHorizontalRelative().setValue((byte) 10);
        }
    }
    /**
     * Absolute table padding is stored on the table itself, apart from the padding kept in its
     * props.
     */
    private static class RtfTablePadTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().setPadTop(token.param);
        }
    }
    private static class RtfTablePadRightControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().setPadRight(token.param);
        }
    }
    private static class RtfTablePadLeftControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            DebugTrace.trace();
            driver.adjustAbsPosition();
            driver.currentTable().setPadLeft(token.param);
        }
    }
    private static class RtfTablePadBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
            driver.currentTable().setPadBottom(token.param);
        }
    }
    /**
     * The offset-style variants only flag the table as positioned; their parameter is not stored.
     */
    private static class RtfPosTableControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.adjustAbsPosition();
        }
    }
    private static class RtfLtrRowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The row direction is recorded only when hasTablePos() is true; the left-to-right and
            // right-to-left controls share this rule.
            if (driver.hasTablePos())
                driver.currentTable().getProps().getLtr().setValue(true);
        }
    }
    private static class RtfRtlRowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            if (driver.hasTablePos())
                driver.currentTable().getProps().getLtr().setValue(false);
        }
    }
    private static class RtfCellMergeVert implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Marks the cell as a merge continuation and drops whatever content it has collected
            // so far.
            driver.getRowCell().setLastVertMerged(true);
            driver.getRowCell().getBody().clear();
        }
    }
    private static class RtfCellMergeVertFirst implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The first cell of a vertical merge starts with a merge count of 1.
            driver.getRowCell().setNumVertMerged(1);
        }
    }
    private static class RtfTableCellEndDefControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // getRowCell creates missing cells, so cellx works even without earlier cell
            // definitions.
            ElementCell cell = driver.getRowCell();
            int left = driver.currentTable().getProps().getLeftMargin().getWidthTwips();
            // The walk stops at the current cell, so only cells listed before it add to left; if
            // the cell is not in the list, every listed cell is summed.
            for (Iterator iterator = driver.currentRow().listIterator(); iterator.hasNext(); ) {
                ElementCell cell1 = (ElementCell) iterator.next();
                if (cell == cell1)
                    break;
                left += cell1.getProps().getWidth().getWidthTwips();
            }

            // token.value is the cell's right edge in twips, and left is the table's left margin
            // plus the widths of the cells before this one, so the difference is this cell's width
            // and must be positive. Example: a margin of 108 and earlier cells of 1440 and 2000
            // give left 3548; a right edge of 5000 then yields a width of 1452.
            AssertException._assert(token.param - left > 0);
            // An explicit width is kept unless it is zero or its type is 'd'. The twips width on
            // the next line is always replaced by the edge-derived value.
            if ((cell.getProps().getWidth().getWidth().getValue() == 0) || (cell.getProps().getWidth().getType().getValue() == 'd'))
                cell.getProps().getWidth().getWidth().setValue(token.param - left);
            cell.getProps().getWidth().setWidthTwips(token.param - left);
            // Called only after both widths are stored for this cell.
            driver.nextRow();
        }
    }
    private static class RtfTableDataControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // When hasTablePos() is false, endTable() runs first and the level is then forced to 1.
            // resetRow() runs in either case.
            if (!driver.hasTablePos()) {
                driver.endTable();
                driver.currentTable().setLevel(1);
            }
            driver.resetRow();
        }
    }
    private static class RtfTableLevelControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Values of zero or below are ignored entirely and do not clear the pending flag.
            if (token.param <= 0)
                return;
            driver.tokenizer.setPending(false);
            // endTable() runs only when moving from one non-zero level to a different one. Setting
            // the first level just records it, and repeating the current level does nothing.
            if (driver.currentTable().getLevel() != token.param) {
                if (driver.currentTable().getLevel() != 0)
                    driver.endTable();
                driver.currentTable().setLevel(token.param);
            }
        }
    }
    private static class RtfIsTableControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The pending flag is cleared on every such token, before hasTablePos() is checked.
            driver.tokenizer.setPending(false);
            if (!driver.hasTablePos()) {
                // The field is read before endTable() runs, so row is the row that was current
                // before that call. Its cell properties are then copied onto the row returned by
                // currentRow().
                ElementRow row = driver.lastRow;
                driver.endTable();
                if (row != null) {
                    // currentRow now reads the position that endTable just pushed.
                    ElementRow row1 = driver.currentRow();
                    if (row1 != null) {
                        // copy the previous row's cell properties onto the new row
                        for (int i = 0; i < row.getNumCells(); i++) {
                            ElementCell cell;
                            // The target row grows to at least as many cells as the source row.
                            // Any extra cells it already had are left untouched.
                            if (row1.getNumCells() > i)
                                cell = row1.getCell(i);
                            else {
                                cell = new ElementCell();
                                row1.addCell(cell);
                            }
                            cell.getProps().assign(row.getCell(i).getProps(), Property.MODE_ASSIGN);
                        } // end for i
                    }
                }
            }
        }
    }
    private static class RtfCellBreakControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Only the control word "cell" resets the level to 1. Other names routed here keep the
            // current nesting level.
            if (token.text.equals("cell"))
                driver.currentTable().setLevel(1);
            // A vertically merged continuation cell has its content cleared here as well as when
            // the merge flag was set. Text read between the two is therefore dropped.
            if (driver.currentCell().isLastVertMerged()) {
                driver.currentCell().getBody().clear();
            } else {
                // getLastElement() is read again after the first removeLastElement(), so the second
                // call happens only if the type then reads 6.
                if ((driver.getBodyList().size() > 2) && (driver.getLastElement().getType() == Element.TYPE_CHAR)) {
                    driver.removeLastElement();
                    if (driver.getLastElement().getType() == Element.TYPE_PARA)
                        driver.removeLastElement();
                }
                // The trace fires for an empty cell body before it is normalised.
                DebugTrace.traceIf(driver.currentCell().getBody().size() == 0);
                ElementList body = driver.currentCell().getBody();
                // Bodies of up to two elements are normalised. An empty body first gets
                // addBaseParagraph(false). A first element of type 6 is then treated as an ElementPara,
                // with its leading zeroed and collapsing turned off.
                if (body.size() <= 2) {
                    if (body.size() == 0)
                        driver.addBaseParagraph(false);
                    Element element = body.getFirstElement();
                    if (element.getType() == Element.TYPE_PARA) {
                        ((ElementPara) element).setLeading(0);
                        ((ElementPara) element).setCollapsed(false);
                    }
                }
            }
            // Runs for both merged and unmerged cells, after the body has been cleared or
            // normalised.
            driver.nextCell();
            // addBaseParagraph(true) is skipped for cells that have a vertical merge parent.
            if (driver.currentCell().getVertMergeParent() == null) {
                driver.addBaseParagraph(true);
            }
        }
    }
    /**
     * The row number is stored as the row band.
     */
    private static class RtfRowNumberControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.currentRow().setRowBand(token.param);
        }
    }
    private static class RtfEndRowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // initDefaults(true) is always applied before endRow() is called at the end of a row.
            driver.initDefaults(true);
            driver.endRow();
        }
    }
    private static class RtfNewParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The pending flag is cleared before addBaseParagraph(false) handles the paragraph break.
            driver.tokenizer.setPending(false);
            driver.addBaseParagraph(false);
        }
    }
    /**
     * A line break stays inside the paragraph as an end-of-line element.
     */
    private static class RtfNewLineControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.addElement(new ElementEoln(1));
        }
    }
    private static class RtfLtrParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Paragraph-level controls do nothing when getLatin() returns null, rather than
            // failing.
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getBidi().setValue(false);
        }
    }
    /**
     * rtlpar sets the paragraph bidi flag, which changes how ri and li combine into the first-line
     * indent.
     */
    private static class RtfRtlParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getBidi().setValue(true);
        }
    }
    private static class RtfTabSetControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // A non-null header takes the tab position as a single tab. Otherwise the tab goes
            // onto the current paragraph's tab list, using the pending alignment and leader.
            ParaSubList header = driver.getHandlerSubList();
            if (header != null) {
                // In the header case the method returns before the reset below, so an alignment or
                // leader set before this tab stays pending for the next one.
                header.getTab().setSingleTab(token.param);
                return;
            }
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getTabs().addTab(token.param, driver.tabAlignment, driver.tabLeader);
            // Alignment and leader apply to one tab stop only. They fall back to 'l' and ' ' once
            // the stop is handled, even when there is no paragraph to add it to.
            driver.tabAlignment = 'l';
            driver.tabLeader = ' ';
        }
    }
    /**
     * The leader and alignment wait in tabLeader and tabAlignment until the next tx uses and
     * resets them.
     */
    private static class RtfTabUnderLeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.tabLeader = '_';
        }
    }
    private static class RtfTabHyphenLeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.tabLeader = '-';
        }
    }
    private static class RtfTabDotLeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.tabLeader = '.';
        }
    }
    private static class RtfTabRightAlignControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.tabAlignment = 'r';
        }
    }
    private static class RtfTabCenterAlignControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.tabAlignment = 'c';
        }
    }
    /**
     * The keep and break flags go on the target paragraph, which may be created when none exists.
     */
    private static class RtfPageBreakBeforeControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getPageBreakBefore().setValue(true);
        }
    }
    private static class RtfKeepNextControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getKeepWithNext().setValue(true);
        }
    }
    private static class RtfKeepControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getKeepTogether().setValue(true);
        }
    }
    /**
     * nowidctlpar and widctlpar write the same widow flag, with false and true.
     */
    private static class RtfWidowsOffControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getWidows().setValue(false);
        }
    }
    private static class RtfWidowsParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getWidows().setValue(true);
        }
    }
    private static class RtfSpaceMultControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null) {
                if (token.param == 1) {    // force it to line spacing.
                    para.getProps().getSpacing().getLineRule().setValue(0);
                    // Only an unset line value gets the default 240, and it is stored with
                    // setValueNoDirty rather than setValue. A line value that is already set is
                    // kept.
                    if (!para.getProps().getSpacing().getLine().isSet())
                        para.getProps().getSpacing().getLine().setValueNoDirty(240);
                } else if (para.getProps().getSpacing().getLineRule().getValue() == 0) {
                    DebugTrace.trace();
                    // Any parameter other than 1 turns a rule of 0 into 1. Other rules are left as
                    // they are.
                    para.getProps().getSpacing().getLineRule().setValue(1);
                }
            }
        }
    }
    private static class RtfSpaceBetweenControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null) {
                // The sign of the parameter selects the rule and its magnitude the line value. For
                // example, -360 stores 360 with rule -1, 360 stores 360 with rule 1, and 0 stores
                // 0 with rule 1.
                para.getProps().getSpacing().getLine().setValue(Math.abs(token.param));
                para.getProps().getSpacing().getLineRule().setValue((token.param < 0 ? -1 : 1));
            }
        }
    }
    /**
     * Space before and after are stored as given.
     */
    private static class RtfSpaceBeforeControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getSpacing().getBefore().setValue(token.param);
        }
    }
    private static class RtfSpaceAfterControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getTargetPara();
            if (para != null)
                para.getProps().getSpacing().getAfter().setValue(token.param);
        }
    }
    private int groupDepth;
    private int skipDepth;
    private int asciiCount = 0;
    private int basedOnLevel;
    private ArrayList pendingBidi;
    private static class RtfParaStyleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getHandlerStyle();
            if (paraStyle != null) {
                paraStyle.setNum(rtfToken.param);
                return;
            }
            // When getItalicByRegion gives no style, a non-null getHeader means the number is
            // ignored.
            if (rtfReader.getHandlerSubList() != null) {
                return;
            }
            // getTargetPara may add a paragraph when the container has none.
            ElementPara elementPara = rtfReader.getTargetPara();
            ParaStyle paraStyle1 = rtfReader.getDocHeader().getStyle(rtfToken.param);
            // A style number missing from the document header is ignored. The paragraph stores the
            // style's name, not its number.
            if (elementPara != null && paraStyle1 != null) {
                elementPara.getProps().getStyle().setValue(paraStyle1.getName());
                rtfReader.mergeStyleProps(elementPara, paraStyle1);
            }
        }
    }
    /**
     * Outside a style entry, ts has no effect.
     */
    private static class RtfParaTableStyleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getHandlerStyle();
            if (paraStyle != null) {
                // Style type 3 is set here and 2 in RtfParaCharStyleControl; both then store the
                // number with setNum.
                paraStyle.setStyleType(3);
                paraStyle.setNum(rtfToken.param);
            }
        }
    }
    private static class RtfParaCharStyleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getHandlerStyle();
            if (paraStyle != null) {
                paraStyle.setStyleType(2);
                paraStyle.setNum(rtfToken.param);
                return;
            }
            ParaStyle paraStyle1 = rtfReader.getDocHeader().getStyle(rtfToken.param);
            // Only a change of name is applied, both to defaultChar and to the char from getLevel
            // when there is one. Repeating the current style does nothing.
            if (paraStyle1 != null && !paraStyle1.getName().equals(rtfReader.currentChar.getStyle().getValue())) {
                rtfReader.currentChar.getStyle().setValue(paraStyle1.getName());
                ElementChar elementChar1 = rtfReader.getTargetChar();
                if (elementChar1 != null) {
                    elementChar1.getStyle().setValue(paraStyle1.getName());
                }
            }
        }
    }
    private static class RtfStyleLinkControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getHandlerStyle();
            if (paraStyle != null) {
                // The link and based-on fields hold the style number as decimal text; for example,
                // value 15 becomes "15".
                paraStyle.getLinkStyle().setValue("" + rtfToken.param);
            }
        }
    }
    private static class RtfDefParaControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.initDefaults(true);
            // Peeking is forced off here, while RtfLevelTextControl turns it on only for its own
            // scan and restores the previous setting.
            rtfReader.tokenizer.setKeepEscapes(false);
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                // The collapsed flag is carried across reset so that it survives it.
                boolean flag = elementPara.isCollapsed();
                elementPara.reset();
                elementPara.setCollapsed(flag);
            }
        }
    }
    private static class RtfColumnBreakControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // A column break is offered to addColumn first, then addBody. Only when both return
            // false is a break element added.
            if (rtfReader.hasTablePos()) {
                DebugTrace.trace();
                return;
            }
            if (rtfReader.hasScopeHandler()) {
                DebugTrace.trace();
                return;
            } else {
                rtfReader.addElement(new ElementBreak(ElementBreak.HARD_COLUMN));
                return;
            }
        }
    }
    private static class RtfPageBreakControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // This uses the same order as the column break; only the added element differs.
            if (rtfReader.hasTablePos()) {
                return;
            }
            if (rtfReader.hasScopeHandler()) {
                DebugTrace.trace();
                return;
            } else {
                rtfReader.addElement(new ElementBreak(ElementBreak.HARD_PAGE));
                return;
            }
        }
    }
    /**
     * Inside a stylesheet entry the level goes to the style's paragraph; otherwise it goes to the
     * target paragraph.
     */
    private static class RtfParaOutlineLevelControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getHandlerStyle();
            if (paraStyle != null) {
                paraStyle.getPara().getOutlineLevel().setValue(rtfToken.param);
                return;
            }
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.getOutlineLevel().setValue(rtfToken.param);
            }
        }
    }
    /**
     * ilvl has no style or list-override branch, unlike ls.
     */
    private static class RtfParaLevelControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.getListLevel().setValue(rtfToken.param);
            }
        }
    }
    private static class RtfListIndexControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getHandlerStyle();
            if (paraStyle != null) {
                paraStyle.getPara().getListIndex().setValue(rtfToken.param);
                // A list index with no level set (-1) implies level 0. An explicit level is left
                // as it is.
                if (paraStyle.getPara().getListLevel().getValue() == -1) {
                    paraStyle.getPara().getListLevel().setValue(0);
                }
                return;
            }
            // Precedence is the style from getItalicByRegion, then the list index from
            // getFontSizeByRegion, then the paragraph from getLatin. Only the first one present is
            // changed.
            ParaListIndex paraListIndex = rtfReader.getHandlerListIndex();
            if (paraListIndex != null) {
                paraListIndex.setIndex(rtfToken.param);
                return;
            }
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.getListIndex().setValue(rtfToken.param);
                if (elementPara.getListLevel().getValue() == -1) {
                    elementPara.getListLevel().setValue(0);
                }
            }
        }
    }
    private static class RtfRightIndentControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                // In bidi paragraphs the right indent is added onto the first-line value already
                // stored rather than recomputing it. The left indent control then leaves the
                // first-line value alone.
                if (elementPara.getProps().getBidi().getValue()) {
                    // Example: a bidi paragraph whose first-line value is 0 gets 360 from ri360.
                    elementPara.getProps().getIndent().getFirst().setValue(elementPara.getProps().getIndent().getFirst().getValue() + rtfToken.param);
                }
                elementPara.getProps().getIndent().getRight().setValue(rtfToken.param);
            }
        }
    }
    private static class RtfLeftIndentControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaSubList paraSubList = rtfReader.getHandlerSubList();
            if (paraSubList != null) {
                // For the sub-list from getHeader no raws are kept, and each left or first indent
                // value is added onto first. Example: from 0, \fi-360 then \li720 give first 360.
                paraSubList.getIndent().getFirst().setValue(paraSubList.getIndent().getFirst().getValue() + rtfToken.param);
                paraSubList.getIndent().getLeft().setValue(rtfToken.param);
                return;
            }
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.setRtfLeftIndent(rtfToken.param);
                // For left-to-right paragraphs the first-line value is absolute: raw first indent
                // plus raw left indent. It is recomputed from both stored raws, so \fi and \li may
                // arrive in either order. Example: \fi-360 and \li720 give first 360 and left 720.
                if (!elementPara.getProps().getBidi().getValue()) {
                    elementPara.getProps().getIndent().getFirst().setValue(elementPara.getRtfFirstIndent() + elementPara.getRtfLeftIndent());
                }
                elementPara.getProps().getIndent().getLeft().setValue(rtfToken.param);
            }
        }
    }
    private static class RtfFirstIndentControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaSubList paraSubList = rtfReader.getHandlerSubList();
            if (paraSubList != null) {
                paraSubList.getIndent().getFirst().setValue(paraSubList.getIndent().getFirst().getValue() + rtfToken.param);
                return;
            }
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                // The value is stored raw, then combined with the raw left indent. Bidi is not
                // checked here, unlike in the left indent control.
                elementPara.setRtfFirstIndent(rtfToken.param);
                // Example: with li720 stored first, fi-360 gives a first-line value of 360.
                elementPara.getProps().getIndent().getFirst().setValue(elementPara.getRtfFirstIndent() + elementPara.getRtfLeftIndent());
            }
        }
    }
    /**
     * The four q keywords store the alignment letters 'r', 'l', 'j' and 'c'.
     */
    private static class RtfFlushRightControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('r');
            }
        }
    }
    private static class RtfFlushLeftControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('l');
            }
        }
    }
    private static class RtfFlushJustifyControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('j');
            }
        }
    }
    private static class RtfFlushCenterControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getTargetPara();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('c');
            }
        }
    }
    private static class RtfFooterPosControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Precondition: section is non-null. The token value is stored unchanged as the footer
            // margin, as the header position control does for the header margin.
            rtfReader.section.getMarginFooter().setValue(rtfToken.param);
        }
    }
    private static class RtfFooterFControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(5);
            // Only the first group for a slot is kept; a later group for the same slot is skipped
            // whole. The other header and footer controls follow the same pattern with their own
            // slot.
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            // initDefaults(true) runs before any header content is read.
            rtfReader.initDefaults(true);
            // The slot gets the builder's header before the builder is pushed, and the builder
            // stays on the stack until the group holding this keyword closes.
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(5, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    private static class RtfFooterRControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Slot 4 is used, or slot 6 when the document has facing pages. Without facing pages
            // this control shares slot 4 with RtfFooterControl, and whichever group comes first is
            // kept.
            int headerType = 4;
            if (rtfReader.getDocHeader().isFacingPages()) {
                headerType = 6;
            }
            PageHeader pageHeader = rtfReader.section.getHeader(headerType);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(headerType, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    private static class RtfFooterLControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(7);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(7, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    private static class RtfFooterControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(4);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(4, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    /**
     * The header margin is stored as given.
     */
    private static class RtfHeaderPosControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.section.getMarginHeader().setValue(rtfToken.param);
        }
    }
    private static class RtfHeaderFControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(1);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(1, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    private static class RtfHeaderRControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Slot 0 is used, or slot 2 with facing pages. Without facing pages it shares slot 0
            // with RtfHeaderControl, and the first group wins.
            int headerType = 0;
            if (rtfReader.getDocHeader().isFacingPages()) {
                headerType = 2;
            }
            PageHeader pageHeader = rtfReader.section.getHeader(headerType);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(headerType, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    private static class RtfHeaderLControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(3);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(3, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    private static class RtfHeaderControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(0);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokenizer.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(0, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }
    /**
     * bkmkend and bkmkstart each push a handler for the rest of their group.
     */
    private static class RtfBookmarkEndControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new MarkEndHandler(rtfReader));
        }
    }
    private static class RtfBookmarkStartControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new BookmarkStartHandler(rtfReader));
        }
    }
    private static class RtfFootnoteControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // The prefix opens two braces, and one closing brace is appended to the captured text.
            ElementUnknown elementUnknown = rtfReader.readUnknownGroup("{\\chftn {\\footnote", rtfToken);
            elementUnknown.append('}');
            // Footnote text goes through addBody, while shape groups and info go through
            // addBodyFirst.
            rtfReader.document.addBody(elementUnknown);
        }
    }
    private static class RtfShpGrpControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementUnknown elementUnknown = rtfReader.readUnknownGroup("{\\shpgrp", rtfToken);
            rtfReader.document.addBodyFirst(elementUnknown);
        }
    }
    /**
     * info is copied raw and placed at the front of the body.
     */
    private static class RtfInfoControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementUnknown elementUnknown = rtfReader.readUnknownGroup("{\\info", rtfToken);
            rtfReader.document.addBodyFirst(elementUnknown);
        }
    }
    /**
     * Precondition: the handler on top of handlers must be an IndexEntryHandler, as
     * RtfXeControl pushes. Anything else fails the cast with a ClassCastException. The italic and
     * bold controls below share this rule.
     */
    private static class RtfXrefXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((IndexEntryHandler) ((CmdHandlers) rtfReader.handlers.peek()).handler).setXref(true);
        }
    }
    private static class RtfItalicXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((IndexEntryHandler) ((CmdHandlers) rtfReader.handlers.peek()).handler).setItalic(true);
        }
    }
    private static class RtfBoldXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((IndexEntryHandler) ((CmdHandlers) rtfReader.handlers.peek()).handler).setBold(true);
        }
    }
    private static class RtfXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // The element from getMarginLeft is made visible only when it is an ElementChar; other
            // element kinds are left as they are.
            Element element = rtfReader.getLastElement();
            if (element instanceof ElementChar) {
                ((ElementChar) element).getHidden().setValue(false);
            }
            rtfReader.addHandler(new IndexEntryHandler(rtfReader));
        }
    }
    /**
     * Precondition: a FieldHandler, as pushed by RtfFieldControl, is on top of handlers. This
     * control sets part 2, and RtfFieldInstControl sets part 1.
     */
    private static class RtfFieldRsltControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((FieldHandler) ((CmdHandlers) rtfReader.handlers.peek()).handler).setFieldPart(2);
        }
    }
    private static class RtfFieldInstControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((FieldHandler) ((CmdHandlers) rtfReader.handlers.peek()).handler).setFieldPart(1);
        }
    }
    /**
     * The handler receives currentChar as it stands at the field keyword.
     */
    private static class RtfFieldControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new FieldHandler(rtfReader, rtfReader.currentChar));
        }
    }
    private static class RtfColorTableControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Table mode stays on for the whole scan and is switched off before getColumns is
            // called.
            rtfReader.tokenizer.setStopAtSemicolon(true);

            // This is the depth at entry. The outer loop keeps reading entries until the token
            // stream's depth drops below it.
            int i = rtfReader.tokenizer.getGroupDepth();
            AssertException._assert(i > 0);
            // The first token after colortbl is read before the loop. An entry that starts with
            // its semicolon therefore ends at once with no component and adds no colour.
            RtfToken rtfToken1 = rtfReader.tokenizer.next();
            while (rtfReader.tokenizer.getGroupDepth() >= i) {
                RgbColor rgbColor = new RgbColor(0, 0, 0);
                boolean flag = false;
                // One entry: components are collected until a type 6 token ends the entry or a
                // type 3 token ends the table. Only type 5 tokens named red, green or blue set a
                // component; other tokens are skipped.
                for (; rtfToken1.type != 6 && rtfToken1.type != 3; rtfToken1 = rtfReader.tokenizer.next()) {

                    if (rtfToken1.type != 5) {
                        continue;
                    }
                    if (rtfToken1.text.equals("red")) {
                        rgbColor.setRed(rtfToken1.param);
                        flag = true;
                        continue;
                    }
                    if (rtfToken1.text.equals("green")) {
                        rgbColor.setGreen(rtfToken1.param);
                        flag = true;
                        continue;
                    }
                    if (rtfToken1.text.equals("blue")) {
                        rgbColor.setBlue(rtfToken1.param);
                        flag = true;
                        continue;
                    }
                }
                // A type 3 token ends the table before any further token is read.
                if (rtfToken1.type == 3) {
                    break;
                }
                // The token after the semicolon starts the next entry.
                rtfToken1 = rtfReader.tokenizer.next();
                // An entry that set none of the three components adds nothing to the header's
                // color list. Components left out of an entry stay 0.
                if (flag) {
                    rtfReader.document.getHeader().addColor(rgbColor);
                }
            }
            rtfReader.tokenizer.setStopAtSemicolon(false);
            // closeGroup pops the State of the colortbl group, whose closing brace this loop
            // consumed.
            rtfReader.closeGroup();
        }
    }
    private static class RtfParaStyleBasedOnControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getHandlerStyle();
            if (paraStyle != null) {
                // the style is looked up by its id (an RTF style's name); a number of no style
                // read before (222, none) leaves it based on nothing
                ParaStyle basedOn = rtfReader.getDocHeader().getStyle(rtfToken.param);
                if (basedOn != null)
                    paraStyle.getBasedOn().setValue(basedOn.getId());
                return;
            } else {
                return;
            }
        }
    }
    /**
     * The handler stays on the stack until the stylesheet group closes.
     */
    private static class RtfStyleTableControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new StyleTableHandler(rtfReader));
        }
    }
    /**
     * Requires a list handler on top, since getHandlerList is dereferenced directly.
     */
    private static class RtfListTemplateIdControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.getHandlerList().setTemplateId(rtfToken.param);
        }
    }
    private static class RtfListNameControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Only a type 4 token directly after the control supplies the name. The rest of the
            // group is skipped whether or not it did.
            RtfToken rtfToken1 = rtfReader.tokenizer.next();
            if (rtfToken1.type == 4) {
                rtfReader.getHandlerList().setName(rtfToken1.text);
            }
            rtfReader.tokenizer.skipGroup();
        }
    }
    /**
     * The level handler is built around the list on top, and its sub-list is what
     * getHandlerSubList gives the level controls.
     */
    private static class RtfListLevelControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new RtfListLevelHandler(rtfReader, rtfReader.getHandlerList()));
        }
    }
    private static class RtfListIdControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // An id goes to the list index from getFontSizeByRegion when there is one, and
            // otherwise to the list from getFontSizeCs.
            ParaListIndex paraListIndex = rtfReader.getHandlerListIndex();
            if (paraListIndex != null) {
                paraListIndex.setId(rtfToken.param);
                return;
            } else {
                rtfReader.getHandlerList().setId(rtfToken.param);
                return;
            }
        }
    }
    private static class RtfListSimpleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // setLegit is called before the type is set; RtfListControl calls it on its own.
            ParaList paraList = rtfReader.getHandlerList();
            paraList.setLegit();
            paraList.setListType(0);
        }
    }
    private static class RtfListHybridControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaList paraList = rtfReader.getHandlerList();
            paraList.setLegit();
            paraList.setListType(2);
        }
    }
    private static class RtfListControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.getHandlerList().setLegit();
        }
    }
    private static class RtfLevelTextControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Peeking mode and the unicode skip count are saved here and restored at the end,
            // because a uc token inside the level text changes the skip count while this scan
            // runs.
            boolean flag = rtfReader.tokenizer.isKeepEscapes();
            rtfReader.tokenizer.setKeepEscapes(true);
            int i = rtfReader.tokenizer.getSkipCount();
            RtfToken rtfToken1 = rtfReader.tokenizer.next();
            StringBuffer stringbuffer = new StringBuffer("");
            int j = 0;
            // The scan ends at a type 6 or type 3 token only while j is zero. A type 2 token
            // raises j and a type 3 token lowers it, so tokens inside nested groups never end it.
            // Only type 1 text is collected.
            for (; j > 0 || rtfToken1.type != 6 && rtfToken1.type != 3; rtfToken1 = rtfReader.tokenizer.next()) {
                if (rtfToken1.type == 5 && rtfToken1.text.equals("uc")) {
                    rtfReader.tokenizer.setSkipCount(rtfToken1.param);
                }
                if (rtfToken1.type == 5 && rtfToken1.text.equals("leveltemplateid")) {
                    rtfReader.getHandlerSubList().setTemplateId(rtfToken1.param);
                }
                if (rtfToken1.type == 1) {
                    stringbuffer.append(rtfToken1.text);
                }
                if (rtfToken1.type == 2) {
                    j++;
                }
                if (rtfToken1.type == 3) {
                    j--;
                }
            }
            // getColumns runs only when the scan stopped on a type 3 token with j at zero. The
            // color table calls it after its loop as well.
            if (rtfToken1.type == 3) {
                rtfReader.closeGroup();
            }
            // The first four collected characters are dropped before parsing. With fewer than
            // four, delete clamps to the length and the buffer ends up empty.
            stringbuffer.delete(0, 4);
            ParaSubList paraSubList = rtfReader.getHandlerSubList();
            if (paraSubList != null) {
                StringBuffer stringbuffer1 = new StringBuffer();
                ArrayList arraylist = new ArrayList();
                int k = 0;
                do {
                    if (k >= stringbuffer.length()) {
                        break;
                    }
                    // A backslash-quote pair followed by two digits is a level placeholder. The
                    // bound k <= length - 4 guarantees that both characters after the pair exist.
                    // Example: \'00.\'01. becomes 1.2. with placeholder positions [0, 2].
                    if (k <= stringbuffer.length() - 4 && stringbuffer.charAt(k) == '\\' && stringbuffer.charAt(k + 1) == '\'') {
                        k += 2;
                        // A non-digit after the pair is kept as the literal escape. Its two
                        // following characters are copied by later passes of this loop and then
                        // decoded as hex further down.
                        if (!Character.isDigit(stringbuffer.charAt(k))) {
                            stringbuffer1.append("\\'");
                        } else {
                            int l = Integer.parseInt(stringbuffer.substring(k, k + 2));
                            k += 2;
                            // Pads with -1 so that placeholder l can be stored at index l even
                            // when levels appear out of order or with gaps. Example: only \'02
                            // gives positions [-1, -1, p].
                            for (; arraylist.size() <= l; arraylist.add(new Integer(-1))) {
                            }
                            // Records where the written level number starts in the output. For l
                            // of 9 or more, the number written takes two characters.
                            arraylist.set(l, new Integer(stringbuffer1.length()));
                            stringbuffer1.append(Integer.toString(l + 1));
                        }
                    } else {
                        stringbuffer1.append(stringbuffer.charAt(k++));
                    }
                } while (true);
                int ai[] = new int[arraylist.size()];
                for (int i1 = 0; i1 < ai.length; i1++) {
                    ai[i1] = ((Integer) arraylist.get(i1)).intValue();
                }

                // The bound is re-evaluated on each pass because every decode shrinks the buffer
                // by three characters. Example: \'e9 becomes the single character with code 0xE9.
                for (int j1 = 0; j1 <= stringbuffer1.length() - 4; j1++) {
                    if (stringbuffer1.substring(j1).startsWith("\\'")) {
                        char c = (char) Integer.parseInt(stringbuffer1.substring(j1 + 2, j1 + 4), 16);
                        stringbuffer1.delete(j1, j1 + 4);
                        stringbuffer1.insert(j1, c);
                    }
                }

                // The decoded text becomes the level's bullet text, and the recorded positions
                // become its number slots.
                paraSubList.setBullet(stringbuffer1.toString());
                paraSubList.setNumbers(ai);
            }
            rtfReader.tokenizer.setSkipCount(i);
            rtfReader.tokenizer.setKeepEscapes(flag);
        }
    }

    /**
     * The column list for this document.
     */
    private DequeList columnList;
    // True if we need to delete the table cell.
    private boolean deleteCells = false;
    /**
     * Mirrors the length passed to tokenizer by the Unicode length tag.
     */
    private int unicodeLength;
    // the current default font (set by deffontNN control word).
    private int defaultFont = 0;
    //  right to left.
    private ArrayList bidiList;
    private boolean cellOpen = false;
    private static class RtfLevelStartAtControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // A null list level means the tag is ignored.
            ParaSubList header = rtf.getHandlerSubList();
            if (header != null)
                header.getStartAt().setValue(token.param);
        }
    }
    private static class RtfLevelNumbersControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            RtfToken rt;
            boolean saveCodes = rtf.tokenizer.isKeepEscapes();

            // Raw-escape mode keeps the escapes in the next token's text so the loop below can
            // parse them. The earlier mode is saved first and put back at the end, so later tokens
            // are read as before.
            rtf.tokenizer.setKeepEscapes(true);
            rt = rtf.tokenizer.next();
            // Only a type 1 token is parsed as level numbers. A type 3 token goes to handleTag so
            // it is not swallowed, and any other type is dropped.
            if (rt.type == 1) {
                ParaSubList header = rtf.getHandlerSubList();
                if (header != null) {
                    // each level number is written as an escaped hex byte
                    int[] numbers = new int[rt.text.length() / 4];
                    int n = 0;
                    // Each entry takes four characters: a two-character prefix, then two hex
                    // digits. A 12-character text holds three entries, with digits at positions 2,
                    // 6 and 10. Digits "01" become 0, because the minus one makes the numbers
                    // zero-based.
                    for (int pos = 2; pos < rt.text.length(); pos += 4)
                        numbers[n++] = Integer.parseInt(rt.text.substring(pos, pos + 2), 16) - 1;
                    header.setNumbers(numbers);
                }
            }
            else if (rt.type == 3)
                rtf.closeGroup();
            rtf.tokenizer.setKeepEscapes(saveCodes);
        }
    }
    /**
     * setRtfNumType receives the raw parameter.
     */
    private static class RtfLevelNumTypeControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            ParaSubList header = rtf.getHandlerSubList();
            if (header != null)
                header.getNumFmt().setRtfNumType(token.param);
        }
    }
    private static class RtfLevelJustifyControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Values 0, 1 and 2 map to 'l', 'c' and 'r'; any other value leaves the justification
            // as it was.
            switch (token.param) {
                case 0:
                    rtf.getHandlerSubList().getJustify().setValue('l');
                    break;
                case 1:
                    rtf.getHandlerSubList().getJustify().setValue('c');
                    break;
                case 2:
                    rtf.getHandlerSubList().getJustify().setValue('r');
                    break;
            }
        }
    }
    /**
     * The level suffix is stored as given.
     */
    private static class RtfLevelFollowControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            ParaSubList header = rtf.getHandlerSubList();
            if (header != null)
                header.getSuffix().setValue(token.param);
        }
    }
    private static class RtfListTableControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.addHandler(new ListGroup(rtf));
        }
    }
    /**
     * Requires a list override handler on top, as listoverride does.
     */
    private static class RtfListOverCountControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerListIndex().setCount(token.param);
        }
    }
    private static class RtfListOverControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerListIndex().setLegit();
        }
    }
    private static class RtfListOverrideTableControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.addHandler(new ListOverrideGroup(rtf));
        }
    }
    private static class RtfFontPanoseControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The panose data is the text of the token that follows the tag.
            RtfToken rt = rtf.tokenizer.next();
            rtf.getHandlerFont().setPanose(rt.text);
        }
    }
    /**
     * The font family, pitch and charset controls require a font-table entry on top, since
     * getHandlerFont is dereferenced directly.
     */
    private static class RtfFontTechControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(7);
        }
    }
    private static class RtfFontSwissControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(4);
        }
    }
    private static class RtfFontScriptnControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(5);
        }
    }
    /**
     * Sets the same family value as RtfFontScriptnControl.
     */
    private static class RtfFontScriptControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(5);
        }
    }
    private static class RtfFontRomanControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(6);
        }
    }
    private static class RtfFontPitchControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setPitch(token.param);
        }
    }
    private static class RtfFontNilControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(8);
        }
    }
    private static class RtfFontModernControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(3);
        }
    }
    private static class RtfFontDecorControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(2);
        }
    }
    private static class RtfFontCharsetControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setCharset(token.param);
            // charsets 0 and 1 use the document codepage.
            if (token.param == 0 || token.param == 1)
                rtf.getHandlerFont().setCodepage(rtf.document.getHeader().getCodepage());
        }
    }
    private static class RtfFontBidiControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getHandlerFont().setFamily(1);
        }
    }
    private static class RtfFontTableControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.addHandler(new FontTableGroup(rtf));
            // Raw escapes are switched off so the font table's text is decoded.
            rtf.tokenizer.setKeepEscapes(false);
        }
    }
    private static class RtfDocVarControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Document variables are read through DocVarGroup only when bit 0x01 of docVarFlags is
            // set; otherwise the group goes to RtfDefaultHandler.
            if ((rtf.flags & 0x01) == 0)
                rtf.addHandler(new RtfDefaultHandler(rtf, true));
            else
                rtf.addHandler(new DocVarGroup(rtf));
        }
    }
    private static class RtfRevisionsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setTrackRevisions(true);
        }
    }
    private static class RtfWidowsDocControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setWidows(true);
        }
    }
    private static class RtfFormShadedControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setFormshade(true);
        }
    }
    private static class RtfFormProtectedControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getFormProt().setValue(true);
        }
    }
    /**
     * landscape and lndscpsxn both set the current section's flag.
     */
    private static class RtfLandscapeControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getLandscape().setValue(true);
        }
    }
    private static class RtfMirrorMarginsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setMirrorMargins(true);
        }
    }
    private static class RtfParallelGutterControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getGutterParallel().setValue(true);
        }
    }
    private static class RtfRightGutterControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getGutterRight().setValue(true);
        }
    }
    private static class RtfTitlePageControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getTitlePage().setValue(true);
        }
    }
    private static class RtfFacingPagesControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setFacingPages(true);
        }
    }
    /**
     * pgnstart and pgnstarts both store the starting page number.
     */
    private static class RtfPageStartNumControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getPageStartNum().setValue(token.param);
        }
    }
    /**
     * gutter and guttersxn both write the section gutter width.
     */
    private static class RtfGutterControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getGutterWidth().setValue(token.param);
        }
    }
    /**
     * The paper size and margin controls write the current section, whether the document or the
     * section form of the keyword is used.
     */
    private static class RtfPaperHeightControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getPaperHeight().setValue(token.param);
        }
    }
    private static class RtfPaperWidthControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getPaperWidth().setValue(token.param);
        }
    }
    private static class RtfMarginTopControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getMarginTop().setValue(token.param);
        }
    }
    private static class RtfMarginRightControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getMarginRight().setValue(token.param);
        }
    }
    private static class RtfMarginLeftControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getMarginLeft().setValue(token.param);
        }
    }
    private static class RtfMarginBottomControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getMarginBottom().setValue(token.param);
        }
    }
    /**
     * pgnrestart and pgncont switch page number restarting on and off.
     */
    private static class RtfPageRestartOnControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getPageRestart().setValue(true);
        }
    }
    private static class RtfPageRestartOffControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getPageRestart().setValue(false);
        }
    }
    /**
     * Held until colno or applyColumns uses it.
     */
    private static class RtfSectColWidthControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.columnWidth = token.param;
        }
    }
    private static class RtfSectColSpaceControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.defaultColumnSpace = token.param;
        }
    }
    /**
     * applyColumns acts only once this is no longer -1.
     */
    private static class RtfSectColNumControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.sectionColumns = token.param;
        }
    }
    private static class RtfSectColOnControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Only a value above 1 adds a column, built from the width and space gathered from
            // earlier tags. Afterwards width falls back to 0 and space to 720, so a column with no
            // width tag of its own gets width 0.
            if (token.param > 1)
                rtf.section.getColumns().addColumn(rtf.columnWidth, rtf.defaultColumnSpace);
            rtf.columnWidth = 0;
            rtf.defaultColumnSpace = 720;
        }
    }
    /**
     * Printer bins are stored as given, for other pages and for the first page.
     */
    private static class RtfPrinterBinControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getPrintBinPages().setValue(token.param);
        }
    }
    private static class RtfPrinterBinFirstControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.getPrintBinFirstPage().setValue(token.param);
        }
    }
    /**
     * Section break kinds: sbknone 0, sbkpage 1, sbkeven 2, sbkodd 3.
     */
    private static class RtfSectionBreakOddControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.setPageBreak(3);
        }
    }
    private static class RtfSectionBreakEvenControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.setPageBreak(2);
        }
    }
    private static class RtfSectionBreakPageControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.setPageBreak(1);
        }
    }
    private static class RtfSectionBreakNoneControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.section.setPageBreak(0);
        }
    }
    private static class RtfSectionDefaultControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {

            // if still in the document's default section, go away.
            if (rtf.section == rtf.getDocHeader().getSection())
                return;

            // Inside a table this tag is ignored and the section keeps its properties.
            if (rtf.hasTablePos())
                return;

            // reset to the document's default section properties.
            rtf.section.assign(rtf.getDocHeader().getSection(), false);
            rtf.section.getColumns().reset();
            rtf.section.getPageRestart().setValue(false);
            rtf.section.setPageBreak(1);
        }
    }
    private static class RtfSectionControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The open paragraph and section are closed before the new section is made, so their
            // content stays with the old one.
            rtf.endParagraph();
            rtf.applyColumns();

            // The new section is added to the document right after it is created, before any of
            // its own tags are read.
            rtf.section = new ElementSection(rtf.section, false);      // create new section based on last one
            // Columns are not inherited from the previous section; they are rebuilt from this
            // section's own column tags.
            rtf.section.getColumns().reset();
            rtf.addElement(rtf.section);
            // -1 marks the column count and width as not yet given for the new section. Space
            // returns to 720, the value the field starts with.
            rtf.sectionColumns = rtf.columnWidth = -1;
            rtf.defaultColumnSpace = 720;
            rtf.deleteCells = false;
            rtf.columnsApplied = false;
        }
    }
    /**
     * ltrdoc and rtldoc set the direction in the header's character props.
     */
    private static class RtfLtrDocControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            DebugTrace.trace();
            rtf.document.getHeader().getCharProps().getLtr().setValue(true);
        }
    }
    private static class RtfRtlDocControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            DebugTrace.trace();
            rtf.document.getHeader().getCharProps().getLtr().setValue(false);
        }
    }
    /**
     * The default tab width is stored as given.
     */
    private static class RtfDefTabControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setDefTab(token.param);
        }
    }
    private static class RtfDefLangFeControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Both the header default and the current character spec are set, so text read from
            // here on uses the new language as well as the document default. updateLanguage
            // follows the change.
            rtf.document.getHeader().getCharProps().getLang().getEastAsia().setValue(LocaleUtils.fromLcid(token.param));
            rtf.currentChar.getLang().getEastAsia().setValue(LocaleUtils.fromLcid(token.param));
            rtf.updateLanguage();
        }
    }
    private static class RtfBidiDefLangControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().getCharProps().getLang().getBidi().setValue(LocaleUtils.fromLcid(token.param));
            rtf.currentChar.getLang().getBidi().setValue(LocaleUtils.fromLcid(token.param));
            rtf.updateLanguage();
        }
    }
    private static class RtfDefLangControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().getCharProps().getLang().getLatin().setValue(LocaleUtils.fromLcid(token.param));
            rtf.currentChar.getLang().getLatin().setValue(LocaleUtils.fromLcid(token.param));
            rtf.updateLanguage();
        }
    }
    private static class RtfDefFontControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.defaultFont = token.param;
        }
    }
    private static class RtfCodepageControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The header codepage set here is what the font charset handler copies into fonts with
            // charset 0 or 1.
            rtf.document.getHeader().setCodepage(token.param);
            rtf.setFontCollection(token.param);
        }
    }
    /**
     * The header charset becomes 0 whatever the parameter.
     */
    private static class RtfCharsetControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setCharset(0);
        }
    }
    /**
     * loch and hich turn codepage decoding off in the tokenizer; dbch turns it back on.
     */
    private static class RtfCharsSbcsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.tokenizer.setUseCodePage(false);
        }
    }
    private static class RtfCharsDbcsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.tokenizer.setUseCodePage(true);
        }
    }
    private static class RtfUnicodeLengthControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The length is kept in both the token source and unicodeLength; the two must change
            // together.
            rtf.tokenizer.setSkipCount(token.param);
            rtf.unicodeLength = token.param;
        }
    }
    private static class RtfRtfControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Only a value of 1 is accepted for this tag.
            AssertException._assert(token.param == 1);
        }
    }
    /**
     * Tracks a table being built and the current cell and row indexes within it.
     */
    private static class TablePos {
        /**
         * The table being built, which is a copy when the position was opened on an existing
         * table.
         */
        private ElementTable table;
        /**
         * Number of cell marks read in the current row; content goes to the cell at this index.
         */
        private int cellIndex;
        /**
         * Index of the cell that the next cell-definition control addresses in the last row; cellx
         * advances it and trowd resets it.
         */
        private int rowIndex;

        TablePos(ElementTable existingTable) {
            // A copy of an existing table is made with ElementTable(existingTable, 3, 0).
            if (existingTable != null)
                table = new ElementTable(existingTable, 3, 0);
            else
                table = new ElementTable();
            // Both paths zero the left and right padding without marking it dirty. They then add
            // one empty row, so getLastRow always has a row to work on.
            table.getProps().setPadding(0, null, null, null);
            table.getProps().setPadding(null, null, 0, null);
            table.addRow(new ElementRow());
            rowIndex = 0;
            cellIndex = 0;
        }

        ElementTable getTable() {
            return table;
        }

        /**
         * The row being filled is always the last one.
         */
        ElementRow getLastRow2() {
            return table.getLastRow();
        }

        ElementCell getCurrentCell() {
            // Missing cells are created first, so the index never runs past the end of the last
            // row.
            ensureCell(cellIndex);
            return table.getLastRow().getCell(cellIndex);
        }

        /**
         * Moves content to the next cell without creating it; getCurrentCell creates the cell when
         * it is first read.
         */
        void nextCell() {
            ++cellIndex;
        }

        int getCellIndex() {
            return cellIndex;
        }

        ElementCell getRowCell() {
            // rowIndex is used as the cell index in the last row, and cells are added up to it.
            ensureCell(rowIndex);
            return table.getLastRow().getCell(rowIndex);
        }

        // adds cells to the last row until it has a cell at index, copying from the row above where it can.
        private void ensureCell(int index) {
            ElementRow row = getLastRow2();
            // One cell is added per pass, so lower missing indexes are filled too. A row with one
            // cell asked for index 3 gains cells 1, 2 and 3.
            while (index >= row.getNumCells()) {
                ElementCell ec;
                // The row above is the second-to-last one; with 3 rows it is row 1. Its cell is
                // copied only when that row has a cell at this index.
                if (getTable().getNumRows() > 1 && getTable().getRow(getTable().getNumRows() - 2).getNumCells() > index) {
                    DebugTrace.trace();
                    ec = new ElementCell(getTable().getRow(getTable().getNumRows() - 2).getCell(index), false, false);
                    clearVertMerge(ec);
                }
                else {
                    // A new cell gets zero left and right padding, matching the table set up in
                    // the constructor.
                    ec = new ElementCell();
                    ec.getProps().setPadding(0, null, null, null);
                    ec.getProps().setPadding(null, null, 0, null);
                }
                row.addCell(ec);
            }
        }

        /**
         * These only move counters. Nothing is checked here, because cells are created on demand
         * when read.
         */
        void resetRow() {
            rowIndex = 0;
        }

        /**
         * Called by cellx after each cell definition.
         */
        void nextRow() {
            ++rowIndex;
        }
    }
}
