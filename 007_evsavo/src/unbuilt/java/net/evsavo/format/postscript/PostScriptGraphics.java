/*
 * Drives the shared Graphics2D renderer onto PostScript output through the xmlgraphics
 * PSDocumentGraphics2D. The constructor sizes the first page from the document's section, in
 * points, and scales all drawing by 1/20, so the renderer can draw in twips. startNewPage closes
 * the current page and takes the size of the next page from the output builder's current section.
 * finishDocument finishes the PostScript stream, and writeCommand passes raw lines straight to the
 * generator.
 */
package net.evsavo.format.postscript;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSection;
import net.evsavo.format.graphics2D.Graphics2DRenderer;
import net.evsavo.util.Units;
import net.evsavo.xmlreport.ProcessPostScript;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.PSDocumentGraphics2D;

/**
 * Renderer for PostScript.<br>
 * <p>Methods used to create a report in PostScript format.
 */
public class PostScriptGraphics extends Graphics2DRenderer {

    private ProcessPostScript processor;
    private ElementSection section;

    public PostScriptGraphics(Document wrDoc, OutputStream out, ProcessPostScript process) throws IOException {
        super(wrDoc, process);

        this.processor = process;
        this.section = wrDoc.getHeader().getSection();
        // Page sizes are truncated to whole points; a 12240-twip width gives 612 points.
        int width = (int)Units.twipsToPoints(section.getPageWidth().getValue());
        int height = (int)Units.twipsToPoints(section.getPageHeight().getValue());
        // Passing false as the first argument selects textAsShapes off in PSDocumentGraphics2D, so
        // glyphs are not converted to outlines.
        PostScriptPageGraphics psGraphics = new PostScriptPageGraphics(false, out, width, height);
        psGraphics.setGraphicContext(new GraphicContext());
        graphics = psGraphics;

        // One twip is 1/20 point, so after this transform a 20-unit line in renderer coordinates
        // is 1 point on the page.
        float scaleTwipsToPoints = 1f / 20f;
        AffineTransform scaleToEmus = AffineTransform.getScaleInstance(scaleTwipsToPoints, scaleTwipsToPoints);
        graphics.transform(scaleToEmus);

        // set a reasonable hints here
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Fractional metrics keep text widths close to the scaled values instead of rounding each
        // glyph advance.
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Subclass that exists to reach the width and height fields PSDocumentGraphics2D keeps for the
     * page, which setPageSize overwrites directly.
     */
    private class PostScriptPageGraphics extends PSDocumentGraphics2D {
        public PostScriptPageGraphics(PSDocumentGraphics2D psDocumentGraphics2D) { super(psDocumentGraphics2D); }
        public PostScriptPageGraphics(boolean textAsShapes, OutputStream outputStream, int width, int height) throws IOException {
            super(textAsShapes, outputStream, width, height); }
        public PostScriptPageGraphics(boolean textAsShapes) { super(textAsShapes); }
        public void setPageSize(int width, int height) {
            this.width = width; this.height = height; }
    }

    @Override
    public void finishDocument() throws IOException {
        ((PSDocumentGraphics2D)graphics).finish();
    }

    @Override
    public void startNewPage() throws IOException {
        // The cast assumes graphics is still the instance made in the constructor.
        PostScriptPageGraphics psGraphics = (PostScriptPageGraphics)graphics;
        psGraphics.nextPage();
        // need to set the new page's size
        PostScriptOutputBuilder builder = (PostScriptOutputBuilder)outputBuilder;
        section = builder.getCurrentSection();
        int width = (int)Units.twipsToPoints(section.getPageWidth().getValue());
        int height = (int)Units.twipsToPoints(section.getPageHeight().getValue());
        // The size is set after nextPage so it describes the page that follows, not the one just
        // closed.
        psGraphics.setPageSize(width, height);
    }

    /**
     * Writes the command as one line into the PostScript stream unchanged, bypassing the drawing
     * and transform state.
     */
    public void writeCommand(String command) throws IOException {
        ((PSDocumentGraphics2D)graphics).getPSGenerator().writeln(command);
    }
}
