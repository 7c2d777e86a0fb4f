package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTableProps;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;

/**
 * Reads RTF into document elements. Each table control below is a stateless nested class with a
 * private constructor that acts only on the reader passed to apply, so one instance of each can
 * serve every reader.
 */
public class RtfDocumentReader implements TemplateLoader {

    /**
     * Static, so it is shared by every reader instance; it starts as null.
     */
    private static Map _controls = null;

    private ElementSection section;

    private Border border;

    /**
     * Public and mutable; it stays 96 unless a caller assigns another value.
     */
    public int dpi = 96;

    ArrayList entries = new ArrayList<>();

    /**
     * Control interface.
     */
    private interface RtfControl {
        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException;
    }

    /**
     * Rtf table right align control.
     */
    private static class RtfTableRightAlignControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRightAlignControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The table alignment is stored as a single character: 'r', 'l' or 'c' from the three
            // alignment controls.
            currentTableProps(reader).getAlignment().setValue('r');
        }
    }

    /**
     * Rtf table left align control.
     */
    private static class RtfTableLeftAlignControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableLeftAlignControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getAlignment().setValue('l');
        }
    }

    /**
     * Rtf table center align control.
     */
    private static class RtfTableCenterAlignControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCenterAlignControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getAlignment().setValue('c');
        }
    }

    /**
     * Rtf table cell space control.
     */
    private static class RtfTableCellSpacingControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellSpacingControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Cell spacing is reached through currentTable().getProps(), not through
            // currentTableProps.
            currentTable(reader).getProps().getCellSpacing().setValue(tok.param);
        }
    }

    /**
     * Rtf table height control.
     */
    private static class RtfTableHeightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableHeightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The height goes on the current row's properties, not on the table.
            currentRow(reader).getProps().getHeight().setValue(tok.param);
        }
    }

    /**
     * Rtf table row pad top control.
     */
    private static class RtfTableRowPadTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Row padding goes to the current table properties rather than to the row's own
            // properties.
            currentTableProps(reader).getPadTop().setValue(tok.param);
        }
    }

    /**
     * Rtf table row pad right control.
     */
    private static class RtfTableRowPadRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getPadRight().setValue(tok.param);
        }
    }

    /**
     * Rtf table row pad left control.
     */
    private static class RtfTableRowPadLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getPadLeft().setValue(tok.param);
        }
    }

    /**
     * Rtf table row pad bottom control.
     */
    private static class RtfTableRowPadBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowPadBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getPadBottom().setValue(tok.param);
        }
    }

    /**
     * Rtf table row left margin control.
     */
    private static class RtfTableLeftMarginControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableLeftMarginControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentTableProps(reader).getLeftMargin().setValue(tok.param);
        }
    }

    /**
     * Rtf table keep with follow table control.
     */
    private static class RtfTableKeepFollowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableKeepFollowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Sets keep-with-next on the current row. Unlike the keep-together control, there is
            // no isInTable guard.
            currentRow(reader).getProps().getKeepWithNext().setValue(true);
        }
    }

    /**
     * Rtf document table keep with follow table control.
     */
    private static class RtfDocTableKeepFollowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfDocTableKeepFollowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Acts on the document context rather than on a table, so it needs no open table or
            // row.
            reader.getDocumentContext().setBreakWrappedTables(false);
        }
    }

    /**
     * Rtf table keep table control.
     */
    private static class RtfTableKeepControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableKeepControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Guarded by isInTable, so outside a table this control is silently ignored. The other
            // row controls here call currentRow without such a guard.
            if (isInTable(reader))
                currentRow(reader).getProps().getKeepTogether().setValue(true);
        }
    }

    /**
     * Rtf table header table control.
     */
    private static class RtfTableHeaderControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableHeaderControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Flags the current row as a header row.
            currentRow(reader).getProps().getIsHeader().setValue(true);
        }
    }

    /**
     * Rtf table row border vertical control.
     */
    private static class RtfTableRowBorderVertControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderVertControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // All the border controls share applyBorder and differ only in which border object
            // they pass. This vertical one goes to the table properties, not to a cell.
            applyBorder(reader, currentTableProps(reader).getVertBorder());
        }
    }

    /**
     * Rtf table row border top control.
     */
    private static class RtfTableRowBorderTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getTopBorder());
        }
    }

    /**
     * Rtf table row border right control.
     */
    private static class RtfTableRowBorderRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getRightBorder());
        }
    }

    /**
     * Rtf table row border left control.
     */
    private static class RtfTableRowBorderLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getLeftBorder());
        }
    }

    /**
     * Rtf table row border horizontal control.
     */
    private static class RtfTableRowBorderHorzControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderHorzControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getHorzBorder());
        }
    }

    /**
     * Rtf table row border bottom control.
     */
    private static class RtfTableRowBorderBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowBorderBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentTableProps(reader).getBottomBorder());
        }
    }

    /**
     * Rtf table row auto fit control.
     */
    private static class RtfTableRowAutoFitControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowAutoFitControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Any nonzero parameter turns auto fit on, and zero turns it off.
            currentTableProps(reader).getIsAutoFit().setValue(tok.param != 0);
        }
    }

    /**
     * Rtf table row width before control.
     */
    private static class RtfTableRowWidthBControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthBControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The space before the row is stored on the row only; the table is not touched.
            currentRow(reader).getProps().setTwipsBefore(tok.param);
        }
    }

    /**
     * Rtf table row width after control.
     */
    private static class RtfTableRowWidthAControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthAControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The space after the row is stored on the row only, matching the control above.
            currentRow(reader).getProps().setTwipsAfter(tok.param);
        }
    }

    /**
     * Rtf table row width units control.
     */
    private static class RtfTableRowWidthUnitsControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthUnitsControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Inside a table, the row always gets the units. The table gets them too, but only
            // while the first row is being read.
            if (isInTable(reader)) {
                currentRow(reader).getProps().setWidthUnits(tok.param);
                // if 1st row, apply to table.
                if (currentTable(reader).getNumRows() == 1)
                    currentTableProps(reader).setWidthUnits(tok.param);
            } else {
                // Outside a table, only the table properties are updated, and only when
                // currentTableProps returns one. The null check keeps this control from failing
                // when no table properties exist.
                ElementTableProps tblProps = currentTableProps(reader);
                if (tblProps != null)
                    tblProps.setWidthUnits(tok.param);
            }
        }
    }

    /**
     * Rtf table row width control.
     */
    private static class RtfTableRowWidthControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableRowWidthControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The row always takes the width. The table width follows the first row only, so later
            // rows with other widths leave the table width unchanged. Unlike the units control
            // above, this one has no isInTable guard.
            currentRow(reader).getProps().setWidth(tok.param);
            // if 1st row, apply to table.
            if (currentTable(reader).getNumRows() == 1)
                currentTableProps(reader).setWidth(tok.param);
        }
    }

    /**
     * Rtf table cell width control.
     */
    private static class RtfTableCellWidthControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellWidthControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The width is stored as given. The cell end control overwrites it if it is zero or
            // the units value is 3.
            currentCell(reader).getProps().setWidth(tok.param);
        }
    }

    /**
     * Rtf cell flow control tb=>lr control.
     */
    private static class RtfCellFlowTbLrVControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowTbLrVControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The javadoc matches the class below, but this vertical variant stores direction 5
            // where that one stores 4.
            currentCell(reader).getProps().getTextDirection().setDirection(5);
        }
    }

    /**
     * Rtf cell flow control tb=>lr control.
     */
    private static class RtfCellFlowTbLrControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowTbLrControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getTextDirection().setDirection(4);
        }
    }

    /**
     * Rtf cell flow control lr=>tb control.
     */
    private static class RtfCellFlowLrTbVControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowLrTbVControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The vertical variant stores 2, where the plain left-to-right control below stores 0.
            currentCell(reader).getProps().getTextDirection().setDirection(2);
        }
    }

    /**
     * Rtf cell flow control lr=>tb control.
     */
    private static class RtfCellFlowLrTbControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowLrTbControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getTextDirection().setDirection(0);
        }
    }

    /**
     * Rtf cell flow control bt=>lr control.
     */
    private static class RtfCellFlowBtLrControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellFlowBtLrControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getTextDirection().setDirection(1);
        }
    }

    /**
     * Rtf table cell align top control.
     */
    private static class RtfTableCellAlignTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellAlignTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The vertical alignment is stored as a single character: 't', 'c' or 'b'.
            currentCell(reader).getProps().getVerticalAlignment().setValue('t');
        }
    }

    /**
     * Rtf table cell align center control.
     */
    private static class RtfTableCellAlignCenterControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellAlignCenterControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getVerticalAlignment().setValue('c');
        }
    }

    /**
     * Rtf table cell align bottom control.
     */
    private static class RtfTableCellAlignBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellAlignBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            currentCell(reader).getProps().getVerticalAlignment().setValue('b');
        }
    }

    /**
     * Rtf table cell width units control.
     */
    private static class RtfTableCellWidthUnitsControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellWidthUnitsControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // A units value of 3 makes the cell end control replace the explicit cell width with
            // the edge-derived one.
            currentCell(reader).getProps().setWidthUnits(tok.param);
        }
    }

    /**
     * Rtf table cell border top control.
     */
    private static class RtfTableCellBorderTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // The cell border controls pass the current cell's border rather than a table-level
            // one.
            applyBorder(reader, currentCell(reader).getProps().getTopBorder());
        }
    }

    /**
     * Rtf table cell border right control.
     */
    private static class RtfTableCellBorderRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentCell(reader).getProps().getRightBorder());
        }
    }

    /**
     * Rtf table cell border left control.
     */
    private static class RtfTableCellBorderLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentCell(reader).getProps().getLeftBorder());
        }
    }

    /**
     * Rtf table cell border bottom control.
     */
    private static class RtfTableCellBorderBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellBorderBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            applyBorder(reader, currentCell(reader).getProps().getBottomBorder());
        }
    }

    /**
     * Rtf table y position from control.
     */
    private static class RtfTablePosVertPageControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosVertPageControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // ensureTableOpen is called before currentTable in every positioning and table-padding
            // control. The row and cell controls do not call it.
            ensureTableOpen(reader);
            currentTable(reader).setPosFromY(1);
        }
    }

    /**
     * Rtf table y position from control.
     */
    private static class RtfTablePosVertParaControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosVertParaControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // The vertical anchor codes are 1 for page, 4 for paragraph and 0 for margin; each
            // control stores a fixed value.
            currentTable(reader).setPosFromY(4);
        }
    }

    /**
     * Rtf table y position from control.
     */
    private static class RtfTablePosVertMarginControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosVertMarginControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPosFromY(0);
        }
    }

    /**
     * Rtf table top position control.
     */
    private static class RtfTablePosYControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosYControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // The parameter is stored unchanged as the table's top; no unit conversion happens
            // here.
            currentTable(reader).setTop(tok.param);
        }
    }

    /**
     * Rtf table left position control.
     */
    private static class RtfTablePosXControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosXControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setLeft(tok.param);
        }
    }

    /**
     * Rtf table x position from control.
     */
    private static class RtfTablePosHorizPageControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosHorizPageControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // The horizontal anchor codes are 1 for page, 0 for margin and 2 for column.
            currentTable(reader).setPosFromX(1);
        }
    }

    /**
     * Rtf table x position from control.
     */
    private static class RtfTablePosHorizMarginControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosHorizMarginControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPosFromX(0);
        }
    }

    /**
     * Rtf table x position from control.
     */
    private static class RtfTablePosHorizColControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePosHorizColControl() {

        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPosFromX(2);
        }
    }

    /**
     * Rtf table pad top table control.
     */
    private static class RtfTablePadTopControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadTopControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            // Table-level padding is set on the table object itself. The row padding controls
            // above write to the table properties instead.
            currentTable(reader).setPadTop(tok.param);
        }
    }

    /**
     * Rtf table pad right table control.
     */
    private static class RtfTablePadRightControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadRightControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPadRight(tok.param);
        }
    }

    /**
     * Rtf table pad left table control.
     */
    private static class RtfTablePadLeftControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadLeftControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            DebugTrap.check();
            ensureTableOpen(reader);
            currentTable(reader).setPadLeft(tok.param);
        }
    }

    /**
     * Rtf table pad bottom table control.
     */
    private static class RtfTablePadBottomControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTablePadBottomControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            ensureTableOpen(reader);
            currentTable(reader).setPadBottom(tok.param);
        }
    }

    /**
     * Rtf table position table control.
     */
    private static class RtfPosTableControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfPosTableControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // This control only makes sure a table is open; it sets no property.
            ensureTableOpen(reader);
        }
    }

    /**
     * Rtf row ltr control.
     */
    private static class RtfLtrRowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfLtrRowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Ignored outside a table. Inside one, it sets the direction on the whole table's
            // properties, not only on the current row.
            if (isInTable(reader))
                currentTable(reader).getProps().setLtr(true);
        }
    }

    /**
     * Rtf row rtl control.
     */
    private static class RtfRtlRowControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfRtlRowControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Same guard as the left-to-right control; this one sets the table to right-to-left.
            if (isInTable(reader))
                currentTable(reader).getProps().setLtr(false);
        }
    }

    /**
     * Cell merge vertically control.
     */
    private static class RtfCellMergeVert implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellMergeVert() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Marks this cell as a continuation of a vertical merge. Its body is then emptied, so
            // any content read into it so far is dropped.
            currentCell(reader).setLastVertMerged(true);
            currentCell(reader).getBody().clear();
        }
    }

    /**
     * Cell merge vertically first row control.
     */
    private static class RtfCellMergeVertFirst implements RtfControl {
        /**
         * Constructor.
         */
        private RtfCellMergeVertFirst() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // Starts the merge count at 1 for the first cell of a vertical merge. Continuation
            // cells are flagged by the control above instead.
            currentCell(reader).setNumVertMerged(1);
        }
    }

    /**
     * Table cell end define control.
     */
    private static class RtfTableCellEndDefControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableCellEndDefControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // the token gives the cell's right edge; subtract the margin and the cells before it.
            ElementCell cell = currentCell(reader);
            // The token gives the cell's right edge, but the cell needs its own width. So start at
            // the table's left margin and add the width of every cell to its left. For example, a
            // margin of 100, earlier cells of 1000 and 2000, and an edge of 4500 give lastx 3100
            // and a width of 1400.
            int lastx = currentTable(reader).getProps().getLeftMargin().getValue();
            Iterator iterator = currentRow(reader).listIterator();
            while (iterator.hasNext()) {
                ElementCell cell2 = (ElementCell) iterator.next();
                // Cells are matched by identity, not equals, so only cells before this exact
                // object are summed. If the cell is not in the current row, the loop adds the
                // width of every cell in the row.
                if (cell == cell2)
                    break;
                // This sums the twips widths set by earlier calls of this control, not the widths
                // given by the cell width control. So a cell's own width field has no effect on
                // later cells' positions.
                lastx += cell2.getProps().getTwipsWidth();
            }
            // The edge must lie strictly right of lastx. An edge equal to or left of the previous
            // cells' total would give a zero or negative width, and is asserted against here.
            AssertException._assert(tok.param - lastx > 0);
            // A width set earlier by the cell width control is kept. It is replaced by the
            // edge-derived width only when it is zero or its units value is 3.
            if ((cell.getProps().getWidth() == 0) || (cell.getProps().getWidthUnits() == 3))
                cell.getProps().setWidth(tok.param - lastx);
            // The twips width is always set from the edge, whatever the width and units. The
            // margin loop above relies on this value for the cells that follow.
            cell.getProps().setTwipsWidth(tok.param - lastx);
            // Comes after both width fields are written, so they land on the cell found at the
            // start of this method before endCell runs.
            endCell(reader);
        }
    }

    /**
     * Table data control.
     */
    private static class RtfTableDataControl implements RtfControl {
        /**
         * Constructor.
         */
        private RtfTableDataControl() {
        }

        /**
         * Process the control.
         *
         * @param reader the reader.
         * @param tok    the token that caused the control.
         * @throws RtfException on variety of errors.
         * @throws IOException  on I/O errors.
         */
        public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
            // If no table is open yet, this control starts one at nesting level 1 before ending
            // the row. Otherwise it goes straight to endRow on the open table.
            if (!isInTable(reader)) {
                startTable(reader);
                currentTable(reader).setLevel(1);
            }
            endRow(reader);
        }
    }
}
