/*
 * Builds a Document from the XML parts of a presentation package. OpcPackageReader feeds each part
 * to the callbacks setXmlSource, startElement, characters and endElement. The first element of a
 * part goes to startRootElement, which creates the matching slide, master, layout, theme or
 * property object and installs that part's handler table on the root. Below the root, startElement
 * looks each tag up in the table its parent installed. A matched handler receives the start, text
 * and end events and may install a table for its own children; an unmatched element is kept as an
 * XmlElement child of its parent. Handlers share the state held here (the DocPos stack, the
 * current shape, paragraph, textbox and theme, and the picture, font and theme-color caches), and
 * the helpers below resolve paragraph formatting by searching the shape, its layout placeholder,
 * the slide master and, for attributes, the presentation.
 */
package net.evsavo.format.pptx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ppt.ElementPresentation;
import net.evsavo.document.element.ppt.ElementShapeTree;
import net.evsavo.document.element.ppt.ElementSld;
import net.evsavo.document.element.ppt.ElementSlideLayout;
import net.evsavo.document.element.ppt.ElementSlideMaster;
import net.evsavo.document.element.ppt.PresentationHelper;
import net.evsavo.document.element.ppt.ShapeTreeElement;
import net.evsavo.document.element.ppt.ShapeTreeElementNonTable;
import net.evsavo.document.element.ppt.pptTheme;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.LocaleUtil;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Reads the parts of a PowerPoint (pptx) package into a Document.
 */
public class PptxImporter extends OfficeMLReader
{
	/**
	 * Within this class only getBulletType writes to it, at debug level, when it meets a number
	 * type it cannot map.
	 */
	private static Logger log = Logger.getLogger(PptxImporter.class);

	// handler tables, keyed by element name, that a parent element installs for its children
	static Map coreHandlers;
	static Map picHandlers;
	static Map picNvHandlers;
	static Map blipHandlers;
	static Map duotoneHandlers;
	static Map blipColorHandlers;
	static Map picLocksHandlers;
	static Map fillRectHandlers;
	/**
	 * Installed on the p:presentation root by startRootElement, so only its three tags get
	 * handlers among that root's children.
	 */
	static Map topLevelHandlers;
	/**
	 * Installed on the p:sldMaster root; slideLayoutHandlers and slideHandlers play the same role
	 * for layout and slide roots.
	 */
	static Map presentationHandlers;
	static Map slideHandlers;
	/**
	 * Installed on the p:presentationPr root.
	 */
	static Map clrMruHandlers;
	static Map sldMasterIdHandlers;
	static Map rPrChildHandlers2;
	static Map cSldViewHandlers;
	static Map viewCHandlers;
	static Map guideHandlers;
	static Map cViewHandlers;
	static Map restoredHandlers;
	static Map scaleHandlers;
	static Map viewHandlers;
	/**
	 * Installed on the p:viewPr root.
	 */
	static Map presViewHandlers;
	static Map spLocksHandlers;
	/**
	 * Has no entries. A parent that installs it still counts as having a table: its children are
	 * attached to its XmlElement on start, and endElement stops its upward search here instead of
	 * going on to the grandparent.
	 */
	static Map emptyHandlers;
	static Map slideCommonHandlers;
	static Map bgRefHandlers;
	static Map colorChoiceHandlers;
	static Map fillChoiceHandlers;
	static Map spHandlers;
	static Map spNvHandlers;
	static Map paragraphHandlers;
	static Map lvlHandlers;
	static Map txStyleHandlers;
	static Map lvlHandlers2;
	static Map lvlHandlers3;
	static Map lvlHandlers4;
	static Map lvlHandlers5;
	static Map defRPrHandlers;
	static Map paraPropHandlers;
	static Map rPrHandlers;
	static Map spacingHandlers;
	static Map shapeTreeHandlers;
	static Map grpNvHandlers;
	static Map paraRunHandlers;
	static Map bulletHandlers;
	static Map rPrHandlers2;
	static Map textRunHandlers;
	static Map textRunHandlers2;
	static Map xfrmHandlers;
	/**
	 * Installed on every a:theme root.
	 */
	static Map themeHandlers;
	static Map extraClrHandlers;
	static Map colorSysHandlers3;
	static Map colorSysHandlers4;
	static Map colorSysHandlers;
	static Map colorSysHandlers2;
	static Map srgbHandlers4;
	static Map fmtSchemeHandlers;
	static Map fontSchemeHandlers;
	static Map clrSchemeHandlers2;
	static Map fmtStyleHandlers;
	static Map srgbHandlers2;
	static Map srgbHandlers3;
	static Map fontHandlers;
	static Map fontHandlers2;
	static Map originHandlers;
	static Map spPrHandlers;
	static Map styleRefHandlers;
	static Map colorChoice2Handlers;
	static Map lineStyleHandlers;
	static Map lnPropsHandlers;
	static Map custGeomHandlers;
	static Map ahHandlers;
	static Map pos1Handlers;
	static Map pos2Handlers;
	static Map gdHandlers;
	static Map gd2Handlers;
	static Map cxnHandlers2;
	static Map posHandlers;
	static Map pathHandlers;
	static Map ptHandlers;
	static Map clrHandlers;
	static Map slideLayoutHandlers;
	static Map xfrmChildHandlers;
	static Map phHandlers;
	static Map shapeChildHandlers;
	static Map cxnHandlers;
	static Map cxnNvHandlers;
	static Map spLocksHandlers2;
	static Map clrMapOvrHandlers;
	static Map effectStyleHandlers;
	static Map effectHandlers;
	static Map effectChildHandlers;
	static Map schemeHandlers2;
	static Map gradHandlers;
	static Map sceneHandlers;
	static Map shapeAvHandlers;
	static Map rotHandlers;
	static Map rotHandlers2;
	static Map sp3dHandlers;
	static Map colorChoiceHandlers3;
	static Map colorChoiceHandlers4;
	static Map fillGradHandlers;
	static Map gradFillHandlers;
	static Map pathCmdHandlers;
	static Map gsHandlers;
	static Map colorChoiceHandlers5;
	static Map fillBlipHandlers;
	static Map lnHandlers2;
	/**
	 * Installed by applyColorValue on a color element, so its modifier children (a:tint, a:lumMod
	 * and the rest) find their handlers.
	 */
	static Map colorModHandlers;
	static Map bodyPrHandlers;
	static Map srgbHandlers;
	static Map tcStyleHandlers3;
	/**
	 * Installed on the a:tblStyleLst root.
	 */
	static Map tblStyleHandlers;
	static Map tblPartHandlers;
	static Map tcStyleHandlers;
	static Map tcStyleHandlers2;
	static Map borderEdgeHandlers;
	static Map tcPrHandlers;
	static Map fontRefHandlers;
	static Map fillOnlyHandlers;
	static Map lnHandlers;
	static Map graphicFrameHandlers;
	static Map graphicDataHandlers;
	static Map tcHandlers;
	static Map shapeTreeHandlers2;
	static Map cellBodyHandlers;
	static Map textParaHandlers;
	static Map runHandlers;
	static Map paraChildHandlers;
	static Map lnEdgeHandlers;
	static Map tblHandlers;
	static Map nvFrameHandlers;
	static Map frameLocksHandlers;
	static Map tableStyleIdHandlers;
	static Map graphicHandlers;
	static Map gridHandlers;
	static Map lineHandlers;
	static Map rPrChildHandlers;
	static Map tabHandlers;
	static Map schemeHandlers;
	/**
	 * Installed on the p:tagLst root.
	 */
	static Map tagHandlers;

	/**
	 * Multiplier in getSpacing: an a:spcPts value of 1200 gives 1200 * 20 = 24000.
	 */
	final int spacingScale = 20;
	/**
	 * Defaults to 96; the constructor replaces it with the default.image.dpi report property when
	 * that is set and non-empty.
	 */
	int imageDpi = 96;
	/**
	 * Gives the path of the part being read, its relationships, and the bytes of other parts such
	 * as the images fetched in addImage.
	 */
	OpcPackageReader relationshipSource;
	XmlSaxHandler xmlSource;
	Document document = new Document();
	/**
	 * Incremented for each element start other than v: elements; endElement never lowers it, so it
	 * counts starts, not nesting depth.
	 */
	int depth = 0;
	/**
	 * Filled elsewhere; flushAutoTagData joins the parts into the header and then sets this list
	 * to null.
	 */
	protected ArrayList autoTagParts = new ArrayList();
	/**
	 * XmlElement copy of each open element. startRootElement pushes the root, startElement pushes
	 * the others, and endElement pops one per end. While a handler's onStartTag runs, the element
	 * being started is on top, which applyColorValue and registerColorTarget rely on.
	 */
	XmlElement.XmlElementList xmlStack = new XmlElement.XmlElementList();
	TableStyleProps tableStyleProps;
	/** base font size of run (used for spacing) */
	int baseFontSize;
	/**
	 * Reset to -100 at each slide root.
	 */
	int zOrderBase;
	/**
	 * Reset to 0 at each slide root.
	 */
	int shapeCount;
	boolean slideStarted;
	/**
	 * createBulletList gives each new list the next value, so every shape's list gets its own
	 * template id.
	 */
	int listTemplateId = 0;
	/**
	 * Collects the masters, layouts, slides and themes; it is attached to the header when the
	 * p:presentation root is read.
	 */
	ElementPresentation presentation = new ElementPresentation();
	XmlElement sldLayoutIdLst;
	XmlElement sldMasterIdLst;
	XmlElement themeExtraLst;
	/** true while reading the presentation part */
	boolean isPresentation;
	XmlElement slideSizeElement;
	XmlElement bgElement;
	XmlElement spTreeElement;
	XmlElement titleStyleElement;
	XmlElement notesSzElement;
	XmlElement handoutMasterElement;
	boolean hasBlank;
	/**
	 * Counted up at each slide root; the first slide's section gets page break 0 and every later
	 * slide's section gets 1.
	 */
	int slideCount = 0;
	boolean inSection;
	XmlElement pendingElement;
	XmlElement bulletColorParent;
	XmlElement solidFillParent;
	/** true while reading a slide layout part */
	boolean inLayout;
	XmlElement blueModParent;
	/**
	 * applyFillColor reads the first a:solidFill below this element.
	 */
	XmlElement cNvSpParent;
	boolean hasSolidFill;
	/**
	 * Copied onto the fresh run that resetRun creates.
	 */
	XmlElement runProps;
	XmlElement lnParent;
	XmlElement breakParent;
	XmlElement cNvPrParent;
	int listLevel = 0;
	XmlElement buColorElement;
	/**
	 * XML of the paragraph being read; the level, bullet, indent and alignment helpers read its
	 * a:pPr descendants.
	 */
	XmlElement currentParagraph;
	XmlElement buFontParent;
	XmlElement styleRefParent;
	XmlElement noBulletParent;
	/**
	 * Shape whose text is being read; the formatting lookups cast it to ShapeTreeElementNonTable,
	 * so they need a non-table shape.
	 */
	ShapeTreeElement currentShape;
	XmlElement buSizeParent;
	XmlElement cNvCxnParent;
	boolean inGraphicFrame;
	/**
	 * When true, addXfrm adds to this shape's own xfrm instead of an a:xfrm inside a
	 * visual-properties element.
	 */
	boolean inGroupXfrm;
	XmlElement autoNumberParent;
	XmlElement blueOffParent;
	/**
	 * The slide, master or layout being read. Its relationship map serves addImage and
	 * getLayoutFilename.
	 */
	ElementSld currentSlide;
	/**
	 * Replaced at each a:theme root. resolveFontName converts typefaces through it, and
	 * applyColorValue records scheme slot colors into it.
	 */
	pptTheme currentTheme;
	XmlElement clrSchemeParent;
	XmlElement gsParent;
	public XmlElement rootXml;
	TableStyles tableStyles;
	TableStyle currentTableStyle;
	Border currentBorder;
	boolean borderSet;
	boolean fillSet;
	/**
	 * Set by applyColorValue from each color element; applyShading copies it into a table style
	 * background or border.
	 */
	ColorProperty currentColor;
	/**
	 * The open theme slot element (a:dk1, a:accent1 and so on); registerColorTarget attaches
	 * colors to it and keys themeColors by its tag.
	 */
	XmlElement themeColorElement;
	/**
	 * Slot tag such as "a:accent1" mapped to its RgbProperty. Created at the p:presentation root
	 * and filled by registerColorTarget.
	 */
	Map themeColors;
	/**
	 * Maps the aliases bg1, bg2, tx1 and tx2 to a slot name without prefix; resolveSchemeColor
	 * adds "a:" before looking the slot up in themeColors. Created at the p:presentation root.
	 */
	Map schemeAliases;
	String lastTag;
	/** the last color element read. Used to apply modifiers (eg tint) */
	XmlElement lastColorElement;
	XmlElement pendingShadow;
	XmlElement effectParent;
	XmlElement fillRefParent;
	XmlElement lnRefParent;
	XmlElement fontRefParent;
	XmlElement outerShdwParent;
	XmlElement spcParent;
	XmlElement tabParent;
	XmlElement tintParent;
	XmlElement lumParent;
	XmlElement satParent;
	XmlElement alphaParent;
	XmlElement hueParent;
	XmlElement shadeParent;
	XmlElement fillOverlayParent;
	XmlElement gradStopParent;
	XmlElement effectLstParent;
	XmlElement cubicParent;
	XmlElement custDashParent;
	XmlElement cxnParent;
	XmlElement contourParent;
	XmlElement extrusionParent;
	XmlElement defaultRunParent;
	XmlElement defaultPPrParent;
	XmlElement dk1Parent;
	XmlElement dk2Parent;
	XmlElement viewPrElement;
	XmlElement tblStyleLstElement;
	XmlElement lnStyleParent;
	XmlElement effectStyleParent;
	XmlElement tcTxStyleParent;
	XmlElement endParaRunParent;
	boolean hasExtLst;
	XmlElement extraClrSchemeParent;
	XmlElement extraClrSchemeParent2;
	XmlElement bevelParent;
	XmlElement tcFillParent;
	XmlElement fillOverlayChild;
	XmlElement presPropsElement;
	XmlElement clrMruParent;
	XmlElement pathParent;
	XmlElement pathFillParent;
	XmlElement lnEndParent;
	XmlElement lnStartParent;
	XmlElement arcParent;
	XmlElement closeParent;
	XmlElement pathLinesParent;
	XmlElement posParent;
	XmlElement ptParent;
	/**
	 * Set at each a:theme root. addImage then resolves ids through the theme's relationships when
	 * neither a slide nor a layout is being read.
	 */
	boolean themeSet;
	XmlElement duotoneParent;
	boolean inTextBody;
	/** true while reading a slide part */
	boolean inSlide;
	/**
	 * addXfrm uses its visual properties for shapes outside a group.
	 */
	ElementShapeTree currentShapeTree;
	XmlElement bgPrElement;
	XmlElement bgRefParent;
	XmlElement groupParent;
	/**
	 * Chooses the current shape's visual properties in addXfrm and makes addImage call setInd on
	 * the shape.
	 */
	boolean inGroup;
	boolean inSlideLayout;
	ElementSlideMaster currentMaster;
	/**
	 * The header section until the first slide root replaces it. It also caches the layout file
	 * name used by the formatting lookups.
	 */
	ElementSection currentSection;
	boolean sectionStarted;
	ParaStyle currentParaStyle;
	/**
	 * appendText inserts it just before the next new text element.
	 */
	ElementLink pendingLink;
	boolean inLink = false;
	String pendingText;
	int textOffset = 0;
	ElementBlock currentBlock;
	ElementTextbox currentTextbox;
	/**
	 * addImage gives it the picture index and sets it legit.
	 */
	ElementPict currentPict;

	// store the indices of any parsed pictures, because one may be referenced multiple times
	Map pictureIndices = new HashMap();
	/** false until the root element of the current part has been seen */
	boolean rootStarted = false;
	/**
	 * One StackVars per open non-v: element, root included. Handler tables live here, and
	 * getElementPath reads the tag names from it.
	 */
	List elementStack = new ArrayList();
	/**
	 * Handler matched at the latest start. It receives characters until the next start or any end
	 * clears it.
	 */
	OfficeMLHandler currentHandler = null;
	String currentTagName;
	/**
	 * Starts with one entry that points at the document body; its top is where appendText and the
	 * list and paragraph helpers write.
	 */
	ElementDeque docPosStack = new ElementDeque();
	/**
	 * Typeface name mapped to the FontAttributes returned by createFontAttributes, so each name is
	 * registered with the header once.
	 */
	Map fontCache = new HashMap();


	public PptxImporter(OpcPackageReader relationshipSource)
	{
		this.relationshipSource = relationshipSource;

		document.getHeader().setTemplateFormat(10);
		document.getHeader().setWidows(true);
		// Used until the first slide root swaps in that slide's own section.
		currentSection = document.getHeader().getSection();
		// The first write position points at the body, so slide sections added by startRootElement
		// land there.
		DocPos docPos = new DocPos();
		docPosStack.add(docPos);
		docPos.elements = document.getBody();

		// Rebuilds the static tables, replacing the maps that every instance reads.
		initMaps();
		// A value that is not a whole number makes Integer.parseInt throw NumberFormatException; a
		// missing or empty value keeps 96.
		String val = EvsavoReports.getProperty("default.image.dpi");
		if (val != null && val.length() > 0)
			imageDpi = Integer.parseInt(val);
	}


	/**
	 * Returns the Document object built from the data.
	 *
	 * @return the Evsavo Reports Document object.
	 */
	@Override
	public Document getDocument()
	{
		return document;
	}


	/**
	 * Converts the data passed into a Document object.
	 *
	 * @param data the data to be converted.
	 * @throws WordMLException if the stream does not hold a valid file.
	 * @throws IOException     if an I/O error occurs
	 */
	@Override
	public void parse(final InputStream data) throws WordMLException, IOException
	{
		try
		{
			Checks.verify();
			// convert(this) makes the package reader call back into this object for the package's
			// parts; reset then runs after a normal finish.
			OpcPackageReader pr = new OpcPackageReader(10, data);
			pr.convert(this);
			pr.reset();
		} catch (TinyException te)
		{
			// The callbacks wrap each WordMLException from a handler in a TinyException;
			// unwrapping it here lets the caller see the handler's own exception.
			if (te.getCause() instanceof WordMLException)
				throw (WordMLException) te.getCause();
			// Any other failure is reported with the element path and start count at the point
			// where parsing stopped.
			throw new WordMLException(te, 2, getElementPath(), getElementDepth());
		}
	}


	/**
	 * Returns the current element that we are processing and parents.
	 *
	 * @return the current location in the XML as an element path. Each element
	 * is followed by '/'.
	 */
	@Override
	public String getElementPath()
	{
		StringBuffer path = new StringBuffer();

		// Example: with p:sld, p:cSld and p:spTree open, the result is "p:sld/p:cSld/p:spTree/";
		// with nothing open it is "".
		for (int loop = 0; loop < elementStack.size(); loop++)
		{
			StackVars stackVars = (StackVars) elementStack.get(loop);
			path.append(stackVars.tagName).append('/');
		}

		return path.substring(0, path.length());
	}

	/**
	 * Returns the number of elements started so far.
	 *
	 * @return the count of elements started.
	 */
	@Override
	public int getElementDepth()
	{
		return depth;
	}

	/**
	 * Returns the Theme object associated with this file.
	 *
	 * @return the Theme object associated with this file.
	 */
	@Override
	public Theme getTheme2()
	{
		Checks.verify();
		return document.getHeader().getTheme();
	}


	@Override
	public void setXmlSource(XmlSaxHandler xmlSource)
	{
		this.xmlSource = xmlSource;
		// The next element is then dispatched as the root of a new part.
		rootStarted = false;
	}


	@Override
	public void finishDocument()
	{
	}


	/**
	 * Handle the start of an element.
	 *
	 * @param uri        the namespace URI
	 * @param localName  the local name of the element
	 * @param name       the element name
	 * @param attributes the attributes of the element
	 * @throws TinyException if an error occurs
	 */
	@Override
	public void startElement(String uri, String localName, final String name, XmlAttributes attributes) throws TinyException
	{
		try
		{
			// Elements whose name starts with v: leave no trace on the stacks or the counter.
			// Their non-v: children are handled as children of the nearest open non-v: ancestor.
			String tag = getQualifiedName(uri, localName);
			if (tag.startsWith("v:"))
				return;

			depth++;
			elementStack.add(new StackVars(tag));
			// Cleared first so text inside this element never reaches the previous element's
			// handler.
			currentHandler = null;

			OfficeMLReader.OfficeMLAttributes OfficeMLAtt = new OfficeMLReader.OfficeMLAttributes(attributes);

			// The first element of each part sets up the part instead of being matched against a
			// table.
			if (!rootStarted)
			{
				startRootElement(tag, OfficeMLAtt);
				return;
			}

			XmlElement xML = new XmlElement(tag);
			copyAttributes(OfficeMLAtt, xML);
			// The parent's XmlElement, taken before the new element is pushed. xmlStack is never
			// empty here because startRootElement has pushed the part root.
			XmlElement tail = (XmlElement) xmlStack.getLast();
			xmlStack.add(xML);
			// The iterator starts just past the parent, so previous() gives the parent's
			// StackVars. Every path through the body breaks, so only the parent's table is
			// consulted, never a grandparent's.
			ListIterator iStack = elementStack.listIterator(elementStack.size() - 1);
			while (iStack.hasPrevious())
			{
				StackVars stackVars = (StackVars) iStack.previous();
				if (stackVars.handlers != null)
				{
					Map handoffTable = stackVars.handlers;
					// handlers registered by the parent element
					currentHandler = (OfficeMLHandler) handoffTable.get(tag);
					// A matched element is not attached to the parent's XmlElement; the handler
					// decides what to keep. Its StackVars is on top, so setCurrentHandlers called
					// from onStartTag installs the table for this element's children.
					if (currentHandler != null)
					{
						currentTagName = tag;
						currentHandler.onStartTag(this, tag, OfficeMLAtt);
						break;
					}
				}
				// With no table on the parent, or no entry for the tag, the element is kept under
				// the parent's XML so later lookups such as getFirstDescendent can find it.
				tail.addChild(xML);
				break;
			}
		} catch (WordMLException wordMLException)
		{
			throw new TinyException(wordMLException);
		}
	}

	/**
	 * Handle the end of an element.
	 *
	 * @param uri       the namespace URI
	 * @param localName the local name of the element
	 * @param name      the element name
	 * @throws TinyException if an error occurs
	 */
	@Override
	public void endElement(String uri, String localName, final String name) throws TinyException
	{
		// Elements with the v: prefix were never pushed by startElement, so nothing is popped.
		if (getQualifiedName(uri, localName).startsWith("v:"))
			return;
		// Popped before the handler runs, so onEndTag no longer sees the ended element on
		// xmlStack.
		xmlStack.remove(xmlStack.size() - 1);

		try
		{
			String tag = getQualifiedName(uri, localName);
			// Unlike startElement, ancestors without a table are skipped. The first table found is
			// consulted whether or not it holds the tag, and the search stops there. For a part
			// root there is no earlier entry, so no handler runs.
			ListIterator iStack = elementStack.listIterator(elementStack.size() - 1);
			while (iStack.hasPrevious())
			{
				StackVars stackVars = (StackVars) iStack.previous();
				if (stackVars.handlers == null)
					continue;
				Map handoffTable = stackVars.handlers;
				OfficeMLHandler handler = (OfficeMLHandler) handoffTable.get(tag);
				if (handler != null)
				{
					// Found a handler - call its onEndTag() method.
					handler.onEndTag(this, tag);
				}
				break;
			}

			// Removed after onEndTag, so a table the ended element installed disappears with it.
			elementStack.remove(elementStack.size() - 1);
			// Text that follows an end tag is not delivered to any handler.
			currentHandler = null;
		} catch (WordMLException wordMLException)
		{
			throw new TinyException(wordMLException);
		}
	}


	/**
	 * Characters.
	 *
	 * @param chars  Characters array
	 * @param offset Offset
	 * @param length Length
	 * @throws TinyException if an error occurs
	 */
	@Override
	public void characters(final char chars[], final int offset, final int length) throws TinyException
	{
		try
		{
			// Text is delivered only while the latest event was a matched start, so text after a
			// nested child's end is dropped.
			if (currentHandler != null)
				currentHandler.onText(this, currentTagName, new String(chars, offset, length));
		} catch (WordMLException wordMLException)
		{
			throw new TinyException(wordMLException);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws TinyException {}

	@Override
	public void endPrefixMapping(String prefix) throws TinyException {}


	private void initMaps()
	{
		// Each constructor call rebuilds every table inside this lock. Table keys are prefixed tag
		// names, as startElement builds them, so a tag with a different prefix finds no handler.
		synchronized (PptxImporter.class)
		{
			topLevelHandlers = new HashMap();
			topLevelHandlers.put("p:sldMasterIdLst", new SldMasterIdLstHandler());
			topLevelHandlers.put("p:sldSz", new SlideSizeHandler());
			topLevelHandlers.put("p:defaultTextStyle", new DefaultTextStyleHandler2());

			coreHandlers = new HashMap();
			coreHandlers.put("dc:creator", new AuthorHandler());
			coreHandlers.put("dc:description", new DescriptionAppendHandler());
			coreHandlers.put("dc:keywords", new KeywordsHandler());
			coreHandlers.put("dc:subject", new SubjectTextHandler());
			coreHandlers.put("dc:title", new TitleHandler());

			clrMruHandlers = new HashMap();
			clrMruHandlers.put("p:clrMru", new ClrMruHandler());

			srgbHandlers = new HashMap();
			srgbHandlers.put("a:srgbClr", new PropertiesHandler());

			presentationHandlers = new HashMap();
			presentationHandlers.put("p:cSld", new ParagraphStartHandler());
			presentationHandlers.put("p:txStyles", new GroupShapeHandler());
			presentationHandlers.put("p:clrMap", new ColorMapHandler());
			presentationHandlers.put("p:hf", new HeaderFooterHandler());
			presentationHandlers.put("p:sldLayoutIdLst", new SldLayoutIdLstHandler());
			presentationHandlers.put("p:timing", new TimingHandler());
			presentationHandlers.put("p:transition", new TransitionHandler());

			sldMasterIdHandlers = new HashMap();
			sldMasterIdHandlers.put("p:sldMasterId", new MasterIdListHandler());

			slideLayoutHandlers = new HashMap();
			slideLayoutHandlers.put("p:cSld", new ParagraphStartHandler());
			slideLayoutHandlers.put("p:clrMapOvr", new ColorMapOverrideHandler2());
			slideLayoutHandlers.put("p:timing", new TimingHandler());
			slideLayoutHandlers.put("p:hf", new HeaderFooterHandler());

			slideHandlers = new HashMap();
			slideHandlers.put("p:cSld", new ParagraphStartHandler());
			slideHandlers.put("p:clrMapOvr", new ColorMapOverrideHandler2());
			slideHandlers.put("p:timing", new TimingHandler2());
			slideHandlers.put("p:transition", new TransitionHandler2());

			// Installed for the children of p:clrMapOvr in masters and slides.
			clrMapOvrHandlers = new HashMap();
			clrMapOvrHandlers.put("a:masterClrMapping", new ColorMapOverrideHandler());
			clrMapOvrHandlers.put("a:overrideClrMapping", new ClrMapOverrideHandler());

			slideCommonHandlers = new HashMap();
			slideCommonHandlers.put("p:bg", new SlideBackgroundHandler());
			slideCommonHandlers.put("p:extLst", new SlideCommonHandler());
			slideCommonHandlers.put("p:spTree", new ShapeTreeHandler2());

			// Children of p:bg: a style reference or explicit background properties.
			bgRefHandlers = new HashMap();
			bgRefHandlers.put("p:bgRef", new ShapeHandler2());
			bgRefHandlers.put("p:bgPr", new ShapeGroupHandler());

			colorChoiceHandlers = new HashMap();
			colorChoiceHandlers.put("a:sysClr", new ElementAttributesHandler());
			colorChoiceHandlers.put("a:srgbClr", new PropertiesHandler());
			colorChoiceHandlers.put("a:schemeClr", new AttributesForwardHandler());

			fillChoiceHandlers = new HashMap();
			fillChoiceHandlers.put("a:solidFill", new PropertyTagHandler());
			fillChoiceHandlers.put("a:gradFill", new ShapePropsChildHandler());
			fillChoiceHandlers.put("a:blipFill", new FillStyleHandler());
			fillChoiceHandlers.put("a:noFill", new FillPropertiesHandler());
			fillChoiceHandlers.put("a:pattFill", new BorderBackgroundHandler());
			fillChoiceHandlers.put("a:effectLst", new RunPropertiesHandler());

			shapeTreeHandlers = new HashMap();
			shapeTreeHandlers.put("p:sp", new ShapeHandler());
			shapeTreeHandlers.put("p:nvGrpSpPr", new SimpleStartHandler());
			shapeTreeHandlers.put("p:grpSpPr", new EndHandler());
			shapeTreeHandlers.put("p:pic", new PictShapeHandler());
			shapeTreeHandlers.put("p:graphicFrame", new PictureEndHandler());
			shapeTreeHandlers.put("p:grpSp", new GroupShapeTreeHandler());
			shapeTreeHandlers.put("p:cxnSp", new ConnectorShapeHandler());

			styleRefHandlers = new HashMap();
			styleRefHandlers.put("a:effectRef", new StyleRefHandler());
			styleRefHandlers.put("a:fillRef", new StyleRefHandler2());
			styleRefHandlers.put("a:fontRef", new TcTxStyleHandler());
			styleRefHandlers.put("a:lnRef", new ShapeStyleHandler2());

			colorChoice2Handlers = new HashMap();
			colorChoice2Handlers.put("a:schemeClr", new AttributesForwardHandler());
			colorChoice2Handlers.put("a:scrgbClr", new AttributesPassHandler());
			colorChoice2Handlers.put("a:sysClr", new ElementAttributesHandler());
			colorChoice2Handlers.put("a:srgbClr", new PropertiesHandler());
			colorChoice2Handlers.put("a:prstClr", new AttributesHandler());
			colorChoice2Handlers.put("a:hslClr", new BlankHandler());

			// Its single entry receives each table style in the table style list part.
			tblStyleHandlers = new HashMap();
			tblStyleHandlers.put("a:tblStyle", new TableStyleHandler2());

			// The nine table regions; each region gets its own handler class.
			tblPartHandlers = new HashMap();
			tblPartHandlers.put("a:wholeTbl", new WholeTableStyleHandler());
			tblPartHandlers.put("a:band1H", new TableStyleHandler());
			tblPartHandlers.put("a:band2H", new Band2HorzHandler());
			tblPartHandlers.put("a:band1V", new Band1VertHandler());
			tblPartHandlers.put("a:band2V", new Band2VertStyleHandler());
			tblPartHandlers.put("a:lastCol", new LastColumnStyleHandler());
			tblPartHandlers.put("a:firstCol", new FirstColumnStyleHandler());
			tblPartHandlers.put("a:lastRow", new TableStyleLastRowHandler());
			tblPartHandlers.put("a:firstRow", new TableStyleFirstRowHandler());

			tcStyleHandlers = new HashMap();
			tcStyleHandlers.put("a:tcStyle", new TableStyleHandler3());
			tcStyleHandlers.put("a:tcTxStyle", new TableRegionStyleHandler());

			tcStyleHandlers2 = new HashMap();
			tcStyleHandlers2.put("a:tcStyle", new TableStyleHandler3());
			tcStyleHandlers2.put("a:tcTxStyle", new TableRegionStyleHandler());

			tcStyleHandlers3 = new HashMap();
			tcStyleHandlers3.put("a:tcTxStyle", new TableRegionStyleHandler());
			tcStyleHandlers3.put("a:tcStyle", new TableStyleHandler3());

			tcPrHandlers = new HashMap();
			tcPrHandlers.put("a:fill", new TextRunPropsHandler());
			tcPrHandlers.put("a:tcBdr", new TableCellBorderHandler());

			// The six edge children of a cell border element.
			borderEdgeHandlers = new HashMap();
			borderEdgeHandlers.put("a:left", new LeftBorderHandler());
			borderEdgeHandlers.put("a:right", new RightBorderHandler());
			borderEdgeHandlers.put("a:top", new TopBorderHandler());
			borderEdgeHandlers.put("a:bottom", new BottomBorderHandler());
			borderEdgeHandlers.put("a:insideH", new InsideHorzBorderHandler());
			borderEdgeHandlers.put("a:insideV", new InsideVertBorderHandler());

			fontRefHandlers = new HashMap();
			fontRefHandlers.put("a:fontRef", new TcTxStyleHandler());
			fontRefHandlers.put("a:schemeClr", new AttributesForwardHandler());
			fontRefHandlers.put("a:srgbClr", new PropertiesHandler());
			fontRefHandlers.put("a:sysClr", new ElementAttributesHandler());

			fillOnlyHandlers = new HashMap();
			fillOnlyHandlers.put("a:solidFill", new PropertyTagHandler());
			fillOnlyHandlers.put("a:noFill", new FillPropertiesHandler());

			lnHandlers = new HashMap();
			lnHandlers.put("a:ln", new LineStyleHandler());

			graphicFrameHandlers = new HashMap();
			graphicFrameHandlers.put("p:nvGraphicFramePr", new NonVisPrHandler());
			graphicFrameHandlers.put("p:xfrm", new GraphicFrameXfrmHandler());
			graphicFrameHandlers.put("a:graphic", new GraphicHandler());

			nvFrameHandlers = new HashMap();
			nvFrameHandlers.put("p:cNvPr", new NonVisChildHandler());
			nvFrameHandlers.put("p:cNvGraphicFramePr", new GraphicFrameNvHandler());
			nvFrameHandlers.put("p:nvPr", new NonVisPropsHandler());

			frameLocksHandlers = new HashMap();
			frameLocksHandlers.put("a:graphicFrameLocks", new GraphicFrameLocksHandler());

			graphicDataHandlers = new HashMap();
			graphicDataHandlers.put("a:graphicData", new GraphicDataHandler());

			graphicHandlers = new HashMap();
			graphicHandlers.put("a:tbl", new TableFrameHandler());
			graphicHandlers.put("c:chart", new ChartHandler());

			tblHandlers = new HashMap();
			tblHandlers.put("a:tblPr", new TableStylePropsHandler());
			tblHandlers.put("a:tblGrid", new SimpleEndHandler());
			tblHandlers.put("a:tr", new TableRowHandler2());

			tableStyleIdHandlers = new HashMap();
			tableStyleIdHandlers.put("a:tableStyleId", new TableStyleIdHandler());

			gridHandlers = new HashMap();
			gridHandlers.put("a:gridCol", new WidthHandler());

			tcHandlers = new HashMap();
			tcHandlers.put("a:tc", new TableCellHandler());

			cellBodyHandlers = new HashMap();
			cellBodyHandlers.put("a:txBody", new TextBodyHandler());
			cellBodyHandlers.put("a:tcPr", new TableCellPropsHandler2());

			textParaHandlers = new HashMap();
			textParaHandlers.put("a:p", new ParagraphHandler3());

			paraChildHandlers = new HashMap();
			paraChildHandlers.put("a:pPr", new ParagraphFieldHandler());
			paraChildHandlers.put("a:r", new TextBodyHandler2());
			paraChildHandlers.put("a:endParaRPr", new ParagraphEndHandler());

			runHandlers = new HashMap();
			runHandlers.put("a:rPr", new TextRunHandler3());
			runHandlers.put("a:t", new RunEndHandler());

			// All six line edges share one handler class, with a separate instance for each key.
			lnEdgeHandlers = new HashMap();
			lnEdgeHandlers.put("a:lnL", new TcPrHandler());
			lnEdgeHandlers.put("a:lnR", new TcPrHandler());
			lnEdgeHandlers.put("a:lnT", new TcPrHandler());
			lnEdgeHandlers.put("a:lnB", new TcPrHandler());
			lnEdgeHandlers.put("a:lnTlToBr", new TcPrHandler());
			lnEdgeHandlers.put("a:lnBlToTr", new TcPrHandler());
			lnEdgeHandlers.put("a:solidFill", new PropertyTagHandler());
			lnEdgeHandlers.put("a:noFill", new FillPropertiesHandler());

			lineHandlers = new HashMap();
			lineHandlers.put("a:bevel", new LineBevelHandler());
			lineHandlers.put("a:custDash", new OutlineHandler());
			lineHandlers.put("a:gradFill", new ShapePropsChildHandler());
			lineHandlers.put("a:headEnd", new OutlineListHandler());
			lineHandlers.put("a:miter", new ShapeEffectHandler());
			lineHandlers.put("a:noFill", new FillPropertiesHandler());
			lineHandlers.put("a:pattFill", new BorderBackgroundHandler());
			lineHandlers.put("a:prstDash", new GroupChildListHandler());
			lineHandlers.put("a:round", new LineHandler());
			lineHandlers.put("a:solidFill", new PropertyTagHandler());
			lineHandlers.put("a:tailEnd", new LinePropsHandler());

			picHandlers = new HashMap();
			picHandlers.put("p:nvPicPr", new ShapeCloseHandler());
			picHandlers.put("p:blipFill", new FillStyleHandler());
			picHandlers.put("p:spPr", new PictureShapeHandler());

			picNvHandlers = new HashMap();
			picNvHandlers.put("p:cNvPr", new NonVisPrDescrHandler());
			picNvHandlers.put("p:cNvPicPr", new NonVisualPropsHandler());
			picNvHandlers.put("p:nvPr", new NonVisPropsHandler());

			picLocksHandlers = new HashMap();
			picLocksHandlers.put("a:picLocks", new PicPropsHandler());

			blipHandlers = new HashMap();
			blipHandlers.put("a:blip", new PicHandler());
			blipHandlers.put("a:stretch", new ConnectorHandler());
			blipHandlers.put("a:srcRect", new GroupChildHandler());
			blipHandlers.put("a:tile", new TileHandler());

			duotoneHandlers = new HashMap();
			duotoneHandlers.put("a:duotone", new BlipHandler());

			blipColorHandlers = new HashMap();
			blipColorHandlers.put("a:schemeClr", new AttributesForwardHandler());

			fillRectHandlers = new HashMap();
			fillRectHandlers.put("a:fillRect", new ExtensionHandler());

			grpNvHandlers = new HashMap();
			grpNvHandlers.put("p:cNvPr", new NonVisChildHandler());
			grpNvHandlers.put("p:cNvGrpSpPr", new NonVisPropsHandler2());
			grpNvHandlers.put("p:nvPr", new NonVisPropsHandler());

			spLocksHandlers = new HashMap();
			spLocksHandlers.put("a:spLocks", new ShapeLocksHandler());

			// Left empty on purpose; see the field comment for how startElement and endElement
			// treat it.
			emptyHandlers = new HashMap();

			phHandlers = new HashMap();
			phHandlers.put("p:ph", new PlaceholderShapeHandler());

			shapeChildHandlers = new HashMap();
			shapeChildHandlers.put("p:cxnSp", new ConnectorShapeHandler());
			shapeChildHandlers.put("p:graphicFrame", new PictureEndHandler());
			shapeChildHandlers.put("p:grpSp", new GroupShapeTreeHandler());
			shapeChildHandlers.put("p:grpSpPr", new EndHandler());
			shapeChildHandlers.put("p:nvGrpSpPr", new SimpleStartHandler());
			shapeChildHandlers.put("p:pic", new PictShapeHandler());
			shapeChildHandlers.put("p:sp", new ShapeHandler());

			cxnHandlers = new HashMap();
			cxnHandlers.put("p:nvCxnSpPr", new ResetStateHandler());
			cxnHandlers.put("p:spPr", new VisualPropsHandler2());
			cxnHandlers.put("p:style", new ShapeStyleHandler());

			cxnNvHandlers = new HashMap();
			cxnNvHandlers.put("p:cNvPr", new NonVisChildHandler());
			cxnNvHandlers.put("p:cNvCxnSpPr", new NonVisPrHandler2());
			cxnNvHandlers.put("p:nvPr", new NonVisPropsHandler());

			spLocksHandlers2 = new HashMap();
			spLocksHandlers2.put("a:spLocks", new ShapeLocksHandler());

			xfrmHandlers = new HashMap();
			xfrmHandlers.put("a:xfrm", new VisualPropsHandler());

			spHandlers = new HashMap();
			spHandlers.put("p:txBody", new TextboxShapeHandler());
			spHandlers.put("p:nvSpPr", new ShapeIdHandler());
			spHandlers.put("p:spPr", new VisualPropsHandler2());
			spHandlers.put("p:style", new ShapeStyleHandler());

			spNvHandlers = new HashMap();
			spNvHandlers.put("p:cNvPr", new NonVisChildHandler());
			spNvHandlers.put("p:cNvSpPr", new NonVisShapeHandler());
			spNvHandlers.put("p:nvPr", new NonVisPropsHandler());

			spPrHandlers = new HashMap();
			spPrHandlers.put("a:xfrm", new VisualPropsHandler());
			spPrHandlers.put("a:ln", new RunPropsHandler2());
			spPrHandlers.put("a:prstGeom", new VisualGeomHandler());
			spPrHandlers.put("a:custGeom", new VisPrHandler());
			spPrHandlers.put("a:noFill", new FillPropertiesHandler());
			spPrHandlers.put("a:effectLst", new RunPropertiesHandler());
			spPrHandlers.put("a:gradFill", new ShapePropsChildHandler());
			spPrHandlers.put("a:solidFill", new PropertyTagHandler());
			spPrHandlers.put("a:blipFill", new FillStyleHandler());
			spPrHandlers.put("a:scene3d", new EffectStyleHandler3());
			spPrHandlers.put("a:sp3d", new EffectStyleHandler());

			lnPropsHandlers = new HashMap();
			lnPropsHandlers.put("a:avLst", new GeometryHandler());

			custGeomHandlers = new HashMap();
			custGeomHandlers.put("a:avLst", new GeometryHandler());
			custGeomHandlers.put("a:ahLst", new CustomGeomListHandler());
			custGeomHandlers.put("a:cxnLst", new CustomGeometryHandler());
			custGeomHandlers.put("a:gdLst", new CustomGeomHandler());
			custGeomHandlers.put("a:pathLst", new PathListHandler2());
			custGeomHandlers.put("a:rect", new CustomGeomPathHandler());

			ahHandlers = new HashMap();
			ahHandlers.put("a:ahPolar", new AdjustListHandler());
			ahHandlers.put("a:ahXY", new AhListHandler());

			pos1Handlers = new HashMap();
			pos1Handlers.put("a:pos", new ConnectionHandler());

			pos2Handlers = new HashMap();
			pos2Handlers.put("a:pos", new ConnectionHandler());

			gdHandlers = new HashMap();
			gdHandlers.put("a:gd", new GeometryListHandler());

			gd2Handlers = new HashMap();
			gd2Handlers.put("a:gd", new GeometryListHandler());

			cxnHandlers2 = new HashMap();
			cxnHandlers2.put("a:cxn", new ConnectionListHandler());

			posHandlers = new HashMap();
			posHandlers.put("a:pos", new ConnectionHandler());

			pathHandlers = new HashMap();
			pathHandlers.put("a:path", new FillPathHandler());

			pathCmdHandlers = new HashMap();
			pathCmdHandlers.put("a:fillToRect", new PathEndHandler());
			pathCmdHandlers.put("a:arcTo", new PathHandler2());
			pathCmdHandlers.put("a:close", new PathHandler3());
			pathCmdHandlers.put("a:cubicBezTo", new PathListHandler());
			pathCmdHandlers.put("a:lnTo", new PathTargetHandler());
			pathCmdHandlers.put("a:moveTo", new PathHandler());
			pathCmdHandlers.put("a:quadBezTo", new GeomPathHandler());

			ptHandlers = new HashMap();
			ptHandlers.put("a:pt", new ConditionalRunHandler());

			lineStyleHandlers = new HashMap();
			lineStyleHandlers.put("a:solidFill", new PropertyTagHandler());
			lineStyleHandlers.put("a:noFill", new LineNoFillHandler());
			lineStyleHandlers.put("a:miter", new LineMiterHandler());
			lineStyleHandlers.put("a:headEnd", new LineHeadEndHandler());
			lineStyleHandlers.put("a:tailEnd", new LineTailEndHandler());
			lineStyleHandlers.put("a:prstDash", new GroupChildListHandler());
			lineStyleHandlers.put("a:gradFill", new ShapePropsChildHandler());
			lineStyleHandlers.put("a:round", new LineHandler());

			clrHandlers = new HashMap();
			clrHandlers.put("a:schemeClr", new AttributesForwardHandler());
			clrHandlers.put("a:srgbClr", new PropertiesHandler());

			xfrmChildHandlers = new HashMap();
			xfrmChildHandlers.put("a:off", new OffsetHandler());
			xfrmChildHandlers.put("a:ext", new ExtHandler());
			xfrmChildHandlers.put("a:chOff", new ChildOffsetHandler());
			xfrmChildHandlers.put("a:chExt", new ChildExtentHandler());

			paragraphHandlers = new HashMap();
			paragraphHandlers.put("a:p", new TextParagraphHandler());
			paragraphHandlers.put("a:bodyPr", new ListItemHandler());
			paragraphHandlers.put("a:lstStyle", new ParagraphListHandler());

			bodyPrHandlers = new HashMap();
			bodyPrHandlers.put("a:normAutofit", new ShapeChildAddHandler());
			bodyPrHandlers.put("a:scene3d", new EffectStyleHandler3());
			bodyPrHandlers.put("a:sp3d", new EffectStyleHandler());
			bodyPrHandlers.put("a:prstTxWarp", new EffectStyleHandler2());
			bodyPrHandlers.put("a:spAutoFit", new BodyPropsHandler());

			txStyleHandlers = new HashMap();
			txStyleHandlers.put("p:titleStyle", new TitleStyleHandler());
			txStyleHandlers.put("p:bodyStyle", new BodyStyleHandler());
			txStyleHandlers.put("p:otherStyle", new OtherStyleHandler());

			// lvlHandlers, lvlHandlers2 and lvlHandlers3 have the same entries. lvlHandlers4 swaps
			// a:extLst for a:defPPr, and lvlHandlers5 has both.
			lvlHandlers = new HashMap();
			lvlHandlers.put("a:lvl1pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl2pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl3pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl4pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl5pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl6pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl7pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl8pPr", new PlaceholderHandler());
			lvlHandlers.put("a:lvl9pPr", new PlaceholderHandler());
			lvlHandlers.put("a:extLst", new StyleListHandler());

			lvlHandlers2 = new HashMap();
			lvlHandlers2.put("a:lvl1pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl2pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl3pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl4pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl5pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl6pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl7pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl8pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:lvl9pPr", new PlaceholderHandler());
			lvlHandlers2.put("a:extLst", new StyleListHandler());

			lvlHandlers3 = new HashMap();
			lvlHandlers3.put("a:lvl1pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl2pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl3pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl4pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl5pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl6pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl7pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl8pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:lvl9pPr", new PlaceholderHandler());
			lvlHandlers3.put("a:extLst", new StyleListHandler());

			lvlHandlers4 = new HashMap();
			lvlHandlers4.put("a:lvl1pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl2pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl3pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl4pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl5pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl6pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl7pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl8pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:lvl9pPr", new PlaceholderHandler());
			lvlHandlers4.put("a:defPPr", new DefaultParaPropsHandler());

			lvlHandlers5 = new HashMap();
			lvlHandlers5.put("a:lvl1pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl2pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl3pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl4pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl5pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl6pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl7pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl8pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:lvl9pPr", new PlaceholderHandler());
			lvlHandlers5.put("a:defPPr", new DefaultParaPropsHandler());
			lvlHandlers5.put("a:extLst", new StyleListHandler());

			defRPrHandlers = new HashMap();
			defRPrHandlers.put("a:defRPr", new DefRPrHandler());

			paraPropHandlers = new HashMap();
			paraPropHandlers.put("a:buNone", new TextPropsChildHandler());
			paraPropHandlers.put("a:defRPr", new ParagraphHandler());
			paraPropHandlers.put("a:spcBef", new ListStyleHandler2());
			paraPropHandlers.put("a:spcAft", new RunPropsHandler());
			paraPropHandlers.put("a:buFont", new ParagraphPropertiesHandler());
			paraPropHandlers.put("a:buChar", new ParagraphPropsHandler());
			paraPropHandlers.put("a:buClr", new ParaPropsHandler());
			paraPropHandlers.put("a:buSzPct", new DefaultPprChildHandler());
			paraPropHandlers.put("a:buFontTx", new DefaultPropertiesHandler());

			rPrHandlers = new HashMap();
			rPrHandlers.put("a:solidFill", new PropertyTagHandler());
			rPrHandlers.put("a:latin", new RunPropsHandler3());
			rPrHandlers.put("a:ea", new DefaultFontHandler());
			rPrHandlers.put("a:cs", new TextRunPropsHandler2());
			rPrHandlers.put("a:ln", new LineStyleListHandler());
			rPrHandlers.put("a:effectLst", new RunPropertiesHandler());

			spacingHandlers = new HashMap();
			spacingHandlers.put("a:spcPct", new ParaSpacingHandler2());
			spacingHandlers.put("a:spcPts", new ParaSpacingHandler());

			paraRunHandlers = new HashMap();
			paraRunHandlers.put("a:r", new TextRunTextHandler());
			paraRunHandlers.put("a:endParaRPr", new ParagraphEndHandler());
			paraRunHandlers.put("a:pPr", new ParagraphFieldHandler());
			paraRunHandlers.put("a:fld", new TextRunHandler());
			paraRunHandlers.put("a:br", new LineBreakHandler());

			bulletHandlers = new HashMap();
			bulletHandlers.put("a:buFont", new BulletFontHandler());
			bulletHandlers.put("a:buAutoNum", new AutoNumberHandler());
			bulletHandlers.put("a:buChar", new BulletCharHandler());
			bulletHandlers.put("a:lnSpc", new RunPropertiesHandler2());
			bulletHandlers.put("a:spcBef", new ListStyleHandler2());
			bulletHandlers.put("a:spcAft", new RunPropsHandler());
			bulletHandlers.put("a:buClrTx", new DefaultRunPropsHandler());
			bulletHandlers.put("a:buSzTx", new PprChildHandler());
			bulletHandlers.put("a:buFontTx", new DefaultPropertiesHandler());
			bulletHandlers.put("a:buNone", new TextPropsChildHandler());
			bulletHandlers.put("a:tabLst", new TextPropsHandler());
			bulletHandlers.put("a:defRPr", new ParagraphHandler());

			rPrHandlers2 = new HashMap();
			rPrHandlers2.put("a:rPr", new TextRunHandler3());

			schemeHandlers = new HashMap();
			schemeHandlers.put("a:schemeClr", new AttributesForwardHandler());

			tabHandlers = new HashMap();
			tabHandlers.put("a:tab", new ListChildHandler());

			textRunHandlers = new HashMap();
			textRunHandlers.put("a:t", new TextRunEndHandler());
			textRunHandlers.put("a:rPr", new TextRunHandler3());

			textRunHandlers2 = new HashMap();
			textRunHandlers2.put("a:t", new TextRunEndHandler());
			textRunHandlers2.put("a:rPr", new TextRunHandler3());
			textRunHandlers2.put("a:pPr", new ParagraphFieldHandler());

			rPrChildHandlers = new HashMap();
			rPrChildHandlers.put("a:latin", new RunPropsHandler3());
			rPrChildHandlers.put("a:cs", new TextRunPropsHandler2());
			rPrChildHandlers.put("a:solidFill", new PropertyTagHandler());
			rPrChildHandlers.put("a:ln", new RunPropsHandler2());
			rPrChildHandlers.put("a:noFill", new FillPropertiesHandler());
			rPrChildHandlers.put("a:effectLst", new RunPropertiesHandler());
			rPrChildHandlers.put("a:hlinkClick", new HyperlinkHandler());

			rPrChildHandlers2 = new HashMap();
			rPrChildHandlers2.put("a:latin", new RunPropsHandler3());
			rPrChildHandlers2.put("a:cs", new TextRunPropsHandler2());
			rPrChildHandlers2.put("a:solidFill", new PropertyTagHandler());
			rPrChildHandlers2.put("a:ln", new RunPropsHandler2());
			rPrChildHandlers2.put("a:noFill", new FillPropertiesHandler());
			rPrChildHandlers2.put("a:effectLst", new RunPropertiesHandler());

			themeHandlers = new HashMap();
			themeHandlers.put("a:themeElements", new BooleanResetHandler());
			themeHandlers.put("a:extraClrSchemeLst", new ExtraClrSchemeHandler2());
			themeHandlers.put("a:objectDefaults", new ObjectDefaultsHandler());

			extraClrHandlers = new HashMap();
			extraClrHandlers.put("a:extraClrScheme", new ExtraClrSchemeHandler());

			fmtSchemeHandlers = new HashMap();
			fmtSchemeHandlers.put("a:fontScheme", new FontSchemeNameHandler());
			fmtSchemeHandlers.put("a:clrScheme", new ClrSchemeHandler());
			fmtSchemeHandlers.put("a:fmtScheme", new FormatSchemeHandler());

			clrSchemeHandlers2 = new HashMap();
			clrSchemeHandlers2.put("a:accent1", new BodyHandler());
			clrSchemeHandlers2.put("a:accent2", new ShapeChildHandler());
			clrSchemeHandlers2.put("a:accent3", new BodyChildHandler());
			clrSchemeHandlers2.put("a:accent4", new BackgroundHandler2());
			clrSchemeHandlers2.put("a:accent5", new BackgroundHandler());
			clrSchemeHandlers2.put("a:accent6", new ChildHandler());
			clrSchemeHandlers2.put("a:hlink", new EffectHandler());
			clrSchemeHandlers2.put("a:folHlink", new ParagraphHandler2());
			clrSchemeHandlers2.put("a:dk1", new TextRunHandler2());
			clrSchemeHandlers2.put("a:dk2", new ShapeChildHandler2());
			clrSchemeHandlers2.put("a:lt1", new SubElementHandler());
			clrSchemeHandlers2.put("a:lt2", new ChildAppendHandler());

			srgbHandlers2 = new HashMap();
			srgbHandlers2.put("a:srgbClr", new PropertiesHandler());

			srgbHandlers3 = new HashMap();
			srgbHandlers3.put("a:srgbClr", new PropertiesHandler());

			srgbHandlers4 = new HashMap();
			srgbHandlers4.put("a:srgbClr", new PropertiesHandler());

			colorSysHandlers = new HashMap();
			colorSysHandlers.put("a:sysClr", new ElementAttributesHandler());
			colorSysHandlers.put("a:srgbClr", new PropertiesHandler());

			colorSysHandlers2 = new HashMap();
			colorSysHandlers2.put("a:sysClr", new ElementAttributesHandler());
			colorSysHandlers2.put("a:srgbClr", new PropertiesHandler());

			colorSysHandlers3 = new HashMap();
			colorSysHandlers3.put("a:sysClr", new ElementAttributesHandler());
			colorSysHandlers3.put("a:srgbClr", new PropertiesHandler());

			colorSysHandlers4 = new HashMap();
			colorSysHandlers4.put("a:sysClr", new ElementAttributesHandler());
			colorSysHandlers4.put("a:srgbClr", new PropertiesHandler());

			fontSchemeHandlers = new HashMap();
			fontSchemeHandlers.put("a:majorFont", new MajorFontHandler2());
			fontSchemeHandlers.put("a:minorFont", new MinorFontHandler());

			fontHandlers = new HashMap();
			fontHandlers.put("a:latin", new MajorFontHandler());
			fontHandlers.put("a:ea", new DefaultFontHandler());
			fontHandlers.put("a:cs", new TextRunPropsHandler2());
			fontHandlers.put("a:font", new FontSchemeHandler());

			fontHandlers2 = new HashMap();
			fontHandlers2.put("a:latin", new ThemeFontHandler());
			fontHandlers2.put("a:ea", new DefaultFontHandler());
			fontHandlers2.put("a:cs", new TextRunPropsHandler2());
			fontHandlers2.put("a:font", new FontSchemeHandler());

			fmtStyleHandlers = new HashMap();
			fmtStyleHandlers.put("a:effectStyleLst", new FmtSchemeChildHandler());
			fmtStyleHandlers.put("a:lnStyleLst", new FmtSchemeHandler());
			fmtStyleHandlers.put("a:fillStyleLst", new FmtSchemeScopeHandler());
			fmtStyleHandlers.put("a:bgFillStyleLst", new FmtSchemeHandler2());

			effectStyleHandlers = new HashMap();
			effectStyleHandlers.put("a:effectStyle", new EffectStyleListHandler());

			effectHandlers = new HashMap();
			effectHandlers.put("a:effectLst", new RunPropertiesHandler());
			effectHandlers.put("a:scene3d", new EffectStyleHandler3());
			effectHandlers.put("a:sp3d", new EffectStyleHandler());

			effectChildHandlers = new HashMap();
			effectChildHandlers.put("a:outerShdw", new EffectListHandler());
			effectChildHandlers.put("a:fillOverlay", new EffectListHandler2());

			gradHandlers = new HashMap();
			gradHandlers.put("a:gradFill", new ShapePropsChildHandler());

			schemeHandlers2 = new HashMap();
			schemeHandlers2.put("a:srgbClr", new PropertiesHandler());
			schemeHandlers2.put("a:schemeClr", new AttributesForwardHandler());

			sceneHandlers = new HashMap();
			sceneHandlers.put("a:camera", new Scene3dHandler2());
			sceneHandlers.put("a:lightRig", new Scene3dHandler());

			shapeAvHandlers = new HashMap();
			shapeAvHandlers.put("a:avLst", new GeometryHandler());

			rotHandlers = new HashMap();
			rotHandlers.put("a:rot", new SceneLightHandler());

			rotHandlers2 = new HashMap();
			rotHandlers2.put("a:rot", new SceneLightHandler());

			sp3dHandlers = new HashMap();
			sp3dHandlers.put("a:bevelT", new Sp3dScopeHandler());
			sp3dHandlers.put("a:bevelB", new Sp3dHandler());
			sp3dHandlers.put("a:contourClr", new Shape3dHandler());
			sp3dHandlers.put("a:extrusionClr", new ExtrusionColorHandler());

			colorChoiceHandlers3 = new HashMap();
			colorChoiceHandlers3.put("a:schemeClr", new AttributesForwardHandler());
			colorChoiceHandlers3.put("a:srgbClr", new PropertiesHandler());
			colorChoiceHandlers3.put("a:sysClr", new ElementAttributesHandler());

			colorChoiceHandlers4 = new HashMap();
			colorChoiceHandlers4.put("a:schemeClr", new AttributesForwardHandler());
			colorChoiceHandlers4.put("a:srgbClr", new PropertiesHandler());
			colorChoiceHandlers4.put("a:sysClr", new ElementAttributesHandler());

			fillGradHandlers = new HashMap();
			fillGradHandlers.put("a:solidFill", new PropertyTagHandler());
			fillGradHandlers.put("a:gradFill", new ShapePropsChildHandler());

			gradFillHandlers = new HashMap();
			gradFillHandlers.put("a:gsLst", new TableColumnHandler());
			gradFillHandlers.put("a:lin", new ListAddHandler());
			gradFillHandlers.put("a:path", new FillPathHandler());
			gradFillHandlers.put("a:tileRect", new GradientFillHandler());

			gsHandlers = new HashMap();
			gsHandlers.put("a:gs", new GradientStopHandler());

			colorChoiceHandlers5 = new HashMap();
			colorChoiceHandlers5.put("a:schemeClr", new AttributesForwardHandler());
			colorChoiceHandlers5.put("a:scrgbClr", new AttributesPassHandler());
			colorChoiceHandlers5.put("a:sysClr", new ElementAttributesHandler());
			colorChoiceHandlers5.put("a:srgbClr", new PropertiesHandler());
			colorChoiceHandlers5.put("a:prstClr", new AttributesHandler());
			colorChoiceHandlers5.put("a:hslClr", new BlankHandler());

			// One entry per color modifier; applyColorValue installs this table on the color
			// element it has just read.
			colorModHandlers = new HashMap();
			colorModHandlers.put("a:alpha", new ConditionalAttachHandler());
			colorModHandlers.put("a:alphaMod", new ConditionalChildHandler22());
			colorModHandlers.put("a:alphaOff", new ShapeChildHandler3());
			colorModHandlers.put("a:blue", new ConditionalChildHandler5());
			colorModHandlers.put("a:blueMod", new ColorChildHandler());
			colorModHandlers.put("a:blueOff", new EffectChildHandler());
			colorModHandlers.put("a:comp", new ColorComplementHandler());
			colorModHandlers.put("a:gamma", new FillChildHandler());
			colorModHandlers.put("a:gray", new ConditionalChildHandler4());
			colorModHandlers.put("a:green", new ChildRelayHandler());
			colorModHandlers.put("a:greenMod", new GroupChildHandler3());
			colorModHandlers.put("a:greenOff", new GreenOffsetHandler());
			colorModHandlers.put("a:hue", new ConditionalChildHandler());
			colorModHandlers.put("a:hueMod", new TableCellChildHandler());
			colorModHandlers.put("a:hueOff", new LineChildHandler());
			colorModHandlers.put("a:inv", new ShapeExtraChildHandler());
			colorModHandlers.put("a:invGamma", new ConditionalAddHandler());
			colorModHandlers.put("a:lum", new GeomChildHandler());
			colorModHandlers.put("a:lumMod", new ColorTransformHandler());
			colorModHandlers.put("a:lumOff", new TransformHandler());
			colorModHandlers.put("a:red", new ConditionalAppendHandler());
			colorModHandlers.put("a:redMod", new ConditionalChildAppendHandler());
			colorModHandlers.put("a:redOff", new ConditionalChildHandler2());
			colorModHandlers.put("a:sat", new ConditionalChildHandler3());
			colorModHandlers.put("a:satMod", new TextBodyChildHandler());
			colorModHandlers.put("a:satOff", new TextRunChildHandler());
			colorModHandlers.put("a:shade", new ShadeHandler());
			colorModHandlers.put("a:tint", new SchemeColorTintHandler());

			fillBlipHandlers = new HashMap();
			fillBlipHandlers.put("a:solidFill", new PropertyTagHandler());
			fillBlipHandlers.put("a:gradFill", new ShapePropsChildHandler());
			fillBlipHandlers.put("a:blipFill", new FillStyleHandler());

			lnHandlers2 = new HashMap();
			lnHandlers2.put("a:ln", new LineStyleListHandler());

			presViewHandlers = new HashMap();
			presViewHandlers.put("p:gridSpacing", new ShapeTreeChildHandler());
			presViewHandlers.put("p:normalViewPr", new TableGridHandler());
			presViewHandlers.put("p:slideViewPr", new TableRowHandler());
			presViewHandlers.put("p:notesTextViewPr", new ShapeNvHandler());

			viewHandlers = new HashMap();
			viewHandlers.put("p:cSldViewPr", new ShapeTreeHandler());

			viewCHandlers = new HashMap();
			viewCHandlers.put("p:cViewPr", new TxBodyHandler());
			viewCHandlers.put("p:guideLst", new ListStyleHandler3());

			originHandlers = new HashMap();
			originHandlers.put("p:origin", new OriginHandler());
			originHandlers.put("p:scale", new GroupChildHandler2());

			guideHandlers = new HashMap();
			guideHandlers.put("p:guide", new ChildAppendHandler2());

			scaleHandlers = new HashMap();
			scaleHandlers.put("a:sx", new ScaleXHandler());
			scaleHandlers.put("a:sy", new ScaleYHandler());

			restoredHandlers = new HashMap();
			restoredHandlers.put("p:restoredLeft", new ParagraphAppendHandler());
			restoredHandlers.put("p:restoredTop", new ParagraphChildHandler());

			cViewHandlers = new HashMap();
			cViewHandlers.put("p:cViewPr", new SpTreeHandler());

			cSldViewHandlers = new HashMap();
			cSldViewHandlers.put("p:cSldViewPr", new ShapeTreeHandler());

			tagHandlers = new HashMap();
			tagHandlers.put("p:tag", new TagHandler());
		}
	}

	/**
	 * Sets up the handlers for the root element of a package part.
	 */
	private void startRootElement(String tag, OfficeMLReader.OfficeMLAttributes attr) throws WordMLException
	{
		// The root is pushed here rather than in startElement; endElement pops it like any other
		// element.
		XmlElement xml = new XmlElement(tag);
		copyAttributes(attr, xml);
		xmlStack.add(xml);

		// Cleared at every part root, so a theme or property part read after a slide is not
		// treated as slide content.
		inSlide = false;
		inLayout = false;
		isPresentation = false;
		if (tag.equals("cp:coreProperties"))
		{
			rootStarted = true;
			setCurrentHandlers(coreHandlers);
		} else if (tag.equals("a:theme"))
		{
			String path = relationshipSource.getPartPath();
			String rels = getRelsPath(path);

			rootStarted = true;
			// The theme name is optional: when it is absent the header keeps its name and the new
			// theme gets null.
			String themeName = attr == null ? null : attr.getValue("name");

			if (themeName != null)
				document.getHeader().getTheme().setThemeName(themeName);
			setCurrentHandlers(themeHandlers);
			// Each theme part gets its own pptTheme, built on the header theme's override map.
			currentTheme = presentation.newTheme(document.getHeader().getTheme().getThemeOverrideMap());
			// Image references in a theme are resolved through this map in addImage.
			currentTheme.setRelsMap(relationshipSource.loadRelationships(rels));
			currentTheme.themeName = themeName;
			String fname = getFileName(path);
			currentTheme.setFilename(fname);
			themeSet = true;
		} else if (tag.equals("p:tagLst"))
		{
			setCurrentHandlers(tagHandlers);
			rootStarted = true;
		} else if (tag.equals("p:presentation"))
		{
			relationshipSource.getPartPath();
			rootStarted = true;
			// The presentation part is the only one whose root sets this flag.
			isPresentation = true;

			setCurrentHandlers(topLevelHandlers);

			document.getHeader().setPresentation(presentation);

			// resolveSchemeColor and registerColorTarget read these maps, so the presentation part
			// must be read before any part that resolves or records a scheme color.
			schemeAliases = new HashMap();

			themeColors = new HashMap();
			// The presentation shares the same picture cache that addImage fills.
			presentation.pictCacheNames = pictureIndices;
		} else if (tag.equals("p:sldMaster"))
		{
			String rels = getRelsPath(relationshipSource.getPartPath());
			rootStarted = true;

			setCurrentHandlers(presentationHandlers);
			// The state code is passed through to the presentation unchanged.
			presentation.changeState(0);
			document.getHeader().getSection().getLandscape().setValue(true);
			currentMaster = presentation.newSlideMaster();
			// The master is also the current slide, so addImage and the relationship lookups work
			// the same way for masters.
			currentSlide = currentMaster;
			String fname = getFileName(relationshipSource.getPartPath());
			currentSlide.setFilename(fname);
			// With a file name such as slideMaster1.xml, the text between the prefix and ".xml"
			// becomes the id (1). A name without digits there makes parseInt throw
			// NumberFormatException.
			int slideId = Integer.parseInt(fname.substring("slideMaster".length(), fname.lastIndexOf(".xml")));
			currentSlide.setId(slideId);
			currentSlide.rootNode = xml;
			currentSlide.setRelsMap(relationshipSource.loadRelationships(rels));
		} else if (tag.equals("p:sld"))
		{
			rootStarted = true;

			zOrderBase = -100;

			slideStarted = true;
			shapeCount = 0;

			String path = relationshipSource.getPartPath();
			String rels = getRelsPath(path);
			setCurrentHandlers(slideHandlers);
			presentation.changeState(2);
			currentSlide = presentation.newSlide();
			String fname = getFileName(path);
			currentSlide.setFilename(fname);
			// Example: slide12.xml gives substring(5, 7) = "12", so the id is 12.
			int slideId = Integer.parseInt(fname.substring("slide".length(), fname.lastIndexOf(".xml")));

			currentSlide.setId(slideId);
			inSlide = true;
			// Each slide gets its own section, derived from the header section.
			ElementSection section = new ElementSection(document.getHeader().getSection(), false);
			section.getLandscape().setValue(true);
			// Width and height are read from the cx and cy attributes of the slide size element
			// held by the presentation, then passed through emuToTwips.
			XmlElement sldSz = presentation.getSldSz();
			int width = Integer.parseInt(sldSz.getAttribute("cx").getValue());
			int height = Integer.parseInt(sldSz.getAttribute("cy").getValue());
			int twipsWidth = emuToTwips((float) width);
			int twipsHeight = emuToTwips((float) height);
			section.getPaperWidth().setValue(twipsWidth);
			section.getPaperHeight().setValue(twipsHeight);
			// every slide after the first starts on a new page
			if (slideCount > 0)
				section.setPageBreak(1);
			else
				section.setPageBreak(0);

			currentSection = section;
			currentSection.getFilename().setValue(fname);

			// The section is added to the current write position, which is the document body
			// unless a position has been pushed.
			currentDocPos().elements.addLinked(currentSection);

			currentSlide.setRelsMap(relationshipSource.loadRelationships(rels));
			currentSlide.rootNode = xml;
			sectionStarted = false;
			slideCount++;
		} else if (tag.equals("p:sldLayout"))
		{
			rootStarted = true;
			setCurrentHandlers(slideLayoutHandlers);
			presentation.changeState(1);
			ElementSlideLayout slideLayout = presentation.newSlideLayout();
			document.getHeader().getSection().getLandscape().setValue(true);
			currentSlide = slideLayout;
			String path = relationshipSource.getPartPath();
			String rels = getRelsPath(path);
			String fname = getFileName(path);
			currentSlide.setFilename(fname);
			int lyId = Integer.parseInt(fname.substring("slideLayout".length(), fname.lastIndexOf(".xml")));
			currentSlide.setId(lyId);
			slideLayout.setSldLayout(xml);
			// the layout's master is its first relationship
			Relationship rel = relationshipSource.getRelationship("rId1");
			// Example: a target of ../slideMasters/slideMaster1.xml is cut to slideMaster1.xml; a
			// target without "slideMaster" is kept whole.
			String masterName = rel.getTarget();
			int i = masterName.lastIndexOf("slideMaster");
			if (i != -1)
				masterName = masterName.substring(i);
			slideLayout.setMasterName(masterName);
			currentSlide.rootNode = xml;
			currentSlide.setRelsMap(relationshipSource.loadRelationships(rels));
			inLayout = true;
		} else if (tag.equals("p:presentationPr"))
		{
			relationshipSource.getPartPath();
			rootStarted = true;

			setCurrentHandlers(clrMruHandlers);
			// The children of these property roots mostly have no handlers, so startElement
			// attaches them to this root XML, and the presentation keeps the whole tree.
			presPropsElement = xml;
			presentation.setPresProps(presPropsElement);
		} else if (tag.equals("a:tblStyleLst"))
		{
			relationshipSource.getPartPath();
			rootStarted = true;

			setCurrentHandlers(tblStyleHandlers);
			tblStyleLstElement = xml;
			presentation.setTblStyleLst(tblStyleLstElement);
		} else if (tag.equals("p:viewPr"))
		{
			relationshipSource.getPartPath();
			rootStarted = true;

			setCurrentHandlers(presViewHandlers);
			viewPrElement = xml;
			presentation.setViewPr(viewPrElement);
		} else
		{
			// Any other root tag stops the parse. The exception travels through startElement as a
			// TinyException and parse turns it back into this WordMLException.
			Checks.verify();
			throw new WordMLException(2, tag, 1);
		}
	}


	void pushDocPos(DocPos docPos)
	{
		// Pushes a copy of the argument. The element list, table and row objects are shared with
		// it, while pendingElements and textBuffer are duplicated.
		docPosStack.add(new DocPos(docPos));
	}


	void popDocPos()
	{
		docPosStack.popLast();
	}


	DocPos currentDocPos()
	{
		// The constructor's entry stays at the bottom as long as each pop matches a push, so the
		// stack is not empty here.
		return (DocPos) docPosStack.getLast();
	}


	/**
	 * Targets the top StackVars, which is the element currently starting: the root inside
	 * startRootElement, or the handled element inside onStartTag.
	 */
	void setCurrentHandlers(Map newHandlers)
	{
		((StackVars) elementStack.get(elementStack.size() - 1)).handlers = newHandlers;
	}


	void flushAutoTagData()
	{
		// After the first flush the list is null, so later calls do nothing.
		if (autoTagParts != null && autoTagParts.size() > 0)
		{
			StringBuffer data = new StringBuffer();
			for (int i = 0; i < autoTagParts.size(); i++)
				data.append((String) autoTagParts.get(i));
			autoTagParts = null;
			document.getHeader().setAutoTagData(data.toString());
		}
	}


	/**
	 * Returns the numbering type of the current paragraph's auto number, or -1 if it has none.
	 */
	public int getBulletType()
	{
		// The paragraph's own a:buAutoNum wins; placeholders then inherit one for the paragraph's
		// level from the layout, master or presentation.
		XmlAttribute numberAttr = currentParagraph.getFirstDescendentAttribute("a:buAutoNum", "type");

		if (numberAttr == null && currentShape.isPlaceholder())
		{
			numberAttr = findFormattingAttribute("a:buAutoNum", "type", (ShapeTreeElementNonTable) currentShape, getLevelTag(currentParagraph), true);
		}

		String attr = null;
		if (numberAttr != null)
			attr = numberAttr.getValue();
		if (attr == null)
			return -1;

		// Each family of number formats maps to one code: lower-case letters 4, upper-case letters
		// 7, arabic 0, lower roman 5 and upper roman 8, whatever the punctuation.
		if ("alphaLcParenBoth".equals(attr) || "alphaLcParenR".equals(attr) || "alphaLcPeriod".equals(attr))
			return 4;
		if ("alphaUcParenBoth".equals(attr) || "alphaUcParenR".equals(attr) || "alphaUcPeriod".equals(attr))
			return 7;
		if ("arabicParenBoth".equals(attr) || "arabicParenR".equals(attr) || "arabicPeriod".equals(attr)
				|| "arabicPlain".equals(attr))
			return 0;
		if ("romanLcParenBoth".equals(attr) || "romanLcParenR".equals(attr) || "romanLcPeriod".equals(attr))
			return 5;
		if ("romanUcParenBoth".equals(attr) || "romanUcParenR".equals(attr) || "romanUcPeriod".equals(attr))
			return 8;

		// Any other type is logged and treated like a missing one, so createBulletList falls back
		// to a character bullet.
		Checks.verify();
		if (log.isDebugEnabled())
			log.debug("Unhandled list number type encountered.");

		return -1;
	}


	public static int getLevel(XmlElement p)
	{
		// Reads lvl from the first a:pPr below the paragraph; with no a:pPr or no lvl the level is
		// 0.
		XmlElement ppr = p.getFirstDescendent("a:pPr");
		if (ppr != null && ppr.containsAttribute("lvl"))
			return Integer.parseInt(ppr.getAttribute("lvl").getValue());
		return 0;
	}


	public static String getLevelTag(XmlElement p)
	{
		// Example: lvl="2" gives "a:lvl3pPr", and a paragraph without a level gives "a:lvl1pPr".
		return "a:lvl" + (getLevel(p) + 1) + "pPr";
	}


	String getLayoutFilename()
	{
		String name = null;
		// Only a slide looks for a layout relationship; the first relationship of the slideLayout
		// type in the map's iteration order is used.
		if (inSlide)
		{
			for (Iterator it = currentSlide.getRelsMap().entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) it.next();
				Relationship rel = (Relationship) entry.getValue();
				if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout"))
					continue;
				name = rel.getTarget();
				break;
			}
		}
		// Example: ../slideLayouts/slideLayout2.xml becomes slideLayout2.xml; a target without
		// "slideLayout" falls back to slideLayout1.xml.
		int i = name.lastIndexOf("slideLayout");
		if (i != -1)
		{
			name = name.substring(i);
		} else
		{
			name = "slideLayout1.xml";
		}
		return name;
	}


	/**
	 * Looks up a formatting element on the shape, then its layout placeholder, then the slide master.
	 */
	public XmlElement findFormattingElement(final String name, ShapeTreeElementNonTable shape, String level, boolean searchMaster)
	{
		String master;
		// The layout name is worked out once per section and cached on it, so later lookups for
		// the same slide skip the relationship scan.
		if (currentSection.getLayoutFilename().isSet())
			master = currentSection.getLayoutFilename().getValue();
		else
		{
			master = getLayoutFilename();
			currentSection.getLayoutFilename().setValue(master);
		}

		// The shape's own XML is searched first, so explicit formatting always beats inherited
		// formatting.
		XmlElement result = shape.getFormattingElement(name, level, searchMaster);
		if (result != null)
			return result;

		ElementSlideLayout slideLayout = presentation.getLayout(master);
		// The layout placeholder is matched by the shape's placeholder type and index.
		ShapeTreeElementNonTable phShape = slideLayout.getPlaceholder(shape.getPHtype(), shape.getPHidx());

		if (phShape != null)
			result = phShape.getFormattingElement(name, level, searchMaster);

		if (result != null)
			return result;

		PresentationHelper presentationHelper = new PresentationHelper(presentation);
		// The master is found through the master name the layout recorded from its relationship;
		// the master search uses only the placeholder type. There is no presentation-level step
		// here, unlike findFormattingAttribute.
		ElementSlideMaster slideMaster = presentationHelper.getMaster(slideLayout.getMasterName());

		//try and get the element from the master
		if (slideMaster != null)
			result = slideMaster.getFormattingElement(name, shape.getPHtype(), level, searchMaster);

		if (result != null)
			return result;

		return null;
	}


	/**
	 * Looks up a formatting attribute on the shape, then its layout placeholder, then the slide master,
	 * then the presentation.
	 */
	public XmlAttribute findFormattingAttribute(final String name, final String attr, ShapeTreeElementNonTable shape, String level, boolean searchMaster)
	{
		String master;
		// Same cached layout name and the same shape, layout and master order as
		// findFormattingElement.
		if (currentSection.getLayoutFilename().isSet())
			master = currentSection.getLayoutFilename().getValue();
		else
		{
			master = getLayoutFilename();
			currentSection.getLayoutFilename().setValue(master);
		}

		XmlAttribute result = shape.getFormattingAttribute(name, attr, level, searchMaster);
		if (result != null)
			return result;

		PresentationHelper presentationHelper = new PresentationHelper(presentation);

		ElementSlideLayout slideLayout = presentation.getLayout(master);
		ShapeTreeElementNonTable phShape = slideLayout.getPlaceholder(shape.getPHtype(), shape.getPHidx());
		if (phShape != null)
			result = phShape.getFormattingAttribute(name, attr, level, searchMaster);

		if (result != null)
			return result;

		ElementSlideMaster slideMaster = presentationHelper.getMaster(slideLayout.getMasterName());

		//try and get the element from the master
		if (slideMaster != null)
			result = slideMaster.getFormattingAttribute(name, attr, shape.getPHtype(), level, searchMaster);

		if (result != null)
			return result;

		// Presentation-wide defaults are the final step before giving up with null.
		result = presentation.getFormattingAttribute(name, attr, level, searchMaster);
		if (result != null)
			return result;

		return null;
	}

	static void copyAttributes(OfficeMLReader.OfficeMLAttributes attributes, XmlElement xml)
	{
		// Attributes are copied in their source order as name and value pairs.
		for (int i = 0; i < attributes.getCount(); i++)
		{
			XmlAttribute attr = new XmlAttribute(attributes.getName(i), attributes.getValue(i));
			xml.addAttribute(attr);
		}
	}


	void addImage(String relId, boolean legit)
	{
		String target;
		// Slides and layouts resolve ids through their own relationships, theme parts through the
		// current theme's, and other parts through the reader's current part.
		if (inSlide || inLayout)
		{
			Relationship rel = (Relationship) currentSlide.getRelsMap().get(relId);
			target = rel.getTarget();
		} else if (themeSet)
		{
			Relationship rel = (Relationship) currentTheme.getRelsMap().get(relId);
			target = rel.getTarget();
		} else
		{
			Relationship rel = relationshipSource.getRelationship(relId);
			target = rel.getTarget();
		}

		// Example: ../media/image3.png becomes media/image3.png, then ppt/media/image3.png as the
		// part name.
		int i = target.lastIndexOf("../");
		if (i != -1)
			target = target.substring(i + 3);
		String partName = "ppt/" + target;

		// A picture used more than once is stored once. On a repeat only currentPict is updated,
		// and setInd is not called even inside a group.
		if (pictureIndices.containsKey(partName))
		{
			if (legit)
			{
				currentPict.setImageIndex((Integer) pictureIndices.get(partName));
				currentPict.setLegit(true);
			}
			return;
		}

		byte[] img = relationshipSource.getPartContents(partName);

		// The name is cut at its first dot: ppt/media/image3.png gives ppt/media/image3.
		i = partName.indexOf('.');
		if (i == -1)
			i = partName.length();
		String imgName = partName.substring(0, i);

		int type = getImageType(partName);

		// The index returned by the header is cached under the part name, so later references
		// reuse it.
		i = document.getHeader().addPicture(imgName, type, img);
		pictureIndices.put(partName, new Integer(i));
		if (inGroup)
			currentShape.setInd(i);
		// Without legit the picture is registered but currentPict is left unchanged.
		if (legit)
		{
			currentPict.setImageIndex(i);
			currentPict.setLegit(true);
		}
	}


	private int getImageType(String imgName)
	{
		// The suffix is compared case-sensitively, so "PNG" gives 0. A name with no dot uses the
		// whole name as the suffix and also gives 0.
		String suffix = imgName.substring(imgName.lastIndexOf('.') + 1);
		if (suffix.equals("jpg") || suffix.equals("jpeg"))
			return 2;
		if (suffix.equals("png"))
			return 1;
		if (suffix.equals("tiff") || suffix.equals("tif"))
			return 3;
		if (suffix.equals("gif"))
			return 5;
		if (suffix.equals("bmp"))
			return 4;
		return 0;
	}


	/**
	 * Sets the current run's font size from a size in hundredths of a point.
	 */
	public void setFontSize(int sz)
	{
		// Example: sz 1800 gives 1800 / 50 = 36, twice the point size. Integer division drops the
		// remainder, so 1825 also gives 36.
		currentDocPos().currentChar.getFontSize().setValue(sz / 50);
		currentDocPos().currentChar.getFontSizeCs().setValue(sz / 50);
	}


	String resolveFontName(XmlElement fontElement)
	{
		// The typeface is mapped through the current theme before the cache lookup, so theme font
		// references share one cache entry with the font they resolve to.
		String fontName = currentTheme.convertToFontName(fontElement.getAttribute("typeface").getValue());
		// On a cache hit only the name is returned; charset and panose are applied only when the
		// font is first registered.
		if (fontCache.containsKey(fontName))
			return ((FontAttributes) fontCache.get(fontName)).getName();
		FontAttributes fontAttr = createFontAttributes(this, fontName);
		fontCache.put(fontName, fontAttr);
		if (fontElement != null)
		{
			if (fontElement.containsAttribute("charset"))
				fontAttr.setCharset(Integer.parseInt(fontElement.getAttribute("charset").getValue()));
			if (fontElement.containsAttribute("panose"))
				fontAttr.setPanose(fontElement.getAttribute("panose").getValue());
		}
		return fontAttr.getName();
	}


	public void appendText(String text)
	{
		Element elem = null;
		ElementText et = null;
		// If the list already ends with a run (type 3, handled as ElementChar), that run takes on
		// the current run's properties and becomes current, instead of adding another run.
		elem = peekPendingElement();
		if (elem != null && elem.getType() == 3)
		{
			ElementChar tc = (ElementChar) elem;
			tc.assign(currentDocPos().currentChar, 47);
			currentDocPos().currentChar = tc;
			currentDocPos().lastChar = tc;
		}
		else
			currentDocPos().elements.addLinked(currentDocPos().currentChar);
		currentDocPos().lastChar = currentDocPos().currentChar;
		// adjacent text in the same run is merged
		elem = peekPendingElement();
		ElementChar tc = currentDocPos().currentChar;
		// If the list ends with a text element (type 9, handled as ElementText), the text is
		// appended to it and the charset is chosen from the merged text.
		if (elem != null && elem.getType() == 9)
		{
			et = (ElementText) elem;
			et.append(text);
			int fontCharSet = chooseFontIndex(et.getText(), tc);
			tc.setCharset(fontCharSet);
		} else
		{
			// A pending link goes into the list just before the new text element.
			if (pendingLink != null)
				currentDocPos().elements.addLinked(pendingLink);
			currentDocPos().elements.addLinked(new ElementText(text));
			int fontCharSet = chooseFontIndex(text, tc);
			tc.setCharset(fontCharSet);
		}
	}


	public void resetRun()
	{
		DocPos docPos = currentDocPos();
		// A new run is started only when no run is open and the current run has diverged from the
		// paragraph's start run. It copies the start run and takes runProps and left-to-right
		// direction.
		if (!docPos.runOpen && !docPos.currentChar.equals(docPos.startChar))
		{
			docPos.currentChar = new ElementChar(docPos.startChar);
			docPos.currentChar.setRPr(runProps);
			docPos.currentChar.getLtr().setValue(true);
		}
	}


	/**
	 * Sets the current run's fore color from the solidFill of the pending run properties.
	 */
	public void applyFillColor()
	{
		XmlElement result = cNvSpParent.getFirstDescendent("a:solidFill");
		if (result == null)
			return;
		// Every a:srgbClr or a:schemeClr child sets the fore color, so the last one wins; each
		// color is also registered with the header's import colors.
		ListIterator it = result.getChildren().listIterator();
		while (it.hasNext())
		{
			XmlElement node = (XmlElement) it.next();
			if (node.getTagName().equals("a:srgbClr"))
			{
				XmlAttribute attr = node.getAttribute("val");
				// Example: val FF0000 becomes the string "0xFF0000" for RgbColor.
				RgbColor txtClr = new RgbColor("0x" + attr.getValue());
				document.getHeader().addImportColor(txtClr);
				currentDocPos().currentChar.getForeColor().setValue(txtClr);
				continue;
			}
			if (node.getTagName().equals("a:schemeClr"))
			{
				RgbProperty colorValue = resolveSchemeColor(node);
				document.getHeader().addImportColor(new RgbColor(colorValue.getRed(), colorValue.getGreen(), colorValue.getBlue()));
				currentDocPos().currentChar.getForeColor().setValue(colorValue);
			}
		}
	}


	/**
	 * Applies the current color to the table style background or border.
	 */
	void applyShading()
	{
		if (fillSet)
		{
			// Nothing happens unless fillSet is true. hasExtLst sends the color to the table style
			// background with shading 0; otherwise borderSet sends it to the current border.
			if (hasExtLst)
			{
				currentTableStyle.getBackground().getColorBackground().assign(currentColor, 47);
				currentTableStyle.getBackground().setShadingPercent(0);
			} else if (borderSet)
			{
				currentBorder.getColor().assign(currentColor, 47);
			}
		}
	}


	private RgbProperty resolveSchemeColor(XmlElement schemeElement)
	{
		RgbProperty colorValue;
		String tag = schemeElement.getAttribute("val").getValue();
		// Example: val "accent1" looks up "a:accent1"; an alias such as "tx1" is first mapped
		// through schemeAliases to a slot name. A missing slot falls back to white.
		if (isSchemeAlias(tag))
		{
			String type = (String) schemeAliases.get(tag);
			colorValue = (RgbProperty) themeColors.get("a:" + type);
		} else
		{
			colorValue = (RgbProperty) themeColors.get("a:" + tag);
		}
		//if no color use white as default
		if (colorValue == null)
			colorValue = RgbProperty.WHITE;
		return colorValue;
	}


	public void applyAlignment()
	{
		String alignment = "";
		// The paragraph's own a:pPr algn wins; otherwise the lookup uses the level tag as the
		// element name, for example a:lvl1pPr, on the shape, layout, master and presentation.
		XmlAttribute alignAttr = currentParagraph.getFirstDescendentAttribute("a:pPr", "algn");
		if (alignAttr == null)
		{
			alignAttr = findFormattingAttribute(getLevelTag(currentParagraph), "algn", (ShapeTreeElementNonTable) currentShape, null, false);
			alignment = alignAttr.getValue();
		} else
			alignment = alignAttr.getValue();

		// Only the first letter is kept: "ctr" gives 'c', "r" gives 'r'.
		char align = alignment.charAt(0);
		currentDocPos().para.getProps().getAlignment().setValue(align);
	}

	public void applyPlaceholderIndex()
	{
		currentTextbox.getPHIdx().setValue(currentShape.getPHidx());
		currentTextbox.getPHType().setValue(currentShape.getPHtype());
	}


	public void updateBaseFontSize(int fontSize)
	{
		// Keeps the largest size seen: 1800 then 2400 leaves 2400, and a later 1200 does not lower
		// it. getSpacing scales percentages from this value.
		if (baseFontSize < fontSize)
			baseFontSize = fontSize;
	}


	public int getDefaultFontSize()
	{
		int fontSize;
		ShapeTreeElementNonTable shapeTreeElementNonTable = (ShapeTreeElementNonTable) currentShape;
		// A size on a run of the shape wins; next the level's a:defRPr on the shape chain
		// including the master; last the presentation's level 1 default.
		XmlAttribute szAttr = shapeTreeElementNonTable.getFormattingAttribute("a:rPr", "sz", null, false);
		if (szAttr == null)
		{
			szAttr = shapeTreeElementNonTable.getFormattingAttribute("a:defRPr", "sz", getLevelTag(currentParagraph), true);
			if (szAttr == null)
				fontSize = presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
			else
				fontSize = Integer.parseInt(szAttr.getValue());
		} else
		{
			fontSize = Integer.parseInt(szAttr.getValue());
		}
		return fontSize;
	}


	void createBulletList()
	{
		// Paragraphs without a bullet get no list and no list index.
		if (!hasBullet())
			return;

		ParaList list;
		// One list per shape: the first bulleted paragraph creates the list and its index, and
		// later paragraphs reuse it through the shape's list index.
		if (!currentShape.hasList())
		{
			int listId = document.getHeader().addImportList(new ParaList(), false);
			list = document.getHeader().getList(listId);
			list.setTemplateId(listTemplateId++);
			ParaListIndex listIndex = new ParaListIndex();
			document.getHeader().addImportListIndex(listIndex, false);
			listIndex.setId(listId);
			listIndex.setLegit();
			currentShape.setListIndex(listIndex.getIndex());
		} else
		{
			list = document.getHeader().getListByIndex(currentShape.getListIndex());
		}

		// Levels are 1-based here: lvl 0 gives sublist level 1 and tag a:lvl1pPr, matching
		// getBulletSublist.
		int levelIndex = getLevel(currentParagraph) + 1;
		ParaSubList subList = new ParaSubList(document.getHeader(), levelIndex);
		String level = "a:lvl" + levelIndex + "pPr";

		// Without a recognized auto-number, the paragraph's a:buChar supplies the bullet, or for
		// placeholders the inherited one; otherwise the sublist is given numbers starting from the
		// array {0}.
		if (getBulletType() == -1)
		{
			XmlElement buChar = currentParagraph.getFirstDescendent("a:buChar");
			if (buChar != null)
			{
				subList.setBullet(buChar.getAttribute("char").getValue());
			} else if (currentShape.isPlaceholder())
			{
				XmlAttribute buCharAttr = findFormattingAttribute("a:buChar", "char", (ShapeTreeElementNonTable) currentShape, level, true);
				if (buCharAttr != null)
					subList.setBullet(buCharAttr.getValue());
			}
		} else
		{
			subList.setNumbers(new int[]{0});
		}

		// The bullet font fills each of the four font slots that are still unset, leaving slots
		// already set alone.
		XmlAttribute buFontAttr = currentParagraph.getFirstDescendentAttribute("a:buFont", "typeface");
		if (buFontAttr != null)
		{
			String fontName = buFontAttr.getValue();
			if (!fontCache.containsKey(fontName))
				fontCache.put(fontName, createFontAttributes(this, fontName));

			for (int i = 0; i < 4; i++)
			{
				if (!subList.getChar().getFont().getFont(i).isSet())
					subList.getChar().getFont().getFont(i).setValue(fontName);
			}
		} else if (currentShape.isPlaceholder())
		{
			XmlAttribute buFontAttr2 = findFormattingAttribute("a:buFont", "typeface", (ShapeTreeElementNonTable) currentShape, level, true);
			if (buFontAttr2 != null)
			{
				String fontName = buFontAttr2.getValue();
				if (!fontCache.containsKey(fontName))
					fontCache.put(fontName, createFontAttributes(this, fontName));

				for (int i = 0; i < 4; i++)
				{
					if (!subList.getChar().getFont().getFont(i).isSet())
						subList.getChar().getFont().getFont(i).setValue(fontName);
				}
			}
		}

		// Indent and marL come from the paragraph's a:pPr, or for placeholders from the level
		// element found up the chain.
		XmlAttribute indentAttr = currentParagraph.getFirstDescendentAttribute("a:pPr", "indent");
		if (indentAttr == null && currentShape.isPlaceholder())
		{
			indentAttr = findFormattingAttribute(level, "indent", (ShapeTreeElementNonTable) currentShape, null, false);
		}

		XmlAttribute marLAttr = currentParagraph.getFirstDescendentAttribute("a:pPr", "marL");
		if (marLAttr == null && currentShape.isPlaceholder())
		{
			marLAttr = findFormattingAttribute(level, "marL", (ShapeTreeElementNonTable) currentShape, null, false);
		}

		// Both values are needed: the first-line indent becomes indent + marL and the left indent
		// becomes indent, after each is converted from EMU text.
		if (marLAttr != null && indentAttr != null)
		{
			int indent = parseEmuToTwips(indentAttr.getValue());
			int marL = parseEmuToTwips(marLAttr.getValue());
			subList.getIndent().getFirst().setValue(indent + marL);
			subList.getIndent().getLeft().setValue(indent);
		}

		// Justification and size are only inherited for placeholders; a non-placeholder
		// paragraph's own algn is not copied to the sublist.
		if (currentShape.isPlaceholder())
		{
			XmlAttribute algnAttr = findFormattingAttribute(level, "algn", (ShapeTreeElementNonTable) currentShape, null, false);
			if (algnAttr != null)
			{
				char algn = algnAttr.getValue().charAt(0);
				subList.getJustify().setValue(algn);
			}
		}

		if (currentShape.isPlaceholder())
		{
			XmlAttribute szAttr = findFormattingAttribute("a:defRPr", "sz", (ShapeTreeElementNonTable) currentShape, level, true);
			if (szAttr != null)
			{
				// Same scale as setFontSize: sz 2400 gives 48.
				int sz = Integer.parseInt(szAttr.getValue());
				subList.getChar().getFontSize().setValue(sz / 50);
				subList.getChar().getFontSizeCs().setValue(sz / 50);
			}
		}

		// A sublist is added for each bulleted paragraph, even when the shape's list already has
		// one for that level.
		list.addSublist(subList);

		// The paragraph points at the shape's list and its 0-based level.
		currentDocPos().para.getListIndex().setValue(currentShape.getListIndex());
		currentDocPos().para.getListLevel().setValue(getLevel(currentParagraph));
	}


	boolean hasBullet()
	{
		boolean bullet = false;
		if (currentShape.isPlaceholder())
		{
			String levelTag = getLevelTag(currentParagraph);

			// a:buNone anywhere up the chain wins over any inherited bullet character or number.
			XmlElement buNoneElement = findFormattingElement("a:buNone", (ShapeTreeElementNonTable) currentShape, levelTag, true);
			if (buNoneElement != null)
				return false;

			XmlElement buCharElement = findFormattingElement("a:buChar", (ShapeTreeElementNonTable) currentShape, levelTag, true);
			if (buCharElement != null)
				return true;

			// a:buAutoNum is searched first without the master, then with it.
			XmlElement buNumElement = findFormattingElement("a:buAutoNum", (ShapeTreeElementNonTable) currentShape, levelTag, false);
			if (buNumElement != null)
				return true;
			buNumElement = findFormattingElement("a:buAutoNum", (ShapeTreeElementNonTable) currentShape, levelTag, true);
			if (buNumElement != null)
				return true;

			bullet = false;
		} else
			bullet = (currentParagraph.getFirstDescendent("a:buChar") != null);

		return bullet;
	}


	ParaSubList getBulletSublist()
	{
		ParaList list = document.getHeader().getListByIndex(currentShape.getListIndex());
		// Uses the same lvl + 1 sublist level that createBulletList writes.
		ParaSubList sublist = list.getSublist(getLevel(currentParagraph) + 1);

		return sublist;
	}


	public void applyIndent()
	{
		Integer indentVal = null;
		Integer marL = null;
		// The left margin comes from the paragraph's a:pPr marL, or for placeholders from the
		// level element up the chain.
		XmlAttribute indentAttr = currentParagraph.getFirstDescendentAttribute("a:pPr", "marL");

		if (indentAttr == null && currentShape.isPlaceholder())
		{
			indentAttr = findFormattingAttribute(getLevelTag(currentParagraph), "marL", (ShapeTreeElementNonTable) currentShape, null, false);
		}

		XmlAttribute indentAttr2 = currentParagraph.getFirstDescendentAttribute("a:pPr", "indent");

		if (indentAttr2 == null && currentShape.isPlaceholder())
		{
			indentAttr2 = findFormattingAttribute(getLevelTag(currentParagraph), "indent", (ShapeTreeElementNonTable) currentShape, null, false);
		}

		// Without a marL anywhere, the presentation's level 1 default marL is used.
		if (indentAttr != null)
			marL = parseEmuToTwips(indentAttr.getValue());
		else
			marL = emuToTwips((float) presentation.get_defaultTextStyle_lvl1pPr_marL());

		// Example: if marL converts to 540 and indent to -540, the first line gets 0 and the left
		// indent 540. Without an indent both get the marL value.
		if (indentAttr != null && indentAttr2 != null)
		{
			indentVal = parseEmuToTwips(indentAttr2.getValue());
			currentDocPos().para.getProps().getIndent().getFirst().setValue(indentVal + marL);
			currentDocPos().para.getProps().getIndent().getLeft().setValue(marL);
		} else
		{
			currentDocPos().para.getProps().getIndent().getLeft().setValue(marL);
			currentDocPos().para.getProps().getIndent().getFirst().setValue(marL);
		}
	}


	/**
	 * Returns the spacing given by an a:spcPts child or, as a percentage of the base font size,
	 * by an a:spcPct child. Zero if neither is present.
	 */
	int getSpacing(XmlElement spacing)
	{
		int result = 0;
		XmlElement spcPts = spacing.getFirstDescendent("a:spcPts");
		XmlElement spcPct = spacing.getFirstDescendent("a:spcPct");
		// a:spcPts takes precedence over a:spcPct when both are present; with neither the result
		// is 0.
		if (spcPts != null)
		{
			result = Integer.parseInt(spcPts.getAttribute("val").getValue()) * spacingScale;
		} else if (spcPct != null)
		{
			float pct = Integer.parseInt(spcPct.getAttribute("val").getValue());
			// Example: baseFontSize 1800 and val 150000 give 1800 * 1.5 / 100 * 20 = 540.
			result = (int) (baseFontSize * (pct / 100000.0F) / 100.0F * spacingScale);
		}
		return result;
	}


	public void addXfrm(String tag, OfficeMLReader.OfficeMLAttributes attr)
	{
		XmlElement xML = new XmlElement(tag);
		copyAttributes(attr, xML);
		XmlElement parent = null;
		// Inside a group transform the element goes straight into the shape's xfrm; otherwise it
		// goes into the a:xfrm child of the shape tree's or the group shape's visual properties.
		if (inGroupXfrm)
		{
			currentShape.getXfrm().addChild(xML);
			return;
		} else if (!inGroup)
			parent = currentShapeTree.getVisPr();
		else
			parent = currentShape.getVisPr();
		addChildTo(parent, "a:xfrm", xML);
	}


	public static void addChildTo(XmlElement root, String parentNodeName, XmlElement xml) throws NullPointerException
	{
		// The child is added to the first matching descendant; the signature declares
		// NullPointerException for the case where no such descendant exists.
		XmlElement ppr = root.getFirstDescendent(parentNodeName);
		ppr.addChild(xml);
	}


	public boolean isLevelTag(String tagName)
	{
		// Only the nine level tags count; a:defPPr does not.
		return (tagName.equals("a:lvl1pPr") || tagName.equals("a:lvl2pPr") || tagName.equals("a:lvl3pPr")
				|| tagName.equals("a:lvl4pPr") || tagName.equals("a:lvl5pPr") || tagName.equals("a:lvl6pPr")
				|| tagName.equals("a:lvl7pPr") || tagName.equals("a:lvl8pPr") || tagName.equals("a:lvl9pPr"));
	}


	public int mapCompoundType(String poiType)
	{
		// Values not listed here, and any other text, map to 0.
		int type = 0;
		if (poiType.equals("dbl")) //double lines, equal width
			type = 4;
		else if (poiType.equals("sng")) //single line
			type = 1;
		else if (poiType.equals("thickThin")) //double lines, thick first
			type = 4;
		else if (poiType.equals("thinThick")) //double lines, thin first
			type = 4;
		else if (poiType.equals("tri")) //3 lines, thin-thick-thin
			type = 8;
		return type;
	}


	public RgbProperty parseColor(XmlElement parent)
	{
		RgbProperty rgb = null;
		if (parent == null)
			return null;
		// Only a:srgbClr and a:schemeClr children are read, and the last one wins. A null parent
		// or one with no such child gives null.
		ListIterator it = parent.getChildren().listIterator();
		while (it.hasNext())
		{
			XmlElement colorElement = (XmlElement) it.next();
			if (colorElement.getTagName().equals("a:srgbClr"))
			{
				rgb = new RgbProperty(colorElement.getAttribute("val").getValue());
			} else if (colorElement.getTagName().equals("a:schemeClr"))
			{
				rgb = resolveSchemeColor(colorElement);
			}
		}
		return rgb;
	}


	public void setTextboxRotation(XmlAttribute rotationAttr)
	{
		if (rotationAttr != null)
		{
			String rotText = rotationAttr.getValue();
			// A missing or empty rotation, or no current textbox, leaves the rotation unchanged.
			if (rotText != null && rotText.length() > 0)
			{
				int rotInt = Integer.parseInt(rotText);
				if (currentTextbox != null)
					currentTextbox.getRotation().setValue(rotInt);
			}
		}
	}


	/**
	 * Sets the textbox padding from the inset attributes; a missing inset defaults to 45720 EMU.
	 */
	public void setTextboxPadding(XmlAttribute bottomAttr, XmlAttribute rightAttr, XmlAttribute leftAttr, XmlAttribute topAttr)
	{
		// The parameters come in the order bottom, right, left, top, unlike the usual inset order.
		int bottom;
		if (bottomAttr != null)
			bottom = parseEmuToTwips(bottomAttr.getValue());
		else
			bottom = emuToTwips(45720.0F);
		int right;
		if (rightAttr != null)
			right = parseEmuToTwips(rightAttr.getValue());
		else
			right = emuToTwips(45720.0F);
		int left;
		if (leftAttr != null)
			left = parseEmuToTwips(leftAttr.getValue());
		else
			left = emuToTwips(45720.0F);
		int top;
		if (topAttr != null)
			top = parseEmuToTwips(topAttr.getValue());
		else
			top = emuToTwips(45720.0F);
		currentTextbox.getPadding().getBottom().setValue(bottom);
		currentTextbox.getPadding().getRight().setValue(right);
		currentTextbox.getPadding().getLeft().setValue(left);
		currentTextbox.getPadding().getTop().setValue(top);
	}


	public void setVerticalAlign(XmlAttribute valignAttr)
	{
		if (valignAttr != null)
		{
			// Only the first letter is kept, with 'd' mapped to 'j': "dist" and "just" both give
			// 'j', and "ctr" gives 'c'.
			char valignc = valignAttr.getValue().charAt(0);
			if (valignc == 'd')
				valignc = 'j';
			currentTextbox.getVerticalTextAlign().setValue(valignc);
		}
	}


	/**
	 * Positions and sizes the current textbox from EMU values.
	 */
	public void setTextboxBounds(int x, int y, int cx, int cy)
	{
		currentTextbox.getLeft().setValue(emuToTwips((float) x));
		currentTextbox.getTop().setValue(emuToTwips((float) y));
		currentTextbox.setXPos(emuToTwips((float) x));
		currentTextbox.setYPos(emuToTwips((float) y));
		// Width and height never fall below 1, so a zero-size shape still gets a box of 1 by 1.
		currentTextbox.getHeight().setValue(Math.max(emuToTwips((float) cy), 1));
		currentTextbox.getWidth().setValue(Math.max(emuToTwips((float) cx), 1));
		currentTextbox.getWrap().setValue((byte) 110);
		currentTextbox.getPositionHorizontalRelative().setValue((byte) 2);
		currentTextbox.getPositionVerticalRelative().setValue((byte) 2);
	}


	private boolean isThemeColorTag(String tag)
	{
		// The twelve color scheme slots: four light and dark, six accents and the two link colors.
		return tag.equals("a:lt1") || tag.equals("a:lt2") || tag.equals("a:dk1") || tag.equals("a:dk2")
				|| tag.equals("a:accent1") || tag.equals("a:accent2") || tag.equals("a:accent3")
				|| tag.equals("a:accent4") || tag.equals("a:accent5") || tag.equals("a:accent6")
				|| tag.equals("a:folHlink") || tag.equals("a:hlink");
	}


	boolean isColorTag(String tag)
	{
		// The six color element kinds that a fill or reference can hold.
		return tag.equals("a:hslClr") || tag.equals("a:prstClr") || tag.equals("a:schemeClr")
				|| tag.equals("a:scrgbClr") || tag.equals("a:srgbClr") || tag.equals("a:sysClr");
	}


	/**
	 * Adds the color element just read to the element it colors.
	 */
	private void registerColorTarget(RgbProperty property)
	{
		// The color element is on top of xmlStack, and its parent's tag decides which saved
		// element receives it. A color under any other parent is not attached anywhere.
		XmlElement colorElement = (XmlElement) xmlStack.getLast();
		String tag = xmlStack.getParent().getTagName();
		if (tag.equals("a:fontRef"))
			styleRefParent.addChild(colorElement);
		else if (tag.equals("a:lnRef"))
			styleRefParent.addChild(colorElement);
		else if (tag.equals("a:effectRef"))
			styleRefParent.addChild(colorElement);
		else if (tag.equals("a:fillRef"))
			styleRefParent.addChild(colorElement);
		else if (tag.equals("a:outerShdw"))
			effectLstParent.addChild(colorElement);
		else if (tag.equals("a:tcTxStyle"))
			tcTxStyleParent.addChild(colorElement);
		else if (tag.equals("a:duoTone"))
			duotoneParent.addChild(colorElement);
		else if (tag.equals("a:solidFill"))
			solidFillParent.addChild(colorElement);
		else if (tag.equals("a:gs"))
			gsParent.addChild(colorElement);
		else if (tag.equals("a:duotone"))
			duotoneParent.addChild(colorElement);
		else if (tag.equals("a:contourClr"))
			contourParent.addChild(colorElement);
		else if (tag.equals("a:extrusionClr"))
			extrusionParent.addChild(colorElement);
		else if (tag.equals("p:bgRef"))
			bgRefParent.addChild(colorElement);
		else if (tag.equals("a:buClr"))
			bulletColorParent.addChild(colorElement);
		else if (tag.equals("p:clrMru"))
			clrMruParent.addChild(colorElement);
		else if (isThemeColorTag(tag))
		{
			themeColorElement.addChild(colorElement);
			themeColors.put(themeColorElement.getTagName(), property);
		}
	}


	/**
	 * @param attributes The set of attributes on the color element.
	 */
	void applyColorValue(OfficeMLReader.OfficeMLAttributes attributes)
	{
		RgbProperty colorValue = null;
		XmlElement colorMod = (XmlElement) xmlStack.getLast();
		String colorTag = colorMod.getTagName();
		String parentTagName = xmlStack.getParent().getTagName();
		// Black is the fallback, so a:prstClr, a:scrgbClr and a:hslClr leave the color black.
		colorValue = RgbProperty.BLACK;
		if (colorTag.equals("a:sysClr"))
		{
			// System colors use their lastClr attribute rather than the system color name.
			String color = attributes.getValue("lastClr");
			colorValue = new RgbProperty(color);
		} else if (colorTag.equals("a:schemeClr"))
		{
			colorValue = resolveSchemeColor(colorMod);
		} else if (colorTag.equals("a:srgbClr"))
		{
			String color = attributes.getValue("val");
			colorValue = new RgbProperty(color);
		}
		// currentColor is set before the color is attached, so the handlers that run next see it.
		currentColor = new ColorProperty(colorValue);
		registerColorTarget(colorValue);
		// Inside a theme slot the color is also stored on the current theme under the slot's tag.
		if (isThemeColorTag(parentTagName))
		{
			currentTheme.addColorToThememap(themeColorElement.getTagName(), colorValue);
		}
		lastColorElement = colorMod;
		// Must run from the color element's onStartTag: its StackVars is on top, so the modifier
		// children then find colorModHandlers.
		setCurrentHandlers(colorModHandlers);
	}


	private Element peekPendingElement()
	{
		// Null for an empty list; otherwise the last element of the current write position's list.
		if (currentDocPos().elements.size() == 0)
			return null;
		return currentDocPos().elements.getTail();
	}


	public static boolean isSchemeAlias(String alias)
	{
		// Only these four names go through schemeAliases in resolveSchemeColor.
		return alias.equals("bg1") || alias.equals("bg2") || alias.equals("tx1") || alias.equals("tx2");
	}


	public static boolean isBandTag(String tag)
	{
		return tag.equals("a:band1V") || tag.equals("a:band2V") || tag.equals("a:band1H") || tag.equals("a:band2H");
	}


	public static boolean isTableRegionTag(String tag)
	{
		return tag.equals("a:lastCol") || tag.equals("a:lastRow") || tag.equals("a:firstCol")
				|| tag.equals("a:firstRow");
	}


	/**
	 * Picks the font slot of the run to use for the text.
	 */
	public static int chooseFontIndex(final String str, ElementChar charElement)
	{
		int htype;

		// A left-to-right run whose east-asian font is Times New Roman and whose ascii and hAnsi
		// fonts are the same uses slot 0 directly; any other run asks LocaleUtil, passing the
		// text, direction and font hint.
		if (charElement.getLtr().getValue() && charElement.getFont().getEastAsia().getValue() != null
				&& charElement.getFont().getEastAsia().getValue().equals("Times New Roman")
				&& charElement.getFont().getAscii().getValue() != null && charElement.getFont().gethAnsi().getValue() != null
				&& charElement.getFont().getAscii().getValue().equals(charElement.getFont().gethAnsi().getValue()))
		{
			htype = 0;
		} else
		{
			htype = LocaleUtil.getFontIndex(str, charElement.getLtr().getValue(), charElement.getFont().getHint().getValue(), "EN-US", "CP1252");
		}

		// The chosen slot is kept only if that slot holds a non-empty font name.
		if (charElement.getFont().getFont(htype).getValue() != null && charElement.getFont().getFont(htype).getValue().length() > 0)
			return htype;

		// if that slot has no font, pick the first latin font
		if (charElement.getFont().getAscii().getValue() != null && charElement.getFont().getAscii().getValue().length() > 0)
			htype = 0;
		else if (charElement.getFont().gethAnsi().getValue() != null && charElement.getFont().gethAnsi().getValue().length() > 0)
			htype = 1;
		return htype;
	}


	static Border createBorder(XmlElement line, PptxImporter importer)
	{
		Border border = new Border();
		// Width comes from the w attribute through emuToTwips; without it the width is 0.
		if (line.getAttribute("w") != null)
			border.setWidth(emuToTwips((float) Integer.parseInt(line.getAttribute("w").getValue())));
		else
			border.setWidth(0);
		XmlElement solidFill = line.getFirstChild("a:solidFill");
		// Black is the default; a solidFill child replaces it, and a solidFill with no color child
		// sets the color to null.
		border.getColor().setValue(RgbColor.BLACK);
		if (solidFill != null)
		{
			RgbProperty color = importer.parseColor(solidFill);
			border.getColor().setValue(color);
		}
		// The type starts at 1 and is replaced by the mapped cmpd value when that attribute is
		// present.
		border.setType(1);
		if (line != null && line.containsAttribute("cmpd"))
			border.setType(importer.mapCompoundType(line.getAttribute("cmpd").getValue()));
		return border;
	}


	static boolean isPathCommand(String name)
	{
		// a:arcTo and a:close are not counted among these four.
		return name.equals("a:cubicBezTo") || name.equals("a:quadBezTo") || name.equals("a:moveTo")
				|| name.equals("a:lnTo");
	}


	private static FontAttributes createFontAttributes(PptxImporter importer, String fontName)
	{
		// Charset starts at 0; only Symbol and MS Mincho change it. A name not listed gets family
		// 4 and pitch 2.
		FontAttributes attr = new FontAttributes();
		attr.setName(fontName);
		attr.setCharset(0);
		if (fontName.equals("Times New Roman"))
		{
			attr.setFamily(6);
			attr.setPitch(2);
		} else if (fontName.equals("Arial"))
		{
			attr.setFamily(4);
			attr.setPitch(2);
		} else if (fontName.equals("Courier New"))
		{
			attr.setFamily(3);
			attr.setPitch(1);
		} else if (fontName.equals("Symbol"))
		{
			attr.setFamily(7);
			attr.setPitch(2);
			attr.setCharset(2);
		} else if (fontName.equals("MS Mincho"))
		{
			attr.setFamily(3);
			attr.setPitch(1);
			attr.setCharset(128);
		} else
		{
			attr.setFamily(4);
			attr.setPitch(2);
		}

		// The caller uses whatever the header's addImportFont returns, which is then stored in
		// fontCache.
		return importer.document.getHeader().addImportFont(attr);
	}


	/**
	 * One write position: where elements go, the paragraph and run being built, and the table, row
	 * and cell being filled. pushDocPos and popDocPos let nested content get its own position and
	 * then restore the outer one.
	 */
	static class DocPos
	{
		public ElementPara para;
		public ElementChar startChar;
		public ElementChar lastChar;
		public ElementChar currentChar;
		public ElementList elements;
		public ElementTable table;
		public ArrayList rows;
		public ElementRow row;
		public ElementCell cell;
		public ElementTableProps tableProps;
		public ElementRowProps rowProps;
		public ElementCellProps cellProps;
		public ArrayList pendingElements;
		public boolean runOpen;
		public StringBuffer textBuffer;
		public int rowIndex;
		public PageHeader pageHeader;
		public int listDepth;

		/**
		 * A fresh position has no paragraph, run or table, no element list and a row index of -1;
		 * the owner must set elements before text is written.
		 */
		public DocPos()
		{
			para = null;
			currentChar = null;
			lastChar = null;
			startChar = null;
			table = null;
			rows = null;
			row = null;
			cell = null;
			tableProps = null;
			rowProps = null;
			cellProps = null;
			pendingElements = new ArrayList();
			runOpen = false;
			elements = null;
			textBuffer = new StringBuffer();
			rowIndex = -1;
			pageHeader = null;
			listDepth = 0;
		}

		/**
		 * Object references are shared with the source position, so writes to the element list or
		 * table reach the same objects.
		 */
		public DocPos(DocPos from)
		{
			para = from.para;
			startChar = from.startChar;
			lastChar = from.lastChar;
			currentChar = from.currentChar;
			elements = from.elements;
			table = from.table;
			rows = from.rows;
			row = from.row;
			cell = from.cell;
			tableProps = from.tableProps;
			rowProps = from.rowProps;
			cellProps = from.cellProps;
			// The pending element list and text buffer are duplicated, so edits to them in the new
			// position do not show in the old one.
			pendingElements = new ArrayList();
			pendingElements.addAll(from.pendingElements);
			runOpen = from.runOpen;
			textBuffer = from.textBuffer;
			textBuffer = new StringBuffer(from.textBuffer.toString());
			rowIndex = from.rowIndex;
			pageHeader = from.pageHeader;
			listDepth = from.listDepth;
		}
	}


	/**
	 * Tag name and handler table of one open element. A table set here applies only to the direct
	 * children of this element in startElement.
	 */
	private static class StackVars
	{
		public String tagName;
		public Map handlers;

		public StackVars(String tagName)
		{
			this.tagName = tagName;
			handlers = null;
		}
	}
}
