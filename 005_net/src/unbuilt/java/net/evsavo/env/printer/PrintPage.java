/*
 * Holds the drawables of one printed page in numbered layers and paints them layer by layer. The
 * TreeMap keeps layers in ascending key order, so lower layers are painted first and lie under
 * higher ones; layer 0 always exists and takes addDrawable calls. Sizes are given in twentieths of
 * a PageFormat unit (1/72 inch): the constructor divides them by 20, and print scales the graphics
 * by 0.05 so drawables keep painting in the larger units.
 */
package net.evsavo.env.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.ElementDeque;
import net.evsavo.format.printer.PageDimensions;

public final class PrintPage implements Printable
    {
    private TreeMap drawablesByLayer;
    private PageFormat pageFormat;
    private PrintJob job;

    public PrintPage(PrintJob job, PageDimensions pageDims)
        {
        drawablesByLayer = new TreeMap();
        drawablesByLayer.put(new Integer(0),new ElementDeque());
        pageFormat = new PageFormat();
        this.job     = job;

        // For example, a page width of 12240 becomes a paper width of 612.
        setPaperSize(pageDims.getWidth()/20.0f, pageDims.getHeight()/20.0f);
        }

    public void addDrawable(Paintable drawable)
        {
        ElementDeque drawables = (ElementDeque) drawablesByLayer.get(new Integer(0));
        drawables.pushLast(drawable);
        }

    public void addDrawableToLayer(Paintable drawable, int layer)
        {
        Integer layerKey = new Integer(layer);
        // A layer is created the first time its number is used; negative numbers sort before layer
        // 0.
        if ( !drawablesByLayer.containsKey(layerKey) )
            drawablesByLayer.put(layerKey, new ElementDeque());

        ElementDeque drawables = (ElementDeque) drawablesByLayer.get(layerKey);
        drawables.pushLast(drawable);
        }

    public int getPageHeight()
        {
        // Converts the height back to the twentieths used by drawables.
        return (int) (20 * pageFormat.getHeight());
        }

    public void setPaperSize(float pageWidth, float pageHeight)
        {
        Paper paper = new Paper();
        paper.setSize(pageWidth,pageHeight);
        pageFormat.setPaper(paper);
        }

    public int print(Graphics g, PageFormat pageFormat, int pageNumber) throws java.awt.print.PrinterException
        {
        // Any index below the job's page count paints this page's drawables, so the index does not
        // choose the content; the job gives each index its own PrintPage.
        if ( pageNumber < job.getNumberOfPages() )
            {
            Graphics2D g2d = (Graphics2D)g;

            g2d.scale(0.05d,0.05d);
            // The clip is set after scaling, so its rectangle is in the scaled units and covers
            // the whole paper.
            g2d.setClip(0,0,(int) (20*pageFormat.getWidth()),(int)(20*pageFormat.getHeight()));

            paintAll(g2d);

            return Printable.PAGE_EXISTS;
            }
        else
            {
            return Printable.NO_SUCH_PAGE;
            }

        }

    public void paintAll(Graphics2D g)
        {
        Iterator iter = drawablesByLayer.entrySet().iterator();

        while( iter.hasNext() )
            {
            ElementDeque drawables = (ElementDeque) ((Map.Entry) iter.next()).getValue();

            for(Iterator iter2 = drawables.iterator(); iter2.hasNext();)
                {
                Paintable drawable = (Paintable) iter2.next();
                drawable.paint(g);
                }
            }
        }

    public PageFormat getPageFormat()
        {
        return pageFormat;
        }
    }
