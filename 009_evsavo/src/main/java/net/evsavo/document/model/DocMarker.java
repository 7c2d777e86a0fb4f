package net.evsavo.document.model;

/**
 * Marker interface.
 */
interface DocMarker {
}
