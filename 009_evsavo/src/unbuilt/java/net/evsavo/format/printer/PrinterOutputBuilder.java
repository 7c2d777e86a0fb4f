/*
 * Wires a Document and the printer settings into the shared page-layout builder, with
 * PrinterPageOutput as the renderer that receives each page.
 */
package net.evsavo.format.printer;

import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.xmlreport.ProcessPrinterAPI;

/**
 * Implementation of PageOutputBuilder for printer output.
 */
public class PrinterOutputBuilder extends PageOutputBuilder {


    /**
     * The renderer is built inside the super call, before the Android check here runs; its own
     * constructor makes the same check, so on Android the exception comes from there.
     */
    public PrinterOutputBuilder(Document document, ProcessPrinterAPI api) throws IOException, OutputLimitationException, TinyException {
        super(document, api, new PrinterPageOutput(document, api));
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
    }


}
