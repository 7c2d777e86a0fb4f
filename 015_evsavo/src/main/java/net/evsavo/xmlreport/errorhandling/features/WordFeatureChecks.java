/*
 * Builds the set of Word feature checks by issuing registration calls through methods inherited
 * from AbstractFeatureSupport. registerFeatures adds a few top-level element entries, then calls
 * private helpers for WordArt, shapes, charts, typography, drawing grid, track changes, run
 * properties and section settings. Each entry ties an element name to a label and to the
 * ProcessReportAPI formats TYP_DOCX, TYP_PDF or TYP_HTML that it applies to. An entry can be
 * narrowed by a parent, a parent list, an attribute or an attribute value, and can carry a
 * partial-support message. Some elements are registered twice, as partial for one set of formats
 * and unsupported for another, and composite features group several elements under one label. The
 * class declares no fields.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

import net.evsavo.xmlreport.ProcessReportAPI;

/** Registers unsupported Word features. */
public class WordFeatureChecks extends AbstractFeatureSupport {

    /**
     * Entry point that fills in every Word check; it adds five entries directly, then delegates to
     * the topic helpers below.
     */
    @Override
    public void registerFeatures() {
        // Here the dgm:* namespace entry lists PDF and HTML but not DOCX, while 3D models, online
        // video and math entries list all three formats.
        addElementUnsupported("dgm:*", "Smart Art", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Page borders are registered for HTML output only.
        addElementUnsupported("w:pgBorders", "Page Borders", new int[]{ProcessReportAPI.TYP_HTML});
        addElementUnsupported("am3d:*", "3D Models", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addElementUnsupported("wp15:webVideoPr", "Online Video", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addElementUnsupported("m:oMath", "Office Math Equations", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Each helper only adds entries and none reads what another has added, so this order only
        // fixes the sequence of registration.
        registerWordArtChecks();
        registerWordShapeChecks();
        registerChartChecks();
        registerTypographyChecks();
        registerDrawingGridChecks();
        registerTrackChangesChecks();
        registerRunPropertyChecks();
        registerSectionAndShapeChecks();
    }

    /** Adds Word Art feature checks. */
    private void registerWordArtChecks() {
        // One composite object groups three w14 effect elements under the single feature
        // 'WordArt'.
        CompositeFeature wordArtFeature = createCompositeFeature("WordArt", "WordArt Styles");
        // The same feature is given two statuses: partially supported for DOCX with a warning
        // message, and unsupported for PDF and HTML with a separate message.
        addCompositeFormats(wordArtFeature, SupportResult.SupportStatus.PARTIALLY_SUPPORTED,
                "Some WordArt styles may not render correctly.", ProcessReportAPI.TYP_DOCX);
        addCompositeFormats(wordArtFeature, SupportResult.SupportStatus.UNSUPPORTED, "WordArt " +
                "styles are not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // All three effect elements are keyed on w:txbxContent as the parent, and the same feature
        // instance is registered under each of them.
        registerCompositeFeatureUnder(wordArtFeature, "w:txbxContent", "w14:scene3d");
        registerCompositeFeatureUnder(wordArtFeature, "w:txbxContent", "w14:props3d");
        registerCompositeFeatureUnder(wordArtFeature, "w:txbxContent", "w14:shadow");

        // w14:textFill gets two entries that split by format: partial with an explanatory message
        // for PDF, then unsupported for HTML. Changing the support for one format means editing
        // only its entry.
        addChildPartial("w:txbxContent", "w14:textFill", "Text Fill Effects", "Only solid color " +
                "fill is supported", new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("w:txbxContent", "w14:textFill", "Text Fill Effects", new int[]{ProcessReportAPI.TYP_HTML});

        // Text outline follows the same PDF-partial, HTML-unsupported split as text fill.
        addChildPartial("w:txbxContent", "w14:textOutline", "Text Outline Effects", "Only solid " +
                "outline color is supported", new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("w:txbxContent", "w14:textOutline", "Text Outline Effects", new int[]{ProcessReportAPI.TYP_HTML});
    }

    /** Adds Word shape/drawing checks. */
    private void registerWordShapeChecks() {
        // For HTML, every wps element and the VML v:shape element are reported as 'Word Shape'.
        // The PDF entries below instead name individual fills, outlines and effects under wps:wsp.
        addElementUnsupported("wps:*", "Word Shape", new int[]{ProcessReportAPI.TYP_HTML});
        addElementUnsupported("v:shape", "Word Shape", new int[]{ProcessReportAPI.TYP_HTML});

        addChildUnsupported("wps:wsp", "a:gradFill", "Word Shape Gradient Fills", new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("wps:wsp", "a:blipFill", "Word Shape Picture/Texture Fill", new int[]{ProcessReportAPI.TYP_PDF});
        addChildUnsupported("wps:wsp", "a:pattFill", "Word Shape Pattern Fill", new int[]{ProcessReportAPI.TYP_PDF});
        // Each compound line value ('dbl', 'thickThin', 'thinThick', 'tri') is its own entry on
        // attribute 'cmpd' of a:ln under wps:wsp.
        addAttributeUnsupported("wps:wsp", "a:ln", "cmpd", "dbl", "Word Shape Double Compound-" +
                "Type Outline", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("wps:wsp", "a:ln", "cmpd", "thickThin", "Word Shape Thick-Thin " +
                "Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("wps:wsp", "a:ln", "cmpd", "thinThick", "Word Shape Thin-Thick " +
                "Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("wps:wsp", "a:ln", "cmpd", "tri", "Word Shape Triple Compound-" +
                "Type Outline", new int[]{ProcessReportAPI.TYP_PDF});
        // All effects under a:effectLst are reported under one label for PDF rather than as
        // separate glow, reflection and shadow entries.
        addChildUnsupported("wps:wsp", "a:effectLst", "Word Shape Effects (Glow, Reflection, " +
                "Shadow, etc)", new int[]{ProcessReportAPI.TYP_PDF});

        // The partial entry carries a message for the user; its scope is v:shape under w:pict, for
        // PDF only.
        addChildPartial("w:pict", "v:shape", "Specialized Word Shapes", "Certain Specialized " +
                "Word Shapes/Drawings are not supported. Refer to documentation.", new int[]{ProcessReportAPI.TYP_PDF});
        // Custom drawing content under a:graphicData is registered for DOCX only.
        addChildUnsupported("a:graphicData", "w14:contentPart", "Custom Drawing", new int[]{ProcessReportAPI.TYP_DOCX});
        // Group shapes are partially supported for both PDF and HTML, and both formats share one
        // message about positioning.
        addChildPartial("a:graphicData", "wpg:wgp", "Group Shape", "Positioning of Group Shapes " +
                "may not be preserved", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /** Aggregates chart feature checks for Word. */
    private void registerChartChecks() {
        // Chart checks split into outline, chart area and series helpers, each only adding
        // entries.
        registerChartOutlineChecks();
        registerChartAreaChecks();
        registerChartSeriesChecks();
    }

    /** Adds chart outline checks such as rounded corners and compound lines.
     */
    private void registerChartOutlineChecks() {
        // These entries match the PowerPoint chart outline checks one for one, with the same
        // elements, values, labels and the formats TYP_PDF and TYP_HTML.
        addAttributeUnsupported("c:chartSpace", "c:roundedCorners", "val", "1", "Chart Rounded " +
                "Corners", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:spPr", "a:blipFill", "Chart Picture/Texture Fill", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // a:ln is the only parent for gradient and transparency, so these two entries are not tied
        // to c:chartSpace by this call.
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
        // The two-name parent list keys the join type elements on both c:chartSpace and a:ln
        // rather than on a single parent.
        addUnsupportedWithParents(Arrays.asList(new String[]{"c:chartSpace", "a:ln"}), "a:bevel", "Chart Join" +
                " Type: Bevel", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addUnsupportedWithParents(Arrays.asList(new String[]{"c:chartSpace", "a:ln"}), "a:miter", "Chart Join "
                + "Type: Miter", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /** Adds chart area effect checks such as glow, shadow, bevel, and 3D
     * formatting. */
    private void registerChartAreaChecks() {
        // Glow, shadow and 3D scene are plain child entries of c:chartSpace; only the bevel
        // elements below are grouped into a composite.
        addChildUnsupported("c:chartSpace", "a:glow", "Chart Area Glow Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:chartSpace", "a:outerShdw", "Chart Area Shadow Effect",
                new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:chartSpace", "a:scene3d", "Chart Area 3D Format Effect",
                new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // One composite object covers top and bottom bevel so that either reports as the single
        // 'Chart Area Bevel Effect'.
        CompositeFeature areaBevel = createCompositeFeature("Chart Area Bevel Effect", "Chart " +
                "Area Bevel Effect");
        addCompositeFormats(areaBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart Area " +
                "Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        registerCompositeFeatureUnder(areaBevel, "c:chartSpace", "a:bevelT");
        registerCompositeFeatureUnder(areaBevel, "c:chartSpace", "a:bevelB");
    }

    /** Adds chart series effect checks such as 3D and bevel settings. */
    private void registerChartSeriesChecks() {
        // Series entries use c:ser as the parent, which keeps them apart from the c:chartSpace
        // entries for the same effect elements.
        addChildUnsupported("c:ser", "a:scene3d", "Chart Series 3D Format Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("c:ser", "a:lightRig", "Chart Series 3D Lighting Effect",
                new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // A separate composite from the chart area bevel, so series bevels get their own label and
        // message.
        CompositeFeature seriesBevel = createCompositeFeature("Chart Series Bevel Effect", "Chart " +
                "Series Bevel Effect");
        addCompositeFormats(seriesBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart " +
                "Series Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        registerCompositeFeatureUnder(seriesBevel, "c:ser", "a:bevelT");
        registerCompositeFeatureUnder(seriesBevel, "c:ser", "a:bevelB");
    }

    /** Adds typography checks for Word documents. */
    private void registerTypographyChecks() {
        // Six paragraph property elements under w:pPr share one composite feature, so any of them
        // is reported as 'Asian Typography'.
        CompositeFeature asianTypographyFeature = createCompositeFeature("Asian Typography",
                "Asian Typography Settings");
        // The single UNSUPPORTED status is attached for all three formats in one varargs call.
        addCompositeFormats(asianTypographyFeature, SupportResult.SupportStatus.UNSUPPORTED,
                "Asian Typography settings are not supported", ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        registerCompositeFeatureUnder(asianTypographyFeature, "w:pPr", "w:kinsoku");
        registerCompositeFeatureUnder(asianTypographyFeature, "w:pPr", "w:overflowPunct");
        registerCompositeFeatureUnder(asianTypographyFeature, "w:pPr", "w:topLinePunct");
        registerCompositeFeatureUnder(asianTypographyFeature, "w:pPr", "w:autoSpaceDE");
        registerCompositeFeatureUnder(asianTypographyFeature, "w:pPr", "w:autoSpaceDN");
        registerCompositeFeatureUnder(asianTypographyFeature, "w:pPr", "w:wordWrap");

        // Document-wide Asian typography settings under w:settings are separate child entries with
        // their own labels rather than part of the composite above.
        addChildUnsupported("w:settings", "w:noPunctuationKerning", "Asian Typography Latin " +
                "Text and Punctuation Kerning", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:settings", "w:strictFirstAndLastChars", "Asian Typography First " +
                "and Last Character Settings 'Strict'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // w:noLineBreaksAfter and w:noLineBreaksBefore share the label ending in 'Custom', so both
        // report the same feature name.
        addChildUnsupported("w:settings", "w:noLineBreaksAfter", "Asian Typography First " +
                "and Last Character Settings 'Custom'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:settings", "w:noLineBreaksBefore", "Asian Typography First " +
                "and Last Character Settings 'Custom'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Here the attribute name carries the 'w:' prefix ('w:val'). Each compression value on
        // w:characterSpacingControl gets its own entry and label.
        addAttributeUnsupported("w:settings", "w:characterSpacingControl", "w:val",
                "compressPunctuation", "Asian Typography Character Control 'Compress punctuation'" +
                "", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:settings", "w:characterSpacingControl", "w:val",
                "compressPunctuationAndJapaneseKana", "Asian Typography Character Control " +
                "'Compress punctuation and Japanese kana'", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /** Adds drawing grid feature checks. */
    private void registerDrawingGridChecks() {
        // The four grid spacing and interval elements are first registered as partial for DOCX,
        // all with the same message.
        addChildPartial("w:settings", "w:drawingGridHorizontalSpacing", "Drawing Grid " +
                "Horizontal Spacing", "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});
        addChildPartial("w:settings", "w:drawingGridVerticalSpacing", "Drawing Grid Vertical " +
                "Spacing", "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});
        addChildPartial("w:settings", "w:displayHorizontalDrawingGridEvery", "Display Drawing " +
                "Grid Horizontal Interval", "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});
        addChildPartial("w:settings", "w:displayVerticalDrawingGridEvery", "Display Drawing Grid" +
                " Vertical Interval", "Drawing Grid only supports default settings", new int[]{ProcessReportAPI.TYP_DOCX});

        // The same four elements are registered again as unsupported for PDF and HTML, so each
        // element has one entry per status.
        addChildUnsupported("w:settings", "w:drawingGridHorizontalSpacing", "Drawing Grid " +
                "Horizontal Spacing", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:settings", "w:drawingGridVerticalSpacing", "Drawing Grid Vertical " +
                "Spacing", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:settings", "w:displayHorizontalDrawingGridEvery", "Display Drawing " +
                "Grid Horizontal Interval", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:settings", "w:displayVerticalDrawingGridEvery", "Display Drawing Grid" +
                " Vertical Interval", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // The three grid origin elements have no partial entry; they are unsupported for DOCX, PDF
        // and HTML alike.
        addChildUnsupported("w:settings", "w:doNotUseMarginsForDrawingGridOrigin", "Drawing Grid" +
                " Origin Margins", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:settings", "w:drawingGridHorizontalOrigin", "Drawing Grid " +
                "Horizontal Origin", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:settings", "w:drawingGridVerticalOrigin", "Drawing Grid Vertical" +
                " Origin", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /** Adds track changes and comment-related checks. */
    private void registerTrackChangesChecks() {
        // Comment references are a plain element entry for all three formats, separate from the
        // track changes composite below.
        addElementUnsupported("w:commentReference", "Review Comments", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Insertions and deletions share one composite so that either one reports as 'Track
        // Changes'.
        CompositeFeature trackChangesFeature = createCompositeFeature("Track Changes", "Track " +
                "Changes");
        addCompositeFormats(trackChangesFeature, SupportResult.SupportStatus.UNSUPPORTED,
                "Track Changes settings are not supported", ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
        // registerCompositeFeature takes no parent argument, unlike registerCompositeFeatureUnder,
        // so w:ins and w:del are keyed on the element name alone.
        registerCompositeFeature(trackChangesFeature, "w:ins");
        registerCompositeFeature(trackChangesFeature, "w:del");
    }

    /** Adds run property checks (underline, strikethrough, advanced text). */
    private void registerRunPropertyChecks() {
        // Underline value checks come first in their own helper; the remaining run property
        // entries follow here.
        registerUnderlineChecks();

        // Double strikethrough and font scaling are registered for HTML only.
        addChildUnsupported("w:rPr", "w:dstrike", "Double Strikethrough", new int[]{ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:rPr", "w:w", "Font Scaling", new int[]{ProcessReportAPI.TYP_HTML});

        // The w14 OpenType-style run properties are unsupported for all three formats.
        addChildUnsupported("w:rPr", "w14:numSpacing", "Number Spacing", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:rPr", "w14:numForm", "Number Forms", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:rPr", "w14:styleSet", "Stylistic Sets", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:rPr", "w14:cntxtAlts", "Use Contextual Alternates",
                new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Kerning uses the parent list w:document, w:rPr, and covers PDF and HTML but not DOCX.
        addUnsupportedWithParents(Arrays.asList(new String[]{"w:document", "w:rPr"}), "w:kern",
                "Font Kerning", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        // Ligatures use the same parent list as kerning but also list DOCX.
        addUnsupportedWithParents(Arrays.asList(new String[]{"w:document", "w:rPr"}), "w14:ligatures",
                "Font Ligatures", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /** Adds underline-specific checks for Word run properties. */
    private void registerUnderlineChecks() {
        // Underline color passes '*' for attribute 'w:color' rather than a literal value, and
        // applies to HTML only.
        addAttributeUnsupported("w:rPr", "w:u", "w:color", "*", "Underline Color", new int[]{ProcessReportAPI.TYP_HTML});
        // 'double' and 'thick' are listed for HTML only, while the dotted, dashed and wavy values
        // below list both PDF and HTML.
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "double", "Double Underline Type", new int[]{ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "thick", "Thick Underline Type", new int[]{ProcessReportAPI.TYP_HTML});
        // From here on, each underline style value on 'w:val' is its own entry with a label, so
        // supporting a style means removing or changing just its line.
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dotted", "Dotted Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dottedHeavy", "Dotted Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dash", "Dash Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dashedHeavy", "Dashed Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dashLong", "Dash Long Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dashLongHeavy", "Dash Long Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dotDash", "Dot Dash Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dashDotHeavy", "Dash Dot Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dotDotDash", "Dot Dot Dash Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "dashDotDotHeavy", "Dash Dot Dot Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "wave", "Wave Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "wavyHeavy", "Wavy Heavy Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addAttributeUnsupported("w:rPr", "w:u", "w:val", "wavyDouble", "Wavy Double Underline Type", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    }

    /** Adds section and shape-level compatibility checks for Word documents. */
    private void registerSectionAndShapeChecks() {
        // 'w:num' on w:cols under w:sectPr is given '*' as its value and is registered for HTML
        // only.
        addAttributeUnsupported("w:sectPr", "w:cols", "w:num", "*", "Multiple Columns", new int[]{ProcessReportAPI.TYP_HTML});
        // Line numbering covers PDF and HTML, while vertical page alignment below also lists DOCX.
        addChildUnsupported("w:sectPr", "w:lnNumType", "Line Numbers", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
        addChildUnsupported("w:sectPr", "w:vAlign", "Page Vertical Alignment", new int[]{ProcessReportAPI.TYP_DOCX, ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});

        // The value pattern puts '*' on both sides of 'rotation:' and is matched against the
        // 'style' attribute. Each VML shape element under w:pict gets its own entry with the same
        // 'Object Rotation' label, for PDF only.
        addAttributeUnsupported("w:pict", "v:shape", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("w:pict", "v:rect", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        // Oval, rounded rectangle, line, polyline and arc follow the same pattern, differing only
        // in the element name.
        addAttributeUnsupported("w:pict", "v:oval", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("w:pict", "v:roundrect", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("w:pict", "v:line", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("w:pict", "v:polyline", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("w:pict", "v:arc", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        // v:image is included, so images inside w:pict are checked for the same rotation style as
        // drawn shapes.
        addAttributeUnsupported("w:pict", "v:image", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
        addAttributeUnsupported("w:pict", "v:shape", "style", "*rotation:*", "Object Rotation", new int[]{ProcessReportAPI.TYP_PDF});
    }

}
