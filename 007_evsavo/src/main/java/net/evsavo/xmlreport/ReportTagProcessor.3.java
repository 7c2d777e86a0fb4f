package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.HexCodec;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chart.ChartDataWriter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.EvsavoProperties;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.ExpandOutMode;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements ElementIterator {

    private static Logger log = Logger.getLogger(ReportTagProcessor.class);
    /**
     * These settings are read once when the class loads and are shared by all instances.
     */
    private static ExpandOutMode expandOutMode = (ExpandOutMode) EvsavoProperties.getExpandOutMode().getValue();
    private static boolean compatMode = (Boolean) EvsavoProperties.getSelectTestClassic().getValue();
    private static boolean useParentFormatDefault = (Boolean) EvsavoProperties.getUseParentFormat().getValue();
    private ChartDataWriter chartDataWriter = new ChartDataWriter();
    private boolean batchMode;
    private ErrorHandler errorHandler = new ErrorHandler();
    public DataSourceRegistry dataSourceManager;
    private ProcessReport.PhoneHomeStats phoneHomeStats;
    public Document document;
    private DocHeader header;
    private DocBody body;

    public int count = 0;
    private BaseTag currentTag;
    public RemoveMode removeMode;

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }
    private int indexDepth          = 0;
    private BaseTag lastTag;
    public ElementSection section;

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }
    private ElementWorksheet worksheet;
    private ElementMarkEnd pendingMarkEnd;
    private IElementForm currentForm;
    private DocumentPosition headerPosition = new DocumentPosition();
    private boolean inForEachRow = false;
    public List<List<ImportInfo>> importStack = new ArrayList<>();
    private LinkedList<XmlWriter> dataXmlElements;
    public NestedTagState defaults = new NestedTagState();

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    /**
     * The row and column of the current cell in the innermost table of a body.
     */
    private static class CellIndex {
        private int row = -1;
        private int column = -1;

        /**
         * Both indexes stay -1 when the body has no table. Otherwise they come from the innermost
         * table's nesting level.
         */
        public CellIndex(DocBody body) {
            ElementTable table = body.findTable();
            if (table != null) {
                int level = table.getNestingLevel();
                row = body.getRowIndex(level);
                column = body.getColumnIndex(level);
            }
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    /**
     * Snapshot of a tag's xml type and attributes for macro evaluation. With a null tag, the type
     * is 0 and the attribute map is empty.
     */
    public static class MacroState implements IMacroState {

        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            attributes = new HashMap<>();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        /**
         * Get the event handler
         *
         * @return The event handler.
         */
        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        /**
         * Get the type of the xml element.
         *
         * @return the type of the element
         */
        @Override
        public int getXmlType() {
            return xmlType;
        }

        /**
         * Get the xml attributes for this object (empty if none).
         *
         * @return Map of String/String pairs
         */
        @Override
        public Map getAttributes() {
            return attributes;
        }
    }

    /**
     * stores the useful information for dealing with vertical merge cells.
     */
    private static class VertMergeState {

        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * The merge is cleared only when the cell ended up spanning fewer than two rows. The cell
         * is always forgotten, so hasCell returns false afterwards.
         */
        public void release() {
            if (cell != null && cell.getVertMergeCount() < 2) {
                cell.clearVertMerge();
            }
            cell = null;
        }
    }

    /**
     * process an xml tag.
     *
     * @param elem the element holding the tag
     * @param li   the iterator holding the current element
     * @param level the nesting level of the current tag.
     * @param xmlTag the xml tag
     * @return the position in the document
     * @throws TagException if there is an error processing the tag
     */
    private DocIterator processTag2(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        try {
            DocIterator iterator;
            switch (xmlTag.getXmlType()) {
                case 1:
                    return processEndTag(li, xmlTag);
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    return closeTagLevel(li, xmlTag, level);
                case 6: {
                    ForEachTag forTag = (ForEachTag) xmlTag;
                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown)currentForm;
                        if (formList.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            // add a paragraph for each item to the drop down and output a name to the body
                            body.add(new ElementBreak(1));
                            List<String> items = new ArrayList<>();
                            DataSourceIterator itNode = dataSourceManager.getProvider(xmlTag.getDatasource()).iterator(forTag, dataSourceManager.getNodeStack());
                            defaults.push(forTag, false, false);
                            int levelWhile = forTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                dataSourceManager.push(node, xmlTag.getDatasource());
                                DocIterator liSub = li.childIterator();
                                while (liSub != null && liSub.hasNext()) {
                                    Element newElem = liSub.nextElement();
                                    if (newElem instanceof BaseTag) {
                                        // Only tags inside the foreach are run. Plain template
                                        // elements are skipped, so an item's name is only the text
                                        // its tags wrote.
                                        liSub = newElem.accept(this, liSub, levelWhile);
                                    }
                                }
                                // The node is popped and closed before the text is read, so the
                                // next item starts from the parent node stack.
                                dataSourceManager.pop();
                                node.close();
                                StringBuffer buf = new StringBuffer();
                                // collect the text written back to the break added above as the item's name
                                Diagnostics.checkpoint();
                                // Walk back from the end of the body to the break. Text is
                                // prepended so the pieces keep their written order, and every
                                // element after the break is removed. The break stays as the
                                // boundary for the next item. An iteration that wrote no text adds
                                // no item.
                                while (body.getCurrentList().size() > 0) {
                                    Element elemOn = body.getLastElement();
                                    if (elemOn instanceof ElementBreak) {
                                        break;
                                    }
                                    if (elemOn instanceof ElementText) {
                                        buf.insert(0, ((ElementText)elemOn).getText());
                                    }
                                    body.removeLastElement();
                                }
                                if (buf.length() > 0) {
                                    items.add(buf.toString());
                                }
                            }
                            defaults.pop();
                            itNode.close();
                            // Removes the break added before the loop, so the drop-down tag leaves
                            // nothing in the body.
                            body.removeLastElement();
                            // set the items in the dropDown, which will add an item for each
                            formList.setItems(items.toArray(new String[items.size()]));

                            // find the /foreach and return the tag after it.
                            while (li.hasNext()) {
                                Element tst = li.nextElement();
                                xmlTag = tst instanceof BaseTag ? (BaseTag)tst : null;
                                if (tst instanceof IElementWithTag) {
                                    xmlTag = ((IElementWithTag)tst).getTag();
                                }
                                // An end tag (type 2) at the foreach's own level is the matching
                                // /foreach. The iterator is moved past it. If none is found, the
                                // position is left at the end.
                                if (xmlTag != null && xmlTag.getXmlType() == 2 && xmlTag.getLevel() == levelWhile) {
                                    tryAdvance(li);
                                    itNode.close();
                                    return li;
                                }
                            }
                            Diagnostics.checkpoint();
                            return li;
                        }
                    }
                    return processForEach(li, forTag);
                }
                case 8:
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            Diagnostics.checkpoint();
                            MacroState wms = obtainMacroState();
                            boolean check = dataSourceManager.getProvider(xmlTag.getDatasource()).isIf((IfTag) xmlTag, dataSourceManager.getNodeStack(), wms);
                            restoreMacroState(wms);
                            // The if body is skipped; the condition only sets the check box.
                            li = skipTagBody(xmlTag, li, false);
                            formCheckBox.setChecked(check);
                            return li;
                        }
                    }
                    return processIf(li, (IfTag) xmlTag);
                case 9:
                    return processImport(li, (ImportTag) xmlTag);
                case 10:
                    return processLink(li, (LinkTag) xmlTag);
                case 11:
                    return processQuery(li, (QueryTag) xmlTag);
                case 12: {
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            // the text written by the tag becomes the default text of the form field
                            Diagnostics.checkpoint();
                            // Text already in the last element before the tag runs. Output text
                            // can end up merged into that element, so the prefix is split off
                            // afterwards. For example, "Name: " followed by output "Name: Bob"
                            // gives the field the default "Bob" and leaves "Name: " in the body.
                            String finalText = "";
                            Element endElem = body.getCurrentList().last();
                            if (endElem instanceof ElementText) {
                                finalText = ((ElementText) endElem).getText();
                            }
                            li = processOut(li, (OutTag) xmlTag);
                            endElem = body.getCurrentList().last();
                            if (endElem instanceof ElementText) {
                                ElementText endText = (ElementText) endElem;
                                if (finalText.length() > 0 && endText.getText().startsWith(finalText)) {
                                    ((IElementFormText) currentForm).setDefaultText(endText.getText().substring(finalText.length()));
                                    endText.setText(endText.getText().substring(0, finalText.length()));
                                    return li;
                                }
                                ((IElementFormText) currentForm).setDefaultText(endText.getText());
                                // Without a prefix, the whole last text element counts as the
                                // tag's output. It becomes the field's default text and is removed
                                // from the body. If the last element is not text, the field keeps
                                // its default.
                                body.getCurrentList().dropLast();
                                return li;
                            }
                            Diagnostics.checkpoint();
                            return li;
                        }
                    }
                    if (xmlTag.getAttribute("type").equals("BITMAP")) {
                        return processOutBitmap(li, (OutTag) xmlTag);
                    }
                    boolean isTemplate = xmlTag.getAttribute("type").equals("TEMPLATE")
                            || xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")
                            || xmlTag.getAttribute("type").equals("HEX_TEMPLATE");
                    if (!isTemplate && !isImportType(xmlTag.getAttribute("type"))) {
                        return processOut(li, (OutTag) xmlTag);
                    }
                    try {
                        MacroState wms = obtainMacroState();
                        InputDataContainer dataContainer = dataSourceManager.getProvider(xmlTag.getDatasource())
                                .getOutStream((OutTag) xmlTag, dataSourceManager.getNodeStack(), wms);
                        restoreMacroState(wms);
                        InputStream data = dataContainer.getInputStream();
                        String encoding = dataContainer.getEncoding();
                        if (xmlTag instanceof OutTag && data != null) {
                            // The encoded templates are read fully into memory and decoded before
                            // import. A hex decoding failure is reported as a
                            // TemplateParseException.
                            if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                byte[] encoded = IOUtils.toByteArray(data);
                                byte[] template = Base64Encoder.decode(encoded);
                                data = new ByteArrayInputStream(template);
                            } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                try {
                                    byte[] encoded = IOUtils.toByteArray(data);
                                    byte[] template = HexCodec.decode(encoded);
                                    data = new ByteArrayInputStream(template);
                                } catch (EvsavoException e) {
                                    throw new TemplateParseException("Error decoding HEX_TEMPLATE", e);
                                }
                            }
                        }
                        // Non-null exactly when the stream has bytes available now. It decides the
                        // default display: "notEmpty" for an empty or missing stream, ""
                        // otherwise.
                        String fakeVal = data != null && data.available() != 0 ? "fake" : null;
                        String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display")
                                : fakeVal == null ? "notEmpty" : "";
                        // Only a null result leads to the import. Any other result returns the
                        // position unchanged and nothing is imported.
                        if (checkDisplay(display, fakeVal, li, xmlTag.getDatasource()) == null) {
                            setOutValue(xmlTag, (String) null);
                            // The attribute overrides the property default, and only the exact
                            // value "true" enables it.
                            boolean usepf = xmlTag.containsAttribute("use-parent-format")
                                    ? xmlTag.getAttribute("use-parent-format").equals("true") : useParentFormatDefault;
                            // A condition attribute writes an empty text first and always imports
                            // with the parent format.
                            if (xmlTag.containsAttribute("condition")) {
                                li = outputText(li, (OutTag) xmlTag, "", null, true);
                                usepf = true;
                            }
                            iterator = importStream(li, null, data, ImportTag.StripMode.FULL, null, encoding, getImportBase(xmlTag), usepf);
                            break;
                        }
                        return li;
                    } catch (DataSourceException e) {
                        if (!errorHandler.ignore(xmlTag, e)) {
                            throw e;
                        }
                        return li;
                    }
                }
                case 14:
                    return processSet(li, (SetTag) xmlTag);
                case 15:
                    return processChart(li, (ChartTag) xmlTag, elem instanceof ElementChart ? (ElementChart)elem : null);
                case 21:
                    return processSwitch(li, (SwitchTag) xmlTag);
                case 23:
                    return processCase(li, (CaseTag) xmlTag);
                case 24:
                    return processDrillDown(li, (DrillDownTag) xmlTag);
                case 26:
                    return processBookmark(li, (BookmarkTag) xmlTag);
                default:
                    throw new TagException(13, "tag type: " + xmlTag.getXmlType(), xmlTag);
            }
            return iterator;
        } catch (DataSourceException ex) {
            // In verify mode, a data source error of sub-type 2 becomes a warning and processing
            // continues at the same position. All other errors are rethrown.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
                return li;
            }
            throw ex;
        }
    }

    /**
     * process an element.
     *
     * @param li   the position in the document
     * @param elem the element to process
     * @param handleCR  true to output any pending text before the current element (flush)
     * @return the position in the document
     */
    private DocIterator processElement(DocIterator li, Element elem, boolean handleCR) {
        // The pending flag is cleared on the first element after it is set, whatever that element
        // is. If that element is the table already last in the output, writing resumes inside it
        // instead of adding a copy.
        if (defaults.getTableStyle() != null && defaults.getTableStyle().isPending()) {
            defaults.getTableStyle().setPending(false);
            // the table is already in the output - just switch to writing into it
            if (elem.getType() == 15) {
                Element elemLast = body.getLastElement();
                if (elemLast != null && elemLast instanceof ElementTable && elem.equals(elemLast)) {
                    body.reopenTable((ElementTable)elemLast);
                    return li;
                }
            }
        }
        if (handleCR) {
            flushPendingText();
        }
        switch (elem.getType()) {
            case 2: {
                boolean shiftedCell = false;
                if (worksheet != null) {
                    // In a worksheet, a cell is shifted when its source index differs from the
                    // number of cells already written to the current output row.
                    shiftedCell = li.getCellIndex() != body.getCurrentRow().getCellCount();
                }
                ReferenceState vmInfo = getOrAttachFormState(li);
                vmInfo.trackCell((ElementCell)elem);
                ElementCell srcCell = (ElementCell) elem;
                elem = copyCell(li, elem, shiftedCell);
                ElementCell dupCell = (ElementCell)elem;
                // The source cell starts the vertical merge state, and the copy itself starts with
                // no vertical merge.
                if (vmInfo.inVertMerge && srcCell.isVertMergeFirst()) {
                    vmInfo.startVertMerge(srcCell);
                    dupCell.clearVertMerge();
                }
                // Merged copies are recorded under the reference id of the source cell's merge
                // parent.
                if(dupCell.isMerged()){//is part of merged cell
                    int srcMergeParentRefId = srcCell.getMergeParent().getReferenceId();
                    vmInfo.addMergedCell(srcMergeParentRefId, dupCell);
                }
                if (shiftedCell) {
                    // the cell moved to another column, so its width is the sum of the columns it now spans
                    int colIndex = body.getCurrentRow().getColumnOfCell(body.getCurrentRow().getCellCount());
                    int endColumn = colIndex + dupCell.getColumnSpan();
                    if (endColumn < worksheet.getColWidthCount()) {
                        int value = 0;
                        for (int ind = colIndex; ind < endColumn; ind++) {
                            if (ind >= worksheet.getColWidthCount()) {
                                Diagnostics.checkpoint();
                                break;
                            }
                            value += (worksheet.getColWidth(ind).getTwips());
                        }
                        dupCell.getProperties().setWidth(null, Integer.valueOf(value));
                        dupCell.getProperties().setPreferredWidth(value);
                    }
                }
                defaults.getParagraphTracker().endCell();
                break;
            }
            case 3: {
                IElementBody bodyOn = body.getCurrentBody();
                if (bodyOn instanceof ElementPara) {
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getChildren();
                    boolean lookup = true;
                    // Scan back over the paragraph's children, skipping other chars and type 26,
                    // so the same char node is never added twice. Any other element ends the scan.
                    ListIterator<Element> it = list.listIterator(list.size());
                    while (lookup && it.hasPrevious()) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case 3:
                                if (el.equals(elem)) {
                                    return li; // can't add same character node twice
                                }
                                break;
                            case 26:
                                break;
                            default:
                                lookup = false;
                                break;
                        }
                    }
                }

                // A different char directly before this one is replaced, so only the last char of
                // a run is kept.
                Element lastChar = body.getLastElement();
                if (lastChar instanceof ElementChar) {
                    if (lastChar.equals(elem)) {  // don't add same node twice
                        return li;
                    } else {
                        body.removeLastElement();
                    }
                }

                // A char with no current paragraph at body depth below 2 is dropped.
                if (li.getCurrentParagraph() == null && body.getDepth() < 2) {
                    Diagnostics.checkpoint();
                    return li;
                }

                elem = elem.duplicate(1, 0);
                defaults.getParagraphTracker().addChar((ElementChar)elem);
                break;
            }
            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    // A form with a null or empty nickname is not tracked, because tags are
                    // matched to forms by nickname.
                    if (currentForm.getNickname() == null || currentForm.getNickname().length() == 0) {
                        currentForm = null;
                    }
                }
                break;
            case 6: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph " + defaults.getParagraphTracker().getParagraphText());
                    defaults.getParagraphTracker().resetParagraph();
                }
                elem = elem.duplicate(1, 0);
                defaults.getParagraphTracker().startParagraph((ElementPara)elem);
                // trim trailing characters from the current list
                ListBody body = this.body.getCurrentList();
                // The size check keeps at least one element in the list.
                while (body.size() > 1 && body.last().getType() == 3) {
                    body.dropLast();
                }
                break;
            }
            case 7:
            case 32:
            case 38:
            case 45:
                elem = elem.duplicate(1, 0);
                break;
            case 9: {
                if (log.isDebugEnabled()) {
                    defaults.getParagraphTracker().addText(((ElementText)elem).getText());
                }
                Element prevText = body.getLastElement();
                // Consecutive text is merged into the previous text element, and the new text is
                // not added as an element of its own.
                if (prevText instanceof ElementText) {
                    ((ElementText)prevText).appendText(((ElementText)elem).getText());
                    return li;
                } else if (body.isInCell()) {
                    ElementCell cell = body.getCurrentCell();
                    Diagnostics.checkpoint();
                    // A cell with no value and no formula has its value and content type reset
                    // before its first text goes in.
                    if (cell.hasValue(true) || cell.isFormulaCell()) {
                        ; // do nothing
                    } else {
                        cell.setValue((Object)null);  // start clean, nothing has been added previously
                        cell.setContentType((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }
            case 15:
                inForEachRow = false;
                if (header.isExcelFormat() || header.isPowerPointFormat()) {
                    ElementTable table = (ElementTable)elem;
                    // Marks a trailing foreach row in Excel or PowerPoint output. The last row has
                    // no cells, its first cell holds three elements ending in /foreach, or in
                    // PowerPoint its first paragraph has two children ending in /foreach. The flag
                    // is used when the table ends.
                    if (table.getRowCount() > 0) {
                        ElementRow row = table.getLastRow();
                        if (row.getCellCount() == 0) {
                            inForEachRow = true;
                        } else {
                            ListBody cellBody = row.getCell(0).getContents();
                            if (cellBody.size() == 3 && cellBody.get(2) instanceof EndForEachTag) {
                                inForEachRow = true; // cell is /foreach and foreach
                            } else if (header.isPowerPointFormat() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                ElementPara p = (ElementPara)cellBody.get(0);
                                if (p.getChildren().size() == 2 && p.getChildren().get(1) instanceof EndForEachTag) {
                                    inForEachRow = true; // powerpoint, cell has para with text and /foreach
                                }
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case 17: {
                if (li.getSourceTable() != null && body.findTable() != null) {
                    // When both a source table and an output table exist, levels are popped until
                    // a table is on top.
                    while (body.getTableAtTop() == null) {
                        body.popLevel();
                    }
                }
                ElementTable table = body.getTableAtTop();
                // drop the trailing foreach row if it ended up empty
                if (inForEachRow && table.getRowCount() > 0) {
                    ElementRow row = table.getLastRow();
                    for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                        ListBody cellBody = row.getCell(cellOn).getContents();
                        // A cell counts as empty when it holds nothing, or exactly two elements
                        // starting with a paragraph. One non-empty cell keeps the row.
                        if (cellBody.size() != 0 && (cellBody.size() != 2 || !(cellBody.first() instanceof ElementPara))) {
                            inForEachRow = false;
                            break;
                        }
                    }
                    if (inForEachRow) {
                        table.removeRows(table.getRowCount() - 1, 1);
                        inForEachRow = false;
                    }
                }
                break;
            }
            case 19:
                if (header.isExcelFormat()) {
                    // a cell whose text starts with '=' keeps it as a formula and shows the evaluated result
                    ElementCell cellDest = body.getCurrentCell();
                    if (cellDest.isFormulaCell() && cellDest.hasSingleTextPara()) {
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getContents().first()).getChildren().last();
                        StringBuilder text = elemText.getTextBuilder();
                        // The length check keeps a lone "=" as text. For example, "=1+2" is kept
                        // as the formula and the text shows the evaluated result. If evaluation
                        // fails, the cell's last content element is dropped.
                        if (text.length() > 1 && text.charAt(0) == '=') {
                            cellDest.setFormula(elemText.getText());
                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null).toString());
                            } catch (DataSourceException e1) {
                                cellDest.getContents().dropLast();
                            }
                        }
                    }
                }
                defaults.getParagraphTracker().endCell();
                break;
            case 20:
                elem = new ElementSection((ElementSection)elem, false);
                section = (ElementSection)elem;
                break;
            case 21: {
                ElementHeader elemHdr = (ElementHeader)elem;
                section.getHeader(elemHdr.getHeaderType()).setContent(elemHdr.getContent());
                break;
            }
            case 23: {
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark)elem;
                // Bookmarks named "_Toc..." get a freshly generated name. The matching end is
                // built now from the renamed mark and held until the next "_Toc" end mark.
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName(ElementMark.generateTocName());
                    pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;
            }
            case 24:
                // Only one end is pending at a time, and it is used once. Other end marks are
                // copied as they are.
                if (pendingMarkEnd != null && ((ElementMarkEnd) elem).getMark().getName().startsWith("_Toc")) {
                    elem = pendingMarkEnd;
                    pendingMarkEnd = null;
                    break;
                }
                elem = elem.duplicate(1, 0);
                break;
            case 28:
                elem = new ElementWorksheet((ElementWorksheet)elem, false);
                // A worksheet is also the current section.
                section = worksheet = (ElementWorksheet)elem;
                break;
            case 39:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                elem = elem.duplicate(1, 0);
                break;
            case 46:
                elem = elem.duplicate(1, 0);
                break;
            default:
                // Other element types are added without copying unless the data source depth is
                // above 1.
                if (dataSourceManager.getDepth() > 1) {
                    elem = elem.duplicate(1, 0);
                }
                break;
        }
        // Blocks inside a table record the current column and row at the table's depth.
        if (body.isInTable() && elem instanceof ElementBlock) {
            int tableDepth = body.getTableDepth();
            ((ElementBlock)elem).setCellPosition(new PointInt(body.getColumnIndex(tableDepth), body.getRowIndex(tableDepth)));
        }
        body.add(elem);
        switch (elem.getType()) {
            case 6:
                syncListIndex();
                break;
            case 17: {
                ElementTable table = (ElementTable)body.getLastElement();
                // Marked rows are removed first. A table left with no rows is taken out of the
                // output, and columns are rebuilt only when a row's cell count changed.
                removeMarkedRows(table);
                if (table.getRowCount() == 0) {
                    body.removeLastElement();
                } else {
                    if (table.columnsChanged) {
                        table.rebuildColumns();
                    }
                }
                break;
            }
            case 18: {
                if (batchMode) {
                    finishRow(body.findTable().getLastRow());
                    batchMode = false;
                }
                ElementRow srcRow = li.getSourceRow();
                ElementRow dstRow = body.findTable().getLastRow();
                // A row copied with a different cell count than its source flags the table's
                // columns for rebuilding. A row ending right after a /foreach in a worksheet
                // clears the flag.
                if (srcRow != null && dstRow != null && srcRow.getCellCount() != dstRow.getCellCount()) {
                    body.findTable().columnsChanged = true;
                }
                if (lastTag instanceof EndForEachTag && worksheet != null) {
                    body.findTable().columnsChanged = false;
                }
                break;
            }
            default:
                break;
        }
        return li;
    }

}
