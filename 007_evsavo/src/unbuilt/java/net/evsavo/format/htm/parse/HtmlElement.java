/*
 * Base node of the parsed HTML tree. Each node keeps a link back to the ContainerTag holding it
 * and a flag, set by HtmlTreeBuilder on text nodes, asking for a line break before the node.
 */
package net.evsavo.format.htm.parse;

import java.io.Serializable;

/**
 * Serves as the base class for all content of an HTML document tree structure.
 */
abstract class HtmlElement implements Serializable {
    private ContainerTag parent;
    /**
     * Stays false unless the tree builder finds the text must start a new line around a div.
     */
    private boolean newLineBefore = false;

    /**
     * Gets the tag containing this tag.
     *
     * @return The tag's parent tag, or null if this tag has no parent.
     */
    public ContainerTag getParent() { return parent; }

    /**
     * Sets the tag containing this tag.
     *
     * @param parentTag The parent ContainerTag, or null if the tag no longer
     *           has a parent.
     */
    public void setParent(ContainerTag parentTag) {
        parent = parentTag;
    }

    public boolean isNewLineBefore() {
        return newLineBefore;
    }

    public void setNewLineBefore(boolean newLineBefore) {
        this.newLineBefore = newLineBefore;
    }
}
