package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.SubDocument;
import net.evsavo.env.iText.ITextOutputBuilder;
import net.evsavo.format.DocumentLayoutBuilder;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.xmlreport.ProcessPdfAPI;

/**
 * Main class for building the output and all of the work done in PDF. 
 * 
 */
public class PdfOutputBuilder extends DocumentLayoutBuilder
{
    /**
     * Constructor.
     *
     * @param document the report being processed.
     * @param nsOutStream output stream to write to.
     * @param API ProcessPdfAPI object we are associated with
     * @throws java.io.IOException 
     * @throws OutputLimitationException 
     */
    public PdfOutputBuilder(SubDocument document, OutputStream nsOutStream, ProcessPdfAPI API) throws IOException, OutputLimitationException
    {
    	// The iText writer gets the same document, stream and API. This class adds nothing beyond
    	// choosing that writer for the base layout builder.
    	super(document, API, new ITextOutputBuilder(document, nsOutStream, API));
    }
}
