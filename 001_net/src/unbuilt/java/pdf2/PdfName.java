/*
 * Represents a PDF name object by its string, without the leading slash. equals and hashCode both
 * use that string, so a freshly built name such as new PdfName("Type") matches the shared TYPE
 * constant as a dictionary key. write adds the slash and turns delimiters, whitespace, '#' and
 * non-printable characters into #xx hex escapes. decodeName goes the other way, turning each #xx
 * in a raw name back into one character.
 */
package pdf2;

import error.FilterException;
import error.StreamException;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p/>
 * This class represents the <i>Name</i> object in a PDF file.  PDF Name Object
 * notation is /Identifier, e.g., /MenuItem. This object uses the String type
 * to store its value.
 * <p/>
 * The Name object specifies the identifier as a series of characters. A SOLIDUS (2Fh) (/),
 * which begins the name, is not considered to be part of the name.
 * <p/>
 * A NUMBER SIGN (23h) (#) in a name is written by using its 2-digit hexadecimal code (23),
 * preceded by the NUMBER SIGN.
 * <p/>
 * White-space characters, delimiters and characters outside the printable ASCII range
 * are written by using their 2-digit hexadecimal code, preceded by the NUMBER SIGN.
 * All other characters are written as themselves.
 */
public class PdfName extends PdfObject {
    /**
     * Shared instances for keys and values used often; because equality is by string, code that
     * makes new PdfName objects with the same text gets equal keys.
     */
    public static final PdfName STYLE = new PdfName("Style");
    public static final PdfName PANOSE = new PdfName("Panose");
    public static final PdfName TYPE = new PdfName("Type");
    public static final PdfName XOBJECT = new PdfName("XObject");
    public static final PdfName FORM = new PdfName("Form");
    public static final PdfName FORM_TYPE = new PdfName("FormType");
    public static final PdfName BBOX = new PdfName("BBox");
    public static final PdfName SUBTYPE = new PdfName("Subtype");
    public static final PdfName IMAGE = new PdfName("Image");
    public static final PdfName WIDTH = new PdfName("Width");
    public static final PdfName HEIGHT = new PdfName("Height");
    public static final PdfName DEVICE_GRAY = new PdfName("DeviceGray");
    public static final PdfName DEVICE_RGB = new PdfName("DeviceRGB");
    public static final PdfName DEVICE_CMYK = new PdfName("DeviceCMYK");
    public static final PdfName CAL_GRAY = new PdfName("CalGray");
    public static final PdfName CAL_RGB = new PdfName("CalRGB");
    public static final PdfName CAP_HEIGHT = new PdfName("CapHeight");
    public static final PdfName GAMMA = new PdfName("Gamma");
    public static final PdfName GBK = new PdfName("GBK");
    public static final PdfName GLITTER = new PdfName("Glitter");
    public static final PdfName WHITE_POINT = new PdfName("WhitePoint");
    public static final PdfName MASK = new PdfName("Mask");
    public static final PdfName MATRIX = new PdfName("Matrix");
    public static final PdfName BINDING_MATERIAL_NAME = new PdfName("BindingMaterialName");
    public static final PdfName BITS_PER_COMPONENT = new PdfName("BitsPerComponent");
    public static final PdfName BITS_PER_SAMPLE = new PdfName("BitsPerSample");
    public static final PdfName BL = new PdfName("Bl");
    public static final PdfName BLACK_IS_1 = new PdfName("BlackIs1");
    public static final PdfName BLACK_POINT = new PdfName("BlackPoint");
    public static final PdfName PREDICTOR = new PdfName("Predictor");
    public static final PdfName COLUMNS = new PdfName("Columns");
    public static final PdfName COLORS = new PdfName("Colors");
    public static final PdfName COLOR_SPACE = new PdfName("ColorSpace");
    public static final PdfName DECODE_PARMS = new PdfName("DecodeParms");
    public static final PdfName INTENT = new PdfName("Intent");
    public static final PdfName PERCEPTUAL = new PdfName("Perceptual");
    public static final PdfName RELATIVE_COLORIMETRIC = new PdfName("RelativeColorimetric");
    public static final PdfName SATURATION = new PdfName("Saturation");
    public static final PdfName ABSOLUTE_COLORIMETRIC = new PdfName("AbsoluteColorimetric");
    public static final PdfName INDEXED = new PdfName("Indexed");
    public static final PdfName FILTER = new PdfName("Filter");
    public static final PdfName DCT_DECODE = new PdfName("DCTDecode");
    public static final PdfName DECODE = new PdfName("Decode");
    public static final PdfName JBIG2_DECODE = new PdfName("JBIG2Decode");
    public static final PdfName ENCODED_BYTE_ALIGN = new PdfName("EncodedByteAlign");
    public static final PdfName LENGTH = new PdfName("Length");
    public static final PdfName JPX_DECODE = new PdfName("JPXDecode");
    public static final PdfName CCITT_FAX_DECODE = new PdfName("CCITTFaxDecode");
    public static final PdfName ROWS = new PdfName("Rows");
    public static final PdfName END_OF_BLOCK = new PdfName("EndOfBlock");
    public static final PdfName END_OF_LINE = new PdfName("EndOfLine");
    public static final PdfName K = new PdfName("K");
    public static final PdfName FLATE_DECODE = new PdfName("FlateDecode");
    public static final PdfName ALTERNATE = new PdfName("Alternate");
    public static final PdfName N = new PdfName("N");
    public static final PdfName ICC_BASED = new PdfName("ICCBased");
    public static final PdfName COURIER = new PdfName("Courier");
    public static final PdfName COURIER_BOLD = new PdfName("Courier-Bold");
    public static final PdfName COURIER_OBLIQUE = new PdfName("Courier-Oblique");
    public static final PdfName COURIER_BOLD_OBLIQUE = new PdfName("Courier-BoldOblique");
    public static final PdfName HELV = new PdfName("Helv");
    public static final PdfName HELVETICA = new PdfName("Helvetica");
    public static final PdfName HELVETICA_BOLD = new PdfName("Helvetica-Bold");
    public static final PdfName HELVETICA_OBLIQUE = new PdfName("Helvetica-Oblique");
    public static final PdfName HELVETICA_BOLD_OBLIQUE = new PdfName("Helvetica-BoldOblique");
    public static final PdfName SYMBOL = new PdfName("Symbol");
    public static final PdfName TIMES_ROMAN = new PdfName("Times-Roman");
    public static final PdfName TIMES_BOLD = new PdfName("Times-Bold");
    public static final PdfName TIMES_ITALIC = new PdfName("Times-Italic");
    public static final PdfName TIMES_BOLD_ITALIC = new PdfName("Times-BoldItalic");
    public static final PdfName ZAPF_DINGBATS = new PdfName("ZapfDingbats");
    public static final PdfName FONT_DESCRIPTOR = new PdfName("FontDescriptor");
    public static final PdfName ASCENT = new PdfName("Ascent");
    public static final PdfName DESCENT = new PdfName("Descent");
    public static final PdfName FONT_BBOX = new PdfName("FontBBox");
    public static final PdfName FONT_FILE = new PdfName("FontFile");
    public static final PdfName FONT_FILE2 = new PdfName("FontFile2");
    public static final PdfName FONT_FILE3 = new PdfName("FontFile3");
    public static final PdfName FONT_MATRIX = new PdfName("FontMatrix");
    public static final PdfName FONT_NAME = new PdfName("FontName");
    public static final PdfName CID_SET = new PdfName("CIDSet");
    public static final PdfName ITALIC_ANGLE = new PdfName("ItalicAngle");
    public static final PdfName STEM_V = new PdfName("StemV");
    public static final PdfName FLAGS = new PdfName("Flags");
    public static final PdfName FONT = new PdfName("Font");
    public static final PdfName BASE_ENCODING = new PdfName("BaseEncoding");
    public static final PdfName BASE_FONT = new PdfName("BaseFont");
    public static final PdfName TRUE_TYPE = new PdfName("TrueType");
    public static final PdfName TYPE0 = new PdfName("Type0");
    public static final PdfName TYPE1 = new PdfName("Type1");
    public static final PdfName TYPE3 = new PdfName("Type3");
    public static final PdfName WIDTHS = new PdfName("Widths");
    public static final PdfName LAST_CHAR = new PdfName("LastChar");
    public static final PdfName FIRST_CHAR = new PdfName("FirstChar");
    public static final PdfName MAC_ROMAN_ENCODING = new PdfName("MacRomanEncoding");
    public static final PdfName WIN = new PdfName("Win");
    public static final PdfName WIN_ANSI_ENCODING = new PdfName("WinAnsiEncoding");
    public static final PdfName ENCODING = new PdfName("Encoding");
    public static final PdfName DIFFERENCES = new PdfName("Differences");
    public static final PdfName CID_FONT_TYPE0 = new PdfName("CIDFontType0");
    public static final PdfName CID_FONT_TYPE2 = new PdfName("CIDFontType2");
    public static final PdfName CID_TO_GID_MAP = new PdfName("CIDToGIDMap");
    public static final PdfName IDENTITY = new PdfName("Identity");
    public static final PdfName REGISTRY = new PdfName("Registry");
    public static final PdfName ORDERING = new PdfName("Ordering");
    public static final PdfName SUPPLEMENT = new PdfName("Supplement");
    public static final PdfName CID_SYSTEM_INFO = new PdfName("CIDSystemInfo");
    public static final PdfName DW = new PdfName("DW");
    public static final PdfName W = new PdfName("W");
    public static final PdfName DESCENDANT_FONTS = new PdfName("DescendantFonts");
    public static final PdfName TO_UNICODE = new PdfName("ToUnicode");

    /**
     * Must not be null: hashCode, equals, clone and write all dereference it without a check.
     */
    private String value;

    /**
     * PdfName
     * @param name String
     */
    public PdfName(String name) {value = name; }

    /**
     * hashCode
     * @return int
     */
    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * equals
     * @param obj Object
     * @return boolean
     */
    @Override
    public boolean equals(Object obj) {
        // Only another PdfName can be equal, and only when the strings match exactly, case
        // included; this agrees with hashCode, which hashes the same string.
        if (obj == null || (obj instanceof PdfName) == false)
            return false;
        return value.equals(((PdfName) obj).value);
    }

    /**
     * clone
     * @return Object
     */
    @Override
    public Object clone() {
        // The clone gets its own String object with the same text, so it stays equal to the
        // original and hashes the same.
        final PdfName clone = (PdfName) super.clone();
        clone.value = new String(this.value);
        return clone;
    }

    /**
     * write
     * @param w PdfOutput
     * @return int
     * @throws IOException
     */
    @Override
    protected int write(PdfOutput w) throws IOException
    {
        final DataOutputStream output = w.getOutput();

        int length = 0;

        // The leading slash is added only here and is never part of the stored value.
        String s = "/";

        // Each case of the switch below assigns flag before it is read.
        boolean flag;

        // characters that are not regular or not printable are written in '#xx' hex form
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Backspace, '#', the PDF delimiters and the listed whitespace are always escaped,
            // even though most of them are printable ASCII.
            switch (c) {
            // all non reg chars
            case '\b':
            // reg chars
            case '#':
            case '%':
            case '(':
            case ')':
            case '/':
            case '<':
            case '>':
            case '[':
            case ']':
            case '{':
            case '}':
                // all white space
            case ' ':
            // Character 9 is the horizontal tab, the only whitespace case here written as a
            // number.
            case 9:
            case '\n':
            case '\f':
            case '\r':
                flag = true;
                break;
            default:
                // Every other character is escaped only when it lies outside '!' to '~' (0x21 to
                // 0x7E); for example, 'A' stays as it is and 'é' (0xE9) becomes #e9.
                flag = c < '!' || c > '~';
            }

            if (flag) {
                // toHexString gives lowercase digits with no padding, so codes below 16 get a
                // leading zero; for example, '\n' (10) gives "a", which becomes #0a.
                String hex = Integer.toHexString(c);

                if (hex.length() < 2)
                    hex = "0" + hex;

                s += "#" + hex;
            } else
                s += c;
        }

        // writeBytes sends the low byte of each character of s. The returned length counts the
        // slash and every escape; for example, "A B" is written as /A#20B and returns 6.
        output.writeBytes(s);
        length += s.length();
        return length;
    }

    /**
     * getValue
     * @return String
     */
    public String getValue() {
    	return value;
    }
    
    /**
     * <p/>
     * This static routine is used to parse the PdfStream for # marks that
     * represent other characters besides ASCII.  It converts these ASCII Hex
     * encodings to their regular UnicodeEncoding counterparts
     * <br>.  For example, #20 is converted to a Unicode Space (0x20)
     *
     * @param    value            'Raw' Name prior to translation from Hex form
     * @return A new normalized name.
     */
    public static String decodeName(String value) throws FilterException {
        // An empty name decodes to "" at once, which also keeps the do-while loop below from
        // reading position 0 of an empty string.
        if (value.length() < 1)
            return "";

        // The decoded result is built by string concatenation, one character per step.
        String ChangedValue = new String();
        int pos = 0;
        int length = value.length();

        // Walks the name once, copying ordinary characters and collapsing each #xx into one
        // character; for example, "A#20B" becomes "A B".
        do {
            final char chr = value.charAt(pos);
            switch (chr) {
            case '#':
                // Two characters must follow the '#'. For "A#2" (length 3, '#' at 1), 1 + 2 >= 3,
                // so it throws; for "A#20" (length 4), 3 < 4 passes.
                if (pos + 2 >= length) // The + 2 is intentional. See below.
                    throw new StreamException("'#' not followed by two hex digits in Name object.");

                try {
                    // Takes exactly the two characters after '#' and reads them as base-16.
                    final String codeHex = value.substring(pos + 1, pos + 1 + 2);
                    final char ch = (char) Integer.parseInt(codeHex, 16);

                    ChangedValue += ch;
                    // Skips the '#' and both hex digits in one step.
                    pos += 1 + 2;
                } catch (NumberFormatException NFEe) {
                    // Characters that are not valid hex, as in "#zz", are reported as a
                    // StreamException instead of a NumberFormatException.
                    throw new StreamException("Improper hex char code in Name object.");
                }
                break;
            default:
                ChangedValue += chr;
                ++pos;
            }
        } while (pos < length);

        return ChangedValue;
    }
}
