package net.evsavo.format.pdf;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.PageWriter;
import net.evsavo.format.pdf.output.PdfFont;
import net.evsavo.format.pdf.output.PdfOutputException;
import net.evsavo.format.pdf.output.TextChunk;
import net.evsavo.format.pdf.output.TextPhrase;
import net.evsavo.format.pdf.output.column.TextColumn;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Converts from RTF elements to iText elements and writes the output PDF.
 */
public class iTextOutputBuilder extends PdfOutputBuilderBase implements PageWriter {
    /**
     * output PDF document.
     */
    private PdfDocumentOutput writer;

    /**
     * our page builder if set, else null.
     */
    private PageOutputBuilder pageBuilder = null;

    /**
     * Java logging class.
     */
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(iTextOutputBuilder.class);

    /**
     * true to use the RGB color space for transparency blending.
     */
    static private boolean rgbTransparencyBlending = true;

    /**
     * set from the pdf.makeLineToFit property.
     */
    static private boolean makeLineToFit = false;

    /**
     * true once the justify/character spacing warning has been logged.
     */
    static private boolean justifyWarned = false;

    /**
     * link currently in effect, null if none.
     */
    private ElementLink currentLink = null;

    /**
     * Default constructor.
     *
     * @param file         PDF file to write to.
     */
    public iTextOutputBuilder(net.evsavo.document.Document rtfDoc, OutputStream file, ProcessPdfAPI process) throws IOException {
        writer = new PdfDocumentOutput(rtfDoc, file, process, rgbTransparencyBlending);
    }

    /**
     * set our parent PageOutputBuilder.
     *
     * @param parent our parent PageOutputBuilder.
     */
    @Override
    public void setPageBuilder(PageOutputBuilder parent) {
        // Kept here too because writeTextLine sends bookmark marks to it.
        pageBuilder = parent;
        writer.setPageBuilder(parent);
    }

    /**
     * Returns final page height.
     *
     * @return final page height.
     */
    @Override
    public int getPageHeight() {
        return writer.getPageHeight();
    }

    /**
     * Sets the page layout for this document.
     *
     * @param pageWidth   page width.
     * @param pageHeight  page height.
     * @param leftMargin  left margin
     * @param rightMargin right margin.
     * @param topMargin   top margin
     * @param botMargin   bottom margin
     * @param background  (can be null)
     */
    @Override
    public void setPageLayout(int pageWidth, int pageHeight, int leftMargin, int rightMargin, int topMargin,
                              int botMargin, RgbColor background) {
        writer.setPageLayout(pageWidth, pageHeight, leftMargin, rightMargin, topMargin, botMargin, background);
    }

    /**
     * Index into font pool.
     */
    static private class FontProps {
        /**
         * font name.
         */
        String fontName;
        /**
         * true if bold.
         */
        boolean bold;
        /**
         * true if italic.
         */
        boolean italic;
        /**
         * font size, in points, to display at (basically the height of the font)
         */
        float displaySize;
        /**
         * does this font support page code character set?
         */
        boolean codePageOk;
        /**
         * text color.
         */
        Color textColor;

        public FontProps(String fontName, boolean bold, boolean italic, float displaySize, boolean codePageOk, Color textColor) {
            this.fontName = fontName;
            this.bold = bold;
            this.italic = italic;
            this.displaySize = displaySize;
            this.codePageOk = codePageOk;
            this.textColor = textColor;
        }

        /**
         * Both textColor and fontName must be non-null, since equals and hashCode call methods on
         * them.
         */
        public boolean equals(Object other) {
            if (this == other) return true;
            if ((other == null) || (getClass() != other.getClass())) return false;
            FontProps fontProps = (FontProps)other;
            if (bold != fontProps.bold) return false;
            if (codePageOk != fontProps.codePageOk) return false;
            if (displaySize != fontProps.displaySize) return false;
            if (italic != fontProps.italic) return false;
            if (!textColor.equals(fontProps.textColor)) return false;
            if (!fontName.equals(fontProps.fontName)) return false;
            return true;
        }

        /**
         * Equal props always produce equal hashes. The size is truncated here, so 10.5 and 10.9
         * share a hash but stay unequal in equals.
         */
        public int hashCode() {
            int result;
            result = fontName.hashCode();
            result += (bold ? 31 : 0);
            result += (italic ? 37 : 0);
            result += (codePageOk ? 41 : 0);
            result = result ^ (int)displaySize;
            result = result ^ textColor.hashCode();
            return result;
        }
    }

    /**
     * map of Font info to PDF font.
     */
    private Map<FontProps, PdfFont> fontCache = new HashMap<FontProps, PdfFont>();

    static {
        // Class initialization runs in textual order, so this block must stay after the logger and
        // the two flag declarations. Moved above them, their "= false"/"= true" initializers would
        // overwrite what it sets. The values are read once per JVM. makeLineToFit accepts "true"
        // in any case, but RGB blending is switched off only by the exact string "false".
        String makeLineToFitProperty = EvsavoReports.getProperty("pdf.makeLineToFit");
        if ((makeLineToFitProperty != null) && makeLineToFitProperty.toLowerCase().equals("true")) {
            makeLineToFit = true;
            logger.info("Make Line To Fit (PDF) set to true.");
        }
        String rgbTransparencyProperty = EvsavoReports.getProperty("pdf.rgbTransparencyBlendingSpace");
        if (("false").equals(rgbTransparencyProperty)) {
            rgbTransparencyBlending = false;
            logger.info("RGB transparency blending (PDF) set to false.");
        }
    }

    /**
     * get the font matching this chr format. Lazy creator.
     *
     * @return working font.
     */
    private PdfFont getFont(ElementChar chrFormat, float fontSize, boolean codePageOk) throws IOException, OutputLimitationException {
        // The color is part of the key because setColor is applied to the cached font object. Two
        // runs that differ only in color therefore need separate entries.
        FontProps props = new FontProps(chrFormat.getFontName(), chrFormat.isBold(),
                chrFormat.isItalic(), fontSize, codePageOk,
                chrFormat.getColor().getJavaColor());

        PdfFont font = fontCache.get(props);
        if (font != null)
            return font;

        font = writer.getFont(props.fontName, chrFormat, fontSize, true, codePageOk);
        // The color is set once, when the font is created. Later cache hits return a font that
        // already has this color.
        font.setColor(props.textColor);

        fontCache.put(props, font);
        return font;
    }

    /**
     * Writes the buffer to the page.
     *
     * @param elements  elements on line.
     * @param sect      ElementSection we are in.
     * @param markOn    pointer to mark we should set as the bookmark (go to) on this 'page', if any.
     * @param crop      Object that puts limits on this area.
     * @param para      ElementPara for this line.
     * @param line      ElementLine for this line.
     * @param chrOn     Character format of the elements last seen so far. Used for tabs and such.
     * @param mode      print mode for this line.
     * @param rotation  in clockwise degrees (0 is none, 90 is rotated right/clockwise).
     */
    @Override
    public void writeLineBuffer(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para,
                                ElementLine line, ElementChar chrOn, int mode, float rotation) throws IOException, OutputLimitationException {
        // if empty line, nothing to do.
        if (elements.isEmpty())
            return;

        // Lines are built in document order. Character formats, links and tabs affect only the
        // text elements that come after them.
        TextPhrase phrase = new TextPhrase();
        ElementChar nextChar = chrOn;
        int baseline = line.getBaseline();
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        int yMin = line.getBaseline() - line.getAscent();
        int yMax = line.getBaseline() + line.getDescent();
        boolean someSpacing = false;
        int algn = -1;

        // 2 is left-to-right and 3 is right-to-left. Mode 1 never changes this. Otherwise the
        // first right-to-left run makes the whole line right-to-left, and it stays that way.
        int runDirection = 2;
        for (Element elemOn : elements) {
            if (elemOn instanceof ElementTab) {
                ElementTab tabOn = (ElementTab)elemOn;
                // Tabs without a leader write nothing and do not widen the text extent.
                if (!tabOn.getTabStop().hasLeader())
                    continue;
                xMin = Math.min(xMin, tabOn.getX());
                xMax = Math.max(xMax, tabOn.getX() + tabOn.getWidth());

                // For a tab, use nextChars formatting.
                PdfFont fnt = getFont(nextChar, nextChar.getFontSize(), true);
                TextPhrase tab = buildTabChunks(tabOn, fnt, nextChar);
                phrase.add(tab);

                // The line is right-aligned only when a right tab stop has a leader.
                if (tabOn.getTabStop().getAlignment() == 'r')
                    algn = 2;
                continue;
            }

            if (elemOn instanceof ElementChar) {
                nextChar = (ElementChar)elemOn;
                if ((mode != 1) && (runDirection == 2))
                    runDirection = getRunDirection(nextChar);
                continue;
            }

            if (elemOn instanceof ElementLink) {
                currentLink = (ElementLink)elemOn;
                continue;
            }

            if (elemOn instanceof ElementLinkEnd) {
                currentLink = null;
                continue;
            }

            if (elemOn instanceof ElementText) {
                ElementText textOn = (ElementText)elemOn;

                xMin = Math.min(xMin, textOn.getX());
                int rightEdge = textOn.getX() + textOn.getWidth();
                if (para.getProps().getAlignment().isJustified()) // if justified line
                    rightEdge = Math.max(rightEdge, textOn.getJustifyRight());
                xMax = Math.max(xMax, rightEdge);
                yMin = Math.min(yMin, textOn.getY() - line.getAscent());
                yMax = Math.max(yMax, textOn.getY() + line.getDescent());

                String elemText = textOn.getText();
                if (nextChar.isAllCaps())
                    elemText = elemText.toUpperCase();

                StringBuilder buf = new StringBuilder();
                // Control characters become spaces and non-breaking hyphens (U+2011) become plain
                // hyphens, one for one, so the text length is unchanged.
                for (int ind = 0; ind < elemText.length(); ++ind) {
                    // control characters become spaces, non-breaking hyphens become hyphens.
                    if (elemText.charAt(ind) < 0x20)
                        buf.append(' ');
                    else if (elemText.charAt(ind) == 0x2011)
                        buf.append('-');
                    else
                        buf.append(elemText.charAt(ind));
                }
                elemText = buf.toString();

                PdfFont fnt = getFont(nextChar, nextChar.getFontSize(), isCodePageOk(elemText));

                // if symbol, shift into a-z range
                if (fnt.isSymbol()) {
                    // Symbol fonts address glyphs by their low byte. Characters in the F000-FFFF
                    // range keep only that byte, e.g. 0xF041 becomes 0x41.
                    buf.delete(0, buf.length());
                    for (int ind = 0; ind < elemText.length(); ++ind) {
                        if((elemText.charAt(ind) & 0xf000) == 0xf000)
                            buf.append((char)(elemText.charAt(ind) & 0xff));
                        else
                            buf.append(elemText.charAt(ind));
                    }
                    elemText = buf.toString();
                }

                // Scale is a percent and spacing is in twips. Example: scale 90 gives 0.9, and
                // spacing 40 gives 2.0pt.
                float scale = nextChar.getScale() / 100.0f;
                float spacing = nextChar.getSpacing() / 20.0f;
                if (spacing != 0.0f)
                    someSpacing = true;
                // justifyWarned is static, so this warning is logged once per JVM and not once per
                // document.
                if (someSpacing && para.getProps().getAlignment().isJustified() && !justifyWarned) {
                    logger.warn("PDF output converts justify align to left align if character spacing (condensed or expanded) is set.");
                    justifyWarned = true;
                }

                if (!nextChar.isSmallCaps()) { // not small caps, just simple case
                    TextChunk nextChunk = new TextChunk(elemText, fnt, scale, spacing);
                    phrase.add(buildChunks(nextChar, nextChunk, line, currentLink));
                } else {
                    PdfFont fntSmallCaps = getFont(nextChar, ElementChar.getSmallCapsSize((float)nextChar.getFontSize()), isCodePageOk(elemText));
                    // Runs of lowercase letters are uppercased and drawn in the smaller small-caps
                    // font, while other characters use the full size. Example: "Hello" gives "H"
                    // in the full font and "ELLO" in the small-caps font. Seeding isLower from the
                    // first character means the first flush is never empty.
                    boolean isLower = Character.isLowerCase(elemText.charAt(0));
                    buf.delete(0, buf.length());
                    for (int ind = 0; ind < elemText.length(); ++ind) {
                        char ch = elemText.charAt(ind);

                        // if not matching...
                        if (Character.isLowerCase(ch) != isLower) {
                            // write buffer
                            TextChunk nextChunk = new TextChunk(buf.toString(), isLower ? fntSmallCaps : fnt, scale, spacing);
                            phrase.add(buildChunks(nextChar, nextChunk, line, currentLink));
                            buf.delete(0, buf.length());
                        }
                        buf.append(Character.toUpperCase(ch));
                        isLower = Character.isLowerCase(ch);
                    }

                    TextChunk nextChunk = new TextChunk(buf.toString(), isLower ? fntSmallCaps : fnt, scale, spacing);
                    phrase.add(buildChunks(nextChar, nextChunk, line, currentLink));
                }
                continue;
            }
            Diagnostics.checkpoint();
            throw new IllegalArgumentException("writeLineBuffer cannot process elements of type " + elemOn.getClass().getName());
        }

        // A line that ends on a tab is treated as mode 3 so justified text stops left-aligned at
        // the tab.
        if (elements.get(elements.size() - 1) instanceof ElementTab) {
            if ((mode == 0) || (mode == 2))
                mode = 3; // stop at tab
        }
        // With no text and no leader tab, the extent falls back to the paragraph's horizontal
        // extent.
        if (xMin == Integer.MAX_VALUE) { // if no glyphs...
            Diagnostics.checkpoint();
            xMin = para.getExtent().x;
        }
        if (xMax == Integer.MIN_VALUE) { // if no glyphs...
            Diagnostics.checkpoint();
            xMax = para.getExtent().getRight();
        }

        try {
            writeTextLine(sect, markOn, crop, para, runDirection, mode, someSpacing, phrase, baseline,
                    rotation, new RectangleInt(xMin, yMin, xMax - xMin, yMax - yMin), algn);
        } catch (PdfOutputException e) {
            throw new IOException("writeLineBuffer()", e);
        }
    }


    /**
     * write the text line.
     *
     * @param sect             ElementSection we are in.
     * @param markOn           pointer to mark we should set as the bookmark (go to) on this 'page', if any.
     * @param crop             Object that puts limits on this area.
     * @param para             ElementPara for this line.
     * @param runDirection     direction to write run of text.
     * @param mode             print mode for this line.
     * @param someSpacing      true if any character spacing (squish/tracking) in this line.
     * @param phrase           text to write.
     * @param baseline         baseline for this line of text.
     * @param rotation         in clockwise degrees (0 is none, 90 is rotated right/clockwise).
     * @param textExtent       extent of this text.
     * @param algn             text alignment.
     */
    private void writeTextLine(ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para,
                               int runDirection, int mode, boolean someSpacing, TextPhrase phrase, int baseline,
                               float rotation, RectangleInt textExtent, int algn) throws IOException, PdfOutputException {

        try {
            // saveState is paired with restoreState in the finally block, so the clip ends with
            // this line even on an exception or the early return after rotated text.
            if (crop != null) {
                writer.content.saveState();
                // Twips to points with the y axis flipped to a bottom-left origin. Example: page
                // 15840, crop bottom 2880 gives y = (15840 - 2880) / 20 = 648pt.
                writer.content.rectangle(
                        crop.x / 20.0f,
                        (sect.getPageHeight().getValue() - crop.getBottom()) / 20.0f,
                        crop.width / 20.0f, crop.height / 20.0f);
                writer.content.clip();
                // Ends the clip path without painting it, so the rectangle is never stroked or
                // filled.
                writer.content.newPath();
            }

            // A right-aligned leader tab already set algn to 2, which takes precedence over the
            // paragraph alignment.
            if (algn == -1)
                algn = getAlignment(para, mode);
            if (rotation != 0.0f) // if not no rotation
                algn = 0;

            // Captured before the extent is widened below, so letter-by-letter output starts at
            // the first glyph and not at the padded or aligned edge.
            float xOn = textExtent.x / 20.0f;
            // Justified text keeps its exact extent because it is stretched to fill that width.
            // Other lines get room to grow: 6pt above and below without a crop, 18pt with one.
            if ((mode == 1) || !para.getProps().getAlignment().isJustified()) { // widen the extent, except for justified text.
                int xtra = (crop == null) ? 6 * 20 : 18 * 20;
                textExtent.setTop(textExtent.y - xtra);
                textExtent.setBottom(textExtent.getBottom() + xtra);
                switch (algn) {
                    case 0:
                        int right = (crop == null) ? sect.getPageWidth().getValue() : crop.getRight();
                        textExtent.setRight(Math.max(right, textExtent.getRight()));
                        break;

                    case 1:
                        // Centered text grows by the larger gap on both sides so its center stays
                        // put. Example: x 2000, right 4000, page 12240 gives gaps 2000 and 8240,
                        // so the extent becomes -6240..12240, still centered on 3000.
                        int xtraLeft = textExtent.x - ((crop == null) ? 0 : crop.x);
                        int xtraRight = ((crop == null) ? sect.getPageWidth().getValue() : crop.getRight()) -
                                textExtent.getRight();
                        int xtraLarger = Math.max(xtraLeft, xtraRight);
                        if (xtraLarger > 0) {
                            textExtent.setLeft(textExtent.x - xtraLarger);
                            textExtent.setRight(textExtent.getRight() + xtraLarger);
                        }
                        break;

                    case 2:
                        int left = (crop == null) ? 0 : crop.x;
                        textExtent.setLeft(Math.min(left, textExtent.x));
                        break;
                }
            }
            // pageBuilder must be set whenever a mark is passed. The mark points at the top-left
            // of the widened extent.
            if (markOn != null) {
                pageBuilder.addElement(markOn);
                pageBuilder.setPosition(textExtent.x, textExtent.y);
                pageBuilder.addElement(new ElementMarkEnd(markOn));
            }

            // Swapped only after the extent was widened, so the widening follows the logical
            // alignment and not the RTL-adjusted one.
            algn = adjustAlignment(algn, runDirection);
            if (rotation != 0.0f) { // if rotation
                float x = textExtent.x / 20.0f;
                float y = (sect.getPageHeight().getValue() - textExtent.y) / 20.0f;

                writer.showText(x, y, phrase, runDirection, rotation, algn);
                return;
            }

            TextColumn textToWrite = writer.getGraphics();

            textToWrite.setAlignment(algn);
            textToWrite.setRunDirection(runDirection);
            // A very large space/character ratio puts the extra width of a justified line into the
            // spaces rather than between letters.
            if (para.getProps().getAlignment().isJustified())
                textToWrite.setSpaceCharRatio(1.0E7f);
            if (!someSpacing) {
                // Twips to points with y flipped. Example: page 15840, baseline 1440 gives 720pt,
                // so the one-line column spans 719..722pt.
                textToWrite.setColumn(phrase,
                        textExtent.x / 20.0f, (sect.getPageHeight().getValue() - baseline) / 20.0f - 1.0f,
                        textExtent.getRight() / 20.0f, (sect.getPageHeight().getValue() - baseline) / 20.0f + 2.0f,
                        2.0f, algn);
                textToWrite.write();
            } else {
                // With any character spacing the phrase is written one code point per column, and
                // justification is not applied on this path. Each letter's x position is computed
                // here instead of by the column layout.
                for (Object item : phrase.getChunks()) {
                    TextChunk chunk = (TextChunk) item;
                    float spacingPts = chunk.getCharacterSpacing();

                    String text = chunk.getContent();
                    // Advances by code point so surrogate pairs are written as one glyph.
                    for (int ind = 0; ind < text.length(); ind += StringUtil.codePointLength(text, ind)) {
                        Diagnostics.checkpointIf(StringUtil.codePointLength(text, ind) > 1);
                        String chOn = StringUtil.codePointString(text, ind);

                        // if space, make it nbsp.
                        if (chOn.equalsIgnoreCase(" "))
                            chOn = new String("\u00A0");

                        // The letter keeps the source chunk's attributes (underline, background,
                        // rise, link) but not its scale or spacing. The spacing is applied through
                        // xOn instead.
                        TextChunk chunkLetter = new TextChunk(chOn, chunk.getFont());
                        chunkLetter.setAttributes(chunk.getAttributes());
                        TextPhrase subPhrase = new TextPhrase();
                        subPhrase.add(chunkLetter);

                        // The column is 1pt wider than the glyph so the letter fits on one line.
                        float width = chunkLetter.getWidth();
                        textToWrite.setColumn(subPhrase, xOn,
                                (sect.getPageHeight().getValue() - baseline) / 20.0f - 1.0f,
                                xOn + width + 1.0f, (sect.getPageHeight().getValue() - baseline) / 20.0f + 2.0f,
                                2.0f, algn);
                        textToWrite.write();
                        // Example: 6pt glyph plus 2pt spacing moves the next letter 8pt right.
                        xOn += width + spacingPts;
                    }
                }
            }
        } finally {
            if (crop != null)
                writer.content.restoreState();
        }
    }

    /**
     * Returns buffer containing tab chunk.
     *
     * @param tab   Element with tab info.
     * @param fnt   current font (if character between tabs) - used to size height.
     * @param chr   ElementChar for this tab, used for special formatting.
     * @return chunks for the tab.
     */
    private TextPhrase buildTabChunks(ElementTab tab, PdfFont fnt, ElementChar chr) {
        char content = tab.getTabStop().getLeaderChar();
        TextChunk chnk = new TextChunk("" + content, fnt);

        // The leader is repeated as many whole times as fit. Example: a 1440-twip tab and a 3pt
        // (60-twip) dot give 24 dots.
        float tabWidth = tab.getWidth();
        float chunkWidth = chnk.getWidth() * 20.0f;
        int multiple = (int)(tabWidth / chunkWidth);
        StringBuilder result = new StringBuilder(multiple);
        while (multiple-- > 0)
            result.append(content);

        TextChunk tabChunk = new TextChunk(result.toString(), fnt);
        if (chr.hasHighlight()) {  // if highlighting
            RgbColor backColor = chr.getHighlightColor();
            if (!backColor.equals(RgbColor.WHITE_ALIAS))  // skip the ignored highlight color.
                tabChunk.setBackground(backColor.getJavaColor(), 0f, 0f, 0f, 1.0f);
        }

        UnderlineProperty underline = chr.getUnderline();
        if (underline.getStyle() != 0) {
            Color color = underline.getColor().resolve(writer.outputState.getDocument().getTheme(), null).getJavaColor();
            float strikeThickness;
            float slope;

            // Same offsets as in buildChunks, so the two must change together. Underline style
            // codes without a case here draw no underline.
            switch (underline.getStyle()) {
                case 12: // single
                    strikeThickness = 17 / 20.0f;
                    slope = 0;
                    tabChunk.setUnderline(color, strikeThickness, slope, -1.75f, slope, 0);
                    break;

                case 11: // double
                    strikeThickness = 9 / 20.0f;
                    slope = 0;
                    tabChunk.setUnderline(color, strikeThickness, slope, -1.75f - 1, slope, 0);
                    tabChunk.setUnderline(color, strikeThickness, slope, -1.0f, slope, 0);
                    break;

                case 13: // thick
                    strikeThickness = 31 / 20.0f;
                    slope = 0;
                    tabChunk.setUnderline(color, strikeThickness, slope, -1.75f + 0.5f, slope, 0);
                    break;

                case 14: // words only
                    strikeThickness = 17 / 20.0f;
                    slope = 0;
                    return underlineChunk(tabChunk, strikeThickness, slope, color);
            }
        }

        return new TextPhrase(tabChunk);
    }

    /**
     * Returns buffer containing the chunk.
     *
     * @param chr   ElementChar for this chunk.
     * @param chnk  chunk to add to the phrase.
     * @param line  line we are writing.
     * @param link  link for this chunk, null if none.
     * @return chunks for the text.
     */
    private TextPhrase buildChunks(ElementChar chr, TextChunk chnk, ElementLine line, ElementLink link) {
        if (link != null)
            writer.addLinkAction(chnk, link);

        // Vertical shift is in twips, and the rise is in points.
        int vertShift = chr.getVerticalShift(chr.getVerticalAlign());
        if (vertShift != 0)
            chnk.setTextRise(vertShift / 20.0f);

        if (chr.isItalic()) // if italic
            chnk.setSkew(0.0f, 12f);

        if (chr.hasHighlight()) {  // if highlighting
            RgbColor backColor = chr.getHighlightColor();
            if (!backColor.equals(RgbColor.WHITE_ALIAS))  // skip the ignored highlight color.
                chnk.setBackground(backColor.getJavaColor(), 0f, 0f, 0f, 1.0f);
        }

        if (chr.getStrikethrough() != 0) {
            // Height is taken from the line ascent in twips. Example: ascent 240 gives 62.7 twips,
            // so the strike sits 3.13pt above the baseline.
            float strikeHeight = line.getAscent() / 3.83f;
            float strikeThickness = 0.75f;
            float slope = 0;
            switch (chr.getStrikethrough()) {
                case 1: // single
                    chnk.setUnderline(chr.getColor().getJavaColor(), strikeThickness, slope, strikeHeight / 20.0f, slope, 0);
                    break;

                case 2: // double
                    // Double strike draws one line 1pt lower and one 0.9pt higher than the single
                    // line.
                    chnk.setUnderline(chr.getColor().getJavaColor(), strikeThickness, slope, (strikeHeight - 20.0f) / 20.0f, slope, 0);
                    chnk.setUnderline(chr.getColor().getJavaColor(), strikeThickness, slope, (strikeHeight + 18.0f) / 20.0f, slope, 0);
                    break;
            }
        }

        UnderlineProperty underline = chr.getUnderline();
        if (underline.getStyle() != 0) {
            Color color = underline.getColor().resolve(writer.outputState.getDocument().getTheme(), null).getJavaColor();
            float strikeThickness;
            float slope;

            switch (underline.getStyle()) {
                case 12: // single
                    strikeThickness = 17 / 20.0f;
                    slope = 0;
                    chnk.setUnderline(color, strikeThickness, slope, -1.75f, slope, 0);
                    break;

                case 11: // double
                    strikeThickness = 9 / 20.0f;
                    slope = 0;
                    chnk.setUnderline(color, strikeThickness, slope, -1.75f - 1, slope, 0);
                    chnk.setUnderline(color, strikeThickness, slope, -1.0f, slope, 0);
                    break;

                case 13: // thick
                    strikeThickness = 31 / 20.0f;
                    slope = 0;
                    chnk.setUnderline(color, strikeThickness, slope, -1.75f + 0.5f, slope, 0);
                    break;

                case 14: // words only
                    strikeThickness = 17 / 20.0f;
                    slope = 0;
                    return underlineChunk(chnk, strikeThickness, slope, color);
            }
        }

        return new TextPhrase(chnk);
    }

    /**
     * Returns buffer containing the chunk but underlined on words only.
     *
     * @param chnk  chunk to add to the phrase.
     * @param strikeThickness   thickness of line, in points.
     * @param slope             slope of line.
     * @param color             color of underline.
     * @return chunks for the text.
     */
    private TextPhrase underlineChunk(TextChunk chnk, float strikeThickness, float slope, Color color) {
        // Words are underlined, and runs of spaces are emitted as separate chunks without an
        // underline. Example: "ab  cd" gives "" , "ab" (underlined), "  ", "cd" (underlined).
        TextPhrase toReturn = new TextPhrase();
        String origText = chnk.getContent();
        String spaceBuffer = "";
        int index = 0;
        while (index != -1) {
            index = origText.indexOf(' ');
            if (index != -1) {
                if (index == 0) {
                    spaceBuffer += origText.substring(0, index + 1);
                    origText = origText.substring(index + 1);
                } else {
                    toReturn.add(new TextChunk(spaceBuffer, chnk.getFont()));
                    spaceBuffer = "";
                    TextChunk toUnderline = new TextChunk(origText.substring(0, index), chnk.getFont());
                    toUnderline.setUnderline(color, strikeThickness, slope, -1.75f, slope, 0);
                    toReturn.add(toUnderline);
                    origText = origText.substring(index);
                }
            }
        }
        if (origText.length() > 0) {
            if (spaceBuffer.length() > 0)
                toReturn.add(new TextChunk(spaceBuffer, chnk.getFont()));
            TextChunk toUnderline = new TextChunk(origText, chnk.getFont());
            toUnderline.setUnderline(color, strikeThickness, slope, -1.75f, slope, 0);
            toReturn.add(toUnderline);
        }
        return toReturn;

    }

    /**
     * Returns run direction for this character - can be mixed.
     *
     * @param runProps properties of this run.
     * @return run direction
     */
    private int getRunDirection(ElementChar runProps) {
        // 2 is left-to-right and 3 is right-to-left, matching the values used in writeLineBuffer.
        return runProps.isLeftToRight() ? 2 : 3;
    }

    /**
     * get the text alignment for this line.
     *
     * @param para  ElementPara for this line.
     * @param mode  print mode for this line.
     * @return text alignment for this line.
     */
    private int getAlignment(ElementPara para, int mode) {
        // Mode 1 always writes left-aligned.
        if (mode == 1)
            return 0;

        char algn = para.getProps().getAlignment().getAlignChar();
        if (para.getProps().getAlignment().isJustified()) {
            switch (mode) {
                case 2:
                case 4:
                    return 8;
                case 3:         // if on tab we always want left aligned.
                case 5:
                    return 0;
                default:
                    return 3;
            }
        }

        switch (algn) {
            case 'c':
                return 1;

            case 'r':
                return 2;

            default:
                return 0;
        }
    }

    /**
     * get the text alignment for this line. In iText left and right are always in relation to the text
     * normal direction. Compensate for RTL as expected.
     *
     * @param align         alignment for this line (from RTF).
     * @param runDirection  direction to write run.
     */
    private int adjustAlignment(int align, int runDirection) {
        // For right-to-left text, left and right alignment are swapped. Center and the justified
        // values are returned unchanged.
        if (runDirection != 3)
            return align;

        switch (align) {
            case 0:
                return 2;
            case 2:
                return 0;
            default:
                return align;
        }
    }

    /**
     * Adds a destination (used in op to mark positions in the document).
     *
     * @param elem     ElementMark element.
     * @param xMark    x position, in twips, of the location.
     * @param yMark    y position, in twips, of the location.
     * @param tocOn    depth in toc hierarchy to show this item, 0 to do not show.
     * @param tocText  text to show in table of contents.
     */
    @Override
    public void addMarkDestination(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
        writer.addMarkDestination(elem, xMark, yMark, tocOn, tocText);
    }

    /**
     * Adds a picture to the PDF (that a user wants displayed directly on the page).
     *
     * @param height     Height of the image on the page.
     * @param crop       Object that puts limits on this area.
     * @param elem       entry to get the picture (and its location) from.
     * @param defaultDPI resolution of the text.
     * @param linkOn     link on this image (if any).
     * @param level      level or 0-255 user wants the image performed.
     */
    @Override
    public void drawPicture(int height, RectangleInt crop, ElementPict elem, int defaultDPI, ElementLink linkOn,
                                int level) throws IOException {
        writer.drawPicture(elem, crop, defaultDPI, linkOn, level);
    }

    /**
     * Adds a shape to the PDF (that a user wants displayed directly on the page).
     *
     * @param shape ShapeEntry entry to get the shape from.
     * @param theme Theme associated with this shape (may be null).
     */
    @Override
    public void drawShape(ElementShape shape, Theme theme) throws IOException {
        writer.drawShape(shape, theme);
    }

    @Override
    public void addPdfPages(ElementPdf elem, ElementSection sectOn, boolean insertNewPage) throws IOException, OutputLimitationException {
        writer.addPdfPages(elem, sectOn, insertNewPage);
    }


    /**
     * Returns true if this engine can output form fields with both right and left text formatting -- yes!
     *
     * @return true if support right and left justify in forms.
     */
    @Override
    public boolean isTextLayoutSupported() {
        return true;
    }

    /**
     * Adds a text field to the PDF.
     *
     * @param extent       field extent.
     * @param parentFormat the paragraph format properties of the parent frame field.
     * @param defaultChr   default character formatting.
     * @param name         name of field, or null.
     * @param text         text to display in field, or null.
     * @param multiLine    true if a multiline text field, false if not.
     * @param enabled      true if this field should be enabled, false if it is written to be read only.
     */
    @Override
    public void addTextField(RectangleInt extent, ElementParaProps parentFormat, ElementChar defaultChr, String name,
                             String text, boolean multiLine, boolean enabled) throws IOException, OutputLimitationException {
        // Twips to points with y flipped to a bottom-left origin. Example: y 1440, height 720,
        // page height 15840 gives lly = (15840 - 2160) / 20 = 684pt.
        float llx = extent.x / 20.0f;
        float lly = (getPageHeight() - (extent.y + extent.height)) / 20.0f;
        float urx = (extent.x + extent.width) / 20.0f;
        float ury = (getPageHeight() - extent.y) / 20.0f;
        writer.addTextField(llx, lly, urx, ury, parentFormat, defaultChr, name, text, multiLine, enabled);
    }

    /**
     * Adds a choice field, or combo box, to the PDF.
     *
     * @param extent        field extent.
     * @param name          name of field, or null.
     * @param selectedIndex Index of choice currently selected, or -1.
     * @param options       list of all choices to display in the combo box.
     * @param editable      true if this combo box is editable, false if it is read only.
     * @param formatting    character formatting.
     */
    @Override
    public void addChoiceField(RectangleInt extent, String name, int selectedIndex, String[] options, boolean editable,
                               ElementChar formatting) throws IOException, OutputLimitationException {
        float llx = extent.x / 20.0f;
        float lly = (getPageHeight() - (extent.y + extent.height)) / 20.0f;
        float urx = (extent.x + extent.width) / 20.0f;
        float ury = (getPageHeight() - extent.y) / 20.0f;
        writer.addChoiceField(llx, lly, urx, ury, name, selectedIndex, options, editable, formatting);
    }

    /**
     * Adds a radio or check box to the PDF.
     *
     * @param extent position and extent of the check box.
     * @param form   form info.
     */
    @Override
    public void addCheckBox(RectangleInt extent, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        float llx = extent.x / 20.0f;
        float lly = (getPageHeight() - (extent.y + extent.height)) / 20.0f;
        float urx = (extent.x + extent.width) / 20.0f;
        float ury = (getPageHeight() - extent.y) / 20.0f;
        writer.addCheckBox(llx, lly, urx, ury, form);
    }

    /**
     * Close this page writer as no more content is needed.
     */
    @Override
    public void closeDocument() {
        writer.closeDocument();
    }

    /**
     * Include a blank but editable text field.
     */
    @Override
    public void writeBlankText() throws IOException, OutputLimitationException {
        writer.writeBlankText();
    }

    /**
     * Normal way to end a page so we can prep for a new one.
     */
    @Override
    public void endPage() {
        writer.endPage();
    }

    /**
     * Add a background image to be displayed on all pages (watermark).
     *
     * @param defaultDPI resolution of the text.
     * @param sectOn     current section.
     */
    @Override
    public void addBackgroundImage(int defaultDPI, ElementSection sectOn) throws IOException {
        writer.addBackgroundImage(defaultDPI, sectOn);
    }

    /**
     * Determine (and return) the width of the text.
     *
     * @param bulletChar bullet character formatting.
     * @param text       text to measure.
     */
    @Override
    public int getTextWidth(ElementChar bulletChar, String text) throws IOException, OutputLimitationException {
        return writer.getTextWidth(bulletChar, text);
    }

    @Override
    public void moveTo(float x, float y) {
        writer.moveTo(x, y);
    }

    @Override
    public void endPath() {
        writer.endPath();
    }

    @Override
    public void lineTo(float x, float y) {
        writer.lineTo(x, y);
    }

    @Override
    public void strokePath() {
        writer.strokePath();
    }

    @Override
    public void fillPath() {
        writer.fillPath();
    }

    @Override
    public void finishPage() {
        // An IOException is logged and not propagated, so the caller cannot see a failed page
        // write.
        try {
            writer.finishPage();
        } catch (IOException e1) {
            logger.warn("writeContentToStream()", e1);
        }
    }

    @Override
    public void setDash(float unitsOn, float unitsOff, float phase) {
        writer.setDash(unitsOn, unitsOff, phase);
    }

    @Override
    public void clearDash() {
        writer.clearDash();
    }

    @Override
    public void setFillColor(int red, int green, int blue) {
        writer.setFillColor(red, green, blue);
    }

    @Override
    public void appendRect(float x, float y, float w, float h) {
        writer.appendRect(x, y, w, h);
    }

    @Override
    public void drawOverlayRect(float x, float y, float w, float h, int red, int green, int blue) {
        writer.drawOverlayRect(x, y, w, h, red, green, blue);
    }

    @Override
    public void setLineWidth(float width) {
        writer.setLineWidth(width);
    }

    @Override
    public void setStrokeColor(int red, int green, int blue) {
        writer.setStrokeColor(red, green, blue);
    }
}
