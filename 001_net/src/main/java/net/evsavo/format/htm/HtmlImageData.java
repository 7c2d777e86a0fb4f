package net.evsavo.format.htm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 Contains information about an image: its file name, its bitmap type and the stream its data is written to.
 */
public class HtmlImageData {
	// file name of the image.
	private String imageName;

	// Stream the image data is written to. May be null.
	private OutputStream stream;

	// Type of image, HtmlImage.BITMAP_PNG, HtmlImage.BITMAP_JPG, ...
	private int bitmapType;

	// Whether the data has been written or not
	private boolean dataWritten = false;

	// encodedData contains Base64 encoding of image data to be embedded in page
	private String encodedData;

	/**
	 * Constructor. The image data is kept in memory.
	 */
	public HtmlImageData() {
		// With no file name, the data is collected in memory.
		imageName = "";
		stream = new ByteArrayOutputStream();
	}

	/**
	 * Constructor.
	 @param filename name of  image.
	 @param data stream to write the image itself to; may be null.
	 */
	public HtmlImageData(String filename, OutputStream data) {
		// A null file name is stored as "", so getImageName returns null only for a placeholder.
		imageName = (filename != null) ? filename : "";
		stream = data;
	}

	/**
	 * Constructor. No stream is used.
	 @param filename name of  image.
	 */
	public HtmlImageData(String filename) {
		imageName = (filename != null) ? filename : "";
		stream = null;
	}

	/**
	 * Constructor.
	 @param placeholder If true there is no name and no stream; if false the image data is kept in memory.
	 */
	public HtmlImageData(boolean placeholder) {
		if (placeholder) {
			// A placeholder is the only case with a null name.
			imageName = null;
			stream = null;
		} else {
			imageName = "";
			stream = new ByteArrayOutputStream();
		}
	}

	/**
	 * Directly set the filename for this image.
	 @param name Name of image file.
	 */
	public void setImageName(String name) {
		imageName = name;
	}

	/**
	 * Return the filename for this image.
	 @return the filename for this image.
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * write the image data into the stream. Only the first call writes anything.
	 *
	 @param imageData The image data.
	 * @throws java.io.IOException
	 */
	public void writeData(byte[] imageData) throws IOException {
		// The flag is set before writing, so a failed write is not retried and later data is
		// ignored. This holds even with no stream.
		if (dataWritten)
			return;
		dataWritten = true;
		if (stream != null) {
			stream.write(imageData);
			stream.flush();
		}
	}

	/**
	 * Stream to write the data to.
	 @return the stream to write the data to. May be null.
	 */
	public OutputStream getStream() {
		return stream;
	}

	/**
	 * Bitmap type of image, HtmlImage.BITMAP_PNG, HtmlImage.BITMAP_JPG, ...
	 */
	public void setBitmapType(int type) {
		bitmapType = type;
	}

	/**
	 * Bitmap type of image, HtmlImage.BITMAP_PNG, HtmlImage.BITMAP_JPG, ...
	 @return HtmlImage.BITMAP_PNG, HtmlImage.BITMAP_JPG, ...
	 */
	public int getBitmapType() {
		return bitmapType;
	}

	/**
	 * For debugging.
	 @return a string representation of this image
	 */
	public String toString() {
		// Any type other than PNG prints as JPG.
		return "img[" + this.imageName +
				":" + (this.bitmapType == HtmlImage.BITMAP_PNG ?
				"PNG" : "JPG") + "]" +
				(this.stream == null ? "" : "DATA");
	}

	/**
	 * Null until encodeToBase64 has been called.
	 */
	public String getEncodedData() {
		if (encodedData != null)
			return encodedData;
		return null;
	}

	public String encodeToBase64(byte[] data){
		// The result is cached, and each call replaces the last one. Base64 output is ASCII, so
		// the default charset reads it unchanged.
		encodedData = new String(Base64.encodeBase64(data));
		return encodedData;
	}
}
