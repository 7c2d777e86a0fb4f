package net.evsavo.xmlreport.xsnv.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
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
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ReportProcessor;
import net.evsavo.xmlreport.xsnv.DocMerger;
import net.evsavo.xmlreport.xsnv.ThemeColorMapper;

import org.apache.log4j.Logger;

/**
 * Merge two templates (documents).
 */
public class DocumentImporter {

    private ReportProcessor context;

    /**
     * The body's last paragraph when the import started; it is re-added by finishImport.
     */
    private ElementPara importPara;

    // These names can't be repeated. We have to track them globally for the entire template.
    private static ArrayList<String> usedChartNames = new ArrayList<String>();

    /**
     * Read once per importer. When set, differences in theme and conditional table styles are only
     * logged, never corrected.
     */
    private boolean logFormatIssues = EvsavoWrapper.getBooleanProperty("log.parent.format.issues");

    private static Logger logger = Logger.getLogger(DocumentImporter.class);

    public DocumentImporter(ReportProcessor context) {
        this.context = context;
    }

    public DocIterator importTemplate(DocIterator location, InputStream importedStream, String sourceName, ImportTag.StripMode stripMode,
                                      String breakAttrib, String parityAttrib, String importName, boolean diffstyles, boolean combineList)
            throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException {
        try {
            // Raised for the whole import and lowered in finally, so depth stays balanced when
            // loading or merging throws.
            context.depth++;

            Document importedDoc = loadDocument(importedStream, sourceName);

            // if we have stuff to import!
            if (importedDoc.getBody().size() > 0) {
                // prepare for import.
                Map<Integer, Integer> listMap = prepareImport(location, importedDoc, stripMode, breakAttrib, parityAttrib, importName, diffstyles, combineList);

                // insert the elements of the imported document into our document.
                insertImportedElements(context.getDocument(), importedDoc, location, listMap, diffstyles, combineList);

                // any last cleanup needed.
                finishImport(stripMode, location);
                // Tables are laid out only after the imported elements and the restored paragraph
                // are all in place.
                context.getDocument().layoutTables();
                AssertDocBody.assertDocument(context.getDocument());
            }
        } finally {
            context.depth--;
        }

        // The same iterator that was passed in. An empty imported body leaves the document
        // untouched.
        return location;
    }

    /**
     * Import a document and add its elements to our document via the document processor. Return the current document.
     *
     * @param dm            - our parent template
     * @param importStream  - the document to import
     * @param stripMode     - the import strip mode
     * @param diffStyles    - true to diff the styles of the imported elements
     * @param combineLists  - true to combine lists
     * @return the current document
     */
    public Document importDocument(Document dm, InputStream importStream, ImportTag.StripMode stripMode, boolean diffStyles, boolean combineLists) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException {
        // Unlike importTemplate, no pictures, styles, footnotes or list ids are merged here; the
        // child's elements are visited as loaded.
        Document dmNew = loadDocument(importStream, null);

        stripImportedParas(dmNew, stripMode);

        DocBody body = context.getBody();
        // get the additional elements and add them into body via the document processor.
        ListBody list = dmNew.getBody();
        Element element;
        DocIterator iter = new DocIterator(list);
        // visit may return a different iterator, and a null one ends the loop.
        while (iter != null && iter.hasNext()) {
            element = iter.nextElement();

            // always push it. It will get popped when we hit ElementImportEnd.
            if (element instanceof ElementImportStart)
                context.getCurrentPosition().pushImportStack((ElementImportStart) element);

            if (element.getClass() != ElementParaCopy.class || !body.lastIsPara()) {
                // Sections are allowed only at the base location; elsewhere this throws
                // TagException 10.
                if (element instanceof ElementSection)
                    requireBaseLocation(iter, context.getCurrentTag());
                iter = context.visit(element, iter, 0);

                // diff the styles
                if (diffStyles)
                    ReportProcessor.applyDiff(element, body, context.getHeader().getTheme(), dmNew.getHeader().getTheme());
            }

            // pop it once we get out of the import.
            if (element instanceof ElementImportEnd)
                context.getCurrentPosition().popImportStack();
        }
        return context.getDocument();
    }

    private Document loadDocument(InputStream importStream, String importName) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException {

        // Import file names are collected only when a debug handler is attached.
        String[] importedLocations = context.getReport().getDebugHandler() != null ? context.getImportFilenames(true) : null;

        try {
            return context.getReport().loadTemplate(importStream, 0, context.getHeader(), context.getBody(), true, importName, importedLocations);
        } catch (IOException e) {
            // An IOException becomes TagException 6, tied to the current tag with the cause kept.
            throw new TagException(6, e.getMessage(), context.getCurrentTag(), e);
        }
    }

    /**
     * Order matters. Stripping runs before breaks, so the break sections surround the stripped
     * body. A before-break turns a leading ParaCopy back into a plain paragraph. Import tags are
     * added after breaks, so they enclose the sections. restoreImportPara runs last because it
     * inspects whatever first element the earlier steps left.
     */
    private Map<Integer, Integer> prepareImport(DocIterator location, Document importedDoc, ImportTag.StripMode stripMode, String breakAttrib,
                                                String parityAttrib, String importName, boolean diffStyles, boolean combineLists) throws TagException {
        importedDoc.formatTables(context.getLocale(), false);
        stripImportedParas(importedDoc, stripMode);
        applyBreakSettings(location, importedDoc, breakAttrib, parityAttrib);
        if (importName != null)
            wrapWithImportTags(importedDoc, importName, stripMode);
        Map<Integer, Integer> listMap = mergeImportedParts(context.getDocument(), importedDoc, diffStyles, combineLists);

        restoreImportPara(importedDoc, combineLists);

        return listMap;
    }


    /**
     * Add the parts of the imported document (headers, footnotes, images, embeddings, custom parts) to the parent document.
     * This also fixes any cross referenced ids.
     *
     * @param ourDoc      - our (main) document that we add to / modify.
     * @param importedDoc - the document we are importing. This will become our child.
     * @return a map of list ids to new list ids. If a styles list id is not in the map, just use the old one.
     */
    private Map<Integer, Integer> mergeImportedParts(Document ourDoc, Document importedDoc, boolean diffStyles, boolean combineLists) {

        // copy images, embeddings, objects, footnotes, fonts to ourDoc and then fix the ids of the images
        int delta = importPictures(ourDoc, importedDoc);
        // Each delta is the parent's count before the copy, so child ids are shifted past the
        // parent's own entries. For example, with 3 parent embeddings, child embed id 1 becomes 4.
        int deltaEmbed = importEmbeds(ourDoc, importedDoc);
        int deltaObj = importObjects(ourDoc, importedDoc);

        mergeFootnotes(ourDoc, importedDoc);

        mergeHeaderData(ourDoc, importedDoc);

        // now for paragraph styles. Create a Map of child list id -> our list id.
        Map<Integer, Integer> listMap = DocMerger.buildParaListMap(importedDoc.getHeader(), ourDoc.getHeader());

        // mark all these styles as not user defined.
        for (ParaStyle paraStyle : importedDoc.getHeader().getSortedStyles()) {
            // Child styles are marked as not user defined before they are copied into the parent.
            paraStyle.setUserDefined(false);
        }

        // Styles are copied with listMap, so their list ids refer to the parent's lists.
        DocMerger.copyParaStyles(importedDoc.getHeader(), listMap, ourDoc.getHeader());

        // copy over any colors.
        Theme ourTheme = ourDoc.getHeader().getTheme();
        // if color names conflict, change the colour name and create a helper class that handles this.
        ThemeColorMapper colorMapper = new ThemeColorMapper(importedDoc.getHeader().getTheme(), ourTheme);
        // this should add the colors to our theme listing.
        ourTheme.addColors(colorMapper.getRenamedColors());
        // Then we rename the colour in the child document so that the next call copies over the theme with the newly named colours.
        importedDoc.getHeader().getTheme().addColors(colorMapper.getRenamedColors());

        // Child tables are nested below the parent's last table. If that table is at level 2, a
        // child table at level 1 becomes level 3. With no table in the parent, levels are
        // unchanged.
        int numTable = 0;
        if (context.getBody().hasAnyTable()) {
            ElementTable lastTable = context.getBody().findLastTable();
            numTable = lastTable.getLevel();
        }

        // Outlined (1) and non-outlined (2) list ids from the parent. The walk runs to the end, so
        // the last matching paragraph wins. Each stays null when the parent has no list of that
        // kind.
        Integer masterCombineList1 = null;
        Integer masterCombineList2 = null;

        if (combineLists) {
            DocIterator iter = new DocIterator(ourDoc);
            while (iter.hasNext()) {
                Element elem = iter.nextElement();

                if (!(elem instanceof ElementPara))
                    continue;

                ElementPara p = (ElementPara) elem;
                if (!p.getProps().hasListIndex())
                    continue;

                if (p.getProps().getNumbering().isOutlined())
                    masterCombineList1 = p.getProps().getListIndex().getIndex();
                else
                    masterCombineList2 = p.getProps().getListIndex().getIndex();
            }
        }

        // now for each element in the sub-document: change table levels (+numTable), fix the ids of pictures, charts,
        // objects and lists.
        Integer prevIndex = null;
        // The first child list id that joined a parent list. Later list paragraphs only join a
        // parent list if they carry the same child id; all others are mapped through listMap.
        Integer index;
        Element elem;
        DocIterator iter = new DocIterator(importedDoc.getBody());
        while (iter.hasNext()) {
            elem = iter.nextElement();

            adjustLevel(elem);

            // adjust table nesting level.
            if (elem instanceof ElementTable) {
                ElementTable table = (ElementTable) elem;
                table.setLevel(table.getLevel() + numTable);
            }

            if (elem instanceof ElementPict) {
                ElementPict pict = (ElementPict) elem;
                // Picture data was already copied into the parent header by importPictures, so the
                // element keeps only the shifted ids.
                pict.setPictId(delta + pict.getPictId());
                pict.setAltPictId(delta + pict.getAltPictId());
                pict.setImageData(null);
            }

            if (elem instanceof ElementChart) {
                ElementChart chart = (ElementChart) elem;
                chart.setPictOffset(delta); // update the image part of the chart to the respective image id
                chart.setObjectOffset(deltaObj); // update the binary part of the chart to the respective object id
                renameChartParts((ElementChart) elem, importedDoc, usedChartNames);
            }

            if (elem instanceof ElementChartNative) {
                ElementChartNative chart = (ElementChartNative) elem;
                chart.setNativePictOffset(delta); // update the image part of the chart to the respective image id
                chart.setNativeObjectOffset(deltaObj); // update the binary part of the chart to the respective object id
            }

            if (elem instanceof ElementObject) {
                ElementObject obj = (ElementObject) elem;
                // Embed ids move by the embedding delta, but the preview is a picture, so it moves
                // by the picture delta.
                obj.setEmbedId(deltaEmbed + obj.getEmbedId());

                obj.setPreviewId(delta + obj.getPreviewId());
                obj.setPreviewImage(null);
                obj.setSourceName((String) null);
            }

            if (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;
                if (para.getProps().hasListIndex())     // ie we have a list id
                {
                    if (combineLists && (prevIndex == null || prevIndex.intValue() == para.getProps().getListIndex().getIndex())) {
                        // The outline flag of the child's list level picks which parent list the
                        // paragraph joins.
                        if (importedDoc.getHeader().getColor(para.getProps().getListIndex().getIndex(), para.getProps().getListLevel()).getOutlined())
                            index = masterCombineList1;
                        else
                            index = masterCombineList2;
                        // Falls back to the normal mapping when the parent has no list of the
                        // needed kind.
                        if (index == null)
                            index = listMap.get(para.getProps().getListIndex().getIndex());
                        prevIndex = para.getProps().getListIndex().getIndex();
                    } else
                        index = listMap.get(para.getProps().getListIndex().getIndex());
                    // A null index means the id is not in the map, so the child's own list id is
                    // kept.
                    if (index != null)
                        para.getProps().setListIndex(new ListIndexProperty(index));
                }
            }

            if (elem instanceof ElementChar) {
                ElementChar elemChar = (ElementChar) elem;

                if (elemChar.getFont() != null) {
                    FontAttributes fontNew = ourDoc.getHeader().findFontByName(elemChar.getFont().getName());
                    if (fontNew != null)
                        fontNew.setStrikethrough(true);
                }

                // update the color map if necessary
                if (diffStyles)
                    colorMapper.remapColors(elemChar);
            }
        }

        // This runs after the body walk because renameChartParts rewrites the child's binary parts
        // first. The renamed content is what gets copied.
        copyPartData(ourDoc, importedDoc);

        // update child header with any new list ids!
        importedDoc.getHeader().remapListIds(listMap);

        // and now update the base document with the imported lists if we need to!
        if (masterCombineList2 != null)
            importedDoc.getHeader().importListIndex(ourDoc, masterCombineList2);
        // The non-outlined list is imported before the outlined one.
        if (masterCombineList1 != null)
            importedDoc.getHeader().importListIndex(ourDoc, masterCombineList1);

        return listMap;
    }

    /**
     * Makes sure that the parts of a chart do not overwrite parts with the same name that are already used. A part
     * with a used name gets a new name, and the references to it in the binary parts of the imported document are
     * renamed as well.
     *
     * @param chart          - Instance of the chart, which will be imported to the new document.
     * @param importedDoc    - The document containing the chart.
     * @param usedChartNames - List of names that are already used for the current document or have been used already in the template.
     */
    private void renameChartParts(ElementChart chart, Document importedDoc, ArrayList usedChartNames) {

        HashMap<String, byte[]> otherParts = chart.getOtherParts();
        HashMap<String, byte[]> changedParts = new HashMap<String, byte[]>();

        for (Object name : otherParts.entrySet()) {
            String title = ((Map.Entry<String, byte[]>) name).getKey();
            String newTitle;

            // A name already taken in this template gets a fresh one. The shared list grows with
            // every part name seen, renamed or not.
            if (usedChartNames.contains(title)) {

                // title must be changed
                newTitle = uniqueChartPath(title, usedChartNames);

                // add the new (unique) title to the list of used parts
                usedChartNames.add(newTitle);

                // save the new path to be used for the chart/rel lookup
                changedParts.put(newTitle, ((Map.Entry<String, byte[]>) name).getValue());
                // Every binary part of the child is decoded as text with the platform default
                // charset, and the old short file name is replaced by the new one. For example,
                // word/charts/style.xml renamed to style1.xml replaces "style.xml" in every part.
                HashMap<String, byte[]> parts = (HashMap<String, byte[]>) importedDoc.getHeader().getBinaryParts();
                HashMap<String, byte[]> updated = new HashMap<String, byte[]>();
                for (Object part : parts.entrySet()) {
                    byte[] content = ((Map.Entry<String, byte[]>) part).getValue();
                    String str = new String(content);
                    // change the relationship between style/colors and chart to match the new names
                    String oldTitleShort = title.substring(title.lastIndexOf('/') + 1);
                    String newTitleShort = newTitle.substring(newTitle.lastIndexOf('/') + 1);
                    str = str.replace(oldTitleShort, newTitleShort);
                    chart.updateChartData(str);
                    content = str.getBytes();
                    updated.put(((Map.Entry<String, byte[]>) part).getKey(), content);
                }
                // Rewritten entries are collected and put back only after the loop, so the map is
                // not changed while it is being iterated.
                parts.putAll(updated);
            } else {
                // title is not used yet, we can keep it
                changedParts.put(((Map.Entry<String, byte[]>) name).getKey(), ((Map.Entry<String, byte[]>) name).getValue());
                usedChartNames.add(((Map.Entry<String, byte[]>) name).getKey());
            }
        }

        chart.setOtherParts(changedParts);
    }

    /**
     * Appends the current style-number by one, so that there is no chart override.
     * Will retrieve the new title until it is available.
     * Example:
     * word/charts/style.xml
     * word/charts/style1.xml
     * word/charts/style2.xml
     * word/charts/style3.xml
     *
     * @param path            - current title of the chart
     * @param charNameInTheWD - all chart titles that are already used in the word document.
     * @return returns a new path that has not been taken yet.
     */
    private String uniqueChartPath(String path, ArrayList charNameInTheWD) {

        // Counting starts at 1, so the first candidate is style1.xml or colors1.xml. For example,
        // with style.xml and style1.xml used, the result is word/charts/style2.xml. The candidate
        // is always rebuilt under word/charts/.
        int count = 1;
        String newPath = path;

        while (charNameInTheWD.contains(newPath)) {
            if (newPath.contains("style"))
                newPath = String.format("word/charts/style%d.xml", count);
            if (newPath.contains("colors"))
                newPath = String.format("word/charts/colors%d.xml", count);

            count++;
        }

        return newPath;
    }

    /**
     * If an imported child template that has multiple levels of nesting is loaded and imported then the nesting levels
     * have to be fixed and increased by the number of nests already in the parent template (i.e. the nesting level of
     * the point of import).
     *
     * @param elem - the element in the imported template
     */
    private void adjustLevel(Element elem) {
        // The tag is either the element itself or the one it carries. For example, with
        // nestingLevel 2, a child tag at level 1 becomes level 3.
        BaseTag tag = (elem instanceof BaseTag ? (BaseTag) elem : null);
        if (elem instanceof IElementWithTag)
            tag = ((IElementWithTag) elem).getTag();
        if (tag != null)
            tag.setLevel(tag.getLevel() + context.nestingLevel);
    }

    /**
     * Merge any References to fonts in our headers.
     *
     * @param ourDoc      - our (main) document that we add to / modify.
     * @param importedDoc - the document we are importing. This will become our child.
     */
    private void mergeHeaderData(Document ourDoc, Document importedDoc) {
        // Fonts are merged before the flags are applied, so the flags see the merged font list.
        DocMerger.mergeFonts(importedDoc.getHeader(), ourDoc.getHeader());
        DocMerger.applyFontFlag(importedDoc, 0, ourDoc.getHeader());
        DocMerger.applyFontFlag(importedDoc, 3, ourDoc.getHeader());
        DocMerger.applyFontFlag(importedDoc, 2, ourDoc.getHeader());
        DocMerger.applyFontFlag(importedDoc, 0, ourDoc.getHeader());
        DocMerger.applyFontFlag(importedDoc, 1, ourDoc.getHeader());
    }

    /**
     * Run through and copy over the pictures from the imported document to our document. After all have
     * been added, the picture names are uniqued.
     *
     * @param ourDoc      - our main document
     * @param importedDoc - the child document
     * @return the delta to apply to the imported documents images so they match the new name/id of the images in the merged document.
     */
    private int importPictures(Document ourDoc, Document importedDoc) {
        DocHeader.PictData picData;

        // we want delta just to be what has already been added.
        int delta = ourDoc.getHeader().getPictureCount();

        // Every child picture is added as a new PictData. Names are made unique only once, after
        // all pictures are added.
        for (int index = 0; index < importedDoc.getHeader().getPictureCount(); ++index) {
            picData = new DocHeader.PictData(importedDoc.getHeader().getPicture(index));
            ourDoc.getHeader().addPictureData(picData);
        }
        ourDoc.getHeader().uniquePictureNames();

        return delta;
    }

    /**
     * Run through and copy over the embeddings from the imported document to our document.
     *
     * @param ourDoc      - our main document
     * @param importedDoc - the child document
     * @return the delta to apply to the imported documents embeddings so they match the new name/id of the embeddings in the merged document.
     */
    private int importEmbeds(Document ourDoc, Document importedDoc) {
        DocHeader.EmbedData pictData;

        // we want delta just to be what has already been added.
        int delta = ourDoc.getHeader().getEmbeddingCount();

        Iterator it = importedDoc.getHeader().getEmbeddingIterator();
        while (it.hasNext()) {
            pictData = (DocHeader.EmbedData) it.next();
            ourDoc.getHeader().addEmbeddingData(pictData);
        }
        ourDoc.getHeader().uniqueEmbeddingNames();

        return delta;
    }

    /**
     * Copy over the binary parts of the imported document to our document.
     *
     * @param ourDoc      - our main document
     * @param importedDoc - the child document
     */
    private void copyPartData(Document ourDoc, Document importedDoc) {

        Map<String, byte[]> binaryParts = importedDoc.getHeader().getBinaryParts();
        if (binaryParts != null) {
            for (Map.Entry<String, byte[]> entry : binaryParts.entrySet()) {
                ourDoc.getHeader().addChartPart(entry.getKey(), entry.getValue());
            }
        }

    }

    /**
     * Run through and copy over the objects from the imported document to our document.
     *
     * @param ourDoc      - our main document
     * @param importedDoc - the child document
     * @return the delta to apply to the imported documents objects so they match the new id of the object in the merged document.
     */
    private int importObjects(Document ourDoc, Document importedDoc) {
        // we want delta just to be what has already been added.
        int delta = ourDoc.getHeader().getBinaryFileCount();

        for (int index = 0; index < importedDoc.getHeader().getBinaryFileCount(); ++index)
            ourDoc.getHeader().addBinaryFile(importedDoc.getHeader().getBinaryFile(index).data);
        return delta;
    }

    /**
     * Based on the import strip mode, we remove paragraphs we do not want to import.
     *
     * @param importedDoc - the document being imported
     * @param mode        - the import strip mode
     */
    private void stripImportedParas(Document importedDoc, ImportTag.StripMode mode) {
        boolean empty;

        ListBody list = importedDoc.getBody();

        // Empty leading paragraphs are removed until the body is empty or a non-paragraph or
        // non-empty paragraph comes first.
        if (isFullStrip(mode) || mode == ImportTag.StripMode.SINGLE_LEADING_PARA) {
            // Remove leading empty paras.
            do {
                if (list.size() <= 0 || !(list.first() instanceof ElementPara))
                    break;
                empty = ((ElementPara) list.first()).isEmptyPara();
                if (empty)
                    list.unlinkFirst();
            } while (empty && mode != ImportTag.StripMode.SINGLE_LEADING_PARA);
        }

        // Trailing empty paragraphs are kept when the imported document's type is 3.
        if (isFullStrip(mode) && !checkDocumentFlag(importedDoc)) {
            // Remove trailing empty paras.
            while (list.size() > 0 && list.last() instanceof ElementPara) {
                if (((ElementPara) list.last()).isEmptyPara())
                    list.unlinkLast();
                else
                    break;
            }
        }

        DocBody body = context.getBody();

        // The check is for the exact class, so an existing ElementParaCopy or other subclass is
        // left alone. Without an open paragraph or content control at the body's end, the first
        // paragraph stays plain.
        if (isFullStrip(mode) && (body.lastIsPara() || body.getLastBodyElement() instanceof ElementContentControl)) {
            // if there is an ElementPara at the start of the list, replace it with an ElementParaCopy.
            if (list.size() > 0 && list.first().getClass() == ElementPara.class) {
                list.replaceAt(0, new ElementParaCopy((ElementPara) list.first()));
            }
        }
    }

    /**
     * apply the various section settings (page/inline etc) to the import
     *
     * @param location     - the location of the import
     * @param importedDoc  - the document being imported
     * @param breakAttrib  - ";" separated list of break settings
     * @param parityAttrib - "even", "odd" or null
     * @throws TagException if breaks are not placed in the base paragraphs
     */
    private void applyBreakSettings(DocIterator location, Document importedDoc, String breakAttrib, String parityAttrib)
            throws TagException {
        EnumSet<BreakLocation> breaks = EnumSet.noneOf(BreakLocation.class);
        // section break types: 0 = inline, 1 = page, 2 = even page, 3 = odd page
        int before = 1;
        // Break types default to page (1) on both sides. Parity and tokens below may change them.
        int after = 1;
        // With no break attribute, no sections are added and the location is not checked.
        if (breakAttrib != null && !breakAttrib.isEmpty()) {
            requireBaseLocation(location, context.getCurrentTag());
            // Parity sets both sides first. Inline tokens then set a side to 0, and "distinct"
            // resets both to 1, dropping the parity. For example, parity "odd" with
            // "before-inline;after-page" gives before 0, after 3.
            if (parityAttrib != null) {
                if (parityAttrib.equals("even"))
                    before = after = 2;
                else if (parityAttrib.equals("odd"))
                    before = after = 3;
            }
            // Tokens are matched exactly and case-sensitively; unknown ones are ignored. A later
            // "distinct" overrides earlier inline settings.
            StringTokenizer tk = new StringTokenizer(breakAttrib, ";", false);
            while (tk.hasMoreTokens()) {
                String token = tk.nextToken();
                if (token.equals("before-inline")) {
                    breaks.add(BreakLocation.BEFORE);
                    before = 0;
                } else if (token.equals("before-page")) {
                    breaks.add(BreakLocation.BEFORE);
                } else if (token.equals("after-inline")) {
                    breaks.add(BreakLocation.AFTER);
                    after = 0;
                } else if (token.equals("after-page")) {
                    breaks.add(BreakLocation.AFTER);
                } else if (token.equals("distinct")) {
                    breaks.add(BreakLocation.BEFORE);
                    breaks.add(BreakLocation.AFTER);
                    before = after = 1;
                }
            }
            insertSectionBreaks(importedDoc, breaks, before, after);
        }
    }

    /**
     * This wraps the document with the import start and end tags.
     *
     * @param importedDoc - the document being imported
     * @param importName  This marks the file. Usually this is the filespec.
     * @param stripType   The import strip type.
     */
    private void wrapWithImportTags(Document importedDoc, String importName, ImportTag.StripMode stripType) {
        ListBody list = importedDoc.getBody();
        ElementImportStart start = new ElementImportStart(importName);
        ElementImportEnd end = new ElementImportEnd();

        // When the body starts with a ParaCopy, the start marker goes inside its copied contents,
        // so the marker travels with that paragraph's content.
        if (list.size() > 0 && list.first().getClass() == ElementParaCopy.class)
            ((ElementParaCopy) list.first()).getCopyContents().insertFirst(start);
        else
            list.insertFirst(start);

        // In FULL mode, a trailing paragraph receives the end marker inside its contents;
        // otherwise the marker follows the last element.
        boolean insertbefore = (list.last() instanceof ElementPara && isFullStrip(stripType));

        if (!insertbefore)
            list.appendLinked(end);
        else {
            ElementPara last = (ElementPara) list.last();
            last.getContents().appendLinked(end);
        }
    }

    private void insertSectionBreaks(Document importedDoc, EnumSet<BreakLocation> breaks, int before, int after) {
        ListBody list = importedDoc.getBody();
        ElementSection sect;
        if (breaks.contains(BreakLocation.BEFORE)) {
            // A section now precedes the first paragraph, so a leading ParaCopy is turned back
            // into a plain ElementPara.
            if (list.first().getClass() == ElementParaCopy.class)
                list.replaceAt(0, new ElementPara((ElementPara) list.first(), 1, 1));
            // Both break sections copy the child's main section settings and differ only in break
            // type.
            sect = new ElementSection(importedDoc.getHeader().getMainSection(), true);
            sect.setBreakType(before);
            list.insertFirst(sect);
        }
        if (breaks.contains(BreakLocation.AFTER)) {
            sect = new ElementSection(importedDoc.getHeader().getMainSection(), true);
            sect.setBreakType(after);
            list.appendLinked(sect);
        }
    }


    /**
     * Copy the footnotes from the child to our main document and remap their ids so that the ids do not clash.
     * The child document goes *after* our main document, so take that into consideration when mapping the ids.
     *
     * @param ourDoc      the main document.
     * @param importedDoc the child document we are merging in.
     */
    private void mergeFootnotes(Document ourDoc, Document importedDoc) {
        if (importedDoc.getHeader().getFootnotes().size() == 0)
            return;

        // if remap is needed, it contains child footnote id -> new footnote id.
        Map<Integer, Integer> remap = new HashMap<Integer, Integer>();

        // if skipOldMax is true, then all the child footnotes are copied.
        boolean skipOldMax = false;

        int newMax;
        // if our document has no footnotes adding in the child document footnotes will be fine!
        if (ourDoc.getHeader().getFootnotes().size() == 0) {
            // When the parent has no footnotes, every child footnote is copied below with its id
            // unchanged.
            newMax = 0;
            skipOldMax = true;
        } else {
            int oldMaxDocFootnoteId;
            // find the min user footnote # in our child footnotes.
            int minUserFootnoteId = Integer.MAX_VALUE;
            for (Object anEl : importedDoc.getHeader().getFootnotes()) {
                ElementFootnote fn = (ElementFootnote) anEl;
                // Only type2 3 entries count for the id offset. If none are found, the minimum
                // stays Integer.MAX_VALUE and no offset is applied.
                if (fn.getType2() == 3)
                    minUserFootnoteId = Math.min(minUserFootnoteId, fn.getId());
            }

            // find the max user footnote # in our main document footnotes.
            oldMaxDocFootnoteId = 0;
            for (Object anEl : ourDoc.getHeader().getFootnotes()) {
                ElementFootnote fn = (ElementFootnote) anEl;
                if (fn.getType2() == 3)
                    oldMaxDocFootnoteId = Math.max(oldMaxDocFootnoteId, fn.getId());
            }

            // if no user footnotes in the child footnotes, or they are all above ours, no offset is needed.
            if (minUserFootnoteId == Integer.MAX_VALUE)
                newMax = 0;
            else if (minUserFootnoteId > oldMaxDocFootnoteId)
                newMax = 0;
            else
                // offset the child footnotes to start after our max footnote.
                newMax = (oldMaxDocFootnoteId - minUserFootnoteId) + 1;

            // check each non-user footnote in the child header against our footnotes in this document. Remap any duplicates.
            for (Object anEl : importedDoc.getHeader().getFootnotes()) {
                ElementFootnote footnote;
                footnote = (ElementFootnote) anEl;
                // A non-type-3 child footnote that matches a parent one of the same type2 is not
                // copied; only its id is remapped to the parent's id. An unmatched one is copied
                // as type 3, keeping its id if free, otherwise taking newMax.
                if (footnote.getType2() == 3)
                    continue;

                boolean foundFootnote = false;
                for (Object element : ourDoc.getHeader().getFootnotes()) {
                    ElementFootnote footnote2;
                    footnote2 = (ElementFootnote) element;
                    if (footnote2.getType2() != footnote.getType2())
                        continue;
                    foundFootnote = true;
                    if (footnote2.getId() != footnote.getId()) {
                        Diagnostics.trace();
                        remap.put(footnote.getId(), footnote2.getId());
                    }
                    // if found, exit, since we have all the info we need.
                    break;
                }
                // if there is no fn/en in the main document matching this child fn/en add it.
                if (!foundFootnote) {
                    Diagnostics.trace();
                    // if the id is available, use it!
                    boolean foundId = false;
                    for (Object element : ourDoc.getHeader().getFootnotes()) {
                        if (((ElementFootnote) element).getId() == footnote.getId()) {
                            foundId = true;
                            break;
                        }
                    }
                    if (!foundId) {
                        Diagnostics.trace();
                        ourDoc.getHeader().addFootnote(new ElementFootnote(footnote, 3));
                    } else {
                        Diagnostics.trace();
                        ElementFootnote newFootnote = new ElementFootnote(footnote, 3);
                        newFootnote.setId(newMax);
                        remap.put(footnote.getId(), newFootnote.getId());
                        ++newMax;
                        ourDoc.getHeader().addFootnote(newFootnote);
                    }
                }
            }
        }

        ElementSection lastSec = ourDoc.getHeader().getMainSection();
        // Walks the parent body backwards to find its last section. Without one, the main section
        // receives the footnote ids.
        for (ListIterator listIter = ourDoc.getBody().listIterator(ourDoc.getBody().size()); listIter.hasPrevious(); ) {
            Element el;
            el = (Element) listIter.previous();
            if (el instanceof ElementSection) {
                lastSec = (ElementSection) el;
                break;
            }
        }

        for (Object anEl : importedDoc.getHeader().getFootnotes()) {
            ElementFootnote footnote = (ElementFootnote) anEl;

            // When the parent had no footnotes, all child footnotes go in here. Otherwise only
            // type2 3 ones do, since the rest were handled above.
            if (skipOldMax || footnote.getType2() == 3) {
                // put it in. If we have to move the id, add in the remappings as well.
                ElementFootnote newFootnote = new ElementFootnote(footnote, 3);
                newFootnote.setId(footnote.getId() + newMax);
                if (newFootnote.getId() != footnote.getId())
                    remap.put(footnote.getId(), newFootnote.getId());
                ourDoc.getHeader().addFootnote(newFootnote);
                lastSec.getColumnInfo().addFootnoteId(newFootnote.getId());
            }
        }

        // if we had to remap any ids, then we have to update the footnote references in the child document.
        if (remap.size() > 0) {
            ElementFootnoteReference fnRef;
            // References are rewritten in the child before its elements are inserted, so they
            // point at the ids now held by the parent.
            DocIterator iter = new DocIterator(importedDoc);
            while (iter.hasNext()) {
                Element el = iter.nextElement();
                if (!(el instanceof ElementFootnoteReference))
                    continue;
                fnRef = (ElementFootnoteReference) el;
                Integer newId = remap.get(fnRef.getFootnoteId());
                if (newId != null)
                    fnRef.setFootnoteId(newId);
            }
        }
    }

    /**
     * Remember the last paragraph of the body so it can be restored at the end of the import.
     *
     * @param importDoc     the document being imported.
     * @param keepEmptyPara true to keep an empty import paragraph when the import starts with an ElementParaCopy.
     */
    private void restoreImportPara(Document importDoc, boolean keepEmptyPara) {
        // importPara is set only when the body ends in a paragraph and the import is not empty.
        // Otherwise it stays null and finishImport does nothing.
        DocBody body = context.getBody();

        // if the last element in the body is not a paragraph, then we have no paras to restore!
        if (body.lastIsPara() && importDoc.getBody().size() > 0) {
            // we are going to mark on this para and restore it at the end of the import.
            importPara = (ElementPara) body.getLastBodyElement();

            Element nextEl = importDoc.getBody().first();

            // the first imported element can not be inserted into the current paragraph
            if (!isInlineContent(nextEl)) {
                body.mergeLastTable();
                if (importPara.isEmptyPara()) {
                    body.getLastTopElement();
                }
            } else if (nextEl instanceof ElementParaCopy && importPara.isEmptyPara() && !keepEmptyPara) {
                body.mergeLastTable();
                body.getLastTopElement();
            }
        }
    }

    /**
     * Insert all the elements from the imported document into our document.
     *
     * @param ourDoc      our document.
     * @param importDoc   the document being imported.
     * @param location    the location of the import.
     * @param listMap     the map of list ids.
     * @param diffStyles  true to diff the styles of the imported elements.
     * @param combineList true to combine lists.
     */
    private void insertImportedElements(Document ourDoc, Document importDoc, DocIterator location, Map<Integer, Integer> listMap, boolean diffStyles, boolean combineList)
            throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, IOException {

        if (logFormatIssues) {
            // check basic formatting issues and warn if detected.
            if (!context.getDocument().getHeader().getTheme().equals(importDoc.getHeader().getTheme()))
                logger.warn("You are importing a child template with a different theme than that in the parent template");
            // table styles in the child doc can have different conditional table style definitions than the parent doc
            for (ParaStyle ourParaStyle : importDoc.getHeader().getSortedStyles()) {
                if (ourParaStyle instanceof TableStyle) {
                    ParaStyle targetParaStyle = context.getDocument().getHeader().getStyleByName(ourParaStyle.getName());
                    if (targetParaStyle instanceof TableStyle) {
                        TableStyle ourTableStyle = (TableStyle) ourParaStyle;
                        TableStyle targetTableStyle = (TableStyle) targetParaStyle;
                        if (ourTableStyle.getTableStyles() != null && targetTableStyle.getTableStyles() != null) {
                            Diagnostics.trace();
                            if (!ourTableStyle.getTableStyles().equals(targetTableStyle.getTableStyles()))
                                logger.warn("You are importing a child template with different conditional table styles for the style " + ourParaStyle.getName());
                        }
                    }
                }
            }
        }

        // Every imported element is written inside this nested block, which endNested closes after
        // the loop.
        context.contentWriter.beginNested(true);

        Element element;

        DocBody body = context.getBody();
        DocIterator iter = new DocIterator(importDoc.getBody());

        // Set when the body ends in a content control whose control type is not 3. The next
        // ElementParaEnd is then dropped once instead of visited, and the flag also clears at the
        // control's end element.
        boolean inControl = false;
        while (iter != null && iter.hasNext()) {
            element = iter.nextElement();
            if (element instanceof ElementParaEnd && inControl) {
                inControl = false;
                continue; //skip
            }

            // always push it. It will get popped when we hit ElementImportEnd.
            if (element instanceof ElementImportStart)
                context.getCurrentPosition().pushImportStack((ElementImportStart) element);

            // && binds tighter than ||, so an exact ElementParaCopy is visited only when the body
            // ends in neither a paragraph nor a content control. Any other element, including
            // ParaCopy subclasses, is always visited.
            if (element.getClass() != ElementParaCopy.class || !body.lastIsPara() && !(body.getLastBodyElement() instanceof ElementContentControl)) {
                if (body.getLastBodyElement() instanceof ElementContentControl && ((ElementContentControl) body.getLastBodyElement()).getControlType() != 3)
                    inControl = true;
                if (element instanceof ElementSection)
                    requireBaseLocation(location, context.getCurrentTag());

                // if combine attribute is set, skip the first element if it is a paragraph and the body already has one
                boolean skip = false;
                // Only the first visited element can be skipped: a type 3 element is dropped when
                // the body already holds one. combineList is cleared right after, so later
                // elements are never skipped.
                if (combineList && element.getType() == 3 && body.hasElementOfType(3))
                    skip = true;

                if (!skip)
                    iter = context.visit(element, iter, 0);
                combineList = false;

                // diff the styles
                if (diffStyles)
                    ReportProcessor.applyDiff(element, body, context.getHeader().getTheme(), importDoc.getHeader().getTheme());
            }

            // pop it once we get out of the import.
            if (element instanceof ElementImportEnd)
                context.getCurrentPosition().popImportStack();
            if (element instanceof ElementContentControlEnd)
                inControl = false;
        }
        context.contentWriter.endNested();
    }

    /**
     * Any last cleanup needed.
     *
     * @param stripMode the import strip mode.
     * @param location  the location of the import.
     */
    private void finishImport(ImportTag.StripMode stripMode, DocIterator location) {
        if (importPara != null)
            restoreImportParagraph(stripMode, location);
    }

    /**
     * Restore the last Para tag for the current table level.
     *
     * @param stripMode the import strip mode.
     * @param location  the location of the import.
     */
    private void restoreImportParagraph(ImportTag.StripMode stripMode, DocIterator location) {
        ElementChar elemChar;
        DocBody body = context.getBody();


        // if the body does not end in a paragraph and the next element is a paragraph end, skip it.
        if (!body.lastIsPara() && location.peekElement() instanceof ElementParaEnd) {
            body.setSkipNext(true);
            return;
        }

        // Taken from the remembered paragraph before anything is appended, so the closing
        // ElementChar matches the text before the import.
        elemChar = findLastChar(importPara.getContents());

        // Go ahead and add back the import paragraph.
        if (isFullStrip(stripMode)) {
            // In FULL mode, nothing is added when the body already ends in a paragraph. Otherwise
            // an ElementPara already present at the end is reused as a top-level element before a
            // copy would be made.
            if (!body.lastIsPara()) {
                if (body.getLastElement() instanceof ElementPara) {
                    body.addTopLevel(body.getLastElement());
                } else {
                    body.addElement(duplicateElement(importPara));
                }
            }
        } else
            body.addElement(duplicateElement(importPara));

        // remove any trailing ElementChar tags from the new para.
        removeTrailingChars((ElementPara) body.getLastBodyElement());

        // but we need to add an ending ElementChar
        body.addElement(duplicateElement(elemChar));
        // Removal mode is set only after the paragraph has been restored.
        context.removeMode = ReportProcessor.RemoveMode.REMOVE_YES;
    }

    /**
     * Some of the imported document elements cannot be inserted into a currently open paragraph.
     * If the next element is an inline content type element (e.g. inline image) that element can be inserted
     * into the current paragraph, without interrupting the flow.
     *
     * @param nextNotStart - element to be inserted next, which can be inline or a start of multiple elements
     * @return true if the element does not cause a paragraph split
     */
    private static boolean isInlineContent(Element nextNotStart) {
        Element nextEl = nextNotStart;
        // An import start marker is looked past, so the test applies to the first real content
        // element.
        if (nextEl instanceof ElementImportStart)
            nextEl = nextEl.getNext();
        // An IElementCopy counts as inline even when it also matches one of the block types.
        return (!(nextEl instanceof ElementMark) && !(nextEl instanceof IElementBody) && !(nextEl instanceof ElementTable) &&
                !(nextEl instanceof ElementSection) && !(nextEl instanceof ElementBreak)) || nextEl instanceof IElementCopy;
    }

    /**
     * When restoring the last para marked, we remove trailing ElementChars so that we can treat all ElementChars the same
     * (i.e. all are within a starting ElementChar and an ending ElementChar).
     *
     * @param endingPara the paragraph to remove the trailing ElementChars from.
     */
    private static void removeTrailingChars(ElementPara endingPara) {
        ListIterator iter = endingPara.getContents().listIterator(endingPara.getContents().size());
        while (iter.hasPrevious()) {
            Element elem = (Element) iter.previous();
            if (!(elem instanceof ElementChar))
                break;
            iter.remove();
        }
    }

    private enum BreakLocation {
        BEFORE,
        AFTER
    }

    /**
     * @param stripMode - the import mode
     * @return true if the strip mode is FULL
     */
    private static boolean isFullStrip(ImportTag.StripMode stripMode) {
        return stripMode == ImportTag.StripMode.FULL;
    }

    /**
     * Find (and return) the last ElementChar of the list, except for ElementChars in imports.
     *
     * @param list - list of elements to check
     * @return last element or NULL
     */
    private static ElementChar findLastChar(ListBody list) {
        ElementChar ret = null;
        boolean inImport = false;
        // Walks backwards. Between an ImportEnd and its ImportStart, characters belong to a nested
        // import and are ignored. Returns null when no character is found.
        for (ListIterator iter = list.listIterator(list.size()); iter.hasPrevious(); ) {
            Element elem = (Element) iter.previous();
            if (elem instanceof ElementImportEnd)
                inImport = true;
            else if (elem instanceof ElementImportStart)
                inImport = false;
            else if (elem instanceof ElementChar && !inImport)
                ret = (ElementChar) elem;
            if (ret != null)
                break;
        }
        return ret;
    }

    /**
     * Check the document type of the document.
     *
     * @return true if the document type is 3.
     */
    private static boolean checkDocumentFlag(Document doc) {
        return doc.getHeader().getDocType() == 3;
    }


    private static Element duplicateElement(Element elem) {
        return elem.duplicate(1, 0);
    }

    private static void requireBaseLocation(DocIterator location, BaseTag tag) throws TagException {
        // Breaks need the import at the end of the base paragraphs; any other position throws
        // TagException 10.
        if (!location.isAtEnd())
            throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", tag);
    }

}
