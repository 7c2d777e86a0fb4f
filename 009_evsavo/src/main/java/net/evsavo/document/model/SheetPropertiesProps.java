package net.evsavo.document.model;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.element.excel.Alignment;
import net.evsavo.document.element.excel.FlagProperty;

/**
 * Model data that the SheetProperties(SheetPropertiesProps) constructor reads. Fields start null; a null field gives SheetProperties's default.
 */
public class SheetPropertiesProps {
  public FlagProperty borders;
  public IntProperty columnWidth;
  public Alignment fontInfo;
  public BoolProperty hidden;
  public IntProperty indent;
  public BoolProperty locked;
  public IntProperty orientation;
  public IntProperty rotation;
  public IntProperty rowHeight;
  public BoolProperty wrap;
}
