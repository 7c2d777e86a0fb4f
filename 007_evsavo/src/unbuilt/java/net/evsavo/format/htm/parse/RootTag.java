/*
 * Top of the parse tree, named root, with no attribute string.
 */
package net.evsavo.format.htm.parse;

/**
 * Contains the root of the HTML document.
 */
class RootTag extends ContainerTag {

    /**
     * Constructs a RootTag.
     */
    public RootTag() {
        super("root", null);
    }

}
