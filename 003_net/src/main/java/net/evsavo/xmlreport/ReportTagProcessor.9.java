package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.HeaderMerger;
import app.template.TagStack;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TaggedElement;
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
import net.evsavo.document.element.ElementParaMarker;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * Element handler that runs imported templates through the same walker, tag stack and document
 * header as the template that imports them, so imported tags and content merge into one output.
 */
public class ReportTagProcessor implements ElementHandler {

    private static Logger logger;

    private Document targetDocument;
    private DocHeader docHeader;
    private ElementStackWalker elementWalker;

    private ElementSection templateSection;
    private DataSourceStack dataSources;

    private EvsavoDocument debugDocument;
    private DebugCommand debugCommand;

    private ProcessReport processReport;
    private Locale m_locale;

    private List childList;

    // added to the level of each tag that is imported.
    private int levelOffset = 0;

    // saved child lists of the enclosing imports.
    private List childListStack = new ArrayList();

    /**
     * COPY_HEADERS lets the first imported section take the current section's headers.
     * MERGE_STYLE_DIFFS chooses between applying only style differences at priority 70 and
     * applying the original style's props at priority 30.
     */
    private static boolean COPY_HEADERS;
    private static boolean MERGE_STYLE_DIFFS;


    private DocumentPosition position = rootPosition;

    static private int data;


    //**************************************************************************
    //* METHODS
    //**************************************************************************

    /**
     * The TemplateState stack.
     */
    private TagStack tagStack = new TagStack();


    private BaseTag currentTag;


    /**
     * Process an imported template. We parse the file and process it as well.
     */
    private DocumentElementIterator processRtfInclude(DocumentElementIterator curElement, String importFile, InputStream importIS,
                                                      int nParaType, String breaks, String charset,
                                                      boolean bMergeParagraph, String datasourceName)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException {
        // Returns the iterator the caller should continue with; it is replaced only when a
        // before-break section is visited.
        Document importDoc = null;
        if (logger.isDebugEnabled())
            if (importFile != null)
                logger.debug("Importing template " + importFile);
        try {
            // Debug arguments are built only when a debug handler is attached.
            String[] args = processReport.getDebugHandler() != null ? debugArguments(true) : null;
            importDoc = processReport.loadTemplate(importIS, 0, this.docHeader, this.elementWalker, true, charset, args);
            importDoc.updateCells(m_locale, false);
        } catch (IOException e) {
            logger.warn("processRtfInclude", e);
            // Load failures are reported as TagException code 6 against the import tag.
            throw new TagException(6, e.getMessage(), currentTag);
        }

        if (logger.isDebugEnabled())
            if (importFile != null)
                logger.debug("Processing template " + importFile);

        try {
            // Insert comment string indicating insert start.
            if (importFile != null) {
                ElementImportStart ei = new ElementImportStart(importFile);
                // The import stack push is paired with the pop at the end, and both happen only
                // when importFile is non-null.
                this.position.pushImportStack(ei);
                this.elementWalker.add(ei);
            }

            // Notify the debug handler, if there is one.
            if (processReport.getDebugHandler() != null) {
                this.debugDocument.getBody().addAll(new EvsavoDocument(importDoc).getBody());
                String[] args = debugArguments(true);
                debugCommand = processReport.getDebugHandler().datasourceStart(null, this.dataSources.getNode(datasourceName).getDatasourceState(dataSources.getNodes()), args, this.debugDocument, new EvsavoDocument(this.targetDocument));
                // An execute value of 0 from the debugger aborts the import.
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }

            // the section we were in when the import started.
            ElementSection origSection = this.templateSection;

            // break options
            boolean bPageBefore = false;
            boolean bPageAfter = false;
            boolean bInlineBefore = false;
            boolean bInlineAfter = false;
            boolean bDistinct = false;


            // breaks is a ';' separated list such as "before-page;after-inline". Any unknown token
            // throws. Breaks are allowed only when every level of curElement is at its start.
            if ((breaks != null) && (breaks.length() > 0)) {
                if (!curElement.allLevelsAtStart())
                    throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", this.currentTag);
                final StringTokenizer strtok = new StringTokenizer(breaks, ";", false);
                while (strtok.hasMoreTokens()) {
                    final String breakType = strtok.nextToken();
                    if (breakType.equals("before-inline")) bInlineBefore = true;
                    else if (breakType.equals("after-inline")) bInlineAfter = true;
                    else if (breakType.equals("before-page")) bPageBefore = true;
                    else if (breakType.equals("after-page")) bPageAfter = true;
                    else if (breakType.equals("distinct")) bDistinct = true;
                    else throw new TagException(10, "Illegal break attribute(s) in " + breaks, this.currentTag);


                }
                // "distinct" implies a page break on both sides. A page break wins over an inline
                // break on the same side, so "before-inline;before-page" yields only a page break
                // before.
                if (bDistinct) {
                    bPageBefore = true;
                    bPageAfter = true;
                }
                if (bPageBefore)
                    bInlineBefore = false;
                if (bPageAfter)
                    bInlineAfter = false;
            }

            // save current paragraph we are in, we want to duplicate it to finish the paragraph off at the end of
            // the import.
            ElementPara curPara = null;
            // The open paragraph and its first char are kept so an equivalent paragraph can be
            // reopened after the import.
            if (this.elementWalker.topStartElement() instanceof ElementPara)
                curPara = (ElementPara) this.elementWalker.topStartElement();
            ElementChar preC = null;
            if ((curPara != null) && (curPara.getElementBody().size() != 0) && (curPara.getElementBody().getFirstElement() instanceof ElementChar))
                preC = (ElementChar) curPara.getElementBody().getFirstElement();

            ElementSection rootLevel = null;
            boolean copySect = false;
            // Walk backwards over the list holding the open paragraph, skipping import markers.
            // Only a trailing paragraph that is empty or holds only imports is taken; a section
            // directly before it, or at the end, becomes rootLevel. Anything else stops the
            // search.
            if (bDistinct) {
                ElementList list;
                ElementPara tPara = null;
                int postParInd = -1;
                boolean docAtStart = false;
                // With no open start element the top-level list is used; otherwise the list one
                // level down, which contains the open paragraph.
                if (this.elementWalker.topStartElement() == null)
                    list = this.elementWalker.topElements();
                else
                    list = this.elementWalker.elementsAt(this.elementWalker.size() - 2);
                for (ListIterator it = list.listIterator(list.size()); it.hasPrevious();) {
                    Element e = (Element) it.previous();
                    if ((e instanceof ElementImportStart) || (e instanceof ElementImportEnd)) continue;
                    if (e instanceof ElementPara) {

                        if (tPara != null) {
                            break;
                        }

                        if (((ElementPara) e).isEmptyOrImports()) {
                            tPara = (ElementPara) e;
                            // After previous(), nextIndex() is tPara's own index, so the inserts
                            // below place its import markers in front of it, in their original
                            // order.
                            postParInd = it.nextIndex();
                            docAtStart = !it.hasPrevious();
                            continue;
                        }
                        DebugTrace.trace();
                        break;
                    }
                    if (e instanceof ElementSection) {
                        rootLevel = (ElementSection) e;
                    }
                    break;
                }
                if (((rootLevel != null) || docAtStart || (tPara != null))) {
                    if (tPara != null) {
                        for (Iterator ti = tPara.getElementBody().iterator(); ti.hasNext(); ) {
                            Element e = (Element) ti.next();
                            if ((e instanceof ElementImportStart) || (e instanceof ElementImportEnd)) {
                                list.insertElement(postParInd++, e);
                            }
                        }
                    }
                    if (rootLevel != null)
                        list.removeElement(rootLevel);
                    if (tPara != null) {
                        // The empty paragraph is closed in the walker before it is removed from
                        // the list, but only when it is the one still open.
                        if ((this.elementWalker.topStartElement() != null) && (((Element) this.elementWalker.topStartElement()).getReferenceId() == tPara.getReferenceId()))
                            this.elementWalker.popAndMerge();
                        else DebugTrace.trace();
                        list.removeElement(tPara);
                    } else DebugTrace.trace();
                    // Nothing precedes the import, so no page break is needed. Instead the
                    // imported section settings are copied into the header near the end.
                    if (docAtStart) {
                        bPageBefore = false;
                        copySect = true;
                    }
                }
            }

            // Add a section with a page break for the part before the import if there is one.
            ElementSection preIFSect = null;
            // The open paragraph is closed so the new section starts at top level. The section is
            // built from the imported document's section; page break 1 means a page break, 0 means
            // inline.
            if (bPageBefore || bInlineBefore) {
                if (this.elementWalker.topStartElement() != null)
                    this.elementWalker.popAndMerge();
                preIFSect = new ElementSection(importDoc.getHeader().getSection(), true);
                preIFSect.setPageBreak(bPageBefore ? 1 : 0);
                curElement = this.visit(preIFSect, curElement, 0);
                DocumentElementIterator iter = new DocumentElementIterator(new ElementList(), preIFSect);
                // visit may return null, which ends the loop.
                while (iter != null && iter.hasNext())
                    iter = this.visit(iter.next(), iter, 0);
            }

            ElementSection thisSection = null;
            // One flag per header slot (8 slots). A set flag means the slot took the current
            // template's header, so pictures inside it are not re-offset below.
            boolean[] overrides = new boolean[8];

            // carry the current section's headers over to the imported section
            if (!bPageBefore && !bInlineBefore) {
                for (Iterator i = importDoc.getBody().iterator(); i.hasNext(); ) {
                    Element e = (Element) i.next();
                    if (e instanceof ElementSection) {
                        thisSection = (ElementSection) e;
                        break;
                    }
                }
                if (thisSection != null) {
                    for (int ii = 0; ii < 8; ii++) {
                        PageHeader ph = thisSection.getHeader(ii);
                        if (!ph.isFirst()) {
                            if (COPY_HEADERS) {
                                overrides[ii] = true;
                                ph.assign(this.templateSection.getHeader(ii));
                            } else DebugTrace.trace();
                            ph.setFirst(false);
                        }
                    }
                }
            }
            // nParaType 0 leaves the body untouched. Any other value drops leading unknown
            // elements and leading empty paragraphs; 1 drops at most one paragraph. 2 drops all of
            // them, and also trailing empty paragraphs unless the template format is 3.
            if (nParaType != 0) {
                ElementList bodyList = importDoc.getBody();
                while (bodyList.getFirstElement() instanceof ElementUnknown)
                    bodyList.removeFirstElement();
                boolean bRemovedEmptyStart = false;
                while ((bodyList.size() > 0) && (bodyList.getFirstElement() instanceof ElementPara) && ((ElementPara) bodyList.getFirstElement()).isEmpty()) {
                    bodyList.removeFirstElement();
                    bRemovedEmptyStart = true;
                    if (nParaType == 1) {
                        DebugTrace.trace();
                        break;
                    }
                }
                if ((nParaType == 2) && (importDoc.getHeader().getTemplateFormat() != 3)) {
                    while ((bodyList.getLastElement() instanceof ElementPara) && ((ElementPara) bodyList.getLastElement()).isEmpty())
                        bodyList.removeLastElement();
                }
                // When the import still begins with a paragraph inside an open one, that first
                // paragraph is wrapped in ElementParaCopy. When it begins with a table, the open
                // paragraph is closed only if it holds nothing but chars and import-start markers.
                // Those markers are then re-added after it so they stay ahead of the table.
                if ((nParaType == 2) || !bRemovedEmptyStart) {
                    if (this.elementWalker.topStartElement() instanceof ElementPara) {
                        ElementPara pl = (ElementPara) this.elementWalker.topStartElement();

                        // merge original template and first imported element if we're just adding to a paragraph - does nothing otherwise
                        if ((bodyList.size() > 0) && (bodyList.getFirstElement() instanceof ElementPara))
                            bodyList.set(0, new ElementParaCopy((ElementPara) bodyList.getFirstElement()));
                        else if ((bodyList.size() > 0) && (bodyList.getFirstElement() instanceof ElementTable)) {
                            boolean bOK = true;
                            LinkedList l = new LinkedList();

                            // Scanning from the end while prepending keeps l in document order.
                            for (ListIterator i = pl.getElementBody().listIterator(pl.getElementBody().size()); i.hasPrevious(); ) {
                                Element e = (Element) i.previous();
                                if (e instanceof ElementChar)
                                    continue;
                                else if (e instanceof ElementImportStart)
                                    l.add(0, e);
                                else {
                                    DebugTrace.trace();
                                    bOK = false;
                                    break;
                                }
                            }
                            if (bOK) {
                                this.elementWalker.popAndMerge();
                                this.elementWalker.lastElement();
                                this.elementWalker.addAll(l);
                            } else DebugTrace.trace();
                        }
                    }
                }
            }
            // The first imported paragraph takes the surrounding paragraph's props at priority 47,
            // and its first char takes the last char before the import.
            if (bMergeParagraph) {
                if (importDoc.getBody().getFirstElement() instanceof ElementPara) {
                    ElementPara pl = HeaderMerger.findParagraphElement(elementWalker);
                    if (pl != null) {
                        ElementPara ep = (ElementPara) importDoc.getBody().getFirstElement();
                        int nPriority = 47;
                        ep.assign(pl, nPriority);

                        if ((ep.getElementBody().size() > 0) && (ep.getElementBody().getFirstElement() instanceof ElementChar)) {
                            ElementChar preChar = HeaderMerger.findLastCharElement(elementWalker);
                            if (preChar != null) {
                                ((ElementChar) ep.getElementBody().getFirstElement()).assign(preChar, nPriority);
                            }
                        }
                    }
                }
            }

            // For each imported style whose id already exists with different content, map the id
            // to the props to apply. Styles new to the document get their basedOn chain and then
            // the document defaults folded in at priority 70.
            boolean sameStyles = true;
            Map<String, ElementParaProps> paraPropMap = new HashMap<String, ElementParaProps>();
            Map<String, ElementChar> charPropMap = new HashMap<String, ElementChar>();
            for (Iterator i = importDoc.getHeader().styleCollection().iterator(); i.hasNext(); ) {
                ParaStyle s = (ParaStyle) i.next();
                ParaStyle origStyle = docHeader.getStyle(s.getId());
                if (origStyle != null) {
                    if (!s.equals(origStyle)) {
                        sameStyles = false;
                        if (MERGE_STYLE_DIFFS) {
                            ElementChar cp = new ElementChar(s.getChar());
                            cp.setDifferences(origStyle.getChar());
                            charPropMap.put(s.getId(), cp);
                            ElementParaProps pPropCopy = new ElementParaProps(s.getPara().getProps());
                            pPropCopy.setDifferences(origStyle.getPara().getProps());
                            paraPropMap.put(s.getId(), pPropCopy);
                        } else {
                            charPropMap.put(s.getId(), origStyle.getChar());
                            paraPropMap.put(s.getId(), origStyle.getPara().getProps());
                        }
                    }
                } else if (MERGE_STYLE_DIFFS) {
                    ParaStyle parent;
                    for (parent = importDoc.getHeader().getStyle(s.getBasedOn().getValue()); parent != null; parent = importDoc.getHeader().getStyle(parent.getBasedOn().getValue())) {
                        s.getChar().assign(parent.getChar(), 70);
                        s.getPara().getProps().assign(parent.getPara().getProps(), 70);
                    }
                    s.getChar().assign(importDoc.getHeader().getCharProps(), 70);
                    s.getPara().getProps().assign(importDoc.getHeader().getParaProps().getProps(), 70);
                }
            }

            // Mapped props are applied to every paragraph with a mapped style id. cp carries over
            // to the chars that follow that paragraph. When bMergeParagraph is set, the first char
            // is skipped because it already took the preceding char's formatting.
            if (!sameStyles) {
                ElementChar cp = null;
                boolean bFirst = bMergeParagraph;
                for (DocumentElementIterator iter = new DocumentElementIterator(importDoc.getBody(), preIFSect); iter.hasNext(); ) {
                    Element e = (Element) iter.next();
                    if (e instanceof ElementPara) {
                        ElementPara p = ((ElementPara) e);
                        cp = charPropMap.get(p.getProps().getStyle().getValue());
                        ElementParaProps thisStyle = paraPropMap.get(p.getProps().getStyle().getValue());
                        if (thisStyle != null) {
                            if (MERGE_STYLE_DIFFS) {
                                p.getProps().assign(thisStyle, 70);
                                if (cp != null) {
                                    p.getProps().getrPr().assign(cp, 70);
                                }
                            } else {
                                p.getProps().assign(thisStyle, 30);
                                if (cp != null) {
                                    p.getProps().getrPr().assign(cp, 30);
                                }
                            }
                        }
                    } else if (e instanceof ElementChar) {
                        if (bFirst)
                            bFirst = false;
                        else {
                            ElementChar ep = (ElementChar) e;
                            if (MERGE_STYLE_DIFFS) {
                                if (cp != null)
                                    ep.assign(cp, 70);
                                if ((ep.getStyle().getValue() != null) && (ep.getStyle().getValue().length() > 0)) {
                                    DebugTrace.trace();
                                    ParaStyle cStyle = docHeader.getStyle(ep.getStyle().getValue());
                                    if (cStyle != null)
                                        ep.assign(cStyle.getChar(), 70);
                                }
                            } else {
                                if (cp != null)
                                    ep.assign(cp, 30);
                                if ((ep.getStyle().getValue() != null) && (ep.getStyle().getValue().length() > 0)) {
                                    ParaStyle cStyle = docHeader.getStyle(ep.getStyle().getValue());
                                    if (cStyle != null)
                                        ep.assign(cStyle.getChar(), 30);
                                }
                            }
                        }
                    }
                }
            }

            // Picture and embed counts are taken before the imported ones are appended. They
            // become offsets for imported indexes; with 3 pictures already present, imported
            // picture 0 becomes 3.
            int orignumPictures = docHeader.getNumPictures();
            for (int ji = 0; ji < importDoc.getHeader().getNumPictures(); ji++) {
                DocHeader.PictData p = new DocHeader.PictData(importDoc.getHeader().getPicture(ji));
                docHeader.addPicture(p);
            }
            docHeader.normalizePictureCache();
            int origPOLEnumPictures = docHeader.getNumEmbeds();
            for (Iterator ii = importDoc.getHeader().iteratorEmbed(); ii.hasNext(); ) {
                DocHeader.EmbedData e = (DocHeader.EmbedData) ii.next();
                docHeader.addEmbed(e);
            }
            docHeader.normalizeEmbedCache();
            Map<String, byte[]> chartRels = importDoc.getHeader().getChartRelFiles();
            if (chartRels != null) {
                for (Map.Entry<String, byte[]> me : chartRels.entrySet()) {
                    docHeader.addChartRelFile(me.getKey(), me.getValue());
                }
            }
            int origChartDrawings = docHeader.getNumChartDrawings();
            for (int eIndex = 0; eIndex < importDoc.getHeader().getNumChartDrawings(); eIndex++) {
                docHeader.addChartDrawing(importDoc.getHeader().getChartDrawing(eIndex).data);
            }
            // numToIdMap maps imported list indexes to merged ids, and styleNameMap maps imported
            // style names to merged names. Both are used on each paragraph below.
            HeaderMerger.mergeFonts(importDoc.getHeader(), docHeader);
            Map numToIdMap = HeaderMerger.mergeLists(importDoc.getHeader(), docHeader);
            Map styleNameMap = HeaderMerger.mergeStyles(importDoc.getHeader(), numToIdMap, docHeader);
            ParaStyle normal = importDoc.getHeader().getDefStyle(1);
            if (normal != null) {
                String ni = (String) styleNameMap.get(normal.getName());
                if (ni != null) {
                    docHeader.getStyle(ni).setUsed(true);
                }
            }
            HeaderMerger.markFontUsed(importDoc, 0, docHeader);
            HeaderMerger.markFontUsed(importDoc, 3, docHeader);
            HeaderMerger.markFontUsed(importDoc, 2, docHeader);
            HeaderMerger.markFontUsed(importDoc, 0, docHeader);
            HeaderMerger.markFontUsed(importDoc, 1, docHeader);

            // The import gets its own tag scope, popped after the import finishes.
            this.tagStack.pushScope(true);

            // The parent child list is saved. The import's children are later attached to the last
            // ImportInfo of the parent list, which is then restored.
            if (this.childList != null) {
                this.childListStack.add(this.childList);
                this.childList = new ArrayList();
            }

            int nLastHeader = -1;
            boolean bIsStartSection = true;
            // Imported tables nest under the open table: with an open table at level 2, an
            // imported level 1 table becomes level 3.
            int xtraLevel = this.elementWalker.hasTable() ? this.elementWalker.findTable().getLevel() : 0;
            for (DocumentElementIterator iter = new DocumentElementIterator(importDoc.getBody(), preIFSect); iter.hasNext(); ) {
                Element e = (Element) iter.next();
                BaseTag bt = (e instanceof BaseTag) ? ((BaseTag) e) : null;
                if (e instanceof TaggedElement)
                    bt = ((TaggedElement) e).getTag();
                if (bt != null) {
                    // Tag levels are shifted so imported tags nest under the importing tag.
                    bt.setLevel(bt.getLevel() + this.levelOffset);
                }
                // Type 20 tracks whether the walk is still in the first section, and 21/22 track
                // the current header slot. Pictures inside a header slot replaced from the current
                // template keep their indexes; all other picture, object and chart indexes are
                // offset by the pre-import counts.
                switch (e.getType()) {
                    case 3:
                        ElementChar ep = (ElementChar) e;
                        FontAttributes fa = docHeader.getFont(ep.getFont().getAscii().getValue());
                        if (fa != null)
                            fa.setBothUsed(true);
                        break;
                    case 6:
                        ((ElementPara) e).getProps().setHeader(this.docHeader);
                        String ni = (String) styleNameMap.get(((ElementPara) e).getProps().getStyle().getValue());
                        if (ni != null) {
                            ((ElementPara) e).getProps().setStyle(ni);
                            docHeader.getStyle(ni).setUsed(true);
                        }

                        Integer nind = (Integer) numToIdMap.get(((ElementPara) e).getListIndex().getValue());
                        if (nind != null)
                            ((ElementPara) e).getListIndex().setValue(nind);
                        break;
                    case 45:
                        ElementObject eo = (ElementObject) e;
                        eo.setEmbedIndex(eo.getEmbedIndex() + origPOLEnumPictures);
                        eo.setImageIndex(eo.getImageIndex() + orignumPictures);
                        eo.set_rId(null);
                        eo.set_rIdObject(null);
                        break;
                    case 7:
                        if (!(bIsStartSection && (nLastHeader != -1) && overrides[nLastHeader])) {
                            ElementPict ep1 = (ElementPict) e;
                            ep1.setImageIndex(ep1.getImageIndex() + orignumPictures);
                            ep1.setNum(ep1.getNum() + orignumPictures);
                            ep1.set_rId(null);
                        }
                        break;
                    case 20:
                        bIsStartSection = (thisSection.getReferenceId() == e.getReferenceId());
                        break;
                    case 32:
                        ((ElementChart) e).offsetReferencedPicInds(orignumPictures);
                        ((ElementChart) e).offsetReferencedDrawingInd(origChartDrawings);
                        break;
                    case 38:
                        ((ElementChartNative) e).offsetReferencedPicInds(orignumPictures);
                        ((ElementChartNative) e).offsetReferencedDrawingInd(origChartDrawings);
                        break;
                    case 15:
                        ElementTable t = (ElementTable) e;
                        t.setLevel(t.getLevel() + xtraLevel);
                        break;
                    case 21:
                        nLastHeader = ((ElementHeader) e).getHeaderInd();
                        break;
                    case 22:
                        nLastHeader = -1;
                        break;
                }
            }
            // make the paragraph state at the start of the import match what the imported body begins with.
            if (importDoc.getBody().size() > 0) {
                Element e = (Element) importDoc.getBody().getFirstElement();
                boolean startParagraph = !((e instanceof ElementContainer) || (e instanceof ElementTable)) || (e instanceof ElementParaMarker);
                boolean nextParagraph = (this.elementWalker.topStartElement() instanceof ElementPara);
                if (!startParagraph && nextParagraph) {
                    Element cur = (Element) this.elementWalker.topStartElement();
                    if (cur instanceof ElementContainer)
                        this.elementWalker.add(((ElementContainer) cur).createElementEnd());
                    else DebugTrace.trace();
                } else if (startParagraph && !nextParagraph) {
                    DebugTrace.trace();
                    if (curPara != null) {
                        DebugTrace.trace();
                        elementWalker.add(curPara.duplicate(3, 0));
                        if (preC != null)
                            elementWalker.add(preC.duplicate(3, 0));
                        else DebugTrace.trace();
                    } else DebugTrace.trace();

                }
            }

            boolean bFound = false;  // found a paragraph term in this sub-list
            boolean inExcelWorksheet = false;
            DocumentElementIterator it = new DocumentElementIterator(importDoc.getBody());
            while ((it != null) && (it.hasNext())) {
                Element e = (Element) it.next();
                // Worksheets named WR_DATA are skipped: the walk jumps to the worksheet's table,
                // and every element is ignored until another worksheet clears the flag. The loop
                // ends if no table follows.
                if (e instanceof ElementWorksheet) {
                    ElementWorksheet wks = (ElementWorksheet) e;
                    inExcelWorksheet = wks.getName().startsWith("WR_DATA");
                    while (it.hasNext()) {
                        e = (Element) it.next();
                        if (e instanceof ElementTable)
                            break;
                    }
                    if (!it.hasNext()) {
                        DebugTrace.trace();
                        break;
                    }
                }
                if (inExcelWorksheet) continue;
                // A table with zero rows is skipped together with everything up to its matching
                // end, counting nested tables. For table, table, end, end the count runs 1, 2, 1,
                // 0.
                if ((e instanceof ElementTable) && (((ElementTable) e).getNumRows() == 0)) {  // zero entry frame
                    int num = 1;
                    while ((num > 0) && it.hasNext()) {
                        Element e1 = (Element) it.next();
                        if (e1 instanceof ElementTable)
                            num++;
                        else if (e1 instanceof ElementTableEnd)
                            num--;
                    }
                } else if (e instanceof ElementParaMarker)
                {
                    // Paragraph markers are only visited for format 3 templates with an empty open
                    // paragraph, which is discarded first. Otherwise they are dropped.
                    if ((importDoc.getHeader().getTemplateFormat() == 3) && (this.elementWalker.topStartElement() instanceof ElementPara) && ((ElementPara) this.elementWalker.topStartElement()).isEmpty()) {
                        this.elementWalker.popAndMerge(); // nuke the start of the paragraph we just started
                        this.elementWalker.lastElement();   // set the cursor there
                        it = this.visit(e, it, 0);
                    }
                } else it = this.visit(e, it, 0);
                // If no paragraph was emitted, an empty paragraph with one char is added before
                // the closing section below.
                if (e instanceof ElementPara) bFound = true;
            }

            preIFSect = null;
            // An after-break reuses the section in effect when the import began, so following
            // content returns to the original layout.
            if (bPageAfter || bInlineAfter) {
                preIFSect = origSection.duplicate(3, 3);
                preIFSect.setPageBreak(bPageAfter ? 1 : 0);
            }
            // Without an after-break, a Word template whose column count changed still gets a
            // closing section, without headers, to restore the original columns.
            if ((preIFSect == null) && (importDoc.getHeader().isWordTemplate() && ((this.templateSection.getColumns().getNumColumns() != origSection.getColumns().getNumColumns()))))
            {
                DebugTrace.trace();
                origSection.duplicate(3, 3).adjustForImport(importDoc.getHeader().getSection());

                DebugTrace.trace();
                preIFSect = origSection.duplicate(3, 3);
                preIFSect.removeAllHeaders();
            }

            if (preIFSect != null) {
                ElementList eListPost = new ElementList();
                if (!bFound) {
                    DebugTrace.trace();
                    ElementPara ep = new ElementPara(this.tagStack.currentScope().currentTagState(), true);
                    this.visit(ep, new DocumentElementIterator(eListPost), 0);
                    this.visit(new ElementChar(ep), new DocumentElementIterator(eListPost), 0);
                }

                DocumentElementIterator i = new DocumentElementIterator(eListPost);
                this.visit(preIFSect, i, 0);
                i = new DocumentElementIterator(eListPost, preIFSect);
                while (i != null && i.hasNext())
                    i = this.visit(i.next(), i, 0);
            }

            if (copySect)
                this.docHeader.getSection().assign(importDoc.getHeader().getSection(), true);

            // Insert comment string indicating insert end.
            if (importFile != null) {
                this.elementWalker.add(new ElementImportEnd());
                this.position.popImportStack();
            }
            // After the import no paragraph may be open. If the caller is at a paragraph end, that
            // end is skipped. Otherwise the trailing paragraph is re-entered when nParaType is
            // nonzero, or a copy of the saved paragraph and first char is opened.
            if (!(this.elementWalker.topStartElement() instanceof ElementPara)) {
                if (curElement.currentElement() instanceof ElementParaEnd)
                    this.elementWalker.setSkipNext(true);
                else if (curPara != null) {
                    boolean restORepara = false;
                    Element post = null;
                    if (nParaType == 0) {
                        DebugTrace.traceIf(this.elementWalker.topElement() instanceof ElementPara);
                    } else {
                        post = this.elementWalker.topElement();
                        restORepara = (post instanceof ElementPara);
                    }
                    if (restORepara)
                        this.elementWalker.enter(post);
                    else {
                        this.elementWalker.add(curPara.duplicate(3, 0));
                        if (preC != null)
                            this.elementWalker.add(preC.duplicate(3, 0));
                    }
                } else if ((preC != null) && (this.elementWalker.topStartElement() instanceof ElementPara))
                    this.elementWalker.add(preC.duplicate(3, 0));
            }


            if (this.childListStack.size() > 0) {
                List oldChildList = (List) this.childListStack.remove(this.childListStack.size() - 1);
                ((ImportInfo) oldChildList.get(oldChildList.size() - 1)).addChildren(this.childList);
                this.childList = oldChildList;
            }


            if (logger.isDebugEnabled())
                if (importFile != null)
                    logger.debug("Completed template " + importFile);
            this.tagStack.popScope();
            // The whole target document is validated after every import.
            DocumentValidator.validate(this.targetDocument);
        } catch (TagException e) {
            logger.warn("processRtfInclude", e);
            throw e;
        }
        return curElement;
    }


}
