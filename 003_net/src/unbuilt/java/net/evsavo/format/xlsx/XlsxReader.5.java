/*
 * Reads one worksheet part of an xlsx package into the document model by handing each parsed
 * element to a small static handler. A handler's start event usually pushes the handler table for
 * its children, so the element nesting decides which handler sees each tag. The sheetData handler
 * opens a cursor position with pushPos and builds an ElementTable row by row. It links the table
 * into the enclosing container, and once the outermost table closes it trims trailing empty rows
 * and pads every row to the widest row. The break and merge handlers work on the table kept in the
 * reader's table field, so they rely on sheetData having been parsed first. The drawing, OLE
 * object, page setup and margin handlers write what they read onto the worksheet, the drawing
 * lists or the document header.
 */
package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.ChartTagXmlConverter;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.XlsxParse;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellReference;
import net.evsavo.util.FileUtil;
import net.evsavo.util.xml.XmlElement;

/** XlsxReader reads in a xlsx worksheet.
 *
 */
public class XlsxReader extends SheetCursor {

    /**
     * The handler tables are static, so every reader instance shares them. A handler's start event
     * passes the table for its children to pushControls, and rowControl pushes rowControls.
     */
    private static Map rootControls;
    private static Map worksheetControls;
    private static Map sheetPrControls;
    private static Map sheetViewsControls;
    private static Map sheetViewControls;
    private static Map sheetFormatControls;
    private static Map colsControls;
    private static Map cellControls;
    private static Map cellValueControls;
    private static Map inlineStringControls;
    private static Map richRunControls;
    private static Map runPropsControls;
    private static Map hyperlinksControls;
    private static Map headerFooterControls;
    private static Map conditionalFormattingControls;
    private static Map dataValidationsControls;
    private static Map drawingControls;
    private static Map extLstControls;
    /**
     * Pushed when sheetData starts, so the row elements inside it reach rowControl.
     */
    private static Map sheetDataControls;
    private static Map rowControls;
    /**
     * Pushed by excel_mergeCellsControl so the mergeCell children reach mergeCellControl.
     */
    private static Map mergeCellsControls;
    /**
     * Pushed by excel_rowBreaksControl for its break children.
     */
    private static Map rowBreaksControls;
    /**
     * Pushed by excel_colBreaksControl for its break children.
     */
    private static Map colBreaksControls;
    /**
     * Pushed by oleObjectsControl; its children are either AlternateContent-wrapped objects or
     * plain objects.
     */
    private static Map oleObjectsControls;
    private static Map alternateContentControls;
    private static Map alternateContentChoiceControls;
    private static Map oleObjectControls;
    private static Map objectPrControls;
    private static Map oleObjectAnchorControls;

    private TableStyleProps tableStyleProps;

    public ArrayList drawings ;

    public TableStyle tableStyle;

    /**
     * Used by sheetProtectionControl to capture the raw XML between the start and end of one
     * element through beginFragment and endFragment.
     */
    private XmlSaxHandler saxHandler;

    /**
     * Its header receives the WR_DATA auto-tag text and every native chart found among the
     * drawings.
     */
    private Document document;

    private int columnCount;

    private Map lookupMap = new HashMap();

    private XmlElement currentXml;

    /** Defined names for this worksheet. */
    private ElementWorkbook.DefinedName definedName;

    /** the sheet we are processing. */
    private ElementWorksheet worksheet;

    /** the table we are processing. */
    private ElementTable table;

    /** Drawings found for this worksheet. */
    private ArrayList excelDrawings;

    private int objectIndex = 0;

    /**
     * Replaced by a new list at each colBreaks start, filled with 0-based column indexes by
     * col_brkControl, and given to the table properties when colBreaks ends.
     */
    private ArrayList colBreaks;

    /** nesting level of the tables being parsed. */
    private int tableLevel = 0;

    private ElementPict picture;

    private ElementChartNative chart;

    public Relationship relationship;

    private boolean skipping;

    /**
     * Reported together with the file name in the WordMLException thrown for IO failures while
     * capturing a fragment.
     */
    private int lineNumber;

    /**
     * Bit 1 turns on collecting the first-column text of a sheet named WR_DATA into the header's
     * auto-tag data.
     */
    protected int flags;

    /**
     * Resolves relationship ids to targets and reads drawing parts by path for chart anchors.
     */
    OoxmlPackage archive;

    /**
     * Relationship ids recorded while an embedded object is open: oleObjectControl and
     * oleObject2007Control set the first and objectPrControl the second, between startObject and
     * endObject.
     */
    private String oleObjectRelId, objectPrRelId;

    /**
     * Overwritten from the workbook each time a sheetData element starts.
     */
    private float defaultRowHeight = 49.72F;

    private final int twipsPerPoint = 20;

    private static Map allControls;
    private static int drawingCount;
    private static int pictureCount;
    private static int objectCount;

    /** Paper widths by Excel paper size (1-based). */
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    /** Paper heights by Excel paper size (1-based). */
    private static final int[] PAPER_HEIGHTS = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /** Pictures placed in this worksheet. */
    private static class ExcelDrawing {
        /**
         * Compared with the relationship target, joined onto the worksheet folder and converted to
         * Windows separators, so that only the drawings named by a drawing element are placed.
         */
        public String drawingName;
        /**
         * If this is an ElementChartNative, placing it also builds a chart tag and keeps its
         * anchor XML.
         */
        public ElementPict picture = new ElementPict();
        public PointInt fromAnchor, bottomRight, endOffset;
        /**
         * When set, this prebuilt drawing is linked into the drawing list in place of the picture,
         * and the chart handling is skipped.
         */
        ElementDrawing drawing;
        public ExcelDrawing() {
            // Each picture starts with both position-relative fields set to 2, no left or right
            // padding, and all anchor points at 0,0.
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0);
            picture.getPadding().getRight().setValue(0);
            fromAnchor = new PointInt(0,0);
            bottomRight = new PointInt(0,0);
            endOffset = new PointInt(0,0);
            drawing = null;
        }
    }


    /**
     * The handlers are static classes, so each one is given the reader as ud. The defaults do
     * nothing, and subclasses override only the events they need.
     */
    private static class XlsxControl {
        /**
         * A handler that does not override handleStart pushes no table of its own for its
         * children.
         */
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException, TinyException { };
        void handleText(XlsxReader ud, String qName, String str) throws WordMLException { };
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException { } ;
    }

    /** A row of the sheet data. */
    private static class rowControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName,  XlsxParse.OfficeMLAttributes atts) {
            int heightPoints ;

            // move to the row's position (rows are 1-based in the file)
            ud.moveToRow(Integer.parseInt(atts.getValue("r"))-1) ;

            // A new row object is made and appended for every row element, after the cursor has
            // moved to that row's index. A missing "r" attribute makes parseInt throw
            // NumberFormatException.
            ud.currentPos().row = new ElementRow();
            ud.currentPos().table.addRow(ud.currentPos().row) ;

            String s = atts.getValue("ht") ;
            if(s == null  ||  s.length() <= 0) {
                // With no "ht", the row takes the worksheet's default height.
                heightPoints = ud.worksheet.getHeight().getValue() ;
            } else {
                // A non-numeric "ht" throws NumberFormatException out of the handler.
                float ht = Float.parseFloat(s) ;
                // "ht" is in points and is stored as twips (points × 20), truncated. 12.75 pt
                // gives 255.
                heightPoints = (int)(ht * 20.0f) ;
            }
            String xml = atts.getValue("customHeight") ;
            // A custom height is stored negated, so 15 pt gives -300. Otherwise the height is set
            // without marking the row as changed.
            if(xml != null  &&  xml.equals("1")) {
                ud.currentPos().row.getProps().getHeight().setValue(-(heightPoints)) ;
            } else {
                ud.currentPos().row.getProps().getHeight().setValueNoDirty(heightPoints) ;
            }
            xml = atts.getValue("customFormat") ;
            // The row style "s" is applied only when customFormat is "1" or "on"; otherwise it is
            // ignored.
            if(xml != null  &&  (xml.equals(("1"))  ||  xml.equals("on")) ) {
                xml = atts.getValue("s") ;
                if(xml != null  &&  xml.length() > 0) {
                    int r = Integer.parseInt(xml) ;
                    ud.currentPos().row.getProps().getRowStyle().setValue(r) ;
                }
            }
            // An empty "hidden" attribute leaves the row's hidden state untouched.
            xml = atts.getValue("hidden") ;
            if(xml != null  &&  xml.length() > 0) {
                ud.currentPos().row.setHidden(XlsxReader.toBoolean(xml)) ;
            }
            // Pushed last, so the row's cell elements are handled with the row already in place on
            // the current position.
            ud.pushControls(XlsxReader.rowControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String qName) {
            // The row ends here. The padding loop at the end of sheetData sets currentPos().row
            // again for each row.
            ud.currentPos().row = null ;
        }
    }


    /** Body of a table (worksheet). */
    private static class excel_sheetDataControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // Open a new position so the rows and cells of this table do not disturb the enclosing
            // position. handleEnd pops it.
            ud.pushPos(ud.currentPos()) ;

            // The table is given its level, its property object and a fresh items list before any
            // child is parsed, so even a sheetData with no rows yields an empty table.
            ud.currentPos().table = new ElementTable(); // in case nothing is made under this table.
            ud.currentPos().tableProps = ud.currentPos().table.getProps() ;
            ud.currentPos().items = new ArrayList();

            // The level is tableLevel + 1, taken before the increment below, so an outermost table
            // gets level 1.
            ud.currentPos().table.setLevel(ud.tableLevel+1);
            // Keep the table on the reader, since the break and merge elements that follow
            // sheetData refer to ud.table after its position has been popped.
            ud.table = ud.currentPos().table ;

            ud.pushControls(XlsxReader.sheetDataControls);
            ud.tableLevel++ ;
            // Read again for each sheetData, so every table uses the workbook's value at the time
            // it starts.
            ud.defaultRowHeight = XlsxReader.getDefaultRowHeight(ud.getDocument().getHeader().getWorkbook()) ;
        }

        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            // Taken before popPos, because after the pop currentPos() is the enclosing position
            // and no longer holds this table.
            ElementTable table = ud.currentPos().table;

            // The name must match exactly and case-sensitively; any other sheet skips the
            // collection.
            if(ud.worksheet.getName().equals("WR_DATA")) {
                // Only with bit 1 of flags on a sheet named WR_DATA: the text of the first cell of
                // each row is joined in row order. The header is set only when that text is not
                // empty.
                if((ud.flags & 1) != 0) {
                    StringBuffer sb = new StringBuffer() ;
                    // Rows with no cells are skipped, so getCell(0) is called only on rows that
                    // have a first cell. Only ElementText nodes in that cell's body add text, and
                    // they are appended with no separator.
                    for(int r = 0 ; r < table.getNumRows() ; r++) {
                        if(table.getRow(r).getNumCells() == 0)
                            continue ;
                        DocumentElementIterator deit = new DocumentElementIterator(table.getRow(r).getCell(0).getBody()) ;
                        while (deit.hasNext()) {
                            Element docele = deit.next();
                            if (docele instanceof ElementText) {
                                sb.append(((ElementText)docele).getText()) ;
                            }
                        }
                    }
                    if(sb.length() > 0)
                        ud.document.getHeader().setAutoTagData(sb.toString()) ;
                }
            }

            // Pop before linking, so the finished table is added to the enclosing container and
            // not to itself.
            ud.popPos();

            // The enclosing position's container gets the finished table as a linked element.
            ud.currentPos().container.addLinked(table);
            ud.tableLevel-- ;

            // Tidy-up runs only when the outermost sheetData closes, not when a nested table
            // closes.
            if(ud.tableLevel == 0) {

                // we do not allow empty rows at the end of the table.
                int r;
                // Only trailing rows with no cells are removed, scanning up from the end and
                // stopping at the first row that has cells. Rows with 3, 0, 2, 0, 0 cells keep the
                // first three.
                for(r = table.getNumRows()-1 ; r >= 0; r--) {
                    // deleteRows removes the row at r, and r then moves one row up, so the scan
                    // ends at the first row with cells or after the last row is gone. If every row
                    // is empty the table ends with no rows and the sheet gets 0 columns.
                    if(table.getRow(r).getNumCells() > 0)
                        break ;
                    table.deleteRows(r, 1);
                }

                // The widest row sets the column count: rows with 3, 1 and 2 cells give 3.
                int maxCols = 0 ;
                for(r = 0 ; r < table.getNumRows() ; r++) {
                    maxCols = Math.max(maxCols, table.getRow(r).getNumCells()) ;
                }
                ud.worksheet.setNumColumns(maxCols);

                // fill out any cells missing (excel would handle it with the default cell style.
                for(r = 0 ; r < table.getNumRows() ; r++) {
                    // The loop relies on addCell appending to currentPos().row, which is why the
                    // row is set first. With maxCols 3, rows of 3, 1 and 2 cells get 0, 2 and 1
                    // new cells. After the loop currentPos().row is left on the last row.
                    ud.currentPos().row = table.getRow(r);
                    while(ud.currentPos().row.getNumCells() < maxCols)
                        ud.addCell();
                }
            }
        }
    }

    /** Embedded object anchor. */
    private static class oleObject_anchorControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException, TinyException {
            // Only switches the handler table for the anchor's children; nothing is recorded here.
            ud.pushControls(XlsxReader.oleObjectAnchorControls) ;
        }
    }


    /** Embedded object properties. */
    private static class objectPrControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException, TinyException {
            // Only records the relationship id; it is used when the enclosing object ends.
            ud.objectPrRelId = atts.getValue("r:id") ;
            ud.pushControls(XlsxReader.objectPrControls) ;
        }
    }


    /** Embedded object. */
    private static class oleObjectControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException, TinyException {
            // Only records the relationship id; it is used when the enclosing object ends.
            ud.oleObjectRelId = atts.getValue("r:id") ;
            ud.pushControls(XlsxReader.oleObjectControls) ;
        }
    }


    /** Embedded object, AlternateContent choice. */
    private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException, TinyException {
            // Only the Choice branch gets a handler table pushed here.
            ud.pushControls(XlsxReader.alternateContentChoiceControls) ;
        }
    }


    /** Embedded object wrapped in AlternateContent. */
    private static class oleObjects_AlternateContentControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException {
            // The object is started at the AlternateContent start tag and ended at its end tag, so
            // everything inside forms a single object.
            XlsxReader.startObject(ud) ;
            // The object stays open while every nested choice, object and property element records
            // its relationship ids, and is closed only by handleEnd.
            ud.pushControls(XlsxReader.alternateContentControls) ;
        }
        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            XlsxReader.endObject(ud) ;
        }
    }


    /** Embedded object not wrapped in AlternateContent. */
    private static class oleObject2007Control extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException, TinyException {
            // Same start and end handling as the AlternateContent form, but the relationship id is
            // taken from this element directly.
            XlsxReader.startObject(ud) ;
            // Set after startObject has run, and before the object's children are parsed.
            ud.oleObjectRelId = atts.getValue("r:id") ;
            ud.pushControls(XlsxReader.oleObjectControls) ;
        }
        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            XlsxReader.endObject(ud) ;
        }
    }


    /** Sheet protection, kept as an xml fragment. */
    private static class sheetProtectionControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) throws WordMLException {
            try {
                // Everything up to the matching end tag is captured as raw XML and stored as the
                // sheet protection value in handleEnd.
                ud.saxHandler.beginFragment();
            } catch (IOException ioe) {
                // IO failures are reported with the file name and the current line number.
                throw new WordMLException(ioe, 2, ud.getFileName(), ud.lineNumber);
            }
        }
        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            try {
                // The captured XML text is stored as is, with no parsing.
                ud.worksheet.getSheetProtection().setValue(ud.saxHandler.endFragment()) ;
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, ud.getFileName(), ud.lineNumber);
            }
        }
    }


    /** Protected region. Ignored. */
    private static class protectedRangesControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // Only traces. No handler table is pushed for the element's children.
            DebugTrace.trace() ;
        }
    }


    /** Embedded objects. */
    private static class oleObjectsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // Only routes the children to the object handlers; each object is opened and closed by
            // its own handler.
            ud.pushControls(XlsxReader.oleObjectsControls);
        }
    }


    /** Picture on the worksheet. */
    private static class excel_drawingControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName,  XlsxParse.OfficeMLAttributes atts) throws TinyException {
            // The relationship id is resolved through the package, and its target is joined onto
            // the worksheet folder.
            String relId = atts.getValue("r:id") ;
            // The relationship target is relative to the worksheet folder. It is compared with
            // Windows separators, but the archive is read with the joined path as is.
            String pictureName = FileUtil.joinPath("xl/worksheet/", ud.archive.findRelationship(relId).getTarget()) ;

            // Every ExcelDrawing whose name matches is placed, so two entries with the same name
            // are both linked.
            for(ExcelDrawing pict : (ArrayList<ExcelDrawing>) ud.excelDrawings)
            {
                // Only drawings whose name matches this relationship are placed; the others are
                // skipped.
                if(!pict.drawingName.equals(FileUtil.toWindowsSeparators(pictureName))) {
                    DebugTrace.trace() ;
                    continue ;
                }

                // Each matching entry is positioned with placeDrawing before its drawing list is
                // fetched, including one whose drawing is already built.
                ud.placeDrawing(pict);
                ElementList list = ud.getDrawingList(pict) ;
                // A drawing that is already built is linked as is, and the picture and chart
                // handling is skipped.
                if(pict.drawing != null) {
                    list.addLinked(pict.drawing);
                    continue ;
                }

                // Extract the chart tag XML for the chart, and add to the filled in chart
                if (pict.picture instanceof ElementChartNative) {
                    // Only chart pictures reach the tag extraction and the anchor lookup; other
                    // pictures go straight to the linking at the end of the loop.
                    ElementChartNative ecn = (ElementChartNative) pict.picture;

                    // Parse the ecn's xml into a ChartTag.
                    ChartTag tag = null;
                    try {
                        // Start from an empty chart tag, fill it from the chart's XML, then record
                        // the chart's size on it.
                        tag = (ChartTag)BaseTag.factory("<wr:chart/>", 0, true);
                    }
                    catch (TagException te) {
                        // Every checked failure from building or filling the chart tag is rethrown
                        // unchecked with its message and cause, so it escapes handleStart without
                        // being declared.
                        throw new RuntimeException(te.getMessage(), te);
                    }
                    // Extract the chart data to populate the tag
                    try {
                        tag = ChartTagXmlConverter.extractChartTag(ud.document.getHeader(), tag, ecn.getChartXmlString());
                        // Width and height are stored as decimal strings of the chart's integer
                        // width and height values.
                        tag.getAttributes().put("width", Integer.toString(ecn.getWidth().getValue()));
                        tag.getAttributes().put("height", Integer.toString(ecn.getHeight().getValue()));
                    }
                    catch (TagException te) {
                        throw new RuntimeException(te.getMessage(), te);
                    }
                    catch (TinyException te) {
                        throw new RuntimeException(te.getMessage(), te);
                    }
                    catch (UnsupportedEncodingException uee) {
                        throw new RuntimeException(uee.getMessage(), uee);
                    }

                    // We also want to preserve the anchor point of each chart so we dont lose any
                    // positioning information
                    byte[] contents = ud.archive.readEntry(pictureName);
                    // An empty or missing drawing part leaves the chart without anchor XML.
                    if (contents != null && contents.length > 0) {
                        XmlDocument xmlDoc;
                        try {
                            // The bytes are decoded as UTF-8 and encoded again as UTF-8 before
                            // parsing. Any failure, in decoding or in the XML, becomes an
                            // unchecked exception.
                            String drawingxml = new String(contents, "UTF8");
                            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(drawingxml.getBytes("UTF8")));
                        }
                        catch (Exception e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        // The prefixes xdr, c and r used in the query below are bound to their
                        // OOXML namespace URIs through this map.
                        HashMap namespaceMap = new HashMap();
                        namespaceMap.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                        namespaceMap.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                        namespaceMap.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                        // Intercept the anchor tag for the chart using it's relationship id
                        XmlElement2 elem = (XmlElement2)xmlDoc.selectNodeWithMap(namespaceMap, "/xdr:wsDr/*[.//c:chart/@r:id='" + ecn.get_rId() + "']");

                        // Set the xml
                        ecn.setXlsxAnchorXmlString(elem.asXml());
                    }

                    // A chart is registered on the header and is also linked into the drawing list
                    // below.
                    ud.document.getHeader().addXlsxNativeChart(ecn);
                }
                // Plain pictures and charts alike end up here, once for each matching entry.
                list.addLinked(pict.picture);
            }
        }
    }


    /** single break specification (where the break is). */
    private static class col_brkControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // A non-numeric or missing id throws NumberFormatException.
            String id = atts.getValue("id");
            // Column breaks are 1-based in the file and stored 0-based. id 3 is stored as 2.
            ud.colBreaks.add(new Integer(Integer.parseInt(id)-1)) ;
        }
    }


    /** list of breaks in this table. */
    private static class excel_colBreaksControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // A new list for each colBreaks element; handleEnd hands it to the table properties.
            ud.colBreaks = new ArrayList() ;
            // The list is created before the children are routed, so each break handled is added
            // to this element's list.
            ud.pushControls(XlsxReader.colBreaksControls);
        }
        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            // The list goes to the table kept on the reader, which is the last table opened by
            // sheetData.
            ud.table.getProps().setCellBreaks(ud.colBreaks) ;
        }
    }


    /** single break specification (where the break is). */
    private static class row_brkControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // A row index outside the table's current rows fails in getRow.
            String id = atts.getValue("id");
            // Row breaks are 1-based in the file and are applied to rows that already exist, so
            // they must follow sheetData. id 5 marks row index 4.
            ud.table.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
        }
    }


    /** list of breaks in this table. */
    private static class excel_rowBreaksControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // Only routes the break children; each one marks its row immediately.
            ud.pushControls(XlsxReader.rowBreaksControls);
        }
    }


    /** Page set up (including Landscape ) */
    private static class excel_pageSetupControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            String s ;
            s = atts.getValue("orientation") ;
            // Orientation is read before paperSize, so the landscape flag decides below whether
            // the table width and height are swapped.
            if(s != null  &&  s.equals("landscape")) {
                ud.worksheet.getLandscape().setValue(true);
                ud.worksheet.getPaperWidth().setValue(15840) ;
                ud.worksheet.getPaperHeight().setValue(12240) ;
            }

            // Any pageOrder value other than "downThenOver", for example "overThenDown", sets the
            // flag to false.
            s = atts.getValue("pageOrder") ;
            if(s != null)
                ud.worksheet.getDownThenOver().setValue(s.equals("downThenOver"));

            s = atts.getValue("fitToWidth") ;
            // Non-numeric fitToWidth, fitToHeight or scale values throw NumberFormatException.
            if(s != null)
                ud.worksheet.getFitToWidth().setValue(Integer.parseInt(s));

            s = atts.getValue("fitToHeight") ;
            if(s != null)
                ud.worksheet.getFitToHeight().setValue(Integer.parseInt(s));

            // Values are stored as parsed, with no range check.
            s = atts.getValue("scale") ;
            if(s != null)
                ud.worksheet.getScale().setValue(Integer.parseInt(s));

            s = atts.getValue("paperSize") ;
            if(s != null  &&  s.length() > 0) {
                // Size 1 reads index 0 of both tables, and the largest accepted size is the table
                // length, 10.
                int size = Integer.parseInt(s) ;
                // Valid sizes run from 1 to the table length, indexed size - 1. Sizes outside that
                // range leave the paper size already set.
                if(1 <= size  &&  size <= XlsxReader.PAPER_HEIGHTS.length) {
                    // In portrait the width table gives the width. In landscape the two tables
                    // swap roles, so size 1 gives width PAPER_HEIGHTS[0] and height
                    // PAPER_WIDTHS[0].
                    if(!ud.worksheet.getLandscape().getValue()) {
                        ud.worksheet.getPaperWidth().setValue(XlsxReader.PAPER_WIDTHS[size-1]) ;
                        ud.worksheet.getPaperHeight().setValue(XlsxReader.PAPER_HEIGHTS[size-1]) ;
                    } else {
                        ud.worksheet.getPaperWidth().setValue(XlsxReader.PAPER_HEIGHTS[size-1]) ;
                        ud.worksheet.getPaperHeight().setValue(XlsxReader.PAPER_WIDTHS[size-1]) ;
                    }
                } else {
                    // A non-numeric paperSize throws before reaching this check. An out-of-range
                    // one only traces, keeping the landscape values or whatever was there before.
                    DebugTrace.trace() ;
                }
            }
        }
    }


    /** Page margins. */
    private static class excel_pageMarginsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            String s ;

            // Each margin is multiplied by 1440 and rounded half up by adding 0.5 before
            // truncating, so 0.75 gives 1080. Empty attributes are skipped and non-numeric ones
            // throw NumberFormatException.
            s = atts.getValue("left") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginLeft().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getValue("top") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginTop().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getValue("right") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginRight().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getValue("bottom") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginBottom().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getValue("header") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginHeader().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getValue("footer") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginFooter().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));
        }
    }


    /** single merge creation element (part of list) within worksheet. */
    private static class mergeCellControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // The ref is split into its two corners. x is the column and y the row, both used as
            // 0-based indexes into the table.
            CellReference.Cell[] second = CellReference.Range.parse(atts.getValue("ref")) ;
            // Both corners must parse; a single-cell or malformed ref stops here.
            AssertException._assert(!second[0].isInvalid() && !second[1].isInvalid());
            PointInt first = second[0].toPoint() ;
            PointInt last = second[1].toPoint() ;
            ElementRow rowProps ;
            ElementCell cellProps, toolbar ;

            // For B2:D3, colSpan is 2 and each of the two rows is widened.
            int colSpan = last.x - first.x ;
            if(colSpan > 0) {
                for(int r = first.y ; r <= last.y; r++) {
                    // Every row in the range must already exist in the table, so merges rely on
                    // sheetData having been parsed.
                    rowProps = ud.table.getRow(r);

                    // find the main cell to expand for the right size and set the size.
                    int col = 0, c = 0 ;
                    // Find the cell index that covers column first.x by summing each cell's
                    // horizontal merge count, since earlier merges leave fewer cells than columns.
                    // If cell 0 spans 3 columns and cell 1 spans 1, first.x = 4 gives c = 2.
                    for( ; col < first.x ; c++)
                        col += rowProps.getCell(c).getNumHorzMerge() ;

                    // Make a copy and attach it, so when we add in the extra bits for width this cell's
                    // property is its own.
                    cellProps = rowProps.getCell(c) ;
                    // Give this cell its own copy of its properties so widening it and changing
                    // its border cannot alter any other cell that shares the same properties
                    // object.
                    cellProps.setProps(new ElementCellProps(cellProps.getProps())) ;
                    // The found cell already counts its own merge, so a cell spanning 1 column
                    // with colSpan 2 now spans 3.
                    cellProps.setNumHorzMerge(cellProps.getNumHorzMerge() + colSpan);

                    // expand all cells to include the merged cells' widths.
                    if(rowProps.getNumCells() > c + colSpan) {
                        for(int col2 = c+1 ; col2 < c + 1 + colSpan ; col2++) {
                            cellProps.getProps().getWidth().getWidth().setValue(
                                    cellProps.getProps().getWidth().getWidth().getValue() +
                                            rowProps.getCell(col2).getProps().getWidth().getWidth().getValue());
                        }
                    } else if(ud.worksheet.getNumCols() > c + colSpan) {
                        DebugTrace.trace() ;
                        for(int col2 = c+1 ; col2 < c + 1 + colSpan ; col2++) {
                            cellProps.getProps().getWidth().getWidth().setValue(
                                    cellProps.getProps().getWidth().getWidth().getValue() +
                                            ud.worksheet.getCol(col2).getWidth());
                        }
                    } else {
                        AssertException._assert(false);
                    }

                    // This is the rightmost cell of the merged block, taken before the deletion
                    // below removes it; its right border becomes the merged cell's right border.
                    toolbar = rowProps.getCell(c + colSpan) ;

                    // copy in the end's right border.
                    cellProps.getProps().getBorder().getRight().assign(toolbar.getProps().getBorder().getRight(),
                            47) ;

                    // delete the extra cells we have joined together.
                    int min = Math.min(colSpan, rowProps.getNumCells() - c - 1) ;
                    if(min > 0) rowProps.deleteCells(c + 1, min) ;
                }
            }

            // This runs after the horizontal pass, so each row's merge counts already include this
            // region and the same search finds the same cell. For B2:B4, rowSpan is 2 and the top
            // cell records 3 merged rows.
            int rowSpan = last.y - first.y ;
            if(rowSpan > 0) {
                // Holds the top cell of the vertical merge; it stays null until the first row of
                // the range is reached.
                ElementCell mainRow = null ;
                for(int r = first.y ; r <= last.y; r++) {
                    rowProps = ud.table.getRow(r);

                    // find the main cell to expand and set the size.
                    int col = 0, c = 0 ;
                    // Earlier merges, this one included, are folded in through getNumHorzMerge, so
                    // the search lands on the merged cell and not on a deleted position.
                    for( ; col < first.x ; c++)
                        col += rowProps.getCell(c).getNumHorzMerge() ;

                    // Make a copy and attach it, so this cell's property is its own.
                    cellProps = rowProps.getCell(c) ;
                    cellProps.setProps(new ElementCellProps(cellProps.getProps())) ;

                    // The first row's cell becomes the parent. Every lower cell loses its content
                    // and points at that parent, and the last one also gives the parent its bottom
                    // border.
                    if(mainRow == null) {
                        // The top cell records the full row count of the range, so rows 2 to 4
                        // give 3.
                        cellProps.setNumVertMerged(rowSpan + 1);
                        mainRow = cellProps ;
                    } else {
                        // The cells below the top lose their body content and point back at the
                        // top cell. Only the cell in the last row is flagged as last and passes
                        // its bottom border up to the top cell.
                        cellProps.getBody().clear() ;
                        cellProps.setVertMergeParent(mainRow) ;
                        if(r == last.y) {
                            cellProps.setLastVertMerged(true) ;
                            // copy in the end's bottom border.
                            mainRow.getProps().getBorder().getBottom().assign(cellProps.getProps().getBorder().getBottom(),
                                    47) ;
                        }
                    }
                }
            }
        }
    }


    /** Table's merged cells worksheet. */
    private static class excel_mergeCellsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, XlsxParse.OfficeMLAttributes atts) {
            // Only routes the children; each mergeCell element changes the table at once, in
            // document order.
            ud.pushControls(XlsxReader.mergeCellsControls);
        }
    }

}
