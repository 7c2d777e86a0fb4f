package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.NamedElement;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.wordml.WordMLException;

/**
 * Contains a form field.
 *
 */
public class ElementFieldForm extends ElementField implements NamedElement {

	/** True if this field is enabled, false if it is not enabled. */
	protected boolean enabled = true;
	/** The form field name. */
	protected String name;
	/** The ffData XML for this form field. */
	protected String ffData;

	/** True if this is pseudo text. */
	protected boolean isPsuedoText;

	/**
	 * Create a an element field named field.
	 * @param ffData The ffData set for this field, or null if not present. isSimple is always false
	 * for the ffData - all ffData are complex fields.
	 * @param ec The element character that is used to write properties to the WordML. Can be null.
	 * @param instrText  The instruction for this field.
	 * @param body The body of this field. This can be null.
	 * @throws WordMLException
	 * @throws TinyException 
	 */
	protected ElementFieldForm(String ffData, ElementChar ec, String instrText, ElementList body) throws TinyException, WordMLException {
		super(false, ec, instrText, body);
		this.ffData = ffData;
		isPsuedoText = false;
		// Without ffData, the field stays enabled and its name stays null.
		if (ffData == null)
			return;
		
		try {
			XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
			// A missing enabled element keeps the default of true.
			enabled = readProperty(doc, "/w:ffData/w:enabled", enabled);
			Checks.trapIf(!enabled);
			
			XmlNode node = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:name/@w:val");
			// With no w:name value, name stays null.
			if (node != null) {
				name = node.getText();
			} else {
				Checks.trap();
			}
		} catch (UnsupportedEncodingException e) {
			// Only the UTF8 encoding failure is wrapped here. XML parse errors leave as
			// TinyException.
			throw new WordMLException(e, 2, ffData, 0);
		}
	}

	/**
	 * Do a deep copy of the given element.
	 * @param src The source field to copy.
	 * @param offsetPos The amount to add to the bookmark start and end postions. Used when copying paragraphs from
	 * one area to another - in other words, from the head to the document, etc.
	 */
	public ElementFieldForm(ElementFieldForm src, int offsetPos) {
		super(src, offsetPos);
		enabled = src.enabled;
		name = src.name;
		ffData = src.ffData;
		isPsuedoText = src.isPsuedoText;
	}

	/**
	 * Copy this object.
	 * @param startIndex Not used.
	 * @param endIndex Passed as the offset for the copy.
	 * @return The resulting duplicate.
	 */
	@Override
	public ElementFieldForm duplicate(int startIndex, int endIndex) {
		// endIndex becomes the offset added to bookmark positions in the copied body.
		return new ElementFieldForm(this, endIndex);
	}
	
	/**
	 * Read a property in a document, returning the default value if the property does not exist.
	 * @param doc The document to read the property from.
	 * @param xpath The xpath to the property.
	 * @param defVal The default value to use if the property does not exist.
	 * @return The property value.
	 */
	protected static boolean readProperty(XmlDocument doc, String xpath, boolean defVal) {
		XmlElement2 element = (XmlElement2)doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", xpath);
		if (element != null) {
			String s = element.getAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			// An element with an empty or missing w:val gives the default. Only "1", "on" and
			// "true", in any case and surrounding spaces, count as true, so "0" or "off" give
			// false.
			if (s == null || s.length() == 0)
				return defVal;
			s = s.trim().toLowerCase();
			return (s.equals("1") || s.equals("on") || s.equals("true"));
		}
		Checks.trap();
		return defVal;
	}

	protected ElementFieldForm(boolean isSimple, ElementChar ec, String instrText, ElementList body, boolean enabled, String name, String ffData, boolean isPsuedoText) {
		super(isSimple, ec, instrText, body);
		this.enabled = enabled;
		this.name = name;
		this.ffData = ffData;
		this.isPsuedoText = isPsuedoText;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * the ffData XML for the field. Might be null.
	 * @return the ffData.
	 */
	public String getFfData() {
		return ffData;
	}

	/**
	 * Return whether this is pseudo text.
	 * @return true if pseudo text and false otherwise.
	 */
	public boolean isPsuedoText() {
		return isPsuedoText;
	}

	/**
	 * Create a duplicate of this object (cast as an element).
	 * @param preserveElements Set to true to preserve the underlying elements.
	 * @return The resulting duplicate.
	 */
	@Override
	public Element dup(boolean preserveElements) {
		// Body and charField are handed over as the same references, without copyBody, whatever
		// preserveElements says.
		return new ElementFieldForm(isSimple, charField, instrText, body, enabled, name, ffData, isPsuedoText);
	}

}
