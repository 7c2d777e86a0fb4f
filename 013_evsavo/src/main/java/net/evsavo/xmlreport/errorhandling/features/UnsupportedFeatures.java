/*
 * Registers rules that tag Office Open XML elements, parent paths and attribute values as
 * unsupported or only partly supported for the output types DOCX, PDF and HTML, whose constants
 * come from ProcessReportAPI. registerRules is the single entry point. It adds a few standalone
 * element rules, then calls grouped private helpers in a fixed sequence, and each helper only
 * calls create and add methods inherited from FeatureRegistry. The class keeps no state of its
 * own, so the inherited registry is the only storage all helpers share. One element can get
 * several rules, each with its own status and its own list of output types.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

import net.evsavo.xmlreport.ProcessReportAPI;

/**
 * Holds no fields and stores nothing itself; every rule is handed to methods inherited from
 * FeatureRegistry.
 */
public class UnsupportedFeatures extends FeatureRegistry {

    /**
     * Adds five standalone element rules, then calls the eight grouped helpers in a fixed
     * sequence; none of them reads anything the others set in this class, since the class keeps no
     * state.
     */
    @Override
    public void registerRules() {
        // Basic unsupported features
        addUnsupported("dgm:*", "Smart Art", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Page borders are registered for HTML only, so DOCX and PDF output get no rule for them
        // here.
        addUnsupported("w:pgBorders", "Page Borders", new int[]{ProcessReportAPI.TYP_HTML});
        // This rule and the next two list all three output types, so the element is reported
        // whatever format is produced.
        addUnsupported("am3d:*", "3D Models", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupported("wp15:webVideoPr", "Online Video", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupported("m:oMath", "Office Math Equations", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});

        // WordArt features
        addWordArtFeatures();

        // Word Shape features
        addWordShapeFeatures();

        // Chart features
        addChartFeatures();

        // Asian Typography features
        addAsianTypographyFeatures();

        // Drawing Grid features
        addDrawingGridFeatures();

        // Track Changes features
        addTrackChangesFeatures();

        // Font features
        addFontFeatures();

        // PageLayout features
        addPageLayoutFeatures();
    }

    /**
     * Builds one WordArt composite with a different status per output type, then adds separate
     * text fill and outline rules that split PDF from HTML.
     */
    private void addWordArtFeatures() {
        // The later calls take this composite object as an argument, so it has to be created
        // before any status or member is attached.
        CompositeFeature wordArt = createComposite("WordArt", "WordArt Styles");
        // For DOCX the composite is only partly supported, with this warning text; a status and
        // its message are tied to the types passed after them as varargs.
        addCompositeStatus(wordArt, SupportResult.SupportStatus.PARTIALLY_SUPPORTED,
                "Some WordArt styles may not render correctly.", ProcessReportAPI.TYP_DOCX);
        // A second status on the same composite covers PDF and HTML, so one composite carries two
        // statuses split by output type.
        addCompositeStatus(wordArt, SupportResult.SupportStatus.UNSUPPORTED,
                "WordArt styles are not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // All three members sit under the same parent, w:txbxContent, and share the composite's
        // label and statuses instead of each getting its own rule.
        addCompositeUnderParent(wordArt, "w:txbxContent", "w14:scene3d");
        addCompositeUnderParent(wordArt, "w:txbxContent", "w14:props3d");
        addCompositeUnderParent(wordArt, "w:txbxContent", "w14:shadow");
        // Text fill is registered twice with the same parent, child and label: partly supported
        // for PDF here and unsupported for HTML in the next call. Neither call lists DOCX, so no
        // text fill rule covers it.
        addPartialUnderParent("w:txbxContent", "w14:textFill",
                "Text Fill Effects", "Only solid color fill is supported", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedUnderParent("w:txbxContent", "w14:textFill",
                "Text Fill Effects", new int[]{ProcessReportAPI.TYP_HTML});
        // Same PDF-partial, HTML-unsupported pair as text fill, applied to w14:textOutline.
        addPartialUnderParent("w:txbxContent", "w14:textOutline",
                "Text Outline Effects", "Only solid outline color is supported", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedUnderParent("w:txbxContent", "w14:textOutline",
                "Text Outline Effects", new int[]{ProcessReportAPI.TYP_HTML});
    }

    /**
     * Word shape rules: whole-shape rules for HTML, then fill, outline, effect and drawing rules
     * scoped under a parent element, most of them for PDF.
     */
    private void addWordShapeFeatures() {
        // The wps pattern and the VML v:shape element get the same label, so HTML output names
        // either form as one feature.
        addUnsupported("wps:*", "Word Shape", new int[]{ProcessReportAPI.TYP_HTML});
        addUnsupported("v:shape", "Word Shape", new int[]{ProcessReportAPI.TYP_HTML});
        // These three fill rules name wps:wsp as the parent; the chart rules further down pass
        // other parents for the same fill elements.
        addUnsupportedUnderParent("wps:wsp", "a:gradFill",
                "Word Shape Gradient Fills", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedUnderParent("wps:wsp", "a:blipFill",
                "Word Shape Picture/Texture Fill", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedUnderParent("wps:wsp", "a:pattFill",
                "Word Shape Pattern Fill", new int[]{ProcessReportAPI.TYP_PDF});

        // Attribute rules take parent, element, attribute name, attribute value and label. Four
        // cmpd values on a:ln are listed, and any cmpd value not listed has no rule in this class.
        addUnsupportedAttribute("wps:wsp", "a:ln", "cmpd", "dbl",
                "Word Shape Double Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("wps:wsp", "a:ln", "cmpd", "thickThin",
                "Word Shape Thick-Thin Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("wps:wsp", "a:ln", "cmpd", "thinThick",
                "Word Shape Thin-Thick Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("wps:wsp", "a:ln", "cmpd", "tri",
                "Word Shape Triple Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF});

        // The whole effect list under a shape is one rule, so glow, reflection and shadow share a
        // single label for PDF.
        addUnsupportedUnderParent("wps:wsp", "a:effectLst",
                "Word Shape Effects (Glow, Reflection, Shadow, etc)", new int[]{ProcessReportAPI.TYP_PDF});

        // v:shape already has an HTML-only rule above; this one, under w:pict, marks it partly
        // supported for PDF and points to the documentation.
        addPartialUnderParent("w:pict", "v:shape", "Specialized Word Shapes",
                "Certain Specialized Word Shapes/Drawings are not supported. Refer to documentation.", new int[]{ProcessReportAPI.TYP_PDF});

        // Custom drawing is flagged for DOCX alone, the only rule in this method that lists DOCX.
        addUnsupportedUnderParent("a:graphicData", "w14:contentPart",
                "Custom Drawing", new int[]{ProcessReportAPI.TYP_DOCX});
        // Group shapes are partly supported for both PDF and HTML, with one message shared by both
        // types.
        addPartialUnderParent("a:graphicData", "wpg:wgp",
                "Group Shape", "Positioning of Group Shapes may not be preserved", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /**
     * Splits chart rules into outline, area and series groups, called in that order.
     */
    private void addChartFeatures() {
        addChartOutlineFeatures();
        addChartAreaFeatures();
        addChartSeriesFeatures();
    }

    /**
     * Outline rules for charts; every rule here lists PDF and HTML, and none lists DOCX.
     */
    private void addChartOutlineFeatures() {
        // Rounded corners are registered with val set to 1; no rule is added for other values of
        // that attribute.
        addUnsupportedAttribute("c:chartSpace", "c:roundedCorners", "val", "1",
                "Chart Rounded Corners", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Picture fill is scoped to c:spPr here, while the Word shape picture fill above is scoped
        // to wps:wsp and lists PDF only.
        addUnsupportedUnderParent("c:spPr", "a:blipFill",
                "Chart Picture/Texture Fill", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // The parent passed here is the outline element a:ln itself, so the gradient and alpha
        // children are tied to the line rather than to c:chartSpace.
        addUnsupportedUnderParent("a:ln", "a:gradFill",
                "Chart Gradient Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("a:ln", "a:alpha",
                "Chart Outline Transparency", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Same four cmpd values as the Word shape outline rules, now with c:chartSpace as parent
        // and listed for HTML as well as PDF.
        addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "dbl",
                "Chart Double Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "thickThin",
                "Chart Thick-Thin Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "thinThick",
                "Chart Thin-Thick Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "tri",
                "Chart Triple Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Two cap values, rnd and sq, are listed; other cap values get no rule in this class.
        addUnsupportedAttribute("c:chartSpace", "a:ln", "cap", "rnd",
                "Chart Round Cap Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttribute("c:chartSpace", "a:ln", "cap", "sq",
                "Chart Square Cap Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Any preset dash under the chart space is flagged, with no attribute value given.
        addUnsupportedUnderParent("c:chartSpace", "a:prstDash",
                "Chart Dash Outlines", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});

        // This helper takes a list of parent names, here c:chartSpace followed by a:ln, instead of
        // a single parent; bevel and miter joins each get their own label.
        addUnsupportedUnderParents(Arrays.asList("c:chartSpace", "a:ln"),
                "a:bevel", "Chart Join Type: Bevel", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParents(Arrays.asList("c:chartSpace", "a:ln"),
                "a:miter", "Chart Join Type: Miter", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /**
     * Chart area effects: three single-element rules plus one composite for bevels.
     */
    private void addChartAreaFeatures() {
        addUnsupportedUnderParent("c:chartSpace", "a:glow",
                "Chart Area Glow Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("c:chartSpace", "a:outerShdw",
                "Chart Area Shadow Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("c:chartSpace", "a:scene3d",
                "Chart Area 3D Format Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});

        // Top and bottom bevels are grouped into one composite, so either one is reported under
        // the single name passed for both arguments.
        CompositeFeature bevel = createComposite("Chart Area Bevel Effect",
                "Chart Area Bevel Effect");
        // The composite gets only one status, unsupported for PDF and HTML; no DOCX status is
        // attached.
        addCompositeStatus(bevel, SupportResult.SupportStatus.UNSUPPORTED,
                "Chart Area Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addCompositeUnderParent(bevel, "c:chartSpace", "a:bevelT");
        addCompositeUnderParent(bevel, "c:chartSpace", "a:bevelB");
    }

    /**
     * Follows the chart area rules with c:ser as parent, adding a lighting rule and leaving out
     * glow and shadow.
     */
    private void addChartSeriesFeatures() {
        addUnsupportedUnderParent("c:ser", "a:scene3d",
                "Chart Series 3D Format Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("c:ser", "a:lightRig",
                "Chart Series 3D Lighting Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});

        // A composite separate from the chart area one, with c:ser as parent for both bevel
        // members.
        CompositeFeature bevel = createComposite("Chart Series Bevel Effect",
                "Chart Series Bevel Effect");
        addCompositeStatus(bevel, SupportResult.SupportStatus.UNSUPPORTED,
                "Chart Series Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addCompositeUnderParent(bevel, "c:ser", "a:bevelT");
        addCompositeUnderParent(bevel, "c:ser", "a:bevelB");
    }

    /**
     * Asian typography: a composite of paragraph properties, then settings-level rules and two
     * character spacing values, all listing DOCX, PDF and HTML.
     */
    private void addAsianTypographyFeatures() {
        // Six w:pPr children share this composite, so any of them is reported under one label and
        // one unsupported status.
        CompositeFeature asianTypography = createComposite("Asian Typography",
                "Asian Typography Settings");
        addCompositeStatus(asianTypography, SupportResult.SupportStatus.UNSUPPORTED,
                "Asian Typography settings are not supported", ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        addCompositeUnderParent(asianTypography, "w:pPr", "w:kinsoku");
        addCompositeUnderParent(asianTypography, "w:pPr", "w:overflowPunct");
        addCompositeUnderParent(asianTypography, "w:pPr", "w:topLinePunct");
        addCompositeUnderParent(asianTypography, "w:pPr", "w:autoSpaceDE");
        addCompositeUnderParent(asianTypography, "w:pPr", "w:autoSpaceDN");
        addCompositeUnderParent(asianTypography, "w:pPr", "w:wordWrap");

        // These rules use w:settings as parent, unlike the composite members, which sit under
        // paragraph properties.
        addUnsupportedUnderParent("w:settings", "w:noPunctuationKerning",
                "Asian Typography Latin Text and Punctuation Kerning", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:settings", "w:strictFirstAndLastChars",
                "Asian Typography First and Last Character Settings 'Strict'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // noLineBreaksAfter and noLineBreaksBefore carry the same 'Custom' label, so either
        // setting is reported as one feature.
        addUnsupportedUnderParent("w:settings", "w:noLineBreaksAfter",
                "Asian Typography First and Last Character Settings 'Custom'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:settings", "w:noLineBreaksBefore",
                "Asian Typography First and Last Character Settings 'Custom'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});

        // Two characterSpacingControl values are registered, each with its own label; values not
        // listed get no rule here.
        addUnsupportedAttribute("w:settings", "w:characterSpacingControl", "w:val",
                "compressPunctuation", "Asian Typography Character Control 'Compress punctuation'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttribute("w:settings", "w:characterSpacingControl", "w:val",
                "compressPunctuationAndJapaneseKana",
                "Asian Typography Character Control 'Compress punctuation and Japanese kana'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /**
     * Four grid settings get two rules each, partly supported for DOCX and unsupported for PDF and
     * HTML, while the three origin settings are unsupported for every type.
     */
    private void addDrawingGridFeatures() {
        // The four DOCX rules share one message text and differ only in child element and label.
        addPartialUnderParent("w:settings", "w:drawingGridHorizontalSpacing",
                "Drawing Grid Horizontal Spacing",
                "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});
        addPartialUnderParent("w:settings", "w:drawingGridVerticalSpacing",
                "Drawing Grid Vertical Spacing",
                "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});
        addPartialUnderParent("w:settings", "w:displayHorizontalDrawingGridEvery",
                "Display Drawing Grid Horizontal Interval",
                "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});
        addPartialUnderParent("w:settings", "w:displayVerticalDrawingGridEvery",
                "Display Drawing Grid Vertical Interval",
                "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});

        // These four repeat the parent, child and label of the DOCX rules above with another
        // status and type list, so each element's status depends on the output type.
        addUnsupportedUnderParent("w:settings", "w:drawingGridHorizontalSpacing",
                "Drawing Grid Horizontal Spacing", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:settings", "w:drawingGridVerticalSpacing",
                "Drawing Grid Vertical Spacing", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:settings", "w:displayHorizontalDrawingGridEvery",
                "Display Drawing Grid Horizontal Interval", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:settings", "w:displayVerticalDrawingGridEvery",
                "Display Drawing Grid Vertical Interval", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Origin settings have no partial case: they are unsupported for all three output types.
        addUnsupportedUnderParent("w:settings", "w:doNotUseMarginsForDrawingGridOrigin",
                "Drawing Grid Origin Margins", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:settings", "w:drawingGridHorizontalOrigin",
                "Drawing Grid Horizontal Origin", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:settings", "w:drawingGridVerticalOrigin",
                "Drawing Grid Vertical Origin", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /**
     * Review comments are a single rule; inserted and deleted runs are grouped as one composite.
     */
    private void addTrackChangesFeatures() {
        // Comment references are flagged for all three output types.
        addUnsupported("w:commentReference", "Review Comments", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        CompositeFeature trackChanges = createComposite("Track Changes", "Track Changes");
        addCompositeStatus(trackChanges, SupportResult.SupportStatus.UNSUPPORTED,
                "Track Changes settings are not supported", ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // Unlike the other composites, members are added without a parent element, so w:ins and
        // w:del are registered by name alone.
        addComposite(trackChanges, "w:ins");
        addComposite(trackChanges, "w:del");
    }

    /**
     * Font rules: underline rules first, then run property rules for strikethrough, scaling and
     * number and glyph options.
     */
    private void addFontFeatures() {
        addUnderlineFeatures();
        // Double strikethrough and font scaling are flagged for HTML only; the four w14 options
        // after them list all three types.
        addUnsupportedUnderParent("w:rPr", "w:dstrike", "Double Strikethrough", new int[]{ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:rPr", "w:w", "Font Scaling", new int[]{ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:rPr", "w14:numSpacing", "Number Spacing", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:rPr", "w14:numForm", "Number Forms", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:rPr", "w14:styleSet", "Stylistic Sets", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:rPr", "w14:cntxtAlts",
                "Use Contextual Alternates", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Kerning and ligatures use a two-name parent list, w:document then w:rPr; kerning leaves
        // out DOCX, while ligatures include it.
        addUnsupportedUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:kern", "Font Kerning", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w14:ligatures", "Font Ligatures", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /**
     * Underline rules on w:u: color with any value, then one rule per w:val underline style.
     */
    private void addUnderlineFeatures() {
        // The value passed is an asterisk rather than a fixed color, and the parent is one name
        // instead of the list used by the rules below.
        addUnsupportedAttribute("w:rPr", "w:u", "w:color", "*", "Underline Color", new int[]{ProcessReportAPI.TYP_HTML});
        // Double and thick underlines are listed for HTML only; the thirteen styles after them
        // list PDF and HTML.
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "double", "Double Underline Type", new int[]{ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "thick", "Thick Underline Type", new int[]{ProcessReportAPI.TYP_HTML});
        // Each style gets its own call and label, so covering another style means one more call
        // with its w:val value.
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dotted", "Dotted Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dottedHeavy", "Dotted Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dash", "Dash Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dashedHeavy", "Dashed Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dashLong", "Dash Long Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dashLongHeavy", "Dash Long Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dotDash", "Dot Dash Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dashDotHeavy", "Dash Dot Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dotDotDash", "Dot Dot Dash Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "dashDotDotHeavy", "Dash Dot Dot Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "wave", "Wave Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "wavyHeavy", "Wavy Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedAttributeUnderParents(Arrays.asList("w:document", "w:rPr"),
                "w:u", "w:val", "wavyDouble", "Wavy Double Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /**
     * Page layout rules: columns, line numbers and vertical alignment under w:sectPr, then
     * rotation of VML objects under w:pict.
     */
    private void addPageLayoutFeatures() {
        // Columns are registered with an asterisk as the w:num value and listed for HTML only.
        addUnsupportedAttribute("w:sectPr", "w:cols", "w:num", "*",
                "Multiple Columns", new int[]{ProcessReportAPI.TYP_HTML});
        // Line numbers leave out DOCX; vertical alignment lists all three types.
        addUnsupportedUnderParent("w:sectPr", "w:lnNumType", "Line Numbers", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedUnderParent("w:sectPr", "w:vAlign", "Page Vertical Alignment", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Rotation rules name the style attribute and pass a value pattern with an asterisk on
        // each side of rotation:, each listing PDF only and sharing one label.
        addUnsupportedAttribute("w:pict", "v:shape", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        // Each VML object element gets its own call with the same arguments apart from the element
        // name, so another object kind needs one more call.
        addUnsupportedAttribute("w:pict", "v:rect", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("w:pict", "v:oval", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("w:pict", "v:roundrect", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("w:pict", "v:line", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("w:pict", "v:polyline", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("w:pict", "v:arc", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("w:pict", "v:image", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addUnsupportedAttribute("w:pict", "v:shape", "style", "*rotation:*",
                "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
    }
}
