package net.evsavo.format.htm;

import java.util.Hashtable;
import java.util.LinkedList;

import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;

/** This class is used to find an ElementChar that was placed in the list of elements earlier.
 * This is useful when there are tag ends in the template.
 *
 * For example, if more processing on a font needs to be done, the character that was previously
 * written can be looked at to accomodate the change.
 */
class ElementLookup {

	/**
	 * findTag uses a table built once in the constructor, while findPrevChar scans this list on
	 * each call, so only findPrevChar sees later additions.
	 */
	private LinkedList elements;
	private HtmlCharTable table;

	public ElementLookup(LinkedList elements) {
		this.elements = elements;
		this.buildTable();
	}

	/** Finds the previous character that was added to the list of elements for the given tag.
	 *
	 * @param behindTag The name of the tag that placed this ElementChar in the template.
	 *
	 * @return Returns an ElementChar that was earlier placed in the list of elements representing
	 * the same character.
	 */
	public ElementChar findPrevChar(String behindTag) {
		if (behindTag == null || elements == null)
			return null;
		Element el;

		// Scans from the end so the most recently added character of that tag wins; tag names
		// compare ignoring case.
		for (int i = elements.size() - 1; i >= 0; i--) {
			el = (Element)elements.get(i);
			if (el instanceof HtmlChar) {
				HtmlTag creator = ((HtmlChar)el).getCreatorTag();
				if (creator == null)
					continue;
				if (creator.getName().equalsIgnoreCase(behindTag))
					return ((HtmlChar)el).getPrevChar();
			}
		}
		return null;
	}

	/** Returns the HtmlChar that was previously placed in the list of elements for the given HTML tag. */
	public HtmlChar findTag(String tagName) {

		if (tagName == null || elements == null)
			return null;

		// Unlike findPrevChar this match is case-sensitive, and it returns the last HtmlChar of
		// the list stored under that name.
		return table.get(tagName);
	}

	private void buildTable() {
		table = new HtmlCharTable();
		if (elements == null)
			return;
		Element el;

		for (int i = 0; i < elements.size(); i++) {
			el = (Element)elements.get(i);
			if (el instanceof HtmlChar) {
				// Each HtmlChar here must have a creator tag, since its name is the table key.
				table.put((HtmlChar) el);
			}
		}
	}

	/** This table is a quick look-up for each HtmlChar in the list of elements, keyed by the name of its creator tag. */
	class HtmlCharTable {

		private Hashtable map;

		public HtmlCharTable() {
			map = new Hashtable();
		}

		public HtmlChar put(HtmlChar hc) {
			return (HtmlChar)map.put(hc.getCreatorTag().getName(), hc);
		}

		public HtmlChar get(String name) {
			return (HtmlChar)map.get(name);
		}

	}

}
