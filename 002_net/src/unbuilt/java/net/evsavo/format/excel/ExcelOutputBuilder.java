package net.evsavo.format.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontInfo;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.TraceException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.xmlreport.ProcessExcelMLAPI;

/**
 * Writes out a object tree to the Excel format (at least the XML used as Excel anyways) using a model present in
 * this library to duplicate the document structure (SubDocument, etc). Once the model is set, you call beginDocument (to
 * initialize things), writeXxx (to generate the output for each object) and endDocument (to write out all the data).
 */
public class ExcelOutputBuilder extends OutputBuilder
{
   // The document-level header/footer (etc) information (not all is currently implemented - they may not all
   // be applicable or setable).
   private DocumentSettings settings;

   // The paragraph we are currently builing - used to get spacing, alignment, etc.
   private ElementPara currentPara;
   // The character we are currently setting - used to get font, color, etc.
   private ElementChar currentChar;

   // Current cell (MS Word cells) for tables, null if not in table.
   private ElementCell cellElement;
   // The workbook we are populating and writing out.
   private WorkbookWriter workbook;
   // The current sheet we are populating (always first sheet for now).
   private ExcelSheet sheet;
   // The stream to write out the workbook when done.
   private OutputStream out;

   // True if columns have been defined. Remains false till first table is hit.
   private boolean columnsDefined = false;
   // Number columns currently set.
   private int columnCount = 1;
   // Total number of columns known to be present in table.
   private int knownColumns = 1;
   // Width (in twips) of each column.
   private int[] columnWidths = new int[0];

   // The current row we are adding cells to.
   private ExcelRow currentRow;
   // The current cell we are adding to.
   private ExcelCell currentCell;
   // Index of current row - number of rows written out so far.
   private int rowIndex = 0;

   // Collection of styled text that is accumulated for current cell. Used to set either text or rich text values.
   private RichText pendingText = null;
   // Booleon flag indicating that we have created a font for the current text run
   private boolean runOpen = false;

   // True to start out with when writing paragraph - so we know to write out the delim.
   private boolean firstPara = true;
   // Style of the current character run, used for text appended to the pending text.
   private FontStyle currentStyle = null;
   // Depth of nested tables (0 if not inside a table).
   private int tableDepth = 0;
   // output text - set to false (ignore text) if inside header/footer/footnote
   private boolean outputText = true;
   // Boolean flag indicating that we have an open cell ready to add stuff to.
   private boolean cellPending = false;


   /**
    * Create Excel output builder object. The settings (eg font, page information) of the
    * top section in the document is used.
    *
    * @param h   root object of document (header) to write out data for.
    * @param out output stream to write Excel workbook data to.
    * @param mlapi  object providing extra information from the template.
    */
   public ExcelOutputBuilder(SubDocument h, OutputStream out, ProcessExcelMLAPI mlapi)
   {
      // The first section's settings supply margins, text width, header/footer and the font table
      // that writeChar and buildHeaderFooter use.
      settings = h.getHeader();

      workbook = new WorkbookWriter();
      sheet = workbook.addWorksheet();
      // The sheet name is cut to 31 characters or defaulted to "Sheet N" only when the sheet is
      // written.
      sheet.setName(mlapi.getTitle());
      workbook.addDefaultStyle();

      workbook.setTitle(mlapi.getTitle());
      workbook.setSubject(mlapi.getSubject());
      workbook.setKeywords(mlapi.getKeywords());

      this.out = out;

      // Margins stay in twips here; ExcelSheet divides by 1440 when writing them.
      sheet.setLeftMargin(settings.getSection().getMarginLeft().getValue());
      sheet.setTopMargin(settings.getSection().getMarginTop().getValue());
      sheet.setRightMargin(settings.getSection().getMarginRight().getValue());
      sheet.setBottomMargin(settings.getSection().getMarginBottom().getValue());

      // Column 0 starts at the full text width so paragraph rows outside tables span the page;
      // defineColumns overwrites it at the first top-level table.
      sheet.setColumnWidth(0, settings.getSection().getTextWidth());

      // A null header leaves the sheet header empty because buildHeaderFooter returns early.
      buildHeaderFooter(settings.getSection().getHeader(0), sheet.getHeader());
      buildHeaderFooter(settings.getSection().getHeader(4), sheet.getFooter());
   }

   /**
    * Build an objects representation of the header/footer.
    *
    * @param headerFooter object with original information on header/footer.
    * @param target       the object to construct header/footer from it
    */
   private void buildHeaderFooter(HeaderFooter headerFooter, SheetHeaderFooter target)
   {
      if (headerFooter == null)
         return;

      // This local shadows the field of the same name; it only decides whether a paragraph needs a
      // separating newline.
      boolean firstPara = true;
      StringBuffer leftText = new StringBuffer();
      StringBuffer centerText = new StringBuffer();
      StringBuffer rightText = new StringBuffer();
      // Points at the buffer that receives text; paragraphs and tabs switch it, and it starts on
      // the left section.
      StringBuffer text = leftText;

      ElementChar leftChar = null, centerChar = null, rightChar = null;
      ElementChar ch2 = null;
      // Only tabs change this. It picks which previous char the next char is diffed against, so
      // paragraph alignment alone does not change that choice.
      char alignment = 'l'; // l=left, c=center, r=right
      // read entire header and put into buffers
      for (Iterator it = headerFooter.getElements(); it.hasNext();)
      {
         Element element = (Element) it.next();
         if (element instanceof ElementPara)
         {
            // paras are separated by \n
            if (!firstPara)
            {
               // The newline goes into all three buffers so that line N of the left, center and
               // right sections stays on the same printed line.
               leftText.append("\n");
               centerText.append("\n");
               rightText.append("\n");
            }
            firstPara = false;
            // Any alignment other than 'r' or 'c', including 'j', goes to the left section.
            text = ((ElementPara) element).getProps().getAlignment().getValue() == 'r' ? rightText : (((ElementPara) element).getProps().getAlignment().getValue() == 'c' ? centerText
                  : leftText);
         }
         else if (element instanceof ElementChar)
         {
            ch2 = alignment == 'r' ? rightChar : (alignment == 'c' ? centerChar : leftChar);
            ElementChar ch = (ElementChar) element;
            // Bold On / Off  [&B]	Turns bold printing on or off.
            if (ch2 == null && ch.getBold(0).getValue() || ch2 != null && ch.getBold(0).getValue() != ch2.getBold(0).getValue())
               text.append("&B");
            // Italics On / Off  [&I]	Turns italics printing on or off.
            if (ch2 == null && ch.getItalic(0).getValue() || ch2 != null && ch.getItalic(0).getValue() != ch2.getItalic(0).getValue())
               text.append("&I");
            // Underline On / Off  [&U]	Turns underline printing on or off.
            if (ch2 == null && ch.getUnderline().getValue() != 0 || ch2 != null && ch.getUnderline().getValue() != ch2.getUnderline().getValue())
               text.append("&U");
            // Font Size  [&nn]	Specifies a font point size.
            if (ch2 == null || ch2 != null && ch.getFontSize(0).getValue() != ch2.getFontSize(0).getValue())
            {
               // set size based on the nn size of the font in half points
               String fontSize = Integer.toString(ch.getFontSize(0).getValue() / 2);
               // &nn - "nn" must be two digits
               if (fontSize.length() == 1)
                  text.append("&0" + fontSize);
               else if (fontSize.length() == 2)
                  text.append("&" + fontSize);
               else if (fontSize.length() > 2)
                  text.append("&99");
            }
            // Font Name [&"Name,Type"]	Specifies a font by name.
            if (ch2 == null || ch2 != null && ch.getFont(3).getValue() != ch2.getFont(3).getValue())
            {
               // The font name is always written for the first char of a section, then only when
               // the font index changes.
               String fontName = settings.getFont(ch.getFont(3).getValue()).getDisplayName();
               text.append("&\"" + fontName + "\"");
            }

            // Any other tab alignment stores nothing, so the next char is again compared with the
            // left section's last char.
            switch (alignment)
            {
               case 'l':
                  leftChar = ch;
                  break;
               case 'c':
                  centerChar = ch;
                  break;
               case 'r':
                  rightChar = ch;
                  break;
               default:
                  ;
            }
         }
         else if (element instanceof ElementTab)
         {
            // A tab starts a new section: 'r' is right, 'c' is center, anything else is left.
            alignment = ((ElementTab) element).getAlignment();
            text = alignment == 'r' ? rightText : (alignment == 'c' ? centerText : leftText);
         }
         else if (element instanceof ElementText)
         {
            String text2 = ((ElementText) element).getText();
            for (int i = 0; i < text2.length(); i++)
            {
               char ch = text2.charAt(i);
               if (ch == '&')
               // Excel uses & for commands so we have to double them when one is actually wanted.
                  text.append("&&");
               else
                  text.append(ch);
            }
         }
      }

      // trim all trailing \n's.
      while (leftText.length() > 0 && leftText.charAt(leftText.length() - 1) == '\n')
         leftText.delete(leftText.length() - 1, leftText.length());
      // A section made only of paragraph newlines ends up empty and is not set on the target.
      while (centerText.length() > 0 && centerText.charAt(centerText.length() - 1) == '\n')
         centerText.delete(centerText.length() - 1, centerText.length());
      while (rightText.length() > 0 && rightText.charAt(rightText.length() - 1) == '\n')
         rightText.delete(rightText.length() - 1, rightText.length());

      // write out the text
      if (leftText.length() > 0)
         target.setLeft(leftText.toString());
      // Empty sections are skipped, so the target keeps whatever it had for them.
      if (centerText.length() > 0)
         target.setCenter(centerText.toString());
      if (rightText.length() > 0)
         target.setRight(rightText.toString());
   }


   /**
    * Called at the start of a header that is not the header/footer.
    *
    * @param header ElementHeader with data on header.
    * @throws IOException if there is an error writing to the output stream
    */
   public void writeHeader(ElementHeader header) throws IOException
   {
      // ignore text inside headers/footers for now.
      outputText = false;
   }

   /**
    * Called at the end of a header that is not the header/footer.
    *
    * @param header ElementHeaderEnd with data on header.
    * @throws IOException if there is an error writing to the output stream
    */
   public void writeHeaderEnd(ElementHeaderEnd header) throws IOException
   {
      // This is a flag, not a depth count, so the first header end turns text back on.
      outputText = true;
   }

   /**
    * Table definition (or sub-table if we get that far).
    *
    * @param table description of table we are building.
    */
   public void writeTable(ElementTable table) throws IOException
   {
      // writeTableEnd makes the same zero-row check, so tableDepth stays balanced.
      if (table.getNumRows() == 0)
         return;

      // A top-level paragraph row is still open. Commit its text and count it, because the table's
      // rows start at the next sheet row.
      if (cellPending && tableDepth == 0)
      {
         if (pendingText != null)
         {
            commitPendingText();
            pendingText = null;
         }
         rowIndex++;
      }

      // update our number of nested tables
      tableDepth += 1;

      // define the columns
      if (tableDepth == 1 && !columnsDefined)
         defineColumns(table);

      // Nested tables are flattened into the enclosing cell's text, starting on a new line.
      if (tableDepth > 1)
         appendText("\n");

      if (columnsDefined)
      {
         // Only the first row of a later table is checked for extra columns. Columns up to
         // knownColumns keep the widths set earlier.
         ElementRow row = table.getRow(0);
         if (row != null)
         {
            // get columns in this row.
            short cellCount = (short) row.getNumCells();
            if (cellCount > knownColumns)
            {
               // add the widths of any new columns.
               for (int i = knownColumns; i < cellCount; i++)
               {
                  ElementCell cell = row.getCell(i);
                  sheet.setColumnWidth(i, cell.getProps().getWidthTwips());
               }
               knownColumns = cellCount;
            }
         }
      }
   }

   /**
    * Set the number of columns and their widths in the current sheet. Called the first time a table is called.
    *
    * @param table data on table - #columns and their widths.
    */
   private void defineColumns(ElementTable table)
   {
      // first time thrugh  - set the number of columns
      columnsDefined = true;
      // columnCount is set only here, so the first top-level table fixes how far paragraph rows
      // merge across.
      columnWidths = table.getProps().getCellWidths();
      columnCount = knownColumns = columnWidths.length;

      // set column widths.
      for (int i = 0; i < columnCount; i++)
         sheet.setColumnWidth(i, columnWidths[i]);

      // adjust all lines we've already output to have enough columns
      for (int i = 0; i < rowIndex; i++)
      {
         // Rows written before the first table are widened to span every column. For example, 4
         // columns gives MergeAcross 3 on cell 0. This relies on startNewLine giving each of these
         // rows a cell 0.
         ExcelRow row2 = sheet.getRow(i);
         row2.getCell(0).setMergeAcross(columnCount - 1);
      }
   }

   /**
    * Called at the end of a table.
    *
    * @param table description of table we have reached the end of.
    */
   public void writeTableEnd(ElementTableEnd table) throws IOException
   {
      if (table.getTable().getNumRows() == 0)
         return;

      // The depth decrement is skipped for zero-row tables, matching writeTable.
      tableDepth -= 1;

      // The table's rows were already counted by writeRowEnd, so the next paragraph must not add
      // to rowIndex again.
      cellPending = false;

      // trim trailing new lines from any pending text.
      if (pendingText != null)
         pendingText.trim('\n');
   }

   /**
    * Start a new row of a table. For a top level table a new sheet row is created.
    *
    * @param row description of new row.
    */
   public void writeRow(ElementRow row) throws IOException
   {
      // writeRowEnd makes the same check, so a skipped row is skipped at both ends.
      if (row.getNumCells() == 0)
      {
         TraceException.trace();
         return;
      }

      // Only top-level rows become sheet rows; nested rows become text in the current cell.
      if (tableDepth == 1)
      {
         currentRow = sheet.addRow();
         // Only negative heights are applied, using their absolute value in twips. Zero or
         // positive heights leave the row on autofit.
         if (row.getProps().getHeight().getValue() < 0)
            currentRow.setHeight(Math.abs(row.getProps().getHeight().getValue()));

         if (row.getProps().getCellsBefore() > 0)
         {
            // A placeholder cell stands in for the skipped leading columns. For example, 3 cells
            // before gives MergeAcross 2.
            currentCell = currentRow.addCell();
            currentCell.setMergeAcross(row.getProps().getCellsBefore() - 1);
         }
      }
   }

   /**
    * End the current row of a table.
    *
    * @param row description of new row.
    */
   public void writeRowEnd(ElementRowEnd row) throws IOException
   {
      if (row.getRow().getNumCells() == 0)
      {
         TraceException.trace();
         return;
      }

      // rowIndex counts finished top-level rows; writePara and breakPage use rowIndex - 1 as the
      // last finished row.
      if (tableDepth == 1)
      {
         // increment next row.
         rowIndex++;
      }
      else
      {
         // currently working with a nested table.
         // trim trailing tabs and output CR
         if (pendingText != null)
            pendingText.trim('\t');
         // Each nested row becomes one line of text, with its trailing tab separators removed
         // first.
         appendText("\n");
      }

      cellPending = false;
   }

   /**
    * Start a new word processor cell.
    *
    * @param cell description of cell to add.
    */
   public void writeCell(ElementCell cell) throws IOException
   {
      if (tableDepth == 1)
      {
         // Kept for writeChar (background, vertical alignment, number format) and for
         // commitPendingText, which skips text for typed cells.
         cellElement = cell;

         currentCell = currentRow.addCell();
         if (cell.getValue() != null)
         {
            // Type 6 is stored as a date and type 1 as a number. Text in these cells is later
            // dropped so it cannot overwrite the value.
            if (cell.getCellType() == 6)
               currentCell.setDate((Date) cell.getValue());
            else if (cell.getCellType() == 1)
               currentCell.setNumber(((Number) cell.getValue()).doubleValue());
         }

         // The count includes this cell, while MergeDown counts extra rows. For example, 3
         // vertically merged gives MergeDown 2.
         if (cell.getNumVertMerged() > 0)
            currentCell.setMergeDown(cell.getNumVertMerged() - 1);

         // A span of 1 is a plain cell, so only spans above 1 set MergeAcross.
         if (cell.getNumHorzMerge() > 1)
            currentCell.setMergeAcross(cell.getNumHorzMerge() - 1);

         // reset everything for run of a cell.
         runOpen = false;
      }
      // Reset for nested cells too, so the first paragraph of any cell gets no leading newline.
      firstPara = true;
   }

   /**
    * The current cell is done - write out anything pending.
    *
    * @param cell description of cell that we are done writing out (nubmer of rows to merge, etc).
    */
   public void writeCellEnd(ElementCellEnd cell) throws IOException
   {
      if (tableDepth == 1)
      {
         // write out any text collected for the cell
         if (pendingText != null)
         {
            commitPendingText();
            pendingText = null;
         }

         // Cleared so that later paragraphs outside the table don't pick up this cell's background
         // or number format.
         cellElement = null;
      }
      else
      {
         // separate columns with spaces
         appendText("  ");
      }

      cellPending = false;
   }

   /**
    * Write out a new line character or page-wide break.
    *
    * @param eoln break description (particularly line break vs page break).
    */
   public void writeEoln(ElementEoln eoln) throws IOException
   {
      // Only break kind 1 adds a newline; other kinds are ignored here.
      if (eoln.getBreak() == 1 && outputText)
         appendText("\n");
   }

   /**
    * Set the hyperlink of the current cell (bookmark links are ignored).
    */
   public void writeLink(ElementLink link) throws IOException
   {
      // Link type 1 is skipped. Any other link applies to the whole current cell, and the last
      // link in a cell wins.
      if (link.getLinkType() != 1)
         currentCell.setLink(link.getUrl());
   }

   /**
    * Write out the text characteristics.
    *
    * @param ch description of text and its characteristics (bold, etc).
    */
   public void writeChar(ElementChar ch) throws IOException
   {
      // writeText and writeTab read this for the hidden flag, so a char must arrive before any
      // text or tab.
      currentChar = ch;
      FontInfo fontInfo = settings.getFont(ch.getFont(3).getValue());

      ExcelColor foreColor = null;
      if (ch.getForeColor().isSet())
      {
         // set foreground color
         ThemeColor fore = ch.getForeColor().getValue();
         // The byte casts keep the low 8 bits of each channel.
         foreColor = new ExcelColor((byte) fore.getRed(), (byte) fore.getGreen(), (byte) fore.getBlue());
      }

      // get background color. It can be set on the char, paragraph or cell. In that order of precedence.
      ThemeColor back = null;
      // This reads currentPara, so writePara must run before the first writeChar.
      if (ch.getBackColor().isSet())
         back = ch.getBackColor().getValue();
      else if (currentPara.getProps().getBackground().getBackColor().isUseColor())
         back = currentPara.getProps().getBackground().getBackColor();
      else if (cellElement != null && cellElement.getProps().getBackground().getBackColor().isUseColor())
         back = cellElement.getProps().getBackground().getBackColor();

      // set background color                                      
      ExcelColor backColor = null;
      if (back != null)
         backColor = new ExcelColor((byte) back.getRed(), (byte) back.getGreen(), (byte) back.getBlue());

      // Sizes are in half points and integer division drops the half. For example, 21 half points
      // gives 10 pt. Any underline kind becomes 1.
      currentStyle = new FontStyle(fontInfo.getDisplayName(), fontInfo.getFamilyName(), ch.getFontSize(0).getValue() / 2, foreColor, backColor,
            ch.getBold(0).getValue(), ch.getItalic(0).getValue(),
            ch.getUnderline().getValue() == 0 ? 0 : 1, ch.getSuperscript().getValue(), ch.getSubscript().getValue());
      // Only the first char of a row or cell sets the cell style; later chars add font runs to the
      // pending rich text.
      if (runOpen)
      {
         if (pendingText == null)
            pendingText = new RichText(currentStyle);
         pendingText.appendFont(currentStyle);
         return;
      }
      runOpen = true;

      // Add a new cell with just this one style.

      // set cell horizontal and vertical alignment based on that of 
      // the paragraph and cell.
      int parAlign = 1;
      // Any alignment other than 'c', 'j' or 'r' keeps code 1.
      switch (currentPara.getProps().getAlignment().getValue())
      {
         case 'c':
            parAlign = 4;
            break;
         case 'j':
            parAlign = 3;
            break;
         case 'r':
            parAlign = 2;
            break;
         default:
            ;
      }
      // Stays 6 outside table cells and for any vertical alignment other than 'c' or 't'.
      int vertAlign = 6;

      if (cellElement != null)
      {
         switch (cellElement.getProps().getVerticalAlignment().getValue())
         {
            case 'c':
               vertAlign = 4;
               break;
            case 't':
               vertAlign = 5;
               break;
            default:
         }
      }

      // format based on the cell format
      String numFormat = null;
      if (cellElement != null && cellElement.getProps().getNumFormat().isSet())
         numFormat = settings.getWorkbook().getFormat(cellElement.getProps().getNumFormat().getValue());

      // The returned index becomes the cell's ss:StyleID, written as "s" plus the index; index 0
      // is not written.
      int styleIndex = workbook.registerStyle(new ExcelStyle(numFormat, parAlign, vertAlign, fontInfo.getDisplayName(), fontInfo.getFamilyName(), ch
            .getFontSize(0).getValue() / 2, foreColor, backColor, ch.getBold(0).getValue(), ch.getItalic(
            0).getValue(), ch.getUnderline().getValue() == 0 ? 0 : 1));
      currentCell.setStyleId(styleIndex);
   }

   /**
    * Write out a new paragraph.
    *
    * @param para      paragraph definition.
    * @param firstChar default character for paragraph.
    * @throws IOException
    */
   public void writePara(ElementPara para, ElementChar firstChar) throws IOException
   {
      // Set before the nested-table check so that writeChar inside tables still sees the
      // paragraph.
      currentPara = para;

      // ignore para info if inside a nested table (Excel cells).
      if (tableDepth > 0)
      {
         // write out a new line.
         if (!firstPara)
            appendText("\n");
         firstPara = false;
         return;
      }

      closePendingCell();

      // The break goes after the last finished row. When no row is finished yet this passes -1,
      // which is written as row 0.
      if (para.getProps().getPageBreakBefore().getValue())
         sheet.addRowBreak(rowIndex - 1);

      startNewLine();
   }

   /**
    * If there is a pending cell that needs to be terminated, do so.
    */
   private void closePendingCell()
   {
      // end the current cell if there is one.
      if (cellPending)
      {
         if (pendingText != null)
         {
            commitPendingText();
            pendingText = null;
         }
         rowIndex++;
      }
   }

   /**
    * Create a new line (row) in the sheet.
    */
   private void startNewLine()
   {
      // Each top-level paragraph gets its own row with a single cell.
      currentRow = sheet.addRow();
      currentCell = currentRow.addCell();

      // Lets the next char set this cell's style.
      this.runOpen = false;

      // if we are requiring multiple columns, start new row and set colspan
      if (columnCount > 1)
         currentRow.getCell(0).setMergeAcross(columnCount - 1);

      // any fonts will create another row.
      cellPending = true;
   }

   /**
    * Put any currently pending text into the current cell.
    */
   private void commitPendingText()
   {
      if (pendingText == null)
         return;

      // Typed cells keep the value set in writeCell, so their text is dropped.
      if (cellElement != null && (cellElement.getCellType() == 6 || cellElement.getCellType() == 1))
         return;

      // More than one style needs rich text; a single style is written as plain text or a number.
      if (!pendingText.isSingleText())
      {
         currentCell.setRichText(pendingText);
         return;
      }

      String text = pendingText.toPlainText();
      if (text.length() == 0)
         return;

      // if it's a simple number and we don't have a number cell, output as actual number value
      boolean isNumber = true;
      // Only digits and dots pass, so "-5" and "1e3" stay text. "1.2.3" passes the scan, but
      // parseDouble throws on it and it falls back to text.
      for (int i = 0; i < text.length(); i++)
      {
         if (!Character.isDigit(text.charAt(i)) && text.charAt(i) != '.')
         {
            isNumber = false;
            break;
         }
      }
      if (isNumber)
      {
         try
         {
            // Leading zeros are lost here: "007" becomes 7.0.
            double number = Double.parseDouble(text);
            currentCell.setNumber(number);
            return;
         }
         catch (Exception e)
         {
         }
      }

      currentCell.setText(text);
   }

   /**
    * Write out a page, column or section break (except the last one since that is automatic).
    *
    * @param eb break description (page, column, section).
    */
   public void writeBreak(ElementBreak eb) throws IOException
   {
      // Only break kind 1 becomes a sheet page break.
      if (eb.getBreak() == 1)
         breakPage();
   }

   /**
    * Write out a page, column or section break (except the last one since that is automatic).
    *
    * @param previousSection instructions for ending previous section and starting new one.
    */
   public void writeSection(ElementSection previousSection) throws IOException
   {
      if (previousSection.getPageBreak() != 0)
         breakPage();
   }

   /**
    * Write out a section or page break at the end of the page we are working on.
    */
   private void breakPage()
   {
      // ignore if inside a nested table (Excel cell)
      if (tableDepth > 0)
         return;

      closePendingCell();

      // Same rule as in writePara: rowIndex - 1 is the row just finished.
      sheet.addRowBreak(rowIndex - 1);

      startNewLine();
   }

   /**
    * Tab stops are converted to spaces and horizontal alignment.
    */
   public void writeTab(ElementTab tab) throws IOException
   {
      // Tabs become two spaces. Hidden text and text inside headers are dropped.
      if (outputText && !currentChar.getHidden().getValue())
         appendText("  ");
   }

   /**
    * Append text to any pending text or start new pending text.
    *
    * @param text element containing the text to add.
    */
   public void writeText(ElementText text) throws IOException
   {
      if (outputText && !currentChar.getHidden().getValue())
         appendText(text.getText());
   }

   private void appendText(String text)
   {
      // If no char has arrived yet, currentStyle is still null when the text is started.
      if (pendingText == null)
         pendingText = new RichText(currentStyle);
      pendingText.appendText(text);
   }


   /**
    * End the document. This where we write out the Excel file to the output stream passed in.
    *
    * @throws IOException
    */
   public void endDocument() throws IOException, OutputLimitationException
   {
      // Commits whatever text the last row or cell still holds, whether or not cellPending is set.
      if (pendingText != null)
         commitPendingText();

      workbook.writeWorkbook(out);
      // The stream is flushed but not closed; the caller keeps ownership of it.
      out.flush();
   }

}
