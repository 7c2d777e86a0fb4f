/*
 * Sets up printer output by passing the document, the printer settings and a new PrinterRenderer
 * built from them to the GraphicsState base class.
 */
package net.evsavo.format.printer;

import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.GraphicsState;
import net.evsavo.xmlreport.ProcessPrinterAPI;

public class PrinterOutputBuilder extends GraphicsState {
    public PrinterOutputBuilder(Document doc, ProcessPrinterAPI api) throws IOException, OutputLimitationException {
        super(doc, api, new PrinterRenderer(doc, api));
        // Runs only after super returns, so on Android the renderer's constructor throws the same
        // exception first.
        if (SystemWrapper.isAndroid()) {
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
        }
    }
}
