/*
 * Wraps a fixed piece of document text as an ElementHolder node.
 */
package net.evsavo.format.htm;

class TextNode extends ElementHolder {
    public TextNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    private String text;
}
