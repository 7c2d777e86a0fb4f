/*
 * Links a blip element into the parser's blip node and always switches to schemeColorProps. Inside
 * a background fill style list, it also makes the element the node of a new color-transform owner
 * on the theme's last background fill style.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

class BgFillBlipHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement blip = (XmlElement) parser.elementStack.getLast();
        if (parser.elementStack.peek().getTagName().equals("a:blip"))
            parser.blipElem.addChild(blip);
        parser.setState(PptxParser.schemeColorProps);

        // Each call replaces any owner that the last background fill style already had, so only
        // the newest blip stays linked to it.
        if (parser.elementStack.containsTag("a:bgFillStyleLst")) {
            ElementRef bgstyle = parser.currentTheme.getBgFillStyleLast();
            bgstyle.owner = new ColorTransformHelper();
            bgstyle.owner.nodeElement = blip;
        }
    }


    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        super.endElement(parser, qName);
    }
}
