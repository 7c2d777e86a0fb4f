/*
 * Reports template features that the chosen output format cannot fully handle, one XML node at a
 * time. checkFeatures first passes through isNodeSupported, which needs a non-null report and
 * document, the enable-feature-support-checks property, a rule set for the template type, and a
 * rule set that knows the node. Only then does getSupportData ask that rule set for results
 * against the report type. The three rule sets are static and shared by every call.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.List;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.env.Log;
import net.evsavo.xmlreport.ProcessReport;

public class FeatureSupportChecker {
  private static final Log log = Log.getLogger(FeatureSupportChecker.class);

  private static final UnsupportedFeatures wordSupport = new UnsupportedFeatures();
  private static final ExcelFeatureRules excelSupport = new ExcelFeatureRules();
  private static final PowerPointFeatureSupport powerPointSupport = new PowerPointFeatureSupport();

  public static void checkFeatures(String nodeName, Map<String, String> attributes, List<String> allParentNodes, Document doc, ProcessReport proc) {
    if (!isNodeSupported(nodeName, doc, proc)) return;

    List<FeatureResult> resultsForNode = getSupportData(nodeName, attributes, allParentNodes, doc, proc);

    // The uppercased report type is computed once, and only when the first message is needed. For
    // example, if getReportTypeString returns "pdf", an unsupported "Text Shadow" result yields
    // "The feature [Text Shadow] is not supported for the PDF output format." Results at any other
    // level add nothing.
    String reportType = null;
    for (FeatureResult featureResult : resultsForNode) {
      if (featureResult.getSupportLevel() == FeatureResult.SupportLevel.UNSUPPORTED) {
        if (reportType == null) reportType = proc.getReportTypeString().toUpperCase();
        String errorMessage = "The feature [" + featureResult.getFeatureName() + "] is not supported for the " + reportType + " output format.";
        proc.getErrorHandler().addUnsupportedFeature(errorMessage);
      } else if (featureResult.getSupportLevel() == FeatureResult.SupportLevel.PARTIALLY_SUPPORTED) {
        if (reportType == null) reportType = proc.getReportTypeString().toUpperCase();
        String errorMessage = "The feature [" + featureResult.getFeatureName() + "] is partially supported for the " + reportType + " output format. Additional info: [" + featureResult.getAdditionalInfo() + "].";
        proc.getErrorHandler().addUnsupportedFeature(errorMessage);
      }
    }
  }

  public static boolean isNodeSupported(String nodeName, Document doc, ProcessReport proc) {
    if (proc == null || doc == null) return false;
    if (!proc.getProperties().getBoolean("enable-feature-support-checks")) return false;

    FeatureRegistry supportRules = getFeatureSupport(doc);
    if (supportRules == null) return false;
    if (!supportRules.isKnown(nodeName)) return false;

    return true;
  }

  /**
   * Relies on isNodeSupported having passed first, because getFeatureSupport returns null for
   * unmapped template types and checkSupport would then be called on null.
   */
  private static List<FeatureResult> getSupportData(String nodeName, Map<String, String> attributes, List<String> allParentNodes, Document doc, ProcessReport proc) {
    FeatureRegistry rules = getFeatureSupport(doc);
    return rules.checkSupport(nodeName, attributes, allParentNodes, proc.getReportType());
  }

  private static FeatureRegistry getFeatureSupport(Document document) {
    String docType = document.getTemplateInfo().getTemplateType();
    // Template types are matched case-insensitively, so "PPTM" selects the PowerPoint rules just
    // as "pptx" does.
    if ("docx".equalsIgnoreCase(docType) || "docm".equalsIgnoreCase(docType)) return wordSupport;
    else if ("xlsx".equalsIgnoreCase(docType) || "xlsm".equalsIgnoreCase(docType)) return excelSupport;
    else if ("pptx".equalsIgnoreCase(docType) || "pptm".equalsIgnoreCase(docType)) return powerPointSupport;

    // Any other type logs this warning on every call, which means once per node checked through
    // isNodeSupported or getSupportData.
    log.warn("Feature support not implemented yet for template type: " + docType);
    return null;
  }
}
