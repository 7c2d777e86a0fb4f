package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartProvider;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndLinkTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FormatUtils;
import net.evsavo.util.XmlEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles processing the model path that matches the current tag and then adding
 * the indicated elements or text.
 *
 */
public class TemplateTagProcessor implements ElementIterator {

	/**
	 * keeps track of the nesting of the tags as we process the document.
	 */
	private int nestingLevel = 0;

	/** guid given to each new tag. */
	private long tagGuid = 0;
	
	/**
	 * the document we read from
	 */
	private Document sourceDoc;

	/**
	 * the document we are building.
	 */
	private Document destDoc;

	/**
	 * the body of the document we are building.
	 */
	private DocBody destBody;


	/**
	 * True if the template version is below 10.
	 */
	private boolean legacyTemplate;

	/**
	 * True if the template version is below 15, so needs various tag conversions.
	 */
	private boolean olderTemplate;

	/**
	 * The ProcessReport running this, or null.
	 */
	private ProcessReport processReport;

	/**
	 * Source document wrapped for the debugger, or null if not debugging.
	 */
	private EvsavoDocument debugDocument; 

	/**
	 * Last command from the debugger (or null if not debugging). 
	 */
	private DebugCommand debugCommand;

	/**
	 * Current tag. null if not debugging.
	 */
	private BaseTag currentTag;

	/** Importstack for debugging or null if not debugging */
	private String[] importStack;

	/**
	 * the section we are currently working in
	 */
	private ElementSection currentSection;

	/**
	 * the tags currently open, by nesting level.
	 */
	private Map<Integer, BaseTag> openTags;

	/**
	 * Tag text of the current field tag, added to the text once the field's text (or its end) is reached.
	 */
	private String fieldTagText;

	/**
	 * Set when generate control text for field tag until we reach matching end fld control.
	 */
	private boolean inFieldTag;

	/**
	 * The field tag currently being processed.
	 */
	private Element fieldTagElement;

	/** false if no charting engine loaded */
	private boolean chartingEnabled;

	/**
	 * Duplicated cells that are the source of a merge, by reference id.
	 */
	private Map<Integer, ElementCell> cellsById;

	/**
	 * If have autotag() tags, native engine converts them to text: autotag("this is the data from cell") and then before
	 * processing tags converts into standard tags. This is set to the tag to append after processing the cell.
	 */
	private String pendingAutotag;

	/**
	 * Collected text with the run styles found in it.
	 */
	private static class TextBuffer {

		/** Need to know the element that has the run properties, so can inherit for new runs.
		 * The offset is where the style for a subsequent section starts.
		 */
		private static class RunMarker {
			/**
			 * The offset into the text of the current style.
			 */
			int offset;
			/**
			 * The ElementChar with the current text style, used to inherit into new runs.
			 */
			ElementChar charElement;

			public RunMarker(int offset, ElementChar chr) {
				this.offset = offset;
				this.charElement = chr;
			}
		}


		private StringBuffer text = new StringBuffer();

		/**
		 * The styles found while parsing over text elements, each at the offset in the text where it starts.
		 */
		private ArrayList<RunMarker> markers = new ArrayList<>();

		/**
		 * The position of the start of the current text.
		 */
		private int textStart = 0;

		/**
		 * Text saved by saveState until restoreState is called.
		 */
		private String savedText;

		/**
		 * Marker offsets saved by saveState until restoreState is called.
		 */
		private int[] savedMarkerOffsets;

		/**
		 * Appends a char to the text.
		 *
		 * @param ch character to append.
		 */
		private void appendChar(char ch) {
			text.append(ch);
		}

		/**
		 * Appends a string to the text.
		 *
		 * @param str string to append.
		 */
		private void appendString(String str) {
			text.append(str);
		}

		/**
		 * Adds the ElementChar (containing the style) at the current end of the text.
		 *
		 * @param chr  ElementChar to add.
		 */
		private void addMarker(ElementChar chr) {
			markers.add(new RunMarker(text.length(), chr));
		}

		/**
		 * Returns the character at the given offset.
		 *
		 * @param ind offset to check.
		 * @return the character at the position ind
		 */
		public char charAt(int ind) {
			return text.charAt(ind);
		}

		/**
		 * Clears everything from the object
		 */
		private void clearAll() {
			text.delete(0, text.length());
			markers.clear();
			textStart = 0;
		}

		/**
		 * Deletes characters from a defined range.
		 *
		 * @param start starting offset of the range of text to delete.
		 * @param end   end point of the range of text to delete.
		 */
		public void deleteRange(int start, int end) {
			int index = 0;
			while (index < markers.size()) {
				RunMarker pos = markers.get(index);
				// Markers at or before start stay, markers inside the range are removed, and later
				// ones shift down. With markers at 2, 5 and 9, deleteRange(4, 7) leaves 2 and 6.
				if (pos.offset <= start)
					index++;
				else if (pos.offset < end) {
					markers.remove(index);
				} else {
					pos.offset -= (end - start);
					index++;
				}
			}

			text.delete(start, end);
		}

		/**
		 * Return RunMarker at the specified position, or null if none.
		 *
		 * @param ind offset to check.
		 * @return the marker at the position ind
		 */
		public RunMarker markerAt(int ind) {
			if (markers.size() == 0)
				return null;
			// Markers are kept in offset order, so the search stops at the first offset past ind.
			for (RunMarker pos : markers) {
				if (pos.offset == ind)
					return pos;
				else if (pos.offset > ind)
					return null;
			}
			return null;
		}

		/**
		 * Current offset to text we have not seen yet - what to output the next time we want to output text.
		 *
		 * @return start of text not output yet.
		 */
		public int getTextStart() {
			return textStart;
		}

		/**
		 * Sets the offset of the start of text not output yet, typically after an output.
		 *
		 * @param textStartInd text's start of the text not yet output
		 */
		public void setTextStart(int textStartInd) {
			this.textStart = textStartInd;
		}

		/**
		 * Returns the index within a string of the first occurrence of
		 * the specified substring.
		 *
		 * @param str substring to find.
		 * @return the starting position in the string of the specified substring,
		 * or -1 if it is not there.
		 */
		public int indexOfString(String str) {
			return text.toString().indexOf(str);
		}

		/**
		 * Returns the index within a string of the first occurrence of
		 * the specified character, starting the search at the specified index.
		 *
		 * @param c   a character.
		 * @param ind starting offset
		 * @return the index of the first occurrence of the character in the character
		 * sequence represented by this object that is greater than or
		 * equal to <code>fromIndex</code>, or <code>-1</code> if the
		 * character does not occur.
		 */
		public int indexOfChar(char c, int ind) {
			return text.toString().indexOf(c, ind);
		}

		/**
		 * Inserts a character into the text.
		 *
		 * @param ind  offset to insert the character
		 * @param ch character to insert.
		 */
		public void insertChar(int ind, char ch) {
			// A marker exactly at ind does not move, so the inserted character takes that marker's
			// style.
			for (RunMarker pos : markers) {
				if (pos.offset <= ind)
					continue;
				pos.offset++;
			}

			text.insert(ind, ch);
		}

		/**
		 * Length of search text.
		 *
		 * @return length of text.
		 */
		private int length2() {
			return text.length();
		}

		/**
		 * Removes and returns the first marker if it starts at or before index.
		 *
		 * @param index Index of next char we are getting ready to see.
		 */
		public RunMarker pollMarker(int index) {
			if (markers.size() == 0)
				return null;
			RunMarker pos = firstMarker();
			if (pos.offset > index)
				return null;
			markers.remove(0);
			return pos;
		}

		/**
		 * Returns the first marker, or null if none.
		 * @return the first marker
		 */
		private RunMarker firstMarker() {
			if (markers.size() == 0)
				return null;
			return markers.get(0);
		}

		/**
		 * Returns the last marker, or null if none.
		 * @return the last marker
		 */
		private RunMarker lastMarker() {
			if (markers.size() == 0)
				return null;
			return markers.get(markers.size() - 1);
		}

		/**
		 * Removes the first marker.
		 */
		public void removeFirstMarker() {
			markers.remove(0);
		}

		/**
		 * Removes any markers with offsets before the given index.
		 * @param index Value to compare offset to.
		 */
		public void dropMarkersBefore(int index) {
			while (true) {
				RunMarker pos = firstMarker();
				if (pos == null || pos.offset >= index) return;
				removeFirstMarker();
			}
		}

		/**
		 * Sets the character at an offset.
		 * @param i offset
		 * @param c new character
		 */
		public void setCharAt(int i, char c) {
			text.setCharAt(i, c);
		}


		/**
		 * Returns the string with the text between start and end.
		 *
		 * @param start starting offset to check.
		 * @param end end offset to check.
		 */
		public String substring2(int start, int end) {
			return text.substring(start, end);
		}

		/**
		 * Saves the text and marker offsets until restoreState is called.
		 */
		public void saveState() {
			savedText = text.toString();
			savedMarkerOffsets = new int[markers.size()];
			for (int ind = 0; ind < markers.size(); ind++)
				savedMarkerOffsets[ind] = markers.get(ind).offset;
		}

		/**
		 * Restores the text and marker offsets from the last saveState call.
		 */
		public void restoreState() {
			text.delete(0, text.length());
			text.append(savedText);
			// Restores offsets by index. This requires the marker count to be unchanged since
			// saveState.
			for (int ind = 0; ind < markers.size(); ind++)
				markers.get(ind).offset = savedMarkerOffsets[ind];
			savedText = null;
			savedMarkerOffsets = null;
		}

	}

	/**
	 * Working string for parsing tags.
	 */
	private TextBuffer textBuffer = new TextBuffer();


	/**
	 * Handles an area which is an alternate content block.
	 */
	private static class AlternateContentRef {

		/**
		 * The duplicated alternate content element.
		 */
		ElementAlternateContent content;

		/**
		 * The list in the destination body the alternate content was added to.
		 */
		ListBody body;

		/**
		 * Offset in the body list where the alternate content was added.
		 */
		int bodySize;

		/**
		 * Set when a tag is found while this alternate content is open, or when a linked textbox has a tag.
		 */
		boolean used;

		/**
		 * Records the alternate content and where it was inserted.
		 */
		private AlternateContentRef(ElementAlternateContent altCont, ListBody body) {
			this.content = altCont;
			this.body = body;
			bodySize = body.size();
		}

	}

	/**
	 * For each textbox in a document, the alternate contents open where it started and whether it holds a tag.
	 */
	private class TextboxLocation {

		/**
		 * The duplicated textbox.
		 */
		ElementTextbox textbox;

		/**
		 * The AltContents open when the textbox started, or empty list if none.
		 */
		ListWrapper altContents;

		/**
		 * Set when a tag is added while in this textbox.
		 */
		boolean tagAdded;

		/**
		 * Records the textbox and the alternate contents currently open.
		 */
		private TextboxLocation(ElementTextbox textbox) {
			this.textbox = textbox;
			altContents = new ListWrapper();
			// A snapshot, not a live view. Later changes to the open alternate contents do not
			// affect it.
			altContents.addAll(TemplateTagProcessor.this.altContents);
		}

	}


	/**
	 * The textbox inside of this cell/par/hdr/ftr or null if not inside a textbox.
	 */
	private TextboxLocation currentTextbox;

	/**
	 * The table currently being copied, or null.
	 */
	private ElementTable currentTable;

	/**
	 * Each AlternateContentRef in order encountered.
	 */
	private LinkedList<AlternateContentRef> altContentList = new LinkedList<>();

	/**
	 * The AlternateContentRef's open at the current location as going through document.
	 */
	private LinkedList<AlternateContentRef> altContents = new LinkedList<>();

	/**
	 * The TextboxLocation for each textbox, by textbox name.
	 */
	private Map<String, TextboxLocation> textboxes = new HashMap<>();


	/** Logger, for logging. */
	private static Logger log = Logger.getLogger(TemplateTagProcessor.class);

	static {
		String str = EvsavoReports.getProperty("convert.function.tags", "true").toLowerCase();
		if (str != null && str.equals("false") && log.isInfoEnabled())
			log.info("convert.function.tags set to false");
	}




	/**
	 * sets up the processor with the source document.
	 *
	 * @param proc ProcessReport object running this (or null).
	 * @param srcDoc document to be converted.
	 */
	public TemplateTagProcessor(ProcessReport proc, Document srcDoc, Document destDoc, boolean debugMode) {
		processReport = proc;
		sourceDoc = srcDoc;
		this.destDoc = destDoc;
		cellsById = new HashMap<>();

		// A template version of 0 is treated as current, so neither conversion applies.
		legacyTemplate = proc != null && proc.getTemplateVersion() != 0 && proc.getTemplateVersion() < 10;
		olderTemplate = proc != null && proc.getTemplateVersion() != 0 && proc.getTemplateVersion() < 15;

		ChartProvider chartProvider = proc == null ? null : proc.getChartProvider();
		if (proc != null && chartProvider == null)
			log.warn("ChartProvider is not loaded. Check for mismatched assembly versions.");
		// Charting is allowed when there is no ProcessReport.
		chartingEnabled = proc == null || chartProvider != null;

		destBody = new DocBody(destDoc);
		openTags = new HashMap<>();
		currentSection = destDoc.getHeader().getFirstSection();

	}

	/** Processes one element of the source document. */
	@Override
	public DocIterator nextIterator(Element elem, DocIterator li, int level) throws TagException {

		switch (elem.getType()) {
			case 3:
			case 6:
				break;

			default:
				// Text saved from an autotag() formula is added to the buffer at the first element
				// that is not of type 3 or 6, so those elements leave it pending.
				if (pendingAutotag != null) {
					// previous cell was autotag() - treat as text
					textBuffer.appendString(pendingAutotag);
					pendingAutotag = null;
				}
				break;
		}


		// if currently in tag entered in field, ignore unless closing the field
		if (inFieldTag) {
			// Inside a tag entered as a field, only text, run styles and the end of this same
			// field are processed. Every other element is skipped.
			if (!(elem instanceof ElementText) && !(elem instanceof ElementChar)) {
				if (!(elem instanceof ElementFieldEnd) || ((ElementFieldEnd) elem).getFieldStart() != fieldTagElement)
					return li;
			} else {
				// only want the one character since we can repeat/change though them to make new output
				if (elem instanceof ElementChar) {
					// Only the style at the field's start is kept, held as the single marker at
					// offset 0. Styles arriving after text has been collected are ignored.
					if (textBuffer.text.length() > 0)
						return li;
					ElementChar runProps = (ElementChar) elem;
					if (textBuffer.markers.size() == 0)
						textBuffer.addMarker(runProps);
					else
						textBuffer.markers.set(0, new TextBuffer.RunMarker(0, runProps));
					return li;
				}
			}
		}

		switch (elem.getType()) {
			case 2: {
				parseTagsInField(li.getParentField());
				ElementCell destCell = (ElementCell) elem.duplicate(1, 0);
				// A merge target is linked to the duplicate of its source. This relies on the
				// source cell being reached before its targets.
				if (destCell.isMergeSource())
					cellsById.put(elem.getReferenceId(), destCell);
				if (destCell.isMergeTarget()) {
					ElementCell parent = cellsById.get(destCell.getMergeSource().getReferenceId());
					destCell.setMergeSource(parent);
				}
				destBody.add(destCell);
				// A formula holding autotag("...") is removed from the cell. Its text, prefixed by
				// '=', is fed to the tag parser instead.
				if (destCell.hasFormula()) {
					// an autotag() formula is turned into text for the tag parser
					int start = destCell.getFormula().indexOf("autotag(\"");
					if (start != -1 && destCell.getFormula().indexOf("\")", start) != -1) {
						pendingAutotag = '=' + destCell.getFormula();
						destCell.setFormulaType((byte) 0);
						destCell.setFormula((String) null);
					}
				}
				return li;
			}

			case 3: {
				// the style of the text
				Element chr = elem;
				TextBuffer.RunMarker pos = textBuffer.lastMarker();
				// A run style is recorded unless it equals the last one recorded, or always when
				// the header keeps run properties. This avoids repeating the same style in the
				// output.
				if (pos == null || sourceDoc.getHeader().isKeepRunProperties() || !pos.charElement.equals(chr))
					textBuffer.addMarker((ElementChar) chr);
				return li;
			}

			case 5: {
				if (!(elem instanceof ElementFieldTag)) {
					parseTagsInField(li.getParentField());
					destBody.add(elem.duplicate(1, 0));
					return li;
				}
				// Flushes against the field two levels up, the one enclosing this field.
				parseTagsInField(li.getFieldAt(li.getDepth() - 2));
				inFieldTag = true;
				fieldTagElement = elem;
				StringBuilder strNickname = new StringBuilder();
				ListBody body = ((ElementFieldTag) elem).getBody();
				if (body.size() > 0) {
					Element first = body.first();
					if (first instanceof ElementChar)
						textBuffer.addMarker((ElementChar) first);
					for (Element text : body)
						if (text instanceof ElementText)
							strNickname.append(((ElementText) text).getText());
				}
				fieldTagText = ((ElementFieldTag) elem).getTagText();
				if (strNickname.length() > 0) {
					String nickname = strNickname.toString().trim();
					if (nickname.length() > 0) {
						try {
							// The field's displayed text becomes a nickname attribute unless one
							// is given. <wr:out select='x'/> with the text Name becomes <wr:out
							// select='x' nickname='Name'/>.
							if (!fieldTagText.contains("nickname=")) {
								nickname = " nickname='" + XmlEncoder.encode(nickname, false) + "'";
								if (fieldTagText.endsWith("/>"))
									fieldTagText = fieldTagText.substring(0, fieldTagText.length() - 2) + nickname + "/>";
								else
									fieldTagText = fieldTagText.substring(0, fieldTagText.length() - 1) + nickname + ">";
							}
						} catch (Exception e) {Diagnostics.trap();}	// theoretically no issues
					}
				}
				return li;
			}

			case 6:
			case 41:
			case 43:
			case 48:
			case 59:
			case 61:
				elem = elem.duplicate(1, 0);
				break;

			case 7: {
				ElementPict pict = (ElementPict) elem;
				if (pict.getTag() == null) {
					parseTagsInField(li.getParentField());
					destBody.add(elem);
					return li;
				}
				if (isDisabled(pict.getTag()))
					return li;

				parseTagsInField(li.getParentField());
				pict.getTag().setData(pict);
				if (log.isDebugEnabled()) log.debug("Adding picture " + pict.getTag().toText());
				destBody.add(pict.getTag());
				return li;
			}

			case 9: {
				ElementText eText = (ElementText) elem;
				// In a tag field, the displayed text is replaced by the tag text. The tag text is
				// added once, at the first text element.
				if (li.getParentField() != null && inFieldTag) {
					if (fieldTagText != null) {
						// field tag
						textBuffer.appendString(fieldTagText);
						fieldTagText = null;
						parseTagsInField(li.getFieldAt(li.getDepth() - 2));
					}
				} else
					textBuffer.appendString(eText.getText());
				return li;
			}

			case 15:
			case 16: {
				parseTagsInField(li.getParentField());
				Element copy = elem.duplicate(1, 0);
				destBody.add(copy);
				if (copy instanceof ElementTable)
					currentTable = (ElementTable) copy;
				return li;
			}

			case 17:
				currentTable = null;
				break;

			case 19: {
				// mark a cell holding tags, and move each anchored chart/picture after its forEach
				parseTagsInField(li.getParentField());
				List<ForEachTag> allForEach = new ArrayList<>();
				List<ElementPict> allChartsAndPictures = new ArrayList<>();
				ElementCell cell = destBody.getCurrentCell();
				if (cell.getFormula() != null && (cell.getFormula().contains("<wr:") || cell.getFormula().contains("</wr:"))) {
					Diagnostics.trap();
					cell.setContainsTags(true);
				} else {
					DocIterator di = new DocIterator(cell.getContent());
					while (di.hasNext()) {
						Element elemOn = di.nextElement();
						if (elemOn instanceof ForEachTag)
							allForEach.add((ForEachTag) elemOn);
						else if (elemOn instanceof ElementPict) {
							ElementPict chartOrPict = (ElementPict) elemOn;
							if (chartOrPict.getTag() != null && chartOrPict.getTag().containsAttribute("anchor"))
								allChartsAndPictures.add(chartOrPict);
						}
						if (elemOn instanceof BaseTag)
							cell.setContainsTags(true);
					}
				}
				// Each chart or picture with an anchor is moved to just after the forEach in this
				// cell whose var equals the anchor. With no such forEach, error 30 is thrown.
				for (ElementPict chartOrPict : allChartsAndPictures) {
					String anchor = chartOrPict.getTag().getAttribute("anchor");
					boolean foundIt = false;
					for (ForEachTag tagOn : allForEach) {
						if (!anchor.equals(tagOn.getAttribute("var")))
							continue;
						((IElementBody) chartOrPict.getParent()).getBody().removeElement(chartOrPict);
						ListBody forParentBody = ((IElementBody) tagOn.getParent()).getBody();
						int index = forParentBody.indexOfElement(tagOn);
						forParentBody.insertAt(index + 1, chartOrPict);
						foundIt = true;
						break;
					}
					if (!foundIt)
						throw new TagException(30, "Chart tag with anchor=" + anchor, chartOrPict.getTag());
				}
				break;
			}

			case 20:
				parseTagsInField(li.getParentField());
				// Later headers and footers set their ids on this new section.
				currentSection = new ElementSection((ElementSection) elem, false);
				destBody.add(currentSection);
				return li;

			case 21: {
				ElementHeader elemHdr = (ElementHeader) elem;
				currentSection.getHeaderFooter(elemHdr.getHeaderType()).setId(elemHdr.getHeaderId());
				parseTagsInField(li.getParentField());
				destBody.add(elem);
				return li;
			}

			case 25:
				if (((ElementFieldEnd) elem).getFieldStart() instanceof ElementFieldTag) {
					inFieldTag = false;
					fieldTagElement = null;
					if (fieldTagText != null) {
						// field tag
						textBuffer.appendString(fieldTagText);
						fieldTagText = null;
						parseTagsInField(li.getFieldAt(li.getDepth() - 2));
					}
					// No tag text was added, so the style captured for the field is dropped so it
					// does not carry into later text.
					if (textBuffer.text.length() == 0)
						textBuffer.markers.clear();
					return li;
				}
				parseTagsInField(li.getFieldAt(li.getDepth() - 2));
				destBody.add(elem);
				return li;

			case 28:
				parseTagsInField(li.getParentField());
				currentSection = new ElementWorksheet((ElementWorksheet) elem, false);
				destBody.add(currentSection);
				return li;

			case 29: {
				parseTagsInField(li.getParentField());
				ElementTextbox textbox = (ElementTextbox) elem.duplicate(1, 0);
				currentTextbox = new TextboxLocation(textbox);
				textboxes.put(textbox.getTextboxName().getValue(), currentTextbox);
				destBody.add(textbox);
				return li;
			}

			case 30:
				parseTagsInField(li.getFieldAt(li.getDepth() - 2));
				destBody.add(elem);
				currentTextbox = null;
				return li;

			case 31:
				parseTagsInField(li.getFieldAt(li.getDepth() - 2));
				destBody.add(elem.duplicate(1, 0));
				return li;

			case 32: {
				ElementChart chart = (ElementChart) elem;
				if (chart.getTag() != null)
					chart.getTag().setData(chart);
				break;
			}

			case 33:
				parseTagsInField(li.getFieldAt(li.getDepth() - 2));
				destBody.add(elem);
				return li;

			case 34:
				parseTagsInField(li.getParentField());
				parseTagsInField(((ElementContentControlTag) elem).getControl());
				return li;


			case 39:
				// add choice or fallback (whichever last) to destDoc - remember insertion point so add used tags if tags found
				elem = elem.duplicate(1, 0);
				parseTagsInField(li.getParentField());
				// The insertion index is read after the flush above, so it counts the text just
				// written and points at this element.
				altContents.add(new AlternateContentRef((ElementAlternateContent) elem, destBody.getCurrentList()));
				altContentList.add(altContents.getLast());
				destBody.add(elem);
				return li;

			case 40:
				altContents.removeLast();
				break;

			default:
				break;
		}

		// generic pickup for all other elements
		parseTagsInField(li.getParentField());
		destBody.add(elem);
		return li;
	}

	/**
	 * Parses the tags in the collected text and writes the text and tags to the destination.
	 *
	 * @param field field we are processing or null if processing stmts between fields.
	 * @throws TagException if a problem compiling/running the tag.
	 */
	private void parseTagsInField(IElementBody field) throws TagException {

		if (textBuffer.length2() == 0) {
			if (field instanceof ElementFieldTag || field instanceof ElementFieldTOC) {
				flushRemaining();
				return;
			}
			if (field instanceof ElementContentControl) {
				if (!((ElementContentControl) field).isTagged()) {
					flushRemaining();
					return;
				}
			}
		}

		if (sourceDoc.getHeader().isCurrentFormat()) {
			int start;
			while ((start = textBuffer.indexOfString("autotag(\"")) != -1) {
				boolean inQuotes = false;
				boolean handleAmp = false;  // an & between quoted strings - keep the last
				int indEndQuote = 0;
				int endMacro = -1;
				TextBuffer sb = new TextBuffer();
				// Text before the macro is copied with any marker that starts exactly at each
				// offset. Styles keep their positions in the rebuilt buffer.
				for (int ind = 0; ind < start; ind++) {
					TextBuffer.RunMarker pos = textBuffer.markerAt(ind);
					if( pos != null)
						sb.addMarker(pos.charElement);
					sb.appendChar(textBuffer.charAt(ind));
				}
				TextBuffer.RunMarker pos = textBuffer.markerAt(start);
				if(pos != null)
					sb.addMarker(pos.charElement);
				// Scanning starts at start + 8, the opening quote just after "autotag(", so the
				// first character seen turns inQuotes on. The word autotag, the parentheses and
				// the quotes are dropped, and quoted text is copied with its run styles. For
				// autotag("a" & "b") the copy holds just ab: the second opening quote deletes the
				// space, ampersand and space kept since the first closing quote.
				for (int ind = start + 8; ind < textBuffer.length2() && endMacro == -1; ind++) {
					pos = textBuffer.markerAt(ind);
					char ch = textBuffer.charAt(ind);
					switch (ch) {
						case '"':
							if (handleAmp && !inQuotes) {
								sb.deleteRange(indEndQuote, sb.length2());
								handleAmp = false;
							}
							if (inQuotes)
								indEndQuote = sb.length2();
							inQuotes = !inQuotes;
							break;

						case '&':
							if (inQuotes) {
								if( pos != null)
									sb.addMarker(pos.charElement);
								sb.appendChar(ch);
								break;
							}
							handleAmp = true;
							break;

						case ')':
							if (inQuotes) {
								if( pos != null)
									sb.addMarker(pos.charElement);
								sb.appendChar(ch);
								break;
							}
							Diagnostics.trapIf(textBuffer.charAt(ind - 1) != '"');
							if (textBuffer.charAt(ind - 1) == '"') {
								endMacro = ind;
							}
							break;

						default:
							if( pos != null)
								sb.addMarker(pos.charElement);
							sb.appendChar(ch);
							break;
					}
				}
				// With no closing quote followed by ')' the buffer is left unchanged and the loop
				// stops. Looping again would find the same "autotag(" forever.
				if (endMacro == -1)
					break;
				// Applies only when the whole buffer was "=autotag(...)", as built from a cell
				// formula. The leading '=' sits at offset 0 and the macro ends on the last
				// character.
				if (start == 1 && sb.charAt(0) == '=' && endMacro == textBuffer.length2() - 1) {
					// whole text was "=autotag(...)" - drop the leading =
					sb.deleteRange(0, 1);
				}
				for (int ind = endMacro + 1; ind < textBuffer.length2(); ind++) {
					pos = textBuffer.markerAt(ind);
					if( pos != null)
						sb.addMarker(pos.charElement);
					sb.appendChar(textBuffer.charAt(ind));
				}
				textBuffer = sb;
			}
		}

		int ind = 0;
		while (true) {
			ind = textBuffer.indexOfChar('<', ind);
			int end = textBuffer.indexOfChar('>', ind + 1);
			if (ind == -1 || end == -1)
				break;

			// Saved so restoreState can undo the quote and entity rewrites below if the text turns
			// out not to be a tag.
			textBuffer.saveState();
			for (int i = ind; i < end; i++) {
				switch (textBuffer.charAt(i)) {
					case '\u0092':
					case '\u2018':
					case '\u2019':
						textBuffer.setCharAt(i, '\'');
						break;

					case '\u0094':
					case '\u201c':
					case '\u201d':
						textBuffer.setCharAt(i, '"');
						break;

					case '&':
						// Each check below reads four characters, so an '&' within three
						// characters of the end is skipped. With a length of 10, i can be at most
						// 6.
						if (i > textBuffer.length2() - 4)
							break;
						if (textBuffer.substring2(i, i + 4).equals("&lt;")) {
							textBuffer.deleteRange(i, i + 4);
							textBuffer.insertChar(i, '<');
							// Four characters become one, so the tag end moves back by 3.
							end -= 3;
						} else if (textBuffer.substring2(i, i + 4).equals("&gt;")) {
							textBuffer.deleteRange(i, i + 4);
							textBuffer.insertChar(i, '>');
							end -= 3;
						}
						break;
				}
			}


			String tagText = textBuffer.substring2(ind, end + 1);
			try {
				BaseTag tag = null;
				try {
					try {
						tag = BaseTag.factory(tagText, nestingLevel, false, legacyTemplate);
						if (tag == null) {
							// check for <wr: for old RD - not for new HRD compatibility
							if (tagText.startsWith("<wr:"))
								throw new TagException(13, "not a evsavo tag: " + tagText, null);
							textBuffer.restoreState();
							// The finally block still runs on this continue, so scanning resumes
							// just after the '<' rather than at the same '<'.
							continue;
						}
						// Only text that the factory accepts as a tag takes a guid.
						tag.setGuid(tagGuid++);
						if (olderTemplate) {
							boolean fixedType = false;
							if (tag.containsAttribute("pattern")) {
								Diagnostics.trap();
								String type = tag.getAttribute("type");
								String format = tag.getAttribute("pattern");
								FormatUtils.FormatSpec typeAndPattern = FormatUtils.createFormat(type, format);
								tag.setAttribute("type", typeAndPattern.getType());
								fixedType = true;
								tag.setAttribute("pattern", null);
								StringBuilder buf = new StringBuilder();
								// The type goes into the format in lower case, giving
								// "category:<type>;format:<pattern>;". The block below then sees
								// this new format attribute and runs it through createFormat
								// again.
								if (typeAndPattern.getType() != null && typeAndPattern.getType().length() > 0)
									buf.append("category:").append(typeAndPattern.getType().toLowerCase()).append(';');
								buf.append("format:").append(typeAndPattern.getPattern()).append(';');
								tag.setAttribute("format", buf.toString());
							}
							if (tag.containsAttribute("format")) {
								String type = tag.getAttribute("type");
								String format = tag.getAttribute("format");
								String[] parts = format.split(";");
								int indFormat = -1;
								for (int index = 0; index < parts.length; index++) {
									if (parts[index].startsWith("format:")) {
										indFormat = index;
										break;
									}
								}
								if (indFormat != -1) {
									// substring(7) removes the "format:" prefix.
									// "category:number;format:0.00;" splits into two parts,
									// because split drops the trailing empty string, so the ';'
									// appended below restores the final separator.
									FormatUtils.FormatSpec typeAndPattern = FormatUtils.createFormat(type, parts[indFormat].substring(7));
									tag.setAttribute("type", typeAndPattern.getType());
									fixedType = true;
									parts[indFormat] = "format:" + typeAndPattern.getPattern();
									tag.setAttribute("format", StringUtils.join(parts, ';') + ';');
								}
							}
							if (!fixedType && tag.containsAttribute("type")) {
								Diagnostics.trap();
								String type = tag.getAttribute("type");
								FormatUtils.FormatSpec typeAndPattern = FormatUtils.createFormat(type, null);
								tag.setAttribute("type", typeAndPattern.getType());
								tag.setAttribute("format", "format:" + typeAndPattern.getPattern() + ';');
							}
						}
						// Writes the text before the tag, then moves the text start past the '>'
						// so the tag text itself is never output.
						flushText(ind, end);
					} catch (NoSuchElementException ex) {
						throw new TagException(10, "NoSuchElementException " + ex.getMessage() + ", tag = " + tagText, null);
					}
				} finally {
					ind = tag == null ? ind + 1 : end + 1;
				}

				applyTag(tag);
			} catch (TagException te) {
				// Rewrapped with the tag text, so the error names the tag that failed.
				TagException te1 = new TagException(te, tagText);
				log.warn("Text: " + textBuffer.text, te1);
				throw te1;
			}
		}

		flushRemaining();
	}

	/**
	 * Applies the tag by either adding it to the dest document or doing the
	 * processing the tag indicates.
	 *
	 * @param tag tag to apply.
	 * @throws TagException if a problem compiling/running the tag.
	 */
	private void applyTag(BaseTag tag) throws TagException {
		// Any tag marks every alternate content open at this point, and the current textbox, as
		// used. Only used alternate contents are replaced by their contents in finish.
		for (AlternateContentRef altContLoc : altContents)
			altContLoc.used = true;
		if (currentTextbox != null)
			currentTextbox.tagAdded = true;

		// --- Debug --- maybe we should break...
		if (processReport != null && processReport.getDebugHandler() != null) {
			currentTag = tag;
			Diagnostics.trapIf(processReport.getDebugHandler().isPaused());
			if (debugCommand.getExecute() == 1
					|| processReport.getDebugHandler().isPaused()) {
				debugCommand = processReport.getDebugHandler().breakoutBreakpointHit(importStack,
						new EvsavoDocument.Tag(tag), debugDocument, new EvsavoDocument(destDoc));
				if (debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}
		}

		switch (tag.getXmlType()) {
			case 1:
				tag.setLevel(nestingLevel);
				BaseTag ifTag = openTags.get(nestingLevel);
				// This tag must be inside an open tag of type 8. The nesting level does not
				// change.
				if (ifTag == null || ifTag.getXmlType() != 8)
					throw new TagException(2, "", tag);

				// The enabled value is taken from the opening tag, so when a block is disabled its
				// inner and closing tags are disabled with it.
				if (ifTag.containsAttribute("enabled"))
					tag.getAttributes().put("enabled", ifTag.getAttribute("enabled"));
				break;

			case 2:
			case 3:
			case 4:
			case 22:
			case 25:
				tag.setLevel(nestingLevel);
				ifTag = openTags.get(nestingLevel);
				// A closing tag must match the opening tag at the current level. It then removes
				// that tag and lowers the level.
				if (ifTag == null) {
					int code = (tag instanceof EndIfTag) ? 23 :
							(tag instanceof EndLinkTag) ? 24 :
									(tag instanceof EndForEachTag) ? 22 :
											26;
					throw new TagException(code, nestingLevel + 1, tag);
				}
				switch (ifTag.getXmlType()) {
					case 6:
						if (tag.getXmlType() != 2)
							throw new TagException(22, "Expected end-forEach", ifTag);
						break;

					case 8:
						if (tag.getXmlType() != 3)
							throw new TagException(23, "Expected end-if", ifTag);
						break;

					case 10:
						if (tag.getXmlType() != 4)
							throw new TagException(24, "Expected end-link", ifTag);
						break;

					case 21:
						if (tag.getXmlType() != 22)
							throw new TagException(26, "Expected end-switch", ifTag);
						break;

					case 24:
						if (tag.getXmlType() != 25)
							throw new TagException(24, "Expected end-drillDown", ifTag);
						break;
				}

				openTags.remove(nestingLevel);
				nestingLevel--;

				if (ifTag.containsAttribute("enabled"))
					tag.getAttributes().put("enabled", ifTag.getAttribute("enabled"));
				break;

			case 6:
			case 8:
			case 10:
			case 21:
			case 24:
				// The level is raised before storing the tag, so the outermost block is at level 1
				// and 0 means no open block.
				nestingLevel++;
				tag.setLevel(nestingLevel);
				openTags.put(nestingLevel, tag);
				break;

			case 15:
				if (!chartingEnabled)
					throw new IllegalArgumentException("There is no charting engine loaded - cannot use chart tags");
				break;

			case 23:
				tag.setLevel(nestingLevel);
				ifTag = openTags.get(nestingLevel);
				if (ifTag == null || ifTag.getXmlType() != 21)
					throw new TagException(27, "", tag);

				if (ifTag.containsAttribute("enabled"))
					tag.getAttributes().put("enabled", ifTag.getAttribute("enabled"));
				break;
		}


		if (isDisabled(tag)) {
			if (log.isDebugEnabled()) log.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.toText());
			return;
		}
		if (log.isDebugEnabled()) log.debug("Adding tag [" + tag.getLevel() + "] " + tag.toText());
		destBody.add(tag);

	}

	/**
	 * Returns true if the tag is disabled by its "enabled" attribute.
	 *
	 * @param tag tag to check if enabled or not.
	 * @return true if disabled
	 * @throws TagException
	 */
	private static boolean isDisabled(BaseTag tag) throws TagException {
		if (!tag.containsAttribute("enabled"))
			return false;

		String value = tag.getAttribute("enabled");
		// "off" always disables. "engine-only" and "autotag-only" depend on the license type.
		if (value.equals("off")
				|| (value.equals("engine-only") && ProcessReport.getLicenseType() == 2)
				|| (value.equals("autotag-only") && ProcessReport.getLicenseType() != 2)) {
			if (log.isDebugEnabled()) log.debug("Skipping disabled tag " + tag.toText());
			return true;
		}

		return false;
	}

	/**
	 * Writes all the text not flushed yet, upto the given text ind.
	 *
	 * @param tagStartInd  offset in the text of the start of this tag
	 * @param tagEndInd    offset in the text of the end of this tag
	 */
	private void flushText(int tagStartInd, int tagEndInd) {
		while (true) {
			TextBuffer.RunMarker pos = textBuffer.firstMarker();
			int endTextRun;
			if (pos != null) {
				// style change at the start of the remaining text - output it and re-do the loop
				if (pos.offset <= textBuffer.getTextStart()) {
					destBody.add(pos.charElement);
					textBuffer.removeFirstMarker();
					continue;
				}
				// this is the end point of just this section - one style
				endTextRun = Math.min(pos.offset, tagStartInd);
			} else
				endTextRun = tagStartInd;

			// Nothing left before the tag. Markers that start inside the tag text are dropped, so
			// style changes within a tag are not written.
			if (textBuffer.getTextStart() >= endTextRun) {
				textBuffer.setTextStart(tagEndInd + 1);
				textBuffer.dropMarkersBefore(textBuffer.getTextStart());
				return;
			}

			String text = textBuffer.substring2(textBuffer.getTextStart(), endTextRun);
			if (sourceDoc.getHeader().isCurrentFormat() && text.indexOf('\n') != -1) {
				// each \n becomes an end of line
				while (text.length() > 0) {
					int posBreak = text.indexOf('\n');
					if (posBreak == -1) {
						destBody.add(new ElementText(text));
						break;
					}
					if (posBreak > 0)
						destBody.add(new ElementText(text.substring(0, posBreak)));
					text = text.substring(posBreak);
					while (text.length() > 0 && text.charAt(0) == '\n') {
						destBody.add(new ElementEoln(1));
						text = text.substring(1);
					}
				}
			} else
				destBody.add(new ElementText(text));

			textBuffer.setTextStart(endTextRun);
		}
	}

	/**
	 * Writes all the text not flushed yet.
	 */
	private void flushRemaining() {
		// Start and end both equal the length, so all pending text is written. clearAll then
		// resets the text start to 0.
		flushText(textBuffer.length2(), textBuffer.length2());
		textBuffer.clearAll();
	}

	/**
	 * Finish the tag processing.
	 *
	 * @throws TagException if a problem compiling/running the tag.
	 */
	@Override
	public void finish() throws TagException {
		parseTagsInField((IElementBody)null);
		// An unclosed block is reported for the innermost open tag only.
		if (nestingLevel != 0) {
			String msg = "Missing " + nestingLevel + " end(s) for if/forEach/switch";
			log.warn(msg);
			BaseTag baseTag = openTags.get(nestingLevel);
			if (baseTag == null) {
				Diagnostics.trap();
				throw new TagException(19, nestingLevel, null);
			}
			int code = (baseTag instanceof IfTag) ? 20 :
					(baseTag instanceof LinkTag) ? 21 :
							(baseTag instanceof ForEachTag) ? 19 :
									25;
			throw new TagException(code, nestingLevel, baseTag);
		}

		// a textbox with a tag marks the AltContent's of the textbox it links to as used
		for (Map.Entry<String, TextboxLocation> stringTextboxLocationEntry : textboxes.entrySet()) {
			// A tagged textbox that links to another marks as used every alternate content open
			// where the linked textbox began. The linked id may carry a leading '#', which is
			// stripped to match the textbox name.
			Map.Entry entry = (Map.Entry) stringTextboxLocationEntry;
			TextboxLocation tbl = (TextboxLocation) entry.getValue();
			if (tbl.textbox.getLinkedTextbox().isSet() && tbl.tagAdded) {
				String id = tbl.textbox.getLinkedTextbox().getValue();
				if (id.startsWith("#"))
					id = id.substring(1);
				TextboxLocation tbl2 = textboxes.get(id);
				if (tbl2 == null) {
					Diagnostics.trap();    // external reference, word bug, or out of order references
					continue;
				}
				for (Object altContLoc1 : tbl2.altContents) {
					AlternateContentRef altContLoc = (AlternateContentRef) altContLoc1;
					altContLoc.used = true;
				}
			}
		}

		// replace each used AltContent with its contents, last first so earlier offsets stay valid
		ListIterator it = altContentList.listIterator(altContentList.size());
		while (it.hasPrevious()) {
			AlternateContentRef altContLoc = (AlternateContentRef) it.previous();
			if (!altContLoc.used)
				continue;
			// bodySize is the index the alternate content took when added. The contents are
			// inserted in order at that same index, and the choice is used unless its body is
			// empty, in which case the fallback is used.
			int index = altContLoc.bodySize;
			altContLoc.body.removeAt(index);    // remove existing one
			ListBody body = altContLoc.content.getChoice().getBody();
			if (body.size() == 0)
				body = altContLoc.content.getFallback().getBody();        // else try fallback
			for (Element elem : body) {
				altContLoc.body.insertAt(index, elem);
				index++;
			}
		}
	}


	/**
	 * Converts the tags in a template document into a new document.
	 *
	 * @param proc ProcessReport running this, or null.
	 * @param src Source document.
	 * @param debug passed on to the processor.
	 * @param importStack imports (importn'th node is where import took place).
	 * @return the new document.
	 * @throws TagException if a problem compiling/running the tag.
	 * @throws DataSourceException if a problem with the data source.
	 * @throws IOException  if reading or writing a document
	 */
	public static Document process(ProcessReport proc, Document src, boolean debug, String[] importStack)
			throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
		Document dest = new Document(src.getHeader());
		TemplateTagProcessor bonv = new TemplateTagProcessor(proc, src, dest, debug);
		if (proc != null && proc.getDebugHandler() != null) {
			bonv.debugDocument = new EvsavoDocument(src);
			bonv.importStack = importStack;
			bonv.debugCommand = proc.getDebugHandler().breakoutNodesStart(importStack, bonv.debugDocument);
			if (bonv.debugCommand.getExecute() == 0)
				throw new DebugException(0);
		}
		try {
			for (DocIterator li = new DocIterator(src); li.hasNext(); ) {
				li = li.nextElement().accept(bonv, li, 0);
			}
		} catch (TagException e) {
			if (proc != null && proc.getDebugHandler() != null) {
				Diagnostics.trap();
				proc.getDebugHandler().exceptionHit(e, new EvsavoDocument.Tag(bonv.currentTag),
						bonv.debugDocument, new EvsavoDocument(bonv.destDoc));
			}
			throw e;
		} catch (DataSourceException e) {
			if (proc != null && proc.getDebugHandler() != null) {
				Diagnostics.trap();
				proc.getDebugHandler().exceptionHit(e, new EvsavoDocument.Tag(bonv.currentTag),
						bonv.debugDocument, new EvsavoDocument(bonv.destDoc));
			}
			throw e;
		}
		// Runs only when every element was processed without an exception.
		bonv.finish();

		return dest;
	}


}
