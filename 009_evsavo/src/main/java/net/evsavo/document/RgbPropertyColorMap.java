/*
 * Fills a static name-to-RgbColor table once, at class initialization, with basic color names and
 * the CSS basic names. It also implements ColorMap's key normalization hook, which lower-cases and
 * trims a name.
 */
package net.evsavo.document;

class RgbPropertyColorMap extends ColorMap {

    // predefined colors
    static {
        // colorsByName is reached from a static initializer, so it is a static table and these
        // entries are written once, not per instance. Each key is already lower-case with no
        // surrounding whitespace, the form normalizeKey yields.
        colorsByName.put("black", new RgbColor(0, 0, 0));
        colorsByName.put("blue", new RgbColor(0, 0, 255));
        colorsByName.put("cyan", new RgbColor(0, 255, 255));
        colorsByName.put("green", new RgbColor(0, 255, 0));
        colorsByName.put("magenta", new RgbColor(255, 0, 255));
        colorsByName.put("red", new RgbColor(255, 0, 0));
        colorsByName.put("yellow", new RgbColor(255, 255, 0));
        colorsByName.put("white", new RgbColor(255, 255, 255));
        // Each dark or light shade is stored under a hyphenated and a joined spelling, so
        // "dark-blue" and "darkblue" give equal colors.
        colorsByName.put("dark-blue", new RgbColor(0, 0, 128));
        colorsByName.put("darkblue", new RgbColor(0, 0, 128));
        colorsByName.put("dark-cyan", new RgbColor(0, 128, 128));
        colorsByName.put("darkcyan", new RgbColor(0, 128, 128));
        colorsByName.put("dark-green", new RgbColor(0, 128, 0));
        colorsByName.put("darkgreen", new RgbColor(0, 128, 0));
        colorsByName.put("dark-magenta", new RgbColor(128, 0, 128));
        colorsByName.put("darkmagenta", new RgbColor(128, 0, 128));
        colorsByName.put("dark-red", new RgbColor(128, 0, 0));
        colorsByName.put("darkred", new RgbColor(128, 0, 0));
        colorsByName.put("dark-yellow", new RgbColor(128, 128, 0));
        colorsByName.put("darkyellow", new RgbColor(128, 128, 0));
        colorsByName.put("dark-gray", new RgbColor(128, 128, 128));
        colorsByName.put("darkgray", new RgbColor(128, 128, 128));
        colorsByName.put("light-gray", new RgbColor(192, 192, 192));
        colorsByName.put("lightgray", new RgbColor(192, 192, 192));

        // CSS basic color names
        colorsByName.put("silver", new RgbColor(192, 192, 192));    //synonym for light-gray
        // Several CSS names repeat values above. For example, gray and dark-gray both give
        // 128,128,128, so one color can have more than one name.
        colorsByName.put("gray", new RgbColor(128, 128, 128));
        colorsByName.put("maroon", new RgbColor(128, 0, 0));
        colorsByName.put("purple", new RgbColor(128, 0, 128));
        colorsByName.put("fuchsia", new RgbColor(255, 0, 255));     //synonym for magenta
        colorsByName.put("lime", new RgbColor(0, 255, 0));         //pure green
        colorsByName.put("olive", new RgbColor(128, 128, 0));      //synonym for dark-yellow
        colorsByName.put("navy", new RgbColor(0, 0, 128));          //synonym for dark-blue
        colorsByName.put("teal", new RgbColor(0, 128, 128));       //synonym for dark-cyan
        colorsByName.put("aqua", new RgbColor(0, 255, 255));       //synonym for cyan
    }

    /**
     * Example: " Dark-Blue " becomes "dark-blue". A null key throws NullPointerException from
     * toLowerCase.
     */
    @Override
    String normalizeKey(String key) {
        // names are matched case-insensitively, ignoring surrounding whitespace
        return key.toLowerCase().trim();
    }
}
