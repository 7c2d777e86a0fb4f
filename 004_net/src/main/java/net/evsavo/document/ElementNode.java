package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Base node of a composite of properties and property items.
 *
 */
public abstract class ElementNode implements Serializable {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    // == Management method for composite pattern
	public void add(ElementNode e){
		// Every operation here throws UnsupportedOperationException, so subclasses override only
		// the operations they support.
		throw new UnsupportedOperationException();
	}

    public AttributeList getAttrList(){
        throw new UnsupportedOperationException();
    }

    public ArrayList getChildren()
    {
        throw new UnsupportedOperationException();
    }
    
	public String getTagName(){
		throw new UnsupportedOperationException();
	}
    /**
     * toString throws too, so printing a subclass that does not override it fails.
     */
    public String toString(){
        throw new UnsupportedOperationException();
    }

	public Iterator createIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Compare 2 two composite nodes. They are equal if they are are both of the same class
	 * and all subnodes are equal
	 * 
	 * @param n1 First node to compare.
	 * @param n2 Second node to compare.
	 * @return Indication that the two nodes are equal.
	 */
	public boolean equalNodes(Object n1, Object n2) {
		// Property nodes match on tag, attributes, child count, then each child in order;
		// PropertyItem nodes match on tag, attributes and text; any other pairing, null included,
		// is unequal.
		boolean equal = true;
		if((n2 instanceof Property) && (n1 instanceof Property)) {
			Property prop1 = (Property) n2;
			Property prop2 = (Property) n1;
			if(!prop2.tagName.equals(prop1.getTagName()))equal = false;
			else if(!prop2.attrList.equals(prop1.attrList)) equal = false;
			else if(prop2.propertyComponents.size() != prop1.propertyComponents.size()) equal = false;
			else {
				ListIterator e1 = prop2.propertyComponents.listIterator();
				ListIterator e2 = prop1.propertyComponents.listIterator();
				while(e1.hasNext() && e2.hasNext()) {
					ElementNode o1 = (ElementNode) e1.next();
					ElementNode o2 = (ElementNode) e2.next();
					// Each child pair is compared through the child's own equalNodes, so the same
					// children in another order do not match.
					if (!o1.equalNodes(o1, o2)) {
						equal = false;
						break;
					}
				}
			}
		} else if((n2 instanceof PropertyItem) && (n1 instanceof PropertyItem)) {
				PropertyItem propItem1 = (PropertyItem) n2;
				PropertyItem propItem2 = (PropertyItem) n1;
				if(!propItem2.tagName.equals(propItem1.getTagName()))equal = false;
				else if(!propItem2.getAttrList().equals(propItem1.getAttrList())) equal = false;
				else if(propItem2.getText() == null ? propItem1.getText() != null : !propItem2.getText().equals(propItem1.getText())) equal = false;
		} else {
			equal = false;
		}
		return equal;
    }
}
