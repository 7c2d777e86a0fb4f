package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.Assertions;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

import org.apache.commons.io.IOUtils;

public class TagProcessor implements ExpandContext {
    private static final Logger log = Logger.getLogger(TagProcessor.class);
    private net.evsavo.chart.chartml.ChartBuilder chartBuilder = new net.evsavo.chart.chartml.ChartBuilder();
    private static boolean defaultInline = false;
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static boolean classicSelect = SystemProperties.Props.getBoolean("select.test-classic");
    private ErrorHandler errorHandler = new ErrorHandler();
    private boolean defaultUseParentFormat;
    public DataSourceRegistry dataSources;
    public int counter = 0;
    UdtUpdate[] udtUpdates;
    private boolean collectingGuids = false;
    private ArrayList<String> guids;
    public RemoveMode removeMode;
    private BaseTag currentTag;
    private IElementForm currentForm;
    private DocumentPosition mainPosition = new DocumentPosition();
    private DocumentPosition endPos = new DocumentPosition();
    /**
     * Starts by aliasing mainPosition; header processing repoints it to endPos and back.
     */
    private DocumentPosition position = mainPosition;
    private ElementMark bookmarkMark = null;
    public ElementBuildState xsnvState = new ElementBuildState();

    protected void setHeader(DocHeader header)
    {
        docHeader = header;
    }
    private DocHeader docHeader;
    private DocBody body;
    private ProcessReport report;

    public static List<String> getUdtGuids(ProcessReportAPI proc, Document src) throws DataSourceException, IOException,
            TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        Document dest = new Document(src.getSettings());
        // An empty update array, not null, makes processElement run insertUdtDoclet so guids are
        // recorded. No update can match, so nothing is imported and the dest document is
        // discarded.
        TagProcessor xsnv = new TagProcessor(proc, dest, new UdtUpdate[0]);
        xsnv.collectingGuids = true;
        xsnv.guids = new ArrayList<>();
        // walk the whole template so every UDT guid is collected
        for (DocIterator li = new DocIterator(src); li.hasNext(); li = li.nextElement().accept(xsnv, li, 0)) {}
        xsnv.finish();
        return xsnv.guids;
    }

    public ProcessReport getReport2() {return report;}

    protected void setReport(ProcessReport proc)
    {
        report = proc;
    }

    protected void setCurrentTag(BaseTag tag)
    {
        currentTag = tag;
    }

    protected void setLocale(Locale locale)
    {
        this.locale = locale;
    }
    private Locale locale;
    private final ReportProperties properties;

    /**
     * Rewrites the attribute that drives the tag into the node expression. Only types 8, 9, 10, 12
     * and 14 are touched; any other tag is returned unchanged. Each matching branch ends the
     * switch, so only the first of value, evaluate/test, select/url is used.
     */
    private BaseTag toNodeExpression(BaseTag xmlTag) throws DataSourceException {
        boolean testSelectToo = classicSelect;
        switch (xmlTag.getXmlType())
        {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                // In classic select mode the value and evaluate/test branches are skipped and only
                // select/url is considered.
                if (xmlTag.containsAttribute("value") && (!testSelectToo)) { // convert value to string literal
                    String select = xmlTag.getAttribute("value");
                    // Only an opening quote is prepended, so value abc becomes 'abc and 'abc stays
                    // as is.
                    if (!select.startsWith("'"))
                        select = "'" + select;
                    xmlTag.getAttributes().remove("value");
                    xmlTag.setNode(select);
                    break;
                }
                if ((xmlTag.containsAttribute("evaluate") || xmlTag.containsAttribute("test")) && (!testSelectToo)) {
                    String key = xmlTag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String select =  xmlTag.getAttribute(key);
                    // evaluate x becomes =x. An expression already starting with = is passed
                    // through unchanged.
                    if (!select.startsWith("="))
                        select = "=" + select;
                    else
                    {
                        Assertions.unexpected();
                    }

                    xmlTag.getAttributes().remove(key);
                    xmlTag.setNode(select);
                    break;
                }
                if (xmlTag.containsAttribute("select") || xmlTag.containsAttribute("url")) {
                    String key = xmlTag.containsAttribute("select") ? "select" : "url";
                    String select =  xmlTag.getAttribute(key);
                    // Values already marked as literal (') or expression (=) are left in place as
                    // attributes and not moved into the node.
                    if (select.startsWith("'") || select.startsWith("="))
                        break;
                    if (testSelectToo) {
                        // prefix queries that are not node queries
                        if (getDataSource(xmlTag.getDatasource()).getQueryMode(select, xmlTag) != 0)
                            select = "!" + select;
                        xmlTag.getAttributes().remove("select");
                        xmlTag.setNode(select);
                    }
                    break;
                }
        }
        return xmlTag;
    }

    /** Helper to track the index of table bounds.*/
    private static class TableBounds {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * @param body The current body of the document to check for table bounds in.
         */
        public TableBounds(net.evsavo.document.DocBody body) {
            final ElementTable table = body.getCurrentTable();
            if (table != null) {
                final int level = table.getNestingLevel();
                this.startIndex = body.getTableStartIndex(level);
                this.endIndex = body.getTableEndIndex(level);
            }
        }

        /**
         * @return The start index of the table rows.
         */
        public int getStartIndex() {
            return this.startIndex;
        }

        /**
         * @return The end index of the table rows.
         */
        public int getEndIndex() {
            return this.endIndex;
        }
    }

    /**
     * Returns the merge tracker stored on the iterator, creating and storing one if the slot is
     * empty or holds another type, which is then replaced.
     */
    private static CellMergeTracker stateOf(DocIterator iterator)
    {
        Object obj = iterator.getUserData();
        if (obj instanceof CellMergeTracker)
            return (CellMergeTracker) obj;

        CellMergeTracker vmi = new CellMergeTracker();
        iterator.setUserData(vmi);
        return vmi;
    }

    /**
     * The same as stateOf, but for the iterator at the given depth.
     */
    private static CellMergeTracker stateAt(DocIterator iterator, int depth) {
        Object obj = iterator.getUserDataAt(depth);
        if (obj instanceof CellMergeTracker)
            return (CellMergeTracker) obj;

        iterator.setUserDataAt(depth, new CellMergeTracker());
        return (CellMergeTracker) iterator.getUserDataAt(depth);
    }

    /**
     * Updates position counters and table, header and import state for a non-tag element, then
     * appends it. The UDT substitution runs first, so it may replace the element being processed.
     */
    private DocIterator processElement(Element elem, DocIterator li) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {

        if (udtUpdates != null)
            elem = insertUdtDoclet(elem, li);

        // A pending bookmark is closed before the next element of any type other than 3 or 9.
        // Those two types leave it open.
        if ((bookmarkMark != null) && (elem.getType() != 3) && (elem.getType() != 9)) {
            li = appendElement(li, new ElementMarkEnd(bookmarkMark), true);
            bookmarkMark = null;
        }

        switch (elem.getType()) {
            case 1:
                if (((ElementBreak) elem).getBreakType() == 1)
                    position.incrementParaNumber();
                break;

            case 6:
                position.incrementParaNumber();
                break;

            case 15:
                // Only top-level tables advance the table number. Nested tables only deepen the
                // table stack.
                if (li.getTableLevel() == 1)
                    position.incrementTableNumber();
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();

                // Each table start gets a fresh tracker, so merge state never carries over from a
                // previous table.
                li.setUserData(new CellMergeTracker());
                break;

            case 2:
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextCell();
                break;

            case 16:
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextRow();
                break;

            case 17:
                if (position.getTableDepth() >= li.getTableLevel())
                    position.popTableStack();
                // Table merge tracking is skipped while the innermost loop is a type 6 (forEach)
                // tag.
                if ((xsnvState.getCurrentLoop() == null) || (xsnvState.getCurrentLoop().getStartTag().getXmlType() != 6))
                    stateOf(li).trackTable(body.getElementCount());
                break;

            case 18:
                stateOf(li).changed = false;
                break;

            case 20:
                position.incrementSectionNumber();
                // The active form field is dropped at section and header boundaries so a later tag
                // can't fill a field from another region.
                currentForm = null;
                break;

            case 21:
                endPos.restartHeader();
                // Inside a header, positions are counted on endPos, restarted each time. Type 22
                // switches back to mainPosition, so header elements never advance the body's
                // paragraph or table numbers.
                position = endPos;
                xsnvState.enterHeader(false);
                currentForm = null;
                break;

            case 22:
                position = mainPosition;
                xsnvState.exitHeader();
                currentForm = null;
                break;

            case 36:
                position.pushImportStack((ElementImportStart) elem);
                break;

            case 37:
                position.popImportStack();
                break;
        }

        if (elem instanceof ElementPara) {
            // With REMOVE_YES, an empty paragraph left as the last output element is dropped
            // before the next paragraph is appended. The tracked last paragraph is cleared with it
            // so it isn't referenced after removal.
            if ((this.removeMode == RemoveMode.REMOVE_YES) && (!body.getElements().isEmpty()) && (body.getElements().getLast() instanceof ElementPara) && ((ElementPara) body.getElements().getLast()).isEmptyPara()) {
                body.getElements().removeLast(); // drop ending para
                xsnvState.getParaTracker().setLastPara((ElementPara) null); // clear the tracked para
            }
            // Any paragraph resets the mode, so a removal request applies to at most one paragraph
            // boundary.
            this.removeMode = RemoveMode.REMOVE_NADA;
        }

        return appendElement(li, elem, true);
    }

    /**
     * Returns the element processing should continue with. After a substitution this is the
     * consumed end marker, not the original start element.
     */
    private Element insertUdtDoclet(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        byte[] doclet = null;
        ElementMark mark = null;
        ElementContentControl ctrl = null;
        boolean insertInline = true;

        if ((elem instanceof ElementMark) && (((ElementMark) elem).getMarkName().startsWith("_UDT"))) {
            String guid = ((ElementMark) elem).getMarkName();
            if (this.collectingGuids)
                this.guids.add(guid);

            // Keeps only the last 32 characters of the mark name, so a name shorter than that
            // makes substring throw. Dashes are inserted from the highest offset down so each
            // insert leaves the lower offsets unshifted. 32 characters split at 8, 12, 16 and 20
            // give groups of 8-4-4-4-12, 36 characters in all, which is then compared
            // case-insensitively with each update's guid.
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();
            for (UdtUpdate udt : udtUpdates)
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    mark = (ElementMark) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
        }
        else if ((elem instanceof ElementContentControl) && (((ElementContentControl) elem).isUdt())) {
            String guid = ((ElementContentControl) elem).getUdtGuid();
            if (this.collectingGuids)
                this.guids.add(guid);
            for (UdtUpdate udt : udtUpdates)
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    ctrl = (ElementContentControl) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    insertInline = ctrl.getControlType() == 2;
                    break;
                }
        }
        if (doclet != null) {
            UdtUpdate[] saveUdts = this.udtUpdates;
            this.udtUpdates = null; // don't search for updates on the update doclet itself
            // The start mark or control itself is emitted before the doclet, so the output keeps
            // the marker around the imported content.
            appendElement(li, elem, true);
            ByteArrayInputStream file = new ByteArrayInputStream(doclet);
            // A matching bookmark gets SINGLE_LEADING_PARA. A content control gets NOTHING unless
            // it is type 2, which is switched to FULL below.
            ImportTag.StripMode stripMode = insertInline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING;
            // content controls of type 2 use the full strip mode
            if (elem instanceof ElementContentControl)
            {
                ElementContentControl c = (ElementContentControl) elem;
                if (c.getControlType() == 2)
                    stripMode = ImportTag.StripMode.FULL;
            }
               
            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importTemplate(li, file, null, stripMode, null, null, true, false, false, false);
            file.close();
            // The doclet has replaced the template's own content, so the original elements up to
            // and including the matching end mark are consumed here and never appended. If no
            // matching end exists, the rest of the iterator is consumed.
            if (mark != null) {
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if ((elem instanceof ElementMarkEnd) && (((ElementMarkEnd) elem).matchesMark(mark)))
                        break;
                }
            }
            else if (ctrl != null) {
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if ((elem instanceof ElementContentControlEnd) && (((ElementContentControlEnd) elem).matchesControl(ctrl)))
                        break;
                }
            }
            // Drains any remaining elements until the iterator is back at the body's nesting
            // depth, so the next element processed is at the same level as the replaced block.
            while ((li.getDepth() > body.getNestingDepth()) && li.hasNext()) {
                li.nextElement();
            }
            this.udtUpdates = saveUdts;
        }
        return elem;
    }

    private DocIterator processTag2(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException, InvalidImportException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, IllegalArgumentException {
        try {
            switch (xmlTag.getXmlType()) {
                case 1:
                    return processGenericTag(li, xmlTag);

                case 6:
                    ForEachTag forTag = (ForEachTag) xmlTag;
                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                        if (formList.getFormName().equals(xmlTag.getAttribute("nickname"))) {
                            // This break marks where the collected dropdown text starts; each item
                            // is gathered by walking back to it.
                            body.addElement(new ElementBreak(1));
                            List<String> items = new ArrayList<String>();

                            DataSourceIterator itNode = openIterator(forTag, dataSources.getProvider(xmlTag.getDataSourceName()), dataSources);
                            xsnvState.pushLoop(forTag, false, false);
                            int levelWhile = forTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                dataSources.pushNode(node, xmlTag.getDatasource());

                                DocIterator liSub = li.getSubIterator();
                                while ((liSub != null) && liSub.hasNext()) {
                                    Element newElem = liSub.nextElement();
                                    if (newElem instanceof BaseTag)
                                        liSub = newElem.accept(this, liSub, levelWhile);
                                }
                                dataSources.popNode();

                                node.close();
                                StringBuffer buf = new StringBuffer();
                                Assertions.unexpected();
                                // Every element emitted for one node is removed from the body.
                                // Their text, in order, becomes one dropdown item, and an item
                                // whose text is empty is not added.
                                while (body.getElements().size() > 0) {
                                    Element elemOn = body.getLastElement();
                                    if (elemOn instanceof ElementBreak)
                                        break;
                                    if (elemOn instanceof ElementText)
                                        buf.insert(0, ((ElementText) elemOn).getText());
                                    body.removeLastElement();
                                }
                                if (buf.length() > 0)
                                    items.add(buf.toString());
                            }
                            xsnvState.popLoop();
                            closeIterator(itNode);
                            // Removes the marker break once all items are collected.
                            body.removeLastElement(); // drop the trailing element
                            formList.setItems(items.toArray(new String[items.size()]));
                            // skip to the matching end tag
                            while (li.hasNext()) {
                                Element tst = li.nextElement();
                                xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                                if (tst instanceof IElementWithTag)
                                    xmlTag = ((IElementWithTag) tst).getTag();
                                if ((xmlTag != null) && (xmlTag.getXmlType() == 2) &&
                                        (xmlTag.getLevel() == levelWhile)) {
                                    body.setIterator(li);
                                    itNode.close();
                                    return li;
                                }
                            }
                            Assertions.unexpected();
                            return li;
                        }
                    }

                    return processForEach(li, forTag);

                case 8:
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getFormName().equals(xmlTag.getAttribute("nickname"))) {
                            MacroState wms = acquireMacroState();
                            boolean check = dataSources.getProvider(xmlTag.getDatasource()).isIf ((IfTag) xmlTag, dataSources.getNodeStack(), wms);
                            releaseMacroState(wms);
                            // Go through until <end>
                            li = processBodyUntilEnd(xmlTag, li, false);
                            formCheckBox.setChecked(check);
                            return li;
                        }
                    }
                    return processIf(li, (IfTag) xmlTag);

                case 9:
                    return processImport2(li, (ImportTag) xmlTag);

                case 10:
                    return processLink(li, (LinkTag) xmlTag);

                case 11:
                    return processQuery(li, (QueryTag) xmlTag);

                case 12:
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getFormName().equals(xmlTag.getAttribute("nickname"))) {
                            Assertions.unexpected();
                            String finalText = "";
                            Element endElem = body.getElements().getLast();
                            if (endElem instanceof ElementText)
                                finalText = ((ElementText) endElem).getText();
                            li = processOut(li, (OutTag) xmlTag);
                            endElem = body.getElements().getLast();
                            if (endElem instanceof ElementText) {
                                ElementText endText = (ElementText) endElem;
                                // Text present before the out tag stays in the document, and only
                                // the newly appended part becomes the field value. For example,
                                // Total: before and Total: 42 after gives the value 42 and leaves
                                // Total: in place.
                                if ((finalText.length() > 0) && (endText.getText().startsWith(finalText))) {
                                    ((IElementFormText) currentForm).setValue(endText.getText().substring(finalText.length()));
                                    endText.setText(endText.getText().substring(0, finalText.length()));
                                } else {
                                    ((IElementFormText) currentForm).setValue(endText.getText());
                                    body.getElements().removeLast();
                                }
                            } else {
                                Assertions.unexpected();
                            }
                            return li;
                        }
                    }
                    if (xmlTag.getAttribute("type").equals("BITMAP")) {
                        return processBitmap(li, (OutTag) xmlTag);
                    } else if (xmlTag.getAttribute("type").equals("BARCODE")) {
                        return processBarcode(li, (OutTag) xmlTag);
                    } else if (((xmlTag.getAttribute("type").equals("TEMPLATE")) || (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) || (xmlTag.getAttribute("type").equals("HEX_TEMPLATE"))) ||
                            (isDocExtension(xmlTag.getAttribute("type")))) {
                        try {
                            MacroState wms = acquireMacroState();
                            InputDataContainer dataContainer = dataSources.getProvider(xmlTag.getDatasource()).getOutStream((OutTag) xmlTag, dataSources.getNodeStack(), wms);
                            releaseMacroState(wms);
                            InputStream data = dataContainer.getInputStream();
                            String encoding = dataContainer.getEncoding();

                            if ((xmlTag instanceof OutTag) && (data != null)) {
                                if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = Base64Encoder.decode(encoded);
                                        data = new ByteArrayInputStream(template);
                                    }
                                    catch (Exception e) {
                                        throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e, 4);
                                    }
                                } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = net.evsavo.env.HexEncoder.decodeHex(encoded);
                                        data = new ByteArrayInputStream(template);
                                    }
                                    catch (Exception e) {
                                        throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e, 4);
                                    }
                                }
                            }
                            // A non-null placeholder stands for "has data" only when the stream
                            // reports bytes available. When there is no data and no display
                            // attribute, display defaults to notEmpty.
                            String fakeVal = ((data == null) || (data.available() == 0)) ? null : "fake";

                            String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display") : (fakeVal == null ? "notEmpty" : "");
                            // The document is imported only when the display check returns null.
                            // Otherwise the tag produces nothing.
                            if (evaluateDisplay(display, fakeVal, li, xmlTag.getDatasource()) == null) {
                                createDataElement(xmlTag, (String) null);
                                // Only the exact string true enables these flags; any other value
                                // disables them. A condition attribute forces use-parent-format
                                // on.
                                boolean usepf = xmlTag.containsAttribute("use-parent-format") ? xmlTag.getAttribute("use-parent-format").equals("true") : defaultUseParentFormat;
                                boolean inline = xmlTag.containsAttribute("inline") ? xmlTag.getAttribute("inline").equals("true") : defaultInline;
                                if (xmlTag.containsAttribute("condition")) {
                                    li = applyConditionalFormatting2(li, (OutTag) xmlTag, "", null, true);
                                    usepf = true;
                                }
                                return importDocument(li, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(xmlTag, properties), usepf, true, inline);
                            }
                            return li;
                        }
                        catch (DataSourceException e) {
                            e.setProperties(xmlTag);
                            // An error the handler chooses to ignore skips this tag and continues
                            // with the same iterator.
                            if (errorHandler.ignore(xmlTag, e))
                                return li;
                            throw e;
                        }
                    }
                    return processOut(li, (OutTag) xmlTag);

                case 14:
                    return processSet(li, (SetTag) xmlTag);

                case 15:
                    return processChart(li, (ChartTag) xmlTag, (elem instanceof ElementChart) ? (ElementChart) elem : null);

                case 24:
                    return processDrillDown(li, (DrillDownTag) xmlTag);

                case 21:
                    return processSwitch(li, (SwitchTag) xmlTag);

                case 23:
                    return processCase(li, (net.evsavo.tags.CaseTag) xmlTag);


                // Every end-type tag is routed to processEndTag with the current nesting level.
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    return processEndTag(li, xmlTag, level);

                case 26:
                    return processBookmark(li, (BookmarkTag) xmlTag);

                default:
                    // A tag type with no handler stops processing with error code 13.
                    throw new TagException(13, "tag type: " + xmlTag.getXmlType(), xmlTag);
            }
        }
        catch (DataSourceException ex)
        {
            // In verify mode, data source errors of subtype 2 are recorded as warnings and
            // processing continues. All other errors propagate.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
                return li;
            }
            throw ex;
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
    }

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar ch = null;
    }

    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        public static LinkState[] copyValues() { return values().clone(); }

        public static LinkState fromName(String name) { return Enum.valueOf(LinkState.class, name); }
    }

    public enum RemoveMode {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES;

        public static RemoveMode[] copyValues() { return values().clone(); }

        public static RemoveMode fromName(String name) { return Enum.valueOf(RemoveMode.class, name); }
    }

}
