package net.evsavo.format.htm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

public class ImageData {
        private String name;
        private OutputStream stream;
        private int bitmapType;
        /**
         * Only the first writeData call counts; later calls return without writing. With a null
         * stream the call is still marked written.
         */
        private boolean written = false;
        private String encodedData;

    public ImageData() {
    	this.name = "";
    	this.stream = new ByteArrayOutputStream();
    }

        
    /**
     * 
     * @param name The name of the image for the <img src=""> file.
     * @param stream The stream to write the image data to.
     */
    public ImageData(String name, OutputStream stream) {
    	this.name = (name == null ? "" : name);
    	this.stream = stream;
    }

    /**
     * 
     * @param name The name of the image for the <img src=""> file.
     */
    public ImageData(String name) {
    	this.name = (name == null ? "" : name);
    	this.stream = null;
    }

    /**
     * 
     * @param isDataUrl True if being stored as <img src=data:image/png;base64>
     */
    public ImageData(boolean isDataUrl) {
    	// A data URL gets a null name. Both branches buffer the bytes in memory.
    	if (isDataUrl) {
    		this.name = null;
    		this.stream = new ByteArrayOutputStream();
    	} else {
    		this.name = "";
    		this.stream = new ByteArrayOutputStream();
    	}
    }

    public void setName(String name) {
    	this.name = name;
    }

    public String getName() {
    	return name;
    }

    public void writeData(byte[] bytea)  throws IOException {
    	if (written)
    		return;
    	
    	written = true;
    	if (stream != null) {
    		stream.write(bytea);
    		stream.flush();
    	}
    }

	public OutputStream getStream() {
		return stream;
	}

    public void setBitmapType(int type) {
        this.bitmapType = type;
    }

    public int getBitmapType() {
    	return bitmapType;
    }
    
	@Override
	public String toString() {
		// Any type other than PNG is shown as JPG. DATA is appended whenever a stream is set.
		return "img[" + name + ":" + (bitmapType == HtmlImage.BITMAP_PNG ? "PNG" : "JPG") + "]" + (stream != null ? "DATA" : "");
	}
	
	/**
	 * Stays null until encodeToBase64 has run.
	 */
	public String getEncodedData() {
		if (encodedData != null)
			return encodedData;
		
		return null;
	}
	
	public String encodeToBase64(byte[] b)
	{
		// The result is cached, and getEncodedData returns it afterwards.
		encodedData = new String(Base64.encodeBase64(b));
		return encodedData ;
	}

}
