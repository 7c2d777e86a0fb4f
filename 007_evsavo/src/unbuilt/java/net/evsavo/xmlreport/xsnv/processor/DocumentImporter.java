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
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TableStyle;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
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
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ChartPart;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ReportTagProcessor;
import net.evsavo.xmlreport.xsnv.DocumentMerger;
import net.evsavo.xmlreport.xsnv.ThemeResolver;

import org.apache.log4j.Logger;

/**
 * Handles all logic related to importing a child document.
 */
public class DocumentImporter {

    private ReportTagProcessor context;

    /**
     * common paragraph for split during import (see mergeTrailingParagraph).
     */
    private ElementPara importPara;

    /**
     * chart part files that have already been copied from imported sub-templates.
     */
    private static ArrayList<String> addedChartFiles = new ArrayList<String>();

    /**
     * If true, log any formatting issues (sub-optimal results) when importing a sub-template.
     */
    private boolean logFormatIssues = EvsavoWrapper.getBooleanProperty("log.parent.format.issues");
    private static Logger logger = Logger.getLogger(DocumentImporter.class);

    /**
     * Where addSectionBreaks places section elements relative to the child body; both locations
     * can apply at once.
     */
    private enum BreakLocation {
        BEFORE, AFTER
    }

    public DocumentImporter(ReportTagProcessor xsnv) {
        this.context = xsnv;
    }

    /**
     * Imports the child document <code>data</code> into the current document at position <code>si</code>.
     *
     * @param si             the position where to insert the child document.
     * @param data           the child document input stream.
     * @param encoding       data encoding or null to use default encoding.
     * @param stripMode      strip mode for leading and trailing empty paragraphs.
     * @param sectionWhere   section break location (can be null).
     * @param filename       the filename of the import.
     * @param useChildStyles if true, use child document styles, and don't convert to parent template styles.  If false, convert to parent template styles.
     * @param useParentFormat	whether the imported child document should use parent formatting.
     *
     * @return <code>si</code>
     *
     * @throws TagException            invalid document
     * @throws DataSourceException       invalid Reader
     * @throws OutputLimitationException
     * @throws IOException             on file read error
     * @throws TinyException           on xml parse error
     */
    public DocIterator importChildDocument(DocIterator si, InputStream data, String encoding, ImportTag.StripMode stripMode, String sectionWhere, String filename, boolean useChildStyles, boolean useParentFormat) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException,
            IOException, TinyException {
        try {
            // depth is raised for the whole import and lowered in finally, so it stays balanced
            // when loading or copying throws.
            context.depth++;
            Document child = loadChildTemplate(data, encoding);

                // An empty child body imports nothing: no pictures, lists, headers or footnotes
                // are merged.
                if (child.getBody().size() > 0) {
                    // Order matters here. Preparation remaps the child and may split the open
                    // paragraph, copying then inserts the child at si, and finishImport rejoins
                    // the split paragraph.
                    Map<Integer, Integer> listMap = prepareChildImport(si, child, stripMode, sectionWhere, filename, useChildStyles, useParentFormat);
                    copyChildElements(context.getDocument(), child, si, listMap, useChildStyles, useParentFormat);
                    finishImport(stripMode, si);

                    // After populating the document, we need to update the calculated properties
                    // like complex tables and their total widths and total span fields.
                    context.getDocument().refreshTables();

                    AssertDocBody.verify(context.getDocument());
                }

        } finally {
            context.depth--;
        }
        return si;
    }

    public Document importIntoDocument(Document docParent, InputStream data, ImportTag.StripMode stripMode, boolean useChildStyles, boolean useParentFormat) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException,
            IOException, TinyException {
        Document child = loadChildTemplate(data, null);
        // Only paragraph stripping happens here. There are no section breaks, import markers, or
        // remapping of pictures, lists or footnotes.
        stripChildParagraphs(child, stripMode);

        DocBody destBody = context.getBody();

        DocIterator it = new DocIterator(child.getBody());
        while (it != null && it.hasNext()) {
            Element elem = it.next();

            if (elem instanceof ElementImportStart)
                context.getActivePosition().pushImportStack((ElementImportStart) elem);

            // Exact class check. A paragraph copy is dropped only when the destination already has
            // an open paragraph.
            if (elem.getClass() == (Class) ElementParaCopy.class && destBody.isInPara()) {
                // ignore ElementParaCopy
            } else {
                if (elem instanceof ElementSection)
                    checkBreakPlacement(it, context.getCurrentTag());
                // nextIterator may return a different iterator or null, and null ends the loop.
                it = context.nextIterator(elem, it, 0);
                if (useChildStyles)
                    ReportTagProcessor.applyExplicitDiff(elem, destBody, context.getHeader().getTheme(), child.getHeader().getTheme());
            }

            if (elem instanceof ElementImportEnd)
                context.getActivePosition().popImportStack();
        }

        // Returns the context's document, not docParent.
        return context.getDocument();
    }

    /**
     * Loads the child template from <code>data</code>.
     * The resulting document may not have any content in the body.
     *
     * @param data the child document to load
     * @param encoding data encoding or null to use default encoding.
     *
     * @return the loaded child
     *
     * @throws TagException on TagException
     * @throws DataSourceException on DataSourceException
     * @throws OutputLimitationException
     */
    private Document loadChildTemplate(InputStream data, String encoding) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException {
        // The import stack is only built when a debug handler is attached.
        String[] importStack = context.getReport().getDebugHandler() != null ? context.getImportStack(true) : null;
        Document doc;
        try {
            doc = context.getReport().loadTemplate(data, 0, context.getHeader(), context.getBody(), true, encoding, importStack);
        } catch (IOException ex) {
            // The IOException is rethrown as a TagException tied to the current tag, with the
            // original kept as the cause.
            throw new TagException(6, ex.getMessage(), context.getCurrentTag(), ex);
        }
        return doc;
    }

    /**
     * Prepares the child document before copying it into the parent at position <code>si</code>:
     * strips paragraphs, adds section breaks and import markers, and remaps elements and styles.
     *
     * @param si           the position at which to insert the child document.
     * @param child        the document to be inserted after processing.
     * @param stripMode    strip mode for leading and trailing empty paragraphs.
     * @param sectionWhere section break location (can be null).
     * @param filename     the filename of the import.
     * @param useParentFormat  whether the imported child document should resort to parent formatting upon parent-child level formatting conflicts.
     *
     * @throws TagException on TagException
     */
    private Map<Integer, Integer> prepareChildImport(DocIterator si, Document child, ImportTag.StripMode stripMode, String sectionWhere, String filename, boolean useChildStyles, boolean useParentFormat) throws TagException, TinyException {
        child.writeWorksheets(context.getLocale(), false);

        // Stripping runs before the section breaks and import markers are added, so those elements
        // are never taken for empty paragraphs and removed.
        stripChildParagraphs(child, stripMode);
        addSectionBreaks(si, child, sectionWhere);

        if (filename != null)
            wrapWithImportMarkers(child, filename, stripMode);

        Map<Integer, Integer> listMap = remapChildElements(context.getDocument(), child, useChildStyles, useParentFormat);

        // Runs after the markers and breaks are added, because it inspects the child's first
        // element, which may now be an import start or a section.
        fixLeadingPara(child, useParentFormat);
        return listMap;
    }

    /**
     * Updates the child document everywhere that is pertinent so it can become part of the parent document.
     *
     * @param parentDestDoc		parent document
     * @param child				child document to import
     * @param useChildStyles	whether to use the child styles upon conflict
     * @param useParentFormat	whether to use the parent formatting upon parent-child formatting conflict
     *
     * @return	the map from child list indexes to parent list indexes.
     */
    private Map<Integer, Integer> remapChildElements(Document parentDestDoc, Document child, boolean useChildStyles, boolean useParentFormat) {
        // copy the child image data to the parent
        int pictAdd = addPictureData(parentDestDoc, child);

        // Copy Embedded filenames, and remap indexes
        int embedAdd = addEmbedData(parentDestDoc, child);

        // copy the footnotes and headers and footers (now in the header) to the parent template
        mergeFootnotes(parentDestDoc, child);
        mergeChildHeaders(parentDestDoc, child);

        // remap the list indexes of the child to those of the parent.
        Map<Integer, Integer> listMap = DocumentMerger.buildListMap(child.getHeader(), parentDestDoc.getHeader());
        for (ParaStyle style : child.getHeader().getSortedStyles()) {
            style.setUsed(false);
        }
        DocumentMerger.mergeLists(child.getHeader(), listMap, parentDestDoc.getHeader());

        // resolve theme conflicts
        Theme masterTheme = parentDestDoc.getHeader().getTheme();
        ThemeResolver themeResolver = new ThemeResolver(child.getHeader().getTheme(), masterTheme);
        // The resolved colors are written into both themes, so parent and child agree on them
        // before any character is resolved below.
        masterTheme.putColors(themeResolver.getColors());
        child.getHeader().getTheme().putColors(themeResolver.getColors());


        // normalize all the other values in the elements
        int tableAdd = context.getBody().hasTable() ? context.getBody().getCurrentTable().getTableIndex() : 0;
        Integer mostRecentNumberedListIndex = null;
        Integer mostRecentBulletedListIndex = null;
        // get the parent document's most recent numbered and bulleted list index, for formatting purposes.
        if (useParentFormat) {
            // The whole parent is scanned, so each variable ends up holding the list index of the
            // last numbered or bulleted paragraph in document order. Each stays null when the
            // parent has no list of that kind.
            DocIterator docIterator = new DocIterator(parentDestDoc);
            while (docIterator.hasNext()) {
                Element elem = docIterator.next();
                if (!(elem instanceof ElementPara))
                    continue;
                ElementPara para = (ElementPara) elem;
                if (!para.getProperties().hasList())
                    continue;
                if (para.getProperties().getListDefinition().isNumbered()) {
                    mostRecentNumberedListIndex = para.getProperties().getListIndex().getIndex();
                } else {
                    mostRecentBulletedListIndex = para.getProperties().getListIndex().getIndex();
                }
            }
        }
        Integer indexFirstChildList = null;
        // Update the elements within the child document for the merge.
        DocIterator it = new DocIterator(child.getBody());
        while (it.hasNext()) {
            Element elem = it.next();

            // remap the levels
            offsetElementLevel(elem);

            if (elem instanceof ElementTable) {
                ElementTable tabl = (ElementTable) elem;
                // Child table indexes are shifted by the index of the table currently open in the
                // parent body, or left unchanged outside a table.
                tabl.setTableIndex(tabl.getTableIndex() + tableAdd);
            } else if (elem instanceof ElementPict) {
                ElementPict pict = (ElementPict) elem;
                pict.setPictIndex(pictAdd + pict.getPictIndex());
                // The alternate picture index gets the same offset as the main one.
                pict.setAltPictIndex(pictAdd + pict.getAltPictIndex());
                pict.setPictData(null);	// make sure not lazy loading it
            } else if (elem instanceof ElementChart) {
                ElementChart chart = (ElementChart) elem;
                chart.offsetPictIndex(pictAdd);
                addChartParts((ElementChart) elem, child, addedChartFiles);
            } else if (elem instanceof ElementChartNative) {
                ElementChartNative chart = (ElementChartNative) elem;
                chart.offsetPictIndex(pictAdd);
            } else if (elem instanceof ElementObject) {
                ElementObject obj = (ElementObject) elem;
                // Embed and picture indexes shift by the parent's counts before the child's data
                // was added, and the relationship id is cleared.
                obj.setEmbedIndex(obj.getEmbedIndex() + embedAdd);
                obj.setPictIndex(obj.getPictIndex() + pictAdd);
                obj.setPictData(null);	// make sure not lazy loading it
                obj.setObjectRelId((String)null);
            } else if (elem instanceof ElementPara) {
                // update the list index of this para
                ElementPara para = (ElementPara) elem;
                if (para.getProperties().hasList()) {
                    // use the list map, unless useParentFormat is set
                    Integer id;
                    // Only paragraphs of the first list met in the child take the parent's most
                    // recent list of the same kind. The first one sets indexFirstChildList, and
                    // later paragraphs with the same list index match it too. Paragraphs of any
                    // other list go through listMap.
                    if (useParentFormat && ((indexFirstChildList == null) || (indexFirstChildList == para.getProperties().getListIndex().getIndex()))) {
                        // first list of the child template
                        ParaSubList subList = child.getHeader().getSubList(para.getProperties().getListIndex().getIndex(), para.getProperties().getListLevel());
                        // Get either the most recent list of that type, or the listMap value in the case that
                        // there isn't a list in the parent doc of that same type.
                        id = ((subList.isNumbered()) ? mostRecentNumberedListIndex : mostRecentBulletedListIndex);
                        // The parent has no list of this kind, so the paragraph falls back to the
                        // regular mapping.
                        if (id == null)
                            id = listMap.get(para.getProperties().getListIndex().getIndex());
                        indexFirstChildList = para.getProperties().getListIndex().getIndex();
                    } else {
                        id = listMap.get(para.getProperties().getListIndex().getIndex());
                    }
                    // A list index with no entry in listMap leaves the paragraph's list index
                    // unchanged.
                    if (id != null)
                        para.getProperties().setListIndex(new ListIndexProperty(id));
                }
            } else if (elem instanceof ElementChar) {
                ElementChar chr = (ElementChar) elem;
                if (chr.getFont() != null) {
                    // Fonts used by child characters are marked used only when the parent already
                    // has a font of that name. Unknown fonts are not added here.
                    FontAttributes font = parentDestDoc.getHeader().findFontByName(chr.getFont().getName());
                    if (font != null)
                        font.setUsed(true);
                }
                if (useChildStyles)
                    themeResolver.resolve(chr);
            }
        }

        // remap all the style and direct diffs to lists in the child.
        child.getHeader().remapListIndexes(listMap);
        // bring in the most recent parent lists so the child can use their formatting.
        if (mostRecentBulletedListIndex != null)
            child.getHeader().importListIndex(parentDestDoc, mostRecentBulletedListIndex);
        if (mostRecentNumberedListIndex != null)
            child.getHeader().importListIndex(parentDestDoc, mostRecentNumberedListIndex);
        return listMap;
    }

    /**
     * Updates the chart parts of the chart, renaming parts that were already added.
     *
     * @param chart    chart element
     * @param child    child document
     * @param addedFiles   list of files already added
     */
    private void addChartParts(ElementChart chart, Document child, ArrayList addedFiles) {
        List<ChartPart> newRefFiles = new ArrayList<ChartPart>();
        for (ChartPart entry : chart.getReferencedFiles()) {
            // A name that is already taken gets a fresh one, which is recorded so later charts
            // avoid it as well. In both branches the chart receives a new list of new ChartPart
            // objects.
            if (addedFiles.contains(entry.getPartName())) {
                Diagnostics.checkpoint();
                String newName = uniqueChartPartName(entry.getPartName(), addedFiles);
                addedFiles.add(newName);
                newRefFiles.add(new ChartPart(newName, entry.getContentType(), entry.getContent()));
            } else {
                Diagnostics.checkpoint();
                newRefFiles.add(new ChartPart(entry));
                addedFiles.add(((Map.Entry) entry).getKey());
            }
        }
        chart.setReferencedFiles(newRefFiles);
    }

    /**
     * come up with a unique part name
     *
     * @param name		   the original name
     * @param addedFiles   list of files already added
     *
     * @return a unique partfile name
     */
    private String uniqueChartPartName(String name, ArrayList addedFiles) {
        int i = 1;
        // Candidates are numbered from 1. A taken name containing "style" is tried as
        // word/charts/style1.xml, then style2.xml, and so on until a free one is found. The same
        // applies to names containing "colors".
        while (addedFiles.contains(name)) {
            if (name.contains("style"))
                name = String.format("word/charts/style%d.xml", i);
            if (name.contains("colors"))
                name = String.format("word/charts/colors%d.xml", i);
            i++;
        }
        return name;
    }

    private void offsetElementLevel(Element elem) {
        BaseTag xmlTag = (elem instanceof BaseTag) ? (BaseTag)elem : null;
        // An element that carries a tag is leveled through that tag, even when it is itself a
        // BaseTag.
        if (elem instanceof IElementWithTag)
            xmlTag = ((IElementWithTag)elem).getTag();
        // Example: a child tag at level 1 imported where currentLevel is 2 ends up at level 3.
        if (xmlTag != null)
            xmlTag.setLevel(xmlTag.getLevel() + context.currentLevel);
    }


    /**
     * Merges the headers, footers and header/footer styles from <code>child</code> into <code>master</code>.
     *
     * @param master the parent document
     * @param child	 the document with headers, footers, etc
     */
    private void mergeChildHeaders(Document master, Document child) {
        DocumentMerger.mergeHeaderFooterStyles(child.getHeader(), master.getHeader());
        
        DocumentMerger.mergeHeaderFooter(child, 0, master.getHeader());
        DocumentMerger.mergeHeaderFooter(child, 3, master.getHeader());
        DocumentMerger.mergeHeaderFooter(child, 2, master.getHeader());

        DocumentMerger.mergeHeaderFooter(child, 0, master.getHeader());
        DocumentMerger.mergeHeaderFooter(child, 1, master.getHeader());
    }

    /**
     * Adds image data from <code>child</code> to the image data of <code>master</code>.
     *
     * @param master the parent document
     * @param child	 the document with the images
     * @return the offset to add to the child picture indexes
     */
    private int addPictureData(Document master, Document child) {
        // Copy Picture data, and remap indexes
        int pictAdd = master.getHeader().getPictureCount();
        // pictAdd is read before appending, so it equals the index the child's first picture
        // receives. Example: with 4 pictures already in the parent, child picture 0 becomes 4.
        for (int i = 0; i < child.getHeader().getPictureCount(); i++) {
            DocHeader.PictData pict = new DocHeader.PictData(child.getHeader().getPicture(i));
            master.getHeader().addPictureData(pict);
        }
        master.getHeader().normalizePictureNames();
        return pictAdd;
    }

    /**
     * Add Embedded filenames from <code>child</code> to the Embedded filenames of <code>master</code>.
     *
     * @param master the parent document
     * @param child	 the document with the embedded objects
     * @return the offset to add to the child embed indexes
     */
    private int addEmbedData(Document master, Document child) {
        // Copy Embedded filenames, and remap indexes
        int embedAdd = master.getHeader().getEmbedCount();
        // embedAdd is read before appending, so child embed index 0 maps to the parent's old embed
        // count.
        Iterator it = child.getHeader().embedIterator();
        while (it.hasNext()) {
            DocHeader.EmbedData ed = (DocHeader.EmbedData) it.next();
                master.getHeader().addEmbedData(ed);
        }
        master.getHeader().normalizeEmbedNames();
        return embedAdd;
    }

    /**
     * Strips leading and trailing empty paragraphs from the child document, depending on the mode <code>stripMode</code>.
     * Trailing paragraphs are not stripped from a full document.
     *
     * @param stripMode strip mode
     */
    private void stripChildParagraphs(Document child, ImportTag.StripMode stripMode) {
        ListBody body = child.getBody();

        // remove leading paragraphs
        if (isFullStrip(stripMode) || stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA) {
            // Leading empty paragraphs are removed in FULL mode, and only the first one in
            // SINGLE_LEADING_PARA mode. A body made only of empty paragraphs ends up empty.
            while (body.size() > 0) {
                if ((body.first() instanceof ElementPara) && ((ElementPara) body.first()).isEmpty()) {
                    body.removeFirstElement();
                } else {
                    break;
                }
                if (stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA)
                    break;
            }
        }

        // remove trailing paragraphs
        if (isFullStrip(stripMode) && !isFullDocument(child)) {
            // Trailing empty paragraphs of a full-format document are kept.
            while (body.size() > 0) {
                if ((body.last() instanceof ElementPara) && ((ElementPara) body.last()).isEmpty()) {
                    body.removeLastElement();
                } else {
                    break;
                }
            }
        }

        // when importing inside a paragraph or content control, turn the first child paragraph into a copy.
        DocBody destBody = context.getBody();
        // Exact class check, so subclasses of ElementPara are not converted. The first paragraph
        // becomes an ElementParaCopy so its contents can flow into the paragraph or content
        // control already open at the insert point.
        if (isFullStrip(stripMode) && (destBody.isInPara() || destBody.getCurrentParent() instanceof ElementContentControl) && (body.size() > 0) && (body.first().getClass() == ElementPara.class))
            body.replace(0, new ElementParaCopy((ElementPara) body.first()));
    }

    /**
     * Adds a section break before and/or after the child document, depending on <code>sectionWhere</code>.
     *
     * @param si           the position at which to insert the child document
     * @param child        the child document
     * @param sectionWhere ';' separated list of section tokens ("even", "odd", "continuous", "before-page", etc.) (can be null)
     *
     * @throws TagException if {@link DocIterator#isAtBaseLevel()} returns false
     */
    private void addSectionBreaks(DocIterator si, Document child, String sectionWhere) throws TagException {
        EnumSet<BreakLocation> locations = EnumSet.noneOf(BreakLocation.class);
        // Both sides default to section type 1 unless a token changes it.
        int sectionTypeBefore = 1;
        int sectionTypeAfter = 1;

        // A null or empty value adds no breaks and skips the base-level check.
        if (sectionWhere != null && !sectionWhere.isEmpty()) {
            checkBreakPlacement(si, context.getCurrentTag());

            // Tokens are applied left to right, and later ones override earlier types. For
            // example, "odd;before-inline" gives type 0 before and 3 after, with a break only
            // before. Only location tokens add breaks; "even", "odd" and "continuous" on their own
            // set types but add none. Empty tokens between separators are skipped.
            StringTokenizer st = new StringTokenizer(sectionWhere, ";", false);
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                if (tok.equals("even")) {
                	sectionTypeBefore = 2;
                	sectionTypeAfter = 2;
                } else if (tok.equals("odd")) {
                	sectionTypeBefore = 3;
                	sectionTypeAfter = 3;
                } else if (tok.equals("continuous")) {
                	sectionTypeBefore = 0;
                	sectionTypeAfter = 0;
                } else if (tok.equals("before-inline")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeBefore = 0;
                } else if (tok.equals("before-page")) {
                    locations.add(BreakLocation.BEFORE);
                } else if (tok.equals("after-inline")) {
                    locations.add(BreakLocation.AFTER);
                    sectionTypeAfter = 0;
                } else if (tok.equals("after-page")) {
                    locations.add(BreakLocation.AFTER);
                } else if (tok.equals("distinct")) {
                    locations.add(BreakLocation.BEFORE);
                    locations.add(BreakLocation.AFTER);
                	sectionTypeBefore = 1;
                	sectionTypeAfter = 1;
                } else {
                    // Any other token, including a case variant such as "Even", throws
                    // IllegalArgumentException rather than a TagException.
                    throw new IllegalArgumentException("Unknown break property: " + tok);
                }
            }

            addBreakElements(child, locations, sectionTypeBefore, sectionTypeAfter);
        }
    }

    /**
     * Inserts a {@link net.evsavo.document.element.ElementImportStart} element at the start of the
     * child template and a {@link net.evsavo.document.element.ElementImportEnd} element at the end.
     *
     * @param child the child document
     * @param filename the filename of the import
     * @param stripMode strip mode
     */
    private void wrapWithImportMarkers(Document child, String filename, ImportTag.StripMode stripMode) {
        ListBody body = child.getBody();
        ElementImportStart start = new ElementImportStart(filename);
        ElementImportEnd end = new ElementImportEnd();

        // When the child starts with a paragraph copy, the start marker goes inside it, so it
        // travels with the content merged into the open paragraph.
        if (body.size() > 0 && body.first().getClass() == ElementParaCopy.class)
            ((ElementParaCopy) body.first()).getChildren().prepend(start);
        else
            body.prepend(start);
        // In FULL mode the end marker goes inside the last paragraph; otherwise it is appended at
        // body level.
        if ((body.last() instanceof ElementPara) && isFullStrip(stripMode))
            ((ElementPara) body.last()).getChildren().append(end);
        else
            body.append(end);
    }

    /**
     * Adds section breaks of type <code>sectionTypeBefore</code> and/or of type <code>sectionTypeAfter</code> to <code>child</code> at the locations indicated by <code>locations</code>.
     *
     * @param child the document into which to add the section breaks.
     * @param locations the locations at which the section breaks are inserted.
     * @param sectionTypeBefore the type of sections to insert before the body.
     * @param sectionTypeAfter the type of sections to insert after the body.
     */
    private void addBreakElements(Document child, EnumSet<BreakLocation> locations, int sectionTypeBefore, int sectionTypeAfter) {
        ListBody body = child.getBody();
        if (locations.contains(BreakLocation.BEFORE)) {
            // A leading paragraph copy is turned back into an ElementPara because the section
            // break now comes before it, so it can no longer flow into the open paragraph.
            if (body.first().getClass() == ElementParaCopy.class)
                body.replace(0, new ElementPara((ElementPara) body.first(), 1, 1));
            ElementSection section = new ElementSection(child.getHeader().getSection(), true);
            section.setSectionType(sectionTypeBefore);
            body.prepend(section);
        }
        if (locations.contains(BreakLocation.AFTER)) {
            // The trailing break copies the parent body's current section, while the leading one
            // copies the child's header section.
            ElementSection section = new ElementSection(context.getBody().getSection(), true);
            section.setSectionType(sectionTypeAfter);
            body.append(section);
        }
    }

    /**
     * Adds the child footnotes to <code>master</code> and updates ids in the footnote references
     * in the child.
     *
     * @param master parent model
     * @param child   child model
     */
    private void mergeFootnotes(Document master, Document child) {
        // A child without footnotes leaves the parent and all child references untouched.
        if (child.getHeader().getFootnotes().size() == 0)
            return;
        Map<Integer, Integer> mapFootnoteIds = new HashMap<Integer, Integer>();
        boolean addStandard = false;

        // offset the child footnote ids so they do not collide with those of the parent
        int indexAdd;
        // A parent without footnotes keeps the child ids unchanged and takes every note type from
        // the child, not only type 3.
        if (master.getHeader().getFootnotes().size() == 0) {
            indexAdd = 0;
            addStandard = true;
        } else {
            // Starts at Integer.MAX_VALUE so that a child without any note-type-3 footnote can be
            // recognized in the offset formula below.
            int indexChildLowest = Integer.MAX_VALUE;
            for (Element elem : child.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getNoteType() == 3)
                    indexChildLowest = Math.min(indexChildLowest, ft.getId());
            }

            int indexMasterHighest = 0;
            for (Element elem : master.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getNoteType() == 3)
                    indexMasterHighest = Math.max(indexMasterHighest, ft.getId());
            }

            // Offset that lifts the child's note-type-3 ids above the parent's highest one. It is
            // 0 when the child has none of that type or its lowest id is already above the
            // parent's highest. Example: child lowest 2, parent highest 5 gives 5 - 2 + 1 = 4, so
            // child id 2 becomes 6.
            indexAdd = (indexChildLowest == Integer.MAX_VALUE) ? 0 : ((indexChildLowest > indexMasterHighest) ? 0 : indexMasterHighest - indexChildLowest + 1);
            for (Element elem : child.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getNoteType() == 3)
                    continue;

                // For other note types, if the parent already has one of the same type, child
                // references are redirected to the parent's id and nothing is added.
                boolean haveIt = false;
                for (Element elemMaster : master.getHeader().getFootnotes()) {
                    ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                    if (ftMaster.getNoteType() != ft.getNoteType())
                        continue;
                    haveIt = true;
                    if (ftMaster.getId() != ft.getId()) {
                        Diagnostics.checkpoint();
                        mapFootnoteIds.put(ft.getId(), ftMaster.getId());
                    }
                    break;
                }
                if (haveIt)
                    continue;

                // The parent has no footnote of this type. The child's copy keeps its own id if
                // that id is free in the parent; otherwise it gets the next value from indexAdd,
                // and the old id is mapped to the new one.
                Diagnostics.checkpoint();
                haveIt = false;
                for (Element elemMaster : master.getHeader().getFootnotes()) {
                    ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                    if (ftMaster.getId() == ft.getId()) {
                        haveIt = true;
                        break;
                    }
                }
                if (!haveIt) {
                    Diagnostics.checkpoint();
                    master.getHeader().addFootnote(new ElementFootnote(ft, 3));
                    continue;
                }

                Diagnostics.checkpoint();
                ElementFootnote ftDup = new ElementFootnote(ft, 3);
                ftDup.setId(indexAdd);
                mapFootnoteIds.put(ft.getId(), ftDup.getId());
                indexAdd++;
                master.getHeader().addFootnote(ftDup);
            }
        }

        // find current section
        ElementSection sectOn = master.getHeader().getSection();
        // The footnote ids are registered on the last section element of the parent body, or on
        // the header section when the body has none.
        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());
        while (li.hasPrevious()) {
            Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection) elem;
                break;
            }
        }

        // copy the footnotes
        for (Element elem : child.getHeader().getFootnotes()) {
            ElementFootnote ft = (ElementFootnote) elem;
            // unless the parent had no footnotes, only the normal footnotes are copied.
            if (!addStandard && (ft.getNoteType() != 3))
                continue;

            ElementFootnote ftDup = new ElementFootnote(ft, 3);
            // Every copied footnote is shifted by indexAdd. Only ids that actually change are
            // recorded for remapping.
            ftDup.setId(ft.getId() + indexAdd);
            if (ftDup.getId() != ft.getId())
                mapFootnoteIds.put(ft.getId(), ftDup.getId());
            master.getHeader().addFootnote(ftDup);
            sectOn.getNoteProperties().addFootnoteId(ftDup.getId());
        }

        // References are rewritten only when at least one id changed. Ids absent from the map stay
        // as they are.
        if (mapFootnoteIds.size() > 0) {
            // remap all the footnote IDs.
            DocIterator docIterator = new DocIterator(child);
            while (docIterator.hasNext()) {
                Element element = docIterator.next();
                if (element instanceof ElementFootnoteReference) {
                    ElementFootnoteReference ref = (ElementFootnoteReference) element;
                    Integer newId = mapFootnoteIds.get(ref.getFootnoteId());
                    if (newId != null)
                        ref.setFootnoteId(newId);
                }
            }

        }

    }

    /**
     * Splits the current paragraph of the parent document before the child is inserted and remembers it
     * in {@link #importPara}.
     *
     * @param child the child document that is to be inserted into the parent document.
     */
    private void fixLeadingPara(Document child, boolean useParentFormat) {
        DocBody destBody = context.getBody();
        // importPara is only set when the insert point is inside a paragraph and the child has
        // content.
        if (!destBody.isInPara() || child.getBody().size() <= 0)
            return;
        importPara = (ElementPara) destBody.getCurrentParent();
        Element firstInChild = child.getBody().first();
        // The child starts with something that cannot join a paragraph, such as a table, section,
        // mark, break or body. The current paragraph is split at the insert point, and its first
        // part is removed if empty.
        if (!canCopyElement(firstInChild)) {
            destBody.splitPara();
            if (importPara.isEmpty())
                destBody.removeEmptyPara();
        } else if (firstInChild instanceof ElementParaCopy && importPara.isEmpty() && !useParentFormat) {
            destBody.splitPara();
            destBody.removeEmptyPara();
        }
    }

    /**
     * Copies the elements of the child document to the parent at position <code>si</code>.
     *
     * @param parent     the parent document.
     * @param child      the document to be inserted.
     * @param si         the position at which to insert the child document.
     * @param retainChildFormatting	whether the imported child document should retain its own styles/formatting.
     * @param useParentFormat	 whether to use the parent formatting instead upon conflict with the child level formatting.
     *
     * @throws OutputLimitationException
     * @throws IOException             on file reading error
     * @throws DataSourceException       on data source API error
     * @throws TagException            on invalid tag
     * @throws TinyException           on xml parse error
     */
    private void copyChildElements(Document parent, Document child, DocIterator si, Map<Integer, Integer> listMap, boolean retainChildFormatting, boolean useParentFormat) throws OutputLimitationException, DataSourceException, TagException, TemplateParseException,
              IOException, TinyException {
        // This block only logs warnings and does not change the import.
        if (logFormatIssues) {
            // check for any conflicts in conditional table formats
            boolean forceExplicit = !context.getDocument().getHeader().getTheme().equals(child.getHeader().getTheme());
            if (forceExplicit)
                logger.warn("You are importing a child template with a different theme than that in the parent template");
            for (ParaStyle styleOn : child.getHeader().getSortedStyles()) {
                if (!(styleOn instanceof TableStyle))
                    continue;
                ParaStyle parentOn = context.getDocument().getHeader().getStyleByName(styleOn.getName());
                if (!(parentOn instanceof TableStyle))
                    continue;
                TableStyle childStyle = (TableStyle) styleOn;
                TableStyle parentStyle = (TableStyle) parentOn;
                if ((childStyle.getConditionalFormats() == null) || (parentStyle.getConditionalFormats() == null))
                    continue;
                Diagnostics.checkpoint();
                if (!childStyle.getConditionalFormats().equals(parentStyle.getConditionalFormats()))
                    logger.warn("You are importing a child template with different conditional table styles for the style " + styleOn.getName());
            }
        }

        // copy all the necessary elements into the master.
        context.defaults.save(true);
        DocBody destBody = context.getBody();
        DocIterator it = new DocIterator(child.getBody());
        boolean insideC = false;
        while (it != null && it.hasNext()) {
            Element elem = it.next();

            if ((elem instanceof ElementParaEnd) && insideC) {
                // skip the paragraph end while inside an open content control
                insideC = false;
                continue;
            }
            if (elem instanceof ElementImportStart)
                context.getActivePosition().pushImportStack((ElementImportStart) elem);

            // Exact class check. Paragraph copies are dropped when the destination already has an
            // open paragraph or content control, so their children merge into it.
            if (elem.getClass() == (Class) ElementParaCopy.class && (destBody.isInPara() || destBody.getCurrentParent() instanceof ElementContentControl)) {
                // ignore ElementParaCopy
            } else {
                // While the destination is an open content control whose state is other than 3,
                // the next paragraph end from the child is skipped.
                if (destBody.getCurrentParent() instanceof ElementContentControl) {
                    if (((ElementContentControl) destBody.getCurrentParent()).getState() != 3)
                        insideC = true;
                }
                if ((elem instanceof ElementSection) && parent.getHeader().isWordDocument())
                    checkBreakPlacement(si, context.getCurrentTag());

        	    // If we use the parent format, the para properties from the child will be discarded.
        	    boolean shouldSkipElement = useParentFormat && (elem.getType() == 3) && destBody.hasElementType(3);

                // Only the first element that reaches this point can be skipped, because the flag
                // is cleared right after it whether it was skipped or not.
                if (!shouldSkipElement)
                	it = context.nextIterator(elem, it, 0);
                useParentFormat = false;	// The child document should use parent formatting only once!

                if (retainChildFormatting)
                    ReportTagProcessor.applyExplicitDiff(elem, destBody, context.getHeader().getTheme(), child.getHeader().getTheme());
            }

            if (elem instanceof ElementImportEnd)
                context.getActivePosition().popImportStack();

            if (elem instanceof ElementContentControlEnd) {
                // now we are no longer in a Content control, reset flag.
                insideC = false;
            }
        }

        // restore the default values
        context.defaults.restore();
    }

    /**
     * Deletes the trailing "common" paragraph at the end of the child document imported into the current position.
     *
     * @param stripMode strip mode
     * @param si    position at which the child document is imported.
     */
    private void finishImport(ImportTag.StripMode stripMode, DocIterator si) {
        // only needed if the paragraph was split when the import started
        if (importPara != null) {
        	mergeTrailingParagraph(stripMode, si);
        }
    }

    private void mergeTrailingParagraph(ImportTag.StripMode stripMode, DocIterator si) {
        DocBody masterBody = context.getBody();

        // If we are not in a paragraph and the next element is the paragraph end, undo the split.
        if (!masterBody.isInPara() && (si.peek() instanceof ElementParaEnd)) {
            masterBody.undoSplit(true);
            return;
        }

        // Re-create the common paragraph and end it with a copy of its last character.
        ElementChar lastChar = findTrailingChar(importPara.getChildren());
        // In FULL mode, a paragraph that already follows is reused, and a copy of importPara is
        // inserted only when there is none. In other modes a copy is always inserted.
        if (isFullStrip(stripMode)) {
            if (!masterBody.isInPara()) {
                if (masterBody.getNextElement() instanceof ElementPara) {
                    masterBody.moveTo(masterBody.getNextElement());
                } else {
                    masterBody.insert(duplicateElement(importPara));
                }
            }
        } else {
            // If it's not a FULL strip, then the common paragraph will always be re-used anyways.
            masterBody.insert(duplicateElement(importPara));
        }
        // The paragraph's trailing characters are replaced by a single copy of importPara's last
        // character found outside nested imports.
        removeTrailingChars((ElementPara) masterBody.getCurrentParent());
        masterBody.insert(duplicateElement(lastChar));

        context.removeMode = ReportTagProcessor.RemoveMode.REMOVE_YES;
    }

    /**
     * Returns true if any characters can be copied from the element <code>elem</code>.
     */
    private static boolean canCopyElement(Element elem) {
        // A leading import marker is skipped, so the decision rests on the element after it.
        if (elem instanceof ElementImportStart)
            elem = elem.getNext();
        // IElementCopy elements count as copyable even when they are also one of the excluded
        // kinds.
        return !((elem instanceof ElementMark) || (elem instanceof IElementBody) || (elem instanceof ElementTable) || (elem instanceof ElementSection) || (elem instanceof ElementBreak)) || (elem instanceof IElementCopy) ;
    }

    /**
     * Removes trailing characters from the end of paragraph <code>para</code>.
     *
     * @param para the paragraph from which to remove the trailing characters.
     */
    private static void removeTrailingChars(ElementPara para) {
        ListIterator<Element> it = para.getChildren().listIterator(para.getChildren().size());
        // Stops at the first non-character element from the end, so characters before it are kept.
        while (it.hasPrevious()) {
            Element elem = (Element) it.previous();
            if (!(elem instanceof ElementChar)) {
                break;
            }
            it.remove();
        }
    }

    /**
     * @param stripMode strip mode
     *
     * @return true if the given mode is {@link ImportTag.StripMode#FULL}
     */
    private static boolean isFullStrip(ImportTag.StripMode stripMode) {
        return (stripMode == ImportTag.StripMode.FULL);
    }

    /**
     * Searches the trailing characters of <code>body</code> for a character element, skipping nested imports.
     *
     * @param body the body in which to find the last character.
     * @return the first character found looking from the end of body.
     */
    private static ElementChar findTrailingChar(ListBody body) {
        ElementChar chr = null;
        boolean keepGoing = false;
        ListIterator<Element> it = body.listIterator(body.size());

        // Walking backwards, characters between an ImportEnd and the next ImportStart belong to a
        // nested import and are passed over. The result is null when no character qualifies.
        while (it.hasPrevious()) {
            Element e = (Element) it.previous();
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
     * Returns true if document <code>doc</code> has the full document format.
     */
    private static boolean isFullDocument(Document doc) {
        return doc.getHeader().getFormat() == 3;
    }

    /**
     * Creates a copy of element <code>elem</code>.
     */
    private static Element duplicateElement(Element elem) {
        return elem.duplicate(1, 0);
    }

    /**
     * Throws if breaks cannot be placed at the position of <code>it</code>; they are only allowed in the base paragraphs.
     */
    private static void checkBreakPlacement(DocIterator it, BaseTag tag) throws TagException {
        if (!it.isAtBaseLevel())
            throw new TagException(10,
                                   "You can only place breaks before/after an import in the base paragraphs", tag);
    }

}
