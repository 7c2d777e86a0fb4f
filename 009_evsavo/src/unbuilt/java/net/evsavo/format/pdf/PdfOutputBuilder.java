package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.xmlreport.ProcessPdfAPI;

/**
 * This class represents a visitor that renders a document to PDF.
 *
 */
public class PdfOutputBuilder extends PageOutputBuilder
{
    /**
     * Creates a PdfOutputBuilder instance.
     * @param doc            the document instance
     * @param stream            where to send PDF output data
     * @param api           the report builder options
     * @exception IOException if the stream cannot be written.
     */
    public PdfOutputBuilder(Document doc, OutputStream stream, ProcessPdfAPI api)
            throws IOException, OutputLimitationException, TinyException
    {
        super(doc, api, new iTextOutputBuilder(doc, stream, api));
    }

    @Override
    public void visitSymbol(ElementSymbol symbol) throws IOException, OutputLimitationException {
        // Kinds 1 and 2 are both drawn as a plain "-"; kind 1 only when enabled. Any other kind
        // produces no output here.
        switch (symbol.getKind()) {
            case 1:
                if (!symbol.isEnabled())
                    return;
                // The hyphen goes through the normal text path as a new text element built from
                // the symbol.
                ElementText text = new ElementText(symbol);
                text.setText("-");
                enterElement(text);
                break;
            case 2:
                text = new ElementText(symbol);
                text.setText("-");
                enterElement(text);
                break;
        }
    }

}
