package net.evsavo.xmlreport;

import engine.DataSourceTree;
import engine.ElementBuilder;
import engine.TagContext;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementTable2;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.xml.XmlElementWriter;
import table.TableContext;

import org.apache.log4j.Logger;

/**
 * used by the engine to apply data sources to the document
 */
public class DataSourceApplier implements TagVisitor
	{
	/** the data sources */
	private DataSourceTree dataSources;

	/** the process report object */
	private ProcessReport processReport;

	/** the locale used for output */
	private Locale locale;

	/** the document to adjust */
	private Document document;

	/** the document header information */
	private DocHeader docHeader;

	/** the elements being built */
	private ElementTable2 elementTable;

	/** the list of updates to UDTs */
	UdtUpdate[] udtUpdates;

	private BaseTag pendingTag;

	/** the entire document */
	private EvsavoDocument evsavoDocument;

	private static TextModeSetting textMode;
	private static boolean fontAdded;
	private static boolean forEachAdded;
	private static boolean importInfoAdded;

	/** our log file */
	private static Logger log;

	private ElementSection section;

	// set when a slide break occurs in a Powerpoint template.
	//
	private boolean slideBreakPending = false;

	private ElementWorksheet worksheet;
	private Map attributeMap;
	
	private static Random random;
	private ElementMarkEnd markEnd;
	private DocumentPosition currentPosition = new DocumentPosition();
	private DocumentPosition nextPosition = new DocumentPosition();
	private DocumentPosition startPosition = currentPosition;
	private boolean closed = false;
	private List openRanges;
	private ElementMark currentMark = null;
	private LinkedList tagStack;
	
	private int macroIndex = macroCounter;
	private ElementBuilder builder = new ElementBuilder();
	private static int macroCounter;
	
	public static class EvsavoMacroState 
			implements IMacroState
		{
		private EvsavoEventHandler eventHandler;
		private int xmlType;
		private Map attributes;
		
		/**
		 * A null tag gives xmlType 0 and an empty attribute map; otherwise both come from the tag.
		 */
		public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler)
			{
			this.eventHandler = eventHandler;
			this.attributes = new HashMap();
			if (tag != null)
				{
				this.xmlType = tag.getXmlType();
				this.attributes = tag.getAttributes();
				}
			}

		@Override
		public EvsavoEventHandler getEventHandler()
			{
			return eventHandler;
			}

		@Override
		public int getXmlType()
			{
			return xmlType;
			}

		@Override
		public Map getAttributes()
			{
			return attributes;
			}
		}

	private static class TagStart
		{
		ElementPara paragraph = null;
		ElementChar character = null;
		}


	/**
	 * The array size is taken from available() and never grows; if the stream ends earlier the
	 * remaining bytes stay zero.
	 */
	private byte[] readFully(InputStream bis)
			throws IOException
		{
		int size = bis.available();
		byte[] data = new byte[size];
		int pos = 0;
		while (size > 0)
			{
			int read = bis.read(data, pos, size);
			if (read == -1)
				break;
			pos += read;
			size -= read;
			}
		return data;
		}

	/**
	 * add a bitmap from the data source. If not found, and in debug mode, add an error text.
	 */
	private BodyIterator processBitmap(BodyIterator iter, OutTag tag)
			throws DataSourceException, IOException, TagException, TinyException
		{
		ElementPict bitmap;
		try
			{
			EvsavoMacroState state = createMacroState();
			InputStream stream = dataSources.getDataSource(tag.getDatasource()).getBitmap(tag, dataSources.getContext(), state);
			releaseMacroState(state);
			XmlElementWriter writer = createWriter(tag, (String)null);
			// The story text is only a three-way flag for applyDisplay: null for no stream, "" for
			// an empty stream, otherwise a non-empty placeholder that is never output.
			String story = stream == null ? null : stream.available() == 0 ? "" : "fake";
			// A non-null result means the display rule handled the tag, so nothing is added here.
			if (applyDisplay(tag.getAttribute("display"), story, iter, tag.getDatasource()) != null)
				return iter;
			// A missing or empty bitmap adds an error text only in debug mode; otherwise the tag
			// produces no output.
			if (stream == null || stream.available() == 0)
				{
				if (processReport.isDebugMode())
					return pushElement(iter, new ElementText("Nonexistent node: " + tag.toText()), true);
				return iter;
				}
			bitmap = createPicture(stream, tag, 0, null, 600);

			stream.close();
			// The picture data is written to the XML output as Base64 only when this data-mode bit
			// is set.
			if (writer != null && (processReport.getDataMode() & 8) != 0)
				{
				Checks.debugBreak();
				String base64 = Base64Encoder.encode(docHeader.getPicture(bitmap.getImageIndex()).getData(), true);
				writer.setText(EvsavoWrapper.encodeUTF8(base64));
				}
			}
		catch(DataSourceException exp)
			{
			log.warn("processBitmap", exp);
			throw exp;
			}
		return pushElement(iter, bitmap, true);
		}



	/**
	 * process an entire switch block
	 */
	private BodyIterator processSwitch(BodyIterator iter, SwitchTag tag)
			throws DataSourceException, TagException, TinyException
		{
		// set up to add stuff
		TagStart tagStart = createTagStart();
		// Computed once and passed to every nextTag call; it also decides whether the start
		// paragraph and character are re-added on a match.
		boolean f = containsTag(iter);
		builder.pushTag(tag, false);

		// get the value to test
		Object val = null;
		if (tag.hasNode())
			{
			Map map = new HashMap();
			map.put("select", tag.getNode());
			map.put("datasource", tag.getDatasource());
			OutTag outTag = (OutTag)BaseTag.factory(12, map, 0, false);
			try
				{
				EvsavoMacroState state = createMacroState();
				val = (Object)dataSources.getDataSource(tag.getDatasource()).getOut(outTag, dataSources.getContext(), locale, state);
				releaseMacroState(state);
				}
			catch(DataSourceException exp)
				{
				log.warn("processSwitch", exp);
				throw exp;
				}
			}
		XmlElementWriter writer = createWriter(tag, (String)null);
		if (writer != null)
			{
			if (val != null)
				writer.addAttribute("value", val.toString());
			tagStack.add(writer);
			}

		// now find the matching case block
		boolean isFound = false;
		while (true)
			{
			BaseTag nextTag = nextTag(tag, iter, f);
			if (nextTag instanceof EndSwitchTag)
				{
				builder.popTag();
				break;
				}
			if (nextTag instanceof CaseTag)
				{
				// The case select is evaluated against the switch datasource, so a switch with a
				// node requires every case to name that same datasource.
				if (tag.hasNode() && !tag.getDatasource().equals(nextTag.getDatasource()))
					throw new TagException(10, "Case tag must have same datasource as switch tag", nextTag);
				String defCase = nextTag.getAttribute("defaultCase");
				// A default case accepts true, on or yes in any case and matches unconditionally,
				// so cases after it are never tested and it only acts as a fallback when placed
				// last.
				if (defCase != null && !defCase.equals("") && (defCase.toLowerCase().equals("true") || defCase.toLowerCase().equals("on") || defCase.toLowerCase().equals("yes")))
					{
					isFound = true;
					break;
					}
			
				Map map = new HashMap();
				map.put("select", nextTag.getNode());
				map.put("datasource", nextTag.getDatasource());
				OutTag outTag = (OutTag)BaseTag.factory(12, map, 0, false);
				Object eval;
				try
					{
					EvsavoMacroState state = createMacroState();
					eval = (Object)dataSources.getDataSource(tag.getDatasource()).getOut(outTag, dataSources.getContext(), locale, state);
					releaseMacroState(state);
					}
				catch(DataSourceException exp)
					{
					log.warn("processSwitch", exp);
					throw exp;
					}
				// With a switch node the case matches only by val.equals(eval), which is type
				// sensitive: an Integer 1 never equals a Long 1, and a null switch value matches
				// no case.
				if (tag.hasNode())
					{
					// use equals
					if (val != null && val.equals(eval))
						{
						isFound = true;
						break;
						}
					}
				else
					{
					// use boolean
					if (eval == null)
						continue;
					if (eval instanceof Boolean && (Boolean)eval)
						{
						isFound = true;
						break;
						}
					else if (eval instanceof Number && ((Number)eval).intValue() != 0)
						{
						isFound = true;
						break;
						}
					else
						{
						if (eval.toString().toLowerCase().equals("false") || eval.toString().toLowerCase().equals("0"))
							continue;
						isFound = true;
						break;
						}
					}
				}
			}

		// if we got it, then add this block
		if (isFound)
			{
			// On a match the switch tag stays pushed for processCase, and the paragraph and
			// character from the switch start are copied back so the case body keeps that
			// formatting.
			if (f)
				{
				elementTable.add(tagStart.paragraph.duplicate(1, 0));
				elementTable.add(tagStart.character.duplicate(1, 0));
				}
			Checks.check(elementTable.getDepth() < 2);
			return iter;
			}
		// if no match, then skip over the block
		skipBody(iter, tagStart);

		Checks.check(elementTable.getDepth() < 2);
		return iter;
		}

	private static void checkInSwitch(TagContext context, CaseTag tag)
			throws TagException
		{
		// A case is valid only while the innermost builder context holds a SwitchTag; any other
		// enclosing tag throws.
		if (!context.hasTagHolder() || !(context.getTagHolder().getTag() instanceof SwitchTag))
			throw new TagException(26, "Case tag must be in a switch block", tag);
		}

	private BodyIterator processCase(BodyIterator iter, CaseTag tag)
			throws TagException
		{
		// Reached when a matched case body runs into the next case; the rest of the switch is
		// skipped up to the end switch tag, and the switch tag left pushed by processSwitch is
		// popped here.
		checkInSwitch(builder.peekTag(), tag);
		boolean f = containsTag(iter);
		while (true)
			{
			BaseTag nextTag = nextTag(tag, iter, f);
			if (nextTag instanceof EndSwitchTag)
				break;
			}
		builder.popTag();

		Checks.check(elementTable.getDepth() < 2);
		return iter;
		}

	/**
	 * process an entire foreach block. We have already found the foreach tag.
	 */
	private BodyIterator processForEach(BodyIterator iter, ForEachTag tag)
			throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException
		{
		int startY = 0;
		int startX = 0;
		TableStyleProps props = null;

		// check if we are supposed to repeat table rows/columns
		if (elementTable.getTopTable() != null)
			{
			int i = 0;
			TableStyleProps currentProps;
			while (elementTable.getTopTable().getProps().getFromTblStylesPropsList(i) != null)
				{
				currentProps = elementTable.getTopTable().getProps().getFromTblStylesPropsList(i);
				int y = elementTable.getRowIndex();
				int x = elementTable.getCellIndex();
				if (currentProps.startp.y <= y && currentProps.endp.y >= y &&
						currentProps.startp.x <= x + 1 && currentProps.endp.x >= x + 1)
					{
					props = currentProps;
					}
				i++;
				}
			}
		if (props != null)
			{
			startY = (int)props.endp.y;
			startX = (int)props.startp.x;
			}

		if (!noDirectImport(tag))
		 	{
			if (elementTable.isCellImport())
				{
				TableContext tc = getTableContext(iter.getTable());
				// If the elements specified can be imported directly, do so.
				if (canImport(tag, tc.query))
					return importForEach(tag, iter, tc);
				}
			}

		DataSourceIterator dsit;
		try
			{
			dsit = dataSources.getDataSource(tag.getDatasource()).iterator(tag, dataSources.getContext());
			}
		catch(DataSourceException exp)
			{
			log.warn("processForEach", exp);
			throw exp;
			}
		XmlElementWriter writer = createWriter(tag, (String)null);
		if (writer != null)
			writer.addAttribute("count", Integer.toString(dsit.getCount()));
		boolean f = containsTag(iter);
		// With no entries the iterator is closed and the body skipped; if nothing was output yet
		// and the template sits on a paragraph end, that paragraph end is flagged to be dropped.
		if (!dsit.hasNext())
			{
			dsit.close();
			skipForEach(tag, iter, f);
			if (elementTable.getLastElement() == null && iter.getCurrent() instanceof ElementParaEnd)
				{
				elementTable.setDropParaEnd(true);
				}
			return iter;
			}

		
		ElementPara curPara = builder.peekTag().getPara();
		ElementChar lastChar = builder.peekTag().getChar();
		// This snapshot is used for every separator between entries and is finished only after the
		// loop.
		ElementTable2 duplicateBefore = elementTable.snapshot();
		// True when output so far ends in an empty paragraph; between entries such a paragraph
		// takes its properties from the snapshot.
		boolean isAppendPara = elementTable.getLastElement() instanceof ElementPara && ((ElementPara)elementTable.getLastElement()).isEmpty();
		String breakRule = tag.getAttribute("break");

		// An empty break attribute counts as absent.
		if (breakRule != null && breakRule.length() == 0)
			breakRule = null;

		String restart = (String)tag.getAttributes().get("restart");
		boolean restartUdt = restart != null && restart.equals("true");

		builder.pushTag(tag, false, restartUdt);
		int tagLevel = tag.getLevel();
		Element lastPara = iter.getCurrent();

		/*
		 * If this ForEachTag has a slide break number then data must be
		 * flowed into the template multiple times.
		 */
		if (writer != null)
			{
			tagStack.add(writer);
			}
		int slideBreakCount = 0;
		boolean inSlideBreak = false;
		Integer slideBreakFrequency = null;
		int slideBreak = 0;
		int rowCount = 0;
		// A numeric break value sets the slide break frequency and clears breakRule, so no
		// section, sheet or row break is done; a non-numeric value stays a break rule.
		if (breakRule != null)
			{
			try
				{
				slideBreakFrequency = new Integer(breakRule);
				breakRule = null;
				}
			catch (NumberFormatException exp)
				{
				}
			}

		// repeat for each entry in the DataSource
		while (dsit.hasNext())
			{
			DataSourceNode dsn = (DataSourceNode)dsit.next();
			dataSources.pushNode(dsn, tag.getDatasource());
			// are we (possibly) slide breaking?
			if (slideBreakFrequency != null)
				{
				if (slideBreakCount == 0)
					{
					// On the first entry the container is numbered 0 and, for a table, its row
					// count is kept to know how many rows each later slide copies.
					if (elementTable.getContainer(1) instanceof ElementTextbox)
						((ElementTextbox)elementTable.getContainer(1)).setSlideBreakNumber(0);
					else if (elementTable.hasTable(1))
						{
						elementTable.getTableAt(1).setSlideBreakNumber(0);
						rowCount = elementTable.getRowNum(1);
						}
					}
				// Worked example with break="3": entries 1 to 3 count 1 to 3 on the original
				// container; entry 4 makes the count 4 > 3, so slideBreak becomes 1, the count
				// resets to 1 and the container is copied; entry 7 gives slideBreak 2.
				if (++slideBreakCount > slideBreakFrequency.intValue())
					{
					slideBreakPending = true;
					slideBreak = ++slideBreak;
					slideBreakCount = 1;
					inSlideBreak = true;
					section.setNumSlideBreak(slideBreak);
					}

				// duplicate the textbox (table) in the slideBreak position.
				if (inSlideBreak)
					{
					if (elementTable.getContainer(1) instanceof ElementTextbox)
						{
						ElementTextbox textbox = (ElementTextbox)elementTable.getContainer(1);
						// Two pops back out of the open container before its copy is added; the
						// original first paragraph and character are then re-added so text
						// continues with the same formatting. The textbox body must start with a
						// paragraph whose body starts with a character.
						elementTable.popElement();
						elementTable.popElement();
						ElementTextbox textboxDuplicate = (ElementTextbox)textbox.duplicate(1, 0);
						textboxDuplicate.setSlideBreakNumber(slideBreak);
						elementTable.add(textboxDuplicate);
						ElementPara para = (ElementPara)textbox.getElementBody().get(0);
						ElementPara paraDuplicate = (ElementPara)para.duplicate(1, 0);
						elementTable.add(paraDuplicate);

						ElementChar firstCharDuplicate = ((ElementChar)para.getElementBody().get(0)).duplicate(1, 0);
						elementTable.add(firstCharDuplicate);
						}
					else if (elementTable.getTableAt(1) instanceof ElementTable)
						{
						ElementTable tableSource = elementTable.getTableAt(1);
						ElementRow rowSource = elementTable.getRowAt(1);
						ElementCell cellSource = elementTable.getCellAt(1);
						ElementPara paraSource = (ElementPara)elementTable.getLastElement();
						elementTable.popElement();
						elementTable.popElement();
						ElementTable tableDuplicate = (ElementTable)tableSource.duplicate(1, 0);
						tableDuplicate.setSlideBreakNumber(slideBreak);
						elementTable.add(tableDuplicate);
						// Copies the rows counted on the first entry with their cell contents,
						// then reopens a row, cell and paragraph matching the current position.
						for (int r = 0; r < rowCount; r++)
							{
							ElementRow row = (ElementRow)tableSource.getRow(r);
							ElementRow rowDuplicate = (ElementRow)row.duplicate(1, 0);
							elementTable.add(rowDuplicate);
							for (int c = 0; c < row.getNumCells(); c++)
								{
								ElementCell cellDuplicate;
								ElementCell cell = (ElementCell)row.getCell(c);
								cellDuplicate = duplicateCell(cell, false);
								elementTable.add(cellDuplicate);
								BodyIterator i = new BodyIterator(cell.getBody());
								while (i.hasNext())
									{
									Element element = (Element)i.next();
									elementTable.add(element.duplicate(1, 0));
									}
								}
							}
						ElementRow rowDuplicate = (ElementRow)rowSource.duplicate(1, 0);
						elementTable.add(rowDuplicate);
						ElementCell cellDuplicate = duplicateCell(cellSource, false);
						elementTable.add(cellDuplicate);
						ElementPara paraDuplicate = (ElementPara)paraSource.duplicate(1, 0);
						elementTable.add(paraDuplicate);
						}
					else
						{
						Checks.debugBreak();
						log.error("Invalid state in slide-breaking ForEachTag.");
						}
					inSlideBreak = false;
					}
				}
			if (breakRule != null)
				{
				// break= is rejected inside a nested table.
				if (iter.getTableDepth() > 1)
					{
					Checks.debugBreak();
					throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
					}

				// for each entry, check if we need a break.

				// special case for excel - no break before the first entry
				boolean isBreak;
				// Excel breaks before every entry but the first. Other formats break only when
				// something was already output: a table position past its first cell, or, scanning
				// back to the last section, any element that is neither a paragraph nor a table,
				// or a non-empty paragraph.
				if (docHeader.isExcelTemplate())
					{
					isBreak = dsit.getIndex() > 0;
					}
				else
					{
					// we don't break if either empty (empty sheet, no outer table) or
					// nothing in the table.
					isBreak = false;
					if (elementTable.isInTable() && (elementTable.getRowIndex() != 0 || elementTable.getCellIndex() != 0))
						{
						isBreak = true;
						}
					else
						{
						ListIterator iter2 = (ListIterator)elementTable.getBody(0).listIterator(elementTable.getBody(0).size());
						while(iter2.hasPrevious())
							{
							Element element = (Element)iter2.previous();
							if (element instanceof ElementSection)
								break;
							if (!(element instanceof ElementPara) && !(element instanceof ElementTable))
								{
								isBreak = true;
								break;
								}
							if (element instanceof ElementPara && !((ElementPara)element).isEmpty())
								{
								isBreak = true;
								break;
								}
							}
						}
					}

				// if we break, do it
				if (isBreak)
					{
					// A nested break first flows the prior tag out; Excel does this only for sheet
					// breaks.
					boolean fakeBreak = iter.getDepth() > 1;
					// excel does everything in sections, so noop
					if (fakeBreak && docHeader.isExcelTemplate() && !breakRule.equals("sheet"))
						fakeBreak = false;

					// flow the prior tag into the document.
					if (fakeBreak)
						flowPriorTag(elementTable, iter.getTableDepth() > 0 ? 0 : 1);

					// special case for excel
					if (breakRule.equals("sheet"))
						{
						String sheetName = tag.getAttribute("name");
						if (sheetName != null)
							sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
						// A missing name or one that evaluates to empty falls back to "Sheet1".
						if (sheetName == null || sheetName.length() == 0)
							sheetName = "Sheet1";
						ElementWorksheet sheet;
						// The first sheet break builds a worksheet from the section; later ones
						// copy the previous worksheet and rename it.
						if (worksheet != null)
							{
							sheet = new ElementWorksheet(worksheet, true);
							sheet.setName(sheetName);
							worksheet = sheet;
							}
						else
							sheet = new ElementWorksheet(section, sheetName);
						iter = pushElement(iter, sheet, true);
						}
					else if (docHeader.isExcelTemplate())
						{
						ElementRow pageRow = null;
						ElementTable table;
						// Excel page, even and odd breaks mark the current row, or the last row of
						// the current table, to break after; any other value adds no break in
						// Excel.
						if (breakRule.equals("page") || breakRule.equals("even") || breakRule.equals("odd"))
							{
							if (elementTable.isInTable())
								{
								pageRow = elementTable.getCurrentRow();
								}
							else
								{
								table = elementTable.getCurrentTable();
								if (table == null || table.getNumRows() <= 0)
									Checks.debugBreak();
								else
									pageRow = table.getLastRow();
								}
							}
						if (pageRow != null)
							pageRow.setBreakAfter(1);
						}
					// do real section break
					else
						{
						// we add a new section to mark the break
						ElementSection newSection;
						if (breakRule.equals("page"))
							{
							newSection = new ElementSection(section, true);
							newSection.setPageBreak(1);
							}
						else if (breakRule.equals("even"))
							{
							newSection = new ElementSection(section, true);
							newSection.setPageBreak(2);
							}
						else if (breakRule.equals("odd"))
							{
							newSection = new ElementSection(section, true);
							newSection.setPageBreak(3);
							}
						else
							{
							Checks.debugBreak();
							throw new TagException(10, "Unknown value break='" + breakRule + "'", tag);
							}
						// All eight headers of the new section have their first flag cleared.
						for (int j = 0; j < 8; j++)
							newSection.getHeader(j).setFirst(false);

						// When faked, the last element is removed before the section is added, and
						// copies of the current paragraph and character are pushed after it.
						if (fakeBreak && elementTable.getLastElement() != null)
							elementTable.popElement();

						elementTable.add(newSection);
						section = newSection;

						// start the new section with copies of the current para and char.
						if (fakeBreak)
							{
							iter = pushElement(iter, builder.peekTag().getPara().duplicate(3, 0), true);
							iter = pushElement(iter, builder.peekTag().getChar().duplicate(3, 0), true);
							}
						}

					// need to flag empty table
					if (fakeBreak)
						markEmptyTable(elementTable, duplicateBefore, iter);
					}
				else if (breakRule.equals("sheet") && worksheet != null)
					{
					String sheetName = tag.getAttribute("name");
					if (sheetName != null)
						sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
					if (sheetName != null && sheetName.length() > 0)
						worksheet.setName(sheetName);
					}
				}

			// add the body, converting any internal elements to our format
			ElementWorksheet.CellRange sheetRange = null;
			if (worksheet != null)
				{
				// Each Excel entry opens a range at the current row and cell; its end is set after
				// the body is output.
				int tableLevel = elementTable.getCurrentTable().getLevel();
				sheetRange = worksheet.addForEach(elementTable.getRowNum(tableLevel), elementTable.getCellNum(tableLevel));
				}
			for(BodyIterator bi = iter.children(); bi != null && bi.hasNext(); )
				{
				Element element = bi.next();
				bi = element.accept(this, bi, tagLevel);
				}

			// if not at end, add what goes between entries
			if (dsit.hasNext())
				{
				addSeparator(duplicateBefore, iter, curPara, lastChar, findTrailing(iter, lastPara));
				builder.currentLoop().setRepeated(true);

				if (isAppendPara && elementTable.getLastElement() instanceof ElementPara &&
						((ElementPara)elementTable.getLastElement()).isEmpty())
					{
					if (duplicateBefore.getLastElement() instanceof ElementPara)
						((ElementPara)elementTable.getLastElement()).assign((ElementPara)duplicateBefore.getLastElement(), 47);
					else
						AssertException._assert(false);
					}
				}
			// The node is popped from the data sources before it is closed.
			dataSources.popNode();
			dsn.close();

			// if an excel sheet and were building a table, close off the table
			if (sheetRange != null)
				{
				// if no table at this level, use the last added table
				boolean isEmpty = false;
				ElementTable table = elementTable.getCurrentTable();
				if (table == null)
					{
					isEmpty = true;
					elementTable.open(elementTable.getLastAdded());
					table = elementTable.getCurrentTable();
					}
				int tableLevel = table.getLevel();

				int startRow = elementTable.getRowNum(tableLevel);
				int startCol = elementTable.getCellNum(tableLevel);
				// The range ends on the cell before the current position: row 4, cell 2 gives row
				// 4, cell 1; row 4, cell 0 gives row 3 and that row's last cell; row 0, cell 0
				// stays at 0, 0.
				if (startCol > 0)
					startCol--;
				else if (startRow > 0)			// startCol must be 0
					{
					startRow--;
					startCol = elementTable.getCurrentTable().getRow(startRow).getNumCells() - 1;
					}
				// A repeating range containing the loop is extended to the last output row, and
				// widened when the loop ran past its first column.
				if (props != null)		// if rows repeat on each page, extend it
					{
					props.endp.setLocation(props.endp.x, startRow);
					if (startX < startCol)
						props.endp.setLocation(startCol + 1, props.endp.y);
					}
				sheetRange.setEnd(startRow, startCol);
				if (isEmpty)
					elementTable.popElement();
				}
			}

		// close the tag in the output file
		if (writer != null && tagStack != null && tagStack.size() > 1)
			{
			tagStack.removeLast();
			}

		// if the table should repeat rows and we found rows to repeat, then we need to
		// update startp and endp PointInt in TableStyleProps List
		if (elementTable.getTopTable() != null)
			{
			int j = 0;
			TableStyleProps currentProps;
			while (elementTable.getTopTable().getProps().getFromTblStylesPropsList(j) != null)
				{
				currentProps = elementTable.getTopTable().getProps().getFromTblStylesPropsList(j);
				// Ranges starting at or below the repeating range shift down by the rows it grew;
				// startY 2 with props.endp.y now 7 moves each range down by 5.
				if (currentProps.startp.y >= startY && props != null)
					{
					currentProps.startp.setLocation(currentProps.startp.x, currentProps.startp.y + (int)props.endp.y - startY);
					currentProps.endp.setLocation(currentProps.endp.x, currentProps.endp.y + (int)props.endp.y - startY);
					}
				j++;
				}
			}

		builder.popTag();
		duplicateBefore.finish();

		// find the end of this forEach block
		Object lastForEach = null;
		// Scans for this loop's end tag, matched by xml type and same level; anything before it
		// was already output by the loop.
		while (iter.hasNext())
			{
			Element element = (Element)iter.next();
			BaseTag tag2 = element instanceof BaseTag ? (BaseTag)element : null;
			if (element instanceof TagHolder)
				{
				tag2 = ((TagHolder)element).getTag();
				}
			if (tag2 != null && tag2.getXmlType() == 2 && tag2.getLevel() == tagLevel)
				{
				// A table ended inside the loop body, so the last table is reopened with a copy of
				// its last row, empty cells, and the start paragraph and character, so output
				// after the end tag lands inside it.
				if (iter.getDepth() > elementTable.getDepth())
					{
					// we fake in a head para - probably a table end?
					if (elementTable.getLastAdded() instanceof ElementTable)
						{
						ElementTable table = (ElementTable)elementTable.getLastAdded();
						elementTable.open((Element)table);
						elementTable.setPosition(table.getNumRows() - 1, iter.getCellIndex());
						ElementRow row = table.getLastRow();
						ElementRow row2 = (ElementRow)row.duplicate(1, 0);
						elementTable.add(row2);
						for (int i = 0; i < row.getNumCells(); i++)
							{
							ElementCell cell = (ElementCell)row.getCell(i).duplicate(1, 0);

							elementTable.add(cell);
							}
						elementTable.add(curPara.duplicate(1, 0));
						elementTable.add(lastChar.duplicate(1, 0));
						Checks.check(iter.getDepth() != elementTable.getDepth());
						}
					}
				containsTag(iter);
				dsit.close();
				return iter;
				}
			}
		dsit.close();
		// Reaching the end of the body without the end tag is an assertion failure.
		AssertException._assert(false);		// un-closed tag somewhere

		return iter;
		}
	}
