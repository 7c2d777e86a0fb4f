/*
 * End tag for any name that has no class of its own; matchesName never matches, whatever name it
 * holds.
 */
package net.evsavo.format.htm.parse;

class GenericEndTag extends HtmlElementTag {
    public GenericEndTag(String tagName) {
        super(tagName);
    }

    /**
     * A GenericEndTag matches no name.
     * @param name The name to match.
     * @return false.
     */
    @Override
    public boolean matchesName(String name) {
        return false;
    }
}
