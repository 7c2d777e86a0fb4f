/*
 * Collects the document elements produced at one nesting level into a ListBody supplied by the
 * caller, writing into that list directly. Plain text is gathered in a separate buffer and only
 * becomes an ElementText when flushText is called. Each inline tag name has its own stack of
 * ElementChar values. The find methods search backward from the end of the body and give up at a
 * paragraph or table rather than crossing it.
 */
package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.document.DocBody;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.util.ObjectStack;

class OutputBuffer {

    private ListBody body;

    private StringBuffer textBuffer;

    /**
     * Nesting depth handed in by the creator; it is stored and returned unchanged.
     */
    private int level;

    /**
     * Keys are the names in HtmlTagNames.INLINE_TAGS. A name outside that list has no stack, so
     * pushChar, popChar and hasPendingChar throw NullPointerException for it.
     */
    private Hashtable<String, CharStack> styleStates;

    /**
     * Replaces each per-tag stack with an empty one, so every inline tag keeps a stack.
     */
    public void clearBuffers() {
        // Because body is the caller's list, clearing it empties that list too.
        body.clear();
        for (String key : styleStates.keySet())
            styleStates.put(key, new CharStack());
    }

    public class CharStack {
        private ObjectStack<ElementChar> stack=new ObjectStack<ElementChar>();

        public void push(ElementChar theChar) {
            stack.push(theChar);
        }

        public ElementChar pop() {
            return stack.pop();
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }

    /**
     * Returns the document's last element body only when it is a paragraph. A null document, a
     * null body or any other type gives null.
     */
    public static ElementPara getBodyParagraph(DocBody docBody) {
        if (docBody == null) return null;
        IElementBody elemBody=docBody.getLastElementBody();
        if ((elemBody == null) || !(elemBody instanceof ElementPara)) return null;
        return (ElementPara) elemBody;
    }


    public static ElementChar getLastChar(ElementPara para) {
        if (para == null) return null;
        ListBody body=para.getElements();
        for (int i=body.size() - 1; i >= 0; i--) {
            if (body.get(i) instanceof ElementChar)
                return (ElementChar) body.get(i);
        }
        return null;
    }

    public OutputBuffer(ListBody bodyElements, int levelFromMaster) {
        body=bodyElements;
        textBuffer=new StringBuffer();
        level=levelFromMaster;
        styleStates=new Hashtable<String, CharStack>();
        for (int i=0; i < HtmlTagNames.INLINE_TAGS.size(); i++)
            styleStates.put(HtmlTagNames.INLINE_TAGS.get(i), new CharStack());
    }

    /**
     * Acts only on a body of exactly two elements, a paragraph followed by a character element. In
     * that case it appends a zero-width space (U+200B) as text.
     */
    public void addZeroWidthSpace() {
        if (body.size() != 2) return;
        Element last=body.lastElement();
        if (!(last instanceof ElementChar)) return;
        Element secLast=(Element) body.get(body.size() - 2);
        if (!(secLast instanceof ElementPara)) return;
        body.append(new ElementText("\u200b"));
    }

    public void pushChar(String tagName, ElementChar theChar) {
        styleStates.get(tagName).push(theChar);
    }

    public ElementChar popChar(String tagName) {
        return styleStates.get(tagName).pop();
    }

    /**
     * Returns true when the tag's stack is empty.
     */
    public boolean hasPendingChar(String tagName) {
        return styleStates.get(tagName).isEmpty();
    }

    public int getLevel() {
        return level;
    }

    /**
     * A TagChar first removes every ElementChar at the end of the body, so it replaces that run:
     * [para, char, char] plus a TagChar becomes [para, TagChar]. Other elements are appended as
     * they are.
     */
    public void addElement(Element elem) {
        if (elem instanceof TagChar) {
            Element elemLast=body.lastElement();
            while (elemLast instanceof ElementChar) {
                body.removeLastElement();
                if (body.size() > 0)
                    elemLast=body.lastElement();
                else
                    elemLast=null;
            }
        }
        body.append(elem);
    }

    public ElementPara findLastParagraph() {
        // A table met before any paragraph ends the search with null: [para, table] gives null.
        for (int i=body.size() - 1; i >= 0; i--) {
            Element elem=(Element) body.get(i);
            if (elem instanceof ElementTable) return null;
            if (elem instanceof ElementPara)
                return (ElementPara) elem;
        }
        return null;
    }

    public ElementChar findLastChar() {
        for (int i=body.size() - 1; i >= 0; i--) {
            Element elem=(Element) body.get(i);
            // Stops at the nearest paragraph or table, so only characters after it are found.
            if ((elem instanceof ElementPara) ||
                    (elem instanceof ElementTable)) return null;
            if (elem instanceof ElementChar)
                return (ElementChar) elem;
        }
        return null;
    }

    public ElementTable findLastTable() {
        if (body.size() < 1) return null;
        Element lastElement=body.lastElement();
        if (lastElement instanceof ElementTable)
            return (ElementTable) lastElement;
        return null;
    }

    public ElementRow findLastRow() {
        ElementTable tableOn=findLastTable();
        if (tableOn == null) return null;
        if (tableOn.getRowCount() == 0) return null;
        return tableOn.getLastRow();
    }

    public boolean hasElements() {
        return body.size() > 0;
    }

    public int elementCount() {
        return body.size();
    }

    public Element getElement(int i) {
        return (Element) body.get(i);
    }

    public Element lastElement() {
        return body.lastElement();
    }

    /**
     * Assumes a non-empty body, since the index is the size minus one.
     */
    public void replaceLast(Element elem) {
        body.setElement(body.size() - 1, elem);
    }

    public void removeLast() {
        body.removeLastElement();
    }

    public void appendText(String text) {
        textBuffer.append(text);
    }

    public boolean hasText() {
        return textBuffer.length() > 0;
    }

    /**
     * Adds the buffered text even when it is empty; use hasText to test first. The buffer is then
     * replaced by a new one.
     */
    public void flushText() {
        addElement(new ElementText(textBuffer.toString()));
        textBuffer=new StringBuffer();
    }
}
