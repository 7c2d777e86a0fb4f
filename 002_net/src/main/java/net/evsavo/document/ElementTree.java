/*
 * Wraps one XmlNode and answers tag-name queries by walking the iterator that node creates, so
 * each lookup rescans from the start and nothing is cached between calls. getElementsByTagName
 * gathers every match in iteration order, getFirstElementByTagName stops at the first, and
 * hasElementByTagName is built on the latter.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Gives access to the elements below a root {@link XmlNode}.
 */

public class ElementTree implements Serializable {
    private static final long serialVersionUID = 1L;

    XmlNode allProperties;

    public ElementTree (XmlNode ps) {
	 this.allProperties = ps;
    }
    
    public String toString  () {
		return allProperties.toString(); 
    }
    
    
    public AttributeList getAttributes  () {
		return allProperties.getAttrList(); 
    }
    
    public LinkedList getElementsByTagName (String name)
    {
    	XmlNode node = null;
    	LinkedList list = new LinkedList();
    
    	int count=0;
    
    	// Null children are skipped, and an UnsupportedOperationException thrown while reading a
    	// child's tag name drops only that child while the scan goes on; name must not be null,
    	// since name.equals is called.
    	for (Iterator iterator = allProperties.createIterator(); iterator.hasNext();) {
    		XmlNode child = (XmlNode)iterator.next(); 
    		try {		
    		if (child != null)
    			if (name.equals (child.getTagName()))
    			{
    				// node holds the last child added, so a child that the iterator returns twice
    				// in a row is added only once.
    				if (child != node)
    				{
    					node=child;
    					list.add (node);
    					count++;
    				}
				}
    		}
		catch (java.lang.UnsupportedOperationException e) {
		}
    	}

    	return list;
    }
    
    // Returns the first matching element, or null if there is none.
    public XmlNode getFirstElementByTagName (String name)
    {
    	XmlNode node = null;
    
    	int count=0;
    
    	for (Iterator iterator = allProperties.createIterator(); iterator.hasNext();) {
    		XmlNode child = (XmlNode)iterator.next(); 
    		try {		
    		if (child != null)
    			if (name.equals (child.getTagName()))
    			{
    				if (child != node)
    				{
    					node=child;
    					count++;
    					break;
    				}
				}
    		}
		catch (java.lang.UnsupportedOperationException e) {
		}
    	}

    	return node;
    }
    
    
    public boolean hasElementByTagName (String name)
    {
    	// True exactly when the first-match search finds something, so it costs a scan up to the
    	// first match.
    	return getFirstElementByTagName (name) == null ?false:true; 
    }
    
}
