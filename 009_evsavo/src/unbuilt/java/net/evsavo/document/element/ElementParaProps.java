package net.evsavo.document.element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IPropParent;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.model.ParaStyleCache;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Paragraph formatting that can be set locally or taken from a parent in the property chain. Each
 * field holds only the value set here, with null meaning unset. Each cached field holds the
 * resolved value. A null cache means not yet resolved, so every setter clears the cache for its
 * own field.
 */
public class ElementParaProps implements Serializable, IBorderProps, IPropParent
{
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;

    public static final int STOP_0 = 0;
    public static final int STOP_1 = 1;
    public static final int STOP_2 = 2;
    public static final int STOP_3 = 3;
    public static final int STOP_4 = 4;

    public static final int DEFAULT_KIND = KIND_0;

    private String styleName;
    private IndentProperty indent;
    private SpacingProperty spacing;
    private Boolean suppressLineNumbers;
    private HorzAlignProperty horzAlign;
    private Boolean keepWithPrevious;
    private Boolean widowControl;
    private Boolean keepTogether;
    private Boolean keepWithNext;
    private Boolean pageBreakBefore;
    private Boolean contextualSpacing;
    private Integer firstLineIndent;
    private Integer hangingIndent;
    private ListIndexProperty listIndex;
    private Integer outlineLevel;
    private Integer tabStopIndex;
    private BorderProperty border;
    private Background background;
    private ElementChar charProps;
    private TabsProperty tabs;
    private ElementPara paragraph;
    private IPropParent parent;
    private IndentProperty cachedIndent;                //cached calculated value
    private SpacingProperty cachedSpacing;              //cached calculated value
    private HorzAlignProperty cachedHorzAlign;          //cached calculated value
    private CacheListIndexProperty cachedListIndex;     //cached calculated value
    private BorderProperty cachedBorder;				//cached calculated value
    private Background cachedBackground;				//cached calculated value
    private TabsProperty cachedTabs;                    //cached calculated value
    private Boolean cachedSuppressLineNumbers;			//cached calculated value
    private Boolean cachedKeepWithPrevious;				//cached calculated value
    private Boolean cachedWidowControl;					//cached calculated value
    private Boolean cachedKeepTogether;					//cached calculated value
    private Boolean cachedKeepWithNext;					//cached calculated value
    private Boolean cachedPageBreakBefore;				//cached calculated value
    private Boolean cachedContextualSpacing;			//cached calculated value
    private Integer cachedFirstLineIndent;				//cached calculated value
    private Integer cachedHangingIndent;				//cached calculated value
    private Integer cachedOutlineLevel;			        //cached calculated value
    private Integer cachedTabStopIndex;			        //cached calculated value
    /**
     * These processors are shared by all instances. ProcessIndent, ProcessSpacing and ProcessTabs
     * have no fields, so sharing them carries no per-paragraph state.
     */
    private static ProcessIndent indentProcessor = new ProcessIndent();
    private static ProcessSpacing spacingProcessor = new ProcessSpacing();
    private static BorderProperty.ProcessBorder borderProcessor = new BorderProperty.ProcessBorder(true, true, true, true);
    private static ProcessTabs tabsProcessor = new ProcessTabs();

    /**
     * Creates empty paragraph properties.
     *
     * @param para our paragraph.
     */
    public ElementParaProps(ElementPara para) {
        // A paragraph-owned instance has no parent. getHeader, getTable, getRow and getCell look
        // at the paragraph first.
        this.paragraph = para;
        resetValues();
    }

    /**
     * Copy constructor
     *
     * @param props what to copy
     */
    public ElementParaProps(ElementPara para, ElementParaProps props) {
        this.paragraph = para;
        // copyFrom fills every field and also creates charProps, so resetValues is not needed
        // here.
        copyFrom(props);
    }

    public ElementParaProps(IPropParent parent)
    {
        // Used when there is no paragraph. Header and table lookups go through this parent
        // instead.
        this.parent = parent;
        resetValues();
    }

    public ElementParaProps(IPropParent parent, ElementParaProps props)
    {
        this.parent = parent;
        copyFrom(props);
    }

    private void resetValues() {
        this.styleName = null;
        this.indent = null;
        this.spacing = null;

        keepWithPrevious = null;
        suppressLineNumbers = null;
        contextualSpacing = null;
        hangingIndent = null;
        firstLineIndent = null;
        listIndex = null;
        tabStopIndex = null;
        outlineLevel = null;

        horzAlign = null;
        keepTogether = null;
        widowControl = null;
        keepWithNext = null;
        pageBreakBefore = null;

        background = null;
        border = null;

        // charProps is never null after any constructor, because reset and mergeFrom call into it
        // without a check.
        charProps = new ElementChar(this);    //clear the text properties and make sure not blank
        tabs = null;
    }

    /**
     * Copies all properties from the given paragraph properties.
     *
     * @param props the paragraph to copy the properties from
     */
    public void copyFrom(ElementParaProps props) {
        // Tabs are rebuilt with this instance as their owner. The other property objects below are
        // shared by reference with the source.
        if (props.tabs != null)
            tabs = new TabsProperty(this, props.tabs);
        else
            tabs = null;

        styleName = props.styleName;
        indent = props.indent;
        spacing = props.spacing;

        horzAlign = props.horzAlign;
        hangingIndent = props.hangingIndent;
        spacing = props.spacing;
        firstLineIndent = props.firstLineIndent;
        listIndex = props.listIndex;
        tabStopIndex = props.tabStopIndex;
        outlineLevel = props.outlineLevel;

        suppressLineNumbers = props.suppressLineNumbers;
        keepWithPrevious = props.keepWithPrevious;
        widowControl = props.widowControl;
        keepTogether = props.keepTogether;
        keepWithNext = props.keepWithNext;
        pageBreakBefore = props.pageBreakBefore;
        contextualSpacing = props.contextualSpacing;

        border = props.border;
        background = props.background;

        charProps = new ElementChar(this, props.charProps);
        // The copied fields may resolve differently from any value cached before the copy.
        clearCaches(); // clear cache
    }

    public void copyTabs(ElementParaProps props) {
        // Only the tabs cache is cleared, because no other field changes.
        tabs = new TabsProperty(this, props.tabs);
        cachedTabs = null;
    }

    /**
     * Sets this named elements properties to undefined.
     */
    public void reset() {
        // Unlike resetValues, this keeps the same charProps instance and only resets its layout.
        // Other holders of that object see the change.
        styleName = null;
        indent = null;
        spacing = null;

        keepWithPrevious = null;
        contextualSpacing = null;
        keepWithNext = null;
        keepTogether = null;
        widowControl = null;
        pageBreakBefore = null;
        suppressLineNumbers = null;
        hangingIndent = null;
        firstLineIndent = null;
        listIndex = null;
        tabStopIndex = null;
        outlineLevel = null;

        horzAlign = null;

        border = null;
        background = null;

        tabs = null;

        charProps.resetLayout();
        clearCaches();
    }

    /**
     * Takes over the resolved values of the given properties where they differ from the resolved values of these.
     *
     * @param props what to copy
     */
    public void mergeFrom(ElementParaProps props) {
        // Scalar flags are taken over only when unset here and the resolved values differ. An
        // explicit local value always wins.
        if (this.horzAlign == null && !getHorzAlign().equals(props.getHorzAlign()))
            horzAlign = props.getHorzAlign();
        if (this.suppressLineNumbers == null && isSuppressLineNumbersValue() != props.isSuppressLineNumbersValue())
            suppressLineNumbers = props.isSuppressLineNumbersValue();
        if (this.keepTogether == null && isKeepTogetherValue() != props.isKeepTogetherValue())
            keepTogether = props.isKeepTogetherValue();
        if (this.keepWithNext == null && isKeepWithNextValue() != props.isKeepWithNextValue())
            keepWithNext = props.isKeepWithNextValue();
        if (this.contextualSpacing == null && isContextualSpacingValue() != props.isContextualSpacingValue())
            contextualSpacing = props.isContextualSpacingValue();
        if (this.pageBreakBefore == null && isPageBreakBeforeValue() != props.isPageBreakBeforeValue())
            pageBreakBefore = props.isPageBreakBeforeValue();
        // Indent, border, background and spacing are replaced whenever the resolved values differ,
        // even if a local value is set.
        if (!getIndent().equals(props.getIndent()))
            indent = props.getIndent();
        if (!getBorderValue().equals(props.getBorderValue()))
            border = props.getBorderValue();
        if (!getBackgroundValue().equals(props.getBackgroundValue()))
            background = props.getBackgroundValue();
        if (!getSpacing().equals(props.getSpacing()))
            spacing = props.getSpacing();

        // The comparison below fills cachedTabs with the resolved value from before the merge. The
        // getTabsValue call after the assignment then returns that old value rather than
        // sourceTabs. Clearing the cache between the two calls would make localTabs equal the
        // source, and no cleared tabs would be added.
        TabsProperty sourceTabs = props.getTabsValue();
        if (!getTabsValue().equals(sourceTabs)) {
            tabs = sourceTabs;
            TabsProperty localTabs = getTabsValue();
            List<TabAttributes> newTabs = new ArrayList<TabAttributes>(tabs.getTabs());
            // local tabs missing from the source are added as cleared tabs
            for (TabAttributes localTab : localTabs.getTabs()) {
                // Tabs already cleared here are skipped, and so are positions the source defines
                // itself. For example, a local tab at 720 that is missing from the source becomes
                // a cleared tab at 720.
                if (localTab.getAlignment() != 'x' && sourceTabs.findTabAt(localTab.getPosition()) == null)
                    newTabs.add(new TabAttributes(localTab.getPosition(), 'x', ' '));
            }
            tabs = new TabsProperty(this, newTabs);
        }

        if (this.firstLineIndent == null && getFirstLineIndentValue() != props.getFirstLineIndentValue())
            firstLineIndent = props.getFirstLineIndentValue();
        if (this.hangingIndent == null && getHangingIndentValue() != props.getHangingIndentValue())
            hangingIndent = props.getHangingIndentValue();
        if (this.widowControl == null && isWidowControlValue() != props.isWidowControlValue())
            widowControl = props.isWidowControlValue();

        // Character properties use their own diff rule. They are not covered by the comparisons
        // above.
        charProps.setDiffAsExplicit(props.charProps);

        // Fields assigned above leave stale entries in the caches the comparisons filled. These
        // must be dropped last.
        clearCaches();
    }

    /**
     * Gets the name of the style, or the name of the header's default paragraph style if none is set.
     */
    @Override
    public String getName2() {
        // An empty name counts as unset, the same as null. The fallback needs a header and uses
        // the header's default style 1.
        if (styleName != null && styleName.length() > 0) {
            return styleName;
        }
        else {
            return getHeader().getDefaultStyle(1).getName();
        }
    }

    /**
     * Gets the name of the style. This may be null.
     */
    public String getStyleName() {
        return styleName;
    }

    /**
     * Sets name of the style.
     */
    public void setStyleName(String name) {
        styleName = name;
        // The style can affect every resolved value, so all caches are cleared, not just one.
        clearCaches();
    }

    @Override
    public boolean isInline() {
        // Paragraphs that resolve an active list index count as inline.
        return hasListIndex();
    }

    /**
     * Gets the indent, some parts of which may be taken from the style if not overridden in this paragraph properties.
     *
     * @return IndentProperties.
     */
    public IndentProperty getIndent() {
        // Caches are cleared only by this instance's setters and clearCaches. A change further up
        // the chain is not seen until clearCaches runs.
        if (cachedIndent != null)
            return cachedIndent;

        // Indent parts are combined along the chain by ProcessIndent, starting from
        // IndentProperty.EMPTY.
        cachedIndent = (IndentProperty) resolvePropertyWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).indent;
            }
        }, IndentProperty.EMPTY, indentProcessor, false);
        return cachedIndent;
    }

    public void setIndentValues(Integer left, Integer right, Integer firstLine, Integer hanging) {
        // The first call creates the local indent. Later calls merge into it. Either way only the
        // local value and its cache change.
        if (indent == null)
            indent = new IndentProperty(left, right, firstLine, hanging);
        else
            indent = indent.merge(left, right, firstLine, hanging);
        cachedIndent = null;
    }

    public IndentProperty getIndentProperty() {
        return indent;
    }

    public void setIndentProperty(IndentProperty indent) {
        this.indent = indent;
        cachedIndent = null;
    }

    public SpacingProperty getSpacingProperty() {
        return spacing;
    }

    public void setSpacingProperty(SpacingProperty spacing) {
        this.spacing = spacing;
        cachedSpacing = null;
    }

    public Boolean getSuppressLineNumbers() {
        return suppressLineNumbers;
    }

    public void setSuppressLineNumbers(Boolean suppressLineNumbers) {
        this.suppressLineNumbers = suppressLineNumbers;
        cachedSuppressLineNumbers = null;
    }

    public HorzAlignProperty getHorzAlignProperty() {
        return horzAlign;
    }

    public void setHorzAlignProperty(HorzAlignProperty horzAlign) {
        this.horzAlign = horzAlign;
        cachedHorzAlign = null;
    }

    public Boolean getKeepWithPrevious() {
        return keepWithPrevious;
    }

    public void setKeepWithPrevious(Boolean keepWithPrevious) {
        this.keepWithPrevious = keepWithPrevious;
        cachedKeepWithPrevious = null;
    }

    public Boolean getWidowControl() {
        return widowControl;
    }

    public void setWidowControl(Boolean widowControl) {
        this.widowControl = widowControl;
        cachedWidowControl = null;
    }

    public Boolean getKeepTogether() {
        return keepTogether;
    }

    public void setKeepTogether(Boolean keepTogether) {
        this.keepTogether = keepTogether;
        cachedKeepTogether = null;
    }

    public Boolean getKeepWithNext() {
        return keepWithNext;
    }

    public void setKeepWithNext(Boolean keepWithNext) {
        this.keepWithNext = keepWithNext;
        cachedKeepWithNext = null;
    }

    public Boolean getPageBreakBefore() {
        return pageBreakBefore;
    }

    public void setPageBreakBefore(Boolean pageBreakBefore) {
        this.pageBreakBefore = pageBreakBefore;
        cachedPageBreakBefore = null;
    }

    public Boolean getContextualSpacing() {
        return contextualSpacing;
    }

    public void setContextualSpacing(Boolean contextualSpacing) {
        this.contextualSpacing = contextualSpacing;
        cachedContextualSpacing = null;
    }

    public Integer getFirstLineIndent() {
        return firstLineIndent;
    }

    public void setFirstLineIndent(Integer firstLineIndent) {
        this.firstLineIndent = firstLineIndent;
        cachedFirstLineIndent = null;
    }

    public Integer getHangingIndent() {
        return hangingIndent;
    }

    public void setHangingIndent(Integer hangingIndent) {
        this.hangingIndent = hangingIndent;
        cachedHangingIndent = null;
    }

    public ListIndexProperty getListIndex() {
        return listIndex;
    }

    public void setListIndex(ListIndexProperty listIndex) {
        this.listIndex = listIndex;
        cachedListIndex = null;
    }

    public Integer getOutlineLevel() {
        return outlineLevel;
    }

    public void setOutlineLevel(Integer outlineLevel) {
        this.outlineLevel = outlineLevel;
        cachedOutlineLevel = null;
    }

    public Integer getTabStopIndex() {
        return tabStopIndex;
    }

    public void setTabStopIndex(Integer tabStopIndex) {
        this.tabStopIndex = tabStopIndex;
        cachedTabStopIndex = null;
    }

    public BorderProperty getBorder() {
        return border;
    }

    public void setBorder(BorderProperty border) {
        this.border = border;
        cachedBorder = null;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
        cachedBackground = null;
    }

    public TabsProperty getTabs() {
        return tabs;
    }

    public void setTabs(TabsProperty tabs) {
        this.tabs = tabs;
        cachedTabs = null;
    }

    /**
     * Gets the spacing, some parts of which may be taken from the style if not overridden in this paragraph properties.
     *
     * @return SpacingProperty.
     */
    public SpacingProperty getSpacing() {
        if (cachedSpacing != null)
            return cachedSpacing;

        // Spacing parts are combined along the chain by ProcessSpacing, starting from
        // SpacingProperty.DEFAULT.
        cachedSpacing = (SpacingProperty) resolvePropertyWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).spacing;
            }
        }, SpacingProperty.DEFAULT, spacingProcessor, false);
        return cachedSpacing;
    }

    public void setSpacingValues(Integer before, Integer line, Integer lineRule, Integer after) {
        // Same rule as setIndentValues: create on first use, then override the existing local
        // spacing.
        if (spacing == null)
            this.spacing = new SpacingProperty(before, line, lineRule, after);
        else
            this.spacing = spacing.override(before, line, lineRule, after);
        cachedSpacing = null;
    }

    /**
     * Gets suppressLineNumbers property.
     *
     * @return true if line numbers should not been shown for this paragraph.
     */
    public boolean isSuppressLineNumbersValue() {
        // The resolved Boolean is never null because the preset is false. So a null cache always
        // means not yet resolved.
        if (cachedSuppressLineNumbers != null)
            return cachedSuppressLineNumbers;

        cachedSuppressLineNumbers = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).suppressLineNumbers;
            }
        }, false);
        return cachedSuppressLineNumbers;
    }

    /**
     * Gets the contextual spacing property.
     *
     * @return true if contextual spacing is to be used when computing spacing.
     */
    public boolean isContextualSpacingValue() {
        if (cachedContextualSpacing != null)
            return cachedContextualSpacing;

        cachedContextualSpacing = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).contextualSpacing;
            }
        }, false);
        return cachedContextualSpacing;
    }

    /**
     * Gets the value of the first line indent for the paragraph.
     *
     * @return the first line indent, 0 if not set.
     */
    public int getFirstLineIndentValue() {
        if (cachedFirstLineIndent != null)
            return cachedFirstLineIndent;

        // Resolves to 0 when no level of the chain sets a value. The Integer is unboxed on return.
        cachedFirstLineIndent = (Integer) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).firstLineIndent;
            }
        }, 0);
        return cachedFirstLineIndent;
    }

    /**
     * Gets the value of the hanging indent.
     *
     * @return the hanging indent, 0 is no indent.
     */
    public int getHangingIndentValue() {
        if (cachedHangingIndent != null)
            return cachedHangingIndent;

        cachedHangingIndent = (Integer) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).hangingIndent;
            }
        }, 0);
        return cachedHangingIndent;
    }

    /**
     * Indicates whether the paragraph should be kept on the same page as the previous paragraph.
     *
     * @return Whether or not this text should be kept on the same page as the previous paragraph.
     */
    public boolean isKeepWithPrevious() {
        if (cachedKeepWithPrevious != null)
            return cachedKeepWithPrevious;

        cachedKeepWithPrevious = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).keepWithPrevious;
            }
        }, false);
        return cachedKeepWithPrevious;
    }

    /**
     * Indicates the horizontal alignment of this paragraph, ie left, centered, full ...
     */
    public HorzAlignProperty getHorzAlign() {
        if (cachedHorzAlign != null)
            return cachedHorzAlign;

        // Resolves to GENERAL_ALIGN when nothing in the chain sets an alignment.
        cachedHorzAlign = (HorzAlignProperty) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).horzAlign;
            }
        }, HorzAlignProperty.GENERAL_ALIGN);
        return cachedHorzAlign;
    }

    /**
     * Indicates whether single lines of this paragraph cannot be left alone on a page.
     *
     * @return true if single line marker is active.
     */
    public boolean isWidowControlValue() {
        if (cachedWidowControl != null)
            return cachedWidowControl;

        // This is the one flag here whose preset is true. An unset chain turns widow control on.
        cachedWidowControl = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).widowControl;
            }
        }, true);
        return cachedWidowControl;
    }

    /**
     * Indicates whether all lines of this paragraph should be contained on the same page.
     *
     * @return true if entire paragraph should be together.
     */
    public boolean isKeepTogetherValue() {
        if (cachedKeepTogether != null)
            return cachedKeepTogether;

        cachedKeepTogether = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).keepTogether;
            }
        }, false);
        return cachedKeepTogether;
    }

    /**
     * Indicates whether the given paragraph should be kept with the next paragraph if possible.
     *
     * @return true if marked for keep with next.
     */
    public boolean isKeepWithNextValue() {
        if (cachedKeepWithNext != null)
            return cachedKeepWithNext;

        cachedKeepWithNext = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).keepWithNext;
            }
        }, false);
        return cachedKeepWithNext;
    }

    /**
     * Indicates whether a page break should be inserted immediately before this paragraph.
     *
     * @return true if page break should be inserted.
     */
    public boolean isPageBreakBeforeValue() {
        if (cachedPageBreakBefore != null)
            return cachedPageBreakBefore;

        cachedPageBreakBefore = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).pageBreakBefore;
            }
        }, false);
        return cachedPageBreakBefore;
    }

    /**
     * Gets ListIndexProperty.
     *
     * @return ListIndexProperty.
     */
    public ListIndexProperty getListIndexValue() {
        // The holder object is tested, not its value. A resolved null is still served from the
        // cache.
        if (cachedListIndex != null)
            return cachedListIndex.getValue();

        // Resolved as a local property, unlike the flags above. The preset is null, so the result
        // may be null.
        ListIndexProperty listIndex = (ListIndexProperty) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).listIndex;
            }

            @Override
            public boolean isLocal() {
                return true;
            }
        }, null);
        // the holder also caches a null result
        cachedListIndex = new CacheListIndexProperty(listIndex);
        return listIndex;
    }

    /**
     * Used to determine if this paragraph is part of list/outline
     */
    public boolean hasListIndex() {
        // Absent and switched-off list indexes both count as no list.
        ListIndexProperty listIndex = getListIndexValue();
        return listIndex != null && !listIndex.isOff();
    }

    public int getOutlineLevelValue() {
        if (cachedOutlineLevel != null)
            return cachedOutlineLevel;

        // Local like the list index, and defaults to 0.
        cachedOutlineLevel = (Integer) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).outlineLevel;
            }

            @Override
            public boolean isLocal() {
                return true;
            }
        }, 0);
        return cachedOutlineLevel;
    }

    public int getTabStopIndexValue() {
        if (cachedTabStopIndex != null)
            return cachedTabStopIndex;

        cachedTabStopIndex = (Integer) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).tabStopIndex;
            }
        }, 0);
        return cachedTabStopIndex;
    }

    /**
     * Gets the border on this paragraph (maybe taken from parent properties).
     *
     * @return Border
     */
    @Override
    public BorderProperty getBorderValue() {
        if (cachedBorder != null)
            return cachedBorder;

        // Border parts are combined along the chain by borderProcessor, starting from
        // BorderProperty.DEFAULT.
        cachedBorder = (BorderProperty) resolvePropertyWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).border;
            }
        }, BorderProperty.DEFAULT, borderProcessor, false);
        return cachedBorder;
    }

    @Override
    public void setBorderValues(Border border, Border border1, Border border2, Border border3, Border border4, Border border5, Border border6) {
        // Same create-or-overlay rule as setIndentValues. Only the local border and its cache
        // change.
        if (this.border == null)
            this.border = new BorderProperty(border, border1, border2, border3, border4, border5, border6);
        else
            this.border = this.border.overlay(border, border1, border2, border3, border4, border5, border6);
        cachedBorder = null;
    }

    /**
     * Gets the background on this paragraph (maybe taken from parent properties).
     *
     * @return Background
     */
    @Override
    public Background getBackgroundValue() {
        if (cachedBackground != null)
            return cachedBackground;

        cachedBackground = (Background) resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).background;
            }
        }, Background.DEFAULT);
        return cachedBackground;
    }

    /**
     * Gets the list of tabs for this paragraph.
     */
    public TabsProperty getTabsValue() {
        if (cachedTabs != null)
            return cachedTabs;

        // A new list is passed each time because ProcessTabs adds to and replaces entries in the
        // accumulator. A shared preset would collect tabs across calls.
        List<TabAttributes> list = (List<TabAttributes>) resolvePropertyWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementParaProps) parent).tabs;
            }
        }, new ArrayList<TabAttributes>(), tabsProcessor, false);
        // The cached wrapper is owned by this instance, whatever level the tabs came from.
        cachedTabs = new TabsProperty(this, list);
        return cachedTabs;
    }

    public void setTabAttributes(TabAttributes tab) {
        // Replaces every local tab with this single one.
        tabs = new TabsProperty(this, tab);
        cachedTabs = null;
    }

    public void setTabList(List<TabAttributes> tabs) {
        this.tabs = new TabsProperty(this, tabs);
        cachedTabs = null;
    }

    public ElementChar getCharProps() {
        return charProps;
    }

    /**
     * Gets the sub list for this paragraph's list index and outline level.
     *
     * @return ParaSubList associated with this paragraph.
     */
    @Override
    public ParaSubList getParaSubList() {
        // Requires a resolved list index. getListIndexValue returns null when none is set, and
        // this dereferences it.
        return getHeader().getSubListAt(getListIndexValue().getIndex(), getOutlineLevelValue());
    }

    /**
     * Gets the list for this paragraph's list index.
     *
     * @return ParaList containing this paragraph.
     */
    public ParaList getParaList() {
        return getHeader().getListForIndex(getListIndexValue().getIndex());
    }

    /**
     * Gets the left indent of this paragraph.
     *
     * @return left indent.
     */
    public int getLeftIndent() {
        return getIndent().getLeft();
    }

    /**
     * Gets the right indent of this paragraph.
     *
     * @return right indent.
     */
    public int getRightIndent() {
        return getIndent().getStartIndent();
    }

    /**
     * Translates a tab -> position.
     *
     * @return the location of the given tab.
     */
    @SuppressWarnings({"ConstantConditions"})
    public int computeTabPosition(int previousTabPosition, int fromRightIndex) {
        // Example: with indentRight 360 and previousTabPosition 0, rightMargin in the list path is
        // 370.
        final int RIGHT_INSET = 10;		//room left between the indent and the computed position
        int indentRight = getRightIndent();
        int indentLeft = getLeftIndent();
        DocHeader header = getHeader();
        TabsProperty tabStops = getTabsValue();
        // For a paragraph outside a list, the next tab from the start indent plus the previous
        // position is used, or a default stop if no tab is found there.
        if (!hasListIndex()) {
            return tabStops.getTabOrDefault(getIndent().getStartIndent() + previousTabPosition).getPosition();
        }

        ParaSubList subList = header.getSubListAt(getListIndexValue().getIndex(), getOutlineLevelValue());
        int rightMargin = indentRight + previousTabPosition + RIGHT_INSET;
        // A nonzero sub-list value returns rightMargin without looking at any tab. Only the value
        // 1 also adds fromRightIndex.
        if (subList.getLineSpacing().getValue() != 0) {
            if (subList.getLineSpacing().getValue() == 1)
                rightMargin += fromRightIndex;
            return rightMargin;
        }

        // MAX_VALUE marks "no candidate yet". It is tested again at the end.
        int tabLocation1 = Integer.MAX_VALUE;
        // The local tabs field, not the resolved stops, decides whether a paragraph tab is a
        // candidate.
        if (tabs != null && tabs.hasVisibleTabs()) {
            tabLocation1 = tabStops.getTabOrDefault(rightMargin).getPosition();
        }

        // MIN_VALUE marks "no sub-list tab". It fails the rightMargin comparison below.
        int tabLocation2 = Integer.MIN_VALUE;
        if (subList.getTabs().getTabCount() > 0)
            tabLocation2 = subList.getTabs().getTab(0).getPosition();
        // A sub-list tab position that the paragraph itself defines is dropped as a candidate.
        if (tabs != null && tabs.isTabDefinedAt(tabLocation2))
            tabLocation2 = Integer.MIN_VALUE;
        TabAttributes definedTab = tabStops.findNextTab(indentLeft);

        // && binds tighter than ||, so this reads as: a sub-list tab before the left indent,
        // together with either local tabs that show nothing, or a next defined tab before the left
        // indent.
        boolean definedTabTwipsRight = (tabLocation2 < indentLeft) &&
                (tabs != null && !tabs.hasVisibleTabs() ||
                 definedTab != null && definedTab.getPosition() < indentLeft);
        if ((header.getBoldProperty().getValue() || definedTabTwipsRight) &&
            indentRight < indentLeft && rightMargin < indentLeft) {
            // The left indent caps the tab only when both rightMargin and the right indent lie
            // before it.
            tabLocation1 = Math.min(tabLocation1, indentLeft);
        }

        // Example: rightMargin 370 with a sub-list tab at 720 and no other candidate gives 720.
        if (rightMargin < tabLocation2)
            tabLocation1 = Math.min(tabLocation1, tabLocation2);
        // If no rule picked a position, the next stop at or after rightMargin is used, or a
        // default stop.
        if (tabLocation1 == Integer.MAX_VALUE)
            tabLocation1 = tabStops.getTabOrDefault(rightMargin).getPosition();
        return tabLocation1;
    }

    /**
     * Finds the correct value for the property described by the given propertyElement, using the
     * default processor.
     *
     * @param propertyElement description of property to get. Likely an anonymous class that implements this one method.
     * @param presetValue     the default value to use if not otherwise found.
     * @return The correct value for the property.
     */
    @SuppressWarnings({"unchecked"})
    private Object resolveProperty(PropertyElement propertyElement, Object presetValue) {
        // Plain values use the default processor and pass true for the inStyles flag. The combined
        // properties above pass false.
        return resolvePropertyWith(propertyElement, presetValue, PropertyChaining.defaultProcessor, true);
    }

    /**
     * Finds the correct value for the property described by the given propertyElement, combining the
     * values found along the way using the given processor.
     *
     * @param propertyElement description of property to get.
     * @param presetValue     the default value to use if not otherwise found.
     * @param processor       processor to combine values with.
     * @return The correct value for the property.
     */
    @SuppressWarnings({"unchecked"})
    private Object resolvePropertyWith(PropertyElement propertyElement, Object presetValue,
                                      PropertyChaining.ProcessProperty processor, boolean inStyles) {
        // The fixed 2 is passed through unchanged for every property of this class.
        return PropertyChaining.resolveProperty(this, 2, propertyElement, presetValue,
                processor, inStyles);
    }

    /**
     * Returns {@link IPropParent} that contains these props.
     * @return {@link IPropParent} that contains these props.
     */
    public IPropParent getParent()
    {
        return parent;
    }

    /**
     * Returns the Paragraph that contains these props.
     *
     * @return the Paragraph that contains these props.
     */
    public ElementPara getParagraph() {
        return paragraph;
    }

    /**
     * Get the header this properties belong to.
     *
     * @return DocHeader property belongs to or null if unknown.
     */
    @Override
    public DocHeader getHeader() {
        // The paragraph's header is preferred. The parent is consulted only when the paragraph has
        // none or there is no paragraph.
        if (paragraph != null) {
            DocHeader docHeader = paragraph.findDocHeader();
            if (docHeader != null)
                return docHeader;
        }
        if (parent == null)
            return null;
        return parent.getHeader();
    }

    /**
     * Get the Paragraph these properties belong to.
     *
     * @return Paragraph property belongs to or null if not a Paragraph.
     */
    @Override
    public ElementPara getPara() {
        if (paragraph instanceof ElementPara)
            return (ElementPara) paragraph;
        return null;
    }

    /**
     * Get the table this properties belong to.
     * @return Table property belongs to or null if property is not for a table.
     */
    @Override
    public ElementTable getTable()
    {
        // With a paragraph, the result always comes from the paragraph's ancestors, even when that
        // is null. The parent is never consulted.
        if (paragraph != null)
            return (ElementTable) paragraph.getParentOfType(15);
        if (parent == null)
            return null;
        return parent.getTable();
    }

    /**
     * Get the row this properties belong to.
     * @return Row property belongs to or null if property is not for a row.
     */
    @Override
    public ElementRow getRow()
    {
        if (paragraph != null)
            return (ElementRow) paragraph.getParentOfType(16);
        if (parent == null)
            return null;
        return parent.getRow();
    }

    /**
     * Get the cell this properties belong to.
     * @return Cell property belongs to or null if property is not for a cell.
     */
    @Override
    public ElementCell getCell()
    {
        if (paragraph != null)
            return (ElementCell) paragraph.getParentOfType(2);
        if (parent == null)
            return null;
        return parent.getCell();
    }

    /**
     * The holder lets a resolved null be cached. A null holder means not yet resolved.
     */
    private static class CacheListIndexProperty implements Serializable
    {
        ListIndexProperty value;

        public CacheListIndexProperty(ListIndexProperty value)
        {
            this.value = value;
        }

        public ListIndexProperty getValue()
        {
            return value;
        }
    }

    /**
     * Must be called whenever a value this instance resolves from may have changed outside it.
     */
    public void clearCaches()
    {
        cachedIndent = null;                //cached calculated value
        cachedSpacing = null;               //cached calculated value
        cachedHorzAlign = null;             //cached calculated value

        cachedListIndex = null;             //cached calculated value

        cachedBorder = null;				//cached calculated value
        cachedBackground = null;			//cached calculated value
        cachedTabs = null;

        cachedSuppressLineNumbers = null;	//cached calculated value
        cachedKeepWithPrevious = null;		//cached calculated value
        cachedWidowControl = null;			//cached calculated value
        cachedKeepTogether = null;			//cached calculated value
        cachedKeepWithNext = null;			//cached calculated value
        cachedPageBreakBefore = null;		//cached calculated value
        cachedContextualSpacing = null;		//cached calculated value
        cachedFirstLineIndent = null;		//cached calculated value
        cachedHangingIndent = null;			//cached calculated value
        cachedOutlineLevel = null;
        cachedTabStopIndex = null;
    }

    /**
     * Scales the spacing, indent and border by the given amount.
     *
     * @param scaleAmount value to scale the properties by.
     */
    public void scale(double scaleAmount) {
        // Only explicitly set values are scaled. Inherited values are resolved later from their
        // own level.
        if (spacing != null)
            spacing = spacing.scale(scaleAmount);
        if (indent != null)
            indent = indent.scale(scaleAmount);
        if (border != null)
            border = border.scale(scaleAmount);
        clearCaches();
    }

    /**
     * Describes the attributes of this element.
     *
     * @return String to dump the attributes of this node.
     */
    @Override
    public String toString()
    {
        // Unset fields are left out. Tabs are always appended, even when null.
        StringBuilder buf = new StringBuilder("paraProps:{sty:" + styleName +
                                              (indent != null ? ",ind:" + indent.toString() : "") +
                                              (spacing != null ? ",spacing:" + spacing.toString() : "") +
                                              (horzAlign != null ? ",Aln:" + horzAlign : "") +
                                              ((keepWithNext != null && keepWithNext) ? ",KeepWithNext" : "") +
                                              ((keepTogether != null && keepTogether) ? ",KeepTogether" : "") +
                                              ((widowControl != null && widowControl) ? ",NoWidows," : "") +
                                              ((pageBreakBefore != null && pageBreakBefore) ? ",PgBrk," : "")
        );
        if (background != null)
            buf.append(",").append(background.toString());
        if (border != null)
            buf.append(",border:").append(border);
        buf.append(",tabs:").append(tabs);
        return buf.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Compares only the explicit local fields. Caches, owner, parent and charProps take no
        // part, and hashCode uses the same set. Keep the two in step when adding a field.
        if (o == null || getClass() != o.getClass()) return false;

        ElementParaProps only = (ElementParaProps) o;
        if (!(styleName != null ? styleName.equals(only.styleName) : only.styleName == null)) return false;
        if (!(indent != null ? indent.equals(only.indent) : only.indent == null)) return false;
        if (!(spacing != null ? spacing.equals(only.spacing) : only.spacing == null)) return false;
        if (!(suppressLineNumbers != null ? suppressLineNumbers.equals(only.suppressLineNumbers) : only.suppressLineNumbers == null)) return false;
        if (!(horzAlign != null ? horzAlign.equals(only.horzAlign) : only.horzAlign == null)) return false;
        if (!(keepWithPrevious != null ? keepWithPrevious.equals(only.keepWithPrevious) : only.keepWithPrevious == null)) return false;
        if (!(widowControl != null ? widowControl.equals(only.widowControl) : only.widowControl == null)) return false;
        if (!(keepTogether != null ? keepTogether.equals(only.keepTogether) : only.keepTogether == null)) return false;
        if (!(keepWithNext != null ? keepWithNext.equals(only.keepWithNext) : only.keepWithNext == null)) return false;
        if (!(pageBreakBefore != null ? pageBreakBefore.equals(only.pageBreakBefore) : only.pageBreakBefore == null)) return false;
        if (!(contextualSpacing != null ? contextualSpacing.equals(only.contextualSpacing) : only.contextualSpacing == null)) return false;
        if (!(firstLineIndent != null ? firstLineIndent.equals(only.firstLineIndent) : only.firstLineIndent == null)) return false;
        if (!(hangingIndent != null ? hangingIndent.equals(only.hangingIndent) : only.hangingIndent == null)) return false;
        if (!(listIndex != null ? listIndex.equals(only.listIndex) : only.listIndex == null)) return false;
        if (!(outlineLevel != null ? outlineLevel.equals(only.outlineLevel) : only.outlineLevel == null)) return false;
        if (!(tabStopIndex != null ? tabStopIndex.equals(only.tabStopIndex) : only.tabStopIndex == null)) return false;
        if (!(border != null ? border.equals(only.border) : only.border == null)) return false;
        if (!(background != null ? background.equals(only.background) : only.background == null)) return false;
        if (!(tabs != null ? tabs.equals(only.tabs) : only.tabs == null)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = (styleName != null ? styleName.hashCode() : 0);
        result = 31 * result + (indent != null ? indent.hashCode() : 0);
        result = 31 * result + (spacing != null ? spacing.hashCode() : 0);
        result = 31 * result + (suppressLineNumbers != null ? suppressLineNumbers.hashCode() : 0);
        result = 31 * result + (horzAlign != null ? horzAlign.hashCode() : 0);
        result = 31 * result + (keepWithPrevious != null ? keepWithPrevious.hashCode() : 0);
        result = 31 * result + (widowControl != null ? widowControl.hashCode() : 0);
        result = 31 * result + (keepTogether != null ? keepTogether.hashCode() : 0);
        result = 31 * result + (keepWithNext != null ? keepWithNext.hashCode() : 0);
        result = 31 * result + (pageBreakBefore != null ? pageBreakBefore.hashCode() : 0);
        result = 31 * result + (contextualSpacing != null ? contextualSpacing.hashCode() : 0);
        result = 31 * result + (firstLineIndent != null ? firstLineIndent.hashCode() : 0);
        result = 31 * result + (hangingIndent != null ? hangingIndent.hashCode() : 0);
        result = 31 * result + (listIndex != null ? listIndex.hashCode() : 0);
        result = 31 * result + (outlineLevel != null ? outlineLevel.hashCode() : 0);
        result = 31 * result + (tabStopIndex != null ? tabStopIndex.hashCode() : 0);
        result = 31 * result + (border != null ? border.hashCode() : 0);
        result = 31 * result + (background != null ? background.hashCode() : 0);
        result = 31 * result + (tabs != null ? tabs.hashCode() : 0);
        return result;
    }

    /**
     * Creates paragraph properties from a style cache.
     */
    public ElementParaProps(ParaStyleCache styleCache)
    {
        // Neither paragraph nor parent is set here, so getHeader and the table lookups return
        // null. Null cache entries are skipped and leave the field unset.
        if (styleCache.styleName != null)
        {
            styleName = styleCache.styleName;
        }
        if (styleCache.indent != null)
        {
            indent = styleCache.indent;
        }
        if (styleCache.spacing != null)
        {
            spacing = styleCache.spacing;
        }
        if (styleCache.suppressLineNumbers != null)
        {
            suppressLineNumbers = styleCache.suppressLineNumbers;
        }
        if (styleCache.horzAlign != null)
        {
            horzAlign = styleCache.horzAlign;
        }
        if (styleCache.keepWithPrevious != null)
        {
            keepWithPrevious = styleCache.keepWithPrevious;
        }
        if (styleCache.widowControl != null)
        {
            widowControl = styleCache.widowControl;
        }
        if (styleCache.keepTogether != null)
        {
            keepTogether = styleCache.keepTogether;
        }
        if (styleCache.keepWithNext != null)
        {
            keepWithNext = styleCache.keepWithNext;
        }
        if (styleCache.pageBreakBefore != null)
        {
            pageBreakBefore = styleCache.pageBreakBefore;
        }
        if (styleCache.contextualSpacing != null)
        {
            contextualSpacing = styleCache.contextualSpacing;
        }
        if (styleCache.firstLineIndent != null)
        {
            firstLineIndent = styleCache.firstLineIndent;
        }
        if (styleCache.hangingIndent != null)
        {
            hangingIndent = styleCache.hangingIndent;
        }
        if (styleCache.listIndex != null)
        {
            listIndex = styleCache.listIndex;
        }
        if (styleCache.outlineLevel != null)
        {
            outlineLevel = styleCache.outlineLevel;
        }
        if (styleCache.tabStopIndex != null)
        {
            tabStopIndex = styleCache.tabStopIndex;
        }
        if (styleCache.border != null)
        {
            border = styleCache.border;
        }
        if (styleCache.background != null)
        {
            background = styleCache.background;
        }
        if (styleCache.tabs != null)
        {
            // Tabs are rebuilt with this instance as their owner. Other values are shared with the
            // cache.
            tabs = new TabsProperty(this, styleCache.tabs);
        }
        // Keeps the rule that charProps is never null.
        charProps = (styleCache.charProps != null ? new ElementChar(this, styleCache.charProps) : new ElementChar(this));
    }

    private static class ProcessTabs implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object accumulator, Object newValue, int level, int kind) {
            // Keeps the accumulated list sorted by position. A tab at an existing position
            // replaces the earlier one, so the later level in the chain wins.
            List<TabAttributes> result = (List<TabAttributes>) accumulator;
            TabsProperty tabs = (TabsProperty) newValue;
            Iterator<TabAttributes> i = tabs.tabIterator();
            while (i.hasNext()) {
                TabAttributes ta = i.next();
                // Default insertion point is the end of the list, for a tab beyond all accumulated
                // ones.
                int pos = result.size();
                ListIterator<TabAttributes> j = result.listIterator();
                while (j.hasNext()) {
                    TabAttributes tab = j.next();
                    if (tab.getPosition() == ta.getPosition()) {
                        pos = -1;
                        // previousIndex right after next() is the index of the tab just read.
                        result.set(j.previousIndex(), ta);
                        break;
                    }
                    if (tab.getPosition() > ta.getPosition()) {
                        // Insert before the first tab further right. Example: with [720, 1440], a
                        // tab at 1000 goes to index 1, a tab at 1440 replaces, and a tab at 2000
                        // is appended.
                        pos = j.previousIndex();
                        break;
                    }
                }
                if (pos != -1)
                    result.add(pos, ta);
            }

            return new PropertyChaining.ProcessStatus(result, false);
        }
    }

    private static class ProcessSpacing implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object a, Object b, int level, int kind) {
            SpacingProperty accum = (SpacingProperty) a;
            SpacingProperty from = (SpacingProperty) b;
            // A level that sets no spacing part leaves the accumulator unchanged.
            if (from.getBefore() != null || from.getLine() != null || from.getLineRule() != null || from.getAfter() != null)
                accum = accum.override(from.getBefore(), from.getLine(), from.getLineRule(), from.getAfter());
            return new PropertyChaining.ProcessStatus(accum, false);
        }
    }

    private static class ProcessIndent implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object a, Object b, int level, int kind) {
            IndentProperty accum = (IndentProperty) a;
            IndentProperty from = (IndentProperty) b;
            // A level that sets no indent part leaves the accumulator unchanged.
            if (from.getLeft() != null || from.getRight() != null || from.getFirstLine() != null || from.getHanging() != null)
                accum = accum.merge(from.getLeft(), from.getRight(), from.getFirstLine(), from.getHanging());
            return new PropertyChaining.ProcessStatus(accum, false);
        }
    }
}
