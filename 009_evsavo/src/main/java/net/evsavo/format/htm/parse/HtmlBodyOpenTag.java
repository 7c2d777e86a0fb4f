package net.evsavo.format.htm.parse;

/**
 * A representation of the html body open tag (&lt;body&gt;).
 */
class HtmlBodyOpenTag extends HtmlOpenTag {

  /**
   * Construct a new body open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this body tag.
   */
  public HtmlBodyOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("body", attrStr);
  }

  /**
   * {@inheritDoc}
   * <p/>
   * Any type of html element can be added to a body tag.
   */
  @Override
  public void addElement(HtmlElement elem) {
    // Every element is passed through unchanged, unlike the root tag, which drops text elements.
    super.addElement(elem);
  }
}
