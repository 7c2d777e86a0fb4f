package net.evsavo.env.iText;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfLayer;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.ColorDecoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.format.pdf.FontMapper;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Interfaces the report document to iText.
 *
 */
public class ITextDocumentWrapper extends FontMapper {

    /**
     * The document we are writing to.
     */
    private Document document = null;
    /**
     * The content for our document.
     */
    private PdfContentByte content = null;

    /**
     * The content for our document underneath everything.
     */
    private PdfContentByte contentUnder = null;
    /**
     * The pdf writer associated with our document.
     */
    private PdfWriter writer = null;

    /**
     * The report builder that starts new pages when PDF pages are imported.
     */
    private AbstractReportBuilder pageIndex;

    /**
     * A cache of images we have loaded. The same picture might be used multiple times in a report, no reason to load 'm
     * multiple times.
     */
    private Map imageCache = new HashMap();

    /**
     * Our logging category.
     */
    private static Logger log = Logger.getLogger(ITextDocumentWrapper.class);

    /**
     * The formats we prefer to use (in this order) when converting an PICT image to a format that JVMs/iText can
     * handle.
     */
    static final private int primaryFormats[] = {1, 4, 5, 2, 3, 6};

    /**
     * The formats to retry with (in this order) when the first conversion produced format 6 data that does not start
     * with the byte 0xD7.
     */
    static final private int secondaryFormats[] = {1, 4, 5, 2, 3};

    /**
     * Construct a wrapper around iText for doing PDF's.
     *
     * @param document           The report we are generating this document for.
     * @param os                 The stream to write the pdf document to.
     * @param api                The API for pdf context.
     * @param transparencyBlend  true to use RGB transparency blending.
     * @throws IOException
     */
    public ITextDocumentWrapper(net.evsavo.document.Document document, OutputStream os, ProcessPdfAPI api, boolean transparencyBlend) throws IOException {
        try {
            // No compression if unspecified or 0. Compression otherwise.
            com.lowagie.text.Document.compress = (api.getCompressionLevel() != 0);
            // set up the output stream and document
            Rectangle pgSize = new Rectangle(0, 0, document.getHeader().getSection().getPaperWidth().getValue() / 20.0F,
                    document.getHeader().getSection().getPaperHeight().getValue() / 20.0F);
            if (document.getHeader().getBackground().isSet())
                pgSize.setBackgroundColor(document.getHeader().getBackground().getColorBackground().getJavaColor());
            this.document = new Document(pgSize, document.getHeader().getSection().getMarginLeft().getValue() / 20.0F,
                    document.getHeader().getSection().getMarginRight().getValue() / 20.0F,
                    document.getHeader().getSection().getMarginTop().getValue() / 20.0F,
                    document.getHeader().getSection().getMarginBottom().getValue() / 20.0F);
            // The writer must exist before the conformance, metadata and encryption settings.
            // These are applied before document.open(), because iText writes them when the
            // document opens.
            writer = PdfWriter.getInstance(this.document, new BufferedOutputStream(os));
            mapFonts = api.isPdfA();
            if (mapFonts)
                writer.setPDFXConformance(4);
            // The caller owns os, so closing the document leaves it open.
            writer.setCloseStream(false);
            writer.setRgbTransparencyBlending(transparencyBlend);
            setAuthorInfo();

            setMetadata(api);

            applySecurity(api);
            if (mapFonts)
                writer.createXmpMetadata();

            this.document.open();
            if (mapFonts) {
                LoadStream profile = loadProfile();
                DebugTrace.trace();
                // The sRGB profile is attached as the output intent only for PDF/A, after the
                // document is open.
                writer.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1", ColorDecoder.readIccProfile(profile.getStream()));
            }

            content = writer.getDirectContent();
            contentUnder = writer.getDirectContentUnder();

            regionalMapping = api.getFontLevel();
            // PDF/A overrides the API font level and forces level 2.
            if (api.isPdfA())
                regionalMapping = 2;
            super.document = document;
        } catch (DocumentException de) {
            throw new IOException("iTextDocumentWrapper constructor", de);
        }
    }

    /**
     * Apply iText security parameters, as set by the user.
     *
     * @param api the user API info.
     * @throws DocumentException
     */
    private void applySecurity(ProcessPdfAPI api) throws DocumentException {
        // Encryption is skipped only when both passwords are empty and all eight permission bits
        // (255) are set. Otherwise each set bit of the low byte grants the matching permission,
        // and a clear bit denies it.
        if (api.getOwnerPassword().length() <= 0 && api.getUserPassword().length() <= 0 && api.getSecurity() == 255)
            return;

        // see iText api for PdfWriter for definitions
        int secFlags = 0;
        if ((api.getSecurity() & 0x01) != 0)
            secFlags |= PdfWriter.ALLOW_ASSEMBLY;
        if ((api.getSecurity() & 0x02) != 0)
            secFlags |= PdfWriter.ALLOW_COPY;
        if ((api.getSecurity() & 0x04) != 0)
            secFlags |= PdfWriter.ALLOW_DEGRADED_PRINTING;
        if ((api.getSecurity() & 0x08) != 0)
            secFlags |= PdfWriter.ALLOW_FILL_IN;
        if ((api.getSecurity() & 0x10) != 0)
            secFlags |= PdfWriter.ALLOW_MODIFY_ANNOTATIONS;
        if ((api.getSecurity() & 0x20) != 0)
            secFlags |= PdfWriter.ALLOW_MODIFY_CONTENTS;
        if ((api.getSecurity() & 0x40) != 0)
            secFlags |= PdfWriter.ALLOW_PRINTING;
        if ((api.getSecurity() & 0x80) != 0)
            secFlags |= PdfWriter.ALLOW_SCREENREADERS;
        // Any key length other than 128 gives 40-bit encryption.
        writer.setEncryption(api.getUserPassword().getBytes(), api.getOwnerPassword().getBytes(), secFlags, api
                .getKeyLength() == 128 ? PdfWriter.STANDARD_ENCRYPTION_128
                : PdfWriter.STANDARD_ENCRYPTION_40);

    }

    /**
     * Set the metadata for this document. Defaults if spedcifed.
     *
     * @param api
     */
    private void setMetadata(ProcessPdfAPI api) {
        if (api.getTitle().length() > 0)
            document.addTitle(api.getTitle());
        if (api.getSubject().length() > 0)
            document.addSubject(api.getSubject());
        if (api.getKeywords().length() > 0)
            document.addKeywords(api.getKeywords());
    }

    /**
     * Set the Author info based on config file.
     */
    private void setAuthorInfo() {
        String propEmbed = EvsavoReports.getProperty("report.embed.info");
        // With no property set, the author names the product and version, and a custom header
        // records the JVM and OS. A value of "off" adds no author; any other value becomes the
        // author.
        if (propEmbed == null) {
            document.addAuthor("Example Suite " + ProcessReport.getVersion() + (SystemWrapper.isJSharp() ? " (.net)" : " (java)") + " www.suite.example");
            document.addHeader("EvsavoReports.system", "jvm: " + System.getProperty("java.specification.version") + ", OS: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
        } else if (!propEmbed.equals("off"))
            document.addAuthor(propEmbed);
    }

    private LoadStream loadProfile() throws IOException {
        return SystemWrapper.loadResource("sRGB.profile", SystemWrapper.ALL);
    }

    /**
     * Set the report builder formatter.
     *
     * @param formatter the formatter.
     */
    public void setFormatter(AbstractReportBuilder formatter) {
        // The formatter is kept for starting new pages when PDF pages are imported.
        this.pageIndex = formatter;
    }

    /**
     * Get the page height for the current page.
     *
     * @return the page height, in twips.
     */
    public int getPageHeight() {
        // Points go back to twips. For example, 792 pt is 15840 twips.
        return (int) (document.getPageSize().getHeight() * 20.0F);
    }

    /**
     * Set the page properties.
     *
     * @param width  (in twips)
     * @param height (in twips)
     */
    public void setPageSize(int width, int height, int marginLeft, int marginRight, int marginTop, int marginBottom,
                            RgbColor backgroundColor) {
        Rectangle pgSize = new Rectangle(width / 20.0F, height / 20.0F);
        if (backgroundColor != null)
            pgSize.setBackgroundColor(backgroundColor.getJavaColor());
        document.setPageSize(pgSize);
        document.setMargins(marginLeft / 20.0F, marginRight / 20.0F,
                marginTop / 20.0F, marginBottom / 20.0F);
    }

    /**
     * Get an acceptable iText BaseFont for the specified font name.
     *
     * @param fontName The name of the font we want. If this does not exist, we will substitute another font.
     * @param attrs    The attributes associated with the fontName. If substitution occurs, an attempt will be made to
     *                 preserve the attributes.
     * @param halfsize The size of the font (in half points).
     * @param embed    true if the font must be embedded, false if it does not need to be embedded. If embedding is
     *                 required, then we fail if the font is not in a recognized font source the JVM can find.
     * @param asian    true if we will need Asian character support.
     * @throws IOException if we get remote file exception
     * @returns an acceptable font.
     */
    public SpecificFont getFont2(String fontName, ElementChar attrs, float halfsize, boolean embed, boolean asian)
            throws IOException, OutputLimitationException {
        String basePath = "";
        try {

            // The lookup tries the mapped name first, then the raw name. If both miss, it uses
            // plain attributes and stores the mapped name on them.
            FontAttributes fnt = super.document.getHeader().getFont(FontLoader.resolveAlias(fontName));
            if (fnt == null) {
                fnt = super.document.getHeader().getFont(fontName);
                if (fnt == null)
                    fnt = new FontAttributes(fontName);
                fnt.setName(FontLoader.resolveAlias(fontName));
            }

            basePath = mapFontName(fnt, attrs);
            String codepage = encodingForCodepage(fnt.getCodepage());
            int style = 0;
            if (attrs.isBold())
                style |= Font.BOLD;
            if (attrs.isItalic())
                style |= Font.ITALIC;
            float size = halfsize / 2f;

            // At level 0 the font comes straight from its file path and is never embedded.
            if (regionalMapping == 0) {
                BaseFont bf;
                try {
                    bf = BaseFont.createFont(basePath, codepage, false);
                } catch (RuntimeException ex) {
                    log.error(EvsavoReports.getResource("error.itextException", ex.toString()), ex);
                    throw ex;
                }
                if (bf == null) {
                    DebugTrace.trace();
                    String msg = "No BaseFont returned for INTERNAL " + basePath + ", " + codepage;
                    log.error(msg);
                    throw new DocumentException(msg);
                }
                return new SpecificFont(bf, size, style);
            }

            String base = FontAttributes.getBaseName(fnt.getName());
            String fullName = base;
            // This builds the name used for renaming, such as "Verdana,Bold", "Verdana,BoldItalic"
            // or "Verdana,Italic".
            if (attrs.isBold()) {
                fullName += ",Bold";
                if (attrs.isItalic())
                    fullName += "Italic";
            } else if (attrs.isItalic())
                fullName += ",Italic";

            try {
                // if text is asian text, can we get the font as asian text, if that's allowed?
                try {
                    // The Identity-H factory font is tried only for non-Asian text, or at level 2.
                    // It is accepted when it has a BaseFont, or when embedding is not required.
                    if ((asian == false || regionalMapping == 2)
                            && isSupportedEncoding(base)) {
                        Font afont = FontFactory.getFont(base, BaseFont.IDENTITY_H, true, size, style);
                        // only use factory if we get a real font -- font missing throws
                        // a DocumentException when we actually use font and the BaseFont is null.
                        if (afont.getBaseFont() != null || !embed) {
                            applyPostscriptName(fullName, afont);
                            return new SpecificFont(afont);
                        }
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null && ex.getMessage().indexOf("licensing restrictions") != -1)
                        log.warn("FontFactory - licensing restrictions disallow font: " + base + "; Error: " + ex.toString());
                    else
                        log.info("FontFactory - could not load font (using IDENTITY_H): " + base + "; Error: " + ex.toString());
                }

                // The second factory try uses the font's codepage, and embeds only at level 2.
                Font afont = FontFactory.getFont(base, codepage, regionalMapping == 2, size, style);
                DebugTrace.traceIf(afont == null);
                if (afont != null && (afont.getBaseFont() != null || !embed)) {
                    applyPostscriptName(fullName, afont);
                    return new SpecificFont(afont);
                }
            } catch (Exception ex) {
                log.info("FontFactory - could not load font (CP" + codepage + "): " + base + "; Error: " + ex.toString());
            }

            // The last resort loads the font file path directly. PDF/A always embeds; otherwise
            // only level 2 does.
            BaseFont bf = BaseFont.createFont(basePath, codepage, mapFonts ? true : regionalMapping == 2);
            if (bf == null) {
                DebugTrace.trace();
                String msg = "No BaseFont returned for " + basePath + ", " + codepage;
                log.error(msg);
                throw new DocumentException(msg);
            }
            String bftag = base + ", " + codepage;
            // The substitution warning is logged once per font name and codepage pair.
            if (!fontCache.containsKey(bftag)) {
                fontCache.put(bftag, bftag);
                log.warn("font (" + bftag + ") not found, will substitute font (" + basePath + ", " + codepage + ")");
            }
            return new SpecificFont(bf, size, style);

        } catch (DocumentException ex) {
            String msg = EvsavoReports.getResource("error.itextAsian.$", System.getProperty("java.class.path"));
            log.warn(msg);
            // to make damn sure this gets noticed
            synchronized (this.getClass()) {
                System.err.println(msg);
            }
            throw new OutputLimitationException(4, msg, ex);
        } catch (UnsupportedEncodingException ex) {
            String msg = "font: " + fontName + ", substitute: " + basePath + ", error:" + ex.toString();
            log.warn(msg);
            // to make damn sure this gets noticed
            synchronized (this.getClass()) {
                System.err.println(msg);
            }
            throw new OutputLimitationException(4, msg, ex);
        }
    }

    /**
     * If this font has been renamed, apply the rename (giving us a shorter and more unique font name, which keeps
     * styles separate by appending the style name of bold/italic to the font). If the same postscript font is used to
     * apply multiple formattings, we assume (and always assumed?) the fonts are the same.
     *
     * @param fullName  our full name for this font ("Verdana,BoldItalic", for example)
     * @param atiffont  the iText font whose postscript name may be changed
     */
    private void applyPostscriptName(String fullName, com.lowagie.text.Font atiffont) {
        // Nothing changes in layout mode, or when the font has no BaseFont.
        if (explicitMapping || atiffont.getBaseFont() == null)
            return;
        // With direct names, each style gets its own PostScript name, such as "Verdana,Bold". This
        // keeps styled variants apart.
        if (autoMapping) {
            if (!fullName.equals(atiffont.getBaseFont().getPostscriptFontName()))
                atiffont.getBaseFont().setPostscriptFontName(fullName);
            return;
        }
        // Otherwise the name is swapped only when fontNameMap has an entry for it; if not, it
        // stays as it is.
        String intname = (String) explicitFontMap.get(atiffont.getBaseFont().getPostscriptFontName());
        if (intname != null)
            atiffont.getBaseFont().setPostscriptFontName(intname);
    }

    /**
     * Get the content anchor used for putting content on the page.
     */
    public ContentStream getContent() {
        return new ContentStream(content);
    }

    /**
     * Show aligned text.
     *
     * @param x            the x position of the text
     * @param y            the baseline of the text
     * @param font         the font for the text, must be non null
     * @param runDirection the run direction of the text
     * @param rotation     the rotation in degrees of the text
     * @param alignment    the alignment of the text
     */
    public void showText(float x, float y, TextPhrase font, int runDirection, float rotation, int alignment) {
        ColumnText.showTextAligned(content, alignment, font, x, y, rotation, runDirection, 0);
    }

    public void setLinkAction(ChunkWrapper field, ElementLink link) {
        PdfAction action;
        // Link type 1 jumps to a local destination by name. Any other type is opened as a URL. The
        // URL is trimmed first.
        if (link.getLinkType() != 1) {
            action = new PdfAction(link.getUrl().trim());
        } else {
            action = PdfAction.gotoLocalPage(link.getUrl().trim(), false);
        }
        field.setAction(action);
    }

    /**
     * Add a named destination at the given location in the document, and a bookmark for TOC entries.
     *
     * @param elmark     the mark
     * @param xTwips     the x position, in twips
     * @param yTwips     the y position from the top of the page, in twips
     * @param onBookmark the index of the bookmark title
     * @param bookmarks  the bookmark titles
     */
    public void addDestination(ElementMark elmark, int xTwips, int yTwips, int onBookmark, String[] bookmarks) {
        // The y position is flipped to PDF's bottom-up space. For example, on a 15840 twip page, y
        // = 1440 gives (15840 - 1440) / 20 = 720 pt.
        PdfDestination dest = new PdfDestination(PdfDestination.XYZ, xTwips / 20.0F, (getPageHeight() - yTwips) / 20.0F, 0);
        content.localDestination(elmark.getName(), dest);
        // Only marks whose names start with "_Toc" get an outline entry, and only when onBookmark
        // is within the titles array. Otherwise the destination alone is added.
        if (!elmark.getName().startsWith("_Toc"))
            return;
        if (onBookmark >= bookmarks.length)
            return;
        new PdfOutline(content.getRootOutline(), dest, bookmarks[onBookmark]);
    }

    public void addPicture(ElementPict obj, int scale, ElementLink link, int imageAlignment) throws IOException {
        Image image = loadPicture(obj, obj.getImageIndex(), scale);

        if (link != null) {
            PdfAction action;
            if (link.getLinkType() != 1) {
                action = new PdfAction(link.getUrl());
            } else {
                action = PdfAction.gotoLocalPage(link.getUrl(), false);
            }
            // The link rectangle uses the position that loadPicture set on the image, so it must
            // come after that call.
            content.setAction(action, image.getAbsoluteX(), image.getAbsoluteY(),
                    image.getAbsoluteX() + image.getScaledWidth(), image.getAbsoluteY() + image.getScaledHeight());
        }

        try {
            // An alignment of -1 puts the image under all other page content.
            PdfContentByte pcb = imageAlignment == -1 ? contentUnder : content;
            // no high res image: add only the standard one
            if (obj.getHighResImage() == -1) {
                pcb.addImage(image);
                return;
            }
            PdfLayer screenLayer = new PdfLayer("screen", writer);
            screenLayer.setOnPanel(false);
            screenLayer.setPrint("Print", false);
            screenLayer.setView(true);
            pcb.beginLayer(screenLayer);
            pcb.addImage(image);
            pcb.endLayer();

            Image printImage = loadPicture(obj, obj.getHighResImage(), scale);

            PdfLayer printLayer = new PdfLayer("print", writer);
            printLayer.setOnPanel(false);
            printLayer.setPrint("Print", true);
            printLayer.setView(false);
            pcb.beginLayer(printLayer);
            pcb.addImage(printImage);
            pcb.endLayer();
        } catch (DocumentException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Load the image associated with the picture (standard or high res, depending on flags) and return 'm
     *
     * @param obj      the actual elment to add
     * @param imageInd the image to load
     * @param scale    the scale to convert the image at
     * @throws IOException
     */
    private Image loadPicture(ElementPict obj, int imageInd, int scale) throws IOException {
        // The cache is keyed only by image index. The conversion uses the width, height and scale
        // of the first element that loads that index. The same Image object is shared, and every
        // call here changes its scale and position. Callers must use the result before loading the
        // same index again.
        Integer imageInt = new Integer(imageInd);
        Image image;
        if (imageCache.containsKey(imageInt)) {
            image = (Image) imageCache.get(imageInt);
        } else {
            image = loadImage(super.document.getHeader(), imageInd, obj.getWidth().getValue(), obj.getHeight().getValue(), scale);
            imageCache.put(imageInt, image);
        }
        image.scaleAbsolute(obj.getWidth().getValue() / 20.0F, obj.getHeight().getValue() / 20.0F);
        float mappedY = document.getPageSize().getHeight();
        // PDF y runs up from the bottom of the page, so the top-based y is flipped. For example,
        // on a 792 pt page, yPos 1440 twips with a 72 pt high image gives 792 - 72 - 72 = 648.
        image.setAbsolutePosition(obj.getXPos() / 20.0F, mappedY - obj.getYPos() / 20.0F - image.getScaledHeight());
        return image;
    }

    /**
     * Add the pdf data as new section (with the pages being new pages.)
     *
     * @param pdfElement the pdf data to add.
     * @throws IOException
     * @throws OutputLimitationException
     */
    public void addPdfPages(ElementPdf pdfElement, ElementSection section, boolean newSection) throws IOException, OutputLimitationException {
        // our "master" page size that may vary by flags
        int docPageWidth = section.getPaperWidth().getValue();
        int docPageHeight = section.getPaperHeight().getValue();
        int pageWidth, pageHeight;

        for (int pg = 1; pg <= pdfElement.getNumPages(); pg++) {
            PdfImportedPage template = writer.getImportedPage(pdfElement.getReader().reader, pg);
            // Points are turned into twips, rounded to the nearest twip. For example, 612.0 pt
            // becomes 12240 twips.
            pageWidth = (int) (template.getWidth() * 20.0 + .5); //rounding
            pageHeight = (int) (template.getHeight() * 20.0 + .5);

            // do we have landscape imbedded pages? handle 'm landscape
            int rot = pdfElement.getReader().reader.getPageRotation(pg);
            boolean landscape = (rot == 90 || rot == 270);
            if (landscape) {
                // Rotated pages swap width and height by XOR, with no temporary. For example,
                // 12240 x 15840 twips becomes 15840 x 12240.
                pageWidth = pageWidth ^ pageHeight;
                pageHeight = pageWidth ^ pageHeight;
                pageWidth = pageWidth ^ pageHeight;
            }

            // should we start a new page?
            boolean ok = (pg == 1 && !newSection);
            // if we change page size; we do that at start of the next page
            if (docPageWidth != pageWidth || docPageHeight != pageHeight) {
                document.setPageSize(new Rectangle(pageWidth / 20.0F, pageHeight / 20.0F));
                docPageWidth = pageWidth;
                docPageHeight = pageHeight;
                ok = false;
            }
            try {
                if (!ok)
                    pageIndex.startNewPage(false, false);
            } catch (TinyException ex) {
                throw new IOException(ex.getMessage(), ex);
            }

            // Each matrix turns the imported page upright and shifts it back onto the page. It
            // uses the size already swapped for 90 and 270. The default case covers 0 and any
            // rotation value not listed.
            switch (rot) {
                default:
                    content.addTemplate(template, 0, 0);
                    break;
                case 90:
                    content.addTemplate(template, 0, -1, 1, 0, 0, pageHeight / 20.0F);
                    break;
                case 180:
                    content.addTemplate(template, -1, 0, 0, -1, pageWidth / 20.0F, pageHeight / 20.0F);
                    break;
                case 270:
                    content.addTemplate(template, 0, 1, -1, 0, pageWidth / 20.0F, 0);
                    break;
            }
        }

        // restore the section's page size if an imported page changed it
        if (docPageWidth != section.getPaperWidth().getValue() || docPageHeight != section.getPaperHeight().getValue()) {
            document.setPageSize(new Rectangle(section.getPaperWidth().getValue() / 20.0F, section.getPaperHeight().getValue() / 20.0F));
        }
    }

    /**
     * Add a text box;
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param name
     * @param defText
     * @param visible
     * @throws IOException
     * @throws OutputLimitationException
     */
    public void addTextField(float left, float top, float right, float bottom,
                             String name, String defText, boolean visible) throws IOException, OutputLimitationException {
        TextField tf = new TextField(writer, new Rectangle(left, top, right, bottom), name);
        // A null or empty default text leaves the field blank.
        if (defText != null && defText.length() > 0) {
            tf.setDefaultText(defText);
            tf.setText(defText);
        }
        if (!visible)
            tf.setVisibility(TextField.HIDDEN);
        try {
            writer.addAnnotation(tf.getTextField());
        } catch (DocumentException de) {
            throw new OutputLimitationException(3, de.getMessage(), de);
        }
    }

    /**
     * Add a combo box.
     *
     * @param left
     * @param bottom
     * @param right
     * @param top
     * @param name
     * @param value    the selected value (index)
     * @param contents
     * @param visible
     * @throws IOException
     * @throws OutputLimitationException
     */
    public void addComboField(float left, float top, float right, float bottom,
                              String name, int value, String[] contents, boolean visible) throws IOException,
            OutputLimitationException {
        TextField tf = new TextField(writer, new Rectangle(left, top, right, bottom), name);
        tf.setChoices(contents);
        // A value outside 0..length-1, such as -1, leaves the combo with no selection and no
        // default text.
        if (value >= 0 && value < contents.length) {
            tf.setDefaultText(contents[value]);
            tf.setChoiceSelection(value);
        }
        if (!visible)
            tf.setVisibility(TextField.HIDDEN);
        try {
            writer.addAnnotation(tf.getComboField());
        } catch (DocumentException de) {
            throw new OutputLimitationException(3, de.getMessage(), de);
        }
    }

    /**
     * Add a check box.
     *
     * @param left
     * @param bottom
     * @param right
     * @param top
     * @param name
     * @param checked
     * @param visible
     * @throws IOException
     * @throws OutputLimitationException
     */
    public void addCheckBox(float left, float top, float right, float bottom,
                            String name, boolean checked, boolean visible) throws IOException, OutputLimitationException {
        RadioCheckField check = new RadioCheckField(writer, new Rectangle(left, top, right, bottom), name, "checked");
        check.setCheckType(3);
        check.setChecked(checked);
        if (!visible)
            check.setVisibility(TextField.HIDDEN);
        try {
            writer.addAnnotation(check.getCheckField());
        } catch (DocumentException de) {
            throw new OutputLimitationException(3, de.getMessage(), de);
        }
    }

    /**
     * Close off the document.
     */
    public void close() {
        // The class lock lets only one document close at a time across all instances.
        synchronized (ITextDocumentWrapper.class) {
            document.close();
        }
    }

    /**
     * As the first action in generating the document, get the (default) font set up in the text state.
     *
     * @throws IOException
     * @throws OutputLimitationException
     */
    public void primeTextState() throws IOException, OutputLimitationException {
        // Before any other output, the default font is set in a text block: 24 half points (12
        // pt), embedded, with Asian support. A single space is drawn at the origin.
        content.beginText();
        BaseFont f2 = getFont2(super.document.getHeader().getDefaultFont().getName(), new ElementChar(), 24.0F, true, true).getBaseFont();
        content.setFontAndSize(f2, 12.0F);
        content.showTextAligned(Element.ALIGN_LEFT, " ", 0, 0, 0);
        content.endText();
    }

    /**
     * Create a new iText page on the document. Do not tell our formatter about it.
     */
    public void newPage() {
        document.newPage();
    }

    /**
     * Add the section's background picture under the page content, scaled to cover the page.
     *
     * @param scale      the scale to convert the image at
     * @param docSection the section holding the background picture
     * @throws IOException if an error reading the image file.
     */
    public void addBackgroundImage(int scale, ElementSection docSection) throws IOException {

        Image image = loadImage(super.document.getHeader(), docSection.getBackground().getPicInd(),
                docSection.getPaperWidth().getValue(), docSection.getPaperHeight().getValue(), scale);

        // A wide image is scaled so its height fills the page height. Otherwise its width fills
        // the page width. For example, an 800 x 600 image on a 612 x 792 page is scaled 132%, to
        // 1056 x 792.
        if (image.getPlainHeight() < image.getPlainWidth())
            image.scalePercent(document.getPageSize().getHeight() / image.getPlainHeight() * 100);
        else
            image.scalePercent(document.getPageSize().getWidth() / image.getPlainWidth() * 100);
        // The image is centred, so any overflow is cut equally from both sides. In the example
        // above, x = -(1056 - 612) / 2 = -222.
        image.setAbsolutePosition(0 - (image.getScaledWidth() - document.getPageSize().getWidth()) / 2, 0 - (image.getScaledHeight() - document.getPageSize().getHeight()) / 2);

        try {
            contentUnder.addImage(image);
        } catch (DocumentException e) {
            // A DocumentException is rethrown unchecked, since this method declares only
            // IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Load the image given by the picture index and scale in points.
     *
     * @param hdr      the document header holding the pictures
     * @param picIndex the index to the picture
     * @param width19  the width of the picture
     * @param height19 the height of the picture
     * @param scale    the scale to convert the image at
     * @throws IOException
     */
    static private Image loadImage(DocHeader hdr, int picIndex, int width19, int height19, int scale) throws IOException {
        DocHeader.PictData pict = hdr.getPicture(picIndex);
        FullImage image = ImageHandler.bitmapToBitmap(pict.getData(), pict.getBitmapType(),
                primaryFormats, scale, scale, width19, height19);
        // A byte is promoted to int before the compare, so the byte 0xD7 becomes the sign-extended
        // value 0xFFFFFFD7; writing 0xD7 here would never match. This check assumes format 6 data
        // holds at least one byte.
        if (image.getFormat() == 6 && image.getData()[0] != 0xFFFFFFd7)
            image = ImageHandler.bitmapToBitmap(pict.getData(), pict.getBitmapType(),
                    secondaryFormats, scale, scale, width19, height19);
        try {
            Image image2;
            // If iText cannot read the converted data, it is converted again to format 1 only. A
            // BadElementException from either try becomes an IOException.
            try {
                image2 = Image.getInstance(image.getData());
            } catch (RuntimeException ex) {
                // iText could not read it -- try again converted to format 1 only.
                image2 = Image.getInstance(ImageHandler.bitmapToBitmap(pict.getData(), pict.getBitmapType(),
                        new int[]{1}, scale, scale, width19, height19).getData());
            }
            return image2;
        } catch (BadElementException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Get the width for a string, using the specified characteristics.
     *
     * @param attr the character attributes assigned to this string.
     * @param text the string
     * @return the width (in twips) of the text.
     */
    public int getTextWidth(ElementChar attr, String text) {
        try {
            BaseFont font = getFont2(attr.getFont().getAscii().getValue(), attr,
                    attr.getDisplayedFontSize(), true, !isLatin1Text(text)).getBaseFont();

            // Text that is empty or not in small caps is measured in one pass. For example, a
            // width of 50 pt at font size 24 half points returns 1000 twips.
            if (!attr.getSmallCaps().getValue() || text.length() == 0)
                return (int) (font.getWidthPoint(text, attr.getFontSize().getValue() / 2.0F) * 20);

            float width = 0;
            boolean isLower = Character.isLowerCase(text.charAt(0));
            StringBuffer str = new StringBuffer();
            // Small caps text is split into runs at each change between lower case and other
            // characters. For example, "ABcd" is measured as "AB" then "cd". Digits and spaces
            // count as not lower case, so they join capital runs.
            for (int i = 0; i < text.length(); i++) {
                if (isLower == Character.isLowerCase(text.charAt(i))) {
                    str.append(text.charAt(i));
                    continue;
                }
                // changing case
                width += flushSegmentWidth(attr, font, str);
                str.append(text.charAt(i));
                isLower = Character.isLowerCase(text.charAt(i));
            }
            // Text is not empty here, so the buffer always holds at least the final run.
            if (str.length() > 0)
                width += flushSegmentWidth(attr, font, str);
            else
                DebugTrace.trace();
            return (int) (width * 20);
        } catch (Exception ex) {
            log.warn("Could not get text width of bullet", ex);
            return 0;
        }
    }

    /**
     * Get the width of a segment of string (all capital letters or all lower case letters).
     *
     * @param attr the atrbutes
     * @param font the font to use
     * @param str  the string
     * @return the width in points.
     */
    private float flushSegmentWidth(ElementChar attr, BaseFont font, StringBuffer str) {
        float size = attr.getFontSize().getValue() / 2.0F;
        float width = font.getWidthPoint(str.toString(), size);
        // The buffer is emptied so the caller can reuse it for the next run.
        str.delete(0, str.length());
        return width;
    }

    public void lineTo(float x, float y) {
        content.lineTo(x, y);
    }

    public void stroke() {
        content.stroke();
    }

    public void moveTo(float x, float y) {
        content.moveTo(x, y);
    }

    public void closePath() {
        content.closePath();
    }

    public void fillStroke() {
        content.fillStroke();
    }

    public void setLineWidth(float w) {
        content.setLineWidth(w);
    }

    public void setStrokeColor(int r, int g, int b) {
        content.setRGBColorStroke(r, g, b);
    }

    public void setLineDash(float u1, float u2, float phase) {
        content.setLineDash(u1, u2, phase);
    }

    public void resetLineDash() {
        // A dash phase of 0 with no pattern sets solid lines again.
        content.setLineDash(0f);
    }

    public void setFillColor(int r, int g, int b) {
        content.setRGBColorFill(r, g, b);
    }

    public void addRectangle(float x, float mappedY, float w, float h) {
        content.rectangle(x, mappedY, w, h);
    }

    public void drawFilledRect(float left, float mappedY, float w, float h, int r, int g, int b) {
        // A zero-width stroke in the fill colour outlines the rectangle with the thinnest line in
        // the same colour. It is drawn under all other content.
        contentUnder.setLineWidth(0);
        contentUnder.setRGBColorFill(r, g, b);
        contentUnder.setRGBColorStroke(r, g, b);
        contentUnder.rectangle(left, mappedY, w, h);
        contentUnder.fillStroke();
    }
}
