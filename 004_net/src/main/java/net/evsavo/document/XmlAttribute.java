package net.evsavo.document;

import java.io.Serializable;
import java.util.Objects;

public class XmlAttribute implements Serializable
{	/* Attribute as xml (class, color, etc). Note - this is attribute of	XML, not of Java.
	 */

	private static final long serialVersionUID = 1L;
	/**
	 * numVal selects the field in use: intValue when true, value when false.
	 */
	String name=null;
	String value=null;
	int intValue;
	boolean numVal;

	public XmlAttribute(String name,int value)	//Numeric Constructor.
	{
		this.name = name;
		intValue=value;
		numVal=true;
	}

	public XmlAttribute(String name,String value)	//normal Constructor.
	{
		this.name = name;
		this.value=value;
		numVal=false;
	}

	public String toString()
	{
		// Each attribute starts with a space so it can be appended straight after a tag name. For
		// example, ("width", 5) gives  width="5".
		if(numVal)	return " "+name+"=\""+intValue+"\"";
		return " "+name+"=\""+value+"\"";
	}

	public String getName(){ return name; }

	public String getValue()
	{
		// Numeric attributes are returned as decimal text.
		if(numVal)	return Integer.toString(intValue);
		return value;
	}

	public boolean matchesAttribute(XmlAttribute a)
	{	//A matching attribute has the same tag and value.
		if(Objects.equals(a.name, name) && Objects.equals(a.getValue(), getValue()))	return true;
		else return false;
	}

	public boolean hasSameName(XmlAttribute a)
	{	//True if the attribute has the same tag.
		if(Objects.equals(a.name, name))	return true;
		else return false;
	}

}
