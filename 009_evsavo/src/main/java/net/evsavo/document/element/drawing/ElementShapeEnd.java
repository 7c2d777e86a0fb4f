package net.evsavo.document.element.drawing;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo element marking the end of an ElementShape.
 */
public class ElementShapeEnd extends ElementPsuedoEnd {
    /**
     * The Element this is the end of.
     */
    private ElementShape shape;

    /**
     * The ElementShape this is the end of.
     *
     * @param shape ElementShape this is the end of.
     */
    public ElementShapeEnd(ElementShape shape) {
        // shape is not checked, and getStartElement returns whatever was passed here.
        this.shape = shape;
    }

    /**
     * Create an ElementShapeEnd - this is the copy constructor.
     *
     * @param elEnd Element to copy and use as the template for this one.
     */
    public ElementShapeEnd(ElementShapeEnd elEnd) {
        // Shares the same shape rather than copying it, so both end markers point to one
        // ElementShape.
        this.shape = elEnd.shape;
    }

    /**
     * Type of this Element.
     *
     * @return Type of this Element.
     */
    @Override
    public int getType() {
        return Element.TYPE_SHAPE_END;
    }

    /**
     * Returns the Element that this is the end for.
     *
     * @return The Element that this is the end for.
     */
    @Override
    public Element getStartElement() {
        return shape;
    }

    /**
     * Duplicate an Element, essentially calling the copy constructor.
     *
     * @return new Element, copy of original.
     */
    @Override
    public Element duplicate(int copyMode, int croppedHeight) {
        // The size arguments are ignored.
        return new ElementShapeEnd(this);
    }
}
