/*
 * Fills the base class's rule tables with the spreadsheet features that are reported for each
 * output type, from shapes and themes to sparklines, equations and comments. Each helper call
 * stores one rule keyed by the target element, optionally narrowed by an ancestor list and an
 * attribute pattern, with an entry for each report type constant listed. A type left out of a call
 * gets no entry, and the rule is skipped for it. When two matching rules on the same element and
 * attribute tie on ancestor depth, the earlier registration wins, so the order of calls here
 * matters.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

import net.evsavo.xmlreport.ProcessReportAPI;

public class ExcelFeatureSupport extends AbstractFeatureSupport {
    /**
     * Runs inside the base constructor just after its four maps are created, so it can rely on
     * those maps and the helpers but on nothing a subclass field initializer would set.
     */
    @Override
    public void registerFeatures() {
        // Compatibility Shapes (e.g. textboxes/shapes inside mc:Fallback)
        registerCompatibilityShapes();

        // 3D Models (am3d)
        addChildUnsupported("xdr:wsDr", "am3d:model3d", "3D Models", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Conditional Formatting
        addChildUnsupported("x:conditionalFormatting", "cfRule", "Conditional Formatting", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Outline Grouping (outlineLevelRow)
        addGlobalAttributeUnsupported("sheetFormatPr", "outlineLevelRow", "*", "Outline Grouping",
                ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Outline Grouping (Auto-calculated subtotals)
        addElementUnsupported("calcChain", "Outline Subtotals", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Embedded Images (_localImage in rich data cells)
        addAttributeUnsupported("rvStructures", "s", "t", "_localImage", "Cell Image", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Sparklines (x14)
        registerSparklines();

        // Themes (specifically preserving default Office theme)
        registerThemes();

        // Mathematical Equations (Office Math Markup Language - OMML)
        registerEquations();

        // Comments (standard and threaded)
        registerComments();

        // Signature Lines via VML
        registerSignatureLines();
    }

    // ========== Feature Registration ==========

    private void registerSignatureLines() {
        // Signature lines inside VML shapes
        addChildUnsupported("v:shape", "o:signatureline", "Signature Lines", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    /**
     * For prst="rect" under mc:Fallback/xdr:sp/xdr:spPr, the nearest-first parents start with
     * xdr:spPr. The supported rule, the xdr:spPr wildcard rule and, if a twoCellAnchor lies
     * further out, the anchor rule all match at index 0. Ties keep the earliest registered rule,
     * so the supported rules must stay first. Any other prst value matches only the wildcard rule.
     */
    private void registerCompatibilityShapes() {
        // Plain rectangles inside compatibility wrappers are reported as supported
        addAttributeSupportedWithParents(Arrays.asList("mc:Fallback", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addAttributeSupportedWithParents(Arrays.asList("mc:Fallback", "xdr:pic", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addAttributeSupportedWithParents(Arrays.asList("mc:Choice", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Rectangles placed in drawing anchors are textboxes / shapes and are reported as unsupported
        addAttributeUnsupportedWithParents(Arrays.asList("xdr:twoCellAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // A rect with no mc wrapper fails the supported rules and ties at index 0 with the
        // wildcard rule below, so registering these earlier gives it the textbox description.
        addAttributeUnsupportedWithParents(Arrays.asList("xdr:oneCellAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addAttributeUnsupportedWithParents(Arrays.asList("xdr:absoluteAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Shapes (Excel Shapes in xdr)
        addAttributeUnsupported("xdr:spPr", "a:prstGeom", "prst", "*", "Excel Shapes", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Custom Shapes (Excel Custom Shapes in xdr)
        addChildUnsupported("xdr:spPr", "a:custGeom", "Excel Custom Shapes", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    /**
     * Each "Office" rule comes before its "*" rule under the same parent. An Office scheme matches
     * both at equal depth and keeps the supported one, while any other name matches only the
     * wildcard. The clrScheme pair carries only HTML, so XLSX and PDF skip it.
     */
    private void registerThemes() {
        // Allow the default "Office" scheme to pass without warnings
        addAttributeSupported("a:themeElements", "a:clrScheme", "name", "Office", "Excel Themes", ProcessReportAPI.TYP_HTML);
        addAttributeUnsupported("a:themeElements", "a:clrScheme", "name", "*", "Excel Themes", ProcessReportAPI.TYP_HTML);

        addAttributeSupported("a:themeElements", "a:fmtScheme", "name", "Office", "Excel Page Layout Effects", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addAttributeUnsupported("a:themeElements", "a:fmtScheme", "name", "*", "Excel Page Layout Effects", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerSparklines() {
        // Line Sparklines
        addAttributeUnsupported("x:extLst", "x14:sparklineGroup", "type", "line", "Sparklines (Line)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // Has no attribute, so it is an element rule: any sparklineGroup under x:extLst, at any
        // depth and whatever its type, gets this result, including one with no type attribute.
        addChildUnsupported("x:extLst", "x14:sparklineGroup", "Sparklines (Line)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Column Sparklines
        addAttributeUnsupported("x:extLst", "x14:sparklineGroup", "type", "column", "Sparklines (Column)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);

        // Win/Loss Sparklines
        addAttributeUnsupported("x:extLst", "x14:sparklineGroup", "type", "stacked", "Sparklines (Win/Loss)", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerEquations() {
        addElementUnsupported("m:oMathPara", "Mathematical Equations", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addElementUnsupported("m:oMath", "Mathematical Equations", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // The pattern has no star, so only a progId of exactly Equation.3 matches.
        addAttributeUnsupported("xdr:wsDr", "xdr:oleObj", "progId", "Equation.3", "Legacy Microsoft Equation 3.0", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }

    private void registerComments() {
        // Standard and threaded comments
        addChildUnsupported("x:comments", "comment", "Excel Comments", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // Unprefixed names such as ThreadedComments and comment are keyed with an empty local
        // part, as in "comment:", so they match only tags passed without a prefix.
        addChildUnsupported("ThreadedComments", "threadedComment", "Excel Threaded Comments", ProcessReportAPI.TYP_XLSX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    }
}
