/*
 * Tag named "img" built on HtmlTagBase rather than ContainerTag, so it holds no children.
 */
package net.evsavo.format.htm.parse;

class ImageTag extends HtmlTagBase {
    public ImageTag(String tagAttrs) {
        super("img", tagAttrs);
    }
}
