package net.evsavo.format.htm.parse;

/**
 * A representation of the html open tag (&lt;goo&gt;) for any tag that is
 * excluded from the generated document.  The tag is not interpreted, has no
 * attributes and keeps no children.
 */
class HtmlExcludedOpenTag extends HtmlOpenTag {

  public HtmlExcludedOpenTag(String tagName) {
    // An empty attribute string is passed, so any attributes in the source are dropped.
    super(tagName, "");
  }

  /**
   * Silently discards the given element; it is not added to this tag.
   *
   * @param elem The element to discard.
   */
  @Override
  public void addElement(HtmlElement elem) {
  }

  /**
   * Does nothing since this tag has no children.
   */

  @Override
  public void removeElement(int i) {
  }

  /**
   * Returns zero since this tag keeps no children.
   *
   * @return zero always
   */

  @Override
  public int getNumChildren() {
    // This is always 0, because addElement discards every element it is given.
    return 0;
  }

  /**
   * Returns null since this tag should not have any children.
   *
   * @return null always
   */
  @Override
  public HtmlElement getChild(int i) {
    // Any index, even a negative one, returns null instead of throwing.
    return null;
  }

  /**
   * Returns false always since this attribute should not be used.
   *
   * @return false always
   */

  @Override
  public boolean hasAttribute(String attrName) {
    // Excluded tags expose no attributes, so every attribute query answers false.
    return false;
  }
}
