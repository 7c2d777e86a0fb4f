/*
 * Splits a character stream into a flat list of text and tag elements, treating each < and > as a
 * boundary. The constructor reads the whole reader to its end, so getElements is complete as soon
 * as the object exists. Characters outside brackets become a TextNode, and characters inside are
 * passed to HtmlTag2.parseTags.
 */
package net.evsavo.format.htm.parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

class HtmlTokenizer {
    public static final int TYPE_TEXT=0, TYPE_TAG=1;

    private BufferedReader reader;

    private ArrayList<HtmlElement> elements=new ArrayList<HtmlElement>();

    public HtmlTokenizer(BufferedReader reader) throws IOException {
        this.reader=reader;
        tokenize();
    }

    public ArrayList<HtmlElement> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        StringBuffer buf=new StringBuffer();
        buf.append("{");

        // Example: a p tag followed by the text hi gives "{p, hi, }". Any element that is not an
        // HtmlTag2 is cast to TextNode.
        for (int i=0; i < elements.size(); i++) {
            HtmlElement elem=(HtmlElement) elements.get(i);
            String s;

            if (elem instanceof HtmlTag2)
                s=((HtmlTag2) elem).getTagName();
            else
                s=((TextNode) elem).getText();

            buf.append(s);
            buf.append(", ");
        }

        buf.append("}");

        String retVal=buf.toString();

        return retVal;
    }

    private void tokenize() throws IOException {
        int elemType=TYPE_TEXT;

        StringBuffer buffer=new StringBuffer();
        int value=0;
        do {
            value=reader.read();
            // At end of input any pending characters are flushed with the current type, so an
            // unclosed "<b" still becomes a tag.
            if (value == -1) {
                if (buffer.length() > 0)
                    handleToken(buffer.toString(), elemType);
            } else {
                char ch=(char) value;
                if ((ch == '<') || (ch == '>')) {
                    // Empty runs, as in "<>" or "><", produce no element.
                    if (buffer.length() > 0) {
                        handleToken(buffer.toString(), elemType);
                        buffer=new StringBuffer();
                    }
                    if (ch == '<')
                        elemType=TYPE_TAG;
                    else
                        elemType=TYPE_TEXT;
                } else {
                    buffer.append(ch);
                }
            }
        } while (value != -1);
    }

    private void handleToken(String elemText, int elemType) {

        if (elemType == TYPE_TEXT) {
            TextNode textElem=createTextNode(elemText);
            addElement(textElem);
        } else {
            try {
                // parseTags yields up to two tags. The second slot may be null, and addElement
                // also skips a null first slot.
                HtmlTag2[] tagElem=HtmlTag2.parseTags(elemText);
                addElement(tagElem[0]);
                if (tagElem[1] != null) addElement(tagElem[1]);
            } catch (HtmlParseException e) {
                // tags that cannot be parsed are dropped
            }
        }
    }

    private TextNode createTextNode(String text) {
        return new TextNode(text);
    }

    private void addElement(HtmlElement elem) {
        if (elem == null)
            return;
        elements.add(elem);
    }
}
