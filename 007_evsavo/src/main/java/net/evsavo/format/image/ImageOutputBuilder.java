package net.evsavo.format.image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.evsavo.document.Document;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.graphics2D.Graphics2DOutputBuilder;
import net.evsavo.xmlreport.ProcessImage;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * OutputBuilder for images output.
 */
public class ImageOutputBuilder extends Graphics2DOutputBuilder {

  /**
   * byte array list
   */
  private List<byte[]> images;

  /**
   * format name
   */
  private String formatName;

  /**
   * format index into FORMAT_NAMES
   */
  private int format;

  /**
   * dpi
   */
  private int dpi;

  /**
   * The list index is the format code, and null slots are codes no output supports. Codes 10 (svg)
   * and 12 (eps) are drawn as vectors; every other code is a raster format.
   */
  public static final List<String> FORMAT_NAMES = Collections.unmodifiableList(Arrays.asList(new String[]{
      null, "png", "jpg", "tif", "bmp", "gif", null, null, null, null, "svg", null, "eps"}));

  /**
   * creates object for template (tree of document nodes).
   *
   * @param wrDoc    the Object for template
   * @param process  the ImageOutput
   * @param format The image format, an index into FORMAT_NAMES.
   * @param dpi    The DPI of the stream. If this is not positive, the "default.image.dpi" property is used.
   * @throws java.io.IOException              if an I/O error occurs
   * @throws net.evsavo.env.OutputLimitationException    if an output limitation is exceeded
   * @throws net.evsavo.env.xml.TinyException                     if some error while template processing occurred
   * @throws net.evsavo.format.TemplateParseException if some error in template occurred
   */
  public ImageOutputBuilder(Document wrDoc, ProcessImage process, int format, int dpi)
          throws IOException, OutputLimitationException, TinyException, TemplateParseException {
    super(wrDoc, process, new ImageGraphics2DOutput(wrDoc, process));
    // Rejects negative codes, codes past the list and null slots, such as 6 or 13.
    if ((format < 0) || (FORMAT_NAMES.size() <= format) || (FORMAT_NAMES.get(format) == null))
      throw new IllegalArgumentException("ImageOutput does not support format " + format);
    if (SystemWrapper.isAndroid())
      throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
    this.format = format;
    formatName = FORMAT_NAMES.get(format);
    // One byte array is appended per selected page.
    images = new ArrayList<byte[]>();
    // If dpi is not positive and the property is missing or empty, dpi stays 0, and raster pages
    // come out 1x1 pixel. A non-numeric property makes parseInt throw.
    if (dpi > 0)
      this.dpi = dpi;
    else {
      String num = EvsavoReports.getProperty("default.image.dpi");
      if ((num != null) && (num.length() > 0))
        this.dpi = Integer.parseInt(num);
    }
    // Must run last, because page setup reads format, format name and dpi back from this builder.
    renderer.process();
  }

  /**
   * gets format.
   *
   * @return format
   */
  public int getFormat() {
    return format;
  }

  /**
   * gets format name.
   *
   * @return format name
   */
  public String getFormatName() {
    return formatName;
  }

  /**
   * gets dpi.
   *
   * @return dpi
   */
  public int getDpi() {
    return dpi;
  }

  /**
   * gets result images.
   *
   * @return list of images
   */
  public List<byte[]> getImages() {
    return images;
  }

}
