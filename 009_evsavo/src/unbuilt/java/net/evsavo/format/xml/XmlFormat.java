package net.evsavo.format.xml;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.wordml.WordMLParser;

/**
 * Parses a single XML document as a package of type 8.
 */
public class XmlFormat extends WordMLParser {

    public XmlFormat(OfficePackage pkg, int type) throws WordMLException {
        super(pkg, 8, type);
    }

    /*************************************************************************
     * Parse the XML from the stream. The current package is replaced while parsing and restored afterwards.
     *
     * @param inStream the XML data to parse.
     */
    @Override
    public void load(InputStream inStream) throws WordMLException, IOException {
        // The caller's package is kept here so the finally block can put it back.
        OfficePackage pkgHld = packageFile;
        try {
            packageFile = new OfficePackage(8, inStream);
            packageFile.readPackage(this);            // parse the file, sending results to this
            packageFile.close();
            document.endParse();

        } catch (TinyException te) {
            // A WordMLException raised while handling parse results arrives wrapped in the
            // TinyException and is rethrown as is.
            if (te.getCause() instanceof WordMLException)
                throw (WordMLException) te.getCause();

            // Any other parse failure is wrapped with the current part name and location.
            throw new WordMLException(te, 2, getPartName(), getLocation());
        } finally {
            // This runs on success and on failure, so the caller's package is never left replaced.
            packageFile = pkgHld;
        }
    }
}
