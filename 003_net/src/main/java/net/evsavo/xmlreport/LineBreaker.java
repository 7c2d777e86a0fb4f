package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.iText.HyphenationHelper;
import net.evsavo.util.TextUtil;

/**
 * Does line breaking.
 */
public abstract class LineBreaker
	{
	/** Data to break. */
	protected ArrayList items;
	/** Position of next char to output. */
	protected int position;
	/** Name font to use. */
	protected String name;
	/** Text to break. */
	protected String text;
	/** End of text to process. */
	protected int end;
	/** Width of each char (in points). */
	protected float[] widths;

	public abstract void setItems(ArrayList items);

	/**
	 * Get the name of the font currently being used.
	 *
	 * @return the name of the font currently being used.
	 */
	public String getName()
		{
		return name;
		}

	/**
	 * Get the current position in the text.
	 *
	 * @return the current position in the text.
	 */
	public int getPosition()
		{
		return position;
		}

	/**
	 * Get the end of the text to do line breaks for.
	 *
	 * @return the end of the text to do line breaks for.
	 */
	public int getEnd()
		{
		return end;
		}

	/**
	 * Measure the text. This must be called before you access the end/position or try to call breakLine or measureWidth.
	 */
	protected abstract void measure() throws IOException, OutputLimitationException;

	/**
	 * Measure the format.
	 *
	 * @param style the style to update.
	 * @return the width of a hyphen in this format.
	 */
	protected abstract float measureFormat(BoxStyle style, ValueTypes.Format format) throws IOException, OutputLimitationException;

	/**
	 * Break the next line. Breaks at word boundaries or at allowed hyphenation points.
	 * position will be set to point just after the break for next call.
	 *
	 * @param maxWidth     the maximum width of the line (in twips).
	 * @param emptyIfNoFit false to return 'if can't fit one word, return it' or 'true if can't fit one word, return an empty string'. Normally false.
	 * @param hyphenate    true to hyphenate if allowed.
	 * @return A BoxStyle describing the line.
	 */
	public BoxStyle breakLine(int maxWidth, boolean emptyIfNoFit, boolean hyphenate) throws IOException, OutputLimitationException
		{
	    // maxWidth is in twips, the char widths are in points.
		measure();
		// Twips to points, 20 twips per point, e.g. 7200 twips gives 360 points.
		float maxWidth2 = (float) (((float) maxWidth) / 20.0);
		int lastWordEnd = position;// last position we had a word end
		int firstItem = position;
		float width = 0;
		BoxStyle style = new BoxStyle();			// our current position
		BoxStyle retStyle = null;		// line we will return
		// we always need to do a break, but ensure at least one character is on the line
		boolean newWord = true;
		int wordStart = position;
		int[] hyphens = new int[0];
		float hyphenWidth = 0;
		// Each call replays items from the start, so the style and locale in effect at position
		// are rebuilt before measuring.
		int itemStart = 0;				// next index in text
		int itemIdx = 0;
		Locale locale = Locale.getDefault();
		while (position < end)
			{

            // consume formats and adjust text (if any)
            while (itemStart <= position && itemIdx < items.size())
                {
                // A format applies to the text items after it. itemStart accumulates text lengths,
                // so items are consumed until the one covering position.
                ValueTypes.Base item = (ValueTypes.Base) items.get(itemIdx++);
                if (item instanceof ValueTypes.Format)
                    {
                    ValueTypes.Format form = (ValueTypes.Format) item;
                    locale = form.getLocale();
                    hyphenWidth = measureFormat(style, form);
                    }
                else
                    {
                    ValueTypes.Text text = (ValueTypes.Text) item;
                    itemStart += text.getText().length();
                    }
                }

            // The current character's width is included before the overflow test.
            width += widths[position];
			char ch = text.charAt(position);
		    // could be a wider style and thereby make us overflow
			if (width > maxWidth2 && (emptyIfNoFit || position > firstItem) && !Character.isSpaceChar(ch))
				break;

			if (hyphenate && newWord && Character.isLetter(ch))
				{
				// Words are bounded only by spaces. Hyphen offsets are relative to wordStart.
				wordStart = text.lastIndexOf(' ', position) + 1;
				int wordEnd = text.indexOf(' ', wordStart);
				if (wordEnd == -1)
					wordEnd = end;
				hyphens = HyphenationHelper.hyphenationPoints(locale, text.substring(wordStart, wordEnd));
				newWord = false;
				}

			// the width is stored in the opacity field of BoxStyle.
			style.setOpacity(width);
			
			// since the new style is based on the last style, we have to show how to 
			// unroll the style change. 
			style.setLevel(style.getLevel() + 1);

			++position;
			// A wide character is a break point after itself. Only a space starts a new word for
			// hyphenation.
			if (TextUtil.isWideChar(ch))
				{
				// on a word boundary, remember the current style as the line to return
				lastWordEnd = position;
				if (retStyle == null)
					retStyle = new BoxStyle(style);
				else
					retStyle.copyFrom(style);
				newWord = ch == ' ';
				continue;
				}
			
			if (hyphenate)
				for (int l: hyphens)
					if (wordStart + l == position)
						{
						// A hyphenation point is used only if the line plus the hyphen still fits.
						// The bottom margin then carries that total width.
						if (width + hyphenWidth <= maxWidth2)
                            {
                            lastWordEnd = position;
                            if (retStyle == null)
                                retStyle = new BoxStyle(style);
                            else
                                retStyle.copyFrom(style);
                            retStyle.setEnabled(true);
                            retStyle.setBottomMargin(retStyle.getOpacity() + hyphenWidth);
                            }
                        break;
						}
			}

		// All remaining text fits, so the whole style is the line.
		if (position == end)	// we made it!
			{
			lastWordEnd = position;
			retStyle = style;
			}
		
		if (retStyle == null)
			{
			if (emptyIfNoFit)
				{
				// nothing 
				retStyle = new BoxStyle();
				// Nothing is consumed, so the next call starts at the same character.
				position = firstItem;		// put the position back to the start
				}
			else
				// no word break found - just return everything!
				retStyle = style;
			}
		else
			position = lastWordEnd;

		return retStyle;
		}
	
	/** 
	 * Measure this range of entries and return the width. Does NOT advance the position pointer.
	 * @param start	Start point to measure, inclusive. 
	 * @param stop	Stop point to measure, exclusive. 
	 * @return the width of the text (in twips).
	 */
	public int measureWidth(int start, int stop) throws IOException, OutputLimitationException
		{
		// Returns before measure(), so an empty range never triggers measuring.
		if (start == stop)
			return 0;
		
		measure();
		float sum = 0;
		for (int i = start; i < stop; i++)
			sum += widths[i];
		// Points back to twips, truncated, e.g. 12.34 points gives 246 twips.
		return (int) (sum * 20.0);
		}
	}
