/*
 * Holds an in-memory XML element tree: each node has a tag name, optional text, an ordered child
 * list and an XmlAttributeList. FromXMLString parses UTF-8 text through A_2 and copies the parsed
 * tree into XmlElement nodes recursively, turning namespace declarations into xmlns attributes.
 * Lookups search either direct children or all descendants in depth-first pre-order through the
 * inner Iterator. toString writes the tree back as nested tags, using text in place of children
 * when text is set.
 */
package net.evsavo.util.xml;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.env.W_2;
import net.evsavo.env.xml.A_2;
import net.evsavo.env.xml.E_2;
import net.evsavo.env.xml.J_2;
import net.evsavo.env.xml.K_2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.XI;

public class XmlElement implements Serializable {
	private String tagName;
	private String text;

	/**
	 * getChildren hands out this same list, so changes callers make to it change the element.
	 */
	private ArrayList children = new ArrayList();
	private XmlAttributeList attributes;

	public XmlElement(String tagName) {
		this.tagName = tagName;
		attributes = new XmlAttributeList();
	}

	/**
	 * Recursively builds a new XmlElement subtree from a parsed E_2 node; only tag names,
	 * attributes, namespace declarations and child elements are copied, never text.
	 */
	private static XmlElement add(E_2 elem) {
		XmlElement res = new XmlElement(elem.Z());

		java.util.Iterator iter = elem.C().I();
		while (iter.hasNext()) {
			J_2 attr = (J_2) iter.next();
			res.addAttribute(new XmlAttribute(attr.Z(), attr.C()));
		}

		// namespace declarations become xmlns attributes
		iter = elem.I().I();
		while (iter.hasNext()) {
			K_2 ns = (K_2) iter.next();
			String name = "xmlns";
			// A null or empty prefix gives the default declaration "xmlns"; prefix "w" gives
			// "xmlns:w".
			if (ns.Z() != null)
				if (ns.Z().length() > 0)
					name = "xmlns:" + ns.Z();
			res.addAttribute(new XmlAttribute(name, ns.I()));
		}

		iter = elem.S().iterator();
		while (iter.hasNext()) {
			E_2 c = (E_2) iter.next();
			res.addChild(add(c));
		}

		return res;
	}

	public static XmlElement FromXMLString(String node) {
		A_2 doc = null;
		try {
			doc = A_2
					.I(new ByteArrayInputStream(node.getBytes("UTF8")));
		} catch (TinyException te) {
			// Parse and encoding failures are rethrown unchecked, so callers need no throws
			// clause.
			throw new RuntimeException(te.getMessage(), te);
		} catch (UnsupportedEncodingException te) {
			throw new RuntimeException(te.getMessage(), te);
		}
		return add(doc.I());
	}

	public String getTagName() {
		return tagName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Appends, so calls with "a" then "b" leave "ab"; the first call simply stores its argument.
	 */
	public void addText(String text) {
		if (this.text == null)
			this.text = text;
		else
			this.text += text;
	}

	/**
	 * Text is not considered, so an element holding only text still counts as empty.
	 */
	public boolean isEmpty() {
		return attributes.size() == 0 && children.size() == 0;
	}

	public void addChild(XmlElement node) {
		children.add(node);
	}

	public void removeChild(XmlElement node) {
		children.remove(node);
	}

	/**
	 * Negative indexes are ignored; an index past the end still throws IndexOutOfBoundsException
	 * from ArrayList.
	 */
	public void removeChild(int index) {
		if (index >= 0)
			children.remove(index);
	}

	public void removeChildren() {
		children.clear();
	}

	public XmlElement getFirstChild(String name) {
		for (XmlElement e : (Iterable<XmlElement>) children) {
			if (name.equals(e.getTagName()))
				return e;
		}
		return null;
	}

	public int getFirstChildIndex(String name) {
		for (int ind = 0; ind < children.size(); ind++) {
			if (name.equals(((XmlElement) children.get(ind)).getTagName()))
				return ind;
		}
		// Unlike getFirstChild, a missing tag throws instead of returning a sentinel.
		throw new NoSuchElementException();
	}

	public boolean containsChild(String name) {
		return getFirstChild(name) != null;
	}

	public ArrayList getChildren() {
		return children;
	}

	public int getNumChildren() {
		return children.size();
	}

	public java.util.Iterator createIterator() {
		return new Iterator(this);
	}

	public void moveElementToEnd(String tag) {

		// Throws NoSuchElementException if no child has this tag; for example, children [a, b, c]
		// with tag "a" become [b, c, a].
		int index = getFirstChildIndex(tag);
		XmlElement movedElement = (XmlElement) children.get(index);

		children.remove(index);

		children.add(children.size(), movedElement);
	}

	public void moveElementToFront(String tag) {

		XmlElement movedElement = (XmlElement) children
				.get(getFirstChildIndex(tag));

		// The child is still in place, so the second lookup finds the same index.
		children.remove(getFirstChildIndex(tag));

		children.add(0, movedElement);
	}

	/**
	 * Walks the subtree in pre-order, so this element itself is never matched, and a match inside
	 * an earlier child's subtree wins over a later direct child.
	 */
	public XmlElement getFirstDescendent(String name) {
		for (java.util.Iterator iter = createIterator(); iter.hasNext();) {
			XmlElement elem = (XmlElement) iter.next();
			if (name.equals(elem.getTagName()))
				return elem;
		}
		return null;
	}

	public boolean containsDescendent(String name) {
		return getFirstDescendent(name) != null;
	}

	public void addToDescendent(String name, XmlElement toAdd) {
		// Throws NullPointerException when no descendant has the tag.
		getFirstDescendent(name).addChild(toAdd);
	}

	public XmlAttributeList getAttributes() {
		return attributes;
	}

	public void addAttribute(XmlAttribute attr) {
		if (attributes == null)
			attributes = new XmlAttributeList();
		attributes.addAttribute(attr);
	}

	public void addAttributes(XI.OfficeMLAttributes attrs) {
		for (int ii = 0; ii < attrs.getCount(); ii++)
			addAttribute(new XmlAttribute(attrs.I(ii), attrs.Z(ii)));
	}

	public boolean containsAttribute(String attrName) {
		return attributes.containsAttribute(attrName);
	}

	public XmlAttribute getAttribute(String attrName) {
		return attributes.getAttribute(attrName);
	}

	public XmlAttribute getFirstDescendentAttribute(String tagName,
			String attrName) {
		XmlElement elem = getFirstDescendent(tagName);
		if (elem != null && elem.containsAttribute(attrName))
			return elem.getAttribute(attrName);

		return null;
	}

	public String toString() {
		String text = "";

		String att = attributes == null ? "" : attributes.toString();

		// Each start and end tag is followed by a newline, and each attribute brings its own
		// leading space.
		text = '<' + tagName + att + '>' + '\n';

		// When text is set it replaces the children in the output, so a node with both text and
		// children writes only the text.
		if (this.text != null)
			text += this.text;
		else
			for (ListIterator iter = children.listIterator(); iter.hasNext();) {
				XmlElement element = (XmlElement) iter.next();
				text += element.toString();

			}

		return text + "</" + tagName + ">" + '\n';
	}

	public String attrString() {
		return attributes.toString();
	}

	/**
	 * Compares tag names, attribute sets and children in order, recursively; text is never
	 * compared.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;

		if (!(o instanceof XmlElement))
			return false;

		XmlElement elem = (XmlElement) o;

		if (!tagName.equals(elem.tagName))
			return false;

		if (!attributes.equals(elem.attributes))
			return false;

		if (children.size() != elem.children.size())
			return false;
		for (ListIterator iter = children.listIterator(), eiter = elem.children
				.listIterator(); iter.hasNext() && eiter.hasNext();)
			if (!((XmlElement) iter.next())
					.equals((XmlElement) eiter.next()))
				return false;

		return true;
	}

	/**
	 * Depends only on the child count, which equal elements always share, so it stays consistent
	 * with equals.
	 */
	public int hashCode() {
		int hash = 1;
		hash += children.size();
		return hash;
	}

	public XmlElement getAttrList() {
		W_2.I();
		return null;
	}

	public static class XmlElementList extends LinkedList {
		public XmlElement I() {
			// Returns the second-to-last entry; with fewer than two entries get throws
			// IndexOutOfBoundsException.
			return (XmlElement) get(size() - 2);
		}

		public boolean I(String tagName) {

			// Scans from the last entry backwards and reports whether any entry has the given tag
			// name.
			for (java.util.Iterator iter = descendingIterator(); iter.hasNext();) {
				XmlElement elem = (XmlElement) iter.next();
				if (elem.getTagName().equals(tagName))
					return true;
			}
			return false;
		}
	}

	// ---------------------------------
	// Helper iterator class which iterates top to bottom, left to right...
	// ---------------------------------
	private class Iterator implements java.util.Iterator, Serializable {
		/**
		 * The top of the stack is the child iterator of the node visited most recently; hasNext
		 * pops exhausted iterators.
		 */
		private Stack stack; // stack of iterators

		public Iterator(XmlElement node) {
			stack = new Stack();
			stack.push(node.getChildren().iterator());
		}

		public Object next() {
			if (hasNext()) {
				XmlElement node = (XmlElement) ((java.util.Iterator) stack
						.peek()).next();
				// Pushing the children right after returning a node finishes its whole subtree
				// before its next sibling, which gives pre-order.
				if (node instanceof XmlElement) // descend into its children next
					stack.push(node.getChildren().iterator());
				return node;
			} else
				throw new NoSuchElementException();
		}

		public boolean hasNext() {
			if (stack.empty())
				return false;
			else if (!((java.util.Iterator) stack.peek()).hasNext()) {
				// Pops recursively until an iterator has items or the stack is empty; after the
				// last leaf of a deep branch, this unwinds several levels in one call.
				stack.pop();
				return hasNext();
			}
			return true;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
}
