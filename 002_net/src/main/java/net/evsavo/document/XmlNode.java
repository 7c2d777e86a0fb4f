/*
 * Abstract base for XML nodes whose default accessors all throw UnsupportedOperationException,
 * leaving subclasses to supply them. It also provides a two-argument structural comparison that
 * PropertyItem.equals delegates to.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

//----------------------------------------------------------------------------
// XMLNode
//
// This is the base class for all XML data.
//----------------------------------------------------------------------------
public abstract class XmlNode implements Serializable {
	
	private static final long serialVersionUID = 1;
	
	public XmlNode() {
		
	}
	
	public void add(XmlNode obtree) {
		throw new UnsupportedOperationException();
	}
	
	public AttributeList getAttrList() {
		throw new UnsupportedOperationException();
	}
	
	public String getTagName() {
		throw new UnsupportedOperationException();
	}
	
	public ArrayList getChildren() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * toString also throws here, so printing or concatenating a node whose class does not override
	 * it fails.
	 */
	public String toString() {
		throw new UnsupportedOperationException();
	}
	
	public Iterator createIterator() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * A two-argument helper, not an override of Object.equals. Both nodes must be PptxAttrProperty
	 * or both must be PropertyItem; any other pairing compares unequal.
	 */
	public boolean equals(Object baseNode, Object testNode) {
		if (testNode instanceof PptxAttrProperty && baseNode instanceof PptxAttrProperty) {
			PptxAttrProperty test = (PptxAttrProperty) testNode;
			PptxAttrProperty base = (PptxAttrProperty) baseNode;
			if (!base.tagName.equals(test.getTagName()))
				return false;
			if (!base.attrList.equals(test.attrList))
				return false;
			// Child counts are checked first so that the paired walk below visits every child of
			// both nodes. Each pair is compared by calling equals(Object, Object) on the base
			// child, which recurses through the tree.
			if (base.propertyComponents.size() != test.propertyComponents.size())
				return false;
			ListIterator baseIt = base.propertyComponents.listIterator();
			ListIterator testIt = test.propertyComponents.listIterator();
			while (baseIt.hasNext() && testIt.hasNext()) {
				XmlNode baseChild = (XmlNode) baseIt.next();
				if (!baseChild.equals(baseChild, (XmlNode) testIt.next()))
					return false;
			}
			return true;
		}
		else if (testNode instanceof PropertyItem && baseNode instanceof PropertyItem) {
			PropertyItem test = (PropertyItem) testNode;
			PropertyItem base = (PropertyItem) baseNode;
			if (!base.tagName.equals(test.getTagName()))
				return false;
			if (!base.getAttrList().equals(test.getAttrList()))
				return false;
			// Text is compared by value, so equal strings in separate objects match;
			// two nulls do match.
			if (base.getText() == null ? test.getText() != null : !base.getText().equals(test.getText()))
				return false;
			return true;
		}
		return false;
	}
}
