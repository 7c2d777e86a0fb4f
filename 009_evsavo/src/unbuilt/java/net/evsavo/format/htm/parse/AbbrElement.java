/*
 * Opening abbr element; the tag name "abbr" and the attribute text go to ContainerElement.
 */
package net.evsavo.format.htm.parse;

class AbbrElement extends ContainerElement {

    public AbbrElement(String attributeText) {
        super("abbr", attributeText);
    }
}
