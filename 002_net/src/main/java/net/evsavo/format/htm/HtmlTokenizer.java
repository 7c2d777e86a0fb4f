/*
 * Splits HTML read from a reader into a flat list of nodes in document order. Text outside angle
 * brackets becomes a TextNode, text between them is handed to HtmlTag.parse, and null results are
 * skipped. All the work happens in the constructor, so getNodes returns a finished list. For
 * "<b>hi</b>" the nodes are parse("b"), the text "hi" and parse("/b").
 */
package net.evsavo.format.htm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;

/**
 * Break html text into the constituent tags and text.
 */

class HtmlTokenizer {
    /**
     * Create a new HtmlTokenizer.
     */
    public HtmlTokenizer(BufferedReader input) throws IOException, HtmlParseException {
        tokenizer = new StreamTokenizer(input);
        configureSyntax();
        tokenize();
    }

    /**
     * Get the list of nodes.
     *
     * @return The list of nodes.
     */
    public ArrayList getNodes() {
        return nodes;
    }

    /**
     * Get the string representation of this object.
     *
     * @return The string representation.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (int i = 0; i < nodes.size(); i++) {
            ElementHolder n = (ElementHolder) nodes.get(i);
            String text = "";
            if (n instanceof HtmlTag)
                text = ((HtmlTag) n).getName();
            else
                text = ((TextNode) n).getText();

            sb.append(text);
            sb.append(", ");
        }

        sb.append("}");
        return sb.toString();
    }

    private void configureSyntax() {
        tokenizer.resetSyntax();

        tokenizer.whitespaceChars('<', '<');
        tokenizer.whitespaceChars('>', '>');

        // Making '<' and '>' whitespace and then ordinary leaves them as single-character tokens.
        // The word ranges below cover every other character from space upward, plus tab, CR and
        // LF. As a result, each run between brackets, whitespace included, arrives as one word.
        tokenizer.ordinaryChar('<');
        tokenizer.ordinaryChar('>');

        tokenizer.wordChars(' ', ';');
        tokenizer.wordChars('=', '=');
        tokenizer.wordChars('?', 65535);
        tokenizer.wordChars('\t', '\t');
        tokenizer.wordChars(13, 13);
        tokenizer.wordChars('\n', '\n');
    }

    private void tokenize() throws IOException, HtmlParseException {
        boolean intag = false;
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
            switch (tokenizer.ttype) {
                case StreamTokenizer.TT_WORD:
                    addToken(tokenizer.sval, intag);
                    break;
            }

            // A word token's ttype is TT_WORD, which never casts to '<' or '>', so only bracket
            // tokens flip intag. Each word is classified by the state set before it.
            char ch = (char) tokenizer.ttype;
            if (ch == '<')
                intag = true;
            else if (ch == '>')
                intag = false;
        }
    }

    private void addToken(String s, boolean intag) throws HtmlParseException {
        if (!intag)
            addNode(makeText(s));
        else
            addNode(HtmlTag.parse(s));
    }

    private TextNode makeText(String s) {
        return new TextNode(s);
    }

    private void addNode(ElementHolder n) {
        if (n == null)
            return;

        nodes.add(n);
    }

    private StreamTokenizer tokenizer;
    private ArrayList nodes = new ArrayList();
}
