/*
 * Links report processing to the per-format rule tables. It picks a checker from the template's
 * type, asks it for support results on one element, and turns each unsupported or partial result
 * into a message on the report's error handler. The three checkers are static and built once when
 * the class loads, each filling its tables in its constructor, so all calls share them.
 * checkFeatures adds a gate in front of reporting, while reportFeatureSupport reports directly.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.env.EvsavoWrapper;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import net.evsavo.xmlreport.ProcessReport;

public class FeatureSupportChecker {

    private static final Log log = LogFactory.getLog(FeatureSupportChecker.class);
    /**
     * Shared across calls; this class only calls the lookups checkSupport and isKnown on them,
     * which read the tables without changing them.
     */
    private static final WordFeatureChecks wordChecker = new WordFeatureChecks();
    private static final ExcelFeatureSupport excelChecker = new ExcelFeatureSupport();
    private static final PowerPointFeatureChecks powerPointChecker = new PowerPointFeatureChecks();

    public static void reportFeatureSupport(String node, Map<String,String> attributes, List<String> parentNodes,
                                            Document document, ProcessReport processReport) {
        // Get support status and feature description in one call
        List<SupportResult> supportData = lookupSupportData(node, attributes, parentNodes, document, processReport);

        // SUPPORTED results produce no message, including the default one a checker returns when
        // no rule matches. Both other statuses go to the same handler method, and the partial one
        // has its additional info appended.
        for (SupportResult data : supportData) {
            if (data.getStatus() == SupportResult.SupportStatus.UNSUPPORTED) {
                String message = "The feature [" + data.getFeatureDescription() + "] is not supported for the " + processReport.getReportTypeString().toUpperCase() + " output format.";
                processReport.getErrorHandler().addUnsupportedFeature(message);
            } else if (data.getStatus() == SupportResult.SupportStatus.PARTIALLY_SUPPORTED) {
                String message = "The feature [" + data.getFeatureDescription() + "] is partially supported for the " + processReport.getReportTypeString().toUpperCase() + " output format. Additional info: [" + data.getAdditionalInfo() + "].";
                processReport.getErrorHandler().addUnsupportedFeature(message);
            }
        }
    }

    /**
     * Reports nothing unless isNodeSupported passes; then reports as reportFeatureSupport.
     */
    public static void checkFeatures(String node, Map<String,String> attributes, List<String> parentNodes,
                                     Document document, ProcessReport processReport) {
        // Skips the lookup for elements that no rule names and whenever the property is off;
        // reportFeatureSupport makes neither check.
        if (!isNodeSupported(node, document, processReport))
            return;
        reportFeatureSupport(node, attributes, parentNodes, document, processReport);
    }

    /**
     * Null proc or doc gives false. Otherwise true only when the property is on, the template type
     * has a checker, and that checker knows the element name.
     */
    public static boolean isNodeSupported(String node, Document doc, ProcessReport proc) {
        if (proc == null || doc == null)
            return false;
        if (!EvsavoWrapper.getBooleanProperty("enable-feature-support-checks"))
            return false;
        AbstractFeatureSupport checker = checkerFor(doc);
        return checker != null && checker.isKnown(node);
    }

    /**
     * The checker for the template's format (docx/docm, xlsx/xlsm, pptx/pptm), null for a format
     * that has none.
     */
    private static AbstractFeatureSupport checkerFor(Document doc) {
        // The header tests run in this order, and the first true one picks the checker.
        if (doc.getHeader().isDocxTemplate())
            return wordChecker;
        if (doc.getHeader().isExcelTemplate())
            return excelChecker;
        if (doc.getHeader().isPowerPointTemplate())
            return powerPointChecker;
        return null;
    }

    private static List<SupportResult> lookupSupportData(String node, Map<String,String> attributes, List<String> parentNodes,
                        Document doc, ProcessReport proc) {
        // This guard also keeps reportFeatureSupport from touching a null ProcessReport, because a
        // lone SUPPORTED result builds no message.
        if (doc == null || proc == null) {
            log.warn("Document or ProcessReport is null in isFeatureUnsupported");
            return Collections.singletonList(new SupportResult(SupportResult.SupportStatus.SUPPORTED));
        }

        // The report type becomes the format key, compared with the type constants each rule was
        // registered under.
        int outputType = proc.getReportType();
        // Macro-enabled variants share the checker of their base format.
        AbstractFeatureSupport checker = checkerFor(doc);
        if (checker != null)
            return checker.checkSupport(node, attributes, parentNodes, outputType);


        // A template type without a checker gets a single SUPPORTED result, so nothing is reported
        // for it.
        log.warn("Feature support not implemented yet for template type: " + doc.getHeader().getTemplateFormat());
        return Collections.singletonList(new SupportResult(SupportResult.SupportStatus.SUPPORTED));
    }
}
