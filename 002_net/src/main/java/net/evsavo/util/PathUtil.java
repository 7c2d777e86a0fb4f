/*
 * Works in two static steps. combine joins a folder and a target, then every result goes through
 * normalize, which splits on '/', resolves the segments with a stack-like list and joins them
 * again. The private constructor blocks instances.
 */
package net.evsavo.util;

import java.util.ArrayList;

/**
 * Names of the parts in an Office Open XML package (zip entry names such as
 * "xl/worksheets/sheet1.xml"). Part names use '/' and have no leading '/'; a relationship target is
 * relative to the folder of the part that holds it, e.g. "../drawings/drawing1.xml" from
 * "xl/worksheets" is "xl/drawings/drawing1.xml".
 */
public class PathUtil {

    private PathUtil() {
    }

    /**
     * Returns the part name in its plain form: '\' becomes '/', the leading '/' is dropped, and
     * empty, "." and ".." segments are collapsed. Example: "/xl/worksheets/../media/./a.png" gives
     * "xl/media/a.png". A ".." above the package root is dropped. Null stays null.
     *
     * @param path the part name.
     * @return the normalized part name.
     */
    public static String normalize(String path) {
        if (path == null)
            return null;
        // Splitting "a//b/" gives "a", "", "b", because split drops trailing empty strings; the
        // empty segment is skipped below. A leading '/' likewise yields an empty first segment.
        String[] segments = path.replace('\\', '/').split("/");
        ArrayList parts = new ArrayList();
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            if ((seg.length() == 0) || seg.equals("."))
                continue;
            if (seg.equals("..")) {
                // With nothing left to pop, as in "../a", the ".." is simply discarded and the
                // result is "a".
                if (!parts.isEmpty())
                    parts.remove(parts.size() - 1);
                continue;
            }
            parts.add(seg);
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                buf.append('/');
            buf.append((String) parts.get(i));
        }
        return buf.toString();
    }

    /**
     * Resolves a relationship target against a folder of the package. A target that starts with
     * '/' is taken from the package root. Example: combine("xl/worksheets", "../drawings/d1.xml")
     * gives "xl/drawings/d1.xml", and combine("xl/media/", "image1.png") gives "xl/media/image1.png".
     *
     * @param folder the folder of the part holding the relationship (with or without a trailing '/').
     * @param target the relationship target.
     * @return the normalized part name.
     */
    public static String combine(String folder, String target) {
        if (target == null)
            return normalize(folder);
        // A null folder with a relative target leaves the target as it is, apart from normalizing
        // it.
        if (target.startsWith("/") || (folder == null))
            return normalize(target);
        // The '/' is added even when folder already ends in one. normalize drops the empty segment
        // this makes, so "xl/media/" and "xl/media" give the same result.
        return normalize(folder + "/" + target);
    }
}
