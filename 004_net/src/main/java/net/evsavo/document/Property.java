package net.evsavo.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.util.AssertException;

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

	/**
	 * A property that holds a value (StringProperty, ColorProperty, ...) rather than child nodes:
	 * no tag name and an empty attribute list.
	 */
	protected Property()
		{
		this(null, null);
		}

	/** Only copy if the dest property is set */
	public static final int COPY_DEST_SET = 1;
	/** Only copy if the dest property is unset */
	public static final int COPY_DEST_UNSET = 2;
	/** Copy whether the dest property is set or not */
	public static final int COPY_DEST_ALL = COPY_DEST_SET + COPY_DEST_UNSET;
	/** Only copy if the src property is set */
	public static final int COPY_SRC_SET = 4;
	/** Only copy if the src property is unset */
	public static final int COPY_SRC_UNSET = 8;
	/** Copy whether the src property is set or not */
	public static final int COPY_SRC_ALL = COPY_SRC_SET + COPY_SRC_UNSET;
	/** Copy regardless of the dest and src states */
	public static final int COPY_ALL = COPY_DEST_ALL + COPY_SRC_ALL;
	/** if dest is set, it is left as is */
	public static final int SET_UNCHANGED = 0x10;
	/** set it the same as the src (copy state as well) */
	public static final int SET_COPIED = 0x20;
	/** set to true if first, else left as is */
	public static final int SET_TRUE = 0x40;
	/** set to false if first, else left as is */
	public static final int SET_FALSE = 0x80;
	/** if dest != src, sets it - set value to true */
	public static final int SET_DIFFERENT = 0x100;
	/** if dest == src, sets it - set value to true */
	public static final int SET_SAME = 0x200;
	/** always copy, regardless of the dest and src states */
	public static final int COPY_NONE = 0x400;
	/** treat the src as set */
	public static final int SRC_IS_SET = 0x800;
	/** Always copies from src to dest and copies the set state as well. */
	public static final int MODE_ASSIGN = COPY_ALL + SET_COPIED;
	/** Always copies and sets the state to false if first. */
	public static final int MODE_INIT = COPY_ALL + SET_FALSE;
	/** Copies only if dest is unset and leaves the set state unchanged. */
	public static final int MODE_INIT_DEST_UNSET = COPY_DEST_UNSET + COPY_SRC_ALL + SET_UNCHANGED;
	/** Copies only if source is set and leaves the set state unchanged. */
	public static final int MODE_INIT_SRC_SET = COPY_DEST_ALL + COPY_SRC_SET + SET_UNCHANGED;
	/** Copies only if dest is unset and src is set, leaving the set state unchanged. */
	public static final int MODE_INIT_DEST_UNSET_SRC_SET = COPY_DEST_UNSET + COPY_SRC_SET + SET_UNCHANGED;
	/** Copies only if dest is unset and src is set, and sets it if first. */
	public static final int MODE_ASSIGN_DEST_UNSET_SRC_SET = COPY_DEST_UNSET + COPY_SRC_SET + SET_TRUE;
	/** Copies if and only if src is set, copying the set state as well. */
	public static final int MODE_ASSIGN_SRC_SET = COPY_DEST_ALL + COPY_SRC_SET + SET_COPIED;
	/** Copies if and only if src is set, and sets it if first. */
	public static final int MODE_SET_SRC_SET = COPY_DEST_ALL + COPY_SRC_SET + SET_TRUE;

	/**
	 * Returns true if a value property should be copied, given whether the dest and the src are
	 * set and the copy mode (MODE_ASSIGN, MODE_INIT or other bit flags).
	 */
	public static boolean calcAssignMode(boolean setDest, boolean setSrc, int mode)
		{
		if ((mode & COPY_NONE) != 0)
			return true;
		else if ((mode & SRC_IS_SET) != 0)
			setSrc = true;
		if ((mode & ((setDest) ? COPY_DEST_SET : COPY_DEST_UNSET)) == 0)
			return false;
		else if ((mode & ((setSrc) ? COPY_SRC_SET : COPY_SRC_UNSET)) == 0)
			return false;
		return true;
		}

	/** True if the mode sets the state from whether the values were equal. */
	protected boolean useEqual(int mode)
		{
		return ((mode & (SET_DIFFERENT | SET_SAME)) != 0);
		}

	/**
	 * The new set state of a copied value property. At most one of the SET_ bits may be in mode;
	 * none acts like SET_UNCHANGED.
	 */
	protected boolean calcSet(boolean equal, boolean setDest, boolean setSrc, boolean first, int mode)
		{
		switch (mode & (SET_UNCHANGED | SET_COPIED | SET_FALSE | SET_TRUE | SET_DIFFERENT | SET_SAME))
			{
			case 0:
			case SET_UNCHANGED:
				return setDest;
			case SET_COPIED:
				return setSrc;
			case SET_FALSE:
				return (first) ? false : setDest;
			case SET_TRUE:
				return (first) ? true : setDest;
			case SET_DIFFERENT:
				return !equal;
			case SET_SAME:
				return equal;
			}
		AssertException._assert(false);
		return false;
		}

	/**
	 * True if the property holds a value. Value properties override this; a node property counts
	 * as set when it has attributes or children.
	 */
	public boolean isSet()
		{
		return !isEmpty();
		}

	/**
	 * Clears the property. Value properties override this; a node property drops its attributes
	 * and children.
	 */
	public void reset()
		{
		propertyComponents.clear();
		attrList = new AttributeList();
		}

	/** The new set state of a copied value property, for a copy that is always the first. */
	protected boolean calcSet(boolean setDest, boolean setSrc, int mode)
		{
		return calcSet(false, setDest, setSrc, true, mode);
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
