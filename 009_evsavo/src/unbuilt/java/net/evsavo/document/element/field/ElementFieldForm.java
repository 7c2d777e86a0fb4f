package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.model.NamedTextProps2;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.wordml.WordMLException;

/**
 * base class for the form fields. See separate classes for more information on each.
 */
public class ElementFieldForm extends ElementField implements IElementForm {
	/** true if enabled (if not set, it is enabled). */
	protected boolean enabled = true;
	/** the name of the form field. */
	protected String name;
	/** the raw XML text. */
	protected String rawXml;
	/** true if it is locked. */
	protected boolean locked;
	
	/**
	 * constructor.
	 *
	 * @param rawXml      the text of the file XML.
	 * @param ec          the character formatting.
	 * @param instruction the instruction text for this field.
	 * @param body        the body of the field.
	 */
	protected ElementFieldForm(String rawXml, ElementChar ec, String instruction, ListBody body)
			throws TinyException, WordMLException {
		// Form fields built from XML are never nested.
		super(false, ec, instruction, body);

		this.rawXml = rawXml;
		locked = false;
		// Without XML, the field stays enabled, unnamed and unlocked.
		if (rawXml == null)
			return;
		try {
			// The XML is parsed from its UTF-8 bytes. The encoding error is wrapped as a
			// WordMLException.
			ByteArrayInputStream strm = new ByteArrayInputStream(rawXml.getBytes("UTF8"));
			XmlDocument doc = XmlDocument.parse(strm);
			enabled = readBoolean(doc, "/w:ffData/w:enabled", enabled);
			Diagnostics.trap(!enabled);
			// The name stays null when w:name or its w:val is absent.
			XmlNode node = doc.selectNode("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:name/@w:val");
			if (node != null)
				name = node.getText();
			else
				Diagnostics.trap();
		} catch (UnsupportedEncodingException e) {
			throw new WordMLException(e, 2, rawXml, 0);
		}
	}
	
	/**
	 * find the given element and read the option.
	 *
	 * @param doc         the XML document.
	 * @param xpath       the xpath for the element we are looking for.
	 * @param defaultVal  the value to return if it is not found.
	 * @return true if its w:val is "1", "on" or "true" (not case sensitive); defaultVal if it or its w:val is missing.
	 */
	protected static boolean readBoolean(XmlDocument doc, String xpath, boolean defaultVal) {
		XmlElement2 node = (XmlElement2)doc.selectNode("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", xpath);
		if (node == null) {
			Diagnostics.trap();
			return (defaultVal);
		}

		String val = node.readAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		if (val == null || val.length() == 0)
			return (defaultVal);
		val = val.trim().toLowerCase();
		return (val.equals("1") || val.equals("on") || val.equals("true"));
	}
	
	/**
	 * copy constructor.
	 *
	 * @param control element to make a copy of.
	 */
	public ElementFieldForm(ElementFieldForm control, int offset) {
		super(control, offset);
		
		enabled = control.enabled;
		name = control.name;
		rawXml = control.rawXml;
		locked = control.locked;
	}
	
	public ElementFieldForm copy(int offset, int length) {
		// The copy constructor receives length in its offset parameter.
		return new ElementFieldForm(this, length);
	}
	
	/**
	 * constructor used by subclasses.
	 */
	protected ElementFieldForm(boolean nested, ElementChar ec, String instruction, ListBody body, boolean enabled,
	                           String name, String rawXml, boolean locked) {
		super(nested, ec, instruction, body);
		
		this.enabled = enabled;
		this.name = name;
		this.rawXml = rawXml;
		this.locked = locked;
	}
	
	/**
	 * true if enabled (if not set, it is enabled).
	 *
	 * @return true if enabled (if not set, it is enabled).
	 */
	@Override
	public boolean isEnabled() {
		return (enabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValue() {
		// The form value is the field name, and setValue replaces it.
		return (name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue(String val) {
		name = val;
	}
	
	/**
	 * the raw XML text.
	 *
	 * @return the raw XML text.
	 */
	public String getRawXml() {
		return (rawXml);
	}
	
	/**
	 * true if it is locked.
	 *
	 * @return true if it is locked.
	 */
	public boolean isLocked() {
		return (locked);
	}
	
	/**
	 * constructs the field from its stored properties.
	 *
	 * @param props the properties for this class.
	 */
	public ElementFieldForm(NamedTextProps2 props) {
		super(props);
		
		if (props.italic != null)
			this.enabled = props.italic;
		if (props.value != null)
			this.name = props.value;
		if (props.description != null)
			this.rawXml = props.description;
		if (props.editable != null)
			this.locked = props.editable;
	}
	
	@Override
	public Element duplicate(int offset, int length) {
		return (copy(offset, length));
	}
}
