/*
 * Attaches a path list under effectStyleElem (set by CustGeomHandler) for an a:pathLst parent, or
 * under outlineElem for an a:gradFill parent. It then becomes effectStyleLstElem so PathHandler2
 * can attach paths, and the state moves to pathChildProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement pathLst = (XmlElement) parser.elementStack.getLast();
        String parentElem = parser.elementStack.peek().getTagName();
        if (parentElem.equals("a:pathLst"))
            parser.effectStyleElem.addChild(pathLst);
        else if (parentElem.equals("a:gradFill"))
            parser.outlineElem.addChild(pathLst);


        parser.effectStyleLstElem = pathLst;
        parser.setState(PptxParser.pathChildProps);
    }
}
