/*
 * Holds an integer x,y position for positional elements. Subclasses read and write it through the
 * getter and setter pairs, and copy it with the copy constructor or copyPositionFrom. Calling
 * scale first lets Element scale itself, then maps both coordinates through scaleX and scaleY for
 * the given section.
 */
package net.evsavo.document.element;

import net.evsavo.document.model.LayoutProps;

/**
 * root class any positional element.
 */
public abstract class ElementPosition extends Element {

    protected int x;

    protected int y;

    protected ElementPosition() {
        y = 0;
        x = 0;
    }

    protected ElementPosition(ElementPosition source) {
        super(source);

        x = source.x;
        y = source.y;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at x and y; fields held by Element are not compared.
        if (!(o instanceof ElementPosition))
            return false;

        if (((ElementPosition) o).x != x)
            return false;
        if (((ElementPosition) o).y != y)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // XOR of both coordinates, so (3,5) and (5,3) both hash to 6.
        return x ^ y;
    }

    public void copyPositionFrom(ElementPosition source) {
        x = source.x;
        y = source.y;
    }

    public int getXPos() {
        return x;
    }

    public void setXPos(int value) {
        x = value;
    }

    public int getYPos() {
        return y;
    }

    public void setYPos(int value) {
        y = value;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }

    @Override
    public void scale(ElementSection section, double scale) {
        super.scale(section, scale);
        setXPos(scaleX(section, getXPos(), scale));
        setYPos(scaleY(section, getYPos(), scale));
    }

    /**
     * x takes props.layoutWidth and y takes props.layoutHeight when they are non-null; otherwise
     * both stay 0.
     */
    public ElementPosition(LayoutProps props) {
        super();
        if (props.layoutWidth != null)
            this.x = props.layoutWidth;
        if (props.layoutHeight != null)
            this.y = props.layoutHeight;
    }
}
