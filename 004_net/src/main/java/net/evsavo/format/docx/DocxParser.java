package net.evsavo.format.docx;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A .DOCX file.
 *
 */
public class DocxParser extends WordMLReader {

  /**
   * Create a parser for a .DOCX package.
   * @param pr the package to read.
   * @param testNum passed on to the base parser.
   */
  public DocxParser(OoxmlPackage pr, int testNum) throws WordMLException {
    super(pr, ProcessReport.TEMPLATE_TYPE_DOCX, testNum);
  }

  public void parse(InputStream stream) throws WordMLException, IOException {
    try {
      // Parsing reads a fresh package from the stream with the same TEMPLATE_TYPE_DOCX given to the base, not the
      // reader passed to the constructor.
      OoxmlPackage pr = new OoxmlPackage(ProcessReport.TEMPLATE_TYPE_DOCX, stream);
      pr.convertDocument(this);
      // Runs only after a successful conversion; on an exception the package is not cleared.
      pr.clear2();
    } catch (TinyException ex) {
      // handle exceptions from our error handler code. They come in wrapped within a
      // TinyException, so peel them out here.
      if (ex.getCause() instanceof WordMLException)
        throw (WordMLException) ex.getCause();
      // Any other TinyException is wrapped with type 2 and the current path and element, so the
      // failure location is kept.
      throw new WordMLException(ex, 2, getPath(), getLine2());
    }
  }

}
