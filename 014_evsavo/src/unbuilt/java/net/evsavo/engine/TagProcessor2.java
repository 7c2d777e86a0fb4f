package net.evsavo.engine;

import com.itextpdf.text.BadElementException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartBase;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartUtils;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartML;
import net.evsavo.chart.chartml.ChartXmlWriter;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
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
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.drawing.KeepAspect;
import net.evsavo.document.element.drawing.PictPosition;
import net.evsavo.document.element.drawing.PictSize;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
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
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.ImportErrorLog;
import net.evsavo.util.PathUtils;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.TextFormat;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberParser;
import net.evsavo.util.text.TextMode;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.condition.ConditionHandler;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

import org.apache.commons.io.IOUtils;

/**
 * Visitor that handles Evsavo tags during expansion.
 */
class TagProcessor2 extends BaseVisitor {
    private static final Logger logger = Logger.getLogger(TagProcessor2.class);

    /**
     * Stack of bound data nodes. Each for-each iteration pushes one node when it binds its next
     * item and pops it at the matching end tag, so the depth stays the same from one iteration to
     * the next.
     */
    private final DataSourceRegistry nodeStack;

    /**
     * Decides per tag whether its data source name is known; tags it rejects are copied to the
     * output unprocessed.
     */
    private final DataSourceTagTracker resolver;

    /**
     * Create visitor with initial context, and metadata registry for resolving tags against
     * available data sources.
     *
     * @param ctx initial expand context
     * @param nodeStack registry of metadata for resolving tags against available data sources
     */
    TagProcessor2(ProcessContext ctx, DataSourceRegistry nodeStack) {
        super(ctx);
        this.nodeStack = nodeStack;
        // The tracker is built from the data providers present when the visitor is created.
        this.resolver = new DataSourceTagTracker(ctx.getDataProviders());
    }

    /**
     * Output data, which may be text, image, PDF, formatted or not.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator dispatchOut(OutTag tag, DocIterator docIter) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException {
        // Every output type produces nothing while skipping.
        if (context.isSkipping()) {
            return docIter;
        }
        switch (tag.getAttribute("type")) {
            case "BITMAP":
                return addBitmap(tag, docIter);
            case "BARCODE":
                return addBarcode(tag, docIter);
            case "TEMPLATE":
            case "BASE64_TEMPLATE":
            case "HEX_TEMPLATE":
                return addTemplate(tag, docIter);
            case "PDF":
                return addPdf(tag, docIter);
            default:
                return addFormattedText(tag, docIter);
        }
    }

    /**
     * Generate bitmap from input stream.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator addBitmap(OutTag tag, DocIterator docIter) throws DataSourceException, IOException, TagException {
        InputStream data = new BitmapProcessor(tag, nodeStack, context).createEventHandler();
        // user returning null or zero-length data is OK, we just ignore it.
        if ((data == null) || (data.available() == 0)) {
            return docIter;
        }
        ElementPict pict = new ElementPict(context.getHeader(), data, tag, HtmlImage.stringToTypeNoError(""));

        // Default to stretching to keep aspect ratio.
        pict.setStretch(new ElementPict.ElementStretch(new KeepAspect()));
        // The picture is fixed-size and stretched to keep its aspect ratio.
        pict.setFixedSize(true);

        data.close();

        // insert the bitmap
        context.getBody().add(Element.dup(pict));

        return docIter;
    }

    /**
     * Generate barcode from expression.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator addBarcode(OutTag tag, DocIterator docIter) throws DataSourceException, IOException, TagException {
        Object rawVal = new OutEvaluator(tag, nodeStack, context).createEventHandler();
        String value = rawVal == null ? "" : rawVal.toString();

        // If there is no height or width specified, default to the size of the placeholder
        // image in the template.  If that doesn't exist, use 1" wide by 1/2" high.
        // If there is a height or width specified, use it.
        DocHeader destHdr = context.getHeader();
        // Defaults are 720 by 1440 twips: 1440 twips is one inch, so the barcode is 1 inch wide by
        // 1/2 inch high.
        int heightTwips = 720;
        int widthTwips = 1440;
        // A placeholder picture in the template sets the barcode size, and width and height
        // attributes are then ignored.
        if (tag.getData() instanceof ElementPict) {
            ElementPict thumbnail = (ElementPict) tag.getData();
            ByteArrayInputStream stream = new ByteArrayInputStream(destHdr.getPictData(thumbnail.getPictId()).getBytes());
            ElementPict pict = new ElementPict(destHdr, stream, tag, 0);
            widthTwips = pict.getExtent().getWidth();
            heightTwips = pict.getExtent().getHeight();
        } else {
            if (tag.containsAttribute("width")) {
                // The size attributes are parsed outside the try, so a non-numeric value throws
                // NumberFormatException rather than DataSourceException.
                widthTwips = Integer.parseInt(tag.getAttribute("width"));
            }
            if (tag.containsAttribute("height")) {
                heightTwips = Integer.parseInt(tag.getAttribute("height"));
            }
        }

        try {
            byte[] data = ProcessorUtils.renderBarcode(300, tag.getAttribute("barcode-format"), value, widthTwips, heightTwips);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            ElementPict pict = new ElementPict(destHdr, stream, tag, 0);
            pict.setFixedSize(true);  // So it won't scale

            // The encoded value becomes the picture description.
            pict.setDescription(value);
            context.getBody().add(pict);
        } catch (Exception e1) {
            // Any rendering failure is rethrown as DataSourceException carrying the value and the
            // tag's properties.
            DataSourceException dse = new DataSourceException("Error generating barcode", value, e1, 1);
            dse.setProperties(tag);
            throw dse;
        }

        return docIter;
    }

    /**
     * Generate input stream and process as template (insert as a subtemplate).
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator addTemplate(OutTag tag, DocIterator docIter) throws DataSourceException, TemplateParseException, TagException, OutputLimitationException, IOException, InvalidImportException {
        InputDataContainer cont = new OutStreamEvaluator(tag, nodeStack, context).createEventHandler();
        InputStream data = cont.getInputStream();
        String encoding = cont.getEncoding();
        // The stream is decoded according to the tag before import, for the base64 and hex
        // template types.
        data = ProcessorUtils.decodeTemplate(data, tag);
        final boolean useParentFormat = StringUtils.isTrueString(tag.getAttribute("use-parent-format"));
        final boolean inline = StringUtils.isTrueString(tag.getAttribute("inline"));
        // Out-tag templates always strip tags fully and use no filename or target section.
        return importDocument(docIter, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(tag, context.getReport().getProperties()), useParentFormat, true, inline);
    }

    /**
     * Inject template into current document as a subdocument.
     *
     * @param docIter input (template) iterator
     * @param filename name of subtemplate file, may be null
     * @param data input stream
     * @param stripMode interpretation of Evsavo tags
     * @param sectionWhere target section for subdocument (overrides section defined by template)
     * @param encoding optional text encoding for {@link String}s
     * @param useChildStyles if {@code true} use subdocument styles, if {@code false} convert to parent styles
     * @param useParentFormat if {@code true} use parent document formatting, if {@code false} apply new formatting defined by subtemplate
     * @param fromTag if subtemplate is injected by a {@link net.evsavo.tags.OutTag}, this should be {@code true}, {@code false} otherwise
     * @param inline if {@code true} import subdocument as block elements, if {@code false} merge subdocument elements with elements defined by parent document
     */
    private DocIterator importDocument(DocIterator docIter, String filename, InputStream data, ImportTag.StripMode stripMode, String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat, boolean fromTag, boolean inline) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        return new DocumentImporter((ExpandContext) context).importTemplate(docIter, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline);
    }

    /**
     * Add PDF item.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator addPdf(OutTag tag, DocIterator docIter) throws DataSourceException, IOException, TagException, InvalidImportException {
        Object rawVal = new OutEvaluator(tag, nodeStack, context).createEventHandler();

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), ProcessorUtils.truncateValue(rawVal)));
        }

        // Only byte-array values become PDF content; anything else is logged and ignored.
        if (rawVal instanceof byte[]) {
            context.getBody().add(new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawVal)));
        } else {
            logger.error(String.format("%s: '%s' does't represent an array of PDF bytes", tag.safeToText(), ProcessorUtils.truncateValue(rawVal)));
        }

        return docIter;
    }

    /**
     * Format text from expression.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator addFormattedText(OutTag tag, DocIterator docIter) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, IOException {
        Object val = new OutEvaluator(tag, nodeStack, context).createEventHandler();

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), ProcessorUtils.truncateValue(val)));
        }

        // Unboxing comes before the null check, so a wrapped null is also written as empty text.
        val = EvsavoWrapper.unbox(val);

        // Null result, append empty string and bail.
        if (val == null) {
            // Empty text is still appended so that a "condition" attribute can apply its effect.
            appendTextElement("", tag, docIter);
            return docIter;
        }

        TextFormat.Result result = null;
        boolean addAsText = true;

        /* If a formatted text field is in table and targeted 'raw data' file type,
        the formatted result is used (instead of raw value) for DATE/TIME/NUMBER etc. */
        Object rawValue = val;
        boolean isExcelTemplate = context.getHeader().isSpreadsheet();
        int tableDepth = context.getBody().getTableDepth();
        String format = tag.getFormat();

        // Excel: If format not explicitly defined by in this formatted blob, use cell format.
        // Otherwise, set some sensible defaults based on type.
        if (format.isEmpty() && isExcelTemplate && tableDepth != -1) {
            // In a spreadsheet table cell with no tag format, the cell's number format is used.
            // Without one, TIME gets "hh:mm:ss a" and all other types "General".
            String fmt = context.getHeader().getNumberFormats().getFormat(context.getBody().getCell(tableDepth).getProps().getNumberFormat());
            if ((fmt != null) && (fmt.length() > 0)) {
                format = fmt;
            } else if (tag.getAttribute("type").equals("TIME")) {
                format = "hh:mm:ss a";
            } else {
                format = "General";
            }
        }

        String patternFormat = format;
        // With a pattern and a DATE-style preset (SHORT, MEDIUM, LONG, FULL), the preset is
        // dropped and the pattern alone drives formatting.
        if (tag.containsAttribute("pattern") && (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL"))) {
            // we had both a pattern and a type=DATE-style format - just ignore the type=
            patternFormat = null;
        }
        Locale locale = context.getLocale();

        // The text is formatted before the format is converted to Excel syntax, so it uses the
        // template's format string.
        result = tag.formatText(rawValue, patternFormat, locale, false, false);
        if (logger.isDebugEnabled()) {
            logger.debug("formatText(" + rawValue + ", " + patternFormat + ", " + locale + ")");
        }

        // Convert the format to Excel format only if there is a possibility it will be inserted.
        if (format.length() > 0) {
            // Conversion happens only for a non-empty format; the cell number-format lookups below
            // use the converted form.
            format = OutTag.convertFormat(format);
        }

        // if the tag is in a table and the data is a number or date and the cell is
        // formatted to 'Automatic', make this cell typed properly.
        DocBody destBody = context.getBody();
        DocHeader destHdr = context.getHeader();
        // A table depth of -1 means the tag is not inside a table.
        if (tableDepth != -1) {
            ElementCell cell = destBody.getCell(tableDepth);
            // if no cell props (not formatted at all) or we don't want to touch automatic format (none defined by template).
            if (!cell.hasProps(true)) {
                // text/raw output (covered below)
                cell.setValue((Object) null);
                // A cell without props gets no typed value and is written as text.
                cell.setCellType((byte) 0);
            } else {
                int cellFormatNumber = cell.getProps().getNumberFormat();

                if (isExcelTemplate) {
                    // if we have a format in the cell, use it
                    String _fmt = destHdr.getNumberFormats().getFormat(cell.getProps().getNumberFormat());
                    // The tag's format is registered as the cell format only when the cell has
                    // none and the tag's format is not General.
                    if ((_fmt.length() == 0) && (format.length() > 0) && !format.contains("General")) {
                        cellFormatNumber = destHdr.getNumberFormats().getFormatIndex(format);
                    }
                    // if we have a format defined by the tag, use it
                    boolean okToConvert = format != null && format.indexOf('@') == -1;
                    // A format containing '@' is the Excel text format, so the value is never
                    // converted to a number or date.
                    if (!okToConvert) {
                        // text output (covered below)
                        cell.setCellType((byte) 0);
                    } else if (rawValue instanceof String) {
                        // A string value is tried first as a locale-aware number, then as a date,
                        // and re-formatted when either succeeds. Otherwise it stays a string and
                        // is written as text.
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
                } else if (format.length() > 0) {
                    cellFormatNumber = destHdr.getNumberFormats().getFormatIndex(format);
                }

                // Presets by type apply below only when the tag has no format at all.
                boolean hasType = (tag.getAttribute("type") != null) && (tag.getAttribute("type").length() > 0);

                // if no format, we don't have a target format to fall back on.
                // If 'type' is defined, use the format preset for that type.
                if (format.length() == 0) {
                    if (hasType) {
                        switch (tag.getAttribute("type")) {
                            case "NUMBER":
                                cellFormatNumber = 0x3;              // #,##0
                                break;
                            case "CURRENCY":
                                cellFormatNumber = destHdr.getNumberFormats().getFormatIndex("\"$\"#,##0.00");
                                break;
                            case "PERCENT":
                                cellFormatNumber = 0xa;              // 0.00%
                                break;
                            case "BOTH":
                                cellFormatNumber = 0x16;             // m/d/yy h:mm
                                break;
                            case "DATE":
                                cellFormatNumber = 0xe;              // m/d/yy
                                break;
                            case "TIME":
                                cellFormatNumber = 0x15;             // h:mm:ss
                                break;
                        }
                    } else if (rawValue instanceof Date) {
                        cellFormatNumber = 0xe;              // m/d/yy
                    } else if (rawValue instanceof Number) {
                        cellFormatNumber = 0x2;              // 0.00
                    }
                }

                // The props are replaced with a new instance built from the old before the format
                // is changed, and the cell is marked dirty.
                if (cellFormatNumber != cell.getProps().getNumberFormat()) {
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    cell.getProps().setNumberFormat(cellFormatNumber);
                    cell.setDirty(true);
                }
                // clear any value already in the cell
                cell.setValue((Object) null);
                // Only numbers and dates are stored as typed cell values; any other value makes
                // the cell text.
                if ((rawValue instanceof Number) || (rawValue instanceof Date) || (rawValue instanceof EvsavoDateTime)) {
                    Assertions.check(rawValue instanceof Date);
                    cell.setValue(rawValue);
                    // A cell already of type 2 keeps its type; otherwise numbers get type 1 and
                    // dates type 6.
                    if (cell.getCellType() != 2) {
                        if (rawValue instanceof Number) {
                            cell.setCellType((byte) 1);
                        } else {
                            cell.setCellType((byte) 6);
                        }
                    }

                    // if the raw format is 'text', just insert the value as text and be done.
                    addAsText = !isExcelTemplate || (cell.getCellType() == 0);
                    // if the 'type' is defined, use it's preset to override the type (if the actual data is of that type).
                    if (!addAsText && hasType) {
                        // pattern defined - we will just output as text for now
                        if ((tag.getAttribute("pattern") != null) && (tag.getAttribute("pattern").length() > 0)) {
                            addAsText = true;
                        } else {
                            // if the use didn't define a format other than 'type' assume he wanted to override the format
                            addAsText = (format == null) || (format.length() == 0) || (format.indexOf('@') != -1);
                        }
                    }
                    // A typed value with no condition goes into the body as a single text element.
                    // It is not split at tabs or line breaks, and no condition is applied.
                    if (!addAsText && !tag.containsAttribute("condition") && (!isExcelTemplate || !hasType)) {
                        ElementText textElem = new ElementText(result.getText());
                        return context.processElement(textElem, docIter);
                    }
                } else {
                    cell.setCellType((byte) 0);
                }
            }
        }

        // Text not inside a table, outside a table or in a table without props.
        writeText(result.getText(), tag, docIter);

        return docIter;
    }

    /**
     * Apply the text transform to the formatted string and write it into the body.
     *
     * @param text text to be written to the populated template
     * @param tag out tag to write for
     * @param docIter iterator
     */
    private void writeText(String text, OutTag tag, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        StringBuffer textBuffer = new StringBuffer();
        TextMode expandOutSetting = context.getTextMode();
        // Example: "a\tb\nc" in normal mode gives text "a", a tab, text "b", a break, and text
        // "c". Spreadsheets and the IGNORE and TRIM modes keep the control characters in the text.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // If we find a tab or line-break character and
            // the text mode is not ignore or trim (and the document isn't Excel)
            boolean breakForControlChars = (expandOutSetting != TextMode.IGNORE)
                    && (expandOutSetting != TextMode.TRIM)
                    && ((ch == '\n') || (ch == '\t'))
                    && !context.getHeader().isSpreadsheet();
            if (!breakForControlChars) {
                textBuffer.append(ch);
                continue;
            }

            // write the text encountered thus far
            appendTextElement(textBuffer.toString(), tag, docIter);
            // A break at the start, or two in a row, first appends an empty text element.
            textBuffer.setLength(0);

            if (ch == '\t') {
                context.processElement(new ElementTab(), docIter);
            } else if (expandOutSetting == TextMode.LINEBREAK) {
                // LINEBREAK mode emits a line break inside the paragraph, while other modes end
                // the paragraph.
                context.processElement(new ElementEoln(1), docIter);
            } else {
                ElementChar charOn = context.getBody().getCurrentChar();
                ElementPara paraOn = charOn.getPara();
                // The paragraph is ended before copies of it and its character are opened, so the
                // new paragraph keeps the same formatting.
                context.processElement(new ElementParaEnd(paraOn), docIter);
                context.processElement(paraOn.copy(1, 0), docIter);
                context.processElement(charOn.copy(1, 0), docIter);
            }
        }

        // write the final chunk of text, if it exists
        if (textBuffer.length() > 0) {
            appendTextElement(textBuffer.toString(), tag, docIter);
        }
    }

    /**
     * Write a {@link ElementText} object to the template body.
     *
     * @param text text to insert
     * @param tag tag for {@link MacroState}
     */
    private void appendTextElement(String text, OutTag tag, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        ElementText elementText = new ElementText(text);
        elementText.setParent(tag.getParent());
        context.processElement(elementText, docIter);

        // The condition is applied to the element now last in the body, which must be an
        // ElementText after processElement.
        elementText = (ElementText) context.getBody().getLast();
        if (tag.containsAttribute("condition")) {
            ConditionHandler.apply(context, nodeStack, tag, elementText, new MacroState(tag, context.getReport().getEventHandler()), text);
        }
    }

    /**
     * Begin processing a for-each tag
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator beginForEach(ForEachTag tag, DocIterator docIter) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, IOException {
        if (context.isSkipping()) {
            // A for-each inside a skipped region creates no scope. Its end tag then only sees the
            // enclosing scope.
            return docIter;
        }
        context.setCurrentElement(getPenultimate());

        // On re-entry the existing scope is reused, so the data iterator is evaluated only once
        // per loop.
        LoopState scope = context.findScopeFor(tag);
        DataSourceIterator dsi;
        if (scope == null) {
            // This is a new foreach loop
            dsi = new ForEachEvaluator(tag, nodeStack, context).createEventHandler();
            assert dsi != null : "Iterator should not return null";

            // Add a new scope for this foreach.
            int prevBlockLevel = context.peekScope().level;
            context.pushScope();
            context.peekScope().tag = tag;
            // The saved copy marks where each iteration restarts. Later iterations copy it again
            // rather than advancing it.
            context.peekScope().docIterator = docIter.copy();
            context.peekScope().dataIterator = dsi;
            // stepIndex starts at -1 until an end tag inside a cell records a column.
            context.peekScope().stepIndex = -1;
            scope = context.peekScope();

            // If foreach is block used in block mode, increase scope level.
            if (tag.isBlock()) {
                // Store the block-depth before we started.
                context.peekScope().level = prevBlockLevel + 1;
            }
            // Record whether the loop expands rows or columns of its table.
            setLoopOrder(tag.getParentOfType(16) != null, tag);
        } else {
            // This is a 'stepping' through processing of the foreach.
            dsi = scope.dataIterator;
        }

        // The loop has already finished, skip its content.
        if (scope.started) {
            // started is set only after the iterator runs out, so reaching the tag again skips the
            // body.
            context.setSkipFlag(true);
            return docIter;
        }

        // See if the loop is within a table
        ElementRow startRow = (ElementRow) tag.getParentOfType(16);
        // startIndex holds the starting row index and endIndex the starting cell's column. The end
        // tag and the row and column expansion read both.
        if (startRow != null) {
            // Save starting coordinates
            scope.startIndex = startRow.getIndex();

            // When inside a row, store the index of the cell where the foreach starts in the column.
            ElementCell startCell = (ElementCell) tag.getParentOfType(2);
            if (startCell != null) {
                scope.endIndex = startRow.indexOf(startCell);
            }

            // Set loop direction in the table state
            ElementTable table = startRow.getTable();
            // Tells the table which for-each controls it, so it can expand rows or columns.
            table.setForEach(tag);
        }

        // Run loop or skip
        boolean hasMoreData = dsi.hasNext();
        context.setSkipFlag(!hasMoreData);
        if (hasMoreData) {
            // Get data node if metadata exists
            bindDataSourceNode(dsi, tag);
            restartForEach(docIter.rewind(), tag);
            breakForEachSection(tag, docIter);
            // Set current row/cell to the current static cell/row.
            ElementCell srcCell = (ElementCell) tag.getParentOfType(2);
            if (srcCell != null) {
                ElementCell destCell = getCurrentCell();
                // if this cell already exists from a previous foreach tag loop, this output call is really a second or more
                // iteration of a 'table' from this foreach duplicating another. When duplicating another, we DO MERGE the cells;
                // when a separate iteration (but within the same table) we do NOT merge.
                destCell.copyFrom(srcCell, false, true);
                // Mimic any merged cells
                context.getScopeHelper().mergeCells(srcCell, destCell);
            }
        } else {
            // With no data, the iterator is released at once and the body is skipped. The matching
            // end tag later removes the scope.
            dsi.close();
            scope.dataIterator = null;
            scope.started = true;
        }

        return docIter;
    }

    /**
     * End the processing of a for-each tag
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator endForEach(EndForEachTag tag, DocIterator docIter) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException {
        LoopState scope = findForEachScope(tag);

        DocBody body = context.getBody();
        // An end tag with no open scope is ignored.
        if (scope == null) {
            return docIter;
        }

        // If the loop has not finished, or this end tag matches a for-each at the same level,
        // we are no longer skipping.
        if (!scope.started || sameLevelAs(6, scope.tag, tag)) {
            context.setSkipFlag(false);
        }

        // If we're past it or skipping, we're good.
        if (context.isSkipping() || !(scope.tag instanceof ForEachTag)) {
            return docIter;
        }

        ForEachTag startTag = (ForEachTag) scope.tag;

        // check for deleting cell/row
        ElementCell endCell = (ElementCell) tag.getParentOfType(2);
        ElementCell startCell = (ElementCell) startTag.getParentOfType(2);
        if (endCell != null) {
            ElementRow endRow = (ElementRow) endCell.getParent();
            // When the end tag sits in a cell, its column and row index become the loop's step and
            // limit. Row deletion compares against that limit.
            scope.stepIndex = endRow.indexOf(endCell);
            scope.limitIndex = endRow.getIndex();
        }

        boolean deleteColumn = false;
        if (tag.isDeleteRow() && context.getBody().isInTable()) {
            // For a column-order loop that starts and ends in the same row, the cell is deleted
            // instead of the row.
            if (startTag.isColumnOrder() && scope.startIndex == scope.limitIndex) {
                deleteColumn = true;
            } else {
                deleteRowIfNeeded();
            }
        }

        context.setCurrentElement(getPenultimate());
        // The previous iteration's node is popped before the next one is pushed, keeping the node
        // stack balanced.
        if (scope.dataIterator != null) {
            // We advance metadata at the end of the loop after processing any content within the loop.
            // Then we check to see if we need to execute the loop again.
            closeDataSourceNode();
        }

        if (scope.dataIterator != null && scope.dataIterator.hasNext()) {
            if (deleteColumn) {
                deleteCellIfNeeded();
            }
            // The break check runs before binding the next item, so a page or sheet break comes
            // ahead of that item's content.
            breakForEachSection(startTag, docIter);

            // Execute loop again.
            bindDataSourceNode(scope.dataIterator, startTag);

            // The body must be realigned to the loop start before row or column expansion moves
            // the cursor.
            alignEndToStart(scope.docIterator, body);

            switch (scope.mode) {
                case COLUMN:
                    expandColumnLoop(tag, docIter, scope);
                    break;
                case ROW:
                    expandRowLoop(tag, docIter, scope);
                    break;
                default:
                    // noop
                    break;
            }

            // Copy fresh body iterator for next loop
            docIter = scope.docIterator.copy();
            if (startCell != null) {
                context.getScopeHelper().reset();
            }

            // The iterator returned is a fresh copy of the loop start, so the caller resumes at
            // the top of the loop body.
            restartForEach(docIter, startTag);

            return docIter;
        }
        // No more data, so release the data source.
        if (scope.dataIterator != null) {
            // On the last pass the iterator is closed and the scope dropped. The remaining code
            // continues after the end tag.
            scope.dataIterator.close();
        }

        // Done with this scope.
        context.removeScope(scope);

        // A block loop in a table that leaves no enclosing scope resumes the template at the next
        // sibling index.
        if (body.isInTable() && startTag.isBlock()) {
            if (context.currentScope().tag == null) {
                int nextIndex = docIter.getListIterator().nextIndex();
                docIter = docIter.atIndex(nextIndex);
            }
        }

        // The body is realigned to the template position after the loop so the following content
        // nests correctly.
        alignEndToStart(docIter, body);

        return docIter;
    }

    /**
     * Check for a dangling nested block for-each.
     *
     * @param scope level info
     * @param endForEachTag closing for-each
     * @return {@code true} if there is a dangling open block for-each, {@code false} otherwise
     */
    private boolean isNestedLoopOpen(LoopState scope, EndForEachTag endForEachTag) {
        if (!(scope.tag instanceof ForEachTag)) {
            return true;
        }

        ForEachTag foreach = (ForEachTag) scope.tag;
        return foreach.isBlock()
                && (foreach.getLevel() > 1)
                && ((foreach.getLevel() < endForEachTag.getLevel()) && (scope.dataIterator.hasNext()))
                && !context.isInsideForEach(scope);
    }

    /**
     * Return scope of interest defined by the top of the stack. If it is a for-each
     * scope, look for leading block-mode open foreach-levels. If the innermost of these leading
     * ones matches, return it, otherwise return the top of stack.
     *
     * @param tag currently executing tag
     * @return top of stack or leading block-mode for-each that matches, if top of stack is one
     */
    private LoopState findForEachScope(EndForEachTag tag) {
        LoopState topScope = context.peekScope();

        if (topScope.level > 0) {
            return context.findForEachScope(tag, topScope.level);
        }

        return topScope;
    }

    /**
     * Expand iterated table columns.
     */
    private void expandColumnLoop(EndForEachTag tag, DocIterator docIter, LoopState scope) {
        clearBody();

        // Duplicate skipped cells in sync with the spawned loop targets.
        DocBody body = context.getBody();
        ElementTable table = getTable();
        int position = docIter.getIndexAt(docIter.getTableLevel());
        int columnCount = table.getGrid().getColumnCount();
        // Maps the template position back to an output position counted from the right. Example: 5
        // columns, position 3, startIndex 1 gives 5 - (3 - 1) = 3.
        int rowIndex = columnCount - (position - scope.startIndex);

        body.moveTo(rowIndex, -1);
        ElementCell cell = (ElementCell) tag.getParentOfType(2);
        body.add(Element.dup(cell));
        ElementPara para = (ElementPara) tag.getParentOfType(6);
        body.add(Element.dup(para));
        ElementChar chr = findCharOf((Element) tag);
        body.add(Element.dup(chr));
    }

    /**
     * Expand iterated table rows.
     */
    private void expandRowLoop(EndForEachTag tag, DocIterator docIter, LoopState scope) {
        if (getCurrentCellIndex() > scope.endIndex) {
            clearBody();

            // Duplicate skipped cells, this cell is the first in the next row to process.
            ElementCell cell = getCurrentRow().getCell(scope.endIndex);
            context.getBody().moveTo(getCurrentRowIndex(), scope.endIndex);
            context.getBody().descendInto(cell.getContent().getFirst());

            // Now duplicate the cells to the right of it in the row.
            getCurrentRow().copyCells(scope.endIndex + 1, getCurrentRow().getCellCount() - scope.endIndex - 1);
        }
    }

    /**
     * Restart for-each processing by resetting the body.
     *
     * @param docIter body iterator of template
     * @param startTag innermost for-each tag
     */
    private void restartForEach(DocIterator docIter, ForEachTag startTag) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException {
        // Copy row, cell and paragraph properties of the start tag.
        copyForEachRowCell(startTag);

        // The 'for each' leaves the enclosed paragraph ended - we must start it again before continuing or the
        // text elements won't be added.
        appendCharElement(context, docIter);
    }

    /**
     * Append {@link ElementChar} matching the current template element.
     *
     * @param ctx process context
     * @param docIter body iterator onto template
     */
    private void appendCharElement(ProcessContext ctx, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        ElementChar chr = findCharOf(docIter.getElement());
        ctx.processElement(chr, docIter);
    }

    /**
     * Whenever a for each begins, if within a cell, attributes of the source row and cell are copied to
     * the destination as relevant.
     *
     * @param startTag start {@link ForEachTag} of the loop
     */
    private void copyForEachRowCell(ForEachTag startTag) {
        ElementRow srcRow = (ElementRow) startTag.getParentOfType(16);
        if (srcRow != null) {
            ElementRow destRow = getCurrentRow();
            destRow.copyFrom(srcRow, false, true);
        }

        ElementCell srcCell = (ElementCell) startTag.getParentOfType(2);
        if (srcCell != null) {
            ElementCell destCell = getCurrentCell();
            // if this cell already exists from a previous foreach tag loop, this output call is really a second or more
            // iteration of a 'table' from this foreach duplicating another. When duplicating another, we DO MERGE the cells;
            // when a separate iteration (but within the same table) we do NOT merge.
            destCell.copyFrom(srcCell, false, true);
            // The span is set to one less than the row's cell count. Example: a row of 4 cells
            // gives a span of 3.
            destCell.setSpan(destCell.getRow().getCellCount() - 1);
            // Mimic any merged cells
            context.getScopeHelper().mergeCells(srcCell, destCell);
        }

        ElementPara srcPara = (ElementPara) startTag.getParentOfType(6);
        if (srcPara != null) {
            ElementPara destPara = (ElementPara) getPenultimate();
            destPara.copyProps(srcPara);
        }
    }

    /**
     * If there is a break in force, check to see if 'count' of the items runs into the
     * break and if we're to break (and we are), do so.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private void breakForEachSection(ForEachTag tag, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        // Calls toLowerCase directly, so the tag must supply a non-null "break" attribute. A value
        // such as "Page" is treated like "page".
        String brk = tag.getAttribute("break").toLowerCase();
        ElementSection sect = null;
        switch (brk) {
            case "sheet":
                sect = new ElementWorksheet(context.getCurrentSection(), "Sheet1");
                break;
            case "page":
                // Check for only empty paragraphs at start of doc; no new section if there is nothing else.
                ListIterator li = context.getDocument().listIterator();
                // Stays true only while every top-level element seen so far is an empty paragraph.
                // A page break before any real content would create a blank leading page, so none
                // is added.
                boolean firstContent = true;
                while (li.hasNext() && firstContent) {
                    Element el = (Element) li.next();
                    switch (el.getType()) {
                        case 6:
                            ElementPara para = (ElementPara) el;
                            if (!para.isEmpty()) {
                                firstContent = false;
                            }
                            break;
                        default:
                            firstContent = false;
                            break;
                    }
                }
                if (!firstContent) {
                    sect = newSection(1);
                }
                break;
            case "even":
                sect = newSection(2);
                break;
            case "odd":
                sect = newSection(3);
                break;
            default:
                try {
                    int rowsPerBreak = Integer.parseInt(brk);
                    // The count is read before this item is counted, so the first item never
                    // breaks. Example: break="3" starts a new section before the 4th, 7th, 10th
                    // item and so on.
                    int currentBreak = context.peekScope().getCount();
                    // break before every rowsPerBreak items, but not before the first one
                    if (currentBreak > 0 && currentBreak % rowsPerBreak == 0) {
                        sect = newSection(1);
                    }
                } catch (NumberFormatException e1) {
                    logger.warn("Invalid break property value in PPTX foreach: " + brk);
                }
                // Only numeric (or invalid) break values advance the counter; "sheet", "page",
                // "even" and "odd" never do. An unparsable value is logged but still counted.
                context.peekScope().increment();
                break;
        }

        // A section is started only for Word, spreadsheet or presentation output; for any other
        // document kind it is dropped.
        if (sect != null) {
            if (context.getHeader().isWordDocument()) {
                startPageSection(sect, docIter);
            } else if (context.getHeader().isSpreadsheet()) {
                insertSection(sect, docIter);
            } else if (context.getHeader().isPresentation()) {
                startSlideSection(sect, docIter);
            }
        }
    }

    /**
     * Create new section.
     *
     * @param type the section type
     */
    private ElementSection newSection(int type) {
        ElementSection sect = new ElementSection(context.getCurrentSection(), true);
        sect.setBreakType(type);
        // The new section starts with all eight header/footer slots (indexes 0 to 7) disabled.
        for (int i = 0; i < 8; i++) {
            sect.getHeaderFooter(i).setEnabled(false);
        }
        return sect;
    }

    /**
     * Insert a section break.
     *
     * @param sect the section element
     * @param docIter input (template) iterator
     */
    private void insertSection(ElementSection sect, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        DocBody destBody = context.getBody();
        Document destDoc = context.getDocument();

        // Save current (dup'ed) table, row and cell.
        ElementTable table = getTable();
        // Table, row and cell are captured before clearBody, because the clear removes them from
        // the body.
        ElementRow row = getCurrentRow();
        ElementCell cell = getCurrentCell();

        // Save the paragraph and character. Use the ones on to get properties in general, but insert into the
        // document, not the body.
        ElementPara prevPara = destDoc.getPara(destDoc.getEnd());
        // Paragraph and character properties come from the document end, not from the body.
        ElementChar prevChar = destDoc.getChar(destDoc.getEnd());

        // Clear the current cell and make it the end of the body to be a repeater for subsequent sections.
        clearBody();
        // The body is popped down to the section level before the new section is added.
        destBody.pop();
        // Add the repeater to the new section.
        destBody.add(sect);
        context.setCurrentSection(sect);

        // Repeat table elements, even though this is a new section.
        context.processElement(Element.dup(table), docIter);
        // Table, row, cell, paragraph and character are reopened in the new section, so content
        // continues inside the same table cell.
        context.processElement(Element.dup(row), docIter);
        context.processElement(Element.dup(cell), docIter);

        // Continue the paragraph.
        context.processElement(Element.dup(prevPara), docIter);
        context.processElement(Element.dup(prevChar), docIter);
    }

    /**
     * Insert page break.
     *
     * @param sect start section element
     * @param docIter input (template) iterator
     */
    private void startPageSection(ElementSection sect, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        // See if we already have a section at the current body. If so, save the current para/char.
        // If not, just set us to the new section.
        boolean atBaseDoc = docIter.getDepth() == 1;

        DocBody destBody = context.getBody();
        // Only below the base level is an existing section popped and the paragraph reopened. At
        // depth 1 the section is just added.
        if (!atBaseDoc && destBody.getSection() != null) {
            destBody.pop();
        }
        destBody.add(sect);
        context.setCurrentSection(sect);

        if (!atBaseDoc) {
            Document destDoc = context.getDocument();

            // Save the paragraph and character. Use the ones on to get properties in general, but insert into the
            // document, not the body.
            ElementPara prevPara = destDoc.getPara(destDoc.getEnd());
            ElementChar prevChar = destDoc.getChar(destDoc.getEnd());

            // Continue the paragraph.
            context.processElement(Element.dup(prevPara), docIter);
            context.processElement(Element.dup(prevChar), docIter);
        }
    }

    /**
     * Insert slide break.
     *
     * @param sect the section element
     * @param docIter input (template) iterator
     */
    private void startSlideSection(ElementSection sect, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        DocBody destBody = context.getBody();
        Document destDoc = context.getDocument();

        // Save the paragraph and character. Use the ones on to get properties in general, but insert into the
        // document, not the body.
        ElementPara prevPara = destDoc.getPara(destDoc.getEnd());
        ElementChar prevChar = destDoc.getChar(destDoc.getEnd());

        // Slide breaks support only a textbox-level block or a table; anything else fails the
        // assertion and is logged.
        if (destBody.getLevelBlock(1) instanceof ElementTextbox) {
            // The slide we are processing is just a textbox (ppt textbox or slide-level) so get
            // that portion of it (in case it was only a part of the slide affected).
            ElementTextbox tbOn = (ElementTextbox) destBody.getLevelBlock(1);
            // Clear the body and make this the end of the body to be a repeater for
            // subsequent slides.
            while (destBody.getDepth() > 1) {
                destBody.pop();
            }
            destBody.add(sect);
            context.setCurrentSection(sect);

            // Only the textbox is copied into the new slide, not the rest of the slide.
            ElementTextbox newTb = tbOn.copy(1, 0);
            context.processElement(newTb, docIter);

            // Continue the paragraph.
            context.processElement(Element.dup(prevPara), docIter);
            context.processElement(Element.dup(prevChar), docIter);
        } else if (destBody.getLevelElement(1) instanceof ElementTable) {
            // The slide we are processing is a table
            ElementTable table = getTable();
            ElementRow row = getCurrentRow();
            ElementCell cell = getCurrentCell();

            // Clear the body and make this the end of the body to be a repeater for
            // subsequent slides.
            clearBody();
            destBody.pop();
            destBody.add(sect);
            context.setCurrentSection(sect);

            // The table's grid becomes current before the table is reopened.
            context.setCurrentElement(row.getTable().getGrid());

            // If there were no elements to skip at the top of this slide with the table, ensure that the
            // top of the preceding slide is the end of the body.
            if (table.getSkippedCount() == 0) {
                // With no skipped elements at the top of the slide, the last body element is
                // removed, so the earlier slide's top is not repeated.
                destBody.removeLast();
            }

            ElementTable newTable = (ElementTable) Element.dup(table);
            context.processElement(newTable, docIter);
            // Repeat row/cell, even though this is a new section.
            context.processElement(Element.dup(row), docIter);
            context.processElement(Element.dup(cell), docIter);
            // Continue the paragraph.
            context.processElement(Element.dup(prevPara), docIter);
            context.processElement(Element.dup(prevChar), docIter);

            // Table state is reset only after the row, cell, paragraph and character are reopened.
            newTable.resetState();
        } else {
            // Should not get here. We should either have a table or a slide-level ElementTextbox.
            Assertions.fail();
            logger.error("Invalid state in slide-breaking ForEachTag.");
        }
    }

    /**
     * Begin processing if tag.
     * If false, set skip flag and delete row if appropriate.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator beginIf(IfTag tag, DocIterator docIter) throws DataSourceException, TagException {
        if (context.isSkipping()) {
            return docIter;
        }

        // Update any checkbox tied to this tag.
        updateCheckBox(tag);

        // For if, else and end-if, the element before the last becomes current.
        context.setCurrentElement(getPenultimate());

        boolean exists = new IfEvaluator(tag, nodeStack, context).createEventHandler();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), exists));
        }

        // A scope is pushed even when the condition is true, so endIf's popScope always has one to
        // remove.
        context.pushScope();
        context.peekScope().tag = tag;

        if (!exists) {
            // Does not exist: ignore elements until handler or end-if.
            context.setSkipFlag(true);
            // A false condition marks the current cell for deletion only when the tag asks for row
            // deletion and the cell is deletable and has props.
            deleteIfRow(tag);
            return docIter;
        }

        return docIter;
    }

    /**
     * Delete current row if appropriate.
     *
     * @param tag the tag
     */
    private void deleteIfRow(IfTag tag) {
        if (context.getBody().isInTable() && tag.isDeleteRow()) {
            ElementCell currentCell = context.getBody().getCurrentCell();
            if (currentCell != null) {
                if (currentCell.canDelete() && currentCell.hasProps(true)) {
                    context.setCurrentElement((Element) currentCell);
                }
            }
        }
    }

    /**
     * If there is a checkbox at the current point, update the state of the checkbox.
     * Checkbox is not modelled as an element, thus we can't subclass the behaviour.
     */
    private void updateCheckBox(IfTag tag) throws DataSourceException {
        ListBody elemBody = context.getBody().getListBody();
        // Only a checkbox content control whose nickname equals the tag's "nickname" attribute is
        // updated. Its checked state comes from the data source's own if evaluation.
        if (elemBody.containsType(31)) {
            ElementContentControl prevForm = (ElementContentControl) elemBody.getOfType(31);
            if (prevForm instanceof IElementFormCheckBox) {
                IElementFormCheckBox formCheckBox = (IElementFormCheckBox) prevForm;
                if (formCheckBox.getNickname().equals(tag.getAttribute("nickname"))) {
                    boolean check = nodeStack.getDataSource(tag.getDatasource()).isIf(tag, nodeStack.getDataStack(), new MacroState(tag, context.getReport().getEventHandler()));
                    formCheckBox.setChecked(check);
                }
            }
        }
    }

    /**
     * IF processing. If we were not handling, begin handling.
     * If we were handling, skip elements.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator handleElse(ElseTag tag, DocIterator docIter) {
        // make sure the if preceded the elsetag and said "I'm not handling"
        if (sameLevelAs(8, context.peekScope().tag, tag)) {
            // Flips skipping: a false if starts output here, and a true if stops it. An else that
            // does not belong to the top if scope changes nothing.
            context.setSkipFlag(!context.isSkipping());
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("%s: %s", tag.safeToText(), context.isSkipping() ? "skip" : "handle"));
            }
        }

        if (context.isSkipping()) {
            return docIter;
        }

        context.setCurrentElement(getPenultimate());

        return docIter;
    }

    /**
     * Stop ignoring elements.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator endIf(EndIfTag tag, DocIterator docIter) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        // Only the end-if matching the top if scope clears skipping. An inner end-if inside a
        // skipped region leaves it on.
        if (sameLevelAs(8, context.peekScope().tag, tag)) {
            // make sure the if preceded the end-if tag (so we don't reset our state). we set skipping in the
            // IF and THEN in the ELSE. Any errant END-IF that doesn't come after either doesn't matter.
            IfTag startTag = (IfTag) context.peekScope().tag;
            if (context.isSkipping()) {
                // If we are skipping, the 'if' was false; delete the row if asked to
                if (startTag.isDeleteRow()) {
                    // A false if deletes the row only when its row comes before the end-if's row.
                    if (isBodyFlagged() && isIfBeforeEndIf(startTag, tag)) {
                        deleteRowIfNeeded();
                    }
                }
            }
            context.setSkipFlag(false);
        }

        if (context.isSkipping()) {
            return docIter;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s:", tag.safeToText()));
        }

        context.setCurrentElement(getPenultimate());
        // Realignment and a fresh character restore the paragraph the if tag left ended, so
        // following text has a place to go.
        alignEndToStart(docIter, context.getBody());
        appendCharElement(context, docIter);

        // This pops the scope pushed in beginIf; a scope whose if was itself skipped was never
        // pushed.
        context.popScope();

        return docIter;
    }

    /**
     * if the if tag (and end if) is the same cell, it does NOT count as an if.
     *
     * @param ifTag matching if tag
     * @param endIfTag matching end-if tag
     * @return {@code true} if if tag occurs in a row before the end-if tag, {@code false} otherwise
     */
    private boolean isIfBeforeEndIf(IfTag ifTag, EndIfTag endIfTag) {
        ElementCell ifCell = (ElementCell) ifTag.getParentOfType(2);
        ElementCell endIfCell = (ElementCell) endIfTag.getParentOfType(2);
        // If both tags are in the same row, or either is outside a cell, the rule does not count
        // as a row-spanning if.
        if ((ifCell != null) && (endIfCell != null)) {
            return ifCell.getRow().getIndex() < endIfCell.getRow().getIndex();
        }
        return false;
    }

    /**
     * Begin processing of switchTag.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator beginSwitch(SwitchTag tag, DocIterator docIter) throws DataSourceException, TagException {
        if (context.isSkipping()) {
            return docIter;
        }

        context.pushScope();
        // The switch value is evaluated once and kept in the scope for every case to compare
        // against.
        context.peekScope().value = new SwitchProcessor(tag, nodeStack, context).createEventHandler();
        context.peekScope().tag = tag;
        // Output stays off until a case matches.
        context.setSkipFlag(true);

        return docIter;
    }

    /**
     * Process the case tag.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator handleCase(CaseTag tag, DocIterator docIter) throws DataSourceException, TagException {
        // Every case at the switch's level clears skipping first. The exhausted flag then decides
        // whether this case may output.
        if (sameLevelAs(21, context.peekScope().tag, tag)) {
            // switch tag hasn't output yet - let this one at it (this should happen once per switch)
            context.setSkipFlag(false);
        }

        if (context.isSkipping()) {
            return docIter;
        }

        // Once a case has matched, all later cases are skipped, even when they would match.
        if (context.peekScope().exhausted) {
            // already output - stop outputting
            context.setSkipFlag(true);
            return docIter;
        }

        // The flag records a match so that later cases see it; a non-matching case turns output
        // off.
        context.peekScope().exhausted = caseMatches(tag);
        context.setSkipFlag(!context.peekScope().exhausted);

        return docIter;
    }

    /**
     * Stop processing.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator endSwitch(EndSwitchTag tag, DocIterator docIter) {
        // The skipping left by the last case is cleared before the scope is popped.
        if (sameLevelAs(21, context.peekScope().tag, tag)) {
            context.setSkipFlag(false);
        }

        if (context.isSkipping()) {
            return docIter;
        }

        // Popped only when not skipping. An end-switch of a switch nested in a skipped region has
        // no scope of its own.
        context.popScope();

        return docIter;
    }

    /**
     * Handler for {@link SetTag}.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator handleSet(SetTag tag, DocIterator docIter) throws DataSourceException, TagException {
        if (context.isSkipping()) {
            return docIter;
        }

        new SetTagHandler(tag, nodeStack, context).createEventHandler();
        // No output generated.
        context.getBody().markPosition(docIter);

        return docIter;
    }

    /**
     * Handler for {@link QueryTag}.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator handleQuery(QueryTag tag, DocIterator docIter) throws DataSourceException, TagException {
        if (context.isSkipping()) {
            return docIter;
        }

        new QueryEvaluator(tag, nodeStack, context).createEventHandler();

        return docIter;
    }

    /**
     * Import and process subtemplate.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator handleImport(ImportTag tag, DocIterator docIter) throws DataSourceException, IOException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException {
        if (context.isSkipping()) {
            return docIter;
        }

        String filename = new ImportEvaluator(tag, nodeStack, context).createEventHandler();
        // The "default" attribute is used only when the evaluated filename is null or empty.
        if (StringUtils.isNullOrEmpty(filename) && tag.containsAttribute("default")) {
            filename = tag.getAttribute("default");
        }

        // User can return null to ignore
        if ((filename == null) || (filename.length() == 0)) {
            return docIter;
        }
        // The filename is trimmed before normalizing, so surrounding whitespace never reaches the
        // access provider.
        filename = PathUtils.normalize(filename.trim());

        String basedir = context.getReport().getProperties().getString("base.directory");
        String url = buildImportUrl(tag, filename, basedir);

        BaseAccessProvider provider = ProcessorUtils.findAccessProvider(url, basedir);
        LoadStream data = provider.readImport(url, basedir);
        // If the provider resolved the file to a path, that name replaces the requested one, and
        // the extension below is taken from it.
        if ((data != null) && (!StringUtils.isNullOrEmpty(data.getFilename()))) {
            // We found this filename in a path, so we want to take that as the filename. Just
            // a filename is ambiguous (like 'Default.html' can live in any directory).
            filename = data.getFilename();
        }
        // The extension is everything after the last '.', lower-cased. Example: "report.DOCX"
        // gives "docx", and "noext" gives "".
        int ind = filename.lastIndexOf('.');
        String ext = ind > -1 ? filename.substring(ind + 1) : "";
        ext = ext.toLowerCase();
        String type = tag.containsAttribute("type") ? tag.getAttribute("type").toLowerCase() : "";
        // Any filename containing "http" anywhere counts as a template. type="bitmap" always takes
        // the image route, even for a template extension.
        boolean isKnownTemplate = (ProcessorUtils.isSupportedExtension(ext) || filename.contains("http")) && (!type.equals("bitmap"));
        if (isKnownTemplate) {
            docIter = importDocument(docIter,
                    filename,
                    data.getStream(),
                    tag.getInlineMode(),
                    tag.getAttribute("break"),
                    null,
                    true,
                    (!tag.containsAttribute("use-parent-format") || StringUtils.isTrueString(tag.getAttribute("use-parent-format"))),
                    false,
                    tag.containsAttribute("inline") && StringUtils.isTrueString(tag.getAttribute("inline")));
            data.close();

        } else if (ext.equals("pdf")) {
            context.getBody().add(new ElementPdf(tag, data.getStream()));
            data.close();

        } else if (ext.equals("txt")) {
            // Bytes are decoded with the platform default charset.
            byte[] buf = IOUtils.toByteArray(data.getStream());
            data.close();
            context.getBody().add(new ElementText(new String(buf)));

        } else if (ImageHandler.CanHandle(ext) || type.equals("bitmap")) {
            ElementPict block = ElementPict.create(tag, context.getHeader(), data.getStream(), ext);
            if (block.hasPictData()) {
                DocHeader.PictData pd = context.getHeader().getPictData(block.getPictId());
                // The filename is recorded only when the picture actually holds data.
                pd.setFilename(filename);
            }
            context.getBody().add(block);
            data.close();

        } else if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
            // keep quiet
        } else {
            if (filename.length() == 0) {
                throw new TagException(16, "", tag);
            }
            throw new TagException(4, filename, tag);
        }

        return docIter;
    }

    /**
     * Process a link tag.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator handleLink(LinkTag tag, DocIterator docIter) throws DataSourceException, TagException {
        if (context.isSkipping()) {
            return docIter;
        }

        String val = new LinkEvaluator(tag, nodeStack, context).createEventHandler();
        if (StringUtils.isNullOrEmpty(val)) {
            return docIter;
        }

        // Bookmark links are created with kind 1 and all others with 0. An empty link value adds
        // no link start.
        ElementLink link = new ElementLink(val, tag.isBookmark() ? 1 : 0);
        context.getBody().add(link);
        return docIter;
    }

    /**
     * End processing of a link tag.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator endLink(EndLinkTag tag, DocIterator docIter) {
        if (context.isSkipping()) {
            return docIter;
        }
        context.getBody().add(new ElementLinkEnd());
        return docIter;
    }

    /**
     * Process a bookmark tag.
     *
     * @param tag the tag
     * @param docIter input (template) iterator
     */
    private DocIterator handleBookmark(BookmarkTag tag, DocIterator docIter) throws DataSourceException, TagException {
        if (context.isSkipping()) {
            return docIter;
        }

        // Bookmark names come from the same evaluator as link targets; an empty name adds nothing.
        String val = new LinkEvaluator(tag, nodeStack, context).createEventHandler();
        if (StringUtils.isNullOrEmpty(val)) {
            return docIter;
        }

        ElementMark mark = new ElementMark(val, true);
        // The mark becomes current before it is added to the body.
        context.setCurrentMark(mark);
        context.getBody().add(mark);

        return docIter;
    }

    /**
     * Generate URL for importing template.
     *
     * @param tag the {@link BaseTag} being processed
     * @param filename file containing the template (may be relative or absolute filename, or a URL)
     * @param basedir base directory for relative file names
     */
    private String buildImportUrl(final BaseTag tag, final String filename, final String basedir) {

        String url;
        // A filename containing ';' is taken as a full connection string; otherwise it becomes
        // "Url=<filename>".
        if (filename.contains(";")) {
            url = filename;
        } else {
            url = "Url=" + filename;
        }

        if (tag.containsAttribute("connection-string")) {
            String connStr = tag.getAttribute("connection-string");
            BaseAccessProvider provider = ProcessorUtils.findAccessProvider(connStr, basedir);
            if (provider == null) {
                // If conn string is not coming with a provider, then we derive from file name.
                provider = ProcessorUtils.findAccessProvider(url, basedir);
            }

            if (provider == null) {
                // With no provider for either string, the attribute is appended verbatim after a
                // ';'.
                url = url + ';' + tag.getAttribute("connection-string");

            } else {
                Map<String, String> mapUrl = provider.getConnectionStringProperties(url);
                Map<String, String> mapConnStr = provider.getConnectionStringProperties(connStr);
                // Properties parsed from the URL are put over those from the connection-string
                // attribute. Where both define a key, the URL's value wins.
                mapConnStr.putAll(mapUrl);
                url = provider.createConnectionString(mapConnStr);
            }
        }
        // If "AccessProvider" is not set, we choose to create it from filename.
        String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
        if (StringUtils.isNullOrEmpty(protocol)) {
            // Example: "a.docx" with no provider set yields
            // "Url=a.docx;AccessProvider=FileSystem;", and an http path gets
            // ";AccessProvider=AllHttp".
            url = url + ";AccessProvider=" + (PathUtils.isHttp(filename) ? "AllHttp" : "FileSystem;");
        }
        return url;
    }

    /**
     * Process a chart tag.
     *
     * @param tag the chart tag
     * @param docIter input (template) iterator
     * @param elem the chart element
     */
    private DocIterator handleChart(ChartTag tag, DocIterator docIter, ElementChart elem) throws DataSourceException, IOException, TagException, TemplateParseException {
        if (context.isSkipping()) {
            return docIter;
        }

        IChartDataSet data = new ChartProcessor(tag, nodeStack, context).createEventHandler();

        // If the template is OOXML, keep the chart as XML; otherwise render it.
        if (context.getReport().isSameOpenXml()) {
            return addChartXml(elem, data, docIter);
        }
        return renderChart(elem, tag, data, docIter);
    }

    /**
     * Keeps the chart as XML. A duplicate of the template element is filled with the data, written
     * out, and added to the body.
     */
    private DocIterator addChartXml(ElementChart elem, IChartDataSet data, DocIterator docIter) {
        elem = (ElementChart) Element.dup(elem);
        elem.setData(data);

        ChartXmlWriter converter = new ChartXmlWriter();
        converter.write(elem);
        context.getBody().add(elem);

        return docIter;
    }

    /**
     * Renders the chart. Charts over the size limits are emitted as populated XML; the rest are
     * drawn to an image by the report's ChartProvider.
     */
    private DocIterator renderChart(ElementChart elem, ChartTag tag, IChartDataSet data, DocIterator docIter) throws TagException, IOException, DataSourceException, TemplateParseException {
        // Width and height come from the template chart's extent, and are used both for the
        // ChartML and the rendered picture size.
        ImportErrorLog<Integer, Integer> dim = chartSize(elem);
        ChartML chartml = buildChartML(tag, data, dim.first, dim.second);
        // A duplicate is modified so the template's chart element is left untouched for later
        // iterations.
        elem = (ElementChart) Element.dup(elem);

        DocHeader destHdr = context.getDocument().getHeader();

        try {
            if (!isChartWithinLimits(tag, data)) {
                // this chart is too large for the classic renderer
                String populated = ChartUtils.populate(elem.getTemplateXml(), (ChartTag) elem.getChartTag(), data, destHdr.getTheme());
                elem.setPopulatedXml(populated);
                String xml = ChartUtils.serialize(elem.getPopulatedXml(), null);
                elem.setXml(xml);
                elem.setFixedSize(true);
                elem.setData(data);
                context.getBody().add(elem);
                return docIter;
            }
        } catch (TinyException | BadElementException e1) {
            logger.info("Handle classic rendering", e1);
            // If populating the XML fails, the populated XML is cleared and the chart falls
            // through to classic image rendering.
            elem.setPopulatedXml(null);
        }

        try {
            ChartProvider provider = context.getReport().getChartProvider();
            if (provider == null) {
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            }

            int imageFormat = context.getReport().getChartRenderType();
            ElementPict pict = new ElementPict(destHdr, provider.buildChart(chartml, data, dim.first, dim.second, context.getLocale(), destHdr.getRenderOptions(), imageFormat, destHdr).getImageStream(), tag, imageFormat);
            pict.setSize(new PictSize(dim.first, dim.second));
            if (destHdr.isSpreadsheet()) {
                // In spreadsheets the picture gets a fixed position and shape id 1. Otherwise it
                // keeps the shape id of the template chart.
                pict.position = new PictPosition((byte) 110);
                pict.setShapeId(1L);
            } else {
                pict.setShapeId(elem == null ? 0L : elem.getShapeId());
            }
            pict.setFixedSize(true);  // dont resize
            context.getBody().add(pict);

        } finally {
            // The data set is closed after classic rendering whether buildChart succeeds or
            // throws.
            data.close();
        }

        return docIter;
    }

    /**
     * The pair holds the chart extent as width first, then height.
     */
    private ImportErrorLog<Integer, Integer> chartSize(ElementChart elem) {
        return new ImportErrorLog<>(elem.getExtent().getWidth(), elem.getExtent().getHeight());
    }

    /**
     * Builds the ChartML with the extent size and applies the data set to it.
     */
    private ChartML buildChartML(ChartTag tag, IChartDataSet data, int width, int height) throws IOException, DataSourceException {
        try {
            DocHeader destHdr = context.getDocument().getHeader();
            ChartML chartml = ChartUtils.buildChartML(tag, data, destHdr.getTheme());
            ((ChartBase) chartml).setWidth(width);
            ((ChartBase) chartml).setHeight(height);
            data.applyChartML(chartml, destHdr);
            return chartml;

        } catch (TinyException | BadElementException | TagException error) {
            // Checked ChartML failures are rethrown unchecked, carrying the tag text in the
            // message.
            throw new RuntimeException("Error processing ChartML for classic chart tag: " + tag.safeToText());
        }
    }

    /**
     * Returns false when the chart has too many graphs or points for classic rendering.
     */
    private boolean isChartWithinLimits(ChartTag tag, IChartDataSet data) {
        boolean okToDoChart = true;

        // Any chart over these limits goes to the populated-XML path instead of the classic
        // renderer.
        if (data.graphs().size() > 255) {
            return false;
        }

        int totalPoints = 0;
        for (int i = 0; i < data.graphs().size(); i++) {
            boolean is3D = tag.is3D(i);
            int numPoints = 0;
            for (IChartSeries series : ((IGraphDataSet) data.graphs().get(i)).getSeries()) {
                numPoints += series.getPlotPoints().length;
            }
            // Limits apply per graph: 3D graphs allow at most 4000 points, others 32000. Example:
            // one 3D graph with 4001 points fails, while two 2D graphs of 30000 each pass.
            if ((is3D && numPoints > 4000) || (!is3D && numPoints > 32000)) {
                return false;
            }
            totalPoints += numPoints;
            // The running total across all graphs is capped at 256000 points. Example: nine 2D
            // graphs of 30000 each reach 270000 and fail at the ninth.
            if (totalPoints > 256000) {
                return false;
            }
        }

        return okToDoChart;
    }

    /**
     * Returns {@code true} if value from evaluating the data source field expression of switchTag
     * matches case tag. If tag defaults case, return {@code true}.
     *
     * @param tag case tag to match against switch expression value
     * @return {@code true} if tag matches (or defaults), {@code false} otherwise
     */
    private boolean caseMatches(CaseTag tag) throws DataSourceException, TagException {
        if (isDefaultCase(tag)) {
            return true;
        }

        Object result = new CaseProcessor(tag, nodeStack, context).createEventHandler();
        // A case whose expression yields null never matches, unless it is marked as the default.
        if (result == null) {
            return false;
        }

        // Matching order: an equal value matches, Boolean true matches, and the strings "false" or
        // "0" (any case) do not. Anything else also matches. Example: switch value "A" and case
        // result "B" still match, because "b" is neither "false" nor "0".
        if (result.equals(context.peekScope().value)) {
            return true;
        }
        if ((result instanceof Boolean) && ((Boolean) result)) {
            return true;
        }

        String tmp = result.toString().toLowerCase();
        if ((tmp.equals("false")) || tmp.equals("0")) {
            return false;
        }

        return true;
    }

    /**
     * Check if tag defaults case.
     *
     * @param tag the tag
     */
    private boolean isDefaultCase(CaseTag tag) {
        String tmp = tag.getAttribute("defaultCase");
        return StringUtils.isTrueString(tmp);
    }

    /**
     * Advance data in scope of tag.
     * {@code tag} provides the name of the data source in whose scope this method should advance.
     *
     * @param dsi tag-level iterator
     * @param tag element in current tag scope
     */
    private void bindDataSourceNode(DataSourceIterator dsi, BaseTag tag) {
        // Advances the data iterator and pushes the node under the tag's data source name; the
        // caller must have checked hasNext.
        DataSourceNode node = (DataSourceNode) dsi.next();
        nodeStack.push(node, tag.getDataSourceName());
    }

    /**
     * Close metadata target node.
     */
    private void closeDataSourceNode() throws DataSourceException {
        // Pops the newest node and closes it; pushes and pops must pair across each iteration.
        DataSourceNode node = nodeStack.pop();
        node.close();
    }

    /**
     * Set loop direction.
     *
     * @param inTable {@code true} means the loop is within a table
     * @param tag the tag
     */
    private void setLoopOrder(boolean inTable, ForEachTag tag) {
        if (inTable) {
            if (tag.isLegacy()) {
                context.peekScope().mode = MergeMode.LEGACY;
            } else if (tag.isRowOrder()) {
                context.peekScope().mode = MergeMode.ROW;
            } else {
                assert tag.isColumnOrder() : "must be column order";
                context.peekScope().mode = MergeMode.COLUMN;
                // Column loops need to support growing rows.
                context.getBody().getTableState().setGrowRows(true);
            }
        } else {
            context.peekScope().mode = MergeMode.NONE;
        }
    }

    /**
     * After we process the template's contents, re-adjust the body to the location
     * where we originally were.  We do this (instead of saving the body and restoring it)
     * because the body is really a linked list (it exists as part of the doc as well)
     * and must be aligned to that.
     *
     * @param start template iterator whose position the body is aligned to
     * @param end body to align with {@code start}
     */
    private void alignEndToStart(final DocIterator start, DocBody end) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException {
        Element startElem = start.getElement();
        // A pseudo-end has no place of its own, so the element at the parent level is used as the
        // start.
        if (startElem instanceof ElementPsuedoEnd) {
            startElem = start.getParentLevel().getIterator().getElement();
        }
        Element endElem = end.getLast();
        Deque<Element> startChain = buildParentChain(startElem);
        Deque<Element> endChain = buildParentChain(endElem);

        boolean midColumnExpansion = context.isInColumn();
        // -1 means no cell position was recorded. It is set only while expanding columns inside a
        // table.
        int cellInd = -1;
        int rowInd = -1;

        // pop the body back up to the top level, remembering the cell position when expanding columns.
        while (end.getDepth() > 1 && !end.isAtBlockLevel()) {
            // The cell and row are captured on the way up, so the same cell can be re-entered
            // after the table is entered again.
            if (midColumnExpansion && end.getTable() != null) {
                cellInd = end.getCellIndex();
                rowInd = end.getRowIndex();
            }
            end.pop();
        }

        // compare top-end with bottom-start.

        while (startChain.size() > 0 || endChain.size() > 0) {
            // Walks both ancestor chains from the root down. Matching levels descend together, and
            // the first mismatch re-creates the start's structure in the body.
            if (startChain.size() > 0) {
                startElem = startChain.pop();
            }
            if (endChain.size() > 0) {
                endElem = endChain.pop();
            }
            // With no counterpart in the body, the start element is duplicated, except for a
            // character element. After a paragraph a character is added so that text has
            // formatting to attach to.
            if (endElem == null) {
                // the end is above us so all that remains are singles that form a perfect match to the above the starting top.
                if (!isElementOfType(0, startElem)) {
                    endElem = Element.dup(startElem);
                    end.add(endElem);
                }
                if (isElementOfType(6, endElem)) {
                    // Make sure we have a character before any text is used.
                    ElementChar chr = findCharOf(start.getElement());
                    assert chr != null;
                    end.add(chr);
                }
            } else if (startElem.getType() == endElem.getType()) {
                // The same type of element (top and end are equal)
                if (isElementOfType(15, endElem)) {
                    // Entering the table again restores the row and cell captured during column
                    // expansion.
                    end.enterTable((ElementTable) endElem);
                    if (midColumnExpansion) {
                        end.moveTo(rowInd, cellInd);
                    }
                } else if (!isElementOfType(0, endElem)) {
                    // CHAR has no child elements.
                    // Any other element should descend together.
                    end.descendInto(endElem);
                }
            } else {
                // not the same type
                Element prevElem = endElem.getPrev();
                // An empty paragraph that directly follows the start table, possibly through other
                // tables, is treated as part of the table. It is removed, and the body descends
                // into the preceding table instead of opening a new one.
                if (isElementOfType(15, startElem) && isElementOfType(6, endElem) && ((ElementPara) endElem).isEmpty() && isElementOfType(15, prevElem) && !((ElementTable) startElem).pendingAlign) {
                    boolean allTables = true;
                    // Is that para preceeding one or more tables up to our start table?
                    for (; allTables && !prevElem.equals(startElem); prevElem = prevElem.getPrev(), allTables = isElementOfType(15, prevElem)) {
                    }
                    if (allTables) {
                        endElem = endElem.getPrev();
                        end.removeLast();
                        end.descendInto(endElem);
                        continue;
                    }
                }

                if (startElem instanceof ElementTable) {
                    ((ElementTable) startElem).pendingAlign = false;
                }
                // The mismatching start element is duplicated and processed, and its pending-align
                // flag is cleared first. Once the start chain is used up, the walk stops.
                endElem = Element.dup(startElem);
                context.processElement(endElem, start);
                if (startChain.size() == 0) {
                    break;
                }
            }
        }

        // After alignment the template iterator and body must be at the same depth.
        assert start.getDepth() == end.getDepth();
    }

    /**
     * Prepare a stack of elements structure from root to leaf node exclusive.
     *
     * @param elem leaf starting node
     * @return all ancestor elements in stack with the root as head
     */
    private Deque<Element> buildParentChain(Element elem) {
        Deque<Element> chain = new ArrayDeque<>();
        if (elem == null) {
            return chain;
        }

        // The leaf itself is excluded. Because each parent is pushed, popping yields the root
        // first and the immediate parent last.
        for (elem = elem.getParent(); elem != null; elem = elem.getParent()) {
            chain.push(elem);
        }

        return chain;
    }

    /**
     * Check bookend tags.
     *
     * @param startTagType the type of the starting tag
     * @param startTag the starting tag
     * @param endTag the ending tag
     * @return true if the tags are at the same level and the start tag is of the given type.
     */
    private boolean sameLevelAs(int startTagType, BaseTag startTag, BaseTag endTag) {
        // Checks that the scope's tag is of the expected kind and at the same nesting level. This
        // stops an end or else tag of an inner, skipped block from closing an outer one.
        if (isTagOfType(startTagType, startTag) && (startTag.getLevel() == endTag.getLevel())) {
            return true;
        }
        return false;
    }

    /**
     * If the current row is at or past the limit row, "delete" it.
     */
    private void deleteRowIfNeeded() {
        ElementRow rowIn = getCurrentRow();
        if (rowIn != null) {
            // Only rows at or past the loop's limit row are marked for deletion.
            if (rowIn.getIndex() >= context.peekScope().limitIndex) {
                // Row is at or past our limit; delete it.
                context.setCurrentElement(rowIn);
            }
        } else {
            // foreach delete row must be inside a table
            logger.warn("Delete row not in a table");
        }
    }

    /**
     * "Delete" the current cell.
     */
    private void deleteCellIfNeeded() {
        ElementCell cellIn = getCurrentCell();
        if (cellIn != null) {
            // The current cell is marked for deletion unconditionally.
            context.setCurrentElement((Element) cellIn);
        } else {
            logger.warn("Delete cell not in a table");
        }
    }

    /**
     * Resolves the tag for the element and sends it to its handler. Each handler returns the
     * iterator to resume from.
     */
    @Override
    DocIterator visit(Element elem, DocIterator docIter) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException {
        BaseTag tag = ProcessorUtils.getTag(elem);
        // A tag naming an unknown data source is left as literal template content rather than
        // evaluated, and a warning is logged.
        if (resolver.track(tag, context.peekScope())) {
            logger.warn(String.format("%s: references unknown datasource '%s'", tag.safeToText(), tag.getDataSourceName()));
            return copyElement(elem, docIter);
        }

        // Each case must cast to the tag class for that XML type. The same numbers (6 for-each, 8
        // if, 21 switch) are what sameLevelAs checks against the top scope. Unlisted types are
        // only logged and produce no output.
        switch (tag.getXmlType()) {
            case 1:
                docIter = handleElse((ElseTag) tag, docIter);
                break;
            case 2:
                docIter = endForEach((EndForEachTag) tag, docIter);
                break;
            case 3:
                docIter = endIf((EndIfTag) tag, docIter);
                break;
            case 4:
                docIter = endLink((EndLinkTag) tag, docIter);
                break;
            case 6:
                docIter = beginForEach((ForEachTag) tag, docIter);
                break;
            case 8:
                docIter = beginIf((IfTag) tag, docIter);
                break;
            case 9:
                docIter = handleImport((ImportTag) tag, docIter);
                break;
            case 10:
                docIter = handleLink((LinkTag) tag, docIter);
                break;
            case 11:
                docIter = handleQuery((QueryTag) tag, docIter);
                break;
            case 12:
                docIter = dispatchOut((OutTag) tag, docIter);
                break;
            case 14:
                docIter = handleSet((SetTag) tag, docIter);
                break;
            case 15:
                docIter = handleChart((ChartTag) tag, docIter, (ElementChart) elem);
                break;
            case 21:
                docIter = beginSwitch((SwitchTag) tag, docIter);
                break;
            case 22:
                docIter = endSwitch((EndSwitchTag) tag, docIter);
                break;
            case 23:
                docIter = handleCase((CaseTag) tag, docIter);
                break;
            case 26:
                docIter = handleBookmark((BookmarkTag) tag, docIter);
                break;
            default:
                logger.warn(String.format("%s: unknown tag", tag.safeToText()));
                break;
        }
        return docIter;
    }
}
