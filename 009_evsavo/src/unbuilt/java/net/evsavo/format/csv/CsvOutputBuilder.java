package net.evsavo.format.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.EnvUtils;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.util.CharsetNames;
import net.evsavo.util.StringUtils2;
import net.evsavo.xmlreport.ProcessCsvAPI;

/**
 * Writes the document as delimited text. Each top-level table row becomes one line, and text
 * outside tables becomes a one-field line. Text accumulates in cellText until writeCell quotes and
 * emits it.
 */
public class CsvOutputBuilder extends OutputBuilder {
	protected BufferedWriter writer;
	private ProcessCsvAPI api;
	/** 0 means not in a table. 1 means in a top-level table; cells of nested tables are not written. */
	protected int tableDepth = 0;
	/** Our current field data. */
	private ElementField.FieldData fieldData;
	/** True until the first paragraph is reached; an empty first paragraph is ignored. */
	protected boolean firstParagraph;
	/** True if we are in a cell. False if we are in a paragraph outside of a table or just finished a paragraph.
	 * Used to put exactly one line break between paragraphs inside a cell. */
	protected boolean cellOpen;

	/** Current cell in the row of cells. */
	private int cellIndex;
	protected StringBuffer cellText;
	String quote;
	String doubleQuote;


	/**
	 * Create the output builder.
	 * 
	 * @param doc Document being generated.
	 * @param os Output stream.
	 * @param api settings.
	 * @throws java.io.IOException if we have a problem writing the output.
	 * @throws net.evsavo.env.OutputLimitationException if the current output model does not support what was being attempted.
	 */
	public CsvOutputBuilder(Document doc, OutputStream os, ProcessCsvAPI api) throws IOException, OutputLimitationException {
		String charset;
		// Charset codes 1 and 3 use the document's own charset, and 2 forces UTF-16. Any other
		// code is resolved directly by CharsetNames.
		switch (api.getCharset()) {
			case 1:
			case 3:
				charset = CharsetNames.getCharsetName(doc.getProperties().getCharset());
				break;
			case 2:
				charset = "utf-16";
				break;
			default:
				charset = CharsetNames.getCharsetName(api.getCharset());
		}

		writer = new BufferedWriter(EnvUtils.createWriter(os, charset));
		this.api = api;
		fieldData = new ElementField.FieldData(doc.getProperties());
        // Starts true so the first paragraph gets no leading line break.
        cellOpen = true;
        firstParagraph = true;
        cellText = new StringBuffer();
        // quote is the quote character alone and doubleQuote is that character twice. For example
        // '"' gives " and "", which are used to escape embedded quotes.
        char[] qs = new char[2];
        qs[0] = qs[1] = api.getQuoteChar();
		quote = new String(qs, 0, 1);
		doubleQuote = new String(qs);
	}


	/**
	 * Visit a section element.
	 * 
	 * @param sec Section element.
	 * @throws IOException if error writing output.
	 * @throws net.evsavo.env.OutputLimitationException if the current output model does not support what was being attempted.
	 */
	@Override
	public void visitSection(ElementSection sec) throws IOException, OutputLimitationException {
		fieldData.enterSection(sec, -1);
	}

	/**
	 * This is called before every element. If it returns true, that element is processed like normal. If it returns false, 
	 *         this element is skipped.
	 * @param el The next element.
	 * @return true if the element should be processed normally, false if it should be skipped.
	 * @throws java.io.IOException if we have a problem writing the output.
	 * @throws net.evsavo.env.OutputLimitationException if the current output model does not support what was being attempted.
	 */
	@Override
	public boolean acceptElement(Element el) throws IOException, OutputLimitationException {
		// Only elements at nesting level 0 are processed; deeper elements are skipped.
		if (getDocIterator().getNestingLevel() == 0)
			return true;

		return false;
	}

	/**
	 * Visit a table start element.
	 * 
	 * @param table the table element.
	 * @throws IOException if error writing output.
	 */
	@Override
	public void visitTable(ElementTable table) throws IOException {
		// Text collected before a top-level table is flushed as its own line so it does not merge
		// into the first cell.
		if ((tableDepth == 0) && (cellText.length() != 0)) {
			writeCell();
			writer.write(api.getNewline());
		}
		// Counts nesting so that only cells at depth 1 are written.
		tableDepth++;
	}

	/**
	 * We reached the end of the table.
	 * 
	 * @param table the table ending element.
	 * @throws IOException if error writing output.
	 */
	@Override
	public void visitTableEnd(ElementTableEnd table) throws IOException {
		--tableDepth;
	}

	/**
	 * Visit a row in a table.
	 *  
	 * @param row Row element.
	 * @throws java.io.IOException if we have a problem writing the output.
	 * @throws net.evsavo.env.OutputLimitationException if the current output model does not support what was being attempted.
	 */
	@Override
	public void visitRow(ElementRow row) throws IOException, OutputLimitationException {
		// Reset per top-level row so its first cell gets no leading separator; rows of a nested
		// table leave the count of the outer row alone.
		if (tableDepth == 1)
			cellIndex= 0;
	}

	/**
	 * End of a row is encountered.
	 * 
	 * @param row Row end element.
	 * @throws java.io.IOException if we have a problem writing the output.
	 * @throws net.evsavo.env.OutputLimitationException if the current output model does not support what was being attempted.
	 */
	@Override
	public void visitRowEnd(ElementRowEnd row) throws IOException, OutputLimitationException {
		// Line breaks are written only for rows of the top-level table.
		if (tableDepth != 1)
			return;
		writer.write(api.getNewline());
	}

	/**
	 * Visit a table cell element.
	 * 
	 * @param cell Cell element.
	 * @throws java.io.IOException if we have a problem writing the output.
	 * @throws net.evsavo.env.OutputLimitationException if the current output model does not support what was being attempted.
	 */
	@Override
	public void visitCell(ElementCell cell) throws IOException, OutputLimitationException {
		// only cells of a top-level table are written.
		if (tableDepth != 1)
			return;

		// The separator precedes every cell except the first. For example, three cells give a,b,c.
		if (cellIndex != 0)
			writer.write(api.getCellSeparator());
		cellIndex++;
		// Marks the cell as fresh so its first paragraph gets no separating line break.
		cellOpen = true;
	}

	/**
	 * End of a cell element is encountered.
	 * 
	 * @param cell Cell end element.
	 * @throws IOException if error writing output.
	 */
	@Override
	public void visitCellEnd(ElementCellEnd cell) throws IOException {
		// only cells of a top-level table are written.
		if (tableDepth != 1)
			return;

		writeCell();
		cellOpen = false;
	}

	/**
	 * Write the current cell info.
	 */
	protected void writeCell() throws IOException {
		// A field is quoted when it contains the quote character, the separator or the newline
		// string. Without trimming, leading or trailing whitespace also forces quoting. With quote
		// " and separator ",", the text say "hi", ok is written as "say ""hi"", ok".
		String str = cellText.toString();

		boolean mustQuote = false;
		// Trimming removes edge whitespace, so in that mode whitespace alone never forces quoting.
		if (api.isTrimWhitespace())
			str = str.trim();
		else if ((str.length() > 0) && (Character.isWhitespace(str.charAt(0)) || Character.isWhitespace(str.charAt(str.length() - 1))))
			mustQuote = true;

		boolean mustDouble = (str.indexOf(api.getQuoteChar()) != -1) ? true : false;
		if (!mustQuote  && !mustDouble && (str.indexOf(api.getCellSeparator()) == -1) && (str.indexOf(api.getNewline()) == -1))
			mustQuote = false;
		else
			mustQuote = true;
		// Doubling happens before the wrap so the outer quotes are not doubled.
		if (mustDouble)
			str = StringUtils2.replaceAll(str, quote, doubleQuote);
		if (mustQuote)
			str = api.getQuoteChar() + str + api.getQuoteChar();
		writer.write(str);
		// Clears the shared buffer so the next field starts empty.
		cellText.delete(0, cellText.length());
	}

	/**
	 * End of line (\n).
	 * 
	 * @param eoln End of line.
	 * @throws IOException if error writing output.
	 */
	@Override
	public void visitEoln(ElementEoln eoln) throws IOException {
		// A line break inside a field is always "\r\n", whatever newline the api is set to.
		cellText.append("\r\n");
	}

	/**
	 * Visit a paragraph.
	 * @param para Paragraph element.
	 * @param pEC trailing paragraph character element.
	 * @throws IOException if error writing output.
	 */
	@Override
	public void visitPara(ElementPara para, ElementChar pEC) throws IOException {
		// This check runs only once. Later empty paragraphs still produce output.
		if (firstParagraph) {
			firstParagraph = false;
			// an empty first paragraph is ignored.
			if (cellText.length() == 0)
				return;
		}

		// Outside a table, every paragraph ends a one-field line.
		if (tableDepth == 0) {
			writeCell();		// paragraph outside a table means not a cell.
			writer.write(api.getNewline());
		} else {
			// Inside a cell, text is only accumulated here; writeCell runs at the cell end.
			if (!cellOpen)		// separate this paragraph from the previous one in the cell.
				cellText.append("\r\n");
			cellOpen = false;	// paragraph inside a cell.
		}
	}

    /**
     * Write a display element.
     *
	 * @param disp Display element.
	 * @throws IOException if error writing output.
	 */
    @Override
    public void visitDisplay(ElementDisplay disp) throws IOException {
		cellText.append(disp.getDisplayType());
    }

	/**
	 * We reached the end of the document.
	 * 
	 * @throws java.io.IOException if we have a problem writing the output.
	 * @throws net.evsavo.env.OutputLimitationException if the current output model does not support what was being attempted.
	 */
	@Override
	public void endDocument() throws IOException, OutputLimitationException {
		// Emits trailing text that no paragraph ended. The writer is flushed but not closed, so
		// the stream stays open for the caller.
		if (cellText.length() > 0) {
			writeCell();
			writer.write(api.getNewline());
		}
		writer.flush();
	}
}
