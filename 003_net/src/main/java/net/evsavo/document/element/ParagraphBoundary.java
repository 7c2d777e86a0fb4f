package net.evsavo.document.element;

/**
 * Marks an element that ends the paragraph it stands in (a page, column or cell break).
 */
public interface ParagraphBoundary {
}
