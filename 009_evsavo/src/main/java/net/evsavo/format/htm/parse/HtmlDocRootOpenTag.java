package net.evsavo.format.htm.parse;

/**
 * A representation of the html document root open tag (&lt;html&gt;).
 */
class HtmlDocRootOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new document root open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;html&gt; tag.
   */
  public HtmlDocRootOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("html", attrStr);
  }


  /**
   * {@inheritDoc}
   *
   * @param elem The element to add; text elements directly under the root are
   *             ignored.
   */

  @Override
  public void addElement(HtmlElement elem) {
    // Text directly under the root is dropped silently and never becomes a child. Tags are still
    // added.
    if (elem instanceof HtmlTextElement) {
      return;
    }
    super.addElement(elem);
  }
}
