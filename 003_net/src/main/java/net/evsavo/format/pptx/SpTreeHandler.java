package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * in sldMaster, corresponds to the shape tree element
 */
class SpTreeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      // we switch over to the shape positions. (p:spTree)
      parser.setHandlers(PptxParser.sysSrgbHandlers4);
      // Hung under bgElem and kept as clrNode, so later handlers attach their children to this
      // shape tree.
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      parser.bgNode.addChild(element); // will attach data while parsing
      parser.clrNode = element;
    }
}
