/*
 * Element tag named "kbd", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class KbdElement extends HtmlElementTag {
    public KbdElement() {
        super("kbd");
    }
}
