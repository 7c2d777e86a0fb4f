package net.evsavo.format;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.XmlContext;
import net.evsavo.xmlreport.ReportProperties;

/** The context of the report formatters.  */
public interface FormatContext extends XmlContext, TemplateLoader {
	/** Return the name of the output format.
	 * @return the name of the output format.
	 */
	String getName();

	/** Return the output format content type code.
	 * @return the output format content type code.
	 */
	int getCode();

	/** Return the document theme.
	 * @return the document theme.
	 */
	Theme getTheme();

	/** Return the document styles.
	 * @return the document styles.
	 */
	ReportStyles getStyles();

	/** Write the contents of data (size bytes) to the stream/file with the
	 * specified name.
     *
     * @param name name of the file to write.
     * @param size size of data (bytes).
     * @param data data to write.
     * @param image true if the data is an image.
     * @return the position immediately after the stream.
     */
    int writeBytes(String name, int size, byte[] data, boolean image);

	/** Returns the report properties.
	 * @return the report properties.
	 */
	ReportProperties getReportProperties();

}
