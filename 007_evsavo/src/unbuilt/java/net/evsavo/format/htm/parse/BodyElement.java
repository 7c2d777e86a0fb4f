/*
 * Element tag named "body", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class BodyElement extends HtmlElementTag {
    public BodyElement() {
        super("body");
    }
}
