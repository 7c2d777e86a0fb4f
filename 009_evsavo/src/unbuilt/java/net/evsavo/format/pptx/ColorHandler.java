/*
 * Abstract base that turns a color element into builder.currentColor and files it into one builder
 * collection chosen by the enclosing element. The color comes from lastClr for a:sysClr, from
 * builder.resolveSchemeColor for a:schemeClr and from val for a:srgbClr; every other kind stays
 * black. Theme color slots are also written to builder.themeColors and the theme, and a:duotone
 * colors feed the last background fill entry.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbProperty;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.Element2;

abstract class ColorHandler extends ElementHandler {

	@Override
	void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap) throws WordMLException {
		// The element being started sits on top of the stack, and its name selects how the
		// attributes are read.
		Element2 parent = builder.elementStack.getLast();
        RgbProperty color = RgbProperty.BLACK;
        if (parent.getName().equals("a:sysClr")) {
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

        // Checks run in order and the first match wins, so each element lands in at most one
        // collection; the theme slot test comes last.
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
            // Outside a:bgFillStyleLst, duotone colors are dropped. Inside it, the first color of
            // the last fill entry sets fillTransform and the fill color. Each later color
            // overwrites lineTransform and the line color, so with three colors the third wins.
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
            // The BlipState opened by BlipFillHandler receives the element and the color that its
            // endElement uses to recolor the picture.
            builder.currentStyleStack.element.addChild(parent);
            builder.currentStyleStack.color = color.resolveColor(null);
        } else if (grandParentName.equals("a:buClr")) {
            builder.bulletColors.addChild(parent);
        } else if (grandParentName.equals("p:clrMru")) {
            builder.recentColors.addChild(parent);
        } else if(StyleUtil.isThemeColorName(grandParentName)) {
            // schemeColorEntry names the slot, so the same color is stored in builder.themeColors
            // and in the theme, where findColor can resolve it.
            builder.schemeColorEntry.setElement(parent);
            builder.themeColors.put(builder.schemeColorEntry.getKey(), color);
            builder.themeElement.putColor(builder.schemeColorEntry.getKey(), color);
        }

        // Set for every color element, whichever branch matched.
        builder.lastColorElement = parent;
        builder.pushState(PptxOutputBuilder2.STATE_COLOR);
	}
}
