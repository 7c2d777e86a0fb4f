/*
 * Keeps an element's attributes in a map keyed by attribute name, so adding a second attribute
 * with the same name replaces the first. Iteration follows HashMap order, not insertion order, and
 * that order also decides the attribute order in toString output.
 */
package net.evsavo.util.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class XmlAttributeList implements Serializable, Iterable {
	private HashMap attrList = new HashMap();

	void addAttribute(String name, String value) {
		attrList.put(name, new XmlAttribute(name, value));
	}

	void addAttribute(XmlAttribute attr) {
		attrList.put(attr.getName(), attr);
	}

	public XmlAttribute getAttribute(String name) {
		if (attrList.containsKey(name))
			return (XmlAttribute) attrList.get(name);
		else
			return null;
	}

	boolean containsAttribute(String name) {
		return getAttribute(name) != null;
	}

	public Iterator iterator() {
		return attrList.values().iterator();
	}

	public int size() {
		return attrList.size();
	}

	public String toString() {
		String result = "";
		for (XmlAttribute a : (Iterable<XmlAttribute>) this) {
			String rep = a.toString();
			result += rep;
		}

		return result;
	}

	/**
	 * Sizes must match, then every attribute here must match by name and value in the other list;
	 * a missing name gives null, which XmlAttribute.equals rejects.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof XmlAttributeList))
			return false;

		if (((XmlAttributeList) o).attrList.size() != attrList.size())
			return false;

		XmlAttributeList obj = (XmlAttributeList) o;
		for (XmlAttribute a : (Iterable<XmlAttribute>) this)
			if (!a.equals(obj.getAttribute(a.getName())))
				return false;

		return true;
	}
}
