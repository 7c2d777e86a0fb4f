package net.evsavo.format.docx;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.IZ;
import net.evsavo.format.wordml.TG;
import net.evsavo.format.wordml.WordMLException;

/**
 * Parse a .docx file.
 *
 * @see net.evsavo.format.wordml.TG
 */
public class DocxParser extends TG {
    public DocxParser(IZ iz, int targetVersion)
            throws WordMLException {
        super(iz, 8, targetVersion);
    }

    @Override
    public void parse(InputStream input)
            throws WordMLException, IOException {
        try {
            IZ iz = new IZ(8, input);
            iz.I(this);
            iz.C();
            this.Z.normalize();
        } catch (TinyException e) {
            // A WordMLException wrapped in the TinyException is rethrown as is. Any other cause is
            // wrapped with the current stack path and element count.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException)e.getCause();
            throw new WordMLException(e, 2,
                                      getStackPath(), getNumElements());
        }
    }

}
