package net.evsavo.env.image;

import com.keypoint.PngEncoder;

import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;

import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;

/**
 * Image handling routines for java 1.3.
 *
 */

public class ImageHandler13
        implements ImageObserver {

    /**
     * Convert an image to a packed array of bytes (RGB values) in the specified format.
     *
     * @param image    The Image to convert.
     * @param dpi      The desired Dpi (if the new format
     *                 supports it), usually the dpi of the image.
     * @param fileType Desired image type (HtmlImage.TYPE_* value).
     * @return         The binary RGB values of the bitmap.
     */
    public static byte[] imageToBitmap(BufferedImage image, float dpi, int fileType) {
        // only support png for java 1.3
        if (fileType != 1)
            throw new UnsupportedOperationException("java 1.3 can only convert to png");
        PngEncoder encoder = new PngEncoder(image, false, 0, 9);
        // dpi is truncated, not rounded. For example, 96.7 becomes 96.
        encoder.setDpi((int)dpi, (int)dpi);
        return (encoder.pngEncode());
    }

    /**
     * Convert an image to a packed array of bytes (RGB values) in the specified format.
     *
     * @param bitmap    The binary RGB values of the bitmap in an unknown format.
     * @return          The image.
     */
    public static FullImage bitmapToBitmap(byte[] bitmap)
            throws IOException {
        // The image is decoded through the AWT Toolkit and waited on synchronously. The Label only
        // serves as the MediaTracker's component. Without AWT classes a NoClassDefFoundError is
        // reported and rethrown.
        Image image;
        try {
            Label component = new Label();
            MediaTracker tracker = new MediaTracker(component);
            image = Toolkit.getDefaultToolkit().createImage(bitmap);

            int id;
            synchronized (tracker) {
                id = nextImageId++;
            }
            tracker.addImage(image, id);
            try {
                tracker.waitForID(id);
            } catch (InterruptedException e) {
                // An interrupted wait is reported as an IOException.
                throw new IOException("Thread error reading bitmap");
            }
        } catch (NoClassDefFoundError ncdf) {
            System.err.println("You cannot process images in headless mode under java 1.3");
            throw ncdf;
        }

        int sizeX = image.getWidth(null);
        int sizeY = image.getHeight(null);
        // Only the dimensions are kept, so the decoded pixels are released. The original bytes are
        // what is stored.
        image.flush();
        // The Toolkit reports -1 when it could not decode the data.
        if ((sizeX == -1) || (sizeY == -1))
            throw new java.io.IOException("Unknown bitmap format - you need java 1.4 and JAI for this format");

        int format = 1;
        // This reads indexes 0 through 6. Anything without an FF D8 or FF E0 pair is labelled 1. Example:
        // FF D8 FF E1 matches at i=0, giving 2.
        for (int i = 0; i < 6; i++) {
            if ((bitmap[i] == (byte)0xff) && ((bitmap[i + 1] == (byte)0xe0) || (bitmap[i + 1] == (byte)0xd8))) {  // 0xffd8 or 0xffe0 marker means jpg
                format = 2;
                break;
            }
        }
        // A dpi of -1 marks it as unknown, since the Toolkit does not report resolution.
        return new FullImage(sizeX, sizeY, -1, -1, format, bitmap);
    }

    /**
     * Read the size and format of an image from the packed array of bytes.
     *
     * @param bitmap    The binary RGB values of the bitmap.
     * @return          The image information.
     */
    public static ImageInfo readBitmapHeader(byte bitmap[])
            throws IOException {
        Image image;

        try {
            Label component = new Label();
            MediaTracker tracker = new MediaTracker(component);
            image = Toolkit.getDefaultToolkit().createImage(bitmap);

            int id;
            synchronized (tracker) {
                id = nextImageId++;
            }
            tracker.addImage(image, id);
            try {
                tracker.waitForID(id);
            } catch (InterruptedException e) {
                throw new IOException("Thread error reading bitmap");
            }
        } catch (NoClassDefFoundError ncdf) {
            System.err.println("You cannot process images in headless mode under java 1.3");
            throw ncdf;
        }

        int sizeX = image.getWidth(null);
        int sizeY = image.getHeight(null);
        image.flush();
        if ((sizeX == -1) || (sizeY == -1))
            throw new java.io.IOException("Unknown bitmap format - you need java 1.4 and JAI for this format");

        int format = 1;
        for (int i = 0; i < 6; i++) {
            if ((bitmap[i] == (byte)0xff) && ((bitmap[i + 1] == (byte)0xe0) || (bitmap[i + 1] == (byte)0xd8))) {  // 0xffd8 or 0xffe0 marker means jpg
                format = 2;
                break;
            }
        }
        // The format detection here matches bitmapToBitmap, but no image bytes are kept.
        return new ImageInfo(sizeX, sizeY, -1, -1, format);
    }

    /**
     * This method is called when information about an image which was
     * previously requested using an asynchronous interface becomes
     * available.
     *
     * @param image The image being observed.
     * @param infoflags   Flags indicating what information from the image is now available
     * @param x An unsigned integer indicating the <i>x</i> coordinate of the image.
     * @param y An unsigned integer indicating the <i>y</i> coordinate of the image.
     * @param width An unsigned integer indicating the width of the image.
     * @param height An unsigned integer indicating the height of the image.
     * @return <code>true</code> if <code>infoflags</code> indicates
     * that the imageUpdate callback should be called again
     * (with an updated <code>infoflags</code> value)
     * to obtain more information about the image;
     * otherwise, <code>false</code>.
     */
    public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
        // Returning false asks for no further updates. The static methods pass null observers
        // anyway.
        return false;
    }

    /**
     * The counter is shared by both methods for tracker ids.
     */
    private static int nextImageId = 0;
}
