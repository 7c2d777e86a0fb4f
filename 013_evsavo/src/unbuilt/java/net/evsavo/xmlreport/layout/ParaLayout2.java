package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableIterator;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.Padding;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.TextFlow;
import net.evsavo.xmlreport.TextSlice;
import net.evsavo.xmlreport.style.TextStyle;

/**
 * Lays out the text runs, paragraphs and tabs of a story into lines.
 */
class ParaLayout2 {

    /**
     * Blocks anchored around the start of the current run. They are moved
     * down when a line is taller than they are and cleared on each new line.
     */
    List<ElementBlock> pendingBlocks = new ArrayList<ElementBlock>();

    /**
     * Reused builder of the per-run styles and items.
     */
    private final RunBuilder runBuilder = new RunBuilder();

    /**
     * The builder's working lists: the source styles fed into the text flow
     * and the items built from the input run.
     */
    final ArrayList<TextStyle> sourceStyles = runBuilder.styles;
    final ArrayList<RunBuilder.RunItem> runItems = runBuilder.items;

    private DocState docState;

    public ParaLayout2(DocState docState) {
        this.docState = docState;
    }

    /**
     * Lay out a single run (a maximal sequence of non-empty elements).
     *
     * @param docIterator the iterator to add the layout elements to.
     * @param storyOn the current story (its layout state is updated).
     * @param listAbsElements all absolute elements on the page that may be in the way. May be exactly the elements on the current page or a superset as these elements will only be moved down.
     * @param textRun a list of Element's in a single text run.
     * @param charTextRun the last ElementChar in the para (or nested block).
     * @param justBody if this is the actual body and not a text box (etc).
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    void layoutRun(DocIterator docIterator, StoryContext storyOn, ArrayList<ElementAbsPosition> listAbsElements,
                   LinkedList<Element> textRun, ElementChar charTextRun, boolean justBody) throws IOException, OutputLimitationException {
        // If this run doesn't have any text elements, just ignore it.
        boolean noText = true;
        for (Element element : textRun) {
            // Only display elements carry text. A run without them is left as it is.
            if (element instanceof net.evsavo.document.element.ElementDisplay) {
                noText = false;
                break;
            }
        }
        if (noText)
            return;

        // Find the index in the containing block element where we will place the new layout elements.
        TableIterator tiTextContent = null;
        int startRunIndex = -1;
        int tiDepth = docIterator.getDepth();
        Element firstElement = textRun.get(0);
        // The depth is decremented before use, so the search starts one level above the current
        // iterator and moves outward. It ends at the first body that holds the run's first
        // element. Elements are matched by reference id, not identity.
        while (tiDepth >= 0 && startRunIndex == -1) {
            tiDepth--;
            tiTextContent = docIterator.getTableIterator(tiDepth);
            int index = 0;
            for (Element elemOn : (Iterable<Element>)tiTextContent.getList()) {
                if (elemOn.getReferenceId() == firstElement.getReferenceId()) {
                    startRunIndex = index;
                    break;
                }
                index++;
            }
        }

        // Collect the blocks anchored around the first element of the run.
        BlockCollector.collectBlocksAroundAnchor(tiTextContent.getList(), firstElement.getReferenceId(), pendingBlocks);

        // Stitch the run into the working style and item lists.
        runBuilder.build(textRun, charTextRun, docState);
        // The run's first item is expected to be an ElementChar.
        ElementChar charOn = (ElementChar) runItems.get(0).element;

        // Remove the run elements from the document; we'll reinsert layout elements where things get laid out.
        for (Element elemOn : textRun) {
            // Each run element is removed by reference id, first match only.
            Iterator<Element> iterator = tiTextContent.getList().iterator();
            while (iterator.hasNext()) {
                Element elemBody = iterator.next();
                if (elemBody.getReferenceId() == elemOn.getReferenceId()) {
                    iterator.remove();
                    break;
                }
            }
        }
        // Later inserts go where the run used to start.
        tiTextContent.setIndex(startRunIndex);

        TextFlow flow = docState.getTextEngine().createFlow();
        flow.setStyles(sourceStyles);
        String textOn = flow.getText();
        // Marks that the story holds text, so empty runs do not set it.
        if (!textOn.isEmpty())
            storyOn.state.textSeen = true;
        // Wrapping is off for no-wrap stories, and for text API output without soft line ends.
        boolean noLineWrap = storyOn.isNoLineWrap() || (docState.getProcess() instanceof ProcessTxtAPI && !((ProcessTxtAPI)docState.getProcess()).isUseSoftEoln());
        if (!noLineWrap && docIterator.getDepth() >= 2) {
            // Two levels up is the cell level. A cell that does not wrap its text also turns
            // wrapping off.
            TableIterator tiTable = docIterator.getTableIterator(docIterator.getDepth() - 2);
            noLineWrap = tiTable.isCellLevel() && !tiTable.getCurrentElement().getCellProperties().isWrapText();
        }
        int trailingHeight = docIterator.getTrailingHeight();
        Element container = docIterator.getContainer();

        // The first line of a run falls back to the story's default line.
        if (storyOn.state.line == null)
            storyOn.state.line = storyOn.state.defaultLine;

        int charPos = 0;
        int lastLineDescentLeading = 0;
        int currentSpaceWidth = 0; // Extra space to be added to the previous text element.
        ElementText prevTextElement = null;
        while (flow.getPosition() < flow.getLength()) {
            // Find the width available on this line and what is in the way.
            LineMetrics metrics = findLineMetrics(docIterator, storyOn, listAbsElements, container, charOn, noLineWrap);
            boolean partLine = metrics.partLine;
            int twips = metrics.availableWidth;
            boolean noTextThisLineOk = metrics.noTextThisLineOk;
            int yHeight = metrics.yHeight;
            int xRightmost = metrics.xRightmost;
            ElementAbsPosition elemInWay = metrics.elemInWay;

            // A line that must take text is given at least one twip, so nextLine is still called
            // and can force some text onto it. Otherwise a width of zero or less yields no slice.
            if (!noTextThisLineOk && twips <= 0)
                twips = 1;
            TextSlice slice = twips <= 0 ? null : (flow.nextLine(twips, noTextThisLineOk, docState.getWrapOptions()));
            int textWidth = 0;
            int charCount = 0;
            if (slice != null) {
                // Slice measures are in points, and times 20 gives twips. For example, 36.5 points
                // gives 730 twips.
                textWidth = (int)((slice.isHyphenated() ? slice.getHyphenatedWidth() : slice.getWidth()) * 20.0F);
                storyOn.state.line.setLineWidth(textWidth + storyOn.state.line.getLineWidth());
                storyOn.state.line.setLeading(Math.max(storyOn.state.line.getLeading(), (int)(slice.getLeading() * 20.0F)));
                // If the font on this line is bigger than previous fonts (ie increase total descent), bump
                // the position of the top of the new larger text and rollup the amount we want to bump up and move down everything.
                LineAdjuster.propagateLineShift(docIterator, docIterator.getDepth() - 1, docIterator.getCurrentIterator().previousIndex(), storyOn.state.line, false, false, (int)(slice.getAscent() * 20.0F));
                storyOn.state.line.setDescent(Math.max(storyOn.state.line.getDescent(), (int)(slice.getDescent() * 20.0F)));
                charCount = slice.getCharCount();

                int spacePos;
                // Back up over trailing spaces so their width can be kept apart from the text. If
                // the whole slice is spaces and text came before it, the spaces are added to the
                // previous text element's space width instead of starting a new total.
                for (spacePos = charPos + charCount; spacePos > charPos && Character.isSpaceChar(textOn.charAt(spacePos - 1)); spacePos--) ;
                if (prevTextElement != null && spacePos <= charPos)
                    currentSpaceWidth = prevTextElement.getSpaceWidth() + flow.getWidth(spacePos, charPos + charCount);
                else
                    currentSpaceWidth = flow.getWidth(spacePos, charPos + charCount);
            }

            // Nothing fit before the element in the way, so x moves just past that element's left
            // edge and the same text is tried again. The flow position has not advanced.
            if (elemInWay != null && textWidth == 0 && storyOn.state.xPos < elemInWay.getX()) {
                storyOn.state.xPos = elemInWay.getX() + 1; // move right of the blocking element
                continue; // try the line again
            }

            // Check if we need to shift everything.
            applyIndentShift(docIterator, storyOn, textWidth, tiDepth);
            int textHeight = storyOn.state.line.getTextHeight();
            int lineHeight = storyOn.state.line.getLineHeight();
            if (textHeight < 1) {
                textHeight = yHeight;
                storyOn.state.line.setTextHeight(textHeight);
            }
            lineHeight = Math.max(lineHeight, textHeight);

            // Add anything needed to honor the paragraph spacing rules.
            SpacingProperty propSpacing = storyOn.state.para.getParaProperties().getSpacing();
            // Applied only from the second line of the run on, once a previous line's descent and
            // leading are known.
            if (lastLineDescentLeading > 0 && propSpacing.getLineSpacing() != null && propSpacing.getLineRule() != 0) {
                int spacing;
                if (propSpacing.getLineRule() == -1)
                    spacing = Math.abs(propSpacing.getLineSpacing());
                else // otherwise Math.max(abs(X), ascent + et al)
                    spacing = Math.max(Math.abs(propSpacing.getLineSpacing()), lastLineDescentLeading + storyOn.state.line.getAscent()); // add descent and leading to find top of next line, then add any extra
                // Rule -1 uses the spacing exactly. Any other non-zero rule uses it as a minimum.
                // For example, spacing 300, previous descent plus leading 60 and ascent 180 give
                // max(300, 240) = 300, so y moves down 300 - 60 - 180 = 60.
                storyOn.state.yPos += (spacing - lastLineDescentLeading - storyOn.state.line.getAscent());
            }
            // Kept for the spacing of the next line.
            lastLineDescentLeading = storyOn.state.line.getDescent() + storyOn.state.line.getLeading();

            // Chase tabbing forward, as necessary,
            applyTabAlignment(storyOn, textWidth, charCount, charPos, textOn, flow);

            // Add the pieces of this text line.
            int offEnd = charPos + charCount;
            if (charCount > 0) {
                // The emit loop advances charOn and the prevText / currentSpaceWidth
                // pair; a small mutable holder carries the updates back.
                EmitState emitState = new EmitState(charOn, prevTextElement, currentSpaceWidth);
                emitElements(docIterator, storyOn, tiTextContent, tiDepth, flow, slice, textOn, charPos, offEnd, lineHeight, xRightmost, emitState);
                charOn = emitState.charOn;
                prevTextElement = emitState.prevText;
                currentSpaceWidth = emitState.spaceWidth;
                charPos = offEnd;

                // Keeps the lowest bottom reached, for the height of the story.
                storyOn.state.maxBottom = Math.max(storyOn.state.maxBottom, storyOn.state.yPos + lineHeight);
            }

            // Only part of the line was filled and text remains.
            if (partLine && charPos < flow.getLength()) { // if word wrapped...
                if (charCount > 0)
                    storyOn.state.setBreak(LayoutState.BreakKind.CAN_BREAK);
                else if (elemInWay != null) {
                    // Nothing fit before the block, so continue at its right edge.
                    storyOn.state.xPos = elemInWay.getBounds().getRight();
                }
                continue;
            }

            // Blocks anchored here that are shorter than the line are moved down to sit on its
            // bottom.
            for (ElementBlock block : pendingBlocks) {
                if (storyOn.state.line.getLineHeight() > block.getBounds().getHeight())
                    block.setY(storyOn.state.yPos + storyOn.state.line.getLineHeight() - block.getBounds().getHeight());
            }

            // Text remains, so start a new line. An end-of-line element is inserted, the paragraph
            // line count grows, x returns to the indent and y moves down by this line's height.
            if (charPos < flow.getLength()) {
                storyOn.state.line = new ElementEoln(2);
                storyOn.state.para.setLineCount(storyOn.state.para.getLineCount() + 1);
                tiTextContent.insert(storyOn.state.line);
                computeLineStart(storyOn.state);
                storyOn.state.setBreak(LayoutState.BreakKind.EMPTY_LINE);
                storyOn.state.yPos += lineHeight;
                storyOn.state.setAvailableHeight(storyOn.computeHeight(trailingHeight));
                propSpacing = storyOn.state.para.getParaProperties().getSpacing();
                if (propSpacing.getLineRule() == 0 && propSpacing.getLineSpacing() != null) {
                    // Proportional spacing: 240 leaves the height unchanged. For example, a text
                    // height of 240 with spacing 360 gives 240 * 360 / 240 - 240 = 120 extra twips
                    // between lines.
                    int interHeight = textHeight * Math.abs(storyOn.state.para.getParaProperties().getSpacing().getLineSpacing()) / 240 - textHeight;
                    storyOn.state.yPos += interHeight;
                    storyOn.state.line.setInterHeight(interHeight);
                }
                // Anchored blocks apply only to the line they were collected on.
                pendingBlocks.clear();
            } else
                storyOn.state.setBreak(StringUtils.isSplitCharacter(textOn.charAt(textOn.length() - 1)) ? LayoutState.BreakKind.CAN_BREAK : LayoutState.BreakKind.NOT_BREAK);
        }

        // Put any remaining elements in the body.
        for (RunBuilder.RunItem item : runItems) {
            // Items before the flow position, or already inserted, are skipped. Any trailing items
            // go in after the laid out text.
            if (item.start < flow.getPosition() || item.done)
                continue;
            tiTextContent.insert(item.element);
        }
        // Only nested bodies are closed out here.
        if (!justBody)
            tiTextContent.finish();
    }

    /**
     * Metrics of the line being laid out: available width, whether it may
     * stay empty, its height, its right edge and the element in the way.
     */
    private static final class LineMetrics {
        boolean partLine;
        int availableWidth;
        boolean noTextThisLineOk;
        int yHeight;
        int xRightmost;
        net.evsavo.document.element.ElementAbsPosition elemInWay;
    }

    /**
     * Mutable carriage for the emit loop's running values: the current char
     * element, the previous text element and the space width still to add to
     * the next text element.
     */
    private static final class EmitState {
        ElementChar charOn;
        ElementText prevText;
        int spaceWidth;

        EmitState(ElementChar charOn, ElementText prevText, int spaceWidth) {
            this.charOn = charOn;
            this.prevText = prevText;
            this.spaceWidth = spaceWidth;
        }
    }

    /**
     * Find the metrics of the current line, moving around the absolute
     * elements that are in its way.
     *
     * @return the computed metrics and the element currently in the way.
     */
    private LineMetrics findLineMetrics(DocIterator docIterator, StoryContext storyOn, ArrayList<ElementAbsPosition> listAbsElements,
            Element container, ElementChar charOn, boolean noLineWrap) throws IOException, OutputLimitationException {
        LineMetrics metrics = new LineMetrics();
        metrics.partLine = false;

        // Without wrapping the whole run fits on one line.
        if (noLineWrap)
            metrics.availableWidth = Integer.MAX_VALUE;
        else
            metrics.availableWidth = Math.max(storyOn.state.lineEnd - storyOn.state.para.getParaProperties().getIndents().getRight() - storyOn.state.xPos + storyOn.state.indentShift, 0);
        // After an EMPTY_LINE break the new line must take at least some text, which keeps the
        // loop advancing. Anywhere else the line may stay empty.
        metrics.noTextThisLineOk = storyOn.state.lastBreak != LayoutState.BreakKind.EMPTY_LINE;
        // The factor 1440 / 144 is 10, so a font size of 24 gives a minimum line height of 240
        // twips.
        metrics.yHeight = Math.max(charOn.getFontSize(docState) * 1440 / 144, storyOn.state.line.getTextHeight());

        ElementPara paraToCheck = storyOn.state.tabPara != null ? storyOn.state.tabPara : storyOn.state.para;
        metrics.xRightmost = storyOn.state.lineEnd - paraToCheck.getParaProperties().getIndents().getRight();
        metrics.elemInWay = null;

        // Check if any of the absolute elements on page may be on this line or below with this line to the left.
        for (ElementAbsPosition block : listAbsElements) {
            // Ignore blocks on the iterator's own path, and blocks that belong to a different
            // container.
            if (docIterator.contains(block)
                    || (container != null && block.getParentOfType(container.getType()) != container)) // ignore anything that is not part of the container
                continue;
            RectangleInt rectBlock = block.getBounds();
            Padding padding = block.getPadding();
            int xStart = rectBlock.getX();
            int yStart = rectBlock.getY();
            int cx = rectBlock.getWidth();
            int cy = rectBlock.getHeight();
            // Floating tables keep their text distance in the table properties rather than in the
            // block padding.
            if (block.getType() == 15 && block.isFloating())
                padding = ((ElementTable)block).getTableProperties().getTextPadding();
            xStart -= padding.getLeft();
            yStart -= padding.getTop();
            cx += padding.getHorizontal();
            cy += padding.getVertical();
            // The block overlaps the vertical band of this line.
            if (storyOn.state.yPos + metrics.yHeight >= yStart && rectBlock.getY() + cy > storyOn.state.yPos) { /* block is on or below start of line */
                // For wrap type 98 the line moves below the block rather than running beside it.
                if (block.getWrapping().getWrapType() == 98) { // start the next line below the block
                    storyOn.state.yPos = rectBlock.getY() + cy;
                    continue;
                }
                // x falls inside the block's padded span, so the line continues to its right.
                if (xStart <= storyOn.state.xPos && storyOn.state.xPos < rectBlock.getX() + cx) { /* our left side would go INTO the object */
                    metrics.availableWidth -= (rectBlock.getX() + cx - storyOn.state.xPos); /* cut down available width */
                    storyOn.state.xPos = (rectBlock.getX() + cx); /* set x to right of block */
                    metrics.noTextThisLineOk = true; // can't afford to break before this box as otherwise we'd just end up back here...
                    metrics.elemInWay = block;
                }

                // A block to the right of x cuts the line short. The rest of the line is laid out
                // after it.
                if (storyOn.state.xPos <= xStart) { /* box is to right of our start */
                    metrics.xRightmost = xStart;
                    int wid = xStart - storyOn.state.xPos;
                    if (wid < metrics.availableWidth) { /* it's less than what's available so far */
                        metrics.availableWidth = wid; /* make that the available width */
                        metrics.partLine = true; /* we are parsing a part of line */
                        metrics.noTextThisLineOk = true;
                        metrics.elemInWay = block;
                    }
                }
            }
        }
        return metrics;
    }

    /**
     * If we need to move a tab based on word placement then shift the
     * contents that appear after the tab back to compensate.
     */
    private void applyIndentShift(DocIterator docIterator, StoryContext storyOn, int textWidth, int tiDepth) {
        if (storyOn.state.indentShift <= 0 || storyOn.state.currentTab == null)
            return;

        net.evsavo.env.Trap.trapIf(storyOn.state.currentTab.getTabAttributes().getAlignment() == '#');
        // A center tab moves content by half the text width, the others by all of it.
        int shift = storyOn.state.currentTab.getTabAttributes().getAlignment() == 'c' ? (textWidth / 2) : textWidth;
        // Keyed by reference id so an element reachable from more than one nested body is shifted
        // only once.
        Map<Integer, Element> adjustedElements = new HashMap<Integer, Element>();
        // Walk outward from the text's body. Stop once a line or tab ends the shift, or at a stop
        // level, or when the outer element is a textbox.
        for (int level = tiDepth; level >= 0; level--) {
            IElementBody elemBody = docIterator.getBody(level);
            if (elemBody == null || shiftElementsBack(elemBody.getChildren(), shift, adjustedElements))
                break;
            net.evsavo.env.Trap.trapIf(docIterator.isStopLevel(level));
            net.evsavo.env.Trap.trapIf(docIterator.getBody(level) instanceof ElementTextbox);
            if (docIterator.isStopLevel(level) || docIterator.getOuterElement() instanceof ElementTextbox)
                break;
        }

        // Reduce the pending shift and x by what was just applied.
        storyOn.state.indentShift -= shift;
        storyOn.state.xPos -= shift;
    }

    /**
     * Apply the alignment of a center, right or decimal tab: move this line's
     * text right so it lines up on the tab stop. No-op when there is no
     * current tab stop.
     */
    private void applyTabAlignment(StoryContext storyOn, int textWidth, int charCount, int charPos, String textOn, TextFlow flow) throws IOException, OutputLimitationException {
        if (storyOn.state.tabAttr == null)
            return;

        // Distance from x to the tab stop. For example, left margin 1440, stop 2880 and x 2000
        // give 2320. A right tab with 1000 twips of text then moves the text 1320.
        int skip = storyOn.state.leftMargin + storyOn.state.tabAttr.getPosition() - storyOn.state.xPos;
        switch (storyOn.state.tabAttr.getAlignment()) {
            case '#':
                int widthToDecimal = textWidth;
                String textThisPass = textOn.substring(charPos, charPos + charCount);
                // Decimal tab: align on the last '.' in this line's text. With no '.', the whole
                // width is used, the same as a right tab.
                int decimalOffset = textThisPass.lastIndexOf('.');
                if (decimalOffset != -1)
                    widthToDecimal = flow.getWidth(charPos, charPos + decimalOffset);
                skip -= widthToDecimal;
                break;
            case 'c':
                skip -= (textWidth / 2);
                break;
            case 'r':
                skip -= textWidth;
                break;
            default:
                skip = 0;
        }
        // Text is only ever moved right. When it is wider than the gap, skip is zero or less and
        // nothing moves.
        if (skip > 0) {
            storyOn.state.currentTab.setTabWidth(skip);
            storyOn.state.line.setLineWidth(skip + storyOn.state.line.getLineWidth());
            storyOn.state.xPos += skip;
            // Recorded so applyIndentShift can pull later content back by the same amount.
            storyOn.state.indentShift = skip;
        }

        // For right-aligned tabs, keep carrying this tab forward to the next segment.
        if (storyOn.state.tabAttr.getAlignment() != 'r')
            storyOn.state.tabAttr = null;
        if (storyOn.state.tabAttr == null)
            storyOn.state.currentTab = null;
    }

    /**
     * Emit the elements of one line, from charPos to offEnd, into the
     * iterator. Text items are cut to the line and shifted for super and
     * subscript; the running values are updated in {@code es}.
     */
    private void emitElements(DocIterator docIterator, StoryContext storyOn, TableIterator tiTextContent,
            int tiDepth,  TextFlow flow, TextSlice slice, String textOn, int charPos, int offEnd,
            int lineHeight, int xRightmost, EmitState es) throws IOException, OutputLimitationException {
        // Skip the items that end before the start of this line.
        int itemIndex;
        // Skip items that end before this line. An item ending exactly at charPos is kept, so
        // non-display elements at the boundary are still emitted.
        for (itemIndex = 0; runItems.get(itemIndex).start + runItems.get(itemIndex).length < charPos; itemIndex++) {
        }
        while (charPos < offEnd) {
            RunBuilder.RunItem item = runItems.get(itemIndex++);
            // Non-display items, such as char styles, change the current char element and go into
            // the body once only. They are not positioned.
            if (!(item.element instanceof net.evsavo.document.element.ElementDisplay)) {
                if (item.element instanceof ElementChar)
                    es.charOn = (ElementChar)item.element;
                else
                    net.evsavo.env.Trap.trap();
                if (!item.done) { // add it only once
                    tiTextContent.insert(item.element);
                    item.done = true;
                }
                continue;
            }
            // An item ending exactly where the line starts contributes no text to it.
            if (item.start + item.length <= charPos)
                continue;

            int blockEnd = Math.min(item.start + item.length, offEnd);
            int twipsVertShift = es.charOn.getScriptShift(es.charOn.getScript());
            boolean addedHyphen = false;
            ElementDisplay blk; // The element to use for this line.
            if (!(item.element instanceof ElementText)) {
                blk = (ElementDisplay)item.element;
                // A soft hyphen is shown only when it ends the line.
                if (blockEnd == offEnd && blk instanceof ElementSymbol) {
                    ElementSymbol sym = (ElementSymbol) blk;
                    if (sym.getSymbolType() == 1) // soft hyphen
                        sym.setVisible(true);
                }
            } else {
                String chunkText = textOn.substring(charPos, blockEnd);

                // A hyphenated line gets a soft hyphen appended to its last chunk. Its extra width
                // is added below from the hyphenated and plain widths.
                if (slice.isHyphenated() && (blockEnd == offEnd)) {
                    chunkText += '\u00ad';
                    addedHyphen = true;
                }
                // Super and subscript text is measured at half the font size. A superscript raises
                // the whole line's ascent, and a subscript can deepen the descent.
                if (twipsVertShift > 0) {
                    TextSlice supSlice = docState.getTextEngine().measure(chunkText, es.charOn.getFont(docState), (float)(es.charOn.getFontSize(docState) / 2.0f), 0);
                    //adjust the full line up so superscript is really on top
                    int ascent = (int)((supSlice.getAscent() * 20.0F) + twipsVertShift);
                    LineAdjuster.propagateLineShift(docIterator, tiDepth, tiTextContent.previousIndex(), storyOn.state.line, false, false, ascent);
                } else if (twipsVertShift < 0) {
                    TextSlice supSlice = docState.getTextEngine().measure(chunkText, es.charOn.getFont(docState), (float)(es.charOn.getFontSize(docState) / 2.0f), 0);
                    int descent = (int)((supSlice.getDescent() * 20.0F) - twipsVertShift);
                    storyOn.state.line.setDescent(Math.max(storyOn.state.line.getDescent(), descent));
                }
                // An item split over lines gets new text elements for the earlier pieces and
                // reuses its own element for the piece that ends it.
                if (blockEnd == (item.start + item.length)) {
                    blk = (ElementDisplay)item.element;
                    if (!chunkText.equals(blk.getText()))
                        ((ElementText)blk).setText(chunkText);
                } else
                    blk = new ElementText(chunkText);
            }

            boolean isCenteredInCell = false;
            int lineAdjust = storyOn.state.line.getLineHeight();
            ElementCell cell = (ElementCell)blk.getParentOfType(2);
            if (cell != null) {
                isCenteredInCell =  cell.getCellProperties().getVertAlign().getValue() == 'c' && es.charOn.getBaselineOffset() == 0;
                // Vertically centered cell text is placed three quarters down the line height. For
                // example, 400 gives 300.
                if (isCenteredInCell)
                    lineAdjust =  lineHeight - (lineHeight / 4);
            }
            // A soft hyphen takes no width unless it ends the line.
            int width = (blockEnd != offEnd && blk instanceof ElementSymbol && ((ElementSymbol)blk).getSymbolType() == 1) ? 0 : flow.getWidth(charPos, blockEnd); // do not show soft hyphens (except at line end)
            if (addedHyphen)
                width += (int)((slice.getHyphenatedWidth() - slice.getWidth()) * 20.0F);
            blk.setWidth(width);
            blk.setX(storyOn.state.xPos);
            blk.setY(storyOn.state.yPos + lineAdjust);
            blk.setRightEdge(xRightmost);
            if (!isCenteredInCell && twipsVertShift != 0) // centered in cell overrides super/subscript
                blk.setY(blk.getY() - twipsVertShift); // add the + super or - subscript
            if (blk instanceof ElementText) {
                ElementText blkTxt = (ElementText)blk;
                // Space width still pending from earlier slices is moved onto this text element,
                // then reset.
                blkTxt.setSpaceWidth(es.spaceWidth);
                es.prevText = blkTxt;
                es.spaceWidth = 0;
            }
            tiTextContent.insert(blk);
            storyOn.state.xPos += width;
            charPos = blockEnd;
        }
    }

    /**
     * Lay out a single paragraph as one run.
     *
     * @param storyOn the current state of the story.
     * @param state the state at the start of the paragraph.
     * @param para the paragraph to layout.
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    public void layoutParagraph(StoryContext storyOn, LayoutState state, ElementPara para) throws IOException, OutputLimitationException {
        storyOn.enterState(state);

        // Start the paragraph with fresh line state.
        storyOn.state.para = para;
        storyOn.state.tabPara = para;
        storyOn.state.line = para;
        storyOn.state.resetLine();
        // The line end sets no limit, so a paragraph laid out alone does not wrap against a right
        // edge.
        storyOn.state.lineEnd = Integer.MAX_VALUE;

        // Collect all the elements of the paragraph as one run.
        LinkedList<Element> textRun = new LinkedList<Element>();
        Iterator<Element> it = para.getChildren().iterator();
        while (it.hasNext()) {
            Element element = it.next();
            textRun.add(element);
        }

        boolean inHeader = para.getParentOfType(21) != null || para.getParentOfType(58) != null;
        // The iterator sits at the paragraph end, and no absolute elements are checked.
        DocIterator iterator = new DocIterator(para);
        iterator.nextOfClass(ElementParaEnd.class);
        layoutRun(iterator, storyOn, new ArrayList<ElementAbsPosition>(), textRun, para.getEndChar(), true);

        // Account for the height of the paragraph.
        storyOn.finish(false, false);
    }

    /**
     * Compute the X location the current line should start at, based on the
     * indents for the current paragraph.
     */
    private void computeLineStart(LayoutState stateOn) {
        if (stateOn.para == null) {
            stateOn.xPos = stateOn.leftMargin;
        } else if (!stateOn.para.getParaProperties().isNumbered()) {
            stateOn.xPos = stateOn.leftMargin + stateOn.para.getParaProperties().getIndents().getLeft();
        } else if (stateOn.para.getParaProperties().getIndents().getLeft() != null) {
            stateOn.xPos = stateOn.leftMargin + stateOn.para.getParaProperties().getIndents().getLeft();
        } else {
            ParaSubList list = docState.getLists().findSubList(stateOn.para.getParaProperties().getNumbering().getListId(), stateOn.para.getParaProperties().getListLevel());
            stateOn.xPos = stateOn.leftMargin + list.getIndents().getLeft();
        }
    }

    /**
     * Shift all elements in a list of elements back twips (1/1440"), last
     * element first.
     *
     * @return true once a line or a tab ends the shift.
     */
    private boolean shiftElementsBack(ListBody body, int twips, Map<Integer, Element> adjustedElements) {
        // Walk backward from the last element. Everything after the nearest line break or tab is
        // moved left. A tab absorbs the shift by getting narrower, and that ends the walk.
        ListIterator li = body.listIterator(body.size());
        while (li.hasPrevious()) {
            Element elem = (Element)li.previous();
            Integer key = elem.getReferenceId();
            if (adjustedElements.containsKey(key))
                continue;
            adjustedElements.put(key, elem);
            // Positioned elements are moved but not searched inside.
            if (elem instanceof ElementPosition) {
                ((ElementPosition)elem).setX(((ElementPosition)elem).getX() - twips);
                continue;
            }
            if (elem instanceof IElementBody && shiftElementsBack(((IElementBody) elem).getChildren(), twips, adjustedElements))
                return true;
            if (elem instanceof ElementLine)
                return true;
            if (elem instanceof ElementTab) {
                ((ElementTab) elem).setTabWidth(((ElementTab) elem).getTabWidth() - twips);
                return true;
            }
        }
        return false;
    }


    /**
     * Lay out a tab.
     *
     * @param docIterator the iterator in position AFTER the tab.
     * @param storyOn the current state of the story.
     * @param elem the tab "character".
     * @param alreadyMoved 0 OR the offset of a tab that spilled to the prev. line.
     */
    void layoutTab(DocIterator docIterator, StoryContext storyOn, ElementTab elem, int alreadyMoved) throws IOException, OutputLimitationException {
        // A copy of the tab is kept so it can be laid out again on the next line after a wrap.
        ElementTab prevElement = new ElementTab(elem);
        // A center, right or decimal tab that is still open ends at its stop. x is moved up to it
        // if it has not reached it yet.
        if (storyOn.state.currentTab != null && storyOn.state.currentTab.getTabAttributes().getAlignment() != 'l')
                storyOn.state.xPos = Math.max(storyOn.state.xPos, storyOn.state.currentTab.getTabAttributes().getPosition() + storyOn.state.leftMargin); // close any previous span
        storyOn.state.currentTab = elem;

        // TOC tabs ignore section tabs.
        boolean isSetByTOC = storyOn.state.currentTab.getParentOfType(5) != null && storyOn.state.currentTab.getParentOfType(5) instanceof ElementFieldTOC;
        if (!storyOn.state.currentTab.isFill()) { // normal tab
            ElementSection sectForTab = isSetByTOC ? null : storyOn.section;
            TabsProperty chainedTabs = storyOn.state.tabPara.getParaProperties().getTabs(sectForTab);
            storyOn.state.tabAttr = chainedTabs.findNextTab(storyOn.state.xPos - storyOn.state.leftMargin);
            // If x is still before the left indent and the indent comes before the next stop, the
            // indent is the stop. If there is no next stop, a default tab is used.
            if (storyOn.state.tabAttr == null || (storyOn.state.xPos < (storyOn.state.leftMargin + storyOn.state.tabPara.getParaProperties().getIndents().getLeft()) && storyOn.state.tabPara.getParaProperties().getIndents().getLeft() < storyOn.state.tabAttr.getPosition())) {
                if (storyOn.state.xPos < (storyOn.state.leftMargin + storyOn.state.tabPara.getParaProperties().getIndents().getLeft()) && (storyOn.state.tabAttr == null || storyOn.state.para.getParaProperties().getIndents().getLeft() < storyOn.state.tabAttr.getPosition())) // see if less than 1st indent
                    storyOn.state.tabAttr = new TabAttributes(storyOn.state.tabPara.getParaProperties().getIndents().getLeft());
                else {
                    net.evsavo.env.Trap.trapIf(storyOn.state.tabAttr != null);
                    storyOn.state.tabAttr = chainedTabs.getDefaultTab(storyOn.state.xPos - storyOn.state.leftMargin);
                }
            }
            // The tab keeps its own attributes unless it has none, or they have the same
            // alignment.
            if (storyOn.state.currentTab.getTabAttributes() == null || storyOn.state.currentTab.getTabAttributes().getAlignment() == storyOn.state.tabAttr.getAlignment()) {
                storyOn.state.currentTab.setTabAttributes(storyOn.state.tabAttr);
            }
        } else { // tab that fills--all the tab has to do is set the tabAttr
            boolean firstLine = storyOn.state.line instanceof ElementPara;
            int left;
            // Fill tabs relative to 'm' start at zero. The others start from the indent less the
            // column's left margin.
            left = (storyOn.state.currentTab.getRelativeTo() == 'm') ? 0 : (firstLine ? storyOn.state.para.getParaProperties().getFirstLineIndent() : storyOn.state.para.getParaProperties().getLeftIndent()) - storyOn.section.getLeftMargin(storyOn.getBaseStyle().getColumn());
            ElementCell cell = (ElementCell)elem.getParentOfType(2);
            int right;
            if (cell == null)
                right = storyOn.state.para.getRightEdge(storyOn.section, storyOn.getIndentWidth(), 0, null, null, null, firstLine);
            else {
                ElementRow row = cell.getRow();
                ElementTable table = row.getTable();
                right = storyOn.state.para.getRightEdge(storyOn.section, storyOn.getIndentWidth(), cell.getColumnIndex(), table, row, cell, firstLine);
            }
            if (storyOn.state.tabAttr == null && storyOn.state.currentTab != null)
                storyOn.state.tabAttr = storyOn.state.currentTab.getTabAttributes();
            if (storyOn.state.tabAttr == null) {
                net.evsavo.env.Trap.trap();
                storyOn.state.tabAttr = new TabAttributes();
            }
            int position;
            switch (storyOn.state.tabAttr.getAlignment()) {
                case '#':
                    net.evsavo.env.Trap.trap();     //we would have to read the field to find the '.'
                    position = left;
                    break;
                case 'c':
                    net.evsavo.env.Trap.trap();
                    position = (right - left) / 2;
                    break;
                case 'l':
                    net.evsavo.env.Trap.trap();
                    position = left;
                    break;
                case 'r':
                    position = right;
                    break;
                default:
                    net.evsavo.env.Trap.trap();
                    position = left;
                    break;
            }
            storyOn.state.tabAttr = new TabAttributes(position, storyOn.state.tabAttr.getAlignment(), storyOn.state.tabAttr.getLeader());
            storyOn.state.currentTab.setTabAttributes(storyOn.state.tabAttr);
        }
        // alreadyMoved is the part of the tab carried over from the previous line.
        storyOn.state.currentTab.setTabStart(Math.max(0, storyOn.state.xPos - alreadyMoved)); // if text was already on this line, this tab begins from there
        if (storyOn.state.tabAttr.getAlignment() == 'l' && storyOn.state.leftMargin + storyOn.state.tabAttr.getPosition() > storyOn.state.lineEnd) {

            // A left tab that goes past the end of the line.
            if (alreadyMoved != 0) // If this tab started off the line...
                storyOn.state.currentTab.setTabStart((storyOn.state.lineEnd - storyOn.state.leftMargin) - 1);
            else {
                if (storyOn.state.currentTab.getNext() == null) { // tab is at end of line; cause a wordwrap (but preserve the dest)
                    // For example, left margin 1440, stop 10000 and line end 10080 give 1360 twips
                    // still to cover on the next line.
                    int remaining = storyOn.state.leftMargin + storyOn.state.tabAttr.getPosition() - storyOn.state.lineEnd;
                    computeLineStart(storyOn.state);
                    storyOn.state.setBreak(LayoutState.BreakKind.EMPTY_LINE);
                    storyOn.state.yPos += storyOn.state.line.getTotalHeight();
                    storyOn.state.xPos = storyOn.state.leftMargin + storyOn.state.tabPara.getParaProperties().getIndents().getLeft();
                    storyOn.state.setAvailableHeight(storyOn.computeHeight(docIterator.getTrailingHeight()));
                    storyOn.state.currentTab = null;
                    // The nonzero offset makes the new call treat the tab as carried over, so it
                    // does not wrap again.
                    layoutTab(docIterator, storyOn, prevElement, remaining);    // and try again...
                    return;
                } else {  // set the length of this tab so it ends one short of the line end
                    storyOn.state.currentTab.setTabWidth(storyOn.state.lineEnd - 1 - storyOn.state.currentTab.getTabStart());
                    storyOn.state.indentShift = 0;
                    storyOn.state.xPos = storyOn.state.lineEnd - 1;
                    storyOn.state.setBreak(LayoutState.BreakKind.CAN_BREAK);
                    return;
                }
            }
        }
        // A new tab cancels any shift still pending from the previous one.
        storyOn.state.indentShift = 0;
        storyOn.state.currentTab.setTabWidth((storyOn.state.leftMargin + storyOn.state.tabAttr.getPosition()) - storyOn.state.currentTab.getTabStart());  // set position of end of tab
        // Only left tabs move x here. The other alignments move x in applyTabAlignment once the
        // text width is known.
        if (storyOn.state.tabAttr.getAlignment() == 'l')
            storyOn.state.xPos = (storyOn.state.currentTab.getTabStart() + storyOn.state.currentTab.getTabWidth()); /* set x to end of tab */

        storyOn.state.setBreak(LayoutState.BreakKind.CAN_BREAK);
    }


}
