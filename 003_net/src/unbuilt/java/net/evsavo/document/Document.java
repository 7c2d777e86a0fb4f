package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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
import net.evsavo.document.element.ParagraphBoundary;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FormulaCalculator;

/**
 * This is top level of a document. It contains all the different parts.
 *
 */
public class Document extends Element implements Serializable
{
    /** A description of the document as a whole. */
    private DocHeader header;
    /** The main body of the document. */
    private ElementList body;

    public Document()
    {
        header = new DocHeader();
        body = new ElementList();
    }

    public Document(DocHeader header1)
    {
        // header1 itself is not kept. Its values are assigned into a new DocHeader.
        header = new DocHeader();
        header.assign(header1, false);
        body = new ElementList();
    }

    /**
     * Construct a copy.
     *
     */
    public Document(Document orig)
    {
        header = new DocHeader(orig.header);
        body = orig.body.copyElements();
    }

    /**
     * Find the formatting in place at this point in the element list.
     */
    public static ElementChar getCharFormatting(DocHeader docHeader, ElementList body, int ind)
    {
        // Only elements before ind are examined, walking backwards, and the element at ind itself
        // is not. The nearest earlier element of type 3 wins.
        for (ListIterator iter = body.listIterator(ind); iter.hasPrevious();) {
            Element elist = (Element) iter.previous();
            if (elist.getType() == 3)
                return (ElementChar) elist;
        }

        // If none is found, a character format is built on a default paragraph for docHeader. It
        // is not inserted into body.
        ElementChar elcr = new ElementChar(new ElementPara(docHeader));
        return elcr;
    }

    /**
     * Returns the ElementPara for this point in the Body.
     */
    public static ElementPara getParaFormatting(DocHeader docHeader, ElementList body, int ind)
    {
        // Same backward walk as getCharFormatting, but for type 6. If none is found, a default
        // paragraph is returned without being added to body.
        for (ListIterator iter = body.listIterator(ind); iter.hasPrevious();) {
            Element elist = (Element) iter.previous();
            if (elist.getType() == 6)
                return (ElementPara) elist;
        }

        ElementPara elpr = new ElementPara(docHeader);
        return elpr;
    }

    /**
     * Take this element out of its paragraph and put it directly below the root, splitting the paragraph
     * around it as needed.
     *
     * @param iter iterator positioned at the element.
     * @param elem Element to adjust (should be ElementPdf or ElementBreak).
     */
    public static void moveBreakToRoot(DocumentElementIterator iter, Element elem)
    {
        // Only breaks of type 1 or 6 and ElementPdf elements are moved. Anything else is left in
        // place.
        if (elem instanceof ElementBreak) {
            int breakType = ((ElementBreak) elem).getBreak();
            if ((breakType != 1) && (breakType != 6)) {
                return;
            }
        } else if (!(elem instanceof ElementPdf)) {
            return;
        }

        // Only an element directly inside a top-level paragraph is moved.
        if (iter.depth() != 2) {
            return;
        }

        ElementCursor containerCursor = iter.topLevel();
        // A top-level container other than a paragraph is traced and left alone.
        if (!(containerCursor.getOwner() instanceof ElementPara)) {
            DebugTrace.trace();
            return;
        }

        ElementPara elOldPara = (ElementPara) containerCursor.getOwner();
        // This is the root-level cursor, positioned just after the paragraph, so previousIndex
        // gives the paragraph's position.
        ElementCursor itPara = iter.levelAt(0);
        ElementList eplBody = elOldPara.getElementBody();
        int eolIndex = 0;
        // elem must be in the paragraph body, matched by reference id. Otherwise the search runs
        // past the end and get throws.
        while (((Element) eplBody.get(eolIndex)).getReferenceId() != elem.getReferenceId()) {
            ++eolIndex;
        }
        // A break at the start of a paragraph or with only format information before
        // it in a paragraph leaves nothing in front of it
        boolean splitFirst = ((eolIndex != 0)
                              && ((eplBody.size() < 2)
                                  || (eolIndex != 1) || !(eplBody.getFirstElement() instanceof ElementChar)));
        // Worked case: body [ElementChar, break] gives eolIndex 1 with a char first, so splitFirst
        // is false. With size 2, the break replaces the whole paragraph and the char is dropped.
        if (!splitFirst && (eplBody.size() <= 2) && (eolIndex == eplBody.size() - 1)) {
            // nothing else in the paragraph: the element takes its place
            int parentPos = itPara.previousIndex();
            itPara.getList().set(parentPos, elem);
            // Iteration resumes with the element after the one now standing in the paragraph's
            // place.
            iter.seek(parentPos + 1);
            return;
        }
        int posEol = eolIndex;
        int iterPosition = itPara.previousIndex();

        // if the element is the last one in the para, the new para is unnecessary
        ElementPara elNextPara = null;
        // The next paragraph is built from the untouched old body, so this must run before the old
        // body is truncated below.
        if (posEol != eplBody.size() - 1) {
            elNextPara = elOldPara.duplicate(1, 1);
            // The copy keeps only the elements after elem. For a body of 5 with elem at 2, indexes
            // 3 and 4 remain.
            elNextPara.getElementBody().removeRange(0, posEol + 1);
            // The nearest ElementChar before elem is copied to the front of the new paragraph, so
            // the text after the break keeps its format.
            int ielNext = 0;
            // Add EL_CHAR at start to preserve format for next para
            for (ListIterator itChar = elOldPara.getElementBody().listIterator(posEol);
                    itChar.hasPrevious();
                ) {
                Element elChar = (Element) itChar.previous();
                if (elChar instanceof ElementChar) {
                    elNextPara.getElementBody().insertElement(ielNext++, elChar.duplicate(1, 1));
                    break;
                }
            }
        }

        // Store instance that will go in original paragraph, if necessary
        ElementPara elFirstPara = (!splitFirst) ? null : elOldPara;
        if (elFirstPara != null) {
            // The old paragraph keeps only the elements before elem.
            elFirstPara.getElementBody().removeRange(posEol, elFirstPara.getElementBody().size());
        }

        // Both accepted kinds of element are cast to ParagraphBoundary here.
        ParagraphBoundary elPpbBanished = (ParagraphBoundary) elem;

        // Steps back over the old paragraph and removes it. The pieces then go in its place in
        // order: first part, elem, next part.
        itPara.previous();
        itPara.remove();

        int listPosition = iterPosition;
        if (elFirstPara != null) {
            // These flags record on elem which of its sides were split off into paragraphs.
            elPpbBanished.setInPrevPara(true);
            itPara.addElement(elFirstPara);
            ++listPosition;
        }
        itPara.addElement(elem);
        ++listPosition;
        if (elNextPara != null) {
            elPpbBanished.setInNextPara(true);
            itPara.addElement(elNextPara);
        }

        // listPosition points just after elem, so iteration continues into the new next paragraph,
        // where further breaks are moved the same way.
        iter.seek(listPosition);
    }

    /**
     * Recalculates the values in all the cells of an Excel template.
     *
     * @param locale the locale used for the calculation
     * @param gpFormula passed on to the calculation
     */
    public void updateCells(Locale locale, boolean gpFormula)
    {
        DocHeader docHeader = getHeader();
        // Only Excel templates are recalculated.
        if (!docHeader.isExcelTemplate())
            return;

        ElementWorksheet worksheet = null;

        // Each table is calculated against the nearest worksheet before it in the body. The
        // assertion expects a worksheet to come first.
        for (Element elem : (Iterable<Element>) getBody()) {
            if (elem instanceof ElementWorksheet)
                worksheet = (ElementWorksheet) elem;
            else if (elem instanceof ElementTable) {
                assert (worksheet != null);
                FormulaCalculator formulaCalculator = new FormulaCalculator(docHeader, docHeader.getWorkbook(), worksheet, (ElementTable) elem);
                formulaCalculator.refresh(locale, gpFormula);
            }
        }
    }

    /**
     * Updates the values in all the native charts.
     *
     * @throws TemplateParseException
     */
    public void updateNativeCharts() throws TemplateParseException
    {
        DocumentElementIterator iter = new DocumentElementIterator(this);
        while (iter.hasNext()) {
            Element el = iter.next();
            if (el instanceof ElementChartNative) {
                ((ElementChartNative) el).update(this);
            }
        }
    }

    /**
     * Return the worksheet with the specified name, or null it it is not found.
     */
    public ElementWorksheet getWorksheet(String name)
    {
        for (Element elem : (Iterable<Element>) getBody()) {
            // The first match wins. The comparison is exact and case-sensitive, and calls equals
            // on the worksheet's name.
            if ((elem instanceof ElementWorksheet) && ((ElementWorksheet) elem).getName().equals(name)) {
                return (ElementWorksheet) elem;
            }
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * Invalidate this object and discard memory from it.
     */
    public void close()
    {
        // After close, getHeader and getBody return null and the other body methods throw
        // NullPointerException. A second close is harmless because body is checked.
        if (body != null) {
            body.clear();
            body = null;
        }
        header = null;
    }

    /**
     * Get the doc header - e.g. file-level meta data about the document. Returns null if it has been invalidated.
     */
    public DocHeader getHeader()
    {
        return header;
    }

    /**
     * Get the body - e.g. the main content of the document. Returns null if it has been invalidated.
     */
    public ElementList getBody()
    {
        return body;
    }

    public void addBody(Element el)
    {
        AssertException._assert((el.getType() != 16) && (el.getType() != 2));
        body.addLastElement(el);
    }

    public void addBody(DequeList el)
    {
        body.addAll(el);
    }

    public void addBodyFirst(Element el)
    {
        body.addFirstElement(el);
    }

    public int bodySize()
    {
        return body.size();
    }

    public ListIterator bodyListIterator()
    {
        return body.listIterator();
    }

    public ListIterator bodyListIterator(int posCursor)
    {
        return body.listIterator(posCursor);
    }

    public Element bodyGet(int posCursor)
    {
        // An empty body returns null. On a non-empty body, an out-of-range index is passed on to
        // the list.
        if (body.size() == 0)
            return null;

        return (Element) body.get(posCursor);
    }

    public void bodySet(int posCursor, Element elSet)
    {
        body.set(posCursor, elSet);
    }

    public Element bodyGetLast()
    {
        if (body.size() == 0)
            return null;
        return body.getLastElement();
    }

    public Element bodyRemoveLast()
    {
        // Unlike bodyGetLast, there is no empty check here.
        return body.removeLastElement();
    }

    public ElementChar getCharFormatting(int ind)
    {
        return getCharFormatting(getHeader(), body, ind);
    }

    public ElementPara getParaFormatting(int ind)
    {
        return getParaFormatting(getHeader(), body, ind);
    }

    /**
     * The document cannot be copied.
     */
    @Override
    public Element duplicate(int dupMode2, int newRef)
    {
        throw new UnsupportedOperationException("You cannot dup the document");
    }

    ///////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////

    /**
     * Return the type of this record.
     */
    @Override
    public int getType()
    {
        return 0;
    }

    /**
     * Convert to paragraph-based bodies.
     */
    public void convertToParaBodies()
    {
        Document elemReturn = this;
        // The body is rebuilt into a scratch document through ctRoot and swapped in at the end.
        Document wkDoc = new Document(elemReturn.getHeader());
        ElementStackWalker ctRoot = new ElementStackWalker(wkDoc);

        // Paragraph ends wait here until the next block starts, so content that follows still
        // lands inside the open paragraph. Ends are taken last-in, first-out.
        LinkedList listEndBody = new LinkedList();

        // Holds new copies of the first cell in each vertical merge, keyed by the original's
        // reference id.
        Map dup = new HashMap();

        ElementPara cachedPara = null;
        ElementChar cachedChar = null;
        Element cachedLast = null;
        DocumentElementIterator igoThis = new DocumentElementIterator(this);
        while (igoThis.hasNext()) {
            Element elem = igoThis.next();

            // Only paragraphs and characters at depth 2 or less are remembered, so nested content
            // does not change the format used for reopened paragraphs.
            if (igoThis.depth() <= 2) {
                // is this our last paragraph or character we've seen for ourselves (not a descendant)
                if (elem instanceof ElementPara) {
                    cachedPara = (ElementPara) elem;
                    // A new paragraph clears the char, so only the first ElementChar after it is
                    // kept.
                    cachedChar = null;
                }
                if ((cachedChar == null) && (elem instanceof ElementChar)) {
                    cachedChar = (ElementChar) elem;
                }
            }

            // After a header end, a section, or a break of type 1 or 2, loose content that is not
            // a header, paragraph or table is put in a fresh copy of the last paragraph, with its
            // first character format.
            boolean breakNext = (cachedLast instanceof ElementBreak) && ((((ElementBreak) cachedLast).getBreak() == 1) || (((ElementBreak) cachedLast).getBreak() == 2));
            if (((!(elem instanceof ElementHeader)) && ((cachedLast instanceof ElementHeaderEnd) || (cachedLast instanceof ElementSection))) || breakNext) {
                if ((cachedPara != null) && !(elem instanceof ElementPara) && !(elem instanceof ElementTable)) {
                    ElementPara elPara = cachedPara.duplicate(3, 0);
                    ctRoot.add(elPara);
                    if (cachedChar != null) {
                        ctRoot.add(cachedChar.duplicate(3, 3));
                    }
                    // Defer the paragraph end so it is added when the next block starts
                    ElementParaEnd elEnd = new ElementParaEnd(elPara);
                    listEndBody.add(elEnd);
                }
            }
            if (elem instanceof ElementParaEnd) {
                // Source paragraph ends are deferred like generated ones and are not added here.
                listEndBody.add(elem);
                continue;
            }

            boolean breakIt = (elem instanceof ElementBreak) && ((((ElementBreak) elem).getBreak() == 1) || (((ElementBreak) elem).getBreak() == 2));

            // a new block closes the last deferred paragraph
            if ((listEndBody.size() > 0) && ((elem instanceof ElementPara) || (elem instanceof ElementTable) || (elem instanceof ElementTextbox) || (elem instanceof ElementCellEnd) || (elem instanceof ElementFieldTOC) || (elem instanceof ElementFieldIndex) || (elem instanceof ElementHeaderEnd) || (elem instanceof ElementSection) || breakIt)) {
                Element elEnd = (Element) listEndBody.removeLast();
                ctRoot.add(elEnd);
            }

            Element elemFixed = elem;
            switch (elem.getType()) {
                case 2: {
                    ElementCell elOrgCell = (ElementCell) elem;
                    ElementCell newCell = elOrgCell.duplicate(1, 0);
                    // A merge parent must be seen before its children, because children look up
                    // the copy by the original parent's id. An unseen parent gives null.
                    if (newCell.isFirstVertMerged()) {
                        dup.put(elem.getReferenceId(), newCell);
                    }
                    if (newCell.isChildVertMerged()) {
                        ElementCell vertf = (ElementCell) dup.get(newCell.getVertMergeParent().getReferenceId());
                        newCell.setVertMergeParent(vertf);
                    }
                    elemFixed = newCell;
                    break;
                }
                case 5:
                case 6:
                case 15:
                case 16:
                case 20:
                case 21:
                case 29:
                case 31:
                case 39:
                case 41:
                case 43:
                case 48:
                    // These types are copied with dupMode 1 and reference 0. All other elements
                    // move into the new body as they are.
                    elemFixed = elem.duplicate(1, 0);
                    break;
            }

            ctRoot.add(elemFixed);
            // cachedLast is the converted element, checked on the next pass.
            cachedLast = elemFixed;

            // move sections that ended up inside a field out to the output body
            if ((elemFixed instanceof ElementFieldEnd) && (ctRoot.topStartElement() instanceof ElementField)) {
                // When a field closes and holds a section, each section is moved to the root body.
                // One from the first half of the field body goes before the last root element, and
                // the rest are appended.
                boolean fieldSplitHeaderFooter = false;
                ElementField fldStart = (ElementField) ctRoot.topStartElement();
                for (Element elBody : (Iterable<Element>) fldStart.getElementBody()) {
                    if (elBody instanceof ElementSection) {
                        fieldSplitHeaderFooter = true;
                        break;
                    }
                }
                if (fieldSplitHeaderFooter) {
                    for (int posElemAttr = 0; posElemAttr < fldStart.getElementBody().size(); posElemAttr++) {
                        Element elemAttr = (Element) fldStart.getElementBody().get(posElemAttr);
                        if (elemAttr instanceof ElementSection) {
                            fldStart.getElementBody().remove(posElemAttr);
                            ElementList eplToOutput = ctRoot.frameAt(0).getBody();
                            // place it before or after the field by its old
                            // location within the fld
                            if (posElemAttr < (fldStart.getElementBody().size() / 2)) {
                                eplToOutput.insertElement(eplToOutput.size() - 1, elemAttr);
                            } else {
                                eplToOutput.addLinked(elemAttr);
                            }
                            posElemAttr--;
                        }
                    }
                }
            }
        }

        // Add any remaining deferred paragraph ends
        while (listEndBody.size() > 0) {
            // Ends still deferred at the end of the walk are closed, newest first.
            ctRoot.add((Element) listEndBody.removeLast());
        }

        // Validation runs after the swap, on the same lists now held by this document.
        body = wkDoc.body;
        header = wkDoc.header;

        DocumentValidator.validate(wkDoc);
    }

    /**
     * Move page and section breaks and PDF elements up to the root level.
     */
    public void normalize()
    {
        DocumentElementIterator it = new DocumentElementIterator(this);
        while (it.hasNext()) {
            Element el = it.next();

            // moveBreakToRoot repositions the iterator itself when it moves something.
            moveBreakToRoot(it, el);
        }
    }

    /**
     * Remove any formatting elements that are identical to those immediately preceding them, and
     * combine adjacent text elements.
     */
    public void removeRedundancies()
    {
        // Only containers and cells are processed. Their bodies are edited directly while itBody
        // walks the document, between flushLevels and restartLevels.
        for (DocumentElementIterator itBody = new DocumentElementIterator(this); itBody.hasNext();) {
            Element elem = itBody.next();
            // This local body shadows the field of the same name.
            ElementList body;
            if (elem instanceof ElementContainer) {
                body = ((ElementContainer) elem).getElementBody();
            } else {
                if (!(elem instanceof ElementCell)) {
                    continue;
                }
                body = ((ElementCell) elem).getBody();
            }

            if (body.size() == 0)
                continue;

            // remove identical ElementChars
            itBody.flushLevels();
            ElementChar chrLast = null;
            for (Iterator iter = body.iterator(); iter.hasNext();) {
                Element elem2 = (Element) iter.next();
                if (elem2 instanceof ElementChar) {
                    // An ElementChar equal to the last kept one is removed if only text-like
                    // elements lie between them. For example, [A, text, A] keeps one A, while any
                    // other element in between resets the comparison.
                    if ((chrLast != null) && chrLast.equals(elem2)) {
                        iter.remove();
                    } else {
                        chrLast = (ElementChar) elem2;
                    }
                } else if (!((elem2 instanceof ElementBlock) || (elem2 instanceof ElementEoln) || (elem2 instanceof ElementLink) || (elem2 instanceof ElementLinkEnd) || (elem2 instanceof ElementMark) || (elem2 instanceof ElementMarkEnd) || (elem2 instanceof ElementTab) || (elem2 instanceof ElementText))) {
                    // Between ElementChars, we just ignore text changes, everything else assumes current text for char runs
                    chrLast = null;
                }
            }

            // combine adjacent ElementTexts into one
            ElementText txtLast = null;
            // Runs of ElementText merge into the first one: "ab" then "cd" becomes one "abcd", and
            // the second element is removed.
            for (Iterator iter = body.iterator(); iter.hasNext();) {
                Element elem2 = (Element) iter.next();
                if (!(elem2 instanceof ElementText)) {
                    txtLast = null;
                } else if (txtLast == null) {
                    txtLast = (ElementText) elem2;
                } else {
                    String elText = ((ElementText) elem2).getText();
                    String combined = txtLast.getText() + elText;
                    txtLast.setText(combined);
                    iter.remove();
                }
            }

            itBody.restartLevels();
        }
    }
}
