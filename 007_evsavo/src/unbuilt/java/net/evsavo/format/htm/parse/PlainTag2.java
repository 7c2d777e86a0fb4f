/*
 * Tag made from a name alone, with null attribute text for HtmlTag2.
 */
package net.evsavo.format.htm.parse;

class PlainTag2 extends HtmlTag2 {

    public PlainTag2(String tagName) {
        super(tagName, null);
    }
}
