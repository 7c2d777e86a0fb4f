/*
 * Opens an import by name and returns the stream with the path it was found under. The optional
 * "source" parameter becomes a bit mask of places to search, and SystemWrapper.loadResource is
 * asked first. If that finds nothing and file lookup is allowed, a relative path is tried against
 * baseDir. A null result means the import was not found.
 */
package net.evsavo.xmlreport;

import java.io.File;

import net.evsavo.env.SystemWrapper;

/**
 * This is the default implementation of IImportFile.
 */
public class StandardImportFile implements IImportFile {

    /**
     * Get the stream for a file/resource, with the name it was found under.
     *
     * @param path    The path of the resource to open.
     * @param params  The params of the import. If it holds a "source", only that source is searched.
     * @param baseDir The base directory used for relative file names. May be null.
     * @return the stream for the file/resource, or null if not found.
     * @throws java.io.IOException Thrown in case of an I/O error.
     */
    public LoadStream readImport(String path, java.util.Map params, String baseDir) throws java.io.IOException {
        // params must not be null. A "source" key narrows the search to one place.
        boolean hasSource = params.containsKey("source");

        // set all sources if they didn't specify a source
        int flags = hasSource ? 0 : 31;
        // Bits are THREAD 1, APP-CLASS 2, SYSTEM-CLASS 4, FILE 8 and URL 0x10, and 31 sets all
        // five. An unrecognized source value leaves the mask at 0.
        if (hasSource) {
            if (containsKey(params, "source").equals("THREAD"))
                flags |= 1;
            if (containsKey(params, "source").equals("APP-CLASS"))
                flags |= 2;
            if (containsKey(params, "source").equals("SYSTEM-CLASS"))
                flags |= 4;
            if (containsKey(params, "source").equals("FILE"))
                flags |= 8;
            if (containsKey(params, "source").equals("URL"))
                flags |= 0x10;
        }

        LoadStream is = SystemWrapper.loadResource(path, flags);
        if (is != null)
            return is;

        // look in the base directory for a relative path
        if ((!hasSource) || (containsKey(params, "source").equals("FILE"))) {
            // The fallback runs only for a relative path with a non-null baseDir. An absolute
            // path, or no baseDir, ends with null. The caller owns the returned FileInputStream.
            File f = new File(path);
            if ((baseDir != null) && (!f.isAbsolute())) {
                f = new File(baseDir, path);
                if (f.exists())
                    return new LoadStream(new java.io.FileInputStream(f), f.getPath());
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
        // An absent key yields "" so the equals calls above never see a missing entry. A present
        // value must be a String, or the cast throws.
        if (!params.containsKey(key))
            return "";
        return (String)params.get(key);
    }

}
