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

/**
 * Reads information from a RTF file.
 */
public class RtfParser implements DocumentParser {
    private static Map handlerCache = null;

    private static class CmdHandlers {
        int code;
        RtfDestination handler;
        TablePos tablePos;


        CmdHandlers(int c, RtfDestination h) {
            code = c;
            handler = h;
            tablePos = null;
        }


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
    private ElementDeque tableStack;
    private ElementPara bodyPara;
    private ElementChar charState;
    private ElementChar rootChar;
    private ElementRow previousRow;
    private ElementSection section;
    private int columnCount = -1;
    private int columnWidth = -1;
    private int columnSpacing = 720;
    private boolean columnsApplied = false;
    private Border currentBorder;
    private int borderState;
    private int codepage;
    private int fontCollectionIndex;
    private int fontIndex = 0;
    private int flags;                               // what to parse for.
    private ArrayList wrData;
    private String defaultStyle;
    public int dpi = 96;
    ArrayList list = new ArrayList<>();
    private char modeChar = 'l';
    private char lastModeChar = ' ';
    private boolean pendingFlag = false;
    private boolean activeFlag = false;


    void clearBorder() {
        currentBorder = null;
    }


    /**
     * Sets the current border (the one that is being specified).
     *
     * @param border The border being specified.
     */
    private void resetBorder(Border border) {
        currentBorder = border;
        currentBorder.reset();
        borderState = 5;
    }


    DocHeader getHeader4() {
        return document.getHeader();
    }


    void applyDefaultFont() {
        setupHeader(false);

        FontAttributes fontAttribute = document.getHeader().getFont(fontIndex);
        if (fontAttribute == null) {
            Checks.trap();
            return;
        } else
            document.getHeader().getCharProps().getFont().setAllFonts(fontAttribute.getName());
        rootChar = new ElementChar(document.getHeader());
        getOutlineLevel(rootChar);
    }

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


    private boolean hasCommands() {
        return (tableStack.size() > 0);
    }


    private TablePos currentTablePos() {
        return (TablePos) tableStack.peekLast();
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


    private void advanceCell() {
        currentTablePos().nextCell();
    }


    private int currentCellIndex() {
        return currentTablePos().getCellIndex();
    }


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
                commandStack.add(i, new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
                return;
            }
        }

        commandStack.add(new CmdHandlers(this, tokenizer.getGroupDepth(), tablePos));
    }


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
        lastRow.deleteCells(currentCellIndex(), lastRow.getNumCells() - currentCellIndex());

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
        ElementTable table = currentTable();
        popTable();
        if (table.getLevel() == 1)
            previousRow = table.getLastRow();

        if ((commandStack.size() > 0) && (((CmdHandlers) commandStack.peekLast()).handler instanceof ShapeHandler))
            throw new RtfException(7,
                    tokenizer.getLineNumber(), tokenizer.getColumnNumber());

        Element parent = getMarginLeft();

        // merge two tables if we can.
        if ((parent != null) && (parent.getType() == 15) && ((ElementTable) parent).mergeRows(table))
            table = null;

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
                ElementPara defParam = getListByIndex();
                if (defParam != null)
                    para2.assign(defParam);       // get initial format from the previous in this table/doc.
                else
                    para2.setCollapsed(true);
                insertTable(i, pTable);
            }
            addElement(table);
        }
        startBody(true);
    }


    /**
     * We found a new row.
     */
    private void startRow() {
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
        Element parent = getMarginLeft();

        ElementTable by = (parent != null && (parent.getType() == 15)) ? (ElementTable) parent : null;
        TablePos table = new TablePos(by);
        pushTable(table);
        currentTable().setLevel(0);
        startBody(true);
    }

    public RtfParser(int f)
    {
        tokenizer = null;
        document = new Document();
        document.getHeader().setTemplateFormat(1);
        section = document.getHeader().getSection();
        bodyStack = new ElementDeque();
        tableStack = new ElementDeque();
        commandStack = new ElementDeque();
        bodyPara = getElementBody();
        bodyPara.getProps().getWidows().setValue(false);

        rootChar = new ElementChar(bodyPara);
        getOutlineLevel(rootChar);
        charState = new ElementChar(rootChar);
        previousRow = null;

        currentBorder = null;
        borderState = 0;
        codepage = 1252;
        fontCollectionIndex = 1;

        String s = EvsavoReports.getProperty("default.image.dpi");
        if ((s != null) && (s.length() > 0))
            dpi = Integer.parseInt(s);

        flags = f;

        if ((flags & 1) != 0)
            wrData = new ArrayList();

        getCharProps();
    }


    void resetCharProps() {
        charState.assign(rootChar, 47);
    }


    void setCodepage2(int cp) {
        tokenizer.setCodePage(codepage = cp);
    }


    private int currentCodepage() {
        return codepage;
    }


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

        para.setCollapsed(collapsed);
        // Apply "DefaultStyle" *only if* no style is set already.
        if ((defaultStyle == null) || para.getProps().getStyle().isSet())
            ;
        else
            para.getProps().getStyle().setValueNoDirty(defaultStyle);

        getNumVertMerged(para, getHeader4().getStyle(para.getProps()
                .getStyle().getValue()));

        addElement(para);
        addElement(new ElementChar(charState));

        FontAttributes fontAttrs = document.getHeader().getFont(charState.getFont().getAscii().getValue());
        if (fontAttrs != null)
            setCodepage2(fontAttrs.getCodepage());
        else
            setCodepage2(1252);  // rtf default codepage
    }


    private void checkAbsPosition() {
        if (hasCommands()) {
            currentTable().setAbsPositioned(true);
            if (currentTable().getPositionHorizontalRelative().getValue() == 2)
                currentTable().getPositionHorizontalRelative().setValue((byte) 10);
            if (currentTable().getPositionVerticalRelative().getValue() == 2)
                currentTable().getPositionVerticalRelative().setValue((byte) 1);
        }
    }


    private static void bold(RtfToken token, RtfParser rtfParser, int region) throws RtfException {
        boolean bold = token.type == 4 ? true : token.param != 0;

        if (rtfParser.charState.getBoldByRegion(region).getValue() != bold) {
            rtfParser.charState.getBoldByRegion(region).setValue(bold);
            ElementChar parent = rtfParser.getLevel();
            if (parent != null)
                parent.getBoldByRegion(region).setValue(bold);
        }
    }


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


    private static void applyFontSize(RtfToken token, RtfParser parser, int region) throws RtfException {
        parser.charState.getFontSizeByRegion(region).setValue(token.param);
        ElementChar parent = parser.getLevel();
        if (parent != null)
            parent.getFontSizeByRegion(region).setValue(token.param);
    }


    private static void italic(RtfToken token, RtfParser rtfParser, int region) throws RtfException {
        boolean italic = token.type == 4 ? true : token.param != 0;

        if (rtfParser.charState.getItalicByRegion(region).getValue() != italic) {
            rtfParser.charState.getItalicByRegion(region).setValue(italic);
            ElementChar parent = rtfParser.getLevel();
            if (parent != null)
                parent.getItalicByRegion(region).setValue(italic);
        }
    }


}
