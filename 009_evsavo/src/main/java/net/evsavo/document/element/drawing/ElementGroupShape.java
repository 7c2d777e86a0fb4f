/*
 * Acts as a picture element that is also an element body, owning a ListBody created with itself as
 * owner, plus optional fill, line, shadow and text box formats that each have has, get and set
 * methods where has tests for null. getElement pairs the shape with a new ElementGroupShapeEnd
 * marker that points back to it. Copying builds new format objects from the old ones through their
 * copy constructors, and copy, duplicate and copyGroupShape all go through that path. Equality and
 * hashing use the inherited state and the four formats but never the body.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPict;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ElementGroupShape extends ElementPict implements IElementBody {
	/**
	 * Each instance gets its own fresh ListBody, and no constructor carries over the old body, so
	 * every copy starts with an empty body.
	 */
	private ListBody body = new ListBody(this);
	private Note fill;
	private Tag2 line;
	private FillFormat shadow;
	private Title textBox;


    public ElementGroupShape() {
	}

    /* copy constructor - group shape from ElementPict */
    public ElementGroupShape(ElementPict old) {
      // Copies only the ElementPict part, so fill, line, shadow and text box stay null.
      super(old);
    }


    public ElementGroupShape(ElementGroupShape old) {
        super(old);
		// Each format is copied only when present, so null fields stay null in the copy.
		if (old.fill != null)
			fill = new Note(old.fill);
		if (old.line != null)
			line = new Tag2(old.line);
		if (old.shadow != null)
			shadow = new FillFormat(old.shadow);
		if (old.textBox != null)
			textBox = new Title(old.textBox);
    }


    public boolean hasFill() {
		return fill != null;
	}

	public Note getFill() {
		return fill;
	}

	public void setFill(Note value) {
		fill = value;
	}
	
    public boolean hasLine() {
		return line != null;
	}

	public Tag2 getLine() {
		return line;
	}

	public void setLine(Tag2 value) {
		line = value;
	}
    public boolean hasShadow() {
		return shadow != null;
	}

	public FillFormat getShadow() {
		return shadow;
	}

	public void setShadow(FillFormat value) {
		shadow = value;
	}
	
    public boolean hasTextBox() {
		return textBox != null;
	}

	public Title getTextBox() {
		return textBox;
	}

	public void setTextBox(Title value) {
		textBox = value;
	}
	 
	@Override
	public ListBody getListBody() {
		return body;
	}
	
	/**
	 * @see net.evsavo.document.IElementBody#getElement()
	 */
	@Override
	public Element getElement() {
		// Builds a new end marker on each call, and its getStartElement returns this shape.
		return new ElementGroupShapeEnd(this);
	}

	@Override
	public boolean hasContent() {
		// Returns false whatever the body holds.
		return false;
	}

  
 
	/**
	 * NOTE: This doesn't duplicate all fields (the body is not copied).
	 */
	public ElementGroupShape copyGroupShape(int newFileIndex, int originalFileIndex) {
		// Both index arguments are unused, and the copy constructor produces the result.
		return new ElementGroupShape(this);
	}

	/**
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType() {
		return Element.TYPE_GROUP_SHAPE;
	}

	

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null, and instances of subclasses pass it.
		if (!(obj instanceof ElementGroupShape))
			return false;
		if (obj == this)
			return true;

		ElementGroupShape rhs = (ElementGroupShape) obj;
		// Shapes with different bodies can still be equal when the inherited state and all four
		// formats match.
		return new EqualsBuilder().
		appendSuper(super.equals(obj)).
		append(fill, rhs.fill).
		append(line, rhs.line).
		append(shadow, rhs.shadow).
		append(textBox, rhs.textBox).
		isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal shapes get equal hash codes.
		return new HashCodeBuilder(3, 5).
			appendSuper(super.hashCode()).
			append(fill).
			append(line).
			append(shadow).
			append(textBox).
			toHashCode();
	}

    /**
     * NOTE: This doesn't duplicate all fields (the body is not copied).
     */
    public ElementPict copy(int newFileIndex, int originalFileIndex) {
        // Index arguments are ignored; copy and duplicate both return the same copyGroupShape result.
        return copyGroupShape(newFileIndex, originalFileIndex);
    }

    @Override
    public ElementPict duplicate(int newFileIndex, int originalFileIndex)
    {
        return copyGroupShape(newFileIndex, originalFileIndex);
    }

}
