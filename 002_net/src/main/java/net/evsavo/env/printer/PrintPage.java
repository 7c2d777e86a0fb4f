package net.evsavo.env.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.evsavo.format.printer.PageLayout;

/**
 * One page of drawables grouped into numbered layers. Layers draw in ascending number and each
 * layer in insertion order.
 */
public final class PrintPage implements Printable
{
    // A map of our layers.  The layers are sorted, and the key is an integer representing the layer number.
    private TreeMap layers;

    // The print job this page belongs to
    private PrintJob printJob;

    // The page format
    private PageFormat pageFormat;

    /**
     * Initialize the page.
     *
     * @param pj     The print job this page belongs to.
     * @param layout The layout that gives the paper size.
     */
    public PrintPage(PrintJob pj, PageLayout layout)
    {
        layers = new TreeMap();
        // Layer 0 always exists, so addDrawable can append without a check.
        layers.put(new Integer(0), new LinkedList());
        pageFormat = new PageFormat();
        printJob = pj;
        // Layout sizes are in twentieths of a point, while Paper takes points: 12240 becomes 612.
        setPageSize(layout.getPaperWidth() / 20.0f, layout.getPaperHeight() / 20.0f);
    }

    /**
     * Add a Drawable to the page layer 0.
     *
     * @param d The new drawable to add
     */
    public void addDrawable(Drawable d)
    {
        LinkedList layer = (LinkedList)layers.get(new Integer(0));
        layer.addLast(d);
    }

    /**
     * Add a Drawable to the specified page layer.
     *
     * @param d     The new drawable to add
     * @param layer The number of the layer this drawable should be added to
     */
    public void addDrawableToLayer(Drawable d, int layer)
    {
        // Negative layers are allowed and draw before layer 0, because TreeMap keys ascend.
        Integer lay = new Integer(layer);

        if (!layers.containsKey(lay))
        {
            layers.put(lay, new LinkedList());
        }

        LinkedList layerList = (LinkedList)layers.get(lay);
        layerList.addLast(d);
    }

    public int getHeight()
    {
        // Converts points back to twentieths: 792 becomes 15840.
        return ((int)(pageFormat.getHeight() * 20));
    }

    /**
     * Set the size of the page to print.
     *
     * @param width  The page width.
     * @param height The page height.
     */
    public void setPageSize(float width, float height)
    {
        Paper paper = new Paper();

        paper.setSize(width, height);
        pageFormat.setPaper(paper);
    }

    /**
     * This is for the Printable interface.
     *
     * @param graphics   The place to draw this page
     * @param format     The format, which is used to get the page size
     * @param pageNumber The current page number, starting at 0
     *
     * @return Printable.NO_SUCH_PAGE if pageNumber is not less than the number of pages,
     *         otherwise Printable.PAGE_EXISTS
     *
     * @throws java.awt.print.PrinterException
     */
    public int print(Graphics graphics, PageFormat format, int pageNumber) throws java.awt.print.PrinterException
    {
        int retVal;

        // Any index below the job's page count is treated as this page. PrinterJob reaches each
        // page through PrintJob.getPrintable.
        if (pageNumber < printJob.getNumberOfPages())
        {
            retVal = PAGE_EXISTS;

            Graphics2D d = (Graphics2D)graphics;

            // Change the transform so everything has a coordinate system scaled by 1/20 of a point.
            d.scale(.05, .05);

            // Create the clip
            d.setClip(0, 0, (int)(format.getWidth() * 20), (int)(format.getHeight() * 20));

            // Later drawables paint over earlier ones, so layer and insertion order decide
            // overlap.
            drawLayers(d);
        }
        else
        {
            retVal = NO_SUCH_PAGE;
        }

        return retVal;
    }

    /**
     * Draw our list of Drawable objects.
     *
     * @param d where to draw this
     */
    public void drawLayers(Graphics2D d)
    {
        // Get all the entries (which are Map.Entry)
        Set entries = layers.entrySet();
        Iterator iter = entries.iterator();

        while (iter.hasNext())
        {
            // Get the next entry in the layers tree map, and draw the drawables in that layer in order
            Map.Entry entry = (Map.Entry)iter.next();
            LinkedList layerList = (LinkedList)entry.getValue();

            Iterator i = layerList.iterator();

            while (i.hasNext())
            {
                Drawable draw = (Drawable)i.next();

                draw.draw(d);
            }
        }
    }

    /**
     * get the format for the page
     *
     * @return The format for the page
     */
    public PageFormat getPageFormat()
    {
        return pageFormat;
    }
}
