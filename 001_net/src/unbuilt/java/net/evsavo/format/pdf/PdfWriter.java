package net.evsavo.format.pdf;

import pdf.ChainedPdfElement;
import pdf.DefaultHolder;
import pdf.PdfDocumentWriter;

import fonts.PdfFont;

import textchunk.ChunkRef;
import textchunk.PdfChunk;

import pdf2.PdfAnnotation;
import pdf2.PdfContentByte;

import error.IoFailure;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.PageWriter;
import net.evsavo.format.PageWriter2;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Handles page writing to a PDF file.
 *
 */
public class PdfWriter extends AbstractPdfWriter implements PageWriter {
    private PdfDocumentWriter writer;
    private PageWriter2 parent = null;
    private static Logger logger = Logger.getLogger(PdfWriter.class);
    static private boolean blendingSpace = true;
    static private boolean makeLineToFit = false;
    /**
     * A link stays open across lines and calls until its ElementLinkEnd is seen, so chunks on
     * following lines still get the link target.
     */
    private ElementLink currentLink = null;

    /**
     * Instantiates a new PDF writer.
     *
     * @param document The template document (source).
     * @param f        The desination file.
     * @param docProcessor The process doc API which can be optionally defined by user.
     * @throws java.io.IOException              On low-level file error.
     */
    public PdfWriter(Document document, OutputStream f, ProcessPdfAPI docProcessor) throws IOException {
        // The blending choice is the class-wide value from the static block and is fixed for this
        // writer's lifetime.
        writer = new PdfDocumentWriter(document, f, docProcessor, blendingSpace);
    }

    static {
        // Read once when the class loads; "true" is matched in any case. Blending is turned off
        // only by the exact string "false".
        final String strMakeLineToFit = EvsavoReports.getProperty("pdf.makeLineToFit");
        if ((strMakeLineToFit != null) && strMakeLineToFit.toLowerCase().equals("true")) {
            makeLineToFit = true;
            logger.info("Make Line To Fit (PDF) set to true.");
        }
        if ("false".equals(EvsavoReports.getProperty("pdf.rgbTransparencyBlendingSpace"))) {
            blendingSpace = false;
            logger.info("RGB transparency blending (PDF) set to false.");
        }
    }

    /**
     * Used to link this object to its parent.
     *
     * @param parent The parent object (PageWriter2).
     */
    @Override
    public void setParent(PageWriter2 parent) {
        this.parent = parent;
    }

    /**
     * Returns the height of the page in TWIPs.
     *
     * @return The height of the page in TWIPs.
     */
    @Override
    public int getHeight() {
        return writer.getPageHeight();
    }

    /**
     * Sets the margins and orientation for the current page.
     *
     * @param paperHeight The page height in TWIPs.
     * @param paperWidth  The page width in TWIPs.
     * @param lMargin     The page left margin in TWIPs.
     * @param rMargin     The page right margin in TWIPs.
     * @param tMargin     The page top margin in TWIPs.
     * @param bMargin     The page bottom margin in TWIPs.
     * @param background  The background color, or null if not defined.
     */
    @Override
    public void setPageProperties(int paperHeight, int paperWidth, int lMargin, int rMargin, int tMargin, int bMargin, RgbColor background) {
        writer.setPageMargins(paperHeight, paperWidth, lMargin, rMargin, tMargin, bMargin, background);
    }

    /**
     * Bag of properties used as hashmap key. Used to cache fonts so that each unique
     * font is only built once.
     */
    private static class FontProps {
        String fontName;
        boolean bold;
        boolean italic;
        float fontSize;
        boolean encodeFlag;
        Color color;

        public FontProps(String fontName, boolean bold, boolean italic, float fontSize, boolean encodeFlag, Color color) {
            this.fontName = fontName;
            this.bold = bold;
            this.italic = italic;
            this.fontSize = fontSize;
            this.encodeFlag = encodeFlag;
            this.color = color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;

            final FontProps fontProps_ = (FontProps) o;

            if (bold != fontProps_.bold) return false;
            if (encodeFlag != fontProps_.encodeFlag) return false;
            if (fontSize != fontProps_.fontSize) return false;
            if (italic != fontProps_.italic) return false;
            if (!color.equals(fontProps_.color)) return false;
            return fontName.equals(fontProps_.fontName);

        }

        @Override
        public int hashCode() {
            return fontName.hashCode() + (bold ? 31 : 0) + (italic ? 37 : 0) + (encodeFlag ? 41 : 0) ^ (int) fontSize ^ color.hashCode();
        }
    }

    /**
     * The cache belongs to one writer instance and is never cleared, so it grows with each
     * distinct style, size, encoding and color.
     */
    Map fontCache = new HashMap();

    /**
     * Build a PdfFont object for the text specified. A PdfFont is for a specific set of
     * characters (and you also need it to compute the width). As such, we cannot just load the font
     * once and use it repeatedly in the document.
     *
     * @param ec        The ElementChar holding the necessary font information.
     * @param fontSize  The font font-size.
     * @param encodeFlag The encoding flag passed on when the font is resolved.
     * @return The font to use (PdfFont).
     * @throws java.io.IOException              on low-level error.
     * @throws net.evsavo.env.OutputLimitationException
     *
     * @throws IoFailure
     */
    private PdfFont getFont(ElementChar ec, float fontSize, boolean encodeFlag) throws IOException, OutputLimitationException, IoFailure {
        // Color is part of the key because the cached font object has its color set before it is
        // stored. The encode flag is also part of the key, so one style can map to two fonts. Name
        // and color must be non-null, since equals and hashCode dereference them.
        final FontProps fp = new FontProps(ec.getFontName(), ec.isBold(), ec.isItalic(), fontSize, encodeFlag, ec.getForeColor().getJavaColor());
        PdfFont font = (PdfFont) fontCache.get(fp);
        if (font != null)
            return font;

        // The color is set once, before caching; every later hit returns the same font object with
        // that color.
        font = writer.resolveFont(fp.fontName, ec, fontSize, true, encodeFlag);
        font.setColor(fp.color);
        fontCache.put(fp, font);

        return font;
    }

    /**
     * Writes a line which only partially covers the page.
     *
     * @param elements       The elements making up the line.
     * @param section        The current section.
     * @param mark           The bookmark at this line, or null.
     * @param rect           The clip rectangle, or null.
     * @param para           The paragraph.
     * @param line           The line.
     * @param ec             The character to use as the model (same start char, etc.).
     * @param firstLine      True if this is the first line of the paragraph.
     * @param noSpaces       True if the line contains no real text.
     * @param justified      True if the line is laid out left aligned (forced when the line ends in a tab).
     * @param extra          If not 0, the line is not aligned.
     * @throws java.io.IOException              On low-level file error.
     * @throws net.evsavo.env.OutputLimitationException
     *
     * @throws IoFailure
     */
    @Override
    public void writeLineBuffer(
            ArrayList elements, ElementSection section, ElementMark mark,
            RectangleInt rect, ElementPara para, ElementLine line,
            ElementChar ec, boolean firstLine, boolean noSpaces,
            boolean justified, float extra)
            throws IOException, OutputLimitationException, IoFailure {
        if (elements.isEmpty())
            return;
        ElementList leaderElements = new ElementList();
        DefaultHolder multiChunk = new DefaultHolder();
        final Iterator i = elements.iterator();

        ElementChar ecLast = ec;
        ElementText fullLine = null;
        ElementText lastFullLine = null;
        ElementText firstText = null;
        ElementTab tab = null;

        boolean foundText = false;
        boolean foundTab = false;
        boolean tabOnFront = false;
        List offsets = null;
        // Direction codes: 2 means left to right and 3 means reversed (bidi).
        final int direction = getTextDirection(para);
        int minXPos = Integer.MAX_VALUE;
        int maxXPos = Integer.MIN_VALUE;
        boolean realText = false; // text contains more than just spaces
        while (i.hasNext()) {
            final Element ele = (Element) i.next();
            if (ele instanceof ElementTab) {
                // Only the first tab of the line is kept for placement; later tabs still
                // contribute leader chunks.
                if (!foundTab) {
                    foundTab = true;
                    if (!foundText) {
                        tabOnFront = true;
                    }
                    tab = (ElementTab) ele;
                }
                // Every tab before the first text is collected; computeLeft measures them to pull
                // the line start left.
                if (!foundText) { //in case the tab is after something, but still has words
                    leaderElements.add(ele);
                }
                final PdfFont font = getFont(ecLast, ecLast.getDisplayedFontSize(), true);
                final ElementTab eletab = (ElementTab) ele;
                System.out.println("tabss");
                multiChunk.add(leaderChunks(eletab,font,ecLast));
            } else if (ele instanceof ElementChar) {
                ecLast = (ElementChar) ele;
            } else if (ele instanceof ElementText) {
                if (!foundText) {
                    foundText = true;
                    firstText = (ElementText) ele; // for stretching the line
                }
                fullLine = (ElementText) ele;
                minXPos = Math.min(minXPos, fullLine.getXPos());
                // Reversed text uses only the drawn width. Otherwise the element's own right edge
                // can extend the line further.
                int rightEdge;
                if (direction == 3) // reversed
                    rightEdge = fullLine.getXPos() + fullLine.getWidth();
                else
                    rightEdge = Math.max(fullLine.getXPos() + fullLine.getWidth(), fullLine.getRightEdge());
                maxXPos = Math.max(maxXPos, rightEdge);

                // remember the first text element that sits on the normal baseline
                if (lastFullLine == null)
                    if (ecLast != null)
                        if ((ecLast.getPosition().getValue() == 0) && (ecLast.getVertAlign().getValue() == 0))
                            lastFullLine = fullLine;

                String chunkText = translateText(fullLine.getText(), ecLast);
                StringBuilder sb = new StringBuilder();
                // Control characters below space become spaces, and the non-breaking hyphen U+2011
                // becomes a plain '-', before any measuring or font choice.
                for (int q = 0; q < chunkText.length(); q++)
                    if (chunkText.charAt(q) < ' ')
                        sb.append(' ');
                    else if (chunkText.charAt(q) == '\u2011')
                        sb.append('-');
                    else
                        sb.append(chunkText.charAt(q));
                chunkText = sb.toString();
                // real text means something other than spaces follows the first space
                int k = chunkText.indexOf(' ');
                if (k != -1) {
                    do {
                        k++;
                        if (k >= chunkText.length())
                            break;
                    } while (chunkText.charAt(k) == ' ');
                    if (k < chunkText.length())
                        realText = true;
                }
                // The encode flag depends on whether this chunk's text is Latin-1, so neighbouring
                // chunks in one style may resolve different fonts.
                final PdfFont ftt = getFont(ecLast, ecLast.getDisplayedFontSize(), isLatin1Text(chunkText));
                if (ftt.isSymbolFont()) {
                    sb.delete(0, sb.length());
                    for (k = 0; k < chunkText.length(); k++) {
                        // Symbol fonts take the private-use form of a character: any character
                        // whose top four bits are all set keeps only its low byte, so 0xF041
                        // becomes 0x41. Other characters pass through unchanged.
                        if ((chunkText.charAt(k) & 0xF000) == 0xF000)
                            sb.append((char) (chunkText.charAt(k) & 0xFF));
                        else
                            sb.append(chunkText.charAt(k));
                    }
                    chunkText = sb.toString();
                }

                //save off the offset, if any, for this chunk
                if (ecLast.getSpacing().isSet() && (ecLast.getSpacing().getValue() != 0)) {
                    if (offsets == null) offsets = new ArrayList();
                    // Zeros are padded up to the holder's current size so this spacing value sits
                    // at the index of the chunk about to be added. With three chunks already held,
                    // offsets becomes [0, 0, 0, spacing].
                    while (offsets.size() < multiChunk.size())
                        offsets.add(Integer.valueOf(0));
                    offsets.add(Integer.valueOf(ecLast.getSpacing().getValue()));
                }

                if (!ecLast.getSmallCaps().getValue()) {
                    final ChainedPdfElement chunk = new ChainedPdfElement(chunkText, ftt);
                    multiChunk.add(wrapChunk(ecLast, chunk, line, currentLink));
                    if (fullLine.hasComment()) {
                        final PdfAnnotation annotation = writer.createCommentAnnotation(fullLine.getComment());
                        Diagnostics.check(annotation == null);
                        chunk.withAnnotation(annotation);
                    }
                } else {
                    final PdfFont ftc = getFont(ecLast, ElementChar.reduceFontSizeForSmallCaps(ecLast.getDisplayedFontSize()), isLatin1Text(chunkText));
                    // Small caps splits the text into runs by case. Lowercase runs are uppercased
                    // and drawn with the reduced font ftc; other runs use ftt. Seeding lastIsCaps
                    // from the first character avoids emitting an empty leading chunk. The text
                    // must be non-empty, because charAt(0) is read unconditionally.
                    boolean lastIsCaps = Character.isLowerCase(chunkText.charAt(0));
                    sb.delete(0, sb.length());
                    for (int x = 0; x < chunkText.length(); x++) {
                        final char ch = chunkText.charAt(x);
                        if (Character.isLowerCase(ch) != lastIsCaps) {
                            multiChunk.add(wrapChunk(ecLast, new ChainedPdfElement(sb.toString(), lastIsCaps ? ftc: ftt), line, currentLink));
                            sb.delete(0, sb.length());
                        }
                        sb.append(Character.toUpperCase(ch));
                        lastIsCaps = Character.isLowerCase(ch);
                    }
                    multiChunk.add(wrapChunk(ecLast, new ChainedPdfElement(sb.toString(), lastIsCaps ? ftc : ftt), line, currentLink));
                }
            } else if (ele instanceof ElementLink)
                currentLink = (ElementLink) ele;
            else if (ele instanceof ElementLinkEnd)
                currentLink = null;
        }
        // A line with no text draws nothing, including its tab leaders. Link state changed by this
        // line still carries to the next call.
        if (!foundText)
            return;

        // A line ending in a tab is forced left to right and left aligned in placeLine.
        if (elements.get(elements.size() - 1) instanceof ElementTab)
            justified = true;
        if (!realText)
            noSpaces = true;

        // The list is padded to the final chunk count so every chunk has an entry, including
        // chunks added after the last spaced one.
        if (offsets != null)
            while (offsets.size() < multiChunk.size())
                offsets.add(Integer.valueOf(0));

        placeLine(section, mark, rect, para, line, tab, firstLine, noSpaces, justified, multiChunk,
                (lastFullLine != null) ? lastFullLine : fullLine, firstText, direction, tabOnFront, leaderElements, extra, minXPos, maxXPos,
                offsets);
    }

    private int getTextDirection(ElementPara para) {
        if (!para.getProps().getBidi().getValue())
            return 2; // left to right
        else
            return 3;  // reversed
    }

    /**
     * Writes a line which only partially covers the page.
     *
     * @param section     The current section.
     * @param mark        The bookmark at this line, or null.
     * @param rect        The clip rectangle, or null.
     * @param para        The paragraph.
     * @param line        The line, or null to use the paragraph.
     * @param lastText    The text element giving the vertical position of the line.
     * @param firstText   The first text element in the line.
     * @param direction   The text direction (2 = left to right, 3 = reversed).
     * @param chunks      The chunks to write.
     * @throws java.io.IOException        On low-level file error.
     */
    private void placeLine(final ElementSection section, final ElementMark mark, final RectangleInt rect, final ElementPara para, ElementLine line, final ElementTab
                           lastTab, final boolean firstLine, final boolean noSpaces, final boolean isJustified, final DefaultHolder chunks, ElementText lastText,
                           final ElementText firstText, int direction, final boolean tabOnFront, final ElementList leaderElements, final float extra, final int minXPos, final
                           int maxXPos, final List offsets) throws IOException {
        // With no line given, the paragraph supplies the ascent and descent.
        if (line == null)
            line = para;
        if (lastText == null)
            return;

        float lineStart, lineEnd;

        // if this is the end and it contains a tab, lay it out left to right
        if (isJustified)
            direction = 2;

        int alignment = computeAlignment(para, firstLine, noSpaces, isJustified, direction);

        // A non-zero extra sets alignment to 0, which matches none of the 1/2/4/8 codes, so no
        // alignment-specific widening or justification applies.
        if (extra != 0)
            alignment = 0;

        final int ypos = lastText.getYPos() - line.getAscent();
        final int ypos2 = lastText.getYPos() + line.getDescent();

        if (direction == 2) {
            lineStart = computeLeft(para, lastTab, firstText, alignment, tabOnFront, leaderElements);
            lineEnd = computeRight(section, para, isJustified, alignment, lineStart, chunks, direction);
            // A justified line is stretched no further than the rightmost text edge found in the
            // line.
            if (alignment == 8) // justified
                lineEnd = Math.min(lineEnd, maxXPos);
        } else
            // reversed text: left and right alignment are swapped
            switch (alignment) {
                case 2: // right
                    lineStart = minXPos - 40;
                    lineEnd = maxXPos;
                    alignment = 1;
                    break;

                case 4: // center
                    lineStart = minXPos;
                    lineEnd = maxXPos;
                    break;

                case 8: // justified
                    lineStart = para.getRect().x;
                    lineEnd = maxXPos;
                    break;

                default: // left
                    lineStart = minXPos;
                    lineEnd = maxXPos + 40;
                    alignment = 2;
                    break;
            }

        // set up bookmark, if there is one for this position
        if (mark != null) {
            // The bookmark is begun, cropped to the line's start and top, then ended, all at this
            // one position.
            parent.beginBookmark(mark);
            parent.updateColumnCrop((int) lineStart, ypos);
            parent.endBookmark(new ElementMarkEnd(mark));
        }

        // sanity check - widen the line for its alignment, then crop it to the clip rectangle and
        // skip it if it is above the top or below the bottom of that rectangle.
        if ((offsets == null) && !makeLineToFit) {
            if (direction == 2) {
                if (alignment == 1) // left
                    lineEnd = Math.max(lineEnd + 1440, section.getPaperWidth().getValue() - section.getMarginRight().getValue());
                else if (alignment == 2) // right
                    lineStart = Math.min(lineStart - 1440, section.getMarginLeft().getValue());
                else if (alignment == 4) { // center
                    lineEnd += 1440;
                    lineStart -= 1440;
                }
            }
            if (rect != null) {
                lineStart = Math.max(lineStart, rect.x);
                lineEnd = Math.min(lineEnd, rect.x + rect.width);

                // The line spans ypos (baseline minus ascent) to ypos2 (baseline plus descent). It
                // is dropped when that band lies entirely above or below the clip rectangle.
                // Baseline 2000, ascent 240 and descent 60 give 1760..2060.
                if ((ypos2 <= rect.y) || (rect.y + rect.height <= ypos)) // skipping
                    return;
            }
        }

        final PdfContentByte cb = writer.getDirectContent();
        cb.setMode(1);
        // Text is drawn only when no chunk carries extra spacing; with offsets set, nothing is
        // written here.
        if (offsets == null) {
            final ArrayList refs = new ArrayList();
            final Iterator tempi = chunks.getChunks().iterator();
            while (tempi.hasNext())
                refs.add(new ChunkRef((PdfChunk) tempi.next(), null));
            for (int chunkIndex = 0; chunkIndex < refs.size(); chunkIndex++) {
                final ChunkRef ref = (ChunkRef) refs.get(chunkIndex);
                final String chunkText = ref.text;
                cb.currentChunk = ref;
                cb.document = writer.pdfDocument;
                // Positions are held in twips and converted to points by dividing by 20. The y
                // value is the text baseline plus one point.
                cb.writeText(chunkText, ref.font, alignment, lineStart / 20f, lineEnd / 20f, lastText.getYPos() / 20f + 1);
            }
            cb.extraSpacing = 0.0;
        }
    }


    private float measureChunks(DefaultHolder chunks) {
        float len = 0;
        for (Object obj : chunks.getChunks()) {
            try {
                len += ChainedPdfElement.wrap(obj).getWidth() * 20;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Chunk widths come back in points and are scaled by 20 to twips. A chunk whose width
        // cannot be read adds 0. A fixed 50 twips is added to the total.
        return len + 50;
    }

    private float computeRight(ElementSection section, ElementPara para, boolean isTabAtEnd, int alignment, float left, DefaultHolder localChunks, int direction) {
        float lineEnd;
        if (alignment == 4) // center
            return left + measureChunks(localChunks);
        if (direction == 3) {
            float indentRight = 0;
            // A list paragraph in reversed text, not ending in a tab, has its right end pulled in
            // by the left margin minus the left indent.
            if ((para.getListIndex().getValue() != -1) && !isTabAtEnd)
                indentRight = section.getMarginLeft().getValue() - (float) para.getProps().getIndent().getLeft().getValue();
            final RectangleInt r = para.getRect();
            lineEnd = new Float(r.getX() + r.getWidth()) - indentRight;
        } else {
            final RectangleInt r = para.getRect();
            lineEnd = new Float(r.getX() + r.getWidth());
        }
        return lineEnd + 10;
    }

    private float computeLeft(ElementPara para, ElementTab tab, ElementText text, int alignment, boolean tabOnFront, ElementList leaderElements) {
        // Right-aligned lines start at the paragraph's left edge and rely on the writer to push
        // the text right.
        if (alignment == 2)    // right aligned: from the left side of the paragraph
            return (float) para.getRect().getX();
        float lineStart = text.getXPos(); // from the left side
        if (tab != null && tabOnFront) {
            final float v = measureElements(leaderElements);
            // A leading tab moves the start left by the measured width of the tabs collected
            // before the text.
            lineStart = text.getXPos() - v;
        }
        // computeLeft subtracts 10 twips and computeRight adds 10, giving 20 twips of slack per
        // line.
        return lineStart - 10;
    }

    private DefaultHolder leaderChunks(ElementTab eletab, PdfFont font, ElementChar ecLast) {
        final ChainedPdfElement chunk;
        if (eletab.getLeader()=='.')
            chunk = repeatString(eletab, font, "."); // pull in tab leader
        else if (eletab.getLeader()=='_')
            chunk = repeatString(eletab, font, "_"); // pull in tab leader
        else if (eletab.getLeader()=='-')
            chunk = repeatString(eletab, font, "-"); // pull in tab leader
        else {
            // Tabs without a dot, underscore or dash leader are filled with spaces, or with
            // underscores when the text is underlined, so the underline continues across the tab.
            String leader = " ";
            if (ecLast.getUnderline().getType().getValue() != 0)
                leader = "_";
            return fillLeader(eletab, font, leader, ecLast,false);
        }
        // A background box is added only when the back color is not white.
        if (!ecLast.getBackColor().getRgbProperty().equals(RgbProperty.WHITE)) {
            chunk.withColorAndBox(ecLast.getBackColor().getJavaColor(), 0, 0, 0, 1);
        }
        return new DefaultHolder(chunk);
    }

    private ChainedPdfElement repeatString(ElementTab eletab, PdfFont font,String str) {
        final ChainedPdfElement chunk = new ChainedPdfElement(str, font);
        float orgWidth = eletab.getWidth();
        float ww = 0;
        try {
            ww = chunk.getWidth() * 20;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // The loop appends the string while the counter is below count. For 1000/120 = 8.33 it
        // appends 8 copies; for an exact 8.0 it appends 7.
        final float count = orgWidth / ww;
        int tempcounter = 1;
        String incrementString = "";
        while(tempcounter < count) {
            tempcounter++;
            incrementString = incrementString + str;
        }
                return new ChainedPdfElement(incrementString, font);
    }

    private DefaultHolder fillLeader(ElementTab eletab, PdfFont font, String leader, ElementChar ecLast, boolean flag) {
        final ChainedPdfElement chunk = new ChainedPdfElement(leader, font);
        float orgWidth = eletab.getWidth();
        float ww = 0;
        try {
            ww = chunk.getWidth() * 20;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // Same copy count as repeatString: floor(count) copies for a fractional count, count - 1
        // for a whole one.
        final float count = orgWidth / ww;
        int tempcounter = 1;
        String incrementString = "";
        while(tempcounter < count) {
            tempcounter++;
            incrementString = incrementString + leader;
        }
        // The remainder of the tab width is covered by one more leader glyph scaled down. Width
        // 1000 with a 120-twip glyph leaves 40, so the last glyph is sized to 40/120, one third.
        final float widthToLeave = orgWidth%ww;
        final ChainedPdfElement chunk1 = new ChainedPdfElement(incrementString, font);

        final ChainedPdfElement lastChunk = new ChainedPdfElement(leader, font);
        if (!ecLast.getBackColor().getRgbProperty().equals(RgbProperty.WHITE)) {
                    final Color java = ecLast.getBackColor().getJavaColor();
                    chunk1.withColorAndBox(java, 0, 0, 0, 1);
                    lastChunk.withColorAndBox(java, 0, 0, 0, 1);
        }

        lastChunk.withSize(widthToLeave/ww);
        if(flag) {
            System.out.println("make invisble");
        }
        DefaultHolder def = new DefaultHolder(chunk1);
        def.add(lastChunk);

        return def;
    }

    private DefaultHolder wrapChunk(ElementChar ecLast, ChainedPdfElement chunk, ElementLine line, ElementLink link) {
        if (link != null) {
            writer.setLinkTarget(chunk, link);
        }
        // The shift is in twips; dividing by 20 gives points, so 60 twips becomes 3 points.
        int vs = ecLast.getVerticalShift(ecLast.getCharset());
        if (vs != 0) {
            chunk.withSpacing((float) vs / 20f);
        }
        if (ecLast.isItalic())
            chunk.withPosition(0, 12);
        if (!ecLast.getBackColor().getRgbProperty().equals(RgbProperty.WHITE)) {
            final Color java = ecLast.getBackColor().getJavaColor();
            chunk.withColorAndBox(java, 0, 0, 0, 1);
        }
        if (ecLast.getStrikeThrough().getValue() != 0) {
            // The strike height scales with the line ascent: an ascent of 240 gives about 62.7
            // twips, about 3.13 points. A double strike places its two lines 11 twips below and 9
            // twips above that height.
            float baseline = (float) (line.getAscent()) / 3.83f;
            float thickness = .75f;
            float xOffset = 0;
            switch (ecLast.getStrikeThrough().getValue()) {
                case 1: // single
                    chunk.withLine(ecLast.getForeColor().getJavaColor(), thickness, xOffset, (baseline ) / 20f, xOffset, 0);
                    break;
                case 2: // double
                    chunk.withLine(ecLast.getForeColor().getJavaColor(), thickness, xOffset, (baseline - 11f) / 20f, xOffset, 0);
                    chunk.withLine(ecLast.getForeColor().getJavaColor(), thickness, xOffset, (baseline + 9f) / 20f, xOffset, 0);
                    break;
            }
        }
        if (ecLast.getUnderline().getType().getValue() != 0) {
            // The underline color falls back to the text color when none is set.
            final Color uline = ecLast.getUnderline().getColor().isSet() ? ecLast.getUnderline().getColor().getJavaColor() : ecLast.getForeColor().getJavaColor();
            // Twip values divided by 20 give points: 9 gives 0.45, 17 gives 0.85, and 37 gives
            // 1.85.
            float thickness = 9f;
            float heavy = 37f;
            float baseline = 17f;
            float xOffset = 0;
            switch (ecLast.getUnderline().getType().getValue()) {
                case 1: // single
                    chunk.withLine(uline, baseline / 20f, xOffset, -1f, xOffset, 0);
                    break;
                case 2: // double
                    chunk.withLine(uline, thickness / 20f, xOffset, -2f, xOffset, 0);
                    chunk.withLine(uline, thickness / 20f, xOffset, (float) (0), xOffset, 0);
                    break;
                case 4: // thick
                    chunk.withLine(uline, heavy / 20f, xOffset, -1f, xOffset, 0);
                    break;
            }
        }
        return new DefaultHolder(chunk);
    }

    // alignment codes: 1 = left, 2 = right, 4 = center, 8 = justified
    private int computeAlignment(ElementPara para, boolean firstLine, boolean noSpaces, boolean isJustified, int direction) {
        // if this is the end and it contains a tab, left justify no matter what!
        if (isJustified)
            return 1;

        final char paragraphAligment = para.getProps().getAlignment().getValue();

        // A justified paragraph's line that holds no real text is left aligned, so its spaces are
        // not stretched.
        if (para.getProps().getAlignment().isAlignmentJustified())
            if (noSpaces)  //don't justify the line if it is only spaces
                return 1;
            else
                return 8;
        else
            switch (paragraphAligment) {
                case 'c':
                    return 4;
                case 'l':
                    return 1;
                case 'r':
                    return 2;
                default:
                    return 1;
            }
    }

    /**
     * Adds a bookmark which goes to here.
     *
     * @param mark   The begin mark for this link.
     * @param level  The hierarchy level of this bookmark (level 1, level 2, etc.).
     * @param lnPara The line number of the paragraph you go to (starting with 0).
     * @param lnLine The line number on the paragraph you go to (starting with 0), or -1 to go to the paragraph itself.
     * @param path   The page path to this bookmark.
     */
    @Override
    public void writeBookmark(ElementMark mark, int level, int lnPara, int lnLine, String[] path) {
        writer.addBookmark(mark, level, lnPara, lnLine, path);
    }

    /**
     * Writes a picture to a page at a given position.
     *
     * @param pict       The picture data.
     * @param rotation   The rotation to display this at, in degrees.
     * @param linkBookmark The link bookmark to work with, or null.
     * @param bookmarkPage The link bookmark's page to work with.
     * @throws java.io.IOException              On low-level file error.
     */
    @Override
    public void writePict(ElementPict pict, int rotation, ElementLink linkBookmark, int bookmarkPage) throws IOException {
        writer.drawPicture(pict, rotation, linkBookmark, bookmarkPage);
    }

    /**
     * Not supported by this writer; does nothing.
     *
     * @param pdf       PDF data to insert on page.
     * @param section   The current section.
     * @param isRtl     If true, this is a ParaRtl rather then a ParaLtr.
     */
    @Override
    public void writePdf(ElementPdf pdf, ElementSection section, boolean isRtl) throws IOException, OutputLimitationException {
    }

    @Override
    public boolean hasForms() {
        return true;
    }

    @Override
    public void writeTextBox(RectangleInt rect, String name, String value, boolean multi) throws IOException, OutputLimitationException {
        // PDF places its origin at the bottom left, so y is flipped against the page height. With
        // height 15840, y 1440 and height 720, lly = (15840 - 2160) / 20 = 684 and ury = (15840 -
        // 1440) / 20 = 720.
        final float llx = (float) rect.x / 20.0f;
        final float lly = (((float) getHeight() - (float) (rect.y + rect.height)) / 20.0f);
        final float urx = (float) (rect.x + rect.width) / 20f;
        final float ury = ((float) (getHeight() - rect.y)) / 20f;
        writer.addAnnotation(llx, lly, urx, ury, name, value, multi);
    }

    @Override
    public void writeList(RectangleInt rect, String name, int value, String[] options, boolean editable) throws IOException, OutputLimitationException {
        final float llx = (float) rect.x / 20.0f;
        final float lly = (((float) getHeight() - (float) (rect.y + rect.height)) / 20.0f);
        final float urx = (float) (rect.x + rect.width) / 20f;
        final float ury = ((float) (getHeight() - rect.y)) / 20f;
    }

    @Override
    public void writeCheckBox(RectangleInt rect, String name, boolean value, boolean editable) throws IOException, OutputLimitationException {
        final float llx = (float) rect.x / 20.0f;
        final float lly = (((float) getHeight() - (float) (rect.y + rect.height)) / 20.0f);
        final float urx = (float) (rect.x + rect.width) / 20f;
        final float ury = ((float) (getHeight() - rect.y)) / 20f;
    }

    /**
     * Closes the document (all pages have been created).
     */
    @Override
    public void closeDocument() {
        writer.finish();
    }

    /**
     * Writes a blank page.
     *
     * @throws java.io.IOException If a low-level file I/O error occurs.
     * @throws net.evsavo.env.OutputLimitationException
     *                             If limit exceeded.
     */
    @Override
    public void writeEmptyPage() throws IOException, OutputLimitationException {
        writer.beginPage();
    }

    /**
     * Creates a new page, ready to receive data. Does not write anything to the page.
     */
    @Override
    public void writeNewPage() {
        writer.endPath();
    }

    @Override
    public void setBackgroundImage(int resourceIndex, ElementSection section) throws IOException {
    }

    /**
     * Computes the width of a string in this font & size.
     *
     * @param ec    The ElementChar holding the necessary font information.
     * @param str   The string to compute the length of (TWIPS).
     * @return The width in TWIPs.
     * @throws java.io.IOException              On low-level file I/O error.
     * @throws net.evsavo.env.OutputLimitationException
     *
     */
    @Override
    public int getTextWidth(ElementChar ec, String str) throws IOException, OutputLimitationException {
        final int i = writer.getTextWidth(ec, str);
        System.out.println( i + " aaaa ");
        return i;
    }

    @Override
    public void stroke() {
        try {
            writer.flushPath();
        } catch (final Exception e) {
        }
    }

    @Override
    public void moveTo(float left, float top) {
        writer.addPathPoint(left, top);
    }

    @Override
    public void lineTo(float startTextPos, float y) {
        writer.addPathPoint(startTextPos, y);
    }

    @Override
    public void closePath() {
        writer.closePath();
    }

    @Override
    public void setLineWidth(float borderSize) {
        writer.setLineWidth(borderSize);
    }

    @Override
    public void setRGBColorStroke(int r, int g, int b) {
        writer.setStrokeColor(r, g, b);
    }

    @Override
    public void setLineDash(float one, float two, float three) {
        writer.setFillRgb(one, two, three);
    }

    @Override
    public void setLineDashOff() {
        writer.setBlackRgb();
    }

    @Override
    public void setRGBColorFill(int r, int g, int b) {
        writer.setFillColor(r, g, b);
    }

    @Override
    public void rectangle(float x1, float y1, float width, float height) {
        writer.paintRect(x1, y1, width, height);
    }

    @Override
    public void fillBackground(float x1, float y1, float width, float height,int r, int g, int b) {
        writer.drawFilledRect(x1, y1, width, height, r, g, b);
    }

    @Override
    public void fillStroke() {

    }
}
