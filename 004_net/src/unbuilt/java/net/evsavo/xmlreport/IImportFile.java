package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Supplies the contents of files imported by a report template.
 */
public interface IImportFile {
  /**
   * Return a stream for the imported file.
   *
   * @param filename	name of the imported file from the instruction.
   * @param params	optional parameters from the instruction.
   * @param hyperlink	hyperlink (if any - null if none).
   * @return	an input stream with the file data.
   * @throws java.io.IOException
   */
  InputStream readImport(String filename, Map params, String hyperlink) throws IOException;
}
