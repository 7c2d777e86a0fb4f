/*
 * Models the closing u tag, built from its fixed tag name alone.
 */
package net.evsavo.format.htm.parse;

/**
 * A representation of the html underline close tag (&lt;/u&gt;)
 */
class HtmlUnderlineCloseTag extends HtmlCloseTag {

  public HtmlUnderlineCloseTag() {
    super("u");
  }
}
