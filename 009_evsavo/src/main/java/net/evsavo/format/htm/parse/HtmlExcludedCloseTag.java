package net.evsavo.format.htm.parse;

/**
 * A representation of the html close tag (&lt;/goo&gt;) for any open tag that is
 * excluded.
 */
class HtmlExcludedCloseTag extends HtmlCloseTag {

  public HtmlExcludedCloseTag(String tagPair) {
    super(tagPair);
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
