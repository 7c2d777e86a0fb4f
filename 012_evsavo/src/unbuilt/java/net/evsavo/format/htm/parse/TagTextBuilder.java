package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.document.DocBody;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.util.BidiUtil;

/**
 * A class to build character contents for ElementText.
 *
 */
class TagTextBuilder {

    /**
     * Collects text in textBuffer until flushTextFull turns it into ElementChar and ElementText
     * items. Those go into elements, the list passed to the constructor, which is changed in
     * place.
     */
    private StringBuffer textBuffer;
    private ListBody elements;
    private int level;
    private Hashtable charStacks;
    private ElementTable table;

    /**
     * Removes all elements and all open character scopes.
     */
    public void reset() {
        // elements is the caller's list, so this empties it there too.
        elements.clear();
        for (int i = 0; i < ElementRegistry.CHAR_TAG_NAMES.size(); i++)
            charStacks.put(ElementRegistry.CHAR_TAG_NAMES.get(i), new CharStack());
    }

    /**
     * An inner class to manage the list of ElementChars currently open.
     */
    public class CharStack {
        private net.evsavo.util.ObjectStack stack;

        public CharStack() {
            stack = new net.evsavo.util.ObjectStack();
        }

        public void push(ElementChar theChar) {
            stack.push(theChar);
        }

        public ElementChar pop() {
            return (ElementChar) stack.pop();
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }

    /**
     * Returns the last active paragraph element (or null if none exists) in the
     * given document body.
     *
     * @param docBody
     * @return the last paragraph element, null if none exists
     */
    public static ElementPara findParagraph(DocBody docBody) {
        if (docBody == null) {
            return null;
        }
        IElementBody elemBody = docBody.getLastBody();
        if ((elemBody == null) || !(elemBody instanceof ElementPara)) {
            return null;
        }
        return (ElementPara) elemBody;
    }

    /**
     * Returns the last character in the paragraph from the given element.
     * Returns null if none exists.
     *
     * @param para
     * @return the last ElementChar, or null if none exists
     */
    public static ElementChar lastChar(ElementPara para) {
        if (para == null) {
            return null;
        }
        ListBody body = para.getElements();
        for (int i = body.size() - 1; i >= 0; i--) {
            if (body.get(i) instanceof ElementChar) {
                return (ElementChar) body.get(i);
            }
        }
        return null;
    }

    /**
     * Constructor.
     *
     * @param bodyElements
     * @param levelFromMaster
     * @param tableOn
     */
    public TagTextBuilder(ListBody bodyElements, int levelFromMaster, ElementTable tableOn) {
        elements = bodyElements;
        textBuffer = new StringBuffer();
        level = levelFromMaster;
        table = tableOn;
        charStacks = new Hashtable();
        // There is one stack per name in ElementRegistry.CHAR_TAG_NAMES. The stack methods below
        // need one of those names, since any other finds no stack and throws NullPointerException.
        for (int i = 0; i < ElementRegistry.CHAR_TAG_NAMES.size(); i++)
            charStacks.put(ElementRegistry.CHAR_TAG_NAMES.get(i), new CharStack());
    }

    /**
     * Adds a zero width space when the elements are only a paragraph
     * followed by a char with no text in it.
     */
    public void addZeroWidthSpaceIfNeeded() {
        // Fires only for exactly a paragraph followed by a char. The U+200B gives that char some
        // text without adding anything visible.
        if (elements.size() != 2) {
            return;
        }
        Element last = elements.getLastItem();
        if (!(last instanceof ElementChar)) {
            return;
        }
        Element secLast = (Element) elements.get(elements.size() - 2);
        if (!(secLast instanceof ElementPara)) {
            return;
        }

        elements.appendItem(new ElementText("\u200b"));
    }

    /**
     * Add a scope to the stack when it's opened.
     *
     * @param tagName of the char's stack.
     * @param theChar
     */
    public void pushChar(String tagName, ElementChar theChar) {
        ((CharStack) charStacks.get(tagName)).push(theChar);
    }

    /**
     * Removes and returns the currently open char scope.
     *
     * @param tagName of the active char.
     */
    public ElementChar peekChar(String tagName) {
        return ((CharStack) charStacks.get(tagName)).pop();
    }

    /**
     * Is the character scope stack empty?
     *
     * @param tagName of the active char.
     * @return true if no character scope is open
     */
    public boolean isCharStackEmpty(String tagName) {
        return ((CharStack) charStacks.get(tagName)).isEmpty();
    }

    /**
     * Returns the level from the master.
     *
     * @return the level from the master
     */
    public int getLevel() {
        return level;
    }

    /**
     * Add an element to the text list.
     *
     * Ensures that there are no 'loose' characters that might get torn off.
     * @param elem the element to add
     */
    public void addElement(Element elem) {
        // Trailing ElementChar items with no text after them are dropped before a break is added.
        // The loop stops once the list is empty.
        if (elem instanceof ElementBreak) {
            Element elemLast = elements.getLastItem();
            while (elemLast instanceof ElementChar) {
                elements.removeLastItem();
                if (elements.size() > 0)
                    elemLast = elements.getLastItem();
                else
                    elemLast = null;
            }
        }
        elements.appendItem(elem);
    }

    /**
     * Search backwards through the elements looking for the currently open para.
     * Returns it, or null if none is found.
     * If it finds a table first it returns null.
     * @return
     */
    public ElementPara findCurrentPara() {
        // A table found first ends the search, so a paragraph before a table is never treated as
        // open.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element elem = (Element) elements.get(i);
            if (elem instanceof ElementTable)
                return null;
            if (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;
                return para;
            }
        }
        return null;
    }

    /**
     * Search backwards through the elements looking for the currently open char.
     * If it hits the start of a para, the start of a table or an end of line it returns null.
     * @return
     */
    public ElementChar findCurrentChar() {
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element elem = (Element) elements.get(i);
            if ((elem instanceof ElementPara) || (elem instanceof ElementTable) || (elem instanceof ElementEoln))
                return null;
            if (elem instanceof ElementChar) {
                ElementChar elemC = (ElementChar) elem;
                return elemC;
            }
        }
        return null;
    }

    /**
     * Gets the table element for the currently open table (or null if none open)
     *
     * @return the table or null
     */
    public ElementTable getTable() {
        return this.table;
    }

    /**
     * Sets the table element for the currently open table (or null if no longer open)
     */
    public void setTable(ElementTable table) {
        // A non-null table is also appended to the elements; passing null only clears the field.
        if (table != null) {
            addElement(table);
        }
        this.table = table;
    }

    /**
     * Gets the current row element in the table (or null if none).
     *
     * @return the current row or null
     */
    public ElementRow currentRow() {
        ElementTable tableOn = this.getTable();
        if (tableOn == null) {
            return null;
        }
        if (tableOn.getRowCount() == 0) {
            return null;
        }
        return tableOn.getLastRow();
    }

    /**
     * Returns true if there is a current text element.
     *
     * @return true if there is a current text element
     */
    public boolean hasElements() {
        return (elements.size() > 0);
    }

    public int elementCount() {
        return elements.size();
    }

    public Element getElement(int i) {
        return (Element) elements.get(i);
    }

    /**
     * returns a reference to the last element in the text list.
     * WARNING: this may be a special element, rather than a text
     * element, so check before use. Not recommended if you are
     * working with a stack.
     *
     * @return a reference to the last text element
     */
    public Element lastElement() {
        return elements.getLastItem();
    }

    public void replaceLastElement(Element elem) {
        elements.replaceItem(elements.size() - 1, elem);
    }

    public void removeLastElement() {
        elements.removeLastItem();
    }

    /**
     * Appends text to the text element for an update.
     *
     * @param text is the text to be appended
     */
    public void appendText(String text) {
        textBuffer.append(text);
    }

    public boolean hasText() {
        return (textBuffer.length() > 0);
    }

    private boolean isSpaceOrDigit(char ch) {
        return (ch == ' ' || (ch >= '0' && ch <= '9'));
    }

    /**
     * Flush the characters we accumulated in appendText().
     *
     */
    public void flushTextFull() {
        ElementChar charOn = findCurrentChar();
        boolean foundStartChar = (charOn != null);
        if (!foundStartChar) {
            // there is no char so make one from the last element's header
            charOn = new ElementChar(elements.getLastItem().getHdr());
        }


        // break this text up into separate text and char elements for any different region segments.
        ElementChar chrStartOfInsert = null;
        int start = 0;
        // Region 1 is folded into 0 throughout. When the current char is in region 1 and the text
        // stays in region 0, the end still adds a region-0 copy before the last text.
        int region = charOn.getRegion();
        if (region == 1)
            region = 0;
        for (int ind = 0; ind < textBuffer.length(); ind++) {
            char ch = textBuffer.charAt(ind);
            // Region 2 is the only one that clears ltr. A non-space right after a space is
            // classified in left-to-right context.
            boolean _ltr = region != 2;
            if (ch != ' ' && ind > 0 && textBuffer.charAt(ind - 1) == ' ')
                _ltr = true;
            int regionChar = BidiUtil.getRegion(ch, charOn.getFont().getCharset(), _ltr, charOn.getLanguage().getScript());
            if (regionChar == 1)
                regionChar = 0;

            // Only the first character can open a new region before any text is written. It is
            // added at once under its own char, and start moves past it.
            if (regionChar != region && ind == 0 && ind == start && !isSpaceOrDigit(ch)) {
                // we are just starting this text and the first character sets our region.
                charOn = new ElementChar(charOn);
                charOn.setRegion(regionChar);
                charOn.ltr = (regionChar != 2);

                addElement(new ElementChar(charOn));
                addElement(new ElementText(textBuffer.substring(start, ind + 1)));

                start++;
                region = regionChar;
            }


            // Spaces and digits never start a segment; they stay in the region of the text before
            // them. Example: with charOn in region 0 and 'ab XY', where X and Y are in region 2,
            // 'ab ' is added at X under the existing char. The end then adds a region-2 char
            // followed by 'XY'.
            if (ind > start && region != regionChar && !isSpaceOrDigit(ch)) {
                if (region != charOn.getRegion()) {
                    // remember the char where the inserted text started
                    if (chrStartOfInsert == null)
                        chrStartOfInsert = charOn;

                    charOn = new ElementChar(charOn);
                    charOn.setRegion(region);
                    charOn.ltr = (region != 2);

                    addElement(new ElementChar(charOn));
                }

                addElement(new ElementText(textBuffer.substring(start, ind)));

                start = ind;
                region = regionChar;
            }
        }

        // if the region is not our char's region, start a new char for the remaining text.
        if (region != charOn.getRegion()) {
            if (chrStartOfInsert == null)
                chrStartOfInsert = charOn;

            charOn = new ElementChar(charOn);
            charOn.setRegion(region);
            charOn.ltr = (region != 2);

            addElement(new ElementChar(charOn));
        }

        // An empty buffer still appends an empty ElementText.
        addElement(new ElementText(textBuffer.substring(start)));

        textBuffer = new StringBuffer();
    }
}
