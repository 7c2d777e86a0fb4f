package net.evsavo.engine;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import org.apache.commons.codec.binary.Hex;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtil;

import org.apache.commons.io.IOUtils;

/**
 * Utility functions for processors.
 */
class ProcessorUtils {
    static BaseTag getTag(Element elem) {
        // An IElementWithTag supplies its own tag even if the element is itself a BaseTag; other
        // elements give null.
        BaseTag tag = elem instanceof BaseTag ? (BaseTag)elem : null;
        if (elem instanceof IElementWithTag)
            tag = ((IElementWithTag) elem).getTag();
        return tag;
    }

    /** Renders a barcode as a bitmap; the size is given in twips. */
    static byte[] renderBarcode(int dpi, String format, String value, int widthTwips, int heightTwips)
        throws WriterException, IOException, DataSourceException {
        Writer writer;
        BarcodeFormat barcodeFormat;
        // Format names are matched exactly and case-sensitively; any other name throws
        // IllegalArgumentException.
        switch (format) {
            case "Aztec":
                writer = new AztecWriter();
                barcodeFormat = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                writer = new CodaBarWriter();
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case "Code-39":
                writer = new Code39Writer();
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                writer = new Code93Writer();
                barcodeFormat = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                writer = new Code128Writer();
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                writer = new DataMatrixWriter();
                barcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case "EAN-13":
                writer = new EAN13Writer();
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case "EAN-8":
                writer = new EAN8Writer();
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case "ITF-14":
                writer = new ITFWriter();
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case "PDF-417":
                writer = new PDF417Writer();
                barcodeFormat = BarcodeFormat.PDF_417;
                break;
            case "QR-Code":
                writer = new QRCodeWriter();
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;
            case "UPC-A":
                writer = new UPCAWriter();
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                writer = new UPCEWriter();
                barcodeFormat = BarcodeFormat.UPC_E;
                break;
            default:
                throw new IllegalArgumentException("Unknown barcode format " + format);
        }
        // Twips become pixels at 1440 twips per inch, e.g. 2880 twips at 96 dpi gives 192 pixels;
        // integer division drops fractions.
        BitMatrix matrix = writer.encode(value, barcodeFormat,
            widthTwips * dpi / 1440, heightTwips * dpi / 1440,
            new HashMap<>());
        BufferedImage image = MatrixToImageWriter.toBufferedImage(matrix);
        return ImageHandler.imageToBitmap(image, dpi, 1);
    }

    static BaseAccessProvider findAccessProvider(String connectionString, String basedir) {
        List<BaseAccessProvider> providers = AccessProviderFactory.providers();
        return AccessProviderFactory.getAccessProvider(providers, connectionString, basedir);
    }


    /**
     * Extensions are listed without the leading dot, all in lower case.
     */
    private static final String[] SUPPORTED_EXTENSIONS = {
        "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml", "template"
    };

    static boolean isSupportedExtension(String ext) {
        // Null or empty gives false before toLowerCase is reached.
        if (StringUtil.isNullOrEmpty(ext)) return false;
        // So "DOCX" matches, while ".docx" with a dot does not.
        ext = ext.toLowerCase();
        for(String extDoc : SUPPORTED_EXTENSIONS) {
            if (extDoc.equals(ext)) return true;
        }
        return false;
    }

    /**
     * Reads the entire template content from the stream into a byte array and decodes it according to the
     * tag's "type" attribute.
     *
     * @param data stream with template content.
     * @param tag tag with configured template attributes.
     * @return decoded template stream, the content as read if it is not encoded, or null if data is null.
     * @throws TemplateParseException the template data cannot be read or decoded.
     * @throws TagException reading the tag attribute failed.
     */
    static InputStream decodeTemplate(InputStream data, BaseTag tag) throws TemplateParseException, TagException {
        // Null data returns null without reading the tag.
        if (data == null) return null;

        // Only BASE64_TEMPLATE and HEX_TEMPLATE decode; any other type passes the bytes through
        // unchanged.
        String type = tag.getAttribute("type");
        try {
            // The whole stream is read into memory before decoding, so the original stream is
            // exhausted afterwards.
            byte[] notEncoded = IOUtils.toByteArray(data);
            byte[] template = null;
            // A null type makes the switch throw NullPointerException, which the catch below turns
            // into TemplateParseException.
            switch (type) {
                case "BASE64_TEMPLATE":
                    template = (Base64Encoder.decode(notEncoded));
                    break;
                case "HEX_TEMPLATE":
                    template = (new Hex().decode(notEncoded));
                    break;
                default:
                    break;
            }

            if (template != null) return new ByteArrayInputStream(template);

            // Not encoded: hand back the bytes already read.
            data.close();
            data = new ByteArrayInputStream(notEncoded);

        } catch(Exception ex) {
            // Any read or decode failure is reported with the tag text and the type.
            throw new TemplateParseException(String.format("%s: error decoding template: %s", tag.safeToText(), type),
                ex);
        }
        return data;
    }

    /**
     * Truncates the text of a value to a maximum length.
     * @param val The value to truncate.
     * @return The value, or its text cut to the maximum length followed by "...".
     */
    static Object truncateValue(Object val) {
        if (val == null) return null;
        final int maxLen = 128;
        String tmp = val.toString();
        // A 200-character text becomes its first 128 characters plus "...", 131 in all.
        if (tmp.length() > maxLen) return tmp.substring(0, maxLen) + "...";
        // Values within the limit return the original object, not its text.
        return val;
    }
}
