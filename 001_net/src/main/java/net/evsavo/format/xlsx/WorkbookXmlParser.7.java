package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentContext;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.XlsNumberFormat;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.OfficeML;
import net.evsavo.format.OoxmlPackageLoader;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.NumberFormatter;
import net.evsavo.xmlreport.ReportCounter;

/**
 * Parses workbook, styles, drawing and sheet parts by handing each element to an XlsxControl. The
 * control is found in the map that the enclosing container's control passed to pushControls.
 */
public class WorkbookXmlParser extends SheetParser {

    // Handles the start, the text and the end of one xlsx element.
    private static class XlsxControl {
        /**
         * Each hook does nothing by default, so a subclass overrides only the events its element
         * needs.
         */
        void startElement2(WorkbookXmlParser workbookXmlParser, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException, TinyException {
        }

        void handleText(WorkbookXmlParser handler, String character, String customXmlPart) throws WordMLException {
        }

        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
        }
    }

    private static final int[] paperSizes = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

    private static class ExcelDrawing {
        public String name;
        public PointInt position;
        public PointInt size;
        public PointInt offset;
        public ElementPict picture;
        ElementDrawing drawing;

        /**
         * Every drawing starts with a fresh picture. Its padding is zero and its position, size
         * and offset are all (0,0) until the from and to anchors fill them.
         */
        public ExcelDrawing() {
            picture = new ElementPict();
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

    /**
     * Each container control passes one of these maps to pushControls when its element starts.
     */
    private static Map rootControls;
    private static Map workbookControls;
    private static Map definedNamesControls;
    private static Map numFmtsControls;
    private static Map fontsControls;
    private static Map fontControls;
    private static Map sheetsControls;
    private static Map styleSheetControls;
    private static Map cellXfsControls;
    private static Map choiceControls;
    private static Map alternateContentControls;
    private static Map oneCellAnchorControls;
    private static Map twoCellAnchorControls;
    private static Map fromControls;
    private static Map toControls;
    private static Map picControls;
    private static Map nvPicPrControls;
    private static Map blipFillControls;
    private static Map graphicFrameControls;
    private static Map graphicControls;
    private static Map graphicDataControls;
    private static Map worksheetControls;
    private static Map sheetDataControls;
    private static Map rowControls;
    private static Map cellControls;
    private static Map drawingControls;
    private static Map sharedStringsControls;
    private static Map pivotCachesControls;

    public ArrayList elements;
    private XmlSaxReader xmlReader;
    private Document normalCellStyle;
    private DocumentContext documentContext = new DocumentContext();
    private ElementWorkbook.DefinedName definedName;
    public TableStyle tableStyle;

    private ArrayList rowElements;
    private PointInt stackPoint;
    private int tabs = -1;
    private FontAttributes targetFont;

    private String top = "";
    private ElementBlock currentBlock;
    private ElementPict currentPict;
    private ElementChartNative chartNative;
    public Relationship relationship;

    private ExcelDrawing currentDrawing;
    private String currentName;
    private Map widths;
    private boolean workbookFound;
    private boolean wrap;

    private int ansiCodePage;
    private int zIndex;
    private XlsxControl currentControl;
    private int fragmentDepth = 0;
    protected int sheetIndex;
    OoxmlPackageLoader drawingSource;
    private float columnWidthScale = 49.72F;
    private static ReportCounter reportCounter = new ReportCounter(0);
    private boolean firstPass = true;

    // anchor cell and offset read from the xdr:from and xdr:to elements
    private static int colIndex;
    private static int colOffset;
    private static int rowIndex;
    private static int rowOffset;

    private static class excel_fontControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // addFont comes before setNum so that getNumFonts() - 1 is the index of the font just
            // added. For example, the third font gets number 2.
            handler.getDocument().getHeader().getWorkbook().addFont();
            handler.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(handler.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
            handler.pushControls(fontControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // The workbook family is copied to the import font only when the workbook font's
            // family is not 8 and the import font's family is 8. Any other family on the import
            // font is kept.
            FontAttributes fontFromImportFont = handler.getDocument().getHeader().addImportFont(handler.getDocument().getHeader().getWorkbook().getLastFont().getFont());
            int wi_family = handler.getDocument().getHeader().getWorkbook().getLastFont().getFont().getFamily();
            if (wi_family != 8 && fontFromImportFont.getFamily() == 8)
                fontFromImportFont.setFamily(wi_family);
        }
    }
    private static class excel_fontsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(fontsControls);
        }
    }
    private static class excel_numFmtControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // Inside a table style the format goes to that style. Otherwise it is added to the
            // workbook's format list. In both cases numFmtId must be an integer, or parseInt
            // throws NumberFormatException.
            if (handler.tableStyle != null) {
                int numFmtId = Integer.parseInt(proxy.getAttribute("numFmtId"));
                String formatCode = NumberFormatter.convertFromNativeOffice(proxy.getAttribute("formatCode"));
                XlsNumberFormat fmt = new XlsNumberFormat(numFmtId, formatCode);
                handler.tableStyle.setNumberFormat(fmt);
            } else {
                handler.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(proxy.getAttribute("numFmtId")), NumberFormatter.convertFromNativeOffice(proxy.getAttribute("formatCode")));
            }
        }
    }
    private static class excel_numFmtsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(numFmtsControls);
        }
    }
    private static class excel_chartControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            try {
                // The chart replaces the current block before any part is read. It is then kept
                // even when the chart XML part is missing or empty.
                handler.currentBlock = handler.chartNative = new ElementChartNative(handler.currentPict, handler.normalCellStyle);
                String rId = proxy.getAttribute("r:id");
                Relationship r = handler.drawingSource.getRecordsRelationship(rId);
                String cpn = net.evsavo.util.PathUtils.resolve("xl/drawings/", r.getTarget());
                byte[] bytes = handler.drawingSource.getPartBytes(cpn);
                // An empty or missing chart part leaves the chart XML and rId unset, but its
                // relationships are still looked up below.
                if (bytes != null && bytes.length > 0) {
                    String s = new String(bytes, "UTF8");

                    handler.chartNative.setChartXmlString(s);
                    handler.chartNative.setAxisTitles();
                    handler.chartNative.set_rId(rId);
                }

                // This builds the chart's rels part name from the chart part name. For example,
                // a\b\c.xml becomes a\b\_rels\c.xml.rels. The resolved name must contain a
                // separator, or substring(0, -1) throws.
                cpn = net.evsavo.util.PathUtils.toBackslashPath(cpn);
                int prevPos = cpn.lastIndexOf('\\');
                cpn = cpn.substring(0, prevPos) + "\\_rels" + cpn.substring(prevPos) + ".rels";
                bytes = handler.drawingSource.getPartBytes(cpn);
                if (bytes != null) {
                    String s = new String(bytes, "UTF8");
                    handler.chartNative.setChartRels(net.evsavo.util.PathUtils.toBackslashPath(cpn), s);

                    DomDocument drels = null;
                    try {
                        // A parse failure here is rethrown unchecked, so it bypasses the
                        // TinyException catch below and is not wrapped in WordMLException.
                        drels = DomDocument.parse(new ByteArrayInputStream(bytes));
                    } catch (TinyException ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    }

                    String relPath = "http://schemas.openxmlformats.org/package/2006/relationships";
                    String relQuery = "//ns:Relationship";


                    List elist = drels.selectNodeListNs("ns", relPath, relQuery);
                    for (Iterator it = elist.iterator(); it.hasNext();) {
                        DomElement node = (DomElement) it.next();
                        String type = node.getAttributeValueOf("Type");
                        // Targets in this rels part are resolved against xl/charts/ because the
                        // relationships belong to the chart part.
                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
                            String id = node.getAttributeValueOf("Id");
                            String url = node.getAttributeValueOf("Target");
                            url = net.evsavo.util.PathUtils.resolve("xl/charts/", url);
                            bytes = handler.drawingSource.getPartBytes(url);
                            // A user-shapes target whose part bytes are missing makes this String
                            // constructor throw.
                            s = new String(bytes, "UTF8");
                            ElementChartNative.ChartDrawingPart drawingPart = new ElementChartNative.ChartDrawingPart(id, url, s);

                            handler.chartNative.setChartDrawingPart(drawingPart);
                        } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                            String id = node.getAttributeValueOf("Id");
                            String url = node.getAttributeValueOf("Target");
                            url = net.evsavo.util.PathUtils.resolve("xl/charts/", url);
                            bytes = handler.drawingSource.getPartBytes(url);
                            // Image bytes are passed on as read, with no null check.
                            ElementChartNative.ImagePart imagePart = new ElementChartNative.ImagePart(id, url, bytes);

                            handler.chartNative.addImagePart(imagePart);
                        }
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            } catch (TinyException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }
    private static class excel_graphicDataControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(graphicDataControls);
        }
    }
    private static class excel_graphicControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(graphicControls);
        }
    }
    private static class excel_graphicFrameControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(graphicFrameControls);
        }
    }
    private static class excel_blipControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            String r_embed = proxy.getAttribute("r:embed");

            handler.loadImage(r_embed, true);
        }
    }
    private static class excel_blipFillControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(blipFillControls);
        }
    }
    private static class excel_cNvPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // The descr attribute takes precedence over name. When both are missing, the current
            // name and picture name keep their earlier values.
            String description = proxy.getAttribute("descr");
            if (description == null)
                description = proxy.getAttribute("name");
            if (description != null) {
                handler.currentName = description;
                handler.currentPict.setName(description);
            } else {
                net.evsavo.env.Checks.trap();
            }
        }
    }
    private static class excel_nvPicPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(nvPicPrControls);
        }
    }
    private static class excel_picControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(picControls);
        }
    }
    private static class excel_xdr_rowOffControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            rowOffset = Integer.parseInt(text);
        }
    }
    private static class excel_xdr_rowControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            rowIndex = Integer.parseInt(text);
        }
    }
    private static class excel_xdr_colOffControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            colOffset = Integer.parseInt(text);
        }
    }
    private static class excel_xdr_colControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            colIndex = Integer.parseInt(text);
        }
    }

    private static class extControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // The anchor values are cleared here as well. Anchor values read before ext cannot be
            // used after it.
            colIndex = colOffset = rowIndex = rowOffset = 0;
            int amt = Integer.parseInt(proxy.getAttribute("cx"));
            // The cx and cy attributes are required. A missing or non-integer value makes parseInt
            // throw.
            handler.currentBlock.getWidth().setValue(OfficeML.toTwips(amt));
            amt = Integer.parseInt(proxy.getAttribute("cy"));
            handler.currentBlock.getHeight().setValue(OfficeML.toTwips(amt));
        }
    }

    private static class excel_toControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            colIndex = colOffset = rowIndex = rowOffset = 0;
            handler.pushControls(toControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // size stores the end cell's column and row indexes, not a span in cells. Only the
            // offsets are converted to twips.
            handler.currentDrawing.size.x = colIndex;
            handler.currentDrawing.size.y = rowIndex;
            handler.currentDrawing.offset.x = OfficeML.toTwips(colOffset);
            handler.currentDrawing.offset.y = OfficeML.toTwips(rowOffset);
        }
    }

    private static class excel_fromControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            colIndex = colOffset = rowIndex = rowOffset = 0;
            handler.pushControls(fromControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            handler.currentDrawing.position.x = colIndex;
            handler.currentDrawing.position.y = rowIndex;
            // The block is placed at the cell offset within the anchor cell. The cell itself is
            // kept in position.
            handler.currentBlock.getPositionHorizontalRelative().setValue((byte) 10);
            handler.currentBlock.getPositionVerticalRelative().setValue((byte) 20);
            handler.currentBlock.getLeft().setValue(OfficeML.toTwips(colOffset));
            handler.currentBlock.getTop().setValue(OfficeML.toTwips(rowOffset));
        }
    }

    private static class excel_twoCellAnchorControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            handler.pushControls(twoCellAnchorControls);
            // A new drawing is started for every anchor. The name is the drawing part being read,
            // not the picture's name.
            handler.currentDrawing = new ExcelDrawing();
            handler.currentDrawing.name = handler.drawingSource.getCurrentPartName();
            handler.currentBlock = handler.currentPict = handler.currentDrawing.picture;
            handler.currentBlock.getzIndex().setValue(1);
            handler.currentBlock.getWrap().setValue((byte) 110);

        	// A fragment is recorded only at the outermost level so that unparsed anchor XML can
        	// be kept as it was read.
        	if (handler.fragmentDepth == 0) {
            	try {
					handler.xmlReader.openFragment();
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
				}
        	}
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            try {
                // The chart test comes first because a chart replaces the picture in the drawing.
                // A usable picture is kept as an element. Anything else is stored as raw XML.
                // Whenever the anchor becomes an element, its recorded fragment is thrown away.
                if (handler.chartNative != null) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.currentDrawing.picture = handler.chartNative;
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.currentPict.isLegit()) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.fragmentDepth == 0)
                    handler.addRawFragment(handler.xmlReader.endFragment());
                // State is cleared only at the outermost level, so the next anchor does not see
                // this one's chart or picture.
                if (handler.fragmentDepth == 0) {
                    handler.currentDrawing = null;
                    handler.currentBlock = handler.currentPict = null;
                    handler.currentName = null;
                    handler.chartNative = null;
                }
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }

    private static class oneCellAnchorControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            // This matches the two-cell anchor except that no to element is expected. size and
            // offset stay at (0,0) unless a to element sets them.
            handler.pushControls(oneCellAnchorControls);
            handler.currentDrawing = new ExcelDrawing();
            handler.currentDrawing.name = handler.drawingSource.getCurrentPartName();
            handler.currentBlock = handler.currentPict = handler.currentDrawing.picture;
            handler.currentBlock.getzIndex().setValue(1);
            handler.currentBlock.getWrap().setValue((byte) 110);
                
        	if (handler.fragmentDepth == 0) {
            	try {
					handler.xmlReader.openFragment();
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
				}
        	}
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            try {
                // The order of tests and the cleanup follow the two-cell anchor. A chart wins over
                // a picture, and raw XML is kept only when neither is usable.
                if (handler.chartNative != null) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.currentDrawing.picture = handler.chartNative;
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.currentPict.isLegit()) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.fragmentDepth == 0)
                    handler.addRawFragment(handler.xmlReader.endFragment());
                if (handler.fragmentDepth == 0) {
                	handler.currentDrawing = null;
                    handler.currentBlock = handler.currentPict = null;
                    handler.currentName = null;
                    handler.chartNative = null;
                }
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }

    private static class wsDr_ChoiceControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            handler.pushControls(choiceControls);
        }
    }

    private static class wsDr_AlternateContentControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            // The fragment is opened without checking fragmentDepth. The whole alternate content
            // element is always kept as raw XML.
            handler.pushControls(alternateContentControls);
            try {
                handler.xmlReader.openFragment();
			} catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
			}
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
        	try {
                // Whatever the children built is dropped. The drawing, block, picture, name and
                // chart are all cleared, even if an anchor inside was parsed as a picture or
                // chart.
                handler.addRawFragment(handler.xmlReader.endFragment());
        		handler.currentDrawing = null;
                handler.currentBlock = handler.currentPict = null;
                handler.currentName = null;
                handler.chartNative = null;
            } catch (IOException ex) {
            	throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }

    private static class pivotCacheControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
			// cacheId must be an integer. The r:id attribute may be null and is passed on as read.
			int id = Integer.parseInt(proxy.getAttribute("cacheId"));
			String rId = proxy.getAttribute("r:id");
			handler.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(id, rId));
        }
	}

	private static class workbookPivotCachesControl extends XlsxControl {

    	@Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
			handler.pushControls(pivotCachesControls);
		}
	}

    private static class workbookProtectionControl extends XlsxControl {

    	@Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            try {
                // The raw XML of the protection element is recorded and stored as the workbook's
                // protection value at its end tag.
                handler.xmlReader.openFragment();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
		}

    	@Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            try {
                handler.getDocument().getHeader().getWorkbook().getWorkbookProtection().setValue(handler.xmlReader.endFragment());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
		}
	}

    private static class definedNameControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // format is <definedName name="SAMP_TEAM" localSheetId="0">'Sheet 1'!$A$3</definedName
            handler.definedName = new ElementWorkbook.DefinedName(proxy.getAttribute("name"));
            // localSheetId is set only when present, so an unset id can be told apart from sheet
            // 0.
            String val = proxy.getAttribute("localSheetId");
            if (val != null)
                handler.definedName.getLocalSheetId().setValue(Integer.parseInt(val));
            val = proxy.getAttribute("hidden");
            if (val != null)
                handler.definedName.getHidden().setValue(val.equals("1") || val.equals("true"));
            // The name is added to the workbook before its text arrives, and its value is filled
            // in later by handleText.
            handler.getDocument().getHeader().getWorkbook().addDefinedName(handler.definedName);
        }

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            // Text can arrive in several chunks, so each chunk is appended rather than replacing
            // the value.
            handler.definedName.setValue(handler.definedName.getValue() + text);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // Cleared at the end tag so that text outside a definedName is not appended to the
            // last one.
            handler.definedName = null;
        }
    }

    private static class definedNamesControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(definedNamesControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // A tabs value of -1 leaves every localSheetId unchanged.
            if (handler.tabs == -1)
                return;

            // if sheets are excluded, the index of the tab has to change
            Iterator it = handler.getDocument().getHeader().getWorkbook().definedNamesIterator();
            while (it.hasNext()) {
                ElementWorkbook.DefinedName definedName = (ElementWorkbook.DefinedName) it.next();
                // Every id at or above tabs is lowered by one. For example, with tabs = 1 the ids
                // 0, 1 and 3 become 0, 0 and 2.
                if (definedName.getLocalSheetId().isSet() && definedName.getLocalSheetId().getValue() >= handler.tabs)
                    definedName.getLocalSheetId().setValue(definedName.getLocalSheetId().getValue() - 1);
            }
        }
    }
}
