/*
 * Holds a leaf of the property tree: a tag, optional attributes and text built up in pieces, with
 * no children. toString writes it as one XML-like element, and the empty getChildren and
 * createIterator results make tree walks treat it as a leaf.
 */
package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Represents a leaf within a tree hierarchy of data. That is, an item with tag + text (no children)
 */
public class PropertyItem extends ElementNode
	{
	private static final long serialVersionUID = 1;
	String tagName;
	boolean hasText;
	/**
	 * Stays null until setText or addText is called; while null, toString writes the element in
	 * self-closing form.
	 */
	String text = null;
	/**
	 * May be null when a constructor is given null; addAttribute creates it on demand, and
	 * toString and hashCode test for null.
	 */
	private AttributeList attrList;
        
	public PropertyItem(String tag, boolean hasText , AttributeList attrs)
		{
		tagName = tag;
		this.hasText = hasText;
		this.attrList = attrs;
		}    

	public PropertyItem(String tag, AttributeList attrs)
		{
		tagName = tag;
		this.hasText = false;
		attrList = attrs;
		}    

	public String getTagName()
		{
		return tagName;
		}    

	public String getText()
		{
		return text;
		}    
        
	public void setText(String text)
		{
		this.text = text;
		}    
        
	public void addText(String textElement)
		{
		if(text==null)
			text = textElement;
		else
			text = text + textElement;
		}    


	public AttributeList getAttrList()
		{
		return attrList;
		}
        
	public boolean hasText()
		{
		return hasText;
		}
		
	public ArrayList getChildren()
		{
		// A fresh empty list on each call, so adding to the result never gives the item children.
		return new  ArrayList();
		}

	public void addAttribute(XmlAttribute attr)
		{
		if (attrList == null)
			attrList = new AttributeList();        
		attrList.addAttribute(attr);
		}
        
	public void setAttrList(AttributeList attrList)
		{
		this.attrList = attrList;
		}
	
	public boolean equals(Object other)
		{
		return (super.equalNodes(this,other));
		}	
	
	public int hashCode()
		{
		return 1 + (attrList == null ? 0 : attrList.size());
		}
	public String toString()
		{
		String str = null;
		String attrlist;
		if (attrList == null)
			attrlist = "";
		else
			attrlist = attrList.toString();
		if (text == null)
			str = "<"+tagName+attrlist+"/>\n";
		else
			str = "<"+tagName+attrlist+">"+text+"</"+tagName+">\n";
		return str;
		}

	public Iterator createIterator()
		{ 		
		return Collections.emptyIterator(); 
		}
	}
