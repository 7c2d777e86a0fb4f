package net.evsavo.format;

import java.io.IOException;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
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

/**
 * Extract all the elements and push through a builder object.
 */
public class ElementWriter {

	/**
	 * Null when the writer was built from a bare body; writeBody then iterates and validates the
	 * element list instead of the whole document.
	 */
	private Document document;
	private ElementList elementList;
	private OutputBuilder outputBuilder;
	private DocumentElementIterator iterator;


	/**
	 * Just send all the elements in a document to the outputBuilder.
	 *
	 * @param doc     Document to write out (reprint).
	 * @param builder OutputBuilder to use.
	 */
	public ElementWriter(Document doc, OutputBuilder builder) {
		// Validation runs before any field is set, so a document that fails it never gets a
		// writer.
		DocumentValidator.validate(doc);
		document = doc;
		elementList = document.getBody();
		outputBuilder = builder;
	}

	/**
	 * Just send all the elements in a body to the outputBuilder.
	 *
	 * @param body          Body we are about to write out (ElementSection).
	 * @param builder       OutputBuilder to use.
	 * @param parentElement Section element holding the body we are writing out.
	 */
	public ElementWriter(ElementList body, OutputBuilder builder, ElementSection parentElement) {
		// Only the body is validated here, and no document is kept, so later passes work on the
		// list alone.
		DocumentValidator.validateBody(body);
		elementList = body;
		outputBuilder = builder;
	}

	/**
	 * Do the actual work.
	 *
	 * @param fullReport If true, printing a full document (it starts with section start and ends with section
	 *                   end, goes over multiple pages, etc.). If false, printing a single section, in which case we omit
	 *                   things like header and footer text.
	 * @throws IOException if an error during output.
	 */
	public void write(boolean fullReport)
			throws IllegalArgumentException, IOException, OutputLimitationException, TinyException {
		// endDocument is called only here, after the body is done; callers of writeBody alone do
		// not end the document, so a nested body can be written inside an open one.
		writeBody(fullReport);
		outputBuilder.endDocument();
	}


	/**
	 * Do the actual work.
	 *
	 * @param fullReport If true, printing a full document (it starts with section start and ends with section
	 *                   end, goes over multiple pages, etc.). If false, printing a single section, in which case we omit
	 *                   things like header and footer text.
	 * @throws IOException if an error during output.
	 */
	public void writeBody(boolean fullReport)
			throws IllegalArgumentException, IOException, OutputLimitationException, TinyException {
		// for a full report, merge the pages and validate again.
		if (fullReport && !outputBuilder.isEnabled()) {
			// Merging pages changes the element list, so the document or body is validated again
			// before it is iterated. This happens only for a full report and only while the
			// builder reports it is not enabled.
			elementList.mergePages();
			if (document != null)
				DocumentValidator.validate(document);
			else
				DocumentValidator.validateBody(elementList);
		}

		// Iterate the whole document when there is one, so that its parts outside the body are
		// visited too; otherwise only the given body.
		iterator = document != null ? new DocumentElementIterator(document) : new DocumentElementIterator(elementList);
		// writeBody can run inside another writeBody on the same builder, so the outer iterator is
		// saved here and put back once this body is done.
		DocumentElementIterator hold = outputBuilder.getContext();
		outputBuilder.setContext(iterator);

		while (iterator.hasNext()) {
			Element element = iterator.next();
			writeElement(element);
		}

		// flush anything left
		outputBuilder.finishOutput();

		// restore the previous context (this gets called recursively)
		outputBuilder.setContext(hold);
	}


	/**
	 * Do it for one element, including checking if output builder cares about it.
	 */
	private void writeElement(Element element)
			throws IOException, OutputLimitationException, TinyException {
		// Every element reaches handleElement, including those that the filters below reject.
		outputBuilder.handleElement(element);

		// The finally block keeps the table position in step for every element, whether it is
		// rejected, visited, or fails in its visit call.
		try {
			// see if the builder wants to be bothered with any particular element.
			if (!outputBuilder.acceptsElement(element))
				return;

			// while appending, only a choice end is passed on.
			if (outputBuilder.isAppending() && !(element instanceof ElementChoiceEnd))
				return;

			// Each case casts to the class that matches its type code, so a code paired with the
			// wrong class gives a ClassCastException.
			switch (element.getType()) {
				case Element.TYPE_BREAK:
					outputBuilder.visitBreak((ElementBreak) element);
					break;
				case Element.TYPE_CELL:
					outputBuilder.visitCell((ElementCell) element);
					break;
				case Element.TYPE_CELL_END:
					outputBuilder.visitCellEnd((ElementCellEnd) element);
					break;
				case Element.TYPE_CHAR:
					outputBuilder.visitChar((ElementChar) element);
					break;
				case Element.TYPE_CHART:
					outputBuilder.visitChart((ElementChart) element);
					break;
				case Element.TYPE_CHART_NATIVE:
					outputBuilder.visitChartNative((ElementChartNative) element);
					break;
				case Element.TYPE_CONTENT_CONTROL:
					outputBuilder.visitContentControl((ElementContentControl) element);
					break;
				case Element.TYPE_CONTENT_CONTROL_END:
					outputBuilder.visitContentControlEnd((ElementContentControlEnd) element);
					break;
				case Element.TYPE_CONTENT_CONTROL_TAG:
					outputBuilder.visitContentControlTag((ElementContentControlTag) element);
					break;
				case Element.TYPE_DRAWING:
					outputBuilder.visitDrawing((ElementDrawing) element);
					break;
				case Element.TYPE_EOLN:
					outputBuilder.visitEoln((ElementEoln) element);
					break;
				case Element.TYPE_FIELD:
					outputBuilder.visitField((ElementField) element);
					break;
				case Element.TYPE_FIELD_END:
					outputBuilder.visitFieldEnd((ElementFieldEnd) element);
					break;
				case Element.TYPE_FOOTNOTE:
					outputBuilder.visitFootnote((ElementFootnote) element);
					break;
				case Element.TYPE_FOOTNOTES_BLOCK:
					outputBuilder.visitFootnoteBlock((ElementFootnoteBlock) element);
					break;
				case Element.TYPE_FOOTNOTES_BLOCK_END:
					outputBuilder.visitFootnoteBlockEnd((ElementFootnoteBlockEnd) element);
					break;
				case Element.TYPE_FOOTNOTE_END:
					outputBuilder.visitFootnoteEnd((ElementFootnoteEnd) element);
					break;
				case Element.TYPE_FOOTNOTE_REF:
					outputBuilder.visitFootnoteRef((ElementFootnoteRef) element);
					break;
				case Element.TYPE_FOOTNOTE_REFERENCE:
					outputBuilder.visitFootnoteReference((ElementFootnoteReference) element);
					break;
				case Element.TYPE_FOOTNOTES_DOC:
					outputBuilder.visitFootnotesDoc((ElementFootnotesDoc) element);
					break;
				case Element.TYPE_FOOTNOTES_DOC_END:
					outputBuilder.visitFootnotesDocEnd((ElementFootnotesDocEnd) element);
					break;
				case Element.TYPE_HEADER:
					outputBuilder.visitHeader((ElementHeader) element);
					break;
				case Element.TYPE_HEADER_END:
					outputBuilder.visitHeaderEnd((ElementHeaderEnd) element);
					break;
				case Element.TYPE_LINK:
					outputBuilder.visitLink((ElementLink) element);
					break;
				case Element.TYPE_LINK_END:
					outputBuilder.visitLinkEnd((ElementLinkEnd) element);
					break;
				case Element.TYPE_MARK:
					outputBuilder.visitMark((ElementMark) element);
					break;
				case Element.TYPE_MARK_END:
					outputBuilder.visitMarkEnd((ElementMarkEnd) element);
					break;
				case Element.TYPE_OBJECT:
					outputBuilder.visitObject((ElementObject) element);
					break;
				case Element.TYPE_PARA:
					ElementPara para = (ElementPara) element;
					ElementChar paramark = null;
					// The paragraph mark is the first element of the paragraph body only when that
					// element is an ElementChar. An empty body or any other first element passes
					// null.
					if ((para.getElementBody().size() > 0) && (para.getElementBody().getFirstElement() instanceof ElementChar))
						paramark = (ElementChar) para.getElementBody().getFirstElement();
					outputBuilder.visitParaChar(para, paramark);
					break;
				case Element.TYPE_PARA_END:
					outputBuilder.visitParaEnd((ElementParaEnd) element);
					break;
				case Element.TYPE_PDF:
					// The pdf is closed once the visit returns, so the builder must not keep using
					// it after visitPdf.
					outputBuilder.visitPdf((ElementPdf) element);
					((ElementPdf) element).close();
					break;
				case Element.TYPE_PERM_END:
					outputBuilder.visitPermEnd((ElementPermEnd) element);
					break;
				case Element.TYPE_PERM_START:
					outputBuilder.visitPermStart((ElementPermStart) element);
					break;
				case Element.TYPE_PICT:
					outputBuilder.visitPict((ElementPict) element);
					break;
				case Element.TYPE_SECTION:
					outputBuilder.visitSection((ElementSection) element);
					break;
				case Element.TYPE_SYMBOL:
					outputBuilder.visitSymbol((ElementSymbol) element);
					break;
				case Element.TYPE_TAB:
					outputBuilder.visitTab((ElementTab) element);
					break;
				case Element.TYPE_TABLE:
					outputBuilder.visitTable((ElementTable) element);
					break;
				case Element.TYPE_TABLE_END:
					outputBuilder.visitTableEnd((ElementTableEnd) element);
					break;
				case Element.TYPE_TEXT:
					outputBuilder.visitDisplay((ElementText) element);
					break;
				case Element.TYPE_TEXTBOX:
					outputBuilder.visitTextbox((ElementTextbox) element);
					break;
				case Element.TYPE_TEXTBOX_END:
					outputBuilder.visitTextboxEnd((ElementTextboxEnd) element);
					break;
				case Element.TYPE_ROW:
					outputBuilder.visitRow((ElementRow) element);
					break;
				case Element.TYPE_ROW_END:
					outputBuilder.visitRowEnd((ElementRowEnd) element);
					break;
				case 10:
					outputBuilder.visitUnknown((ElementUnknown) element);
					break;
				case Element.TYPE_WORKSHEET:
					outputBuilder.visitWorksheet((ElementWorksheet) element);
					break;
				case Element.TYPE_ALTERNATE_CONTENT:
					outputBuilder.visitAlternateContent((ElementAlternateContent) element);
					break;
				case Element.TYPE_ALTERNATE_CONTENT_END:
					outputBuilder.visitAlternateContentEnd((ElementAlternateContentEnd) element);
					break;
				case Element.TYPE_CHOICE:
					outputBuilder.visitChoice((ElementChoice) element);
					break;
				case Element.TYPE_CHOICE_END:
					outputBuilder.visitChoiceEnd((ElementChoiceEnd) element);
					break;
				case Element.TYPE_FALLBACK:
					outputBuilder.visitFallback((ElementFallback) element);
					break;
				case Element.TYPE_FALLBACK_END:
					outputBuilder.visitFallbackEnd((ElementFallbackEnd) element);
					break;
				// These two codes pass the filters above but produce no visit call; their table
				// position is still updated.
				case Element.TYPE_IMPORT_START:
				case Element.TYPE_IMPORT_END:
					// nothing is written for these types.
					break;
				// Any code without a case is fatal, so a new element type needs its own case here.
				default:
					throw new IllegalArgumentException("Unknown element type: " + element.getType());
			}

		} finally {
			// update the position for the element
			outputBuilder.updateTablePos(element);
		}

	}


}
