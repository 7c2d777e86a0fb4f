/*
 * Tag named "br" built on HtmlTagBase, so it holds no children.
 */
package net.evsavo.format.htm.parse;

class LineBreakTag extends HtmlTagBase {
    public LineBreakTag(String tagAttrs) {
        super("br", tagAttrs);
    }
}
