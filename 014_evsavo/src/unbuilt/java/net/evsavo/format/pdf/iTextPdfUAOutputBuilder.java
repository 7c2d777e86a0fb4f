/*
 * Builds a PDF/UA document by gathering each paragraph's unrotated lines into one iText Paragraph
 * and laying it out in a single ColumnText pass, rather than placing each line on its own.
 * writeLineBuffer2 turns one line's elements into decorated chunks on the shared phrase and
 * measures the line's box. writeLine then records alignment, run direction, baseline and the
 * column rectangle from the first line. flushParagraph draws the accumulated phrase when the
 * paragraph changes, and resets this state. Rotated lines bypass this path: they are drawn at once
 * with showTextAligned, and the phrase is cleared afterwards.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ProcessPdf;

/**
 * Output builder that creates the PDF as a PDF/UA document.
 */
public class iTextPdfUAOutputBuilder extends iTextOutputBuilder {
    // the logger
    protected static Logger logger	= Logger.getLogger(iTextPdfUAOutputBuilder.class);

    /**
     * Paragraph whose lines are being gathered into phrase; a call with a different paragraph
     * flushes the gathered text first.
     */
    private ElementPara currentPara;
    /**
     * Chunks of every unrotated line of currentPara, in order; created by flushParagraph, so it
     * exists once the first writeLineBuffer2 call has flushed with currentPara still null.
     */
    private Paragraph phrase;
    /**
     * Alignment and run direction from the most recent unrotated line; flushParagraph applies them
     * to the whole paragraph.
     */
    private int alignment;
    private int runDirection;
    /**
     * Text extent of the first unrotated line of the paragraph; later lines leave it unchanged.
     */
    private RectangleInt textExtent;
    /**
     * Column box in PDF points, built from the first unrotated line's edges and baseline;
     * flushParagraph lays out the whole phrase inside it.
     */
    private Rectangle columnRect;

    /** the baseline (y value in RtfLength) of the current line. -1 for none. */
    private int baseline = -1;

    /**
     * Set up for outputting a document to a PDF/UA document.
     *
     * @param rtfDoc  The document to output.
     * @param file  The file (stream) to write it to.
     * @param rptProps  The PDF processing settings.
     */
    public iTextPdfUAOutputBuilder(Document rtfDoc, OutputStream file, ProcessPdf rptProps) throws IOException {
        // Writer creation goes through the overridden createPdfWriter, so this builder gets a
        // PdfDocumentWriter.
        super(rtfDoc, file, rptProps);
        logger.info("pdf.PDF_UA report property set to true. Creating output PDF as a PDF/UA document.");
    }

    @Override
    protected PdfDocumentWrapper createPdfWriter(Document rtfDoc, OutputStream file, ProcessPdf rptProps, boolean rbgTransparencyBlend) throws IOException {
        // Supplies the PdfDocumentWriter used as pdfWriter for the content, column text and
        // aligned text calls below.
        return new PdfDocumentWriter(rtfDoc, file, rptProps, rbgTransparencyBlend);
    }

    @Override
    public void writeLineBuffer2(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop,
                                 ElementPara para, ElementLine line, ElementChar chrOn, int mode, float rotation) throws IOException, OutputLimitationException {
        // A paragraph change must flush first, so the previous paragraph's chunks are drawn before
        // this line's chunks start a new phrase.
        if (currentPara == null || currentPara != para) {
            flushParagraph();
            currentPara = para;
        }
        if (elements.isEmpty())
            return;

        // Character formatting carries over from chrOn until an ElementChar in the list replaces
        // it, so text before any ElementChar uses the caller's formatting.
        ElementChar nextChar = chrOn;
        int baseline = line.getBaseline();
        // If rotation, then use height and bottom composed of ascenders and descenders
        // because rotated text must fit in rotated text block
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        // Unrotated lines start the vertical bounds from the line's ascent and descent; rotated
        // lines start empty (MAX/MIN) and are bounded only by their text elements.
        int bottom = rotation == 0 ? line.getBaseline() - line.getAscent() : Integer.MAX_VALUE;
        int top = rotation == 0 ? line.getBaseline() + line.getDescent() : Integer.MIN_VALUE;
        StringBuilder buf;
        boolean someSpacing = false;
        int algn = -1;
        boolean haveTab = false;
        // Starts left to right; the first character run that yields another direction fixes it for
        // the rest of the line.
        int runDirection = PdfWriter.RUN_DIRECTION_LTR;
        for (Element elemOn : elements) {
            //*** handle alignment
            if (elemOn instanceof ElementTab) {
                ElementTab tabOn = (ElementTab)elemOn;

                // tabs of zero width are skipped
                if (tabOn.getWidth() > 0) {
                    haveTab = true;
                    left = Math.min(left, tabOn.getX());
                    right = Math.max(right, tabOn.getX() + tabOn.getWidth());

                    // The tab is rendered with the font of the formatting in effect at that point.
                    FontAndAttributes fnt = getFontAndAttributes(nextChar, "", nextChar.getSize(), true);
                    Phrase p = createTabPhrase(tabOn, fnt.getFont2(), nextChar);

                    // Tabs and text are appended to the paragraph-wide phrase, drawn at
                    // flushParagraph; a rotated line is drawn at once and then cleared.
                    phrase.add(p);

                    // A right tab stop forces right alignment for this line, overriding what
                    // getAlignment would pick.
                    if (tabOn.getTabStop().getAlignment() == 'r')
                        algn = Paragraph.ALIGN_RIGHT;
                }

                continue;
            }
            //*** handle character formatting
            if (elemOn instanceof ElementChar) {
                nextChar = ((ElementChar)elemOn);
                // Mode 1 keeps the line left to right regardless of the characters.
                if (mode != 1 && runDirection == PdfWriter.RUN_DIRECTION_LTR)
                    runDirection = getRunDirection((nextChar));
                continue;
            }
            // The link stays current for all following text until an ElementLinkEnd clears it, so
            // one link can span several text elements.
            if (elemOn instanceof ElementLink) {
                this.currentLink = (ElementLink) elemOn;
                continue;
            }
            if (elemOn instanceof ElementLinkEnd) {
                this.currentLink = null;
                continue;
            }

            //*** handle text
            if (elemOn instanceof ElementText) {
                ElementText textOn = (ElementText)elemOn;
                left = Math.min(left, textOn.getX());
                //use the closing paragraph mark for full justify when there is no tab.
                int rgt = textOn.getX() + textOn.getWidth();
                // For a justified paragraph with no tab before this text, the right edge reaches
                // the closing paragraph mark, so justification spans the full line.
                if (!haveTab && para.getProperties().getHorzAlign().isJustified())
                    rgt = Math.max(rgt, textOn.getRightIncludingMark());
                right = Math.max(right, rgt);
                // If rotated and align at bottom is used, include descent in bottom
                if (rotation != 0 && para.getProperties().getVertAlign() != null && para.getProperties().getVertAlign().equals(HorzAlignProperty.BOTTOM)) {
                    bottom = Math.min(bottom, textOn.getY());
                } else {
                    bottom = Math.min(bottom, textOn.getY() - line.getAscent());
                }
                top = Math.max(top, textOn.getY() + line.getDescent());

                //*** handle changes in format.
                String text = textOn.getText();
                //handle caps
                String elemText = nextChar.isAllCaps() ? text.toUpperCase() : text;
                // Control characters (i.e. char < 32) are replaced with spaces.
                // Also convert "\u2011" (non-breaking hyphen) to "-" (regular hyphen).
                buf = new StringBuilder();
                for (int ind = 0; ind < elemText.length(); ind++) {
                    // A tab character (0x09) becomes a space here, since it is below 0x20.
                    if (elemText.charAt(ind) < 0x20)
                        buf.append(' ');
                    else if (elemText.charAt(ind) == 0x2011)
                        buf.append('-');
                    else
                        buf.append(elemText.charAt(ind));
                }
                elemText = buf.toString();

                // The plain-text check lets the font lookup pick a font for the actual characters.
                FontAndAttributes fnt = getFontAndAttributes(nextChar, elemText, nextChar.getSize(), isPlainText(elemText));

                // symbol fonts: map private use area characters to their low byte
                if (fnt.getFont2().getBaseFont() != null && fnt.getFont2().getBaseFont().isFontSpecific()) {
                    buf.delete(0, buf.length());
                    for (int ind = 0; ind < elemText.length(); ind++) {
                        if ((elemText.charAt(ind) & 0xf000) == 0xf000)
                            buf.append((char)(elemText.charAt(ind) & 0x00ff));
                        else {
                            buf.append(elemText.charAt(ind));
                        }
                    }
                    elemText = buf.toString();
                }

                // Horizontal scale is a percentage, so 100 gives a factor of 1.0; character
                // spacing is divided by 20 to get points.
                float scale = nextChar.getHorizontalScale() / 100.0f;
                float spacing = nextChar.getCharSpacing() / 20f;
                if (spacing != 0)
                    someSpacing = true;
                // The warning is logged once per builder, because justifyWarned stays true
                // afterwards.
                if (someSpacing && para.getProperties().getHorzAlign().isJustified() && !justifyWarned) {
                    logger.warn("PDF output converts justify align to left align if character spacing (condensed or expanded) is set.");
                    justifyWarned = true;
                }

                elemText.replace(" ", "\u00a0");

                // The last element of the line ends with a new line unless the line ends a group.
                if (elements.indexOf(elemOn) == elements.size() - 1 && mode != 3)
                    elemText += '\n';

                //*** actually output text.
                //if we are not doing small caps, then just output it.
                if (! nextChar.isSmallCaps()) {
                    String s1 = elemText;
                    FontAndAttributes font = fnt;
                    float scaling = scale;
                    float spacing1 = spacing;
                    Chunk nextChunk = new Chunk(s1, font.font);
                    nextChunk.setCharacterSpacing(spacing1);
                    nextChunk.setHorizontalScaling(scaling);
                    phrase.add(decorateChunk(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(),
                            nextChunk, line, this.currentLink));
                    continue;
                }

                //handle smallcaps...we have to actually output each transition from smallcap to big cap as a seperate chunk.
                FontAndAttributes fntSmallCaps = getFontAndAttributes(nextChar, elemText, ElementChar.getSmallCapsSize((float) nextChar.getSize()), isPlainText(elemText));
                // Starting isLower from the first character means the loop never emits an empty
                // leading chunk.
                boolean isLower = !StringUtils.isNullOrEmpty(elemText) && Character.isLowerCase(elemText.charAt(0));
                buf.delete(0, buf.length());
                for (int ind = 0; ind < elemText.length(); ind++) {
                    char ch = elemText.charAt(ind);
                    // Each case change flushes the buffer. For example, "aBc" flushes "A" in the
                    // small font, then "B" in the full font, and the final "C" in the small font
                    // after the loop.
                    if (Character.isLowerCase(ch) != isLower) {
                        String s1 = buf.toString();
                        FontAndAttributes font = isLower ? fntSmallCaps : fnt;
                        float scaling = scale;
                        float spacing1 = spacing;
                        Chunk nextChunk = new Chunk(s1, font.font);
                        nextChunk.setCharacterSpacing(spacing1);
                        nextChunk.setHorizontalScaling(scaling);
                        phrase.add(decorateChunk(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(),
                                nextChunk, line, currentLink));
                        buf.delete(0, buf.length());
                    }
                    buf.append(Character.toUpperCase(ch));
                    isLower = Character.isLowerCase(ch);
                }

                // Emits the last run, which the loop leaves in the buffer.
                String s1 = buf.toString();
                FontAndAttributes font = isLower ? fntSmallCaps : fnt;
                float scaling = scale;
                float spacing1 = spacing;
                Chunk nextChunk = new Chunk(s1, font.font);
                nextChunk.setCharacterSpacing(spacing1);
                nextChunk.setHorizontalScaling(scaling);
                phrase.add(decorateChunk(nextChar, fnt.getRenderBold(), fnt.getRenderItalic(),
                        nextChunk, line, currentLink));
                continue;
            }

            Assertions.trap();
            throw new IllegalArgumentException("writeLineBuffer cannot process elements of type " + elemOn.getClass().getName());
        }

        // When a tab is the last element, the line is treated as ending a group.
        if (elements.get(elements.size() - 1) instanceof ElementTab && (mode == 0 || mode == 2))
            mode = 3;
        // With no tab or text measured, the horizontal bounds fall back to the paragraph's line
        // extent.
        if (left == Integer.MAX_VALUE) {
            Assertions.trap();
            left = para.getLinesExtent().x;
        }
        if (right == Integer.MIN_VALUE) {
            Assertions.trap();
            right = para.getLinesExtent().getRight();
        }
        try {
            // The extent is built as (left, bottom, width, height). For example, text spanning
            // 1440 to 4320 with bottom 1000 and top 1300 gives width 2880 and height 300.
            writeLine(sect, markOn, crop, para, runDirection, mode, someSpacing, phrase,
                baseline, rotation, new RectangleInt(left, bottom, right - left, top - bottom), algn);
            // rotated lines are drawn at once, so the next line starts from an empty phrase.
            if (rotation != 0)
                phrase.clear();
        }
        catch (DocumentException e) {
            throw new IOException("writeLineBuffer()", e);
        }
    }

    @Override
    protected void writeLine(ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para, int runDirection, int mode, boolean someSpacing, Phrase phrase, int baseline, float rotation,
                             RectangleInt textExtent, int algn) throws IOException, DocumentException {
        try {
            // The crop rectangle is flipped to PDF coordinates (page height minus its bottom) and
            // set as a clip; the finally block restores the saved state in every case.
            if (crop != null) {
                pdfWriter.content.saveState();
                pdfWriter.content.rectangle(crop.x / 20f,
                        (sect.getPageHeight().getValue() - crop.getBottom()) / 20f, crop.width / 20f, crop.height / 20f);
                pdfWriter.content.clip();
                pdfWriter.content.newPath();
            }

            if (algn == -1)
                algn = getAlignment(para, mode);
            // Rotated text is always placed left aligned at its anchor point.
            if (rotation != 0)
                algn = Chunk.ALIGN_LEFT;

            //handle left, right and center aligned paragraphs/cells.
            //note that for this we have to set the extents of the cell in the columntext
            // and justification isn't supported in any of these cases.
            if (rotation == 0 && (mode == 1 || !para.getProperties().getHorzAlign().isJustified())) {
                int xtra = (crop == null) ? 6 * 20 : 18 * 20;
                textExtent.setTop(textExtent.y - xtra);
                textExtent.setBottom(textExtent.getBottom() + xtra);
                switch (algn) {
                    case Chunk.ALIGN_LEFT:
                        if (crop != null)
                            textExtent.setRight(crop.getRight()); //extend to the right side of the cell.
                        break;
                    case Chunk.ALIGN_CENTER:
                        if (crop != null) {
                            textExtent.setLeft(crop.x);
                            textExtent.setRight(crop.getRight()); //center in the cell
                        }
                        break;
                    case Chunk.ALIGN_RIGHT:
                        if (crop != null) {
                            textExtent.setLeft(crop.x);
                        }  //else no adjustments needed
                        break;
                }
            }

            // Alignment is adjusted for run direction only after the extent has been widened, so
            // the widening uses the unadjusted value.
            algn = adjustAlignment(algn, runDirection);

            if (rotation != 0) {
                float x = textExtent.x / 20f;
                // the anchor edge depends on the rotation angle
                float y = (sect.getPageHeight().getValue() - ((rotation < 180) ? textExtent.getBottom() : textExtent.y)) / 20f;
                pdfWriter.showTextAligned(x, y, phrase, runDirection, rotation, algn);
            }
            else {
                // use the earliest text extent in this paragraph.
                if (this.textExtent == null)
                    this.textExtent = textExtent;
                // Alignment and run direction are overwritten on every line, so the paragraph uses
                // the last line's values, while extent and baseline keep the first line's.
                this.alignment = algn;
                this.runDirection = runDirection;
                if (this.baseline == -1)
                    this.baseline = baseline;

                float leftEdge = 0, rightEdge = 0;

                // We want the left/right set to the selected box extent.
                switch (algn) {
                    case Chunk.ALIGN_LEFT:
                        leftEdge = textExtent.x;
                        rightEdge = sect.getPageWidth().getValue();
                        break;
                    case Chunk.ALIGN_CENTER:
                        leftEdge = Math.max(0, textExtent.x - 5 * 20);
                        rightEdge = textExtent.getRight() + 5 * 20;
                        break;
                    case Chunk.ALIGN_RIGHT:
                        leftEdge = 0;
                        rightEdge = textExtent.getRight();
                        break;
                    case Chunk.ALIGN_JUSTIFIED:
                    case Chunk.ALIGN_JUSTIFIED_ALL:
                        leftEdge = textExtent.x;
                        rightEdge = textExtent.getRight();
                        break;
                }

                // Only the first unrotated line sets the column. For example, page height 15840
                // and baseline 1440 give a top of (15840-1440)/20 = 720 points.
                if (columnRect == null)
                    columnRect = new Rectangle(leftEdge / 20f, 0, rightEdge / 20f, ((sect.getPageHeight().getValue() - baseline) / 20f));
            }
        }
        finally {
            if (crop != null)
                pdfWriter.content.restoreState();
        }
    }

    @Override
    public void flushParagraph() {
        if (currentPara != null) {
            try {
                // Leading comes from the paragraph's line spacing divided by 20, and it is set on
                // both the column and the phrase so every line uses the same step.
                ColumnText textToWrite = pdfWriter.newColumnText();
                textToWrite.setRunDirection(runDirection);
                textToWrite.setLeading(currentPara.getProperties().getLineSpacing().getValue() / 20f);
                phrase.setLeading(currentPara.getProperties().getLineSpacing().getValue() / 20f);
                phrase.setAlignment(alignment);
                if (currentPara.getProperties().getHorzAlign().isJustified())
                    textToWrite.setSpaceCharRatio(1e7f);
                columnRect.setTop(columnRect.getTop()+phrase.getLeading());  //needed to include the top line
                textToWrite.setSimpleColumn(columnRect);
                textToWrite.addElement(phrase);
                textToWrite.go();
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        currentPara = null;
        // A fresh phrase and cleared extent, baseline, alignment and column prepare the builder
        // for the next paragraph.
        phrase = new Paragraph();
        textExtent = null;
        baseline = -1;
        alignment = -1;
        columnRect = null;
    }

    /**
     * Get the alignment to use for this line of text in iText.
     * @param para  The paragraph to get the aligment for.
     * @param mode  The line mode.
     * @return  The appropriate iText alignment constant (ALIGN_LEFT, etc.).
     */
    @Override
    protected int getAlignment(ElementPara para, int mode) {
        char algn;

        // Mode 1 is always left aligned, before the paragraph's own alignment is consulted.
        switch (mode) {
            case 1:
                return Paragraph.ALIGN_LEFT;
        }

        algn = para.getProperties().getHorzAlign().getAlign();

        if (para.getProperties().getHorzAlign().isJustified()) {
            // justified paragraphs use justify-all, left or justify depending on the line mode.
            switch (mode) {
                case 2:
                case 3:
                case 4:
                    return Paragraph.ALIGN_JUSTIFIED_ALL;
                case 5:
                case 6:
                    return Paragraph.ALIGN_LEFT;

            default:
                return Paragraph.ALIGN_JUSTIFIED;
            }
        }

        // Letters other than 'c', 'l' and 'r' fall through to left alignment.
        switch (algn) {
            case 'c':
                return Paragraph.ALIGN_CENTER;
            case 'l':
                return Paragraph.ALIGN_LEFT;
            case 'r':
                return Paragraph.ALIGN_RIGHT;
        }
        return Paragraph.ALIGN_LEFT;
    }

    protected Phrase decorateChunk(ElementChar chr, boolean renderBold, boolean renderItalic, Chunk chnk, ElementLine line, ElementLink link) {
        // The shift is divided by 20 to get points and applied as text rise.
        int vertShift = chr.getVerticalShift(chr.getFont());
        // Adjust vertical position, note both superscript and subscript shifts come as + values
        if (vertShift != 0)
            chnk.setTextRise(vertShift / 20.0f);
        if (renderItalic)
            // simulate italic by skewing
            chnk.setSkew(0, 25);
        // Bold is simulated by filling and stroking glyph outlines with a 0.5 point stroke.
        if (renderBold)
            chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE, 0.5f, null);

        if (chr.hasBackground()) {
            RgbColor backColor = chr.getBackColor();
            if ((backColor != null) && !backColor.equals(RgbColor.NONE)) {
                BaseColor itextBackColor = backColor.getITextColor();
                chnk.setBackground(itextBackColor, 0, 0, 0, 1.0f);
            }
        }

        // Strike lines sit at the line ascent divided by 3.83. Type 1 draws one line; type 2 draws
        // two lines, 20 below and 18 above that height (before dividing by 20); other values draw
        // none.
        if (chr.getStrikethrough() != 0) {
            // strikethrough, drawn as lines through the text.
            float sy = line.getAscent() / 3.83f;
            float strikeWidth = 0.75f;
            float strikeMult = 0f;
            BaseColor itextForeColor = chr.getForeColor().getITextColor();
            switch (chr.getStrikethrough()) {
                case 1:
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, sy / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 2:
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, (sy - 20f) / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, (sy + 18f) / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
            }

        }

        UnderlineProperty underline = chr.getUnderline();
        if (underline.getType() != 0) {
            // resolve the underline color against the document theme.
            BaseColor color = underline.getColor().resolve(pdfWriter.document.getTheme().getColors(), null).getITextColor();
            // Underline widths scale with font size over 24. For example, font size 12 gives a
            // scale of 0.5, so a single underline is 17*0.5/20 = 0.425 points thick.
            float scale = (chr.getFontSize() == null) ? 1f : chr.getFontSize() / 24.0f;
            float underDblWidth = 9 * scale;
            float underThickWidth = 31 * scale;
            float underSnglWidth = 17 * scale;
            float underMult = 0;

            // Types 11, 12 and 13 draw two, one and one thick line at fixed offsets. Type 14
            // returns the phrase from createUnderlinedPhrase and skips the role reset below.
            switch (underline.getType()) {
                case 11:
                    chnk.setUnderline(color, underDblWidth / 20f, underMult, -2.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    chnk.setUnderline(color, underDblWidth / 20f, underMult, -1.0f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 12:
                    chnk.setUnderline(color, underSnglWidth / 20f, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 13:
                    chnk.setUnderline(color, underThickWidth / 20f, underMult, -1.25f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 14:
                    return createUnderlinedPhrase(chnk, underSnglWidth, underMult, color);
            }
        }
        chnk.setRole(null);     //turns off tagging of this chunk.

        // The decorated chunk is wrapped in its own Phrase, so the caller adds one phrase per
        // chunk to the paragraph.
        return new Phrase(chnk);
    }
}
