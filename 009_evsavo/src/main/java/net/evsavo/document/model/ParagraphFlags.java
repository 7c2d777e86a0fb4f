/*
 * Paragraph switches and values: keep-next, widow control, page break, spacing, indent and a raw
 * list of tabs.
 */
package net.evsavo.document.model;

import java.util.List;

public class ParagraphFlags {
  public Boolean keepNext;
  public Integer spacing;
  public Boolean widowControl;
  public Integer indent;
  public List tabs;
  public Boolean pageBreak;
}
