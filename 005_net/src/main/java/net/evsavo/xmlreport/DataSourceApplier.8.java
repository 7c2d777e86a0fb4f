package net.evsavo.xmlreport;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Tagged;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StreamUtils;
import app.tag.TagStack;

/**
 * Tag visitor that writes report output into the document, tracking the element stack and the tag
 * stack separately; textMode, stripPrefixes, random, debugKeys and signatures are static and so
 * shared by every instance.
 */
public class DataSourceApplier implements TagVisitor {
    /**
     * pending elements.
     */
    private ArrayList pendingElements = new ArrayList();

    /**
     * base document.
     */
    private DocHeader docHeader;

    /**
     * element stack.
     */
    private net.evsavo.document.ElementStack elementStack;

    /**
     * body level, set when the end of a shallow start tag is reached.
     */
    private int bodyLevel = 0;

    /**
     * how to handle text nodes.
     */
    private static TextModeSetting textMode;

    /**
     * strip all prefixes before an image signature.
     */
    private static boolean stripPrefixes;

    /**
     * Default DPI.
     */
    private int defaultDpi = 96;

    /**
     * current worksheet.
     */
    private ElementWorksheet worksheet;

    /**
     * random number generator.
     */
    private static Random random;

    /*
     * the MarkEnd of the current section.
     */
    private ElementMarkEnd markEnd;

    /*
     * the current named element.
     */
    private net.evsavo.document.element.NamedElement namedElement;

    /**
     * start position for this report.
     */
    private DocumentPosition startPosition = new DocumentPosition();


    /**
     * end position for this report.
     */
    private DocumentPosition endPosition = new DocumentPosition();


    /**
     * what we are processing.
     */
    private DocumentPosition currentPosition = startPosition;

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /*
     * recorder for the data source.
     */
    private RecorderDataSource recorder;

    private boolean attributeFlag = false;

    private List keyList;

    private List formatList = new ArrayList();


    /**
     * the current tag stack (not element stack).
     */
    private TagStack tagStack = new TagStack();

    /**
     * Chooses how appendText treats newlines and tabs: kept inside the text, or turned into tab
     * elements plus line breaks or paragraph breaks.
     */
    private enum TextModeSetting {
        TEXT_MODE_IGNORE,
        TEXT_MODE_LINEBREAK,
        TEXT_MODE_PARAGRAPH
    }

    /**
     * add the text to the document. certain characters (newline and tab) are special and cause the text to
     * be broken up. this depends on the text mode. the cursor should be on the element behind
     * the text. this routine will advance the cursor past the text as well.
     *
     * @param cursor list iterator of the current elementstack list.
     * @param text   plain text (no markup).
     * @return cursor to element behind text.
     */
    private ElementCursor appendText(ElementCursor cursor, String text) {
        ElementChar ecNew = null;
        try {

            if (text.length() > 0) {

                ElementChar ec = this.tagStack.currentFrame().currentChar();
                if (ec != null) {
                    int nCharset = WordMLReader.resolveFontIndex(text, ec);
                    // A char element with the new charset is needed only when the text needs a
                    // different charset and that charset maps to a different font name.
                    if (nCharset != ec.getCharset() && !ec.getFont().getFont(nCharset).getValue().equals(ec.getFontNameByCharset())) {
                        Element el = this.elementStack.currentElement();
                        if (el instanceof ElementChar) {
                            Checks.trap();
                            ((ElementChar) el).setCharset(nCharset);
                        } else {
                            ecNew = new ElementChar(ec);
                            ecNew.setCharset(nCharset);
                            cursor = insertElement(cursor, ecNew, false);
                        }
                        // ecNew now refers to the original char element, so the finally block puts
                        // it back after the text and later output keeps the original charset. This
                        // happens in both branches above.
                        ecNew = ec;
                    }
                }
            }


            // Ignore mode keeps newlines and tabs inside a single text element. Empty text still
            // inserts an empty text element here, while the other modes insert nothing for it.
            if (textMode == TextModeSetting.TEXT_MODE_IGNORE) {
                return insertElement(cursor, new ElementText(text), true);
            } else {
                // Splits the text at each newline or tab. For example, "a\tb\nc" gives text "a", a
                // tab, text "b", the newline output and text "c". Adjacent separators produce no
                // empty text elements.
                int pos = 0;
                while (pos < text.length()) {
                    int length = text.length();
                    for (int i = pos; i < length; i++) {
                        if ((text.charAt(i) == '\n') || (text.charAt(i) == '\t')) {
                            length = i;
                            break;
                        }
                    }
                    if (length > pos) {
                        cursor = insertElement(cursor, new ElementText(text.substring(pos, length)), true);
                        pos = length;
                    }
                    if (length < text.length()) {
                        if (text.charAt(length) == '\t') {
                            cursor = insertElement(cursor, new ElementTab(), true);
                        } else { // newline
                            if (textMode == TextModeSetting.TEXT_MODE_LINEBREAK)
                                cursor = insertElement(cursor, new ElementEoln(1), true);
                            else {
                                // Paragraph mode ends the current paragraph, then opens copies of
                                // the current paragraph and char elements so the following text
                                // keeps the same formatting.
                                cursor = insertElement(cursor, new ElementParaEnd(tagStack.currentFrame().currentPara()), true);
                                cursor = insertElement(cursor, tagStack.currentFrame().currentPara().duplicate(0, 0), true);
                                cursor = insertElement(cursor, tagStack.currentFrame().currentChar().duplicate(0, 0), true);
                            }
                        }
                        // Steps past the separator that was just handled.
                        pos++;
                    }
                }
                return cursor;
            }
        } finally {
            // restore the original character formatting
            if (ecNew != null)
                insertElement(cursor, ecNew, false);
        }
    }

    /**
     * travel from the current point in the element stack until there is a tag with the level
     * of the argument tag. the skipped elements are copied to a copy of the element stack
     * and the state is then restored from it.
     */
    private ElementCursor skipToLevelEnd(BaseTag tag, ElementCursor cursor, boolean execTags) {
        int level = tag.getLevel();
        ElementPara para = this.tagStack.currentFrame().currentPara();
        ElementChar ec = this.tagStack.currentFrame().currentChar();
        net.evsavo.document.ElementStack newStack = this.elementStack.copy();
        while (cursor.hasNext()) {
            Element el = (Element) cursor.next();
            // An element that carries a tag counts as that tag. Plain elements are copied into
            // newStack, and the last paragraph (type 6) and char element (type 3) seen are kept
            // for restoring state.
            BaseTag tagTemp = el instanceof BaseTag ? (BaseTag) el : null;
            if (el instanceof Tagged)
                tagTemp = ((Tagged) el).getTag();
            if (tagTemp == null) {
                switch (el.getType()) {

                    case 6:
                        para = (ElementPara) el;
                        break;

                    case 3:
                        ec = (ElementChar) el;
                        break;
                }
                // Cells are copied through copyCell rather than dup.
                if (el instanceof ElementCell)
                    newStack.addElement(copyCell(el, true));
                else
                    newStack.addElement(el.dup(false));
                continue;
            }

            // xmlType 1 at the tag's level is a start tag that is pushed on the tag stack without
            // being executed. Types 2 and 3 at that level end the search and set bodyLevel one
            // below the tag's level. Tags at other levels are skipped.
            switch (tagTemp.getXmlType()) {
                case 1:
                    if (tagTemp.getLevel() != level)
                        continue;
                    this.tagStack.beginTag(tagTemp, false);
                    restoreState(newStack, cursor, para, ec, execTags);
                    return cursor;

                case 2:
                case 3:
                    if (tagTemp.getLevel() != level)
                        continue;
                    restoreState(newStack, cursor, para, ec, execTags);
                    bodyLevel = tagTemp.getLevel() - 1;
                    return cursor;

                default:
                    continue;
            }
        }
        // Reaching the end of the elements without a matching tag fails the assertion.
        AssertException._assert(false);
        return cursor;
    }

    /**
     * travel from the current point in the element stack until there is an end tag with the level
     * of the argument tag. the skipped elements are copied to a copy of the element stack
     * and the state is then restored from it.
     */
    private BaseTag findTagEnd(BaseTag tag, ElementCursor cursor, boolean execTags) {
        int level = tag.getLevel();
        ElementPara para = this.tagStack.currentFrame().currentPara();
        ElementChar ec = this.tagStack.currentFrame().currentChar();
        net.evsavo.document.ElementStack newStack = this.elementStack.copy();

        while (cursor.hasNext()) {
            Element el = (Element) cursor.next();
            BaseTag tagTemp = el instanceof BaseTag ? (BaseTag) el : null;
            if (el instanceof Tagged)
                tagTemp = ((Tagged) el).getTag();
            if (tagTemp == null) {
                switch (el.getType()) {

                    case 6:
                        para = (ElementPara) el;
                        break;

                    case 3:
                        ec = (ElementChar) el;
                        break;
                }
                if (el instanceof ElementCell)
                    newStack.addElement(copyCell(el, true));
                else
                    newStack.addElement(el.dup(false));
                continue;
            }

            // Only xmlType 22 or 23 at the same level ends the search, and that tag is returned.
            // Without a match the assertion fails and null is returned.
            switch (tagTemp.getXmlType()) {
                case 22:
                    if (tagTemp.getLevel() != level)
                        continue;
                    restoreState(newStack, cursor, para, ec, execTags);
                    return tagTemp;

                case 23:
                    if (tagTemp.getLevel() != level)
                        continue;
                    restoreState(newStack, cursor, para, ec, execTags);
                    return tagTemp;

                default:
                    continue;
            }
        }
        AssertException._assert(false);
        return null;
    }

    /**
     * restore the state (tables, para/char elements) of the element stack
     * from the input newStack.
     * @param newStack
     * @param cursor
     * @param para
     * @param ec
     * @param execTags
     */
    private void restoreState(net.evsavo.document.ElementStack newStack, ElementCursor cursor, ElementPara para, ElementChar ec, boolean execTags) {
        // The copied stack's frames are reset before it is used as the target for unwinding the
        // real stack.
        newStack.resetFrames();
        int levelOld = elementStack.depth();

        unwindTo(elementStack, newStack, cursor);

        // The cursor is re-positioned only if unwinding removed levels.
        if (elementStack.depth() < levelOld)
            // re-position if levels were removed
            cursor.asCopy();

        // Nothing follows the cursor, so no formatting is re-emitted.
        if (!cursor.hasNext())
            return;


        Element last = elementStack.currentElement();
        if (last == null)
            return;

        Element nextEl = cursor.peek();

        AssertException._assert(last.getType() != 16);

        // after a table, put the paragraph and character formatting back out
        // unless a table, a paragraph or type 19 follows.
        if (last.getType() == 15 && nextEl.getType() != 15 &&
                nextEl.getType() != 19 && nextEl.getType() != 6) {
            insertElement(cursor, para.dup(true), false);
            insertElement(cursor, ec.dup(true), false);
        }

        // When not executing tags and the current list holds only a paragraph followed by a char
        // element, that pair is dropped so the enclosing cell becomes the current element again.
        if (!execTags && last.getType() == 3
                && elementStack.endState() == 1 && elementStack.currentList().size() == 2) {
            AssertException._assert(((Element) elementStack.currentList().getHead()).getType() == 6);
            elementStack.currentList().clear();
            last = elementStack.currentElement();
            AssertException._assert(last.getType() == 2);
        }

        if (last.getType() == 2) {
            ElementCell cell = (ElementCell) last;
            cell.dupProps();

            // Props come from the innermost table level of the copied stack.
            int tableNum = newStack.tableIndex(newStack.countTables() - 1);
            if (!docHeader.isExcelTemplate())
                cell.assign(newStack.cellAt(tableNum), false, true);
            else {
                // keep the cell width of Excel templates
                int w = cell.getProps().getWidth().getWidth().getValue();
                char wtype = cell.getProps().getWidth().getType().getValue();
                int wt = cell.getProps().getWidth().getWidthTwips();
                cell.assign(newStack.cellAt(tableNum), false, true);
                cell.getProps().getWidth().getWidth().setValue(w);
                cell.getProps().getWidth().getType().setValue(wtype);
                cell.getProps().getWidth().setWidthTwips(wt);
            }
            // Row props are taken only for the row's first cell, and table props only while the
            // table has one row, so earlier rows and cells keep the props they already have.
            if (elementStack.currentRow().getNumCells() == 1) {
                elementStack.currentRow().assign(newStack.rowAt(tableNum), false, false);
                if (elementStack.currentTable().getNumRows() == 1)
                    elementStack.currentTable().assign(newStack.tableAt(tableNum), false);
            }
            // A cell not followed by a paragraph gets copies of the saved paragraph and char
            // formatting, so its content has somewhere to go.
            if (nextEl.getType() != 6) {
                insertElement(cursor, para.dup(true), false);
                insertElement(cursor, ec.dup(true), false);
                last = elementStack.currentElement();
            }
        }

        // Re-emit the saved char formatting only if the current element differs from it. Otherwise
        // do so only when the current list contains a paragraph to hold it.
        if (last instanceof ElementChar) {
            if (!last.equals(ec))
                insertElement(cursor, ec.dup(false), false);
        } else {
            if ((last.getType() != 6) && (last.getType() != 15) &&
                    (!this.tagStack.currentFrame().currentChar().equals(ec))) {
                ListIterator it = elementStack.currentList().listIterator();
                while (it.hasNext()) {
                    if (((Element) it.next()).getType() == 6) {
                        insertElement(cursor, ec.dup(false), false);
                        break;
                    }
                }
            }
        }
    }


    /**
     * remove levels of cells and tables until we have out.countTables() of tables.
     * @param inputElementStack - the input element stack (may well be the real one)
     * @param out - the output element stack.
     * @param cursor - the input cursor
     */

    private void unwindTo(net.evsavo.document.ElementStack inputElementStack, net.evsavo.document.ElementStack out, ElementCursor cursor) {
        // Closes tables first, so the loop below runs only if closing stopped early.
        closeTablesTo(inputElementStack, out.countTables());

        while (out.countTables() < inputElementStack.countTables()) {
            Element element = inputElementStack.currentElement();
            if (element == null) {
                Checks.trap();
                break;
            }
            // A char element inside an empty paragraph that directly follows a table ends that
            // paragraph, so the table becomes the current element. Any other element before the
            // empty paragraph stops the unwinding.
            if ((element instanceof ElementChar) && (inputElementStack.depth() >= 2)) {
                net.evsavo.document.ElementList list = inputElementStack.listAt(inputElementStack.depth() - 2);
                if ((list.getTail() instanceof ElementPara) && (((ElementPara) list.getTail()).isEmpty()) && (list.size() >= 2)) {
                    element = (Element) list.get(list.size() - 2);
                    if (element instanceof ElementTable) {
                        inputElementStack.addElement(new ElementParaEnd((ElementPara) list.getTail()));
                        inputElementStack.currentParent();
                    } else
                        break;
                }
            }
            if (element.getType() != 15)
                break;
            ElementTable table = (ElementTable) element;
            ElementRow row = table.getLastRow();
            // A table is re-entered only if its last row matches the target stack's row at that
            // level; otherwise unwinding stops there.
            if (!out.rowAt(out.tableIndex(inputElementStack.countTables())).equals(row))
                break;

            inputElementStack.addTable(table);
            inputElementStack.addElement(row.dup(false));
            inputElementStack.addElement(copyCell(row.getCell(0), true));
            Checks.check(inputElementStack.currentElement().getType() == 15);
        }

        // Reopens any levels the target has and the input stack now lacks.
        reopenCells(inputElementStack, out, cursor);
    }

    /**
     * reopen the tables, rows and cells of the cursor until the input stack has out.countTables() tables.
     * @param inputElementStack - the input element stack (may well be the real one)
     * @param out - the output element stack
     * @param cursor - the input cursor
     */

    private void reopenCells(net.evsavo.document.ElementStack inputElementStack, net.evsavo.document.ElementStack out, ElementCursor cursor) {
        // The open container is closed with its end element before new table levels are opened
        // inside it.
        if ((inputElementStack.countTables() < out.countTables()) && (inputElementStack.currentContainer() != null))
            inputElementStack.addElement(inputElementStack.currentContainer().createElementEnd());


        while (inputElementStack.countTables() < out.countTables()) {
            // Index of the next deeper table level on the cursor.
            int tableNum = cursor.tableIndex(inputElementStack.countTables() + 1);
            inputElementStack.addElement(cursor.tableAt(tableNum).dup(false));
            inputElementStack.addElement(cursor.rowAt(tableNum).dup(false));

            ElementCell cell = cursor.cellAt(tableNum);
            inputElementStack.addElement(copyCell(cell, true));
            boolean done = false;
            // add the last paragraph of the cell and its last char element
            for (ListIterator cit = cell.getBody().listIterator(cell.getBody().size()); (cit.hasPrevious()) && (!done); ) {
                // Scans the cell body backwards for its last paragraph. Only that paragraph and
                // its last char element are reopened, so new output continues in that formatting.
                Element tel = (Element) cit.previous();
                switch (tel.getType()) {
                    case 6:
                        inputElementStack.addElement(tel.dup(true));
                        boolean done1 = false;
                        for (ListIterator pit = ((ElementPara) tel).getElementBody().listIterator(((ElementPara) tel).getElementBody().size()); (pit.hasPrevious()) && (!done1); ) {
                            Element tel1 = (Element) pit.previous();
                            if (tel1 instanceof ElementChar) {
                                inputElementStack.addElement(tel1.dup(true));
                                done1 = true;
                            }
                        }
                        // The reopened paragraph has to contain a char element.
                        AssertException._assert(done1);
                        done = true;
                        break;
                }
            }
        }
    }

    /**
     * close tables until the input stack has outLevel tables.
     * @param inputElementStack - the input element stack (may well be the real one)
     * @param outLevel - the number of table levels required - may be 0
     */

    private void closeTablesTo(net.evsavo.document.ElementStack inputElementStack, int outLevel) {
        // The open container is closed with its end element before table levels are removed.
        if ((inputElementStack.countTables() > outLevel) && (inputElementStack.currentContainer() != null))
            inputElementStack.addElement(inputElementStack.currentContainer().createElementEnd());

        while (inputElementStack.countTables() > outLevel) {
            ElementTable table = inputElementStack.currentTable();
            // No current table ends closing even if the count is still above outLevel.
            if (table == null)
                break;
            ElementRow row = table.getLastRow();
            ElementCell cell = row.getLastCell();
            // A last cell whose body holds two or fewer elements is deleted; if that empties the
            // row, the row is deleted too.
            if (cell.getBody().size() <= 2)
                row.deleteCells(row.getNumCells() - 1, 1);
            if (row.getNumCells() == 0)
                table.deleteRows(table.getNumRows() - 1, 1);
            else if (table.getNumRows() > 1) {
                int wt = 0;
                for (int r = 0; r < row.getNumCells(); r++)
                    wt += row.getCell(r).getProps().getWidth().getWidthTwips();

                // Width the row leaves unused, clamped at 0. For example, a 9000-twip table with
                // cells of 2000 and 3000 gives 4000 twips after the row.
                int twipsLeft = table.getProps().getWidth().getWidthTwips() - wt;
                row.getProps().setTwipsAfter(twipsLeft < 0 ? 0 : twipsLeft);
                int cellsLeft = 0;
                Checks.trap();
                // Counts the grid columns the row's cells cover by subtracting column auto widths
                // from wt. For example, cells of 2000 and 3000 twips in four 2500-twip columns use
                // up wt after two columns, so cellsAfter becomes 2.
                for (int r = 0; (r < table.getNumColumns()) && (wt > 0); r++) {
                    wt -= table.getColumnAutoWidth(r).getColumnWidth();
                    cellsLeft++;
                }
                row.getProps().setCellsAfter(table.getNumColumns() - cellsLeft);

            }
            // After merging, a table left with no rows is removed from the tail of the current
            // list.
            inputElementStack.mergeTables();
            if (table.getNumRows() == 0) {
                net.evsavo.document.ElementList list = inputElementStack.currentList();
                if ((list.getTail().getType() == 15) && (((ElementTable) list.getTail()).getNumRows() == 0))
                    list.removeTail();
            }
        }
    }


    /**
     * is the next element of the cursor an attribute element?
     * @param  cursorPoints - at the point to check.
     * @return boolean - true if the next element is one.
     */
    private boolean hasAttributeNext(ElementCursor cursorPoints) {
        // False at the end of the cursor.
        if (!cursorPoints.hasNext())
            return false;
        Element el = cursorPoints.peek();
        return isAttributeElement(cursorPoints, el);
    }

    private boolean isAttributeElement(ElementCursor cursorPoints, Element el) {
        switch (el.getType()) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            case 35:
                net.evsavo.document.ElementList list = this.elementStack.currentList();
                // Returns true only for a type 35 element while the current list holds a single
                // char element. In that case, when the level two up is not a table and has
                // elements, its tail is removed first.
                if (list != null && list.size() == 1 && list.getTail().getType() == 3 && el.getType() == 35) {
                    if (cursorPoints.depth() > 1 && list.size() == 2
                            && el.getType() != 6 && el.getType() != 35)
                        return false;

                    if (list.size() == 1 && el.getType() == 35) {
                        if (this.elementStack.depth() >= 2 &&
                                this.elementStack.tableAt(this.elementStack.depth() - 2) == null &&
                                this.elementStack.listAt(this.elementStack.depth() - 2).size() > 0)
                            this.elementStack.listAt(this.elementStack.depth() - 2).removeTail();
                    }
                    return true;
                }
        }

        return false;
    }

    /**
     * keys that are debug keys (lower case).
     */
    private static String[] debugKeys;
    /**
     * known image signatures.
     */
    private static String[] signatures;

    private static boolean isDebugKey(String key) {
        // Matching ignores case only because debugKeys holds lower-case entries.
        key = key.toLowerCase();
        for (int n = 0; n < debugKeys.length; n++)
            if (key.equals(debugKeys[n]))
                return true;
        return false;
    }

    /**
     * a utility routine to load a picture for a tag.
     *
     * @param inStream  Actual binary image data.
     * @param tag       The tag being processed. Used in error messages and to fill in the ElementPict.
     * @param maxSizeIn passed to the bitmap header reader.
     * @param inStream2 second Actual binary image data, may be null.
     * @param maxSize2  passed to the bitmap header reader for image 2 as its DPI.
     * @return the picture element.
     * @throws DataSourceException on error.
     */
    private ElementPict loadPicture(InputStream inStream, BaseTag tag, int maxSizeIn, InputStream inStream2, int maxSize2) throws DataSourceException, IOException {
        ElementPict pict;

        byte[] data = StreamUtils.readBytes(inStream);
        if (stripPrefixes) {
            // look for a known image signature near the start of the data and
            // drop everything in front of it.
            boolean found = false;
            // Only the first 180 bytes are searched. If "Exif" appears there, the data is left
            // untouched.
            String str = new String(data, 0, Math.min(180, data.length));
            // Exif sections are jpeg binary data and not an actual image type, so don't check them
            if (str.indexOf("Exif") == -1) {
                // First Check if the beginning of the data has a signature we know
                for (int i = 0; i < signatures.length; i++) {
                    if (str.startsWith(signatures[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (int i = 0; i < signatures.length; i++) {
                        int pos = str.indexOf(signatures[i]);
                        // pos 0 was already handled by the startsWith check above, so only a
                        // signature later in the data causes bytes to be dropped.
                        if (pos > 0) {
                            if (signatures[i].equals("BM")) {
                                // "BM" is only 2 bytes and can be a false positive.
                                // the 4 bytes after it hold the size of the file; accept it
                                // only if that size ends within 128 bytes of the end of the data.
                                int imageByteCount  = (data[pos + 2] & 0xff)
                                        + ((data[pos + 3] & 0xff) << 8)
                                        + ((data[pos + 4] & 0xff) << 16)
                                        + ((data[pos + 5] & 0xff) << 24);
                                // The four size bytes are read little-endian. For example, the
                                // bytes 0x36 0x10 0x00 0x00 give 4150; with "BM" at pos 20 in 4200
                                // bytes of data the image ends at 4170, 30 bytes short of the end,
                                // so the match is kept. A gap over 128 moves on to the next
                                // signature.
                                int offset = Math.abs(pos+imageByteCount-data.length);
                                if (offset > 128) continue;
                            }

                            // Keeps the data from the signature onward.
                            byte[] bytesNew = new byte[data.length - pos];
                            System.arraycopy(data, pos, bytesNew, 0, bytesNew.length);
                            data = bytesNew;
                            break;
                        }
                    }
                }
            }
        }

        ImageInfo ii;
        try {
            ii = ImageHandler.readBitmapHeader(data, maxSizeIn, this.defaultDpi, this.defaultDpi);
        } catch (Exception ex) {
            // Header failures are wrapped with the tag's text.
            throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), ex, 6);
        }
        Map tagAtts = tag != null ? tag.getAttributes() : null;

        boolean useDefaultAtts = false;
        boolean isPictureTag = false;
        // A Picture tag's own element is copied, the copy's rId is cleared, and its size is kept
        // unless image-size overrides it. Other tags get a new element that is sized below.
        if (tag != null && tag.getData() instanceof ElementPict) {
            // duplicate for the Picture tag part
            pict = new ElementPict((ElementPict) tag.getData());
            pict.set_rId(null);
            pict.setTag(tag);
            pict.setPopulated(true);
            isPictureTag = true;

        } else {
            pict = new ElementPict();
            useDefaultAtts = true;
            if (tag != null) {
                pict.setTag(tag);
                pict.setPopulated(true);
            }
        }

        pict.setCreatedFromTag(true);
        pict.setImageIndex(this.docHeader.addPicture(null, ii.getFormat(), data));
        // The optional second stream is stored as a separate picture and linked as the
        // high-resolution image; its DPI is maxSize2 on both axes.
        if (inStream2 != null) {
            Checks.trap();
            byte[] data2 = StreamUtils.readBytes(inStream2);
            ImageInfo ii2;
            try {
                ii2 = ImageHandler.readBitmapHeader(data2, maxSizeIn, maxSize2, maxSize2);
            } catch (Exception ex) {
                throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), ex, 6);
            }
            int imageIndex = this.docHeader.addPicture(null, ii2.getFormat(), data2);
            pict.setHighResImage(imageIndex);
        }

        pict.setPixelWidth(ii.getSizeX());
        pict.setPixelHeight(ii.getSizeY());
        // A DPI of -1 from the header falls back to defaultDpi.
        int dpiX = ii.getDpiX() == -1 ? this.defaultDpi : ii.getDpiX();
        int dpiY = ii.getDpiY() == -1 ? this.defaultDpi : ii.getDpiY();
        pict.setNum(this.docHeader.nextPictNum());
        pict.setLegit(true);

        if (useDefaultAtts) {
            // Explicit width and height attributes are used as given and clamped to at least 1.
            // Otherwise the size is pixels * 1440 / dpi; for example, 192 pixels at 96 DPI gives
            // 2880.
            if (tagAtts != null && tagAtts.containsKey("width"))
                pict.getWidth().setValue(Math.max(Integer.parseInt((String) tagAtts.get("width")), 1));
            else
                pict.getWidth().setValue(Math.max(pict.getPixelWidth() * 1440 / dpiX, 1));
            if (tagAtts != null && tagAtts.containsKey("height"))
                pict.getHeight().setValue(Math.max(Integer.parseInt((String) tagAtts.get("height")), 1));
            else
                pict.getHeight().setValue(Math.max(pict.getPixelHeight() * 1440 / dpiY, 1));
        }

        if (tagAtts != null) {
            String imgSize = (String) tagAtts.get("image-size");
            // Absent, "specified" and "fill-width" leave the size alone. "specified-width" scales
            // the height to match, so 100x50 pixels at width 2880 gives height 1440, and
            // "specified-height" works the other way. Any other value resets to the natural size.
            if (imgSize != null && !imgSize.equals("specified")) {
                if (imgSize.equals("specified-width"))
                    pict.getHeight().setValue(Math.max(pict.getPixelHeight() * pict.getWidth().getValue() / pict.getPixelWidth(), 1));
                else if (imgSize.equals("specified-height"))
                    pict.getWidth().setValue(Math.max(pict.getPixelWidth() * pict.getHeight().getValue() / pict.getPixelHeight(), 1));
                else if (!imgSize.equals("fill-width")) {
                    pict.getWidth().setValue(Math.max(pict.getPixelWidth() * 1440 / dpiX, 1));
                    pict.getHeight().setValue(Math.max(pict.getPixelHeight() * 1440 / dpiY, 1));
                }
            }

            if (!isPictureTag) {
                if (tagAtts.containsKey("wrap")) {
                    // FRONT and BEHIND share one wrap value and differ only in z-index, 1 versus
                    // -1.
                    if (tagAtts.get("wrap").equals("FRONT")) {
                        pict.getzIndex().setValue(1);
                        pict.getWrap().setValue((byte) 110);
                    } else if (tagAtts.get("wrap").equals("BEHIND")) {
                        pict.getzIndex().setValue(-1);
                        pict.getWrap().setValue((byte) 110);
                    } else if (tagAtts.get("wrap").equals("SQUARE"))
                        pict.getWrap().setValue((byte) 115);
                }
                if (tagAtts.containsKey("horz-align")) {
                    String align = (String) tagAtts.get("horz-align");
                    if (align.equals("left"))
                        pict.getPositionHorizontal().setValue('l');
                    else if (align.equals("center"))
                        pict.getPositionHorizontal().setValue('c');
                    else if (align.equals("right"))
                        pict.getPositionHorizontal().setValue('r');
                }
                if (tagAtts.containsKey("vert-align")) {
                    String align = (String) tagAtts.get("vert-align");
                    if (align.equals("top"))
                        pict.getPositionVertical().setValue('t');
                    else if (align.equals("center"))
                        pict.getPositionVertical().setValue('c');
                    else if (align.equals("bottom"))
                        pict.getPositionVertical().setValue('b');
                }


                if (tagAtts.containsKey("horz-position")) {
                    String align = (String) tagAtts.get("horz-position");
                    if (align.equals("column"))
                        pict.getPositionHorizontalRelative().setValue((byte) 10);
                    else if (align.equals("inline"))
                        pict.getPositionHorizontalRelative().setValue((byte) 0);
                    else if (align.equals("margin"))
                        pict.getPositionHorizontalRelative().setValue((byte) 1);
                    else if (align.equals("page"))
                        pict.getPositionHorizontalRelative().setValue((byte) 2);
                }
                if (tagAtts.containsKey("vert-position")) {
                    String align = (String) tagAtts.get("vert-position");
                    if (align.equals("inline"))
                        pict.getPositionVerticalRelative().setValue((byte) 0);
                    else if (align.equals("line"))
                        pict.getPositionVerticalRelative().setValue((byte) 21);
                    else if (align.equals("margin"))
                        pict.getPositionVerticalRelative().setValue((byte) 1);
                    else if (align.equals("page"))
                        pict.getPositionVerticalRelative().setValue((byte) 2);
                    else if (align.equals("para"))
                        pict.getPositionVerticalRelative().setValue((byte) 20);
                }
            }
        }

        return pict;
    }

}
