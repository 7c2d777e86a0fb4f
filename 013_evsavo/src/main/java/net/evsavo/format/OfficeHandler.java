package net.evsavo.format;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A parser of an Office OpenXML (.docx, .pptx, .xlsx) template: the document it builds, the report
 * it builds it for, and that report's properties.
 */
public interface OfficeHandler {

    /**
     * @return the document being built from the template.
     */
    Document getDocument();

    /**
     * @return the report being processed, or null when the parser has none.
     */
    ProcessReport getReport();

    /**
     * @return the report properties for this report.
     */
    ReportProperties getReportProperties();
}
