/*
 * Keeps an element's attributes as Attribute2 objects in a LinkedList, in the order they were
 * added. Lookups walk the list from the front, so the first attribute with a given name wins.
 * getAttrList returns the field itself, so changes made through it show up in every other method.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class AttributeList implements Serializable{

	private static final long serialVersionUID = 1L;
	
	LinkedList attrList = new LinkedList ();
	

	/**
	 * public Constructor
	 */
	public AttributeList() {
		
	}
	
	
	public void   addAttribute  (String id, String value) {
		Attribute2 attr = new Attribute2 (id, value);
		attrList.addLast(attr);
	}


	public void   addAttribute  (String id, int value) {
		Attribute2 attr = new Attribute2 (id, value);
		attrList.addLast(attr);
	}


	public void   addAttribute  (Attribute2 attr) {
		// Null is ignored here, while the two overloads above always append a new Attribute2.
		if (attr == null) return;
		attrList.addLast(attr);
	}

	/**
	 * Returns the list of attributes.
	 * <p>
	 * Attributes are accessed with {@link Attribute2}
	 * methods.
	 * @see Attribute2
	 * @return the attribute list
	 */
	public LinkedList  getAttrList  () {
		return attrList;
	}


	public Attribute2   getAttribute  (String id){
	
		Attribute2 ret = null;
		// Returns at the first name match and null when none matches, including on an empty list;
		// id must not be null because id.equals is called on it.
		for (ListIterator iterator = attrList.listIterator(); iterator.hasNext();) {
			Attribute2 v = (Attribute2)iterator.next(); 
			if (id.equals(v.getName())) {
				ret = v;
				return ret;
			}
		}
		
		return ret;
	}


	public int  size () {
		return attrList.size();
	}

	public boolean   hasAttribute  (String name) {
		for (ListIterator iterator = attrList.listIterator(); iterator.hasNext();) {
			Attribute2 v = (Attribute2)iterator.next(); 
			// The call is made on the stored name, so a null argument just fails to match, while a
			// stored attribute with a null name throws NullPointerException.
			if (v.getName().equals (name) )
				return true;
		}
		return false;
	}


	public void   putAttribute  (Attribute2 attr) {
		// attr is appended only when no stored attribute matches it; when one matches, the list is
		// left as it is.
		for (int i=0; i<attrList.size();i++)
		{
			if (     ((Attribute2)attrList.get(i)).matches(attr))
			{
				 Attribute2 oldval = attr;
				return;
			}
			
		}
		addAttribute (attr);	
	}


	/**
	 * Returns a String representation of the attribute
	 * list. 
	 * @return a String representation of the attribute list
	 */
	public String   toString  () {

		String s = "";
 		
		// Each attribute's text is joined with no separator; an empty list gives an empty result.
		for (int i=0; i<attrList.size();i++)
		{
			String s2=((Attribute2)attrList.get(i)).toString();
			s=s+s2;
		}

		
		return s;
		
	}
	
	public boolean   equals  (Object rhs) {

		if(rhs instanceof AttributeList){
			// Lists of different sizes are unequal at once; otherwise attributes are compared
			// pairwise in order, so the same attributes in another order are unequal.
			if (((AttributeList)rhs).attrList.size() != this.attrList.size()) return false;
		
		
			ListIterator iterator1 = this.attrList.listIterator();
			ListIterator iterator2 = ((AttributeList)rhs).attrList.listIterator();
			while  (iterator1.hasNext() && iterator2.hasNext() ) {
				Attribute2 v1 = (Attribute2)iterator1.next(); 
				Attribute2 v2 = (Attribute2)iterator2.next(); 
				if(v1.equals(v2) == false) return false;
			}
		
			return true;
		}
		return false;
	}
	
}
