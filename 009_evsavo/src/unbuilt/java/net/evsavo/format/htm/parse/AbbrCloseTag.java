/*
 * Closing tag for abbr, passing the tag name "abbr" to ElementTag.
 */
package net.evsavo.format.htm.parse;

class AbbrCloseTag extends ElementTag {

    public AbbrCloseTag() {
        super("abbr");
    }
}
