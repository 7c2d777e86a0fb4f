/*
 * Walks a document body and feeds each element, in the order a DocIterator yields them, to an
 * OutputBuilder that writes the output format. The body comes either from a whole Document or from
 * a bare ListBody. run calls walk and then finish on the builder. walk may clear the body's layout
 * first. It then installs a fresh DocIterator on the builder for the length of the walk and puts
 * back whatever iterator the builder held before, so a walk started during another walk leaves the
 * outer iterator in place when it ends. dispatch wraps each element in setCurrentElement,
 * beginElement and endElement, and in between switches on the element's numeric type code to call
 * the process overload for that element class.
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

import org.apache.log4j.Logger;

/**
 * Walks through a Evsavo document, sending each particle (element) to the builder to build the output document.<p>&nbsp;
 */

public class DocumentWalker {

    /**
     * Logging for this class.
     */
    private static Logger log = Logger.getLogger(DocumentWalker.class);

    /**
     * The document being walked, or null when walking a body only.
     */
    private Document document;

    /**
     * The body we are walking through (body of "document" if set).
     */
    private ListBody body;

    /**
     * The builder for the current output format.
     */
    private OutputBuilder builder;

    /**
     * The iterator for the current document.
     */
    private DocIterator iterator;

    /**
     * Constructor for the root document (not a body in a field). That is, walks to document and ends.
     *
     * @param document Document to walk the main body of.
     * @param builder  Builder to call for the output format (word, excel, etc).
     */
    public DocumentWalker(Document document, OutputBuilder builder) {
        // The document is checked here before its body is read, and checked again in walk if its
        // layout gets cleared.
        AssertDocBody.check(document);

        this.document = document;
        // The body is taken from the document, so walk's clearLayout works on the same body
        // whichever constructor was used.
        this.body = this.document.getBody();
        this.builder = builder;
    }

    /**
     * Intended for walking document body's that are part of a field.
     *
     * @param body    Body of Document to walk.
     * @param builder Builder to call for the output format (word, excel, etc).
     * @param sect    Section of the body (not used).
     */
    public DocumentWalker(ListBody body, OutputBuilder builder, ElementSection sect) {
        AssertDocBody.check(body);

        // In this path document stays null. walk tests it to choose a DocIterator over the body
        // alone and the matching check. The sect argument is never read.
        this.body = body;
        this.builder = builder;
    }

    /**
     * Called to 'run' the generator. Walks the body and then finishes the builder.
     *
     * @param docIsLaidOut False if the document needs to be laid out, true if it is already laid out.
     * @throws java.lang.IllegalArgumentException
     * @throws IOException
     * @throws OutputLimitationException
     * @throws net.evsavo.env.xml.TinyException
     * @throws TemplateParseException
     */
    public void run(boolean docIsLaidOut) throws IllegalArgumentException, IOException, OutputLimitationException,
            TinyException, TemplateParseException {
        // walk must finish before finish is called. finish is reached only through run, so a
        // caller that uses walk directly also decides when the builder finishes.
        walk(docIsLaidOut);
        builder.finish();
    }

    public void walk(boolean docIsLaidOut) throws IllegalArgumentException, IOException, OutputLimitationException,
            TinyException, TemplateParseException {
        // Layout is cleared only when the caller says the document is already laid out and the
        // builder does not keep layout. In every other case the body is passed on untouched.
        if (docIsLaidOut && !builder.keepsLayout()) {
            body.clearLayout();
            // After the layout is cleared, the same object that was checked at construction is
            // checked again: the document if there is one, otherwise the body.
            if (document != null)
                AssertDocBody.check(document);
            else
                AssertDocBody.check(body);
        }

        // walk through the body and send each element to the builder
        iterator = (document != null) ? new DocIterator(document) : new DocIterator(body);
        // The builder's current iterator is saved so it can be restored once this walk ends. It
        // may be null if no walk is under way.
        DocIterator prevDi = builder.getDocIterator();
        builder.setDocIterator(iterator);

        // Each element the iterator yields is dispatched in turn. The builder holds this same
        // iterator while it handles the element.
        while (iterator.hasNext()) {
            Element elem = iterator.nextElement();
            dispatch(elem);
        }

        // endWalk runs while the builder still holds this walk's iterator. The saved iterator goes
        // back only afterward.
        builder.endWalk();
        builder.setDocIterator(prevDi);
    }

    /**
     * Sends one element to the builder. The current element is set before beginElement so the
     * builder can read it there. If beginElement returns false, no process call is made. The
     * finally block still calls endElement, so each dispatched element gets one endElement, even
     * when process throws or the type code is unknown.
     */
    private void dispatch(Element elem) throws IOException, OutputLimitationException, TinyException,
            TemplateParseException {
        builder.setCurrentElement(elem);
        try {
            // Call beginElement, continue if it returns true.
            if (!builder.beginElement(elem))
                return;

            // Each type code is paired with one element class, and the cast must match it. For
            // example, an element whose getType returns 9 is cast to ElementText and handed to
            // that overload. A code paired with the wrong class fails with ClassCastException.
            switch (elem.getType()) {
                case 2:
                    builder.process((ElementCell) elem);
                    break;

                case 19:
                    builder.process((ElementCellEnd) elem);
                    break;

                case 1:
                    builder.process((ElementBreak) elem);
                    break;

                case 3:
                    builder.process((ElementChar) elem);
                    break;

                case 4:
                    builder.process((ElementEoln) elem);
                    break;

                case 6: {
                    // pass the paragraph along with its first character element, if any
                    ElementPara para = (ElementPara) elem;
                    // Stays null when the paragraph holds no ElementChar, and process then
                    // receives null as its second argument.
                    ElementChar firstChar = null;
                    // Scans the paragraph's elements in order and stops at the first ElementChar.
                    // With children tab, char a, char b, firstChar is a and b is never looked at.
                    for (Iterator iter = para.getElements().iterator(); iter.hasNext(); ) {
                        Element element = (Element) iter.next();
                        if (element instanceof ElementChar) {
                            firstChar = (ElementChar) element;
                            break;
                        }
                    }

                    builder.process(para, firstChar);
                }
                break;

                case 12:
                    builder.process((ElementLink) elem);
                    break;

                case 13:
                    builder.process((ElementLinkEnd) elem);
                    break;

                case 21:
                    builder.process((ElementHeader) elem);
                    break;

                case 22:
                    builder.process((ElementHeaderEnd) elem);
                    break;

                case 5:
                    // The iterator is put into field mode only while the builder processes the
                    // field element, and leaves it right after.
                    iterator.enterField();
                    builder.process((ElementField) elem);
                    iterator.exitField();
                    break;

                case 25:
                    builder.process((ElementFieldEnd) elem);
                    break;

                case 45:
                    builder.process((ElementObject) elem);
                    break;

                case 55:
                    builder.process((ElementSymbol) elem);
                    break;

                case 7:
                    builder.process((ElementPict) elem);
                    break;

                case 16:
                    builder.process((ElementRow) elem);
                    break;

                case 18:
                    builder.process((ElementRowEnd) elem);
                    break;

                case 8:
                    builder.process((ElementTab) elem);
                    break;

                case 15:
                    builder.process((ElementTable) elem);
                    break;

                case 17:
                    builder.process((ElementTableEnd) elem);
                    break;

                case 9:
                    builder.process((ElementText) elem);
                    break;

                case 23:
                    builder.process((ElementMark) elem);
                    break;

                case 24:
                    builder.process((ElementMarkEnd) elem);
                    break;

                case 20:
                    builder.process((ElementSection) elem);
                    break;

                case 35:
                    builder.process((ElementParaEnd) elem);
                    break;

                case 26:
                    builder.process((ElementPdf) elem);
                    ((ElementPdf) elem).release();
                    // release runs only after process has returned normally. If process throws,
                    // the element is not released here.
                    break;

                case 28:
                    builder.process((ElementWorksheet) elem);
                    break;

                case 29:
                    builder.process((ElementTextbox) elem);
                    break;

                case 30:
                    builder.process((ElementTextboxEnd) elem);
                    break;

                case 51:
                    builder.process((ElementFootnotesDoc) elem);
                    break;

                case 52:
                    builder.process((ElementFootnotesDocEnd) elem);
                    break;

                case 48:
                    builder.process((ElementFootnote) elem);
                    break;

                case 50:
                    builder.process((ElementFootnoteEnd) elem);
                    break;

                case 49:
                    builder.process((ElementFootnoteRef) elem);
                    break;

                case 47:
                    builder.process((ElementFootnoteReference) elem);
                    break;

                case 31:
                    builder.process((ElementContentControl) elem);
                    break;

                case 33:
                    builder.process((ElementContentControlEnd) elem);
                    break;

                case 53:
                    builder.process((ElementPermStart) elem);
                    break;

                case 54:
                    builder.process((ElementPermEnd) elem);
                    break;

                // Codes 36 and 37 still pass through beginElement and, through the finally block,
                // endElement. Only the process call is skipped.
                case 36:
                case 37:
                    // nothing is sent to the builder for these element types
                    break;

                case 46:
                    builder.process((ElementDrawing) elem);
                    break;

                case 59:
                    builder.process((ElementShape) elem);
                    break;

                case 60:
                    builder.process((ElementShapeEnd) elem);
                    break;

                case 61:
                    builder.process((ElementGroupShape) elem);
                    break;

                case 62:
                    builder.process((ElementGroupShapeEnd) elem);
                    break;

                case 32:
                    builder.process((ElementChart) elem);
                    break;

                case 38:
                    builder.process((ElementChartNative) elem);
                    break;

                case 34:
                    builder.process((ElementContentControlTag) elem);
                    break;

                case 39:
                    builder.process((ElementAlternateContent) elem);
                    break;

                case 40:
                    builder.process((ElementAlternateContentEnd) elem);
                    break;

                case 41:
                    builder.process((ElementChoice) elem);
                    break;

                case 42:
                    builder.process((ElementChoiceEnd) elem);
                    break;

                case 43:
                    builder.process((ElementFallback) elem);
                    break;

                case 44:
                    builder.process((ElementFallbackEnd) elem);
                    break;

                case 56:
                    builder.process((ElementFootnoteBlock) elem);
                    break;

                case 57:
                    builder.process((ElementFootnoteBlockEnd) elem);
                    break;

                default:
                    // Reached only after beginElement has returned true for the element. The
                    // message carries the numeric code, since the element has no matching class
                    // here.
                    throw new IllegalArgumentException("Unknown element type: " + elem.getType());
            }
        } finally {
            // Runs on every way out of the try block: the early return when beginElement declines,
            // a normal break, or an exception from process or from the default case.
            builder.endElement(elem);
        }
    }
}
