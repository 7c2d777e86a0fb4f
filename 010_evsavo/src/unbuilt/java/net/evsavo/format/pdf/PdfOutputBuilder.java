package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessPdf;

/**
 * A PDF output.
 */
public class PdfOutputBuilder extends PageOutputBuilder {
    /**
     * Create a PdfOutputBuilder for PDF outputs.
     *
     * @param rtfDoc  the Document the outputs will go to.
     * @param file    the stream (file) to output to.
     * @param process the gateway between this process and the report engine.
     * @throws java.io.IOException                                   an I/O error occurred.
     * @throws net.evsavo.env.OutputLimitationException            the limitations of the license or output engine
     *                                                             were exceeded.
     * @throws net.evsavo.env.xml.TinyException     a problem parsing the report document.
     * @throws net.evsavo.format.TemplateParseException an error in the template.
     */
    public PdfOutputBuilder(final Document rtfDoc, OutputStream file, final ProcessPdf process)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // The superclass receives an iTextOutputBuilder built from the same document, stream and
        // process.
        super(rtfDoc, process, new iTextOutputBuilder(rtfDoc, file, process));
    }


    /**
     * Adds a hyphen at the point in the text where this element resides.
     *
     * @param elem the symbol to add to the PDF.
     * @throws java.io.IOException         an I/O error occurred.
     * @throws OutputLimitationException the limitations of the license or output engine were exceeded.
     */
    @Override
    public void visitSymbol(final ElementSymbol elem) throws IOException,
            OutputLimitationException {
        // Type 1 prints a hyphen only when visible, type 2 always does, and every other type
        // prints nothing.
        switch (elem.getSymbolType()) {
            case 1:
                if (!elem.isVisible())
                    break;
            // else fall through and treat it like a normal hyphen

            case 2:
                // The hyphen is emitted as a one-character text element through visitText, so it
                // follows the normal text path.
                final ElementText text2 = new ElementText(elem);
                text2.setText("-");
                visitText(text2);
                break;

            default:
                break;
        }
    }

}
