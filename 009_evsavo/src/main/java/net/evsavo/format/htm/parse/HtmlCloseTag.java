package net.evsavo.format.htm.parse;

/**
 * A HtmlCloseTag is any HTML tag that closes another element (tag). These tags
 * have no attribute string. A HtmlCloseTag is matched up against the
 * HtmlOpenTag it terminates after parsing.
 */
abstract class HtmlCloseTag extends HtmlTag {
  /**
   * The open tag that this close tag acts as a terminator to.
   */
  private HtmlOpenTag openTag;

  /**
   * Constructor for a close tag with the given element string.
   *
   * @param elemStr The string of this element as it is in the HTML document.
   */
  protected HtmlCloseTag(String elemStr) {
    // Close tags never carry an attribute string, so null is passed for it.
    super(elemStr, null);
  }

  /**
   * Set the open tag associated with this close tag.  If this is
   * called with non-null values then the assumption is that this tag's pair has
   * been found.  If called with a null value, this would indicate that the tag
   * has been unpaired.
   *
   * @param pair The open tag that matches this close tag.
   */
  public void setOpenTag(HtmlOpenTag pair) {
    // Passing null marks this tag unpaired again. Nothing here checks that the pair has the same
    // tag name.
    openTag = pair;
  }

  /**
   * Returns the open tag that this tag terminates.
   *
   * @return The matching HtmlOpenTag, or null if none has been set.
   */
  public HtmlOpenTag getOpenTag() {
    // This stays null until setOpenTag is called with a non-null tag.
    return openTag;
  }
}
