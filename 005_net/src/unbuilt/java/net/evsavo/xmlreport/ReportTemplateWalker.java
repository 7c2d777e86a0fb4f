package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartRenderer;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementStack;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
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
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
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
import net.evsavo.util.AttributeParser;

import org.apache.log4j.Logger;

/**
 * This walks through the tree representing the original template and
 * generates a hybrid tree that contains both the processing tags and
 * the resultant content.
 *
 */
public class ReportTemplateWalker implements TagVisitor {

	/**
	 * Nesting depth of open tags; 0 outside any.
	 */
	private int tagLevel = 0;
	private long guidCounter = 0L;		// next guid to assign to a tag
	private boolean legacyTemplate;

	private ProcessReport report;
	private Document sourceDocument;
	private Document outputDocument;

	private ElementStack elementStack;
	private EvsavoDocument debugDocument;
	private DebugCommand debugCommand;
	private BaseTag lastTag;
	private String[] debugArgs;

	private ElementSection currentSection;
	/**
	 * Innermost open tag at each level, keyed by level.
	 */
	private Map openTags;

	/**
	 * Tag text of the current field tag, held until the field's first text or its end.
	 */
	private String pendingFieldTag;

	private boolean chartsAvailable;

	/**
	 * Map of cell keyed by the referenceId of all merge heads for vertical merge regions. This allows us to support multiple non adjacent merge regions.
	 */
	private Map mergeParents;

	/**
	 * If non-null, an autotag formula found in a cell, waiting to be added to pendingText.
	 */
	private String pendingAutotag;

	/**
	 * Glob of pending text that needs to be processed (characters and elements and tags).
	 */
	private CombinedContent pendingText = new CombinedContent();

	/**
	 * The AltContLocation's currently open, so tags found inside them and textboxes opened inside them can mark them.
	 */
	private LinkedList alternateContents = new LinkedList();

	/**
	 * Identical to alternateContents, but a record maintained even after a node is closed. Maintained in opens order, so it can be processed in reverse to
	 * keep indices accurate.
	 */
	private LinkedList alternateContentOrder = new LinkedList();

	/**
	 * All textboxes with an ID. Needed to match next with TextboxId tag.
	 */
	private Map textboxLocations = new HashMap();

	private static Logger LOG = Logger.getLogger(ReportTemplateWalker.class);

	static
	{
		String convertText = EvsavoReports.getProperty("convert.function.tags", "true").toLowerCase();
		if (convertText != null && convertText.equals("false") && ReportTemplateWalker.LOG.isInfoEnabled())
			ReportTemplateWalker.LOG.info("convert.function.tags set to false");
	}
	/**
	 * Creates a new ReportTemplateWalker
	 *
	 * @param report  report object of error reporting.
	 * @param sourceDocument Document being walked over.
	 * @param outputDocument where to place the walked nodes.
	 */
	public ReportTemplateWalker(final ProcessReport report, final Document sourceDocument, final Document outputDocument, boolean useJavaScript) {
		super();
		this.report = report;
		this.sourceDocument = sourceDocument;
		this.outputDocument = outputDocument;
		this.mergeParents = new HashMap();
		// Only non-zero template versions below 10 count as legacy; version 0 does not.
		this.legacyTemplate = report != null && report.getTemplateVersion() != 0 && report.getTemplateVersion() < 10;

		ChartRenderer provider = ProcessReport.getChartProvider();
		if (provider == null) {
			Checks.check();
			LOG.warn("ChartProvider is not loaded. Check for mismatched assembly versions.");
		}
		// Without a report, charts count as available even when no chart provider is loaded.
		this.chartsAvailable = report == null || provider != null;
		this.elementStack = new ElementStack(outputDocument);
		this.openTags = new HashMap();
		// Starts at the output header's section, so a header met before any section still has a
		// section to attach to.
		this.currentSection = outputDocument.getHeader().getSection();
	}

	/**
	 * Handles the next element of the template and returns the cursor provided.
	 *
	 * @param element element encountered.
	 * @param cursor cursor for <tt>element</tt>.
	 * @return the cursor to continue the walk with.
	 * @throws net.evsavo.tags.TagException If there is a problem processing the tags.
	 */
	@Override
	public ElementCursor visit(Element element, ElementCursor cursor, int renderFlags) throws TagException {
		switch(element.getType())
		{
			case 3:
			case 6:
				break;

			default:
				// A queued autotag formula is appended at the first following element that is not
				// type 3 or 6. It then sits in pending text before that element is handled.
				if (pendingAutotag != null) {
					this.pendingText.appendString(pendingAutotag);
					pendingAutotag = null;
				}
				break;
		}
		switch (element.getType()) {
			case 2:		// table cell
				this.flushTextAndTags(cursor.topFrameObject());
				ElementCell cell = (ElementCell) element.duplicate(1, 0);

				// Merge heads are recorded under the source element's reference id, and children
				// are relinked to the copied head. Vertical merges in the output therefore point
				// at output cells.
				if (cell.isFirstVertMerged())
					this.mergeParents.put(element.getReferenceId(), cell);
				if (cell.isChildVertMerged())
					cell.setVertMergeParent((ElementCell)this.mergeParents.get(cell.getVertMergeParent().getReferenceId()));

				this.elementStack.addElement(cell);
				if (cell.getCellType() == 2) {
					// A formula cell whose formula holds autotag(" followed by ") is turned into
					// type 0 without a formula. Its text, prefixed with '=', is queued so
					// flushTextAndTags finds the call at offset 1 and unwraps it.
					int lastOfs = cell.getFormula().indexOf("autotag(\"");
					if (lastOfs != -1 && cell.getFormula().indexOf("\")", lastOfs) != -1) {
						this.pendingAutotag = '=' + cell.getFormula();
						cell.setCellType(0);
						cell.setFormula(null);
					}
				}
				break;

			case 3:		// character
				CombinedContent.CharPos lastPos = this.pendingText.lastPosition();
				// A character element seen twice in a row is recorded once. In PowerPoint
				// templates every occurrence is recorded.
				if (lastPos == null ||
						this.sourceDocument.getHeader().isPowerPointTemplate() ||
						!lastPos.element.equals(element)) {
					this.pendingText.appendPosition((ElementChar) element);
				}
				break;

			case 9:		// text
				ElementText t = (ElementText) element;
				// Inside a field tag the text is the field's display text, not template text. The
				// first such text releases the held-back tag instead, and the flush uses the frame
				// above the field.
				if (cursor.topFrameObject() != null && cursor.topFrameObject() instanceof ElementFieldTag) {
					if (this.pendingFieldTag != null) {	// emit the held-back field tag
						this.pendingText.appendString(this.pendingFieldTag);
						this.pendingFieldTag = null;
						flushTextAndTags(cursor.frameObjectAt(cursor.depth()-2));
					}
				}
				else
					this.pendingText.appendString(t.getText());
				break;

			case 15:
			case 16:
				this.flushTextAndTags(cursor.topFrameObject());
				this.elementStack.addElement(element.duplicate(1, 0));
				break;

			case 6:
			case 41:
			case 43:
			case 48:
				Element copy = element.duplicate(1, 0);
				this.flushTextAndTags(cursor.topFrameObject());
				this.elementStack.addElement(copy);
				break;

			case 7:		// picture
				ElementPict p = (ElementPict) element;
				// An untagged picture is added as is. A tagged one is replaced by its tag carrying
				// the picture as data, and a disabled tag drops the picture altogether.
				if (p.getTag() == null) {
					this.flushTextAndTags(cursor.topFrameObject());
					this.elementStack.addElement(element);
				}
				else if (!isDisabled(p.getTag())) {
					this.flushTextAndTags(cursor.topFrameObject());
					p.getTag().setData(p);
					if (LOG.isDebugEnabled()) LOG.debug("Adding picture " + p.getTag().toText());
					this.elementStack.addElement(p.getTag());
				}
				break;

			case 20:	// section
				this.flushTextAndTags(cursor.topFrameObject());
				// The copied section becomes current, so later headers attach their meta to the
				// output section.
				this.currentSection = new ElementSection((ElementSection) element, false);
				this.elementStack.addElement(currentSection);
				break;
			case 21:	// header
				ElementHeader h = (ElementHeader) element;
				this.currentSection.getHeader(h.getHeaderInd()).assignMeta(h.getHeader());
				this.flushTextAndTags(cursor.topFrameObject());
				this.elementStack.addElement(element);
				break;

			case 28:	// worksheet
				this.flushTextAndTags(cursor.topFrameObject());
				this.currentSection = new ElementWorksheet((ElementWorksheet) element, false);
				this.elementStack.addElement(currentSection);
				break;

			case 29:	// textbox
				this.flushTextAndTags(cursor.topFrameObject());
				ElementTextbox textbox = (ElementTextbox) element.duplicate(1, 0);
				// The textbox records the alternate contents open right now and is indexed by its
				// id, so finish can follow next-textbox links to it.
				this.currentTextbox = new TextboxLocation(textbox);
				this.textboxLocations.put(textbox.getId().getValue(), this.currentTextbox);
				this.elementStack.addElement(textbox);
				break;
			case 30:	// end of textbox
				// flush the pending text so it does not cross the textbox boundary
				this.flushTextAndTags(cursor.frameObjectAt(cursor.depth()-2));
				this.elementStack.addElement(element);
				this.currentTextbox = null;
				break;
			case 31:
				this.flushTextAndTags(cursor.frameObjectAt(cursor.depth()-2));
				this.elementStack.addElement(element.duplicate(1, 0));
				break;
			case 33:
				this.flushTextAndTags(cursor.frameObjectAt(cursor.depth()-2));
				this.elementStack.addElement(element);
				break;
			case 39:	// alternate content
				Element clone = element.duplicate(1, 0);
				this.flushTextAndTags(cursor.topFrameObject());
				// originalSize is taken before the clone is added, so it is the clone's index in
				// that list. finish replaces the node at that index.
				this.alternateContents.add(new AltContLocation((ElementAlternateContent) clone, this.elementStack.currentList()));
				this.alternateContentOrder.add(this.alternateContents.getLast());
				this.elementStack.addElement(clone);
				break;

			case 40:	// end of alternate content
				this.alternateContents.removeLast();	// same structure, so we know we are removing our AltContLocation
				// fall through

			default:
				// Case 40 falls through to here. The cases below default are still reached only
				// through their own labels.
				this.flushTextAndTags(cursor.topFrameObject());
				this.elementStack.addElement(element);
				break;

			case 5:		// field start
				if (!(element instanceof ElementFieldTag)) {
					this.flushTextAndTags(cursor.topFrameObject());
					this.elementStack.addElement(element.duplicate(1, 0));
					break;
				}
				flushTextAndTags(cursor.frameObjectAt(cursor.depth()-2));

				String nickname = null;
				ElementList en = ((ElementFieldTag)element).getElementBody();
				if (en.size() > 0) {
					Element nickel = en.getHead();
					if (nickel instanceof ElementChar)
						this.pendingText.appendPosition((ElementChar) nickel);
					else if (nickel instanceof ElementText)
						nickname = ((ElementText)nickel).getText();
				}
				// The field's tag text is held back until the field's first text or its end, so a
				// nickname can be added to it first.
				this.pendingFieldTag = ((ElementFieldTag)element).getTag();

				if (nickname != null) {
					// keep the field's display text as the tag's nickname
					String nickTrim = nickname.trim();
					if (nickTrim.length() > 0) {
						try {
							if (!this.pendingFieldTag.contains("nickname=")) {
								// Example: <wr:out select='x'/> with display text " Name " becomes
								// <wr:out select='x' nickname='Name'/>. A tag ending in a plain
								// '>' gets the attribute before that '>'. Nothing is added if
								// nickname= is already present, and on any exception the tag stays
								// as it was.
								String nicknameAttribute = " nickname='" +
									AttributeParser.encodeEntities(nickTrim, false) + "'";
								if (this.pendingFieldTag.endsWith("/>"))
									this.pendingFieldTag = this.pendingFieldTag.substring(0, this.pendingFieldTag.length()-2) + nicknameAttribute + "/>";
								else
									this.pendingFieldTag = this.pendingFieldTag.substring(0,this.pendingFieldTag.length()-1) + nicknameAttribute + ">";
							}
						}
						catch (Exception ex) {
							Checks.check();
						}
					}
				}
				break;

			case 25:	// field end
				// For a field tag, the tag is emitted here only if no field text emitted it
				// earlier. The field end element itself is not copied to the output.
				if (((ElementFieldEnd) element).getField() instanceof ElementFieldTag) {
					if (this.pendingFieldTag != null) {	// emit the held-back field tag
						this.pendingText.appendString(this.pendingFieldTag);
						this.pendingFieldTag = null;
						flushTextAndTags(cursor.frameObjectAt(cursor.depth()-2));
					}
					break;
				}
				this.flushTextAndTags(cursor.frameObjectAt(cursor.depth()-2));
				this.elementStack.addElement(element);
				break;

			case 34:	// content control
				this.flushTextAndTags(cursor.topFrameObject());
				// The content control element is not copied; only its tag is accepted.
				accept(((ElementContentControlTag)element).getTag());
				break;
		}
		return cursor;
	}

	/**
	 * Scans pendingText for tags, accepts each tag found and flushes the text around them.
	 * 
	 * @param frame parent frame of the element being visited, or null at the end of the document.
	 * @throws net.evsavo.tags.TagException If there is a problem processing the tags.
	 */
	private void flushTextAndTags(ElementContainer frame) throws TagException {
		// nothing pending inside a field tag, TOC or non-UDT content control - just flush
		if (this.pendingText.length() == 0) {
			if (frame instanceof ElementFieldTag || frame instanceof ElementFieldTOC) {
				this.flushAllText();
				return;
			}
			else if (frame instanceof ElementContentControl && !((ElementContentControl) frame).isUdtFrame()) {
				this.flushAllText();
				return;
			}
		}

		// handle template in excel: replace each autotag("...") formula by the quoted text it holds
		if (this.sourceDocument.getHeader().isExcelTemplate()) {
			while (true) {
				int lastOfs = this.pendingText.indexOfString("autotag(\"");
				if (lastOfs == -1)
					break;

				CombinedContent temp = new CombinedContent();
				int i;
				// copy everything before autotag(
				for (i = 0; i < lastOfs; i++) {
					CombinedContent.CharPos lastPos = this.pendingText.positionAt(i);
					if (lastPos != null)
						temp.appendPosition(lastPos.element);
					temp.appendChar(this.pendingText.charAtIndex(i));
				}
				CombinedContent.CharPos lastPos = this.pendingText.positionAt(i);
				if (lastPos != null)
					temp.appendPosition(lastPos.element);

				// copy the quoted text up to the closing '")'
				boolean inQuote = false;
				boolean inTag = false;
				int lastQuote = 0;
				int lastClosing = -1;
				// Starts at the opening quote of autotag(". Text inside quotes is kept, a ')'
				// right after a closing quote ends the call, and '&' outside quotes joins
				// literals. Example: =autotag("<wr:" & "out/>") becomes =<wr:out/>, and the
				// leading '=' is then dropped because the call was the whole pending text.
				for (i = lastOfs + 8; i < this.pendingText.length() && lastClosing == -1; i++) {
					CombinedContent.CharPos pos = this.pendingText.positionAt(i);
					char c = this.pendingText.charAtIndex(i);
					switch (c) {
						case '&':
							// outside quotes '&' joins two string literals
							if (inQuote) {
								if (pos != null)
									temp.appendPosition(pos.element);
								temp.appendChar(c);
							}
							else {
								inTag = true;
							}
							break;

						case ')':
							if (inQuote) {
								if (pos != null)
									temp.appendPosition(pos.element);
								temp.appendChar(c);
							}
							else {
								Checks.check(this.pendingText.charAtIndex(i-1) != '"');
								if (this.pendingText.charAtIndex(i-1) == '"')
									lastClosing = i;
							}
							break;

						case '"':
							if (inTag && !inQuote) {
								// drop whatever lies between the previous literal and this one
								temp.deleteRange(lastQuote, temp.length());
								inTag = false;
							}
							if (inQuote)
								lastQuote = temp.length();
							inQuote = !inQuote;
							break;

						default:
							if (pos != null)
								temp.appendPosition(pos.element);
							temp.appendChar(c);
							break;
					}
				}
				if (lastClosing == -1) {
					Checks.check();
					break;
				}
				// the formula was only the autotag call, so drop its leading '='
				if (lastOfs == 1 && temp.charAtIndex(0) == '=' && lastClosing == this.pendingText.length() - 1)
					temp.deleteRange(0, 1);
				// Text after the closing ')' is kept as is. The outer loop then rescans from the
				// start, and each pass removes one autotag(" call.
				for (i = lastClosing + 1; i < this.pendingText.length(); i++) {
					CombinedContent.CharPos pos = this.pendingText.positionAt(i);
					if (pos != null)
						temp.appendPosition(pos.element);
					temp.appendChar(this.pendingText.charAtIndex(i));
				}
				this.pendingText = temp;
			}
		}

		int iOfs = 0;
		tagLoop:
		while (true) {
			int lastOfs = this.pendingText.indexOfChar('<', iOfs);
			int closeOfs = this.pendingText.indexOfChar('>', lastOfs + 1);

			// If no '<' remains, or no '>' follows it, everything left is plain text.
			if (lastOfs == -1 || closeOfs == -1) {
				this.flushAllText();	// no full tags, so flush as normal text
				break;
			}

			// save the state so it can be restored if this is not a tag
			this.pendingText.saveState();
			for (int i = lastOfs; i < closeOfs; i++) {
				switch (this.pendingText.charAtIndex(i)) {
					// convert the smart quotes to regular quotes
					case 0x92:
					case 0x2018:
					case 0x2019:
						this.pendingText.setCharAt(i, '\'');
						break;
					case 0x94:
					case 0x201c:
					case 0x201d:
						this.pendingText.setCharAt(i, '"');
						break;
					case '&':
						// With fewer than four characters left, no entity can start here.
						if (i > this.pendingText.length() - 4)
							break;
						if (this.pendingText.substring(i, i + 4).equals("&lt;")) {
							this.pendingText.deleteRange(i, i + 4);
							this.pendingText.insertChar(i, '<');
							// Four characters become one, so the closing offset moves back by
							// three.
							closeOfs -= 3;
						}
						else if (this.pendingText.substring(i, i + 4).equals("&gt;")) {
							this.pendingText.deleteRange(i, i + 4);
							this.pendingText.insertChar(i, '>');
							closeOfs -= 3;
						}
						break;
				}
			}

			String thisTag = this.pendingText.substring(lastOfs, closeOfs + 1);

			int newIOfs = closeOfs + 1;
			try {
				BaseTag tag;
				try {
					tag = BaseTag.factory(thisTag, this.tagLevel, false, this.legacyTemplate);
					// Unrecognised text in angle brackets is plain text unless it starts with
					// <wr:, which is an error. Scanning resumes just after its '<'.
					if (tag == null) {
						if (thisTag.startsWith("<wr:"))
							throw new TagException(13, "not a evsavo tag: " + thisTag, null);
						this.pendingText.restoreState();
						iOfs = lastOfs + 1;
						continue tagLoop;
					}
					// Guids count up only over recognised tags, in the order they are found.
					tag.setGuid(this.guidCounter++);

					// Text before the tag is output and the tag's own text is consumed before
					// accept adds the tag.
					this.flushText(lastOfs, closeOfs);
					iOfs = newIOfs;
				}
				catch (NoSuchElementException nse) {
					throw new TagException(10, "NoSuchElementException " + nse.getMessage() + ", tag = " + thisTag, null);
				}
				this.accept(tag);
			}
			catch (TagException nse) {
				// The exception is wrapped with the tag text and the pending text is logged before
				// it is rethrown.
				nse = new TagException(nse, thisTag);
				LOG.warn("Text: " + this.pendingText.buffer, nse);
				throw nse;
			}
		}
	}

	/**
	 * Textbox being walked, or null outside one. It is flagged reached when a tag is accepted.
	 */
	private TextboxLocation currentTextbox;

	private class TextboxLocation {
		ElementTextbox textbox;
		ElementDeque altContents;
		boolean reached;

		private TextboxLocation(ElementTextbox textbox) {
			this.textbox = textbox;
			this.altContents = new ElementDeque();
			this.altContents.addAll(ReportTemplateWalker.this.alternateContents);
		}
	}

	static private class AltContLocation {
		ElementAlternateContent content;
		ElementList contentList;
		int originalSize;
		boolean marked;

		private AltContLocation(ElementAlternateContent content, ElementList contentList) {
			this.content = content;
			this.contentList = contentList;
			this.originalSize = contentList.size();
		}
	}

	/**
	 * Accepts the tag, adding nodes as necessary to the document structure and
	 * incrementing the level indentation as required.
	 *
	 * @param tag tag to be added.
	 * @throws net.evsavo.tags.TagException on error processing tag.
	 */
	private void accept(BaseTag tag) throws TagException {
		// Any tag, even one later found disabled, marks every open alternate content and the
		// current textbox. finish swaps marked alternate contents for their fallback.
		for (Iterator i = this.alternateContents.iterator(); i.hasNext(); ) {
			((AltContLocation) i.next()).marked = true;
		}
		if (this.currentTextbox != null)
			this.currentTextbox.reached = true;

		// lastTag is kept for the exception report in process. debugCommand is set in process
		// before the walk whenever a debug handler exists, and an execute value of 0 stops the run
		// with DebugException.
		if (this.report != null && this.report.getDebugHandler() != null) {
			this.lastTag = tag;
			Checks.check(this.report.getDebugHandler().isPaused());

			if ((this.debugCommand.getExecute() == 1) || this.report.getDebugHandler().isPaused()) {//if an exception has occured we want to stop there (isPaused())
				this.debugCommand = this.report.getDebugHandler().breakoutBreakpointHit(this.debugArgs, new EvsavoDocument.Tag(tag),
				                                                                 this.debugDocument, new EvsavoDocument(this.outputDocument));
				if (this.debugCommand.getExecute() == 0) {
					throw new DebugException(0);
				}
			}
		}

		switch(tag.getXmlType()) {
			case 6:
			case 8:
			case 10:
			case 21:
			case 24:	// opening forEach, if, link, switch, drillDown
				// An opening tag goes one level deeper and is stored under its level, and its end
				// tag is looked up at that same level. Example: a forEach inside an if gets level
				// 2, its end-forEach is checked against openTags at 2, then the level drops back
				// to 1.
				this.tagLevel++;
				tag.setLevel(this.tagLevel);
				this.openTags.put(this.tagLevel, tag);

				break;

			case 1:		// only allowed directly inside an if
				tag.setLevel(this.tagLevel);
				BaseTag last = (BaseTag) this.openTags.get(this.tagLevel);
				if (last == null || last.getXmlType() != 8)
				{
					throw new TagException(2, "", tag);
				}
				// Tags here take the enclosing if's enabled value, so they are dropped together
				// with it.
				if (last.containsAttribute("enabled"))
					tag.getAttributes().put("enabled", last.getAttribute("enabled"));
				break;

			case 23:	// only allowed directly inside a switch
				tag.setLevel(this.tagLevel);
				last = (BaseTag) this.openTags.get(this.tagLevel);
				if (last == null || last.getXmlType() != 21)
				{
					throw new TagException(27, "", tag);
				}
				// Tags here take the enclosing switch's enabled value, so they are dropped
				// together with it.
				if (last.containsAttribute("enabled"))
					tag.getAttributes().put("enabled", last.getAttribute("enabled"));
				break;

			case 2:
			case 3:
			case 4:
			case 22:
			case 25:	// closing end-forEach, end-if, end-link, end-switch, end-drillDown
				tag.setLevel(this.tagLevel);
				last = (BaseTag) this.openTags.get(this.tagLevel);
				if (last == null) {
					// could not match tag to anything - throw out error specific to expected tag
					int errNum;
					if (tag instanceof EndIfTag)
						errNum = 23;
					else if (tag instanceof EndLinkTag)
						errNum = 24;
					else if (tag instanceof EndForEachTag)
						errNum = 22;
					else
						errNum = 26;
					throw new TagException(errNum, this.tagLevel + 1, tag);
				}
				// Opener and closer kinds must pair up. A closer of the wrong kind is reported
				// against the opener.
				switch (last.getXmlType())
				{
					case 8:
	                	if (tag.getXmlType() != 3)
	                		throw new TagException(23, "Expected end-if", last);
	                	break;

					case 6:
	                	if (tag.getXmlType() != 2)
	                		throw new TagException(22, "Expected end-forEach", last);
	                	break;

					case 10:
	                	if (tag.getXmlType() != 4)
	                		throw new TagException(24, "Expected end-link", last);
	                	break;

					case 21:
	                	if (tag.getXmlType() != 22)
	                		throw new TagException(26, "Expected end-switch", last);
	                	break;

					case 24:
	                	if (tag.getXmlType() != 25)
	                		throw new TagException(24, "Expected end-drillDown", last);
	                	break;
	            }
				this.openTags.remove(this.tagLevel);
				this.tagLevel--;

				// The end tag takes the opener's enabled value, so isDisabled below drops both or
				// neither.
				if (last.containsAttribute("enabled"))
					tag.getAttributes().put("enabled", last.getAttribute("enabled"));
				break;

			case 15:	// chart
				// Chart tags fail here when charts are unavailable, before the enabled check.
				if (!this.chartsAvailable)
					throw new IllegalArgumentException("There is no charting engine loaded - cannot use chart tags");
				break;
		}

		if (isDisabled(tag)) {
			if (LOG.isDebugEnabled()) LOG.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.toText());
			return;
		}
		if (LOG.isDebugEnabled()) LOG.debug("Adding tag [" + tag.getLevel() + "] " + tag.toText());
		this.elementStack.addElement(tag);
	}

	/**
	 * True if this tag is to be skipped because of its enabled attribute, that is, the enabled attribute is "off",
	 * or is "engine-only" or "autotag-only" and we are not running in that mode.
	 *
	 * @param tag tag to be tested.
	 * @return true if disabled, else false.
	 * @throws net.evsavo.tags.TagException on error reading the attribute.
	 */
	private static boolean isDisabled(BaseTag tag) throws TagException {
		if (!tag.containsAttribute("enabled"))
			return false;

		String enabled = tag.getAttribute("enabled");
		// "off" always disables. The other two values depend on whether the license flag is 2.
		if (enabled.equals("off") ||
			(enabled.equals("engine-only") && ProcessReport.getLicenseFlag() == 2) ||
			(enabled.equals("autotag-only") && ProcessReport.getLicenseFlag() != 2)) {
			if (LOG.isDebugEnabled())
				LOG.debug("Skipping disabled tag " + tag.toText());
			return true;
		}

		return false;
	}

	/**
	 * Outputs the pending characters and text up to the start of the range, then marks everything up to the
	 * end of the range as consumed.
	 *
	 * @param iFlushNewLimit start of the flush range.
	 * @param iFlushLimit end of the flush range.
	 */
	private void flushText(int iFlushNewLimit, int iFlushLimit) {
		int limit;
		while (true) {
			CombinedContent.CharPos pos = this.pendingText.firstPosition();
			// A character element at or before the output limit goes out before any further text.
			// This keeps elements and text in buffer order.
			if (pos != null && pos.offset <= this.pendingText.getLimit())
			{	// if limit past this position, just output the node
				this.elementStack.addElement(pos.element);
				this.pendingText.removeFirstPosition();
				continue;
			}
			// The next stop is the next character element or the range start, whichever comes
			// first. Example: with buffer "ab<X>", a character element at offset 1 and
			// flushText(2, 4), this outputs "a", the element, then "b", and sets the limit to 5 so
			// "<X>" is never output.
			limit = pos == null ? iFlushNewLimit : Math.min(pos.offset, iFlushNewLimit);
			// Once the range start is reached, the limit jumps past iFlushLimit. Text and
			// character elements inside the range are discarded, not output.
			if (this.pendingText.getLimit() >= limit) {
				this.pendingText.setLimit(iFlushLimit + 1);
				this.pendingText.dropPositionsBefore(this.pendingText.getLimit());
				return;
			}

			// output the text up to the next character position or the start of the range
			String text = this.pendingText.substring(this.pendingText.getLimit(), limit);

			// Add a line break for each Excel end of line character in the text
			if (this.sourceDocument.getHeader().isExcelTemplate() && (text.indexOf('\n') != -1)) {
				// Each '\n' becomes its own line break element. Example: "a\n\nb" gives text "a",
				// two line breaks, then text "b".
				while (text.length() > 0) {
					int i = text.indexOf('\n');
					if (i == -1) {
						this.elementStack.addElement(new ElementText(text));		// all text after last eol
						break;
					}
					if (i > 0) {
						this.elementStack.addElement(new ElementText(text.substring(0, i)));	// text before this eol
					}

					text = text.substring(i);

					// output a line break for each leading eol
					while (text.length() > 0) {
						if (text.charAt(0) == '\n')
							this.elementStack.addElement(new ElementEoln(1));
						else
							break;
						text = text.substring(1);
					}
				}
			}
			else
				this.elementStack.addElement(new ElementText(text));

			this.pendingText.setLimit(limit);
		}
	}

	/**
	 * Flushes the pendingText content to the document, ignoring any tags.
	 */
	private void flushAllText() {
		// The range starts at the end, so all text goes out and the limit moves one past the end.
		// clear then resets it.
		this.flushText(this.pendingText.length(), this.pendingText.length());
		this.pendingText.clear();
	}

	/**
	 * Call when end rached to finish anything pending. If error processing a tag, then throws a TagException.
	 *
	 * @throws net.evsavo.tags.TagException if a tag fails processing.
	 */
	public void finish() throws TagException {
		// handle any trailing text - last tag followed by raw text at end of item
		this.flushTextAndTags(null);

		// Every opened tag must be closed by the end. The error names the innermost tag still
		// open.
		if (this.tagLevel != 0) {
        	String error = "Missing " + this.tagLevel + " end(s) for if/forEach/switch";
        	LOG.warn(error);

    		BaseTag last = (BaseTag) this.openTags.get(this.tagLevel);
        	if (last == null) {
        		Checks.check();
        		throw new TagException(19, this.tagLevel, null);
        	}
            int errNum;
            if (last instanceof IfTag)
                errNum = 20;
            else if (last instanceof LinkTag)
                errNum = 21;
            else if (last instanceof ForEachTag)
                errNum = 19;
            else
                errNum = 25;
            throw new TagException(errNum , this.tagLevel, last);
		}

		// a reached textbox also marks the alternate contents around the textbox it links to
		for (Iterator i = this.textboxLocations.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			TextboxLocation tbLoc = (TextboxLocation) entry.getValue();
			if (!tbLoc.textbox.getNextTextbox().isSet() ||
				!tbLoc.reached)
				continue;
			// The next-textbox reference may carry a leading '#', which is stripped to match the
			// id keys in textboxLocations.
			String ref = tbLoc.textbox.getNextTextbox().getValue();
			if (ref.startsWith("#"))
				ref = ref.substring(1);
			tbLoc = (TextboxLocation) this.textboxLocations.get(ref);
			if (tbLoc == null) {
				Checks.check();
				continue;
			}

			// Marks the alternate contents that were open around the linked textbox, even when no
			// tag was found inside that textbox.
			for (Iterator j = tbLoc.altContents.iterator(); j.hasNext(); ) {
				((AltContLocation) j.next()).marked = true;
			}
		}

		// replace each marked alternateContent with its fallback content
		// need to process it in reverse so the index we got is valid
		for (ListIterator i = this.alternateContentOrder.listIterator(this.alternateContentOrder.size()); i.hasPrevious(); ) {
			AltContLocation altCont = (AltContLocation) i.previous();
			if (!altCont.marked)
				continue;

			int offset = altCont.originalSize;

			// Removes the alternate content node at its recorded index and inserts the fallback
			// body's elements in its place, keeping their order.
			altCont.contentList.remove(offset);	// remove alternateContent node
			for (Element e : (Iterable<Element>) altCont.content.getFallback().getElementBody()) {
				altCont.contentList.insertElement(offset, e);
				offset++;
			}
		}
	}

	/**
	 * Processes a document walking through all the nodes looking for tags. Any tags
	 * found are processed and added to the resultant document (during the process some nodes
	 * may be deleted, so don't assume this report will look exactly like the template). Any
	 * data found needing to be output is processed (booleans, numbers, dates) and added to
	 * the new document.
	 *
	 * @param report  report object to be notified of any error.
	 * @param document Document to be walked.
	 * @return Document suitable for rendering.
	 * @throws net.evsavo.tags.TagException If there is a problem processing the tags.
	 * @throws net.evsavo.env.DataSourceException If there is a problem processing the data source.
	 * @throws java.io.IOException If there is a problem reading the report.
	 * @throws net.evsavo.format.TemplateParseException If error parsing template.
	 * @throws net.evsavo.env.OutputLimitationException If the report uses features that are not supported by the output format.
	 */
	public static Document process(ProcessReport report, Document document, boolean reverseFile, String []debugParams) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
		Document outputDocument = new Document(document.getHeader());

		ReportTemplateWalker self = new ReportTemplateWalker(report, document, outputDocument, reverseFile);
		if (report != null && report.getDebugHandler() != null) {
			self.debugDocument = new EvsavoDocument(document);
			self.debugArgs = debugParams;
			self.debugCommand = report.getDebugHandler().breakoutNodesStart(debugParams, self.debugDocument);

			if (self.debugCommand.getExecute() == 0)
				throw new DebugException(0);
		}
		try {
			ElementCursor cursList;
			// Each element's accept calls visit and returns the cursor for the next step. finish
			// runs only if the walk ends without an exception.
			for (cursList = new ElementCursor(document); cursList.hasNext(); cursList = cursList.next().accept(self, cursList, 0));
		}
		catch (TagException te) {
			// With a debug handler, the exception is reported with the last accepted tag and the
			// output so far, then rethrown.
			if (report != null && report.getDebugHandler() != null) {
				Checks.check();
				report.getDebugHandler().exceptionHit(te, new EvsavoDocument.Tag(self.lastTag), self.debugDocument, new EvsavoDocument(self.outputDocument));
			}
			throw te;
		}
		catch (DataSourceException dse) {
			if (report != null && report.getDebugHandler() != null) {
				Checks.check();
				report.getDebugHandler().exceptionHit(dse, new EvsavoDocument.Tag(self.lastTag), self.debugDocument, new EvsavoDocument(self.outputDocument));
			}
			throw dse;
		}
		self.finish();
		return outputDocument;
	}

	/**
	 * Buffer of text (characters) and the ElementChar's found between them, each kept at its offset in the text.
	 */
	private static class CombinedContent {
		/**
		 * Current text, ready for processing.
		 */
		private StringBuffer buffer = new StringBuffer();
		/**
		 * Position of the characters this is for.
		 */
		private List positions = new ArrayList();
		/**
		 * Text up to this offset has already been output.
		 */
		private int limit = 0;
		/**
		 * Saved text, so a failed tag test can be reverted.
		 */
		private String savedText;
		/**
		 * Saved position offsets, so a failed tag test can be reverted.
		 */
		private int[] savedPositions;

		/**
		 * Appends a character to the buffer.
		 *
		 * @param c char to append.
		 */
		private void appendChar(char c) {
			this.buffer.append(c);
		}

		/**
		 * Appends a string to the buffer.
		 *
		 * @param c string to append.
		 */
		private void appendString(String c) {
			this.buffer.append(c);
		}

		/**
		 * Appends a CharPos to the buffer at the current end.
		 *
		 * @param ec char position to append.
		 */
		private void appendPosition(ElementChar ec) {
			// Positions are added only at the buffer end, so the list stays in ascending offset
			// order. positionAt and dropPositionsBefore rely on that.
			this.positions.add(new CharPos(this.buffer.length(), ec));
		}

		/**
		 * Returns the character at the offset stated. Ignores limit.
		 *
		 * @param offset offset to look for.
		 * @return char at specified offset.
		 */
		public char charAtIndex(int offset) {
			return this.buffer.charAt(offset);
		}

		/**
		 * Empties all buffers, but can continue to use object.
		 */
		private void clear () {
			this.buffer.delete(0, this.buffer.length());
			this.positions.clear();
			// limit returns to 0 because offsets restart with the emptied buffer.
			this.limit = 0;
		}

		/**
		 * Delete a range of text within the buffer. Does not change limit.
		 *
		 * @param lim1 start of range to delete.
		 * @param lim2 end of range to delete.
		 */
		public void deleteRange(final int lim1, final int lim2) {
			for (int i = 0; i < this.positions.size(); ) {
				CharPos pos = (CharPos) this.positions.get(i);
				// Example: deleteRange(2, 6) with positions at 2, 4 and 7 keeps 2, drops 4 and
				// moves 7 to 3.
				if (pos.offset <= lim1) {	// before discarded area, so leave alone
					i++;
					continue;
				}
				if (pos.offset < lim2) {	// if it is in the delete range, just discard
					this.positions.remove(i);
					continue;
				}
				pos.offset -= (lim2 - lim1);	// need to adjust offset for subsequent nodes
				i++;
			}

			this.buffer.delete(lim1, lim2);
		}

		/**
		 * Returns the ElementChar at the position stated. Ignores limit.
		 *
		 * @param offset offset to look for.
		 * @return CharPos or null if no positions stored or no CharPos at this offset.
		 */
		public CharPos positionAt(final int offset) {
			if (this.positions.size() == 0)
				return null;
			for (Iterator i = this.positions.iterator(); i.hasNext (); ) {
				CharPos pos = (CharPos) i.next();
				if (pos.offset == offset)
					return pos;
				if (pos.offset > offset)
					return null;
			}
			return null;
		}

		/**
		 * Returns the limit of what has been output.
		 *
		 * @return limit.
		 */
		public int getLimit() {
			return this.limit;
		}

		/**
		 * Set the limit of what has been output.
		 *
		 * @param limit new limit.
		 */
		public void setLimit(final int limit) {
			this.limit = limit;
		}

		/**
		 * Returns the offset of the first instance of a substring in the buffer. Ignores limit.
		 *
		 * @param c string to look for.
		 * @return index of c in buffer, or -1 if not found.
		 */
		public int indexOfString(final String c) {
			return this.buffer.toString().indexOf(c);
		}

		/**
		 * Returns the offset of the first instance of a specified character in the buffer. Ignores limit.
		 *
		 * @param c char to look for.
		 * @param offset offset to start search from.
		 * @return index of c in buffer, or -1 if not found.
		 */
		public int indexOfChar(final char c, final int offset) {
			return this.buffer.toString().indexOf(c, offset);
		}

		/**
		 * Inserts the specified character into this sequence at the specified position.
		 *
		 * @param offset insertion offset.
		 * @param c character to insert.
		 */
		public void insertChar(final int offset, final char c) {
			for (Iterator i = this.positions.iterator(); i.hasNext (); ) {
				CharPos pos = (CharPos) i.next();
				// A position at the insertion point keeps its offset, so its element now comes
				// before the inserted character.
				if (pos.offset <= offset)	// positions at or before the insertion point stay
					continue;
				pos.offset++;
			}
			this.buffer.insert(offset, c);
		}

		/**
		 * Returns the length of all the buffer.
		 *
		 * @return buffer length.
		 */
		private int length(){
			return this.buffer.length();
		}

		/**
		 * Return the first CharPos in the list.
		 *
		 * @return first char position in the list or null if none.
		 */
		private CharPos firstPosition() {
			if (this.positions.size() == 0)
				return null;
			return (CharPos) this.positions.get(0);
		}

		/**
		 * Return the last CharPos in the list.
		 *
		 * @return last char position in the list or null if none.
		 */
		private CharPos lastPosition() {
			if (this.positions.size() == 0)
				return null;
			return (CharPos) this.positions.get(this.positions.size()-1);
		}

		/**
		 * Removes the first CharPos in the list.
		 */
		public void removeFirstPosition() {
			this.positions.remove(0);
		}

		/**
		 * All positions with an offset less than the one specified are removed, from the
		 * <b>START</b> of the list.
		 *
		 * @param offset offset of first item to stay in list.
		 */
		public void dropPositionsBefore(final int offset) {
			while (true) {
				CharPos pos = this.firstPosition();
				if (pos == null || pos.offset >= offset)
					break;
				this.removeFirstPosition();
			}
		}

		/**
		 * Sets the char value at the specified index.
		 *
		 * @param offset index of char to modify.
		 * @param c new character.
		 */
		public void setCharAt(final int offset, final char c) {
			this.buffer.setCharAt(offset, c);
		}

		/**
		 * Returns a new character sequence that is a subsequence of this sequence. Ignores limit.
		 *
		 * @param offsetStart  start point.
		 * @param offsetEnd  end point + 1.
		 */
		public String substring(final int offsetStart, final int offsetEnd) {
			return this.buffer.substring(offsetStart, offsetEnd);
		}

		/**
		 * Saves off state.
		 */
		public void saveState()
		{
			this.savedText = this.buffer.toString();
			this.savedPositions = new int[this.positions.size ()];
			for (int i = 0; i < this.positions.size(); i++)
				this.savedPositions[i] = ((CharPos)this.positions.get(i)).offset;
		}

		/**
		 * Reverts text back to last state.
		 */
		public void restoreState()
		{
			this.buffer.delete(0, this.buffer.length());
			this.buffer.append(this.savedText);
			// Offsets are restored by list index, so the position list must hold the same entries
			// it held at saveState.
			for (int i = 0; i < this.positions.size(); i++)
				((CharPos)this.positions.get(i)).offset = this.savedPositions[i];

			this.savedText = null;
			this.savedPositions = null;
		}

		/**
		 * Position of an ElementChar relative this buffer.
		 */
		private static class CharPos {
			/**
			 * Offset of this character in the buffer.
			 */
			int offset;

			/**
			 * The ElementChar being tracked.
			 */
			ElementChar element;
			public CharPos(int offset, ElementChar element) {
				this.offset = offset;
				this.element = element;
			}
		}
	}// class CombinedContent

}// class ReportTemplateWalker
