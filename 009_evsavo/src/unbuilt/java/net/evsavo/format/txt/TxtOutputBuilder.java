package net.evsavo.format.txt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.EnvUtils;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputDriver;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetNames;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.LineState;
import net.evsavo.xmlreport.TextMetrics;

/**
 * Output builder for text output
 *
 */
public class TxtOutputBuilder extends OutputBuilder
{
	/**
	 * Receives the text of every page; nothing reaches the stream until endDocument flushes it.
	 */
	private BufferedWriter writer;

	private Document document;
	private ElementPara para;
	private ElementLine line;
	private ElementTab tab = null;
	private ElementChar ch;
	private ProcessTxtAPI api;
	private int tableDepth = 0;
	private ElementSection section;
	private ElementField.FieldData fieldData;
	private int charWidth = 12 * 12;	// 1/20th of a point
	private int baseLineHeight = 313;	// 1/20th of a point
	private int lineHeight = baseLineHeight;	// 1/20th of a point
	private int rowIndex = 0;
	/**
	 * Buffered pages, each a TextLine[] of one page's height. rowIndex picks the page to write
	 * into, so nested table rows and type 3 breaks use extra pages as extra rows.
	 */
	private ListWrapper pages;
	private int displayRow;
	/**
	 * One State per pushTablePositions, removed by the matching popTablePositions; the calls must
	 * pair or removeLast fails.
	 */
	private ListWrapper stateStack = new ListWrapper();

	private static class TextLine
	{
		StringBuffer text = new StringBuffer();
		/**
		 * Columns by which earlier alignment shifted this line; added to later x positions on the
		 * same line.
		 */
		int offset = 0;	// text alignment added to text (in chars)
	}


	/**
	 * Snapshot of the fields that header, footer and nested table output change, so they can be
	 * put back afterwards.
	 */
	private class State
	{
		@SuppressWarnings("hiding")
		private ElementPara para;
		@SuppressWarnings("hiding")
		private ElementLine line;
		@SuppressWarnings("hiding")
		private ElementTab tab;
		@SuppressWarnings("hiding")
		private ElementChar ch;
		@SuppressWarnings("hiding")
		private int rowIndex;
		@SuppressWarnings("hiding")
		private int tableDepth;

		State()
		{
			this.para = TxtOutputBuilder.this.para;
			this.line = TxtOutputBuilder.this.line;
			this.tab = TxtOutputBuilder.this.tab;
			this.ch = TxtOutputBuilder.this.ch;
			this.rowIndex = TxtOutputBuilder.this.rowIndex;
			this.tableDepth = TxtOutputBuilder.this.tableDepth;
		}

		void restore()
		{
			TxtOutputBuilder.this.para = para;
			TxtOutputBuilder.this.line = line;
			TxtOutputBuilder.this.tab = tab;
			TxtOutputBuilder.this.ch = ch;
			TxtOutputBuilder.this.rowIndex = rowIndex;
			TxtOutputBuilder.this.tableDepth = tableDepth;
		}
	}

	@Override
	protected void pushTablePositions()
	{
		// Superclass positions and this builder's fields are saved together so one pop restores
		// both.
		super.pushTablePositions();

		stateStack.add(new State());
	}

	/**
	 * Restores this document's current state including table positions.
	 */
	@Override
	protected void popTablePositions()
	{
		super.popTablePositions();

		State state = (State) stateStack.removeLast();
		state.restore();
	}

	/**
	 * Write a Document to the specified stream.
	 *
	 * @param doc		The document to write.
	 * @param stream		The stream to write to.
	 * @param outputApi		The text output settings.
	 *
	 * @throws IOException
	 * @throws OutputLimitationException
	 * @throws TinyException
	 */
	public TxtOutputBuilder(Document doc, OutputStream stream, ProcessTxtAPI outputApi) throws IOException, OutputLimitationException, TinyException
	{
		super();
		section = doc.getHeader().getSection();

		String encoding;
		int charset = outputApi.getCharset();
		// Codes 1 and 3 take the document header's charset, 2 forces UTF-16, and any other code is
		// resolved directly.
		switch (charset)
		{
		case 1:
		case 3:
			{
				charset = doc.getHeader().getCharset();
				encoding = CharsetNames.getEncoding(charset);
				break;
			}
		case 2:
			{
				encoding = "utf-16";
				break;
			}
		default:
			{
				encoding = CharsetNames.getEncoding(charset);
				break;
			}
		}
		writer = new BufferedWriter(EnvUtils.createWriter(stream, encoding));

		document = doc;
		ch = new ElementChar(document.getHeader());
		api = outputApi;

		// NOTE: need to find a way to get height and width..
		// we use font and size and see what we have available
		final String testString = "0123456789";
		TextMetrics tm = new TextMetrics(0);
		// The font size is in twentieths of a point with a 6 point floor: 240 gives 12, 100 gives
		// 6.
		float fontSize = Math.max(6, api.getFontSize() / 20.0f);
		LineState ls = tm.layoutLine(testString, api.getFont(), fontSize, 3);
		// Falls back to other fonts if the requested one cannot be laid out; if all three fail,
		// the next line throws NullPointerException.
		if (ls == null)
			{ls = tm.layoutLine(testString, "Courier New", fontSize, 3);}
		if (ls == null)
			{ls = tm.layoutLine(testString, "Courier", fontSize, 3);}
		// Points converted to twentieths: ascent 8 plus descent 2 gives 200.
		baseLineHeight = (int) ((ls.getAscent() + ls.getDescent()) * 20.0);
		lineHeight = (int) ((ls.getAscent() + ls.getDescent() + ls.getLeading()) * 20.0);
		// Average width of one of the ten digits: 60 points gives 1200 / 10 = 120 per column.
		charWidth = (int) ((ls.getWidth() * 20.0) / testString.length());

		pages = new ListWrapper();
		pages.add(newLines());
		para = null;
		line = null;
		tab = null;
		displayRow = 0;
		
		fieldData = new ElementField.FieldData(document.getHeader());
		// Header and footer are printed into a page as soon as it is created; flushPage does the
		// same for each later page.
		if (api.isShowHeaders())
			{printHeaders();}
		
		tm.reset();
	}

	@Override
	protected boolean isLayoutFixed()
	{
		return true;
	}

	private TextLine[] newLines()
	{
		// one extra blank line beyond the page height
		int numLines = (document.getHeader().getSection().getPageHeight().getValue() + lineHeight - 1) / lineHeight + 1;
		TextLine lines[] = new TextLine[numLines];
		for (int i = 0; i < numLines;i++)
			{lines[i] = new TextLine();}
		return lines;
	}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitSection(net.evsavo.document.element.ElementSection)
	 */
	@Override
	public void visitSection(ElementSection section) throws IOException, OutputLimitationException, TinyException
	{
		this.section = section;
		fieldData.enterSection(section, -1);

		// flush any existing pages, as this started a new page
		if (section.getBreakType() != 0)
			{flushPage();}
	}

	private void printHeaders() throws IOException, OutputLimitationException, TinyException
	{
		// Header
		int hnum = section.getHeaderFooterIndex(fieldData.getFieldCount(), true, fieldData.isVisible());
		int fnum = section.getHeaderFooterIndex(fieldData.getFieldCount(), false, fieldData.isVisible());
		// Header and footer go through this same builder, so the body's para, line, tab, char and
		// row are saved here and restored below.
		pushTablePositions();
    		PageHeader ph1 = section.getPageHeader(hnum);
   			 if (ph1.hasElements())
    			{
    			// A fresh ElementChar keeps body formatting out of the header, and header
    			// formatting out of the footer.
    			ch = new ElementChar();
    			OutputDriver od = new OutputDriver(ph1.getBody(), this, section);
   				od.processDocument(true);
    			}

    	// Footer
			PageHeader ph2 = section.getPageHeader(fnum);
   			 if (ph2.hasElements())
    			{
    			ch = new ElementChar();
    			OutputDriver od = new OutputDriver(ph2.getBody(), this, section);
   				od.processDocument(true);
    			}
		popTablePositions();

		fieldData.advance(false);
	}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#acceptElement(net.evsavo.document.element.Element)
	 */
	@Override
	public boolean acceptElement(Element elem) throws IOException, OutputLimitationException
		{
		// Part type 2 is never output; other non-zero part types only when headers are shown.
		if (getDocIterator().getPartType() == 2)
			{return false;}
		if ((getDocIterator().getPartType() != 0) && (!api.isShowHeaders()))
			{return false;}
		return true;
		}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitTable(net.evsavo.document.element.table.ElementTable)
	 */
	@Override
	public void visitTable(ElementTable elemTable) throws IOException
		{
		++tableDepth;
		}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitTableEnd(net.evsavo.document.element.table.ElementTableEnd)
	 */
	@Override
	public void visitTableEnd(ElementTableEnd elemTableEnd) throws IOException
		{
		--tableDepth;
		AssertException._assert(tableDepth >= 0);
		}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitRow(net.evsavo.document.element.table.ElementRow)
	 */
	@Override
	public void visitRow(ElementRow elemRow) throws IOException
		{
		// store our row index
		setCellData(Integer.valueOf(rowIndex));
		}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitRowEnd(net.evsavo.document.element.table.ElementRowEnd)
	 */
	@Override
	public void visitRowEnd(ElementRowEnd elemRowEnd) throws IOException, OutputLimitationException, TinyException
		{
		AssertException._assert(tableDepth > 0);
		// restore our row index
		rowIndex = ((Integer) getCellData()).intValue();

		// Only the outermost table row writes pages out; nested rows must keep their extra pages
		// until then.
		if (tableDepth == 1)
			{
			// flush any pages created by nested tables
			while (pages.size() > 1)
				{flushPage();}
			}

		// An empty row neither advances nor flushes.
		if (elemRowEnd.getRow().getCount() == 0)
			{return;}

		// Inside a nested table a row end moves down one page-sized buffer rather than writing
		// one.
		if (tableDepth > 1)
			{
			// we are in a nested table, so move to the next row instead of flushing the page.
			// if this is the end of the first row, we'll need to create a new line
			++rowIndex;
			if (pages.size() <= rowIndex)
				{pages.add(newLines());}
			}
		else
			{
			flushPage();
			}
		}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitCell(net.evsavo.document.element.table.ElementCell)
	 */
	@Override
	public void visitCell(ElementCell elemCell) throws IOException
		{
		// the beginning of a cell starts in the row we were when we started the row
		rowIndex = ((Integer) getCellData()).intValue();
		}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitCellEnd(net.evsavo.document.element.table.ElementCellEnd)
	 */
	@Override
	public void visitCellEnd(ElementCellEnd elemCellEnd) throws IOException
		{
		// After each cell we are back to where we were at the start of this row.
		rowIndex = ((Integer) getCellData()).intValue();
		}

	/* (non-Javadoc)
	 * @see net.evsavo.format.OutputBuilder#visitBreak(net.evsavo.document.element.ElementBreak)
	 */
	@Override
	public void visitBreak(ElementBreak elemBreak) throws IOException, OutputLimitationException, TinyException
		{
		// Type 3 moves to the next buffer like a nested row; types 1 and 2 write out the current
		// page; other types are ignored.
		if (elemBreak.getBreakType() == 3)
			{
			++rowIndex;
			if (pages.size() <= rowIndex)
				{pages.add(newLines());}
			return;
			}

		if ((elemBreak.getBreakType() == 1) || (elemBreak.getBreakType() == 2))
			{flushPage();}
		}

	private void flushPage() throws IOException, OutputLimitationException, TinyException
	{
		// Always writes the oldest buffer, so pages leave in the order they were created.
		TextLine lines[] = (TextLine[]) pages.removeFirst();
		writeLines(lines, -1, false);
		rowIndex = Math.max(0, rowIndex - 1);	// just in case of error
		// At least one buffer must remain because writeDisplay indexes pages by rowIndex.
		if (pages.size() == 0)
			{
			// we are ready for a new page
			pages.add(newLines());
			}
		if (api.isShowHeaders())
			{printHeaders();}
	}

	private void writeLines(TextLine lines[], int bottom, boolean th) throws IOException
	{
		int top = 0;
		int left = 0;
		int right = lines.length;
		// Without margins, the margin areas are cut off: top margin 1440 at 300 per line gives
		// (1440 + 150) / 300 = 5 lines.
		if (!api.isUseMargins())
			{
			// skip the margin areas
			top = (document.getHeader().getSection().getTopMargin() + lineHeight / 2) / lineHeight;
			left = toCharColumn(document.getHeader().getSection().getLeftMargin(fieldData.getFieldCount()));
			// Despite its name, right is the last line written plus one, i.e. the page height less
			// the bottom margin.
			right = Math.min(lines.length, (document.getHeader().getSection().getPageHeight().getValue() - document.getHeader().getSection().getBottomMargin()) / lineHeight);
			}
		if (bottom != -1)
			{right = Math.min(right, bottom);}

		// eliminate blank lines at top and bottom, always on last page,
		// and blank lines on last page
		int t;
		// Text that lies inside the top margin still prints: top moves up to the first non-blank
		// line.
		for (t = 0; t < top;++t)
			{
			if (lines[t].text.length() > 0)
				{
				top = t;
				break;
				}
			}
		// Likewise the cutoff extends down to the last non-blank line below the bottom margin.
		for (t = lines.length - 1; t >= right;--t)
			{
			if (lines[t].text.length() > 0)
				{
				right = t + 1;
				break;
				}
			}
		if ((th) || (api.isBreakPage()))
			{
			// Trailing blank lines are dropped; the t > 0 bound always keeps line 0.
			for (t = lines.length - 1; (t > 0) && (lines[t].text.length() == 0);--t)
				{right = t;}
			}

		for (t = top; t < right;++t)
			{
			String str = lines[t].text.toString();
			if (left < str.length())
				{
				writer.write(str.substring(left));
				}
			writer.write("\r\n");
			}
		// A form feed ends every page but the last.
		if (!th && api.isBreakPage())
			{writer.write("\f");}
	}

	@Override
	public void visitChar(ElementChar elem) throws IOException
		{
		ch.apply(elem);
		}

	@Override
	public void visitEoln(ElementEoln elemEoln) throws IOException
		{
		line = elemEoln;
		}

	@Override
	public void visitPara(ElementPara elemPara, ElementChar elem) throws IOException
		{
		this.para = elemPara;
		line = elemPara;
		tab = null;
		}

	@Override
	public void visitTab(ElementTab elemTab) throws IOException
		{
		this.tab = elemTab;
		}

	@Override
	public void visitDisplay(ElementDisplay elem) throws IOException
		{
		writeDisplay(elem, elem.getDisplayType());
		}

	private void writeDisplay(ElementDisplay elem, String text)
	{
		if (getDocIterator().getPartType() != 0)
			{return;}
		if (ch.isHidden())
			{return;}
		// Uses the field line; the local declared below hides it for the rest of the method. Y is
		// rounded to the nearest base line height, not lineHeight.
		displayRow = (elem.getY() - line.getAscent() + baseLineHeight / 2) / baseLineHeight;
    		TextLine lines[] = (TextLine[]) pages.get(rowIndex);
		// Positions below the buffer are clamped onto its last line.
		displayRow = Math.min(displayRow, lines.length - 1);
		TextLine line = lines[displayRow];
		StringBuffer sb = line.text;
		int left = toCharColumn(elem.getX()) + line.offset;
		// Difference between the text written and the element's own display text; this drives the
		// realignment below.
		int addedChars = text.length() - elem.getDisplayType().length();
		if (addedChars != 0)
			{
			// shift any text we are writing based on alignment
			int pos = 0;		// if < 0, pad with spaces
			char halign;	// 'l', 'c', 'r' or 'j'
			if ((para.getParaProperties().getAlignment().getValue() == 'l') && (tab != null))
				{halign = tab.getTabStop().getAlignment();}
			else
				{halign = para.getParaProperties().getAlignment().getValue();}
			// Right alignment shifts the line left by the full difference, centre by half (4 extra
			// chars: 2 left, 2 onto offset), left and justified shift later text right.
			switch (halign)
				{
				case 'j':
				case 'l':
					line.offset += addedChars;
					break;
				case 'r':
					pos = addedChars;
					left -= addedChars;
					break;
				case 'c':
					pos = addedChars / 2;
					line.offset += addedChars - pos;
					left -= pos;
					break;
				}
			// A positive pos deletes leading characters; a negative one pads with spaces.
			if (pos > 0)
				{sb.delete(0, pos);}
			else
				{
				while (pos++ < 0)
					{sb.insert(0, ' ');}
				}
			}
			// put what we are adding so the left edge is at the specified location
			int b = sb.length();
			// Pads up to the target column; text already past it is appended directly after, never
			// overwritten.
			for (b = left - b; b > 0 ;--b)
				{sb.append(' ');}
			// For charset 0 fonts each character keeps only its low 8 bits.
			if (document.getHeader().getFontInfo(ch.getFont().getName()).getCharset() == 0)
				{
				for (b = 0; b < text.length();++b)
					{sb.append((char) (text.charAt(b) & 0xff));}
				}
			else
				{sb.append(text);}
	}

	private int toCharColumn(int y)
		{
		// Twentieths of a point rounded to the nearest column: 1440 at 120 per column gives 12.
		return (y + charWidth / 2) / charWidth;
		}

	@Override
	public void endDocument() throws IOException, OutputLimitationException
	{
		while (pages.size() > 0)
			{
			TextLine lines[] = (TextLine[]) pages.removeFirst();
			int bottom = lines.length;
			// drop trailing blank lines on the last page
			if (pages.size() == 0)
				{for (;(bottom > 0) && (lines[bottom - 1].text.length() == 0);--bottom);}
			writeLines(lines, bottom, (pages.size() == 0));
			}
		// The writer is flushed but not closed; the caller keeps ownership of the stream.
		writer.flush();
	}
}
