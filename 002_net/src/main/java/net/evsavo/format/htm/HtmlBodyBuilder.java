/*
 * Collects document elements for an HTML body into a list supplied by the caller. Text is buffered
 * by appendText and added as one ElementText by flushText. Char runs and other elements go in
 * through addElement. Each inline tag name has its own stack for ElementChar values. The query
 * methods scan the list from its end to find the current paragraph, the current char run, a
 * trailing table or that table's last row.
 */
package net.evsavo.format.htm;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Stack;

import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;

class HtmlBodyBuilder
{
	/**
	 * Holds the text gathered by appendText until flushText turns it into a single ElementText.
	 */
	private StringBuffer pendingText;
	/**
	 * Stored at construction and only read back through getMode.
	 */
	private int mode;
	/**
	 * Maps each name in TagLists.inlineTags to its own stack. A name outside that list has no
	 * entry, so pushCharFor, popCharFor and isCharStackEmpty throw NullPointerException for it.
	 */
	private Hashtable charStacks;
	/**
	 * This is the caller's list itself, not a copy, so every add and removal here changes it
	 * directly.
	 */
	private LinkedList elements;

	/**
	 * Walks backward and returns the nearest ElementPara, or null for a null list or when none is
	 * found. Unlike currentPara, it looks past tables.
	 */
	public static ElementPara lastParaIn(LinkedList elements)
	{
		if (elements == null)
			return null;

		for (int index = elements.size() - 1; index >= 0; index--)
		{
			if (elements.get(index) instanceof ElementPara)
				return (ElementPara)elements.get(index);
		}

		return null;
	}

	/**
	 * Works like lastParaIn but for ElementChar, and it also ignores paragraphs and tables that
	 * lie in between.
	 */
	public static ElementChar lastCharIn(LinkedList elements)
	{
		if (elements == null)
			return null;

		for (int index = elements.size() - 1; index >= 0; index--)
		{
			if (elements.get(index) instanceof ElementChar)
				return (ElementChar)elements.get(index);
		}

		return null;
	}

	public HtmlBodyBuilder(final LinkedList elements, final int mode)
	{
		this.elements = elements;
		pendingText = new StringBuffer();
		this.mode = mode;
		charStacks = new Hashtable();
		for (int loop = 0; loop < TagLists.inlineTags.size(); loop++)
			charStacks.put((String)TagLists.inlineTags.get(loop), new PreFormatTagCharStack());
	}

	// a body holding only a para and a char run gets a zero-width space so it is not empty
	public void padEmptyPara()
	{
		// The list must hold exactly two elements. For example, [para, char] becomes [para, char,
		// text], while [para, char, text] is left alone.
		if (elements.size() != 2)
			return;

		Element last = (Element)elements.getLast();
		if (!(last instanceof ElementChar))
			return;
		Element secondToLast = (Element)elements.get(elements.size() - 2);
		if (!(secondToLast instanceof ElementPara))
			return;
		elements.add(new ElementText("\u200B"));
	}

	public void pushCharFor(final String tagName, final ElementChar ch)
	{
		((PreFormatTagCharStack)charStacks.get(tagName)).push(ch);
	}

	/**
	 * Stack.pop throws EmptyStackException on an empty stack, and isCharStackEmpty allows a check
	 * first.
	 */
	public ElementChar popCharFor(final String tagName)
	{
		return (ElementChar)((PreFormatTagCharStack)charStacks.get(tagName)).pop();
	}

	public boolean isCharStackEmpty(final String tagName)
	{
		return (((PreFormatTagCharStack)charStacks.get(tagName)).isEmpty());
	}

	public int getMode()
	{
		return mode;
	}

	public void addElement(final Element element) throws HtmlParseException
	{
		// A plain ElementChar is refused; only the HtmlChar subtype is accepted.
		if (element instanceof ElementChar && !(element instanceof HtmlChar))
		{
			throw new HtmlParseException("Only html chars may be added to an html body.");
		}
		else if (element instanceof HtmlChar)
		{
			// A new HtmlChar replaces every ElementChar at the end of the list, so runs never pile
			// up: [para, charA, charB] plus a new char becomes [para, newChar].
			Element last = elements.isEmpty() ? null : (Element)elements.getLast();
			while (last instanceof ElementChar)
			{
				elements.removeLast();
				if (elements.size() > 0)
					last = (Element)elements.getLast();
				else
					last = null;
			}
		}
		elements.add(element);
	}

	public ElementPara currentPara()
	{
		// Scans back to the nearest paragraph but returns null if a table comes first, so content
		// after a table has no current paragraph.
		for (int loop = elements.size() - 1; loop >= 0; loop--)
		{
			Element element = (Element)elements.get(loop);
			if (element instanceof ElementTable)
				return null;
			if (element instanceof ElementPara)
				return (ElementPara)element;
		}

		return null;
	}

	public ElementChar currentChar()
	{
		// Stops at the nearest paragraph or table, so only a char run added after the last
		// paragraph or table counts.
		for (int loop = elements.size() - 1; loop >= 0; loop--)
		{
			Element element = (Element)elements.get(loop);
			if (element instanceof ElementPara || element instanceof ElementTable)
				return null;
			if (element instanceof ElementChar)
				return (ElementChar)element;
		}

		return null;
	}

	public ElementTable lastTable()
	{
		// Only a table that is the very last element counts; anything appended after it hides the
		// table.
		if (elements.size() < 1)
			return null;
		Element last = (Element)elements.getLast();
		if (last instanceof ElementTable)
			return (ElementTable)last;

		return null;
	}

	public ElementRow lastRow()
	{
		ElementTable table = lastTable();
		if (table == null)
			return null;

		// An empty table gives null before getLastRow is ever called.
		if (table.getNumRows() == 0)
			return null;

		return table.getLastRow();
	}

	public void appendText(final String text)
	{
		pendingText.append(text);
	}

	public boolean hasPendingText()
	{
		return pendingText.length() > 0;
	}

	public void flushText() throws HtmlParseException
	{
		// Adds the buffer as it stands, even when it is empty, and then starts a new buffer. If
		// addElement throws, the text stays buffered.
		addElement(new ElementText(pendingText.toString()));
		pendingText = new StringBuffer();
	}

	/**
	 * A LIFO wrapper around java.util.Stack that holds ElementChar values for one inline tag.
	 * Being a non-static inner class, each instance is tied to a builder.
	 */
	public class PreFormatTagCharStack
	{
		private Stack stack;

		public PreFormatTagCharStack()
		{
			stack = new Stack();
		}

		public void push(final ElementChar ch)
		{
			stack.push(ch);
		}

		public ElementChar pop()
		{
			return (ElementChar)stack.pop();
		}

		public boolean isEmpty()
		{
			return stack.isEmpty();
		}
	}


}
