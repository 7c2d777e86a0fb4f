/*
 * Walks a source sub-document and rebuilds it into a new target body, one element at a time.
 * Cells, tables, fields, sections and some blocks are replaced by dup(true) or a new section
 * object, and vertical merged cells are relinked to the replacements of their parents. The
 * constructor clears every used flag on fonts, styles and lists and then re-marks a fixed set of
 * defaults, and visit2 marks whatever the walk reaches. process drives the walk, then calls
 * finish, which relies on those flags and on the collected sections and blocks, so it must run
 * after the last visit2. When relateStyles is set, finish follows style dependencies, deletes
 * unused entries, copies headers between sections and compacts block z-levels.
 */
package net.evsavo.xmlreport;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementFieldIndex;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementSubSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListIndexEntry;
import net.evsavo.document.ListLevel;
import net.evsavo.document.Style;
import net.evsavo.document.SubDocument;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * <p>Searches for and fixes broken linkages. Currently the main thing to search for is if the merged version of
 * a vertical merged cell is found, and to mark the styles, fonts and lists in use.</p>
 */
public class RelateNodeVisitor
	implements ElementVisitor
{
	private static Logger logger = Logger.getLogger(net.evsavo.xmlreport.RelateNodeVisitor.class);

	/**
	 * header of the target document; style, font and list usage is tracked here.
	 */
	private DocumentSettings document;
	/**
	 * Receives every element that visit2 does not drop or merge. currentElement, currentList,
	 * currentTable and currentRow read its current position.
	 */
	private ElementStack elementStack;
	/**
	 * blocks whose z-levels are renumbered in finish().
	 */
	private ArrayList blocks;
	/**
	 * Every section and subsection in visit order, starting with the header's own section; finish
	 * walks them in this order to pass headers along.
	 */
	private ArrayList sections;
	/**
	 * current section; headers are prepended to it.
	 */
	private ElementSection currentSection;
	private boolean calculateWidthTwips;
	private boolean relateStyles;
	/**
	 * Maps the identity hash of a source cell that starts a vertical merge to its replacement
	 * cell, so that later child cells can be pointed at the replacement.
	 */
	private Map verticalMerges;

	/**
	 * The source argument is not read here; the header and body both come from target.
	 */
	public RelateNodeVisitor(SubDocument source, SubDocument target, boolean relateStyles, boolean calculateWidthTwips)
	{
		this.relateStyles = relateStyles;
		verticalMerges = new HashMap();
		blocks = new ArrayList();
		sections = new ArrayList();

		this.calculateWidthTwips = calculateWidthTwips;
		document = target.getHeader();
		elementStack = new ElementStack(target.getBody(), target.getHeader().getSection());
		currentSection = document.getSection();
		sections.add(currentSection);

		// Clearing the flags first means that only what the constructor defaults and the walk mark
		// survives the pruning in finish.
		for (FontInfo font : (Collection<FontInfo>) document.getSortedFonts())
		{
			font.setUsed(false);
			font.setBoldUsed(false);
			font.setItalicUsed(false);
			font.setBothUsed(false);
		}

		for (Style style : (Collection<Style>) document.getSortedStyles())
			style.setUsed(false);
		for (ListIndexEntry list : (Collection<ListIndexEntry>) document.getSortedListIndexes())
			list.setUsed(false);
		for (ListDefinition list : (Collection<ListDefinition>) document.getSortedLists())
		{
			list.setUsed(false);
			for (Iterator j = list.sublistValues().iterator(); j.hasNext();)
			{
				ListLevel level = (ListLevel)j.next(); 
				level.setUsed(false);
			}
		}

        FontInfo font2 = document.getFont(0);
        if (font2 != null)
            font2.setUsed(true);
        // Fonts named by the five font slots (0 to 4) of the default character properties are
        // always kept.
        for (int j = 0; j < 5; j++)
        {
			FontInfo font = document.findFontByName(document.getCharProps().getFont(j).getValue());
            if (font != null)
                font.setUsed(true);
        }
        Style style = document.getStyle2(0);
		if (style != null)
            style.setUsed(true);
		// Style number 0 and the listed built-in style names stay marked even if no element refers
		// to them.
		for (Style styleItem : (Collection<Style>) document.getSortedStyles())
			if (styleItem.getNum() == 0 || styleItem.getName().equals("Normal") ||
				styleItem.getName().equals("Default Paragraph Font") || styleItem.getName().equals("Normal Table") ||
				styleItem.getName().equals("No List") || styleItem.getName().equals("Hyperlink"))
				styleItem.setUsed(true);
	}

	/**
	 * Every path returns the same nodeIter. An early return skips addElement, so that element is
	 * dropped or merged into the previous one instead of being added to the target.
	 */
	public DocIterator visit2(Element element, DocIterator nodeIter, int place)
		throws TagException
	{
		// copied cells are linked to the copy of their vertical merge parent.
		// walking down the rows and cells is *assumed* to be in order...
		switch (element.getType())
		{
			case 16:
				element = element.dup(true);
				break;

			case 2:
				// First and last flags are cleared on the copy; the row case sets them again once
				// the whole row has been added.
				ElementCell cell = (ElementCell) element.dup(true);
				cell.setFirstCell(false);
				cell.setLastCell(false);
				// Keyed by the source element, not the copy, because a child cell's
				// vertMergeParent still refers to a source cell. The lookup only works if the
				// parent was visited earlier; otherwise get returns null and the child gets a null
				// parent.
				if (cell.isFirstVertMerged())
					verticalMerges.put(new Integer(System.identityHashCode(element)), cell);
				if (cell.isChildVertMerged())
					cell.setVertMergeParent((ElementCell)
						verticalMerges.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));
				element = cell;
				break;

			case 31:
				element = element.dup(true);
				break;

			// This block is collected for z-level renumbering without being duplicated.
			case 32:
				blocks.add(element);
				break;

			case 7:
				ElementPict pict = (ElementPict) element;
				// Each picture gets the next picture number from the header and also takes part in
				// z-level renumbering.
				pict.setNum(document.nextPicNum());
				blocks.add(element);
				break;

			case 9:
                Element elem = elementStack.currentElement();
                // Consecutive text is concatenated into the text element already on top of the
                // stack, so no new element is added.
                if (elem instanceof ElementText)
				{
					((ElementText) elem).append(((ElementText) element).getText());
					return nodeIter;
				}
                break;

			case 3:
				ElementChar ch = (ElementChar)element;
				// Font slots 3, 4, 2 and 1 are all marked, each with the same bold and italic
				// state.
				markFont(3, (ElementChar) ch);
				markFont(4, (ElementChar) ch);
				markFont(2, (ElementChar) ch);
				markFont(1, (ElementChar) ch);
				if (ch.getStyle().isSet())
					markStyle(((ElementChar) ch).getStyle().getValue());
				// merge into the preceding char element if there is one
				elem = elementStack.currentElement();
				// A char element directly after another char element is folded into it by assign
				// and then discarded.
				if (!(elem instanceof ElementChar))
					break;
				((ElementChar) elem).assign((ElementChar) element, 47);
				return nodeIter;

			case 6:
				LinkedList elems = elementStack.currentList();
				// Trims trailing char elements until one is left after a paragraph. Example:
				// [Para, Char, Char] has a second-last Char, so the last is removed, giving [Para,
				// Char]; now the second-last is a Para and trimming stops.
				while (elems.size() >= 2 && (elems.getLast() instanceof ElementChar) && !(elems.get(elems.size()-2) instanceof ElementPara))
					elems.removeLast();
                ElementPara para = (ElementPara) element;
                // A single right-to-left paragraph switches the document-wide default character
                // direction to right-to-left.
                if (!para.getLtr().getValue())
                	document.getCharProps().getLtr().setValue(false);
				markStyle(para.getProps().getStyle().getValue());
				registerList(para);
				break;

			case 5:
				element = element.dup(true);
				// TOC and index fields may produce entries at levels 1 to 9, so every such style
				// that exists is kept.
				if (element instanceof ElementFieldTOC)
				{
					// register all TOC styles in case they are used.
					for (int i = 1; i <= 9; i++)
					{
						Style tocstyle = document.findTocStyle(i);
						if (tocstyle != null)
							tocstyle.setUsed(true);
					}
				}
				if (element instanceof ElementFieldIndex)
				{
					// register all Index styles in case they are used.
					for (int i = 1; i <= 9; i++)
					{
						Style indexstyle = document.findIndexStyle(i);
						if (indexstyle != null)
							indexstyle.setUsed(true);
					}
				}
				break;

			case 15:
				// Padding is pushed while the element is still the source table, before it is
				// replaced by dup.
				if (calculateWidthTwips)
					((ElementTable) element).pushPaddingToCells();
				element = element.dup(true);
				if (((ElementTable) element).getProps().getStyle().isSet())
					markStyle(((ElementTable) element).getProps().getStyle().getValue());
				break;

			case 21:
                ElementHeader elemHeader = (ElementHeader) element;
                // The header content is prepended to the section that is current at this point,
                // and the header element itself is still added to the stack.
                currentSection.getHeader(elemHeader.getHeaderInd()).prependElement(elemHeader.getHeader());
				break;

			case 23: // drop the _GoBack bookmark
                if (((ElementMark) element).getName().equals("_GoBack"))
                    return nodeIter;
                break;
			case 24: // drop the _GoBack bookmark
                if (((ElementMarkEnd) element).getMark().getName().equals("_GoBack"))
                    return nodeIter;
                break;

			case 20:
				// make copy so we don't step on the original
				element = new ElementSection((ElementSection) element, false);
				currentSection = (ElementSection) element;
				sections.add(currentSection);
				break;

			case 28:
				element = new ElementSubSection((ElementSubSection) element, false);
				currentSection = (ElementSubSection)element;
				sections.add(currentSection);
				break;

			case 29:
				// The duplicate, not the source element, is collected, so finish renumbers the
				// element that sits in the target.
				element = element.dup(true);
				blocks.add(element);
				break;

			case 17:
				// Takes the table from the stack, which holds the filled copy rather than the
				// element being visited.
				ElementTable table = elementStack.currentTable();
				// Widths are only assigned from the outer table's level; nested tables get them
				// through the recursion in assignCellWidths.
				if (!elementStack.isLevelFlagged(elementStack.depth() - 2)) // don't do table in table in template
					assignCellWidths(table, currentSection.getTextWidth());
				if (table.getNumRows() > 3 && table.getRow(3).getIsHeader().getValue())
					logger.warn("Table in template has more than 3 rows marked as Heading Rows Repeat");
				// run through rows and tell vertical merges where the source cells are
				for (int j = 0; j < table.getNumRows(); j++)
				{
					ElementRow row2 = table.getRow(j);
					int k2 = 0;
					for (int i = 0; i < row2.getNumCells(); i++)
					{
						cell = row2.getCell(i);
						cell.setSourceCell(new Point(k2, j));
						k2 += cell.getNumHorzMerge();
					}
				}
				break;

			case 18:
				ElementRow row = elementStack.currentRow();
				// An empty row gets no first or last cell flags.
				if (row.getNumCells() > 0)
				{
					row.getCell(0).setFirstCell(true);
					row.getLastCell().setLastCell(true);
				}
				break;
		}

		elementStack.addElement(element);
		return nodeIter;
	}

    /**
     * A font name missing from the header is added as a new FontInfo numbered by addFont. Bold and
     * italic are read from index 0; when both are on, only bothUsed is set, not boldUsed or
     * italicUsed.
     */
    private void markFont(int ind, ElementChar ch)
    {
        String font = ch.getFont(ind).getValue();
		FontInfo fi2 = document.findFontByName(font);
		if (fi2 == null)
		{
			fi2 = new FontInfo();
			fi2.setName(font);
            fi2.setNum(document.addFont(fi2));
		}
		fi2.setUsed(true);
		if (ch.getBold(0).getValue() && ch.getItalic(0).getValue())
			fi2.setBothUsed(true);
		else if (ch.getBold(0).getValue())
			fi2.setBoldUsed(true);
		else if (ch.getItalic(0).getValue())
			fi2.setItalicUsed(true);
    }

	private void registerList(ElementPara para)
	{
		// Unset list indexes and indexes of zero or below mean the paragraph is not in a list.
		if (!para.getListIndex().isSet() || para.getListIndex().getValue() <= 0)
			return;

		document.getListIndex(para.getListIndex().getValue()).setUsed(true);
		ListDefinition listDef = document.getListForIndex(para.getListIndex().getValue());
		registerListLevel(listDef, para);
	}

	/**
	 * Marks the definition and the paragraph's level. If the definition names a list style, it
	 * follows that style's list index into another definition and repeats for the same level.
	 */
	private void registerListLevel(ListDefinition listDef, ElementPara para)
	{
		listDef.setUsed(true);
	    ListLevel listLevel = listDef.getSublist(para.getListLevel().getValue());
	    if (listLevel != null)
		    listLevel.setUsed(true);
		else
	    {
		    // add the missing levels up to the one the paragraph uses
		    while (listDef.getNumSublist() <= para.getListLevel().getValue())
		    {
			    listLevel = new ListLevel(document, listDef.getNumSublist());
				listLevel.setUsed(true);
			    listDef.addSublist(listLevel);
		    }
	    }
		if (!listDef.getListStyle().isSet())
			return;

		Style style = document.findStyleByName(listDef.getListStyle().getValue());
		if (style == null)
			return;
		style.setUsed(true);
		int listIndex = style.getParaProps().getListIndex().getValue();
		document.getListIndex(listIndex).setUsed(true);
		registerListLevel(document.getListForIndex(listIndex), para);
	}

	/**
	 * <p>Assigns the cell widths in table (and any subtables).</p>
	 */
	private void assignCellWidths(ElementTable table, int width)
	{
		// Widths are calculated only when the table has none yet; existing cell widths are kept.
		if (table.getProps().getCellWidths().length == 0)
		{
			table.calculateWidthTwips(width, false, document);
			table.calculateCellWidths(false);
		}
		for (int j = 0; j < table.getNumRows(); j++)
		{
			ElementRow row = table.getRow(j);
			for (int i = 0; i < row.getNumCells(); i++)
			{
				ElementCell cell = row.getCell(i);
				for (Iterator j2 = cell.iterator(); j2.hasNext();)
				{
					Element celem = (Element) j2.next();
					if (celem instanceof ElementTable)
						assignCellWidths((ElementTable) celem, cell.getProps().getWidthTwips());
				}
			}
		}
	}

	private void markStyle(String styName)
	{
		Style style = document.findStyleByName(styName);
		if (style == null)
			return;
		style.setUsed(true);
	}

	/**
	 * Follows the basedOn chain from styName, marking each style, its list, its slot-3 font and
	 * its linked style. The walk stops at a null basedOn or a name with no style. The linked style
	 * is only marked, not walked.
	 */
	private void markStyleChain(String styName)
	{
		while (styName != null)
		{
			Style style = document.findStyleByName(styName);
			if (style == null)
				return;
			style.setUsed(true);
			registerList(style.getParaProps());
			markFont(3, style.getCharProps());
			if (style.getLinkStyle() != null && !document.findStyleByName(style.getLinkStyle()).isUsed())
                markStyle(style.getLinkStyle());
            styName = style.getBasedOn();
		}
	}

	/**
	 * The order matters: dependencies are marked before anything is removed, list-level fonts and
	 * styles are marked after unused lists go, styles are removed next, and fonts are removed
	 * last, after the surviving styles have marked theirs.
	 */
	public void finish()
	{
		if (relateStyles)
		{
			// mark everything the used styles depend on
			for (Style style : (Collection<Style>) document.getStyles())
			{
				if (style.isUsed())
					markStyleChain(style.getStyleId());
			}
			// now remove unused
			for (Iterator i = document.getListIndexes().iterator(); i.hasNext(); )
			{
				ListIndexEntry entry = (ListIndexEntry) i.next();
				if (!entry.isUsed())
					i.remove();
			}
			for (Iterator i = document.getLists().iterator(); i.hasNext(); )
			{
				ListDefinition listDef = (ListDefinition) i.next();
				if (!listDef.isUsed())
					i.remove();
			}
			for (ListIndexEntry listIndex : (Collection<ListIndexEntry>) document.getSortedListIndexes())
			{
				for (ListLevel level : (Collection<ListLevel>) listIndex.sublistValues())
				{
					FontInfo fi = document.findFontByName(level.getChar().getFont(3).getValue());
					if (fi != null)
						fi.setUsed(true);
				}
				ListDefinition listDef = document.getList(listIndex.getId());
				TraceException.traceIf(listDef == null);
				if (listDef != null)
					for (ListLevel listLevel : (Collection<ListLevel>) listDef.sublistValues())
					{
						FontInfo fi = document.findFontByName(listLevel.getChar().getFont(3).getValue());
						if (fi != null)
							fi.setUsed(true);
						if (listLevel.getStyle() != null && document.findStyleByName(listLevel.getStyle()) != null)
						{
							document.findStyleByName(listLevel.getStyle()).setUsed(true);
							markStyleChain(listLevel.getStyle());
						}
					}
			}
			for (Iterator i = document.getStyles().iterator(); i.hasNext(); )
			{
				Style style = (Style) i.next();
				if (!style.isUsed())
					i.remove();
			}

			for (Style style : (Collection<Style>) document.getSortedStyles())
			{
				markFont(3, style.getCharProps());
			}

			// An unused font with the same display name as a used one is kept and given that
			// font's bold, italic and both flags.
			for (FontInfo font : (Collection<FontInfo>) document.getFonts())
				if (font.isUsed())
				{
					for (FontInfo font2 : (Collection<FontInfo>) document.getFonts())
					{
						if (font2.isUsed() || !font2.getDisplayName().equals(font.getDisplayName()))
							continue;
						else {
							font2.setUsed(true);

							font2.setBoldUsed(font.isBoldUsed());
							font2.setItalicUsed(font.isItalicUsed());
							font2.setBothUsed(font.isBothUsed());
						}
					}
				}
			for (Iterator i = document.getFonts().iterator(); i.hasNext(); )
			{
				FontInfo font = (FontInfo) i.next();
				if (!font.isUsed())
					i.remove();
			}
		}

		// each section copies the headers of the one before it; subsections start without them.
		ElementSection lastSect = null;
		for (Iterator i = sections.iterator(); i.hasNext();)
		{
			ElementSection section = (ElementSection) i.next();
			// The first section and every subsection start with no inherited headers, and each
			// later plain section copies from the one before it.
			if (lastSect == null || (section instanceof ElementSubSection))
			{
				lastSect = section;
				section.copyHeaders(null);
			}
			else
			{
				section.copyHeaders(lastSect);
				lastSect = section;
			}
		}
		// now adjust zlevel
		if (blocks.size() > 0)
		{
			ArrayList zlevels = new ArrayList();
			for (Iterator j = blocks.iterator(); j.hasNext();)
			{
				ElementBlock block = (ElementBlock) j.next();
				boolean found = false;
				for (Iterator z = zlevels.iterator(); z.hasNext();)
				{
					Integer rvalue = (Integer) z.next();
					if (rvalue.intValue() == block.getZlevel())
					{
						found = true;
						break;
					}
				}
				if (!found)
					zlevels.add(new Integer(block.getZlevel()));
			}
			// now revalue zlevels.
			int[] zlevel = new int[zlevels.size()];
			for (int i = 0; i < zlevel.length; i++)
				zlevel[i] = ((Integer) zlevels.get(i)).intValue();
			Arrays.sort(zlevel);

			for (Iterator j = blocks.iterator(); j.hasNext();)
			{
				ElementBlock block = (ElementBlock) j.next();
				for (int i = 0; i < zlevel.length; i++)
				{
					if (zlevel[i] == block.getZlevel())
					{
						block.setZlevel(i);
						break;
					}
				}
			}
			document.setNumLevels(zlevel.length);
		}
	}

	/**
	 * <p>Copies source into a new sub-document, fixing the links of vertical merged cells, marking the used
	 * styles, fonts and lists and renumbering the z-levels of blocks.</p>
	 *
	 * @param relateStyles if true, unused styles, lists and fonts are removed.
	 * @param calculateWidthTwips if true, table padding is pushed to the cells.
	 * @param removeHidden if true, hidden subsections and the elements following them are removed.
	 */
	public static SubDocument process(SubDocument source, boolean relateStyles,
							boolean calculateWidthTwips, boolean removeHidden)
		throws TagException, DataSourceException, IOException, BeanProviderException
	{
		// The target is built on the source's header, so the flags set and the pruning done by
		// finish act on that header.
		SubDocument document = new SubDocument(source.getHeader());
		RelateNodeVisitor filter = new RelateNodeVisitor(source, document, relateStyles, calculateWidthTwips);

		// accept passes each element to visit2, and the loop carries on with whatever iterator it
		// returns.
		for (DocIterator nodeIter = new DocIterator(source); nodeIter.hasNext();
				nodeIter = ((Element) nodeIter.next()).accept(filter, nodeIter, 0))
		{
		}
		filter.finish();
		// now remove hidden text
		if (removeHidden)
		{
			// Only top-level body elements are checked. A hidden subsection and every element
			// after it are removed until the next subsection that is not hidden. Example: [A,
			// hidden S1, B, S2, C] becomes [A, S2, C].
			boolean hide = false;
			for (Iterator j = document.getBody().iterator(); j.hasNext();)
			{
				Element elem = (Element) j.next();
				if (!(elem instanceof ElementSubSection) || !((ElementSubSection) elem).isHidden())
				{
					if (elem instanceof ElementSubSection)
						hide = false;
					if (hide)
						j.remove(); // element following a hidden subsection
					continue;
				}

				j.remove(); // gets the subsection, we set hide so the rest get removed.
				hide = true;
			}
		}

		return document;
	}
}
