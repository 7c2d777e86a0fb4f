package net.evsavo.format.wordml;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.util.AssertException;

public class WordMLReader extends OfficeXmlUtil {

    /**
     * Each callback defaults to doing nothing, so a subclass overrides only the ones its tag
     * needs.
     */
    private abstract static class WordMLControl {
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) throws TinyException, WordMLException {
        }

        void applyValue(WordMLReader reader, String tag, String value) throws WordMLException {
        }

        void end2(WordMLReader reader, String tag) throws TinyException, WordMLException {
        }
    }

    private static Map documentMap;
    private static Map bodyMap;
    private static Map paraMap;
    private static Map trPrMap;
    private static Map tblPrExMap;
    private static Map trMap;
    private static Map tblGridMap;
    private static Map tblBordersMap;
    private static Map tcMap;
    private static Map paraPropsMap;
    private static Map tblCellMarMap;
    private static Map assertMap;
    private static Map tcPrMap;
    private static Map runMap;
    private static Map runPropsMap;
    private static Map sectPrMap;
    protected Document document;
    private TableStyles tableStyles;
    private TableStyle tableStyle;
    protected int depth;
    public ArrayList blockItems;
    private int height = 0;

    private FootnoteProperty footnoteProperty;
    private ParaStyle paraStyle;
    private boolean left;
    private String ltr;
    private LinkedList padding;
    private ElementAlternateContent alternateContent;
    private static String[] tagNames;
    private static String[] attributeNames;

    /**
     * A per-cell marker, set in tcControl.start and read in trControl.end2.
     */
    private static class CellBordersSet {
        private boolean bottom;
        private boolean bottom2 = false;

        public void setBottom() {
            bottom = true;
        }

        public void setBottom2() {
            bottom2 = true;
        }

        public boolean isBottom() {
            return bottom;
        }

        public boolean isBottom2() {
            return bottom2;
        }
    }

    private static class tblStyleColBandSizeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            // TableStyles is created on the first band size and attached to the paragraph style,
            // so column and row band sizes share one instance. paraStyle must be set when this tag
            // is read.
            if (reader.tableStyles == null) {
                reader.tableStyles = new TableStyles();
                reader.paraStyle.setTblStyles(reader.tableStyles);
            }
            reader.tableStyles.vertBandSize = Integer.parseInt(attrs.getAttribute("w:val"), 10);
        }
    }

    private static class tblStyleRowBandSizeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            if (reader.tableStyles == null) {
                reader.tableStyles = new TableStyles();
                reader.paraStyle.setTblStyles(reader.tableStyles);
            }
            reader.tableStyles.horzBandSize = Integer.parseInt(attrs.getAttribute("w:val"), 10);
        }
    }

    private static class tblCellMarControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(tblCellMarMap);
        }
    }

    private static class tblLayoutControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            if (val == null) {
                // If this attribute is omitted, then the consuming application shall assume that the tables layout is
                // "autofit".
                reader.paraStatus().tableProps.getIsAutoFit().setValue(true);
            } else {
                // Only "fixed" or "Fixed" turns autofit off; every other value leaves it on.
                reader.paraStatus().tableProps.getIsAutoFit().setValue(!val.equals("Fixed") && !val.equals("fixed"));
            }
        }
    }

    private static class tblBordersControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(tblBordersMap);
        }
    }

    private static class tblCellSpacingControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            reader.paraStatus().tableProps.getCellSpacing().setDocxType(val);
            val = attrs.getAttribute("w:w");
            // w:w must be present, because Integer.parseInt throws NumberFormatException on null.
            reader.paraStatus().tableProps.getCellSpacing().getWidth().setValue(Integer.parseInt(val));
        }
    }

    private static class tbl_shdControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.readBackground(attrs, reader.paraStatus().tableProps.getBackground());
        }
    }

    private static class tbl_leftControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            // A missing w:w sets the padding to 0. The right, bottom and top handlers below follow
            // the same rule.
            if (val == null)
                reader.paraStatus().tableProps.getPadding().getLeft().setValue(0);
            else
                reader.paraStatus().tableProps.getPadding().getLeft().setValue(Integer.parseInt(val));
        }
    }

    private static class tbl_rightControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            if (val == null)
                reader.paraStatus().tableProps.getPadding().getRight().setValue(0);
            else
                reader.paraStatus().tableProps.getPadding().getRight().setValue(Integer.parseInt(val));
        }
    }

    private static class tbl_bottomControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            if (val == null)
                reader.paraStatus().tableProps.getPadding().getBottom().setValue(0);
            else
                reader.paraStatus().tableProps.getPadding().getBottom().setValue(Integer.parseInt(val));
        }
    }

    private static class tbl_topControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            if (val == null)
                reader.paraStatus().tableProps.getPadding().getTop().setValue(0);
            else
                reader.paraStatus().tableProps.getPadding().getTop().setValue(Integer.parseInt(val));
        }
    }

    private static class tcControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(tcMap);

            ElementCell cell = new ElementCell();

            // Style cell props are applied first, so the table borders and padding assigned below
            // go on top of them.
            if (reader.paraStatus().table.getProps().getStyle().isSet()) {
                ParaStyle laStyle = reader.document.getHeader().getStyle(reader.paraStatus().table.getProps().getStyle().getValue());
                if ((laStyle.getCellProps() != null))
                    cell.getProps().assign(laStyle.getCellProps(), 143);
            }

            // A row carrying tblPrEx has its own override props, and they win over the table props
            // for the borders and padding of every cell in that row.
            ElementTableProps tableProps2 = reader.paraStatus().row.getProps().getOverride();
            if (tableProps2 == null)
                tableProps2 = reader.paraStatus().table.getProps();

            if (!tableProps2.getBorder().getVertical().isNil()) {
                // The cell has not been added to the row yet, so getNumCells() is 0 for the first
                // cell. That cell takes the table's left border and every later cell takes the
                // inside vertical border. The right edge always gets the inside vertical border.
                cell.getProps().getBorder().getLeft().assign(reader.paraStatus().row.getNumCells() < 1 ? tableProps2.getBorder().getLeft() : tableProps2.getBorder().getVertical(), 143);
                cell.getProps().getBorder().getRight().assign(tableProps2.getBorder().getVertical(), 143);
            } else if ((reader.paraStatus().row.getNumCells() < 1) && !tableProps2.getBorder().getLeft().isNil()) {
                cell.getProps().getBorder().getLeft().assign(tableProps2.getBorder().getLeft(), 143);
            }

            if (!tableProps2.getBorder().getHorizontal().isNil()) {
                // The row was already added to the table in trControl.start, so getNumRows() is 1
                // while the first row's cells are read. Only that row takes the table's top
                // border; later rows take the inside horizontal border. The bottom edge always
                // takes the inside horizontal border here.
                cell.getProps().getBorder().getTop().assign(reader.paraStatus().table.getNumRows() <= 1 ? tableProps2.getBorder().getTop() : tableProps2.getBorder().getHorizontal(), 143);
                cell.getProps().getBorder().getBottom().assign(tableProps2.getBorder().getHorizontal(), 143);
            } else if ((reader.paraStatus().table.getNumRows() <= 1) && !tableProps2.getBorder().getTop().isNil()) {
                cell.getProps().getBorder().getTop().assign(tableProps2.getBorder().getTop(), 143);
            }

            // This marker is read back in trControl.end2. The row's last cell gets the table's
            // right border only while setBottom has not been called on its marker.
            cell.setVisitorData(new CellBordersSet());

            // Padding is copied from the row override or the table with setValueNoDirty, unlike
            // the setValue used for values read from attributes.
            cell.getProps().getPadding().getLeft().setValueNoDirty(tableProps2.getPadding().getLeft().getValue());
            cell.getProps().getPadding().getTop().setValueNoDirty(tableProps2.getPadding().getTop().getValue());
            cell.getProps().getPadding().getRight().setValueNoDirty(tableProps2.getPadding().getRight().getValue());
            cell.getProps().getPadding().getBottom().setValueNoDirty(tableProps2.getPadding().getBottom().getValue());

            reader.paraStatus().row.addCell(cell);

            reader.paraStatus().cell = cell;

            // state is tested before line 249 overwrites it with 2, so these two steps must stay
            // in this order.
            if (reader.paraStatus().state != 3) {
                reader.setParaStatus(reader.paraStatus());
                reader.paraStatus().body = cell.getBody();
            } else {
                reader.sdtStatus().state = 3;
            }
            reader.paraStatus().state = 2;
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            ElementList children = reader.paraStatus().body;

            // A cell whose getNumVertMerged() is -1 keeps no content. At most two body elements
            // are expected there, and they are dropped.
            if (reader.paraStatus().cell.getNumVertMerged() == -1) {
                AssertException._assert(reader.paraStatus().body.size() <= 2);
                children.clear();
            }

            // drop a trailing char and paragraph that directly follow a nested table
            if ((children.size() >= 3) && (children.lastElement() instanceof ElementChar) && (children.get(children.size() - 2) instanceof ElementPara) && (children.get(children.size() - 3) instanceof ElementTable)) {
                // The two removals drop the trailing char and paragraph, leaving the nested table
                // as the last child.
                children.removeLastElement();
                children.removeLastElement();
            }

            // This mirrors start: when the sdtStatus state is 3, the cell content is not closed
            // here.
            if (reader.sdtStatus().state != 3)
                reader.closeCellContent();
        }
    }

    private static class tcPrControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(tcPrMap);

            // Inside a style definition, cell properties go to the style; otherwise they go to the
            // current cell.
            if (reader.paraStyle != null)
                reader.paraStatus().cellProps = reader.paraStyle.getCellProps();
            else
                reader.paraStatus().cellProps = reader.paraStatus().cell.getProps();

            // This push must be matched by the pop in end2 so that propsStack stays balanced.
            reader.paraStatus().propsStack.push(reader.paraStatus().cellProps);
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            reader.paraStatus().cellProps = null;
            reader.paraStatus().propsStack.pop();
        }
    }

    private static class tblStyles_tcPrControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(tcPrMap);

            // Unlike tcPrControl, nothing is pushed onto propsStack here, and cellProps is not
            // reset when the tag closes.
            reader.paraStatus().cellProps = reader.tableStyle.getCellProps();
        }
    }

    private static class bidiVisualControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // A bidiVisual that is on means right-to-left, so Ltr is stored as its negation.
            reader.paraStatus().tableProps.getLtr().setValue(!parseOnOff(val));
        }
    }

    private static class gridAfterControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.paraStatus().rowProps.setCellsAfter(Integer.parseInt(attrs.getAttribute("w:val")));
        }
    }

    private static class wAfterControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.paraStatus().rowProps.setTwipsAfter(Integer.parseInt(attrs.getAttribute("w:w")));
        }
    }

    private static class wBeforeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.paraStatus().rowProps.setTwipsBefore(Integer.parseInt(attrs.getAttribute("w:w")));
        }
    }

    private static class gridBeforeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.paraStatus().rowProps.setCellsBefore(Integer.parseInt(attrs.getAttribute("w:val")));
        }
    }

    private static class tblHeaderControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // With no current row, the header flag is ignored.
            if (reader.paraStatus().row != null)
                reader.paraStatus().row.getIsHeader().setValue(parseOnOff(val));
        }
    }

    private static class cantSplitControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            reader.paraStatus().rowProps.getKeepTogether().setValue(parseOnOff(val));
        }
    }

    private static class trHeightControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");

            if (val == null) {
                // Without w:val the height is 0, the same as an "auto" rule.
                reader.paraStatus().rowProps.getHeight().setValue(0);
            } else {
                int height = Integer.parseInt(val);

                // The hyphenated attribute is read first; w:hRule is the fallback when it is
                // missing or empty.
                String val2 = attrs.getAttribute("w:h-rule");
                if ((val2 == null) || (val2.length() == 0))
                    val2 = attrs.getAttribute("w:hRule");
                // The sign carries the rule: "exact" stores a negative height, "auto" stores 0,
                // and any other rule or none keeps it positive. For w:val="360" with rule "exact",
                // the stored height is -360.
                if (val2 != null) {
                    if (val2.equals("exact"))
                        height = -height;
                    else if (val2.equals("auto"))
                        height = 0;
                }
                DebugTrace.traceIf(height == 0);

                reader.paraStatus().rowProps.getHeight().setValue(height);
            }
        }
    }

    private static class row_tblCellSpacingControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            reader.paraStatus().rowProps.getCellSpacing().setDocxType(val);
            val = attrs.getAttribute("w:w");
            // w:w must be present, because Integer.parseInt throws NumberFormatException on null.
            reader.paraStatus().rowProps.getCellSpacing().getWidth().setValue(Integer.parseInt(val));
        }
    }

    private static class row_jcControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            reader.paraStatus().rowProps.getAlignment().setDocxJustify(val);
        }
    }

    private static class tblPrExControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(tblPrExMap);

            // The override is built from the table props and tableProps then points at it, so
            // table-property handlers inside tblPrEx change only this row.
            reader.paraStatus().row.getProps().createOverride(reader.paraStatus().table.getProps());

            reader.paraStatus().tableProps = reader.paraStatus().row.getProps().getOverride();

            // This push must be matched by the pop in end2 so that propsStack stays balanced.
            reader.paraStatus().propsStack.push(reader.paraStatus().tableProps);
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            // After tblPrEx closes, tableProps is null, so table-property handlers must not run
            // until it is set again.
            reader.paraStatus().tableProps = null;

            reader.paraStatus().propsStack.pop();
        }
    }

    private static class trPrControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(trPrMap);

            // Inside a style definition, row properties go to the style; otherwise they go to the
            // current row.
            if (reader.paraStyle != null)
                reader.paraStatus().rowProps = reader.paraStyle.getRowProps();
            else
                reader.paraStatus().rowProps = reader.paraStatus().row.getProps();
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            // rowProps is non-null only between the start and end of trPr, so the row-property
            // handlers rely on running inside it.
            reader.paraStatus().rowProps = null;
        }
    }

    private static class tblWControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.paraStatus().tableProps.getWidth().setDocxType(attrs.getAttribute("w:type"));
            String val = attrs.getAttribute("w:w");
            // A missing w:w gives a width of 0; the type is set from w:type either way.
            int un = val == null ? 0 : Integer.parseInt(val);
            reader.paraStatus().tableProps.getWidth().getWidth().setValue(un);
        }
    }

    private static class tblOverlapControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // Any value other than "never" allows overlap. w:val must be present, or equals is
            // called on null.
            reader.paraStatus().tableProps.getOverlap().setValue(!val.equals("never"));
        }
    }

    private static class tblIndControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            reader.paraStatus().tableProps.getLeftMargin().setDocxType(val);
            val = attrs.getAttribute("w:w");
            // Without w:w only the type changes, and the width keeps its previous value.
            if (val != null)
                reader.paraStatus().tableProps.getLeftMargin().getWidth().setValue(Integer.parseInt(val));
        }
    }

    private static class tbl_jcControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.paraStatus().tableProps.getAlignment().setDocxJustify(attrs.getAttribute("w:val"));
        }
    }

    private static class trControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(trMap);

            // The row is added to the table before its cells are read, and tcControl counts rows
            // relying on this.
            reader.paraStatus().row = new ElementRow();

            if (reader.paraStatus().table.getProps().getStyle().isSet()) {
                ParaStyle laStyle = reader.document.getHeader().getStyle(reader.paraStatus().table.getProps().getStyle().getValue());
                if ((laStyle.getRowProps() != null))
                    reader.paraStatus().row.getProps().assign(laStyle.getRowProps(), 143);
            }

            reader.paraStatus().table.addRow(reader.paraStatus().row);
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            ElementCell lastCell = reader.paraStatus().row.getLastCell();
            CellBordersSet marker = (CellBordersSet) lastCell.getVisitorData();
            if ((marker != null) && !marker.isBottom()) {
                ElementTableProps tableProps2 = reader.paraStatus().row.getProps().getOverride();
                if (tableProps2 == null)
                    tableProps2 = reader.paraStatus().table.getProps();

                lastCell.getProps().getBorder().getRight().assign(tableProps2.getBorder().getRight(), 30);
            }

            reader.paraStatus().row = null;
        }
    }

    private static class tblGridControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.enterContext(tblGridMap);
        }
    }

    private static class tblLookControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            boolean firstRow = false;
            boolean lastRow = false;
            boolean firstCol = false;
            boolean lastCol = false;
            boolean noHorzBand = false;
            boolean noVertBand = false;

            String val = attrs.getAttribute("w:val");
            if (val != null) {
                // w:val is a hex bitmask, and the named attributes below override single flags.
                // For w:val="04A0" the bits are 0x400 + 0x80 + 0x20, giving firstRow, firstCol and
                // noVertBand.
                int flags = Integer.parseInt(val, 16);

                firstRow = (flags & 0x20) > 0;
                lastRow = (flags & 0x40) > 0;
                firstCol = (flags & 0x80) > 0;
                lastCol = (flags & 0x10) > 0;
                noHorzBand = (flags & 0x200) > 0;
                noVertBand = (flags & 0x400) > 0;
            }

            val = attrs.getAttribute("w:firstRow");
            if (val != null)
                firstRow = parseBoolean(val);

            val = attrs.getAttribute("w:lastRow");
            if (val != null)
                lastRow = parseBoolean(val);

            val = attrs.getAttribute("w:firstColumn");
            if (val != null)
                firstCol = parseBoolean(val);

            val = attrs.getAttribute("w:lastColumn");
            if (val != null)
                lastCol = parseBoolean(val);

            val = attrs.getAttribute("w:noHBand");
            if (val != null)
                noHorzBand = parseBoolean(val);

            val = attrs.getAttribute("w:noVBand");
            if (val != null)
                noVertBand = parseBoolean(val);

            // One flag controls both bands in each direction.
            reader.paraStatus().tableProps.getTblStyleProps().band1Vert = !noVertBand;
            reader.paraStatus().tableProps.getTblStyleProps().band2Vert = !noVertBand;
            reader.paraStatus().tableProps.getTblStyleProps().band1Horz = !noHorzBand;
            reader.paraStatus().tableProps.getTblStyleProps().band2Horz = !noHorzBand;

            reader.paraStatus().tableProps.getTblStyleProps().firstCol = firstCol;
            reader.paraStatus().tableProps.getTblStyleProps().lastCol = lastCol;
            reader.paraStatus().tableProps.getTblStyleProps().firstRow = firstRow;
            reader.paraStatus().tableProps.getTblStyleProps().lastRow = lastRow;
        }
    }

    private static class gridColControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            // Each gridCol appends one width, so the column order follows document order.
            reader.paraStatus().table.getProps().addGridCol(Integer.parseInt(val));
        }
    }
}
