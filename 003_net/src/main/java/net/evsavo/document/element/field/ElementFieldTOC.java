package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.TextMetrics;

/**
 * Element for a document field
{ TOC }.
 *
 *
 */
public class ElementFieldTOC extends ElementField
{
	/**
	 * Bit flags OR'ed into method. One instruction can set more than one of them, such as \o
	 * together with \t.
	 */
	public final static int HEADINGS = 0x1;
	public final static int LEVELS = 0x2;
	public final static int STYLES = 0x4;

	/** The method for building the TOC (HEADINGS, LEVELS, STYLES).  Uses HEADINGS by default. */
	private int method = 0;
	/** Start heading level. */
	private int headingStartLevel = 1;
	/** End heading level. */
	private int headingEndLevel = 3;
	/** True for hyperlinks, false otherwise. */
	private boolean hyperlink = false;
	/** Map from style name(lower case) to heading level. */
	private Map mapStyles = null;
	/** If defined the separator between heading text and page number. */
	private String sepText = null;
	/** True to show the page number. */
	private boolean showPageNum = true;
	/** Measures the width of rendered text. */
	private static TextMetrics metrics = new TextMetrics(0);
	/** Source of numbers for generated bookmark names. */
	private static Random random = new Random();

	/** Record for each TOC entry the paragraph and the text. */
	public static class ParaPair
	{
		/** The H level. */
		private int level;
		/** The paragraph. */
		private ElementPara para;
		/** The mark for the TOC entry (_Toc...). */
		private ElementMark mark;
		/** the text of the heading. */
		private String text;

		public ParaPair(int level, ElementPara para, ElementMark mark, String text)
		{
			this.level = level;
			this.para = para;
			this.mark = mark;
			this.text = text;
		}

		public int getLevel()
		{
			return level;
		}

		public ElementPara getPara()
		{
			return para;
		}

		public ElementMark getMark()
		{
			return mark;
		}

		public String getText()
		{
			return text;
		}
	}


	/**
	 * Create.
	 *
	 * @param resultClean true to skip parsing of the result, false to parse it.
	 * @param instrText   B.2.44.
	 * @param structures	List of complex field structures
	 */
	public ElementFieldTOC(boolean resultClean, String instrText, ElementList structures)
	{
		super(resultClean, null, instrText, structures);
		mapStyles = new HashMap();

		// Token 0 is the field name, so switch parsing starts at index 1.
		String[] strOps = ElementField.parseOptions(instrText);
		// The label lets \t parsing go on to the next switch when a style name has no level after
		// it.
		lab1:
		for (int ndx = 1; ndx < strOps.length; ndx ++)
		{
			if (strOps[ndx].equals("\\n"))
			{	// omit page numbers (S.1.14.4.3.7)
				showPageNum = false;
				int ndx2 = ndx + 1;
				// \n may take a numeric level range such as "1-3". That argument is consumed but
				// not stored, so page numbers are left out at every level.
				if (ndx2 < strOps.length  &&  strOps[ndx2].length() > 0  &&  strOps[ndx2].charAt(0) != '\\'  &&  Character.isDigit(strOps[ndx2].charAt(0)))
				{
					DebugTrace.trace();
					ndx = ndx2;
				}
			}
			else if (strOps[ndx].equals("\\p"))
			{	// separator between text and page number (S.1.14.4.3.9)
				// If \p is the last token it has no argument, and sepText stays null.
				if (ndx < strOps.length - 1)
					sepText = strOps[++ndx];
			}
			else if (strOps[ndx].equals("\\h"))
			{	// use hyperlinks (S.1.14.4.3.6)
				hyperlink = true;
			}
			else if (strOps[ndx].equals("\\l"))
			{	// levels to use (S.1.14.4.3.5)
DebugTrace.trace();
AssertException._assert(false);
				method |= LEVELS;
				if (ndx < strOps.length - 1)
					parseHeadingLevels(strOps[++ndx]);
			}
			else if (strOps[ndx].equals("\\o"))
			{	// heading levels to use (S.1.14.4.3.15)
				method |= HEADINGS;
				int ndx2 = ndx + 1;
				// The \o range is optional. The next token is taken only when it does not start
				// with a backslash, so "\o \h" keeps the default range of 1 to 3.
				if (ndx2 < strOps.length  &&  strOps[ndx2].charAt(0) != '\\')
					parseHeadingLevels(strOps[++ndx]);
			}
			else if (strOps[ndx].equals("\\t"))
			{	// style-to-level mapping (S.1.14.4.3.16)
				method |= STYLES;
				// The argument is a comma list of "Style,level" pairs, e.g. "MyHead,1,MySub,2".
				// Names are lowercased to match the lookup in getLevel. A level that is not a
				// number throws NumberFormatException.
				StringTokenizer st = new StringTokenizer(strOps[++ndx], ",");
				while (st.hasMoreTokens())
				{
					String tok = st.nextToken().trim();
					if (!st.hasMoreTokens())
						continue lab1;
					int level = Integer.parseInt(st.nextToken().trim());
					mapStyles.put(tok.toLowerCase(), level);
				}
			}
			else
			{	// unknown - skip it
				// An unknown switch also consumes the next token when that token is not itself a
				// switch.
				int ndx2 = ndx + 1;
				if (ndx2 < strOps.length  &&  strOps[ndx2].charAt(0) != '\\')
					ndx ++;
			}
		}

		// default to headings method.
		if (method == 0)
			method = HEADINGS;
	}


	/**
	 * Parse the instruct range of headings that apply.
	 *
	 * @param str range of heading levels to use (eg: "1-3").
	 */
	private void parseHeadingLevels(String str)
	{
		// Expects the form "a-b" with one digit each side, e.g. "1-3" gives start 1 and end 3.
		AssertException._assert(str.length() == 3);
		int pos = str.indexOf('-');
		headingStartLevel = Integer.parseInt(str.substring(0, pos));
		headingEndLevel = Integer.parseInt(str.substring(pos + 1));
	}

	/**
	 * Return the method for doing the TOC (LEVELS, ...).
	 *
	 * @return the method for doing the TOC (LEVELS, ...).
	 */
	public int getMethod()
	{
		return method;
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldTOC(ElementFieldTOC src)
	{
		// This copy has no structures and is not result-clean. mapStyles is copied into a new map,
		// so later puts do not reach the source.
		super(false, null, src.instrText, null);
		method = src.method;
		headingStartLevel = src.headingStartLevel;
		headingEndLevel = src.headingEndLevel;
		hyperlink = src.hyperlink;
		mapStyles = new HashMap(src.mapStyles);
		sepText = src.sepText;
		showPageNum = src.showPageNum;
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldTOC(ElementFieldTOC src, int sectionCount)
	{
		super (src, sectionCount);
		method = src.method;
		headingStartLevel = src.headingStartLevel;
		headingEndLevel = src.headingEndLevel;
		hyperlink = src.hyperlink;
		mapStyles = new HashMap(src.mapStyles);
		sepText = src.sepText;
		showPageNum = src.showPageNum;
	}

	@Override
	public ElementFieldTOC duplicate(int sectionCount, int sectionIndex)
	{
		// A TOC may only be duplicated for section index 0.
		AssertException._assert(sectionIndex == 0);
		return new ElementFieldTOC(this, sectionIndex);
	}

	/**
	 * True if a dynamic element (one that might change each time the document is merged).
	 *
	 * @return true if a dynamic element, else false
	 */
	@Override
	public boolean isDynamic()
	{
		return true;
	}

	/**
	 * Build the TOC body based on the TOC entries.
	 *
	 * @param header	   document headers
	 * @param prevPara   paragraph the TOC field is in
	 * @param list		 list of paragraphs to build the TOC from
	 * @throws WordMLException
	 */
	public void buildBody(DocHeader header, ElementPara prevPara, List list)
	throws WordMLException
	{
		ElementChar fieldChar = null;

		// collect the paragraph properties of each TOC level already in the body
		boolean firstPara = false;
		ArrayList paraFormats = new ArrayList();
		// Before the body is cleared, take the paragraph props of the first "TOC<n>" paragraph for
		// each level, e.g. "TOC2" gives level 2. Their tabs are reused for the new entries.
		for (Iterator iter = body.iterator(); iter.hasNext(); )
		{
			Element el = (Element)iter.next();
			if (!(el instanceof ElementPara))
				continue;
			ElementParaProps props = ((ElementPara)el).getProps();
			if (props.getStyle().getValue() == null  ||  !props.getStyle().getValue().toUpperCase().startsWith("TOC"))
				continue;
			int level;
			try
			{
				// substring(3) drops the "TOC" prefix. A suffix that is not a number skips the
				// paragraph.
				level = Integer.parseInt(props.getStyle().getValue().substring(3).trim());
			}
			catch (NumberFormatException e)
			{
				DebugTrace.trace();
				continue;
			}
			// Pad with nulls so that index level exists before set().
			while (paraFormats.size() <= level)
				paraFormats.add(null);
			if (paraFormats.get(level) == null)
				paraFormats.set(level, props);
		}
		// Must come after the format scan, because the scan reads the old body.
		body.clear();
		ElementStackWalker esw = new ElementStackWalker(body, header);

		ElementPara para = prevPara;
		Map lists = new HashMap();
		// Right-aligned tab with a '.' leader, 10 units short of the line width, shifted by the
		// right indent. E.g. width 9000 and right indent 0 give a tab at 8990.
		int pageNumber = prevPara.getLineWidth(header.getSection(), 0, null, null, null, true);
		pageNumber -= 10;
		pageNumber += para.getProps().getIndent().getRight().getValue();
		TabAttributes ta = new TabAttributes(pageNumber, 'r', '.');

		for (Iterator iter = list.iterator(); iter.hasNext(); )
		{
			ParaPair p = (ParaPair)iter.next();
			// Levels outside headingStartLevel..headingEndLevel (inclusive) are skipped. With the
			// default 1..3, a level-4 heading is left out.
			if (p.getLevel() >= headingStartLevel  &&  headingEndLevel >= p.getLevel())
			{
				// add paragraph (with style TOC1, TOC2, ...) (S.1.14.4.3.12)
				String linkAnchor = (p.getMark() != null ? p.getMark().getName() : "_Toc" + Math.abs(random.nextInt()));

				// include list numbers, if present.  Tab indent aligns after the number with any remaining width.
				String listNumber = null;
				TabAttributes in = null;
				// Called for every entry in list order, so numbering carries on across entries of
				// the same list. bEndPara=true advances the counter for this paragraph before its
				// bullet is built.
				computeListNumbers(header, p.getPara(), lists, true);
				if (p.getPara().getListIndex().getValue() != -1)
				{
					int[] numbers = (int[])lists.get(header.getListByIndex(p.getPara().getListIndex().getValue()).getId());
					ParaSubList subList = header.getSubListByIndex(p.getPara().getListIndex().getValue(), p.getPara().getListLevel().getValue());
					listNumber = subList.getBullet(numbers, true, false);
					in = new TabAttributes(subList.getIndent().getLeft().getValue());
				}

				if (firstPara)
				{
					ParaStyle ps = header.getStyleTOC(p.getLevel());
					if (ps != null  &&  (para.getProps().getStyle() == null  ||  !ps.getId().equals(para.getProps().getStyle().getValue())))
					{
						// use real style (S.1.14.4.3.5)
						para.getProps().assign(ps.getPara().getProps(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
						para.getProps().getStyle().setValue(ps.getId());
					}
				}
				else
				{
					ParaStyle ps = header.getStyleTOC(p.getLevel());
					if (ps == null)
					{
						// No TOC heading style so use default to separate entry from TOC.
						ps = header.getDefStyle(1);
						if (ps != null)
							para = new ElementPara(ps.getPara(), true);
						else
							para = new ElementPara(header);
					}
					else
					{
						// use real style (S.1.14.4.3.5)
						para = new ElementPara(ps.getPara(), true);
						para.getProps().getStyle().setValue(ps.getId());
					}
					// Clear inherited tabs so that only the saved level format's tabs, or the page
					// tab added below, apply.
					para.getProps().getTabs().clearTabs();
					para.getProps().assign(para.getProps(), 128);
					// if there is a paragraph for this level, copy the tabs over
					if (paraFormats.size() > p.getLevel()  &&  paraFormats.get(p.getLevel()) != null)
					{
						ElementParaProps props = (ElementParaProps)paraFormats.get(p.getLevel());
						para.getProps().assignTabs(props);
					}
					esw.add(para);

					ElementChar paraChar;
					if (ps == null)
					{
						paraChar = new ElementChar(para);
					}
					else
					{
						paraChar = new ElementChar(ps.getChar());
					}
					paraChar.assign(paraChar, 128);
					esw.add(paraChar);
				}
				// if there is a list number, place it right after the style is set to needed the numbering will show up
				if (listNumber != null  &&  listNumber.length() > 0)
				{
					// With a hanging indent (first < left), the number is followed by a tab to the
					// sublist's left indent. Otherwise it is followed by a single space.
					boolean indent = (para.getProps().getIndent().getFirst().getValue() < para.getProps().getIndent().getLeft().getValue());
					if (indent)
					{
						esw.add(new ElementText(listNumber));
						esw.add(new ElementTab(in));
					}
					else
					{
						esw.add(new ElementText(listNumber + " "));
					}
				}

				if (hyperlink)
					esw.add(new ElementLink(linkAnchor, 1));

				// Character format for the entry text comes from the style now on the paragraph.
				ParaStyle heading = header.getStyle(para.getProps().getStyle().getValue());
				ElementChar ec = new ElementChar(heading.getChar());
				// Drop the char element added just before, so the heading's char replaces it
				// instead of stacking on it.
				if (esw.topElement() instanceof ElementChar)
				{
					esw.lastElement(); // redundant char
				}
				esw.add(ec);

				// output the TOC text
				if (sepText == null)
				{
					esw.add(new ElementText(p.getText()));

					// include page number
					if (showPageNum  &&  ta != null)
					{
						// The page tab stop is added only when the paragraph has no tabs, so tabs
						// copied from an existing TOC level take precedence.
						if (para.getProps().getTabs().getNumTabs() == 0)
							para.getProps().getTabs().addTab(ta.getPosition(), ta.getTabStop(), ta.getLeader());
						esw.add(new ElementTab(ta));
					}
				}
				else
					esw.add(new ElementText(p.getText() + sepText));

				if (showPageNum)
				{
					// The initial result is the page number known now. setPara ties the PAGEREF to
					// its heading paragraph so that updatePageNum can find it by identity.
					ElementFieldPageRef pr = (ElementFieldPageRef)safeFactory(header, fieldChar, true, "PAGEREF " + linkAnchor + (hyperlink ? " \\h" : ""),
						new ElementText(Integer.toString(p.getPara().getPageNum())))[0];
					pr.setPara(p.getPara());
					esw.add(pr);
					esw.add(new ElementFieldEnd(pr));
				}

				// The link end comes after the PAGEREF, so the page number is inside the hyperlink
				// too.
				if (hyperlink)
					esw.add(new ElementLinkEnd());
				// close the paragraph (S.1.14.4.3.13)
				if (!firstPara)
					esw.add(new ElementParaEnd(para));
				firstPara = false;
			}
		}
		return;
	}

	/**
	 * Set the numbering value for each list.
	 *
	 * @param header  document header
	 * @param para	para to compute numbers for
	 * @param lists   map from list id to int[]
	 * @param bEndPara true if at end of paragraph, false if at start
	 */
	private static void computeListNumbers(DocHeader header, ElementPara para, Map lists, boolean bEndPara)
	{
		// -1 means the paragraph is not in a list.
		if (para.getListIndex().getValue() == -1)
			return;

		ParaListIndex pli = header.getListIndex(para.getListIndex().getValue());
		ParaList pl = header.getList(pli.getId());
		Integer idy = pl.getId();
		int[] data = (int[])lists.get(idy);
		// Counters are an int[] per list id, indexed by level. New levels start at the override,
		// else the sublist's startAt, else 1. Existing counters are copied over those defaults.
		if (data == null  ||  data.length <= para.getListLevel().getValue())
		{
			// level does not exist - create it
			int[] newData = new int[para.getListLevel().getValue() + 1];
			for (int ndx = 0; ndx < newData.length; ndx ++)
			{
				if (pli.hasStartOverride(ndx))
					newData[ndx] = pli.getStartOverride(ndx);
				else if (ndx < pli.getMergedNumSublist(pl))
					newData[ndx] = pli.getMergedSublist(ndx, pl).getStartAt().getValue();
				else
					newData[ndx] = 1;
			}
			if (data != null)
				System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
			lists.put(idy, data);

			// Decrement here so the ++ at the end leaves the first paragraph at its start value.
			// E.g. startAt 1 becomes 0, then 1.
			if (bEndPara)
				data[para.getListLevel().getValue()] --;
		}
		else if (data.length > para.getListLevel().getValue() + 1)
		{
			// trim off higher undefined levels
			int[] newData = new int[para.getListLevel().getValue() + 1];
			System.arraycopy(data, 0, newData, 0, newData.length);
			data = newData;
			lists.put(idy, data);
		}
		else if (pli.hasStartOverride(para.getListLevel().getValue()))
		{
			// A start override resets the counter every time, so a paragraph with an override
			// always shows the override value.
			data[para.getListLevel().getValue()] = pli.getStartOverride(para.getListLevel().getValue());
			if (bEndPara)
				data[para.getListLevel().getValue()] --;
			lists.put(idy, data);
		}
		if (bEndPara)
			data[para.getListLevel().getValue()] ++;
	}

	/**
	 * Update the page number of each of the TOC entries to include the newly updated page number.
 	 *
	 * @param header document header
	 * @param list   list of paragraphs to build the TOC from
	 */
	public void updatePageNum(DocHeader header, List list)
	{
		char alignment = 'l';
		ElementChar fieldChar = null;
		ElementTab et = null;
		int offset = 0;
		// Walks the body tracking the current alignment, the last char, the last tab, and the
		// width growth still owed to a following tab.
		for (DocumentElementIterator iter = new DocumentElementIterator(body); iter.hasNext(); )
		{
			Element el = iter.next();
			if (el instanceof ElementPara)
			{
				alignment = ((ElementPara)el).getProps().getAlignment().getValue();
				fieldChar = null;
				offset = 0;
			}
			else if (el instanceof ElementTab)
			{
				et = (ElementTab)el;
				alignment = et.getAlignment();
				// A left-aligned page number that grew pushes the next tab right. That tab is
				// shrunk by the same amount so the text after it stays in place.
				if (offset != 0)
				{
					DebugTrace.trace();
					et.setWidth(et.getWidth() - offset);
					offset = 0;
				}
			}
			else
			{
				// Any other element drops the pending offset, so only a tab straight after the
				// page reference absorbs it.
				offset = 0;
				if (el instanceof ElementChar)
					fieldChar = (ElementChar)el;
				else if (el instanceof ElementPosition)
					et = null;
				else if (el instanceof ElementFieldPageRef)
				{
					ElementFieldPageRef pr = (ElementFieldPageRef)el;
					for (Iterator iter2 = list.iterator(); iter2.hasNext(); )
					{
						ParaPair p = (ParaPair)iter2.next();
						if (p.getPara() == pr.getPara())
						{
							// if this field had results, measure the existing text so we can see how much has changed.
							int currWidth = 0;
							if (fieldChar != null)
							{
								ElementText et2 = findText(pr);
								if (et2 != null)
									currWidth = et2.getWidth();
							}

							// replace results with new page number
							pr.setPageNum(p.getPara().getPageNum());

							if (fieldChar != null)
							{
								ElementText et2 = findText(pr);
								if (et2 != null)
								{
									// adjust offset
									FontAttributes font = header.getFont(fieldChar.getFont().getAscii().getValue());
									int newWidth = 0;
									try
									{
										// Measurement exceptions are caught and traced, and
										// newWidth keeps its value of 0.
										newWidth = (int)(metrics.measureWidth(font.getName(), fieldChar.getFontSizeByRegion(0).getValue() / 2.0F,
											font.getFamily(), 0, et2.getText(), true) * 20.0F);
									}
									catch (Exception e)
									{
										// measurement didn't work, so stay with what we have
										DebugTrace.trace();
									}
									if (newWidth != currWidth)
									{
										et2.setWidth(newWidth);
										// adjust offset for centering or right alignment
										int offset2;
										// E.g. old width 200, new width 300. 'r' shifts the text
										// left by 100, keeping its right edge fixed. 'c' shifts it
										// left by 50 and the next tab absorbs another 50. Left
										// alignment does not move the text and leaves 100 for the
										// next tab.
										switch (alignment)
										{
										case 'c':
											DebugTrace.trace();
											offset2 = (newWidth - currWidth) / 2;
											offset = offset2;
											break;
										case 'd': // Distributed
										case 'j': // Justified
											// not sure what to do here (if anything)
											DebugTrace.trace();
											offset = 0;
											offset2 = 0;
											break;
										case 'r':
											offset2 = newWidth - currWidth;
											offset = 0;
											break;
										default:
											offset2 = 0;
											offset = newWidth - currWidth;
											break;
										}
										et2.setXPos(et2.getXPos() - offset2);
										// The tab before the page number shrinks by the same
										// shift, so the line length stays the same.
										if (et != null)
											et.setWidth(et.getWidth() - offset2);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Find the ElementText entry in the field (was created by the field add code).
	 *
	 * @param field the field to find the ElementText entry in.
	 * @return ElementText entry (or null if not found)
	 */
	private ElementText findText(ElementFieldPageRef field)
	{
		// Returns the first ElementText in the field's body, or null if there is none.
		for (Iterator iter = field.body.iterator(); iter.hasNext(); )
		{
			Element el = (Element)iter.next();
			if (el instanceof ElementText)
				return (ElementText)el;
		}
		return null;
	}

	/**
	 * Returns the level that the style applies to or -1 for none.
	 *
	 * @param header	document headers
	 * @param styleId  id of the style
	 * @return level that the style applies to or -1 for none.
	 */
	public int getLevel(DocHeader header, String styleId)
	{
		// A \t style mapping wins over heading levels. It is matched by style name first, then by
		// id, both lowercased.
		if ((method & STYLES) != 0)
		{
			ParaStyle ps = header.getFullStyle(styleId, 1);
			Integer level = (Integer)mapStyles.get(ps.getName().toLowerCase());
			if (level == null)
				level = (Integer)mapStyles.get(ps.getId().toLowerCase());
			if (level != null)
				return level.intValue();
		}

		// see if TOC methods -o matches (S.1.14.4.3.15):
		if ((method & HEADINGS) != 0)
		{
			ParaStyle ps = header.getFullStyle(styleId, 1);
			int level = ps.getHeadingLevel();
			// Walks the basedOn chain until a style with a heading level is found or the chain
			// ends.
			while (level == -1  &&  ps.getBasedOn().getValue() != null  &&  ps.getBasedOn().getValue().length() > 0)
			{
				ps = header.getFullStyle(ps.getBasedOn().getValue(), 1);
				level = ps.getHeadingLevel();
			}
			if (headingStartLevel <= level  &&  level <= headingEndLevel)
				return level;
		}
		if ((method & LEVELS) != 0)
		{
			AssertException._assert(false);
		}
		// -1 means the style does not belong in this TOC.
		return -1;
	}

	/**
	 * Return a string representation of the class.
	 *
	 * @return string form of class.
	 */
	@Override
	public String toString()
	{
		return "field-toc{" + super.toString() + "}";
	}
}
