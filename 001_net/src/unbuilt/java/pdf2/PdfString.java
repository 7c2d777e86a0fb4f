/*
 * Holds a text string and also encodes it with StringEncoder when it is built. write does not use
 * those bytes; it outputs the stored text preceded by a space.
 */
package pdf2;

import encoding.StringEncoder;
import java.io.DataOutputStream;
import java.io.IOException;

public class PdfString extends PdfObject {
    
	private String value;
	private byte[] bytes;
	
    /**
     * PdfString
     * @param strValue String
     */
    public PdfString(String strValue) {
    	value = strValue;
    	try {
            // An encoding failure is only printed, so construction still succeeds and bytes stays
            // null.
            bytes = StringEncoder.encode(value, null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    protected int write(PdfOutput w) throws IOException {
        final DataOutputStream output = w.getOutput();
        int length = 0;

        String str = value;
        // A null value writes nothing and reports 0 bytes.
        if (str == null)
            return 0;
        str = " " + str;
        // Sends the text itself with a leading space, with no surrounding delimiters or escaping;
        // for "Hi", it writes " Hi" and returns 3.
        output.writeBytes(str);
        length += str.length();

        return length;
    }
}
