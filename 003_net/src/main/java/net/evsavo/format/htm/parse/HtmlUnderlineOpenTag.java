/*
 * Models an opening u tag; only the attribute text varies, and it passes to HtmlOpenTag together
 * with the fixed name u.
 */
package net.evsavo.format.htm.parse;

/**
 * A representation of the html underline open tag (&lt;u&gt;).
 */
class HtmlUnderlineOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new html underline open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;u&gt; tag.
   */
  public HtmlUnderlineOpenTag(String attrStr) {
    super("u", attrStr);
  }
}
