/*
 * Text and section formatting record extending BaseElementProps. It holds paragraph indents and
 * spacing, character formatting through IntProperty, BoolProperty and StringProperty wrappers,
 * direction, border, background, visibility and outline level. It also holds tab settings, page
 * headers, a slide, a header, columns and footnote properties. Plain Integer fields and property
 * wrappers sit side by side, so a reader must know which form each value uses. ExtendedTextProps
 * builds on this class.
 */
package net.evsavo.document.model;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TextDirection;

public class TextProps extends BaseElementProps {
  public Integer leftIndent;
  public Integer rightIndent;
  public Integer firstLine;
  public Integer hanging;
  public Integer spacingBefore;
  public Integer spacingAfter;
  public IntProperty lineSpacing;
  public IntProperty lineHeight;
  public BoolProperty bold;
  public IntProperty fontSize;
  public IntProperty charSpacing;
  public IntProperty position;
  public IntProperty scale;
  public BoolProperty italic;
  public BoolProperty underline;
  public BoolProperty strike;
  public BoolProperty caps;
  public StringProperty fontName;
  public StringProperty styleName;
  public BoolProperty hidden;
  public StringProperty language;
  public TextDirection textDirection;
  public BorderProperty border;
  public Background background;
  public BoolProperty visible;
  public Integer outlineLevel;
  /**
   * pageHeaders is an array that starts null, and this class does not fix its length.
   */
  public PageHeader[] pageHeaders;
  public Integer tabStopIndex;
  public Integer tabLeader;
  public Integer tabCount;
  public net.evsavo.format.pptx.Slide slide;
  public DocHeader header;
  public net.evsavo.document.element.word.Columns columns;
  public net.evsavo.document.element.word.FootnoteProperty footnoteProps;
  public Boolean enabled;
  public Double scaleFactor;
}
