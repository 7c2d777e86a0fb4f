package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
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
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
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
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

import org.apache.commons.io.IOUtils;

public class ReportProcessor implements ReportEventSink {

    // default for the "inline" attribute of template outputs
    private static boolean debugEnabled = false;

    private ErrorHandler errorHandler = new ErrorHandler();

    // default for the "use-parent-format" attribute of template outputs
    private boolean classicMode;

    public DataSourceStack nodeStack;

    public int depth = 0;

    private DocBody body;


    // if collectMode is true, then GUIDs of every 'linked' doclet will be collected to 'collectedGuids' array
    UdtUpdate[] udtUpdates;
    private boolean collectMode = false;
    private ArrayList<String> collectedGuids;

    public enum RemoveMode {REMOVE_NADA, REMOVE_NO, REMOVE_YES}

    public enum LinkState {LINK_NONE, LINK_GOOD, LINK_EMPTY}

    public RemoveMode removeMode;

    private IElementForm currentForm;

    private DocumentPosition mainPosition = new DocumentPosition();
    private DocumentPosition endPosition = new DocumentPosition();
    private DocumentPosition position = mainPosition;
    private ElementMark pendingMark = null;
    public TagStack linkTracker = new TagStack();

    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With a null tag, the state has xmlType 0 and an empty attribute map.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        @Override
        public int getXmlType() {
            return xmlType;
        }

        @Override
        public Map getAttributes() {
            return attributes;
        }
    }

    private DocIterator processElement(Element elem, DocIterator li) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // Runs first, because it may consume template elements and hand back a different element
        // for the rest of this method.
        if (udtUpdates != null)
            elem = applyUdtDoclet(elem, li);

        // An open pending mark is closed before any element except types 3 and 9.
        if ((pendingMark != null) && (elem.getType() != 3) && (elem.getType() != 9)) {
            li = addElement(li, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }
        switch (elem.getType()) {
            // Only break type 1 counts as a new paragraph.
            case 1: //ELEM_BREAK:
                if (1 != ((ElementBreak) elem).getBreakType())
                    break;
                position.incrementParaNumber();
                break;
            case 2:
                // Keeps the position's table stack as deep as the iterator's table nesting before
                // counting the cell.
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextCell();
                break;
            case 6: //ELEM_PARA:
                position.incrementParaNumber();
                break;
            case 15:
                // Only outermost tables advance the table number.
                if (1 == li.getTableLevel())
                    position.incrementTableNumber();
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                // Each table start replaces the iterator's state with a fresh one.
                li.setUserData(new IteratorState());
                break;
            case 16:
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextRow();
                break;
            case 17: //ELEM_TABLEEND:
                if (position.getTableDepth() >= li.getTableLevel())
                    position.popTableStack();
                // xml type 6 is a foreach block. Inside one, the table level is not reset here.
                if ((linkTracker.currentBlock() != null) && (linkTracker.currentBlock().getTag().getXmlType() == 6))
                    break; //inside a 'foreach', nothing to do
                stateOf(li).setTableLevel(body.getTableLevel());
                break;
            case 18:
                stateOf(li).active = false;
                break;
            case 20:
                position.incrementSectionNumber();
                currentForm = null;
                break;
            // Header content is counted in endPosition, apart from the main body. The linkTracker
            // push here is popped again by case 22.
            case 21:    // header start
                endPosition.restartHeader();
                position = endPosition;
                linkTracker.push(false);
                currentForm = null;
                break;
            // Header end goes back to the main position. The form is cleared, as at a section
            // start, so a form binding does not carry across.
            case 22:

                position = mainPosition;
                linkTracker.pop();
                currentForm = null;
                break;
            case 36: //IMPORT START
                position.pushImportStack((ElementImportStart) elem);
                break;
            case 37: //IMPORT END
                position.popImportStack();
                break;
            default:
                break;
        }
        if (elem instanceof ElementPara) {
            // When the last paragraph was flagged for removal and was output blank, drop it. The
            // link tracker's top is cleared so it no longer points at the removed paragraph.
            if ((removeMode == RemoveMode.REMOVE_YES) && (!body.getElements().isEmpty()) && (body.getElements().last() instanceof ElementPara)
                    && (((ElementPara) body.getElements().last()).isBlank())) {
                body.getElements().removeLast();
                linkTracker.top().setParagraph((ElementPara) null);
            }
            // The removal flag only ever applies to the first paragraph that follows it.
            removeMode = RemoveMode.REMOVE_NADA;
        }

        return addElement(li, elem, true);
    }

    /**
     * Both indexes stay -1 when the body has no current table.
     */
    private static class TableBounds {

        private int startIndex = -1;

        private int endIndex = -1;

        public TableBounds(DocBody body) {

            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    /**
     * Replaces the content of a linked bookmark ("_UDT" name) or linked content control with the
     * doclet of the matching update, when there is one.
     */
    private Element applyUdtDoclet(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        byte[] doclet = null;
        ElementMark mark = null;
        ElementContentControl ctrl = null;
        boolean insertInline = true;
        if ((elem instanceof ElementMark) && (((ElementMark) elem).getName().startsWith("_UDT"))) {
            String guid = ((ElementMark) elem).getName();
            // The GUID is collected whether or not an update matches it. Bookmarks collect the
            // full mark name, before formatting.
            if (collectMode)
                collectedGuids.add(guid);
            // Takes the last 32 characters of the bookmark name and inserts dashes from the
            // highest index down, so the earlier offsets stay valid: 32 characters become an
            // 8-4-4-4-12 group layout, 36 long. A "_UDT" name shorter than 32 characters throws
            // StringIndexOutOfBoundsException here.
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();
            for (UdtUpdate udt : udtUpdates) {
                // GUIDs are matched case-insensitively, and the first match wins. A matching entry
                // must be a UdtUpdate.Doclet, or the cast throws.
                if (0 == udt.getGuid().compareToIgnoreCase(guid)) {
                    mark = (ElementMark) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
            }
        } else if ((elem instanceof ElementContentControl)
                && (((ElementContentControl) elem).isLinked())) {
            String guid = ((ElementContentControl) elem).getGuid();
            if (collectMode)
                collectedGuids.add(guid);
            for (UdtUpdate udt : udtUpdates) {
                if (0 == udt.getGuid().compareToIgnoreCase(guid)) {
                    ctrl = (ElementContentControl) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    insertInline = (ctrl.getControlType() == 2);
                    break;
                }
            }
        }
        if (doclet != null) {
            // Updates are switched off while the doclet is imported so that processElement does
            // not run applyUdtDoclet on the imported content; they are put back once the old
            // content has been skipped.
            UdtUpdate[] saveUdts = udtUpdates;
            udtUpdates = null;
            // The start mark or control itself is written first, so the imported content lands
            // inside it.
            addElement(li, elem, true);
            ByteArrayInputStream file = new ByteArrayInputStream(doclet);
            // Bookmarks (insertInline stays true) drop one leading paragraph, content controls of
            // type 2 strip FULL, and any other linked control strips NOTHING.
            ImportTag.StripMode stripMode = insertInline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING;
            if (elem instanceof ElementContentControl) {
                ElementContentControl c = (ElementContentControl) elem;
                if (c.getControlType() == 2)
                    stripMode = ImportTag.StripMode.FULL;
            }

            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importDocument(li, file, null, stripMode, null, null, true, false, false, false);

            file.close();

            //now move past the mark/content tags before and after the imported doc/pod
            if (mark != null) {
                // Skips the template's own content up to the matching end element; elem is left on
                // that end element and returned, so the caller writes it after the imported
                // doclet. With no match this runs to the end of the iterator.
                while (li.hasNext() && (!(elem instanceof ElementMarkEnd) || !((ElementMarkEnd) elem).matches(mark)))
                    elem = li.nextElement();
            } else if (ctrl != null) {
                while (li.hasNext() && (!(elem instanceof ElementContentControlEnd) || !((ElementContentControlEnd) elem).matches(ctrl)))
                    elem = li.nextElement();
            }
            // step back out to the body's depth
            while (li.getDepth() > body.getDepth() && li.hasNext()) {
                li.nextElement();
            }
            udtUpdates = saveUdts;
        }
        // Either the element passed in or, after an import, the matching end element.
        return elem;
    }

    /**
     * Routes a tag by its xml type. Drop-down, check box and text form fields that match by
     * nickname take the tag's result instead of the document.
     */
    private DocIterator dispatchTag(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException,
            DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException,
            IllegalArgumentException {
        try {
            DocIterator iterator;
            switch (xmlTag.getXmlType()) {
                case 1:
                    return processTag(li, xmlTag);
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    return processEndTag(li, xmlTag, level);
                case 6:
                    {
                        // A foreach whose nickname matches the current drop-down field is not
                        // written to the document. Each iteration's output becomes one drop-down
                        // item.
                        ForEachTag forTag = (ForEachTag) xmlTag;
                        // a foreach bound to a drop-down form field fills the drop-down's items
                        if (currentForm instanceof IElementFormDropDown) {
                            IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                            if (formList.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                                // This break marks where the collected items start. Each
                                // iteration's output is taken back to it, and the break is removed
                                // once all iterations are done.
                                body.append(new ElementBreak(1));
                                List<String> items = new ArrayList<>();
                                DataSourceIterator itNode = openIterator(forTag, nodeStack.getProvider(xmlTag.getDatasource()), nodeStack);
                                linkTracker.pushTag(forTag, false, false);
                                int levelWhile = forTag.getLevel();
                                while (itNode.hasNext()) {
                                    DataSourceNode node = (DataSourceNode) itNode.next();
                                    nodeStack.push(node, xmlTag.getDatasource());
                                    DocIterator liSub = li.subIterator();
                                    while (liSub != null && liSub.hasNext()) {
                                        Element newElem = liSub.nextElement();
                                        if (newElem instanceof BaseTag) {
                                            // Only tags in the loop body are dispatched; other
                                            // elements of the body are not written. accept may
                                            // return null, which ends this iteration.
                                            liSub = newElem.accept(this, liSub, levelWhile);
                                        }
                                    }
                                    nodeStack.pop();
                                    node.close();
                                    // collect the text written back to the break as one item
                                    StringBuffer buf = new StringBuffer();
                                    net.evsavo.env.Checkpoint.reached();
                                    // Removes everything written since the break, keeping only
                                    // text and prepending it so the order is kept. An iteration
                                    // that produced no text adds no item.
                                    while (body.getElements().size() > 0) {
                                        Element elemOn = body.getLastElement();
                                        if (elemOn instanceof ElementBreak) {
                                            break;
                                        }
                                        if (elemOn instanceof ElementText) {
                                            buf.insert(0, ((ElementText) elemOn).getText());
                                        }
                                        body.removeLastElement();
                                    }
                                    if (buf.length() > 0) {
                                        items.add(buf.toString());
                                    }
                                }
                                linkTracker.popTag();
                                closeIterator(itNode);
                                body.removeLastElement();
                                formList.setItems(items.toArray(new String[items.size()]));
                                // skip to the matching end tag
                                do {
                                    // If the template ends before the matching end tag, the block
                                    // is left without closeBlock.
                                    if (!li.hasNext()) {
                                        net.evsavo.env.Checkpoint.reached();
                                        return li;
                                    }
                                    Element tst = li.nextElement();
                                    xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                                    if (tst instanceof IElementWithTag) {
                                        xmlTag = ((IElementWithTag) tst).getTag();
                                    }
                                } while (xmlTag == null || xmlTag.getXmlType() != 2 || xmlTag.getLevel() != levelWhile);
                                // The foreach ends at a type 2 end tag at the foreach's own level.
                                closeBlock(li);
                                itNode.close();
                                return li;
                            }
                        }
                        return processForEach(li, forTag);
                    }
                case 8:
                    // A matching IF only sets the check box from the condition; consumeTag moves
                    // past the tag's content.
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            MacroState wms = newMacroState();
                            boolean check = nodeStack.getProvider(xmlTag.getDatasource()).isIf((IfTag) xmlTag, nodeStack.getContext(), wms);
                            releaseMacroState(wms);
                            li = consumeTag(xmlTag, li, false);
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
                case 12:
                    {
                        if (currentForm instanceof IElementFormText) {
                            IElementFormText formText = (IElementFormText) currentForm;
                            if (formText.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                                net.evsavo.env.Checkpoint.reached();
                                // Text already at the end of the body before the out tag, so that
                                // a merged text element can be split afterwards.
                                String finalText = "";
                                Element endElem = body.getElements().last();
                                if (endElem instanceof ElementText) {
                                    finalText = ((ElementText) endElem).getText();
                                }
                                li = processOut(li, (OutTag) xmlTag);
                                endElem = body.getElements().last();
                                // move the text just written into the form field
                                if (endElem instanceof ElementText) {
                                    ElementText endText = (ElementText) endElem;
                                    // The out text was merged into the existing element. The new
                                    // suffix goes to the field and the prefix stays: "ab" then
                                    // "abcd" gives the field "cd" and leaves "ab". Otherwise the
                                    // whole last text element moves to the field and is removed.
                                    if (finalText.length() > 0 && endText.getText().startsWith(finalText)) {
                                        ((IElementFormText) currentForm).setText(endText.getText().substring(finalText.length()));
                                        endText.setText(endText.getText().substring(0, finalText.length()));
                                        return li;
                                    }
                                    ((IElementFormText) currentForm).setText(endText.getText());
                                    body.getElements().removeLast();
                                    return li;
                                }
                                net.evsavo.env.Checkpoint.reached();
                                return li;
                            }
                        }
                        // BITMAP and BARCODE have their own handlers. Only template types and
                        // import types fall through to importing data as a template.
                        if (xmlTag.getAttribute("type").equals("BITMAP")) {
                            return processBitmap(li, (OutTag) xmlTag);
                        }
                        if (xmlTag.getAttribute("type").equals("BARCODE")) {
                            return processBarcode(li, (OutTag) xmlTag);
                        }
                        boolean isTemplate = xmlTag.getAttribute("type").equals("TEMPLATE")
                                || xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")
                                || xmlTag.getAttribute("type").equals("HEX_TEMPLATE");
                        if (!isTemplate && !isImportType(xmlTag.getAttribute("type"))) {
                            return processOut(li, (OutTag) xmlTag);
                        }
                        try {
                            MacroState wms = newMacroState();
                            InputDataContainer dataContainer = nodeStack.getProvider(xmlTag.getDatasource())
                                    .getOutStream((OutTag) xmlTag, nodeStack.getContext(), wms);
                            releaseMacroState(wms);
                            InputStream data = dataContainer.getInputStream();
                            String encoding = dataContainer.getEncoding();
                            // BASE64_TEMPLATE and HEX_TEMPLATE read the whole stream into memory
                            // and decode it before the import. A decode error becomes a
                            // TemplateParseException.
                            if (xmlTag instanceof OutTag && data != null) {
                                if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = Base64Encoder.decode(encoded);
                                        data = new ByteArrayInputStream(template);
                                    } catch (Exception e1) {
                                        throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag="
                                                + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                    }
                                } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = net.evsavo.env.HexEncoder.decode(encoded);
                                        data = new ByteArrayInputStream(template);
                                    } catch (Exception e1) {
                                        throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag="
                                                + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                    }
                                }
                            }
                            // Whether there is data is decided only by available(). A stream that
                            // reports 0 counts as empty.
                            String fakeVal = data != null && data.available() != 0 ? "fake" : null;
                            // Without a display attribute, the default is "notEmpty" when there is
                            // no data and "" when there is.
                            String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display")
                                    : fakeVal == null ? "notEmpty" : "";
                            // Only a null result imports the template. Otherwise the tag produces
                            // nothing and li is returned unchanged.
                            if (checkDisplay(display, fakeVal, li, xmlTag.getDatasource()) == null) {
                                recordOutput(xmlTag, (String) null);
                                boolean usepf = xmlTag.containsAttribute("use-parent-format")
                                        ? xmlTag.getAttribute("use-parent-format").equals("true") : classicMode;
                                boolean inline = xmlTag.containsAttribute("inline")
                                        ? xmlTag.getAttribute("inline").equals("true") : debugEnabled;
                                // A condition attribute first writes an empty value for the tag
                                // and then forces use-parent-format.
                                if (xmlTag.containsAttribute("condition")) {
                                    li = processOutValue(li, (OutTag) xmlTag, "", null, true);
                                    usepf = true;
                                }
                                iterator = importTemplate(li, null, data, ImportTag.StripMode.FULL, null, encoding, tagOptions(xmlTag), usepf,
                                        true, inline);
                                // The only path that leaves the switch, reaching the return of
                                // iterator below.
                                break;
                            }
                            return li;
                        } catch (DataSourceException e1) {
                            e1.setProperties(xmlTag);
                            if (!errorHandler.ignore(xmlTag, e1)) {
                                throw e1;
                            }
                            return li;
                        }
                    }
                case 14:
                    return processSet(li, (SetTag) xmlTag);
                case 15:
                    return processChart(li, (ChartTag) xmlTag, elem instanceof ElementChart ? (ElementChart) elem : null);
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
            // In verify mode, subtype 2 data source errors are logged as warnings and the tag is
            // skipped instead of failing.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
                return li;
            }
            throw ex;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    private static class ParaCharPair {
        ElementPara paragraph = null;
        ElementChar charElem = null;
    }

    /**
     * Creates the state on first use. Any user data that is not an IteratorState is replaced.
     */
    private static IteratorState stateOf(DocIterator iterator) {
        Object obj = iterator.getUserData();
        if (obj instanceof IteratorState)
            return (IteratorState) obj;
        IteratorState vmi = new IteratorState();
        iterator.setUserData(vmi);
        return vmi;
    }

    /**
     * Same as stateOf, but for the iterator level at the given depth.
     */
    private static IteratorState stateAtDepth(DocIterator iterator, int depth) {
        Object obj = iterator.getUserDataAt(depth);
        if (obj instanceof IteratorState)
            return (IteratorState) obj;
        iterator.setUserDataAt(depth, new IteratorState());
        return (IteratorState) iterator.getUserDataAt(depth);
    }
}
