package net.evsavo.format.rtf;

import net.evsavo.document.Body;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementField;

/**
 * Gathers one text run. Text at depth 1 is kept as field code. Other text becomes ElementText in
 * body, and flush turns everything into field elements.
 */
public class TextRunHandler extends RtfGroupHandler {
    private StringBuffer text;
    private ElementChar baseChar;
    /**
     * We have to support word fields. They look like: "{ TOC \h *\mergeformat }" unfortunately, while the inside an
     * element text, we need to process them just like XML. Fortunately they just look like plain text except we
     * have to handle the escaping. So we accumulate the text we get in here (when indicated) and process it before
     * adding it to the body;
     */
    private int depth;
    private Body body;

    /**
     * construct for a group in which we will accumulate text.
     *
     * @param c RTF context
     */
    public TextRunHandler(RtfContext c, ElementChar charPara) {
        super(c);
        baseChar = new ElementChar(charPara);
        body = new Body();
        // Body starts with a char element equal to baseChar. flush drops it if it is still last.
        body.add(new ElementChar(baseChar));
        text = new StringBuffer();
        depth = 0;
    }

    @Override
    public void flush() throws RtfException {
        // the character element goes at the end, not the front. we might have added one -- get rid of it.
        if (baseChar.equals(body.peek())) {
            body.removeLast();
        }

        // since the ElementChar comes at the end of the body, we will pop it off and add it after the field.
        ElementChar cElement = null;
        // A trailing char element is moved after the field elements, unless it directly follows a
        // paragraph.
        if (body.size() > 0 && body.last() instanceof ElementChar &&
                (body.size() == 1 || !(body.get(body.size() - 2) instanceof ElementPara)))
            cElement = (ElementChar) body.pop();

        // now remove the escape characters and add the text
        StringBuffer data = new StringBuffer(text.toString());
        // Collapses the backslash pairs that escapeRtf doubled, so each pair becomes one
        // backslash.
        for (int i = 0; i < data.length() - 1; ++i) {
            if (data.charAt(i) == '\\' && data.charAt(i + 1) == '\\') {
                data.deleteCharAt(i);
            }
        }
        Element[] elements = ElementField.safeFactory(context.getDocHeader(), baseChar, false, null, data.toString(), body);
        for (int i = 0; i < elements.length; ++i) {
            context.addElement(elements[i]);
        }
        if (cElement != null) {
            context.addElement(cElement);
        }
    }

    @Override
    public boolean flag() {
        return true;
    }

    @Override
    public void onText(RtfToken token) throws RtfException {
        // Only text at depth 1 counts as field code.
        if (depth == 1) {
            text.append(escapeRtf(token.text));
        } else {
            body.add(new ElementText(token.text));
        }
    }

    private String escapeRtf(String data) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < data.length(); ++i) {
            char ch = data.charAt(i);

            if (ch < 128) {
                b.append(ch);
                if (ch == '\\') {
                    b.append('\\');
                }
            } else if (ch < 256) {
                b.append("\\'").append(Integer.toHexString(ch));
            } else {
                b.append("\\u").append(Integer.toString((short) ch)).append(' ');
            }
        }
        return b.toString();
    }


    @Override
    public boolean collectsElements() {
        return true;
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void addElement(Element elem) {
        body.add(elem);
    }

    @Override
    public Element lastElement() {
        return body.last();
    }

    public void raiseMaxDepth(int newDepth) {
        // The depth only ever rises, so depth 1 holds only until a deeper group is reported.
        depth = Math.max(newDepth, depth);
    }
}
