package net.evsavo.env.iText;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.FontInfo;
import net.evsavo.env.TraceException;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ReportCanvas;
import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ValueResolver;

import org.apache.log4j.Logger;

/**
 * This class handles the formatting functions for the report engine using iText.
 */
public class FormatEngineIText implements ValueResolver
{
/**
 * The Logger log.
 */
    private static Logger log = Logger.getLogger(FormatEngineIText.class);
/**
 * Maps font name in a template to another font name to use on a different system. The key is the case sensitive font name in the template, and the value is the case-sensitive font name to use in its place
 * on this system.
 * The report.properties entry "font.map" can have a semi-colon separated entry to map a font name in this format:
 * "font.map=GulimChe=Gulim;BatangChe=Batang"
 */
private static Map fontMap;

/**
 * Font names already registered, mapped to the PostScript name of the font used for them.
 */
private static Map fontNames = new HashMap();

/**
 * Parses "font.map" once per class load. Each entry is split at its first '=' and both sides are
 * trimmed, so "GulimChe = Gulim" maps "GulimChe" to "Gulim".
 */
static
{
    // look or a font mapping.
    String val = ReportLocale.getProperty("font.map");
    // With no property, fontMap stays null and mapFontName returns every name unchanged.
    if (val != null && val.length() > 0)
    {
        fontMap = new Hashtable();
        StringTokenizer st = new StringTokenizer(val, ";");
        while (st.hasMoreTokens())
        {
            String tok = st.nextToken();
            // An entry without '=' is skipped. A later entry with the same key replaces the
            // earlier one.
            int i = tok.indexOf('=');
            if (i < 0)
                continue;
            fontMap.put(tok.substring(0, i).trim(), tok.substring(i + 1).trim());
        }
    }
}

/**
 * Create the object used to measure and break a paragraph of text.
 *
 * @param text the text of the paragraph.
 * @return the paragraph formatter.
 */
public ReportCanvas findNode(String text)
{
    return new ParaFormatterIText(text);
}

/**
 * Measure the text in the given font.
 *
 * @param name The text to measure.
 * @param fontName Font name of low level object
 * @param fontSize size of font (in points) of low level object
 * @param fontStyle Font family code used when the font must be substituted.
 * @return the ascent, descent, leading, width and character count of the text.
 * @exception IOException thrown on I/O error.
 */
public TextMetrics resolveObject(String name, String fontName, float fontSize, int fontStyle) throws IOException
{
    BaseFont font = findFont(fontName, fontSize, fontStyle, 0);
    TextMetrics tm = new TextMetrics();

    // Absolute values are taken so descent and leading are stored as positive distances.
    tm.setAscent(Math.abs(font.getFontDescriptor(BaseFont.AWT_ASCENT, fontSize)));
    tm.setDescent(Math.abs(font.getFontDescriptor(BaseFont.AWT_DESCENT, fontSize)));
    tm.setLeading(Math.abs(font.getFontDescriptor(BaseFont.AWT_LEADING, fontSize)));
    tm.setWidth(font.getWidthPoint(name, fontSize));
    // The line count is set to the number of characters measured, not a number of lines.
    tm.setLines(name.length());
    return tm;
}

/**
 * Resolve the width of sample text in a font. This is mostly used with Asian languages.
 *
 * @param fontName The name of the font to resolve.
 * @param fontSize size of font in points.
 * @param fontStyle Font family code used when the font must be substituted.
 * @param val sample text.
 * @return the width of the trimmed sample text in points.
 * @exception IOException thrown on I/O error.
 */
public float resolveSize(String fontName, float fontSize, int fontStyle, String val) throws IOException
{
    BaseFont font = findFont(fontName, fontSize, fontStyle, 0);
    return font.getWidthPoint(val.trim(), fontSize);
}

/**
 * Find the font to use. If the font is not available, one of the base fonts is substituted.
 *
 * @param fontName font name.
 * @param fontSize size of font in points.
 * @param fontStyle font family of a substitute: 3=Courier, 4=Helvetica, 6=Times, 7=Symbol, else Helvetica.
 * @param effect font style: 0=normal, 1=bold, 2=italic, 3=bold italic.
 * @return font to be used.
 * @exception IOException thrown on I/O error.
 */
private BaseFont findFont(String fontName, float fontSize, int fontStyle, int effect) throws IOException
{
    // map the font name to another name.
    fontName = mapFontName(fontName);

    // The effect value is passed as the font style. A font the factory cannot resolve comes back
    // without a BaseFont and falls through to substitution.
    Font font = FontFactory.getFont(fontName, BaseFont.WINANSI, false, fontSize, effect);
    if (font != null)
    {
        BaseFont bf = font.getBaseFont();
        if (bf != null)
        {
            registerFont(fontName, bf);
            return bf;
        }
    }

    // The standard Courier and Helvetica faces use "Oblique" while Times uses "Italic". An effect
    // outside 0 to 3 leaves both suffixes empty.
    String style = "";
    String styleIta = "";
    switch (effect)
    {
        case 0:
            break;
        case 1:
            style = "-Bold";
            styleIta = "-Bold";
            break;
        case 2:
            style = "-Oblique";
            styleIta = "-Italic";
            break;
        case 3:
            style = "-BoldOblique";
            styleIta = "-BoldItalic";
            break;
    }

    // unknown font. Substitute
    String baseName = "Helvetica" + style;
    // For example, effect 3 with fontStyle 6 gives "Times-BoldItalic", and with fontStyle 3 gives
    // "Courier-BoldOblique". Symbol ignores the effect.
    switch (fontStyle)
    {
        case 3:
            baseName = "Courier" + style;
            break;
        case 4:
            baseName = "Helvetica" + style;
            break;
        case 6:
            if (styleIta.length() > 0)
                baseName = "Times" + styleIta;
            else
                baseName = "Times-Roman";
            break;
        case 7:
            baseName = "Symbol";
            break;
    }

    try
    {
        BaseFont bf = BaseFont.createFont(baseName, BaseFont.WINANSI, false);
        // The substitute is registered under the requested name, so the substitution warning is
        // logged only once per name.
        registerFont(fontName, bf);
        return bf;
    }
    catch (DocumentException e)
    {
        // Keeps the log entry and the console message together when several threads fail at once.
        synchronized (getClass())
        {
            String msg = ReportLocale.formatResource("error.itextAsian.$", System.getProperty("java.class.path"));
            log.fatal(msg, e);
            System.err.println(msg);
        }
        // Only the message of the DocumentException is carried into the IOException.
        throw new IOException(e.getMessage());
    }
}

/**
 * Map the font name from the template (fontName) to a font name to use on this system. The default
 * assumes the fonts are the same on this system as in the template. You can override this by
 * specifying a key=value pair on the report property "font.map" for each font name on the template
 * that isn't the same on this system, in this format: "&lt;fontname&gt;=&lt;mappedname&gt;", eg.
 * "font.map=GulimChe=Gulim;BatangChe=Batang".
 *
 * @param fontName font name in template.
 * @return equivalent font name on this system.
 */
@SuppressWarnings("unchecked")
public static String mapFontName(String fontName)
{
    // The lookup is exact and case-sensitive. Names with no entry pass through unchanged.
    if (fontMap == null)
        return fontName;
    String val = (String) fontMap.get(fontName);
    if (val != null)
        return val;
    return fontName;
}

/**
 * Each array is ordered by effect: 0 normal, 1 bold, 2 italic or oblique, 3 both.
 */
static String[] courierNames = {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",};
static String[] helveticaNames = {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",};
static String[] timesNames = {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic",};

public FormatEngineIText()
{
    // If iText is missing, the error is logged and printed, then rethrown so construction still
    // fails.
    try
    {
        ProcessPdf.loadFonts(1);
    }
    catch (NoClassDefFoundError ex)
    {
        // iText is not on the class path.
        synchronized (this)
        {
            String msg = ReportLocale.formatResource("error.itext", System.getProperty("java.class.path"));
            log.fatal(msg, ex);
            System.err.println(msg);
        }
        throw ex;
    }
}

/**
 * Register font name in case it is used. Logs a warning the first time a requested font name is
 * substituted by another font.
 *
 * @param name requested font name.
 * @param bf font used for it.
 */
private void registerFont(String name, BaseFont bf)
{
    // Each name is checked once, and the first font used for it is kept.
    if (fontNames.containsKey(name))
        return;
    fontNames.put(name, bf.getPostscriptFontName());
    if (name.equals(bf.getPostscriptFontName()))
        return;
    // Index 3 of each full-name entry is the name text. A match means the font is what was asked
    // for, so no warning is given.
    String[][] fulln = bf.getFullFontName();
    for (int ix = 0; ix < fulln.length; ix++)
    {
        if (fulln[ix][3].equals(name))
            return;
    }
    // A match on the family name is traced but not logged as a substitution.
    fulln = bf.getFamilyFontName();
    for (int ix = 0; ix < fulln.length; ix++)
    {
        if (fulln[ix][3].equals(name))
        {
            TraceException.trace();
            return;
        }
    }
    
    // The warning lists the PostScript name followed by each distinct full and family name, each
    // ending in ';'.
    Map dups = new HashMap();
    StringBuffer actual = new StringBuffer(bf.getPostscriptFontName() + ';');
    fulln = bf.getFullFontName();
    for (int ix = 0; ix < fulln.length; ix++)
    {
        if (!dups.containsKey(fulln[ix][3]))
        {
            dups.put(fulln[ix][3], "");
            actual.append(fulln[ix][3] + ';');
        }
    }
    fulln = bf.getFamilyFontName();
    for (int ix = 0; ix < fulln.length; ix++)
    {
        if (!dups.containsKey(fulln[ix][3]))
        {
            dups.put(fulln[ix][3], "");
            actual.append(fulln[ix][3] + ';');
        }
    }
    log.warn("The requested font '" + name + "' does not exist on this system. Substituting the font '" + actual + "'");
}

/**
 * Measures a paragraph of text and breaks it into lines.
 */
private class ParaFormatterIText implements ReportCanvas
{
/**
 * List of text chunks, each drawn in a single font.
 */
private LinkedList chunks = new LinkedList();

/**
 * The class used to hold font effects until we know what the font effect region is.
 */
private class TextChunk
{
    String fontName;
    float fontSize;
    int fontStyle;
    boolean underlined = false;
    boolean strikethrough = false;
    int start;
    int end;

    public TextChunk()
    {
    }

    /**
     * Copies every attribute, so both halves of a split chunk keep the same font and effects.
     */
    public TextChunk(TextChunk chunk)
    {
        fontName = chunk.fontName;
        fontSize = chunk.fontSize;
        fontStyle = chunk.fontStyle;
        underlined = chunk.underlined;
        strikethrough = chunk.strikethrough;
        start = chunk.start;
        end = chunk.end;
    }
}

/**
 * The text to output.
 */
private String text;

/**
 * The current pointer to where we are in the text.
 */
private int position;
/**
 * The length of text (chars.length).
 */
private int length;

/**
 * Chunks always cover [0, length) in order, with no gaps or overlaps. The first chunk has no font
 * name until drawText sets one.
 */
public ParaFormatterIText(String text)
{
    this.text = text;
    // start with a single chunk covering all of the text
    TextChunk chunk = new TextChunk();
    chunk.start = 0;
    chunk.end = length = text.length();
    chunks.add(chunk);
}

/**
 * Split any chunks at these points.
 *
 * @param startPos start of the region to split out.
 * @param endPos end of the region to split out.
 */
private void splitChunks(int startPos, int endPos)
{
    // Makes chunk boundaries fall exactly at startPos and endPos. For example, with one chunk
    // [0,10), splitting at (3,7) gives [0,3), [3,7) and [7,10).
    ListIterator iter = chunks.listIterator();
    while (iter.hasNext())
    {
        TextChunk chunk = (TextChunk)iter.next();
        if (chunk.start <= startPos && startPos < chunk.end)
        {
            if (chunk.start != startPos)
            {
                TextChunk newChunk = new TextChunk(chunk);
                chunk.end = startPos;
                newChunk.start = startPos;
                // The list is changed directly rather than through the iterator, so that iterator
                // must not be used again. The loop breaks at once.
                chunks.add(iter.nextIndex(), newChunk);
            }
            else if (chunk.end == endPos)
                return;
            break;
        }
    }
    // A fresh iterator is needed after the insertion above.
    iter = chunks.listIterator();
    while (iter.hasNext())
    {
        TextChunk chunk = (TextChunk)iter.next();
        if (chunk.start < endPos && endPos <= chunk.end)
        {
            TraceException.traceIf(chunk.start < startPos && chunk.end > endPos);
            TraceException.traceIf(chunk.start < startPos && chunk.end == endPos);
            // endPos is already a boundary.
            if (chunk.end == endPos)
                return;
            TextChunk newChunk = new TextChunk(chunk);
            chunk.end = endPos;
            newChunk.start = endPos;
            chunks.add(iter.nextIndex(), newChunk);
            break;
        }
    }
}

/**
 * underline some of text.
 *
 * @param startPos starting location.
 * @param endPos ending location.
 */
public void moveTo(int startPos, int endPos)
{
    // Relies on the split: only chunks starting in [startPos, endPos) are marked, and they end no
    // later than endPos. lineTo and drawText follow the same rule.
    splitChunks(startPos, endPos);

    ListIterator iter = chunks.listIterator();
    while (iter.hasNext())
    {
        TextChunk chunk = (TextChunk)iter.next();
        if (endPos <= chunk.start)
            return;
        if (startPos <= chunk.start)
            chunk.underlined = true;
    }
}

/**
 * strikethru some text.
 *
 * @param startPos starting location.
 * @param endPos ending location.
 */
public void lineTo(int startPos, int endPos)
{
    splitChunks(startPos, endPos);

    ListIterator iter = chunks.listIterator();
    while (iter.hasNext())
    {
        TextChunk chunk = (TextChunk)iter.next();
        if (endPos <= chunk.start)
            return;
        if (startPos <= chunk.start)
            chunk.strikethrough = true;
    }
}

/**
 * Draw text using a new font.
 *
 * @param fontName font name (eg "Arial").
 * @param fontSize font size in points.
 * @param fontStyle font family code used when the font must be substituted.
 * @param startPos starting location.
 * @param endPos ending location.
 */
public void drawText(String fontName, float fontSize, int fontStyle, int startPos, int endPos)
{
    // strip any script suffix from the font name
    fontName = FontInfo.stripScriptSuffix(fontName);

    splitChunks(startPos, endPos);

    ListIterator iter = chunks.listIterator();
    while (iter.hasNext())
    {
        TextChunk chunk = (TextChunk)iter.next();
        if (endPos <= chunk.start)
            return;
        if (startPos <= chunk.start)
        {
            chunk.fontName = fontName;
            chunk.fontSize = fontSize;
            chunk.fontStyle = fontStyle;
        }
    }
}

/**
 * Set the locale. This restarts processing at the beginning of the text.
 *
 * @param locale the locale.
 */
public void setLocale(Locale locale)
{
    // The locale itself is not used. Only the position is reset.
    position = 0;
}

/**
 * Returns the current position in the text.
 */
public int getWidth2() 
{
    return position;
}

/**
 * Returns the length of the text.
 */
public int getHeight() 
{
    return length;
}

/**
 * Fill the next page from what was set in this object based on the width (twips). Return the
 * object. Once returned, the object can not be reprocessed. Note: object can process as much as we
 * want, but must end at legal values (eg. between and lines and words on some systems, just words
 * on others).
 *
 * @param widthTwips width of page in twips.
 * @param clip true if clipping this page so cannot fill next page.
 * @exception IOException thrown on I/O error.
 */
public TextMetrics getPage(int widthTwips, boolean clip) throws IOException
{
    // There are 20 twips per point, so 12240 twips gives 612 points.
    float width = (float)((float)widthTwips / 20.0);
    int wordEnd = position;
    int currentEnd = position;
    float currentWidth = 0;
    TextMetrics wordMetrics = new TextMetrics();
    TextMetrics currentMetrics = null;
    
    ListIterator iter = chunks.listIterator();
    // The chunk list is never empty, so next() always succeeds here.
    TextChunk chunk = (TextChunk)iter.next();
    BaseFont font = null;
    while (position < length)
    {
        // A font is looked up again each time the position crosses into a new chunk.
        if (font == null || position >= chunk.end)
        {
            while (chunk.end <= position)
                chunk = (TextChunk)iter.next();

            int effect = 0;
            if (chunk.underlined)
                effect |= Font.UNDERLINE;
            if (chunk.strikethrough)
                effect |= Font.STRIKETHRU;
            font = findFont(chunk.fontName, chunk.fontSize, chunk.fontStyle, effect);
            // Ascent, descent and leading keep the largest value of every font met on this page.
            wordMetrics.setAscent(Math.max(Math.abs(font.getFontDescriptor(BaseFont.AWT_ASCENT, chunk.fontSize)), wordMetrics.getAscent()));
            wordMetrics.setDescent(Math.max(Math.abs(font.getFontDescriptor(BaseFont.AWT_DESCENT, chunk.fontSize)), wordMetrics.getDescent()));
            wordMetrics.setLeading(Math.max(Math.abs(font.getFontDescriptor(BaseFont.AWT_LEADING, chunk.fontSize)), wordMetrics.getLeading()));
        }
        char ch = text.charAt(position);
        currentWidth += font.getWidthPoint(ch, chunk.fontSize);
        // wordEnd is the page's starting position. Without clipping, at least one character is
        // always placed, even if it alone is wider than the page, so each call makes progress.
        if (currentWidth > width && (clip || position > wordEnd))
            break;
        wordMetrics.setWidth(currentWidth);
        wordMetrics.setLines(wordMetrics.getLines() + 1);
        position++;
        // A break is allowed after this character. The snapshot is a copy, so characters added
        // later do not change it.
        if (isBreakable(ch))
        {
            currentEnd = position;
            currentMetrics = new TextMetrics(wordMetrics);
        }
    }
    // The rest of the text fits, so all of it is taken. Empty text returns zero metrics.
    if (position == length)
    {
        currentEnd = position;
        currentMetrics = wordMetrics;
    }
    // With no break point found, clipping places nothing and rewinds to the start, while
    // non-clipping breaks mid-word. Otherwise the position rewinds to the last break, and the
    // characters after it go to the next page.
    if (currentMetrics == null)
    {
        if (clip)
        {
            position = wordEnd;
            currentMetrics = new TextMetrics();
        }
        else
            currentMetrics = wordMetrics;
    }
    else
        position = currentEnd;

    return currentMetrics;
}

/**
 * Returns whether this character allows us to break after it.
 * @param ch the character.
 * @return true if a line may break after the character.
 */
private boolean isBreakable(char ch)
{
    // Spaces, control characters and '-' allow a break. Other characters below 0x2E80 do not. The
    // listed ranges are Asian scripts written without spaces, so a break is allowed after any such
    // character.
    if (ch > 0x20 && ch != '-')
    {
        if (ch < 0x2e80)
            // American
            return false;

        // Asian
        return (ch >= 0x2e80 && ch < 0xd7a0) || (ch >= 0xf900 && ch < 0xfb00) || (ch >= 0xfe30 && ch < 0xfe50) || (ch >= 0xff61 && ch < 0xffa0);
    }
    return true;
}

/**
 * Returns the length of the text, in twips. This does not destroy the string (so can be used
 * multiple times)
 *
 * @return length of text in twips.
 */
public int measure(int pos, int limit) throws IOException
{
    // Also avoids the chunk search, which would run off the list when pos equals the text length.
    if (pos == limit)
        return 0;
    int index = pos;
    float length = 0;
    
    BaseFont font = null;
    ListIterator iter = chunks.listIterator();
    TextChunk chunk = (TextChunk)iter.next();
    while (chunk.end <= pos)
        chunk = (TextChunk)iter.next();

    while (index < limit)
    {
        if (font == null || index >= chunk.end)
        {
            while (chunk.end <= index)
                chunk = (TextChunk)iter.next();

            int effect = 0;
            if (chunk.underlined)
                effect |= Font.UNDERLINE;
            if (chunk.strikethrough)
                effect |= Font.STRIKETHRU;
            font = findFont(chunk.fontName, chunk.fontSize, chunk.fontStyle, effect);
        }
        length += font.getWidthPoint(text.charAt(index), chunk.fontSize);
        index++;
    }
    // The fractional twip is dropped, so 36.52 points becomes 730 twips. The position is not
    // changed.
    return (int)(length * 20.0);
}

}
}
