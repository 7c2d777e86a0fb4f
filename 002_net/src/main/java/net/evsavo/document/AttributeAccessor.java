package net.evsavo.document;

public class AttributeAccessor {

	AttributeList attributes;

	public AttributeAccessor(AttributeList attributes) {
		this.attributes = attributes;
	}

    /**
     * Get the vaule of an attribute.
     * @param key the name of the attribute.
     */
    public String getAttributeValue (String key) {
	    // getAttribute returns null for an absent key, so an absent key throws
	    // NullPointerException here.
	    return this.attributes.getAttribute(key).getValue();
	}


}
