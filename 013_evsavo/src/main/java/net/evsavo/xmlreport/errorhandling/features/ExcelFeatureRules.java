/*
 * Declares which Excel XML elements, attributes and attribute values each output format supports,
 * supports in part, or cannot handle, by calling the registration helpers of FeatureRegistry from
 * registerRules, which the base constructor runs. The helpers record plain element entries,
 * context rules tied to an ordered chain of ancestors, parent-independent attribute entries, or
 * composites whose status is shared by several rules. Nothing here evaluates rules; checkSupport
 * in the base class matches them against a node, its attributes and its ancestors. Registration
 * order matters where several context rules for one node match at the same depth, because the
 * earliest one wins.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

import net.evsavo.xmlreport.ProcessReportAPI;

public class ExcelFeatureRules extends FeatureRegistry {

    @Override
    public void registerRules() {
        registerShapes();
        // Required parents are ancestors in order, not necessarily direct parents, so xdr:wsDr may
        // sit several levels above am3d:model3d.
        addUnsupportedUnderParent("xdr:wsDr", "am3d:model3d", "3D Models", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // "cfRule" has no prefix and is normalized to "cfRule:", so it matches only an element
        // written without a prefix.
        addUnsupportedUnderParent("x:conditionalFormatting", "cfRule", "Conditional Formatting", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // Stored under the key "sheetFormatPr:@outlineLevelRow=*"; a value such as "1" misses the
        // exact key and falls through to this wildcard key, whatever the ancestors are.
        addUnsupportedAnyParent("sheetFormatPr", "outlineLevelRow", "*", "Outline Grouping", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // With no parent and no attribute this becomes an element entry under prefix "calcChain"
        // with an empty local name, reached through the prefix fallback in matchNodeRules.
        addUnsupported("calcChain", "Outline Subtotals", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // Fires only for an element "s" (normalized "s:") below rvStructures whose t attribute
        // equals _localImage exactly, since the pattern has no leading or trailing "*".
        addUnsupportedAttribute("rvStructures", "s", "t", "_localImage", "Cell Image", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        registerSparklines();
        registerThemes();
        registerEquations();
        registerComments();
        registerTableStyles();
        registerSignatureLines();
        registerHeaderFooter();
        registerDataValidation();
    }

    private void registerSignatureLines() {
        addUnsupportedUnderParent("v:shape", "o:signatureline", "Signature Lines", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    /**
    * Rectangle preset shapes inside mc:Fallback or mc:Choice are supported.
    * Rectangles directly under a cell or absolute anchor, any other preset geometry
    * and custom geometry are reported as unsupported.
    */
    private void registerShapes() {
        // Every shape chain ends in xdr:spPr, so when xdr:spPr is the direct parent of a:prstGeom
        // each matching rule scores depth 0 and the first registered wins; a rect under
        // xdr:twoCellAnchor, mc:AlternateContent, mc:Choice, xdr:sp, xdr:spPr matches both the
        // mc:Choice rule and the twoCellAnchor rule, and the earlier, supported one is reported.
        addSupportedAttributeUnderParents(Arrays.asList("mc:Fallback", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        addSupportedAttributeUnderParents(Arrays.asList("mc:Fallback", "xdr:pic", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        addSupportedAttributeUnderParents(Arrays.asList("mc:Choice", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        addUnsupportedAttributeUnderParents(Arrays.asList("xdr:twoCellAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        addUnsupportedAttributeUnderParents(Arrays.asList("xdr:oneCellAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // The "*" rule that follows also ties at depth 0 and comes last, so it decides only for
        // presets other than rect or for a rect whose ancestors fit none of the chains above.
        addUnsupportedAttributeUnderParents(Arrays.asList("xdr:absoluteAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Check if anything else unsupported
        addUnsupportedAttribute("xdr:spPr", "a:prstGeom", "prst", "*", "Excel Shapes", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // An attribute-free rule, so matchNodeRules reports it for any a:custGeom below xdr:spPr,
        // next to whatever attribute results exist.
        addUnsupportedUnderParent("xdr:spPr", "a:custGeom", "Excel Custom Shapes", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerThemes() {
        // For name="Office" the supported rule and the wildcard tie at the same depth and the
        // earlier supported one wins; any other name matches only the wildcard. For formats other
        // than HTML neither rule has an entry, so both are skipped and nothing is reported.
        addSupportedAttribute("a:themeElements", "a:clrScheme", "name", "Office", "Excel Themes", ProcessReportAPI.TYP_HTML);
        addUnsupportedAttribute("a:themeElements", "a:clrScheme", "name", "*", "Excel Themes", ProcessReportAPI.TYP_HTML);
        addSupportedAttribute("a:themeElements", "a:fmtScheme", "name", "Office", "Excel Page Layout Effects", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addUnsupportedAttribute("a:themeElements", "a:fmtScheme", "name", "*", "Excel Page Layout Effects", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerSparklines() {
        // The attribute-free rule on the next line is evaluated by matchNodeRules, so it is
        // reported for every sparklineGroup under x:extLst whatever its type, after any
        // type-specific result from the attribute rules.
        addUnsupportedAttribute("x:extLst", "x14:sparklineGroup", "type", "line", "Sparklines (Line)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:extLst", "x14:sparklineGroup", "Sparklines (Line)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addUnsupportedAttribute("x:extLst", "x14:sparklineGroup", "type", "column", "Sparklines (Column)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addUnsupportedAttribute("x:extLst", "x14:sparklineGroup", "type", "stacked", "Sparklines (Win/Loss)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerEquations() {
        addUnsupported("m:oMathPara", "Mathematical Equations", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addUnsupported("m:oMath", "Mathematical Equations", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // progId is compared by plain equality because the pattern has no "*" at either end.
        addUnsupportedAttribute("xdr:wsDr", "xdr:oleObj", "progId", "Equation.3", "Legacy Microsoft Equation 3.0", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerComments() {
        addUnsupportedUnderParent("x:comments", "comment", "Excel Comments", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // ThreadedComments is normalized to "ThreadedComments:", so only an unprefixed ancestor of
        // that name satisfies the chain.
        addUnsupportedUnderParent("ThreadedComments", "threadedComment", "Excel Threaded Comments", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerHeaderFooter() {
        // Each part is registered with and without the x prefix because normalizeNode turns
        // "oddHeader" into "oddHeader:", a different key from "x:oddHeader".
        addUnsupportedUnderParent("x:headerFooter", "x:oddHeader", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "oddHeader", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "x:oddFooter", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "oddFooter", "Header/Footer", ProcessReportAPI.TYP_HTML);

        addUnsupportedUnderParent("x:headerFooter", "x:evenHeader", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "evenHeader", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "x:evenFooter", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "evenFooter", "Header/Footer", ProcessReportAPI.TYP_HTML);

        addUnsupportedUnderParent("x:headerFooter", "x:firstHeader", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "firstHeader", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "x:firstFooter", "Header/Footer", ProcessReportAPI.TYP_HTML);
        addUnsupportedUnderParent("x:headerFooter", "firstFooter", "Header/Footer", ProcessReportAPI.TYP_HTML);
    }

    private void registerTableStyles() {
        // Both spellings become element entries, one under prefix "x" and one under prefix
        // "tableStyleInfo" with an empty local name.
        addUnsupported("x:tableStyleInfo", "Format as Table", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addUnsupported("tableStyleInfo", "Format as Table", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerDataValidation() {
        // Both rules below hold this composite's single detail object, so the statuses set through
        // addCompositeStatus apply to both node names whatever the call order; the rules live in
        // rulesByNode, not in compositeFeatures.
        CompositeFeature dataValidation = createComposite("Data Validation", "Data Validation");
        addCompositeStatus(dataValidation, SupportResult.SupportStatus.PARTIALLY_SUPPORTED, "Only Data Validation Lists are supported", ProcessReportAPI.TYP_XLSX);
        addCompositeStatus(dataValidation, SupportResult.SupportStatus.UNSUPPORTED, "Data Validation not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addCompositeUnderParent(dataValidation, "x:worksheet", "dataValidations");
        addCompositeUnderParent(dataValidation, "x:extLst", "x14:dataValidations");
    }
}
