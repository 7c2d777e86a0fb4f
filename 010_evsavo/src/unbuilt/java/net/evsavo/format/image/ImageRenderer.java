/*
 * Draws report pages onto a Graphics2D chosen by the builder's format code: SVG, EPS, or a raster
 * BufferedImage for the other codes. Each finished page is encoded to bytes and added to the
 * builder's image list. startOutput encodes any pending page and then sets up fresh graphics for
 * the next one. endPage encodes the current page and copies every collected image into the
 * process's page list. Sizes are in twips (1440 per inch), flag bit 1 drops the page margins, and
 * includedPages can exclude pages from output.
 */
package net.evsavo.format.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadataNode;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.graphics2D.Graphics2DRenderer;
import net.evsavo.format.graphics2D.GraphicsUtils;
import net.evsavo.xmlreport.ProcessImage;

import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;
import org.jfree.graphics2d.svg.SVGGraphics2D;

public class ImageRenderer extends Graphics2DRenderer {

    /**
     * The process running the report run (for advanced features).
     */
    ProcessImage process;

    /**
     * Raster target for the formats other than SVG and EPS; initRenderer creates it and
     * finishOutput encodes it.
     */
    private java.awt.image.BufferedImage bufferedImage;


    /**
     * Holds the EPS bytes of the current page; it is set to null once they are collected.
     */
    private ByteArrayOutputStream epsStream;


    /**
     * Read again by finishOutput to size the SVG, so initRenderer must run before any page is
     * finished.
     */
    private ElementSection section;


    /**
     * Creates the renderer that draws the pages to images. <br/>
     *
     * @param wrDoc   the Document the output will go to.
     * @param process the gateway between this process and the report engine.
     * @throws java.io.IOException an I/O error occurred.
     */
    public ImageRenderer(final Document wrDoc, ProcessImage process)
            throws IOException {
        super(wrDoc, process);

        this.process = process;
    }

    /**
     * Sizes the new graphics from the builder's current section. For example, a 12240 x 15840 twip
     * page at 96 dpi becomes an 816 x 1056 pixel image.
     */
    private void initRenderer() throws IOException {
        ImageOutputBuilder iob = (ImageOutputBuilder) outputBuilder;

        section = iob.getSection();
        int width = section.getPageWidth().getValue();
        int height = section.getPageHeight().getValue();
        // flag 1: render without the page margins
        if ((flags & 1) != 0) {
            // With margins of 1440 on each side, a 12240 twip wide page becomes 9360 twips wide.
            width -= section.getMarginLeft() + section.getMarginRight();
            height -= section.getMarginTop() + section.getMarginBottom();
        }

        switch (iob.getFormat()) {
            case 10: // SVG
                graphics = new SVGGraphics2D(width, height);
                break;

            case 12: { // EPS
                EPSDocumentGraphics2D epsGraphics = new EPSDocumentGraphics2D(false);
                epsGraphics.setGraphicContext(new org.apache.xmlgraphics.java2d.GraphicContext());

                // 20 twips per point
                final float scaleTwipsToPoints = 0.05F;
                // Drawing stays in twips, and this scale turns it into points. The document size
                // is divided by 20 to match, so 12240 twips gives 612 points; integer division
                // drops any remainder.
                final AffineTransform scaleToEmus = AffineTransform.getScaleInstance(scaleTwipsToPoints, scaleTwipsToPoints);
                epsGraphics.transform(scaleToEmus);

                epsStream = new ByteArrayOutputStream();
                epsGraphics.setupDocument(epsStream, width / 20, height / 20);
                graphics = epsGraphics;
                break;
            }

            default: {
                int dpi = iob.getDpi();
                // set pixel size (1440 twips per inch).
                int pixelsWidth = Math.max(1, (width * dpi) / 1440);
                int pixelsHeight = Math.max(1, (height * dpi) / 1440);

                bufferedImage = new BufferedImage(pixelsWidth, pixelsHeight, BufferedImage.TYPE_INT_ARGB);
                graphics = bufferedImage.createGraphics();
                // Keeps drawing coordinates in twips; at 96 dpi one twip covers about 0.067
                // pixels.
                final float scaleEmusToPixels = (float) dpi / 1440.0F;
                final AffineTransform scaleToEmus = AffineTransform.getScaleInstance(scaleEmusToPixels, scaleEmusToPixels);
                graphics.transform(scaleToEmus);
                graphics.setColor(Color.black);
                break;
            }
        }
        // The EPS page gets no background fill. The other formats are cleared to white over the
        // page area, given in twips.
        if (iob.getFormat() != 12) {
            graphics.setBackground(Color.white);
            graphics.clearRect(0, 0, width, height);
        }

        // Moves the origin to the top-left corner inside the margins, to match the reduced width
        // and height.
        if ((flags & 1) != 0)
            graphics.translate(-section.getMarginLeft(), -section.getMarginTop());

        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Sets the dots per inch of an ImageMetadata object.
     *
     * @param metadata The image meta data to set the dpi on.
     * @param dpi      The dots per inch to put in the metadata.
     * @throws IIOInvalidTreeException  iff the image metadata format could not be parsed.
     */
    public static void setDpiMetadata(final javax.imageio.metadata.IIOMetadata metadata, final int dpi) throws javax.imageio.metadata.IIOInvalidTreeException {
        // Millimetres per pixel, the same on both axes, e.g. 96 dpi gives about 0.265.
        final double milliPerDot = 25.4 / dpi;

        // The standard ImageIO metadata format, which lets mergeTree work whatever native format
        // the image writer uses.
        final String mimic = "javax_imageio_1.0";

        final IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(milliPerDot));

        final IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(milliPerDot));

        final IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);

        // this is the root of our DOM tree
        final IIOMetadataNode root = new IIOMetadataNode(mimic);
        root.appendChild(dim);

        metadata.mergeTree(mimic, root);
    }

    public static void fillBackground(final BufferedImage image, final Color color) {
        final Graphics2D g = image.createGraphics();
        g.drawImage(image, 0, 0, color, null);
    }

    /**
     * The background colour fills the transparent pixels of the source, so a translucent ARGB page
     * becomes opaque over that colour in the destination.
     */
    public static void drawImageOnto(final BufferedImage rgbImage, final BufferedImage image, final Color color) {
        final Graphics2D g = rgbImage.createGraphics();
        g.drawImage(image, 0, 0, color, null);
    }


    /**
     * Encodes the page drawn since the last initRenderer and adds its bytes to the builder's image
     * list.
     */
    private void finishOutput() throws IOException {
        final ImageOutputBuilder iob = (ImageOutputBuilder) outputBuilder;
        switch (iob.getFormat()) {
            case 10: // SVG
                try {
                    final SVGGraphics2D svgGenerator = (SVGGraphics2D) this.graphics;

                    // Recomputes the same size that initRenderer used for this page.
                    int width = section.getPageWidth().getValue();
                    int height = section.getPageHeight().getValue();
                    if ((flags & 1) != 0) {
                        width -= section.getMarginLeft() + section.getMarginRight();
                        height -= section.getMarginTop() + section.getMarginBottom();
                    }

                    final String svgElement = svgGenerator.getSVGElement();
                    final InputStream stream = new ByteArrayInputStream(svgElement.getBytes("UTF-8"));
                    final XmlDocument dom = XmlDocument.parse(stream);
                    // The physical size is given in inches, so 12240 twips gives 8.5in. The
                    // viewBox stays in twips, so the drawing's coordinates fill the page.
                    dom.getRoot().setAttribute("width", (width / 1440.0F) + "in");
                    dom.getRoot().setAttribute("height", (height / 1440.0F) + "in");
                    dom.getRoot().setAttribute("viewBox", "0 0 " + width + " " + height);

                    final String svg = dom.toXml(true);

                    final ByteArrayOutputStream bytesSvg = new ByteArrayOutputStream();
                    final OutputStreamWriter writer = new OutputStreamWriter(bytesSvg);
                    final BufferedWriter buffer = new BufferedWriter(writer);
                    buffer.write(svg);
                    buffer.flush();
                    writer.flush();
                    bytesSvg.flush();
                    ((ImageOutputBuilder) this.outputBuilder).getImages().add(bytesSvg.toByteArray());
                    buffer.close();
                    writer.close();
                    bytesSvg.close();
                } catch (TinyException e) {
                    throw new IOException(e.getMessage(), e);
                }

                break;


            case 12: // EPS
                ((EPSDocumentGraphics2D) graphics).finish();
                epsStream.flush();

                ((ImageOutputBuilder) this.outputBuilder).getImages().add(epsStream.toByteArray());
                epsStream.close();
                epsStream = null;
                break;


            default:
                ByteArrayOutputStream bitmap = new ByteArrayOutputStream();
                // When bit 4 of the render extent is set, the image is replaced by the result of
                // GraphicsUtils.adjustImage before encoding.
                if (0 != (process.getRenderExtent() & 4))
                    bufferedImage = GraphicsUtils.adjustImage(bufferedImage);

                // The ARGB image is tried first. If the writer refuses it, the page is redrawn
                // over white into an RGB image and tried again, and a second refusal throws
                // IOException.
                if (!ImageHandler.saveAsBitmap(bufferedImage, iob.getFormatName(), iob.getDpi(), BufferedImage.TYPE_INT_ARGB, bitmap)) {
                    // Discards any bytes written by the failed attempt.
                    bitmap.close();
                    bitmap = new ByteArrayOutputStream();

                    final BufferedImage rgbImage = new java.awt.image.BufferedImage(bufferedImage.getWidth(),
                            bufferedImage.getHeight(),
                            java.awt.image.BufferedImage.TYPE_INT_RGB);
                    drawImageOnto(rgbImage, bufferedImage, Color.WHITE);
                    if (!ImageHandler.saveAsBitmap(rgbImage, iob.getFormatName(), iob.getDpi(), BufferedImage.TYPE_INT_RGB, bitmap))
                        throw new IOException("Cannot write Graphics2D object to stream in the format " + iob.getFormatName());
                }

                bitmap.flush();
                iob.getImages().add(bitmap.toByteArray());
                bitmap.close();
                break;

        }
    }


    /**
     * Encodes the current page if it is included, then adds every image in the builder's list to
     * the process's pages.
     */
    @Override
    public void endPage() throws IOException {
        if (isPageIncluded())
            finishOutput();
        for (byte[] bitmap : ((ImageOutputBuilder) outputBuilder).getImages())
            process.getPages().add(bitmap);
    }


    /**
     * Graphics is null before the first page, so the first call only sets up the renderer.
     */
    @Override
    public void startOutput() throws IOException {
        // if there is a buffered page, export it.
        if (graphics != null && isPageIncluded())
            finishOutput();

        initRenderer();
    }

    /**
     * A null includedPages includes every page, and so does any page number past the array's end;
     * with three entries, page 5 is included.
     */
    private boolean isPageIncluded() {
        if (includedPages == null)
            return true;
        if (outputBuilder.pageNumber >= includedPages.length)
            return true;
        return includedPages[outputBuilder.pageNumber];
    }
}
