package net.evsavo.format.htm.markup;

import java.util.Hashtable;

import net.evsavo.document.DocBody;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.util.CharRegion;
import net.evsavo.util.ObjectStack;

/**
 * OutputBodyWriter is used to write document elements as they are processed.
 * The writer is constructed with a reference to the body, and the level. This class
 * either places contents into the body, or in the case of a table, into the cell's
 * own body.
 */
class OutputBodyWriter
{
    /**
     * reference to main document body
     */
    private ListBody body;


    /**
     * reference to text buffer for text being accumulated at this level
     */
    private StringBuffer textBuffer;


    /**
     * nesting level
     */
    private int level;


    /**
     * the table currently being parsed into
     */
    private ElementTable table;


    /**
     * the list of char stacks, by tag name
     */
    private Hashtable stacks;

    /**
     * Empties the body contents and gives every tag name a new, empty stack.
     */
    public void clear()
    {
        body.clear();
        for (int i = 0; i < HtmlTags.TAG_NAMES.size(); i++)
            stacks.put(HtmlTags.TAG_NAMES.get(i), new CharStack());
    }

    /**
     * stack of chars for one tag name
     */
    public class CharStack
    {
        /**
         * One stack per tag name, holding the chars opened by that tag in nesting order.
         */
        private ObjectStack chars;

        public CharStack()
        {
            chars = new ObjectStack();
        }

        public void push(ElementChar theChar)
        {
            chars.push(theChar);
        }

        public ElementChar pop()
        {
            return ((ElementChar) chars.pop());
        }

        public boolean isEmpty()
        {
            return (chars.isEmpty());
        }
    }

    /**
     * returns the last para in the DocBody
     *
     * @param docBody document body
     * @return same
     */
    public static ElementPara getPara(DocBody docBody)
    {
        if (docBody == null)
            return null;
        // Returns null unless the last body is a para.
        IElementBody elemBody = docBody.getLastBody();
        if ((elemBody == null) || !(elemBody instanceof ElementPara))
            return null;
        return ((ElementPara) elemBody);
    }


    /**
     * returns the last char of a para
     *
     * @param para to get last char of
     * @return same
     */
    public static ElementChar lastChar(ElementPara para)
    {
        if (para == null)
            return null;
        ListBody body = para.getBody();
        // Scans from the end, so the char nearest the end is returned and other element kinds are
        // skipped.
        for (int i = body.size() - 1; i >= 0; i--)
            if (body.get(i) instanceof ElementChar)
                return ((ElementChar) body.get(i));

        return null;
    }


    /**
     * constuctor
     *
     * @param bodyElements    body to add elements to
     * @param levelFromMaster for nesting
     * @param tableOn         table we are processing into
     */
    public OutputBodyWriter(ListBody bodyElements, int levelFromMaster, ElementTable tableOn)
    {
        body = bodyElements;
        textBuffer = new StringBuffer();
        this.level = levelFromMaster;
        this.table = tableOn;
        this.stacks = new Hashtable();
        // Stacks exist only for names in HtmlTags.TAG_NAMES. pushChar, popChar and hasChar with
        // any other name get null from the table and throw NullPointerException.
        for (int i = 0; i < HtmlTags.TAG_NAMES.size(); i++)
            stacks.put(HtmlTags.TAG_NAMES.get(i), new CharStack());
    }

    /**
     * If the body holds exactly a para followed by a char, adds a zero width space after the char so the
     * char has text to apply to.
     */
    public void fixTrailingPara()
    {
        // Acts only when the body holds exactly two elements, a para followed by a char.
        if (body.size() != 2)
            return;
        Element last = body.lastElement();
        if (!(last instanceof ElementChar))
            return;
        Element secLast = ((Element) body.get(body.size()-2));
        if (!(secLast instanceof ElementPara))
            return;
        // add a zero width space as a marker
        body.append(new ElementText("\u200B"));
    }

    /**
     * adds the passed in char, along with it's name to a stack of chars
     *
     * @param tagName tag name
     * @param theChar ElementChar to push
     */
    public void pushChar(String tagName, ElementChar theChar)
    {
        CharStack stack = (CharStack) stacks.get(tagName);
        stack.push(theChar);
    }

    /**
     * gets the last char put on the stack, with the given name
     *
     * @param tagName tag name
     * @return same
     */
    public ElementChar popChar(String tagName)
    {
        CharStack stack = (CharStack) stacks.get(tagName);
        return (stack.pop());
    }

    /**
     * is there a stack with the given name (true if a stack with given name has no elements)
     *
     * @param tagName tag name
     * @return same
     */
    public boolean hasChar(String tagName)
    {
        CharStack stack = (CharStack) stacks.get(tagName);
        // True when the stack for tagName is empty, not when it holds a char.
        return (stack.isEmpty());
    }


    /**
     * returns nesting level
     *
     * @return same
     */
    public int getLevel()
    {
        return level;
    }


    /**
     * adds a new parsed element
     *
     * @param elem the element to add
     */
    public void addElement(Element elem)
    {
        // before a BlockElement, remove any trailing chars
        if ((body.size() > 0) && (elem instanceof BlockElement)) {
            // Chars at the end of the body are stripped before a block element. The loop stops
            // once a non-char is reached or the body is empty.
            Element elemLast = body.lastElement();
            while (elemLast instanceof ElementChar) {
                body.removeLastElement();
                if (body.size() > 0)
                    elemLast = body.lastElement();
                else
                    elemLast = null;
            }
        }
        body.append(elem);
    }


    /**
     * returns the ElementPara for the current position or null if at a table (as the current para does not apply to a table)
     *
     * @return same
     */
    public ElementPara currentPara()
    {
        // Scanning back, a table found before any para means the position is inside or after a
        // table, so null is returned.
        for (int i = body.size() - 1; i >= 0; i--)
        {
            Element elem = ((Element) body.get(i));
            if (elem instanceof ElementTable)
                return (null);
            if (elem instanceof ElementPara)
                return ((ElementPara) elem);
        }
        return null;
    }


    /**
     * returns the ElementChar for the current position or null if at a table (as the current para or char does not apply to a table)
     *
     * @return same
     */
    public ElementChar currentChar()
    {
        // Only chars after the last para or table count; reaching either one first gives null.
        for (int i = body.size() - 1; i >= 0; i--)
        {
            Element elem = ((Element) body.get(i));
            if ((elem instanceof ElementPara) || (elem instanceof ElementTable))
                return (null);
            if (elem instanceof ElementChar)
                return ((ElementChar) elem);
        }
        return null;
    }


    /**
     * returns the table being processed into
     *
     * @return table being processed into
     */
    public ElementTable getTable()
    {
        return table;
    }


    /**
     * sets the table we are processing; null to close
     *
     * @param newTable table we are processing; null for none
     */
    public void setTable(ElementTable newTable)
    {
        // if we are being set to null, we must be closing the table
        if ((newTable == null) && (table != null))
        {
            // now unbury ourselves
            Element parent = table.getParent();
            // Closing the table points this writer back at the body that holds it, which is the
            // cell body when the parent is of type 2. The table must have a parent.
            switch (parent.getType())
            {
                case 2: // cell
                    ElementCell cell = (ElementCell) parent;
                    body = cell.getCellBody();
                    break;
                default:
                    // assume in a doc body
                    body = ((IElementBody) parent).getBody();
                    break;
            }
        }
        if (newTable != null)
            this.addElement(newTable);
        table = newTable;
    }


    /**
     * returns the current row (if table is closed, last row, if no rows, null)
     *
     * @return current row
     */
    public ElementRow currentRow()
    {
        ElementTable tableOn = getTable();
        if (tableOn == null)
            return (null);
        // Both a missing table and an empty table give null.
        if (tableOn.getRowCount() == 0)
            return (null);
        return (tableOn.getLastRow());
    }


    /**
     * true if we have at least one Element
     *
     * @return true if at least one elem
     */
    public boolean hasElements()
    {
        return (body.size() > 0);
    }


    /**
     * returns number of elements
     *
     * @return same
     */
    public int elementCount()
    {
        return (body.size());
    }


    /**
     * gets a given element
     *
     * @param i element # to get
     * @return same
     */
    public Element getElement(int i)
    {
        return ((Element) body.get(i));
    }


    /**
     * gets the last element added
     *
     * @return same
     */
    public Element lastElement()
    {
        return body.lastElement();
    }


    /**
     * replaces the last element
     */
    public void replaceLast(Element elem)
    {
        // The body must not be empty, or the index is -1.
        body.replace(body.size() - 1, elem);
    }


    /**
     * removes the last element
     */
    public void removeLast()
    {
        body.removeLastElement();
    }


    /**
     * appends text to the buffer
     *
     * @param text to append
     */
    public void appendText(String text)
    {
        textBuffer.append(text);
    }


    /**
     * does this object have text buffer (true if length > 0)
     *
     * @return same
     */
    public boolean hasText()
    {
        return (textBuffer.length() > 0);
    }


    /**
     * Assigns a direction and punctuation status to each char, and then groups them by region where the direction of the puncuation is allowed to be
     * trusted.
     */
    public void flushText()
    {
        // if there is no text to flush, simply return
        if (textBuffer.length() == 0)
            return;

        // get the current character

        ElementChar charOn = currentChar();
        // boolean flagging if we found a start char (for current position)
        boolean foundStartChar = charOn != null;
        // if there was no current char, we have not started the para data

        boolean ltr, strongDirThisChar;

        // With no current char, a new char is built from the header of the last body element, so
        // the body must already hold an element.
        if (!foundStartChar)
        {
            charOn = new ElementChar(body.lastElement().getHdr());
        }

        int start = 0;
        // Region 1 is folded into 0 here and for each character below, so the two never cause a
        // break between each other.
        int region = charOn.getRegion();
        // region 1 is treated as region 0
        if (region == 1)
            region = 0;
        ltr = charOn.isLtr();
        boolean strongDirection = false;

        // punctuation is not ltr/rtl marked and takes on the dir of the text around it, so only strongly directional
        // characters are trusted to start a new direction.
        for (int ind = 0; ind < textBuffer.length(); ind++)
        {
            char ch = textBuffer.charAt(ind);
            Boolean chLtr = null;
            // Only strongly directional classes set chLtr. Digits, spaces and punctuation leave it
            // null and take the running direction.
            switch (Character.getDirectionality(ch))
            {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    chLtr = Boolean.TRUE;
                    strongDirThisChar = true;
                    break;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    chLtr = Boolean.FALSE;
                    strongDirThisChar = true;
                    break;
                default:
                    strongDirThisChar = false;
                    break;
            }

            // gets character region
            int chRegion = CharRegion.getRegion(ch, charOn.getLangProps().getLangId(), (chLtr != null) ? chLtr : ltr,
                    charOn.getFontProps().getCharset());
            if (chRegion == 1)
                chRegion = 0;
            // if char specifies region, we should break in it, even if reseting to 0.
            boolean forceRegionChange = (chRegion != region) && ((chRegion != 0) || strongDirThisChar);
            // A new run starts on a forced region change or when a strong char flips the
            // direction.
            if (((region != chRegion) && forceRegionChange) || ((chLtr != null) && (chLtr.booleanValue() != ltr)))
            {
                // after a strongly directional char, write out the text so far before starting a new char
                if (strongDirection && (ind > start))
                {
                    addElement(new ElementText(textBuffer.substring(start, ind)));
                    start = ind;
                }

                // start a new section
                Element lastElem = lastElement();
                // If nothing has been written since the last char, that char is reused rather than
                // stacking a second one.
                charOn = (lastElem instanceof ElementChar) ? ((ElementChar) lastElem) : new ElementChar(charOn);
                charOn.setRegion(chRegion);
                // For a neutral character the run is marked ltr only when its region is 2.
                charOn.ltr = (chLtr != null) ? chLtr.booleanValue() : (chRegion == 2);
                if (charOn != lastElem)
                    addElement(charOn);

                if (chLtr != null)
                    ltr = chLtr.booleanValue();
                region = chRegion;
                // The character that opens a run never counts as strong, so a break on the very
                // next character does not flush text first.
                strongDirThisChar = false;
            }

            // in region 2 carry the toggles over to their rtl counterparts
            if (charOn.isBold() && (chRegion == 2))
                charOn.setBoldRtl(new ToggleProp(true)); // no directionless toggle
            if (charOn.isItalic() && (chRegion == 2))
                charOn.setItalicRtl(new ToggleProp(true)); // no directionless toggle

            strongDirection = strongDirThisChar;
        }

        // Writes the text after the last break, or the whole buffer if no break occurred.
        if (start < textBuffer.length())
            addElement(new ElementText(textBuffer.substring(start)));

        // The buffer is emptied so the next flush starts with no leftover text.
        textBuffer.delete(0, textBuffer.length());
    }
}
