package net.evsavo.format.htm.parse;

/**
 * A representation of the html abbrevation close tag (&lt;/abbr&gt;)
 */
class HtmlAbbrCloseTag extends HtmlCloseTag {

  public HtmlAbbrCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("abbr");
  }
}
