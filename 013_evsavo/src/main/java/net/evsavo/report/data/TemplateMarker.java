package net.evsavo.report.data;

/**
 * Marker interface.
 */
interface TemplateMarker {
}
