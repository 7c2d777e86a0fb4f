package net.evsavo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.evsavo.env.Checks;

/**
 * Generic file manipulation utilities.
 */
public class FileUtils {

    /**
     * Reads until end of stream, then closes the caller's stream.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (;;) {
            int i = in.read(buf);
            if (i == -1)
                break;

            out.write(buf, 0, i);
        }

        in.close();
        return out.toByteArray();
    }
    
    /**
     * Determine the kind of path name.
     * @param path
     * @return 1 for relative path, 2 for absolute path to the current drive, 4 for special (prefix:),
     * and 16 for error.
     */
    public static int pathKind(String path) {
        if (path == null)
            return 16;      // error

        path = path.trim();
        if (path.length() == 0)
            return 16;      // error

        int colon = path.indexOf(':');
        if (colon != -1) {
            // A colon at index 1 (a drive letter, as in "C:\\x") does not count as special, and
            // the path falls through to the checks below.
            if (colon != 1)     // if not an absolute path off the current drive
                return 4;       // special is everything else with a colon not in the second position (e.g. http:)
        }

        // Only a leading backslash counts as absolute here. A path such as "/usr" returns 1.
        if (path.startsWith("\\"))
            return 2;       // absolute path to the current drive

        return 1;           // relative path
    }



    /**
     * Open a possible URL or filename and return the InputStream.
     * @param path  A filename, a UNIX path, an absolute Windows path, a relative Windows path, an Ftp link or an URL - anything
     *      that can be handled by URL Connections.
     * @return  The InputStream.
     */
    public static InputStream openStream(String path) throws IOException, MalformedURLException {
        // Any path with a scheme-like prefix, such as http: or ftp:, is opened through URL.
        // Everything else is opened as a local file.
        if (pathKind(path) == 4)
            return (new URL(path)).openStream();
        return new FileInputStream(path);
    }



    /**
     * Join 2 paths or path/files, taking care of the separators. The path can prefixed by "\" or "/" without
     * any drive letter (for the current drive).
     * @param path
     * @param file
     * @return The full path or path and file without any funny . or .. or mismatched slashes.
     */
    public static String joinPath(String path, String file) {
        // For example, "a\\b" joined with "..\\c" gives "a\\b\\..\\c", which collapses to "a\\c".
        StringBuffer buff = new StringBuffer(path);
        boolean pathEnd = path.endsWith("/") || path.endsWith("\\");
        boolean fileStart = file.startsWith("/") || file.startsWith("\\");
        Checks.trapIf(pathEnd && fileStart);

        // we want 1 and only 1 separator char
        if (pathEnd && fileStart)
            buff.append(file.substring(1));
        else if (!pathEnd && !fileStart)
            buff.append(File.separatorChar).append(file);
        else
            buff.append(file);

        // remove any mid-string ..\ (e.g. foo\..\bar)
        int from = 2;
        while (true) {
            // does not handle mix of / and \ (e.g. foo\../../bar)
            int pos = buff.toString().indexOf("..", from);
            // The search starts at index 2, so a leading ".." is kept. A ".." at the very end is
            // kept as well.
            if (pos == -1 || pos + 2 >= buff.length())      // is last item in string or not found
                break;
            if ((buff.charAt(pos - 1) == '/' || buff.charAt(pos - 1) == '\\') &&
                (buff.charAt(pos + 2) == '/' || buff.charAt(pos + 2) == '\\')) {
                // strip off preceeding dir and ..
                int dirStart = 1 + Math.max(buff.toString().lastIndexOf('/', pos - 2), buff.toString().lastIndexOf('\\', pos - 2));
                if (buff.substring(dirStart, pos - 1).equals("..")) {
                    // a preceding .. cannot be collapsed, so look further on
                    from = pos + 2;
                    continue;
                }
                // Removes the preceding directory name together with "..\\". Here the delete runs
                // from 2 to 7.
                buff.delete(dirStart, pos + 3);
            }
            else {
                // A ".." that is not between separators stops the collapsing, and the rest of the
                // path is left as is.
                Checks.trap();
                break;
            }
        }

        return buff.toString();
    }

    /**
     * Given a base path and a filename, return the absolute path. If the filename is absolute or a URL, just
     * return it as is.
     * @param basePath  The base directory.
     * @param filename
     * @return The filename.
     */
    public static String resolvePath(String basePath, String filename) {

        if (basePath == null || basePath.length() == 0)
            return (new File(filename)).getAbsolutePath();      // as good as we can do for the path

        // Only the "http:" and "https:" prefixes are tested as URLs, and the test ignores case. Other absolute
        // forms rely on File.isAbsolute.
        boolean absolute = filename.toLowerCase().startsWith("http:") || filename.toLowerCase().startsWith("https:") || (new File(filename)).isAbsolute();
        if (absolute)
            return filename;

        // this version allows for ..'s.
        try {
            // The canonical path resolves "." and ".." segments. The absolute path is used only if
            // canonicalisation throws.
            return (new File(basePath, filename)).getCanonicalPath();
        } catch (IOException e) {
            return (new File(basePath, filename)).getAbsolutePath();
        }
    }


    /**
     * Change all forward slashes (/) in a filename/path to backslashes, unless its a UNC path (starts with \\).
     * @param path
     * @return The fixed path, but back to a string.
     */
    public static String toBackslashes(String path) {
        int start = 0;

        if (path == null || path.length() == 0)
            return path;

        // A leading "\\\\" marks a UNC path, and those two characters are left untouched.
        if (path.length() >= 2 && path.charAt(0) == '\\' && path.charAt(1) == '\\')
            start = 2;

        StringBuffer p1 = new StringBuffer(path);
        for (int i = start; i < p1.length(); i++)
            if (p1.charAt(i) == '/') p1.setCharAt(i, '\\');
        return p1.toString();
    }
}
