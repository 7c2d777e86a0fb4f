package net.evsavo.format.pptx;

/**
 * Saves the subject from the element.
 */
class SubjectHandler extends ElementHandler {
	  @Override
	  public void handleAttribute(PptxParser parser, String key, String value)
	  {
	    // Appends rather than replaces, so each value adds onto the existing subject.
	    parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + value);
	  }
}
