/*
 * Abstract base that forwards a tag name and attribute text to HtmlTag2.
 */
package net.evsavo.format.htm.parse;

abstract class HtmlTagBase extends HtmlTag2 {

    protected HtmlTagBase(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }
}
