package net.evsavo.format.htm.parse;

import java.awt.Color;

/**
 * Classes that implement this interface have a color.
 */
interface HasColor {

	/**
	 * Gets the color.
	 * @return a <code>Color</code> associated with the object.
	 */
	Color getColor();
}
