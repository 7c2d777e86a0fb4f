/*
 * Resolves an import name to a LoadStream by trying, in order, a file at the name as given, the
 * name as a URL, and a file relative to the template's base directory. The optional source
 * attribute narrows this: FILE allows only the two file steps and URL only the URL step. Any other
 * value, and any lookup that finds nothing, returns null. A returned stream carries the absolute
 * path or the URL's external form.
 */
package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Implementation of IImportFile that opens imports as local files or URLs.
 * @see net.evsavo.xmlreport.IImportFile
 */
public class SampleImportFile implements IImportFile {
    /**
     * A missing key gives "", so the comparisons with "FILE" and "URL" simply fail.
     */
    private static String getValueOrEmpty(Map map, String key) {
        if (!map.containsKey(key))
            return "";
        return (String) map.get(key);
    }

    /**
     * Called when an import stream is being opened.
     *
     * @param name  either the name of a file or a URL.
     * @param attributes The attributes of the import; "source" may be "FILE" or "URL".
     * @param baseDir The current base directory (where the template resides).
     *                It can be used to make relative filenames absolute.
     * @return A stream to the file, or null if it cannot be found.
     * @throws java.io.IOException If an IO error occurs.
     */
    public LoadStream readImport(String name, Map attributes, String baseDir) throws IOException {
        // with no source given, try an existing file, then a URL, then a file relative to baseDir.
        boolean isDefault = !attributes.containsKey("source");
        String lname = name.toLowerCase();
        // Names starting with http: or ftp:, in any case, skip the direct file check even when
        // source is FILE.
        boolean isUrl = lname.startsWith("http:") || lname.startsWith("ftp:"); // special case
        if (!isUrl && (isDefault || getValueOrEmpty(attributes, "source").equals("FILE"))) {
            File f = new File(name);
            if (f.exists())
                return new LoadStream(new FileInputStream(f), f.getAbsolutePath());
        }

        // try the full name as a url
        if (isDefault || getValueOrEmpty(attributes, "source").equals("URL")) {
            try {
                URL url = new URL(name);
                // A well-formed URL whose stream cannot be opened throws IOException to the caller
                // instead of falling through to the relative-file step.
                return new LoadStream(url.openStream(), url.toExternalForm());
            } catch (MalformedURLException e) {
                // if not a valid url ignore the error
            }
        }

        if (isDefault || getValueOrEmpty(attributes, "source").equals("FILE")) {
            // try reading the name as a file relative to the base directory
            File f = new File(name);
            // Absolute names and a null baseDir skip this step; for example, name "a.xml" with
            // baseDir "/t" tries "/t/a.xml".
            if (baseDir != null && !f.isAbsolute()) {
                f = new File(baseDir, name);
                if (f.exists())
                    return new LoadStream(new FileInputStream(f), f.getAbsolutePath());
            }
        }

        return null;
    }
}
