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
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Logger;
import net.evsavo.env.Assertions;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ChartRelation;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.TextUtils;
import net.evsavo.util.XmlAttributeIterator;
import net.evsavo.xmlreport.ReportProcessor;
import net.evsavo.xmlreport.tagstate.DocMerger;
import net.evsavo.xmlreport.tagstate.ThemeMapper;

/**
 * Imports a child document from the input stream into the parent document
 * after first preparing it according to the import tag properties.
 */
public class DocumentImporter {
    private ReportProcessor xsnv;
    private ElementPara pendingPara;

    // chart part filenames added so far, so that later conflicting ones can be renamed
    private static ArrayList<String> addedChartFiles = new ArrayList<String>();
    
    // if true, log warnings that indicate potential problems when importing
    private boolean logFormatIssues = EvsavoWrapper.getBooleanProperty("log.parent.format.issues");

    /** debug log **/
    private static Logger logger = Logger.getLogger(DocumentImporter.class);

    /**
     * Creates new object instance from the given ReportProcessor object.
     *
     * @param xsnv ReportProcessor object.
     */
    public DocumentImporter(ReportProcessor xsnv) {
        this.xsnv = xsnv;
    }

    /**
     * Imports the child template from the given InputStream.
     *
     * @param data            InputStream with child template from which imported content will be get.
     * @param stripMode       mode of stripping the elements of imported template.
     * @param sectionWhere    break element properties.
     * @param filename        import data source file name.
     * @param useChildStyles  true if child styles will be used to create content for imported template.
     * @param useParentFormat true if parent's styles will be used to create content for imported template.
     * @return parent's document iterator after processing @si with child template content.
     * @throws TagException if properties are incorrect or can not be processed.
     * @throws DataSourceException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws TinyException
     * @throws IOException
     */
    public DocIterator importTemplate(DocIterator          si,
                                      InputStream          data,
                                      String               encoding,
                                      ImportTag.StripMode  stripMode,
                                      String               sectionWhere,
                                      String               filename,
                                      boolean              useChildStyles,
                                      boolean              useParentFormat,
                                      boolean              fromTag,
                                      boolean              inline
                                     ) throws TagException,
                                              DataSourceException,
                                              OutputLimitationException,
                                              TemplateParseException,
                                              IOException,
                                              TinyException {
        try {
            // The increment sits inside the try, so the finally block undoes it on every exit,
            // including exceptions.
            xsnv.depth++;

            Document child = loadChild(data, encoding, fromTag);

            // nothing to import if the child has no content
            if (child.getBody().size() > 0) {
                // Preparation must come before copying. It offsets picture, embed, table and list
                // indexes and remaps footnote references inside the child, so the elements are
                // already renumbered when they are processed into the parent.
                Map<Integer, Integer> listMap = prepareImport(si, child, stripMode, sectionWhere, filename, useChildStyles, useParentFormat);

                copyChildElements(xsnv.getDestDocument(), child, si, listMap, useChildStyles, useParentFormat, inline);

                // This runs after the copy, so the pending parent paragraph's last character is
                // appended after the imported content.
                handleTrailingPara(stripMode, si);

                xsnv.getDestDocument().cleanup();

                AssertDocBody.verify(xsnv.getDestDocument());
            }
            return si;

        } catch (EquationException e) {
            // Equation failures reach callers as DataSourceException.
            throw new DataSourceException("process imported template", e, 1);
        }
        finally {
            xsnv.depth--;
        }
    }

    /**
     * Unlike importTemplate, this only strips the child and processes its elements. Pictures,
     * embeds, lists, styles and footnotes are not merged, and no import markers are added.
     */
    public Document importChildInto(Document docParent, InputStream data, ImportTag.StripMode stripMode, boolean useChildStyles, boolean useParentFormat) throws TagException,
                                              DataSourceException,
                                              OutputLimitationException,
                                              TemplateParseException,
                                              IOException,
                                              TinyException {
        Document child = loadChild(data, null, false);
        stripChildParagraphs(child, stripMode);
        DocBody destBody = xsnv.getDestBody();
        DocIterator it = new DocIterator(child.getBody());
        while (it != null && it.hasNext()) {
            Element elem = it.nextElement();
            if (elem instanceof ElementImportStart)
                xsnv.getTagStates().pushImportStack((ElementImportStart) elem);
            // The exact class match means subclasses of ElementParaCopy are always processed.
            if (elem.getClass() == ElementParaCopy.class && destBody.isInPara()) {
                // don't copy the paragraph marker if we are in a paragraph
            } else {
                if (elem instanceof ElementSection)
                    checkBreakPlacement(it, xsnv.getCurrentTag());

                it = xsnv.processElement(elem, it, 0);
                if (useChildStyles)
                    ReportProcessor.applyExplicitDiff(elem, destBody, xsnv.getDestHeader().getTheme(), child.getHeader().getTheme());
            }
            if (elem instanceof ElementImportEnd)
                xsnv.getTagStates().popImportStack();
        }

        return xsnv.getDestDocument();
    }

    /**
     * Loads the child document from the given InputStream object.
     *
     * @param data InputStream with child template from which imported content will be get.
     * @return loaded child document.
     * @throws TagException if the template can not be read.
     * @throws DataSourceException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     */
    private Document loadChild(InputStream data, String encoding, boolean fromTag) throws TagException,
            DataSourceException,
            OutputLimitationException,
            TemplateParseException {

        String[] importStack = null;
        // The import stack is built only when a debug handler is present; otherwise null is
        // passed.
        if (xsnv.getEngine().getDebugHandler() != null)
            importStack = xsnv.getImportStack(true);

        try {
            Document doc = xsnv.getEngine().loadTemplate(data, 0, xsnv.getDestHeader(), xsnv.getDestBody(), false, encoding, importStack, fromTag);
            return doc;
        } catch (IOException ex) {
            throw new TagException(6, ex.getMessage(), xsnv.getCurrentTag(), ex);
        }

    }

    /**
     * Prepares child template to import into parent document: strips paragraphs, applies the
     * section breaks, adds the import markers, merges the resources and handles the pending paragraph.
     *
     * @param si              layers' iterator for parent document.
     * @param child           loaded child template.
     * @param stripMode       mode of stripping the elements of imported template.
     * @param sectionWhere    break element properties.
     * @param useParentFormat true if parent's styles will be used to create content for imported template.
     * @throws TagException
     * @throws TinyException
     * @throws EquationException
     */
    private Map<Integer, Integer> prepareImport(DocIterator          si,
                                                Document             child,
                                                ImportTag.StripMode  stripMode,
                                                String               sectionWhere,
                                                String               filename,
                                                boolean              useChildStyles,
                                                boolean              useParentFormat)
          throws TagException,
                 TinyException,
                 EquationException {
        // The order matters. Stripping may turn the leading paragraph into an ElementParaCopy, and
        // a break placed before it turns that copy back into an ElementPara. The markers are added
        // after the breaks, so they enclose them. trimLeadingPara runs last because it inspects
        // whatever ends up first in the body.
        child.attach(xsnv.getImportContext(), false);
        stripChildParagraphs(child, stripMode);
        applySectionBreaks(si, xsnv.getDestDocument(), child, sectionWhere);

        if (filename != null) {
            wrapImportMarkers(child, filename, stripMode);
        }

        Map<Integer, Integer>  listMap = mergeChildContent(xsnv.getDestDocument(), child, useChildStyles, useParentFormat);

        trimLeadingPara(child, useParentFormat);

        return listMap;
    }

    /**
     * Merges content of child document into parent document counting the differences between
     * constituents of two documents.
     *
     * @param parentDestDoc Parent document object.
     * @param child         Child document object.
     * @return Map with differences between documents' constituents counted during merging.
     */
    private Map<Integer, Integer> mergeChildContent(Document parentDestDoc, Document child,
                                                    boolean useChildStyles, boolean useParentFormat) {
        // Both offsets are read before the child's resources are appended. For example, a parent
        // holding 4 pictures turns the child's picture 0 into picture 4, and so on.
        int pictAdd = addPictures(parentDestDoc, child);
        int embedAdd = addEmbeds(parentDestDoc, child);
        mergeFootnotes(parentDestDoc, child);
        mergeMasterResources(parentDestDoc, child);
        Map<Integer, Integer> listMap = DocMerger.mergeLists(child.getHeader(), parentDestDoc.getHeader());

        for (final ParaStyle style : child.getHeader().getParaStyles())
            style.setUsed(false);
        DocMerger.mergeStyles(child.getHeader(), listMap, parentDestDoc.getHeader());
        final Theme masterTheme = parentDestDoc.getHeader().getTheme();
        ThemeMapper themeResolver = new ThemeMapper(child.getHeader().getTheme(), masterTheme);
        masterTheme.applyColorMap(themeResolver.getColorMap());
        child.getHeader().getTheme().applyColorMap(themeResolver.getColorMap());

        // Child table ids are offset by the id of the parent table that is open, and by 0 outside
        // a table.
        int tableAdd = (xsnv.getDestBody().isInTable() ? xsnv.getDestBody().getTable().getTableId() : 0);

        Integer mostRecentNumberedListIndex = null;
        Integer mostRecentBulletedListIndex = null;
        // Each list paragraph overwrites the previous value, so after the loop these hold the
        // parent's last numbered and last bulleted list index, or null if there is none.
        if (useParentFormat) {
            DocIterator docIterator = new DocIterator(parentDestDoc);
            while (docIterator.hasNext()) {
                Element elem = docIterator.nextElement();

                if (!(elem instanceof ElementPara))
                    continue;

                ElementPara para = (ElementPara) elem;
                if (!para.getParaProps().isListItem())
                    continue;

                if (para.getParaProps().getListStyle().isNumbered())
                    mostRecentNumberedListIndex = para.getParaProps().getListIndex().getValue();
                else
                    mostRecentBulletedListIndex = para.getParaProps().getListIndex().getValue();
            }
        }

        Integer indexFirstChildList = null;
        DocIterator it = new DocIterator(child.getBody());
        boolean isDuplicateHeader = false;
        while (it.hasNext()) {
            Element elem = it.nextElement();

            adjustTagLevel(elem);

            if (elem instanceof ElementHeader) {
                isDuplicateHeader = ((ElementHeader)elem).getHeaderInfo().isDuplicate();
                continue;
            }
            if (elem instanceof ElementHeaderEnd) {
                isDuplicateHeader = false;
                continue;
            }
            if (elem instanceof ElementTable) {
                ElementTable tabl = (ElementTable) elem;
                tabl.setTableId(tabl.getTableId() + tableAdd);
                continue;
            }
            if (elem instanceof ElementPict) {
                // pictures in a duplicate header are left as they are
                if (isDuplicateHeader)
                    continue;

                ElementPict pict = (ElementPict)elem;
                pict.setCacheIndex(pictAdd + pict.getCacheIndex());
                pict.setPicNum(pictAdd + pict.getPicNum());
                pict.setRId(null);
                continue;
            }
            // rename chart part files that conflict with ones already added,
            // and offset the chart's picture indexes by those already in the parent
            if (elem instanceof ElementChart) {
                ElementChart chart = (ElementChart) elem;
                chart.offsetPictIndex(pictAdd);
                copyChartReferences((ElementChart) elem, child, addedChartFiles);
                continue;
            }
            if (elem instanceof ElementChartNative) {
                ElementChartNative chart = (ElementChartNative) elem;
                chart.shiftPictIndex(pictAdd);
                continue;
            }
            if (elem instanceof ElementObject) {
                // objects in a duplicate header are left as they are
                if (isDuplicateHeader)
                    continue;

                ElementObject obj = (ElementObject) elem;
                obj.setEmbedIndex(obj.getEmbedIndex() + embedAdd);
                obj.setPictIndex(obj.getPictIndex() + pictAdd);
                obj.setRelationId(null);
                obj.setEmbedName((String) null);
                continue;
            }
            if (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;

                if (para.getParaProps().isListItem()) {
                    Integer id;

                    // Only the child's first list, including later paragraphs with that same list
                    // index, joins the parent's most recent list of the same kind. Any other list
                    // goes through listMap. When the parent has no list of that kind, the mapped
                    // id is used.
                    if (useParentFormat && (indexFirstChildList == null || (indexFirstChildList == para.getParaProps().getListIndex().getValue()))) {
                        // when we use the parent's format, use the parent's list
                        // for the first list of the child.

                        ParaSubList subList = child.getHeader().getSubList(para.getParaProps().getListIndex().getValue(), para.getParaProps().getListLevel());
                        id = subList.isNumberedList() ? mostRecentNumberedListIndex : mostRecentBulletedListIndex;

                        // we use mapped ID if there is no parent
                        if (id == null) {
                            id = listMap.get(para.getParaProps().getListIndex().getValue());
                        }

                        indexFirstChildList = para.getParaProps().getListIndex().getValue();
                    } else {
                        id = listMap.get(para.getParaProps().getListIndex().getValue());
                    }

                    // A null id leaves the child paragraph's list index unchanged.
                    if (id != null)
                        para.getParaProps().setListIndex(new ListIndexProperty(id));
                }

                continue;
            }
            if (elem instanceof ElementChar) {
                ElementChar chr = (ElementChar) elem;

                // set that we are using the font in the child doc
                if (chr.getFontAttributes() != null) {
                    FontAttributes font = parentDestDoc.getHeader().findFont(chr.getFontAttributes().getFontName());
                    if (font != null)
                        font.setInUse(true);
                }
                
                if (useChildStyles) {
                    themeResolver.remap(chr);
                }
            }
        }

        // apply the list mapping to the child
        child.getHeader().remapLists(listMap);

        // if the import is to be formatted as the parent, put the parent's
        // most recent bullet list into the placement string.
        if (mostRecentBulletedListIndex != null)
        {
            child.getHeader().addListPlacement(parentDestDoc, mostRecentBulletedListIndex);
        }

        // same for numbers.
        if (mostRecentNumberedListIndex != null)
        {
            child.getHeader().addListPlacement(parentDestDoc, mostRecentNumberedListIndex);
        }

        return listMap;
    }

    /**
     * A part whose name is already recorded gets a fresh name, and that name is recorded too so
     * later charts avoid it. A part without a conflict is copied and its key recorded.
     */
    private void copyChartReferences(ElementChart chart, Document child, ArrayList addedFiles) {

        List<ChartRelation> newRefFiles = new ArrayList<ChartRelation>();
        for (ChartRelation entry : chart.getChartParts()) {
            if (addedFiles.contains(entry.getFileName())) {

                //assume we will only get conflicts for style/colors charts
                Assertions.trap();
                String newName = uniqueChartName(entry.getFileName(), addedFiles);
                addedFiles.add(newName);

                //update the name of the file in our copy of the reference
                newRefFiles.add(new ChartRelation(newName, entry.getRelType(), entry.getTargetMode()));
            } else {
                Assertions.trap();
                newRefFiles.add(new ChartRelation(entry));
                addedFiles.add(entry.getKey());
            }
        }
        chart.setChartParts(newRefFiles);
    }

    /**
     * Example: for "word/charts/style1.xml" with style1 and style2 recorded, style1 is tried
     * again, then style2, and "word/charts/style3.xml" is returned. i starts at 1 on every call.
     */
    private String uniqueChartName(String name, ArrayList addedFiles) {
        // number style/colors files until the name is not yet used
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
     * Raises the level of the element's tag by the current import level.
     *
     * @param elem                          The element of concern.
     */
    private void adjustTagLevel(Element elem) {

        // When the element implements IElementWithTag, its e() tag wins over the element itself
        // being a BaseTag. Elements with no tag are left as they are.
        BaseTag xmlTag = elem instanceof BaseTag ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) elem).e();
        if (null != xmlTag)
            xmlTag.setLevel(xmlTag.getLevel() + xsnv.importLevel);
    }

    /**
     * Merges the child document fonts into the master document resources.
     *
     * @param master Master document object.
     * @param child  Child document object.
     */
    private void mergeMasterResources(Document master, Document child) {

        DocMerger.mergeFonts(child.getHeader(), master.getHeader());
        DocMerger.markRegionFont(child, 0, master.getHeader());
        DocMerger.markRegionFont(child, 3, master.getHeader());
        DocMerger.markRegionFont(child, 2, master.getHeader());
        DocMerger.markRegionFont(child, 0, master.getHeader());
        DocMerger.markRegionFont(child, 1, master.getHeader());
    }

    /**
     * Adds child document pictures to master document.
     *
     * @param master Master document object.
     * @param child  Child document object.
     * @return PicData list offset in master.
     */
    private int addPictures(Document master, Document child) {

        // The parent's count before the loop is the offset returned; finishPicts runs once, after
        // all child pictures are added.
        int pictAdd = master.getHeader().getPictCount();
        for (int i = 0; i < child.getHeader().getPictCount(); i++) {
            DocHeader.PictData pict = new DocHeader.PictData(child.getHeader().getPict(i));
            master.getHeader().addPict(pict);
        }
        master.getHeader().finishPicts();

        return pictAdd;
    }

    /**
     * Adds child document embedding objects to master document.
     *
     * @param master Master document object.
     * @param child  Child document object.
     * @return EmbeddData list offset in master.
     */
    private int addEmbeds(Document master, Document child) {

        // As with pictures, the offset is the parent's embed count before any child embed is
        // added.
        int embedAdd = master.getHeader().getEmbedCount();
        Iterator it = child.getHeader().embedIterator();
        while (it.hasNext()) {
            DocHeader.EmbedData ed = (DocHeader.EmbedData) it.next();
            master.getHeader().addEmbed(ed);
        }
        master.getHeader().finishEmbeds();

        return embedAdd;
    }

    /**
     * Removes the empty paragraph marker element from the given child template, depending on the given strip mode.
     *
     * @param child     Child document from which empty paragraphs will be stripped.
     * @param stripMode Strip type applied.
     */
    private void stripChildParagraphs(Document child, ImportTag.StripMode stripMode) {

        ListBody body = child.getBody();

        // remove leading paragraphs, if asked to
        if ((isFullStrip(stripMode) || stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA) && (body.size() > 1)) {
            // Entered only for FULL or SINGLE_LEADING_PARA with more than one element, so a body
            // made of one empty paragraph keeps it.
            while (true) {
                if ((body.size() > 0) && body.first() instanceof ElementPara) {
                    if (!((ElementPara) body.first()).isEmptyPara())
                        break;
                    body.dropFirst();
                    if (stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA)
                        break;
                } else
                    break;
            }
        }

        // remove trailing paragraphs, if asked to
        if (isFullStrip(stripMode) && !isCompactDocument(child))
            while ((body.size() > 1) && (body.last() instanceof ElementPara) && ((ElementPara) body.last()).isEmptyPara())
                body.dropLast();

        // when the parent is in a paragraph or a content control, turn the child's
        // leading paragraph into a paragraph copy
        DocBody destBody = xsnv.getDestBody();
        // The exact class check keeps paragraph subclasses, including copies, from being replaced.
        if (isFullStrip(stripMode) &&
                (destBody.isInPara() || (destBody.getOpenElement() instanceof ElementContentControl)) &&
                (body.size() > 0) && (body.first().getClass() == ElementPara.class))
            body.replace(0, new ElementParaCopy((ElementPara) body.first()));
    }

    private enum BreakLocation {BEFORE, AFTER}

    /**
     * Adds the section breaks given in sectionWhere to the child document,
     * or fills missing headers of previous section into child document.
     *
     * @param si              Layers' iterator for the parent template.
     * @param master          Master document.
     * @param child           Child document to add the section breaks to.
     * @param sectionWhere    properties string to get break element properties.
     */
    private void applySectionBreaks(DocIterator si, Document master, Document child, String sectionWhere) throws TagException {

        // Tokens are applied left to right, so a later token overrides an earlier break type; both
        // types default to 1. For example, "before-inline;after-page" gives BEFORE with type 0 and
        // AFTER with type 1, while "continuous" alone adds no location, so no break is inserted.
        EnumSet<BreakLocation> locations = EnumSet.noneOf(BreakLocation.class);
        int sectionTypeBefore = 1;
        int sectionTypeAfter = 1;
        boolean distinct = false;

        if (sectionWhere != null && !sectionWhere.isEmpty()) {
            // Placement is checked before parsing, so any non-empty value requires the import to
            // sit in the base paragraphs.
            checkBreakPlacement(si, xsnv.getCurrentTag());
            // StringTokenizer skips empty tokens, so "page;;" is accepted. An unknown token throws
            // IllegalArgumentException, not TagException.
            final StringTokenizer st = new StringTokenizer(sectionWhere, ";", false);
            String tok;
            while (st.hasMoreTokens()) {
                tok = st.nextToken();

                if (tok.equals("page")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeBefore = sectionTypeAfter = 1;
                } else if (tok.equals("even")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeBefore = sectionTypeAfter = 2;
                } else if (tok.equals("odd")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeBefore = sectionTypeAfter = 3;
                } else if (tok.equals("continuous")) {
                    sectionTypeBefore = sectionTypeAfter = 0;
                } else if (tok.equals("before-inline")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeBefore = 0;
                } else if (tok.equals("before-page")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeBefore = sectionTypeAfter = 1;
                } else if (tok.equals("after-inline")) {
                    locations.add(BreakLocation.AFTER);
                    sectionTypeAfter = 0;
                } else if (tok.equals("after-page")) {
                    locations.add(BreakLocation.AFTER);
                } else if (tok.equals("distinct")) {
                    distinct = true;
                    locations.add(BreakLocation.BEFORE);
                    locations.add(BreakLocation.AFTER);
                    sectionTypeBefore = sectionTypeAfter = 1;
                }
                else
                    throw new IllegalArgumentException("Unknown break property: " + tok);
            }

            // For distinct, the parent's trailing empty paragraphs are trimmed before the breaks
            // are added, and the empty paragraphs that follow are skipped after.
            if (distinct)
                breakBefore(si);
            addSectionBreaks(master, child, locations, sectionTypeBefore, sectionTypeAfter);
            if (distinct)
                breakAfter(si);
        } else {
            // With no sectionWhere, no break is inserted; the child sections only inherit the page
            // headers they lack.
            fillMissingHeaders(master, child);
        }
    }

    /**
     * The after argument picks a piece of the paragraph text around the import tag: 0 is the text
     * before the tag and 1 the text after it. For example, "Intro " followed by the tag splits
     * into ["Intro "], so 0 gives true and 1 gives false; the tag followed by "Tail" splits into
     * ["", "Tail"], so 0 gives false and 1 gives true. The escaped full tag is quoted, so regex
     * characters in it match literally.
     */
    private boolean hasTextAfterTag(DocIterator di, int after) {
        int prevInd = 0;
        Element tagOn = di.peekPrevious(prevInd);
        // Walks back from the iterator until it meets the ImportTag, so one must come before the
        // current position; its parent is then cast to ElementPara.
        while (!(tagOn instanceof ImportTag)) {
            prevInd++;
            tagOn = di.peekPrevious(prevInd);
        }
        ElementPara para = (ElementPara) tagOn.getParent();
        String allParaText = para.getText();
        String tagText = XmlAttributeIterator.escape(((BaseTag) tagOn).getFullTag(),true);
        String[] parts = allParaText.split(Pattern.quote(tagText));
        // split drops trailing empty parts, so a missing part means no text there
        return parts.length > after && !TextUtils.isNullOrEmpty(parts[after]);
    }

    /**
     * Used only for the distinct break. Unless there is text before the import tag, removes
     * the trailing empty paragraphs of the parent and continues the paragraph from its last element.
     */
    private void breakBefore(DocIterator di) {
        // Nothing changes when text comes before the tag, or when the parent body holds at most
        // one element.
        if (hasTextAfterTag(di, 0))
            return;
        ListBody body = xsnv.getDestDocument().getBody();
        if (body.size() <= 1)
            return;
        Element last = body.last();
        // Trailing empty type-6 elements, cast to ElementPara, are removed. The last remaining
        // element is then reopened so the import continues it.
        while (last != null && last.getType() == 6 && ((ElementPara) last).isEmptyPara()) {
            xsnv.getDestDocument().removeLastElement();
            last = body.last();
        }
        xsnv.getDestBody().endPara();
        xsnv.getDestBody().continuePara(last);
    }

    /**
     * Used only for the distinct break. Unless there is text after the import tag, skips the
     * iterator past the empty paragraphs that follow the current one.
     */
    private void breakAfter(DocIterator di) {
        if (hasTextAfterTag(di, 1))
            return;
        Element curr = di.getLayer().getCurrent();
        if (curr.getType() == 6) {
            ElementPara currPara = (ElementPara) curr;
            Element nextEl = currPara.getNext();
            // Each empty paragraph passed also moves di on to the next type-6 element, so the
            // parent resumes after them. The walk stops at the first non-empty paragraph.
            while (nextEl != null && nextEl.getType() == 6) {
                ElementPara next = (ElementPara) nextEl;
                if (!next.isEmptyPara()) {
                    return;
                } else {
                    nextEl = next.getNext();
                    // move the iterator to the next paragraph
                    for (Element diNext = di.nextElement(); diNext != null && diNext.getType() != 6; diNext = di.nextElement())
                        ;
                }
            }
        }
    }

    /**
     * Places the markers to flag the content as imported - needed for imports of imports.
     *
     * @param child     Child document to add the import markers to
     * @param filename  Resource file name
     * @param stripMode Strip type applied.
     */
    private void wrapImportMarkers(Document child, String filename, ImportTag.StripMode stripMode) {

        // body.first() and body.last() require a non-empty body. The start marker goes inside a
        // leading ElementParaCopy, so that copy stays the first element, which trimLeadingPara and
        // copyChildElements check for.
        ListBody body = child.getBody();
        ElementImportStart start = new ElementImportStart(filename);
        ElementImportEnd end = new ElementImportEnd();

        // add the start marker into the leading paragraph copy if there is one
        if (body.size() > 0 && body.first().getClass() == ElementParaCopy.class)
            ((ElementParaCopy) body.first()).getChildren().prependElement(start);
        else
            body.prependElement(start);

        // if mode is full, put the end marker in the trailing paragraph
        if ((body.last() instanceof ElementPara) && isFullStrip(stripMode))
            ((ElementPara) body.last()).getChildren().appendElement(end);
        else
            body.appendElement(end);
    }

    /**
     * Inserts section break elements at the start and/or end of the child document.
     *
     * @param master            Master document object.
     * @param child             Child document object.
     * @param locations         locations for which to add a section break
     * @param sectionTypeBefore Type of the section break before the import.
     * @param sectionTypeAfter  Type of the section break after the import.
     */
    private void addSectionBreaks(Document master, Document child, EnumSet<BreakLocation> locations,
                                  int sectionTypeBefore, int sectionTypeAfter) {

        ListBody body = child.getBody();

        // A leading copy is replaced by a full paragraph before the section is prepended, so the
        // body does not start with a copy after the break.
        if (locations.contains(BreakLocation.BEFORE)) {
            if (body.first().getClass() == ElementParaCopy.class)
                body.replace(0, new ElementPara((ElementPara) body.first(),
                        1, 1));

            ElementSection section = new ElementSection(child.getHeader().getInitialSection(), true);
            section.setBreakType(sectionTypeBefore);
            section.setInserted(true);
            body.prependElement(section);

        } else {
            Assertions.trap();
            // if no section break is specified, fill in missing headers from master doc
            fillMissingHeaders(master, child);
        }

        if (locations.contains(BreakLocation.AFTER)) {
            // The break after the import copies the parent's current section.
            ElementSection section = new ElementSection(xsnv.getDestBody().getSection(), true);
            section.setBreakType(sectionTypeAfter);
            section.setInserted(true);
            body.appendElement(section);
        }
    }

    /**
     * Copies the page headers that the child sections do not define from the last section
     * of the master document.
     *
     * @param master Master document object.
     * @param child  Child document object.
     */
    private void fillMissingHeaders(Document master, Document child) {

        // find the previous section
        ElementSection sectOn = master.getHeader().getInitialSection();
        // Uses the parent's last section element, or its initial section when the body has none.
        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());
        while (li.hasPrevious()) {
            final Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection)elem;
                break;
            }
        }

        // Assumes no section has more than 8 page header slots. Once any child section defines a
        // slot, later child sections that leave it undefined are not filled from the parent.
        boolean[] isDefinedInChild = new boolean[8];
        DocIterator it = new DocIterator(child.getBody());
        while (it.hasNext()) {
            Element elem = it.nextElement();
            if (!(elem instanceof ElementSection))
                continue;

            ElementSection sect = (ElementSection)elem;
            List<PageHeader> allHeaders = sect.getPageHeaders();
            for (int index = 0; index < allHeaders.size(); index++) {
                PageHeader hdr = allHeaders.get(index);
                if (hdr.isDefined()) {
                    isDefinedInChild[index] = true;

                } else if (!isDefinedInChild[index]) {
                    hdr = new PageHeader(sect, sectOn.getPageHeader(index));
                    hdr.setInherited(true);
                    hdr.setExplicit(false);
                    sect.setPageHeader(index, hdr);
                }
            }
        }
    }

    /**
     * adds new footnote information
     *
     * @param master
     * @param child
     */
    private void mergeFootnotes(Document master, Document child) {

        if (child.getHeader().getFootnotes().size() == 0)
            // don't force a footnote on the parent if there are none from the child
            return;

        int indexAdd;
        // we may have duplicate index numbers, so we record any mappings for those
        Map<Integer, Integer> mapFootnoteIds = new HashMap<Integer, Integer>();
        // flag for if we add a standard where the parent doesn't have one we can attach the children to
        boolean addStandard = false;

        // With no parent footnotes the offset is 0 and addStandard makes the loop below copy every
        // child footnote, of any type, retyped to 3.
        if (master.getHeader().getFootnotes().size() == 0) {
            // if this is the first import... just add using the offset of 0
            indexAdd = 0;
            // we have to add the standard footnote, because we need it for all other footnotes to attach to
            addStandard = true;

        } else {
            // Get the lowest standard footnote from the child.
            int indexChildLowest = Integer.MAX_VALUE;
            // This offset moves the child's type-3 footnotes past the parent's. For example, child
            // indexes 1 and 2 with a parent highest of 3 give indexAdd 3, so they become 4 and 5.
            // A child lowest of 5 needs no shift and gives 0, and so does a child with no type-3
            // footnote, which leaves indexChildLowest at Integer.MAX_VALUE.
            for (Object elem : child.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getNoteType() == 3)
                    indexChildLowest = Math.min(indexChildLowest, ft.getNoteIndex());
            }

            // now get highest index of the parent
            int indexMasterHighest = 0;
            for (Object elem : master.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getNoteType() == 3)
                    indexMasterHighest = Math.max(indexMasterHighest, ft.getNoteIndex());
            }

            // we add enough so that the first child index starts immediately after the highest parent index,
            // or if they already line up, we pick an index of 0
            indexAdd = (indexChildLowest == Integer.MAX_VALUE) ? 0 : 
                (indexChildLowest > indexMasterHighest) ? 0 : (indexMasterHighest - indexChildLowest + 1);

            // the footnotes that are not standard ones
            for (Object elem: child.getHeader().getFootnotes()) {
                // For a non-type-3 child footnote whose type the parent already has, the parent's
                // footnote is reused and the child's is not added; only a differing index gets a
                // mapping. When the type is new to the parent, the footnote is added as type 3
                // under its own index if the parent does not use that index. Otherwise it takes
                // index indexAdd, and indexAdd grows by one, which also raises the offset given to
                // the type-3 copies below.
                ElementFootnote ft = (ElementFootnote)elem;
                if (ft.getNoteType() != 3) {
                    boolean haveIt = false;
                    for (Object elemMaster : master.getHeader().getFootnotes()) {
                        ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                        //does the footnote type exist already?
                        if (ftMaster.getNoteType() != ft.getNoteType())
                            continue;

                        haveIt = true;
                        if (ftMaster.getNoteIndex() != ft.getNoteIndex()) {
                            Assertions.trap();
                            mapFootnoteIds.put(ft.getNoteIndex(), ftMaster.getNoteIndex());
                        }
                        break;
                    }
                    if (!haveIt) {
                        Assertions.trap();
                        boolean onlyTypeExistsOnParent = false;
                        for (Object elemMaster : master.getHeader().getFootnotes()) {
                            ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                            if (ftMaster.getNoteIndex() != ft.getNoteIndex())
                                continue;

                            onlyTypeExistsOnParent = true;
                            break;
                        }
                        if (!onlyTypeExistsOnParent) {
                            Assertions.trap();
                            master.getHeader().addFootnote(new ElementFootnote(ft, 3));
                        } else {
                            Assertions.trap();
                            //retype the footnote to standard
                            ElementFootnote ftDup = new ElementFootnote(ft, 3);
                            ftDup.setNoteIndex(indexAdd);
                            mapFootnoteIds.put(ft.getNoteIndex(), ftDup.getNoteIndex());
                            indexAdd++;
                            master.getHeader().addFootnote(ftDup);
                        }
                    }

                }
            }
        }

        // get last section break
        ElementSection sectOn = master.getHeader().getInitialSection();
        // As in fillMissingHeaders, this falls back to the initial section when the parent body
        // holds no section element.
        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());
        while (li.hasPrevious()) {
            final Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection)elem;
                break;
            }
        }

        // Without addStandard only type-3 footnotes are copied here; the other types were handled
        // above. Each copy's merged index is added to the footnote refs of the parent's
        // last section.
        for (Object elem : child.getHeader().getFootnotes()) {
            ElementFootnote ft = (ElementFootnote) elem;
            if (!addStandard && (ft.getNoteType() != 3))
                continue;

            //retype the footnote to standard
            ElementFootnote ftDup = new ElementFootnote(ft, 3);
            ftDup.setNoteIndex(ft.getNoteIndex() + indexAdd);
            if (ftDup.getNoteIndex() != ft.getNoteIndex())
                mapFootnoteIds.put(ft.getNoteIndex(), ftDup.getNoteIndex());
            master.getHeader().addFootnote(ftDup);
            sectOn.getFootnoteRefs().addRef(ftDup.getNoteIndex());
        }

        // This runs on the child before copyChildElements copies it, so references arrive in the
        // parent already pointing at the merged indexes. References whose index did not change
        // have no entry.
        if (mapFootnoteIds.size() > 0) {
            DocIterator docIterator = new DocIterator(child);
            while (docIterator.hasNext()) {
                Element element = docIterator.nextElement();
                if (!(element instanceof ElementFootnoteReference))
                    continue;
                ElementFootnoteReference ref = (ElementFootnoteReference)element;
                Integer newId = mapFootnoteIds.get(ref.getNoteId());
                // footnotes that kept their index have no mapping
                if (newId != null)
                    ref.setNoteId(newId);
            }
        }
    }

    /**
     * If the parent is in a paragraph, keeps it as the pending paragraph and, depending on the first
     * element of the child, ends it and starts a new one.
     *
     * @param child           Child document.
     * @param useParentFormat true if parent's styles will be used to create content for imported template.
     */
    private void trimLeadingPara(Document child, boolean useParentFormat) {

        // This is the only place pendingPara is set, and only when the parent is in a paragraph
        // and the child is not empty; the open element is cast to ElementPara.
        DocBody destBody = xsnv.getDestBody();
        if (destBody.isInPara() && (child.getBody().size() > 0)) {
            pendingPara = ((ElementPara) destBody.getOpenElement());

            Element firstInChild = child.getBody().first();
            // Content that is not plain closes the parent paragraph, and a new one is started only
            // if the pending paragraph was empty. Plain content that is not a copy leaves the
            // paragraph open, so the child's text joins it.
            if (!isPlainContent(firstInChild)) {
                //instead of merging we keep the para going
                destBody.endPara();
                if (pendingPara.isEmptyPara())
                    destBody.startNewPara();
            } else if (firstInChild instanceof ElementParaCopy) {
                // A leading copy closes and restarts the parent paragraph only when that paragraph
                // is empty and the parent's format is not in use.
                if (pendingPara.isEmptyPara() && !useParentFormat) {
                    //instead of merging we keep the para going
                    destBody.endPara();
                    destBody.startNewPara();
                }
            }
        }
    }

    /**
     * Copies content of the child document into parent document.
     *
     * @param parent           Parent template whose content will be updated.
     * @param child            Child document whose content will be copied.
     * @param si               layers' iterator for parent document.
     * @param listMap          Map with differences between documents' constituents counted during merging.
     * @param retainChildFormatting true if child styles will be used to create content for imported template.
     * @param useParentFormat  true if parent's styles will be used to create content for imported template.
     * @throws OutputLimitationException
     * @throws DataSourceException       for exception processing the data source.
     * @throws TagException              for exception processing a tag.
     * @throws TemplateParseException       can't parse the template.
     * @throws IOException               if an I/O error occurs.
     * @throws TinyException             if the XML of the template is not correct.
     */
    private void copyChildElements(Document parent, Document child, DocIterator si, Map<Integer, Integer> listMap,
                                   boolean retainChildFormatting, boolean useParentFormat, boolean inline)
            throws
                OutputLimitationException,
                DataSourceException,
                TagException,
                TemplateParseException,
                IOException,
                TinyException {

        if (logFormatIssues) {                  
            // These checks only log warnings; they do not change what is imported.
            boolean forceExplicit = !(xsnv.getDestDocument().getHeader().getTheme().equals(child.getHeader().getTheme()));
            if (forceExplicit)
                logger.warn("You are importing a child template with a different theme than that in the parent template");
            for (final ParaStyle styleOn : child.getHeader().getParaStyles()) {
                // check for tables that have conditional formatting
                if (styleOn instanceof TableStyle) {
                    ParaStyle parentOn = xsnv.getDestDocument().getHeader().getStyle(styleOn.getName());
                    if (parentOn instanceof TableStyle) {
                        TableStyle childStyle = (TableStyle)styleOn;
                        TableStyle parentStyle = (TableStyle)parentOn;
                        if ((childStyle.getConditionalFormats() != null) && (parentStyle.getConditionalFormats() != null)) {
                            Assertions.trap();
                            if (!childStyle.getConditionalFormats().equals(parentStyle.getConditionalFormats()))
                                logger.warn("You are importing a child template with different conditional table styles for the style " +
                                                styleOn.getName());
                        }
                    }
                }
            }
        }

        xsnv.importState.enter(true);

        DocBody destBody = xsnv.getDestBody();
        // character format of the parent to apply to the child's characters
        ElementChar chrStart = useParentFormat ? destBody.getCharFormat() : null;

        DocIterator it = new DocIterator(child.getBody());

        // Add a closing para when required.
        boolean insideC = false;
        // When the child starts with a paragraph copy and the parent is in a paragraph (not
        // inline), an ElementParaEnd is appended if the two paragraph properties differ. Equal
        // properties leave the parent paragraph open.
        Element e = it.peekNext();
        if (e != null) {
            if (e.getClass() == ElementParaCopy.class) {
                if (destBody.isInPara() && !inline) {
                    // if the paragraph attributes differ, end the parent's paragraph now
                    ElementParaCopy p = (ElementParaCopy) e;
                    if (!((ElementPara) destBody.getOpenElement()).getParaProps().equals(p.getParaProps())) {
                        ElementParaEnd endPara = new ElementParaEnd((ElementPara) destBody.getOpenElement());
                        destBody.append(endPara);
                    }
                }
            }
        }

        while (it != null && it.hasNext()) {
            Element elem = it.nextElement();
            // After a content control whose type is not 3 was open, the first ElementParaEnd is
            // swallowed and the flag cleared.
            if (elem instanceof ElementParaEnd) {
                if (insideC) {
                    //stop being inside content control
                    insideC = false;
                    continue;
                }
            }
            // Import markers are pushed before processing and popped after, so elements between
            // them run with the child's import on the stack; this holds even for skipped elements.
            if (elem instanceof ElementImportStart) {
                xsnv.getTagStates().pushImportStack((ElementImportStart) elem);
            }
            // don't copy the paragraph marker if we are in a paragraph or a content control
            if (elem.getClass() == ElementParaCopy.class && (destBody.isInPara()  || (destBody.getOpenElement() instanceof ElementContentControl))) {
                // skip it
            } else {
                if (destBody.getOpenElement() instanceof ElementContentControl && ((ElementContentControl) destBody.getOpenElement()).getControlType() != 3) {
                    insideC = true;
                }
                if (elem instanceof ElementSection && parent.getHeader().isSectioned()) {
                    checkBreakPlacement(si, xsnv.getCurrentTag());
                }

                // The skip can only apply to the first processed element, because useParentFormat
                // is cleared right after it.
                boolean shouldSkipElement = useParentFormat && (elem.getType() == 3)
                        && destBody.hasPending(3);

                /* if requested, apply replacement format to the element we insert */
                if (!shouldSkipElement && chrStart != null) {
                    // The duplicate takes the parent's format, so the child element itself is
                    // untouched. Only characters before the first ElementPara get it.
                    if (elem instanceof ElementChar) {
                        elem = elem.duplicate(3, 3);
                        elem.setDiffAsExplicit(chrStart);
                    }
                }

                if (elem instanceof ElementPara)
                    chrStart = null;

                if (!shouldSkipElement)
                    it = xsnv.processElement(elem, it, 0);

                useParentFormat = false;

                // When a duplicate was made, it is the duplicate that gets the explicit diff.
                if (retainChildFormatting) {
                    ReportProcessor.applyExplicitDiff(elem, destBody, xsnv.getDestHeader().getTheme(), child.getHeader().getTheme());
                }
            }
            if (elem instanceof ElementImportEnd)
                xsnv.getTagStates().popImportStack();

            // if we were inside a content control when this one closed, we are no longer inside one
            if (elem instanceof ElementContentControlEnd)
                insideC = false;
        }

        xsnv.importState.exit();
    }

    /**
     * If there is a pending paragraph from the parent, ends the imported content with it.
     *
     * @param stripMode Strip type applied.
     * @param si        layers' iterator for parent document.
     */
    private void handleTrailingPara(ImportTag.StripMode stripMode, DocIterator si) {

        // pendingPara is non-null only when trimLeadingPara found the parent inside a paragraph.
        if (pendingPara != null)
            mergeLastPara(stripMode, si);
    }

    private void mergeLastPara(ImportTag.StripMode stripMode, DocIterator si) {

        DocBody masterBody = xsnv.getDestBody();

        // not in a paragraph and the next element ends one: just close it
        if (!masterBody.isInPara() && (si.peekNext() instanceof ElementParaEnd)) {
            masterBody.setParaClosed(true);
            return;
        }

        // The character is found before removeTrailingChars runs, since the paragraph now open may
        // hold the same characters.
        ElementChar lastChar = findLastCharOutsideImport(pendingPara.getChildren());

        if (isFullStrip(stripMode)) {
            if (!masterBody.isInPara()) {
                // continue the last paragraph if there is one, else copy in the pending paragraph
                if (masterBody.getLastElement() instanceof ElementPara)
                    masterBody.continuePara(masterBody.getLastElement());
                else
                    masterBody.append(copyAsTopLevel(pendingPara));
            }
        } else {
            masterBody.append(copyAsTopLevel(pendingPara));
        }

        // All trailing characters of the open paragraph are removed, and a single top-level copy
        // of the pending paragraph's last character is appended.
        removeTrailingChars((ElementPara) masterBody.getOpenElement());

        // copy the last char of the pending paragraph
        masterBody.append(copyAsTopLevel(lastChar));

        xsnv.removeMode = ReportProcessor.RemoveMode.REMOVE_YES;
    }

    /**
     * One leading ElementImportStart is skipped. A copy always counts as plain, and when nothing
     * follows the start marker elem is null and the result is true.
     */
    private static boolean isPlainContent(Element elem) {

        if (elem instanceof ElementImportStart)
            elem = elem.getNext();

        return (!(elem instanceof ElementMark) &&
                !(elem instanceof IElementBody) &&
                !(elem instanceof ElementTable) &&
                !(elem instanceof ElementSection) &&
                !(elem instanceof ElementBreak)) ||
                (elem instanceof IElementCopy);
    }

    /**
     * Removes the trailing character elements of the given paragraph.
     *
     * @param para ElementPara object which trailing characters will be removed
     */
    private static void removeTrailingChars(ElementPara para) {
        // Removal stops at the first element that is not a character; an empty paragraph is left
        // unchanged.
        ListIterator<Element> it = para.getChildren().listIterator(para.getChildren().size());

        while (it.hasPrevious()) {
            Element elem = it.previous();
            if (!(elem instanceof ElementChar))
                break;
            it.remove();
        }

    }

    /**
     * Returns true if StripMode object of strip type is a full type of imported file strip;
     * false otherwise.
     *
     * @param stripMode StripMode object of imported file strip type.
     * @return true if StripMode object of strip type is a full type of imported file strip;
     * false otherwise
     */
    private static boolean isFullStrip(final ImportTag.StripMode stripMode) {

        return (stripMode == ImportTag.StripMode.FULL);
    }

    /**
     * Finds the last ElementChar of the list that is not inside an import, going backwards:
     * <p/>
     * An ElementImportEnd starts skipping characters
     * An ElementImportStart stops skipping characters
     * The first ElementChar found while not skipping is returned
     *
     * @param body List of elements to search.
     * @return last ElementChar that is not from an import, or null if it does not exist.
     */
    private static ElementChar findLastCharOutsideImport(ListBody body) {

        // Example: [a, start, b, end] read backwards sets skipping at end, passes over b, clears
        // skipping at start and returns a.
        ElementChar chr = null;
        boolean keepGoing = false;

        ListIterator<Element> it = body.listIterator(body.size());
        Element e;
        while (it.hasPrevious()) {
            e = it.previous();
            if (e instanceof ElementImportEnd)
                keepGoing = true;
            else if (e instanceof ElementImportStart)
                keepGoing = false;
            else if ((e instanceof ElementChar) && !keepGoing)
                chr = (ElementChar) e;

            if (chr != null)
                break;
        }
        return chr;
    }

    /**
     * Returns whether document with the given header document is compact.
     *
     * @param doc Document object to check it is compact or not.
     * @return whether document with the given header document is compact.
     */
    private static boolean isCompactDocument(Document doc) {

        return doc.getHeader().getDocFormat() == 3;
    }

    /**
     * Returns the given element formatted as a top level element.
     *
     * @param elem Element object to format.
     * @return the given element formatted as a top level element.
     */
    private static Element copyAsTopLevel(Element elem) {
        return elem.duplicate(1, 0);
    }

    private static void checkBreakPlacement(DocIterator it, BaseTag tag) throws TagException {
        // Breaks are refused with a TagException unless the iterator is in the base paragraphs.
        if (!it.isInBaseParas())
            throw new TagException(10,
                    "You can only place breaks before/after an import in the base paragraphs",
                    tag);
    }
}
