/*
 * Builds a ReportDocument from the XML parts of a spreadsheet package by reacting to start, text
 * and end events from an XML parser. handleStartElement recognises each part's root element (core
 * properties, theme, style sheet, workbook, shared strings, table, drawing or worksheet) and
 * attaches a static map of element names to XlsxControl handlers to the top entry of contextStack.
 * For deeper elements, onStartElement walks up that stack to the nearest map and calls the
 * matching handler's apply; characters forwards text to that handler, and endElement calls its
 * end. Theme and style sheet elements are also recorded as a tree of PptxAttrProperty nodes
 * through attrStack and currentAttr, and indexed colors are resolved when the style sheet closes.
 * The handler maps are static and are built once, under a class lock, by initControlMaps, which
 * the constructor calls before any parse.
 */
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
import java.awt.Color;
import net.evsavo.document.AttributeList;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.StyleSheet;
import net.evsavo.env.Check;

/**
 * Parse state such as the stacks, the current sheet and the namespace prefixes belongs to each
 * instance, while the element-to-handler maps are static and shared by every instance.
 */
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
			// A new drawing places its picture at 1,1 and starts every cell point and its extent
			// at zero, so reading them before any anchor data is applied gives zeros rather than
			// null.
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
            // A null children map means this element supplies no handlers, so the lookups in
            // onStartElement and endElement pass over this entry and keep climbing toward the
            // root.
            value = s;
            children = null;
          }
        };

	/**
	 * Handler for an element; the default does nothing.
	 */
	private static class XlsxControl {
		/**
		 * The nested handler subclasses can still call this private constructor because they are
		 * members of the same enclosing class.
		 */
		private XlsxControl() {
		}

		/**
		 * Called once for the start tag when this handler is the match found in the nearest
		 * ancestor's map; the base version ignores the element.
		 */
		void apply(XlsxParser parser, String name, XmlAttributes attrs) throws WordMLException {
		}

		/**
		 * Receives each chunk of character data that characters gets while this handler is the
		 * active one, so one element's text may arrive over several calls.
		 */
		void addText(XlsxParser parser, String name, String text) throws WordMLException {
		}

		/**
		 * Called from endElement when the nearest ancestor entry that has a map holds this handler
		 * under the closing element's name.
		 */
		void end(XlsxParser parser, String name) throws TinyException, WordMLException {
		}
	}

	/**
	 * Each static Map here maps a child element name to the XlsxControl that handles it under one
	 * parent; the maps are shared by all parser instances.
	 */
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

	/**
	 * Property node that new theme or style elements are added to as children; endElement moves it
	 * back to the parent once an element closes.
	 */
	private AttrProperty currentAttr;

	/**
	 * Root property nodes, one per part root element; the list is handed to the model in the
	 * constructor, before handleStartElement adds any node to it.
	 */
	private LinkedList propertyList = new LinkedList();

	/**
	 * Qualified name of each started element, appended in onStartElement before any dispatch.
	 */
	private LinkedList nameStack = new LinkedList();

	/**
	 * Chain of open property nodes from the part root down; the last entry is the parent of the
	 * next theme or style element.
	 */
	private LinkedList attrStack = new LinkedList();

	private DifferentialStyleBuilder defaultStyle;

	private ElementSheet currentSheet;

	private ElementTable tableElement;

	private int sheetIndex;

	/**
	 * Shared string table, replaced by a new list each time an sst root element starts.
	 */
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

	/**
	 * One StackVars per open element, root first; handlers are looked up from the top down, and
	 * getPath joins the names for error messages.
	 */
	private List contextStack;

	/**
	 * Number of start tags seen so far; getCount reports it when a parse error is wrapped.
	 */
	private int depth;

	/**
	 * -1 when nothing is skipped; otherwise the contextStack size at which a skipped element
	 * opened, so that element and everything below it get no handler calls.
	 */
	private int skipDepth;

  /**
   * Handler matched for the latest start tag; it is cleared at each start and end tag, so
   * characters passes text only to the element most recently opened.
   */
  private XlsxControl activeControl;

  private String currentName;

	/**
	 * Stack of DocPos entries; the constructor pushes a root entry whose body is the report body.
	 */
	private LinkedList posStack;

	protected int flags;

	/**
	 * Package that supplies part names, entry bytes and relationships; parse replaces it with a
	 * package read from the input stream.
	 */
	OpcPackage relations;

	private final int stackLimit = 20;

	/**
	 * These prefix fields hold the prefix each known namespace was declared with in the current
	 * part, set by onNamespace; while empty, qualify yields bare names.
	 */
	private String a = "";

	private String corePropertiesNamespace = "";

	private String dcNamespace = "";

	private String o = "";

	private String r = "";

	private String v = "";

	private String spreadsheetDrawingNamespace = "";

	private String x = "";

	private static ReportProcessor reportProcessor = new ReportProcessor();

	/**
	 * Lets refreshStyles run only when the first worksheet root starts, after the style and table
	 * parts have been read.
	 */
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

	/**
	 * Returns the worksheet most recently started, or null until a worksheet root element has been
	 * handled.
	 */
	public ElementSheet getFont2() {
		return currentSheet;
	}

	/**
	 * Starts a fresh style list and map; styleIndex of -1 marks that no entry has been added yet.
	 */
	public void readStyles() {
		styleList = new ArrayList();
		styleIndex = -1;
		styleMap = new HashMap();
	}

	/**
	 * Must be set before a worksheet part starts, because handleStartElement reads the sheet name
	 * and hidden flag from the workbook sheet at this index.
	 */
	public void setSheetIndex(int index) {
		sheetIndex = index;
	}

	private void pushRoot() {
		// Adds a DocPos built with no arguments; the constructor then sets its body to the report
		// body.
		posStack.add(new DocPos());
	}

	private void pushPos(DocPos pos) {
		// Pushes a new DocPos built from pos, so the caller's object itself is never placed on the
		// stack.
		posStack.add(new DocPos(pos));
	}

	private void popPos() {
		// LinkedList.removeLast throws NoSuchElementException if the stack is already empty.
		posStack.removeLast();
	}

	private DocPos currentPos() {
		// Throws NoSuchElementException when the stack is empty, as it is right after clearState.
		return (DocPos) posStack.getLast();
	}

	private void setContextMap(Map map) {
		// Attaches the map to the newest stack entry, which is the element just pushed by
		// onStartElement, so it applies to that element's children.
		StackVars sv = (StackVars) contextStack.get(contextStack.size() - 1);
                sv.children = map;
	}

	private String previousValue() {
		// Name of the parent of the current element; at least two entries must be on the stack, or
		// get throws IndexOutOfBoundsException.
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
		// The package is kept for relationship and part lookups; it may be null, in which case no
		// external links are read.
		relations = zip;
		// With no package the source type falls back to 9, the same format type that parse passes
		// to OpcPackage.
		sourceType = zip != null ? zip.getFormatType() : 9;
		this.report = new ReportDocument();
		// document and report point at the same object, so images and theme colors added through
		// document land in the generated report.
		this.document = this.report;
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
		// The root position must exist before currentPos is used; its body is the report body,
		// where worksheets are added.
		pushRoot();
		currentPos().body = this.report.getBody();
		this.relsMap = new HashMap();
		this.styleList = new ArrayList();
		this.flags = flags;
		// The shared handler maps must exist before any element is dispatched, so they are built
		// here rather than on the first parse.
		initControlMaps();
		// Without a package there are no external link parts to read.
		if (zip == null)
			return;
		// read external links until one of the pair is missing
		int i = 1;
		// Reads link part i together with its rels part; i++ in the second name advances the
		// counter only after both names are built, so link 1 pairs with rels 1, then 2 with 2.
		while (true) {
			byte[] data = zip.getEntryBytes("xl\\externalLinks\\externalLink" + i + ".xml");
			byte[] rels = zip.getEntryBytes("xl\\externalLinks\\_rels\\externalLink" + (i++) + ".xml.rels");
			// Stops at the first number where either part is missing; with links 1 and 3 present
			// but not 2, only link 1 is added.
			if (data == null || rels == null)
				break;
			this.report.getModel().addExternalLink(data, rels);
		}
	}

	/**
	 * Reset the various locations in the document to the start.
	 */
	public void clearState() {
		// Clears the position stack, including its root entry, so something has to push a position
		// before currentPos is used again.
		this.report.reset();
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
			// OpcPackage.process drives the onStartElement, characters and endElement callbacks
			// for the package parts, and reset runs only when processing returns without throwing.
			OpcPackage op = new OpcPackage(9, in);
			relations = op;
			op.process(this);
			op.reset();
		} catch (TinyException te) {
			// Handlers throw WordMLException, which the callbacks wrap in TinyException; it is
			// unwrapped here, and any other cause is wrapped with the current path and element
			// count.
			if (te.getCause() instanceof WordMLException)
				throw (WordMLException) te.getCause();
			throw new WordMLException(te, 2, getPath(), getCount());
		}
        }

	public String getPath() {
		// Joins every open element name with a trailing slash; a stack of worksheet then sheetData
		// gives "worksheet/sheetData/".
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < contextStack.size(); i++) {
			StackVars context = (StackVars) contextStack.get(i);
			path.append(context.value);
			path.append('/');
		}
		// substring(0, length) keeps the whole buffer, trailing slash included.
		return path.substring(0, path.length());
	}

	public int getCount() {
		return depth;
        }

	// *****************************
	// *** XMLParser ***
	// *****************************

	/**
	 * Receive notification of the beginning of the document.
	 */
        public void onStartDocument(XmlParser parser) {
		// inRoot is cleared so that the first element of each part is treated as that part's root
		// by handleStartElement.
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

		// The name is recorded before the try block, so it is stacked even if handling later
		// fails.
		this.nameStack.add(origName);

		try {
			// The element is pushed before dispatch, so the handler lookup starts from its parent
			// and getPath includes it.
			String name = getElementName(origName, localName);
			this.depth++;
			StackVars element = new StackVars(name);
			this.contextStack.add(element);

			// Cleared first so that text following a start tag with no handler is not sent to an
			// earlier element's handler.
			activeControl = null;
			// Until a root has been recognised, this element is the part's root and selects the
			// map for its children.
			if (!this.inRoot) {
				handleStartElement(name, attrs);
				return;
			}

			// theme and style elements are all tracked as properties
			if (this.inTheme || this.inStyles) {
				// Each theme or style element becomes a child node of the current property and
				// then becomes the current node itself, mirroring the XML nesting.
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
				// Only the nearest map is consulted: if it lacks the name, the element gets no
				// handler even if a map further up has one.
				activeControl = (XlsxControl) ms.children.get(name);
				if (activeControl != null)
					break;
				
				// unhandled w:, o:, v: and p: elements are skipped with all their children
				int pos = name.indexOf(':');
				if (pos > 0) {
					String pre = name.substring(0, pos);
					if (pre.equals("w") || pre.equals("o") || pre.equals("v") || pre.equals("p")) {
						skipDepth = this.contextStack.size();
					}
				}
				// Returning leaves activeControl null, so characters drops this element's text.
				return;
			}

                        // Stored so that characters can pass the element's name to addText.
                        currentName = name;
			activeControl.apply(this, name, attrs);
		} catch (WordMLException ee) {
			// The XmlParser callback can only throw TinyException, so the handler's exception
			// rides inside it until parse unwraps it.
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

		// Pops the name and property stacks in step with onStartElement, which pushed them for
		// every theme or style element.
		if (this.inTheme || this.inStyles) {
			this.nameStack.remove(this.nameStack.size() - 1);
			this.attrStack.remove(this.attrStack.size() - 1);
			// When the part root closes, the stack empties and currentAttr keeps pointing at the
			// root property.
			if (this.attrStack.size() != 0)
				this.currentAttr = (PptxAttrProperty) this.attrStack.getLast();

			// By the end of the style sheet every fill, border, font and the indexed palette have
			// been read, so indexed color references can be resolved in one pass.
			if (this.inStyles && localName.equals("styleSheet")) {
				// replace indexed colors with the real color values
				Workbook style = getContext().getModel().getWorkbook();

				// Both the back and fill colors of each background are resolved.
				for (int i = 0; i < style.getBackgroundCount(); i++) {
					Background backstyle = style.getBackground(i);
					resolveColor(style, backstyle.getBackColor());
					resolveColor(style, backstyle.getFillColor());
				}

				// Each of the five sides of every border is resolved, diagonal included.
				for (int i = 0; i < style.getBorderCount(); i++) {
					XlsBorder border = style.getBorder(i);
					resolveColor(style, border.getTop().getColor());
					resolveColor(style, border.getRight().getColor());
					resolveColor(style, border.getBottom().getColor());
					resolveColor(style, border.getLeft().getColor());
					resolveColor(style, border.getDiagonal().getColor());
				}

				// Font colors are resolved through the font's color value.
				for (int i = 0; i < style.getFontCount(); i++) {
					resolveColor(style, style.getFont(i).getColor().getValue());
				}

			}
		}

		try {
			String name = getElementName(qName, localName);

			// While skipping, no end handlers run; this holds for the skipped element's own end
			// tag too, since skipDepth is still set at that moment.
			if (skipDepth == -1) {
				// Same nearest-map rule as on start: the first ancestor entry with a map decides,
				// and the loop stops there whether or not a handler was found.
				for (ListIterator ih = this.contextStack.listIterator(this.contextStack.size() - 1); ih.hasPrevious();) {
					StackVars ms = (StackVars) ih.previous();
					if (ms.children == null)
						continue;

					XlsxControl msVar = (XlsxControl) ms.children.get(name);
					if (msVar != null)
						msVar.end(this, name);
					break;
				}
			}

			// The entry is removed only after the end handler ran, so a handler sees its own
			// element on the stack and in getPath.
			this.contextStack.remove(this.contextStack.size() - 1);

			activeControl = null;
			// When the skipped element itself closes, the stack size drops from skipDepth to
			// skipDepth - 1, which resets skipping to -1.
			if (this.contextStack.size() < skipDepth)
				skipDepth = -1;
		} catch (WordMLException ee) {
			throw new TinyException(ee);
		}
        }

	/**
	 * Only indexed colors are changed: the index is looked up in the workbook palette and that
	 * color stored; other colors are left as they are.
	 */
	private void resolveColor(Workbook style, ColorValue color) {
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
		// Text goes only to the handler matched by the latest start tag; text anywhere else is
		// dropped.
		try {
                        if (activeControl != null)
                          activeControl.addText(this, currentName, new String(ch, start, length));
		} catch (WordMLException ee) {
			throw new TinyException(ee);
		}
	}

	/**
	 * Records the prefix each known namespace uses in the current part, so qualify can build names
	 * such as "a:theme" or "x:sst" to compare against root element names.
	 */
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
                // The spreadsheet main namespace is expected to carry a non-empty prefix, since
                // worksheet and other root names are compared in prefixed form.
                Debug.assertTrue(prefix.length() > 0);
                x = prefix;
		}
	}

	public void onProcessingInstruction(String target) throws TinyException {
                return;
	}

	/**
	 * qualify("x", "sst") gives "x:sst", while a null or empty prefix gives just "sst".
	 */
	private String qualify(String uri, String str) {
		if (uri == null || uri.length() == 0)
			return str;
		return uri + ':' + str;
        }

	private void handleStartElement(String name, XmlAttributes attrs) throws WordMLException {
		// Each part root starts with both flags off; only the theme and style sheet branches turn
		// one back on.
		this.inTheme = false;
		this.inStyles = false;

                // The root element becomes a root property and the base of attrStack, so later
                // theme or style elements nest under it.
                PptxAttrProperty property = new PptxAttrProperty(name, convertAttributes(attrs));
		
                this.propertyList.add(property);
                this.currentAttr = property;
		this.attrStack.add(this.currentAttr);
		this.inSharedStrings = false;
		// Names are compared with the prefixes declared so far in this part, so a part using an
		// unexpected prefix falls through to the unknown-root case.
		if (name.equals(qualify(this.corePropertiesNamespace, "coreProperties"))) {
			this.inRoot = true;
			setContextMap(corePropsControls);
			return;

		} else if (name.equals(qualify(this.a, "theme"))) {
			this.inTheme = true;
			this.theme = new pptTheme(this.report.getModel().getThemes());
			this.inRoot = true;

			// An optional name attribute on the theme root sets both the model's theme name and
			// the theme's own name.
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

			setContextMap(stylesControls);
			return;

		} else if (name.equals(qualify(this.x, "workbook"))) {
			this.inRoot = true;
			setContextMap(workbookControls);
			return;

		} else if (name.equals(qualify(this.x, "sst"))) {
			this.inRoot = true;
			this.inSharedStrings = true;
			// Shared strings get a fresh list for each sst part.
			this.sharedStrings = new ArrayList();
			setContextMap(sharedStringsControls);
			return;
		} else if (name.equals(qualify(this.x, "table"))) {
			this.inRoot = true;
			setContextMap(tableControls);
			// Each table part gets its own style builder and properties, which the table handlers
			// fill in.
			this.styleBuilder = new DifferentialStyleBuilder(getContext().getModel());
			this.tableProps = new TableStyleProps();
                        // A ref such as "A1:C5" is split at the colon into start "A1" and end
                        // "C5"; a ref without a colon makes substring(0, -1) throw
                        // StringIndexOutOfBoundsException.
                        String ref = attrs.getValue("ref");
                        String end = ref.substring(ref.indexOf(":") + 1, ref.length());
                        String start = ref.substring(0, ref.indexOf(":"));
                        this.tableProps.startp = parseCellLocation(start);
                        this.tableProps.endp = parseCellLocation(end);

                        // A headerRowCount of "0" leaves firstRow at its initial value, and a
                        // value that is not a number throws NumberFormatException.
                        String header = attrs.getValue("headerRowCount");
                        // A missing or positive headerRowCount turns on the header row.
                        if (header == null || Integer.parseInt(header) > 0)
                          this.tableProps.firstRow = true;

                        // The totals row is only marked when the attribute is present and
                        // positive; a missing attribute leaves lastRow unchanged.
                        String tot = attrs.getValue("totalsRowCount");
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

			// The body is reset for every worksheet so each new sheet is added directly to the
			// report body, alongside the earlier ones.
			currentPos().body = this.report.getBody();

                        // The workbook sheet at sheetIndex supplies the name and hidden flag, so
                        // setSheetIndex has to match the part being read.
                        Workbook.Sheet sheetOut = this.report.getModel().getWorkbook().getSheet(sheetIndex);
			this.currentSheet = new ElementSheet(this.report.getModel(), sheetOut.getName());
			this.currentSheet.setHidden(sheetOut.isHidden());

			// The sheet is placed both in the document body and in the model's sheet list.
			currentPos().body.add(currentSheet);
			this.report.getModel().addSheet(currentSheet);
			
			setContextMap(worksheetControls);
			return;
		}
		
		// unknown root element
		else {
			// An unrecognised root raises WordMLException; onStartElement wraps it in
			// TinyException and parse unwraps it again.
			Debug.trap();
			throw new WordMLException(2, name, 1);
		}
	}

	/**
	 * Set up the styles used by tables and assign each table the style it references.
	 */
	private void refreshStyles() {
		// Table styles are switched on and loaded before any element is given one.
		this.report.getModel().setUseTableStyles(true);

		loadTableStyles();

		// Only elements that have a table style id set and no sublist entries are given a style.
		for (StyledElement obj : (Collection<StyledElement>) this.report.getModel().getStyledElements()) {
			if (!obj.getTableStyleId().isSet())
				continue;
			if (obj.getNumSublist() > 0)
				continue;

			// The differential style found by the element's id holds a list index, and that index
			// picks the TableStyle that is applied to the element.
			DifferentialStyleBuilder di = this.report.getModel().getDifferentialStyle(obj.getTableStyleId().getValue());
                        int tsi = di.getProperties().getListIndex().getValue();
			TableStyle ts = report.getModel().getTableStyle(tsi);
			obj.assignFromStyle(ts);
		}
	}


    /**
     * Load up the images from the report package and import them into the document if they are used in this
     * sub-report.
     *
     * @param theme Any theme used by this sub-report.
     */
    public void loadImages(pptTheme theme) {
        // Does nothing for a null theme or a theme without a relationships file.
        if (theme == null)
            return;
        int pos = 0, pos2 = 0;
        String fname = "";
        if (theme.getRelsFile() == null)
            return;
        ArrayList children = theme.getRelsFile().getChildren();
        int size = children.size();
        Object obj = null;
        // Only relationships that have both Type and Target, and whose Type is the image
        // relationship URI, are loaded; all others are passed over.
        for (int ii = 0; ii < size; ii++) {
            AttributeList attr = ((PropertyItem) children.get(ii)).getAttrList();
            if (attr.contains("Type") && attr.contains("Target"))
                if (attr.get("Type").getValue().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                    loadImage(attr.get("Target").getValue());
        }
    }
    /**
     * Load up the image into the document if not already loaded. Store the index of the image loaded for use later.
     *
     * @param fname Image to load.
     */
    private void loadImage(String fname) {
        // The text after the last "../" is kept, so "../media/image1.png" becomes
        // "media/image1.png" and then "xl/media/image1.png".
        int pos = fname.lastIndexOf("../");
        if (pos != -1)
            fname = fname.substring(pos + 3);
        fname = "xl/" + fname;

        // Keyed by the normalised path, so several relationships that point at one image load it
        // only once.
        if (imageIndexMap.containsKey(fname))
            return;

        // load the image into memory and add it to the document.
        byte[] bytes = relations.getBytes(fname);
        Object obj = null;
        // The id is everything before the first dot: "xl/media/image1.png" gives
        // "xl/media/image1", and a name with no dot is used whole.
        pos = fname.indexOf('.');
        if (pos == -1)
            pos = fname.length();
        String imageId = fname.substring(0, pos);
        int index = document.getResources().addImage(imageId, getImageFormat(fname), bytes);
        // The resource index is kept per path so later lookups need not add the image again.
        imageIndexMap.put(fname, new Integer(index));
    }
    /**
     * Determine the image format from the file extension.
     *
     * @param fname Name of image file.
     * @return Image format code, 0 if the extension is unknown.
     */
	private int getImageFormat(String fname) {
		    // The extension is the text after the last dot and is compared case-sensitively, so
		    // "PNG" gives 0; a name with no dot is compared as a whole.
		    int pos = fname.lastIndexOf('.');
		    String ext = fname.substring(pos + 1);
		    if (ext.equals("jpg") || ext.equals("jpeg"))
		        return 2;
		    else if (ext.equals("png"))
		        return 1;
		    else if (ext.equals("tiff") || ext.equals("tif"))
		        return 3;
		    else if (ext.equals("gif"))
		        return 5;
		    else if (ext.equals("bmp"))
		        return 4;
		    else
		        return 0;
		}
	/**
     * Copy the given XML attributes into an AttributeList.
     *
     * @param styles Attributes to copy.
     * @return The attributes formatted in an AttributeList.
     */
    public AttributeList buildAttrList(XmlAttributes styles) {
        // Each attribute becomes one StyleSheet entry, in the order the attributes are indexed.
        AttributeList b = new AttributeList();
        for (int ii = 0; ii < styles.getLength(); ii++) {
            b.add(new StyleSheet(styles.getName(ii), styles.getValueAt(ii)));
        }

        return b;
    }
    /**
     * Build the path of the relationships file for an object path.
     *
     * @param origImageId Original object path.
     * @return Path of the relationships file, using forward slashes.
     */
    private String getRelsPath(String origImageId) {
        // dir\file becomes dir/_rels/file.rels
        int pos = origImageId.lastIndexOf("\\");
        String tmp = origImageId.substring(0, pos);
        tmp += "\\_rels";
        // The file part is taken from the last backslash onward, so its leading backslash supplies
        // the separator after "_rels".
        tmp += origImageId.substring(origImageId.lastIndexOf("\\"));
        tmp += ".rels";

        return replace(tmp, "\\", "/");
    }
    /**
     * Replace all occurrences of "what" with "with" in "orig".
     *
     * @param orig Original string.
     * @param what String we want replaced with "with".
     * @param with String replacing all occurrences of "what".
     * @return The resultant string.
     */
    private String replace(String orig, String what, String with) {
        // Copies the text up to each match, adds the replacement and moves past the match; what
        // must be non-empty, since indexOf of an empty string is 0 and the loop would not advance.
        String rc = "";

        while (orig.indexOf(what) != -1) {
            rc += orig.substring(0, orig.indexOf(what));
            rc += with;

            orig = orig.substring(orig.indexOf(what) + what.length());
        }

        // Whatever follows the last match is appended unchanged, so replace("a\\b\\c", "\\", "/")
        // gives "a/b/c".
        rc += orig;
        return rc;
    }
    /**
     * Returns the image id from the specified object path.
     *
     * @param fullObjId The Object path that has the image id in it.
     * @return The img id.
     */
    public String getImageId(String fullObjId) {
        // Returns the part after the last backslash, so "xl\\media\\img.png" gives "img.png"; a
        // path with no backslash gives null.
        String imgId = null;
        int pos = fullObjId.lastIndexOf("\\");
        if (pos != -1)
            imgId = fullObjId.substring(pos + 1);
        return imgId;
    }
    /**
     * Set the scheme color whose name matches the given element name.
     *
     * @param color     The element name of the scheme color, with or without a namespace prefix.
     * @param backcolor The color to set.
     */
    private void setSchemeColor(String color, Color backcolor) {
        // A prefix is dropped first, so "a:dk1" is matched as "dk1".
        int pos = color.indexOf(':');
        if (pos != -1)
            color = color.substring(pos + 1);

        int ii;
        int ind = -1;
        // The position of the name in colorSchemeNames is the theme color slot passed to
        // setThemeColor.
        for (ii = 0; ii < colorSchemeNames.length; ii++) {
            if (color.equals(colorSchemeNames[ii])) {
                ind = ii;
                break;
            }
        }
        // An unknown name sets no color and reaches Check.trap instead.
        if (ind != -1)
            document.getResources().setThemeColor(ind, backcolor);
        else
            Check.trap(); // color not found - unexpected
    }
    /** Fill the map of color names. */
    private static void initNamedColors() {
        // Spellings with and without a hyphen, such as "dark-blue" and "darkblue", map to equal
        // color values; this runs from initControlMaps under the class lock.
        namedColors= new HashMap();
        namedColors.put("black", new ColorValue(0, 0, 0));
        namedColors.put("blue", new ColorValue(0, 0, 255));
        namedColors.put("cyan", new ColorValue(0, 255, 255));
        namedColors.put("green", new ColorValue(0, 255, 0));
        namedColors.put("magenta", new ColorValue(255, 0, 255));
        namedColors.put("red", new ColorValue(255, 0, 0));
        namedColors.put("yellow", new ColorValue(255, 255, 0));
        namedColors.put("white", new ColorValue(255, 255, 255));

        namedColors.put("dark-blue", new ColorValue(0, 0, 128));
        namedColors.put("darkblue", new ColorValue(0, 0, 128));
        namedColors.put("dark-cyan", new ColorValue(0, 128, 128));
        namedColors.put("darkcyan", new ColorValue(0, 128, 128));
        namedColors.put("dark-green", new ColorValue(0, 128, 0));
        namedColors.put("darkgreen", new ColorValue(0, 128, 0));
        namedColors.put("dark-magenta", new ColorValue(128, 0, 128));
        namedColors.put("darkmagenta", new ColorValue(128, 0, 128));
        namedColors.put("dark-red", new ColorValue(128, 0, 0));
        namedColors.put("darkred", new ColorValue(128, 0, 0));
        namedColors.put("dark-yellow", new ColorValue(128, 128, 0));
        namedColors.put("darkyellow", new ColorValue(128, 128, 0));
        namedColors.put("dark-gray", new ColorValue(128, 128, 128));
        namedColors.put("darkgray", new ColorValue(128, 128, 128));

        namedColors.put("light-gray", new ColorValue(192, 192, 192));
        namedColors.put("lightgray", new ColorValue(192, 192, 192));

        namedColors.put("silver", new ColorValue(192, 192, 192));
        namedColors.put("gray", new ColorValue(128, 128, 128));
        namedColors.put("maroon", new ColorValue(128, 0, 0));
        namedColors.put("purple", new ColorValue(128, 0, 128));
        namedColors.put("fuchsia", new ColorValue(255, 0, 255));
        namedColors.put("lime", new ColorValue(0, 255, 0));
        namedColors.put("olive", new ColorValue(128, 128, 0));
        namedColors.put("navy", new ColorValue(0, 0, 128));
        namedColors.put("teal", new ColorValue(0, 128, 128));
        namedColors.put("aqua", new ColorValue(0, 255, 255));
	}
    /** Register the built-in style ids. */
    private void initBuiltInIds() {
        // Registers four style names, each with its own id.
        setBuiltInId("Normal", 1);//$NON-NLS-1$
        setBuiltInId("DefaultParagraphFont", 2);//$NON-NLS-1$
        setBuiltInId("TableNormal", 3);//$NON-NLS-1$
        setBuiltInId("NoList", 4);//$NON-NLS-1$
    }
    private static class isControl extends XlsxControl {
        /**
         * An is element inside a cell switches to the inline-string state and flags the state
         * object as holding an inline string.
         */
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // found an inline string element
            parser.setState(inlineState);
            parser.getState().inlineString = true;
        }
    }
    private static class col_brkControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // Break ids are 1-based and stored 0-based, so id "5" adds 4; an id that is not a
            // number throws NumberFormatException.
            String val = attr.getValue("id");//$NON-NLS-1$
            parser.colBreaks.add(new Integer(Integer.parseInt(val) - 1));
        }
    }
    private static class excel_colBreaksControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // A fresh list is started here, filled by the brk elements in between, and handed to
            // the sheet by end.
            parser.colBreaks = new ArrayList();
            parser.setState(colBreakState);
        }

        void end(XlsxParser parser, String elemName) throws TinyException, WordMLException {
            // Runs at the closing colBreaks tag, after every brk child has been added.
            parser.getSheet().getProps().setCellBreaks(parser.colBreaks);
        }
    }
    private static class row_brkControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // The 1-based row id is converted to a 0-based row index, and that row is marked to
            // break after it.
            String val = attr.getValue("id");//$NON-NLS-1$
            parser.getSheet().getRow(Integer.parseInt(val) - 1).setBreakAfter(1);
        }
    }
    private static class excel_rowBreaksControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(rowBreakState);
        }
    }
    private static class excel_mergeCellsControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(mergeState);
        }
    }
    private static class excel_hyperlinkControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            // The ref is parsed into a point whose y picks the row and x the cell, and the link
            // target comes from the relationship named by r:id.
            Point parseCellRef = XlsxParser.parseCellRef(attr.getValue("ref"));
            // The attribute is read with the literal "r:id" name, not with the prefix recorded in
            // r.
            String id = attr.getValue("r:id");
            String link = parser.relations.getRelationship(id).getTarget();
            parser.getSheet().getRow(parseCellRef.y).getCell(parseCellRef.x).setHyperlink(link);
        }
    }
    private static class excel_hyperlinksControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(hyperlinkState);
        }
    }
    private static class excel_colsControl extends XlsxControl {
        void apply(XlsxParser parser, String elemName, XmlAttributes attr) {
            parser.setState(colState);
            // The value stored in columnWidths is computed from the document's default font size.
            parser.columnWidths = XlsxParser.defaultCellHeight(parser.getContext().getSettings().getDefaultFontSize());
        }
    }
    /** Initialize path to control class map. */
    private void initControlMaps() {
        // Locking on the class makes concurrent constructors build the shared maps once;
        // workbookControls being non-null shows they already exist.
        synchronized (XlsxParser.class) {
            if (workbookControls != null)
                return;

            initNamedColors();

            // /cp/coreProps:coreProperties.
            corePropsControls = new HashMap();
            // These keys carry the dc: prefix, while the style, workbook and worksheet maps use
            // unprefixed names.
            corePropsControls.put("dc:creator", new AuthorControl());
            corePropsControls.put("dc:description", new DescriptionControl());
            corePropsControls.put("dc:keywords", new KeywordsControl());
            corePropsControls.put("dc:subject", new SubjectControl());
            corePropsControls.put("dc:title", new TitleControl());

            // /a:theme.
            themeControls = new HashMap();
            themeControls.put("a:themeElements", new themeElementsControl());
            // /a:theme/a:themeElements.
            themeElementsControls = new HashMap();
            themeElementsControls.put("a:clrScheme", new clrSchemeControl());
            themeElementsControls.put("a:fontScheme", new fontSchemeControl());
            // /a:theme/a:themeElements/a:clrScheme.
            clrSchemeControls = new HashMap();
            // Each of the twelve scheme color slots gets its own instance of the same handler
            // type.
            clrSchemeControls.put("a:dk1", new clrScheme_TypeControl());
            clrSchemeControls.put("a:lt1", new clrScheme_TypeControl());
            clrSchemeControls.put("a:dk2", new clrScheme_TypeControl());
            clrSchemeControls.put("a:lt2", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent1", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent2", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent3", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent4", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent5", new clrScheme_TypeControl());
            clrSchemeControls.put("a:accent6", new clrScheme_TypeControl());
            clrSchemeControls.put("a:hlink", new clrScheme_TypeControl());
            clrSchemeControls.put("a:folHlink", new clrScheme_TypeControl());
            // /a:theme/a:themeElements/a:clrScheme/a:dk1.
            clrSchemeColorControls = new HashMap();
            clrSchemeColorControls.put("a:sysClr", new clrScheme_sysClrControl());
            clrSchemeColorControls.put("a:srgbClr", new clrScheme_srgbClrControl());
            // /a:theme/a:themeElements/a:fontScheme.
            fontSchemeControls = new HashMap();
            fontSchemeControls.put("a:majorFont", new majorFontControl());
            fontSchemeControls.put("a:minorFont", new minorFontControl());
            // /a:theme/a:themeElements/a:fontScheme/a:majorFont.
            majorFontControls = new HashMap();
            majorFontControls.put("a:latin", new majorFont_latinControl());
            majorFontControls.put("a:ea", new majorFont_eaControl());
            majorFontControls.put("a:cs", new majorFont_csControl());
            // /a:theme/a:themeElements/a:fontScheme/a:minorFont.
            minorFontControls = new HashMap();
            minorFontControls.put("a:latin", new minorFont_latinControl());
            minorFontControls.put("a:ea", new minorFont_eaControl());
            minorFontControls.put("a:cs", new minorFont_csControl());
            // /default/workbook.
            rootControls = new HashMap();
            workbookControls = new HashMap();
            workbookControls.put("bookViews", new bookViewsControl());
            workbookControls.put("sheets", new sheetsControl());
            // /default/workbook/bookViews.
            bookViewsControls = new HashMap();
            bookViewsControls.put("workbookView", new workbookViewControl());
            // /default/styles.
            stylesControls = new HashMap();
            stylesControls.put("numFmts", new excel_numFmtsControl());
            stylesControls.put("fonts", new excel_fontsControl());
            stylesControls.put("fills", new excel_fillsControl());
            stylesControls.put("cellStyleXfs", new excel_cellStyleXfsControl());
            stylesControls.put("cellXfs", new excel_cellXfsControl());
            stylesControls.put("cellStyles", new excel_cellStylesControl());
            stylesControls.put("dxf", new excel_dxfControl());
            stylesControls.put("tableStyleElement", new tabStyleElement_Control());
            stylesControls.put("borders", new excel_bordersControl());
            stylesControls.put("colors", new colorsControl());
            // /default/styles/dxf.
            dxfControls = new HashMap();
            dxfControls.put("border", new excel_borderControl());
            dxfControls.put("patternFill", new excel_patternFillStyleControl());
            dxfControls.put("font", new excel_dxffontControl());
            // tableStyle is registered in the styles map, next to dxf, not in the dxf map.
            stylesControls.put("tableStyle", new excel_tableStyleControl());
            // /styles/numFmts.
            numFmtsControls = new HashMap();
            numFmtsControls.put("numFmt", new excel_numFmtControl()); //see excel_xfControl as numFmt used by xf too
            // /styles/fonts
            fontsControls = new HashMap();
            fontsControls.put("font", new excel_fontControl());
            // /styles/font.
            fontControls = new HashMap();
            fontControls.put("sz", new excel_szControl());
            fontControls.put("color", new excel_colorControl());
            fontControls.put("name", new excel_nameControl());
            fontControls.put("family", new excel_styleSheet_familyControl());
            fontControls.put("charset", new excel_styleSheet_charsetControl());
            fontControls.put("b", new excel_bControl());
            fontControls.put("u", new excel_uControl());
            fontControls.put("scheme", new excel_schemeControl());
            // /styles/fills
            fillsControls = new HashMap();
            fillsControls.put("fill", new excel_fillControl());
            // /styles/fill
            fillControls = new HashMap();
            fillControls.put("patternFill", new excel_patternFillControl());
            // /default/styles/borders
            bordersControls = new HashMap();
            bordersControls.put("border", new excel_borderControl());
            // /default/styles/borders/border
            borderControls = new HashMap();
            borderControls.put("left", new excel_leftControl());
            borderControls.put("top", new excel_topControl());
            borderControls.put("right", new excel_rightControl());
            borderControls.put("bottom", new excel_bottomControl());
            borderControls.put("vertical", new excel_verticalControl());
            borderControls.put("horizontal", new excel_horizontalControl());
            borderControls.put("diagonal", new excel_diagonalControl());
            // /default/styles/border/...
            borderSideControls = new HashMap();
            borderSideControls.put("color", new excel_border_colorControl());
            // /default/styles/fill/patternFill
            patternFillControls = new HashMap();
            patternFillControls.put("fgColor", new excel_fgColorControl());
            patternFillControls.put("bgColor", new excel_bgColorControl());
            // /default/styles/styles
            cellXfsControls = new HashMap();
            cellXfsControls.put("xf", new excel_xfControl());
            // /default/styles/styles/xf
            xfControls = new HashMap();
            xfControls.put("alignment", new excel_alignmentControl());
            // /default/styles/styles/cellStyles
            cellStylesControls = new HashMap();
            cellStylesControls.put("cellStyle", new excel_cellStyleControl());
            // /default/styles/colors
            paletteControls = new HashMap();
            paletteControls.put("indexedColors", new indexedColorsControl());
            // /default/styles/colors/indexedColors
            indexedColorsControls = new HashMap();
            indexedColorsControls.put("rgbColor", new palette_rgbColorControl());
            // /default/sharedStrings
            sharedStringsControls = new HashMap();
            sharedStringsControls.put("si", new siControl());
            // /default/sharedStrings/si
            siControls = new HashMap();
            siControls.put("t", new tControl());
            siControls.put("r", new rControl());
            // /default/sharedStrings/si/r
            runControls = new HashMap();
            runControls.put("rPr", new rPrControl());
            runControls.put("t", new tControl());
            // /default/sharedStrings/si/r/rPr
            runPropsControls = new HashMap();
            runPropsControls.put("b", new bControl());
            runPropsControls.put("u", new uControl());
            runPropsControls.put("sz", new szControl());
            runPropsControls.put("color", new colorControl());
            runPropsControls.put("rFont", new fontControl());
            runPropsControls.put("family", new excel_familyControl());
            runPropsControls.put("charset", new charsetControl());
            // /xl/drawings/drawing
            drawingControls = new HashMap();
            // The drawing maps use xdr: prefixed keys, and blipFill uses an a: prefixed key.
            drawingControls.put("xdr:twoCellAnchor", new excel_twoCellAnchorControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor
            twoCellAnchorControls = new HashMap();
            twoCellAnchorControls.put("xdr:from", new excel_fromControl());
            twoCellAnchorControls.put("xdr:to", new excel_toControl());
            twoCellAnchorControls.put("xdr:pic", new excel_picControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:from
            fromControls = new HashMap();
            // The from and to maps use the same handler types, but each map holds its own
            // instances.
            fromControls.put("xdr:col", new excel_xdr_colControl());
            fromControls.put("xdr:colOff", new excel_xdr_colOffControl());
            fromControls.put("xdr:row", new excel_xdr_rowControl());
            fromControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:to
            toControls = new HashMap();
            toControls.put("xdr:col", new excel_xdr_colControl());
            toControls.put("xdr:colOff", new excel_xdr_colOffControl());
            toControls.put("xdr:row", new excel_xdr_rowControl());
            toControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:pic
            picControls = new HashMap();
            picControls.put("xdr:nvPicPr", new excel_nvPicPrControl());
            picControls.put("xdr:blipFill", new excel_blipFillControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:pic/xdr:nvPicPr
            nvPicPrControls = new HashMap();
            nvPicPrControls.put("xdr:cNvPr", new excel_cNvPrControl());
            // /xl/drawings/drawing/xdr:twoCellAnchor/xdr:pic/xdr:blipFill
            blipFillControls = new HashMap();
            blipFillControls.put("a:blip", new excel_blipControl());
            // /default/workbook/sheets
            sheetsControls = new HashMap();
            sheetsControls.put("sheet", new sheetControl());
            // /default/styles/sheets/sheet
            worksheetControls = new HashMap();
            // Children of the worksheet root, chosen by the worksheet branch of handleStartElement
            // through setContextMap.
            worksheetControls.put("sheetPr", new excel_sheetPrControl());
            worksheetControls.put("sheetViews", new excel_sheetViewsControl());
            worksheetControls.put("sheetFormatPr", new excel_sheetFormatPrControl());
            worksheetControls.put("cols", new excel_colsControl());
            worksheetControls.put("dimension", new dimensionControl());
            worksheetControls.put("sheetData", new excel_sheetDataControl());
            worksheetControls.put("hyperlinks", new excel_hyperlinksControl());
            worksheetControls.put("mergeCells", new excel_mergeCellsControl());
            worksheetControls.put("pageMargins", new excel_pageMarginsControl());
            worksheetControls.put("pageSetup", new excel_pageSetupControl());
            worksheetControls.put("headerFooter", new excel_headerFooterControl());
            worksheetControls.put("rowBreaks", new excel_rowBreaksControl());
            worksheetControls.put("colBreaks", new excel_colBreaksControl());
            worksheetControls.put("drawing", new excel_drawingControl());
            worksheetControls.put("tablePart", new tablePartControl());
            // /table1.xml
            tableControls = new HashMap();
            tableControls.put("table", new tableControl());
            tableControls.put("autoFilter", new autoFilterControl());
            tableControls.put("tableStyleInfo", new tableStyleInfoControl());
            // /default/styles/sheets/sheet/sheetView
            sheetViewsControls = new HashMap();
            sheetViewsControls.put("sheetView", new excel_sheetViewControl());
            // /default/styles/sheets/sheet/pageSetUpPr
            sheetPrControls = new HashMap();
            sheetPrControls.put("pageSetUpPr", new excel_pageSetUpPrControl());
            // /default/styles/sheets/sheet/cols
            colsControls = new HashMap();
            colsControls.put("col", new excel_colControl());
            // /default/styles/sheets/sheet/sheetData
            sheetDataControls = new HashMap();
            sheetDataControls.put("row", new rowControl());
            // /default/styles/sheets/sheet/hyperlinks
            hyperlinksControls = new HashMap();
            hyperlinksControls.put("hyperlink", new excel_hyperlinkControl());
            // /default/styles/sheets/sheet/mergeCells
            mergeCellsControls = new HashMap();
            mergeCellsControls.put("mergeCell", new mergeCellControl());
            // /default/styles/headerFooter
            headerFooterControls = new HashMap();
            headerFooterControls.put("oddHeader", new oddHeaderControl());
            headerFooterControls.put("evenHeader", new evenHeaderControl());
            headerFooterControls.put("firstHeader", new firstHeaderControl());
            headerFooterControls.put("oddFooter", new oddFooterControl());
            headerFooterControls.put("evenFooter", new evenFooterControl());
            headerFooterControls.put("firstFooter", new firstFooterControl());
            // /default/styles/sheets/sheet/rowBreaks
            rowBreaksControls = new HashMap();
            rowBreaksControls.put("brk", new row_brkControl());
            // /default/styles/sheets/sheet/colBreaks
            colBreaksControls = new HashMap();
            colBreaksControls.put("brk", new col_brkControl());
            // /default/styles/sheets/sheet/sheetData/row
            rowControls = new HashMap();
            // Within sheetData, row children are c cells, and each cell's f, is and v children
            // have their own handlers.
            rowControls.put("c", new cControl());
            // /default/styles/sheets/sheet/sheetData/row/c
            cellControls = new HashMap();
            cellControls.put("f", new fControl());
            cellControls.put("is", new isControl());
            cellControls.put("v", new vControl());
        }
    }
    /** Path  map. */
    private static Map corePropsControls;
    /** Path  map. */
    private static Map clrSchemeControls;
    /** Path  map. */
    private static Map clrSchemeColorControls;
    /** Path  map. */
    private static Map rootControls;
    /** Path  map. */
    private static Map stylesControls;
    /** Path  map. */
    private static Map numFmtsControls;
    /** Path  map. */
    private static Map borderSideControls;
    /** Path  map. */
    private static Map paletteControls;
    /** Path  map. */
    private static Map indexedColorsControls;
    /** Path  map. */
    private static Map siControls;
    /** Path  map. */
    private static Map runPropsControls;
    /** Path  map. */
    private static Map twoCellAnchorControls;
    /** Path  map. */
    private static Map fromControls;
    /** Path  map. */
    private static Map toControls;
    /** Path  map. */
    private static Map picControls;
    /** Path  map. */
    private static Map nvPicPrControls;
    /** Path  map. */
    private static Map sheetsControls;
    /** Path  map. */
    private static Map bookViewsControls;
    /** Path  map. */
    private static Map sheetPrControls;
    /** Path  map. */
    private static Map colsControls;
    /** Path  map. */
    private static Map headerFooterControls;
    /** Path  map. */
    private static Map rowBreaksControls;
    /** Path  map. */
    private static Map colBreaksControls;
    /** The document the images and theme colors are added to. */
    private ReportDocument document;
}
