/*
 * Extends TextProps with further settings: default and column spacing, hyphenation and kerning
 * switches, x, y and width positions, origin and size points, sub-shapes, column infos, sorted
 * keys, names, a field text, embedded parts and a sheet name. Fields are public and uninitialised,
 * so each collection stays null until a caller creates it. The dirty flag is a plain field here;
 * nothing in this class sets or clears it.
 */
package net.evsavo.document.model;

import java.util.ArrayList;
import java.util.TreeSet;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.StringProperty;

public class ExtendedTextProps extends TextProps {
  public IntProperty defaultSpacing;
  public BoolProperty autoHyphenate;
  public BoolProperty kerning;
  public IntProperty columnSpacing;
  public IntProperty posX;
  public IntProperty posY;
  public IntProperty width;
  public Boolean dirty;
  public PointInt origin;
  public PointInt size;
  public ArrayList subShapes;
  public net.evsavo.document.element.excel.ColumnInfos columnInfos;
  /**
   * This raw TreeSet orders its elements by natural ordering unless it is built with a Comparator.
   * Otherwise every element must be mutually Comparable, or adding one throws ClassCastException.
   */
  public TreeSet sortedKeys;
  public ArrayList<String> names;
  public BoolProperty enabledFlag;
  public StringProperty fieldText;
  public ArrayList<net.evsavo.document.element.excel.EmbeddedPart> embeddedParts;
  public String sheetName;
}
