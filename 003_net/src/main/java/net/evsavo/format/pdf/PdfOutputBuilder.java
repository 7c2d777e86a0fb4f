package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.xmlreport.ProcessPdfAPI;

/**
 * Interface between the in memory version of the document and a PDF document being outputted.
 */
public class PdfOutputBuilder extends AbstractReportBuilder {


    /**
     * Constructor - all that does is initialize the base class.
     *
     */
    public PdfOutputBuilder(Document docIn, OutputStream os, ProcessPdfAPI api) throws IOException, OutputLimitationException, TinyException {
        // The PDF writer is built here and passed to the base class, so it exists before any visit
        // method runs.
        super(docIn, api, new PdfWriter2(docIn, os, api));
    }


    /**
     * This is called with a symbol. Symbols 1 (when displayed) and 2 are written as "-".
     */
    @Override
    public void visitSymbol(ElementSymbol symbol) throws IOException, OutputLimitationException {
        // Symbol values other than 1 and 2 write nothing.
        switch (symbol.getSymbol()) {
            case 1:
                // Symbol 1 is written only when marked for display; symbol 2 is always written.
                if (!symbol.isDisplay()) {
                    break;
                }
                // fall through
            case 2:
                // The dash goes through the normal character path as a text element built from the
                // symbol.
                ElementText space = new ElementText(symbol);
                space.setText("-");
                visitDisplay(space);
                break;
        }
    }




}
