package net.evsavo.format.pdf;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.Logger;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * This class writes a tagged PDF document in which every image carries alternative text.
 */
public class PdfDocumentWriter extends PdfDocumentWrapper {


  /** The logger. */
  protected static Logger logger3 = Logger.getLogger(PdfDocumentWriter.class);

  /** Map for caching images. Key is the image index. Value is the image. */
  private Map imageCache2 = new HashMap();

  /**
   * Opens a document.
   *
   * @param rtfDoc The RTF document to open.
   * @param file the file to write to.
   * @param process the process definition.
   * @param rgbTransparencyBlending true to use RGB color space blending instead of the default Luminosity blending..
   */
  public PdfDocumentWriter(Document rtfDoc, OutputStream file, ProcessPdf process,
                           boolean rgbTransparencyBlending) throws IOException {
    super(rtfDoc, file, process, rgbTransparencyBlending);

    // Relies on the base constructor having already set document2 and pdfWriter.
    document2.addLanguage(EvsavoReports.getDefaultLocale().getLanguage());
    pdfWriter.setViewerPreferences(PdfWriter.DisplayDocTitle);
    // The title is only added when non-empty. DisplayDocTitle makes viewers show it instead of the
    // file name.
    if (process.getTitle().length() > 0)
      document2.addTitle(process.getTitle());
    pdfWriter.createXmpMetadata();
  }

  @Override
  protected void createWriter(OutputStream file) throws DocumentException {
    super.createWriter(file);
    // Tagging is switched on straight after the writer is created, before any content is written.
    pdfWriter.setTagged(0);

  }


  /**
   * Paints the picture in the current PDF page
   *
   * @param elem the instance from the document
   * @param crop the clipping rectangle, or null for none
   * @param defaultDPI the override default DPI
   * @param linkOn the link on the picture, or null for none
   * @throws java.io.IOException on iText error or when the picture has no alternative text
   */
  @Override
  public void drawPict(ElementPict elem, RectangleInt crop, int defaultDPI,
                       ElementLink linkOn, int level) throws IOException {
    // Missing or empty alt text stops the whole output with an IOException naming the element. A
    // null element passes this check.
    if (elem != null && (elem.getAltText() == null || elem.getAltText().equals(""))) {
      throw new IOException("All Images/Charts require Alternative Text to create PDF/UA output. The following is missing Alternative Text: " + elem.getName() + "");
    }
    if (elem.getPdfData() != null) { // This is a PdfImportedPage with the vector img stored in it
      PdfReader reader = new PdfReader(new ByteArrayInputStream(elem.getPdfData()));
      PdfImportedPage page = null;
      page = pdfWriter.getImportedPage(reader, 1);
      page.setAccessibleAttribute(PdfName.ALT, new PdfString(elem.getAltText()));
      float height = document2.getPageSize().getHeight();
      // Imports page 1 of the embedded PDF as a template. The y value is the flipped bottom edge:
      // with top 1440, height 720 and a 792 pt page, y = 792 - 108 = 684. This path returns before
      // the link and crop steps.
      content.addTemplate(page, elem.getLeft() / 20F, height - (elem.getTop() + elem.getHeight()) / 20F);
      return;
    }

    // The image must be positioned before the link, because the action rectangle uses its absolute
    // coordinates.
    Image img = getPictImage(elem, elem.getImageIndex(), defaultDPI);

    img.setAccessibleAttribute(PdfName.ALT, new PdfString(elem.getAltText()));
    if (linkOn != null) {
      PdfAction action;
      // Type 1 is a local destination in this document. Any other type is passed to PdfAction as a
      // URL.
      if (linkOn.getType() != 1)
        action = new PdfAction(linkOn.getTarget());
      else { // local reference to X
        action = PdfAction.gotoLocalPage(linkOn.getTarget(), false);
      }

      content.setAction(action, img.getAbsoluteX(), img.getAbsoluteY(), img.getAbsoluteX() + img.getScaledWidth(), img.getAbsoluteY() + img.getScaledHeight());
    }
    try {
      PdfContentByte cb = content;
      // The clip is bracketed by saveState and restoreState so it cannot affect later drawing.
      // newPath ends the clip path without painting it.
      if (crop != null) {
        cb.saveState();
        cb.rectangle(crop.x / 20F, document2.getPageSize().getHeight() - crop.getBottom() / 20F,
              crop.width / 20F, crop.height / 20F);
        cb.clip();
        cb.newPath();
      }
      // Drops the soft mask, so the image draws without transparency.
      if (transparencyDisabled)
        img.setSmask(false);
      cb.addImage(img);
      if (crop != null) {
        cb.restoreState();
      }
    } catch (DocumentException e) {
      // Only the message of the DocumentException is kept.
      throw new IOException(e.getMessage());
    }

  }

  /**
   * Loads an image from the RTF document into an iText image. The image is
   * scaled and placed in the correct location (but is in absolute page coordinates).
   *
   * @param elem the instance from the document.
   * @return iText {@link Image image}
   * @throws IOException on error.
   */
  private Image getPictImage(ElementPict elem, int imageIndex, int defaultDPI) throws IOException {
    RectangleInt rectImage = elem.getBounds();

    // The cache hands back the same Image object for a given index, and its scale and position are
    // overwritten on every call. Each placement must be drawn before this method is called again
    // for that index.
    Integer key = imageIndex;
    Image img;
    if (imageCache2.containsKey(key)) {
      img = (Image) imageCache2.get(key);
    }
    else
    {
      img = getImage(document.getDocHeader(), elem, rectImage.getWidth(), rectImage.getHeight(), defaultDPI);
      imageCache2.put(key, img);
    }

    // Twips to points, dividing by 20. For example a 2880 x 1440 twip picture scales to 144 x 72
    // pt.
    img.scaleAbsolute(rectImage.getWidth() / 20f, rectImage.getHeight() / 20f);
    float height = document2.getPageSize().getHeight();
    // PDF y runs upward from the bottom, so the top edge is flipped and the scaled height
    // subtracted.
    img.setAbsolutePosition(rectImage.getX() / 20f, height - rectImage.getY() / 20f - img.getScaledHeight());

    return img;
  }

  /**
   * This is the first step in converting the picture to a printable
   * image. Here we try to get an Image from iText that matches the document element.
   *
   * @param elem the original document image.
   * @return the iText image.
   * @throws IOException on error.
   */
  private static Image getImage(DocHeader docHeader, ElementPict elem, int imageWidthTwips, int imageHeightTwips,
                                int dpi) throws IOException {

    DocHeader.PictData pict = docHeader.getPict(elem.getImageIndex());
    if (HtmlImage.isMetafile(pict.getFormat()))
      return loadBitmapImage(docHeader, elem.getImageIndex(), imageWidthTwips, imageHeightTwips, dpi);

    FullImage fi = elem.getFullImage(docHeader);
    RectangleInt rectImage = elem.getBounds();

    return toItextImage(rectImage.getWidth(), rectImage.getHeight(), dpi, fi);
  }

  /** Convert the full image to an iText image, resizing as needed
   *
   * @param imageWidthTwips the desired width of the image.
   * @param imageHeightTwips the desired height of the image.
   * @param dpi the dpi at which to use the image.
   * @param fi the full bitmap image to convert
   * @return iText Image
   */
  private static Image toItextImage(int imageWidthTwips, int imageHeightTwips, int dpi, FullImage fi) throws IOException {
    try {
      try {
        // Tries the raw bytes first. If iText throws a RuntimeException, the bitmap is converted
        // and read again, and a second failure propagates.
        return Image.getInstance(fi.getData());
      } catch (RuntimeException ex) {
        // iText could not read the data, convert the bitmap and try again
        fi = ImageHandler.bitmapToBitmap(fi.getData(), fi.getFormat(), new int[]{1}, dpi, dpi, imageWidthTwips, imageHeightTwips);
        return Image.getInstance(fi.getData());
      }
    } catch (BadElementException e) {
      throw new IOException(e.getMessage());
    }
  }


}
