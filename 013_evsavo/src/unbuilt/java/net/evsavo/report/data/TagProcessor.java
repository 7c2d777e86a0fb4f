/*
 * Expands template tags into the output document: expand resolves each element to a tag, validates
 * it once against its data source, and dispatchTag routes it by numeric XML type through a
 * TagDelegatingVisitor built around this processor, which calls back into the handle methods here.
 * Out tags emit text, pictures, barcodes, PDFs or nested templates; import, link, bookmark, set,
 * query and chart tags each insert or evaluate one thing. For-each, if, else, switch and case tags
 * push and pop TagScope entries on the shared ReportContext and toggle its skipping flag. When a
 * table expansion handler or logic handler is pending, they hand row, cell and merge bookkeeping
 * to ForEachGroupManager and LogicTagProcessor. Every handler takes and returns a DocIterator
 * insert position, and end tags depend on the scope that their start tag pushed earlier.
 */
package net.evsavo.report.data;

import com.itextpdf.text.BadElementException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartMlSized;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartUtils;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartMlDocument;
import net.evsavo.chart.chartml.ChartMlWriter;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.DataModeWriter;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.drawing.DrawingExtent;
import net.evsavo.document.element.drawing.Stretch;
import net.evsavo.document.element.drawing.WrapMode;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.Trap;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachBreakHandler;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachGroupManager;
import net.evsavo.report.data.foreach.GroupType;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicGroup;
import net.evsavo.report.data.logic.LogicRange;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.report.data.logic.LogicType;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndLinkTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.tags.TagPropUtil;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.FormattedText;
import net.evsavo.util.Pair;
import net.evsavo.util.PathUtils;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.expand.ExpandSetting;
import net.evsavo.util.number.NumberParser;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.EventContext;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.PropertyValue;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.text.ComplexScriptSplitter;
import net.evsavo.xmlreport.stylemerge.NodeStack;
import net.evsavo.xmlreport.stylemerge.StyleMerger;
import net.evsavo.xmlreport.xsnv.condition.ConditionHandler;

import org.apache.commons.io.IOUtils;

/**
 * Processes all the tags - FOR-EACH, OUT, etc.
 */
@SuppressWarnings({"OverloadedMethodsWithSameNumberOfParameters", "ReuseOfLocalVariable"})
class TagProcessor extends ReportDataHandler {
    private static final Logger logger = net.evsavo.env.Logger.getLogger(TagProcessor.class);

    // Holds the current data nodes; it is passed to display-condition checks, error checks and
    // for-each group start/next calls so each evaluation sees the same current row of data as the
    // evaluator.
    private final NodeStack nodeStack;

    // Consulted first in expand: a tag whose data source it reports as unknown in the current
    // scope is not validated or dispatched, but written out through outText2 instead.
    private final DataSourceTagStack dataSourceResolver;
    // Given to every legacy ForEachGroup created in initForEachGroup; table-driven groups come
    // from the expansion handler instead.
    private final ForEachBreakHandler tableGroupFactory;
    // All tag evaluation (out, if, for-each, switch, case, set, query, import, link, bookmark,
    // chart) goes through this gateway, which is what the second constructor lets callers replace.
    private final DataTagEvaluator evaluatorGateway;
    // Receives data-mode output: writeTag is called when a tag is handled and may return an
    // XmlElement that handlers decorate and pass to writeElement; endTag closes it when the
    // matching end tag is handled.
    private final TagStateStore dataWriterGateway;
    private final ImportGateway importGateway;
    private final ImageLoader imageGateway;
    private final TagVisitor tagOperations;

    // A single StyleMerger is created per processor and handed to every importDocument call, so
    // style-merging state is shared by all templates imported through this instance.
    private final StyleMerger importContext;
    private final ErrorHandler errorHandler;


    // Wires the default collaborators: evaluation against the node stack and context, data-mode
    // writing for the report's data providers, import processing and picture creation.
    TagProcessor(ReportContext ctx, NodeStack nodeStack, ErrorHandler errorHandler) throws DataSourceException {
        this(ctx,
                nodeStack,
                errorHandler,
                new TagEvaluatorFactory(nodeStack, ctx),
                new DataModeWriterAdapter(new DataModeWriter(ctx.getReport(), ctx.getDataProviders())),
                new ImportProcessor(),
                new PictureFactory());
    }

    // Lets each collaborator be supplied, so evaluation, data-mode writing, importing and image
    // loading can be replaced independently.
    TagProcessor(ReportContext ctx,
                 NodeStack nodeStack,
                 ErrorHandler errorHandler,
                 DataTagEvaluator evaluatorGateway,
                 TagStateStore dataWriterGateway,
                 ImportGateway importGateway,
                 ImageLoader imageGateway) throws DataSourceException {
        super(ctx);
        this.nodeStack = nodeStack;
        // Must run after super(ctx), because tagContext is a field inherited from the superclass
        // and is only usable once the superclass constructor has run.
        this.tableGroupFactory = new ForEachBreakHandler(ctx, tagContext);
        this.errorHandler = errorHandler;
        this.evaluatorGateway = evaluatorGateway;
        this.dataWriterGateway = dataWriterGateway;
        this.importGateway = importGateway;
        this.imageGateway = imageGateway;
        dataSourceResolver = new DataSourceTagStack(ctx.getDataProviders());
        importContext = new StyleMerger();
        // Wraps this processor so that dispatchTag, called from expand with tagOperations, returns
        // into the handle methods of this same instance and shares its context and scopes.
        tagOperations = new TagDelegatingVisitor(this);
    }


    /**
     * Creates an output tag.
     *
     * @param tag output tag from template.
     * @param si  insert element in output doc.
     * @return iterator (to be used for next insert).
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    @SuppressWarnings("ParameterHidingMemberVariable")
    DocIterator handleOut(OutTag tag, DocIterator si) throws DataSourceException, IOException, net.evsavo.env.OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // A tag inside a skipped region produces no output and leaves the insert position
        // unchanged.
        if (context.isSkipped(tag))
            return si;

        // Chooses the output kind from the type attribute; for example type BASE64_TEMPLATE goes
        // to outTemplate, PDF to outPdf, and any value not listed here, such as NUMBER or DATE, is
        // written as text by outText.
        switch (tag.getAttribute("type")) {
            case "BITMAP":
            case "SVG":
                return outBitmap(tag, si);

            case "BARCODE":
                return outBarcode(tag, si);

            case "TEMPLATE":
            case "BASE64_TEMPLATE":
            case "HEX_TEMPLATE":
                return outTemplate(tag, si);

            case "PDF":
                return outPdf(tag, si);

            default:
                return outText(tag, si);
        }
    }

    /**
     * Creates an output of a bitmap/svg/etc.
     *
     * @param tag output tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    @SuppressWarnings("TypeMayBeWeakened")
    private DocIterator outBitmap(OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException {
        // The stream is evaluated before the display condition so that the condition can inspect
        // the data itself; the data-mode tag is written after the condition but before the
        // emptiness test, so a hidden tag writes nothing while an empty image still records its
        // tag.
        ElementPict pict;
        try {
            InputStream data = evaluatorGateway.evaluateOutStream(tag);
            if (!TagDisplayCondition.isDisplayed(tag, data, context, nodeStack))
                return si;

            dataWriterGateway.writeTag(tag, null);
            // A null stream or one reporting no available bytes is treated as "no image" and
            // nothing is inserted.
            if ((data == null) || (data.available() == 0))
                return si;

            pict = imageGateway.loadPicture(tag, context, data);
            // The loaded picture is forced inline with a default Stretch so it sits in the text
            // flow at the current position.
            pict.setStretch(new ElementPict.ElementStretch(new Stretch()));
            pict.setInline(true);
            data.close();
        } catch (DataSourceException e1) {
            reportTagException(tag, "outBitmap", "Error generating bitmap: ", e1);
            return si;
        }

        // The element added to the body is the result of Element.dup on the loaded picture, and
        // the alt text is set on that result before it is added.
        ElementPict toAdd = (ElementPict) Element.dup(pict);
        toAdd.setAltText(getImageAltText(tag));

        context.getBody().add(toAdd);
        return si;
    }

    /**
     * Given a tag, returns its image alt text.
     * If a file path has been entered, the prefix datasource tag has to be called,
     * which is used to find the file path.
     *
     * @param tag - the tag to retrieve the prefix out image alt text.
     * @return the image alt text of the tag passed in.
     */
    private String getImageAltText(BaseTag tag) throws DataSourceException, TagException {
        // Returns the attribute unchanged when it is null or empty; otherwise the attribute is
        // treated as a select expression.
        String altImageText = tag.getAttribute("image-alt-text");
        if (!StringUtils.isNullOrEmpty(tag.getAttribute("image-alt-text"))) {
            // A throwaway OutTag carries the alt text as its select and the original tag's
            // datasource, so the expression is evaluated against the same data source as the image
            // tag itself.
            Map<String, String> tempTagProps = new HashMap<>();
            tempTagProps.put("select", tag.getAttribute("image-alt-text"));
            tempTagProps.put("datasource", tag.getAttribute("datasource"));
            OutTag tempOut = new OutTag(tempTagProps, true, false);
            Object rawOut = evaluatorGateway.evaluateOut(tempOut);
            // Falls back to the literal attribute when evaluation yields null; for example an
            // attribute of /item/name that evaluates to "Widget" gives "Widget", and one that
            // evaluates to null gives "/item/name".
            altImageText = rawOut == null ? tag.getAttribute("image-alt-text") : rawOut.toString();
        }
        return altImageText;
    }

    /**
     * Creates an output of a barcode.
     *
     * @param tag output tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    @SuppressWarnings({"TypeMayBeWeakened", "NestedTryStatement"})
    private DocIterator outBarcode(OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException {
        // The barcode value is checked by the error handler before the display condition is
        // applied, and a null value becomes the empty string so both the condition and the barcode
        // encoder receive a string.
        Object rawVal = evaluatorGateway.evaluateOut(tag);

        errorHandler.check(tag, rawVal, nodeStack.getProvider(tag.getDatasource()), nodeStack.getNodes());

        String value = (rawVal == null) ? "" : rawVal.toString();

        if (!TagDisplayCondition.isDisplayed(tag, value, context, nodeStack))
            return si;

        dataWriterGateway.writeTag(tag, value);

        DocHeader destHdr = context.getHeader();
        // Default size is 1440 by 720 twips (one inch by half an inch at 1440 twips per inch),
        // used when the tag has neither a template picture nor width/height attributes.
        int widthTwips = 1440;
        int heightTwips = 720;
        // When the template placed a picture as the tag's data, its size wins over any width or
        // height attributes: the picture is rebuilt from the header's stored data just to read its
        // dimensions.
        if (tag.getData() instanceof ElementPict) {
            ElementPict thumbnail = (ElementPict) tag.getData();
            ByteArrayInputStream stream = new ByteArrayInputStream(destHdr.getPicture(thumbnail.getPictId()).getData());
            ElementPict pict = new ElementPict(destHdr, stream, tag, 0);
            widthTwips = pict.getSize().getWidth();
            heightTwips = pict.getSize().getHeight();
        } else {
            // Width and height attributes are parsed as whole twips; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which is outside the try below and
            // propagates to the caller.
            if (tag.containsAttribute("width"))
                widthTwips = Integer.parseInt(tag.getAttribute("width"));
            if (tag.containsAttribute("height"))
                heightTwips = Integer.parseInt(tag.getAttribute("height"));
        }
        try {
            // The report property default.image.dpi, when present, sets the rendering resolution;
            // without it 96 dpi is used.
            PropertyValue dpiPropValue = context.getReport().getProperties().get("default.image.dpi");
            int dpi = dpiPropValue != null ? dpiPropValue.getInt() : 96;
            byte[] data = imageGateway.createBarcode(dpi, tag.getAttribute("barcode-format"), value, widthTwips, heightTwips);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            ElementPict pict = new ElementPict(destHdr, stream, tag, 0);
            pict.setInline(true);
            // The barcode's own value becomes its alt text.
            pict.setAltText(value);
            context.getBody().add(pict);
        } catch (Exception e) {
            // Any failure while encoding or inserting is wrapped as a DataSourceException carrying
            // the value; unless the error handler ignores it, the tag's properties are attached
            // and it is logged and rethrown.
            DataSourceException dse = new DataSourceException("Error generating barcode", value, e, 1);
            if (!errorHandler.ignore(tag, dse)) {
                dse.setProperties(tag);
                logger.error("outBarcode", dse);
                throw dse;
            }
            // Ignored failures become an issue naming the value, for example "Invalid barcode
            // '12345'", and the document continues with no picture.
            String msg = "Invalid barcode";
            if (value != null)
                msg = String.format("Invalid barcode '%s'", value);
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
        }
        return si;
    }

    /**
     * Creates an output of a document (sub-template).
     *
     * @param tag output tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    @SuppressWarnings("ParameterHidingMemberVariable")
    private DocIterator outTemplate(OutTag tag, DocIterator si) throws DataSourceException, TemplateParseException, TagException, net.evsavo.env.OutputLimitationException, IOException, InvalidImportException {
        // The evaluated container supplies both the stream and its encoding; decodeTemplate
        // receives the tag so it can transform the stream according to the tag, and a null result
        // means there is nothing to import.
        InputDataContainer cont = evaluatorGateway.evaluateOutInput(tag);
        InputStream data = cont.getInputStream();
        String encoding = cont.getEncoding();
        data = TagFactory.decodeTemplate(data, tag);
        if (data == null)
            return si;

        if (!TagDisplayCondition.isDisplayed(tag, data, context, nodeStack))
            return si;


        // The data-mode tag is written only after the display condition passes, so hidden
        // sub-templates leave no data-mode trace.
        dataWriterGateway.writeTag(tag, null);

        // use-parent-format and inline are off unless their attributes hold a true string;
        // overwrite-parent-headers is normalised through TagPropUtil before being passed on.
        final boolean useParentFormat = StringUtils.isTrueString(tag.getAttribute("use-parent-format"));
        final boolean inline = StringUtils.isTrueString(tag.getAttribute("inline"));
        String maintainParentHeaders = TagPropUtil.getOverwriteParentHeaderValue(tag.getAttribute("overwrite-parent-headers"));

        // Out-tag imports strip the sub-template fully, insert no section break, have no filename,
        // and pass fromTag as true, unlike handleImport which passes the tag's inline mode, break
        // attribute and false.
        return importStream(si, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(tag, context.getReport().getProperties()), useParentFormat, true, inline, maintainParentHeaders);
    }

    /**
     * Creates an output of a document (sub-template).
     *
     * @param si            insert element in output doc.
     * @param filename      optional name of the loaded file.
     * @param stripMode     how to strip the header/footer off the sub-template.
     * @param sectionWhere  where to insert a section break ('before' or 'after').
     * @param encoding      encoding of the ext import
     * @param useChildStyle whether to apply styling from the imported document
     * @throws TagException        a tag is misformatted.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    @SuppressWarnings({"ParameterHidingMemberVariable", "AssignmentToMethodParameter"})
    private DocIterator importStream(DocIterator si, String filename, InputStream data, ImportTag.StripMode stripMode, String sectionWhere, String encoding, boolean useChildStyle, boolean useParentFormat, boolean fromTag, boolean inline, String maintainParentHeaders) throws TagException, DataSourceException, net.evsavo.env.OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        // Forwards to the import gateway together with the shared context and the per-processor
        // StyleMerger; the gateway decides where insertion continues and its iterator is returned.
        return importGateway.importDocument(context, importContext, si, filename, data, stripMode, sectionWhere, encoding, useChildStyle, useParentFormat, fromTag, inline, maintainParentHeaders);
    }


    /**
     * Creates an output of a PDF.
     *
     * @param tag output tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    private DocIterator outPdf(OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException, InvalidImportException {
        // Only a byte[] result is accepted as PDF content; the describe call in the debug line
        // keeps the logged value readable for any type.
        final Object rawVal = evaluatorGateway.evaluateOut(tag);
        if (logger.isDebugEnabled())
            logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), TagFactory.describe(rawVal)));

        if (!TagDisplayCondition.isDisplayed(tag, rawVal, context, nodeStack))
            return si;

        // The data-mode tag is written once the display condition passes, even when the value
        // turns out not to be PDF bytes.
        dataWriterGateway.writeTag(tag, null);

        // A byte array becomes an ElementPdf added at the body's current position; any other type,
        // including null, is only logged at info level and nothing is inserted.
        if (rawVal instanceof byte[]) {
            ElementPdf elementPdf = new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawVal));
            context.getBody().add(elementPdf);
        } else
            logger.info(String.format("%s: '%s' does't represent an array of PDF bytes", tag.safeToText(), TagFactory.describe(rawVal)));

        return si;
    }

    /**
     * Creates an output of text.
     *
     * @param tag output tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     * @throws TagException        a tag is misformatted.
     */
    @SuppressWarnings({"ParameterHidingMemberVariable", "ValueOfIncrementOrDecrementUsed", "IfMayBeConditional"})
    private DocIterator outText(OutTag tag, DocIterator si) throws DataSourceException, TagException, net.evsavo.env.OutputLimitationException, TemplateParseException, InvalidImportException, IOException, TableForEachExpansionHandlerException {
        // Every step below, including cell typing for spreadsheets, is inside one try so that data
        // source, number parsing and IO failures share the same ignore-or-rethrow handling at the
        // bottom.
        try {
            Object val = evaluatorGateway.evaluateOut(tag);
            if (logger.isDebugEnabled())
                logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), TagFactory.describe(val)));
            // The display condition sees the raw evaluated value, before unboxing and before the
            // error handler's check.
            if (!TagDisplayCondition.isDisplayed(tag, val, context, nodeStack))
                return si;

            errorHandler.check(tag, val, nodeStack.getProvider(tag.getDatasource()), nodeStack.getNodes());

            // Unboxing happens before any instanceof test below, so wrapped numbers and dates are
            // recognised as Number or Date.
            val = EvsavoWrapper.unbox(val);

            // Data-mode output receives the value formatted with no explicit format, which is
            // independent of the cell-specific format chosen later.
            dataWriterGateway.writeTag(tag, tag.formatText(val, null, context.getLocale(), false, false).getText());
            // A null value still inserts an empty text element through appendText, so a condition
            // attribute on the tag is applied even when there is no data.
            if (val == null) {
                appendText("", tag, si);
                return si;
            }

            if (val == null) {
                appendText("", tag, si);
                return si;
            }

            // addAsText stays true unless a typed spreadsheet cell can hold the raw value
            // directly; result holds the formatted text that is written in the text path.
            boolean addAsText = true;

            FormattedText.Result result = null;

            // rawValue can be replaced by a number or date parsed from text in Excel
            Object rawValue = val;
            boolean isExcelTemplate = context.getHeader().isSpreadsheet();

            // get the default format
            int tableDepth = context.getBody().getTableDepth();
            String format = tag.getFormat();

            // For spreadsheet templates in a table with no explicit format, the format is taken
            // from the target cell; if the cell has none, TIME tags get "hh:mm:ss a" and
            // everything else "General".
            if (format.isEmpty() && isExcelTemplate && tableDepth != -1) {
                //get cell format from properties
                String fmt = context.getHeader().getFormats().getFormat(context.getBody().getCell(tableDepth).getProps().getFormatIndex());
                //set default format if nothing was found
                if (fmt != null && fmt.length() > 0)
                    format = fmt;
                else {
                    if (tag.getAttribute("type").equals("TIME"))
                        format = "hh:mm:ss a";
                    else
                        format = "General";
                }
            }
            // With a pattern attribute, the named date styles SHORT, MEDIUM, LONG and FULL are
            // dropped so the pattern drives formatting; for example format MEDIUM plus a pattern
            // calls formatText with a null format, while a format of "0.00" is kept.
            String _fmt2 = format;
            if (tag.containsAttribute("pattern") && (format.equals("SHORT") ||
                    format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL")))
                _fmt2 = null; //if we have a pattern, hide our DateFormat and use their format

            Locale locale = context.getLocale();
            result = tag.formatText(rawValue, _fmt2, locale, false, false);
            if (logger.isDebugEnabled())
                logger.debug("formatText(" + rawValue + ", " + _fmt2 + ", " + locale + ")");

            // From here format holds the converted form, which is what the cell format lookups and
            // the '@' checks below compare against.
            if (format.length() > 0)
                format = OutTag.convertFormat(format);
            DocBody destBody = context.getBody();
            DocHeader destHdr = context.getHeader();
            if (tableDepth != -1) {
                ElementCell cell = destBody.getCell(tableDepth);

                // A cell that already has content becomes a text cell with its value cleared, so
                // the new text is appended after the existing content rather than replacing it
                // with a typed value.
                if (!cell.isEmpty(true)) {
                    cell.setValue((Object) null);
                    cell.setCellType((byte) 0);
                } else {
                    // Starts from the cell's current format index; it is changed only when a
                    // better format is known, and compared back against the cell at the end.
                    int cellFormatNumber = cell.getProps().getFormatIndex();
                    if (isExcelTemplate) {
                        // Save the parent cell format and convert our format into XLS format
                        String _fmt = destHdr.getFormats().getFormat(cell.getProps().getFormatIndex());
                        // A spreadsheet cell keeps its own format unless it has none; then a
                        // non-empty format that does not contain General is registered in the
                        // header's format table and its index used.
                        if ((_fmt == null || _fmt.length() == 0) && format.length() > 0 && !format.contains("General"))
                            cellFormatNumber = destHdr.getFormats().getFormatIndex(format);

                        // Any '@' in the format makes the cell text, so text-formatted cells never
                        // receive a parsed number or date.
                        boolean okToConvert = format != null && format.indexOf('@') == -1;
                        if (!okToConvert) {
                            cell.setCellType((byte) 0);  // Change the cell type to text
                        } else if (rawValue instanceof String) {
                            // See if we were passed a number or date in text (as those can be processed as Excel cells)
                            Number num = NumberParser.parse((String) rawValue, locale);
                            if (num != null) {
                                rawValue = num;
                                result = tag.formatText(rawValue, format, locale, false, false);
                            } else {
                                Object date = StringTagFormatter.dataToRaw((String) rawValue, tag.getAttribute("type"), format, locale, false);
                                if (date instanceof Date) {
                                    rawValue = date;
                                    result = tag.formatText(rawValue, format, locale, false, false);
                                }
                            }
                        }
                    } else {
                        // non-excel template, just format the format
                        if (format.length() > 0)
                            cellFormatNumber = destHdr.getFormats().getFormatIndex(format);
                    }

                    // hasType is true only for a non-empty type attribute; it picks the default
                    // cell formats below and also decides, for spreadsheets, whether a typed value
                    // is still written as text.
                    boolean hasType = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;
                    // Default format indexes are applied only when no format was found at all: by
                    // the type attribute when there is one, otherwise by the value's class (Date
                    // or Number), leaving other values on the cell's own index.
                    if (format.length() == 0) {
                        // Do default settings if types match
                        if (hasType) {
                            switch (tag.getAttribute("type")) {
                                case "NUMBER":
                                    cellFormatNumber = 3;
                                    break;

                                case "CURRENCY":
                                    // Currency has no fixed index here; the dollar format string
                                    // is looked up (or registered) in the header's format table.
                                    cellFormatNumber = destHdr.getFormats().getFormatIndex("\"$\"#,##0.00");
                                    break;

                                case "PERCENT":
                                    cellFormatNumber = 10;
                                    break;

                                case "BOTH":
                                    cellFormatNumber = 22;
                                    break;

                                case "DATE":
                                    cellFormatNumber = 14;
                                    break;

                                case "TIME":
                                    cellFormatNumber = 21;
                                    break;
                            }
                        } else {
                            // See if we know the default
                            if (rawValue instanceof Date)
                                cellFormatNumber = 14;
                            else if (rawValue instanceof Number)
                                cellFormatNumber = 2;
                        }
                    }

                    // Cell properties are replaced only when the index actually changes: a new
                    // ElementCellProps is built from the current ones, given the new index, and
                    // flagged as changed.
                    if (cellFormatNumber != cell.getProps().getFormatIndex()) {
                        cell.setProps(new ElementCellProps(cell, cell.getProps()));
                        cell.getProps().setFormatIndex(cellFormatNumber);
                        cell.setPropsChanged(true);
                    }

                    // The old value is cleared first so that only numbers, dates and
                    // EvsavoDateTime values end up stored in the cell; every other value leaves it
                    // empty and makes the cell text.
                    cell.setValue((Object) null);
                    if ((rawValue instanceof Number) || (rawValue instanceof Date) || (rawValue instanceof EvsavoDateTime)) {
                        Trap.trap(rawValue instanceof Date);
                        cell.setValue(rawValue);
                        // A cell already of type 2 keeps that type; otherwise numbers get type 1
                        // and dates or EvsavoDateTime values type 6.
                        if (cell.getCellType() != 2) {
                            if (rawValue instanceof Number)
                                cell.setCellType((byte) 1);
                            else // Date or EvsavoDateTime
                                cell.setCellType((byte) 6);
                        }
                        // In a non-spreadsheet template the value is still written as text. In a
                        // spreadsheet with a type attribute, a pattern forces text, and otherwise
                        // text is used when the format is empty or contains '@'.
                        addAsText = !isExcelTemplate || cell.getCellType() == 0;
                        if (!addAsText && hasType) {
                            if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                                addAsText = true;
                            else
                                addAsText = (format == null) || (format.length() == 0) || (format.indexOf('@') != -1);
                        }

                        // If only a single object, use it so type is maintained (number, time, etc.), else use format string

                        if (addAsText || tag.containsAttribute("condition") || (isExcelTemplate && hasType)) {
                            // use format string
                        } else {
                            // The single-element path: one ElementText with the formatted result
                            // is inserted through addElement and its iterator returned, skipping
                            // outTextChunks and any complex-script splitting.
                            ElementText textElem = new ElementText(result.getText());
                            return context.addElement(textElem, si);
                        }
                    } else {
                        // Non-numeric, non-date values in an empty cell mark it as text before the
                        // text is appended.
                        cell.setCellType((byte) 0);
                    }
                }
            }


            // Reached for every non-null value that was not returned early; result is always set
            // by the formatText call above.
            outTextChunks(result.getText(), tag, si);
        } catch (DataSourceException | NumberFormatException | IOException e) {
            // Unless the error handler ignores the failure, a DataSourceException without a tag
            // gets this tag's properties, and the exception is logged and rethrown; ignored
            // failures are recorded as an issue with the exception message.
            if (!errorHandler.ignore(tag, e)) {
                if (e instanceof DataSourceException && ((DataSourceException) e).getTag() == null) {
                    ((DataSourceException) e).setProperties(tag);
                }
                logger.error("outText", e);
                throw e;
            }

            String msg = "Error generating out text: " + e.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
        }

        return si;
    }

    /**
     * Outputs the text, inserting it as chunks if the fonts require it.
     *
     * @param text the text to insert as text elements
     * @param tag  the out tag
     * @param si   the location for the reference.
     * @throws TagException
     * @throws DataSourceException
     * @throws IOException
     * @throws TemplateParseException
     * @throws InvalidImportException
     */
    @SuppressWarnings("ParameterHidingMemberVariable")
    private void outTextChunks(final String text, final OutTag tag, DocIterator si) throws net.evsavo.env.OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // The context's text mode applies to complex-script chunk insertion only, and spreadsheets
        // force IGNORE whatever the context says.
        ExpandSetting expandOutSetting = context.getTextMode();
        final ElementChar charOn = context.getBody().getCurrentChar();
        final boolean isExcelTemplate = context.getHeader().isSpreadsheet();

        ExpandSetting effectiveSetting = expandOutSetting;
        if (isExcelTemplate)
            effectiveSetting = ExpandSetting.IGNORE;

        // Text without complex-script characters is appended as one element; a differing character
        // run element is inserted first when getCharForText returns one for this text and the
        // current run.
        if (!ComplexScriptSplitter.isComplex(text)) {
            ElementChar newChar = ComplexScriptSplitter.getCharForText(text, charOn);
            if (newChar != null)
                si = context.addElement(newChar, si);
            appendText(text, tag, si);
            return;
        }

        // Complex text is split into chunks using the current run's normal and complex fonts, so
        // each chunk can be written with the font that covers its characters.
        final List<ComplexScriptSplitter.Chunk> chunks = ComplexScriptSplitter.split(text, charOn.getFont(), charOn.getComplexFont());

        try {
            // The callback sends formatting elements through context.addElement and text chunks
            // through appendText, so the tag's condition is applied to every chunk of text.
            ComplexScriptSplitter.insertChunks(chunks, si, charOn, charOn.getPara(), effectiveSetting, new ComplexScriptSplitter.ChunkCallback() {
                @Override
                public DocIterator handleElement(Element element, DocIterator docIterator, boolean handlePrev) throws Exception {
                    return context.addElement(element, docIterator);
                }

                @Override
                public DocIterator handleText(String text, DocIterator docIterator) throws Exception {
                    appendText(text, tag, docIterator);
                    return docIterator;
                }
            });
        } catch (Exception e) {
            // Chunk insertion failures of any type are passed to the error handler with the tag,
            // rather than going through reportTagException.
            errorHandler.handleException("Error processing Out Tag text with complex script characters", tag, e);
        }
    }

    /**
     * Outputs the text as a text node, then sets the text (which may have changed during processing)
     *
     * @param text the text to insert as a text element
     * @param tag  the out tag, which gives us the condition
     * @param si   the location for the reference.
     * @throws TagException
     * @throws DataSourceException
     * @throws IOException
     * @throws TemplateParseException
     * @throws InvalidImportException
     */
    @SuppressWarnings("ParameterHidingMemberVariable")
    private void appendText(String text, final OutTag tag, DocIterator si) throws net.evsavo.env.OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Giving the new text the tag's parent before insertion ties it to the template position
        // where the tag sat.
        ElementText elementText = new ElementText(text);
        elementText.setParent(tag.getParent());
        context.addElement(elementText, si);
        // The condition is applied to the body's last element after insertion, not to the
        // ElementText built above, so it acts on what the body actually holds.
        elementText = (ElementText) context.getBody().getLastElement();
        if (tag.containsAttribute("condition"))
            ConditionHandler.apply(context, nodeStack, tag, elementText, new EventContext(tag, context.getReport().getEventHandler()), text);
    }

    /**
     * Handles the For-Each tag.
     *
     * @param tag for-each tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     */
    DocIterator handleForEach(ForEachTag tag, DocIterator si) throws DataSourceException, TagException {
        // Clears the context's for-each marker when it points at this tag, before any skip or
        // early return.
        if ((context.getForEachTag() != null) && (context.getForEachTag() == tag))
            context.setForEachTag(null);

        // A non-null expansion handler means this for-each lies in a table the handler is
        // expanding; it then owns the group and its row or column bookkeeping.
        ForEachGroupManager currentTableForEachExpansionHandler = context.peekExpansionHandler();

        if (context.isSkipped(tag)) {
            // A skipped for-each is still reported to the table handler so it knows the group will
            // not expand.
            if (currentTableForEachExpansionHandler != null)
                currentTableForEachExpansionHandler.skip(tag);
            return si;
        }

        // A tag that already has a scope is being revisited while its body repeats, so no new
        // iterator or scope is created.
        if (context.findScope(tag) != null)
            return si;



        context.trackElement(tagContext.getCurrentElement());

        try {
            // The data iterator is evaluated once per expansion; the error handler checks it
            // before anything is written.
            DataSourceIterator dsi = evaluatorGateway.evaluateForEach(tag);
            assert (dsi != null) : "Iterator should not return null";
            errorHandler.check(tag, dsi, nodeStack.getProvider(tag.getDatasource()), nodeStack.getNodes());

            XmlElement elemDataXml = dataWriterGateway.writeTag(tag, null);
            if (elemDataXml != null) {
                // The data-mode element records the number of items the iterator reports, for
                // example count="3" for three rows.
                elemDataXml.setAttribute("count", ((dsi != null) ? Integer.toString(dsi.getCount()) : "0"));
                dataWriterGateway.writeElement(elemDataXml, tag);
            }

            if (currentTableForEachExpansionHandler != null)
                return expandTableForEach(currentTableForEachExpansionHandler, tag, dsi, si);

            return expandForEach(tag, dsi, si);
        } catch (Exception e) {
            if (!errorHandler.ignore(tag, e)) {
                logger.error("handleForEach", e);
                throw e;
            }
            return si;
        }
    }

    // The scope must exist before the handler starts, because starting may mark a cell, which
    // looks the scope's group up through findScope.
    private DocIterator expandTableForEach(ForEachGroupManager currentTableForEachExpansionHandler, ForEachTag tag, DataSourceIterator dsi, DocIterator si) throws ForeachTagException, DataSourceException {
        createTableForEachScope(currentTableForEachExpansionHandler, tag, si, dsi);
        return expandTableGroup(currentTableForEachExpansionHandler, tag, si);
    }

    // Outside table expansion the group is a fresh legacy group bound to the iterator and then
    // started at the current position.
    private DocIterator expandForEach(ForEachTag tag, DataSourceIterator dsi, DocIterator si) throws ForeachTagException, DataSourceException {
        TagScope scope = createForEachScope(tag, si, dsi);
        return runForEachScope(scope, tag, si);
    }

    private DocIterator expandTableGroup(ForEachGroupManager currentTableForEachExpansionHandler, ForEachTag tag, DocIterator si) throws ForeachTagException, DataSourceException {
        // start reports whether the iterator produced any data; only then is the destination cell
        // shaped like the template cell.
        boolean containsData = currentTableForEachExpansionHandler.start(tag, si, nodeStack);
        if (containsData) {
            markForEachCell(tag);
        }
        return si;
    }

    private DocIterator runForEachScope(TagScope scope, ForEachTag tag, DocIterator si) throws ForeachTagException, DataSourceException {
        // An empty iterator clears the group and sets its end at the current position, leaving the
        // body to be passed over until the matching end tag.
        boolean containsData = scope.group.start(si, nodeStack);
        if (containsData) {
            markForEachCell(tag);
        } else {
            scope.group.clear();
            scope.group.setEnd(si);
        }
        return si;
    }

    private void markForEachCell(ForEachTag tag) {
        // The enclosing template cell is the parent fetched with type code 2; a for-each outside a
        // table cell has none and nothing is copied.
        ElementCell srcCell = (ElementCell) tag.getParentOfType(2);
        if (srcCell != null) {
            ElementCell destCell = tagContext.getCell();
            // Vertical merge state and merge parent are captured before copyFrom and restored
            // afterwards, so copying the template cell keeps the destination's own merge state.
            int vMerge = destCell.getVMerge();
            ElementCell parent = destCell.getMergeParent();
            destCell.copyFrom(srcCell, false, true);
            // The column index is the row's column count minus the cell's span; for example a row
            // with 5 columns and a cell spanning 2 gives index 3.
            destCell.setColumnIndex(tagContext.getRow().getColumnCount() - destCell.getSpan());
            destCell.setVMerge(vMerge);
            destCell.setMergeParent(parent);
            context.getMergeTracker().trackCells(srcCell, destCell, context.findScope(tag).group);
        }
    }

    // Order matters: the scope is pushed, then given a new legacy group, then bound to data using
    // that group's type.
    private TagScope createForEachScope(ForEachTag tag, DocIterator si, DataSourceIterator dsi) {
        TagScope scope = startForEachScope(tag);
        initForEachGroup(scope, tag);
        bindForEachData(scope, dsi, si, scope.group.getType());
        return scope;
    }

    private TagScope createTableForEachScope(ForEachGroupManager currentTableForEachExpansionHandler, ForEachTag tag, DocIterator si, DataSourceIterator dsi) {
        TagScope scope = startForEachScope(tag);
        // The table handler owns a group for each for-each in its table; the scope adopts it so
        // both refer to the same group.
        ForEachGroup group = currentTableForEachExpansionHandler.getGroup(tag);
        if (group != null) {
            scope.group = group;
        }
        assert group != null : "Group should not be null for foreach tag inside table";
        bindForEachData(scope, dsi, si, group.getType());
        return scope;
    }

    private TagScope startForEachScope(ForEachTag tag) {
        // A new scope is pushed and begun with this tag; context.getScope then returns it until it
        // is removed.
        context.pushScope();
        TagScope scope = context.getScope();
        scope.begin(tag, null);
        return scope;
    }

    private void bindForEachData(TagScope scope, DataSourceIterator dsi, DocIterator si, GroupType expansionType) {
        ForEachGroup group = scope.group;
        // Row and row-block groups start at the current row's iterator, and only the first binding
        // sets it, so later bindings keep the original start; other group types restart at a copy
        // of the current position on every binding.
        if ((expansionType == GroupType.ROW_BLOCK) || (expansionType == GroupType.ROW)) {
            if (group.getStart() == null) {
                group.setStart(context.getRowIterator(tagContext.getRowIndex()).copy());
            }
        } else {
            group.setStart((si.copy()));
        }
        // The iterator is bound last, after the start position, and replaces any iterator the
        // group already had.
        group.setIterator(dsi);
    }

    private void initForEachGroup(TagScope scope, ForEachTag tag) {
        // Groups created here are LEGACY with no cell range, so later checks on bounds treat them
        // as lying outside any table range.
        scope.group = new ForEachGroup(tag, GroupType.LEGACY, tableGroupFactory);
        scope.group.setBounds(CellRange.NONE);
    }

    /**
     * Handles the Next Of For-Each tag.
     *
     * @param tag next-of-for-each tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     * @throws TagException        a tag is misformatted.
     */
    DocIterator handleEndForEach(EndForEachTag tag, DocIterator si) throws DataSourceException, IOException, net.evsavo.env.OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // An end tag with no open scope is ignored, which covers end tags whose for-each was
        // skipped or never started.
        TagScope scope = findForEachScope(tag);
        if (scope == null) {
            return si;
        }

        // A group that was skipped and never expanded needs no end processing.
        if (!scope.group.isExpanded() && scope.group.isSkipped()) {
            return si;
        }
        ForEachTag startTag = scope.group.getStartTag();

        // The first end tag seen for a group is kept; later passes over the same end tag do not
        // replace it.
        if (scope.group.getEndTag() == null) {
            scope.group.setEndTag(tag);
        }

        GroupType expansionType = scope.group.getType();
        // delete-row applies only to table-driven groups: the row is tracked for removal, and for
        // row and row-block groups the output row is also flagged to be deleted.
        if (tag.isDeleteRow() && expansionType != GroupType.LEGACY) {
            deleteRow();
            if ((expansionType == GroupType.ROW ) || (expansionType == GroupType.ROW_BLOCK )) {
                tagContext.getRow().setDelete(true);
            }
        }

        context.trackElement(tagContext.getCurrentElement());
        // The template cell holding the start tag, or null outside a table; it drives merge
        // tracking and cell alignment when the body repeats.
        ElementCell startCell = (ElementCell) startTag.getParentOfType(2);

        ForEachGroupManager currentTableForEachExpansionHandler = context.peekExpansionHandler();
        if (currentTableForEachExpansionHandler != null) {
            si = endTableForEach(currentTableForEachExpansionHandler, si, scope, tag, startCell);
            // Ending this for-each may have closed the last table expansion; if a pending logic
            // handler has also finished, its table is completed here.
            if (context.peekExpansionHandler() == null && context.peekPendingHandler() != null && context.peekPendingHandler().isFinished()) {
                context.finishTable(context.peekPendingHandler().getTable());
            }
            return si;
        }

        return endForEachNoTable(si, scope, startCell);
    }

    private DocIterator endTableForEach(ForEachGroupManager currentTableForEachExpansionHandler, DocIterator si, TagScope scope, EndForEachTag endTag,  ElementCell startCell) throws TagException, DataSourceException, net.evsavo.env.OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, IOException {
        // A group the current table handler does not own is ended like a plain for-each, even
        // inside a table.
        if (!currentTableForEachExpansionHandler.handlesGroup(scope.group)) {
            return endForEachNoTable(si, scope, startCell);
        }

        ForEachGroup group = scope.group;
        ForEachTag startTag = (ForEachTag) scope.tag;

        // The handler advances its iterator; true means another pass over the body is needed.
        boolean moreData = currentTableForEachExpansionHandler.next(endTag, si, nodeStack);
        if (moreData) {
            // Non-row groups repeat by returning to their start; row and row-block groups hand
            // control to the table machinery instead of rewinding here.
            if ((group.getType() != GroupType.ROW_BLOCK) && (group.getType() != GroupType.ROW)) {
                return repeatForEachRow(scope, startTag, startCell);
            } else {
               return finishRowBlockGroup(si, group);
            }
        } else {
            // Once the data is exhausted, a column group marks its handler's columns finished,
            // while other table-driven groups activate the first adjacent row-block group starting
            // at this group's first column.
            if (group.getType() == GroupType.COLUMN) {
                currentTableForEachExpansionHandler.setColumnFinished(true);
            } else if (group.getType() != GroupType.LEGACY) {
                List<ForEachGroup> adjacentRowBlockGroups = context.peekExpansionHandler().getAdjacentGroups(tagContext.getRowIndex(), group.getRowBounds().startColumn, true);
                if (!adjacentRowBlockGroups.isEmpty()) {
                    context.activateGroup(adjacentRowBlockGroups.get(0));
                }
            }

            // Cell merges collected for the table are applied once, unless the group reports it is
            // merged already.
            if (!group.isMerged()) {
                CellMerger cellMerger = context.getCellMerger(currentTableForEachExpansionHandler.getTable());
                cellMerger.apply();
            }

            // A group outside any table range that leaves an empty output table has each row and
            // then the table tracked, so the empty table can be removed.
            if ((group.getBounds().outer == CellRange.NONE) && (tagContext.getTable() != null) && (tagContext.getTable().isEmpty())) {
                for (int i1 = 0; i1 < tagContext.getTable().getRowCount(); i1++) {
                    ElementRow row = tagContext.getTable().getRow(i1);
                    context.trackElement(row);
                }
                context.trackElement(tagContext.getTable());
            }
        }

        return finishForEach(si, scope);
    }

    private DocIterator endForEachNoTable(DocIterator si, TagScope scope, ElementCell startCell) throws TagException, DataSourceException, net.evsavo.env.OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, IOException {
        ForEachTag startTag = (ForEachTag) scope.tag;
        // The group advances using the tag context; true means the body is processed again from
        // the group's start.
        boolean moreData = scope.group.next(tagContext, si, nodeStack);

        if (moreData) {
            return repeatForEachRow(scope, startTag, startCell);
        } else {
            return finishForEach(si, scope);
        }
    }

    private DocIterator repeatForEachRow(TagScope scope, ForEachTag startTag, ElementCell startCell) throws net.evsavo.env.OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        // The returned iterator is a copy of the group's start, so the caller's next insertion
        // happens there and the loop body is produced again for the next item.
        DocIterator si = scope.group.getStart().copy();
        // Merge tracking records the new row only when the for-each sits in a table cell.
        if (startCell != null)
            context.getMergeTracker().trackRow(scope.group, tagContext.getRowIndex());
        continueForEachRows(si, startTag, startCell, scope.group);
        return si;
    }

    private DocIterator finishRowBlockGroup(DocIterator si, ForEachGroup group) {
        // The current row is tracked first; a ROW group then becomes active at once.
        context.getMergeTracker().trackRow(group, tagContext.getRowIndex());
        if (group.getType() == GroupType.ROW) {
            context.activateGroup(group);
            return si;
        }

        // A row-block group becomes active only when no adjacent row-block groups exist at this
        // row and column, and its row start moves to the current position.
        List<ForEachGroup> adjacentRowBlockGroups = context.peekExpansionHandler().getRowBlockGroups(tagContext.getRowIndex(), tagContext.getColumnIndex(), true);
        if (adjacentRowBlockGroups.isEmpty()) {
            context.activateGroup(group);
        }

        if (group.getType() == GroupType.ROW_BLOCK)
            tagContext.setRowStart(si);
        return si;
    }

    private DocIterator finishForEach(DocIterator si, TagScope scope) throws net.evsavo.env.OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        // The scope is removed and the data-mode tag closed before finishing the tag context,
        // which is told whether the body is inside a paragraph.
        context.removeScope(scope);
        dataWriterGateway.endTag(scope.tag);
        tagContext.finishScope(si, context.getBody().isInPara());

        // Without an expansion handler this is false, so finishTable below is only reached when a
        // handler exists.
        final boolean tableExpHandlerDoneExpanding = context.peekExpansionHandler() != null && context.peekExpansionHandler().isDoneExpanding();

        final Pair<Boolean, Integer> delayedPop = context.getDelayedPop();
        final boolean isDelayed = delayedPop.first;

        // A missing group, missing bounds or an outer range of NONE all count as ending outside a
        // table range.
        final boolean foreachEndsOutsideOfTable = scope.group == null || scope.group.getBounds() == null || scope.group.getBounds().outer == CellRange.NONE;
        final boolean logicGroupsFinished = context.peekPendingHandler() == null || ( context.peekPendingHandler() != null && context.peekPendingHandler().isFinished());

        // A table is finished here only for a legacy for-each when the handler is done expanding,
        // no pop is delayed, the loop ends outside a table range and any pending logic handler is
        // finished.
        if (((ForEachTag) scope.tag).isLegacy() && tableExpHandlerDoneExpanding && !isDelayed && foreachEndsOutsideOfTable && logicGroupsFinished) {
            context.finishTable(context.peekExpansionHandler().getTable());
        }

        return si;

    }

    /**
     * if there are other elements before the end fet in this cell on the same row copy them from
     * the template's row to the destination row
     *
     * @param startTag the foreach tag
     * @param startCell the starting cell of the foreach tag
     */
    private void alignRowOrderCells(ForEachTag startTag, ElementCell startCell) {
            // Applies only to row-order tags in a table and not in the first row or first cell.
            boolean isNotFirstCellOrRow = tagContext.getTable() != null && tagContext.getCellIndex() > 0 && tagContext.getRowIndex() > 0;
           if (startTag.isRowOrder() && isNotFirstCellOrRow) {
                ElementRow startRow = startCell.getRow();
                // Copies merges for the cells left of the current one, bounded by the template
                // row; for example cell index 3 with a two-cell template row copies merges for
                // cells 0 and 1.
                int numCells = Math.min(tagContext.getCellIndex(), startRow.getCellCount());
                for (int i = 0; i < numCells; i++) {
                    ElementCell srcStartCell = startRow.getCell(i);
                    context.getCellMerger(srcStartCell.getRow().getTable()).copyMerge(srcStartCell, tagContext.getRow().getCell(i));
                }
           }
    }

    /**
     * Set of the for-each scope given the end of for-each tag.
     *
     * @param tag next-of-for-each tag from template.
     * @return for-each scope matching tag.
     */
    private TagScope findForEachScope(EndForEachTag tag) {
        // Looks up the open scope that belongs to this end tag.
        return context.getScopeFor(tag);
    }

    /**
     * Re-run the foreach to get the next row of data.
     *
     * @param startTag  for-each tag from template.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output occurred.
     * @throws TagException        a tag is misformatted.
     */
    @SuppressWarnings("ParameterHidingMemberVariable")
    private void continueForEachRows(DocIterator si, ForEachTag startTag, ElementCell startCell, ForEachGroup group) throws DataSourceException, IOException, net.evsavo.env.OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // Column-order loops copy cell merge and paragraph settings only; row-order loops also
        // copy the row and cell properties.
        if (startTag.isColumnOrder())
            copyColumnOrder(startTag);
        else
            copyRowGroup(startTag, group);

        // The character run is re-inserted after the copy, and row-order merges are aligned last,
        // once the destination row has its cells.
        processAll(context, si);
        alignRowOrderCells(startTag, startCell);
    }

    @SuppressWarnings("ParameterHidingMemberVariable")
    private void processAll(ReportContext ctx, DocIterator si) throws net.evsavo.env.OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Inserts the character element that the tag context reports for the iterator's element,
        // so text that follows picks up that run's formatting; note the ctx parameter is used
        // rather than the field.
        ElementChar chr = tagContext.getCharAt(si.getElement());
        ctx.addElement(chr, si);
    }

    private void copyColumnOrder(ForEachTag startTag) {
        // When the loop starts in a cell, pending merges for the template table are applied and
        // the destination cell is tracked against the loop's group.
        ElementCell srcCell = (ElementCell) startTag.getParentOfType(2);
        if (srcCell != null) {
            ElementCell destCell = tagContext.getCell();
            context.getCellMerger(srcCell.getRow().getTable()).apply();
            context.getMergeTracker().trackCells(srcCell, destCell, context.findScope(startTag).group);
        }

        // The enclosing template paragraph, fetched with type code 6, has its settings copied onto
        // the current output element, which is assumed to be a paragraph.
        ElementPara srcPara = (ElementPara) startTag.getParentOfType(6);
        if (srcPara != null) {
            ElementPara destPara = (ElementPara) tagContext.getCurrentElement();
            destPara.copyFrom(srcPara);
        }
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    private void copyRowGroup(ForEachTag startTag, ForEachGroup group) {
        // If the end tag's cell already has content before it, the destination cell and paragraph
        // are left as they are, so that content is not overwritten by template properties.
        ElementCell endFetCell = (ElementCell) group.getEndTag().getParentOfType(2);
        boolean contentBeforeEndTag = false;
        if (endFetCell != null) {
            contentBeforeEndTag = endFetCell.hasContentBefore(group.getEndTag());
        }

        // The template row's properties are copied but the destination row keeps its own row
        // index.
        ElementRow srcRow = (ElementRow) startTag.getParentOfType(16);
        if (srcRow != null) {
            ElementRow destRow = tagContext.getRow();
            int prevRowIndex = destRow.getRowIndex();
            destRow.copyFrom(srcRow, false, true);
            destRow.setRowIndex(prevRowIndex);
        }

        ElementCell srcCell = (ElementCell) startTag.getParentOfType(2);
        if (srcCell != null) {
            ElementCell destCell = tagContext.getCell();
            if (!contentBeforeEndTag)
                destCell.copyFrom(srcCell, false, true);

            // The column index is the row's column count minus one for a legacy loop inside a
            // single cell or for bounds that do not span cells, and the column count itself
            // otherwise; for example a count of 4 gives 3 or 4.
            boolean groupIsSameCellLegacy = group != null && group.getType() == GroupType.LEGACY && group.getBounds().isSameCell();
            boolean shouldAdjustColInd = groupIsSameCellLegacy || !group.getBounds().spansCells();
            int columnAdjust = shouldAdjustColInd ? 1 : 0;
            destCell.setColumnIndex(destCell.getRow().getColumnCount() - columnAdjust);

            context.getMergeTracker().trackCells(srcCell, destCell, context.findScope(startTag).group);
        }

        ElementPara srcPara = (ElementPara) startTag.getParentOfType(6);
        if ((srcPara != null) && (!contentBeforeEndTag)) {
            ElementPara destPara = (ElementPara) tagContext.getCurrentElement();
            destPara.copyFrom(srcPara);
        }
    }

    /**
     * Handles the If tag.
     *
     * @param tag if tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     */
    DocIterator handleIf(IfTag tag, DocIterator si) throws DataSourceException, TagException {
        // Skipped if tags push no scope; their end-if then returns early as a skipped tag.
        if (context.isSkipped(tag))
            return si;

        LogicTagProcessor logicHandler = context.peekPendingHandler();
        // An order attribute other than empty or "content" needs a pending logic handler, which
        // only exists inside a table, otherwise a TagException with code 10 is thrown.
        if (logicHandler == null && !tag.getAttribute("order").isEmpty() && !tag.getAttribute("order").equals("content"))
            throw new TagException(10, "If tag with order of type "+tag.getAttribute("order")+" must be inside a table", tag);

        // A checkbox just before this tag is synchronised first, and the current element is
        // tracked, before the condition is evaluated.
        checkCheckBox(tag);
        context.trackElement(tagContext.getCurrentElement());

        boolean exists;
        try {
            // Evaluation errors are reported or rethrown through reportTagException; an ignored
            // error returns without pushing a scope.
            exists = evaluatorGateway.evaluateIf(tag);
            if (logger.isDebugEnabled())
                logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), exists));
        } catch (DataSourceException e) {
            reportTagException(tag, "handleIf", "Error handling if tag: ", e);
            return si;
        }

        // The check receives true for a true condition and null for a false one, so a false if is
        // reported to the error handler like a missing value.
        errorHandler.check(tag, exists ? true : null, nodeStack.getProvider(tag.getDatasource()), nodeStack.getNodes());

        XmlElement elemDataXml = dataWriterGateway.writeTag(tag, null);
        if (elemDataXml != null) {
            elemDataXml.setAttribute("value", (exists) ? "true" : "false");
            dataWriterGateway.writeElement(elemDataXml, tag);
        }

        // The scope is pushed before the logic handler is told the result, since onIf receives the
        // group that startLogic created in that scope.
        startLogic(tag, logicHandler);
        final LogicGroup logicGroup = context.getScope().logicGroup;

        if (logicHandler != null){
            logicHandler.onIf(tag, logicGroup, exists);
        }


        // A false condition outside tables turns skipping on until else or end-if; inside tables
        // the logic handler decides, and unless the group is inline content its first block is
        // finished as empty.
        if (!exists) {
            if (logicHandler == null)
                context.setSkipping(true);
            if (logicHandler != null && !isContentGroupInline(logicGroup) ) {
                finishLogicBlock(logicGroup.getFirstBlock());
                // A group starting at column 0 with no outer range has its whole current row
                // tracked as well.
                if (logicGroup.getBounds().startColumn == 0 && logicGroup.getBounds().outer == LogicRange.NONE)
                    context.trackElement(tagContext.getRow());
            }
        }

        return si;
    }

    // Only CONTENT groups qualify. An inline group qualifies only when its current block has no
    // content before or after it; a non-inline group only when its current block has content after
    // it and its outer range is not NONE.
    private boolean isContentGroupInline(LogicGroup logicGroup){
        if(logicGroup.getType() != LogicType.CONTENT)
            return false;
        if(logicGroup.isInline()){
            if(logicGroup.getCurrentBlock().hasContentAfter() || logicGroup.getCurrentBlock().hasContentBefore())
                return false;
        }else if(!logicGroup.getCurrentBlock().hasContentAfter() || logicGroup.getBounds().outer == CellRange.NONE) {
            return false;
        }
        return true;
    }


    /**
     * Creates a scope for the start if or switch tag and sets the logic group and scope mode
     *
     * @param tag the if tag which marks the start of the scope.
     * @param logicHandler the meta class with the api for issuing calls relating to logic.
     */
    @SuppressWarnings("unchecked")
    private void startLogic(IfTag tag, LogicTagProcessor logicHandler) {
        // The pushed scope records the tag and LOGIC mode; a logic group is created and opened
        // only when a handler is pending.
        context.pushScope();
        context.getScope().tag = tag;
        context.getScope().mode = ScopeMode.LOGIC;
        if (logicHandler != null) {
            context.getScope().logicGroup = logicHandler.createIfGroup(tag);
            context.getScope().logicGroup.setOpen(true);
        }
    }

    /**
     * Creates a scope for the start if or switch tag and sets the logic group and scope mode
     *
     * @param tag the switch tag which marks the start of the scope.
     * @param result the result of the switch tag to be used in matching case tags.
     * @param logicHandler the meta class with the api for issuing calls relating to logic.
     */
    @SuppressWarnings("unchecked")
    private void startSwitch(SwitchTag tag, Object result, LogicTagProcessor logicHandler) {
        // The switch result is stored on the scope for the case tags to compare against, and
        // skipping starts on, so content before the first matching case produces nothing.
        context.pushScope();
        context.getScope().switchResult = result;
        context.getScope().tag = tag;
        context.getScope().mode = ScopeMode.LOGIC;
        context.setSkipping(true);
        if (logicHandler != null) {
            context.getScope().logicGroup = logicHandler.createSwitchGroup(tag);
            context.getScope().logicGroup.setOpen(true);
        }
    }

    /**
     * Finish either the if or switch logic block that is empty ready for deletion. Removes the tag and
     * sets the cell and paragraph as tracked.
     *
     * @param logicBlock tracks the bounds and meta data of the current logic block (if or case block)
     */
    private void finishLogicBlock(LogicBlock logicBlock) {
        // Outside a table there is no cell to remove, so nothing happens.
        if (!context.getBody().isInTable())
            return;
        ElementCell currentCell = context.getBody().getCurrentCell();
        boolean blockTypeWithContentBeforeOrAfter = logicBlock.getType() == LogicType.BLOCK && logicBlock.hasContentBeforeOrAfter();
        // Only an empty cell whose block is not a BLOCK with surrounding content is tracked; if
        // the block also needs its row removed, the cell is flagged to delete its row.
        if (currentCell != null && currentCell.isEmpty(true) && !blockTypeWithContentBeforeOrAfter) {
            if (blockNeedsRowRemoval(logicBlock)) {
                currentCell.setDeleteRow(true);
            }
            context.trackElement(currentCell);
        }
    }

    // Without a table expansion handler no row is ever removed.
    private boolean blockNeedsRowRemoval(LogicBlock logicBlock) {
        if (context.peekExpansionHandler() == null)
            return false;

        ElementTable srcTable = context.peekExpansionHandler().getTable();
        CellRange bounds = logicBlock.getBounds();

        boolean blockTypeWithNoContentBeforeOrAfter = logicBlock.getType() == LogicType.BLOCK && !logicBlock.hasContentBeforeOrAfter();
        boolean contentWithNoContentBeforeOrAfter = logicBlock.getType() == LogicType.CONTENT && !logicBlock.hasContentBefore() && !logicBlock.hasContentAfter();
        // A content block removes its row only when it has nothing before or after and covers
        // every column; for example columns 0 to 3 in a 4-column table.
        boolean contentTakesUpWholeRowWithNoContentBeforeOrAfter = contentWithNoContentBeforeOrAfter && bounds.startColumn == 0 && bounds.endColumn == srcTable.getColumnCount() -1;
        return blockTypeWithNoContentBeforeOrAfter || contentTakesUpWholeRowWithNoContentBeforeOrAfter;
    }

    /**
     * checks if the if tag follows a checkbox with the same nickname and, if so, sets the checkbox
     * to the result of the if condition
     *
     * @param tag - tag to check
     */
    private void checkCheckBox(IfTag tag) throws DataSourceException {
        // Looks at the element just before the current position, using code 31 for the lookup.
        ListBody elemBody = context.getBody().getList();

        if (elemBody.hasPrevious(31)) {
            ElementContentControl prevForm = (ElementContentControl)elemBody.getPrevious(31);
            if (prevForm instanceof IElementFormCheckBox) {
                IElementFormCheckBox formCheckBox = (IElementFormCheckBox) prevForm;
                // The checkbox is set only when its name equals the tag's nickname; the value
                // comes from the provider's own isIf for the current nodes, separately from the
                // evaluation in handleIf.
                if (formCheckBox.getName().equals(tag.getAttribute("nickname"))) {
                    boolean check = nodeStack.getProvider(tag.getDatasource()).isIf(tag, nodeStack.getNodes(), new EventContext(tag, context.getReport().getEventHandler()));
                    formCheckBox.setChecked(check);
                }
            }
        }
    }

    /**
     * Handles the Else tag.
     *
     * @param tag else tag from template.
     * @param si  insert element in output doc.
     */
    DocIterator handleElse(ElseTag tag, DocIterator si) {
        // Inside a table the logic handler decides which branch is active.
        LogicTagProcessor logicHandler = context.peekPendingHandler();

        if (logicHandler != null) {
            logicHandler.onElse(tag) ;
        } else if (isSameLevel(8, context.getScope().tag, tag)) {
            context.setSkipping(!context.isSkipped(tag));
            if (logger.isDebugEnabled())
                logger.debug(String.format("%s: %s", tag.safeToText(), (context.isSkipped(tag) ? "skip" : "handle")));
        }

        // The if's data-mode tag is closed at the else.
        dataWriterGateway.endTag(context.getScope().tag);

        // In a table, an else branch that is skipped has its block finished as empty so its cell
        // can be removed.
        if (logicHandler != null && context.isSkipped(tag)) {
           finishLogicBlock(context.getScope().logicGroup.getCurrentBlock());
           return si;
        }

        // An active else branch in a cell marks the cell and takes the template cell's span when
        // the output cell is still empty.
        if (logicHandler != null && tagContext.isInCell()) {
            context.markCell(tagContext.getCell());
            markElseCell(tag);
        }

        context.trackElement(tagContext.getCurrentElement());
        return si;
    }

    private void markElseCell(ElseTag tag) {
        ElementCell currentDestCell = tagContext.getCell();
        // A cell that already has content keeps its span.
        if (!currentDestCell.isEmpty(true))
            return;

        ElementCell srcCell = (ElementCell) tag.getParentOfType(2);
        if (srcCell != null) {
            if (srcCell.hasSpan())
                currentDestCell.setSpan(srcCell.getSpan());
            else
                return;
        }
    }

    /**
     * Handles the End-If tag.
     *
     * @param tag endif tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     * @throws TagException        a tag is misformatted.
     */
    DocIterator handleEndIf(EndIfTag tag, DocIterator si) throws net.evsavo.env.OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // finishedLogicGroup stays null unless the logic handler reports that this end-if closed a
        // group.
        LogicTagProcessor logicHandler = context.peekPendingHandler();
        LogicGroup finishedLogicGroup = null;

        if (logicHandler != null) {
            finishedLogicGroup = logicHandler.onEndIf(tag);
        } else if (!isSameLevel(8, context.getScope().tag, tag)) {
            if (tag.getLevel() == 1) {
                throw new TagException(31, "No matching If tag found for End-If tag", tag);
            } else if (context.isSkipped(tag)) {
                return si;
            }
        }

        // In a table, an end-if that did not finish a group leaves the scope open and returns.
        if (finishedLogicGroup == null && logicHandler != null)
            return si;

        if (tag.isDeleteRow()) {
            tagContext.getRow().setDelete(true);
            deleteRow();
        }

        // Skipping is always cleared here, so content after a false if is processed again.
        context.setSkipping(false);

        // Unlike finishForEach, having no expansion handler counts as done expanding here, so a
        // finished logic handler can complete its table without one.
        final boolean tableExpHandlerDoneExpanding = context.peekExpansionHandler() == null || context.peekExpansionHandler().isDoneExpanding();
        final boolean endTagOutsideTable = finishedLogicGroup != null && finishedLogicGroup.getBounds().outer == CellRange.NONE;

        if (logicHandler != null && logicHandler.isFinished() && tableExpHandlerDoneExpanding && (endTagOutsideTable || tagContext.getTable() == null)) {
            context.finishTable(context.peekPendingHandler().getTable());
        }

        if (context.isSkipped(tag))
            return si;

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s:", tag.safeToText()));
        }

        // The scope is popped before the content-cell restoration below, so context.getScope no
        // longer returns it.
        TagScope scope = context.popScope(finishedLogicGroup);
        if (context.peekExpansionHandler() != null && finishedLogicGroup != null && !finishedLogicGroup.containsEndTag(tag)) {

            // When a content group ends with no content before it and this end tag lies outside
            // the group, the output cell's properties are reset and recopied from the template
            // cell, keeping its column index.
            if (isContentGroupFinished(finishedLogicGroup)) {

                ElementCell srcCell = (ElementCell) tag.getParentOfType(2);

                ElementCell destCell = tagContext.getCell();
                if (srcCell != null && destCell != null) {
                    int priorIndex = destCell.getColumnIndex();
                    destCell.setProps((ElementCellProps) null);
                    destCell.copyFrom(srcCell, false, true);
                    destCell.setColumnIndex(priorIndex);
                }
            }
        }

        dataWriterGateway.endTag(scope.tag);

        context.trackElement(tagContext.getCurrentElement());
        // isParaEndOfCell is true when the position is a paragraph end whose paragraph has no
        // following one.
        boolean isParaEndOfCell = (si.getElement() instanceof ElementParaEnd) && ((ElementParaEnd)si.getElement()).getPara().getNext() == null;
        // Evaluates as (non-BLOCK finished group) or inside a paragraph or not at the cell's last
        // paragraph end; when true, the character run is re-inserted after finishing the scope.
        boolean currentlyInPara = finishedLogicGroup != null && finishedLogicGroup.getType() != LogicType.BLOCK || context.getBody().isInPara() || !isParaEndOfCell;
        tagContext.finishScope(si, currentlyInPara);
        if (currentlyInPara)
            processAll(context, si);
        context.removeScope(scope);
        return si;
    }

    /**
     * Returns true if the logic group it is a content group and that content group comes before the end-if tag.
     * @param finishedLogicGroup -the logic grouo to check if it is a contentgroup
     * @return true if the logic group it is a content group and that content group comes before the end-if tag.*/
    private boolean isContentGroupFinished(LogicGroup finishedLogicGroup) {
        // Only a CONTENT group whose first block has no content before it counts as finished here.
        if(finishedLogicGroup.getType() != LogicType.CONTENT)
            return false;
        if (finishedLogicGroup.getFirstBlock().hasContentBefore())
            return false;
        return true;
    }

    private boolean isIfBeforeEndIfCell(IfTag ifTag, EndIfTag endIfTag) {
        ElementCell ifCell = (ElementCell) ifTag.getParentOfType(2);
        ElementCell endIfCell = (ElementCell) endIfTag.getParentOfType(2);
        if (ifCell == null || endIfCell == null)
            return false;
        return (ifCell.getRow().getRowIndex() < endIfCell.getRow().getRowIndex());
    }

    /**
     * Handles the switch tag.
     *
     * @param tag switch tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     */
    DocIterator handleSwitch(SwitchTag tag, DocIterator si) throws DataSourceException, TagException {
        // A switch in skipped content is not evaluated and pushes no scope.
        if (context.isSkipped(tag))
            return si;
        LogicTagProcessor logicHandler = context.peekPendingHandler();
        Object result;
        try {
            result = evaluatorGateway.evaluateSwitch(tag);
        } catch (DataSourceException e) {
            reportTagException(tag, "handleSwitch", "Error handling switch tag: ", e);
            return si;
        }

        // The result is checked and the scope pushed before data-mode output, so skipping is
        // already on when writeTag runs.
        errorHandler.check(tag, result, nodeStack.getProvider(tag.getDatasource()), nodeStack.getNodes());

        startSwitch(tag, result, logicHandler);

        XmlElement elemDataXml = dataWriterGateway.writeTag(tag, null);
        if (elemDataXml != null) {
            // The value attribute is written only for a non-null result.
            if (result != null)
                elemDataXml.setAttribute("value", result.toString());
            dataWriterGateway.writeElement(elemDataXml, tag);
        }
        return si;
    }

    DocIterator handleCase(CaseTag tag, DocIterator si) throws DataSourceException, TagException {
        LogicTagProcessor logicHandler = context.peekPendingHandler();

        // Cases belonging to a nested switch at a different level, or with no switch scope open,
        // are ignored.
        if (!isSameLevel(21, context.getScope().tag, tag)) {
            return si;
        }

        boolean result = matchesCase(tag);

        // Skipping is lifted before the match is applied, so each same-level case starts
        // unskipped.
        if (logicHandler != null) {
            logicHandler.onCase(tag, result);
            context.setSkipping(false);
        }
        else if (isSameLevel(21, context.getScope().tag, tag)) {
            context.setSkipping(false);
        }

        if (context.isSkipped(tag))
            return si;

        // Once a case has matched, every later case in the same switch is skipped; for example
        // with cases B, A and A against result A, the first is skipped, the second runs and the
        // third is skipped.
        if (context.getScope().caseMatched) {
            context.setSkipping(true);
            return si;
        }
        // The match result is stored and skipping set from it, so a non-matching case hides its
        // content until the next case or end-switch.
        context.getScope().caseMatched = result;
        context.setSkipping(!result);

        return si;
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    DocIterator handleEndSwitch(EndSwitchTag tag, DocIterator si) {
        LogicTagProcessor logicHandler = context.peekPendingHandler();
        LogicGroup finishedLogicGroup = null;

        if (logicHandler != null) {
            // Skipping is cleared at the end of a switch whether it came from the logic handler or
            // a same-level switch scope.
            finishedLogicGroup = logicHandler.onEndSwitch(tag);
            context.setSkipping(false);
        } else if (isSameLevel(21, context.getScope().tag, tag)) {
            context.setSkipping(false);
        }

        TagScope scope = context.popScope(finishedLogicGroup);

        final boolean tableExpHandlerDoneExpanding = context.peekExpansionHandler() == null || context.peekExpansionHandler().isDoneExpanding();
        // A finished logic handler completes its table only when the expansion handler is done or
        // absent and the tag context is not inside a table.
        if (logicHandler != null && logicHandler.isFinished() && tableExpHandlerDoneExpanding && tagContext.getTable() == null) {
            context.finishTable(context.peekPendingHandler().getTable());
        }

        if (context.isSkipped(tag))
            return si;

        // The scope is popped before this call, so the data-mode tag closed is that of the scope
        // then current.
        dataWriterGateway.endTag(context.getScope().tag);
        context.removeScope(scope);

        return si;
    }

    /**
     * Handles the Set tag.
     *
     * @param tag set tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     */
    DocIterator handleSet(SetTag tag, DocIterator si) throws DataSourceException, TagException {
        // Set tags produce no document content; after evaluation the body moves to the insert
        // position.
        if (context.isSkipped(tag))
            return si;
        try {
            evaluatorGateway.evaluateSet(tag);
            dataWriterGateway.writeTag(tag, null);
            context.getBody().moveTo(si);
        } catch (DataSourceException e) {
            reportTagException(tag, "handleSet", "Error handling set tag: ", e);
            return si;
        }
        return si;
    }

    /**
     * Handles the Retrieve Data tag.
     *
     * @param tag retrieve-data tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     */
    DocIterator handleQuery(QueryTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;
        try {
            Object result = evaluatorGateway.evaluateQuery(tag);

            // The query result only matters as present or absent: true when non-null, null
            // otherwise.
            errorHandler.check(tag, (result != null) ? true : null, nodeStack.getProvider(tag.getDatasource()), nodeStack.getNodes());

            dataWriterGateway.writeTag(tag, null);
        } catch (DataSourceException e) {
            // An ignored failure falls through and returns the insert position unchanged.
            reportTagException(tag, "handleQuery", "Error handling retrieve data tag: ", e);
        }
        return si;
    }

    /**
     * Creates an output of a document that is in a file.
     *
     * @param tag import tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    DocIterator handleImport(ImportTag tag, DocIterator si) throws DataSourceException, IOException, TagException, net.evsavo.env.OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        if (context.isSkipped(tag))
            return si;
        String filename;
        try {
            filename = evaluatorGateway.evaluateImport(tag);
        } catch (DataSourceException e) {
            reportTagException(tag, "handleImport", "Error handling import tag: ", e);
            return si;
        }

        // The display condition sees the evaluated filename before any default is applied.
        if (!TagDisplayCondition.isDisplayed(tag, filename, context, nodeStack))
            return si;

        errorHandler.check(tag, filename, nodeStack.getProvider(tag.getDatasource()), nodeStack.getNodes());

        // The default attribute supplies a filename only when the evaluated one is null or empty;
        // if both are empty nothing is imported.
        if (StringUtils.isNullOrEmpty(filename) && tag.containsAttribute("default"))
            filename = tag.getAttribute("default");

        if ((filename == null) || (filename.length() == 0))
            return si;

        // The value attribute records the cleaned-up filename; the element itself is written only
        // if the file turns out to be a template.
        XmlElement elemDataXml = dataWriterGateway.writeTag(tag, null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("value", filename);

        filename = PathUtils.cleanFilename(filename.trim());

        String cachedResourceExtension = null;

        if (filename != null && filename.contains("file://resources/")) {
            String cachePath = ProcessReport.cacheHandler.getCachDir();
            String tmpFileName = filename.substring("file://resources/".length()) + ".resourceCache";
            cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
            filename = Paths.get(cachePath, tmpFileName).toString();
        }

        String basedir = context.getReport().getProperties().getString("base.directory");
        String url = buildImportUrl(tag, filename, basedir);
        LoadStream data;
        try {
            // The loader may report the real name of what it loaded, which then replaces the
            // filename used for extension detection.
            data = importGateway.load(url, basedir);
            if (data != null && !StringUtils.isNullOrEmpty(data.getFilename())) {
                filename = data.getFilename();
            }

        } catch (Exception e) {
            // Load failures become a DataSourceException with code 27 whose message has the URL's
            // password scrubbed.
            DataSourceException dse = new DataSourceException("Could not load file: " + StringUtils.scrubPassword(url), e, 27);
            reportTagException(tag, "handleImport", "Error handling import tag: ", dse);
            return si;
        }
            String ext;
            if (cachedResourceExtension != null) {
                ext = cachedResourceExtension;
            } else {
                int ind = filename.lastIndexOf('.');
                ext = (ind > -1) ? filename.substring(ind + 1).toLowerCase() : "";
            }
            String type = tag.containsAttribute("type") ? tag.getAttribute("type").toLowerCase() : "";

            // Template extensions and any filename containing "http" are imported as documents,
            // unless the type attribute is bitmap.
            boolean isKnownTemplate = (TagFactory.isTemplateExtension(ext) || filename.contains("http"))  && !type.equals("bitmap");

            if (isKnownTemplate) {
                if (elemDataXml != null)
                    dataWriterGateway.writeElement(elemDataXml, tag);

                // use-child-styles defaults to true when absent, while use-parent-format and
                // inline default to false.
                boolean useChildStyles = tag.getAttribute("use-child-styles") == null || StringUtils.isTrueString(tag.getAttribute("use-child-styles"));
                final boolean useParentFormat = tag.containsAttribute("use-parent-format") && StringUtils.isTrueString(tag.getAttribute("use-parent-format"));

                final boolean isInline = tag.containsAttribute("inline") && StringUtils.isTrueString(tag.getAttribute("inline"));
                String maintainParentHeaders = TagPropUtil.getOverwriteParentHeaderValue(tag.getAttribute("overwrite-parent-headers"));

                // The imported document's stream is consumed by importStream, and the stream is
                // closed afterwards; the data-mode tag is closed only if its element was written.
                si = importStream(si, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null, useChildStyles, useParentFormat, false, isInline, maintainParentHeaders);
                data.close();


                if (elemDataXml != null)
                    dataWriterGateway.endTag(tag);
                return si;
            } else if (ext.equals("pdf")) {
                ElementPdf elementPdf = new ElementPdf(tag, data.getStream());
                context.getBody().add(elementPdf);
                data.close();
                return si;
            } else if (ext.equals("txt")) {
                // Text files are read fully into memory and expanded by importTextBytes.
                byte[] buf = IOUtils.toByteArray(data.getStream());
                data.close();
                return importTextBytes(buf, si);
            } else if (ImageHandler.CanHandle(ext) || type.equals("bitmap")) {
                ElementPict block = imageGateway.loadImportedPicture(tag, context.getHeader(), data.getStream(), ext);

                // Embedded pictures remember their source filename in the header's picture table.
                if (block.isEmbedded()) {
                    DocHeader.PictData pd = context.getHeader().getPicture(block.getPictId());
                    pd.setFilename(filename);
                }

                String altText = getImageAltText(tag);
                block.setAltText(altText);

                context.getBody().add(block);
                data.close();
                return si;
            } else if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
                return si;
            }
            if (filename.length() == 0)
                throw new TagException(16, "", tag);
            // Any other extension throws TagException 4 with the filename.
            throw new TagException(4, filename, tag);

    }

    private DocIterator importTextBytes( byte[] importData, DocIterator si) throws net.evsavo.env.OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        // Bytes are decoded with the platform default charset, since the encoding is not known
        // here.
        String importText = new String(importData);
        ElementChar charOn = context.getBody().getCurrentChar();
        ElementPara paraOn = charOn.getPara();

        // The expansion mode comes from the report's expand.out.text property, not from the
        // context's text mode used by outTextChunks.
        final ExpandSetting expandSetting = expandOutSetting();

        // With IGNORE the whole text, tabs and newlines included, becomes one text element.
        if (expandSetting == ExpandSetting.IGNORE) {
            context.getBody().add(new ElementText(importText));
            return si;
        }

        int startIndex = 0;

        for (int i = 0; i < importText.length(); i++) {
            char ch = importText.charAt(i);

            // Only tab and newline split the text; a carriage return stays in the text. For
            // example "a\tb\nc" becomes text a, a tab, text b, a break, then text c.
            switch (ch) {
                case '\t':
                    si = context.addElement(new ElementText(importText.substring(startIndex, i)), si);
                    si = context.addElement(new ElementTab(), si);
                    startIndex = i + 1;
                    break;

                case '\n':
                    si = context.addElement(new ElementText(importText.substring(startIndex, i)), si);
                    // NEWLINE mode inserts a line break element; other modes end the paragraph and
                    // start a new one duplicated from the current paragraph and character run.
                    if (expandSetting == ExpandSetting.NEWLINE)
                        si = context.addElement(new ElementEoln(1), si);
                    else {
                        si = context.addElement(new ElementParaEnd(paraOn), si);
                        si = context.addElement(paraOn.duplicate(1, 0), si);
                        si = context.addElement(charOn.duplicate(1, 0), si);
                    }
                    startIndex = i + 1;
                    break;
            }
        }

        // Text after the last tab or newline is added only when some remains.
        if (startIndex != importText.length())
            si = context.addElement(new ElementText(importText.substring(startIndex)), si);

        return si;
    }

    private ExpandSetting expandOutSetting(){
        // Unrecognised property values fall back to PARAGRAPH.
        switch (context.getReport().getProperties().getString("expand.out.text")) {
            case "newline":
                return ExpandSetting.NEWLINE;

            case "ignore":
                return ExpandSetting.IGNORE;

            case "trim":
                return ExpandSetting.TRIM;

            default:
                return ExpandSetting.PARAGRAPH;
        }
    }

    /**
     * Creates an output of a document that is in a file.
     *
     * @param tag link tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     */
    DocIterator handleLink(LinkTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;
        String val;
        try {
            val = evaluatorGateway.evaluateLink(tag);
        } catch (DataSourceException e) {
            reportTagException(tag, "handleLink", "Error handling link tag: ", e);
            return si;
        }

        // The value attribute is written even when the link turns out empty and no link is
        // inserted.
        XmlElement elemDataXml = dataWriterGateway.writeTag(tag, null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("value", val);
        if (StringUtils.isNullOrEmpty(val))
            return si;

        // The second argument is 1 for bookmark links and 0 for ordinary ones.
        ElementLink link = new ElementLink(val, (tag.isBookmark()) ? 1 : 0);
        context.getBody().add(link);
        return si;
    }

    DocIterator handleEndLink(EndLinkTag tag, DocIterator si) {
        if (context.isSkipped(tag))
            return si;
        // An end of link is added whenever the tag is not skipped, regardless of whether a link
        // start was inserted.
        context.getBody().add(new ElementLinkEnd());
        return si;
    }

    DocIterator handleBookmark(BookmarkTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;
        String val;
        try {
            val = evaluatorGateway.evaluateBookmark(tag);
        } catch (DataSourceException e) {
            reportTagException(tag, "handleBookmark", "Error handling bookmark tag: ", e);
            return si;
        }

        if (StringUtils.isNullOrEmpty(val))
            return si;

        // The mark is registered on the context as well as added to the body.
        ElementMark mark = new ElementMark(val, true);
        mark.setName(val);
        context.setMark(mark);
        context.getBody().add(mark);

        return si;
    }

    /**
     * Given a base import tag return the complete import string.
     *
     * @param filename the name of the file to import.
     * @param basedir  the base directory to apply partial filenames to.
     * @return the full resolved filename.
     */
    private String buildImportUrl(BaseTag tag, String filename, String basedir) {
        // A filename containing ';' is taken as a full connection string; otherwise it is prefixed
        // with Url=, so C:/t/sub.docx becomes Url=C:/t/sub.docx.
        String url = (filename.contains(";")) ? filename : "Url=" + filename;

        if (tag.containsAttribute("connection-string")) {

            String connStr = tag.getAttribute("connection-string");
            // The provider is chosen from the connection-string attribute, then from the URL; with
            // none, the attribute is appended as is.
            BaseAccessProvider provider = TagFactory.getAccessProvider(connStr, basedir);
            if (provider == null)
                provider = TagFactory.getAccessProvider(url, basedir);
            if (provider == null)
                url += ';' + tag.getAttribute("connection-string");
            else {
                Map<String, String> mapUrl = provider.getConnectionStringProperties(url);
                Map<String, String> mapConnStr = provider.getConnectionStringProperties(connStr);
                // Properties from the URL override those with the same key in the connection
                // string before the merged string is rebuilt.
                mapConnStr.putAll(mapUrl);
                url = provider.createConnectionString(mapConnStr);
            }
        }

        String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
        // A URL without an AccessProvider gets FileSystem when neither filename nor base directory
        // is a URL, else AllHttp; for example Url=C:/t/sub.docx;AccessProvider=FileSystem;.
        if (StringUtils.isNullOrEmpty(protocol))
            url += ";AccessProvider=" + ((!PathUtils.isUrl(filename) && !PathUtils.isUrl(basedir)) ? "FileSystem;" : "AllHttp");

        return url;
    }

    /**
     * Creates a chart.
     *
     * @param tag chart tag from template.
     * @param si  insert element in output doc.
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     */
    DocIterator handleChart(ChartTag tag, DocIterator si, ElementChart elem) throws DataSourceException, IOException, TagException, TemplateParseException {
        if (context.isSkipped(tag))
            return si;
        // The data-mode tag is written before the chart data is evaluated.
        dataWriterGateway.writeTag(tag, null);
        IChartDataSet data = evaluatorGateway.evaluateChart(tag);

        // Reports flagged as same OpenXML keep the chart as a chart element; the others go through
        // renderChart.
        if(context.getReport().isSameOpenXml()){
            return drawSameOpenXmlChart(elem, data, si);
        } else{
            return renderChart(elem, tag, data, si);
        }
    }

    private DocIterator drawSameOpenXmlChart(ElementChart elem, IChartDataSet data, DocIterator si){
        // The template chart element is duplicated and given the data before the writer is applied
        // and it is added to the body.
        elem = (ElementChart) Element.dup(elem);
        elem.setData(data);
        new ChartMlWriter().write(elem);

        context.getBody().add(elem);
        return si;
    }

    private DocIterator renderChart(ElementChart elem, ChartTag tag, IChartDataSet data, DocIterator si) throws TagException, IOException, DataSourceException, TemplateParseException {
        // Size comes from the template element, and the ChartML is built before duplication, using
        // that size.
        Pair<Integer, Integer> dim = chartSize(elem);
        ChartMlDocument chartml = buildChartMl(tag, data, dim.first, dim.second);

        elem = (ElementChart) Element.dup(elem);

        DocHeader destHdr = context.getBodyOwner().getHeader();



        try {
            // When the limit check fails, the chart is populated as XML from the template and
            // added inline, and no image is rendered.
            if (!isChartWithinLimits(tag, data)) {
                String populated = ChartUtils.populate(elem.getTemplateXml(), (ChartTag) elem.getTag(), data, destHdr.getChartDefaults());
                elem.setPopulatedXml(populated);
                String xml = ChartUtils.toXml(elem.getChartDocument(), null);
                elem.setXml(xml);
                elem.setInlineChart(true);
                elem.setData(data);
                context.getBody().add(elem);
                return si;
            }

        } catch (TinyException | BadElementException e) {
            // XML population errors are logged and the populated XML cleared, and rendering
            // continues with the image path.
            logger.error("Handle classic rendering", e);
            elem.setPopulatedXml(null);
        }

        try {
            ChartProvider provider = context.getReport().getChartProvider();
            // A missing chart provider throws TagException 28 inside the try, so the finally still
            // closes the data.
            if (provider == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            int imageFormat = context.getReport().getChartRenderType();
            Locale chartLocale = tag.getLocale(context.getLocale());
            ElementPict pict = new ElementPict(destHdr,
                    provider.buildChart(chartml, data,
                            dim.first, dim.second,
                            chartLocale,
                            destHdr.getChartOptions(), imageFormat, destHdr).getImageStream(),
                    tag, imageFormat);
            pict.setExtent(new DrawingExtent(dim.first, dim.second));
            // Spreadsheet pictures get wrap mode 110 and shape id 1; other documents reuse the
            // template chart's shape id.
            if (destHdr.isSpreadsheet()) {
                pict.wrap = new WrapMode((byte) 110);
                pict.setShapeId(1L);
            } else
                pict.setShapeId((elem == null) ? 0L : elem.getShapeId());
            pict.setInline(true);
            context.getBody().add(pict);
            return si;
        } finally {
            // The data set is closed after image rendering whether or not it succeeds.
            data.close();
        }

    }

    private Pair<Integer, Integer> chartSize(ElementChart elem){
        return new Pair<>(elem.getSize().getWidth(), elem.getSize().getHeight());
    }

    private ChartMlDocument buildChartMl(ChartTag tag, IChartDataSet data, int width, int height) throws IOException, DataSourceException {
        try {
            DocHeader destHdr = context.getBodyOwner().getHeader();

            // The ChartML is built with the header's chart defaults, sized, then given the data.
            ChartMlDocument chartml = ChartUtils.createChartMl(tag, data, destHdr.getChartDefaults());
            ((ChartMlSized) chartml).setWidth(width);
            ((ChartMlSized) chartml).setHeight(height);

            data.applyChartML(chartml, destHdr);
            return chartml;
        } catch (TinyException | BadElementException | TagException e) {
            // Checked ChartML errors become an unchecked exception whose message names the tag.
            throw new RuntimeException("Error processing ChartML for classic chart tag: "+tag.safeToText());
        }
    }

    private boolean isChartWithinLimits(ChartTag tag, IChartDataSet data){
        boolean okToDoChart = true;
        int totalPoints = 0;

        // More than 255 graphs fails at once.
        if(data.graphs().size() <= 255) {
            for (int i = 0; i < data.graphs().size(); i++) {
                boolean is3D = tag.is3D(i);
                int numPoints = 0;
                for (IChartSeries series : ((IGraphDataSet) data.graphs().get(i)).getSeries()) {
                    numPoints += series.getPlotPoints().length;
                }

                // A 3D graph over 4000 points or a flat graph over 32000 fails; for example three
                // series of 12000 points give 36000 and fail.
                if (is3D && (numPoints > 4000) || !is3D && (numPoints > 32000)) {
                    okToDoChart = false;
                    break;
                }
                totalPoints += numPoints;
                // The running total across graphs may not pass 256000; nine flat graphs of 30000
                // points reach 270000 at the ninth and fail.
                if (totalPoints > 256000) {
                    okToDoChart = false;
                    break;
                }
            }
        }else{
            okToDoChart = false;
        }
        return okToDoChart;
    }


    /**
     * Given a case tag, find it's parent switch tag, compare the switch result to the case's expression and
     * determine if it matches. If it is a default case and no other case has matched then return true.
     *
     * @param tag the case tag to check for a match.
     * @return true of the case is marked as the defaultCase or if it is equal to the switch result. False otherwise.
     * @throws DataSourceException a processing error occurred.
     */
    private boolean matchesCase(CaseTag tag) throws DataSourceException, TagException {
        // A default case matches whatever the switch result is, but handleCase still skips it once
        // an earlier case matched.
        if (isDefaultCase(tag)) {
            return true;
        }
        Object result = evaluatorGateway.evaluateCase(tag);
        if (result == null)
            return false;
        // The result matches if it equals the switch result or is Boolean true; any other value
        // matches unless its lower-cased text is "false" or "0", so "yes" matches while "FALSE"
        // does not.
        if (result.equals(context.getScope().switchResult))
            return true;
        if (result instanceof Boolean && (Boolean) result)
            return true;
        String tmp = result.toString().toLowerCase();
        return !tmp.equals("false") && !tmp.equals("0");
    }

    private boolean isDefaultCase(CaseTag tag) {
        String tmp = tag.getAttribute("defaultCase");
        return StringUtils.isTrueString(tmp);
    }

    private boolean isSameLevel(int startTagType, BaseTag startTag, BaseTag endTag) {
        // Both the start tag's type and equal levels are required; for example an end-if at level
        // 2 does not match an if at level 1.
        if (isTagOfType(startTagType, startTag) && startTag.getLevel() == endTag.getLevel())
            return true;
        return false;
    }

    private void deleteRow() {
        // The row is tracked for removal; outside a table only a warning is logged.
        ElementRow rowIn = tagContext.getRow();
        if (rowIn != null)
            context.trackElement(rowIn);
        else
            logger.warn("Delete row not in a table");
    }

    /**
     * Find a data source provider given a tag.
     *
     * @param tag the tag to check
     * @throws DataSourceException a data source couldn't be found
     */
    @SuppressWarnings("unchecked")
    private DataSourceProvider findDataSource(BaseTag tag) throws DataSourceException {
        // Looks the provider up by the tag's data source name.
        String name = tag.getDataSourceName();
        DataSourceProvider provider = (DataSourceProvider) context.getDataProviders().get(name);
        if (provider != null)
            return provider;

        // An empty name falls back to the first provider in the map's iteration order.
        if (name.isEmpty()) {
            provider = (DataSourceProvider) context.getDataProviders().values().iterator().next();
            return provider;
        }

        // An unknown non-empty name throws a DataSourceException with subtype 0 carrying the tag's
        // properties.
        String message = String.format("Data source name '%s' does not exist.", name);
        int subType = 0;
        DataSourceException exception = new DataSourceException(message, subType);
        exception.setProperties(tag);
        throw exception;
    }

    /**
     * Used to validate all tags
     */
    @SuppressWarnings("SameParameterValue")
    private void validateTag2(BaseTag tag) throws DataSourceException, TagException {
        // Validation runs once per tag; the flag is set last, so a tag whose validation throws is
        // validated again next time.
        if (tag.isValidated())
            return;
        TagPropUtil.handleTagConversions(tag);
        findDataSource(tag).validateTag(tag);
        findDataSource(tag).approveDenyModifySelect(tag);
        tag.setValidated(true);
    }

    /**
     * Handles exceptions in TagProcessor by checking with error handler and printing error/logging if needed.
     *
     * @param tag The tag that threw the exception.
     * @param operation The tag operation type (eg handleOut)
     * @param issuePrefix prefix for the error message
     * @param exception The exception thrown by the processing method
     * @throws DataSourceException The exception thrown by the processing method
     */
    private void reportTagException(BaseTag tag, String operation, String issuePrefix, DataSourceException exception) throws DataSourceException {
        // Rethrows unless the error handler ignores the exception; otherwise records an issue
        // whose text is the prefix plus the exception message.
        if (!errorHandler.ignore(tag, exception)) {
            logger.error(operation, exception);
            throw exception;
        }
        errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, issuePrefix + exception.getMessage()));
    }

    static DocIterator dispatchTag(BaseTag tag, Element elem, DocIterator si, TagVisitor operations) throws DataSourceException, IOException, net.evsavo.env.OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // Each numeric XML type maps to one visit method and the tag is cast to that type; several
        // codes share a handler.
        switch (tag.getXmlType()) {
            case 1:
                return operations.visitElse((ElseTag) tag, si);

            case 2:
            case 28:
            case 30:
            case 32:
                return operations.visitEndForEach((EndForEachTag) tag, si);

            case 3:
                return operations.visitEndIf((EndIfTag) tag, si);

            case 4:
                return operations.visitEndLink((EndLinkTag) tag, si);

            case 6:
            case 27:
            case 29:
            case 31:
                return operations.visitForEach((ForEachTag) tag, si);

            case 8:
                return operations.visitIf((IfTag) tag, si);

            case 9:
                return operations.visitImport((ImportTag) tag, si);

            case 10:
                return operations.visitLink((LinkTag) tag, si);

            case 11:
                return operations.visitQuery((QueryTag) tag, si);

            case 12:
            case 33:
            case 34:
            case 35:
            case 36:
            case 38:
                return operations.visitOut((OutTag) tag, si);

            case 14:
                return operations.visitSet((SetTag) tag, si);

            case 15:
                return operations.visitChart((ChartTag) tag, si, elem);

            case 21:
                return operations.visitSwitch((SwitchTag) tag, si);

            case 22:
                return operations.visitEndSwitch((EndSwitchTag) tag, si);

            case 23:
                return operations.visitCase((CaseTag) tag, si);

            case 26:
                return operations.visitBookmark((BookmarkTag) tag, si);

            case 37:
            case 39: {
                // Types 37 and 39 are converted into the type that case 9 routes to visitImport,
                // keeping the original tag's data.
                ImportTag convertedTag = (ImportTag) tag.convert(9);
                convertedTag.setData(tag.getData());
                return operations.visitImport(convertedTag, si);
            }

            default:
                // Unlisted types return the position unchanged, which expand uses to spot unknown
                // tags.
                return si;
        }
    }

    /**
     * Inserts the contents of an input text element. At a minimum, copies the input element directly into the output
     * document. Data source elements are expanded per the tags inside them.
     *
     * @param elem input element to insert into output doc.
     * @param si   iterator for output document where to insert element (supposed to be positioned after this element).
     * @return iterator (to be used for next insert).
     * @throws DataSourceException a processing error occurred.
     * @throws IOException         if an input-output exception occurred
     * @throws net.evsavo.env.OutputLimitationException
     *                             Maximum limit reached (e.g., too many rows or cells in output document).
     * @throws TagException        a tag is misformatted.
     */
    @Override
    DocIterator expand(Element elem, DocIterator si) throws DataSourceException, IOException, net.evsavo.env.OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // In verify mode the element is checked before anything else.
        BaseTag tag = TagFactory.getTag(elem);
        if (errorHandler.isVerifyOn())
           errorHandler.verify(elem);
        // A tag referring to an unknown data source is logged and written through outText2,
        // without validation or dispatch.
        if (dataSourceResolver.isUnknownDataSource(tag, context.getScope())) {
            logger.warn(String.format("%s: references unknown datasource '%s'", tag.safeToText(), tag.getDataSourceName()));
            return outText2(elem, si);
        }

        // make sure the tag is OK
        validateTag2(tag);

        // now process the tag if it's known
        try  {
            DocIterator routed = dispatchTag(tag, elem, si, tagOperations);
            // A handler that returns the same position is normal for listed types; only unlisted
            // types produce the unknown-tag warning.
            if (routed != si || isKnownTagType(tag.getXmlType()))
                si = routed;
            else
                logger.warn(String.format("%s: unknown tag", tag.safeToText()));
        } catch (DataSourceException ex) {
            // A DataSourceException without a tag gets this tag's properties before being rethrown
            // or recorded.
            if (ex.getTag() == null) {
                ex.setProperties(tag);
            }

            // Only in verify mode, and only for subtype 2, is the exception turned into a warning
            // issue instead of rethrown.
            if (!errorHandler.isVerifyOn() || ex.getSubType() != 2)
                throw ex;

            errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, tag, ex.getMessage()));
        }
        return si;
    }
    private boolean isKnownTagType(int tagType) {
        // Lists the same XML type codes that dispatchTag handles, so both must be changed together
        // when a tag type is added.
        switch(tagType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                return true;
        }
        return false;
    }


}
