/*
 * Renders laid-out document content onto PDF pages: text lines, pictures, shapes, form fields and
 * vector paths. Nearly all drawing is delegated to a PdfDocumentWriter that this builder owns. The
 * main path is writeElements. It walks one line's elements, tracks the current character
 * formatting and link, turns text and tab-strip tabs into decorated TextRuns, and measures the
 * line's box. It then hands these to writeLine, which clips, widens the box, picks alignment codes
 * and writes through the writer's LineWriter. Layout coordinates count 20 units per PDF point and
 * are flipped against the page height, and fonts are cached per formatting key. attachOutput must
 * be called before any line that carries a paragraph mark.
 */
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
import net.evsavo.format.PageRenderer;
import net.evsavo.format.pdf.output.PdfFont;
import net.evsavo.format.pdf.output.PdfWriteException;
import net.evsavo.format.pdf.output.RunList;
import net.evsavo.format.pdf.output.TextRun;
import net.evsavo.format.pdf.output.layout.LineWriter;
import net.evsavo.util.StringUtils2;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * iTextOutputBuilder is used to write PDF output using iText.
 */
public class iTextOutputBuilder extends FontMapperBase implements PageRenderer {
    /**
     * Owns the PDF state; every drawing, form and path call below forwards to it.
     */
    private PdfDocumentWriter pdfWriter;
    /**
     * Stays null until attachOutput runs; writeLine dereferences it whenever a paragraph mark is
     * passed in.
     */
    private PageOutputBuilder pageBuilder = null;

    private static Logger log = Logger.getLogger(iTextOutputBuilder.class);

    /** If true (default), transparency is blended in RGB space. */
    private static boolean rgbBlendingSpace;
    /**
     * Set from the pdf.makeLineToFit property in the static block below.
     */
    private static boolean makeLineToFit;
    /**
     * Static, so the character-spacing warning in writeElements is logged at most once per class
     * load, across all builder instances.
     */
    private static boolean justifyWarned;

    // properties read:
    // -- pdf.rgbTransparencyBlendingSpace - [true]|false
    // -- pdf.makeLineToFit - [false]|true
    static {
        // Defaults are set first so that a missing property leaves them in place.
        rgbBlendingSpace = true;
        makeLineToFit = false;
        // Compared case-insensitively, so "TRUE" or "True" also switch the option on; any other
        // value leaves it false.
        if (EvsavoReports.getProperty("pdf.makeLineToFit") != null && EvsavoReports.getProperty("pdf.makeLineToFit").toLowerCase().equals("true")) {
            makeLineToFit = true;
            log.info("Make Line To Fit (PDF) set to true.");
        }
        // Only the exact lower-case string "false" turns RGB blending off, unlike the
        // case-insensitive check above.
        if ("false".equals(EvsavoReports.getProperty("pdf.rgbTransparencyBlendingSpace"))) {
            rgbBlendingSpace = false;
            log.info("RGB transparency blending (PDF) set to false.");
        }
    }


    /**
     * The blending flag is read once at class load, so changing the property later does not affect
     * new builders.
     */
    public iTextOutputBuilder(Document doc, OutputStream os, ProcessPdfAPI pdfAPI) throws IOException {
        pdfWriter = new PdfDocumentWriter(doc, os, pdfAPI, rgbBlendingSpace);
    }


    @Override
    public void attachOutput(PageOutputBuilder pageBuilder) {
        // Kept here as well as in the writer because writeLine sends paragraph marks straight to
        // the page builder.
        this.pageBuilder = pageBuilder;

        pdfWriter.attachOutput(pageBuilder);
    }

    @Override
    public int getPageIndex() {
        // Returns the writer's page height; the form methods below subtract layout y values from
        // it to get PDF coordinates.
        return pdfWriter.getPageHeight();
    }

    @Override
    public void fillRect(int x, int y, int w, int h, int characterIndex, int lineIndex, RgbColor color) {
        pdfWriter.fillRect(x, y, w, h, characterIndex, lineIndex, color);
    }

    /**
     * Looks up a PdfFont by name, bold, italic, size, toUnicode flag and colour, and creates and
     * caches one on a miss. Because colour is part of the key, the same face in two colours gives
     * two PdfFont objects, each with its colour set once at creation. The toUnicode flag is stored
     * in the key's embedded field.
     */
    private PdfFont getFont(ElementChar lastCharItem, float size, boolean toUnicode) throws IOException, OutputLimitationException {
        FontProps fontProps = new FontProps(lastCharItem.getFontName(), lastCharItem.isBold(), lastCharItem.isItalic(),
                        size, toUnicode, lastCharItem.getColorProperty().getJavaColor());
        PdfFont ret = fontCache.get(fontProps);
        if (ret != null)
            return ret;
        String name = fontProps.name;

        // The fourth argument is always true here; only toUnicode varies between calls.
        ret = pdfWriter.createFont(name, lastCharItem, size, true, toUnicode);

        ret.setColor(fontProps.color);
        fontCache.put(fontProps, ret);

        return ret;
    }

    /**
     * Lives as long as the builder, so fonts are shared across all lines and pages it writes.
     */
    private Map<FontProps, PdfFont> fontCache = new HashMap<FontProps, PdfFont>();
    /**
     * Instance state rather than a local, so a link opened by an ElementLink on one line keeps
     * applying to runs on later lines until an ElementLinkEnd arrives.
     */
    private ElementLink currentLink = null;


    /**
     * Write the contents of the line buffer into the pdf document.
     *
     * @param elements   Elements of the line
     * @param section    Current section
     * @param paraMark   Mark for the paragraph
     * @param lastPageClip what to clip this page to
     * @param parent     Parent paragraph
     * @param linePtr    Line within paragraph to write
     * @param lastCharItem  character formatting in effect before the first element
     * @param justify    Alignment mode of the line
     * @param rotation   Direction to rotate the text
     */
    @Override
    public void writeElements(ArrayList<Element> elements, ElementSection section, ElementMark paraMark, RectangleInt lastPageClip,
                              ElementPara parent, ElementLine linePtr, final ElementChar lastCharItem, int justify, float rotation)
                    throws IOException, OutputLimitationException {
        if (elements.isEmpty())
            return;

        // Collects runs in line order; each text or tab element adds one or more runs.
        RunList runs = new RunList();
        // Formatting in effect for the following text; each ElementChar in the line replaces it.
        ElementChar lastChar = lastCharItem;

        // Iterate over current line, building runs
        int tabLeft = Integer.MAX_VALUE;
        // The left and right start at opposite extremes so the first text or tab-strip element
        // sets both. If no such element appears, the fallback after the loop uses the paragraph
        // bounds.
        int tabRight = Integer.MIN_VALUE;
        // Vertical extent starts as the line's own ascent-to-descent span and grows as text
        // elements sit higher or lower.
        int tabHeight = linePtr.getBaseline() - linePtr.getAscent();
        int tabHeight2 = linePtr.getBaseline() + linePtr.getDescent();
        // Sticky for the whole line: once any run sets it, writeLine draws every run one character
        // at a time.
        boolean usehscale = false;

        for (Element elem : elements) {
            if (elem instanceof ElementTab) {
                ElementTab t = (ElementTab) elem;

                // Only tabs with a strip (fill) character produce output or widen the box; other
                // tabs are skipped entirely.
                if (!t.getTabStop().isTabStrip())    // if not tab strip, ignore
                    continue;

                tabLeft = Math.min(tabLeft, t.getX());
                tabRight = Math.max(tabRight, t.getX() + t.getWidth());

                // create the run filling the tab
                runs.add(makeTabRun(t, getFont(lastChar, lastChar.getFontSize(), true), lastChar));
            } else if (elem instanceof ElementChar) {
                lastChar = (ElementChar) elem;
            } else if (elem instanceof ElementLink) {
                currentLink = (ElementLink) elem;
            } else if (elem instanceof ElementLinkEnd) {
                currentLink = null;
            } else if (elem instanceof ElementText) {
                ElementText lastText = (ElementText) elem;

                tabLeft = Math.min(tabLeft, lastText.getX());
                int right = lastText.getX() + lastText.getWidth();
                // For right-to-left paragraphs the element's right edge can extend past x plus
                // width, so the larger of the two is used.
                if (parent.getParaProps().getAlignment().isRightToLeft())
                    right = Math.max(right, lastText.getRightEdge());
                tabRight = Math.max(tabRight, right);
                // Text placed above or below the baseline widens the box: top is the highest y
                // minus ascent, bottom the lowest y plus descent.
                tabHeight = Math.min(tabHeight, lastText.getY() - linePtr.getAscent());
                tabHeight2 = Math.max(tabHeight2, lastText.getY() + linePtr.getDescent());

                String textString = lastText.getText();


                // all caps
                if (lastChar.isAllCaps()) {
                    textString = textString.toUpperCase();
                }

                StringBuilder textStringNew = new StringBuilder();
                // Control characters become spaces and U+2011 becomes '-', one character each, so
                // the string length never changes.
                for (int pos = 0; pos < textString.length(); pos++) {
                    if (textString.charAt(pos) < ' ')
                        textStringNew.append(' ');      // control characters are written as spaces
                    else if (textString.charAt(pos) == '\u2011')      // non-breaking hyphen is written as a plain hyphen
                        textStringNew.append('-');
                    else
                        textStringNew.append(textString.charAt(pos));
                }
                textString = textStringNew.toString();
                // The third argument (toUnicode) depends on whether isBuiltInFont accepts the
                // cleaned text.
                PdfFont pdfFont = getFont(lastChar, lastChar.getFontSize(), isBuiltInFont(textString));
                if (pdfFont.isSymbolFont()) {
                    textStringNew.delete(0, textStringNew.length());
                    for (int pos = 0; pos < textString.length(); pos++) {
                        // The mask test matches every char from U+F000 to U+FFFF and keeps only
                        // its low byte. For example, U+F041 becomes 0x41 ('A') and U+F0A7 becomes
                        // 0xA7.
                        if ((textString.charAt(pos) & 0xF000) == 0xF000)   // symbol characters in 0xF0xx map to their low byte
                            textStringNew.append((char) (textString.charAt(pos) & 0x00ff));
                        else
                            textStringNew.append(textString.charAt(pos));
                    }
                    textString = textStringNew.toString();
                }

                // Converts percent to a factor and twentieths to points: a horizontal scale of 90
                // gives 0.9, and a character spacing of 40 gives 2.0.
                float hscale = ((float) lastChar.getHorizontalScale()) / 100.0f;
                float spacing = ((float) lastChar.getCharacterSpacing()) / 20.0f;

                // A spacing larger than one point in either direction triggers the single warning.
                if (Math.abs(spacing) > 1 && !justifyWarned) {
                    log.warn("PDF output converts justify align to left align if character spacing is set.");
                    justifyWarned = true;
                }
                // Any spacing over one point forces per-character output. A smaller nonzero
                // spacing forces it only in left-to-right paragraphs, so right-to-left lines keep
                // run output for small spacing.
                if (Math.abs(spacing) > 1)
                    usehscale = true;
                if (!usehscale && spacing != 0 && !parent.getParaProps().getAlignment().isRightToLeft())
                    usehscale = true;

                if (!lastChar.isSmallCaps()) {
                    String finalTextString = textString;
                    PdfFont finalPdfFont = pdfFont;
                    // The subclass only overrides getText and getFont to call the superclass; the
                    // run keeps the scale and spacing passed here.
                    TextRun run = new TextRun(finalTextString, finalPdfFont, hscale, spacing) {
                        @Override           // public versions
                        public String getText() {
                            return super.getText();
                        }

                        @Override
                        public PdfFont getFont() {
                            return super.getFont();
                        }
                    };
                    // decorateRun applies the current link, spacing, slant, stroke, emphasis and
                    // underline, and may split the run into several for word underlining.
                    runs.add(decorateRun(lastChar, run, linePtr, currentLink));
                } else {
                    // smallcaps...go ahead and create both fonts
                    PdfFont pdfFont70 = getFont(lastChar, ElementChar.withSize((float)lastChar.getFontSize()), isBuiltInFont(textString));

                    boolean isLower = Character.isLowerCase(textString.charAt(0));         // whether the first character is lower case or not
                    StringBuilder sb = new StringBuilder();

                    for (int pos = 0; pos < textString.length(); ++pos) {
                        char curCh = textString.charAt(pos);

                        // A new run starts each time lowercase-ness changes. For "Hello", 'H' is
                        // collected under the base font. At 'e' the segment "H" is flushed, and
                        // "ELLO" is left for the final run in pdfFont70.
                        if (Character.isLowerCase(curCh) != isLower) {
                            String finalTextString = sb.toString();
                            PdfFont finalPdfFont = isLower ? pdfFont70 : pdfFont;
                            TextRun run = new TextRun(finalTextString, finalPdfFont, hscale, spacing) {
                                @Override           // public versions
                                public String getText() {
                                    return super.getText();
                                }

                                @Override
                                public PdfFont getFont() {
                                    return super.getFont();
                                }
                            };
                            runs.add(decorateRun(lastChar, run, linePtr, currentLink));
                            // Resets the buffer so the next segment starts with the character that
                            // caused the switch.
                            sb.delete(0, sb.length());
                        }
                        sb.append(Character.toUpperCase(curCh));
                        // Tracks the case of the last raw character, so the final flush below
                        // knows which font its segment needs.
                        isLower = Character.isLowerCase(curCh);
                    }

                    // The loop flushes only on a case change, so the last segment is always
                    // written here.
                    String finalTextString = sb.toString();
                    PdfFont finalPdfFont = isLower ? pdfFont70 : pdfFont;
                    TextRun run = new TextRun(finalTextString, finalPdfFont, hscale, spacing) {
                        @Override           // public versions
                        public String getText() {
                            return super.getText();
                        }

                        @Override
                        public PdfFont getFont() {
                            return super.getFont();
                        }
                    };
                    runs.add(decorateRun(lastChar, run, linePtr, currentLink));
                }
            } else {
                Diagnostics.trace();
                // Only tabs, character formats, link starts and ends, and text are accepted;
                // anything else aborts the whole line.
                throw new IllegalArgumentException("writeLineBuffer cannot process elements of type " + elem.getClass().getName());
            }
        }

        // Trace of the effect: in right-to-left paragraphs getHorizontalAlign maps 0 to 3 and 2 to
        // 8, but 3 to 0. Elsewhere justify only matters when it equals 1, so left-to-right lines
        // ending on a tab keep the same alignment.
        if (elements.get(elements.size() - 1) instanceof ElementTab) {
            // the line ends on a tab: alignment modes 0 and 2 become 3
            if (justify == 0 || justify == 2)
                justify = 3;
        }

        // Reached when the line has no text and no tab-strip tab, for example only formatting or
        // link elements.
        if (tabLeft == Integer.MAX_VALUE) {
            Diagnostics.trace();
            tabLeft = parent.getBounds().x;
        }
        if (tabRight == Integer.MIN_VALUE) {
            Diagnostics.trace();
            tabRight = parent.getBounds().getRight();
        }
        try {
            // The bounds passed on span the measured text: width is right minus left, and height
            // is bottom minus top.
            writeLine(section, paraMark, lastPageClip, parent, lastCharItem, justify, usehscale, runs, linePtr.getBaseline(), rotation,
                    new RectangleInt(tabLeft, tabHeight, tabRight - tabLeft, tabHeight2 - tabHeight));
        } catch (PdfWriteException ex) {
            // Converts the writer's own exception so callers only handle IOException and
            // OutputLimitationException.
            throw new IOException("writeLineBuffer()", ex);
        }
    }

    /**
     * Writes one prepared line. pos is the baseline in layout units, and bounds is the measured
     * text box, which this method widens in place.
     */
    private void writeLine(ElementSection section, ElementMark paraMark, RectangleInt lastPageClip, ElementPara parent,
                           ElementChar lastCharItem, int justify, boolean useHscale, RunList runs, int pos, float rotation, RectangleInt bounds) throws IOException, PdfWriteException {
        // The finally block below restores the graphics state whenever a clip was pushed, even
        // when writing throws, so save and restore stay paired.
        try {
            if (lastPageClip != null) {
                // The clip rectangle is converted to points with y flipped: its bottom edge
                // becomes the distance from the page bottom.
                pdfWriter.contentStream.saveState();
                pdfWriter.contentStream.appendRectangle(lastPageClip.x /20f, (section.getPageHeight().getValue() - lastPageClip.getBottom()) /20f,
                                lastPageClip.width /20f, lastPageClip.height /20f);
                pdfWriter.contentStream.clip();
                pdfWriter.contentStream.newPath();
            }

            // Justify mode 1 always uses baseline code 2. Otherwise the code is 2 for characters
            // below the baseline and 3 for others; it feeds setRenderMode, writeRotatedRuns and
            // adjustAlign.
            int baseline = justify == 1 ? 2 : getBaselineAlign(lastCharItem);
            int align = getHorizontalAlign(parent, justify);

            /* if rotation != 0 we don't do the justify work at all */
            if (rotation != 0)
                align = 0;

            // left edge before the bounds are widened; used when writing a character at a time
            float left = bounds.x / 20f;

            // widen the bounds so the text is not cut off (more when clipped to the last page)
            final int TOO_FAR = 120, TOO_FAR_BLANK = 360, LEFT = 60, LEFT_BLANK = 180;
            // Widening applies to forced mode 1 and to left-to-right paragraphs; right-to-left
            // lines keep their measured box.
            if (justify == 1 || !parent.getParaProps().getAlignment().isRightToLeft()) {
                // Units are twentieths of a point: 120 is 6 points above and below, and 60 is 3
                // points sideways. With a last-page clip these grow to 360 (18 points) and 180 (9
                // points).
                int vertical = lastPageClip == null ? TOO_FAR : TOO_FAR_BLANK;
                bounds.setTop(bounds.y - vertical);
                bounds.setBottom(bounds.getBottom() + vertical);
                int horizontal = lastPageClip == null ? LEFT : LEFT_BLANK;
                // Only the side text can grow toward is widened: the right for left alignment (0),
                // both sides for centre (1), and the left for right alignment (2). Other codes,
                // such as right-to-left 3 and 8, leave the sides unchanged.
                switch (align) {
                    case 0:
                        bounds.setRight(bounds.getRight() + horizontal);
                        break;
                    case 1:
                        bounds.setLeft(bounds.x - horizontal);
                        bounds.setRight(bounds.getRight() + horizontal);
                        break;
                    case 2:
                        bounds.setLeft(bounds.x - horizontal);
                        break;
                    default:
                        break;
                }
            }

            if (paraMark != null) {
                // The paragraph mark is placed at the widened box's top-left corner and ended at
                // once, so it marks a point rather than a span of output.
                pageBuilder.writeMark(paraMark);
                pageBuilder.updateMarkBounds(bounds.x, bounds.y);
                pageBuilder.writeMarkEnd(new ElementMarkEnd(paraMark));
            }

            // For baseline code 3 the align codes 0 and 2 are swapped. For example, a left-aligned
            // line above the baseline goes to the LineWriter with 2. Other codes, and baseline
            // code 2, pass through unchanged.
            align = adjustAlign(align, baseline);
            if (rotation != 0)
                pdfWriter.writeRotatedRuns(bounds.x/ 20f, (section.getPageHeight().getValue() - pos) /20f, runs, baseline, rotation, align);
            else {
                // The LineWriter is shared through the writer, so alignment, mode and wrap width
                // are set again for every line.
                LineWriter lw = pdfWriter.getLineWriter();
                lw.setAlignment(align);
                lw.setRenderMode(baseline);
                // Right-to-left lines get a wrap width of 10,000,000.
                if (parent.getParaProps().getAlignment().isRightToLeft())
                    lw.setWrapWidth(10000 * 1000);
                if (!useHscale) {
                    // The target box runs from the box's left to its right edge, and from one
                    // point below the flipped baseline to two points above it.
                    lw.writeRuns(runs, bounds.x /20f, (section.getPageHeight().getValue() - pos) /20f - 1f, bounds.getRight() /20f,
                            (section.getPageHeight().getValue() - pos) /20f + 2f, 2f, align);
                    lw.flush();
                } else {           // write character at a time since we can't use the spacing (ie justify and spaced out)
                    // Each character is drawn in its own box starting at left, the unwidened
                    // bounds edge; the pen then moves on by the glyph width plus the run's
                    // character spacing.
                    for (TextRun tr : (ArrayList<TextRun>) runs.getRuns()) {
                        // Read before the inner loop but not used by the per-character writes
                        // below.
                        float height = tr.getLineHeight();

                        String text = tr.getText();
                        // Steps by code point, so a character made of two chars is written as one
                        // run.
                        for (int nPos = 0; nPos < text.length(); nPos += StringUtils2.charCountAt(text, nPos)) {
                            Diagnostics.check(StringUtils2.charCountAt(text, nPos) > 1);
                            // Each one-character run copies the parent run's style (strokes and
                            // decorations) but is created without the parent's scale or spacing.
                            // Spacing is added to the pen position below instead.
                            TextRun newRun = new TextRun(StringUtils2.codePointStringAt(text, nPos), tr.getFont());
                            newRun.copyStyle(tr.getStyle());
                            RunList rl = new RunList();
                            rl.add(newRun);
                            float width = newRun.getWidth();
                            // The box is one point wider than the glyph so it is not cut off.
                            lw.writeRuns(rl, left, (section.getPageHeight().getValue() - pos) /20f - 1f, left + width + 1f,
                                    (section.getPageHeight().getValue() - pos) /20f + 2f, 2f, align);
                            lw.flush();
                            left += width + tr.getSpacing();       // advance to next character
                        }
                    }
                }
            }
        } finally {
            if (lastPageClip != null) {
                // Pairs with the saveState pushed when lastPageClip was non-null, removing the
                // clip for later drawing.
                pdfWriter.contentStream.restoreState();
            }
        }
    }

    /**
     * Fills a tab with repeats of its strip character and gives the result the current stroke and
     * underline.
     */
    private RunList makeTabRun(ElementTab t, PdfFont pdfFont, ElementChar lastCharItem) {
        char tabStripText = t.getTabStop().getTabStripChar();

        // Used only to measure one strip character; this run is never added to the output.
        TextRun spaceRun = new TextRun("" + tabStripText, pdfFont) {
            @Override           // public versions
            public String getText() {
                return super.getText();
            }

            @Override
            public PdfFont getFont() {
                return super.getFont();
            }
        };

        // The glyph width is in points, so it is multiplied by 20 to match the tab's layout width.
        // The ratio is how many glyphs fit.
        float wid = t.getWidth() / (spaceRun.getWidth() * 20);

        // Counting starts at 1, so the loop emits ceil(wid) - 1 characters when wid is above 1,
        // and none otherwise. A 1440-unit tab with a 3-point (60-unit) glyph gives wid 24 and 23
        // characters.
        int nCount = 1;
        StringBuilder sb = new StringBuilder();
        while (nCount < wid) {
            nCount++;
            sb.append(tabStripText);
        }

        TextRun tabRun = new TextRun(sb.toString(), pdfFont);

        if (lastCharItem.hasStrokeColor()) {
            RgbColor strokeColor = lastCharItem.getStrokeColor();
            // Stroke colours equal to RgbColor.WHITE_ALIAS are skipped.
            if (!strokeColor.equals(RgbColor.WHITE_ALIAS)) {
                tabRun.addStroke(strokeColor.getJavaColor(), 0, 0, 0, 1);
            }
        }

        UnderlineProperty uldefault = lastCharItem.getUnderline();
        if (uldefault.getType() != 0) {
            // The underline colour is resolved against the document theme's colours before use.
            Color col = uldefault.getColor().resolve(pdfWriter.document.getTheme().getColors(), null).getJavaColor();
            final float punderline70 = 9;
            final float pdoubleUnderline70 = 31;
            final float pgrayUnderline70 = 17;
            final float uly = 0;
            // The stroke widths are the constants divided by 20, with vertical offsets from -2.75
            // to -1.0. Type 11 draws two strokes, and types 12 and 13 draw one each.
            switch (uldefault.getType()) {
                case 11:
                    tabRun.addStroke(col, punderline70 / 20f, uly, -2.75f, uly, 0);
                    tabRun.addStroke(col, punderline70 / 20f, uly, -1.0f, uly, 0);
                    break;
                case 12:
                    tabRun.addStroke(col, pgrayUnderline70 / 20f, uly, -1.75f, uly, 0);
                    break;
                case 13:
                    tabRun.addStroke(col, pdoubleUnderline70 / 20f, uly, -1.25f, uly, 0);
                    break;
                case 14:
                    // Type 14 splits the strip into word and space runs, and only the word runs
                    // are underlined.
                    return underlineWords(tabRun, pgrayUnderline70, uly, col);
                default:
                    break;
            }
        }
        return new RunList(tabRun);
    }


    /**
     * Decorates a text run with the current link, spacing, slant, stroke, emphasis and underline.
     * It returns one run, or several when words are underlined separately.
     */
    private RunList decorateRun(ElementChar lastCharItem, TextRun run, ElementLine linePtr, ElementLink link) {
        if (link != null)
            pdfWriter.applyLink(run, link);

        // if char spacing, set it
        int charSpacing = lastCharItem.getSpacingFor(lastCharItem.getDefaultSpacing());
        // A nonzero value replaces the spacing the run was built with; zero leaves the
        // constructor's spacing in place.
        if (charSpacing != 0)
            run.setSpacing(charSpacing/ 20f);

        if (lastCharItem.isItalic()) {
            run.setOffset(0, 12);       // slant it
        }

        // handle stroke (if any)
        if (lastCharItem.hasStrokeColor()) {
            RgbColor strokeColor = lastCharItem.getStrokeColor();
            if (!strokeColor.equals(RgbColor.WHITE_ALIAS)) {
                run.addStroke(strokeColor.getJavaColor(), 0, 0, 0, 1);
            }
        }

        // emphasis lines
        if (lastCharItem.getEmphasisType() != 0) {
            // Places emphasis lines relative to the line's ascent. For example, an ascent of 230
            // units gives a delta of about 60, or 3 points.
            float delta = (linePtr.getAscent() / 3.83f);

            final float defLineWidth = 0.75f;
            final float XUnderline = 0;

            switch (lastCharItem.getEmphasisType()) {
                case 1:
                    // Type 1 draws one line at delta. Type 2 draws two lines, one point below and
                    // 0.9 point above that position. Both use the text colour at 0.75 point width.
                    run.addStroke(lastCharItem.getColorProperty().getJavaColor(), defLineWidth, XUnderline, delta/20, XUnderline, 0);
                    break;
                case 2:
                    run.addStroke(lastCharItem.getColorProperty().getJavaColor(), defLineWidth, XUnderline, (delta-20f)/20, XUnderline, 0);
                    run.addStroke(lastCharItem.getColorProperty().getJavaColor(), defLineWidth, XUnderline, (delta+18f)/20, XUnderline, 0);
                    break;
                default:
                    break;
            }
        }
        UnderlineProperty uldefault = lastCharItem.getUnderline();
        if (uldefault.getType() != 0) {
            // The same underline rules as makeTabRun, so tab strips and text share the same
            // underline look.
            Color col = uldefault.getColor().resolve(pdfWriter.document.getTheme().getColors(), null).getJavaColor();
            final float defaultLineWidth = 9;
            final float pdoubleUnderline70 = 31;
            final float pgrayUnderline70 = 17;
            final float uly = 0;
            switch (uldefault.getType()) {
                case 11:
                    run.addStroke(col, defaultLineWidth/20, uly, -2.75f, uly, 0);
                    run.addStroke(col, defaultLineWidth/20, uly, -1f, uly, 0);
                    break;
                case 12:
                    run.addStroke(col, pgrayUnderline70/20, uly, -1.75f, uly, 0);
                    break;
                case 13:
                    run.addStroke(col, pdoubleUnderline70/20, uly, -1.25f, uly, 0);
                    break;
                case 14:
                    return underlineWords(run, pgrayUnderline70, uly, col);
                default:
                    break;
            }
        }
        return new RunList(run);
    }

    // underline the words of a run, not the spaces between them
    private RunList underlineWords(TextRun run, float width, final float uly, Color col) {
        // Splits the run at spaces into alternating space runs and underlined word runs, all using
        // the original font. For "a  bc" it yields "" then "a" (underlined), "  " and "bc"
        // (underlined). Spaces after the last word produce no run.
        RunList ret = new RunList();
        String str = run.getText();
        String nonLine = "";

        int pos = 0;
        while (pos != -1) {
            pos = str.indexOf(' ');
            if (pos != -1) {
                // Leading spaces are moved into nonLine one at a time; each later pass then finds
                // the next space at index 0 until a word starts.
                if (pos == 0) {     // white space, just add to non-line
                    nonLine += str.substring(0, pos + 1);
                    str = str.substring(pos + 1);
                    continue;
                }

                // The pending spaces are flushed before each word, even when empty, as for the
                // first word of the text.
                ret.add(new TextRun(nonLine, run.getFont()) {
                    @Override           // public versions
                    public String getText() {
                        return super.getText();
                    }

                    @Override
                    public PdfFont getFont() {
                        return super.getFont();
                    }
                });
                nonLine = "";
                TextRun runline = new TextRun(str.substring(0, pos), run.getFont()) {
                    @Override           // public versions
                    public String getText() {
                        return super.getText();
                    }

                    @Override
                    public PdfFont getFont() {
                        return super.getFont();
                    }
                };
                runline.addStroke(col, width / 20, uly, -1.75f, uly, 0);
                ret.add(runline);
                // Keeps the space that ended the word, so the next pass moves it into nonLine.
                str = str.substring(pos);
            }
        }
        // Whatever is left after the last space is the final word; it is written only if
        // non-empty.
        if (str.length() > 0) {
            if (nonLine.length() > 0) {
                ret.add(new TextRun(nonLine, run.getFont()) {
                    @Override           // public versions
                    public String getText() {
                        return super.getText();
                    }

                    @Override
                    public PdfFont getFont() {
                        return super.getFont();
                    }
                });
            }

            TextRun runline = new TextRun(str, run.getFont()) {
                @Override           // public versions
                public String getText() {
                    return super.getText();
                }

                @Override
                public PdfFont getFont() {
                    return super.getFont();
                }
            };
            runline.addStroke(col, width / 20, uly, -1.75f, uly, 0);
            ret.add(runline);
        }
        return ret;
    }

    private int getBaselineAlign(ElementChar lastCharItem) {
        // Code 2 for characters placed below the baseline, otherwise 3; writeLine later uses 3 to
        // swap the left and right align codes.
        return lastCharItem.isBelowBaseline() ? 2 : 3;
    }

    /**
     * Maps paragraph alignment to LineWriter codes. Forced mode 1 gives 0. Right-to-left
     * paragraphs map justify 2 or 4 to 8, 3 or 5 to 0, and any other value to 3. Left-to-right
     * paragraphs use the alignment char: 'c' gives 1, 'r' gives 2, and 'l' or any other char gives
     * 0.
     */
    private int getHorizontalAlign(ElementPara parent, int justify) {
        if (justify==1)
            return 0;

        char align = parent.getParaProps().getAlignment().getAlignChar();

        if (parent.getParaProps().getAlignment().isRightToLeft()) {
            switch (justify) {
            case 2:
            case 4:
                return 8;
            case 3:
            case 5:
                return 0;
            default:
                return 3;
            }
        }

        switch (align) {
        case 'c':
            return 1;
        case 'l':
            return 0;
        case 'r':
            return 2;
        default:
            return 0;
        }
    }

    private int adjustAlign(int align, int baseline) {
        // Only baseline code 3 changes alignment; code 2 keeps it as computed.
        if (baseline != 3)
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

    @Override
    public void writeMark(ElementMark elem, int mtp, int ltp, int rtp, String[] lines) {
        pdfWriter.writeMark(elem, mtp, ltp, rtp, lines);
    }

    @Override
    public void writePicture(int pictureID, RectangleInt rect, ElementPict picture,
                             int justify, ElementLink linkItem, int borderColorARGB)
                    throws IOException {
        pdfWriter.writePicture(picture, rect, justify, linkItem, borderColorARGB);
    }

    @Override
    public void writeShape(ElementShape shape, Theme theme)
                    throws IOException {
        pdfWriter.writeShape(shape, theme);
    }

    @Override
    public void writePdf(ElementPdf pdf, ElementSection section, boolean bodyPage)
                throws IOException, OutputLimitationException {
        pdfWriter.writePdf(pdf, section, bodyPage);
    }

    @Override
    public boolean hasPendingOutput() {
        // Always reports pending output, regardless of what has been written.
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    // AcroForm stuff


    @Override
    public void writeText(RectangleInt rect, ElementParaProps props, ElementChar lastCharItem, String elementID, String defaultText, boolean paragraph, boolean richText) throws IOException, OutputLimitationException {
        // Converts the layout rectangle to PDF corners with y flipped. With a page height of
        // 15840, y 1440 and height 720, this gives y1 = 684 and y2 = 720 points. The same
        // conversion is repeated in writeField and writeCheckBox.
        float x1 = rect.x / 20.0f;
        float y1 = (getPageIndex() - (rect.y + rect.height)) / 20.0f;
        float x2 = (rect.x + rect.width) / 20.0f;
        float y2 = (getPageIndex() - rect.y) / 20.0f;
        pdfWriter.writeText(x1, y1, x2, y2, props, lastCharItem, elementID, defaultText, paragraph, richText);
    }

    @Override
    public void writeField(RectangleInt rect, String name, int type, String[] values, boolean selected)
            throws IOException, OutputLimitationException {
        // Same corner conversion as writeText, so form fields line up with text boxes.
        float x1 = rect.x / 20.0f;
        float y1 = (getPageIndex() - (rect.y + rect.height)) / 20.0f;
        float x2 = (rect.x + rect.width) / 20.0f;
        float y2 = (getPageIndex() - rect.y) / 20.0f;
        pdfWriter.writeField(x1, y1, x2, y2, name, type, values, selected);
    }

    @Override
    public void writeCheckBox(RectangleInt rect, IElementFormCheckBox chk) throws IOException, OutputLimitationException {
        // Same corner conversion as writeText, so check boxes line up with the other fields.
        float x1 = rect.x / 20.0f;
        float y1 = (getPageIndex() - (rect.y + rect.height)) / 20.0f;
        float x2 = (rect.x + rect.width) / 20.0f;
        float y2 = (getPageIndex() - rect.y) / 20.0f;
        pdfWriter.writeCheckBox(x1, y1, x2, y2, chk);
    }


    @Override
    public void endPage() {
        pdfWriter.endPage();
    }

    /**
     * Completes processing of the pdf document.
     */
    @Override
    public void close()
                    throws IOException, OutputLimitationException {
        pdfWriter.close();
    }

    /**
     * Reset output to original state.
     */
    @Override
    public void reset() {
        pdfWriter.reset();
    }

    /**
     * Write a section to the cached pdf file.
     */
    @Override
    public void writeSection(int seq, ElementSection section) throws IOException {
        pdfWriter.writeSection(seq, section);
    }


    /**
     * Return how wide this string would be using the current font.
     *
     * @param str      Text to measure.
     * @return How wide this string would be using the current font.
     */
    @Override
    public int measureText(ElementChar ec, String str) throws IOException, OutputLimitationException {
        // Measurement is delegated wholly to the writer, using the formatting in ec.
        return pdfWriter.measureText(ec, str);
    }


    @Override
    public void moveTo2(float x, float y) {
        pdfWriter.moveTo(x, y);
    }

    @Override
    public void strokePath() {
        pdfWriter.strokePath();
    }

    @Override
    public void lineTo2(float x, float y) {
        pdfWriter.lineTo(x, y);
    }

    @Override
    public void closePath2() {
        pdfWriter.closePath();
    }

    @Override
    public void fillPath() {
        pdfWriter.fillPath();
    }

    @Override
    public void setLineWidth2(float width) {
        pdfWriter.setLineWidth(width);
    }

    @Override
    public void setColor(int r, int g, int b) {
        pdfWriter.setColor(r, g, b);
    }

    @Override
    public void saveState() {
        // An IOException from the writer is printed and not rethrown, so the caller continues
        // without the state being saved.
        try {
            pdfWriter.saveState();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scale(float x, float y, float z) {
        pdfWriter.scale(x, y, z);
    }

    @Override
    public void restoreState() {
        pdfWriter.restoreState();
    }

    @Override
    public void setFillColor(int r, int g, int b) {
        pdfWriter.setFillColor(r, g, b);
    }

    @Override
    public void clipRect(float x, float y, float width, float height) {
        pdfWriter.clipRect(x, y, width, height);
    }

    @Override
    public void drawEllipse(float x1, float y1, float x2, float y2, int start, int arc, int steps) {
        pdfWriter.drawEllipse(x1, y1, x2, y2, start, arc, steps);

    }

    /**
     * Cache key for fontCache. equals compares all six fields, and hashCode mixes the same ones.
     * name and color must be non-null because both methods dereference them.
     */
    private static class FontProps {
        String name;
        boolean bold;
        boolean italic;
        float size;
        boolean embedded;
        Color color;

        public FontProps(String name, boolean bold, boolean italic, float size, boolean embed, Color color) {
            this.name = name;
            this.bold = bold;
            this.italic = italic;
            this.size = size;
            this.embedded = embed;
            this.color = color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FontProps fontProps = (FontProps) o;

            if (bold != fontProps.bold)
                return false;
            if (embedded != fontProps.embedded)
                return false;
            if (size != fontProps.size)
                return false;
            if (italic != fontProps.italic)
                return false;
            if (!color.equals(fontProps.color))
                return false;
            if (!name.equals(fontProps.name))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Since + binds tighter than ^, the name hash and flag constants are summed first,
            // then XORed with the integer part of size and the colour hash. Sizes 10.2 and 10.7
            // share a hash, but equals still tells them apart.
            return name.hashCode() + (bold ? 31 : 0) + (italic ? 37 : 0) + (embedded ? 41 : 0) ^ (int)size ^ color.hashCode();
        }
    }
}
