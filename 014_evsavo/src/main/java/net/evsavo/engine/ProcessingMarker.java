package net.evsavo.engine;

/** Marker interface. */
interface ProcessingMarker { }
