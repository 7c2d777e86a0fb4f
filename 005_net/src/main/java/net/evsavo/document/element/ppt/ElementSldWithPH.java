/*
 * Slide part whose shape tree can be searched for a placeholder by type and index, preferring an
 * exact match over a partial one.
 */
package net.evsavo.document.element.ppt;

import java.util.ListIterator;

abstract public class ElementSldWithPH extends ElementSld {

	/**
	 * Returns the shape matching both placeholder type and index, else the last shape matching either.
	 */
	public ShapeTreeElementNonTable getPlaceholder(String placeholderType, String placeholderIndex) {
		if (placeholderType == null && placeholderIndex == null)
			return null;

		// A missing value becomes an empty string so equals can be called on it; that side then
		// matches only shapes whose value is also "".
		if (placeholderType == null)
			placeholderType = "";
		else if (placeholderIndex == null)
			placeholderIndex = "";

		ShapeTreeElementNonTable nearMatch = null;
		ListIterator tree = getShapeTreeInstance().getShapes().listIterator();
		while (tree.hasNext()) {
			Object nextElement = tree.next();
			// Nested shape trees and graphic frames carry no placeholder data and are skipped;
			// every other entry must be a ShapeTreeElementNonTable.
			if (nextElement instanceof ElementShapeTree || nextElement instanceof GraphicFrame)
				continue;
			ShapeTreeElementNonTable  shape = (ShapeTreeElementNonTable) nextElement;
			if (!placeholderIndex.equals(shape.getPHidx()) && !placeholderType.equals(shape.getPHtype()))
				continue;

			if (placeholderIndex.equals(shape.getPHidx()) && placeholderType.equals(shape.getPHtype()))
				return shape;

			// For example, a search for type "body", index "1" over shapes (body,2) and then
			// (title,1) finds two partial matches, so the later one, (title,1), is returned.
			nearMatch = shape;
		}
		return nearMatch;
	}

}
