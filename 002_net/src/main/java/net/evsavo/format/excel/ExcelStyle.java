package net.evsavo.format.excel;

import net.evsavo.env.xml.TinyWriteElement;

/**
 * Represents a style of text in Excel.
 */
public class ExcelStyle extends FontStyle {
	/**
	 * Number format for cells. Default is "".
	 */
	private String numberFormat;

	/**
	 * Horizontal alignment: 1 left, 2 right, 3 justify, 4 center.
	 */
	private int horizontalAlign;

	/**
	 * Vertical alignment: 4 center, 5 top, 6 bottom.
	 */
	private int verticalAlign;

	/**
	 * Index of this style, -1 until it is set.
	 */
	private int styleIndex;

	/**
	 * Name of this style - may be null.
	 */
	private String name;

	/**
	 * Create a new style for Excel
	 *
	 * @param face               font face or null
	 * @param family             font family or null
	 * @param size               size of font in points
	 * @param fontColor          font color or null
	 * @param backColor          background color or null
	 * @param bold               if text in bold
	 * @param italic             if text in italics
	 * @param underline          The type of underlining: 0, 1 (single) or 2 (double).
	 * @param horizontalAlign    Horizontal alignment: 1 left, 2 right, 3 justify, 4 center.
	 * @param verticalAlign      Vertical alignment: 4 center, 5 top, 6 bottom.
	 * @param numberFormat       Number format for cells, or null for "".
	 */
	public ExcelStyle(String numberFormat, int horizontalAlign, int verticalAlign, String face, String family, int size, ExcelColor fontColor, ExcelColor backColor, boolean bold, boolean italic, int underline) {
		// Null face, family and colors go to FontStyle as given; only numberFormat is replaced by
		// "" below.
		super(face, family, size, fontColor, backColor, bold, italic, underline, false, false);
		// A null number format is stored as "", so writeStyleElement can call length() and equals
		// can call numberFormat.equals without null checks.
		this.numberFormat = (numberFormat != null) ? numberFormat : "";
		styleIndex = -1;
		name = null;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
	}

	/**
	 * Create a new, empty style.
	 */
	public ExcelStyle() {
		numberFormat = "";
		styleIndex = -1;
		name = null;
		horizontalAlign = 1; // left
		verticalAlign = 6; // bottom
	}

	/**
	 * Sets the Excel style index of this style.
	 */
	public void setStyleIndex(int styleIndex) {
		this.styleIndex = styleIndex;
	}

	/**
	 * Returns the Excel style index of this style.
	 */
	public int getStyleIndex() {
		return styleIndex;
	}

	/**
	 * Sets the style name - may be null.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Write this style out as a <cf>Style</cf> element.
	 *
	 * @param outerElement - writer.
	 */
	void writeStyle(TinyWriteElement outerElement) {
		// The Style ID is "s" plus the index, e.g. index 3 gives "s3"; if setStyleIndex was never
		// called it is "s-1".
		writeStyleElement("s" + styleIndex, outerElement);
	}

	/**
	 * Writes one SpreadsheetML Style element. Child elements other than Alignment are only added
	 * for parts that differ from the defaults.
	 */
	void writeStyleElement(String styleName, TinyWriteElement outerElement) {
		TinyWriteElement styleEl = outerElement.addElement("Style");
		styleEl.addAttribute2("ss:ID", styleName);
		if (name != null)
			styleEl.addAttribute2("ss:Name", name);
		TinyWriteElement el = styleEl.addElement("Alignment");
		// Text wrapping is always turned on, whatever the alignment.
		el.addAttribute2("ss:WrapText", "1");
		// Codes outside 1-4 add no Horizontal attribute.
		switch (horizontalAlign) {
			case 1:
				el.addAttribute2("ss:Horizontal", "Left");
				break;

			case 2:
				el.addAttribute2("ss:Horizontal", "Right");
				break;

			case 3:
				el.addAttribute2("ss:Horizontal", "Justify");
				break;

			case 4:
				el.addAttribute2("ss:Horizontal", "Center");
				break;
		}

		// Codes outside 4-6 add no Vertical attribute.
		switch (verticalAlign) {
			case 6:
				el.addAttribute2("ss:Vertical", "Bottom");
				break;

			case 5:
				el.addAttribute2("ss:Vertical", "Top");
				break;

			case 4:
				el.addAttribute2("ss:Vertical", "Center");
				break;
		}

		// The Font element is only written when something differs from no face or family, 10
		// points, no color, plain and not underlined. An underline value other than 0, 1 or 2
		// still writes the element but adds no Underline attribute.
		if (face != null || family != null || size != 10 || color != null || bold || italic || underline != 0) {
			el = styleEl.addElement("Font");
			if (face != null)
				el.addAttribute2("ss:FontName", face);
			if (family != null)
				el.addAttribute2("ss:Family", family);
			if (size != 10)
				el.addAttribute2("ss:Size", Integer.toString(size));
			if (color != null)
				el.addAttribute2("ss:Color", color.toString());
			if (bold)
				el.addAttribute2("ss:Bold", "1");
			if (italic)
				el.addAttribute2("ss:Italic", "1");
			if (underline == 1)
				el.addAttribute2("ss:Underline", "Single");
			else if (underline == 2)
				el.addAttribute2("ss:Underline", "Double");
		}

		// The background is written as a solid Interior fill, separate from the Font element.
		if (backColor != null) {
			el = styleEl.addElement("Interior");
			el.addAttribute2("ss:Color", backColor.toString());
			el.addAttribute2("ss:Pattern", "Solid");
		}

		// An empty number format writes no NumberFormat element.
		if (numberFormat.length() > 0) {
			el = styleEl.addElement("NumberFormat");
			el.addAttribute2("ss:Format", numberFormat);
		}
	}

	/**
	 * Two styles are equal if their alignments, names and number formats match and the font style parts are equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ExcelStyle)) {
			return false;
		}

		// styleIndex is not compared, so two styles that differ only in index are equal.
		ExcelStyle other = (ExcelStyle) obj;
		if (horizontalAlign != other.horizontalAlign)
			return false;
		if (verticalAlign != other.verticalAlign)
			return false;
		// Names are compared null-safely; two null names match.
		if (name != null) {
			if (other.name == null)
				return false;
			if (!name.equals(other.name))
				return false;
		} else {
			if (other.name != null)
				return false;
		}
		if (!numberFormat.equals(other.numberFormat))
			return false;

		// The font parts are compared by FontStyle.
		return super.equals(obj);
	}

	/**
	 * Generates a hash code for this style.
	 */
	public int hashCode() {
		// XOR of alignments, face, family, size and flags. Index, colors, name and number format
		// do not enter the hash.
		return horizontalAlign ^ verticalAlign ^ (face == null ? 0 : face.hashCode()) ^ (family == null ? 0 : family.hashCode()) ^
				size ^ (bold ? 1 : 0) ^ (italic ? 1 : 0) ^ underline;
	}

}
