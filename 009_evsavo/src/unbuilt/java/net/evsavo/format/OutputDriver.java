/*
 * Converts a Document, or a bare ListBody, into output by walking its elements with a DocIterator
 * and handing each one to the matching visit method of an OutputBuilder. build runs
 * processDocument and then ends the output document. processDocument may first normalize the body,
 * then shows the builder the whole body and installs its own iterator on the builder for the
 * length of the walk. dispatchElement brackets each element with enterElement and exitElement,
 * lets the builder skip elements through acceptElement, and maps the element's numeric type to a
 * cast and a visit call. A private routine moves pictures of one image kind forward among
 * positioned elements, sharing the same iterator field.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.Iterator;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementAlternateContentEnd;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementChoiceEnd;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.ElementFallbackEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteBlockEnd;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.trace.Trace;

import org.apache.log4j.Logger;

/**
 * The output driver is used to convert a Document to output. It cycles through the elements of a Document and, for each, calls the specified
 * output module.
 */
public class OutputDriver {
    private static Logger log = Logger.getLogger(OutputDriver.class);

    /**
     * Null when the body-only constructor is used; processDocument checks this to choose between
     * document-level and body-level assertion and iteration.
     */
    private Document document;
    private ListBody body;
    private OutputBuilder output;
    /**
     * The walk currently in progress. processDocument replaces it on each call, dispatchElement
     * uses it around field visits, and the reordering helpers rewind and advance it.
     */
    private DocIterator iterator;

    /**
     * Checks the document before anything else, then caches its body, so both constructors leave
     * the same ListBody field for processDocument to work on.
     */
    public OutputDriver(Document document, OutputBuilder output) {
        AssertDocBody.assertDocument(document);
        this.document = document;
        body = this.document.getBody();
        this.output = output;
    }

    /**
     * Body-only variant: document stays null, so later assertions and iteration fall back to the
     * body alone.
     */
    public OutputDriver(ListBody body, OutputBuilder output, ElementSection esect) {
        AssertDocBody.assertBody(body);
        this.body = body;
        this.output = output;
    }

    /**
     * This is the main method. It processes the input Document and generates output.
     *
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public void build(boolean needsReorder) throws IllegalArgumentException, IOException, OutputLimitationException, TinyException {
        // Trace calls are guarded, so event names are only built when tracing is on.
        if (Trace.enabled)
            Trace.startEvent(getClass().getName() + ".build", "perf");
        processDocument(needsReorder);
        // endDocument is reached only if processDocument returns normally; an exception from the
        // walk propagates before it.
        output.endDocument();
        if (Trace.enabled)
            Trace.endEvent(getClass().getName() + ".build");
    }

    public void processDocument(boolean needsReorder) throws IllegalArgumentException, IOException, OutputLimitationException, TinyException {
        // Normalization happens only when the caller asks for reordering and the builder reports
        // that its layout is not fixed. After normalize, the same assertion the constructor used
        // is repeated: against the document when there is one, otherwise against the body.
        if (needsReorder && !output.isLayoutFixed()) {
            //optimize the body.
            body.normalize();
            if (document != null)
                AssertDocBody.assertDocument(document);
            else
                AssertDocBody.assertBody(body);
        }

        // The builder sees the whole body before any single element is visited.
        output.visitListBody(body);

        // A document-backed iterator is used whenever a document is known; the body-only
        // constructor leaves document null, so iteration then runs over the body alone.
        iterator = document != null
                ? new DocIterator(document)
                : new DocIterator(body);

        // The builder's previous iterator is saved here and put back at the end, so after a normal
        // finish the builder holds the iterator it had before this walk.
        DocIterator oldIterator = output.getDocIterator();

        output.setDocIterator(iterator);

        // Elements are dispatched one at a time in the iterator's order; hasNext is checked again
        // after each dispatch.
        while (iterator.hasNext()) {
            Element e = iterator.nextElement();
            dispatchElement(e);
        }

        // Flushing happens while this walk's iterator is still installed on the builder, before
        // the old one is restored.
        output.flushOutput();

        output.setDocIterator(oldIterator);
    }

    /**
     * Passes one element to the builder. enterElement is always called first, and exitElement sits
     * in the finally block, so it also runs when acceptElement rejects the element, when a visit
     * throws, or when the type is unknown.
     */
    private void dispatchElement(Element e) throws IOException, OutputLimitationException, TinyException {
        if (Trace.enabled)
            Trace.startEvent(e.getClass().getName(), "outputdirector");

        output.enterElement(e);
        try {
            // A rejected element gets no visit call, but the finally block still calls exitElement
            // for it.
            if (!output.acceptElement(e))
                return;

            // Each case casts the element to the class its visit method takes, so a type number
            // paired with a different class fails with ClassCastException instead of reaching the
            // builder.
            switch (e.getType()) {
                case 1:
                    output.visitBreak((ElementBreak) e);
                    break;

                case 2:
                    output.visitCell((ElementCell) e);
                    break;

                case 19:
                    output.visitCellEnd((ElementCellEnd) e);
                    break;

                case 3:
                    output.visitChar((ElementChar) e);
                    break;

                case 4:
                    output.visitEoln((ElementEoln) e);
                    break;

                case 5:
                    // Field visits are wrapped by startAllIterators before the call and
                    // endAllIterators after it, both on the driver's own iterator.
                    iterator.startAllIterators();
                    output.visitField((ElementField) e);
                    iterator.endAllIterators();
                    break;

                case 25:
                    output.visitFieldEnd((ElementFieldEnd) e);
                    break;

                case 21:
                    output.visitHeader((ElementHeader) e);
                    break;

                case 22:
                    output.visitHeaderEnd((ElementHeaderEnd) e);
                    break;

                case 12:
                    output.visitLink((ElementLink) e);
                    break;

                case 13:
                    output.visitLinkEnd((ElementLinkEnd) e);
                    break;

                case 23:
                    output.visitMark((ElementMark) e);
                    break;

                case 24:
                    output.visitMarkEnd((ElementMarkEnd) e);
                    break;

                case 6:
                    // Only the paragraph's direct elements are scanned, and the first ElementChar
                    // found is passed along; for elements [text, char A, char B] that is char A,
                    // and a paragraph with no ElementChar passes null.
                    ElementPara para = (ElementPara) e;
                    ElementChar firstChar = null;
                    for (Iterator it = para.getElements().iterator(); it.hasNext(); ) {
                        Element next = (Element) it.next();
                        if (next instanceof ElementChar) {
                            firstChar = (ElementChar) next;
                            break;
                        }
                    }
                    output.visitPara(para, firstChar);
                    break;

                case 26:
                    // close runs only if visitPdf returns normally; an exception from the visit
                    // skips it.
                    output.visitPdf((ElementPdf) e);

                    // release the pdf once it has been output
                    ((ElementPdf) e).close();
                    break;

                case 7:
                    output.visitPict((ElementPict) e);
                    break;

                case 16:
                    output.visitRow((ElementRow) e);
                    break;

                case 18:
                    output.visitRowEnd((ElementRowEnd) e);
                    break;

                case 20:
                    output.visitSection((ElementSection) e);
                    break;

                case 55:
                    output.visitSymbol((ElementSymbol) e);
                    break;

                case 15:
                    output.visitTable((ElementTable) e);
                    break;

                case 17:
                    output.visitTableEnd((ElementTableEnd) e);
                    break;

                case 8:
                    output.visitTab((ElementTab) e);
                    break;

                case 9:
                    output.visitText((ElementText) e);
                    break;

                case 28:
                    output.visitWorksheet((ElementWorksheet) e);
                    break;

                case 29:
                    output.visitTextbox((ElementTextbox) e);
                    break;

                case 30:
                    output.visitTextboxEnd((ElementTextboxEnd) e);
                    break;

                case 31:
                    output.visitContentControl((ElementContentControl) e);
                    break;

                case 32:
                    output.visitChart((ElementChart) e);
                    break;

                case 33:
                    output.visitContentControlEnd((ElementContentControlEnd) e);
                    break;

                case 34:
                    output.visitContentControlTag((ElementContentControlTag) e);
                    break;

                case 35:
                    output.visitParaEnd((ElementParaEnd) e);
                    break;

                // Types 36 and 37 are accepted and get no visit call, though they still pass
                // through enterElement and exitElement.
                case 36:
                case 37:
                    break;

                case 38:
                    output.visitChartNative((ElementChartNative) e);
                    break;

                case 39:
                    output.visitAlternateContent((ElementAlternateContent) e);
                    break;

                case 40:
                    output.visitAlternateContentEnd((ElementAlternateContentEnd) e);
                    break;

                case 41:
                    output.visitChoice((ElementChoice) e);
                    break;

                case 42:
                    output.visitChoiceEnd((ElementChoiceEnd) e);
                    break;

                case 43:
                    output.visitFallback((ElementFallback) e);
                    break;

                case 44:
                    output.visitFallbackEnd((ElementFallbackEnd) e);
                    break;

                case 45:
                    output.visitObject((ElementObject) e);
                    break;

                case 46:
                    output.visitDrawing((ElementDrawing) e);
                    break;

                case 47:
                    output.visitFootnoteReference((ElementFootnoteReference) e);
                    break;

                case 48:
                    output.visitFootnote((ElementFootnote) e);
                    break;

                case 49:
                    output.visitFootnoteRef((ElementFootnoteRef) e);
                    break;

                case 50:
                    output.visitFootnoteEnd((ElementFootnoteEnd) e);
                    break;

                case 51:
                    output.visitFootnotesDoc((ElementFootnotesDoc) e);
                    break;

                case 52:
                    output.visitFootnotesDocEnd((ElementFootnotesDocEnd) e);
                    break;

                case 53:
                    output.visitPermStart((ElementPermStart) e);
                    break;

                case 54:
                    output.visitPermEnd((ElementPermEnd) e);
                    break;

                case 56:
                    output.visitFootnoteBlock((ElementFootnoteBlock) e);
                    break;

                case 57:
                    output.visitFootnoteBlockEnd((ElementFootnoteBlockEnd) e);
                    break;

                case 59:
                    output.visitShape((ElementShape) e);
                    break;
                case 60:
                    output.visitShapeEnd((ElementShapeEnd) e);
                    break;
                case 61:
                    output.visitGroupShape((ElementGroupShape) e);
                    break;
                case 62:
                    output.visitGroupShapeEnd((ElementGroupShapeEnd) e);
                    break;

                default:
                    // Any type number without a case stops the walk with this exception; the
                    // finally block still calls exitElement as it propagates.
                    throw new IllegalArgumentException(
                            "Unknown element type: " + e.getType());
            }
        } finally {
            output.exitElement(e);
            if (Trace.enabled)
                Trace.endEvent(e.getClass().getName());
        }
    }

    /**
     * Moves each picture of kind 110 forward to the first positioned element below it that is in the same
     * section and at the same table nesting level; if there is none, it goes back at the last positioned
     * element found in that section.
     */
    private void reorderAnchors() {
        // Uses a fresh body iterator rather than a document iterator, and the field is set to
        // another fresh one at the end, so the rewinds done here leave no position behind.
        iterator = new DocIterator(body);
        //number of sections in document
        int sectionCount = 0;
        //number of elements processed
        int eleCount = 0;

        int newRelPos = 0;
        //number of elements looked at while searching for a new place
        int currentMissCount = 0;
        // eleCount counts the elements taken so far, so that after each move the walk can be
        // replayed back to where it stopped.
        while (iterator.hasNext()) {
            Element eles = iterator.nextElement();
            eleCount++;
            //check if we're on a new page/section
            if (isSectionStart(eles))
                sectionCount++;
            //a worksheet ends the search
            if (eles.getType() == 28)
                break;
            //found a picture that has to be moved
            if (eles.getType() == 7 && ((ElementPict) eles).getImageData().getKind() == 110) {
                //table nesting level the picture has to stay in
                int nestCount = iterator.tableNestingCount();
                //take it out, it is added back in further on
                iterator.removeCurrent();
                // Rewinds to the start, then re-enters the picture's section by passing
                // sectionCount section starts; with sectionCount 0 nothing is skipped.
                iterator.resetCurrent();
                skipSections(iterator, sectionCount);
                //position of the last positioned element found
                int lastPos = 0;
                // currentMissCount counts the elements looked at since the section start. lastPos
                // keeps the count at the latest positioned element, so the iterator can later be
                // replayed to that point.
                currentMissCount = 0;
                while (iterator.hasNext()) {

                    currentMissCount++;
                    Element eleNext = iterator.peekElement();
                    //we're into the next page, so add it back at the last position found.
                    if (isSectionStart(eleNext)) {
                        iterator.resetCurrent();
                        skipSections(iterator, sectionCount);
                        skipElements(iterator, lastPos);
                        iterator.addElement(eles);
                        break;
                    }
                    //found another positioned element, so let's compare.
                    if (ElementPosition.class.isAssignableFrom(eleNext.getClass())) {
                        // lastPos is recorded before the comparison, so even a positioned element
                        // that does not qualify becomes the fallback spot.
                        lastPos = currentMissCount;
                        //it lies further down and is in the same table
                        if (((ElementPosition) eles).getPosition() < ((ElementPosition) eleNext).getPosition()
                                && iterator.tableNestingCount() == nestCount) {
                            // peekElement did not advance the iterator, so the picture is added at
                            // the current spot, before the peeked element has been taken.
                            iterator.addElement(eles);
                            break;
                        }
                    }
                    iterator.nextElement();
                    // Reaching the end of the body without a section start uses the same fallback
                    // as above. The iterator then advances further until its table nesting count
                    // matches the picture's, or the body ends.
                    if (!iterator.hasNext()) {
                        //end of doc, add it back at the last position found
                        iterator.resetCurrent();
                        skipSections(iterator, sectionCount);
                        skipElements(iterator, lastPos);
                        //move to the picture's table nesting level first
                        while (iterator.hasNext() && nestCount != iterator.tableNestingCount())
                            iterator.nextElement();
                        iterator.addElement(eles);
                        break;
                    }
                }
                //go back to where the search left off
                iterator.resetCurrent();
                // The skip is eleCount - 1 because the picture was removed from before the resume
                // point; for a picture that was the 5th element, four are passed and the walk
                // resumes at what was the 6th.
                skipElements(iterator, eleCount - 1);
            }
        }
        iterator = new DocIterator(body);
    }

    /**
     * A section start is an ElementBreak with break type 1 or 2, or any element of type 28. Both
     * the outer loop and skipSections use this test, so their section counts agree.
     */
    private boolean isSectionStart(Element e) {
        if (e.getType() == 1 && (((ElementBreak) e).getBreakType() == 1 ||
                ((ElementBreak) e).getBreakType() == 2))
            return true;
        else if (e.getType() == 28)
            return true;
        return false;
    }

    /**
     * Every call here passes the iterator field, and this method advances that field. It stops
     * once skipCount section starts have been taken or the body ends; with skipCount 2 it stops
     * right after the second section start.
     */
    private void skipSections(DocIterator dIterator, int skipCount) {
        int currnetCount = skipCount;
        while (currnetCount > 0
                && dIterator.hasNext()) {
            Element next = iterator.nextElement();
            if (isSectionStart(next)) currnetCount--;
        }
    }

    /**
     * Advances up to skipCount elements, stopping early at the end of the body; a count of zero or
     * less leaves the iterator where it is.
     */
    private void skipElements(DocIterator dIterator, int skipCount) {
        int currnetCount = skipCount;
        while (currnetCount > 0
                && dIterator.hasNext()) {
            iterator.nextElement();
            currnetCount--;
        }
    }
}
