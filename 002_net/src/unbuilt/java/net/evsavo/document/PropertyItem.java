/*
 * Leaf XML node with a tag name, an optional attribute list and optional text. It has no children,
 * prints itself as a single element, and compares through XmlNode's two-argument equals.
 */
package net.evsavo.document;

import java.util.ArrayList;
import java.util.Iterator;

public class PropertyItem extends XmlNode {
	String tagName;
	/**
	 * Set only by the constructors and independent of text; toString and equals look at text, not
	 * at this flag.
	 */
	boolean hasText;
	String text = null;
	private AttributeList attrList;

	private static final long serialVersionUID = 1;

	// convenience constructor.
	public PropertyItem(String inTagName, boolean inHasText, AttributeList attrList) {
		tagName = inTagName;
		hasText = inHasText;
		this.attrList = attrList;
	}

	public PropertyItem(String inTagName, AttributeList attrList) {
		tagName = inTagName;
		hasText = false;
		this.attrList = attrList;
	}

	public String getTagName() {
		return tagName;
	}

	public String getText() {
		return text;
	}

	public void setText(String t) {
		text = t;
	}

	/**
	 * Text grows by concatenation, and the first call on null text just stores s.
	 */
	public void addText(String s) {
		if (text == null)
			text = s;
		else
			text = text + s;
	}

	public AttributeList getAttrList() {
		return attrList;
	}

	public boolean hasText() {
		return hasText;
	}

	/**
	 * Returns a fresh empty list on each call, so adding to it changes nothing in this item.
	 */
	public ArrayList getChildren() {
		return new ArrayList();
	}

	public void addAttribute(Attribute2 attr) {
		if (attrList == null)
			attrList = new AttributeList();
		attrList.addAttribute(attr);
	}

	public void setAttrList(AttributeList attrList) {
		this.attrList = attrList;
	}

	public String toString() {
		Object unusedValue = null;
		String attr;
		if (attrList == null)
			attr = "";
		else
			attr = attrList.toString();
		String ret;
		// Null text gives a self-closing tag, while empty text gives an open and close pair; each
		// output ends with a newline.
		if (text == null)
			ret = "<" + tagName + attr + "/>" + '\n';
		else
			ret = "<" + tagName + attr + ">" + text + "</" + tagName + ">" + '\n';
		return ret;
	}

	public Iterator createIterator() {
		return (new ItemIterator());
	}

	public boolean equals(Object other) {
		return (super.equals(this, other));
	}

	public int hashCode() {
		// A missing attribute list counts as zero attributes. Only the attribute count is hashed, so items that
		// are equal also hash the same.
		return (1 + (attrList == null ? 0 : attrList.size()));
	}
}
