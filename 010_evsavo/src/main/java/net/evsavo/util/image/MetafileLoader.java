package net.evsavo.util.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.image.MetaInputStream;
import net.evsavo.env.image.WmfCodec;
import net.evsavo.util.ImageInfo;

/**
 * <p>
 * Reads Windows metafiles (WMF) and enhanced metafiles (EMF) without the caller
 * needing to know which of the two types the stream holds.
 */
public class MetafileLoader {


	/**
	 * Finds the dimensions of a metafile image. Handles both wmf and emf images
	 * by looking at the header of the stream.
	 * 
	 * @param in           Input stream
	 * @param xDpi         Dots per inch in the horizontal axis
	 * @param yDpi         Dots per inch in the vertical axis
	 * @return             Width and height of image
	 * @throws IOException If the stream is not a windows metafile
	 */
	public static ImageInfo getImageInfo(InputStream in, int xDpi, int yDpi) throws IOException {
		// The mark lets each reader re-read the stream from its first byte after the header has
		// been checked.
		in.mark(40);
		MetaInputStream mis = new MetaInputStream(in);

		// A windows meta file
		int fileId = mis.readDword();
		// Either of these two leading dwords marks a WMF stream.
		if (fileId == 0x9ac6cdd7 || fileId == 0x00090001) {
			in.reset();
			return WmfCodec.readInfo(in, xDpi, yDpi);

		// A windows enhanced meta file: header record, its size, then the signature 32 bytes further on
		} else if (fileId == 0x01) {
			// The second dword is the header record's size; anything under 88 bytes is rejected.
			int sig = mis.readDword();
			if (sig < 88)
				throw new IOException("Not a windows metafile");
			mis.skip(32);
			sig = mis.readDword();
			if (sig != 0x464D4520)
				throw new IOException("Not a windows metafile");
			// Rewind so the EMF reader reads the header record itself.
			in.reset();
			return WmfCodec.readInfo(in, xDpi, yDpi);
		} else
			throw new IOException("Not a windows metafile");
	}

	
	/**
	 * Loads an image that is in a metafile format.
	 * 
	 * @param in            the stream holding the metafile
	 * @param xDpi          the resolution in the x-direction
	 * @param yDpi          the resolution of the y-direction
	 * @param widTwips      the width of the image in twips
	 * @param htTwips       the height of the image in twips
	 * @return              the image made from the stream
	 * @throws IOException  if the stream cannot be read
	 */
	public static BufferedImage loadImage(final InputStream in, final int xDpi, final int yDpi, final int widTwips, final int htTwips) throws IOException {

		// Determine what type of file we are reading
		in.mark(4);
		// Only one dword is read before the reset, which fits inside the mark of 4 bytes.
		MetaInputStream mis = new MetaInputStream(in);
		int fileId = mis.readDword();
		// Rewind before choosing a reader, because both constructors expect the stream to start at
		// the header.
		in.reset();

		// A windows meta file
		if (fileId == 0x9ac6cdd7 || fileId == 0x00090001) {
			return WmfCodec.readImage(in, xDpi, yDpi, widTwips, htTwips);

		// A Windows enhanced meta file
		} else {
			// Every leading dword other than the two WMF ids goes to the EMF reader; no signature
			// check is made here.
			return WmfCodec.readImage(in, xDpi, yDpi, widTwips, htTwips);
		}
	}

}
