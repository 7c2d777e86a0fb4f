/*
 * Holds one XML attribute as a name and a string value, with int values stored as their decimal
 * text. It can detect an xmlns: prefix declaration, strip a prefix, compare by name and value, and
 * render itself for use inside a start tag.
 */
package net.evsavo.util.xml;

import java.io.Serializable;

public class XmlAttribute implements Serializable {
	private String name;
	private String value;

	public XmlAttribute(String name, int value) {
		this.name = name;
		this.value = Integer.toString(value);
	}

	public XmlAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = Integer.toString(value);
	}

	public boolean isNamespace() {
		return name.startsWith("xmlns:");
	}

	public String getLocalName() {
		if (name.contains(":"))
			return name.substring(name.indexOf(':') + 1);
		return name;
	} // getLocalName()

	public boolean equals(XmlAttribute attr) {
		if (attr == null)
			return false;
		if (attr == this)
			return true;

		return attr.name.equals(name) && attr.value.equals(value);
	}

	public boolean nameEquals(XmlAttribute attr) {
		return attr.name.equals(name);
	}

	public String toString() {
		// Output starts with a space so attributes can follow a tag name directly; a null value
		// prints as null.
		return ' ' + name + '=' + '"' + (value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")) + '"';
	}
}
