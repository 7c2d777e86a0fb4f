/*
 * Standalone paragraph formatting values: style name, indent, spacing, alignment, boxed on/off
 * flags, outline and list data, margins, border, background and tabs, plus links to a character
 * element, a paragraph and a property parent.
 */
package net.evsavo.document.model;

import net.evsavo.document.Background;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

public class ParaStyleCache {
    public String styleName;
    public IndentProperty indent;
    public SpacingProperty spacing;
    /**
     * Boxed flags have three states, null, true and false, so test for null before unboxing.
     */
    public Boolean pageBreakBefore;
    public HorzAlignProperty alignment;
    public Boolean widowControl;
    public Boolean keepNext;
    public Boolean keepLines;
    public Boolean suppressAutoHyphens;
    public Boolean contextualSpacing;
    public Boolean bidi;
    public Integer outlineLevel;
    /**
     * tabStop is a single Integer, separate from the TabsProperty held in tabs.
     */
    public Integer tabStop;
    public ListIndexProperty listIndex;
    public Integer leftMargin;
    public Integer rightMargin;
    public BorderProperty border;
    public Background background;
    public ElementChar charElement;
    public TabsProperty tabs;
    public ElementPara paragraph;
    public IPropParent parent;
}
