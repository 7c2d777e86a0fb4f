package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.SubDocument;

/**
 * Calls must come in this order: parse(), then finish(), then getDocument().
 */
public interface TemplateParser {

    /**
     * Parse template. After report has been parsed, call finish() to do any
     * post-parsing work.
     *
     * @param inp Input stream.
     * @throws net.evsavo.format.TemplateParseException if there is a parsing error.
     * @throws java.io.IOException                if io error.
     * @see #finish()
     */
    public void parse(InputStream inp) throws TemplateParseException, IOException;

    /**
     * After report has been parsed, call finish() to do any post-parsing work.
     */
    public void finish();

    /**
     * Return document assembled by parsing template. Prior to accessing the document, parse() and finish()
     * must be called.
     *
     * @return document assembled by parsing template.
     */
    public SubDocument getDocument();

}
