/*
 * Holds an authorized licence with its key and optional API key, plus usage counters and sync
 * timing, and builds the licence requests sent through PhoneHome. loadLicense reads a licence and
 * passes it to authorize. For API-key licences, authorize first asks the licence server for the
 * licence text. It then adjusts the build, validates the key with checkLicenseKey, and returns a
 * manager whose next server sync is four hours away. requestAuthorization and reportUsage later
 * post XML messages using the stored apiKey and licenseKey. initStore lazily creates the
 * LicenseStore.
 */
package net.evsavo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evsavo.env.Checks;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.LicenseStore;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.phonehome.PhoneHome;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.xmlwriter.XmlElement;
import net.evsavo.util.xmlwriter.XmlWriter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

public class LicenseManager {
    public License license;
    public License.Key licenseKey;
    private String apiKey;
    private LicenseStore licenseStore;
    /**
     * startTime is fixed at construction. nextServerSync starts as the value authorize passes in
     * and is replaced through setNextServerSync.
     */
    private Instant startTime;
    private Instant nextServerSync;
    private Integer reportCount = 0;
    /**
     * The map starts empty, and getCounters hands out this same map, so callers' changes are made
     * here.
     */
    private final Map<Integer, Integer> counters = new HashMap<>();

    public LicenseManager(License license, License.Key licenseKey, String apiKey, Instant nextServerSync) {
        this.license = license;
        this.licenseKey = licenseKey;
        this.apiKey = apiKey;
        this.startTime = Instant.now();
        this.nextServerSync = nextServerSync;
    }

    public void incrementCount() {
        synchronized (reportCount) {
            reportCount++;
        }
    }

    public void resetCount() {
        synchronized (reportCount) {
            reportCount = 0;
        }
    }

    public int getCount() {
        synchronized (reportCount) {
            return reportCount;
        }
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getNextServerSync() {
        return nextServerSync;
    }

    public void setNextServerSync(Instant nextServerSyncAttempt) {
        this.nextServerSync = nextServerSyncAttempt;
    }

    public Map<Integer, Integer> getCounters() {
        return counters;
    }

    public static LicenseManager loadLicense() {
        License license = LicenseLoader.load();
        // A missing licence becomes LicenseException 1 before any server request is attempted.
        if (license == null)
            throw new LicenseException(1);

        return authorize(license);
    }

    public static LicenseManager authorize(License licenseUnAuthorized) {
        License licenseAuthorized;
        String apiKey;
        if (licenseUnAuthorized.isApiKeyLicense()) {
            apiKey = licenseUnAuthorized.getApiKey();
            // Each authorization uses a fresh random GUID as its message id.
            String msgGuid = UUID.randomUUID().toString();
            PhoneHome.Connection phoneHomeConnection;
            try {
                // Any failure while sending is wrapped in LicenseException 27. A response marked
                // unsuccessful becomes LicenseException 28, carrying the server's error.
                phoneHomeConnection = sendAuthorizeRequest("v2/license/authorize_machine", msgGuid, "getLicense()", true, false, apiKey, licenseUnAuthorized.getProduct());
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the License server to start a report.", ex, 27);
            }
            // process the response
            XmlDocument doc = PhoneHome.readResponse(phoneHomeConnection);
            AuthorizeResponse response = AuthorizeResponse.parse(doc);
            if (!response.isSuccess())
                throw new LicenseException(28, response.getError());
            // The authorized licence is rebuilt from the licence text in the response, keyed by
            // the API key and the returned licence id.
            licenseAuthorized = License.read(apiKey, response.getLicenseId(), new ByteArrayInputStream(response.getLicenseText().getBytes()), null);
        } else {
            // Other licences are used unchanged, and the manager ends up with a null apiKey.
            apiKey = null;
            licenseAuthorized = licenseUnAuthorized;
        }

        License.Key licenseKey;
        // These adjustments test the unauthorized licence. A non-subscription licence whose
        // authorized copy lacks key (1, 3), while its original has one, takes the original build.
        // A subscription with a non-zero product takes that product as its build.
        if (!licenseUnAuthorized.isSubscription() && licenseAuthorized.getKey(1, 3) == null && licenseUnAuthorized.getKey(1, 3) != null)
            licenseAuthorized = licenseAuthorized.withBuild(licenseUnAuthorized.getBuild(), 1, false);
        else if (licenseUnAuthorized.isSubscription() && licenseUnAuthorized.getProduct() != 0) {
            licenseAuthorized = licenseAuthorized.withBuild(licenseUnAuthorized.getProduct(), 1, false);
        }

        // If key (1, 3) is still missing but key (7, 3) exists, build 7 is applied only when
        // License.isConversionAllowed(); otherwise the licence is checked as it is.
        if (licenseAuthorized.getKey(1, 3) == null && licenseAuthorized.getKey(7, 3) != null) {
            Checks.check();
            if (License.isConversionAllowed())
                licenseAuthorized = licenseAuthorized.withBuild(7, 1, false);
        }
        // checkLicenseKey runs last so it sees the result of every adjustment above.
        licenseKey = checkLicenseKey(licenseAuthorized);
        return new LicenseManager(licenseAuthorized, licenseKey, apiKey, Instant.now().plus(4, ChronoUnit.HOURS));
    }

    /**
     * Throw an error if the license in not a valid license (wrong license, invalid IP, etc).
     *
     * @throws LicenseException if the license is not valid.
     */
    private static License.Key checkLicenseKey(License license) throws LicenseException {
        try {
            // Subscription licences skip the checks and may return a null key. A non-subscription
            // licence without key (1, 3) always ends in an exception: 13 with the name of key (0,
            // 0) if one exists, otherwise 10 with the host address.
            License.Key licenseKey = license.getKey(1, 3);
            if (licenseKey == null && !license.isSubscription()) {
                licenseKey = license.getKey(0, 0);
                if (licenseKey != null) {
                    ProcessReport.statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"),true);
                    ProcessReport.statBanner();
                    throw new LicenseException(13, licenseKey.getName());
                } else {
                    ProcessReport.statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()),true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"),true);
                    ProcessReport.statBanner();
                    throw new LicenseException(10, SystemWrapper.getHostAddress());
                }
            }
            return licenseKey;
        } catch (LicenseException le) {
            ProcessReport.statLine(EvsavoReports.getResource("error.exception", le.getMessage()), true);
            ProcessReport.statBanner();
            throw le;
        }
    }

    public PhoneHome.Connection requestAuthorization(String description, String msgGuid, boolean refeshLicense) throws IOException {
        // This reuses the authorize endpoint with generatingReport set to true. The product comes
        // from licenseKey, which must be non-null here.
        return sendAuthorizeRequest("v2/license/authorize_machine", msgGuid, description, refeshLicense, true, apiKey, licenseKey.getProduct());
    }

    /**
     * Return true if this copy is licensed, false elsewise.
     *
     * @return true/false.
     */
    public boolean isLicensed() {
        // The API key is non-null only when authorize took the API-key branch, so both tests point
        // to an API-key licence.
        return apiKey != null || license.isApiKeyLicense();
    }

    public PhoneHome.Connection reportUsage(String msgGuid, String nonce, String templateFormat, String reportType, int numPages, ProcessReport.PhoneHomeStats phoneHomeStats) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Usage message holds the message GUID, the nonce, the template and report types, the
        // stats counts, the page count and the datasource types, in that order.
        XmlWriter doc = net.evsavo.env.xml.XmlWriters.create(bytes, false);
        XmlElement root = doc.createRoot("Usage");
        XmlElement elem = root.addChild("MessageGuid");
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

        // The buffer is read only after the writer is closed, then decoded as UTF-8 for posting.
        doc.close();
        String xml = new String(bytes.toByteArray(), "UTF-8");

        // The connection is returned unread; reading the response is left to the caller.
        return PhoneHome.post("v2/license/report-usage", xml);
    }

    private static PhoneHome.Connection sendAuthorizeRequest(String url, String guid, String description, boolean refreshLicense, boolean generatingReport, String apiKey, int product) throws TinyException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlWriter doc = net.evsavo.env.xml.XmlWriters.create(bytes, false);
        XmlElement root = doc.createRoot("AuthorizeRequest");
        root.addNamespace("i", "http://www.w3.org/2001/XMLSchema-instance");
        XmlElement element = root.addChild("ApiKey");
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
        // The Description element is left out when the description is null or empty.
        if (!StringUtils.isNullOrEmpty(description))
            root.addChildText("Description", description);
        // Products 2, 4 and 7 each send their own fixed Application value. Any other product,
        // including 0, sends "2" or "1" depending on SystemWrapper.isJSharp().
        switch (product) {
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
                break;
        }
        element = root.addChild("Version");
        element.setText(ProcessReport.getNumericVersion());
        element = root.addChild("GeneratingReport");
        element.setText(generatingReport ? "true" : "false");

        doc.close();
        String xml = new String(bytes.toByteArray(), "UTF-8");

        return PhoneHome.post(url, xml);
    }

    public void initStore() {
        // The store is created and initialised once, from the current license and licenseKey.
        // getStore returns null until this has run.
        if (licenseStore == null) {
            licenseStore = new LicenseStore();
            licenseStore.init(license, licenseKey);
        }
    }

    public LicenseStore getStore() {
        return licenseStore;
    }

}
