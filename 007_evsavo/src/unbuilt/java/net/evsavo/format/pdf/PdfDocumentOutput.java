package net.evsavo.format.pdf;

import java.awt.Color;
import java.awt.color.ICC_Profile;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.shape.ShapeDrawer;
import net.evsavo.format.pdf.output.TextPhrase;
import net.evsavo.format.pdf.output.OutputRectangle;
import net.evsavo.format.pdf.output.ImageElementException;
import net.evsavo.format.pdf.output.objects.ImportedPage;
import net.evsavo.format.pdf.output.objects.LinkAction;
import net.evsavo.format.pdf.output.objects.FormAnnotation;
import net.evsavo.format.pdf.output.objects.PageContent;
import net.evsavo.format.pdf.output.objects.Destination;
import net.evsavo.format.pdf.output.objects.PdfInputReader;
import net.evsavo.format.pdf.output.objects.PdfOutputWriter;
import net.evsavo.format.pdf.output.objects.Outline;
import net.evsavo.format.pdf.output.objects.CheckBoxField;
import net.evsavo.format.pdf.output.objects.FormTextField;
import net.evsavo.format.pdf.output.objects.UnicodeTrueTypeFont;
import net.evsavo.format.pdf.output.objects.OutputBaseFont;
import net.evsavo.format.pdf.output.objects.TextColumn;
import net.evsavo.format.pdf.output.TextChunk;
import net.evsavo.format.pdf.output.PdfOutputDocument;
import net.evsavo.format.pdf.output.PdfOutputException;
import net.evsavo.format.pdf.output.OutputFont;
import net.evsavo.format.pdf.output.OutputFontFactory;
import net.evsavo.format.pdf.output.OutputImage;
import net.evsavo.graphics.ContentGraphics;
import net.evsavo.util.FullImage;
import net.evsavo.util.Units;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;
import net.evsavo.xmlreport.TextMetrics2;

import org.apache.log4j.Logger;

/**
 * The output from the report processing into a PDF document.
 */
public class PdfDocumentOutput extends PdfOutputBase {

    public static final int FONTLEVEL_ALL_EMBEDDED = 2;
    public static final int FONTLEVEL_COUNT = 3;

    /**
     * PDF/A conformance levels.
     */
    public static final int PDFACONFORMANCE_PDFA1B = 3;
    public static final int PDFACONFORMANCE_NONE = 0;
    public static final int PDFACONFORMANCE_PDFA1A = 1;
    public static final int PDFACONFORMANCE_PDFA2B = 2;
    public static final int PDFACONFORMANCE_PDFA2A = 3;

    public static final int DATAOPTION_REVERSE_EXTRACTED_BYTES = 8;

    public static final float IMAGESIZERESOLUTIONRATIO = 1E07F;

    public static final int SIGNATURELOCATION_NONE = 0;

    /**
     * The custom profile name for the ICC profile.
     */
    private static final String ICCPROFILECUSTOMNAME = "sRGB IEC61966-2.1";

    /**
     * The registry of the ICC profile.
     */
    private static final String ICCPROFILEURI = "http://www.color.org";

    private static Logger logger = Logger.getLogger(PdfDocumentOutput.class);

    private static boolean synchronizedOutput = false;

    static {
        // Output is serialized only when the "synchronized" property is exactly "on". Any error
        // reading it leaves the flag false.
        try {
            String param = EvsavoReports.getProperty("synchronized");
            if (param != null && param.equals("on"))
                synchronizedOutput = true;
        } catch (Exception e) {
        }
    }

    /**
     * Image formats to try, in order, when converting a picture.
     */
    private static final int[] primaryFilterOrder = new int[]{1, 4, 5, 2, 3, 6, 7};

    /**
     * Image formats to try when the first conversion gave an unusable result.
     */
    private static final int[] fallbackFilterOrder = new int[]{1, 4, 5, 2, 3};

    /**
     * The underlying PdfDocument in use.
     */
    private PdfOutputDocument pdfDocument = null;

    /**
     * The PDF content manager.
     */
    public PageContent content = null;

    /**
     * The PDF overlay content manager.
     */
    private PageContent overlayContent = null;

    /**
     * The PDF writer.
     */
    private PdfOutputWriter pdfWriter = null;

    /**
     * Keyed by picture index; entries are never removed.
     */
    private Map imageCache = new HashMap<>();

    /**
     * Creates a new instance of PdfDocumentOutput. It will create the file given.
     *
     * @param rtfDoc    The RtfDocument containing the report.
     * @param file      An OutputStream for the pdf document to be written to.
     * @param process   The ProcessReport parameters.
     * @param rgbTransparencyBlending True to blend transparency in RGB.
     */
    public PdfDocumentOutput(Document rtfDoc, OutputStream file, ProcessPdfAPI process, boolean rgbTransparencyBlending) throws IOException {
        try {
            // compress is static, so this setting applies to every PdfOutputDocument written after
            // this point, not only to this one.
            PdfOutputDocument.compress = process.getCompressionLevel() != 0;

            // Page size comes from the default section, converted from twips to points (12240
            // twips gives 612 points).
            OutputRectangle page = new OutputRectangle(0.0F, 0.0F,
                    rtfDoc.getDocHeader().getDefaultSection().getPageWidth().getValue() / 20.0F,
                    rtfDoc.getDocHeader().getDefaultSection().getPageHeight().getValue() / 20.0F);
            if (rtfDoc.getDocHeader().getBackground() != null)
                page.setBackgroundColor(rtfDoc.getDocHeader().getBackground().getColor(rtfDoc.getDocHeader().getTheme()).getJavaColor());
            pdfDocument = new PdfOutputDocument(page, rtfDoc.getDocHeader().getDefaultSection().getMarginLeft(1) / 20.0F,
                    rtfDoc.getDocHeader().getDefaultSection().getMarginRight(1) / 20.0F,
                    rtfDoc.getDocHeader().getDefaultSection().getMarginTop() / 20.0F,
                    rtfDoc.getDocHeader().getDefaultSection().getMarginBottom() / 20.0F);

            // Output goes through a buffer, so bytes reach the caller's stream only when it is
            // flushed or closed.
            pdfWriter = PdfOutputWriter.create(pdfDocument, new BufferedOutputStream(file));

            // Only a three-character version such as "1.7" is used, and only its last character is
            // passed on. Any other length sets no version here.
            String pdfVer = process.getPdfVersion();
            if (pdfVer != null && pdfVer.length() == 3)
                pdfWriter.setPdfVersion(pdfVer.charAt(2));

            pdfA = process.isPdfA();
            if (pdfA) {
                pdfWriter.setConformance(4);
            }

            // Full compression stays off whatever compression level was requested.
            pdfWriter.setFullCompression(false);

            pdfWriter.setRgbTransparencyBlending(rgbTransparencyBlending);

            // write the embedded product info if requested
            writeEmbeddedInfo();

            // Document info, encryption and XMP metadata are all set before open(). The output
            // intent and the content handles are obtained only after it.
            setDocumentInfo(process);
            applySecurity(process);
            if (pdfA) {
                pdfWriter.createXmpMetadata();
            }
            pdfDocument.open();

            // PDF/A requires an output intent, so the sRGB profile is attached once the document
            // is open.
            if (pdfA) {
                //load custom profile file
                LoadStream stream = loadSrgbProfile();

                //attach ICC Profile
                pdfWriter.setOutputIntents("Custom", "", ICCPROFILEURI, ICCPROFILECUSTOMNAME, ICC_Profile.getInstance(stream.getStream()));

                //close stream for ICC Profile file
                Diagnostics.trap();
                stream.close();
            }

            content = pdfWriter.getDirectContent();
            overlayContent = pdfWriter.getOverlayContent();
            fontLevel = process.getFontLevel();
            // PDF/A overrides the requested level so every font is embedded
            // (FONTLEVEL_ALL_EMBEDDED).
            if (pdfA)
                fontLevel = 2;
            document = rtfDoc;
        } catch (PdfOutputException e1) {
            // Writer failures reach the caller as IOException, with the original as cause.
            throw new IOException("iTextDocumentWrapper constructor", e1);
        }
    }

    /**
     * Sets any needed security in the document (passwords, permissions and encryption).
     *
     * @param process The ProcessReport parameters.
     */
    private void applySecurity(ProcessPdfAPI process)
            throws PdfOutputException {
        // Encryption is set up only when a user or owner password is given or the security mask is
        // not 0xFF. Otherwise no encryption is set.
        if ((process.getOwnerPassword().length() > 0) || (process.getUserPassword().length() > 0) || (process.getSecurity() != 0xFF)) {
            //set the access permissions
            int mode = 0;
            // Each bit of the security mask adds permission bits. 0x10 adds 0x20 and 0x20 adds 8. 0x40
            // adds 4 along with 0x800, so it overlaps 0x04. Example: mask 0x05 gives 0x404.
            if ((process.getSecurity() & 0x01) != 0)
                mode |= 0x400;
            if ((process.getSecurity() & 0x02) != 0)
                mode |= 0x10;
            if ((process.getSecurity() & 0x04) != 0)
                mode |= 4;
            if ((process.getSecurity() & 0x08) != 0)
                mode |= 0x100;
            if ((process.getSecurity() & 0x10) != 0)
                mode |= 0x20;
            if ((process.getSecurity() & 0x20) != 0)
                mode |= 8;
            if ((process.getSecurity() & 0x40) != 0)
                mode |= 0x804;
            if ((process.getSecurity() & 0x80) != 0)
                mode |= 0x200;

            //set some other parms
            int permissions = mode;
            // Only a key length of exactly 128 selects type 1; every other length gives 0.
            int encryptionType = process.getKeyLength() == 128 ? 1 : 0;

            // The passwords are turned into bytes with the platform default charset.
            pdfWriter.setEncryption(process.getUserPassword().getBytes(), process.getOwnerPassword().getBytes(), permissions, encryptionType);
        }
    }

    /**
     * Sets the properties of the document (title, subject, keywords)
     *
     * @param process The ProcessReport parameters.
     */
    private void setDocumentInfo(ProcessPdfAPI process) {
        if (process.getTitle().length() > 0)
            pdfDocument.addTitle(process.getTitle());
        if (process.getSubject().length() > 0)
            pdfDocument.addSubject(process.getSubject());
        if (process.getKeywords().length() > 0)
            pdfDocument.addKeywords(process.getKeywords());
    }

    /**
     * Writes the embedded product information into the document info.
     */
    private void writeEmbeddedInfo() {
        String info = EvsavoReports.getProperty("report.embed.info");
        if (info == null) {
            //default text
            pdfDocument.addProducer("ExampleDocs " + ProcessReport.getVersion() +
                    (SystemWrapper.isJSharp() ? " (.net)" : " (java)") + " www.exampledocs.example");
            pdfDocument.addCustomInfo("EvsavoReports.system", "jvm: " + System.getProperty("java.specification.version") +
                    ", OS: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
        } else if (!info.equals("off")) {
            pdfDocument.addProducer(info);
        }
    }


    /**
     * Loads the SRGB color profile.
     *
     * @return The LoadStream for it.
     */
    private LoadStream loadSrgbProfile()
            throws IOException {
        return SystemWrapper.loadResource("sRGB.profile", 31);
    }


    /**
     * Sets the link back to the PageOutputBuilder that created this.
     *
     * @param parent The PageOutputBuilder that created this.
     */
    public void setPageBuilder(PageOutputBuilder parent) {
        this.pageBuilder = parent;
    }

    /**
     * Returns the current height of the page in twips.
     *
     * @return Height in twips.
     */
    public int getPageHeight() {
        // Points back to twips, truncated: 792 points gives 15840.
        return (int) (pdfDocument.getPageSize().getHeight() * 20.0F);
    }

    /**
     * Sets the size, margins and background of the next page.
     *
     * @param width        Width of the page in twips.
     * @param height       Height of the page in twips.
     * @param leftMargin   Left margin in twips.
     * @param rightMargin  Right margin in twips.
     * @param topMargin    Top margin in twips.
     * @param bottomMargin Bottom margin in twips.
     * @param background   RGB of background color.
     */
    public void newPage(int width, int height,
                                    int leftMargin, int rightMargin, int topMargin, int bottomMargin, RgbColor background) {
        // Twips to points. A null background leaves the page without a background color.
        OutputRectangle rect = new OutputRectangle(width / 20.0F, height / 20.0F);
        if (background != null)
            rect.setBackgroundColor(background.getJavaColor());
        pdfDocument.setPageSize(rect);
        pdfDocument.setMargins(leftMargin / 20.0F, rightMargin / 20.0F, topMargin / 20.0F, bottomMargin / 20.0F);
    }

    /**
     * Resolve the font name based on the font in the fonts table.
     *
     * @param fntAttr The font attributes to resolve.
     * @return The resolved font.
     */
    public static String resolveFontName(FontAttributes fntAttr) {
        // find correct font
        TextMetrics2 fmt = new TextMetrics2(0);
        String fontName = fntAttr.getFontName();
        // A font that is not available is replaced by the fallback name before the name is
        // normalized.
        fontName = (fmt.isFontAvailable(fontName)) ? fontName : fntAttr.getFallbackFontName();
        fontName = FontAttributes.normalizeFontName(fontName);
        return fontName;
    }

    /**
     * Returns the font to use for the given character attributes.
     *
     * @param origFontName      The font name in the document.
     * @param chr               The character attributes for the font.
     * @param fontSize          The font size in half points.
     * @param needBaseFont      True if the returned font must have a BaseFont.
     * @param codePageOk        True if the text can be shown using the font's code page.
     * @return The font.
     */
    public OutputFont getFont(String origFontName, ElementChar chr, float fontSize, boolean needBaseFont,
                                   boolean codePageOk)
            throws IOException, OutputLimitationException {
        String internalName = "";
        try {

            // Lookup order is the mapped name, then the original name, then a new FontAttributes
            // for the original name. The mapped name is recorded only when the first lookup fails.
            String mappedName = WordMlParser.mapFontName(origFontName);
            FontAttributes fntAttr = document.getDocHeader().findFontByName(mappedName);

            if (fntAttr == null) {
                fntAttr = document.getDocHeader().findFontByName(origFontName);
                if (fntAttr == null)
                    fntAttr = new FontAttributes(origFontName);
                fntAttr.setMappedName(mappedName);
            }

            internalName = getInternalFontName(fntAttr, chr);
            String codePage = getCodePage(fntAttr.getCharset());
            // Style bits are 1 for bold and 2 for italic, so bold italic is 3.
            int style = (chr.isBold() ? 1 : 0) | (chr.isItalic() ? 2 : 0);
            // Half points to points: 24 becomes 12.
            fontSize /= 2.0F;

            //no embedded fonts - return internal font
            if (fontLevel == 0) {
                OutputBaseFont bf;
                try {
                    bf = OutputBaseFont.createFont(internalName, codePage, false);
                } catch (RuntimeException re) {
                    logger.error(EvsavoReports.getResource("error.itextException", re.toString()), re);
                    throw re;
                }
                if (bf == null) {
                    Diagnostics.trap();
                    String msg = "No BaseFont returned for INTERNAL " + internalName + ", " + codePage;
                    logger.error(msg);
                    throw new PdfOutputException(msg);
                }
                return new OutputFont(bf, fontSize, style);
            }

            // we need to find a font - get the system name.
            String fontName = resolveFontName(fntAttr);
            String pdfFontName = fontName;
            // The registered name carries a style suffix, e.g. "Name,Bold", "Name,BoldItalic" or
            // "Name,Italic".
            if (chr.isBold()) {
                pdfFontName += ",Bold";
                if (chr.isItalic())
                    pdfFontName += "Italic";
            } else if (chr.isItalic()) {
                pdfFontName += ",Italic";
            }

            try {
                //find a font we can map to this name
                try {
                    // Identity-H with embedding is tried first when the text does not fit the code
                    // page, or when all fonts must be embedded. A font without a BaseFont is
                    // accepted only if the caller does not need one.
                    if (!codePageOk || fontLevel == 2) {
                        if (isFontFileAvailable(fontName)) {
                            OutputFont font = OutputFontFactory.getFont(fontName, "Identity-H", true, fontSize, style);
                            if (font.getBaseFont() != null || !needBaseFont) {
                                registerFont(pdfFontName, font);
                                return new OutputFont(font);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures here are logged and not rethrown, so the code-page attempt below
                    // still runs.
                    if (ex.getMessage() != null && ex.getMessage().indexOf("licensing restrictions") != -1)
                        logger.warn("FontFactory - licensing restrictions disallow font: " + fontName + "; Error: " + ex.toString());
                    else
                        logger.info("FontFactory - could not load font (using IDENTITY_H): " + fontName + "; Error: " + ex.toString());
                }
                // Embedding is requested only at level 2.
                OutputFont font = OutputFontFactory.getFont(fontName, codePage, fontLevel == 2, fontSize, style);
                Diagnostics.trapIf(font == null);
                if (font != null && (font.getBaseFont() != null || !needBaseFont)) {
                    registerFont(pdfFontName, font);

                    if (pdfA && font.getBaseFont() instanceof UnicodeTrueTypeFont)
                        ((UnicodeTrueTypeFont) font.getBaseFont()).forceEmbedding();

                    return new OutputFont(font);
                }
            } catch (Exception ex) {
                logger.info("FontFactory - could not load font (CP" + codePage + "): " + fontName + "; Error: " + ex.toString());
            }

            //font not found - use the internal font as last resort
            OutputBaseFont bf = OutputBaseFont.createFont(internalName, codePage, pdfA ? true : fontLevel == 2);
            if (pdfA && bf instanceof UnicodeTrueTypeFont)
                ((UnicodeTrueTypeFont) bf).forceEmbedding();

            if (bf == null) {
                Diagnostics.trap();
                String msg = "No BaseFont returned for " + internalName + ", " + codePage;
                logger.error(msg);
                throw new PdfOutputException(msg);
            }

            String fullName = fontName + ", " + codePage;
            // This warns once per font name and code page, not on every lookup.
            if (!missingFonts.containsKey(fullName)) {
                missingFonts.put(fullName, fullName);
                logger.warn("font (" + fullName + ") not found, will substitute font (" + internalName + ", " + codePage + ")");
            }
            return new OutputFont(bf, fontSize, style);
        } catch (PdfOutputException de) {
            String msg = EvsavoReports.getResource("error.itextAsian.$", System.getProperty("java.class.path"));
            logger.warn(msg);
            // Locking on the runtime class keeps messages from concurrent instances from
            // interleaving on System.err.
            synchronized (getClass()) {
                System.err.println(msg);
            }
            throw new OutputLimitationException(4, msg, de);
        } catch (UnsupportedEncodingException uee) {
            String msg = "font: " + origFontName + ", substitute: " + internalName + ", error:" + uee.toString();
            logger.warn(msg);
            synchronized (getClass()) {
                System.err.println(msg);
            }
            throw new OutputLimitationException(4, msg, uee);
        }
    }

    /**
     * Renames the font's PostScript name. Nothing changes when keepFontNames is set or the font
     * has no BaseFont. With showAllFonts, each requested name is written as is. Otherwise the name
     * held in fontAliases for the actual font is used, and a font with no entry keeps its own
     * name.
     */
    private void registerFont(String pdfFontName, OutputFont font) {
        if (keepFontNames || font.getBaseFont() == null)
            ; // nothing to do
        else if (showAllFonts) {
            // show all fonts - this will set Full->Full and Name->Name
            if (!pdfFontName.equals(font.getBaseFont().getPostscriptName()))
                font.getBaseFont().setPostscriptName(pdfFontName);
        } else {
            // only the first name will be used for a given actual font name, so if we are not showing all fonts the rest act as links back to it.
            pdfFontName = (String) fontAliases.get(font.getBaseFont().getPostscriptName());

            if (pdfFontName != null)
                font.getBaseFont().setPostscriptName(pdfFontName);
        }
    }

    /**
     * Returns a Graphics for use in drawing on the page content.
     *
     * @return A Graphics for drawing on the page content.
     */
    public TextColumn getGraphics() {
        return new TextColumn(content);
    }

    /**
     * Show text at a fixed location on the page.
     *
     * @param x            The lower left corner in absolute points.
     * @param y            The lower left corner in absolute points.
     * @param phrase       The text to show.
     * @param runDirection The run direction of the text.
     * @param rotation     The rotation of the text.
     * @param algn         The alignment of the text.
     */
    public void showText(float x, float y, TextPhrase phrase, int runDirection, float rotation, int algn) {
        TextColumn.showTextAligned(content, algn, phrase, x, y, rotation, runDirection, 0);
    }

    /**
     * Adds a link to the chunk.
     *
     * @param chnk The chunk to link.
     * @param link The link info.
     */
    public void addLinkAction(TextChunk chnk, ElementLink link) {
        LinkAction action;
        // Link type 1 jumps to a named destination in this document; any other type becomes an
        // outside link. The target is trimmed first.
        if (link.getLinkType() != 1)
            action = new LinkAction(link.getTarget().trim());
        else
            action = LinkAction.gotoLocal(link.getTarget().trim(), false);
        chnk.setAction(action);
    }

    /**
     * Put a destination tag in at the given location.
     *
     * @param elem   The MarkElement making this destination.
     * @param xMark  X location in twips.
     * @param yMark  Y location in twips.
     * @param tocOn  Table of contents index.
     * @param tocText Table of contents text we put in outlining.
     */
    public void addMarkDestination(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
        //add tag
        Destination destination = new Destination(0, (float) xMark / 20.0F, (float) (getPageHeight() - yMark) / 20.0F, 0.0f);
        content.localDestination(elem.getName(), destination);

        //only marks starting with _Toc get an outline entry
        if (!elem.getName().startsWith("_Toc"))
            return;
        if (tocOn >= tocText.length)
            return;

        //add an outline entry for table of contents type entries
        new Outline(content.getRootOutline(), destination, tocText[tocOn]);
    }

    /**
     * Draw a picture at the current location.
     *
     * @param elem    The element with the picture to draw.
     * @param crop    Crop values if not null.
     * @param defaultDPI the default resolution, used if the image does not specify it.
     * @param linkOn  The link active, if any.
     * @param level   The element level this occurs at in the report.
     */
    public void drawPicture(ElementPict elem, RectangleInt crop, int defaultDPI, ElementLink linkOn, int level) throws IOException {
        if (elem.getPdfData() != null) {
            // vector graphic
            PdfInputReader reader = new PdfInputReader(new ByteArrayInputStream(elem.getPdfData()));
            // Only the first page of the embedded PDF is drawn.
            ImportedPage page = pdfWriter.getImportedPage(reader, 1);
            float height = pdfDocument.getPageSize().getHeight();
            content.addTemplate(page, (float) elem.getLeft() / 20.0F, height - (float) (elem.getTop() + elem.getHeight()) / 20.0F);
        } else {
            // raster image
            OutputImage img = loadPictureImage(elem, elem.getImageIndex(), defaultDPI);
            if (linkOn != null) {
                LinkAction action;
                if (linkOn.getLinkType() != 1)
                    action = new LinkAction(linkOn.getTarget());
                else
                    action = LinkAction.gotoLocal(linkOn.getTarget(), false);
                // The link rectangle uses the position and scaled size set by loadPictureImage, so
                // it covers exactly the drawn image.
                content.setAction(action, img.getAbsoluteX(), img.getAbsoluteY(), img.getAbsoluteX() + img.getScaledWidth(), img.getAbsoluteY() + img.getScaledHeight());
            }
            try {
                PageContent cb = content;
                if (crop != null) // clip to the cropped area
                {
                    // saveState and restoreState bracket the clip so it limits only this image.
                    // The clip rectangle's y is the crop's bottom, measured up from the page
                    // bottom. newPath ends the clip path without painting the rectangle.
                    cb.saveState();
                    cb.rectangle((float) crop.x / 20.0F, pdfDocument.getPageSize().getHeight() - (float) crop.getBottom() / 20.0F, (float) crop.width / 20.0F, (float) crop.height / 20.0F);
                    cb.clip();
                    cb.newPath();
                }
                if (pdfA)
                    img.setInterpolation(false);

                cb.addImage(img);

                if (crop != null) {
                    cb.restoreState();
                }
            } catch (PdfOutputException e1) {
                throw new IOException(e1.getMessage());
            }
        }
    }

    /**
     * Load image for the element, scaled and positioned for it.
     *
     * @param elem      The picture element we are loading for.
     * @param imageIndex Index of the image to load.
     * @param defaultDPI the default resolution, used if the image does not specify it.
     * @return The resulting image.
     */
    private OutputImage loadPictureImage(ElementPict elem, int imageIndex, int defaultDPI) throws IOException {
        OutputImage img;

        // Images are cached by index for the life of this output. The first element to use an
        // index fixes the target size passed to the converter. Later elements reuse that image and
        // only rescale and move it.
        if (imageCache.containsKey(imageIndex))
            img = (OutputImage) imageCache.get(imageIndex);
        else {
            img = loadDocHeaderImage(document.getDocHeader(), imageIndex, elem.getWidth(), elem.getHeight(), defaultDPI);
            imageCache.put(imageIndex, img);
        }

        // PDF y runs up from the page bottom, while element positions run down from the top in
        // twips. Example: on a 792-point page, top 1440 and height 720 twips give y = 792 - 72 -
        // 36 = 684.
        img.scaleAbsolute(elem.getWidth() / 20.0F, elem.getHeight() / 20.0F);
        float height = pdfDocument.getPageSize().getHeight();
        img.setAbsolutePosition((float) elem.getLeft() / 20.0F, height - ((float) elem.getTop() / 20.0F) - img.getScaledHeight());
        return img;
    }

    /**
     * Draw a shape on the page.
     *
     * @param shape The shape to be drawn.
     * @param theme The document theme.
     */
    void drawShape(ElementShape shape, Theme theme) {
        ShapeDrawer drawer = ShapeDrawer.select(shape, theme);
        int lw = shape.getLineWidth();
        // The line width, converted from EMU to twips, is added to each side's size so the
        // template also holds the stroke. The size is rounded up to whole points. Example: 1440
        // twips plus a 20-twip line gives ceil(1460 / 20) = 73.
        int width = (int) Math.ceil((shape.getWidth() + Units.emuToTwips((float) lw)) / 20.0);
        int height = (int) Math.ceil((shape.getHeight() + Units.emuToTwips((float) lw)) / 20.0);
        ContentGraphics g = new ContentGraphics(width, height, content);
        drawer.draw(g);
        g.dispose();

        // The template's lower-left corner goes at the shape's bottom edge, measured up from the
        // page bottom.
        content.addTemplate(g.getTemplate(), (float) shape.getLeft() / 20.0F, pdfDocument.getPageSize().getHeight() - (float) shape.getTop() / 20.0F - (float) shape.getHeight() / 20.0F);
    }

    /**
     * Add pages to the PDF in progress.
     *
     * @param elem      The pdf file to load.
     * @param sectOn    The report section the PDF pages are being added to.
     * @param insertNewPage True if a new page must be started for the first page.
     */
    public void addPdfPages(ElementPdf elem, ElementSection sectOn, boolean insertNewPage)
            throws IOException, OutputLimitationException {

        // resize the page whenever a PDF page differs from the current size
        int pageWidth = sectOn.getPageWidth().getValue();
        int pageHeight = sectOn.getPageHeight().getValue();
        for (int pageNum = 1; pageNum <= elem.getPageCount(); pageNum++) {
            ImportedPage page = pdfWriter.getImportedPage(elem.getReader(), pageNum);

            // Points become twips, rounded to the nearest twip: a 612-point page width gives
            // 12240.
            int width = (int) (page.getWidth() * 20.0 + 0.5);
            int height = (int) (page.getHeight() * 20.0 + 0.5);
            int rotation = elem.getReader().getPageRotation(pageNum);
            // A page rotated by 90 or 270 degrees is shown sideways, so its width and height swap
            // before they are compared with the current page size.
            boolean landscape = (rotation == 90) || (rotation == 270);
            if (landscape) {
                int tmp = width;
                width = height;
                height = tmp;
            }

            // The first imported page goes on the current page unless insertNewPage is set. Any
            // later page, or any change of size, always starts a new page.
            boolean newPage = (pageNum != 1) || insertNewPage;
            if ((pageWidth != width) || (pageHeight != height)) {
                // The size is set before startNewPage so the new page opens with it. pageWidth and
                // pageHeight track the size now in force.
                pdfDocument.setPageSize(new OutputRectangle(width / 20.0F, height / 20.0F));
                pageWidth = width;
                pageHeight = height;
                newPage = true;
            }

            try {
                if (newPage)
                {
                    pageBuilder.startNewPage(false, false, true);
                }
            } catch (TinyException e1) {
                throw new IOException(e1.getMessage(), e1);
            } catch (TemplateParseException e1) {
                throw new IOException(e1.getMessage(), e1);
            }

            // Each imported page is drawn with a matrix that undoes the rotation the reader
            // reports for it. 90 and 270 swap the axes and shift by the new height or width. 180
            // flips both axes and shifts by both. This keeps the rotated page inside the swapped
            // page box.
            switch (rotation) {
                case 270:
                    content.addTemplateTransformed(page, 0, 1, -1, 0, width / 20.0F, 0);
                    break;
                case 180:
                    content.addTemplateTransformed(page, -1, 0, 0, -1, width / 20.0F, height / 20.0F);
                    break;
                case 90:
                    content.addTemplateTransformed(page, 0, -1, 1, 0, 0, height / 20.0F);
                    break;
                default:
                    content.addTemplate(page, 0, 0);
                    break;
            }
        }

        // This puts the section's own size back so pages after the imported ones use it again. It
        // only runs when an imported page changed the size.
        if ((pageWidth != sectOn.getPageWidth().getValue()) || (pageHeight != sectOn.getPageHeight().getValue()))
            pdfDocument.setPageSize(new OutputRectangle(sectOn.getPageWidth().getValue() / 20.0F, sectOn.getPageHeight().getValue() / 20.0F));
    }

    /**
     * Add a text field to the page.
     *
     * @param llx        X of lower left.
     * @param lly        Y of lower left.
     * @param urx        X of upper right.
     * @param ury        Y of upper right.
     * @param paraProps  The paragraph for it, if any.
     * @param charProps  The characters for it, if any.
     * @param name       The name of this field.
     * @param text       The text to put in it.
     * @param multiLine  True if this a multiline field.
     * @param enabled    True if it is enabled.
     * @exception OutputLimitationException Thrown if the field cannot be added.
     */
    public void addTextField(float llx, float lly, float urx, float ury, ElementParaProps paraProps, ElementChar charProps,
                             String name, String text, boolean multiLine, boolean enabled)
            throws IOException, OutputLimitationException {

        //create new form field at rectangle given
        FormTextField textField = new FormTextField(pdfWriter, new OutputRectangle(llx, lly, urx, ury), name);

        if (paraProps != null) {
            char horiz = paraProps.getJustification().getCode();
            // 'c' maps to 1, 'r' to 2 and any other code to 0.
            textField.setAlignment((horiz == 'c') ? 1 : ((horiz == 'r') ? 2 : 0));
        }
        if (charProps != null)
            textField.setFontSize((float) (charProps.getFontSize()) / 2);
        // Null or empty text leaves the field blank. Non-empty text also becomes its default
        // value.
        if (text != null && text.length() > 0) {
            textField.setText(text);
            textField.setDefaultText(text);
        }
        if (multiLine)
            textField.setOptions(4096);
        if (!enabled)
            textField.setOptions((multiLine ? 4096 : 0) | 1);

        //add new form field
        try {
            pdfWriter.addAnnotation((FormAnnotation) textField.getTextField());
        } catch (PdfOutputException e1) {
            throw new OutputLimitationException(3, e1.getMessage(), e1);
        }
    }

    /**
     * Add a choice or combo field to the page.
     *
     * @param llx           X of lower left.
     * @param lly           Y of lower left.
     * @param urx           X of upper right.
     * @param ury           Y of upper right.
     * @param name          The name of this field.
     * @param indexSelected Index of item currently selected, -1 if none.
     * @param choices       The list of choices.
     * @param enabled       True if it is enabled.
     * @param formatting    Any font formatting.
     * @exception OutputLimitationException Thrown if the field cannot be added.
     */
    public void addChoiceField(float llx, float lly, float urx, float ury, String name, int indexSelected, String[] choices,
                               boolean enabled, ElementChar formatting)
            throws IOException, OutputLimitationException {
        //create new form field at rectangle given
        FormTextField choiceField = new FormTextField(pdfWriter, new OutputRectangle(llx, lly, urx, ury), name);
        choiceField.setChoices(choices);

        // An index outside choices, including -1, leaves nothing selected.
        if ((0 <= indexSelected) && (indexSelected < choices.length)) {
            choiceField.setText(choices[indexSelected]);
            choiceField.setChoiceSelection(indexSelected);
        }
        if (!enabled)
            choiceField.setOptions(1);

        try {
            if (formatting != null)
                choiceField.setFontSize((float) (formatting.getFontSize()) / 2);
            pdfWriter.addAnnotation((FormAnnotation) choiceField.getComboField());
        } catch (PdfOutputException e1) {
            throw new OutputLimitationException(3, e1.getMessage(), e1);
        }
    }

    /**
     * Adds a checkbox to the document at the location indicated.
     *
     * @param llx  Lower-left X position.
     * @param lly  Lower-left Y position.
     * @param urx  Upper-right X position.
     * @param ury  Upper-right Y position.
     * @param form The ElementFormCheckBox with the info on the checkbox.
     * @exception OutputLimitationException Thrown if the field cannot be added.
     */
    public void addCheckBox(float llx, float lly, float urx, float ury, IElementFormCheckBox form)
            throws IOException, OutputLimitationException {
        //create new form field at rectangle given
        CheckBoxField checkbox = new CheckBoxField(pdfWriter, new OutputRectangle(llx, lly, urx, ury), form.getName(), "checked");
        checkbox.setCheckType(3);
        checkbox.setBorderWidth(1.0F);
        checkbox.setBorderColor(Color.black);
        checkbox.setBackgroundColor(Color.white);

        checkbox.setChecked(form.isChecked());
        if (!form.isEnabled())
            checkbox.setOptions(1);

        try {
            // The appearance built for the checkbox depends on PDF/A mode.
            pdfWriter.addAnnotation((FormAnnotation) checkbox.getCheckField(pdfA));
        } catch (PdfOutputException e1) {
            throw new OutputLimitationException(3, e1.getMessage(), e1);
        }
    }


    /**
     * Closes the document.
     */
    public void closeDocument() {
        // When enabled, closing is serialized across all instances by the class lock.
        if (synchronizedOutput) {
            synchronized (PdfDocumentOutput.class) {
                this.pdfDocument.close();
            }
        } else
            this.pdfDocument.close();
    }

    /**
     * Writes a blank space to the page so the page has content.
     */
    public void writeBlankText() throws IOException, OutputLimitationException {
        content.beginText();
        // 24 half points is the same 12-point size set below. A BaseFont is required because
        // setFontAndSize takes one.
        OutputBaseFont bf = getFont(document.getDocHeader().getDefaultFont().getFontName(), new ElementChar(), 24, true, true).getBaseFont();
        content.setFontAndSize(bf, 12);
        content.showTextAligned(0, " ", 0, 0, 0);
        content.endText();

    }

    public void endPage() {
        pdfDocument.newPage();
    }

    /**
     * Adds a background image, scaled to fill the page and centered on it.
     *
     * @param defaultDPI the default resolution, used if the image does not specify it.
     * @param sectOn The report section.
     * @exception IOException Thrown on any file error.
     */
    public void addBackgroundImage(int defaultDPI, ElementSection sectOn) throws IOException {
        OutputImage img = loadDocHeaderImage(document.getDocHeader(), sectOn.getBackground().getPictureIndex().intValue(), sectOn.getPageWidth().getValue(), sectOn.getPageHeight().getValue(), defaultDPI);

        float pctW;
        float pctH;
        // An image wider than it is tall is scaled to the page height; any other image is scaled
        // to the page width. It is then centered, so any overflow is cut equally on both sides.
        // Example: on a 612x792 page, a 1000x500 image scales by 792 / 500 = 158.4% to 1584x792,
        // and x = -(1584 - 612) / 2 = -486.
        if (img.getPlainHeight() < img.getPlainWidth()) {
            pctH = (float) pdfDocument.getPageSize().getHeight() / img.getPlainHeight() * 100;
            img.scalePercent(pctH);
        } else {
            pctW = pdfDocument.getPageSize().getWidth() / img.getPlainWidth() * 100;
            img.scalePercent(pctW);
        }

        float dW = img.getScaledWidth() - (float) (pdfDocument.getPageSize().getWidth());
        float imgX = 0 - (dW / 2);
        float dH = img.getScaledHeight() - pdfDocument.getPageSize().getHeight();
        float imgY = 0 - (dH / 2);
        img.setAbsolutePosition(imgX, imgY);

        try {
            // The background goes on the overlay content. A writer failure is rethrown unchecked.
            overlayContent.addImage(img);
        } catch (PdfOutputException e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Load the image at the position in the table indicated. If the image cannot be read, it is converted again to
     * the first format only.
     *
     * @param docHeader          The DocHeader with the image.
     * @param docHeaderPicInd    Index of the picture to load.
     * @param imageWidthTwips    Target width of image in twips.
     * @param imageHeightTwips   Target height of image in twips.
     * @param dpi                Resolution of image in dpi.
     * @return The created image.
     * @exception IOException Thrown on any file error.
     */
    private static OutputImage loadDocHeaderImage(DocHeader docHeader, int docHeaderPicInd, int imageWidthTwips, int imageHeightTwips, int dpi)
            throws IOException {
        DocHeader.PictData pict = docHeader.getPicture(docHeaderPicInd);
        FullImage fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getType(), primaryFilterOrder, dpi, dpi, imageWidthTwips, imageHeightTwips);
        // A format-6 result whose first byte is not 0xd7 is converted again with the fallback
        // order, which leaves out formats 6 and 7.
        if (fi.getFormat() == 6 && fi.getData()[0] != (byte) 0xd7)
            fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getType(), fallbackFilterOrder, dpi, dpi, imageWidthTwips, imageHeightTwips);
        try {
            OutputImage img;
            // If the converted bytes cannot be made into an image, the picture is converted once
            // more to format 1 only. A failure there propagates.
            try {
                img = OutputImage.getInstance(fi.getData());
            } catch (RuntimeException ex) {
                // retry with the first format only
                fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getType(), new int[]{1},
                        dpi, dpi, imageWidthTwips, imageHeightTwips);
                img = OutputImage.getInstance(fi.getData());
            }
            return img;
        } catch (ImageElementException e1) {
            throw new IOException(e1.getMessage());
        }
    }

    /**
     * Get the width of the specified string, using the text attributes of the bullet.
     *
     * @param bulletChar The style for the bullet.
     * @param text       The text to get the width for.
     * @return Width of the string in twips, 0 on error.
     */
    public int getTextWidth(ElementChar bulletChar, String text) {
        float length;

        try {
            // Whether the text fits the font's code page decides if the Identity-H path is tried
            // first.
            OutputBaseFont bf = getFont(bulletChar.getFont().getName(), bulletChar, bulletChar.getScaledSize(), true, isCodePageCompatible(text)).getBaseFont();

            // If not set to caps, or zero length, no problem.
            if (!bulletChar.isAllCaps() || (text.length() == 0))
                return (int) (bf.getWidthPoint(text, (float) (bulletChar.getFontSize()) / 2) * 20.0F);

            // measure each run of same-case characters separately.
            length = 0;
            // With all caps, each run of same-case characters is measured as its own piece, e.g.
            // "abCD" as "ab" and "CD". Any error makes the result 0.
            boolean isLowerCase = Character.isLowerCase(text.charAt(0));
            StringBuffer buf = new StringBuffer();
            for (int index = 0; index < text.length(); index++) {
                if (isLowerCase == Character.isLowerCase(text.charAt(index)))
                    buf.append(text.charAt(index));
                else {
                    // measureSubtext empties buf, so the current character starts the next run.
                    length += measureSubtext(bulletChar, bf, buf);

                    buf.append(text.charAt(index));
                    isLowerCase = Character.isLowerCase(text.charAt(index));
                }
            }
            // For non-empty text the loop always appends the last character, so buf is never empty
            // here.
            if (buf.length() > 0)
                length += measureSubtext(bulletChar, bf, buf);
            else
                Diagnostics.trap();
        } catch (Exception e1) {
            logger.warn("Could not get text width of bullet", e1);
            return 0;
        }

        return (int) (length * 20.0F);
    }

    /**
     * Measures the text in buf and then empties buf.
     */
    private float measureSubtext(ElementChar bulletChar, OutputBaseFont bf, StringBuffer buf) {
        float length;
        // Width is measured at getFontSize() / 2 points, not at the scaled size used to pick the
        // font.
        float fontSize = (float) (bulletChar.getFontSize()) / 2;

        String subText = buf.toString();

        length = bf.getWidthPoint(subText, fontSize);

        buf.delete(0, buf.length());
        return length;
    }

    /**
     * Moves the current point to (x, y), omitting any connecting line segment.
     *
     * @param x new x-coordinate
     * @param y new y-coordinate
     **/
    public void moveTo(float x, float y) {
        content.moveTo(x, y);
    }

    public void flush() throws IOException {
    }

    public void stroke() {
        content.stroke();
    }

    /**
     * Draws a line from the current point to (x, y).
     *
     * @param x new x-coordinate
     * @param y new y-coordinate
     **/
    public void lineTo(float x, float y) {
        content.lineTo(x, y);
    }

    /**
     * Closes the current subpath by appending a straight line segment from the current point to the starting point of the subpath.
     **/
    public void closePath() {
        content.closePath();
    }

    /**
     * Fills and strokes the current path.
     */
    public void fillStroke() {
        content.fillStroke();
    }

    /**
     * Set the stroke thickness.
     *
     * @param width line width in points
     **/
    public void setLineWidth(float width) {
        content.setLineWidth(width);
    }

    /**
     * Set the RGB color to use in stroking operations.
     *
     * @param red   red component
     * @param green green component
     * @param blue  blue component
     **/
    public void setStrokeColor(int red, int green, int blue) {
        content.setStrokeColor(red, green, blue);
    }

    /**
     * Set the stroke dash pattern.
     *
     * @param unitsOn  The distance, in points, of the "on" portion.
     * @param unitsOff The distance, in points, of the "off" portion.
     * @param phase    Starting point in the dash pattern.
     */
    public void setDash(float unitsOn, float unitsOff, float phase) {
        content.setLineDash(unitsOn, unitsOff, phase);
    }

    /**
     * Set the stroke dash pattern to none, using solid lines.
     **/
    public void setSolidLine() {
        content.setLineDashPhase(0.0F);
    }

    /**
     * Set the RGB color to use in fill operations.
     *
     * @param red   red component
     * @param green green component
     * @param blue  blue component
     **/
    public void setFillColor(int red, int green, int blue) {
        content.setFillColor(red, green, blue);
    }

    /**
     * Adds a rectangle with the specified origin and size to the current path.
     *
     * @param x X coordinate of the rectangle's origin
     * @param y Y coordinate of the rectangle's origin
     * @param w width of the rectangle
     * @param h height of the rectangle
     **/
    public void appendRect(float x, float y, float w, float h) {
        content.rectangle(x, y, w, h);
    }

    /**
     * Draws a filled rectangle on the overlay content.
     *
     * @param x X coordinate of the rectangle's origin
     * @param y Y coordinate of the rectangle's origin
     * @param w width of the rectangle
     * @param h height of the rectangle
     * @param red     color of the rectangle
     * @param green   color of the rectangle
     * @param blue    color of the rectangle
     */
    public void drawOverlayRect(float x, float y, float w, float h, int red, int green, int blue) {
        // A zero-width stroke in the fill color draws the thinnest line the device can show, so
        // the outline matches the fill.
        overlayContent.setLineWidth(0.0F);
        overlayContent.setFillColor(red, green, blue);
        overlayContent.setStrokeColor(red, green, blue);

        overlayContent.rectangle(x, y, w, h);

        overlayContent.fillStroke();
    }
}
