package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Extract the latin font name of the minor font.
 */
class MinorFontLatinHandler extends ElementHandler {

  /**
   * Handle the starting of an element.
   *
   * @param parser	the parser doing this processing.
   * @param eName	The element type name
   * @param atts	The attributes attached to the element, if any
   */
  @Override
  public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
    // This reinstalls the same handler set that MinorFontHandler used for the children of a:latin.
    parser.setHandlers(PptxParser.minorFontHandlers);
	
	String fontname = atts.getAttribute("typeface");
	// A missing or empty typeface leaves the theme fonts unchanged. The same name fills all four
	// minor font slots, 0 to 3.
	if ((fontname != null) && (fontname.length() > 0))
	{
		parser.document.getHeader().getTheme().setFontMinor(0, fontname);
		parser.document.getHeader().getTheme().setFontMinor(1, fontname);
		parser.document.getHeader().getTheme().setFontMinor(2, fontname);
		parser.document.getHeader().getTheme().setFontMinor(3, fontname);
	}
	XmlElement2 ndLatin = parser.elementStack.getLast();
	// layoutFontName is "a:minorFont" while MinorFontHandler's element is open.
	parser.themeContext.getFontScheme().addDescendant(parser.layoutFontName, ndLatin);
  }

}
