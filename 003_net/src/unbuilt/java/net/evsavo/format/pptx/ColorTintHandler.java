package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Called for an element that sets a bit within a a:srgbClr,a:hslClr, a:schemeClr, a:prstClr, a:sysClr that has a "val" attribute.
 */
class ColorTintHandler extends ElementHandler {
  @Override
  public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
  {
    XmlElement element = (XmlElement) parser.elementStack.getLast();
    if (PptxUtil.isColorElement(parser.elementStack.peek().getTagName())) // make sure it is under a color
    {
        // Runs only when the peek() tag is one of the color tags; otherwise the element is neither
        // attached nor used.
        parser.lt1Elem.addChild(element); // will attach data while parsing
      // Without a val attribute or a current fillColor, the element is still attached but no tint
      // is set.
      String val = attributes.getAttribute("val");
      if (val != null && parser.fillColor != null)
        parser.fillColor.setPptxThemeTint(val);
    }
  }
}
