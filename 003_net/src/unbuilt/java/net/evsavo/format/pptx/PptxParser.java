/*
 * Converts a PowerPoint package into a Document. OoxmlPackage feeds each XML part to this parser
 * as start, text and end callbacks. The root tag of each part picks a branch in handleRootElement,
 * which creates the matching presentation, theme, master, layout or slide object and installs a
 * map of child-tag handlers. While collecting, each element becomes an XmlElement: a tag listed in
 * its parent's handler map goes to that handler, and any other tag is attached to its parent as a
 * plain child. Handlers share state through the many "current" fields and the DocPos stack. Text
 * formatting is resolved by walking from the shape to its layout placeholder, then the master,
 * then the presentation defaults, so a slide needs the presentation part, its layout and its
 * master read before it.
 */
package net.evsavo.format.pptx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Reads a PowerPoint pptx file into a Document.
 */
public class PptxParser extends OfficeXmlUtil {

	/**
	 * Used only by autoNumType, to log a list numbering type it does not recognise.
	 */
	private static Logger logger = Logger.getLogger(PptxParser.class);

	/**
	 * Each map goes from a qualified child tag name such as "a:solidFill" to the handler that
	 * takes that child. A map is attached to an open tag through setVarHandlers. All of them are
	 * static, shared by every parser instance, and rebuilt by initMaps each time a parser is
	 * constructed.
	 */
	static Map coreHandlers;
	static Map picProps;
	static Map picNvProps;
	static Map blipFillProps;
	static Map duotoneProps;
	static Map schemeColorProps;
	static Map picLocksProps;
	static Map fillRectProps;
	static Map rootHandlers;
	static Map presentationHandlers;
	static Map slideHandlers;
	static Map presPropsHandlers;
	static Map runFillPropsB;
	static Map cSldViewHandlers2;
	static Map cViewProps;
	static Map guideProps;
	static Map cViewProps2;
	static Map restoredProps;
	static Map scaleProps;
	static Map cSldViewHandlers;
	static Map viewPrHandlers;
	static Map spLocksProps;
	/**
	 * Has no entries. Installing it on a tag still collects all of that tag's children into the
	 * tree, but unlike a null map it stops the backward search in endElement at that tag.
	 */
	static Map emptyProps;
	static Map bgHandlers;
	static Map bgRefHandlers;
	static Map colorHandlers;
	static Map fillHandlers;
	static Map shapeProps;
	static Map spNvProps;
	static Map textBodyProps;
	static Map lvlStylesA;
	static Map masterStyleProps;
	static Map lvlStylesB;
	static Map lvlStylesC;
	static Map lvlStylesD;
	static Map lvlStylesE;
	static Map defRPrProps;
	static Map paraPropsA;
	static Map runPropsA;
	static Map spacingProps;
	static Map shapeTreeHandlers;
	static Map groupNvProps;
	static Map paraRunProps;
	static Map bulletProps;
	static Map rPrProps;
	static Map runTextProps;
	static Map runTextPropsB;
	static Map xfrmProps;
	static Map themeHandlers;
	static Map extraClrSchemeProps;
	static Map sysColorProps3;
	static Map sysColorProps4;
	static Map sysColorProps;
	static Map sysColorProps2;
	static Map srgbColorProps3;
	static Map themeElementsProps;
	static Map fontSchemeProps;
	static Map clrSchemeProps;
	static Map fmtSchemeProps;
	static Map srgbColorProps;
	static Map srgbColorProps2;
	static Map majorFontProps;
	static Map minorFontProps;
	static Map viewOriginProps;
	static Map spPrChildren;
	static Map styleRefHandlers;
	static Map colorHandlers2;
	static Map lineStyleHandlers;
	static Map avListProps;
	static Map geometryProps;
	static Map ahListProps;
	static Map posProps;
	static Map posProps2;
	static Map gdProps;
	static Map gdProps2;
	static Map cxnProps;
	static Map posProps3;
	static Map pathProps;
	static Map pointProps;
	static Map colorChoiceProps;
	static Map layoutHandlers;
	static Map xfrmChildProps;
	static Map placeholderProps;
	static Map shapeTreeChildren;
	static Map connectorProps;
	static Map connectorNvProps;
	static Map connectorLocksProps;
	static Map clrMapHandlers;
	static Map effectStyleProps;
	static Map effectStyleListProps;
	static Map effectShadowProps;
	static Map colorProps;
	static Map gradProps;
	static Map sceneProps;
	static Map avListProps2;
	static Map rotProps;
	static Map rotProps2;
	static Map bevelProps;
	static Map colorProps2;
	static Map colorProps3;
	static Map fillListProps;
	static Map gradListProps;
	static Map pathChildProps;
	static Map gsProps;
	static Map colorProps4;
	static Map fillChoiceProps;
	static Map lnProps;
	static Map colorModProps;
	static Map bodyPrProps;
	static Map srgbHandlers;
	static Map tcTxStyleHandlers;
	static Map tblStyleHandlers;
	static Map tableStylePartHandlers;
	static Map tcStyleHandlers;
	static Map tcStyleHandlers2;
	static Map tcBorderHandlers;
	static Map tcFillHandlers;
	static Map fontRefHandlers;
	static Map fillOnlyHandlers;
	static Map lnHandlers;
	static Map graphicFrameHandlers;
	static Map graphicDataHandlers;
	static Map tcHandlers;
	static Map tcChildHandlers;
	static Map txBodyHandlers;
	static Map paraHandlers;
	static Map rPrHandlers;
	static Map runHandlers;
	static Map lnBorderHandlers;
	static Map tblHandlers;
	static Map nvPropsHandlers;
	static Map lockHandlers;
	static Map tableStyleIdHandlers;
	static Map tblDataHandlers;
	static Map gridColHandlers;
	static Map lnPropHandlers;
	static Map runFillProps;
	static Map tabProps;
	static Map schemeClrProps;
	static Map tagHandlers;

	/**
	 * Resolution to use when we have no way to tell what the image resolution should be.
	 */
	int dpi = 96;

	/**
	 * Our place to put the converted data.
	 */
	Document document;

	/**
	 * A counter to generate the list template ids.
	 */
	int sublistCount = 0;

	/**
	 * The package being read.
	 */
	OoxmlPackage packageReader;

	/**
	 * If we are parsing an XML doc - this is it.
	 */
	net.evsavo.env.xml.XmlSaxHandler xmlSource;

	/**
	 * Checked when a p:sld root starts: master and layout pictures are copied onto the slide only
	 * when this is not a ProcessPptx. So it must be set through setReport before load is called.
	 */
	ProcessReport processReport;

	/**
	 * The number of elements started so far.
	 */
	int elementDepth;

	/**
	 * The strings here are joined once by flushAutoTag, which then sets the list to null, so later
	 * flushes do nothing.
	 */
	protected List autoTagList = new ArrayList();

	/**
	 * The list of elements currently under creation - last is the current one.
	 */
	XmlElement.XmlElementList elementStack;

	/**
	 * If true then we are collecting sub xml objects.
	 */
	boolean collecting;

	/**
	 * The stack of open tags and their child handlers.
	 */
	LinkedList tagStack;

	/**
	 * The handler receiving the text of the current element.
	 */
	ElementHandler currentHandler;

	/**
	 * The tag currently receiving text.
	 */
	String currentTag;

	/**
	 * The position stack so we know where we are in document.
	 */
	LinkedList posStack = new LinkedList();

	/**
	 * Cache from font name to the FontAttributes registered in the document header.
	 * resolveFontName, applyBullets and createBulletList check it first, so each of them imports a
	 * given name at most once.
	 */
	Map fontsByName;

	/**
	 * The current Presentation object.
	 */
	Presentation presentation;
	/**
	 * Reset to false at the start of every part root and set to true only for a p:presentation
	 * root. It therefore stays true after that part ends, until the next part's root starts.
	 */
	boolean inPresentation;

	XmlElement presProps;

	XmlElement spTreeElem;

	XmlElement cSldElem;

	XmlElement txStylesElem;

	XmlElement clrMapElem;

	XmlElement timingElem;

	XmlElement transitionElem;

	XmlElement hfElem;

	/**
	 * The current section we are adding text and other stuff to.
	 */
	ElementSection section;
	/**
	 * Cleared for each new p:sld root.
	 */
	boolean slideHasBg;

	/**
	 * Number of slides read so far.
	 */
	int slideCount = 0;

	/**
	 * The slide, layout or master being read.
	 */
	SlideBase currentSlide;
	SlideNormal currentNormal;
	SlideLayout currentLayout;
	SlideMaster currentMaster;

	/**
	 * The textbox currently being created.
	 */
	ElementTextbox textbox;

	/**
	 * The current shape tree we are filling in.
	 */
	ShapeTree shapeTree;

	/**
	 * If we are in a slide/layout, then currentShape holds the the new PptxObject in an abstracted form.
	 */
	ShapeBase currentShape;

	int shapeIndex = 0;

	XmlElement nvElem;

	XmlElement spPrElem;

	TableStyleProps tableStyleProps;

	boolean tableRowFlag;

	XmlElement tcElem;

	XmlElement txBodyElem;

	/**
	 * The current paragraph we are adding text to.
	 */
	XmlElement paragraphElem;

	XmlElement runElem;

	/**
	 * The current fill we are adding stuff to.
	 */
	XmlElement fillElem;

	XmlElement lnElem;

	XmlElement effectElem;

	XmlElement rPrElem;

	int tableRowIndex = 0;

	XmlElement tblPrElem;

	XmlElement tcPrElem;

	/**
	 * Map from image part path (ppt/media/image1.png) to the index in the Document that the image is in.
	 */
	Map imageIndexByPath = new HashMap();

	/**
	 * The picture to add to the document.
	 */
	ElementPict pictElem;

	int sldPosCursor;

	int sldIdx;

	boolean sldFlag;

	/**
	 * The link to add to the character/run being populated.
	 */
	ElementLink link;

	boolean linkFlag = false;

	String lastTypeface;

	XmlElement blipElem;

	boolean bulletVisible;

	XmlElement nvSpElem;

	/**
	 * A map of the color mapping (bg1, tx1, ...) to scheme colors.
	 */
	Map themeColorMap;

	/**
	 * The current theme we are creating.
	 */
	Theme currentTheme;

	XmlElement titleElem;

	/**
	 * A map of colors for schemes.
	 */
	Map schemeColors;

	XmlElement bgElem;

	XmlElement headElem;

	TableStyles tableStyles;

	TableStyle tableStyle;

	XmlElement nvPicElem;

	XmlElement blipFillElem;

	XmlElement locksElem;

	XmlElement xfrmElem;

	XmlElement avListElem;

	XmlElement geomElem;

	XmlElement prstGeomElem;

	XmlElement defaultElem;

	XmlElement lnElem2;

	XmlElement pPrElem;

	XmlElement endParaElem;

	XmlElement bodyPrElem;

	XmlElement lstStyleElem;

	XmlElement spAutoFitElem;

	String lastRunText;

	Border lineBorder;
	boolean lineVisible;

	XmlElement cNvSpElem;

	ColorSchemeInfo styleHolder;

	XmlElement cxnElem;

	XmlElement bgPrElem;

	XmlElement shadowElem;

	XmlElement clrSchemeElem;
	boolean flagAB;

	XmlElement contourElem;

	XmlElement bodyStyleElem;

	XmlElement titleStyleElem;

	XmlElement otherStyleElem;

	XmlElement outlineElem;

	XmlElement gradStopElem;

	XmlElement cxnListElem;

	XmlElement cxnSpElem;

	XmlElement defPPrElem;

	XmlElement defRPrElem;

	XmlElement dk1Elem;

	XmlElement dk2Elem;

	XmlElement eaFontElem;

	XmlElement effectLstElem;

	XmlElement effectRefElem;

	XmlElement effectStyleElem;

	XmlElement effectStyleLstElem;

	XmlElement endParaElem2;

	XmlElement fillRefElem;

	XmlElement fontRefElem;

	XmlElement lnRefElem;

	XmlElement picElem;

	XmlElement cNvPrElem;

	XmlElement gradFillElem;

	XmlElement solidFillElem;

	XmlElement latinElem;

	XmlElement csElem;

	XmlElement lnStyleElem;

	XmlElement bgFillElem;

	XmlElement fillStyleElem;

	ColorProperty fillColor;

	XmlElement lt1Elem;

	XmlElement lt2Elem;

	XmlElement accentElem;

	XmlElement hlinkElem;

	XmlElement folHlinkElem;

	/**
	 * The table style used when a table has no style.
	 */
	static final TableStyles defaultTableStyles;

	static {
		// Built once per class load. Tables without a style of their own can fall back to these
		// borders.
		defaultTableStyles = new TableStyles();
		defaultTableStyles.styleId = "evsavo-default";
		{
			// All six edges of the whole table get their own Border with identical width, type and
			// color. The same value 47 is passed to assign for each edge.
			TableStyle ts = defaultTableStyles.wholeTable = new TableStyle("wholeTable");
			Border t1 = new Border();
			t1.setWidth(30);
			t1.setType(1);
			t1.getColor().setValue(new RgbColor("0x7F7F7F"));
			ts.getBorder().getLeft().assign(t1, 47);
			Border t2 = new Border();
			t2.setWidth(30);
			t2.setType(1);
			t2.getColor().setValue(new RgbColor("0x7F7F7F"));
			ts.getBorder().getRight().assign(t2, 47);
			Border t3 = new Border();
			t3.setWidth(30);
			t3.setType(1);
			t3.getColor().setValue(new RgbColor("0x7F7F7F"));
			ts.getBorder().getTop().assign(t3, 47);
			Border t4 = new Border();
			t4.setWidth(30);
			t4.setType(1);
			t4.getColor().setValue(new RgbColor("0x7F7F7F"));
			ts.getBorder().getBottom().assign(t4, 47);
			Border t5 = new Border();
			t5.setWidth(30);
			t5.setType(1);
			t5.getColor().setValue(new RgbColor("0x7F7F7F"));
			ts.getBorder().getHorizontal().assign(t5, 47);
			Border t6 = new Border();
			t6.setWidth(30);
			t6.setType(1);
			t6.getColor().setValue(new RgbColor("0x7F7F7F"));
			ts.getBorder().getVertical().assign(t6, 47);
		}
	}

	/**
	 * Creates a parser that reads from the given package.
	 *
	 * @param packageReader the source.
	 */
	public PptxParser(OoxmlPackage packageReader) {
		// The package given here is the one used for relationship lookups, part names and image
		// reads during parsing.
		this.packageReader = packageReader;
		document = new Document();
		document.getHeader().setTemplateFormat(10);
		// elementStack holds the XmlElements of open collected tags, and tagStack holds one
		// StackVars per open tag. startElement and endElement push and pop both in step, except
		// for "v:" tags, which neither of them touches.
		elementStack = new XmlElement.XmlElementList();
		collecting = false;
		tagStack = new LinkedList();
		fontsByName = new HashMap();
		presentation = new Presentation();
		document.getHeader().setWidows(true);
		// Until the first p:sld root starts, the current section is the header's own section, so
		// content from masters or layouts lands there.
		section = document.getHeader().getSection();

		// The bottom DocPos is the position every slide section is linked into: p:sld calls
		// currentPos().body.addLinked. It stays on the stack for the life of the parser.
		DocPos pos = new DocPos(document.getHeader());
		posStack.add(pos);
		pos.body = document.getBody();

		// Rebuilds the shared static handler maps under the class lock, so a new parser replaces
		// the maps that every instance reads.
		initMaps();

		// An empty or missing property keeps the default of 96. A value that is not an integer
		// makes Integer.parseInt throw a NumberFormatException out of the constructor.
		String val = EvsavoReports.getProperty("default.image.dpi");
		if ((val != null) && (val.length() > 0))
			dpi = Integer.parseInt(val);
	}

	/**
	 * @return The document that we parsed.
	 */
	@Override
	public Document getDocument() {
		// Only complete after load has returned.
		return document;
	}

	/**
	 * @param proc The process report that is currently running.
	 */
	@Override
	public void setReport(ProcessReport proc) {
		// Stored for later parts; it has no effect on a slide whose root has already been handled.
		this.processReport = proc;
	}

	/**
	 * Call the parser.
	 *
	 * @param data The InputStream holding the PPTX file that we will process.
	 * @throws WordMLException on internal error.
	 * @throws IOException on file I/O error.
	 */
	@Override
	public void load(InputStream data) throws WordMLException, IOException {
		// A checked WordMLException thrown inside a handler arrives here wrapped in a
		// TinyException by the callbacks below, and is unwrapped again so the caller sees the
		// original.
		try {
			DebugTrace.trace();

			// A new package is built from the stream and drives this parser part by part. clear2
			// is reached only if conversion finishes without an exception.
			OoxmlPackage pkg = new OoxmlPackage(10, data);
			pkg.convertDocument(this);
			pkg.clear2();
		} catch (TinyException te) {
			if (te.getCause() instanceof WordMLException)
				throw (WordMLException) te.getCause();
			// Other parse failures are wrapped with the current tag path and the count of elements
			// started so far, which gives the location of the error.
			throw new WordMLException(te, 2, getPath(), getLine2());
		}
	}

	/**
	 * @return The path in the parsed file we are at now.
	 */
	@Override
	public String getPath() {
		// Joins the names of the open tags from outermost to innermost, each followed by a slash.
		// Inside a slide's shape tree, for example, it gives "p:sld/p:cSld/p:spTree/".
		StringBuilder path = new StringBuilder();

		ListIterator iter = tagStack.listIterator();
		while (iter.hasNext()) {
			StackVars tagVars = (StackVars) iter.next();
			path.append(tagVars.tagName).append('/');
		}
		return path.toString();
	}

	/**
	 * @return The number of elements started so far.
	 */
	@Override
	public int getLine2() {
		// The count includes every non-"v:" element started in every part so far. It is not a line
		// number.
		return elementDepth;
	}

	@Override
	public net.evsavo.document.Theme getTheme2() {
		DebugTrace.trace();

		// Returns the document header's theme, not the theme currently being read.
		return document.getHeader().getTheme();
	}

	/**
	 * Called when the parser starts parsing a Stream.
	 *
	 * @param xmlSource The object that is doing the parsing and is asking us to handle part of it.
	 */
	@Override
	public void startDocument(XmlSaxHandler xmlSource) {
		// Turning collecting off here means the first element of every part is sent to
		// handleRootElement.
		this.xmlSource = xmlSource;
		collecting = false;
	}

	/**
	 * Called when the parser ends parsing a Stream.
	 */
	@Override
	public void endDocument() {
	}

	@Override
	public void startElement(String ns, String name, String rawName, AttributeSet attrs) throws TinyException {
		try {
			// Tags are compared as "prefix:local" strings, such as "p:sld" or "a:solidFill",
			// throughout the handler maps.
			String tagName = qualifyName(ns, name);

			// "v:" elements are dropped whole: they are not counted, not pushed and not collected.
			// Their children are still processed one by one.
			if (tagName.startsWith("v:"))
				return;

			elementDepth++;

			// The parent's StackVars is read before the new tag is pushed. The handler map that
			// decides this element's fate is therefore the one on its direct parent.
			StackVars tagVar = tagStack.isEmpty() ? null : (StackVars) tagStack.getLast();
			tagStack.add(new StackVars(tagName));
			// Cleared for every new element, so characters only delivers text to an element whose
			// own start found a handler.
			currentHandler = null;
			OfficeMLAttributes attrsNew = new OfficeMLAttributes(attrs);

			// Outside collect mode the element can only be a part root. handleRootElement pushes
			// its XmlElement, attaches the handler map and turns collecting on.
			if (!collecting) {
				handleRootElement(tagName, attrsNew);

				return;
			}

			// we got here, so we are collecting it.
			XmlElement newElement = new XmlElement(tagName);
			newElement.addAttributes(attrsNew);

			// Read before the push, so curElement is the parent XmlElement that a plain child is
			// attached to.
			XmlElement curElement = (XmlElement) elementStack.getLast();
			elementStack.add(newElement);

			// This happens only when collect mode is on with no open tag.
			if (tagVar == null) {
				return;
			}
			// With a map present, a listed tag goes to its handler and is not attached to the
			// parent here, so the handler decides where it goes. An unlisted tag is added as a
			// plain child. With a null map on the parent, every child is attached.
			if (tagVar.handlers != null) {
				currentHandler = (ElementHandler) tagVar.handlers.get(tagName);
				if (currentHandler == null) { // no child handler, so the default
					// is to collect the children of this element
					curElement.addChild(newElement);
				} else {
					// currentTag is remembered so that the text callbacks tell the handler which
					// tag the text belongs to.
					currentTag = tagName;
					currentHandler.startElement(this, tagName, attrsNew);
				}
			} else { // this element is in full collect mode so just add
				// child.
				curElement.addChild(newElement);
			}
		} catch (WordMLException wmle) {
			// The SAX-style interface only allows TinyException, so the WordMLException is carried
			// as its cause. load unwraps it.
			throw new TinyException(wmle);
		}
	}

	@Override
	public void endElement(String ns, String name, String rawName) throws TinyException {
		try {
			String tagName = qualifyName(ns, name);

			// Tags with the "v:" prefix were never pushed by startElement, so nothing is popped.
			if (tagName.startsWith("v:"))
				return;

			// Popped before any end handler runs, so the end handlers called below already see
			// the parent as the last element.
			elementStack.remove(elementStack.size() - 1);

			// Clearing the theme when its root closes lets addImage pick the right relationship
			// source for later parts.
			if (tagName.equals("a:theme"))
				currentTheme = null;

			// The iterator starts just before the closing tag's own StackVars, so previous()
			// returns the parent first. It walks outward until it reaches the nearest tag that has
			// a handler map, calls that map's handler for this tag if one exists, and then stops
			// whether or not one was found.
			ListIterator iter = tagStack.listIterator(tagStack.size() - 1);
			while (iter.hasPrevious()) {
				StackVars tagVar = (StackVars) iter.previous();
				if (tagVar.handlers != null) {
					ElementHandler tagHandler = (ElementHandler) tagVar.handlers.get(tagName);
					if (tagHandler != null)
						tagHandler.endElement(this, tagName);
					break;
				}
			}
			// Popped only after the end handler has run, so handlers can still read the path,
			// including the closing tag, through getPath.
			tagStack.remove(tagStack.size() - 1);

			// Any text after this end tag, even inside the handled parent, is no longer sent to a
			// handler.
			currentHandler = null;
		} catch (WordMLException wmle) {
			throw new TinyException(wmle);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws TinyException {
		try {
			// Only the slice from start for length characters is turned into a String. A handler
			// may receive one element's text in several calls if the caller splits it.
			if (currentHandler != null) {
				String text = new String(ch, start, length);
				currentHandler.handleAttribute(this, currentTag, text);
			}
		} catch (WordMLException te) {
			throw new TinyException(te);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String namespace) throws TinyException {
		// don't need to do anything
	}

	@Override
	public void endPrefixMapping(String prefix) throws TinyException {
		// don't need to do anything
	}

	/**
	 * Maps that list the same tags still get their own handler instances.
	 */
	private void initMaps() {
		synchronized (PptxParser.class) {
			// Installed on p:presentation. Only the slide size and the default text style get
			// handlers, and the rest of the part is collected whole.
			rootHandlers = new HashMap();
			rootHandlers.put("p:sldSz", new SldSzHandler());
			rootHandlers.put("p:defaultTextStyle", new DefaultTextStyleHandler());

			coreHandlers = new HashMap();
			coreHandlers.put("dc:creator", new CreatorHandler());
			coreHandlers.put("dc:description", new DescriptionHandler());
			coreHandlers.put("dc:keywords", new KeywordsHandler());
			coreHandlers.put("dc:subject", new SubjectHandler());
			coreHandlers.put("dc:title", new TitleHandler());

			presPropsHandlers = new HashMap();
			presPropsHandlers.put("p:clrMru", new ClrMruHandler());

			srgbHandlers = new HashMap();
			srgbHandlers.put("a:srgbClr", new SrgbClrHandler());

			// Installed on p:sldMaster roots. Layouts get layoutHandlers and slides get
			// slideHandlers; only slides use the slide-specific timing and transition handlers.
			presentationHandlers = new HashMap();
			presentationHandlers.put("p:cSld", new CSldHandler());
			presentationHandlers.put("p:txStyles", new TxStylesHandler());
			presentationHandlers.put("p:clrMap", new ClrMapHandler());
			presentationHandlers.put("p:hf", new HfHandler());
			presentationHandlers.put("p:sldLayoutIdLst", new SldLayoutIdLstHandler());
			presentationHandlers.put("p:timing", new TimingHandler());
			presentationHandlers.put("p:transition", new TransitionHandler());

			layoutHandlers = new HashMap();
			layoutHandlers.put("p:cSld", new CSldHandler());
			layoutHandlers.put("p:clrMapOvr", new ClrMapOvrHandler());
			layoutHandlers.put("p:timing", new TimingHandler());
			layoutHandlers.put("p:hf", new HfHandler());

			slideHandlers = new HashMap();
			slideHandlers.put("p:cSld", new CSldHandler());
			slideHandlers.put("p:clrMapOvr", new ClrMapOvrHandler());
			slideHandlers.put("p:timing", new SlideTimingHandler());
			slideHandlers.put("p:transition", new SlideTransitionHandler());

			clrMapHandlers = new HashMap();
			clrMapHandlers.put("a:masterClrMapping", new MasterClrMappingHandler());
			clrMapHandlers.put("a:overrideClrMapping", new OverrideClrMappingHandler());

			// cSld-level children: background, extension list and shape tree.
			bgHandlers = new HashMap();
			bgHandlers.put("p:bg", new BackgroundElementHandler());
			bgHandlers.put("p:extLst", new ExtLstHandler());
			bgHandlers.put("p:spTree", new SpTreeHandler());

			bgRefHandlers = new HashMap();
			bgRefHandlers.put("p:bgRef", new BgRefHandler());
			bgRefHandlers.put("p:bgPr", new BgPrHandler());

			colorHandlers = new HashMap();
			colorHandlers.put("a:sysClr", new SysClrHandler());
			colorHandlers.put("a:srgbClr", new SrgbClrHandler());
			colorHandlers.put("a:schemeClr", new SchemeClrHandler());

			fillHandlers = new HashMap();
			fillHandlers.put("a:solidFill", new SolidFillHandler());
			fillHandlers.put("a:gradFill", new GradFillHandler());
			fillHandlers.put("a:blipFill", new BlipFillHandler());
			fillHandlers.put("a:noFill", new NoFillHandler());
			fillHandlers.put("a:pattFill", new PattFillHandler());
			fillHandlers.put("a:effectLst", new EffectLstHandler());

			// Holds the same seven tags as shapeTreeChildren below.
			shapeTreeHandlers = new HashMap();
			shapeTreeHandlers.put("p:sp", new SpHandler());
			shapeTreeHandlers.put("p:nvGrpSpPr", new NvGrpSpPrHandler());
			shapeTreeHandlers.put("p:grpSpPr", new GrpSpPrHandler());
			shapeTreeHandlers.put("p:pic", new PicHandler());
			shapeTreeHandlers.put("p:graphicFrame", new GraphicFrameHandler());
			shapeTreeHandlers.put("p:grpSp", new GrpSpHandler());
			shapeTreeHandlers.put("p:cxnSp", new CxnSpHandler());

			styleRefHandlers = new HashMap();
			styleRefHandlers.put("a:effectRef", new EffectRefHandler());
			styleRefHandlers.put("a:fillRef", new FillRefHandler());
			styleRefHandlers.put("a:fontRef", new FontRefHandler());
			styleRefHandlers.put("a:lnRef", new LnRefHandler());

			colorHandlers2 = new HashMap();
			colorHandlers2.put("a:schemeClr", new SchemeClrHandler());
			colorHandlers2.put("a:scrgbClr", new ScrgbClrHandler());
			colorHandlers2.put("a:sysClr", new SysClrHandler());
			colorHandlers2.put("a:srgbClr", new SrgbClrHandler());
			colorHandlers2.put("a:prstClr", new PrstClrHandler());
			colorHandlers2.put("a:hslClr", new HslClrHandler());

			tblStyleHandlers = new HashMap();
			tblStyleHandlers.put("a:tblStyle", new TblStyleHandler());

			// One entry per table style region. Each region's handler fills its own part of the
			// table style being read.
			tableStylePartHandlers = new HashMap();
			tableStylePartHandlers.put("a:wholeTbl", new WholeTblHandler());
			tableStylePartHandlers.put("a:band1H", new Band1HHandler());
			tableStylePartHandlers.put("a:band2H", new Band2HHandler());
			tableStylePartHandlers.put("a:band1V", new Band1VHandler());
			tableStylePartHandlers.put("a:band2V", new Band2VHandler());
			tableStylePartHandlers.put("a:lastCol", new LastColHandler());
			tableStylePartHandlers.put("a:firstCol", new FirstColHandler());
			tableStylePartHandlers.put("a:lastRow", new LastRowHandler());
			tableStylePartHandlers.put("a:firstRow", new FirstRowHandler());

			// tcStyleHandlers, tcStyleHandlers2 and tcTxStyleHandlers hold the same two tags with
			// the same handler classes.
			tcStyleHandlers = new HashMap();
			tcStyleHandlers.put("a:tcStyle", new TcStyleHandler());
			tcStyleHandlers.put("a:tcTxStyle", new TcTxStyleHandler());

			tcStyleHandlers2 = new HashMap();
			tcStyleHandlers2.put("a:tcStyle", new TcStyleHandler());
			tcStyleHandlers2.put("a:tcTxStyle", new TcTxStyleHandler());

			tcTxStyleHandlers = new HashMap();
			tcTxStyleHandlers.put("a:tcTxStyle", new TcTxStyleHandler());
			tcTxStyleHandlers.put("a:tcStyle", new TcStyleHandler());

			tcFillHandlers = new HashMap();
			tcFillHandlers.put("a:fill", new FillHandler());
			tcFillHandlers.put("a:tcBdr", new TcBdrHandler());

			tcBorderHandlers = new HashMap();
			tcBorderHandlers.put("a:left", new LeftBorderHandler());
			tcBorderHandlers.put("a:right", new RightBorderHandler());
			tcBorderHandlers.put("a:top", new TopBorderHandler());
			tcBorderHandlers.put("a:bottom", new BottomBorderHandler());
			tcBorderHandlers.put("a:insideH", new InsideHHandler());
			tcBorderHandlers.put("a:insideV", new InsideVHandler());

			fontRefHandlers = new HashMap();
			fontRefHandlers.put("a:fontRef", new FontRefHandler());
			fontRefHandlers.put("a:schemeClr", new SchemeClrHandler());
			fontRefHandlers.put("a:srgbClr", new SrgbClrHandler());
			fontRefHandlers.put("a:sysClr", new SysClrHandler());

			fillOnlyHandlers = new HashMap();
			fillOnlyHandlers.put("a:solidFill", new SolidFillHandler());
			fillOnlyHandlers.put("a:noFill", new NoFillHandler());

			lnHandlers = new HashMap();
			lnHandlers.put("a:ln", new TcLnHandler());

			graphicFrameHandlers = new HashMap();
			graphicFrameHandlers.put("p:nvGraphicFramePr", new NvGraphicFramePrHandler());
			graphicFrameHandlers.put("p:xfrm", new GraphicFrameXfrmHandler());
			graphicFrameHandlers.put("a:graphic", new GraphicHandler());

			nvPropsHandlers = new HashMap();
			nvPropsHandlers.put("p:cNvPr", new CNvPrHandler());
			nvPropsHandlers.put("p:cNvGraphicFramePr", new CNvGraphicFramePrHandler());
			nvPropsHandlers.put("p:nvPr", new NvPrHandler());

			lockHandlers = new HashMap();
			lockHandlers.put("a:graphicFrameLocks", new GraphicFrameLocksHandler());

			graphicDataHandlers = new HashMap();
			graphicDataHandlers.put("a:graphicData", new GraphicDataHandler());

			tblDataHandlers = new HashMap();
			tblDataHandlers.put("a:tbl", new TblHandler());
			tblDataHandlers.put("c:chart", new ChartHandler());

			tblHandlers = new HashMap();
			tblHandlers.put("a:tblPr", new TblPrHandler());
			tblHandlers.put("a:tblGrid", new TblGridHandler());
			tblHandlers.put("a:tr", new TrHandler());

			tableStyleIdHandlers = new HashMap();
			tableStyleIdHandlers.put("a:tableStyleId", new TableStyleIdHandler());

			gridColHandlers = new HashMap();
			gridColHandlers.put("a:gridCol", new GridColHandler());

			tcHandlers = new HashMap();
			tcHandlers.put("a:tc", new TcHandler());

			txBodyHandlers = new HashMap();
			txBodyHandlers.put("a:txBody", new CellTxBodyHandler());
			txBodyHandlers.put("a:tcPr", new TcPrHandler());

			paraHandlers = new HashMap();
			paraHandlers.put("a:p", new CellParaHandler());

			runHandlers = new HashMap();
			runHandlers.put("a:pPr", new PPrHandler());
			runHandlers.put("a:r", new CellRunHandler());
			runHandlers.put("a:endParaRPr", new EndParaRPrHandler());

			rPrHandlers = new HashMap();
			rPrHandlers.put("a:rPr", new CellRPrHandler());
			rPrHandlers.put("a:t", new CellTextHandler());

			// All six cell edge tags share one handler class. The handler receives the tag name,
			// which is how it can tell the edges apart.
			lnBorderHandlers = new HashMap();
			lnBorderHandlers.put("a:lnL", new CellBorderLineHandler());
			lnBorderHandlers.put("a:lnR", new CellBorderLineHandler());
			lnBorderHandlers.put("a:lnT", new CellBorderLineHandler());
			lnBorderHandlers.put("a:lnB", new CellBorderLineHandler());
			lnBorderHandlers.put("a:lnTlToBr", new CellBorderLineHandler());
			lnBorderHandlers.put("a:lnBlToTr", new CellBorderLineHandler());
			lnBorderHandlers.put("a:solidFill", new SolidFillHandler());
			lnBorderHandlers.put("a:noFill", new NoFillHandler());

			lnPropHandlers = new HashMap();
			lnPropHandlers.put("a:bevel", new BevelHandler());
			lnPropHandlers.put("a:custDash", new CustDashHandler());
			lnPropHandlers.put("a:gradFill", new GradFillHandler());
			lnPropHandlers.put("a:headEnd", new HeadEndHandler());
			lnPropHandlers.put("a:miter", new MiterHandler());
			lnPropHandlers.put("a:noFill", new NoFillHandler());
			lnPropHandlers.put("a:pattFill", new PattFillHandler());
			lnPropHandlers.put("a:prstDash", new PrstDashHandler());
			lnPropHandlers.put("a:round", new RoundHandler());
			lnPropHandlers.put("a:solidFill", new SolidFillHandler());
			lnPropHandlers.put("a:tailEnd", new TailEndHandler());

			picProps = new HashMap();
			picProps.put("p:nvPicPr", new NvPicPrHandler());
			picProps.put("p:blipFill", new BlipFillHandler());
			picProps.put("p:spPr", new PicSpPrHandler());

			picNvProps = new HashMap();
			picNvProps.put("p:cNvPr", new PicCNvPrHandler());
			picNvProps.put("p:cNvPicPr", new CNvPicPrHandler());
			picNvProps.put("p:nvPr", new NvPrHandler());

			picLocksProps = new HashMap();
			picLocksProps.put("a:picLocks", new PicLocksHandler());

			blipFillProps = new HashMap();
			blipFillProps.put("a:blip", new BlipHandler());
			blipFillProps.put("a:stretch", new StretchHandler());
			blipFillProps.put("a:srcRect", new SrcRectHandler());
			blipFillProps.put("a:tile", new TileHandler());

			duotoneProps = new HashMap();
			duotoneProps.put("a:duotone", new DuotoneHandler());

			schemeColorProps = new HashMap();
			schemeColorProps.put("a:schemeClr", new SchemeClrHandler());

			fillRectProps = new HashMap();
			fillRectProps.put("a:fillRect", new FillRectHandler());

			groupNvProps = new HashMap();
			groupNvProps.put("p:cNvPr", new CNvPrHandler());
			groupNvProps.put("p:cNvGrpSpPr", new CNvGrpSpPrHandler());
			groupNvProps.put("p:nvPr", new NvPrHandler());

			spLocksProps = new HashMap();
			spLocksProps.put("a:spLocks", new SpLocksHandler());

			// Deliberately empty: see the field comment.
			emptyProps = new HashMap();

			placeholderProps = new HashMap();
			placeholderProps.put("p:ph", new PhHandler());

			// Same tags and handler classes as shapeTreeHandlers.
			shapeTreeChildren = new HashMap();
			shapeTreeChildren.put("p:cxnSp", new CxnSpHandler());
			shapeTreeChildren.put("p:graphicFrame", new GraphicFrameHandler());
			shapeTreeChildren.put("p:grpSp", new GrpSpHandler());
			shapeTreeChildren.put("p:grpSpPr", new GrpSpPrHandler());
			shapeTreeChildren.put("p:nvGrpSpPr", new NvGrpSpPrHandler());
			shapeTreeChildren.put("p:pic", new PicHandler());
			shapeTreeChildren.put("p:sp", new SpHandler());

			connectorProps = new HashMap();
			connectorProps.put("p:nvCxnSpPr", new NvCxnSpPrHandler());
			connectorProps.put("p:spPr", new SpPrHandler());
			connectorProps.put("p:style", new StyleHandler());

			connectorNvProps = new HashMap();
			connectorNvProps.put("p:cNvPr", new CNvPrHandler());
			connectorNvProps.put("p:cNvCxnSpPr", new CNvCxnSpPrHandler());
			connectorNvProps.put("p:nvPr", new NvPrHandler());

			connectorLocksProps = new HashMap();
			connectorLocksProps.put("a:spLocks", new SpLocksHandler());

			xfrmProps = new HashMap();
			xfrmProps.put("a:xfrm", new XfrmHandler());

			shapeProps = new HashMap();
			shapeProps.put("p:txBody", new TxBodyHandler());
			shapeProps.put("p:nvSpPr", new NvSpPrHandler());
			shapeProps.put("p:spPr", new SpPrHandler());
			shapeProps.put("p:style", new StyleHandler());

			spNvProps = new HashMap();
			spNvProps.put("p:cNvPr", new CNvPrHandler());
			spNvProps.put("p:cNvSpPr", new CNvSpPrHandler());
			spNvProps.put("p:nvPr", new NvPrHandler());

			spPrChildren = new HashMap();
			spPrChildren.put("a:xfrm", new XfrmHandler());
			spPrChildren.put("a:ln", new LnHandler());
			spPrChildren.put("a:prstGeom", new PrstGeomHandler());
			spPrChildren.put("a:custGeom", new CustGeomHandler());
			spPrChildren.put("a:noFill", new NoFillHandler());
			spPrChildren.put("a:effectLst", new EffectLstHandler());
			spPrChildren.put("a:gradFill", new GradFillHandler());
			spPrChildren.put("a:solidFill", new SolidFillHandler());
			spPrChildren.put("a:blipFill", new BlipFillHandler());
			spPrChildren.put("a:scene3d", new Scene3dHandler());
			spPrChildren.put("a:sp3d", new Sp3dHandler());

			avListProps = new HashMap();
			avListProps.put("a:avLst", new AvLstHandler());

			geometryProps = new HashMap();
			geometryProps.put("a:avLst", new AvLstHandler());
			geometryProps.put("a:ahLst", new AhLstHandler());
			geometryProps.put("a:cxnLst", new CxnLstHandler());
			geometryProps.put("a:gdLst", new GdLstHandler());
			geometryProps.put("a:pathLst", new PathLstHandler());
			geometryProps.put("a:rect", new RectHandler());

			ahListProps = new HashMap();
			ahListProps.put("a:ahPolar", new AhPolarHandler());
			ahListProps.put("a:ahXY", new AhXYHandler());

			posProps = new HashMap();
			posProps.put("a:pos", new PosHandler());

			posProps2 = new HashMap();
			posProps2.put("a:pos", new PosHandler());

			gdProps = new HashMap();
			gdProps.put("a:gd", new GdHandler());

			gdProps2 = new HashMap();
			gdProps2.put("a:gd", new GdHandler());

			cxnProps = new HashMap();
			cxnProps.put("a:cxn", new CxnHandler());

			posProps3 = new HashMap();
			posProps3.put("a:pos", new PosHandler());

			pathProps = new HashMap();
			pathProps.put("a:path", new PathHandler());

			pathChildProps = new HashMap();
			pathChildProps.put("a:fillToRect", new FillToRectHandler());
			pathChildProps.put("a:arcTo", new ArcToHandler());
			pathChildProps.put("a:close", new CloseHandler());
			pathChildProps.put("a:cubicBezTo", new CubicBezToHandler());
			pathChildProps.put("a:lnTo", new LnToHandler());
			pathChildProps.put("a:moveTo", new MoveToHandler());
			pathChildProps.put("a:quadBezTo", new QuadBezToHandler());

			pointProps = new HashMap();
			pointProps.put("a:pt", new PtHandler());

			lineStyleHandlers = new HashMap();
			lineStyleHandlers.put("a:solidFill", new SolidFillHandler());
			lineStyleHandlers.put("a:noFill", new LineNoFillHandler());
			lineStyleHandlers.put("a:miter", new LineMiterHandler());
			lineStyleHandlers.put("a:headEnd", new LineHeadEndHandler());
			lineStyleHandlers.put("a:tailEnd", new LineTailEndHandler());
			lineStyleHandlers.put("a:prstDash", new PrstDashHandler());
			lineStyleHandlers.put("a:gradFill", new GradFillHandler());
			lineStyleHandlers.put("a:round", new RoundHandler());

			colorChoiceProps = new HashMap();
			colorChoiceProps.put("a:schemeClr", new SchemeClrHandler());
			colorChoiceProps.put("a:srgbClr", new SrgbClrHandler());

			xfrmChildProps = new HashMap();
			xfrmChildProps.put("a:off", new OffHandler());
			xfrmChildProps.put("a:ext", new ExtHandler());
			xfrmChildProps.put("a:chOff", new ChOffHandler());
			xfrmChildProps.put("a:chExt", new ChExtHandler());

			textBodyProps = new HashMap();
			textBodyProps.put("a:p", new ParagraphHandler());
			textBodyProps.put("a:bodyPr", new BodyPrHandler());
			textBodyProps.put("a:lstStyle", new LstStyleHandler());

			bodyPrProps = new HashMap();
			bodyPrProps.put("a:normAutofit", new NormAutofitHandler());
			bodyPrProps.put("a:scene3d", new Scene3dHandler());
			bodyPrProps.put("a:sp3d", new Sp3dHandler());
			bodyPrProps.put("a:prstTxWarp", new PrstTxWarpHandler());
			bodyPrProps.put("a:spAutoFit", new SpAutoFitHandler());

			masterStyleProps = new HashMap();
			masterStyleProps.put("p:titleStyle", new TitleStyleHandler());
			masterStyleProps.put("p:bodyStyle", new BodyStyleHandler());
			masterStyleProps.put("p:otherStyle", new OtherStyleHandler());

			// lvlStylesA, B and C are identical: nine level tags plus an extension list. D swaps
			// the extension list for a:defPPr, and E has both.
			lvlStylesA = new HashMap();
			lvlStylesA.put("a:lvl1pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl2pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl3pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl4pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl5pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl6pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl7pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl8pPr", new LvlPPrHandler());
			lvlStylesA.put("a:lvl9pPr", new LvlPPrHandler());
			lvlStylesA.put("a:extLst", new StyleExtLstHandler());

			lvlStylesB = new HashMap();
			lvlStylesB.put("a:lvl1pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl2pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl3pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl4pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl5pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl6pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl7pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl8pPr", new LvlPPrHandler());
			lvlStylesB.put("a:lvl9pPr", new LvlPPrHandler());
			lvlStylesB.put("a:extLst", new StyleExtLstHandler());

			lvlStylesC = new HashMap();
			lvlStylesC.put("a:lvl1pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl2pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl3pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl4pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl5pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl6pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl7pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl8pPr", new LvlPPrHandler());
			lvlStylesC.put("a:lvl9pPr", new LvlPPrHandler());
			lvlStylesC.put("a:extLst", new StyleExtLstHandler());

			lvlStylesD = new HashMap();
			lvlStylesD.put("a:lvl1pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl2pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl3pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl4pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl5pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl6pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl7pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl8pPr", new LvlPPrHandler());
			lvlStylesD.put("a:lvl9pPr", new LvlPPrHandler());
			lvlStylesD.put("a:defPPr", new DefPPrHandler());

			lvlStylesE = new HashMap();
			lvlStylesE.put("a:lvl1pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl2pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl3pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl4pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl5pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl6pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl7pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl8pPr", new LvlPPrHandler());
			lvlStylesE.put("a:lvl9pPr", new LvlPPrHandler());
			lvlStylesE.put("a:defPPr", new DefPPrHandler());
			lvlStylesE.put("a:extLst", new StyleExtLstHandler());

			defRPrProps = new HashMap();
			defRPrProps.put("a:defRPr", new DefRPrHandler());

			// Differs from bulletProps in using the level-specific LvlBuFontHandler and
			// LvlBuCharHandler for bullet fonts and characters, and in the set of tags it covers.
			paraPropsA = new HashMap();
			paraPropsA.put("a:buNone", new BuNoneHandler());
			paraPropsA.put("a:defRPr", new ParaDefRPrHandler());
			paraPropsA.put("a:spcBef", new SpcBefHandler());
			paraPropsA.put("a:spcAft", new SpcAftHandler());
			paraPropsA.put("a:buFont", new LvlBuFontHandler());
			paraPropsA.put("a:buChar", new LvlBuCharHandler());
			paraPropsA.put("a:buClr", new BuClrHandler());
			paraPropsA.put("a:buSzPct", new BuSzPctHandler());
			paraPropsA.put("a:buFontTx", new BuFontTxHandler());

			runPropsA = new HashMap();
			runPropsA.put("a:solidFill", new SolidFillHandler());
			runPropsA.put("a:latin", new LatinHandler());
			runPropsA.put("a:ea", new EaHandler());
			runPropsA.put("a:cs", new CsHandler());
			runPropsA.put("a:ln", new StyleLnHandler());
			runPropsA.put("a:effectLst", new EffectLstHandler());

			spacingProps = new HashMap();
			spacingProps.put("a:spcPct", new SpcPctHandler());
			spacingProps.put("a:spcPts", new SpcPtsHandler());

			paraRunProps = new HashMap();
			paraRunProps.put("a:r", new RunHandler());
			paraRunProps.put("a:endParaRPr", new EndParaRPrHandler());
			paraRunProps.put("a:pPr", new PPrHandler());
			paraRunProps.put("a:fld", new FldHandler());
			paraRunProps.put("a:br", new BrHandler());

			bulletProps = new HashMap();
			bulletProps.put("a:buFont", new BuFontHandler());
			bulletProps.put("a:buAutoNum", new BuAutoNumHandler());
			bulletProps.put("a:buChar", new BuCharHandler());
			bulletProps.put("a:lnSpc", new LnSpcHandler());
			bulletProps.put("a:spcBef", new SpcBefHandler());
			bulletProps.put("a:spcAft", new SpcAftHandler());
			bulletProps.put("a:buClrTx", new BuClrTxHandler());
			bulletProps.put("a:buSzTx", new BuSzTxHandler());
			bulletProps.put("a:buFontTx", new BuFontTxHandler());
			bulletProps.put("a:buNone", new BuNoneHandler());
			bulletProps.put("a:tabLst", new TabLstHandler());
			bulletProps.put("a:defRPr", new ParaDefRPrHandler());

			// Maps such as schemeClrProps, tabProps and rPrProps have a single entry. Only the tag
			// they are installed on gets a handler for that one child.
			rPrProps = new HashMap();
			rPrProps.put("a:rPr", new RPrHandler());

			schemeClrProps = new HashMap();
			schemeClrProps.put("a:schemeClr", new SchemeClrHandler());

			tabProps = new HashMap();
			tabProps.put("a:tab", new TabHandler());

			// runTextPropsB adds a:pPr to the two tags of runTextProps.
			runTextProps = new HashMap();
			runTextProps.put("a:t", new TextHandler());
			runTextProps.put("a:rPr", new RPrHandler());

			runTextPropsB = new HashMap();
			runTextPropsB.put("a:t", new TextHandler());
			runTextPropsB.put("a:rPr", new RPrHandler());
			runTextPropsB.put("a:pPr", new PPrHandler());

			// Only this variant handles a:hlinkClick. runFillPropsB is otherwise the same set.
			runFillProps = new HashMap();
			runFillProps.put("a:latin", new LatinHandler());
			runFillProps.put("a:cs", new CsHandler());
			runFillProps.put("a:solidFill", new SolidFillHandler());
			runFillProps.put("a:ln", new LnHandler());
			runFillProps.put("a:noFill", new NoFillHandler());
			runFillProps.put("a:effectLst", new EffectLstHandler());
			runFillProps.put("a:hlinkClick", new HlinkClickHandler());

			runFillPropsB = new HashMap();
			runFillPropsB.put("a:latin", new LatinHandler());
			runFillPropsB.put("a:cs", new CsHandler());
			runFillPropsB.put("a:solidFill", new SolidFillHandler());
			runFillPropsB.put("a:ln", new LnHandler());
			runFillPropsB.put("a:noFill", new NoFillHandler());
			runFillPropsB.put("a:effectLst", new EffectLstHandler());

			themeHandlers = new HashMap();
			themeHandlers.put("a:themeElements", new ThemeElementsHandler());
			themeHandlers.put("a:extraClrSchemeLst", new ExtraClrSchemeLstHandler());
			themeHandlers.put("a:objectDefaults", new ObjectDefaultsHandler());

			extraClrSchemeProps = new HashMap();
			extraClrSchemeProps.put("a:extraClrScheme", new ExtraClrSchemeHandler());

			themeElementsProps = new HashMap();
			themeElementsProps.put("a:fontScheme", new FontSchemeHandler());
			themeElementsProps.put("a:clrScheme", new ClrSchemeHandler());
			themeElementsProps.put("a:fmtScheme", new FmtSchemeHandler());

			// Twelve scheme slots, each with its own handler class.
			clrSchemeProps = new HashMap();
			clrSchemeProps.put("a:accent1", new Accent1Handler());
			clrSchemeProps.put("a:accent2", new Accent2Handler());
			clrSchemeProps.put("a:accent3", new Accent3Handler());
			clrSchemeProps.put("a:accent4", new Accent4Handler());
			clrSchemeProps.put("a:accent5", new Accent5Handler());
			clrSchemeProps.put("a:accent6", new Accent6Handler());
			clrSchemeProps.put("a:hlink", new HlinkHandler());
			clrSchemeProps.put("a:folHlink", new FolHlinkHandler());
			clrSchemeProps.put("a:dk1", new Dk1Handler());
			clrSchemeProps.put("a:dk2", new Dk2Handler());
			clrSchemeProps.put("a:lt1", new Lt1Handler());
			clrSchemeProps.put("a:lt2", new Lt2Handler());

			srgbColorProps = new HashMap();
			srgbColorProps.put("a:srgbClr", new SrgbClrHandler());

			srgbColorProps2 = new HashMap();
			srgbColorProps2.put("a:srgbClr", new SrgbClrHandler());

			srgbColorProps3 = new HashMap();
			srgbColorProps3.put("a:srgbClr", new SrgbClrHandler());

			sysColorProps = new HashMap();
			sysColorProps.put("a:sysClr", new SysClrHandler());
			sysColorProps.put("a:srgbClr", new SrgbClrHandler());

			sysColorProps2 = new HashMap();
			sysColorProps2.put("a:sysClr", new SysClrHandler());
			sysColorProps2.put("a:srgbClr", new SrgbClrHandler());

			sysColorProps3 = new HashMap();
			sysColorProps3.put("a:sysClr", new SysClrHandler());
			sysColorProps3.put("a:srgbClr", new SrgbClrHandler());

			sysColorProps4 = new HashMap();
			sysColorProps4.put("a:sysClr", new SysClrHandler());
			sysColorProps4.put("a:srgbClr", new SrgbClrHandler());

			fontSchemeProps = new HashMap();
			fontSchemeProps.put("a:majorFont", new MajorFontHandler());
			fontSchemeProps.put("a:minorFont", new MinorFontHandler());

			majorFontProps = new HashMap();
			majorFontProps.put("a:latin", new MajorLatinHandler());
			majorFontProps.put("a:ea", new EaHandler());
			majorFontProps.put("a:cs", new CsHandler());
			majorFontProps.put("a:font", new FontHandler());

			minorFontProps = new HashMap();
			minorFontProps.put("a:latin", new MinorLatinHandler());
			minorFontProps.put("a:ea", new EaHandler());
			minorFontProps.put("a:cs", new CsHandler());
			minorFontProps.put("a:font", new FontHandler());

			fmtSchemeProps = new HashMap();
			fmtSchemeProps.put("a:effectStyleLst", new EffectStyleLstHandler());
			fmtSchemeProps.put("a:lnStyleLst", new LnStyleLstHandler());
			fmtSchemeProps.put("a:fillStyleLst", new FillStyleLstHandler());
			fmtSchemeProps.put("a:bgFillStyleLst", new BgFillStyleLstHandler());

			effectStyleProps = new HashMap();
			effectStyleProps.put("a:effectStyle", new EffectStyleHandler());

			effectStyleListProps = new HashMap();
			effectStyleListProps.put("a:effectLst", new EffectLstHandler());
			effectStyleListProps.put("a:scene3d", new Scene3dHandler());
			effectStyleListProps.put("a:sp3d", new Sp3dHandler());

			effectShadowProps = new HashMap();
			effectShadowProps.put("a:outerShdw", new OuterShdwHandler());
			effectShadowProps.put("a:fillOverlay", new FillOverlayHandler());

			gradProps = new HashMap();
			gradProps.put("a:gradFill", new GradFillHandler());

			colorProps = new HashMap();
			colorProps.put("a:srgbClr", new SrgbClrHandler());
			colorProps.put("a:schemeClr", new SchemeClrHandler());

			sceneProps = new HashMap();
			sceneProps.put("a:camera", new CameraHandler());
			sceneProps.put("a:lightRig", new LightRigHandler());

			avListProps2 = new HashMap();
			avListProps2.put("a:avLst", new AvLstHandler());

			rotProps = new HashMap();
			rotProps.put("a:rot", new RotHandler());

			rotProps2 = new HashMap();
			rotProps2.put("a:rot", new RotHandler());

			bevelProps = new HashMap();
			bevelProps.put("a:bevelT", new BevelTHandler());
			bevelProps.put("a:bevelB", new BevelBHandler());
			bevelProps.put("a:contourClr", new ContourClrHandler());
			bevelProps.put("a:extrusionClr", new ExtrusionClrHandler());

			colorProps2 = new HashMap();
			colorProps2.put("a:schemeClr", new SchemeClrHandler());
			colorProps2.put("a:srgbClr", new SrgbClrHandler());
			colorProps2.put("a:sysClr", new SysClrHandler());

			colorProps3 = new HashMap();
			colorProps3.put("a:schemeClr", new SchemeClrHandler());
			colorProps3.put("a:srgbClr", new SrgbClrHandler());
			colorProps3.put("a:sysClr", new SysClrHandler());

			fillListProps = new HashMap();
			fillListProps.put("a:solidFill", new SolidFillHandler());
			fillListProps.put("a:gradFill", new GradFillHandler());

			gradListProps = new HashMap();
			gradListProps.put("a:gsLst", new GsLstHandler());
			gradListProps.put("a:lin", new LinHandler());
			gradListProps.put("a:path", new PathHandler());
			gradListProps.put("a:tileRect", new TileRectHandler());

			gsProps = new HashMap();
			gsProps.put("a:gs", new GsHandler());

			colorProps4 = new HashMap();
			colorProps4.put("a:schemeClr", new SchemeClrHandler());
			colorProps4.put("a:scrgbClr", new ScrgbClrHandler());
			colorProps4.put("a:sysClr", new SysClrHandler());
			colorProps4.put("a:srgbClr", new SrgbClrHandler());
			colorProps4.put("a:prstClr", new PrstClrHandler());
			colorProps4.put("a:hslClr", new HslClrHandler());

			// Color transform children such as a:lumMod or a:tint, each with its own handler.
			colorModProps = new HashMap();
			colorModProps.put("a:alpha", new AlphaHandler());
			colorModProps.put("a:alphaMod", new AlphaModHandler());
			colorModProps.put("a:alphaOff", new AlphaOffHandler());
			colorModProps.put("a:blue", new BlueHandler());
			colorModProps.put("a:blueMod", new BlueModHandler());
			colorModProps.put("a:blueOff", new BlueOffHandler());
			colorModProps.put("a:comp", new CompHandler());
			colorModProps.put("a:gamma", new GammaHandler());
			colorModProps.put("a:gray", new GrayHandler());
			colorModProps.put("a:green", new GreenHandler());
			colorModProps.put("a:greenMod", new GreenModHandler());
			colorModProps.put("a:greenOff", new GreenOffHandler());
			colorModProps.put("a:hue", new HueHandler());
			colorModProps.put("a:hueMod", new HueModHandler());
			colorModProps.put("a:hueOff", new HueOffHandler());
			colorModProps.put("a:inv", new InvHandler());
			colorModProps.put("a:invGamma", new InvGammaHandler());
			colorModProps.put("a:lum", new LumHandler());
			colorModProps.put("a:lumMod", new LumModHandler());
			colorModProps.put("a:lumOff", new LumOffHandler());
			colorModProps.put("a:red", new RedHandler());
			colorModProps.put("a:redMod", new RedModHandler());
			colorModProps.put("a:redOff", new RedOffHandler());
			colorModProps.put("a:sat", new SatHandler());
			colorModProps.put("a:satMod", new SatModHandler());
			colorModProps.put("a:satOff", new SatOffHandler());
			colorModProps.put("a:shade", new ShadeHandler());
			colorModProps.put("a:tint", new TintHandler());

			// Group, no and pattern fills share OtherFillHandler. The other three fill kinds get
			// dedicated handlers.
			fillChoiceProps = new HashMap();
			fillChoiceProps.put("a:solidFill", new SolidFillHandler());
			fillChoiceProps.put("a:gradFill", new GradFillHandler());
			fillChoiceProps.put("a:blipFill", new BlipFillHandler());
			fillChoiceProps.put("a:grpFill", new OtherFillHandler());
			fillChoiceProps.put("a:noFill", new OtherFillHandler());
			fillChoiceProps.put("a:pattFill", new OtherFillHandler());

			lnProps = new HashMap();
			lnProps.put("a:ln", new StyleLnHandler());

			viewPrHandlers = new HashMap();
			viewPrHandlers.put("p:gridSpacing", new GridSpacingHandler());
			viewPrHandlers.put("p:normalViewPr", new NormalViewPrHandler());
			viewPrHandlers.put("p:slideViewPr", new SlideViewPrHandler());
			viewPrHandlers.put("p:notesTextViewPr", new NotesTextViewPrHandler());

			cSldViewHandlers = new HashMap();
			cSldViewHandlers.put("p:cSldViewPr", new CSldViewPrHandler());

			cViewProps = new HashMap();
			cViewProps.put("p:cViewPr", new CViewPrHandler());
			cViewProps.put("p:guideLst", new GuideLstHandler());

			viewOriginProps = new HashMap();
			viewOriginProps.put("p:origin", new OriginHandler());
			viewOriginProps.put("p:scale", new ScaleHandler());

			guideProps = new HashMap();
			guideProps.put("p:guide", new GuideHandler());

			scaleProps = new HashMap();
			scaleProps.put("a:sx", new SxHandler());
			scaleProps.put("a:sy", new SyHandler());

			restoredProps = new HashMap();
			restoredProps.put("p:restoredLeft", new RestoredLeftHandler());
			restoredProps.put("p:restoredTop", new RestoredTopHandler());

			cViewProps2 = new HashMap();
			cViewProps2.put("p:cViewPr", new NotesCViewPrHandler());

			cSldViewHandlers2 = new HashMap();
			cSldViewHandlers2.put("p:cSldViewPr", new CSldViewPrHandler());

			// Installed on p:tagLst roots.
			tagHandlers = new HashMap();
			tagHandlers.put("p:tag", new TagHandler());
		}
	}

	/**
	 * Called once per part, with the root tag already pushed on tagStack. The XmlElement is pushed
	 * here so that the collected children have a parent. Each branch turns on collect mode except
	 * the last, which throws for an unknown root.
	 */
	private void handleRootElement(String tagName, OfficeMLAttributes attrs) throws WordMLException {

		XmlElement e = new XmlElement(tagName);
		e.addAttributes(attrs);
		elementStack.add(e);
		// Any root other than p:presentation turns this off.
		inPresentation = false;

		// Core properties: the dc: handlers read the document metadata.
		if (tagName.equals("cp:coreProperties")) {
			collecting = true;
			setVarHandlers(coreHandlers);
		} else if (tagName.equals("a:theme")) {
			// The relationships part is derived from the theme part's path so that theme images
			// can be resolved by addImage.
			String path = packageReader.getCurrentPartName();
			String relFile = relsPathOf(path);
			collecting = true;

			// A missing name leaves the header theme name unchanged and gives the new Theme a null
			// name.
			String n = attrs == null ? null : attrs.getAttribute("name");
			if (n != null)
				document.getHeader().getTheme().setThemeName(n);

			// The new theme is given the header theme's override map.
			currentTheme = presentation.newTheme(document.getHeader().getTheme().getThemeOverrideMap());
			currentTheme.setRelationshipsPart(packageReader.loadRelationships(relFile));
			currentTheme.setThemeName(n);

			String n2 = fileNameOf(path);
			currentTheme.setFilename(n2);

			setVarHandlers(themeHandlers);
		} else if (tagName.equals("p:tagLst")) {
			setVarHandlers(tagHandlers);
			collecting = true;
		} else if (tagName.equals("p:presentation")) {
			// Installs the presentation on the header and replaces the theme color map and scheme
			// colors with empty maps, so resolveSchemeColor only sees colors read after this
			// point.
			collecting = true; // save the entire thing
			inPresentation = true;

			document.getHeader().setPresentation(presentation);

			themeColorMap = new HashMap();
			schemeColors = new HashMap();
			// The presentation gets the same map object, so images loaded later are visible
			// through pictCacheNames.
			presentation.pictCacheNames = imageIndexByPath;
			setVarHandlers(rootHandlers);
		} else if (tagName.equals("p:sldMaster")) {
			String relFile = relsPathOf(packageReader.getCurrentPartName());
			collecting = true;
			// Each master marks the header section landscape.
			document.getHeader().getSection().getLandscape().setValue(true);

			// currentSlide and currentMaster name the same new master, so code that tests the kind
			// of currentSlide sees a master.
			currentSlide = currentMaster = presentation.newMaster();
			String n = fileNameOf(packageReader.getCurrentPartName());
			currentSlide.setFilename(n);
			currentSlide.setRelationshipsPart(packageReader.loadRelationships(relFile));

			setVarHandlers(presentationHandlers);
		} else if (tagName.equals("p:sld")) {
			collecting = true; // save the entire thing
			// Reset per slide. sldFlag and sldIdx are used by code outside this file.
			sldPosCursor = -100;
			sldFlag = true;
			sldIdx = 0;

			String path = packageReader.getCurrentPartName();
			String relFile = relsPathOf(path);

			currentSlide = currentNormal = presentation.newTemplateSlide();
			// A missing show attribute, or any value other than "0", keeps the slide shown. Only
			// showMasterSp="0" hides the background graphics.
			currentNormal.setShow(!"0".equals(attrs.getAttribute("show")));
			currentNormal.setHideBackgroundGraphics("0".equals(attrs.getAttribute("showMasterSp")));
			String n = fileNameOf(path);
			currentSlide.setFilename(n);

			// each slide gets its own section
			ElementSection newSection = new ElementSection(document.getHeader().getSection(), false);
			newSection.getLandscape().setValue(true);

			XmlElement sld = presentation.getSldSz();
			int cx = Integer.parseInt(sld.getAttribute("cx").getValue());
			int cy = Integer.parseInt(sld.getAttribute("cy").getValue());
			newSection.getPaperWidth().setValue(emuToTwips(cx));
			newSection.getPaperHeight().setValue(emuToTwips(cy));

			// The first slide starts without a break, and every later slide passes 1 so it starts
			// a new page.
			if (slideCount > 0)
				newSection.setPageBreak(1);
			else
				newSection.setPageBreak(0);

			// The new section must be current before getLayoutFilename runs below, because the
			// layout filename is cached on the current section.
			section = newSection;
			section.getFilename().setValue(n);

			DocPos dp = currentPos();
			// Slide sections are linked into the body of the current position, which is the
			// document body unless a position has been pushed.
			dp.body.addLinked(section);

			// Must come before the layout lookup: findLayoutFile reads the slide's relationships.
			currentSlide.setRelationshipsPart(packageReader.loadRelationships(relFile));

			slideHasBg = false;
			// Incremented before applyBackground, so slideCount is 1 while the first slide is
			// handled and the header background is set only then.
			slideCount++;

			// Apply the layout and master attributes/images etc.
			SlideLayout layout = presentation.getLayout(getLayoutFilename(currentNormal));
			SlideMaster master = presentation.getMaster(layout.getMasterName());

			// A layout background wins. Without one, the master's background applies.
			if (layout.getNdBg() != null) {
				applyBackground(layout);
			} else {
				applyBackground(master);
			}

			// The master's Picture shapes are added first and the layout's second. Other shape
			// kinds are not copied onto the slide.
			if (!(processReport instanceof ProcessPptx)) {
				// add the master and layout pictures to the slide.
				ListIterator iter = master.getShapeTreeInstance().getShapes().listIterator();
				while (iter.hasNext()) {
					PptxObject shape = (PptxObject) iter.next();
					if (shape instanceof Picture) {
						currentSlide.getShapeTreeInstance().addShape(shape);
					}
				}
				iter = layout.getShapeTreeInstance().getShapes().listIterator();
				while (iter.hasNext()) {
					PptxObject shape = (PptxObject) iter.next();
					if (shape instanceof Picture) {
						currentSlide.getShapeTreeInstance().addShape(shape);
					}
				}
			}

			setVarHandlers(slideHandlers);
		} else if (tagName.equals("p:sldLayout")) {
			collecting = true;
			document.getHeader().getSection().getLandscape().setValue(true);

			currentSlide = currentLayout = presentation.newLayout();
			String path = packageReader.getCurrentPartName();
			String relFile = relsPathOf(path);

			String n = fileNameOf(path);
			currentSlide.setFilename(n);
			// Keeps the layout root element itself, with its attributes, as the layout's node.
			currentLayout.setNdSldLayout(e);

			// The master name is taken from the relationship with id rId1. For example,
			// "../slideMasters/slideMaster1.xml" is cut at the last "slideMaster" to
			// "slideMaster1.xml", which is the name later passed to getMaster. A target without
			// "slideMaster" is kept whole.
			Relationship r = packageReader.findRelationship("rId1");
			n = r.getTarget();
			int pos = n.lastIndexOf("slideMaster");
			if (pos != -1)
				n = n.substring(pos);
			currentLayout.setMasterName(n);

			currentSlide.setRelationshipsPart(packageReader.loadRelationships(relFile));
			setVarHandlers(layoutHandlers);
		} else if (tagName.equals("p:presentationPr")) {
			collecting = true;
			// presentationPr, tblStyleLst and viewPr each keep their collected root. Namespace
			// declarations for the a, r, p, mc, p14 and a14 prefixes are added, with mc:Ignorable
			// "p14 a14", so the kept root declares the prefixes its children use.
			presProps = e;
			presProps.addAttribute(PptxOutputBuilder.XMLNS_A);
			presProps.addAttribute(PptxOutputBuilder.XMLNS_R);
			presProps.addAttribute(PptxOutputBuilder.XMLNS_P);
			presProps.addAttribute(PptxOutputBuilder.XMLNS_MC);
			presProps.addAttribute(PptxOutputBuilder.XMLNS_P14);
			presProps.addAttribute(PptxOutputBuilder.XMLNS_A14);
			presProps.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));
			presentation.setPresProps(presProps);
			setVarHandlers(presPropsHandlers);
		} else if (tagName.equals("a:tblStyleLst")) {
			collecting = true;
			XmlElement styleList = e;
			styleList.addAttribute(PptxOutputBuilder.XMLNS_A);
			styleList.addAttribute(PptxOutputBuilder.XMLNS_R);
			styleList.addAttribute(PptxOutputBuilder.XMLNS_P);
			styleList.addAttribute(PptxOutputBuilder.XMLNS_MC);
			styleList.addAttribute(PptxOutputBuilder.XMLNS_P14);
			styleList.addAttribute(PptxOutputBuilder.XMLNS_A14);
			styleList.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));
			presentation.setTblStyleLst(styleList);
			setVarHandlers(tblStyleHandlers);
		} else if (tagName.equals("p:viewPr")) {
			collecting = true;
			XmlElement viewPr = e;
			viewPr.addAttribute(PptxOutputBuilder.XMLNS_A);
			viewPr.addAttribute(PptxOutputBuilder.XMLNS_R);
			viewPr.addAttribute(PptxOutputBuilder.XMLNS_P);
			viewPr.addAttribute(PptxOutputBuilder.XMLNS_MC);
			viewPr.addAttribute(PptxOutputBuilder.XMLNS_P14);
			viewPr.addAttribute(PptxOutputBuilder.XMLNS_A14);
			viewPr.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));
			presentation.setViewPr(viewPr);
			setVarHandlers(viewPrHandlers);
		} else {
			DebugTrace.trace();
			// Any other root tag is an error. load reports it with the current path.
			throw new WordMLException(2, tagName, 1);
		}
	}

	/**
	 * Only a solid fill with an explicit sRGB color sets the section background. A scheme color
	 * fill is ignored here. The first a:solidFill descendant is used, and within it the first
	 * a:srgbClr.
	 */
	private void applyBackground(SlideWithPH slide) {
		XmlElement ndSolid = slide.getNdBg().getFirstDescendent("a:solidFill");
		if (ndSolid != null) {
			XmlElement ndSrgb = ndSolid.getFirstDescendent("a:srgbClr");
			if (ndSrgb != null) {
				// "0x" is prefixed to the six-digit hex value, for example "FF0000" becomes
				// "0xFF0000" for RgbColor.
				RgbColor c = new RgbColor("0x" + ndSrgb.getAttribute("val").getValue());
				section.getBackground().getColorBackground().setValue(c);
				if (slideCount == 1)
					document.getHeader().getBackground().getColorBackground().setValue(c);
			}
		}

		// A background picture index is copied onto both the current slide and the current
		// section.
		if (slide.getBgPicInd() != null) {
			currentSlide.setBgPicInd(slide.getBgPicInd());
			section.getBackground().setPicInd(slide.getBgPicInd());
		}
	}

	void pushPos(DocPos dp) {
		// Pushes a copy, so changing fields on the new top does not change dp. The copy shares
		// para, body, table and the other object references with dp.
		posStack.add(new DocPos(dp));
	}

	void popPos() {
		posStack.removeLast();
	}

	DocPos currentPos() {
		// Throws if the stack is empty. The constructor's bottom entry keeps it non-empty as long
		// as pushes and pops stay balanced.
		return (DocPos) posStack.getLast();
	}

	void setVarHandlers(Map handlers) {
		// Always targets the most recently pushed tag, so it must be called while that tag's start
		// is being handled, before any child starts.
		StackVars tagVars = (StackVars) tagStack.get(tagStack.size() - 1);
		tagVars.handlers = handlers;
	}

	/**
	 * The first call with a non-empty list joins every string in order, stores the result in the
	 * header and sets the list to null. An empty list leaves the list in place and stores nothing.
	 */
	void flushAutoTag() {
		if (autoTagList == null)
			return;

		// put the data into the document
		if (autoTagList.size() > 0) {
			StringBuilder atd = new StringBuilder();
			Iterator iter = autoTagList.iterator();
			while (iter.hasNext())
				atd.append((String) iter.next());
			autoTagList = null;
			document.getHeader().setAutoTagData(atd.toString());
		}
	}

	/**
	 * Reads the buAutoNum type from the paragraph, then for placeholders from its layout and
	 * master chain, and maps it to a numbering style code. For example "romanUcPeriod" gives 8 and
	 * "arabicParenR" gives 2. The paren and period variants of a family all share one code.
	 */
	public int autoNumType() {
		String numType = null;
		XmlAttribute attr = paragraphElem.getFirstDescendentAttribute("a:buAutoNum", "type");
		// placeholders inherit the numbering type from their layout or master.
		if ((attr == null) && (currentShape instanceof ShapeNonTable) && currentShape.isPlaceholder()) {
			String pphPath = PptxUtil.getLevelPprTag(paragraphElem);
			attr = findFormattingAttribute("a:buAutoNum", "type", (ShapeNonTable) currentShape,
					pphPath, true);
		}
		// No type anywhere returns -1, which callers treat as a bullet character instead of
		// numbering.
		if (attr != null)
			numType = attr.getValue();
		if (numType == null)
			return -1;

		if ("alphaLcParenBoth".equals(numType))
			return 4;
		if ("alphaLcParenR".equals(numType))
			return 4;
		if ("alphaLcPeriod".equals(numType))
			return 4;
		if ("alphaUcParenBoth".equals(numType))
			return 7;
		if ("alphaUcParenR".equals(numType))
			return 7;
		if ("alphaUcPeriod".equals(numType))
			return 7;
		if ("arabicParenBoth".equals(numType))
			return 2;
		if ("arabicParenR".equals(numType))
			return 2;
		if ("arabicPeriod".equals(numType))
			return 2;
		if ("arabicPlain".equals(numType))
			return 2;
		if ("romanLcParenBoth".equals(numType))
			return 5;
		if ("romanLcParenR".equals(numType))
			return 5;
		if ("romanLcPeriod".equals(numType))
			return 5;
		if ("romanUcParenBoth".equals(numType))
			return 8;
		if ("romanUcParenR".equals(numType))
			return 8;
		if ("romanUcPeriod".equals(numType))
			return 8;

		DebugTrace.trace();
		if (logger.isDebugEnabled())
			logger.debug("Unhandled list number type encountered.");

		// An unrecognised type is also -1, so the paragraph falls back to a bullet.
		return -1;
	}

	/**
	 * Uses the first relationship of the slideLayout type. Its target is cut at the last
	 * "slideLayout", so "../slideLayouts/slideLayout3.xml" becomes "slideLayout3.xml". A target
	 * without that substring falls back to "slideLayout1.xml".
	 */
	String findLayoutFile(SlideNormal slide) {
		String slideLayoutTargetRef = null;
		Iterator itRel = slide.getRelationshipsPart().iterator();
		while (itRel.hasNext()) {
			Relationship rel = (Relationship) itRel.next();
			if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")) {
				slideLayoutTargetRef = rel.getTarget();
				break;
			}
		}

		String layoutName;
		int position = slideLayoutTargetRef.lastIndexOf("slideLayout");
		if (position != -1) {
			layoutName = slideLayoutTargetRef.substring(position);
		} else {
			layoutName = "slideLayout1.xml";
		}

		return layoutName;
	}

	/**
	 * Applies the placeholder's inherited run defaults to the current run char. The master's
	 * defRPr for the placeholder type comes first and the layout placeholder's defRPr second, so a
	 * layout attribute overwrites the master's wherever both set it.
	 */
	public void applyPlaceholderFormat() {

		ShapeNonTable sp = (ShapeNonTable) currentShape;
		String pphPath = PptxUtil.getLevelPprTag(paragraphElem);

		SlideLayout layout = null;
		SlideMaster master;
		// The master is found through the layout for a slide, through the current layout for a
		// layout, and directly for a master. Only a master has no layout step.
		if (currentSlide instanceof SlideNormal) {
			String layoutName = getLayoutFilename(currentNormal);
			layout = presentation.getLayout(layoutName);
			master = presentation.getMaster(layout.getMasterName());
		} else if (currentSlide instanceof SlideLayout) {
			layout = currentLayout;
			master = presentation.getMaster(layout.getMasterName());
		} else {
			master = currentMaster;
		}
		// check if it is a placeholder on the slide master
		XmlElement style = master.getFormattingElement("a:defRPr", sp.getPHtype(), pphPath, true);
		if (style != null)
			applyRunProps(style);

		if (layout != null) {
			ShapeNonTable layoutSp = layout.getPlaceholder(sp.getPHtype(), sp.getPHidx());
			if (layoutSp != null) {
				style = layoutSp.getFormattingElement("a:defRPr", pphPath, true);
				if (style != null)
					applyRunProps(style);
			}
		}
	}

	/**
	 * Returns the layout file name of the current section, looking it up from the slide's relationships the first
	 * time.
	 *
	 * @param slide The current slide.
	 */
	String getLayoutFilename(SlideNormal slide) {
		// The lookup through the relationships runs once per section, and the result is kept on
		// the section. Each slide has its own section, so each slide is looked up once.
		String slideLayoutName;

		if (section.getLayoutFilename().isSet())
			slideLayoutName = section.getLayoutFilename().getValue();
		else {
			slideLayoutName = findLayoutFile(slide);
			section.getLayoutFilename().setValue(slideLayoutName);
		}

		return slideLayoutName;
	}

	/**
	 * Copies the attributes of a defRPr-style element onto the current run. Only 1 or true turns
	 * b and i on; any other value turns them off. Absent attributes leave the run unchanged.
	 */
	private void applyRunProps(XmlElement style) {
		// b="1" or b="true" turns bold on for both the normal and complex-script variants. b="0"
		// or any other value turns it off.
		if (style.containsAttribute("b")) {
			boolean value = "1".equals(style.getAttribute("b").getValue()) || "true".equals(style.getAttribute("b").getValue());
			currentPos().runChar.getBold().setValue(value);
			currentPos().runChar.getBoldCs().setValue(value);
		}
		// Only cap="all" sets all caps. Other values, such as "small", leave the run unchanged.
		if (style.containsAttribute("cap")) {
			String vCap = style.getAttribute("cap").getValue();
			if ("all".equals(vCap))
				currentPos().runChar.getAllCaps().setValue(true);
		}
		if (style.containsAttribute("i")) {
			boolean value = "1".equals(style.getAttribute("i").getValue()) || "true".equals(style.getAttribute("i").getValue());
			currentPos().runChar.getItalic().setValue(value);
			currentPos().runChar.getItalicCs().setValue(value);
		}
		if (style.containsAttribute("u")) {
			String value = style.getAttribute("u").getValue();
			// "sng" gives 1, "dbl" gives 2 and "heavy" gives 4. Any other value, including "none",
			// writes 0.
			int underlineType = 0;

			if (value.equals("sng"))
				underlineType = 1;
			else if (value.equals("dbl"))
				underlineType = 2;
			else if (value.equals("heavy"))
				underlineType = 4;

			currentPos().runChar.getUnderline().getType().setValue(underlineType);
		}
		if (style.containsAttribute("strike")) {
			String value = style.getAttribute("strike").getValue();
			// "sngStrike" gives 1 and "dblStrike" gives 2. Other values, such as "noStrike", write
			// 0.
			int strikeType = 0;

			if (value.equals("sngStrike"))
				strikeType = 1;
			else if (value.equals("dblStrike"))
				strikeType = 2;
			currentPos().runChar.getStrikeThrough().setValue(strikeType);
		}
		// An explicit sRGB color wins over a scheme color under the same fill. Either way the
		// color is also registered in the header's imported colors.
		XmlElement ndFill = style.getFirstDescendent("a:solidFill");
		if (ndFill != null) {
			XmlElement ndColor = ndFill.getFirstDescendent("a:srgbClr");
			if (ndColor != null) {
				XmlAttribute valColorAttr = ndColor.getAttribute("val");
				RgbColor c = new RgbColor("0x" + valColorAttr.getValue());
				document.getHeader().addImportColor(c);
				currentPos().runChar.getForeColor().setValue(c);
			} else {
				ndColor = ndFill.getFirstDescendent("a:schemeClr");
				if (ndColor != null) {
					// Scheme colors go through the theme mapping. An unresolved one comes back as
					// white, not null.
					RgbProperty rgb = resolveSchemeColor(ndColor);
					document.getHeader()
							.addImportColor(new RgbColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
					currentPos().runChar.getForeColor().setValue(rgb);
				}
			}
		}
	}

	/**
	 * Lookup order: the shape's own formatting, then the layout placeholder with the same type and
	 * index, then the master placeholder of that type, then the presentation defaults. The layout
	 * name is read from currentNormal, and as a side effect it is cached on the current section.
	 */
	public XmlElement findFormattingElement(String childPath, ShapeNonTable sp, String defaultPara, boolean transform) {
		String layoutName = getLayoutFilename(currentNormal);
		XmlElement elem = sp.getFormattingElement(childPath, defaultPara, transform);
		if (elem != null)
			return elem;

		SlideLayout layout = presentation.getLayout(layoutName);
		return findLayoutFormattingElement(layout, childPath, sp, defaultPara, transform);
	}

	/**
	 * With no matching layout placeholder, the search goes straight to the master. Null is
	 * returned only when every level lacks the element.
	 */
	public XmlElement findLayoutFormattingElement(SlideLayout layout, String childPath, ShapeNonTable sp, String defaultPara, boolean transform) {
		XmlElement elem = null;
		ShapeNonTable layoutSp = layout.getPlaceholder(sp.getPHtype(), sp.getPHidx());
		if (layoutSp != null)
			elem = layoutSp.getFormattingElement(childPath, defaultPara, transform);

		if (elem != null)
			return elem;

		SlideMaster master = presentation.getMaster(layout.getMasterName());
		return findMasterFormattingElement(master, childPath, sp, defaultPara, transform);
	}

	/**
	 * Masters match by placeholder type alone; the index is not passed at this level.
	 */
	public XmlElement findMasterFormattingElement(SlideMaster master, String childPath, ShapeNonTable sp, String defaultPara, boolean transform) {
		// check if it is a placeholder on the slide master
		XmlElement elem = master.getFormattingElement(childPath, sp.getPHtype(), defaultPara, transform);
		if (elem != null)
			return elem;

		// Check the presentation defaults
		elem = presentation.getFormattingElement(childPath, defaultPara, transform);
		if (elem != null) {
			return elem;
		}
		return null;
	}

	/**
	 * The same four-level search as findFormattingElement, returning an attribute of the found
	 * element instead.
	 */
	public XmlAttribute findFormattingAttribute(String childPath, String attribute, ShapeNonTable sp, String defaultPara, boolean transform) {
		String layoutName = getLayoutFilename(currentNormal);
		XmlAttribute attr = sp.getFormattingAttribute(childPath, attribute, defaultPara, transform);
		if (attr != null)
			return attr;

		SlideLayout layout = presentation.getLayout(layoutName);
		return findLayoutFormattingAttribute(layout, childPath, attribute, sp, defaultPara, transform);
	}

	public XmlAttribute findLayoutFormattingAttribute(SlideLayout layout, String childPath, String attribute, ShapeNonTable sp, String defaultPara, boolean transform) {
		XmlAttribute attr = null;
		ShapeNonTable layoutSp = layout.getPlaceholder(sp.getPHtype(), sp.getPHidx());
		if (layoutSp != null)
			attr = layoutSp.getFormattingAttribute(childPath, attribute, defaultPara, transform);
		if (attr != null)
			return attr;
		else {
			SlideMaster master = presentation.getMaster(layout.getMasterName());
			return findMasterFormattingAttribute(master, childPath, attribute, sp, defaultPara, transform);
		}
	}

	/**
	 * Null when neither the master placeholder nor the presentation defaults have the attribute.
	 */
	public XmlAttribute findMasterFormattingAttribute(SlideMaster master, String childPath, String attribute, ShapeNonTable sp, String defaultPara, boolean transform) {
		// check if it is a placeholder on the slide master
		XmlAttribute attr = master.getFormattingAttribute(childPath, attribute, sp.getPHtype(), defaultPara, transform);
		if (attr != null)
			return attr;

		// Check the presentation defaults
		attr = presentation.getFormattingAttribute(childPath, attribute, defaultPara, transform);
		if (attr != null)
			return attr;
		return null;
	}

	/**
	 * Loads the image the relationship points to into the document, once per image part.
	 *
	 * @param relId the relationship id of the image.
	 * @param legit true to set the image on the current elementPict object.
	 * @return the image index.
	 */
	int addImage(String relId, boolean legit) {
		String targetFile;

		// Relationships are resolved against the part being read: the slide or layout's
		// relationships, else the theme's while inside a theme, else the package's lookup for the
		// current part.
		if ((currentSlide instanceof SlideNormal) || (currentSlide instanceof SlideLayout)) {
			targetFile = currentSlide.getRelationshipsPart().getRelationship(relId).getTarget();
		} else {
			if (elementStack.containsTag("a:theme"))
				targetFile = currentTheme.getRelationshipsPart().getRelationship(relId).getTarget();
			else
				targetFile = packageReader.findRelationship(relId).getTarget();
		}

		// the target is relative to the part, strip the leading ../ and read it from ppt/
		int pos = targetFile.lastIndexOf("../");
		if (pos != -1)
			targetFile = targetFile.substring(pos + 3);

		String partPath = "ppt/" + targetFile;
		Integer imgIndex;

		// Each part path is loaded into the document only once. A repeated reference returns the
		// stored index and, when legit, sets it on pictElem, which must then be non-null.
		if ((imgIndex = (Integer) imageIndexByPath.get(partPath)) != null) {
			if (legit) {
				pictElem.setImageIndex(imgIndex);
				pictElem.setLegit(true);
			}
			return imgIndex;
		}
		byte[] buff = packageReader.readEntry(partPath);
		// The name is cut at the first dot, so "ppt/media/image1.png" is stored as
		// "ppt/media/image1".
		String name = partPath.substring(0, partPath.indexOf('.')); // remove extension

		int imageType = imageFormatCode(partPath);
		int newImgIndex = document.getHeader().addPicture(name, imageType, buff);
		imageIndexByPath.put(partPath, newImgIndex);

		if (legit) {
			pictElem.setImageIndex(newImgIndex);
			pictElem.setLegit(true);
		}

		return newImgIndex;
	}

	/**
	 * The extension after the last dot is matched case-sensitively. "jpg" or "jpeg" give 2, "png"
	 * 1, "tif" or "tiff" 3, "bmp" 4, "gif" 5. Anything else, including "PNG", gives 0.
	 */
	private int imageFormatCode(String partPath) {
		int imageType;
		String fileFormat = partPath.substring(partPath.lastIndexOf('.') + 1);

		if (fileFormat.equals("jpg") || fileFormat.equals("jpeg"))
			imageType = 2;
		else if (fileFormat.equals("png"))
			imageType = 1;
		else if ((fileFormat.equals("tiff") || fileFormat.equals("tif")))
			imageType = 3;
		else if (fileFormat.equals("gif"))
			imageType = 5;
		else if (fileFormat.equals("bmp"))
			imageType = 4;
		else
			imageType = 0;

		return imageType;
	}

	/**
	 * The typeface is first converted by the presentation's theme, and the cache is keyed by the
	 * converted name. charset and panose are applied only when the font is first created, so a
	 * later reference with different values does not change it.
	 */
	String resolveFontName(XmlElement ndFont) {
		XmlAttribute attr = ndFont.getAttribute("typeface");
		String name = presentation.getTheme().convertToFontName(attr.getValue());

		if (fontsByName.containsKey(name))
			return ((FontAttributes) fontsByName.get(name)).getName();

		FontAttributes font = importFontAttributes(this, name);
		fontsByName.put(name, font);

		if (ndFont.containsAttribute("charset"))
			font.setCharset(Integer.parseInt(ndFont.getAttribute("charset").getValue()));

		if (ndFont.containsAttribute("panose"))
			font.setPanose(ndFont.getAttribute("panose").getValue());

		// Returns the name of the FontAttributes that the header handed back.
		return font.getName();
	}

	/**
	 * Looks only at the first a:solidFill descendant of fillElem and sets the run color from each
	 * sRGB or scheme color child in turn, so with several color children the last one wins.
	 */
	public void applyFillColor() {
		XmlElement ndFill = fillElem.getFirstDescendent("a:solidFill");
		if (ndFill == null)
			return;
		ListIterator leafIter = ndFill.getChildren().listIterator();
		while (leafIter.hasNext()) {
			XmlElement leaf = (XmlElement) leafIter.next();
			if (leaf.getTagName().equals("a:srgbClr")) {
				XmlAttribute valColorAttr = leaf.getAttribute("val");
				RgbColor c = new RgbColor("0x" + valColorAttr.getValue());
				document.getHeader().addImportColor(c);
				currentPos().runChar.getForeColor().setValue(c);
			} else if (leaf.getTagName().equals("a:schemeClr")) {
				RgbProperty rgb = resolveSchemeColor(leaf);
				document.getHeader().addImportColor(new RgbColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
				currentPos().runChar.getForeColor().setValue(rgb);
			}
		}
	}

	/**
	 * bg1, bg2, tx1 and tx2 are first mapped through themeColorMap. If that map holds tx1 → dk1,
	 * for example, the color is looked up as "a:dk1". Other values, such as "accent2", are looked
	 * up directly as "a:accent2". A missing entry gives white.
	 */
	RgbProperty resolveSchemeColor(XmlElement ndClr) {
		String schemeType = ndClr.getAttribute("val").getValue();
		RgbProperty rgb;
		if (schemeType.equals("bg1") || schemeType.equals("bg2") || schemeType.equals("tx1")
				|| schemeType.equals("tx2")) {
			String mappedSchemeType = (String) themeColorMap.get(schemeType);
			rgb = (RgbProperty) schemeColors.get("a:" + mappedSchemeType);
		} else {
			rgb = (RgbProperty) schemeColors.get("a:" + schemeType);
		}
		if (rgb == null)
			return RgbProperty.WHITE;
		return rgb;
	}

	/**
	 * The paragraph's own algn wins. Otherwise it is inherited through the placeholder chain
	 * chosen by the kind of slide being read.
	 */
	public void applyAlignment() {
		String algn;

		XmlAttribute ndAlgn = paragraphElem.getFirstDescendentAttribute("a:pPr", "algn");
		if (ndAlgn == null) {
			// inherit the alignment from the placeholder chain
			XmlAttribute attr;
			if (currentSlide instanceof SlideNormal)
				attr = findFormattingAttribute(PptxUtil.getLevelPprTag(paragraphElem), "algn", (ShapeNonTable) currentShape, null, false);
			else if (currentSlide instanceof SlideLayout)
				attr = findLayoutFormattingAttribute(currentLayout, PptxUtil.getLevelPprTag(paragraphElem), "algn", (ShapeNonTable) currentShape, null, false);
			else
				attr = findMasterFormattingAttribute(currentMaster, PptxUtil.getLevelPprTag(paragraphElem), "algn", (ShapeNonTable) currentShape, null, false);
			algn = attr.getValue();
		} else
			algn = ndAlgn.getValue();

		// Only the first letter is kept: "ctr" gives 'c', "r" gives 'r' and "just" gives 'j'.
		char align = algn.charAt(0);
		currentPos().para.getProps().getAlignment().setValue(align);
	}

	/**
	 * Order: the shape's own a:rPr size, then the shape's defRPr for the paragraph level, then the
	 * presentation's level 1 default. The value is in the units of the sz attribute, which
	 * DocPos.setFontSize divides by 50.
	 */
	public int getDefaultFontSize() {
		int fontSize;

		ShapeNonTable sp = (ShapeNonTable) currentShape;
		XmlAttribute szAttr = sp.getFormattingAttribute("a:rPr", "sz", null, false);

		if (szAttr == null) {
			XmlAttribute defaultFontAttr = sp.getFormattingAttribute("a:defRPr", "sz", PptxUtil.getLevelPprTag(paragraphElem), true);
			if (defaultFontAttr == null) {
				fontSize = presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
			} else
				fontSize = Integer.parseInt(defaultFontAttr.getValue());
		} else {
			fontSize = Integer.parseInt(szAttr.getValue());
		}
		return fontSize;
	}

	/**
	 * Gives a paragraph a list entry in the list of the current DocPos. The list and all nine
	 * level sublists are created when listIndex is still -1, and later paragraphs reuse the same
	 * list.
	 */
	void applyBullets() {
		int level = PptxUtil.getLevel(paragraphElem);
		// a:buNone anywhere in the paragraph disables bullets even when a:buChar or a:buAutoNum is
		// also present.
		boolean hasBullet = (paragraphElem.getFirstDescendent("a:buNone") == null) && ((paragraphElem.getFirstDescendent("a:buChar") != null)
				|| (paragraphElem.getFirstDescendent("a:buAutoNum") != null));
		if (!hasBullet)
			return;

		ParaList list;
		if (currentPos().listIndex == -1) {
			// add a new list reference for this new list.
			int listId = document.getHeader().addImportList(new ParaList(), false);
			list = document.getHeader().getList(listId);
			list.setTemplateId(sublistCount++);

			ParaListIndex listIndex = new ParaListIndex();
			document.getHeader().addImportListIndex(listIndex, false);
			listIndex.setId(listId);
			listIndex.setLegit();
			currentPos().listIndex = listIndex.getIndex();

			// Levels 0 to 8 are created up front, so getSublist(level) below finds a sublist for
			// any of them.
			for (int idx = 0; idx < 9; idx++) {
				ParaSubList sl = new ParaSubList(document.getHeader(), idx);
				list.addSublist(sl);
			}
		} else
			list = document.getHeader().getListByIndex(currentPos().listIndex);

		// A paragraph that already has a list index keeps it and its level.
		if (currentPos().para.getListIndex().getValue() == -1) {
			currentPos().para.getListIndex().setValue(currentPos().listIndex);
			currentPos().para.getListLevel().setValue(level);
		}

		ParaSubList sublist = list.getSublist(level);
		int numType = autoNumType();
		if (numType == -1) {
			XmlElement ndBuChar = paragraphElem.getFirstDescendent("a:buChar");
			if (ndBuChar != null)
				sublist.setBullet(ndBuChar.getAttribute("char").getValue());
		} else {
			// Numbered levels use "." and a numbers array of length level+1, so level 2 gets three
			// slots.
			sublist.setBullet(".");
			sublist.setNumbers(new int[level + 1]);
		}

		XmlAttribute attr = paragraphElem.getFirstDescendentAttribute("a:buFont", "typeface");
		if (attr != null) {
			String name = attr.getValue();
			if (!fontsByName.containsKey(name))
				fontsByName.put(name, importFontAttributes(this, name));
			// The bullet font fills only those of the four font slots that are still unset, so an
			// earlier value is kept.
			for (int i = 0; i < 4; i++)
				if (!sublist.getChar().getFont().getFont(i).isSet())
					sublist.getChar().getFont().getFont(i).setValue(name);
		}
		attr = paragraphElem.getFirstDescendentAttribute("a:pPr", "indent");
		XmlAttribute attr2 = paragraphElem.getFirstDescendentAttribute("a:pPr", "marL");
		// Indents are set only when both marL and indent are present: first = indent + marL in
		// twips, left = indent.
		if ((attr2 != null) && (attr != null)) {
			int indent = parseEmuToTwips(attr.getValue());
			int marL = parseEmuToTwips(attr2.getValue());
			sublist.getIndent().getFirst().setValue(indent + marL);
			sublist.getIndent().getLeft().setValue(indent);
		}
	}

	/**
	 * Gives each shape one list: the first bulleted paragraph creates it and stores its index on
	 * the shape. Every call then adds a new sublist for the paragraph's level and links the
	 * paragraph to that list and level.
	 */
	void createBulletList() {
		if (!hasBullets())
			return;

		ParaList list;
		if (!((ShapeNonTable) currentShape).hasList()) {
			// add a new list reference for this new list.
			int listId = document.getHeader().addImportList(new ParaList(), false);
			list = document.getHeader().getList(listId);
			list.setTemplateId(sublistCount++);

			ParaListIndex listIndex = new ParaListIndex();
			document.getHeader().addImportListIndex(listIndex, false);
			listIndex.setId(listId);
			listIndex.setLegit();
			((ShapeNonTable) currentShape).setListIndex(listIndex.getIndex());
		} else
			list = document.getHeader().getListByIndex(((ShapeNonTable) currentShape).getListIndex());

		int level = PptxUtil.getLevel(paragraphElem);

		ParaSubList sublist = new ParaSubList(document.getHeader(), level);
		// The level is zero-based, so level 0 reads placeholder settings from "a:lvl1pPr".
		String levelPath = "a:lvl" + (level + 1) + "pPr";

		int numType = autoNumType();
		if (numType == -1) {
			XmlElement ndBuChar = paragraphElem.getFirstDescendent("a:buChar");
			if (ndBuChar != null)
				sublist.setBullet(ndBuChar.getAttribute("char").getValue());
			else {
				// Test if it is a placeholder bullet
				if (currentShape.isPlaceholder()) {
					XmlAttribute attr = findFormattingAttribute("a:buChar", "char", (ShapeNonTable) currentShape, levelPath, true);
					if (attr != null)
						sublist.setBullet(attr.getValue());
				}
			}
		} else {
			sublist.setBullet(".");
			sublist.setNumbers(new int[level + 1]);
		}

		// An explicit a:buFont typeface wins. Otherwise a placeholder inherits one. In both cases
		// only unset font slots are filled.
		XmlAttribute attr = paragraphElem.getFirstDescendentAttribute("a:buFont", "typeface");
		if (attr != null) {
			String name = attr.getValue();
			if (!fontsByName.containsKey(name))
				fontsByName.put(name, importFontAttributes(this, name));
			for (int i = 0; i < 4; i++)
				if (!sublist.getChar().getFont().getFont(i).isSet())
					sublist.getChar().getFont().getFont(i).setValue(name);
		} else if (currentShape.isPlaceholder()) {
			attr = findFormattingAttribute("a:buFont", "typeface", (ShapeNonTable) currentShape, levelPath, true);
			if (attr != null) {
				String name = attr.getValue();
				if (!fontsByName.containsKey(name))
					fontsByName.put(name, importFontAttributes(this, name));
				for (int i = 0; i < 4; i++)
					if (!sublist.getChar().getFont().getFont(i).isSet())
						sublist.getChar().getFont().getFont(i).setValue(name);
			}
		}
		// A placeholder fills each missing indent or marL from the chain separately. Both must be
		// found for the indents to be set.
		attr = paragraphElem.getFirstDescendentAttribute("a:pPr", "indent");
		if ((attr == null) && (currentShape.isPlaceholder())) {
			attr = findFormattingAttribute(levelPath, "indent", (ShapeNonTable) currentShape, null, false);
		}
		XmlAttribute attr2 = paragraphElem.getFirstDescendentAttribute("a:pPr", "marL");
		if ((attr2 == null) && (currentShape.isPlaceholder())) {
			attr2 = findFormattingAttribute(levelPath, "marL", (ShapeNonTable) currentShape, null, false);
		}
		if ((attr2 != null) && (attr != null)) {
			int indent = parseEmuToTwips(attr.getValue());
			int marL = parseEmuToTwips(attr2.getValue());
			sublist.getIndent().getFirst().setValue(indent + marL);
			sublist.getIndent().getLeft().setValue(indent);
		}

		if (currentShape.isPlaceholder()) {
			attr = findFormattingAttribute(levelPath, "algn", (ShapeNonTable) currentShape, null, false);
			if (attr != null){
				// The justification is the first letter of the inherited algn, for example 'c'
				// from "ctr".
				char alignChar= attr.getValue().charAt(0);
				sublist.getJustify().setValue(alignChar);
			}
		}

		if (currentShape.isPlaceholder()) {
			attr = findFormattingAttribute("a:defRPr", "sz", (ShapeNonTable) currentShape, levelPath, true);
			if (attr != null){
				int defaultFontSize= Integer.parseInt(attr.getValue());
				// Division by 50 turns the sz value into half points, for example 2400 gives 48.
				sublist.getChar().getFontSize().setValue(defaultFontSize / 50);
				sublist.getChar().getFontSizeCs().setValue(defaultFontSize / 50);
			}
		}

		list.addSublist(sublist);
		currentPos().para.getListIndex().setValue(((ShapeNonTable) currentShape).getListIndex());
		currentPos().para.getListLevel().setValue(level);
	}

	/**
	 * For placeholders the inheritance chain is searched in a fixed order, and the first hit
	 * decides. a:buNone means no bullets, even if a:buChar is inherited too. a:buAutoNum is tried
	 * without and then with the transform flag. A placeholder with none of them has no bullets.
	 */
	boolean hasBullets() {
		boolean hasBullet;

		if (currentShape.isPlaceholder()) {
			String levelPath = PptxUtil.getLevelPprTag(paragraphElem);
			if (currentSlide instanceof SlideNormal) {
				if (findFormattingElement("a:buNone", (ShapeNonTable) currentShape, levelPath, true) != null)
					return false;
				if (findFormattingElement("a:buChar", (ShapeNonTable) currentShape, levelPath, true) != null)
					return true;
				if (findFormattingElement("a:buAutoNum", (ShapeNonTable) currentShape, levelPath, false) != null)
					return true;
				if (findFormattingElement("a:buAutoNum", (ShapeNonTable) currentShape, levelPath, true) != null)
					return true;
			} else if (currentSlide instanceof SlideLayout) {
				if (findLayoutFormattingElement(currentLayout, "a:buNone", (ShapeNonTable) currentShape, levelPath, true) != null)
					return false;
				if (findLayoutFormattingElement(currentLayout, "a:buChar", (ShapeNonTable) currentShape, levelPath, true) != null)
					return true;
				if (findLayoutFormattingElement(currentLayout, "a:buAutoNum", (ShapeNonTable) currentShape, levelPath, false) != null)
					return true;
				if (findLayoutFormattingElement(currentLayout, "a:buAutoNum", (ShapeNonTable) currentShape, levelPath, true) != null)
					return true;
			} else {
				if (findMasterFormattingElement(currentMaster, "a:buNone", (ShapeNonTable) currentShape, levelPath, true) != null)
					return false;
				if (findMasterFormattingElement(currentMaster, "a:buChar", (ShapeNonTable) currentShape, levelPath, true) != null)
					return true;
				if (findMasterFormattingElement(currentMaster, "a:buAutoNum", (ShapeNonTable) currentShape, levelPath, false) != null)
					return true;
				if (findMasterFormattingElement(currentMaster, "a:buAutoNum", (ShapeNonTable) currentShape, levelPath, true) != null)
					return true;
			}
			return false;
		} else {
			// Non-placeholder shapes use only the paragraph's own markup, with the same rule as
			// applyBullets.
			hasBullet = (paragraphElem.getFirstDescendent("a:buNone") == null) && ((paragraphElem.getFirstDescendent("a:buChar") != null)
					|| (paragraphElem.getFirstDescendent("a:buAutoNum") != null));
		}
		return hasBullet;
	}

	/**
	 * Shapes use their own list. Inside a graphic frame, the list on the current paragraph is used
	 * instead. Null is returned when neither applies or the list lookup returns null.
	 */
	ParaSubList currentSublist() {
		ParaList list = null;
		if (currentShape instanceof ShapeNonTable)
			list = document.getHeader().getListByIndex(((ShapeNonTable) currentShape).getListIndex());
		else if (elementStack.containsTag("p:graphicFrame"))
			list = document.getHeader().getListByIndex(currentPos().para.getListIndex().getValue());
		return list == null ? null : list.getSublist(PptxUtil.getLevel(paragraphElem));
	}

	/**
	 * marL comes from the paragraph or, for placeholders, from the chain; without one, the
	 * presentation's level 1 marL is used. If both marL and indent are found, first = indent +
	 * marL and left = marL; otherwise both are set to marL.
	 */
	public void applyIndents() {

		XmlAttribute marLAttr = paragraphElem.getFirstDescendentAttribute("a:pPr", "marL");
		if (marLAttr == null && currentShape.isPlaceholder()) {
			if (currentSlide instanceof SlideNormal) {
				marLAttr = findFormattingAttribute(PptxUtil.getLevelPprTag(paragraphElem), "marL", (ShapeNonTable) currentShape, null, false);
			} else if (currentSlide instanceof SlideLayout) {
				marLAttr = findLayoutFormattingAttribute(
						currentLayout, PptxUtil.getLevelPprTag(paragraphElem), "marL", (ShapeNonTable) currentShape, null, false);
			} else {
				marLAttr = findMasterFormattingAttribute(
						currentMaster, PptxUtil.getLevelPprTag(paragraphElem), "marL", (ShapeNonTable) currentShape, null, false);
			}
		}
		XmlAttribute indentAttr = paragraphElem.getFirstDescendentAttribute("a:pPr", "indent");
		if (indentAttr == null && currentShape.isPlaceholder()) {
			if (currentSlide instanceof SlideNormal) {
				indentAttr = findFormattingAttribute(PptxUtil.getLevelPprTag(paragraphElem), "indent", (ShapeNonTable) currentShape, null, false);
			} else {
				indentAttr = findMasterFormattingAttribute(
						currentMaster, PptxUtil.getLevelPprTag(paragraphElem), "indent", (ShapeNonTable) currentShape, null, false);
			}
		}
		int marL;
		if (marLAttr != null) {
			marL = parseEmuToTwips(marLAttr.getValue());
		} else {
			marL = PptxParser.emuToTwips(presentation.get_defaultTextStyle_lvl1pPr_marL());
		}
		if (marLAttr != null && indentAttr != null) {
			int indent = parseEmuToTwips(indentAttr.getValue());
			currentPos().para.getProps().getIndent().getFirst().setValue(indent + marL);
			currentPos().para.getProps().getIndent().getLeft().setValue(marL);
		} else {
			currentPos().para.getProps().getIndent().getLeft().setValue(marL);
			currentPos().para.getProps().getIndent().getFirst().setValue(marL);
		}
	}

	/**
	 * Inside a graphic frame the new element goes directly into the shape's xfrm. Otherwise it
	 * goes under the a:xfrm of the shape's spPr, or of the shape tree's group properties when no
	 * shape is current.
	 */
	public void addXfrmElement(String name, OfficeMLAttributes attrs) {
		XmlElement elem = new XmlElement(name);
		elem.addAttributes(attrs);

		if (elementStack.containsTag("p:graphicFrame"))
			currentShape.getNdXfrm().addChild(elem);
		else {
			XmlElement spPr;
			if (currentShape == null)
				spPr = shapeTree.getGrpSpPr();
			else
				spPr = currentShape.getNdSpPr();
			spPr.addToDescendent("a:xfrm", elem);
		}
	}

	/**
	 * True only for a:lvl1pPr to a:lvl9pPr. "a:defPPr" and "a:lvl10pPr" give false.
	 */
	public boolean isLevelTag(String lvlTag) {
		return lvlTag.equals("a:lvl1pPr") || lvlTag.equals("a:lvl2pPr") || lvlTag.equals("a:lvl3pPr")
				|| lvlTag.equals("a:lvl4pPr") || lvlTag.equals("a:lvl5pPr") || lvlTag.equals("a:lvl6pPr")
				|| lvlTag.equals("a:lvl7pPr") || lvlTag.equals("a:lvl8pPr") || lvlTag.equals("a:lvl9pPr");
	}

	/**
	 * "dbl", "thickThin" and "thinThick" give 4, "sng" gives 1 and "tri" gives 8. Unknown values
	 * give 0.
	 */
	public int parseCompoundType(String cmpd) {
		int bordertype = 0;
		if (cmpd.equals("dbl"))
			bordertype = 4;
		else if (cmpd.equals("sng"))
			bordertype = 1;
		else if (cmpd.equals("thickThin"))
			bordertype = 4;
		else if (cmpd.equals("thinThick"))
			bordertype = 4;
		else if (cmpd.equals("tri"))
			bordertype = 8;
		return bordertype;
	}

	/**
	 * Looks at every child, so a later sRGB or scheme color replaces an earlier one. sysClr,
	 * prstClr, scrgbClr and hslClr leave the result unchanged. A null element, or no usable child,
	 * gives null.
	 */
	public RgbProperty resolveColor(XmlElement elem) {
		RgbProperty color = null;
		if (elem == null)
			return null;

		ListIterator iter = elem.getChildren().listIterator();
		while (iter.hasNext()) {
			XmlElement e = (XmlElement) iter.next();
			if (e.getTagName().equals("a:srgbClr")) {
				color = new RgbProperty(e.getAttribute("val").getValue());
			} else if (e.getTagName().equals("a:sysClr")) {
				// system colors are left unresolved
			} else if (e.getTagName().equals("a:schemeClr")) {
				color = resolveSchemeColor(e);
			} else if (e.getTagName().equals("a:prstClr")) {
			} else if (e.getTagName().equals("a:scrgbClr")) {
			} else if (e.getTagName().equals("a:hslClr")) {
			}
		}
		return color;
	}

	/**
	 * The integer is stored as given, without conversion. Without a current textbox the value is
	 * ignored.
	 */
	public void setRotation(XmlAttribute rotAttr) {
		if (rotAttr != null) {
			String rotation = rotAttr.getValue();
			if (rotation != null && rotation.length() > 0) {
				int rotFD = Integer.parseInt(rotation);
				if (textbox != null)
					textbox.getRotation().setValue(rotFD);
			}
		}
	}

	/**
	 * Any missing side falls back to 45720 EMU converted to twips. Each side is chosen on its own,
	 * so one given inset does not affect the others. textbox must be non-null.
	 */
	public void setPadding(XmlAttribute bAttr, XmlAttribute rAttr, XmlAttribute lAttr, XmlAttribute tAttr) {
		int b, r, l, t;
		if (bAttr != null)
			b = parseEmuToTwips(bAttr.getValue());
		else
			b = emuToTwips(45720f);
		if (rAttr != null)
			r = parseEmuToTwips(rAttr.getValue());
		else
			r = emuToTwips(45720f);
		if (lAttr != null)
			l = parseEmuToTwips(lAttr.getValue());
		else
			l = emuToTwips(45720f);
		if (tAttr != null)
			t = parseEmuToTwips(tAttr.getValue());
		else
			t = emuToTwips(45720f);

		textbox.getPadding().getBottom().setValue(b);
		textbox.getPadding().getRight().setValue(r);
		textbox.getPadding().getLeft().setValue(l);
		textbox.getPadding().getTop().setValue(t);
	}

	/**
	 * Only the first letter is used, and 'd' is changed to 'j': "dist" becomes 'j', "ctr" stays
	 * 'c'. A null attribute leaves the textbox unchanged.
	 */
	public void setVerticalAlign(XmlAttribute valignAttr) {
		if (valignAttr != null) {
			char align = valignAttr.getValue().charAt(0);
			if (align == 'd')
				align = 'j';
			textbox.getVerticalTextAlign().setValue(align);
		}
	}

	/**
	 * Inputs are in EMU. Width and height are raised to at least one twip, so a zero-sized shape
	 * still gets a box. Position is stored both as left/top and as x/y.
	 */
	public void setBounds(int x, int y, int cx, int cy) {
		textbox.getLeft().setValue(emuToTwips(x));
		textbox.getTop().setValue(emuToTwips(y));
		textbox.setXPos(emuToTwips(x));
		textbox.setYPos(emuToTwips(y));
		textbox.getHeight().setValue(Math.max(emuToTwips(cy), 1));
		textbox.getWidth().setValue(Math.max(emuToTwips(cx), 1));
		textbox.getWrap().setValue((byte) 110);
		textbox.getPositionHorizontalRelative().setValue((byte) 2);
		textbox.getPositionVerticalRelative().setValue((byte) 2);
	}

	/**
	 * Width comes from "w" in EMU converted to twips, or 0 without it. The color starts black and
	 * is replaced by the resolved solid fill color when there is one. The type starts at 1 and is
	 * replaced by the compound line type when "cmpd" is present.
	 */
	static Border parseBorder(XmlElement elem, PptxParser pptxParser) {
		Border border = new Border();
		if (elem.getAttribute("w") != null) {
			border.setWidth(emuToTwips(Integer.parseInt(elem.getAttribute("w").getValue())));
		} else {
			border.setWidth(0);
		}
		XmlElement fillElem = elem.getFirstChild("a:solidFill");
		border.getColor().setValue(RgbColor.BLACK);
		if (fillElem != null) {
			RgbProperty color = pptxParser.resolveColor(fillElem);
			border.getColor().setValue(color);
		}
		border.setType(1);
		if (elem != null) {
			if (elem.containsAttribute("cmpd")) {
				String cmpd = elem.getAttribute("cmpd").getValue();
				int bordertype = pptxParser.parseCompoundType(cmpd);
				border.setType(bordertype);
			}
		}
		return border;
	}

	/**
	 * Known names get fixed family, pitch and charset values. Any other name gets the same family
	 * and pitch as Arial. The header's addImportFont result is returned, and callers cache and
	 * read its name.
	 */
	private static FontAttributes importFontAttributes(PptxParser pptxParser, String name) {
		FontAttributes fd = new FontAttributes();
		fd.setName(name);
		fd.setCharset(0);
		if (name.equals("Times New Roman")) {
			fd.setFamily(6);
			fd.setPitch(2);
		} else if (name.equals("Arial")) {
			fd.setFamily(4);
			fd.setPitch(2);
		} else if (name.equals("Courier New")) {
			fd.setFamily(3);
			fd.setPitch(1);
		} else if (name.equals("Symbol")) {
			fd.setFamily(7);
			fd.setPitch(2);
			fd.setCharset(2);
		} else if (name.equals("MS Mincho")) {
			fd.setFamily(3);
			fd.setPitch(1);
			fd.setCharset(128);
		} else {
			fd.setFamily(4);
			fd.setPitch(2);
		}
		return pptxParser.document.getHeader().addImportFont(fd);

	}

	// ////////////////////////////////////
	// Helper classes
	/**
	 * This keeps track of where we are as we build the document.
	 */
	static class DocPos {

		/**
		 * Working state for one nesting level of document building: the paragraph, the run chars,
		 * the target body and any table, row and cell being filled.
		 */
		public ElementPara para;
		/**
		 * Largest value passed to updateMaxFontSize since the last reset. It starts at 0, so a
		 * first positive size always becomes the maximum.
		 */
		private int maxFontSize = 0;
		public ElementChar startChar;
		public ElementChar runChar;
		public ElementList body;
		public ElementTable table;
		public List tableList;
		public ElementRow row;
		public ElementCell cell;
		/**
		 * -1 until applyBullets creates a list for this position. Copies made by pushPos start
		 * with the outer position's list.
		 */
		public int listIndex;
		public ElementTableProps tableProps;
		public ElementRowProps rowProps;
		public StringBuffer textBuffer;
		public int sectionIdx;
		public PageHeader pageHeader;
		private DocHeader header;
		public int flags;

		public DocPos(DocHeader header) {
			this.header = header;
			// A fresh position has no list yet (-1), no paragraph, table or body, and an empty
			// text buffer.
			this.listIndex = -1;
			para = null;
			runChar = null;
			startChar = null;
			table = null;
			tableList = null;
			row = null;
			cell = null;
			tableProps = null;
			rowProps = null;
			body = null;
			textBuffer = new StringBuffer();
			sectionIdx = -1;
			pageHeader = null;
			flags = 0;
		}

		public DocPos(DocPos from) {
			header = from.header;
			this.listIndex = from.listIndex;
			para = from.para;
			this.startChar = from.startChar;
			this.runChar = from.runChar;
			this.body = from.body;
			this.table = from.table;
			this.tableList = from.tableList;
			this.row = from.row;
			this.cell = from.cell;
			this.tableProps = from.tableProps;
			this.rowProps = from.rowProps;
			this.textBuffer = from.textBuffer;
			// The copy gets its own buffer holding the same text, so appending at an inner level
			// leaves the outer position's text alone. The other fields still point at the same
			// objects.
			textBuffer = new StringBuffer(from.textBuffer.toString());
			this.sectionIdx = from.sectionIdx;
			this.pageHeader = from.pageHeader;
			this.flags = from.flags;
		}

		public void setFontSize(int lastFontSize) {
			// Input is in the units of the sz attribute. Dividing by 50 gives half points, so 1800
			// becomes 36. Both the normal and complex-script sizes are set.
			this.runChar.getFontSize().setValue(lastFontSize / 50); // hundredths of a point to half points
			this.runChar.getFontSizeCs().setValue(lastFontSize / 50);
		}

		public int getMaxFontSize() {
			return maxFontSize;
		}

		public void updateMaxFontSize(int size) {
			if (maxFontSize < size)
				maxFontSize = size;
		}

		public void resetMaxFontSize() {
			maxFontSize = 0;
		}

	}

	/**
	 * One entry per open tag, pushed by startElement and popped by endElement. A null map means
	 * every child of this tag is collected into the tree. A map means only listed children go to
	 * handlers, and this entry is where endElement's search for an end handler stops.
	 */
	private static class StackVars {
		public String tagName;

		public Map handlers;

		public StackVars(String tagName) {
			this.tagName = tagName;
			handlers = null;
		}

	}

}
