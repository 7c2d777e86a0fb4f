/*
 * Tracks which page and section a Graphics2D renderer is drawing while AbstractReportBuilder walks
 * the report. A section element met during the walk becomes pending and turns current only at the
 * next startNewPage, so the page already being drawn keeps its section. pageIndex counts the page
 * breaks that have completed.
 */
package net.evsavo.format.graphics2D;

import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.xmlreport.ProcessGraphics2D;

/**
 * Lays out the report page by page for a {@link Graphics2DRenderer}, and keeps the index and section
 * of the page being drawn.
 */
public abstract class Graphics2DOutputBuilder extends AbstractReportBuilder {

    /**
     * The renderer that draws the pages.
     */
    protected Graphics2DRenderer renderer;

    /**
     * Index of the page being drawn, from 0.
     */
    public int pageIndex;

    /**
     * The section of the page being drawn, and the section that starts with the next page.
     */
    private ElementSection currentSection;
    /**
     * Null when no section change is waiting; visitSection sets it and startNewPage clears it.
     */
    private ElementSection pendingSection;

    /**
     * @param wrDoc    the report to lay out.
     * @param process  the process that renders the report.
     * @param renderer the renderer that draws the pages.
     */
    public Graphics2DOutputBuilder(Document wrDoc, ProcessGraphics2D process, Graphics2DRenderer renderer)
            throws IOException, OutputLimitationException, TinyException {
        super(wrDoc, process, renderer);
        // Kept with its own type so that subclasses can call methods of Graphics2DRenderer.
        this.renderer = renderer;
        // The first page uses the section from the document header until a section element is
        // visited.
        currentSection = wrDoc.getHeader().getSection();
    }

    /**
     * @return the section of the page being drawn.
     */
    public ElementSection getCurrentSection() {
        return currentSection;
    }

    @Override
    public void visitSection(ElementSection element) throws IOException, OutputLimitationException, TinyException {
        // The section takes effect with the next page, as in AbstractReportBuilder.
        pendingSection = element;
        super.visitSection(element);
    }

    /**
     * The renderer writes the page it has drawn and sets up the next one while this runs, so the next
     * page's section is set before and its index after.
     */
    @Override
    public void startNewPage(boolean nextPage, boolean drawBorder) throws IOException, OutputLimitationException, TinyException {
        // Only the last section visited before a break applies. For example, if two section
        // elements fall on one page, the second becomes current.
        if (pendingSection != null) {
            currentSection = pendingSection;
            pendingSection = null;
        }
        super.startNewPage(nextPage, drawBorder);
        // Counting up after the superclass call means pageIndex still names the finished page
        // while the next one is set up, for example 0 during the first break and 1 after it. If
        // the superclass throws, the count does not move.
        pageIndex++;
    }
}
