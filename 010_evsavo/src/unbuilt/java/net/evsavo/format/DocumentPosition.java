package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.env.Assertions;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

/**
 * Used to keep track of where you are in the document (page #s, tag nesting, etc).
 */
public class DocumentPosition {
    /**
     * List of tags currently in (bookmarks, etc) - made up of TagEntry objects.
     */
    private List tagStack = new ArrayList();
    /**
     * The currently active header (first header is number 0).
     */
    private int headerNumber = -1;
    /**
     * The currently active section (first section is number 0).
     */
    private int sectionNumber;
    /**
     * The currently active page (first page is number 0).
     */
    private int pageNumber;
    /**
     * The currently active paragraph (first paragraph is number 0).
     */
    private int paraNumber;
    /**
     * The current line in the current paragraph (first line is number 0).
     */
    private int lineNumber;
    /**
     * The currently active root level table (first table is number 0).
     */
    private int tableNumber;
    /**
     * The current filename we are reading in relation to.
     */
    private String importFilename;
    /**
     * List of tables we are currently within (one for each nesting level).
     */
    private List tableStack = new ArrayList();
    /**
     * List of imports we are currently within (one for each nesting level).
     */
    private List importStack = new ArrayList();

    /**
     * True once a paragraph has been started.
     */
    private boolean paraStarted;

    /**
     * Public constructor for a new (empty) DocumentPosition object.
     */
    public DocumentPosition() {
    }

    /**
     * Public constructor that clones an existing DocumentPosition object.
     *
     * @param src Source object to clone from.
     */
    public DocumentPosition(DocumentPosition src) {
        // Assertions.verify() is called before any field is copied.
        Assertions.verify();

        // Tag and import entries are shared with src. Table entries are copied, since a
        // TablePosition is mutable and the copy must not move with the source.
        tagStack.addAll(src.tagStack);
        headerNumber = src.headerNumber;
        sectionNumber = src.sectionNumber;
        pageNumber = src.pageNumber;
        paraNumber = src.paraNumber;
        lineNumber = src.lineNumber;
        tableNumber = src.tableNumber;
        importFilename = src.importFilename;
        importStack.addAll(src.importStack);
        for (Iterator it = src.tableStack.iterator(); it.hasNext();) {
            TablePosition srcPos = (TablePosition) it.next();
            TablePosition pos = new TablePosition();
            pos.row = srcPos.row;
            pos.col = srcPos.col;
            tableStack.add(pos);
        }

        paraStarted = src.paraStarted;
    }

    /**
     * Add the specified tag to the current stack of tags.
     *
     * @param tag Tag being added.
     */
    public void pushTagStack(BaseTag tag) {
        // Each push wraps the tag in a new TagEntry, so pushing the same tag twice gives two
        // entries that need two pops.
        this.tagStack.add(new TagEntry(tag));
    }

    /**
     * Remove the last tag on the stack (the current one).
     */
    public void popTagStack() {
        // Popping with nothing pushed goes to the assertion check instead of remove(-1), which
        // would throw IndexOutOfBoundsException. If the check returns, the stack stays empty.
        if (tagStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        tagStack.remove(tagStack.size() - 1);
    }

    /**
     * Get the list of tags active at this time.
     *
     * @return List of tags active at this time.
     */
    public TagEntry[] getTagStack() {
        // The array is a new snapshot, so changing it does not touch the stack. Index 0 is the
        // first tag pushed.
        TagEntry[] rtn = new TagEntry[tagStack.size()];
        for (int ind = 0; ind < tagStack.size(); ind++)
            rtn[ind] = (TagEntry) tagStack.get(ind);
        return rtn;
    }

    /**
     * @return the currently active header (first header is number 0).
     */
    public int getHeaderNumber() {
        return headerNumber;
    }

    /**
     * Start a new header, resetting all counters and stacks.
     */
    public void restartHeader() {
        // headerNumber starts at -1, so the first call makes it 0. Every counter and stack is
        // reset. importFilename and paraStarted are left as they were.
        headerNumber++;
        tableNumber = 0;
        lineNumber = 0;
        paraNumber = 0;
        pageNumber = 0;
        sectionNumber = 0;
        tagStack.clear();
        tableStack.clear();
        importStack.clear();
    }

    /**
     * @return the currently active section (first section is number 0).
     */
    public int getSectionNumber() {
        return sectionNumber;
    }

    /**
     * Increment the section number, when we move to a new section.
     */
    public void incrementSectionNumber() {
        sectionNumber++;
    }

    /**
     * @return the currently active page (first page is number 0).
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Increment the page number, when we move to a new page.
     */
    public void incrementPageNumber() {
        pageNumber++;
    }

    /**
     * @return the currently active paragraph number (first paragraph is number 0)
     */
    public int getParaNumber() {
        return paraNumber;
    }

    /**
     * Increment the paragraph number, when we move to a new paragraph.
     */
    public void incrementParaNumber() {
        // Nothing in this class sets paraStarted back to false, not even restartHeader.
        paraStarted = true;
        paraNumber++;
        lineNumber = 0;
    }

    /**
     * @return the currently active line number (first line is number 0)
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Increment the line number, when we move to a new line.
     */
    public void incrementLineNumber() {
        lineNumber++;
    }

    /**
     * @return the currently active root level table (first table is number 0).
     */
    public int getTableNumber() {
        return tableNumber;
    }

    /**
     * Increment the table number, when we move to a new root level table (which we are currently on).
     */
    public void incrementTableNumber() {
        // This counter is kept apart from the table stack. The caller decides when a table is at
        // the root level.
        tableNumber++;
    }

    /**
     * Add a table to the stack, used when moving into a table (or nested table).
     */
    public void pushTableStack() {
        // A new TablePosition starts at row 0, col 0.
        tableStack.add(new TablePosition());
    }

    /**
     * Remove the last table on the stack (the current one), used when moving out to the higher level table.
     */
    public void popTableStack() {
        if (tableStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        tableStack.remove(tableStack.size() - 1);
    }

    /**
     * @return the current table depth (0 outside a table, 1 in a table, 2 in a table inside another table, ...).
     */
    public int getTableDepth() {
        return tableStack.size();
    }

    /**
     * @return the innermost of the tables we are currently within.
     */
    public TablePosition getTableOn() {
        // Throws IndexOutOfBoundsException at depth 0, so check getTableDepth() first.
        return (TablePosition) tableStack.get(tableStack.size() - 1);
    }

    /**
     * @return all the tables we are currently within, outermost first.
     */
    public TablePosition[] getTableStack() {
        // Pushes append, so index 0 is the outermost table and the last index is getTableOn().
        TablePosition[] rtn = new TablePosition[tableStack.size()];
        for (int ind = 0; ind < tableStack.size(); ind++)
            rtn[ind] = (TablePosition) tableStack.get(ind);
        return rtn;
    }

    /**
     * @return the current import filename.
     */
    public String getImportFilename() {
        return importFilename;
    }

    /**
     * Set the current relative filename we are in.
     *
     * @param importFilename name of the relative file the current document is a part of
     */
    public void setImportFilename(String importFilename) {
        this.importFilename = importFilename;
    }

    /**
     * Flag that we have moved into an import document.
     *
     * @param eis import element that started this import.
     */
    public void pushImportStack(ElementImportStart eis) {
        // Only the filename is kept, read at push time. A null eis throws NullPointerException.
        this.importStack.add(new ImportEntry(eis.getFilename()));
    }

    /**
     * Remove the last import on the stack (the current one).
     */
    public void popImportStack() {
        if (importStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        importStack.remove(importStack.size() - 1);
    }

    /**
     * Get the list of imports active at this time.
     *
     * @return List of imports active at this time.
     */
    public ImportEntry[] getImportStack() {
        ImportEntry[] rtn = new ImportEntry[importStack.size()];
        for (int ind = 0; ind < importStack.size(); ind++)
            rtn[ind] = (ImportEntry) importStack.get(ind);
        return rtn;
    }

    @Override
    /**
     * This is not complete/correct, but will serve to show enough info to tell where we are in a saved document.
     */
    public String toString() {
        // Counters are shown 1-based. For example, pageNumber 2 prints "page: 3".
        StringBuffer buf = new StringBuffer();
        if (tagStack.size() > 0) {
            buf.append("tag stack {");
            for (Iterator it = tagStack.iterator(); it.hasNext();)
                buf.append(((TagEntry) it.next()).getTag().safeToText()).append(", ");
            // Removes the ", " left after the last item. This is reached only when the list is
            // non-empty.
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
        }
        // headerNumber -1 means no header was ever started, so the section is shown. After one
        // restartHeader, "header: 1" is shown.
        if (headerNumber == -1)
            buf.append("section: ").append(sectionNumber + 1);
        else
            buf.append("header: ").append(headerNumber + 1);
        buf.append("; page: ").append(pageNumber + 1).append("; paragraph: ").append(paraNumber + 1).append(
                "; table: ").append(tableNumber + 1).append("; ");

        if (tableStack.size() > 0) {
            buf.append("table stack {");
            for (Iterator it = tableStack.iterator(); it.hasNext();) {
                TablePosition tblPos = (TablePosition) it.next();
                buf.append("row: ").append(tblPos.row + 1).append(", col: ").append(tblPos.col + 1).append("; ");
            }
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
        }

        // A null or empty filename is treated as having no current import.
        if (importFilename != null && importFilename.length() > 0)
            buf.append("import: ").append(importFilename).append("; ");
        if (importStack.size() > 0) {
            buf.append("import stack {");
            for (Iterator it = importStack.iterator(); it.hasNext();)
                buf.append(((ImportEntry) it.next()).getFilename()).append(", ");
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
        }
        return buf.toString();
    }

    /**
     * Entry in the tag stack.
     */
    public class TagEntry {
        /**
         * The tag we are currently processing
         */
        private BaseTag tag;

        /**
         * The private constructor means entries are only created through pushTagStack.
         */
        private TagEntry(BaseTag tagOn) {
            tag = tagOn;
        }

        public BaseTag getTag() {
            return tag;
        }
    }

    /**
     * Entry in the table stack.
     */
    public class TablePosition {
        /**
         * The current row number on the table (first row is number 0).
         */
        private int row;
        /**
         * The current cell number in the current row (first cell is number 0).
         */
        private int col;

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        /**
         * Moving to a new row puts the cell index back to 0.
         */
        public void nextRow() {
            row++;
            col = 0;
        }

        public void nextCol() {
            col++;
        }
    }

    /**
     * Entry in the import stack.
     */
    public class ImportEntry {
        /**
         * The current filename we are currently in the middle of.
         */
        private String filename;

        private ImportEntry(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }
}
