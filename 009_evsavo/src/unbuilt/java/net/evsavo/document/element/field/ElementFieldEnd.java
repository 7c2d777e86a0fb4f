package net.evsavo.document.element.field;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.FieldHolder;

/**
 * This is the end of a field.
 */
public class ElementFieldEnd extends ElementPsuedoEnd {
	private ElementField field;
	
	/**
	 * constructor.
	 *
	 * @param field the field this ends.
	 */
	public ElementFieldEnd(ElementField field) {
		this.field = field;
	}
	
	/**
	 * copy constructor.
	 *
	 * @param field element to make a copy of.
	 */
	public ElementFieldEnd(ElementFieldEnd field) {
		super(field);
		
		this.field = field.field;
	}
	
	public ElementFieldEnd copy(int offset, int length) {
		// offset and length are ignored. The copy ends the same field.
		return new ElementFieldEnd(this);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any two field ends are equal, whatever field they close.
		return (obj instanceof ElementFieldEnd);
	}
	
	public ElementField getField() {
		return (field);
	}
	
	@Override
	public Element getElement() {
		return (field);
	}
	
	@Override
	public int getType() {
		return 25;
	}
	
	@Override
	public String toString() {
		return ("ElementFieldEnd");
	}
	
	public ElementFieldEnd(FieldHolder field) {
		super(field);
		
		// The field stays null when the holder has none.
		if (field.field != null)
			this.field = field.field;
	}
	
	@Override
	public Element duplicate(int offset, int length) {
		return (copy(offset, length));
	}
}
