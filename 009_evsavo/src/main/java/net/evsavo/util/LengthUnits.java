/*
 * Converts between twips and EMUs at 1440 twips and 914400 EMUs per inch, 635 EMUs per twip,
 * rounding half away from zero before the int cast truncates.
 */
package net.evsavo.util;

/**
 * EMU = English Metric Unit
 */
public class LengthUnits {
  public static int twipsToEmu(int twips) {
    return (int) roundHalfAway((float) (914400.0 * twips / 1440.0));
  }

  public static int parseEmuToTwips(String value) {
    return emuToTwips(Float.parseFloat(value));
  }

  public static int emuToTwips(float emu) {
    return (int) roundHalfAway(1440f * emu / 914400f);
  }

  public static float roundHalfAway(float f) {
    return (f >= 0) ? f + 0.5f : f - 0.5f;
  }
}
