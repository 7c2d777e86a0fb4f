package net.evsavo.format.xlsx;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.RowDefaults;
import net.evsavo.document.SheetInfo;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.XlsBorder;
import net.evsavo.document.XlsCellFormat;
import net.evsavo.document.XlsFont;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AbstractFormatReader;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.wordml.CellRefs;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ObjectUtil;
import net.evsavo.xmlreport.XmlReportHelper;

public class XlsxReader extends AbstractFormatReader {

    private static Map add;
    private static Map addRow;
    private static Map append;
    private static Map equals;
    private static Map firstRow;
    private static Map forName;
    private static Map get;
    private static Map getAttrList;
    private static Map getBackColor;
    private static Map getBold;
    private static Map getBottom;
    private static Map getBuiltInId;
    private static Map getCause;
    private static Map getCell;
    private static Map getChildren;
    private static Map getColor;
    private static Map getDiagonal;
    private static Map getElementBody;
    private static Map getFillColor;
    private static Map getFont;
    private static Map getFontHint;
    private static Map getFontSize;
    private static Map getForeColor;
    private static Map getHeight;
    private static Map getLeft;
    private static Map getListIndex;
    private static Map getNumCells;
    private static Map getNumHorzMerge;
    private static Map getNumRows;
    private static Map getNumSublist;
    private static Map getProps;
    private static Map getRelsFile;
    private static Map getRight;
    private static Map getRow;
    private static Map getSize;
    private static Map getStrikeThrough;
    private static Map getSubscript;
    private static Map getSuperscript;
    private TableStyles getTextWidth;
    private DifferentialStyleBuilder getTop;
    public ArrayList drawings;
    public TableStyle tableStyle;
    private ReportDocument getUnderline;
    private int getValue;
    private boolean getWrapText;
    private Map hasPrevious = new HashMap<>();
    private SheetInfo indexOf;
    private DifferentialStyleBuilder isLetter;
    private RowDefaults isSet;
    private ElementTable iterator;
    private ArrayList lastRow;
    private ArrayList length;

    /** If a shared formula comes before its master, this is the shared index whose master text we still need. */
    private int listIterator;

    /** Shared formula objects for this sheet. */
    private Map next;

    private Point parseInt;
    private Border put;
    private boolean remove;
    private String removeLast = "";
    private ArrayList rootNode;
    private int setBitmapType = 0;
    private ElementBlock setCellType;
    private Map setRelsMap;
    private List setValue;
    private int setValueNoDirty;

    OpcPackage relations;

    private String substring = "";

    private String filePassword = "";

    private String officeNamespace = "";

    private static XmlReportHelper toString = new XmlReportHelper();

    private static int defaultWidth;

    private static int checkInner;

    private static int fourCellDepth;

    private float defaultRowHeight = 111.5F;

    private static final int[] pageWidths = new int[] {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static final int[] fontSizeScale = new int[] {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /** A shared formula's master text and the cell it was read in. */
    private static class PointFormula {
        public Point point;
        public String formula;

        private PointFormula(Point point, String formula) {
            this.point = point;
            this.formula = formula;
        }
    }

    /** Handles the start, the text and the end of one XML element. */
    private static class XlsxControl {
        void apply(XlsxReader pusher, String item, XmlAttributes attList) throws WordMLException {}

        void addText(XlsxReader pusher, String item, String sb) throws WordMLException {}

        void end(XlsxReader pusher, String item) throws TinyException, WordMLException {}
    }


    private static class cControl extends XlsxControl {
        @Override
        void apply(XlsxReader pusher, String item, XmlAttributes attList) {
            String value = attList.getValue("r");
            pusher.parseInt = XlsxReader.parseCellRef(value);

            // you can have empty cells tht don't get a cell tag (i.e. skip cells) but to make life consistent, I want an element
            while (pusher.parseInt.x > pusher.docPos.row.getNumCells()) {
                pusher.getFontHint();
            }
            if (pusher.parseInt.x == pusher.docPos.row.getNumCells())
                pusher.getFont();
            ElementCell result =  pusher.docPos.row.getCell(pusher.parseInt.x);
            pusher.add(pusher.docPos);
            pusher.docPos.cell = result;
            pusher.docPos.body = result.getBody();
            pusher.docPos.state = 5;

            XlsCellFormat cellFormat = null;  // if there was a cell format assigned, this is it..
            value = attList.getValue("s");
            if (value != null) {
                int cellStyle = Integer.parseInt(value);
                result.getProps().getCellStyle().setValue(cellStyle);
                cellFormat = pusher.getReportDocument().getRoot().getXlsStyles().getCellFormat(cellStyle);
            }

            if (cellFormat != null) {
                if (cellFormat.getNumFormat().isSet())
                    result.getProps().getNumFormat().setValue(cellFormat.getNumFormat().getValue());
                if (cellFormat.getFill().isSet())
                    result.getProps().getBackground().assign(pusher.getReportDocument().getRoot().getXlsStyles().getFill(cellFormat.getFill().getValue()),
                            0x2f);
                if (cellFormat.getBorder().isSet()) {
                    XlsBorder bdr = pusher.getReportDocument().getRoot().getXlsStyles().getBorder(cellFormat.getBorder().getValue());
                    result.getProps().getLeftBorder().assign(bdr.getLeft(), 0x2f);
                    result.getProps().getTopBorder().assign(bdr.getTop(), 0x2f);
                    result.getProps().getRightBorder().assign(bdr.getRight(), 0x2f);
                    result.getProps().getBottomBorder().assign(bdr.getBottom(), 0x2f);
                }

                result.getProps().getAlignment().assign(cellFormat.getHorzAlign(), 0x2f);
                result.getProps().getVerticalAlignment().assign(cellFormat.getVertAlign(), 0x2f);
                result.getProps().getTextDirection().assign(cellFormat.getTextDirection(), 0x2f);
                result.getProps().getWrapText().assign(cellFormat.getWrapText(), 0x2f);
            }            

            value = attList.getValue("t");
            if (value != null && value.length() > 0) {
                if (value.equals("b")) {
                    DebugTrap.hit();
                    pusher.docPos.cell.setCellType(3);
                } else if (value.equals("e"))
                    pusher.docPos.cell.setCellType(4);
                else if (value.equals("inlineStr"))
                    pusher.docPos.cell.setCellType(0);
                else if (value.equals("n")) {
                    DebugTrap.hit();
                    pusher.docPos.cell.setCellType(1);
                }
                else if (value.equals("s"))
                    pusher.docPos.cell.setCellType(0);       // s=shared string
                else if (value.equals("str"))
                    pusher.docPos.cell.setCellType(2);
                else {
                    DebugTrap.hit();
                }
            }
            else
                pusher.docPos.cell.setCellType(1);

            pusher.docPos.para = new ElementPara(pusher.getUnderline.getRoot());
            if (pusher.docPos.cell.getProps().getAlignment().getValue() == 'g') {
                if (pusher.docPos.cell.getCellType() == 1 || pusher.docPos.cell.getCellType() == 2)
                    pusher.docPos.para.getProps().getAlignment().setValue('r');
                else
                    pusher.docPos.para.getProps().getAlignment().setValue('l');
            }
            else
                pusher.docPos.para.getProps().getAlignment().setValue(result.getProps().getAlignment().getValue());
            
            if (cellFormat != null) {
                int ind = cellFormat.getIndent().getValue() * 360;
                if (ind > 0) {
                    pusher.docPos.para.getProps().getFirstIndent().setValue(ind);
                    pusher.docPos.para.getProps().getLeftIndent().setValue(ind);
                }
            }
            pusher.docPos.cell.addBody(pusher.docPos.para);
            pusher.docPos.cellChar = new ElementChar(pusher.docPos.para);
            pusher.getFillColor(pusher.docPos.cellChar, result.getProps().getCellStyle().getValue());

            if (cellFormat != null && cellFormat.getFont().isSet()) {
                XlsFont ft = pusher.getReportDocument().getRoot().getXlsStyles().getFont(cellFormat.getFont().getValue());
                if (ft.getBold().isSet())
                    pusher.docPos.cellChar.getBold(0).setValue(true);
                if (ft.getUnderline().isSet())
                    pusher.docPos.cellChar.getUnderline().setValue(1);
                if (ft.getColor().isSet())
                    pusher.docPos.cellChar.getForeColor().setValue(ft.getColor().getValue());
                if (ft.getSize().isSet()) {
                    for (int lp2 = 0; lp2 < 3; ++lp2)
                        pusher.docPos.cellChar.getFontSize(lp2).setValue(ft.getSize().getValue());
                }
                pusher.docPos.cellChar.getFont(3).setValue(ft.getFont().getName());
                pusher.docPos.cellChar.getFont(3).setValue(ft.getFont().getName());
                pusher.docPos.cellChar.getFont(4).setValue(ft.getFont().getName());
            }

            pusher.docPos.textChar = new ElementChar(pusher.docPos.cellChar);
            pusher.docPos.cell.addBody(pusher.docPos.textChar);
            pusher.docPos.currentChar = pusher.docPos.textChar;
            pusher.append(getRow);
        }

        void end(XlsxReader pusher, String item) {
            ElementCell cell = pusher.docPos.cell;
            // only keep the first instance of a particular cell style..
            Integer hash = new Integer(cell.getProps().hashCode());
            ElementCellProps tmp = (ElementCellProps) pusher.hasPrevious.get(hash);
            if (tmp == null)
                pusher.hasPrevious.put(hash, cell.getProps());
            else
                cell.setProps(tmp);
            pusher.addRow();
            pusher.docPos.cell = null;
        }
    }


    private static class rowControl extends XlsxControl {
    @Override
    void apply(XlsxReader pusher, String item, XmlAttributes attList) {
            int pos = Integer.parseInt(attList.getValue("r")) - 1;

            pusher.getDiagonal(pos);
            pusher.docPos.row = new ElementRow();
            pusher.docPos.table.addRow(pusher.docPos.row);
            String value = attList.getValue("ht");
            int height;
            if (value != null && value.length() >0)
                height = (int) (Float.parseFloat(value) * 20); // in points	
            else
                height = pusher.isSet.getHeight().getValue();

            value = attList.getValue("customHeight");
            if (value != null && value.equals("1"))
                pusher.docPos.row.getProps().getHeight().setValueNoDirty(-height);
            else
                pusher.docPos.row.getProps().getHeight().setValueNoDirty(height);

            value = attList.getValue("customFormat");       // may be "1"; but sometimes "on"
            if (value != null && (value.equals("1") || value.equals("on"))) {
                value = attList.getValue("s");
                if (value != null  && value.length() > 0) {      // row can possibly specify custom style?
                    int cellStyle = Integer.parseInt(value);
                    pusher.docPos.row.getProps().getRowStyle().setValue(cellStyle);
                }
            }
            pusher.append(getRight);
        }

        void end(XlsxReader pusher, String item) {
            pusher.docPos.row = null;
        }       
    }


    private static class vControl extends XlsxControl {
        void addText(XlsxReader pusher, String item, String sb) throws WordMLException {
            Number doubleValue;
            int ind;
            LinkedList value;            
            switch (pusher.docPos.cell.getCellType()) {
                case 0:    // is a cell index that points to a string in sharedStrings
                    ind = Integer.parseInt(sb);
                    if (pusher.lastRow == null || ind < 0 || ind >= pusher.lastRow.size())
                        break;
                    value = (LinkedList) pusher.lastRow.get(ind);
                    pusher.docPos.cell.addAllBody(value);
                    break;

                case 1:
                    doubleValue = null;
                    if (sb.indexOf('.') == -1) {
                        try {
                            doubleValue = Long.valueOf(sb);
                        }
                        catch(NumberFormatException e) {}
                    }
                    if (doubleValue == null) {
                        try {
                            doubleValue = Double.valueOf(sb);
                        }
                        catch(NumberFormatException e) {}
                    }
                    if (doubleValue != null) {
                        pusher.docPos.cell.setValue(doubleValue);
                    }
                    else {          // not a number - keep it as text
                        pusher.docPos.cell.setCellType(0);
                        pusher.docPos.cell.setValue(sb);
                    }
                    break;

                case 3:
                case 4:
                    DebugTrap.hit();
                    break;
            }
        }       
    }

    private static class fControl extends XlsxControl {
        void apply(XlsxReader pusher, String item, XmlAttributes attList) throws WordMLException {
            pusher.docPos.cell.setCellType(2);
            String si = attList.getValue("si");      // shared index
            if (si != null && si.length() > 0) {
                String shared = attList.getValue("t");     // is this shared?
                if (shared != null && shared.equals("shared")) {
                    Integer index = Integer.valueOf(si);
                    PointFormula pf = (PointFormula) pusher.next.get(index);
                    if (pf == null)
                        pusher.listIterator = index.intValue();          // do this last
                    else {
                        ObjectUtil.FormulaItem[] items = ObjectUtil.FormulaItem.parse(pf.formula);
                        int xoffset = pusher.parseInt.x - pf.point.x;
                        int yoffset = pusher.parseInt.y - pf.point.y;
                        StringBuffer sb = new StringBuffer();
                        for (int x = 0; x < items.length; ++x) {
                            switch (items[x].getType()) {
                                case 2:
                                    Point p = CellRefs.parseCell(items[x].getText());
                                    p.x += xoffset;
                                    p.y += yoffset;
                                    sb.append(CellRefs.formatCell(p.y, p.x));
                                    break;

                                case 3:
                                    DebugTrap.hit();
                                    Point[] p2 = CellRefs.parseArea(items[x].getText());
                                    p2[0].x += xoffset;
                                    p2[0].y += yoffset;
                                    p2[1].x += xoffset;
                                    p2[1].y += yoffset;
                                    sb.append(CellRefs.formatArea(p2[0].y, p2[0].x, p2[1].y, p2[1].x));
                                    break;

                                case 1:
                                    sb.append(items[x].getText());
                                    break;
                            }
                        }
                        pusher.docPos.cell.setFormula(sb.toString());
                    }
                }
            }
        }

        void addText(XlsxReader pusher, String item, String sb) throws WordMLException {
            if (pusher.docPos.cell.getFormula() == null)
                pusher.docPos.cell.setFormula(sb);
            else
                pusher.docPos.cell.setFormula(pusher.docPos.cell.getFormula() + sb);
            if (pusher.listIterator != -1) {
                pusher.next.put(new Integer(pusher.listIterator), new PointFormula(new Point(pusher.parseInt), sb));
                pusher.listIterator  = -1;           // as we have gone out of order and gotten the master formula.
            }
        }

        void end(XlsxReader pusher, String item) throws TinyException, WordMLException {
            String formula = pusher.docPos.cell.getFormula();
            if (formula == null)
                return;
            int pos = formula.indexOf("autotag(");
            if (pos == -1)
                return;
            int f = formula.indexOf('[');
            int f2 = formula.indexOf("]!");
            if (f == -1 || f2 == -1 || f >= f2 || f2 >= pos)
                return;
            pusher.docPos.cell.setFormula(formula.substring(pos));
        }       
    }


    private static class isControl extends XlsxControl {
        void apply(XlsxReader pusher, String item, XmlAttributes attList) {
            pusher.append(getFont);
            pusher.docPos.inlineString = true;
        }
    }

}
