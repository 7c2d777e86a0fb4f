package net.evsavo.xmlreport;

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
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.SwitchEntry;

/**
 * Handles the replacement of report Tags in a report template by data from a data source.
 */
public class TagProcessor implements ExpandContext {

    private static final Logger log = Logger.getLogger(TagProcessor.class);

    /**
     * Handles errors during the processing of the template/inserted file.
     */
    private ErrorHandler errorHandler = new ErrorHandler();
    /**
     * The data source(s) for the report Tags in the template.
     */
    public DataSourceRegistry dataSources;
    public int count = 0;
    /**
     * The Locale passed to the data sources when evaluating tags.
     */
    private Locale locale;
    /**
     * The template we are filling in (the contents, not the entire Document).
     */
    private DocBody body;
    /**
     * Updates for UDTs.
     */
    UdtUpdate[] udtUpdates;
    /**
     * The list of importInfos.
     */
    public List<ImportInfo> importInfos;
    /**
     * The data xml elements created for processed tags.
     */
    private LinkedList<XmlElement> dataXmlStack;
    /**
     * The stack of open tag blocks.
     */
    public ElementBuildState xsnvState = new ElementBuildState();

    /**
     * Keep track of the start and end of the current table.
     */
    private static class TableBounds {
        /**
         * The start of the table.
         */
        private int startIndex = -1;
        /**
         * The end of the table.
         */
        private int endIndex = -1;

        /**
         * Constructor.
         *
         * @param body     The Body the table is in.
         */
        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            // Both bounds stay -1 when the body has no current table.
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        /**
         * @return the start of the table.
         */
        public int getStartIndex() {
            return startIndex;
        }

        /**
         * @return the end of the table.
         */
        public int getEndIndex() {
            return endIndex;
        }

    }

    /**
     * A para and a char kept together.
     */
    private static class ParaCharPair {
        /**
         * The para.
         */
        ElementPara para = null;
        /**
         * The char in the para.
         */
        ElementChar ch = null;
    }

    /**
     * The state of processing a link.
     */
    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    /**
     * Whether an element is to be removed.
     */
    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    /**
     * Create a bitmap from a barcode string using Google Zxing.
     *
     * @param dpi           number of pixels per inch to generate barcode.
     * @param barcodeFormat the barcode format.
     * @param value         text to encode in the barcode.
     * @param widthTwips    the width of the bitmap required (in twips).
     * @param heightTwips   the height of the bitmap required (in twips).
     * @return the byte array of the bitmap.
     * @throws com.google.zxing.WriterException
     *          for various barcode encoding issues (e.g. invalid chars).
     * @throws IOException      problem saving the image.
     * @throws DataSourceException if creating the bitmap fails.
     */
    public static byte[] encodeBarcode(int dpi, String barcodeFormat, String value, int widthTwips, int heightTwips) throws WriterException, IOException, DataSourceException {
        BarcodeFormat bf;
        Writer barwriter;
        // The names must match exactly, including case and hyphen. A null name throws
        // NullPointerException from the String switch, and an unknown name throws
        // IllegalArgumentException rather than one of the declared exceptions.
        switch (barcodeFormat) {
            case "Aztec":
                barwriter = new AztecWriter();
                bf = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                barwriter = new CodaBarWriter();
                bf = BarcodeFormat.CODABAR;
                break;
            case "Code-39":
                barwriter = new Code39Writer();
                bf = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                barwriter = new Code93Writer();
                bf = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                barwriter = new Code128Writer();
                bf = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                barwriter = new DataMatrixWriter();
                bf = BarcodeFormat.DATA_MATRIX;
                break;
            case "EAN-8":
                barwriter = new EAN8Writer();
                bf = BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                barwriter = new EAN13Writer();
                bf = BarcodeFormat.EAN_13;
                break;
            case "ITF-14":
                barwriter = new ITFWriter();
                bf = BarcodeFormat.ITF;
                break;
            case "PDF-417":
                barwriter = new PDF417Writer();
                bf = BarcodeFormat.PDF_417;
                break;
            case "QR-Code":
                barwriter = new QRCodeWriter();
                bf = BarcodeFormat.QR_CODE;
                break;
            case "UPC-A":
                barwriter = new UPCAWriter();
                bf = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                barwriter = new UPCEWriter();
                bf = BarcodeFormat.UPC_E;
                break;
            default:
                throw new IllegalArgumentException("Unknown barcode format " + barcodeFormat);
        }

        BitMatrix bar;
        // Twips are converted to pixels at 1440 twips per inch, with integer division that
        // truncates. For example, 2880 twips at 300 dpi gives 2880 * 300 / 1440 = 600 pixels. The
        // multiplication is done in int before the division.
        bar = barwriter.encode(value, bf, widthTwips * dpi / 1440, heightTwips * dpi / 1440, new HashMap<>());

        BufferedImage image = MatrixToImageWriter.toBufferedImage(bar);
        return ImageHandler.imageToBitmap(image, dpi, 1);
    }

    /**
     * Process a Switch tag.
     *
     * @param li  The current iterator pointed at the tag.
     * @param tag The tag.
     * @return the new iterator pointed at the tag.
     * @throws net.evsavo.env.DataSourceException if the data source fails to evaluate the switch or a case.
     * @throws net.evsavo.tags.TagException       if a case tag has a different datasource than the switch tag.
     * @throws net.evsavo.env.xml.TinyException
     * @throws OutputLimitationException
     * @throws java.io.IOException
     * @throws net.evsavo.format.TemplateParseException
     * @throws net.evsavo.env.InvalidImportException
     */
    private DocIterator processSwitch(DocIterator li, SwitchTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // The start is captured before the tag element is removed, because it is copied back into
        // the body below when the tag was removed.
        ParaCharPair start = findStart();
        boolean removed = body.removeTagElement(li);
        // This block stays open while the cases are scanned. It is popped at the end tag, here or
        // by processCase after a matched case's content.
        xsnvState.pushBlock(tag, false);
        Object switchResult = null;
        if (tag.hasNode()) {
            HashMap<String, String> switchMap = new HashMap<>();
            switchMap.put("select", tag.getNode());
            switchMap.put("datasource", tag.getDatasource());
            // An out tag is built with the switch node as its select, so the switch value is
            // evaluated the same way an out tag is.
            OutTag outTag = (OutTag) BaseTag.factory(12, switchMap, 0, false);
            try {
                MacroState wms = acquireMacroState();
                // The switch is registered with the data source before its value is read.
                dataSources.getDataSource(tag.getDatasource()).addSwitch(tag, dataSources.getContext());
                switchResult = dataSources.getDataSource(tag.getDatasource()).getOut(outTag, dataSources.getContext(), locale, wms);
                releaseMacroState(wms);
            } catch (DataSourceException dse) {
                // When the error handler ignores the failure, the cases are not scanned and the
                // iterator is returned as is.
                if (!errorHandler.ignore(tag, dse)) {
                    log.error("processSwitch", dse);
                    throw dse;
                }
                return li;
            }
        }
        errorHandler.check(tag, switchResult, dataSources.getDataSource(tag.getDatasource()), dataSources.getContext());
        XmlElement elemDataXml = createDataElement(tag, null);
        if (elemDataXml != null) {
            if (switchResult != null)
                elemDataXml.setAttribute("value", switchResult.toString());
            dataXmlStack.add(elemDataXml);
        }
        boolean processSwitch = false;
        for (;;) {
            // Each pass moves to the next case or to the end of the switch. The loop leaves only
            // on the end tag, which pops the block pushed above, or on a match, which leaves the
            // block open.
            BaseTag searchedTag = findMatchingEndTag(tag, li, removed);
            if (searchedTag instanceof EndSwitchTag) {
                xsnvState.popBlock();
                break;
            }
            if (searchedTag instanceof CaseTag) {
                // The datasource must match only when the switch has a node to evaluate. Otherwise
                // each case stands on its own.
                if (tag.hasNode() && !tag.getDatasource().equals(searchedTag.getDatasource()))
                    throw new TagException(10, "Case tag must have same datasource as switch tag", searchedTag);
                String isDefault = searchedTag.getAttribute("defaultCase");
                // A default case matches as soon as it is reached, without evaluating it. Any
                // cases after it are never tested.
                if (isDefault != null && !isDefault.equals("") && (isDefault.toLowerCase().equals("true") || isDefault.toLowerCase().equals("on") || isDefault.toLowerCase().equals("yes"))) {
                    processSwitch = true;
                    break;
                }
                Object caseResult;
                try {
                    MacroState wms = acquireMacroState();
                    caseResult = dataSources.getDataSource(tag.getDatasource()).getCase((CaseTag) searchedTag, dataSources.getContext(), locale, wms);
                    releaseMacroState(wms);
                } catch (DataSourceException dse) {
                    log.error("processSwitch", dse);
                    throw dse;
                }
                // With a switch value, matching uses equals, so the types must agree as well as
                // the values. For example, Integer 1 does not match Long 1.
                if (tag.hasNode() && switchResult != null) {
                    if (switchResult.equals(caseResult)) {
                        processSwitch = true;
                        break;
                    }
                } else if (caseResult == null) {
                    // a null case never matches.
                } else if ((caseResult instanceof Boolean && (Boolean) caseResult) ||
                        (caseResult instanceof Number && ((Number) caseResult).intValue() != 0) ||
                        ((!caseResult.toString().toLowerCase().equals("false")) && (!caseResult.toString().toLowerCase().equals("0")))) {
                    processSwitch = true;
                    break;
                }
            }
        }

        // On a match, the content after the matching case stays in the body for normal processing.
        if (processSwitch) {
            // Copies of the para and char that held the switch tag are re-added so that the kept
            // content has a container. This is skipped when the body is empty.
            if (removed && !body.isEmpty()) {
                body.add(start.para.copy(1, 0));
                body.add(start.ch.copy(1, 0));
            }
            // The body must be back to depth 0 or 1 on return.
            Assertions.check(body.getDepth() < 2);
            return li;
        }

        // No case matched, so only the start elements are put back.
        insertStartElements(li, start);

        Assertions.check(body.getDepth() < 2);
        return li;
    }

    /**
     * Make sure the case tag is in a switch tag.
     *
     * @param sr  where the case tag should be.
     * @param tag the CaseTag.
     * @throws TagException if the tag is not in a switch tag.
     */
    private static void validateCaseTag(SwitchEntry sr, CaseTag tag) throws TagException {
        // A case is only valid when the innermost open block is a switch.
        if (!sr.hasBlock() || !(sr.getBlock().getTag() instanceof SwitchTag))
            throw new TagException(26, "Case tag must be in a switch block", tag);
    }

    /**
     * Process a Case tag.
     *
     * @param di  The current iterator pointed at the tag.
     * @param tag The tag.
     * @return the new iterator pointed at the tag.
     * @throws TagException           if the tag is not inside a switch block.
     * @throws net.evsavo.env.DataSourceException
     * @throws OutputLimitationException
     * @throws java.io.IOException
     * @throws net.evsavo.format.TemplateParseException
     * @throws net.evsavo.env.InvalidImportException
     */
    private DocIterator processCase(DocIterator di, CaseTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        SwitchEntry sr = xsnvState.getCurrent();
        validateCaseTag(sr, tag);
        boolean removed = body.removeTagElement(di);

        BaseTag tmp;
        // skip forward to the end of the switch block.
        for (;;) {
            tmp = findMatchingEndTag(tag, di, removed);
            if (tmp instanceof EndSwitchTag) {
                xsnvState.popBlock();
                break;
            }
        }

        return di;
    }

}
