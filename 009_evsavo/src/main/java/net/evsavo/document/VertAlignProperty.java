/*
 * Holds a vertical alignment as one of eight single-character codes and converts between those
 * codes and two sets of text names. parseVertAlign and toAlignString use one set, where justify is
 * spelled "both" and absolute, inside and outside have names. parseVertAlignAlt and
 * toAlignStringAlt use the other set, where justify is "justify" and distributed has a name.
 * Storage and the other constructors come from AlignProperty.
 */
package net.evsavo.document;

import net.evsavo.document.model.AlignPropertyData;
import net.evsavo.util.AssertException;

/**
 * Vertical alignment property.
 */
final public class VertAlignProperty extends AlignProperty {

  /**
   * Align to the top.
   */
  final public static char ALIGN_TOP = 't';

  /**
   * Align to the center.
   */
  final public static char ALIGN_CENTER = 'c';

  /**
   * Align to the bottom.
   */
  final public static char ALIGN_BOTTOM = 'b';

  /**
   * Justified vertical alignment.
   */
  final public static char ALIGN_JUSTIFY = 'j';

  /**
   * Distributed vertical alignment.
   */
  final public static char ALIGN_DISTRIBUTED = 'd';

  /**
   * Absolute vertical alignment.
   */
  final public static char ALIGN_ABSOLUTE = 'a';

  /**
   * Align to the inside margin.
   */
  final public static char ALIGN_INSIDE = 'i';

  /**
   * Align to the outside margin.
   */
  final public static char ALIGN_OUTSIDE = 'o';

  /**
   * Construct the default property (top vertical alignment).
   */
  public VertAlignProperty() {
    super(ALIGN_TOP);
  }

  /**
   * Stores any character without checking it against the codes above. A code that has no name in a
   * vocabulary falls to that converter's default branch.
   */
  public VertAlignProperty(char value) {
    super(value);
  }

  public VertAlignProperty(VertAlignProperty property) {
    super(property);
  }

  /**
   * Matching is exact and case-sensitive, so "Top" matches nothing. An unknown name, including
   * "distributed", reaches the assertion call and, if that returns, yields ALIGN_TOP.
   */
  public static char parseVertAlign(String name) {
    if (name.equals("top")) return ALIGN_TOP;
    if (name.equals("center")) return ALIGN_CENTER;
    if (name.equals("bottom")) return ALIGN_BOTTOM;
    if (name.equals("both")) return ALIGN_JUSTIFY;
    if (name.equals("absolute")) return ALIGN_ABSOLUTE;
    if (name.equals("inside")) return ALIGN_INSIDE;
    if (name.equals("outside")) return ALIGN_OUTSIDE;

    AssertException._assert(false);
    return ALIGN_TOP;
  }

  /**
   * Inverse of parseVertAlign: ALIGN_JUSTIFY comes out as "both", so "both" goes to 'j' and back
   * to "both". ALIGN_DISTRIBUTED has no name here and takes the default branch.
   */
  public String toAlignString() {
    switch (getValue()) {
      case ALIGN_ABSOLUTE:
        return "absolute";
      case ALIGN_BOTTOM:
        return "bottom";
      case ALIGN_CENTER:
        return "center";
      case ALIGN_INSIDE:
        return "inside";
      case ALIGN_JUSTIFY:
        return "both";
      case ALIGN_OUTSIDE:
        return "outside";
      case ALIGN_TOP:
        return "top";
      default:
        AssertException._assert(false);
        return "top";
    }
  }

  /**
   * Accepts only top, center, bottom, justify and distributed. "both", "absolute", "inside" and
   * "outside" reach the assertion call and fall back to ALIGN_TOP.
   */
  public static char parseVertAlignAlt(String name) {
    if (name.equals("top")) return ALIGN_TOP;
    if (name.equals("center")) return ALIGN_CENTER;
    if (name.equals("bottom")) return ALIGN_BOTTOM;
    if (name.equals("justify")) return ALIGN_JUSTIFY;
    if (name.equals("distributed")) return ALIGN_DISTRIBUTED;
    AssertException._assert(false);
    return ALIGN_TOP;
  }

  /**
   * Inverse of parseVertAlignAlt. Absolute, inside and outside have no name here; they take the
   * default branch and return "top" if the assertion call returns.
   */
  public String toAlignStringAlt() {
    switch (getValue()) {
      case ALIGN_BOTTOM:
        return "bottom";
      case ALIGN_CENTER:
        return "center";
      case ALIGN_DISTRIBUTED:
        return "distributed";
      case ALIGN_JUSTIFY:
        return "justify";
      case ALIGN_TOP:
        return "top";
      default:
        AssertException._assert(false);
        return "top";
    }
  }

  public VertAlignProperty(AlignPropertyData spec) {
    super(spec);
  }
}
