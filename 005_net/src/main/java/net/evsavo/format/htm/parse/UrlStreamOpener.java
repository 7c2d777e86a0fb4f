package net.evsavo.format.htm.parse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * opens a stream to the given URL.
 */
class UrlStreamOpener {
    /**
     * The caller owns the returned stream and must close it. A malformed path throws
     * MalformedURLException, which is an IOException.
     */
    public static InputStream openStream(String path) throws IOException {
        URL url = new URL(path);
        return url.openStream();
    }
}
