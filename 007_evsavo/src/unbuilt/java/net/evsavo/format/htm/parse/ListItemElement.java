/*
 * Element tag named "li", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class ListItemElement extends HtmlElementTag {
    public ListItemElement() {
        super("li");
    }
}
