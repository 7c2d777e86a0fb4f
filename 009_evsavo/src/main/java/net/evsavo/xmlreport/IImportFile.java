package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.Map;

/**
 * Callback to handle imports of files (using &lt;?import&gt;) within the template.
 *
 * @see net.evsavo.xmlreport.SampleImportFile
 */
public interface IImportFile {
    /**
     * Called when an import stream is being opened.
     *
     * @param source  either the name of a file or a URL.
     * @param attributes The attributes of the import.
     * @param baseDir The current base directory (where the template resides).
     *                It can be used to make relative filenames absolute.
     * @return A stream to the file, or null if it cannot be found.
     * @throws IOException If an IO error occurs.
     */
    public LoadStream readImport(String source, Map attributes, String baseDir) throws IOException;
}
