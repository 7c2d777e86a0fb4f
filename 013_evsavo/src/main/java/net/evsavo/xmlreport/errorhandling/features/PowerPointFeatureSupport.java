/*
 * Declares which PowerPoint template elements and attribute values are unsupported for each output
 * type, by registering rules on the inherited FeatureRegistry. registerRules is the entry point:
 * it adds two rules directly and then calls private helpers, each covering one area such as text,
 * bullets, media, links, tables, charts, transitions, animations, shapes, math, zoom and paragraph
 * spacing. Each rule pairs an element name with a display name and the ProcessReportAPI output
 * types it applies to. Some rules also name one or more parent elements, or an attribute and its
 * value. Composite features group several elements under one name and attach a status and message
 * per output type, which is how PARTIALLY_SUPPORTED is expressed.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

import net.evsavo.xmlreport.ProcessReportAPI;

/**
 * Feature support rules for PowerPoint templates.
 */
public class PowerPointFeatureSupport extends FeatureRegistry {
  /**
   * Builds the full PowerPoint rule set by calling the grouped helpers in turn. The SmartArt and
   * 3D model rules are added here directly, for both PPTX and PDF output, using a "*" after the
   * dgm and am3d prefixes rather than a single element name.
   */
  @Override
  public void registerRules() {
    addUnsupported("dgm:*", "Smart Art", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    addUnsupported("am3d:*", "3D Models", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    addTextFeatures();
    addBulletFeatures();
    addEmbeddedMediaFeatures();
    addLinkAndCommentFeatures();
    addTableFeatures();
    addChartFeatures();
    addTransitionFeatures();
    addAnimationFeatures();
    addShapeFeatures();
    addEmptyFeatures();
    addMathFeatures();
    addZoomFeatures();
    addParagraphSpacingFeatures();
  }

  /**
   * Summary, section and slide zoom elements are flagged for PDF and PPTX output alike, each under
   * its own display name.
   */
  private void addZoomFeatures() {
    addUnsupported("psuz:summaryZm", "Summary Zoom", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
    addUnsupported("psez:sectionZm", "Section Zoom", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
    addUnsupported("pslz:sldZm", "Slide Zoom", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
  }

  /**
   * Every rule here targets the run properties element a:rPr and PDF output only. Where "*" is
   * passed as the value (u, spc, kern), it takes the place of one specific attribute value.
   */
  private void addTextFeatures() {
    // Text effects
    addUnsupportedAnyParent("a:rPr", "u", "*", "Text Underline", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedUnderParent("a:rPr", "a:uFill", "Text Underline Color", new int[]{ProcessReportAPI.TYP_PDF});
    // Strike-through is split into two rules on the same attribute so that sngStrike and dblStrike
    // are reported under separate names.
    addUnsupportedAnyParent("a:rPr", "strike", "sngStrike", "Text Strike-Through", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAnyParent("a:rPr", "strike", "dblStrike", "Text Double Strike-Through", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedUnderParent("a:rPr", "a:outerShdw", "Text Shadow", new int[]{ProcessReportAPI.TYP_PDF});
    // Unlike its neighbours, the baseline rule goes through addUnsupportedAttribute with p:sld as
    // the parent rather than through addUnsupportedAnyParent.
    addUnsupportedAttribute("p:sld", "a:rPr", "baseline", "*", "Superscript/Subscript Text", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAnyParent("a:rPr", "cap", "small", "Small Caps", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAnyParent("a:rPr", "cap", "all", "All Caps", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAnyParent("a:rPr", "normalizeH", "1", "Equalize Character Heights", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAnyParent("a:rPr", "spc", "*", "Character Spacing (Condensed/Expanded)", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAnyParent("a:rPr", "kern", "*", "Font Kerning", new int[]{ProcessReportAPI.TYP_PDF});
  }

  /**
   * Bullet characters and bullet pictures share the display name "Bullets". Auto numbering is
   * registered without a parent.
   */
  private void addBulletFeatures() {
    addUnsupportedUnderParent("p:sld", "a:buChar", "Bullets", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedUnderParent("p:sld", "a:buBlip", "Bullets", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupported("a:buAutoNum", "Numbering", new int[]{ProcessReportAPI.TYP_PDF});
    // Each of the six vert values on a:bodyPr is its own rule, and all report the same "Text
    // Direction" name, so a new direction value needs its own line here.
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "vert", "Text Direction", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "vert270", "Text Direction", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "wordArtVert", "Text Direction", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "eaVert", "Text Direction", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "mongolianVert", "Text Direction", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "wordArtVertRtl", "Text Direction", new int[]{ProcessReportAPI.TYP_PDF});
    // Slide number and date placeholders are recognised by the type attribute of p:ph and, unlike
    // the other rules in this helper, are flagged for PPTX as well as PDF.
    addUnsupportedAttribute("p:sld", "p:ph", "type", "sldNum", "Slide Numbers", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
    addUnsupportedAttribute("p:sld", "p:ph", "type", "dt", "Dates", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
  }

  /**
   * Embedded video and audio elements are flagged for both PPTX and PDF.
   */
  private void addEmbeddedMediaFeatures() {
    addUnsupported("p:video", "Embedded Videos", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    addUnsupported("a:audioFile", "Embedded Audio Files", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
  }

  private void addLinkAndCommentFeatures() {
    // Web extension references are flagged for both output types, while the zoom rules that follow
    // list PDF only.
    addUnsupported("we:webextensionref", "Web Extensions (i.e. Power BI, Forms, etc.)", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});

    addUnsupported("psuz:summaryZm", "Summary Zoom", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupported("psez:sectionZm", "Section Zoom", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupported("pslz:sldZm", "Slide Zoom", new int[]{ProcessReportAPI.TYP_PDF});

    // External links are found through the TargetMode attribute of a Relationship element inside
    // Relationships, rather than through slide markup.
    addUnsupportedAttribute("Relationships", "Relationship", "TargetMode", "External", "External Document Links", new int[]{ProcessReportAPI.TYP_PDF});
    // Any action attribute value on a:hlinkClick counts as a linked action. Comments are flagged
    // for both PDF and PPTX.
    addUnsupportedAnyParent("a:hlinkClick", "action", "*", "Linked Actions", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupported("p188:cm", "Comments", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_PPTX});
  }

  /**
   * Splits table rules into border dash styles and table effects.
   */
  private void addTableFeatures() {
    addTableBorderFeatures();
    addTableEffectFeatures();
  }

  /**
   * Each dash preset value of a:prstDash under a:lnB gets its own rule and name, all for PDF only.
   * A value that is not listed here registers no rule in this helper.
   */
  private void addTableBorderFeatures() {
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDash", "Table Border Dash Style", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDot", "Table Border Dot Style", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDashDot", "Table Border Dash-Dot Style", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDashDotDot", "Table Border Dash-Dot-Dot Style", new int[]{ProcessReportAPI.TYP_PDF});

    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "dot", "Table Border Spaced Dot Style", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "dash", "Table Border Spaced Dash Style", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "lgDash", "Table Border Long Dash Style", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "dashDot", "Table Border Long Dash-Dot Style", new int[]{ProcessReportAPI.TYP_PDF});
  }

  /**
   * Bevel and reflection are plain single-element rules, while shadow is built as a composite.
   */
  private void addTableEffectFeatures() {
    addUnsupportedUnderParent("a:tbl", "a:bevel", "Table Bevel Effect", new int[]{ProcessReportAPI.TYP_PDF});

    // The composite groups outer and inner shadow under one "Table Shadow" feature, so both
    // elements report the same name and message. Its UNSUPPORTED status is attached for PDF only.
    CompositeFeature tableShadow = createComposite("Table Shadow", "Table Shadow Effect");
    addCompositeStatus(tableShadow, SupportResult.SupportStatus.UNSUPPORTED, "Table Shadow Effects are not supported", ProcessReportAPI.TYP_PDF);
    addCompositeUnderParent(tableShadow, "a:tbl", "a:outerShdw");
    addCompositeUnderParent(tableShadow, "a:tbl", "a:innerShdw");

    addUnsupportedUnderParent("a:tbl", "a:reflection", "Table Reflection Effect", new int[]{ProcessReportAPI.TYP_PDF});
  }

  /**
   * Chart rules are grouped into outline, chart area and series. Unlike the slide rules, they
   * target PDF and HTML rather than PPTX.
   */
  private void addChartFeatures() {
    addChartOutlineFeatures();
    addChartAreaFeatures();
    addChartSeriesFeatures();
  }

  private void addChartOutlineFeatures() {
    // Rounded corners are flagged only when the val attribute of c:roundedCorners is "1".
    addUnsupportedAttribute("c:chartSpace", "c:roundedCorners", "val", "1", "Chart Rounded Corners", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParent("c:spPr", "a:blipFill", "Chart Picture/Texture Fill", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParent("a:ln", "a:gradFill", "Chart Gradient Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParent("a:ln", "a:alpha", "Chart Outline Transparency", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    // The four compound line types (dbl, thickThin, thinThick, tri) and the two cap types (rnd,
    // sq) each need a separate rule because each one matches a single attribute value.
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "dbl", "Chart Double Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "thickThin", "Chart Thick-Thin Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "thinThick", "Chart Thin-Thick Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "tri", "Chart Triple Compound-Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cap", "rnd", "Chart Round Cap Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cap", "sq", "Chart Square Cap Type Outline", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParent("c:chartSpace", "a:prstDash", "Chart Dash Outlines", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    // These join-type rules give two parent names, c:chartSpace and a:ln, where the single-parent
    // rules above give one.
    addUnsupportedUnderParents(Arrays.asList("c:chartSpace", "a:ln"), "a:bevel", "Chart Join Type: Bevel", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParents(Arrays.asList("c:chartSpace", "a:ln"), "a:miter", "Chart Join Type: Miter", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
  }

  /**
   * A rect preset geometry under p:sp is flagged for PPTX and PDF. The next rule passes "*" for
   * the prst value with p:sld and p:sp as parents, covering other preset shapes.
   */
  private void addShapeFeatures() {
    addUnsupportedAttribute("p:sp", "a:prstGeom", "prst", "rect", "PowerPoint Shapes", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    addUnsupportedAttributeUnderParents(Arrays.asList("p:sld", "p:sp"), "a:prstGeom", "prst", "*", "Complex PowerPoint Shapes (Stars, Arrows, etc)", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    // Connectors, rotation, flips, gradient and pattern fills and double outlines are flagged for
    // PDF only.
    addUnsupportedUnderParent("p:sld", "p:cxnSp", "Lines / Connectors", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupported("p:contentPart", "PowerPoint Custom Geometry/Freeform Drawings", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sld", "a:xfrm", "rot", "*", "Shape Rotation", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sp", "a:xfrm", "flipH", "1", "Shape Horizontal Flip", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sp", "a:xfrm", "flipV", "1", "Shape Vertical Flip", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedUnderParent("p:sp", "a:gradFill", "Shape Gradient Fills", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedUnderParent("p:sp", "a:pattFill", "Shape Pattern Fill", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedAttribute("p:sp", "a:ln", "cmpd", "dbl", "Shape Double Compound Outline", new int[]{ProcessReportAPI.TYP_PDF});
    // Custom geometry under p:spPr is flagged for PDF, while p:contentPart with the same display
    // name also covers PPTX.
    addUnsupportedUnderParent("p:spPr", "a:custGeom", "PowerPoint Custom Geometry/Freeform Drawings", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedUnderParents(Arrays.asList("p:sld", "p:spPr"), "a:effectLst", "Shape Effects", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupported("dgm:relIds", "SmartArt", new int[]{ProcessReportAPI.TYP_PDF});
  }

  private void addEmptyFeatures() {
  }

  /**
   * Both the paragraph-level and inline math elements report as "Mathematical Equations" for PPTX
   * and PDF.
   */
  private void addMathFeatures() {
    addUnsupported("m:oMathPara", "Mathematical Equations", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
    addUnsupported("m:oMath", "Mathematical Equations", new int[]{ProcessReportAPI.TYP_PPTX, ProcessReportAPI.TYP_PDF});
  }

  /**
   * Glow, shadow and 3D scene effects on the chart area are separate rules. The bevel composite
   * joins a:bevelT and a:bevelB so that either one reports a single "Chart Area Bevel Effect",
   * with PDF and HTML passed as varargs.
   */
  private void addChartAreaFeatures() {
    addUnsupportedUnderParent("c:chartSpace", "a:glow", "Chart Area Glow Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParent("c:chartSpace", "a:outerShdw", "Chart Area Shadow Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParent("c:chartSpace", "a:scene3d", "Chart Area 3D Format Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    CompositeFeature chartAreaBevel = createComposite("Chart Area Bevel Effect", "Chart Area Bevel Effect");
    addCompositeStatus(chartAreaBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart Area Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    addCompositeUnderParent(chartAreaBevel, "c:chartSpace", "a:bevelT");
    addCompositeUnderParent(chartAreaBevel, "c:chartSpace", "a:bevelB");
  }

  /**
   * Mirrors the chart area rules but is scoped to the c:ser parent, again using a composite so
   * that top and bottom bevels share one name.
   */
  private void addChartSeriesFeatures() {
    addUnsupportedUnderParent("c:ser", "a:scene3d", "Chart Series 3D Format Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    addUnsupportedUnderParent("c:ser", "a:lightRig", "Chart Series 3D Lighting Effect", new int[]{ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML});
    CompositeFeature seriesBevel = createComposite("Chart Series Bevel Effect", "Chart Series Bevel Effect");
    addCompositeStatus(seriesBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart Series Bevel Effect is not supported", ProcessReportAPI.TYP_PDF, ProcessReportAPI.TYP_HTML);
    addCompositeUnderParent(seriesBevel, "c:ser", "a:bevelT");
    addCompositeUnderParent(seriesBevel, "c:ser", "a:bevelB");
  }

  /**
   * The composite carries two statuses for one element: PARTIALLY_SUPPORTED with its own message
   * for PPTX, and UNSUPPORTED for PDF. The p:transition element under p:sld is the only element
   * attached to it.
   */
  private void addTransitionFeatures() {
    CompositeFeature transitions = createComposite("Slide Transitions", "Slide Transition Effects");
    addCompositeStatus(transitions, SupportResult.SupportStatus.PARTIALLY_SUPPORTED, "Some Slide Transition Effects are not supported", ProcessReportAPI.TYP_PPTX);
    addCompositeStatus(transitions, SupportResult.SupportStatus.UNSUPPORTED, "Slide Transition Effects are not supported", ProcessReportAPI.TYP_PDF);
    addCompositeUnderParent(transitions, "p:sld", "p:transition");
  }

  /**
   * Spacing before and after a paragraph is matched under the two parents p:sld and a:pPr, for PDF
   * only.
   */
  private void addParagraphSpacingFeatures() {
    addUnsupportedUnderParents(Arrays.asList("p:sld", "a:pPr"), "a:spcBef", "Paragraph Line Spacing Before", new int[]{ProcessReportAPI.TYP_PDF});
    addUnsupportedUnderParents(Arrays.asList("p:sld", "a:pPr"), "a:spcAft", "Paragraph Line Spacing After", new int[]{ProcessReportAPI.TYP_PDF});
  }

  /**
   * Follows the same two-status composite pattern as transitions, keyed on the p:timing element
   * under p:sld.
   */
  private void addAnimationFeatures() {
    CompositeFeature animations = createComposite("Slide Animations", "Slide Animation Effects");
    addCompositeStatus(animations, SupportResult.SupportStatus.PARTIALLY_SUPPORTED, "Some Slide Animation Effects are not supported", ProcessReportAPI.TYP_PPTX);
    addCompositeStatus(animations, SupportResult.SupportStatus.UNSUPPORTED, "Slide Animation Effects are not supported", ProcessReportAPI.TYP_PDF);
    addCompositeUnderParent(animations, "p:sld", "p:timing");
  }
}
