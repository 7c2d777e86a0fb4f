/*
 * Plain data record for a fill: foreground and background colours, a pattern name, shading, and
 * gradient type, angle, stops, style and five numeric values. Fields are public and nullable with
 * no validation, so whatever code assigns them fixes their ranges.
 */
package net.evsavo.document.model;

import java.util.List;

import net.evsavo.document.ColorProperty;

public class BackgroundSpec {
  public ColorProperty foreground;
  public ColorProperty background;
  public String pattern;
  public Integer shading;
  public Integer gradientType;
  public Integer angle;
  /**
   * This is a raw List, so the compiler does not check the type of each gradient stop, and readers
   * must cast every element.
   */
  public List gradientStops;
  public String gradientStyle;
  public Double gradientValue1;
  public Double gradientValue2;
  public Double gradientValue3;
  public Double gradientValue4;
  public Double gradientValue5;
}
