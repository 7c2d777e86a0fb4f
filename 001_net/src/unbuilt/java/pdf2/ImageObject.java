package pdf2;

import java.util.HashMap;

/**
 * Contains image data.
 */
public abstract class ImageObject extends PdfStream {
  private static final PdfName typeKey = new PdfName("Type");
  private static final PdfName xObjectValue = new PdfName("XObject");
  private static final PdfName subtypeKey = new PdfName("Subtype");
  private static final PdfName imageKey = new PdfName("Image");
  protected static final PdfName deviceGrayKey = new PdfName("DeviceGray");
  protected static final PdfName deviceRgbKey = new PdfName("DeviceRGB");
  protected static final PdfName indexedKey = new PdfName("Indexed");

  protected boolean interpolate = false;
  protected boolean imageMask = false;
  protected int kind;
  protected float width, height;
  /**
   * -1 means no resolution has been set.
   */
  protected float xResolution = -1, yResolution = -1;
  protected float offset = 0;

  /**
   * Construct the image object.
   */
  ImageObject() {
    // Every image dictionary starts with Type XObject and Subtype Image; subclasses add the
    // remaining entries.
    HashMap map = new HashMap();
    map.put(typeKey, xObjectValue);
    map.put(subtypeKey, imageKey);
    dictionary = new PdfDictionary(map);
  }

  /**
   * Get the type of this image.
   * 
   * @return The image type.
   */
  int type() {
    return kind;
  }

  /**
   * Get the width of this image.
   * 
   * @return The image width.
   */
  synchronized public float width() {
    return width;
  }

  /**
   * Get the height of this image.
   * 
   * @return The image height.
   */
  synchronized public float height() {
    return height;
  }

  @Override
  public int hashCode() {
    // A java.nio buffer hashes only the elements after its position, so the position is reset to 0
    // to hash the whole content; this call moves the buffer's position.
    data.position(0);
    return data.hashCode();
  }
}
