/*
 * Holds the two pieces of state every parsed node shares: the open tag it is attached to, and a
 * flag from the tree builder saying it must start on a new line. Both are plain fields with no
 * checks, and either may be set again at any time.
 */
package net.evsavo.format.htm.parse;

import java.io.Serializable;

/**
 * Base of every item the tokenizer produces and the tree builder arranges: a tag or a piece of
 * text. It knows the open tag it sits in and whether it must start on a new line.
 */
abstract class HtmlElement implements Serializable {
    /**
     * Set by HtmlOpenTag.addElement; null until the element is placed in the tree.
     */
    private HtmlOpenTag parentTag;
    /**
     * Defaults to false, so an element starts on a new line only after the builder sets this flag.
     */
    private boolean renderOnNewLine = false;

    public HtmlOpenTag getParentTag() {
        return parentTag;
    }

    public void setParentTag(HtmlOpenTag parentTag) {
        this.parentTag = parentTag;
    }

    /**
     * True when the tree builder found that this element follows a div boundary.
     */
    public boolean isRenderOnNewLine() {
        return renderOnNewLine;
    }

    public void setIsRenderOnNewLine(boolean renderOnNewLine) {
        this.renderOnNewLine = renderOnNewLine;
    }
}
