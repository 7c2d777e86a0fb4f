/*
 * Breaks text into lines by summing per-character widths against a limit given in twentieths, and
 * measures character ranges in the same units. Subclasses supply the fragments, prepare and
 * measureSegment. Both public measuring methods call prepare before reading widths, content or
 * length. index is the shared cursor: each breakLine call starts at it and leaves it at the first
 * character of the next line, so successive calls walk the text line by line.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pdf.Hyphenation;
import net.evsavo.util.StringUtils2;

public abstract class TextLayout2
{
    protected ArrayList<TextRunModel.Fragment> items;
    protected int index;
    protected String text;
    protected String content;
    protected int length;
    /**
     * Width of each character of content, indexed by character position, in the units the line
     * limit has after division by 20.
     */
    protected float[] widths;

    public abstract void setItems(ArrayList<TextRunModel.Fragment> items);

    public String getText()
    {
        return text;
    }

    public int getIndex()
    {
        return index;
    }

    public int getLength()
    {
        return length;
    }

    protected abstract void prepare() throws IOException, OutputLimitationException;

    protected abstract float measureSegment(LineState state, TextRunModel.CharFragment section) throws IOException, OutputLimitationException;

    public LineState breakLine(int max, boolean first, boolean hyphenate) throws IOException, OutputLimitationException
    {
        prepare();

        // max is in twentieths, so 2000 gives a limit of 100.0.
        float lineLimit = (float)((float)max / 20.0);

        int lastBreak = index;
        int lastOffset = index;
        float sum = 0.0f;
        LineState state = new LineState();
        LineState lastLine = null;
        float widthLimit = 0.0f;
        int position = 0;
        int itemIdx = 0;
        Locale locale = Locale.getDefault();

        while (index < length)
        {
            TextRunModel.CharFragment chars = null;

            // Consume fragments up to the current character: plain runs advance position by their
            // length, while the last char fragment reached supplies the locale and, through
            // measureSegment, widthLimit.
            while (position <= index && itemIdx < items.size())
            {
                TextRunModel.Fragment item = items.get(itemIdx++);

                if (item instanceof TextRunModel.CharFragment)
                    chars = (TextRunModel.CharFragment)item;
                else
                    position += ((TextRunModel.PlainTextRun)item).getText().length();
            }

            if (chars != null)
            {
                locale = chars.getLocale();
                widthLimit = measureSegment(state, chars);
            }

            sum += widths[index];
            char c = content.charAt(index);

            // Stop on the first character that overflows, with two exceptions: space characters
            // may hang past the limit, and a non-first line always keeps its first character so
            // every call makes progress. With limit 100 and widths of 30, the fourth character
            // reaches 120 and stops the line.
            if (sum > lineLimit && (first || index > lastOffset) && !Character.isSpaceChar(c))
                break;

            state.setWidth(sum);
            state.setSegments(state.getSegments() + 1);
            ++index;

            if (StringUtils2.isBreakChar(c))
            {
                // lastBreak points just after the break character; the snapshot keeps the width
                // and count up to there.
                lastBreak = index;

                if (lastLine == null)
                    lastLine = new LineState(state);
                else
                    lastLine.copyFrom(state);
            }
        }

        if (index == length)
        {
            lastLine = state;
            lastBreak = index;
        }
        else
        if (hyphenate && lastLine != null)
        {
            // try to fit part of the current word on the line at a hyphenation point
            int start = content.lastIndexOf(' ', index) + 1;
            int end = content.indexOf(' ', start);

            if (end == -1)
                end = length;

            int[] breaks = Hyphenation.hyphenate(locale, content.substring(start, end));

            // Walk hyphenation points from the last, so the longest word prefix that fits wins.
            // Only points after the last break and not past the overflow position count.
            for (int i = breaks.length - 1; i >= 0; --i)
            {
                int value = breaks[i];

                if (start + value > lastBreak && start + value <= index)
                {
                    float width = lastLine.getWidth() + widthLimit;

                    for (int j = lastBreak; j < start + value; ++j)
                        width += widths[j];

                    if (width <= lineLimit)
                    {
                        int added = start + value - lastBreak;
                        lastBreak = start + value;
                        lastLine.setWidth(width);
                        lastLine.setSegments(lastLine.getSegments() + added);
                        lastLine.setJustified(true);
                        lastLine.setSpacing(lastLine.getWidth() + widthLimit);

                        break;
                    }
                }
            }
        }

        // With no break opportunity seen, a first line rewinds to its start and returns an empty
        // state, while any other line keeps the characters that fit. Otherwise index rewinds to
        // the last break, so the rest goes to the next line.
        if (lastLine == null)
        {
            if (first)
            {
                index = lastOffset;
                lastLine = new LineState();
            }
            else
                lastLine = state;
        }
        else
            index = lastBreak;

        return lastLine;
    }

    /**
     * Returns the width of characters start to end-1 in twentieths, truncated, so 12.37 becomes 247.
     */
    public int measureWidth(int start, int end) throws IOException, OutputLimitationException
    {
        if (start == end)
            return 0;

        prepare();
        float result = 0.0f;

        for (int i = start; i < end; ++i)
            result += widths[i];

        return (int)(result * 20.0);
    }
}
