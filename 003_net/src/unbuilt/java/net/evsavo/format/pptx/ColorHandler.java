/*
 * Converts a DrawingML colour element into an RgbProperty, stores it as the parser's fillColor,
 * and appends the element to a holder picked by its parent's tag. Some parents also copy the
 * colour onward: into the table style, a duotone slot, the style holder's background or the scheme
 * colour maps. It finishes by storing the element as lt1Elem and moving the parser to
 * colorModProps, whichever branch ran.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

abstract class ColorHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) throws WordMLException {
        XmlElement ier = parser.elementStack.getLast();
        // Black remains when the tag is a:scrgbClr, a:prstClr, a:hslClr or any unlisted tag, since
        // those branches are empty.
        RgbProperty rgb = RgbProperty.BLACK;
        String oldt = ier.getTagName();
        if (oldt.equals("a:sysClr"))
            rgb = new RgbProperty(atts.getAttribute("lastClr"));
        else if (oldt.equals("a:schemeClr"))
            rgb = parser.resolveSchemeColor(ier);
        else if (oldt.equals("a:srgbClr"))
            rgb = new RgbProperty(atts.getAttribute("val"));
        else if (oldt.equals("a:scrgbClr"))
            ;
        else if (oldt.equals("a:prstClr"))
            ;
        else if (oldt.equals("a:hslClr"))
            ;

        parser.fillColor = new ColorProperty(rgb);
        // From here oldt holds the parent's tag. An unmatched parent leaves the element
        // unattached, but fillColor is already set.
        oldt = parser.elementStack.getSecondLast().getTagName();
        if (oldt.equals("a:fontRef"))
            parser.shadowElem.addChild(ier);
        else if (oldt.equals("a:lnRef"))
            parser.shadowElem.addChild(ier);
        else if (oldt.equals("a:effectRef"))
            parser.shadowElem.addChild(ier);
        else if (oldt.equals("a:fillRef"))
            parser.shadowElem.addChild(ier);
        else if( oldt.equals("a:outerShdw"))
            parser.eaFontElem.addChild(ier);
        else if (oldt.equals("a:tcTxStyle")) {
            parser.xfrmElem.addChild(ier);
            // Requires parser.tableStyle, which TableStyleHandler3 creates on start.
            parser.tableStyle.getRunProps().getForeColor().setValue(new RgbColor(rgb.getRgbColor()));
        } else if (oldt.equals("a:duotone")) {
            if (parser.elementStack.containsTag("a:bgFillStyleLst")) {
                ElementRef cur = parser.currentTheme.getBgFillStyleLast();
                cur.owner.duotoneElem.addChild(ier);
                // The first duotone colour fills the first slot, and each later one overwrites the
                // second. With three colours, the third replaces the second.
                if (cur.owner.firstClrElem == null) {
                    cur.owner.firstClrElem = ier;
                    cur.owner.setFirstColor(rgb.getRgbColor());
                } else {
                    cur.owner.secondClrElem = ier;
                    cur.owner.setSecondColor(rgb.getRgbColor());
                }
            }
        } else if(oldt.equals("a:solidFill")) {
            parser.contourElem.addChild(ier);
        } else if(oldt.equals("a:gs")) {
            parser.cxnListElem.addChild(ier);
        }else if(oldt.equals("a:contourClr"))
            parser.hlinkElem.addChild(ier);
        else if (oldt.equals("a:extrusionClr")) {
            parser.folHlinkElem.addChild(ier);
        } else if (oldt.equals("p:bgRef")) {
            parser.styleHolder.bgRefElem.addChild(ier);
            parser.styleHolder.bgColor = rgb.getRgbColor();
        } else if (oldt.equals("a:buClr")) {
            parser.accentElem.addChild(ier);
        } else if (oldt.equals("p:clrMru")) {
            parser.lt2Elem.addChild(ier);
        } else if (PptxUtil.isThemeColorName(oldt)) {
            parser.titleElem.addChild(ier);
            // Keyed by titleElem's tag, which the colour scheme entry and slot handlers set to the
            // enclosing slot element.
            parser.schemeColors.put(parser.titleElem.getTagName(), rgb);
            parser.currentTheme.addColorToThememap(parser.titleElem.getTagName(),rgb);
        }
        parser.lt1Elem = ier;
        parser.setState(PptxParser.colorModProps);
    }
}
