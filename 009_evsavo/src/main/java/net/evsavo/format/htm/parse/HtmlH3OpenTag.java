package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.HtmlUnits;

/**
 * A representation of the html heading open tag (&lt;h3&gt;).
 */
class HtmlH3OpenTag extends HtmlHeadingOpenTag {

  public HtmlH3OpenTag(String attrStr) {
    super("h3", attrStr);
  }

  /**
   * Applies the default heading styles and the &lt;h3&gt; font size to the given char.
   *
   * @param ec The char to apply the styles to.
   */
  public static void applyDefaultStyleToChar(ElementChar ec) {
    HtmlHeadingOpenTag.applyDefaultStyleToChar(ec);
    // This runs after the shared heading defaults, so it overrides their size in regions 0 and 2.
    // Region 1 keeps whatever the defaults set.
    int fs = HtmlUnits.fontSize(19);
    ec.getFontSizeByRegion(0).setValue(fs);
    ec.getFontSizeByRegion(2).setValue(fs);
  }

  @Override
  public int getLevel() {
    // This matches the digit in the tag name h3.
    return 3;
  }
}
