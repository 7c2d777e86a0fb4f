package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.GraphicsState;
import net.evsavo.xmlreport.ProcessPdfAPI;

/**
 * PdfOutputBuilder creates a PDF file from a <code>Document</code>.
 */
public class PdfOutputBuilder extends GraphicsState {

    /**
     * Instantiates an instance of this output builder and defines an output stream to receive the results of
     * this conversion. The onus is upon the caller to provide an output stream which can be written to.
     *
     * @param doc The
     * {@link net.evsavo.document.Document} instance to write.
     * @param os An open
     * {@link java.io.OutputStream} to receive the results of conversion.
     * @param api PDF processing API.
     *
     * @throws java.io.IOException on an I/O error.
     * @throws OutputLimitationException report exceeded the OS's output size limitation and failed to generate.
     */
    public PdfOutputBuilder(Document doc, OutputStream os, ProcessPdfAPI api) throws IOException, OutputLimitationException {
        // The writer is created from the same document, stream and api that are passed to the
        // superclass.
        super(doc, api, new PdfDocumentWriter(doc, os, api));
    }

    /**
     * Render/process a special character.
     * @param charz value to render.
     * @throws java.io.IOException on an I/O error.
     * @throws OutputLimitationException report exceeded the OS's output size limitation and failed to generate.
     */
    @Override
    public void renderSymbol(ElementSymbol charz) throws IOException, OutputLimitationException {
        // Symbol 2 always draws "-", whatever isDisplay says. Any other symbol value draws nothing
        // here.
        switch (charz.getSymbol()) {
        case 1:
            // only draw hyphens that are displayed
            if (charz.isDisplay()) {
                // A text element is built from the symbol element and its text is set to "-"
                // before rendering.
                ElementText et = new ElementText(charz);
                et.setText("-");
                renderText(et);
            }
            break;
        case 2:
            ElementText et = new ElementText(charz);
            et.setText("-");
            renderText(et);
            break;
        }
    }

}
