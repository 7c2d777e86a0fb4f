package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p/>
 * This class represents the <i>null</i> object in a PDF file.  The PDF notation
 * for a the Null object is the <i>null</i> string: i.e, "null".
 * An application can use the instance PdfNull.NULL as a shortcut.
 * <p/>

 */
public class PdfNull extends PdfObject {
    /**
     * Shared instance. Every PdfNull equals every other, so this one can stand for all of them.
     */
    public static final PdfNull NULL = new PdfNull();

    @Override
    public Object clone() { return (PdfNull) super.clone(); }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (obj instanceof PdfNull) == false)
            return false;
        return true;
    }

    @Override
    protected int write(PdfOutput w) throws IOException
    {
        final DataOutputStream output = w.getOutput();

        // The leading space separates this from the previous token, so 5 bytes are always written.
        final String s = " null";
        output.writeBytes(s);
        return s.length();
    }
}
