package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ParagraphLinks;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Checks;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.util.SheetCalculator;

/**
 * The document is the root of the element tree.  It contains the
 * header and body.
 */
@SuppressWarnings("rawtypes")
public class Document extends Element implements Serializable {
	 /** The header for this document. */
	private DocHeader hdr;
	
	/** The body (content) of this document. */
	private ElementList body;
	
	
/**
 * Create a new, empty document.
 */
public Document () {
	hdr = new DocHeader ();
	body = new ElementList ();
}


/**
 * Create a new document with the given header.  The contents of the header are copied into
 * this new document's header.
 */
public Document (DocHeader h) {
	hdr = new DocHeader ();
	hdr.assign (h, false);
	body = new ElementList ();
}	
	
/**
 * Create a document by copying the contents of the given document.  The resulting document,
 * copy, header, body, and anything contained within them are independent of doc.
 */
public Document (Document doc)  {
	 hdr = new DocHeader (doc.hdr);
	 body = doc.body.copyElements ();
}

/**
 * Recalculate the cells of the tables in an Excel template.
 * <p>
 * NOTE: Each table is calculated against the last worksheet that precedes it in the body, so
 * worksheets must come before the tables that belong to them.
 * @param locale Locale to use for calculations.
 */
public void updateCells (Locale locale) {
	updateCells (locale, false);
}

/**
 * Recalculate the cells of the tables in an Excel template.
 * @param locale Locale to use for calculations.
 * @param gpFormula If set, the cell text is not replaced with the formatted value.
 */
public void updateCells (Locale locale, boolean gpFormula) {
	if (getHeader().isExcelTemplate())  {
		// The worksheet in effect for a table is the last one seen before it (in reading order).
		ElementWorksheet ws = null;
		// A table found before any worksheet is calculated with a null worksheet.
		for (Element e : (Iterable<Element>) getBody()) {
			if (e instanceof ElementWorksheet)  {
				ws = (ElementWorksheet)e;
			} else if (e instanceof ElementTable)  {
				new SheetCalculator (getHeader(), getHeader().getWorkbook(), ws, (ElementTable)e).recalculate (locale, gpFormula);
			}
		}
	}
}

/**
 * Update any native charts in the document.
 */
public void updateNativeCharts () throws TemplateParseException {
	for (DocumentElementIterator curspos = new DocumentElementIterator (this); curspos.hasNext(); ) {
		Element at = curspos.next();
		if (at instanceof ElementChartNative)  
			((ElementChartNative)at).update (this);
	}
}


/**
 * Get the ElementWorksheet corresponding to the given name, or null if it is not in body.
 * @param name To find.
 * @return requested ElementWorksheet or null if not found.
 */
public ElementWorksheet getWorksheet (String name) {
	for (Element e : (Iterable<Element>) getBody()) {
		if ((e instanceof ElementWorksheet) && ((ElementWorksheet)e).getName().equals (name))
			return (ElementWorksheet)e;
	}
	return null;
}


/**
 * Removes all content from the document.  After this the document must not be referenced.
 */
public void  close () {
	// A second call is a no-op. Afterwards getBody and getHeader return null.
	if (body != null)  {
		body.clear ();
		body = null;
		hdr = null;
	}
}


/**
 * Return the header for the document.
 */
public DocHeader getHeader () {
	return hdr;
}

/**
 * Return the body list for the document.
 */
public ElementList getBody () {
	return body;
}

/**
 * Add an element to the document's body.
 */
public void  addBody (Element e) {
	// Cells (type 2, cast to ElementCell in convertToParaBodies) and type 16 elements may not be
	// added at the root.
	AssertException._assert (e.getType() != Element.TYPE_ROW && e.getType() != Element.TYPE_CELL);
	body.addLastElement(e);
}

/**
 * Add elements to the document's body.
 */
public void  addBody (ElementDeque ed) {
	body.addAll (ed);
}

/**
 * Add an element at the start (top) of the document's body.
 */
public void  addBodyFirst (Element e) {
	body.addFirstElement(e);
}

/**
 * Return the number of elements in the document (at the root).
 */
public int bodySize () {
	return body.size();
}

/**
 * Return iterator to the body of the document.
 */
public ListIterator bodyListIterator () {
	return body.listIterator();
}

/**
 * Return iterator to the body of the document, starting at the given index.
 */
public ListIterator bodyListIterator (int startindex) {
	return body.listIterator(startindex);
}

/**
 * Return the element at the given index at the root or null if the body is empty.
 */
public Element bodyGet (int index) {
	// Only an empty body yields null. Any other index is passed straight to the list.
	if (body.size() == 0)
		return null;
	return (Element)body.get(index);
}

/**
 * Replace the element at the given index at the root.
 */
public void bodySet (int index, Element element) {
	body.set (index, element);
}

/**
 * Return the last element at the root or null if the body is empty.
 */
public Element bodyGetLast () {
	if (body.size() == 0)
		return null;
	else
		return body.getLastElement();
}

/**
 * Remove the last element at the root and return the element.
 */
public Element bodyRemoveLast() {
	return body.removeLastElement();
}

/**
 * Return the ElementChar in effect at the given location in this document's body list.  If there
 * is none, a new one with a default ElementPara is returned.
 */
public ElementChar getCharFormatting (int pos) {
	return getCharFormatting (getHeader(), body, pos);
}


/**
 * Return the ElementChar in effect at the given location in the given body list.  If there
 * is none, a new one with a default ElementPara is returned.
 */
public static ElementChar getCharFormatting (DocHeader header, ElementList body, int pos) {
	// The walk starts before pos, so the element at pos itself is not considered. For pos 0, a new
	// default is always returned.
	for (ListIterator liPos = body.listIterator(pos);  liPos.hasPrevious ();  ) {
		Element el = (Element)liPos.previous();
		if (el.getType() == Element.TYPE_CHAR)
			return (ElementChar)el;
	}
	return new ElementChar (new ElementPara (header));
}


/**
 * Return the ElementPara in effect at the given location in this document's body list.  If there
 * is none, a new one is returned.
 */
public ElementPara getParaFormatting (int pos) {
	return getParaFormatting (getHeader(), body, pos);
}


/**
 * Return the ElementPara in effect at the given location in the given body list.  If there
 * is none, a new one is returned.
 */
public static ElementPara getParaFormatting (DocHeader header, ElementList body, int pos) {
	// Same backward walk as getCharFormatting: the element at pos is excluded.
	for (ListIterator liPos = body.listIterator(pos); liPos.hasPrevious();  ) {
		Element el = (Element)liPos.previous();
		if (el.getType() == Element.TYPE_PARA)
			return (ElementPara)el;
	}
	return new ElementPara (header);
}


/**
 * Override of Element.duplicate. You cannot use this method to copy a document.
 *
 * @throws UnsupportedOperationException always.
 */
@Override
public Element duplicate (int ancestorsCount, int offspringCount) {
	throw new UnsupportedOperationException ("You cannot dup the document");
}


/**
 * Override of Element.dup. You cannot use this method to copy a document.
 *
 * @throws UnsupportedOperationException always.
 */
public Element  dup (boolean nested) {
	throw new UnsupportedOperationException ("You cannot dup the document");
}


@Override
public int  getType () {
	return 0;
}

	/**
	 * Rebuild the body so that the root-level content is held inside paragraphs.
	 * <p>
	 * A new paragraph (copied from the last paragraph seen on the top two levels) is opened when:
	 * <ol>
	 * <li>the previous element was a header end or section and the current one is not a header;</li>
	 * <li>the previous element was a break of type 1 or 2.</li>
	 * </ol>
	 * <p>
	 * Paragraph ends are buffered and written out when the next paragraph, table, textbox, cell end,
	 * TOC or index field, header end, section or break of type 1 or 2 is reached.
	 */
	public void convertToParaBodies () {
		Document doc = this;
		Document newdoc = new Document (doc.getHeader());
		ElementStackWalker newpos = new ElementStackWalker (newdoc);
		List<ElementParaEnd> parabufr = new LinkedList<ElementParaEnd>();
		// copied cells that start a vertical merge, by the reference id of the original cell
		Map cms = new HashMap ();

		ElementPara basepara = null;
		ElementChar basechar = null;
		Element lastel = null;
		
		for (DocumentElementIterator curspos = new DocumentElementIterator (doc); curspos.hasNext(); ) {
			Element at = curspos.next();
			
			// Remember both the last paragraph and its first char on the top two levels
			if (curspos.depth() <= 2)  {
				if (at instanceof ElementPara)  {
					basepara = (ElementPara)at;
					// Each paragraph picks up the first char block that follows it.
					basechar = null;		// start with no char formatting block for this paragraph
				}
				if (basechar == null && (at instanceof ElementChar))  {
					basechar = (ElementChar)at;
				}
			}
			
			// Content following a header end or section (other than a header) gets its own paragraph
			boolean newPara = !(at instanceof ElementHeader) && (lastel instanceof ElementHeaderEnd || lastel instanceof ElementSection);
			// Breaks of type 1 or 2 start a new paragraph too
			boolean afterBreak = lastel instanceof ElementBreak && (((ElementBreak)lastel).getBreak() == 1 || ((ElementBreak)lastel).getBreak() == 2);
			
			// open a new paragraph the following contents can go in; its end is pushed into the parabufr
			if ((newPara || afterBreak) && basepara != null && !(at instanceof ElementPara) && !(at instanceof ElementTable)) {
				// The base paragraph is copied with an offspringCount of 0, so the new paragraph
				// starts with none of its content. The char block is copied so formatting carries
				// over.
				ElementPara newparent = basepara.duplicate (3, 0);
				newpos.add (newparent);
				if (basechar != null)
					newpos.add (basechar.duplicate(3, 3));
				parabufr.add (new ElementParaEnd (newparent));
			}

			// Paragraph ends are held back rather than copied, so content that follows, such as a
			// section, is not left outside a paragraph. Because of the continue, a paragraph end
			// never becomes lastel.
			if (at instanceof ElementParaEnd) {
				parabufr.add ((ElementParaEnd)at);
				continue;
			}

			boolean atBreak = at instanceof ElementBreak && (((ElementBreak)at).getBreak() == 1 || ((ElementBreak)at).getBreak() == 2);

			// write out the last buffered paragraph end before the start of a new paragraph, table, etc.
			if (parabufr.size() > 0 && (at instanceof ElementPara || at instanceof ElementTable || at instanceof ElementTextbox || at instanceof ElementCellEnd || at instanceof ElementFieldTOC || at instanceof ElementFieldIndex || at instanceof ElementHeaderEnd || at instanceof ElementSection || atBreak)) {
				// Only the most recently buffered paragraph end is written here. Older ones stay
				// buffered until a later block element or the end of the walk.
				newpos.add (parabufr.remove(parabufr.size()-1));
			}

			// copy container elements so the new document does not share them with the old one
			switch (at.getType()) {
				// A copied cell that starts a vertical merge is stored under the original cell's
				// reference id, so later merged cells can point at the copy instead of the old
				// cell. The first cell of a merge must come before its children in reading order,
				// otherwise the lookup yields null.
				case Element.TYPE_CELL: {
					ElementCell cell = ((ElementCell)at).duplicate (1, 0);
					if (cell.isFirstVertMerged())
						cms.put (at.getReferenceId(), cell);
					if (cell.isChildVertMerged())
						cell.setVertMergeParent ((ElementCell)cms.get (cell.getVertMergeParent().getReferenceId()));
					at = cell;
					break;
				}
				case Element.TYPE_FIELD:
				case Element.TYPE_PARA:
				case Element.TYPE_TABLE:
				case Element.TYPE_ROW:
				case Element.TYPE_SECTION:
				case Element.TYPE_HEADER:
				case Element.TYPE_TEXTBOX:
				case Element.TYPE_CONTENT_CONTROL:
				case Element.TYPE_ALTERNATE_CONTENT:
				case Element.TYPE_CHOICE:
				case Element.TYPE_FALLBACK:
				case Element.TYPE_FOOTNOTE:
					at = at.duplicate (1, 0);
					break;
				default:
					break;
			}
	
			newpos.add (at);
			// lastel is the copy that was added, not the original element.
			lastel = at;
			
			if (at instanceof ElementFieldEnd && newpos.topStartElement() instanceof ElementField) {
				// If the field contains a section element, move the section out of the field into
				// the root body.
				boolean found = false;
				ElementField fld = (ElementField)newpos.topStartElement();
				for (Object co : fld.getElementBody()) {
					if (co instanceof ElementSection) {
						found = true;
						break;
					}
				}
				if (found) {
					for (int i = 0; i < fld.getElementBody().size(); i++) {
						Element co = (Element)fld.getElementBody().get(i);
						if (co instanceof ElementSection) {
							fld.getElementBody().remove(i);
							ElementList body = newpos.frameAt (0).getCellList();
							// The position is compared against the field body size after the
							// removal. Sections in the first half go just before the last root
							// element; the others are appended.
							if (i < fld.getElementBody().size()/2)
								body.insertElement (body.size()-1, co);
							else
								body.addLinked (co);
							i--;
						}
					}
				}
			}
		}
		// The remaining ends are written in reverse of the order they were buffered, closing the
		// innermost paragraph first.
		while (parabufr.size() > 0)
			newpos.add (parabufr.remove(parabufr.size()-1));	// write out the remaining buffered para ends
		
		// This document takes over the rebuilt body and header. Validation runs on the new
		// document after the swap.
		body = newdoc.body;
		hdr = newdoc.hdr;
		DocumentValidator.validate (newdoc);
	}		


	/**
	 * Run through the doc and move breaks of type 1 or 6 and pdf elements that sit in a second-level
	 * paragraph to the root level.
	 */
	public void normalize () {
		DocumentElementIterator existingCursor = new DocumentElementIterator (this);
		while (existingCursor.hasNext())
			moveBreakToRoot (existingCursor, existingCursor.next());
	}


	/**
	 * Move the given break or pdf element to the root level, splitting the containing paragraph
	 * as necessary.
	 */   
	static public void  moveBreakToRoot (DocumentElementIterator existingCursor, Element el) {
		if (el instanceof ElementBreak)  {
			int brk = ((ElementBreak)el).getBreak();
			if (brk != 1 && brk != 6)
				return;
		} else if (!(el instanceof ElementPdf))
			return;
		
		// Only elements directly inside a root-level paragraph are moved.
		if (existingCursor.depth() != 2)
			return;
			
		ElementCursor bist = existingCursor.topLevel();
		if (!(bist.getOwner() instanceof ElementPara))  {
			Checks.fail();
			return;
		}
		ElementPara origpara = (ElementPara)bist.getOwner();

		ElementCursor arraycontent = existingCursor.levelAt(0);

		ElementList body = origpara.getElementBody();
		
		int linkPosition = 0;

		// The element must be in the paragraph body. It is matched by reference id, not by
		// identity.
		while (((Element)body.get(linkPosition)).getReferenceId() != el.getReferenceId()) 
			linkPosition++;
		
		// True when nothing other than a leading char block precedes the element in the paragraph.
		boolean doNothing = (linkPosition == 0 || (body.size() >= 2 && linkPosition == 1 && body.getFirstElement() instanceof ElementChar));
		// If the paragraph holds nothing else, just replace the paragraph with the element at the root level.
		if (doNothing && body.size() <= 2 && linkPosition == body.size()-1) {
			// The root iterator has just passed the paragraph, so previousIndex is the paragraph's
			// index at the root.
			int replacedelement = arraycontent.previousIndex ();
			arraycontent.getBodyList().set(replacedelement, el);
			existingCursor.seek (replacedelement+1);
			return;
		}

		// No right part when the element is the last one in the paragraph.
		ElementPara rightpara = linkPosition == body.size()-1 ? null : origpara.duplicate (1, 1);

		if (rightpara != null)  {
			// Drops everything up to and including the moved element. For linkPosition 3, that is
			// indices 0 to 3.
			rightpara.getElementBody().removeRange (0, linkPosition+1);  
			// Start the right part with the char formatting in effect before the element.
			for (ListIterator tm = origpara.getElementBody().listIterator (linkPosition); tm.hasPrevious();  )  {
				Element cand = (Element)tm.previous();
				if (cand instanceof ElementChar)  {
					rightpara.getElementBody().insertElement (0, (Element)((ElementChar)cand).duplicate (1, 1));
					break;
				}
			}
		}

		// When doNothing holds, the left part would be empty or only a char block, so it is
		// dropped.
		ElementPara leftpara = doNothing ? null : origpara;
		if (leftpara != null)
			leftpara.getElementBody().removeRange (linkPosition, leftpara.getElementBody().size());  // toss at pos and following elements
			
		// Both breaks and pdf elements reach this cast. The flags record on which sides the
		// paragraph was split.
		ParagraphLinks moved = (ParagraphLinks)el;
		// Index arithmetic example: with the paragraph at root index 4 and a left part, the left
		// part goes to 4, the element to 5 and the right part to 6, so insertPosition ends at 6.
		// Without a left part, the element goes to 4 and insertPosition ends at 5.
		int insertPosition = arraycontent.previousIndex ();
		// replace the original paragraph with the left part, the element and the right part
		arraycontent.previous();
		arraycontent.remove();
		
		if (leftpara != null)  {
			moved.setInPrevPara (true);
			arraycontent.addElement (leftpara);
			insertPosition += 1;
		}
		arraycontent.addElement (el);
		insertPosition += 1;
		if (rightpara != null)  {
			moved.setInNextPara (true);
			arraycontent.addElement(rightpara);
		}

		// Resuming at insertPosition makes the cursor walk into the right part, so later breaks in
		// the same paragraph are moved too.
		existingCursor.seek (insertPosition);		// force a recheck since the contents have changed
	}

	/**
	 * In every container and cell body, remove char blocks that repeat the one in effect and merge
	 * adjacent text elements.
	 */
	public void removeRedundancies() {
		DocumentElementIterator cursor = new DocumentElementIterator (this);
		while (cursor.hasNext())  {
			Element el = cursor.next();
			ElementList elBody;
			if (el instanceof ElementContainer)
				elBody = ((ElementContainer)el).getElementBody();
			else if (el instanceof ElementCell)
				elBody = ((ElementCell)el).getBody();
			else
				continue;
			if (elBody.size() == 0)
				continue;

			// Edits to elBody are bracketed by flushLevels and restartLevels while the cursor is
			// walking the tree.
			cursor.flushLevels();

			// drop char blocks equal to the one in effect
			ElementChar lastchar = null;
			for (Iterator it = elBody.iterator(); it.hasNext();  )  {
				Element cur = (Element)it.next();
				if (cur instanceof ElementChar)  {
					// The first char block of a run is always kept.
					if (lastchar == null)  {
						lastchar = (ElementChar)cur;
						continue;
					}
					// A char block equal to the one in effect adds nothing, so it is removed.
					if (lastchar.equals (cur))  {
						it.remove();
						continue;
					}
					lastchar = (ElementChar)cur;
					continue;
				}
				// any element other than inline content ends the run
				if (!(cur instanceof ElementBlock) && !(cur instanceof ElementEoln)
						&& !(cur instanceof ElementLink) && !(cur instanceof ElementLinkEnd)
						&& !(cur instanceof ElementMark) && !(cur instanceof ElementMarkEnd)
						&& !(cur instanceof ElementTab) && !(cur instanceof ElementText))
					lastchar = null;
			}

			// merge adjacent text elements
			ElementText lasttext = null;
			for (Iterator it = elBody.iterator(); it.hasNext();  )  {
				Element cur = (Element)it.next();
				if (!(cur instanceof ElementText))  {
					lasttext = null;
					continue;
				}
				if (lasttext == null)  {
					lasttext = (ElementText)cur;
					continue;
				}
				// Text is merged into the first ElementText of the run, which is changed in place.
				// Any other element, including a char block, ends the run.
				lasttext.setText (lasttext.getText() + ((ElementText)cur).getText());
				it.remove();
			}

			cursor.restartLevels();
		}
	}
}
