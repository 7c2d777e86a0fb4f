/*
 * Tracks where processing currently is in a document. It keeps the header or body state, the
 * section, page, paragraph, line and table counters, stacks of open tags, nested tables and
 * imports, and the text of the current paragraph. Callers push and pop the stacks as they enter
 * and leave tags, tables and imports, and bump the counters as they advance. toString turns the
 * whole state into a single one-based description. The copy constructor takes a snapshot that
 * later advances on the original leave alone, and restartHeader moves to the next header with
 * every counter and stack cleared.
 */
package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

public class DocumentPosition
    {
    /**
     * Holds TagPosition entries with the innermost open tag last, since popTagStack removes from
     * the end.
     */
    private List tagStack = new ArrayList();
    // -1 while in the body, otherwise the index of the current header
    private int headerNumber = -1;
    /**
     * Counters start at zero and toString prints them one-based, so a fresh position reads as
     * section 1, page 1, paragraph 1.
     */
    private int sectionNumber = 0;
    private int pageNumber = 0;
    private int paraNumber;
    private int lineNumber;
    private int tableNumber;
    private String importFilename;
    private List importStack = new ArrayList();
    private List tableStack = new ArrayList();
    private StringBuffer paraText = new StringBuffer();
    /**
     * Defers clearing paraText until the next text arrives, so the previous paragraph's text stays
     * visible in toString between incrementParaNumber and the first addParaTextOn of the new
     * paragraph.
     */
    private boolean resetParaText;


    public DocumentPosition()
      {
      }


    /**
     * The lists are copied; tag and import entries are shared with dp, and each TablePosition is
     * copied, so nextRow or nextColumn on one copy leaves the other alone.
     */
    public DocumentPosition(DocumentPosition dp)
      {
      Checks.verify();
      tagStack.addAll(dp.tagStack);
      headerNumber = dp.headerNumber;
      sectionNumber = dp.sectionNumber;
      pageNumber = dp.pageNumber;
      paraNumber = dp.paraNumber;
      lineNumber = dp.lineNumber;
      tableNumber = dp.tableNumber;
      importFilename = dp.importFilename;
      importStack.addAll(dp.importStack);
      for (Iterator it = dp.tableStack.iterator(); it.hasNext();)
        {
        TablePosition from = (TablePosition) it.next();
        TablePosition to = new TablePosition();
        to.row = from.row;
        to.column = from.column;
        tableStack.add(to);
        }
      paraText.append(dp.paraText);
      resetParaText = dp.resetParaText;
      }


    public void pushTagStack(BaseTag tag)
      {
      tagStack.add(new TagPosition(tag));
      }


    public void popTagStack()
      {
      // An empty stack is reported through AssertException._assert(false), and the list is left
      // unchanged; the same pattern guards the table and import pops.
      if (tagStack.size() == 0)
        {
        AssertException._assert(false);
        return;
        }
      tagStack.remove(tagStack.size() - 1);
      }


    public TagPosition[] getTagStack()
      {
      TagPosition[] ts = new TagPosition[tagStack.size()];
      for (int i = 0; i < tagStack.size(); i++)
        ts[i] = (TagPosition) tagStack.get(i);
      return ts;
      }


    /**
     * Appends text to the current paragraph text, clearing it first if a new paragraph has started.
     */
    public void addParaTextOn(String left)
      {
      // Carries out the reset that incrementParaNumber requested, so the new paragraph's first
      // fragment replaces the old text instead of being appended to it.
      if (resetParaText)
        {
        resetParaText = false;
        paraText.delete(0, paraText.length());
        }
      paraText.append(left);
      }


    public int getHeaderNumber()
      {
      return headerNumber;
      }


    public void restartHeader()
      {
      // The first call moves from -1 (body) to header 0. The paragraph text is cleared at once
      // here, while importFilename and resetParaText keep their values.
      ++headerNumber;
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
      pageNumber += 1;
      }


    public int getParaNumber()
      {
      return paraNumber;
      }


    public void incrementParaNumber()
      {
      // Only raises the flag; the old text is removed lazily by the next addParaTextOn.
      resetParaText = true;
      paraNumber += 1;
      }


    public int getLineNumber()
      {
      return lineNumber;
      }


    public void incrementLineNumber()
      {
      lineNumber += 1;
      }


    public int getTableNumber()
      {
      return tableNumber;
      }


    public void incrementTableNumber()
      {
      tableNumber += 1;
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


    public TablePosition getTableOn()
      {
      // Returns the innermost open table. With no table pushed, this is get(-1), which throws
      // IndexOutOfBoundsException, so callers should check getTableDepth first.
      return (TablePosition) tableStack.get(tableStack.size() - 1);
      }


    public TablePosition[] getTableStack()
      {
      TablePosition[] ts = new TablePosition[tableStack.size()];
      for (int i = 0; i < tableStack.size(); i++)
        ts[i] = (TablePosition) tableStack.get(i);
      return ts;
      }


    public String getImportFilename()
      {
      return importFilename;
      }


    public void setImportFilename(String importFilename)
      {
      this.importFilename = importFilename;
      }


    public void pushImportStack(ElementImportStart ims)
      {
      importStack.add(new ImportPosition(ims.getFilename()));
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
      ImportPosition[] ip = new ImportPosition[importStack.size()];
      for (int i = 0; i < importStack.size(); i++)
        ip[i] = (ImportPosition) importStack.get(i);
      return ip;
      }


    public String toString()
      {
      StringBuffer buf = new StringBuffer();
      if (tagStack.size() > 0)
        {
        buf.append("tag stack {");
        try
          {
          // Appends ", " after every tag and trims the last two characters afterwards. For tags a
          // and b this gives "tag stack {a, b}; ". If toText throws, the message replaces the rest
          // of the list and the trim is skipped.
          for (Iterator iter = tagStack.iterator(); iter.hasNext();)
            {
            TagPosition ts = (TagPosition) iter.next();
            buf.append(ts.getTag().toText()).append(", ");
            }
          buf.delete(buf.length() - 2, buf.length());
          }
        catch (TagException te)
          {
          buf.append(te.getMessage());
          }
        buf.append("}; ");
        }
      // headerNumber -1 marks the body and selects the section label; otherwise header 0 prints as
      // "header: 1".
      if (headerNumber == -1)
        buf.append("section: ").append(sectionNumber + 1);
      else
        buf.append("header: ").append(headerNumber + 1);
      buf.append("; page: ").append(pageNumber + 1).append("; paragraph: ").append(paraNumber + 1).append("; table: ").append(tableNumber + 1).append("; ");
      buf.append("paragraph text: ").append(paraText).append("; ");
      if (tableStack.size() > 0)
        {
        buf.append("table stack {");
        for (Iterator iter = tableStack.iterator(); iter.hasNext();)
          {
          TablePosition ts = (TablePosition) iter.next();
          // Row and column are zero-based internally, so a freshly pushed table prints "row: 1,
          // col: 1".
          buf.append("row: ").append(ts.row + 1).append(", col: ").append(ts.column + 1).append("; ");
          }
        buf.delete(buf.length() - 2, buf.length());
        buf.append("}; ");
        }
      // The import label is omitted when no import file name is set or the name is empty.
      if (importFilename != null && importFilename.length() > 0)
        buf.append("import: ").append(importFilename).append("; ");
      if (importStack.size() > 0)
        {
        buf.append("import stack {");
        for (Iterator iter = importStack.iterator(); iter.hasNext();)
          {
          ImportPosition is = (ImportPosition) iter.next();
          buf.append(is.getFilename()).append(", ");
          }
        buf.delete(buf.length() - 2, buf.length());
        buf.append("}; ");
        }
      return buf.toString();
      }


    /**
     * Cursor within one open table; row and column start at 0. nextRow moves to the first column
     * of the following row, for example row 2, column 3 becomes row 3, column 0.
     */
    public class TablePosition
      {
      private int row;
      private int column;


      public void nextRow()
        {
        row++;
        column = 0;
        }


      public void nextColumn()
        {
        column += 1;
        }

      }


    /**
     * Wraps an open tag. The private constructor lets only DocumentPosition create entries,
     * through pushTagStack.
     */
    public class TagPosition
      {
      private TagPosition(BaseTag tag)
        {
        this.tag = tag;
        }


      public BaseTag getTag()
        {
        return tag;
        }

      private BaseTag tag;
      }


    /**
     * Records the file name of an open import. It is built only by pushImportStack from the
     * ElementImportStart it is given.
     */
    public class ImportPosition
      {
      private ImportPosition(String filename)
        {
        this.filename = filename;
        }


      public String getFilename()
        {
        return filename;
        }

      private String filename;
      }

    }
