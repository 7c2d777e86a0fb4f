/*
 * Runs one pass over a template document before reporting. The pass marks which fonts, paragraph
 * styles, list indexes, lists and sub lists are in use, merges adjacent text and character-format
 * elements, ties merged cells to their span start, and gathers sections and z-ordered blocks. The
 * constructor clears every mark and seeds the defaults, then visit is called once per element in
 * traversal order. After that, close prunes unmarked header entries when pruning is on, links the
 * sections and renumbers z-indexes; process drives that sequence and can drop frozen worksheets.
 * The marks reuse existing flags: italic on fonts, auto-update on styles, reset on list indexes,
 * hidden on lists and restart on sub lists.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * Visits the document elements, marking the styles, lists and fonts in use and attaching related nodes.
 *
 */
public class RelateNodeVisitor {

    /**
     * Header whose fonts, styles and lists are marked and pruned; every mark lives in its entries.
     */
    private DocHeader header;
    /**
     * Pictures and other z-indexed elements in visit order, renumbered by close.
     */
    private ArrayList<Element> blockElements;
    /**
     * Main section, then each later section and each worksheet in visit order; close chains them
     * through setPreviousSection.
     */
    private ArrayList<ElementSection> sections;
    /**
     * Section the traversal is currently in, used by the page-break case; starts as the main
     * section.
     */
    private ElementSection currentSection;
    private boolean pruneUnused;
    private boolean removeMarkers;
    /**
     * Cells that start a row span, keyed by reference id, so later merged cells can point at the
     * same object; a merged cell whose span start was not visited yet gets null from the lookup.
     */
    private Map<Integer, ElementCell> cellsById;

    /**
     * Clears every mark first so that only what this pass sees survives pruning, then marks the
     * defaults; the header must not be null here even though markStyleUsed checks for null.
     */
    public RelateNodeVisitor(DocHeader header, boolean prune, boolean removeHiddenSections, boolean removeMarks) {
        pruneUnused = prune;
        removeMarkers = removeMarks;
        cellsById = new HashMap<Integer, ElementCell>();
        blockElements = new ArrayList<Element>();
        sections = new ArrayList<ElementSection>();
        this.header = header;
        currentSection = header.getMainSection();
        sections.add(currentSection);

        // On fonts, italic is the in-use mark and bold, underline and strikethrough hold what
        // markCharFormat recorded; all four start false.
        for (FontAttributes fa : header.getFonts()) {
            fa.setItalic(false);
            fa.setBold(false);
            fa.setUnderline(false);
            fa.setStrikethrough(false);
        }

        // Style auto-update serves as the style's in-use mark.
        for (ParaStyle style : header.getSortedStyles())
            style.setAutoUpdate(false);

        // A list index survives pruning only when its reset flag is set.
        for (ParaListIndex li : header.getSortedListIndexes()) {
            li.setReset(false);
        }

        // A list survives pruning only when its hidden flag is set; a sub list's restart flag
        // records that markParaList reached it.
        for (ParaList list : header.getSortedLists()) {
            list.setHidden(false);
            for (ParaSubList sub : (Collection<ParaSubList>) list.getSubLists())
                sub.setRestart(false);
        }

        // mark the default font and the fonts of the default character properties
        FontAttributes fa = header.getFontById(0);
        if (fa != null)
            fa.setItalic(true);
        // Fonts named in the header's default character properties at positions 0 to 3 are kept;
        // unknown names are ignored here, unlike markCharFormat, which appends them.
        markFontAttributesAt(0);
        markFontAttributesAt(2);
        markFontAttributesAt(3);
        markFontAttributesAt(1);

        ParaStyle style = header.findStyleById(0);
        if (style != null)
            style.setAutoUpdate(true);
        // Style id 0 and these built-in names are always kept, whether or not any paragraph refers
        // to them.
        for (ParaStyle style2 : header.getSortedStyles()) {
            if (style2.getId() == 0 || style2.getName().equals("Normal") ||
                    style2.getName().equals("Default Paragraph Font") || style2.getName().equals("Normal Table") ||
                    style2.getName().equals("No List") || style2.getName().equals("Hyperlink"))
                style2.setAutoUpdate(true);
        }
    }

    /**
     * Marks the font named at the given position of the default character properties, if the
     * header has a font of that name.
     */
    private void markFontAttributesAt(int index) {
        FontAttributes font = header.findFontByName(header.getCharProps().getFontName(index));
        if (font != null)
            font.setItalic(true);
    }

    /**
     * Handles one element by its type code and must be called in document order, because merging,
     * cell spans and section tracking depend on what came before. The traverser is passed in so
     * the current element can be removed through it.
     */
    public void visit(DocIterator traverser, Element el) throws TagException {

        switch (el.getType()) {
            case 1: // break
                // A break of type 6 is dropped when the current section's link info is disabled.
                if (((ElementBreak) el).getBreakType() == 6) {
                    if (!currentSection.getLinkInfo().isEnabled())
                        traverser.remove();
                }
                break;

            case 2: // cell
                // Fit-text and no-wrap are cleared on every cell; the row-end case then sets
                // fit-text on the row's first cell.
                ElementCell cell = (ElementCell) el;
                cell.setFitText(false);
                cell.setNoWrap(false);
                if (cell.isRowSpanStart())
                    cellsById.put(el.getReferenceId(), cell);
                // Replaces the merge target with the span-start cell recorded earlier under the
                // same reference id, so both refer to one object.
                if (cell.hasMergeTarget())
                    cell.setMergeTarget(cellsById.get((cell.getMergeTarget()).getReferenceId()));
                break;

            case 3: // character formatting
                ElementChar ec = (ElementChar) el;
                // All four font slots of the run are marked, and fonts missing from the header are
                // created.
                markCharFormat(0, ec);
                markCharFormat(1, ec);
                markCharFormat(3, ec);
                markCharFormat(2, ec);

                if (ec.getCharStyle() != null) {
                    markStyleUsed(ec.getCharStyle());
                }

                // Consecutive character-format elements are collapsed: the current one is merged
                // into the one just before it and removed, so a run of three ends as one.
                Element recent = traverser.getRecentElement(1);
                if (recent instanceof ElementChar) {
                    ElementChar recentChar = (ElementChar) recent;
                    recentChar.merge(ec);
                    traverser.remove();
                }
                break;

            case 5: // field
                if (el instanceof ElementFieldTOC) {
                    for (int level = 1; level <= 9; level++) {
                        ParaStyle style = header.getTocStyle(level);
                        if (style != null)
                            style.setAutoUpdate(true);
                    }
                }
                if (el instanceof ElementFieldIndex) {
                    for (int level = 1; level <= 9; level++) {
                        ParaStyle style = header.getIndexStyle(level);
                        if (style != null)
                            style.setAutoUpdate(true);
                    }
                }
                break;

            case 6: // paragraph
                ListBody body = ((ElementPara) el).getListBody();
                // Trailing character-format elements are unlinked from the paragraph body, but at
                // least one element is always left; the traverser's iterators are started and
                // ended around the change.
                if (body.size() > 1 && body.getLast() instanceof ElementChar) {
                    traverser.startAllIterators();
                    while (body.size() > 1 && body.getLast() instanceof ElementChar)
                        body.unlinkLast();
                    traverser.endAllIterators();
                }
                ElementPara para = (ElementPara) el;
                // Any paragraph set to keep with the previous one turns on the header's bidi flag.
                if (para.getProps().isKeepWithPrevious())
                    header.setBidiFlag(true);

                markStyleUsed(para.getProps().getStyleName());
                markListProps(para.getProps());
                break;

            case 7: // picture
                ((ElementPict) el).setId(header.nextId());
                blockElements.add(el);
                break;

            case 9: // text
                // Adjacent text elements are joined: this text is appended to the previous element
                // and then removed, so "ab" followed by "c" becomes one "abc".
                recent = traverser.getRecentElement(1);
                if (recent instanceof ElementText) {
                    ElementText txt = (ElementText) recent;
                    txt.append2(((ElementText) el).getText());
                    traverser.remove();
                }
                break;

            case 15: // table start
                // The table's style name, when present, is kept.
                if (((ElementTable) el).getProps().getName2() != null)
                    markStyleUsed(((ElementTable) el).getProps().getName2());
                break;

            case 17: { // table end
                ElementTable table = ((ElementTableEnd) el).getTable();
                // Only row index 3 is checked, so the warning fires when a fourth row is still
                // marked to repeat as a header.
                if (table.getRowCount() > 3 && table.getRow(3).getRowProps().isRepeatHeader()) {
                    log.warn("Table in template has more than 3 rows marked as Heading Rows Repeat");
                }
                // Gives every cell its grid position, with x the sum of the column spans before it
                // in the row; cells spanning 2, 1 and 3 columns get x of 0, 2 and 3.
                for (int row = 0; row < table.getRowCount(); row++) {
                    ElementRow row2 = table.getRow(row);
                    int col = 0;
                    for (int cc = 0; cc < row2.getCellCount(); cc++) {
                        ElementCell cell2 = row2.getCell(cc);
                        cell2.setPoint(new PointInt(col, row));
                        col += cell2.getColSpan();
                    }
                }
                break;
            }

            case 18: { // row end
                ElementRow row = ((ElementRowEnd) el).getRow();
                // A non-empty row gets fit-text on its first cell and is marked as not splittable.
                if (row.getCellCount() > 0) {
                    row.getCell(0).setFitText(true);
                    row.getProps().setCantSplit(true);
                }
                break;
            }

            case 20: // section
                // Later breaks are judged against this section's link info.
                currentSection = (ElementSection) el;
                sections.add(currentSection);
                break;

            case 21: { // header
                // This local name shadows the header field within this case.
                ElementHeader header = (ElementHeader) el;
                ElementSection section = traverser.getSection();
                // Copies the page header into the section's header/footer slot chosen by the
                // element's number.
                section.getHeaderFooter(header.getNumber()).setPageHeader(header.getPageHeader());
                break;
            }

            case 23: // mark
                // Bookmarks named _GoBack, and their end marks, are removed from the document.
                if (((ElementMark) el).getName().equals("_GoBack")) {
                    Diagnostics.check();
                    traverser.remove();
                }
                break;
            case 24: // mark end
                if (((ElementMarkEnd) el).getMark().getName().equals("_GoBack")) {
                    Diagnostics.check();
                    traverser.remove();
                }
                break;

            case 28: // worksheet
                // Worksheets join the section list so that close starts a new chain at each one.
                sections.add((ElementWorksheet) el);
                break;

            /*
             * Elements with z-index
             */
            case 29:
            case 32:
            case 59:
            case 61:
                // Block elements with a z-index are kept so close can renumber them.
                blockElements.add(el);
                break;

            case 39:
            case 45:
            case 46:
                // These three types are dropped only when marker removal was requested.
                if (removeMarkers)
                    traverser.remove();
                break;

            default:
                break;
        }
    }

    /**
     * Marks the font in the given slot of a run, appending a new font entry when the header has
     * none of that name. It then records the run's style on the font: italic with underline sets
     * strikethrough, italic alone sets bold, and underline alone sets underline.
     */
    private void markCharFormat(int index, ElementChar ec) {
        String font = ec.getFontName(index);
        FontAttributes fontAtts = header.findFontByName(font);
        if (fontAtts == null) {
            fontAtts = new FontAttributes();
            fontAtts.setName(font);
            header.appendFont(fontAtts);
        }
        fontAtts.setItalic(true);

        if (ec.isItalic() && ec.isUnderline())
            fontAtts.setStrikethrough(true);
        else if (ec.isItalic())
            fontAtts.setBold(true);
        else if (ec.isUnderline())
            fontAtts.setUnderline(true);
    }

    /**
     * Marks the list index and the list that a paragraph refers to; returns early when there is no
     * list index value, or when the header lacks the index or the list.
     */
    private void markListProps(ElementParaProps props) {
        ParaListIndex idx;
        ParaList list;

        if (props.getListIndexValue() == null)
            return;

        if (props.getListIndexValue() != null || props.getListIndexValue().isPresent()) {
            idx = header.getListIndex(props.getListIndexValue().getListId());
            if (idx == null)
                return;
            idx.setReset(true);

            list = header.getListForIndex(props.getListIndexValue().getListId());
            if (list == null)
                return;
            markParaList(list, props);
        }
    }

    /**
     * Marks a list and its sub list for the paragraph's outline level, then the styles named by
     * its sub lists, prefix and suffix.
     */
    private void markParaList(ParaList list, ElementParaProps props) {

     /*
      * Mark the paragraph list and the sub list for the outline level of the paragraph,
      * creating the missing sub lists up to that level.
      */
        list.setHidden(true);

        ParaSubList subList = list.getSubList(props.getOutlineLevelValue());
        // An already restarted sub list means this list was handled before; returning here ends
        // the mutual recursion with markStyleLists.
        if (subList != null) {

            // already marked
            if (subList.isRestart())
                return;

            subList.setRestart(true);
        } else {
            // Creates sub lists until the list has one more than the outline level, each marked;
            // for level 2 and no sub lists this adds sub lists 0, 1 and 2.
            while (list.getSubListCount() <= props.getOutlineLevelValue()) {
                subList = new ParaSubList(list, list.getSubListCount());

                subList.setRestart(true);
                list.addSubList(subList);
            }
        }

     /*
      * Now we need to mark associated styles
      */
        Collection<ParaSubList> subs = (Collection<ParaSubList>) list.getSubLists();
        for (ParaSubList s : subs) {
            if (s.getName2() != null)
                markStyleLists(s.getName2(), props, true);
        }

        // The prefix and sub list styles may pull in their own lists, while the suffix style is
        // marked without walking its list.
        if (list.getPrefix() != null)
            markStyleLists(list.getPrefix(), props, true);

        if (list.getSuffix() != null)
            markStyleLists(list.getSuffix(), props, false);
    }

    /**
     * Marks a style once: a missing or already marked style returns at once, so recursion ends
     * after each style has been seen. For an inline style it also marks that style's list index
     * and, when optional is true, walks that list through markParaList.
     */
    private void markStyleLists(String styleName, ElementParaProps props, boolean optional) {
        ParaStyle style = header.getStyleByName(styleName);
        if (style == null || style.isAutoUpdate())
            return;

        style.setAutoUpdate(true);
        if (!style.getParaProps().isInline())
            return;

        int listId = style.getParaProps().getListIndexValue().getListId();
        ParaListIndex idx = header.getListIndex(listId);
        if (idx != null)
            idx.setReset(true);

        if (optional) {
            ParaList list = header.getListForIndex(listId);
            if (list != null)
                markParaList(list, props);
        }
    }

    /**
     * Marks a style by name; unknown names are ignored.
     */
    private void markStyleUsed(String styleName) {
        if (header == null)
            return;

        ParaStyle style = header.getStyleByName(styleName);
        if (style == null)
            return;

        style.setAutoUpdate(true);
    }

    /**
     * Follows the next-style chain from the given style, marking each style, its list props, its
     * slot-0 font and its based-on style. The walked set stops the loop when the chain cycles, as
     * in A to B to A.
     */
    private void markBasedOnStyles(String styleName) {
        ParaStyle style;
        HashSet<String> walked = new HashSet<String>();

        while (styleName != null) {
            if (!walked.add(styleName))
                return;
            style = header.getStyleByName(styleName);
            if (style == null)
                return;

            style.setAutoUpdate(true);
            markListProps(style.getParaProps());
            markCharFormat(0, style.getCharProps());

            // Only the direct based-on style is marked here, not that style's own chain.
            if (style.getBasedOnName() != null && !(header.getStyleByName(style.getBasedOnName())).isAutoUpdate())
                markStyleUsed(style.getBasedOnName());

            styleName = style.getNextStyleName();
        }
    }

    /**
     * Called when the whole document has been visited. If pruning was requested, removes the unmarked
     * list indexes, lists, styles and fonts. Then chains the sections and renumbers the z-indexes.
     */
    public void close() {

        // Order matters here. Style chains are marked before lists are pruned. Bullet fonts and
        // sub list styles of the surviving lists are marked before styles are pruned. Fonts of the
        // surviving styles are marked before fonts are pruned.
        if (pruneUnused) {
            /*
             * For each marked style, mark the chain of styles that follow it.
             */

            for (ParaStyle style : header.getStyles()) {
                if (style.isAutoUpdate())
                    markBasedOnStyles(style.getDisplayName());
            }

            /*
             * Prune the list indexes and lists that are not marked
             */

            for (Iterator<ParaListIndex> lii = header.getListIndexValues().iterator(); lii.hasNext(); ) {
                // List indexes without the reset mark, and below lists without the hidden mark,
                // are removed.
                if (!lii.next().isReset())
                    lii.remove();
            }

            for (Iterator<ParaList> li = header.getListValues().iterator(); li.hasNext(); ) {
                if (!li.next().isHidden())
                    li.remove();
            }

		  /*
		   * Mark the fonts of the bullet characters of the list indexes and their lists.
		   */
            for (ParaListIndex lii : header.getSortedListIndexes()) {
                for (ParaSubList list : (Collection<ParaSubList>) lii.getSubLists()) {
                    if (list == null)
                        continue;

                    // Fonts used by bullet characters of the kept list indexes and lists are kept.
                    FontAttributes fa = header.findFontByName(list.getBulletChar().getCharFormat().getFontName());
                    if (fa != null)
                        fa.setItalic(true);
                }
                ParaList list = header.getList(lii.getListId());
                Diagnostics.check(list == null);
                if (list == null)
                    continue;

                for (ParaSubList sub : (Collection<ParaSubList>) list.getSubLists()) {
                    if (sub == null)
                        continue;

                    FontAttributes fa = header.findFontByName(sub.getBulletChar().getCharFormat().getFontName());
                    if (fa != null)
                        fa.setItalic(true);

                    // mark the paragraph style of the sub list along with its chain of styles
                    if (sub.getName2() != null) {
                        // The sub list's paragraph style is marked directly, so its name is
                        // expected to exist in the header.
                        header.getStyleByName(sub.getName2()).setAutoUpdate(true);
                        markBasedOnStyles(sub.getName2());
                    }
                }
            }

            /*
             * Now prune the styles that weren't marked.
             */
            for (Iterator<ParaStyle> iter = header.getStyles().iterator(); iter.hasNext(); ) {
                // Styles never marked are removed.
                if (!iter.next().isAutoUpdate())
                    iter.remove();
            }

            for (ParaStyle style : header.getSortedStyles()) {
                // Every surviving style keeps its slot-0 font; this can append fonts and record
                // style flags just as markCharFormat does for runs.
                markCharFormat(0, style.getCharProps());
            }

            // Copies the mark and the recorded flags from each kept font to unkept fonts with the
            // same resolved name, so aliases of a used face survive pruning.
            for (FontAttributes font1 : header.getFonts()) {
                if (font1.isItalic()) {
                    for (FontAttributes font2 : header.getFonts()) {
                        if (!font2.isItalic() && font2.getResolvedName().equals(font1.getResolvedName())) {
                            font2.setItalic(true);
                            font2.setBold(font1.isBold());
                            font2.setUnderline(font1.isUnderline());
                            font2.setStrikethrough(font1.isStrikethrough());
                        }
                    }
                }
            }
            // Fonts still unmarked are removed.
            for (Iterator<FontAttributes> fai = header.getFonts().iterator(); fai.hasNext(); ) {
                FontAttributes font = fai.next();
                if (!font.isItalic())
                    fai.remove();
            }
        }

        // chain together the sections; a worksheet starts a new chain
        ElementSection lastSection = null;
        // The first section and each worksheet start a chain with no previous section, and every
        // other section points to the one before it; main, A, worksheet W, B yields null, main,
        // null, W.
        for (ElementSection sec : sections) {
            if (lastSection == null || sec instanceof ElementWorksheet) {
                sec.setPreviousSection((ElementSection) null);
                lastSection = sec;
                continue;
            }
            sec.setPreviousSection(lastSection);
            lastSection = sec;
        }

        // Replaces each block's z-index with its rank among the distinct values, keeping their
        // relative order but closing the gaps.
        if (blockElements.size() > 0) {
            // collect the distinct z-indexes
            ArrayList<Integer> zIndex = new ArrayList<Integer>();
            for (ElementBlock el : (ArrayList<ElementBlock>) (ArrayList) blockElements) {
                boolean found = false;
                for (Integer index : zIndex) {
                    if (index.intValue() == el.getZIndex2().getValue()) {
                        found = true;
                        break;  // get out of list
                    }
                }
                if (!found)
                    zIndex.add(el.getZIndex2().getValue());
            }

            //need to get Integer to int array
            int[] zIndexOrdered = new int[zIndex.size()];
            for (int i = 0; i < zIndexOrdered.length; i++)
                zIndexOrdered[i] = zIndex.get(i);
            // For blocks with z-indexes 50, 10, 50 and 30 the sorted distinct list is 10, 30, 50,
            // so they become 2, 0, 2 and 1, and the page offset below becomes 3.
            Arrays.sort(zIndexOrdered);
            // Now zIndexOrdered holds the sorted list of Z-indexes, assign each object the position in that list.
            for (ElementBlock el : (ArrayList<ElementBlock>) (ArrayList) blockElements) {
                for (int i = 0; i < zIndexOrdered.length; i++) {
                    if (zIndexOrdered[i] == el.getZIndex2().getValue()) {
                        el.getZIndex2().setValue(i);
                        break;
                    }
                }
            }

            header.setPageOffset(zIndexOrdered.length);
        }
    }

    /**
     * Logger for template warnings such as too many repeated header rows.
     */
    private static Logger log = Logger.getLogger(RelateNodeVisitor.class);

    /**
     * Finds and attaches related nodes. If prune, removes the unused styles, lists and fonts. If removeHiddenSheets,
     * removes each frozen worksheet along with the elements that follow it up to the next worksheet.
     */
    public static Document process(Document doc, boolean prune, boolean removeHiddenSections, boolean removeHiddenSheets,
                                   boolean removeMarkers)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // The document is checked both before and after the pass.
        AssertDocBody.assertDocument(doc);
        RelateNodeVisitor node = new RelateNodeVisitor(doc.getHeader(), prune, removeHiddenSections, removeMarkers);
        DocIterator traverser = new DocIterator(doc);
        // Every element goes through visit in order before close runs, since close relies on the
        // complete set of marks.
        while (traverser.hasNext())
            node.visit(traverser, traverser.nextElement());
        node.close();

        // A frozen worksheet and every element after it up to the next worksheet are removed; a
        // body of W1 (frozen), p, q, W2, r keeps only W2 and r.
        if (removeHiddenSheets) {
            boolean skip = false;
            for (Iterator iter = doc.getBody().iterator(); iter.hasNext(); ) {
                Element el = (Element) iter.next();
                if (el instanceof ElementWorksheet && ((ElementWorksheet) el).isFrozen()) {
                    iter.remove();
                    skip = true;
                } else if (el instanceof ElementWorksheet)
                    skip = false;
                else if (skip)
                    iter.remove();
            }
        }

        AssertDocBody.assertDocument(doc);
        return doc;
    }
}
