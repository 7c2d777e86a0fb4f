package net.evsavo.format.xlsx;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorValue;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSheet;
import net.evsavo.document.ElementTable;
import net.evsavo.document.FontNames;
import net.evsavo.document.AttrProperty;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.StyledElement;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Workbook;
import net.evsavo.document.XlsBorder;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Debug;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlParser;
import net.evsavo.format.FormatParser;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.xmlreport.ReportProcessor;

public class XlsxParser extends FormatParser {

	/**
	 * Tracks a picture and the cells it is anchored between.
	 */
	private static class ExcelDrawing {
		/** picture in the report. */
		public ElementPict picture;

		/** name of the drawing. */
		public String name;

		/** location of the upper left corner of the drawing. */
		public Point fromCell;

		/** location of the lower right corner of the drawing. */
		public Point toCell;

		/** width, height of the drawing. */
		public Point extentPoint;

		/**
		 * Constructor
		 */
		public ExcelDrawing() {
			picture = new ElementPict();
			picture.setPosFromX(1);
			picture.setPosFromY(1);
			fromCell = new Point(0, 0);
			toCell = new Point(0, 0);
			extentPoint = new Point(0, 0);
		}
	}

	/**
	 * Context of activities when the parser hits a tag.
	 */
        private static class StackVars {
          /** name of this node (i.e., "html"). */
          public String value;

          /** control elements (children) of this node. */
          public Map children;

          /**
           * Initialize a tag.
           * @param s name of the tag.
           */
          public StackVars(String s) {
            value = s;
            // This stays null until setContextMap is called. Null means the element passes the
            // lookup on to its own ancestors.
            children = null;
          }
        };

	/**
	 * Handler for an element; the default does nothing.
	 */
	private static class XlsxControl {
		/**
		 * The handlers do nothing by default, so a subclass overrides only the callbacks its
		 * element needs.
		 */
		private XlsxControl() {
		}

		void apply(XlsxParser parser, String name, XmlAttributes attrs) throws WordMLException {
		}

		void addText(XlsxParser parser, String name, String text) throws WordMLException {
		}

		void end(XlsxParser parser, String name) throws TinyException, WordMLException {
		}
	}

	private static Map corePropertiesControls;

	private static Map themeControls;

	private static Map themeElementsControls;

	private static Map colorSchemeControls;

	private static Map fontSchemeControls;

	private static Map majorFontControls;

	private static Map minorFontControls;

	private static Map formatSchemeControls;

	private static Map fillStyleControls;

	private static Map tableControls;

	private static Map workbookControls;

	private static Map styleSheetControls;

	private static Map numberFormatControls;

	private static Map fontsControls;

	private static Map fontControls;

	private static Map fillsControls;

	private static Map fillControls;

	private static Map patternFillControls;

	private static Map gradientFillControls;

	private static Map bordersControls;

	private static Map borderControls;

	private static Map cellStyleXfsControls;

	private static Map cellXfsControls;

	private static Map xfControls;

	private static Map cellStylesControls;

	private static Map dxfsControls;

	private static Map dxfControls;

	private static Map sharedStringsControls;

	private static Map stringItemControls;

	private static Map runControls;

	private static Map runPropertiesControls;

	private static Map drawingControls;

	private static Map anchorControls;

	private static Map anchorFromControls;

	private static Map anchorToControls;

	private static Map pictureControls;

	private static Map blipFillControls;

	private static Map shapePropertiesControls;

	private static Map transformControls;

	private static Map nonVisualControls;

	private static Map worksheetControls;

	private static Map sheetDataControls;

	private static Map rowControls;

	private static Map cellControls;

	private static Map columnsControls;

	private static Map mergeCellsControls;

	private static Map hyperlinksControls;

	private static Map sheetViewsControls;

	private static Map sheetFormatControls;

	private static Map pageSetupControls;

	private static Map tablePartsControls;

	private static Map inlineStringControls;

	private TableStyles tableStyles;

	private DifferentialStyleBuilder styleBuilder;

	private TableStyleProps tableProps;

	public ArrayList drawings;

	public TableStyle tableStyle;

	private ReportDocument report;

	private int sourceType;

	private pptTheme theme;

	private boolean inTheme;

	private boolean inStyles;

	private Map pendingMap = new HashMap();

	private AttrProperty currentAttr;

	private LinkedList propertyList = new LinkedList();

	private LinkedList nameStack = new LinkedList();

	private LinkedList attrStack = new LinkedList();

	private DifferentialStyleBuilder defaultStyle;

	private ElementSheet currentSheet;

	private ElementTable tableElement;

	private int sheetIndex;

	private ArrayList sharedStrings;

	private ArrayList styleList;

	private int styleIndex;

	private Map styleMap;

	private Point cellPoint;

	private FontNames fontNames;

	private Border borderStyle;

	private boolean inCell;

	private String currentText = "";

	private ArrayList rootNodes;

	private int bitmapType = 0;

	private ElementBlock cellBlock;

	private ElementPict cellPict;

	private ExcelDrawing currentDrawing;

	private String location;

	private Map relsMap;

	private boolean inRoot;

	private boolean inSharedStrings;

	private List contextStack;

	private int depth;

	private int skipDepth;

  private XlsxControl activeControl;

  private String currentName;

	private LinkedList posStack;

	protected int flags;

	OpcPackage relations;

	private final int stackLimit = 20;

	private String a = "";

	private String corePropertiesNamespace = "";

	private String dcNamespace = "";

	private String o = "";

	private String r = "";

	private String v = "";

	private String spreadsheetDrawingNamespace = "";

	private String x = "";

	private static ReportProcessor reportProcessor = new ReportProcessor();

	private boolean firstSheet = true;

	/** names of the theme colors. */
	private static String[] themeColorNames = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5",
			"accent6", "hlink", "folHlink"};

	private static Map colorMap;

	private static int nextDrawingId;

	private static int nextPictureId;

	private static int nextShapeId;

	private static int nextChartId;

	private float defaultWidth = 111.5F;

	/** paper widths in twips, by paper size index. */
	private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

	/** paper heights in twips, by paper size index. */
	private static final int[] PAPER_HEIGHTS = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

	public ElementSheet getFont2() {
		return currentSheet;
	}

	public void readStyles() {
		styleList = new ArrayList();
		// A value of -1 means no style entry has been started yet.
		styleIndex = -1;
		styleMap = new HashMap();
	}

	public void setSheetIndex(int index) {
		sheetIndex = index;
	}

	private void pushRoot() {
		posStack.add(new DocPos());
	}

	private void pushPos(DocPos pos) {
		posStack.add(new DocPos(pos));
	}

	private void popPos() {
		posStack.removeLast();
	}

	private DocPos currentPos() {
		return (DocPos) posStack.getLast();
	}

	private void setContextMap(Map map) {
		// This acts on the top of the stack, which is the element that has just been pushed.
		StackVars sv = (StackVars) contextStack.get(contextStack.size() - 1);
                sv.children = map;
	}

	private String previousValue() {
		// This needs at least two entries on the stack and returns the parent's name.
		return ((StackVars) contextStack.get(contextStack.size() - 2)).value;
	}

	/**
	 * Create the parser.
	 * 
	 * @param zip
	 *            ZIP to read the XML from. May be null.
	 * @param flags
	 *            parser flags.
	 */
	public XlsxParser(OpcPackage zip, int flags) {
		relations = zip;
		// Without a package, the source type falls back to the same type that parse() passes to
		// OpcPackage.
		sourceType = zip != null ? zip.getFormatType() : 9;
		this.report = new ReportDocument();
		this.report.getModel().setSourceType(sourceType);
		this.report.getModel().setSpreadsheet(true);
		this.report.getModel().setRootProperties(propertyList);
		this.inRoot = false;
		this.inSharedStrings = false;
		this.contextStack = new ArrayList();
		this.depth = 0;
		this.skipDepth = -1;
				this.activeControl = null;
		this.drawings = new ArrayList();
		this.posStack = new LinkedList();
		// A root position must exist before currentPos() is used on the next line.
		pushRoot();
		currentPos().body = this.report.getBody();
		this.relsMap = new HashMap();
		this.styleList = new ArrayList();
		this.flags = flags;
		// The control maps are set up before the null-package return, so a parser without a
		// package can still handle elements.
		initControlMaps();
		if (zip == null)
			return;
		// read external links until one of the pair is missing
		int i = 1;
		while (true) {
			byte[] data = zip.getEntryBytes("xl\\externalLinks\\externalLink" + i + ".xml");
			// The counter is bumped only in this second call, so both entries use the same index:
			// pair 1 is externalLink1.xml with its rels, then pair 2. The loop stops at the first
			// index where either entry is missing, so a gap ends the scan even if later pairs
			// exist.
			byte[] rels = zip.getEntryBytes("xl\\externalLinks\\_rels\\externalLink" + (i++) + ".xml.rels");
			if (data == null || rels == null)
				break;
			this.report.getModel().addExternalLink(data, rels);
		}
	}

	/**
	 * Reset the various locations in the document to the start.
	 */
	public void clearState() {
		this.report.reset();
		// After this the position stack is empty, so a position must be pushed before currentPos()
		// is called again.
		this.posStack.clear();
		this.contextStack.clear();
	}

	/**
	 * Return the generated document.
	 * 
	 * @return the report.
	 */
	public ReportDocument getContext() {
		return report;
	}

	/**
	 * Parse the workbook in the stream.
	 * 
	 * @throws WordMLException
	 */
	public void parse(InputStream in) throws WordMLException, IOException {
		try {
			OpcPackage op = new OpcPackage(9, in);
			op.process(this);
			op.reset();
		} catch (TinyException te) {
			// A WordMLException raised inside a handler travels wrapped in a TinyException and is
			// rethrown here unchanged. Any other cause is wrapped with the current path and
			// element count.
			if (te.getCause() instanceof WordMLException)
				throw (WordMLException) te.getCause();
			throw new WordMLException(te, 2, getPath(), getCount());
		}
        }

	public String getPath() {
		// Every name gets a trailing '/', so a cell inside a row gives
		// "worksheet/sheetData/row/c/".
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < contextStack.size(); i++) {
			StackVars context = (StackVars) contextStack.get(i);
			path.append(context.value);
			path.append('/');
		}
		return path.substring(0, path.length());
	}

	public int getCount() {
		// depth is only ever incremented, so this returns the number of elements started, not the
		// current nesting level.
		return depth;
        }

	// *****************************
	// *** XMLParser ***
	// *****************************

	/**
	 * Receive notification of the beginning of the document.
	 */
        public void onStartDocument(XmlParser parser) {
		this.inRoot = false;
        }

	/**
	 * Receive notification of the end of the document.
	 */
        public void finish() {
        }

	/**
	 * Start processing an element.
	 * 
	 * @param uri
	 *            The element's Namespace URI, or the empty string.
	 * @param localName
	 *            The element's local name, or the empty string.
	 * @param origName
	 *            The element's qualified name (prefix:localName), or the empty string.
	 * @param attrs
	 *            The element's attributes.
	 * @throws TinyException .
	 */
        public void onStartElement(String uri, String localName, String origName, XmlAttributes attrs) throws TinyException {

		this.nameStack.add(origName);

		try {
			String name = getElementName(origName, localName);
			this.depth++;
			StackVars element = new StackVars(name);
			this.contextStack.add(element);

			// Reset on every start, so characters() never sends text to the control of a previous
			// element.
			activeControl = null;
			// The first element of each part is its root. handleStartElement gives the root a
			// control map, and that map drives everything below it.
			if (!this.inRoot) {
				handleStartElement(name, attrs);
				return;
			}

			// theme and style elements are all tracked as properties
			if (this.inTheme || this.inStyles) {
				// Every theme or style element becomes a child property of the enclosing one,
				// which builds a tree under the part's root property.
				PptxAttrProperty property = new PptxAttrProperty(name, convertAttributes(attrs));
				this.attrStack.add(property);
				this.currentAttr.add(property);
				this.currentAttr = property;
			}

			// inside a skipped element nothing is looked up
			if (skipDepth != -1 && this.contextStack.size() >= skipDepth)
				return;

			// the nearest parent with controls decides how this element is handled
			for (ListIterator ih = this.contextStack.listIterator(this.contextStack.size() - 1); ih.hasPrevious();) {
				StackVars ms = (StackVars) ih.previous();
				if (ms.children == null)
					continue;
				// Only the nearest ancestor that has a control map is consulted. If it has no
				// entry for this name the method returns, and farther ancestors are never tried.
				activeControl = (XlsxControl) ms.children.get(name);
				if (activeControl != null)
					break;
				
				// unhandled w:, o:, v: and p: elements are skipped with all their children
				int pos = name.indexOf(':');
				if (pos > 0) {
					String pre = name.substring(0, pos);
					if (pre.equals("w") || pre.equals("o") || pre.equals("v") || pre.equals("p")) {
						// skipDepth is set to this element's own stack size, so it and everything
						// below it (size >= skipDepth) get no lookup, no apply and no end call.
						skipDepth = this.contextStack.size();
					}
				}
				return;
			}

                        currentName = name;
			activeControl.apply(this, name, attrs);
		} catch (WordMLException ee) {
			throw new TinyException(ee);
		}
        }

	/**
	 * Receive notification of the end of an element.
	 * 
	 * @param uri
	 *            The element's Namespace URI, or the empty string.
	 * @param localName
	 *            The element's local name, or the empty string.
	 * @param qName
	 *            The element's qualified name (prefix:localName), or the empty string.
	 * @throws TinyException .
	 */
        public void endElement(String uri, String localName, String qName) throws TinyException {

		if (this.inTheme || this.inStyles) {
			this.nameStack.remove(this.nameStack.size() - 1);
			this.attrStack.remove(this.attrStack.size() - 1);
			// When the root property itself is popped, the stack becomes empty and currentAttr
			// keeps pointing at the root.
			if (this.attrStack.size() != 0)
				this.currentAttr = (PptxAttrProperty) this.attrStack.getLast();

			// Indexed colors are resolved only when the whole styleSheet has ended, because a
			// custom indexed palette may come after the fonts, fills and borders that refer to it.
			if (this.inStyles && localName.equals("styleSheet")) {
				// replace indexed colors with the real color values
				Workbook style = getContext().getModel().getWorkbook();

				for (int i = 0; i < style.getBackgroundCount(); i++) {
					Background backstyle = style.getBackground(i);
					resolveColor(style, backstyle.getBackColor());
					resolveColor(style, backstyle.getFillColor());
				}

				for (int i = 0; i < style.getBorderCount(); i++) {
					XlsBorder border = style.getBorder(i);
					resolveColor(style, border.getTop().getColor());
					resolveColor(style, border.getRight().getColor());
					resolveColor(style, border.getBottom().getColor());
					resolveColor(style, border.getLeft().getColor());
					resolveColor(style, border.getDiagonal().getColor());
				}

				for (int i = 0; i < style.getFontCount(); i++) {
					resolveColor(style, style.getFont(i).getColor().getValue());
				}

			}
		}

		try {
			String name = getElementName(qName, localName);

			// While skipping, no end handler runs. The skipped element never had apply called, so
			// it gets no end call either.
			if (skipDepth == -1) {
				for (ListIterator ih = this.contextStack.listIterator(this.contextStack.size() - 1); ih.hasPrevious();) {
					StackVars ms = (StackVars) ih.previous();
					if (ms.children == null)
						continue;

					XlsxControl msVar = (XlsxControl) ms.children.get(name);
					if (msVar != null)
						msVar.end(this, name);
					// The break runs whether or not the name matched, which mirrors the
					// single-parent rule of onStartElement.
					break;
				}
			}

			// The element is popped only after its end handler, so the handler still sees its own
			// context and its parent through previousValue.
			this.contextStack.remove(this.contextStack.size() - 1);

			activeControl = null;
			// This pairs with the skip set in onStartElement. If the skipped element sat at size
			// 4, its children at size 5 stay skipped, and removing the element itself leaves size
			// 3, which is below 4, so skipping ends.
			if (this.contextStack.size() < skipDepth)
				skipDepth = -1;
		} catch (WordMLException ee) {
			throw new TinyException(ee);
		}
        }

	private void resolveColor(Workbook style, ColorValue color) {
		// Only indexed colors are changed. Direct and theme colors are left as they are.
		if (color.isIndexed())
			color.setColor(style.getIndexedColor(color.getIndex()));
	}

	/**
	 * Receive notification of character data inside an element.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 * @throws TinyException
	 *             wraps any parse error.
	 */
        public void characters(char[] ch, int start, int length) throws TinyException {
		try {
                        if (activeControl != null)
                          activeControl.addText(this, currentName, new String(ch, start, length));
		} catch (WordMLException ee) {
			throw new TinyException(ee);
		}
	}

	public void onNamespace(String prefix, String uri) throws TinyException {
		// tracks the prefix used for each namespace
		if (prefix.equals("xmlns"))
			prefix = "";
		if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main")) {
			a = prefix;
		} else if (uri.equals("http://schemas.openxmlformats.org/package/2006/metadata/core-properties")) {
			corePropertiesNamespace = prefix;
		} else if (uri.equals("http://purl.org/dc/elements/1.1/")) {
			dcNamespace = prefix;
		} else if (uri.equals("urn:schemas-microsoft-com:office:office")) {
			o = prefix;
		} else if (uri.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
			r = prefix;
		} else if (uri.equals("urn:schemas-microsoft-com:vml")) {
			v = prefix;
		} else if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing")) {
			spreadsheetDrawingNamespace = prefix;
      } else if (uri.equals("http://schemas.openxmlformats.org/spreadsheetml/2006/main")) {
                Debug.assertTrue(prefix.length() > 0);
                x = prefix;
		}
	}

	public void onProcessingInstruction(String target) throws TinyException {
                return;
	}

	private String qualify(String uri, String str) {
		// An empty prefix yields the bare name. For example, ("x", "sst") gives "x:sst" and ("",
		// "sst") gives "sst".
		if (uri == null || uri.length() == 0)
			return str;
		return uri + ':' + str;
        }

	private void handleStartElement(String name, XmlAttributes attrs) throws WordMLException {
		// These flags are reset for every new part, so a theme or style flag cannot leak into the
		// next part.
		this.inTheme = false;
		this.inStyles = false;

                PptxAttrProperty property = new PptxAttrProperty(name, convertAttributes(attrs));
		
                // Each part's root property is appended to the list the model holds as its root
                // properties.
                this.propertyList.add(property);
                this.currentAttr = property;
		this.attrStack.add(this.currentAttr);
		this.inSharedStrings = false;
		if (name.equals(qualify(this.corePropertiesNamespace, "coreProperties"))) {
			this.inRoot = true;
			setContextMap(corePropertiesControls);
			return;

		} else if (name.equals(qualify(this.a, "theme"))) {
			this.inTheme = true;
			this.theme = new pptTheme(this.report.getModel().getThemes());
			this.inRoot = true;

			// attrs may be null here, and the theme name is then left unset.
			String themePickerName = attrs == null ? null : attrs.getValue("name");
			if (themePickerName != null) {
				this.report.getModel().setThemeName(themePickerName);
				this.theme.themeName = themePickerName;
			}

			this.theme.rootNode = property;

			// the theme needs its relationships and its part name
			String part = relations.getCurrentPartName();
			String objectID = getRelsName(part);
			this.theme.setRelsMap(this.relations.getRelationships(objectID));
			String filename = getPartFilename(part);
			this.theme.setFilename(filename);

			setContextMap(themeControls);
			return;

		} else if (name.equals(qualify(this.x, "styleSheet"))) {
			this.inStyles = true;
			this.inRoot = true;

			setContextMap(styleSheetControls);
			return;

		} else if (name.equals(qualify(this.x, "workbook"))) {
			this.inRoot = true;
			setContextMap(workbookControls);
			return;

		} else if (name.equals(qualify(this.x, "sst"))) {
			this.inRoot = true;
			this.inSharedStrings = true;
			this.sharedStrings = new ArrayList();
			setContextMap(sharedStringsControls);
			return;
		} else if (name.equals(qualify(this.x, "table"))) {
			this.inRoot = true;
			setContextMap(tableControls);
			this.styleBuilder = new DifferentialStyleBuilder(getContext().getModel());
			this.tableProps = new TableStyleProps();
                        // ref must have the form start:end. For example, "B2:E9" gives start "B2"
                        // and end "E9". A ref with no ':' makes the start substring throw.
                        String ref = attrs.getValue("ref");
                        String end = ref.substring(ref.indexOf(":") + 1, ref.length());
                        String start = ref.substring(0, ref.indexOf(":"));
                        this.tableProps.startp = parseCellLocation(start);
                        this.tableProps.endp = parseCellLocation(end);

                        String header = attrs.getValue("headerRowCount");
                        // Only a missing headerRowCount turns on the header row. Any given value,
                        // "0" included, leaves firstRow as TableStyleProps sets it.
                        if (header == null)
                          this.tableProps.firstRow = true;

                        String tot = attrs.getValue("totalsRowCount");
                        // A totals row counts only for a positive count, and a non-numeric value
                        // throws NumberFormatException.
                        if (tot != null && Integer.parseInt(tot) > 0)
                          this.tableProps.lastRow = true;
                        return;
	
		} else if (name.equals(qualify(this.spreadsheetDrawingNamespace, "wsDr"))) {
			this.inRoot = true;
			setContextMap(drawingControls);
			return;

		} else if (name.equals(qualify(this.x, "worksheet"))) {
			this.inRoot = true;

			// styles are set up when the first sheet starts
			if (this.firstSheet) {
				refreshStyles();
				this.firstSheet = false;
			}

			// Every sheet is added to the top-level body, not to any nested position.
			currentPos().body = this.report.getBody();

                        // sheetIndex must be set with setSheetIndex before each worksheet part,
                        // because it picks the workbook entry that supplies the name and the
                        // hidden flag.
                        Workbook.Sheet sheetOut = this.report.getModel().getWorkbook().getSheet(sheetIndex);
			this.currentSheet = new ElementSheet(this.report.getModel(), sheetOut.getName());
			this.currentSheet.setHidden(sheetOut.isHidden());

			currentPos().body.add(currentSheet);
			this.report.getModel().addSheet(currentSheet);
			
			setContextMap(worksheetControls);
			return;
		}
		
		// unknown root element
		else {
			// Any other root element aborts the parse.
			Debug.trap();
			throw new WordMLException(2, name, 1);
		}
	}

	/**
	 * Set up the styles used by tables and assign each table the style it references.
	 */
	private void refreshStyles() {
		this.report.getModel().setUseTableStyles(true);

		loadTableStyles();

		for (StyledElement obj : (Collection<StyledElement>) this.report.getModel().getStyledElements()) {
			// Only elements that have a table style id and no sublist entries take the style
			// directly.
			if (!obj.getTableStyleId().isSet())
				continue;
			if (obj.getNumSublist() > 0)
				continue;

			// The chain is: differential style id, then its list index, then the table style
			// assigned to the element.
			DifferentialStyleBuilder di = this.report.getModel().getDifferentialStyle(obj.getTableStyleId().getValue());
                        int tsi = di.getProperties().getListIndex().getValue();
			TableStyle ts = report.getModel().getTableStyle(tsi);
			obj.assignFromStyle(ts);
		}
	}

}
