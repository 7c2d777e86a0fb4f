package net.evsavo.format.wordml;

import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

/**
 * Reader for WordML documents.
 */
public class WordMLReader extends OfficeMLReader {

    private static Map documentControls;

    /** Tag handlers within the table borders. */
    private static Map borderStyles;

    private static Map bodyControls;

    private static Map paraControls;

    private static Map runControls;

    private static Map tagControls;

    private static Map sectionControls;

    private static Map styleControls;

    private static Map numberingControls;

    private static Map settingsControls;

    /** Tag handlers within the row override table properties. */
    private static Map tblPrExChildControls;

    /** Tag handlers within the table cell margins. */
    private static Map tblCellMarChildControls;

    /** Tag handlers within the table grid. */
    private static Map tblGridChildControls;

    /** Tag handlers within a row. */
    private static Map trChildControls;

    /** Tag handlers within the row properties. */
    private static Map trPrChildControls;

    /** Tag handlers within a cell. */
    private static Map tcChildControls;

    /** Tag handlers within the cell properties. */
    private static Map tcPrChildControls;

    /** Tag handlers within the cell properties of a table style. */
    private static Map tbstyleTcPrChildControls;

    protected Document document;

    /** The table styles of the current style, created on first use. */
    private TableStyles tableStyles;

    public ArrayList elements;

    private ParaStyle currentStyle;

    private FootnoteProperty footnoteProperty;

    private int level = 0;

    private boolean left;

    protected int flags;

    private Map ltr;

    private boolean padding;

    private static Logger logger = Logger.getLogger(WordMLReader.class);

    private static String[] rightNames;

    ////////////////////////////////////////////////////////////////////////////
    //  WORDML CONTROLS, BY TAG
    ////////////////////////////////////////////////////////////////////////////

    /**
     * A handler for a given tag, i.e. a tag handler.
     */
    private static abstract class WordMLControl
    {
        /**
         * Handle the start of a tag and its attributes.
         *
         * @param rdr Reader class that we are working with.
         * @param tagName The tag we are working on.
         * @param attributes Attributes of the tag.
         * @throws TinyException If a problem.
         */
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
            throws TinyException, WordMLException
        {
        }

        /**
         * Handle the end of a tag.
         *
         * @param rdr Reader class that we are working with.
         * @param tagName The tag we are working on.
         * @throws TinyException If a problem.
         */
        void handleEnd(WordMLReader rdr, String tagName)
            throws TinyException, WordMLException
        {
        }

        /**
         * Handle the text inside a tag.
         *
         * @param rdr Reader class that we are working with.
         * @param tagName The tag we are working on.
         * @param text The text of the tag.
         * @throws WordMLException If a problem.
         */
        void applyText(WordMLReader rdr, String tagName, String text)
            throws WordMLException
        {}
    }

    /** Table columns. */
    private static class gridColControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:w");
            rdr.getParaStatus().table.getProps().addGridCol(Integer.parseInt(s));
        }
    }

    /** Table cells. */
    private static class tcControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tcChildControls);
    
        	ElementCell cell = new ElementCell();

        	// Cell properties start from the table style's cell properties, before any border or
        	// padding is applied. The values from the override or table below are then written on
        	// top.
        	if (rdr.getParaStatus().table.getProps().getStyle().isSet() == true) {
	   			ParaStyle style = rdr.document.getHeader().getStyle(rdr.getParaStatus().table.getProps().getStyle().getValue());
	   			if (style.getCellProps() != null)
	   				cell.getProps().assign(style.getCellProps(), 143);
        	}

            // Borders and padding come from the row's tblPrEx override when one exists, or from
            // the table's properties otherwise. trControl.handleEnd makes the same choice for the
            // last cell's right border.
            ElementTableProps override = rdr.getParaStatus().row.getProps().getOverride();
            if (override == null)
            	override = rdr.getParaStatus().table.getProps();
            // When no inner vertical border is set, only the first cell gets a left border and no
            // cell gets a right border here. The right edge of the last cell is set later, in
            // trControl.handleEnd.
            if (override.getBorder().getVertical().isNil() == false) {
                // A row has no cells yet when its first cell is built, so a count under 1 marks
                // the leftmost cell. It takes the outer left border, and every other cell takes
                // the inner vertical border. This test depends on addCell running further down;
                // moving addCell above this block would give the first cell the inner border.
                cell.getProps().getBorder().getLeft().assign((rdr.getParaStatus().row.getNumCells() < 1 ? override.getBorder().getLeft() : override.getBorder().getVertical()), 143);
                cell.getProps().getBorder().getRight().assign(override.getBorder().getVertical(), 143);
            }
            else if ((rdr.getParaStatus().row.getNumCells() < 1) && (override.getBorder().getLeft().isNil() == false))
                cell.getProps().getBorder().getLeft().assign(override.getBorder().getLeft(), 143);

            if (override.getBorder().getHorizontal().isNil() == false) {
                // The current row was added to the table in trControl before any of its cells, so
                // the first row sees a row count of 1, not 0. That is why the test is "<= 1". The
                // first row's top edge gets the table's top border; later rows get the inner
                // horizontal border.
                cell.getProps().getBorder().getTop().assign((rdr.getParaStatus().table.getNumRows() <= 1 ? override.getBorder().getTop() : override.getBorder().getHorizontal()), 143);
                cell.getProps().getBorder().getBottom().assign(override.getBorder().getHorizontal(), 143);
            }
            else if ((rdr.getParaStatus().table.getNumRows() <= 1) && (override.getBorder().getTop().isNil() == false))
                cell.getProps().getBorder().getTop().assign(override.getBorder().getTop(), 143);
        	// A new tracker starts with no borders marked as set. trControl.handleEnd reads it to
        	// decide whether the last cell's right border is still to be filled.
        	cell.setVisitorData(new CellBordersSet());
        	
        	
        	// the cell starts with the padding of the override (or table) properties
        	cell.getProps().getPadding().getLeft().setValueNoDirty(override.getPadding().getLeft().getValue());
        	cell.getProps().getPadding().getTop().setValueNoDirty(override.getPadding().getTop().getValue());
        	cell.getProps().getPadding().getRight().setValueNoDirty(override.getPadding().getRight().getValue());
        	cell.getProps().getPadding().getBottom().setValueNoDirty( override.getPadding().getBottom().getValue());

            rdr.getParaStatus().row.addCell(cell);
            rdr.getParaStatus().cell = cell;

            // When the state is not 3, the cell's body becomes the place new content goes. When it
            // is 3, the body is left unchanged and the sdt depth is set to 3 instead. handleEnd
            // checks that depth to decide whether to close the cell body.
            if (rdr.getParaStatus().state != 3) {

					rdr.setParaStatus(rdr.getParaStatus());
                
                rdr.getParaStatus().body = cell.getBody();
            }
            else
                rdr.getSdtStatus().depth = 3;

            rdr.getParaStatus().state = 2;
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
            ElementList body = rdr.getParaStatus().body;

            // A cell that only continues a vertical merge may hold at most its merge paragraph and
            // that paragraph's character. Anything larger fails the assertion, and the body is
            // cleared so the merged cell adds no content.
            if (rdr.getParaStatus().cell.getNumVertMerged() == -1) {
            	// cell is just the vertical merge, a null, good too. If we have more, something weird is going on
            	AssertException._assert(rdr.getParaStatus().body.size() <= 2);
            	body.clear(); 
            }

            // if an empty cell it ends with a table followed by a paragraph - a phantom paragraph! And the paragraph has no length
            if ((body.size() >= 3) && (body.getTail() instanceof ElementChar) && (body.get(body.size()-2) instanceof ElementPara) && 
            		(body.get(body.size()-3) instanceof ElementTable)) {
            	body.removeTail();  // last one is the character for the paragraph
            	body.removeTail();
            }

            // This is only closed when applyAttributes replaced the body, that is, when the depth
            // was not set to 3.
            if (rdr.getSdtStatus().depth != 3)
                rdr.closeCellBody();
        }
    }

    /** The styles for the cells. */
    private static class tcPrControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tcPrChildControls);

        	// Inside a style definition, cell properties are written to the style. Otherwise they
        	// go to the cell currently being read. Child handlers such as tcWControl write through
        	// cellProps, so it must be set before they run.
        	if (rdr.currentStyle != null)
        		rdr.getParaStatus().cellProps = rdr.currentStyle.getCellProps();
        	else
        		rdr.getParaStatus().cellProps = rdr.getParaStatus().cell.getProps();
        	// Each push here is matched by the pop in handleEnd. An unbalanced tcPr would leave
        	// the wrong properties on top of the stack.
        	rdr.getParaStatus().propsStack.push(rdr.getParaStatus().cellProps);
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
        	rdr.getParaStatus().cellProps = null;
        	rdr.getParaStatus().propsStack.pop();
        }
    }

    /** The styles for the cells. */
    private static class tblStyles_tcPrControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	// Only the child handlers are switched here. cellProps is not assigned, so children
        	// that write through it depend on it having been set elsewhere.
        	rdr.applyStyle(tcPrChildControls);
        }

    }

    /** Background pattern and color for the cells. */
    private static class tbstyle_shdControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            // This writes to the current style's cell background, so currentStyle must be non-null
            // here.
            rdr.readStyleShading(attributes, rdr.currentStyle.getCellProps().getBackground());
        }
    }

    /** Width of a table cell. */
    private static class tcWControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().cellProps.getWidth().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            // When w:w is absent, the width is 0.
            int w = (s == null ? 0 : Integer.parseInt(s));
            rdr.getParaStatus().cellProps.getWidth().getWidth().setValue(w);
        }
    }

    /** Right-to-left table. */
    private static class bidiVisualControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            // w:bidiVisual turns on right-to-left, so the value is stored inverted as LTR. A
            // "true" value gives LTR false.
            rdr.getParaStatus().tableProps.getLtr().setValue(!toBoolean(s));
        }
    }

    /** A row. */
    private static class trControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(trChildControls);
            // The row is created and added to the table before its children are read. That way
            // cells see it both as paraStatus.row and in the table's row count.
            rdr.getParaStatus().row = new ElementRow();

            if (rdr.getParaStatus().table.getProps().getStyle().isSet() == true) {
            	ParaStyle style = rdr.document.getHeader().getStyle(rdr.getParaStatus().table.getProps().getStyle().getValue());
                if (style.getRowProps() != null)
                    rdr.getParaStatus().row.getProps().assign(style.getRowProps(), 143);
            }

            rdr.getParaStatus().table.addRow(rdr.getParaStatus().row);
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
            // fixup right border
            ElementCell cell = rdr.getParaStatus().row.getLastCell();
            // Only a cell built by tcControl carries a CellBordersSet. A null tracker leaves the
            // right border as it is.
            CellBordersSet visitorData = (CellBordersSet) cell.getVisitorData();
            if ((visitorData != null) && (visitorData.isLeftSet() == false)) {
	            ElementTableProps override = rdr.getParaStatus().row.getProps().getOverride();
	            if (override == null)
	            	override = rdr.getParaStatus().table.getProps();
	            // When the right border is still open, the last cell takes the outer right border
	            // of the override or table.
	            cell.getProps().getBorder().getRight().assign(override.getBorder().getRight(), 30);
            }

            // Clearing the row means row-level handlers have no row to write to after </w:tr>.
            rdr.getParaStatus().row = null;
        }
    }

    /** The override style (applies only to one row) - we duplicate style but create override variables. */
    private static class tblPrExControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(tblPrExChildControls);
            // The override starts as a copy of the table's properties. tableProps is then pointed
            // at the override, so the table-level child handlers write to this row only and leave
            // the table unchanged.
            rdr.getParaStatus().row.getProps().createOverride(rdr.getParaStatus().table.getProps());
            rdr.getParaStatus().tableProps = rdr.getParaStatus().row.getProps().getOverride();
            // Each push here is matched by the pop in handleEnd.
            rdr.getParaStatus().propsStack.push(rdr.getParaStatus().tableProps);
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
            rdr.getParaStatus().tableProps = null;
            rdr.getParaStatus().propsStack.pop();
        }
    }

    /** The styles for the rows. */
    private static class trPrControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(trPrChildControls);
            // Row properties go to the style while a style definition is being read, and to the
            // current row otherwise. The row handlers that follow write through rowProps.
            if (rdr.currentStyle != null)
	            rdr.getParaStatus().rowProps = rdr.currentStyle.getRowProps();
            else
            	rdr.getParaStatus().rowProps = rdr.getParaStatus().row.getProps();
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
        	rdr.getParaStatus().rowProps = null;
        }
    }

    /** Cant split between rows? If set, rows are kept on one page. */
    private static class cantSplitControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            rdr.getParaStatus().rowProps.getKeepTogether().setValue(toBoolean(s));
        }
    }

    /** Width after the last cell of a row. */
    private static class wAfterControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            // w:w must be present and an integer, or Integer.parseInt throws
            // NumberFormatException. The same holds for the other w:w and w:val reads parsed
            // without a null check.
            rdr.getParaStatus().rowProps.setTwipsAfter(Integer.parseInt(attributes.getValue("w:w")));
        }
    }

    /** Width before the first cell of a row. */
    private static class wBeforeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.setTwipsBefore(Integer.parseInt(attributes.getValue("w:w")));
        }
    }

    /** Grid columns after the last cell of a row. */
    private static class gridAfterControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.setCellsAfter(Integer.parseInt(attributes.getValue("w:val")));
        }
    }

    /** Grid columns before the first cell of a row. */
    private static class gridBeforeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.setCellsBefore(Integer.parseInt(attributes.getValue("w:val")));
        }
    }

    /** Row height. */
    private static class trHeightControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String val = attributes.getValue("w:val");
            // A missing w:val is stored as 0, which means automatic height.
            if (val == null)
                rdr.getParaStatus().rowProps.getHeight().setValue(0);
            
            else {
                // height of row in twips. positive = min height, negative = exact height (no allow for bigger), 0 = dont care/auto
                int h = Integer.parseInt(val);

                // Both spellings of the rule attribute are read. The hyphenated one is tried
                // first, and the camelCase one is used when it is missing or empty.
                String hrl = attributes.getValue("w:h-rule");
                if ((hrl == null) || (hrl.length() == 0))
                	hrl = attributes.getValue("w:hRule");

                // Example: w:val="400" with rule "exact" is stored as -400, and rule "auto" stores
                // 0. Any other rule, or no rule, keeps +400 as a minimum height.
                if (hrl != null) {
                    if (hrl.equals("exact"))
                        h = -h;
                    else if (hrl.equals("auto"))
                        h = 0;
                }
                Checks.check(h == 0);
                rdr.getParaStatus().rowProps.getHeight().setValue(h);
            }
        }
    }

    /** Cell spacing. */
    private static class row_tblCellSpacingControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.getCellSpacing().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            rdr.getParaStatus().rowProps.getCellSpacing().getWidth().setValue(Integer.parseInt(s));
        }
    }

    /** Row alignment. */
    private static class row_jcControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {//<tr>.<trPr>.<jc w:val="center" />
            String val = attributes.getValue("w:val");
            rdr.getParaStatus().rowProps.getAlignment().setDocxJustify(val);
        }
    }

    /** Header row? */
    private static class tblHeaderControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            rdr.getParaStatus().row.getIsHeader().setValue(toBoolean(s));
        }
    }

    /** The table. */
    private static class tbl_topControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            // A tag without w:w sets this padding side to 0 rather than leaving it unchanged. The
            // same applies to the other three sides.
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getTop().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getTop().setValue(Integer.parseInt(w));
        }
    }

    /** The table. */
    private static class tbl_leftControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getLeft().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getLeft().setValue(Integer.parseInt(w));
        }
    }

    /** The table. */
    private static class tbl_bottomControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getBottom().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getBottom().setValue(Integer.parseInt(w));
        }
    }

    /** The table. */
    private static class tbl_rightControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getRight().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getRight().setValue(Integer.parseInt(w));
        }
    }

    /** The table. */
    private static class tblLayoutControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:type");
            // With no w:type the table is not auto-fit. "fixed" or "Fixed" also turn auto-fit off,
            // and any other value turns it on.
            if (s == null)
                rdr.getParaStatus().tableProps.getIsAutoFit().setValue(false);
            else
                rdr.getParaStatus().tableProps.getIsAutoFit().setValue(!(s.equals("Fixed") || s.equals("fixed"))); // may be fixed or Fixed
        }
    }

    /** The table. */
    private static class tblCellMarControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(tblCellMarChildControls);
        }
    }

    /** The table. */
    private static class tblStyleRowBandSizeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	// Row band size, column band size and tbstyle tcPr share one TableStyles per reader.
        	// Whichever tag comes first creates it and attaches it to currentStyle, so
        	// currentStyle must be non-null then.
        	if (rdr.tableStyles == null) {
        		rdr.tableStyles = new TableStyles();
    			rdr.currentStyle.setTblStyles(rdr.tableStyles);
        	}

            rdr.tableStyles.horzBandSize = Integer.parseInt(attributes.getValue("w:val"), 10);
        }
    }

    /** The table. */
    private static class tblStyleColBandSizeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	if (rdr.tableStyles == null) {
        		rdr.tableStyles = new TableStyles();
    			rdr.currentStyle.setTblStyles(rdr.tableStyles);
        	}

            rdr.tableStyles.vertBandSize = Integer.parseInt(attributes.getValue("w:val"), 10);
        }
    }

    /** The table. */
    private static class tblLookControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	boolean firstRow = false, lastRow = false, firstCol = false, lastCol = false, noHBand = false, noVBand = false;
            
        	// first pass bit mask
        	String s = attributes.getValue("w:val");
        	if (s != null) {
        		// w:val is a hex mask. Example: "04A0" is 0x4A0, which sets firstRow (0x20),
        		// firstCol (0x80) and noVBand (0x400). lastRow, lastCol and noHBand stay false.
        		int val = Integer.parseInt(s, 16);
        		firstRow = (val & 32) > 0;
        		lastRow = (val & 64) > 0;
        		firstCol = (val & 0x80) > 0;
        		lastCol = (val & 0x10) > 0;
        		noHBand = (val & 0x200) > 0;
        		noVBand = (val & 0x400) > 0;
        	}

            // Atributes: firstRow='true' lastRow='true' firstColumn='true' lastColumn='true' noHBand='true' noVBand='true'
        	s = attributes.getValue("w:firstRow");
        	if (s != null)
        		firstRow = parseOnOff(s);
        	
        	s = attributes.getValue("w:lastRow");
        	if (s != null)
        		lastRow = parseOnOff(s);
        	
        	s = attributes.getValue("w:firstColumn");
        	if (s != null)
        		firstCol = parseOnOff(s);
        	
        	s = attributes.getValue("w:lastColumn");
        	if (s != null)
        		lastCol = parseOnOff(s);
        	
        	s = attributes.getValue("w:noHBand");
        	if (s != null)
        		noHBand = parseOnOff(s);
        	
        	s = attributes.getValue("w:noVBand");
        	if (s != null)
        		noVBand = parseOnOff(s);

        	// Both bands in each direction follow one flag, so noVBand turns off band1Vert and
        	// band2Vert together.
        	rdr.getParaStatus().tableProps.getTblStyleProps().band1Vert = !noVBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().band2Vert = !noVBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().band1Horz = !noHBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().band2Horz = !noHBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().firstCol = firstCol; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().lastCol = lastCol; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().firstRow = firstRow; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().lastRow = lastRow; 
        }
    }

    /** The table. */
    private static class tblWControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getWidth().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            int w = (s == null ? 0 : Integer.parseInt(s));
            rdr.getParaStatus().tableProps.getWidth().getWidth().setValue(w);
        }
    }

    /** The table. */
    private static class tbl_shdControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.readShading(attributes, rdr.getParaStatus().tableProps.getBackground(), false);
        }
    }

    /** The table. */
    private static class tbl_jcControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getAlignment().setDocxJustify(attributes.getValue("w:val"));
        }
    }

    /** The table. */
    private static class tblCellSpacingControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getCellSpacing().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            rdr.getParaStatus().tableProps.getCellSpacing().getWidth().setValue(Integer.parseInt(s));
        }
    }

    /** The table. */
    private static class tblIndControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getLeftMargin().setDocxType(attributes.getValue("w:type"));
            String s = attributes.getValue("w:w");
            // The type is always recorded, but the indent width is only changed when w:w is
            // present.
            if (s != null)
                rdr.getParaStatus().tableProps.getLeftMargin().getWidth().setValue(Integer.parseInt(s));
        }
    }

    /** The table. */
    private static class tblOverlapControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            // Overlap is allowed for any value except "never". w:val must be present.
            rdr.getParaStatus().tableProps.getOverlap().setValue(!s.equals("never"));
        }
    }

    /** The table. */
    private static class tblBordersControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            // This only switches to the border tag handlers. Those handlers read and apply the
            // individual borders.
            rdr.applyStyle(borderStyles);
        }
    }

    /** The table. */
    private static class tbstyle_tcprControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tbstyleTcPrChildControls);

        	// The TableStyles is created after the handlers are switched, but before any child tag
        	// is read. This ensures children find it already attached to currentStyle.
        	if (rdr.tableStyles == null) {
        		rdr.tableStyles = new TableStyles();
        		rdr.currentStyle.setTblStyles(rdr.tableStyles);
        	}
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
        	rdr.getParaStatus().cellProps = null;
        }
    }

    /**
     * The grid of the table.
     */
    private static class tblGridControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tblGridChildControls);
        }
    }

    /**
     * Tracks which borders of a cell have been set.
     */
    private static class CellBordersSet
    {
    	private boolean leftSet = false;
        private boolean bottomSet = false;
		/**
		 * Only leftSet is read in this file, by trControl.handleEnd. The flags are set while
		 * borders are read.
		 */
		public void setLeftSet()
        {
			leftSet = true;
        }
		public void setBottom()
        {
			bottomSet = true;
        }
		public boolean isLeftSet()
        {
			return leftSet;
        }
		public boolean isBottom()
        {
			return bottomSet;
        }
    }

}
