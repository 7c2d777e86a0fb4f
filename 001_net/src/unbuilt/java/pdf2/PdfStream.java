package pdf2;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PdfStream extends PdfObject {

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Instance Data
    //
    //------------------------------------------------------------------

    public ByteBuffer data;
    public PdfDictionary dictionary;
    protected boolean allocate = false;

    protected PdfObject cachedValue;
    protected PdfObject owner;
    protected byte[] rawData;

    // Extra entries stored alongside the stream.

    public HashMap extraEntries;

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Public Methods
    //
    //------------------------------------------------------------------

    public PdfStream() {
        owner = null;

        data = null;
        dictionary = null;
    }

    /**
     * The entries map is copied, but the keys and values in it are shared. Only the source's
     * remaining bytes are copied, and the source position is moved to its limit. Any capacity left
     * beyond those bytes stays zero.
     */
    public PdfStream(PdfDictionary dict, ByteBuffer data)
    {
        // We keep our own copy of both the dictionary and the data.

        dictionary = new PdfDictionary(new HashMap(dict.getEntries()));

        this.data = ByteBuffer.allocateDirect(data.capacity());
        this.data.put(data);
        this.data.position(0);
    }

    protected int write(PdfStreamWriter writer)
        throws java.io.IOException {
        DataOutputStream stream = writer.getOutput();
        ByteBuffer data;
        int objectSize = 0;
        int length;

        data = this.data;

        // Update the length key in the dictionary.

        length = data.capacity();
        dictionary.getEntries().put(new PdfName("Length"), new PdfNumber(length));

        // Write the dictionary.

        objectSize += dictionary.write(writer);

        // Write the stream tag

        stream.writeBytes("\r\nstream\r\n");
        // 10 counts "\r\nstream\r\n": two CR LF pairs plus six letters.
        objectSize += 10;

        for (int i = 0; i < length; i++) {
            stream.write(data.get());
        }

        objectSize += length;

        // Reading the data one byte at a time moved the position, so reset it.

        data.position(0);

        // Write the tag for the end of the stream.

        stream.writeBytes("\r\nendstream");
        // 11 counts "\r\nendstream".
        objectSize += 11;

        return (objectSize);
    }

    public Object clone() {
        PdfStream newObj = (PdfStream)super.clone();
        ByteBuffer newData = null;
        PdfDictionary newDict = null;

        // Make a new stream if we need to.

        if (data != null) {
            // Rewinding before put copies the whole buffer. Rewinding again afterwards undoes the
            // position change that put makes on the source.
            data.position(0);

            newData = ByteBuffer.allocate(data.capacity());
            newData.put(data);

            newData.position(0);
            data.position(0);
        }

        if (dictionary != null) {
            newDict = (PdfDictionary)dictionary.clone();
        }

        newObj.data = newData;
        newObj.dictionary = newDict;

        return (newObj);
    }

    public boolean equals(Object other) {
        synchronized (this) {
            if (other == null || !(other instanceof PdfStream)) {
                return false;
            }

            PdfStream otherStream = (PdfStream)other;

            if (!dictionary.equals((Object)otherStream.dictionary)) {
                return (false);
            }

            // ByteBuffer.equals compares only the remaining bytes, so the result depends on both
            // positions.
            return (data.equals(otherStream.data));
        }

    }

    public synchronized void setData(ByteBuffer buff) {
        buff.position(0);
        buff.limit(buff.capacity());

        // Stores a read-only view over the full capacity. The caller's buffer still backs it, so
        // later writes to that buffer show through.
        data = buff.asReadOnlyBuffer();
    }

    public PdfObject get(PdfObject key) {
        // extraEntries is created only by put, so there are no entries before the first put.
        if (extraEntries == null) {
            return (null);
        }
        return (PdfObject)extraEntries.get(key);
    }

    public PdfArray getArray(PdfName name) {
        PdfArray result = null;
        PdfObject value = get(name);

        if (value != null && value instanceof PdfArray) {
            result = (PdfArray)value;
        }

        return (result);
    }

    public void put(PdfObject pdfName, PdfObject pdfObject) {
        if (extraEntries == null) {
            extraEntries = new HashMap();
        }

        extraEntries.put(pdfName, pdfObject);
    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Methods
    //
    //------------------------------------------------------------------

    /**
     * Returns the owner of this stream.
     */
    public synchronized PdfObject getOwner() {
        return (owner);
    }

    /**
     * Returns a read-only view of the data, positioned at the start.
     */
    public synchronized ByteBuffer getReadOnlyData() {
        // A fresh view is made on each call, so a caller moving its position does not disturb this
        // stream's own buffer.
        ByteBuffer result = data.asReadOnlyBuffer();

        result.position(0);
        result.limit(result.capacity());

        return (result);
    }

    public synchronized PdfObject getCachedValue() {
        return (cachedValue);
    }

}
