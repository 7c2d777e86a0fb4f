package pdf2;

import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// ------------------------------------------------------------------------------
// A dictionary is a collection of key-value pairs.
//
// The ordering of dictionary entries is not enforced.
// ------------------------------------------------------------------------------

public 
class PdfDictionary extends PdfObject {

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Instance Data
    //
    //------------------------------------------------------------------

    public Map entries;

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Construction
    //
    //------------------------------------------------------------------

    public PdfDictionary(Map entries)
    {
        // A HashMap argument is kept as it is, so the caller's map and this dictionary share one
        // set of entries. Any other Map is copied into a new HashMap.
        if (entries instanceof HashMap) {
            this.entries = entries;
        }
        else {
            this.entries = new HashMap(entries);
        }
    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Protected Methods
    //
    //------------------------------------------------------------------

    protected ImageObject getEntry(Object key)
    {
        // Returns null when the key is absent and also when the value is not an ImageObject.
        Object result = entries.get(key);

        if (result instanceof ImageObject) {
            return ((ImageObject)result);
        }

        return (null);
    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Public Methods
    //
    //------------------------------------------------------------------

    public synchronized Map getEntries() {
        return entries;
    }

    public synchronized PdfObject getValue(Object key)
    {
        // Returns null for a missing key. Throws ClassCastException if the stored value is not a
        // PdfObject.
        return ((PdfObject)entries.get(key));
    }


    public synchronized void put(PdfObject key, PdfObject value) {
        entries.put(key, value);
    }

    /**
     * Write a PDF dictionary to the PDF document.
     * 
     * @param writer The writer to which to write the PDF data.
     * 
     * @return The number of bytes written.
     * 
     * @exception java.io.IOException This exception is thrown whenever there are
     * IO problems writing the PDF data.
     */
    protected int write(PdfStreamWriter writer) throws java.io.IOException 
    {
        DataOutputStream out = writer.getOutput();
        // Starts at 4 to count the "<<" and ">>" delimiters, which are written here directly
        // rather than through a write call that reports its size.
        int bytesWritten = 4;

        // Open the dictionary.

        out.writeBytes("<<");

        // Now, write the keys and the data

        Set keySet = entries.keySet();
        Iterator iter = keySet.iterator();

        while (iter.hasNext()) {
            // Every key must be a PdfName and every value a non-null PdfObject. Otherwise the
            // write fails partway, after "<<" has already gone out. Entry order follows the
            // HashMap, so it is not stable between runs.
            PdfName key = (PdfName)iter.next();
            PdfObject value = (PdfObject)entries.get(key);

            bytesWritten += key.write(writer);
            bytesWritten += value.write(writer);
        }

        out.writeBytes(">>");

        return bytesWritten;
    }

    public Object clone() {

        PdfDictionary newObj = (PdfDictionary)super.clone();
        HashMap newHash = new HashMap();

        Set keySet = entries.keySet();
        Iterator iter = keySet.iterator();

        while (iter.hasNext()) {
            PdfObject key = (PdfObject)iter.next();
            PdfObject value = (PdfObject)entries.get(key);

            // Keys and values are both cloned, so the copy shares no entry objects with this
            // dictionary.
            newHash.put(key.clone(), value.clone()); 
        }

        newObj.entries = newHash;

        return newObj;
    }

    public boolean equals(Object other) {

        if (other == null || !(other instanceof PdfDictionary)) {
            return false;
        }
        PdfDictionary otherDict = (PdfDictionary)other;

        // Equality depends only on the entries, compared with the map's own equals.
        return (entries.equals(otherDict.entries));
    }

    /**
     * Return the number of entries in the dictionary.
     */
    public int size() {
        return entries.size();
    }
}
