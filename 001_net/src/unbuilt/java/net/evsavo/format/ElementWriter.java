/*
 * Walks a document or a single body element by element and hands each element to an output
 * builder. Every element goes through enterElement, then two filters (acceptsElement and the
 * builder's skipping state), then a switch on its numeric type code that casts it and calls the
 * matching builder method, and finally setCurrentElement. writeContent owns the iteration: it
 * creates a BodyIterator, installs it on the builder for the loop, ends the body and puts back the
 * builder's previous iterator. write adds a final finish call. The builder therefore sees begin
 * and end calls in the body's iteration order and must keep its own nesting state.
 */
package net.evsavo.format;

import java.io.IOException;

import net.evsavo.document.Body;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.Document;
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
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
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

public class ElementWriter
{
    /**
     * Null when built from a body alone; writeContent checks this to choose between document and
     * body validation and between the two BodyIterator constructors.
     */
    private Document document;
    private Body body;
    private OutputBuilder pageWriter;

    /**
     * Replaced on each writeContent call; the builder can reach it through getBodyIterator only
     * while that call's loop runs.
     */
    private BodyIterator bodyIterator;


    /**
     * Build an element writer for a complete document.
     *
     * @param document   The document to write.
     * @param pageWriter The output builder the elements are passed to.
     */
    public ElementWriter(Document document, OutputBuilder pageWriter)
    {
        // Validation runs up front, so a structurally invalid document fails here rather than
        // partway through output.
        DocumentValidator.validate(document);
        this.document = document;
        this.body = this.document.getBody();
        this.pageWriter = pageWriter;
    }

    /**
     * Build an element writer for a single body.
     *
     * @param body       The body to write.
     * @param pageWriter The output builder the elements are passed to.
     */
    public ElementWriter(Body body, OutputBuilder pageWriter, ElementSection section)
    {
        DocumentValidator.validateBody(body);
        // Only the body and builder are kept. document stays null, so every later step takes its
        // body-only branch.
        this.body = body;
        this.pageWriter = pageWriter;
    }

    /**
     * Write the content and then finish the output builder.
     *
     * @param breakAtPage Passed on to writeContent.
     */
    public void write(boolean breakAtPage)
            throws IllegalArgumentException,
                    IOException, OutputLimitationException, TinyException
    {
        writeContent(breakAtPage);
        // finish follows the complete content pass, so the builder sees endBody first and then
        // finish.
        pageWriter.finish();
    }

    /**
     * Write the content of this document to the output builder.
     *
     * @param startNewPage If true and the builder does not support lines, the body is prepared and validated again first.
     */
    public void writeContent(boolean startNewPage)
            throws IllegalArgumentException,
                    IOException, OutputLimitationException, TinyException
    {
        // With startNewPage set and a builder that does not work in lines, the body is normalized
        // before it is validated again, so the validator checks the normalized body. When the
        // builder supports lines, this step is skipped and the body is written as it stands.
        if (startNewPage && !pageWriter.supportsLines())
        {
            body.normalize();
            if (document != null)
                DocumentValidator.validate(document);
            else
                DocumentValidator.validateBody(body);
        }

        bodyIterator = (document != null) ? new BodyIterator(document) : new BodyIterator(body);
        // The builder's current iterator is saved and put back after endBody. A writeContent
        // started while another one is running therefore returns the builder to the outer
        // iterator, but only if the inner call completes without an exception.
        BodyIterator restore = pageWriter.getBodyIterator();
        pageWriter.setBodyIterator(bodyIterator);

        // Each element the iterator yields goes through append exactly once, in iteration order.
        // The builder's begin and end calls follow that order, so nesting such as table, row and
        // cell is whatever the iterator produces.
        while (bodyIterator.hasNext())
            append(bodyIterator.next());

        pageWriter.endBody();
        pageWriter.setBodyIterator(restore);
    }

    /**
     * Pass an element to the matching method of the output builder.
     *
     * @param element The element to write.
     */
    private void append(Element element)
            throws IOException, OutputLimitationException, TinyException
    {
        // enterElement is called for every element before any filtering, so the builder is told
        // about elements it will then reject or skip.
        pageWriter.enterElement(element);

        try
        {

            // A rejected element gets no handler call, but the finally block still records it as
            // the current element.
            if (!pageWriter.acceptsElement(element))
                return;

            // While the builder is skipping, every element except ElementChoiceEnd is dropped. The
            // ElementChoiceEnd reaches endChoice, which gives the builder a point to stop
            // skipping.
            if (pageWriter.isSkipping() &&
                    !(element instanceof ElementChoiceEnd))
                // while skipping, only the ElementChoiceEnd gets through
                return;

            // The type code alone picks the handler and the cast. An element whose code does not
            // match its class fails with a ClassCastException before the builder is called.
            switch (element.getType())
            {
                case 1:
                    pageWriter.handleBreak((ElementBreak) element);
                    break;
                case 2:
                    pageWriter.beginCell((ElementCell) element);
                    break;
                case 3:
                    pageWriter.writeChar((ElementChar) element);
                    break;
                case 4:
                    pageWriter.endLine((ElementEoln) element);
                    break;
                case 5:
                    pageWriter.beginField((ElementField) element);
                    break;
                case 6:
                    ElementPara para = (ElementPara) element;
                    ElementChar ec = null;
                    // The paragraph's first child is passed along only when it is an ElementChar.
                    // An empty paragraph body, or one that starts with any other element, gives
                    // beginPara a null character.
                    if ((para.getElementBody().size() > 0) && (para.getElementBody().getFirst() instanceof ElementChar))
                        ec = (ElementChar) para.getElementBody().getFirst();
                    pageWriter.beginPara(para, ec);
                    break;
                case 7:
                    pageWriter.writePictElement((ElementPict) element);
                    break;
                case 8:
                    pageWriter.writeTab((ElementTab) element);
                    break;
                case 9:
                    pageWriter.buildText((ElementText) element);
                    break;
                case 10:
                    pageWriter.writeUnknown((ElementUnknown) element);
                    break;
                case 12:
                    pageWriter.beginLink((ElementLink) element);
                    break;
                case 13:
                    pageWriter.endLink((ElementLinkEnd) element);
                    break;

                case 15:
                    pageWriter.beginTable((ElementTable) element);
                    break;
                case 16:
                    pageWriter.beginRow((ElementRow) element);
                    break;

                case 17:
                    pageWriter.endTable((ElementTableEnd) element);
                    break;
                case 18:
                    pageWriter.endRow((ElementRowEnd) element);
                    break;
                case 19:
                    pageWriter.endCell((ElementCellEnd) element);
                    break;

                case 20:
                    pageWriter.writeSection((ElementSection) element);
                    break;

                case 21:
                    pageWriter.beginHeader((ElementHeader) element);
                    break;
                case 22:
                    pageWriter.endHeader((ElementHeaderEnd) element);
                    break;

                case 23:
                    pageWriter.beginBookmark((ElementMark) element);
                    break;
                case 24:
                    pageWriter.endBookmark((ElementMarkEnd) element);
                    break;

                case 25:
                    pageWriter.endField((ElementFieldEnd) element);
                    break;

                case 26:
                    pageWriter.writePdfElement((ElementPdf) element);
                    ((ElementPdf) element).close();
                    break;

                case 28:
                    pageWriter.beginWorksheet((ElementWorksheet) element);
                    break;

                case 29:
                    pageWriter.beginTextbox((ElementTextbox) element);
                    break;
                case 30:
                    pageWriter.endTextbox((ElementTextboxEnd) element);
                    break;

                case 31:
                    pageWriter.beginContentControl((ElementContentControl) element);
                    break;
                case 32:
                    pageWriter.writeChart((ElementChart) element);
                    break;
                case 33:
                    pageWriter.endContentControl((ElementContentControlEnd) element);
                    break;
                case 34:
                    pageWriter.writeContentControlTag((ElementContentControlTag) element);
                    break;

                case 35:
                    pageWriter.endPara((ElementParaEnd) element);
                    break;

                // Codes 36 and 37 pass both filters but produce no builder call; they are still
                // recorded as the current element.
                case 36:
                case 37:
                    break;

                case 38:
                    pageWriter.writeChartNative((ElementChartNative) element);
                    break;

                case 39:
                    pageWriter.beginAlternateContent((ElementAlternateContent) element);
                    break;
                case 40:
                    pageWriter.endAlternateContent((ElementAlternateContentEnd) element);
                    break;

                case 41:
                    pageWriter.beginChoice((ElementChoice) element);
                    break;
                case 42:
                    pageWriter.endChoice((ElementChoiceEnd) element);
                    break;
                case 43:
                    pageWriter.beginFallback((ElementFallback) element);
                    break;
                case 44:
                    pageWriter.endFallback((ElementFallbackEnd) element);
                    break;

                case 45:
                    pageWriter.writeObject((ElementObject) element);
                    break;

                case 46:
                    pageWriter.writeDrawing((ElementDrawing) element);
                    break;

                case 47:
                    pageWriter.writeFootnoteReference((ElementFootnoteReference) element);
                    break;
                case 48:
                    pageWriter.writeFootnote((ElementFootnote) element);
                    break;
                case 49:
                    pageWriter.writeFootnoteRef((ElementFootnoteRef) element);
                    break;
                case 50:
                    pageWriter.endFootnote((ElementFootnoteEnd) element);
                    break;

                case 51:
                    pageWriter.beginFootnotesDoc((ElementFootnotesDoc) element);
                    break;
                case 52:
                    pageWriter.endFootnotesDoc((ElementFootnotesDocEnd) element);
                    break;

                case 53:
                    pageWriter.beginPerm((ElementPermStart) element);
                    break;
                case 54:
                    pageWriter.endPerm((ElementPermEnd) element);
                    break;
                case 55:
                    pageWriter.writeSymbol((ElementSymbol) element);
                    break;
                case 56:
                    pageWriter.beginFootnoteBlock((ElementFootnoteBlock) element);
                    break;
                case 57:
                    pageWriter.endFootnoteBlock((ElementFootnoteBlockEnd) element);
                    break;
                // Codes without a case (for example 11, 14 and 27) end the write with this
                // exception; the finally block still runs first.
                default:
                    throw new IllegalArgumentException("Unknown element type: " + element.getType());
            }        // switch
        }
        finally
        {
            // This runs on every path out of append: after a handler call, after a rejection or
            // skip, and when a handler throws. The builder's current element is therefore always
            // the last element entered.
            pageWriter.setCurrentElement(element);
        }
    }
}
