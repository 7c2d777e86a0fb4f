package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.env.Trap;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * A position of an element in a document.
 * <p/>
 * Tracks the open tags, tables and imports along with the header, section, page, paragraph, line and table counters.
 */
public class DocumentPosition {

    /**
     * Holds one open tag on the tag stack. The tag is fixed once the entry is built.
     */
    public class TagEntry {
        // the tag for this element.
        private BaseTag tag;

        private TagEntry(BaseTag tag) {
            this.tag = tag;
        }

        public BaseTag getTag() {
            return tag;
        }
    }

    /**
     * Starts at row 0, column 0. Both counts are 0-based, and toString shows them plus one.
     */
    public class TableEntry {
        // row and col in that table we are in.
        private int row;
        private int col;

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        /**
         * Moving to a new row always returns the column to 0, so the column counts from the row
         * start.
         */
        public void nextRow() {
            row++;
            col = 0;
        }

        public void nextCol() {
            col++;
        }
    }

    public class ImportEntry {
        // the filename of the import.
        private String filename;

        private ImportEntry(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }

    // -1 while not in a header.
    private int headerNumber = -1;
    /**
     * All counters start at 0 and toString shows them 1-based, so page 0 prints as "page: 1".
     */
    private int sectionNumber = 0;
    private int pageNumber = 0;
    private int paraNumber = 0;
    private int lineNumber = 0;
    private int tableNumber = 0;
    // the file, if any, this position is in.
    private String importFilename;
    private List tagStack = new ArrayList();
    private List tableStack = new ArrayList();
    // this handles an import inside an import.
    private List importStack = new ArrayList();
    /**
     * Set by incrementParaNumber and never cleared, not even by restartHeader.
     */
    private boolean hasParagraphs = false;

    /**
     * Cloning constructor.
     *
     * @param src object to clone.
     */
    public DocumentPosition(DocumentPosition src) {
        Trap.trap();
        // addAll copies references, so this copy shares its TagEntry and ImportEntry objects with
        // src. Each TableEntry is copied, so moving a row or column shows in one position only.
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
            TableEntry srcEntry = (TableEntry) it.next();
            TableEntry entry = new TableEntry();
            entry.row = srcEntry.row;
            entry.col = srcEntry.col;
            tableStack.add(entry);
        }
        hasParagraphs = src.hasParagraphs;

    }


    /**
     * Generic constructor.
     */
    public DocumentPosition() {
    }

    /**
     * Push a non-table, non-import tag onto the stack.
     *
     * @param tag tag we are entering.
     */
    public void pushTagStack(BaseTag tag) {
        tagStack.add(new TagEntry(tag));
    }

    /**
     * Pop a non-table, non-import tag off the stack.
     */
    public void popTagStack() {
        // Popping an empty stack calls the assert and leaves the stack unchanged, instead of
        // letting remove throw.
        if (tagStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        tagStack.remove(tagStack.size() - 1);
    }

    /**
     * Get the current tag stack for this position.
     * May be 0 length.
     *
     * @return array of open tags at this position ordered from out to in.
     */
    public TagEntry[] getTagStack() {
        // A new array is built on each call, but the entries in it are the live objects.
        TagEntry[] ret = new TagEntry[tagStack.size()];
        for (int ii = 0; ii < tagStack.size(); ii++)
            ret[ii] = (TagEntry) tagStack.get(ii);

        return ret;
    }

    public int getHeaderNumber() {
        return headerNumber;
    }

    /**
     * headerNumber starts at -1, so the first restart gives header 0. All counters and the three
     * stacks are reset, but importFilename and hasParagraphs are kept.
     */
    public void restartHeader() {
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

    public int getSectionNumber() {
        return sectionNumber;
    }

    public void incrementSectionNumber() {
        sectionNumber++;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void incrementPageNumber() {
        pageNumber++;
    }

    public int getParaNumber() {
        return paraNumber;
    }

    public void incrementParaNumber() {
        hasParagraphs = true;
        paraNumber++;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void incrementLineNumber() {
        lineNumber++;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    public void incrementTableNumber() {
        tableNumber++;
    }

    public void pushTableStack() {
        tableStack.add(new TableEntry());
    }

    public void popTableStack() {
        if (tableStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        tableStack.remove(tableStack.size() - 1);
    }

    public int getTableDepth() {
        return tableStack.size();
    }

    public TableEntry getTableOn() {
        // Requires getTableDepth() > 0. On an empty stack, get(-1) throws
        // IndexOutOfBoundsException.
        return (TableEntry) tableStack.get(tableStack.size() - 1);
    }

    /**
     * Get the current table stack for this position.
     * May be 0 length.
     *
     * @return array of open tables at this position ordered from out to in.
     */
    public TableEntry[] getTableStack() {
        TableEntry[] ret = new TableEntry[tableStack.size()];
        for (int ii = 0; ii < tableStack.size(); ii++)
            ret[ii] = (TableEntry) tableStack.get(ii);

        return ret;
    }

    public String getImportFilename() {
        return importFilename;
    }

    public void setImportFilename(String importFilename) {
        this.importFilename = importFilename;
    }

    public void pushImportStack(ElementImportStart ip) {
        // Only the source name of the import is kept, not the element.
        importStack.add(new ImportEntry(ip.getSource()));
    }

    public void popImportStack() {
        if (importStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        importStack.remove(importStack.size() - 1);
    }

    /**
     * Get the current import stack for this position.
     * May be 0 length.
     *
     * @return array of open imports at this position ordered from out to in.
     */
    public ImportEntry[] getImportStack() {
        ImportEntry[] ret = new ImportEntry[importStack.size()];
        for (int ii = 0; ii < importStack.size(); ii++)
            ret[ii] = (ImportEntry) importStack.get(ii);

        return ret;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (tagStack.size() > 0) {
            buf.append("tag stack {");
            try {
                Iterator it = tagStack.iterator();
                while (it.hasNext()) {
                    TagEntry te = (TagEntry) it.next();
                    buf.append(te.getTag().toText()).append(", ");
                }
                // Drops the trailing ", ". If toText throws partway, this trim is not reached and
                // the message follows the tags already written.
                buf.delete(buf.length() - 2, buf.length());
            } catch (TagException tex) {
                buf.append(tex.getMessage());
            }
            buf.append("}; ");
        }

        // A position inside a header reports the header number in place of the section.
        if (headerNumber == -1)
            buf.append("section: ").append(sectionNumber + 1);
        else
            buf.append("header: ").append(headerNumber + 1);
        buf.append("; page: ").append(pageNumber + 1).append("; paragraph: ").append(paraNumber + 1);

        buf.append("; table: ").append(tableNumber + 1).append("; ");
        if (tableStack.size() > 0) {
            buf.append("table stack {");
            Iterator it = tableStack.iterator();
            while (it.hasNext()) {
                TableEntry te = (TableEntry) it.next();
                buf.append("row: ").append(te.row + 1).append(", col: ").append(te.col + 1).append("; ");
            }
            // Each entry ends with "; ", and the last one is trimmed. Two tables give "table stack
            // {row: 1, col: 1; row: 2, col: 3}; ".
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
        }

        // Null and empty names are both left out.
        if (importFilename != null && importFilename.length() > 0) {
            buf.append("import: ").append(importFilename).append("; ");
        }

        if (importStack.size() > 0) {
            buf.append("import stack {");
            Iterator it = importStack.iterator();
            while (it.hasNext()) {
                ImportEntry te = (ImportEntry) it.next();
                buf.append(te.getFilename()).append(", ");
            }
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
        }

        return buf.toString();
    }
}
