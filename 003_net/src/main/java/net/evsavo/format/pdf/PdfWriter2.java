package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.document.DequeList;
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
import net.evsavo.env.ColorDecoder;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.iText.ContentStream;
import net.evsavo.env.iText.ITextDocumentWrapper;
import net.evsavo.env.iText.ChunkWrapper;
import net.evsavo.env.iText.SpecificFont;
import net.evsavo.env.iText.TextPhrase;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.format.OutputBuilder2;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Write a report out to PDF.
 */
public class PdfWriter2 extends PdfTextHelper implements OutputBuilder2 {
	private ITextDocumentWrapper writer; //the PDF writer
	private AbstractReportBuilder reportBuilder = null;  //the AbstractReportBuilder we are helping.
    private static Logger logger = Logger.getLogger(PdfWriter2.class); //common logging
	private static boolean transparencyBlending = true;
    private static boolean makeLineToFit = false;
    private static boolean justifyWarned = false;

    static {
        // Read once when the class loads, so the settings apply to every writer. The line-fit
        // setting is case-insensitive "true"; blending turns off only on exactly "false".
        String str = EvsavoReports.getProperty("pdf.makeLineToFit");
        if (str != null && str.toLowerCase().equals("true")) {
            makeLineToFit = true;
            logger.info("Make Line To Fit (PDF) set to true.");
        }
        String mode = EvsavoReports.getProperty("pdf.rgbTransparencyBlendingSpace");
        if ("false".equals(mode)) {
            transparencyBlending = false;
            logger.info("RGB transparency blending (PDF) set to false.");
        }
    }

    private static class FontProps {
        String fontName;
        boolean bold;
        boolean italic;
        float size;
        boolean outline;
        ColorDecoder foreColor;

        public FontProps(String fontName, boolean bold, boolean italic, float size, boolean outline, ColorDecoder foreColor) {
            this.fontName = fontName;
            this.bold = bold;
            this.italic = italic;
            this.size = size;
            this.outline = outline;
            this.foreColor = foreColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FontProps fontProps = (FontProps)o;

            if (bold != fontProps.bold) return false;
            if (outline != fontProps.outline) return false;
            if (size != fontProps.size) return false;
            if (italic != fontProps.italic) return false;
            if (!foreColor.equals(fontProps.foreColor)) return false;
            if (!fontName.equals(fontProps.fontName)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return fontName.hashCode() +
                    (bold ? 31 : 0) + (italic ? 37 : 0) + (outline ?41 : 0) ^
                    (int)size ^ foreColor.hashCode();
        }
    }
    /**
     * Keyed by FontProps; entries are only added, never removed, in this class.
     */
    Map fontCache = new HashMap();


    /**
     * The IElement linkElement that applies to the char tied to the current event.
     */
    private ElementLink currentLink = null;

	public PdfWriter2(Document doc, OutputStream wtr, ProcessPdfAPI api) throws IOException
	{
		writer = new ITextDocumentWrapper(doc, wtr, api, transparencyBlending);
	}

	/**
	 * Sets the current state for this pass/rendering.
     *
	 * @param state the current state for this pass/rendering.
	 */
	@Override
	public void setState(AbstractReportBuilder state)
	{
		// Must run before writeLine is given a mark, since emitLine calls reportBuilder.
		reportBuilder = state;
		writer.setFormatter(state);
	}

	@Override
	public int getDepth()
	{
		// Page height in twips; the form-field methods flip y against it.
		return (writer.getPageHeight());
	}

	@Override
	public void drawBorder(int lBorder, int rBorder, int tBorder, int bBorder, int rBelt, int bBelt, RgbColor color)
	{
		writer.setPageSize(lBorder, rBorder, tBorder, bBorder, rBelt, bBelt, color);
	}

    //returns the cached font for these properties, creating and caching it if needed
    private SpecificFont getFont(ElementChar cprops, float size, boolean isLatin1) throws IOException, OutputLimitationException {
        // The outline slot of the key holds isLatin1, so the same font and colour gets one cache
        // entry for Latin-1 text and another for other text. The font name and fore colour must
        // not be null, since equals and hashCode call methods on them.
        FontProps lookupProps = new FontProps(cprops.getFontName(), cprops.isBold(), cprops.isItalic(), size, isLatin1, cprops.getForeColor().getJavaColor());
        SpecificFont font = (SpecificFont)fontCache.get(lookupProps);
        if (font != null)
            return font;
        font = writer.getFont2(lookupProps.fontName, cprops, size, true, isLatin1);
        font.setColor(lookupProps.foreColor);
        fontCache.put(lookupProps, font);
        return font;
    }

	/**
     * Output a line of text.
     * @param list the text & other elements in the line.
     * @param section the section, whose size and other characteristics we want.
     * @param mark the mark if any were set on this line, else null.
     * @param rect if a table, the border within the line, else null.
     * @param para2 the PARA containing the line.
     * @param line the LINE containing the line.
     * @param first the first char in the line.
     * @param subPara if true, a justified line gets alignment 8 instead of 3.
     * @param holdover if true, a justified line is left aligned. Also set when the line has no space between words.
     * @param noTab if true, the line is left aligned and left to right. Also set when the line ends in a tab.
     * @param rotation if not 0, the line is drawn rotated by this amount.
     */
	@Override
	public void writeLine(ArrayList list, ElementSection section, ElementMark mark,
						  RectangleInt rect, ElementPara para2, ElementLine line,
						  ElementChar first, boolean subPara, boolean holdover, boolean noTab, float rotation)
		throws IOException, OutputLimitationException
	{
		//nothing to output
		if (list.isEmpty())
			return;

        DequeList aTabs = new DequeList();
        TextPhrase chunks = new TextPhrase();
		ElementChar last = first;
		ElementText right = null;
        ElementText lastLeft = null;
        ElementText first2 = null;
        ElementTab tab = null;
        boolean any = false;
        boolean seenTab = false;
        boolean restartTab = false;
        List spacing = null;
        int runDirection = getRunDirection(para2);
        int left2 = Integer.MAX_VALUE;
        int right2 = Integer.MIN_VALUE;
        boolean hadSpaces = false;

		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			if (element instanceof ElementTab) {
                // Only the first tab is kept. restartTab records that it came before any text, so
                // getStartX can back the start up by the leading tab widths.
                if (!seenTab) {
                    seenTab = true;
                    if (!any)
                        restartTab = true;
                    tab = (ElementTab)element;
                }
                // Only tabs before the first text are collected; getStartX sums their widths.
                if (!any) {
                    aTabs.add(element);
                }
                // A tab's leader is drawn in the font of the last CHAR seen before it.
                SpecificFont pdfFont = getFont(last, last.getDisplayedFontSize(), true);
                chunks.add(tabLeaderChunks((ElementTab)element, pdfFont, last));
			}
			else if (element instanceof ElementChar) {
                last = (ElementChar)element;
			} else if (element instanceof ElementText)
                {
                    if (!any)
                    {
                        any = true;
                        first2 = (ElementText)element;
                    }
                    right = (ElementText)element;
                    // left2/right2 track the horizontal extent of all text in twips. Right-to-left
                    // lines use only xPos + width; left-to-right lines also take the element's
                    // right edge.
                    left2 = Math.min(left2, right.getXPos());
                    int rt = runDirection == 3 ? (right.getXPos() + right.getWidth()) :
                             Math.max(right.getXPos() + right.getWidth(), right.getRightEdge());
                    right2 = Math.max(right2, rt);
                    // The first text at normal position and vertical alignment gives the baseline
                    // for the line. Failing that, emitLine uses the last text.
                    if (lastLeft == null && last != null && last.getPosition().getValue() == 0 &&
                            last.getVertAlign().getValue() == 0)
                        lastLeft = right;
                    String text = right.getText();
                    text = applyAllCaps(text, last);
                    //control characters become spaces, non-breaking hyphens become hyphens
                    StringBuilder str = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        if (text.charAt(i) < 0x20)
                            str.append(' ');
                        else if (text.charAt(i) == 0x2011)
                            str.append('-');
                        else
                            str.append(text.charAt(i));
                    }
                    text = str.toString();
                    //a space followed later by a non-space means the line has a word break
                    int pos = 0;
                    // hadSpaces is set only when a space is later followed by a non-space. "a b"
                    // and " a" set it; "ab  " does not. Without it the line counts as having no
                    // word break, and writeLine forces holdover.
                    if ((pos = text.indexOf(' ')) != -1) {
                        while (++pos < text.length())
                            if (text.charAt(pos) != ' ') {
                                hadSpaces = true;
                                break;
                            }
                    }
                    SpecificFont pdfFont = getFont(last, last.getDisplayedFontSize(), isLatin1(text));
                    if (pdfFont.isFontSpecific2()) {
                        //fix symbol encoding
                        str.delete(0, str.length());
                        for (int i = 0; i < text.length(); i++) {
                            // Symbol fonts: a char in U+F000..U+FFFF is reduced to its low byte,
                            // so U+F0A7 is written as 0xA7. Other chars pass through unchanged.
                            if ((text.charAt(i) & 0xf000) == 0xf000)
                                str.append((char)(text.charAt(i) & 0xff));
                            else
                                str.append(text.charAt(i));
                        }
                        text = str.toString();
                    }
                    // Spacing values are kept index-aligned with chunks. Zeros pad up to the
                    // current chunk count, so this value lines up with the next chunk added.
                    if (last.getSpacing().isSet() && last.getSpacing().getValue() != 0) {
                        if (spacing == null)
                            spacing = new ArrayList();
                        while (spacing.size() < chunks.size())
                            spacing.add(0);
                        spacing.add(last.getSpacing().getValue());
                    }


                    if (!last.getSmallCaps().getValue()) {
                        ChunkWrapper chunk = new ChunkWrapper(text, pdfFont);
                        // Scale is a percent, 100 meaning none; 150 stretches to 1.5.
                        if (last.getScale().getValue() != 100)
                            chunk.scaleHorizontally(last.getScale().getValue() / 100f);
                        chunks.add(decorate(last, chunk, line, currentLink));
                        continue;
                    }

					//small caps is more of a pain - we do it manually
					SpecificFont fontC = getFont(last, ElementChar.reduceFontSizeForSmallCaps(last.getDisplayedFontSize()), isLatin1(text));
                    // Small caps: each run of lowercase chars is uppercased and drawn in the
                    // reduced font, and other runs use the full-size font. A new chunk starts at
                    // each case change, so "Abc" becomes "A" full size and "BC" reduced.
                    // Non-letters count as not lowercase.
                    boolean lastLower = Character.isLowerCase(text.charAt(0));
                    str.delete(0, str.length());
					for (int i = 0; i < text.length(); i++) {
                        char ch = text.charAt(i);
                        if (Character.isLowerCase(ch) != lastLower) {
                            ChunkWrapper chunk = new ChunkWrapper(str.toString(), lastLower ? fontC : pdfFont);
                            if (last.getScale().getValue() != 100)
                                chunk.scaleHorizontally(last.getScale().getValue() / 100f);
                            chunks.add(decorate(last, chunk, line, currentLink));
                            str.delete(0, str.length());
                        }
                        str.append(Character.toUpperCase(ch));
                        lastLower = Character.isLowerCase(ch);
					}
                    ChunkWrapper chunk = new ChunkWrapper(str.toString(), lastLower ? fontC : pdfFont);
                    if (last.getScale().getValue() != 100)
                        chunk.scaleHorizontally(last.getScale().getValue() / 100f);
                    chunks.add(decorate(last, chunk, line, currentLink));
                } else if (element instanceof ElementLink) {
                    // currentLink is a field, so a link opened in one line stays on the chunks of
                    // later lines until an ElementLinkEnd arrives.
                    currentLink = (ElementLink)element;
                } else if (element instanceof ElementLinkEnd) {
                    currentLink = null;
                }
		}

		// Tabs alone draw nothing; a line needs at least one text element.
		if (!any)
			return;

        // A trailing tab makes the line left aligned and left to right, through getTextAlignment and
        // emitLine.
        if (list.get(list.size() - 1) instanceof ElementTab)
            noTab = true;
        if (!hadSpaces)
            holdover = true;
        // Pad so that every chunk has an entry; emitLine reads spacing by chunk index.
        if (spacing != null) {
            while (spacing.size() < chunks.size())
                spacing.add(0);
        }
        emitLine(section, mark, rect, para2, line, tab, subPara, holdover, noTab, chunks, lastLeft != null ? lastLeft : right, first2, runDirection, restartTab, aTabs, rotation, left2, right2, spacing);
    }

    //2 = left to right, 3 = right to left
    private int getRunDirection(ElementPara para1) {
        return  !para1.getProps().getBidi().getValue() ? 2 : 3;
    }

    private void emitLine(ElementSection section, ElementMark mark, RectangleInt rect, ElementPara para2, ElementLine line, ElementTab tab, boolean subPara, boolean holdover, boolean noTab, TextPhrase chunks, ElementText right, ElementText first2, int runDirection, boolean restartTab, DequeList aTabs, float rotation, int left2, int right2, List spacing) throws IOException {
        // Without a LINE, the paragraph supplies ascent and descent.
        if (line == null)
            line = para2;
        if (right == null)
            return;  //skip empty lines
        if (noTab)
            runDirection = 2;
        int dir = getTextAlignment(para2, subPara, holdover, noTab, runDirection);
		// Rotated lines are always drawn with alignment 0.
		if (rotation != 0) {
			dir = 0;
        }

        float left;
        float right3;
        // Vertical extent of the line in twips from the top of the paper; the border clip below
        // uses it.
        int topPos = right.getYPos() - line.getAscent();
        int bottomPos = right.getYPos() + line.getDescent();

        if (runDirection == 2) {
            left = getStartX(para2, tab, first2, dir, restartTab, aTabs);
            right3 = getRightEdge(section, para2, noTab, dir, left, chunks, runDirection);
			// Justified left-to-right lines never extend past the rightmost text.
			if (dir == 3 || dir == 8)
				right3 = Math.min(right3, right2);
        }
        else {
            // Right-to-left alignment: centred uses the text extent. Right (2) gains 40 twips on
            // the left and is drawn as left (0). Left and other values gain 40 twips on the right
            // and are drawn as right (2). Justified starts at the paragraph's x.
            switch (dir) {
                case 1:
                    left = left2;
                    right3 = right2;
                    break;
                case 2:
                    left = left2 - 40;
                    right3 = right2;
                    dir = 0;
                    break;
                case 3:
                case 8:
                    left = para2.getRect().x;
                    right3 = right2;
                    break;
                default:
                    left = left2;
                    right3 = right2 + 40;
                    dir = 2;
                    break;
            }
        }

        // The mark is placed at the line's computed left edge and top.
        if (mark != null) {
            reportBuilder.visitMark(mark);
            reportBuilder.updateMarkRange((int)left, topPos);
            reportBuilder.visitMarkEnd(new ElementMarkEnd(mark));
        }

        if (rotation != 0) {
            float xPos = left / 20f;
            // Y is flipped from twips below the top of the paper to PDF points above the bottom.
            // Paper height 15840 and yPos 1440 give (15840 - 1440) / 20 = 720.
            float yPos = (section.getPaperHeight().getValue() - right.getYPos()) / 20f;
            writer.showText(xPos, yPos, chunks, runDirection, rotation, dir);
            return;
        }

        if (spacing == null) {
            if (!makeLineToFit) {
                if (runDirection == 2) {
                    // Without spacing and makeLineToFit, the box is widened so the writer does not
                    // wrap or clip. Left-aligned text reaches an inch (1440 twips) past its right
                    // edge, or at least to the right margin. Right-aligned text starts an inch
                    // earlier, or at the left margin. Centred text grows an inch each way, so its
                    // centre stays put.
                    if (dir == 0)
                        //we want to go at least 1 inch past right margin
                        right3 = Math.max(right3 + 1440, section.getPaperWidth().getValue() - section.getMarginRight().getValue());
                    else if (dir == 2)
                        left = Math.min(left - 1440, section.getMarginLeft().getValue());
                    else if (dir == 1) {
                        right3 += 1440;
                        left -= 1440;
                    }
                    else {
                        // Justified text: the right edge grows only by the amount the text
                        // (without the 50-twip leeway) exceeds the box.
                        float rt = right3 - left;
                        float neededWidth = totalWidth(chunks) - 50;
                        if (neededWidth > rt)
                            right3 += (neededWidth - rt);
                    }
                }

                // In a table, the box is clipped to the border rectangle. A line whose top..bottom
                // span misses that rectangle vertically is not drawn at all.
                if (rect != null) {
                    left = Math.max(left, rect.x);
                    right3 = Math.min(right3, rect.x + rect.width);
                    if (bottomPos <= rect.y || (rect.y + rect.height) <= topPos)
                        return; //not in current border block
                }
            }
            else
                chunks = scaleChunks(chunks, right3 - left);
        }
        ContentStream content = writer.getContent();
        content.setAlignment(dir);
        content.setRunDirection(runDirection);
        // A very large space-char ratio makes justification stretch word gaps rather than letter
        // gaps. The warning is static, so it is logged once per class load.
        if (para2.getProps().getAlignment().getValue() == 'j') {
            content.setSpaceCharRatio(10000000);
            if (spacing != null && !justifyWarned) {
                logger.warn("PDF output converts justify align to left align if character spacing is set.");
                justifyWarned = true;
            }
        }

        if (spacing == null)
        {
            content.writeChunks(chunks, left / 20f, (section.getPaperHeight().getValue() - right.getYPos()) / 20f - 1, right3 / 20f, (section.getPaperHeight().getValue() - right.getYPos()) / 20f - 0 + 2, 2, dir);
            content.endText();
        } else {
            // With character spacing, each char is drawn alone from the first text's x, advancing
            // by glyph width plus its chunk's spacing. Alignment and the computed box are not used
            // here. Each single-char chunk is built from the text and base font only.
            float ltr = first2.getXPos() / 20f;
            int chunkI = 0;
            for (Object chunk2 : chunks.getChunks()) {
                ChunkWrapper chunk3 = ChunkWrapper.wrapChunk(chunk2);
                float space = ((Integer)spacing.get(chunkI++)) / 20f;
                String str = chunk3.getText();
                for (int i = 0; i < str.length(); i++) {
                    ChunkWrapper singleChunk = new ChunkWrapper(str.substring(i, i + 1), chunk3.getFontWrapper());
                    TextPhrase chunks2 = new TextPhrase();
                    chunks2.add(singleChunk);
                    float w = singleChunk.getWidthPoint();
                    content.writeChunks(chunks2, ltr, (section.getPaperHeight().getValue() - right.getYPos()) / 20f - 1, ltr + w + 1, (section.getPaperHeight().getValue() - right.getYPos()) / 20f - 0 + 2, 2, dir);
                    content.endText();
                    ltr += (w + space);
                }
            }
        }
    }

    private TextPhrase scaleChunks(TextPhrase chunks, float destWidth) {
        //shrink to fit
        List list = new ArrayList(chunks.getChunks());
        Iterator iter = list.iterator();
        // totalWidth includes 50 twips of leeway, so a line is left as is unless it overflows by
        // that much.
        if (totalWidth(chunks) > destWidth) {
            TextPhrase phrase = new TextPhrase();
            while (iter.hasNext()) {
                ChunkWrapper chunk = ChunkWrapper.wrapChunk(iter.next());
                float prevScale = chunk.getHorizontalScaling();
                // The factor is destWidth over the raw width plus 100 twips (totalWidth's 50 plus
                // 50 more), times each chunk's existing scaling. For 4000 twips of text into 3000:
                // 3000 / 4100 ≈ 0.73.
                float newScale = prevScale * (destWidth / (totalWidth(chunks) + 50));
                ChunkWrapper chunk2 = chunk.scaleHorizontally(newScale);
                phrase.add(new ChunkWrapper(chunk2));
            }
            return phrase;
        }
        return chunks;
    }

    private float getRightEdge(ElementSection section, ElementPara para2, boolean noTab, int dir, float left, TextPhrase chunks, int runDirection) {
        float right3 = 0;
        // Centred: the right edge is the start plus the text width, including its leeway.
        if (dir == 1)
            return left + totalWidth(chunks);
        else if (runDirection == 3) {
            float margin = 0;
            // In list paragraphs, the right edge is pulled in by the left margin minus the left
            // indent, unless noTab is set.
            if (para2.getListIndex().getValue() != -1 && !noTab)
                margin = section.getMarginLeft().getValue() - para2.getProps().getIndent().getLeft().getValue();
            RectangleInt rectList = para2.getRect();
            right3 = new Float(rectList.getX() + rectList.getWidth()) - margin;
        } else {
            RectangleInt rectList = para2.getRect();
            right3 = new Float(rectList.getX() + rectList.getWidth());
        }
        // 10 twips of slack, paired with the 10 taken off the start in getStartX.
        return right3 + 10;
    }

    private float totalWidth(TextPhrase chunks) {
        float totalWidth = 0;
        for (Object chunk : chunks.getChunks()) {
            ChunkWrapper pdfChunk = ChunkWrapper.wrapChunk(chunk);
            float w = pdfChunk.getWidthPoint();
            // Chunk widths are in points; times 20 gives twips. A 36-point chunk adds 720, so the
            // total is 770 with the leeway.
            totalWidth += (w * 20);
        }
        totalWidth += 50; //allow some leeway
        return totalWidth;
    }

    private float getStartX(ElementPara para2, ElementTab tab, ElementText right, int dir, boolean restartTab, DequeList aTabs) {
		// Right-aligned lines start at the paragraph's left edge; the writer places the text
		// against the right.
		if (dir == 2)
			return (float)para2.getRect().getX();

        float pos = (float) right.getXPos();
        if (tab != null && restartTab) {
            //subtract the widths of the tabs before the first text
            float tabWidths = sumTabWidths(aTabs);
            pos = right.getXPos() - tabWidths;
        }
        return pos - 10;
	}

	/**
	 * @param tab  tab to draw
	 * @param font font to use
	 * @param charProps the CHAR properties of the tab.
	 * @return a string using leaders to fill space to tab stop.
	 */
	private TextPhrase tabLeaderChunks(ElementTab tab, SpecificFont font, ElementChar charProps) {
        ChunkWrapper tabChunk;
        if (tab.getLeader() == '.')
            tabChunk = repeatLeader(tab, font, ".");
        else if (tab.getLeader() == '_')
            tabChunk = repeatLeader(tab, font, "_");
        else if (tab.getLeader() == '-')
            tabChunk = repeatLeader(tab, font, "-");
        else
        {
            //no leader: filled by spaces, or by underscores if underlined.
            String fillString = " ";
            if (charProps.getUnderline().getType().getValue() != 0)
                fillString = "_";
            return fillTabSpace(tab, font, fillString, charProps, false);
        }
        // Background is applied only when it is not white, matching decorate.
        if (!charProps.getBackColor().getRgbProperty().equals(RgbProperty.WHITE))
            tabChunk.setBackground(charProps.getBackColor().getJavaColor(), 0f, 0f, 0f, 1f);
        return new TextPhrase(tabChunk);
	}

    private ChunkWrapper repeatLeader(ElementTab tab, SpecificFont font, String leaderStr) {
        ChunkWrapper leader = new ChunkWrapper(leaderStr, font);
        float leaderWidth = leader.getWidthPoint() * 20;
        float leaderCount = tab.getWidth() / leaderWidth;
        int i = 1;
        String fillString = "";
        // Starting at i = 1 with a post-increment appends ceil(count) - 1 copies once count is
        // over 1, and none otherwise. For a 1000-twip tab and a 100-twip leader, count is 10 and 9
        // copies are appended; for a count of 10.5, 10 copies.
        while (i++ < leaderCount)
            fillString = fillString + leaderStr;
        return new ChunkWrapper(fillString, font);
    }

    /**
	 * @param tab       tab to draw
	 * @param font      font to use
	 * @param fillChar  char to repeat in tab while >= leader width
	 * @param charProps the CHAR properties (size) of the char.
     * @param markRed   if true then the fill is drawn with text render mode 3 in red.
     * @return a string using leaders to fill space to tab stop.
	 */
	private TextPhrase fillTabSpace(ElementTab tab, SpecificFont font, String fillChar,
								   ElementChar charProps, boolean markRed) {
        ChunkWrapper leader = new ChunkWrapper(fillChar, font);
        float tabWidth = tab.getWidth();
        float leaderWidth = leader.getWidthPoint() * 20;
        float leaderCount = tabWidth / leaderWidth;
        int i = 1;
        String fillString = "";
        // Same whole-copy count as repeatLeader; the leftover width goes into finalTabChunk below.
        while (i++ < leaderCount)
            fillString = fillString + fillChar;

        float remainder = tabWidth % leaderWidth;
        ChunkWrapper tabChunk = new ChunkWrapper(fillString, font);
        ChunkWrapper finalTabChunk = new ChunkWrapper(fillChar, font);
        if (!charProps.getBackColor().getRgbProperty().equals(RgbProperty.WHITE)) {
            ColorDecoder clr = charProps.getBackColor().getJavaColor();
            tabChunk.setBackground(clr, 0f, 0f, 0f, 1f);
            finalTabChunk.setBackground(clr, 0f, 0f, 0f, 1f);
        }
        // The last fill char is squeezed to cover the remainder. For a 1050-twip tab and a
        // 100-twip fill char: 10 copies, remainder 50, last char scaled to 0.5, total 1050.
        finalTabChunk.scaleHorizontally(remainder / leaderWidth);
        if (markRed) {
            tabChunk.setRenderMode(3, 0.0f, new ColorDecoder(255, 0, 0));
            finalTabChunk.setRenderMode(3, 0.0f, new ColorDecoder(255, 0, 0));
        }
        TextPhrase tabPhrase = new TextPhrase(tabChunk);
        tabPhrase.add(finalTabChunk);
        return tabPhrase;
	}

    private TextPhrase decorate(ElementChar last, ChunkWrapper chunk, ElementLine line, ElementLink link) {
        if (link != null)
            writer.setLinkAction(chunk, link);
        int shift = last.getVerticalShift(last.getCharset()); //if = 0 the baseline is set to what it already is
        if (shift != 0)
            chunk.raiseText(shift / 20f);
        if (last.isItalic())
            chunk.skewText(0.0f, 12f);

        if (!last.getBackColor().getRgbProperty().equals(RgbProperty.WHITE))
            chunk.setBackground(last.getBackColor().getJavaColor(), 0f, 0f, 0f, 1f);
        if (last.getStrikeThrough().getValue() != 0) {
            // The strike line height is ascent / 3.83, in twips, then /20 for points. An ascent of
            // 230 gives 60 twips, or 3 points. Double strike draws at -11 and +9 twips, 1 point
            // apart.
            float yPos = line.getAscent() / 3.83f;
            float padding = 0.75f;
            float yPadding = 0;
            switch (last.getStrikeThrough().getValue()) {
                case 1:
                    chunk.underlineWith(last.getForeColor().getJavaColor(), padding, yPadding, yPos / 20, yPadding, 0);
                    break;
                case 2:
                    float yPos2 = (yPos - 11) / 20;
                    float yPosBottom = (yPos + 9) / 20;
                    chunk.underlineWith(last.getForeColor().getJavaColor(), padding, yPadding, yPos2, yPadding, 0);
                    chunk.underlineWith(last.getForeColor().getJavaColor(), padding, yPadding, yPosBottom, yPadding, 0);
                    break;
            }
        }
		if (last.getUnderline().getType().getValue() != 0)
		{
            // Underlines use the underline colour when set, otherwise the text colour.
            ColorDecoder clr = last.getUnderline().getColor().isSet() ?
                         last.getUnderline().getColor().getJavaColor() : last.getForeColor().getJavaColor();
            float yPos = 17;
            float yPadding = 0;
            float padding = 9;
            float padding2 = 37;
            switch (last.getUnderline().getType().getValue()) {
                case 1:
                    chunk.underlineWith(clr, yPos / 20, yPadding, -1, yPadding, 0);
                    break;
                case 2:
                    chunk.underlineWith(clr, padding / 20, yPadding, -2, yPadding, 0);
                    chunk.underlineWith(clr, padding / 20, yPadding, yPadding, yPadding, 0);
                    break;
                case 3:
                    // Type 3 underlines words only. underlineSegments builds new chunks from the
                    // text and font alone.
                    return underlineSegments(chunk, yPos, yPadding, clr);
                case 4:
                    chunk.underlineWith(clr, padding2 / 20, yPadding, -1, yPadding, 0);
                    break;
            }
        }
        return new TextPhrase(chunk);
    }

    private TextPhrase underlineSegments(ChunkWrapper chunk, float yPos, float yPadding, ColorDecoder clr) {
        // Spaces are collected into chunks without a line, and each word gets its own underlined
        // chunk. "ab  cd" becomes "ab" underlined, "  " plain, "cd" underlined.
        TextPhrase phrase = new TextPhrase();
        String text = chunk.getText();
        int pos = 0;
        String lastText = "";
        while (pos != -1) {
            pos = text.indexOf(' ');
            if (pos != -1) {
                if (pos == 0) {
                    lastText += text.substring(0, pos + 1);
                    text = text.substring(pos + 1);
                } else {
                    phrase.add(new ChunkWrapper(lastText, chunk.getFontCopy()));
                    lastText = "";
                    ChunkWrapper ch = new ChunkWrapper(text.substring(0, (pos)), chunk.getFontCopy());
                    ch.underlineWith(clr, yPos / 20, yPadding, -1, yPadding, 0);
                    phrase.add(ch);
                    text = text.substring(pos);
                }
            }
        }
        if (text.length() > 0) {
            if (lastText.length() > 0)
                phrase.add(new ChunkWrapper(lastText, chunk.getFontCopy()));
            ChunkWrapper ch = new ChunkWrapper(text, chunk.getFontCopy());
            ch.underlineWith(clr, yPos / 20, yPadding, -1, yPadding, 0);
            phrase.add(ch);
        }
        return phrase;
    }

    //returns 0 = left, 1 = centered, 2 = right, 3 or 8 = justified
    private int getTextAlignment(ElementPara para, boolean subPara, boolean holdover, boolean noTab, int runDirection) {
        // noTab wins over everything. Justified alignment gives 0 with holdover, 8 for a
        // sub-paragraph, else 3. Unknown alignment values give 0.
        if (noTab)
            return 0;
		char align = para.getProps().getAlignment().getValue();
		if (para.getProps().getAlignment().isAlignmentJustified()) {
            if (holdover)
                return 0;
            if (subPara)
                return 8;
            return 3;
        }
		switch (align) {
			case 'c':
				return 1;
			case 'l':
				return 0;
			case 'r':
				return 2;
		}
		return 0;
	}

    /**
     * Adds a Mark object.
     * @param mark the mark.
     * @param page the page the mark is currently on.
     * @param xpos X coord the mark is currently on.
     * @param ypos Y coord the mark is currently on.
     * @param path the path passed on with the mark.
     */
	@Override
	public void writeMark(ElementMark mark, int page, int xpos, int ypos, String[] path)
	{
		writer.addDestination(mark, page, xpos, ypos, path);
	}

	/**
	 * Output a picture.
	 * @param pict the picture, with size info.
     * @param yPos the Y position.
     * @param link hyperlink if any else null.
     * @param xPos the X position.
	 */
    @Override
    public void writePicture(ElementPict pict, int yPos, ElementLink link, int xPos) throws IOException {
        writer.addPicture(pict, yPos, link, xPos);
	}


    /**
     * Add a section from an external PDF to this report.
     * @param pdf  define the section from the pdf with size info.
     * @param section out pdf page should be this size.
     * @param bbox out pdf page based on this section if true (else on group).
     */
	@Override
	public void writePdf(ElementPdf pdf, ElementSection section, boolean bbox)
		throws IOException, OutputLimitationException {
		writer.addPdfPages(pdf, section, bbox);
	}

	/** @return always true. */
	@Override
	public boolean isEnabled() { return (true); }

    /**
     * Add textbox field to existing control.
     * @param rect rectangle in twips from top of paper
     * @param shortName name of control (copied from template)
     * @param longName field contents
     * @param doFind passed on to the text field
     */
	@Override
	public void writeTextBox(RectangleInt rect, String shortName, String longName, boolean doFind)
		throws IOException, OutputLimitationException {
		// Twips from the top of the page to PDF points from the bottom. With depth 15840 and rect
		// y 1440, height 288: y1 = 705.6 and y2 = 720. The other form fields below convert the
		// same way.
		float x1 = (float)rect.x / 20f;
		float y1 = (float)(getDepth() - (rect.y + rect.height))  / 20f;
		float x2 = (float) (rect.x + rect.width)  / 20f;
		float y2 = (float)(getDepth() - rect.y)  / 20f;
		writer.addTextField(x1, y1, x2, y2, shortName, longName, doFind);
	}

    /**
     * Add dropdown control.
     * @param rect rectangle in twips from top of paper
     * @param shortName name of control (copied from template)
     * @param index currently selected option's index
     * @param strings possible options
     * @param doFind passed on to the dropdown
     */
    @Override
    public void writeCellText(RectangleInt rect, String shortName, int index, String[] strings, boolean doFind)
		throws IOException, OutputLimitationException {
		float x1 = (float)rect.x / 20f;
		float y1 = (float)(getDepth() - (rect.y + rect.height))  / 20f;
		float x2 = (float) (rect.x + rect.width)  / 20f;
		float y2 = (float)(getDepth() - rect.y)  / 20f;
		writer.addComboField(x1, y1, x2, y2, shortName, index, strings, doFind);
	}

    /**
     * Add check box with optional X.
     * @param rect rectangle in twips from top of paper
     * @param shortName name of control (copied from template)
     * @param displayVal passed on to the check box
     * @param value passed on to the check box
     */
    @Override
    public void writeBoxText(RectangleInt rect, String shortName, boolean displayVal, boolean value)
		throws IOException, OutputLimitationException {
		float x1 = (float)rect.x / 20f;
		float y1 = (float)(getDepth() - (rect.y + rect.height))  / 20f;
		float x2 = (float) (rect.x + rect.width)  / 20f;
		float y2 = (float)(getDepth() - rect.y)  / 20f;
		writer.addCheckBox(x1, y1, x2, y2, shortName, displayVal, value);
	}

    /**
     * Closes the PDF writer.
     */
	@Override
	public void beginGroup() {
		writer.close();
    }

    /**
     * Flushes pending output.
     */
    @Override
    public void flushPending() throws IOException, OutputLimitationException {
        writer.primeTextState();
    }

    /**
     * Finish writing a doc section by starting a new page.
     */
	@Override
	public void endBlock() { writer.newPage(); }

    /**
     * Begin writing a doc section.
     *
     * @param sectionNo where we are in the output.
     * @param section the section we are starting.
     * @throws IOException
     */
	@Override
	public void beginSection(int sectionNo, ElementSection section) throws IOException {
        writer.addBackgroundImage(sectionNo, section);
	}

    /**
     * Compute width of passed string in twips using the passed formatting.
     * @param final3 the text.
     * @param charProps formatting for the text (size, font,...)
     */
    @Override
    public int measureText(ElementChar charProps, String final3) throws IOException, OutputLimitationException {
        return writer.getTextWidth(charProps, final3);
    }

    /** Vector graphics **/
    @Override
    public void moveTo(float x1, float y1) {
        writer.lineTo(x1, y1);
    }

    @Override
    public void stroke() {
        writer.stroke();
    }

    @Override
    public void lineTo(float x1, float y1) {
        writer.moveTo(x1, y1);
    }

    @Override
    public void closePath() {
        writer.closePath();
    }

    @Override
    public void fillPath() {
        writer.fillStroke();
    }

    @Override
    public void setLineWidth(float strokeWeight) {
        writer.setLineWidth(strokeWeight);
    }

    @Override
    public void setColor(int a, int b, int c) {
        writer.setStrokeColor(a, b, c);
    }

    @Override
    public void setTextSpacing(float a, float b, float c) {
        writer.setLineDash(a, b, c);
    }

    @Override
    public void saveState() {
        //reset the dash
        writer.resetLineDash();
    }

    @Override
    public void setFillColor(int a, int b, int c) {
        writer.setFillColor(a, b, c);
    }

    @Override
    public void clipRect(float x1, float y1, float x2, float y2) {
        writer.addRectangle(x1, y1, x2, y2);
    }

    @Override
    public void drawEllipse(float a, float b, float c, float d, int x, int y, int z) {
        writer.drawFilledRect(a, b, c, d, x, y, z);
    }
}
