package net.evsavo.xmlreport;

/**
 * Marker interface.
 */
public interface ReportMarker {
}
