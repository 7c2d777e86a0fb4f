package net.evsavo.document.model;

import java.util.List;
import net.evsavo.document.element.word.Columns;

/**
 * Model data that the Columns(ColumnsProps) constructor reads. Fields start null; a null field gives Columns's default.
 */
public class ColumnsProps {
  public List<Columns.Column> columns;
  public Integer count;
  public Boolean custom;
  public Boolean equalWidth;
  public Boolean separator;
  public Integer spacing;
}
