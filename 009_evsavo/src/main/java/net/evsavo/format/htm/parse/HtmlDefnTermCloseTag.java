package net.evsavo.format.htm.parse;

/**
 * A representation of an html definition term close tag (&lt;/dt&gt;)
 */
class HtmlDefnTermCloseTag extends HtmlCloseTag {

  public HtmlDefnTermCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("dt");
  }
}
