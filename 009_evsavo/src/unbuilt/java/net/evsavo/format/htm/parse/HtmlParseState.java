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
import net.evsavo.util.LinkedStack;

/**
 * Holds state information for the streaming parse process
 */
class HtmlParseState {
    /**
     * The body is the caller's ListBody, held by reference, so every change made here also shows
     * in that list.
     */
    private ListBody body;
    /**
     * Collects text that arrives over several streaming events until flushText turns it into one
     * ElementText.
     */
    private StringBuffer textBuffer;
    private int level;
    /**
     * Table of CharStacks, keyed by inline tag names.
     */
    private Hashtable charStacks;

    /**
     * Resets parse state by clearing the body and the char stacks.
     */
    public void reset() {
        // Clears the caller's ListBody too, since it is the same list passed to the constructor.
        body.clear();
        for (int i = 0; i < HtmlTagNames.INLINE_TAG_NAMES.size(); i++)
            charStacks.put(HtmlTagNames.INLINE_TAG_NAMES.get(i), new CharStack());
    }


    /**
     * Returns the last body element of the DocBody if it is a paragraph.
     *
     * @param body  The document DocBody
     * @return The ElementPara at the end of body, or null if body is null or its last
     * body element is not an ElementPara
     */
    public static ElementPara getBodyParagraph(DocBody body) {
        if (body == null)
            return null;
        IElementBody bodyElement = body.getLastBodyElement();
        if ((bodyElement == null) || (!(bodyElement instanceof ElementPara)))
            return null;
        return (ElementPara) bodyElement;
    }

    /**
     * Finds the last ElementChar from a paragraph, or returns null if none exist.
     * @param para The paragraph to search
     * @return The last ElementChar encountered, or null if there are no ElementChars
     */
    public static ElementChar getLastChar(ElementPara para) {
        if (para == null)
            return null;
        ListBody body = para.getBody();
        // Scans from the end so the char nearest the paragraph's end is returned.
        for (int i = body.size() - 1; i >= 0; i--) {
            if (body.get(i) instanceof ElementChar)
                return (ElementChar) body.get(i);
        }
        return null;
    }

    /**
     *	Constructs a parse state and binds it to a ListBody.
     *
     *	@param listBody ListBody to bind to
     *	@param level Current element level for the parse process
     * */
    public HtmlParseState(ListBody listBody, int level) {
        body = listBody;
        textBuffer = new StringBuffer();
        this.level = level;

        // There is one CharStack per inline tag name. A name outside HtmlTagNames.INLINE_TAG_NAMES
        // has no stack, so pushChar, popChar and hasChar throw NullPointerException for it.
        charStacks = new Hashtable();

        //	Set up CharStacks for each possible char-level open tag.
        for (int i = 0; i < HtmlTagNames.INLINE_TAG_NAMES.size(); i++)
            charStacks.put(HtmlTagNames.INLINE_TAG_NAMES.get(i), new CharStack());
    }

    /**
     * Appends a zero-width text element when the body holds exactly a paragraph
     * followed by a char.
     */
    public void addZeroWidthText() {
        //  If there are elements in the body besides the paragraph-char pair, or the last element
        // is not a char, do nothing
        if (body.size() != 2)
            return;
        // Size is exactly 2 here, so this tests index 1 and the paragraph check below tests index
        // 0.
        if (!(body.last() instanceof ElementChar))
            return;
        //  If the first element in the body is not a paragraph, do nothing.
        if (!(body.get(body.size() - 2) instanceof ElementPara))
            return;
        //  Append a zero-width text element.
        body.addLinked(new ElementText("\u200B")); // zero-width unicode space
    }

    /**
     * Pushes a char onto the stack.
     *
     * @param level The tag name for the stack (such as b)
     * @param ec  The ElementChar where the level change occurred.
     */
    public void pushChar(String level, ElementChar ec) {
        // The level must be one of the inline tag names, or the stack lookup is null.
        CharStack stack = (CharStack) charStacks.get(level);
        stack.push(ec);
    }

    /**
     * Pops a char off a stack.
     *
     * @param level The tag name whose stack's top is to be popped
     * of.
     */
    public ElementChar popChar(String level) {
        CharStack stack = (CharStack) charStacks.get(level);
        return stack.pop();
    }

    /**
     * Returns the isEmpty state of the stack referenced by level.
     *
     * @param level The level name to test
     */
    public boolean hasChar(String level) {
        CharStack stack = (CharStack) charStacks.get(level);
        // True means no char is stacked for this tag.
        return stack.isEmpty();
    }

    /**
     * Returns the level of processing.
     *
     * @return The current parse level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Adds an element to the body.
     *
     * @param element  The element to add to the document
     */
    public void addElement(Element element) {
        //	Before a StyledChar, drop any ElementChars at the end of the body
        if (element instanceof StyledChar) {
            // Trailing ElementChars are unlinked one by one until a non-char is reached or the
            // body is empty.
            Element lastElement = body.last();
            while (lastElement instanceof ElementChar) {
                body.unlinkLast();
                // The size check keeps last() from being called on an empty body.
                if (body.size() > 0)
                    lastElement = body.last();
                else
                    lastElement = null;
            }
        }
        body.addLinked(element);
    }

    /**
     * Returns the last ElementPara from the body, if present.  Returns null for a ElementTable or if there are
     * no paras or tables.
     */
    public ElementPara findLastParagraph() {
        // The scan stops at a table, so a paragraph before the last table is never returned. For
        // example, [para, table] gives null.
        for (int i = body.size() - 1; i >= 0; i--) {
            Element current = (Element) body.get(i);
            if (current instanceof ElementTable)
                return null;
            if (current instanceof ElementPara)
                return (ElementPara) current;
        }
        return null;
    }

    /**
     * Returns the last ElementChar from the body.  Returns null for a paragraph or table,
     * if there are no preceding ElementChars before a ElementPara or ElementTable is reached,
     * or if there are no elements whatsoever.
     *
     * @return The last ElementChar in the body
     */
    public ElementChar findLastChar() {
        // Only chars after the last paragraph or table count. [char, para] gives null, while
        // [para, char, text] gives the char.
        for (int i = body.size() - 1; i >= 0; i--) {
            Element current = (Element) body.get(i);
            if ((current instanceof ElementPara) || (current instanceof ElementTable))
                return null;
            if (current instanceof ElementChar)
                return (ElementChar) current;
        }
        return null;
    }

    /**
     * Gets the last element of the body if it is an ElementTable.
     *
     * @return The ElementTable at the end of the body, or null if none exists
     */
    public ElementTable getTopTable() {
        // This guard keeps last() from being called on an empty body.
        if (body.size() < 1)
            return null;
        Element top = body.last();
        if (top instanceof ElementTable)
            return (ElementTable) top;
        else
            return null;
    }

    /**
     * Gets the current (last) row from a table.
     *
     * @return The current ElementRow in the table, or null if none can be found
     */
    public ElementRow getCurrentRow() {
        ElementTable table = getTopTable();
        if (table == null)
            return null;
        // Checking the row count first means getLastRow is only called on a table that has rows.
        if (table.getRowCount() == 0)
            return null;
        return table.getLastRow();
    }

    /**
     * Returns true if there are any elements in the body being built.
     *
     * @return  True if there are any elements in the body being built
     */
    public boolean hasElements() {
        return body.size() > 0;
    }

    /**
     * Returns the number of elements in the build state.
     *
     * @return  The number of elements in the build state
     */
    public int size() {
        return body.size();
    }

    /**
     * Returns a element from the parse state's body.
     *
     * @param index The index of the element to return
     * @return Returns the Element at the indicated location
     */
    public Element get(int index) {
        return (Element) body.get(index);
    }

    /**
     * Looks at the last Element of the body without removing it.
     *
     * @return Element on the top of the stack, but does not remove it from the parse state
     */
    public Element peek() {
        return body.last();
    }

    /**
     * Replaces the last element in the parse state.
     */
    public void replaceLast(Element element) {
        body.unlinkLast();
        body.addLinked(element);
    }

    /**
     * Removes the last element from the parse state by unlinking it from the body.
     */
    public void removeLast() {
        body.unlinkLast();
    }

    /**
     * Appends a string of text onto the build state's text buffer.  This is handy when a single block of text may be reported via a
     * number of streaming events.
     *
     * @param text The text to append to the text buffer
     */
    public void appendText(String text) {
        textBuffer.append(text);
    }

    /**
     * Returns true if there is text pending in the text buffer, false if it is empty.  A good way to see if the text buffer should be flushed.
     *
     * @return  Booleanly, true if there is text in the text buffer, false if it is empty
     */
    public boolean hasText() {
        return textBuffer.length() > 0;
    }

    /**
     * Adds the buffered text to the body as an ElementText and starts a new buffer.
     */
    public void flushText() {
        // This adds an ElementText even when the buffer is empty; callers use hasText to avoid
        // that. The text goes through addElement, so its trailing-char handling runs first.
        addElement(new ElementText(textBuffer.toString()));
        // A fresh buffer keeps flushed text from being added a second time.
        textBuffer = new StringBuffer();
    }

    /**
     * Stack of ElementChars for one inline tag name.
     */
    public class CharStack {
        /**
         * The last char pushed is the first popped.
         */
        private LinkedStack stack;

        /**
         * Constructs an empty CharStack.
         */
        public CharStack() {
            stack = new LinkedStack();
        }

        /**
         * Pushes an ElementChar onto the CharStack.
         *
         * @param ec  The ElementChar to push onto the stack
         */
        public void push(ElementChar ec) {
            stack.push(ec);
        }

        /**
         * Removes and returns the top ElementChar from the stack.
         *
         * @return The top ElementChar from the stack
         */
        public ElementChar pop() {
            return (ElementChar) stack.pop();
        }

        /**
         * Returns the isEmpty state of the underlying stack.
         *
         * @return Boolean value that is true if the stack is empty, false if not
         */
        public boolean isEmpty() {
            return stack.isEmpty();
        }
    } // End of CharStack embedded class
}
