/*
 * Tracks where a walk through a document currently is: counters for header, section, page,
 * paragraph, table and line, three stacks of tags, nested tables and imports, and the text of the
 * current paragraph. Callers push and pop the stacks in matching pairs and bump the counters as
 * elements are met, and restartHeader zeroes everything at each header. The three get...Stack
 * methods copy their stack into an array with the outermost entry first. toString renders the
 * whole state with 1-based numbers.
 */
package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

public class DocumentPosition {
    /**
     * Raw list holding only TagPosition entries; the last element is the innermost tag.
     */
    private List tagStack = new ArrayList();        // stack of TagPosition
    /**
     * Starts at -1 so the first restartHeader call yields header 0; toString uses -1 to choose
     * between showing the section or the header.
     */
    private int headerNumber = -1;           // header number
    private int sectionNumber = 0;          // section number  (if not in a header)
    private int pageNumber = 0;             // page number
    private int paraNumber = 0;             // paragraph number
    private int tableNumber = 0;            // table number
    private int lineNumber = 0;             // line number
    private String importName;              // import file name
    private List importStack = new ArrayList(); // stack of ImportPosition
    private List tableStack = new ArrayList();  // table stack of rows/columns
    private StringBuffer paraText = new StringBuffer(); // text of current para
    /**
     * Set by incrementParaNumber and consumed by addParaTextOn, so the previous paragraph's text
     * stays readable until text for the new one arrives.
     */
    private boolean newParaText = false;    // clear paraText on the next addParaTextOn

    public void pushTagStack(BaseTag tag) {
        tagStack.add(new DocumentPosition.TagPosition(tag));
    }

    /**
     * Popping an empty stack is reported through AssertException._assert and leaves the stack as
     * it was; popTableStack and popImportStack use the same guard.
     */
    public void popTagStack() {
        if (tagStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        tagStack.remove(tagStack.size() - 1);
    }

    /**
     * Returns the tags on/around our current position.
     */
    public DocumentPosition.TagPosition[] getTagStack() {
        // Builds a new array on each call, index 0 being the first tag pushed; changing the array
        // does not change the stack.
        DocumentPosition.TagPosition[] stack = new DocumentPosition.TagPosition[tagStack.size()];
        for (int i=0; i<tagStack.size(); i++)
            stack[i] = (DocumentPosition.TagPosition)tagStack.get(i);
        return stack;
    }

    /**
     * Adds text to the text of the current paragraph.
     * @param text to add.
     */
    public void addParaTextOn(String text) {
        // Lazy clear: after incrementParaNumber, "Hello" stays in paraText until
        // addParaTextOn("Hi") empties it and leaves "Hi".
        if (newParaText) {
            newParaText = false;
            paraText.delete(0, paraText.length());
        }
        paraText.append(text);
    }

    /**
     * Returns what header we are on - 0 based.  -1 if we are not in a header.
     */
    public int getHeaderNumber() {
        return headerNumber;
    }

    /**
     * Called at the start of every header. Resets all counters and stacks.
     */
    public void restartHeader() {
        // Counters and stacks are cleared here, but importName and the newParaText flag keep their
        // values across headers.
        headerNumber++;
        paraText.delete(0, paraText.length());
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
        // Only flags the text for clearing, so toString called between paragraphs still shows the
        // last paragraph's text.
        newParaText = true;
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
        tableStack.add(new DocumentPosition.TablePosition());
    }

    public void popTableStack() {
        if (tableStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        tableStack.remove(tableStack.size() - 1);
    }

    /**
     * Returns the table depth - the number of tables we are in (0=none, 1=table, 2=one table in a cell,
     * 3=two tables in the cell...).
     */
    public int getTableDepth() {
        return tableStack.size();
    }

    public DocumentPosition.TablePosition getTableOn() {
        // Returns the innermost table; with an empty stack ArrayList.get(-1) throws
        // IndexOutOfBoundsException, so check getTableDepth first. Callers advance the returned
        // position with nextRow and nextColumn.
        return (DocumentPosition.TablePosition)tableStack.get(tableStack.size() - 1);
    }

    public DocumentPosition.TablePosition[] getTableStack() {
        DocumentPosition.TablePosition[] tables = new DocumentPosition.TablePosition[tableStack.size()];
        for (int i=0; i<tableStack.size(); i++)
            tables[i] = (DocumentPosition.TablePosition)tableStack.get(i);
        return tables;
    }

    public String getImportFilename() {
        return importName;
    }
    
    public void setImportFilename(String name) {
        importName = name;
    }

    public void pushImportStack(ElementImportStart importStart) {
        // Stores only the import element's filename, not the element itself.
        importStack.add(new DocumentPosition.ImportPosition(importStart.getFilename()));
    }

    public void popImportStack() {
        if (importStack.size() == 0) {
            AssertException._assert(false);
            return;
        }
        importStack.remove(importStack.size() - 1);
    }

    public DocumentPosition.ImportPosition[] getImportStack() {
        DocumentPosition.ImportPosition[] imports = new DocumentPosition.ImportPosition[importStack.size()];
        for (int i=0; i<importStack.size(); i++)
            imports[i] = (DocumentPosition.ImportPosition)importStack.get(i);
        return imports;
    }

    public String toString() {
        StringBuffer text = new StringBuffer();

        // The tag, table and import stacks and the import name are written only when non-empty;
        // each list section trims its trailing two-character separator after its loop.
        if (tagStack.size() > 0) {
            text.append("tag stack {");
            try {
                for (Iterator it=tagStack.iterator(); it.hasNext(); )
                    text.append(((DocumentPosition.TagPosition)it.next()).getTag().toText()).append(", ");
                // If toText throws part way, this trim is skipped and the exception message
                // follows the last separator.
                text.delete(text.length()-2, text.length());
            } catch (TagException e) {
                text.append(e.getMessage());
            }
            text.append("}; ");
        }
        // Counters are stored 0-based and shown 1-based, e.g. headerNumber 0 prints "header: 1".
        if (headerNumber == -1)
            text.append("section: ").append(sectionNumber + 1);
        else
            text.append("header: ").append(headerNumber + 1);
        text.append("; page: ").append(pageNumber + 1)
            .append("; paragraph: ").append(paraNumber + 1)
            .append("; table: ").append(tableNumber + 1)
            .append("; ");
        text.append("paragraph text: ").append(paraText).append("; ");
        if (tableStack.size() > 0) {
            text.append("table stack {");
            DocumentPosition.TablePosition pos;
            for (Iterator it=tableStack.iterator(); it.hasNext(); ) {
                pos = (DocumentPosition.TablePosition)it.next();
                // One table at row 0, column 1 renders as "table stack {row: 1, col: 2}; " once
                // the final "; " is trimmed.
                text.append("row: ").append(pos.row +1).append(", col: ").append(pos.column +1).append("; ");
            }
            text.delete(text.length()-2, text.length());
            text.append("}; ");
        }
        if (importName != null && importName.length() > 0)
            text.append("import: ").append(importName).append("; ");
        if (importStack.size() > 0) {
            text.append("import stack {");
            DocumentPosition.ImportPosition pos;
            for (Iterator it=importStack.iterator(); it.hasNext(); ) {
                pos = (DocumentPosition.ImportPosition)it.next();
                text.append(pos.getFilename()).append(", ");
            }
            text.delete(text.length()-2, text.length());
            text.append("}; ");
        }

        return text.toString();
    }

    /**
     * A position in the document as laid out by the tags.
     */
    public class TagPosition{
        private BaseTag tag;

        /**
         * Inner class with a private constructor, so instances are made only by the enclosing
         * DocumentPosition through pushTagStack.
         */
        private TagPosition(BaseTag tag) {
            this.tag = tag;
        }

        public BaseTag getTag() {
            return tag;
        }
    }

    /**
     * A position in the document as laid out by the imports.
     */
    public class ImportPosition{
        private String filename;

        /**
         * Created only by pushImportStack, holding the import's filename.
         */
        private ImportPosition(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * A position in the document as laid out by the table.
     */
    public class TablePosition{
        /**
         * Both fields start at 0 for a newly pushed table; toString reads them directly.
         */
        private int row;     // 0 based.
        private int column;  // 0 based.

        public TablePosition() {
        }

        public void nextRow() {
            // A new row restarts the column count, so after nextColumn twice and then nextRow the
            // position is the next row, column 0.
            row++;
            column = 0;
        }

        public void nextColumn() {
            column++;
        }
    }
}
