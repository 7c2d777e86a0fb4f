package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbProperty;
import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

/**
 * Reads one color element, stores it as the current color, and files the element by the name of
 * the element that contains it.
 */
abstract class ColorHandler extends ElementHandler {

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

        parser.currentColor = new ColorProperty(color);

        // The parent element decides which parser node receives this color element and where the
        // resolved color is stored.
        String outerElement = parser.elementStack.getParent().getTagName();
        // todo - double check this

        if (outerElement.equals("a:fontRef")) {
            parser.styleRefNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:lnRef")) {
            parser.styleRefNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:effectRef")) {
            parser.styleRefNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:fillRef")) {
            parser.styleRefNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:outerShdw")) {
            parser.picNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:tcTxStyle")) {
            parser.tcTxStyleNode.addChild(nd_Clr);
            // Table style text colors are stored already resolved, with no color map.
            parser.currentTableStyle.getRunProps().getForeColor().setValue(color.getRgbColor());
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
                    bgFillStyle.fill.setFillColor(color.getRgbColor());
                } else {
                    // The second duotone color becomes phNode and the bg color; any later color
                    // overwrites both.
                    bgFillStyle.fill.phNode = nd_Clr;
                    bgFillStyle.fill.setBgColor(color.getRgbColor());
                }
            }
        } else if (outerElement.equals("a:solidFill")) {
            parser.solidFillNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:gs")) {
            parser.buCharNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:contourClr")) {
            parser.contourClrNode.addChild(nd_Clr);
        } else if (outerElement.equals("a:extrusionClr")) {
            parser.extrusionClrNode.addChild(nd_Clr);
        } else if (outerElement.equals("p:bgRef")) {
            parser.bgRefColor.node.addChild(nd_Clr);
            parser.bgRefColor.color = color.getRgbColor();
        } else if (outerElement.equals("a:buClr")) {
            parser.scrgbClrNode.addChild(nd_Clr);
        } else if (outerElement.equals("p:clrMru")) {
            parser.clrMruNode.addChild(nd_Clr);
        }

        // Transformations
        else if (PptxNodeTypes.isThemeColorTag(outerElement)) {
            parser.clrNode.addChild(nd_Clr); // unsure if this is correct

            // The modifier parent's tag is used as the key in both color maps, so themeContext
            // must be non-null here.
            parser.themeColors.put(parser.clrNode.getTagName(), color);
            parser.themeContext.putThemeColor(parser.clrNode.getTagName(), color);
        }
        // Set for every color element, whatever its parent, before the transform handlers are
        // pushed.
        parser.colorNode = nd_Clr;
        parser.setHandlers(PptxParser.colorTransformHandlers);

    }
}
