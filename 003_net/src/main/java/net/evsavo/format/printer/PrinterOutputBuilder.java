/*
 * Sets up printed report output by giving the shared report builder a new PrinterPageWriter for
 * the same document and printer API, and rejects Android.
 */
package net.evsavo.format.printer;

import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.xmlreport.ProcessPrinterAPI;

public class PrinterOutputBuilder extends AbstractReportBuilder {

    public PrinterOutputBuilder(Document doc, ProcessPrinterAPI api)
            throws IOException, OutputLimitationException, TinyException {
        super(doc, api, new PrinterPageWriter(doc, api));

        // super must come first, so the writer, which makes the same Android check itself, is
        // built before this line runs.
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
    }
}
