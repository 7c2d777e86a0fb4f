/*
 * Pairs an input stream with the file name it came from, so both travel together and the stream
 * can be closed through this holder.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;

public class LoadStream  {
    private InputStream stream;
    private String filename;

    public LoadStream (InputStream strm, String name) {
        stream = strm;
        filename = name;
    }

    public InputStream getStream() {
        return stream;
    }

    public String getFilename() {
        return filename;
    }
    
    public void close() throws IOException {
        // A null stream is allowed and makes close do nothing.
        if (stream != null)
            stream.close();
    }

}
