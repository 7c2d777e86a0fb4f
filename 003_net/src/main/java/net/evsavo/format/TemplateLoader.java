/*
 * Reads a template from an input stream into a Document and takes the ProcessReport it is used
 * with.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

public interface TemplateLoader {
    void load(InputStream in) throws TemplateParseException, IOException;
    Document getDocument();
    void setReport(ProcessReport process);
}
