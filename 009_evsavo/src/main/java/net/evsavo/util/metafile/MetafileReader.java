/*
 * Tells WMF from EMF by the leading little-endian words of the stream, then hands the rewound
 * stream to WmfRenderer or EmfRenderer. The stream must support mark and reset, because detection
 * reads ahead before handing the stream on.
 */
package net.evsavo.util.metafile;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import net.evsavo.util.ImageInfo;

public class MetafileReader
{
    /**
     * Get the meta data (size, type, etc) for this WMF or EMF image.
     */
    public static ImageInfo readImageInfo(InputStream input, int dpiX, int dpiY) throws IOException
    {
    	input.mark(40);
    	LittleEndianReader reader = new LittleEndianReader(input);
    	int id = reader.readInt();
    	if (id == 0x9ac6cdd7 || id == 0x00090001) { // WMF
        	input.reset();
    		return WmfRenderer.getImageInfo(input, dpiX, dpiY);
    	}
    	else if (id == 0x00000001) { // EMF
    		// The second word is the header record size, and values under 88 are rejected. The 32
    		// bytes skipped next reach the signature word checked below.
    		if (reader.readInt() < 88)
    			throw new IOException("Not a windows metafile");
    		reader.skip(32);
    		if (reader.readInt() != 0x464d4520)
    			throw new IOException("Not a windows metafile");
        	input.reset();
    		return EmfRenderer.readImageInfo(input, dpiX, dpiY);
    	}
    	else
            throw new IOException("Not a windows metafile");
    }
    
    /**
     * Return this WMF or EMF image rendered with the given width, height and resolution.
     */
    public static BufferedImage readImage(InputStream input, int dpiX, int dpiY, int twipWidth, int twipHeight) throws IOException
    {
    	// Only the first word is peeked. Anything that is not one of the WMF identifiers goes to
    	// EmfRenderer without the EMF header checks that readImageInfo makes.
    	input.mark(4);
    	LittleEndianReader reader = new LittleEndianReader(input);
    	int id = reader.readInt();
    	input.reset();
    	if (id == 0x9ac6cdd7 || id == 0x00090001) { // WMF
		    WmfRenderer renderer = new WmfRenderer(input, dpiX, dpiY, twipWidth, twipHeight);
		    // The image is created before play() so the renderer draws into it, and the same
		    // object is returned after playback.
		    BufferedImage bi = renderer.createImage();
		    renderer.play();
		    return bi;
    	}
    	else {
		    EmfRenderer renderer = new EmfRenderer(input, dpiX, dpiY);
		    BufferedImage bi = renderer.createImage();
		    renderer.play();
		    return bi;
    	}
    }
    
}
