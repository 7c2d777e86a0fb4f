package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pdf.Hyphenator;
import net.evsavo.util.StringUtil;

/**
 * A function for measuring text.
 */
public abstract class LineBreaker {

    public abstract void setItems(ArrayList<TextRuns.TextRunItem> items);

    protected ArrayList<TextRuns.TextRunItem> items;

    /**
     * The font for the entire range.
     */
    protected String fontName;

    public String getFontName() {
        return fontName;
    }

    /**
     * The entire string we measure.
     */
    protected String text;

    public int getPosition() {
        return position;
    }

    /**
     * The next character we should start the next breakLine at.
     */
    protected int position;


    public int getLength() {
        return length;
    }

    /**
     * The length of the string.
     */
    protected int length;

    /**
     * The widths of each character.
     */
    protected float[] charWidths;

    protected abstract void prepare() throws IOException, OutputLimitationException;

    protected abstract float measureRun(TextMetrics rtn, TextRuns.FontFormatItem formatOn) throws IOException, OutputLimitationException;

    /**
     * Breaks the text into lines.
     *
     * @param twips     The max length to limit the lines (in twips).
     * @param noCharOk  True if the line may hold no character when the first one does not fit.
     * @param hyphenate True to break words with hyphens as needed.
     * @return The line that was split.
     */
    public TextMetrics breakLine(int twips, boolean noCharOk, boolean hyphenate) throws IOException, OutputLimitationException {
        // prepare() must fill text, length and charWidths before any width is read below.
        prepare();
        // twips / 20 = points
        float maxWidth = twips / 20f;
        int splitPosition = position;  // position is the character after the last one split. it could be mid-word.
        int startPosition = position;
        float currentWidth = 0;
        TextMetrics tblAll = new TextMetrics();
        TextMetrics rtn = null;

        float widDash = 0;
        int offsetEndFormatOn = 0;
        int indexAfterTextAfterFormat = 0;
        Locale locale = Locale.getDefault();

        while (position < length) {
            TextRuns.FontFormatItem formatOn = null;
            // Consumes items until the text items read so far cover position; the last format item
            // passed is the one that applies, and its measureRun result is used below as the
            // hyphen width.
            while ((offsetEndFormatOn <= position) && (indexAfterTextAfterFormat < items.size())) {
                TextRuns.TextRunItem item = items.get(indexAfterTextAfterFormat++);
                if (item instanceof TextRuns.FontFormatItem) {
                    formatOn = (TextRuns.FontFormatItem) item;
                } else {
                    offsetEndFormatOn += ((TextRuns.TextItem) item).getText().length();
                }
            }
            if (null != formatOn) {
                locale = formatOn.getLocale();
                widDash = measureRun(tblAll, formatOn);
            }

            currentWidth += charWidths[position];
            char chOn = text.charAt(position);
            // A line overflows only on a non-space character, so spaces may hang past maxWidth;
            // unless noCharOk, the first character is always taken even when it alone is too wide.
            if ((currentWidth > maxWidth) && (noCharOk || (position > startPosition)) && (! Character.isSpaceChar(chOn)))
                // the line is full
                break;
            tblAll.setWidth(currentWidth);
            tblAll.setCharCount(tblAll.getCharCount() + 1);
            position++;

            // After each character StringUtil.isWideChar accepts, the line may end here; rtn
            // snapshots the metrics up to and including it.
            if (StringUtil.isWideChar(chOn)) {
                splitPosition = position;
                if (null == rtn) {
                    rtn = new TextMetrics(tblAll);
                } else {
                    rtn.set(tblAll);
                }
            }

        }
        // Everything up to the end of text fit, so the whole remainder is this line.
        if (position == length) {
            splitPosition = position;
            rtn = tblAll;
        } else if (hyphenate && (null != rtn)) {
            // end of string did not fit - check for hyphen
            int hyphenWordStart = text.lastIndexOf(' ', position) + 1;
            int wordEnd = text.indexOf(' ', hyphenWordStart);
            if (wordEnd == -1)
                wordEnd = length;
            int[] hyphenOffsets = Hyphenator.getHyphenOffsets(locale, text.substring(hyphenWordStart, wordEnd));

            // Offsets are tried from last to first, so the longest word prefix that fits together
            // with its hyphen wins.
            for (int i = hyphenOffsets.length - 1; i >= 0; i--) {
                int hyphenOffset = hyphenOffsets[i];
                if ((splitPosition + hyphenOffset) <= position) {

                    // measure to hyphen offset
                    float fullWidth = rtn.getWidth() + widDash;
                    for (int pos = splitPosition; pos < (hyphenWordStart + hyphenOffset); pos++)
                        fullWidth += charWidths[pos];

                    if (fullWidth <= maxWidth) {
                        splitPosition += hyphenOffset;
                        rtn.setWidth(fullWidth);
                        rtn.setCharCount(rtn.getCharCount() + hyphenOffset);
                        rtn.setHyphenated(true);
                        rtn.setWidthWithHyphen(fullWidth);
                        break;
                    }
                }
            }

        }


        // No break point was found: with noCharOk the line is empty and position goes back;
        // otherwise all characters measured are returned even though they overflow.
        if (null == rtn) {
            if (noCharOk) {
                position = startPosition;
                rtn = new TextMetrics();
            } else {
                rtn = tblAll;
            }
        } else {
            // Characters after the split are measured again on the next call.
            position = splitPosition;
        }

        return rtn;
    }

    /**
     * Measures the text.
     *
     * @param start     The index of the first character to measure.
     * @param end       The index just past the last character to measure.
     * @return The length of the text measured, in twips (one twip is one 20th of a point)
     */
    public int measureTwips(int start, int end) throws IOException, OutputLimitationException {

        // An empty range returns 0 without calling prepare().
        if (start == end)
            return 0;

        prepare();

        float currentWidth = 0;
        for (int posOn = start; posOn < end;posOn++)
            currentWidth += charWidths[posOn];

        // Points to twips, truncated: 10.57 points give 211 twips.
        return (int) (currentWidth * 20.0);
    }


}
