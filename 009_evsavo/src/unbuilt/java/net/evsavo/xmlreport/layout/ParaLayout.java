/*
 * Lays out paragraphs: it places each paragraph's box, adds the vertical spacing and borders
 * between paragraphs, keeps list-number counters, aligns or justifies the finished lines, gives
 * elements status bytes that the keep and widow rules read, and moves the cursor around fields and
 * content controls. layoutParagraph runs when a paragraph starts. startNewLine runs at each line
 * break, the field and content-control methods run as those elements occur, and layoutParagraphEnd
 * runs last. All of them read and move the shared LayoutCursor k.current: sectionX is the running
 * vertical position and curPos the horizontal one. layoutParagraph sets headPara and headLine,
 * which the later calls need. layoutParagraphEnd sets headPara back to null, so startNewLine does
 * nothing until the next paragraph starts.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.evsavo.document.Border;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.LineState;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.lang.ArrayUtils;

/**
 * Layout code for paragraph.
 */
class ParaLayout {
    /**
     * Supplies the document header, text metrics, field data, nesting depth and the map of list
     * counters used across paragraphs.
     */
    private  LayoutContext settings;
    /**
     * Defaults to true. Only a property value equal to "false", ignoring case and outer spaces,
     * turns it off, and only layoutContentControlEnd reads it.
     */
    private boolean writeFieldsAsFields = true;

    public ParaLayout(LayoutContext settings) {
        this.settings = settings;

        // Read once per instance. For example, " FALSE " gives false, "no" gives true, and a null
        // or empty value keeps the default.
        String str = EvsavoReports.getProperty("report.write-fields-as-fields");
        if ((str != null) && (str.length() > 0))
            writeFieldsAsFields = !str.toLowerCase().trim().equals("false");
    }

    /**
     * Initial handling of an element.
     *
     * @param elements Iterator of elements.
     * @param k        Settings.
     * @param paraOrig Para element.
     */
    void layoutParagraph(DocIterator elements, LayoutContext2 k, ElementPara paraOrig)
            throws IOException, DataSourceException, TagException, OutputLimitationException {

        ElementPara para = paraOrig;
        IndentProperty indent = para.getProps().getIndent();
        int curLeft = Math.min(indent.getLeft(), indent.getFirstLine());
        int width = (k.current.endPos - k.current.startPos) - indent.getRight() - curLeft;
        int startPos = k.current.startPos + curLeft;
        // Must run before applyListFormat below, which formats the list text from the counters
        // this call updates in the same map.
        updateListNumbering(settings.getHeader(), para, settings.getFootnotes());

        // Uses the paragraph still open on the cursor if there is one, otherwise the last
        // paragraph laid out.
        ElementPara priorPara = (k.current.headPara != null ? k.current.headPara : k.current.tailPara);
        if (priorPara != null) {
            Border b = priorPara.getProps().getBorders().getBottom();
            if (b.getWidth() > 0) {
                // The prior paragraph's bottom border is added only when the two paragraphs differ
                // in formatting, left edge or width. Matching paragraphs share one border group.
                // When it is added, width plus padding both grows the prior box and moves sectionX
                // down.
                if (para != priorPara) {
                    if (!para.hasSameFormatting(priorPara) || ((priorPara.getBounds().x != startPos) || (priorPara.getBounds().width != width))) {
                        int ht = b.getWidth() + b.getPadding();
                        priorPara.getBounds().height += ht;
                        k.current.sectionX += ht;
                    }
                }
            }
        }

        // A forced page break needs all of these: the cursor does not fit, layout is not
        // unbreakable, the paragraph asks for page-break-before, the depth is -1, and the iterator
        // is either at its end or in cell 0 of a single-level table.
        boolean mustBreak = false;
        if (!k.current.fitsWidth) {
            if (!settings.isUnbreakable()) {
                if (para.getProps().isPageBreakBefore() && settings.getDepth() == -1)
                    mustBreak = (elements.isAtEnd() ||
                            (elements.tableNestingCount() == 1 && elements.cellIndexAt(elements.levelOfTable(0)) == 0));
            }
        }

        // Status 1 goes with a forced break and status 0 with none; finishParagraphEnd returns
        // early when it sees status 1.
        if (mustBreak) {
            k.current.resetToLimit();
            para.setStatus((byte) 1);
        } else
            para.setStatus((byte) 0);

        // Spacing between two paragraphs applies only when the cursor does not fit, a previous
        // paragraph exists and the parent is not at its start. Otherwise only space-before is
        // added, and only in the branch below.
        if (((!k.current.fitsWidth) && (k.current.tailPara != null)) && (!elements.isParentAtStart())) {
            if (!k.current.needsLayout) {
                // When a table comes just before, the space added is that table's extra height
                // plus this paragraph's space-before, not the normal between-paragraph rule.
                if ((para.getPrev() instanceof ElementTable)) {
                    ElementTable table = (ElementTable) para.getPrev();
                    // less than one inch of the column is left beside the table
                    boolean layoutEmpty = (k.section.getPageWidth().getValue()
                            - k.section.getLeftMargin()
                            - k.section.getRightMargin()
                            - table.getStartIndex()
                            < 720);

                    // The table's end index is added only when it has header rows and either none
                    // were recorded or less than one inch is left beside it. Otherwise only
                    // space-before is added.
                    int rowHeight = ((table.hasHeaderRows() && ((table.getHeaderRows() == null) || layoutEmpty))
                            ? table.getEndIndex() + paraOrig.getProps().getSpacing().getSpaceBefore(null)
                            : paraOrig.getProps().getSpacing().getSpaceBefore(null));

                    k.current.sectionX += rowHeight;
                } else {
                    // Gap from the previous paragraph's spacing rules, given the last line's
                    // natural height, or 0 when there is no tail line.
                    int height = k.current.tailPara.getProps().getSpacing().getSpaceBetween(
                            k.current.tailLine == null ? 0 : k.current
                                    .tailLine.getNaturalHeight(),
                            paraOrig.getProps().getSpacing());
                    // Contextual spacing applies when both paragraphs share the same non-empty
                    // style and at least one of them asks for it. The gap then becomes the larger
                    // of the two spacings, with the contextual side set to zero.
                    if (k.current.tailPara.getProps().getStyleName() != null
                            && k.current.tailPara.getProps().getStyleName().length() > 0
                            && k.current.tailPara
                            .getProps()
                            .getStyleName()
                            .equals(
                                    paraOrig.getProps().getStyleName())
                            && (k.current.tailPara
                            .getProps().isContextualSpacing() || paraOrig
                            .getProps().isContextualSpacing())) {
                        int below = Math.abs(k.current.tailPara
                                .getProps().getSpacing().getAfter());
                        int above = Math.abs(paraOrig.getProps()
                                .getSpacing().getBefore());

                        if (k.current.tailPara.getProps()
                                .isContextualSpacing())
                            below = 0;
                        if (paraOrig.getProps().isContextualSpacing())
                            above = 0;

                        // Example: space-after 240 on the earlier paragraph, space-before 120
                        // here, and only the earlier paragraph contextual: below 0, above 120,
                        // height 120. If both are contextual the height is 0.
                        height = Math.max(below, above);
                    }
                    k.current.sectionX += height;
                }
            }
        } else {
            // Space-before is added only in document and header stories.
            boolean added = ((k.storyType == LayoutContext2.StoryType.DOCUMENT) || (k.storyType == LayoutContext2.StoryType.HEADER));

            if (added) {
                // It is skipped right after a page break, and right after a paragraph end when
                // this paragraph has no previous part.
                Element prev = elements.getRecentElement(1);
                if ((prev instanceof ElementBreak) && ((ElementBreak) prev).isPageBreak())
                    added = false;
                if ((prev instanceof ElementParaEnd) && (paraOrig.getPrevious() == null))
                    added = false;
            }

            if (added)
                k.current.sectionX += paraOrig.getProps().getSpacing().getSpaceBefore(null);
        }

        // In header stories the between-paragraph gap is added here as well, on top of whatever
        // the branch above added.
        if ((k.current.tailPara != null) && (k.storyType == LayoutContext2.StoryType.HEADER)) {
            int headerSpacing = k.current.tailPara.getProps().getSpacing()
                    .getSpaceBetween(k.current.tailLine == null ? 0 : k.current.tailLine.getNaturalHeight(), paraOrig.getProps().getSpacing());
            k.current.sectionX += headerSpacing;
        }

        // Only the first part of a list paragraph (no previous) gets its number text and number
        // position.
        if (paraOrig.getProps().isList() && (paraOrig.getPrevious() == null)) {
            applyListFormat(para);
            para.setPageIndex(computeAlignmentOffset(k.current, para));
        }

        k.current.setParaStart(elements, para);

        // The height is 0 for now; layoutParagraphEnd sets the bottom once all lines are placed.
        para.getBounds().set(startPos, k.current.sectionX, width, 0); // we'll update height at end
        k.current.setBreakType(LayoutCursor.BreakType.EMPTY_LINE);
        k.current.atEnd = false;
        k.current.hasBreak = false;

        // The top border is added for the first paragraph, for a paragraph continuing itself, or
        // when formatting changes from the tail paragraph. This mirrors the bottom-border grouping
        // above.
        Border b = para.getProps().getBorders().getTop();
        if ((b.getWidth() > 0) && ((k.current.tailPara == null) || (para == priorPara) || !para.hasSameFormatting(k.current.tailPara)))
            k.current.sectionX += b.getWidth() + b.getPadding();

        para.applyField(settings.getFieldData(), k.current.lastChar);

        // The paragraph doubles as its own first line: all four cursor references point to it
        // until startNewLine makes an eoln the head line.
        k.current.tailLine = k.current.headLine = k.current.headPara = k.current.tailPara = para;
        k.current.reset();

        // firstLine stays set only for keep-with-next paragraphs; linesToKeepTogether and
        // finishParagraphEnd branch on it.
        if ((k.current.firstLine) && (!paraOrig.getProps().isKeepNext()))
            k.current.firstLine = false;
    }

    /**
     * Keeps, for each list id, an array of counters indexed by level, plus listKey, the list-index
     * position that last used it. It does nothing unless the paragraph is a list paragraph with no
     * previous part. When a different list index takes over a list, the levels that index
     * overrides restart.
     */
    static void updateListNumbering(DocHeader hdr, ElementPara para, HashMap<Integer, ListNumbering> footnotes) {
        if ((!para.getProps().isList()) || (para.getPrevious() != null))
            return;
        ParaListIndex pli = hdr.getListIndex(para.getProps().getListRef().getId());
        ParaList pl = hdr.getList(pli.getListId());
        Integer id = pl.getId();
        ListNumbering vaues = footnotes.get(id);
        // reset is true when a different list index now uses this list. Levels that the new index
        // has override values for are cleared so they restart from those values.
        boolean reset = ((vaues != null) && (vaues.listKey != pli.getPosition()));
        boolean hasOverrideStart = false;
        if (reset && (vaues != null) && (vaues.values.length > 0)) {
            // clear the levels that this list index overrides.
            for (int ndx = 0; ndx < vaues.values.length; ndx++) {
                if (pli.hasValueAt(ndx)) {
                    vaues.values[ndx] = null;
                    hasOverrideStart = true;
                }
            }
        }
        // Rebuilds when an override was cleared, when the list has no entry yet, or when the
        // paragraph's level is deeper than the stored array.
        if ((hasOverrideStart) || (vaues == null) || (vaues.values.length <= para.getProps().getListLevel())) {
            if (vaues == null) {
                vaues = new ListNumbering();
                vaues.values = new Integer[para.getProps().getListLevel() + 1];
                footnotes.put(id, vaues);
            } else if (para.getProps().getListLevel() >= vaues.values.length) {
                // Grows the array and keeps the counters of shallower levels.
                Integer[] x = new Integer[para.getProps().getListLevel() + 1];
                System.arraycopy(vaues.values, 0, x, 0, vaues.values.length);
                vaues.values = x;
            }
            // fill in missing levels from the override, the sub list start value, or 1
            for (int ndx = 0; ndx < vaues.values.length; ndx++) {
                if (vaues.values[ndx] == null) {
                    if (pli.hasValueAt(ndx))
                        vaues.values[ndx] = pli.valueAt(ndx);
                    else if (ndx < pli.maxSubListCount(pl))
                        vaues.values[ndx] = pli.subListAt(ndx, pl).getStartValue().getValue();
                    else
                        vaues.values[ndx] = 1;
                }
            }
            // Pre-decrements so the increment at the end leaves the level at its start value.
            // Example: a new list, level 0, start 1: values [1], then 0, then 1.
            vaues.values[para.getProps().getListLevel()]--;
        }
        // Drops counters deeper than this paragraph's level so a later deeper paragraph restarts.
        // Example: [3,2] then a level-0 paragraph gives [3], incremented to [4]. A following
        // level-1 paragraph finds length 1, grows to two slots, and fills slot 1 from its start
        // value.
        if (vaues.values.length > (para.getProps().getListLevel() + 1)) {
            Integer[] x = new Integer[para.getProps().getListLevel() + 1];
            System.arraycopy(vaues.values, 0, x, 0, x.length);
            vaues.values = x;
        }
        vaues.values[para.getProps().getListLevel()]++;
        // Records which list index last numbered this list; the reset check above compares against
        // it.
        vaues.listKey = pli.getPosition();
    }

    /**
     * Handle a paragraph that is closing/done or has spilled over to the next page/column.
     *
     * @param elements Iterator of elements.
     * @param k        Settings.
     * @param elem     Paragraph end element.
     */
    void layoutParagraphEnd(DocIterator elements, LayoutContext2 k, ElementParaEnd elem, ArrayList<ElementAbsPosition> absList)
            throws IOException, DataSourceException, TagException, OutputLimitationException {

        // Closes a paragraph. It strips trailing line breaks, places lines horizontally, grows
        // line metrics to the font, applies the line-spacing rule, sets the box bottom and, at
        // depth -1, decides keep statuses.
        ElementPara p = elem.getPara();
        // Clamps leading at 0 before the later max() calls.
        p.setLeading(Math.max(0, p.getLeading())); // getLeading can be set negative or positive

        // remove eolns at end
        {
            ElementPara para = p;
            // Trailing eolns are detached one by one, and the flag records that some were removed.
            if ((para.getListBody().size() > 0) && (para.getListBody().getLast() instanceof ElementEoln)) {
                while ((para.getListBody().size() > 0) && (para.getListBody().getLast() instanceof ElementEoln))
                    para.detachLine((ElementLine) para.getListBody().removeLast());
                para.setTrailingEolnRemoved(true);
            }
        }

        // justify line
        if (p.getProps().isBidi())
            alignParagraphContent(k.current, p);
        else
            justifyLines(elements, k.current, p, absList);

        // adjust if font too big for line
        if (!k.current.atEnd && !p.isKeepTogether()) {
            // Raises the paragraph's ascent, descent and leading to those of a space in the last
            // character's font, or the paragraph mark's font. Size is half the font size, run
            // through the scaler first if there is one, and results are scaled by 20.
            try {
                FontProperty fontProp;
                ElementChar lastChar;
                if (k.current.lastChar != null)
                    lastChar = k.current.lastChar;
                else
                    lastChar = p.getProps().getParaMarkChar();
                fontProp = lastChar.getFontProperty();
                LineState lineMetrics = settings.getMetrics().measureLine(" ",
                        settings.getHeader().findFontByName(fontProp.getAscii()).getResolvedName(),
                        (float) ((float) (settings.getFontScaler() == null ? lastChar.getFontSize()
                                : settings.getFontScaler().adjustFontSize(lastChar.getFontSize())) / 2.0),
                        settings.getHeader().findFontByName(fontProp.getAscii()).getFamily());

                p.setAscent(Math.max(p.getAscent(), (int)(lineMetrics.getAscent() * 20f)));
                p.setDescent(Math.max(p.getDescent(), (int)(lineMetrics.getDescent() * 20f)));
                Diagnostics.trapIf(p.isKeepTogether()); // should not get here - we should have handled it above.
                p.setLeading(Math.max(p.getLeading(), (int)(lineMetrics.getLeading() * 20f)));

                // cbot is the bottom of the head line measured from sectionX; sectionY keeps the
                // largest such bottom seen.
                int cbot = k.current.sectionX + k.current.headLine.getAscent() + k.current.headLine.getDescent() + k.current.headLine.getLeading();
                k.current.sectionY = Math.max(cbot, k.current.sectionY);
            } catch (NullPointerException npe) {
                // no font info available, go on without it
            }
        }

        // Moves past the last line. The line-spacing rule below may replace or extend this.
        k.current.sectionX += k.current.headLine.getTotalHeight();

        // apply leading info.
        if (p.getProps().getSpacing().getLineSpacing() != 0) {
            // Handled only when line spacing is nonzero. Rule -1 sets the height exactly from the
            // paragraph top unless at end, rule 0 scales the line, rule 1 gives a minimum, and any
            // other rule is ignored.
            switch (p.getProps().getSpacing().getLineRule()) {
                case -1:
                    if (!k.current.atEnd)
                        k.current.sectionX = p.getBounds().getY() + p.getProps().getSpacing().getLineSpacing();
                    break;
                case 0: {
                    int height = k.current.headLine.getNaturalHeight();
                    // Extra height is height × |spacing| / 260 minus height, never below 0.
                    // Example: height 240 and spacing 520 give 480 - 240 = 240 added.
                    int diff = Math.max(0, (height * Math.abs(p.getProps().getSpacing().getLineSpacing()) / 260 - height));
                    k.current.sectionX += diff;
                    break;
                }
                case 1: {
                    // if leading is larger than line height then use it instead
                    int sum = Math.max(p.getProps().getSpacing().getLineSpacing(), k.current.sectionX - p.getBounds().getY());
                    k.current.sectionX = p.getBounds().getY() + sum;
                    break;
                }
                default:
                    break;
            }
        }

        // if we ended with a wrapped block, move below it
        if ((p.getListBody().size() > 0) && (p.getListBody().getLastElement() instanceof ElementBlock)) {
            ElementBlock block = (ElementBlock) p.getListBody().getLastElement();
            // A trailing block with wrap type 'b' adds its height only when the iterator no longer
            // holds it and no table is open.
            if ((block.getWrap().getType() == 'b') && !elements.containsPosition(block) && !elements.anyTableOpen())
                k.current.sectionX += block.getEndIndex();
        }

        // paragraph ending with an empty line
        if ((p.getListBody().size() > 0) && (p.getListBody().getLastElement() instanceof ElementEoln)) {
            // Uses the same rule as startNewLine: negative spacing is an exact height, otherwise
            // at least the line height.
            if (k.current.headPara.getProps().getSpacing().getLineSpacing() < 0)
                k.current.sectionX += -k.current.headPara.getProps().getSpacing().getLineSpacing();
            else
                k.current.sectionX += Math.max(k.current.headPara.getProps().getSpacing().getLineSpacing(), k.current.headLine.getTotalHeight());
        }

        // Completes the height left at 0 in layoutParagraph.
        p.getBounds().setBottom(k.current.sectionX);
        k.current.countIndent(k.canFit(elements.pendingLength()));

        // Keep and widow handling runs only at depth -1.
        if (settings.getDepth() == -1)
            finishParagraphEnd(k, elem);

        if (p.getStatus() == 3) {
            // repeat the pending elements before the enclosing field or content control
            if (elements.depth() >= 2) {
                // Looks two levels up the iterator for the field or content control holding this
                // paragraph, then turns its preceding status-4 run into status 3, as
                // finishParagraphEnd does for paragraphs.
                IElementBody fieldEl = elements.bodyAt(elements.depth() - 2);
                if ((fieldEl instanceof ElementField) || (fieldEl instanceof ElementContentControl)) {
                    Element priorField = ((Element) fieldEl).getPrev();
                    while ((priorField != null) && (priorField.getStatus() == 4)) {
                        priorField.setStatus((byte) 3);
                        priorField = priorField.getPrev();
                    }
                }
            }
        }

        // Marks no paragraph open, so startNewLine returns at once until the next layoutParagraph.
        k.current.headPara = null;
    }

    /**
     * For bidi paragraphs, mirrors each line's content against the right side of the box instead
     * of justifying it. The list-number position is rebuilt from the right edge too.
     */
    private void alignParagraphContent(LayoutCursor cc, ElementPara p) throws IOException, OutputLimitationException {
        IndentProperty indent = p.getProps().getIndent();
        RectangleInt bounds = p.getBounds();
        int origX = bounds.x;
        // The number's offset from the original left edge, taken before bounds.x is shifted.
        int pageNumPos = p.getPageIndex() - bounds.x;
        int indentVal = indent.getRight() - Math.min(indent.getFirstLine(), indent.getLeft());
        bounds.x += indentVal;

        if (p.getProps().isList() && (p.getPrevious() == null)) {
            // The list number ends where it started from the left, but measured from the right:
            // right edge minus old offset minus the width measureParaWidth returns.
            p.setPageIndex(bounds.getRight() - pageNumPos - measureParaWidth(p));
        }

        boolean firstLine = p.getPrevious() == null;
        // Collects one line at a time, with the horizontal extent of its displays and blocks. Each
        // eoln aligns the collected line and resets the extents.
        List<Element> lineElements = new LinkedList<Element>();
        int elementRight = Integer.MIN_VALUE;
        int elementLeft = Integer.MAX_VALUE;
        DocIterator elemIter = new DocIterator(p.getListBody());
        while (elemIter.hasNext()) {
            Element elem = elemIter.nextElement();
            if(elem instanceof ElementDisplay){
                ElementDisplay disp = (ElementDisplay)elem;
                elementRight = Math.max(elementRight, disp.getX() + disp.getWidth());
                elementLeft = Math.min(elementLeft, disp.getX());
                lineElements.add(elem);
            } else if(elem instanceof ElementTab){
                lineElements.add(elem);
            } else if(elem instanceof ElementBlock){
                ElementBlock block = (ElementBlock)elem;
                elementRight = Math.max(elementRight, block.getX() + block.getStartIndex());
                lineElements.add(elem);
            } else if(elem instanceof ElementEoln){
                // available is how far the first placed element sits right of the original left
                // edge. alignLine uses it only for the first line.
                alignLine(cc, p, indent, bounds, firstLine, lineElements, elementRight, elementLeft, elementLeft - origX);
                lineElements.clear();
                elementRight = Integer.MIN_VALUE;
                elementLeft = Integer.MAX_VALUE;
                firstLine = false;
            }
        }
        // Aligns the last line, or the only line when there is no eoln.
        alignLine(cc, p, indent, bounds, firstLine, lineElements, elementRight, elementLeft, elementLeft - origX);
    }

    /**
     * Places a line's elements right to left from an anchor on the box's right edge. The first
     * line pulls the anchor in by available and later lines by any hanging indent. Then 'c'/'x'
     * alignment moves it by half the slack and 'l' by all of it.
     */
    private void alignLine(LayoutCursor cc, ElementPara p, IndentProperty indent, final RectangleInt bounds, boolean firstLine, List<Element> lineElements, int elementRight, int elementLeft, int available) throws IOException, OutputLimitationException {
        int effectiveWidth = elementRight - elementLeft;
        int anchor = bounds.getRight();
        if (firstLine)
            anchor -= available;
        else if (indent.getLeft() > indent.getFirstLine())
            anchor -= indent.getLeft() - indent.getFirstLine();
        switch (p.getProps().getAlignment().getType()) {
            case 'c':
            case 'x':
                anchor -= (bounds.width - effectiveWidth) / 2;
                break;
            case 'l':
                anchor -= (bounds.width - effectiveWidth);
                break;
            default:
                break;
        }
        // Display elements are moved, each placed left of the previous one with its original gap
        // kept. Blocks only affect the measured width.
        for (Element elem : lineElements) {
            if(elem instanceof ElementDisplay){  
                ElementDisplay disp = (ElementDisplay)elem;
                int nextRight = disp.getX() + disp.getWidth();
                // Each display keeps its gap to the previous element's right edge. Example: anchor
                // 4000, a display at 1000 of width 500 goes to 3500. The next one, at 1600 of
                // width 400, goes to 3500 - 400 - 100 = 3000.
                disp.setX(anchor - disp.getWidth() - (disp.getX() - elementLeft));
                anchor = disp.getX();
                elementLeft = nextRight;
            } else if(elem instanceof ElementTab){
                ElementTab tab = (ElementTab)elem;
                Diagnostics.trap();
                tab.setPosition(anchor - (tab.getPosition() - elementLeft));
            } else if(elem instanceof ElementBlock){
                ElementBlock block = (ElementBlock)elem;
            }
        }

    }

    /**
     * Start a new line within the current paragraph.
     *
     * @param k        Settings.
     * @param elem     The eoln element that starts the new line.
     * @param floatSet Floating objects to clear.
     */
    void startNewLine(LayoutContext2 k, ElementEoln elem, FloatingLayout floatSet) {
        // Does nothing without an open paragraph and head line, including after layoutParagraphEnd
        // clears headPara.
        if (k.current.headPara == null)
            return;
        if (k.current.headLine == null)
            return;

        // EMPTY_LINE still set means nothing on the line changed the break type.
        if (k.current.breakType == LayoutCursor.BreakType.EMPTY_LINE) {
            // ensure whole line is the height of paragraph so cursor moves by right amount.
            k.current.headLine.setAscent(Math.max(k.current.headLine.getAscent(), k.current.headPara.getAscent()));
            k.current.headLine.setDescent(Math.max(k.current.headLine.getDescent(), k.current.headPara.getDescent()));
            k.current.headLine.setLeading(Math.max(k.current.headLine.getLeading(), k.current.headPara.getLeading()));
        }

        // move to next line, reset tabs, X, and width.
        k.current.tabAttributes = null;
        k.current.tabElement = null;
        k.current.tabIndex = 0;

        // move curposition to left position.
        k.current.curPos = k.current.startPos + k.current.headPara.getProps().getIndent().getLeft();

        // An eoln with a nonzero index is pushed below floats by floatSet, and sectionX never
        // moves up.
        if (elem.getIndex() != 0)
            k.current.sectionX = Math.max(k.current.sectionX, floatSet.getClearance(k.current.curPos, k.current.sectionX, elem.getIndex()));

        // Negative spacing is an exact height. Otherwise the larger of spacing and line height
        // wins. Example: -300 adds 300; spacing 200 with a 276 line adds 276.
        if (k.current.headPara.getProps().getSpacing().getLineSpacing() < 0) {
            k.current.sectionX += -k.current.headPara.getProps().getSpacing().getLineSpacing();
        } else
            k.current.sectionX += Math.max(k.current.headPara.getProps().getSpacing().getLineSpacing(), k.current.headLine.getTotalHeight());
        k.current.setBreakType(LayoutCursor.BreakType.EMPTY_LINE);

        // Later content is measured into this eoln as the new head line.
        k.current.headLine = elem;
        k.current.resetLine(k.canFit(0));
    }

    /**
     * Finish layout of the paragraph. Determine whether to keep/lose some lines for widow/orphan.
     *
     * @param k    Settings.
     * @param elem Paragraph end element.
     */
    private static void finishParagraphEnd(LayoutContext2 k, ElementParaEnd elem)
            throws IOException, OutputLimitationException {
        // Sets the paragraph's status byte, and on a split each element's, from the keep rules.
        // The checks run in order: a forced break (status 1), keep-together, keep-with-next (4),
        // then the line count from linesToKeepTogether.
        ElementPara para = elem.getPara();
        if (para.getStatus() == 1)
            return;
        // Keep-together gets 3 when canFit(0) allows, otherwise 1, unless the cursor is at end or
        // hit a break.
        if (!k.current.atEnd && !k.current.hasBreak && para.isKeepTogether()) {
            para.setStatus(k.canFit(0) ? (byte) 3 : (byte) 1);
            return;
        }

        // Keep-with-next past the first line, with indentCount equal to nestLevel, marks both the
        // end element and the paragraph 4.
        if (!k.current.firstLine && (k.current.headPara.getProps().isKeepNext()) && (k.current.indentCount == k.current.nestLevel)) {
            elem.setStatus((byte) 4);
            para.setStatus((byte) 4);
            return;
        }

        int linesToKeep = linesToKeepTogether(k); // 0 = none, nest level = all (so just use it).
        if (linesToKeep == 0) {
            para.setStatus((byte) 1);
            return;
        }

        // Both flags are cleared before the walk below.
        k.current.fitsWidth = false;
        k.current.needsLayout = false;

        Element elem2 = para.getPrev();
        // Turns the run of status-4 elements just before this paragraph into 3, walking back until
        // a different status or the start.
        while ((elem2 != null) && (elem2.getStatus() == 4)) {
            elem2.setStatus((byte) 3);
            elem2 = elem2.getPrev();
        }

        // keeping all lines
        if (linesToKeep == k.current.nestLevel) {
            para.setStatus((byte) 3);
            return;
        }

        // Elements up to the linesToKeep-th eoln get 3 and the rest get 1. Example: 2 lines kept
        // in [a, eoln, b, eoln, c]: a, the first eoln and b get 3; the second eoln and c get 1.
        Iterator<Element> it = para.getListBody().iterator();
        while (it.hasNext()) {
            Element e = it.next();
            if (e instanceof ElementEoln) {
                linesToKeep--;
            }
            e.setStatus((linesToKeep > 0 ? (byte) 3 : (byte) 1));
        }
        para.setStatus((byte) 2);
    }

    /**
     * Determine how many lines to keep togeather (widow/orphan adjustment).
     *
     * @param k Settings.
     * @return Number of lines in paragraph to keep.
     */
    private static int linesToKeepTogether(LayoutContext2 k) {
        // Returns 0 for none, nestLevel for all, or a count in between. When the cursor fits or
        // needs layout, it returns indentCount if positive, otherwise min(1, nestLevel).
        if (!k.current.fitsWidth && !k.current.needsLayout) {
            // All counted lines are kept when indentCount equals nestLevel, unless the paragraph
            // is keep-with-next past its first line.
            if ((k.current.indentCount == k.current.nestLevel) && (!k.current.headPara.getProps().isKeepNext() || ((k.current.headPara
                    .getProps().isKeepNext()) && k.current.firstLine)))
                return k.current.indentCount;

            // Keep-lines or keep-with-next past the first line keeps none.
            if ((!k.current.firstLine)
                    && ((k.current.headPara.getProps().isKeepLines() || k
                    .current.headPara.getProps().isKeepNext())))
                return 0;

            if (k.current.headPara.getProps().isWidowControl()) {
                // Widow control keeps at most nestLevel - 2 lines, and only when nestLevel exceeds
                // 3 and indentCount is not 1. Example: nestLevel 5, indentCount 4 gives min(4, 3)
                // = 3.
                if ((k.current.nestLevel > 3) && (k.current.indentCount != 1))
                    return Math.min(k.current.indentCount, k.current.nestLevel - 2);
                return 0;
            }
            return k.current.indentCount;
        }
        if (k.current.indentCount > 0)
            return k.current.indentCount;
        return Math.min(1, k.current.nestLevel);
    }

    /**
     * Align lines ending in pos (right margin) to right margin.
     *
     * @param elements Iterator of elements.
     * @param k        Settings.
     * @param cline    Line to apply justification.
     */
    private void justifyLines (DocIterator elements, LayoutCursor k, ElementPara cline, ArrayList<ElementAbsPosition> absList) throws IOException, OutputLimitationException {
        // Skipped for an unbounded right edge, for '*' and 'l' alignment, and for right-to-left
        // text. The alignment is read from the cursor's head paragraph, while lines come from
        // cline's body.
        if (k.endPos == Integer.MAX_VALUE)
            return;
        if (k.headPara.getProps().getAlignment().getType() == '*')
            return;
        if (k.headPara.getProps().getAlignment().getType() == 'l')
            return;
        if (k.headPara.getProps().getAlignment().isRightToLeft())
            return;

        ArrayList<Element> lineContent = new ArrayList<Element>();
        int lineLeft = Integer.MAX_VALUE;
        int lineRight = Integer.MIN_VALUE;

        int textTop = Integer.MAX_VALUE;
        int textBottom = Integer.MIN_VALUE;

        boolean newLine = true;

        ElementLine line = cline;
        // Walks cline's body one line at a time. line tracks the current line so its ascent,
        // descent and leading give each line's vertical extent.
        DocIterator iter = new DocIterator(cline.getListBody());
        while (iter.hasNext()) {
            Element elem = iter.nextElement();

            // handle embedded shapes (sets of)
            if((elem instanceof ElementShape) && !((ElementBlock)elem).isInline()){
                // skip past end
                while(iter.hasNext() && !(elem instanceof ElementShapeEnd)){
                    elem = iter.nextElement();
                }
                continue;
            }
            if(elem instanceof ElementDisplay){
                lineContent.add(elem);
                ElementDisplay disp = (ElementDisplay)elem;
                lineLeft = Math.min(lineLeft, disp.getX());
                lineRight = Math.max(lineRight, disp.getX() + disp.getWidth());
                // Display y is treated as the baseline: top is y minus max ascent minus leading,
                // bottom is y plus descent plus leading.
                textTop = Math.min(textTop, disp.getY() - line.getMaxAscent() - line.getLeading());
                textBottom = Math.max(textBottom, disp.getY() + line.getDescent() + line.getLeading());
            } else if((elem instanceof ElementTab) || (elem instanceof IElementBody)){
                lineContent.add(elem);
            } else if((elem instanceof ElementBlock) && ((ElementBlock)elem).isInline()){
                lineContent.add(elem);
                ElementBlock block = (ElementBlock)elem;
                lineLeft = Math.min(lineLeft, block.getX());
                lineRight = Math.max(lineRight, block.getX() + block.getStartIndex());
                textTop = Math.min(textTop, block.getY());
                textBottom = Math.max(textBottom, block.getY() + block.getEndIndex());
            } else if(elem instanceof ElementEoln){
                // Each eoln ends a line: that line's offset is computed and applied, then the
                // extents reset. Only the first call gets newLine true.
                int offset = computeAbsoluteOffset(k, cline, absList, lineLeft, lineRight, textTop, textBottom);
                shiftLineElements(cline, newLine, offset, lineContent, lineLeft, lineRight);
                newLine = false;

                lineContent.clear();
                lineLeft = Integer.MAX_VALUE;
                lineRight = Integer.MIN_VALUE;
                textTop = Integer.MAX_VALUE;
                textBottom = Integer.MIN_VALUE;

                line = (ElementLine)elem;
            }
        }

        int offset = computeAbsoluteOffset(k, cline, absList, lineLeft, lineRight, textTop, textBottom);
        shiftLineElements(cline, newLine, offset, lineContent, lineLeft, lineRight);
    }

    /**
     * Finds a line's available width: the right target minus the right indent minus the line's
     * left edge. The target is endPos, or the x of a nearer absolutely positioned element that
     * starts at or right of the line and overlaps it vertically.
     */
    private int computeAbsoluteOffset(LayoutCursor k, ElementPara cline, ArrayList<ElementAbsPosition> absList, int lineLeft, int lineRight, int textTop, int textBottom){
        int target = k.endPos;
        if ((absList != null) && (absList.size() > 0)) {
            // stop at an absolutely positioned element to the right of the line that overlaps it vertically
            for (ElementAbsPosition elem : absList) {
                if (((elem.getY()) + elem.getEndIndex()) >= textTop &&
                        (textBottom >= (elem.getY())) &&
                            ((elem.getX()) >= lineRight))
                        target = Math.min(target, (elem.getX()));
            }
        }
        // Example: endPos 9000, a blocking element at x 7000, right indent 0, lineLeft 1000 gives
        // 6000.
        return target -
                cline.getProps().getIndent().getRight() -
                lineLeft;
    }

    private void shiftLineElements(ElementPara cline, boolean newLine, int offset, ArrayList<Element> lineContent, int lineLeft, int lineRight){
        // gap is the unused width. Example: offset 6000 and content from 1000 to 5000 give a gap
        // of 2000, halved to 1000 for 'c'. Any other alignment that gets here shifts by the full
        // gap.
        int gap = offset - (lineRight - lineLeft);
        if (cline.getProps().getAlignment().getType() == 'c')
            gap = gap / 2;
        // Zero or negative gaps move nothing. On the first line the list-number position also
        // moves with the text.
        if (gap > 0) {
            if (newLine)
                cline.setPageIndex(cline.getPageIndex() + gap);
            for(Element elem : lineContent){
                if(elem instanceof ElementDisplay){
                    ElementDisplay disp = (ElementDisplay)elem;
                    disp.setX(disp.getX() + gap);
                } else if(elem instanceof ElementBlock){
                    ElementBlock block = (ElementBlock)elem;
                    block.setX(block.getX() + gap);
                } else if(elem instanceof ElementTab){
                    ElementTab tab = (ElementTab)elem;
                    tab.setPosition(tab.getPosition() + gap);
                }
            }
        }
    }

    /**
     * A form control wider than the space left on the line sends curPos to one past endPos, beyond
     * the line's limit.
     */
    public void adjustForContentControl(LayoutCursor cursor, ElementContentControl elem){
        if(!(elem instanceof IElementForm))
            return;
        RectangleInt formControl = elem.getBounds(cursor.headLine);
        if((formControl != null) && (cursor.curPos + formControl.width > cursor.endPos))
            cursor.curPos = cursor.endPos + 1;
    }

    /**
     * After a form control, curPos moves to at least its right edge, but only when
     * writeFieldsAsFields is set. The control's status is then derived from its content.
     */
    public void layoutContentControlEnd(DocIterator elements, LayoutContext2 k, ElementContentControlEnd elem){
        ElementContentControl form = elem.getControl();
        if (form instanceof IElementForm) {
            RectangleInt formControl = form.getBounds(k.current.headLine);
            if ((formControl != null) && writeFieldsAsFields)
                k.current.curPos = Math.max(k.current.curPos,
                        (formControl.getRight())); // position cursor to next character
        }
        setBodyStatus(elements, k, form);
    }

    public void layoutField(DocIterator elements, LayoutCursor cursor, ElementField elem) {

        // The field is updated between startAllIterators and endAllIterators, using the current
        // field data and last character.
        elements.startAllIterators();
        elem.update(settings.getFieldData(), cursor.lastChar);
        elements.endAllIterators();

        if (!(elem instanceof IElementForm))
            return;

        // Same width check as adjustForContentControl.
        RectangleInt formControl = elem.getBounds(cursor.headLine);
        if((formControl != null) && (cursor.curPos + formControl.width > cursor.endPos))
            cursor.curPos = cursor.endPos + 1;
    }

    /**
     * Like layoutContentControlEnd, except the cursor moves past a form field whether or not
     * writeFieldsAsFields is set.
     */
    public void layoutFieldEnd(DocIterator elements, LayoutContext2 k, ElementFieldEnd elem){
        ElementField form = elem.getField();
        if(form instanceof IElementForm){
            RectangleInt formControl = form.getBounds(k.current.headLine);
            if ((formControl != null))
                k.current.curPos = Math.max(k.current.curPos, (formControl.getRight())); // position cursor to next character
        }
        setBodyStatus(elements, k, form);
    }

    /**
     * Derives a field's or control's status from its children. An empty body gets 3 if the pending
     * length fits, otherwise 1. A non-empty body first gives unset (0) children 4 if it fits,
     * otherwise 1, then folds the children's statuses.
     */
    private void setBodyStatus(DocIterator elements, LayoutContext2 k, IElementBody body){
        if(body.getListBody().size() == 0){
            int state = (k.canFit(elements.pendingLength()) ? 3 : 1);
            ((Element)body).setStatus((byte) state);
        } else {
            int forced = (k.canFit(elements.pendingLength()) ? 4 : 1);
            for (Element e : body.getListBody()){
                if (e.getStatus() == 0)
                    e.setStatus((byte) forced);
            }
            int status = 4;
            // The fold starts at 4. Child 1 turns 3 or 4 into 2, child 2 always gives 2, child 3
            // keeps 4, and child 4 keeps 3 and turns 1 into 2.
            for(Element e : body.getListBody()){
                switch(e.getStatus()){
                    case 1:
                        switch(status){
                            case 3:
                            case 4:
                                status = 2;
                                break;
                        }
                        break;
                    case 2:
                        status = 2;
                        break;
                    case 3:
                        switch(status){
                            case 1:
                                Diagnostics.trap();
                                status = 2;
                                break;
                            case 4:
                                status = 4;
                                break;
                        }
                        break;
                    case 4:
                        switch(status){
                            case 1:
                                Diagnostics.trap();
                                status = 2;
                                break;
                            case 3:
                                Diagnostics.trap();
                                status = 3;
                                break;
                        }
                        break;
                }
            }
            // If unset children were forced to 1, any result other than 1 becomes 2. A content
            // control with everything at 4 and iterator depth under 3 gets 3 instead.
            if ((status != 1) && (forced == 1))
                status = 2;
            if ((forced == 4) && (status == 4) &&
                    (body instanceof ElementContentControl) && (elements.depth() < 3))
                status = 3;
            int closed = 0;
            int pending = 0;
            for (Element e : body.getListBody()){
                if (e.getStatus() == 1)
                    closed++;
                if (e.getStatus() == 3)
                    pending++;
            }
            // Uniform children override the fold: all 1 gives 1, all 3 gives 3. Example: children
            // [3, 1] fold 4, 4, 2, and are mixed, so 2. Children [3, 3] fold to 4, then become 3.
            if (body.getListBody().size() == closed)
                status = 1;
            if (body.getListBody().size() == pending)
                status = 3;
            ((Element)body).setStatus((byte) status);
        }
    }

    /**
     * Returns the x of a list number: startPos plus the number indent, minus the measured number
     * width for right alignment or half of it for centre. Flags bit 1 is bold and bit 2 is italic.
     */
    private int computeAlignmentOffset(LayoutCursor k1, ElementPara p) throws IOException, OutputLimitationException {
        int offset = 0;

        ParaSubList paraSubList = p.getProps().getParaSubList();
        if (paraSubList.getNumberAlignment().getType() != 'l') {

            ElementChar paraMarkChar = p.getProps().getParaMarkChar();
            String style = p.getStyleId();

            int flags = 0;
            if (paraMarkChar.isBold()) flags |= 1;
            if (paraMarkChar.isItalic()) flags |= 2;

            FontAttributes font = settings.getHeader().findFontByName(paraMarkChar.getFontProperty().getAscii());

            float measure = settings.getMetrics().measureText(font.getResolvedName(), ((float)paraMarkChar.getFontSize() / 2), font.getFamily(), flags, style, true);
            if (paraSubList.getNumberAlignment().getType() == 'r') {
                // Example: measure 12.5 gives 250 for right alignment, so with startPos 1440 and
                // number indent 360 the result is 1550.
                offset = (int)(measure * 20);
            } else if (paraSubList.getNumberAlignment().getType() == 'c') {
                offset = (int)((measure / 2) * 20);
            }
        }

        return k1.startPos + p.getProps().getNumberIndent() - offset;
    }

    /**
     * Same measurement as computeAlignmentOffset, returning the full width scaled by 20, whatever
     * the number alignment.
     */
    private int measureParaWidth(ElementPara p) throws IOException, OutputLimitationException {
        p.getProps().getParaSubList();
        ElementChar paraMarkChar = p.getProps().getParaMarkChar();
        String style = p.getStyleId();

        int flags = 0;
        if (paraMarkChar.isBold()) flags |= 1;
        if (paraMarkChar.isItalic()) flags |= 2;

        FontAttributes font = settings.getHeader().findFontByName(paraMarkChar.getFontProperty().getAscii());

        float measure = settings.getMetrics().measureText(font.getResolvedName(), ((float)paraMarkChar.getFontSize() / 2), font.getFamily(), flags, style, true);

        return (int)(measure * 20);
    }

    /**
     * Reads the counters that updateListNumbering keeps in the same map and turns them into the
     * paragraph's list text, honouring bidi.
     */
    private void applyListFormat(ElementPara p){
        ParaSubList pl = settings.getHeader().getSubListAt(p.getProps().getListRef().getId(), p.getProps().getListLevel());
        ParaList pl2 = settings.getHeader().getListForIndex(p.getProps().getListRef().getId());
        ListNumbering values = settings.getFootnotes().get(pl2.getId());
        p.setListText(pl.formatText(values.getValues(), true, p.getProps().isBidi()));
    }

    /**
     * values holds one counter per list level, null until filled. listKey is the list-index
     * position that last updated them.
     */
    public static class ListNumbering{
        private Integer[] values;
        private int listKey;

        /**
         * Unboxes the counters into a new int array.
         */
        public int[] getValues(){
            return ArrayUtils.toPrimitive(values);
        }
    }
}
