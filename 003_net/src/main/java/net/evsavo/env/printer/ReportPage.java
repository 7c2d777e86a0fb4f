/*
 * Holds one printable page as layers of Paintable elements kept in a TreeMap by integer key.
 * Layers are painted in ascending key order, and elements within a layer in the order they were
 * appended. Page sizes arrive in twentieths of a point and are divided by 20 for the PageFormat.
 * print scales the graphics by 0.05, so elements paint in those same twentieth units, clipped to
 * the page. Whether a page index exists is decided by the owning ReportPrintJob.
 */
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
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.printer.PageLayout;

/**
 * Report page metadata.  This holds the layers that make up one page.
 *
 */
public final class ReportPage
    implements Printable
{

    /**
     * The page elements by layer key; layers are painted in ascending key order.
     */
    private TreeMap layers = new TreeMap();

    /**
     * The format of the page (size and orientation).
     */
    private PageFormat pageFormat;

    private ReportPrintJob job;


    public ReportPage(ReportPrintJob job, PageLayout pageSetup)
    {
        // Layer 0 exists from the start, so addShape can append to it without a check.
        layers.put(new Integer(0), new ListWrapper());
        pageFormat = new PageFormat();
        this.job = job;
        // Sizes are converted to points; for example, 12240 / 20 gives 612.
        setPaperSize(pageSetup.getPaperWidth()/20.0F, pageSetup.getPaperHeight()/20.0F);

    }

    public void addShape(Paintable element)
    {
        ((ListWrapper)layers.get(new Integer(0))).append(element);
    }

    /**
    * Add an element to the layer with the given key.
    */
    public void addShapeToLayer(Paintable element, int degree)
    {
        final Integer deg = new Integer(degree);
        if (!layers.containsKey(deg))
            layers.put(deg, new ListWrapper());
        ((ListWrapper)layers.get(deg)).append(element);
    }

    public int getPageHeight()
    {
        // The page height is converted back to twentieths, so 612 points gives 12240.
        return (int) (pageFormat.getHeight() * 20);
    }

    public void setPaperSize(float width, float height)
    {
        Paper paper = new Paper();
        paper.setSize(width, height);
        pageFormat.setPaper(paper);
    }

    public void addBackground(Document report, ElementSection section, int index)
        throws IOException
    {
        // The section must have a background whose picture index refers to a picture in the
        // document header.
        DocHeader.PictData pict = report.getHeader().getPicture(section.getBackground().getPicInd().intValue());
        BufferedImage image = ImageHandler.bitmapToImage(pict.getData(), pict.getBitmapType());
        int width = image.getWidth() * 20;
        int height = image.getHeight() * 20;
        int xd;
        int yd;
        int w;
        int h;
        // A landscape image is scaled to fill the paper height, and any other to fill the paper
        // width. For example, a 200×100-pixel image gives 4000×2000; with a paper height of 15840
        // the scale is 7.92, giving w = 31680 and h = 15840.
        if (height < width){
            float scale = section.getPaperHeight().getValue()/(float)(image.getHeight() * 20);
            w = (int) (width * scale);
            h = (int) (height * scale);
        }else{
            float scale = section.getPaperWidth().getValue()/(float)(image.getWidth() * 20);
            w = (int) (width * scale);
            h = (int) (height * scale);
        }
        // These offsets centre the image on the paper, so any overflow is split evenly and cut by
        // the page clip. With w = 31680 and a paper width of 12240, xd = -9720.
        xd = (int) (0.0F - (w - section.getPaperWidth().getValue())/2.0F);
        yd = (int) (0.0F - (h - section.getPaperHeight().getValue())/2.0F);
        BitmapImage back = new BitmapImage(pict.getData(), pict.getBitmapType(), xd, yd, h, w, index);
        // The background shares layer 0 with addShape elements and paints in append order. It must
        // therefore be added before them to stay behind.
        addShapeToLayer(new ImageDrawer(back), 0);
    }

    /**
     * Send the page to the printer
     */
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
        throws java.awt.print.PrinterException
    {

        // A page does not know its own index, so any index below the job's page count is reported
        // as existing.
        if (pageIndex >= job.getNumberOfPages())
            return Printable.NO_SUCH_PAGE;

        Graphics2D g2 = (Graphics2D) g;

        // Scaling by 0.05 (one twentieth) lets elements use twentieth-of-a-point coordinates.
        g2.scale(0.05, 0.05);

        // The clip uses the pageFormat passed in by the printer job, which shadows the field.
        g2.setClip(0, 0, (int) (pageFormat.getWidth() * 20),
                (int) (pageFormat.getHeight() * 20));

        paintLayers(g2);

        return Printable.PAGE_EXISTS;
    }

    public void paintLayers(Graphics2D g2)
    {

        Iterator it = layers.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry me = (Map.Entry)it.next();
            Iterator it2 = ((ListWrapper)me.getValue()).iterator();

            while (it2.hasNext()) {
                Paintable elem = (Paintable)it2.next();
                elem.paint(g2);
            }
        }
    }

    public PageFormat getPageFormat()
    {
        return pageFormat;
    }
}
