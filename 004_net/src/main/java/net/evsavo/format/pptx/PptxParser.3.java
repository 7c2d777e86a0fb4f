package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.AttributeReader;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementNode;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementSld;
import net.evsavo.document.ElementShape;
import net.evsavo.document.ElementSlideLayout;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.Property;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.SlideLookup;
import net.evsavo.document.Style;
import net.evsavo.document.XmlAttribute;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;
import net.evsavo.util.AssertException;

/**
 * Handlers for PresentationML and DrawingML elements. Each nested control reacts to the start,
 * text and end events of one element and moves the parse state forward through the parser.
 */
public class PptxParser implements ColorRef {

	private static Map rootControls = new HashMap();
	private static Map presentationControls;

	private static Map runControls;

	private static Map slideControls;

	private static Map nvSpPrControls;

	private static Map spPrControls;

	private static Map tableControls;

	private static Map spTreeControls;

	private static Map pPrControls;

	private static Map borderControls;

	private static Map tcPrControls;

	private static Map rPrControls;

	private static Map txBodyControls;

	private static Map paragraphControls;

	private static Map spControls;

	private static Map shapeHandlers;

	private static Map textHandlers;

	private static Map cMap;
	private static Map bMap;
	private static Map dMap;
	private static Map fMap;

	private static Map runPropControls;
	private static Map graphicFrameNvControls;
	private static Map gridColControls;
	private static Map pathStyles;

	private int fontIndex = 0;
	private ElementNode currentNode;
	private Property lastProperty;
	private int depth;
	private Property currentProperty;

	/**
	 * Base control whose three events do nothing. Subclasses override only the events their
	 * element needs, so any event not overridden is ignored.
	 */
	private static class PptxControl {
		void startElement2(PptxParser parser, String name, TinyReadAttributes attr) throws WordMlException {
		}

		void handleText(PptxParser parser, String name, String value) throws WordMlException {
		}

		void endElement2(PptxParser parser, String name) throws TinyException, WordMlException {
		}
	}

	private static class ppt_transitionControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			// The slide keeps this property as its transition.
			Property prop = (Property) getCurrentProperty(parser);
			getSlideElement(parser).transition = prop;
		}
	}

	private static class ppt_timingControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getSlideElement(parser).timing = prop;
		}
	}

	private static class ppt_hfControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			ElementSld sld = (ElementSld) getSlideElement(parser);
			sld.hf = prop;
		}
	}

	private static class clrMapOvrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			setCurrentControl(parser, getClrMapOvrControl());
			// The control is switched before the property is stored. The override is stored on the
			// slide element so that later mapping elements can add into it.
			Property prop = (Property) getCurrentProperty(parser);
			getSlideElement(parser).setClrMapOvr(prop);
		}

		void endElement2(PptxParser parser, String name) {
			if (isCapturing(parser)) {
			}
			if (isSkipping(parser)) {
			}
		}
	}

	private static class masterClrMappingControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			// This depends on the enclosing clrMapOvr having already stored its property on the
			// slide element; otherwise there is nothing to add the mapping to.
			Property clrMap = getSlideElement(parser).getClrMapOvr();
			Property prop = (Property) getCurrentProperty(parser);
			clrMap.add(prop);
		}
	}

	private static class overrideClrMappingControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property clrMap = getSlideElement(parser).getClrMapOvr();
			Property prop = (Property) getCurrentProperty(parser);
			clrMap.add(prop);
		}
	}

	private static class grpSpPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			setCurrentControl(parser, getGrpSpPrControl());
		}
	}

	private static class ppt_cNvPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			if (isNvPrCapturing(parser))
				getCurrentNode(parser).getNonVisPr().add(prop);
			if (isNvPrPending(parser)) {
				getCurrentNode(parser).getNonVisPr().add(prop);
				getCurrentNode(parser).setID(attr.getValue("id"));
			}
			else
				getParentNode(parser).getNonVisPr().add(prop);
		}
	}

	private static class ppt_cNvCxnSpPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getCurrentNode(parser).getNonVisPr().add(prop);
			setCurrentControl(parser, getCNvCxnSpPrControl());
		}
	}


	private static class ppt_pPrbuCharControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBuList(parser).add(prop);
		}
	}

	private static class ppt_pPrbuFontControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBuList(parser).add(prop);
		}
	}

	private static class ppt_buAutoNumControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBuList(parser).add(prop);
		}
	}

	private static class ppt_pPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			// Where the pPr is attached depends on its parent. Under a:p it goes to the paragraph
			// children, and under a:fld to the run container. Under any other parent it goes to
			// neither list, but it is still recorded below.
			String parent = parser.getCurrentElement(parser);
			if (parent.equals("a:p")) {
				getParagraphChildren(parser).add(prop);
			}
			else if (parent.equals("a:fld")) {
				getRunContainer(parser).add(prop);
			}
			setPPrProperty(parser, prop);
			// A paragraph exists only while capturing, so the pPr is linked to it only in that
			// case.
			if (getDocPos(parser).paragraph != null)
				getDocPos(parser).paragraph.setPPr(prop);
			setCurrentControl(parser, getPPrControl());
		}
	}

	private static class ppt_brControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getParagraphChildren(parser).add(prop);
			setBreakProperty(parser, prop);
			// Each a:br adds one line end to the document, but only while capturing.
			if (isCapturing(parser))
				getDocPos(parser).container.add(new ElementEoln(1));
			setCurrentControl(parser, getBrControl());
		}
	}

	private static class ppt_fldControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			if (isCapturing(parser)) {
				// This is the same layout-driven formatting that a:r performs, except that font
				// sizes are not set and no new prevChar is created.
				String origName = getLayoutName(parser);
				SlideLookup slideLookup = new SlideLookup(getPresentation(parser));
				ElementShape placeholder = (ElementShape) getCurrentNode(parser);
				ElementSlideLayout layoutSlide = slideLookup.findLayout(origName);
				getCurrentSection(parser).getLayoutFilename().setValue(origName);
				parser.readBullet(parser, layoutSlide);
				int baseFontSize = parser.readFontSize(parser);
				parser.readIndents(parser);
				parser.readAlignment(parser);
				parser.copyPlaceholder(parser);
				parser.updateMaxLevel(parser, baseFontSize);
				getDocPos(parser).inTable = false;
			}
			setCurrentRunProperty(parser, (Property) getCurrentProperty(parser));
			setInField(parser, true);
			setCurrentControl(parser, getFldControl());
			getParagraphChildren(parser).add(getRunContainer(parser));
			// The field text starts with no attributes, unlike a:r, which copies its own
			// attributes into the text item.
			setCurrentText(parser, new PropertyItem("a:t", null));
		}

		void endElement2(PptxParser parser, String name) {
			setCurrentControl(parser, getTextEndControl());
			// The accumulated field text is attached on end, and the in-field state is then
			// cleared.
			getRunContainer(parser).add(getCurrentText(parser));
			setCurrentRunProperty(parser, null);
			setInField(parser, false);
		}
	}


	private static class ppt_endParaRPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			if (getDocPos(parser).paragraph != null)
				getDocPos(parser).paragraph.setEndParaRPr(prop);
			getParagraphChildren(parser).add(prop);
			setEndParaRPr(parser, prop);
			setCurrentControl(parser, getEndParaRPrControl());
		}
	}

	private static class ppt_pControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			if (isCapturing(parser)) {
				// Build order: the paragraph is added to the container first, then a styled
				// prevChar copied from lastChar is added after it. charProps points at prevChar so
				// that later runs format that character.
				getDocPos(parser).paragraph = new ElementPara(getDocument(parser).getModel());
				setLevel(parser, 0);

				if (getPStyle(parser) != null)
					getDocPos(parser).paragraph.getProps().getStyle().setValueNoDirty(getPStyle(parser));
				// Style 1 supplies the paragraph and character defaults. If it is missing, the
				// character gets only the default font size. The trap fires when the current size
				// differs from that default before it is overwritten.
				Style stylepara = getDocument(parser).getModel().findStyle(1);
				if (stylepara != null)
					getDocPos(parser).paragraph.initIfSet(stylepara.getPara());
				getDocPos(parser).container.add(getDocPos(parser).paragraph);
				getDocPos(parser).lastChar = new ElementChar(getDocPos(parser).paragraph);
				if (stylepara != null)
					getDocPos(parser).lastChar.initIfSet(stylepara.getChr());
				else {
					DebugTrap.checkIf(getDocPos(parser).lastChar.getFontSize(0).getValue() != getDefaultFontSize(parser));
					getDocPos(parser).lastChar.getFontSize(0).setValue(getDefaultFontSize(parser));
				}
				getDocPos(parser).prevChar = new ElementChar(getDocPos(parser).lastChar);
				getDocPos(parser).container.add(getDocPos(parser).prevChar);
				getDocPos(parser).charProps = getDocPos(parser).prevChar;
			}
			setCurrentParagraphProperty(parser, (Property) getCurrentProperty(parser));
			getParagraphs(parser).add(getParagraphChildren(parser));
			setCurrentControl(parser, getTextEndControl());
			setInParagraph(parser, true);
		}

		void endElement2(PptxParser parser, String name) {
			// A paragraph that closes a section is collapsed before the new section starts.
			if (isNewSection(parser) && getDocPos(parser).paragraph != null)
				getDocPos(parser).paragraph.setCollapsed(true);

			if (isCapturing(parser)) {
				Object slideLayoutPlaceholder = null;
				int spaceBefore = 0;
				// Space before is resolved through inheritance. It is written only when found;
				// otherwise the paragraph keeps its default.
				Property spcBef = parser.resolveProperty("a:spcBef", getCurrentNode(parser), parser.getParaProps(getParagraphChildren(parser)), true);
				if (spcBef != null) {
					spaceBefore = parseSpaceBefore(parser, spcBef);
					getDocPos(parser).paragraph.getProps().getSpaceBefore().setValue(spaceBefore);
				}
			}
			// The paragraph and character pointers are reset so that nothing after this paragraph
			// writes into it.
			getDocPos(parser).paragraph = null;
			setCurrentParagraphProperty(parser, null);
			getDocPos(parser).lastChar = getDocPos(parser).charProps = getDocPos(parser).prevChar = null;
			// The new section is created once, and the flag is then cleared.
			if (isNewSection(parser)) {
				setCurrentSection(parser, new ElementSection(getDocument(parser).getModel()));
				getDocPos(parser).container.add(getCurrentSection(parser));
				setNewSection(parser, false);
			}
			// When a:p ends directly inside p:txBody, control passes to the text-body end handler.
			if (parser.getCurrentElement(parser).equals("p:txBody"))
				setCurrentControl(parser, getTxBodyEndControl());
		}
	}

	private static class ppt_tControl extends PptxControl {
		void handleText(PptxParser parser, String name, String text) {
			if (isCapturing(parser)) {
				setHasText(parser, true);
				// A run must not start while charCount is 2.
				AssertException._assert(getDocPos(parser).charCount != 2);
				parser.startRun(parser);
				String fontName = null;
				String fontNameASCII = null;

				ElementTagIndex runPropertiesIndex = new ElementTagIndex(getRunContainer(parser));
				Property runPropProp = (Property) runPropertiesIndex.findFirstByTag("a:rPr");
				String fontNameFarEast = null;
				String fontNameCS = null;
				Property latinProperty;
				if (runPropProp != null) {
					ElementTagIndex runPropIndex = new ElementTagIndex(runPropProp);
					latinProperty = (Property) runPropIndex.findFirstByTag("a:latin");
					Property runPropAsianProperty = (Property) runPropIndex.findFirstByTag("a:cs");
					if (latinProperty == null)
						latinProperty = getThemeFonts(parser).getFontProperty("latin");
					if (runPropAsianProperty == null)
						getThemeFonts(parser).getFontProperty("cs");
				}
				else
					latinProperty = getThemeFonts(parser).getFontProperty("latin");
				fontName = parser.getFontName(parser, latinProperty);

				// The resolved font name is written to font slots 0 through 4.
				for (int p = 0; p < 5; p++)
					getDocPos(parser).prevChar.getFont(p).setValue(fontName);

				XmlAttribute attrValue = null;
				// Size lookup order: the sz of the first a:rPr among the paragraph children, then
				// the inherited a:defRPr sz, then the theme default. A non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				ElementTagIndex runPropIndex = new ElementTagIndex(getParagraphChildren(parser));
				Property runPropProperty = (Property) runPropIndex.findFirstByTag("a:rPr");
				if (runPropProperty != null)
					attrValue = runPropProperty.getAttrList().getAttribute("sz");
				if (attrValue == null)
					attrValue = parser.resolveTextStyle("a:defRPr", "sz", getCurrentNode(parser), parser.getParaProps(getParagraphChildren(parser)), true);
				int fontSize = 0;
				if (attrValue == null)
					fontSize = getThemeFonts(parser).getDefaultSize();
				else
					fontSize = Integer.parseInt(attrValue.getValue());
				parser.setFontSizes(parser, fontSize);


				// bold is taken from the inherited a:defRPr only
				Boolean isBold = null;
				attrValue = parser.resolveTextStyle("a:defRPr", "b", getCurrentNode(parser), parser.getParaProps(getParagraphChildren(parser)), true);
				// Only the value "1" turns bold on; any other integer turns it off. Slots 0
				// through 2 are written only when the attribute was found, so a missing attribute
				// leaves prevChar's bold unchanged.
				boolean bold = false;
				if (attrValue != null) {
					if (Integer.parseInt(attrValue.getValue()) == 1)
						bold = true;
				}
				for (int p = 0; p < 3; p++) {

					if (attrValue != null)
						getDocPos(parser).prevChar.getBold(p).setValue(bold);
				}

				parser.readSolidFillColor(parser);
				parser.appendText(parser, text);
			}
			// The text is always added to the current text item, even when not capturing, so the
			// property tree keeps the run text in every case.
			getCurrentText(parser).addText(text);
		}
	}

	private static class ppt_rPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			setCurrentControl(parser, getRPrControl());
			setRunProperty(parser, prop);
			String parent = parser.getCurrentElement(parser);
			// The rPr is attached according to its parent. Under a:r it also formats prevChar,
			// under a:br it goes to the break list, and under a:fld it goes to the run container.
			if (parent.equals("a:r")) {
				getRunContainer(parser).add(prop);
				if (getDocPos(parser).prevChar != null)
					getDocPos(parser).prevChar.setRPr(prop);
			}
			else if (parent.equals("a:br"))
				getBreakList(parser).add(prop);
			else if (parent.equals("a:fld"))
				getRunContainer(parser).add(prop);
			// This stays true until rPr ends.
			setInRPr(parser, true);
		}

		void endElement2(PptxParser parser, String name) {
			setInRPr(parser, false);
		}
	}

	private static class ppt_rControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			if (isCapturing(parser)) {
				String origName = getLayoutName(parser);
				SlideLookup slideLookup = new SlideLookup(getPresentation(parser));
				ElementShape placeholder = (ElementShape) getCurrentNode(parser);
				ElementSlideLayout layoutSlide = slideLookup.findLayout(origName);
				getCurrentSection(parser).getLayoutFilename().setValue(origName);
				parser.readBullet(parser, layoutSlide);
				// The base size is read once. It is applied to the character and then used to
				// update the maximum level, so the read must come before both.
				int baseFontSize = parser.readFontSize(parser);
				parser.setFontSizes(parser, baseFontSize);
				parser.readIndents(parser);
				parser.readAlignment(parser);
				parser.copyPlaceholder(parser);
				parser.updateMaxLevel(parser, baseFontSize);
				// A run that has not started yet gets a fresh prevChar copied from lastChar.
				if (!isRunStarted(parser))
					getDocPos(parser).prevChar = new ElementChar(getDocPos(parser).lastChar);
				getDocPos(parser).inTable = false;
			}
			setCurrentControl(parser, getRunControl());
			setCurrentRunProperty(parser, (Property) getCurrentProperty(parser));
			getParagraphChildren(parser).add(getRunContainer(parser));
			// The text item carries the attributes of the a:r element.
			setCurrentText(parser, new PropertyItem("a:t", parser.readAttributes(attr)));
		}

		void endElement2(PptxParser parser, String name) {
			// Ending a run also clears the in-paragraph state, and the text collected for the run
			// is attached to the run container.
			setInParagraph(parser, false);
			setCurrentControl(parser, getTextEndControl());
			getRunContainer(parser).add(getCurrentText(parser));
		}
	}

	private static class sldSzControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property p = (Property) getCurrentProperty(parser);
			getPresentation(parser).setSldSz(p);

			AttributeReader reader = new AttributeReader(p.getAttrList());
			// In OOXML, cx and cy are given in EMUs, at 914400 per inch, so a cx of 9144000 is 10
			// inches. Both values are converted to the page setup width and height.
			int cx = Integer.parseInt(reader.getAttributeValue("cx"));
			int cy = Integer.parseInt(reader.getAttributeValue("cy"));

			getDocument(parser).getModel().getPageSetup().getPaperWidth().setValue(toPaperSize(cx));
			getDocument(parser).getModel().getPageSetup().getPaperHeight().setValue(toPaperSize(cy));
		}
	}
	
	
	static private class defaultTextStyleControl extends PptxControl
	{
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr)
		{
			// The presentation's default text style is active only between the start and end of
			// this element. The end event clears it and resets the active flag.
			setDefaultTextStyle(parser, getPresentation(parser).getDefaultTextStyle());
			setCurrentControl(parser, getDefaultTextStyleControl());
		}
		void endElement2(PptxParser parser, String name) throws TinyException, WordMlException
		{
			setDefaultTextStyle(parser, null);
			setDefaultTextStyleActive(parser, false);
		}
	}

	private static class ppt_lnBdrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			// The property is recorded in the lnBdr list, and control then moves to the lnBdr
			// handler for its children.
			getLnBdrList(parser).add(prop);
			setCurrentBorderProperty(parser, prop);
			setCurrentControl(parser, getLnBdrControl());
		}
	}

	private static class ppt_insideVControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			// Each side border is handled the same way. The property is added to the border list
			// and made the current border, and control moves to the border handler for its
			// children.
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}

	private static class ppt_insideHControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}

	private static class ppt_bottomControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}

	private static class ppt_topControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}

	private static class ppt_rightControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}

	private static class ppt_leftControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}

	private static class ppt_tcBdrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			// A cell border is kept in its own list, apart from the side borders.
			getTcBdrList(parser).add(prop);
			setTcBorderProperty(parser, prop);
			setCurrentControl(parser, getTcBdrControl());
		}
	}

}
