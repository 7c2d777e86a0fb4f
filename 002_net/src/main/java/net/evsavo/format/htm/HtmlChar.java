package net.evsavo.format.htm;

import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;

/** This class extends ElementChar so that characters also hold their HTML creator tag and the
 * character that came before them when they were created.
 */
public class HtmlChar extends ElementChar {
	private HtmlTag creatorTag;
	/**
	 * Set by the copy constructor to the source character; null for characters built from a
	 * paragraph.
	 */
	private ElementChar prevChar;

	public HtmlChar(ElementPara par, HtmlTag method) {
		super(par);
		this.setCreatorTag(method);
	}

	/** Constructs a new HtmlChar having the same attributes as ec, except also
	knowing the HTML method that created it as well as the previous character
	that came before it.
	@param ec  The character to be copied, so the new HtmlChar is the same, only
	with the added features that this class manages.
	@param method  The HtmlTag that created this character in the first place.
	*/
	public HtmlChar(ElementChar ec, HtmlTag method) {
		super(ec);
		this.setCreatorTag(method);
		// prevChar is the source character itself, so findPrevChar returns the character this one
		// was copied from.
		this.setPrevChar(ec);
	}

	public void setCreatorTag(HtmlTag creatorTag) {
		this.creatorTag = creatorTag;
	}
	
	public HtmlTag getCreatorTag() {
		return creatorTag;
	}
	
	public ElementChar getPrevChar() {
		return prevChar;
	}
	
	public void setPrevChar(ElementChar prevChar) {
		this.prevChar = prevChar;
	}
	
	public String toString() {
		String result = super.toString();
		if (creatorTag == null)
			return result;
		// Drops the last character of the base text, then appends the creator tag's level and a
		// closing brace.
		result = result.substring(0, result.length() - 1);
		result += ", level:" + creatorTag.getSize() + "}";
		return result;
	}
}
