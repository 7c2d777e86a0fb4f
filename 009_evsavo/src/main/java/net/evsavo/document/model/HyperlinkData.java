package net.evsavo.document.model;

/**
 * Contains the information about a hyperlink.
 */
public class HyperlinkData {
  /**
   * All four fields start null, and nothing here requires target or anchor to be set.
   */
  public Integer id;
  public String target;
  public String anchor;
  public String display;
}
