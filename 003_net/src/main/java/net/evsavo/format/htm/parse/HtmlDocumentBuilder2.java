package net.evsavo.format.htm.parse;

import java.util.Hashtable;
import java.util.Stack;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

//
// HtmlDocumentBuilder2 class
//
/**
 * Class used to control the building of a document element structure from HTML documents.
 * The document elements are held in an encapsulated ElementList object.
 */
class HtmlDocumentBuilder2 {
    /**
     * Gets the ElementPara object at the top of the specified ElementStackWalker object.
     * This is a static method.
     * @param sw
     *      The ElementStackWalker object representing the current document element tree.
     * @return
     *      The ElementPara object at the top of the specified document element tree.
     */
    public static ElementPara paraOf(ElementStackWalker sw) {
        // Returns a paragraph only when it is the top start element of the walker; any other
        // container gives null.
        if (sw == null)
            return null;
        ElementContainer ec = sw.topStartElement();
        if (ec != null && ec instanceof ElementPara)
            return (ElementPara) ec;
        return null;
    }

    /**
     * Returns the last ElementChar in the paragraph body, or null when the paragraph is null or
     * its body holds no ElementChar.
     */
    public static ElementChar lastCharOf(ElementPara para) {
        if (para == null)
            return null;
        ElementList el = para.getElementBody();
        for (int i = el.size() - 1; i >= 0; i--)
            if (el.get(i) instanceof ElementChar) return (ElementChar) (el.get(i));
        return null;
    }

    /** The ElementList object used to hold document elements. */
    private ElementList elements;

    /** A String containing the text to be flushed as text elements are encountered in the HTML document. */
    private StringBuffer pendingText;

    /** The current element body index. */
    private int elementBodyIndex;

    /** A hash table for representing the current font pre format stack. */
    private Hashtable preFormatStacks;

    /** Creates an HtmlDocumentBuilder2 object.
     * @param _elements
     *      The ElementList object used to hold document elements.
     * @param number
     *      The current element body index.
     */
    public HtmlDocumentBuilder2(ElementList _elements, int number) {
        elements = _elements;
        pendingText = new StringBuffer();
        elementBodyIndex = number;

        preFormatStacks = new Hashtable();
        // One stack is created per name in HtmlTagList.formatTags. pushPreFormat, popPreFormat and
        // hasPreFormat look stacks up by that name, so any other name gets null from the table and
        // fails with a NullPointerException.
        for (int i = 0; i < HtmlTagList.formatTags.size(); i++)
            preFormatStacks.put(HtmlTagList.formatTags.get(i), new PreFormatTagCharStack());
    }

    /**
     * If the element list holds only a paragraph followed by a char, add a zero width space text element.
     */
    public void fixLoneChar() {
    	// Applies only when the list has exactly two elements: a paragraph followed by a char.
    	if (elements.size() != 2)
    		return;
    	if (!(elements.getLastElement() instanceof ElementChar))
    		return;
    	if (!(elements.get(elements.size() - 2) instanceof ElementPara))
    		return;

    	// The added text is a single zero width space, so the trailing char is followed by text
    	// that displays nothing.
    	elements.addLinked(new ElementText("\u200b")); // unicode 0 width space
    }
    
    /**
     * Creator tag used to store a preformatted char as defined by a tag with name equal to preformat_type.
     */
    public class PreFormatTagCharStack {
        /** A Stack object used to represent a preformatted tag char stack. */
        private Stack stack = new Stack();

        /**
         * Pushes an ElementChar object onto the preformatted tag char stack.
         * @param ec
         *      The ElementChar object to be stored in the preformatted tag char stack.
         */
        public void push(ElementChar ec) {
            stack.push(ec);
        }

        /**
         * Pops an ElementChar object off the top of the preformatted tag char stack.
         * @return
         *      The ElementChar object stored in the preformatted tag char stack.
         */
        public ElementChar pop() {
            // Stack.pop throws EmptyStackException on an empty stack, so callers must test
            // emptiness first.
            return (ElementChar) stack.pop();
        }

        /**
         * Determines whether a preformatted tag char stack is empty.
         * @return
         *      true if the preformatted tag char stack is empty; false, otherwise.
         */
        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }

    /**
     * Pushes an ElementChar object onto a preformatted tag char stack.
     * @param preformat_type
     *      The type of preformatted chars stored in the preformatted tag char stack.
     *      There is an implied preformatted tag char stack for each type of preformatted character.
     *      This parameter contains the name of the appropriate stack.
     * @param ec
     *      The ElementChar object to be stored in the preformatted tag char stack.
     */
    public void pushPreFormat(String preformat_type, ElementChar ec) {
        // Stacks are keyed by the preformat type name given here.
        PreFormatTagCharStack preFormatTagCharStack = (PreFormatTagCharStack) preFormatStacks.get(preformat_type);
        preFormatTagCharStack.push(ec);
    }

    /**
     * Pops an ElementChar object from a preformatted tag char stack.
     * @param preformat_type
     *      The type of preformatted chars stored in the preformatted tag char stack.
     *      There is an implied preformatted tag char stack for each type of preformatted character.
     *      This parameter contains the name of the appropriate stack.
     * @return
     *      The ElementChar object from the tag char stack.
     *      The stack must not be empty.
     */
    public ElementChar popPreFormat(String preformat_type) {
        PreFormatTagCharStack preFormatTagCharStack = (PreFormatTagCharStack) (preFormatStacks.get(preformat_type));
        return preFormatTagCharStack.pop();
    }

    /**
     * Determines if a preformatted tag character stack is empty.
     * @param preformat_type
     *      The type of preformatted chars stored in the preformatted tag char stack.
     *      There is an implied preformatted tag char stack for each type of preformatted character.
     *      This parameter contains the name of the appropriate stack.
     * @return
     *      true if the preformatted tag character stack is empty;
     *      false, otherwise.
     */
    public boolean hasPreFormat(String preformat_type) {
        PreFormatTagCharStack preFormatTagCharStack = (PreFormatTagCharStack) (preFormatStacks.get(preformat_type));
        return preFormatTagCharStack.isEmpty();
    }

    /**
     * Get the current element body index.
     * @return
     *      The current element body index.
     */
    public int getElementBodyIndex() {
        return elementBodyIndex;
    }

    /**
     * Adds an element to the element list.
     * If the element is an HtmlChar, the ElementChar objects at the end of the list are removed first.
     * @param e
     *      The element to add.
     */
    public void addElement(Element e) {
    	// A new HtmlChar replaces the run of ElementChar objects at the end of the list, so
    	// consecutive chars collapse into the newest one.
    	if (e instanceof HtmlChar) {
    		Element cEl = elements.getLastElement();
    		while (cEl instanceof ElementChar) {
    			elements.removeLastElement();
    			// The loop stops when the list becomes empty, because cEl is set to null.
    			if (elements.size() > 0)
    				cEl = elements.getLastElement();
    			else
    				cEl = null;
    		}
    	}

    	elements.addLinked(e);
    }

    /**
     * Finds the current ElementPara object. If an ElementTable is encountered first, null is returned.
     * @return
     *      The current ElementPara object. Null is returned if no current ElementPara object for which text can be appended is found.
     */
    public ElementPara findCurrentPara() {
        // Scans from the end of the list. A table found before any paragraph gives null, so text
        // is not added to a paragraph that comes before the table.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element el = (Element) elements.get(i);
            if (el instanceof ElementTable)
                return null;
            else if (el instanceof ElementPara)
                return (ElementPara) el;
        }
        return null;
    }

    /**
     * Finds the current ElementChar object.
     * @return
     *      The current ElementChar object. Null is returned if an ElementPara or ElementTable element is encountered first or no ElementChar object is found.
     */
    public ElementChar findCurrentChar() {
        // The search stops at the nearest paragraph or table, so only a char added after both
        // counts as current.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element el = (Element) elements.get(i);
            if (el instanceof ElementPara || el instanceof ElementTable)
                return null;
            else if (el instanceof ElementChar)
                return (ElementChar) el;
        }
        return null;
    }

    /**
     * Gets the current table.
     * @return
     *      The most recently defined table if the topmost document element is a table; null, otherwise.
     */
    public ElementTable getCurrentTable() {
        if (elements.size() < 1)
            return null;
        // Only the last element is checked; a table anywhere else in the list is not current.
        Element el = elements.getLastElement();
        return (el instanceof ElementTable) ? (ElementTable) el : null;
    }

    /**
     * Gets the current row.
     * @return
     *      The most recently defined row if there is a topmost document element table and if it contains at least one row; null, otherwise.
     */
    public ElementRow getCurrentRow() {
        ElementTable table = getCurrentTable();
        if (table == null)
            return null;
        int size = table.getNumRows();
        if (size == 0)
            return null;
        // The row is the table's last row; a table with no rows gives null.
        return ((table.getLastRow()));
    }

    /**
     * Determines if this builder element list has elements.
     * @return
     *      true if this builder element list has elements; false, otherwise.
     */
    public boolean hasElements() {
        return elements.size() > 0;
    }

    /**
     * Gets the number of elements in this builder element list.
     * @return
     *      The number of elements in this builder element list.
     */
    public int elementCount() {
        return elements.size();
    }

    /**
     * Gets the element at the specified index.
     * The first element is index zero.
     * @param pos
     *      The index of the element to return.
     * @return
     *      The element at the specified index.
     */
    public Element elementAt(int pos) {
        return (Element) elements.get(pos);
    }

    /**
     * Gets the element at the top of the element stack.
     * The element remains on the stack.
     * @return
     *      The element at the top of the element stack.
     */
    public Element peekElement() {
        return elements.getLastElement();
    }

    /**
     * Inserts an element at the position of the top element of the element list.
     * @param e
     *      The element to insert.
     */
    public void replaceLast(Element e) {
        // Nothing is removed: e takes the second-to-last slot, and the previous last element stays
        // at the end.
        elements.insertElement(elements.size() - 1, e);
    }

    /**
     * Removes the element at the top of the element list.
     */
    public void popElement() {
        elements.removeLastElement();
    }

    /**
    Appends a String object to the pending text.
    @param s
    An String value.
    */
    public void appendText(String s) {
        pendingText.append(s);
    }

    /**
     * Determines if there is pending text.
     * @return
     *      true if there is pending text; false, otherwise.
     */
    public boolean hasText() {
        return pendingText.length() > 0;
    }

    /**
     * Add the pending text to the element list.
     */
    public void flushText() {
    	// An element is added even when no text is pending, so callers test hasText first.
    	String fText = pendingText.toString();
        addElement(new ElementText(fText));

        // The buffer is reset so the next flush holds only text appended after this one.
        pendingText = new StringBuffer();
    }

}
