/*
 * Marks the end of a section and links back to it. getStartElement returns the section given at
 * construction. duplicate builds a new end through the copy constructor, and that copy shares the
 * same ElementSection object rather than copying it.
 */
package net.evsavo.document.element;

/**
 * end section. The report's copy passes over it: a section's content ends where the next section starts.
 */
public class ElementSectionEnd extends ElementPsuedoEnd {
    /**
     * the section this is at the end of.
     */
    private ElementSection section;

    /**
     * Creates a section end.
     *
     * @param section ElementSection
     */
    public ElementSectionEnd(ElementSection section) {
        this.section = section;
    }

    /**
     * This is just a copy.
     *
     * @param elem ElementSectionEnd
     */
    public ElementSectionEnd(ElementSectionEnd elem) {
        super(elem);
        section = elem.section;
    }

    @Override
    public Element getStartElement() {
        return section;
    }

    @Override
    public ElementSectionEnd duplicate(int bmCopy, int fieldCopy) {
        return new ElementSectionEnd(this);
    }

    /**
     * Return the type of the element.
     *
     * @return the type
     */
    @Override
    public int getType() {
        // A fixed code returned for every section end.
        return 63;
    }
}
