/*
 * Describes the font of spreadsheet text in final fields, where any attribute may be null to mean
 * not specified. The boolean getters read null as false, getHeight falls back to 20 and
 * getUnderline falls back to 0, while the public fields keep the raw nulls. withOverrides lays
 * non-null arguments over the current values in a new instance. The copy constructor rebuilds font
 * and color, and equals and hashCode compare every field except faceName.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.model.TextStyleProps;

public final class TextStyle implements Serializable
{
    /**
     * These are the underline kinds; getUnderline returns 0, the value of KIND_NONE, when no
     * underline is stored.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_SINGLE = 1;
    public static final int KIND_DOUBLE = 2;

    public final FontAttributes font;
    public final Integer underline;
    public final Integer height;
    public final ColorProperty color;
    public final Boolean bold;
    public final Boolean italic;
    public final Boolean strikeOut;
    public final Boolean shadow;
    public final String faceName;

    /**
     * Starts with a fresh FontAttributes and every other attribute null, so all getters report
     * their defaults.
     */
    public TextStyle()
    {
        this.font = new FontAttributes();
        this.height = null;
        this.bold = null;
        this.italic = null;
        this.strikeOut = null;
        this.shadow = null;
        this.color = null;
        this.faceName = null;
        this.underline = null;
    }

    /**
     * This constructor leaves faceName and underline null.
     */
    public TextStyle(FontAttributes font, Integer height, ColorProperty color, Boolean bold, Boolean italic, Boolean strikeOut, Boolean shadow)
    {
        this.font = font;
        this.height = height;
        this.bold = bold;
        this.italic = italic;
        this.strikeOut = strikeOut;
        this.shadow = shadow;
        this.color = color;
        this.faceName = null;
        this.underline = null;
    }

    public TextStyle(FontAttributes font, Integer underline, Integer height, ColorProperty color, Boolean bold, Boolean italic, Boolean strikeOut, Boolean shadow, String faceName)
    {
        this.font = font;
        this.underline = underline;
        this.height = height;
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.strikeOut = strikeOut;
        this.shadow = shadow;
        this.faceName = faceName;
    }

    public TextStyle(TextStyle source)
    {
        // font and color are rebuilt from the source rather than shared, and a null color stays
        // null. The boxed values and faceName are copied as references.
        this.font = new FontAttributes(source.font);
        this.height = source.height;
        this.bold = source.bold;
        this.italic = source.italic;
        this.strikeOut = source.strikeOut;
        this.shadow = source.shadow;
        this.color = source.color != null ? new ColorProperty(source.color) : null;
        this.faceName = source.faceName;
        this.underline = source.underline;
    }

    public TextStyle withOverrides(FontAttributes font, Integer height, ColorProperty color, Boolean bold, Boolean italic, Boolean strikeOut, Boolean shadow, String faceName)
    {
        // Each non-null argument replaces the matching value, and each null keeps the current one.
        // underline has no parameter and is always carried over. For example, withOverrides(null,
        // 240, null, true, null, null, null, null) changes only height to 240 and bold to true.
        final TextStyle result = new TextStyle(font != null ? font : this.font, this.underline != null ? this.underline : null,
                height != null ? height : this.height,
                color != null ? color : this.color, bold != null ? bold : this.bold, italic != null ? italic : this.italic,
                strikeOut != null ? strikeOut : this.strikeOut, shadow != null ? shadow : this.shadow,
                faceName != null ? faceName : this.faceName);
        return result;
    }

    public int getHeight()
    {
        // A null height reads as 20, but a stored 0 stays 0.
        return height == null ? 20 : height;
    }

    public boolean getBold()
    {
        // Null and false both read as false here, so these getters cannot tell unset from off;
        // only the field keeps that difference.
        return bold != null && bold;
    }

    public boolean getItalic()
    {
        return italic != null && italic;
    }

    public boolean getStrikeOut()
    {
        return strikeOut != null && strikeOut;
    }

    public boolean getShadow()
    {
        return shadow != null && shadow;
    }

    public Integer getUnderline()
    {
        return underline == null ? 0 : underline;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        final TextStyle that = (TextStyle)other;

        // faceName is not compared, so styles that differ only in face name are equal. hashCode
        // leaves it out too, which keeps the two consistent.
        if (font != null ? !font.equals(that.font) : that.font != null)
            return false;
        if (height != null ? !height.equals(that.height) : that.height != null)
            return false;
        if (color != null ? !color.equals(that.color) : that.color != null)
            return false;
        if (bold != null ? !bold.equals(that.bold) : that.bold != null)
            return false;
        if (italic != null ? !italic.equals(that.italic) : that.italic != null)
            return false;
        if (strikeOut != null ? !strikeOut.equals(that.strikeOut) : that.strikeOut != null)
            return false;
        if (shadow != null ? !shadow.equals(that.shadow) : that.shadow != null)
            return false;
        if (underline != null ? !underline.equals(that.underline) : that.underline != null)
            return false;

        return true;
    }

    public int hashCode()
    {
        int result;
        // Uses the same fields in the same order as equals, with multiplier 31 and nulls counting
        // as 0.
        result = (font != null ? font.hashCode() : 0);
        result = 31 * result + (height != null ? height.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (bold != null ? bold.hashCode() : 0);
        result = 31 * result + (italic != null ? italic.hashCode() : 0);
        result = 31 * result + (strikeOut != null ? strikeOut.hashCode() : 0);
        result = 31 * result + (shadow != null ? shadow.hashCode() : 0);
        result = 31 * result + (underline != null ? underline.hashCode() : 0);
        return result;
    }

    public TextStyle(TextStyleProps bin)
    {
        // A final field must be assigned on every path, hence the explicit else branches that set
        // null.
        if (bin.font != null)
            this.font = bin.font;
        else
            this.font = null;
        if (bin.height != null)
            this.height = bin.height;
        else
            this.height = null;
        if (bin.color != null)
            this.color = bin.color;
        else
            this.color = null;
        if (bin.bold != null)
            this.bold = bin.bold;
        else
            this.bold = null;
        if (bin.italic != null)
            this.italic = bin.italic;
        else
            this.italic = null;
        if (bin.strikeOut != null)
            this.strikeOut = bin.strikeOut;
        else
            this.strikeOut = null;
        if (bin.shadow != null)
            this.shadow = bin.shadow;
        else
            this.shadow = null;
        if (bin.faceName != null)
            this.faceName = bin.faceName;
        else
            this.faceName = null;
        // underline is never read from the props and is always null, so getUnderline reports 0.
        this.underline = null;
    }
}
