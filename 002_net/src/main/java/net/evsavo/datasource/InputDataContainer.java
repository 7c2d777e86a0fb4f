package net.evsavo.datasource;

import java.io.InputStream;

/**
 * <p>Basic data source input stream. Using "InputDataContainer" vs just InputStream so can include encoding.</p>
 * <p/>
 * <p>This class is immutable</p>
 */
public class InputDataContainer {
    private InputStream stream;
    /**
     * May be null when the encoding is unknown, so readers must supply their own default.
     */
    private String encoding;

    /**
     * Standard constructor.
     *
     * @param stream   The input stream.
     * @param encoding encoding of data in stream, null if unknown
     */
    public InputDataContainer(InputStream stream, String encoding) {
        // The stream is stored as given; it is not read or wrapped here.
        this.stream = stream;
        this.encoding = encoding;
    }

    /**
     * Interface to data.
     *
     * @return Data.
     */
    public InputStream getInputStream() {
        return stream;
    }

    /**
     * Interface to encoding.
     *
     * @return The encoding of the data in the stream.
     */
    public String getEncoding() {
        return encoding;
    }
}
