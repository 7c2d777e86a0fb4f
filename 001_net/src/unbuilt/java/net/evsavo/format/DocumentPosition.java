package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * This class tracks where we are in the document - which header/section, page, paragraph, table, row and column,
 * the tag we are processing, the imported filename, etc.
 *
 * The header number starts at -1, all other counters at 0, and all stacks are empty.
 */
public class DocumentPosition
{
    /// <summary>Our current cell coordinates within a table.</summary>
    public class TablePosition
    {
        /**
         * Row and column are zero-based. toString prints them plus one.
         */
        private int row;
        private int column;

        /**
         * A new row starts again at the first column.
         */
        public void incrementRow()
        {
            row++;
            column = 0;
        }

        public void incrementColumn()
        {
            column++;
        }

    }


    public class TagPosition
    {
        private BaseTag tag;

        private TagPosition(BaseTag tag)
        {
            this.tag = tag;
        }

        public BaseTag getTag()
        {
            return tag;
        }
    }

    public class ImportPosition
    {
        private String filename;

        private ImportPosition(String filename)
        {
            this.filename = filename;
        }

        public String getFilename()
        {
            return filename;
        }
    }


    // which tag, if any.
    private List tagStack = new ArrayList();
    // which header
    private int headerNumber = -1;
    // and our counters within the current header/section by level.
    private int sectionNumber;
    private int pageNumber;
    private int paraNumber;
    private int lineNumber;
    private int tableNumber;
    // if inside an import, the filename
    private String importFilename;
    // the open imports (most recent is last)
    private List importStack = new ArrayList();

    private List tableStack = new ArrayList();

    private boolean paragraphStarted;

    public DocumentPosition()
    {
    }

    /**
     * Copy the position of another DocumentPosition.
     *
     * @param pos The DocumentPosition to copy.
     */
    public DocumentPosition(DocumentPosition pos)
    {
        net.evsavo.env.Checks.check();

        // The lists are copied, and each TablePosition is copied too, so moving a row or column
        // on one position does not move it on the other.
        tagStack.addAll(pos.tagStack);
        headerNumber = pos.headerNumber;
        sectionNumber = pos.sectionNumber;
        pageNumber = pos.pageNumber;
        paraNumber = pos.paraNumber;
        lineNumber = pos.lineNumber;
        tableNumber = pos.tableNumber;
        importFilename = pos.importFilename;
        importStack.addAll(pos.importStack);
        for (Iterator it = pos.tableStack.iterator(); it.hasNext();)
        {
            TablePosition from = (TablePosition) it.next();
            TablePosition to = new TablePosition();
            to.row = from.row;
            to.column = from.column;
            tableStack.add(to);
        }
        paragraphStarted = pos.paragraphStarted;
    }

    // push the current tag to the array
    public void pushTagStack(BaseTag tag)
    {
        tagStack.add(new TagPosition(tag));
    }

    // pop the tag stack
    public void popTagStack()
    {
        // An empty stack is reported through AssertException._assert. If that returns, the stack
        // is left unchanged.
        if (tagStack.size() == 0)
        {
            AssertException._assert(false);
            return;
        }

        tagStack.remove(tagStack.size() - 1);
    }


    public TagPosition[] getTagStack()
    {
        TagPosition[] stack = new TagPosition[tagStack.size()];
        for (int i = 0; i < tagStack.size(); ++i)
            stack[i] = (TagPosition) tagStack.get(i);
        return stack;
    }

    /**
     * If we have started processing headers, the header number the current item is in. Else -1.
     */
    public int getHeaderNumber()
    {
        return headerNumber;
    }

    /**
     * Move to the next header and reset all counters and stacks within it.
     */
    public void restartHeader()
    {
        // importFilename and paragraphStarted are not reset and carry over into the next header.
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

    public int getSectionNumber()
    {
        return sectionNumber;
    }

    public void incrementSectionNumber()
    {
        sectionNumber++;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public void incrementPageNumber()
    {
        pageNumber++;
    }

    public int getParaNumber()
    {
        return paraNumber;
    }

    public void incrementParaNumber()
    {
        // Once set, this stays true. Nothing in this class clears it, and the copy constructor
        // carries it over.
        paragraphStarted = true;
        paraNumber++;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public void incrementLineNumber()
    {
        lineNumber++;
    }

    public int getTableNumber()
    {
        return tableNumber;
    }

    public void incrementTableNumber()
    {
        tableNumber++;
    }

    public void pushTableStack()
    {
        tableStack.add(new TablePosition());
    }

    public void popTableStack()
    {
        if (tableStack.size() == 0)
        {
            AssertException._assert(false);
            return;
        }

        tableStack.remove(tableStack.size() - 1);
    }

    public int getTableDepth()
    {
        return tableStack.size();
    }

    /**
     * The position in the innermost table (assumes there is one).
     */
    public TablePosition getTableOn()
    {
        // With an empty table stack, get(-1) throws IndexOutOfBoundsException. Check getTableDepth
        // first.
        return (TablePosition) tableStack.get(tableStack.size() - 1);
    }

    public TablePosition[] getTableStack()
    {
        TablePosition[] stack = new TablePosition[tableStack.size()];
        for (int i = 0; i < tableStack.size(); ++i)
            stack[i] = (TablePosition) tableStack.get(i);
        return stack;
    }

    public String getImportFilename()
    {
        return importFilename;
    }

    public void setImportFilename(String importFilename)
    {
        this.importFilename = importFilename;
    }

    public void pushImportStack(ElementImportStart element)
    {
        importStack.add(new ImportPosition(element.getFilename()));
    }

    public void popImportStack()
    {
        if (importStack.size() == 0)
        {
            AssertException._assert(false);
            return;
        }

        importStack.remove(importStack.size() - 1);
    }

    public ImportPosition[] getImportStack()
    {
        ImportPosition[] stack = new ImportPosition[importStack.size()];
        for (int i = 0; i < importStack.size(); ++i)
            stack[i] = (ImportPosition) importStack.get(i);
        return stack;
    }

    /**
     * Return the document position as a string.
     */
    @Override
    public String toString()
    {
        StringBuffer msg = new StringBuffer();

        if (tagStack.size() > 0)
        {
            msg.append("tag stack {");
            try
            {
                TagPosition[] stack = getTagStack();
                for (int i = 0; i < stack.length; ++i)
                {
                    msg.append(stack[i].getTag().toText()).append(", ");
                }
                // This removes the ", " after the last tag. If toText throws partway through, the
                // trim is skipped and the exception message is appended instead.
                msg.delete(msg.length() - 2, msg.length());
            } catch (TagException e)
            {
                msg.append(e.getMessage());
            }
            msg.append("}; ");
        }

        // While headerNumber is -1 the section is shown; otherwise the header is shown. For
        // example, headerNumber 0 prints "header: 1" and sectionNumber 2 prints "section: 3".
        if (headerNumber == -1)
            msg.append("section: ").append(sectionNumber + 1);
        else
            msg.append("header: ").append(headerNumber + 1);

        msg.append("; page: ").append(pageNumber + 1).append("; paragraph: ").append(paraNumber + 1).append("; table: ").append(tableNumber + 1).append("; ");

        if (tableStack.size() > 0)
        {
            msg.append("table stack {");
            for (Iterator it = tableStack.iterator(); it.hasNext();)
            {
                TablePosition pos = (TablePosition) it.next();
                msg.append("row: ").append(pos.row + 1).append(", col: ").append(pos.column + 1).append("; ");
            }

            // This trims the "; " after the last row and column pair. There is at least one,
            // because the stack is not empty here.
            msg.delete(msg.length() - 2, msg.length());
            msg.append("}; ");
        }

        if ((importFilename != null) && (importFilename.length() > 0))
            msg.append("import: ").append(importFilename).append("; ");
        if (importStack.size() > 0)
        {
            msg.append("import stack {");
            for (Iterator it = importStack.iterator(); it.hasNext();)
            {
                ImportPosition pos = (ImportPosition) it.next();
                msg.append(pos.getFilename()).append(", ");
            }

            msg.delete(msg.length() - 2, msg.length());
            msg.append("}; ");
        }

        return msg.toString();
    }
}
