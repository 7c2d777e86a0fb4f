package net.evsavo.format.htm;

import java.io.OutputStream;

/**
 * An image written out with the HTML.
 */
public class HtmlImage {
	/**
	 * Type codes. BITMAP_UNKNOWN (0) is what stringToTypeNoError returns for an unrecognised
	 * extension, and typeToStr rejects it.
	 */
	public final static int BITMAP_UNKNOWN = 0;
	public final static int BITMAP_PNG = 1;
	public final static int BITMAP_JPG = 2;
	public final static int BITMAP_TIF = 3;
	public final static int BITMAP_BMP = 4;
	public final static int BITMAP_GIF = 5;
	public final static int BITMAP_WMF = 6;
	public final static int BITMAP_WMZ = 7;
	public final static int BITMAP_EMF = 8;
	public final static int BITMAP_EMZ = 9;

	/**
	 * All image state lives here, and this class only delegates to it.
	 */
	HtmlImageData data;

	/**
	 * Constructor. The image data is kept in memory.
	 */
	public HtmlImage() {
		data = new HtmlImageData();
	}

	/**
	 * Constructor.
	 @param filename The name of this file.
	 @param stream Output stream created for this file
	 */
	public HtmlImage(String filename, OutputStream stream) {
		data = new HtmlImageData(filename, stream);
	}

	/**
	 * Constructor.
	 @param filename The name of this file.
	 */
	public HtmlImage(String filename) {
		data = new HtmlImageData(filename);
	}

	/**
	 * Constructor.
	 @param placeholder If true the image has no name and no stream, otherwise (false) the image data is kept in memory.
	 */
	public HtmlImage(boolean placeholder) {
		data = new HtmlImageData(placeholder);
	}

	public String getName() {
		return data.getImageName();
	}

	public void setBitmapType(int bmpType) {
		data.setBitmapType(bmpType);
	}

	public int getBitmapType() {
		return data.getBitmapType();
	}

	public OutputStream getStream() {
		return data.getStream();
	}

	/**
	 * based on the image extension, return the type.
	 @param name Name of image to return type of.
	 @return the type.
	 */
	public static int stringToType(String name) {
		// An unrecognised extension throws instead of returning BITMAP_UNKNOWN.
		int n = stringToTypeNoError(name);
		if (n == BITMAP_UNKNOWN)
			throw new IllegalArgumentException("unknown bitmap type " + name);
		return n;
	}

	public static int stringToTypeNoError(String name) {
		// The text after the last dot is matched, case-insensitively, so "Photo.JPEG" gives
		// BITMAP_JPG. A name without a dot is matched whole, so "png" works.
		int dot = name.lastIndexOf('.');
		if (dot != -1)
			name = name.substring(dot + 1);
		name = name.toLowerCase();
		if (name.equals("bmp") || name.equals("dib"))
			return BITMAP_BMP;
		else if (name.equals("emf"))
			return BITMAP_EMF;
		else if (name.equals("emz"))
			return BITMAP_EMZ;
		else if (name.equals("gif"))
			return BITMAP_GIF;
		else if (name.equals("jpg") || name.equals("jpeg"))
			return BITMAP_JPG;
		else if (name.equals("png"))
			return BITMAP_PNG;
		else if (name.equals("tif") || name.equals("tiff"))
			return BITMAP_TIF;
		else if (name.equals("wmf"))
			return BITMAP_WMF;
		else if (name.equals("wmz"))
			return BITMAP_WMZ;
		return BITMAP_UNKNOWN;
	}

	/**
	 * convert the internal file type into a string.
	 @param t internal file type code.
	 @return a string.
	 */
	public static String typeToStr(int t) {
		// Returns the short form, so "jpeg", "tiff" and "dib" come back as "jpg", "tif" and "bmp".
		// Unknown codes throw.
		switch (t) {
			case BITMAP_BMP:
				return "bmp";
			case BITMAP_EMF:
				return "emf";
			case BITMAP_EMZ:
				return "emz";
			case BITMAP_GIF:
				return "gif";
			case BITMAP_JPG:
				return "jpg";
			case BITMAP_PNG:
				return "png";
			case BITMAP_TIF:
				return "tif";
			case BITMAP_WMF:
				return "wmf";
			case BITMAP_WMZ:
				return "wmz";
		}
		throw new IllegalArgumentException("Unknown file type: " + t);
	}
}
