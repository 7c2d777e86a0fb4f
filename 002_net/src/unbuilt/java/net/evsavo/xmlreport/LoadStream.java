package net.evsavo.xmlreport;

import java.io.InputStream;

/**
 * An input stream together with the filename it was loaded from.
 */
public class LoadStream {

    /**
     * Both values are kept as passed, without checks. The stream is neither read nor closed here,
     * so its owner must close it.
     */
    private InputStream stream;
    private String filename;

    /**
     * Create the pair.
     *
     * @param stream   The stream.
     * @param filename The filename of the stream.
     */
    public LoadStream(InputStream stream, String filename) {
        this.stream = stream;
        this.filename = filename;
    }

    /**
     * @return The stream.
     */
    public InputStream getStream() {
        return stream;
    }

    /**
     * @return The filename of the stream.
     */
    public String getFilename() {
        return filename;
    }

}
