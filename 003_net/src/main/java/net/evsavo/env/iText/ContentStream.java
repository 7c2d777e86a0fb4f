/*
 * Adapts iText's ColumnText to a two-step text call. writeChunks hands a Phrase and a rectangle to
 * setSimpleColumn, and endText runs go() to draw them onto the PdfContentByte given at
 * construction, so for each line the two calls must come in that order.
 */
package net.evsavo.env.iText;

import java.io.IOException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

/**
 * Writes runs of text onto a page's content: the chunks of a line are laid into a one-line box
 * with the alignment and run direction set before.
 */
public class ContentStream extends ColumnText {

    public ContentStream(PdfContentByte content) {
        super(content);
    }

    /**
     * Lays the chunks into the box from (llx, lly) to (urx, ury) with the given leading and
     * alignment; endText() draws them.
     */
    public void writeChunks(Phrase chunks, float llx, float lly, float urx, float ury, float leading, int alignment) {
        setSimpleColumn(chunks, llx, lly, urx, ury, leading, alignment);
    }

    /**
     * Draws the chunks laid out by writeChunks.
     */
    public void endText() throws IOException {
        try {
            go();
        } catch (DocumentException e) {
            // The DocumentException stays attached as the cause, so callers that handle only
            // IOException still see the iText failure.
            throw new IOException(e.getMessage(), e);
        }
    }
}
