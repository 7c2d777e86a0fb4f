package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Document;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.CellProtectionProperty;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRefs;

// Reads an XLSX part; each nested control handles the start, text and end of one element.
public class XlsxReader extends SheetCursor {
    private TableStyles tableStyles;
    private Document document;
    private ParaStyle paraStyle;

    /**
     * Table styles by index.
     */
    public ArrayList drawings;
    public TableStyle tableStyle;

    private ElementWorksheet worksheet;
    private ElementTable table;
    private ArrayList elementLists;
    private int count = 0;
    private int selectedSheet = -1;
    private int sheetIndex;
    private boolean inCellStyleXfs;
    private String text = "";
    private ElementChartNative chart;
    public Relationship relationship;
    private String stringValue;
    private int index;
    protected int state;
    Relationships relationships;
    private float defaultCharWidth = 111.5F;
    private final int twipsPerPoint = 20;
    private static int sharedCount;
    private static int sharedIndex;
    
    private static Map bodyAdd;
    
    private static Map bodyAddAttribute;
    
    private static Map bodyAddBody;
    
    private static Map bodyAddStyle;
    
    private static Map bodyAssign;
    
    private static Map bodyAssignFromStyle;
    
    private static Map bodyCharAt;
    
    private static Map bodyContainsKey;
    
    private static Map bodyDesiredAssertionStatus;
    
    private static Map bodyEndp;
    
    private static Map bodyEquals;
    
    private static Map bodyGet;
    
    private static Map bodyGetAlignment;
    
    private static Map bodyGetBody;
    
    private static Map bodyGetBorder;
    
    private static Map bodyGetColorBackground;
    
    private static Map bodyGetColorPattern;
    
    private static Map bodyGetDefStyle;
    
    private static Map bodyGetDiagonal;
    
    private static Map bodyGetElementBody;
    
    private static Map bodyGetFill;
    
    private static Map bodyGetFont;
    
    private static Map bodyGetFontSizeByRegion;
    
    private static Map bodyGetHeader;
    
    private static Map bodyGetHeight;
    
    private static Map bodyGetListByIndex;
    
    private static Map bodyGetListIndex;
    private static class XlsxControl {
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) throws net.evsavo.format.wordml.WordMLException, net.evsavo.env.xml.TinyException{
            
        }
    
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            
        }
    
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            
        }
    
    }
    
    private static class excel_hyperlinkControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String ref=atts.getAttribute("ref");
            ElementCell cell;
            if (ref.indexOf(':') != -1) {
                CellRefs.Cell[] cells=net.evsavo.util.CellRefs.Range.parse(ref);
                cell=ud.table.getRow(cells[0].getRowRef().getIndex()).getTrueCell(cells[0].getColRef().getIndex());
            } else {
                PointInt pt=net.evsavo.util.CellRefs.Cell.parse(ref).toPoint();
                cell=ud.table.getRow(pt.y).getTrueCell(pt.x);
            }
            net.evsavo.util.CellRefs.Cell.parse(atts.getAttribute("ref")).toPoint();
            java.lang.String display=atts.getAttribute("display");
            java.lang.String tooltip=atts.getAttribute("tooltip");
            java.lang.String location=atts.getAttribute("location");
            if (location != null && location.length() > 0) {
                cell.setHyperlink(new Hyperlink(3,location,display,tooltip));
                return;
            }
            // an external link is resolved through the part's relationships
            java.lang.String relId=atts.getAttribute("r:id");
            java.lang.String target=ud.relationships.getRelationship(relId).getTarget();
            cell.setHyperlink(new Hyperlink(3,target,display,tooltip));
        }
        
    }
    
    private static class excel_hyperlinksControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyGetElementBody);
        }
        
    }
    
    private static class excel_cellXfsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.inCellStyleXfs=false;
            ud.pushControls(bodyAssign);
        }
        
    }
    
    private static class excel_cellStyleXfsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.inCellStyleXfs=true;
            ud.pushControls(bodyAssign);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            ud.inCellStyleXfs=false;
        }
        
    }
    
    private static class excel_cellStyleControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String name=atts.getAttribute("name");
            int xfId=java.lang.Integer.parseInt(atts.getAttribute("xfId"));
            java.lang.String builtin=atts.getAttribute("builtinId");
            int builtinId=builtin == null ? -1 : java.lang.Integer.parseInt(builtin);
            ud.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(name,xfId,builtinId));
        }
        
    }
    
    private static class excel_cellStylesControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyCharAt);
        }
        
    }
    
    private static class firstFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            ud.worksheet.setHeader(5,ud.parseHeader(ud.text));
            ud.text="";
        }
        
    }
    
    private static class evenFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            ud.worksheet.setHeader(7,ud.parseHeader(ud.text));
            ud.text="";
        }
        
    }
    
    private static class oddFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            ud.worksheet.setHeader(ud.getDocument().getHeader().isFacingPages() ? 6 : 4,ud.parseHeader(ud.text));
            ud.text="";
        }
        
    }
    
    private static class firstHeaderControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            net.evsavo.env.DebugTrace.trace();
            ud.worksheet.setHeader(1,ud.parseHeader(ud.text));
            ud.text="";
        }
        
    }
    
    private static class evenHeaderControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            net.evsavo.env.DebugTrace.trace();
            ud.worksheet.setHeader(3,ud.parseHeader(ud.text));
            ud.text="";
        }
        
    }
    
    private static class oddHeaderControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            ud.worksheet.setHeader(ud.getDocument().getHeader().isFacingPages() ? 2 : 0,ud.parseHeader(ud.text));
            ud.text="";
        }
        
    }
    
    private static class excel_headerFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String differentOddEven=atts.getAttribute("differentOddEven");
            if (differentOddEven != null && (differentOddEven.equals("1") || differentOddEven.equals("true"))) 
                  {
                ud.getDocument().getHeader().setFacingPages(true);
            }
            java.lang.String differentFirst=atts.getAttribute("differentFirst");
            if (differentFirst != null && (differentFirst.equals("1") || differentFirst.equals("true"))) 
                  {
                ud.worksheet.getTitlePage().setValue(true);
            }
            ud.pushControls(bodyGetFontSizeByRegion);
        }
        
    }
    
    private static class dimensionControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String rng=atts.getAttribute("ref");
            if (rng.indexOf(':') != -1) 
                  {
                CellRefs.Cell[] cells=net.evsavo.util.CellRefs.Range.parse(rng);
                if (cells != null) 
                      {
                    ud.worksheet.setUpperLeft(cells[0].toPoint());
                    ud.worksheet.setLowerRight(cells[1].toPoint());
                }
                return;
            }
            CellRefs.Cell cell=net.evsavo.util.CellRefs.Cell.parse(rng);
            PointInt pt=cell.toPoint();
            ud.worksheet.setUpperLeft(pt);
            ud.worksheet.setLowerRight(pt);
        }
        
    }
    
    private static class excel_colControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            net.evsavo.env.DebugTrace.traceIf(atts.getAttribute("collapsed") != null);
            int flags=0;
            if (atts.getAttribute("bestFit") != null && XlsxReader.parseBoolean(atts.getAttribute("bestFit"))) 
                  {
                flags|=1;
            }
            if (atts.getAttribute("customWidth") != null && XlsxReader.parseBoolean(atts.getAttribute("customWidth"))) 
                  {
                flags|=2;
            }
            if (atts.getAttribute("hidden") != null && XlsxReader.parseBoolean(atts.getAttribute("hidden"))) 
                  {
                flags|=4;
            }
            int width=ud.parseWidth(atts.getAttribute("width"));
            int beginCol=java.lang.Math.max(java.lang.Integer.parseInt(atts.getAttribute("min")),1);
            int endCol=java.lang.Integer.parseInt(atts.getAttribute("max"));
            for(int curCol=beginCol - 1; curCol < endCol; curCol++) {
                ud.worksheet.setCol(curCol,flags,width);
            }
        }
        
    }
    
    private static class excel_colsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyGetDiagonal);
            ud.defaultCharWidth=XlsxReader.getDefaultCharWidth(ud.getDocument().getHeader().getWorkbook());
        }
        
    }
    
    private static class excel_sheetFormatPrControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String defRowHeight=atts.getAttribute("defaultRowHeight");
            if (defRowHeight != null) 
                  {
                ud.worksheet.getHeight().setValue((int)(java.lang.Float.parseFloat(defRowHeight) * ud.twipsPerPoint));
            }
        }
        
    }
    
    private static class excel_pageSetUpPrControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String fitToPage=atts.getAttribute("fitToPage");
            ud.worksheet.getFitToPage().setValue(fitToPage != null && (fitToPage.equals("1") || fitToPage.equals("true")));
        }
        
    }
    
    private static class excel_sheetPrControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyGetDefStyle);
        }
        
    }
    
    private static class excel_sheetViewsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyGetColorBackground);
            ud.sheetIndex=0;
        }
        
    }
    
    private static class excel_sheetViewControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.sheetIndex++;
            // only the selected view is read
            if (ud.sheetIndex - 1 != ud.selectedSheet) 
                  return ;
          
            java.lang.String zoomScale=atts.getAttribute("zoomScale");
            if (zoomScale != null) 
                  {
                ud.worksheet.getZoom().setValue(java.lang.Integer.parseInt(zoomScale));
            }
            ud.pushControls(bodyGetColorPattern);
        }
        
    }
    
    private static class excel_paneControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String state=atts.getAttribute("state");
            if (state == null || !state.equals("frozen")) 
                  return ;
          
            java.lang.String locStr=atts.getAttribute("topLeftCell");
            if (locStr == null || locStr.length() == 0) 
                 {
                net.evsavo.env.DebugTrace.trace();
                return ;
            }
            ud.worksheet.setTopLeftCell(net.evsavo.util.CellRefs.Cell.parse(locStr).toPoint());
            java.lang.String xSplit=atts.getAttribute("xSplit");
            if (xSplit != null && xSplit.length() != 0) 
                  ud.worksheet.setxSplit(java.lang.Integer.parseInt(xSplit));
            
            java.lang.String ySplit=atts.getAttribute("ySplit");
            if (ySplit != null && ySplit.length() != 0) 
                  ud.worksheet.setySplit(java.lang.Integer.parseInt(ySplit));
            else  net.evsavo.env.DebugTrace.trace();
            
        }
        
    }
    
    private static class siControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyEquals);
            ud.curPos().para=new ElementPara(ud.document.getHeader());
            ud.curPos().runChar=new ElementChar(ud.curPos().para);
            ud.initChar(ud.curPos().runChar,0);
            ud.curPos().currentChar=new ElementChar(ud.curPos().runChar);
            ud.curPos().lastChar=ud.curPos().currentChar;
            ud.curPos().container=new net.evsavo.document.ElementList();
            ud.elementLists.add(ud.curPos().container);
            ud.curPos().open=true;
        }
        
    }
    
    private static class palette_rgbColorControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String rgb=atts.getAttribute("rgb");
            if (rgb == null) 
                  return ;
          
            // keep only the last six hex digits (RGB without alpha)
            if (rgb.length() > 6) 
                  rgb=rgb.substring(rgb.length() - 6);
            
            int argb=java.lang.Integer.parseInt(rgb,16);
            ud.getDocument().getHeader().getWorkbook().addPalette(new RgbColor((argb >> 16) & 255,(argb >> 8) & 255,argb & 255));
        }
        
    }
    
    private static class indexedColorsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyDesiredAssertionStatus);
        }
        
    }
    
    private static class colorsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.pushControls(bodyContainsKey);
        }
        
    }
    
    private static class excel_xfControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            XlsCellFormat cellFormat=new XlsCellFormat();
            setIndexValue(atts,"numFmtId","applyNumberFormat",cellFormat.getNumFormat());
            setIndexValue(atts,"fontId","applyFont",cellFormat.getFont());
            setIndexValue(atts,"fillId","applyFill",cellFormat.getFill());
            setIndexValue(atts,"borderId","applyBorder",cellFormat.getBorder());
            setIntValue(atts,"xfId",cellFormat.getStyleId());
            setBoolValue(atts,"applyProtection",cellFormat.getApplyProtection());
            setBoolValue(atts,"quotePrefix",cellFormat.getQuotePrefix());
            setBoolValue(atts,"applyAlignment",cellFormat.getApplyAlignment());
            if (ud.inCellStyleXfs) 
                  ud.getDocument().getHeader().getWorkbook().addCellStyleFormat(cellFormat);
            else  ud.getDocument().getHeader().getWorkbook().addCellFormat(cellFormat);
            
            ud.pushControls(bodyAssignFromStyle);
        }
        
        // The index is marked as set only when its apply attribute is true.
        private void setIndexValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,java.lang.String applyName,IntProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str == null) 
                 {
                net.evsavo.env.DebugTrace.trace();
                return ;
            }
            int value=java.lang.Integer.parseInt(str);
            java.lang.String apply=atts.getAttribute(applyName);
            if (apply != null && XlsxReader.parseBoolean(apply)) 
                  property.setValue(value);
            else  property.setValueNoDirty(value);
            
        }
        
        private void setBoolValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,BoolProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(XlsxReader.parseBoolean(str));
            
        }
        
        private void setIntValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,IntProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(java.lang.Integer.parseInt(str));
            
        }
        
    }
    
    private static class excel_alignmentControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            CellAlignmentProperty cellAlignProperty;
            if (ud.inCellStyleXfs) 
                  cellAlignProperty=ud.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getAlignment();
            else  if (ud.tableStyle != null) 
                  cellAlignProperty=ud.tableStyle.getAlignment();
            else  cellAlignProperty=ud.getDocument().getHeader().getWorkbook().getLastCellFormat().getAlignment();
            
            java.lang.String align=atts.getAttribute("horizontal");
            if (align != null) 
                  cellAlignProperty.getHorizontal().setXlsxJustify(align);
            
            java.lang.String valign=atts.getAttribute("vertical");
            if (valign != null) 
                  cellAlignProperty.getVertical().setXlsxVertAlign(valign);
            
            setIntValue(atts,"indent",cellAlignProperty.getIndent());
            setBoolValue(atts,"justifyLastLine",cellAlignProperty.getJustifyLastLine());
            setIntValue(atts,"readingOrder",cellAlignProperty.getReadingOrder());
            setIntValue(atts,"relativeIndent",cellAlignProperty.getRelativeIndent());
            setBoolValue(atts,"shrinkToFit",cellAlignProperty.getShrinkToFit());
            setIntValue(atts,"textRotation",cellAlignProperty.getTextRotation());
            setBoolValue(atts,"wrapText",cellAlignProperty.getWrapText());
        }
        
        private void setIntValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,IntProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(java.lang.Integer.parseInt(str));
            
        }
        
        private void setBoolValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,BoolProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(XlsxReader.parseBoolean(str));
            
        }
        
    }
    
    private static class protectionControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            CellProtectionProperty cellProtectionProperty;
            if (ud.inCellStyleXfs) 
                  cellProtectionProperty=ud.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getProtection();
            else   cellProtectionProperty=ud.getDocument().getHeader().getWorkbook().getLastCellFormat().getProtection();
            
            java.lang.String hidden=atts.getAttribute("hidden");
            if (hidden != null) 
                  cellProtectionProperty.getHidden().setValue(XlsxReader.parseBoolean(hidden));
            
            java.lang.String locked=atts.getAttribute("locked");
            if (locked != null) 
                  cellProtectionProperty.getLocked().setValue(XlsxReader.parseBoolean(locked));
            
        }
        
    }
    
    /**
     * Sets the dxf style for one element type of an Excel table style.
     */
    private static class tabStyleElement_Control extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            if (atts.getAttribute("dxfId") != null) {
                int num = Integer.parseInt(atts.getAttribute("dxfId"));
                TableStyle style = (TableStyle) ud.drawings.get(num);
                ud.tableStyles.setTableStyle(atts.getAttribute("type"), style);
            }
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
        }
    }
    
    private static class tabStyles_Control extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            ud.pushControls(bodyGetListByIndex);
        }
    }
    
    /**
     * A table style
     * 
     */
    private static class excel_tableStyleControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {

        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            String name = atts.getAttribute("name");
            ud.paraStyle = new ParaStyle(ud.document);
            ud.paraStyle.setName(name);
            ud.tableStyles = new TableStyles();            
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
            ud.paraStyle.setTblStyles(ud.tableStyles);
            ud.tableStyles.style = ud.paraStyle;
            ud.paraStyle.setNum(ud.document.getHeader().getNumStyles());            
            ud.document.getHeader().addStyle(ud.paraStyle);
        }
    }
    
    private static class excel_dxfsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            ud.pushControls(bodyGetListIndex);
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
        }
    }
    
    private static class excel_dxfControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {

        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            if (ud.drawings == null)
                ud.drawings = new ArrayList();
            ud.tableStyle = new TableStyle("");
            ud.pushControls(bodyEndp);
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
            ud.drawings.add(ud.tableStyle);
            ud.getDocument().getHeader().getWorkbook().addDxfStyle(ud.tableStyle);
        }
    }

}
