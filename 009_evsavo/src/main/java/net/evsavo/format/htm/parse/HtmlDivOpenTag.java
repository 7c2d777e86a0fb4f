package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;div&gt; open tag (&lt;div&gt;).
 */
class HtmlDivOpenTag extends HtmlOpenTag {
  /** true if a new line should come before this div */
  private boolean isNewLineBefore = false;
  /**
   * This tracks separately whether the new line before the div has been handled. Both flags start
   * false and change only through their setters.
   */
  private boolean isNewLineBeforeAccountedFor = false;


  public HtmlDivOpenTag(String attrStr) {
    super("div", attrStr);
  }


  public boolean isNewLineBefore() {
    return isNewLineBefore;
  }

  public void setNewLineBefore(boolean newLineBefore) {
    isNewLineBefore = newLineBefore;
  }

  public boolean isNewLineBeforeAccountedFor() {
    return isNewLineBeforeAccountedFor;
  }

  public void setNewLineBeforeAccountedFor(boolean newLineBeforeAccountedFor) {
    isNewLineBeforeAccountedFor = newLineBeforeAccountedFor;
  }
}
