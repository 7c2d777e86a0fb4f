package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.XlsNumberFormat;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.NumberFormatter;

/**
 * Reads workbook and drawing XML by dispatching each element to an XlsxControl; handlers that push
 * a control map switch the set used for that element's children.
 */
public class XlsxReader extends SheetCursor {
	private static Map addControls;
	private static Map bodyControls;
	/**
	 * Element control objects for the definedNames section.
	 */
	private static Map definedNamesControls;


	/**
	 * Element control objects for the numFmts section.
	 */
	private static Map numFmtsControls;
	/**
	 * Element control objects for the fonts section.
	 */
	private static Map fontsControls;
	/**
	 * Element control objects when going through a font.
	 */
	private static Map fontControls;
	private static Map assignControls;
	private static Map assignFromStyleControls;
	private static Map extraControls;
	/**
	 * Element control objects for under the wsDr/xdr:oneCellAnchor.
	 */
	private static Map oneCellAnchorControls;
	/**
	 * Element control objects for under the wsDr/xdr:twoCellAnchor.
	 */
	private static Map twoCellAnchorControls;
	/**
	 * Element control objects for under the wsDr/xdr:oneCellAnchor/xdr:from/ or under wsDr/xdr:twoCellAnchor/xdr:from.
	 */
	private static Map fromControls;
	/**
	 * Element control objects for under the wsDr/xdr:twoCellAnchor/xdr:to.
	 */
	private static Map toControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:pic.
	 */
	private static Map picControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:pic/xdr:nvPicPr.
	 */
	private static Map nvPicPrControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:pic/xdr:blipFill.
	 */
	private static Map blipFillControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:graphicFrame.
	 */
	private static Map graphicFrameControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:graphic.
	 */
	private static Map graphicControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:graphic/graphicData.
	 */
	private static Map graphicDataControls;
	private static Map familyControls;
	private static Map fontPropertyControls;
	private static Map headerControls;
	private static Map heightControls;
	private static Map leftControls;
	/**
	 * Element control objects for under the workbook/pivotCaches.
	 */
	private static Map workbookPivotCachesControls;

	public ArrayList items;
	public TableStyle tableStyle;
	private XmlSaxHandler saxHandler;
	private Document document;
	private boolean fontsRead;
	private ElementWorkbook.DefinedName definedName;
	private ArrayList pendingDrawings;
	private int currentIndex = 0;
	/**
	 * -1 until a sheet is removed; definedNamesControl uses it to shift local sheet ids.
	 */
	private int deletedSheetIndex = -1;
	private ArrayList values;
	private ElementBlock currentBlock;
	private ElementPict currentPict;
	private ElementChartNative currentChart;
	public Relationship relationship;
	private ExcelDrawing currentDrawing;
	private String currentName;
	private boolean inAnchor;
	private boolean hasMore;
	private int lineNumber;
	private int hidden = 0;
	protected int level;
	OoxmlPackage archive;
	private String pendingText;
	private ElementObject currentObject;
	private float defaultWidth = 111.5F;
	private final int defaultSize = 20;

	private static class ExcelDrawing {
		public String drawingName;
		public ElementPict picture;
		public PointInt fromAnchor;
		public PointInt bottomRight;
		public PointInt endOffset;
		ElementDrawing drawing;

		public ExcelDrawing() {
			picture = new ElementPict();
			picture.getPositionHorizontalRelative().setValue((byte) 2);
			picture.getPositionVerticalRelative().setValue((byte) 2);
			picture.getPadding().getLeft().setValue(0);
			picture.getPadding().getRight().setValue(0);
			fromAnchor = new PointInt(0, 0);
			bottomRight = new PointInt(0, 0);
			endOffset = new PointInt(0, 0);
			drawing = null;
		}
	}

	/**
	 * Handlers default to doing nothing, so a control overrides only the events its element needs.
	 */
	private static class XlsxControl {
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException, TinyException {
		}

		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
		}

		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
		}
	}

	private static class excel_fontControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// Each font's num is its zero-based position in the workbook, e.g. the third font read
			// gets 2.
			reader.getDocument().getHeader().getWorkbook().addFont();
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont()
					.setNum(reader.getDocument().getHeader().getWorkbook().getNumFonts() - 1);

			reader.pushControls(fontControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			FontAttributes fa = reader.getDocument().getHeader().addImportFont(reader.getDocument().getHeader().
					getWorkbook().getLastFont().getFont());

			// if the font.family is set, but we did not find a definite family, and the default had one, use default.
			int family = reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().getFamily();
			if ((family != 8) && (fa.getFamily() == 8))
				fa.setFamily(family);
		}
	}

	private static class excel_fontsControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(fontsControls);
		}
	}

	private static class excel_numFmtControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// While a table style is being read, its number format goes to the style instead of
			// the workbook's list; a missing or non-numeric numFmtId throws NumberFormatException.
			if (reader.tableStyle != null) {
				int numFmtId = Integer.parseInt(attributes.getAttribute("numFmtId"));
				String nfmt = NumberFormatter.convertFromNativeOffice(attributes.getAttribute("formatCode"));
				XlsNumberFormat f = new XlsNumberFormat(numFmtId, nfmt);
				reader.tableStyle.setNumberFormat(f);
			} else
				reader.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(attributes.getAttribute("numFmtId")),
						NumberFormatter.convertFromNativeOffice(attributes.getAttribute("formatCode")));
		}
	}

	private static class excel_numFmtsControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(numFmtsControls);
		}
	}

	private static class excel_chartControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			try {
				// The chart wraps the anchor's picture, so it must arrive inside a oneCellAnchor
				// or twoCellAnchor, which sets currentPict.
				reader.currentChart = new ElementChartNative(reader.currentPict, reader.document);
				reader.currentBlock = reader.currentChart;

				String relId = attributes.getAttribute("r:id");
				// this is a part from the drawing itself
				String chartName = FileUtil.joinPath("xl/drawings/", reader.archive.findRecordsRelationship(relId).getTarget());
				byte[] bytes = reader.archive.readEntry(chartName);
				// The chart object becomes the current block even when its part is missing or
				// empty; only the XML, axis titles and rId are skipped.
				if ((bytes != null) && (bytes.length > 0)) {
					String chartString = new String(bytes, "UTF8");
					reader.currentChart.setChartXmlString(chartString);
					reader.currentChart.setAxisTitles();
					reader.currentChart.set_rId(relId);
				}

				// Builds the chart's relationships path by inserting _rels before the file name,
				// e.g. xl\charts\chart1.xml becomes xl\charts\_rels\chart1.xml.rels;
				// substring(pos) keeps the leading backslash.
				chartName = FileUtil.toWindowsSeparators(chartName);
				int pos = chartName.lastIndexOf('\\');
				String relChartsPart = chartName.substring(0, pos) + "\\_rels" + chartName.substring(pos) + ".rels";
				bytes = reader.archive.readEntry(relChartsPart);
				// A chart without a relationships part gets no rels, drawing part or image parts.
				if (bytes != null) {
					String chartRelsXml = new String(bytes, "UTF8");
					reader.currentChart.setChartRels(FileUtil.toWindowsSeparators(relChartsPart), chartRelsXml);

					XmlDocument relFileXml = null;
					try {
						// A parse failure here is rethrown as a RuntimeException, so it passes the
						// TinyException catch below rather than becoming a WordMLException.
						relFileXml = XmlDocument.parse(new ByteArrayInputStream(bytes));
					} catch (TinyException e) {
						throw new RuntimeException(e.getMessage(), e);
					}
					for (Iterator iterator = relFileXml.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
							"//ns:Relationship").iterator(); iterator.hasNext();) {
						XmlElement2 relationElement = (XmlElement2) iterator.next();
						String type = relationElement.readAttribute("Type");
						if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
							// xl\charts\chart1.xml
							String id = relationElement.readAttribute("Id");             // "rId2"
							String dtarget = relationElement.readAttribute("Target");       // "..\drawings\drawing1.xml"
							// Targets in the chart's relationships are relative to the chart, so
							// they resolve against xl/charts/.
							String target = FileUtil.joinPath("xl/charts/", dtarget);
							bytes = reader.archive.readEntry(target);
							String mlstring = new String(bytes, "UTF8");
							reader.currentChart.setChartDrawingPart(new ElementChartNative.ChartDrawingPart(id, target, mlstring));
						} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
							// xl\charts\chart1.xml
							String id = relationElement.readAttribute("Id");           // "rId1"
							String dtarget = relationElement.readAttribute("Target");     // "../media/image1.png"
							String target = FileUtil.joinPath("xl/charts/", dtarget);
							bytes = reader.archive.readEntry(target);
							ElementChartNative.ImagePart ip = new ElementChartNative.ImagePart(id, target, bytes);
							reader.currentChart.addImagePart(ip);
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Both failures are reported with the part path and current line number.
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			} catch (TinyException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}

	private static class excel_graphicDataControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(graphicDataControls);
		}
	}

	private static class excel_graphicControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(graphicControls);
		}
	}

	private static class excel_graphicFrameControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(graphicFrameControls);
		}
	}

	private static class excel_blipControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			reader.addEmbeddedImage(attributes.getAttribute("r:embed"), true);
		}
	}

	private static class excel_blipFillControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(blipFillControls);
		}
	}

	private static class excel_cNvPrControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// descr is preferred over name; with neither, the picture keeps no name and only a
			// trace is written.
			String name = attributes.getAttribute("descr");
			if (name == null)
				name = attributes.getAttribute("name");
			if (name != null) {
				reader.currentName = name;
				reader.currentPict.setName(name);
			} else
				DebugTrace.trace();         // what name attribute should we pick off?
		}
	}

	private static class excel_nvPicPrControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(nvPicPrControls);
		}
	}

	private static class excel_picControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(picControls);
		}
	}

	/**
	 * Static scratch values shared by every reader. The from, to and ext handlers reset them to 0
	 * on start, so an element without a row, col or offset child reads as 0.
	 */
	private static int col;
	private static int colOffset;
	private static int row;
	private static int rowOffset;

	private static class excel_xdr_rowOffControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			rowOffset = Integer.parseInt(text);
		}
	}

	private static class excel_xdr_rowControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			row = Integer.parseInt(text);
		}
	}

	private static class excel_xdr_colOffControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			colOffset = Integer.parseInt(text);
		}
	}

	private static class excel_xdr_colControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			col = Integer.parseInt(text);
		}
	}

	private static class extControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// cx and cy are EMU, stored as twips; parseInt throws NumberFormatException if either
			// attribute is missing or not an integer.
			col = colOffset = row = rowOffset = 0;
			int l = Integer.parseInt(attributes.getAttribute("cx"));
			reader.currentBlock.getWidth().setValue(OfficeXmlUtil.emuToTwips(l));
			l = Integer.parseInt(attributes.getAttribute("cy"));
			reader.currentBlock.getHeight().setValue(OfficeXmlUtil.emuToTwips(l));
		}
	}

	private static class excel_toControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			col = colOffset = row = rowOffset = 0;
			reader.pushControls(toControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// Cell indexes are kept as indexes; only the in-cell offsets are converted from EMU to
			// twips.
			reader.currentDrawing.bottomRight.x = col;
			reader.currentDrawing.bottomRight.y = row;
			reader.currentDrawing.endOffset.x = OfficeXmlUtil.emuToTwips(colOffset);
			reader.currentDrawing.endOffset.y = OfficeXmlUtil.emuToTwips(rowOffset);
		}
	}

	private static class excel_fromControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			col = colOffset = row = rowOffset = 0;
			reader.pushControls(fromControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// The picture is positioned by its offset from the anchor cell, so left and top take
			// the from offsets in twips, not absolute coordinates.
			reader.currentDrawing.fromAnchor.x = col;
			reader.currentDrawing.fromAnchor.y = row;
			reader.currentBlock.getPositionHorizontalRelative().setValue((byte) 10);
			reader.currentBlock.getPositionVerticalRelative().setValue((byte) 20);
			reader.currentBlock.getLeft().setValue(OfficeXmlUtil.emuToTwips(colOffset));
			reader.currentBlock.getTop().setValue(OfficeXmlUtil.emuToTwips(rowOffset));
		}
	}

	private static class excel_twoCellAnchorControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			reader.pushControls(twoCellAnchorControls);

			// start standard drawing save
			reader.currentDrawing = new ExcelDrawing();
			reader.currentDrawing.drawingName = reader.archive.getCurrentPartName();
			reader.currentBlock = reader.currentPict = reader.currentDrawing.picture;
			reader.currentBlock.getzIndex().setValue(1);
			reader.currentBlock.getWrap().setValue((byte) 110);
			// Fragment recording begins only when hidden is 0, and handleEnd discards or ends it
			// under the same test, so each beginFragment is matched by exactly one discardFragment
			// or endFragment.
			if (reader.hidden == 0) {
				try {
					reader.saxHandler.beginFragment();
				} catch (IOException e) {
					throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
				}
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// end standard drawing save
			try {
				// A chart takes priority: the recorded XML is dropped and the chart replaces the
				// picture in the queued drawing. A legit picture is queued as is. Otherwise the
				// recorded XML is replayed through processFragment.
				if (reader.currentChart != null) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents

					reader.currentDrawing.picture = reader.currentChart;
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.currentPict.isLegit()) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.hidden == 0)
					reader.processFragment(reader.saxHandler.endFragment());

				// Per-anchor state is cleared only when hidden is 0; when it is not, the current
				// drawing, block, name and chart remain set after the anchor ends.
				if (reader.hidden == 0) {
					reader.currentDrawing = null;
					reader.currentBlock = reader.currentPict = null;
					reader.currentName = null;
					reader.currentChart = null;
				}
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}

	/**
	 * Mirrors excel_twoCellAnchorControl step for step; a change to either anchor's start or end
	 * handling belongs in both.
	 */
	private static class oneCellAnchorControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			reader.pushControls(oneCellAnchorControls);

			// start standard drawing save
			reader.currentDrawing = new ExcelDrawing();
			reader.currentDrawing.drawingName = reader.archive.getCurrentPartName();
			reader.currentBlock = reader.currentPict = reader.currentDrawing.picture;
			reader.currentBlock.getzIndex().setValue(1);
			reader.currentBlock.getWrap().setValue((byte) 110);
			if (reader.hidden == 0) {
				try {
					reader.saxHandler.beginFragment();
				} catch (IOException e) {
					throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
				}
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// end standard drawing save
			try {
				if (reader.currentChart != null) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents

					reader.currentDrawing.picture = reader.currentChart;
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.currentPict.isLegit()) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.hidden == 0)
					reader.processFragment(reader.saxHandler.endFragment());

				if (reader.hidden == 0) {
					reader.currentDrawing = null;
					reader.currentBlock = reader.currentPict = null;
					reader.currentName = null;
					reader.currentChart = null;
				}
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}

	/**
	 * Element control objects for under the wsDr/mc:Choice element.
	 */
	private static Map wsDrChoiceControls;

	private static class wsDr_ChoiceControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			reader.pushControls(wsDrChoiceControls);
		}
	}

	/**
	 * Element control objects for under the wsDr/mc:AlternateContent element.
	 */
	private static Map wsDrAlternateContentControls;

	private static class wsDr_AlternateContentControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			// Unlike the anchors, this records the fragment regardless of hidden, and handleEnd
			// always replays it and clears the per-drawing state.
			reader.pushControls(wsDrAlternateContentControls);

			// we save the drawing till we know what to do with it.
			try {
				reader.saxHandler.beginFragment();
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// end standard drawing save
			try {
				reader.processFragment(reader.saxHandler.endFragment());
				reader.currentDrawing = null;
				reader.currentBlock = reader.currentPict = null;
				reader.currentName = null;
				reader.currentChart = null;
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}

	private static class pivotCacheControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			int cacheId = Integer.parseInt(attributes.getAttribute("cacheId"));
			String id = attributes.getAttribute("r:id");
			reader.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(cacheId, id));
		}
	}

	private static class workbookPivotCachesControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(workbookPivotCachesControls);
		}
	}

	private static class workbookProtectionControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			try {
				// The protection element is captured as raw XML and stored unparsed on the
				// workbook.
				reader.saxHandler.beginFragment();
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			try {
				reader.getDocument().getHeader().getWorkbook().getWorkbookProtection().setValue(reader.saxHandler.endFragment());
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}

	/**
	 * Reads one defined name and adds it to the workbook.
	 */
	private static class definedNameControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// The name is added to the workbook at start, so text appended later updates the
			// stored object.
			reader.definedName = new ElementWorkbook.DefinedName(attributes.getAttribute("name"));
			String s = attributes.getAttribute("localSheetId");
			if (s != null)
				reader.definedName.getLocalSheetId().setValue(Integer.parseInt(s));
			s = attributes.getAttribute("hidden");
			// Only "1" or "true" mean hidden; any other value sets it false.
			if (s != null)
				reader.definedName.getHidden().setValue((s.equals("1")) || (s.equals("true")));
			reader.getDocument().getHeader().getWorkbook().addDefinedName(reader.definedName);
		}

		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			// Text is appended rather than assigned because the value may arrive in several
			// chunks.
			reader.definedName.setValue(reader.definedName.getValue() + text);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			reader.definedName = null;
		}
	}

	/**
	 * Reads the definedNames section; at its end, shifts down local sheet ids at or past the removed sheet.
	 */
	private static class definedNamesControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.pushControls(definedNamesControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// -1 means no sheet was removed, so no local sheet id needs shifting.
			if (reader.deletedSheetIndex == -1)
				return;

			Iterator iterator = reader.getDocument().getHeader().getWorkbook().definedNamesIterator();
			while (iterator.hasNext()) {
				ElementWorkbook.DefinedName el = (ElementWorkbook.DefinedName) iterator.next();
				if (!el.getLocalSheetId().isSet())
					continue;                 // global to workbook
				// Ids at or past the removed sheet move down one, e.g. with sheet 2 removed, ids 2
				// and 3 become 1 and 2 while 0 and 1 stay.
				if (el.getLocalSheetId().getValue() >= reader.deletedSheetIndex)
					el.getLocalSheetId().setValue(el.getLocalSheetId().getValue() - 1);
			}
		}
	}
}
