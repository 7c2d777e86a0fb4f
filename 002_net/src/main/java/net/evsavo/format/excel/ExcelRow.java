package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.format.OutputLimitationException;

/**
 * Excel row of cells.
 */
public class ExcelRow
{
   /** Collection of ExcelCell cells. */
   private ArrayList cells = new ArrayList();

   /** Row height if set. 0 if row is to autofit the text. */
   private int height = 0;

   /** Current row number / index, zero based. */
   private int rowIndex;


   /**
    * Called only by ExcelSheet.
    */
   ExcelRow(ExcelSheet sheet, int rowIndex)
   {
      this.rowIndex = rowIndex;
   }

   /**
    * Set the height of the row (in twips).
    */
   public void setHeight(int height)
   {
      this.height = height;
   }

   /**
    * Get the cell element with the given index.
    * @param index cell element.
    * @return ExcelCell cell with that index.
    */
   public ExcelCell getCell(int index)
   {
      // ArrayList.get throws IndexOutOfBoundsException for an index outside 0..size-1.
      return (ExcelCell) cells.get(index);
   }

   /**
    * Add a cell at the end.
    * @return ExcelCell newly created cell.
    */
   public ExcelCell addCell()
   {
      ExcelCell cell = new ExcelCell(this);
      cells.add(cell);
      return cell;
   }

   /**
    * Write out the row as an entity to the given TinyWriteElement.
    * @param parent Write object to output to.
    * @throws OutputLimitationException if some Excel limit is exceeded.
    */
   void writeXml(TinyWriteElement parent) throws OutputLimitationException
   {
      TinyWriteElement row = parent.addElement("Row");
      if (height != 0)
         row.addAttribute2("ss:Height", WorkbookWriter.toShortString(height / 20.0));
      else
         row.addAttribute2("ss:AutoFitHeight", "1");

      // Undefined cells are not written, so the next written cell needs an explicit one-based
      // ss:Index. For example, [undefined, text] writes the text cell with Index 2.
      boolean needIndex = false;
      int col = 0;
      for (int i = 0; i < cells.size(); i++)
      {
         ExcelCell cell = getCell(i);
         if (cell.getType() == ExcelCell.CELL_UNDEFINED)
         {
            needIndex = true;
            col += 1 + cell.getMergeAcross();
            continue;
         }

         cell.writeXml(row, needIndex ? col + 1 : -1);
         needIndex = false;
         col += 1 + cell.getMergeAcross();
      }
   }

   /**
    * get length of this row taking into account merged cells. Length of cells collection plus additional
    * for merged cells.
    * @return int real length of row (including merged cells).
    */
   public int getExpandedCount()
   {
      // Merged cells widen the row. For example, 3 cells with one merging 2 gives 5.
      int cnt = cells.size();
      for (int i = 0; i < cells.size(); i++)
         cnt += getCell(i).getMergeAcross();

      return cnt;
   }

}
