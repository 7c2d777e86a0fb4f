/*
 * End marker for a samp element, built on HtmlElementTag.
 */
package net.evsavo.format.htm.parse;

class SampleEndTag extends HtmlElementTag {
    public SampleEndTag() {
        super("samp");
    }
}
