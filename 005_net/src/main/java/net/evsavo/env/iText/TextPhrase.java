package net.evsavo.env.iText;

import com.lowagie.text.Phrase;

/**
 * Phrase that can be empty or built from a chunk.
 *
 */
@SuppressWarnings("serial")
public class TextPhrase extends Phrase {

    public TextPhrase() {
    }

    /**
     * Starts the phrase with the given chunk; the no-argument form is empty.
     */
    public TextPhrase(ChunkWrapper chunk) {
        super(chunk);

    }
}
