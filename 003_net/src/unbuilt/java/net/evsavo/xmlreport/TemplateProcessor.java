/*
 * Resolves the value behind each out tag of a report template, formats it, and writes it into the
 * document being built. In spreadsheet cells it also stores the value as typed cell data with a
 * number format. processOut drives the work. It fetches the value through the data source stack,
 * either from a macro equation or from the node's own getOut. When a data mode is set it hands the
 * plain text to writeDataNode, which adds a child to the last element of elementStack. It then
 * sends the text to the display handler or applyConditionalFormatting, or emits it directly. Every
 * step reads and changes shared state: the tag stack's current paragraph and character formats,
 * the element stack walker's view of the enclosing table cell, and the document header's workbook
 * format table.
 */
package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.TagStack;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.TextUtil;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.xml.XmlElementWriter;

import org.apache.log4j.Logger;

/**
 * Handles out tags for one report run. Every method here works on the same tag scope, element
 * walker and data source stack, so calls for one document must stay on one instance.
 */
public class TemplateProcessor implements ElementHandler {
    /**
     * Named data nodes that out tags and macro conditions read from; each lookup goes through the
     * tag's datasource name.
     */
    private DataSourceStack dataSourceStack;
    /**
     * Supplies the data mode bit flags and the debug flag that decide whether XML data nodes are
     * written and whether missing values are reported in the output.
     */
    private ProcessReport processReport;
    /**
     * Locale used for every formatText call, for macro evaluation and for parsing numeric strings
     * found in template cells.
     */
    private Locale locale;
    /**
     * Says whether the output is a spreadsheet template, and holds the workbook number format
     * table and the font list that conditional formats add to.
     */
    private DocHeader docHeader;
    /**
     * Tracks the elements open at the current output point; previousTableIndex gives -1 outside a
     * table cell, and cellAt turns the index into the cell.
     */
    private ElementStackWalker elementStackWalker;
    private int count = 0;
    private static Logger logger;
    private static Random random;
    private ElementMarkEnd markEnd;
    /** Stack of data mode xml elements being written. */
    private LinkedList elementStack;
    private static int instanceCounter;
    private int instanceId = TemplateProcessor.instanceCounter;
    /**
     * The current scope holds the paragraph and character formats that emitted text inherits, and
     * receives the cell text when a value is stored as typed data.
     */
    private TagStack tagStack = new TagStack();

    /**
     * Macro state for a tag - the event handler plus the tag's xml type and attributes.
     */
    public static class EvsavoMacroState implements IMacroState {
        /** Event handler for macro evaluation. */
        private EvsavoEventHandler eventHandler;
        /** Tag xml type. */
        private int xmlType;
        /** Attributes in the tag. */
        private Map attributes;

        /**
         * Create state from tag.
         *
         * @param tag tag to read from (may be null).
         * @param eventHandler owning event handler.
         */
        public EvsavoMacroState(final BaseTag tag, final EvsavoEventHandler eventHandler) {
            // With a null tag the xml type keeps its default of 0 and the attributes stay an empty
            // map, so macro code never gets a null map from this state.
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                // The tag's own map replaces the empty one, so getAttributes returns whatever map
                // the tag hands out.
                this.attributes = tag.getAttributes();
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

    /** Output an out tag to the document. */
    private DocumentElementIterator processOut(DocumentElementIterator element, final OutTag outTag)
            throws DataSourceException, TagException, TinyException {
        // Starts true and turns false only when a number or date has been stored as typed data in
        // a template cell; in that case the text goes to the scope instead of being emitted as a
        // text run.
        boolean useText = true;
        NumberFormatter.Display text = null;
        Object obj = null;
        boolean isTemplate = docHeader.isExcelTemplate();
        // Index of the enclosing table cell, or -1 when the tag is not inside a table; all of the
        // cell typing below depends on it.
        int r = elementStackWalker.previousTableIndex();

        // find the format: format attribute, else pattern attribute, else the cell's format in a template
        String format = outTag.containsAttribute("format") ? outTag.getAttribute("format") : "";
        if ((format == null) || (format.length() == 0)) {
            format = outTag.containsAttribute("pattern") ? outTag.getAttribute("pattern") : "";
        }
        // Only template output falls back to the cell's own format. For example, a cell whose
        // format index has no entry in the workbook, on a tag with type TIME, gets "hh:mm:ss a";
        // any other type gets "General".
        if (((format == null) || (format.length() == 0)) && isTemplate && (r != -1)) {
            String cellFormat = docHeader.getWorkbook().findNumberFormat(
                    elementStackWalker.cellAt(r).getProps().getNumFormat().getValue());
            // if we could not find it, use format as designated by var type
            if (cellFormat.length() > 0)
                format = cellFormat;
            else if (outTag.containsAttribute("type") && outTag.getAttribute("type").equals("TIME"))
                format = "hh:mm:ss a";
            else
                format = "General";
        }

        try {
            // The value is only looked up when the tag names a node. With an empty node, obj stays
            // null, text stays null, and only the display or debug branches below can produce
            // output.
            if (((OutTag) outTag).getNode().length() > 0) {
                EvsavoMacroState state = createMacroState();
                // The equation attribute takes precedence over reading the node. Any exception
                // from the evaluator is logged and the node's getOut is used instead, so a bad
                // equation still yields the plain node value.
                if ((outTag.getAttribute("equation") != null) && (outTag.getAttribute("equation").length() > 0)) {
                    try {
                        obj = MacroEvaluator.evaluate(state, outTag.getAttribute("equation"), null,
                                dataSourceStack.findNodeByName(((OutTag) outTag).getDatasource()),
                                dataSourceStack.getNodes(), locale);
                    } catch (Exception ex) {
                        // fall back to reading the node directly
                        logger.warn("processOut", ex);
                        DebugTrace.trace();
                        obj = dataSourceStack.findNodeByName(((OutTag) outTag).getDatasource()).
                                getOut(((OutTag) outTag), dataSourceStack.getNodes(), locale, state);
                    }
                } else {
                    obj = dataSourceStack.findNodeByName(((OutTag) outTag).getDatasource()).
                            getOut(((OutTag) outTag), dataSourceStack.getNodes(), locale, state);
                }
                // Called once after whichever lookup ran, using the same macro state, so
                // breakpoints hit during either path are reported.
                reportBreakpoints(state);

                // if data mode set, write the node data
                if (processReport.getDataMode() != 0) {
                    writeDataNode(outTag, outTag.formatText(obj, null, locale, false, false).getText());
                }

            }
            if (obj != null) {
                obj = EvsavoWrapper.unbox(obj);

                // The named styles SHORT, MEDIUM, LONG and FULL are not passed to formatText as a
                // literal pattern when they came with a pattern attribute; formatx becomes null
                // for that call. The original format string is still used for the cell below.
                String formatx = format;
                if (outTag.containsAttribute("pattern") &&
                        ((format.equals("SHORT")) || (format.equals("MEDIUM")) || (format.equals("LONG")) || (format.equals("FULL"))))
                    formatx = null;
                // The text is formatted with the format before conversion; only the cell number
                // format registered below uses the converted string.
                text = outTag.formatText(obj, formatx, locale, false, false);
                if (logger.isDebugEnabled())
                    logger.debug("formatText(" + obj + ", " + formatx + ", " + locale + ")");
                if (format.length() > 0)
                    format = OutTag.convertFormat(format);

                // if in a cell, we need to handle cell contents - set as data if possible
                if (r != -1) {
                    ElementCell cell = elementStackWalker.cellAt(r);
                    if (!cell.isEmpty()) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    } else {
                        // Starts from the cell's current format index, so the props are replaced
                        // below only when some rule picks a different index.
                        int numFormat = cell.getProps().getNumFormat().getValue();
                        if (isTemplate) {
                            // In a template, a new workbook format is added only when the cell's
                            // current index has no known format and the tag gives a specific
                            // format other than "General".
                            if ((docHeader.getWorkbook().findNumberFormat(cell.getProps().getNumFormat().getValue()).length() == 0) &&
                                    (format.length() > 0) && (!format.equals("General")))
                                numFormat = docHeader.getWorkbook().addNumberFormat(format);
                            // A format containing '@' forces the cell type to 0, and string values
                            // are then left unparsed.
                            boolean isText = ((format == null) || (format.indexOf('@') != -1));
                            if (isText)
                                cell.setCellType(0);
                            else if (obj instanceof String) {
                                String strx = (String) obj;
                                Number numx = TextUtil.parseNumber(strx, locale);
                                if (numx != null) {
                                    obj = numx;
                                    text = outTag.formatText(obj, format, locale, false, false);
                                }
                            }
                        } else {
                            // Outside a template, any non-empty format is registered in the
                            // workbook and its index is used as it stands.
                            if (format.length() > 0)
                                numFormat = docHeader.getWorkbook().addNumberFormat(format);
                        }
                        boolean varHasTypeSet = ((outTag.getAttribute("type") != null) && (outTag.getAttribute("type").length() > 0));
                        // These defaults apply only when no format was found. The type attribute
                        // picks a fixed index, and CURRENCY registers its own dollar format.
                        // Without a type, a Date gets index 14 and a Number index 2; strings keep
                        // the cell's index.
                        if (format.length() == 0) {
                            if (varHasTypeSet) {
                                if (outTag.getAttribute("type").equals("NUMBER"))
                                    numFormat = 3;
                                else if (outTag.getAttribute("type").equals("CURRENCY"))
                                    numFormat = docHeader.getWorkbook().addNumberFormat("\"$\"#,##0.00");
                                else if (outTag.getAttribute("type").equals("PERCENT"))
                                    numFormat = 10;
                                else if (outTag.getAttribute("type").equals("BOTH"))
                                    numFormat = 22;
                                else if (outTag.getAttribute("type").equals("DATE"))
                                    numFormat = 14;
                                else if (outTag.getAttribute("type").equals("TIME"))
                                    numFormat = 21;
                            } else if (obj instanceof Date)
                                numFormat = 14;
                            else if (obj instanceof Number)
                                numFormat = 2;
                        }
                        // The cell gets a new ElementCellProps built from its current props before
                        // the index is set, and this happens only when the index actually changes.
                        if (numFormat != cell.getProps().getNumFormat().getValue()) {
                            cell.setProps(new ElementCellProps(cell.getProps()));
                            cell.getProps().getNumFormat().setValue(numFormat);
                        }
                        // The value is cleared first, so only a Number or Date ends up stored; any
                        // other value leaves the cell with no value and type 0.
                        cell.setValue(null);
                        if ((obj instanceof Number) || (obj instanceof Date)) {
                            cell.setValue(obj);
                            // A cell already of type 2 keeps that type. Otherwise numbers get type
                            // 1 and dates type 6.
                            if (cell.getCellType() != 2) {
                                if (obj instanceof Number)
                                    cell.setCellType(1);
                                else
                                    cell.setCellType(6);
                            }
                            // Worked case: a template cell, a Number, and no type attribute give
                            // cell type 1 and useText false, so the text goes to the scope.
                            // Outside a template, useText always stays true.
                            useText = !(isTemplate && (cell.getCellType() != 0));
                            // When the tag has a type, a pattern attribute brings back text
                            // output. Otherwise text output returns unless the format is non-empty
                            // and contains no '@'.
                            if (!useText && varHasTypeSet) {
                                if ((outTag.getAttribute("pattern") != null) && (outTag.getAttribute("pattern").length() > 0))
                                    useText = true;
                                else
                                    useText = !((format != null) && (format.length() != 0) && (format.indexOf('@') == -1));
                            }
                            // Tags with a condition are skipped here because
                            // applyConditionalFormatting emits their text itself further down.
                            if (!useText && !outTag.containsAttribute("condition")) {
                                tagStack.currentScope().setText(text.getText());
                            }
                        } else {
                            cell.setCellType(0);
                        }
                    }
                }
            }
        } catch (DataSourceException ex) {
            // Attaches this tag to the exception only if no tag is set yet, so the innermost tag
            // reported by a nested failure is kept; the exception is then logged and rethrown.
            if (ex.getTag() == null) {
                ex.setProperties(outTag);
            }
            logger.warn("processOut", ex);
            throw ex;
        }

        ElementPara para = tagStack.currentScope().getPara();
        ElementChar chr = tagStack.currentScope().getChar();
        ElementPara tempPara = null;
        ElementChar tempChr = null;
        // With no open start element there is nowhere for text to go. A copy of the scope's
        // paragraph and character is added to the walker and made current, and it is closed after
        // output.
        if (elementStackWalker.topStartElement() == null) {
            tempPara = para.duplicate(0, 0);
            tempChr = chr.duplicate(3, 0);
            elementStackWalker.add(tempPara);
            elementStackWalker.add(tempChr);
            tagStack.currentScope().setPara(tempPara);
            tagStack.currentScope().setChar(tempChr);
        }
        // The display handler gets the first chance to produce output. A non-null result replaces
        // the element iterator, and none of the other output branches run.
        DocumentElementIterator avail = processDisplay(outTag.getAttribute("display"), ((text == null) ? null : text.getText()),
                element, ((OutTag) outTag).getDatasource());

        // Only the first matching branch runs: display result, conditional formatting, debug
        // notice for a missing value, then plain text. Plain text also needs useText and a
        // non-empty string.
        if (avail != null)
            element = avail;
        else if (outTag.containsAttribute("condition"))
            element = applyConditionalFormatting(element, (OutTag) outTag,
                    ((text == null ? "" : text.getText())), obj);
        else if (text == null && processReport.isDebugMode())
            element = emitElement(element, new ElementText("Nonexistent node: " + outTag.toText()), true);
        else if (useText && (text != null) && (text.getText().length() > 0)) {
            // A formatted colour is applied through a copy of the current character format, or one
            // built from the paragraph when there is none. The copy is emitted ahead of the text
            // so the colour covers it.
            if (text.getColor() != null) {
                // only put char on stack if we do not handle case from conditional formatting above
                ElementChar ec = tagStack.currentScope().getChar();
                ElementChar oc = (ec != null) ? new ElementChar(ec) : new ElementChar(tagStack.currentScope().getPara());

                ElementChar color = oc;
                color.getForeColor().setValue(text.getColor());
                emitElement(element, color, false);
            }
            element = emitText(element, text.getText());
        }

        // The temporary paragraph stays as the scope's current one and is closed with a matching
        // paragraph end, so the walker's nesting is balanced again.
        if (tempPara != null) {
            tagStack.currentScope().setPara(tempPara);
            tagStack.currentScope().setChar(tempChr);
            elementStackWalker.enter(new ElementParaEnd(tempPara));
        }

        return element;
    }

    /**
     * Write data node in data mode.
     *
     * @param tag specifying tag.
     * @param value value to set as node value (may be null).
     * @return new element or null (if not in data mode).
     * @throws DataSourceException if reading the tag throws.
     * @throws TinyException if TinyTree throws.
     */
    private XmlElementWriter writeDataNode(final BaseTag tag, final String value)
            throws DataSourceException, TinyException {
        // nothing to write if not in data mode
        if (processReport.getDataMode() == 0)
            return null;

        // Square brackets around the nickname are stripped before it is made a valid XML name, so
        // "[Total]" becomes "Total". A single "[" is kept because the length must exceed 1.
        String xmlName = tag.getAttribute("nickname");
        if ((xmlName.length() > 1) && (xmlName.charAt(0) == '[') && (xmlName.charAt(xmlName.length() - 1) == ']'))
            xmlName = xmlName.substring(1, xmlName.length() - 1);
        xmlName = TextUtil.toXmlName(xmlName);
        // A nickname that yields no usable XML name falls back to the tag's node name, so every
        // written node has a non-empty name.
        if ((xmlName == null) || (xmlName.length() == 0))
            xmlName = tag.tagNodeName();
        XmlElementWriter el = ((XmlElementWriter) elementStack.getLast()).addChild(xmlName);
        // Bit 4 copies every tag attribute and takes priority over bit 2, which writes only the
        // node path as "select". With mode 6 only the attributes are written.
        if ((processReport.getDataMode() & 4) != 0) {
            for (Map.Entry entry : (Set<Map.Entry>) tag.getAttributes().entrySet()) {
                el.setAttribute((String) entry.getKey(), (String) entry.getValue());
            }
        } else if ((processReport.getDataMode() & 2) != 0) {
            // node paths are output as a single attribute
            DebugTrace.trace();
            el.setAttribute("select", tag.getNode());
        }
        // Bit 1 adds the text whatever the other bits are. Mode 5 therefore gives all attributes
        // plus the text, while mode 4 gives the attributes alone.
        if (((processReport.getDataMode() & 1) != 0) && (value != null))
            el.setText2(value);
        return el;
    }

    /**
     * Format an out tag according to its condition attribute.
     * Change element if necessary and return modified version.
     *
     * @param element   element list which we wish to modify.
     * @param outTag    the out tag.
     * @param origValue formatted value of the out.
     * @param value     the object being output.
     * @return the element list after output.
     */
    private DocumentElementIterator applyConditionalFormatting(DocumentElementIterator element, final OutTag outTag,
                                                                       String origValue, final Object value) {
        // The condition attribute is a list of entries split on ";;". Each entry has the form
        // condition::formats::stop, and its formats are split on "//" into name!!value pairs, for
        // example bold!!yes//fontsize!!10.5.
        try {
            // If we have no condition, break out
            if (!outTag.containsAttribute("condition"))
                return element;
            // split into the conditions
            String[] outs = TokenSplitter.split(outTag.getAttribute("condition").trim(), ";;");
            if (outs.length == 0)
                return element;

            // Working copy of the character format that matching formats change; it is emitted
            // before the text only if it ends up differing from tempChr2.
            ElementChar chr = new ElementChar(tagStack.currentScope().getChar());
            // Character format emitted after the text so that later output returns to the previous
            // look. It stays null when a table cell holds no character element.
            ElementChar tempChr2 = null;
            ElementCell tableCell = null;
            boolean propsCopied = false;
            // we need to save the stuff on the stack
            if (elementStackWalker.hasTable()) {
                // Inside a table, the first character element in the cell body becomes the
                // baseline for both chr and tempChr2. This replaces the scope's character, so the
                // formats build on what the cell already uses.
                tableCell = elementStackWalker.cellAt(elementStackWalker.previousTableIndex());
            }
            if (tableCell != null) {
                tableCell.dupProps();

                for (DocumentElementIterator ee = new DocumentElementIterator(tableCell.getBody()); ee.hasNext(); ) {
                    Element el = ee.next();
                    if (el instanceof ElementChar) {
                        chr = (ElementChar) el.duplicate(3, 0);
                        tempChr2 = (ElementChar) el.duplicate(3, 0);
                        break;
                    }
                }
            } else {
                tempChr2 = new ElementChar(tagStack.currentScope().getChar());
            }

            // Entries are checked in order, and each matching entry layers its formats onto the
            // same chr and cell props. Later matches therefore override earlier ones for the same
            // setting.
            for (int i = 0; i < outs.length; i++) {
                // condition::formats::stop
                String[] outs2 = TokenSplitter.split(outs[i].trim(), "::");
                // An entry without exactly three parts ends the method at once. Nothing is
                // emitted, not even the value, and changes made by earlier matches are dropped.
                if (outs2.length != 3) {
                    // a condition must have three parts separated by ::
                    return element;
                }
                String tempCon = outs2[0].trim();
                String tempForm = outs2[1].trim();
                String tempBreak = outs2[2].trim();

                // Each condition gets a fresh macro state, and its breakpoints are reported right
                // after that condition is evaluated.
                EvsavoMacroState state = createMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(tempCon, null,
                        dataSourceStack.findNodeByName(((OutTag) outTag).getDatasource()),
                        dataSourceStack.getNodes(), locale, state);
                reportBreakpoints(state);

                if (result) {
                    // split again based on double slash
                    String[] rests = TokenSplitter.split(tempForm.trim(), "//");
                    // each is name!!value
                    for (int j = 0; j < rests.length; j++) {
                        String rest = rests[j].trim();
                        if (rest.startsWith("format!!")) {
                            // A format!! pair reformats the original object rather than the
                            // current text, so the last matching format!! decides the shown text.
                            origValue = outTag.formatText(value, rest.substring("format".length() + "!!".length()), locale, false, false).getText();
                        } else if (rest.startsWith("italic!!")) {
                            String temp = rest.substring("italic".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                // Only "yes" and "no" are acted on, and only for region 0; any
                                // other value leaves italics, and in the same way bold, unchanged.
                                chr.getItalicByRegion(0).setValue(true);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getItalicByRegion(0).setValue(false);
                            }
                        } else if (rest.startsWith("bold!!")) {
                            String temp = rest.substring("bold".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                chr.getBoldByRegion(0).setValue(true);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getBoldByRegion(0).setValue(false);
                            }
                        } else if (rest.startsWith("underline!!")) {
                            String temp = rest.substring("underline".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                // The underline type is set from yes, no or double, and
                                // setValFromType then derives the stored value from whatever type
                                // is current. An unknown word therefore just re-derives it from
                                // the existing type.
                                chr.getUnderline().getType().setValue(1);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getUnderline().getType().setValue(0);
                            } else if (temp.equalsIgnoreCase("double")) {
                                chr.getUnderline().getType().setValue(2);
                            }
                            chr.getUnderline().setValFromType();
                        } else if (rest.startsWith("forecolor!!")) {
                            String temp = rest.substring("forecolor".length() + "!!".length());
                            chr.getForeColor().setValue(temp);
                        } else if (rest.startsWith("backcolor!!")) {
                            String temp = rest.substring("backcolor".length() + "!!".length());
                            chr.getBackColor().setValue(temp);
                        } else if (rest.startsWith("strikethrough!!")) {
                            String temp = rest.substring("strikethrough".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                chr.getStrikeThrough().setValue(1);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getStrikeThrough().setValue(0);
                            } else if (temp.equalsIgnoreCase("double")) {
                                chr.getStrikeThrough().setValue(2);
                            }
                        } else if (rest.startsWith("fontsize!!")) {
                            String temp = rest.substring("fontsize".length() + "!!".length());
                            // Sizes are stored as twice the given value: fontsize!!10.5 stores 21.
                            // A non-numeric value throws, and the catch below then emits the plain
                            // text.
                            double size = Double.parseDouble(temp);
                            chr.getFontSize().setValue((int) (2 * size));
                        } else if (rest.startsWith("fontname!!")) {
                            String temp = rest.substring("fontname".length() + "!!".length());
                            chr.getFont().setAllFonts(temp);
                            // The named font is also registered in the document header so the
                            // output declares it.
                            docHeader.addFont(new FontAttributes(temp));
                        } else if (rest.startsWith("cellcolor!!")) {
                            // Cell settings apply only inside a table; elsewhere they are ignored.
                            // propsCopied makes the cell get one fresh props object per call,
                            // however many cell settings match.
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("cellcolor".length() + "!!".length());
                                // A value starting with "=" is evaluated as a macro against the
                                // tag's datasource, and the result's string form is the colour.
                                // The same colour is used for both pattern and background, with
                                // pattern 0 and shading 10000.
                                if (temp.startsWith("=")) {
                                    EvsavoMacroState state1 = createMacroState();
                                    temp = MacroEvaluator.evaluate(state1, temp, null,
                                            dataSourceStack.findNodeByName(((OutTag) outTag).getDatasource()),
                                            dataSourceStack.getNodes(), locale).toString();
                                    reportBreakpoints(state1);
                                }
                                tableCell.getProps().getBackground().getColorPattern().setValue(temp);
                                tableCell.getProps().getBackground().getColorBackground().setValue(temp);
                                tableCell.getProps().getBackground().setBackPattern(0);
                                tableCell.getProps().getBackground().setShadingPercent(10000);
                                tableCell.getProps().getBackground().setValFromType();
                            }
                        } else if (rest.toLowerCase().startsWith("border!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("border".length() + "!!".length());
                                // Unknown border words become -1 and are still passed to every
                                // side.
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getTop().setConditional(type);
                                tableCell.getProps().getBorder().getBottom().setConditional(type);
                                tableCell.getProps().getBorder().getLeft().setConditional(type);
                                tableCell.getProps().getBorder().getRight().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("topborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("topborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getTop().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("bottomborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("bottomborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getBottom().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("leftborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("leftborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getLeft().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("rightborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("rightborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getRight().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("bordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("bordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getTop().getColor().setValue(temp);
                                tableCell.getProps().getBorder().getBottom().getColor().setValue(temp);
                                tableCell.getProps().getBorder().getLeft().getColor().setValue(temp);
                                tableCell.getProps().getBorder().getRight().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("topbordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("topbordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getTop().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("bottombordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("bottombordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getBottom().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("leftbordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("leftbordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getLeft().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("rightbordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("rightbordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getRight().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("alignment!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("alignment".length() + "!!".length());
                                // Only the first character of the value is used, so
                                // alignment!!center and alignment!!c set the same value.
                                tableCell.getProps().getAlignment().setValue(temp.toCharArray()[0]);
                            }
                        } else if (rest.toLowerCase().startsWith("vertalignment!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("vertalignment".length() + "!!".length());
                                tableCell.getProps().getVerticalAlignment().setValue(temp.toCharArray()[0]);
                            }
                        }
                    }
                    // A stop part of "true", in any case, ends the loop after this match. Any
                    // other word lets later entries be checked and layered on top.
                    if (tempBreak.equalsIgnoreCase("true")) {
                        break;
                    }
                } // if evaluated true
            } // outs

            // Equal formats are not emitted twice. When tempChr2 is null, chr never equals it, so
            // chr is emitted and nothing is emitted after the text to undo it.
            if (!chr.equals(tempChr2)) {
                element = emitElement(element, chr, true);
            }
            element = emitText(element, origValue);
            if (tempChr2 != null) {
                element = emitElement(element, tempChr2, true);
            }
            return element;
        } catch (Exception e) {
            logger.warn("applyConditionalFormatting", e);
            // if any exception pops out just return the regular value
            return emitText(element, origValue);
        }
    }

    /**
     * Given a border name return the border type value.
     *
     * @param temp border name.
     * @return border type, or -1 if not recognized.
     */
    private int parseBorderType(String temp) {
        // Matching ignores case, so "DOUBLE" gives 4. Both "nil" and "none" give 12, and any
        // unlisted word gives -1.
        if (temp.equalsIgnoreCase("nil") || temp.equalsIgnoreCase("none"))
            return 12;
        else if (temp.equalsIgnoreCase("none"))
            return 0;
        else if (temp.equalsIgnoreCase("single"))
            return 1;
        else if (temp.equalsIgnoreCase("thick"))
            return 2;
        else if (temp.equalsIgnoreCase("double"))
            return 4;
        else if (temp.equalsIgnoreCase("thin"))
            return 5;
        else if (temp.equalsIgnoreCase("inset"))
            return 6;
        else if (temp.equalsIgnoreCase("outset"))
            return 7;
        else if (temp.equalsIgnoreCase("triple"))
            return 8;
        else if (temp.equalsIgnoreCase("dot"))
            return 9;
        else if (temp.equalsIgnoreCase("small_dash"))
            return 10;
        else if (temp.equalsIgnoreCase("dash"))
            return 11;
        else
            return -1;
    }


}
