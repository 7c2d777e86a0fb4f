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

/**
 * Encapsulates a layer of context into a stack of ElementList's.
 * Whenever a new element is added is always into the enclosed ElementList.
 *
 */
class HtmlParseContext
    {

    private ElementList elements;
    private int bodyKind;
    private StringBuffer text;
    private Hashtable preFormatStacks;

    /**
     * body is kept by reference, so every add goes straight into the caller's list.
     */
    public HtmlParseContext(ElementList body, int bodyKind)
        {
        elements = body;
        text = new StringBuffer();
        this.bodyKind = bodyKind;

        // Create the preformat stacks that will hold the prior preformat state.
        preFormatStacks = new Hashtable();
        // There is one stack per format tag name. push, pop and isPreFormatEmpty need one of these
        // lowercase names; any other key finds no stack, and the call fails with a
        // NullPointerException.
        for (int i = 0; i < HtmlTagList.formatTags.size(); ++i)
            preFormatStacks.put(HtmlTagList.formatTags.get(i), new PreFormatTagCharStack());
        }

    /**
     * If the list consists only of an ElementPara followed by an ElementChar,
     * adds a zero-width space so the paragraph is not empty.
     */
    public void padEmptyPara() {
        // if there is not currently only an empty ElementPara in the list, return.
        if (elements.size() != 2)
            return;
        if (!(elements.getLastElement() instanceof ElementChar))
            return;
        if (!((elements.get(elements.size() - 2) instanceof ElementPara)))
            return;
        elements.addLinked(new ElementText("\u200b"));
    }

    public static ElementPara findParaOf(ElementStackWalker stack)
        {
        if (stack == null)
            return null;
        // Only the innermost container counts, so a para that holds some other container is not
        // returned.
        ElementContainer container = stack.topStartElement();
        if (container != null && container instanceof ElementPara)
            return (ElementPara) container;
        return null;
        }

    public static ElementChar findLastCharIn(ElementPara para)
        {
        if (para == null)
            return null;
        ElementList ents = para.getElementBody();
        // The scan runs from the end, so the last char in the para body is returned.
        for (int i = ents.size() - 1; i >= 0; --i)
            {
            if (ents.get(i) instanceof ElementChar)
                return (ElementChar) ents.get(i);
            }
        return null;
        }

    public void pushPreFormatChar(String tag, ElementChar ec)
        {
        PreFormatTagCharStack stack = (PreFormatTagCharStack) preFormatStacks.get(tag);
        stack.push(ec);
        }

    public ElementChar popPreFormatChar(String tag)
        {
        PreFormatTagCharStack stack = (PreFormatTagCharStack) preFormatStacks.get(tag);
        // java.util.Stack.pop throws EmptyStackException if nothing was pushed for this tag, so
        // check isPreFormatEmpty first.
        return stack.pop();
        }

    public boolean isPreFormatEmpty(String tag)
        {
        PreFormatTagCharStack stack = (PreFormatTagCharStack) preFormatStacks.get(tag);
        return stack.isEmpty();
        }

    public int getBodyKind()
        {
        return bodyKind;
        }

    public void addElement(Element ent)
        {
        // A new HtmlChar replaces any chars already at the tail. Back-to-back format changes
        // therefore leave only the latest one.
        if (ent instanceof HtmlChar)
            {
            Element tail = elements.size() > 0 ? elements.getLastElement() : null;
            while (tail instanceof ElementChar)
                {
                elements.removeLastElement();
                // The loop stops on an empty list so that getTail is not called with nothing left.
                if (elements.size() > 0)
                    tail = elements.getLastElement();
                else
                    tail = null;
                }
            }
        elements.addLinked(ent);
        }

    public ElementPara findEnclosingPara()
        {
        for (int i = elements.size() - 1; i >= 0; --i)
            {
            Element ent = (Element) elements.get(i);
            if (ent instanceof ElementTable)
                return null; // Don't search back past a table
            if (ent instanceof ElementPara)
                return (ElementPara) ent;
            }
        return null;
        }

    public ElementChar findLastChar()
        {
        for (int i = elements.size() - 1; i >= 0; --i)
            {
            Element ent = (Element) elements.get(i);
            // A char is not looked for before the start of the current paragraph or table.
            if (ent instanceof ElementPara || ent instanceof ElementTable)
                return null;
            if (ent instanceof ElementChar)
                return (ElementChar) ent;
            }
        return null;
        }

    public ElementTable findTopTable()
        {
        if (elements.size() < 1)
            return null;
        Element ent = elements.getLastElement();
        // Only a table that is the very last element counts.
        if (ent instanceof ElementTable)
            return (ElementTable) ent;
        return null;
        }

    public ElementRow findLastRow()
        {
        ElementTable table = findTopTable();
        if (table == null)
            return null;
        if (table.getNumRows() == 0)
            return null;
        return table.getLastRow();
        }

    public boolean hasElements()
        {
        return elements.size() > 0;
        }

    public int size()
        {
        return elements.size();
        }

    public Element getElement(int index)
        {
        return (Element) elements.get(index);
        }

    public Element peekElement()
        {
        return elements.getLastElement();
        }

    public void replaceTop(Element newEntry)
        {
        // The current tail is removed and the new entry is appended in its place.
        elements.removeLastElement();
        elements.addLinked(newEntry);
        }

    public void popElement()
        {
        elements.removeLastElement();
        }

    public void appendText(String textBlock)
        {
        text.append(textBlock);
        }

    public boolean hasText()
        {
        return text.length() > 0;
        }

    public void flushText()
        {
        // This adds an ElementText even when the buffer is empty, and callers use hasText() to
        // avoid that.
        addElement(new ElementText(text.toString()));
        text = new StringBuffer();
        }

    /**
     * A stack of the ElementChar's saved for one format tag.
     */
    public class PreFormatTagCharStack
        {
        /**
         * The underlying Stack object that holds the elements.
         */
        private Stack stack;

        /**
         * Constructs a new PreFormatCharTagStack.
         */
        public PreFormatTagCharStack()
            {
            stack = new Stack();
            }

        /**
         * Pushes an ElementChar onto the underlying stack.
         *
         * @param c The ElementChar to push.
         */
        public void push(ElementChar c)
            {
            stack.push(c);
            }

        /**
         * Pops an ElementChar from the underlying stack and returns it.
         *
         * @return The popped ElementChar.
         */
        public ElementChar pop()
            {
            return (ElementChar) stack.pop();
            }

        /**
         * Tells whether the underlying stack is empty.
         *
         * @return True if and only if the underlying stack is empty.
         */
        public boolean isEmpty()
            {
            return stack.isEmpty();
            }
        }
    }
