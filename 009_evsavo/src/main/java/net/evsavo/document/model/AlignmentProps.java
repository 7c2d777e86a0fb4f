package net.evsavo.document.model;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.VertAlignProperty;

/**
 * Model data that the Alignment(AlignmentProps) constructor reads. Fields start null; a null field gives Alignment's default.
 */
public class AlignmentProps {
  public HorzAlignProperty horzAlign;
  public Integer indent;
  public Boolean locked;
  public Integer margin;
  public Integer rotation;
  public Boolean shrinkToFit;
  public Integer spacing;
  public VertAlignProperty vertAlign;
  public Boolean wrapText;
}
