package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;

/**
 * Interface for parser that reads template and stores document tree in the memory.
 *
 */
public interface DocumentParser {

    /**
     * Reads template and create document tree.
     *
     * @param in    Input stream with template.
     * @throws TemplateParseException
     * @throws IOException
     */
    public void parse(InputStream in)
            throws TemplateParseException, IOException;

    /**
     * Returns document.
     */
    public Document getDocument();
}
