/*
 * Immutable description of an underline: an integer type code, a color and, optionally, the exact
 * string the type came from. Types map to and from text names through parseType and toValueString,
 * and when a source string is kept, toValueString returns it unchanged. The constructors differ in
 * what they store as value. Because equals and hashCode include value, the way an instance was
 * built affects equality.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.ColorText;
import net.evsavo.env.Diagnostics;

public final class UnderlineProperty implements Serializable {
  /**
   * Built by the no-argument constructor: type TYPE_NONE, a black color and no value string.
   */
  public static final UnderlineProperty NONE = new UnderlineProperty();
  public static final int TYPE_NONE = 0;
  public static final int TYPE_DASH = 1;
  public static final int TYPE_DASH_DOT_HEAVY = 2;
  public static final int TYPE_DASH_LONG = 3;
  public static final int TYPE_DASH_LONG_HEAVY = 4;
  public static final int TYPE_DASHED_HEAVY = 5;
  public static final int TYPE_DOT_DASH = 6;
  public static final int TYPE_DOT_DOT_DASH = 7;
  public static final int TYPE_DOT_DOT_DASH_HEAVY = 8;
  public static final int TYPE_DOTTED = 9;
  public static final int TYPE_DOTTED_HEAVY = 10;
  public static final int TYPE_DOUBLE = 11;
  public static final int TYPE_SINGLE = 12;
  public static final int TYPE_THICK = 13;
  public static final int TYPE_WORDS = 14;
  public static final int TYPE_WAVE = 15;
  public static final int TYPE_WAVY_DOUBLE = 16;
  public static final int TYPE_WAVY_HEAVY = 17;

  private final ColorProperty color;
  private final int type;
  /**
   * The string the type was parsed from, or the name derived from it. It is null when the instance
   * is built from a type alone, and toValueString then derives the name from type.
   */
  private final String value;

  public UnderlineProperty() {
    color = new ColorProperty(RgbProperty.BLACK);
    type = TYPE_NONE;
    value = null;
  }

  /**
   * value is still null when toValueString runs here, so the standard name for type is stored.
   * TYPE_DASH gives "dash", and an unlisted type gives "single".
   */
  public UnderlineProperty(int type, ColorProperty color) {
    this.type = type;
    this.color = color;
    this.value = toValueString();
  }

  /**
   * Unlike the two-argument form, value stays null and the color is ColorProperty.PRESET_SECOND.
   */
  public UnderlineProperty(int type) {
    this.type = type;
    color = ColorProperty.PRESET_SECOND;
    value = null;
  }

  /**
   * Create the underline from its string value, which is parsed to an integer type.
   * @param value underline value string (eg "none").
   * @param color underline color.
   */
  public UnderlineProperty(String value, ColorProperty color) {
    this.color = color;
    this.value = value;
    // An unrecognized string keeps its text in value while type becomes TYPE_SINGLE. For example,
    // "zigzag" stores type 12, but toValueString still returns "zigzag". A null string gives
    // TYPE_NONE.
    type = parseType(value);
  }

  public UnderlineProperty(UnderlineProperty property) {
    // The color is copied into a new ColorProperty, while the immutable value string is shared.
    color = new ColorProperty(property.color);
    type = property.type;
    value = property.value;
  }

  /**
   * Goes through the type-and-color constructor, so value is rebuilt from type and any original
   * string is dropped. A copy of an underline parsed from "zigzag" reports "single".
   */
  public UnderlineProperty copyWith(Integer integer, ColorProperty color) {
    return new UnderlineProperty(integer != null ? integer : type,
        color != null ? color : this.color);
  }

  public ColorProperty getColor() {
    return color;
  }

  public int getType() {
    return type;
  }

  public String toValueString() {
    // if parsed from a string, then use the original string
    if (value != null && value.length() > 0) return value;
    switch (type) {
      case TYPE_NONE:
        return "none";
      case TYPE_DASH:
        return "dash";
      case TYPE_DASH_DOT_HEAVY:
        return "dashDotHeavy";
      case TYPE_DASH_LONG:
        return "dashLong";
      case TYPE_DASH_LONG_HEAVY:
        return "dashLongHeavy";
      case TYPE_DASHED_HEAVY:
        return "dashedHeavy";
      case TYPE_DOT_DASH:
        return "dotDash";
      case TYPE_DOT_DOT_DASH:
        return "dotDotDash";
      case TYPE_DOT_DOT_DASH_HEAVY:
        return "dotDotDashHeavy";
      case TYPE_DOTTED:
        return "dotted";
      case TYPE_DOTTED_HEAVY:
        return "dottedHeavy";
      case TYPE_DOUBLE:
        return "double";
      case TYPE_SINGLE:
        return "single";
      case TYPE_THICK:
        return "thick";
      case TYPE_WORDS:
        return "words";
      case TYPE_WAVE:
        return "wave";
      case TYPE_WAVY_DOUBLE:
        return "wavyDouble";
      case TYPE_WAVY_HEAVY:
        return "wavyHeavy";
      default:
        return "single";
    }
  }

  /**
   * Exact, case-sensitive match. An unknown name is reported to Diagnostics and treated as
   * TYPE_SINGLE.
   */
  private static int parseType(String name) {
    if (name == null) return TYPE_NONE;
    if (name.equals("single")) return TYPE_SINGLE;
    if (name.equals("double")) return TYPE_DOUBLE;
    if (name.equals("none")) return TYPE_NONE;
    if (name.equals("thick")) return TYPE_THICK;
    if (name.equals("words")) return TYPE_WORDS;
    if (name.equals("dash")) return TYPE_DASH;
    if (name.equals("dashDotHeavy")) return TYPE_DASH_DOT_HEAVY;
    if (name.equals("dashedHeavy")) return TYPE_DASHED_HEAVY;
    if (name.equals("dashLong")) return TYPE_DASH_LONG;
    if (name.equals("dashLongHeavy")) return TYPE_DASH_LONG_HEAVY;
    if (name.equals("dotDash")) return TYPE_DOT_DASH;
    if (name.equals("dotDotDash")) return TYPE_DOT_DOT_DASH;
    if (name.equals("dotDotDashHeavy")) return TYPE_DOT_DOT_DASH_HEAVY;
    if (name.equals("dotted")) return TYPE_DOTTED;
    if (name.equals("dottedHeavy")) return TYPE_DOTTED_HEAVY;
    if (name.equals("wave")) return TYPE_WAVE;
    if (name.equals("wavyDouble")) return TYPE_WAVY_DOUBLE;
    if (name.equals("wavyHeavy")) return TYPE_WAVY_HEAVY;
    Diagnostics.report();
    return TYPE_SINGLE;
  }

  /**
   * Two underlines with the same type and color still differ when one was built with the type-only
   * constructor, where value is null, and the other with type and color, where value holds the
   * type name.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    UnderlineProperty property = (UnderlineProperty) o;

    if (type != property.type) {
      return false;
    }
    if (color != null ? !color.equals(property.color) : property.color != null) {
      return false;
    }
    if (value != null ? !value.equals(property.value) : property.value != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = color != null ? color.hashCode() : 0;
    result = 31 * result + type;
    result = 31 * result + (value != null ? value.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "Underline{" +
        "color=" + color +
        ", type=" + type +
        ", val='" + value + '\'' +
        '}';
  }

  /**
   * A null color or value stays null, and a null type becomes 0, which is TYPE_NONE.
   */
  public UnderlineProperty(ColorText spec2) {
    if (spec2.color != null)
      this.color = spec2.color;
    else
      this.color = null;

    if (spec2.type!= null)
      this.type= spec2.type;
    else
      this.type= 0;

    if (spec2.value!= null)
      this.value= spec2.value;
    else
      this.value= null;
  }
}
