/*
 * Groups per-sheet formatting values as mutable property objects that callers change through the
 * getters: row height, column width, indent, rotation, orientation, hidden, locked, border flags,
 * wrap and alignment. The default constructor builds each property with its own no-argument
 * constructor, except locked, which starts true. The props constructor copies only what the props
 * supply. equals and hashCode cover all ten values, while sameAs compares every one except
 * orientation.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.model.SheetPropertiesProps;

public class SheetProperties implements Serializable
{
    private IntProperty rowHeight;
    private IntProperty columnWidth;
    private IntProperty indent;
    private IntProperty rotation;
    private IntProperty orientation;
    private BoolProperty hidden;
    private BoolProperty locked;
    private FlagProperty borders;
    private BoolProperty wrap;
    /**
     * This field is public as well as returned by getFontInfo, so outside code can replace it
     * directly.
     */
    public Alignment fontInfo;

    public SheetProperties()
    {
        rowHeight = new IntProperty();
        columnWidth = new IntProperty();
        indent = new IntProperty();
        rotation = new IntProperty();
        orientation = new IntProperty();
        hidden = new BoolProperty();
        // locked is the only property built with an explicit value, true.
        locked = new BoolProperty(true);
        borders = new FlagProperty();
        wrap = new BoolProperty();
        fontInfo = new Alignment();
    }

    /**
     * The getters return the live property objects, so setting a value on one changes this
     * instance, its equality and its hash.
     */
    public IntProperty getRowHeight()
    {
        return rowHeight;
    }

    public IntProperty getColumnWidth()
    {
        return columnWidth;
    }

    public IntProperty getIndent()
    {
        return indent;
    }

    public IntProperty getRotation()
    {
        return rotation;
    }

    public IntProperty getOrientation()
    {
        return orientation;
    }

    public BoolProperty getHidden()
    {
        return hidden;
    }

    public BoolProperty getLocked()
    {
        return locked;
    }

    public FlagProperty getBorders()
    {
        return borders;
    }

    public BoolProperty getWrap()
    {
        return wrap;
    }

    public Alignment getFontInfo()
    {
        return fontInfo;
    }

    /**
     * Makes the same checks as equals but skips orientation, so two instances that differ only in
     * orientation are sameAs yet not equal.
     */
    public boolean sameAs(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        final SheetProperties that = (SheetProperties)other;

        if (!indent.equals(that.indent))
            return false;
        if (!rowHeight.equals(that.rowHeight))
            return false;
        if (!columnWidth.equals(that.columnWidth))
            return false;
        if (!rotation.equals(that.rotation))
            return false;
        if (!hidden.equals(that.hidden))
            return false;
        if (!locked.equals(that.locked))
            return false;
        if (!wrap.equals(that.wrap))
            return false;
        if (!borders.equals(that.borders))
            return false;
        if (!fontInfo.equals(that.fontInfo))
            return false;

        return true;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        final SheetProperties that = (SheetProperties)other;

        // Every field is dereferenced without a null check, so both instances need all ten
        // properties present, as the no-argument constructor ensures.
        if (!indent.equals(that.indent))
            return false;
        if (!rowHeight.equals(that.rowHeight))
            return false;
        if (!columnWidth.equals(that.columnWidth))
            return false;
        if (!rotation.equals(that.rotation))
            return false;
        if (!orientation.equals(that.orientation))
            return false;
        if (!hidden.equals(that.hidden))
            return false;
        if (!locked.equals(that.locked))
            return false;
        if (!wrap.equals(that.wrap))
            return false;
        if (!borders.equals(that.borders))
            return false;
        if (!fontInfo.equals(that.fontInfo))
            return false;

        return true;
    }

    public int hashCode()
    {
        int result;
        // Folds all ten properties in declaration order with multiplier 7. Orientation is
        // included, which matches equals rather than sameAs.
        result = rowHeight.hashCode();
        result = 7 * result + columnWidth.hashCode();
        result = 7 * result + indent.hashCode();
        result = 7 * result + rotation.hashCode();
        result = 7 * result + orientation.hashCode();
        result = 7 * result + hidden.hashCode();
        result = 7 * result + locked.hashCode();
        result = 7 * result + borders.hashCode();
        result = 7 * result + wrap.hashCode();
        result = 7 * result + fontInfo.hashCode();
        return result;
    }

    /**
     * A field whose props value is null stays null instead of taking the default from the
     * no-argument constructor. This includes locked, which then does not start true.
     */
    public SheetProperties(SheetPropertiesProps bin)
    {
        if (bin.rowHeight != null)
            this.rowHeight = bin.rowHeight;
        if (bin.columnWidth != null)
            this.columnWidth = bin.columnWidth;
        if (bin.indent != null)
            this.indent = bin.indent;
        if (bin.rotation != null)
            this.rotation = bin.rotation;
        if (bin.orientation != null)
            this.orientation = bin.orientation;
        if (bin.hidden != null)
            this.hidden = bin.hidden;
        if (bin.locked != null)
            this.locked = bin.locked;
        if (bin.borders != null)
            this.borders = bin.borders;
        if (bin.wrap != null)
            this.wrap = bin.wrap;
        if (bin.fontInfo != null)
            this.fontInfo = bin.fontInfo;
    }
}
