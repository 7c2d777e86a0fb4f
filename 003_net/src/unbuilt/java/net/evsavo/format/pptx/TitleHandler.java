package net.evsavo.format.pptx;

/**
 * Saves the title from the element.
 */
class TitleHandler extends ElementHandler {
	  @Override
	  public void handleAttribute(PptxParser parser, String key, String value)
	  {
	    // Appends rather than replaces, so each value adds onto the existing title.
	    parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + value);
	  }
}
