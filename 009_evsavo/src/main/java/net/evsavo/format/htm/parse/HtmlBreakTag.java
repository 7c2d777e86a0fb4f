package net.evsavo.format.htm.parse;

/**
 * A representation of the html break tag (&lt;br&gt;), which forces a new line to
 * be started immediately.
 */

class HtmlBreakTag extends HtmlSelfContainedTag {

  public HtmlBreakTag(String attrStr) {
    // This tag is self-contained, so no close tag is ever paired with it.
    super("br", attrStr);
  }
}
