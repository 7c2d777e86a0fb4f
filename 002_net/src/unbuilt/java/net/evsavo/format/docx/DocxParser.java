/*
 * Parses a DOCX package from a stream by handing itself to a PackageReader as the load handler,
 * passing the same value 8 that its constructor gives the superclass. A TinyException raised while
 * loading is unwrapped when its cause is a WordMLException. Otherwise it is wrapped with code 2
 * and the error part and position taken from the resolver.
 */
package net.evsavo.format.docx;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PackageReader;
import net.evsavo.format.wordml.CharsetResolver;
import net.evsavo.format.wordml.WordMLException;

/**
 * Parser for the DOCX file format.
 */
public class DocxParser extends CharsetResolver {

    public DocxParser(PackageReader main, int fileType) {
        super(main, 8, fileType);
    }

    
    /**
     * Parse a .docx file.
     */
    public void parse(InputStream is) throws WordMLException, IOException 
    {
        try {
            PackageReader zip = new PackageReader(8, is);
            zip.load(this);
            zip.dispose();
        } catch (TinyException e) {
        	// Rethrows the inner WordMLException unchanged, so callers see the original error
        	// rather than a wrapped one.
        	if (e.getCause() instanceof WordMLException)
        		throw (WordMLException) e.getCause();
            throw new WordMLException(e, 2, getErrorPart(), getErrorPosition());
        }
    }
}
