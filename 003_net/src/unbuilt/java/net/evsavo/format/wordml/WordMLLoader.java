/*
 * Builds a Document from WordprocessingML by acting as a SAX-style handler. Each start tag pushes
 * a StackVars entry and is passed to the WordMLControl registered under its qualified name in the
 * control map of the nearest enclosing element that has one. End tags and text are dispatched
 * through the same lookup. The root element of each parsed stream picks the first map:
 * w:wordDocument for format 7, otherwise a per-part root such as w:styles, w:settings, w:hdr or
 * w:document, and w:document first completes the header. Field, sdt and paragraph state live on
 * parallel stacks that header and footer parts push and pop together.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.LangProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeMLParser;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.RelationshipsPart;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

public class WordMLLoader extends OfficeMLParser {
	/** state of a field. One is pushed for each nested context. */
	private static class FieldStatus {
		private int level = 0;
		private String name;
		private StringBuffer text;
		private ElementChar element;
		private LangProperty lang;

		private FieldStatus() {
		}

		/** copies all but the language. */
		private FieldStatus(FieldStatus fieldStatus) {
			level = fieldStatus.level;
			// Only the reference is copied, so the copy and the original append to the same
			// StringBuffer until one of them is given a new one.
			text = fieldStatus.text;
			element = fieldStatus.element;
			name = fieldStatus.name;
		}

	}

	/**
	 * Holds the single int kept per sdt nesting level; the copy constructor lets a new level start
	 * from the value of the level below.
	 */
	private static class SdtStatus {
		private int value = 0;

		private SdtStatus() {
		}

		private SdtStatus(SdtStatus sdtStatus) {
			value = sdtStatus.value;
		}
	}

	/**
	 * One entry per open element, in the same order as elementNames; vars stays null until
	 * setControls runs while this element is on top, and then maps child element names to the
	 * controls that handle them.
	 */
	private static class StackVars {
		public String name;
		public Map vars;

		public StackVars(String name) {
			this.name = name;
			vars = null;
		}
	}

	/**
	 * Groups the element objects of one block being built; items live on blockItemStack through
	 * addBlockItem, currentBlockItem and removeBlockItem.
	 */
	private static class BlockItem {
		public ElementBlock block;
		public ElementTextbox textbox;
		public ElementPict pict;
		public ElementObject object;
		public ElementChart chart;
		public ElementChartNative chartNative;
		public ElementDrawing drawing;
	}

	/**
	 * Each hook has an empty default, so a control overrides only the events it needs. start gets
	 * the attributes after the element is pushed, applyValue gets text read before the next tag,
	 * and end2 runs when the element closes unless it lies in a skipped subtree.
	 */
	private abstract static class WordMLControl {
		void start(WordMLLoader wmlLoader, String name, OfficeMLAttributes attributes) throws TinyException, WordMLException {
		}

		void applyValue(WordMLLoader wmlLoader, String name, String value) throws WordMLException {
		}

		void end2(WordMLLoader wmlLoader, String name) throws TinyException, WordMLException {
		}
	}

	/**
	 * Created in the constructor and normalized by load after a parse that did not throw.
	 */
	protected Document document;
	private OoxmlPackage ooxmlPackage;
	private int templateFormat;
	/**
	 * Qualified names of the open elements, pushed in startElement and popped in endElement
	 * alongside stackVars.
	 */
	private ArrayList elementNames = new ArrayList();
	private TableStyles tableStyles;
	private TableStyle tableStyle;
	private ElementSection firstSection;
	private boolean inFont;

	/** image dpi, from the "default.image.dpi" property. Default is 96. */
	private int dpi = 96;
	private Map vertMap = new HashMap();
	/**
	 * Holds the testNum option flags given to the constructor; bit 0 also decides whether
	 * autoTagParts is created.
	 */
	protected int depth;
	private Map vertRelMap = new HashMap();
	private Map propertyMap = new HashMap();
	private ParaStyle majorFontStyle;
	private FontAttributes minorFont;
	private ParaListIndex fontSizeIndex;
	private ParaList fontSizeByRegion;
	private ParaSubList fontSizeCs;
	private boolean inHeader;
	private ElementAlternateContent altContent;
	private int footnoteCount = -1;
	private boolean globalFootnotes;
	private FootnoteProperty footnoteProperty;
	protected ArrayList autoTagParts;
	private int height = 0;
	protected ArrayList drawings;
	/**
	 * StackVars for each open element, outermost first; getPath joins their names and both element
	 * handlers search them from the parent outward for a control map.
	 */
	private List stackVars;
	/**
	 * The constructor seeds each of these three stacks with one entry, and a header or footer part
	 * pushes one more on all three, so the current*Status accessors have an entry to return.
	 */
	private LinkedList fieldStatuses;
	private LinkedList sdtStatuses;
	private LinkedList paraStatuses;
	private Map marginMap;

	/**
	 * Count of start tags read since construction, reported as the line number in WordMLException
	 * and by getLine2.
	 */
	private int elementIndex;
	/**
	 * Stack depth of an unknown element being skipped, or -1 when nothing is skipped; while set,
	 * start tags at that depth or deeper reach no control.
	 */
	private int skipLevel;
	/**
	 * False until the current stream's root element has chosen a control map; startDocument clears
	 * it so each stream's root goes through startRootElement.
	 */
	private boolean collecting;
	private boolean collectingPercent;
	/**
	 * Control of the element whose start tag was read last, or null; characters forwards text only
	 * to it.
	 */
	private WordMLControl currentControl;
	private String currentName;
	/** id of the default paragraph style, set when the header is complete. */
	private String ltrStyleId;
	/**
	 * Header picture and embed indexes keyed by package path; for pictures this is the path after
	 * extension correction.
	 */
	private Map pictureIndexes;
	private Map embedIndexes;
	public ArrayList blockItems;
	/**
	 * Styles control created when a w:styles root starts; its end2 is called when the next part's
	 * root element arrives.
	 */
	private WordMLControl pendingControl;
	private List blockItemStack;
	private String hint;
	private ByteArrayOutputStream buffer;
	private BaseTag lang;
	private List lastStack = new ArrayList();
	private List latinList = new ArrayList();

	private static Logger logger = Logger.getLogger(WordMLLoader.class);

	/**
	 * Pushes an empty item and returns it so the caller can fill in the element it creates.
	 */
	private BlockItem addBlockItem() {
		BlockItem item = new BlockItem();
		blockItemStack.add(item);
		return item;
	}

	/**
	 * Returns the innermost open item, or null when no block is open.
	 */
	private BlockItem currentBlockItem() {
		if (blockItemStack.size() == 0)
			return null;
		return (BlockItem) blockItemStack.get(blockItemStack.size() - 1);
	}

	/**
	 * On an empty stack List.remove throws IndexOutOfBoundsException, so each call has to match an
	 * earlier addBlockItem.
	 */
	private void removeBlockItem() {
		blockItemStack.remove(blockItemStack.size() - 1);
	}

	private void pushFieldStatus() {
		fieldStatuses.add(new FieldStatus());
	}

	private void pushFieldStatusCopy(FieldStatus status) {
		fieldStatuses.add(new FieldStatus(status));
	}

	private void popFieldStatus() {
		fieldStatuses.removeLast();
	}

	/**
	 * getLast throws NoSuchElementException on an empty list; the entry pushed by the constructor
	 * keeps one available as long as pops do not outnumber pushes.
	 */
	private FieldStatus currentFieldStatus() {
		return (FieldStatus) fieldStatuses.getLast();
	}

	private void pushSdtStatus() {
		sdtStatuses.add(new SdtStatus());
	}

	private void pushSdtStatusCopy(SdtStatus status) {
		sdtStatuses.add(new SdtStatus(status));
	}

	private void popSdtStatus() {
		sdtStatuses.removeLast();
	}

	private SdtStatus currentSdtStatus() {
		return (SdtStatus) sdtStatuses.getLast();
	}

	/** counted from the bottom of the stack. */
	private SdtStatus sdtStatusAt(int index) {
		// Index 0 is the entry the constructor pushed.
		return (SdtStatus) sdtStatuses.get(index);
	}

	private void pushParaStatus() {
		paraStatuses.add(new ParaStatus());
	}

	private void pushParaStatusCopy(ParaStatus status) {
		paraStatuses.add(new ParaStatus(status));
	}

	private void popParaStatus() {
		paraStatuses.removeLast();
	}

	private ParaStatus currentParaStatus() {
		return (ParaStatus) paraStatuses.getLast();
	}

	/** counted from the top of the stack, 0 being the current one. */
	private ParaStatus paraStatusFromTop(int index) {
		// With three entries, index 0 reads position 2 and index 2 reads the bottom entry at
		// position 0; an index equal to the size or larger throws.
		return (ParaStatus) paraStatuses.get(paraStatuses.size() - index - 1);
	}

	/** sets the controls used for the children of the current element. */
	private void setControls(Map controls) {
		((StackVars) stackVars.get(stackVars.size() - 1)).vars = controls;
	}

	/**
	 * Parses a single stream with no package as template format 7, so no relationship parts are
	 * loaded and the root has to be w:wordDocument.
	 */
	public WordMLLoader(int testNum) throws WordMLException {
		this(null, 0x7, testNum);
	}

	/** Use this to process a WordML package.
	 @param ooxmlPackage the OOXML package we are working against
	 @param templateFormat the determined template format
	 @param testNum option flags. */
	protected WordMLLoader(OoxmlPackage ooxmlPackage, int templateFormat, int testNum) throws WordMLException {
		this.ooxmlPackage = ooxmlPackage;
		this.templateFormat = templateFormat;
		document = new Document();
		document.getHeader().setTemplateFormat(templateFormat);
		document.getHeader().setWidows(true);
		firstSection = document.getHeader().getSection();
		blockItems = new ArrayList();
		collecting = false;
		collectingPercent = false;
		stackVars = new ArrayList();
		elementIndex = 0;
		// -1 means no element is being skipped.
		skipLevel = -1;
		currentControl = null;
		fieldStatuses = new LinkedList();
		sdtStatuses = new LinkedList();
		paraStatuses = new LinkedList();
		// The bottom paragraph entry targets the document body, so body content has a destination
		// before any part root sets one.
		fieldStatuses.add(new FieldStatus());
		sdtStatuses.add(new SdtStatus());
		paraStatuses.add(new ParaStatus());
		((ParaStatus) paraStatuses.get(paraStatuses.size() - 1)).body = document.getBody();
		pictureIndexes = new HashMap();
		embedIndexes = new HashMap();
		blockItemStack = new ArrayList();

		depth = testNum;
		if ((testNum & 1) != 0)
			autoTagParts = new ArrayList();
		drawings = new ArrayList();
		marginMap = new HashMap();

		initDefaults();
		// A non-empty value replaces the 96 default; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException out of the constructor.
		String p = EvsavoReports.getProperty("default.image.dpi");
		if (p != null && p.length() > 0)
			dpi = Integer.parseInt(p);
		if (this.ooxmlPackage != null) {
			// Image parts.
			RelationshipsPart rels = this.ooxmlPackage.loadRelationships(relsPathOf("word\\document.xml"));
			// Targets are relative to the word folder, so a target of media/image1.png is read
			// from word/media/image1.png.
			for (Relationship rel : (Iterable<Relationship>) rels) {
				if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
					continue;
				String path = "word/" + rel.getTarget();
				// A target whose entry cannot be read, where readEntry returns null, is passed
				// over without error.
				byte[] imageData = ooxmlPackage.readEntry(path);
				if (imageData != null) {
					try {
						// The path may change to suit the image data; the corrected path is the
						// one stored in the header and used as the index key.
						path = ImageHandler.ensureCorrectExtension(path, imageData);
					} catch (Exception e) {
						// elementIndex is still 0 here because no element has been read yet.
						throw new WordMLException(e, 2, "Image: " + path, elementIndex);
					}
					int type = HtmlImage.stringToTypeNoError(path);
					int index = document.getHeader().addPicture(path, type, imageData);
					pictureIndexes.put(path, index);
				}
			}
			// embedded packages.
			for (Relationship rel : (Iterable<Relationship>) rels) {
				// This second pass adds every embedded package only after all pictures are in the
				// header.
				if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/package"))
					continue;
				String path = "word/" + rel.getTarget();
				byte[] imageData = ooxmlPackage.readEntry(path);
				if (imageData != null) {
					DebugTrace.trace();
					int embedIndex = document.getHeader().addEmbed(path, imageData, rel);
					embedIndexes.put(path, embedIndex);
				}
			}
		}
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public void setReport(ProcessReport report) {
		this.report = report;
	}

	private ProcessReport report;

	@Override
	public void load(InputStream in) throws WordMLException, IOException {
		try {
			// Failures inside the handler arrive as TinyException; a WordMLException carried as
			// the cause is rethrown unchanged, and any other cause is wrapped with the current
			// path and tag count.
			XmlSaxHandler.parse2(in, this);
		} catch (TinyException e) {
			if (e.getCause() instanceof WordMLException)
				throw (WordMLException) e.getCause();
			else
				throw new WordMLException(e, 2, getPath(), elementIndex);
		}
		document.normalize();
	}

	@Override
	public String getPath() {
		// Each open element name is followed by '/': w:document, w:body, w:p gives
		// w:document/w:body/w:p/, and an empty stack gives an empty string.
		StringBuilder path = new StringBuilder();
		for (Object o1 : stackVars) {
			StackVars stack = (StackVars) o1;
			path.append(stack.name).append('/');
		}
		return path.substring(0, path.length());
	}

	@Override
	public int getLine2() {
		return elementIndex;
	}

	@Override
	public net.evsavo.document.Theme getTheme2() {
		return document.getHeader().getTheme();
	}

	@Override
	public void startDocument(XmlSaxHandler xmlHandler) {
		// Set to the handler driving this parse; clearing collecting sends this stream's first
		// element to startRootElement.
		this.xmlHandler = xmlHandler;
		collecting = false;
	}

	private XmlSaxHandler xmlHandler;

	@Override
	public void endDocument() throws TinyException {
		// The body is finished before the parts; an UnsupportedEncodingException from finishParts
		// is passed on as a TinyException.
		finishBody();
		try {
			finishParts();
		} catch (UnsupportedEncodingException e) {
			throw new TinyException(e);
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String name, AttributeSet attributes) throws TinyException {
		try {
			String elementName = qualifyName(namespaceURI, localName);
			// The element is pushed before dispatch, so a setControls call made from a control's
			// start attaches the map to this element for its children.
			elementNames.add(elementName);
			elementIndex++;
			stackVars.add(new StackVars(elementName));

			currentControl = null;
			if (!collecting) {
				startRootElement(elementName);
				return;
			}
			// Inside a skipped subtree the element is still pushed so that endElement can pop it,
			// but no control runs.
			if (skipLevel != -1 && stackVars.size() >= skipLevel)
				return;
			// use the controls of the nearest element that has them.
			for (ListIterator list = stackVars.listIterator(stackVars.size() - 1); list.hasPrevious(); ) {
				// The iterator starts just below the new element, so the search begins at its
				// parent and stops at the first map; a name missing from that map is not looked up
				// further out.
				StackVars stackVar = (StackVars) list.previous();
				if (stackVar.vars == null)
					continue;
				currentControl = (WordMLControl) stackVar.vars.get(elementName);
				if (currentControl == null) {
					// These wrappers get no control and no skip, so their children are looked up
					// in the same enclosing map as if the wrapper were absent.
					if (elementName.equals("w:smartTag") || elementName.equals("w:customXml")) {
						return;
					}
					// skip unknown elements in the w, o and v namespaces.
					int prefixPos = elementName.indexOf(':');
					// An unknown w:, o: or v: element is skipped with everything inside it; an
					// unknown name with another prefix or none is ignored, but its children are
					// still dispatched through the enclosing map.
					if (prefixPos > 0) {
						String prefix = elementName.substring(0, prefixPos);
						if (prefix.equals("w") || prefix.equals("o") || prefix.equals("v"))
							skipLevel = stackVars.size();
					}
					return;
				}
				// The name is kept for characters, which passes text to this control.
				currentName = elementName;
				currentControl.start(this, elementName, new OfficeMLAttributes(attributes));
				return;
			}
		} catch (WordMLException e) {
			throw new TinyException(e);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String name) throws TinyException {
		try {
			String elementName = qualifyName(namespaceURI, localName);
			// Inside a skipped subtree, including the skipped element itself, no end2 runs.
			if (skipLevel == -1) {
				// As in startElement, the search starts at the parent and stops at the first map,
				// so end2 reaches the same control that received start.
				for (ListIterator list = stackVars.listIterator(stackVars.size() - 1); list.hasPrevious(); ) {
					StackVars stackVar = (StackVars) list.previous();
					if (stackVar.vars == null)
						continue;
					WordMLControl control = (WordMLControl) stackVar.vars.get(elementName);
					if (control != null)
						control.end2(this, elementName);
					break;
				}
			}
			stackVars.remove(stackVars.size() - 1);
			currentControl = null;

			// End header or footer.
			if (templateFormat == 12 && stackVars.size() <= 1 && (elementName.equals("w:hdr") || elementName.equals("w:ftr"))) {
				// For format 12 a header or footer root pops its status entries here; clearing
				// inHeader stops startRootElement from popping them a second time.
				fieldStatuses.removeLast();
				sdtStatuses.removeLast();
				paraStatuses.removeLast();
				inHeader = false;
			}

			// left the skipped element.
			if (stackVars.size() < skipLevel)
				skipLevel = -1;
		} catch (WordMLException e) {
			throw new TinyException(e);
		}
		elementNames.remove(elementNames.size() - 1);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws TinyException {
		try {
			// Text reaches a control only between its start tag and the next tag, since both
			// element handlers reset currentControl; text after a closed child is not forwarded.
			if (currentControl != null) {
				currentControl.applyValue(this, currentName, new String(ch, start, length));
			}
		} catch (WordMLException e) {
			throw new TinyException(e);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws TinyException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws TinyException {
	}

	/** handles the root element of a part and picks the controls for its children. */
	private void startRootElement(String elementName) throws WordMLException, TinyException {
		// Format 7 keeps the whole document under one w:wordDocument root; any other root fails
		// with code 1.
		if (templateFormat == 7) {
			if (!elementName.equals("w:wordDocument"))
				throw new WordMLException(1, elementName, 1);
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = wordDocumentMap;
			return;
		}
		// A new part's root ends the styles part started earlier, passing the name w:styles.
		if (pendingControl != null) {
			pendingControl.end2(this, "w:styles");
			pendingControl = null;
		}
		// Pops header state left by a header or footer part whose end did not already pop it.
		if (inHeader) {
			inHeader = false;
			fieldStatuses.removeLast();
			sdtStatuses.removeLast();
			paraStatuses.removeLast();
		}
		if (elementName.equals("prop:Properties")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = propsMap;
			return;
		} else if (elementName.equals("cp:coreProperties")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = corePropsMap;
			return;
		} else if (elementName.equals("w:settings")) {
			collecting = true;
			// Settings write into the header's global footnote properties.
			footnoteProperty = document.getHeader().getGlobalFootnotes();
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = settingsMap;
			return;
		} else if (elementName.equals("w:fonts")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = fontsMap;
			return;
		} else if (elementName.equals("w:styles")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = stylesMap;
			pendingControl = new stylesControl();
			return;
		} else if (elementName.equals("w:numbering")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = numberingMap;
			return;
		} else if (elementName.equals("w:footnotes")) {
			collecting = true;
			if (templateFormat != 7)
				((StackVars) stackVars.get(stackVars.size() - 1)).vars = footnotesMap;
			return;
		} else if (elementName.equals("w:hdr") || elementName.equals("w:ftr")) {
			collecting = true;
			// A header or footer gets fresh status entries whose body is that of a new PageHeader
			// registered with the package; they are popped when the part ends or when the next
			// part starts.
			fieldStatuses.add(new FieldStatus());
			sdtStatuses.add(new SdtStatus());
			paraStatuses.add(new ParaStatus());
			blockItems.clear();
			inHeader = true;
			ParaStatus paraStatus = (ParaStatus) paraStatuses.getLast();
			paraStatus.pageHeader = new PageHeader();
			paraStatus.body = paraStatus.pageHeader.getBody();
			paraStatus.regionType = 1;
			ooxmlPackage.putPageHeader(paraStatus.pageHeader);
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = headerFooterMap;
		} else if (elementName.equals("w:document")) {
			// The header is completed before body content is read, so the default style id and
			// list data are ready when the body starts.
			finishHeader();
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = documentMap;
			ParaStatus paraStatus = (ParaStatus) paraStatuses.getLast();
			paraStatus.body = document.getBody();
			return;
		} else {
			DebugTrace.trace();
			// An unrecognised part root fails with code 2.
			throw new WordMLException(2, elementName, 1);
		}
	}

	/** convert the header buildup */
	private void finishHeader() {
		// Marks the header complete before processHeader converts it.
		document.getHeader().headerComplete(true);
		processHeader();

		// The default style of kind 1 supplies ltrStyleId; if there is none, ltrStyleId keeps its
		// earlier value.
		ParaStyle defStyle = document.getHeader().getDefStyle(1);
		if (defStyle != null)
			ltrStyleId = defStyle.getId();

		// lists that only name a style take their properties from the style's list.
		for (Object o : document.getHeader().listValues()) {
			ParaList list = (ParaList) o;
			// Only lists that name a list style and have no sublists of their own are filled in;
			// the named style's paragraph list index picks the list to copy from.
			if (!list.getListStyle().isSet())
				continue;

			if (list.getNumSublist() > 0)
				continue;

			ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
			// Requires the named style to exist and to have a paragraph list index that resolves
			// to a list.
			ParaList styleList = (ParaList) document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
			list.assignFromStyle(styleList);
		}
	}

	/** 24 for Word 2000 to 2003 (property "word.version"), else 20. */
	private static int wordVersionValue;

	/** element controls, by element name. */
	private static Map wordDocumentMap;
	/**
	 * documentMap, propsMap, corePropsMap, fontsMap, numberingMap, stylesMap, settingsMap,
	 * footnotesMap and headerFooterMap are attached by startRootElement to part roots, and
	 * wordDocumentMap to the format 7 root.
	 */
	private static Map documentMap;
	private static Map propsMap;
	private static Map corePropsMap;
	private static Map headerMapA;
	private static Map fontsMap;
	private static Map footerMapA;
	private static Map numberingMap;
	private static Map bodyMapA;
	private static Map footnotesMapA;
	private static Map footnotesMapB;
	private static Map headerMapB;
	private static Map footerMapB;
	private static Map settingsMapA;
	private static Map stylesMapA;
	private static Map stylesMap;
	private static Map bodyMapB;
	private static Map relationMapA;
	private static Map relationMapB;
	private static Map contentMapA;
	private static Map contentMapB;
	private static Map settingsMapB;
	private static Map stylesMapB;
	private static Map bodyMapC;
	private static Map settingsMap;
	private static Map footnotesMap;
	private static Map embedMap;
	private static Map importFontMap;
	private static Map pictureMap;
	private static Map styleMap;
	private static Map sublistMap;
	private static Map appendMap;
	private static Map asListMap;
	private static Map assignMap;
	private static Map assignFromStyleMap;
	private static Map colorMap;
	private static Map charMap;
	private static Map clearMap;
	private static Map containsKeyMap;
	private static Map headerFooterMap;
	private static Map duplicateMap;
	private static Map endMap;
	private static Map endsWithMap;
	private static Map ensureExtMap;
	private static Map equalsMap;
	private static Map factoryMap;
	private static Map getMap;
	private static Map asciiMap;
	private static Map asciiThemeMap;
	private static Map basedOnMap;
	private static Map behindDocMap;
	private static Map bidiMap;
	private static Map bodyMap;
	private static Map bottomMap;
	private static Map bytesMap;
	private static Map causeMap;
	private static Map cellPropsMap;
	private static Map charMap2;
	private static Map charPropsMap;
	private static Map colFirstMap;
	private static Map colLastMap;
	private static Map colorMap2;
	private static Map colorBackgroundMap;
	private static Map colorPatternMap;
	private static Map csMap;
	private static Map csThemeMap;
	private static Map defStyleMap;

	static {
		String property = EvsavoReports.getProperty("word.version");
		if (property != null && (property.equals("2000") || property.equals("2002") || property.equals("2003")))
			wordVersionValue = 24;
		else
			wordVersionValue = 20;
	}

	private static String[] rightKeys = new String[] {"text-align", "mso-fit-shape-to-text", "mso-next-textbox", "v-text-anchor"};
	private static String[] rowPropKeys = new String[] {"mso-layout-flow-alt"};

}
