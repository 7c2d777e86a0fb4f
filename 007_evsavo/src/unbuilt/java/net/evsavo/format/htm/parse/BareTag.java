/*
 * Tag made from a name alone; HtmlTag2 receives null attributes.
 */
package net.evsavo.format.htm.parse;

class BareTag extends HtmlTag2 {

    public BareTag(String tagName) {
        super(tagName, null);
    }
}
