package net.evsavo.xmlreport.errorhandling.features;

import java.util.Arrays;

/**
 * Feature support rules for PowerPoint templates.
 */
public class PowerPointFeatureSupport extends FeatureRegistry {
  /**
   * Builds the PowerPoint rule set. Parent names are element names, so the same child can be
   * scoped differently by separate rules.
   */
  @Override
  public void registerRules() {
    addUnsupported("dgm:*", "Smart Art", new int[]{10, 2});
    addUnsupported("am3d:*", "3D Models", new int[]{10, 2});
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

  private void addZoomFeatures() {
    addUnsupported("psuz:summaryZm", "Summary Zoom", new int[]{2, 10});
    addUnsupported("psez:sectionZm", "Section Zoom", new int[]{2, 10});
    addUnsupported("pslz:sldZm", "Slide Zoom", new int[]{2, 10});
  }

  private void addTextFeatures() {
    // Text effects
    addUnsupportedAnyParent("a:rPr", "u", "*", "Text Underline", new int[]{2});
    addUnsupportedUnderParent("a:rPr", "a:uFill", "Text Underline Color", new int[]{2});
    // Only the listed strike values are registered, so an explicit noStrike does not match; cap
    // "none" likewise does not match below.
    addUnsupportedAnyParent("a:rPr", "strike", "sngStrike", "Text Strike-Through", new int[]{2});
    addUnsupportedAnyParent("a:rPr", "strike", "dblStrike", "Text Double Strike-Through", new int[]{2});
    addUnsupportedUnderParent("a:rPr", "a:outerShdw", "Text Shadow", new int[]{2});
    // Scoping to p:sld, the PresentationML slide root, limits this to runs inside slides rather
    // than every a:rPr.
    addUnsupportedAttribute("p:sld", "a:rPr", "baseline", "*", "Superscript/Subscript Text", new int[]{2});
    addUnsupportedAnyParent("a:rPr", "cap", "small", "Small Caps", new int[]{2});
    addUnsupportedAnyParent("a:rPr", "cap", "all", "All Caps", new int[]{2});
    addUnsupportedAnyParent("a:rPr", "normalizeH", "1", "Equalize Character Heights", new int[]{2});
    addUnsupportedAnyParent("a:rPr", "spc", "*", "Character Spacing (Condensed/Expanded)", new int[]{2});
    addUnsupportedAnyParent("a:rPr", "kern", "*", "Font Kerning", new int[]{2});
  }

  private void addBulletFeatures() {
    // Flags only bullets the slide itself carries. A bullet inherited from a layout or master has
    // no a:buChar or a:buBlip in the slide part.
    addUnsupportedUnderParent("p:sld", "a:buChar", "Bullets", new int[]{2});
    addUnsupportedUnderParent("p:sld", "a:buBlip", "Bullets", new int[]{2});
    addUnsupported("a:buAutoNum", "Numbering", new int[]{2});
    // Every ST_TextVerticalType value except the default horz is listed, one rule per value, so
    // ordinary horizontal text is never flagged.
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "vert", "Text Direction", new int[]{2});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "vert270", "Text Direction", new int[]{2});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "wordArtVert", "Text Direction", new int[]{2});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "eaVert", "Text Direction", new int[]{2});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "mongolianVert", "Text Direction", new int[]{2});
    addUnsupportedAttribute("p:sld", "a:bodyPr", "vert", "wordArtVertRtl", "Text Direction", new int[]{2});
    // Slide-number and date placeholders are told apart by the type attribute of p:ph.
    addUnsupportedAttribute("p:sld", "p:ph", "type", "sldNum", "Slide Numbers", new int[]{2, 10});
    addUnsupportedAttribute("p:sld", "p:ph", "type", "dt", "Dates", new int[]{2, 10});
  }

  private void addEmbeddedMediaFeatures() {
    addUnsupported("p:video", "Embedded Videos", new int[]{10, 2});
    addUnsupported("a:audioFile", "Embedded Audio Files", new int[]{10, 2});
  }

  private void addLinkAndCommentFeatures() {
    addUnsupported("we:webextensionref", "Web Extensions (i.e. Power BI, Forms, etc.)", new int[]{10, 2});

    addUnsupported("psuz:summaryZm", "Summary Zoom", new int[]{2});
    addUnsupported("psez:sectionZm", "Section Zoom", new int[]{2});
    addUnsupported("pslz:sldZm", "Slide Zoom", new int[]{2});

    // Relationship elements sit in the .rels parts, so this catches any external relationship
    // target, not only hyperlinks.
    addUnsupportedAttribute("Relationships", "Relationship", "TargetMode", "External", "External Document Links", new int[]{2});
    addUnsupportedAnyParent("a:hlinkClick", "action", "*", "Linked Actions", new int[]{2});
    addUnsupported("p188:cm", "Comments", new int[]{2, 10});
  }

  private void addTableFeatures() {
    addTableBorderFeatures();
    addTableEffectFeatures();
  }

  private void addTableBorderFeatures() {
    // Matched only under a:lnB, the bottom-border line of a table cell.
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDash", "Table Border Dash Style", new int[]{2});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDot", "Table Border Dot Style", new int[]{2});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDashDot", "Table Border Dash-Dot Style", new int[]{2});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "sysDashDotDot", "Table Border Dash-Dot-Dot Style", new int[]{2});

    // The plain presets are values distinct from the sys* ones above, so each needs its own rule.
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "dot", "Table Border Spaced Dot Style", new int[]{2});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "dash", "Table Border Spaced Dash Style", new int[]{2});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "lgDash", "Table Border Long Dash Style", new int[]{2});
    addUnsupportedAttribute("a:lnB", "a:prstDash", "val", "dashDot", "Table Border Long Dash-Dot Style", new int[]{2});
  }

  private void addTableEffectFeatures() {
    addUnsupportedUnderParent("a:tbl", "a:bevel", "Table Bevel Effect", new int[]{2});

    // A composite reports outer and inner shadows under one feature name and message.
    CompositeFeature tableShadow = createComposite("Table Shadow", "Table Shadow Effect");
    addCompositeStatus(tableShadow, SupportResult.SupportStatus.UNSUPPORTED, "Table Shadow Effects are not supported", 2);
    addCompositeUnderParent(tableShadow, "a:tbl", "a:outerShdw");
    addCompositeUnderParent(tableShadow, "a:tbl", "a:innerShdw");

    addUnsupportedUnderParent("a:tbl", "a:reflection", "Table Reflection Effect", new int[]{2});
  }

  private void addChartFeatures() {
    addChartOutlineFeatures();
    addChartAreaFeatures();
    addChartSeriesFeatures();
  }

  private void addChartOutlineFeatures() {
    addUnsupportedAttribute("c:chartSpace", "c:roundedCorners", "val", "1", "Chart Rounded Corners", new int[]{2, 3});
    addUnsupportedUnderParent("c:spPr", "a:blipFill", "Chart Picture/Texture Fill", new int[]{2, 3});
    addUnsupportedUnderParent("a:ln", "a:gradFill", "Chart Gradient Outline", new int[]{2, 3});
    addUnsupportedUnderParent("a:ln", "a:alpha", "Chart Outline Transparency", new int[]{2, 3});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "dbl", "Chart Double Compound-Type Outline", new int[]{2, 3});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "thickThin", "Chart Thick-Thin Compound-Type Outline", new int[]{2, 3});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "thinThick", "Chart Thin-Thick Compound-Type Outline", new int[]{2, 3});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cmpd", "tri", "Chart Triple Compound-Type Outline", new int[]{2, 3});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cap", "rnd", "Chart Round Cap Type Outline", new int[]{2, 3});
    addUnsupportedAttribute("c:chartSpace", "a:ln", "cap", "sq", "Chart Square Cap Type Outline", new int[]{2, 3});
    addUnsupportedUnderParent("c:chartSpace", "a:prstDash", "Chart Dash Outlines", new int[]{2, 3});
    // Requiring both parents keeps this to the line-join a:bevel inside a chart outline, apart
    // from the 3D bevel elements that share the name elsewhere.
    addUnsupportedUnderParents(Arrays.asList("c:chartSpace", "a:ln"), "a:bevel", "Chart Join Type: Bevel", new int[]{2, 3});
    addUnsupportedUnderParents(Arrays.asList("c:chartSpace", "a:ln"), "a:miter", "Chart Join Type: Miter", new int[]{2, 3});
  }

  private void addShapeFeatures() {
    addUnsupportedAttribute("p:sp", "a:prstGeom", "prst", "rect", "PowerPoint Shapes", new int[]{10, 2});
    addUnsupportedAttributeUnderParents(Arrays.asList("p:sld", "p:sp"), "a:prstGeom", "prst", "*", "Complex PowerPoint Shapes (Stars, Arrows, etc)", new int[]{10, 2});
    addUnsupportedUnderParent("p:sld", "p:cxnSp", "Lines / Connectors", new int[]{2});
    addUnsupported("p:contentPart", "PowerPoint Custom Geometry/Freeform Drawings", new int[]{10, 2});
    addUnsupportedAttribute("p:sld", "a:xfrm", "rot", "*", "Shape Rotation", new int[]{2});
    addUnsupportedAttribute("p:sp", "a:xfrm", "flipH", "1", "Shape Horizontal Flip", new int[]{2});
    addUnsupportedAttribute("p:sp", "a:xfrm", "flipV", "1", "Shape Vertical Flip", new int[]{2});
    addUnsupportedUnderParent("p:sp", "a:gradFill", "Shape Gradient Fills", new int[]{2});
    addUnsupportedUnderParent("p:sp", "a:pattFill", "Shape Pattern Fill", new int[]{2});
    addUnsupportedAttribute("p:sp", "a:ln", "cmpd", "dbl", "Shape Double Compound Outline", new int[]{2});
    // Shares its feature name with p:contentPart, so both report the same text.
    addUnsupportedUnderParent("p:spPr", "a:custGeom", "PowerPoint Custom Geometry/Freeform Drawings", new int[]{2});
    addUnsupportedUnderParents(Arrays.asList("p:sld", "p:spPr"), "a:effectLst", "Shape Effects", new int[]{2});
    addUnsupported("dgm:relIds", "SmartArt", new int[]{2});
  }

  private void addEmptyFeatures() {
  }

  private void addMathFeatures() {
    // Both are listed because an inline equation is an m:oMath with no m:oMathPara around it.
    addUnsupported("m:oMathPara", "Mathematical Equations", new int[]{10, 2});
    addUnsupported("m:oMath", "Mathematical Equations", new int[]{10, 2});
  }

  private void addChartAreaFeatures() {
    addUnsupportedUnderParent("c:chartSpace", "a:glow", "Chart Area Glow Effect", new int[]{2, 3});
    addUnsupportedUnderParent("c:chartSpace", "a:outerShdw", "Chart Area Shadow Effect", new int[]{2, 3});
    addUnsupportedUnderParent("c:chartSpace", "a:scene3d", "Chart Area 3D Format Effect", new int[]{2, 3});
    // Top and bottom bevels (a:bevelT, a:bevelB) are reported as one feature.
    CompositeFeature chartAreaBevel = createComposite("Chart Area Bevel Effect", "Chart Area Bevel Effect");
    addCompositeStatus(chartAreaBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart Area Bevel Effect is not supported", 2, 3);
    addCompositeUnderParent(chartAreaBevel, "c:chartSpace", "a:bevelT");
    addCompositeUnderParent(chartAreaBevel, "c:chartSpace", "a:bevelB");
  }

  private void addChartSeriesFeatures() {
    addUnsupportedUnderParent("c:ser", "a:scene3d", "Chart Series 3D Format Effect", new int[]{2, 3});
    addUnsupportedUnderParent("c:ser", "a:lightRig", "Chart Series 3D Lighting Effect", new int[]{2, 3});
    CompositeFeature seriesBevel = createComposite("Chart Series Bevel Effect", "Chart Series Bevel Effect");
    addCompositeStatus(seriesBevel, SupportResult.SupportStatus.UNSUPPORTED, "Chart Series Bevel Effect is not supported", 2, 3);
    addCompositeUnderParent(seriesBevel, "c:ser", "a:bevelT");
    addCompositeUnderParent(seriesBevel, "c:ser", "a:bevelB");
  }

  private void addTransitionFeatures() {
    // Each status carries its own number, so one p:transition can give a partial result with extra
    // info and an unsupported one.
    CompositeFeature transitions = createComposite("Slide Transitions", "Slide Transition Effects");
    addCompositeStatus(transitions, SupportResult.SupportStatus.PARTIALLY_SUPPORTED, "Some Slide Transition Effects are not supported", 10);
    addCompositeStatus(transitions, SupportResult.SupportStatus.UNSUPPORTED, "Slide Transition Effects are not supported", 2);
    addCompositeUnderParent(transitions, "p:sld", "p:transition");
  }

  private void addParagraphSpacingFeatures() {
    addUnsupportedUnderParents(Arrays.asList("p:sld", "a:pPr"), "a:spcBef", "Paragraph Line Spacing Before", new int[]{2});
    addUnsupportedUnderParents(Arrays.asList("p:sld", "a:pPr"), "a:spcAft", "Paragraph Line Spacing After", new int[]{2});
  }

  private void addAnimationFeatures() {
    CompositeFeature animations = createComposite("Slide Animations", "Slide Animation Effects");
    addCompositeStatus(animations, SupportResult.SupportStatus.PARTIALLY_SUPPORTED, "Some Slide Animation Effects are not supported", 10);
    addCompositeStatus(animations, SupportResult.SupportStatus.UNSUPPORTED, "Slide Animation Effects are not supported", 2);
    // p:timing is where a slide keeps its animation timeline, so any animation on a slide matches
    // here.
    addCompositeUnderParent(animations, "p:sld", "p:timing");
  }
}
