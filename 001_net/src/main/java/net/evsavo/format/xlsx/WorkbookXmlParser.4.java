package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.Body;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.OfficeML;
import net.evsavo.format.OoxmlPackageLoader;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellReference;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Parser for the XML parts of an xlsx workbook.
 */

public class WorkbookXmlParser extends SheetParser {

  private ProcessReport processReport;
  private Document document;
  private ElementList numHorzMerge = new ElementList();
  private ElementList numRows = new ElementList();
  /** Current worksheet being processed. */
  private ElementWorksheet worksheet;
  /** Current table being processed. */
  private ElementTable currentTable;
  private ArrayList rightList;
  /** List of all of the drawings in the current worksheet. */
  private ArrayList drawings;
  private PointInt stackPosition;
  private FontAttributes fontAttributes;
  private ArrayList cellBreaks;
  private int depth = 0;
  private ElementChartNative chartNative;
  /** The r:id of the current OLE object. */
  private String oleObjectRelId;
  public ArrayList elements;
  private boolean workbook;
  /** Package the parts and relationships of the sheet are read from. */
  OoxmlPackageLoader drawingSource;
  public TableStyle tableStyle;
  /** The xml.Reader being used to parse the XML document. */
  private XmlSaxReader xmlReader;
  /** The line number that an error occurred on. */
  private int errorLine;
  public Relationship relationship;

  /** The r:id of the current objectPr. */
  private String objectPrRelId;
  private boolean numCols;
  private boolean numCells;

  private Map widths;
  private static Map abs;
  private static Map oleObjectChildControls;
  private static Map append;
  private static Map addBody;
  private static Map objectPrChildControls;
  private static Map assign;
  private static Map getDocument;
  private static Map clear;
  private static Map sheetDataChildControls;
  private static Map equals;
  private static Map endp;
  private static Map oleObjectAnchorChildControls;
  private static Map oleObjectsChildControls;
  private static Map add;
  private static Map get;
  private static Map getBody;
  private static Map alternateContentChoiceChildControls;
  private static Map mergeCellsChildControls;
  private static Map getCol;
  private static Map rowBreaksChildControls;
  private static Map rowChildControls;
  private static Map ensureCorrectExtension;
  private static Map getBoldByRegion;
  private static Map colBreaksChildControls;
  private static Map getBytes;
  private static Map getCell;
  private static Map alternateContentChildControls;
  private static Map getBorder;
  private static Map addAttribute;
  private static Map firstRow;
  private static Map getBottom;
  private static Map addRow;

  /** Option bits; bit 1 stores the WR_DATA sheet text as the auto tag data. */
  protected int flags;
  private XlsxControl currentControl;
  private float spaceWidth = 49.72F;
  private static int length;
  private static int max;

  private static final int[] portraitWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
  private static final int[] portraitHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

  private static class ExcelDrawing {
    public String name;
    public ElementPict picture = new ElementPict();
    public PointInt position;
    public PointInt size;
    public PointInt offset;
    ElementDrawing drawing;

    public ExcelDrawing() {
      picture.getPositionHorizontalRelative().setValue((byte) 2);
      picture.getPositionVerticalRelative().setValue((byte) 2);
      picture.getPadding().getLeft().setValue(0);
      picture.getPadding().getRight().setValue(0);
      position = new PointInt(0, 0);
      size = new PointInt(0, 0);
      offset = new PointInt(0, 0);
      drawing = null;
    }
  }

  private static class XlsxControl {
    void handleEnd(WorkbookXmlParser ud, String name) throws TinyException, WordMLException {
    }

    void startElement2(WorkbookXmlParser ud, String name, OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
    }

    void handleText(WorkbookXmlParser ud, String ch, String where) throws WordMLException {
    }
  }

  private static class rowControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.fillRowsTo(Integer.parseInt(atts.getAttribute("r")) - 1);
      int height;
      ud.currentPos().row = new ElementRow();
      ud.currentPos().table.addRow(ud.currentPos().row);
      String str = atts.getAttribute("ht");
      if (str != null && str.length() > 0)
        height = (int) (Float.parseFloat(str) * 20f);
      else
        height = ud.worksheet.getHeight().getValue();
      str = atts.getAttribute("customHeight");
      if (str != null && str.equals("1"))
        ud.currentPos().row.getProps().getHeight().setValue(-height);
      else
        ud.currentPos().row.getProps().getHeight().setValueNoDirty(height);
      str = atts.getAttribute("customFormat");
      if (str != null && (str.equals("1") || str.equals("on"))) {
        str = atts.getAttribute("s");
        if (str != null && str.length() > 0) {
          int n = Integer.parseInt(str);
          ud.currentPos().row.getProps().getRowStyle().setValue(n);
        }
      }
      str = atts.getAttribute("hidden");
      if (str != null && str.length() > 0)
        ud.currentPos().row.setHidden(WorkbookXmlParser.toBoolean(str));
      ud.pushControls(WorkbookXmlParser.rowChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name) {
      ud.currentPos().row = null;
    }
  }

  private static class excel_sheetDataControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.pushPos(ud.currentPos());
      ud.currentPos().table = new ElementTable();
      ud.currentPos().tableProps = ud.currentPos().table.getProps();
      ud.currentPos().tableList = new ArrayList();
      ud.currentPos().table.setLevel(ud.depth + 1);
      ud.currentTable = ud.currentPos().table;
      ud.pushControls(WorkbookXmlParser.sheetDataChildControls);
      ud.depth++;
      ud.spaceWidth = WorkbookXmlParser.getSpaceWidth(ud.getDocument().getHeader().getWorkbook());
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      // save the new table
      ElementTable table = ud.currentPos().table;
      if (ud.worksheet.getName().equals("WR_DATA") && (ud.flags & 1) != 0) {
        // collect the text of the first column and store it as the auto tag data
        StringBuffer sb = new StringBuffer();
        for (int irow = 0; irow != table.getNumRows(); irow++) {
          BodyIterator bodyiter = new BodyIterator(table.getRow(irow).getCell(0).getBody());
          while (bodyiter.hasNext()) {
            Element elem = bodyiter.next();
            if (elem instanceof ElementText)
              sb.append(((ElementText) elem).getText());
          }
        }
        if (sb.length() > 0)
          ud.document.getHeader().setAutoTagData(sb.toString());
      }

      ud.popPos();
      ud.currentPos().container.add(table);
      ud.depth--;
      if (ud.depth == 0) {
        // remove empty rows at the bottom of the table
        for (int irow = table.getNumRows() - 1; irow >= 0 && table.getRow(irow).getNumCells() <= 0; irow--)
          table.deleteRows(irow, 1);

        int maxcols = 0;
        for (int irow = 0; irow < table.getNumRows(); irow++)
          maxcols = Math.max(maxcols, table.getRow(irow).getNumCells());
        ud.worksheet.setNumColumns(maxcols);

        for (int irow = 0; irow < table.getNumRows(); irow++) {
          ud.currentPos().row = table.getRow(irow);
          while (ud.currentPos().row.getNumCells() < maxcols)
            ud.addEmptyCell();
        }
      }
    }
  }

  private static class oleObject_anchorControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      ud.pushControls(WorkbookXmlParser.oleObjectAnchorChildControls);
    }
  }

  private static class objectPrControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      ud.objectPrRelId = atts.getAttribute("r:id");
      ud.pushControls(WorkbookXmlParser.objectPrChildControls);
    }
  }

  private static class oleObjectControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      ud.oleObjectRelId = atts.getAttribute("r:id");
      ud.pushControls(WorkbookXmlParser.oleObjectChildControls);
    }
  }

  private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      ud.pushControls(WorkbookXmlParser.alternateContentChoiceChildControls);
    }
  }

  private static class oleObjects_AlternateContentControl extends XlsxControl {
    @Override
    public void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException {
      WorkbookXmlParser.startOleObject(ud);
      ud.pushControls(WorkbookXmlParser.alternateContentChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      WorkbookXmlParser.endOleObject(ud);
    }

  }

  private static class oleObject2007Control extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      WorkbookXmlParser.startOleObject(ud);
      ud.oleObjectRelId = atts.getAttribute("r:id");
      ud.pushControls(WorkbookXmlParser.oleObjectChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      WorkbookXmlParser.endOleObject(ud);
    }

  }

  private static class sheetProtectionControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException {
      try {
        ud.xmlReader.openFragment();
      } catch (IOException ex) {
        throw new WordMLException(ex, 2, ud.getStackPath(), ud.errorLine);
      }
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      String fragment = null;
      try {
        fragment = ud.xmlReader.endFragment();
      } catch (IOException ex) {
        throw new WordMLException(ex, 2, ud.getStackPath(), ud.errorLine);
      }
      ud.worksheet.getSheetProtection().setValue(fragment);
    }

  }

  private static class protectedRangesControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      Checks.trap();

    }

  }

  private static class oleObjectsControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.pushControls(WorkbookXmlParser.oleObjectsChildControls);
    }

  }

  private static class excel_drawingControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws TinyException {
      String rid = atts.getAttribute("r:id");
      Relationship rel = ud.drawingSource.getRelationship(rid);
      String filename = net.evsavo.util.PathUtils.combine("xl/worksheet/", rel.getTarget());
      for (ExcelDrawing ed : (ArrayList<ExcelDrawing>) ud.drawings) {
        if (!ed.name.equals(net.evsavo.util.PathUtils.getFileName(filename)))
          Checks.trap();
        else {
          ud.ensureCorrectExtension(ed);
          Body body = ud.getDrawingBody(ed);
          if (ed.drawing != null)
            body.add(ed.drawing);
          else {
            if (ed.picture instanceof ElementChartNative) {
              ElementChartNative ec = (ElementChartNative) ed.picture;
              ChartTag ct = null;
              try {
                ct = (ChartTag)BaseTag.factory("<wr:chart/>", 0, true);
              } catch (TagException e) {
                throw new RuntimeException(e.getMessage(), e);
              }
              try {
                ct = net.evsavo.format.NativeChartConverter.toChartTag(ud.document.getHeader(), ct, ec.getChartXmlString());
                ct.getAttributes().put("width", Integer.toString(ec.getWidth().getValue()));
                ct.getAttributes().put("height", Integer.toString(ec.getHeight().getValue()));
              } catch (TagException e) {
                throw new RuntimeException(e.getMessage(), e);
              } catch (TinyException e) {
                throw new RuntimeException(e.getMessage(), e);
              } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
              }

              byte[] bytes = ud.drawingSource.getPartBytes(filename);
              if (bytes != null && bytes.length > 0) {
                DomDocument dDoc = null;
                try {
                  String drawingXml = new String(bytes, "UTF8");
                  dDoc = DomDocument.parse(new ByteArrayInputStream(drawingXml.getBytes("UTF8")));
                } catch (Exception e) {
                  throw new RuntimeException(e.getMessage(), e);
                }
                Map prefixes = new HashMap();
                prefixes.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                prefixes.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                prefixes.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                DomElement anchorElement = (DomElement) dDoc.selectNodeInContext(prefixes, "/xdr:wsDr/*[.//c:chart/@r:id='" + ec.get_rId() + "']");
                ec.setXlsxAnchorXmlString(anchorElement.toXml());
              }
              ud.document.getHeader().addXlsxNativeChart(ec);
            }
            body.add(ed.picture);
          }
        }
      }
    }
  }

  private static class col_brkControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      String id = atts.getAttribute("id");
      ud.cellBreaks.add(new Integer(Integer.parseInt(id) - 1));
    }
  }

  private static class excel_colBreaksControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.cellBreaks = new ArrayList();
      ud.pushControls(WorkbookXmlParser.colBreaksChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      ud.currentTable.getProps().setCellBreaks(ud.cellBreaks);
    }
  }

  private static class row_brkControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      String id = atts.getAttribute("id");
      ud.currentTable.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
    }
  }

  private static class excel_rowBreaksControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.pushControls(WorkbookXmlParser.rowBreaksChildControls);
    }
  }

  private static class excel_pageSetupControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      String attName = atts.getAttribute("orientation");
      if (attName != null && attName.equals("landscape")) {
        ud.worksheet.getLandscape().setValue(true);
        ud.worksheet.getPaperWidth().setValue(15840);
        ud.worksheet.getPaperHeight().setValue(12240);
      }

      attName = atts.getAttribute("pageOrder");
      if (attName != null)
        ud.worksheet.getDownThenOver().setValue(attName.equals("downThenOver"));

      attName = atts.getAttribute("fitToWidth");
      if (attName != null)
        ud.worksheet.getFitToWidth().setValue(Integer.parseInt(attName));
      attName = atts.getAttribute("fitToHeight");
      if (attName != null)
        ud.worksheet.getFitToHeight().setValue(Integer.parseInt(attName));
      attName = atts.getAttribute("scale");
      if (attName != null)
        ud.worksheet.getScale().setValue(Integer.parseInt(attName));

      attName = atts.getAttribute("paperSize");
      if (attName != null && attName.length() > 0) {
        int n = Integer.parseInt(attName);
        if (1 <= n && n <= portraitHeights.length) {
          if (!ud.worksheet.getLandscape().getValue()) {
            ud.worksheet.getPaperWidth().setValue(portraitWidths[n - 1]);
            ud.worksheet.getPaperHeight().setValue(portraitHeights[n - 1]);
          } else {
            ud.worksheet.getPaperWidth().setValue(portraitHeights[n - 1]);
            ud.worksheet.getPaperHeight().setValue(portraitWidths[n - 1]);
          }
        } else {
          Checks.trap();          // paper size not in the "portraitWidths" table
        }
      }
    }
  }

  private static class excel_pageMarginsControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      String attName = atts.getAttribute("left");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginLeft().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("top");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginTop().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("right");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginRight().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("bottom");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginBottom().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }

      attName = atts.getAttribute("header");
      if (attName != null && attName.length() > 0) {
          ud.worksheet.getMarginHeader().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("footer");
      if (attName != null && attName.length() > 0) {
          ud.worksheet.getMarginFooter().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
    }
  }

  private static class mergeCellControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      CellReference.Cell[] cells = CellReference.Range.parse(atts.getAttribute("ref"));
      AssertException._assert(!cells[0].isInvalid() && !cells[1].isInvalid());
      PointInt c0 = cells[0].toPoint();
      PointInt c1 = cells[1].toPoint();
      int ncells = c1.x - c0.x;
      if (ncells > 0) {
        for (int yrow = c0.y; yrow <= c1.y; yrow++) {
          ElementRow row = ud.currentTable.getRow(yrow);
          int xreal = 0;
          int xcell = 0;
          while (xreal < c0.x) {
            xreal += row.getCell(xcell).getNumHorzMerge();
            xcell++;
          }
          ElementCell cell = row.getCell(xcell);
          cell.setProps(new ElementCellProps(cell.getProps()));
          cell.setNumHorzMerge(cell.getNumHorzMerge() + ncells);
          if (row.getNumCells() > xcell + ncells) {
            for (int ir = xcell + 1; ir < xcell + 1 + ncells; ir++)
              cell.getProps().getWidth().getWidth().setValue(cell.getProps().getWidth().getWidth().getValue() + row.getCell(ir).getProps().getWidth().getWidth().getValue());
          } else if (ud.worksheet.getNumCols() > xcell + ncells) {
            Checks.trap();
            for (int ir = xcell + 1; ir < xcell + 1 + ncells; ir++)
              cell.getProps().getWidth().getWidth().setValue(cell.getProps().getWidth().getWidth().getValue() + ud.worksheet.getCol(ir).getWidth());
          } else
            AssertException._assert(false);   // width not specified anywhere!

          ElementCell rightCell = row.getCell(xcell + ncells);
          cell.getProps().getBorder().getRight().assign(rightCell.getProps().getBorder().getRight(), 47);

          int ndelete = Math.min(ncells, row.getNumCells() - xcell - 1);
          if (ndelete > 0)
            row.deleteCells(xcell + 1, ndelete);
        }
      }
      ncells = c1.y - c0.y;
      if (ncells > 0) {
        ElementCell mainCell = null;
        for (int yrow = c0.y; yrow <= c1.y; yrow++) {
          ElementRow row = ud.currentTable.getRow(yrow);
          int xreal = 0;
          int xcell = 0;
          while (xreal < c0.x) {
            xreal += row.getCell(xcell).getNumHorzMerge();
            xcell++;
          }
          ElementCell cell = row.getCell(xcell);
          cell.setProps(new ElementCellProps(cell.getProps()));
          if (mainCell == null) {
            cell.setNumVertMerged(ncells + 1);
            mainCell = cell;
          } else {
            cell.getBody().clear();
            cell.setVertMergeParent(mainCell);
            if (yrow == c1.y) {
              cell.setLastVertMerged(true);
              mainCell.getProps().getBorder().getBottom().assign(cell.getProps().getBorder().getBottom(), 47);
            }
          }
        }
      } // have some vertical merges (ncells > 0)
    }
  }

  private static class excel_mergeCellsControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.pushControls(WorkbookXmlParser.mergeCellsChildControls);
    }
  }
}
