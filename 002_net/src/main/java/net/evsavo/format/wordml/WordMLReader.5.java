package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.ContentType;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.FontNames;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.SectionSize;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.env.Check;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeDocument;
import net.evsavo.util.AssertException;

/**
 * Reads a WordML document.
 */
public class WordMLReader implements OfficeDocument {

    private static int assertControls;

    /**
     * The control maps for the elements nested in a given element.
     */
    private static Map appendControls;
    private static Map assignControls;
    private static Map clearControls;
    private static Map equalsControls;
    private static Map getPropsControls;
    private static Map getStyleControls;
    private static Map getValueControls;
    private static Map isSetControls;
    private static Map lengthControls;
    private static Map parseIntControls;

    /**
     * The handlers replace the active map through setControls to choose which handlers apply to
     * the nested elements.
     */
    private Map controlMap;

    private PptxAttrProperty attrProperty;

    private SectionSize sectionSize;
    /**
     * The section being created.
     */
    private ElementSection section;

    private int count;

    public ArrayList items;

    private FontNames currentStyle;

    private ContentType contentType;

    private int currentIndex = -1;

    private boolean flagged;

    private String currentText;

    private ByteArrayOutputStream buffer;

    private List pendingItems = new ArrayList();

    private boolean done;

    protected ArrayList children;

    /**
     * Marker attached to each cell through its break location and read when the row ends.
     */
    private static class CellBordersSet {
        private boolean flagged;
        private boolean bottomSet;

        public void markLeft() {
            flagged = true;
        }

        public void markRight() {
            bottomSet = true;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public boolean isBottomSet() {
            return bottomSet;
        }
    }

    /**
     * The base handler does nothing. Subclasses override the start form, the end form, or both, to
     * act on an element.
     */
    private static class WordMLControl {
        void apply(WordMLReader op, String tag, String attribs) throws WordMLException {
        }

        /**
         * Process the end element just processed.
         *
         * @param op  the reader.
         * @param tag the element tag just processed.
         */
        void apply(WordMLReader op, String tag) throws TinyException, WordMLException {
        }

        /**
         * Process the start element just processed.
         *
         * @param op      the reader.
         * @param tag     the element tag just processed.
         * @param attribs the attributes for this element.
         */
        void apply(WordMLReader op, String tag, XmlAttributes attribs) throws WordMLException {
        }
    }

    /**
     * Section properties.
     */
    private static class sectPrControl extends WordMLControl {
        public void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // The top of the mark stack tells nested handlers what context they are in. It is
            // popped in the end handler.
            op.pos.markStack.addFirst(op.section);
            // Reset so the column values of a previous section do not carry into this one.
            op.columnCount = 0;
            op.columnSpacing = 0;
            op.setControls(op.parseIntControls);
        }

        void apply(WordMLReader op, String tag) {
            if (!op.section.isColumns() && op.columnCount > 1) {
                // Columns are derived only when the section has none yet and more than one was
                // declared. Each gets an equal share of the text width after the gaps, truncated
                // by integer division. For example, paper 12240, margins 1440 and 1440, two
                // columns with spacing 720: (12240 - 2880 - 720) / 2 = 4320 each.
                int wid = (op.section.getPaperWidth().getValue()
                        - op.section.getMarginLeft().getValue() - op.section.getMarginRight().getValue()
                        - (op.columnCount - 1) * op.columnSpacing) / op.columnCount;
                for (int ii = 0; ii < op.columnCount; ii++)
                    op.section.addColumn(wid, op.columnSpacing);
            }
            // Set once the properties of a section have been fully read.
            op.flagged = true;
            op.pos.markStack.removeFirst();
        }
    }

    /**
     * Set the text direction on a cell.
     */
    private static class textDirection extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // An unknown value fails the assertion. The codes must match those used by textFlow
            // for the same directions.
            if (val.equals("btLr")) {
                op.pos.cellProps.getTextDirection().setDirection(1);
            } else if (val.equals("lrTb")) {
                op.pos.cellProps.getTextDirection().setDirection(0);
            } else if (val.equals("lrTbV")) {
                op.pos.cellProps.getTextDirection().setDirection(2);
            } else if (val.equals("tbLrV")) {
                op.pos.cellProps.getTextDirection().setDirection(3);
            } else if (val.equals("tbRl")) {
                op.pos.cellProps.getTextDirection().setDirection(4);
            } else if (val.equals("tbRlV")) {
                op.pos.cellProps.getTextDirection().setDirection(5);
            } else
                AssertException._assert(false);
        }
    }

    /**
     * Set the text direction on cell.
     */
    private static class textFlow extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // Hyphenated spellings map to the same codes as textDirection, for example "bt-lr" and
            // "btLr" both give 1.
            if (val.equals("bt-lr"))
                op.pos.cellProps.getTextDirection().setDirection(1);
            else if (val.equals("lr-tb"))
                op.pos.cellProps.getTextDirection().setDirection(0);
            else if (val.equals("lr-tb-v"))
                op.pos.cellProps.getTextDirection().setDirection(2);
            else if (val.equals("tb-rl"))
                op.pos.cellProps.getTextDirection().setDirection(4);
            else if (val.equals("tb-rl-v"))
                op.pos.cellProps.getTextDirection().setDirection(5);
            else
                AssertException._assert(false);
        }
    }

    /**
     * Set the vertical alignment on a cell or a table style cell.
     */
    private static class vAlignControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // A TableStyle on top of the mark stack means a table style is being read. The value
            // goes to the style builder instead of the current cell.
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getVerticalAlignment().setValue(op.verticalAlignChar(attribs.getValue(op.wordPrefix + ":val")));
                return;
            }

            op.pos.cellProps.getVerticalAlignment().setValue(op.verticalAlignChar(attribs.getValue(op.wordPrefix + ":val")));
        }
    }

    /**
     * Cell shading.
     */
    private static class tc_shdControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // Inside a table style the shading goes to the style's background, otherwise to the
            // cell's.
            if (op.pos.markStack.getFirst() instanceof TableStyle)
                op.readTableStyleShading(attribs, op.tableStyle.getBackground());
            else
                op.readShading(attribs, op.pos.cellProps.getBackground(), false);
        }
    }

    /**
     * Begin processing cell borders.
     */
    private static class tcBordersControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.assignControls);
        }
    }

    /**
     * Vertical merge on a cell.
     */
    private static class vmergeControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // "restart" opens a vertical merge (1). A missing or any other value marks a
            // continuation (-1), whose content is cleared when the cell ends.
            boolean restart = val != null && val.equals("restart");
            op.pos.cell.setNumVertMerged(restart ? 1 : -1);
        }
    }

    /**
     * On a cell.
     */
    private static class gridSpanControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // A missing or non-numeric value makes parseInt throw NumberFormatException.
            op.pos.cell.setNumHorzMerge(Integer.parseInt(attribs.getValue(op.wordPrefix + ":val")));
        }
    }

    /**
     * Bottom padding on a cell or a table style cell.
     */
    private static class tc_bottomControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            // A missing width means zero padding.
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadBottom().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadBottom().setValue(pad);
        }
    }

    /**
     * Right padding on a cell or a table style cell.
     */
    private static class tc_rightControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadRight().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadRight().setValue(pad);
        }
    }

    /**
     * Top padding on a cell or a table style cell.
     */
    private static class tc_topControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadTop().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadTop().setValue(pad);
        }
    }

    /**
     * Left padding on a cell or a table style cell.
     */
    private static class tc_leftControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadLeft().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadLeft().setValue(pad);
        }
    }

    /**
     * Begin processing cell margins.
     */
    private static class tcMarControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.clearControls);
        }
    }

    /**
     * The width of a cell.
     */
    private static class tcWControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // The units come from the type attribute. A missing width stores 0.
            op.pos.cellProps.setWidthUnits(op.parseWidthType(attribs.getValue(op.wordPrefix +
                    ":type")));
            String width = attribs.getValue(op.wordPrefix + ":w");
            op.pos.cellProps.setWidth((width == null) ? 0 : Integer.parseInt(width));
        }
    }

    /**
     * Shading of a table style.
     */
    private static class tbstyle_shdControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.tableProps.getBackground();
            op.readTableStyleShading(attribs, op.tableStyle.getBackground());
            op.setControls(op.appendControls);
        }
    }

    /**
     * Complete a table style sub-class.
     */
    private static class tbstyle_tcprControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.equalsControls);
            // The style collection is created only once and registered with the style builder.
            // This needs styleBuilder to be set.
            if (op.tableStyles == null) {
                op.tableStyles = new TableStyles();
                op.styleBuilder.setTableStyles(op.tableStyles);
            }

            // Each of these elements starts a new style named "wholeTable", which is registered
            // under that name when the element ends.
            op.tableStyle = new TableStyle("wholeTable");
        }

        void apply(WordMLReader op, String tag) {
            op.pos.cellProps = null;
            op.tableStyles.setTableStyle(op.tableStyle.name, op.tableStyle);
        }
    }

    /**
     * Start processing the properties of a cell or a table style cell.
     */
    private static class tcPrControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getPropsControls);
            // While a style builder is active the properties go to the builder's cell properties,
            // not to a cell.
            if (op.styleBuilder != null)
                op.pos.cellProps = op.styleBuilder.getCellProps();
            else
                op.pos.cellProps = op.pos.cell.getProps();

            // Pushed so that nested handlers can tell cell context from table-style context. It is
            // popped in the end handler.
            op.pos.markStack.addFirst(op.pos.cellProps);
        }

        void apply(WordMLReader op, String tag) {
            op.pos.cellProps = null;
            op.pos.markStack.removeFirst();
        }
    }

    /**
     * Start processing the cell properties in the table styles.
     */
    private static class tblStyles_tcPrControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getPropsControls);
        }

        void apply(WordMLReader op, String tag) {
        }
    }

    /**
     * Start processing a cell.
     */
    private static class tcControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getStyleControls);
            ElementCell cel = new ElementCell();
            // Style cell properties are applied first so the border and padding assignments below
            // take precedence over them.
            if (op.pos.table.getProps().getStyle().isSet()) {
                DifferentialStyleBuilder di = op.document.getStyleSheet().getStyle(op.pos.table.getProps().getStyle().getValue());
                cel.getProps().assign(di.getCellProps(), 143);
            }

            // The row's table property override, when present, wins over the table's own
            // properties for borders, background and padding.
            ElementTableProps props = op.pos.row.getProps().getOverride();
            if (props == null)
                props = op.pos.table.getProps();

            boolean setLeft;
            if (op.pos.table.getProps().getVertBorder().isLegit()) {
                // The cell is added to the row only further down, so a count below 1 means this is
                // the first cell. It takes the outer left border and every later cell takes the
                // inner vertical one. The right border always gets the vertical border here, and
                // the row's end handler corrects it on the last cell.
                cel.getProps().getLeftBorder().assign(op.pos.row.getNumCells() < 1 ? props.getLeftBorder() : props.getVertBorder(), 143);
                cel.getProps().getRightBorder().assign(props.getVertBorder(), 143);
                setLeft = true;
            } else if (op.pos.row.getNumCells() < 1)
                cel.getProps().getLeftBorder().assign(props.getLeftBorder(), 143);

            boolean setTop;
            if (op.pos.table.getProps().getHorzBorder().isLegit()) {
                // The row was added to the table when it started, so a count of 1 or less means
                // the first row. It takes the outer top border and later rows take the inner
                // horizontal one.
                cel.getProps().getTopBorder().assign(op.pos.table.getNumRows() <= 1 ? props.getTopBorder() : props.getHorzBorder(), 143);
                cel.getProps().getBottomBorder().assign(props.getHorzBorder(), 143);
                setTop = true;
            } else if (op.pos.table.getNumRows() <= 1)
                cel.getProps().getTopBorder().assign(props.getTopBorder(), 143);

            // The row's end handler reads this marker back from the last cell to decide whether to
            // apply the outer right border.
            cel.setBreakLoc(new CellBordersSet());
            // Background and padding are copied from the chosen table properties with the no-dirty
            // setters, after the borders have been set.
            cel.getProps().getBackground().setValueNoDirty(props.getBackground());
            cel.getProps().getPadLeft().setValueNoDirty(props.getPadLeft().getValue());
            cel.getProps().getPadTop().setValueNoDirty(props.getPadTop().getValue());
            cel.getProps().getPadRight().setValueNoDirty(props.getPadRight().getValue());
            cel.getProps().getPadBottom().setValueNoDirty(props.getPadBottom().getValue());
            op.pos.row.addCell(cel);
            op.pos.cell = cel;
            // A cell opened at depth 6 or 7 only moves to depth 8 and saves nothing. Any other
            // cell saves the position and sends the following runs into its own body at depth 5.
            // The end handler restores only when depth is not 8, so both branches must stay in
            // step.
            if (op.pos.depth == 6 || op.pos.depth == 7)
                op.pos.depth = 8;
            else {
                op.savePosition(op.pos);
                op.pos.pendingRuns = cel.getBody();
                op.pos.depth = 5;
            }
        }

        void apply(WordMLReader op, String tag) {
            // A cell continuing a vertical merge (-1) has its content dropped. It is expected to
            // hold no more than two pending runs.
            if (op.pos.cell.getNumVertMerged() == -1) {
                AssertException._assert(op.pos.pendingRuns.size() <= 2);
                op.pos.pendingRuns.clear();
            }

            if (op.pos.depth != 8)
                op.restorePosition();
        }
    }

    /**
     * On a table row properties.
     */
    private static class row_jcControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String align = attribs.getValue(op.wordPrefix + ":val");
            op.pos.rowProps.getAlignment().setValue(op.alignChar(align));
        }
    }

    /**
     * On a table row properties.
     */
    private static class tblHeaderControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // A missing value or "on" marks the row as a header, and any other value clears it.
            boolean theSame = val == null || val.equals("on");
            op.pos.row.getIsHeader().setValue(theSame);
        }
    }

    /**
     * On a table row properties.
     */
    private static class trHeightControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String hightSt = attribs.getValue(op.wordPrefix + ":val");
            // A missing value stores a height of 0 and skips the rule handling.
            if (hightSt == null) {
                op.pos.rowProps.getHeight().setValue(0);
                return;
            }

            int wid = Integer.parseInt(hightSt);

            // Both the "h-rule" and "hRule" spellings are accepted, and "hRule" is tried when the
            // first is missing or empty. An exact rule is stored as a negative height (400 becomes
            // -400) and an auto rule as 0.
            String rule = attribs.getValue(op.wordPrefix + ":h-rule");
            if (rule == null || rule.length() == 0)
                rule = attribs.getValue(op.wordPrefix + ":hRule");
            if (rule != null) {
                if (rule.equals("exact"))
                    wid = -wid;
                else if (rule.equals("auto"))
                    wid = 0;
            }

            Check.trap(wid == 0);
            op.pos.rowProps.getHeight().setValue(wid);
        }
    }

    /**
     * On a table row properties.
     */
    private static class cantSplitControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.getKeepTogether().setValue(true);
        }
    }

    /**
     * On a table row properties.
     */
    private static class wAfterControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // A missing or non-numeric width makes parseInt throw NumberFormatException. The same
            // holds for the other integer row properties below.
            op.pos.rowProps.setTwipsAfter(Integer.parseInt(attribs.getValue(op.wordPrefix + ":w")));
        }
    }

    /**
     * On a table row properties.
     */
    private static class wBeforeControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.setTwipsBefore(Integer.parseInt(attribs.getValue(op.wordPrefix + ":w")));
        }
    }

    /**
     * On a table row properties.
     */
    private static class gridAfterControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.setCellsAfter(Integer.parseInt(attribs.getValue(op.wordPrefix + ":val")));
        }
    }

    /**
     * On a table row properties.
     */
    private static class gridBeforeControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.setCellsBefore(Integer.parseInt(attribs.getValue(op.wordPrefix + ":val")));
        }
    }

    /**
     * Start processing a row properties override.
     */
    private static class trPrControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getValueControls);
            // While a style builder is active the row properties go to the builder, not to the
            // current row.
            if (op.styleBuilder != null)
                op.pos.rowProps = op.styleBuilder.getRowProps();
            else
                op.pos.rowProps = op.pos.row.getProps();
        }

        void apply(WordMLReader op, String tag) {
            op.pos.rowProps = null;
        }
    }

    /**
     * Start processing a table properties override.
     */
    private static class tblPrExControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.lengthControls);
            // The override is created from the table's properties and then edited by nested
            // elements. It is pushed for context and popped at the end.
            op.pos.row.getProps().createOverride(op.pos.table.getProps());
            op.pos.tableProps = op.pos.row.getProps().getOverride();
            op.pos.markStack.addFirst(op.pos.tableProps);
        }

        void apply(WordMLReader op, String tag) {
            op.pos.tableProps = null;
            op.pos.markStack.removeFirst();
        }
    }

    /**
     * Start a table row.
     */
    private static class trControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.isSetControls);
            op.pos.row = new ElementRow();
            // A row in a styled table starts from the style's row properties.
            if (op.pos.table.getProps().getStyle().isSet()) {
                DifferentialStyleBuilder di = op.document.getStyleSheet().getStyle(op.pos.table.getProps().getStyle().getValue());
                op.pos.row.getProps().assign(di.getRowProps(), 143);
            }

            // The row is added when it starts, so the cell handlers can count it as the current
            // row.
            op.pos.table.addRow(op.pos.row);
        }

        void apply(WordMLReader op, String tag) {
            ElementCell cel = op.pos.row.getLastCell();
            // The last cell gets the outer right border of the override or the table unless its
            // marker is flagged. A cell without a marker is left as it is.
            CellBordersSet borders = (CellBordersSet) cel.getBreakLoc();
            if (borders != null && !borders.isFlagged()) {
                ElementTableProps props = op.pos.row.getProps().getOverride();
                if (props == null)
                    props = op.pos.table.getProps();

                cel.getProps().getRightBorder().assign(props.getRightBorder(), 47);
            }

            // Cleared so that no handler outside a row can reach the finished row.
            op.pos.row = null;
        }
    }
}
