/*
 * Builds the set of PowerPoint feature checks by issuing a long sequence of registration calls
 * through methods inherited from AbstractFeatureSupport. registerFeatures adds two whole-namespace
 * element entries, then calls private helpers grouped by topic: text runs, media, links, tables,
 * charts, transitions, animations, shapes, themes, equations and zoom. Each entry pairs an XML
 * element name with a label and an array of ProcessReportAPI format codes. The element can be
 * narrowed by a parent, a list of parents, an attribute or an attribute value. Composite features
 * are created once and given a status and message per format, then attached to several elements so
 * that those elements share one feature. The class declares no fields.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

import net.evsavo.xmlreport.ProcessReportAPI;

/** Registers unsupported PowerPoint features. */
public class PowerPointFeatureChecks extends AbstractFeatureSupport {

    /**
     * Entry point that fills in every PowerPoint check; it adds two entries directly and delegates
     * the rest to the topic helpers below.
     */
    @Override
    public void registerFeatures() {
        // The element argument is a namespace prefix followed by '*' rather than a single element
        // name, and the entry lists both TYP_PPTX and TYP_PDF.
        addElementUnsupported("dgm:*", "Smart Art", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
        addElementUnsupported("am3d:*", "3D Models", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
        // Each helper only adds entries and none reads what another has added, so this call order
        // only fixes the sequence in which entries are registered.
        registerTextRunChecks();
        registerMediaChecks();
        registerLinkAndCommentChecks();
        registerTableChecks();
        registerChartChecks();
        registerTransitionChecks();
        registerAnimationChecks();
        registerShapeChecks();
        registerThemeChecks();
        registerEquationChecks();
        registerSlideZoomChecks();
    }

    /** Adds PowerPoint Slide Zoom checks. */
    private void registerSlideZoomChecks() {
        // These three zoom elements are also registered from registerLinkAndCommentChecks with
        // TYP_PDF alone; the entries here list TYP_PPTX as well.
        addElementUnsupported("psuz:summaryZm", "Summary Zoom", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
        addElementUnsupported("psez:sectionZm", "Section Zoom", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
        addElementUnsupported("pslz:sldZm", "Slide Zoom", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
    }

    /** Adds text run attribute and effect checks. */
    private void registerTextRunChecks() {
        // The global attribute variants take an element, attribute, value, label and formats with
        // no parent argument. Here '*' is passed in place of a literal value such as 'sngStrike'
        // below.
        addGlobalAttributeUnsupported("a:rPr", "u", "*", "Text Underline",
                new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("a:rPr", "a:uFill", "Text Underline Color", new int[]{ProcessReportAPI.TYP_PDF});
        // The same attribute 'strike' gets one entry per literal value, so 'sngStrike' and
        // 'dblStrike' are reported under separate labels.
        addGlobalAttributeUnsupported("a:rPr", "strike", "sngStrike", "Text Strike-Through", new int[]{ProcessReportAPI.TYP_PDF});
        addGlobalAttributeUnsupported("a:rPr", "strike", "dblStrike", "Text Double Strike-Through",
                new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("a:rPr", "a:outerShdw", "Text Shadow", new int[]{ProcessReportAPI.TYP_PDF});
        // Unlike the neighbouring a:rPr entries, this one goes through addAttributeUnsupported
        // with p:sld as the parent, so it is keyed on that parent as well.
        addAttributeUnsupported("p:sld", "a:rPr", "baseline", "*", "Superscript/Subscript Text",
                new int[]{ProcessReportAPI.TYP_PDF});
        // The attribute 'cap' is registered twice, once for 'small' and once for 'all', each with
        // its own label.
        addGlobalAttributeUnsupported("a:rPr", "cap", "small", "Small Caps", new int[]{ProcessReportAPI.TYP_PDF});
        addGlobalAttributeUnsupported("a:rPr", "cap", "all", "All Caps", new int[]{ProcessReportAPI.TYP_PDF});
        addGlobalAttributeUnsupported("a:rPr", "normalizeH", "1", "Equalize Character Heights",
                new int[]{ProcessReportAPI.TYP_PDF});
        // The label is one string split across a concatenation; '*' again stands in the value
        // position instead of a specific spacing amount.
        addGlobalAttributeUnsupported("a:rPr", "spc", "*", "Character Spacing (Condensed/" +
                "Expanded)", new int[]{ProcessReportAPI.TYP_PDF});
        addGlobalAttributeUnsupported("a:rPr", "kern", "*", "Font Kerning", new int[]{ProcessReportAPI.TYP_PDF});
    }

    /** Adds media element checks. */
    private void registerMediaChecks() {
        // Media elements list both TYP_PPTX and TYP_PDF, unlike the text run entries, which name
        // TYP_PDF only.
        addElementUnsupported("p:video", "Embedded Videos", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
        addElementUnsupported("a:audioFile", "Embedded Audio Files", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    }

    /** Adds hyperlink and comment checks. */
    private void registerLinkAndCommentChecks() {
        // The label string is split across two literals purely for line length.
        addElementUnsupported("we:webextensionref", "Web Extensions (i.e. Power BI, Forms, etc" +
                ".)", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
        addElementUnsupported("psuz:summaryZm", "Summary Zoom", new int[]{ProcessReportAPI.TYP_PDF});
        addElementUnsupported("psez:sectionZm", "Section Zoom", new int[]{ProcessReportAPI.TYP_PDF});
        addElementUnsupported("pslz:sldZm", "Slide Zoom", new int[]{ProcessReportAPI.TYP_PDF});
        // This entry is keyed on the Relationship element under Relationships, and on its
        // TargetMode attribute having the literal value 'External'.
        addAttributeUnsupported("Relationships", "Relationship", "TargetMode", "External",
                "External Document Links", new int[]{ProcessReportAPI.TYP_PDF});
        // The attribute 'action' on a:hlinkClick is given '*' as its value rather than a specific
        // action.
        addGlobalAttributeUnsupported("a:hlinkClick", "action", "*", "Linked Actions", new int[]{ProcessReportAPI.TYP_PDF});
        // Comment elements are registered for both PDF and PPTX output.
        addElementUnsupported("p188:cm", "Comments", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
    }

    /** Adds table-related checks. */
    private void registerTableChecks() {
        // The table checks split into border dash styles and effects, and both helpers only add
        // entries.
        registerTableBorderChecks();
        registerTableEffectChecks();
    }

    /** Adds table border dash style checks. */
    private void registerTableBorderChecks() {
        // Every border entry uses a:lnB as the parent, a:prstDash as the element and 'val' as the
        // attribute, and differs only in the literal value and its label. Supporting another dash
        // style therefore means adding one more call with that value.
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "sysDash", "Table Border Dash " +
                "Style", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "sysDot", "Table Border Dot Style",
                new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "sysDashDot", "Table Border Dash-"
                + "Dot Style", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "sysDashDotDot", "Table Border " +
                "Dash-Dot-Dot Style", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "dot", "Table Border Spaced Dot " +
                "Style", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "dash", "Table Border Spaced " +
                "Dash Style", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "lgDash", "Table Border Long " +
                "Dash Style", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("a:lnB", "a:prstDash", "val", "dashDot", "Table Border Long " +
                "Dash-Dot Style", new int[]{ProcessReportAPI.TYP_PDF});
    }

    /** Adds table effect checks such as bevel, shadow, and reflection. */
    private void registerTableEffectChecks() {
        // Bevel and reflection under a:tbl are plain child entries; only the two shadow kinds
        // below are grouped into a composite.
        addChildUnsupported("a:tbl", "a:bevel", "Table Bevel Effect", new int[]{ProcessReportAPI.TYP_PDF});
        // One CompositeFeature object is shared by both shadow elements, so a:outerShdw and
        // a:innerShdw under a:tbl report as the single feature 'Table Shadow'.
        CompositeFeature tableShadow = createCompositeFeature("Table Shadow", "Table Shadow " +
                "Effect");
        // The UNSUPPORTED status and its message are attached only for TYP_PDF, and they are
        // attached before the feature is registered under any element.
        addCompositeFormats(tableShadow, SupportResult.SupportStatus.UNSUPPORTED, "Table " +
                "Shadow Effects are not supported", ProcessReportAPI.TYP_PDF);
        // The same feature instance is registered under a:tbl twice, once for each shadow element.
        registerCompositeFeatureUnder(tableShadow, "a:tbl", "a:outerShdw");
        registerCompositeFeatureUnder(tableShadow, "a:tbl", "a:innerShdw");
        addChildUnsupported("a:tbl", "a:reflection", "Table Reflection Effect", new int[]{ProcessReportAPI.TYP_PDF});
    }

    /** Adds chart-related checks. */
    private void registerChartChecks() {
        registerChartOutlineChecks();
        registerChartEffectChecks();
        registerSeriesEffectChecks();
    }

    /** Adds chart outline checks such as rounded corners, fills, and compound
     * lines. */
    private void registerChartOutlineChecks() {
        // Chart outline entries list TYP_HTML alongside TYP_PDF, whereas most other entries in
        // this class list TYP_PDF or TYP_PPTX.
        addAttributeUnsupported("c:chartSpace", "c:roundedCorners", "val", "1", "Chart Rounded " +
                "Corners", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:spPr", "a:blipFill", "Chart Picture/Texture Fill", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // These two entries use a:ln as their only parent rather than c:chartSpace, so they are
        // not tied to a chart element by this call.
        addChildUnsupported("a:ln", "a:gradFill", "Chart Gradient Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("a:ln", "a:alpha", "Chart Outline Transparency", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("c:chartSpace", "a:ln", "cmpd", "dbl", "Chart Double Compound-" +
                "Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("c:chartSpace", "a:ln", "cmpd", "thickThin", "Chart Thick-Thin " +
                "Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("c:chartSpace", "a:ln", "cmpd", "thinThick", "Chart Thin-Thick " +
                "Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("c:chartSpace", "a:ln", "cmpd", "tri", "Chart Triple Compound-" +
                "Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("c:chartSpace", "a:ln", "cap", "rnd", "Chart Round Cap Type " +
                "Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("c:chartSpace", "a:ln", "cap", "sq", "Chart Square Cap Type " +
                "Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:chartSpace", "a:prstDash", "Chart Dash Outlines", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // A two-name parent list is passed instead of a single parent. This keys a:bevel on both
        // c:chartSpace and a:ln, which sets it apart from the a:bevel entry registered under
        // a:tbl.
        addUnsupportedWithParents(Arrays.asList(new String[]{"c:chartSpace", "a:ln"}), "a:bevel", "Chart Join" +
                " Type: Bevel", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedWithParents(Arrays.asList(new String[]{"c:chartSpace", "a:ln"}), "a:miter", "Chart Join "
                + "Type: Miter", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /** Adds PowerPoint shape checks. */
    private void registerShapeChecks() {
        // rect geometry under p:sp is registered as supported first. Any prst value ('*') under
        // the parent list p:sld, p:sp is then registered as unsupported, so both entries concern
        // the same attribute.
        addAttributeSupported("p:sp", "a:prstGeom", "prst", "rect", "PowerPoint Shapes", new int[]{ProcessReportAPI.TYP_PPTX,
                ProcessReportAPI.TYP_PDF});
        addAttributeUnsupportedWithParents(Arrays.asList(new String[]{"p:sld", "p:sp"}), "a:prstGeom", "prst", "*", "Complex PowerPoint Shapes (Stars, Arrows, etc)", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
        // Connector shapes are registered as a child of p:sld and apply to PDF only.
        addChildUnsupported("p:sld", "p:cxnSp", "Lines / Connectors", new int[]{ProcessReportAPI.TYP_PDF});
        // Rotation is keyed on p:sld as the parent, while the two flip entries below use p:sp and
        // match the literal value '1'.
        addAttributeUnsupported("p:sld", "a:xfrm", "rot", "*", "Shape Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("p:sp", "a:xfrm", "flipH", "1", "Shape Horizontal Flip", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("p:sp", "a:xfrm", "flipV", "1", "Shape Vertical Flip", new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("p:sp", "a:gradFill", "Shape Gradient Fills", new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("p:sp", "a:pattFill", "Shape Pattern Fill", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("p:sp", "a:ln", "cmpd", "dbl", "Shape Double Compound Outline",
                new int[]{ProcessReportAPI.TYP_PDF});
        // Shape effects use the parent list p:sld, p:spPr, so the entry is keyed on both names.
        addUnsupportedWithParents(Arrays.asList(new String[]{"p:sld", "p:spPr"}), "a:effectLst", "Shape " +
                "Effects", new int[]{ProcessReportAPI.TYP_PDF});
        // Besides the dgm:* namespace entry in registerFeatures, the single element dgm:relIds
        // gets its own entry for PDF.
        addElementUnsupported("dgm:relIds", "SmartArt", new int[]{ProcessReportAPI.TYP_PDF});
    }

    /** Adds theme compatibility checks. */
    private void registerThemeChecks() {
        // The supported entry passes its format code directly, not wrapped in an int[]. It names
        // the literal theme 'Office Theme', and the unsupported entry that follows covers '*' on
        // the same attribute.
        addGlobalAttributeSupported("a:theme", "name", "Office Theme", "Standard Theme", ProcessReportAPI.TYP_PDF);
        addGlobalAttributeUnsupported("a:theme", "name", "*", "Unsupported Theme", new int[]{ProcessReportAPI.TYP_PDF});
    }

    /** Adds checks for Office math equations. */
    private void registerEquationChecks() {
        // Both the paragraph-level and the inline math elements are registered, each under the
        // same label.
        addElementUnsupported("m:oMathPara", "Mathematical Equations", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
        addElementUnsupported("m:oMath", "Mathematical Equations", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    }

    /** Adds chart area effect checks such as glow, shadow, bevel, and 3D.
     */
    private void registerChartEffectChecks() {
        // Glow, shadow and 3D scene are plain child entries of c:chartSpace; only the two bevel
        // elements are grouped into a composite.
        addChildUnsupported("c:chartSpace", "a:glow", "Chart Area Glow Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:chartSpace", "a:outerShdw", "Chart Area Shadow Effect",
                new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:chartSpace", "a:scene3d", "Chart Area 3D Format Effect",
                new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // One composite object covers a:bevelT and a:bevelB so that a top or bottom bevel reports
        // as one chart area feature.
        CompositeFeature chartBevel = createCompositeFeature("Chart Area Bevel Effect", "Chart " +
                "Area Bevel Effect");
        addCompositeFormats(chartBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart Area " +
                "Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        registerCompositeFeatureUnder(chartBevel, "c:chartSpace", "a:bevelT");
        registerCompositeFeatureUnder(chartBevel, "c:chartSpace", "a:bevelB");
    }

    /** Adds series-level chart 3D and lighting effect checks. */
    private void registerSeriesEffectChecks() {
        // Series entries use c:ser as the parent, which keeps them distinct from the c:chartSpace
        // entries for the same a:scene3d element.
        addChildUnsupported("c:ser", "a:scene3d", "Chart Series 3D Format Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:ser", "a:lightRig", "Chart Series 3D Lighting Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // The bevel composite here is a separate object from the chart area one, so series bevels
        // report under their own label.
        CompositeFeature seriesBevel = createCompositeFeature("Chart Series Bevel Effect", "Chart " +
                "Series Bevel Effect");
        addCompositeFormats(seriesBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart " +
                "Series Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        registerCompositeFeatureUnder(seriesBevel, "c:ser", "a:bevelT");
        registerCompositeFeatureUnder(seriesBevel, "c:ser", "a:bevelB");
    }

    /** Adds slide transition checks. */
    private void registerTransitionChecks() {
        // A single feature carries two statuses for different formats: partially supported for
        // TYP_PPTX and unsupported for TYP_PDF, each with its own message.
        CompositeFeature transitionFeature = createCompositeFeature("Slide Transitions", "Slide " +
                "Transition Effects");
        addCompositeFormats(transitionFeature, SupportResult.SupportStatus.PARTIALLY_SUPPORTED,
                "Some Slide Transition Effects are not supported", ProcessReportAPI.TYP_PPTX);
        addCompositeFormats(transitionFeature, SupportResult.SupportStatus.UNSUPPORTED, "Slide " +
                "Transition Effects are not supported", ProcessReportAPI.TYP_PDF);
        // The transition composite is attached only to p:transition under p:sld.
        registerCompositeFeatureUnder(transitionFeature, "p:sld", "p:transition");
    }

    /** Adds slide animation checks. */
    private void registerAnimationChecks() {
        // Animations follow the same two-status pattern as transitions, with PARTIALLY_SUPPORTED
        // for PPTX and UNSUPPORTED for PDF.
        CompositeFeature animationFeature = createCompositeFeature("Slide Animations", "Slide " +
                "Animation Effects");
        addCompositeFormats(animationFeature, SupportResult.SupportStatus.PARTIALLY_SUPPORTED,
                "Some Slide Animation Effects are not supported", ProcessReportAPI.TYP_PPTX);
        addCompositeFormats(animationFeature, SupportResult.SupportStatus.UNSUPPORTED, "Slide " +
                "Animation Effects are not supported", ProcessReportAPI.TYP_PDF);
        // Animation data is keyed on p:timing under p:sld.
        registerCompositeFeatureUnder(animationFeature, "p:sld", "p:timing");
    }
}
