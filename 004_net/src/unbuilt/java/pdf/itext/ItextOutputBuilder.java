/*
 * Renders the laid-out document model into a PDF through the iText library, acting as the output
 * back end that a separate PDF builder drives. The constructor sizes and opens an iText Document
 * from the body's page setup, binds a writer with metadata and optional encryption, and keeps the
 * direct content canvas that all later drawing uses. Text is drawn line by line: drawLine turns a
 * run of style, text, tab and link elements into a Phrase of decorated chunks, resolves fonts
 * through chooseFontName, encodingFor and buildFont, and places the result in a one-line
 * ColumnText box. Pictures, imported PDF pages, textboxes, bookmarks and paragraph borders are
 * drawn directly on the canvas, and IterateBorder merges border segments into as few stroked paths
 * as it can. Model coordinates are twips measured from the top of the page, so most methods divide
 * by 20 to get points and subtract from the page height to flip the y axis.
 */
package pdf.itext;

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

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import junit.framework.Assert;

import net.evsavo.document.Border;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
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
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.FontInfo;
import net.evsavo.document.RgbColor;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Each instance owns one iText document: construct it, call the drawing methods page by page, then
 * call close() to complete the output.
 */
public class ItextOutputBuilder extends OutputBuilder {

    private Document document = null;
    /**
     * Canvas taken from the writer only after document.open(); every graphics operation below
     * draws on it.
     */
    private PdfContentByte directContent = null;
    private PdfWriter writer = null;
    /**
     * The driving builder; it supplies the current cell width and table state and starts new pages
     * during PDF import.
     */
    private PdfOutputBuilder pdfBuilder = null;
    /**
     * Replaced with a fresh ColumnText for each line drawn.
     */
    private ColumnText columnText;
    private static Logger log = Logger.getLogger(ItextOutputBuilder.class);
    /**
     * Font resolution level from the options: 0 uses only built-in base fonts through
     * BaseFont.createFont, any other value goes through FontFactory, and 2 also embeds fonts and
     * tries Identity-H first.
     */
    private int fontLevel = 0;
    /**
     * Page height in twips; the default 15840 equals 792 points and is replaced in the constructor
     * from the real page size.
     */
    private int pageHeight = 15840;
    /**
     * Cleared when the asian.support property is "false", which turns off the CJK font and
     * encoding choices in chooseFontName and encodingFor.
     */
    private boolean asianSupport = true;
    private DocumentBody body;

    /**
     * Known aliases of the standard PDF fonts; the first entry of each row is the canonical name
     * chooseFontName maps a matching alias to.
     */
    static String[] courierNames = {"Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT"};
    static String[] helveticaNames = {"Helvetica", "Arial", "ArialMT"};
    static String[] timesNames = {"Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"};
    static String[] symbolNames = {"Symbol"};
    static String[] dingbatsNames = {"ZapfDingbats"};
    static String[][] fontFamilies = {courierNames, helveticaNames, timesNames, symbolNames, dingbatsNames};

    /**
     * Style variants of each base family in the order plain, bold, italic, bold-italic, indexed 0
     * to 3 by chooseFontName.
     */
    static String[] courierVariants = {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};
    static String[] helveticaVariants = {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};
    static String[] timesVariants = {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};
    static String[][] variantTable = {courierVariants, helveticaVariants, timesVariants};


    /**
     * Font mapping state shared by every instance and filled once by the static initializer below.
     */
    private static boolean noFontMapping = true;
    private static boolean autoFontMapping = false;
    private static Map fontMapping = new HashMap();

    static {
        // The pdf.font_mapping property is empty or "none" for no mapping, "auto" for automatic
        // renaming, or a semicolon list of original=replacement PostScript names such as
        // "Arial=ArialMT;Courier=CourierPSMT".
        String fontDef = LocaleUtil.getPropertyOrDefault("pdf.font_mapping", "");
        if ((fontDef != null) && (fontDef.length() > 0) && (!fontDef.equals("none"))) {
            if (fontDef.equals("auto")) {
                noFontMapping = false;
                autoFontMapping = true;

                log.info("PDF font mapping set to auto");
            } else {
                log.info("PDF font mapping set to explicit values");

                StringTokenizer st = new StringTokenizer(fontDef, ";");
                while (st.hasMoreElements()) {
                    String fn = st.nextToken();
                    int s = fn.indexOf('=');
                    if (s != -1) {
                        String fr = fn.substring(0, s);
                        String to = fn.substring(s + 1);
                        if ((fr.length() > 0) && (to.length() > 0)) {
                            // The first pair for a name wins; later duplicates, tokens without '='
                            // and pairs with an empty side are ignored.
                            if (!fontMapping.containsKey(fr)) {
                                if (log.isInfoEnabled())
                                    log.info(fr + " -> " + to);
                                fontMapping.put(fr, to);
                            }
                        }
                    }
                }
                // If every pair was rejected, explicit mode falls back to no mapping at all.
                noFontMapping = (fontMapping.size() == 0);
            }
        }
    }

    /**
     * Output formats accepted from the image converter, in the order passed to it; the fallback
     * list is the same without 6.
     */
    protected static final int[] primaryImageTypes = new int[]{1, 4, 5, 2, 3, 6};
    protected static final int[] fallbackImageTypes = new int[]{1, 4, 5, 2, 3};

    /**
     * Factory hook so a subclass can supply its own Document; all sizes are in points.
     */
    public Document newDocument(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        return new Document(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }

    /**
     * The order matters: the writer is bound to the document and given metadata and encryption
     * before document.open(), and the canvas and ColumnText are only taken afterwards. A
     * DocumentException from iText is rethrown as an IOException carrying only its message.
     */
    public ItextOutputBuilder(DocumentBody body, OutputStream stream, ProcessPdfAPI options, PdfOutputBuilder pdfBuilder) throws IOException {
        this.pdfBuilder = pdfBuilder;
        try {
            String m = LocaleUtil.getPropertyOrDefault("asian.support", "true");
            if (m != null && m.toLowerCase().equals("false"))
                asianSupport = false;

            // Document.compress is assigned through the class, so this setting reaches every iText
            // document in the JVM, not only this one.
            Document.compress = (options.getCompressionLevel() != 0);

            // Page setup values are twips and dividing by 20 gives points, so a 12240 by 15840
            // twip page becomes 612 by 792 points.
            document = newDocument(
                    new Rectangle(0, 0,
                            body.getHeader().getPageSetup().getPaperWidth().getValue() / 20f,
                            body.getHeader().getPageSetup().getPaperHeight().getValue() / 20f),
                    body.getHeader().getPageSetup().getMarginLeft().getValue() / 20f,
                    body.getHeader().getPageSetup().getMarginRight().getValue() / 20f,
                    body.getHeader().getPageSetup().getMarginTop().getValue() / 20f,
                    body.getHeader().getPageSetup().getMarginBottom().getValue() / 20f
            );

            writer = PdfWriter.getInstance(document, new BufferedOutputStream(stream));
            // Closing the document then leaves the caller's output stream open.
            writer.setCloseStream(false);

            addEmbedInfo();
            addMetadata(options);

            setEncryption(options);

            document.open();
            directContent = writer.getDirectContent();
            // Stored back in twips so it matches the element coordinates used when flipping y.
            pageHeight = (int) (document.getPageSize().getHeight() * 20);
            fontLevel = options.getFontLevel();
            this.body = body;
            columnText = new ColumnText(directContent);
        } catch (DocumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Encryption is applied only if a password is set or the security mask is not 255, that is,
     * not every option bit is set. For example security 0x03 sets flags 0x400 and 0x10, giving
     * permissions 0x410.
     */
    private void setEncryption(ProcessPdfAPI options) throws DocumentException {
        if ((options.getOwnerPassword().length() > 0) || (options.getUserPassword().length() > 0) || (options.getSecurity() != 255)) {
            int permiss = 0;

            // map the security bits of the options onto iText permission flags
            if ((options.getSecurity() & 1) != 0)
                permiss |= 0x400;
            if ((options.getSecurity() & 2) != 0)
                permiss |= 0x10;
            if ((options.getSecurity() & 4) != 0)
                permiss |= 4;
            if ((options.getSecurity() & 8) != 0)
                permiss |= 0x100;
            // Bit 0x10 gives flag 0x20 and 0x20 gives flag 8, and 0x40 gives 0x804, which includes flag 4
            // from bit 4.
            if ((options.getSecurity() & 0x10) != 0)
                permiss |= 0x20;
            if ((options.getSecurity() & 0x20) != 0)
                permiss |= 8;
            if ((options.getSecurity() & 0x40) != 0)
                permiss |= 0x804;
            if ((options.getSecurity() & 0x80) != 0)
                permiss |= 0x200;

            // 1 = 128 bit key, 0 = 40 bit key
            int level = (options.getKeyLength() == 128) ? 1 : 0;

            // Passwords are turned into bytes with the platform default charset; an empty user
            // password still gets encryption when another condition above holds.
            writer.setEncryption(options.getUserPassword().getBytes(), options.getOwnerPassword().getBytes(),
                    permiss, level);
        } // if
    } // setEncryption()

    /**
     * Only non-empty title, subject and keywords are written, so empty option strings leave those
     * entries absent.
     */
    private void addMetadata(ProcessPdfAPI options) {
        if (options.getTitle().length() > 0)
            document.addTitle(options.getTitle());
        if (options.getSubject().length() > 0)
            document.addSubject(options.getSubject());
        if (options.getKeywords().length() > 0)
            document.addKeywords(options.getKeywords());
    }

    private void addEmbedInfo() {
        // Without the report.embed.info property, a default author string with the product version
        // and runtime kind is written, plus a custom header holding the JVM specification version
        // and OS name and version; the value "off" writes neither, and any other value becomes the
        // author.
        String creator = LocaleUtil.getProperty("report.embed.info");
        if (creator == null) {
            document.addAuthor("Evsavo Reports " + ProcessReport.getVersion() + (SystemWrapper.isJSharp() ? " (.net)" : " (java)") + " www.EvsavoReports.com");
            document.addHeader("EvsavoReports.system", "jvm: " + System.getProperty("java.specification.version") + ", OS: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
        } else {
            if (!creator.equals("off"))
                document.addAuthor(creator);
        }
    }

    /**
     * Returns the page height in twips, unlike getPageHeight, which returns points.
     */
    public int getTextHeight() {
        return pageHeight;
    }

    public float getPageHeight() {
        return document.getPageSize().getHeight();
    }

    /**
     * Returns a border path builder drawing on this document's canvas with twip coordinates.
     */
    public IterateBorder createBorderIterator() {
        return new IterateBorder(directContent, pageHeight);
    }

    /**
     * Fills the background and draws the borders around the paragraphs from para1 to paraN.
     */
    public void drawParaBorders(ElementPara para1, ElementPara paraN) throws IOException {
        // A null first paragraph draws nothing; a non-null para1 needs a non-null paraN.
        if (para1 == null)
            return;

        // Only the first rectangle of each paragraph is read: para1 gives the top and left edge,
        // paraN the bottom, and every border style and colour comes from para1's properties.
        java.awt.Rectangle n1 = para1.getRect(0);
        java.awt.Rectangle n2 = paraN.getRect(0);

        if (para1.getProps().getBackground().getColor().isUseColor()) {
            RgbColor bc = para1.getProps().getBackground().getFillColor();
            directContent.setLineWidth(0f);
            directContent.setRGBColorFill(bc.getRed(), bc.getGreen(), bc.getBlue());
            directContent.setRGBColorStroke(bc.getRed(), bc.getGreen(), bc.getBlue());
            // The fill runs inside the top and bottom border widths, flipped into PDF space; for
            // example page height 15840, n1.y 1440 and a 20 twip top border put the fill top at
            // (15840 - 1460) / 20 = 719 points.
            float tc = (pageHeight - (n1.y + para1.getProps().getTopBorder().getEffectiveWidth())) / 20f;
            float bb = (pageHeight - (n2.y + n2.height - para1.getProps().getBottomBorder().getEffectiveWidth())) / 20f;
            directContent.rectangle((n1.x - para1.getProps().getLeftBorder().getSpacing()) / 20f, bb, (n1.width + para1.getProps().getLeftBorder().getSpacing() + para1.getProps().getRightBorder().getSpacing()) / 20f, tc - bb);
            directContent.fillStroke();
        }
        IterateBorder p = new IterateBorder(directContent, pageHeight);
        // Corner points lie on the stroke centre lines: x moves outward by the side spacing plus
        // half the border width, and y moves inward by half the top or bottom width, so each
        // stroke is centred on those lines.
        int x1 = n1.x - para1.getProps().getLeftBorder().getSpacing() - para1.getProps().getLeftBorder().getEffectiveWidth() / 2;
        int y1 = n1.y + para1.getProps().getTopBorder().getEffectiveWidth() / 2;
        int x2 = n2.x + n2.width + para1.getProps().getRightBorder().getSpacing() + para1.getProps().getRightBorder().getEffectiveWidth() / 2;
        int y2 = n2.y + n2.height - para1.getProps().getBottomBorder().getEffectiveWidth() / 2;
        // The sides are added clockwise from the top left so IterateBorder can merge them and
        // close the path at the start; a side with no border breaks the path at that point.
        p.moveStart(x1, y1);
        p.addSegment(para1.getProps().getTopBorder(), x2, y1);
        p.addSegment(para1.getProps().getRightBorder(), x2, y2);
        p.addSegment(para1.getProps().getBottomBorder(), x1, y2);
        p.addSegment(para1.getProps().getLeftBorder(), x1, y1);
        p.end();
        p = null;
    }

    /**
     * A face counts as known when FontFactory has it registered or it is one of the CJK names in
     * asianFontNames.
     */
    public boolean isKnownFont(String face) {
        if (FontFactory.contains(face))
            return true;

        for (int itx = 0; itx < asianFontNames.length; itx++) {
            if (asianFontNames[itx].equals(face))
                return true;
        }

        return false;
    }

    /**
     * Resolves a face to a built-in iText font name in passes that can each override the last:
     * family code, symbol charset, alias table (only when fontLevel is nonzero), style variant,
     * and finally the Asian code page. For example a family-6 face with bold set becomes
     * Times-Roman and then Times-Bold.
     */
    protected String chooseFontName(String face, ElementChar ec) {
        FontInfo fi = body.getHeader().getFontInfo(face);
        String selectedFace = FontInfo.normalizeName(fi.getDisplayName());
        String compareFace = "Helvetica";

        switch (fi.getFamily()) {
            case 3:
                compareFace = "Courier";
                break;
            case 4:
                compareFace = "Helvetica";
                break;
            case 6:
                compareFace = "Times-Roman";
                break;
            default:
                compareFace = "Helvetica";
                break;
        }

        // symbol charset
        if (fi.getCharset() == 2) {
            // Charset 2 maps to Symbol when the face is named symbol in any case; every other face
            // in that charset becomes ZapfDingbats.
            if (selectedFace.compareToIgnoreCase("symbol") == 0)    // compare without case
                compareFace = "Symbol";
            else {
                compareFace = "ZapfDingbats";
            }
        }

        if (fontLevel != 0) {
            // The break leaves only the inner loop, so a later family that also lists the name
            // wins; a name found in no row keeps the choice made above.
            for (int y = 0; y < fontFamilies.length; y++) {
                for (int x = 0; x < fontFamilies[y].length; x++) {
                    if (fontFamilies[y][x].compareToIgnoreCase(selectedFace) == 0) {
                        compareFace = fontFamilies[y][0];
                        break;
                    }
                }
            }
        }

        // Only Courier, Helvetica and Times have variant rows, so Symbol and ZapfDingbats stay
        // plain. Style here reads index 0 of the bold and italic values, while buildFont picks the
        // index by charset.
        for (int y = 0; y < variantTable.length; y++) {
            if (variantTable[y][0].compareToIgnoreCase(compareFace) == 0) {
                if ((ec.getBold(0).getValue()) && (ec.getItalic(0).getValue()))
                    compareFace = variantTable[y][3];
                else if (ec.getBold(0).getValue())
                    compareFace = variantTable[y][1];
                else if (ec.getItalic(0).getValue())
                    compareFace = variantTable[y][2];

                break;
            }
        }

        // Asian code pages
        if (asianSupport) {
            // For these four code pages the name is replaced by a CJK font whatever the style, but
            // only while asianSupport is on; code page 936, for example, yields STSong-Light.
            switch (fi.getCodepage()) {
                case 932:
                    compareFace = "HeiseiKakuGo-W5";
                    break;
                case 950:
                    compareFace = "MHei-Medium";
                    break;
                case 936:
                    compareFace = "STSong-Light";
                    break;
                case 949:
                    compareFace = "HYGoThic-Medium";
                    break;
            }
        }

        return compareFace;
    }

    /**
     * Maps the face's code page to an encoding: the CJK pages get their UCS2 CMap only with
     * asianSupport and otherwise Cp1252, pages 0 and 2 use Cp1252, and any other page n becomes
     * "Cp" followed by n, so 1251 gives Cp1251.
     */
    String encodingFor(String face) {
        int cs = body.getHeader().getFontInfo(face).getCodepage();

        switch (cs) {
            case 932:
                if (asianSupport)
                    return "UniJIS-UCS2-H";
                else
                    return "Cp1252";
            case 949:
                if (asianSupport)
                    return "UniKS-UCS2-H";
                else
                    return "Cp1252";
            case 936:
                if (asianSupport)
                    return "UniGB-UCS2-H";
                else
                    return "Cp1252";
            case 950:
                if (asianSupport)
                    return "UniCNS-UCS2-H";
                else
                    return "Cp1252";
            case 0:
            case 2:
                return "Cp1252";
            default:
                return "Cp" + Integer.toString(cs);
        }
    }

    /**
     * Renames the base font's PostScript name as written into the PDF; it does nothing with
     * mapping off or for a Font that has no BaseFont.
     */
    private void applyFontMapping(String fif, Font f) {
        if (noFontMapping || f.getBaseFont() == null)
            return;

        // with automatic font mapping the iText font name is reset to the requested font name,
        // otherwise the explicit mapping table is used.
        if (autoFontMapping) {
            // In auto mode the name becomes the requested face with its style suffix as built in
            // buildFont, such as "Arial,Bold".
            if (!fif.equals(f.getBaseFont().getPostscriptFontName()))
                f.getBaseFont().setPostscriptFontName(fif);
            return;
        } else {
            // The explicit table is keyed by the font's current PostScript name; names missing
            // from the table are left as they are.
            String map = (String) fontMapping.get(f.getBaseFont().getPostscriptFontName());
            if (map != null)
                f.getBaseFont().setPostscriptFontName(map);
        }
    }


    /**
     * CJK font names that isKnownFont accepts without FontFactory registration.
     */
    private String asianFontNames[] = new String[]{
            "HeiseiMin-W3",
            "HeiseiKakuGo-W5",
            "KozMinPro-Regular",
            "STSong-Light",
            "STSongStd-Light",
            "MHei-Medium",
            "MSung-Light",
            "MSungStd-Light",
            "HYGoThic-Medium",
            "HYSMyeongJo-Medium",
            "HYSMyeongJoStd-Medium",
    };

    /**
     * Builds an iText Font for a face and a character style. At fontLevel 0 it only calls
     * BaseFont.createFont on the name from chooseFontName; otherwise it asks FontFactory for the
     * face's display name, first with Identity-H at level 2, then with the code page encoding, and
     * falls back to BaseFont.createFont. With throwIt set, a FontFactory font lacking a BaseFont
     * is not returned and the fallback runs instead.
     */
    private Font buildFont(String name1, ElementChar ec, boolean throwIt) throws IOException {
        String iname = ItextFormatEngine.mapFontName(name1);
        String actualFont = "";

        try {
            actualFont = chooseFontName(iname, ec);
            String encoding = encodingFor(iname);
            // Charset value 1 selects the second set of bold, italic and size values; any other
            // charset uses the first.
            int cind = (ec.getCharset().getValue() == 1) ? 1 : 0;
            int style = 0;
            if (ec.getBold(cind).getValue())
                style |= Font.BOLD;
            if (ec.getItalic(cind).getValue())
                style |= Font.ITALIC;
            // Sizes are stored in half points, so a stored 24 gives a 12 point font.
            float size = ((float) ec.getDisplayedFontSize(cind) / 2f);

            if (fontLevel == 0) {
                BaseFont bf;
                try {
                    bf = BaseFont.createFont(actualFont, encoding, false);
                }
                catch (RuntimeException e)
                {
                    // The message is printed and the same runtime exception then propagates to the
                    // caller.
                    System.err.println(LocaleUtil.formatMessageWithArg("error.itextException", e.toString()));
                    throw e;
                }

                if (bf == null)
                    log.error("No BaseFont returned for " + actualFont + ", " + encoding);

                return new Font(bf, size, style);
            }

            FontInfo fi = body.getHeader().getFontInfo(iname);
            String actualName = FontInfo.normalizeName(fi.getDisplayName());

            // fif is the style-qualified name used by auto font mapping; an Arial face that is
            // bold and italic gives "Arial,BoldItalic".
            String fif = actualName;
            if (ec.getBold(cind).getValue()) {
                fif += ",Bold";
                if (ec.getItalic(cind).getValue())
                    fif += "Italic";
            } else if (ec.getItalic(cind).getValue()) {
                fif += ",Italic";
            }

            Font f = null;
            try {
                // first try Asian fonts.
                try {
                    // Any exception from this Identity-H attempt is swallowed so the code page
                    // encoding is tried next.
                    if ((fontLevel == 2) && (isKnownFont(actualName)))
                        f = FontFactory.getFont(actualName, "Identity-H", (fontLevel == 2), size, style);
                } catch (Exception e) {        // no font or no asian tables
                }

                if ((f != null) && ((throwIt == false) || (f.getBaseFont() != null))) {
                    applyFontMapping(fif, f);
                    return f;
                } else {
                    f = FontFactory.getFont(actualName, encoding, (fontLevel == 2), size, style);
                    DebugTrap.checkIf(f == null);
                    if (f != null) {
                        if ((throwIt == false) || (f.getBaseFont() != null)) {
                            applyFontMapping(fif, f);
                            return f;
                        }
                    }
                }
            } catch (Exception e) {
                // font not installed or can't be embedded
                log.warn("FontFactory error: " + e.getMessage());
            }
            // Reached when both FontFactory attempts fail, throw or are rejected by throwIt; the
            // built-in name from chooseFontName is then created without embedding.
            BaseFont rtval = BaseFont.createFont(actualFont, encoding, false);
            if (rtval != null)
                log.warn("font " + actualName + " not found, using BaseFont.createFont( " + actualFont + ", " + encoding + " )");
            else
                log.error("No BaseFont returned for " + actualFont + ", " + encoding);
            return new Font(rtval, size, style);
        }
        catch (DocumentException e)
        {
            // Printing under the class lock keeps this console output from interleaving with other
            // threads; the DocumentException then becomes an IOException with its message.
            synchronized(getClass())
            {
                System.err.println(LocaleUtil.formatMessageWithArg("error.itextAsian.$", System.getProperty("java.class.path")));
            }
            throw new IOException(e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException, so after the face, substitute and
            // error are printed it passes through the throws clause unchanged.
            synchronized (getClass()) {
                System.err.println("font: " + iname + ", substitute: " + actualFont + ", error:" + e.toString());
            }
            throw e;
        }
    }


    /**
     * iText applies a new page size when the next page starts, not to the current one.
     */
    public void setPageSize(float width, float height) {
        document.setPageSize(new Rectangle(width, height));
    }

    public void setMargins(float left, float right, float top, float bottom) {
        document.setMargins(left, right, top, bottom);
    }

    /**
     * Draws one laid-out line. The element list is read in order with state carried along: an
     * ElementChar sets the style for the text and tabs after it, an ElementLink starts a link that
     * lasts until ElementLinkEnd, and cells are skipped, while any other element type fails the
     * assertion. A line with no text element produces no output even if it holds tabs, and a
     * DocumentException is printed rather than rethrown.
     */
    public void drawLine(LinkedList elements, ElementSection section, ElementPara para, ElementLine endRow,
                         ElementChar firstChar, int columnIndex, int innerColumnIndex,
                         boolean isFirstLine, boolean isLastLine, boolean ignoreIndents) {
        if (elements.isEmpty() == true)
            return;

        // A new ColumnText per line keeps text and settings of the previous line from carrying
        // over.
        columnText = new ColumnText(directContent);
        int colWidth = 0;
        int rd = para.getLtr().getValue() ? PdfWriter.RUN_DIRECTION_LTR : PdfWriter.RUN_DIRECTION_RTL;
        // Set before the loop because leaderChunk reads the run direction to choose its filler.
        columnText.setRunDirection(rd);

        Phrase phrase = new Phrase();
        ListIterator li = elements.listIterator();
        ElementChar ec = firstChar;
        ElementText firstText = null;
        ElementText lastText = null;
        ElementText text;
        ElementTab tab = null;
        ElementLink link;
        link = null;
        Element elm;

        colWidth = pdfBuilder.getCellRectWidth();
        boolean foundFirst = false;
        boolean haveTab = false;
        boolean firstTabLeft = false;  // whether a tab exists without child text preceding it

        try {

            while (li.hasNext()) {
                elm = (Element) li.next();
                if (elm instanceof ElementTab) {
                    // Only the first tab is kept for left edge placement, but every tab still adds
                    // a leader chunk to the phrase.
                    if (!haveTab) {
                        haveTab = true;
                        // firstTabLeft marks that the first tab came before any text, which lets
                        // computeLeftEdge start the line at the tab.
                        if (!foundFirst)
                            firstTabLeft = true;
                        tab = (ElementTab) elm;
                    }
                    // Tab leaders get the current style's font but no fore colour or decoration.
                    Font f = resolveFont(ec);
                    Chunk t = leaderChunk((ElementTab) elm, f);
                    phrase.add(t);
                } else if (elm instanceof ElementChar)
                    ec = (ElementChar) elm; // just get the char style
                else if (elm instanceof ElementText) {
                    if (!foundFirst) {
                        foundFirst = true;
                        firstText = (ElementText) elm;
                    }
                    text = lastText = (ElementText) elm;
                    Font font = resolveFont(ec);
                    applyForeColor(ec, font);
                    // Caps are applied before the chunk is built, so chunk widths are measured on
                    // the final text.
                    String txt = applyCaps(text.getText(), ec);
                    Chunk chk = new Chunk(txt, font);
                    Phrase d;
                    d = decorate(ec, para, chk, endRow, link, text.getYPos());
                    phrase.add(d);
                } else if (elm instanceof ElementCell)
                    continue;
                else if (elm instanceof ElementLink)
                    link = (ElementLink) elm;
                else if (elm instanceof ElementLinkEnd)
                    link = null;
                else
                    Assert.assertFalse(true);
            }

            if (!foundFirst)    // no text on the line
                return;

            // Recomputed from the paragraph and set again after the loop, giving the same
            // direction used for the leaders.
            rd = resolveRunDirection(para);

            columnText.setRunDirection(rd);
            layoutParagraph(section, para, endRow, tab, columnIndex, innerColumnIndex,
                    isFirstLine, isLastLine, ignoreIndents, phrase, lastText, firstText,
                    colWidth, rd, firstTabLeft);

        } catch (DocumentException e) {
            System.out.println(e.toString());
        }
    }

    // scales the chunks down when the phrase is wider than the column
    private Phrase scaleToFit(Phrase p, float colWidth) throws DocumentException {
        // Each chunk's horizontal scaling is multiplied by colWidth / (phraseWidth + 50), where
        // phraseWidth already holds its own 50 twip allowance and is measured again for each chunk
        // after earlier ones have been scaled. For the first chunk, a 2950 twip phrase in a 2000
        // twip box gives 2000 / 3000, about 0.67; a phrase that fits is returned as it is.
        Phrase scaledTo = null;
        ArrayList chunkList = new ArrayList(p.getChunks());
        ListIterator ci = chunkList.listIterator();

        if (phraseWidth(p) > colWidth) {
            scaledTo = new Phrase();
            ListIterator newChList = null;
            Chunk currentChunk = null;
            while (ci.hasNext()) {
                currentChunk = (Chunk) ci.next();
                float fh = currentChunk.getHorizontalScaling();
                fh *= (colWidth / (phraseWidth(p) + 50));
                scaledTo.add(new Chunk(currentChunk.setHorizontalScaling(fh)));
            }
            newChList = new ArrayList(scaledTo.getChunks()).listIterator();
        } else {
            scaledTo = p;
        }

        return scaledTo;
    }

    // iText alignment codes: 0 left, 1 center, 2 right, 3 justified, 8 justified all
    private float computeRightEdge(ElementSection section, ElementPara para, ElementLine endRow,
                                   int colWidth, boolean ignoreIndents, int columnIndex, int saveInnerColumnIndex,
                                   int al, float leftEdge, Phrase p, int rd) {
        // Returns the box's right edge in twips. A centred line ends at leftEdge plus the phrase
        // width, so iText centres it in a box just that wide; right-to-left lines end at the
        // paragraph's right edge, moved left by section left margin minus paragraph left indent
        // for list items; other lines end at the paragraph rectangle moved into the target column.
        if (al == 1) {
            return leftEdge + phraseWidth(p);
        } else if (rd == PdfWriter.RUN_DIRECTION_RTL) {
            float indent = 0.0F;
            boolean bullet = false;
            if (!ignoreIndents) {
                if (para.getListIndex().getValue() != -1)
                    bullet = true;

                if (bullet && !ignoreIndents)
                    indent = section.getMarginLeft().getValue() - para.getProps().getLeftIndent().getValue();
            }
            java.awt.Rectangle pr = para.getRect(0);
            Float rightEdge = new Float(pr.getX() + pr.getWidth()) - indent;
            rightEdge += 10; //HINT for iText
            return rightEdge;
        } else {
            java.awt.Rectangle pr = columnRect(section, para, columnIndex, saveInnerColumnIndex);
            Float rightEdge = new Float(pr.getX() + pr.getWidth());
            rightEdge += 10; //HINT for iText
            return rightEdge;
        }
    }

    // return the rectangle of the para within the column specified
    private java.awt.Rectangle columnRect(ElementSection section, ElementPara para, int columnIndex, int saveInnerColumnIndex) {
        java.awt.Rectangle pr;
        // When columnIndex lies past saveInnerColumnIndex, the rectangle moves right by the
        // columns between them and is widened by their width difference; columns 4000 and 3000
        // twips wide with 720 space, index 1 from 0, give x plus 4720 and width minus 1000.
        if ((columnIndex - saveInnerColumnIndex) > 0) {
            int rx = (int) para.getRect(0).getX() + sumColumnWidths(section, columnIndex, saveInnerColumnIndex);
            int ry = (int) para.getRect(0).getY();
            int rw = (int) para.getRect(0).getWidth() + columnWidthDiff(section, columnIndex, saveInnerColumnIndex);
            int rh = (int) para.getRect(0).getHeight();
            pr = new java.awt.Rectangle(rx, ry, rw, rh);
        } else {
            pr = para.getRect(0);
        }
        return pr;
    }

    // width difference between two columns
    private int columnWidthDiff(ElementSection section, int columnIndex, int saveInnerColumnIndex) {
        // Negative when the target column is narrower than the inner one.
        int ofOne = 0;

        ElementSection.ColumnProps[] cp = section.getColumns();

        ofOne = cp[columnIndex].getWidth() - cp[saveInnerColumnIndex].getWidth();
        return ofOne;
    }

    /**
     * Adds width plus following space for each column from saveInnerColumnIndex up to but not
     * including columnIndex; equal indexes give 0.
     */
    private int sumColumnWidths(ElementSection section, int columnIndex, int saveInnerColumnIndex) {
        int total = 0;
        ElementSection.ColumnProps[] cp = section.getColumns();
        for (int ix = saveInnerColumnIndex; ix < columnIndex; ix++)
            total += cp[ix].getSpace() + cp[ix].getWidth();

        return total;
    }

    // width of the phrase in twips
    private float phraseWidth(Phrase p) {
        // Sums each chunk's width in points, which iText computes with the chunk's horizontal
        // scaling, times 20, then adds a fixed 50 twips, so an empty phrase measures 50.
        float totalWidth = 0;
        Chunk ch;
        ListIterator chI = p.getChunks().listIterator();

        while (chI.hasNext()) {
            ch = (Chunk) chI.next();
            totalWidth += ch.getWidthPoint() * 20;
        }

        totalWidth += 50; // bump

        return totalWidth;
    }

    /**
     * Left-to-right lines start at the first text's x; when the line begins with a tab, the tab's
     * computed start is used instead if it is not to the right of that text, and otherwise the
     * edge stays at 0. Right-to-left lines start at the last text's x.
     */
    private float computeLeftEdge(ElementSection section, ElementPara para, ElementTab tab,
                                  int colWidth, ElementText lastText, ElementText firstText,
                                  boolean ignoreIndents, int columnIndex, int al, int rd, Phrase p, boolean firstTabLeft) {
        float leftEdge = 0.0F;
        if (rd == PdfWriter.RUN_DIRECTION_LTR) {
            if (tab != null && firstTabLeft) {
                float tabPos = tabPosition(tab, p, tabAlignmentCode(tab), section);
                if (tabPos <= firstText.getXPos())
                    leftEdge = tabPos;
            } else
                leftEdge = firstText.getXPos();
        } else
            leftEdge = lastText.getXPos();

        leftEdge -= 10; //HINT for iText
        return leftEdge;
    }

    /**
     * Returns where the tab's filled area starts in twips: position minus width plus left margin,
     * with centre and right tabs moved further left by half or all of the phrase's extra width
     * over the tab. Position 2880, width 720 and margin 1440 give 3600 for a left tab; a 2050 twip
     * phrase with a right tab gives 3600 - 1330 = 2270.
     */
    private float tabPosition(ElementTab tab, Phrase p, int ta, ElementSection section) {
        if (ta == 0)
            return tab.getPosition() - tab.getWidth() + section.getMarginLeft().getValue();

        else if (ta == 1)
            return new Float(tab.getPosition() - tab.getWidth() + section.getMarginLeft().getValue() -
                    (.5 * (phraseWidth(p) - tab.getWidth())));
        else if (ta == 2)
            return new Float(tab.getPosition() - tab.getWidth() + section.getMarginLeft().getValue() -
                    (phraseWidth(p) - tab.getWidth()));
        else return 0.0F;
    }

    /**
     * Returns the last text element's y in twips from the page top, both inside a table and
     * outside.
     */
    private float textYPos(ElementLine endRow, ElementText lastText, ElementPara para) {
        float textY = 0f;
        if (pdfBuilder.isInTable() == true) {
            textY = lastText.getYPos();
        } else {
            textY = lastText.getYPos();
        }

        return textY;
    }

    /**
     * The font slot is chosen by the character's charset value; an IOException is printed and a
     * default Font used so the line still draws.
     */
    private Font resolveFont(ElementChar ec) {
        Font p = null;
        // An IOException is printed and a default font is returned in its place.
        try {
            p = buildFont(ec.getFont(ec.getCharset().getValue()).getValue(), ec, true);
        } catch (IOException e) {
            System.out.println(e.toString());
            p = new Font();
        }
        return p;
    }

    /**
     * Each call to resolveFont builds a new Font, so the colour set here stays with this one
     * chunk.
     */
    private void applyForeColor(ElementChar ec, Font p) {
        p.setColor(toAwtColor(ec.getForeColor().getValue()));
    }

    /**
     * Places the phrase in a one-line ColumnText box: edges from computeLeftEdge and
     * computeRightEdge, top at the text y flipped against the paper height, and bottom one line
     * lower, with endRow's ascent + descent + leading as the line. Paper 15840, text y 1440 and a
     * 300 twip line give top 14400 and bottom 14100 twips, which are 720 and 705 points; the
     * phrase is then scaled to the box and written by flush.
     */
    private void layoutParagraph(ElementSection section, ElementPara para, ElementLine endRow,
                                 ElementTab tab, int columnIndex, int saveInnerColumnIndex,
                                 boolean isFirstLine, boolean isLastLine, boolean ignoreIndents,
                                 Phrase p, ElementText lastText, ElementText firstText,
                                 int colWidth, int rd, boolean firstTabLeft) throws DocumentException {

        float textY;

        if (endRow == null) // only tabs on the line
            endRow = para;
        if (lastText == null) // empty line, no tabs or text
            return;

        int al = resolveAlignment(para, isFirstLine, isLastLine, ignoreIndents, rd);
        float leftEdge = computeLeftEdge(section, para, tab, colWidth, lastText, firstText,
                ignoreIndents, columnIndex, al, rd, p, firstTabLeft);
        float rightEdge = computeRightEdge(section, para, endRow, colWidth, ignoreIndents,
                columnIndex, saveInnerColumnIndex, al, leftEdge, p, rd);

        textY = textYPos(endRow, lastText, para);
        float th = endRow.getAscent() + endRow.getDescent() + endRow.getLeading();
        float bottomEdge = section.getPaperHeight().getValue() - textY - th;
        float topEdge = section.getPaperHeight().getValue() - textY;

        columnText.setAlignment(al);
        columnText.setLeading(para.getLeading() / 20f);
        columnText.setSimpleColumn(leftEdge / 20f,
                bottomEdge / 20f,
                rightEdge / 20f,
                topEdge / 20f);

        Phrase scaledP = scaleToFit(p, (rightEdge - leftEdge)); // supports tabs on line
        columnText.addText(scaledP);
        flush(section);
    }

    private int resolveRunDirection(ElementPara para) {
        int rd;
        if (!para.getLtr().getValue())
            rd = PdfWriter.RUN_DIRECTION_RTL;
        else
            rd = PdfWriter.RUN_DIRECTION_LTR;
        return rd;
    }

    /**
     * Calls go() until the returned status reports no text left; starting from status 0 lets the
     * first call through. After each call the Y line is reset to the paper height before any
     * remaining text is written.
     */
    private void flush(ElementSection section) throws DocumentException {
        int z = 0;
        while (true) {
            if (!ColumnText.hasMoreText(z))
                break;
            z = columnText.go();
            columnText.setYLine(section.getPaperHeight().getValue());
        }
    }

    private Color toAwtColor(RgbColor c) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * All caps and small caps both turn the whole text to upper case.
     */
    private String applyCaps(String txt, ElementChar ec) {
        if (ec.getAllCaps().getValue())
            txt = txt.toUpperCase();
        if (ec.getSmallCaps().getValue())
            txt = txt.toUpperCase();
        return txt;
    }

    /**
     * Dot, underscore and hyphen leaders repeat that character across the tab; any other leader
     * fills with spaces, repeated for right-to-left lines and a single stretched space otherwise.
     */
    private Chunk leaderChunk(ElementTab tab, Font f) {
        if (tab.getLeader() == '.')
            return repeatChunk(tab, f, ".");
        else if (tab.getLeader() == '_')
            return repeatChunk(tab, f, "_");
        else if (tab.getLeader() == '-')
            return repeatChunk(tab, f, "-");
        else {
            if (columnText.getRunDirection() == PdfWriter.RUN_DIRECTION_RTL)
                return repeatChunk(tab, f, " ");
            else
                return spaceChunk(tab, f, " ");
        }
    }


    // one chunk scaled horizontally to the tab width
    private Chunk spaceChunk(ElementTab tab, Font f, String spaceStr) {
        // The horizontal scaling is tab width minus 20 divided by the space width in twips; a 720
        // twip tab and a 60 twip space give 700 / 60, about 11.7.
        Chunk c = new Chunk(spaceStr, f);
        float tabWidthSpace = tab.getWidth() - 20;
        c.setHorizontalScaling(tabWidthSpace / (c.getWidthPoint() * 20));
        return c;
    }

    // the string repeated to fill the tab width
    private Chunk repeatChunk(ElementTab tab, Font f, String str) {
        // Emits one copy fewer than tab width over string width rounded up: 720 twips over a 50
        // twip dot is 14.4, giving 14 dots, and a ratio of 1 or less gives an empty chunk.
        Chunk repeat = new Chunk(str, f);
        float times = tab.getWidth() / (repeat.getWidthPoint() * 20);

        int index = 1;
        String buf = "";
        while (index < times) {
            index++;
            buf = buf + str;
        }

        Chunk r = new Chunk(buf, f);
        return r;
    }

    /**
     * Applies link, text rise, simulated italic and bold, backgrounds, strike-through and
     * underline to the chunk and wraps it in a Phrase; a words-only underline returns a phrase of
     * several chunks instead.
     */
    private Phrase decorate(ElementChar ec, ElementPara para, Chunk chunk, ElementLine endRow,
                            ElementLink link, int yPos) {
        if (link != null) {
            PdfAction action;
            // Link type 0 becomes an external URL action; any other type jumps to a named
            // destination in this document, such as those addBookmark registers.
            if (link.getLinkType() == 0)
                action = new PdfAction(link.getUrl().trim());
            else
                action = PdfAction.gotoLocalPage(link.getUrl().trim(), false);
            chunk.setAction(action);
        }
        // Rises are stored in half points and halved into points, downward for subscript; if both
        // are set, the superscript rise is the one kept.
        if (ec.getSubscript().getValue())
            chunk.setTextRise(ec.getSubHalfPoints().getValue() / 2 * -1);
        if (ec.getSuperscript().getValue())
            chunk.setTextRise(ec.getSuperHalfPoints().getValue() / 2);
        // Italic and bold are also simulated on top of the chosen font, as a 12 degree skew and as
        // fill-plus-stroke rendering.
        if (ec.getItalic(ec.getCharset3()).getValue())
            chunk.setSkew(0, 12);
        if (ec.getBold(ec.getCharset3()).getValue())
            chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE, 0, null);
        // A paragraph background in use is painted behind the chunk unless it is WHITE; a
        // non-white character background then replaces it.
        if ((para.getProps().getBackground().getColor() != RgbColor.WHITE) &&
                (para.getProps().getBackground().getColor().isUseColor()))
            chunk.setBackground(toAwtColor(para.getProps().getBackground().getColor()), 0, 0, 0, 1);
        if (!ec.getBackColor().getValue().equals(RgbColor.WHITE))
            chunk.setBackground(toAwtColor(ec.getBackColor().getValue()), 0, 0, 0, 1);

        if (ec.getStrikeThrough().getValue() != 0) {
            float r = 0f; // baseline increase
            float wi = 0f;
            float spacer = .75f;
            float off = 0;
            float off2;
            float lineAscent = (float) endRow.getAscent() / 3.83f;
            switch (ec.getStrikeThrough().getValue()) {
                case 1: // single
                    off = r + wi;
                    chunk.setUnderline(toAwtColor(ec.getForeColor().getValue()), spacer, off, lineAscent / 20, off, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 2: // double
                    off = r + wi;
                    off2 = lineAscent - 11;
                    chunk.setUnderline(toAwtColor(ec.getForeColor().getValue()), spacer, off, off2 / 20, off, PdfContentByte.LINE_CAP_BUTT);
                    off2 = lineAscent + 9;
                    chunk.setUnderline(toAwtColor(ec.getForeColor().getValue()), spacer, off, off2 / 20, off, PdfContentByte.LINE_CAP_BUTT);
                    break;
            }
        }

        if (ec.getUnderline().getValue() != 0) {
            // The under colour is used when set, otherwise the text colour. Thicknesses are twips
            // over 20: single is 0.85 points at 1 point below the baseline, double is two 0.45
            // point lines at 2 points below and on the baseline, and thick is 1.85 points.
            RgbColor uc = ec.getUnderColor().isSet() ? ec.getUnderColor().getValue() : ec.getForeColor().getValue();
            float off = 0;
            float widen = 37;
            float spacer = 9;
            float underbelly = 17;
            switch (ec.getUnderline().getValue()) {
                case 1: // single
                    chunk.setUnderline(toAwtColor(uc), underbelly / 20, off, -1, off, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 2: // double
                    chunk.setUnderline(toAwtColor(uc), spacer / 20, off, -2, off, PdfContentByte.LINE_CAP_BUTT);
                    chunk.setUnderline(toAwtColor(uc), spacer / 20, off, 0, off, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 3: // words only
                    return underlineWords(chunk, underbelly, off, uc);
                case 4: // thick
                    chunk.setUnderline(toAwtColor(uc), widen / 20, off, -1, off, PdfContentByte.LINE_CAP_BUTT);
                    break;
            }
        }

        return new Phrase(chunk);
    }

    /**
     * Splits the chunk text at spaces so only words are underlined. Spaces gather in spacers and
     * are added plain before the next word, and a word leaves its following space in txt for the
     * next pass to move into spacers. "ab cd" yields an empty plain chunk, underlined "ab", plain
     * " " and underlined "cd".
     */
    private Phrase underlineWords(Chunk chunk, float thickness, float baseline, RgbColor color) {
        Phrase underlineWords = new Phrase();
        String txt = chunk.getContent();
        String spacers = "";

        int space = 0;
        while (space != -1) {
            space = txt.indexOf(' ');
            if (space != -1) {
                if (space == 0) {
                    spacers += txt.substring(0, (space + 1));
                    txt = txt.substring(space + 1);
                } else {
                    underlineWords.add(new Chunk(spacers, chunk.getFont()));
                    spacers = "";
                    Chunk w = new Chunk(txt.substring(0, space), chunk.getFont());
                    w.setUnderline(toAwtColor(color), thickness / 20, baseline, -1, baseline, PdfContentByte.LINE_CAP_BUTT);
                    underlineWords.add(w);
                    txt = txt.substring(space);
                }
            }
        }

        if (txt.length() > 0) {
            if (spacers.length() > 0) underlineWords.add(new Chunk(spacers, chunk.getFont()));
            Chunk t = new Chunk(txt, chunk.getFont());
            t.setUnderline(toAwtColor(color), thickness / 20, baseline, -1, baseline, PdfContentByte.LINE_CAP_BUTT);
            underlineWords.add(t);
        }


        return underlineWords;
    }

    // iText alignment codes: 0 left, 1 center, 2 right, 3 justified, 8 justified all
    private int resolveAlignment(ElementPara para, boolean isFirstLine, boolean isLastLine,
                                 boolean ignoreIndents, int rd) {
        // Converts the paragraph's alignment letter to an iText alignment code; ignored indents
        // force left. On right-to-left lines 'l' and 'r' are swapped before the usual mapping, and
        // an unknown letter gives left.
        if (ignoreIndents)
            return 0;

        char al = para.getProps().getAlignment().getValue();
        if (rd == PdfWriter.RUN_DIRECTION_RTL) {
            if (al == 'l')
                return 2;
            else if (al == 'r')
                return 0; // center is center, nothing to flip
        }

        if (al == 'l')
            return 0;
        else if (al == 'c')
            return 1;
        else if (al == 'r')
            return 2;
        else if (al == 'j') {
            // A very large space-to-character ratio puts nearly all justification spacing between
            // words rather than between letters.
            columnText.setSpaceCharRatio(10000000.0F);
            // The last line gets plain justify (3) and every other line gets justify-all (8).
            // A one-line paragraph counts as last and so gets 3.
            if (isLastLine)
                return 3;
            else if (isFirstLine)
                return 8;
            else
                return 8;
        }

        return 0;
    }

    /**
     * Maps the tab's alignment letter to 0 left, 1 centre or 2 right; every other letter counts as
     * left.
     */
    private int tabAlignmentCode(ElementTab tab) {
        char al = tab.getAlignment();
        if (al == 'l')
            return 0;
        else if (al == 'c')
            return 1;
        else if (al == 'r')
            return 2;
        else
            return 0;
    }

    // graphics operations

    public void setLineWidth(int lineWidth) {
        // The value goes straight to iText as points, unlike the twip values used by most other
        // methods.
        directContent.setLineWidth(lineWidth);
    }

    public void setFillColor(int red, int green, int blue) {
        directContent.setRGBColorFill(red, green, blue);
    }

    public void setStrokeColor(int red, int green, int blue) {
        directContent.setRGBColorStroke(red, green, blue);
    }

    public void addRectangle(float x, float y, float width, float height) {
        directContent.rectangle(x, y, width, height);
    }

    public void fillStroke() {
        directContent.fillStroke();
    }

    /**
     * Registers a named destination at the mark's position for every mark, at zoom 0 in the XYZ
     * form. Only marks whose name starts with "_Toc", and only when outlineNumber indexes into
     * outline, also get an outline entry under the root titled outline[outlineNumber].
     */
    public void addBookmark(ElementMark mark, int xpos, int ypos, int outlineNumber, String[] outline) {
        PdfDestination ddd = new PdfDestination(PdfDestination.XYZ, xpos / 20f, (pageHeight - ypos) / 20f, 0);
        directContent.localDestination(mark.getName(), ddd);

        if (mark.getName().startsWith("_Toc") == false)
            return;

        if (outlineNumber >= outline.length)
            return;

        new PdfOutline(directContent.getRootOutline(), ddd, outline[outlineNumber++]);
    }


    /**
     * Converts the stored image data to an accepted format at xRes in both directions and at
     * display size, loads it into iText, scales it to the display size in points and places its
     * top left corner at the picture's twip position. A link adds a clickable area over the whole
     * image, and BadElementException or DocumentException becomes an IOException.
     */
    public void addPicture(ElementPict pict, int xRes, DocumentBody bodyParam, ElementLink link) throws IOException {
        Image pim;

        try {
            FullImage toBmp = ImageHandler.bitmapToBitmap(bodyParam.getHeader().getImage(pict.getImageIndex()).getData(),
                    pict.getBitmapType(), primaryImageTypes, xRes, xRes, pict.getDisplayWidth(), pict.getDisplayHeight());
            // format 6 output not starting with -41 is converted again without format 6
            if (toBmp.getFormat() == 6 && toBmp.getData()[0] != -41) {
                toBmp = ImageHandler.bitmapToBitmap(bodyParam.getHeader().getImage(pict.getImageIndex()).getData(),
                        pict.getBitmapType(), fallbackImageTypes, xRes, xRes, pict.getDisplayWidth(), pict.getDisplayHeight());
            }

            pim = com.lowagie.text.Image.getInstance(toBmp.getData());
        } catch (BadElementException e) {
            throw new IOException(e.getMessage());
        }

        pim.scaleAbsolute(pict.getDisplayWidth() / 20f, pict.getDisplayHeight() / 20f);

        // This local height is in points and shadows the twip field of the same name.
        float pageHeight = document.getPageSize().getHeight();
        // The absolute position is the lower left corner, so the scaled height is subtracted after
        // flipping y.
        pim.setAbsolutePosition(pict.getXPos() / 20f, pageHeight - (pict.getYPos() / 20f) - pim.getScaledHeight());

        if (link != null) {
            PdfAction action;

            if (link.getLinkType() == 0) {
                action = new PdfAction(link.getUrl());
            } else {
                DebugTrap.check();
                action = PdfAction.gotoLocalPage(link.getUrl(), false);
            }
            directContent.setAction(action, (float) pim.getAbsoluteX(), (float) pim.getAbsoluteY(),
                    (float) pim.getAbsoluteX() + pim.getScaledWidth(),
                    (float) pim.getAbsoluteY() + pim.getScaledHeight());
        }

        try {
            directContent.addImage(pim);
        } catch (DocumentException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Imports each page of the source PDF, counting from 1, onto its own output page. Sizes are
     * compared in twips with the section paper, and a mismatch changes the document page size,
     * which is restored to the section size afterwards. New pages are started between imports but
     * not after the last one.
     */
    public void addPdfPages(ElementPdf pdfObject, ElementSection section, boolean needPageBeforeImport) throws IOException, FormatException {
        boolean sizeChanged = false;

        for (int i = 1; i <= pdfObject.getNumPages(); i++) {
            PdfImportedPage page = writer.getImportedPage(pdfObject.getReader().pdfReader, i);
            // rounded to twips
            int pageWidth = (int) ((page.getWidth() * 20) + .5), pageHeight = (int) ((page.getHeight() * 20) + .5);

            // rotate w & h
            int rotation = pdfObject.getReader().pdfReader.getPageRotation(i);
            // A quarter-turn rotation swaps width and height, so a 612 by 792 point page rotated
            // 90 degrees is compared as 15840 by 12240 twips.
            boolean showRotated = (rotation == 90) || (rotation == 270);
            if (showRotated) {
                int temp = pageWidth;
                pageWidth = pageHeight;
                pageHeight = temp;
            }

            if ((section.getPaperWidth().getValue() != pageWidth)
                    || (section.getPaperHeight().getValue() != pageHeight)) {
                sizeChanged = true;
                // The new size takes effect on the next page iText starts.
                document.setPageSize(new Rectangle(pageWidth / 20f, pageHeight / 20f));
            }
            // The flag is cleared so only the first imported page starts a page beforehand.
            if (needPageBeforeImport) {
                pdfBuilder.newPage(false);
                needPageBeforeImport = false;
            }

            if (rotation == 270) {
                // The matrix maps (x, y) to (w - y, x), turning the page a quarter turn the other
                // way to fit the swapped size.
                directContent.addTemplate(page, 0, 1, -1, 0, pageWidth / 20f, 0);
            } else if (showRotated) {
                // The matrix maps (x, y) to (y, h - x), turning the page a quarter turn to fit the
                // swapped size.
                directContent.addTemplate(page, 0, -1, 1, 0, 0, pageHeight / 20f);
            } else
                directContent.addTemplate(page, 0, 0);


            if (i != pdfObject.getNumPages()) {
                pdfBuilder.newPage(false);
            }
        }

        //restore PDF size
        if (sizeChanged)
            document.setPageSize(new Rectangle(section.getPaperWidth().getValue() / 20f, section.getPaperHeight().getValue() / 20f));
    }

    public void handleText(ElementText txt) {
    }


    /**
     * Converts the box to points with y flipped. A filled background is painted and stroked in the
     * same colour at zero width so its edges are covered, and a valid border is then stroked as a
     * closed path around the same rectangle.
     */
    public void handleTextbox(ElementTextbox tbox) throws IOException {

        float left = tbox.getXPos() / 20f;
        float right = (tbox.getXPos() + tbox.getDisplayWidth()) / 20f;
        float top = (pageHeight - tbox.getYPos()) / 20f;
        float bottom = (pageHeight - (tbox.getYPos() + tbox.getDisplayHeight())) / 20f;

        if (tbox.getBackground().isFilled()) {
            RgbColor bc = tbox.getBackground().getColor();
            directContent.setLineWidth(0f);
            directContent.setRGBColorFill(bc.getRed(), bc.getGreen(), bc.getBlue());
            directContent.setRGBColorStroke(bc.getRed(), bc.getGreen(), bc.getBlue());
            directContent.rectangle(left, bottom, right - left, top - bottom);
            directContent.fillStroke();
        }

        if (tbox.getBorder().isLegit()) {
            directContent.setLineWidth(tbox.getBorder().getWidth() / 20f);
            directContent.setRGBColorStroke(tbox.getBorder().getColor().getRed(), tbox.getBorder().getColor().getGreen(), tbox.getBorder().getColor().getBlue());
            directContent.moveTo(left, top);
            directContent.lineTo(right, top);
            directContent.lineTo(right, bottom);
            directContent.lineTo(left, bottom);
            directContent.closePath();
            directContent.stroke();
        }
    }


    /**
     * Completes the PDF output; the caller's stream stays open because of setCloseStream(false).
     */
    public void close() {
        document.close();
    }

    /**
     * When enabled, writes a single space at the page origin using font table entry 3 at 12
     * points; font errors from buildFont propagate as IOException.
     */
    public void drawSpacer(boolean enableSpacer, DocumentBody bodyParam, ElementChar ec) throws IOException {
        if (!enableSpacer) return;

        directContent.beginText();

        BaseFont bf = buildFont(bodyParam.getHeader().getFontTable().getFont(3).getValue(), ec, true).getBaseFont();

        directContent.setFontAndSize(bf, 12);
        directContent.showTextAligned(PdfContentByte.ALIGN_LEFT, " ", 0, 0, 0);

        directContent.endText();
    }

    public void newPage() {
        document.newPage();
    }

    /**
     * Draws each iText Image in list order at its own absolute position, then empties the caller's
     * list; on a DocumentException the earlier images are already drawn and the list is not
     * cleared.
     */
    public void addImages(ArrayList imageList) throws IOException {
        try {
            ListIterator listIter = imageList.listIterator();
            Image ima;
            while (listIter.hasNext()) {
                ima = (Image) listIter.next();
                directContent.addImage(ima);
            }
            imageList.clear();
        } catch (DocumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns the bullet text's width in twips at the character's displayed size from slot 0, so a
     * 5 point wide bullet gives 100; an IOException from font building is printed and 0 returned.
     */
    public int measureBullet(ElementChar ec, ElementPara para) {
        int xPos = 0;
        try {
            Font f = buildFont(ec.getFont(3).getValue(), ec, true);
            BaseFont bf = f.getBaseFont();
            xPos = ((int) (bf.getWidthPoint(para.getBullet(), ec.getDisplayedFontSize(0) / 2f) * 20f));
        } catch (IOException e) {
            System.out.println(e.toString());
        }

        return xPos;
    }

    /**
     * Builds border outlines from twip segments using as few PDF paths as it can: consecutive
     * segments with the same width, dash and colour share one path, and segments continuing along
     * the same vertical or horizontal line merge into one lineTo. Call moveStart, then addSegment
     * for each side, then end.
     */
    public static class IterateBorder {
        /**
         * The -1 values force the first visible addSegment to set width and dash on the canvas.
         */
        private int strokeWidth = -1;
        private int strokeDash = -1;
        private int strokeGap = -1;
        private RgbColor color = null;
        /**
         * True until the current path has received its moveTo.
         */
        private boolean needFirstMoveTo;
        private int startX = 0;
        private int startY = 0;
        private int endX = 0;
        private int endY = 0;
        private int lastAxis = 0;
        /**
         * Pending end point not yet emitted as a lineTo, so a collinear next segment can extend
         * it; -1 means none is pending.
         */
        private int peekX = -1;
        private int peekY = -1;
        private PdfContentByte pcb;
        private int pageHeight;

        public IterateBorder(PdfContentByte pcb, int pageHeight) {
            this.pcb = pcb;
            this.pageHeight = pageHeight;
        }

        /**
         * Sets both the path start and the current point; drawing begins with the next visible
         * segment.
         */
        public void moveStart(int x, int y) {
            endX = startX = x;
            endY = startY = y;
            needFirstMoveTo = true;
        }

        /**
         * Emits the pending point and strokes the path if one was started, then resets so the next
         * segment opens a new path.
         */
        private void flushLines() {
            if (!needFirstMoveTo) {
                if (peekX != -1)
                    pcb.lineTo(peekX / 20f, (pageHeight - peekY) / 20f);
                pcb.stroke();
            }
            needFirstMoveTo = true;
            peekX = peekY = -1;
            lastAxis = 0;
        }

        // 0 = not an axis, 1 = same x (up and down), 2 = same y (side to side)
        private int testAxis(float newX, float newY) {
            // x is tested first, so a zero-length segment reports axis 1.
            if (endX == newX)
                return 1;
            else if (endY == newY)
                return 2;

            return 0;
        }

        public void addSegment(Border b, int x2, int y2) {
            // An absent, type 0 or zero-width border breaks the path: pending lines are stroked
            // and the start moves to this segment's end without drawing.
            if ((b == null) || (b.getType() == 0) || (b.getEffectiveWidth() == 0)) {
                flushLines();
                endX = startX = x2;
                endY = startY = y2;
                return;
            }

            // 32000 = solid line
            int dashLen = 32000;
            int gap = 0;
            // Types 9, 10 and 11 are dash patterns scaled by the border width; width 20 with type
            // 10 gives an 80 twip dash and a 20 twip gap, which are 4 and 1 points.
            switch (b.getType()) {
                case 9:
                    dashLen = gap = b.getEffectiveWidth();
                    break;
                case 10:
                    dashLen = b.getEffectiveWidth() * 4;
                    gap = b.getEffectiveWidth();
                    break;
                case 11:
                    dashLen = gap = b.getEffectiveWidth() * 4;
                    break;
                }

            // if the stroke changes, draw the previous, then start the next one
            if (!needFirstMoveTo) {
                // One stroke has one style, so any change of width, dash, gap or colour strokes
                // the current path, and the new path starts where the old one ended.
                if (((b.getEffectiveWidth() != strokeWidth) ||
                        (gap != strokeGap) ||
                        (dashLen != strokeDash)) ||
                        ((color == null) || (!b.getColor().equals(color)))) {
                    flushLines();
                    startX = endX;
                    startY = endY;
                }
            }

            if (b.getEffectiveWidth() != strokeWidth) {
                strokeWidth = b.getEffectiveWidth();
                pcb.setLineWidth(strokeWidth / 20f);
            }
            if ((gap != strokeGap) || (dashLen != strokeDash)) {
                strokeDash = dashLen;
                strokeGap = gap;
                if (strokeDash == 32000)
                    pcb.setLineDash(0);
                else
                    pcb.setLineDash(strokeDash / 20.0f, strokeGap / 20.0f, 0);
            }
            if ((color == null) || (!color.equals(b.getColor()))) {
                color = b.getColor();
                if (color == null)
                    pcb.setRGBColorStroke(0, 0, 0);
                else
                    pcb.setRGBColorStroke(color.getRed(), color.getGreen(), color.getBlue());
            }

            if (needFirstMoveTo) {
                pcb.moveTo(startX / 20f, (pageHeight - startY) / 20f);
                needFirstMoveTo = false;
            }

            int ta = testAxis(x2, y2);

            // For example going from (100,100) to (500,100) and then to (900,100) leaves a single
            // pending point at 900, later emitted as one line.
            if (ta != 0) {
                if (peekX == -1) {
                    endX = peekX = x2;
                    endY = peekY = y2;
                    lastAxis = ta;
                    return;
                }

                // if we are still going the same direction and same axis, just update ending location
                if (((peekX == x2) && (lastAxis == 1) && (ta == 1)) ||
                        ((peekY == y2) && (lastAxis == 2) && (ta == 2))) {
                    endX = peekX = x2;
                    endY = peekY = y2;
                    return;
                }
            }

            // not the same axis anymore...
            if (peekX != -1) {
                pcb.lineTo(peekX / 20f, (pageHeight - peekY) / 20f);
            }
            // After a turn the pending corner has just been emitted and this segment's end becomes
            // the new pending point; a diagonal segment is drawn at once and clears the pending
            // point.
            if (ta != 0) {
                endX = peekX = x2;
                endY = peekY = y2;
                lastAxis = ta;
            } else {
                DebugTrap.check();
                pcb.lineTo(x2 / 20f, (pageHeight - y2) / 20f);
                endX = x2;
                endY = y2;
                peekX = peekY = -1;
                lastAxis = 0;
            }
        }

        /**
         * A pending point equal to the path start closes the path instead of drawing to it, giving
         * a joined corner; the stroke then draws everything, and nothing happens when no path was
         * started.
         */
        public void end() {
            if (!needFirstMoveTo) {
                if (peekX != -1) {
                    if ((peekX != startX) || (peekY != startY))
                        pcb.lineTo(peekX / 20f, (pageHeight - peekY) / 20f);
                    else
                        pcb.closePath();
                }
                pcb.stroke();
            }
        }
    }


}
