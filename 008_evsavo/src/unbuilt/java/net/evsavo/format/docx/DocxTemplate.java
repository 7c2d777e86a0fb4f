package net.evsavo.format.docx;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.WordDocument;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.wordml.WordMLTemplate;

/**
 * Template parser for DOCX documents.
 */
public class DocxTemplate extends WordMLTemplate {

    /**
     * Parses the template specified by the document found in "template".
     *
     * @param template - the DOCX document to parse.
     * @param parseOptions - the parse flags.
     * @throws net.evsavo.format.wordml.WordMLException
     */
    public DocxTemplate(WordDocument template, int parseOptions) throws WordMLException {
        super(template, 8, parseOptions);
    }

    /**
     * Loads and parses a nested DOCX template from the stream. The current document is restored afterwards.
     *
     * @param is
     */
    @Override
    public void load(InputStream is) throws WordMLException, IOException {
        // Kept so the nested load can replace document temporarily.
        WordDocument oldDoc = document;
        try {
            WordDocument nestTmpl = new WordDocument(8, is);
            document = nestTmpl;
            nestTmpl.attach(this);

            nestTmpl.parse();

            context.finish();
        }
        catch (TinyException tex) {
            // A WordMLException wrapped in a TinyException is rethrown as is; any other cause is
            // wrapped in a new one.
            if (tex.getCause() instanceof WordMLException)
                throw (WordMLException) tex.getCause();
            throw new WordMLException(tex, 2, getSource(), getContext());
        }
        finally {
            // Restored in finally so the outer template gets its own document back even when the
            // nested parse or finish throws.
            document = oldDoc;
        }
    }
}
