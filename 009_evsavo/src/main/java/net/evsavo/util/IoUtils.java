package net.evsavo.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.evsavo.env.Diagnostics;

/**
 * Contains general URL/I/O related support functions.
 */
@SuppressWarnings("UnusedDeclaration")
public class IoUtils {
    /**
     * Each constant is a distinct bit, and pathKind returns exactly one of PATH_FILE, PATH_UNC,
     * PATH_URL or PATH_EMPTY.
     */
    public static final int PATH_FILE = 1;
    public static final int PATH_UNC = 1 << 1;
    public static final int PATH_URL = 1 << 2;
    public static final int PATH_EMPTY = 1 << 4;
    public static final int PATH_FLAG_32 = 1 << 5;
    public static final int PATH_FLAG_64 = 1 << 6;
    public static final int PATH_FLAG_128 = 1 << 7;

    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String TYPE_BITMAP = "bitmap";
    public static final String TYPE_HTML = "html";
    public static final String TYPE_JSON = "json";
    public static final String TYPE_OPEN_XML = "open-xml";
    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_TXT = "txt";
    public static final String TYPE_XML = "xml";

    /**
     * Read a full input stream to a byte array (closing it when done).
     *
     * @param inputStream input stream to read.
     * @return byte array of data in stream.
     * @throws IOException on read error.
     */
    public static byte[] readAll(final InputStream inputStream) throws IOException {
        // create output stream to receive data
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Copy inputStream to output stream, then close the input stream and return the output as a
        // byte[] array
        byte[] buffer = new byte[4096];
        while (true) {
            final int count = inputStream.read(buffer);
            if (count == -1)
                break;
            out.write(buffer, 0, count);
        }
        // The caller's stream is closed once read returns -1.
        inputStream.close();
        return out.toByteArray();
    }

    /**
     * return the type of a file reference string, one of PATH_FILE, PATH_UNC, PATH_URL,
     * PATH_EMPTY
     *
     * @param path file path or url - if null, or empty, or all blanks, returns PATH_EMPTY
     */
    public static int pathKind(final String path) {
        if (path == null)
            return PATH_EMPTY;
        // Only the first colon counts. At index 1 it is taken as a drive letter, so "c:\dir" is a
        // file, and anywhere else it means a URL. Any leading backslash, even a single one, marks
        // UNC.
        String path2 = path.trim();
        if (path2.length() == 0)
            return PATH_EMPTY;

        // we assume it is a URL if it contains a colon that is not the second character so we don't mis-attempt to process
        // something like c:\directory1

        // hmmm... "file://" would be an edge case
        if (path2.indexOf(':') == -1 || path2.indexOf(':') == 1)
            if (path2.startsWith("\\"))
                return PATH_UNC;
            else
                return PATH_FILE;
        else
            return PATH_URL;
    }

    /**
     * open an InputStream that supports reading a file name, URL etc
     *
     * @param path file path or url
     * @throws IOException on error (eg, file not found)
     */
    public static InputStream openStream(final String path) throws IOException {
        InputStream stream;

        // Every kind other than PATH_URL, UNC and empty included, is opened as a file path.
        if (IoUtils.pathKind(path) == IoUtils.PATH_URL)
            stream = new URL(path).openStream();
        else
            stream = new FileInputStream(path);

        return stream;
    }

    /**
     * in a file/URL path, the slashes are erratic (backslases vs slashes, single vs double, etc) - this method do it's best
     * to make things sane and uniform (for the moment using single forward slashes)
     *
     * @param folder folder path or url
     * @param path file path or url
     */
    public static String normalizeSlashes(final String folder, final String path) {
        // For a URL the folder is ignored and only backslashes are changed.
        if (IoUtils.isUrl(path))
            return path.replace("\\", "/");
        String path2 = joinPath(folder, path);
        path2 = path2.replace("\\", "/");
        return path2;
    }

    /**
     * check if an input stream includes a  BOM - if so, skip it and return a clean stream
     *
     * @param stream to test
     * @return stream that contains no BOM
     * @throws IOException on read error
     */
    public static InputStream skipBom(InputStream stream) throws IOException {
        PushbackInputStream pushbackInputStream = new PushbackInputStream(new BufferedInputStream(stream), 3);
        byte bom[] = new byte[3];
        // A UTF-8 BOM is dropped only when all three bytes arrive in this one read and match.
        // Anything else that was read, including a short read, is pushed back, so the stream is
        // unchanged. The pushback size of 3 is the most that is ever unread, and an empty stream
        // returns -1 with nothing to push back.
        int count = pushbackInputStream.read(bom);
        if (count != -1) {
            // EF BB BF
            if (!(count == 3 && bom[0] == (byte) 0xef && bom[1] == (byte) 0xbb && bom[2] == (byte) 0xbf)) {
                pushbackInputStream.unread(bom, 0, count);
            }
        }
        return pushbackInputStream;
    }

    public static String joinPath(final String path1, final String path2) {
        StringBuffer s = new StringBuffer(path1);
        boolean b1 = path1.endsWith("/") || path1.endsWith("\\");
        boolean b2 = path2.startsWith("/") || path2.startsWith("\\");
        Diagnostics.throwIfDebugWhen(b1 && b2);
        // Exactly one separator ends up between the parts. When both sides have one, the first
        // character of path2 is dropped. When neither has one, the platform separator is used, so
        // "a" and "b" give "a\b" on Windows and "a/b" elsewhere.
        if (b1 && b2)
            s.append(path2.substring(1));
        else {
            if (b1 || b2)
                s.append(path2);
            else
                s.append(File.separatorChar).append(path2);
        }

        // Edge case - do we have "..\" or "..\\" to deal with now?
        int i;
        int from = 2;
        // This collapses "dir/../" by deleting the segment before it together with "../", so
        // "a/b/../c" becomes "a/c". The search starts at 2 so that i-1 and i-2 exist, and i+2 must
        // fall inside the string, so a trailing ".." is left alone. A ".." that is not between
        // separators, as in "x..y", ends the loop.
        while ((i = s.toString().indexOf("..", from)) != -1 && i + 2 < s.length()) {
            if (!((s.charAt(i - 1) == '/' || s.charAt(i - 1) == '\\')
                    && (s.charAt(i + 2) == '/' || s.charAt(i + 2) == '\\'))) {
                Diagnostics.throwIfDebug();
                break;
            }
            // With no separator before the segment, iStart is -1 and everything up to and
            // including "../" is removed.
            int iStart = Math.max(s.toString().lastIndexOf('/', i - 2), s.toString().lastIndexOf('\\', i - 2));
            // a preceding ".." cannot be collapsed, so look further on
            if (s.substring(iStart + 1, i - 1).equals(".."))
                from = i + 2;
            else
                s.delete(iStart + 1, i + 3);
        }

        return s.toString();
    }

    /**
     * Convert all forward slashes in a path to backslashes _not including_ the UNC double-slash at
     * the front.
     *
     * @param path UNC to fix
     * @return eg,
     * \\network/server/folder => \\network\server\folder converted to backslashes,
     * eg c:/temp => c:\temp, path may be null
     */
    public static String toBackslashes(final String path) {
        if (path == null || path.length() == 0)
            return path;

        int firstChar = 0;
        if (path.length() >= 2 && path.charAt(0) == '\\' && path.charAt(1) == '\\')
            firstChar = 2;

        StringBuffer s = new StringBuffer(path);
        for (int i = firstChar; i < s.length(); i++) {
            if (s.charAt(i) == '/')
                s.setCharAt(i, '\\');
        }
        return s.toString();
    }

    /**
     * resolve, eg, file://c/temp/resources/myrddin-vs-iron-gate.jpg, "backgrounds/creek-scene/creek3.bmp" =>
     * file://c/temp/resources/backgrounds/creek-scene/creek3.bmp
     * http://www.host.example/resources/myrddin-vs-iron-gate.jpg, "backgrounds/creek-scene/creek3.bmp" =>
     * http://www.host.example/resources/backgrounds/creek-scene/creek3.bmp
     * c:\temp\resources\myrddin-vs-iron-gate.jpg, "backgrounds/creek-scene/creek3.bmp" =>
     * c:\temp\resources\backgrounds\creek-scene\creek3.bmp
     *
     * @param path the starting file with respect to which the second argument needs to be resolved
     * @param fileName the file name, with respect to the file argument that needs to be resolved
     * @return the resolved path
     */
    public static String resolvePath(String path, String fileName) {
        if (isUrl(fileName)) {
            Diagnostics.throwIfDebug();
            return fileName;
        }
        // Order matters: a URL or an absolute file name wins over the base, and an empty base
        // resolves against the working directory.
        if (new File(fileName).isAbsolute())
            return fileName;

        if (path == null || path.length() == 0)
            return new File(fileName).getAbsolutePath();

        if (IoUtils.isUrl(path)) {
            try {
                URL url = new URL(path);
                String subPath;
                if (url.getPath() != null && url.getPath().length() > 0)
                    subPath = normalizeSlashes(url.getPath(), fileName);
                else
                    subPath = fileName;
                // The joined path is resolved against the whole base URL, so a subPath that starts
                // with '/' replaces the base's path instead of being appended to it.
                url = new URL(new URL(path), subPath);
                return url.toExternalForm();
            } catch (MalformedURLException e) {
                // file names could potentially have forward and back slashes in the paths,
                // so just blindly convert them all to forward slashes (which the normalizeSlashes
                // also does if it detects a URL)
                Diagnostics.throwIfDebug();
                // When the base cannot be parsed as a URL, the two parts are joined as plain text
                // with a '/' between them, unless either side already supplies one.
                path = path.replace('\\', '/');
                fileName = fileName.replace('\\', '/');
                if (path.endsWith("/") || fileName.startsWith("/"))
                    return path + fileName;
                return path + '/' + fileName;
            }
        }
        try {
            // Canonicalizing resolves "." and ".." in the path. If it fails with IOException, the
            // unresolved absolute path is returned.
            return new File(path, fileName).getCanonicalPath();
        } catch (IOException e) {
            return new File(path, fileName).getAbsolutePath();
        }
    }

    /**
     * Converts a path to use the native file separator for the operating system, or converts a URL
     * to use the correct slashes
     *
     * @param path may be null
     * @return the path in native format
     */
    public static String toNativeSeparators(final String path) {
        if (path == null)
            return path;
        char s = System.getProperty("file.separator").charAt(0);
        int bad = s == '/' ? '\\' : '/';
        if (isUrl(path)) {
            // URLs always get forward slashes, whatever the platform separator is.
            bad = '\\';
            s = '/';
        }

        return path.replace((char) bad, s);
    }

    /**
     * Check if the given path is a URL or not, by checking if it appears well-formed using regexp.
     *
     * @param path url to test, may be null
     * @return true if well formed, otherwise false
     */
    public static boolean isUrl(final String path) {
        if (path == null)
            return false;
        // look for a scheme of letters (a-zA-Z) followed by "://"
        Pattern pattern = Pattern.compile("[a-zA-Z]+://");
        Matcher matcher = pattern.matcher(path);
        return matcher.find();
    }


    /**
     * Returns a canonicalized path name, eg go from: c:/temp/images/blah.bmp to this
     * syntax: c:\temp\images\blah.bmp (on Windows). For a non-file
     * path, this method will return it without changing it (eg, http://...).
     *
     * @param path to canonicalize
     * @return canonicalized filepath or original url, or path (se above)
     */
    public static String canonicalPath(final String path) {
        // Only PATH_FILE paths are canonicalized. URLs, UNC paths, null and blank strings come
        // back unchanged.
        if (pathKind(path) != PATH_FILE)
            return path;
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            Diagnostics.throwIfDebug();
            return path;
        }
    }

    /**
     * given file type (programming type) or mime-type and file extension, return mime-type.
     * if type is a mime-type (contains a /) it is returned as is; a known programming type takes
     * precedence over the extension; otherwise the mime-type is figured from the extension.
     *
     * @param type     programming type (for the moment may be: bitmap, html, json, pdf, txt, xml) or mime-type. May be null.
     * @param filename file extension, with or without the leading dot. May be null.
     * @return mime type of file - type if it cannot be determined
     */
    public static String mimeType(String type, String filename) {
        String extension = "";

        if (filename != null) {
            extension = filename.toLowerCase().trim();
            if (extension.startsWith("."))
                extension = extension.substring(1);
        }

        String mime;
        if (type != null && type.length() > 0) {
            if (type.contains("/")) {   // we only allow a / in a mime-type
                mime = type;
                return mime;
            }
            // Type matching is case-sensitive. TYPE_OPEN_XML and TYPE_TXT have no branch here, so
            // they fall through to the extension table.
            if (type.equals(TYPE_BITMAP)) {
                if (extension.equals("png")) mime = "image/png";
                else if (extension.equals("jpg")) mime = "image/jpeg";
                else if (extension.equals("jpeg")) mime = "image/jpeg";
                else if (extension.equals("bmp")) mime = "image/bmp";
                else if (extension.equals("gif")) mime = "image/gif";
                else if (extension.equals("tif")) mime = "image/tiff";
                else if (extension.equals("tiff")) mime = "image/tiff";
                else {
                    Diagnostics.throwIfDebug();
                    mime = "image/*";        // unknown image format
                }
                return mime;
            }
            if (type.equals(TYPE_HTML)) {
                mime = "text/html";
                return mime;
            }
            if (type.equals(TYPE_JSON)) {
                mime = "application/json";
                return mime;
            }
            if (type.equals(TYPE_PDF)) {
                mime = "application/pdf";
                return mime;
            }
            if (type.equals(TYPE_XML)) {
                mime = "application/xml";
                return mime;
            }
        }
        // The extension is compared as given after trimming, lowercasing and removing one leading
        // dot, so a full name such as "a.png" matches nothing. When nothing matches, type is
        // returned, and it may be null or a plain word such as "txt".
        if (extension.equals("htm") || extension.equals("html")) mime = "text/html";
        else if (extension.equals("json")) mime = "application/json";
        else if (extension.equals("pdf")) mime = "application/pdf";
        else if (extension.equals("xml")) mime = "application/xml";
        else if (extension.equals("png")) mime = "image/png";
        else if (extension.equals("jpg")) mime = "image/jpeg";
        else if (extension.equals("jpeg")) mime = "image/jpeg";
        else if (extension.equals("bmp")) mime = "image/bmp";
        else if (extension.equals("gif")) mime = "image/gif";
        else if (extension.equals("tif")) mime = "image/tiff";
        else if (extension.equals("tiff")) mime = "image/tiff";
        else {
            Diagnostics.throwIfDebug();
            mime = type;
        }
        return mime;
    }
}
