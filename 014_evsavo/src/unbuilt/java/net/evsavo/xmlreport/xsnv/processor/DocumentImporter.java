/*
 * Imports a child template into the master document that an ExpandContext is building.
 * importTemplate loads the child, then prepareImport trims its empty paragraphs, adds section
 * breaks or inherits page headers, and wraps it in import markers. The same step merges the
 * child's pictures, embedded data, footnotes, styles and themes into the master and rewrites the
 * child's indexes to the master's numbering. copyChildElements then expands each child element
 * into the destination body, and finishImportedPara joins the paragraph that was open before the
 * import onto the imported content. The lastPara field carries that open paragraph from
 * fixLeadingParagraph to mergeLastPara, and the static addedChartFiles list is shared by every
 * instance.
 */
package net.evsavo.xmlreport.xsnv.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import net.evsavo.engine.ExpandContext;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TableStyle;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaCopy;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementCopy;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Logger;
import net.evsavo.env.Assertions;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ChartRef;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.TagTextUtils;
import net.evsavo.xmlreport.TagProcessor;
import net.evsavo.xmlreport.xsnv.StyleMerger;
import net.evsavo.xmlreport.xsnv.ThemeResolver;

/**
 * Handles the importing of a child template into a master.
 */
public class DocumentImporter {
    /**
     * Expansion context that supplies the destination document, body, header, position stack and
     * statistics; every step below reads or changes the import through it.
     */
    private ExpandContext xsnv;
    /**
     * Destination paragraph that was open when the import began. It is assigned only in
     * fixLeadingParagraph, and only when the destination body is inside a paragraph;
     * finishImportedPara acts only when it is non-null.
     */
    private ElementPara lastPara;
    /**
     * Static, so chart part file names collected here are shared by all DocumentImporter instances
     * and only ever grow; addChartParts uses it to detect part names that collide.
     */
    private static ArrayList<String> addedChartFiles = new ArrayList<String>();
    /**
     * Read once per instance from the wrapper's properties; when true, copyChildElements logs
     * warnings about theme and conditional table style differences between child and parent.
     */
    private boolean logParentFormatIssues = EvsavoWrapper.getBooleanProperty("log.parent.format.issues");
    private static Logger log = Logger.getLogger(DocumentImporter.class);

    /**
     * Only stores the context; all work happens in the import methods.
     */
    public DocumentImporter(ExpandContext xsnv) {
        this.xsnv = xsnv;
    }

    /**
     * Opens the specified sub-report and processes it.
     * 
     * @param data        A stream to read the sub document from.
     * @param stripMode  Whether to trim empty paras the beginning/end of the imported data.
     * @param sectionWhere where to add page breaks (<code>section-where</code> in <code>import</code>).  null if none.
     * @param filename 'id="..."' in &lt;<code>import</code>&gt; tag. null means no need to wrap in ElementImportStart/End.
     * @param useChildStyles true if imported style definitions override those in the master document
     * @param useParentFormat true if the first para/char formats must override the importer's (copied) formatted text
     *                        to match the importer's document's formatted text.
     * @param fromTag Set to true if this import is from a tag (such as &gt;import&lt;),
     *                otherwise Set to false if from a tag in the master template (such as &gt;table&lt;).
     * @return The current position in the destination document
     */
    public DocIterator importTemplate(DocIterator si, InputStream data, String encoding, ImportTag.StripMode stripMode, String sectionWhere, String filename, boolean useChildStyles, boolean useParentFormat, boolean fromTag, boolean inline) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException, net.evsavo.env.xml.TinyException, InvalidImportException {
        // onBegin and onEnd bracket the whole import; the finally block runs onEnd even when
        // loading or copying throws.
        try {
            xsnv.onBegin();

            // The child is parsed against the master's header and body, and child styles are kept
            // if requested, before any merging happens.
            Document child = loadChild(data, encoding, fromTag, useChildStyles);

            // skip empty docs.
            if (child.getBody().size() > 0) {
                // prepareImport must run before copying, because it rewrites picture, embed,
                // table, list and footnote indexes into the master's numbering and sets lastPara.
                // A child with an empty body skips all of this and returns si unchanged.
                Map<Integer, Integer> listMap = prepareImport(si, child, stripMode, sectionWhere, filename, useChildStyles, useParentFormat);
                copyChildElements(xsnv.getDocument(), child, si, listMap, useChildStyles, useParentFormat, inline);
                // Runs after the copy so the destination's open paragraph can be joined onto the
                // last paragraph the import produced.
                finishImportedPara(stripMode, si);
                // A child that is a single empty or blank paragraph returns here without
                // moveToEnd, so the destination position stays where the copy left it; validation
                // still runs.
                if (child.getParagraphCount() == 1) {
                    Element childElement = child.getBody().getFirstElement();
                    if (childElement.getType() == 6 && (((ElementPara) childElement).isEmpty() || ((ElementPara) childElement).isBlank())) {
                        AssertDocBody.validate(xsnv.getDocument());
                        return si;
                    }
                }
                // Any other non-empty child moves the destination document to its end before
                // validation.
                xsnv.getDocument().moveToEnd();
                AssertDocBody.validate(xsnv.getDocument());
            }
            // Returns the same iterator object that was passed in; any advancing of it, for
            // example by addBreakAfter, happened in place.
            return si;
        }
        catch (net.evsavo.env.EquationException e) {
            // Equation failures during the import surface as a DataSourceException with code 1,
            // wrapping the original exception.
            throw new DataSourceException("process imported template", e, 1);
        }
        finally {
            xsnv.onEnd();
        }
    }
    /**
     * Imports a child template into the given parent templates (docParent). Use this for a parent to include elements
     * from another template.  It returns the parent document with said content added and fully processed.
     * You can call this multiple times to combine multiple templates into one.
     * @param docParent Parent document
     * @param data The InputStream to parse
     * @param stripMode whether empty paras are trimmed at the beginning/end of the imported data
     * @param useChildStyles true to use styles from child, false from parent
     * @param useParentFormat true to hard-format the first char in the imported output to not inherit formatting
     * from the last char in the parent's current output.
     * @return the exported document (ready to serialize to a stream with one of the
     * <code>Report.saveAs</code> methods).
     * @throws TagException if there is a processing error at the parent level such as an unrecognized tag, 
     * or a filter problem at the child level.
     * @throws DataSourceException
     *             if there is a fatal processing error at the child level.
     * @throws net.evsavo.env.OutputLimitationException
     *             if you exceed the maximum number of processed tags.
     * @throws TemplateParseException if there is a fatal error parsing a child template.
     * @throws IOException if there is a fatal error parsing a child template.
     */
    public Document importChild(Document docParent, InputStream data, ImportTag.StripMode stripMode, boolean useChildStyles, boolean useParentFormat) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException, net.evsavo.env.xml.TinyException, InvalidImportException {
        // This path loads with no encoding and fromTag false and only strips paragraphs. It does
        // not run prepareImport, so no resources, footnotes or section breaks are merged and no
        // indexes are remapped.
        Document child = loadChild(data, null, false, useChildStyles);
        stripImportParas(child, stripMode);
        DocBody destBody = xsnv.getBody();

        // expandElement may hand back a different iterator, or null, so the loop both reassigns it
        // and tests it for null.
        DocIterator it = new DocIterator(child.getBody());
        while (it != null && it.hasNext()) {
            Element elem = it.nextElement();
            
            // Import start and end markers push and pop the position's import stack, so elements
            // expanded between them are attributed to that import.
            if (elem instanceof ElementImportStart)
                xsnv.getPosition().pushImportStack((ElementImportStart) elem);

            // A ParaCopy is not expanded while the destination is already inside a paragraph; its
            // content continues the open paragraph instead of starting a new one.
            if (elem.getClass() != ElementParaCopy.class || !destBody.isInPara()) {
                // A section element from the child requires the current tag to sit in a base
                // paragraph, otherwise checkBreakPosition throws.
                if (elem instanceof ElementSection)
                    checkBreakPosition(it, xsnv.getCurrentTag());
                
                it = xsnv.expandElement(elem, it, 0);

                // With child styles, the expanded element's formatting differences are merged into
                // the destination using both the master's and the child's themes.
                if (useChildStyles)
                    TagProcessor.mergeElementDiff(elem, destBody, xsnv.getHeader().getTheme(), child.getHeader().getTheme());
            }
            
            if (elem instanceof ElementImportEnd)
                xsnv.getPosition().popImportStack();
        }

        return xsnv.getDocument();
    }

    private Document loadChild(InputStream data, String encoding, boolean fromTag, boolean useChildStyles) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, InvalidImportException {
        // The import name stack is built only when the report has a debug handler; otherwise null
        // is passed to the loader.
        String[] importStack = xsnv.getReport().getDebugHandler() == null ? null : xsnv.getNames(true);
        try {
            Document doc = xsnv.getReport().loadTemplate(data, 0, xsnv.getHeader(), xsnv.getBody(), true, encoding, importStack, useChildStyles);
            return doc;
        }
        catch (IOException ex) {
            // An I/O failure while reading the child becomes a TagException with code 6, carrying
            // the message and the current tag.
            throw new TagException(6, ex.getMessage(), xsnv.getCurrentTag(), ex);
        }
    }

    private Map<Integer,Integer> prepareImport(DocIterator si, Document child, ImportTag.StripMode stripMode, String sectionWhere, String filename, boolean useChildStyles, boolean useParentFormat) throws TagException, TinyException, EquationException {
        // Order matters. Stripping comes first, so breaks and markers attach to the trimmed body.
        // Breaks are added before the markers, so a section inserted at the front ends up inside
        // the import start marker. fixLeadingParagraph runs last, because it inspects the final
        // first element.
        child.applyLocale(xsnv.getLocale(), false);
        stripImportParas(child, stripMode);
        applySectionBreaks(si, xsnv.getDocument(), child, sectionWhere);
        if(filename != null)
            wrapImportMarkers(child, filename, stripMode);
        // Merges pictures, embedded data and styles into the master doc
        Map<Integer,Integer> listMap = mergeChildResources(xsnv.getDocument(), child, useChildStyles, useParentFormat);
        fixLeadingParagraph(child, useParentFormat);
        return listMap;
    }

    /**
     * True inside a duplicate page header block, or when the index is not a key of the map; the
     * keys are the child's picture positions 0..n-1 built by importPictures.
     */
    private boolean skipPicture(boolean isDuplicateHeader, Map<Integer, Integer> pictIndexMap, int index) {
        return (isDuplicateHeader) || (!pictIndexMap.containsKey(index));
    }

    /**
     * Copies the child's pictures, embeds, footnotes, document parts, styles, list styles and
     * theme entries into the master. It then walks every child element and rewrites its indexes to
     * the master's numbering. Returns the map from child list index to master list index.
     */
    private Map<Integer,Integer> mergeChildResources(Document parentDestDoc, Document child, boolean useChildStyles, boolean useParentFormat) {
        HashMap<Integer,Integer> pictIndexMap = importPictures(parentDestDoc, child);
        int embedAdd = importEmbeddedData(parentDestDoc, child);
        mergeFootnotes(parentDestDoc, child);
        mergeDocumentParts(parentDestDoc, child);

        // mergeStyles produces the list index map that the paragraph loop below and applyListMap
        // both use.
        Map<Integer,Integer> listMap = StyleMerger.mergeStyles(child.getHeader(), parentDestDoc.getHeader());
        // After merging, every child paragraph style is marked as not linked.
        for (ParaStyle style : child.getHeader().getParaStyles())
            style.setLinked(false);
        
        StyleMerger.mergeListStyles(child.getHeader(), listMap, parentDestDoc.getHeader());

        Theme masterTheme = parentDestDoc.getHeader().getTheme();
        // Entries the resolver finds missing are added to both themes, so characters resolved
        // later find their theme entries whether looked up in the master or the child.
        ThemeResolver themeResolver = new ThemeResolver(child.getHeader().getTheme(), masterTheme);

        masterTheme.addEntries(themeResolver.getAddedEntries());
        child.getHeader().getTheme().addEntries(themeResolver.getAddedEntries());

        // Inside a table cell, child table indexes are shifted past the cell's table. For example,
        // with a cell table index of 4, a child table with index 0 becomes 4.
        int tableAdd = 0;
        if (xsnv.getBody().isInCell())
            tableAdd = xsnv.getBody().getCellTable().getTableIndex();  // table in cell, force table index after existing tables.
        // These are filled only when useParentFormat is set and the master's last paragraph is in
        // a list. The list definition decides whether it counts as numbered or bulleted, and at
        // most one of the two is set.
        Integer mostRecentNumberedListIndex = null;
        Integer mostRecentBulletedListIndex = null;

        if (useParentFormat) {
            ElementPara mostRecentPara = parentDestDoc.getLastPara();

            if (mostRecentPara != null && mostRecentPara.getProperties().getListIndex() != null) {
                if (mostRecentPara.getProperties().getListDefinition().isNumbered())
                    mostRecentNumberedListIndex = mostRecentPara.getProperties().getListIndex().getIndex();
                else
                    mostRecentBulletedListIndex = mostRecentPara.getProperties().getListIndex().getIndex();
            }
        }

        // Holds the first child list index redirected to the parent's list. Later paragraphs with
        // that same index follow the same rule, and paragraphs of other lists fall back to
        // listMap.
        Integer indexFirstChildList = null;
        DocIterator it = new DocIterator(child.getBody());
        // Set between ElementHeader and ElementHeaderEnd when that header is a duplicate; pictures
        // and objects inside such a block are skipped and keep their child indexes.
        boolean isDuplicateHeader = false;

        while (it.hasNext()) {
            Element elem = it.nextElement();

            // Applied to every element before the type checks, including elements that a later
            // continue skips.
            offsetTagLevel(elem);
            
            if (elem instanceof ElementHeader) {
                isDuplicateHeader = ((ElementHeader) elem).getPageHeader().isDuplicate();
            }
            else if (elem instanceof ElementHeaderEnd) {
                isDuplicateHeader = false;
            }
            else if (elem instanceof ElementTable) {
                ElementTable tabl = (ElementTable) elem;
                tabl.setTableIndex(tabl.getTableIndex() + tableAdd);
            }
            else if (elem instanceof ElementPict) {
                ElementPict pict = (ElementPict) elem;

                // Skipped pictures keep their child index and picture store untouched.
                if (skipPicture(isDuplicateHeader, pictIndexMap, pict.getPictIndex()))
                    continue;

                // For example, with a master that already holds 3 pictures, child picture 0 maps
                // to whatever index addPict returned for it, such as 3.
                if (pict.getPictIndex() > -1) {
                    int newInd = pictIndexMap.get(pict.getPictIndex());
                    pict.setPictIndex(newInd);
                }
                else
                    pict.setPictIndex(0);

                // The picture now reads from the master's store, and its source name is cleared.
                pict.setPictStore(parentDestDoc.getHeader().getPictStore());
                pict.setSourceName(null);
            }
            else if (elem instanceof ElementChart) {
                ElementChart chart = (ElementChart) elem;

                // Chart picture indexes are remapped, then its part files are renamed when their
                // names are already used by earlier charts.
                chart.remapPictIndexes(pictIndexMap);
                addChartParts((ElementChart) elem, child, addedChartFiles);
            }
            else if (elem instanceof ElementChartNative) {
                ElementChartNative chart = (ElementChartNative) elem;
                
                chart.remapPictIndexes(pictIndexMap);
            }
            else if (elem instanceof ElementObject) {
                ElementObject obj = (ElementObject) elem;

                if (skipPicture(isDuplicateHeader, pictIndexMap, obj.getPictIndex()))
                    continue;

                // increase objData index, if it's in the imported document
                obj.setEmbedIndex(obj.getEmbedIndex() + embedAdd);
                // Stays -1 when the object has no picture; otherwise it takes the master index
                // from the map.
                int newInd = -1;

                if (obj.getPictIndex() > -1)
                    newInd = pictIndexMap.get(obj.getPictIndex());
                obj.setPictIndex(newInd);

                // Objects lose their source name and link path once they are imported.
                obj.setSourceName(null);
                obj.setLinkPath((String) null);
            }
            else if (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;
                // Paragraphs outside any list need no list remapping.
                if (!para.getProperties().hasListIndex())
                    continue;

                Integer id;

                // Example with useParentFormat: the parent's last paragraph is in numbered list 5,
                // and the child's first list paragraph uses list 2, whose sub-list at that level
                // is numbered. That paragraph gets id 5, and later list-2 paragraphs follow the
                // same branch. A paragraph in list 7 takes listMap.get(7) instead.
                if (useParentFormat &&
                    ((indexFirstChildList == null) || (indexFirstChildList == para.getProperties().getListIndex().getIndex()))) {

                    // The sub-list at the paragraph's own level decides whether to continue the
                    // parent's numbered list or its bulleted list.
                    ParaSubList subList = child.getHeader().getSubList(para.getProperties().getListIndex().getIndex(), para.getProperties().getListLevel());

                    id = subList.isNumbered() ? mostRecentNumberedListIndex : mostRecentBulletedListIndex;
                    // With no recent parent list of that kind, the child's list is mapped like any
                    // other.
                    if (id == null)
                        id = listMap.get(para.getProperties().getListIndex().getIndex());

                    indexFirstChildList = para.getProperties().getListIndex().getIndex();
                }
                else
                    id = listMap.get(para.getProperties().getListIndex().getIndex());

                // A list index missing from listMap leaves the paragraph's list index as it was.
                if(id != null)
                    para.getProperties().setListIndex(new ListIndexProperty(id));
            }
            else if (elem instanceof ElementChar) {
                ElementChar chr = (ElementChar) elem;

                // A character whose font name exists in the master header marks that master font
                // as used.
                if (chr.getFont() != null) {
                    FontAttributes font = parentDestDoc.getHeader().getFont(chr.getFont().getName());
                    if (font != null)
                        font.setUsed(true);
                }

                // Only with child styles are the character's theme references resolved against the
                // master theme.
                if (useChildStyles)
                    themeResolver.resolve(chr);
            }
        }

        // Runs after the element loop, so the header's list definitions are remapped only after
        // every paragraph has been rewritten.
        child.getHeader().applyListMap(listMap);

        // continue the parent's most recent lists
        if (mostRecentBulletedListIndex != null)
            child.getHeader().continueList(parentDestDoc, mostRecentBulletedListIndex);

        if (mostRecentNumberedListIndex != null)
            child.getHeader().continueList(parentDestDoc, mostRecentNumberedListIndex);
        
        return listMap;
    }

    /**
     * Builds a fresh ref list for the chart. A file name already recorded gets a unique
     * replacement name, keeping its part type and content; otherwise the ref is copied, and its
     * key is recorded in addedFiles.
     */
    private void addChartParts(ElementChart chart, Document child, ArrayList addedFiles) {
        List<ChartRef> newRefFiles = new ArrayList<ChartRef>();

        for (ChartRef entry : chart.getRefFiles()) {
            if (addedFiles.contains(entry.getFileName())) {
                Assertions.trap();
                String newName = uniqueFileName(entry.getFileName(), addedFiles);
                addedFiles.add(newName);
                newRefFiles.add(new ChartRef(newName, entry.getPartType(), entry.getContent()));
            }
            else {
                Assertions.trap();
                newRefFiles.add(new ChartRef(entry));
                addedFiles.add(((Map.Entry) entry).getKey());
            }
        }
        
        chart.setRefFiles(newRefFiles);
    }

    /**
     * Only names containing "style" or "colors" are rewritten, to word/charts/styleN.xml or
     * colorsN.xml with N counting up from 1 until unused. Example: with style1.xml already
     * recorded, i=1 gives style1.xml, which is taken, and i=2 returns style2.xml.
     */
    private String uniqueFileName(String name, ArrayList addedFiles) {
        int i = 1;

        while (addedFiles.contains(name)) {
            if (name.contains("style"))
                name = String.format("word/charts/style%d.xml", i);
            if (name.contains("colors"))
                name = String.format("word/charts/colors%d.xml", i);
            i++;
        }
        
        return name;
    }

    /**
     * The tag is the element itself when it is a BaseTag, or the tag an IElementWithTag carries.
     * Its level is raised by the context's current block level.
     */
    private void offsetTagLevel(Element elem) {
        BaseTag xmlTag = elem instanceof BaseTag ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) elem).getTag();
        if (xmlTag != null)
            xmlTag.setLevel(xmlTag.getLevel() + xsnv.getBlockLevel());
    }
    /**
     * Header parts are merged first, then the child is merged by type code in the listed order.
     */
    private void mergeDocumentParts(Document master, Document child) {
        StyleMerger.mergeHeaderParts(child.getHeader(), master.getHeader());

        StyleMerger.mergeByType(child, 0, master.getHeader());
        StyleMerger.mergeByType(child, 3, master.getHeader());
        StyleMerger.mergeByType(child, 2, master.getHeader());
        StyleMerger.mergeByType(child, 0, master.getHeader());
        StyleMerger.mergeByType(child, 1, master.getHeader());
    }

    /**
     * Each child picture is copied into a new PictData and added to the master; the map records
     * child position to the index addPict returned. endPictImport runs once after all pictures.
     */
    private HashMap<Integer,Integer> importPictures(Document master, Document child) {
        // imports all the pictures of the child, mapping child index to master index.
        HashMap<Integer,Integer> pictIndexMap = new HashMap<Integer,Integer>();

        master.getHeader().getPictCount();
        for (int i = 0; i < child.getHeader().getPictCount(); i++) {
            DocHeader.PictData pict = new DocHeader.PictData(child.getHeader().getPict(i));
            int newIndex = master.getHeader().addPict(pict);
            pictIndexMap.put(i, newIndex);
        }

        master.getHeader().endPictImport();

        return pictIndexMap;
    }

    private int importEmbeddedData(Document master, Document child) {
        // The master's embed count before adding becomes the offset for child object embed
        // indexes. For example, with 3 master embeds, child embed 0 becomes 3.
        int embedAdd = master.getHeader().getEmbedCount();

        Iterator it = child.getHeader().getEmbedIterator();
        while (it.hasNext()) {
            DocHeader.EmbedData ed = (DocHeader.EmbedData) it.next();
            master.getHeader().addEmbed(ed);
        }

        master.getHeader().endEmbedImport();
        
        return embedAdd;
    }

    /**
     * Removes empty paragraphs from beginning/end of the child document.
     */
    private void stripImportParas(Document child, ImportTag.StripMode stripMode) {
        ListBody body = child.getBody();

        // Leading trim needs more than one element and stops at the first non-empty or
        // non-paragraph element; SINGLE_LEADING_PARA removes at most one. Example in FULL mode:
        // [empty, P, empty, empty] becomes [P, empty, empty], and the trailing trim then leaves
        // [P].
        if ((isFullStrip(stripMode) || stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA) && body.size() > 1) {
            while (body.size() > 0 && body.getFirstElement() instanceof ElementPara && ((ElementPara) body.getFirstElement()).isEmpty()) {
                body.removeFirstElement();
                if (stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA)
                    break;   // just one
            }
        }

        // The trailing trim applies only in FULL mode for non-standalone children and keeps at
        // least one element.
        if (isFullStrip(stripMode) && !isStandalone(child)) {
            while (body.size() > 1 &&
                    body.getLastElement() instanceof ElementPara &&
                    ((ElementPara) body.getLastElement()).isEmpty())
                body.removeLastElement();
        }

        // when importing into a paragraph, the first paragraph of the child continues that paragraph
        DocBody destBody = xsnv.getBody();
        if (isFullStrip(stripMode) &&
                (destBody.isInPara() || destBody.getCurrent() instanceof ElementContentControl) &&
                body.size() > 0 && body.getFirstElement().getClass() == ElementPara.class) {
            // The exact class test means only a plain ElementPara is replaced, and only when the
            // destination is in a paragraph or a content control. The ParaCopy then merges into
            // that open content during the copy.
            body.replaceAt(0, new ElementParaCopy((ElementPara) body.getFirstElement()));
        }
    }

    /**
     * Records whether a section break goes before the imported content, after it, or both.
     */
    private static enum BreakLocation { BEFORE, AFTER };
    /**
     * Applies the specified section breaks, if any.
     */
    private void applySectionBreaks(DocIterator si, Document master, Document child, String sectionWhere) throws TagException {
        // Section type codes default to 1, the code the "page" token sets, and apply to both ends
        // unless a token changes them.
        EnumSet<BreakLocation> locations = EnumSet.noneOf(BreakLocation.class);
        int sectionTypeBefore = 1, sectionTypeAfter = 1;
        boolean distinct = false;

        // Without a section-where value, the child simply inherits the master's page headers and
        // no breaks are added.
        if (sectionWhere == null || sectionWhere.isEmpty()) {
            inheritPageHeaders(master, child);
            return;
        }

        // Any break spec requires the import tag to sit in a base paragraph, else TagException
        // code 10.
        checkBreakPosition(si, xsnv.getCurrentTag());

        // Tokens are ';'-separated, and later tokens override the type codes set by earlier ones.
        // Example: "before-inline;after-page" gives BEFORE and AFTER, with before type 0 and after
        // type 1. "continuous" alone adds no location, so addSectionBreaks only inherits headers.
        StringTokenizer st = new StringTokenizer(sectionWhere, ";", false);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("page")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeBefore = sectionTypeAfter = 1;
            }
            else if (tok.equals("even")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeBefore = sectionTypeAfter = 2;
            }
            else if (tok.equals("odd")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeBefore = sectionTypeAfter = 3;
            }
            else if (tok.equals("continuous"))
                sectionTypeBefore = sectionTypeAfter = 0;
            else if (tok.equals("before-inline")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeBefore = 0;
            }
            else if (tok.equals("before-page")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeBefore = sectionTypeAfter = 1;
            }
            else if (tok.equals("after-inline")) {
                locations.add(BreakLocation.AFTER);
                sectionTypeAfter = 0;
            }
            else if (tok.equals("after-page"))
                locations.add(BreakLocation.AFTER);
            else if (tok.equals("distinct")) {
                distinct = true;
                locations.add(BreakLocation.BEFORE);
                locations.add(BreakLocation.AFTER);
                sectionTypeBefore = sectionTypeAfter = 1;
            }
            else
                throw new IllegalArgumentException("Unknown break property: " + tok);
        }

        // For "distinct", the master is trimmed before the sections are inserted, and the source
        // iterator is advanced after.
        if (distinct)
            addBreakBefore(si);

        addSectionBreaks(master, child, locations, sectionTypeBefore, sectionTypeAfter);

        if (distinct)
            addBreakAfter(si);
    }

    /**
     * Walks back from the iterator to the nearest ImportTag, then splits its parent paragraph's
     * text around the tag's plain text, quoted as a literal. after=0 tests text before the tag,
     * and after=1 tests text after it. Example: "Intro <tag> tail" splits to ["Intro ", " tail"].
     * With nothing after the tag, split drops the empty tail, so the length check fails.
     */
    private boolean hasTextAround(DocIterator di, final int after) {
        int prevInd = 0;
        Element tagOn = di.getPrevious(prevInd);
        while (!(tagOn instanceof ImportTag)) {
            prevInd++;
            tagOn = di.getPrevious(prevInd);
        }
        ElementPara para = (ElementPara) tagOn.getParent();
        String allParaText = para.getText();
        String tagText = TagTextUtils.toPlainText(((BaseTag)tagOn).getFullTag(), true);
        String[] parts = allParaText.split(Pattern.quote(tagText));
        return parts.length > after && !StringUtils.isNullOrEmpty(parts[after]);
    }

    private void addBreakBefore(DocIterator di) {
        // With text before the import tag on the same paragraph, no trimming is done.
        if ( hasTextAround(di, 0) ) {
            return;
        }
        ListBody body = xsnv.getDocument().getBody();

        // A master body of at most one element is left alone.
        if (body.size() <= 1)
            return;
        Element last = body.getLastElement();
        // Empty paragraphs (type 6, cast to ElementPara) are removed from the master's end. The
        // current paragraph is then ended and the body continues from the last remaining element,
        // which may be null if all were removed.
        while (last != null && last.getType() == 6 && ((ElementPara) last).isEmpty()) {
            xsnv.getDocument().removeLastBodyElement();
            last = body.getLastElement();
        }
        xsnv.getBody().endPara();
        xsnv.getBody().continueFrom(last);
    }

    /**
     * Advances the iterator past the empty paragraphs that follow the current paragraph.
     */
    private void addBreakAfter(DocIterator di) {
        // With text after the import tag, the source iterator is not advanced.
        if ( hasTextAround(di, 1) ) {
            return;
        }
        Element curr = di.getLocation().getElement();
        
        if (curr.getType() == 6) {
            ElementPara currPara = (ElementPara) curr;
            Element next = currPara.getNext();
            // Walks the following siblings while they are empty type-6 paragraphs. For each one,
            // the iterator is moved forward to its next type-6 element, so a non-empty paragraph
            // or non-paragraph sibling stops the skipping.
            while (next != null && next.getType() == 6) {
                ElementPara ePara = (ElementPara) next;
                if (!ePara.isEmpty())
                    break;
                next = ePara.getNext();
                Element diNext = di.nextElement();
                while (diNext != null && diNext.getType() != 6)
                    diNext = di.nextElement();
            }
        }
    }


    private void wrapImportMarkers(Document child, String filename, ImportTag.StripMode stripMode) {
        ListBody body = child.getBody();
        ElementImportStart start = new ElementImportStart(filename);
        ElementImportEnd stop = new ElementImportEnd();

        // When the child starts with a ParaCopy, the start marker becomes its first child rather
        // than a sibling before it. After a BEFORE break, that ParaCopy was already turned into a
        // real paragraph, so the marker goes at body level.
        if (body.size() > 0 && body.getFirstElement().getClass() == ElementParaCopy.class)
            ((ElementParaCopy) body.getFirstElement()).getChildren().insertFirst(start);
        else
            body.insertFirst(start);

        // In FULL mode, the end marker goes inside a trailing paragraph; otherwise it is appended
        // after the last element.
        if (body.getLastElement() instanceof ElementPara && isFullStrip(stripMode))
            ((ElementPara) body.getLastElement()).getChildren().insertLast(stop);
        else
            body.insertLast(stop);
    }

    private void addSectionBreaks(Document master, Document child, EnumSet<BreakLocation> locations, int sectionTypeBefore, int sectionTypeAfter) {
        ListBody body = child.getBody();

        if (locations.contains(BreakLocation.BEFORE)) {
            // A section now precedes the first paragraph, so a leading ParaCopy is rebuilt as an
            // ordinary ElementPara.
            if (body.getFirstElement().getClass() == ElementParaCopy.class)
                body.replaceAt(0, new ElementPara((ElementPara) body.getFirstElement(), 1, 1));   // convert pseudo-para to real para

            // The before-section copies the child's first section and takes the before type code.
            ElementSection section = new ElementSection(child.getHeader().getFirstSection(), true);
            section.setBreakType(sectionTypeBefore);
            body.insertFirst(section);
        }
        else {
            Assertions.trap();
            // Without a before-break, the child inherits the master's page headers instead.
            inheritPageHeaders(master, child);
        }

        if (locations.contains(BreakLocation.AFTER)) {
            // The after-section copies the destination body's current section, so content after
            // the import keeps that section's setup.
            ElementSection section = new ElementSection(xsnv.getBody().getSection(), true);
            section.setBreakType(sectionTypeAfter);

            body.insertLast(section);
        }
    }

    /**
     * Copies headers/footers from the "master" section to the subdoc if those headers
     * aren't already defined in the child doc.
     */
    private void inheritPageHeaders(Document master, Document child) {
        // The master's current section is the last ElementSection in its body, or the header's
        // first section when the body has none.
        ElementSection sectOn = master.getHeader().getFirstSection();
        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());

        while (li.hasPrevious()) {
            Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection) elem;
                break;
            }
        }

        // Header slots are tracked by index across all child sections. Once any child section
        // defines a slot, later undefined slots at that index are left as they are. Before that,
        // each undefined slot is replaced by an inherited copy of the master section's slot.
        boolean[] isDefinedInChild = new boolean[8];
        DocIterator it = new DocIterator(child.getBody());
        while (it.hasNext()) {
            Element elem = it.nextElement();
            if (!(elem instanceof ElementSection))
                continue;

            ElementSection sect = (ElementSection) elem;
            List<PageHeader> allHeaders = sect.getPageHeaders();

            for (int index = 0; index < allHeaders.size(); index++) {
                PageHeader hdr = allHeaders.get(index);
                if (hdr.isDefined())
                    isDefinedInChild[index] = true;
                else if (!isDefinedInChild[index]) {
                    hdr = new PageHeader(sect, sectOn.getPageHeader(index));
                    hdr.setInherited(true);
                    hdr.setDefined(false);
                    sect.setPageHeader(index, hdr);
                }
            }
        }
    }

    /**
     * Moves footnotes and endnotes from the child document into the master.
     * As we add footnotes we update the ElementFootnoteReference contents to point at the newly added footnotes.
     */
    private void mergeFootnotes(Document master, Document child) {
        // A child without footnotes leaves the master untouched.
        if (child.getHeader().getFootnotes().size() == 0)
            return;

        Map<Integer, Integer> mapFootnoteIds = new HashMap<Integer, Integer>();
        boolean addStandard = false;

        // if master is empty, just copy all items over, else we have to remap the ids of the child.
        int indexAdd;

        // An empty master takes every child note with its original id.
        if (master.getHeader().getFootnotes().size() == 0) {
            indexAdd = 0;
            addStandard = true;
        }
        else {
            // lowest standard footnote id in the child
            int indexChildLowest = Integer.MAX_VALUE;
            for (Iterator iterator = child.getHeader().getFootnotes().iterator(); iterator.hasNext();) {
                Element elem =  (Element) iterator.next();
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getFootnoteType().intValue() == 3) {
                    indexChildLowest = Math.min(indexChildLowest, ft.getId());
                }
            }

            // highest standard footnote id in the master
            int indexMasterHighest = 0;
            for (Iterator iterator = master.getHeader().getFootnotes().iterator(); iterator.hasNext();) {
                Element elem =  (Element) iterator.next();
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getFootnoteType().intValue() == 3) {
                    indexMasterHighest = Math.max(indexMasterHighest, ft.getId());
                }
            }

            // offset for the child's ids
            if (indexChildLowest == Integer.MAX_VALUE) {
                indexAdd = 0;
            }
            else {
                // Offset for the child's standard notes. Example: child standard ids 1..3 and
                // master highest 5 give 5-1+1=5, so 1, 2, 3 become 6, 7, 8. A child lowest of 7
                // gives 0.
                indexAdd = indexChildLowest > indexMasterHighest
                    ? 0
                    : indexMasterHighest - indexChildLowest + 1;
            }

            for (Iterator iterator1 = child.getHeader().getFootnotes().iterator(); iterator1.hasNext();) {
                Element elem = (Element) iterator1.next();
                ElementFootnote ft = (ElementFootnote) elem;
                // Standard notes are copied in the later loop; this loop handles only the other
                // types.
                if (ft.getFootnoteType().intValue() == 3)
                    continue;

                // Try and find one of the same type in Master
                boolean haveIt = false;
                for (Iterator iterator2 = master.getHeader().getFootnotes().iterator(); iterator2.hasNext();) {
                    Element elemMaster =  (Element) iterator2.next();
                    ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                    if (ftMaster.getFootnoteType() != ft.getFootnoteType())
                        continue;
                    haveIt = true;
                    // Match by type but different id
                    if (ftMaster.getId() != ft.getId()) {
                        Assertions.trap();
                        mapFootnoteIds.put(ft.getId(), ftMaster.getId());
                    }
                    break;
                }

                if (!haveIt) {
                    Assertions.trap();
                    // Is the id already used in Master
                    haveIt = false;
                    for (Iterator iterator3 = master.getHeader().getFootnotes().iterator(); iterator3.hasNext();) {
                        Element elemMaster =  (Element) iterator3.next();
                        ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                        if (ftMaster.getId() == ft.getId()) {
                            haveIt = true;
                            break;
                        }
                    }
                    // A free id is copied unchanged with no mapping needed.
                    if (!haveIt) {
                        Assertions.trap();
                        master.getHeader().addFootnote(new ElementFootnote(ft, 3));
                    }
                    else {
                        // Same id but different type, add with a new id
                        Assertions.trap();
                        // The duplicate takes the current offset as its id and maps the old id to
                        // it. Incrementing indexAdd here also raises the offset later applied to
                        // standard notes.
                        ElementFootnote ftDup = new ElementFootnote(ft, 3);
                        ftDup.setId(indexAdd);
                        mapFootnoteIds.put(ft.getId(), ftDup.getId());
                        indexAdd++;
                        master.getHeader().addFootnote(ftDup);
                    }
                }
            }
        }

        // Same current-section lookup as inheritPageHeaders; every note added below is registered
        // in that section's footnote references.
        ElementSection sectOn = master.getHeader().getFirstSection();
        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());
        while (li.hasPrevious()) {
            Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection) elem;
                break;
            }
        }

        // after searching through main body to find the sectOn, we add in the footnotes
        for(Iterator iterator7 = child.getHeader().getFootnotes().iterator(); iterator7.hasNext();){
            Element elem =  (Element) iterator7.next();
            ElementFootnote ft = (ElementFootnote) elem;
            // With a non-empty master, only standard notes are copied here; with an empty master,
            // every child note is copied.
            if (!addStandard && ft.getFootnoteType().intValue() != 3)
                continue;

            ElementFootnote ftDup = new ElementFootnote(ft, 3);
            ftDup.setId(ft.getId() + indexAdd);
            // Only ids that actually changed enter the map, so an all-zero offset leaves
            // references alone.
            if (ftDup.getId() != ft.getId())
                mapFootnoteIds.put(ft.getId(), ftDup.getId());
            master.getHeader().addFootnote(ftDup);

            sectOn.getFootnoteRefs().addFootnoteId(ftDup.getId());
        }

        // update the references to the remapped footnotes
        if (mapFootnoteIds.size() > 0) {
            // Iterates the whole child document rather than just its body, so every footnote
            // reference is checked against the id map.
            DocIterator docIterator = new DocIterator(child);
            while (docIterator.hasNext()) {
                Element element = docIterator.nextElement();
                if (element instanceof ElementFootnoteReference) {
                    ElementFootnoteReference ref = (ElementFootnoteReference) element;
                    Integer newId = mapFootnoteIds.get(Integer.valueOf(ref.getFootnoteId()));
                    if (newId != null)
                        ref.setFootnoteId(newId.intValue());
                }
            }
        }
    }

    private void fixLeadingParagraph(Document child, boolean useParentFormat) {
        DocBody destBody = xsnv.getBody();
        // Applies only when the destination is inside a paragraph and the child has content, and
        // it records that paragraph for the later merge.
        if (destBody.isInPara() && child.getBody().size() > 0) {
            lastPara = (ElementPara) destBody.getCurrent();
            Element firstInChild = child.getBody().getFirstElement();

            // A child starting with a mark, body, table, section or break ends the open paragraph,
            // and restarts it when it was in a list.
            if (!isContentElement(firstInChild)) {
                destBody.endPara();
                if (lastPara.isInList()) {
                    destBody.restartPara();
                }
            }
            else if (firstInChild instanceof ElementParaCopy && lastPara.isInList() && (useParentFormat == false)) {
                destBody.endPara();
                destBody.restartPara();
            }
        }
    }
    
    private void copyChildElements(Document parent, Document child, DocIterator si, Map<Integer, Integer> listMap, boolean retainChildFormatting, boolean useParentFormat, boolean inline) throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, IOException, net.evsavo.env.xml.TinyException, InvalidImportException {
        if (logParentFormatIssues) {
            // Both warnings are only logged and do not change the import.
            boolean forceExplicit = xsnv.getDocument().getHeader().getTheme().equals(child.getHeader().getTheme()) == false;
            if (forceExplicit)
                log.warn("You are importing a child template with a different theme than that in the parent template");

            for (ParaStyle styleOn : child.getHeader().getParaStyles()) {
                if (styleOn instanceof TableStyle) {
                    ParaStyle parentOn = xsnv.getDocument().getHeader().getStyle(styleOn.getName());
                    if (parentOn instanceof TableStyle) {
                        TableStyle childStyle = (TableStyle) styleOn;
                        TableStyle parentStyle = (TableStyle) parentOn;
                        if ((childStyle.getConditionalStyles() != null) && (parentStyle.getConditionalStyles() != null)) {
                            Assertions.trap();
                            if (childStyle.getConditionalStyles().equals(parentStyle.getConditionalStyles()) == false)
                                log.warn("You are importing a child template with different conditional table styles for the style " + styleOn.getName());
                        }
                    }
                }
            }
        }

        // The processing count is locked for the copy and unlocked after the loop.
        xsnv.getStats().setCountLocked(true);    // lock out the processing count

        DocBody destBody = xsnv.getBody();
        // The destination's current character is kept only with useParentFormat; it sets the first
        // imported character's explicit format.
        ElementChar chrStart = useParentFormat ? destBody.getCurrentChar() : null;
        DocIterator it = new DocIterator(child.getBody());
        boolean insideC = false;
        Element e = it.peek();
        // When the child's leading ParaCopy will merge into the open paragraph but their
        // properties differ, a ParaEnd is added to close the destination paragraph first. Inline
        // imports skip this.
        if (e != null && e.getClass() == ElementParaCopy.class && destBody.isInPara() && !inline) {
            ElementParaCopy p = (ElementParaCopy) e;
            if (!((ElementPara) destBody.getCurrent()).getProperties().equals(p.getProperties())) {
                ElementParaEnd endPara = new ElementParaEnd((ElementPara) destBody.getCurrent());
                destBody.add(endPara);
            }
        }
        while (it != null && it.hasNext()) {
            Element elem = it.nextElement();

            // After entering a content control whose control type is not 3, the next ParaEnd is
            // dropped; ContentControlEnd also clears the flag.
            if (elem instanceof ElementParaEnd && insideC) {
                insideC = false;
                continue;
            }

            if (elem instanceof ElementImportStart)
                xsnv.getPosition().pushImportStack((ElementImportStart) elem);

            // A ParaCopy is skipped while the destination is in a paragraph or a content control,
            // because its content continues what is already open.
            if (elem.getClass() != ElementParaCopy.class || (!destBody.isInPara() && !(destBody.getCurrent() instanceof ElementContentControl))) {
                if (destBody.getCurrent() instanceof ElementContentControl && ((ElementContentControl) destBody.getCurrent()).getControlType() != 3)
                    insideC = true;

                if (elem instanceof ElementSection && parent.getHeader().allowsSectionBreaks())
                    checkBreakPosition(si, xsnv.getCurrentTag());

                // With useParentFormat, a type-3 element is not expanded while the destination is
                // already inside a type-3 element.
                boolean shouldSkipElement = useParentFormat && (elem.getType() == 3) && destBody.isInside(3);

                // we only do the start char for the first elem, always a ParaCopy or Char
                if (!shouldSkipElement && (chrStart != null) && (elem instanceof ElementChar)) {
                    // The first character is duplicated before formatting, so the child's element
                    // keeps its own values; its differences from chrStart become explicit.
                    elem = elem.duplicate(3, 3);
                    elem.setDiffAsExplicit(chrStart);
                }
                // Reaching any paragraph ends the carry-over, so only characters before the first
                // paragraph can take chrStart.
                if (elem instanceof ElementPara)
                    // only do first elem in first para
                    chrStart = null;

                if (!shouldSkipElement)
                    it = xsnv.expandElement(elem, it, 0);

                // only use the parent's format once, and only for the first char after the import tag
                useParentFormat = false;

                // Runs on the element actually expanded, which may be the duplicate made above.
                if (retainChildFormatting)
                    TagProcessor.mergeElementDiff(elem, destBody, xsnv.getHeader().getTheme(), child.getHeader().getTheme());
            }

            if (elem instanceof ElementImportEnd)
                xsnv.getPosition().popImportStack();

            if (elem instanceof ElementContentControlEnd)
                insideC = false;
        }

        xsnv.getStats().unlockCount();
    }

    /**
     * Does nothing unless fixLeadingParagraph recorded an open paragraph.
     */
    private void finishImportedPara(ImportTag.StripMode stripMode, DocIterator si) {
        if (lastPara != null)
            mergeLastPara(stripMode, si);
    }

    private void mergeLastPara(ImportTag.StripMode stripMode, DocIterator si) {
        // we merge the paragraph we were formatting into the new para the import generated.
        DocBody masterBody = xsnv.getBody();

        // When the destination is no longer in a paragraph and the source's next element is a
        // ParaEnd, the paragraph is only marked ended.
        if(!masterBody.isInPara() && si.peek() instanceof ElementParaEnd){
            masterBody.setParaEnded(true);
            return;
        }

        // Taken before any merging, so the format of the open paragraph's last own character
        // survives the removal below.
        ElementChar lastChar = findTrailingChar(lastPara.getChildren());

        // append the last para's contents into the para we started
        if (isFullStrip(stripMode)) {
            if (!masterBody.isInPara()) {
                if (masterBody.getLastElement() instanceof ElementPara)
                    masterBody.continueFrom(masterBody.getLastElement());
                else
                    masterBody.add(copyElement(lastPara));
            }
        }
        else
            masterBody.add(copyElement(lastPara));

        // get rid of the chars at the end of the current para
        removeTrailingChars((ElementPara) masterBody.getCurrent());

        // re-add the last char so the text after the import picks up its format
        if (lastChar != null)
            masterBody.add(copyElement(lastChar));

        // Sets the context's remove mode to REMOVE_YES once the merge is done.
        xsnv.setRemoveMode(TagProcessor.RemoveMode.REMOVE_YES);
    }

    /**
     * Does an element start a sub-paragraph element?
     * @param elem element list
     */
    private static boolean isContentElement(Element elem) {
        // A leading import start marker is looked past, so the element after it decides.
        if (elem instanceof ElementImportStart)
            elem = elem.getNext();

        // Parsed as (not a mark, body, table, section or break) OR an IElementCopy, so copies
        // count as content even when they are also one of the excluded kinds.
        return !(elem instanceof ElementMark) && !(elem instanceof IElementBody) && !(elem instanceof ElementTable) && !(elem instanceof ElementSection) && !(elem instanceof ElementBreak) || (elem instanceof IElementCopy);
    }

    /**
     * Removes the char elements at the end of the paragraph's children.
     * @param para para
     */
    private static void removeTrailingChars(ElementPara para) {
        // Removes consecutive characters from the end and stops at the first non-character.
        // Example: [Char a, Mark, Char b, Char c] loses c and b and keeps Mark and a.
        for (ListIterator<Element> it = para.getChildren().listIterator(para.getChildren().size()); it.hasPrevious(); ) {
            Element elem = it.previous();
            if (!(elem instanceof ElementChar))
                break;

            it.remove();
        }
    }

    private static boolean isFullStrip(ImportTag.StripMode stripMode) {
        return stripMode == ImportTag.StripMode.FULL;
    }

    /**
     * Finds the last char element in the list that is not inside an import start/end pair.
     * @param body BodyBlock
     * @return ElementChar
     */
    private static ElementChar findTrailingChar(ListBody body) {
        // Scans backwards. An ImportEnd starts skipping and an ImportStart stops it; the flag is a
        // single boolean, not a depth count. Example: [Char x, Start, Char y, End] skips y and
        // returns x, and a list with no characters returns null.
        ElementChar chr = null;
        boolean keepGoing = false;

        for (ListIterator<Element> it = body.listIterator(body.size()); it.hasPrevious(); ) {
            Element e = it.previous();
            if (e instanceof ElementImportEnd)
                keepGoing = true;
            else if (e instanceof ElementImportStart)
                keepGoing = false;
            else if (e instanceof ElementChar && !keepGoing)
                chr = (ElementChar) e;

            if (chr != null)
                break;
        }

        return chr;
    }

    /**
     * Returns true if the document's file type is 3.
     */
    private static boolean isStandalone(Document doc) {
        return doc.getHeader().getFileType() == 3;
    }

    /**
     * Every copy in this class made through this helper uses the same duplicate arguments.
     */
    private static Element copyElement(Element elem) {
        return elem.duplicate(1, 0);
    }

    /**
     * Rejects section breaks unless the iterator is in a base paragraph, throwing TagException
     * code 10 tied to the given tag.
     */
    private static void checkBreakPosition(DocIterator it, BaseTag tag) throws TagException {
        if (!it.isInBaseParagraph())
            throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", tag);
    }

}
