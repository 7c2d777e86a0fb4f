/*
 * Produces PDF output by giving the PageWriter2 base a PdfWriter built on the same document,
 * stream and API, and it overrides symbol output so that two symbol codes are written as a hyphen
 * through the normal text path. Any other symbol code writes nothing.
 */
package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageWriter2;
import net.evsavo.xmlreport.ProcessPdfAPI;

/**
 * Builds the PDF output for a document.
 */

public class PdfOutputBuilder extends PageWriter2 {

    public PdfOutputBuilder(Document doc, OutputStream os, ProcessPdfAPI api) throws IOException, OutputLimitationException, TinyException {
        super(doc, api, new PdfWriter(doc, os, api));
    }

    @Override
    public void writeSymbol(ElementSymbol elSymbol) throws IOException, OutputLimitationException {
        // Symbol 1 writes a hyphen only when isDisplay() is true, and symbol 2 always writes one.
        // Each hyphen is a new ElementText made from the symbol, so it goes through buildText like
        // ordinary text.
        switch (elSymbol.getSymbol()) {
            case 1:
                if (elSymbol.isDisplay()) {
                    ElementText et = new ElementText(elSymbol);
                    et.setText("-");
                    buildText(et);
                }

                break;
            case 2:
                ElementText t = new ElementText(elSymbol);
                t.setText("-");
                // build this as normal text
                buildText(t);
                return;
            default:
                break;
        }

    }

}
