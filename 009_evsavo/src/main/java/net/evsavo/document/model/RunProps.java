/*
 * Character run formatting on top of BaseElementProps: a font, size and spacing values, ToggleProp
 * effects, underline, language, highlight and colour, boxed hidden, noProof and kerning flags, a
 * style name and id, a NamedValue field, line metrics and a property parent.
 */
package net.evsavo.document.model;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.LangProperty;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.word.NamedValue;
import net.evsavo.util.xml.Element2;

public class RunProps extends BaseElementProps {
    public FontProperty font;
    /**
     * size and fontSize are separate fields, so setting one leaves the other untouched.
     */
    public Integer size;
    public String name;
    public Integer spacing;
    public Integer scale;
    /**
     * The ToggleProp fields are objects distinct from the Boolean fields below; both kinds start
     * null.
     */
    public ToggleProp strike;
    public ToggleProp doubleStrike;
    public ToggleProp smallCaps;
    public ToggleProp allCaps;
    public UnderlineProperty underline;
    public LangProperty language;
    public Background highlight;
    public ColorProperty color;
    public ToggleProp shadowOn;
    public ToggleProp outlineOn;
    public ToggleProp emboss;

    public Boolean hidden;
    public Boolean noProof;
    public ToggleProp vanish;
    public ToggleProp bidi;
    public ToggleProp rtl;

    public Boolean kerning;
    public Integer position;
    public Integer charSpacing;
    public Integer baseline;
    public Integer fontSize;
    public Element2 fontFamily;
    public String styleName;
    public String styleId;
    public NamedValue field;


    public Integer lineHeight;
    public Integer lineSpacing;
    public IPropParent parent;
}
