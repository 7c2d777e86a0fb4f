package net.evsavo.env.iText;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.io.IOException;

/**
 * Lays out text in a column on a PDF content byte.
 *
 */
public class SimpleColumnText extends ColumnText {

    /**
     * Create a new object of this type.
     * @param pcb the writer
     */

    public SimpleColumnText(PdfContentByte pcb) {
        super (pcb);
    }

    /**
     * Format the next line of text and output pdf for it.
     * @throws java.io.IOException
     */
    public int runColumn() throws IOException {
        int pos = 0;
        try {
            // The status flags from ColumnText.go are returned unchanged.
            pos = super.go();
        } catch (DocumentException e) {
            // Callers see only IOException; the DocumentException is kept as the cause.
            throw new IOException("ColumnText.go", e);
        }
        return pos;
    }

    /**
     * Defined the phrase to parse and print and the column coordinates.
     */
    public void defineColumn(TextPhrase text, float p1, float p2, float p3, float p4, float p5, int alignment) {
        // Arguments pass to setSimpleColumn in the same order, with the phrase as the text.
        super.setSimpleColumn(text, p1, p2, p3, p4, p5, alignment);
    }

}
