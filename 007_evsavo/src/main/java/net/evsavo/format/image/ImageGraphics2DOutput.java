package net.evsavo.format.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.graphics2D.Graphics2DRenderer;
import net.evsavo.xmlreport.ProcessImage;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.w3c.dom.NodeList;

/**
 * Renders the document into image bytes.
 */
public class ImageGraphics2DOutput extends Graphics2DRenderer {
  /**
   * The owning ProcessImage
   */
  ProcessImage processImage;

  /**
   * The bitmap image for raster file formats.
   */
  private BufferedImage bitmap;

  /**
   * The EPS document graphics for writing EPS format.
   */
  private ByteArrayOutputStream epsStream;

  /**
   * The current section node we are rendering.
   */
  private ElementSection section;

  /**
   * Represents OutputCreator object for a certain input image (template).
   *
   * @param wrDoc        the template object representing document tree
   * @param process the process the images are added to
   * @throws java.io.IOException if an I/O error occurs
   */
  public ImageGraphics2DOutput(Document wrDoc, ProcessImage process) throws IOException {
    super(wrDoc, process);
    processImage = process;
  }

  /**
   * Setup graphics.
   *
   * @throws IOException if some IO error occurred
   */
  private void setupGraphics() throws IOException {
    // outputBuilder must be an ImageOutputBuilder, since format and dpi are read from it.
    ImageOutputBuilder iob = (ImageOutputBuilder) outputBuilder;
    int dpi;

    // Section sizes are in twips (1440 per inch).
    section = iob.getCurrentSection();
    int width = section.getPaperWidth().getValue();
    int height = section.getPaperHeight().getValue();
    // On pass 1 the canvas covers only the area inside the margins; the translate below shifts
    // drawing to match.
    if (pass == 1) {
      width -= section.getMarginLeft().getValue() + section.getMarginRight().getValue();
      height -= section.getMarginTop().getValue() + section.getMarginBottom().getValue();
    }
    switch (iob.getFormat()) {
      case 12: // eps
        // EPS: drawing stays in twips, scaled by 1/20 to points.
        EPSDocumentGraphics2D epsGraphics = new EPSDocumentGraphics2D(false);
        epsGraphics.setGraphicContext(new org.apache.xmlgraphics.java2d.GraphicContext());
        float scaleTwipsToPoints = 1 / 20F;
        AffineTransform scaleTwips = AffineTransform.getScaleInstance(scaleTwipsToPoints, scaleTwipsToPoints);
        epsGraphics.transform(scaleTwips);
        epsStream = new ByteArrayOutputStream();
        // The page size is given in whole points, truncated: 12240 twips gives 612.
        epsGraphics.setupDocument(epsStream, width / 20, height / 20);
        graphics = epsGraphics;
        break;

      case 10: // svg
        // The SVG canvas is sized in twips; writeOutput later adds the inch size and viewBox.
        graphics = new SVGGraphics2D(width, height);
        break;

      default:
        // Raster: pixels = twips * dpi / 1440, at least 1. For example, 12240 twips at 96 dpi
        // gives 816 pixels. The product is an int, so width * dpi must stay below 2^31.
        dpi = iob.getDpi();
        int pixelsWidth = Math.max(1, width * dpi / 1440);
        int pixelsHeight = Math.max(1, height * dpi / 1440);
        bitmap = new BufferedImage(pixelsWidth, pixelsHeight, BufferedImage.TYPE_INT_ARGB);
        graphics = bitmap.createGraphics();
        // Scaling keeps drawing coordinates in twips: at 96 dpi one twip is 1/15 pixel.
        float scaleTwipsToPixels = dpi / 1440F;
        scaleTwips = AffineTransform.getScaleInstance(scaleTwipsToPixels, scaleTwipsToPixels);
        graphics.transform(scaleTwips);
        graphics.setColor(Color.black);
        break;
    }

    // Skipped for EPS. Other formats are cleared to fully transparent white, so raster pages start
    // transparent until they are written.
    if (iob.getFormat() != 12) {
      graphics.setBackground(new Color(0x00FFFFFF, true));
      graphics.clearRect(0, 0, width, height);
    }

    // Applied after the clear, so the clear starts at the canvas origin while later drawing is
    // shifted past the margins.
    if (pass == 1)
      graphics.translate(-section.getMarginLeft().getValue(), -section.getMarginTop().getValue());

    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
  }

  /**
   * Write the output for the image.
   *
   * @throws IOException if an error writing to the output
   */
  private void writeOutput() throws IOException {
    ImageOutputBuilder iob = (ImageOutputBuilder) outputBuilder;

    switch (iob.getFormat()) {
      case 12: // eps
        // The bytes come from the stream opened in setupGraphics; dropping it lets the next page
        // open a fresh one.
        ((EPSDocumentGraphics2D) graphics).finish();
        epsStream.flush();
        ((ImageOutputBuilder) outputBuilder).getImages().add(epsStream.toByteArray());
        epsStream.close();
        epsStream = null;
        break;

      case 10: // svg
        try {
          SVGGraphics2D svgGenerator = (SVGGraphics2D) graphics;
          // Twips: the inch size is twips / 1440, so 12240 gives 8.5in, and the viewBox keeps twip
          // units.
          int width = section.getPaperWidth().getValue();
          int height = section.getPaperHeight().getValue();
          if (pass == 1) {
            width -= section.getMarginLeft().getValue() + section.getMarginRight().getValue();
            height -= section.getMarginTop().getValue() + section.getMarginBottom().getValue();
          }

          String svgElement = svgGenerator.getSVGElement();
          // The SVG text is reparsed so root attributes can be set before it is serialized again.
          XmlDocument dom = XmlDocument.parse(new ByteArrayInputStream(svgElement.getBytes("UTF-8")));
          dom.getRoot().addAttribute2("width", width / 1440F + "in");
          dom.getRoot().addAttribute2("height", height / 1440F + "in");
          dom.getRoot().addAttribute2("viewBox", "0 0 " + width + " " + height);
          String svg = dom.toXmlString(true);
          ByteArrayOutputStream bytesSvg = new ByteArrayOutputStream();
          OutputStreamWriter writer = new OutputStreamWriter(bytesSvg);
          BufferedWriter buffer = new BufferedWriter(writer);
          buffer.write(svg);
          buffer.flush();
          writer.flush();
          bytesSvg.flush();
          ((ImageOutputBuilder) outputBuilder).getImages().add(bytesSvg.toByteArray());
          buffer.close();
          writer.close();
          bytesSvg.close();
        } catch (TinyException e) {
          // Parse errors surface as IOException to match this method's throws clause.
          throw new IOException(e.getMessage(), e);
        }
        break;

      default:
        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        // The first try keeps alpha. If no writer takes the ARGB image, the retry uses RGB on
        // white, and failing that too throws.
        if (!writeImage(bitmap, iob.getFormatName(), iob.getDpi(), BufferedImage.TYPE_INT_ARGB, bitmapStream)) {
          // retry with an image that has no alpha channel
          bitmapStream.close();
          bitmapStream = new ByteArrayOutputStream();
          // In the copy, transparent pixels become white.
          BufferedImage rgbImage = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
          copyImage(rgbImage, bitmap, Color.WHITE);
          if (!writeImage(rgbImage, iob.getFormatName(), iob.getDpi(), BufferedImage.TYPE_INT_RGB, bitmapStream))
            throw new IOException("Cannot write Graphics2D object to stream in the format " + iob.getFormatName());
        }
        bitmapStream.flush();
        ((ImageOutputBuilder) outputBuilder).getImages().add(bitmapStream.toByteArray());
        bitmapStream.close();
        break;
    }
  }


  /**
   * Write the image to the output in the given format. For png, jpg, tif, tiff and gif the DPI is
   * written to the image metadata.
   *
   * @param image               The image to write in the output.
   * @param formatName          The format name (png, jpg, tif, bmp, gif).
   * @param dpi                 the DPI of the image.
   * @param bufferedImageType   The BufferedImage.type of the image.
   * @param output              The output to write to.
   * @return true if was able to write to the output.
   * @throws IOException if writing fails.
   */
  private static boolean writeImage(BufferedImage image, String formatName, int dpi, int bufferedImageType, OutputStream output)
          throws IOException {

    // Only png, jpg, tif, tiff and gif get DPI metadata. Other formats go straight to
    // ImageIO.write, which returns false when no writer fits.
    if (!formatName.toLowerCase().equals("png") && !formatName.toLowerCase().equals("jpg") &&
            !formatName.toLowerCase().equals("tif") && !formatName.toLowerCase().equals("tiff") &&
            !formatName.toLowerCase().equals("gif"))
      return ImageIO.write(image, formatName, output);

    // Only the first writer with writable standard metadata is used, and its outcome is the
    // result; if none qualify, the result is false.
    Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName(formatName);
    while (iw.hasNext()) {
      ImageWriter writer = iw.next();
      // Metadata is built for the given image type, so the RGB retry gets RGB defaults.
      ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(bufferedImageType);
      IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writer.getDefaultWriteParam());
      // The DPI is merged through the standard metadata tree, so writers that lack it or are
      // read-only are skipped.
      if (metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported())
        continue;

      addDpiMetadata(metadata, dpi);

      try {
        ImageOutputStream stream = ImageIO.createImageOutputStream(output);

        try {
          writer.setOutput(stream);

          // For non-jpg formats transparent areas are filled with white in place, which changes
          // the caller's image.
          if (!formatName.toLowerCase().equals("jpg")) {
            // fill the transparent background with white
            fillBackground(image, Color.WHITE);
            writer.write(null, new IIOImage(image, null, metadata), null);
          } else {
            // convert to an image without alpha channel for jpg
            BufferedImage jpgImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            copyImage(jpgImage, image, null);
            writer.write(null, new IIOImage(jpgImage, null, metadata), null);
          }

        } finally {
          if (stream != null)
            stream.close();
        }
      } catch (Exception ex) {
        // Any failure, from I/O or from the writer, returns false so the caller can retry without
        // alpha.
        return false;
      }

      return true;
    }

    return false;
  }

  /**
   * Add DPI metadata to the image.
   *
   * @param metadata The metadata to update.
   * @param dpi      The new DPI value.
   * @throws IIOInvalidTreeException If setting the metadata is not accepted for some reason.
   */
  private static void addDpiMetadata(IIOMetadata metadata, int dpi) throws IIOInvalidTreeException {
    // The size of a pixel in millimetres: 96 dpi gives about 0.2646.
    double pixelSizeMilli = 25.4 / dpi;

    IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
    horiz.setAttribute("value", Double.toString(pixelSizeMilli));

    IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
    vert.setAttribute("value", Double.toString(pixelSizeMilli));

    IIOMetadataNode dim = new IIOMetadataNode("Dimension");
    dim.appendChild(horiz);
    dim.appendChild(vert);

    IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
    root.appendChild(dim);

    // A tree the writer does not accept throws IIOInvalidTreeException, which writeImage does not
    // catch.
    metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);

    // The JDK's PNG and JPEG writers read that size otherwise (PNG as dots per millimetre, JPEG as
    // 1 / (10 * size) dots per centimetre), so their own density nodes are given the dpi as well.
    String nativeFormat = metadata.getNativeMetadataFormatName();
    IIOMetadataNode nativeRoot = (IIOMetadataNode) metadata.getAsTree(nativeFormat);
    NodeList png = nativeRoot.getElementsByTagName("pHYs");
    NodeList jpg = nativeRoot.getElementsByTagName("app0JFIF");
    if (png.getLength() > 0) {
      String dotsPerMetre = Long.toString(Math.round(dpi / 0.0254));
      ((IIOMetadataNode) png.item(0)).setAttribute("pixelsPerUnitXAxis", dotsPerMetre);
      ((IIOMetadataNode) png.item(0)).setAttribute("pixelsPerUnitYAxis", dotsPerMetre);
    } else if (jpg.getLength() > 0) {
      ((IIOMetadataNode) jpg.item(0)).setAttribute("resUnits", "1");
      ((IIOMetadataNode) jpg.item(0)).setAttribute("Xdensity", Integer.toString(dpi));
      ((IIOMetadataNode) jpg.item(0)).setAttribute("Ydensity", Integer.toString(dpi));
    } else
      return;
    metadata.setFromTree(nativeFormat, nativeRoot);
  }

  /**
   * Fill the background with the given color.
   *
   * @param image The image.
   * @param color The color to fill with.
   */
  private static void fillBackground(BufferedImage image, Color color) {
    // Paints the given color behind the image, filling transparent pixels; the image passed in is
    // modified.
    Graphics2D background = image.createGraphics();
    background.setComposite(AlphaComposite.DstOver);
    background.setColor(color);
    background.fillRect(0, 0, image.getWidth(), image.getHeight());
  }

  /**
   * Copy the image to the RGB image.
   *
   * @param rgbImage The RGB image.
   * @param image    The image.
   * @param color    The color to fill with.
   */
  private static void copyImage(BufferedImage rgbImage, BufferedImage image, Color color) {
    // A null color draws with no background fill, which is how the jpg copy is made.
    rgbImage.createGraphics().drawImage(image, 0, 0, color, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void finish() throws IOException {
    // The last page is written here, because process() writes a page only when the next one
    // begins.
    if (isPageSelected()) {
      writeOutput();
    }
    ImageOutputBuilder iob = (ImageOutputBuilder) outputBuilder;
    // All collected images go to the process only after the last page, in the order they were
    // written.
    for(byte[] bitmapBytes : iob.getImages())
      processImage.getPages().add(bitmapBytes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process() throws IOException {
    // Writes the previous page before setting up the new one; nothing is written until graphics
    // exist.
    if (graphics != null && isPageSelected()) {
      writeOutput();
    }
    setupGraphics();
  }

  /**
   * Return if the current page is a selected page.
   *
   * @return true to process the data and output, false to ignore - use to support page selection.
   */
  private boolean isPageSelected() {
    // if selectedPages is missing entirely or does not have an entry for this page, then it is assumed the page is selected.
    if (selectedPages == null)
      return true;
    // Pages past the end of the array count as selected: with length 3, page index 5 is selected.
    if (outputBuilder.pageIndex >= selectedPages.length)
      return true;
    return selectedPages[outputBuilder.pageIndex];
  }
}
