package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.TagFrame;
import app.template.TagStack;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugCommand;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.TagElement;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ListControl;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.macro.IMacroState;
import chart2.TableGrid;

import org.apache.log4j.Logger;

/**
 * Event handler for the report engine.
 */
public class ReportTagProcessor implements ElementHandler {
    private DataSourceStack dataSourceStack;
    private ProcessReport processReport;
    private Locale locale;
    private DocHeader docHeader;
    private net.evsavo.document.ElementStackWalker elementStack;
    UdtUpdate[] udtUpdates;
    private DebugCommand debugCommand;
    private int counter = 0;
    private boolean forEachFlag;
    private static TextModeSetting textMode;
    private static boolean sharedFlag;
    private int dpi = 96;
    private static Logger log;
    private ElementSection currentSection;
    private ElementWorksheet currentWorksheet;
    private static Random random;
    private ListControl listControl;
    private DocumentPosition timeoutPosition = new DocumentPosition();
    private DocumentPosition clearPosition = new DocumentPosition();
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private RecorderDataSource recorder;
    private boolean recorderActive = false;
    private List pendingFormats = new ArrayList<>();
    private LinkedList openWriters;
    private static int lastInstanceId;
    /**
     * Takes the value the static lastInstanceId holds when this instance is created.
     */
    private int instanceId = ReportTagProcessor.lastInstanceId;
    private TagStack tagStack = new TagStack();

    /**
     * Evaluates a value (or a select) against a datasource and returns the result as text.
     *
     * @param val the value or select to evaluate
     * @param datasource the datasource name
     * @param bSelect true if val is a select, false if it is a value
     * @return the formatted result
     * @throws DataSourceException
     */
    private String psuedoOut(String val, String datasource, boolean bSelect) throws DataSourceException {
        // Empty input returns "" without evaluating anything; a null val throws
        // NullPointerException here.
        if (val.length() == 0)
            return "";
        Map atts = new HashMap();
        if (bSelect)
            atts.put("select", val);
        else
            atts.put("value", val);
        if (datasource.length() > 0)
            atts.put("datasource", datasource);
        try {
            OutTag tag2 = new OutTag(atts, true, false);

            EvsavoMacroState st = createMacroState();
            // The lookup uses the JVM default locale, while formatting below uses this report's
            // locale.
            Object o = dataSourceStack.findNodeByName(datasource).getOut(tag2, dataSourceStack.getNodes(), Locale.getDefault(), st);
            checkDatasourceBreakpoint(st);

            String tmp;
            // Dates become a fixed year-month-day'T'time text so formatText gets the same input
            // whatever the locale.
            if (o instanceof Date)
                tmp = dateFormat.format((Date) o);
            else
                tmp = o == null ? null : o.toString();

            // A null result stays null; callers treat null and "" alike as no sheet name.
            if (tmp != null) {
                tmp = tag2.formatText(tmp, null, locale, false, false).getText();
            }

            return tmp;
        } catch (TagException wte) {
            log.warn("psuedoOut", wte);
            // A TagException is rethrown as a DataSourceException with code 0, so callers handle a
            // single exception type.
            throw new DataSourceException(wte.getMessage(), wte, 0);
        }
    }

    /**
     * our own implementation of macro state.
     */
    public static class EvsavoMacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;

        /**
         * see {@link net.evsavo.tags.BaseTag#getXmlType() }.
         */
        private int xmlType;

        /**
         * the attributes for the tag.
         */
        private Map attributes;

        /**
         * create the state structure for a tag (empty if the tag is null).
         */
        public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            // With a null tag, getAttributes returns this empty map and getXmlType returns 0.
            attributes = new HashMap();

            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        /**
         * Get the event handler (may be used to give debugger direct access to the data sources).
         */
        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        /**
         * Get the type of the tag containing the macro (or the containing this textbox).
         *
         * @return the type of the tag containing the macro (see {@link net.evsavo.tags.BaseTag#getXmlType}).
         */
        @Override
        public int getXmlType() {
            return xmlType;
        }

        /**
         * Get the attributes from the tag containing the macro (or the containing this textbox).
         *
         * @return the attributes from the tag containing the macro.
         */
        @Override
        public Map getAttributes() {
            return attributes;
        }
    }

    /**
     * Holds the paragraph and character formatting at the start of a tag body.
     */
    private static class TagStart {
        ElementPara paraFormat = null;

        ElementChar charFormat = null;
    }

    /**
     * Get an input stream as a byte array.
     *
     * @param in The InputStream to be read.
     * @return The contents of an InputStream as a byte []
     * @throws IOException In case of any I/O error during reading.
     */
    private byte[] readStream(InputStream in) throws IOException {
        byte[] rv = null;
        // The array is sized from available() at entry, and no more than that many bytes are read.
        // If available() is 10 and read returns 4 and then -1, the result has 10 bytes and the
        // last 6 stay zero.
        int avail = in.available();
        byte[] out = new byte[avail];
        int offset = 0;
        while (avail > 0) {
            // read may return fewer bytes than asked for, so the offset and remaining count
            // advance by what was actually read.
            int montant = in.read(out, offset, avail);
            if (montant == -1) {
                break;
            }
            offset += montant;
            avail -= montant;
        }
        rv = out;
        return rv;
    }

    /**
     * called when do the bitmap tag (reads as "OUT BITMAP").
     *
     * @return the tag iterator
     * @throws DataSourceException
     * @throws TagException
     * @throws IOException
     * @throws TinyException
     */
    private DocumentElementIterator processBitmap(DocumentElementIterator tags, OutTag tag) throws DataSourceException, IOException, TagException, TinyException {
        ElementPict epict;
        try {
            EvsavoMacroState st = createMacroState();
            InputStream bitmapStream = dataSourceStack.findNodeByName(tag.getDatasource()).getBitmap(tag, dataSourceStack.getNodes(), st);
            checkDatasourceBreakpoint(st);

            // val only marks presence for handleDisplay: null for no stream, "" for an empty one,
            // "fake" for one with data. The image bytes are never passed.
            String val = "";
            net.evsavo.util.xml.XmlElementWriter xmlWriter = createXmlWriter(tag, null);
            if (bitmapStream == null)
                val = null;
            else if (bitmapStream.available() == 0)
                val = "";
            else
                val = "fake";
            if (handleDisplay(tag.getAttribute("display"), val, tags, tag.getDatasource()) != null)
                return tags;
            // A null or empty stream counts as a nonexistent node. Only debug mode writes a
            // visible placeholder for it.
            if ((bitmapStream == null) || (bitmapStream.available() == 0)) { // then node does not exist
                if (processReport.isDebugMode())
                    return appendElement(tags, new ElementText("Nonexistent node: " + tag.toText()), true);
                else
                    return tags;
            }

            epict = createPicture(bitmapStream, tag, 0, null, 600);
            bitmapStream.close();
            if (xmlWriter != null) {
                // With bit 8 of the data mode set, the stored picture bytes are also written
                // Base64-encoded into the XML output.
                if ((processReport.getDataMode() & 8) != 0) {
                    DebugTrace.trace();
                    byte[] decoded = docHeader.getPicture(epict.getImageIndex()).getData();
                    String val2 = Base64Encoder.encode(decoded, true);
                    val2 = EvsavoWrapper.encodeUTF8(val2);
                    xmlWriter.setText2(val2);
                }
            }
        } catch (DataSourceException dse) {
            log.warn("processBitmap", dse);
            throw dse;
        }

        return appendElement(tags, epict, true);
    }

    /**
     * called when do the SWITCH tag.
     *
     * @return the tag iterator
     * @throws DataSourceException
     * @throws TagException
     * @throws TinyException
     */
    private DocumentElementIterator processSwitch(DocumentElementIterator tags, SwitchTag tag) throws DataSourceException, TagException, TinyException {
        EvsavoMacroState st;
        // The start is captured before any tag is consumed, so skipBody can rewind to it and a
        // passing case can resume with the starting formatting.
        TagStart start = captureTagStart(); // text bookmark is the start of the body of the switch tag
        boolean watchTimeout = startTimeoutWatch(tags);

        // The switch is pushed first so checkCaseContext finds it on top when processCase runs.
        tagStack.addTag(tag, false);

        Object out = null;
        if (tag.hasNode()) {
            Map attsOut = new HashMap(); // create atts for out tag
            attsOut.put("select", tag.getNode());
            attsOut.put("datasource", tag.getDatasource());
            OutTag tagOut = (OutTag) BaseTag.factory(12, attsOut, 0, false);
            try {
                st = createMacroState();
                out = dataSourceStack.findNodeByName(tag.getDatasource()).getOut(tagOut, dataSourceStack.getNodes(), locale, st);
                checkDatasourceBreakpoint(st);
            } catch (DataSourceException dse) {
                log.warn("processSwitch", dse);
                throw dse;
            }
        }

        net.evsavo.util.xml.XmlElementWriter xmlWriter = createXmlWriter(tag, null);
        if (xmlWriter != null) {
            if (out != null)
                xmlWriter.setAttribute("value", out.toString());
            // The writer stays in openWriters after this method returns.
            openWriters.add(xmlWriter);
        }

        boolean passes = false;
        // The loop ends only on EndSwitchTag or a passing case, and tags other than cases are
        // passed over.
        for (BaseTag tmpTag = nextTag(tag, tags, watchTimeout); ; tmpTag = nextTag(tag, tags, watchTimeout)) {
            // The switch frame is popped here only when no case passed. When a case passes, the
            // frame stays on tagStack until processCase pops it at the next case.
            if (tmpTag instanceof EndSwitchTag) {
                tagStack.removeLastTag();
                break;
            }
            if (!(tmpTag instanceof CaseTag))
                continue;

            // if this is not the default case block, see if it passes
            if ((tag.hasNode()) && (!tag.getDatasource().equals(tmpTag.getDatasource())))
                throw new TagException(10, "Case tag must have same datasource as switch tag", tmpTag);
            String s = tmpTag.getAttribute("defaultCase");
            // A default case passes as soon as it is reached, wherever it sits, so any case
            // written after it is never evaluated. The accepted values are true, on and yes, in
            // any case.
            if ((s != null) && (!s.equals("")) && (s.toLowerCase().equals("true") || s.toLowerCase().equals("on") || s.toLowerCase().equals("yes"))) {
                passes = true;
                break;
            }

            Map attsOut = new HashMap(); // create atts for out tag
            attsOut.put("select", tmpTag.getNode());
            attsOut.put("datasource", tmpTag.getDatasource());
            OutTag tagOut = (OutTag) BaseTag.factory(12, attsOut, 0, false);
            Object tmpObj;
            try {
                st = createMacroState();
                // The case value is always looked up through the switch tag's datasource node, not
                // the case tag's own datasource.
                tmpObj = dataSourceStack.findNodeByName(tag.getDatasource()).getOut(tagOut, dataSourceStack.getNodes(), locale, st);
                checkDatasourceBreakpoint(st);
            } catch (DataSourceException dse) {
                log.warn("processSwitch", dse);
                throw dse;
            }
            if (tag.hasNode()) {
                // With a node, a case matches only when the switch value's equals() accepts the
                // case value, so the types must agree: Integer 1 does not equal Long 1, and "1"
                // does not equal 1.
                if (!out.equals(tmpObj))
                    continue;
                passes = true;
                break;
            } else {
                // Without a node each case is a condition: null fails, Boolean true passes, a
                // Number passes when intValue() is not 0 (so 0.5 fails, since intValue() gives 0),
                // the text "false" or "0" in any case fails, and any other value passes, "no" and
                // the empty string included.
                if (tmpObj == null)
                    continue;
                if (tmpObj instanceof Boolean && (Boolean) tmpObj) {
                    passes = true;
                    break;
                }
                if (tmpObj instanceof Number && ((Number) tmpObj).intValue() != 0) {
                    passes = true;
                    break;
                }
                if ((tmpObj.toString().toLowerCase().equals("false")) || (tmpObj.toString().toLowerCase().equals("0")))
                    continue;
                passes = true;
                break;
            }
        }

        if (passes) {
            if (watchTimeout) {
                elementStack.add(start.paraFormat.duplicate(1, 0));
                elementStack.add(start.charFormat.duplicate(1, 0));
            }
            DebugTrace.traceIf((elementStack.size() < 2));
            return tags;
        }

        // When nothing passed, the body is skipped from the captured start.
        skipBody(tags, start);
        DebugTrace.traceIf((elementStack.size() < 2));
        return tags;
    }

    /**
     * Throws if the case tag is not inside a switch block.
     *
     * @throws TagException
     */
    private static void checkCaseContext(TagFrame tagFS,
                                         CaseTag tag) throws TagException {
        if ((!tagFS.hasFrames()) || (!(tagFS.peekFrame().getTag() instanceof SwitchTag)))
            throw new TagException(26, "Case tag must be in a switch block", tag);
    }

    // skips everything up to and including the end of the switch block
    private DocumentElementIterator processCase(DocumentElementIterator tags, CaseTag tag) throws TagException {
        // A case reached in normal processing means the body of an earlier passing case has just
        // ended. The rest of the switch is skipped, and the frame processSwitch left behind is
        // popped.
        checkCaseContext(tagStack.currentScope(), tag);

        boolean watchTimeout = startTimeoutWatch(tags);
        BaseTag tmpTag = nextTag(tag, tags, watchTimeout);

        // wait until the end switch block, then ignore it
        while (!(tmpTag instanceof EndSwitchTag))
            tmpTag = nextTag(tag, tags, watchTimeout);
        tagStack.removeLastTag();

        DebugTrace.traceIf((elementStack.size() < 2));
        return tags;
    }

    /**
     * this is called when start a regular forEach block (the normal case).
     *
     * @return the tag iterator
     * @throws TagException
     * @throws DataSourceException
     * @throws IOException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @throws TinyException
     */
    private DocumentElementIterator processForEach(DocumentElementIterator tags, ForEachTag tag) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        int extendTableStyleY = 0;
        int tableStyleX = 0;
        TableStyleProps TableStyleProps = null;

        if (elementStack.topTable() != null) {
            for (int i = 0; elementStack.topTable().getProps().getFromTblStylesPropsList(i) != null; i++) {
                TableStyleProps TSP = elementStack.topTable().getProps().getFromTblStylesPropsList(i);
                int y = elementStack.topRowIndex();
                int x = elementStack.topCellIndex();
                PointInt startp = TSP.startp;
                PointInt endp = TSP.endp;
                // A style covers the current cell when its row range holds y and its column range
                // holds x + 1. The last matching style in the list wins.
                if (startp.y <= y && endp.y >= y && startp.x <= x + 1 && TSP.endp.x >= x + 1)
                    TableStyleProps = TSP;

            }
        }

        if (TableStyleProps != null) {
            // The original end row and start column are kept so that later row growth can be
            // measured and the style range extended.
            extendTableStyleY = TableStyleProps.endp.y;
            tableStyleX = TableStyleProps.startp.x;
        }

        if (!isPlainForEach(tag) && elementStack.hasTable()) {
            TableGrid chartDoc = buildTableGrid(tags.currentTable());
            if (isChartForEach(tag, chartDoc.document)) {
                return processChartForEach(tag, tags, chartDoc);
            }
        }

        DataSourceIterator forEach;
        try {
            forEach = dataSourceStack.findNodeByName(tag.getDatasource()).iterator(tag, dataSourceStack.getNodes());
        } catch (DataSourceException dse) {
            log.warn("processForEach", dse);
            throw dse;
        }

        net.evsavo.util.xml.XmlElementWriter xmlWriter = createXmlWriter(tag, null);
        if (xmlWriter != null)
            xmlWriter.setAttribute("count", Integer.toString(forEach.getCount()));
        boolean watchTimeout = startTimeoutWatch(tags);

        // An empty iteration closes the iterator and skips the body before anything is pushed on
        // tagStack, so there is nothing to pop.
        if (!forEach.hasNext()) {
            forEach.close();
            skipForEachBody(tag, tags, watchTimeout);
            return tags;
        }

        ElementPara currentPara = tagStack.currentScope().getParagraph();
        ElementChar currentChar = tagStack.currentScope().getElementChar();
        // This snapshot is taken before the first pass, and every later pass restores the element
        // stack to it.
        net.evsavo.document.ElementStackWalker stackCopy = elementStack.copy();
        boolean isEmptyParagraph = (elementStack.topStartElement() instanceof ElementPara) && ((ElementPara) elementStack.topStartElement()).isEmpty();
        String szBreak = tag.getAttribute("break");
        // break="" behaves the same as having no break attribute.
        if (szBreak != null && (szBreak.length() == 0))
            szBreak = null;
        // support restart= option
        String szRestart = (String) tag.getAttributes().get("restart");
        // restart is on only for the exact lowercase text "true".
        boolean bRestart = ((szRestart != null) && (szRestart.equals("true")));

        tagStack.addForEachTag(tag, false, bRestart);
        int tagLevel = tag.getLevel();
        // reference to the current element, used when applying pending formats
        Element tmpStartRef = tags.currentElement();

        if (xmlWriter != null)
            openWriters.add(xmlWriter);

        while (forEach.hasNext()) {
            DataSourceNode curNode = (DataSourceNode) forEach.next();
            // The current row is pushed so tags in the body resolve against it. It is popped after
            // the body at the end of this pass.
            dataSourceStack.pushNode(curNode, tag.getDatasource());

            if (szBreak != null) {
                // break= is refused once more than one table level is open.
                if (tags.countTables() > 1) {
                    DebugTrace.trace();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                boolean inTable = true;
                boolean isFirstElem = false;

                if (docHeader.isExcelTemplate()) {
                    // In Excel a break applies only from the second row on, so the first row stays
                    // on the current sheet.
                    if (forEach.getIndex() > 0)
                        isFirstElem = true;
                } else {
                    // Outside a table, or in its first cell, the top level is scanned back to the
                    // section start. Only tables and empty paragraphs count as nothing before the
                    // break.
                    if (!elementStack.topFlag() || (elementStack.topFlag() && elementStack.topRowIndex() == 0 && elementStack.topCellIndex() == 0)) {
                        isFirstElem = false;
                        // see if this might be not be at start of page (dosn't catch everything, but good enough)
                        ListIterator elemIter = elementStack.elementsAt(0).listIterator(elementStack.elementsAt(0).size());
                        while (elemIter.hasPrevious()) {
                            Element tmpEle = (Element) elemIter.previous();
                            if (tmpEle instanceof ElementSection)
                                break;
                            if (!(tmpEle instanceof ElementPara) && !(tmpEle instanceof ElementTable)) {
                                isFirstElem = true;
                                break;
                            }
                            // tables and empty paras are not a problem
                            if ((tmpEle instanceof ElementPara) && !((ElementPara) tmpEle).isEmpty()) {
                                isFirstElem = true;
                                break;
                            }
                        }
                    } else {
                        isFirstElem = true;
                    }
                }
                if (isFirstElem) {
                    // Inside a table, tables are closed before the break and the stack is rebuilt
                    // from the snapshot afterwards.
                    if (tags.depth() > 1)
                        inTable = true;
                    else
                        inTable = false;
                    if (inTable) {
                        if (docHeader.isExcelTemplate()) {
                            // in Excel, only a break="sheet" is handled as a table break
                            if (!szBreak.equals("sheet"))
                                inTable = false;
                        }
                    }
                    if (inTable)
                        closeTables(elementStack, tags.countTables() > 0 ? 0 : 1);
                    if (szBreak.equals("sheet")) {
                        String sheetName = tag.getAttribute("name");
                        if (sheetName != null)
                            sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                        if (sheetName == null || sheetName.length() == 0)
                            sheetName = "Sheet1";
                        ElementWorksheet tmp;
                        if (currentWorksheet != null) {
                            tmp = new ElementWorksheet(currentWorksheet, true);
                            tmp.setName(sheetName);
                            currentWorksheet = tmp;
                        } else
                            tmp = new ElementWorksheet(currentSection, sheetName);
                        tags = appendElement(tags, tmp, true);
                    } else if (docHeader.isExcelTemplate()) {
                        if (szBreak.equals("page") || szBreak.equals("even") || szBreak.equals("odd")) {
                            ElementRow row = null;
                            if (elementStack.topFlag())
                                row = elementStack.topRow();
                            else {
                                ElementTable tmpTab = elementStack.findTable();
                                if ((tmpTab == null) || (tmpTab.getNumRows() <= 0)) {
                                    DebugTrace.trace();
                                } else
                                    row = tmpTab.getLastRow();
                            }
                            if (row != null)
                                row.setBreakAfter(1);
                        }
                    } else {
                        ElementSection tmp;
                        // Each of page, even and odd passes its own page break code to the new
                        // section. Any other break value throws.
                        if (szBreak.equals("page")) {
                            tmp = new ElementSection(currentSection, true);
                            tmp.setPageBreak(1);
                        } else if (szBreak.equals("even")) {
                            tmp = new ElementSection(currentSection, true);
                            tmp.setPageBreak(2);
                        } else if (szBreak.equals("odd")) {
                            tmp = new ElementSection(currentSection, true);
                            tmp.setPageBreak(3);
                        } else {
                            DebugTrace.trace();
                            throw new TagException(10, "Unknown value break='" + szBreak + "'", tag);
                        }
                        for (int hdr = 0; hdr < 8; hdr++)
                            tmp.getHeader(hdr).setFirst(false);

                        // if we are in a table, close the current table first
                        if (inTable && (elementStack.topStartElement() != null)) {
                            elementStack.popAndMerge();
                        }

                        elementStack.add(tmp);
                        currentSection = tmp;
                        if (inTable) {
                            // The current scope's paragraph and character are added again so body
                            // text in the reopened table keeps its formatting.
                            tags = appendElement(tags, tagStack.currentScope().getParagraph().duplicate(3, 0), true);
                            tags = appendElement(tags, tagStack.currentScope().getElementChar().duplicate(3, 0), true);
                        }
                    }
                    if (inTable)
                        restoreStack(elementStack, stackCopy, tags);
                } else {
                    // When the break does not apply, sheet only renames the current worksheet.
                    if (szBreak.equals("sheet")) {
                        if (currentWorksheet != null) {
                            String sheetName = tag.getAttribute("name");
                            if (sheetName != null)
                                sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                            if (sheetName != null && sheetName.length() > 0)
                                currentWorksheet.setName(sheetName);
                        }
                    }
                }
            }
            ElementWorksheet.CellRange range = null;
            if (currentWorksheet != null) {
                // The worksheet range starts at the current cell, and its end is set after the
                // body.
                int lvl = elementStack.findTable().getLevel();
                range = currentWorksheet.addForEach(elementStack.rowIndexAt(lvl), elementStack.cellIndexAt(lvl));
            }

            // The body is walked on a copy so the outer iterator stays at the body start for every
            // pass. After the last pass the scan below moves the outer iterator on to the closing
            // tag.
            for (DocumentElementIterator bodyTags = tags.copy(); (bodyTags != null) && bodyTags.hasNext(); ) {
                Element xele = bodyTags.next();
                bodyTags = xele.accept(this, bodyTags, tagLevel);
            }
            // Output is restored only between passes, so after the last pass it stays as produced.
            if (forEach.hasNext()) {
                restoreIteration(stackCopy, tags, currentPara, currentChar, applyPendingFormats(tags, tmpStartRef));
                tagStack.currentTagState().setRepeating(true);
                // If the loop began in an empty paragraph and the restored one is still empty, it
                // takes the snapshot paragraph's properties.
                if (isEmptyParagraph && (elementStack.topStartElement() instanceof ElementPara) && ((ElementPara) elementStack.topStartElement()).isEmpty()) {
                    if (stackCopy.topStartElement() instanceof ElementPara)
                        ((ElementPara) elementStack.topStartElement()).assign((ElementPara) stackCopy.topStartElement(), 47);
                    else
                        AssertException._assert(false);
                }
            }

            dataSourceStack.popNode();
            curNode.close();

            if (range != null) {
                ElementTable table = elementStack.findTable();
                boolean tableOnStack = false;
                // When no table is on the stack, the top element is entered for the range lookup
                // and popped again afterwards.
                if (table == null) {
                    elementStack.enter(elementStack.topElement());
                    table = elementStack.findTable();
                    tableOnStack = true;
                }
                int lvl = table.getLevel();
                int rowIndex = elementStack.rowIndexAt(lvl);
                int cell = elementStack.cellIndexAt(lvl);
                // The range end is the cell just before the current position, wrapping to the
                // previous row. Row 3 cell 2 gives row 3 cell 1, and row 3 cell 0 gives row 2 at
                // its last cell index.
                if (cell > 0)
                    cell--;
                else if (rowIndex > 0) {
                    rowIndex--;
                    cell = elementStack.findTable().getRow(rowIndex).getNumCells() - 1;
                }
                if (TableStyleProps != null) {
                    // The matched style is stretched to the last written row, and to the last
                    // written column when that lies past its start.
                    TableStyleProps.endp.setLocation(TableStyleProps.endp.x, rowIndex);
                    if (tableStyleX < cell)
                        TableStyleProps.endp.setLocation(cell + 1, TableStyleProps.endp.y);
                }
                range.setEnd(rowIndex, cell);
                if (tableOnStack) {
                    elementStack.popAndMerge();
                }
            }
        }

        // The outermost writer is never removed here, only a nested one.
        if (xmlWriter != null)
            if ((openWriters != null) && (openWriters.size() > 1))
                openWriters.removeLast();

        if (elementStack.topTable() != null) {
            for (int i = 0; elementStack.topTable().getProps().getFromTblStylesPropsList(i) != null; i++) {
                TableStyleProps TSP = elementStack.topTable().getProps().getFromTblStylesPropsList(i);

                PointInt startp = TSP.startp;
                PointInt endp = TSP.endp;

                // Styles starting at or below the matched style's original end row are shifted
                // down by the rows the loop added. An original end of 4 and a new end of 10 move a
                // style starting at row 5 to row 11.
                if (startp.y >= extendTableStyleY && TableStyleProps != null) {
                    TSP.startp.setLocation(startp.x, startp.y + TableStyleProps.endp.y - extendTableStyleY);
                    TSP.endp.setLocation(endp.x, endp.y + TableStyleProps.endp.y - extendTableStyleY);
                }
            }
        }

        // The forEach frame is popped before the scan, so tags seen during the scan belong to the
        // enclosing scope.
        tagStack.removeLastTag();

        stackCopy.notifyStart();

        BaseTag tmpTag = null;
        while (tags.hasNext()) {
            Element ele = tags.next();
            tmpTag = (ele instanceof BaseTag) ? (BaseTag) ele : null;
            if (ele instanceof TagElement)
                tmpTag = ((TagElement) ele).getTag();
            if (tmpTag == null)
                continue;
            // The first tag of xml type 2 at this forEach's own level ends the scan. Nested tags
            // at other levels are passed over.
            if ((tmpTag.getXmlType() == 2) && tmpTag.getLevel() == tagLevel) {
                // When the iterator is deeper than the element stack and a table is on top, the
                // table is re-entered at its last row. Row, cells, paragraph and character are
                // rebuilt so both depths match again.
                if ((tags.depth() > elementStack.size()) && (elementStack.topElement() instanceof ElementTable))
                {
                    ElementTable table = (ElementTable) elementStack.topElement();
                    elementStack.enter(table);
                    elementStack.setTopSpan(table.getNumRows() - 1, tags.currentCellIndex());
                    ElementRow row = table.getLastRow();
                    elementStack.add(row.duplicate(1, 0));
                    for (int r = 0; r < row.getNumCells(); r++) {
                        ElementCell cell = row.getCell(r).duplicate(1, 0);
                        elementStack.add(cell);
                    }
                    elementStack.add(currentPara.duplicate(1, 0));
                    elementStack.add(currentChar.duplicate(1, 0));
                    DebugTrace.traceIf(!(tags.depth() == elementStack.size()));
                }

                startTimeoutWatch(tags);
                forEach.close();
                return tags;
            }
        }
        // Reaching the end of the tags without a matching tag at this level is treated as an
        // assertion failure.
        forEach.close();
        AssertException._assert(false);

        return tags;
    }
}
