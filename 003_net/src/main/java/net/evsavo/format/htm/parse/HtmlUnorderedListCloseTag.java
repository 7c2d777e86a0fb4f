/*
 * Models the closing ul tag, built from its fixed tag name alone.
 */
package net.evsavo.format.htm.parse;

/**
 * A representation of the html unordered list close tag (&lt;/ul&gt;)
 */
class HtmlUnorderedListCloseTag extends HtmlCloseTag {

  public HtmlUnorderedListCloseTag() {
    super("ul");
  }
}
