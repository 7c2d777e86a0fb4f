package net.evsavo.format.htm.parse;

/**
 * The HtmlCommentTag is a representation of any of the following-style
 * comment: &lt;!-- blah blah blah --&gt;.
 */

class HtmlCommentTag extends HtmlTag {

  /**
   * Construct the comment tag with the given element string.
   *
   * @param elemStr The html string that this tag came from.
   */
  public HtmlCommentTag(String elemStr) {
    // Comments have no attribute string, so null is passed for it.
    super(elemStr, null);
  }
}
