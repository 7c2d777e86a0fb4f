package net.evsavo.document;

import java.util.ArrayList;
import java.util.List;

/**
 * Font property (which contains 4 strings).
 */
public class FontProperty extends Property
{
    /**
     * Font name to use for characters in the ASCII unicode range ( 0 -127 ).
     */
    private StringProperty ascii;
    /**
     * Font name to use for characters in a complex script range.
     */
    private StringProperty cs;
    /**
     * Font name to use for characters in an East Asian script range.
     */
    private StringProperty eastAsia;
    /**
     * Font name to use for characters in the high ANSI unicode range ( 128 - 255 ).
     */
    private StringProperty hAnsi;

    /**
     * This attribute specifies the font that should be referenced to determine which font to use for all characters in the ASCII (0x00 - 0x7F) Unicode range
     */
    private StringProperty asciiTheme;
    /**
     * This attribute specifies the font that should be referenced to determine which font to use for all characters which are in a complex script Unicode range
     */
    private StringProperty csTheme;
    /**
     * This attribute specifies the font that should be referenced to determine which font to use for all characters in the East Asian Unicode range
     */
    private StringProperty eastAsiaTheme;
    /**
     * This attribute specifies the font that should be referenced to determine which font to use for all characters in the high ANSI (0x80 - 0xFF) Unicode range
     */
    private StringProperty hAnsiTheme;

    /**
     * This attribute specifies to which characters the &lt;eastAsia/&gt; font property applies. A character can follow one of three principles, as follows: <ul>
     * <li>If the character is in the <i>East Asian Text</i> range of characters and the character is ambiguous on whether to use the <i>ASCII</i>, <i>High ANSI</i>, or <i>Complex Script</i> font category, that character shall be rendered with the font specified in the <eastAsia> font property. The exception to this is that if the <b>w:cs</b> attribute is present, then the <b>w:eastAsia</b> font property shall only apply to characters in the ASCII and High ANSI ranges.</li>
     * <li>If the character is <i>not</i> in the <i>East Asian Text</i> range of characters or the character is <i>not</i> ambiguous on whether to use the <i>ASCII</i>, <i>High ANSI</i>, or <I>Complex Script</I> font category, apply this property as if the <eastAsia> font property is not present</li>
     * <li>If the <i>hint</i> attribute is present and specifies an East Asian hint, apply the character property as if the <b>w:eastAsia</b> font property is present</li></ul>
     */
    private IntProperty hint;

    /** Creates a FontProperty object with the default font names. */
    public FontProperty()
    {
        // Script font names start at fixed defaults, the four theme fields start empty, and hint
        // starts at 0.
        ascii = new StringProperty("Times New Roman");
        cs = new StringProperty("Times New Roman");
        eastAsia = new StringProperty("MS Mincho");
        hAnsi = new StringProperty("Times New Roman");
        asciiTheme = new StringProperty();
        csTheme = new StringProperty();
        eastAsiaTheme = new StringProperty();
        hAnsiTheme = new StringProperty();
        hint = new IntProperty( 0);
    }

    /**
     * Create a copy of the given property.
     *
     * @param source The property to copy.
     */
    public FontProperty( final FontProperty source)
    {
        // Every field gets a new StringProperty or IntProperty built from the source's field, so
        // later assign, reset or setValue calls on this copy reach different objects than the
        // source's.
        ascii = new StringProperty( source.ascii);
        cs = new StringProperty( source.cs);
        eastAsia = new StringProperty( source.eastAsia);
        hAnsi = new StringProperty( source.hAnsi);
        asciiTheme = new StringProperty( source.asciiTheme);
        csTheme = new StringProperty( source.csTheme);
        eastAsiaTheme = new StringProperty( source.eastAsiaTheme);
        hAnsiTheme = new StringProperty( source.hAnsiTheme);
        hint = new IntProperty( source.hint);
    }

    /**
     * Assigns local values from the given property to this one.
     *
     * @param source The source property.
     * @param forceAction The action to use if source set.
     */
    public void assign( final FontProperty source, int forceAction)
    {
        // flag that the source has local values set
        if (source.isSet())
            forceAction |= SRC_IS_SET;
        ascii.assign( source.ascii, forceAction);
        cs.assign( source.cs, forceAction);
        eastAsia.assign( source.eastAsia, forceAction);
        hAnsi.assign( source.hAnsi, forceAction);
        asciiTheme.assign( source.asciiTheme, forceAction);
        csTheme.assign( source.csTheme, forceAction);
        eastAsiaTheme.assign( source.eastAsiaTheme, forceAction);
        hAnsiTheme.assign( source.hAnsiTheme, forceAction);
        hint.assign( source.hint, forceAction);
    }

    /**
     * Reset this property back to its default values.
     */
    @Override
    public void reset()
    {
        // All nine fields are reset, including the theme fields and hint, so a reset object only
        // differs from a new one by whatever each field's own reset keeps.
        ascii.reset();
        cs.reset();
        eastAsia.reset();
        hAnsi.reset();
        asciiTheme.reset();
        csTheme.reset();
        eastAsiaTheme.reset();
        hAnsiTheme.reset();
        hint.reset();
    }

    /**
     * Returns the ASCII font property.
     *
     * @return The ASCII font property.
     */
    public StringProperty getAscii()
    {
        return ascii;
    }

    /**
     * Returns the complex script font property.
     *
     * @return The complex script font property.
     */
    public StringProperty getCs()
    {
        return cs;
    }

    /**
     * Returns the East Asian font property.
     *
     * @return The East Asian font property.
     */
    public StringProperty getEastAsia()
    {
        return eastAsia;
    }

    /**
     * Returns the high ANSI font property.
     *
     * @return The high ANSI font property.
     */
    public StringProperty gethAnsi()
    {
        return hAnsi;
    }

    /**
     * Returns the ASCII theme font property.
     *
     * @return The ASCII theme font property.
     */
    public StringProperty getAsciiTheme()
    {
        return asciiTheme;
    }

    /**
     * Returns the complex script theme font property.
     *
     * @return The complex script theme font property.
     */
    public StringProperty getCsTheme()
    {
        return csTheme;
    }

    /**
     * Returns the East Asian theme font property.
     *
     * @return The East Asian theme font property.
     */
    public StringProperty getEastAsiaTheme()
    {
        return eastAsiaTheme;
    }

    /**
     * Returns the high ANSI theme font property.
     *
     * @return The high ANSI theme font property.
     */
    public StringProperty gethAnsiTheme()
    {
        return hAnsiTheme;
    }

    /**
     * Returns the hint property.
     *
     * @return The hint property.
     */
    public IntProperty getHint()
    {
        return hint;
    }

    /**
     * Get a font name.
     *
     * @param index Font index (0 ASCII, 1 high ANSI, 2 complex script, 3 East Asian).
     * @return The name.
     */
    public String getName( final int index)
    {
        // Index order is ASCII, high ANSI, complex script, East Asian, which is not the order the
        // fields are declared in. getFont and getList use the same order and must stay in step
        // with this one. Any other index, negative ones included, throws
        // IndexOutOfBoundsException.
        switch (index)
        {
            case 0:
                return ascii.getValue();
            case 1:
                return hAnsi.getValue();
            case 2:
                return cs.getValue();
            case 3:
                return eastAsia.getValue();
            default:
                throw new IndexOutOfBoundsException( "Unknown index " + index);
        }
    }

    /**
     * Get a font.
     *
     * @param index Font index (0 ASCII, 1 high ANSI, 2 complex script, 3 East Asian).
     * @return The property.
     */
    public StringProperty getFont( final int index)
    {
        switch (index)
        {
            case 0:
                return ascii;
            case 1:
                return hAnsi;
            case 2:
                return cs;
            case 3:
                return eastAsia;
            default:
                throw new IndexOutOfBoundsException( "Unknown index " + index);
        }
    }

    /**
     * Set all four fonts to the same name.
     *
     * @param name Font name to set.
     */
    public void setAllFonts( final String name)
    {
        // Only the four script font names change; theme fields and hint keep their values, so
        // isThemesSet is unaffected.
        ascii.setValue( name);
        cs.setValue( name);
        eastAsia.setValue( name);
        hAnsi.setValue( name);
    }

    /**
     * Returns whether local properties have been set in this object.
     *
     * @return Whether local property values have been set.
     */
    @Override
    public boolean isSet()
    {
        // Covers themes and hint as well as the four names; isThemesSet checks only the four theme
        // fields.
        return ascii.isSet() || cs.isSet() || eastAsia.isSet() || hAnsi.isSet() ||
            asciiTheme.isSet() || csTheme.isSet() || eastAsiaTheme.isSet() || hAnsiTheme.isSet() ||
            hint.isSet();
    }

    /**
     * Returns whether theme properties have been set in this object.
     *
     * @return Whether property values have been set.
     */
    public boolean isThemesSet()
    {
        return asciiTheme.isSet() || csTheme.isSet() || eastAsiaTheme.isSet() || hAnsiTheme.isSet();
    }

    /**
     * Return a new list of the font names.
     *
     * @return A List of the font names.
     */
    public List getList()
    {
        // A new list is built on each call, in the same index order as getName, so
        // getList().get(i) equals getName(i) for i in 0..3.
        List list = new ArrayList();
        list.add( ascii.getValue());
        list.add( hAnsi.getValue());
        list.add( cs.getValue());
        list.add( eastAsia.getValue());
        return list;
    }

    /**
     * Compare this object to the specified object.  The result is <code>true</code> if the argument is another
     * FontProperty whose font and hint properties all equal those of this object.
     *
     * @param obj The Object to be compared.
     * @return true If the objects are font properties with the same values, else false.
     */
    @Override
    public boolean equals( final Object obj)
    {
        if (this == obj)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain FontProperty.
        if (obj == null || getClass() != obj.getClass())
            return false;

        FontProperty that = (FontProperty)obj;

        // All nine fields take part, compared in name/theme pairs; hashCode must use this same set
        // of fields.
        if (!ascii.equals( that.ascii))
            return false;
        if (!asciiTheme.equals( that.asciiTheme))
            return false;

        if (!cs.equals( that.cs))
            return false;
        if (!csTheme.equals( that.csTheme))
            return false;

        if (!eastAsia.equals( that.eastAsia))
            return false;
        if (!eastAsiaTheme.equals( that.eastAsiaTheme))
            return false;

        if (!hAnsi.equals( that.hAnsi))
            return false;
        if (!hAnsiTheme.equals( that.hAnsiTheme))
            return false;

        if (!hint.equals( that.hint))
            return false;

        return true;
    }

    /**
     * Returns a hash code for this FontProperty object.
     *
     * @return The hash code.
     */
    @Override
    public int hashCode()
    {
        int result;

        // Combines the same nine fields as equals (order differs but does not matter), so equal
        // objects hash alike. Multiplying by 31 wraps on int overflow without error.
        result = ascii.hashCode();
        result = 31 * result + cs.hashCode();
        result = 31 * result + eastAsia.hashCode();
        result = 31 * result + hAnsi.hashCode();
        result = 31 * result + asciiTheme.hashCode();
        result = 31 * result + csTheme.hashCode();
        result = 31 * result + eastAsiaTheme.hashCode();
        result = 31 * result + hAnsiTheme.hashCode();
        result = 31 * result + hint.hashCode();

        return result;
    }
}
