/*
 * Element tag named "code", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class CodeElement extends HtmlElementTag {
    public CodeElement() {
        super("code");
    }
}
