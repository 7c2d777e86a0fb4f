package net.evsavo.format.xlsx;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.StyleInfo;
import net.evsavo.document.TableStyle;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Check;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.AbstractFormatReader;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.PathUtil;
import net.evsavo.xmlreport.ControlRegistry;

/**
 * Parses the worksheets of an OOXML XLSX document.
 */
public class WorkbookStylesReader extends AbstractFormatReader
{
    // tag to control maps, one for each level of the sheet being parsed
	private static Map worksheetControls;
	private static Map sheetLevelControls;
	private static Map sheetDataControls;
	private static Map rowControls;
	private static Map cellControls;
	private static Map inlineStringControls;
	private static Map richRunControls;
	private static Map colsControls;
	private static Map mergeCellsControls;
	private static Map hyperlinksControls;
	private static Map headerFooterControls;
	private static Map rowBreaksControls;
	private static Map colBreaksControls;
	private static Map drawingControls;

    private DifferentialStyleBuilder styleBuilder;
    public ArrayList drawings;
    // all the styles in the workbook
    public TableStyle tableStyle;
    // width of a digit in the default font, in twips
    private int digitWidth;
    private pptTheme theme;
    private boolean inCell;
    private StyleInfo styleInfo;
    private ElementTable sheet;
    // temp while processing break tags
    private ArrayList colBreaks;
    private Map cellStyles;
    private Point cellRef;
    private List excelDrawings;
    // depth of nested sheets
    private int sheetLevel;
    // text of the header/footer being read
	private String headerFooterText;
	protected int flags;
    OpcPackage relations;
	private String lastFormula = "";
    private static ControlRegistry registry = new ControlRegistry();
    private static int sheetCount;
    private static int rowCount;
    private static int cellCount;
    private static int drawingCount;
    // an XLSX worksheet has at most 16384 columns (A through XFD)
    private static final int MAX_SHEET_COLUMNS = 16384;

    private static class ExcelDrawing
    {
        public String name;
        public ElementPict picture;
        public Point fromCell;
        public Point toCell;
        public Point extentPoint;

        public ExcelDrawing()
        {
            picture = new ElementPict();
            picture.setPosFromX(1);
            picture.setPosFromY(1);
            fromCell = new Point(0, 0);
            toCell = new Point(0, 0);
            extentPoint = new Point(0, 0);
        }
    }

    private static class XlsxControl
    {
        // called when the tag starts
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs) throws WordMLException
        {
        }

        // called with the text inside the tag
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
        }

        // called when the tag ends
        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
        }

    }

    private static class excel_sheetDataControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.pushPos(src.pos);
            src.pos.table = new ElementTable();
            src.pos.tableProps = src.pos.table.getProps();
            src.pos.cellList = new ArrayList();
            src.pos.table.setLevel(src.sheetLevel + 1);
            src.sheet = src.pos.table;

            src.pushControls(WorkbookStylesReader.sheetDataControls);
            src.sheetLevel++;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            ElementTable table = src.pos.table;
            if (src.section.getMode().equals("WR_DATA") && (src.flags & 1) != 0)
            {
                StringBuffer toString = new StringBuffer();
                for (int r = 0; r<table.getNumRows(); r++)
                {
                    for (Iterator itr = table.getRow(r).getCell(0).iterator(); itr.hasNext(); )
                    {
                        Element ele = (Element) itr.next();
                        if (ele instanceof ElementText)
                            toString.append(((ElementText) ele).getText());
                    }
                }
                if (toString.length() > 0)
                    src.context.getDocument().setPlainText(toString.toString());
            }

            src.popPos();
            src.pos.body.add(table);

            src.sheetLevel--;
            if (src.sheetLevel == 0)
            {
                // remove any empty rows at bottom
                for (int r = table.getNumRows() - 1; r>=0 && table.getRow(r).getNumCells() <= 0; r--)
                    table.deleteRows(r, 1);

                int maxCols = 0;
                for (int r = 0; r<table.getNumRows(); r++)
                    maxCols = Math.max(maxCols, table.getRow(r).getNumCells());
                src.section.setColumnCount(maxCols);
                for (int r = 0; r<table.getNumRows(); r++)
                {
                    src.pos.row = table.getRow(r);
                    while (src.pos.row.getNumCells() < maxCols)
                        src.addEmptyCell();
                }
            }
        }

    }

    private static class excel_drawingControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String val = xAttrs.get("r:id");
            String val2 = PathUtil.normalize(PathUtil.resolve("xl/worksheet", src.relations.getRelationship((Object) val).getTarget()));

            for (Iterator itr = src.excelDrawings.iterator(); itr.hasNext();)
            {
                ExcelDrawing drawing = (ExcelDrawing) itr.next();

                if (!drawing.name.equals(val2))
                {
                    Check.trap();
                    continue;
                }

                ElementTable sheet = src.sheet;
                src.pos.table = sheet;
                src.ensureRows(drawing.toCell.y + 1);
                src.ensureColumns(drawing.toCell.x + 1);

                int height = drawing.extentPoint.y - drawing.picture.getTop();
                for (int r = drawing.fromCell.y; r < drawing.toCell.y; r++)
                    height += Math.abs(sheet.getRow(r).getProps().getHeight().getValue());
                drawing.picture.setDisplayHeight(height);

                int width = drawing.extentPoint.x - drawing.picture.getLeft();
                ElementRow row = sheet.getRow(drawing.fromCell.y);
                for (int c = drawing.fromCell.x; c < drawing.toCell.x; c++)
                {
                    if (c < src.section.getNumColumns())
                        width += src.section.getColumn(c).getWidth();
                    else
                        width += 1057;
                }
                drawing.picture.setDisplayWidth(width);

                ElementCell cell = row.getCell(row.getColIndex(drawing.fromCell.x));
                LinkedList body = cell.getBody();
                if (body.size() < 2 || !(body.get(0) instanceof ElementPara) || !(body.get(1) instanceof ElementChar))
                {
                    src.pos.para = new ElementPara(src.context.getDocument());
                    cell.addBody(src.pos.para);
                    src.pos.ch = new ElementChar(src.pos.para);
                    cell.addBody(src.pos.ch);
                }
                drawing.picture.setLeft(drawing.picture.getLeft() - cell.getProps().getPadLeft().getValue());
                drawing.picture.setTop(drawing.picture.getTop() - cell.getProps().getPadTop().getValue());

                body.add(2, drawing.picture);
            }
        }

    }

    private static class col_brkControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String id = xAttrs.get("id");
            src.colBreaks.add(new Integer(Integer.parseInt(id) - 1));
        }

    }

    private static class excel_colBreaksControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.colBreaks = new ArrayList();
            src.pushControls(WorkbookStylesReader.colBreaksControls);
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.sheet.getProps().setCellBreaks(src.colBreaks);
        }

    }

    private static class row_brkControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String id = xAttrs.get("id");
            src.sheet.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
        }

    }

    private static class excel_rowBreaksControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.pushControls(WorkbookStylesReader.rowBreaksControls);
        }
    }

    private static class excel_pageSetupControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String val = xAttrs.get("orientation");
            if (val != null && val.equals("landscape"))
            {
                src.section.getLandscape().setValue(true);
                src.section.getPaperWidth().setValue(792 * 20);
                src.section.getPaperHeight().setValue(612 * 20);
            }

            val = xAttrs.get("fitToWidth");
            if (val != null)
                src.section.getFitToWidth().setValue(Integer.parseInt(val));

            val = xAttrs.get("fitToHeight");
            if (val != null)
                src.section.getFitToHeight().setValue(Integer.parseInt(val));

            val = xAttrs.get("scale");
            if (val != null)
                src.section.getScale().setValue(Integer.parseInt(val));

            val = xAttrs.get("paperSize");
            if (val != null && val.length() > 0)
            {
                int pos = Integer.parseInt(val);
                if (1 <= pos && pos <= WorkbookStylesReader.paperHeights.length)
                {
                    if (!src.section.getLandscape().getValue())
                    {
                        src.section.getPaperWidth().setValue(WorkbookStylesReader.paperWidths[pos - 1]);
                        src.section.getPaperHeight().setValue(WorkbookStylesReader.paperHeights[pos - 1]);
                    }
                    else
                    {
                        src.section.getPaperWidth().setValue(WorkbookStylesReader.paperHeights[pos - 1]);
                        src.section.getPaperHeight().setValue(WorkbookStylesReader.paperWidths[pos - 1]);
                    }
                }
                else
                    Check.trap();
            }
        }

    }

    private static class excel_pageMarginsControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String val = xAttrs.get("left");
            if (val != null && val.length() > 0)
                src.section.getMarginLeft().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("top");
            if (val != null && val.length() > 0)
                src.section.getMarginTop().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("right");
            if (val != null && val.length() > 0)
                src.section.getMarginRight().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("bottom");
            if (val != null && val.length() > 0)
                src.section.getMarginBottom().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("header");
            if (val != null && val.length() > 0)
                src.section.getMarginHeader().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("footer");
            if (val != null && val.length() > 0)
                src.section.getMarginFooter().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));
        }

    }

    private static class mergeCellControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            Point[] pts = WorkbookStylesReader.parseAreaRef(xAttrs.get("ref"));
            int delta = pts[1].x - pts[0].x;
            if (delta > 0)
            {
				for (int r = pts[0].y; r<=pts[1].y; r++)
				{
	                ElementRow row = src.sheet.getRow(r);
					int col = 0;
	                int cur = 0;
					while (col < pts[0].x)
					{
						col += row.getCell(cur).getNumHorzMerge();
						cur++;
					}
	            	ElementCell cell = row.getCell(cur);
	                cell.setProps(new ElementCellProps(cell.getProps()));
	                cell.setNumHorzMerge(cell.getNumHorzMerge() + delta);
	                // adjust the width of the merged cell
	                if (row.getNumCells() > cur + delta)
	                {
	                	for (int i = cur + 1; i<cur + 1 + delta; i++)
							cell.getProps().setWidth(cell.getProps().getWidth() + row.getCell(i).getProps().getWidth());
	                }
	                else
	                {
		                if (src.section.getNumColumns() > cur + delta)
		                {
		                	Check.trap();
		                	for (int i = cur + 1; i<cur + 1 + delta; i++)
								cell.getProps().setWidth(cell.getProps().getWidth() + src.section.getColumn(i).getWidth());
		                }
		                else
		                	AssertException._assert(false);
	                }
	                // fix right border
	                ElementCell act = row.getCell(cur + delta);
	                cell.getProps().getRightBorder().assign(act.getProps().getRightBorder(), 47);
	                // delete the merged cells
	                int count = Math.min(delta, row.getNumCells() - cur - 1);
	                if (count > 0)
	                	row.deleteCells(cur + 1, count);
				}
            }

            delta = pts[1].y - pts[0].y;
            if (delta > 0)
            {
            	ElementCell topCell = null;
				for (int r = pts[0].y; r<=pts[1].y; r++)
				{
	                ElementRow row = src.sheet.getRow(r);
					int col = 0;
	                int cur = 0;
					while (col < pts[0].x)
					{
						col += row.getCell(cur).getNumHorzMerge();
						cur++;
					}
	            	ElementCell cell = row.getCell(cur);
	                cell.setProps(new ElementCellProps(cell.getProps()));
	               	if (topCell == null)
	               	{
	                    cell.setNumVertMerged(delta + 1);
	                	topCell = cell;
	               	}
	               	else
	               	{
	               		cell.getBody().clear();
	               		cell.setVertMergeParent(topCell);
	               		if (r == pts[1].y)
	               		{
		    	            cell.setLastVertMerged(true);
	               			topCell.getProps().getBottomBorder().assign(cell.getProps().getBottomBorder(), 47);
	               		}
	               	}

				}
            }
        }

    }

    private static class excel_mergeCellsControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.pushControls(WorkbookStylesReader.mergeCellsControls);
        }
    }

    private static class excel_hyperlinkControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            Point pt = WorkbookStylesReader.parseCellRef(xAttrs.get("ref"));
            String id = xAttrs.get("r:id");
            String url = src.relations.getRelationship((Object) id).getTarget();
            src.sheet.getRow(pt.y).getCell(pt.x).setHyperlink(url);
        }

    }

    private static class excel_hyperlinksControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.pushControls(WorkbookStylesReader.hyperlinksControls);
        }
    }

    private static class firstFooterControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.section.setHeader(5, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }

    private static class evenFooterControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.section.setHeader(7, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }

    private static class oddFooterControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.section.setHeader(src.getContext().getDocument().isDifferentOddEven() ? 6 : 4, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }

    private static class firstHeaderControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
        	Check.trap();
            src.section.setHeader(1, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }

    private static class evenHeaderControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            Check.trap();
            src.section.setHeader(3, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }

    private static class oddHeaderControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.section.setHeader(src.getContext().getDocument().isDifferentOddEven() ? 2 : 0, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }

    private static class excel_headerFooterControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String val = xAttrs.get("differentOddEven");
            if (val != null && (val.equals("1") || val.equals("true")))
                src.getContext().getDocument().setDifferentOddEven(true);
            val = xAttrs.get("differentFirst");
            if (val != null && (val.equals("1") || val.equals("true")))
                src.section.getTitlePage().setValue(true);
            src.pushControls(WorkbookStylesReader.headerFooterControls);
        }

    }

    private static class dimensionControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String val = xAttrs.get("ref");
            int colon = val.indexOf(':');
            if (colon != -1)
            {
	            Point[] pts = WorkbookStylesReader.parseAreaRef(val);
	            if (pts == null)
	            	return;
				src.section.setFirstCell(pts[0]);
				src.section.setLastCell(pts[1]);
        	}
        	else
        	{
            	Point pt = WorkbookStylesReader.parseCellRef(val);
				src.section.setFirstCell(pt);
				src.section.setLastCell(pt);
            }
        }

    }

    private static class excel_colControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            int bestFit = 0;
            if (xAttrs.get("bestFit") != null)
                bestFit = 1;
            else if (xAttrs.get("collapsed") != null)
                bestFit = 2;
            else if (xAttrs.get("customWidth") != null)
                bestFit = 3;
            else if (xAttrs.get("hidden") != null)
                bestFit = 4;

            // digit width in pixels at 96 dpi
            float pixPerDigit = src.digitWidth / 1440.0F * 96.0F;
            int padding = (int) (128.0F / pixPerDigit);
            int width = (int) ((256.0F * Float.parseFloat(xAttrs.get("width")) + padding) / 256.0F * pixPerDigit * 15.0F);

            int startIndx = Integer.parseInt(xAttrs.get("min"));
            int endIndx = Math.min(Integer.parseInt(xAttrs.get("max")), WorkbookStylesReader.MAX_SHEET_COLUMNS);
            for (int i = startIndx; i <= endIndx; i++)
            {
                src.section.setColumn(i-1, bestFit, width);
            }
        }

    }

    private static class excel_colsControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // switching over to the columns
            src.pushControls(WorkbookStylesReader.colsControls);
            src.digitWidth = WorkbookStylesReader.getDigitWidth(src.getContext().getDocument().getDefaultFont());
        }

    }

    private static class excel_sheetFormatPrControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String val = xAttrs.get("defaultRowHeight");
            if (val != null)
                src.section.getDefaultRowHeight().setValue((int)(Float.parseFloat(val) * 20.0F));
        }

    }

}
