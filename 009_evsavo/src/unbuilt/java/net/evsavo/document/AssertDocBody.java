/*
 * Checks the structural invariants of a built document tree and throws IllegalArgumentException at
 * the first one broken, and does nothing at all unless Diagnostics is enabled. assertDocument
 * first checks the back-references between the DocHeader, its property sets, its styles and the
 * main section's page headers. It then walks the elements the DocIterator yields with
 * assertElements, and finally checks that each top-level page break sits next to the elements its
 * links name. assertBody runs only the element walk over a ListBody and passes no header, so the
 * checks that need a DocHeader are skipped. Most membership tests compare reference ids rather
 * than object identity.
 */
package net.evsavo.document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.model.EmptyMarker;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;

/** Helper class to assert the doc body elements.
 *
 */
public class AssertDocBody {

    /**
     * No instance state is used; every check is a static method.
     */
    public AssertDocBody(EmptyMarker marker) {}

    /** Assert the document is OK.
     * @param doc the document.
     */
   public static void assertDocument(Document doc) {
       // With diagnostics off, none of the checks below run and nothing is thrown.
       if(!Diagnostics.isEnabled())
      	 return;

      DocHeader hdr = doc.getHeader();

       // The header's character and paragraph property sets must point back to this same header
       // object; these are identity comparisons, not equals.
       if(hdr.getCharProps().getHeader() != doc.getHeader())
           throw new IllegalArgumentException("Document.DocHeader.getCharProps().getDocHeader() != Document.getDocHeader()");
       if(hdr.getParaProps().getHeader() != doc.getHeader())
           throw new IllegalArgumentException("Document.DocHeader.getParaProps().getDocHeader() != Document.getDocHeader()");

       // Each style must belong to this header and own its paragraph and run property sets, so a
       // style still parented elsewhere fails here.
       ParaStyle[] styles = hdr.getSortedStyles();
       for(int i = 0; i < styles.length; i++) {
           ParaStyle styleOn = styles[i];
           if(styleOn.getDocHeader() != hdr)
               throw new IllegalArgumentException("Document.DocHeader.ParaStyle[" + i + "].getHdr() != Document.DocHeader");
           if(styleOn.getParaProps().getPropParent() != styleOn)
                 throw new IllegalArgumentException("Document.DocHeader.ParaStyle[" + i + "].getParaProps().getPropParent() != styleOn");
           if(styleOn.getCharProps().getRunPropParent() != styleOn)
                 throw new IllegalArgumentException("Document.DocHeader.ParaStyle[" + i + "].getRunProps().getPropParent() != styleOn");
       }

       // Only the main section's page headers are checked here; other sections' headers are
       // checked when the walk reaches their ElementSection.
       PageHeader[] hdrs = hdr.getMainSection().getHeaders();
       for(int i = 0; i < hdrs.length; i++) {
           PageHeader pageHeader = hdrs[i];
           if(pageHeader.getParent() != hdr.getMainSection())
               throw new IllegalArgumentException("pageHeader.getParent() != hdr.getSection()");
       }

	   // The full header is passed so that the checks gated on a non-null header (document type,
	   // lists, empty tables) run.
	   assertElements(new DocIterator(doc), doc.getHeader());

	   //  Ensure any page break points to a break element.
       ListIterator it = doc.getBody().listIterator();
       while(it.hasNext()) {
           Element element = (Element) it.next();
           if (!(element instanceof IElementPageBreak))
               continue;

           IElementPageBreak iepb = (IElementPageBreak) element;
           if(iepb.getPreviousPageBreak() != null) {
                 // previousIndex() is the index of the page break just returned, so one less is
                 // its left neighbour; e.g. a break at index 5 starts at 4 and steps back over
                 // ElementBreak and ElementFootnoteBlock entries, going no lower than index 0. A
                 // page break at index 0 gives -1 and fails.
                 int i = it.previousIndex() - 1;
               //   Ignore breaks and footnotes.
               while(i > 0) {
                   Element el = (Element) doc.getBody().get(i);
                   if(!(el instanceof ElementBreak) && !(el instanceof ElementFootnoteBlock))
                         break;
                   i--;
               }
               // The first element left after skipping must carry the same reference id as the
               // linked previous page break.
               if(i < 0 || ((Element) doc.getBody().get(i)).getReferenceId() != iepb.getPreviousPageBreak().getReferenceId())
                   throw new IllegalArgumentException("getPreviousPage() element is not at body[-2]");
           }
           if(iepb.getNextPageBreak() != null) {
               //   Ignore breaks and footnotes.
               int i = it.nextIndex();
               while(i < doc.getBody().size()) {
                   Element el = (Element) doc.getBody().get(i);
                   if(!(el instanceof ElementBreak) && !(el instanceof ElementFootnoteBlock))
                         break;
                   i++;
                   }
               if(i >= doc.getBody().size() ||
                       ((Element) doc.getBody().get(i)).getReferenceId() != iepb.getNextPageBreak().getReferenceId())
                   throw new IllegalArgumentException("getNextPage() element is not at body[+2]");
           }

       }
   }

   /** Go through this body and verify some settings.
   * @param body adjusted body of this element.
   */
   public static void assertBody(ListBody body) {
       if(!Diagnostics.isEnabled())
    	 return;

	   // With a null header, the cell-width, list and empty-table checks are skipped, since each
	   // of them tests hdr != null.
	   assertElements(new DocIterator(body), null);
   }

	/**
	 * Checks each element in iteration order: first its parent link, then the symmetry of its
	 * page-break links, then the rules for its type. The type rules read iterator state (current
	 * table, row and cell index, current body, depth), which must describe the element just
	 * returned.
	 */
	private static void assertElements(DocIterator it, DocHeader hdr) {
		while (it.hasNext()) {
		Element element = it.nextElement();

		if (!(element instanceof Document) && !(element instanceof ElementPsuedoEnd) && !(element instanceof ElementHeader)
		&& !(element instanceof ElementHeaderEnd) && !(element instanceof ElementFootnotesDoc)
		&&  !(element instanceof ElementFootnote)) {
		// Every element outside the exempt kinds above must have a parent.
		if (element.getParent() == null)
		throw new IllegalArgumentException("element.parent = null");
		Element parent = element.getParent();
		// Rows and cells are looked up through their container's row or cell iterator rather than
		// through a body list, matching by reference id.
		if (element instanceof ElementRow && parent instanceof ElementTable) {
		ElementTable table = (ElementTable)parent;
		boolean found = false;
		Iterator childIt = table.rowIterator();
		while (childIt.hasNext()) {
		Element child = (Element) childIt.next();
		if (child.getReferenceId() == element.getReferenceId()) {
		found = true;
		break;
		}
		}
		if (!found)
		throw new IllegalArgumentException("element.parent = " + element.getParent().getReferenceId() + ", parent.body = " + parent.getReferenceId());
		} else if (element instanceof ElementCell && parent instanceof ElementRow) {
		ElementRow table = (ElementRow)parent;
		boolean found = false;
		Iterator childIt = table.cellIterator();
		while (childIt.hasNext()) {
		Element child = (Element) childIt.next();
		if (child.getReferenceId() == element.getReferenceId()) {
		found = true;
		break;
		}
		}
		if (!found)
		throw new IllegalArgumentException("element.parent = " + element.getParent().getReferenceId() + ", parent.body = " + parent.getReferenceId());
		} else {
		// Any other parent must expose a body; a parent of a kind not listed here leaves body null
		// and fails.
		ListBody body = null;
		if (parent instanceof Document)
		body = ((Document) parent).getBody();
		else if (parent instanceof IElementBody)
		body = ((IElementBody) parent).getListBody();
		else if (parent instanceof PageHeader)
		body = ((PageHeader) parent).getBody();
		else if (parent instanceof ElementCell)
		body = ((ElementCell) parent).getBody();
		if (body == null)
		throw new IllegalArgumentException("element.parent has no body");
		boolean found = false;
		Iterator iter = body.iterator();
		while (iter.hasNext()) {
		Element child = (Element) iter.next();
		if (child.getReferenceId() == element.getReferenceId()) {
		found = true;
		break;
		}
		}
		if (parent == null)
		parent = element.getParentOfType(0);
		if (!found)
		throw new IllegalArgumentException("element.parent = " + element.getParent().getReferenceId() + ", parent.body = " + parent.getReferenceId());
		}
		}

		// Page-break links must be two-way: a linked element must itself be an IElementPageBreak
		// whose opposite link returns to this element.
		if (element instanceof IElementPageBreak) {
		IElementPageBreak iepb = (IElementPageBreak)element;
		if (iepb.getPreviousPageBreak() != null && (!(iepb.getPreviousPageBreak() instanceof IElementPageBreak) ||
		((IElementPageBreak) iepb.getPreviousPageBreak()).getNextPageBreak() != element))
		throw new IllegalArgumentException("getPreviousPage().getNextPage() does not point to element");
		if (iepb.getNextPageBreak() != null && (!(iepb.getNextPageBreak() instanceof IElementPageBreak) ||
		((IElementPageBreak) iepb.getNextPageBreak()).getPreviousPageBreak() != element))
		throw new IllegalArgumentException("getNextPage().getPreviousPage() does not point to element");
		}

		switch (element.getType()) {
		case 1: {	// break
		// peekElement looks at the following element without advancing. The check throws when both
		// break types are 1 or 2 and at least one of them is 2; e.g. 2 then 1 fails, 1 then 1
		// passes, and 2 then 3 passes.
		Element next = it.peekElement();
		if (next instanceof ElementBreak) {
		int type = ((ElementBreak) element).getBreakType();
		int type2 = ((ElementBreak) next).getBreakType();
		if ((type == 2 || type2 == 2) &&
		(type == 1 || type == 2) &&
		(type2 == 1 || type2 == 2)) {
		throw new IllegalArgumentException("two page breaks in a row");
		}
		}
		break; }

		case 2: {	// cell
		ElementCell cell = (ElementCell) element;
		// The cell's properties must point back to this cell, compared by reference id.
		if (cell.getProps().getCell().getReferenceId() != cell.getReferenceId())
		throw new IllegalArgumentException("cell.getProps().getCell() != cell");
		// A width of type 'u' is never allowed on a cell once it has a value.
		if (cell.getProps().width.hasValue() && cell.getProps().width.getType() == 'u')
		throw new IllegalArgumentException("TYPE_USE_CELL width cell");
		// Negative widths are rejected only when a header is present, its document type is not 3,
		// and the width type is not 'a'.
		if (hdr != null && hdr.getDocType() != 3 && cell.getProps().width.hasValue()
		&& cell.getProps().width.getType() != 'a' && cell.getProps().width.getValue() < 0)
		throw new IllegalArgumentException("0 width cell at row " + it.currentRowIndex() + ", col " + it.currentCellIndex());
		// A cell with a merge target must be empty and have row span 0, and its target must appear
		// in a row above this one, searching rows 0 to currentRowIndex - 1.
		if (cell.getMergeTarget() != null) {
		if (cell.getBody().size() > 0)
		throw new IllegalArgumentException("vert-mergee cell with body");
		if (cell.getRowSpan() != 0)
		throw new IllegalArgumentException("vert-mergee cell with numMerged > 0");
		//  make sure the parent is in the table.
		boolean found = false;
		for (int i = 0; i < it.currentRowIndex(); i++) {
		ElementRow row = it.currentTable().getRow(i);
		if (row.indexOfCell(cell.getMergeTarget()) != -1) {
		found = true;
		break;
		}
		}
		if (!found)
		throw new IllegalArgumentException("vert-mergee cell's parent not in table");
		}
		// A cell marked merge-last must also have a merge target.
		if (cell.isMergeLast()) {
		if (cell.getMergeTarget() == null)
		throw new IllegalArgumentException("vert-mergee cell with null VertMergeParent");
		}
		// The right and below links must be mutual: this cell's right cell must name it as its
		// below cell, and its below cell must name it as its right cell.
		if (cell.getRightCell() != null && cell.getRightCell().getBelowCell() != element)
		throw new IllegalArgumentException("getVertMergePrevPage() does not point to element");
		if (cell.getBelowCell() != null && cell.getBelowCell().getRightCell() != element)
		throw new IllegalArgumentException("getVertMergeNextPage() does not point to element");
		break; }

		case 3: {	// char
		// A char element is valid only where the iterator reports a current body.
		if (it.currentBody() == null)
		throw new IllegalArgumentException("ElementChar not inside para body");
		ElementChar elChar = (ElementChar) element;
		if (elChar.getFontSize() < 0)
		throw new IllegalArgumentException("FontSize=" + elChar.getFontSize());
		if (elChar.getFontSizeCs() < 0)
		throw new IllegalArgumentException("FontSizeCs=" + elChar.getFontSizeCs());
		break; }

		case 6: {	// paragraph
		ElementPara para = (ElementPara) element;
		if (para.getProps().getParentElement().getReferenceId() != para.getReferenceId())
		throw new IllegalArgumentException("para.getProps().getParent() != para");
		// Throws when the body is non-empty, its first element is not an ElementChar, and either
		// the body has one element or the first is none of ElementFieldTag, ElementEoln or
		// ElementContentControl and the second is not an ElementChar. E.g. [ElementFieldTag] alone
		// fails, [ElementFieldTag, X] passes, and [X, ElementChar] passes.
		if (para.getListBody().size() != 0 &&
		(!(para.getListBody().first() instanceof ElementChar)) && (para.getListBody().size() == 1 ||
		(!(para.getListBody().first() instanceof ElementFieldTag) && !(para.getListBody().first() instanceof ElementEoln) &&
		!(para.getListBody().first() instanceof ElementContentControl) && !(para.getListBody().get(1) instanceof ElementChar))))
		throw new IllegalArgumentException("ElementPara body does not start with an ElementChar");
		for (Iterator iter = para.getListBody().iterator(); iter.hasNext();) {
		Element el = (Element) iter.next();
		if (el instanceof ElementPara)
		throw new IllegalArgumentException("ElementPara body has an ElementPara in it.");
		}
		// Bounds below -2880 on either axis only print a warning to standard error; they do not
		// throw.
		RectangleInt r = para.getBounds();
		if (r.x < -72 * 40 || r.y < -72 * 40)
		System.err.println("para is off page, x=" + r.x + ", y=" + r.y);
		// With a header present, a paragraph that has a list must resolve to a sublist.
		if (hdr != null && para.getProps().hasList()) {
			if (para.getProps().getSubList() == null ) {
				throw new IllegalArgumentException("para uses nonexistent sublist. listIndex=" +
						para.getProps().getListInfo().getListIndex());
			}
		}
		// Repeats the back-reference test above, this time by identity where the first compared
		// reference ids.
		if (para.getProps().getParentElement() != para)
		throw new IllegalArgumentException("para.getProps().getParent() != para");
		// A calculated tab list, when there is one, must belong to this paragraph's property set.
		if (para.getProps().getCalculatedTabList() != null && para.getProps().getCalculatedTabList().getParent() !=
		para.getProps())
		throw new IllegalArgumentException("para.getProps().getCalculatedTabList().getParent() != para.getProps()");
		break; }

		case 15: {	// table
		ElementTable table = (ElementTable) element;
		if (table.getProps().getTable().getReferenceId() != table.getReferenceId())
		throw new IllegalArgumentException("table.getProps().getTable() != table");
		// An empty table, or a last row with no cells, fails only when a header is present and its
		// isExcel() is false; only the last row's cell count is tested here.
		if (table.getRowCount() == 0 && hdr != null && !hdr.isExcel())
		throw new IllegalArgumentException("empty table");
		if (table.getRowCount() != 0 && table.getLastRow().getCellCount() == 0 && hdr != null && !hdr.isExcel())
		throw new IllegalArgumentException("empty rows");
		//  verify vert groups are present and have enough amt in them.
		Map vertSpaceRoots = new HashMap();
		for (int i = 0; i < table.getRowCount(); i++) {
		ElementRow row = table.getRow(i);
		// Each row's stored index must equal its position in the table.
		if (row.getRowIndex() != i)
		throw new IllegalArgumentException("row[" + i + "].getRowIndex() = " + row.getRowIndex());
		// j is the expected column: it starts at the row's start column and grows by each cell's
		// column span, and getWidth() must equal it. E.g. start column 1 with spans 2 and 1
		// expects 1 and then 3, leaving j at 4.
		int j = row.getProps().getStartColumn();
		for (int k = 0; k < row.getCellCount(); k++) {
		ElementCell cell = row.getCell(k);
		if (cell.getWidth() != j)
		throw new IllegalArgumentException("cell[" + k + "].getColumnIndex() = " + cell.getWidth());
		if (cell.getMergeTarget() != null && !vertSpaceRoots.containsKey(cell.getMergeTarget()))
		throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + i + "," + k);
		if (cell.isRowSpanStart())
		vertSpaceRoots.put(cell, cell);
		// The target must also be marked as merged and as a row-span start.
		if (cell.getMergeTarget() != null && (!cell.getMergeTarget().isMerged() || !cell.getMergeTarget().isRowSpanStart())) {
		Diagnostics.checkpoint();
		throw new IllegalArgumentException("cell [" + i + "," + k + " is a mergee at but it's parent is not marked merge start");
		}
		j += cell.getColSpan();
		}
		}
		break; }

		case 16: {	// row
		ElementRow row = (ElementRow) element;
		// The row's properties must point back to this row, compared by reference id.
		if (row.getProps().getRow().getReferenceId() != row.getReferenceId())
		throw new IllegalArgumentException("row.getProps().getRow() != row");
		break; }

		case 20: {	// section
		ElementSection section = (ElementSection) element;
		// A section may sit at depth 1, or at depth 2 when the current iterator's index is not -1;
		// any deeper section fails.
		int okDepth = 1;
		if (it.currentIterator().getIndex() != -1)
		okDepth = 2;
		if (it.depth() > okDepth)
		throw new IllegalArgumentException("ElementSection inside sub-body");
		// Each of the section's page headers must have this section as its parent.
		PageHeader[] hdrs = section.getHeaders();
		for (int i = 0; i < hdrs.length; i++) {
		PageHeader h = hdrs[i];
		if (h.getParent() != section)
		throw new IllegalArgumentException("hdr.getParent() != section");
		}
		break; }

		case 28:	// worksheet
		// A worksheet fails when it is deeper than depth 2.
		if (it.depth() > 2)
		throw new IllegalArgumentException("ElementWorksheet inside sub-body");
		break;

		case 29: {	// text box
		//  make sure the circular links terminate
		int count = 0;
		ElementTextbox textbox = (ElementTextbox) element;
		while (textbox.getNext3() != null) {
		textbox = textbox.getNext3();
		if (count++ > 20)
		throw new IllegalArgumentException("ElementTextbox.linkPrevTextbox circular links");
		}
		count = 0;
		textbox = (ElementTextbox) element;
		// The backward chain through getPrev2 gets the same 21-step bound.
		while (textbox.getPrev2() != null) {
		textbox = textbox.getPrev2();
		if (count++ > 20)
		throw new IllegalArgumentException("ElementTextbox.linkNextTextbox circular links");
		}
		break; }
		}
		}
	}
}
