/*
 * Subclass of AbstractEmptyA grouping numbering settings: a raw item list, a NumberingFormat, and
 * start, level and indent as IntProperty values.
 */
package net.evsavo.document.model;

import java.util.List;

import net.evsavo.document.IntProperty;

public class NumberingProps extends AbstractEmptyA {
  public List items;
  public net.evsavo.document.element.word.NumberingFormat format;
  public IntProperty startAt;
  public IntProperty level;
  public IntProperty indent;
}
