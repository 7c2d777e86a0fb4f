/*
 * Spreadsheet style fields: width, height, wrap, margin and align as IntProperty values, bold,
 * italic and locked as BoolProperty values, plus a FlagProperty and an Alignment object. Wrap is
 * an IntProperty, not a Boolean, and every field is null until assigned.
 */
package net.evsavo.document.model;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;

public class ExcelStyleProps {
  public IntProperty width;
  public IntProperty height;
  public IntProperty wrap;
  public IntProperty margin;
  public IntProperty align;
  public BoolProperty bold;
  public BoolProperty italic;
  public net.evsavo.document.element.excel.FlagProperty flags;
  public BoolProperty locked;
  public net.evsavo.document.element.excel.Alignment alignment;
}
