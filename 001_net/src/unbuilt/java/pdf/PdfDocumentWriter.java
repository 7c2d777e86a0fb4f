/*
 * Writes a Document's pages to PDF through a PathBuilder over a stream writer, with fonts,
 * pictures, rectangles, paths and annotations all added to the builder's current segment. The
 * constructor takes page size and margins from the document section, and setPageMargins maps new
 * values onto the same builder fields. Drawing state is shared between calls: the color-set flags
 * are consumed by the next paintRect, and path points build up until flushPath draws them.
 * Pictures are cached by image index, and widget annotations are kept by name for getBookmark.
 * Positions and sizes are divided by 20 before they go to the page, and finish must run last to
 * flush pending operations and the stream.
 */
package pdf;

import fonts.CachedFont;
import fonts.RegisteredFont;
import fonts.PdfFontRegistry;
import fonts.PdfFont;
import fonts.PdfBaseFont;

import images.PdfImage;

import pdf2.ElementGroup;
import pdf2.PathBuilder;
import pdf2.PdfAnnotation;
import pdf2.PdfLinkAnnotation;
import pdf2.PdfStreamWriter;
import pdf2.Point;
import pdf2.Rectangle;
import pdf2.WidgetAnnotation;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import error.FilterException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.pdf.PdfFontMapper;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.EvsavoReports;

/**
 *  Write PDF documents using pdfLib.
 */
public class PdfDocumentWriter extends PdfFontMapper {

    /** the order of BitmapTypes for the usual case */
    private static final int[] pictureTypes = {1, 4, 5, 2, 3, 6, 8, 9};
    /** the order of BitmapTypes for the alternate case */
    private static final int[] altPictureTypes = {1, 4, 5, 2, 3};

    /**
     * Maps an Integer image index to its PdfImage, so each picture is converted once unless it
     * needed the fallback path.
     */
    private Map pictureCache = new HashMap();
    /** the annotation name to its annotation */
    private Map namedAnnotations = new HashMap();

    /**
     * The builder every drawing call writes to; the constructor must succeed before any other
     * method is used.
     */
    public PathBuilder pdfWriter = null;
    private PdfStreamWriter streamWriter = null;
    /**
     * Set by setFillColor, read and reset by paintRect, so a fill color applies only to the next
     * rectangle; strokeColorSet works the same way.
     */
    boolean fillColorSet = false;
    /**
     * Points collected by addPathPoint; closePath and flushPath act on them, and flushPath clears
     * them.
     */
    ArrayList pathPoints;
    boolean strokeColorSet = false;

    /**
     *  Create a PDF document writer.
     *
     *  @param document Document we are building from
     *  @param os OutputStream for document result
     *  @param proc controlling process
     */
    public PdfDocumentWriter(Document document, OutputStream os,
                                ProcessPdfAPI proc, boolean encrypt) throws IOException {
        // The paper size goes to the First fields, the top and left margins to the Second fields,
        // and the bottom and right margins to the Third fields; setPageMargins follows the same
        // mapping.
        try {
            streamWriter = PdfStreamWriter.wrap(os);
            pdfWriter = new PathBuilder(streamWriter);
            pdfWriter.setFirstY(document.getHeader().getSection().getPaperHeight().getValue());
            pdfWriter.setFirstX(document.getHeader().getSection().getPaperWidth().getValue());
            pdfWriter.setThirdY(document.getHeader().getSection().getMarginBottom().getValue());
            pdfWriter.setSecondY(document.getHeader().getSection().getMarginTop().getValue());
            pdfWriter.setSecondX(document.getHeader().getSection().getMarginLeft().getValue());
            pdfWriter.setThirdX(document.getHeader().getSection().getMarginRight().getValue());
            pdfWriter.setFillColor(document.getHeader().getBackground().getColorBackground().getJavaColor());
            this.document = document;
            // A PDF/A process always uses font mode 2, whatever font level it asks for.
            fontFamilyMode = proc.getFontLevel();
            if (proc.isPdfA())
            	fontFamilyMode = 2;
        } catch (Exception error) {
            // Any failure while setting up, including one from a missing part of the document
            // header, is wrapped in an IOException.
            throw new IOException("pdfLib DocumentWrapper constructor", error);
        }
    }


    /**
     * Nothing changes when default mapping is on or the font has no font info; in auto mapping the
     * name is set to the computed one, otherwise it is renamed only if explicitFontMap has an
     * entry for its current name.
     */
    private void applyPostscriptName(String postscriptName, RegisteredFont font) {
        if (defaultMapping || font.getFontInfo() == null)
            return;
        if (this.autoMapping) {
            if (!postscriptName.equals(font.getFontInfo().getPostscriptFontName()))
                font.getFontInfo().setPostscriptFontName(postscriptName);
        } else {
            String newName = (String)this.explicitFontMap.get(font.getFontInfo().getPostscriptFontName());
            if (newName != null)
                font.getFontInfo().setPostscriptFontName(newName);
        }
    }

    /**
     *  Resolve a font
     *  @param desiredFontName name of the wanted font
     *  @param chrRf character formatting (bold, italic, ...)
     *  @param fontSize font size, in half points
     *  @return a font object for that font
     */
    public PdfFont resolveFont(String desiredFontName, ElementChar chrRf, float fontSize,
                                	boolean nonEmbeddable, boolean containsLatin1) throws IOException, OutputLimitationException {
        // Kept outside the try so the encoding error message can name the substitute chosen so
        // far.
        String substitute = "";
        try {
            String dfName = CachedFont.normalizeName(desiredFontName);
            // Font attributes are looked up by normalized name, then by the raw name, then created
            // new; the name stored is always the normalized one.
            FontAttributes attrs = this.document.getHeader().getFont(dfName);
            if (attrs == null) {
                attrs = this.document.getHeader().getFont(desiredFontName);
                if (attrs == null)
                    attrs = new FontAttributes(desiredFontName);
                attrs.setName(dfName);
            }
            substitute = getPdfFontName(attrs, chrRf);
            String encoding = getEncodingName(attrs.getCodepage());
            int styleFlags = 0;
            if (chrRf.isBold())
                styleFlags |= 1;
            if (chrRf.isItalic())
                styleFlags |= 2;
            // Sizes come in half points and are halved here, so 24 becomes 12 for every font path
            // below.
            fontSize = fontSize/2;
            // Mode 0 always uses the substitute base font directly and skips the registry.
            if (fontFamilyMode == 0) {
                PdfBaseFont font;
                try {
                    font = PdfBaseFont.createFont(substitute, encoding, false);
                } catch (RuntimeException re) {
                    log.error(EvsavoReports.getResource("error.itextException", re.toString()), re);
                    throw re;
                }
                if (font == null) {
                    Checks.trap();
                    String err = "No BaseFont returned for INTERNAL " + substitute + ", " + encoding;
                    log.error(err);
                    throw new FilterException(err);
                }
                return new PdfFont(font, fontSize, styleFlags);
            }
            String baseName = FontAttributes.getBaseName(attrs.getName());
            String postscriptName = baseName;
            // Builds the style suffix, so base name Foo becomes Foo,Bold, Foo,BoldItalic or
            // Foo,Italic.
            if (chrRf.isBold()) {
                postscriptName += ",Bold";
                if (chrRf.isItalic())
                    postscriptName += "Italic";
            } else if (chrRf.isItalic()) {
                postscriptName += ",Italic";
            }
            try {
                try {
                    // The Identity-H registry font is tried only for built-in fonts, and only when
                    // the text has no Latin-1 characters or mode 2 is on.
                    if ((!containsLatin1 || fontFamilyMode == 2) && isBuiltInFont(baseName)) {
                        RegisteredFont font = PdfFontRegistry.getFont(baseName,
                                        "Identity-H", true, fontSize, styleFlags);
                        // A registry font is accepted if it has font info, or if the caller allows
                        // fonts that cannot be embedded.
                        if (font.getFontInfo() != null || !nonEmbeddable) {
                            applyPostscriptName(postscriptName, font);
                            return new PdfFont(font);
                        }
                    }
                } catch (Exception e) {
                    // A failure here is only logged, and the font is tried again in the document's
                    // encoding.
                    if (e.getMessage().indexOf("licensing restrictions") != -1) {
                        log.warn("FontFactory - licensing restrictions disallow font: " +
                            baseName + "; Error: " + e.toString());
                    } else {
                        log.info("FontFactory - could not load font (using IDENTITY_H): " +
                            baseName + "; Error: " + e.toString());
                    }
                }
                // try the font in the document's encoding
                RegisteredFont font = PdfFontRegistry.getFont(baseName,
                                    encoding, this.fontFamilyMode == 2, fontSize, styleFlags);
                Checks.trap(font == null);
                if (font != null && (font.getFontInfo() != null || !nonEmbeddable)) {
                    applyPostscriptName(postscriptName, font);
                    return new PdfFont(font);
                }
            } catch (Exception e) {
                log.info("FontFactory - could not load font (CP" + encoding + "): " +
                    baseName + "; Error: " + e.toString());
            }
            // fall back to the substitute font
            PdfBaseFont font = PdfBaseFont.createFont(substitute, encoding, fontsResolved ? true : fontFamilyMode == 2);
            if (font == null) {
                Checks.trap();
                String err = "No BaseFont returned for " + substitute + ", " + encoding;
                log.error(err);
                throw new FilterException(err);
            }
            String msg = baseName + ", " + encoding;
            // fontCache keys on base name and encoding, so the substitution warning is logged once
            // per pair.
            if (!this.fontCache.containsKey(msg)) {
                this.fontCache.put(msg, msg);
                log.warn("font (" + msg + ") not found, will substitute font (" + substitute + ", " +
                        encoding + ")");
            }
            return new PdfFont(font, fontSize, styleFlags);
        } catch (FilterException e) {
            String error = EvsavoReports.getResource("error.itextAsian.$", System.getProperty("java.class.path"));
            log.warn(error);
            synchronized(getClass()) {
                System.err.println(error);
            }
            throw new OutputLimitationException(4, error, e);
        } catch (UnsupportedEncodingException e) {
            String error = "font: " + desiredFontName + ", substitute: " + substitute +
                                        ", error:" + e.toString();
            log.warn(error);
            synchronized(getClass()) {
                System.err.println(error);
            }
            throw new OutputLimitationException(4, error, e);
        }
    }

    public ElementGroup getContentStream() {
        return pdfWriter.currentSegment();
    }

    public int getPageHeight() {
        return (int)(pdfWriter.getFirstY());
    }

    public void finish() {
        // Flushes pending builder operations before the stream, under a class-wide lock; an
        // IOException is printed, not thrown, so callers cannot see it.
        synchronized(PdfDocumentWriter.class) {
            pdfWriter.setFinishing(true);
            try {
                pdfWriter.flushPendingOps();
                streamWriter.flushStream();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public void setLineWidth(float lineWidth) {
        pdfWriter.currentSegment().setLineWidth(lineWidth);
    }

    public void setFillColor(int red, int green, int blue) {
        pdfWriter.currentSegment().setFillColor(new Color(red, green, blue));
        fillColorSet = true;
    }

    /**
     * Unlike setFillColor, this leaves fillColorSet alone, so paintRect does not treat it as a
     * fill request.
     */
    public void setFillRgb(float red, float green, float blue) {
        pdfWriter.currentSegment().setRed(red);
        pdfWriter.currentSegment().setGreen(green);
        pdfWriter.currentSegment().setBlue(blue);
    }

    public void setBlackRgb() {
        pdfWriter.currentSegment().setRed(0.0);
        pdfWriter.currentSegment().setGreen(0.0);
        pdfWriter.currentSegment().setBlue(0.0);
    }

    public void addPathPoint(float cx, float cy) {
        if(pathPoints == null)
            pathPoints = new ArrayList();
        pathPoints.add(new Point(cx, cy));
    }

    public void flushPath()  throws IOException{
        // With fewer than two points nothing is drawn and the points are kept for a later call.
        if(pathPoints == null || pathPoints.size() < 2)
            return;
        // Joins each point to the next, so three points give two lines.
        for(int i = 0; i < pathPoints.size() - 1; i++) {
            pdfWriter.currentSegment().drawLine(((Point)pathPoints.get(i)).getX(), ((Point)pathPoints.get(i)).getY(), ((Point)pathPoints.get(i + 1)).getX(), ((Point)pathPoints.get(i + 1)).getY());
        }
        pathPoints.clear();
    }

    public void drawPicture(ElementPict pict, int wmfPixelWidth, ElementLink hlChr, int wmfPixelHeight) throws IOException {
    			// The picture is taken from the cache or converted, then sized and placed for this
    			// element before it is added to the current segment.
    			PdfImage imageData = loadPicture(pict, pict.getImageIndex(), wmfPixelWidth);
        pdfWriter.currentSegment().addImage(imageData);
    }

    /**
     * load a picture -- this caches the picture based on the image index
     */
    private PdfImage loadPicture(ElementPict pict, int imageIndex, int wmfPixelWidth) throws IOException {
        PdfImage imageData;
        Integer imgIndex = new Integer(imageIndex);
        if (!pictureCache.containsKey(imgIndex)) {
            try {
            	DocHeader.PictData pictData = document.getHeader().getPicture(imageIndex);
			        FullImage picInfo = ImageHandler.bitmapToBitmap(pictData.getData(), pictData.getBitmapType(),
												        pictureTypes, wmfPixelWidth, wmfPixelWidth, pict.getWidth().getValue(), pict.getHeight().getValue());
			        // A format-6 result whose first byte is not -41 is converted again with the
			        // shorter list of types.
			        if (picInfo.getFormat() == 6 && picInfo.getData()[0] != -41)
			        	// convert again with the alternate type list
							picInfo = ImageHandler.bitmapToBitmap(pictData.getData(), pictData.getBitmapType(),
												        altPictureTypes, wmfPixelWidth, wmfPixelWidth, pict.getWidth().getValue(), pict.getHeight().getValue());
                try {
                    imageData = PdfImage.create(pdfWriter, picInfo.getData(),
                            wmfPixelWidth, wmfPixelWidth, pict.getWidth().getValue(), pict.getHeight().getValue());
                    pictureCache.put(imgIndex, imageData);
                } catch (Exception e) {
									// If no PdfImage can be made from the converted data, the
									// picture is converted with type 1 alone and built from its
									// bytes; this result is not cached, so the next request
									// converts it again.
									picInfo = ImageHandler.bitmapToBitmap(pictData.getData(), pictData.getBitmapType(),
                                                    new int[]{1}, wmfPixelWidth, wmfPixelWidth, pict.getWidth().getValue(), pict.getHeight().getValue());
		                imageData = PdfImage.create(picInfo.getData());
                }

            } catch (Exception e) {	// ImageHandler may throw other exceptions than IOException.
                // Only the message is kept; the original exception is not attached.
                throw new IOException(e.getMessage());
            }
        } else {
            imageData = (PdfImage)(pictureCache.get(imgIndex));
        }
        // Size and position are set on the shared cached image, so each call overwrites what the
        // last use of that index set.
        imageData.setSize(pict.getWidth().getValue() / 20.0F, pict.getHeight().getValue() / 20.0F);
        float phPos = pdfWriter.getFirstY() / 20.0F;
        // Flips y to count from the page bottom: page height 15840, yPos 1440 and a 36-point-high
        // image give 792 - 72 - 36 = 684.
        imageData.setPosition(pict.getXPos() / 20.0F, phPos - pict.getYPos() / 20.0F - imageData.getHeight());
        return imageData;
    }

    public void closePath() {
        if(pathPoints == null)
            return;
        if(pathPoints.size() >= 1) {
            // Appends the first point again, so the next flushPath also draws the closing line;
            // with no points nothing happens.
            pathPoints.add(pathPoints.get(0));
            return;
        }
    }

    public void setStrokeColor(int red, int green, int blue) {
        pdfWriter.currentSegment().setStrokeColor(new Color(red, green, blue));
        strokeColorSet = true;
    }

    /**
     * Both color flags are reset after drawing, so the next rectangle needs new color calls to be
     * stroked or filled.
     */
    public void paintRect(float xLeft, float yTop, float xRight, float yBottom) {
        try {
            pdfWriter.currentSegment().drawRect(xLeft, yTop, xRight, yBottom, strokeColorSet, fillColorSet);
            strokeColorSet = false;
            fillColorSet = false;
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void drawFilledRect(float xLeft, float yTop, float xRight, float yBottom, int red, int green, int blue) {
        // Sets stroke and fill to the same color, so the rectangle is both stroked and filled,
        // with line width 0.
        setLineWidth(0.0f);
        setStrokeColor(red, green, blue);
        setFillColor(red, green, blue);
        paintRect(xLeft, yTop, xRight, yBottom);
    }

    public void endPath() {
        // Starts a new segment; later drawing calls go into it through currentSegment.
        pdfWriter.addSegment();
    }

    public void beginPage() {
    }

    public void addAnnotation(float left, float top, float right, float bottom, String name, String value, boolean checked) {
    		// The rectangle's height is bottom minus top.
    		WidgetAnnotation wa = new WidgetAnnotation(new Rectangle(left, top, right - left, bottom - top));
        wa.setFieldName(name);
        // Value and default value are set only for a non-empty value.
        if (value != null && value.length() > 0) {
            wa.setValue(value);
            wa.setDefaultValue(value);
        }
        if (!checked)
            wa.toggleFlags(1);
        pdfWriter.currentSegment().addChild(wa);
        // A second annotation with the same name replaces the first in the lookup used by
        // getBookmark.
        namedAnnotations.put(name, wa);
    }

    public void setLinkTarget(TableState tableState, ElementLink link) {
    		// Link type 1 sets the first flag only; any other type sets the second flag and stores
    		// the trimmed URL.
    		if (link.getLinkType() != 1) {
            tableState.setLinkFlags(false, true);
            tableState.url = link.getUrl().trim();
    		} else {
            tableState.setLinkFlags(true, false);
    		}
    }

    public void addBookmark(ElementMark bookmark, int xPos, int yPos, int pageIndex, String[] pageNames) {
        // Each call takes one entry from pendingOps and one from pendingMarks, so both must have
        // been queued in matching order beforehand.
        PdfLinkAnnotation destination = (PdfLinkAnnotation) pdfWriter.pendingOps.poll();
        int destPage = ((Integer) pdfWriter.pendingMarks.poll()).intValue();
        destination.setColor(pdfWriter.getPageRef(), xPos / 20.0, (this.getPageHeight() - yPos) / 20.0, 0.0);
        // The link annotation is always added to its page; the checks below only decide whether a
        // named destination is added too.
        pdfWriter.getPage(destPage).addAnnotation(destination);
			  if (!bookmark.getName().startsWith("_Toc"))
			  	return;
				if(pageIndex >= pageNames.length)
					return;
				pdfWriter.setTextMode(1);
				pdfWriter.addNamedDestination(bookmark.getName(), pdfWriter.getFontRef(), pdfWriter.currentSegment(), 0, xPos / 20.0, (this.getPageHeight() - yPos) / 20.0, 0.0);

    }

    /** for placing text right adjusted, centered or left adjusted */
    public int getTextWidth(ElementChar chr, String text) {
        try {
            // The font is resolved with the displayed size, but widths below are measured with the
            // font size value halved.
            PdfBaseFont font = resolveFont(chr.getFont().getAscii().getValue(), chr,
                    chr.getDisplayedFontSize(), true,
                    isLatin1(text)).getBaseFont();
            // For small caps, the text is split into runs where lowercase changes, and each run is
            // measured on its own, so "abCD" is measured as "ab" then "CD".
            if (chr.getSmallCaps().getValue() && text.length() != 0) {
                float width = 0;
                boolean uc = Character.isLowerCase(text.charAt(0));
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    if (uc == Character.isLowerCase(text.charAt(i)))
                        sb.append(text.charAt(i));
                    else {
                        width += measureSegment(chr, font, sb);
                        sb.append(text.charAt(i));
                        uc = Character.isLowerCase(text.charAt(i));
                    }
                }
                if (sb.length() > 0)
                    width += measureSegment(chr, font, sb);
                else {
                    Checks.trap();
                }
                // Widths are in points, multiplied by 20 and truncated to an int.
                return (int)(width * 20);
            }
            return (int)(font.getStringWidth(text, chr.getFontSize().getValue() / 2.0F) * 20);
        } catch (Exception e) {
            log.warn("Could not get text width of bullet", e);
            return 0;
        }
    }

    /**
     * Measures the buffer at half the font size value, then empties it so the caller can start the
     * next run.
     */
    private float measureSegment(ElementChar chr, PdfBaseFont font, StringBuffer sb) {
        float width;
        String code = sb.toString();
        float size = chr.getFontSize().getValue() / 2.0F;
        width = font.getStringWidth(code, size);
        sb.delete(0, sb.length());
        return width;
    }

    public void setPageMargins(int paperWidth, int paperHeight, int kLeft, int kRight, int kTop, int kBottom, RgbColor background) {
        this.pdfWriter.setSecondX(kLeft);
        this.pdfWriter.setThirdX(kRight);
        this.pdfWriter.setSecondY(kTop);
        this.pdfWriter.setThirdY(kBottom);
        // Page height and width go to the same builder fields the constructor set, so later y
        // flips in loadPicture and addBookmark use the new height.
        this.pdfWriter.setFirstY(paperHeight);
        this.pdfWriter.setFirstX(paperWidth);
    }

    /**
     * Returns the annotation last stored under this name by addAnnotation, or null if there is
     * none.
     */
    public PdfAnnotation getBookmark(String name) {
        return (PdfAnnotation)this.namedAnnotations.get(name);
    }

}
