/*
 * Hue, saturation and luminance as nullable Doubles; this type fixes no range or unit for them.
 */
package net.evsavo.document.model;

public class HslColorData {
  public Double hue;
  public Double saturation;
  public Double luminance;
}
