package net.evsavo.xmlreport;
import app.template.DataSourceStack;
import app.template.TagStack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.Document;
import net.evsavo.document.TagHolder;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.element.CheckBoxControl;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.FormControl;
import net.evsavo.document.element.ListControl;
import net.evsavo.document.element.TextFieldControl;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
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
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.macro.IMacroState;

/**
 * This walks through the report and processes all tags via the appropriate BaseTag-based class.
 */
public class ReportTagProcessor implements Renderer {
    private DocumentPosition bodyPosition = new DocumentPosition();

    private DocumentPosition headerPosition = new DocumentPosition();
    /**
     * This starts on the body position and is swapped to the header position between element types
     * 21 and 22.
     */
    private DocumentPosition currentPosition = bodyPosition;

    private Document document;

    private ElementStackWalker elementStack;

    private ArrayList trueItems;
    private ArrayList falseItems;

    UdtUpdate[] udtUpdates;
    private BaseTag activeTag;
    private EvsavoDocument evsavoDocument;
    private RemoveParaSetting removeParaSetting;
    /**
     * These fields are static, so every processor shares them.
     */
    private static TextModeSetting textModeSetting;
    private static boolean useParentFormat;
    private static Random random;

    /**
     * Keeps track of the active control field in a form (if any).
     */
    private FormControl activeElement;
    /**
     * A mark whose end element is still to be appended.
     */
    private ElementMark pendingMark = null;

    private ProcessReport processReport;
    private List pendingEnds;

    private static int breakpointBase;
    /**
     * Each processor starts counting from the static base value at construction.
     */
    private int breakpointCount = breakpointBase;
    private TagStack tagStack = new TagStack();
    private DataSourceStack dataSourceStack; // set of nodes in use from data source

    public static class EvsavoMacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With a null tag, the type stays 0 and the attributes are an empty map. Otherwise both
         * come from the tag.
         */
        public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                this.attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return (this.eventHandler);
        }

        @Override
        public int getXmlType() {
            return (this.xmlType);
        }

        @Override
        public Map getAttributes() {
            return (this.attributes);
        }
    }

    /**
     * An empty marker, set as the iterator payload at each table start.
     */
    private class TableData {}

    private enum RemoveParaSetting {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    /**
     * Process an element, typically appending it.
     *
     * @param elementOld The element to process.
     * @param elements The elements being processed.
     * @return The remaining elements to be processed.
     */
    private DocumentElementIterator processElement(Element elementOld, DocumentElementIterator elements) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

        // UDT replacement runs only while updates are set. It is turned off during its own
        // include.
        if (udtUpdates != null) {
            byte[] udt = null;
            ElementMark pendingUdtMark = null;
            ElementContentControl pendingUdtStructMark = null;
            int type = 1;

            if ((elementOld instanceof ElementMark) && (((ElementMark) elementOld).getName().startsWith("_UDT"))) {
                String name = ((ElementMark) elementOld).getName();
                // The name must be at least 32 characters long, or substring throws. Its last 32
                // characters are the hex digits of the guid, which then get dashes to match the
                // form returned by getGuid().
                StringBuffer guid = new StringBuffer(name.substring(name.length() - 32, name.length())); // the name ends with the guid without dashes
                // Dashes go in from the highest index down, so each insert leaves the earlier
                // positions unshifted. Positions 20, 16, 12 and 8 turn 32 characters into 36,
                // grouped 8-4-4-4-12.
                guid.insert(20, '-');
                guid.insert(16, '-');
                guid.insert(12, '-');
                guid.insert(8, '-');
                String guidString = guid.toString();
                for (int ii = 0; ii < udtUpdates.length; ii++) {
                    if (udtUpdates[ii].getGuid().compareToIgnoreCase(guidString) == 0) {
                        pendingUdtMark = (ElementMark) elementOld;
                        // Every update whose guid matches is expected to be a Doclet. The first
                        // match wins, and guids compare without regard to case.
                        udt = ((UdtUpdate.Doclet) udtUpdates[ii]).getFile();
                        break;
                    }
                }
            } else if ((elementOld instanceof ElementContentControl) && (((ElementContentControl) elementOld).isUdtFrame())) {
                String guid = ((ElementContentControl) elementOld).getUdtGuid();
                for (int ii = 0; ii < udtUpdates.length; ii++) {
                    if (udtUpdates[ii].getGuid().compareToIgnoreCase(guid) == 0) {
                        pendingUdtStructMark = (ElementContentControl) elementOld;
                        udt = ((UdtUpdate.Doclet) udtUpdates[ii]).getFile();
                        // Mode 2 includes with type 1, and any other mode with type 0. The mark
                        // path always keeps type 1.
                        type = (((ElementContentControl) elementOld).getMode() == 2) ? 1 : 0;
                        break;
                    }
                }
            }

            if (udt != null) {
                // we found a UDT - insert it then eat up input until the end of it...
                // keep us from getting into an endless loop...
                UdtUpdate[] updates = udtUpdates;
                udtUpdates = null;

                // add the start element to the output
                appendElement(elements, elementOld, true);

                ByteArrayInputStream baos = new ByteArrayInputStream(udt);
                processRtfInclude(elements, null, baos, type, null, null, ReportTagProcessor.useParentFormat, "");
                baos.close();

                // Skip the template's own content up to the matching end. The loop leaves that end
                // element in elementOld, so it falls through and is appended at the end of this
                // method. If no match is found, the iterator is exhausted and the last element
                // read is appended instead.
                if (pendingUdtMark != null) {
                    while (elements.hasNext()) {
                        elementOld = elements.next();
                        if (!(elementOld instanceof ElementMarkEnd)) {
                            continue;
                        }
                        if (((ElementMarkEnd) elementOld).isMatch(pendingUdtMark)) {
                            break;
                        }
                    }
                } else if (pendingUdtStructMark != null) {
                    while (elements.hasNext()) {
                        elementOld = elements.next();
                        if (!(elementOld instanceof ElementContentControlEnd)) {
                            continue;
                        }
                        if (((ElementContentControlEnd) elementOld).isMatch(pendingUdtStructMark)) {
                            break;
                        }
                    }
                }

                // throw out any extra ends we might have left over
                while ((elements.activeDepth() > this.elementStack.size()) && elements.hasNext()) {
                    elements.next();
                }
                // Restore the updates so later UDT marks in the document are still replaced.
                udtUpdates = updates;
            }
        }

        // The end of a pending mark is written before the next element, except for element types 3
        // and 9. Across those the mark stays open.
        if ((this.pendingMark != null) && (elementOld.getType() != 3) && (elementOld.getType() != 9)) {
            elements = appendElement(elements, new ElementMarkEnd(this.pendingMark), true);
            this.pendingMark = null;
        }

        switch (elementOld.getType()) {
            case 1:
                if (((ElementBreak) elementOld).getBreak() == 1)
                    currentPosition.incrementParaNumber();
                break;

            case 2:
                // if a table is nested in the actual table, add it to table stack
                if (currentPosition.getTableDepth() < elements.countTables()) {
                    currentPosition.pushTableStack();
                }

                currentPosition.getTableOn().nextColumn();

                break;

            case 6:
                currentPosition.incrementParaNumber();
                break;

            case 15:
                // Only outermost tables advance the table number. Nested tables push a level
                // instead.
                if (elements.countTables() == 1)
                    currentPosition.incrementTableNumber();
                if (currentPosition.getTableDepth() < elements.countTables()) {
                    currentPosition.pushTableStack();
                }
                elements.setPayload(new TableData());
                break;

            case 16:
                if (currentPosition.getTableDepth() < elements.countTables()) {
                    currentPosition.pushTableStack();
                }
                currentPosition.getTableOn().nextRow();
                break;

            case 17:
                // The table level is popped once the position is at least as deep as the iterator.
                if (currentPosition.getTableDepth() >= elements.countTables()) {
                    currentPosition.popTableStack();
                }
                break;

            case 20:
                currentPosition.incrementSectionNumber();
                // A form control never stays active across a section, header or body boundary.
                activeElement = null;
                break;

            case 21:
                // Headers and footers count positions separately. A fresh scope keeps their tags
                // apart from the body, and case 22 pops it again.
                headerPosition.restartHeader();
                currentPosition = headerPosition;
                this.tagStack.pushScope(false);
                activeElement = null;
                break;

            case 22:
                currentPosition = bodyPosition;
                this.tagStack.popScope();
                activeElement = null;
                break;

            case 36:
                currentPosition.pushImportStack((ElementImportStart) elementOld);
                break;
            case 37:
                currentPosition.popImportStack();
                break;

            default:
                break;
        }

        if (elementOld instanceof ElementPara) {
            // drop an empty paragraph left on top of the output when requested
            if ((this.removeParaSetting == ReportTagProcessor.RemoveParaSetting.REMOVE_YES) && (!(this.elementStack.topElements().isEmpty())) && (this.elementStack.topElements().top() instanceof ElementPara) && (((ElementPara) this.elementStack.topElements().top()).isEmpty())) {
                this.elementStack.topElements().pop();
                this.tagStack.currentScope().setLastPara((ElementPara) null);
            }
            // The setting is reset after every paragraph, so REMOVE_YES affects only the next
            // paragraph boundary.
            this.removeParaSetting = ReportTagProcessor.RemoveParaSetting.REMOVE_NADA;
        }

        return (appendElement(elements, elementOld, true));
    }

    /**
     * Process a tag according to its type.
     *
     * @param elementOV The element holding the tag.
     * @param elements The elements being processed.
     * @param index The level passed on to end tags.
     * @param tagOn The tag to process.
     * @return The remaining elements to be processed.
     * @throws TagException
     * @throws TinyException
     */
    private DocumentElementIterator processTag(Element elementOV, DocumentElementIterator elements, int index, BaseTag tagOn) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        switch (tagOn.getXmlType()) {
            case 1:
                return processBlockTag(elements, tagOn);

            case 2:
            case 3:
            case 4:
            case 22:
            case 25:
                return processEndTag(elements, tagOn, index);

            case 20:
                return processGauge(elements, (GaugeTag) tagOn);

            case 15:
                return processChart(elements, (ChartTag) tagOn, (elementOV instanceof ElementChart) ? (ElementChart) elementOV : null);

            case 6:
                ForEachTag forEachOn = (ForEachTag) tagOn;
                // a forEach inside a list control fills in the list's entries
                if ((this.activeElement instanceof ListControl) && (((ListControl) this.activeElement).getName().equals(tagOn.getAttribute("nickname")))) {
                    ListControl listControl = (ListControl) this.activeElement;

                    // This break marks where one iteration's output starts. Everything above it is
                    // read back and popped as the option text.
                    this.elementStack.add(new ElementBreak(1));
                    List options = new ArrayList();
                    DataSourceIterator iter = this.dataSourceStack.findNodeByName(tagOn.getDatasource()).iterator(forEachOn, this.dataSourceStack.getNodes());
                    this.tagStack.addForEachTag(forEachOn, false, false);
                    int endLevel = forEachOn.getLevel();
                    while (iter.hasNext()) {

                        DataSourceNode node = (DataSourceNode) iter.next();
                        this.dataSourceStack.pushNode(node, tagOn.getDatasource());

                        // Recurse all elements via visitors.
                        DocumentElementIterator iter2 = elements.copy();
                        // The loop body is walked on a copy, so the outer iterator is not advanced
                        // for each row. Only BaseTag elements are visited here.
                        while (iter2 != null && iter2.hasNext()) {
                            Element e = iter2.next();
                            if (e instanceof BaseTag) {
                                iter2 = e.accept(this, iter2, endLevel);
                            }
                        }
                        dataSourceStack.popNode();
                        node.close();

                        StringBuffer optionName = new StringBuffer();
                        DebugTrace.trace();

                        // pull out what we added to the stack
                        while (this.elementStack.topElements().size() > 0) {
                            Element element = this.elementStack.topElement();
                            if (element instanceof ElementBreak) break;
                            else if (element instanceof ElementText)
                                optionName.insert(0, ((ElementText) element).getText());
                            this.elementStack.lastElement();
                        }

                        // A row that produced no text adds no list entry.
                        if (optionName.length() > 0) options.add(optionName.toString());
                    }
                    this.tagStack.removeLastTag();
                    iter.close();

                    // delete the break we added
                    this.elementStack.lastElement();
                    listControl.setListEntries((String[]) options.toArray(new String[options.size()]));

                    // scan for the end of the forEach and stop processing the loop
                    while (elements.hasNext()) {
                        Element elementOn = elements.next();
                        BaseTag tagOn2 = (elementOn instanceof BaseTag) ? (BaseTag) elementOn : null;
                        if (elementOn instanceof TagHolder)
                            tagOn2 = ((TagHolder) elementOn).getTag();
                        if ((tagOn2 != null) && (tagOn2.getXmlType() == 2)
                                && (tagOn2.getLevel() == endLevel)) {
                            containsEnd(elements);
                            iter.close();
                            return elements;
                        }
                    }
                    DebugTrace.trace();
                    return elements;
                }
                else
                    return processForEach(elements, forEachOn);

            case 21:
                return processSwitch(elements, (SwitchTag) tagOn);

            case 23:
                return processCase(elements, (CaseTag) tagOn);

            case 10:
                return processLink(elements, (LinkTag) tagOn);

            case 24:
                return processDrillDown(elements, (DrillDownTag) tagOn);

            case 26:
                return processBookmark(elements, (BookmarkTag) tagOn);

            case 8:
            {
                // check box condition...
                if ((this.activeElement instanceof CheckBoxControl) && (((CheckBoxControl) this.activeElement).getName().equals(
                        tagOn.getAttribute("nickname")))) {
                    CheckBoxControl checkBox = (CheckBoxControl) this.activeElement;
                    DebugTrace.trace();
                    EvsavoMacroState evsavoMacroState = macroState();
                    boolean isIf = this.dataSourceStack.findNodeByName(tagOn.getDatasource()).isIf((IfTag) tagOn, this.dataSourceStack.getNodes(), evsavoMacroState);
                    onBreakpointHit(evsavoMacroState);
                    DocumentElementIterator iter = positionOf(tagOn, elements, false);
                    // A check box gets only its checked state from the condition. The caller
                    // continues from the position returned by positionOf.
                    checkBox.setChecked(isIf);
                    return iter;
                }

                return processIf(elements, (IfTag) tagOn);
            }

            case 14:
                return processSet(elements, (SetTag) tagOn);

            case 9:
                return processImport(elements, (ImportTag) tagOn);

            case 11:
                return processQuery(elements, (QueryTag) tagOn);

            case 12: {
                // check out field condition...
                if ((this.activeElement instanceof TextFieldControl) && (((TextFieldControl) this.activeElement).getName().equals(tagOn.getAttribute("nickname")))) {
                    DebugTrace.trace();

                    // remember the text already there so only the added text becomes the default
                    String beg = "";
                    Element start = this.elementStack.topElements().top();
                    if (start instanceof ElementText)
                        beg = ((ElementText) start).getText();

                    elements = processOut(elements, (OutTag) tagOn);

                    Element obj = this.elementStack.topElements().top();
                    if (obj instanceof ElementText) {
                        ElementText textElement = (ElementText) obj;
                        // Only the text this out tag added becomes the field default. For example,
                        // with beg "ab" and output "abcd", the default is "cd" and the element is
                        // cut back to "ab".
                        if ((beg.length() > 0) && (textElement.getText().startsWith(beg))) {
                            ((TextFieldControl) this.activeElement).setDefaultText(textElement.getText().substring(beg.length()));
                            textElement.setText(textElement.getText().substring(0, beg.length()));
                        } else {
                            ((TextFieldControl) this.activeElement).setDefaultText(textElement.getText());
                            // the text went into the field, so remove it from the output
                            this.elementStack.topElements().pop();
                        }
                    } else {
                        DebugTrace.trace();
                    }
                    return elements;
                }

                if (tagOn.getAttribute("type").equals("BITMAP"))
                    return processBitmap(elements, (OutTag) tagOn);
                if (!tagOn.getAttribute("type").equals("TEMPLATE") && !isSelectType(tagOn.getAttribute("type")))
                    return processOut(elements, (OutTag) tagOn);

                DebugTrace.traceIf(!tagOn.getAttribute("type").equals("TEMPLATE"));
                EvsavoMacroState evsavoMacroState = macroState();
                InputDataContainer outStream = this.dataSourceStack.findNodeByName(tagOn.getDatasource()).getOutStream((OutTag) tagOn, this.dataSourceStack.getNodes(), evsavoMacroState);
                onBreakpointHit(evsavoMacroState);
                InputStream inputStream = outStream.getInputStream();
                String encoding = outStream.getEncoding();
                // Only whether hasData is null matters. It is non-null when the stream reports
                // bytes available without blocking.
                String hasData = ((inputStream != null) && (inputStream.available() != 0)) ? "fake" : null;
                // With no display attribute, an empty result gets "notEmpty" and a non-empty one
                // gets "".
                String display = tagOn.containsAttribute("display") ? tagOn.getAttribute("display") : (hasData == null ? "notEmpty" : "");
                // A null result means the content is included. Otherwise the elements are returned
                // without including the stream.
                if (processDisplay(display, hasData, elements, tagOn.getDatasource()) == null) {
                    recordTagOutput(tagOn, null);
                    // The tag's use-parent-format attribute overrides the shared static default.
                    boolean parentFormat = tagOn.containsAttribute("use-parent-format") ? tagOn.getAttribute("use-parent-format").equals("true") : ReportTagProcessor.useParentFormat;
                    return processRtfInclude(elements, null, inputStream, 2, null, encoding, parentFormat, tagOn.getDatasource());
                }
                return elements;
            }
        }

        // Any tag type not listed above is rejected with error 13.
        throw new TagException(13, "tag type: " + tagOn.getXmlType(), tagOn);
    }
}
