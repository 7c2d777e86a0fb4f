package net.evsavo.env.iText;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.ThemeColor;
import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;
import net.evsavo.document.FontInfo;
import net.evsavo.env.TraceException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.DocumentLayoutBuilder;
import net.evsavo.format.OutputWriter;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.format.pdf.PdfFontMapper;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Renders laid-out document elements into a PDF through iText. Incoming positions are in twips
 * (1/20 pt) and are divided by 20 to get PDF points. Layout y grows downward while PDF y grows
 * upward, so y values are flipped against the page or paper height.
 */
public class ITextOutputBuilder extends PdfFontMapper implements OutputWriter {
    private Document document2 = null;
    private PdfContentByte content = null;
    private PdfContentByte underContent = null;
    private PdfWriter writer = null;
    private DocumentLayoutBuilder layout = null;
    /**
     * Static, so the "font not found" warning is logged once per font and encoding for all
     * documents produced by this class, not once per document. It gains one entry per distinct
     * pair.
     */
    private static Map fontSubstitutions = new HashMap();

    private static Logger LOG = Logger.getLogger(ITextOutputBuilder.class);

    /**
     * Height of page, in twips.
     */
    private int pageHeight = 15840;

    private static boolean rgbBlending = true;

    /**
     * Make each line of text fit in a pre-determined space. Lines wider than that space are scaled down to fit.
     */
    private static boolean makeLineToFit = false;

    // used to track <a href=..>
    private ElementLink currentLink = null;

    static {
        String value = ReportLocale.getProperty("pdf.makeLineToFit");
        if (value != null && value.toLowerCase().equals("true")) {
            makeLineToFit = true;
            LOG.info("Make Line To Fit (PDF) set to true.");
        }

        if ("false".equals(ReportLocale.getProperty("pdf.rgbTransparencyBlendingSpace"))) {
            rgbBlending = false;
            LOG.info("RGB transparency blending (PDF) set to false.");
        }
    }

    // list of image types we can support
    private final static int[] beginTextTypes = {1, 4, 5, 2, 3, 6};
    // list of image types to retry with when the first conversion does not look right
    private final static int[] bitmapTypes = {1, 4, 5, 2, 3};

    /**
     * Set up to record output.
     *
     * @param outdoc document that output will be embedded into.
     * @param os     output stream (file, network, etc.) to write output to.
     * @param pdfapi PDF settings (compression, security, document info, font level).
     * @throws IOException
     */
    public ITextOutputBuilder(final SubDocument outdoc, final OutputStream os, final ProcessPdfAPI pdfapi)
            throws IOException {
        try {
            // match document compression to that requested.
            Document.compress = pdfapi.getCompressionLevel() != 0;

            // set the page size
            Rectangle page = new Rectangle(0, 0, outdoc.getHeader().getPageSetup().getPaperWidth().getValue() / 20f,
                    outdoc.getHeader().getPageSetup().getPaperHeight().getValue() / 20f);
            if (outdoc.getHeader().getPageBackground().isSet())
                page.setBackgroundColor(iTextSystemWrapper.toAwtColor(outdoc.getHeader().getPageBackground().getBackColor()));

            // set page margins.
            document2 = new Document(page, outdoc.getHeader().getPageSetup().getMarginLeft().getValue() / 20f, outdoc.getHeader
                    ().getPageSetup().getMarginRight().getValue()
                    / 20f, outdoc.getHeader().getPageSetup().getMarginTop().getValue() / 20f, outdoc.getHeader().getPageSetup()
                            .getMarginBottom().getValue()
                            / 20f);
            writer = PdfWriter.getInstance(document2, new BufferedOutputStream(os));

            // the calling function closes the output stream.
            writer.setCloseStream(false);

            writer.setRgbTransparencyBlending(rgbBlending);

            // Creator info, document info and encryption are all set before document2.open(),
            // because iText only accepts encryption before the document is opened.
            addCreatorInfo();

            // set document title, etc.
            setDocumentInfo(pdfapi);

            // set up password protection, etc.
            applySecurity(pdfapi);

            // get content (writing surface)
            document2.open();
            content = writer.getDirectContent();
            underContent = writer.getDirectContentUnder();
            updatePageHeight();

            // boldLevel decides how resolveFont builds fonts: 0 creates them directly with
            // BaseFont, 2 embeds fonts from FontFactory, and any other value uses FontFactory
            // without embedding.
            boldLevel = pdfapi.getFontLevel();
            // resolveFont, writePicture and close4 read this inherited field, so they are usable
            // only once construction has finished.
            this.document = outdoc;
        } catch (DocumentException de) {
            // Callers only ever see IOException; just the message of the DocumentException is
            // carried over.
            throw new IOException(de.getMessage());
        }
    }

    public void setStyle(DocumentLayoutBuilder leglob) {
        this.layout = leglob;
    }

    /**
     * Set up PDF security (e.g., password protection).
     *
     * @param pdfapi
     * @throws DocumentException
     */
    private void applySecurity(final ProcessPdfAPI pdfapi) throws DocumentException {
        // set up password protection, etc.
        if (pdfapi.getOwnerPassword().length() > 0 || pdfapi.getUserPassword().length() > 0
                || pdfapi.getSecurity() != 0xFF) {
            int perm = 0;
            if ((pdfapi.getSecurity() & 1) != 0)
                perm |= PdfWriter.AllowAssembly;
            if ((pdfapi.getSecurity() & 2) != 0)
                perm |= PdfWriter.AllowCopy;
            if ((pdfapi.getSecurity() & 4) != 0)
                perm |= PdfWriter.AllowDegradedPrinting;
            if ((pdfapi.getSecurity() & 8) != 0)
                perm |= PdfWriter.AllowFillIn;
            if ((pdfapi.getSecurity() & 0x10) != 0)
                perm |= PdfWriter.AllowModifyAnnotations;
            if ((pdfapi.getSecurity() & 0x20) != 0)
                perm |= PdfWriter.AllowModifyContents;
            if ((pdfapi.getSecurity() & 0x40) != 0)
                perm |= PdfWriter.AllowDegradedPrinting | PdfWriter.AllowPrinting;
            if ((pdfapi.getSecurity() & 0x80) != 0)
                perm |= PdfWriter.AllowScreenReaders;
            // Passwords are converted with the platform default charset. A key length of 128
            // selects 128-bit encryption, and any other value falls back to 40-bit.
            writer.setEncryption(pdfapi.getUserPassword().getBytes(), pdfapi.getOwnerPassword().getBytes(), perm,
                    pdfapi.getKeyLength() == 128 ? PdfWriter.STANDARD_ENCRYPTION_128 : PdfWriter
                            .STANDARD_ENCRYPTION_40);
        }
    }

    private void setDocumentInfo(final ProcessPdfAPI pdfapi) {
        // Empty strings are skipped, so no empty entries are written to the PDF info.
        if (pdfapi.getTitle().length() > 0)
            document2.addTitle(pdfapi.getTitle());
        if (pdfapi.getSubject().length() > 0)
            document2.addSubject(pdfapi.getSubject());
        if (pdfapi.getKeywords().length() > 0)
            document2.addKeywords(pdfapi.getKeywords());
    }

    /**
     * Adds author info as well as info on the system.
     */
    private void addCreatorInfo() {
        final String creatorNmae = "Acme Writer";

        // If the property is unset, the default author and a system header are written. "off"
        // writes neither, and any other value becomes the author verbatim.
        String tmp = ReportLocale.getProperty("report.embed.info");

        if (tmp == null) {
            String version = ProcessReport.getVersion();
            document2.addAuthor(creatorNmae + " " + version + (SystemWrapper.isJSharp() ? " (.net)" : " (java)") + " " +
                    "www.acmewriter.example");
            document2.addHeader("AcmeWriter.system", "jvm: " + System.getProperty("java.specification.version") + ", " +
                    "OS: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
        } else if (!tmp.equals("off")) {
            document2.addAuthor(tmp);
        }
    }

    /**
     * Used to save output state. This is the height of the page, in twips.
     *
     * @return PDF state.
     */
    public int getState() {
        // Page height in twips, e.g. a 792 pt page gives 15840.
        return pageHeight;
    }

    /**
     * Define the page borders.
     *
     * @param lPaperW paper width
     * @param lPaperH paper height
     * @param lLeft
     * @param lRight
     * @param lTop
     * @param lBottom
     */
    public void setBorders(final int lPaperW, final int lPaperH, final int lLeft, final int lRight, final int lTop,
                           final int lBottom) {
        // pageHeight is recomputed immediately because writeMark flips mark y positions against
        // it.
        document2.setPageSize(new Rectangle(lPaperW / 20f, lPaperH / 20f));
        updatePageHeight();
        document2.setMargins(lLeft / 20f, lRight / 20f, lTop / 20f, lBottom / 20f);
    }

    private void updatePageHeight() {
        // Points times 20, truncated to an int.
        pageHeight = (int) (document2.getPageSize().getHeight() * 20f);
    }

    /**
     * Adjusts the PostScript name of the font. With autoFontMapping the requested name, including
     * any ",Bold" style suffix, is used directly. Otherwise the current name is looked up in
     * fontMappings, and a missing entry leaves the name unchanged.
     */
    private void applyFontName(final String font, final Font f) {
        // If the "useStandardFonts" option is being used, then there is no BaseFont.  If no BaseFont is
        // set
        // then don't try to set the font name.
        if (useStandardFonts || f.getBaseFont() == null)
            return;

        if (autoFontMapping) {

            if (!font.equals(f.getBaseFont().getPostscriptFontName())) {
                f.getBaseFont().setPostscriptFontName(font);
            }


        } else {
            String newFont = (String) fontMappings.get(f.getBaseFont().getPostscriptFontName());
            if (newFont != null)
                f.getBaseFont().setPostscriptFontName(newFont);
        }
    }

    private boolean isFontAvailable(final String name) {
        // A font counts as available if it is registered with FontFactory or isCjkFont accepts the
        // name.
        if (FontFactory.contains(name)) {
            return true;
        }
        return isCjkFont(name);
    }

    /**
     * Resolve the output font for the given font name and character properties, substituting a font if needed.
     *
     * @throws IOException
     */
    private Font resolveFont(String ifont, ElementChar ec, boolean max, boolean itext) throws IOException {
        ifont = FormatEngineIText.mapFontName(ifont);
        String font2 = "";
        try {
            font2 = resolveFontName(ifont, ec);
            String encoding = getEncoding(ifont);
            // A charset value of 1 selects the second set of bold, italic and size properties;
            // every other value selects the first.
            int intIdx = ec.getCharset().getValue() == 1 ? 1 : 0;
            int fontstyle = Font.NORMAL;
            if (ec.getBold(intIdx).getValue())
                fontstyle |= Font.BOLD;
            if (ec.getItalic(intIdx).getValue())
                fontstyle |= Font.ITALIC;

            // figure out the font size.
            float pt = ec.getDisplayedFontSize(intIdx) / 2f;

            if (boldLevel == 0) { // 0 = handle font myself; otherwise get the font from FontFactory
                BaseFont bf = null;
                try {
                    bf = BaseFont.createFont(font2, encoding, false);
                } catch (RuntimeException ex) {
                    System.err.println(ReportLocale.formatResource("error.itextException", ex.toString()));
                    throw ex;
                }
                if (bf == null) {
                    TraceException.trace();
                    String err = "No BaseFont returned for INTERNAL " + font2 + ", " + encoding;
                    LOG.error(err);
                    throw new DocumentException(err);
                }
                return new Font(bf, pt, fontstyle);
            }

            // strip off any script suffix from the font name.
            String font5 = FontInfo.stripScriptSuffix(document.getHeader().getFontEntry(ifont).getName());
            String font4 = font5;

            // Builds the styled name passed to applyFontName, e.g. "Name" in bold italic becomes
            // "Name,BoldItalic".
            if (ec.getBold(intIdx).getValue() && ec.getItalic(intIdx).getValue()) {
                font4 += ",Bold";
                font4 += "Italic"; //Styling
            } else if (ec.getBold(intIdx).getValue()) {
                font4 += ",Bold"; //Styling
            } else if (ec.getItalic(intIdx).getValue()) {
                font4 += ",Italic"; //Styling
            }
            try {
                // make embedded fonts Identity-H so all characters map correctly.
                try {
                    // Identity-H is tried only for non-Latin-1 text or when embedding (boldLevel
                    // 2), and only for fonts FontFactory or isCjkFont knows. Any failure is logged
                    // at info level and falls through to the encoding-based attempt.
                    if ((!itext || boldLevel == 2) && isFontAvailable(font5)) {
                        Font tmp = FontFactory.getFont(font5, "Identity-H", true, pt, fontstyle);
                        if (tmp.getBaseFont() == null && max)
                            ;  // drop into code below
                        else {
                            applyFontName(font4, tmp);
                            return tmp;
                        }
                    }
                } catch (Exception ex) {
                    LOG.info("FontFactory - get IDENTITY_H " + ex.toString());
                }
                // The embed flag is true only for boldLevel 2.
                Font tmp = FontFactory.getFont(font5, encoding, boldLevel == 2, pt, fontstyle);
                TraceException.traceIf(tmp == null);
                if (tmp != null && !(tmp.getBaseFont() == null && max)) {// otherwise drop into code below
                    applyFontName(font4, tmp);
                    return tmp;
                }
            } catch (Exception ex) {
                LOG.info("FontFactory - get " + encoding + " " + ex.toString());
            }

            BaseFont bf = BaseFont.createFont(font2, encoding, false);
            if (bf == null) {
                TraceException.trace();
                String err = "No BaseFont returned for " + font2 + ", " + encoding;
                LOG.error(err);
                throw new DocumentException(err);
            }

            // warn once per font that a substitute is used.
            String err = font5 + ", " + encoding;
            if (!fontSubstitutions.containsKey(err)) {
                fontSubstitutions.put(err, err);
                LOG.warn("font (" + err + ") not found, will substitute from (" + font2 + ", " + encoding + ")");
            }
            return new Font(bf, pt, fontstyle);
        } catch (DocumentException ex) {
            String err = ReportLocale.formatResource("error.itextAsian.$", System.getProperty("java.class.path"));
            LOG.warn(err);
            synchronized (getClass()) {
                System.err.println(err);
            }
            throw new IOException(err);
        } catch (UnsupportedEncodingException ex) {
            String err = "font: " + ifont + ", substitute: " + font2 + ", error:" + ex.toString();
            LOG.warn(err);
            synchronized (getClass()) {
                System.err.println(err);
            }
            // UnsupportedEncodingException is an IOException, so it is rethrown unchanged after
            // being logged.
            throw ex;
        }
    }

    /**
     * Get the output font for the given character properties.
     *
     * @param ec Popcorn Chars
     * @return The new font.
     * @throws IOException
     */
    private Font resolveFontFor(ElementChar ec, boolean itext) throws IOException {
        // The charset value picks which of the character's font names is used.
        return resolveFont(ec.getFont(ec.getCharset().getValue()).getValue(), ec, true, itext);
    }

    /**
     * Given a PDF font and a character, set the current fore color for any text output using that font.
     *
     * @param ec   Character in Popcorn format
     * @param font The output font to set the foreground color to.
     */
    private void applyForeColor(final ElementChar ec, Font font) {
        font.setColor(iTextSystemWrapper.toAwtColor(ec.getForeColor().getValue()));
    }

    /**
     * Output the given content at the given position and write it in the given font.
     *
     * @param list        linked list of chars and the text to output (with no intervening changes to the location
     *                    point or the font).
     * @param section
     * @param mark
     * @param rect
     * @param para
     * @param line
     * @param ec
     * @param page
     * @param firstLine
     * @param lastLine
     * @param endsWithTab
     * @throws IOException
     */
    public void writeContent(final LinkedList list, final ElementSection section, final ElementMark mark, final
    java.awt.Rectangle rect, final ElementPara para, final ElementLine line, final ElementChar ec, final int page, final
                             boolean firstLine,
                             final boolean lastLine, boolean endsWithTab, final float textDirection) throws
            IOException {
        if (list.isEmpty())
            return;

        LinkedList textPos = new LinkedList();

        Phrase phrase = new Phrase();

        Iterator it = list.iterator();

        // start with the given character properties.
        ElementChar ec2 = ec;
        ElementText first = null, last = null;
        ElementTab lastTab = null;
        boolean any = false, tabLast = false, firstTab = false;
        try {
            while (it.hasNext()) {
                Element obj = (Element) it.next();
                if (obj instanceof ElementTab) {
                    // lastTab holds only the first tab of the list. tabLast is true only when that
                    // tab comes before all text.
                    if (!firstTab) {
                        firstTab = true;
                        if (!any)
                            tabLast = true;
                        lastTab = (ElementTab) obj;
                    }
                    // Tabs before the first text are collected in textPos so computeLeft can step
                    // back over their width.
                    if (!any)
                        textPos.add(obj);
                    Font font = resolveFontFor(ec2, true);
                    phrase.add(leaderPhrase((ElementTab) obj, font, ec2));
                } else if (obj instanceof ElementChar) {
                    ec2 = (ElementChar) obj;
                } else if (obj instanceof ElementText) {
                    any = true;
                    if (null == first)
                        first = (ElementText) obj;
                    last = (ElementText) obj;

                    String text = applyCaps(last.getText(), ec2);
                    Font font = resolveFontFor(ec2, isLatin1(text));
                    applyForeColor(ec2, font);
                    // For symbol-encoded fonts, characters in U+F000 to U+FFFF are reduced to
                    // their low byte, e.g. U+F0B7 becomes 0xB7.
                    if (font.getBaseFont() != null && font.getBaseFont().isFontSpecific()) {    // make
                        // Symbol font work
                        StringBuffer tmp = new StringBuffer();
                        for (int i = 0; i < text.length(); i++)
                            if ((text.charAt(i) & 0xf000) == 0xf000)
                                tmp.append((char) (text.charAt(i) & 0xff));
                            else
                                tmp.append(text.charAt(i));
                        text = tmp.toString();
                    }
                    Chunk chunk = new Chunk(text, font);
                    phrase.add(decorateChunk(ec2, chunk, line, currentLink));
                } else if (obj instanceof ElementLink) {
                    currentLink = (ElementLink) obj;
                } else if (obj instanceof ElementLinkEnd) {
                    currentLink = null;
                }
            }

            // A list of only tabs draws nothing, but currentLink changes made in the loop are
            // kept.
            if (!any) {
                // just processing tabs, not text, so done for now.
                return;
            }

            // have some text, so write it.
            if (list.getLast() instanceof ElementTab)
                endsWithTab = true;
            appendLine(section, mark, rect, para, line, lastTab, page, firstLine, lastLine, endsWithTab, phrase, last,
                    first, runDirection(para), tabLast, textPos, textDirection);
        } catch (DocumentException de) {
            System.out.println(de.toString());
        }
    }

    /**
     * Get the direction of the text (the Unicode BiDi directionality of the text).
     *
     * @param para paragraph that the text is in.
     * @return text directionality.
     */
    private int runDirection(final ElementPara para) {
        if (para.getLtr().getValue())
            return PdfWriter.RUN_DIRECTION_LTR;
        else
            return PdfWriter.RUN_DIRECTION_RTL;
    }

    /**
     * Write chunks, with the given style, to the given output location.
     *
     * @param phrase     all the chunks to write on the line.
     * @param firstText  first text element on the line.
     * @param lastText   last text element on the line.
     * @param direction  left-to-right or right-to-left.
     * @param tabLast    true if there was a tab before any text on the current line.
     * @param textPos    list of tab elements from the beginning of this line up to the first text element.
     * @param drawAngle  the angle to draw at. If this is nonzero, the text is drawn rotated and not clipped.
     */
    private void appendLine(final ElementSection section, final ElementMark mark, final java.awt.Rectangle rect, final
    ElementPara para, ElementLine line, final ElementTab lastTab, final int page, final boolean firstLine, final
                            boolean
                                    lastLine, final boolean endsWithTab, Phrase phrase, final ElementText lastT
                                    ,
                            final ElementText firstT, final int direction,
                            final boolean tabLast, final LinkedList textPos,
                            final float drawAngle) throws DocumentException {
        // ElementPara is assignable to ElementLine, so the paragraph's own ascent and descent are
        // used when no line is given.
        if (line == null)
            line = para;

        // get the font its font size
        if (lastT == null)
            return;

        int paraAlign = chooseFontMode(para, firstLine, lastLine, endsWithTab, direction);
        float l = computeLeft(para, lastTab, firstT, paraAlign, tabLast, page, textPos);
        float r = computeRight(section, para, endsWithTab, paraAlign, l, phrase, direction, page);

        // top and bottom are only used for the vertical clip test and the mark offset.
        int top = lastT.getYPos() + line.getAscent();
        int bottom = lastT.getYPos() + line.getDescent();

        // record where the mark's text is placed.
        if (mark != null)
            layout.recordMarkOffsets((int) l, top);

        // Rotated text is drawn at the baseline with showTextAligned. It bypasses the clip
        // rectangle and makeLineToFit.
        if (drawAngle != 0) {
            ColumnText.showTextAligned(content, paraAlign, phrase, l / 20f,
                    (section.getPaperHeight().getValue() - lastT.getYPos()) / 20f, drawAngle, direction, 0);
        } else {
            // Without makeLineToFit, left-to-right text gets widened bounds so ColumnText does not
            // drop words at the edge. Left alignment gets a right edge of 32000 twips (1600 pt),
            // right alignment a left edge of 1 twip, and centered text 720 twips (36 pt) extra on
            // each side. Right-to-left text keeps its computed bounds.
            if (!makeLineToFit) {
                // cut off backward any text that would have gone off the page.
                if (direction == PdfWriter.RUN_DIRECTION_LTR) {
                    if (paraAlign == net.evsavo.document.Element.ALIGN_LEFT)
                        r = 32000; // allow other fors to write if the right bound extends off the paper
                    else if (paraAlign == net.evsavo.document.Element.ALIGN_RIGHT)
                        l = 1; // allow other fors to write if the left bound extends off the paper
                    else if (paraAlign == net.evsavo.document.Element.ALIGN_CENTER) {
                        r += 36 * 20;  // allow 36 pt (1/2") on either side.
                        l -= 36 * 20;
                    }
                }

                // jump out when the text is completely outside the clip area.
                if (rect != null) {
                    l = Math.max(l, (float) rect.getX());
                    r = Math.min(r, (float) (rect.getX() + rect.getWidth()));
                    if (top < (float) rect.getY() || (float) (rect.getY() + rect.getHeight()) < bottom)
                        return;
                }
            } else {
                // With makeLineToFit the clip rectangle is ignored, and the phrase is squeezed
                // into r - l instead.
                phrase = scalePhrase(phrase, r - l);
            }

            ColumnText ct = new ColumnText(content);
            // The column runs from 1 pt below to 2 pt above the flipped baseline, e.g. paper 15840
            // and yPos 1440 give a baseline at 720 pt.
            ct.setSimpleColumn(phrase, l / 20f, (section.getPaperHeight().getValue() - lastT.getYPos()) / 20f - 1f,
                    r / 20f, (section
                            .getPaperHeight().getValue() -
                            lastT.getYPos()) / 20f + 2, 2f, paraAlign);
            ct.setAlignment(paraAlign);
            ct.setArabicOptions(0);
            ct.setRunDirection(direction);
            if (para.getProps().getAlignment().getValue() == 'j')
                // make justify work.
                ct.setSpaceCharRatio(10000000.0f);
            ct.go();
        }
    }

    /**
     * scale the width of each chunk in the phrase, so the overall width will match the computed width
     *
     * @param phrase      phrase to scale
     * @param targetWidth target width
     * @return scaled phrase
     */
    private Phrase scalePhrase(final Phrase phrase, final float targetWidth) throws DocumentException {
        Phrase newPhrase = new Phrase();

        ArrayList chunks = (ArrayList) ((ArrayList) phrase.getChunks()).clone();
        Iterator it = chunks.iterator();
        float phraseWidth = measurePhraseWidth(phrase);
        if (phraseWidth > targetWidth) {
            while (it.hasNext()) {
                Chunk chunk = (Chunk) it.next();
                float scale = chunk.getHorizontalScaling();
                newPhrase.add(new Chunk(chunk.setHorizontalScaling(scale * (targetWidth / (measurePhraseWidth(phrase)
                        + 100 / 2)))));
            }
        } else
            newPhrase = phrase;

        return newPhrase;
    }

    /**
     * Figure out the right side of the clip area.
     *
     * @param para        paragraph that contains the text.
     * @param tabLast     true if the text ends with a tab.
     * @param paraAlign   paragraph alignment (left, center, right, or justify).
     * @param l           left side of the text.
     * @param phrase      text.
     * @param direction   left-to-right or right-to-left.
     * @param page
     * @return right side
     */
    private float computeRight(final ElementSection section, final ElementPara para, final boolean tabLast, final int
            paraAlign, final float l, final Phrase phrase, final int direction, final int page) {
        // get the right boundary
        float r;
        if (paraAlign == net.evsavo.document.Element.ALIGN_CENTER) // centered, assume one line.
            return l + measurePhraseWidth(phrase);

        // Right-to-left text always uses the paragraph's first-page rectangle. A list item without
        // a trailing tab is narrowed by the section margin minus the paragraph's left indent.
        if (direction == PdfWriter.RUN_DIRECTION_RTL) {
            // right side is just right side of line, unless this is a list
            float listIndent = 0.0f;
            boolean isList = (para.getListIndex().getValue() != -1);
            if (isList && !tabLast)
                listIndent = section.getMarginLeft().getValue() - para.getProps().getLeftIndent().getValue();
            java.awt.Rectangle rect = para.getRect(0);
            r = new Float(rect.getX() + rect.getWidth()).floatValue() - listIndent;
        } else {
            java.awt.Rectangle rect = getRectAt(para, page);
            r = new Float(rect.getX() + rect.getWidth()).floatValue();
        }
        // 10 twips of slack, matching the 10 subtracted in computeLeft.
        return r + 10;
    }

    private java.awt.Rectangle getRectAt(final ElementPara para, final int page) {
        java.awt.Rectangle r;
        // A page index beyond the paragraph's pages asserts, then falls back to the last page.
        if ((para.getNumPages() <= page)) { // past the paragraph's pages, use its last page.
            AssertException._assert(false);
            r = para.getRect(para.getNumPages() - 1);
        } else
            r = para.getRect(page);
        return r;
    }

    /**
     * Width in twips plus 50 twips of padding, e.g. chunks of 30 pt and 20 pt measure 1000 + 50 =
     * 1050.
     */
    private float measurePhraseWidth(final Phrase phrase) {
        // measure the right boundary
        float right = 0;
        ArrayList chunks = (ArrayList) phrase.getChunks();
        Iterator iterator = chunks.iterator();

        while (iterator.hasNext()) {
            Chunk chunk = (Chunk) iterator.next();
            right += chunk.getWidthPoint() * 20f;
        }
        return right + 100 / 2;
    }

    /**
     * Figure out the left side of the clip area.
     *
     * @param para      paragraph that contains the text.
     * @param tabLast   true if there was a tab before any text on the current line.
     * @param paraAlign paragraph alignment (left, center, right, or justify).
     * @param page
     * @return left side
     */
    private float computeLeft(final ElementPara para, final ElementTab lastTab, final ElementText firstT, final int
            paraAlign, final boolean tabLast, final int page,
                              final LinkedList textPos) {
        float left;
        // Right-aligned text starts at the left of the paragraph rectangle for that page, or the
        // last page when the index is out of range; no assertion is made here.
        if (paraAlign == net.evsavo.document.Element.ALIGN_RIGHT) {
            java.awt.Rectangle rect;
            if ((para.getNumPages() <= page)) // past the paragraph's pages, use its last page.
                rect = para.getRect(para.getNumPages() - 1);
            else
                rect = para.getRect(page);
            left = (float) rect.getX();
        } else {
            left = firstT.getXPos();
            // When a tab precedes the text, the left edge moves back by the width of those leading
            // tabs.
            if (lastTab != null && tabLast) {
                float lw = measureWidth(textPos);
                left = (float) (firstT.getXPos() - lw);
            }
            left -= 10;
        }
        return left;
    }

    /**
     * Is called when we find a {@link net.evsavo.document.ElementTab}. Builds the leader text that fills the tab.
     *
     * @param tab      tab spacer we're processing.
     * @param font     font that the spaces must be in
     * @param ec       current popcorn chars.
     * @return a phrase containing the leader text.
     */
    private Phrase leaderPhrase(final ElementTab tab, final Font font, final ElementChar ec) {
        // Dot, underscore and hyphen leaders are repeated whole characters. Any other leader
        // becomes compressed spaces, or underscores when the text is underlined, filling the tab
        // exactly.
        Chunk chunk;
        if (tab.getLeader() == '.') {
            chunk = leaderChunk(tab, font, ".");
        } else if (tab.getLeader() == '_') {
            chunk = leaderChunk(tab, font, "_");
        } else if (tab.getLeader() == '-') {
            chunk = leaderChunk(tab, font, "-");
        } else {
            String str = " ";
            if (ec.getUnderline().getValue() != 0)
                str = "_";
            return compressedLeader(tab, font, str, ec, false);
        }
        // White counts as no background; compressedLeader applies its own background.
        if (!ec.getBackColor().getValue().equals(ThemeColor.WHITE))
            chunk.setBackground(iTextSystemWrapper.toAwtColor(ec.getBackColor().getValue()), 0, 0, 0, 1f);
        return new Phrase(chunk);
    }

    /**
     * Build a leader string to the length specified in the tab element - using the same character over and over.
     *
     * @param tab  tab spacer we're processing.
     * @param font font that the spaces must be in
     * @param str  the character to basically repeat over and over.
     * @return leader Chunk
     */
    private Chunk leaderChunk(final ElementTab tab, final Font font, final String str) {
        Chunk leaderChunk = new Chunk(str, font);
        float width = tab.getWidth();

        float byTwenty = leaderChunk.getWidthPoint() * 20f;
        float fix = width / byTwenty;
        String s = "";
        // Starting at 1 produces one copy fewer than the rounded-up ratio. E.g. 1000 twips with a
        // 100-twip character gives 9 copies, 1050 gives 10, and a tab no wider than one character
        // gives an empty string.
        for (int i = 1; i < (fix); i++)
            s += str;
        return new Chunk(s, font);
    }

    /**
     * Build a leader string to the length specified in the tab element - using the same character over and over,
     * compressing them to exactly fill the space.
     *
     * @param tab   tab spacer we're processing.
     * @param font  font that the spaces must be in
     * @param str   the character to basically repeat over and over.
     * @param ec    current popcorn chars.
     * @param debug true to set a debug text render mode on the leaders.
     * @return leader Chunk
     */
    private Phrase compressedLeader(final ElementTab tab, final Font font, final String str, final ElementChar ec,
                                    final boolean debug) {
        Chunk leaderChunk = new Chunk(str, font);
        float width = tab.getWidth();

        float fix = width / (leaderChunk.getWidthPoint() * 20f);
        String s = "";
        for (int i = 1; i < fix; i++)
            s += str;

        // The leftover width becomes one extra character scaled horizontally. E.g. 1050 twips with
        // a 100-twip character gives 10 copies plus one at 0.5 scale.
        float r = width % (leaderChunk.getWidthPoint() * 20f);
        Chunk leaderChunk1 = new Chunk(s, font);
        Chunk leaderChunk2 = new Chunk(str, font);
        if (!ec.getBackColor().getValue().equals(ThemeColor.WHITE)) {
            ThemeColor c = ec.getBackColor().getValue();
            leaderChunk1.setBackground(iTextSystemWrapper.toAwtColor(c), 0, 0, 0, 1f);
            leaderChunk2.setBackground(iTextSystemWrapper.toAwtColor(c), 0, 0, 0, 1f);
        }

        float horizontalScaling = r / (leaderChunk.getWidthPoint() * 20f);
        leaderChunk2.setHorizontalScaling(horizontalScaling);

        // Debug mode makes the leaders invisible.
        if (debug) {
            leaderChunk1.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0f, iTextSystemWrapper.createColor
                    (255, 0, 0));
            leaderChunk2.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0f, iTextSystemWrapper.createColor
                    (255, 0, 0));
        }

        Phrase phrase = new Phrase(leaderChunk1);
        phrase.add(leaderChunk2);
        return phrase;
    }

    /**
     * Apply the link, superscript/subscript, skew, background, strike-through and underline to the chunk.
     *
     * @param ec
     * @param text
     * @param line
     * @param link
     * @return
     */
    private Phrase decorateChunk(final ElementChar ec, Chunk text, final ElementLine line, final ElementLink link) {
        // Link type 1 jumps to a named destination in this document, so its URL must match a mark
        // name registered by writeMark. Any other type opens the URL.
        if (link != null) {
            PdfAction action;
            if (link.getLinkType() != 1)
                action = new PdfAction(link.getUrl().trim());
            else
                action = PdfAction.gotoLocalPage(link.getUrl().trim(), false);
            text.setAction(action);
        }

        // Half-points are divided with integer division, e.g. 5 gives a 2 pt rise. If both are
        // set, superscript wins because it is applied last.
        if (ec.getSubscript().getValue())
            text.setTextRise(ec.getSubHalfPoints().getValue() / 2 * -1);
        if (ec.getSuperscript().getValue())
            text.setTextRise(ec.getSuperHalfPoints().getValue() / 2);

        // Adds a 12-degree slant to the chunk whenever italic is set for that charset index.
        if (ec.getItalic(ec.getCharset3()).getValue())
            text.setSkew(0, 12);

        if (!ec.getBackColor().getValue().equals(ThemeColor.WHITE))
            text.setBackground(iTextSystemWrapper.toAwtColor(ec.getBackColor().getValue()), 0, 0, 0, 1f);

        if (ec.getStrikeThrough().getValue() != 0) {
            // The line sits ascent/3.83 twips above the baseline, e.g. an ascent of 230 twips
            // gives 60 twips (3 pt). Double strike-through draws lines 11 twips below and 9 twips
            // above that position.
            float pos = line.getAscent() / 3.83f; // position of the strike-through relative to the ascent.
            float stroke = 0.75f;
            float mult = 0.0f;
            switch (ec.getStrikeThrough().getValue()) {
                case 1:
                    text.setUnderline(iTextSystemWrapper.toAwtColor(ec.getForeColor().getValue()), stroke, mult, pos /
                                    20f,
                            mult, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 2:
                    text.setUnderline(iTextSystemWrapper.toAwtColor(ec.getForeColor().getValue()), stroke, mult,
                            (pos - 11) / 20f, mult, PdfContentByte.LINE_CAP_BUTT);
                    text.setUnderline(iTextSystemWrapper.toAwtColor(ec.getForeColor().getValue()), stroke, mult,
                            (pos + 9) / 20f, mult, PdfContentByte.LINE_CAP_BUTT);
                    break;
            }
        }

        if (ec.getUnderline().getValue() != 0) {
            ThemeColor color = ec.getUnderColor().isSet() ? ec.getUnderColor().getValue() : ec.getForeColor()
                    .getValue();
            // setUnderline takes thickness and then y position. Single underline is 0.85 pt thick
            // at -1 pt. Double underline is two 0.45 pt lines at -2 pt and 0 pt. Type 4 is 1.85 pt
            // thick at -1 pt.
            float pos = 17;
            float pos2 = 9;
            float pos3 = 37;
            float stroke = 0.0f;
            float mult = -1.0f;
            switch (ec.getUnderline().getValue()) {
                case 1:
                    text.setUnderline(iTextSystemWrapper.toAwtColor(color), pos / 20f, stroke, mult, stroke,
                            PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 2:
                    text.setUnderline(iTextSystemWrapper.toAwtColor(color), pos2 / 20f, stroke, mult - 1.0f, stroke,
                            PdfContentByte.LINE_CAP_BUTT);
                    text.setUnderline(iTextSystemWrapper.toAwtColor(color), pos2 / 20f, stroke, stroke, stroke,
                            PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 3:
                    return underlineWords(text, pos, stroke, color);
                case 4:
                    text.setUnderline(iTextSystemWrapper.toAwtColor(color), pos3 / 20f, stroke, mult, stroke,
                            PdfContentByte.LINE_CAP_BUTT);
                    break;
            }
        }
        return new Phrase(text);
    }

    /**
     * For "words underlined", underline installed up front doesn't work - as it covers the spaces. So we have to
     * underline every word individually, leaving a break for the spaces.
     *
     * @param text   Chunk
     * @param pos    position for underline
     * @param stroke position
     * @param color  underline color
     * @return new Phrase to use instead of the current Chunk.
     */
    private Phrase underlineWords(Chunk text, final float pos, final float stroke, final ThemeColor color) {
        Phrase phrase = new Phrase();
        String txt = text.getContent();
        String s = "";
        int pos2 = 0;
        while (pos2 != -1) {
            pos2 = txt.indexOf(' ');
            if (pos2 != -1) {
                if (pos2 == 0) {
                    s += txt.substring(0, pos2 + 1);
                    txt = txt.substring(pos2 + 1);
                } else {
                    phrase.add(new Chunk(s, text.getFont()));
                    s = "";
                    Chunk word = new Chunk(txt.substring(0, pos2), text.getFont());
                    word.setUnderline(iTextSystemWrapper.toAwtColor(color), pos / 20f, stroke, -1.0f, stroke,
                            PdfContentByte.LINE_CAP_BUTT);
                    phrase.add(word);
                    txt = txt.substring(pos2);
                }
            }
        }

        if (txt.length() > 0) {
            if (s.length() > 0)
                phrase.add(new Chunk(s, text.getFont()));

            Chunk word = new Chunk(txt, text.getFont());
            word.setUnderline(iTextSystemWrapper.toAwtColor(color), pos / 20f, stroke, -1.0f, stroke, PdfContentByte
                    .LINE_CAP_BUTT);
            phrase.add(word);
        }

        return phrase;
    }

    /**
     * Get the alignment we should use to write this line of output.
     *
     * @param para      paragraph the text is in.
     * @param tabLast   true if the text ends with a tab.
     * @param direction direction of text to be output.
     * @return
     */
    private int chooseFontMode(final ElementPara para, final boolean firstLine, final boolean lastLine, final boolean
            tabLast, final int direction) {
        // text that ends with a tab is left aligned.
        if (tabLast)
            return net.evsavo.document.Element.ALIGN_LEFT;

        char c = para.getProps().getAlignment().getValue();
        // For right-to-left text, left and right alignment are swapped.
        if (direction == PdfWriter.RUN_DIRECTION_RTL) {
            if (c == 'l')
                return net.evsavo.document.Element.ALIGN_RIGHT;
            if (c == 'r')
                return net.evsavo.document.Element.ALIGN_LEFT;
        }

        if (c == 'l')
            return net.evsavo.document.Element.ALIGN_LEFT;
        if (c == 'c')
            return net.evsavo.document.Element.ALIGN_CENTER;
        if (c == 'r')
            return net.evsavo.document.Element.ALIGN_RIGHT;
        if (c == 'j') {
            // lastLine is checked first, so a one-line justified paragraph is left aligned.
            if (lastLine)
                return net.evsavo.document.Element.ALIGN_LEFT;
            if (firstLine)
                return net.evsavo.document.Element.ALIGN_JUSTIFIED_ALL;
            return net.evsavo.document.Element.ALIGN_JUSTIFIED;
        }

        // Unknown alignment codes fall back to left.
        return net.evsavo.document.Element.ALIGN_LEFT;
    }

    /**
     * Every mark becomes a named destination, with y flipped against pageHeight. Only names
     * starting with "_Toc" also get an outline entry, titled bm2[ptr], and only while ptr is
     * within bm2.
     */
    public void writeMark(final ElementMark bm, final int tx, final int ty, final int ptr, final String[] bm2) {
        PdfDestination dest;

        dest = new PdfDestination(PdfDestination.XYZ, tx / 20f, (pageHeight - ty) / 20f, 0);
        content.localDestination(bm.getName(), dest);
        if (!bm.getName().startsWith("_Toc"))
            return;
        if (ptr >= bm2.length)    // more _Toc than bookmarks
            return;
        new PdfOutline(content.getRootOutline(), dest, bm2[ptr]);
    }

    /**
     * Append the given bitmap to the current PDF document. Note: The location of the origin of the image will be at
     * the bottom of the image.
     *
     * @param bm         Bitmap to be output.
     * @param resolution dots per inch to store the image at
     * @param link       link to be associated with the image.
     * @param textureNum -1 to draw the image under the content.
     * @throws IOException
     */
    public void writePicture(final ElementPict bm, final int resolution, final ElementLink link, final int
            textureNum)
            throws IOException {
        Image image;

        try {
            FullImage image2 = ImageHandler.bitmapToBitmap(document.getHeader().getImageEntry(bm.getImageIndex()).getData(), bm
                            .getBitmapType(), beginTextTypes, resolution, resolution,
                    bm.getDisplayWidth(), bm.getDisplayHeight());
            // if the converted data does not look right, convert again from the reduced list of types.
            if (image2.getFormat() == 6 && image2.getData()[0] != -41)
                image2 = ImageHandler.bitmapToBitmap(document.getHeader().getImageEntry(bm.getImageIndex()).getData(), bm
                                .getBitmapType(), bitmapTypes, resolution, resolution,
                        bm.getDisplayWidth(), bm.getDisplayHeight());

            // If iText rejects the converted data, the image is converted once more with only the
            // first type in the list.
            try {
                image = Image.getInstance(image2.getData());
            } catch (RuntimeException ex) {
                TraceException.trace();
                image2 = ImageHandler.bitmapToBitmap(document.getHeader().getImageEntry(bm.getImageIndex()).getData(), bm
                                .getBitmapType(), new int[]{1}, resolution, resolution,
                        bm.getDisplayWidth(), bm.getDisplayHeight());
                image = Image.getInstance(image2.getData());
            }
        } catch (BadElementException e) {
            throw new IOException(e.getMessage());
        }

        image.scaleAbsolute(bm.getDisplayWidth() / 20f, bm.getDisplayHeight() / 20f);

        float height = document2.getPageSize().getHeight();
        // PDF image origin is its bottom-left, so the top-based y is flipped against the current
        // page height and the scaled height is subtracted.
        image.setAbsolutePosition(bm.getXPos() / 20f, height - bm.getYPos() / 20f - image.getScaledHeight());

        if (link != null) {
            PdfAction action;
            if (link.getLinkType() != 1)
                action = new PdfAction(link.getUrl());
            else
                action = PdfAction.gotoLocalPage(link.getUrl(), false);
            // The link covers exactly the scaled image area.
            content.setAction(action, image.getAbsoluteX(), image.getAbsoluteY(),
                    image.getAbsoluteX() + image.getScaledWidth(), image.getAbsoluteY() + image.getScaledHeight());
        }

        try {
            // -1 draws on the layer beneath all text.
            if (textureNum == -1)
                underContent.addImage(image);
            else
                content.addImage(image);
        } catch (DocumentException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Append a PDF to an existing PDF. This actually adds one or more pages of the PDF to the output (without
     * destroying what is there).
     *
     * @param pdf         PDF whose pages are added.
     * @param section     section the PDF is in; its page size is restored afterwards.
     * @param keepFirstPg true to start a new page before the first imported page.
     * @throws IOException
     * @throws OutputLimitationException
     */
    public void writePdf(final ElementPdf pdf, final ElementSection section, final boolean keepFirstPg)
            throws IOException, OutputLimitationException {
        PdfImportedPage page;

        int width = section.getPaperWidth().getValue();
        int height = section.getPaperHeight().getValue();

        // Each source page is imported whole. Sizes are rounded to twips, e.g. 612.0 pt gives
        // 12240. For 90 and 270 degree rotation, width and height are swapped.
        for (int pageNum = 1; pageNum <= pdf.getNumPages(); pageNum++) {
            page = writer.getImportedPage(pdf.getReader().pdfReader, pageNum);
            int pageW = (int) (page.getWidth() * 20 + 0.5);
            int pageH = (int) (page.getHeight() * 20 + 0.5);
            int pageRot = pdf.getReader().pdfReader.getPageRotation(pageNum);
            boolean rot90 = (pageRot == 90 || pageRot == 270);
            if (rot90) {
                int tmp = pageW;
                pageW = pageH;
                pageH = tmp;
            }
            // The first page is drawn onto the current page unless keepFirstPg is set or its size
            // differs from the section's size.
            boolean newPage = (pageNum != 1) || keepFirstPg;

            if (width != pageW || height != pageH) {
                width = pageW;
                height = pageH;
                newPage = true;
                document2.setPageSize(new Rectangle(width / 20f, height / 20f));
            }

            if (newPage)
                layout.flushPage(false, false);
            //new PDF always starts at lower left, but we are dealing with an imported page, so need
            //to transform it as such
            if (pageRot == 90)
                content.addTemplate(page, 0, -1f, 1f, 0, 0, height / 20f);
            else if (pageRot == 270)
                content.addTemplate(page, 0, 1f, -1f, 0, width / 20f, 0);
            else if (pageRot == 180)
                content.addTemplate(page, -1f, 0, 0, -1f, width / 20f, height / 20f);
            else
                content.addTemplate(page, 0, 0);
        }

        // The section's size is restored for the pages that follow, and pageHeight is refreshed to
        // match.
        if (width != section.getPaperWidth().getValue() || height != section.getPaperHeight().getValue()) {
            document2.setPageSize(new Rectangle(section.getPaperWidth().getValue() / 20f, section.getPaperHeight()
                    .getValue()
                    / 20f));
            updatePageHeight();
        }

        return;
    }

    /**
     * Complete and close the current document.
     */
    public void flush() {
        // Writes the rest of the PDF. The output stream stays open because setCloseStream(false)
        // was set in the constructor.
        document2.close();
    }

    /**
     * Write a blank text run in the default font to reset the current text position.
     */
    public void close4() throws IOException {
        content.beginText();
        // Uses font entry -1 with default character properties at 12 pt, showing a single space at
        // the origin.
        BaseFont base = resolveFont(document.getHeader().getFontEntry(-1).getName(), new ElementChar(), true, true).getBaseFont();
        content.setFontAndSize(base, 12);
        content.showTextAligned(0, " ", 0, 0, 0); // clear the current text position
        content.endText();
    }

    /**
     * Start a new page. The following pages will be the same size and orientation as the previous page.
     */
    public void newPage() {
        document2.newPage();
    }

    public int measureText(final ElementChar ec, final String text) {
        int width = 0;
        try {
            // Font index 3 and size index 0 are used. The result is in twips, and 0 is returned
            // when the font cannot be resolved.
            width = (int) (resolveFont(ec.getFont(3).getValue(), ec, true,
                    isLatin1(text)).getBaseFont().getWidthPoint(text, ec.getDisplayedFontSize(0) / 2f) * 20);
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
        return width;
    }

    /**
     * True for an empty string.
     */
    private boolean isLatin1(final String text) { // for native Western language and special symbols
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 255)
                return false;
        }
        return true;
    }

    @Override
    public void moveTo(final float x, final float y) {
        content.lineTo(x, y);
    }

    @Override
    public void endPage() {
        content.stroke();
    }

    @Override
    public void lineTo(final float x, final float y) {
        content.moveTo(x, y);
    }

    @Override
    public void endLine() {
        content.closePath();
    }

    @Override
    public void beginGroup() {
        content.fillStroke();
    }

    @Override
    public void setLineWidth(final float newLineWidth) {
        content.setLineWidth(newLineWidth);
    }

    @Override
    public void setColor(final int lineColor, final int lineColor1, final int lineColor2) {
        content.setRGBColorStroke(lineColor, lineColor1, lineColor2);
    }

    @Override
    public void setTranslation(final float unitsOn, final float unitsOff, final float phase) {
        content.setLineDash(unitsOn, unitsOff, phase);
    }

    @Override
    public void endGroup() {
        // A dash length of zero gives a solid line.
        content.setLineDash(0.0f); // reset to a solid line
    }

    @Override
    public void setFillColor(final int x, final int y, final int z) {
        content.setRGBColorFill(x, y, z);
    }

    @Override
    public void drawRect(final float x, final float y, final float width, final float height) {
        content.rectangle(x, y, width, height);
    }

    @Override
    public void drawImageRect(final float x, final float y, final float width, final float height, final int r, final
    int g, final int b) {
        // Drawn beneath the content. Line width 0 gives the thinnest line, and stroking in the
        // fill color keeps the edges the same color as the fill.
        underContent.setLineWidth(0.0f);
        underContent.setRGBColorFill(r, g, b);
        underContent.setRGBColorStroke(r, g, b);
        underContent.rectangle(x, y, width, height);
        underContent.fillStroke();
    }
}
