package net.evsavo.format.htm.parse;

/**
 * The text between two tags, as the tokenizer found it.
 */
class HtmlTextElement extends HtmlElement {
    private String text;

    public HtmlTextElement(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
