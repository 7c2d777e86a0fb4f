package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.DocumentBody;

/**
 * A loader for one type of document, which reads it into the internal document structure.
 */

public interface TemplateLoader {
    /**
     * Load a document into its memory representation so it can be formatted.
     *
     * @param inputstream    The inputstream to read.
     * @exception TemplateParseException Something in the template is invalid.
     * @exception java.io.IOException Template cannot be read.
     */
    public void load(InputStream inputstream) throws TemplateParseException, IOException;

    /**
     * Close the loaded document.
     */
    public void close();

    /**
     * Return the document this loader has loaded.
     * @return The loaded document.
     */
    public DocumentBody getDocument();
}
