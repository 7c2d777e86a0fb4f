/*
 * Immutable set of nine cell alignment settings: horizontal and vertical alignment, rotation,
 * indent, spacing, margin, wrap, lock and shrink-to-fit. Instances come from explicit values, from
 * an AlignmentProps bag with defaults for missing entries, or from copying, and they never change
 * afterwards. A caller uses merge to layer new settings on an existing instance and gets back a
 * new object. Equality and hashing cover all nine fields, so equal settings can be matched in
 * hashed collections.
 */
package net.evsavo.document.element.excel;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.model.AlignmentProps;

/**
 * This contains the <a href="http://www.ecma-international.org/publications/standards/Ecma-376.htm">ECMA-376 4th ed part1</a> <b>alignment</b> element.
 * 
 */
public final class Alignment implements java.io.Serializable {

    /**
     * All fields are final. They hold null only when a null reaches them through the nine-argument
     * constructor, either directly or via merge or copying; the no-arg and AlignmentProps
     * constructors fill every one.
     */
    private final HorzAlignProperty horzAlign;
    private final VertAlignProperty vertAlign;
    private final Integer rotation;
    private final Integer indent;
    private final Integer spacing;
    private final Integer margin;
    private final Boolean wrapText;
    private final Boolean locked;
    private final Boolean shrinkToFit; // text is shrunk to fit in the cell

    /**
     * These are the same defaults the AlignmentProps constructor falls back to for each missing
     * field: zero for the numbers and false for the flags.
     */
    public Alignment()
    {
        horzAlign = new HorzAlignProperty('*');
        rotation = 0;
        shrinkToFit = Boolean.FALSE;
        margin = 0;
        indent = 0;
        wrapText = Boolean.FALSE;
        spacing = 0;
        vertAlign = new VertAlignProperty('b');
        locked = Boolean.FALSE;
    }

    public Alignment(HorzAlignProperty hHorzAlign, VertAlignProperty vVertAlign, Integer iRotation,
            Integer iIndent, Integer iSpacing, Integer iMargin,
            Boolean bWrapText, Boolean bLocked, Boolean bShrinkToFit)
    {
        horzAlign = hHorzAlign;
        vertAlign = vVertAlign;
        rotation = iRotation;
        indent = iIndent;
        spacing = iSpacing;
        margin = iMargin;
        wrapText = bWrapText;
        locked = bLocked;
        shrinkToFit = bShrinkToFit;
    }

    /**
     * Copy this and merge the passed in non-null elements.
     */
    public Alignment merge(HorzAlignProperty horzAlign, VertAlignProperty vertAlign, Integer rotation,
            Integer indent, Integer spacing, Integer margin,
            Boolean wrapText, Boolean locked, Boolean shrinkToFit)
    {
        // Each argument wins when non-null, otherwise this object's value is kept. For example,
        // merging rotation 90 with all else null into a default Alignment yields rotation 90, with
        // indent, margin and spacing still 0. This object itself is not changed.
        return new Alignment((horzAlign != null) ? horzAlign : this.horzAlign,
                (vertAlign != null) ? vertAlign : this.vertAlign,
                (rotation != null) ? rotation : this.rotation,
                (indent != null) ? indent : this.indent,
                (spacing != null) ? spacing : this.spacing,
                (margin != null) ? margin : this.margin,
                (wrapText != null) ? wrapText : this.wrapText,
                (locked != null) ? locked : this.locked,
                (shrinkToFit != null) ? shrinkToFit : this.shrinkToFit);
    }

    /**
     * The property objects are shared with source rather than duplicated.
     */
    public Alignment(Alignment source)
    {
        horzAlign = source.horzAlign;
        rotation = source.rotation;
        shrinkToFit = source.shrinkToFit;
        margin = source.margin;
        indent = source.indent;
        wrapText = source.wrapText;
        spacing = source.spacing;
        vertAlign = source.vertAlign;
        locked = source.locked;
    }

    public HorzAlignProperty getHorzAlign()
    {
        return horzAlign;
    }

    public Integer getRotation()
    {
        return rotation;
    }

    public Boolean getShrinkToFit()
    {
        return shrinkToFit;
    }

    public Integer getMargin()
    {
        return margin;
    }

    public Integer getIndent()
    {
        return indent;
    }

    public Boolean getWrapText()
    {
        return wrapText;
    }

    public Integer getSpacing()
    {
        return spacing;
    }

    public VertAlignProperty getVertAlign()
    {
        return vertAlign;
    }

    public Boolean getLocked()
    {
        return locked;
    }

    /**
     * Reports whether at least one field is non-null; for instances from the no-arg or
     * AlignmentProps constructor this is always true, since those set every field.
     */
    public boolean isAnySet()
    {
        return horzAlign != null ||
            rotation != null ||
            shrinkToFit != null ||
            margin != null ||
            indent != null ||
            wrapText != null ||
            spacing != null ||
            vertAlign != null ||
            locked != null;
    }

    /**
     * Compares all nine fields with null-safe equals; because the class is final, the getClass
     * test matches only other Alignments.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Alignment that = (Alignment)o;

        if (horzAlign != null ? !horzAlign.equals(that.horzAlign) : that.horzAlign != null) return false;
        if (vertAlign != null ? !vertAlign.equals(that.vertAlign) : that.vertAlign != null) return false;
        if (rotation != null ? !rotation.equals(that.rotation) : that.rotation != null) return false;
        if (indent != null ? !indent.equals(that.indent) : that.indent != null) return false;
        if (spacing != null ? !spacing.equals(that.spacing) : that.spacing != null) return false;
        if (margin != null ? !margin.equals(that.margin) : that.margin != null) return false;
        if (wrapText != null ? !wrapText.equals(that.wrapText) : that.wrapText != null) return false;
        if (locked != null ? !locked.equals(that.locked) : that.locked != null) return false;
        if (shrinkToFit != null ? !shrinkToFit.equals(that.shrinkToFit) : that.shrinkToFit != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same nine fields, in the same order as equals, with the usual 31 multiplier
        // and null counted as 0, so equal objects hash alike.
        int result = horzAlign != null ? horzAlign.hashCode() : 0;
        result = 31 * result + (vertAlign != null ? vertAlign.hashCode() : 0);
        result = 31 * result + (rotation != null ? rotation.hashCode() : 0);
        result = 31 * result + (indent != null ? indent.hashCode() : 0);
        result = 31 * result + (spacing != null ? spacing.hashCode() : 0);
        result = 31 * result + (margin != null ? margin.hashCode() : 0);
        result = 31 * result + (wrapText != null ? wrapText.hashCode() : 0);
        result = 31 * result + (locked != null ? locked.hashCode() : 0);
        result = 31 * result + (shrinkToFit != null ? shrinkToFit.hashCode() : 0);
        return result;
    }

    /**
     * The props object must not be null, since its fields are read directly. Each present field is
     * taken as is, and each missing one falls back to the value the no-arg constructor uses, so an
     * all-null props gives the same settings as new Alignment().
     */
    public Alignment(AlignmentProps props) {
        if(props.horzAlign!=null)
            horzAlign = props.horzAlign;
        else
            horzAlign = new HorzAlignProperty('*');
        if(props.vertAlign!=null)
            vertAlign = props.vertAlign;
        else
            vertAlign = new VertAlignProperty('b');

        if(props.rotation!=null)
            rotation = props.rotation;
        else
            rotation = 0;

        if(props.indent!=null)
            indent = props.indent;
        else
            indent = 0;

        if(props.spacing!=null)
            spacing = props.spacing;
        else
            spacing = 0;

        if(props.margin!=null)
            margin = props.margin;
        else
            margin = 0;

        if(props.wrapText!=null)
            wrapText = props.wrapText;
        else
            wrapText = false;

        if(props.locked!=null)
            locked = props.locked;
        else
            locked = false;

        if(props.shrinkToFit!=null)
            shrinkToFit = props.shrinkToFit;
        else
            shrinkToFit = false;
    }
}
