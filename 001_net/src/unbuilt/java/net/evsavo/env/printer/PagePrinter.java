package net.evsavo.env.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.printer.PrintLayout;

/**
 * Collects drawables per section number and renders all of them for a page.
 */
public final class PagePrinter implements Printable
{
   /**
    * Keys are section numbers in ascending order, so section 0, holding backgrounds, is drawn
    * beneath higher sections. Negative numbers would sort below it.
    */
   private TreeMap elementLists = new TreeMap();
   /**
    * The object representing all the pages that need to be printed.
    */
   private DocumentPages pages;
   private PageFormat pageFormat;

   /**
    * The main constructor.
    *
    * @param pages the pages for the document
    * @param layout the layout information.
    */
   public PagePrinter(DocumentPages pages, PrintLayout layout)
   {
      // Section 0 exists from the start, so addElement without a section always finds a list.
      elementLists.put(new Integer(0), new ElementList());
      pageFormat = new PageFormat();
      this.pages = pages;
      // Layout sizes are in twentieths of a point, and dividing by 20 gives points. For example,
      // 12240 becomes 612.
      setPaperSize(layout.getPageWidth() / 20.0f, layout.getPageHeight() / 20.0f);
   }

   public void addElement(Drawable element)
   {
      ElementList ee = (ElementList) elementLists.get(new Integer(0));
      ee.append(element);
   }

   public void addElement(Drawable element, int sectionNo)
   {
      Integer sectNo = new Integer(sectionNo);

      if(!elementLists.containsKey(sectNo))
         elementLists.put(sectNo, new ElementList());

      ElementList ee = (ElementList) elementLists.get(sectNo);
      ee.append(element);
   }

   public int getPageHeight()
   {
      // Converts points back to twentieths. For example, 792 points give 15840.
      return (int) (pageFormat.getHeight() * 20);
   }

   /**
    * Sets the size of the paper used by the page format.
    *
    * @param width    The width of the paper in <b>points</b> (1/72").
    * @param height   The height of the paper in <b>points</b> (1/72").
    */
   public void setPaperSize(float width, float height)
   {
      Paper p = new Paper();
      p.setSize(width, height);
      pageFormat.setPaper(p);
   }

   public void addBackground(Document doc, ElementSection sec, int pageNo) throws IOException {

      DocHeader.PictData cbPict = doc.getHeader().getPicture(sec.getBackground().getPicInd().intValue());

      BufferedImage image = ImageHandler.bitmapToImage(cbPict.getData(), cbPict.getBitmapType());

      int bufferedWidth = image.getWidth() * 20;
      int bufferedHeight = image.getHeight() * 20;

      int finalWidth;
      int finalHeight;
      // A wide image is scaled to the paper height, otherwise to the paper width, keeping its
      // aspect ratio. The other side may overflow the paper. For example, 100x50 pixels become
      // 2000x1000, and paper height 15840 yields 31680x15840.
      if(bufferedHeight < bufferedWidth){

         float resizeRatio = sec.getPaperHeight().getValue() / (image.getHeight() * 20f);
         finalWidth = (int) (bufferedWidth * resizeRatio);
         finalHeight = (int) (bufferedHeight * resizeRatio);
      }
      else{

         float resizeRatio = sec.getPaperWidth().getValue() / (image.getWidth() * 20f);
         finalWidth = (int) (bufferedWidth * resizeRatio);
         finalHeight = (int) (bufferedHeight * resizeRatio);
      }

      // This centres the image on the paper, and an overflowing side gets a negative offset. For
      // example, 31680 wide on 12240 paper gives x = -9720.
      int backgroundX = (int) (0 - (finalWidth - sec.getPaperWidth().getValue()) / 2f);
      int backgroundY = (int) (0 - (finalHeight - sec.getPaperHeight().getValue()) / 2f);

      BitmapPlacement placement =  new BitmapPlacement(cbPict.getData(),
                                                       cbPict.getBitmapType(),
                                                       backgroundX, backgroundY,
                                                       finalHeight, finalWidth,
                                                       pageNo);


      addElement(new BitmapElement(placement), 0);
   }

   /**
    * Print the specified pageNumber.
    *
    * @param g    the graphics object to render to.
    * @param pf   The page format. Its width and height are in points (1/72").
    * @param pageNumber  the page to print (0..n).
    * @return     0 if the page was rendered, 1 if the page does not exist.
    * @throws java.awt.print.PrinterException if unable to print the specified page.
    * @see java.awt.print.PageFormat
    * @see java.awt.print.Printable#PAGE_EXISTS
    */
   public int print(Graphics g, PageFormat pf, int pageNumber) throws java.awt.print.PrinterException
   {
      // Every page number below the page count draws the same full set of elements.
      if (pageNumber < this.pages.getNumberOfPages())
      {
         Graphics2D g2d = (Graphics2D) g;

         // Scaling by 0.05 lets elements use twentieths of a point. The clip is given in those
         // units, hence the page size times 20.
         g2d.scale(0.05, 0.05);
         g2d.setClip(0, 0, (int)(pf.getWidth()*20), (int)(pf.getHeight()*20));

         drawElements(g2d);
         return Printable.PAGE_EXISTS;
      }

      return Printable.NO_SUCH_PAGE;
   }

   /**
    * Draws all the elements of this page. Assumes the graphics has been initialized to print the page content.
    *
    * @param g the graphics object to render to.
    */
   public void drawElements(Graphics2D g)
   {
      // Sections are drawn in ascending key order and elements in insertion order, so later ones
      // paint over earlier ones.
      Iterator iterator = elementLists.entrySet().iterator();
      while (iterator.hasNext())
      {
         ElementList ee = (ElementList) ((Map.Entry)iterator.next()).getValue();
         Iterator it2 = ee.iterator();
         while (it2.hasNext())
         {
            ((Drawable) it2.next()).draw(g);
         }
      }
   }

   public PageFormat getPageFormat()
   {
      return pageFormat;
   }
}
