/*
 * Element node holding a run of text, which can be replaced later.
 */
package net.evsavo.format.htm.parse;

class TextNode extends HtmlElement {

    private String text;

    public TextNode(String text) {
        this.text=text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text=text;
    }
}
