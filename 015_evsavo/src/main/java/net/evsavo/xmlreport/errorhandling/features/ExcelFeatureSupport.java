package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

public class ExcelFeatureSupport extends AbstractFeatureSupport {
    @Override
    public void registerFeatures() {
        // Compatibility Shapes (e.g. textboxes/shapes inside mc:Fallback)
        registerCompatibilityShapes();

        // 3D Models (am3d)
        addChildUnsupported("xdr:wsDr", "am3d:model3d", "3D Models", 9, 2, 3);

        // Conditional Formatting
        addChildUnsupported("x:conditionalFormatting", "cfRule", "Conditional Formatting", 2, 3);

        // Outline Grouping (outlineLevelRow)
        addGlobalAttributeUnsupported("sheetFormatPr", "outlineLevelRow", "*", "Outline Grouping",
                9, 2, 3);

        // Outline Grouping (Auto-calculated subtotals)
        addElementUnsupported("calcChain", "Outline Subtotals", 2, 3);

        // Embedded Images (_localImage in rich data cells)
        addAttributeUnsupported("rvStructures", "s", "t", "_localImage", "Cell Image", 9, 2, 3);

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
        addChildUnsupported("v:shape", "o:signatureline", "Signature Lines", 2, 3);
    }

    private void registerCompatibilityShapes() {
        // Plain rectangles inside compatibility wrappers are reported as supported
        addAttributeSupportedWithParents(Arrays.asList("mc:Fallback", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", 2, 3);
        addAttributeSupportedWithParents(Arrays.asList("mc:Fallback", "xdr:pic", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", 2, 3);
        addAttributeSupportedWithParents(Arrays.asList("mc:Choice", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Compatibility Shape", 2, 3);

        // Rectangles placed in drawing anchors are textboxes / shapes and are reported as unsupported
        addAttributeUnsupportedWithParents(Arrays.asList("xdr:twoCellAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", 2, 3);
        addAttributeUnsupportedWithParents(Arrays.asList("xdr:oneCellAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", 2, 3);
        addAttributeUnsupportedWithParents(Arrays.asList("xdr:absoluteAnchor", "xdr:sp", "xdr:spPr"), "a:prstGeom", "prst", "rect", "Excel Textbox / Shape", 2, 3);

        // Shapes (Excel Shapes in xdr)
        addAttributeUnsupported("xdr:spPr", "a:prstGeom", "prst", "*", "Excel Shapes", 2, 3);

        // Custom Shapes (Excel Custom Shapes in xdr)
        addChildUnsupported("xdr:spPr", "a:custGeom", "Excel Custom Shapes", 2, 3);
    }

    private void registerThemes() {
        // Allow the default "Office" scheme to pass without warnings
        addAttributeSupported("a:themeElements", "a:clrScheme", "name", "Office", "Excel Themes", 3);
        addAttributeUnsupported("a:themeElements", "a:clrScheme", "name", "*", "Excel Themes", 3);

        addAttributeSupported("a:themeElements", "a:fmtScheme", "name", "Office", "Excel Page Layout Effects", 9, 2, 3);
        addAttributeUnsupported("a:themeElements", "a:fmtScheme", "name", "*", "Excel Page Layout Effects", 9, 2, 3);
    }

    private void registerSparklines() {
        // Line Sparklines
        addAttributeUnsupported("x:extLst", "x14:sparklineGroup", "type", "line", "Sparklines (Line)", 9, 2, 3);
        // This element rule applies whatever the type is. A sparklineGroup with a type attribute
        // therefore gets both its attribute result and this one, since the two lookups run
        // independently.
        addChildUnsupported("x:extLst", "x14:sparklineGroup", "Sparklines (Line)", 9, 2, 3);

        // Column Sparklines
        addAttributeUnsupported("x:extLst", "x14:sparklineGroup", "type", "column", "Sparklines (Column)", 9, 2, 3);

        // Win/Loss Sparklines
        addAttributeUnsupported("x:extLst", "x14:sparklineGroup", "type", "stacked", "Sparklines (Win/Loss)", 9, 2, 3);
    }

    private void registerEquations() {
        addElementUnsupported("m:oMathPara", "Mathematical Equations", 2, 3);
        addElementUnsupported("m:oMath", "Mathematical Equations", 2, 3);
        addAttributeUnsupported("xdr:wsDr", "xdr:oleObj", "progId", "Equation.3", "Legacy Microsoft Equation 3.0", 2, 3);
    }

    private void registerComments() {
        // Standard and threaded comments
        addChildUnsupported("x:comments", "comment", "Excel Comments", 9, 2, 3);
        addChildUnsupported("ThreadedComments", "threadedComment", "Excel Threaded Comments", 9, 2, 3);
    }
}
