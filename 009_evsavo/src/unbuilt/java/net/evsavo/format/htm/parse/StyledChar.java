/*
 * Character element that records which HTML element styles it. One constructor starts a fresh
 * character with both font sizes set to DEFAULT_LEVEL. The other copies an existing ElementChar
 * through the parent's copy constructor and keeps a reference to it as source. toString extends
 * the parent's text with the level.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

/**
 * Represents a styled char.
 */
public class StyledChar extends ElementChar {

	public static int DEFAULT_LEVEL = 20;

	/**
	 * The HTML element that is the style level.
	 */
	private HtmlElement2 level;

	/**
	 * The source character.
	 */
	private ElementChar source;

	/**
	 * Initializes a new instance of the <code>StyledChar</code> class.
	 * @param para a <code>ElementPara</code> that represents the owner.
	 * @param level an <code>HtmlElement2</code> that represents the style level.
	 */
	public StyledChar(ElementPara para, HtmlElement2 level) {
		super();
		// Both font sizes start at DEFAULT_LEVEL, which is 20.
		this.setFontSize(Integer.valueOf(DEFAULT_LEVEL));
		this.setComplexFontSize(Integer.valueOf(DEFAULT_LEVEL));

		this.setLevel(level);
	}

	public StyledChar(ElementChar copy, HtmlElement2 level) {
		super(copy);
		this.setLevel(level);
		// source stays null for a character made by the other constructor.
		this.setSource(copy);
	}

	/**
	 * Sets the style level using an HTML element.
	 * @param level an <code>HtmlElement2</code> to associate with the char.
	 */
	public void setLevel(HtmlElement2 level) {
		this.level = level;
	}

	/**
	 * Gets the style level using an HTML element.
	 * @return an <code>HtmlElement2</code> associated with the char.
	 */
	public HtmlElement2 getLevel() {
		return this.level;
	}

	public ElementChar getSource() {
		return this.source;
	}

	public void setSource(ElementChar source) {
		this.source = source;
	}

	/**
	 * Gets the string representation of the object.
	 * @return a <code>String</code> that represents the object.
	 */
	@Override
	public String toString() {
		String result = super.toString();
		if (this.level == null) {
			return result;
		}
		// Drops the last character of the parent's string and closes it again with a brace: a
		// parent string "{x}" becomes "{x, level:N}", where N is level.getLevel().
		String trimmed = result.substring(0, result.length() - 1);
		return trimmed + ", level:" + this.level.getLevel() + "}";
	}
}
