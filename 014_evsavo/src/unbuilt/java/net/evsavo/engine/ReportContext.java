package net.evsavo.engine;

import java.util.Locale;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Provides runtime information to processing handlers.
 */
public interface ReportContext {
    Document getDocument();

    DocBody getBody();

    DocHeader getHeader();

    ProcessReport getReport();

    /**
     * Taken from the report, else the document's default language, else the JVM default.
     */
    Locale getLocale();
}
