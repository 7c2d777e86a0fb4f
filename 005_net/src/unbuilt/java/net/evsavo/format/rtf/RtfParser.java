package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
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
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentParser;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleUtil;
import net.evsavo.xmlreport.EvsavoReports;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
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
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.DocumentContext;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementEoln;
import java.util.HashMap;

/**
 * Reads information from a RTF file.
 */
public class RtfParser implements DocumentParser {
    private static Map handlerCache = null;

    /**
     * Pairs a destination handler with the group depth it was opened at; an entry whose tablePos
     * is set stands for one table level, and the body and element lookups below stop at such
     * entries so content goes into that level's current cell.
     */
    private static class CmdHandlers {
        /**
         * Tokenizer group depth when the entry was made; endGroup ends a plain handler once the
         * depth reads code - 1 or less, so an entry made at depth 3 ends when the depth reads 2.
         */
        int code;
        RtfDestination handler;
        /**
         * Set only for table-level entries; null marks a plain destination that endGroup may end
         * by depth.
         */
        TablePos tablePos;


        /**
         * Entry for a plain destination; tablePos stays null, so endGroup's depth checks apply to
         * it.
         */
        CmdHandlers(int c, RtfDestination h) {
            code = c;
            handler = h;
            tablePos = null;
        }


        /**
         * Entry for a table level: the handler is a fresh RtfFlagDestination built with false, and
         * because tablePos is set, endGroup's depth checks never end or close it.
         */
        CmdHandlers(RtfParser parser, int c, TablePos p) {
            code = c;
            handler = new RtfFlagDestination(parser, false);
            tablePos = p;
        }
    }

    private Document document;
    private ElementDeque bodyStack;
    private ElementDeque commandStack;               // for storing the handler with the target.
    private RtfTokenizer tokenizer;
    /**
     * One TablePos per open table level, innermost last; every push or pop here is matched by a
     * table entry on commandStack through pushTable, popTable and insertTable.
     */
    private ElementDeque tableStack;
    /**
     * Paragraph built in the constructor; its widow control is turned off and rootChar is derived
     * from it.
     */
    private ElementPara bodyPara;
    /**
     * Running character formatting: startBody builds each new body's char element from it, and the
     * bold, italic, font, size and language helpers change it before mirroring the change onto the
     * char from getLevel().
     */
    private ElementChar charState;
    /**
     * Formatting that resetCharProps copies back into charState; the constructor builds it from
     * bodyPara and applyDefaultFont rebuilds it from the header.
     */
    private ElementChar rootChar;
    /**
     * Last row of the most recent top-level table; finishRow fills zero cell widths of the next
     * finished top-level row from it.
     */
    private ElementRow previousRow;
    private ElementSection section;
    /**
     * Column count for applyColumns; -1 means none was given and makes applyColumns return at
     * once.
     */
    private int columnCount = -1;
    private int columnWidth = -1;
    /**
     * Gap between columns when applyColumns splits the page evenly; 720 unless changed.
     */
    private int columnSpacing = 720;
    /**
     * Set on the first real run of applyColumns so the columns are added only once per parser.
     */
    private boolean columnsApplied = false;
    private Border currentBorder;
    private int borderState;
    /**
     * Last value passed to setCodepage2; the constructor starts it at 1252.
     */
    private int codepage;
    private int fontCollectionIndex;
    private int fontIndex = 0;
    /**
     * Bit 0 makes the constructor create wrData.
     */
    private int flags;                               // what to parse for.
    /**
     * Exists only when bit 0 of flags was set; storeWrData writes into it, so that call needs the
     * bit.
     */
    private ArrayList wrData;
    /**
     * Style name that startBody gives a new paragraph with no style of its own; null leaves such
     * paragraphs unstyled.
     */
    private String defaultStyle;
    /**
     * Image resolution, 96 unless the report property default.image.dpi holds a number.
     */
    public int dpi = 96;
    ArrayList list = new ArrayList<>();
    private char modeChar = 'l';
    private char lastModeChar = ' ';
    private boolean pendingFlag = false;
    private boolean activeFlag = false;


    /**
     * Drops the selected border; every border-style control tests currentBorder for null first, so
     * they all do nothing until another border is selected.
     */
    void clearBorder() {
        currentBorder = null;
    }


    /**
     * Sets the current border (the one that is being specified).
     *
     * @param border The border being specified.
     */
    private void resetBorder(Border border) {
        // Selects the border, resets it and sets borderState to 5; the border-style controls write
        // only through currentBorder, so from here on they change this border.
        currentBorder = border;
        currentBorder.reset();
        borderState = 5;
    }


    /**
     * Shortcut to the document header, where the controls look up styles, fonts and colors.
     */
    DocHeader getHeader4() {
        return document.getHeader();
    }


    /**
     * Makes font fontIndex (0 unless changed) the document's default font and rebuilds rootChar
     * from the header. setupHeader(false) runs first; it cannot lead back here, because only the
     * finish path of setupHeader calls this method.
     */
    void applyDefaultFont() {
        setupHeader(false);

        FontAttributes fontAttribute = document.getHeader().getFont(fontIndex);
        if (fontAttribute == null) {
            // No such font: Checks.trap() and return, leaving rootChar and the header fonts as
            // they were.
            Checks.trap();
            return;
        } else
            document.getHeader().getCharProps().getFont().setAllFonts(fontAttribute.getName());
        // rootChar is rebuilt after the font change, so later calls to resetCharProps pick up the
        // new default font.
        rootChar = new ElementChar(document.getHeader());
        getOutlineLevel(rootChar);
    }

    /**
     * Closes font destinations sitting on top of commandStack: each gets onEnd, is popped, and
     * only then gets onGroupEnd. The loop stops at the first entry that is not a font destination,
     * giving a FontTableHandler found there onFinishGroup; an empty stack does nothing.
     */
    public void processCommands() throws RtfException {
        while (commandStack.size() > 0) {
            CmdHandlers ch = (CmdHandlers) commandStack.peekLast();
            if (ch.handler instanceof RtfFontDestination) {
                ch.handler.onEnd();
                commandStack.popLast();
                ch.handler.onGroupEnd();
            } else {
                if (ch.handler instanceof FontTableHandler) {
                    ch.handler.onFinishGroup();
                }
                break;
            }
        }
    }

    /**
     * Keeps WR_DATA values: the bare name appends, while WR_DATA followed by a number stores at
     * that index, padding with empty strings first. Example: with one value stored, WR_DATA3 adds
     * three empty strings and then sets index 3. A suffix that is not a number makes parseInt
     * throw NumberFormatException; names not starting with WR_DATA are ignored.
     */
    void storeWrData(String pName, String pText) {
        if (pName.equals("WR_DATA")) {
            wrData.add(pText);
        } else if (pName.startsWith("WR_DATA")) {
            int i = Integer.parseInt(pName.substring(7));
            while (i >= wrData.size())
                wrData.add("");
            wrData.set(i, pText);
        }
    }


    /**
     * Clear our vertical merge state for a cell.
     */
    private static void clearVertMerge(ElementCell cell) {
        cell.setLastVertMerged(false);
        cell.setVertMergeParent(null);
        cell.setNumVertMerged(0);
    }


    /**
     * Returns true if this is currently in a header/trailer.
     */
    private boolean hasPageHeader() {
        for (int i = commandStack.size() - 1; i >= 0; i--) {
            CmdHandlers ch = (CmdHandlers) commandStack.get(i);
            if (ch.handler instanceof PageHeaderHandler)
                return true;
        }

        return false;
    }


    /**
     * True while at least one table level is open; checkAbsPosition uses it to guard its table
     * calls.
     */
    private boolean hasCommands() {
        return (tableStack.size() > 0);
    }


    /**
     * This and the helpers down to advanceRow all work on the innermost TablePos, so they expect
     * at least one table level to be open.
     */
    private TablePos currentTablePos() {
        return (TablePos) tableStack.peekLast();
    }


    private ElementTable currentTable() {
        return currentTablePos().getTable();
    }


    /**
     * Row being filled: the last row of the innermost table.
     */
    private ElementRow currentRow() {
        return currentTablePos().getLastRow2();
    }


    /**
     * Cell at the current cell index of that row; TablePos adds cells first when the row is too
     * short.
     */
    private ElementCell currentCell() {
        return currentTablePos().getCurrentCell();
    }


    /**
     * Moves the index only; the cell itself is created when next asked for.
     */
    private void advanceCell() {
        currentTablePos().nextCell();
    }


    private int currentCellIndex() {
        return currentTablePos().getCellIndex();
    }


    /**
     * Uses the level's row counter as a cell index into the last row, adding cells as needed.
     */
    private ElementCell rowCell() {
        return currentTablePos().getRowCell();
    }


    private void resetRowPos() {
        currentTablePos().resetRow();
    }


    private void advanceRow() {
        currentTablePos().nextRow();
    }


    /**
     * We finished processing one level of table (we can have multiple levels).
     */
    private void popTable() {
        // The table is popped first; the assert then requires the top of commandStack to be its
        // table entry, so any destination pushed after the table must already be gone.
        tableStack.popLast();
        AssertException._assert(commandStack.size() > 0 && ((CmdHandlers) commandStack.peekLast()).tablePos != null);
        commandStack.popLast();
    }


    /**
     * Inserts a new table level below an existing table.
     */
    private void insertTable(int index, TablePos tablePos) {
        tableStack.add(index, tablePos);
        int ti = index;
        for (int i = 0; i < commandStack.size(); i++) {
            CmdHandlers ch = (CmdHandlers) commandStack.get(i);
            if (ch.tablePos == null)
                continue;
            ti--;
            if (ti < 0) {
                // insert before this one, end is the same
                Checks.trap();
                // The new entry records the current group depth, the same as pushTable.
                commandStack.add(i, new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
                return;
            }
        }

        commandStack.add(new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
    }


    /**
     * Adds the level on both stacks at once so they stay paired for popTable.
     */
    private void pushTable(TablePos tablePos) {
        tableStack.add(tablePos);
        commandStack.add(new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
    }


    /**
     * We finished the last row of the table.
     *
     * @throws RtfException
     */
    private void finishRow() throws RtfException {
        ElementRow lastRow = currentRow();
        // Cells at or after the current index were never filled; for a 5-cell row at index 3 the
        // call deletes 2 cells, leaving 3.
        lastRow.deleteCells(currentCellIndex(), lastRow.getNumCells() - currentCellIndex());

        // Only top-level tables copy widths: a zero-width cell takes both width type and width
        // from the cell at the same position in previousRow, up to the length of the shorter row.
        ElementRow firstRow = previousRow;
        // we do not copy formatting for inner tables.
        if ((firstRow != null) && (currentTable().getLevel() == 1)) {
            for (int c = 0; (c < firstRow.getNumCells()) && (c < lastRow.getNumCells()); c++) {
                ElementCell cellLast = lastRow.getCell(c);
                ElementCell cellFirst = firstRow.getCell(c);
                if (cellLast.getProps().getWidth().getWidth().getValue() == 0) {
                    cellLast.getProps().getWidth().getType().setValue(cellFirst.getProps()
                            .getWidth().getType().getValue());
                    cellLast.getProps().getWidth().getWidth().setValue(cellFirst.getProps().getWidth().getWidth().getValue());
                }
            }
        }
        // Captured before popTable, since popping changes what currentTable() returns; previousRow
        // is updated from this table only when it is top-level.
        ElementTable table = currentTable();
        popTable();
        if (table.getLevel() == 1)
            previousRow = table.getLastRow();

        // A table may not end while a shape destination is on top of commandStack; this throws
        // error 7 with the tokenizer's line and column.
        if ((commandStack.size() > 0) && (((CmdHandlers) commandStack.peekLast()).handler instanceof ShapeHandler))
            throw new RtfException(7,
                    tokenizer.getLineNumber(), tokenizer.getColumnNumber());

        // When this element is a table (type 15) and mergeRows takes the new rows, the finished
        // table is not added on its own and the checks below are skipped.
        Element parent = getMarginLeft();

        // merge two tables if we can.
        if ((parent != null) && (parent.getType() == 15) && ((ElementTable) parent).mergeRows(table))
            table = null;

        // A table that was not merged may not follow a table whose last row still has vertically
        // merged cells, nor end with a cell marked as a merge continuation; either case throws
        // error 6.
        if (table != null) {
            if ((parent != null) && (parent.getType() == 15)) {
                ElementRow parentLastRow = ((ElementTable) parent).getLastRow();
                for (int i = 0; i < parentLastRow.getNumCells(); i++) {
                    if (parentLastRow.getCell(i).getNumVertMerged() > 0)
                        throw new RtfException(6,
                                tokenizer.getLineNumber(), tokenizer.getColumnNumber());
                }
            }

            for (int i = 0; i < lastRow.getNumCells(); i++) {
                if (lastRow.getCell(i).isLastVertMerged())
                    throw new RtfException(6,
                            tokenizer.getLineNumber(), tokenizer.getColumnNumber());
            }

            // add table to body: check tables below this one (in table stack) and add them if needed first.
            for (int i = 0; i < table.getLevel() - 1; i++) {
                // Level i+1 counts as present when tableStack has an entry at index i whose table
                // level is at most i+1; otherwise an empty TablePos of level i+1 is inserted
                // there. Example: a level-3 table with only a level-1 table open keeps index 0 and
                // inserts a level-2 table at index 1.
                if (!(tableStack.size() > i)) {
                    // we don't have a table below?
                } else {
                    ElementTable tableBelow = ((TablePos) tableStack.get(i)).getTable();
                    AssertException._assert(tableBelow.getLevel() >= i + 1);
                    if (tableBelow.getLevel() <= i + 1)
                        continue;
                }
                TablePos pTable = new TablePos(null);
                pTable.getTable().setLevel(i + 1);
                ElementPara para2 = getElementBody();
                // The para from getElementBody takes its format from getListByIndex when that
                // gives one; otherwise it is only marked collapsed.
                ElementPara defParam = getListByIndex();
                if (defParam != null)
                    para2.assign(defParam);       // get initial format from the previous in this table/doc.
                else
                    para2.setCollapsed(true);
                insertTable(i, pTable);
            }
            // Added through addElement, which as a type-15 element leaves the collapsed state of
            // earlier paragraphs alone.
            addElement(table);
        }
        // Content after the table begins in a new collapsed paragraph.
        startBody(true);
    }


    /**
     * We found a new row.
     */
    private void startRow() {
        // When getListLevel has two or more entries, getMarginLeft gives a char (type 3) and the
        // entry before last in getListLevel is a para (type 6), getMarginRight runs twice before
        // the row starts.
        if (getListLevel().size() >= 2)
        {
           if (getMarginLeft().getType() == 3) {
               if (((Element) getListLevel().get(getListLevel().size() -2)).getType() == 6)
               {
                   getMarginRight();
                   getMarginRight();
               }
           }
        }
        // The new level is built from the table getMarginLeft returns when that is a table (type
        // 15); otherwise it starts from an empty table.
        Element parent = getMarginLeft();

        ElementTable by = (parent != null && (parent.getType() == 15)) ? (ElementTable) parent : null;
        TablePos table = new TablePos(by);
        pushTable(table);
        // The new table's level starts at 0; finishRow copies widths and updates previousRow only
        // for level 1.
        currentTable().setLevel(0);
        startBody(true);
    }

    /**
     * Builds an empty document and all parse state; the int is the flags mask. It also fills the
     * shared control table, so a parser is ready for parse() right after construction.
     */
    public RtfParser(int f)
    {
        tokenizer = null;
        document = new Document();
        // add and assign are the names the document and section controls write through: add is
        // this document, and assign starts as the header's section until \sect replaces it.
        add = document;
        document.getHeader().setTemplateFormat(1);
        section = document.getHeader().getSection();
        assign = section;
        bodyStack = new ElementDeque();
        tableStack = new ElementDeque();
        commandStack = new ElementDeque();
        handlerStack = new ElementDeque();
        // bodies holds one State per open group: parse pushes on each group open and endGroup pops
        // on each close.
        bodies = new ElementDeque();
        bodyPara = getElementBody();
        // Widow control starts off on the first paragraph.
        bodyPara.getProps().getWidows().setValue(false);

        // rootChar is built from bodyPara and charState from rootChar, so charState starts with
        // the first paragraph's formatting.
        rootChar = new ElementChar(bodyPara);
        getOutlineLevel(rootChar);
        charState = new ElementChar(rootChar);
        previousRow = null;

        currentBorder = null;
        borderState = 0;
        // The codepage is set directly here because setCodepage2 needs the tokenizer, which parse
        // creates later.
        codepage = 1252;
        fontCollectionIndex = 1;

        // A property value that is not a number makes parseInt throw NumberFormatException out of
        // the constructor.
        String s = EvsavoReports.getProperty("default.image.dpi");
        if ((s != null) && (s.length() > 0))
            dpi = Integer.parseInt(s);

        flags = f;

        // WR_DATA storage exists only when bit 0 of the flags is set.
        if ((flags & 1) != 0)
            wrData = new ArrayList();

        // Builds the static control table on the first construction; later parsers reuse the same
        // map.
        getCharProps();
    }


    /**
     * Copies rootChar into charState with mask 47, the mask every char-format copy in this class
     * uses.
     */
    void resetCharProps() {
        charState.assign(rootChar, 47);
    }


    /**
     * Records the codepage and hands it to the tokenizer; needs the tokenizer, so it works only
     * while parse runs.
     */
    void setCodepage2(int cp) {
        tokenizer.setCodePage(codepage = cp);
    }


    private int currentCodepage() {
        return codepage;
    }


    /**
     * Adds section columns once, when a section exists and columnCount was set. If the section
     * already has columns, one more of columnWidth with no gap is added; otherwise the space
     * between the margins minus the gaps is shared evenly. Example: paper 12240, margins 1800 and
     * 1800, 2 columns, gap 720: (12240 - 3600 - 720) / 2 = 3960 each, integer division dropping
     * any remainder.
     */
    private void applyColumns() {
        if (columnsApplied || (section == null) || (columnCount == -1))
            return;
        columnsApplied = true;
        if (section.getColumns().isColumns())
            section.getColumns().addColumn(columnWidth, 0);
        else {
            int width = (section.getPaperWidth().getValue() - section.getMarginLeft().getValue() -
                    section.getMarginRight().getValue() - ((columnCount - 1) * columnSpacing)) / columnCount;
            for (int i = 0; i < columnCount; i++)
                section.getColumns().addColumn(width, columnSpacing);
        }
    }


    /**
     * Copies the raw characters of the group being read into an ElementUnknown until the tokenizer
     * depth drops below the depth at entry. The character read when the depth drops is not
     * appended, so a closing brace is appended by hand; the assert requires being inside a group.
     */
    private ElementUnknown readUnknown(String name, RtfToken token) throws IOException, RtfException {
        ElementUnknown unknown = new ElementUnknown(1, name);
        int depth = tokenizer.getGroupDepth();
        AssertException._assert(depth > 0);

        int c = tokenizer.readGroupChar();
        while (tokenizer.getGroupDepth() >= depth) {
            unknown.append((char) c);
            c = tokenizer.readGroupChar();
        }
        unknown.append('}');
        getColumns();
        return unknown;
    }


    private void startBody(boolean collapsed) {
        ElementPara para = new ElementPara(getEastAsia(), true);

        // The collapsed flag comes from the caller; finishRow and startRow both pass true.
        para.setCollapsed(collapsed);
        // Apply "DefaultStyle" *only if* no style is set already.
        if ((defaultStyle == null) || para.getProps().getStyle().isSet())
            ;
        else
            para.getProps().getStyle().setValueNoDirty(defaultStyle);

        // getNumVertMerged receives the new para and the header style its style name points to.
        getNumVertMerged(para, getHeader4().getStyle(para.getProps()
                .getStyle().getValue()));

        addElement(para);
        // The char element is built from charState, so text after the paragraph starts with the
        // running formatting.
        addElement(new ElementChar(charState));

        // The codepage follows the font named in charState's ascii slot; an unknown font falls
        // back to 1252.
        FontAttributes fontAttrs = document.getHeader().getFont(charState.getFont().getAscii().getValue());
        if (fontAttrs != null)
            setCodepage2(fontAttrs.getCodepage());
        else
            setCodepage2(1252);  // rtf default codepage
    }


    /**
     * Inside a table, marks it absolutely positioned; an anchor still at 2, the value the
     * page-anchor controls write, becomes 10 (the column value) horizontally and 1 (the margin
     * value) vertically.
     */
    private void checkAbsPosition() {
        if (hasCommands()) {
            currentTable().setAbsPositioned(true);
            if (currentTable().getPositionHorizontalRelative().getValue() == 2)
                currentTable().getPositionHorizontalRelative().setValue((byte) 10);
            if (currentTable().getPositionVerticalRelative().getValue() == 2)
                currentTable().getPositionVerticalRelative().setValue((byte) 1);
        }
    }


    /**
     * Sets bold for one script region. A control without parameter (type 4) means on; with a
     * parameter, 0 means off and any other number on, so \b0 turns bold off. Nothing is written
     * when the value already matches; otherwise the char from getLevel() gets the same value.
     */
    private static void bold(RtfToken token, RtfParser rtfParser, int region) throws RtfException {
        boolean bold = token.type == 4 ? true : token.param != 0;

        if (rtfParser.charState.getBoldByRegion(region).getValue() != bold) {
            rtfParser.charState.getBoldByRegion(region).setValue(bold);
            ElementChar parent = rtfParser.getLevel();
            if (parent != null)
                parent.getBoldByRegion(region).setValue(bold);
        }
    }


    /**
     * Resolves font numbers. Inside a font definition (getFontSize() not null) the number is just
     * recorded on that font. Otherwise the font must exist (assert). When getHeader() gives a
     * ParaSubList the name goes to charState and that sublist's char only, leaving the codepage
     * alone; otherwise the codepage switches to the font's, charState takes the name when it
     * differs or is unset, and the char from getLevel() takes it too.
     */
    private static void applyFont(RtfParser parser, RtfToken token, int region) throws RtfException {
        FontAttributes fontSize = parser.getFontSize();
        if (fontSize != null) {
            fontSize.setNum(token.param);
            return;
        }

        FontAttributes fontAttrs = parser.document.getHeader().getFont(token.param);
        if (fontAttrs == null) {
            AssertException._assert(false);
            return;
        }

        ParaSubList sub = parser.getHeader();
        if (null != sub) {
            parser.charState.getFont().getFont(region).setValue(fontAttrs.getName());
            sub.getChar().getFont().getFont(region).setValue(fontAttrs.getName());
            return;
        }

        parser.setCodepage2(parser.document.getHeader().getFont(token.param).getCodepage());
        if (!parser.charState.getFont().getFont(region).getValue().equals(fontAttrs.getName()) || !parser.charState.getFont().getFont(region).isSet())
            parser.charState.getFont().getFont(region).setValue(fontAttrs.getName());
        ElementChar parent = parser.getLevel();
        if (parent != null)
            parent.getFont().getFont(region).setValue(fontAttrs.getName());
    }


    /**
     * Sets the Latin language from the token number through LocaleUtil.toLocale; when charState
     * has none, the header's language is the one compared against, and the value is written only
     * when it changes, also onto the char from getLevel().
     */
    private static void applyLatinLang(RtfParser parser, RtfToken token) throws RtfException {
        Locale prevLang = parser.charState.getLang().getLatin().getValue();
        if (prevLang == null)
            prevLang = parser.getDocument().getHeader().getCharProps().getLang().getLatin().getValue();
        Locale lang = LocaleUtil.toLocale(token.param);
        if (!prevLang.equals(lang)) {
            parser.charState.getLang().getLatin().setValue(lang);
            ElementChar parent = parser.getLevel();
            if (parent != null)
                parent.getLang().getLatin().setValue(lang);
        }
    }


    /**
     * Same steps as applyLatinLang for the bidirectional language slot.
     */
    private static void applyBidiLang(RtfParser parser, RtfToken token) throws RtfException {
        Locale prevLang = parser.charState.getLang().getBidi().getValue();
        if (prevLang == null)
            prevLang = parser.getDocument().getHeader().getCharProps().getLang().getBidi().getValue();
        Locale lang = LocaleUtil.toLocale(token.param);
        if (!prevLang.equals(lang)) {
            parser.charState.getLang().getBidi().setValue(lang);
            ElementChar parent = parser.getLevel();
            if (parent != null)
                parent.getLang().getBidi().setValue(lang);
        }
    }


    /**
     * Same steps again for the East Asian language slot.
     */
    private static void applyEastAsiaLang(RtfParser parser, RtfToken token) throws RtfException {
        Locale prevLang = parser.charState.getLang().getEastAsia().getValue();
        if (prevLang == null)
            prevLang = parser.getDocument().getHeader().getCharProps().getLang().getEastAsia().getValue();
        Locale lang = LocaleUtil.toLocale(token.param);
        if (!prevLang.equals(lang)) {
            parser.charState.getLang().getEastAsia().setValue(lang);
            ElementChar parent = parser.getLevel();
            if (parent != null)
                parent.getLang().getEastAsia().setValue(lang);
        }
    }


    /**
     * Writes the size without a change check, to charState and to the char from getLevel() when
     * there is one.
     */
    private static void applyFontSize(RtfToken token, RtfParser parser, int region) throws RtfException {
        parser.charState.getFontSizeByRegion(region).setValue(token.param);
        ElementChar parent = parser.getLevel();
        if (parent != null)
            parent.getFontSizeByRegion(region).setValue(token.param);
    }


    /**
     * Italic counterpart of bold(): no parameter or a non-zero one means on, 0 means off, written
     * only on change.
     */
    private static void italic(RtfToken token, RtfParser rtfParser, int region) throws RtfException {
        boolean italic = token.type == 4 ? true : token.param != 0;

        if (rtfParser.charState.getItalicByRegion(region).getValue() != italic) {
            rtfParser.charState.getItalicByRegion(region).setValue(italic);
            ElementChar parent = rtfParser.getLevel();
            if (parent != null)
                parent.getItalicByRegion(region).setValue(italic);
        }
    }



    /**
     * The control table, keyed by the lower case control word.
     */
    private static Map controls = null;
    /**
     * Stack of the pushed group states.
     */
    private net.evsavo.document.ElementDeque bodies;
    /**
     * Contains a stack of command handler objects, which are used to read in and convert specific destinations.
     */
    private net.evsavo.document.ElementDeque handlerStack;
    /**
     * The current paragraph we are in.
     */
    private ElementPara currentPara;
    /**
     * The current character formatting.
     */
    private ElementChar currentChar;
    /**
     * The root section, whose headers/footers are cleaned up at the end.
     */
    private ElementSection rootSection;
    /**
     * The current border we are in, if any.
     */
    private Border border;
    /**
     * If we are in a border, the number of tokens we have left before we end the border.
     */
    private int countdown;
    /**
     * Skip count in effect for the current group.
     */
    private int skipCount;
    private int counter = 0;
    /**
     * Collected pieces of the auto tag data.
     */
    private ArrayList autoTagParts;
    /**
     * Style name given to new paragraphs that have no style set.
     */
    private String defaultStyleName;
    /**
     * Get the document we are loading.
     *
     * @return The document.
     */
    @Override
    public Document getDocument() {
        return document;
    }
    /**
     * Get the tokenizer we are reading.
     *
     * @return The tokenizer.
     */
    public RtfTokenizer getTokenizer() {
        return tokenizer;
    }
    /**
     * Push a handler for the current group depth.
     *
     * @param handler The handler.
     */
    public void pushHandler(RtfDestination handler) throws RtfException {
        // Records the group depth now, so endGroup ends this handler when that group closes.
        handlerStack.add(new CmdHandlers(tokenizer.getGroupDepth(), handler));
    }
    /**
     * Find the innermost handler of the given class.
     *
     * @param handlerClass The class of the handler.
     * @return The handler, or null if none.
     */
    public RtfDestination findHandler(Class handlerClass) {
        // Matches the exact class, not subclasses; the innermost match wins and null means none is
        // open.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.handler.getClass() == handlerClass)
                return handler.handler;
        }
        return null;
    }
    /**
     * Inner interface to the table of controls.
     */
    private interface RtfControl {
        /**
         * One shared instance per control word serves every parser, and none of the
         * implementations has fields: all the state they touch belongs to the parser passed in.
         */
        void apply(RtfParser parser, RtfToken token) throws IOException, RtfException;
    }
    /**
     * Push down state.
     */
    private static class State {
        /**
         * Filled positionally by parse: this slot receives getFontCollectionIndex(), and endGroup
         * hands it back to setCodepage2.
         */
        int fontCollectionIndex;
        /**
         * This slot receives skipCount when the group opens; endGroup restores skipCount and the
         * tokenizer's skip count from it.
         */
        int codepage;
        /**
         * Tokenizer put-bytes flag at group open, restored by endGroup.
         */
        boolean enabled;
        /**
         * Character formatting in effect at group open, compared with currentChar when the group
         * closes.
         */
        ElementChar adjust;
        /**
         * Paragraph current at group open, made current again when the group closes.
         */
        ElementPara para;

        State(int _fontCollectionIndex, int _codepage, boolean _enabled, ElementChar _adjust, ElementPara _para) {
            fontCollectionIndex = _fontCollectionIndex;
            codepage = _codepage;
            enabled = _enabled;
            adjust = _adjust;
            para = _para;
        }
    }
    @Override
    public void parse(InputStream is) throws IOException, RtfException {
        // 0 expects the opening group, 1 expects \rtf1, 2 means the header has been accepted.
        int docState = 0;

        try {
            tokenizer = new RtfTokenizer(is);
            // addFont is the tokenizer alias many controls use to change tokenizer modes.
            addFont = tokenizer;
            tokenizer.setInterpretEscapes(true);

            // Make sure that there is a default body
            currentPara = createPara();
            // A default para and char start the body, so text before any \par has a place to go;
            // prepareChar sets the char up before it is added.
            document.addBody(currentPara);
            currentChar = new ElementChar(currentPara);
            prepareChar(currentChar);
            document.addBody(currentChar);

            // Extract all commands and text
            while (tokenizer.hasNext()) {
                // Check for end of a border
                if (border != null) {
                    // Each token uses up one unit of the border countdown; once it goes negative
                    // the border is dropped.
                    countdown--;
                    if (countdown < 0)
                        border = null;
                }

                // Read the next token
                RtfToken token = tokenizer.next();

                // Pass the token to the handler
                if (handlerStack.size() > 0)
                    ((CmdHandlers) handlerStack.peekLast()).handler.onToken(token);

                // Acts only in states 0 and 1: anything but a group open first, or anything but
                // \rtf with parameter 1 second, is error 5.
                switch (docState) {
                    case 0:
                        if (token.type != 2)
                            throw new RtfException(5, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
                        docState = 1;
                        break;
                    case 1:
                        if ((token.type != 5) || !token.text.equals("rtf") || token.param != 1)
                            throw new RtfException(5, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
                        docState = 2;
                        break;
                }

                // 1 is text, 2 a group open, 3 a group close, 4 and 5 control words without and
                // with a parameter, 6 the entry terminator the color-table and level-text readers
                // stop on.
                switch (token.type) {
                    case 1:
                        // Text goes to the innermost handler when it accepts text; otherwise it is
                        // appended to the text element at the end of the current body, which
                        // getOrAddElement creates when the last element is not text.
                        if (handlerStack.size() > 0) {
                            RtfDestination rtfDestination = ((CmdHandlers) handlerStack.peekLast()).handler;
                            // Send the text to the current destination
                            if (rtfDestination.acceptsText()) {
                                rtfDestination.onText(token);
                                break;
                            }
                        }
                        // else it is text for the body
                        ((ElementText) getOrAddElement(9)).append(token.text);
                        break;


                    case 2:
                        // Saves the state to restore when this group closes; see State for which
                        // value goes in which slot.
                        bodies.pushLast(new State(getFontCollectionIndex(), skipCount, tokenizer.isPutBytes(),
                                new ElementChar(currentChar), getCurrentPara()));

                        // Notify the handler when a group opens directly inside its own group
                        if (handlerStack.size() > 0) {
                            CmdHandlers cmd = (CmdHandlers) handlerStack.peekLast();
                            // A handler hears about a subgroup only when it opens one level below
                            // the handler's own depth; example: code 2 and new depth 3.
                            if (cmd.code + 1 == tokenizer.getGroupDepth())
                                cmd.handler.onSubgroupStart();
                        }
                        break;


                    case 3:
                        endGroup();
                        break;

                    case 4:
                    case 5:
                        // Lookup uses the lower-cased word, so \B and \b reach the same control.
                        RtfControl ctrlObj = (RtfControl) controls.get(token.text.toLowerCase());
                        if (ctrlObj != null)
                            ctrlObj.apply(this, token);
                        else {
                            // If this is unknown and ignorable, skip all its data
                            if (tokenizer.isIgnorable()) {
                                // An unknown word marked ignorable goes to the innermost handler;
                                // if that left the tokenizer shallower than the number of saved
                                // States, endGroup runs to bring them back in step. Without a
                                // handler the tokenizer skips the ignorable data; unknown words
                                // that are not ignorable are dropped.
                                if (handlerStack.size() > 0) {
                                    ((CmdHandlers) handlerStack.peekLast()).handler.handleUnknown(token, tokenizer);
                                    if (tokenizer.getGroupDepth() < bodies.size()) {
                                        endGroup();
                                    }
                                } else
                                    tokenizer.skipIgnorable();
                            } // If ignorable
                        } // If not control

                        break;

                    case 6:
                        // A terminator is body text when no handler is open; otherwise it tells
                        // the innermost handler that an entry finished.
                        if (handlerStack.size() == 0)
                            // it is text for the body
                            ((ElementText) getOrAddElement(9)).append(token.text);
                        else
                            ((CmdHandlers) handlerStack.peekLast()).handler.onFinishGroup();
                        break;

                    default:
                        // Any other token type is error 3.
                        throw new RtfException(3, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
                } // switch

            } // while

            // Finishes header setup even when no control did so; setupHeader runs its finish path
            // only once.
            setupHeader(true);

            // remove trailing char and paragraph elements from the current body
            for (Element temp = getLastElement();
                 temp != null && (temp.getType() == 3 || temp.getType() == 6);
                 temp = getLastElement()) {
                // Trailing char and para elements are removed one at a time, stopping after a para
                // or when one element or none is left. Example: [para, char, text, para, char]
                // ends as [para, char, text].
                removeLastElement();
                if (getCurrentBody().size() <= 1 || temp.getType() == 6)
                    break;
            }

            // Same trimming for the page headers of the root section, then postProcess.
            cleanHeaderBodies();
            postProcess();

            // Auto-tag pieces gathered during the parse are joined in order into the header's
            // auto-tag data, and the list is dropped.
            if (autoTagParts != null && autoTagParts.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int ii = 0; ii < autoTagParts.size(); ii++)
                    sb.append((String) autoTagParts.get(ii));
                autoTagParts.clear();
                autoTagParts = null;

                document.getHeader().setAutoTagData(sb.toString());
            }

            // The stream must be fully consumed and every group closed, with no saved State left.
            AssertException._assert(is.read() == -1);
            AssertException._assert(tokenizer.getGroupDepth() == 0);
            AssertException._assert(bodies.size() == 0);

            // The tokenizer is released; setCodepage2 cannot be used after this point.
            tokenizer = null;

            // Each style tied to a list marks that list as an outline list, and when the style
            // also names a level, that level's sublist takes the style name; -1 means not set.
            for (ParaStyle parab : (Collection<ParaStyle>) document.getHeader().styleCollection()) {
                if (parab.getPara().getListIndex().getValue() != -1) {
                    ParaList list = document.getHeader().getListByIndex(parab.getPara().getListIndex().getValue());
                    if (list != null) {
                        list.setOutline(true);
                        if (parab.getPara().getListLevel().getValue() != -1) {
                            ParaSubList gj = list.getSublist(parab.getPara().getListLevel().getValue());
                            if (gj != null)
                                gj.setStyle(parab.getName());
                        }
                    }
                }
            }


            // Without facing pages: when slot 0 (written by \header, and by \headerr without
            // facing pages) exists, slots 2 and 3 are replaced by new PageHeader objects; when
            // slot 4 (\footer, or \footerr without facing pages) exists, slots 7 and 6 are. With
            // facing pages, slots 0 and 4 themselves are replaced.
            if (!document.getHeader().isFacingPages()) {
                if (document.getHeader().getSection().getHeader(0).exists()) {
                    if (document.getHeader().getSection().getHeader(2).exists())
                        document.getHeader().getSection().setHeader(2, new PageHeader());
                    if (document.getHeader().getSection().getHeader(3).exists())
                        document.getHeader().getSection().setHeader(3, new PageHeader());
                }
                if (document.getHeader().getSection().getHeader(4).exists()) {
                    if (document.getHeader().getSection().getHeader(7).exists())
                        document.getHeader().getSection().setHeader(7, new PageHeader());
                    if (document.getHeader().getSection().getHeader(6).exists())
                        document.getHeader().getSection().setHeader(6, new PageHeader());
                }
            } else {
                // Checks.verify expects slot 0 to exist when facing pages are on.
                Checks.verify(document.getHeader().getSection().getHeader(0).exists());
                if (document.getHeader().getSection().getHeader(0).exists())
                    document.getHeader().getSection().setHeader(0, new PageHeader());
                if (document.getHeader().getSection().getHeader(4).exists())
                    document.getHeader().getSection().setHeader(4, new PageHeader());
            }

            // The walk below visits every element: sections get the same slot replacement as the
            // header section, and paragraphs get style, tab and list fix-ups.
            ParaStyle defStyle = document.getHeader().getDefStyle(1);
            // apply the same header fixes to every section, and styles/tabs to every paragraph
            net.evsavo.document.ElementCursor cursor = new net.evsavo.document.ElementCursor(document);
            while (cursor.hasNext()) {
                Element temp = cursor.next();
                // Per-section copy of the slot rule applied to the header section above.
                if (temp instanceof ElementSection) {
                    ElementSection tmp = (ElementSection) temp;
                    if (!document.getHeader().isFacingPages()) {
                        if (tmp.getHeader(0).exists()) {
                            if (tmp.getHeader(2).exists())
                                tmp.setHeader(2, new PageHeader());
                            if (tmp.getHeader(3).exists())
                                tmp.setHeader(3, new PageHeader());
                        }
                        if (tmp.getHeader(4).exists()) {
                            if (tmp.getHeader(7).exists())
                                tmp.setHeader(7, new PageHeader());
                            if (tmp.getHeader(6).exists())
                                tmp.setHeader(6, new PageHeader());
                        }
                    } else {
                        Checks.mark();
                        if (tmp.getHeader(0).exists())
                            tmp.setHeader(0, new PageHeader());
                        if (tmp.getHeader(4).exists())
                            tmp.setHeader(4, new PageHeader());
                    }

                } else if (temp instanceof ElementPara) {
                    ElementPara para = (ElementPara) temp;
                    ElementParaProps paraProps = para.getProps();

                    // A paragraph without a style is given the default paragraph style's name, and
                    // applyStyle applies that style to it.
                    if (defStyle != null && !paraProps.getStyle().isSet()) {
                        paraProps.getStyle().setValue(defStyle.getName());
                        applyStyle(para, getHeader4().getDefStyle(1));
                    }

                    // clear tabs from the style chain that the paragraph does not set itself
                    if (paraProps.getStyle().isSet()) {
                        // Walks the paragraph's style and each style it is based on until basedOn
                        // gives null; every tab in those styles not of kind 'x' and with no tab of
                        // the same position and kind in the paragraph makes the paragraph gain an
                        // 'x' tab at that position. Example: style tabs at 720 and 1440, paragraph
                        // tab at 720 of the same kind: the paragraph gains an 'x' tab at 1440.
                        for (String styleName = paraProps.getStyle().getValue(); styleName != null; ) {
                            ParaStyle style = getHeader4().getStyle(styleName);

                            Iterator iter = style.getPara().getProps().getTabs().tabListIterator();
                            while (iter.hasNext()) {
                                TabAttributes tabAttributes = (TabAttributes) iter.next();
                                if (tabAttributes.getTabStop() == 'x')
                                    continue;
                                boolean found = false;

                                Iterator tabs = paraProps.getTabs().tabListIterator();
                                while (tabs.hasNext()) {
                                    TabAttributes tabAttributes5 = (TabAttributes) tabs.next();
                                    if (tabAttributes5.getTabStop() == 'x')
                                        continue;
                                    if (tabAttributes5.getPosition() == tabAttributes.getPosition() && tabAttributes5.getTabStop() == tabAttributes.getTabStop()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    paraProps.getTabs().addTab(tabAttributes.getPosition(), 'x', ' ');
                            }
                            styleName = style.getBasedOn().getValue();
                        }
                    }

                    // A list paragraph has its tabs adjusted from its list level's sublist; with
                    // both an outline level and a list index set, the outline level's sublist
                    // takes the paragraph's style name.
                    if (para.getListIndex().isSet()) {
                        para.getProps().getTabs().adjustFromRtf(document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue()));

                        if (para.getOutlineLevel().getValue() != -1 && para.getListIndex().getValue() != -1) {
                            ParaSubList sub = document.getHeader().getSubListByIndex(para.getListIndex().getValue(),
                                    para.getOutlineLevel().getValue());
                            sub.setStyle(para.getProps().getStyle().getValue());
                        }
                    }
                }
            }

            // A stream that never got past the header is error 5 even when nothing threw.
            if (docState < 2)
                throw new RtfException(5, 1, 1);
        } catch (RtfException re) {
            if (docState < 2)
                throw new RtfException(5, 1, 1);
            else
                throw re;
        }

        // finally, convert to para bodies
        document.convertToParaBodies();
        // Reached only after a successful parse; conversion to para bodies comes before normalize.
        document.normalize();
    }
    /**
     * Make sure we have a default style for this type, and that we have the Times New Roman font.
     *
     * @param defname
     * @param type
     */
    void ensureDefStyle(String defname, int type) {
        // Adds a default style of the given type when the header has none; an existing default of
        // that type is left alone.
        ParaStyle ps = document.getHeader().getDefStyle(type);
        if (ps == null) {
            ps = new ParaStyle(document);
            ps.setName(defname);
            ps.setId(defname);
            ps.setStyleType(type);

            ps.setDefaultStyle(true);
            ps.setLegit();
            // The new style is marked default and legit, with size 24 in regions 0 and 2.
            ps.getChar().getFontSizeByRegion(0).setValue(24);
            ps.getChar().getFontSizeByRegion(2).setValue(24);

            // set the font size and Times New Roman as the font of the style
            FontAttributes fa = document.getHeader().getFont("Times New Roman");
            // Times New Roman is created when missing: with no default font yet it is added
            // directly, otherwise addImportFont adds it and returns the font object to use.
            if (fa == null) {
                fa = new FontAttributes();
                fa.setName("Times New Roman");
                fa.setCharset(0);
                fa.setFamily(6);
                fa.setPitch(2);
                // Either way the style's ascii font becomes the name of the font object kept in
                // fa.
                if (document.getHeader().getDefaultFont() == null)
                    document.getHeader().addFont(fa);
                else
                    fa = document.getHeader().addImportFont(fa);
            }
            ps.getChar().getFont().getAscii().setValue(fa.getName());

            document.getHeader().addStyle(ps);
        }
    }
    /**
     * Remove trailing char and paragraph elements from the bodies of the root section's headers/footers.
     */
    private void cleanHeaderBodies() {
        // All eight slots, 0 to 7, are checked; slots that don't exist are skipped.
        for (int ii = 0; ii < 8; ii++) {
            PageHeader pgHeader = rootSection.getHeader(ii);
            if (!pgHeader.exists())
                continue;

            Element temp = pgHeader.getBody().peekLast();
            // Trims trailing char and para elements only while the body has more than two
            // elements, stopping after a para or when at most one remains.
            for (; temp != null && pgHeader.getBody().size() > 2 && (temp.getType() == 3 || temp.getType() == 6);
                   temp = pgHeader.getBody().peekLast()) {
                pgHeader.getBody().popLast();
                if (pgHeader.getBody().size() <= 1 || temp.getType() == 6)
                    break;
            }
        }
    }
    /**
     * Handles a group close. Handlers whose group has closed get onEnd, are popped, then get
     * onGroupEnd; the next remaining handler gets onClose when the closed group sat directly
     * inside its own. Then the State saved at group open restores char formatting, the current
     * para, the codepage slot, the skip count and put-bytes.
     */
    private void endGroup() throws RtfException {
        if (handlerStack.size() > 0) {
            // We reached the end of a group. Check if any handlers end
            CmdHandlers cmd = (CmdHandlers) handlerStack.peekLast();
            // Table entries are never ended here. Example: a handler with code 3 ends when the
            // depth reads 2 or less.
            while (cmd != null && (cmd.code - 1) >= tokenizer.getGroupDepth() && cmd.tablePos == null) {
                cmd.handler.onEnd();
                handlerStack.popLast();

                // onGroupEnd runs after the pop, so the handler is no longer on the stack when it
                // is called.
                cmd.handler.onGroupEnd();
                if (handlerStack.size() > 0)
                    cmd = (CmdHandlers) handlerStack.peekLast();
                else
                    cmd = null;
            }

            // Example: code 2 with the depth reading 2 after the close means a subgroup of its
            // group ended, so the handler gets onClose.
            if (cmd != null && cmd.code >= tokenizer.getGroupDepth() && cmd.tablePos == null)
                cmd.handler.onClose();
        }

        // At depth 0 the outermost State is dropped without restoring anything.
        if (tokenizer.getGroupDepth() == 0) {
            bodies.popLast();
            return;
        }

        // When formatting changed inside the group, the char element at the end of the body (added
        // if needed) and currentChar both take the saved formatting back, so text after the group
        // uses the outer formatting.
        State state = (State) bodies.popLast();
        // restore the character formatting of the enclosing group
        if (!state.adjust.equals(currentChar)) {
            // getOrAddElement may create this char, and creating one already sets the codepage
            // from currentChar's font.
            ElementChar ec = (ElementChar) getOrAddElement(3);
            ec.assign(state.adjust, 47);
            // we need to check old font first so the codepage is correct
            FontAttributes fa = document.getHeader().getFont(currentChar.getFont().getAscii().getValue());
            // The font looked up is still the inner one, since currentChar is restored only on the
            // next step.
            if (fa != null) {
                setCodepage2(fa.getCodepage());
            }
            currentChar.assign(state.adjust, 47);
        }

        // The para current at group open becomes current again, and a para at the end of the body
        // takes its properties.
        currentPara = state.para;

        // if the last element of the current body is a para, reset it to the restored para
        if (getCurrentBody().size() > 0) {
            Element temp = getLastElement();
            // Only a para (type 6) in last place is reassigned; any other last element is left as
            // it is.
            if (temp.getType() == 6)
                ((ElementPara) temp).assign(state.para);
        }

        // reset to correct values
        setCodepage2(state.fontCollectionIndex);
        // The codepage comes back from the slot named fontCollectionIndex and the skip count from
        // the slot named codepage, matching how parse filled State; put-bytes is restored last.
        tokenizer.setSkipCount(skipCount = state.codepage);
        tokenizer.setPutBytes(state.enabled);
    }
    /**
     * Get the element of the given type at the cursor position. If the last element of the current body has that type, use that object.
     *
     * @param type the element type of the object.
     * @return the object for us to write to; an existing or a newly added element.
     * @throws RtfException If the type is not supported.
     */
    private Element getOrAddElement(int type) throws RtfException {
        // Reuses the body's last element when it already has the wanted type, so consecutive text
        // runs land in one text element.
        if (getCurrentBody().size() > 0) {
            Element temp = getLastElement();
            if (temp.getType() == type)
                return temp;
        }

        // Supports para (6), text (9), char (3) and break (1); any other type is error 3.
        Element ret;
        switch (type) {
            case 6:
                // A new para is built from getCurrentPara and gets defaultStyleName when it has no
                // style.
                ret = new ElementPara(getCurrentPara(), true);
                if (defaultStyleName != null && !((ElementPara) ret).getProps().getStyle().isSet())
                    ((ElementPara) ret).getProps().getStyle().setValueNoDirty(defaultStyleName);
                break;

            case 9:
                ret = new ElementText();
                break;

            case 3:
                // A new char starts from currentChar, and the codepage follows its font.
                ret = new ElementChar(currentChar);
                FontAttributes fontAttrs = document.getHeader().getFont(currentChar.getFont().getAscii().getValue());
                if (fontAttrs != null)
                    setCodepage2(fontAttrs.getCodepage());
                break;

            case 1:
                // Break kind 1, the same kind \page adds.
                ret = new ElementBreak(1);
                break;

            default:
                throw new RtfException(3, tokenizer.getLineNumber(), tokenizer.getColumnNumber());
        }

        // The new element goes through addElement, which picks the cell, field or document body.
        addElement(ret);
        return ret;
    }
    /**
     * Prefers the para from findCurrentPara and makes it current; without one, ensurePara(false)
     * runs and whatever currentPara then holds is returned.
     */
    private ElementPara obtainPara() {
        ElementPara para = findCurrentPara();
        if (para != null) {
            currentPara = para;
            return para;
        }
        ensurePara(false);
        return currentPara;
    }
    /**
     * Get the para for the cursor position in the order: current para, para of the current handler or body, a new para.
     *
     * @return the para.
     */
    private ElementPara getCurrentPara() {
        // The current para wins; then the paragraph of the innermost handler or the last one in
        // the body; then a new one.
        if (currentPara != null)
            return currentPara;

        ElementPara para = findCurrentPara();
        if (para != null)
            return para;

        // The fresh para is not placed in any body here.
        return createPara();
    }
    /**
     * Create a new para, with the default style name if one is set.
     *
     * @return the new para.
     */
    private ElementPara createPara() {
        // Built directly on the document; defaultStyleName is set only after setupHeader found a
        // Normal style.
        ElementPara para = new ElementPara(document);
        if (defaultStyleName != null && !para.getProps().getStyle().isSet())
            para.getProps().getStyle().setValueNoDirty(defaultStyleName);
        return para;
    }
    /**
     * Font being defined, when the innermost handler is exactly an RtfFontDestination; null
     * otherwise.
     */
    private FontAttributes currentFontAttributes() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != RtfFontDestination.class)
            return null;
        return ((RtfFontDestination) handler.handler).getFontAttributes();
    }
    /**
     * List override entry of the innermost handler, only for the exact class ParaListIndexHolder.
     */
    private ParaListIndex currentListIndex() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ParaListIndexHolder.class)
            return null;
        return ((ParaListIndexHolder) handler.handler).getParaListIndex();
    }
    /**
     * List being defined, only for the exact class ParaListHolder.
     */
    private ParaList currentList() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ParaListHolder.class)
            return null;
        return ((ParaListHolder) handler.handler).getParaList();
    }
    /**
     * List level being defined, only for the exact class ParaSublistHandler.
     */
    private ParaSubList currentSublist() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ParaSublistHandler.class)
            return null;
        return ((ParaSublistHandler) handler.handler).getSublist();
    }
    /**
     * Unlike its neighbours this check uses instanceof, so subclasses of StyleHandler count too.
     */
    private ParaStyle currentStyle() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (!(handler.handler instanceof StyleHandler))
            return null;
        return ((StyleHandler) handler.handler).getStyle();
    }
    /**
     * Picture info of the innermost handler when it is exactly a PictureHandler.
     */
    private PictureHandler.PictInfo currentPictInfo() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != PictureHandler.class)
            return null;
        return ((PictureHandler) handler.handler).getPictInfo();
    }
    /**
     * The innermost handler itself when it is exactly a ShapeHandler.
     */
    private ShapeHandler currentShapeHandler() {
        if (handlerStack.size() == 0)
            return null;
        CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
        if (handler.handler.getClass() != ShapeHandler.class)
            return null;
        return (ShapeHandler) handler.handler;
    }
    /**
     * Searches handlers from the innermost outwards for one holding a paragraph, stopping at a
     * table level or a field; with none found, obtainPara supplies one.
     */
    private ElementPara getTargetPara() {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null || handler.handler.isField())
                break;
            ElementPara para = handler.handler.getParagraph();
            if (para != null)
                return para;
        }

        return obtainPara();
    }
    /**
     * Uses the char format of the innermost handler that reports being in a paragraph, stopping at
     * a table level; otherwise the char element at the end of the current body, added if needed.
     */
    private ElementChar getTargetChar() throws RtfException {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                break;
            if (handler.handler.isInParagraph())
                return handler.handler.getCharFormat();
        }

        return (ElementChar) getOrAddElement(3);
    }
    /**
     * Get the para of the current handler, or the last para in the current body.
     *
     * @return elem or null if none.
     */
    private ElementPara findCurrentPara() {
        // Only the innermost handler is consulted; if it is neither a table level nor a field, its
        // paragraph is returned even when null, without falling back to the body.
        if (handlerStack.size() > 0) {
            CmdHandlers handler = (CmdHandlers) handlerStack.peekLast();
            if (handler.tablePos == null && !handler.handler.isField())
                return handler.handler.getParagraph();
        }

        return findLastPara(getCurrentBody());
    }
    /**
     * Get the last para in this body, searching containers too.
     *
     * @return elem or null if none.
     */
    private ElementPara findLastPara(List body) {
        // Walks the body backwards and descends into containers, so the last paragraph at any
        // depth is found; an empty body gives null.
        if (body.size() == 0)
            return null;

        for (ListIterator iter = body.listIterator(body.size()); iter.hasPrevious(); ) {
            Element elem = (Element) iter.previous();

            if (elem instanceof ElementPara)
                return (ElementPara) elem;
            if (elem instanceof net.evsavo.document.ElementContainer) {
                ElementPara para = findLastPara(((net.evsavo.document.ElementContainer) elem).getElementBody());
                if (para != null)
                    return para;
            }
        }

        return null;
    }
    /**
     * Add an elem to the current table cell, field or the root body.
     *
     * @param elem The elem to append to the indicated body.
     */
    void addElement(Element elem) {
        // if we are adding a para, it is the current para now
        if (elem.getType() == 6) {
            // Adding a para makes it the current one.
            this.currentPara = (ElementPara) elem;
        }

        // the para before the new element is no longer collapsed
        if (elem.getType() != 15) {
            // Before the add, a para second from the end of the body is marked not collapsed
            // unless the new element is a table (type 15). Example: body [para, char] plus text
            // marks that para not collapsed.
            List container = getCurrentBody();
            if (container.size() >= 2) {
                Element temp = (Element) container.get(container.size() - 2);
                if (temp.getType() == 6)
                    ((ElementPara) temp).setCollapsed(false);
            }
        }

        // a char following a char is merged into it
        if (elem instanceof ElementChar) {
            // A char right after a char is not added: the last char takes the new formatting with
            // mask 47, and the steps above have already run.
            Element temp = getLastElement();
            if (temp instanceof ElementChar) {
                ((ElementChar) temp).assign((ElementChar) elem, 47);
                return;
            }
        }

        // The innermost table level or field handler receives the element; with neither, it goes
        // to the document body.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null) {
                handler.tablePos.getCurrentCell().addBody(elem);
                return;
            }
            if (handler.handler.isField()) {
                handler.handler.addElement(elem);
                return;
            }
        }

        document.addBody(elem);
    }
    /**
     * Get the body we currently add elements to (cell, field, or the document).
     *
     * @return The current body.
     */
    private List getCurrentBody() {
        // Same search order as addElement, getLastElement and removeLastElement, so all four agree
        // on the target body.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getCurrentCell().getBody();
            if (handler.handler.isField())
                return handler.handler.getElementGroup();
        }

        return document.getBody();
    }
    /**
     * Get the last elem in the body we currently add elements to (cell, field, or the document).
     *
     * @return The last element in the current body.
     */
    private Element getLastElement() {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getCurrentCell().getBodyLast();
            if (handler.handler.isField())
                return handler.handler.getLastElement();
        }

        return document.bodyGetLast();
    }
    /**
     * Get and remove the last elem in the body we currently add elements to (cell, field, or the document).
     *
     * @return The removed element.
     */
    private Element removeLastElement() {
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getCurrentCell().removeBodyLast();
            // For a field, the field handler's getParentElement() result is what comes back.
            if (handler.handler.isField())
                return handler.handler.getParentElement();
        }

        return document.bodyRemoveLast();
    }
    /**
     * Get the table properties of the current table or table style.
     *
     * @return the table properties.
     */
    private ElementTableProps getTableProps() {
        // Innermost table level's props, or a table style's props when a StyleHandler comes first;
        // with neither the assert fires and null comes back.
        for (int ii = handlerStack.size() - 1; ii >= 0; ii--) {
            CmdHandlers handler = (CmdHandlers) handlerStack.get(ii);
            if (handler.tablePos != null)
                return handler.tablePos.getTable().getProps();

            if (handler.handler instanceof StyleHandler)
                return ((StyleHandler) handler.handler).getStyle().getTableProps();
        }

        AssertException._assert(false);
        return null;
    }

    /**
     * Formatting that \plain resets to; created once by setupHeader with size 24.
     */
    private ElementChar baseChar;
    private ElementSection currentSection;
    private int parseState;
    private int groupLevel;
    ArrayList items = new ArrayList();
    /**
     * Guards the one-time creation of baseChar.
     */
    private boolean charSetUp = false;
    /**
     * Sets up the header for this document if it isn't already done.
     *
     * @param finish true if doing definitve work to finish setting up header (eg can't modify appareance
     *               of header after this).
     */
    void setupHeader(boolean finish) {
        // The finish path runs only once: later calls with true return at once, while calls with
        // false always run.
        if (finish) {
            if (baseStylesDone)
                return;
            baseStylesDone = true;
        }

        if (finish) {
            // Four default styles are ensured before header completion: Normal (1),
            // DefaultParagraphFont (2), TableNormal (3) and NoList (4).
            ensureDefStyle("Normal", 1);
            ensureDefStyle("DefaultParagraphFont", 2);
            ensureDefStyle("TableNormal", 3);
            ensureDefStyle("NoList", 4);
        }
        // First time means the header holds no fonts yet.
        boolean firstTime = document.getHeader().fontCollection().size() == 0;

        document.getHeader().headerComplete(finish);

        // special setup for first time (first char of doc).
        ParaStyle normStyle = document.getHeader().getDefStyle(1);
        // With a Normal style, new paragraphs get its name by default and the current para takes
        // its props along the basedOn chain.
        if (normStyle != null) {
            defaultStyleName = normStyle.getName();

            mergeStyleProps(currentPara, normStyle);
        }

        // baseChar and a fresh currentChar are created once, and only when the header already has
        // fonts.
        if (!firstTime && !charSetUp) {
            charSetUp = true;
            baseChar = new ElementChar(currentPara);
            setDefaultFontSize(baseChar);
            currentChar = new ElementChar(baseChar);
        }

        if (finish) {
            // With no fonts yet, applyDefaultFont gives the document its default font before the
            // base formatting is spread over the body.
            if (firstTime)
                applyDefaultFont();

            applyStyleToBody();
        }
    }
    /**
     * Set by the first setupHeader(true) call.
     */
    private boolean baseStylesDone = false;
    /**
     * Applies the base char style to the current char and to every char in the body;
     * paragraphs without a style get the default style.
     */
    private void applyStyleToBody() {
        // Only elements directly in the document body are visited below; cells and fields are not
        // entered.
        currentChar.assign(baseChar, 47);

        for (Element ele : document.getBody()) {
            if (ele instanceof ElementChar)
                ((ElementChar) ele).assign(baseChar, 47);
            else if (ele instanceof ElementPara &&
                    !((ElementPara) ele).getProps().getStyle().isSet()) {
                ((ElementPara) ele).getProps().getStyle().setValueNoDirty(defaultStyleName);
            }
        }
    }
    /**
     * Marks the para's props from the style first, then from each style it is based on, until
     * getStyle gives null.
     */
    private void mergeStyleProps(ElementPara para, ParaStyle style) {
        for (; null != style; style = document.getHeader().getStyle(style.getBasedOn().getValue()))
            para.getProps().markSetIfDifferent(style.getPara().getProps());
    }
    private void setDefaultFontSize(ElementChar ec) {
        // Both size slots become 24 without marking them changed.
        ec.getFontSize().setValueNoDirty(24);
        ec.getFontSizeCs().setValueNoDirty(24);
    }
    /**
     * \picscaley: vertical scale, at least 1, so 0 or a negative value becomes 1.
     */
    private static class RtfPictScaleYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getyScale().setValue(Math.max(token.param, 1));
        }
    }
    /**
     * \picscalex: horizontal scale, at least 1.
     */
    private static class RtfPictScaleXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getxScale().setValue(Math.max(token.param, 1));
        }
    }
    /**
     * \picwgoal: width, at least 1.
     */
    private static class RtfPictGoalXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getWidth().setValue(Math.max(token.param, 1));
        }
    }
    /**
     * \pichgoal: height, at least 1.
     */
    private static class RtfPictGoalYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getHeight().setValue(Math.max(token.param, 1));
        }
    }
    /**
     * \picw: pixel width is the parameter divided by 26.4375, rounded half up by adding 0.5 before
     * truncating; example 2644 gives about 100.01, plus 0.5, so 100.
     */
    private static class RtfPictExtXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.setPixelWidth((int) (token.param / 26.4375f + 0.5f));
        }
    }
    /**
     * \pich: pixel height with the same division and rounding as \picw.
     */
    private static class RtfPictExtYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.setPixelHeight((int) (token.param / 26.4375f + 0.5f));
        }
    }
    /**
     * \piccropt: top crop as given.
     */
    private static class RtfPictCropTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getTop().setValue(token.param);
        }
    }
    /**
     * \piccropr: right crop as given.
     */
    private static class RtfPictCropRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getRight().setValue(token.param);
        }
    }
    /**
     * \piccropl: left crop as given.
     */
    private static class RtfPictCropLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getLeft().setValue(token.param);
        }
    }
    /**
     * \piccropb: bottom crop as given.
     */
    private static class RtfPictCropBotControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getBottom().setValue(token.param);
        }
    }
    private static class RtfMetaFileControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // \wmetafile accepts only parameter 8, setting picture type 6; any other value is
            // error 9 and the element is not marked legit.
            if (token.param == 8)
                parser.getCurrentPictInfo().pictType = 6;
            else
                throw new RtfException(9, parser.tokenizer.getLineNumber(), parser.tokenizer.getColumnNumber());

            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }
    /**
     * \emfblip: picture type 8 and legit.
     */
    private static class RtfEmfControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().pictType = 8;
            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }
    /**
     * \pngblip: picture type 1 and legit.
     */
    private static class RtfPngControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().pictType = 1;
            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }
    /**
     * \jpegblip: picture type 2 and legit.
     */
    private static class RtfJpegControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().pictType = 2;
            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }
    /**
     * Handles picture block (\pict).
     */
    private static class RtfPictControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // A \pict inside a picture already being read is ignored.
            if (parser.getCurrentPictInfo() != null)
                return;

            RtfShapeCommand shape = parser.getCurrentShape();
            // The picture destination is pushed at the current group level and the codepage set to
            // 0 while it reads.
            RtfPictCommand pict = new RtfPictCommand(parser, parser.getGroupLevel());
            parser.addCommand(pict);
            parser.setCodepage2(0);

            // Inside a shape, the new picture element is handed to that shape.
            if (shape != null)
                shape.setPict(pict.getPictInfo().element);
        }
    }
    /**
     * \shppict: pushes a picture destination without the nesting check or shape link that \pict
     * has.
     */
    private static class RtfPictureControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addCommand(new RtfPictCommand(parser, parser.getGroupLevel()));
            parser.setCodepage2(0);
        }
    }
    /**
     * \shptxt: creates a text box on the current shape, which must exist.
     */
    private static class RtfShapeTextboxControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().createTextbox();
        }
    }
    /**
     * \shpz: z-order of the current block; ignored outside a shape.
     */
    private static class RtfShapeZOrderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            if (shape != null)
                shape.getCurrentBlock().getzIndex().setValue(token.param);
        }
    }
    /**
     * \shpfblwtxt: behind-text flag of a picture block, true only for parameter 1.
     */
    private static class RtfShapeBelowTextControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            if (shape != null && shape.getCurrentBlock() instanceof ElementPict)
                ((ElementPict) shape.getCurrentBlock()).getBehindDoc().setValue(token.param == 1);
        }
    }
    /**
     * \shpwrk: inside a shape, any non-zero parameter throws IllegalArgumentException; 0 is
     * accepted.
     */
    private static class RtfShapeWrapSideControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            // Outside a shape the parameter is not checked at all.
            if (shape != null && token.param != 0) {
                throw new IllegalArgumentException("illegal tag \\shpwrk" + token.param);
            }
        }
    }
    private static class RtfShapeWrapControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            if (shape != null) {
                // Parameters 1 to 5 set a wrap code; 3 and 5 also zero the left and right padding,
                // 2 and 4 share one code, and any other value throws IllegalArgumentException.
                // Ignored outside a shape.
                switch (token.param) {
                    case 1:
                        shape.getCurrentBlock().getWrap().setValue((byte) 98);
                        break;
                    case 2:
                        shape.getCurrentBlock().getWrap().setValue((byte) 115);
                        break;
                    case 3:
                        shape.getCurrentBlock().getWrap().setValue((byte) 110);
                        shape.getCurrentBlock().getPadding().getLeft().setValue(0);
                        shape.getCurrentBlock().getPadding().getRight().setValue(0);
                        break;
                    case 4:
                        shape.getCurrentBlock().getWrap().setValue((byte) 115);
                        break;
                    case 5:
                        shape.getCurrentBlock().getWrap().setValue((byte) 110);
                        shape.getCurrentBlock().getPadding().getLeft().setValue(0);
                        shape.getCurrentBlock().getPadding().getRight().setValue(0);
                        break;
                    default:
                        throw new IllegalArgumentException("illegal tag \\shpwr" + token.param);
                }
                // unset anchors default to column horizontally and paragraph vertically
                if (shape.getCurrentBlock().getPositionHorizontalRelative().getValue() == 0)
                    shape.getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 10);
                if (shape.getCurrentBlock().getPositionVerticalRelative().getValue() == 0)
                    shape.getCurrentBlock().getPositionVerticalRelative().setValue((byte) 20);
            }
        }
    }
    /**
     * \shpbottom: height is bottom minus the top already set, at least 1, so \shptop must come
     * first; top 100 and bottom 600 give 500.
     */
    private static class RtfShapeBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getHeight().setValue(Math.max(token.param - parser.getCurrentShape().getCurrentBlock().getTop().getValue(), 1));
        }
    }
    /**
     * \shptop: top edge; ignored outside a shape.
     */
    private static class RtfShapeTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            if (shape != null) {
                shape.getCurrentBlock().getTop().setValue(token.param);
            }
        }
    }
    /**
     * \shpright: width is right minus the left already set, at least 1; left 200 and right 150
     * give 1.
     */
    private static class RtfShapeRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getWidth().setValue(Math.max(token.param - parser.getCurrentShape().getCurrentBlock().getLeft().getValue(), 1));
        }
    }
    /**
     * \shpleft: left edge of the current block, which \shpright then subtracts.
     */
    private static class RtfShapeLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getLeft().setValue(token.param);
        }
    }
    /**
     * \bin: binary data is rejected with error 8.
     */
    private static class RtfBinControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            throw new RtfException(8, parser.tokenizer.getLineNumber(), parser.tokenizer.getColumnNumber());
        }
    }
    /**
     * \shpbypara: vertical anchor 20.
     */
    private static class RtfShapeByParControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionVerticalRelative().setValue((byte) 20);
        }
    }
    /**
     * \shpbypage: vertical anchor 2.
     */
    private static class RtfShapeByPgControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionVerticalRelative().setValue((byte) 2);
        }
    }
    /**
     * \shpbymargin: vertical anchor 1.
     */
    private static class RtfShapeByMarControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionVerticalRelative().setValue((byte) 1);
        }
    }
    /**
     * \shpbxpage: horizontal anchor 2.
     */
    private static class RtfShapeBxPgControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 2);
        }
    }
    /**
     * \shpbxmargin: horizontal anchor 1.
     */
    private static class RtfShapeBxMarControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 1);
        }
    }
    /**
     * \shpbxcolumn: horizontal anchor 10.
     */
    private static class RtfShapeBxColControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 10);
        }
    }
    /**
     * Handles shape block (\shp).
     */
    private static class RtfShapeControl implements RtfControl {
        /**
         * \shp: pushes a shape destination that the \shp* controls then reach through
         * getCurrentShape().
         */
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addCommand(new RtfShapeCommand(parser));
        }
    }
    /**
     * Ignores command.
     */
    private static class RtfIgnoreControl implements RtfControl {
        /**
         * Registered for \nesttableprops and \shpinst: the word itself changes nothing and the
         * group's contents are read as usual.
         */
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
        }
    }
    /**
     * Skips entire block command (ie ignore inside groups embedded in
     * control).
     */
    private static class RtfSkipGroupControl implements RtfControl {
        /**
         * Registered for \listtext, \pntext, \nonshppict, \shprslt, \lfolevel and \nonesttables:
         * the tokenizer is told to skip the rest of the group.
         */
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.tokenizer.skipGroup();
        }
    }
    /**
     * \tab: adds a tab element to the current body.
     */
    private static class RtfTabControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addElement(new ElementTab());
        }
    }
    /**
     * Handles \plain command, setting up current char style.
     */
    private static class RtfPlainControl implements RtfControl {
        /**
         * \plain: setupHeader(true) runs first so baseChar exists.
         */
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // creating default char style (based on default para style)
            parser.setupHeader(true);
            // currentChar and the last char element go back to baseChar only when they differ from
            // it.
            if (!parser.currentChar.equals(parser.baseChar)) {
                parser.currentChar.assign(parser.baseChar, 47);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.assign(parser.baseChar, 47);
            }
        }
    } 
    private static class RtfSuperscriptPosControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // We handle superscript and subscript, but do not control location above/below baseline.
        }
    }
    private static class RtfUnderlineColorControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RgbColor color = parser.getHeader4().getColor(token.param, true);
            if (!parser.currentChar.getUnderline().getColor().getRgbColor().equals(color)) {
                parser.currentChar.getUnderline().getColor().setValue(color);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getColor().setValue(color);
            }
        }
    }
    private static class RtfUnderlineWordControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getUnderline().getType().getValue() != 3) {
                parser.currentChar.getUnderline().getType().setValue(3);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getType().setValue(3);
            }
        }
    }
    private static class RtfThickUnderlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getUnderline().getType().getValue() != 4) {
                parser.currentChar.getUnderline().getType().setValue(4);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getType().setValue(4);
            }
        }
    }
    private static class RtfDoubleUnderlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getUnderline().getType().getValue() != 2) {
                parser.currentChar.getUnderline().getType().setValue(2);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getType().setValue(2);
            }
        }
    }
    private static class RtfUnderlineNoneControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.currentChar.getUnderline().getType().setValue(0);
            ElementChar ec = parser.getLastChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(0);
        }
    }
    private static class RtfUnderlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            int val = token.type == 4 || token.param != 0 ? 1 : 0;
            parser.currentChar.getUnderline().getType().setValue(val);
            ElementChar ec = parser.getLastChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(val);
        }
    }
    /**
     * \nosupersub: vertical alignment 0.
     */
    private static class RtfSuperSubOffControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getVertAlign().getValue() != 0) {
                parser.currentChar.getVertAlign().setValue(0);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getVertAlign().setValue(0);
            }
        }
    }
    /**
     * \super: vertical alignment 1.
     */
    private static class RtfSuperscriptControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getVertAlign().getValue() != 1) {
                parser.currentChar.getVertAlign().setValue(1);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getVertAlign().setValue(1);
            }
        }
    }
    /**
     * \sub: vertical alignment 2.
     */
    private static class RtfSubscriptControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getVertAlign().getValue() != 2) {
                parser.currentChar.getVertAlign().setValue(2);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getVertAlign().setValue(2);
            }
        }
    }
    /**
     * \striked: strike value 2 when on, 0 for \striked0.
     */
    private static class RtfDoubleStrikethroughControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            int val = token.type == 4 || token.param != 0 ? 2 : 0;
            if (parser.currentChar.getStrikeThrough().getValue() != val) {
                parser.currentChar.getStrikeThrough().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getStrikeThrough().setValue(val);
            }
        }
    }
    /**
     * \strike: strike value 1 when on, 0 for \strike0; it shares the field with \striked, so the
     * later of the two wins.
     */
    private static class RtfStrikethroughControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            int val = token.type == 4 || token.param != 0 ? 1 : 0;
            if (parser.currentChar.getStrikeThrough().getValue() != val) {
                parser.currentChar.getStrikeThrough().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getStrikeThrough().setValue(val);
            }
        }
    }
    /**
     * \outl: outline flag, on without a parameter or with a non-zero one.
     */
    private static class RtfOutlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getOutline().getValue() != val) {
                parser.currentChar.getOutline().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getOutline().setValue(val);
            }
        }
    }
    /**
     * \impr: engrave flag, same on/off rule.
     */
    private static class RtfEngraveControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getEngrave().getValue() != val) {
                parser.currentChar.getEngrave().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getEngrave().setValue(val);
            }
        }
    }
    /**
     * \embo: emboss flag, same on/off rule.
     */
    private static class RtfEmbossControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getEmboss().getValue() != val) {
                parser.currentChar.getEmboss().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getEmboss().setValue(val);
            }
        }
    }
    /**
     * \shad: shadow flag, same on/off rule.
     */
    private static class RtfCharShadowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getShadow().getValue() != val) {
                parser.currentChar.getShadow().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getShadow().setValue(val);
            }
        }
    }
    /**
     * \scaps: small-caps flag, same on/off rule.
     */
    private static class RtfSmallCapsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getSmallCaps().getValue() != val) {
                parser.currentChar.getSmallCaps().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getSmallCaps().setValue(val);
            }
        }
    }
    /**
     * \dn: accepted and ignored.
     */
    private static class RtfSubscriptPosControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // We handle superscript and subscript, but do not control location above/below baseline.
        }
    }
    /**
     * \charscalex: scale as given, written on change.
     */
    private static class RtfCharScaleControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getScale().getValue() != token.param) {
                parser.currentChar.getScale().setValue(token.param);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getScale().setValue(token.param);
            }
        }
    }
    private static class RtfCharForeColorControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // \cf: 0 means black without a table lookup; other numbers look up the header color
            // table with true.
            RgbColor color;
            if (token.param == 0)
                color = RgbColor.BLACK;
            else
                color = parser.getHeader4().getColor(token.param, true);

            if (!parser.currentChar.getForeColor().getRgbColor().equals(color)) {
                parser.currentChar.getForeColor().setValue(color);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getForeColor().setValue(color);
            }
        }
    }
    /**
     * Used for \cb and \highlight: 0 means white; other numbers look up the table with false.
     */
    private static class RtfCharBackColorControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RgbColor color;
            if (token.param == 0)
                color = RgbColor.WHITE;
            else
                color = parser.getHeader4().getColor(token.param, false);

            if (!parser.currentChar.getBackColor().getRgbColor().equals(color)) {
                parser.currentChar.getBackColor().setValue(color);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getBackColor().setValue(color);
            }
        }
    }
    /**
     * \caps: all-caps flag, on without a parameter or with a non-zero one.
     */
    private static class RtfAllCapsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getAllCaps().getValue() != val) {
                parser.currentChar.getAllCaps().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getAllCaps().setValue(val);
            }
        }
    }

    private static Map controlMap = null;
    /** true if we are currently building a table */
    private boolean inTable = false;
    private char lastAlign = 'l';
    private char lastChar = ' ';
    private boolean addedToHeader = false;
    private ElementDeque elementDeque;
    /**
     * per-char italic item for right to left languages.
     */
    private static class RtfBidiItalicControl implements RtfControl {
        /**
         * \ai: italic in region 2, applied only when the text is left-to-right.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            Checks.assertTrue(rtf.currentChar.getLtr().getValue());
            if (rtf.currentChar.getLtr().getValue())
                italic(token, rtf, 2);
        }
    }
    /**
     * per-char italic item.
     */
    private static class RtfItalicControl implements RtfControl {
        /**
         * \i: left-to-right text gets italic in regions 0 and 3, other text in region 2.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            Checks.assertTrue(!rtf.currentChar.getLtr().getValue());
            if (rtf.currentChar.getLtr().getValue()) {
                italic(token, rtf, 0);
                italic(token, rtf, 3);
            } else
                italic(token, rtf, 2);
        }
    }
    /**
     * font size item for right to left languages
     */
    private static class RtfBidiFontSizeControl implements RtfControl {
        /**
         * \afs: region 2 size, applied inside a style definition or for left-to-right text.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.getCurrentStyle() != null)
                applyFontSize(token, rtf, 2);
            else if (rtf.currentChar.getLtr().getValue())
                applyFontSize(token, rtf, 2);
        }
    }
    /**
     * font size item
     */
    private static class RtfFontSizeControl implements RtfControl {
        /**
         * \fs: left-to-right text sets regions 0 and 3, other text region 2.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentChar.getLtr().getValue()) {
                applyFontSize(token, rtf, 0);
                applyFontSize(token, rtf, 3);
            } else
                applyFontSize(token, rtf, 2);
        }
    }
    /**
     * alternate font name
     */
    private static class RtfFontAltControl implements RtfControl {
        /**
         * \falt: inside a font definition the next token's text becomes the alternate name; that
         * token is read only when there is a current font.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            FontAttributes font = rtf.getCurrentFont();
            if (font != null)
                font.setAltName(rtf.tokenizer.next().text);
        }
    }
    /**
     * start LTR (left to right)
     */
    private static class RtfLtrCharControl implements RtfControl {
        /**
         * \ltrch: sets left-to-right on currentChar and on the char from getCharElement, only when
         * it was off.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (!rtf.currentChar.getLtr().getValue()) {
                rtf.currentChar.getLtr().setValue(true);
                ElementChar ec = rtf.getCharElement();
                if (ec != null)
                    ec.getLtr().setValue(true);
            }
        }
    }
    /**
     * start RTL (right to left)
     */
    private static class RtfRtlCharControl implements RtfControl {
        /**
         * \rtlch: the reverse of \ltrch, acting only when left-to-right was on.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentChar.getLtr().getValue()) {
                rtf.currentChar.getLtr().setValue(false);
                ElementChar ec = rtf.getCharElement();
                if (ec != null)
                    ec.getLtr().setValue(false);
            }
        }
    }
    /**
     * character language
     */
    private static class RtfLangfeControl implements RtfControl {
        /**
         * \langfe: East Asian language through applyEastAsiaLang.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            applyEastAsiaLang(rtf, token);
        }
    }
    /**
     * character language
     */
    private static class RtfBidiLangControl implements RtfControl {
        /**
         * \alang: bidirectional language, inside a style or for left-to-right text.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.getCurrentStyle() != null)
                applyBidiLang(rtf, token);
            else if (rtf.currentChar.getLtr().getValue())
                applyBidiLang(rtf, token);
        }
    }
    /**
     * character language
     */
    private static class RtfLangControl implements RtfControl {
        /**
         * \lang: left-to-right text sets the Latin language, other text the bidirectional one.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentChar.getLtr().getValue())
                applyLatinLang(rtf, token);
            else
                applyBidiLang(rtf, token);
            // Either way setCodepage then receives the codepage LocaleUtil gives for the same
            // number.
            rtf.setCodepage(LocaleUtil.getCodepage(token.param));
        }
    }
    /**
     * per-char font name for right to left languages
     */
    private static class RtfBidiFontControl implements RtfControl {
        /**
         * \af: ignored inside a font definition; otherwise region 2, inside a style or for
         * left-to-right text.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.getCurrentFont() != null)
                return;
            if (rtf.getCurrentStyle() != null)
                applyFont(rtf, token, 2);
            else if (rtf.currentChar.getLtr().getValue())
                applyFont(rtf, token, 2);
        }
    }
    /**
     * per-char font name
     */
    private static class RtfFontControl implements RtfControl {
        /**
         * \f: the font's charset may change currentChar's charset before any font name is written.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            FontAttributes font = rtf.document.getHeader().getFont(token.param);
            if (font != null) {
                // Charsets 128, 129, 134 and 136 set charset 3 on currentChar, 177 to 181 set 2,
                // others leave it; an unknown font number skips this step.
                switch (font.getCharset()) {
                    case 128:
                    case 129:
                    case 134:
                    case 136: {
                        rtf.currentChar.setCharset(3);
                        break;
                    }
                    case 177:
                    case 178:
                    case 179:
                    case 180:
                    case 181: {
                        rtf.currentChar.setCharset(2);
                        break;
                    }
                }
            }

            // Left-to-right text updates regions 0, 1 and 3, other text region 2.
            if (rtf.currentChar.getLtr().getValue()) {
                applyFont(rtf, token, 0);
                applyFont(rtf, token, 1);
                applyFont(rtf, token, 0);
                applyFont(rtf, token, 3);
            } else
                applyFont(rtf, token, 2);
        }
    }
    /**
     * per-char hidden text character
     */
    private static class RtfHiddenControl implements RtfControl {
        /**
         * \v: hidden flag, written on change to currentChar and the char from getCharElement.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            boolean hidden = ((token.type == 4) || (token.param != 0));
            if (rtf.currentChar.getHidden().getValue() != hidden) {
                rtf.currentChar.getHidden().setValue(hidden);
                ElementChar ec = rtf.getCharElement();
                if (ec != null)
                    ec.getHidden().setValue(hidden);
            }
        }
    }
    /**
     * per-char bold item for right to left languages
     */
    private static class RtfBidiBoldControl implements RtfControl {
        /**
         * \ab: bold in region 2, only for left-to-right text.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentChar.getLtr().getValue())
                bold(token, rtf, 2);
        }
    }
    /**
     * per-char bold item.
     */
    private static class RtfBoldControl implements RtfControl {
        /**
         * \b: left-to-right text sets regions 0 and 3, other text region 2.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentChar.getLtr().getValue()) {
                bold(token, rtf, 0);
                bold(token, rtf, 3);
            } else
                bold(token, rtf, 2);
        }
    }
    /**
     * color for current border.
     */
    private static class RtfBorderColorControl implements RtfControl {
        /**
         * \brdrcf: color from the header table, applied only while a border is selected; the
         * border controls below share that rule.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.getColor().setValue(rtf.getDocHeader().getColor(token.param, true));
        }
    }
    /**
     * width for current border.
     */
    private static class RtfBorderWidthControl implements RtfControl {
        /**
         * \brdrw: border width as given.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setWidth(token.param);
        }
    }
    /**
     * no border for current border side
     */
    private static class RtfBorderNoneControl implements RtfControl {
        /**
         * \brdrnone: border type 12.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(12);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderTripleControl implements RtfControl {
        /**
         * \brdrtriple: border type 8.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(8);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderDoubleThickControl implements RtfControl {
        /**
         * \brdrth: border type 2.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(2);
        }
    }
    /**
     * shadow for current border.
     */
    private static class RtfBorderShadowedControl implements RtfControl {
        /**
         * \brdrsh: shadow on.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setShadow(true);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderSingleControl implements RtfControl {
        /**
         * \brdrs: border type 1.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(1);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderOutsetControl implements RtfControl {
        /**
         * \brdroutset: border type 7.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(7);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderInsetControl implements RtfControl {
        /**
         * \brdrinset: border type 6.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(6);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderHairthinControl implements RtfControl {
        /**
         * \brdrhair: border type 5.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(5);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderDotControl implements RtfControl {
        /**
         * \brdrdot: border type 9.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(9);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderDoubleControl implements RtfControl {
        /**
         * \brdrdb: border type 4.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(4);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderDashSmControl implements RtfControl {
        /**
         * \brdrdashsm: border type 10.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(10);
        }
    }
    /**
     * border style for current border.
     */
    private static class RtfBorderDashControl implements RtfControl {
        /**
         * \brdrdash: border type 11.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(11);
        }
    }
    /**
     * make the paragraph's top border the current border.
     */
    private static class RtfBorderParaTopControl implements RtfControl {
        /**
         * \brdrt: selects the top border of the para from getPara(); the following border-style
         * words then apply to it.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getTop());
        }
    }
    /**
     * make the paragraph's right border the current border.
     */
    private static class RtfBorderParaRightControl implements RtfControl {
        /**
         * \brdrr: selects the para's right border.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getRight());
        }
    }
    /**
     * make the paragraph's left border the current border.
     */
    private static class RtfBorderParaLeftControl implements RtfControl {
        /**
         * \brdrl: selects the para's left border.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getLeft());
        }
    }
    /**
     * make the paragraph's bottom border the current border.
     */
    private static class RtfBorderParaBottomControl implements RtfControl {
        /**
         * \brdrb: selects the para's bottom border.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getBottom());
        }
    }
    /**
     * make the page's bottom border the current border.
     */
    private static class RtfBorderPageBottomControl implements RtfControl {
        /**
         * \pgbrdrb: selects the bottom page border of the header's section, not of the section in
         * assign.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getBottom());
        }
    }
    /**
     * make the page's right border the current border.
     */
    private static class RtfBorderPageRightControl implements RtfControl {
        /**
         * \pgbrdrr: right page border of the header's section.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getRight());
        }
    }
    /**
     * make the page's top border the current border.
     */
    private static class RtfBorderPageTopControl implements RtfControl {
        /**
         * \pgbrdrt: top page border of the header's section.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getTop());
        }
    }
    /**
     * make the page's left border the current border.
     */
    private static class RtfBorderPageLeftControl implements RtfControl {
        /**
         * \pgbrdrl: left page border of the header's section.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getLeft());
        }
    }
    /**
     * spacing for current border.
     */
    private static class RtfBorderSpacingControl implements RtfControl {
        /**
         * \brsp: border spacing, only while a border is selected.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setSpace(token.param);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkDiagCrossControl implements RtfControl {
        /**
         * \bgdkdcross: pattern 12 on the background of the para from getPara(); the paragraph
         * pattern words use 12 down to 1.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(12);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkCrossControl implements RtfControl {
        /**
         * \bgdkcross: pattern 11.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(11);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkBackDiagControl implements RtfControl {
        /**
         * \bgdkbdiag: pattern 10.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(10);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkFwdDiagControl implements RtfControl {
        /**
         * \bgdkfdiag: pattern 9.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(9);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkVertControl implements RtfControl {
        /**
         * \bgdkvert: pattern 8.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(8);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkHorizControl implements RtfControl {
        /**
         * \bgdkhoriz: pattern 7.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(7);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDiagCrossControl implements RtfControl {
        /**
         * \bgdcross: pattern 6.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(6);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatCrossControl implements RtfControl {
        /**
         * \bgcross: pattern 5.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(5);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatBackDiagControl implements RtfControl {
        /**
         * \bgbdiag: pattern 4.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(4);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatFwdDiagControl implements RtfControl {
        /**
         * \bgfdiag: pattern 3.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(3);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatVertControl implements RtfControl {
        /**
         * \bgvert: pattern 2.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(2);
        }
    }
    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatHorizControl implements RtfControl {
        /**
         * \bghoriz: pattern 1.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(1);
        }
    }
    /**
     * fill background color for paragraph
     */
    private static class RtfParaBackColorControl implements RtfControl {
        /**
         * \cbpat: background color, looked up with false.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().getColorBackground().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }
    /**
     * fill foreground color for paragraph
     */
    private static class RtfParaFillColorControl implements RtfControl {
        /**
         * \cfpat: pattern color, looked up with false.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().getColorPattern().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }
    /**
     * fill shading percentage for paragraph
     */
    private static class RtfParaShadingControl implements RtfControl {
        /**
         * \shading: shading value as given, with no scaling.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setShadingPercent(token.param);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkDiagCrossControl implements RtfControl {
        /**
         * \clbgdkdcross: pattern 12 on the cell from getCell(); the cell pattern words mirror the
         * paragraph ones, 12 down to 1.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(12);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkCrossControl implements RtfControl {
        /**
         * \clbgdkcross: pattern 11.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(11);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkBackDiagControl implements RtfControl {
        /**
         * \clbgdkbdiag: pattern 10.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(10);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkFwdDiagControl implements RtfControl {
        /**
         * \clbgdkfdiag: pattern 9.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(9);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkVertControl implements RtfControl {
        /**
         * \clbgdkvert: pattern 8.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(8);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkHorizControl implements RtfControl {
        /**
         * \clbgdkhoriz: pattern 7.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(7);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDiagCrossControl implements RtfControl {
        /**
         * \clbgdcross: pattern 6.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(6);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatCrossControl implements RtfControl {
        /**
         * \clbgcross: pattern 5.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(5);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatBackDiagControl implements RtfControl {
        /**
         * \clbgbdiag: pattern 4.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(4);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatFwdDiagControl implements RtfControl {
        /**
         * \clbgfdiag: pattern 3.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(3);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatVertControl implements RtfControl {
        /**
         * \clbgvert: pattern 2.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(2);
        }
    }
    /**
     * fill pattern for cell
     */
    private static class RtfCellPatHorizControl implements RtfControl {
        /**
         * \clbghoriz: pattern 1.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(1);
        }
    }
    /**
     * fill background color for cell
     */
    private static class RtfCellBackColorControl implements RtfControl {
        /**
         * \clcbpat: cell background color, looked up with false.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().getColorBackground().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }
    /**
     * fill foreground color for cell
     */
    private static class RtfCellFillColorControl implements RtfControl {
        /**
         * \clcfpat: cell pattern color, looked up with false.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().getColorPattern().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }
    /**
     * fill shading percentage for cell
     */
    private static class RtfCellShadingControl implements RtfControl {
        /**
         * \clshdng: cell shading as given.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setShadingPercent(token.param);
        }
    }
    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingTopControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getPadding().getTop().setValue(token.param);
        }
    }
    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingRightControl implements RtfControl {
        /**
         * \clpadr: right cell padding as given.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getPadding().getRight().setValue(token.param);
        }
    }
    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getPadding().getLeft().setValue(token.param);
        }
    }
    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingBottomControl implements RtfControl {
        /**
         * \clpadb: bottom cell padding as given.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getPadding().getBottom().setValue(token.param);
        }
    }
    /**
     * change default alignment
     */
    private static class RtfTableRightAlignControl implements RtfControl {
        /**
         * \trqr: right alignment on the props getTableProps() finds, a table or a table style.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getAlignment().setValue('r');
        }
    }
    /**
     * change default alignment
     */
    private static class RtfTableLeftAlignControl implements RtfControl {
        /**
         * \trql: left alignment.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getAlignment().setValue('l');
        }
    }
    /**
     * change default alignment
     */
    private static class RtfTableCenterAlignControl implements RtfControl {
        /**
         * \trqc: centred.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getAlignment().setValue('c');
        }
    }
    /**
     * space between cells
     */
    private static class RtfTableCellSpacingControl implements RtfControl {
        /**
         * Registered for \trspdl, \trspdt, \trspdr and \trspdb alike: each sets spacing type 'd'
         * and the one spacing width, so the last of them wins.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTable().getProps().getCellSpacing().getType().setValue('d');
            rtf.getTable().getProps().getCellSpacing().getWidth().setValue(token.param);
        }
    }
    /**
     * height of row
     */
    private static class RtfTableHeightControl implements RtfControl {
        /**
         * \trrh: row height as given, on the row from getRow().
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getRow().getProps().getHeight().setValue(token.param);
        }
    }
    /**
     * padding for row
     */
    private static class RtfTableRowPadTopControl implements RtfControl {
        /**
         * \trpaddt: top padding on the getTableProps() props.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getPadding().getTop().setValue(token.param);
        }
    }
    /**
     * padding for row
     */
    private static class RtfTableRowPadRightControl implements RtfControl {
        /**
         * \trpaddr: right padding.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getPadding().getRight().setValue(token.param);
        }
    }
    /**
     * padding for row
     */
    private static class RtfTableRowPadLeftControl implements RtfControl {
        /**
         * \trpaddl: left padding.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getPadding().getLeft().setValue(token.param);
        }
    }
    /**
     * padding for row
     */
    private static class RtfTableRowPadBottomControl implements RtfControl {
        /**
         * \trpaddb: bottom padding.
         */
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getPadding().getBottom().setValue(token.param);
        }
    }

    /**
     * The map of control words to the actions.
     */
    private static Map _assert = null;
    private ElementDeque addColumn;
    /**
     * Tokenizer alias set at the start of parse; many controls change tokenizer modes through it.
     */
    private RtfTokenizer addFont;
    private DocumentContext addImportFont;
    private ElementPara addStyle;
    private ElementChar addTab;
    private ElementChar adjustFromRtf;
    /**
     * Row that RtfIsTableControl copies cell props from.
     */
    private ElementRow append;
    /**
     * Section that the section and page controls write to; starts as the header's section and is
     * replaced by \sect.
     */
    private ElementSection assign;
    /**
     * Column count from \cols, set back to -1 by \sect.
     */
    private int bodyGetLast = -1;
    /**
     * Pending column width from \colw; \colno uses it and sets it to 0, and \sect sets it to -1.
     */
    private int bodyRemoveLast = -1;
    /**
     * Pending column gap from \colsx or \colsr, back to 720 after \colno or \sect.
     */
    private int clear = 720;
    private int equals;
    private int exists;
    private ArrayList getBasedOn;
    private String getBidi;
    // tab alignment for the next tab stop
    private char getBody = 'l';
    // tab leader for the next tab stop
    private char getBodyLast = ' ';
    private boolean getCell = false;
    /**
     * \trleft: left-margin width on the props from getName().
     */
    private static class RtfTableLeftMarginControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getName().getLeftMargin().getWidth().setValue(token.param);
        }
    }
    /**
     * \trkeepfollow: keep-with-next on the props of the row from addStyle().
     */
    private static class RtfTableKeepFollowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getProps().getKeepWithNext().setValue(true);
        }
    }
    /**
     * \nobrkwrptbl: tells the header not to break wrapped tables.
     */
    private static class RtfDocTableKeepFollowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getHeader4().setBreakWrappedTables(false);
        }
    }
    /**
     * \trkeep: keep-together on the row from addStyle(), only when addColumn() is true.
     */
    private static class RtfTableKeepControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.addColumn())
                parser.addStyle().getProps().getKeepTogether().setValue(true);
        }
    }
    /**
     * \trhdr: marks the row from addStyle() as a header row.
     */
    private static class RtfTableHeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getIsHeader().setValue(true);
        }
    }
    /**
     * \trbrdrv: hands the vertical border of the getName() props to _assert; the other row-border
     * words below hand over their own side the same way.
     */
    private static class RtfTableRowBorderVertControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getVertical());
        }
    }
    /**
     * \trbrdrt: top border.
     */
    private static class RtfTableRowBorderTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getTop());
        }
    }
    /**
     * \trbrdrr: right border.
     */
    private static class RtfTableRowBorderRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getRight());
        }
    }
    /**
     * \trbrdrl: left border.
     */
    private static class RtfTableRowBorderLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getLeft());
        }
    }
    /**
     * \trbrdrh: horizontal inner border.
     */
    private static class RtfTableRowBorderHorzControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getHorizontal());
        }
    }
    /**
     * \trbrdrb: bottom border.
     */
    private static class RtfTableRowBorderBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getBottom());
        }
    }
    /**
     * \trautofit: autofit on for a non-zero parameter, off for 0.
     */
    private static class RtfTableRowAutoFitControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getName().getIsAutoFit().setValue(token.param != 0);
        }
    }
    /**
     * \trwwidthb: value passed to setTwipsBefore on the props of the addStyle() row.
     */
    private static class RtfTableRowWidthBControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getProps().setTwipsBefore(token.param);
        }
    }
    /**
     * \trwwidtha: value passed to setTwipsAfter on the same props.
     */
    private static class RtfTableRowWidthAControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getProps().setTwipsAfter(token.param);
        }
    }
    /**
     * \trftswidth: with addColumn() true, the width unit goes to the addStyle() row, and also to
     * the getName() props while addImportFont() has exactly one row; otherwise only to the
     * getName() props, and only when they exist.
     */
    private static class RtfTableRowWidthUnitsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.addColumn()) {
                parser.addStyle().getProps().getWidth().setRtfType(token.param);
                if (parser.addImportFont().getNumRows() == 1)
                    parser.getName().getWidth().setRtfType(token.param);
            } else {
                // the table props may not exist yet
                ElementTableProps props = parser.getName();
                if (props != null)
                    props.getWidth().setRtfType(token.param);
            }
        }
    }
    /**
     * \trwwidth: skipped when getItalicByRegion() is not null; otherwise sets the row width, and
     * the getName() width too while addImportFont() has exactly one row.
     */
    private static class RtfTableRowWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.getItalicByRegion() != null)
                return; // part of a style, not the row

            parser.addStyle().getProps().getWidth().getWidth().setValue(token.param);
            if (parser.addImportFont().getNumRows() == 1)
                parser.getName().getWidth().getWidth().setValue(token.param);
        }
    }
    /**
     * \clwwidth: preferred width of the cell from assign().
     */
    private static class RtfTableCellWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getWidth().getWidth().setValue(token.param);
        }
    }
    /**
     * \cltxtbrlv: text direction 5.
     */
    private static class RtfCellFlowTbLrVControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(5);
        }
    }
    /**
     * \cltxtbrl: text direction 4.
     */
    private static class RtfCellFlowTbLrControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(4);
        }
    }
    /**
     * \cltxlrtbv: text direction 2.
     */
    private static class RtfCellFlowLrTbVControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(2);
        }
    }
    /**
     * \cltxlrtb: text direction 0.
     */
    private static class RtfCellFlowLrTbControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(0);
        }
    }
    /**
     * \cltxbtlr: text direction 1.
     */
    private static class RtfCellFlowBtLrControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(1);
        }
    }
    /**
     * \clvertalt: vertical alignment 't'.
     */
    private static class RtfTableCellAlignTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getVerticalAlignment().setValue('t');
        }
    }
    /**
     * \clvertalc: vertical alignment 'c'.
     */
    private static class RtfTableCellAlignCenterControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getVerticalAlignment().setValue('c');
        }
    }
    /**
     * \clvertalb: vertical alignment 'b'.
     */
    private static class RtfTableCellAlignBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getVerticalAlignment().setValue('b');
        }
    }
    /**
     * \clftswidth: width unit of the cell from assign().
     */
    private static class RtfTableCellWidthUnitsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getWidth().setRtfType(token.param);
        }
    }
    /**
     * \clbrdrt: hands the cell's top border to _assert; the next three do the same for right, left
     * and bottom.
     */
    private static class RtfTableCellBorderTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getTop());
        }
    }
    private static class RtfTableCellBorderRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getRight());
        }
    }
    private static class RtfTableCellBorderLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getLeft());
        }
    }
    private static class RtfTableCellBorderBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getBottom());
        }
    }
    /**
     * \tpvpg: getBidi() runs first, then vertical anchor 2 on addImportFont(); the positioning and
     * padding controls below keep that order.
     */
    private static class RtfTablePosVertPageControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionVerticalRelative().setValue((byte) 2);
        }
    }
    /**
     * \tpvpara: vertical anchor 20.
     */
    private static class RtfTablePosVertParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionVerticalRelative().setValue((byte) 20);
        }
    }
    /**
     * \tpvmrg: vertical anchor 1.
     */
    private static class RtfTablePosVertMarginControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionVerticalRelative().setValue((byte) 1);
        }
    }
    /**
     * \tposy: top position as given.
     */
    private static class RtfTablePosYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getTop().setValue(token.param);
        }
    }
    /**
     * \tposx: left position as given.
     */
    private static class RtfTablePosXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getLeft().setValue(token.param);
        }
    }
    /**
     * \tphpg: horizontal anchor 2.
     */
    private static class RtfTablePosHorizPageControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionHorizontalRelative().setValue((byte) 2);
        }
    }
    /**
     * \tphmrg: horizontal anchor 1.
     */
    private static class RtfTablePosHorizMarginControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionHorizontalRelative().setValue((byte) 1);
        }
    }
    /**
     * \tphcol: horizontal anchor 10.
     */
    private static class RtfTablePosHorizColControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionHorizontalRelative().setValue((byte) 10);
        }
    }
    /**
     * Registered as tdfrmtxtTop: top padding through setPadTop.
     */
    private static class RtfTablePadTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().setPadTop(token.param);
        }
    }
    /**
     * Registered as tdfrmtxtRight: right padding through setPadRight.
     */
    private static class RtfTablePadRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().setPadRight(token.param);
        }
    }
    private static class RtfTablePadLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            Checks.trap();
            parser.getBidi();
            parser.addImportFont().setPadLeft(token.param);
        }
    }
    /**
     * Registered as tdfrmtxtBottom: bottom padding through setPadBottom.
     */
    private static class RtfTablePadBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().setPadBottom(token.param);
        }
    }
    /**
     * Shared by \tposnegx, \tposnegy and the \tposx* and \tposy* alignment words: only getBidi()
     * runs.
     */
    private static class RtfPosTableControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
        }
    }
    /**
     * \ltrrow: left-to-right on addImportFont()'s props, only when addColumn() is true.
     */
    private static class RtfLtrRowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.addColumn()) {
                // LTR
                parser.addImportFont().getProps().getLtr().setValue(true);
            }
        }
    }
    /**
     * \rtlrow: right-to-left on the same props, same condition.
     */
    private static class RtfRtlRowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.addColumn()) {
                // RTL
                parser.addImportFont().getProps().getLtr().setValue(false);
            }
        }
    }
    /**
     * \clvmrg: marks the cell from assign() as a merge continuation and clears its body.
     */
    private static class RtfCellMergeVert implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().setLastVertMerged(true);
            parser.assign().getBody().clear();
        }
    }
    /**
     * \clvmgf: the cell from assign() starts a merge with count 1.
     */
    private static class RtfCellMergeVertFirst implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().setNumVertMerged(1);
        }
    }
    /**
     * \cellx: the parameter is the cell's right edge, so the width is that edge minus
     * addImportFont()'s left margin and the widths of the cells before it in the addStyle() row.
     * Example: left margin 108, earlier cells 2000 and 1500, \cellx5000 gives 5000 - 3608 = 1392.
     * The assert wants a positive result.
     */
    private static class RtfTableCellEndDefControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // the control gives the cell's right edge - work out the width from the cells before it
            ElementCell cell = parser.assign();
            int left = parser.addImportFont().getProps().getLeftMargin().getWidthTwips();
            for (Iterator iter = parser.addStyle().listIterator(); iter.hasNext(); ) {
                ElementCell cell1 = (ElementCell) iter.next();
                if (cell == cell1)
                    break;
                left += cell1.getProps().getWidth().getWidthTwips();
            }
            AssertException._assert(token.param - left > 0);
            // The preferred width is written only when unset (0) or of type 'd'; the twips width
            // is written always, and then bodyRemoveLast() runs.
            if ((cell.getProps().getWidth().getWidth().getValue() == 0)
                    || (cell.getProps().getWidth().getType().getValue() == 'd'))
                cell.getProps().getWidth().getWidth().setValue(token.param - left);
            cell.getProps().getWidth().setWidthTwips(token.param - left);
            parser.bodyRemoveLast();
        }

    }
    /**
     * \trowd: when addColumn() is false, exists() runs and level 1 is set on addImportFont();
     * bodyGetLast() runs in every case.
     */
    private static class RtfTableDataControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (!parser.addColumn()) {
                parser.exists();
                parser.addImportFont().setLevel(1);
            }
            parser.bodyGetLast();
        }
    }
    /**
     * \itap: parameters of 0 or less are ignored. Escape interpretation goes off; a level change
     * calls exists() first unless the old level was 0, then stores the new level. Example: level 1
     * then \itap2 calls exists() and stores 2.
     */
    private static class RtfTableLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (token.param <= 0)
                return; // invalid

            parser.addFont.setInterpretEscapes(false);
            if (parser.addImportFont().getLevel() != token.param) {
                // we have swapped level (from 1 to 2 or 3 to 2 or whatever) - if not from 0
                if (parser.addImportFont().getLevel() != 0)
                    parser.exists();
                parser.addImportFont().setLevel(token.param);
            }
        }
    }
    /**
     * \intbl: escapes off; when addColumn() is false the row in append is kept, exists() runs, and
     * if both that row and the addStyle() row exist, each old cell's props (mask 47) go to the
     * same position of the new row, adding cells as needed. Example: old row 3 cells, new row 1:
     * two cells are added and all three take the old props.
     */
    private static class RtfIsTableControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addFont.setInterpretEscapes(false);
            if (!parser.addColumn()) {
                ElementRow next = parser.append;
                parser.exists();
                if (next == null)
                    return;
                // create our block of cells
                ElementRow cur = parser.addStyle();
                if (cur == null)
                    return;
                for (int lpx = 0; lpx < next.getNumCells(); lpx++) {
                    ElementCell c;
                    if (cur.getNumCells() > lpx)
                        c = cur.getCell(lpx);
                    else {
                        c = new ElementCell();
                        cur.addCell(c);
                    }
                    c.getProps().assign(next.getCell(lpx).getProps(), 47);
                }
            }
        }
    }
    private static class RtfCellBreakControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Only \cell, not \nestcell, sets level 1 on addImportFont().
            if (token.text.equals("cell"))
                parser.addImportFont().setLevel(1);
            // A continuation cell of a vertical merge has its body cleared instead of being
            // finished normally.
            if (parser.addTab().isLastVertMerged()) {
                // clear out all old data (so won't have any text in the merged cell)
                parser.addTab().getBody().clear();
            } else {
                // With more than two getListLevel entries and a char from getMarginLeft,
                // getMarginRight runs, and once more when getMarginLeft then gives a para.
                if ((parser.getListLevel().size() > 2) && (parser.getMarginLeft().getType() == 3)) {
                    parser.getMarginRight();
                    if (parser.getMarginLeft().getType() == 6) {
                        parser.getMarginRight();
                    }
                }
                Checks.check((parser.addTab().getBody().size() == 0));
                ElementList appTo = parser.addTab().getBody();
                // A body of at most two elements gets getBasedOn(false) when empty, and a para at
                // its head gets leading 0 and is marked not collapsed.
                if (appTo.size() <= 2) {
                    if (appTo.size() == 0)
                        parser.getBasedOn(false);
                    Element last = appTo.getHead();
                    if (last.getType() == 6) {
                        ((ElementPara) last).setLeading(0);
                        ((ElementPara) last).setCollapsed(false);
                    }
                }
            }

            // adjustFromRtf() runs for every cell; getBasedOn(true) follows only for cells without
            // a vertical-merge parent.
            parser.adjustFromRtf();
            if (parser.addTab().getVertMergeParent() == null) {
                parser.getBasedOn(true);
            }
        }
    }
    /**
     * \irow: row band number on the addStyle() row.
     */
    private static class RtfRowNumberControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().setRowBand(token.param);
        }
    }
    /**
     * \row and \nestrow: setupHeader(true), then the parser's no-argument equals() method.
     */
    private static class RtfEndRowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.setupHeader(true);
            parser.equals();
        }
    }
    /**
     * \par: escape interpretation off, then getBasedOn(false).
     */
    private static class RtfNewParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addFont.setInterpretEscapes(false);
            parser.getBasedOn(false);
        }
    }
    /**
     * \line: adds an end-of-line element of kind 1.
     */
    private static class RtfNewLineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addElement(new ElementEoln(1));
        }
    }
    /**
     * \ltrpar: bidi off on the para from getLatin(), when there is one.
     */
    private static class RtfLtrParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getBidi().setValue(false);
        }
    }
    /**
     * \rtlpar: bidi on for that para.
     */
    private static class RtfRtlParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getBidi().setValue(true); // RTL
        }
    }
    private static class RtfTabSetControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // \tx: inside a list level the position becomes the sublist's single tab and the
            // pending alignment and leader are kept.
            ParaSubList ps = parser.getHeader();
            if (ps != null) {
                ps.getTab().setSingleTab(token.param);
                return;
            }
            // Otherwise the tab takes the pending alignment and leader, so \tqr or \tldot must
            // come before their \tx; both reset to 'l' and ' ' afterwards, even with no para.
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getTabs().addTab(token.param, parser.getBody, parser.getBodyLast);
            parser.getBody = 'l';
            parser.getBodyLast = ' ';
        }
    }
    /**
     * \tlul: pending leader '_'.
     */
    private static class RtfTabUnderLeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBodyLast = '_';
        }
    }
    /**
     * \tlhyph: pending leader '-'.
     */
    private static class RtfTabHyphenLeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBodyLast = '-';
        }
    }
    /**
     * \tldot: pending leader '.'.
     */
    private static class RtfTabDotLeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBodyLast = '.';
        }
    }
    /**
     * \tqr: pending alignment 'r'.
     */
    private static class RtfTabRightAlignControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBody = 'r';
        }
    }
    /**
     * \tqc: pending alignment 'c'.
     */
    private static class RtfTabCenterAlignControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBody = 'c';
        }
    }
    /**
     * \pagebb: page break before the para from getLatin().
     */
    private static class RtfPageBreakBeforeControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getPageBreakBefore().setValue(true);
        }
    }
    /**
     * \keepn: keep with next.
     */
    private static class RtfKeepNextControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getKeepWithNext().setValue(true);
        }
    }
    /**
     * \keep: keep together.
     */
    private static class RtfKeepControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getKeepTogether().setValue(true);
        }
    }
    /**
     * \nowidctlpar: widow control off for the para.
     */
    private static class RtfWidowsOffControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getWidows().setValue(false);
        }
    }
    /**
     * \widctlpar: widow control on for the para.
     */
    private static class RtfWidowsParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getWidows().setValue(true);
        }
    }
    private static class RtfSpaceMultControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null) {
                // \slmult1 sets line rule 0 and, when no line value was given, 240 without marking
                // it changed.
                if (token.param == 1) {
                    pp.getProps().getSpacing().getLineRule().setValue(0);
                    if (!pp.getProps().getSpacing().getLine().isSet())
                        pp.getProps().getSpacing().getLine().setValueNoDirty(240);
                } else if (pp.getProps().getSpacing().getLineRule().getValue() == 0) {
                    Checks.trap();
                    pp.getProps().getSpacing().getLineRule().setValue(1);
                }
            }
        }
    }
    private static class RtfSpaceBetweenControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null) {
                // a negative value means an exact line spacing
                pp.getProps().getSpacing().getLine().setValue(Math.abs(token.param));
                pp.getProps().getSpacing().getLineRule().setValue((token.param < 0) ? -1 : 1);
            }
        }
    }
    /**
     * \sb: space before as given.
     */
    private static class RtfSpaceBeforeControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getSpacing().getBefore().setValue(token.param);
        }
    }
    /**
     * \sa: space after as given.
     */
    private static class RtfSpaceAfterControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getSpacing().getAfter().setValue(token.param);
        }
    }

    private static Map equalsTable = null;
    private ElementDeque bodyElements;
    private ElementDeque columnElements;
    /**
     * Character formatting that \cs names a style on and that \field hands to its destination.
     */
    private ElementChar tabChar;
    private ElementRow row;
    private int equalsCount;
    private int existsCount;
    private int getCount = 0;
    private int asciiCount;
    private ArrayList basedOnList;
    private String bidiTag;
    /**
     * \s: inside a style definition it numbers that style; inside a list level it is ignored;
     * otherwise the style with that number is named on the current para and applied with
     * applyParaStyle, and an unknown number changes nothing.
     */
    private static class RtfParaStyleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.setNum(xk.param);
                return;
            }
            if (pk.getCurrentSubList() != null)
                return;
            ElementPara ep = pk.getCurrentPara();
            ParaStyle ps = pk.getHeader4().getStyle(xk.param);
            if (ep != null && ps != null) {
                ep.getProps().getStyle().setValue(ps.getName());
                pk.applyParaStyle(ep, ps);
            }
        }
    }
    /**
     * \ts: only inside a style definition: marks it a table style (3) and numbers it.
     */
    private static class RtfParaTableStyleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.setStyleType(3);
                thisStyle.setNum(xk.param);
            }
        }
    }
    /**
     * \cs: inside a definition it makes a character style (2) with that number.
     */
    private static class RtfParaCharStyleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.setStyleType(2);
                thisStyle.setNum(xk.param);
                return;
            }
            ParaStyle ps = pk.getHeader4().getStyle(xk.param);
            // Elsewhere an unknown number, or the name tabChar already has, changes nothing;
            // otherwise tabChar and the char from getCurrentChar() take the name.
            if (ps == null || ps.getName().equals(pk.tabChar.getStyle().getValue()))
                return;
            pk.tabChar.getStyle().setValue(ps.getName());
            ElementChar level = pk.getCurrentChar();
            if (level != null)
                level.getStyle().setValue(ps.getName());
        }
    }
    /**
     * \slink: the linked style is kept as the number in text form.
     */
    private static class RtfStyleLinkControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.getLinkStyle().setValue("" + xk.param);
            }
        }
    }
    /**
     * \pard: setupHeader(true) first, then escapes off.
     */
    private static class RtfDefParaControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.setupHeader(true);
            // reset everything to new default paragraph
            pk.tokenizer.setInterpretEscapes(false);
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                // The current para is reset but keeps its collapsed flag.
                boolean collapsed = ep.isCollapsed();
                ep.reset();
                ep.setCollapsed(collapsed);
            }
        }
    }
    /**
     * \column: a suppressed or unexpected break only reports through Checks.unexpected; otherwise
     * a column break (kind 6) is added.
     */
    private static class RtfColumnBreakControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            if (pk.isBreakSuppressed())
                Checks.unexpected();
            else if (pk.isBreakUnexpected())
                Checks.unexpected();
            else
                pk.addElement(new ElementBreak(6));
        }
    }
    /**
     * \page: a suppressed break is dropped silently, an unexpected one reported; otherwise a page
     * break (kind 1) is added.
     */
    private static class RtfPageBreakControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            if (pk.isBreakSuppressed())
                return;
            if (pk.isBreakUnexpected())
                Checks.unexpected();
            else
                pk.addElement(new ElementBreak(1));
        }
    }
    /**
     * \outlinelevel: on the style being defined when there is one, else on the current para.
     */
    private static class RtfParaOutlineLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.getPara().getOutlineLevel().setValue(xk.param);
                return;
            }
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getOutlineLevel().setValue(xk.param);
        }
    }
    /**
     * \ilvl: list level of the current para.
     */
    private static class RtfParaLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getListLevel().setValue(xk.param);
        }
    }
    /**
     * \ls: goes to the style being defined, else the list override entry being read, else the
     * current para.
     */
    private static class RtfListIndexControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.getPara().getListIndex().setValue(xk.param);
                // A style or para given a list index but no level gets level 0.
                if (thisStyle.getPara().getListLevel().getValue() == -1)
                    thisStyle.getPara().getListLevel().setValue(0);      // if not set, set it to 0.
                return;
            }
            ParaListIndex plist = pk.getCurrentListIndex();
            if (plist != null) {
                plist.setIndex(xk.param);
                return;
            }
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                ep.getListIndex().setValue(xk.param);
                if (ep.getListLevel().getValue() == -1)
                    ep.getListLevel().setValue(0);      // if not set, set it to 0.
            }
        }
    }
    /**
     * \ri: the right indent is always set.
     */
    private static class RtfRightIndentControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                // For a right-to-left para the first-line indent also grows by the value; example:
                // first 0 and \ri360 give first 360.
                if (ep.getProps().getBidi().getValue())
                    ep.getProps().getIndent().getFirst().setValue(ep.getProps().getIndent().getFirst().getValue()
                        + xk.param);
                ep.getProps().getIndent().getRight().setValue(xk.param);
            }
        }
    }
    /**
     * \li: inside a list level the first-line indent grows by the value and the left indent takes
     * it.
     */
    private static class RtfLeftIndentControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null) {
                psl.getIndent().getFirst().setValue(psl.getIndent().getFirst().getValue() + xk.param);
                psl.getIndent().getLeft().setValue(xk.param);
                return;
            }

            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                ep.setRtfLeftIndent(xk.param);
                // For a left-to-right para the first-line indent is recomputed as stored first
                // plus stored left, so \fi-360 with \li720 gives 360 in either order.
                if (!ep.getProps().getBidi().getValue())
                    ep.getProps().getIndent().getFirst().setValue(ep.getRtfFirstIndent() + ep.getRtfLeftIndent());
                ep.getProps().getIndent().getLeft().setValue(xk.param);
            }
        }
    }
    /**
     * \fi: inside a list level the first-line indent grows by the value; for a para it is
     * recomputed as stored first plus stored left.
     */
    private static class RtfFirstIndentControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null) {
                psl.getIndent().getFirst().setValue(psl.getIndent().getFirst().getValue() + xk.param);
                return;
            }
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                ep.setRtfFirstIndent(xk.param);
                ep.getProps().getIndent().getFirst().setValue(ep.getRtfFirstIndent() + ep.getRtfLeftIndent());
            }
        }
    }
    /**
     * \qr: right alignment on the current para.
     */
    private static class RtfFlushRightControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('r');
        }
    }
    /**
     * \ql: left alignment.
     */
    private static class RtfFlushLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('l');
        }
    }
    /**
     * \qj: justified.
     */
    private static class RtfFlushJustifyControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('j');
        }
    }
    /**
     * \qc: centred.
     */
    private static class RtfFlushCenterControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('c');
        }
    }
    /**
     * \footery: footer distance on the header's section, not on assign.
     */
    private static class RtfFooterPosControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.section.getMarginFooter().setValue(xk.param);
        }
    }
    /**
     * \footerf: slot 5 of the header's section.
     */
    private static class RtfFooterFControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(5);
            // A slot that already exists makes the whole group be skipped; otherwise
            // setupHeader(true) runs and a new PageHeaderHandler's header fills the slot before
            // the handler is pushed to read the group. Every header and footer word below does the
            // same.
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(5, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    private static class RtfFooterRControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // \footerr: slot 6 with facing pages, else slot 4, the same slot as \footer.
            int iType = (pk.getHeader4().isFacingPages()) ? 6 : 4;
            PageHeader ph = pk.section.getHeader(iType);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(iType, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    /**
     * \footerl: slot 7.
     */
    private static class RtfFooterLControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(7);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(7, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    /**
     * \footer: slot 4.
     */
    private static class RtfFooterControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(4);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(4, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    /**
     * \headery: header distance on the header's section.
     */
    private static class RtfHeaderPosControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.section.getMarginHeader().setValue(xk.param);
        }
    }
    /**
     * \headerf: slot 1.
     */
    private static class RtfHeaderFControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(1);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(1, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    private static class RtfHeaderRControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // \headerr: slot 2 with facing pages, else slot 0, the same slot as \header.
            int iType = (pk.getHeader4().isFacingPages()) ? 2 : 0;
            PageHeader ph = pk.section.getHeader(iType);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(iType, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    /**
     * \headerl: slot 3.
     */
    private static class RtfHeaderLControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(3);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(3, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    /**
     * \header: slot 0.
     */
    private static class RtfHeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(0);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(0, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }
    /**
     * \bkmkend: pushes a bookmark-end destination.
     */
    private static class RtfBookmarkEndControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new BookmarkEndHandler(pk));
        }
    }
    /**
     * \bkmkstart: pushes a bookmark-start destination.
     */
    private static class RtfBookmarkStartControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new BookmarkStartHandler(pk));
        }
    }
    private static class RtfFootnoteControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // \footnote: the group is read raw behind a fixed prefix, closed with an extra '}',
            // and kept as one unknown element at the end of the document body.
            ElementUnknown raw = pk.readRawGroup("{\\chftn {\\footnote", xk);
            raw.append('}');
            pk.document.addBody(raw);
        }
    }
    private static class RtfShpGrpControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // \shpgrp: read raw and placed at the front of the document body.
            ElementUnknown raw = pk.readRawGroup("{\\shpgrp", xk);
            pk.document.addBodyFirst(raw);
        }
    }
    private static class RtfInfoControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // \info: read raw and placed at the front of the document body.
            ElementUnknown raw = pk.readRawGroup("{\\info", xk);
            pk.document.addBodyFirst(raw);
        }
    }
    /**
     * \txe: expects the top entry of columnElements to hold an IndexEntryHandler; any other
     * handler there makes the cast throw ClassCastException, as with \ixe and \bxe.
     */
    private static class RtfXrefXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((IndexEntryHandler) ((CmdHandlers) pk.columnElements.peekLast()).handler).startTypeText(true);
        }
    }
    /**
     * \ixe: italic index entry.
     */
    private static class RtfItalicXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((IndexEntryHandler) ((CmdHandlers) pk.columnElements.peekLast()).handler).setItalic(true);
        }
    }
    /**
     * \bxe: bold index entry.
     */
    private static class RtfBoldXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((IndexEntryHandler) ((CmdHandlers) pk.columnElements.peekLast()).handler).setBold(true);
        }
    }
    /**
     * \xe: a char returned by getCurrentElement() is unhidden, then an index-entry destination is
     * pushed.
     */
    private static class RtfXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            Element e = pk.getCurrentElement();
            if (e instanceof ElementChar) {
                ((ElementChar) e).getHidden().setValue(false);
            }
            pk.addCommand(new IndexEntryHandler(pk));
        }
    }
    /**
     * \fldrslt: field mode 2; needs an RtfFieldDestination on top of columnElements.
     */
    private static class RtfFieldRsltControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((RtfFieldDestination) ((CmdHandlers) pk.columnElements.peekLast()).handler).setFieldMode(2);
        }
    }
    /**
     * \fldinst: field mode 1, same requirement.
     */
    private static class RtfFieldInstControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((RtfFieldDestination) ((CmdHandlers) pk.columnElements.peekLast()).handler).setFieldMode(1);
        }
    }
    /**
     * \field: pushes a field destination given tabChar.
     */
    private static class RtfFieldControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk) throws IOException, RtfException {
            pk.addCommand(new RtfFieldDestination(pk, pk.tabChar));
        }
    }
    private static class RtfColorTableControl implements RtfControl {
        /**
         * @param pk the current parser
         * @param xk Control token
         */
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // \colortbl: reads the whole table straight from the tokenizer with semicolons kept as
            // terminators.
            pk.tokenizer.setKeepSemicolons(true);

            int colorGroupDepth = pk.tokenizer.getGroupDepth();
            AssertException._assert(colorGroupDepth > 0);

            // Each entry gathers \red, \green and \blue up to a terminator or group close; other
            // tokens go to skipIgnorable. An entry is stored only when a component appeared, so
            // {\colortbl;\red255\green0\blue0;} adds one color with red 255.
            xk = pk.tokenizer.next();
            while (pk.tokenizer.getGroupDepth() >= colorGroupDepth) {
                RgbColor c = new RgbColor(0, 0, 0);
                boolean keep = false;
                while (xk.type != 6 && xk.type != 3) {
                    if (xk.type != 5)
                        pk.tokenizer.skipIgnorable();
                    else if (xk.text.equals("red")) {
                        c.setRed(xk.param);
                        keep = true;
                    } else if (xk.text.equals("green")) {
                        c.setGreen(xk.param);
                        keep = true;
                    } else if (xk.text.equals("blue")) {
                        c.setBlue(xk.param);
                        keep = true;
                    } else
                        pk.tokenizer.skipIgnorable();
                    xk = pk.tokenizer.next();
                }
                // see if we end COLORTABLE (and can return) or next color entry
                if (xk.type == 3)
                    break;
                xk = pk.tokenizer.next();
                if (keep) {
                    pk.document.getHeader().addColor(c);
                }
            }

            // Semicolon mode is switched off again and popGroup handles the closed group.
            pk.tokenizer.setKeepSemicolons(false);
            pk.popGroup();
        }
    }
    /**
     * \sbasedon: kept as the number in text form; mergeStyleProps and the tab pass in parse look
     * it up through getStyle.
     */
    private static class RtfParaStyleBasedOnControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle ps = pk.getCurrentStyle();
            if (ps != null)
                ps.getBasedOn().setValue("" + xk.param);
        }
    }
    /**
     * \stylesheet: pushes the style-sheet destination.
     */
    private static class RtfStyleTableControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new StyleSheetHandler(pk));
        }
    }
    /**
     * \listtemplateid: on the current list, which must exist.
     */
    private static class RtfListTemplateIdControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.getCurrentList().setTemplateId(xk.param);
        }
    }
    /**
     * \listname: the next token's text names the current list when that token is of type 4; the
     * rest of the group is then skipped either way.
     */
    private static class RtfListNameControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            RtfToken toke = pk.tokenizer.next();
            if (toke.type == 4)
                pk.getCurrentList().setName(toke.text);

            pk.tokenizer.skipGroup();
        }
    }
    /**
     * \listlevel: pushes a sublist destination for the current list.
     */
    private static class RtfListLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new ParaSublistHandler(pk, pk.getCurrentList()) );
        }
    }
    /**
     * \listid: goes to the override entry being read when there is one, else to the current list.
     */
    private static class RtfListIdControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaListIndex pli = pk.getCurrentListIndex();
            if (pli != null)
                pli.setId(xk.param);
            else
                pk.getCurrentList().setId(xk.param);
        }
    }
    /**
     * \listsimple: list type 0 and legit.
     */
    private static class RtfListSimpleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaList p = pk.getCurrentList();
            p.setLegit();
            p.setListType(0);
        }
    }
    /**
     * \listhybrid: list type 2 and legit.
     */
    private static class RtfListHybridControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaList p = pk.getCurrentList();
            p.setLegit();
            p.setListType(2);
        }
    }
    /**
     * \list: marks the current list legit.
     */
    private static class RtfListControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.getCurrentList().setLegit();
        }
    }
    // Reads the level text group and stores its bullet text and the positions of the level numbers.
    private static class RtfLevelTextControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // <list level text> ::# <characters> ; | <control sequence> | <special character> | <formatting escape>
            boolean oldInterpret = pk.tokenizer.isInterpretEscapes();
            // Escape interpretation is forced on and the skip count saved, both restored at the
            // end.
            pk.tokenizer.setInterpretEscapes(true);
            int oldSkipcount = pk.tokenizer.getSkipCount();

            RtfToken toke = pk.tokenizer.next();
            StringBuffer sb = new StringBuffer("");
            int depth = 0;
            while (depth > 0 || (toke.type != 6 && toke.type != 3)) {
                if (toke.type == 5 && toke.text.equals("uc"))
                    pk.tokenizer.setSkipCount(toke.param);
                if (toke.type == 5 && toke.text.equals("leveltemplateid"))
                    pk.getCurrentSubList().setTemplateId(toke.param);
                if (toke.type == 1)
                    sb.append(toke.text);
                if (toke.type == 2)
                    depth++;
                if (toke.type == 3)
                    depth--;
                toke = pk.tokenizer.next();
            }
            // When the loop ended on the group close, popGroup handles it.
            if (toke.type == 3)
                pk.popGroup();
            // The first four characters of the collected text are dropped before placeholders are
            // read.
            sb.delete(0, 4);
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null) {
                StringBuffer sbTemp = new StringBuffer();
                ArrayList a = new ArrayList();
                for (int i = 0; i < sb.length();) {
                    // A \' followed by a decimal digit is a level placeholder: its two digits give
                    // the level, its position in the new text is stored at that level's index, and
                    // level plus one is written in its place. Example: \'00.\'01. becomes 1.2.
                    // with positions [0, 2]. A \' followed by anything else is kept and the
                    // following characters copied as they are.
                    if (i <= sb.length() - 4 && sb.charAt(i) == '\\' && sb.charAt(i + 1) == '\'') {
                        i += 2;
                        if (!Character.isDigit(sb.charAt(i))) {
                            sbTemp.append("\\'");
                            continue;
                        }
                        // now the item. matched "\'"
                        int item = Integer.parseInt(sb.substring(i, i + 2));
                        i += 2;
                        // Levels that never appear keep -1 in the positions list.
                        while (a.size() <= item)
                            a.add(new Integer(-1));
                        a.set(item, new Integer(sbTemp.length()));
                        sbTemp.append(Integer.toString(item + 1));  // change to 1-based, not 0-based (\'02 => 3)
                        continue;
                    }
                    sbTemp.append(sb.charAt(i++));
                }

                int[] nums = new int[a.size()];
                for (int i = 0; i < nums.length; i++)
                    nums[i] = ((Integer) a.get(i)).intValue();

                // Second pass: each remaining \' with two hex digits becomes the one character of
                // that code, so four characters shrink to one.
                for (int i = 0; i <= sbTemp.length() - 4; i++)
                    if (sbTemp.substring(i).startsWith("\\'")) {
                        char c = (char) Integer.parseInt(sbTemp.substring(i + 2, i + 4), 16);
                        sbTemp.delete(i, i + 4);
                        sbTemp.insert(i, c);
                    }

                // Without a current sublist the text is read and discarded.
                psl.setBullet(sbTemp.toString());
                psl.setNumbers(nums);
            }
            // Skip count and escape mode go back to what they were before the group.
            pk.tokenizer.setSkipCount(oldSkipcount);
            pk.tokenizer.setInterpretEscapes(oldInterpret);
        }
    }
    /**
     * \levelstartat: start number of the current sublist, when there is one.
     */
    private static class RtfLevelStartAtControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null)
                psl.getStartAt().setValue(xk.param);
        }
    }

    /**
     * One table level being built: the table, the cell index in the row being filled, and a second
     * counter that getRowCell uses as a cell index.
     */
    private static class TablePos {
        TablePos(ElementTable source) {
            if (source != null)
                table = new ElementTable(source, false);
            else
                table = new ElementTable();
            // Left and right padding start at 0 without marking them changed, and the table always
            // starts with one empty row and both counters at 0.
            table.getProps().getPadding().getLeft().setValueNoDirty(0);
            table.getProps().getPadding().getRight().setValueNoDirty(0);
            table.addRow(new ElementRow());
            addRow = 0;
            addCell = 0;
        }

        ElementTable getTable() { return table; }

        ElementRow getLastRow2() { return table.getLastRow(); }

        ElementCell getCurrentCell() {
            // The last row grows to reach addCell first, so asking for the current cell never goes
            // out of range.
            ensureCells(addCell);
            return table.getLastRow().getCell(addCell); }

        void nextCell() { addCell++; }

        int getCellIndex() { return addCell; }

        ElementCell getRowCell() {
            // addRow is used as a cell index into the last row here.
            ensureCells(addRow);
            return table.getLastRow().getCell(addRow); }

        private void ensureCells(int cell) {
            ElementRow row = getLastRow2();
            // Adds cells until index cell exists. A new cell is built from the cell at the same
            // position of the row before the last when that row is long enough; otherwise it is
            // blank with zero left and right padding. Example: rows of 3 cells then 1 cell,
            // ensureCells(2) builds cells 1 and 2 from the previous row.
            while (cell >= row.getNumCells()) {
                // add a new cell - copied from the previous row if it has one at this position, else a blank one
                ElementCell cellNew;
                if ((getTable().getNumRows() > 1) && (getTable().getRow(getTable().getNumRows() - 2).getNumCells() > cell)) {
                    Checks.check();
                    cellNew = new ElementCell(getTable().getRow(getTable().getNumRows() - 2).getCell(cell), false, false);
                    add(cellNew);
                } else {
                    cellNew = new ElementCell();
                    cellNew.getProps().getPadding().getLeft().setValueNoDirty(0);
                    cellNew.getProps().getPadding().getRight().setValueNoDirty(0);
                }
                row.addCell(cellNew);
            }
        }

        void resetRow() { addRow = 0; }

        void nextRow() { addRow++; }

        private ElementTable table; // the current table
        private int addCell; // relative cell position in the row being filled
        private int addRow; // relative row position in the row being filled
    }
    /**
     * \rtf: asserts version 1, which the header check in parse already required.
     */
    private static class RtfRtfControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            AssertException._assert(r1.param == 1);
        }
    }
    private static class RtfUnicodeLengthControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addFont.setSkipCount(r1.param);
            r.fontCollection = r1.param;
        }
    }
    /**
     * \dbch: tokenizer put-bytes on; endGroup brings the group's earlier value back.
     */
    private static class RtfCharsDbcsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addFont.setPutBytes(true);
        }
    }
    /**
     * \hich and \loch: put-bytes off.
     */
    private static class RtfCharsSbcsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addFont.setPutBytes(false);
        }
    }
    /**
     * \ansi: header charset 0.
     */
    private static class RtfCharsetControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setCharset(0);
        }
    }
    /**
     * \ansicpg: header codepage and tokenizer codepage; a later \fcharset 0 or 1 copies the header
     * codepage onto its font, so a font table read before this keeps the older value.
     */
    private static class RtfCodepageControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setCodepage(r1.param);
            r.setCodepage2(r1.param);
        }
    }
    /**
     * \deff: kept in the field get.
     */
    private static class RtfDefFontControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.get = r1.param;
        }
    }
    /**
     * \deflang: Latin language from LocaleUtil.fromLcid on both the header char props and
     * adjustFromRtf, then getNumCells() runs.
     */
    private static class RtfDefLangControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().getCharProps().getLang().getLatin().setValue(LocaleUtil.fromLcid(r1.param));
            r.adjustFromRtf.getLang().getLatin().setValue(LocaleUtil.fromLcid(r1.param));
            r.getNumCells();
        }
    }
    /**
     * \adeflang: same steps for the bidirectional language.
     */
    private static class RtfBidiDefLangControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().getCharProps().getLang().getBidi().setValue(LocaleUtil.fromLcid(r1.param));
            r.adjustFromRtf.getLang().getBidi().setValue(LocaleUtil.fromLcid(r1.param));
            r.getNumCells();
        }
    }
    /**
     * \deflangfe: same steps for the East Asian language.
     */
    private static class RtfDefLangFeControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().getCharProps().getLang().getEastAsia().setValue(LocaleUtil.fromLcid(r1.param));
            r.adjustFromRtf.getLang().getEastAsia().setValue(LocaleUtil.fromLcid(r1.param));
            r.getNumCells();
        }
    }
    /**
     * \deftab: default tab width in the header.
     */
    private static class RtfDefTabControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setDefTab(r1.param);
        }
    }
    /**
     * \rtldoc: right-to-left on the header char props.
     */
    private static class RtfRtlDocControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            Checks.check();
            r.add.getHeader().getCharProps().getLtr().setValue(false);
        }
    }
    /**
     * \ltrdoc: left-to-right on the header char props.
     */
    private static class RtfLtrDocControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            Checks.check();
            r.add.getHeader().getCharProps().getLtr().setValue(true);
        }
    }
    /**
     * \sect: get() and getCodepage() run before the new section is built from the current one.
     */
    private static class RtfSectionControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.get();
            r.getCodepage();
            // The new section has its columns reset and is passed to addCommand; assign now points
            // at it for the section controls that follow.
            r.assign = new ElementSection(r.assign, false);
            r.assign.getColumns().reset();
            r.addCommand(r.assign);
            // Pending column settings return to -1, -1 and 720, convertToParaBodies to false, and
            // getBasedOn(false) runs.
            r.bodyGetLast = r.bodyRemoveLast = -1;
            r.clear = 720;
            r.convertToParaBodies = false;
            r.getBasedOn(false);
        }
    }
    /**
     * \sectd: nothing happens while assign is still the header's section or when addBody() is
     * true; otherwise assign takes the header section's settings with columns reset, page restart
     * off and page break 1.
     */
    private static class RtfSectionDefaultControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // if we have not changed anything, skip this
            if (r.assign == r.getHeader4().getSection())
                return;

            if (r.addBody())
                return;
            r.assign.assign(r.getHeader4().getSection(), false);
            r.assign.getColumns().reset();
            r.assign.getPageRestart().setValue(false);
            r.assign.setPageBreak(1);
        }
    }
    /**
     * \sbknone: page break kind 0 on assign.
     */
    private static class RtfSectionBreakNoneControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(0);
        }
    }
    /**
     * \sbkpage: kind 1.
     */
    private static class RtfSectionBreakPageControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(1);
        }
    }
    /**
     * \sbkeven: kind 2.
     */
    private static class RtfSectionBreakEvenControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(2);
        }
    }
    /**
     * \sbkodd: kind 3.
     */
    private static class RtfSectionBreakOddControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(3);
        }
    }
    /**
     * \binfsxn: printer bin for the first page.
     */
    private static class RtfPrinterBinFirstControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.getPrintBinFirstPage().setValue(b.param);
        }
    }
    /**
     * \binsxn: printer bin for other pages.
     */
    private static class RtfPrinterBinControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPrintBinPages().setValue(r1.param);
        }
    }
    private static class RtfSectColOnControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // \colno: a parameter above 1 adds a column with the pending width and gap, then they
            // reset to 0 and 720. Example: \colno1\colw4000\colsr500\colno2 adds a 4000-wide
            // column with gap 500 at \colno2.
            if (r1.param > 1)
                r.assign.getColumns().addColumn(r.bodyRemoveLast, r.clear);
            r.bodyRemoveLast = 0;
            r.clear = 720;
        }
    }
    /**
     * \cols: column count kept for later.
     */
    private static class RtfSectColNumControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.bodyGetLast = r1.param;
        }
    }
    /**
     * \colsx and \colsr: pending column gap.
     */
    private static class RtfSectColSpaceControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.clear = r1.param;
        }
    }
    /**
     * \colw: pending column width.
     */
    private static class RtfSectColWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.bodyRemoveLast = r1.param;
        }
    }
    /**
     * \pgncont: page numbers continue.
     */
    private static class RtfPageRestartOffControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPageRestart().setValue(false);
        }
    }
    /**
     * \pgnrestart: page numbers restart.
     */
    private static class RtfPageRestartOnControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPageRestart().setValue(true);
        }
    }
    /**
     * \margb and \margbsxn: bottom margin of assign.
     */
    private static class RtfMarginBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginBottom().setValue(r1.param);
        }
    }
    /**
     * \margl and \marglsxn: left margin of assign.
     */
    private static class RtfMarginLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginLeft().setValue(r1.param);
        }
    }
    /**
     * \margr and \margrsxn: right margin of assign.
     */
    private static class RtfMarginRightControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginRight().setValue(r1.param);
        }
    }
    /**
     * \margt and \margtsxn: top margin of assign.
     */
    private static class RtfMarginTopControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginTop().setValue(r1.param);
        }
    }
    /**
     * \paperw and \pgwsxn: paper width of assign.
     */
    private static class RtfPaperWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPaperWidth().setValue(r1.param);
        }
    }
    /**
     * \paperh and \pghsxn: paper height of assign.
     */
    private static class RtfPaperHeightControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPaperHeight().setValue(r1.param);
        }
    }
    /**
     * \gutter and \guttersxn: gutter width.
     */
    private static class RtfGutterControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getGutterWidth().setValue(r1.param);
        }
    }
    /**
     * \pgnstart and \pgnstarts: first page number.
     */
    private static class RtfPageStartNumControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPageStartNum().setValue(r1.param);
        }
    }
    /**
     * \facingp: header flag read by the header and footer controls and by the slot cleanup in
     * parse.
     */
    private static class RtfFacingPagesControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setFacingPages(true);
        }
    }
    /**
     * \titlepg: title-page flag of assign.
     */
    private static class RtfTitlePageControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getTitlePage().setValue(true);
        }
    }
    /**
     * \rtlgutter: gutter on the right.
     */
    private static class RtfRightGutterControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getGutterRight().setValue(true);
        }
    }
    /**
     * \gutterprl: parallel gutter.
     */
    private static class RtfParallelGutterControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getGutterParallel().setValue(true);
        }
    }
    /**
     * \margmirror: mirrored margins in the header.
     */
    private static class RtfMirrorMarginsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setMirrorMargins(true);
        }
    }
    /**
     * \landscape and \lndscpsxn: landscape on assign.
     */
    private static class RtfLandscapeControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getLandscape().setValue(true);
        }
    }
    /**
     * \formprot: form protection on assign.
     */
    private static class RtfFormProtectedControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getFormProt().setValue(true);
        }
    }
    /**
     * \formshade: form shading in the header.
     */
    private static class RtfFormShadedControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setFormshade(true);
        }
    }
    /**
     * \widowctrl: document-wide widow control in the header.
     */
    private static class RtfWidowsDocControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setWidows(true);
        }
    }
    /**
     * \revisions: revision tracking in the header.
     */
    private static class RtfRevisionsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setTrackRevisions(true);
        }
    }
    private static class RtfDocVarControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // \docvar: with bit 0 of getAscii clear a flag destination built with true is pushed,
            // otherwise a pair destination.
            if ((r.getAscii & 1) == 0)
                r.addCommand(new RtfFlagDestination(r, true));
            else
                r.addCommand(new RtfPairDestination(r));
        }
    }
    /**
     * \fonttbl: pushes the font-table destination and turns escape interpretation off.
     */
    private static class RtfFontTableControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addCommand(new FontTableHandler(r));
            r.addFont.setInterpretEscapes(false);
        }
    }
    /**
     * \fbidi: family 1 on the font being defined; the family words below use 2 to 8.
     */
    private static class RtfFontBidiControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(1);
        }
    }
    /**
     * \fcharset: charset of the font being defined.
     */
    private static class RtfFontCharsetControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setCharset(r1.param);
            // Charsets 0 and 1 take the header codepage as known at this point.
            if (r1.param == 0 || r1.param == 1)
                r.getFontSize().setCodepage(r.add.getHeader().getCodepage());
        }
    }
    /**
     * \fdecor: family 2.
     */
    private static class RtfFontDecorControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(2);
        }
    }
    /**
     * \fmodern: family 3.
     */
    private static class RtfFontModernControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(3);
        }
    }
    /**
     * \fnil: family 8.
     */
    private static class RtfFontNilControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(8);
        }
    }
    /**
     * \fprq: pitch as given.
     */
    private static class RtfFontPitchControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setPitch(r1.param);
        }
    }
    /**
     * \froman: family 6.
     */
    private static class RtfFontRomanControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(6);
        }
    }
    /**
     * \fscript: family 5.
     */
    private static class RtfFontScriptControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(5);
        }
    }
    /**
     * \fscriptn: also family 5.
     */
    private static class RtfFontScriptnControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(5);
        }
    }
    /**
     * \fswiss: family 4.
     */
    private static class RtfFontSwissControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(4);
        }
    }
    /**
     * \ftech: family 7.
     */
    private static class RtfFontTechControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(7);
        }
    }
    /**
     * \panose: the next token's text is stored on the font.
     */
    private static class RtfFontPanoseControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            RtfToken tok = r.addFont.next();
            r.getFontSize().setPanose(tok.text);
        }
    }
    /**
     * \listoverridetable: pushes the list-override destination.
     */
    private static class RtfListOverrideTableControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addCommand(new RtfListIndexDestination(r));
        }
    }
    /**
     * \listoverride: marks the object from getFontSizeByRegion() legit.
     */
    private static class RtfListOverControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSizeByRegion().setLegit();
        }
    }
    /**
     * \listoverridecount: count on that same object.
     */
    private static class RtfListOverCountControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSizeByRegion().setCount(r1.param);
        }
    }
    /**
     * \listtable: pushes the list-table destination.
     */
    private static class RtfListTableControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addCommand(new RtfListDestination(r));
        }
    }
    /**
     * \levelfollow: suffix of the sublist from getHeader(), when there is one.
     */
    private static class RtfLevelFollowControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            ParaSubList list = r.getHeader();
            if (list != null)
                list.getSuffix().setValue(r1.param);
        }
    }
    private static class RtfLevelJustifyControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // \leveljc and \leveljcn: 0 left, 1 centre, 2 right, other values ignored.
            switch (r1.param) {
                case 0:
                    // left
                    r.getHeader().getJustify().setValue('l');
                    break;
                case 1:
                    // center
                    r.getHeader().getJustify().setValue('c');
                    break;
                case 2:
                    // right
                    r.getHeader().getJustify().setValue('r');
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * \levelnfc and \levelnfcn: numbering type of the sublist, when there is one.
     */
    private static class RtfLevelNumTypeControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            ParaSubList list = r.getHeader();
            if (list != null)
                list.getNumFmt().setRtfNumType(r1.param);
        }
    }
    private static class RtfLevelNumbersControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            boolean oldInterpretEscapes = r.addFont.isInterpretEscapes();
            r.addFont.setInterpretEscapes(true);
            // Reads one token with escape interpretation on; the old mode is restored afterwards.
            RtfToken tok = r.addFont.next();
            // bytes: each 4-character group holds a hex byte at offset 2, stored 0-based
            if (tok.type == 1) {
                ParaSubList list = r.getHeader();
                if (list != null) {
                    // Example: text \'01\'03 (8 characters) gives two numbers, hex 01 - 1 = 0 and
                    // hex 03 - 1 = 2; a group close instead of text runs getColumns().
                    int[] nums = new int[tok.text.length() / 4];
                    int idx = 0;
                    for (int pos = 2; pos < tok.text.length(); pos += 4, idx++)
                        nums[idx] = Integer.parseInt(tok.text.substring(pos, pos + 2), 16) - 1;
                    list.setNumbers(nums);
                }
            }
            else if (tok.type == 3)
                r.getColumns();
            r.addFont.setInterpretEscapes(oldInterpretEscapes);
        }
    }
    /**
     * Same object as document, used by the document-level controls.
     */
    private Document add;
    private int fontCollection;
    /**
     * Bit 0 selects the \docvar destination.
     */
    private int getAscii;
    /**
     * Default font number from \deff.
     */
    private int get = 0;
    private ElementDeque addBody;
    /**
     * Cleared by \sect.
     */
    private boolean convertToParaBodies = false;

	// control word -> handler, built once on first use
	private static Map _properties = null;
	private void getCharProps()
	{
		// Runs under a lock on RtfParser.class, so only one parser builds the map.
		synchronized(RtfParser.class)
		{
			// Already built by an earlier parser: nothing to do.
			if (_properties != null)
				return;
			_properties = new HashMap();
			// Keys are the lower-case control words parse looks up; several words share one
			// control class, for example \colsr and \colsx, \gutter and \guttersxn, \hich and
			// \loch, \cb and \highlight, \cell and \nestcell, \row and \nestrow.
			_properties.put("ab", new RtfBidiBoldControl());		// bidirectional control word
			_properties.put("adeflang", new RtfBidiDefLangControl());		// bidirectional control word
			_properties.put("af", new RtfBidiFontControl());		// bidirectional control word
			_properties.put("afs", new RtfBidiFontSizeControl());		// bidirectional control word
			_properties.put("ai", new RtfBidiItalicControl());		// bidirectional control word
			_properties.put("alang", new RtfBidiLangControl());		// bidirectional control word
			_properties.put("ansi", new RtfCharsetControl());
			_properties.put("ansicpg", new RtfCodepageControl());
			_properties.put("b", new RtfBoldControl());
			_properties.put("bgbdiag", new RtfParaPatBackDiagControl());
			_properties.put("bgcross", new RtfParaPatCrossControl());
			_properties.put("bgdcross", new RtfParaPatDiagCrossControl());
			_properties.put("bgdkbdiag", new RtfParaPatDarkBackDiagControl());
			_properties.put("bgdkcross", new RtfParaPatDarkCrossControl());
			_properties.put("bgdkdcross", new RtfParaPatDarkDiagCrossControl());
			_properties.put("bgdkfdiag", new RtfParaPatDarkFwdDiagControl());
			_properties.put("bgdkhoriz", new RtfParaPatDarkHorizControl());
			_properties.put("bgdkvert", new RtfParaPatDarkVertControl());
			_properties.put("bgfdiag", new RtfParaPatFwdDiagControl());
			_properties.put("bghoriz", new RtfParaPatHorizControl());
			_properties.put("bgvert", new RtfParaPatVertControl());
			_properties.put("bin", new RtfBinControl());
			_properties.put("binfsxn", new RtfPrinterBinFirstControl());
			_properties.put("binsxn", new RtfPrinterBinControl());
			_properties.put("bkmkend", new RtfBookmarkEndControl());
			_properties.put("bkmkstart", new RtfBookmarkStartControl());
			_properties.put("brdrb", new RtfBorderParaBottomControl());
			_properties.put("brdrcf", new RtfBorderColorControl());
			_properties.put("brdrdash", new RtfBorderDashControl());
			_properties.put("brdrdashsm", new RtfBorderDashSmControl());
			_properties.put("brdrdb", new RtfBorderDoubleControl());
			_properties.put("brdrdot", new RtfBorderDotControl());
			_properties.put("brdrhair", new RtfBorderHairthinControl());
			_properties.put("brdrinset", new RtfBorderInsetControl());
			_properties.put("brdrl", new RtfBorderParaLeftControl());
			_properties.put("brdrnone", new RtfBorderNoneControl());
			_properties.put("brdroutset", new RtfBorderOutsetControl());
			_properties.put("brdrr", new RtfBorderParaRightControl());
			_properties.put("brdrs", new RtfBorderSingleControl());
			_properties.put("brdrsh", new RtfBorderShadowedControl());
			_properties.put("brdrt", new RtfBorderParaTopControl());
			_properties.put("brdrth", new RtfBorderDoubleThickControl());
			_properties.put("brdrtriple", new RtfBorderTripleControl());
			_properties.put("brdrw", new RtfBorderWidthControl());
			_properties.put("brsp", new RtfBorderSpacingControl());
			_properties.put("bxe", new RtfBoldXeControl());
			_properties.put("caps", new RtfAllCapsControl());
			_properties.put("cb", new RtfCharBackColorControl());
			_properties.put("cbpat", new RtfParaBackColorControl());
			_properties.put("cell", new RtfCellBreakControl());
			_properties.put("cellx", new RtfTableCellEndDefControl());
			_properties.put("cf", new RtfCharForeColorControl());
			_properties.put("cfpat", new RtfParaFillColorControl());
			_properties.put("charscalex", new RtfCharScaleControl());
			_properties.put("clbgbdiag", new RtfCellPatBackDiagControl());
			_properties.put("clbgcross", new RtfCellPatCrossControl());
			_properties.put("clbgdcross", new RtfCellPatDiagCrossControl());
			_properties.put("clbgdkbdiag", new RtfCellPatDarkBackDiagControl());
			_properties.put("clbgdkcross", new RtfCellPatDarkCrossControl());
			_properties.put("clbgdkdcross", new RtfCellPatDarkDiagCrossControl());
			_properties.put("clbgdkfdiag", new RtfCellPatDarkFwdDiagControl());
			_properties.put("clbgdkhoriz", new RtfCellPatDarkHorizControl());
			_properties.put("clbgdkvert", new RtfCellPatDarkVertControl());
			_properties.put("clbgfdiag", new RtfCellPatFwdDiagControl());
			_properties.put("clbghoriz", new RtfCellPatHorizControl());
			_properties.put("clbgvert", new RtfCellPatVertControl());
			_properties.put("clbrdrb", new RtfTableCellBorderBottomControl());
			_properties.put("clbrdrl", new RtfTableCellBorderLeftControl());
			_properties.put("clbrdrr", new RtfTableCellBorderRightControl());
			_properties.put("clbrdrt", new RtfTableCellBorderTopControl());
			_properties.put("clcbpat", new RtfCellBackColorControl());
			_properties.put("clcfpat", new RtfCellFillColorControl());
			_properties.put("clftswidth", new RtfTableCellWidthUnitsControl());
			_properties.put("clpadb", new RtfCellPaddingBottomControl());
			_properties.put("clpadl", new RtfCellPaddingTopControl());
			_properties.put("clpadr", new RtfCellPaddingRightControl());
			_properties.put("clpadt", new RtfCellPaddingLeftControl());
			_properties.put("clshdng", new RtfCellShadingControl());
			_properties.put("cltxbtlr", new RtfCellFlowBtLrControl());
			_properties.put("cltxlrtb", new RtfCellFlowLrTbControl());
			_properties.put("cltxlrtbv", new RtfCellFlowLrTbVControl());
			_properties.put("cltxtbrl", new RtfCellFlowTbLrControl());
			_properties.put("cltxtbrlv", new RtfCellFlowTbLrVControl());
			_properties.put("clvertalb", new RtfTableCellAlignBottomControl());
			_properties.put("clvertalc", new RtfTableCellAlignCenterControl());
			_properties.put("clvertalt", new RtfTableCellAlignTopControl());
			_properties.put("clvmgf", new RtfCellMergeVertFirst());
			_properties.put("clvmrg", new RtfCellMergeVert());
			_properties.put("clwwidth", new RtfTableCellWidthControl());
			_properties.put("colno", new RtfSectColOnControl()); // columns
			_properties.put("colortbl", new RtfColorTableControl());
			_properties.put("cols", new RtfSectColNumControl());
			_properties.put("colsr", new RtfSectColSpaceControl());
			_properties.put("colsx", new RtfSectColSpaceControl());
			_properties.put("column", new RtfColumnBreakControl()); // columns
			_properties.put("colw", new RtfSectColWidthControl()); // columns
			_properties.put("cs", new RtfParaCharStyleControl());	// character style
			_properties.put("dbch", new RtfCharsDbcsControl());
			_properties.put("deff", new RtfDefFontControl());
			_properties.put("deflang", new RtfDefLangControl());
			_properties.put("deflangfe", new RtfDefLangFeControl());
			_properties.put("deftab", new RtfDefTabControl());
			_properties.put("dn", new RtfSubscriptPosControl());
			_properties.put("docvar", new RtfDocVarControl()); // doc variable
			_properties.put("embo", new RtfEmbossControl());
			_properties.put("emfblip", new RtfEmfControl());
			_properties.put("f", new RtfFontControl());
			_properties.put("falt", new RtfFontAltControl());
			_properties.put("facingp", new RtfFacingPagesControl());
			_properties.put("fbidi", new RtfFontBidiControl());	// bidirectional control word
			_properties.put("fcharset", new RtfFontCharsetControl());
			_properties.put("fdecor", new RtfFontDecorControl());
			_properties.put("fi", new RtfFirstIndentControl());
			_properties.put("field", new RtfFieldControl());
			_properties.put("fldinst", new RtfFieldInstControl());
			_properties.put("fldrslt", new RtfFieldRsltControl());
			_properties.put("fmodern", new RtfFontModernControl());
			_properties.put("fnil", new RtfFontNilControl());
			_properties.put("fonttbl", new RtfFontTableControl());
			_properties.put("footer", new RtfFooterControl());
			_properties.put("footerf", new RtfFooterFControl());
			_properties.put("footerl", new RtfFooterLControl());
			_properties.put("footerr", new RtfFooterRControl());
			_properties.put("footery", new RtfFooterPosControl());
			_properties.put("footnote", new RtfFootnoteControl());
			_properties.put("formprot", new RtfFormProtectedControl()); // form protection
			_properties.put("formshade", new RtfFormShadedControl());
			_properties.put("fprq", new RtfFontPitchControl());
			_properties.put("froman", new RtfFontRomanControl());
			_properties.put("fs", new RtfFontSizeControl());
			_properties.put("fscript", new RtfFontScriptControl());
			_properties.put("fscriptn", new RtfFontScriptnControl());
			_properties.put("fswiss", new RtfFontSwissControl());
			_properties.put("ftech", new RtfFontTechControl());
			_properties.put("gutter", new RtfGutterControl());
			_properties.put("guttersxn", new RtfGutterControl());
			_properties.put("gutterprl", new RtfParallelGutterControl());
			_properties.put("header", new RtfHeaderControl());
			_properties.put("headerf", new RtfHeaderFControl());
			_properties.put("headerl", new RtfHeaderLControl());
			_properties.put("headerr", new RtfHeaderRControl());
			_properties.put("headery", new RtfHeaderPosControl());
			_properties.put("hich", new RtfCharsSbcsControl());
			_properties.put("highlight", new RtfCharBackColorControl());
			_properties.put("i", new RtfItalicControl());
			_properties.put("ilvl", new RtfParaLevelControl());
			_properties.put("impr", new RtfEngraveControl());
			_properties.put("info", new RtfInfoControl());
			_properties.put("intbl", new RtfIsTableControl());
			_properties.put("itap", new RtfTableLevelControl());
			_properties.put("irow", new RtfRowNumberControl());
			_properties.put("ixe", new RtfItalicXeControl());
			_properties.put("jpegblip", new RtfJpegControl());
			_properties.put("keep", new RtfKeepControl());
			_properties.put("keepn", new RtfKeepNextControl());
			_properties.put("landscape", new RtfLandscapeControl());
			_properties.put("lang", new RtfLangControl());
			_properties.put("langfe", new RtfLangfeControl());	// East-Asian language
			_properties.put("levelfollow", new RtfLevelFollowControl());
			_properties.put("leveljc", new RtfLevelJustifyControl());
			_properties.put("leveljcn", new RtfLevelJustifyControl());
			_properties.put("levelnfc", new RtfLevelNumTypeControl());
			_properties.put("levelnfcn", new RtfLevelNumTypeControl());
			_properties.put("levelnumbers", new RtfLevelNumbersControl());
			_properties.put("levelstartat", new RtfLevelStartAtControl());
			_properties.put("leveltext", new RtfLevelTextControl());
			// Groups whose contents are not used map to RtfSkipGroupControl.
			_properties.put("lfolevel", new RtfSkipGroupControl());
			_properties.put("li", new RtfLeftIndentControl());
			_properties.put("line", new RtfNewLineControl());
			_properties.put("list", new RtfListControl());
			_properties.put("listhybrid", new RtfListHybridControl());
			_properties.put("listid", new RtfListIdControl());
			_properties.put("listlevel", new RtfListLevelControl());
			_properties.put("listname", new RtfListNameControl());
			_properties.put("listoverride", new RtfListOverControl());
			_properties.put("listoverridecount", new RtfListOverCountControl());
			_properties.put("listoverridetable", new RtfListOverrideTableControl());
			_properties.put("listsimple", new RtfListSimpleControl());
			_properties.put("listtable", new RtfListTableControl());
			_properties.put("listtemplateid", new RtfListTemplateIdControl());
			_properties.put("listtext", new RtfSkipGroupControl());
			_properties.put("lndscpsxn", new RtfLandscapeControl());
			_properties.put("loch", new RtfCharsSbcsControl());
			_properties.put("ls", new RtfListIndexControl());
			_properties.put("ltrch", new RtfLtrCharControl());
			_properties.put("ltrdoc", new RtfLtrDocControl());
			_properties.put("ltrpar", new RtfLtrParaControl());
			_properties.put("ltrrow", new RtfLtrRowControl());
			_properties.put("margb", new RtfMarginBottomControl()); // margins
			_properties.put("margbsxn", new RtfMarginBottomControl()); // margins
			_properties.put("margl", new RtfMarginLeftControl()); // margins
			_properties.put("marglsxn", new RtfMarginLeftControl()); // margins
			_properties.put("margmirror", new RtfMirrorMarginsControl()); // margins
			_properties.put("margr", new RtfMarginRightControl()); // margins
			_properties.put("margrsxn", new RtfMarginRightControl()); // margins
			_properties.put("margt", new RtfMarginTopControl()); // margins
			_properties.put("margtsxn", new RtfMarginTopControl()); // margins
			_properties.put("nestcell", new RtfCellBreakControl());
			_properties.put("nestrow", new RtfEndRowControl());
			_properties.put("nesttableprops", new RtfIgnoreControl());
			_properties.put("nobrkwrptbl", new RtfDocTableKeepFollowControl());
			_properties.put("nonesttables", new RtfSkipGroupControl());
			_properties.put("nonshppict", new RtfSkipGroupControl());
			_properties.put("nosupersub", new RtfSuperSubOffControl());
			_properties.put("nowidctlpar", new RtfWidowsOffControl());
			_properties.put("outl", new RtfOutlineControl());
			_properties.put("outlinelevel", new RtfParaOutlineLevelControl());
			_properties.put("page", new RtfPageBreakControl());
			_properties.put("pagebb", new RtfPageBreakBeforeControl());
			_properties.put("panose", new RtfFontPanoseControl());
			_properties.put("paperh", new RtfPaperHeightControl());
			_properties.put("paperw", new RtfPaperWidthControl());
			_properties.put("par", new RtfNewParaControl());
			_properties.put("pard", new RtfDefParaControl());
			_properties.put("pgbrdrb", new RtfBorderPageBottomControl());
			_properties.put("pgbrdrl", new RtfBorderPageLeftControl());
			_properties.put("pgbrdrr", new RtfBorderPageRightControl());
			_properties.put("pgbrdrt", new RtfBorderPageTopControl());
			_properties.put("pghsxn", new RtfPaperHeightControl());
			_properties.put("pgncont", new RtfPageRestartOffControl());
			_properties.put("pgnrestart", new RtfPageRestartOnControl());
			_properties.put("pgnstart", new RtfPageStartNumControl());
			_properties.put("pgnstarts", new RtfPageStartNumControl());
			_properties.put("pgwsxn", new RtfPaperWidthControl());
			_properties.put("piccropb", new RtfPictCropBotControl());
			_properties.put("piccropl", new RtfPictCropLeftControl());
			_properties.put("piccropr", new RtfPictCropRightControl());
			_properties.put("piccropt", new RtfPictCropTopControl());
			_properties.put("pich", new RtfPictExtYControl());
			_properties.put("pichgoal", new RtfPictGoalYControl());
			_properties.put("picscalex", new RtfPictScaleXControl());
			_properties.put("picscaley", new RtfPictScaleYControl());
			_properties.put("pict", new RtfPictControl());
			_properties.put("picw", new RtfPictExtXControl());
			_properties.put("picwgoal", new RtfPictGoalXControl());
			_properties.put("plain", new RtfPlainControl());
			_properties.put("pntext", new RtfSkipGroupControl());
			_properties.put("qc", new RtfFlushCenterControl());
			_properties.put("pngblip", new RtfPngControl());
			_properties.put("qj", new RtfFlushJustifyControl());
			_properties.put("ql", new RtfFlushLeftControl());
			_properties.put("qr", new RtfFlushRightControl());
			_properties.put("revisions", new RtfRevisionsControl()); // tracked changes
			_properties.put("ri", new RtfRightIndentControl());
			_properties.put("row", new RtfEndRowControl());
			_properties.put("rtlch", new RtfRtlCharControl());
			_properties.put("rtldoc", new RtfRtlDocControl());
			_properties.put("rtlpar", new RtfRtlParaControl());
			_properties.put("rtlrow", new RtfRtlRowControl());
			_properties.put("rtf", new RtfRtfControl());
			_properties.put("rtlgutter", new RtfRightGutterControl());
			_properties.put("s", new RtfParaStyleControl());
			_properties.put("sa", new RtfSpaceAfterControl());
			_properties.put("sb", new RtfSpaceBeforeControl());
			_properties.put("sbasedon", new RtfParaStyleBasedOnControl());
			_properties.put("sbkeven", new RtfSectionBreakEvenControl()); // section breaks
			_properties.put("sbknone", new RtfSectionBreakNoneControl()); // section breaks
			_properties.put("sbkpage", new RtfSectionBreakPageControl()); // section breaks
			_properties.put("sbkodd", new RtfSectionBreakOddControl()); // section breaks
			_properties.put("scaps", new RtfSmallCapsControl());
			_properties.put("sect", new RtfSectionControl());
			_properties.put("sectd", new RtfSectionDefaultControl());
			_properties.put("shad", new RtfCharShadowControl());
			_properties.put("shading", new RtfParaShadingControl());
			_properties.put("shp", new RtfShapeControl());
			_properties.put("shpbottom", new RtfShapeBottomControl());
			_properties.put("shpbxcolumn", new RtfShapeBxColControl());
			_properties.put("shpbxmargin", new RtfShapeBxMarControl());
			_properties.put("shpbxpage", new RtfShapeBxPgControl());
			_properties.put("shpbymargin", new RtfShapeByMarControl());
			_properties.put("shpbypage", new RtfShapeByPgControl());
			_properties.put("shpbypara", new RtfShapeByParControl());
			_properties.put("shpfblwtxt", new RtfShapeBelowTextControl());
			_properties.put("shpgrp", new RtfShpGrpControl());
			_properties.put("shpinst", new RtfIgnoreControl());
			_properties.put("shpleft", new RtfShapeLeftControl());
			_properties.put("shppict", new RtfPictureControl());
			_properties.put("shpright", new RtfShapeRightControl());
			_properties.put("shprslt", new RtfSkipGroupControl());
			_properties.put("shptop", new RtfShapeTopControl());
			_properties.put("shptxt", new RtfShapeTextboxControl());
			_properties.put("shpwr", new RtfShapeWrapControl());
			_properties.put("shpwrk", new RtfShapeWrapSideControl());
			_properties.put("shpz", new RtfShapeZOrderControl());
			_properties.put("sl", new RtfSpaceBetweenControl());
			_properties.put("slink", new RtfStyleLinkControl());
			_properties.put("slmult", new RtfSpaceMultControl());
			_properties.put("strike", new RtfStrikethroughControl());
			_properties.put("striked", new RtfDoubleStrikethroughControl());
			_properties.put("stylesheet", new RtfStyleTableControl());
			_properties.put("sub", new RtfSubscriptControl());
			_properties.put("super", new RtfSuperscriptControl());
			_properties.put("tab", new RtfTabControl());
			_properties.put("tdfrmtxtBottom", new RtfTablePadBottomControl());
			_properties.put("tdfrmtxtLeft", new RtfTablePadLeftControl());
			_properties.put("tdfrmtxtRight", new RtfTablePadRightControl());
			_properties.put("tdfrmtxtTop", new RtfTablePadTopControl());
			_properties.put("titlepg", new RtfTitlePageControl());
			_properties.put("tldot", new RtfTabDotLeaderControl());
			_properties.put("tlhyph", new RtfTabHyphenLeaderControl());
			_properties.put("tlul", new RtfTabUnderLeaderControl());
			_properties.put("tphcol", new RtfTablePosHorizColControl());
			_properties.put("tphmrg", new RtfTablePosHorizMarginControl());
			_properties.put("tphpg", new RtfTablePosHorizPageControl());
			// The \tpos* words other than \tposx and \tposy only run getBidi() through
			// RtfPosTableControl.
			_properties.put("tposnegx", new RtfPosTableControl());
			_properties.put("tposnegy", new RtfPosTableControl());
			_properties.put("tposx", new RtfTablePosXControl());
			_properties.put("tposxc", new RtfPosTableControl());
			_properties.put("tposxi", new RtfPosTableControl());
			_properties.put("tposxl", new RtfPosTableControl());
			_properties.put("tposxo", new RtfPosTableControl());
			_properties.put("tposxr", new RtfPosTableControl());
			_properties.put("tposy", new RtfTablePosYControl());
			_properties.put("tposyb", new RtfPosTableControl());
			_properties.put("tposyc", new RtfPosTableControl());
			_properties.put("tposyil", new RtfPosTableControl());
			_properties.put("tposyin", new RtfPosTableControl());
			_properties.put("tposyout", new RtfPosTableControl());
			_properties.put("tposyt", new RtfPosTableControl());
			_properties.put("tpvmrg", new RtfTablePosVertMarginControl());
			_properties.put("tpvpara", new RtfTablePosVertParaControl());
			_properties.put("tpvpg", new RtfTablePosVertPageControl());
			_properties.put("tqc", new RtfTabCenterAlignControl()); // center tab
			_properties.put("tqr", new RtfTabRightAlignControl()); // right align tab
			_properties.put("trautofit", new RtfTableRowAutoFitControl());
			_properties.put("trbrdrb", new RtfTableRowBorderBottomControl());
			_properties.put("trbrdrh", new RtfTableRowBorderHorzControl());
			_properties.put("trbrdrl", new RtfTableRowBorderLeftControl());
			_properties.put("trbrdrr", new RtfTableRowBorderRightControl());
			_properties.put("trbrdrt", new RtfTableRowBorderTopControl());
			_properties.put("trbrdrv", new RtfTableRowBorderVertControl());
			_properties.put("trftswidth", new RtfTableRowWidthUnitsControl());
			_properties.put("trhdr", new RtfTableHeaderControl());
			_properties.put("trkeep", new RtfTableKeepControl());
			_properties.put("trkeepfollow", new RtfTableKeepFollowControl());
			_properties.put("trleft", new RtfTableLeftMarginControl());
			_properties.put("trowd", new RtfTableDataControl());
			_properties.put("trpaddb", new RtfTableRowPadBottomControl());
			_properties.put("trpaddl", new RtfTableRowPadLeftControl());
			_properties.put("trpaddr", new RtfTableRowPadRightControl());
			_properties.put("trpaddt", new RtfTableRowPadTopControl());
			_properties.put("trqc", new RtfTableCenterAlignControl());
			_properties.put("trql", new RtfTableLeftAlignControl());
			_properties.put("trqr", new RtfTableRightAlignControl());
			_properties.put("trrh", new RtfTableHeightControl());
			_properties.put("trspdb", new RtfTableCellSpacingControl());
			_properties.put("trspdl", new RtfTableCellSpacingControl());
			_properties.put("trspdr", new RtfTableCellSpacingControl());
			_properties.put("trspdt", new RtfTableCellSpacingControl());
			_properties.put("trwwidth", new RtfTableRowWidthControl());
			_properties.put("trwwidtha", new RtfTableRowWidthAControl());
			_properties.put("trwwidthb", new RtfTableRowWidthBControl());
			_properties.put("ts", new RtfParaTableStyleControl());
			_properties.put("tx", new RtfTabSetControl());
			_properties.put("txe", new RtfXrefXeControl());
			_properties.put("uc", new RtfUnicodeLengthControl());
			_properties.put("ul", new RtfUnderlineControl());
			_properties.put("ulnone", new RtfUnderlineNoneControl());
			_properties.put("ulc", new RtfUnderlineColorControl());
			_properties.put("uldb", new RtfDoubleUnderlineControl());
			_properties.put("ulth", new RtfThickUnderlineControl());
			_properties.put("ulw", new RtfUnderlineWordControl());
			_properties.put("up", new RtfSuperscriptPosControl());
			_properties.put("v", new RtfHiddenControl());
			_properties.put("widctlpar", new RtfWidowsParaControl());
			_properties.put("widowctrl", new RtfWidowsDocControl());
			_properties.put("wmetafile", new RtfMetaFileControl());
			_properties.put("xe", new RtfXeControl());
			// The lookup field controls is pointed at the map only after every entry is in place;
			// parse reads only controls.
			controls = _properties;
		}
	}
}
