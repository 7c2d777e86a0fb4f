package net.evsavo.xmlreport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Assertions;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;
import net.evsavo.util.UrlUtil;
import net.evsavo.util.data.DataElement;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.ParseState;
import net.evsavo.xmlreport.tagstate.TagStack;

import org.apache.commons.io.IOUtils;

public class ReportProcessor implements ReportEventSink {

    /**
     * Logger for this class.
     */
    private static final Logger log = Logger.getLogger(ReportProcessor.class);

    /**
     * List of access providers available in the current environment.
     */
    private List<BaseAccessProvider> accessProviders = null;

    private ProcessReportAPI reportApi;

    /**
     * Assorted options related to processing template and report engine settings.
     */
    private final ReportProperties properties;

    /**
     * Collection of issues that happened during report processing.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * The DPI to use when generating barcodes.
     */
    private int dpi = 96;

    /**
     * stack of data nodes (with underlying data source) for each for statement.
     */
    public DataSourceStack nodeStack;

    /**
     * How deep we currently are in the for declarations.
     */
    public int depth = 0;

    /**
     * The model class that we use to fill out the template.
     */
    private ProcessReport processReport;

    /**
     * The locale in use during template processing - formats and translates pieces in the template.
     */
    private Locale locale;

    /**
     * current (or super) document header.
     */
    private DocHeader docHeader;

    /**
     * current (or super) document body.
     */
    private DocBody body;

    UdtUpdate[] udtUpdates;

    /**
     * Data elements collected while processing tags.
     */
    private LinkedList<DataElement> dataElementStack;

    /**
     * Stack of the block tags currently open.
     */
    public TagStack linkTracker = new TagStack();

    /**
     * Objects holding state and parameters for vertically merged cells - used when processing across multiple rows.
     */
    private static class VertMergeState {

        /**
         * Parent cell that is being merged with others.
         */
        ElementCell cell;

        /**
         * Row holding the top row.
         */
        int rowIndex;

        /**
         * Standard constructor.
         *
         * @param firstVertParent Cell for the initial parent.
         * @param firstVertRowIndex Index of the top row of the cell.
         */
        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        /**
         * Whether this state has a parent cell.
         *
         * @return Cell status.
         */
        public boolean hasCell() {
            return cell != null;
        }

        /**
         * Clears the vertical merge of the parent cell if it spans fewer than two rows, then drops the cell.
         */
        public void release() {
            // A count below two means the cell covers only its own row, so the merge is cleared.
            if (cell != null && cell.getVertMergeCount() < 2)
                cell.clearVertMerge();
            cell = null;
        }
    }

    /**
     * Holds the macro state (event handler, XML type and attributes) of the current tag.
     * These items are used to evaluate the macros for (most) tags.
     */
    public static class MacroState implements IMacroState {

        /**
         * the EventHandler used to evaluate macros.
         */
        private EvsavoEventHandler eventHandler;

        /**
         *  the XML type of the current tag.
         */
        private int xmlType;

        /**
         * the Attributes of the current tag.
         */
        private Map attributes;

        /**
         * Creates a MacroState for using template macros.
         *
         * @param tag Current tag being processed to get template attributes and configuration.
         * @param eventHandler Methods of evaluating macros.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            // With no tag, attributes stay an empty map and xmlType stays 0.
            attributes = new HashMap();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        /**
         * Methods of evaluating macros.
         *
         * @return EventHandler which evaluates macros.
         */
        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        /**
         * the XML type of the current tag.
         *
         * @return XML type.
         */
        @Override
        public int getXmlType() {
            return xmlType;
        }

        /**
         * the Attributes of the current tag.
         *
         * @return Current tag attributes.
         */
        @Override
        public Map getAttributes() {
            return attributes;
        }
    }

    /**
     * Offsets into array of beginning and end of the current table.
     */
    private static class TableBounds {
        /**
         * Index of the element starting the table.
         */
        private int startIndex = -1;

        /**
         * Index of the element ending the table.
         */
        private int endIndex = -1;

        /**
         * Standard constructor.
         *
         * @param body Current "block" of tag.
         */
        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            // Without a current table both indexes stay -1.
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);

            }
        }

        /**
         * Index of the element starting the table.
         *
         * @return First element in the range.
         */
        public int getStartIndex() {
            return startIndex;
        }

        /**
         * Index of the element ending the table.
         *
         * @return Last element in the range.
         */
        public int getEndIndex() {
            return endIndex;
        }
    }

    // Paragraph and character captured at the start of a block
    private static class ParaCharPair {
        ElementPara paragraph = null; // Paragraph element
        ElementChar charElem = null; // CharElement
    }

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * Returns a separate array; changing it does not change the enum's constants.
         */
        public static LinkState[] copyValues() {
            return (LinkState[]) values().clone();
        }

        /**
         * An unknown name throws IllegalArgumentException, and a null name throws
         * NullPointerException.
         */
        public static LinkState fromName(String name) {
            return Enum.valueOf(LinkState.class, name);
        }
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        /**
         * Returns a separate array; changing it does not change the enum's constants.
         */
        public static RemoveMode[] copyValues() {
            return (RemoveMode[]) values().clone();
        }

        /**
         * An unknown name throws IllegalArgumentException, and a null name throws
         * NullPointerException.
         */
        public static RemoveMode fromName(String name) {
            return Enum.valueOf(RemoveMode.class, name);
        }
    }

    /* Returns the template filename/url or connection string that will be used to create an access provider
     * -- add the url prefix if this is not a connection string.  Also copy the remaining properties over.
     */
    private String resolveUrl(BaseTag tag, String filename, String baseDirectory) {
        String url;
        // A filename containing ";" is taken as a complete connection string. Anything else
        // becomes a Url property, so "report.xml" becomes "Url=report.xml".
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled())
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + TextUtils.maskPassword(filename));
        } else {
            url = "Url=" + filename;
        }

        // Add rest of the properties to the url
        if (tag.containsAttribute("connection-string")) {
            // find an access provider
            String connStr = tag.getAttribute("connection-string");
            // If no provider recognises the connection-string attribute, the provider for the url
            // is tried instead.
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            // fall back to the provider for the url
            if (provider == null)
                provider = findAccessProvider(url, baseDirectory);

            if (provider == null) {
                Assertions.trap(); // How did we get here without finding at least FileSystem provider?
                url += ";" + tag.getAttribute("connection-string");
            } else {
                // The url properties are copied over the connection-string ones, so on a duplicate
                // key the url's value wins.
                Map mapUrl = provider.getConnectionStringProperties(url);
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // Merge all properties.
                mapConnStr.putAll(mapUrl);
                // Create the connection string including the AccessProvider property
                url = provider.createConnectionString(mapConnStr);
            }
        }

        // Add AccessProvider property to the connection properties
        String ap = TextUtils.getProperty(url, "AccessProvider");
        // A default provider is added only when none is named. "report.xml" ends up as
        // "Url=report.xml;AccessProvider=FileSystem;", and an http url gets AllHttp.
        if (ap == null || ap.length() == 0)
            url += ";AccessProvider=" + (UrlUtil.isHttpUrl(filename) ? "AllHttp" : "FileSystem;");

        return url;
    }

    /* Returns the access provider handling the url that was passed in.
     */
    private BaseAccessProvider findAccessProvider(final String connectionString, final String baseDir) {
        // The provider list is loaded on first use and reused for the lifetime of this processor.
        if (accessProviders == null)
            accessProviders = AccessProviderFactory.providers();

        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }

    /**
     * Processes an image defined by the 'out' directive.
     */
    private DocIterator processBitmap(DocIterator body, OutTag tag) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException {
        InputStream bitmap = null;
        DataElement elData;
        ElementPict out;
        try {
            MacroState macroState = acquireMacroState();

            bitmap = nodeStack.findByName(tag.getDatasource()).getBitmap(tag, nodeStack.toArray(), macroState);

            // release the macro state;
            releaseMacroState(macroState);

            elData = createDataElement(tag, null);

            // The file string only tells evaluateDisplay whether the bitmap is missing (null),
            // present but empty ("") or present with data. The stream itself is left unread so
            // createPict gets all of it.
            String file;
            if (bitmap != null) {
                if (bitmap.available() == 0)
                    file = ""; // a zero length bitmap is NOT null - it exists, but has no data (we will catch the "no data later)
                else
                    file = "fake"; // non-zero length
            } else
                file = null;

            // A non-null result from evaluateDisplay ends this tag with the iterator unchanged.
            if (evaluateDisplay(tag.getAttribute("display"), file, body, tag.getDatasource()) != null)
                return body;

            // Missing and zero-length bitmaps both produce nothing, or a marker text in debug
            // mode.
            if (bitmap == null || bitmap.available() == 0) {
                if (processReport.isDebugMode())
                    return processElement(body, new ElementText("Nonexistent node: " + tag.toText()), true);
                return body;
            }

            out = createPict(tag, bitmap, "");
            bitmap.close();

            // The picture is only stored when a data element exists and the data mode has the bit
            // with value 8 set.
            if (elData != null && (processReport.getDataMode() & 8) != 0) {
                // Put the picture content, Base64 encoded, into the data element
                Assertions.trap();
                byte[] bm2 = Base64Encoder.encode(docHeader.getPicture(out.getPictureId()).getBytes(), true);

                elData.setText(EvsavoWrapper.encodeUTF8(bm2));
            }
        } catch (DataSourceException ex) {
            if (tag.getErrorHandling().ignoreType()) {
                String msg = "invalid bitmap";
                if (bitmap != null) {
                    // Reads whatever remains of the stream. The message keeps the first 27
                    // characters plus " ...", so a 40-character value shows only 27 of them.
                    String value = IOUtils.toString(bitmap);
                    msg = String.format("invalid bitmap '%s'", (value.length() > 27 ? (value.substring(0, 27) + " ...") : value));
                }
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                return body;
            }
            log.error("processBitmap", ex);
            throw ex;
        }

        return processElement(body, out, true);
    }

    /**
     * Processes a block of data that needs to be translated into barcode and added into the document.
     */
    private DocIterator processBarcode(DocIterator body, OutTag tag) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException {
        String out = null;
        ElementPict pict = null;
        try {
            MacroState macroState = acquireMacroState();
            Object rawOut;
            // A non-empty equation takes precedence over the select. If evaluating it throws
            // anything, the plain out value is used instead.
            if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                try {
                    String exp = tag.getAttribute("equation");
                    rawOut = MacroEvaluator.evaluate(macroState, exp, null, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray(), locale, properties);
                } catch (Exception ex) {
                    log.error("processOut", ex);
                    // the equation failed, fall back to a plain "out"
                    Assertions.trap();
                    rawOut = nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), locale, macroState);
                }
            } else
                rawOut = nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), locale, macroState);

            // release the macro state;
            releaseMacroState(macroState);

            // A null result becomes "" for the data element and the display check. rawOut is still
            // tested below to tell a missing node from an empty value.
            out = rawOut == null ? "" : rawOut.toString();

            createDataElement(tag, out);

            // A non-null result from evaluateDisplay ends this tag with the iterator unchanged.
            if (evaluateDisplay(tag.getAttribute("display"), out, body, tag.getDatasource()) != null)
                return body;

            if (rawOut == null) {
                if (processReport.isDebugMode())
                    return processElement(body, new ElementText("Nonexistent node: " + tag.toText()), true);
                return body;
            }

            // Default barcode size in twips: one inch wide by half an inch high.
            int width = 1440;
            int height = 720;

            // A picture already in the template sets the barcode size, and the width and height
            // attributes are then not read.
            if (tag.getData() instanceof ElementPict) {
                // The template may already hold a picture for the barcode - take its size.
                ElementPict template = (ElementPict) tag.getData();
                ByteArrayInputStream stream = new ByteArrayInputStream(docHeader.getPicture(template.getPictureId()).getBytes());
                pict = new ElementPict(docHeader, stream, tag, 0);
                width = pict.getSize().getWidth();
                height = pict.getSize().getHeight();
            } else {
                // A non-numeric width or height throws NumberFormatException here. This is outside
                // the inner try, so it reaches the caller without the ignore handling below.
                if (tag.containsAttribute("width"))
                    width = Integer.valueOf(tag.getAttribute("width"));
                if (tag.containsAttribute("height"))
                    height = Integer.valueOf(tag.getAttribute("height"));
            }

            // Every failure while encoding or building the picture, including an unknown format
            // name, is rethrown as a DataSourceException so the outer catch can apply the tag's
            // ignore handling.
            try {
                byte[] data = generateBarcode(dpi, tag.getAttribute("barcode-format"), out, width, height);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                pict = new ElementPict(docHeader, stream, tag, 0);
                stream.close();
                pict.setBarcode(true);
                pict.setBarcodeValue(out);
            } catch (Exception ex) {
                if (ex instanceof DataSourceException) {
                    DataSourceException cause = (DataSourceException) ex;
                }
                DataSourceException erex = new DataSourceException("Barcode generation exception", out, ex, 1);
                erex.setProperties(tag);
                throw erex;
            }
        } catch (DataSourceException ex) {
            if (tag.getErrorHandling().ignoreType()) {
                String msg = "invalid barcode";
                if (out != null) {
                    // Unlike the bitmap message, the full barcode value is included without
                    // truncation.
                    msg = String.format("invalid barcode '%s'", out);
                }
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                return body;
            }
            log.error("processBarcode", ex);
            throw ex;
        }

        return processElement(body, pict, true);
    }

    /**
     * Generates barcode image based on specified string, type and image specs.
     *
     * @param dpi Resolution for output image.
     * @param barcodeFormat Type of barcode to generate.
     * @param out String to translate.
     * @param width Width of output image in twips.
     * @param height Height of output image in twips.
     * @return barcode Bitmap of the barcode image.
     * @throws WriterException Error writing barcode
     * @throws IOException Read exception.
     * @throws DataSourceException Error with the datasource.
     */
    public static byte[] generateBarcode(final int dpi, final String barcodeFormat,
            final String out, final int width, final int height) throws WriterException, IOException, DataSourceException {
        final Writer writer;
        final BarcodeFormat barFmt;

        // Names must match exactly, case included. A null format throws NullPointerException from
        // the string switch, and any other unlisted name throws IllegalArgumentException.
        switch (barcodeFormat) {
            case "Aztec":
                writer = new AztecWriter();
                barFmt = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                writer = new CodaBarWriter();
                barFmt = BarcodeFormat.CODABAR;
                break;
            case "Code-39":
                writer = new Code39Writer();
                barFmt = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                writer = new Code93Writer();
                barFmt = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                writer = new Code128Writer();
                barFmt = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                writer = new DataMatrixWriter();
                barFmt = BarcodeFormat.DATA_MATRIX;
                break;
            case "EAN-8":
                writer = new EAN8Writer();
                barFmt = BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                writer = new EAN13Writer();
                barFmt = BarcodeFormat.EAN_13;
                break;
            case "ITF-14":
                writer = new ITFWriter();
                barFmt = BarcodeFormat.ITF;
                break;
            case "PDF-417":
                writer = new PDF417Writer();
                barFmt = BarcodeFormat.PDF_417;
                break;
            case "QR-Code":
                writer = new QRCodeWriter();
                barFmt = BarcodeFormat.QR_CODE;
                break;
            case "UPC-A":
                writer = new UPCAWriter();
                barFmt = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                writer = new UPCEWriter();
                barFmt = BarcodeFormat.UPC_E;
                break;

            default:
                throw new java.lang.IllegalArgumentException("Unknown barcode format " + barcodeFormat);
        }
        // Sizes arrive in twips, 1440 to the inch, and are turned into pixels at the given dpi
        // before encoding. With the defaults, 1440 x 720 twips at 96 dpi gives 96 x 48 pixels.
        // Integer division truncates, so 100 twips at 96 dpi gives 9600 / 1440 = 6. The product
        // width * dpi is an int, so it must stay below Integer.MAX_VALUE.
        return ImageHandler.imageToBitmap(
                MatrixToImageWriter.toBufferedImage(
                        writer.encode(out, barFmt, width * dpi / 1440, height * dpi / 1440, new HashMap())), dpi, 1);
    }

    /**
     * Processes a block of data that contains switch information and jumps to the appropriate case.
     */
    private DocIterator processSwitch(DocIterator body, SwitchTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException {
        Object key = null;

        // Captured before removeEmptyBlock alters the body, so the paragraph and character can be
        // re-added or restored afterwards.
        ParaCharPair resets = captureBlockStart();

        boolean isEmpty = removeEmptyBlock(body);
        linkTracker.pushTag(tag, false);

        if (tag.hasNode()) {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("select", tag.getNode());
            props.put("datasource", tag.getDatasource());
            OutTag out = (OutTag) BaseTag.factory(12, props, 0, false);
            // perform the "out" to eval the node
            try {
                // The switch is registered with its data source before its value is read.
                MacroState macroState = acquireMacroState();
                //Provide name of the switch node to the data source implementation
                nodeStack.findByName(tag.getDatasource()).addSwitch(tag, nodeStack.toArray());
                key = nodeStack.findByName(tag.getDatasource()).getOut(out, nodeStack.toArray(), locale, macroState);
                // release the macro state;
                releaseMacroState(macroState);
            } catch (DataSourceException ex) {
                if (!errorHandler.ignore(tag, ex)) {
                    log.error("processSwitch", ex);
                    throw ex;
                }
                return body;
            }
        }

        // we need to run through the block to see if a case or the default matches.
        BaseTag tOut;
        boolean useDefault;

        errorHandler.check(tag, key, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());

        DataElement elSwitch = createDataElement(tag, null);
        if (elSwitch != null) {
            // The value attribute is set only when the switch produced a key.
            if (key != null)
                elSwitch.setAttribute("value", key.toString());
            dataElementStack.add(elSwitch);
        }

        // Each pass advances to the next case or end-switch tag. The loop ends at the end-switch,
        // popping the switch tag. It also ends at a matching case or the default case, with
        // useDefault set and the iterator left at that case.
        for (useDefault = false; ; ) {
            tOut = findBlockEnd(tag, body, isEmpty);
            if (tOut instanceof EndSwitchTag) {
                linkTracker.popTag();
                break;
            }
            if (tOut instanceof CaseTag) {
                // When the switch has a node, every case must use the switch's datasource;
                // otherwise error 10 is thrown.
                if (tag.hasNode() && !tag.getDatasource().equals(tOut.getDatasource()))
                    throw new TagException(10, "Case tag must have same datasource as switch tag", tOut);

                Object val;
                String sval = tOut.getAttribute("defaultCase");
                // Only "true", "on" or "yes", in any case, mark the default case. Any other value
                // makes it an ordinary case.
                if (sval != null && !sval.equals("") &&
                        (sval.toLowerCase().equals("true") || sval.toLowerCase().equals("on") || sval.toLowerCase().equals("yes"))) {
                    // it is the default case - we are to use the "default"
                    useDefault = true;
                    break;
                }
                // it is an actual case statement - process it
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("select", tOut.getNode());
                p.put("datasource", tOut.getDatasource());
                OutTag o = (OutTag) BaseTag.factory(12, p, 0, false);
                // perform the "out" to eval the node
                try {
                    MacroState macroState = acquireMacroState();

                    // The case value is read through the switch's datasource node.
                    val = nodeStack.findByName(tag.getDatasource()).getOut(o, nodeStack.toArray(), locale, macroState);

                    // release the macro state;
                    releaseMacroState(macroState);
                } catch (DataSourceException ex) {
                    log.error("processSwitch", ex);
                    throw ex;
                }
                // With a switch value, a case matches by equals, which is type-sensitive: an
                // Integer 1 key does not match a String "1" or a Long 1. Otherwise, including when
                // the switch value is null, a case matches on truthiness. Boolean false, an
                // integer part of 0 and any value whose text is "false" or "0" (any case) do not
                // match. Everything else does, including a Double 0.0, because its text is "0.0".
                if (tag.hasNode() && key != null) {
                    // if we have a node and hit a match, we are done!
                    if (key.equals(val)) {
                        useDefault = true;
                        break;
                    }
                } else if (val != null) {
                    // no switch value - the case matches when its value is true
                    if ((val instanceof Boolean && (Boolean) val)
                            || (val instanceof Number && ((Number) val).intValue() != 0)
                            || !(val.toString().toLowerCase().equals("false") || val.toString().toLowerCase().equals("0"))) {
                        useDefault = true;
                        break;
                    }
                }
            }
        }
        // useDefault is set when a case matched or the default case was reached. The captured
        // paragraph and character are re-added only when the empty block was removed and the
        // output body already holds content. Otherwise the end-switch was reached, and the block
        // start is restored below.
        if (useDefault) {
            // re-add the paragraph and character captured at the block start
            if (isEmpty && !this.body.isEmpty()) {
                this.body.add(resets.paragraph.duplicate(1, 0));
                this.body.add(resets.charElem.copy(1, 0));
            }

            // The output body must be less than two levels deep when the switch finishes.
            Assertions.check(this.body.getDepth() < 2);

            // OK - will be pointing to right location.
            return body;
        }
        // didn't find it, do it again and it will go into default...
        restoreBlockStart(body, resets);

        Assertions.check(this.body.getDepth() < 2);

        return body;
    }

    /**
     * Checks that a case tag is inside a switch block.
     *
     * @param sr   The current parsing state.
     * @param tag The case tag.
     * @throws TagException 26:  if top of tag stack is not a switch statement - error in user's template.
     */
    private static void checkCaseBlock(ParseState sr, CaseTag tag) throws TagException {
        // we are NOT in a switch context, a <s:case> is NOT valid here...
        if (!sr.hasEntry() || !(sr.getTop().getTag() instanceof SwitchTag))
            throw new TagException(26,
                    "Case tag must be in a switch block", tag);
    }

    /**
     * Skips from a case tag to the end of its switch block.
     */
    private DocIterator processCase(DocIterator body, CaseTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException {
        // The case must sit directly inside an open switch block; with no open block, or a
        // different innermost block, error 26 is thrown.
        BaseTag tOut;

        // sanity check - if top tag on queue not a switch carp
        checkCaseBlock(linkTracker.getState(), tag);

        // A case is only reached by running off the end of a matched case's block, so every
        // remaining case is skipped up to the end-switch.
        boolean isEmpty = removeEmptyBlock(body);
        do
            tOut = findBlockEnd(tag, body, isEmpty);
        while (!(tOut instanceof EndSwitchTag));

        // Closes the switch block pushed in processSwitch.
        linkTracker.popTag(); // Finished the switch block.
        return body;
    }
}
