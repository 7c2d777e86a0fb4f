package net.evsavo.xmlreport;

import chart2.CellRange;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.TagElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ListControl;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.macro.IMacroState;

import org.apache.log4j.Logger;

import app.template.DataSourceStack;
import app.template.TagStack;

/**
 * Main implementation of functionality for tags being replaced by output based on
 * their underlying data, and tags being removed based on their underlying data.
 */
public class ReportTagProcessor implements ElementHandler
{

    private TagStack tagStack = new TagStack();

    /**
     * Taken from the static breakpointBase when the instance is created; later changes to the base
     * don't affect existing instances.
     */
    private int breakpointHit = breakpointBase;
    private static int breakpointBase;

    private DocumentPosition        startPosition = new DocumentPosition();
    private DocumentPosition        endPosition = new DocumentPosition();
    /**
     * Starts as the same object as startPosition, not a copy.
     */
    private DocumentPosition        currentPosition = startPosition;

    private int nestLevel = 0;

    /**
     * Static, so one setting applies to every processor instance.
     */
    private static TextModeSetting textMode;

    /**
     * Starts null. applyDisplay sets it as described there.
     */
    private RemoveParaSetting removeParaState;

    private List pending;
    private DocHeader docHeader;
    private net.evsavo.document.ElementStackWalker elementStackWalker;
    private ProcessReport processReport;
    private DataSourceStack dataSourceStack;

    private RecorderDataSource recorder;

    private static Random random;
    private ElementMarkEnd markEnd;
    private ListControl listControl;
    /**
     * Millisecond precision with no time zone field.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private boolean started = false;
    private List pendingScopes = new ArrayList();
    private ElementMark currentMark = null;

    public static class EvsavoMacroState implements IMacroState
    {

        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * A null tag leaves xmlType at 0 and attributes as an empty map. Otherwise both come from
         * the tag.
         */
        public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler2)
        {
            eventHandler = eventHandler2;
            attributes = new HashMap();
            if (tag != null)
            {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler()
        {
            return eventHandler;
        }

        @Override
        public int getXmlType()
        {
            return xmlType;
        }

        @Override
        public Map getAttributes()
        {
            return attributes;
        }

    }

    private enum TextModeSetting
    {
        TEXT_MODE_IGNORE, TEXT_MODE_LINEBREAK, TEXT_MODE_PARAGRAPH,
    }

    private enum RemoveParaSetting
    {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES
    }


    /**
     * Check whether any entry on the stack starts with this tag.
     */
    private boolean hasMatchingTag(ForEachTag tag, net.evsavo.document.DequeList g)
    {
        // Every entry of g must be a CellRange. An empty g returns false.
        for (int loop = 0; loop < g.size(); loop++)
        {
            CellRange cell = (CellRange) g.get(loop);
            if (cell.start.tag.equals(tag))
                return true;
        }
        return false;
    }

    private boolean isBlock(ForEachTag tag)
    {
        // Only the exact, case-sensitive value "true" makes a block.
        if ((tag.getAttributes().get("block") != null) && tag.getAttributes().get("block").equals("true"))
            return true;
        return false;
    }

    private boolean isUnordered(ForEachTag tag)
    {
        // Only "row" or "column" count as ordered; a missing or any other value is unordered.
        if ((tag.getAttributes().get("order") != null)
                && (tag.getAttributes().get("order").equals("row") || tag.getAttributes().get("order").equals("column")))
            return false;
        return true;
    }

    private static String[] debugNames;

    private static boolean isDebugName(String s)
    {
        // Null or empty names never match, and the comparison ignores case. debugNames must be set
        // before a non-empty name is checked.
        if (null == s || 0 == s.length())
            return false;
        for (int i = 0; i < debugNames.length; i++)
            if (0 == s.compareToIgnoreCase(debugNames[i]))
                return true;
        return false;
    }

    private ElementCell copyCell(Element e, boolean shallow)
    {
        ElementCell elCopy = new ElementCell((ElementCell) e, false, shallow);

        // The first cell of a vertical merge is registered under the source cell's reference id.
        // Child cells link to whatever copy is registered for their parent, so the parent must be
        // copied first or the link comes from a missing map entry.
        if (elCopy.isFirstVertMerged())
            verticalMergeCells.put(e.getReferenceId(), elCopy);
        if (elCopy.isChildVertMerged())
            elCopy.setVertMergeParent((ElementCell) verticalMergeCells
                    .get(((ElementCell) e).getVertMergeParent().getReferenceId()));
        return elCopy;
    }

    private DocumentElementIterator applyDisplay(String _test, String nodeDescr,
            DocumentElementIterator c_, String nodeName) throws DataSourceException
    {
        // A null return means the tag is shown; returning c_ means it is ignored. _test must not
        // be null, since equals is called on it first.
        if (_test.equals("always") || _test.length() == 0)
        {
            removeParaState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        if (_test.equals("notNull"))
            if (nodeDescr != null)
            {
                removeParaState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else
            {
                // REMOVE_NO is sticky: a hidden tag sets REMOVE_YES only if no earlier tag in the
                // state kept the paragraph.
                if (removeParaState != RemoveParaSetting.REMOVE_NO)
                    removeParaState = RemoveParaSetting.REMOVE_YES;
                if (logger.isDebugEnabled())
                    logger.debug("tag ignored - display=notNull");
                return c_;
            }
        if (_test.equals("notEmpty"))
            if (nodeDescr != null && nodeDescr.length() > 0)
            {
                removeParaState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else
            {
                if (removeParaState != RemoveParaSetting.REMOVE_NO)
                    removeParaState = RemoveParaSetting.REMOVE_YES;
                if (logger.isDebugEnabled())
                    logger.debug("tag ignored - display=notEmpty");
                return c_;
            }
        EvsavoMacroState evalState = createMacroState();
        // Any other display value is evaluated as an expression on the node named nodeName. The
        // breakpoint hook runs for both outcomes.
        if (dataSourceStack.findNodeByName(nodeName).evaluate(_test, dataSourceStack.getNodes(), evalState))
        {
            datasourceBreakpointHit(evalState);
            removeParaState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        datasourceBreakpointHit(evalState);
        if (removeParaState != RemoveParaSetting.REMOVE_NO)
            removeParaState = RemoveParaSetting.REMOVE_YES;
        if (logger.isDebugEnabled())
            logger.debug("tag ignored - display=false()");
        return c_;
    }

    /**
     * add text - inserting new line characters or tabs as needed (based on textMode), with the
     * currently active segment style.
     *
     * @param c_
     *            iterator.
     * @param text
     */
    private DocumentElementIterator addText(DocumentElementIterator c_, String text)
    {
        Element curEl;
        ElementPara curPara;
        ElementChar txtChar = null;

        try
        {
            if (text.length() > 0)
            {
                // switch the charset if the text needs another font
                ElementChar charEl = tagStack.currentScope().getChar();
                if (charEl != null)
                {
                    int loopMode2 = WordMLReader.findFontIndex(text, charEl);
                    // Switch only when both the charset index and the font name for that charset
                    // differ from the current char. Otherwise no extra char element is emitted.
                    if (loopMode2 != charEl.getCharset() && !charEl.getFont().getFont(loopMode2).getValue().equals(charEl.getFontNameByCharset()))
                    {
                        curEl = elementStackWalker.topElement();
                        // If the top element is already a char, its charset is changed in place
                        // and txtChar stays null, so the finally block appends no restoring char.
                        if (curEl instanceof ElementChar)
                        {
                            DebugTrace.trace();
                            ((ElementChar) curEl).setCharset(loopMode2);
                        }
                        else
                        {
                            DebugTrace.trace();
                            txtChar = charEl;
                            ElementChar newChar = new ElementChar(charEl);
                            newChar.setCharset(loopMode2);
                            c_ = appendElement(c_, newChar, false);
                        }
                    }
                }
            }

            if (textMode == TextModeSetting.TEXT_MODE_IGNORE)
            {
                c_ = appendElement(c_, new ElementText(text), true);
                return c_;
            }

            // add text with embedded tabs and newlines
            int loopMode = 0;
            // Split the text at each tab and newline. For "a\tb\n" this appends text "a", a tab,
            // text "b", then a line break or paragraph break. Adjacent separators produce no empty
            // text elements, and empty text appends nothing.
            while (loopMode < text.length())
            {
                int endPos = text.length();
                for (int loop = loopMode; loop < endPos; loop++)
                    if (text.charAt(loop) == '\n' || text.charAt(loop) == '\t')
                    {
                        endPos = loop;
                        break;
                    }

                if (endPos > loopMode)
                {
                    c_ = appendElement(c_, new ElementText(text.substring(loopMode, endPos)), true);
                    loopMode = endPos;
                }

                if (endPos < text.length())
                {
                    boolean bTab = (text.charAt(endPos) == '\t');
                    if (bTab)
                        c_ = appendElement(c_, new ElementTab(), true);
                    else if (textMode == TextModeSetting.TEXT_MODE_LINEBREAK)
                        c_ = appendElement(c_, new ElementEoln(1), true);
                    else
                    {
                        // Paragraph mode closes the current paragraph, then opens copies of the
                        // scope's para and char so the following text keeps their formatting.
                        c_ = appendElement(c_, new ElementParaEnd(
                                tagStack.currentScope().getPara()), true);

                        curPara = tagStack.currentScope().getPara();
                        c_ = appendElement(c_, curPara.duplicate(1, 0), true);
                        c_ = appendElement(c_, tagStack.currentScope().getChar().duplicate(1, 0), true);
                    }
                    // Step past the separator character that was just emitted.
                    loopMode++;
                }
            }
            return c_;
        }
        finally
        {
            // Undo the charset switch made above. txtChar is set only when a new char element with
            // another charset was appended, so the original char is appended again and later text
            // keeps the original font. Being in finally, this also runs on the early return in
            // ignore mode.
            if (txtChar != null)
            {
                c_ = appendElement(c_, txtChar, false);
            }
        }
    }

    /**
     * find the end of the tag (process the contained tags and components) but don't store them.
     *
     * @param c_
     */
    private DocumentElementIterator scanToTagEnd(BaseTag tag, DocumentElementIterator c_,
            boolean inTable)
    {
        // Copy elements up to the matching end tag into a copy of the walker, tracking the last
        // char (type 3) and para (type 6) seen. Tags at other levels are nested and skipped. Type
        // 1 pushes the tag onto the tag stack; types 2 and 3 set nestLevel to one below the tag.
        // Running out of input fails the assert.
        int level = tag.getLevel();

        ElementPara startPara = tagStack.currentScope().getPara();
        ElementChar startChar = tagStack.currentScope().getChar();
        net.evsavo.document.ElementStackWalker z = elementStackWalker.copy();
        try
        {
            while (c_.hasNext())
            {
                Element el = c_.next();

                // An element can be a tag itself or a TagElement wrapping one. The wrapped tag
                // takes precedence.
                BaseTag tag2 = el instanceof BaseTag ? ((BaseTag) el) : null;
                if (el instanceof TagElement)
                    tag2 = ((TagElement) el).getTag();

                if (tag2 == null)
                {
                    switch (el.getType())
                    {
                        case 3:
                            startChar = (ElementChar) el;
                            break;
                        case 6:
                            startPara = (ElementPara) el;
                            break;
                    }
                    if (el instanceof ElementCell)
                        z.add(copyCell(el, true));
                    else
                        z.add(el.duplicate(1, 0));
                    continue;
                }

                switch (tag2.getXmlType())
                {
                    case 1:
                        if (tag2.getLevel() != level)
                            continue;

                        tagStack.addTag(tag2, false);
                        finishElement(z, c_, startPara, startChar, inTable);
                        return c_;

                    case 2:
                    case 3:
                        if (tag2.getLevel() != level)
                            continue;

                        finishElement(z, c_, startPara, startChar, inTable);
                        nestLevel = tag2.getLevel() - 1;
                        return c_;
                }
            }
        }
        finally
        {
            z.notifyStart();
        }
        AssertException._assert(false);
        return c_;
    }

    /**
     * find the end of the block (process the contained tags and components) but don't store them.
     *
     * @param c_
     */
    private BaseTag scanToBlockTag(BaseTag tag, DocumentElementIterator c_, boolean inTable)
    {
        // Same scan as scanToTagEnd, but it stops at type 22 or 23 at the same level and returns
        // that tag so the caller can tell which one ended the block.
        int level = tag.getLevel();

        ElementPara startPara = tagStack.currentScope().getPara();
        ElementChar startChar = tagStack.currentScope().getChar();
        net.evsavo.document.ElementStackWalker z = elementStackWalker.copy();
        try
        {
            while (c_.hasNext())
            {
                Element el = c_.next();

                BaseTag tag2 = el instanceof BaseTag ? ((BaseTag) el) : null;
                if (el instanceof TagElement)
                    tag2 = ((TagElement) el).getTag();

                if (tag2 == null)
                {
                    switch (el.getType())
                    {
                        case 3:
                            startChar = (ElementChar) el;
                            break;
                        case 6:
                            startPara = (ElementPara) el;
                            break;
                    }
                    if (el instanceof ElementCell)
                        z.add(copyCell(el, true));
                    else
                        z.add(el.duplicate(1, 0));
                    continue;
                }

                switch (tag2.getXmlType())
                {
                    case 22:
                        if (tag2.getLevel() != level)
                            continue;

                        finishElement(z, c_, startPara, startChar, inTable);
                        return tag2;

                    case 23:
                        if (tag2.getLevel() != level)
                            continue;

                        finishElement(z, c_, startPara, startChar, inTable);
                        return tag2;
                }
            }
        }
        finally
        {
            z.notifyStart();
        }
        AssertException._assert(false);
        return null;
    }

    /**
     * we have come to the end of an element (or group repeating element).
     */
    private void finishElement(net.evsavo.document.ElementStackWalker z,
            DocumentElementIterator c_, ElementPara startPara, ElementChar startChar,
            boolean inTable)
    {
        assert (z != null);
        // notifyEnd runs before the tables are re-entered. The scanning methods then call
        // notifyStart in their finally blocks.
        z.notifyEnd();

        // re-enter the tables the copied stack is in
        closeTableRows(elementStackWalker, z, c_);

        if (!c_.hasNext())
            return;

        Element curEl = elementStackWalker.topElement();
        Element newEl = c_.currentElement();

        if (curEl == null)
        {
            if (newEl instanceof ElementPsuedoEnd)
            {
                elementStackWalker.setSkipNext(true);
            }
            return;
        }

        boolean bSkipNext = false;
        // On a pseudo-end, judge by the element two levels up; the iterator must be at least two
        // deep. The walker is told to skip the pseudo-end when no start element is open.
        if (newEl instanceof ElementPsuedoEnd)
        {
            bSkipNext = true;
            newEl = c_.levelAt(c_.depth() - 2).getElement();
        }

        AssertException._assert(curEl.getType() != 16);
        if (newEl == null)
            return;

        if (curEl.getType() == 15 && newEl.getType() != 15
                && newEl.getType() != 19 && newEl.getType() != 6)
        {
            // the next element does not continue the table - duplicate the PARA/CHAR.
            appendElement(c_, startPara.duplicate(3, 0), false);
            appendElement(c_, startChar.duplicate(3, 0), false);
        }

        // Outside a table, an empty cell holding only a char is popped back into. Its body is
        // reset and the cell becomes the current element; the assert requires type 2.
        if (!inTable && curEl.getType() == 3 && elementStackWalker.frameFlagAt(elementStackWalker.size() - 2) && elementStackWalker.cellAt(elementStackWalker.size() - 2).isEmpty())
        {
            elementStackWalker.popAndMerge();
            elementStackWalker.topCell().resetBody();
            curEl = elementStackWalker.topCell();
            AssertException._assert(curEl.getType() == 2);
        }

        if (curEl.getType() == 2)
        {
            ElementCell mergeCell = (ElementCell) curEl;
            int index = z.tableIndex(z.countTables() - 1);
            if (!docHeader.isExcelTemplate())
            {
                mergeCell.dupProps();
                mergeCell.assign(z.cellAt(index), false, true);
            }
            else
            {
                ElementCell templateCell = z.cellAt(index);
                if (!mergeCell.getProps().equals(templateCell.getProps()))
                {

                    mergeCell.dupProps();

                    // cell width, format
                    int width = mergeCell.getProps().getWidth().getWidth().getValue();
                    char widthType = mergeCell.getProps().getWidth().getType().getValue();
                    int newTwips = mergeCell.getProps().getWidth().getWidthTwips();
                    mergeCell.assign(templateCell, false, true);

                    mergeCell.getProps().getWidth().getWidth().setValue(width);
                    mergeCell.getProps().getWidth().getType().setValue(widthType);
                    mergeCell.getProps().getWidth().setWidthTwips(newTwips);
                }
            }

            ElementTable table = elementStackWalker.findTable();
            ElementRow row = table.getLastRow();
            // Row properties are copied only for the first cell of a new row. Table properties are
            // copied only while the table has one row.
            if (row.getNumCells() == 1)
            {
                row.assign(z.rowAt(index), false, false);
                if (table.getNumRows() == 1)
                    table.assign(z.tableAt(index), false);
            }

            // Open a para and char in the cell unless the next element is itself a para.
            if (newEl == null || newEl.getType() != 6)
            {
                appendElement(c_, startPara.duplicate(1, 0), false);
                appendElement(c_, startChar.duplicate(1, 0), false);
                curEl = elementStackWalker.topElement();
            }

            // Re-register the first vertically merged cell so later child cells link to this
            // output cell.
            if (mergeCell.isFirstVertMerged())
            {
                registerVerticalMerge(mergeCell, c_);
            }
        }

        if (curEl instanceof ElementChar)
        {
            if (!curEl.equals(startChar))
                appendElement(c_, startChar.duplicate(3, 0), false);
        }
        else if (curEl.getType() != 6 && curEl.getType() != 15)
        {
            if (!tagStack.currentScope().getChar().equals(startChar)
                    && elementStackWalker.topStartElement() instanceof ElementPara)
                appendElement(c_, startChar.duplicate(3, 0), false);
        }

        if (bSkipNext && elementStackWalker.topStartElement() == null)
        {
            elementStackWalker.setSkipNext(true);
        }
    }

    private Map verticalMergeCells;

    private void registerVerticalMerge(ElementCell c, DocumentElementIterator c_)
    {
        assert (c.isFirstVertMerged()) : c;

        // Find the source cell at the innermost table level and point its map entry at the output
        // cell c. Later child cells then merge into c. copyCell must already have registered this
        // id.
        int i = c_.tableLevelIndex(c_.countTables());
        assert (c_.countTables() > 0) : c_.countTables();
        int rowIndex = c_.rowIndexAt(i);
        int cellIndex = c_.cellIndexAt(i);
        ElementTable table = c_.tableAt(i);
        assert (table != null) : i;
        ElementRow row = table.getRow(rowIndex);
        assert (row != null) : rowIndex;
        ElementCell cell = row.getCell(cellIndex);
        assert (cell != null) : cellIndex;
        int originalCellId = cell.getReferenceId();

        assert (verticalMergeCells.containsKey(originalCellId));
        verticalMergeCells.put(originalCellId, c);
    }

    private void closeTableRows(net.evsavo.document.ElementStackWalker z,
            net.evsavo.document.ElementStackWalker z2, DocumentElementIterator c_)
    {
        // First close tables deeper than the copied walker z2. The loop then re-enters tables
        // still open in z2, stopping when the top is not a table whose last row equals z2's row at
        // that depth.
        trimTables(z, z2.countTables());

        // re-enter the rows of tables that are still open in z2
        for (;;)
        {
            if (z.countTables() >= z2.countTables())
                break;

            Element curEl = z.topElement();
            if (curEl == null)
            {
                DebugTrace.trace();
                break;
            }

            if (curEl instanceof ElementChar)
            {
                // When the top is a char, look two levels down for a table followed by an empty
                // para. That empty para is popped so the table becomes current again.
                net.evsavo.document.ElementList list = z.elementsAt(z.size() - 2);
                if (list.size() < 2)
                {
                    DebugTrace.trace();
                    break;
                }
                if (!(list.getLastElement() instanceof ElementPara))
                {
                    DebugTrace.trace();
                    break;
                }
                curEl = (Element) list.get(list.size() - 2);
                if (!(curEl instanceof ElementTable))
                    break;
                if (((ElementPara) list.getLastElement()).isEmpty())
                {
                    z.popAndMerge();
                    z.lastElement();
                }
                else
                    DebugTrace.trace();
            }

            if (curEl.getType() != 15)
                break;

            ElementTable table = (ElementTable) curEl;
            ElementRow row = table.getLastRow();

            DebugTrace.traceIf(z2.rowAt(z2.tableIndex(z.countTables())).getReferenceId() != z2.rowAt(z.size()).getReferenceId());
            if (!z2.rowAt(z2.tableIndex(z.countTables())).equals(row))
                break;

            z.pushTable(table);
            z.add(row.duplicate(3, 0));
            z.add(copyCell(row.getCell(0), true));
            DebugTrace.traceIf(z.topElement().getType() == 15);
        }

        rebuildRows(z, z2, c_);
    }

    private void rebuildRows(net.evsavo.document.ElementStackWalker z,
            net.evsavo.document.ElementStackWalker z2, DocumentElementIterator c_)
    {
        // Tables that could not be re-entered are rebuilt from the source iterator. For each level
        // this adds a copy of the table, row and cell, then the cell's last para with that para's
        // last char. The assert requires the para to hold a char.
        if (z.countTables() < z2.countTables() && z.topStartElement() != null)
            z.popAndMerge();

        while (z.countTables() < z2.countTables())
        {
            int index = c_.tableLevelIndex(z.countTables() + 1);
            z.add((Element) c_.tableAt(index).duplicate(3, 0));
            z.add(c_.rowAt(index).duplicate(3, 0));

            ElementCell cell = c_.cellAt(index);
            z.add(copyCell(cell, true));

            ListIterator iter = cell.getBody().listIterator(cell.getBody().size());
            boolean bIsPara = false;

            // walk back to the last para of the cell and add it with its last char
            while (iter.hasPrevious() && !bIsPara)
            {
                Element el = (Element) iter.previous();
                switch (el.getType())
                {
                    case 6:
                        z.add((Element) el.duplicate(3, 0));
                        ListIterator iter2 = ((ElementPara) el).getElementBody().listIterator(
                                ((ElementPara) el).getElementBody().size());
                        boolean bFound = false;
                        while (iter2.hasPrevious())
                        {
                            Element el2 = (Element) iter2.previous();
                            if (el2 instanceof ElementChar)
                            {
                                z.add(el2.duplicate(3, 0));
                                bFound = true;
                                break;
                            }
                        }
                        AssertException._assert(bFound);
                        bIsPara = true;
                        break;
                }
            }
        }
    }

    private void trimTables(net.evsavo.document.ElementStackWalker z, int desiredTableDepth)
    {
        // Leave an open start element before closing tables. The loop then closes tables until the
        // walker is no deeper than desiredTableDepth.
        if (z.countTables() > desiredTableDepth && z.topStartElement() != null)
            z.popAndMerge();

        while (z.countTables() > desiredTableDepth)
        {
            ElementTable table = z.topTable();
            if (table == null)
            {
                DebugTrace.trace();
                break;
            }
            ElementRow row = table.getLastRow();

            ElementCell lastCell = row.getLastCell();
            // Drop a trailing empty cell. A row left with no cells is deleted from the table.
            if (lastCell.isEmpty())
                row.deleteCells(row.getNumCells() - 1, 1);

            if (row.getNumCells() == 0)
                table.deleteRows(table.getNumRows() - 1, 1);
            else if (table.getNumRows() > 1)
            {
                DebugTrace.trace();
                int width = 0;
                for (int col = 0; col < row.getNumCells(); col++)
                {
                    ElementCell cell = row.getCell(col);
                    width += cell.getProps().getWidth().getWidthTwips();
                }

                // Pad a short row in a multi-row table. Example: the table is 9000 twips and the
                // row's cells are 3000 + 3000, so width is 6000 and twipsAfter is 3000 (clamped at
                // 0). With three auto columns of 3000, the loop below covers two, so cellsAfter is
                // 3 - 2 = 1. A partly covered column counts as covered.
                int wAfter = table.getProps().getWidth().getWidthTwips() - width;

                row.getProps().setTwipsAfter(wAfter < 0 ? 0 : wAfter);

                int cellsAfter = 0;
                DebugTrace.trace();
                for (int col = 0; col < table.getNumColumns() && width > 0; col++)
                {
                    width -= table.getColumnAutoWidth(col).getColumnWidth();
                    cellsAfter++;
                }
                row.getProps().setCellsAfter(table.getNumColumns() - cellsAfter);
            }

            z.popAndMerge();

            // A table left with no rows is removed from its parent list, and the walker re-enters
            // the previous element with skip cleared.
            if (table.getNumRows() == 0)
            {
                net.evsavo.document.ElementList topElements = z.topElements();
                if ((topElements.getLastElement().getType() == 15)
                        && (((ElementTable) topElements.getLastElement()).getNumRows() == 0))
                {

                    topElements.removeLastElement();
                    if (topElements.size() > 0)
                    {
                        z.enter(topElements.getLastElement());
                        z.setSkipNext(false);
                    }
                }
            }
        }
    }

    private boolean tryConvertNext(DocumentElementIterator c_)
    {
        // At the end of input nothing is converted and false is returned.
        if (!c_.hasNext())
            return false;
        return convertElement(c_, c_.currentElement());
    }

    /**
     * if our stack has an extra, empty para before the next element, remove it.
     */
    private boolean convertElement(DocumentElementIterator c_, Element newEl)
    {
        // Only cells (2), paras (6), tables (15) and types 16, 19 and 35 pop an empty top para;
        // returns true when it was popped. Deeper than two levels, only a para or type 35
        // proceeds. The para is kept if the enclosing element is not a para and the parent list is
        // empty or holds one non-para or empty para.
        switch (newEl.getType())
        {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            case 35:
                if (elementStackWalker.topStartElement() instanceof ElementPara
                        && ((ElementPara) elementStackWalker.topStartElement()).isEmpty())
                {
                    if (c_.depth() > 2 && ((ElementPara) elementStackWalker.topStartElement()).isEmpty()
                            && newEl.getType() != 6)
                    {
                        if (newEl.getType() != 35)
                        {
                            DebugTrace.trace();
                            return false;
                        }

                        Element curEl3 = c_.levelAt(c_.depth() - 2).getElement();
                        if (!(curEl3 instanceof ElementPara))
                        {
                            net.evsavo.document.ElementList elList = elementStackWalker.elementsAt(elementStackWalker.size() - 2);
                            if (0 == elList.size())
                            {
                                DebugTrace.trace();
                                return false;
                            }
                            if (1 == elList.size() && (!(elList.getFirstElement() instanceof ElementPara) || ((ElementPara) elList.getFirstElement()).isEmpty()))
                            {
                                return false;
                            }
                        }
                    }
                    elementStackWalker.popAndMerge();
                    elementStackWalker.lastElement();
                    if (newEl instanceof ElementPsuedoEnd)
                        elementStackWalker.setSkipNext(true);
                    return true;
                }
                return false;

            default:
                DebugTrace.traceIf(newEl instanceof ElementPsuedoEnd);
                return false;
        }
    }

    private ElementWorksheet worksheet;

    private ElementSection section;

    static private Logger logger;
}
