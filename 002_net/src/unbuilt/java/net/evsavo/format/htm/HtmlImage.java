package net.evsavo.format.htm;

import java.io.OutputStream;

/** Represents a single image and its bitmap type.
 *  */
public class HtmlImage {

	/**
	 * Type codes; 0 means unknown and is never returned by stringToType.
	 */
	public static final int BITMAP_PNG = 1;
	public static final int BITMAP_JPG = 2;
	public static final int BITMAP_TIF = 3;
	public static final int BITMAP_BMP = 4;
	public static final int BITMAP_GIF = 5;
	public static final int BITMAP_WMF = 6;
	public static final int BITMAP_WMZ = 7;
	public static final int BITMAP_EMF = 8;
	public static final int BITMAP_EMZ = 9;
	public static final int BITMAP_UNKNOWN = 0;

	ImageData impl;
	
	/** Creates a new HtmlImage suitable for use as a temp object
	 */
	public HtmlImage() {
		impl = new ImageData();
	}
	
	/** Creates an image with the given name and output stream.
	 */
	public HtmlImage(String name, OutputStream ins) {
		impl = new ImageData(name, ins);
	}
	
	/** Creates an image with the given name.
	 */
	public HtmlImage(String name) {
		impl = new ImageData(name);
	}
	
	/** Gets the name of the image.
	 */
	public String getName() {
		// The name is kept as the image's alt text.
		return impl.getAltText();
	}

	/** Sets the type of image, one of the BITMAP_ values.
	 */
	public void setBitmapType(int bmt) {
		impl.setFormat(bmt);
	}

	public int getBitmapType() {
		return impl.getFormat();
	}

	public OutputStream getStream() {
		return impl.getOutput();
	}

	/**
	 * Throws IllegalArgumentException for any extension that maps to 0.
	 */
	public static int stringToType(String txt) {
		int sss = stringToTypeNoError(txt);
		if (sss == 0)
			throw new IllegalArgumentException("unknown bitmap type " + txt);

		return sss;
	}

	public static int stringToTypeNoError(String txt) {
		// Accepts an extension with or without the leading dot, in any case, so ".JPEG" gives
		// BITMAP_JPG; a null txt throws NullPointerException.
		if (txt.startsWith("."))
			txt = txt.substring(1);
		txt = txt.toLowerCase();
		if (txt.equals("bmp") || txt.equals("dib"))
			return BITMAP_BMP;
		else if (txt.equals("emf"))
			return BITMAP_EMF;
		else if (txt.equals("emz"))
			return BITMAP_EMZ;
		else if (txt.equals("gif"))
			return BITMAP_GIF;
		else if (txt.equals("jpg") || txt.equals("jpeg"))
			return BITMAP_JPG;
		else if (txt.equals("png"))
			return BITMAP_PNG;
		else if (txt.equals("tif") || txt.equals("tiff"))
			return BITMAP_TIF;
		else if (txt.equals("wmf"))
			return BITMAP_WMF;
		else if (txt.equals("wmz"))
			return BITMAP_WMZ;
		else
			return 0;
	}
	
	/**
	 * Returns the short extension, so bmp, jpg and tif round-trip while dib, jpeg and tiff do not.
	 */
	public static String typeToStr(int type) {
		switch (type) {
			case BITMAP_PNG:
				return "png";
			case BITMAP_JPG:
				return "jpg";
			case BITMAP_TIF:
				return "tif";
			case BITMAP_BMP:
				return "bmp";
			case BITMAP_GIF:
				return "gif";
			case BITMAP_WMF:
				return "wmf";
			case BITMAP_WMZ:
				return "wmz";
			case BITMAP_EMF:
				return "emf";
			case BITMAP_EMZ:
				return "emz";
			default:
				throw new IllegalArgumentException("Unknown file type: " + type);
		}
	}
}
