package net.evsavo.format.excel;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.format.OutputLimitationException;

/**
 * An Excel cell on a sheet.
 * You cannot just create one of these - you have to fetch an existing one via ExcelRow.getCell or
 * ExcelRow.addCell. Then for each you must either use setText, setNumber, setDate or setRichText to set the value.
 */
public class ExcelCell
{
   /** Cell does not exist. */
   public static final int CELL_UNDEFINED = 0;
   /** Cell is of type String. */
   public static final int CELL_STRING = 1;
   /** Cell is of type RICHTEXT. */
   public static final int CELL_RICHTEXT = 2;
   /** Cell is of type number. */
   public static final int CELL_NUMBER = 3;
   /** Cell is of type date. */
   public static final int CELL_DATE = 4;

   // Cell format - Undefined, string, number, date, rich text.
   private int type = CELL_UNDEFINED;

   // String type text.
   private String text;
   // Number type data.
   private double number;
   // Date type data.
   private Date date;
   // Rich text type data.
   private RichText richText;
   // If set, the hyperlink address to link to.
   private String link = null;

   // Related attributes
   // Number of columns that are horizontally merged.
   private int mergeAcross = 0;
   // Number of rows that are vertically merged.
   private int mergeDown = 0;
   // StyleID_x, Index in a minimum style list to reference.
   private int styleId;

   // Date/time format for Excel cell output.
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");


   /**
    * Called only by ExcelRow.
    */
   public ExcelCell(ExcelRow row)
   {
   }

   /**
    * Get the cell type (string, text, etc).
    * @return int cell type (CELL_xxx).
    */
   public int getType()
   {
      return type;
   }

   /**
    * Return the number of cells this one horizontally merges across.
    * @return int # of cells merged (0 for normal).
    */
   public int getMergeAcross()
   {
      return mergeAcross;
   }

   /**
    * Set the style ID (sXX) as referenced by the XML data.
    * @param styleId index of StyleID_x in a minimum style list to reference.
    */
   public void setStyleId(int styleId)
   {
      this.styleId = styleId;
   }

   /**
    * Set the number of cells to merge to the right
    * @param mergeAcross number of cells to merge across (including this cell).
    */
   public void setMergeAcross(int mergeAcross)
   {
      this.mergeAcross = mergeAcross;
   }

   /**
    * Set the number of cells to merge down
    * @param mergeDown number of cells to merge down (including this cell).
    */
   public void setMergeDown(int mergeDown)
   {
      this.mergeDown = mergeDown;
   }

   /**
    * The hyperlink for the text.
    * @return String hyperlink or null if not defined.
    */
   public String getLink()
   {
      return link;
   }

   /**
    * Set the hyperlink associated with this text.
    * @param link String link - null for none.
    */
   public void setLink(String link)
   {
      this.link = link;
   }

   /**
    * Set the value of the cell to text. Change the type accordingly.
    * @param text String text value of this cell.
    */
   public void setText(String text)
   {
      // Each setter switches the type, and the last one called decides what writeXml emits;
      // earlier values stay stored but are ignored.
      type = CELL_STRING;
      this.text = text;
   }

   /**
    * Set the value of the cell to a floating point number. Change the type accordingly.
    * @param number double number value of this cell.
    */
   public void setNumber(double number)
   {
      type = CELL_NUMBER;
      this.number = number;
   }

   /**
    * Set the value of the cell to a date/time. Change the type accordingly.
    * @param date Date date value of this cell.
    */
   public void setDate(Date date)
   {
      type = CELL_DATE;
      this.date = date;
   }

   /**
    * Set the value of the cell to a rich text. Change the type accordingly.
    * @param richText rich text value of this cell.
    */
   public void setRichText(RichText richText)
   {
      type = CELL_RICHTEXT;
      this.richText = richText;
   }

   /**
    * Write out the cell as an entity to the given TinyWriteElement.
    * @param parent      Object to write output to.
    * @param cellIndexId cell index (one based, set to -1 for next cell). Only needed if you skip a cell.
    * @throws OutputLimitationException if some Excel limit is exceeded.
    */
   void writeXml(TinyWriteElement parent, int cellIndexId) throws OutputLimitationException
   {
      TinyWriteElement element = parent.addElement("Cell");
      // -1 or 0 writes no index, so the cell follows the previous one.
      if (cellIndexId > 0)
         element.addAttribute2("ss:Index", Integer.toString(cellIndexId));

      // Style 0 writes no StyleID, leaving the default style.
      if (styleId > 0)
         element.addAttribute2("ss:StyleID", "s" + styleId);

      if (link != null && link.length() > 0)
         element.addAttribute2("ss:HRef", link);

      // Merge values count the extra cells beyond this one; the builder passes span minus one.
      if (mergeAcross > 0)
         element.addAttribute2("ss:MergeAcross", Integer.toString(mergeAcross));
      if (mergeDown > 0)
         element.addAttribute2("ss:MergeDown", Integer.toString(mergeDown));

      TinyWriteElement data2;

      switch (type)
      {
         // Only attributes are written for an undefined cell, but ExcelRow never writes one.
         case CELL_UNDEFINED:
            break;
         case CELL_STRING:
            String s2 = RichText.escapeXml(text);
            // The limit is checked on the escaped text, so entities count toward it and raw text
            // shorter than 32767 can still exceed it.
            if (s2.length() >= 32767)
               throw new OutputLimitationException(1, "cell text length = " + s2.length());
            element.addElement("ss:Data").addAttribute2("ss:Type", "String").setTextValue(s2);
            break;
         case CELL_RICHTEXT:
            // rich text is written as HTML namespaced content inside the Data element.
            data2 = element.addElement("ss:Data");
            // The rich text's markup uses the HTML namespace as the default inside Data.
            data2.addNamespace2("", "http://www.w3.org/TR/REC-html40");
            data2.addAttribute2("ss:Type", "String");
            data2.setTextValue(richText.toString());
            break;
         case CELL_NUMBER:
            // Double.toString may use exponent form, for example 1.0E10.
            element.addElement("ss:Data").addAttribute2("ss:Type", "Number").setText(Double.toString(number));
            break;
         case CELL_DATE:
            // SimpleDateFormat uses the JVM default time zone.
            element.addElement("ss:Data").addAttribute2("ss:Type", "DateTime").setText(dateFormat.format(date));
            break;
         default:
            break;
      }
   }

}
