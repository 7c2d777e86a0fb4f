package net.evsavo.xmlreport;

import app.tag.DataSourceStack;
import app.tag.TagStack;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementStack;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlElementBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.StringUtil;
import net.evsavo.util.macro.MacroEvaluator;

import org.apache.log4j.Logger;

/**
 * Apply a set of DataSources to a report.
 */

public class DataSourceApplier implements TagVisitor {

    /**
     * Holds the data source nodes; tags name one through getDatasource, and the whole stack is
     * passed along for lookups and macros.
     */
    private DataSourceStack dataSourceStack;

    private ProcessReport processReport;
    private ElementStack elementStack;

    /**
     * The last element is the parent that addDataElement adds each data child to.
     */
    private ElementDeque elementQueue;

    private ElementMark selectMark = null;
    private ArrayList elementList = new ArrayList();

    private static Logger log;

    private Map metaMap;

    private RecorderDataSource recorder;

    private static Random random;

    private DocHeader docHeader;

    private Locale locale;

    private int bodyIndex = 0;

    UdtUpdate[] chartDrawings;

    /**
     * The current frame supplies the character properties used for colored and conditional text,
     * and receives the display text when a cell value replaces it.
     */
    private TagStack tagStack = new TagStack();

    /**
     * Resolves an out tag's value and formats it. If the enclosing cell is empty, it writes the
     * typed value and number format into that cell. It then appends the display text and returns
     * the cursor after whatever was added.
     */
    private ElementCursor processOut(ElementCursor cursor, final OutTag tag) throws DataSourceException, TagException {

        // false when the value was written to the cell and the display text is not added as text
        boolean useDisplay = true;

        Object text = null;
        String format = "";
        NumberFormatter.Display display = null; // what is displayed

        final boolean isExcelTemplate = docHeader.isExcelTemplate();
        // A value of -1 means there is no enclosing cell, and every cell branch below is skipped.
        final int cellParent = elementStack.findMergeIndex();

        if (tag.containsAttribute("format"))
            format = tag.getAttribute("format");
        // The format attribute wins. The pattern attribute is used only when format is absent or
        // empty.
        if (format == null || format.length() == 0)
            format = tag.containsAttribute("pattern") ? tag.getAttribute("pattern") : "";

        // In an Excel template cell with no format of its own, the cell's number format is used.
        // If the cell has none, TIME gets a 12-hour time pattern and anything else gets "General",
        // so format is not empty after this.
        if ((format == null || format.length() == 0) && isExcelTemplate && cellParent != -1) {
            final String cellFormat = docHeader.getWorkbook().findNumberFormat(elementStack.cellAt(cellParent).getProps().getNumFormat().getValue());
            if (cellFormat.length() > 0)
                format = cellFormat;
            else {
                if (tag.containsAttribute("type") && tag.getAttribute("type").equals("TIME"))
                    format = "hh:mm:ss a";
                else
                    format = "General";
            }
        }

        try {
            // With an empty node, text and display both stay null. Nothing is written to the data
            // file, and debug mode later prints the nonexistent node message.
            if (tag.getNode().length() > 0) {
                if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                    try {
                        final String eq = tag.getAttribute("equation");
                        text = MacroEvaluator.evaluate(currentMacroState(), eq, null, dataSourceStack.findNode(tag.getDatasource()), dataSourceStack.toArray()
                                , locale);
                    } catch (Exception e) {
                        log.warn("processOut", e);
                        Checks.verify();
                        text = dataSourceStack.findNode(tag.getDatasource()).getOut(tag, dataSourceStack.toArray(), locale, currentMacroState());
                    }
                } else {
                    text = dataSourceStack.findNode(tag.getDatasource()).getOut(tag, dataSourceStack.toArray(), locale, currentMacroState());
                }

                // The data element is written before unboxing and without any format, even when
                // the value is null.
                addDataElement(tag, tag.formatText(text, null, locale, false).getText());
                if (text != null) {
                    text = EvsavoWrapper.unbox(text);

                    String tagFormat = format;
                    // With a pattern attribute present, the named styles SHORT, MEDIUM, LONG and
                    // FULL reach formatText as null rather than as a format.
                    if (tag.containsAttribute("pattern"))
                        if (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL"))
                            tagFormat = null;
                    // Display is formatted with the unconverted format. The converted one below is
                    // what goes into the workbook and into the re-format at 148.
                    display = tag.formatText(text, tagFormat, locale, false);
                    if (log.isDebugEnabled())
                        log.debug("formatText(" + text + ", " + tagFormat + ", " + locale + ")");
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);

                    if (cellParent != -1) {
                        ElementCell cell = elementStack.cellAt(cellParent);
                        // A value is written only when the cell body is empty or is a single empty
                        // paragraph. Any other content falls to 213, which leaves the cell holding
                        // text only.
                        if (cell.getBody().size() <= 1 && (cell.getBody().size() != 1 || (cell.getBody().first() instanceof ElementPara && ((ElementPara) cell.getBody().first()).isEmpty()))) {
                            // Starts as the cell's current style. Cell properties are copied at
                            // 179 only if this ends up different.
                            int styleNum = cell.getProps().getNumFormat().getValue();
                            if (isExcelTemplate) {
                                // A new number format is registered only if the cell has none, the
                                // format is not empty, and it is not "General".
                                if (docHeader.getWorkbook().findNumberFormat(cell.getProps().getNumFormat().getValue()).length() == 0
                                        && format.length() > 0 && !format.equals("General"))
                                    styleNum = docHeader.getWorkbook().addNumberFormat(format);

                                // A null format, or one containing '@', keeps the cell type at 0
                                // and skips number parsing.
                                if (format == null || format.indexOf('@') != -1)
                                    cell.setCellType(0);
                                else {
                                    // A string that parses as a number in the report locale is
                                    // stored as a Number, and its display is re-formatted with the
                                    // converted format.
                                    if (text instanceof String) {
                                        Number number = StringUtil.parseNumber((String) text, locale);
                                        if (number != null) {
                                            // convert it to a number and format it again
                                            text = number;
                                            display = tag.formatText(text, format, locale, false);
                                        }
                                    }
                                }
                            } else {
                                // Outside Excel templates, any non-empty format is registered in
                                // the workbook.
                                if (format.length() > 0)
                                    styleNum = docHeader.getWorkbook().addNumberFormat(format);
                            }

                            final boolean hasType = (tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0);
                            // These defaults apply only when no format was found at all. CURRENCY
                            // registers a dollar format instead of using a fixed style number.
                            // Without a type, values that are neither Date nor Number keep the
                            // cell's existing style.
                            if (format.length() == 0) {
                                if (hasType) {
                                    if (tag.getAttribute("type").equals("NUMBER"))
                                        styleNum = 3;
                                    else if (tag.getAttribute("type").equals("CURRENCY"))
                                        styleNum = docHeader.getWorkbook().addNumberFormat("\"$\"#,##0.00");
                                    else if (tag.getAttribute("type").equals("PERCENT"))
                                        styleNum = 10;
                                    else if (tag.getAttribute("type").equals("BOTH"))
                                        styleNum = 22;
                                    else if (tag.getAttribute("type").equals("DATE"))
                                        styleNum = 14;
                                    else if (tag.getAttribute("type").equals("TIME"))
                                        styleNum = 21;
                                } else {
                                    if (text instanceof Date)
                                        styleNum = 14;
                                    else if (text instanceof Number)
                                        styleNum = 2;
                                }
                            }
                            // The copy lets the new style number go to a new props object instead
                            // of changing the one the cell had.
                            if (styleNum != cell.getProps().getNumFormat().getValue()) {
                                // dup only when needed
                                cell.setProps(new ElementCellProps(cell.getProps()));
                                cell.getProps().getNumFormat().setValue(styleNum);
                            }

                            // Cleared first so a result that is neither a Number nor a Date leaves
                            // no earlier value in the cell.
                            cell.setValue(null);
                            if (!(text instanceof Number) && !(text instanceof Date))
                                cell.setCellType(0);
                            else {
                                Checks.verify();
                                cell.setValue(text);
                                // A cell type of 2 is kept. Otherwise Number gives 1 and Date
                                // gives 6.
                                if (cell.getCellType() != 2)
                                    if (text instanceof Number)
                                        cell.setCellType(1);
                                    else
                                        cell.setCellType(6);

                                // In an Excel template, a typed cell shows its value, so the
                                // display text is not added again. In other documents display text
                                // is always added.
                                useDisplay = !(isExcelTemplate && cell.getCellType() != 0);
                                // if a type is set, a pattern or a text format also puts in the display version
                                if (!useDisplay)
                                    if (hasType) {
                                        if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                                            useDisplay = true;
                                        else
                                            useDisplay = !(format != null && format.length() != 0 && format.indexOf('@') == -1);
                                    }

                                // display is never null here, because it was set at 125 for every
                                // non-null text.
                                if (!useDisplay && !tag.containsAttribute("condition")) {
                                    // condition tags write their own text
                                    tagStack.currentFrame().setDisplay(display.getText());
                                }
                            }
                        } else {
                            cell.setValue(null);
                            cell.setCellType(0);
                        }
                    }

                }
            }
        } catch (DataSourceException e) {
            // The tag is attached only if none is set, so a tag recorded deeper in the call keeps
            // its place. The exception is then rethrown.
            if (e.getTag() == null)
                e.setProperties(tag);
            log.warn("processOut", e);
            throw e;
        }

        // The display attribute has first claim on the output. A non-null cursor means it wrote
        // something, and conditional formatting and plain text are both skipped.
        ElementCursor cur = applyDisplayAttribute(tag.getAttribute("display"), display == null ? null : display.getText(), cursor, tag.getDatasource());
        if (cur != null)
            return cur;

        // Conditional formatting writes its own text even when useDisplay is false, and gets ""
        // when nothing was formatted.
        if (tag.containsAttribute("condition"))
            return applyConditionalFormatting(cursor, tag, display == null ? "" : display.getText(), text);

        if (display == null && processReport.isDebugMode())
            return appendElement(cursor, new ElementText("Nonexistent node: " + tag.toText()), true);

        if (display != null && display.getText().length() != 0) {
            if (useDisplay) {
                // A color from the format is applied to a copy of the frame's character
                // properties, or to the defaults when there are none, and appended before the
                // text.
                if (display.getColor() != null) {
                    ElementChar tc = tagStack.currentFrame().getCharProps();
                    if (tc != null)
                        tc = new ElementChar(tc);
                    else {
                        tc = new ElementChar(tagStack.currentFrame().getDefaultCharProps());
                    }
                    tc.getForeColor().setValue(display.getColor());

                    appendElement(cursor, tc, false);
                }

                cursor = appendText(cursor, display.getText());
            }
        }
        return cursor;
    }

    /**
     * Add the text to the data file.
     *
     * @param tag  The tag creating this entry. Used to find tag properties to add.
     * @param text The content or null for no content.
     * @return The element that was added, or null when no data is written.
     * @throws net.evsavo.env.DataSourceException
     */
    private XmlElementBuilder addDataElement(final BaseTag tag, final String text) throws DataSourceException {
        // Returns null when the data mode is 0. Otherwise it adds one child under the last queued
        // element.
        String workTag;
        String newTag;
        XmlElementBuilder novel;
        if (processReport.getDataMode() == 0)
            return null;

        workTag = tag.getAttribute("nickname");
        // One pair of surrounding brackets is removed, so "[Total]" becomes "Total". A single "["
        // is left as is, and "[]" becomes empty, which then falls back to the tag node name.
        if (workTag.length() > 1 && workTag.charAt(0) == '[' && workTag.charAt(workTag.length() - 1) == ']')
            workTag = workTag.substring(1, workTag.length() - 1);
        newTag = StringUtil.cleanName(workTag);
        if (newTag == null || newTag.length() == 0)
            newTag = tag.tagNodeName();

        novel = ((XmlElementBuilder) elementQueue.peekLast()).addChild(newTag);
        // Bit 4 copies every tag attribute and takes precedence over bit 2, which adds only the
        // select node. Bit 1 adds the text independently of both.
        if ((processReport.getDataMode() & 4) != 0) {
            for (Object o : tag.getAttributes().entrySet()) {
                Map.Entry meta = (Map.Entry) o;
                novel.setAttribute((String) meta.getKey(), (String) meta.getValue());
            }
        } else if ((processReport.getDataMode() & 2) != 0) {
            Checks.verify();
            novel.setAttribute("select", tag.getNode());
        }

        if ((processReport.getDataMode() & 1) != 0) {
            if (text != null)
                novel.setText(text);
        }

        return novel;
    }

    /**
     * Scan the conditional formatting in the out tag, apply any formatting and add the text, which can be
     * different from the passed in text if a format is set by a condition.
     *
     * @param tag    The tag object
     * @param text   The formatted text (so far ie. prior to applying conditional). This can be the same (no format) or
     *               different (some format) from the data.
     * @param result The result from running the tag (before format).
     * @return The cursor after the added text.
     */
    private ElementCursor applyConditionalFormatting(ElementCursor cursor, final OutTag tag, String text, final Object result) {
        // "condition" holds conditions separated by ";;". Each is formula::changes::stop where the changes are
        // separated by "//" and each change is name!!value. A stop of "true" ends processing if the formula is true.

        try {
            // Applies each condition whose formula is true, in order. Later matches override
            // earlier changes, since all of them write into the same newProps.
            if (!tag.containsAttribute("condition"))
                return cursor;

            final String cond = tag.getAttribute("condition").trim();
            final String[] conds = StringSplitter.split(cond, ";;");
            if (conds.length == 0)
                return cursor;

            // The frame props are copied here so the conditions never change the originals.
            ElementChar newProps = new ElementChar(tagStack.currentFrame().getCharProps()); // so we don't mess original up
            ElementChar origProps = null;
            ElementCell cell = null;
            boolean didCellProps = false;
            // The cell is taken at the index countTables returns. Its props are duplicated before
            // any change.
            if (elementStack.hasTable())
                cell = elementStack.cellAt(elementStack.countTables());
            if (cell != null) {
                cell.dupProps();
                // If the cell body has several character elements, the last one supplies both the
                // working and the original properties.
                for (int j = 0; j < cell.getBody().size(); j++)
                    if (cell.getBody().get(j) instanceof ElementChar) {
                        newProps = new ElementChar((ElementChar) cell.getBody().get(j));
                        origProps = new ElementChar((ElementChar) cell.getBody().get(j));
                    }
            } else
                origProps = new ElementChar(tagStack.currentFrame().getCharProps());

            for (int i = 0; i < conds.length; i++) {
                final String[] parts = StringSplitter.split(conds[i].trim(), "::");
                // A condition that does not split into exactly three parts ends all processing
                // here, before any text is appended.
                if (parts.length != 3)
                    return cursor;
                final String expr = parts[0].trim(); // cond
                final String ref = parts[1].trim(); // formatting
                final String cont = parts[2].trim(); // stop after this one if true

                if (MacroEvaluator.evaluateBoolean(expr, null, dataSourceStack.findNode(tag.getDatasource()), dataSourceStack.toArray(), locale, currentMacroState())) {
                    final String[] changes = StringSplitter.split(ref.trim(), "//");
                    for (int j = 0; j < changes.length; j++) {
                        final String change = changes[j].trim();
                        if (change.startsWith("format!!")) {
                            // The format is applied to the raw result, not to the earlier text, so
                            // a later format change replaces an earlier one.
                            text = tag.formatText(result, change.substring("format".length() + "!!".length()), locale, false).getText();
                        } else if (change.startsWith("italic!!")) {
                            final String sVal = change.substring("italic".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getItalicByRegion(0).setValue(true);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getItalicByRegion(0).setValue(false);
                        } else if (change.startsWith("bold!!")) {
                            final String sVal = change.substring("bold".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getBoldByRegion(0).setValue(true);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getBoldByRegion(0).setValue(false);
                        } else if (change.startsWith("underline!!")) {
                            final String sVal = change.substring("underline".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getUnderline().getType().setValue(1);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getUnderline().getType().setValue(0);
                            else if (sVal.equalsIgnoreCase("double"))
                                newProps.getUnderline().getType().setValue(2);
                        } else if (change.startsWith("forecolor!!")) {
                            final String sVal = change.substring("forecolor".length() + "!!".length());
                            newProps.getForeColor().setValue(sVal);
                        } else if (change.startsWith("backcolor!!")) {
                            final String sVal = change.substring("backcolor".length() + "!!".length());
                            Checks.verify();
                            newProps.getBackColor().setValue(sVal);
                        } else if (change.startsWith("strikethrough!!")) {
                            final String sVal = change.substring("strikethrough".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getStrikeThrough().setValue(1);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getStrikeThrough().setValue(0);
                            else if (sVal.equalsIgnoreCase("double"))
                                newProps.getStrikeThrough().setValue(2);
                        } else if (change.startsWith("fontsize!!")) {
                            final double dSize = Double.parseDouble(change.substring("fontsize".length() + "!!".length()));

                            // Stored in half points and truncated, so 10.5 becomes 21 and 10.3
                            // becomes 20.
                            newProps.getFontSize().setValue((int) (dSize * 2)); // in 1/2 points
                        } else if (change.startsWith("fontname!!")) {
                            final String sName = change.substring("fontname".length() + "!!".length());

                            newProps.getFont().setAllFonts(sName);
                            // The font is also registered in the document header, alongside the
                            // character change.
                            docHeader.addFont(new FontAttributes(sName));
                        } else if (change.startsWith("cellcolor!!")) {
                            // Cell changes are ignored outside a table. didCellProps limits the
                            // props copy to one per call.
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                String sVal = change.substring("cellcolor".length() + "!!".length());
                                // A value starting with "=" is evaluated as a macro, and the
                                // result's string form is used.
                                if (sVal.startsWith("=")) {
                                    final Object obj = MacroEvaluator.evaluate(currentMacroState(), sVal, null, dataSourceStack.findNode(tag.getDatasource()), dataSourceStack.toArray(), locale);
                                    sVal = obj.toString();
                                }
                                cell.getProps().getBackground().getColorBackground().getRgbProperty().setValue(sVal);
                                // A '#' is prepended, so a value given as FF0000 becomes #FF0000.
                                cell.getProps().getBackground().getColorBackground().getRgbColor().setValue(new RgbColor("#" + sVal));
                                cell.getProps().getBackground().setBackPattern(0);
                            }
                        } else if (change.toLowerCase().startsWith("border!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("border".length() + "!!".length());
                                // An unrecognised style gives -1, which is written to the border
                                // unchanged.
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getTop().setType(borderStyle);
                                cell.getProps().getBorder().getBottom().setType(borderStyle);
                                cell.getProps().getBorder().getLeft().setType(borderStyle);
                                cell.getProps().getBorder().getRight().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("topborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("topborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getTop().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("bottomborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("bottomborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getBottom().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("leftborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("leftborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getLeft().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("rightborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("rightborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getRight().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("bordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("bordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getTop().getColor().setValue(sVal);
                                cell.getProps().getBorder().getBottom().getColor().setValue(sVal);
                                cell.getProps().getBorder().getLeft().getColor().setValue(sVal);
                                cell.getProps().getBorder().getRight().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("topbordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("topbordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getTop().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("bottombordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("bottombordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getBottom().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("leftbordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("leftbordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getLeft().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("rightbordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("rightbordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getRight().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("alignment!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("alignment".length() + "!!".length());
                                // Only the first character is used. An empty value throws, and the
                                // catch at 566 then appends the plain text.
                                cell.getProps().getAlignment().setValue(sVal.toCharArray()[0]);
                            }
                        } else if (change.toLowerCase().startsWith("vertalignment!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("vertalignment".length() + "!!".length());
                                cell.getProps().getVerticalAlignment().setValue(sVal.toCharArray()[0]);
                            }
                        }
                    }
                    if (cont.equalsIgnoreCase("true"))
                        break;
                }
            }

            // add the changed properties, then the text, then restore the original properties
            if (!newProps.equals(origProps))
                cursor = appendElement(cursor, newProps, true);
            cursor = appendText(cursor, text);
            if (origProps != null)
                cursor = appendElement(cursor, origProps, true);
            return cursor;
        } catch (Exception ex) {
            log.warn("applyConditionalFormatting", ex);
            return appendText(cursor, text);
        }
    }

    /**
     * Matching is case-insensitive. "nil" and "none" both give 12, and an unknown name gives -1.
     */
    private int borderStyleCode(final String sVal) {
        int borderStyle;
        if (sVal.equalsIgnoreCase("nil") || sVal.equalsIgnoreCase("none"))
            borderStyle = 12;
        else if (sVal.equalsIgnoreCase("none"))
            borderStyle = 0;
        else if (sVal.equalsIgnoreCase("single"))
            borderStyle = 1;
        else if (sVal.equalsIgnoreCase("thick"))
            borderStyle = 2;
        else if (sVal.equalsIgnoreCase("double"))
            borderStyle = 4;
        else if (sVal.equalsIgnoreCase("thin"))
            borderStyle = 5;
        else if (sVal.equalsIgnoreCase("inset"))
            borderStyle = 6;
        else if (sVal.equalsIgnoreCase("outset"))
            borderStyle = 7;
        else if (sVal.equalsIgnoreCase("triple"))
            borderStyle = 8;
        else if (sVal.equalsIgnoreCase("dot"))
            borderStyle = 9;
        else if (sVal.equalsIgnoreCase("small_dash"))
            borderStyle = 10;
        else if (sVal.equalsIgnoreCase("dash"))
            borderStyle = 11;
        else
            borderStyle = -1;
        return borderStyle;
    }

    /**
     * Registers the query with its data source node and records a data element with no text. The
     * cursor is returned unchanged, and data source errors are logged and rethrown.
     */
    private ElementCursor processQuery(final ElementCursor cursor, final QueryTag tag) throws DataSourceException, TagException {
        try {
            dataSourceStack.findNode(tag.getDatasource()).addQuery(tag, dataSourceStack.toArray());
            checkCursor(cursor);
            addDataElement(tag, null);
            return cursor;
        } catch (DataSourceException e) {
            log.warn("processQuery", e);
            throw e;
        }
    }

}
