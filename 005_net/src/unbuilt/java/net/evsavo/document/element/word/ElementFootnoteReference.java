package net.evsavo.document.element.word;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementDisplay;

/**
 * Contains the footnote reference (in the text). The actual footnote text is in the footnote document referenced by id field.
 */
public class ElementFootnoteReference extends ElementDisplay {
    /** Specifies if the footnote mark will follow a custom footnote mark (true) or be automatically generated (false). */
    private BoolProperty customMarkFollow;

    /** The id used to tie the docx footnote with it's reference, and the id used to tie the reference with the actual footnote information (the actual text, formatting, etc.). */
    private int id;

    /**
     * Constructor.
     * @param id the id of the footnote this corresponds to.
     */
    public ElementFootnoteReference(final int id) {
        this.id = id;

        // Each reference owns its own property object, so it is never shared with another element.
        customMarkFollow = new BoolProperty();
    }

    /**
     * Copy constructor.
     * @param elem the one to copy.
     * @param copyFlags the copy flags (not used).
     */
    public ElementFootnoteReference(final ElementFootnoteReference elem, final int copyFlags) {
        super(elem);

        // A fresh property is filled by assign instead of sharing the source's object, so later
        // changes to either element stay separate.
        customMarkFollow = new BoolProperty();
        customMarkFollow.assign(elem.customMarkFollow, 47);

        this.id = elem.id;
    }
    /** {@inheritDoc} */
    @Override
    public ElementFootnoteReference duplicate(final int newStart, final int copyFlags) {
        // newStart is ignored. copyFlags is passed on, but the copy constructor does not use it.
        return new ElementFootnoteReference(this, copyFlags);
    }

    /**
     * Get the text with the reference.
     * @return The text with the reference.
     */
    @Override
    public String getText() {
        // The text is the raw id in decimal, not a formatted footnote mark.
        return Integer.toString(id);
    }

    /**
     * Get the custom footnote mark. If false, a footnote mark is automatically included.
     * @return The custom footnote mark. If false, a footnote mark is automatically included.
     */
    public BoolProperty getCustomMarkFollow() {
        // Returns the held property itself, so setting it changes this element.
        return customMarkFollow;
    }

    /**
     * Get the id. Used to tie the reference to the actual footnote info (the footnote text, etc.).
     * @return The id. Used to tie the reference to the actual footnote info (the footnote text, etc.).
     */
    public int getId() {
        return id;
    }
    
    /**
     * Set the id. Used to tie the reference to the actual footnote info (the footnote text, etc.).
     * @param id The id. Used to tie the reference to the actual footnote info (the footnote text, etc.).
     */
    public void setId(final int id) {
        this.id = id;
    }

     /**
     * Returns a duplicate (copy) of this element (and usually it's subdocuments).
     * @param copySubDocFlag true to copy subdocuments, false not to.
     * @return Element The copy.
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // Always copies with flags 0; copySubDocFlag has no effect.
        return new ElementFootnoteReference(this, 0);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 47;
    }

    /**
     * Tells if some other Object is equal to this one.
     * @param obj Object to be compared for equality with this one.
     * @return true is two Objects are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        // The classes must match exactly, so an instance of a subclass never equals an instance of
        // this class.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
          return false;
        }
        final ElementFootnoteReference other = (ElementFootnoteReference) obj;
        // Only the mark flag's value and the id decide equality. Other element state is not
        // compared.
        if (customMarkFollow.getValue() != other.customMarkFollow.getValue()) {
          return false;
        }
        if (id != other.id) {
            return false;
          }
        return true;
      }

    /**
     * Calculates the hashcode for this element.
     * @return The hashcode for this element.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Example: flag true and id 5 give 31 + 5 = 36; flag
        // false and id 36 also give 36, which a hash may do.
        int temp = customMarkFollow.getValue() ? 31 : 0;
        return temp + id;
    }
}
