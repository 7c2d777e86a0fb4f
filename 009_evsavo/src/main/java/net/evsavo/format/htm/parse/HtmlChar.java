package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

/**
 * This is a sub-class of ElementChar that provides extra information specific to
 * html -- the tag that created the char and the previous char.
 */

public class HtmlChar extends ElementChar {
  /**
   * The tag that created this char.
   */
  private HtmlTag creatorTag;
  /**
   * The previous char.
   */
  private ElementChar prevChar;

  /**
   * Construct an HTMLChar with a creator tag and a parent paragraph.
   *
   * @param par The parent paragraph of this char.
   * @param ct  The creator tag for this char.
   */
  public HtmlChar(ElementPara par, HtmlTag ct) {
    // This constructor leaves prevChar null.
    super(par);
    setCreatorTag(ct);
  }


  /**
   * Constructs a char based on the char that precedes it, and a creating tag.
   * This constructor is meant to be used for inferring attributes from
   * the previous text (tag).
   *
   * @param ec The char that preceded this one.
   * @param ct The creator tag for this char.
   */
  public HtmlChar(ElementChar ec, HtmlTag ct) {
    // ec is passed to the base constructor and is also kept below as prevChar.
    super(ec);
    setCreatorTag(ct);
    setPrevChar(ec);
  }



  /**
   * Set the creator tag of this char.  This is used for resolving
   * appropriate attributes of the char compared with different HtmlTags.
   *
   * @param ct This char's creator tag.
   */
  public void setCreatorTag(HtmlTag ct) {
    creatorTag = ct;
  }



  /**
   * Returns the creator tag of this char.
   *
   * @return This char's creator tag.
   */
  public HtmlTag getCreatorTag() {
    return creatorTag;
  }


  public ElementChar getPrevChar() {
    return prevChar;
  }

  public void setPrevChar(ElementChar prevChar) {
    this.prevChar = prevChar;
  }


  /**
   * {@inheritDoc}
   *
   * @return a string representation of this char that includes the nesting level
   *         of the creator tag, which is printed only if this char has a creator tag.
   */

  @Override
  public String toString() {
    String superString = super.toString();

    // Without a creator tag, the base string is returned as it is.
    if (creatorTag == null)
      return superString;

    // The last character of the base string is removed and then added back after the level, so
    // "{x}" becomes "{x, level:2}" when the nesting level is 2.
    String newString = superString.substring(0, superString.length() - 1);

    newString = newString + ", level:" + creatorTag.getNestingLevel() + "}";

    return newString;
  }
}
