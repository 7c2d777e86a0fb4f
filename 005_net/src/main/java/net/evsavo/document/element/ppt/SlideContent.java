package net.evsavo.document.element.ppt;

/**
 * Marker interface for slide parts.
 */
public interface SlideContent {
}
