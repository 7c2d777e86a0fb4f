package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementIterator;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.LangProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TextDirection;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.NodeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.util.AssertException;

public class WordMLReader extends OfficeXmlUtil
{
	private static Map paraTags;
	private static Map runTags;
	private static Map styleAssignCache;
	private static Map tableTags;
	private static Map sectionTags;
	private static Map styleTags;
	private static Map fontTags;
	private static Map listTags;
	private static Map drawingTags;
	private static Map fieldTags;
	private static Map borderTags;
	private static Map shadingTags;
	private static Map settingsTags;
	private static Map headerTags;
	private static Map footnoteTags;
	private static Map commentTags;
	private static Map bookmarkTags;
	private static Map themeTags;
	private static Map numberingTags;
	protected Document document;
	private int eastAsiaTheme;
	private ArrayList edList = new ArrayList();
	private FootnoteProperty headerProperty;
	private int heightValue = 0;
	private List heightPercentList;
	private Map heightRelativeMap;
	private boolean leftFlag;
	private boolean leftPercentFlag;
	private List stackVarsList;
	protected int depth;
	private Map propertyMap;
	private XmlSaxHandler xmlHandler;
	private int dpi = 96;
	private Map idMap = new HashMap();
	private Map nameMap = new HashMap();
	private static String[] rightNames;

	private static class StackVars
	{
		public String name;
		public Map vars;

		public StackVars(String tagName)
		{
			name = tagName;
			vars = null;
		}
	}


	private List parseDrawingImages(String drawing) throws UnsupportedEncodingException, TinyException
	{
		// The drawing markup is parsed as its own UTF-8 document. VML imagedata ids are listed
		// before DrawingML blip ids, and empty ids are skipped.
		XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(drawing.getBytes("UTF8")));
		List images = new ArrayList();
		final NodeSet imagedata = doc
			.selectNodesNs("v", "urn:schemas-microsoft-com:vml", "//v:imagedata");
		if (imagedata != null)
		{
			for (Iterator iter = imagedata.iterator(); iter.hasNext();)
			{
				final XmlElement2 element = (XmlElement2) iter.next();
				final String embedId = element
					.readAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				if (embedId == null || embedId.length() == 0)
					continue;
				int posEmbed = getEmbedPosition(embedId);
				images.add(new ElementDrawing.DrawingImage(embedId, posEmbed));
			}
		}

		final NodeSet blip = doc
			.selectNodesNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");
		if (blip != null)
		{
			for (Iterator b = blip.iterator(); b.hasNext();)
			{
				final XmlElement2 element = (XmlElement2) b.next();
				final String embedId = element.readAttributeNs("r:embed",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				if (embedId == null || embedId.length() == 0)
					continue;
				int posEmbed = getEmbedPosition(embedId);
				images.add(new ElementDrawing.DrawingImage(embedId, posEmbed));
			}
		}
		return images;
	}

	/**
	 * parse the style for a style=
	 */
	private void applyShapeStyle(ElementBlock block, String style)
	{
		StringTokenizer st = new StringTokenizer(style);
		while (st.hasMoreTokens())
		{
			// Passing ";" switches the delimiter for every later call, so pairs split on ';' only.
			// Whitespace stays inside the names, and " top" will not match "top". A pair without
			// ':' makes substring throw.
			String nv = st.nextToken(";");
			int pos = nv.indexOf(':');
			String name = nv.substring(0, pos);
			String value = nv.substring(pos + 1);
			if (name.equals("left"))
				block.getLeft().setValue(parseLength(value));
			else if (name.equals("top"))
			{
				DebugTrace.trace();
				block.getTop().setValue(parseLength(value));
			}
			else if (name.equals("width"))
				block.getWidth().setValue(Math.max(parseLength(value), 1));
			else if (name.equals("height"))
				block.getHeight().setValue(Math.max(parseLength(value), 1));
			else if (name.equals("position"))
				block.getPosition().setDocxPosition(value);
			else if (name.equals("mso-position-horizontal-relative"))
				block.getPositionHorizontalRelative().setDocxPositionRelative(value);
			else if (name.equals("mso-position-vertical-relative"))
				block.getPositionVerticalRelative().setDocxPositionRelative(value);
			else if (name.equals("mso-position-horizontal"))
				block.getPositionHorizontal().setDocxJustify(value);
			else if (name.equals("mso-position-vertical"))
				block.getPositionVertical().setDocxVertAlign(value);
			else if (name.equals("mso-wrap-distance-left"))
				block.getPadding().getLeft().setValue(parseLength(value));
			else if (name.equals("mso-wrap-distance-top"))
				block.getPadding().getTop().setValue(parseLength(value));
			else if (name.equals("mso-wrap-distance-right"))
				block.getPadding().getRight().setValue(parseLength(value));
			else if (name.equals("mso-wrap-distance-bottom"))
				block.getPadding().getBottom().setValue(parseLength(value));
			else if (name.equals("margin-left"))
				block.getMargin().getLeft().setValue(parseLength(value));
			else if (name.equals("margin-top"))
				block.getMargin().getTop().setValue(parseLength(value));
			else if (name.equals("margin-right"))
			{
				DebugTrace.trace();
				block.getMargin().getRight().setValue(parseLength(value));
			}
			else if (name.equals("margin-bottom"))
			{
				DebugTrace.trace();
				block.getMargin().getBottom().setValue(parseLength(value));
			}
			else if (name.equals("z-index"))
			{
				// The value must be an integer, or parseInt throws. A negative z-index on a
				// picture also places it behind the text.
				int z = Integer.parseInt(value);
				if (z < 0 && block instanceof ElementPict)
					((ElementPict) block).getBehindDoc().setValue(true);
				block.getzIndex().setValue(z);
			}
			else if (name.equals("v-text-anchor"))
			{
				if (block instanceof ElementTextbox)
					((ElementTextbox) block).getTextAnchor().setDocxAnchor(value);
			}
			else if (name.equals("visibility"))
				block.getVisible().setValue(!value.toLowerCase().equals("hidden"));
			else if (name.equals("mso-wrap-style"))
				block.getWrap().setDocxWrap(value);
			else if (name.equals("mso-width-percent"))
				block.getWidthPercent().setValue(Integer.parseInt(value));
			else if (name.equals("mso-height-percent"))
				block.getHeightPercent().setValue(Integer.parseInt(value));
			else if (name.equals("mso-width-relative"))
				block.getWidthRelative().setDocxWidthRelative(value);
			else if (name.equals("mso-height-relative"))
				block.getHeightRelative().setDocxHeightRelative(value);
			else if (name.equals("mso-left-percent"))
				block.getLeftPercent().setValue(Integer.parseInt(value));
			else if (name.equals("mso-top-percent"))
				block.getTopPercent().setValue(Integer.parseInt(value));
			else
			{
				// Unknown names are ignored. In debug mode, a trace fires only for names that are
				// not listed in rightNames.
				if (DebugTrace.isDebugEnabled())
				{
					boolean bFound = false;
					for (int i = 0; !bFound && i < rightNames.length; i++)
					{
						if (rightNames[i].equals(name))
							bFound = true;
					}
					DebugTrace.traceIf(!bFound);
				}
			}
		}

		// In this theme mode, a block with position 0 has its wrap forced to 105 after all style
		// pairs are applied. This overrides any mso-wrap-style read above.
		if (eastAsiaTheme == 7 && block.getPosition().getValue() == 0
			&& block.getWrap().getValue() != 105)
			block.getWrap().setValue((byte) 105);
	}

	private static ElementPermStart createPermStart(OfficeXmlUtil.OfficeMLAttributes a, int ch)
	{
		ElementPermStart perm = new ElementPermStart(ch);
		// Missing or empty attributes leave the property unset. colFirst and colLast must be
		// integers, or parseInt throws.
		String tempValue = a.getAttribute("w:colFirst");
		if (tempValue != null && tempValue.length() > 0)
			perm.getColFirst().setValue(Integer.parseInt(tempValue));
		tempValue = a.getAttribute("w:colLast");
		if (tempValue != null && tempValue.length() > 0)
			perm.getColLast().setValue(Integer.parseInt(tempValue));
		tempValue = a.getAttribute("w:ed");
		if (tempValue != null && tempValue.length() > 0)
			perm.getEd().setValue(tempValue);
		tempValue = a.getAttribute("w:edGrp");
		if (tempValue != null && tempValue.length() > 0)
			perm.getEdGrp().setValue(tempValue);
		tempValue = a.getAttribute("w:id");
		if (tempValue != null && tempValue.length() > 0)
			perm.getId().setValue(tempValue);

		return perm;
	}

	private static ElementPermEnd createPermEnd(OfficeXmlUtil.OfficeMLAttributes a, int ch)
	{
		ElementPermEnd perm = new ElementPermEnd(ch);
		String tempValue = a.getAttribute("w:id");
		if (tempValue != null && tempValue.length() > 0)
			perm.getId().setValue(tempValue);
		return perm;
	}

	private static void setTextDirection(TextDirection textDirection, String val)
	{
		if (val.equals("btLr"))
			textDirection.setDirection(1);
		else if (val.equals("lrTb"))
			textDirection.setDirection(0);
		else if (val.equals("lrTbV"))
			textDirection.setDirection(2);
		else if (val.equals("tbLrV"))
			textDirection.setDirection(3);
		else if (val.equals("tbRl"))
			textDirection.setDirection(4);
		else if (val.equals("tbRlV"))
			textDirection.setDirection(5);
		else
			AssertException._assert(false);
	}

	/**
	 * last element in list
	 */
	private Element peekParaElement()
	{
		// This returns null when the current paragraph has no elements yet.
		if (currentParaStatus().elements.size() == 0)
			return null;
		return currentParaStatus().elements.getLast();
	}

	private LinkedList statusStack;
	private WordMLControl currentControl;

	private static FontAttributes findFontAttributes(WordMLReader wordML, String fontName)
	{
		FontAttributes fontAttr = new FontAttributes();
		fontAttr.setName(fontName);
		// Charset 0 applies unless a font below overrides it. Unknown fonts get the same family
		// and pitch as Arial.
		fontAttr.setCharset(0);
		if (fontName.equals("Times New Roman"))
		{
			fontAttr.setFamily(6);
			fontAttr.setPitch(2);
		}
		else if (fontName.equals("Arial"))
		{
			fontAttr.setFamily(4);
			fontAttr.setPitch(2);
		}
		else if (fontName.equals("Courier New"))
		{
			fontAttr.setFamily(3);
			fontAttr.setPitch(1);
		}
		else if (fontName.equals("Symbol"))
		{
			fontAttr.setFamily(7);
			fontAttr.setPitch(2);
			fontAttr.setCharset(2);
		}
		else if (fontName.equals("MS Mincho"))
		{
			fontAttr.setFamily(3);
			fontAttr.setPitch(1);
			fontAttr.setCharset(128);
		}
		else
		{
			fontAttr.setFamily(4);
			fontAttr.setPitch(2);
		}

		return wordML.document.getHeader().addImportFont(fontAttr);
	}

	private void applyBackground(OfficeXmlUtil.OfficeMLAttributes a, Background background)
	{
		String tempValue = a.getAttribute("w:color");
		if (tempValue != null && tempValue.length() > 0)
			background.getColorPattern().setValue(tempValue);

		tempValue = a.getAttribute("w:themeColor");
		// Theme shade and tint are read only when a theme color is given.
		if (tempValue != null)
		{
			background.getColorPattern().getThemeColor().setValue(tempValue);

			tempValue = a.getAttribute("w:themeShade");
			if (tempValue != null)
			{
				DebugTrace.trace();
				background.getColorPattern().setDocxThemeShade(tempValue);
			}

			tempValue = a.getAttribute("w:themeTint");
			if (tempValue != null)
				background.getColorPattern().setDocxThemeTint(tempValue);
		}

		String fill = a.getAttribute("w:fill");
		if (fill != null)
		{
			// "auto" becomes an automatic color with a white fallback.
			if (fill.equals("auto"))
				background.getColorBackground().setAuto(RgbColor.WHITE);
			else
				background.getColorBackground().setValue(fill);
		}

		tempValue = a.getAttribute("w:themeFill");
		if (tempValue != null)
		{
			background.getColorBackground().getThemeColor().setValue(tempValue);

			tempValue = a.getAttribute("w:themeFillShade");
			if (tempValue != null)
				background.getColorBackground().setDocxThemeShade(tempValue);

			tempValue = a.getAttribute("w:themeFillTint");
			if (tempValue != null)
				background.getColorBackground().setDocxThemeTint(tempValue);
		}

		// The color is computed only after the explicit fill and the theme fill, shade and tint
		// have all been stored. Moving this call earlier would ignore them.
		background.calculateColor(document.getHeader().getTheme());

		tempValue = a.getAttribute("w:val");
		if (tempValue != null)
		{
			applyShadingPattern(background, tempValue);
			if (tempValue.equals("clear") && fill != null && fill.equals("auto"))
			{
				background.setShadingPercent(0);
				background.setBackPattern(-1);
			}
		}
	}

	private void applyShadingPattern(Background background, String val)
	{
		background.getVal().setValue(val);
		if (!val.equals("clear") && !val.equals("nil"))
		{
			if (val.equals("solid"))
				background.setShadingPercent(10000);
			else if (val.equals("horz-stripe") || val.equals("horzStripe"))
			{
				background.setBackPattern(7);
				val = "horzStripe";
			}
			else if (val.equals("vert-stripe") || val.equals("vertStripe"))
			{
				background.setBackPattern(8);
				val = "vertStripe";
			}
			else if (val.equals("reverse-diag-stripe") || val.equals("reverseDiagStripe"))
			{
				background.setBackPattern(9);
				val = "reverseDiagStripe";
			}
			else if (val.equals("diag-stripe") || val.equals("diagStripe"))
			{
				background.setBackPattern(10);
				val = "diagStripe";
			}
			else if (val.equals("horz-cross") || val.equals("horzCross"))
			{
				background.setBackPattern(11);
				val = "horzCross";
			}
			else if (val.equals("diag-cross") || val.equals("diagCross"))
			{
				background.setBackPattern(12);
				val = "diagCross";
			}
			else if (val.equals("thin-horz-stripe") || val.equals("thinHorzStripe"))
			{
				background.setBackPattern(1);
				val = "thinHorzStripe";
			}
			else if (val.equals("thin-vert-stripe") || val.equals("thinVertStripe"))
			{
				background.setBackPattern(2);
				val = "thinVertStripe";
			}
			else if (val.equals("thin-reverse-diag-stripe") || val.equals("thinReverseDiagStripe"))
			{
				background.setBackPattern(3);
				val = "thinReverseDiagStripe";
			}
			else if (val.equals("thin-diag-stripe") || val.equals("thinDiagStripe"))
			{
				background.setBackPattern(4);
				val = "thinDiagStripe";
			}
			else if (val.equals("thin-horz-cross") || val.equals("thinHorzCross"))
			{
				background.setBackPattern(5);
				val = "thinHorzCross";
			}
			else if (val.equals("thin-diag-cross") || val.equals("thinDiagCross"))
			{
				background.setBackPattern(6);
				val = "thinDiagCross";
			}
			else if (val.startsWith("pct-"))
				background.setShadingPercent(Integer.parseInt(val.substring("pct-".length())) * 100);
			else if (val.startsWith("pct"))
				background.setShadingPercent(Integer.parseInt(val.substring("pct".length())) * 100);
			else
				AssertException._assert(false);
		}
		else
			background.setShadingPercent(0);

		// Only in this theme mode is the stored value replaced by the normalised camelCase name.
		// Otherwise the spelling read from the file stays, hyphenated forms included.
		if (eastAsiaTheme == 7)
			background.getVal().setValue(val);
	}

	public String edAt(int index)
	{
		return (String) edList.get(index);
	}

	private void applyBorder(OfficeXmlUtil.OfficeMLAttributes a, Border border)
	{
		String val = a.getAttribute("w:val");
		// w:val must be present, or this throws. "none" keeps its value with type 0 only when the
		// third-from-last edList entry is w:tcPr; anywhere else it becomes "nil" and type 12. The
		// assertions require that stackVarsList agrees with edList at the same depth.
		if (val.equals("none"))
		{
			String ed = edAt(edList.size() - 3);
			String stackName = ((StackVars) stackVarsList.get(stackVarsList.size() - 3)).name;
			if (ed.equals("w:tcPr"))
			{
				AssertException._assert(stackName.equals("w:tcPr"));
				border.setType(0);
				border.getVal().setValue(val);
				return;
			}
			AssertException._assert(!stackName.equals("w:tcPr"));
			val = "nil";
		}
		// The border is reset first, so attributes that this element omits do not carry over from
		// an earlier border.
		border.reset();
		border.getVal().setValue(val);
		String tempValue = a.getAttribute("w:color");
		if (tempValue != null)
		{
			if (tempValue.equals("auto"))
				border.getColor().setAuto(RgbColor.BLACK);
			else
				border.getColor().setValue(tempValue);
		}

		tempValue = a.getAttribute("w:themeColor");
		if (tempValue != null)
		{
			border.getColor().getThemeColor().setValue(tempValue);

			tempValue = a.getAttribute("w:themeShade");
			if (tempValue != null)
				border.getColor().setDocxThemeShade(tempValue);

			tempValue = a.getAttribute("w:themeTint");
			if (tempValue != null)
				border.getColor().setDocxThemeTint(tempValue);
		}

		border.calculateColor(document.getHeader().getTheme());

		tempValue = a.getAttribute("w:sz");
		if (tempValue != null)
			border.setWidth(Integer.parseInt(tempValue) * 20 / 8);
		else
			border.setWidth(0);
		tempValue = a.getAttribute("w:space");
		if (tempValue != null)
			border.setSpace(Integer.parseInt(tempValue) * 20);
		tempValue = a.getAttribute("w:frame");
		if (tempValue != null)
		{
			DebugTrace.trace();
			border.setFrame(parseBoolean(tempValue));
		}
		tempValue = a.getAttribute("w:shadow");
		if (tempValue != null)
			border.setShadow(parseBoolean(tempValue));

		if (val.equals("nil"))
			border.setType(12);
		else if (val.equals("thick"))
			border.setType(2);
		else if (val.equals("double"))
			border.setType(4);
		else if (val.equals("dotted"))
			border.setType(9);
		else if (val.equals("dashed"))
			border.setType(11);
		else if (val.equals("triple"))
			border.setType(8);
		else if (val.equals("outset"))
			border.setType(7);
		else if (val.equals("inset"))
			border.setType(6);
		else
			border.setType(1);
	}

	private static char alignmentChar(String vAlign)
	{
		if (vAlign.equals("center"))
			return 'c';
		if (vAlign.equals("bottom"))
			return 'b';
		if (vAlign.equals("both"))
			return 'j';
		// Every value other than center, bottom and both, including "top", maps to 't'.
		return 't';
	}

	private void applyFieldContent(boolean nestedFlag, ElementChar e, LangProperty p, String vAlign)
			throws WordMLException, TinyException
	{
		// Nothing is done unless some entry on the status stack is collecting a field.
		boolean capture = false;
		for (Iterator iter = statusStack.iterator(); !capture && iter.hasNext();)
		{
			capture = ((ParaStatus) iter.next()).fieldStatus != null;
		}
		if (!capture)
			return;

		// Statuses are popped until the top one holds the field, but the bottom one is never
		// popped.
		while (statusStack.size() > 1 && currentParaStatus().fieldStatus == null)
			popParaStatus();

		// The code, the collected elements and the start char must be read before the pop below
		// discards that status.
		String fieldCode = fieldState().code.toString();
		ElementList saveList = currentParaStatus().elements;

		ElementChar saveChar = currentParaStatus().startChar;
		popParaStatus();
		resetFieldState();

		// A blank field code drops the collected elements with the popped status.
		if (fieldCode.trim().length() == 0)
			return;

		Element[] newEls = ElementField.factory(document.getHeader(), e, p, nestedFlag, vAlign, fieldCode, saveList);

		// A lone TOC or index field is hoisted out of its paragraph. Its trailing paragraph
		// becomes the paragraph that ends here, and leading or trailing sections are moved outside
		// the field.
		if (newEls.length == 1 && (newEls[0] instanceof ElementFieldTOC || newEls[0] instanceof ElementFieldIndex))
		{
			ElementField field = (ElementField) newEls[0];
			ElementPara para = null;
			if (field.getElementBody().size() > 0 && (field.getElementBody().getLast() instanceof ElementPara))
				para = (ElementPara) field.getElementBody().removeLast();
			else
			{
				DebugTrace.trace();
				para = currentParaStatus().para.duplicate(3, 0);
			}

			List sectionsBefore = new ArrayList();
			while (field.getElementBody().size() > 0 && (field.getElementBody().getFirst() instanceof ElementSection))
				sectionsBefore.add((ElementSection) field.getElementBody().removeFirst());
			List sectionsAfter = new ArrayList();
			// Sections are inserted at index 0, so the original order is kept.
			while ((field.getElementBody().getLast() instanceof ElementSection))
				sectionsAfter.add(0, (ElementSection) field.getElementBody().removeLast());

			//add needed Paragraphs into the TOC Field
			// see if we need a Paragraph above us
			if (field.getElementBody().size() > 0)
			{
				Element el = field.getElementBody().getFirst();
				if (!(el instanceof ElementPara))
				{
					ElementPara before = null;
					// Index 1 is the status below the top, which holds the paragraph before the
					// field.
					Element last = paraStatusAt(1).elements.size() == 0 ? null : paraStatusAt(1).elements.getLast();
					if (last instanceof ElementPara)
						before = (ElementPara) last;
					// A preceding paragraph with fewer than two elements is moved into the field
					// itself to hold the leading non-paragraph content. Otherwise a copy of it is
					// used.
					if (before != null && before.getElementBody().size() < 2)
						paraStatusAt(1).elements.removeLast();
					else
					{
						DebugTrace.trace();
						if (before != null)
						{
							DebugTrace.trace();
							before = before.duplicate(3, 0);
						}
						else
						{
							DebugTrace.trace();
							if (el instanceof ElementPara)
							{
								DebugTrace.trace();
								before = (ElementPara) el.duplicate(3, 0);
							}
							else
								DebugTrace.trace();
						}
					}
					if (before != null)
					{
						while (field.getElementBody().size() > 0
								&& !(field.getElementBody().getFirst() instanceof ElementPara))
						{
							el = field.getElementBody().removeFirst();
							before.getElementBody().addLinked(el);
						}
						field.getElementBody().insertElement(0, before);
					}
					else
						DebugTrace.trace();
				}
			}

			//we'll cheat and get rid of any paragraphs (we're putting things into the TOC field)
			popParaStatus();

			currentParaStatus().elements.addAll(sectionsBefore); // sections before the TOC
			currentParaStatus().elements.addLinked(field);
			currentParaStatus().elements.addAll(sectionsAfter);

			//actually add a paragraph (the paragraph that was inside the field).
			endPara(para);
			// After closing with the field's paragraph, the current paragraph starts from its
			// properties and styles are reapplied.
			currentParaStatus().para.assign(para);
			currentParaStatus().inPara = false;
			applyStyles(styleAssignCache);
			currentParaStatus().paraProps.set(currentParaStatus().para.getProps());
		}
		else
		{
			for (Iterator itnt = Arrays.asList(newEls).iterator(); itnt.hasNext();)
			{
				Element el = (Element) itnt.next();

				// currentChar ends up as the last char element in the result, including chars
				// nested in containers.
				if (el instanceof ElementChar)
					currentParaStatus().currentChar = (ElementChar) el;
				else if (el instanceof ElementContainer)
				{
					ElementIterator cIter = new ElementIterator(((ElementContainer) el).getElementBody());
					while (cIter.hasNext())
					{
						Element element = cIter.next();
						if (element instanceof ElementChar)
							currentParaStatus().currentChar = (ElementChar) element;
					}
				}

				if ((el instanceof ElementPara) || (el instanceof ElementTable))
				{
					DebugTrace.traceIf(el instanceof ElementTable);
					//we'll cheat and get rid of the current paragraph
					popParaStatus();
					endPara((ElementPara) el);
					currentParaStatus().inPara = false;
					currentParaStatus().paraProps.set(currentParaStatus().para.getProps());
				}
				else
					currentParaStatus().elements.addLinked(el);
			}
		}

		// if the character properties changed
		if (saveChar != null && !saveChar.equals(currentParaStatus().currentChar))
		{
			currentParaStatus().currentChar = new ElementChar(currentParaStatus().currentChar);

			startRun(true);
		}
	}
}
