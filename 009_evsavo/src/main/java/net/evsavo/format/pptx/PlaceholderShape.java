package net.evsavo.format.pptx;

import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * A class for shapes that can contain placeholders for text
 */
public abstract class PlaceholderShape extends Shape2 {

    /**
     * -1 means no index, so hasPlaceholderIndex cannot tell a stored -1 from an unset index.
     */
    private int placeholderIndex = -1;

    public PlaceholderShape() {
        super();
    }

    /**
     * When nested, elName is searched only under the first childElName found by findElement.
     * Returns null if either element is missing.
     */
    public Element2 getElement(String elName, String childElName, boolean nested) {
        if (nested) {
            Element2 parentEl = findElement(childElName);
            if (parentEl == null) return null;

            Element2 el = parentEl.findDescendant(elName);
            if (el == null) return null;
            return el;
        } else {
            Element2 el = findElement(elName);
            if (el == null) return null;
            return el;
        }
    }

    /**
     * Returns an Element2 for a shape element specified by its element name by searching its descendants
     *
     * @param elementName the name of the element to be returned
     * @return the element searched for
     */
    public abstract Element2 findElement(String elementName);

    /**
     * Returns null when the element is missing or lacks attrName.
     */
    public Attribute2 getAttribute(String elName, String attrName, String childElName, boolean nested) {
        if (nested) {
            Element2 parentEl = findElement(childElName);
            if (parentEl == null) {
                return null;
            }

            Element2 el = parentEl.findDescendant(elName);
            if (el != null && el.hasAttribute(attrName)) {
                return el.getAttribute(attrName);
            } else {
                return null;
            }
        } else {
            Element2 el = findElement(elName);
            if (el != null && el.hasAttribute(attrName)) {
                return el.getAttribute(attrName);
            } else {
                return null;
            }
        }
    }

    public void setPlaceholderIndex(int index) {
        this.placeholderIndex = index;
    }

    public int getPlaceholderIndex() {
        return this.placeholderIndex;
    }

    public boolean hasPlaceholderIndex() {
        return this.placeholderIndex != -1;
    }
}
