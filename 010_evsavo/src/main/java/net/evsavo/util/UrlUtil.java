/*
 * Decides whether a string is an absolute or http(s) url, and resolves relative urls and file
 * names against a base url, a host or a directory. Anything that is not a url is handed to
 * FileUtil, and mime types are handed to IoUtils. combine and resolve use isAbsoluteUrl to leave
 * absolute urls untouched. combine and combineWithHost fall back to plain string joining when
 * java.net.URL rejects the base.
 */
package net.evsavo.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers for the urls and file names that templates, imports and http data sources name.
 */
public class UrlUtil {

    private UrlUtil() {
    }

    /**
     * An absolute url starts with a scheme of two or more letters followed by "://", e.g.
     * "http://host/a.xml" or "file:///c:/a.xml". A Windows path such as "c:\a.xml" is not one.
     */
    public static boolean isAbsoluteUrl(String url) {
        if (url == null)
            return false;
        int pos = url.indexOf("://");
        if (pos < 2)
            return false;
        for (int ind = 0; ind < pos; ind++) {
            char ch = url.charAt(ind);
            if (!Character.isLetterOrDigit(ch) && ch != '+' && ch != '-' && ch != '.')
                return false;
        }
        return Character.isLetter(url.charAt(0));
    }

    /**
     * Is the url an http or https url (any case)?
     */
    public static boolean isHttpUrl(String url) {
        if (url == null)
            return false;
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Resolves a url against a base url, as a browser does: combine("http://h/a/b.xml", "c.xml")
     * gives "http://h/a/c.xml". An absolute url is returned as given. If the base is not a url,
     * the two are joined with a '/'.
     */
    public static String combine(String base, String url) {
        if (isAbsoluteUrl(url) || base == null || base.length() == 0)
            return url;
        try {
            // Backslashes are turned into slashes only in the relative url; the base is parsed as
            // given.
            return new URL(new URL(base), url.replace('\\', '/')).toString();
        } catch (MalformedURLException e) {
            // This branch runs when the base has no scheme that URL accepts. It joins the url as
            // given, backslashes included, adding a '/' only if neither side has one: "dir" and
            // "a.xml" give "dir/a.xml".
            if (base.endsWith("/") || url.startsWith("/"))
                return base + url;
            return base + '/' + url;
        }
    }

    /**
     * Puts a url that has no scheme and host on the given host, e.g. "/data/a.xml" on
     * "http://h:8080" gives "http://h:8080/data/a.xml".
     */
    public static String combineWithHost(String host, String url) {
        String path = url.replace('\\', '/');
        if (!path.startsWith("/"))
            path = "/" + path;
        try {
            return new URL(new URL(host), path).toString();
        } catch (MalformedURLException e) {
            // Drops one trailing slash from the host so that the join has a single slash.
            return (host.endsWith("/") ? host.substring(0, host.length() - 1) : host) + path;
        }
    }

    /**
     * The mime type for a type or mime type and a file extension (see IoUtils.mimeType).
     */
    public static String resolveMimeType(String type, String fileExtension) {
        return IoUtils.mimeType(type, fileExtension);
    }

    /**
     * The extension of the last segment of a file name or url, without the dot: "a/b.PNG" gives
     * "PNG". A name without one gives "".
     */
    public static String getExtension(String filename) {
        if (filename == null)
            return "";
        // The dot must come after the last separator of either kind, so a dot in a directory name
        // does not count: "dir.v2/file" gives "". ".hidden" gives "hidden", and "a." gives "".
        int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        int dot = filename.lastIndexOf('.');
        if (dot <= slash)
            return "";
        return filename.substring(dot + 1);
    }

    /**
     * A url gets '/' separators and a file name this system's separator.
     */
    public static String normalize(String filename) {
        if (isAbsoluteUrl(filename))
            return filename.replace('\\', '/');
        return FileUtil.normalizeSeparators(filename);
    }

    /**
     * Resolves a file name or url against a base directory, which may itself be a url. An
     * absolute url or path is returned as given.
     */
    public static String resolve(String baseDirectory, String filename) {
        if (isAbsoluteUrl(filename))
            return filename;
        if (isAbsoluteUrl(baseDirectory))
            return combine(baseDirectory.endsWith("/") ? baseDirectory : baseDirectory + '/', filename);
        return FileUtil.resolvePath(baseDirectory, filename);
    }
}
