/*
 * Rectangle fields x, y, width and height with a Character kind and a raw TreeMap. The map's keys
 * must be mutually comparable unless it is built with a Comparator.
 */
package net.evsavo.document.model;

import java.util.TreeMap;

public class TreeMapProps {
  public Integer x;
  public Integer y;
  public Integer width;
  public Integer height;
  public Character kind;
  public TreeMap map;
}
