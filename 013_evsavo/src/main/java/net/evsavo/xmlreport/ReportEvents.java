package net.evsavo.xmlreport;

/**
 * The events that a processing context reports (see net.evsavo.report.data.ProcessingContext).
 */
public interface ReportEvents {
}
