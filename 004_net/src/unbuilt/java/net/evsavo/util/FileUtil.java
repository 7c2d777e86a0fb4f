package net.evsavo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.evsavo.env.DebugTrap;

public class FileUtil {

    /**
     * Reads to end of stream in 4096-byte chunks and then closes the stream, so the caller must
     * not use it afterwards.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int num;
        while ((num=is.read(buffer)) != -1)
            byteOut.write(buffer, 0, num);
        is.close();
        
        return byteOut.toByteArray();
    }

    // 16 = no path, 4 = URL, 2 = UNC path, 1 = file path
    public static int pathType(String path) {
        if (path == null) return 16;
        String s = path.trim();
        if (s.length() == 0) return 16;
        int colon = s.indexOf(':');
        if (colon != -1 && colon != 1) return 4;
        if (s.startsWith("\\")) return 2;
        return 1;
    }

    /**
     * Only paths classed as URLs go through URL.openStream; all others, UNC paths included, go to
     * FileInputStream.
     */
    public static InputStream openPath(String path) throws IOException, MalformedURLException {
        if (pathType(path) == 4) {
            URL url = new URL(path);
            return url.openStream();
        }
        else {
            return new FileInputStream(path);
        }
    }


    /**
     * Joins two paths.  If the first has a trailing slash and the second has a leading slash, only one
     * is kept. If neither has one, the platform separator is added.
     * 
     * @param fn1 beginning of path, may or may not have a slash at the end
     * @param fn2 end of path, may or may not have a slash at the beginning
     * @return joined path
     */
    public static String joinPath(String fn1, String fn2) {
        StringBuffer sb = new StringBuffer(fn1);
        
        boolean slash1 = fn1.endsWith("/") || fn1.endsWith("\\");
        boolean slash2 = fn2.startsWith("/") || fn2.startsWith("\\");
        DebugTrap.checkIf(slash1 && slash2);
        if (slash1 && slash2)
            sb.append(fn2.substring(1));
        else if (!slash1 && !slash2)
            sb.append(File.separatorChar).append(fn2);
        else
            sb.append(fn2);

        // remove double dots due to relative references
        int from = 2;
        while (true) {
            // Collapses "dir/../" pairs. For example, "a/b" and "../c" join to "a/b/../c", which
            // becomes "a/c". The search starts at index 2, so a leading ".." stays. A ".." at the
            // end or not between separators ends the loop and leaves the rest as is. A ".." that
            // follows another ".." is kept.
            int pos = sb.toString().indexOf("..", from);
            if (pos == -1 || pos+2 >= sb.length())
                break;
            else if ((sb.charAt(pos-1) == '/' || sb.charAt(pos-1) == '\\') &&
                    (sb.charAt(pos+2) == '/' || sb.charAt(pos+2) == '\\')) {
                // With no separator before it, pos2 is -1 and everything through "../" is removed,
                // so "a/../c" becomes "c".
                int pos2 = Math.max(sb.toString().lastIndexOf('/', pos-2),
                        sb.toString().lastIndexOf('\\', pos-2));
                if (sb.substring(pos2+1, pos-1).equals(".."))
                    from = pos + 2;
                else
                    sb.delete(pos2+1, pos+3);
            } else {
                DebugTrap.check();
                break;
            }
        }

        return sb.toString();
    }


    public static String normalizeSeparators(String s) {
        if (s == null || s.length() == 0)
            return s;
        int index = 0;
        // A leading double backslash (UNC path) is kept; every other slash or backslash becomes
        // the platform separator.
        if (s.length() >= 2 && s.charAt(0) == '\\' && s.charAt(1) == '\\')
            index = 2;
        StringBuffer sb = new StringBuffer(s);
        while (index < sb.length()) {
            if (sb.charAt(index) == '/' || sb.charAt(index) == '\\')
                sb.setCharAt(index, File.separatorChar);
            index++;
        }
        return sb.toString();
    }

}
