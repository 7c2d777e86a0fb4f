package net.evsavo.format.printer;

import java.io.IOException;

import net.evsavo.document.SubDocument;
import net.evsavo.format.DocumentLayoutBuilder;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.xmlreport.ProcessPrinterAPI;

/**
 * Main class for building the output and all of the work done in Printer. 
 * 
 */
public class PrinterOutputBuilder extends DocumentLayoutBuilder
{
    /**
     * Constructor.
     *
     * @param document the report being processed.
     * @param API ProcessPrinterAPI object we are associated with
     * @throws java.io.IOException 
     * @throws OutputLimitationException 
     */
    public PrinterOutputBuilder(SubDocument document, ProcessPrinterAPI API) throws IOException, OutputLimitationException
    {
    	// The renderer reads paper size and margins from the document section and creates its
    	// first page before the base constructor runs.
    	super(document, API, new PrinterRenderer(document, API));
    }
}
