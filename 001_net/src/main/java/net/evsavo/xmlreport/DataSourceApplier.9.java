package net.evsavo.xmlreport;
import support.ElementBuilder;
import support.DataSourceTree;
import support.ImportMerger;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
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
import net.evsavo.document.Body;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementTable2;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.TagHolder;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaCopy;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementStandalone;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

public class DataSourceApplier  implements TagVisitor
{

    private DataSourceTree dataSourceTree;

    private ProcessReport rpt;

    private Locale locale;

    private Document sourceDocument;

    private DocHeader docHeader;

	private ElementTable2 elementTable2;

	private int levelOffset = 0;

	private DebugCommand debugCommand;

	private EvsavoDocument bodyDocument;

	private static boolean importInheritOurSection;

	private static boolean importInheritStyle;

	private BaseTag sourceTag;

	private static Logger log;

	private ElementSection appendSection;

	private DocumentPosition position = basePosition;

	private List currentImports;

	private List importStack = new ArrayList<>();

	private ElementBuilder elementBuilder = new ElementBuilder();

	private static String[] data;

	/**
	 * Loads the template in is, merges its header tables (pictures, embeds, chart parts, lists,
	 * styles) into docHeader, and visits its body into elementTable2 at the caller's position.
	 * Returns the caller's iterator, which a break before the import may replace.
	 */
	private BodyIterator processRtfInclude(BodyIterator bit, String fname, InputStream is, int paraFlags,
	                                       String importattrs, String baseDirPath, boolean firstParaMatch,
	                                       String prevDataSourceName)
			throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException
	{
		if (log.isDebugEnabled() && (fname != null))
			log.debug("Importing template " + fname);
		Document doc;
		try {
			// Debug names are fetched only when a debug handler is present.
			String[] emptyNS = ((rpt.getDebugHandler() == null) ? null : getDebugNames(true));
			doc = rpt.loadTemplate(is, 0, docHeader, elementTable2, true, baseDirPath, emptyNS);
			doc.updateCells(locale, false);
		} catch (IOException e) {
			log.warn("processRtfInclude", e);
			throw new TagException(6, e.getMessage(), sourceTag);
		}

		if (log.isDebugEnabled() && (fname != null))
			log.debug("Processing template " + fname);

		try {
			if (fname != null) {
				ElementImportStart el1 = new ElementImportStart(fname);
				position.pushImportStack(el1);
				elementTable2.add(el1);
			}

			// Under a debugger, the import's body is appended to the debug document, and an
			// execute value of 0 aborts with a DebugException.
			if (rpt.getDebugHandler() != null) {
				bodyDocument.getBody().addAll(new EvsavoDocument(doc).getBody());
				String[] emptyNS = getDebugNames(true);
				debugCommand = rpt.getDebugHandler().datasourceStart(null,
						dataSourceTree.findDataSource(prevDataSourceName).getDatasourceState(dataSourceTree.getContext()),
						emptyNS, bodyDocument, new EvsavoDocument(sourceDocument));
				if (debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}

			ElementSection elSection1 = appendSection;
			boolean keepcurrent = false;
			boolean breakbefore = false;
			boolean breakafter = false;
			boolean before = false;
			boolean after = false;
			boolean firstdifferent = false;
			int pageType = 1;
			// Attributes are separated by semicolons, and any unknown token throws. For example,
			// "before-page;odd" gives a page break before with pageType 3.
			if ((importattrs != null) && (importattrs.length() > 0)) {
				// Break attributes are allowed only for an import placed in a base-level
				// paragraph.
				if (!bit.isBaseLevel())
					throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", sourceTag);
				StringTokenizer stok = new StringTokenizer(importattrs, ";", false);
				while (stok.hasMoreTokens()) {
					String attr = stok.nextToken();
					if (attr.equals("before-inline")) {
						before = true;
					} else if (attr.equals("after-inline")) {
						after = true;
					} else if (attr.equals("before-page")) {
						breakbefore = true;
					} else if (attr.equals("after-page")) {
						breakafter = true;
					} else if (attr.equals("distinct")) {
						firstdifferent = true;
					} else if (attr.equals("page")) {
						pageType = 1;
					} else if (attr.equals("odd")) {
						pageType = 3;
					} else if (attr.equals("even")) {
						pageType = 2;
					} else
						throw new TagException(10, "Illegal break attribute(s) in " + importattrs, sourceTag);
				}
				// "distinct" forces page breaks on both sides, and a page break on a side
				// overrides the inline break on that side.
				if (firstdifferent) {
					breakafter = breakbefore = true;
				}
				if (breakbefore)
					before = false;
				if (breakafter)
					after = false;
			}

			// Captured before the import changes the open paragraph. After the import, the
			// caller's paragraph and first run are reopened from these duplicates.
			ElementPara prevpara = (elementTable2.getOpenPara() instanceof ElementPara)
			        ? (ElementPara) elementTable2.getOpenPara() : null;
			// only use the first element in prevpara.
			ElementChar prevchar = ((prevpara == null) || (prevpara.getElementBody().size() == 0)
			        || !(prevpara.getElementBody().getFirstElement() instanceof ElementChar)) ? null
			        : (ElementChar) prevpara.getElementBody().getFirstElement();
			if (firstdifferent) { // if the paragraph we are on is empty, append import to it too
				// to do this, skip over elements with it to the nearest P. Skip everything part of elment import.
				Body body = (elementTable2.getOpenPara() == null) ? elementTable2.getCurrentBody()
				        : elementTable2.getBody(elementTable2.getDepth() - 2);
				ElementSection elSection = null;
				ElementPara elPara1 = null;
				Element el1;
				int importInd = -1;
				boolean start = false;
				// Walks backwards from the end of the body and skips import markers. It stops at
				// the first non-empty paragraph, at a second paragraph, or at any other element,
				// and remembers a preceding section.
				for (ListIterator iter = body.listIterator(body.size()); iter.hasPrevious();) {
					el1 = (Element) iter.previous();
					if ((el1 instanceof ElementImportStart) || (el1 instanceof ElementImportEnd))
						continue;
					if (el1 instanceof ElementPara) {
						if (elPara1 != null)
							break;
						if (!((ElementPara) el1).isEmptyOrImports()) {
							Checks.mark();
							break;
						}
						elPara1 = (ElementPara) el1;
						// After previous(), nextIndex() is the empty paragraph's own index. Import
						// markers inserted there land ahead of it in order, so they survive its
						// removal below.
						importInd = iter.nextIndex();
						start = (!iter.hasPrevious());

						continue;
					}
					if (el1 instanceof ElementSection) {
						elSection = (ElementSection) el1;
					}
					break;
				}
				if ((elSection != null) || start || (elPara1 != null)) {
					if (elPara1 != null) {
						for (Element el1a : (Iterable<Element>) elPara1.getElementBody()) {
							if ((el1a instanceof ElementImportStart) || (el1a instanceof ElementImportEnd))
								body.add(importInd++, el1a);
						}
					}
					if (elSection != null)
						body.removeElement(elSection);
					if (elPara1 != null) {
						if ((elementTable2.getOpenPara() == null) ||
								(((Element)elementTable2.getOpenPara()).getReferenceId() != elPara1.getReferenceId())) {
							Checks.mark();
						} else
							elementTable2.clearOpenPara();
						body.removeElement(elPara1);
					} else
						Checks.mark();
					// The empty paragraph was the very first element, so no page break is needed.
					// The import's own section is applied to our header afterwards (see
					// keepcurrent).
					if (start) {
						breakbefore = false;
						keepcurrent = true;
					}
				}
			}

			ElementSection elSection1a = null;
			if (breakbefore || before) {
				if (elementTable2.getOpenPara() != null)
					elementTable2.clearOpenPara();

				elSection1a = new ElementSection(doc.getHeader().getSection(), true);
				elSection1a.setPageBreak(breakbefore ? pageType : 0);
				bit = visit(elSection1a, bit, 0);
				for (BodyIterator bit2 = new BodyIterator(new Body(), elSection1a);
					 (bit2 != null) && (bit2.hasNext()); ) {
					Element el1b = bit2.next();
					bit2 = visit(el1b, bit2, 0);
				}
			}

			// One slot per header/footer index 0 to 7. A slot is set when that header of the
			// import's first section was replaced by ours.
			boolean[] copied = new boolean[8];

			// with no break before the import, copy our headers/footers into the first section of the import
			ElementSection firstSection = null;
			// Header/footer inheritance applies only when no section is inserted before the
			// import. Headers flagged first are left unchanged.
			if (!breakbefore && !before) {
				for (Element el : (Iterable<Element>) doc.getBody()) {
					if (el instanceof ElementSection) {
						firstSection = (ElementSection) el;
						break;
					}
				}
				if (firstSection != null) {
					for (int ctr = 0; ctr < 8; ctr++) {
						PageHeader head = firstSection.getHeader(ctr);
						if (!head.isFirst()) {
							if (importInheritOurSection) {
								copied[ctr] = true;
								head.assign(appendSection.getHeader(ctr));
							} else
								Checks.mark();
							head.setFirst(false);
						}
					}
				}
			}

			// paraFlags 1 strips one leading empty paragraph, 2 strips all leading and trailing
			// ones (trailing not for template format 3), and any other non-zero value strips all
			// leading ones.
			if (paraFlags != 0) {
				Body body = doc.getBody();

				// first skip all unknown elements
				while (body.getFirstElement() instanceof ElementUnknown)
					body.removeFirstElement();
				// skip empty paragraphs at start and, when stripping both, at end.
				boolean fromStart = false;
				while ((body.size() > 0) && (body.getFirstElement() instanceof ElementPara)
						&& ((ElementPara) body.getFirstElement()).isEmpty()) {
					body.removeFirstElement(); //skip it
					fromStart = true;
					if (paraFlags == 1) {
						Checks.mark();
						break;
					}
				}

				if ((paraFlags == 2) && (doc.getHeader().getTemplateFormat() != 3)) {
					while (( body.size() > 0) &&
							(body.getLastElement() instanceof ElementPara) &&
							((ElementPara) body.getLastElement()).isEmpty())
						body.removeLastElement();   // also skip
				}
				// When the import starts with a table, the caller's open paragraph is dropped, but
				// only if it holds nothing but runs and import starts. The import starts are
				// re-added in their original order.
				if (((paraFlags == 2) || !fromStart) && (elementTable2.getOpenPara() instanceof ElementPara)) {
					ElementPara prevPara = (ElementPara) elementTable2.getOpenPara();
					if (( body.size() > 0) &&
							(body.getFirstElement() instanceof ElementPara))
						body.set(0, new ElementParaCopy((ElementPara) body.getFirstElement())); //  keep the original paraprops
					else if (( body.size() > 0) &&
							(body.getFirstElement() instanceof ElementTable)) {
						LinkedList<Element> newVals = new LinkedList<Element>();
						boolean goodId = true;
						for (ListIterator iter = prevPara.getElementBody().listIterator(prevPara.getElementBody().size()); iter.hasPrevious();) {
							Element el1 = (Element) iter.previous();
							if (el1 instanceof ElementChar)
								continue;
							else if (el1 instanceof ElementImportStart)
								newVals.add(0, el1);
							else {
								goodId = false;
								Checks.mark();
								break;
							}
						}
						if (goodId) {
							elementTable2.clearOpenPara(); // replace lost para
							elementTable2.removeLast();
							elementTable2.addElements(newVals);
						} else
							Checks.mark();
					}
				}
			}

			// Gives the import's first paragraph and its first run the formatting of our last
			// paragraph and run.
			if (firstParaMatch && (doc.getBody().getFirstElement() instanceof ElementPara)) {
				ElementPara src2 = ImportMerger.findLastPara(elementTable2);
				if (src2 != null) {
					ElementPara dst = (ElementPara) doc.getBody().getFirstElement();
					dst.assign(src2, 47);
					if ((dst.getElementBody().size() > 0) &&
							(dst.getElementBody().getFirstElement() instanceof ElementChar)) {
						ElementChar src2Char = ImportMerger.findLastChar(elementTable2);
						if (src2Char != null) {
							((ElementChar) dst.getElementBody().getFirstElement()).assign(src2Char, 47);
						}
					}
				}
			}

			// Imported styles missing from our table are flattened into themselves (basedOn chain,
			// then document defaults) only when importInheritStyle is set. Any style that differs
			// from ours triggers the per-element pass below.
			boolean stylediff = false;
			for (ParaStyle styleim : (Collection<ParaStyle>) doc.getHeader().styleCollection()) {
				ParaStyle styleUs = docHeader.getStyle(styleim.getId());
				if (styleUs == null) {
					if (!importInheritStyle)
						continue;
					// add the actual info in (don't save anything to style table)
					ParaStyle styleTbl = doc.getHeader().getStyle(styleim.getBasedOn().getValue());
					while (styleTbl != null) {
						styleim.getChar().assign(styleTbl.getChar(), 70);
						styleim.getPara().getProps().assign(styleTbl.getPara().getProps(), 70);
						styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
					}

					styleim.getChar().assign(doc.getHeader().getCharProps(), 70);
					styleim.getPara().getProps().assign(doc.getHeader().getParaProps().getProps(), 70);
					continue;
				}

				// now see if they match.
				if (styleim.equals(styleUs))
					continue;

				stylediff = true;
			}
			// The assign masks differ by importInheritStyle: 70 when inheriting, 30 otherwise.
			if (stylediff) {
				int useThem = 30;
				if (importInheritStyle) {
					useThem = 70;
				}
				// In imported document, first apply the style hierarchy, then overlay the doc's defaults.
				Body body = doc.getBody();
				// Order is own style chain, then the parent paragraph's chain, then document
				// defaults.
				for (BodyIterator bit2 = new BodyIterator(body, elSection1a); bit2.hasNext();) {
					Element el1c = bit2.next();
					if (el1c instanceof ElementPara) {
						ElementPara para1 = (ElementPara) el1c;

						ParaStyle styleTbl = doc.getHeader().getStyle(para1.getProps().getStyle().getValue());
						// Need to add all styles in the hierarchy.
						while (styleTbl != null) {
							para1.getProps().assign(styleTbl.getPara().getProps(), useThem);
							para1.getProps().getrPr().assign(styleTbl.getChar(), useThem);
							styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
						}

						if (bit2.hasParentPara()) {
							styleTbl = doc.getHeader().getStyle(bit2.getParentPara().getProps().getStyle().getValue());
							// Need to add all styles in the hierarchy.
							while (styleTbl != null) {
								para1.getProps().assign(styleTbl.getPara().getProps(), useThem);
								para1.getProps().getrPr().assign(styleTbl.getChar(), useThem);
								styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
							}
						}

						// document defaults
						para1.getProps().assign(doc.getHeader().getParaProps().getProps(), useThem);
						para1.getProps().getrPr().assign(doc.getHeader().getCharProps(), useThem);
						continue;
					}
					if (el1c instanceof ElementChar) {
						ElementChar chel = (ElementChar) el1c;
						if (!chel.getStyle().isSet())
							continue; // no style for this run;
						ParaStyle styleTbl = doc.getHeader().getStyle(chel.getStyle().getValue());
						// Need to add all styles in the hierarchy.
						while (styleTbl != null) {
							chel.assign(styleTbl.getChar(), useThem);
							styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
						}

						if (bit2.hasParentPara()) {
							styleTbl = doc.getHeader().getStyle(bit2.getParentPara().getProps().getStyle().getValue());
							// Need to add all styles in the hierarchy.
							while (styleTbl != null) {
								chel.assign(styleTbl.getChar(), useThem);
								styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
							}
						}

						// document defaults
						chel.assign(doc.getHeader().getCharProps(), useThem);
					}
				}
			}

			// pictures of the import are appended to ours; their indexes are shifted by picOffset below
			int picOffset = docHeader.getNumPictures();
			for (int i = 0; i < doc.getHeader().getNumPictures(); i++) {
				DocHeader.PictData pdat = new DocHeader.PictData(doc.getHeader().getPicture(i));
				docHeader.addPicture(pdat);
			}
			docHeader.normalizePictureCache(); // in case we added duplicates - combine

			// embedded objects, same as pictures
			int embedOffset = docHeader.getNumEmbeds();
			for (Iterator<DocHeader.EmbedData> iter = doc.getHeader().iteratorEmbed(); iter.hasNext();) {
				DocHeader.EmbedData embed = iter.next();
				docHeader.addEmbed(embed);
			}
			docHeader.normalizeEmbedCache(); // in case we added duplicates - combine

			//finally need to add in all the chart relationships.
			Map<String, byte[]> relFiles = doc.getHeader().getChartRelFiles();
			if (relFiles != null) {
				for (Map.Entry<String,byte[]> rels : relFiles.entrySet()) {
					docHeader.addChartRelFile(rels.getKey(), rels.getValue());
				}
			}

			// Chart object modifications
			int chartDrawingLocalBaseInd = docHeader.getNumChartDrawings();
			int outData = doc.getHeader().getNumChartDrawings();
			for (int i = 0; i < outData; i++) {
				docHeader.addChartDrawing(doc.getHeader().getChartDrawing(i).data);
			}

			ImportMerger.mergeListOverrides(doc.getHeader(), docHeader);

			//Assign ids for lists
			Map<Integer, Integer> listIds = ImportMerger.mergeLists(doc.getHeader(), docHeader);

			//Now for styles
			Map<String, String> styleIds = ImportMerger.mergeStyles(doc.getHeader(), listIds, docHeader);

			// if there's a default paragraph style, i want to make sure that we keep it
			ParaStyle defStyle = doc.getHeader().getDefStyle(1);
			if (defStyle != null) {
				String useid = styleIds.get(defStyle.getName());
				if (useid != null) {
					ParaStyle oldStyle = docHeader.getStyle(useid);
					oldStyle.setUsed(true);
				}
			}

			ImportMerger.mergeIds(doc, 0, docHeader);
			ImportMerger.mergeIds(doc, 3, docHeader);
			ImportMerger.mergeIds(doc, 2, docHeader);
			ImportMerger.mergeIds(doc, 0, docHeader);
			ImportMerger.mergeIds(doc, 1, docHeader);

			elementBuilder.begin(true);

			// Nested imports: the caller's list is saved and a fresh one collects this import's
			// children. They are attached to the caller's last ImportInfo further below.
			if (currentImports != null) {
				importStack.add(currentImports);
				currentImports = new ArrayList<ImportInfo>();
			}

			boolean inMainSection = true;
			int curHeaderFooter = -1;
			int levelOffset2 = elementTable2.isInTable() ?
					elementTable2.getCurrentTable().getLevel() : 0;

			BodyIterator bitDoc = new BodyIterator(doc.getBody(), elSection1a);

			while (bitDoc.hasNext()) {
				Element el1b = bitDoc.next();
				BaseTag tag = (el1b instanceof BaseTag) ? (BaseTag) el1b : null;
				if (el1b instanceof TagHolder)
					tag = ((TagHolder) el1b).getTag();
				// Tags are nested one level deeper for each enclosing import.
				if (tag != null)
					tag.setLevel(tag.getLevel() + levelOffset); // increase level by 1 for each Import we are now in.

				switch (el1b.getType()) {
				case 3: {
					ElementChar chel = (ElementChar) el1b;
					FontAttributes attr = docHeader.getFont(chel.getFont().getAscii().getValue());
					if (attr != null)
						attr.setBothUsed(true);
					break;
				}
				case 6: {
					((ElementPara) el1b).getProps().setHeader(docHeader);
					// see if the styleID has to be changed.
					String id2 = styleIds.get(((ElementPara) el1b).getProps().getStyle().getValue());
					if (id2 != null) {
						((ElementPara) el1b).getProps().setStyle(id2);
						ParaStyle oldStyle = docHeader.getStyle(id2);
						oldStyle.setUsed(true);
					}
					// see if the listIndex has to be changed.
					Integer id4 = listIds.get(((ElementPara) el1b).getListIndex().getValue());
					if (id4 != null) {
						((ElementPara) el1b).getListIndex().setValue(id4);
					}
					break;
				}
				case 7:
					// Pictures in a header or footer of the first section that was overwritten
					// with ours keep their index, because they now refer to our pictures. Every
					// other picture is shifted past ours, and its rId is cleared.
					if (!inMainSection || (curHeaderFooter == -1) || !copied[curHeaderFooter]) {  // not header/footer we aren't using!
						ElementPict picel = (ElementPict) el1b;
						picel.setImageIndex(picel.getImageIndex() + picOffset); //adjust to next in list
						picel.setNum(picel.getNum() + picOffset); //adjust to next in list
						picel.set_rId(null);
					}
					break;
				case 15:
					((ElementTable) el1b).setLevel(((ElementTable) el1b).getLevel() + levelOffset2);
					break;
				case 20:
					// True only while inside the import's first section, the one whose headers may
					// have been copied.
					inMainSection = (firstSection != null) && (firstSection.getReferenceId() == el1b.getReferenceId());
					break;
				case 21:
					curHeaderFooter = ((ElementHeader) el1b).getHeaderInd();
					break;
				case 22:
					curHeaderFooter = -1;
					break;
				// Chart picture and drawing indexes are shifted by the counts taken before the
				// import's entries were appended.
				case 32:
					((ElementChart) el1b).offsetReferencedPicInds(picOffset);
					((ElementChart) el1b).offsetReferencedDrawingInd(chartDrawingLocalBaseInd);
					break;
				case 38:
					((ElementChartNative) el1b).offsetReferencedPicInds(picOffset);
					((ElementChartNative) el1b).offsetReferencedDrawingInd(chartDrawingLocalBaseInd);
					break;
				case 45:
					ElementObject obj = (ElementObject) el1b;
					// Both the embed index and its preview picture index are shifted, and the rIds
					// are cleared.
					obj.setEmbedIndex(obj.getEmbedIndex() + embedOffset); //adjust to next in list
					obj.setImageIndex(obj.getImageIndex() + picOffset); //adjust to next in list
					obj.set_rId(null);
					obj.set_rIdObject(null);
					break;
				}
			}

			// match the start of the import to whether we are currently in a para
			if (doc.getBody().size() > 0) {
				Element firstElement = doc.getBody().getFirstElement();
				boolean importStartsWithPara =
						!((firstElement instanceof ElementContainer) || (firstElement instanceof ElementTable)
								|| (firstElement instanceof ElementSection))
								|| (firstElement instanceof ElementStandalone);
				boolean documentEndsWithPara = (elementTable2.getOpenPara() instanceof ElementPara);

				if (!importStartsWithPara && documentEndsWithPara) {
					Element lastElement = (Element) elementTable2.getOpenPara();
					if (lastElement instanceof ElementContainer)
						elementTable2.add(((ElementContainer) lastElement).createElementEnd());
					else {
						Checks.mark();
					}
				} else if (importStartsWithPara && !documentEndsWithPara) {
					Checks.mark();
					if (prevpara != null) {
						Checks.mark();
						elementTable2.add(prevpara.duplicate(3, 0));
						if (prevchar != null)
							elementTable2.add(prevchar.duplicate(3, 0));
						else
							Checks.mark();
					} else
						Checks.mark();
				}
			}


			boolean filloutPara = false;
			boolean skipWSXLS = false;
			for (BodyIterator bit3 = new BodyIterator(doc.getBody());
					   (bit3 != null) && bit3.hasNext(); ) {
				Element el1 = bit3.next();
				if (el1 instanceof ElementWorksheet) {
					// A worksheet whose name starts with "WR_DATA" is dropped, and the flag stays
					// set until the next worksheet. Each worksheet is advanced to its first table,
					// so elements between them are not visited.
					skipWSXLS = ((ElementWorksheet) el1).getName().startsWith("WR_DATA");
					while (bit3.hasNext()) {
						el1 = bit3.next();
						if (el1 instanceof ElementTable)
							break;
					}
					if (!bit3.hasNext()) {
						Checks.mark();
						break;
					}
				}

				if (skipWSXLS)
					continue;

				// A table with no rows is skipped along with everything up to its matching end.
				// The counter tracks nesting, so for table, table, end, end the count goes 1, 2,
				// 1, 0 and inner tables are skipped too.
				if ((el1 instanceof ElementTable) && (((ElementTable) el1).getNumRows() == 0)) {// a table with 0 rows gets skipped
					int count = 1;
					while ((count > 0) && bit3.hasNext()) {
						Element el2 = bit3.next();
						if (el2 instanceof ElementTable)
							count++;
						else if (el2 instanceof ElementTableEnd)
							count--;
					}
					continue;
				}

				// Standalone elements are output only for template format 3 when the open
				// paragraph is empty. That empty paragraph is removed first, and in every other
				// case they are dropped.
				if (!(el1 instanceof ElementStandalone))
					bit3 = visit(el1, bit3, 0);
				else if ((doc.getHeader().getTemplateFormat() == 3) &&
						(elementTable2.getOpenPara() instanceof ElementPara) &&
						((ElementPara) elementTable2.getOpenPara()).isEmpty()) {
					elementTable2.clearOpenPara();
					elementTable2.removeLast();
					bit3 = visit(el1, bit3, 0);
				}

				if (el1 instanceof ElementPara)
					filloutPara = true;
			}

			ElementSection elSection3 = null;
			if (breakafter || after) {
				elSection3 = elSection1.duplicate(3, 3);
				elSection3.setPageBreak(breakafter ? pageType : 0);
			}
			// A Word template whose section column count differs from ours gets a trailing section
			// without headers, even with no break requested.
			if ((elSection3 == null) && doc.getHeader().isWordTemplate()  &&
				   (appendSection.getColumns().getNumColumns() != elSection1.getColumns().getNumColumns())) {
				Checks.mark();
				elSection1.duplicate(3, 3).adjustForImport(doc.getHeader().getSection());
				Checks.mark();
				elSection3 = elSection1.duplicate(3, 3);
				elSection3.removeAllHeaders();
			}
			// A section after the import is emitted only in the main body.
			if ((elSection3 != null) && bit.isMainBody()) {
				Body body2 = new Body();
				// If the import produced no paragraph, an empty paragraph and run are emitted
				// before the section.
				if (!filloutPara) {
					Checks.mark();
					ElementPara para1 = new ElementPara(elementBuilder.getCurrent().getPara(), true);
					visit(para1, new BodyIterator(body2), 0);
					ElementChar chel1 = new ElementChar(para1);
					visit(chel1, new BodyIterator(body2), 0);
				}
				visit(elSection3, new BodyIterator(body2), 0);
				for (BodyIterator bit2 = new BodyIterator(body2, elSection3); (bit2 != null) && (bit2.hasNext()); ) {
					Element el1b = bit2.next();
					bit2 = visit(el1b, bit2, 0);
				}
			}

			// The import's section is visited, then popped from the output and assigned as our
			// document section.
			if (keepcurrent) {
				ElementSection elSection2 = doc.getHeader().getSection();
				Body body2 = new Body();
				visit(elSection2, new BodyIterator(body2), 0);
				for (BodyIterator bit2 = new BodyIterator(body2, elSection2); (bit2 != null) && (bit2.hasNext()); ) {
					Element el1b = bit2.next();
					bit2 = visit(el1b, bit2, 0);
				}

				docHeader.getSection().assign((ElementSection) elementTable2.getLast(), true);
				elementTable2.removeLast(); // pop this 'import'
			}

			// Balances the import start pushed earlier, for both the element table and the
			// position.
			if (fname != null) {
				elementTable2.add(new ElementImportEnd());
				position.popImportStack();
			}

			// After the import, the caller's paragraph continues, either ended because the next
			// element is its end or reopened from the last element or the saved copies.
			if (!(elementTable2.getOpenPara() instanceof ElementPara)) {
				if (bit.peek() instanceof ElementParaEnd) {
					// if the next item is the end of our paragraph
					elementTable2.endPara(true);
				} else if (prevpara != null) {
					Element scur = null;
					boolean val2 = false;
					// With paraFlags 0, val2 stays false, so fresh duplicates of the caller's
					// paragraph are always added.
					if (paraFlags == 0) {
						Checks.verify((elementTable2.getLast() instanceof ElementPara));
					} else {
						scur = elementTable2.getLast();
						val2 = (scur instanceof ElementPara);
					}
					if (val2)
						elementTable2.reopenPara(scur);
					else {
						elementTable2.add(prevpara.duplicate(3, 0));
						if (prevchar != null) {
							elementTable2.add(prevchar.duplicate(3, 0));
						}
					}
				} else if (prevchar != null) {
					if (elementTable2.getOpenPara() instanceof ElementPara) {
						elementTable2.add(prevchar.duplicate(3, 0));
					}
				}
			}


			// Restores the caller's import list and attaches this import's list as children of its
			// last entry.
			if (importStack.size() > 0) {
				List importList = (List) importStack.remove(importStack.size() - 1);
				ImportInfo info = (ImportInfo) importList.get(importList.size() - 1);
				info.addChildren(currentImports);
				currentImports = importList;
			}
			if (log.isDebugEnabled() && (fname != null))
				log.debug("Completed template " + fname);

			elementBuilder.end();

			// Checks the source document after the import has been applied.
			DocumentValidator.validate(sourceDocument);
			return bit;
		} catch (TagException e) {
			log.warn("processRtfInclude", e);
			throw e;
		}
	}

}
