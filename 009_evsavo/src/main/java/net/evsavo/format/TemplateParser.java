package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * load comes before getDocument, which returns the Document the parse created; finish cleans up
 * afterwards.
 */
public interface TemplateParser
{
    int FLAG_NONE = 0;
    
    /**
     * Bit flag. Flags combine with bitwise OR, and FLAG_NONE sets no bits.
     */
    int FLAG_ALT  = (1 << 0);

    /**
     * Cleans up.
     */
    void finish();
    
    /**
     * Returns the Document instance created by the parse.
     * @return The Document instance.
     */
    Document getDocument();
    
    /**
     * Sets the report the parser works for.
     * @param report A report instance.
     */
    void setReport(ProcessReport report);

    /**
     * Loads a template from a stream and parses it.
     * @param stream A stream.
     * @throws TemplateParseException if a problem.
     * @throws IOException if a problem.
     */
    void load(InputStream stream) throws TemplateParseException, IOException;
    
}
