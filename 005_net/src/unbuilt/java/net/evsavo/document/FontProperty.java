package net.evsavo.document;

import java.util.ArrayList;
import java.util.List;

/**
 * Property class to hold information about fonts - that is all the font names (non theme and theme settings).
 */
public class FontProperty extends Property {

    /**
     * The four non-theme names get default values here. The theme names use the no-argument
     * constructor.
     */
    private StringProperty ascii = new StringProperty("Times New Roman"); // ascii font name
    private StringProperty cs = new StringProperty("Times New Roman"); // complex font name
    private StringProperty eastAsia = new StringProperty("MS Mincho"); // east asian font name
    private StringProperty hAnsi = new StringProperty("Times New Roman"); // high ansi font name

    private StringProperty asciiTheme = new StringProperty(); // ascii theme font name
    private StringProperty csTheme = new StringProperty(); // complex theme font name
    private StringProperty eastAsiaTheme = new StringProperty();  // east asian theme font name
    private StringProperty hAnsiTheme = new StringProperty();  // high ansi theme font name

    private IntProperty hint = new IntProperty(0);

    public void assign(FontProperty p_p, int mask) {
        // If any field of the source is set, 0x800 is added to the mask. Every one of the nine
        // sub-properties then receives that same mask. mask is a parameter copy, so the caller's
        // value is unchanged.
        if(p_p.isSet()) mask |= 0x800;
        ascii.assign(p_p.ascii, mask);
        cs.assign(p_p.cs, mask);
        eastAsia.assign(p_p.eastAsia, mask);
        hAnsi.assign(p_p.hAnsi, mask);
        asciiTheme.assign(p_p.asciiTheme, mask);
        csTheme.assign(p_p.csTheme, mask);
        eastAsiaTheme.assign(p_p.eastAsiaTheme, mask);
        hAnsiTheme.assign(p_p.hAnsiTheme, mask);
        hint.assign(p_p.hint, mask);
    }

    public void reset() {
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

    public StringProperty getAscii() {
        return ascii;
    }

    public StringProperty getCs() {
        return cs;
    }

    public StringProperty getEastAsia() {
        return eastAsia;
    }

    public StringProperty gethAnsi() {
        return hAnsi;
    }

    public StringProperty getAsciiTheme() {
        return asciiTheme;
    }

    public StringProperty getCsTheme() {
        return csTheme;
    }

    public StringProperty getEastAsiaTheme() {
        return eastAsiaTheme;
    }

    public StringProperty gethAnsiTheme() {
        return hAnsiTheme;
    }

    public IntProperty getHint() {
        return hint;
    }

    /**
     * Return the name associated with the passed index.
     * @param ftcAsci_p 0 (ascii), 1 (hAnsi), 2 (cs) or 3 (eastAsia).
     * @return The name of the font.
     */
    public String getName(int ftcAsci_p) {
        // Index order is ascii, hAnsi, cs, eastAsia, the order getList uses rather than the field
        // order. Any other index throws IndexOutOfBoundsException.
        switch(ftcAsci_p) {
            case 0: return ascii.getValue();
            case 1: return hAnsi.getValue();
            case 2: return cs.getValue();
            case 3: return eastAsia.getValue();
            default: throw new IndexOutOfBoundsException("Unknown index " + ftcAsci_p);
        }
    }

    /**
     * Return the font property associated with the passed index.
     * @param ftcAsci_p 0 (ascii), 1 (hAnsi), 2 (cs) or 3 (eastAsia).
     * @return The property of the font.
     */
    public StringProperty getFont(int ftcAsci_p) {
        // Same index order as getName. Returns the field itself, so changes through it affect this
        // object.
        switch(ftcAsci_p) {
            case 0: return ascii;
            case 1: return hAnsi;
            case 2: return cs;
            case 3: return eastAsia;
            default: throw new IndexOutOfBoundsException("Unknown index " + ftcAsci_p);
        }
    }

    public void setAllFonts(String font) {
        // Only the four non-theme names change. Theme names and hint keep their values.
        ascii.setValue(font);
        cs.setValue(font);
        eastAsia.setValue(font);
        hAnsi.setValue(font);
    }

    public boolean isSet() {
        // True when any of the nine fields is set, including hint.
        return ascii.isSet() || cs.isSet() || eastAsia.isSet() || hAnsi.isSet() ||
                asciiTheme.isSet() || csTheme.isSet() || eastAsiaTheme.isSet() || hAnsiTheme.isSet() ||
                hint.isSet();
    }

    /**
     * Return true if an theme has been set (but not fontnames - i.e. minor/major fonts).
     *
     * @return True if any theme has been set.
     */
    public boolean isThemesSet() {
        // Ignores the four plain names and hint.
        return asciiTheme.isSet() || csTheme.isSet() || eastAsiaTheme.isSet() || hAnsiTheme.isSet();
    }

    /**
     * Return a list of the values (always sets of 4).
     * @return List of strings (always 4).
     */
    public List getList() {
        // Always four entries in index order 0 to 3, matching getName.
        List list = new ArrayList();
        list.add(ascii.getValue());
        list.add(hAnsi.getValue());
        list.add(cs.getValue());
        list.add(eastAsia.getValue());
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontProperty that = (FontProperty) o;

        if (!ascii.equals(that.ascii)) return false;
        if (!asciiTheme.equals(that.asciiTheme)) return false;
        if (!cs.equals(that.cs)) return false;
        if (!csTheme.equals(that.csTheme)) return false;
        if (!eastAsia.equals(that.eastAsia)) return false;
        if (!eastAsiaTheme.equals(that.eastAsiaTheme)) return false;
        if (!hAnsi.equals(that.hAnsi)) return false;
        if (!hAnsiTheme.equals(that.hAnsiTheme)) return false;
        if (!hint.equals(that.hint)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Covers the same nine fields as equals.
        int result = ascii.hashCode();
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
