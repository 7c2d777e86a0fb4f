package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DequeList;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;

/**
 * The nested RtfControl classes each apply one control token to the table, row, cell and paragraph
 * state held in this reader.
 */
public class RtfReader implements TemplateLoader {

    private static Map _assert = null;

    private DequeList addColumn;

    private RtfTableState addImportFont;

    private DequeList addStyle;

    private ElementPara addTab;

    private ElementChar adjustFromRtf;

    private ElementRow assign;

    private ElementSection bodyGetLast;

    private int bodyRemoveLast = -1;

    private int clear = -1;

    private Border equals;

    private int exists;

    private int getBasedOn;

    private ArrayList getBidi;

    private String getBody;

    public int dpi = 96;

    ArrayList items = new ArrayList<>();

    /**
     * alignment of the next tab stop.
     */
    private char getBodyLast = 'l';

    /**
     * leader character of the next tab stop.
     */
    private char getBoldByRegion = ' ';

    private boolean getCell = false;

/**
     * interface - contains the actual tracking info for an RTF control.
     * <br>
     * Each of these classes is used to apply the property token just read to the current data available to RtfReader.
     */
    private interface RtfControl {
        /**
         * token.value carries the control word's numeric parameter and token.name its name. Many
         * controls use neither and act on the control word alone.
         */
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException;
    }

    private static class RtfTableRowPadBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getName().getPadding().getBottom().setValue(token.value);
        }
    }

    private static class RtfTableLeftMarginControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getName().getLeftMargin().getWidth().setValue(token.value);
        }
    }

    private static class RtfTableKeepFollowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Unlike the keep-together control, keep-with-next is set on the row without checking
            // addColumn().
            driver.addStyle().getProps().getKeepWithNext().setValue(true);
        }
    }

    private static class RtfDocTableKeepFollowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Turns off breaking of wrapped tables on the document header; the parameter is not
            // used.
            driver.getDocHeader().setBreakWrappedTables(false);
        }
    }

    private static class RtfTableKeepControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Keep-together is recorded on the row only when addColumn() is true; otherwise the
            // token has no effect.
            if (driver.addColumn())
                driver.addStyle().getProps().getKeepTogether().setValue(true);
        }
    }

    private static class RtfTableHeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.addStyle().getIsHeader().setValue(true);
        }
    }

    private static class RtfTableRowBorderVertControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Each row border control passes the matching border of the table props to _assert;
            // the token itself is not used.
            driver._assert(driver.getName().getBorder().getVertical());
        }
    }

    private static class RtfTableRowBorderTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.getName().getBorder().getTop());
        }
    }

    private static class RtfTableRowBorderRightControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.getName().getBorder().getRight());
        }
    }

    private static class RtfTableRowBorderLeftControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.getName().getBorder().getLeft());
        }
    }

    private static class RtfTableRowBorderHorzControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.getName().getBorder().getHorizontal());
        }
    }

    private static class RtfTableRowBorderBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.getName().getBorder().getBottom());
        }
    }

    private static class RtfTableRowAutoFitControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Any non-zero parameter turns auto-fit on; only 0 turns it off.
            driver.getName().getIsAutoFit().setValue(token.value != 0);
        }
    }

    private static class RtfTableRowWidthBControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.addStyle().getProps().setTwipsBefore(token.value);
        }
    }

    private static class RtfTableRowWidthAControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.addStyle().getProps().setTwipsAfter(token.value);
        }
    }

    private static class RtfTableRowWidthUnitsControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // When addColumn() is true, the units go to the row's width and, for the first row
            // only, to the table's width too. Otherwise only the table props are updated, and
            // nothing happens if there are none.
            if (driver.addColumn()) {
                driver.addStyle().getProps().getWidth().setRtfType(token.value);
                if (driver.addImportFont().getNumRows() == 1)
                    driver.getName().getWidth().setRtfType(token.value);
            } else {
                ElementTableProps props = driver.getName();
                if (props != null)
                    props.getWidth().setRtfType(token.value);
            }
        }
    }

    private static class RtfTableRowWidthControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The row width is ignored entirely while getItalicByRegion() returns non-null.
            if (driver.getItalicByRegion() != null)
                return;
            driver.addStyle().getProps().getWidth().getWidth().setValue(token.value);
            // Only the first row's width is copied to the table props. Later rows change just
            // their own width.
            if (driver.addImportFont().getNumRows() == 1)
                driver.getName().getWidth().getWidth().setValue(token.value);
        }
    }

    private static class RtfTableCellWidthControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getWidth().getWidth().setValue(token.value);
        }
    }

    private static class RtfCellFlowTbLrVControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getTextDirection().setDirection(5);
        }
    }

    private static class RtfCellFlowTbLrControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getTextDirection().setDirection(4);
        }
    }

    private static class RtfCellFlowLrTbVControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getTextDirection().setDirection(2);
        }
    }

    private static class RtfCellFlowLrTbControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getTextDirection().setDirection(0);
        }
    }

    private static class RtfCellFlowBtLrControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getTextDirection().setDirection(1);
        }
    }

    private static class RtfTableCellAlignTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getVerticalAlignment().setValue('t');
        }
    }

    private static class RtfTableCellAlignCenterControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getVerticalAlignment().setValue('c');
        }
    }

    private static class RtfTableCellAlignBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getVerticalAlignment().setValue('b');
        }
    }

    private static class RtfTableCellWidthUnitsControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.assign().getProps().getWidth().setRtfType(token.value);
        }
    }

    private static class RtfTableCellBorderTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Each cell border control passes the matching border of the current cell's props to
            // _assert; the token itself is not used.
            driver._assert(driver.assign().getProps().getBorder().getTop());
        }
    }

    private static class RtfTableCellBorderRightControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.assign().getProps().getBorder().getRight());
        }
    }

    private static class RtfTableCellBorderLeftControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.assign().getProps().getBorder().getLeft());
        }
    }

    private static class RtfTableCellBorderBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver._assert(driver.assign().getProps().getBorder().getBottom());
        }
    }

    private static class RtfTablePosVertPageControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Every positioning and padding control calls getBidi() before writing to
            // addImportFont(). New controls in this group should keep that order.
            driver.getBidi();
            driver.addImportFont().getPositionVerticalRelative().setValue((byte) 2);
        }
    }

    private static class RtfTablePosVertParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().getPositionVerticalRelative().setValue((byte) 20);
        }
    }

    private static class RtfTablePosVertMarginControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().getPositionVerticalRelative().setValue((byte) 1);
        }
    }

    private static class RtfTablePosYControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().getTop().setValue(token.value);
        }
    }

    private static class RtfTablePosXControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().getLeft().setValue(token.value);
        }
    }

    private static class RtfTablePosHorizPageControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().getPositionHorizontalRelative().setValue((byte) 2);
        }
    }

    private static class RtfTablePosHorizMarginControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().getPositionHorizontalRelative().setValue((byte) 1);
        }
    }

    private static class RtfTablePosHorizColControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().getPositionHorizontalRelative().setValue((byte) 10);
        }
    }

    private static class RtfTablePadTopControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().setPadTop(token.value);
        }
    }

    private static class RtfTablePadRightControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().setPadRight(token.value);
        }
    }

    private static class RtfTablePadLeftControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            DebugTrace.trace();
            driver.getBidi();
            driver.addImportFont().setPadLeft(token.value);
        }
    }

    private static class RtfTablePadBottomControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
            driver.addImportFont().setPadBottom(token.value);
        }
    }

    private static class RtfPosTableControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBidi();
        }
    }

    private static class RtfLtrRowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The row direction is recorded only when addColumn() is true; the left-to-right and
            // right-to-left controls share this rule.
            if (driver.addColumn())
                driver.addImportFont().getProps().getLtr().setValue(true);
        }
    }

    private static class RtfRtlRowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            if (driver.addColumn())
                driver.addImportFont().getProps().getLtr().setValue(false);
        }
    }

    private static class RtfCellMergeVert implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Marks the cell as a merge continuation and drops whatever content it has collected
            // so far.
            driver.assign().setLastVertMerged(true);
            driver.assign().getBody().clear();
        }
    }

    private static class RtfCellMergeVertFirst implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The first cell of a vertical merge starts with a merge count of 1.
            driver.assign().setNumVertMerged(1);
        }
    }

    private static class RtfTableCellEndDefControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementCell cell = driver.assign();
            int left = driver.addImportFont().getProps().getLeftMargin().getWidthTwips();
            // The walk stops at the current cell, so only cells listed before it add to left; if
            // the cell is not in the list, every listed cell is summed.
            for (Iterator iterator = driver.addStyle().listIterator(); iterator.hasNext(); ) {
                ElementCell cell1 = (ElementCell) iterator.next();
                if (cell == cell1)
                    break;
                left += cell1.getProps().getWidth().getWidthTwips();
            }

            // token.value is the cell's right edge in twips, and left is the table's left margin
            // plus the widths of the cells before this one, so the difference is this cell's width
            // and must be positive. Example: a margin of 108 and earlier cells of 1440 and 2000
            // give left 3548; a right edge of 5000 then yields a width of 1452.
            AssertException._assert(token.value - left > 0);
            // An explicit width is kept unless it is zero or its type is 'd'. The twips width on
            // the next line is always replaced by the edge-derived value.
            if ((cell.getProps().getWidth().getWidth().getValue() == 0) || (cell.getProps().getWidth().getType().getValue() == 'd'))
                cell.getProps().getWidth().getWidth().setValue(token.value - left);
            cell.getProps().getWidth().setWidthTwips(token.value - left);
            // Called only after both widths are stored for this cell.
            driver.bodyRemoveLast();
        }
    }

    private static class RtfTableDataControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // When addColumn() is false, exists() runs first and the level is then forced to 1.
            // bodyGetLast() runs in either case.
            if (!driver.addColumn()) {
                driver.exists();
                driver.addImportFont().setLevel(1);
            }
            driver.bodyGetLast();
        }
    }

    private static class RtfTableLevelControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Values of zero or below are ignored entirely and do not clear the pending flag.
            if (token.value <= 0)
                return;
            driver.addImportFont.setPending(false);
            // exists() runs only when moving from one non-zero level to a different one. Setting
            // the first level just records it, and repeating the current level does nothing.
            if (driver.addImportFont().getLevel() != token.value) {
                if (driver.addImportFont().getLevel() != 0)
                    driver.exists();
                driver.addImportFont().setLevel(token.value);
            }
        }
    }

    private static class RtfIsTableControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The pending flag is cleared on every such token, before addColumn() is checked.
            driver.addImportFont.setPending(false);
            if (!driver.addColumn()) {
                // The field is read before exists() runs, so row is the row that was current
                // before that call. Its cell properties are then copied onto the row returned by
                // addStyle().
                ElementRow row = driver.assign;
                driver.exists();
                if (row != null) {
                    ElementRow row1 = driver.addStyle();
                    if (row1 != null) {
                        // copy the previous row's cell properties onto the new row
                        for (int i = 0; i < row.getNumCells(); i++) {
                            ElementCell cell;
                            // The target row grows to at least as many cells as the source row.
                            // Any extra cells it already had are left untouched.
                            if (row1.getNumCells() > i)
                                cell = row1.getCell(i);
                            else {
                                cell = new ElementCell();
                                row1.addCell(cell);
                            }
                            cell.getProps().assign(row.getCell(i).getProps(), 47);
                        } // end for i
                    }
                }
            }
        }
    }

    private static class RtfCellBreakControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Only the control word "cell" resets the level to 1. Other names routed here keep the
            // current nesting level.
            if (token.name.equals("cell"))
                driver.addImportFont().setLevel(1);
            // A vertically merged continuation cell has its content cleared here as well as when
            // the merge flag was set. Text read between the two is therefore dropped.
            if (driver.addTab().isLastVertMerged()) {
                driver.addTab().getBody().clear();
            } else {
                // getMarginLeft() is read again after the first getMarginRight(), so the second
                // call happens only if the type then reads 6.
                if ((driver.getListLevel().size() > 2) && (driver.getMarginLeft().getType() == 3)) {
                    driver.getMarginRight();
                    if (driver.getMarginLeft().getType() == 6)
                        driver.getMarginRight();
                }
                DebugTrace.traceIf(driver.addTab().getBody().size() == 0);
                ElementList body = driver.addTab().getBody();
                // Bodies of up to two elements are normalised. An empty body first gets
                // getBasedOn(false). A first element of type 6 is then treated as an ElementPara,
                // with its leading zeroed and collapsing turned off.
                if (body.size() <= 2) {
                    if (body.size() == 0)
                        driver.getBasedOn(false);
                    Element element = body.getFirstElement();
                    if (element.getType() == 6) {
                        ((ElementPara) element).setLeading(0);
                        ((ElementPara) element).setCollapsed(false);
                    }
                }
            }
            // Runs for both merged and unmerged cells, after the body has been cleared or
            // normalised.
            driver.adjustFromRtf();
            // getBasedOn(true) is skipped for cells that have a vertical merge parent.
            if (driver.addTab().getVertMergeParent() == null) {
                driver.getBasedOn(true);
            }
        }
    }

    private static class RtfRowNumberControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.addStyle().setRowBand(token.value);
        }
    }

    private static class RtfEndRowControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // initDefaults(true) is always applied before equals() is called at the end of a row.
            driver.initDefaults(true);
            driver.equals();
        }
    }

    private static class RtfNewParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // The pending flag is cleared before getBasedOn(false) handles the paragraph break.
            driver.addImportFont.setPending(false);
            driver.getBasedOn(false);
        }
    }

    private static class RtfNewLineControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.addElement(new ElementEoln(1));
        }
    }

    private static class RtfLtrParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // Paragraph-level controls do nothing when getLatin() returns null, rather than
            // failing.
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getBidi().setValue(false);
        }
    }

    private static class RtfRtlParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getBidi().setValue(true);
        }
    }

    private static class RtfTabSetControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            // A non-null header takes the tab position as a single tab. Otherwise the tab goes
            // onto the current paragraph's tab list, using the pending alignment and leader.
            ParaSubList header = driver.getHeader();
            if (header != null) {
                // In the header case the method returns before the reset below, so an alignment or
                // leader set before this tab stays pending for the next one.
                header.getTab().setSingleTab(token.value);
                return;
            }
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getTabs().addTab(token.value, driver.getBodyLast, driver.getBoldByRegion);
            // Alignment and leader apply to one tab stop only. They fall back to 'l' and ' ' once
            // the stop is handled, even when there is no paragraph to add it to.
            driver.getBodyLast = 'l';
            driver.getBoldByRegion = ' ';
        }
    }

    private static class RtfTabUnderLeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBoldByRegion = '_';
        }
    }

    private static class RtfTabHyphenLeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBoldByRegion = '-';
        }
    }

    private static class RtfTabDotLeaderControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBoldByRegion = '.';
        }
    }

    private static class RtfTabRightAlignControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBodyLast = 'r';
        }
    }

    private static class RtfTabCenterAlignControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            driver.getBodyLast = 'c';
        }
    }

    private static class RtfPageBreakBeforeControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getPageBreakBefore().setValue(true);
        }
    }

    private static class RtfKeepNextControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getKeepWithNext().setValue(true);
        }
    }

    private static class RtfKeepControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getKeepTogether().setValue(true);
        }
    }

    private static class RtfWidowsOffControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getWidows().setValue(false);
        }
    }

    private static class RtfWidowsParaControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getWidows().setValue(true);
        }
    }

    private static class RtfSpaceMultControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null) {
                if (token.value == 1) {    // force it to line spacing.
                    para.getProps().getSpacing().getLineRule().setValue(0);
                    // Only an unset line value gets the default 240, and it is stored with
                    // setValueNoDirty rather than setValue. A line value that is already set is
                    // kept.
                    if (!para.getProps().getSpacing().getLine().isSet())
                        para.getProps().getSpacing().getLine().setValueNoDirty(240);
                } else if (para.getProps().getSpacing().getLineRule().getValue() == 0) {
                    DebugTrace.trace();
                    // Any parameter other than 1 turns a rule of 0 into 1. Other rules are left as
                    // they are.
                    para.getProps().getSpacing().getLineRule().setValue(1);
                }
            }
        }
    }

    private static class RtfSpaceBetweenControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null) {
                // The sign of the parameter selects the rule and its magnitude the line value. For
                // example, -360 stores 360 with rule -1, 360 stores 360 with rule 1, and 0 stores
                // 0 with rule 1.
                para.getProps().getSpacing().getLine().setValue(Math.abs(token.value));
                para.getProps().getSpacing().getLineRule().setValue((token.value < 0 ? -1 : 1));
            }
        }
    }

    private static class RtfSpaceBeforeControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getSpacing().getBefore().setValue(token.value);
        }
    }

    private static class RtfSpaceAfterControl implements RtfControl {
        @Override // RtfReader.RtfControl
        public void apply(RtfReader driver, RtfToken token) throws IOException, RtfException {
            ElementPara para = driver.getLatin();
            if (para != null)
                para.getProps().getSpacing().getAfter().setValue(token.value);
        }
    }


}
