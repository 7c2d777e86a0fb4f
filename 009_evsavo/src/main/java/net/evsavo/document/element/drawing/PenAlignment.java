package net.evsavo.document.element.drawing;

/**
 * Where a shape's outline is drawn relative to its path (DrawingML ST_PenAlignment): centered on
 * the path, or inside it.
 */
public enum PenAlignment {
    ctr,
    in
}
