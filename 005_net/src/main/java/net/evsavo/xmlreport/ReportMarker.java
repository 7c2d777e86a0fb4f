package net.evsavo.xmlreport;

/** Empty marker interface. */
public interface ReportMarker {

}
