/*
 * Finds an import by path in up to three places, in this order: the path as a file, the path as a
 * URL, then the path resolved under baseDir. A "source" entry in params, compared case-sensitively
 * with "FILE" or "URL", limits the search to the matching places, and any other value searches
 * none of them. The first stream found is returned open for the caller to close, and null means no
 * place had it.
 */
package net.evsavo.xmlreport;

import java.io.File;

/**
 * A sample IImportFile implementation that reads an import from a file or from a URL.
 */
public class SampleImportFile implements IImportFile {

    /**
     * Get the InputStream for a file/resource.
     *
     * @param path    The path of the resource to open (if prefixed by "http:" or "ftp:" it is a URL).
     * @param params  The params of the import. If it holds a "source", only that source ("FILE" or "URL") is searched.
     * @param baseDir The base directory used for relative file names. May be null.
     * @return an InputStream for the file/resource, or null if not found.
     * @throws java.io.IOException Thrown in case of an I/O error.
     */
    public java.io.InputStream readImport(String path, java.util.Map params, String baseDir) throws java.io.IOException {
        boolean hasSource = params.containsKey("source");

        // not a URL, so try it as a file first.
        String pathLC = path.toLowerCase();
        // Paths starting with http: or ftp: in any letter case skip this test; other paths are
        // tested as given, relative to the working directory.
        if (!pathLC.startsWith("http:") && !pathLC.startsWith("ftp:")) {
            if ((!hasSource) || (containsKey(params, "source").equals("FILE"))) {
                File f = new File(path);
                if (f.exists())
                    return new java.io.FileInputStream(f);
            }
        }

        // A path that is not a valid URL falls through; an IOException from opening a valid URL is
        // not caught and reaches the caller.
        if ((!hasSource) || (containsKey(params, "source").equals("URL"))) {
            try {
                java.net.URL url = new java.net.URL(path);
                return url.openStream();
            }
            catch (java.net.MalformedURLException ignored) {
            }
        }

        // look in the base directory for a relative path
        if ((!hasSource) || (containsKey(params, "source").equals("FILE"))) {
            File f = new File(path);
            // Only relative paths are retried here: "data/a.xml" with baseDir "/imports" tests
            // "/imports/data/a.xml", while an absolute path or a null baseDir ends the search.
            if ((baseDir != null) && (!f.isAbsolute())) {
                f = new File(baseDir, path);
                if (f.exists())
                    return new java.io.FileInputStream(f);
            }
        }

        // not found
        return null;
    }

    /**
     * Get the value for a key of the map.
     * @param params The map.
     * @param key The key to look for.
     * @return "" if the key does not exist, else the value for the key.
     */
    private static String containsKey(java.util.Map params, String key) {
        // Lets the source checks call equals without first testing for a missing key.
        if (!params.containsKey(key))
            return "";
        return (String)params.get(key);
    }
}
