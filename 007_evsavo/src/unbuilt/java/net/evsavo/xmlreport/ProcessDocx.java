package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.document.StringProperty;
import net.evsavo.env.DataConnectionException;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

/**
 * The processor for a Word report. The API is in the interface ProcessDocxAPI.
 */
public class ProcessDocx extends ProcessOpenXml implements ProcessDocxAPI {
    /**
     * The full constructor used to process an xml data input and a word template file and output a word report.
     *
     * @param xmlData          the xml data input which will be mapped to the template forming the report
     * @param template         the Evsavo DOCX template file
     * @param report           an output stream to receive the output report
     * @throws net.evsavo.env.DataConnectionException
     *                      an error occurred reading the data source of the report.
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessDocx(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, template, report);
    }

    /**
     * An abbreviated constructor used to process a template file that contains no data and will output a report.
     *
     * @param template a Evsavo DOCX template file
     * @param report   an output stream to receive the output report
     * @throws LicenseException a problem occurred with the license.
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessDocx(InputStream template, OutputStream report) throws LicenseException, SetupException {
        super(template, report);
    }

    /**
     * An abbreviated constructor used to process a template file that contains no data and will build a schema. The
     * report will not be saved.
     *
     * @param template a Evsavo DOCX template file
     * @throws net.evsavo.util.LicenseException
     *          a problem occurred with the license.
     */
    public ProcessDocx(InputStream template) throws LicenseException, SetupException {
        super(template);
    }

    /**
     * Clone this report (use the same template and data source).
     *
     * @param report           the output stream for the report we are creating
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          you have already used the class to process a report; we do not have a copy of the template to reuse
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    private ProcessDocx(ProcessDocx src, OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, report);
    }

    /**
     * Clone this report (use the same template and data source).
     *
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          you have already used the class to process a report; we do not have a copy of the template to reuse
     * @throws SetupException   the XML file passed in seems to be invalid.
     */
    public ProcessDocx(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        // Accepts any ProcessReport as the source, not only a ProcessDocx, and takes no output
        // stream.
        super(src);
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // The new processor shares this template and data but writes to report; it fails with
        // AlreadyProcessedException once this one has processed.
        return new ProcessDocx(this, report);
    }

    @Override
    public int getReportType() {
        return 8;
    }

    @Override
    public String getReportTypeString() {
        return "docx";
    }

    @Override
    protected void protect(final License license, final License.Key key) {
        // Base protection runs first; the Word read-only marking is added on top of it.
        super.protect(license, key);

        // mark the Word document as read-only
        final StringProperty pro = docToken.getHeader().getDocumentProtection();
        // Edit is read-only with enforcement on. Hash, salt, spin count and algorithm are fixed
        // literals, so every protected document gets the same element. In the OOXML scheme the
        // hash is checked against the salt and spin count, so they change together.
        pro.setValue("<w:documentProtection xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" " +
                "w:edit=\"readOnly\" w:enforcement=\"1\" w:cryptProviderType=\"rsaAES\" " +
                "w:cryptAlgorithmClass=\"hash\" w:cryptAlgorithmType=\"typeAny\" w:cryptAlgorithmSid=\"14\" " +
                "w:cryptSpinCount=\"100000\" " +
                "w:hash=\"L7YqUbN/bZgKjaTOh+lCB/V7MkqM687DWdvmBo+W6hurqc4QQAPUpyks4p0xm6kxNsx6QX8lMN6ZY/jHt9Tt4w==\" " +
                "w:salt=\"aIvb12S+dH9ujC/SIuo5Qg==\"/>");
    }
}
