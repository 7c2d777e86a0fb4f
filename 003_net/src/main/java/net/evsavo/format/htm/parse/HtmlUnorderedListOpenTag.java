/*
 * Models an opening ul tag; the caller supplies only the attribute text, which HtmlOpenTag
 * receives together with the fixed name ul.
 */
package net.evsavo.format.htm.parse;

/**
 * A representation of the html unordered list open tag (&lt;ul&gt;).
 */
class HtmlUnorderedListOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new html unordered list open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;ul&gt; tag.
   */
  public HtmlUnorderedListOpenTag(String attrStr) {
    super("ul", attrStr);
  }
}
