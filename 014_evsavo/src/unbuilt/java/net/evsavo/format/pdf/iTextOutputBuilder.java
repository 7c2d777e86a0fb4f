package net.evsavo.format.pdf;

import com.itextpdf.licensekey.LicenseKey;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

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
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.PageWriter;
import net.evsavo.util.ByteScrambler;
import net.evsavo.util.ColorUtils;
import net.evsavo.util.PathUtils;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdf;

/**
 * iText output builder overrides OutputBuilderStreamer to provide iText behavior (mainly text and graphics vs stream).
 */
@SuppressWarnings({"CloneableClassWithoutClone", "ClassHasNoToStringMethod"})
public class iTextOutputBuilder extends OutputBuilderStreamer implements PageWriter {
    // Positions passed to this builder are in twips. They are divided by 20 for PDF points and
    // flipped against the page height, because PDF's origin is the bottom left.
    protected PdfDocumentWrapper pdfWriter;
    private PageOutputBuilder parentBuilder = null;

    private boolean checkGlyphs;
    protected static Logger log = Logger.getLogger(iTextOutputBuilder.class);

    private boolean rgbTransparencyBlending;

    /**
     * true once the warning about justify with character spacing has been logged.
     */
    protected static boolean justifyWarned;

    /**
     * The link the text currently being written belongs to, null if none.
     */
    protected ElementLink currentLink = null;

    /**
     * Creates a new iText output builder.
     *
     * @param rtfDoc
     * @param file
     * @param process
     * @throws IOException
     */
    public iTextOutputBuilder(Document rtfDoc, OutputStream file, ProcessPdf process) throws IOException {
        super();

        loadLicense(process);

        checkGlyphs = process.getProperties().getBoolean("check.for.glyphs");
        rgbTransparencyBlending = process.getProperties().getBoolean("pdf.rgbTransparencyBlendingSpace");

        pdfWriter = createPdfWriter(rtfDoc, file, process, rgbTransparencyBlending);
    }


     protected PdfDocumentWrapper createPdfWriter(Document rtfDoc, OutputStream file, ProcessPdf process, boolean rbgTransparancyBlend) throws IOException {
         return new PdfDocumentWrapper(rtfDoc, file, process, rgbTransparencyBlending);
    }

    /**
     * has the license been read in yet?
     */
    private static AtomicBoolean licenseLoaded = new AtomicBoolean(false);

    /**
     * Read in the iText key, if not already.
     *
     * @param process
     */
    private static void loadLicense(ProcessPdf process) {
        // getAndSet runs before the load, so only the first builder in the JVM tries. If that
        // attempt throws or is skipped, no later builder tries again.
        if (licenseLoaded.getAndSet(true))
            return;
        // The flag is already set, so this return also stops every later builder from loading the
        // key.
        if (process.isSkipITextLicense()) {
            return;
        }

        LoadStream keyStream = null;
        // the key resource is Base64 encoded and scrambled
        ByteScrambler cipher = new ByteScrambler(new int[]{ /* key order placeholder */ },
                new byte[]{ /* key placeholder */ });

        try {
            keyStream = SystemWrapper.loadResource("itextkey.uue", 31);

            InputStream license = keyStream.getStream();
            byte[] buf;
            // Decoding undoes the storage in reverse order: read the bytes, decode the Base64,
            // then unscramble.
            buf = PathUtils.readAllBytes(license);
            byte[] data = Base64Encoder.decode(buf);
            byte[] xml = cipher.unscramble(data);
            // trailing zero padding is replaced with spaces.
            int ind = xml.length - 1;
            // Zero bytes are replaced from the end until a non-zero byte is found; 32 is an ASCII
            // space. Index 0 is never changed.
            while (ind > 0 && xml[ind] == 0)
                xml[ind--] = 32;
            LicenseKey.loadLicenseFile(new ByteArrayInputStream(xml));

        } catch (IOException e) {
            // The IOException is not attached as the cause, and the loaded flag stays true.
            throw new EvsavoRuntimeException("Error loading itext key. Unable to generate PDF output.");
        }
    }

    @Override
    public void setParentBuilder(PageOutputBuilder parent) {
        parentBuilder = parent;
        // The parent is kept here and also handed to pdfWriter, so both refer to the same page
        // builder.
        pdfWriter.setPageBuilder(parent);
    }

    @Override
    public int getPageHeight() {
        return pdfWriter.getPageHeightTwips();
    }

    /**
     * Starts a page with the given size, margins and background.
     *
     * @param width
     * @param height
     * @param leftMargin
     * @param rightMargin
     * @param topMargin
     * @param bottomMargin
     * @param background
     */
    @Override
    public void beginPage(int width, int height, int leftMargin, int rightMargin,
                          int topMargin, int bottomMargin, RgbColor background) {
        pdfWriter.setPageLayout(width, height, leftMargin, rightMargin, topMargin, bottomMargin, background);
    }


    /**
     *  The key used to make the fonts list hashable.
     */
    private static class FontProps {
        /**
         * fonts are keyed on all the properties of the font.
         */
        String fontName;
        boolean bold;
        boolean italic;
        float displaySize;
        boolean codePageOk;
        Color textColor;

        /**
         * The text color is part of the key because it is set on the cached Font itself. Runs in
         * different colors need separate Font objects.
         */
        public FontProps(String fontName, boolean bold, boolean italic, float displaySize, boolean codePageOk, Color textColor) {
            this.fontName = fontName;
            this.bold = bold;
            this.italic = italic;
            this.displaySize = displaySize;
            this.codePageOk = codePageOk;
            this.textColor = textColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FontProps fontProps = (FontProps) o;

            if (bold != fontProps.bold) return false;
            if (codePageOk != fontProps.codePageOk) return false;
            if (displaySize != fontProps.displaySize) return false;
            if (italic != fontProps.italic) return false;
            // fontName and textColor must be non-null, since equals and hashCode call methods on
            // them.
            if (!textColor.equals(fontProps.textColor)) return false;
            if (!fontName.equals(fontProps.fontName)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = fontName.hashCode();
            result += bold ? 31 : 0;
            result += italic ? 37 : 0;
            result += codePageOk ? 41 : 0;
            // The size is cut to an int only for the hash. So 10.2 and 10.7 share a hash, but
            // equals still tells them apart.
            result ^= (int) displaySize;
            result ^= textColor.hashCode();
            return result;
        }
    }

    /**
     *  A cache of fonts to chunks, so the next chunk can use the same font.
     */
    private Map<FontProps, Font> fontCache = new HashMap<FontProps, Font>();

    /**
     * This class tracks a font along with whether the font has been emulated.
     * The font should include the emulation items, the flags just indicate if the emulation flag was set.
     */
    protected static class FontAndAttributes {
        /**
         * The font to use.
         */
        protected Font font;

        /**
         * If true, no bold font was available and it has been emulated.
         * For PDF output, use the emulated effect (no font)
         */
        private boolean renderBold;

        /**
         * If true, no italic font was available and it has been emulated.
         * For PDF output, use the emulated effect (no font)
         */
        private boolean renderItalic;

        /**
         * Constructor
         *
         * @param font
         * @param renderBold   Bold has been emulated. Use the emulation technique when outputting.
         * @param renderItalic Italic has been emulated. Use the emulation technique when outputting.
         */

        public FontAndAttributes(Font font, boolean renderBold, boolean renderItalic) {
            this.font = font;
            this.renderBold = renderBold;
            this.renderItalic = renderItalic;
        }

        /**
         * return the font.
         *
         * @return
         */

        public Font getFont2() {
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
     * Return a font with reasonable glyphs handling for a chunk style formatting information.
     *
     * @param chrFormat
     * @param text
     * @param fontSize
     * @param codePageOk Is the text in a valid codepage?
     * @return
     * @throws IOException if unable to read or cannot find font.
     */
    protected FontAndAttributes getFontAndAttributes(ElementChar chrFormat, String text, float fontSize, boolean codePageOk) throws IOException, OutputLimitationException {
        // get the unicode font. First check if already have this font (should be fast), then load as needed.
        // this test logic is duplicated below if it is changed.
        FontProps props = new FontProps(chrFormat.getFontName(), chrFormat.isBold(), chrFormat.isItalic(), fontSize, codePageOk, chrFormat.getForeColor().getJavaColor());
        // The cache belongs to this builder, and every chunk built from a cached Font shares that
        // same object.
        Font font = fontCache.get(props);
        if (font == null) {
            font = pdfWriter.getFont(props.fontName, chrFormat.isBold(), chrFormat.isItalic(), fontSize, true, codePageOk);
            BaseColor itextColor = ColorUtils.toBaseColor(props.textColor);
            font.setColor(itextColor);
            fontCache.put(props, font);
        }

        // check glyphs if bold or italic with a vertical position of 2 or 3. This is such a rare thing, we will not optimize this looping logic.
        if (checkGlyphs && (chrFormat.isBold() || chrFormat.isItalic()) && ((chrFormat.getVertAlign() == 2) || (chrFormat.getVertAlign() == 3))) {
            // The glyph check runs only when check.for.glyphs is set and the run is bold or
            // italic. Empty text always passes, so it keeps the real font.
            boolean haveGlyphs = true;
            for (int index = 0; index < text.length(); ++index)
                if (!font.getBaseFont().charExists(text.charAt(index))) {
                        haveGlyphs = false;
                        break;
                }

            if (haveGlyphs) {
                return new FontAndAttributes(font, false, false); // we have all the glyphs, so all fine. Use the real font.
            }
            // could not find a glyph, so use the normal font (the emulation will transform the glyphs).
            log.warn("The font " + props.fontName + "(" + (props.bold ? " bold," : "") + (props.italic ? "italic" : "") + "cannot render the text " + text + ". Using normal style for font and will transform the glyphs");

            // The fallback is keyed as plain, so it shares the cache entry with unstyled text in
            // the same font, size and color.
            props = new FontProps(chrFormat.getFontName(), false, false, fontSize, codePageOk, chrFormat.getForeColor().getJavaColor());
            font = fontCache.get(props);
            if (font == null) {
                font = pdfWriter.getFont(props.fontName, false, false, fontSize, true, codePageOk);
                BaseColor itextColor = ColorUtils.toBaseColor(props.textColor);
                font.setColor(itextColor);
                fontCache.put(props, font);
            }
            // The flags repeat only the styles that were asked for, so createChunkPhrase emulates
            // just those on the plain font.
            return new FontAndAttributes(font, chrFormat.isBold(), chrFormat.isItalic());

        } else {
            return new FontAndAttributes(font, false, false);
        }
    }

    /**
     * write a line, as a list of elements, to the current page.
     *
     * @param elements A list of ElementText, ElementTab, ElementLink and/or ElementChar.
     * @param sect     The current section. Used to inform us of the page margins.
     * @param markOn   Last mark encountered
     * @param crop     The crop area
     * @param para     The paragraph.
     * @param line     The line information (position on the page, hyphens, etc).
     * @param chrOn    The last run property we encountered.
     * @param mode     The alignment mode for the line.
     * @param rotation The text rotation.
     */
    @Override
    public void writeLineBuffer2(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para, ElementLine line, ElementChar chrOn,
                                 int mode, float rotation) throws IOException, OutputLimitationException {
        // An empty list writes nothing. It also ensures the last-element check for a trailing tab
        // has an element to read.
        if (elements.isEmpty()) {
            return;
        }

        Phrase phrase = new Phrase();
        ElementChar nextChar = chrOn;
        int baseline = line.getBaseline();
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        // Unrotated lines start with the line's ascent and descent around the baseline. Rotated
        // lines start empty, so only text positions count.
        int yMin = (rotation == 0) ? line.getBaseline() - line.getAscent() : Integer.MAX_VALUE;
        int yMax = (rotation == 0) ? line.getBaseline() + line.getDescent() : Integer.MIN_VALUE;
        boolean someSpacing = false;
        int algn = -1;
        boolean haveTab = false;

        // left to right until a run says otherwise.
        int runDirection = 2;

        for (Element elemOn : elements) {
            if (elemOn instanceof ElementTab) {
                ElementTab tabOn = (ElementTab) elemOn;

                // no point in rendering zero length or invalid tabs.
                if (tabOn.getWidth() <= 0) {
                    continue;
                }
                // haveTab is set for any tab with a width, even one without a leader. It turns off
                // the full-width stretch for justified text below.
                haveTab = true;
                if (tabOn.getTabStop().hasLeader()) { // only tabs with a leader are drawn.
                    xMin = Math.min(xMin, tabOn.getX());
                    xMax = Math.max(xMax, tabOn.getX() + tabOn.getWidth());

                    // Empty text with codePageOk true means the glyph check never swaps the tab
                    // leader to an emulated font.
                    FontAndAttributes fnt = getFontAndAttributes(nextChar, "", nextChar.getFontSize(), true);
                    Phrase tab = createTabPhrase(tabOn, fnt.getFont2(), nextChar);

                    phrase.add(tab);
                    // A right-aligned leader tab forces right alignment for the whole line.
                    // writeLine then skips the paragraph alignment.
                    if (tabOn.getTabStop().getAlignment() == 'r')
                        algn = 2;
                }
            }

            else if (elemOn instanceof ElementChar) {
                nextChar = (ElementChar) elemOn;
                // The direction stays left to right in mode 1. Otherwise each run can switch it
                // until one run is right to left; after that it stays 3 for the whole line.
                if ((mode != 1) && (runDirection == 2)) {
                    runDirection = getRunDirection(nextChar);
                }
            }

            else if (elemOn instanceof ElementLink) {
                // currentLink is a field, not a local, so a link still open at the end of this
                // line carries into the next call.
                currentLink = (ElementLink) elemOn;
            }

            else if (elemOn instanceof ElementLinkEnd) {
                currentLink = null;
            }

            else if (elemOn instanceof ElementText) {
                ElementText textOn = (ElementText) elemOn;
                xMin = Math.min(xMin, textOn.getX());
                int rightEdge = textOn.getX() + textOn.getWidth();
                if (!haveTab && para.getParaProps().getAlignment().isJustified()) {
                    // HACK HACK: iText gets confused with justify and automatically right aligned
                    // We can't add a tab (cause it's not zero level tab) to get it to not do the right align
                    // so if we don't have an existing tab, force horizontal extent to full width in paragraph. Ugly!
                    rightEdge = Math.max(rightEdge, textOn.getLineRight());
                }
                xMax = Math.max(xMax, rightEdge);
                // Rotated text with vertical horizontal alignment uses the element's y as its top.
                // Other text subtracts the ascent from y, which is the baseline.
                if (rotation != 0 && para.getParaProps().getHorzAlign() != null && para.getParaProps().getHorzAlign().equals(HorzAlignProperty.VERTICAL))
                    yMin = Math.min(yMin, textOn.getY());
                else
                    yMin = Math.min(yMin, textOn.getY() - line.getAscent());


                yMax = Math.max(yMax, textOn.getY() + line.getDescent());

                String text = textOn.getText();
                // All caps is applied before control chars are cleaned, so both rules act on the
                // final text.
                String elemText = nextChar.isAllCaps() ? text.toUpperCase() : text;
                StringBuilder buf = new StringBuilder();

                // get a wchar_t string with control chars (0-31) replaced with space and non-breaking hyphens replaced with hyphens
                for (int ind = 0; ind < elemText.length(); ++ind) {
                    if (elemText.charAt(ind) < 32)
                        buf.append(' ');
                    else if (elemText.charAt(ind) == (char) 0x2011)
                        buf.append('-');
                    else
                        buf.append(elemText.charAt(ind));
                }
                elemText = buf.toString();

                // The code-page test runs on the cleaned text, since that is what gets written.
                FontAndAttributes fnt = getFontAndAttributes(nextChar, elemText, nextChar.getFontSize(), isInCodePage(elemText));
                if ((fnt.getFont2().getBaseFont() != null) && fnt.getFont2().getBaseFont().isFontSpecific()) {
                    // if we have a symbol font, then we can get the same behavior using the Latin1 encoding.
                    buf.delete(0, buf.length());
                    for (int ind = 0; ind < elemText.length(); ++ind) {
                        // In a symbol font, any char from U+F000 up keeps only its low byte.
                        // Example: U+F0A7 is written as 0xA7.
                        if ((elemText.charAt(ind) & 0xF000) == 0xF000) {
                            buf.append((char) (elemText.charAt(ind) & 0xFF));
                        }
                        else {
                            buf.append(elemText.charAt(ind));
                        }
                    }
                    elemText = buf.toString();
                }

                // Scale is a percentage, so 150 becomes 1.5. Spacing is in twips, so 40 becomes
                // 2pt.
                float scale = nextChar.getScale() / 100.0f;
                float spacing = nextChar.getSpacing() / 20.0f;
                // Once any run has spacing, someSpacing stays true for the rest of the line, and
                // writeLine draws the whole line letter by letter.
                if (spacing != 0) {
                    someSpacing = true;
                }

                // justifyWarned is static, so this warning is logged once for all builders in the
                // JVM, not once per document.
                if (someSpacing && para.getParaProps().getAlignment().isJustified() && !justifyWarned) {
                    log.warn("PDF output converts justify align to left align if character spacing (condensed or expanded) is set.");
                    justifyWarned = true;
                }

                if (!nextChar.isSmallCaps()) {
                    // write the string
                    String s = elemText;
                    FontAndAttributes font = fnt;
                    float scaling = scale;
                    float spacing1 = spacing;
                    Chunk nextChunk = new Chunk(s, font.font);
                    nextChunk.setCharacterSpacing(spacing1);
                    nextChunk.setHorizontalScaling(scaling);
                    phrase.add(createChunkPhrase(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(), nextChunk, line, currentLink));

                } else {
                    // write the string, capitalizing all lower case characters (make large capital the same height as the lower case)
                    FontAndAttributes fntSmallCaps = getFontAndAttributes(nextChar, elemText, ElementChar.getSmallCapsSize((float) nextChar.getFontSize()), isInCodePage(elemText));

                    // Empty text starts as not lower case. The loop then adds nothing, and one
                    // empty chunk is still added after it.
                    boolean isLower = (StringUtils.isNullOrEmpty(elemText)) ? false : Character.isLowerCase(elemText.charAt(0));
                    buf.delete(0, buf.length());
                    for (int ind = 0; ind < elemText.length(); ++ind) {
                        char ch = elemText.charAt(ind);
                        // A chunk is flushed only when the case changes, so the first char never
                        // produces an empty chunk. Example: "Hello" becomes "H" at full size and
                        // "ELLO" at small-caps size.
                        if (Character.isLowerCase(ch) != isLower) {
                            String s = buf.toString();
                            FontAndAttributes font = isLower ? fntSmallCaps : fnt;
                            float scaling = scale;
                            float spacing1 = spacing;
                            Chunk nextChunk = new Chunk(s, font.font);
                            nextChunk.setCharacterSpacing(spacing1);
                            nextChunk.setHorizontalScaling(scaling);
                            // The emulation flags come from the full-size font for every chunk,
                            // including the small-caps ones.
                            phrase.add(createChunkPhrase(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(), nextChunk, line, currentLink));
                            buf.delete(0, buf.length());
                        }
                        buf.append(Character.toUpperCase(ch));
                        isLower = Character.isLowerCase(ch);
                    }
                    String s = buf.toString();
                    FontAndAttributes font = isLower ? fntSmallCaps : fnt;
                    float scaling = scale;
                    float spacing1 = spacing;
                    Chunk nextChunk = new Chunk(s, font.font);
                    nextChunk.setCharacterSpacing(spacing1);
                    nextChunk.setHorizontalScaling(scaling);
                    phrase.add(createChunkPhrase(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(), nextChunk, line, currentLink));
                }
            }

            else {
                // unknown element
                Assertions.trap();
                throw new IllegalArgumentException("writeLineBuffer cannot process elements of type " + elemOn.getClass().getName());
            }
        }

        // a tab at the end of the line changes modes 0 and 2 to mode 3.
        if ((elements.get(elements.size() - 1) instanceof ElementTab) &&
                ((mode == 0) || (mode == 2)))
            mode = 3;

        // xMin and xMax stay unset when the line holds only runs, links or tabs without a drawn
        // leader. The paragraph bounds are used instead.
        if (xMin == Integer.MAX_VALUE) {
            Assertions.trap(); // be safe; this really should not happen
            xMin = para.getBounds().x;
        }
        if (xMax == Integer.MIN_VALUE) {
            Assertions.trap(); // be safe; this really should not happen
            xMax = para.getBounds().getRight();
        }

        try {
            // The extent height is yMax minus yMin. For rotated lines, only text elements set
            // these values.
            writeLine(sect, markOn, crop, para, runDirection, mode, someSpacing, phrase, baseline, rotation, new RectangleInt(xMin, yMin, xMax - xMin, yMax - yMin), algn);
        } catch (DocumentException e) {
            // DocumentException is wrapped so callers see only IOException.
            throw new IOException("writeLineBuffer()", e);
        }
    }

    /**
     * We use ColumnText to write text, allowing it to handle kerning, anti-aliasing, clipping, and rotation.
     *
     * @param sect
     * @param markOn
     * @param crop
     * @param para
     * @param runDirection The iText run direction of the text.
     * @param mode  The alignment mode for the line.
     * @param someSpacing If true, character spacing is set and each letter is written in its own chunk.
     * @param phrase
     * @param baseline
     * @param rotation
     * @param textExtent
     * @param algn The alignment, or -1 to take it from the paragraph.
     * @throws IOException
     * @throws DocumentException
     */
    protected void writeLine(ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para, int runDirection, int mode, boolean someSpacing, Phrase phrase, int baseline, float rotation, RectangleInt textExtent, int algn) throws IOException, DocumentException {
        try {
            // saveState here pairs with restoreState in the finally block, so the clip covers only
            // this line. Example: page height 15840 and crop bottom 1440 put the clip's lower edge
            // at 720pt.
            if (crop != null) {
                pdfWriter.content.saveState();
                pdfWriter.content.rectangle(crop.x / 20f, ((sect.getPageHeight().getValue() - crop.getBottom()) / 20f), crop.width / 20f, crop.height / 20f);
                pdfWriter.content.clip();
                // newPath ends the clipping path without painting it.
                pdfWriter.content.newPath();
            }

            // -1 means a right-aligned leader tab did not force right alignment, so the paragraph
            // and mode decide.
            if (algn == -1) {
                algn = getAlignment(para, mode);
            }

            // rotated text is always left aligned.
            if (rotation != 0) {
                algn = 0;
            }
            float xOn = textExtent.x / 20f;
            if ((rotation == 0) && ((mode == 1) || !para.getParaProps().getAlignment().isJustified())) {
                int xtra = (crop == null) ? 120 : 360;
                textExtent.setTop(textExtent.y - xtra);
                textExtent.setBottom(textExtent.getBottom() + xtra);
                // The extent is widened so ColumnText has room and does not wrap. The vertical
                // padding is 120 twips (6pt) without a crop and 360 twips (18pt) with one.
                // Justified lines, other than mode 1, keep their exact extent so the stretch fills
                // it.
                switch (algn) {
                    case 0:
                        // extend to the right edge of the crop or page.
                        int right = (crop == null) ? sect.getPageWidth().getValue() : crop.getRight();
                        textExtent.setRight(Math.max(right, textExtent.getRight()));
                        break;

                    // Center widening adds the same amount on both sides, so the center stays put.
                    // Example: x 1000 and right 3000 on a 12240-twip page give xtraLeft 1000 and
                    // xtraRight 9240. Both sides grow by 9240, to -8240 and 12240, and the center
                    // stays at 2000.
                    case 1:
                        int xtraLeft = textExtent.x - (crop == null ? 0 : crop.x);
                        int xtraRight = (crop == null ? sect.getPageWidth().getValue() : crop.getRight()) - textExtent.getRight();
                        int xtraLarger = Math.max(xtraLeft, xtraRight);
                        if (xtraLarger > 0) {
                            textExtent.setLeft(textExtent.x - xtraLarger);
                            textExtent.setRight(textExtent.getRight() + xtraLarger);
                        }
                        break;

                    // Right-aligned text keeps its right edge; only the left edge moves out to the
                    // page or crop left.
                    case 2:
                        int left = (crop == null) ? 0 : crop.x;
                        textExtent.setLeft(Math.min(left, textExtent.x));
                        break;
                }
            }

            // Left and right swap for right-to-left runs only after widening, because the widening
            // above used the alignment before the swap.
            algn = adjustAlignment(algn, runDirection);
            if (rotation != 0) {
                float x = textExtent.x / 20f;
                // Twips are divided by 20 for points. Y is measured from the page bottom, because
                // PDF's origin is bottom left. Rotations under 180 anchor on the extent's bottom;
                // others anchor on its top.
                float y = (sect.getPageHeight().getValue() - (rotation < 180 ? textExtent.getBottom() : textExtent.y)) / 20f;
                pdfWriter.showTextAligned(x, y, phrase, runDirection, rotation, algn);

            } else {
                ColumnText textToWrite = pdfWriter.newColumnText();
                textToWrite.setAlignment(algn);
                textToWrite.setRunDirection(runDirection);
                // iText's no-space-char ratio value sends all extra justification width into the
                // spaces between words, so letters inside a word keep their normal spacing.
                if (para.getParaProps().getAlignment().isJustified())
                    textToWrite.setSpaceCharRatio(10000000);

                // The column runs from 1pt below the baseline to 2pt above it, with a leading of
                // 2, so its one line sits on the baseline. Example: page height 15840 twips and
                // baseline 1440 give a column from 719pt to 722pt with the text at 720pt. The
                // extra 1pt on the right keeps a line that exactly fills its extent from wrapping.
                if (!someSpacing) {
                    // the column is placed around the baseline rather than the top of the text extent.
                    textToWrite.setSimpleColumn(phrase, textExtent.x / 20f, (sect.getPageHeight().getValue() - baseline) / 20f - 1,
                            textExtent.getRight() / 20f + 1, (sect.getPageHeight().getValue() - baseline) / 20f + 2, 2, algn);
                    textToWrite.go();                    
                }

                else {
                    // With character spacing, each letter gets its own one-letter column, and xOn
                    // advances by the letter width plus the chunk's spacing. This places letters
                    // one by one, so justification no longer applies.
                    for (Object item : phrase.getChunks()) {
                        Chunk chunk = (Chunk)item;
                        // Output each letter (with the PDF spacing) in a separate chunk to avoid problems with justification.
                        float spacingPts = chunk.getCharacterSpacing();
                        String text = chunk.getContent();
                        for (int ind = 0; ind < text.length(); ind += StringUtils.getSurrogatableLength(text, ind)) {
                            // A surrogate pair still goes out as one two-char string; the trap
                            // only flags it.
                            Assertions.trapIf((StringUtils.getSurrogatableLength(text, ind) > 1));
                            String chOn = StringUtils.getSurrogatableString(text, ind);
                            // A single space becomes a no-break space (U+00A0) so the one-letter
                            // column holds a non-breaking character.
                            if (chOn.equalsIgnoreCase(" "))
                                chOn=new String("\u00A0");
                            Chunk chunkLetter = new Chunk(chOn, chunk.getFont());
                            chunkLetter.setAttributes(chunk.getAttributes());

                            Phrase subPhrase = new Phrase();
                            subPhrase.add(chunkLetter);

                            // Width is measured after the attributes are copied, so the chunk's
                            // horizontal scaling is included.
                            float width = chunkLetter.getWidthPoint();
                            textToWrite.setSimpleColumn(subPhrase, xOn, (sect.getPageHeight().getValue() - baseline) / 20f - 1,
                                    xOn + width + 1, (sect.getPageHeight().getValue() - baseline) / 20f + 2, 2, algn);
                            textToWrite.go();

                            xOn += width + spacingPts; // add amount for next put
                        }
                    }
                }
            }
        } finally {
            if (crop != null) {
                pdfWriter.content.restoreState();
            }
        }
    }


     /**
      * Return a created chunk and any internal PDF information for a TAB.
      * If underline by word is needed, then it will be more than one chunk.
      *
      * @param tab  The tab to write.
      * @param fnt  The font needed to render the character(s).
      * @param chr  The character with all the formatting.
      *
      * @return The phrase holding the tab leader.
      */
     @SuppressWarnings("MagicConstant")
     protected Phrase createTabPhrase(ElementTab tab, Font fnt, ElementChar chr) {
         /** double underlined line width in twips.*/
         final float TRIPLE_POINT_DOUBLE_LINE_WIDTH = 9.0f;
         /** thick underlined line width in twips.*/
         final float THICK_UNDERLINE = 31.0f;
         /** 0.85pt, the standard single underlined line width.*/
         final float THIN_UNDERLINE = 17.0f;

         char content = tab.getTabStop().getLeader();
         String s = "" + content;
         Font font = fnt;
         Chunk chnk = new Chunk(s, font) {
             @Override
             public String getContent() {
                 return super.getContent();
             }

             @Override
             public Font getFont() {
                 return super.getFont();
             }
         };

         float tabWidth = tab.getWidth();
         // The leader width in points is multiplied by 20 to get twips. The tab holds as many
         // whole leaders as fit, and the remainder is left blank. Example: a 1440-twip tab with a
         // 2.5pt (50-twip) leader gets 28 leaders.
         float chunkWidth = chnk.getWidthPoint() * 20.0f;
         int multiple = (int) (tabWidth / chunkWidth);

         StringBuilder result = new StringBuilder(multiple);
         while (multiple-- > 0)
             result.append(content);
         Chunk tabChunk = new Chunk(result.toString(), fnt);

         // background color
         if (chr.hasBackColor()) {
             RgbColor backColor = chr.getBackColor();
             if (!backColor.equals(RgbColor.TRANSPARENT)) {
                 BaseColor itextBackColor = backColor.getITextColor();
                 tabChunk.setBackground(itextBackColor, 0, 0, 0, 1);
             }
         }

         // underline
         UnderlineProperty underline = chr.getUnderline();
         if (underline.getStyle() != 0) {
             // The underline color is resolved against the document theme. Tab underlines use the
             // base widths without the user font size scaling applied to text.
             BaseColor itextColor = underline.getColor().resolve(pdfWriter.document.getSettings().getTheme(), null).getITextColor();

             switch (underline.getStyle()) {
                 // The widths are 9 twips (0.45pt) for each double line, 17 (0.85pt) for single
                 // and 31 (1.55pt) for thick. Offsets are in points from the baseline.
                 case 11:
                     tabChunk.setUnderline(itextColor, TRIPLE_POINT_DOUBLE_LINE_WIDTH / 20, 0, -2.75f, 0, PdfContentByte.LINE_CAP_BUTT);
                     tabChunk.setUnderline(itextColor, TRIPLE_POINT_DOUBLE_LINE_WIDTH / 20, 0, -1, 0, PdfContentByte.LINE_CAP_BUTT);
                     break;
                 case 12:
                     tabChunk.setUnderline(itextColor, THIN_UNDERLINE / 20, 0, -1.75f, 0, PdfContentByte.LINE_CAP_BUTT);
                     break;

                 case 13:
                     tabChunk.setUnderline(itextColor, THICK_UNDERLINE / 20, 0, -1.25f, 0, PdfContentByte.LINE_CAP_BUTT);
                     break;

                 case 14:
                     // Style 14 underlines word by word, leaving spaces bare.
                     return underlineChunk(tabChunk, THIN_UNDERLINE, 0, itextColor);

                 default:
                    break;
             }
         }

         Chunk chunk = tabChunk;
         chunk.setRole(null);
         return new Phrase(chunk);
     }

    /**
     * Return a created chunk and any internal PDF information for a character.
     * If underline by word is needed, then it will be more than one chunk.
     *
     * @param chr          The character with all the formatting.
     * @param renderBold   If true, no bold font was available and it has been emulated.
     * @param renderItalic If true, no italic font was available and it has been emulated.
     * @param chnk         The chunk that comes from this character.
     * @param line         The line that this is on.
     * @param link         The link the chunk belongs to, null if none.
     * @return The phrase that represents the complete character (could be multiple chunks).
     */
    protected Phrase createChunkPhrase(ElementChar chr, boolean renderBold, boolean renderItalic, Chunk chnk, ElementLine line, ElementLink link) {
        /** double underlined line width in twips.*/
        final float TRIPLE_POINT_DOUBLE_LINE_WIDTH = 9.0f;
        /** thick underlined line width in twips.*/
        final float THICK_UNDERLINE = 31.0f;
        /** 0.85pt, the standard single underlined line width.*/
        final float THIN_UNDERLINE = 17.0f;

        if (link != null) {
            pdfWriter.addLink(chnk, link);
        }

        // superscript or subscript
        int vertShift = chr.getVertShift(chr.getVertAlign());
        // The shift is in twips; dividing by 20 gives the text rise in points, and a positive rise
        // moves text up.
        if (vertShift != 0)
            chnk.setTextRise(vertShift / 20f);

        // emulate attributes (e.g. not existing font for bold)
        if (renderItalic)
            chnk.setSkew(0, 25);
        // Italic emulation above slants the glyphs 25 degrees. Bold emulation uses PDF text render
        // mode 2, fill then stroke, with a 0.5pt outline; a null color means the text color is
        // used.
        if (renderBold)
            chnk.setTextRenderMode(2, .5f, null);

        // text background color
        if (chr.hasBackColor()) {
            RgbColor backColor = chr.getBackColor();
            if (backColor != null) {
                if (!backColor.equals(RgbColor.TRANSPARENT)) {
                    BaseColor itextBackColor = backColor.getITextColor();
                    chnk.setBackground(itextBackColor, 0, 0, 0, 1);
                }
            }
        }

        if (chr.getStrikethrough() != 0) {
            // The strike line sits at the ascent divided by 3.83, in twips above the baseline.
            // Example: ascent 240 gives about 62.7 twips, or 3.13pt. Double strike puts lines 20
            // twips below and 18 above that, at about 2.13pt and 4.03pt.
            float sy = line.getAscent() / 3.83f;
            float strikeWidth = 0.75f;
            float strikeMult = 0;
            BaseColor itextForeColor = chr.getForeColor().getITextColor();

            switch (chr.getStrikethrough()) {
                case 1:
                    // single strikethrough
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, sy / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 2:
                    // double strikethrough
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, (sy - 20f) / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    // iText keeps every setUnderline call on a chunk, so two calls draw two lines.
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, (sy + 18f) / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
            }
        }

        // underline
        UnderlineProperty underline = chr.getUnderline();
        if (underline.getStyle() != 0) {
            BaseColor color = underline.getColor().resolve(pdfWriter.document.getSettings().getTheme(), null).getITextColor();

            // scale using max user font
            float scale = (chr.getUserFontSize() != null) ? (chr.getUserFontSize().intValue() / 24.0f) : 1.0f;

            // Widths scale with the user font size over 24. Example: size 48 doubles the single
            // underline to 34 twips (1.7pt). Without a user size the base widths apply.
            float underDblWidth = TRIPLE_POINT_DOUBLE_LINE_WIDTH * scale;
            float underThickWidth = THICK_UNDERLINE * scale;
            float underSnglWidth = THIN_UNDERLINE * scale;
            float underMult = 0;

            switch (underline.getStyle()) {
                case 11:
                    // double
                    chnk.setUnderline(color, underDblWidth /20, underMult, -2.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    chnk.setUnderline(color, underDblWidth /20, underMult, -1, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 12:
                    // single
                    chnk.setUnderline(color, underSnglWidth /20, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 13:
                    // thick
                    chnk.setUnderline(color, underThickWidth /20, underMult, -1.25f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 14:
                    return underlineChunk(chnk, underSnglWidth, underMult, color);

                default:
                    break;
            }
        }

        Chunk chunk = chnk;
        chnk.setRole(null);
        return new Phrase(chunk);
    }

    /**
     * Underline one chunk one word at a time (spaces are not underlined).
     *
     * @param chnk          The chunk to underline words in
     * @param underSnglWidth the width to use to underline each word.
     * @param underMult       the underline thickness multiplier.
     * @param color
     * @return
     */
    protected Phrase underlineChunk(Chunk chnk, float underSnglWidth, float underMult, BaseColor color) {
        Phrase toReturn = new Phrase();
        String origText = chnk.getContent();
        int index;
        String spaceBuffer = "";
        index = 0;
        // A space at index 0 moves into spaceBuffer. Otherwise the buffered spaces (possibly
        // empty) are added plain, the word before the space is underlined, and the text continues
        // from that space. Example: "ab  cd" gives "", underlined "ab", plain "  " and underlined
        // "cd".
        while (index != -1) {
            index = origText.indexOf(' ');
            if (index != -1) {
                if (index == 0) {
                    spaceBuffer = spaceBuffer + origText.substring(0, index + 1);
                    origText = origText.substring(index + 1);
                } else {
                    // add whitespace
                    String s = spaceBuffer;
                    Font font = chnk.getFont();
                    toReturn.add(new Chunk(s, font) {
                        @Override
                        public String getContent() {
                            return super.getContent();
                        }

                        @Override
                        public Font getFont() {
                            return super.getFont();
                        }
                    });
                    spaceBuffer = "";
                    // add underlined word.
                    String s1 = origText.substring(0, index);
                    Font font1 = chnk.getFont();
                    Chunk toUnderline = new Chunk(s1, font1) {
                        @Override
                        public String getContent() {
                            return super.getContent();
                        }

                        @Override
                        public Font getFont() {
                            return super.getFont();
                        }
                    };
                    toUnderline.setUnderline(color, underSnglWidth / 20, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    toReturn.add(toUnderline);
                    origText = origText.substring(index);
                }
            }
        }
        // Text left after the last space is the final word, preceded by any spaces still buffered.
        // Empty content returns an empty phrase.
        if (origText.length() > 0) {
            // pending whitespace before the last word.
            if (spaceBuffer.length() > 0) {
                String s = spaceBuffer;
                String s1 = spaceBuffer;
                Font font = chnk.getFont();
                toReturn.add(new Chunk(s1,font) {
                    @Override
                    public String getContent() {
                        return super.getContent();
                    }

                    @Override
                    public Font getFont() {
                        return super.getFont();
                    }
                });
            }

            // if ends with other (non whitespace) chars
            String s = origText;
            Font font = chnk.getFont();
            Chunk toUnderline = new Chunk(s, font) {
                @Override
                public String getContent() {
                    return super.getContent();
                }

                @Override
                public Font getFont() {
                    return super.getFont();
                }
            };
            toUnderline.setUnderline(color, underSnglWidth / 20, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
            toReturn.add(toUnderline);
        }
        return toReturn;
    }

    /**
     * All new runs are responsible for getting the run direction that the write should honor when rendering its character(s).
     *
     * @param runProps     The run
     * @return The iText run direction (2 left to right, 3 right to left).
     */
    protected int getRunDirection(ElementChar runProps) {
        if (runProps.isLeftToRight())
            return 2;
        return 3;
    }

    /**
     * All new paragraphs are responsible for getting the alignment that the writer should honor when drawing its content.
     *
     * @param para         The paragraph to get the alignment for.
     * @param mode         The alignment mode for the line.
     * @return The iText alignment.
     */
    protected int getAlignment(ElementPara para, int mode) {
        if (mode == 1)
            return 0;

        char algn = para.getParaProps().getAlignment().getValue();
        // Justified text maps modes 2 and 4 to 8, iText's justify-all, which stretches even a last
        // line. Modes 3, 5 and 6 map to left (0), and other modes map to plain justify (3).
        if (para.getParaProps().getAlignment().isJustified()) {
            switch (mode) {
                case 2:
                case 4:
                   return 8;

                case 3:
                case 5:
                case 6:
                   return 0;

                default:
                   return 3;
            }

        } else {
            switch (algn) {
                // left, unknown, or anything else
                default:
                // default shares the 'l' case, so an unknown alignment value gives left (0).
                case 'l':
                    return 0;

                case 'c':
                    return 1;

                case 'r':
                    return 2;
            }
        }
    }

    /**
     * For right to left runs, left and right alignment are swapped.
     * @param align  The alignment to use.
     * @param runDirection The direction of the run.
     *
     * @return The alignment to pass into ColumnText. Can be same as align.
     */
    protected int adjustAlignment(int align, int runDirection) {
        if (runDirection != 3)
            return align;

        // Only left (0) and right (2) swap; center and the justified values are unchanged.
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
     *
     * Add an anchor at this point in the PDF file.
     *
     * @param elem     The mark to be written.
     * @param xMark    The left of the line.
     * @param yMark    The top of the line.
     * @param tocOn    Which table of contents this applies to (e.g. table of figures).
     * @param tocText  The table of contents text.
     */
    @Override
    public void writeMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
        pdfWriter.addDestination(elem, xMark, yMark, tocOn, tocText);
    }

    /**
     *
     * Write the picture to the page buffer.
     *
     * @param height    The height of the group of items this picture is in.
     * @param crop      The crop area
     * @param elem      The picture to write.
     * @param defaultDPI
     * @param linkOn
     * @param level     The level in the shape hierarchy (e.g., shape in shape is 1).
     * @throws IOException
     */
    @Override
    public void writePicture(int height, RectangleInt crop, ElementPict elem, int defaultDPI, ElementLink linkOn, int level) throws IOException {
        if (pdfWriter instanceof PdfDocumentWriter) {
            ((PdfDocumentWriter) pdfWriter).drawPict(elem, crop, defaultDPI, linkOn, level);
        } else {
            pdfWriter.drawPict(elem, crop, defaultDPI, linkOn, level);
        }
    }

    /**
     *
     * Write the shape (line, arc, bezier curve, etc) to the page buffer.
     *
     * @param shape   The shape to write
     * @param theme   The theme currently being used for the document this shape is in (needed for theme color).
     *
     * @throws IOException
     */
    @Override
    public void writeShape(ElementShape shape, Theme theme) throws IOException {
        pdfWriter.drawShape(shape, theme);
    }

    /**
     * Add pages from the current PDF to the one we are writing.
     *
     * @param elem         An object that contains all the information needed to display one or more pages.
     * @param sectOn       The section that contains this field.
     * @param insertNewPage Add a new page so headers and footers work.
     * @param handleHeaderAndFooter The function for putting the header/footer into the document at the current place.
     * @throws IOException
     */
    @Override
    public void writePdf(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter) throws IOException, OutputLimitationException {
        pdfWriter.addPdfPages(elem, sectOn, insertNewPage, handleHeaderAndFooter);
    }

    /**
     * Does this document support native GIF and PDF images?
     *
     * @return True if this document supports native GIF and PDF images.
     */
    @Override
    public boolean isNativePdf() {
        return true;
    }


    /**
     * Write a text form field to the current page.
     *
     * @param extent   The extent to use (the box for the field).
     * @param paraProps
     * @param charProps
     * @param name
     * @param text     The text in the field (often blank).
     * @param multiLine If true, is a multi-line text field.
     * @param enabled  If false, the form is read only.
     */
    @Override
    public void writeTextField(RectangleInt extent, ElementParaProps paraProps, ElementChar charProps, String name, String text, boolean multiLine, boolean enabled) throws IOException, OutputLimitationException {
        float llx = extent.x / 20f;
        // Extents are in twips with the origin at the top, while PDF fields use points from the
        // bottom. Example: page height 15840, y 1440 and height 360 give lly 702 and ury 720.
        float lly = (getPageHeight() - (extent.y + extent.height)) / 20f;
        float urx = (extent.x + extent.width) / 20f;
        float ury = (getPageHeight() - extent.y) / 20f;
        pdfWriter.addTextField(llx, lly, urx, ury, paraProps, charProps, name, text, multiLine, enabled);
    }


    /**
     * Write a choice form field to the current page.
     *
     * @param extent   The extent to use (the box for the field).
     * @param name     The name of the field.
     * @param indexSelected The index of the field in entries.
     * @param choices  The text to display for each list box option.
     * @param enabled  If false, the form is read only.
     * @param formatting Formatting properties for the font
     */
    @Override
    public void writeChoiceField(RectangleInt extent, String name, int indexSelected, String[] choices, boolean enabled, ElementChar formatting) throws IOException, OutputLimitationException {
        float llx = extent.x / 20f;
        float lly = (getPageHeight() - (extent.y + extent.height)) / 20f;
        float urx = (extent.x + extent.width) / 20f;
        float ury = (getPageHeight() - extent.y) / 20f;
        pdfWriter.addComboField(llx, lly, urx, ury, name, indexSelected, choices, enabled, formatting);
    }


    /**
     * Write a check box form field to the current page.
     *
     * @param extent   The extent to use (the box for the field).
     * @param form     The file name, name, etc of the field.
     */
    @Override
    public void writeCheckBox(RectangleInt extent, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        float llx = extent.x / 20f;
        float lly = (getPageHeight() - (extent.y + extent.height)) / 20f;
        float urx = (extent.x + extent.width) / 20f;
        float ury = (getPageHeight() - extent.y) / 20f;
        pdfWriter.addCheckBox(llx, lly, urx, ury, form);
    }

    /**
     * Ends the current page.
     */
    @Override
    public void finishPage() {
        pdfWriter.close();
     }

    /**
     * Finishes the document.
     */
    @Override
    public void closeDocument() throws IOException, OutputLimitationException {
        pdfWriter.writeBlankText();
     }

    /**
     * Resets the state of the writer.
     */
    @Override
    public void resetState() {
        pdfWriter.newPage();
    }

    /**
     * Called before writing each section.
     *
     * @param defaultDPI
     * @param sectOn The section about to be started.
     * @throws IOException
     */
    @Override
    public void startSection(int defaultDPI, ElementSection sectOn) throws IOException {
        pdfWriter.drawBackgroundImage(defaultDPI, sectOn);
    }

    @Override
    public int writeBullet(ElementChar bulletChar, String text) throws IOException, OutputLimitationException {
        // This returns the width pdfWriter measures for the bullet text in this font.
        return pdfWriter.getTextWidth(bulletChar, text);
    }


    // implement the basic path building operations.

    @Override
    public void moveTo(float x, float y) {
        pdfWriter.moveTo(x, y);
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
    public void closePath() {
        pdfWriter.closePath();
    }

    @Override
    public void fillPath() {
        pdfWriter.fillAndStrokePath();
    }

    // iText + path operations ----------------------------------------

    @Override
    public void setLineWidth(float width) {
        pdfWriter.setLineWidth(width);
    }

    @Override
    public void setStrokeColor(int red, int green, int blue) {
        pdfWriter.setStrokeColor(red, green, blue);
    }

    @Override
    public void writeContent() {
        try {
            pdfWriter.beginPath();
        } catch (IOException e) {
            // A failure to begin the path is logged and not thrown, so drawing goes on.
            log.error("writeContentToStream()", e);
        }
    }

    @Override
    public void setDashPattern(float unitsOn, float unitsOff, float phase) {
        pdfWriter.setLineDash(unitsOn, unitsOff, phase);
    }

    @Override
    public void endPath() {
        pdfWriter.clearLineDash();
    }

    // iText fill path operations ----------------------------------------

    @Override
    public void setFillColor(int red, int green, int blue) {
        pdfWriter.setFillColor(red, green, blue);
    }

    @Override
    public void addRectangle(float x, float y, float w, float h) {
        pdfWriter.drawRect(x, y, w, h);
    }

    @Override
    public void fillRectangle(float x, float y, float w, float h, int red, int green, int blue) {
        pdfWriter.fillRect(x, y, w, h, red, green, blue);
    }
}
