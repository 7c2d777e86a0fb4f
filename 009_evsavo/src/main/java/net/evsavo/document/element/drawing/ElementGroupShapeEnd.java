package net.evsavo.document.element.drawing;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/** Marks the end of an ElementGroupShape.
 */
public class ElementGroupShapeEnd extends ElementPsuedoEnd {
	private ElementGroupShape group;
	
	public ElementGroupShapeEnd(ElementGroupShape group) {
		// Keeps a reference to the group, not a copy.
		this.group = group;
	}

	/**
	 * For a End Tag, this returns the original Tag.
	 */
	@Override
	public Element getStartElement() {
		return group;
    }

    /**
     * Makes a copy of this end element for the same group shape and returns it.
     */
	@Override
	public Element duplicate(int newFileIndex, int originalFileIndex)  {
		// The new end marker still points at the same group, not at any copy of it.
		return new ElementGroupShapeEnd(group);
	}

	/**
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType() {
		return Element.TYPE_GROUP_SHAPE_END;
	}
	

}
