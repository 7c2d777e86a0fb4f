package net.evsavo.xmlreport.errorhandling.features;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Document;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import net.evsavo.xmlreport.ProcessReport;

public class FeatureSupportChecker {

    private static final Log log = LogFactory.getLog(FeatureSupportChecker.class);
    /**
     * Each checker is built once at class load, and its constructor runs registerFeatures. Later
     * calls only read the tables, so one instance serves every report.
     */
    private static final WordFeatureChecks wordChecker = new WordFeatureChecks();
    private static final ExcelFeatureSupport excelChecker = new ExcelFeatureSupport();
    private static final PowerPointFeatureChecks powerPointChecker = new PowerPointFeatureChecks();

    public static void reportFeatureSupport(String node, Map<String,String> attributes, List<String> parentNodes,
                                            Document document, ProcessReport processReport) {
        // Get support status and feature description in one call
        List<SupportResult> supportData = lookupSupportData(node, attributes, parentNodes, document, processReport);

        for (SupportResult data : supportData) {
            // SUPPORTED results produce no message. Partial support goes to the same
            // addUnsupportedFeature list as unsupported.
            if (data.getStatus() == SupportResult.SupportStatus.UNSUPPORTED) {
                String message = "The feature [" + data.getFeatureDescription() + "] is not supported for the " + processReport.getReportTypeString().toUpperCase() + " output format.";
                processReport.getErrorHandler().addUnsupportedFeature(message);
            } else if (data.getStatus() == SupportResult.SupportStatus.PARTIALLY_SUPPORTED) {
                String message = "The feature [" + data.getFeatureDescription() + "] is partially supported for the " + processReport.getReportTypeString().toUpperCase() + " output format. Additional info: [" + data.getAdditionalInfo() + "].";
                processReport.getErrorHandler().addUnsupportedFeature(message);
            }
        }
    }

    private static List<SupportResult> lookupSupportData(String node, Map<String,String> attributes, List<String> parentNodes,
                        Document doc, ProcessReport proc) {
        // Missing inputs are treated as supported, so nothing is reported rather than failing the
        // run.
        if (doc == null || proc == null) {
            log.warn("Document or ProcessReport is null in isFeatureUnsupported");
            return Collections.singletonList(new SupportResult(SupportResult.SupportStatus.SUPPORTED));
        }

        // The report type is used as the format key, so the format numbers in the rules must equal
        // getReportType values.
        int outputType = proc.getReportType();
        // Lower-cased so that "XLSX" also matches. Macro-enabled variants share the checker of
        // their base format.
        String templateType = doc.getTemplate().getType().toLowerCase();
        switch (templateType) {
            case "docx":
            case "docm":
                return wordChecker.checkSupport(node, attributes, parentNodes, outputType);
            case "xlsx":
            case "xlsm":
                return excelChecker.checkSupport(node, attributes, parentNodes, outputType);
            case "pptx":
            case "pptm":
                return powerPointChecker.checkSupport(node, attributes, parentNodes, outputType);
        }


        // Unknown template types also count as supported, with only a warning logged.
        log.warn("Feature support not implemented yet for template type: " + templateType);
        return Collections.singletonList(new SupportResult(SupportResult.SupportStatus.SUPPORTED));
    }
}
