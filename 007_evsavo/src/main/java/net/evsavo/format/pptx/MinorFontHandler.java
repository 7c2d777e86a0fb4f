package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds the minor font of the theme to the font scheme.
 */
class MinorFontHandler extends ElementHandler {
  /**
   * Handle the starting of an element.
   *
   * @param parser	the parser doing this processing.
   * @param eName	The element type name
   * @param atts	The attributes attached to the element, if any
   */
  @Override
  public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
    parser.setHandlers(PptxParser.minorFontHandlers);
	XmlElement2 ndMinorFont = parser.elementStack.getLast();
	parser.themeContext.getFontScheme().addChild(ndMinorFont);
    // MinorFontLatinHandler files its node under layoutFontName, so it must be set before the
    // children run.
    parser.layoutFontName = "a:minorFont";
  }

  /**
   * End the element. Remember, endElement doesn't occur until after startElement in handling a child element.
   *
   * @param parser	the parser doing this processing.
   * @param eName	The element type name
   */
  @Override
  void endElement(final PptxParser parser, final String eName) {
    // Cleared so that a:latin elements after this font do not file under a:minorFont.
    parser.layoutFontName = null;
  }
}
