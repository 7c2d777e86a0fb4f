package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.model.FormTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * This represents a field {INDEX}, the index built from the entry-fields.
 */
public class ElementFieldIndex extends ElementField
	{

	/**
	 * Defaults when the instruction omits a switch; the FormTextProps constructor replaces only
	 * the values that are non-null there.
	 */
	private int columns = 1;
	private String entrySeparator = ", ";
	private String rangeSeparator = " - ";
	private String subEntrySeparator = ". ";
	private String pageSeparator = ", ";
	/**
	 * Null means no letter heading paragraphs are emitted.
	 */
	private String letterHeading;
	private boolean runIn = false;

	public ElementFieldIndex(boolean isToc, String instr, ListBody debug)
		{
		super(isToc, null, instr, debug);
		// parts[0] is the field name, so switches start at index 1. A switch that takes an
		// argument consumes the next part with ++i, so one given last with no argument throws
		// ArrayIndexOutOfBoundsException. A non-numeric \c argument makes parseInt throw
		// NumberFormatException.
		String[] parts = splitArguments(instr);
		for (int i = 1; i < parts.length; i++)
			{
			if (parts[i].equals("\\y"))
				Diagnostics.trap();
			else if (parts[i].equals("\\b") || parts[i].equals("\\d") || parts[i].equals("\\f") || parts[i].equals("\\p") ||
					parts[i].equals("\\s") || parts[i].equals("\\z") || parts[i].equals("\\*"))
				{
				Diagnostics.trapIf(parts[i].equals("\\b"));
				Diagnostics.trapIf(parts[i].equals("\\d"));
				Diagnostics.trapIf(parts[i].equals("\\f"));
				Diagnostics.trapIf(parts[i].equals("\\p"));
				Diagnostics.trapIf(parts[i].equals("\\s"));
				// these switches and their argument are ignored.
				i++;
				}
			else if (parts[i].equals("\\c"))
				columns = Integer.parseInt(parts[++i]);
			else if (parts[i].equals("\\e")) // separator between entry and page numbers
				entrySeparator = parts[++i];
			else if (parts[i].equals("\\g")) // page range separator
				{
				Diagnostics.trap();
				rangeSeparator = parts[++i];
				}
			else if (parts[i].equals("\\h"))
				{ //letters heading
				letterHeading = parts[++i];
				// An empty \h argument counts as no heading, so buildIndex never reads charAt(0)
				// of a zero-length heading.
				if (letterHeading.length() == 0)
					letterHeading = null;
				}
			else if (parts[i].equals("\\k")) // separator before override text
				{
				Diagnostics.trap();
				subEntrySeparator = parts[++i];
				}
			else if (parts[i].equals("\\l")) // seperator for page numbers
				{
				Diagnostics.trap();
				pageSeparator = parts[++i];
				}
			else if (parts[i].equals("\\r")) // sub entries run into one line
				{
				Diagnostics.trap();
				runIn = true;
				}
			else
				AssertException._assert(false);
			}
		}

	/**
	 * Duplicate a field.
	 */
	public ElementFieldIndex(ElementFieldIndex other, int docOffset)
		{
		super(other, docOffset);
		columns = other.columns;
		entrySeparator = other.entrySeparator;
		rangeSeparator = other.rangeSeparator;
		subEntrySeparator = other.subEntrySeparator;
		pageSeparator = other.pageSeparator;
		runIn = other.runIn;
		letterHeading = other.letterHeading;
		}

	/**
	 * @inheritDoc
	 */
	@Override
	public Element duplicate(int docOffset, int elemOffset)
		{
		return new ElementFieldIndex(this, elemOffset);
		}

	public int getColumns()
		{
		return columns;
		}

	public String getEntrySeparator()
		{
		return entrySeparator;
		}

	public String getRangeSeparator()
		{
		return rangeSeparator;
		}

	public String getSubEntrySeparator()
		{
		return subEntrySeparator;
		}

	public String getPageSeparator()
		{
		return pageSeparator;
		}

	public boolean isRunIn()
		{
		return runIn;
		}

	@Override
	public boolean hasContent()
		{
		return true;
		}

	/**
	 * Build the index from the pairs passed in.
	 *
	 * @param docHdr The header supplying the index styles.
	 * @param wordPairs The entries to list in the index.
	 */
	public void buildIndex(DocHeader docHdr, TreeSet<WordPair> wordPairs)
		{
		// sec is set only when the first element that is not an empty paragraph is a section. It
		// is re-added first so the rebuilt body opens with the same section.
		ElementSection sec = null;

		// find a leading section, skipping empty paragraphs...
		ArrayList<Element> trailing = new ArrayList<Element>();
		// Only leading empty paragraphs are skipped. The first other element ends the scan,
		// whether or not it is a section.
		ListIterator<Element> li = elements.listIterator();
		while (li.hasNext())
			{
			Element e = li.next();

			if ((e instanceof ElementPara) && ((ElementPara) e).isEmptyPara())
				continue;

			if (e instanceof ElementSection)
				sec = (ElementSection) e;

			break;
			}

		// Everything after the last non-empty paragraph is kept in its original order, because
		// add(0, ...) reverses the backward walk. It is appended after the entries. If no
		// paragraph has content, all after the leading section is kept.
		li = elements.listIterator(elements.size());
		while (li.hasPrevious())
			{
			Element e = li.previous();

			if (e == sec || (e instanceof ElementPara) && !((ElementPara) e).isEmptyPara())
				break;

			trailing.add(0, e);
			}

		// bd is built over the now-empty list, and every generated element below goes in through
		// bd.addElement.
		elements.clear();
		DocBody bd = new DocBody(elements, docHdr);

		if (sec != null)
			// if we saw a section let's re-add it so the index is set properly.
			bd.addElement(sec);

		// letter starts at 0, so the first word always opens a heading when letterHeading is set.
		// Words are compared lower-cased, so "Apple" and "apple" share one heading. With
		// letterHeading set, every word must be non-empty or charAt(0) throws.
		char letter = 0;
		for (WordPair pair : wordPairs)
			{
			// first add the character heading if any...
			if ((letterHeading != null) && (Character.toLowerCase(pair.getWord().charAt(0)) != letter))
				{
				letter = Character.toLowerCase(pair.getWord().charAt(0));

				ParaStyle hs = docHdr.getIndexHeadingStyle();
				ElementPara headingElem = new ElementPara(hs.getParaProps());
				bd.addElement(headingElem);
				bd.addElement(new ElementChar(hs.getCharProps()));
				// The heading's first character is a template. 'a' becomes the lower-case letter
				// and 'A' the upper-case one; the rest is kept. For example, "A." with the word
				// "banana" gives "B.".
				StringBuilder sb = new StringBuilder(letterHeading);
				if (sb.charAt(0) == 'a')
					sb.setCharAt(0, letter);
				else if (sb.charAt(0) == 'A')
					sb.setCharAt(0, Character.toUpperCase(letter));
				bd.addElement(new ElementText(sb.toString()));
				bd.addElement(new ElementParaEnd(headingElem));
				}

			ParaStyle ms = docHdr.getIndexStyle(1);
			ElementPara mainElem = new ElementPara(ms.getParaProps());
			bd.addElement(mainElem);

			// add the main style and content and parameters.
			ElementChar mainEc = new ElementChar(ms.getCharProps());
			bd.addElement(mainEc);
			// add the main entries
			boolean bold = false;
			boolean italic = false;
			ArrayList<Integer> mainPgs = new ArrayList<Integer>();
			ArrayList<ElementFieldIndexEntry> textOnly = new ArrayList<ElementFieldIndexEntry>();
			TreeSet<SubPair> subPairs = new TreeSet<SubPair>();
			Map<String, SubPair> subPairSet = new TreeMap<String, SubPair>(String.CASE_INSENSITIVE_ORDER);
			for (ElementFieldIndexEntry fie : (ArrayList<ElementFieldIndexEntry>) pair.getEntries())
				{
				if (fie.getTextOverride() != null)
					textOnly.add(fie);
				else if (fie.hasSubEntry())
					{
					// The map lookup is skipped while subPairs is empty, since the map is empty
					// too. A repeated sub-entry name adds its page to the existing SubPair.
					SubPair sp = subPairs.size() == 0? null:  subPairSet.get(fie.getSubEntryName());
					if (sp == null)
						{
						sp = new SubPair(fie.getSubEntryName(), fie);
						subPairs.add(sp);
						subPairSet.put(sp.getName(), sp);
						}
					else
						sp.addPage(fie);
					}
				else
					{
					if (fie.isBold())
						bold = true;
					if (fie.isItalic())
						italic = true;
					// A page is kept only if it is higher than the last kept one, so entries must
					// arrive in ascending page order. For example, pages 3, 3, 5, 4 keep [3, 5].
					if (mainPgs.size() == 0)
						mainPgs.add(fie.getPageNumber());
					else if (mainPgs.get(mainPgs.size()-1).intValue() < fie.getPageNumber())
						mainPgs.add(fie.getPageNumber());
					}
				}

			if (mainPgs.size() > 0)
				{
				// write out word: page-range
				String s = formatPageRanges(mainPgs);
				ElementText et = addEntryText(bd, bold, italic, mainEc, pair.getWord() + entrySeparator, s);
				// Remembered so that updatePageNumbers can rewrite this text in place without
				// rebuilding.
				pair.headingText = et;
				}

			if (textOnly.size() > 0)
				{
				// at this point we have text to merge with (either heading or text)
				Diagnostics.trapIf(textOnly.size() > 1);
				// The word is printed only once: before the first override text, and only when no
				// main page list has already printed it.
				String prefix = (mainPgs.size() == 0)? pair.getWord(): "";
				for (ElementFieldIndexEntry fie : textOnly)
					{
					addEntryText(bd, fie.isBold(), fie.isItalic(), mainEc, prefix + subEntrySeparator, fie.getTextOverride());
					prefix = "";
					}
				}
			if (subPairs.size() > 0)
				{
				// at this point we have text to merge with (either heading or text)
				boolean justHead = (mainPgs.size() == 0) && (textOnly.size() == 0);
				// The run-in line starts with the word only when nothing before it on the line has
				// printed it.
				StringBuffer runInText = new StringBuffer((justHead)? pair.getWord() + ": ": ": ");
				if (!runIn)
					{
					if (justHead)
						bd.addElement(new ElementText(pair.getWord()));
					}
				for (Iterator<SubPair> is = subPairs.iterator(); is.hasNext(); )
					{
					SubPair sp = is.next();
					// write out sub-word: page-range
					String s = formatPageRanges(sp.getPages());
					if (runIn)
						{
						Diagnostics.trap();
						runInText.append(sp.getName()).append(" ").append(s).append(is.hasNext() ? "; " : "");
						}
					else
						{
						ParaStyle is1 = docHdr.getIndexStyle(2);
						// Each sub-entry closes the current paragraph and opens a level-2 one.
						// Reassigning mainElem makes the final ParaEnd close the last paragraph
						// opened.
						bd.addElement(new ElementParaEnd(mainElem));
						mainElem = new ElementPara(is1.getParaProps());
						bd.addElement(mainElem);

						ElementChar ec = new ElementChar(is1.getCharProps());
						bd.addElement(ec);
						ElementText et = addEntryText(bd, sp.isBold(), sp.isItalic(), ec, sp.getName() + entrySeparator, s);
						// Kept in subPairs order; updatePageNumbers matches these texts to
						// sub-entries by position.
						pair.textElements.add(et);
						}
					}

				if (runIn)
					{
					Diagnostics.trap();
					ElementText et = new ElementText(runInText.toString());
					et.setFlag(true);
					bd.addElement(et);
					pair.textElements.add(et);
					}
				}

			// be sure to close the last para.
			bd.addElement(new ElementParaEnd(mainElem));
			}


		// now add back in the stuff we saved which is always at the end.
		for (Element e : trailing)
			{
			bd.addElement(e);
			if (e instanceof ElementPara)
				bd.addElement(new ElementParaEnd((ElementPara) e));
			}
		}

	/**
	 * Add an individual entry, in the given style, first with the prefix/separator and then with the page range.
	 */
	private static ElementText addEntryText(DocBody bd, boolean ts_b, boolean ts_i, ElementChar ec, String s1,
		String s2)
		{
		ElementText et;
		// The prefix s1 always uses ec's style. Only when bold or italic is requested is a copy of
		// ec inserted before s2 carrying those toggles. Only the s2 text is flagged and returned.
		if (!ts_b && !ts_i)
			{
			bd.addElement(new ElementText(s1));
			et = new ElementText(s2);
			}
		else
			{
			bd.addElement(new ElementText(s1));
			ElementChar ec2 = new ElementChar(ec);
			ec2.setBold(new ToggleProp(ts_b));
			ec2.setItalic(new ToggleProp(ts_i));
			bd.addElement(ec2);
			et = new ElementText(s2);
			}
		et.setFlag(true);
		bd.addElement(et);
		return et;
		}

	/**
	 * Collapses runs of consecutive pages, given ascending input. For example, [1,2,3,5,7,8] with
	 * the default separators gives "1 - 3, 5, 7 - 8". A page equal to the previous one is skipped,
	 * and an empty list gives "".
	 */
	private String formatPageRanges(ArrayList<Integer> pgs)
		{
		StringBuffer sb = new StringBuffer();
		int curEnd = -1, start = -1;
		for (Integer pg : pgs)
			{
			int pgNum = pg;
			if (pgNum == curEnd)
				continue;
			else if (start == -1)
				{
				curEnd = start = pgNum;
				sb.append(Integer.toString(pgNum));
				}
			else if (pgNum == curEnd + 1)
				curEnd = pgNum;
			else
				{
				if (curEnd != start)
					sb.append(rangeSeparator).append(Integer.toString(curEnd));
				sb.append(pageSeparator).append(Integer.toString(pgNum));
				curEnd = start = pgNum;
				}
			}

		if (curEnd != start)
			sb.append(rangeSeparator).append(Integer.toString(curEnd));
		return sb.toString();
		}

	/**
	 * Update the page numbers for this list of entries - but do not redo the heading/crossheading structure as all
	 * that has already been done. If a entry or sub-entry is added or deleted it will NOT
	 * be detected and will not be picked up until the next full redo.
	 *
	 * @param wordPairs The entries whose page numbers are refreshed.
	 */
	public void updatePageNumbers(TreeSet<WordPair> wordPairs)
		{
		// The grouping must mirror buildIndex so that the n-th SubPair here lines up with the n-th
		// stored text element. Styles and override text are not needed, because only page text is
		// rewritten.
		for (WordPair pair : wordPairs)
			{
			ArrayList<Integer> pgs = new ArrayList<Integer>();
			boolean textOnly = false;
			TreeSet<SubPair> subPairs = new TreeSet<SubPair>();
			Map<String, SubPair> subPairSet = new TreeMap<String, SubPair>(String.CASE_INSENSITIVE_ORDER);
			for (ElementFieldIndexEntry fie : (ArrayList<ElementFieldIndexEntry>) pair.getEntries())
				{
				if (fie.getTextOverride() != null)
					textOnly = true;
				else if (fie.hasSubEntry())
					{
					SubPair sp = subPairs.size() == 0? null: subPairSet.get(fie.getSubEntryName());
					if (sp == null)
						{
						sp = new SubPair(fie.getSubEntryName(), fie);
						subPairs.add(sp);
						subPairSet.put(sp.getName(), sp);
						}
					else
						sp.addPage(fie);
					}
				else
					{
					if (pgs.size() == 0)
						pgs.add(fie.getPageNumber());
					else if (pgs.get(pgs.size()-1).intValue() < fie.getPageNumber())
						pgs.add(fie.getPageNumber());
					}
				}

			if ((pgs.size() > 0) && (pair.headingText != null))
				{
				String s = formatPageRanges(pgs);
				// Skipped when buildIndex stored no headingText, which happens if the word had no
				// main pages then. The word prefix is kept only when the stored text already
				// starts with it.
				if (pair.headingText.getText().startsWith(pair.getWord() + entrySeparator))
					s = pair.getWord() + entrySeparator + s;
				if (!s.equals(pair.headingText.getText()))
					pair.headingText.setText(s);
				}

			if (subPairs.size() > 0)
				{
				// at this point we have text to merge with (either heading or text)
				boolean justHead = (pgs.size() == 0) && !textOnly;
				int idx = 0;
				StringBuffer runInText = new StringBuffer((justHead)? pair.getWord() + ": ": ": ");
				// On separate lines this stops at the shorter of subPairs and textElements, so
				// sub-entries added since the build are not written.
				for (Iterator<SubPair> is = subPairs.iterator(); is.hasNext() && (runIn || idx<pair.textElements.size());idx++ )
					{
					SubPair sp = is.next();
					ArrayList<Integer> pgSet = sp.getPages();
					// write out sub-word: page-range
					String s = formatPageRanges(pgSet);
					if (runIn)
						{
						Diagnostics.trap();
						runInText.append(sp.getName()).append(" ").append(s).append(is.hasNext() ? "; " : "");
						}
					else if (!s.equals(pair.textElements.get(idx).getText()))
							pair.textElements.get(idx).setText(s);
					}
				if (runIn && pair.textElements.size() > 0 && !runInText.toString().equals(pair.textElements.get(0).getText()))
					pair.textElements.get(0).setText(runInText.toString());
				}
			}
		}

	@Override
	public String toString()
		{
		return "field-index{" + super.toString() + "}";
		}

	public ElementFieldIndex(FormTextProps c)
		{
		super(c);
		if (c.formIndex != null)
		columns = c.formIndex;
		if (c.prefix != null)
		entrySeparator = c.prefix;
		if (c.suffix != null)
		rangeSeparator = c.suffix;
		if (c.separator != null)
		subEntrySeparator = c.separator;
		if (c.wrapText != null)
		pageSeparator = c.wrapText;
		if (c.format != null)
		letterHeading = c.format;
		if (c.hidden != null)
		runIn = c.hidden;
		}

	/**
	 * A simple class used to hold a word and a list of page numbers.
	 */
	private static class SubPair implements Comparable
		{
		private String name;
		private ArrayList<Integer> pages;
		private boolean bold, italic;

		public SubPair(String name, ElementFieldIndexEntry fie)
			{
			this.name = name;
			pages = new ArrayList<Integer>();
			pages.add(fie.getPageNumber());
			if (fie.isBold())
				bold = true;
			if (fie.isItalic())
				italic = true;
			}

		public String getName()
			{
			return name;
			}

		public ArrayList<Integer> getPages()
			{
			return pages;
			}

		public boolean isBold()
			{
			return bold;
			}

		public boolean isItalic()
			{
			return italic;
			}

		@Override
		public int compareTo(Object o)
			{
			return name.compareToIgnoreCase(((SubPair) o).name);
			}

		/**
		 * Add the entry's page number unless it repeats the last one, and take over its bold/italic flags.
		 */
		public void addPage(ElementFieldIndexEntry fie)
			{
			// Compares only with the last page, so input must be ascending; a repeat of an earlier
			// page is kept.
			if (pages.get(pages.size() - 1).intValue() != fie.getPageNumber())
				  pages.add(fie.getPageNumber());
			if (fie.isBold())
				bold = true;
			if (fie.isItalic())
				italic = true;
			}
		}

	/**
	 * This class holds an entry (word) in the index with pointers to the locations of page number strings for headings.
	 */
	public static class WordPair implements Comparable
		{
		/**
		 * headingText is set only when buildIndex wrote main pages; textElements holds one text
		 * per sub-entry line, or the one run-in line.
		 */
		private String word;
		private ArrayList<ElementFieldIndexEntry> entries;
		private ElementText headingText;
		private ArrayList<ElementText> textElements;

		public WordPair(String word, ElementFieldIndexEntry fie)
			{
			this.word = word;
			entries = new ArrayList<ElementFieldIndexEntry>();
			entries.add(fie);
			textElements = new ArrayList<ElementText>();
			}

		public String getWord()
			{
			return word;
			}

		public ArrayList getEntries()
			{
			return entries;
			}

		public void addEntry(ElementFieldIndexEntry fie)
			{
			entries.add(fie);
			}

		@Override
		public int compareTo(Object o)
			{
			// Ordering ignores case, so in a TreeSet two words differing only by case are one
			// element.
			return word.compareToIgnoreCase(((WordPair) o).word);
			}
		}
	}
