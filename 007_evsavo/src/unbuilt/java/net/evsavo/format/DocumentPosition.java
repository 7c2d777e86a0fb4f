/*
 * Tracks where processing has reached in a document: zero-based counters for header, section,
 * page, paragraph, line and table, plus stacks of open tags, nested table positions and imports.
 * Callers push and pop the stacks in matching pairs as they enter and leave tags, tables and
 * imports, and bump the counters as content is met. restartHeader moves on to the next header and
 * resets the counts and stacks. The copy constructor takes a snapshot of the state, and toString
 * renders it one-based for messages.
 */
package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * Implements the position in document tags.
 */
public class DocumentPosition {
    /**
     * Holds TagStackEntry objects in push order; the last one is the innermost open tag.
     */
    private List tagStack = new ArrayList();
    /**
     * -1 means no header has been started, and toString then reports the section. The first
     * restartHeader makes it 0.
     */
    private int headerNumber = -1;
    private int sectionNumber;
    private int pageNumber;
    private int paraNumber;
    private int lineNumber;
    private int tableNumber;
    private String importFilename;
    private List importStack = new ArrayList();
    private List tableStack = new ArrayList();
    /**
     * Set by incrementParaNumber and carried over by the copy constructor.
     */
    private boolean inParagraph;

    public DocumentPosition() {
    }

    /**
     * The contents of src is copied into new lists; the tag and import entries are shared, and
     * each table entry is copied.
     *
     * @param src Object to copy
     */
    public DocumentPosition(DocumentPosition src) {
        Diagnostics.check();
        // The copy gets its own lists. TablePosition is mutable, so each one is copied, and nextRow
        // or nextCol on the copy does not move the source's table position.
        this.tagStack.addAll(src.tagStack);
        this.headerNumber = src.headerNumber;
        this.sectionNumber = src.sectionNumber;
        this.pageNumber = src.pageNumber;
        this.paraNumber = src.paraNumber;
        this.lineNumber = src.lineNumber;
        this.tableNumber = src.tableNumber;
        this.importFilename = src.importFilename;
        this.importStack.addAll(src.importStack);
        for (Iterator it = src.tableStack.iterator(); it.hasNext();) {
            TablePosition srcPos = (TablePosition) it.next();
            TablePosition pos = new TablePosition();
            pos.row = srcPos.row;
            pos.col = srcPos.col;
            this.tableStack.add(pos);
        }
        this.inParagraph = src.inParagraph;
    }

    public void pushTagStack( BaseTag tag ) {
        tagStack.add(new TagStackEntry(tag));
    }

    public void popTagStack() {
        // Popping an empty stack is reported through AssertException._assert. If that returns, the
        // stack is left unchanged.
        if (tagStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        tagStack.remove(tagStack.size() - 1);
    }

    public TagStackEntry[] getTagStack() {
        // A new array each call, so later pushes and pops do not change it, though the entries
        // themselves are shared.
        TagStackEntry[] rtn = new TagStackEntry[tagStack.size()];
        for (int ind = 0; ind < tagStack.size(); ind++)
            rtn[ind] = (TagStackEntry) tagStack.get(ind);
        return rtn;
    }

    public int getHeaderNumber() {
        return headerNumber;
    }

    /**
     * Each counter and each of the three stacks is reset, but importFilename and inParagraph are
     * kept. Starting from -1, the first call gives header 0.
     */
    public void restartHeader() {
        headerNumber++;
        tableNumber = lineNumber = paraNumber = pageNumber = sectionNumber = 0;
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

    /**
     * Besides counting, this records that a paragraph has been entered.
     */
    public void incrementParaNumber() {
        inParagraph = true;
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
        // Each new table level starts at row 0, column 0.
        tableStack.add(new TablePosition());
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

    /**
     * Returns the innermost table. Call it only when getTableDepth() is above 0; an empty stack
     * makes get(-1) throw IndexOutOfBoundsException.
     */
    public TablePosition getTableOn() {
        return (TablePosition) tableStack.get(tableStack.size() - 1);
    }

    public TablePosition[] getTableStack() {
        TablePosition[] rtn = new TablePosition[tableStack.size()];
        for (int ind = 0; ind < tableStack.size(); ind++)
            rtn[ind] = (TablePosition) tableStack.get(ind);
        return rtn;
    }

    public String getImportFilename() {
        return importFilename;
    }

    public void setImportFilename(String importFilename) {
        this.importFilename = importFilename;
    }

    public void pushImportStack(ElementImportStart eis) {
        // Only the import's filename is kept, not the element.
        importStack.add(new ImportStackEntry(eis.getFilename()));
    }

    public void popImportStack() {
        if (importStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        importStack.remove(importStack.size() - 1);
    }

    public ImportStackEntry[] getImportStack() {
        ImportStackEntry[] rtn = new ImportStackEntry[importStack.size()];
        for (int ind = 0; ind < importStack.size(); ind++)
            rtn[ind] = (ImportStackEntry) importStack.get(ind);
        return rtn;
    }

    public String toString() {
        // Counters print one-based. For example, header -1, section 0, page 2, paragraph 4 and
        // table 0 give "section: 1; page: 3; paragraph: 5; table: 1; ".
        StringBuffer buf = new StringBuffer();
        if (tagStack.size() > 0) {
            buf.append("tag stack {");
            try {
                for (Iterator it = tagStack.iterator(); it.hasNext();)
                    buf.append(((TagStackEntry) it.next()).getTag().toText()).append(", ");
                // Strips the last ", ". If toText throws part way, this is skipped and the
                // exception message follows the partial list.
                buf.delete(buf.length() - 2, buf.length());
            }
            catch (TagException te) {
                buf.append(te.getMessage());
            }
            buf.append("}; ");
        }
        // While no header has been started the section is shown; afterwards the header number
        // replaces it.
        if (headerNumber == -1)
            buf.append("section: ").append(sectionNumber + 1);
        else buf.append("header: ").append(headerNumber + 1);

        buf.append("; page: ").append(pageNumber + 1).append("; paragraph: ").append(
                paraNumber + 1).append("; table: ").append(tableNumber + 1).append("; ");

        if (tableStack.size() > 0) {
            buf.append("table stack {");
            for (Iterator it = tableStack.iterator(); it.hasNext();) {
                TablePosition tblPos = (TablePosition) it.next();
                buf.append("row: ").append(tblPos.row + 1).append(", col: ").append(tblPos.col + 1).
                        append("; ");
            }
            // Drops the "; " after the last table entry before closing the brace.
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
        }

        // A null or empty import filename is left out.
        if (importFilename != null && importFilename.length() > 0)
            buf.append("import: ").append(importFilename).append("; ");
        if (importStack.size() > 0) {
            buf.append("import stack {");
            for (Iterator it = importStack.iterator(); it.hasNext();)
                buf.append(((ImportStackEntry) it.next()).getFilename()).append(", ");
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
        }
        return buf.toString();
    }

    /**
     * The private constructor means only DocumentPosition creates entries, through pushTagStack.
     */
    public class TagStackEntry {
        private BaseTag tag;

        private TagStackEntry(BaseTag tagOn) {
            tag = tagOn;
        }

        public BaseTag getTag() {
            return tag;
        }
    }

    /**
     * Zero-based row and column of one table level. nextRow also resets the column: at row 1,
     * column 3 it gives row 2, column 0.
     */
    public class TablePosition {
        private int row;
        private int col;

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public void nextRow() {
            row++;
            col = 0;
        }

        public void nextCol() {
            col++;
        }
    }

    /**
     * Created only by pushImportStack, holding the filename of the import element pushed.
     */
    public class ImportStackEntry {
        private String filename;

        private ImportStackEntry(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }
}
