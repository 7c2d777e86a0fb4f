package net.evsavo.document.model;

import java.util.List;
import net.evsavo.document.IntProperty;
import net.evsavo.document.element.word.NumberingFormat;

/**
 * Model data that the FootnoteProperties(FootnoteProps) constructor reads. Fields start null; a null field gives FootnoteProperties's default.
 */
public class FootnoteProps {
  public List<Integer> ids;
  public IntProperty position;
  public IntProperty restart;
  public IntProperty startAt;
  public NumberingFormat style;
}
