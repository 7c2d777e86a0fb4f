package net.evsavo.format.pdf;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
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
import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.PageRenderer;
import net.evsavo.format.pdf.output.PdfChunk;
import net.evsavo.format.pdf.output.PdfException;
import net.evsavo.format.pdf.output.PdfFont;
import net.evsavo.format.pdf.output.PdfPhrase;
import net.evsavo.format.pdf.output.column.PdfColumnText;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.ProcessPdfAPI;

/**
 * This is an implementation of an ElementBuilder that draws directly to a PDF document.
 * <p/>
 * @see net.evsavo.format.PageOutputBuilder
 */

public class iTextOutputBuilder extends BaseOutputBuilder implements PageRenderer {
    /**
     * This is the object used to write PDF information to an output stream.
     */
    private PdfDocumentWrapper pdfWriter;

    private PageOutputBuilder parentBuilder = null;

    /**
     * If true, the user wants us to be paranoid about glyph availability.
     */
    private boolean checkForGlyphs;

    /**
     * This is the logger for our class.
     */
    private static Logger logger = Logger.getLogger(iTextOutputBuilder.class);

    /**
     * If true, this is a PDF building using the RGB solid color blending space rather than the
     * default spot color.
     */
    private boolean rgbTransparencyBlending;

    /**
     * If true, put up justifyWarning message.
     */
    private static boolean justifyWarned;

    /**
     * Link on the current line (can span multiple ElementChars).
     */
    private ElementLink currentLink = null;

    /**
     * Creates a builder that writes the generated document to the given output stream.
     *
     * @param rtfDoc the document being generated.
     * @param file the output stream to write the output document to.
     * @param process the ProcessAPI that defines how the output should be generated.
     * @throws java.io.IOException thrown by underlying libraries.
     */
    public iTextOutputBuilder(Document rtfDoc, OutputStream file, ProcessPdfAPI process ) throws IOException
        {
        super();
        // Both flags are read before the wrapper is built, because rgbTransparencyBlending is
        // passed to its constructor.
        checkForGlyphs = process.getProperties().getBoolean("check.for.glyphs");
            rgbTransparencyBlending = process.getProperties().getBoolean("pdf.rgbTransparencyBlendingSpace");
        pdfWriter = new PdfDocumentWrapper(rtfDoc,file,process, rgbTransparencyBlending);
        }

    @Override
    public void setPageBuilder(PageOutputBuilder parent) {
        parentBuilder = parent;
        // The wrapper gets the same parent, so both hold the same page builder.
        pdfWriter.setPageOutputBuilder(parent);
    }

    @Override
    public int getPageNumber() {
        return pdfWriter.getPageHeight();
    }

    /**
     * Start to output a new page. If it is first page be sure to set things like output file.
     *
     * @param width      the width of the page in twips.
     * @param height     the height of the page in twips.
     * @param leftMargin the size of the left margin in twips.
     * @param rightMargin the size of the right margin in twips.
     * @param topMargin the size of the top margin in twips.
     * @param bottomMargin the size of the bottom margin in twips.
     * @param background the page background color or null if transparent.
     */
    @Override
    public void startPage(int width, int height, int leftMargin, int rightMargin, int topMargin, int bottomMargin, RgbColor background) {
        pdfWriter.startPage(width, height, leftMargin, rightMargin, topMargin, bottomMargin, background);
    }

    /**
     * FontProps  is a struct-like class for holding all the info that defines a font object to
     * enable it to be cached.
     */
    private static class FontProps {
        /**
         * font name.
         */
        String fontName;
        /**
         * true to use boldfaced version.
         */
        boolean bold;
        /**
         * true to use italicized version.
         */
        boolean italic;
        /**
         * in pixels (so 96 dpi).
         */
        float displaySize;
        /**
         * false if font encoding must be Identity-H.
         */
        boolean codePageOk;
        /**
         * the color of the text.
         */
        Color textColor;

        /**
         * create new Font
         *
         * @param fontName font name.
         * @param bold true to use boldfaced version of font.
         * @param italic true to use italicized version of font.
         * @param displaySize font point size in pixels (so 96 dpi).
         * @param codePageOk false if font encoding must be Identity-H.
         * @param textColor the color of the text.
         */
        public FontProps(String fontName, boolean bold, boolean italic, float displaySize, boolean codePageOk, Color textColor) {
            this.fontName = fontName;
            this.bold = bold;
            this.italic = italic;
            this.displaySize = displaySize;
            this.codePageOk = codePageOk;
            this.textColor = textColor;
        }

        /**
         * Test if two objects are the same.
         *
         * @param o the object to test for equality to.
         * @return true if the objects are the same.
         */
        @Override
        public boolean equals(Object o) {
            // fontName and textColor must be non-null, because both equals and hashCode
            // dereference them.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FontProps fontProps = (FontProps) o;
            if (bold != fontProps.bold) return false;
            if (codePageOk != fontProps.codePageOk) return false;
            // Sizes are compared exactly, so 11.99 and 12.0 are separate cache entries.
            if (displaySize != fontProps.displaySize) return false;
            if (italic != fontProps.italic) return false;
            if (!textColor.equals(fontProps.textColor)) return false;
            if (!fontName.equals(fontProps.fontName)) return false;
            return true;
        }

        /**
         * Get a number that should be about the same for two objects if they are the same.
         *
         * @return a number that for two objects should be about the same
         * if the objects are the same.
         */
        @Override
        public int hashCode() {
            int result = fontName.hashCode();
            result += bold ? 31 : 0;
            result += italic ? 37 : 0;
            result += codePageOk ? 41 : 0;
            // The size is truncated for hashing, so 12.0 and 12.7 hash alike but stay unequal.
            // This is consistent with equals.
            result = result ^ (int) displaySize;
            result = result ^ textColor.hashCode();
            return result;
        }
    }

    /**
     * This keeps track of all the fonts which have been created, so they can be looked
     * up rather than rebuilt every time. <FontProps, PdfFont>
     */
    private Map<FontProps, PdfFont> fontCache = new HashMap<>();

    /**
     * Holds the resolved font plus flags that are true only when resolveFont fell back to the
     * plain face and the style must be simulated.
     */
    @SuppressWarnings("WeakerAccess")
    private static class FontAndAttributes {

        private PdfFont font;

        private boolean renderBold;

        private boolean renderItalic;

        public FontAndAttributes(PdfFont font, boolean renderBold, boolean renderItalic) {
            this.font = font;
            this.renderBold = renderBold;
            this.renderItalic = renderItalic;
        }

        public PdfFont getFont() {
            return font;
        }

        public boolean getRenderBold() {
            return renderBold;
        }

        public boolean getRenderItalic() {
            return renderItalic;
        }

        @Override
        public String toString() {
            return "FontAndAttributes{" +
                "font=" + font +
                ", renderBold=" + renderBold +
                ", renderItalic=" + renderItalic +
                '}';
        }
    }

    /**
     * Return the font and attributes that should be used to draw the text defined by properties.
     * This function tries hard to return the requested properties, except that if we need to ensure
     * we can render all the requested characters, it may change bold and/or italic.
     *
     * @param chrFormat the font properties.
     * @param str the text to find a font to draw.
     * @param fontSize the size of the font to use, in pixels (96dpi).
     * @param codePageOk true if the standard codepage encoding is ok, false if Identity-H must be used.
     * @return a font that can draw str.
     */
    private FontAndAttributes resolveFont(ElementChar chrFormat, String str, float fontSize, boolean codePageOk) throws IOException, OutputLimitationException {
        // The text color is part of the cache key because setColor changes the cached PdfFont
        // itself, so two colors at the same face and size must each get their own PdfFont object.
        FontProps props = new FontProps(chrFormat.getFontName(), chrFormat.isBold(), chrFormat.isItalic(), fontSize, codePageOk, chrFormat.getTextColor().getJavaColor());
        PdfFont font = fontCache.get(props);
        if (font == null) {
            font = pdfWriter.getFont(props.fontName, chrFormat.isBold(), chrFormat.isItalic(), fontSize, true, codePageOk);
            font.setColor(props.textColor);
            fontCache.put(props, font);
        }

        if (!checkForGlyphs || (!chrFormat.isBold() && !chrFormat.isItalic()) || (chrFormat.getSuperSub() != 2 && chrFormat.getSuperSub() != 3)) {
            // if glyphs is false or not marked bold or italic or it is not marked 2 or 3 in super/sub,
            // we just use the originally requested font
            return new FontAndAttributes(font, false, false);
        }

        boolean haveGlyphs = true;
        // An empty string passes this check, so tab leaders, which are resolved with "", never
        // take the fallback. Each UTF-16 unit is tested separately.
        for (int ind1n = 0; ind1n < str.length(); ind1n++) {
            if (!font.getBaseFont().hasGlyph(str.charAt(ind1n))) {
                haveGlyphs = false;
                break;
            }
        }

        if (haveGlyphs) {
            return new FontAndAttributes(font, false, false);
        }

        // We do not have all the glyphs we want in the fancy bold/italic. Change to normal.
        logger.warn("The font " + props.fontName + "(" + (props.bold ? " bold," : "") +
                (props.italic ? "italic" : "") + "cannot render the text " + str +
                ". Using normal style for font and will transform the glyphs");
        // The fallback key is plain, so it shares a cache entry with ordinary runs of the same
        // font, size, codePageOk and color.
        props = new FontProps(chrFormat.getFontName(), false, false, fontSize, codePageOk, chrFormat.getTextColor().getJavaColor());
        font = fontCache.get(props);
        if (font == null) {
            font = pdfWriter.getFont(props.fontName, false, false, fontSize, true, codePageOk);
            font.setColor(props.textColor);
            fontCache.put(props, font);
        }
        // The requested bold and italic come back as render flags, so buildChunkPhrase simulates
        // them with a stroke and a skew on the plain face.
        return new FontAndAttributes(font, chrFormat.isBold(), chrFormat.isItalic());
    }

    /*
     * Renders the given line of text. A line is a single row of text within a paragraph. So
     * it is possible line a paragraph should be rendered on several calls to this.
     *
     * @param elements the elements to be rendered. It must contain only one paragraph worth
     * of text, and must not contain any sections. It is simply an array of text elements,
     * tabs, etc. to be written in order.
     * @param sect the current output section we are inside, or null if none.
     * @param markOn the mark we want this line associated with, or null if it is not on
     * a mark.
    * @param crop the clipping rectangle for the text, or null if none.
     * @param para the paragraph we are part of, or null if none.
     * @param line the color, tabs, indentation, etc. of the line. This is never null.
     * @param chrOn the current character properties when the line was started (for the text
     * at start of this line that was carried over from a previous line). This is never null.
     * @param mode the position line is within a paragraph.
     * @param rotation the angle the text is being drawn at (0 to 359). If non-zero an angled text
     * line is desired and the location/size of the line may not be contiguous.
     */
    @Override
    public void renderLine(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, final RectangleInt crop,
                           ElementPara para, ElementLine line, ElementChar chrOn, int mode, final float rotation) throws IOException, OutputLimitationException {
        if (elements.isEmpty())
            return;

        PdfPhrase phrase = new PdfPhrase();
        // Text and tabs before the first ElementChar use the properties carried over from the
        // previous line.
        ElementChar nextChar = chrOn;
        int baseline = line.getBaseline();
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        // Unrotated lines seed the vertical range from the line metrics. Rotated lines start from
        // sentinels, so only the text positions set it.
        int yMin = rotation == 0 ? line.getBaseline() - line.getAscent() : Integer.MAX_VALUE;
        int yMax = rotation == 0 ? line.getBaseline() + line.getDescent() : Integer.MIN_VALUE;
        boolean someSpacing = false;

        // if the last element is a tab in these line positions, we switch mode
        // to prevent justified alignment - if we did not, the text would have the
        // width of the section/paragraph & we don't have the width of the tab, and the last
        // tab should be right/center/decimal or it is not visible anyway.

        int algn = -1;
        boolean haveTab = false;
        int runDirection = 2; // left to right
        for(final Element elemOn : elements) {
            if (elemOn instanceof ElementTab) {
                ElementTab tabOn = (ElementTab) elemOn;
                // Zero-width tabs are skipped entirely and do not count as a tab for the justified
                // right edge.
                if (tabOn.getWidth() <= 0)
                    continue;
                haveTab = true;
                // Tabs without a leader still set haveTab, but they add nothing to the phrase or
                // to the x range.
                if (!tabOn.getTabStop().hasLeader())
                    continue;
                xMin = Math.min(xMin, tabOn.getX());
                xMax = Math.max(xMax, tabOn.getX() + tabOn.getWidth());
                FontAndAttributes fnt = resolveFont(nextChar, "", nextChar.getFontSize(), true);
                PdfPhrase tab = buildTabPhrase(tabOn, fnt.getFont(), nextChar);
                phrase.add(tab);
                // Any right-aligned leader tab on the line forces right alignment. -1 means the
                // alignment is taken from the paragraph later.
                if (tabOn.getTabStop().getAlignment() == 'r') {
                    algn = 2; // right
                }
            }
            else if (elemOn instanceof ElementChar) {
                nextChar = (ElementChar)elemOn;
                // The direction starts at 2 (left to right) and stays updated while it is 2, so
                // one right-to-left run (3) makes the whole line right to left. Mode 1 keeps the
                // line left to right.
                if (mode != 1 && runDirection == 2)
                    runDirection = runDirectionOf(nextChar);
            }
            else if (elemOn instanceof ElementLink) {
                // currentLink is a field, so a link opened on one line still applies to later
                // lines until its ElementLinkEnd.
                currentLink = (ElementLink)elemOn;
            }
            else if (elemOn instanceof ElementLinkEnd) {
                currentLink = null;
            }
            else if (elemOn instanceof ElementText) {
                ElementText textOn = (ElementText)elemOn;
                xMin = Math.min(xMin, textOn.getX());
                int rightEdge = textOn.getX()+textOn.getWidth();
                // haveTab is set only by positive-width tabs that come before this text in the
                // list, so text ahead of a tab can still reach its justified right edge.
                if (!haveTab && para.getParaProps().getAlign().isJustified()) {
                    rightEdge = Math.max(rightEdge, textOn.getJustifiedRight());
                }
                xMax = Math.max(xMax, rightEdge);
                if (rotation != 0 && para.getParaProps().getHorzAlign() != null && para.getParaProps().getHorzAlign().equals(HorzAlignProperty.BASELINE)) {
                    yMin = Math.min(yMin, textOn.getY());
                } else {
                    yMin = Math.min(yMin, textOn.getY() - line.getAscent());
                }
                yMax = Math.max(yMax, textOn.getY() + line.getDescent());
                String text = textOn.getText();
                // All caps is applied before the control-character pass, so the cleaned text is
                // what the font is resolved for.
                String elemText = (!nextChar.isAllCaps()) ? text : text.toUpperCase();

                // replace control characters with spaces and non-breaking hyphens with hyphens.
                final StringBuilder buf = new StringBuilder();
                for (int ind = 0; ind < elemText.length(); ind++) {
                    // Each input character gives exactly one output character, so the length is
                    // unchanged. Characters below U+0020 become spaces and U+2011 becomes '-'.
                    if (elemText.charAt(ind) < ' ')
                        buf.append(' ');
                    else if (elemText.charAt(ind) == 0x2011)
                        buf.append('-');
                    else
                        buf.append(elemText.charAt(ind));
                }
                elemText = buf.toString();

                FontAndAttributes fnt = resolveFont(nextChar, elemText, nextChar.getFontSize(), isCodePageOk(elemText));
                if (fnt.getFont().isSymbol()) {
                    // remove special code at top of character.
                    buf.delete(0, buf.length());
                    for (int ind = 0; ind < elemText.length(); ind++) {
                        if ((elemText.charAt(ind) & 0x00F000) == 0x00F000)
                            buf.append((char)(elemText.charAt(ind) & 0x00FF));
                        else
                            buf.append(elemText.charAt(ind));
                    }
                    elemText = buf.toString();
                }

                // The scale is a percent and the spacing is in twips: 150 becomes 1.5 and 40
                // becomes 2pt.
                float scale = nextChar.getScale() / 100.0f;
                float spacing = nextChar.getSpacing() / 20.0f;
                // someSpacing stays set for the rest of the line, so one spaced run sends every
                // chunk on the line down the character-by-character path in writeTextRun.
                if (spacing != 0)
                    someSpacing = true;
                // justifyWarned is static, so this warning is logged once for all builders in the
                // process.
                if(someSpacing && para.getParaProps().getAlign().isJustified() && !justifyWarned) {
                    logger.warn("PDF output converts justify align to left align if character spacing (condensed or expanded) is set.");
                    justifyWarned = true;
                }

                if (!nextChar.isSmallCaps()) {
                    String s = elemText;
                    FontAndAttributes font = fnt;
                    float scaling = scale;
                    float spacing1 = spacing;
                    PdfChunk nextChunk = new PdfChunk(s, font.getFont(), scaling, spacing1);
                    phrase.add(buildChunkPhrase(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(), nextChunk, line, currentLink));
                } else {
                    // Small caps draw lowercase runs as capitals in the smaller font and all other
                    // characters at the full size, so "Hello" becomes "H" at full size and "ELLO"
                    // at small size.
                    final FontAndAttributes fntSmallCaps = resolveFont(nextChar, elemText, ElementChar.smallCapsSize(nextChar.getFontSize()), isCodePageOk(elemText));
                    // isLower is seeded from the first character, so the first pass never flushes
                    // and no empty chunk starts the phrase. Empty text still adds one empty
                    // full-size chunk after the loop.
                    boolean isLower = false;
                    if (!TextUtils.isNullOrEmpty(elemText) && Character.isLowerCase(elemText.charAt(0)))
                        isLower = true;
                    buf.delete(0, buf.length());
                    for (int ind1 = 0; ind1 < elemText.length(); ind1++) {
                        char ch = elemText.charAt(ind1);
                        // A chunk is flushed each time the lowercase state changes, and
                        // non-letters count as not lowercase. "ab cd" becomes "AB" at small size,
                        // " " at full size and "CD" at small size.
                        if (Character.isLowerCase(ch) != isLower) {
                            // NOTE: this chunk-building code is repeated after the loop; keep both in sync.
                            String s = buf.toString();
                            FontAndAttributes font = isLower ? fntSmallCaps : fnt;
                            float scaling = scale;
                            float spacing1 = spacing;
                            PdfChunk nextChunk = new PdfChunk(s, font.getFont(), scaling, spacing1);
                            phrase.add(buildChunkPhrase(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(), nextChunk, line, currentLink));
                            buf.delete(0, buf.length());
                        }
                        buf.append(Character.toUpperCase(ch));
                        isLower = Character.isLowerCase(ch);
                    }
                    // NOTE: this chunk-building code is repeated inside the loop; keep both in sync.
                    String s = buf.toString();
                    FontAndAttributes font = isLower ? fntSmallCaps : fnt;
                    float scaling = scale;
                    float spacing1 = spacing;
                    PdfChunk nextChunk = new PdfChunk(s, font.getFont(), scaling, spacing1);
                    phrase.add(buildChunkPhrase(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(), nextChunk, line, currentLink));
                }
            }
            else {
                // Only tabs, chars, links, link ends and text are accepted. Any other type traps
                // and throws.
                Assertions.trap();
                throw new IllegalArgumentException("writeLineBuffer cannot process elements of type "+elemOn.getClass().getName());
            }
        }

        // After this switch to mode 3, alignmentFor returns left (0) for a justified paragraph
        // instead of 8.
        if (elements.get(elements.size()-1) instanceof ElementTab && (mode == 0 || mode == 2)) {
            mode = 3;
        }

        // These fallbacks apply when neither text nor a leader tab set the x range, and they need
        // a non-null para.
        if (xMin == Integer.MAX_VALUE) {
            Assertions.trap();
            xMin = para.getExtent().x;
        }
        if (xMax == Integer.MIN_VALUE) {
            Assertions.trap();
            xMax = para.getExtent().getRight();
        }

        try {
            // With xMin 1440 and xMax 4320 the extent is 2880 twips wide.
            writeTextRun(sect, markOn, crop, para, runDirection, mode, someSpacing, phrase, baseline, rotation, new RectangleInt(xMin,yMin,xMax-xMin,yMax-yMin), algn);
        }
        catch (PdfException e) {
            // PdfException is wrapped so callers see only the declared IOException.
            throw new IOException("writeLineBuffer()", e);
        }
    }

    /**
     * This renders the given phrase as a single line (unbreakable) of text into the bounding rectangle.
     * @param sect the section containing the paragraph we are part of, or null if none.
     * @param markOn the mark we want this line associated with, or null if it is not on
     * a mark.
     * @param crop the clipping rectangle for the text, or null if none.
     * @param para the paragraph containing the text, or null if none.
     * @param runDirection the direction (LTR or RTL) of the line.
     * @param mode the position line is within a paragraph.
     * @param someSpacing true if some of the text has spacing (condensed or expanded), false if not.
     * @param phrase the text to output (does not include trailing spaces or tabs).
     * @param baseline the baseline of the line, in twips from top of page.
     * @param rotation the angle the text is being drawn at (0 to 359). If non-zero an angled text
     * line is desired and the location/size of the line may not be contiguous.
     * @param textExtent the extent the text must fit into.
     * @param algn the alignment to use, or -1 to compute it from the paragraph.
     */
    private void writeTextRun(final ElementSection sect, final ElementMark markOn, final RectangleInt crop, final ElementPara para, final int runDirection, final int mode, final boolean someSpacing, final PdfPhrase phrase, final int baseline, final float rotation, final RectangleInt textExtent, int algn) throws IOException, PdfException {
        try {
            // Crop coordinates are twips from the top of the page. PDF measures in points from the
            // bottom, so y is flipped and divided by 20. A crop bottom of 2880 on a 15840 page
            // gives 648pt. sect must be non-null whenever crop is set.
            if (crop != null) { // if it is cropped, set it (matched by the restore in the finally block)
                pdfWriter.content.saveState();
                pdfWriter.content.rectangle(crop.x / 20f, (sect.getPageHeight().getValue() - crop.getBottom()) / 20f, crop.width / 20f,
                        crop.height / 20f);
                pdfWriter.content.clip();
                // The clip takes effect when the path ends. newPath ends it without painting the
                // rectangle.
                pdfWriter.content.newPath(); // sets crop
            }

            // A right leader tab (2) overrides the paragraph alignment, and any rotation overrides
            // both with left.
            if (algn == -1)
                algn = alignmentFor(para, mode);
            if (rotation != 0)
                algn = 0; // left

            float xOn = textExtent.x / 20f;
            // Only unrotated lines that are not justified, or are the mode 1 line, are widened.
            // Justified lines keep their exact extent so the stretch fits that width.
            if (rotation == 0 && (mode == 1 || !para.getParaProps().getAlign().isJustified())) {
                // The padding is 120 twips (6pt), or 360 twips (18pt) when cropped, added above
                // and below.
                int xtra = (crop == null) ? 120 : 360;   // height can change with the chars in a line - just set a large area.
                textExtent.setTop(textExtent.y-xtra);
                textExtent.setBottom(textExtent.getBottom() + xtra);
                // Codes 0, 1 and 2 are left, center and right. The box is widened on the side away
                // from the anchor so the text has room and does not wrap. Codes 3 and 8 do not
                // match any case and keep their extent.
                switch (algn) {
                    case 0: { // left
                        int right = (crop == null) ? sect.getPageWidth().getValue() : crop.getRight();
                        textExtent.setRight(Math.max(right, textExtent.getRight()));
                        break;
                    }

                    // Both sides grow by the larger slack, so the center stays put. With x=2000,
                    // right=6000 and a page width of 12240, the slack is 2000 and 6240, which
                    // gives left -4240 and right 12240, still centered at 4000.
                    case 1: { // center
                        int xtraLeft = textExtent.x - ((crop == null) ? 0 : crop.x);
                        int xtraRight = ((crop == null) ? sect.getPageWidth().getValue() : crop.getRight()) - textExtent.getRight();
                        int xtraLarger = Math.max(xtraLeft, xtraRight);
                        if (xtraLarger > 0) {
                            textExtent.setLeft(textExtent.x-xtraLarger);
                            textExtent.setRight(textExtent.getRight()+xtraLarger);
                        }
                        break;
                    }

                    case 2: { // right
                        int left = (crop == null) ? 0 : crop.x;
                        textExtent.setLeft(Math.min(left, textExtent.x));
                        break;
                    }
                }
            }

            // The mark origin is the top-left of the widened extent. parentBuilder must have been
            // set by setPageBuilder before a marked line is drawn.
            if (markOn != null) {
                parentBuilder.visitMark(markOn);
                parentBuilder.setMarkOrigin(textExtent.x, textExtent.y);
                parentBuilder.visitMarkEnd(new ElementMarkEnd(markOn));
            }

            // The flip comes after widening and after the mark origin, which both use the logical
            // alignment. Right to left swaps left (0) and right (2) and leaves the other codes as
            // they are.
            algn = flipAlignment(algn, runDirection);

            if (rotation != 0){
                float x = textExtent.x / 20f;
                // Below 180 degrees the text is anchored at the bottom of its extent, and at 180
                // or more at the top. The early return still runs the finally block, so any clip
                // is restored.
                float y = (sect.getPageHeight().getValue() - (rotation < 180 ? textExtent.getBottom() : textExtent.y)) / 20f;
                pdfWriter.showText(x, y, phrase, runDirection, rotation, algn);
                return;
            }

            PdfColumnText textToWrite = pdfWriter.createTextLayer();
            textToWrite.setAlignment(algn);
            textToWrite.setRunDirection(runDirection);
            if(para.getParaProps().getAlign().isJustified())
                textToWrite.setSpaceCharRatio(1.0E7F);
            // This draws the justified text character by character, so we can stretch the character spacing.
            if (someSpacing && para.getParaProps().getAlign().isJustified()) {
                for (Object item : phrase.getChunks()) {
                    PdfChunk chunk = (PdfChunk) item;
                    float spacingPts = chunk.getCharacterSpacing();
                    String text = chunk.getContent();
                    // Advancing by charCount keeps surrogate pairs whole. Each character gets its
                    // own column, and xOn moves on by its width plus the chunk's spacing, so a 6pt
                    // glyph with 2pt spacing puts the next one 8pt along.
                    for (int ind = 0; ind < text.length(); ind += TextUtils.charCount(text, ind)) {
                        Assertions.trapIf(TextUtils.charCount(text, ind) > 1);
                        String chOn = TextUtils.characterAt(text, ind);
                        // The space becomes a non-breaking space so the one-character column keeps
                        // it as a glyph with width.
                        if (chOn.equalsIgnoreCase(" "))
                            chOn = new String("\u00A0"); // non-breaking space
                        // Copying the attributes carries the underline, background, rise and
                        // similar settings from the source chunk onto each letter.
                        PdfChunk chunkLetter = new PdfChunk(chOn, chunk.getFont());
                        chunkLetter.setAttributes(chunk.getAttributes());
                        PdfPhrase subPhrase = new PdfPhrase();
                        subPhrase.add(chunkLetter);
                        float width = chunkLetter.getWidthPoints();
                        // The column is a narrow band from 1pt below to 2pt above the baseline,
                        // and 1pt wider than the glyph.
                        textToWrite.setSimpleColumn(subPhrase, xOn, (sect.getPageHeight().getValue() - baseline) / 20f - 1, xOn + width + 1, (sect.getPageHeight().getValue() - baseline) / 20f + 2, 2, algn);
                        textToWrite.go();
                        xOn += (width + spacingPts);
                    }
                }
            }
            else {
                textToWrite.setSimpleColumn(phrase, textExtent.x / 20f, (sect.getPageHeight().getValue() - baseline) / 20f - 1, textExtent.getRight() / 20f+1, (sect.getPageHeight().getValue() - baseline) / 20f + 2, 2, algn);
                textToWrite.go();
            }
        }
        finally {
            // This is the only restoreState for the save above, so an exception thrown while
            // drawing cannot leave the clip applied.
            if (crop != null) // if it is cropped, end it (matches the save at the start)
                pdfWriter.content.restoreState();
        }
    }

    /**
     * This creates a phrase of chunks that represent the tab for a tab-filled string
     * @param tab the tab element.
     * @param fnt the generated font for the chunk.
     * @param chr character properties (necessary for background color).
     * @return a phrase of chunks (built off the font and chr) to be added to the phrase.
     */
    private PdfPhrase buildTabPhrase(ElementTab tab, PdfFont fnt, ElementChar chr) {
        // The leader is repeated floor(tab width / leader width) times, with both in twips. A
        // 1440-twip tab with a 3pt (60-twip) leader gives 24 copies. The tab width is always
        // positive here because renderLine skips tabs of zero width or less.
        char content = tab.getTabStop().getLeader();
        PdfChunk chnk = new PdfChunk("" + content, fnt);
        float tabWidth = tab.getWidth();
        float chunkWidth = chnk.getWidthPoints() * 20f;
        int multiple = (int) (tabWidth / chunkWidth);
        StringBuilder result = new StringBuilder(multiple);
        while (multiple-- > 0)
            result.append(content);
        chnk = new PdfChunk(result.toString(), fnt);
        if (chr.hasBackground()) {
            RgbColor backColor = chr.getBackgroundColor();
            // A background equal to RgbColor.WHITE_ALT is not painted.
            if (!backColor.equals(RgbColor.WHITE_ALT))
                chnk.setBackground(backColor.getJavaColor(), 0, 0, 0, 1);
        }

        // handle underline info (color, style) here
        UnderlineProperty underline = chr.getUnderline();
        // Style 11 draws two thin lines, 12 a single line, 13 a thick line and 14 underlines words
        // only. Any other non-zero style draws no underline. Widths are in twips, so 17/20 gives
        // 0.85pt.
        if (underline.getStyle() != 0) {
            Color color = underline.getColor().resolve(pdfWriter.document.getDocumentProps().getTheme(), null).getJavaColor();
            float underDblWidth = 9f;
            float underThickWidth = 31f;
            float underSnglWidth = 17f;
            float underMult = 0.0f;
            switch (underline.getStyle()) {
                case 11:
                    chnk.setUnderline(color, underDblWidth / 20f, underMult, -2.75f, underMult, 0);
                    chnk.setUnderline(color, underDblWidth / 20f, underMult, -1.0f, underMult, 0);
                    break;
                case 12:
                    chnk.setUnderline(color, underSnglWidth / 20f, underMult, -1.75f, underMult, 0);
                    break;
                case 13:
                    chnk.setUnderline(color, underThickWidth / 20f, underMult, -1.25f, underMult, 0);
                    break;
                case 14:
                    // Style 14 returns the split phrase from underlineChunk instead of the single
                    // chunk.
                    return underlineChunk(chnk, underSnglWidth, underMult, color);
            }
        }
        PdfChunk chunk = chnk;
        return new PdfPhrase(chunk);
    }

    /**
     * Update the given chunk with properties of chr.
     *
     * @param chr the character properties extracted from the Document object model.
     * @param renderBold true if the bold font should be used, and fake bolding should be used too.
     * @param renderItalic true if the italic font should be used, and fake italic should be used too.
     * @param chnk the chunk to update with the properties in chr. If this is the only chunk on the line,
     *   it is also used to set the characteristics of of the paragraph if the line is empty.
     * @param line the properties of the area where the text goes (color, indent, etc.). If this is a non-first
     *    line of a paragraph it is the properties of the paragraph.
     * @param link the link this chunk is within, or null if it is not within a link.
     * @return a phrase holding the updated chunk.
     */
    private PdfPhrase buildChunkPhrase(ElementChar chr, boolean renderBold, boolean renderItalic, PdfChunk chnk,
                                       ElementLine line, ElementLink link) {
        if (link != null)
            pdfWriter.applyLink(chnk, link);
        // The vertical shift is in twips and is converted to points for the text rise.
        int vertShift = chr.getVerticalShift(chr.getSuperSub());
        if (vertShift != 0)
            chnk.setTextRise(vertShift / 20.0f);

        if (renderItalic)
            chnk.setSkew(0, 25f);   // slant shears degrees from vertical.
        if (renderBold)
            chnk.setTextRenderMode(2, 0.5f, null);

        if (chr.hasBackground()) {
            RgbColor backColor = chr.getBackgroundColor();
            if (!backColor.equals(RgbColor.WHITE_ALT))
                chnk.setBackground(backColor.getJavaColor(), 0, 0, 0, 1);
        }

        if (chr.getStrike() != 0) {
            // The strike offset is about a quarter of the ascent. An ascent of 230 twips gives sy
            // of about 60 twips (3pt) above the baseline. A double strike sits 20 twips below and
            // 18 twips above that.
            float sy = line.getAscent() / 3.83f;
            float strikeWidth = 0.75f;
            float strikeMult = 0.0f;
            switch (chr.getStrike()) {
                case 1:
                    chnk.setUnderline(chr.getTextColor().getJavaColor(), strikeWidth, strikeMult, sy / 20f, strikeMult, 0);
                    break;
                case 2:
                    chnk.setUnderline(chr.getTextColor().getJavaColor(), strikeWidth, strikeMult, (sy - 20f) / 20f, strikeMult, 0);
                    chnk.setUnderline(chr.getTextColor().getJavaColor(), strikeWidth, strikeMult, (sy + 18f) / 20f, strikeMult, 0);
                    break;
            }
        }
        // handle underline info (color, style) here
        UnderlineProperty underline = chr.getUnderline();
        if (underline.getStyle() != 0) {
            Color color = underline.getColor().resolve(pdfWriter.document.getDocumentProps().getTheme(), null).getJavaColor();
            float underDblWidth = 9f;
            float underThickWidth = 31f;
            float underSnglWidth = 17f;
            float underMult = 0.0f;
            switch (underline.getStyle()) {
                case 11:
                    chnk.setUnderline(color, underDblWidth / 20f, underMult, -2.75f, underMult, 0);
                    chnk.setUnderline(color, underDblWidth / 20f, underMult, -1.0f, underMult, 0);
                    break;
                case 12:
                    chnk.setUnderline(color, underSnglWidth / 20f, underMult, -1.75f, underMult, 0);
                    break;
                case 13:
                    chnk.setUnderline(color, underThickWidth / 20f, underMult, -1.25f, underMult, 0);
                    break;
                case 14:
                    return underlineChunk(chnk, underSnglWidth, underMult, color);
            }
        }
        PdfChunk chunk = chnk;
        return new PdfPhrase(chunk);
    }

    /**
     * Splits the chunk at its spaces and underlines only the words, leaving the spaces
     * between them without an underline.
     *
     * @param chnk chunk to be underlined.
     * @param underSnglWidth the width of the underline in twips.
     * @param underMult the multiplier passed to the underline for its thickness and position.
     * @param color color of underline based on character properties and theme.
     * @return a phrase of the processed chunk and its space (to extract out the underlines).
     */
    private PdfPhrase underlineChunk(PdfChunk chnk, float underSnglWidth, float underMult, Color color) {
        PdfPhrase toReturn = new PdfPhrase();
        String origText = chnk.getContent();
        String spaceBuffer = "";
        int index = 0;
        // Splits the text at single spaces. Runs of spaces build up one at a time in spaceBuffer;
        // at each word the buffered spaces are emitted plain (an empty chunk if there were none),
        // then the word underlined. For "ab  cd" this gives "", "ab" underlined, "  " and "cd"
        // underlined.
        while (index != -1) {
            index = origText.indexOf(' ');
            if (index != -1) {
                if (index == 0) {
                    spaceBuffer = spaceBuffer + origText.substring(0, index + 1);
                    origText = origText.substring(index + 1);
                } else {
                    String s = spaceBuffer;
                    PdfFont font = chnk.getFont();
                    toReturn.add(new PdfChunk(s, font));
                    spaceBuffer = "";
                    String s1 = origText.substring(0, index);
                    PdfFont font1 = chnk.getFont();
                    PdfChunk toUnderline = new PdfChunk(s1, font1);
                    toUnderline.setUnderline(color, underSnglWidth / 20f, underMult, -1.75f, underMult, 0);
                    toReturn.add(toUnderline);

                    origText = origText.substring(index);
                }
            }
        }
        // Spaces after the last word never reach this point because origText is empty by then, so
        // they are dropped. Empty content returns an empty phrase.
        if (origText.length() > 0) {
            if (spaceBuffer.length() > 0) {
                String s = spaceBuffer;
                String s1 = spaceBuffer;
                PdfFont font = chnk.getFont();
                toReturn.add(new PdfChunk(s1, font));
            }

            String s = origText;
            PdfFont font = chnk.getFont();
            PdfChunk toUnderline = new PdfChunk(s, font);
            toUnderline.setUnderline(color, underSnglWidth / 20f, underMult, -1.75f, underMult, 0);
            toReturn.add(toUnderline);
        }
        return toReturn;
    }

    /**
     * Get the run direction of the text block - 2 (LTR) or 3 (RTL).
     *
     * @param runProps the character properties of the run.
     * @return the writing direction of the run of characters.
     */
    private int runDirectionOf(final ElementChar runProps) {
        // Returns 2 for left to right and 3 otherwise.
        if (runProps.isLeftToRight())
            return 2;

        return 3;
    }

    /**
     * Get the alignment for the justified text.
     * @see #flipAlignment(int, int)
     *
     * @param para the paragraph the text is part of.
     * @param mode the position line is within a paragraph.
     * @return the alignment of text.
     */
    private int alignmentFor(final ElementPara para, final int mode) {
        // Mode 1 is always left. Justified paragraphs map modes 2 and 4 to 8, modes 3, 5 and 6 to
        // 0, and any other mode to 3. Non-justified codes l, c and r map to 0, 1 and 2, and any
        // other code to 0.
        if (mode == 1)
            return 0;

        // NOTE: if Align changes, so does flipAlignment()
        final char algn = para.getParaProps().getAlign().getCode();
        if (para.getParaProps().getAlign().isJustified()) {
            switch (mode) {
                case 2 :
                case 4 :
                    return 8;

                case 3 :
                case 5 :
                case 6 :
                    return 0;

                default :
                    return 3;
            }
        }
        switch(algn) {
            case 'l' :
                return 0;

            case 'c' :
                return 1;

            case 'r' :
                return 2;
        }
        return 0;
    }

    /**
     * Transform the given alignment based on the run direction.
     * @see #alignmentFor(ElementPara, int)
     *
     * @param align the standard justification of the text (either left, center, or right).
     * @param runDirection the direction (LTR or RTL) of the line.
     * @return the alignment of text as per PDF convention.
     */
    private int flipAlignment(final int align, final int runDirection) {
        // Only run direction 3 flips the alignment.
        if (runDirection != 3)
            return align;
        switch(align) {
            case 0:
                return 2;
            case 2:
                return 0;
        }
        return align;
    }

    /**
     * This is given element which starts a marking -- typically this is used for crossreferences
     * but may be used for other purposes. The builder should save this information so when
     * calls to renderLine() occur with this element, the text can be identified as part of
     * the location (page and coordinate) of this element, so we have the right certain
     * location. This may be called when only the start of the mark has occured in a page --
     * the call to visitMarkEnd may (or may not) come in a later page.
     *
     * @param elem the element storing the mark.
     * @param xMark the x location where the mark was set in pixels.
     * @param yMark the y location where the mark was set in pixels.
     * @param tocOn the level in the table of contents to report this as, or -1 if none.
     * @param tocText the text on bookmark (typically from previous heading paragraph) or null.
     */
    @Override
    public void drawMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
        pdfWriter.addBookmark(elem, xMark, yMark, tocOn, tocText);
    }

    /**
     * Writes the picture to the content stream.
     *
     * @param height the height of the overall picture in RTF twips, so we know where to draw it.<br>
     * @param crop the clipping crop to apply to the image, or null if none.
     * @param elem the image to draw.
     * @param defaultDPI the DPI to display the picture at (assuming it contains a DPI) or -1
     *        if not. If 96 and the picture was 96dpi it is displayed 1:1, if 48dpi, it is displayed
     *        at 2:1.
     * @param link An optional link to apply to the whole image, or null if none.
     * @param level the level passed on with the picture to the PDF writer.
     *
     */
    @Override
    public void drawPict(int height, RectangleInt crop, ElementPict elem, int defaultDPI, ElementLink link, int level) throws IOException {
        pdfWriter.drawPicture(elem, crop, defaultDPI, link, level);
    }

    @Override
    public void drawShape(final ElementShape shape, Theme theme) throws IOException {
        pdfWriter.drawShape(shape, theme);
    }

    /**
     * Draw a PDF into the output.
     *
     * @param elem the pdf element to copy to output.
     * @param sect the ElementSection describing the section (page margins,etc.) the picture
     * is on, or null if none.
     * @param insertNewPage the pdf needs to be a full page (so any leftover output
     * is placed on a new page rather than output on the first page. If
     * a new page is needed the builder must be in sync with its data so future calls to renderLine(),
     * drawPict(), etc.  must correctly be on that new page.
     */
    @Override
    public void drawPdf(ElementPdf elem, ElementSection sect, boolean insertNewPage) throws IOException, OutputLimitationException {
        pdfWriter.drawPdfPages(elem, sect, insertNewPage);
    }

    /**
     * @return always true.
     */
    @Override
    public boolean isDrawing() {
        return true;
    }

    /**
     * Adds a text field to the document at the current cursor position
     *
     * @param extent the area in mTwips the field is on the page. For hidden fields this will
     *               be null.
     * @param paraProps the current properties of the paragraph (used to get alignment we need
     * to set).
     * @param charProps the current character properties when the text is started.
     * @param name the name of this field.
     * @param text the text in the field.
     * @param multiLine if this is a multi-line box (e.g., a memo field).
     * @param enabled true if the user is allowed to edit the text in this, false if read only.
     * @throws java.io.IOException thrown by underlying libraries.
     */
    @Override
    public void drawText(RectangleInt extent, ElementParaProps paraProps, ElementChar charProps, String name, String text,
                         boolean multiLine, boolean enabled) throws IOException, OutputLimitationException {
        // Twips become points by dividing by 20, and y is flipped against the value
        // getPageNumber() returns. Extent y 1440 and height 720 with 15840 give lly 684 and ury
        // 720.
        float llx = extent.x /20f;
        float lly = (getPageNumber() - (extent.y + extent.height)) /20f;
        float urx = (extent.x + extent.width) /20f;
        float ury = (getPageNumber() - extent.y) /20f;
        pdfWriter.addTextField(llx, lly, urx, ury, paraProps, charProps, name, text, multiLine, enabled);
    }

    /**
     * Adds a choice field to the document at the current cursor position
     *
     * @param extent the area in mTwips the field is on the page. For hidden fields this will
     *               be null.
     * @param name the name of this field.
     * @param indexSelected the index into choices of the current selection.
     * @param choices the choices in the field.
     * @param enabled true if the user is allowed to edit the text in this, false if read only.
     * @param formatting the current character properties when the field is started.
     * @throws java.io.IOException thrown by underlying libraries.
     */
    @Override
    public void drawField(RectangleInt extent, String name, int indexSelected, final String[] choices, boolean enabled,
                          ElementChar formatting) throws IOException, OutputLimitationException {
        float llx = extent.x /20f;
        float lly = (getPageNumber() - (extent.y + extent.height)) /20f;
        float urx = (extent.x + extent.width) /20f;
        float ury = (getPageNumber() - extent.y) /20f;
        pdfWriter.addChoiceField(llx, lly, urx, ury, name, indexSelected, choices, enabled, formatting);
    }

    /**
     * Add a checkbox to the PDF.
     *
     * @param extent the area in mTwips the field is on the page. For hidden fields this will
     * be null.
     * @param form   the form element describing the field - it is populated with the checkbox
     *              object after this call.
     * @throws java.io.IOException thrown by underlying libraries.
     */
    @Override
    public void drawCheckBox(RectangleInt extent, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        float llx = extent.x /20f;
        float lly = (getPageNumber() - (extent.y + extent.height)) /20f;
        float urx = (extent.x + extent.width) /20f;
        float ury = (getPageNumber() - extent.y) /20f;
        pdfWriter.addCheckBox(llx, lly, urx, ury, form);
    }

    @Override
    public void beginPage() {
        pdfWriter.newPage();
    }

    /**
     * The page/table is complete, end the page
     */
    @Override
    public void endPage() throws IOException, OutputLimitationException {
        pdfWriter.writeEmptyText();
    }

    /**
     * All output is completed, complete/flush/close what ever container is gathering it.
     */
    @Override
    public void finishOutput() {
        pdfWriter.closeDocument();
    }

    /**
     * Writes the background image of a section, if it has one.
     *
     * @param defaultDPI the dpi to apply if the picture does not have one.
     * @param sect    the section being output.
     */
    @Override
    public void beginSection(int defaultDPI, ElementSection sect) throws IOException{
        pdfWriter.drawBackgroundImage(defaultDPI,sect);
    }

    /**
     * This returns the width (in iTwips) of some simple text (assumed to be on single line).
     * @param bulletChar the character properties of the text.
     * @param text the text to lay out to get its width.
     * @return the width of the text in twips.
     */
    @Override
    public int measureText(ElementChar bulletChar, String text) throws IOException, OutputLimitationException {
        return pdfWriter.getTextWidth(bulletChar, text);
    }

    @Override
    public void moveTo(float x, float y) {
        pdfWriter.moveTo(x,y);
    }

    @Override
    public void closePath() {
        pdfWriter.closePathStroke();
    }

    @Override
    public void fillPath() {
        pdfWriter.content.closePath();      // callers close a border path here; closePath strokes it
    }

    @Override
    public void strokePath() {
        pdfWriter.strokePath();
    }

    @Override
    public void lineTo(float x, float y) {
        pdfWriter.lineTo(x, y);
    }

    @Override
    public void newPath() {
        pdfWriter.setHairlineWidth();
    }

    @Override
    public void setLineWidth(float width) {
        pdfWriter.setLineWidth(width);
    }

    @Override
    public void setColor(int red, int green, int blue) {
        pdfWriter.setStrokeColor(red, green, blue);
    }

    @Override
    public void restoreState() {
        try {
            pdfWriter.endDrawing();
        } catch (IOException e) {
            // The overridden method declares no checked exceptions, so the failure is logged
            // instead of thrown.
            logger.error("writeContentToStream()", e);
        }
    }

    @Override
    public void setLineDash(float unitsOn, float unitsOff, float phase) {
        pdfWriter.setLineDash(unitsOn, unitsOff, phase);
    }

    @Override
    public void setFillColor(int red, int green, int blue) {
        pdfWriter.setFillColor(red, green, blue);
    }

    @Override
    public void rectangle(float x, float y, float w, float h) {
        pdfWriter.addRectangle(x, y, w, h);
    }

    @Override
    public void drawArc(float x, float y, float w, float h, int red, int green, int blue) {
        pdfWriter.drawOutlinedRect(x, y, w, h, red, green, blue);
    }
}
