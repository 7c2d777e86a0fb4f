package net.evsavo.format.htm.parse;

/**
 * A representation of the html heading close tag (&lt;/hx&gt;).  This is a base class
 * intended to be extended by HTML heading tag close tags &lt;/h1&gt;,&lt;/h2&gt;,etc.
 * through &lt;/h6&gt;.
 */
class HtmlHeadingCloseTag extends HtmlCloseTag {

  public HtmlHeadingCloseTag(String hName) {
    // Each close tag from h1 to h6 passes its own tag name through here.
    super(hName);
  }
}
