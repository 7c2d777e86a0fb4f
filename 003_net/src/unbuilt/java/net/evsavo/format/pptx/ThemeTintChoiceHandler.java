package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Called for an element that sets the value of a a:srgbClr,a:hslClr, a:schemeClr, a:prstClr, a:sysClr that has a "val" attribute.
 */
class ThemeTintChoiceHandler extends ElementHandler
{
  @Override
  public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
  {
    XmlElement element = (XmlElement) parser.elementStack.getLast();
    if (PptxUtil.isColorElement(parser.elementStack.peek().getTagName())) // make sure it is under a color
    {
        // Runs only under a color tag. The tint is set only when val is present and a fillColor is
        // being built.
        parser.lt1Elem.addChild(element); // will attach data while parsing
      String val = attributes.getAttribute("val");
      if (val != null && parser.fillColor != null)
        parser.fillColor.setPptxThemeTint(val);
    }
  }

}
