/*
 * Loads the license from LicenseSource and validates it to pick a key. When the license carries an
 * API key, the server's authorize_machine endpoint is asked for a fresh license, which replaces
 * the local one and is validated again. Requests and usage reports are XML documents written into
 * a byte buffer, decoded as UTF-8 and posted through HttpTransport. An instance keeps the license,
 * its chosen key and the API key. refreshLicense repeats the server exchange and overwrites the
 * first two, while requestAuthorization reuses them.
 */
package net.evsavo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import net.evsavo.env.Assertions;
import net.evsavo.env.LicenseSource;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.http.HttpTransport;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.util.xmlwriter.XmlDocumentWriter;
import net.evsavo.util.xmlwriter.XmlNodeWriter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

public class LicenseManager {

    public License license;
    public License.Key licenseKey;
    private String apiKey;

    public LicenseManager(License license, License.Key licenseKey, String apiKey) {
        this.license = license;
        this.licenseKey = licenseKey;
        this.apiKey = apiKey;
    }

    public static LicenseManager load() {
        License license;
        License.Key key;

        License licenseUnAuthorized = LicenseSource.getLicense();
        // Validation runs before any network call, so a license with no usable key throws without
        // contacting the server. The key it returns supplies the type that sendAuthorizeRequest
        // needs.
        key = validateLicense(licenseUnAuthorized);
        String apiKey;

        if (licenseUnAuthorized.hasApiKey()) {
            apiKey = licenseUnAuthorized.getApiKey();
            String msgGuid = UUID.randomUUID().toString();
            HttpTransport.Connection phoneHomeConnection;
            try {
                // Asks for a license refresh (refreshLicense true) outside report generation
                // (generatingReport false), with a fresh random GUID as the message id.
                phoneHomeConnection = sendAuthorizeRequest("v2/license/authorize_machine", msgGuid, "getLicense()",
                        true, false, apiKey, key);
            } catch (Exception ex) {
                // Any failure while building or posting the request, checked or not, becomes
                // LicenseException code 27 with the cause attached.
                throw new LicenseException("Failed asking the License server to start a report.", ex, 27);
            }
            XmlDocument doc = HttpTransport.parseResponse(phoneHomeConnection);
            AuthorizeResponse response = AuthorizeResponse.parse(doc);
            if (!response.isSuccess())
                throw new LicenseException(28, response.getMessage());

            // The response's LicenseKey text is the license body itself. It is turned back into
            // bytes with the platform default charset and parsed under the same API key.
            license = License.parse(apiKey, new ByteArrayInputStream(response.getLicenseKey().getBytes()), null);

            key = validateLicense(license);
        } else {
            key = validateLicense(licenseUnAuthorized);
            license = licenseUnAuthorized;
            // Without an API key the local license is used as is, and a null apiKey later makes
            // isAuthorized depend on license.hasApiKey alone.
            apiKey = null;
        }

        return new LicenseManager(license, key, apiKey);
    }

    private static License.Key validateLicense(License license) throws LicenseException {
        try {
            License.Key key;

            // findKey(1, 3) is tried first, and a hit is returned directly. A miss there but a hit
            // for findKey(0, 0) leads to the wrong-license lines and code 13; no hit at all leads
            // to the bad-address lines and code 10.
            key = license.findKey(1, 3);
            if (key != null)
                return key;

            key = license.findKey(0, 0);
            if (key != null) {
                ProcessReport.statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                ProcessReport.statBanner();
                throw new LicenseException(13, key.getMessage());
            }

            ProcessReport.statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()), true);
            ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
            ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);
            ProcessReport.statBanner();
            throw new LicenseException(10, SystemWrapper.getHostAddress());

        } catch (LicenseException le) {
            // Every LicenseException from the block, including the two thrown above, gets an extra
            // error line and banner before it is rethrown unchanged.
            ProcessReport.statLine(EvsavoReports.getResource("error.exception", le.getMessage()), true);
            ProcessReport.statBanner();
            throw le;
        }
    }

    /**
     * Unlike load and refreshLicense, this marks the request as generating a report and lets the
     * caller choose the GUID, description and refresh flag. It uses the key and API key held by
     * this instance.
     */
    public HttpTransport.Connection requestAuthorization(String description, String msgGuid, boolean refeshLicense) throws
            IOException {
        return sendAuthorizeRequest("v2/license/authorize_machine", msgGuid, description, refeshLicense, true, apiKey, licenseKey);
    }

    public boolean isAuthorized() {
        return apiKey != null || license.hasApiKey();
    }

    public HttpTransport.Connection reportUsage(String msgGuid, String nonce, String templateFormat,
                                                String reportType, int numPages, ProcessReport.PhoneHomeStats phoneHomeStats) throws IOException {
        // Children are written in a fixed order: message GUID and nonce first, then template,
        // report type, counts and data source types. finish is called before the buffer is
        // decoded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlDocumentWriter doc = XmlWriterFactory.create(bytes, false);
        XmlNodeWriter root = doc.createRoot("Usage");

        XmlNodeWriter elem = root.addChild("MessageGuid");
        elem.setText(msgGuid);
        elem = root.addChild("Nonce");
        elem.setText(nonce);

        elem = root.addChild("Template");
        elem.setText(templateFormat);
        elem = root.addChild("Report");
        elem.setText(reportType);
        elem = root.addChild("NumDatasources");
        elem.setText(Integer.toString(phoneHomeStats.numDatasources));
        elem = root.addChild("NumTemplateImports");
        elem.setText(Integer.toString(phoneHomeStats.numTemplateImports));
        elem = root.addChild("NumCharts");
        elem.setText(Integer.toString(phoneHomeStats.getNumCharts()));
        elem = root.addChild("NumTags");
        elem.setText(Integer.toString(phoneHomeStats.getNumTags()));
        elem = root.addChild("NumPages");
        elem.setText(Integer.toString(numPages));
        elem = root.addChild("DatasourceTypes");
        elem.setText(phoneHomeStats.getDatasourceTypes());

        doc.finish();

        String xml = new String(bytes.toByteArray(), "UTF-8");
        return HttpTransport.post("v2/license/report-usage", xml);
    }

    /**
     * Needs a non-null licenseKey, since its type picks the Application value: type 2 sends 3,
     * type 4 sends 5, type 7 sends 4. Any other type sends 2 when SystemWrapper.isJSharp() is
     * true, else 1.
     */
    private static HttpTransport.Connection sendAuthorizeRequest(String url, String guid, String description,
                                                                 boolean refreshLicense, boolean generatingReport, String apiKey, License.Key licenseKey)
            throws TinyException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlDocumentWriter doc = XmlWriterFactory.create(bytes, false);
        XmlNodeWriter root = doc.createRoot("AuthorizeRequest");
        // Declares the XML Schema instance namespace under prefix i on the root.
        root.addNamespace("i", "http://www.w3.org/2001/XMLSchema-instance");

        XmlNodeWriter element = root.addChild("ApiKey");
        element.setText(apiKey);
        element = root.addChild("RefreshLicense");
        element.setText(refreshLicense ? "true" : "false");
        element = root.addChild("MsgGuid");
        element.setText(guid);
        element = root.addChild("LocalIp");
        element.setText(SystemWrapper.getHostAddress());
        element = root.addChild("HostName");
        element.setText(SystemWrapper.getHostName());
        element = root.addChild("MacAddress");
        element.setText(SystemWrapper.getMacAddress());
        // Description goes through addTextChild instead of the addChild and setText pair used for
        // the other elements.
        root.addTextChild("Description", description);
        switch (licenseKey.getType()) {
            case 2:
                element = root.addChild("Application");
                element.setText("3");
                break;
            case 4:
                element = root.addChild("Application");
                element.setText("5");
                break;
            case 7:
                element = root.addChild("Application");
                element.setText("4");
                break;
            default:
                element = root.addChild("Application");
                element.setText(SystemWrapper.isJSharp() ? "2" : "1");
        }
        element = root.addChild("Version");
        element.setText(ProcessReport.getVersion());
        element = root.addChild("GeneratingReport");
        element.setText(generatingReport ? "true" : "false");

        doc.finish();

        // TinyException and IOException from writing or posting reach the caller; load and
        // refreshLicense wrap them as code 27.
        String xml = new String(bytes.toByteArray(), "UTF-8");
        return HttpTransport.post(url, xml);
    }

    /**
     * Repeats the server branch of load with this instance's API key and key. It then replaces
     * license and licenseKey with the new license and the key that validateLicense picks from it.
     */
    public License refreshLicense() {
        // send getLicense to the License server
        String msgGuid = UUID.randomUUID().toString();
        HttpTransport.Connection phoneHomeConnection;
        try {
            phoneHomeConnection = sendAuthorizeRequest("v2/license/authorize_machine", msgGuid, "getLicense()",
                    true, false, apiKey, licenseKey);
        } catch (Exception ex) {
            throw new LicenseException("Failed asking the License server to start a report.", ex, 27);
        }
        XmlDocument doc = HttpTransport.parseResponse(phoneHomeConnection);
        AuthorizeResponse response = AuthorizeResponse.parse(doc);
        // A reply whose Success is anything other than "true" throws code 28 carrying the server's
        // message.
        if (!response.isSuccess())
            throw new LicenseException(28, response.getMessage());

        Assertions.check();
        license = License.parse(apiKey, new ByteArrayInputStream(response.getLicenseKey().getBytes()), null);
        licenseKey = validateLicense(license);

        return license;
    }
}
