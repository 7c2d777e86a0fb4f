/*
 * Tracks footnotes whose references land in the current area and places them as one block stacked
 * up from the area limit; it also handles two break kinds and a trailing PDF element. addFootnote
 * measures each referenced footnote and accepts it only if the area can still hold the body plus
 * all pending footnotes. The running total is kept in footnoteHeight and the area's extraOffset.
 * flushFootnotes later gathers the pending footnotes whose references appear in the laid-out
 * content, builds an ElementFootnoteBlock from them and inserts it into the top-level body, then
 * clearPending resets the list and height.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.DocIterator;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;

class FootnoteLayout
{
    private LayoutContext context;
    private int footnoteHeight;
    private ArrayList<FootnoteEntry> pending;

    public FootnoteLayout(LayoutContext model)
    {
        context = model;
        footnoteHeight = 0;
        pending = new ArrayList<FootnoteEntry>();
    }

    public void handleBreak(DocIterator source, LayoutCursor position, ElementBreak element) throws IOException, OutputLimitationException
    {
        // Only break types 1 and 6 are handled; any other type is reported and left untouched.
        if (element.getBreakType() != 1 && element.getBreakType() != 6)
        {
            Diagnostics.reportUnexpected();

            return;
        }

        if (element.getBreakType() == 6)
            position.wasBroken = true;

        switch (element.getBreakType())
        {
            case 1:
            {
                if (context.getDepth() != -1)
                    Diagnostics.reportUnexpected();
                else
                {
                    element.setStatus((byte) 1);

                    TableIterator iterator = source.currentIterator();

                    // When the body is a char followed by a type-2 break and this break is the
                    // third element, the type-2 break takes this break's settings and this break
                    // is removed from the body.
                    if (iterator.previousIndex() == 2 && iterator.getBody().first() instanceof ElementChar &&
                            iterator.getBody().get(1) instanceof ElementBreak)
                    {
                        Diagnostics.reportUnexpected();

                        ElementBreak recent = (ElementBreak)iterator.getBody().get(1);

                        if (recent.getBreakType() == 2)
                        {
                            Diagnostics.reportUnexpected();
                            recent.copyFrom(element);
                            iterator.remove();
                        }
                    }
                }

                break;
            }

            case 6:
            {
                Diagnostics.checkCondition(position.columnWidths == null);

                // Records the current section y for this line when column widths exist.
                if (position.columnWidths != null)
                    position.columnWidths[position.lineIndex] = position.sectionY;

                element.setStatus((byte) 1);

                if (source.getRecentElement(0) instanceof ElementBreak)
                {
                    ElementBreak recent = (ElementBreak)source.getRecentElement(0);

                    if (recent.getBreakType() == 5)
                    {
                        Diagnostics.reportUnexpected();
                        recent.copyFrom(element);
                    }
                }

                break;
            }
        }
    }

    public void configureArea(LayoutContext2 state)
    {
        state.current.fitsWidth = true;
        state.current.curPos = state.current.startPos = state.section.startOffset(context.getFieldData().getFieldCount());
        state.current.endPos = state.section.getBounds().getValue() - state.section.endOffset(context.getFieldData().getFieldCount());
        state.current.sectionX = 0;
        state.current.limit = state.currentSection.getPageLimit().getValue();
    }

    public boolean addFootnote(DocIterator source, LayoutContext2 state, ElementFootnoteReference element)
    {
        ArrayList<FootnoteEntry> found = new ArrayList<FootnoteEntry>();
        int working = 0;

        // The first footnote of an area also brings a copy, made with mode 3, of the footnote that
        // the section's footnote table names for this header, measured with it.
        if (pending.size() == 0)
        {
            int footnoteId = state.section.getFootnoteTable().findFootnoteId(context.getHeader());
            ElementFootnote item = context.getHeader().findFootnoteById(footnoteId);
            ElementFootnote item1 = new ElementFootnote(item, 3);
            RectangleInt result = item1.getBody().computeBounds(null, 0, false);

            working += result.height;
            found.add(new FootnoteEntry(item1, result.height));
        }

        ElementFootnote item = context.getHeader().findFootnoteById(element.getFootnoteId());
        RectangleInt result = item.getBody().computeBounds(null, 0, false);

        working += result.height;
        found.add(new FootnoteEntry(item, result.height));

        // All or nothing: on failure nothing from found is kept. Example: with pending empty, an
        // extra footnote 12 high and a referenced one 30 high give working 42, so the check is
        // pendingLength + 0 + 42.
        if (!state.canFit(source.pendingLength() + footnoteHeight + working))
            return false;

        pending.addAll(found);
        footnoteHeight += working;
        state.extraOffset = footnoteHeight;

        return true;
    }

    public boolean handlePdf(DocIterator source, LayoutContext2 actual, ElementPdf element) throws IOException, OutputLimitationException, TagException
    {
        // A PDF element must be the last in its source; otherwise the tag fails with code 15.
        if (!source.isAtEnd())
            throw new TagException(15, element.toString(), element.getTag());

        element.setStatus((byte) 1);

        // Returns true after adding a type-2 break when the current area no longer fits its width.
        if (!actual.current.fitsWidth)
        {
            source.addCurrent(new ElementBreak(2));

            return true;
        }

        return false;
    }

    public void clearPending()
    {
        pending.clear();
        footnoteHeight = 0;
    }

    public void flushFootnotes(DocIterator source, int level, LayoutCursor position, boolean entry)
    {
        if (pending.size() == 0)
            return;

        ArrayList<FootnoteEntry> matching = new ArrayList<FootnoteEntry>();

        // The first pending entry, the one accepted first, is always placed and restarts the
        // height total.
        matching.add(pending.get(0));

        FootnoteEntry match = pending.get(0);
        RectangleInt result = match.footnote.getBody().computeBounds(null, 0, false);

        footnoteHeight = result.height;
        pending.remove(0);

        // Scan the top-level body from the given level, stopping at the first break that is
        // neither type 6 nor type 5.
        DocIterator scan = new DocIterator(source.getIterator(0).getBody(), level, Integer.MAX_VALUE);

        while (scan.hasNext())
        {
            Element item = scan.nextElement();

            if (item instanceof ElementBreak)
            {
                ElementBreak by = (ElementBreak)item;

                if (by.getBreakType() != 6 && by.getBreakType() != 5)
                    break;
            }

            if (!(item instanceof ElementFootnoteReference))
                continue;

            ElementFootnoteReference reference = (ElementFootnoteReference)item;
            ElementFootnote footnote = context.getHeader().findFootnoteById(reference.getFootnoteId());

            // Each reference claims at most one pending entry with the same reference id.
            for (int i = 0; i < pending.size(); ++i)
            {
                match = pending.get(i);

                if (match.footnote.getReferenceId() != footnote.getReferenceId())
                    continue;

                matching.add(pending.get(i));
                result = pending.get(i).footnote.getBody().computeBounds(null, 0, false);
                footnoteHeight += result.height;
                pending.remove(i);

                break;
            }
        }

        // Nothing is inserted when no reference matched a pending footnote.
        if (matching.size() == 1)
            return;

        // Matched entries replace the list; unmatched ones are dropped here, and clearPending
        // empties the list afterwards.
        pending = matching;

        // Stack from the limit: with limit 1000 and heights 12 and 30, at starts at 958, the first
        // body shifts by -958 and the second by -970.
        int at = position.limit - footnoteHeight;
        ElementFootnoteBlock object = new ElementFootnoteBlock();

        for (FootnoteEntry segment : pending)
        {
            segment.footnote.getBody().shiftPositions(-at, false);
            object.getBody().addLinked(segment.footnote);
            at += segment.height;
        }

        if (entry)
            source.getIterator(0).insert(object);
        else
            source.getIterator(0).insertBefore(object);

        clearPending();
    }

    /**
     * Pairs a footnote with the height measured when it was accepted; that stored height drives
     * the stacking offsets in flushFootnotes.
     */
    private static class FootnoteEntry
    {
        ElementFootnote footnote;
        int height;

        private FootnoteEntry(ElementFootnote location, int value)
        {
            footnote = location;
            height = value;
        }
    }
}
