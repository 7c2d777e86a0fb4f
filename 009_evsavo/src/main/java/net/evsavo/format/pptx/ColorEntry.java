package net.evsavo.format.pptx;

import net.evsavo.document.RgbColor;
import net.evsavo.util.xml.Element2;

/// <summary>
/// A color map entry.
/// </summary>
public class ColorEntry {

	/// <summary>
	/// The color.
	/// </summary>
	public RgbColor color;

	/// <summary>
	/// The color index.
	/// </summary>
	public int index;

	/// <summary>
	/// The color element.
	/// </summary>
	public Element2 element;
}
