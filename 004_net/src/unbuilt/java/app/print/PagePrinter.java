/*
 * Collects Drawable objects for one page in insertion order and replays them when the Java print
 * system calls print. A PageFormat holds the paper size, margins and orientation. getLastDrawer
 * finds the newest text run among the drawers. Drawer coordinates are in twentieths of a point and
 * are scaled down at print time.
 */
package app.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.LinkedList;

public final class PagePrinter implements Printable {
    private ReportPrinter report;
    private boolean ended = false;
    private LinkedList drawers = new LinkedList();
    private PageFormat pageFormat = new PageFormat();
    
    /** Constructor
     */
    public PagePrinter(ReportPrinter reportPrinter) {
        report = reportPrinter;
    }
    public PagePrinter(ReportPrinter reportp, Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        report = reportp;
        setPaperSize(pageSize);
        setMargins(marginLeft, marginRight, marginTop, marginBottom);
    }
    
    public void addDrawer(Drawable drawer) throws Exception {
        if (ended) {
            throw new Exception("Cannot append drawer to ended page.");
        } else {
            drawers.addLast(drawer);
        }
    }
    
    public void drawAll(Graphics2D g2d) {
        Drawable drawable = null;
        for (int i = 0; i < drawers.size(); i++) {
            drawable = (Drawable)drawers.get(i);
            drawable.draw(g2d);
        }
    }
    
    public void end() {
    }
    
    public int getDrawerCount() {
        return drawers.size();
    }
    
    /**
     * Scans from the newest drawer backward and returns the first TextRunDrawer, or null when
     * there is none.
     */
    public TextRunDrawer getLastDrawer() {
        for (int i = drawers.size() - 1; i >= 0; i--) {
            if (drawers.get(i) instanceof TextRunDrawer) {
                return (TextRunDrawer)drawers.get(i);
            }
        }
        return null;
    }

    public int print(Graphics g, PageFormat format, int page) throws PrinterException {
        // Every page index below the report's page count draws the same drawer list.
        if (page < report.getNumberOfPages()) {
            Graphics2D graphics = (Graphics2D)g;
            // Scaling by 0.05 turns drawer units into points. The clip is given in the unscaled
            // units, so a 612 point wide page clips at 12240.
            graphics.scale(0.05, 0.05);
            graphics.setClip(
                    0, 
                    0,
                    (int)(format.getWidth() * 20),
                    (int)(format.getHeight() * 20));
            
            drawAll(graphics);
            
            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }
    
    /**
     * @return Returns the pageFormat.
     */
    public PageFormat getPageFormat() {
        return pageFormat;
    }
    public double getPageHeight() {
        return pageFormat.getHeight();
    }
    
    public void setOrientation(int orient) {
        // 0 selects landscape, and any other value selects portrait.
        if (orient == 0)
            pageFormat.setOrientation(PageFormat.LANDSCAPE);      
        else
            pageFormat.setOrientation(PageFormat.PORTRAIT);
    }
    
    public void setPaperSize(Rectangle size) {
        Paper p = new Paper();
        p.setSize(size.width, size.height);
        pageFormat.setPaper(p);
    }
    
    public void setMargins(float left, float right, float top, float bottom) {
        Paper p = pageFormat.getPaper();
        // Margins are worked out from the current page width and height, so the paper size must be
        // set first, as the constructor does. 612 by 792 with 36 on each side gives a 540 by 720
        // area at (36,36).
        p.setImageableArea(left,top, pageFormat.getWidth()-left-right, pageFormat.getHeight()-top-bottom);
        pageFormat.setPaper(p);
    }
}
