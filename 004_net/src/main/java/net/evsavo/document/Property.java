package net.evsavo.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Represents a node within a tree hierarchy of data of node: <Blah blah=12>contains props</Blah>
 */
public class Property extends ElementNode
	{
	private static final long serialVersionUID = 1;
	ArrayList propertyComponents = new ArrayList();
	String tagName;
	AttributeList attrList;

	Iterator iterator = null;
	
	public boolean isEmpty()
		{
		// Empty means no attributes and no child nodes. The tag name does not count.
		if (attrList.getAttributes().size() > 0)
			return(false);
		if (propertyComponents.size() > 0)
			return(false);
		return(true);
		}

	public Property(String tag, AttributeList attrs)
		{
		tagName = tag;
		attrList = attrs;
		// A null list is replaced by an empty one, so isEmpty and toString can read it.
		if (attrList == null)
			attrList = new AttributeList();
		}    

	public void add(ElementNode item)
		{
		propertyComponents.add(item);
		}    

	public void remove(ElementNode item)
		{
		propertyComponents.remove(item);
		}    

	public ElementNode getChild(String ndName)
		{
		ElementNode node =null;
		for(int j=0; j<propertyComponents.size(); j++)
			{
			ElementNode child = (ElementNode) propertyComponents.get(j);
			// Returns the first child with this tag. ndName must not be null.
			if(ndName.equals(child.getTagName()))
				return child;
			}
		return node;
		}    
    
	public String getTagName()
		{
		return tagName;
		}    

	public ArrayList getChildren()
		{
		return propertyComponents;
		}

	public void removeLastChild()
		{
		// On an empty list the index is -1, which removeChild ignores.
		removeChild(propertyComponents.size() - 1);
		}

	public void removeChild(int iProp)
		{
		// Only negative indexes are ignored. An index past the end throws.
		if (iProp >= 0)
			propertyComponents.remove(iProp);
		}

	public AttributeList getAttrList()
		{
		return attrList;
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

	public String toString()
		{
		String attrlist;
		String propAdded = "";
		if (attrList == null)
			attrlist = "";
		else
			attrlist = attrList.toString();

 		propAdded = "<"+tagName+attrlist+">\n";
 		ListIterator i = propertyComponents.listIterator();
		while (i.hasNext())
			{
			ElementNode child=(ElementNode)i.next();
			propAdded += child.toString();
			}
		propAdded += "</"+tagName+">\n";
		return propAdded;
		}
		
	public boolean equals(Object other)
		{
		return (super.equalNodes(this,other));
		}
	
	public Iterator createIterator()
		{ 
		// Walks all descendants depth first, not just the direct children. Each call replaces the
		// stored iterator.
		iterator = new PropertyTreeIterator(propertyComponents.iterator());
		return iterator; 
		}
	public int hashCode()
	{
		// Depends only on the child count.
		return 1+propertyComponents.size();
	}
	}
