package net.evsavo.document;

/**
 * Reads attribute values by name from an attribute list.
 *
 */
public class AttributeReader {
	AttributeList attributes;
	
    public AttributeReader(AttributeList b) {
    	attributes = b;
    }

    /**
     * The attribute must be present: for a missing name getAttribute returns null and this line
     * throws NullPointerException.
     */
    public String getAttributeValue(String field) {
    	return attributes.getAttribute(field).getValue();
    }   
}
