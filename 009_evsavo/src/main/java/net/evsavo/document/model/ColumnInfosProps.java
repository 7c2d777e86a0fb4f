package net.evsavo.document.model;

import java.util.List;
import net.evsavo.document.element.excel.ColumnInfos;

/**
 * Model data that the ColumnInfos(ColumnInfosProps) constructor reads. Fields start null; a null field gives ColumnInfos's default.
 */
public class ColumnInfosProps {
  public List<ColumnInfos.ColumnRange> columns;
}
