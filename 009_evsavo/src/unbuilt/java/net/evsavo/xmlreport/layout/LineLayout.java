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
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableIterator;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtils2;
import net.evsavo.xmlreport.LineState;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.TextLayout2;
import net.evsavo.xmlreport.textrun.CharFragment;
import net.evsavo.xmlreport.textrun.Fragment;
import net.evsavo.xmlreport.textrun.PlainTextRun;

import org.apache.commons.lang.StringUtils;

/**
 * Lays out a run of elements into lines, re-inserting them into the body with their
 * positions and widths, and lays out tabs.
 */
class LineLayout {
    private LayoutContext context;
    List<ElementBlock> pendingBlocks = new ArrayList<>();
    ArrayList<Fragment> fragments = new ArrayList<>();
    ArrayList<Span> spans = new ArrayList<>();   // parallel to fragments.

    public LineLayout(LayoutContext context)
    {
        this.context = context;
    }

    // A body element plus its span in the text of the fragments. A zero-length span is an
    // ElementChar (style only) and is inserted as-is; a display element spans its displayed text.
    private static class Span
    {
        Element element;
        int start;     // index of first char in the text
        int length;    // char count (0 = style element, inserted as-is)
        boolean emitted; // has been inserted into the body.

        private Span(Element element, int start, int length)
        {
            this.element = element;
            this.start = start;
            this.length = length;

            emitted = false;
        }
    }

    /**
     * Lays out the runs as lines, starting at the current position.
     * @throws IOException
     * @throws OutputLimitationException
     */
    void layoutLine(DocIterator iter, LayoutContext2 context2, ArrayList<ElementAbsPosition> absPos, LinkedList<Element> runs, ElementChar charBefore) throws IOException, OutputLimitationException
    {
        // nothing to lay out unless there is at least one display element.
        boolean empty = true;
        {
            for (Element e: runs)
                if (e instanceof ElementDisplay)
                {
                    empty = false;
                    break;
                }
        }
        if(empty)
        	return;
        
        TableIterator tableIter = null;
        int posIndex = -1;
        int iterIndex = iter.depth();
        // find the body, and the index in it, holding the first run.
        {
            Element start = runs.get(0);
            // Searches from the innermost level outward; iterIndex is decremented before use, so
            // the first body checked is at depth()-1, and iterIndex ends at the level whose body
            // holds the first run.
            while (iterIndex >= 0 && posIndex == -1) {
                --iterIndex;
                tableIter = iter.getIterator(iterIndex);
                int i = 0;
                for (Iterator iterator2 = tableIter.getBody().iterator(); iterator2.hasNext(); ++i) {
                    Element element = (Element)iterator2.next();
                    // Elements are matched by reference id rather than by identity, here and
                    // wherever the runs are looked up in the body.
                    if (element.getReferenceId() == start.getReferenceId()) {
                        posIndex = i;
                        break;
                    }
                }
            }
        }
        // collect the inline-wrapped blocks on the line holding the first run.
        {
        	// The list is emptied first because this object is reused between calls.
        	pendingBlocks.clear();
            boolean found = false;
            for (Iterator iterator2 = tableIter.getBody().iterator(); iterator2.hasNext(); ) {
                Element element = (Element)iterator2.next();
                if (element.getReferenceId() == runs.get(0).getReferenceId())
                    found = true;
                // A line or break element starts a new stretch of the body. Before the first run
                // is seen it discards the blocks gathered so far; after it, it ends the scan. This
                // leaves only the 'i' blocks between the line boundaries around the first run,
                // including any that follow the runs.
                if (!(element instanceof ElementLine) && !(element instanceof ElementBreak)) {
                    if ((element instanceof ElementBlock) && ((ElementBlock)element).getWrap().getMode() == 'i')
                    	pendingBlocks.add((ElementBlock)element);
                } else {
                    if (found)
                        break;
                    pendingBlocks.clear();
                }
            }
        }

        // Build the layout input: one fragment per run, with matching spans for re-inserting
        // the elements into the body.
        fragments.clear();
        spans.clear();
        int len = 0;
        for (Element e: runs) {
            switch (e.getType()) {
            case 3: // ElementChar
                ElementChar ec = (ElementChar)e;
                fragments.add(new CharFragment(ec.isBold(), ec.isItalic(), ec.isUnderline(),
                        ec.isStrikeout(), ec.getColor(), ec.getBackground(), fontNameOf(ec), fontSizeOf(ec),
                        fontStyleOf(ec), ec.getSpacing()));
                // A style span takes no room in the text. It sits at the current offset, so it
                // precedes the text that follows it.
                spans.add(new Span(ec, len, 0));
                break;

            default:
                net.evsavo.document.element.ElementDisplay ed = (ElementDisplay)e;
                String display = ed.getDisplayType();
                // symbol kinds 1 and 2 are laid out as a soft hyphen and a non-breaking hyphen.
                if (e instanceof ElementSymbol)
                    switch (((ElementSymbol)ed).getKind())
                    {
                    case 1:
                    	display = "\u00AD";
                        break;
                    case 2:
                        display = "\u2011";
                        break;
                    }
                fragments.add(new PlainTextRun(display));
                // Offsets accumulate in run order. For example, runs "ab", a char, "cd" give spans
                // (0,2), (2,0), (2,2).
                spans.add(new Span(ed, len, display.length()));
                len += display.length();
                break;
            }
        }

        // The runs may start with an inline element; the layout still needs a character
        // style, so take it from the char before the runs.
        if (!(runs.get(0) instanceof ElementChar))
        {
        	// This needs charBefore to be non-null whenever the first run is not an ElementChar.
        	// The extra fragment adds no text, so no span offsets change.
        	fragments.add(0, new CharFragment(charBefore.isBold(), charBefore.isItalic(), charBefore.isUnderline(),
                    charBefore.isStrikeout(), charBefore.getColor(), charBefore.getBackground(), fontNameOf(charBefore),
                    fontSizeOf(charBefore), fontStyleOf(charBefore), charBefore.getSpacing()));
        	// not one of the runs, so it is never inserted into the body.
            spans.add(0, new Span(charBefore, 0, 0));
            // Marking it emitted keeps the final insert loop and the per-line loop from putting
            // charBefore into the body.
            spans.get(0).emitted = true;
        }

        // Remove the runs from the body; they are inserted again line by line below.
        ElementChar fragmentStyle = (ElementChar)spans.get(0).element;
        // Only the first element with a matching reference id is removed for each run.
        for (Element r: runs)
        {
            for (Iterator iterator3 = tableIter.getBody().iterator(); iterator3.hasNext(); )
            {
                Element element2 = (Element)iterator3.next();
                if (element2.getReferenceId() == r.getReferenceId())
                {
                    iterator3.remove();
                    break;
                }
            }
        }
        // Inserts below go back at the index where the first run was found, so the laid-out pieces
        // replace the runs in place.
        tableIter.resetTo(posIndex);

        TextLayout2 layout = context.getMetrics().createTextLayout();
        layout.setItems(fragments);
        String fullText = layout.getText();
        if (!fullText.isEmpty())
            context2.current.atEnd = true;

        // Without wrapping, remaining is unbounded below and each line ends only where breakLine
        // finds nothing more to place.
        boolean noWrap = (context.isSuppressed() || (context.getReport() instanceof ProcessTxtAPI) && !((ProcessTxtAPI)context.getReport()).isUseSoftEoln());
        if (!noWrap && iter.depth() >= 2)
        {
            // The iterator two levels up is the one that walks the table when the text is inside a
            // cell. The cell's word-wrap setting then decides the wrapping.
            TableIterator iter2 = iter.getIterator(iter.depth() - 2);
            if (iter2.isInTable())
            {
                noWrap = !iter2.getCurrentCell().getProps().isWordWrap();
            }
        }

        int segStart = 0;
        int prevLineGap = 0;
        int pendingCount = iter.pendingLength();
        Element parentCellOrTextbox = iter.enclosingCellOrTextbox();
        // Each pass places one line, or the part of a line that ends at a shape.
        while (layout.getIndex() < layout.getLength()) {
            boolean autoBroken = false;
            int remaining;
            if (noWrap)
                remaining = Integer.MAX_VALUE;
            else
                remaining = Math.max(context2.current.endPos - context2.current.tailPara.getProps().getIndent().getRight() - context2.current.curPos + context2.current.tabIndex, 0);
            boolean force = context2.current.breakType != LayoutCursor.BreakType.EMPTY_LINE;
            // The size is scaled by 1440/144, which is 10. For example, a size of 24 gives a
            // minimum of 240.
            int minLineHeight = Math.max(fontSizeOf(fragmentStyle) * 1440 / 144, context2.current.headLine.getNaturalHeight());
            int endPos = context2.current.endPos - context2.current.headPara.getProps().getIndent().getRight();
            ElementAbsPosition maxNonTextAbsPos = null;
            for (ElementAbsPosition elementAbsPosition: absPos)
            {
                // Shapes on the iterator's own path are skipped, as are shapes outside the cell or
                // textbox enclosing this text.
                if (iter.containsPosition(elementAbsPosition))
                    continue;

                if (parentCellOrTextbox != null && elementAbsPosition.getParentOfType(parentCellOrTextbox.getType()) != parentCellOrTextbox)
                    continue;

                EdgeProperty padding = elementAbsPosition.getPadding();
                int x = elementAbsPosition.getX() - padding.getLeft();
                int y = elementAbsPosition.getY() - padding.getTop();
                int end = elementAbsPosition.getStartIndex() + padding.getRight();
                int endY = elementAbsPosition.getEndIndex() + padding.getBottom();
                // Check any position within minLineHeight, in case the line is taller than font.
                if (context2.current.sectionX + minLineHeight >= y && elementAbsPosition.getY() + endY > context2.current.sectionX)
                {
                    // wraps above and below: move the line below it.
                    if (elementAbsPosition.getWrap().getMode() == 'b')
                    {
                        context2.current.sectionX = elementAbsPosition.getY() + endY + elementAbsPosition.getPadding().getBottom();
                        continue;
                    }

                    // the current position is inside the shape: skip past it.
                    if (x <= context2.current.curPos && context2.current.curPos < elementAbsPosition.getX() + end)
                    {
                        remaining -= (elementAbsPosition.getX() + end - context2.current.curPos);
                        context2.current.curPos = elementAbsPosition.getX() + end;
                        force = true;
                        maxNonTextAbsPos = elementAbsPosition;
                    }
                    // if x == curPos then we will run layout with remaining of zero, which is same as no length left.
                    if (context2.current.curPos <= x)
                    {
                        // The shape starts at or after the cursor, so the line must end at its
                        // padded left edge. autoBroken marks that the text continues after the
                        // shape on the same line.
                        endPos = x;
                        int spaceLeft = x - context2.current.curPos;
                        if (spaceLeft < remaining)
                        {
                            remaining = spaceLeft;
                            autoBroken = true;
                            force = true;
                            maxNonTextAbsPos = elementAbsPosition;
                        }
                    }
                }
            }

            // When force is false and there is no room, breakLine still gets a width of 1. With
            // force true and no room, line stays null and nothing is placed on this pass.
            if (!force && remaining <= 0)
                remaining = 1;

            LineState line = remaining <= 0 ? null : layout.breakLine(remaining, force, context.isSplitAllowed());
            int lineWidth = 0;
            int buffer = 0;
            if (line != null) {
	            // Layout measures are multiplied by 20 to match the units of positions. A
	            // justified line uses its spacing instead of its natural width.
	            lineWidth = (int)((line.isJustified() ? line.getSpacing() : line.getWidth()) * 20);
	            context2.current.headLine.setWidth(lineWidth + context2.current.headLine.getWidth());
	            context2.current.headLine.setLeading(Math.max(context2.current.headLine.getLeading(), (int)(line.getLeading() * 20)));
	            LinePositioner.shiftLineBoundary(iter, iter.depth() - 1, iter.currentIterator().previousIndex(), context2.current.headLine, false, (int)(line.getAscent() * 20));
	
	            context2.current.headLine.setDescent(Math.max(context2.current.headLine.getDescent(), (int)(line.getDescent() * 20)));
	            buffer = line.getSegments();
	            int end = segStart + buffer;
	            int paddingEnd = end;
	            // Trailing space characters are trimmed from the counted text. Their measured
	            // width goes into the right indent instead.
	            while (paddingEnd > segStart && Character.isSpaceChar(fullText.charAt(paddingEnd - 1)))
	                --paddingEnd;
	            // a line of only spaces adds their width to the existing right indent.
	            if (paddingEnd > segStart)
	            	context2.current.headLine.setRightIndent(layout.measureWidth(paddingEnd, segStart+buffer));
	            else
	                context2.current.headLine.setRightIndent(context2.current.headLine.getRightIndent() + layout.measureWidth(paddingEnd, segStart+buffer));
            }

            // A shape was hit but no text fit before it. The cursor moves just past the shape's
            // left edge and the same text is tried again.
            if (maxNonTextAbsPos != null && lineWidth == 0 && context2.current.curPos < maxNonTextAbsPos.getX())
            {
                context2.current.curPos = maxNonTextAbsPos.getX() + 1;
                continue;
            }

            // After a centered or right tab, the text just placed is pulled back toward the stop.
            // The elements already in the body move left by the same amount.
            if (context2.current.tabIndex > 0 && context2.current.tabElement != null) {
                Diagnostics.trap();
                Diagnostics.trapIf(context2.current.tabElement.getTabAttributes().getAlignment() == '#');
                // a centered tab shifts by half the width.
                int add = lineWidth;
                if (context2.current.tabElement.getTabAttributes().getAlignment() == 'c')
                    add /= 2;

                // The moved map stops an element from being shifted twice when the same body is
                // reached again through a nested body.
                Map<Integer, Element> moved = new HashMap<Integer, Element>();
                for (int i = iterIndex; i >= 0; i--) {
                    IElementBody rbody = iter.bodyAt(i);
                    if (rbody == null)
                        break;
                    if (shiftPositions(rbody.getListBody(), add, moved))
                        break;

                    Diagnostics.trapIf(iter.isEndAt(i));
                    Diagnostics.trapIf(iter.bodyAt(i) instanceof ElementTextbox);

                    // don't go past a cell or a textbox.
                    if (iter.isEndAt(i) || iter.currentBody() instanceof ElementTextbox)
                        break;
                }
                // This undoes the offset the tab pass added to tabIndex and curPos, by the amount
                // actually shifted.
                context2.current.tabIndex -= add;
                context2.current.curPos -= add;
            }

            int lineHeight = context2.current.headLine.getNaturalHeight();
            int ascent = context2.current.headLine.getMaxAscent();

            if (lineHeight < 1) {
                // there are no font or items on this line. Just do the default.
                lineHeight = minLineHeight;
                context2.current.headLine.setAscent(lineHeight);
            }

            int totalHeight = Math.max(ascent, lineHeight);


            // handle line spacing.
            SpacingProperty sprop = context2.current.tailPara.getProps().getSpacing();
            // Spacing applies only from the second line on, since prevLineGap is 0 on the first
            // pass. A rule of -1 gives an exact height. Any other non-zero rule gives a minimum.
            // For example, with spacing 300, gap 60 and ascent 180, an exact rule adds 60. With
            // spacing 200 and the minimum rule, max(200, 240) - 240 adds 0.
            if (prevLineGap > 0 && sprop.getLineSpacing() != null && sprop.getLineRule() != 0) {
                int lineSpacing = 0;  // a rule of -1 is an exact height.
                if (sprop.getLineRule() == -1)
                    lineSpacing = Math.abs(sprop.getLineSpacing());
                else
                    lineSpacing = Math.max(Math.abs(sprop.getLineSpacing()), prevLineGap + context2.current.headLine.getAscent());

                context2.current.sectionX += (lineSpacing - prevLineGap - context2.current.headLine.getAscent());
            }
            // set for next line.
            prevLineGap = context2.current.headLine.getDescent() + context2.current.headLine.getLeading();

            // handles tabs and justifying in a tab.
            if (context2.current.tabAttributes != null) {
                // end is the distance from the cursor to the tab stop. For example, a stop 1440
                // past startPos, the cursor at startPos + 440 and a line width of 400 give end
                // 1000, a center offset of 800 and a right offset of 600.
                int end = context2.current.startPos + context2.current.tabAttributes.getPosition() - context2.current.curPos;
                int offset = 0;
                switch (context2.current.tabAttributes.getAlignment()) {
                    case 'c':
                        offset = end - lineWidth/2;
                        break;
                    case 'r':
                        offset = end - lineWidth;
                        break;
                    case '#':
                        int width = lineWidth;
                        // find last period and go there.
                        {
                            // A decimal tab aligns on the last period in this line's text. Without
                            // a period, the whole line width is used, as for a right tab.
                            String rest = fullText.substring(segStart, segStart + buffer);
                            int period = rest.lastIndexOf('.');
                            if (period != -1)
                                width = layout.measureWidth(segStart, segStart + period);

                            offset = end - width;
                            break;
                        }
                }
                // An offset of 0 or less means the text already reaches the stop, so no space is
                // inserted.
                if (offset > 0) {
                    context2.current.tabElement.setTabWidth(offset);
                    context2.current.headLine.setWidth(offset + context2.current.headLine.getWidth());
                    context2.current.curPos += offset;
                    context2.current.tabIndex = offset;
                }
                // a right tab stays in effect; any other tab is done.
                if (context2.current.tabAttributes.getAlignment() != 'r') {
                    context2.current.tabAttributes = null;
                    context2.current.tabElement = null;
                }
            }

            int lim = segStart + buffer;
            if (buffer > 0) {
                int si = 0;
                // The test uses '<', so spans ending exactly at segStart are kept. Style elements
                // sitting at a line boundary are therefore inserted on the line that starts there.
                while (spans.get(si).start + spans.get(si).length < segStart)
                    si++;
                while (segStart < lim) {
                    Span span = spans.get(si++);

                    // The same style span can be reached again on the next line when it sits at
                    // the boundary. The emitted flag keeps it from being inserted twice.
                    if (span.length == 0) {
                        // a style element - keep as-is; it sets the style of the text after it.
                    	if (span.element instanceof ElementChar)
                        	fragmentStyle = (ElementChar)span.element;
                    	if (!span.emitted)
                    	{
                            tableIter.insert(span.element);
                            span.emitted = true;
                    	}
                        continue;
                    }

                    // A text span fully used by earlier lines ends at segStart and is passed over.
                    if (span.start + span.length <= segStart)
                        continue;

                    // A text span that runs past the line end is cut at lim. The rest is placed on
                    // later lines.
                    int lim2 = Math.min(span.start + span.length, lim);
                    String piece;
                    ElementDisplay e;

                    // any glyph going up or down has to move the whole line.
                    int yShift = fragmentStyle.getBaselineOffset(fragmentStyle.getScript());
                    boolean jusitified = false;
                    if (span.element instanceof ElementText) {
	                    piece = fullText.substring(segStart, lim2);
	                    // the last piece of a justified line ends in U+00AD; its width is replaced
	                    // by the justification spacing below.
	                    if (line.isJustified() && lim2 == lim) {
	                        piece += '\u00AD';
	                        jusitified = true;
	                    }
	                    // need to shift line up for subscript and down for superscript.
	                    if (yShift > 0)
	                    {
	                        // For a raised glyph, the line's top boundary grows by the half-size
	                        // ascent plus the shift. A lowered glyph instead grows the line's
	                        // descent.
	                        int lineSplit = (int)(context.getMetrics().measure(piece, fontNameOf(fragmentStyle), fontSizeOf(fragmentStyle) / 2.0F, 0).getAscent() * 20 + yShift);
	                        LinePositioner.shiftLineBoundary(iter, iterIndex, tableIter.previousIndex(), context2.current.headLine, false, lineSplit);
	                    }
	                    else if (yShift < 0) {
	                        int lineSplit = (int)(context.getMetrics().measure(piece, fontNameOf(fragmentStyle), fontSizeOf(fragmentStyle) / 2.0F, 0).getDescent() * 20 - yShift);
	                        context2.current.headLine.setDescent(Math.max(context2.current.headLine.getDescent(), lineSplit));
	                    }
	
	                    // The original element is kept only for the last piece of its span.
	                    // Earlier pieces become new ElementText elements, so the reference id
	                    // stays with the tail of the text.
	                    if (lim2 == span.start + span.length) {
	                        e = (ElementDisplay)span.element;
	                        if (!piece.equals(e.getDisplayType()))
                        		((ElementText)e).setText(piece);
	                    }
	                    else
	                        e = new ElementText(piece);
                    }
                    else {
	                    e = (ElementDisplay)span.element;
	                    // a soft hyphen at the end of the line is shown.
	                    if (lim2 == lim && e instanceof ElementSymbol)
	                    {
	                        ElementSymbol symbol = (ElementSymbol)e;
	                        switch (symbol.getKind())
	                        {
	                        case 1:
                                symbol.setEnabled(true);
	                        	break;
	                        }
	                    }
	                }
                    // a soft hyphen that is not at the end of the line takes no space.
                    int w;
                    // Only a soft hyphen that ends the line is drawn. Elsewhere it gets width 0.
                    if (lim2 != lim && e instanceof ElementSymbol && ((ElementSymbol)e).getKind() == 1)
                        w = 0;
                    else
                        w = layout.measureWidth(segStart, lim2);
                    if (jusitified)
                    	// we added the hyphen, add back in just the spacing.
                    	w += (int)((line.getSpacing() - line.getWidth()) * 20);
                    e.setWidth(w);
                    e.setX(context2.current.curPos);
                    // Y is the baseline: the line top plus the line's largest ascent, less any
                    // script shift below.
                    e.setY(context2.current.sectionX + context2.current.headLine.getMaxAscent());
                    e.setHeight(endPos);
                    if (yShift != 0)
                        e.setY(e.getY() - yShift);
                    tableIter.insert(e);
                    context2.current.curPos += w;
                    segStart = lim2;
                }
                // sectionY records the bottom of this line, using the larger of the ascent and the
                // natural height.
                context2.current.sectionY = context2.current.sectionX + totalHeight;
            }

            // stopped by a shape with text left: continue on this line after it.
            if (autoBroken && segStart < layout.getLength())
            {
                if (buffer > 0)
                    context2.current.setBreakType(LayoutCursor.BreakType.CAN_BREAK);
                continue;
            }

            // Deal with shapes on this line. Happens even if no text on the line.
            for (Iterator iterator3 = pendingBlocks.iterator(); iterator3.hasNext(); )
            {
                ElementBlock block = (ElementBlock)iterator3.next();
                // Pending inline blocks sit on the baseline, raised by their end index.
                block.setY(context2.current.sectionX + context2.current.headLine.getMaxAscent() - block.getEndIndex());
            }

            if (segStart < layout.getLength()) {
                // start a new line.
                context2.current.headLine = new ElementEoln(2);
                context2.current.tailPara.setLineCount(context2.current.tailPara.getLineCount() + 1);
                tableIter.insert(context2.current.headLine);
                updateLineStart(context2.current);

                context2.current.setBreakType(LayoutCursor.BreakType.EMPTY_LINE);

                context2.current.sectionX += totalHeight;

                // get the exact position of the next line.
                context2.current.copyFrom(context2.canFit(pendingCount));

                // proportional line spacing (240 = single).
                SpacingProperty nextSprop = context2.current.tailPara.getProps().getSpacing();
                if (nextSprop.getLineRule() == 0 && nextSprop.getLineSpacing() != null) {
                    // Proportional spacing, where 240 means single spacing. For example, a line
                    // height of 240 at spacing 360 adds 240 * 360 / 240 - 240 = 120.
                    int extra = lineHeight * Math.abs(context2.current.tailPara.getProps().getSpacing().getLineSpacing()) / 240 - lineHeight;
                    context2.current.sectionX += extra;
                    context2.current.headLine.setExtraSpacing(extra);
                }
                pendingBlocks.clear();
                continue;
            }

            // Whether the next run may break here depends on the last character of all the text,
            // not of this line.
            context2.current.setBreakType(StringUtils2.isBreakChar(fullText.charAt(fullText.length() - 1)) ? LayoutCursor.BreakType.CAN_BREAK : LayoutCursor.BreakType.NOT_BREAK);
        }

        // insert any elements not yet put back into the body.
        for (Span span: spans)
            if (span.start >= layout.getIndex() && !span.emitted)
                tableIter.insert(span.element);

        // move the iter over the last element for this run.
        AssertException._assert(tableIter.hasNext());
        // This leaves the iterator past everything inserted, ready for the element after the runs.
        tableIter.advance();
    }

    /**
     * Font name of an ElementChar, resolved for measuring.
     */
    public String fontNameOf(ElementChar ec)
    {
        return resolveFontName(ec.getFontName());
    }

    /**
     * Resolves a declared face name to the name used for measuring. If that font is not
     * available, the font's family name is used when it has one.
     */
    public String resolveFontName(String fontName)
    {
        // If there is a report, its adjusted name wins. Otherwise the header's resolved name is
        // used. In both cases, the family name is used when metrics lack the font and the header
        // describes it.
        FontAttributes fa = context.getHeader().getFont(fontName);
        if (context.getReport() != null)
        {
            fontName = context.getReport().adjustFontName(context.getHeader(), fontName);
            fa = context.getHeader().getFont(fontName);
        }
        else if (fa != null)
        	fontName = fa.getResolvedName();
        
        if (!context.getMetrics().hasFont(fontName).booleanValue() && fa != null)
        {
        	String fn2 = fa.getFamilyName();
        	if (!StringUtils.isEmpty(fn2))
        		fontName = fn2;
        }
        return fontName;
    }

    private int fontStyleOf(ElementChar ec)
    {
        FontAttributes fa = context.getHeader().getFont(fontNameOf(ec));
        if (fa != null)
            return fa.getFamily();

        // font not in the header, try the font for the char's script.
        fa = context.getHeader().getFont(ec.getScriptFontName(ec.getScript()));
        if (fa != null)
            return fa.getFamily();


        // only gets here if neither font is found.
        Diagnostics.trap();
        return 4;
    }

    private int fontSizeOf(ElementChar ec)
    {
    	int siz = ec.getFontSize();
        if (context.getReport() != null)
        	siz = context.getReport().adjustFontSize(siz);
        return siz;
    }

    /**
     * Sets the cursor's current position to the start of the line, including the indent of
     * the paragraph or of its list level.
     */
    private void updateLineStart(LayoutCursor cursor)
    {
        // With no paragraph, the line starts at startPos with no indent.
        if (cursor.tailPara == null)
        {
            cursor.curPos = cursor.startPos;
            return;
        }
        if (!cursor.tailPara.getProps().isListItem())
            cursor.curPos = cursor.startPos + cursor.tailPara.getProps().getIndent().getLeft();
        else if (cursor.tailPara.getProps().getIndent().getLeft() != null)
            cursor.curPos = cursor.startPos + cursor.tailPara.getProps().getIndent().getLeft();
        else
        {
            ParaSubList psl = context.getHeader().getParaSubList(cursor.tailPara.getProps().getListStyle().getListId(), cursor.tailPara.getProps().getListLevel());
            cursor.curPos = cursor.startPos + psl.getIndent().getLeft();
        }
    }

    /**
     * Shift the visible elements leftwards, from the end of the body back, until a line or
     * a tab is reached.
     *
     * @param add amount to shift by.
     * @return true if a line or tab was reached.
     */
    private boolean shiftPositions(ListBody body, int add, Map<Integer, Element> moved) {
        // The body is walked from its end back toward the line start. Nested bodies are walked the
        // same way. Reaching a line or tab ends the whole shift.
        ListIterator ci = body.listIterator(body.size());
        while (ci.hasPrevious()) {
            Element ctl = (Element) ci.previous();
            Integer key = ctl.getReferenceId();
            if (moved.containsKey(key))
                continue;
            moved.put(key, ctl);
            if (ctl instanceof ElementPosition)
                ((ElementPosition) ctl).setX(((ElementPosition) ctl).getX() - add);
            else if (ctl instanceof IElementBody && shiftPositions(((IElementBody)ctl).getListBody(), add, moved))
                return true;
            else if (ctl instanceof ElementLine) {
                return true;
            }
            else if (ctl instanceof ElementTab)
            {
                Diagnostics.trap();
                ((ElementTab)ctl).setTabWidth(((ElementTab)ctl).getTabWidth() - add);
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out a tab. A left tab whose stop is past the end of the line is clipped at the
     * end of the line, or, if it is the last element, moved to the next line.
     *
     * @param oldTab the original tab.
     * @param overflow amount the tab start is moved back from the current position.
     * @throws IOException
     * @throws OutputLimitationException
     */
    void layoutTab(DocIterator iter, LayoutContext2 context2, ElementTab oldTab, int overflow)
            throws IOException, OutputLimitationException {
        // This is a copy taken before oldTab is changed, used if the tab has to be laid out again
        // on the next line.
        ElementTab tab = new ElementTab(oldTab);
        // after a tab that is not left aligned, continue no earlier than its stop.
        if (context2.current.tabElement != null && context2.current.tabElement.getTabAttributes().getAlignment() != 'l')
            context2.current.curPos = Math.max(context2.current.curPos, context2.current.tabElement.getTabAttributes().getPosition() + context2.current.startPos);

        context2.current.tabElement = oldTab;

        if (!context2.current.tabElement.isRelative()) {
            TabsProperty tabs = context2.current.headPara.getProps().getTabs();
            context2.current.tabAttributes = tabs.findTabStop(context2.current.curPos - context2.current.startPos);
            // '&&' binds tighter than '||'. A missing stop, or a cursor before the left indent
            // with the indent before the stop, lets the indent act as the stop, or falls back to a
            // default stop.
            if (context2.current.tabAttributes == null || context2.current.curPos < context2.current.startPos + context2.current.headPara.getProps().getIndent().getLeft()
                    && context2.current.headPara.getProps().getIndent().getLeft() < context2.current.tabAttributes.getPosition()) {
                if (context2.current.curPos < context2.current.startPos + context2.current.headPara.getProps().getIndent().getLeft()
                        && (context2.current.tabAttributes == null || context2.current.tailPara.getProps().getIndent().getLeft() < context2.current.tabAttributes.getPosition())) {
                    context2.current.tabAttributes = new TabAttributes(context2.current.headPara.getProps().getIndent().getLeft());
                } else {
                    Diagnostics.trapIf(context2.current.tabAttributes != null);
                    context2.current.tabAttributes = tabs.findDefaultTabStop(context2.current.curPos - context2.current.startPos);
                }
            }
            context2.current.tabElement.setTabAttributes(context2.current.tabAttributes);
        } else {
            Diagnostics.trap();
            Diagnostics.trapIf(context2.current.tabElement.getRelativeTo() == 'i');

            boolean fdefaults = context2.current.headLine instanceof ElementPara;
            int start = 0;
            if (context2.current.tabElement.getRelativeTo() != 'm') {
                if (fdefaults)
                    start = context2.current.tailPara.getProps().getFirstLineStart();
                else
                    start = context2.current.tailPara.getProps().getLineStart();
                start -= context2.section.getColumnStart(context.getFieldData().getCurrentColumn());
            }
            ElementCell cell = (ElementCell) oldTab.getParentOfType(2);
            int width = 0;
            if (cell == null)
                width = context2.current.tailPara.getAvailableWidth(context2.section, 0, null, null, null, fdefaults);
            else {
                ElementRow row = cell.getRow();
                ElementTable table = row.getTable();

                width = context2.current.tailPara.getAvailableWidth(context2.section, cell.getColumnIndex(), table, row, cell, fdefaults);
            }

            if (context2.current.tabAttributes == null && context2.current.tabElement != null)
                context2.current.tabAttributes = context2.current.tabElement.getTabAttributes();

            if (context2.current.tabAttributes == null) {
                Diagnostics.trap();
                context2.current.tabAttributes = new TabAttributes();
            }

            int ts = 0;
            switch (context2.current.tabAttributes.getAlignment()) {
                case 'r': {
                    Diagnostics.trap();
                    ts = width;
                    break;
                }
                case 'c': {
                    Diagnostics.trap();
                    ts = (width - start) / 2;
                    break;
                }
                case '#': {
                    Diagnostics.trap();
                    ts = start;
                    break;
                }
                case 'l': {
                    Diagnostics.trap();
                    ts = start;
                    break;
                }
                default: {
                    Diagnostics.trap();
                    ts = start;
                    break;
                }
            }
            context2.current.tabAttributes = new TabAttributes(ts, context2.current.tabAttributes.getAlignment(), context2.current.tabAttributes.getLeader());
            context2.current.tabElement.setTabAttributes(context2.current.tabAttributes);
            Diagnostics.trap();
        }

        // the tab starts at the current position.
        context2.current.tabElement.setTabStart(Math.max(0, context2.current.curPos - overflow));

        // the stop position is past the end of the line.
        if (context2.current.tabAttributes.getAlignment() == 'l'
                && context2.current.startPos + context2.current.tabAttributes.getPosition() > context2.current.endPos) {
            if (overflow != 0)
            {
                Diagnostics.trap();
                // On a retry with overflow, the start is set one unit before the line's end,
                // relative to startPos.
                context2.current.tabElement.setTabStart(context2.current.endPos - context2.current.startPos - 1);
            }
            // not the last element: clip the tab at the end of the line.
            else if (context2.current.tabElement.getNext() != null)
            {
                context2.current.tabElement.setTabWidth(context2.current.endPos - context2.current.tabElement.getTabStart());
                context2.current.tabIndex = 0;
                context2.current.curPos = context2.current.endPos;
                context2.current.setBreakType(LayoutCursor.BreakType.CAN_BREAK);
                return;
            }
            else {
                Diagnostics.trap();
                // add is greater than 0 here because the stop lies past endPos. The retry
                // therefore runs with a non-zero overflow and does not recurse again.
                int add = context2.current.startPos + context2.current.tabAttributes.getPosition() - context2.current.endPos;
                // the tab does not fit, so it begins the next line.
                updateLineStart(context2.current);
                context2.current.setBreakType(LayoutCursor.BreakType.EMPTY_LINE);
                context2.current.sectionX += context2.current.headLine.getTotalHeight();
                context2.current.curPos = context2.current.startPos + context2.current.headPara.getProps().getIndent().getLeft();
                context2.current.copyFrom(context2.canFit(iter.pendingLength()));
                context2.current.tabElement = null;
                layoutTab(iter, context2, tab, add);
                return;
            }
        }

        context2.current.tabIndex = 0;

        // The width runs from the tab start to the stop, both measured from startPos.
        context2.current.tabElement.setTabWidth((context2.current.startPos + context2.current.tabAttributes.getPosition()) - context2.current.tabElement.getTabStart());
        // for a left tab the current position is the end of the tab.
        if (context2.current.tabAttributes.getAlignment() == 'l')
            context2.current.curPos = context2.current.tabElement.getTabStart() + context2.current.tabElement.getTabWidth();
        context2.current.setBreakType(LayoutCursor.BreakType.CAN_BREAK);
    }
}
