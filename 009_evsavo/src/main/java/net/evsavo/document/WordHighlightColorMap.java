/*
 * Fills the inherited colorsByName table with sixteen named highlight colors, each mapped to an
 * RGB triple, when the class is first initialized. normalizeKey trims surrounding whitespace but
 * leaves case unchanged, so " darkBlue " and "darkBlue" give the same key while "darkblue" does
 * not.
 */
package net.evsavo.document;

class WordHighlightColorMap extends ColorMap {

  static {
    colorsByName.put("black", new RgbColor(0, 0, 0));
    colorsByName.put("blue", new RgbColor(0, 0, 255));
    colorsByName.put("cyan", new RgbColor(0, 255, 255));
    colorsByName.put("darkBlue", new RgbColor(0, 0, 139));
    colorsByName.put("darkCyan", new RgbColor(0, 139, 139));
    colorsByName.put("darkGray", new RgbColor(169, 169, 169));
    colorsByName.put("darkGreen", new RgbColor(0, 100, 0));
    colorsByName.put("darkMagenta", new RgbColor(128, 0, 128));
    colorsByName.put("darkRed", new RgbColor(139, 0, 0));
    colorsByName.put("darkYellow", new RgbColor(128, 128, 0));
    colorsByName.put("green", new RgbColor(0, 255, 0));
    colorsByName.put("lightGray", new RgbColor(211, 211, 211));
    colorsByName.put("magenta", new RgbColor(255, 0, 255));
    colorsByName.put("red", new RgbColor(255, 0, 0));
    colorsByName.put("white", new RgbColor(255, 255, 255));
    colorsByName.put("yellow", new RgbColor(255, 255, 0));
  }

  @Override
  String normalizeKey(String key) {
    return key.trim();
  }
}
