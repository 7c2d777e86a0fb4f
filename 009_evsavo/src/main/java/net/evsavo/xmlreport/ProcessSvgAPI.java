package net.evsavo.xmlreport;

/**
 * Settings for processing a template into an SVG document.
 */
public interface ProcessSvgAPI extends ProcessReportAPI {
}
