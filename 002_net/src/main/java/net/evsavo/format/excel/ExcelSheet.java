package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.format.OutputLimitationException;

/**
 * An Excel worksheet - contains a number of Excel Rows.
 */
public class ExcelSheet
{
   // Name of the worksheet as displayed on tab. Has a default name based on worksheet index.
   private String name = null;

   // Header definition.
   private HeaderFooter header = new HeaderFooter();
   // Footer definition.
   private HeaderFooter footer = new HeaderFooter();
   // Number of twips to reserve for left margin. -1 if not set.
   private int leftMargin = -1;
   // Number of twips to reserve for the top margin. -1 if not set.
   private int topMargin = -1;
   // Number of twips to reserve for right margin. -1 if not set.
   private int rightMargin = -1;
   // Number of twips to reserve for bottom margin. -1 if not set.
   private int bottomMargin = -1;
   // If true, landscape mode (default is portrait).
   private boolean landscape = false;
   /** Collection of Integer nodes representing the row numbers (zero based) after which a page break should be placed. */
   private ArrayList rowBreaks = new ArrayList();
   /** Collection of ExcelRow nodes for the worksheet. */
   private ArrayList rows = new ArrayList();
   /** Collection of Integer nodes identifying column widths in twips (no entry if column has no entry in document). */
   private ArrayList columnWidths = new ArrayList();


   /**
    * Constructs an Excel Worksheet. Provide a reference to the parent object, the
    * Excel Workbook.
    * @param workbook WorkbookWriter parent workbook that this worksheet belongs to.
    */
   public ExcelSheet(WorkbookWriter workbook)
   {
   }

   /**
    * Set the (tab) name displayed on the tab.
    * @param name name to display on tab.
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Get header that appears on every page.
    * @return HeaderFooter header definition.
    */
   public HeaderFooter getHeader()
   {
      return header;
   }

   /**
    * Get footer that appears on every page.
    * @return HeaderFooter footer definition.
    */
   public HeaderFooter getFooter()
   {
      return footer;
   }

   /**
    * Set the amount of space on the left margin (units of twips).
    * @param leftMargin int (twips) margin from left edge of page.
    */
   public void setLeftMargin(int leftMargin)
   {
      this.leftMargin = leftMargin;
   }

   /**
    * Set the amount of space on the top margin (units of twips).
    * @param topMargin int (twips) margin from top edge of page.
    */
   public void setTopMargin(int topMargin)
   {
      this.topMargin = topMargin;
   }

   /**
    * Set the amount of space on the right margin (units of twips).
    * @param rightMargin int (twips) margin from right edge of page.
    */
   public void setRightMargin(int rightMargin)
   {
      this.rightMargin = rightMargin;
   }

   /**
    * Set the amount of space on the bottom margin (units of twips).
    * @param bottomMargin int (twips) margin from bottom edge of page.
    */
   public void setBottomMargin(int bottomMargin)
   {
      this.bottomMargin = bottomMargin;
   }

   /**
    * Set the width (in twips) of the given column.
    * @param index column number / index (zero based).
    * @param width width of column.
    */
   public void setColumnWidth(int index, int width)
   {
      // dynamically grow to accomodate set.

      while (index >= columnWidths.size())
         columnWidths.add(null);

      // Gaps are padded with null; writeXml skips them and gives the next column an explicit
      // ss:Index.
      columnWidths.set(index, new Integer(width));
   }

   /**
    * Get the row with the given index, zero based.
    * @param index row number (zero based).
    * @return ExcelRow the ExcelRow with the given index.
    */
   public ExcelRow getRow(int index)
   {
      return (ExcelRow) rows.get(index);
   }

   /**
    * Add a row to the current sheet.
    * @return ExcelRow newly created row added to sheet.
    */
   public ExcelRow addRow()
   {
      // A row's index is its position in the list.
      ExcelRow row = new ExcelRow(this, rows.size());
      rows.add(row);
      return row;
   }

   /**
    * Add a page break after the given row.
    * @param row 0 based row number after which break should occur.
    */
   public void addRowBreak(int row)
   {
      // Stored zero-based; writeXml adds 1. -1 is accepted and becomes row 0.
      rowBreaks.add(new Integer(row));
   }

   /**
    * Write out the sheet as an entity to the given TinyWriteElement.
    * @param parent Write object to output to.
    * @param sheetIndex int zero based index of this worksheet in the worksheets collection
    * @throws OutputLimitationException if some Excel limit is exceeded.
    */
   void writeXml(TinyWriteElement parent, int sheetIndex) throws OutputLimitationException
   {
      TinyWriteElement worksheet = parent.addElement("Worksheet");

      // The name is changed in place, so this default or truncation also remains on the sheet
      // after writing.
      if (name == null || name.length() == 0)
         name = "Sheet " + Integer.toString(sheetIndex + 1);
      else if (name.length() > 31)
         // truncate names longer than 31 characters
         name = name.substring(0, 31);
      worksheet.addAttribute2("ss:Name", name);

      TinyWriteElement table = worksheet.addElement("Table");

      // must output number of columns and rows.
      int cols = Math.max(1, columnWidths.size());
      // Counts must cover the widest row. For example, 3 column widths and a row of 2 cells where
      // one merges 3 gives 5.
      for (int i = 0; i < rows.size(); i++)
      {
         ExcelRow row2 = (ExcelRow) rows.get(i);
         cols = Math.max(cols, row2.getExpandedCount());
      }
      table.addAttribute2("ss:ExpandedColumnCount", Integer.toString(cols));
      // One sheet row per ExcelRow, including empty ones.
      table.addAttribute2("ss:ExpandedRowCount", Integer.toString(rows.size()));
      // boolean: Set to 1 if all columns are actually defined. Set to 0 (false) if there are artificially-added columns 
      table.addAttribute2("x:FullColumns", "1");
      table.addAttribute2("x:FullRows", "1");

      // write out column widths
      int skip = 0;
      for (int i = 0; i < columnWidths.size(); i++)
      {
         Object tmpWidth = columnWidths.get(i);
         // A null width means the column was never set; it gets no Column element.
         if (tmpWidth == null)
         {
            skip++;
            continue;
         }
         int width = ((Integer) tmpWidth).intValue();

         TinyWriteElement col = table.addElement("Column");
         // Index is needed only after a gap; without a gap Excel places the column right after the
         // previous one.
         if (skip > 0)
            col.addAttribute2("ss:Index", Integer.toString(i + 1));
         col.addAttribute2("ss:AutoFitWidth", "0");

         // Twips to points: 1440 twips gives 72.
         col.addAttribute2("ss:Width", WorkbookWriter.toShortString(width / 20.0));

         skip = 0;
      }

      // output all rows.
      for (int i = 0; i < rows.size(); i++)
      {
         ExcelRow row = (ExcelRow) rows.get(i);
         row.writeXml(table);
      }

      // page setup: layout, header, footer and margins
      TinyWriteElement ns = worksheet.addNamespacedElement("WorksheetOptions", "urn:schemas-microsoft-com:office:excel");
      TinyWriteElement pageSetup = ns.addElement("PageSetup");
      if (landscape)
         pageSetup.addElement("Layout").addAttribute2("x:Orientation", "Landscape");

      String tmp = header.toString();
      if (tmp.length() > 0)
         pageSetup.addElement("Header").addAttribute2("x:Data", tmp);
      tmp = footer.toString();
      if (tmp.length() > 0)
         pageSetup.addElement("Footer").addAttribute2("x:Data", tmp);

      // set margins if any of them are set.
      if (leftMargin >= 0 || topMargin >= 0 || rightMargin >= 0 || bottomMargin >= 0)
      {
         TinyWriteElement margins = pageSetup.addElement("PageMargins");
         // Twips to inches. Only the margins that are set are written.
         if (leftMargin >= 0)
            margins.addAttribute2("x:Left", WorkbookWriter.toShortString(leftMargin / 1440.0));
         if (topMargin >= 0)
            margins.addAttribute2("x:Top", WorkbookWriter.toShortString(topMargin / 1440.0));
         if (rightMargin >= 0)
            margins.addAttribute2("x:Right", WorkbookWriter.toShortString(rightMargin / 1440.0));
         if (bottomMargin >= 0)
            margins.addAttribute2("x:Bottom", WorkbookWriter.toShortString(bottomMargin / 1440.0));
      }

      // output page breaks
      if (rowBreaks.size() > 0)
      {
         TinyWriteElement breaks = worksheet.addNamespacedElement("PageBreaks", "urn:schemas-microsoft-com:office:excel");
         TinyWriteElement breaks2 = breaks.addElement("RowBreaks");
         for (int i = 0; i < rowBreaks.size(); i++)
         {
            int breakIndex = ((Integer) rowBreaks.get(i)).intValue();
            TinyWriteElement row = breaks2.addElement("RowBreak");
            // Breaks are written one-based; a stored 4 is written as 5.
            row.addElement("Row").setText(Integer.toString(breakIndex + 1));
         }
      }
   }
}
