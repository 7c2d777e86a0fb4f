package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbProperty;
import net.evsavo.format.BaseParser;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.Element2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Reads one color element, stores it as the current color, and files the element by the name of
 * the element that contains it.
 */
abstract class ColorHandler extends ElementHandler {

	@Override
	void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap) throws WordMLException {
		// The top of the stack is the color element itself; the element containing it is read
		// further down as the grandparent.
		Element2 parent = builder.elementStack.getLast();
        // Black stays in effect for the color kinds that are not read.
        RgbProperty color = RgbProperty.BLACK;
        if (parent.getName().equals("a:sysClr")) {
            // For a system color, the last computed value in lastClr is used.
            String lastClr = attributeMap.get("lastClr");
            color = new RgbProperty(lastClr);
        } else if (parent.getName().equals("a:schemeClr")) {
            color = builder.resolveSchemeColor(parent);
        } else if (parent.getName().equals("a:srgbClr")) {
            String clr = attributeMap.get("val");
            color = new RgbProperty(clr);
        } else if (parent.getName().equals("a:scrgbClr")) {
            // not read; the default color is used
        } else if (parent.getName().equals("a:prstClr")) {
            // not read; the default color is used
        } else if (parent.getName().equals("a:hslClr")) {
            // not read; the default color is used
        }
        builder.currentColor = new ColorProperty(color);

        // Each container name sends the element to one collection; an unrecognized container only
        // sets the current color.
        String grandParentName = builder.elementStack.getParent().getName();
        if (grandParentName.equals("a:fontRef")) {
            builder.colorRefs.addChild(parent);
        } else if (grandParentName.equals("a:lnRef")) {
            builder.colorRefs.addChild(parent);
        } else if (grandParentName.equals("a:effectRef")) {
            builder.colorRefs.addChild(parent);
        } else if (grandParentName.equals("a:fillRef")) {
            builder.colorRefs.addChild(parent);
        } else if (grandParentName.equals("a:outerShdw")) {
            builder.shadowElements.addChild(parent);
        } else if (grandParentName.equals("a:tcTxStyle")) {
            builder.textStyleElements.addChild(parent);
            builder.textStyle.getColorTarget().setColor(new ColorProperty(color.resolveColor(null)));
        } else if (grandParentName.equals("a:duotone")){
            // Only duotone colors inside a:bgFillStyleLst are kept. The first color of the latest
            // fill entry becomes its fill color and the second becomes its line color;
            // BlipFillHandler blends between these two.
            if (builder.elementStack.isInside("a:bgFillStyleLst")){
                FillInfo info = builder.themeElement.getLastEntry();
                info.fillStyle.fillRef.addChild(parent);
                if (info.fillStyle.fillTransform == null) {
                    info.fillStyle.fillTransform = parent;
                    info.fillStyle.setFillColor(color.resolveColor(null));
                } else {
                    info.fillStyle.lineTransform = parent;
                    info.fillStyle.setLineColor(color.resolveColor(null));
                }
            }
        } else if (grandParentName.equals("a:solidFill")) {
            builder.solidFillElements.addChild(parent);
        } else if (grandParentName.equals("a:gs")) {
            builder.gradientStops.addChild(parent);
        } else if (grandParentName.equals("a:contourClr")) {
            builder.contourColors.addChild(parent);
        } else if (grandParentName.equals("a:extrusionClr")) {
            builder.extrusionColors.addChild(parent);
        } else if (grandParentName.equals("p:bgRef")) {
            builder.currentStyleStack.element.addChild(parent);
            // This resolved color is what BlipFillHandler applies when the background reference
            // ends.
            builder.currentStyleStack.color = color.resolveColor(null);
        } else if (grandParentName.equals("a:buClr")) {
            builder.bulletColors.addChild(parent);
        } else if (grandParentName.equals("p:clrMru")) {
            builder.recentColors.addChild(parent);
        } else if(StyleUtil.isThemeColorName(grandParentName)) {
            // A theme color is stored under the current scheme entry's key, in both the builder
            // and the theme.
            builder.schemeColorEntry.setElement(parent);
            builder.themeColors.put(builder.schemeColorEntry.getKey(), color);
            builder.themeElement.putColor(builder.schemeColorEntry.getKey(), color);
        }

        builder.lastColorElement = parent;
        builder.pushState(PptxOutputBuilder2.STATE_COLOR);
	}

    /**
     * This is called when an element is started. All attributes are in the AttributeMap.
     *
     * @param parser The current parser.
     * @param qName  The qName of the element node.
     * @param attrs  The attributes of the element node.
     */
    @Override
    void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException {
        // The top of the element stack is the color element that has just started.
        XmlElement2 nd_Clr = parser.elementStack.getLast(); // the color node we are processing

        // Black stays the color for scrgbClr, prstClr, hslClr and any unrecognized tag.
        RgbProperty color = RgbProperty.BLACK;

        // all of these have their own color, so generate that color
        if (nd_Clr.getTagName().equals("a:sysClr")) {
            // sysClr takes its RGB from lastClr, the cached value, not from val.
            color = new RgbProperty(attrs.getAttribute("lastClr")); // eventually should handler windowText and other sysClr values?
        } else if (nd_Clr.getTagName().equals("a:schemeClr")) {
            color = parser.resolveSchemeColor(nd_Clr);
        } else if (nd_Clr.getTagName().equals("a:srgbClr")) {
            color = new RgbProperty(attrs.getAttribute("val"));
        } else if (nd_Clr.getTagName().equals("a:scrgbClr")) {
            // todo - RGB percentage color
        } else if (nd_Clr.getTagName().equals("a:prstClr")) {
            // todo - predesigned color
        } else if (nd_Clr.getTagName().equals("a:hslClr")) {
            // todo - HSL color
        }
        // todo - add refColor if brought back color is undefined?

        parser.colorProperty = new ColorProperty(color);

        // The parent element decides which parser node receives this color element and where the
        // resolved color is stored.
        String outerElement = parser.elementStack.getParent().getTagName();
        // todo - double check this

        if (outerElement.equals("a:fontRef")) {
            parser.nvGraphicNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:lnRef")) {
            parser.nvGraphicNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:effectRef")) {
            parser.nvGraphicNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:fillRef")) {
            parser.nvGraphicNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:outerShdw")) {
            parser.picNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:tcTxStyle")) {
            parser.lnSpcNode.addChild(nd_Clr);
            // Table style text colors are stored already resolved, with no color map.
            parser.currentTableStyle.getTextColors().addColor(new ColorProperty(color.resolveColor(null)));
        } else if (outerElement.equals("a:duotone")) {
            // Duotone colors are recorded only inside a background fill style list; elsewhere the
            // element is not attached.
            if (parser.elementStack.containsTag("a:bgFillStyleLst")) {
                FillStyleEntry bgFillStyle = parser.themeContext.getLastBgFillStyle();
                bgFillStyle.fill.fillNode.addChild(nd_Clr);

                // detect first color node
                if (bgFillStyle.fill.bgNode == null) {
                    // The first duotone color becomes bgNode and the fill color.
                    bgFillStyle.fill.bgNode = nd_Clr;
                    bgFillStyle.fill.setFillColor(color.resolveColor(null));
                } else {
                    // The second duotone color becomes phNode and the bg color; any later color
                    // overwrites both.
                    bgFillStyle.fill.phNode = nd_Clr;
                    bgFillStyle.fill.setBgColor(color.resolveColor(null));
                }
            }
        } else if (outerElement.equals("a:solidFill")) {
            parser.objDefaultsNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:gs")) {
            parser.buCharNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:contourClr")) {
            parser.shadeNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:extrusionClr")) {
            parser.sldLayoutIdNode.addChild(nd_Clr);
        } else if (outerElement.equals("p:bgRef")) {
            parser.slideContext.node.addChild(nd_Clr);
            parser.slideContext.color = color.resolveColor(null);
        } else if (outerElement.equals("a:buClr")) {
            parser.scrgbClrNode.addChild(nd_Clr);
        } else if (outerElement.equals("p:clrMru")) {
            parser.schemeClrNode.addChild(nd_Clr);
        }

        // Transformations
        else if (ColorModifierNames.isThemeColorTag(outerElement)) {
            parser.clrNode.addChild(nd_Clr); // unsure if this is correct

            // The modifier parent's tag is used as the key in both color maps, so themeContext
            // must be non-null here.
            parser.themeColors.put(parser.clrNode.getTagName(), color);
            parser.themeContext.putThemeColor(parser.clrNode.getTagName(), color);
        }
        // Set for every color element, whatever its parent, before the transform handlers are
        // pushed.
        parser.scene3dNode = nd_Clr;
        parser.setHandlers(PptxParser.colorTransformHandlers);

    }
}
