package net.evsavo.xmlreport;
import app.tag.DataSourceStack;
import app.tag.DocumentUtils;
import app.tag.TagStack;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStack;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.Tagged;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaCopy;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.FormFieldMarker;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

/**
 * A Tag Visitor which applies the active datasource to the template.
 */
public class DataSourceApplier implements TagVisitor {
	/**
	 * Current active datasource
	 */
	private DataSourceStack dataSourceStack;
	/**
	 * Reference to the process processReport object.
	 */
	private ProcessReport processReport;
	/**
	 * Current locale.
	 */
	private Locale locale;
	/**
	 * The output document.
	 */
	private Document outDocument;
	/**
	 * Reference to the header object in the output outDocument.
	 */
	private DocHeader docHeader;
	/**
	 * The current stack of elements.
	 */
	private ElementStack elementStack;
	/**
	 * Level offset for tags.
	 */
	private int levelOffset = 0;
	/**
	 * Debug command, if any.
	 */
	private DebugCommand debugCommand;
	/**
	 * If debugging, the document we are filling.
	 */
	private EvsavoDocument embedDocument;
	/**
	 * True if the headers and footers of the output section replace those of an imported template.
	 */
	private static boolean paraTextOn;
	/**
	 * True if we should keep the differences in the character and paragraph properties when we replace a style already present with an imported style.
	 */
	private static boolean keepDifferences;

	private BaseTag parentTag;

	private static Logger logger;

	/**
	 * The section in effect in the output.
	 */
	private ElementSection templateSection;

	/**
	 * The position in the document we are at and tags we've passed.
	 */
	private DocumentPosition documentPosition = basePosition;
	/**
	 * Import info of the current import level.
	 */
	private List currentChildren;
	/**
	 * Stack of the import info of the enclosing import levels.
	 */
	private List savedChildren = new ArrayList<>();

	private static int data;

	// Deal with the stack of begin/end tags which come from a datasource to tell us when the datasource starts/ends.
	private TagStack datasourceStart = new TagStack();

	/**
	 * Import a document template into the current document stream where it was referenced.
	 *
	 * @param iterator Where we are in the current document.
	 * @param templateName reference name of the template, or null.
	 * @param templateStream the template file.
	 * @param trimMode       zero if whitespace surrounding the template is preserved.
	 *                       Otherwise leading empty paragraphs of the template are removed (only the first one if 1),
	 *                       and if 2 trailing empty paragraphs are removed too unless the template is DOCX.
	 * @param breakAttributes  null or a semicolon-separated string of break modes. Options are: "before-inline"; "after-inline"; "before-page"; "after-page", "distinct". These can appear in any combination.
	 * @param loadOptions      template load options.
	 * @param applyFirstParaStyle if true, apply first paragraph in existing output to the first paragraph of the imported template.
	 * @param dataSourceName name of the datasource (for Debug).
	 * @return the iterator to use for the next merge position.
	 * @throws TagException      If there is an error processing the template.
	 * @throws IOException       If there is an error reading the template.
	 * @throws TemplateParseException If there are errors in the structure of the template.
	 * @throws DataSourceException       If there is an error reading from the datasource.
	 */
	private ElementCursor processRtfInclude(ElementCursor iterator, String templateName, InputStream templateStream, int trimMode, String breakAttributes, String loadOptions, boolean applyFirstParaStyle, String dataSourceName) throws TagException, IOException, TemplateParseException, DataSourceException, OutputLimitationException {
		// The guard avoids building the message when debug logging is off.
		if (logger.isDebugEnabled() && templateName != null)
			logger.debug("Importing template " + templateName);
		Document document;
		try {
			String[] reservedNames = null;
			// Reserved names are needed only when a debug handler is attached.
			if (processReport.getDebugHandler() != null)
				reservedNames = getReservedNames(true);
			// The template is parsed into its own Document against the output header and element
			// stack. Cells are updated for the current locale before any merging.
			document = processReport.loadTemplate(templateStream, 0, docHeader, elementStack, true, loadOptions, reservedNames);
			document.updateCells(locale);
		} catch (IOException e) {
			logger.warn("processRtfInclude", e);
			throw new TagException(6, e.getMessage(), parentTag);
		}

		if (logger.isDebugEnabled() && templateName != null)
			logger.debug("Processing template " + templateName);

		try {
			if (templateName != null) {
				ElementImportStart elemBegin = new ElementImportStart(templateName);
				documentPosition.pushImportStack(elemBegin);
				elementStack.addElement(elemBegin);
			}

			if (processReport.getDebugHandler() != null) {
				embedDocument.getBody().addAll(new EvsavoDocument(document).getBody());
				String[] reserved = getReservedNames(true);
				debugCommand = processReport.getDebugHandler().datasourceStart(null, dataSourceStack.findNode(dataSourceName).getDatasourceState(dataSourceStack.toArray()), reserved, embedDocument, new EvsavoDocument(outDocument));
				// An execute value of 0 from the debugger aborts the import with DebugException.
				if (debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}

			// the section in effect when the import started
			ElementSection startSection = templateSection;

			int sectionBreakBefore = 0;
			int sectionBreakAfter = 0;
			int columnBreakBefore = 0;
			int columnBreakAfter = 0;
			boolean distinct = false;
			if ((breakAttributes != null) && (breakAttributes.length() > 0)) {
				// Breaks need a base-level paragraph: cursor depth at most 2 and no enclosing
				// table.
				if ((iterator.depth() > 2) || iterator.hasTable())
					throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", parentTag);
				// Tokens must match exactly and are case-sensitive. "before-page; after-page",
				// with a space, throws because " after-page" is not recognised. Empty tokens from
				// ";;" are skipped by StringTokenizer.
				StringTokenizer st = new StringTokenizer(breakAttributes, ";", false);
				while (st.hasMoreTokens()) {
					String strTok = st.nextToken();
					if (strTok.equals("before-inline"))
						columnBreakBefore = 1;
					else if (strTok.equals("after-inline"))
						columnBreakAfter = 1;
					else if (strTok.equals("before-page"))
						sectionBreakBefore = 1;
					else if (strTok.equals("after-page"))
						sectionBreakAfter = 1;
					else if (strTok.equals("distinct"))
						distinct = true;
					else
						throw new TagException(10, "Illegal break attribute(s) in " + breakAttributes, parentTag);
				}

				// "distinct" implies page breaks on both sides. A page break on a side then
				// cancels an inline break on that side, so each side ends up with at most one
				// break.
				if (distinct) {
					sectionBreakAfter = 1;
					sectionBreakBefore = 1;
				}
				if (sectionBreakBefore != 0)
					columnBreakBefore = 0;
				if (sectionBreakAfter != 0)
					columnBreakAfter = 0;
			}


			// clean up any section breaks we don't need
			boolean sectionReplaced = false;
			// For distinct imports, the trailing elements of the current list are scanned
			// backwards, ignoring import start/end markers. The first pass only classifies them: a
			// trailing char, the paragraph before it, and a section before that. The second pass
			// removes exactly that run, so the new page-break section does not follow an empty
			// paragraph or another section break.
			if (distinct) {
				// look for an existing section break before the place we are importing for distinct content.
				// lastCType: 99 = nothing seen yet, 112 = saw a char, 115 = saw its paragraph
				int lastCType = 99;
				ElementSection lastSection = null;
				boolean lastMarkerBlank = false;
				ListIterator iter2 = elementStack.currentList().listIterator(elementStack.currentList().size());
				while (iter2.hasPrevious()) {
					Element elem2 = (Element) iter2.previous();
					if ((elem2 instanceof ElementImportStart) || (elem2 instanceof ElementImportEnd))
						//ignore these for this test
						continue;
					if (elem2 instanceof ElementChar) {
						if (lastCType == 99) {
							// saw a char, no paragraph
							lastCType = 112;
							continue;
						}
					} else if (elem2 instanceof ElementPara) {
						if (lastCType == 112) {
							lastCType = 115;
							// lastMarkerBlank is true only when the empty paragraph is the very
							// first element of the list. The import then starts the document
							// rather than adding a break after existing content.
							lastMarkerBlank = !iter2.hasPrevious();
							continue;
						}
					} else if (elem2 instanceof ElementSection) {
						// saw a section
						lastSection = (ElementSection) elem2;
					}
					//done all the tests for this element, so we're done here.
					break;
				}

				if ((lastSection != null) || lastMarkerBlank || (lastCType == 115)) {
					lastCType = 99;
					iter2 = elementStack.currentList().listIterator(elementStack.currentList().size());
					while (iter2.hasPrevious()) {
						Element elem2 = (Element) iter2.previous();
						if ((elem2 instanceof ElementImportStart) || (elem2 instanceof ElementImportEnd))
							//ignore these for this test
							continue;
						if (elem2 instanceof ElementChar) {
							if (lastCType == 99) {
								// saw a char, no paragraph
								lastCType = 112;
								iter2.remove();
								continue;
							}
						} else if (elem2 instanceof ElementPara) {
							if (lastCType == 112) {
								lastCType = 115;
								iter2.remove();
								continue;
							}
						} else if (elem2 instanceof ElementSection) {
							// saw a section, remove it
							iter2.remove();
						}
						//done all the tests for this element, so we're done here.
						break;
					}

					// With nothing before the import, no leading page break is inserted. Instead
					// the output header's section takes the imported section's properties further
					// down (sectionReplaced).
					if (lastMarkerBlank) {
						sectionBreakBefore = 0;
						sectionReplaced = true;
					}
				}
			}

			ElementSection cont = null;
			// The open top frame is closed, a new section built from the import's own section is
			// added, and then the frame is reopened with a duplicate and its first char. The
			// import therefore lands in a fresh section while the surrounding container continues.
			// Page break value 1 means page, 0 means column.
			if ((sectionBreakBefore != 0) || (columnBreakBefore != 0)) {
				ElementContainer tcont = iterator.topFrameObject();
				if (tcont != null)
					iterator = visit(tcont.createElementEnd(), iterator, 0);
				else
					Checks.unexpected();

				cont = new ElementSection(document.getHeader().getSection(), true);
				cont.setPageBreak(sectionBreakBefore != 0 ? 1 : 0);
				iterator = visit(cont, iterator, 0);
				if (tcont != null) {
					visit(((Element) tcont).duplicate(3, 0), iterator, 0);
					if ((tcont.getElementBody().size() > 0) && (tcont.getElementBody().getHead() instanceof ElementChar))
						iterator = visit(tcont.getElementBody().getHead().duplicate(3, 3), iterator, 0);
					else
						Checks.unexpected();
				} else
					Checks.unexpected();
			}

			ElementSection firstCont = null;
			boolean keepHeader[] = new boolean[8];
			if ((sectionBreakBefore == 0) && (columnBreakBefore == 0)) {
				// we need to incorporate the headers and footers of the first section from the document we are copying
				for (Element obj : (Iterable<Element>) document.getBody())
				{
					if (obj instanceof ElementSection)
					{
						firstCont = (ElementSection) obj;
						break;
					}
				}
				// Without a leading break, the import's first section supplies the header/footer
				// slots, eight of them. With paraTextOn, each non-first slot is overwritten by the
				// current output section's header. keepHeader records that so pictures inside
				// those slots are not shifted at line 619.
				if (firstCont != null) {
					for (int ii = 0; ii < 8; ii++) {
						PageHeader ph = firstCont.getHeader(ii);
						if (!ph.isFirst()) {
							if (paraTextOn) {
								keepHeader[ii] = true;
								ph.assign(templateSection.getHeader(ii));
							}
							ph.setFirst(false);
						}
					}
				}
			}

			// now that we're done switching over header/footers, we have to trim off any empty paragraphs of the content
			if (trimMode != 0) {
				ElementList bodyOut = document.getBody();
				ElementPara existingPara = DocumentUtils.findParagraph(elementStack);
				if (existingPara != null) {
					// Leading trim always leaves at least one element. A lone non-paragraph or
					// empty paragraph is kept. Unknown elements are dropped. A non-empty first
					// paragraph is wrapped in ElementParaCopy, except for format 3, where that
					// happens only if it equals the paragraph being imported into.
					while (bodyOut.size() > 0) {
						Element el1 = bodyOut.getHead();
						if ((bodyOut.size() == 1) && (!(el1 instanceof ElementPara) || ((ElementPara) el1).isEmpty()))
							// document that is empty but for ONE small paragraph, so LEAVE IT
							break;
						if (el1 instanceof ElementUnknown) {
							Checks.unexpected();
							bodyOut.removeHead();
							continue;
						}
						if (!(el1 instanceof ElementPara)) {
							if (!(el1 instanceof ElementTable))
								// we found a non-blank. We keep it.
								break;
							if ((elementStack.depth() >= 2) && (elementStack.elementAt(elementStack.depth() - 2) instanceof ElementPara)) {
								Checks.unexpected();
								// found a table, so have to combine with this one.
								LinkedList elems = new LinkedList();

								// that grabs the bookends so we have them
								boolean keep = true;
								ListIterator iter2 = elementStack.currentList().listIterator(elementStack.currentList().size());
								while (iter2.hasPrevious()) {
									Element elem2 = (Element) iter2.previous();
									if (elem2 instanceof ElementChar) {
										continue;
									} else if (!(elem2 instanceof ElementImportStart)) {
										Checks.unexpected();
										keep = false;
										break;
									}
									elems.add(0, elem2);
								}

								if (!keep)
									break;
								elementStack.mergeTables();
								elementStack.currentParent();
								elementStack.addElements(elems);
								break;
							}
							Checks.unexpected();
							break;
						}
						ElementPara para1 = (ElementPara) el1;
						if (!para1.isEmpty()) {
							// a DOCX template only gets a matching 1st paragraph
							if ((document.getHeader().getTemplateFormat() != 3) || existingPara.equals(para1))
								bodyOut.set(0, new ElementParaCopy(para1));
							break;
						}
						bodyOut.removeHead();
						// trimMode 1 removes only the first empty paragraph. trimMode 2 keeps
						// removing them.
						if (trimMode == 1) {
							// only the 1st empty line is removed.
							Checks.unexpected();
							break;
						}
					}
				}

				// Trailing trim applies only to trimMode 2 with a non-format-3 template. It stops
				// at one remaining element.
				if ((trimMode == 2) && (document.getHeader().getTemplateFormat() != 3)) {
					// trim the last paragraph if it is empty and not the very first para.
					while (bodyOut.size() > 1) {
						Element el1 = bodyOut.getTail();
						if (!(el1 instanceof ElementPara) || !((ElementPara) el1).isEmpty())
							break;
						bodyOut.removeTail();
					}
				}
			}


			// and now apply the style information for the next paragraph (at the point we are going to import)
			if (applyFirstParaStyle && (document.getBody().getHead() instanceof ElementPara)) {
				Checks.unexpected();
				ElementPara existingPara = DocumentUtils.findParagraph(elementStack);
				if (existingPara != null) {
					ElementPara importPara = (ElementPara) document.getBody().getHead();
					importPara.assign(existingPara, 47);

					// we need to set the first character props here
					if ((importPara.getElementBody().size() > 0) && (importPara.getElementBody().getHead() instanceof ElementChar)) {
						ElementChar charprops = DocumentUtils.findLastChar(elementStack);
						if (charprops != null)
							((ElementChar) importPara.getElementBody().getHead()).assign(charprops, 47);
					}
				}
			}

			// now start building the maps so we have them all ready for the transfer below
			boolean fullCompare = true;
			Map parapropsMap = new HashMap();
			Map charpropsMap = new HashMap();
			// Each imported style is compared with the output style of the same id. New styles,
			// when keepDifferences is set, get their unset properties filled from the basedOn
			// chain and then from the template defaults. Identical styles are skipped. Any
			// difference turns off fullCompare and records replacement props per style id.
			for (ParaStyle style : (Collection<ParaStyle>) document.getHeader().styleCollection()) {
				// look for the style in both the header and the new doc we are importing.
				ParaStyle oldStyle = docHeader.getStyle(style.getId());
				if (oldStyle == null) {
					if (keepDifferences) {
						for (ParaStyle tstyle = document.getHeader().getStyle(style.getBasedOn().getValue()); tstyle != null; tstyle = document.getHeader().getStyle(tstyle.getBasedOn().getValue())) {
							// set unset components of style to base style of document.
							style.getChar().assign(tstyle.getChar(), 70);
							style.getPara().getProps().assign(tstyle.getPara().getProps(), 70);
						}
						style.getChar().assign(document.getHeader().getCharProps(), 70);
						style.getPara().getProps().assign(document.getHeader().getParaProps().getProps(), 70);
					}
				} else {
					if (style.equals(oldStyle))
						continue;
					//the styles are not the same, so have to update everything (slower)
					fullCompare = false;
					if (keepDifferences) {
						ElementChar chrs = new ElementChar(style.getChar());
						chrs.setDifferences(oldStyle.getChar());
						charpropsMap.put(style.getId(), chrs);
						ElementParaProps pprops = new ElementParaProps(style.getPara().getProps());
						pprops.setDifferences(oldStyle.getPara().getProps());
						parapropsMap.put(style.getId(), pprops);
					} else {
						charpropsMap.put(style.getId(), oldStyle.getChar());
						parapropsMap.put(style.getId(), oldStyle.getPara().getProps());
					}
				}
			}

			// the styles in the import are different, so fixup these paragraphs this way (slower)
			if (!fullCompare) {
				ElementChar lastChars = null;
				String lastStyle = null;
				ElementCursor tit = new ElementCursor(document.getBody(), cont);
				// Char props mapped for a paragraph's style also apply to every following char,
				// until the next paragraph resets lastChars.
				while (tit.hasNext()) {
					Element elem = tit.next();
					if (elem instanceof ElementPara) {
						ElementPara para = (ElementPara) elem;
						lastChars = (ElementChar) charpropsMap.get(para.getProps().getStyle().getValue());
						ElementParaProps props = (ElementParaProps) parapropsMap.get(para.getProps().getStyle().getValue());
						if (props == null)
							continue;
						if (keepDifferences) {
							para.getProps().assign(props, 38);
							if (lastChars != null)
								para.getProps().getrPr().assign(lastChars, 38);
						} else {
							para.getProps().assign(props, 30);
							if (lastChars != null)
								para.getProps().getrPr().assign(lastChars, 30);
						}
					} else if ((lastChars != null) && (elem instanceof ElementChar)) {
						ElementChar chr = (ElementChar) elem;
						if (keepDifferences)
							chr.assign(lastChars, 38);
						else
							chr.assign(lastChars, 30);
					}
				}
			}

			// Imported pictures are appended after the existing ones, so every imported reference
			// is offset by the old count. For example, with 4 existing pictures, imported picture
			// 0 becomes 4. Embeds and chart drawings use the same scheme.
			int addedPictures = docHeader.getNumPictures(); // the pictures we already have; the imported ones are added after them.
			for (int ii = 0; ii < document.getHeader().getNumPictures(); ii++) {
				DocHeader.PictData pict = new DocHeader.PictData(document.getHeader().getPicture(ii));
				docHeader.addPicture(pict);
			}
			docHeader.normalizePictureCache();

			int addedEmbeds = docHeader.getNumEmbeds(); // the embeds we already have; the imported ones are added after them.
			for (Iterator it = document.getHeader().iteratorEmbed(); it.hasNext(); ) {
				DocHeader.EmbedData embed = (DocHeader.EmbedData) it.next();
				docHeader.addEmbed(embed);
			}
			docHeader.normalizeEmbedCache();

			// copy the chart xml files of the template into the output header
			Map chartXmls = document.getHeader().getChartRelFiles();
			if (chartXmls != null) {
				for (Iterator iterator1 = chartXmls.entrySet().iterator(); iterator1.hasNext(); ) {
					Map.Entry entry = (Map.Entry) iterator1.next();
					docHeader.addChartRelFile((String) entry.getKey(), (byte[]) entry.getValue());
				}
			}

			int addedDrawings = docHeader.getNumChartDrawings(); // the chart drawings we already have; the imported ones are added after them.
			for (int ii = 0; ii < document.getHeader().getNumChartDrawings(); ii++) {
				docHeader.addChartDrawing(document.getHeader().getChartDrawing(ii).data);
			}


			// we need to map the new fonts onto the existing ones.
			DocumentUtils.mergeFonts(document.getHeader(), docHeader);

			// preparation for the styles
			// Get the new ListId's
			Map oldLists = DocumentUtils.mapListIds(document.getHeader(), docHeader);

			// Get the new style ids.
			Map styleTemp = DocumentUtils.mapStyles(document.getHeader(), oldLists, docHeader);

	        //check if the default paragraph style got replaced
			ParaStyle itemstyle = document.getHeader().getDefStyle(1);
			// The template's default paragraph style is looked up by name in the style map, and
			// its new id is marked used.
			if(itemstyle != null){
				String newID = (String)styleTemp.get(itemstyle.getName());
				if(newID !=null)
					docHeader.getStyle(newID).setUsed(true);
			}

			DocumentUtils.applyFontUsage(document, 0, docHeader);
			DocumentUtils.applyFontUsage(document, 3, docHeader);
			DocumentUtils.applyFontUsage(document, 2, docHeader);
			DocumentUtils.applyFontUsage(document, 0, docHeader);
			DocumentUtils.applyFontUsage(document, 1, docHeader);

			// This frame is popped at line 811. The import-start marker and import stack are
			// paired with the end at line 813, and both happen only when templateName is non-null.
			datasourceStart.pushFrame(true);

			// At a nested import level, the outer level's children list is saved and a fresh one
			// is started. At line 802 the fresh list is attached to the last ImportInfo of the
			// outer list, which then becomes current again.
			if (currentChildren != null) {
				savedChildren.add(currentChildren);
				currentChildren = new ArrayList();
			}

			boolean inTemplateSection = true;
			int headerInd = -1;
			int baseTableLevel = 0;
			if (elementStack.hasTable()) {
				// if the current document has table(s) in it, then map the new tables to after the existing ones.
				baseTableLevel = elementStack.nearestTable().getLevel();
			}

			// first off, update the level tags and other element specific tweaks.
			ElementCursor ti2 = new ElementCursor(document.getBody(), cont);
			// The first pass adjusts the imported elements before any is added: tag levels by
			// levelOffset, table levels past the nearest enclosing table, style and list ids
			// through the maps, and picture, embed and drawing indexes by the counts taken above.
			while (ti2.hasNext()) {
				Element elem2 = ti2.next();
				BaseTag tag = (elem2 instanceof BaseTag) ? (BaseTag) elem2 : null;
				if (elem2 instanceof Tagged) {
					tag = ((Tagged) elem2).getTag();
				}
				if (tag != null)
					tag.setLevel(tag.getLevel() + levelOffset);
				switch (elem2.getType()) {
					case 3: {
						// mark the font of the characters as used
						ElementChar chr = (ElementChar) elem2;
						FontAttributes font = docHeader.getFont(chr.getFont().getAscii().getValue());
						if (font != null)
							font.setBothUsed(true);
						break;
					}

					case 6: {
						// we need to rebuild the style based on the new styleTemp
						((ElementPara) elem2).getProps().setHeader(docHeader);
						String strStyle = (String) styleTemp.get(((ElementPara) elem2).getProps().getStyle().getValue());
						if (strStyle != null) {
							((ElementPara) elem2).getProps().setStyle(strStyle);
							docHeader.getStyle(strStyle).setUsed(true);
						}
						// remap the list
						Integer bb = (Integer) oldLists.get(new Integer(((ElementPara) elem2).getListIndex().getValue()));
						if (bb != null)
							((ElementPara) elem2).getListIndex().setValue(bb);
						break;
					}

					case 7:
						// Pictures inside a header slot taken from the output section are left
						// with their indexes. Every other picture is shifted past the pictures the
						// output already had. Its rId is cleared, so only the shifted index
						// carries over. headerInd must stay in 0..7 to index keepHeader.
						if (!inTemplateSection || (headerInd == -1) || !keepHeader[headerInd]) {
							ElementPict pict = (ElementPict) elem2;
							pict.setImageIndex(pict.getImageIndex() + addedPictures);
							pict.setNum(pict.getNum() + addedPictures);
							pict.set_rId(null);
						}
						break;

					case 15: {
						ElementTable table = (ElementTable) elem2;
						table.setLevel(table.getLevel() + baseTableLevel);
						break;
					}

					case 32:
						((ElementChart) elem2).offsetReferencedPicInds(addedPictures);
						((ElementChart) elem2).offsetReferencedDrawingInd(addedDrawings);
						break;

					case 38:
						((ElementChartNative) elem2).offsetReferencedPicInds(addedPictures);
						((ElementChartNative) elem2).offsetReferencedDrawingInd(addedDrawings);
						break;

					case 45: {
						ElementObject objemb = (ElementObject) elem2;
						objemb.setEmbedIndex(objemb.getEmbedIndex() + addedEmbeds);
						objemb.setImageIndex(objemb.getImageIndex() + addedPictures);
						objemb.set_rId(null);
						objemb.set_rIdObject(null);
						break;
					}
					case 21:
						headerInd = ((ElementHeader) elem2).getHeaderInd();
						break;

					case 22:
						headerInd = -1;
						break;

					case 20:
						// The flag is true only while inside the import's first section (same
						// reference id as firstCont). Only there can header slots have been
						// replaced.
						inTemplateSection = (firstCont != null) && (firstCont.getReferenceId() == elem2.getReferenceId());
						break;
				}
			}

			// we will have to adjust the ID if we have a container
			int baseDepth = elementStack.depth();
			ElementPara lastPara = null;
			ElementChar lastChars = null;
			// Inside a container, the last paragraph of the enclosing list and its first char are
			// remembered. If the import closes that container, they are used at line 780 to reopen
			// it.
			if (baseDepth > 1) {
				// we are actually building off the container/table we are in, so we have to include it.
				ListIterator iter2 = elementStack.listAt(baseDepth - 2).listIterator(elementStack.listAt(baseDepth - 2).size());
				while (iter2.hasPrevious()) {
					Element elem2 = (Element) iter2.previous();
					if (elem2 instanceof ElementPara) {
						lastPara = (ElementPara) elem2;
						for (Iterator iter3 = lastPara.getElementBody().iterator(); iter3.hasNext();) {
							elem2 = (Element) iter3.next();
							if (elem2 instanceof ElementChar) {
								lastChars = (ElementChar) elem2;
								break;
							}
							Checks.unexpected();
						}
						break;
					}
					Checks.verify((elem2 instanceof ElementContainer) && (((ElementContainer) elem2).getElementBody().size() > 0));
					if (!(elem2 instanceof ElementImportStart))
						break;
				}
			}

			if (document.getBody().size() > 0) {
				Element head = document.getBody().getHead();
				// If the import starts with a block-level element, the current paragraph is ended
				// first. A content control is not expected to be the current container here.
				if (!(head instanceof ElementBlock) && !(head instanceof ElementChar) && !(head instanceof ElementLink) && !(head instanceof ElementLinkEnd) && !(head instanceof ElementMark) && !(head instanceof ElementMarkEnd)
						&& !(head instanceof ElementTab) && !(head instanceof ElementText) && !(head instanceof FormFieldMarker)) {
					// the import does not begin inline, so end the paragraph we are in
					Element curCont = (Element) elementStack.currentContainer();
					if (curCont instanceof ElementPara) {
						Element elemEnd = ((ElementPara) curCont).createElementEnd();
						elementStack.addElement(elemEnd);
					} else
						Checks.verify(!(curCont instanceof ElementContentControl));
				}
			} else {
				// empty document
				Checks.unexpected();
			}

			// now loop through and actually add the elements.
			boolean paraDone = false;
			boolean ignoreBs = false;
			ElementCursor ti = new ElementCursor(document.getBody());
			// visit may hand back a different cursor, so ti is reassigned and checked for null.
			while ((ti != null) && ti.hasNext()) {
				Element elem = ti.next();

				// now there is an oddity here when we are pasting into a worksheet.
				if (elem instanceof ElementWorksheet) {
					//skip everything until we get into a table
					ignoreBs = ((ElementWorksheet) elem).getName().startsWith("WR_DATA");
					while (ti.hasNext()) {
						elem = ti.next();
						if (elem instanceof ElementTable)
							break;
					}
					if (!ti.hasNext()) {
						Checks.unexpected();
						break;
					}
				}
				if (ignoreBs)
					continue;

				// A table with zero rows is skipped together with its contents. The depth counter
				// handles nested tables, so the skip ends at the matching ElementTableEnd.
				if ((elem instanceof ElementTable) && (((ElementTable) elem).getNumRows() == 0)) {
					// empty tables are skipped, with everything up to their end.
					int depth = 1;
					while ((depth > 0) && ti.hasNext()) {
						elem = ti.next();
						if (elem instanceof ElementTable)
							depth++;
						else if (elem instanceof ElementTableEnd)
							depth--;
					}
					continue;
				}

				// never import form field markers.
				if (!(elem instanceof FormFieldMarker))
					ti = visit(elem, ti, 0);

				if (elem instanceof ElementPara)
					paraDone = true;
			}

			ElementSection endCont = null;
			if ((sectionBreakAfter != 0) || (columnBreakAfter != 0)) {
				// The trailing break reuses the section in effect before the import, so the output
				// continues with its original layout.
				endCont = (ElementSection) startSection.dup(false);
				endCont.setPageBreak(sectionBreakAfter != 0 ? 1 : 0);
			}

			if ((endCont == null) && document.getHeader().isWordTemplate() && (templateSection.getColumns().getNumColumns() != startSection.getColumns().getNumColumns())) {
				// change in columns, we need to set the section break attributes.
				((ElementSection) startSection.dup(false)).adjustForImport(document.getHeader().getSection());
				endCont = (ElementSection) startSection.dup(false);
				endCont.removeAllHeaders();
			}

			if (endCont != null) {
				ElementList endBody = new ElementList();
				// If the import produced no paragraph, an empty paragraph and char are visited
				// first, so the closing section follows a paragraph.
				if (!paraDone) {
					ElementPara ep = new ElementPara(datasourceStart.currentFrame().currentTag(), true);
					visit(ep, new ElementCursor(endBody), 0);
					visit(new ElementChar(ep), new ElementCursor(endBody), 0);
				}
				visit(endCont, new ElementCursor(endBody), 0);
			}

			if (sectionReplaced)
				docHeader.getSection().assign(document.getHeader().getSection(), true);

			// The import closed the enclosing container. With trimming on and a paragraph current,
			// that paragraph is pushed back. Otherwise a duplicate of the remembered paragraph and
			// its char reopen it. In every other case the depth must be unchanged.
			if ((elementStack.depth() < baseDepth) && (lastPara != null)) {
				Element lastPara2;
				boolean clearLeadingWhiteSpace;
				if (trimMode == 0) {
					lastPara2 = null;
					clearLeadingWhiteSpace = false;
				} else {
					lastPara2 = elementStack.currentElement();
					clearLeadingWhiteSpace = lastPara2 instanceof ElementPara;
				}

				if (clearLeadingWhiteSpace)
					elementStack.pushElement(lastPara2);
				else {
					// continue with the LAST paragraph
					elementStack.addElement(lastPara.duplicate(3, 0));
					if (lastChars != null)
						elementStack.addElement(lastChars.duplicate(3, 0));
				}
			} else
				AssertException._assert(elementStack.depth() == baseDepth);

			if (savedChildren.size() > 0) {
				List last = (List) savedChildren.remove(savedChildren.size() - 1);
				((ImportInfo) last.get(last.size() - 1)).addChildren(currentChildren);
				currentChildren = last;
			}

			if (logger.isDebugEnabled() && (templateName != null))
				logger.debug("Completed template " + templateName);

			datasourceStart.popFrame();

			if (templateName != null) {
				elementStack.addElement(new ElementImportEnd());
				documentPosition.popImportStack();
			}

			// The whole output is validated after every import.
			DocumentValidator.validate(outDocument);

			return iterator;
		} catch (TagException e) {
			logger.warn("processRtfInclude", e);
			throw e;
		}
	}

}
