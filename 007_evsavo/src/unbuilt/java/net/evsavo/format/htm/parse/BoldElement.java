/*
 * Element tag named "b", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class BoldElement extends HtmlElementTag {
    public BoldElement() {
        super("b");
    }
}
