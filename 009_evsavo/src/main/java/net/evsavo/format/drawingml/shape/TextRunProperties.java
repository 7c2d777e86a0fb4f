package net.evsavo.format.drawingml.shape;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.text.RichTextBody;

/**
 * Text formatting for a block of text.  The paragraph text properties are always contained here.
 * If {@code <a:p>}, then a {@code <a:defRPr>} (default properties)
 * Each {@code <a:r>} (run) has a {@code <a:rPr>} (char properties).
 * {@code <a:pPr>} (paragraph properties) and {@code <a:endParaRPr>} (end paragraph properties)
 * also contain text formatting (so like a run) - the text formatting for the paragraph as well as for the CR
 * at the end of the paragraph.
 */
@XmlRootElement(name = "defRPr")
public class TextRunProperties extends FillableProperty {

    /**
     * Values are the upper-cased enum names. NOTSET stands for an absent cap attribute.
     */
    public enum TextCapsType {
        ALL,
        NONE,
        NOTSET,
        SMALL;

        public String value() {
            return name();
        }

        /**
         * A null value maps to NOTSET. Any other value is upper-cased first, so valueOf throws
         * IllegalArgumentException on an unknown name.
         */
        public static TextCapsType fromValue(String v) {
            if (v == null)
                return NOTSET;
            return valueOf(v.toUpperCase());
        }
    }

    @XmlAttribute(name = "cap")
    private String cap;
    /**
     * text size in 1/100'ths of a point.
     */
    @XmlAttribute(name = "sz")
    private String fontSize; // in 1/100'th of a pt, so 1000 = 10pts
    @XmlAttribute(name = "b")
    private String boldRaw;
    private BoolProperty bold = new BoolProperty();
    @XmlAttribute(name = "i")
    private String italicRaw;
    private BoolProperty italic = new BoolProperty();
    @XmlAttribute(name = "baseline")
    private int baseline = 0; // positive = super script, negative = subscript
    @XmlElement(name = "latin")
    private TypefaceProperty latinTypeface;
    @XmlElement(name = "ea")
    private TypefaceProperty eaTypeface;
    @XmlElement(name = "cs")
    private TypefaceProperty csTypeface;

    @Override
    public void afterUnmarshal(Unmarshaller u, Object parent) {
        // Only the exact string "1" counts as true, so "true" or "on" read as false. When the
        // attribute is absent, the value is stored without marking the property dirty.
        if (boldRaw == null)
            bold.setValueNoDirty(false);
        else
        	bold.setValue(boldRaw.equals("1"));
        if (italicRaw == null)
             italic.setValueNoDirty(false);
        else
        	italic.setValue(italicRaw.equals("1"));
    }

    public TextCapsType getCapsType() {
        return TextCapsType.fromValue(cap);
    }

    public BoolProperty isBold() {
        return bold;
    }

    public BoolProperty isItalic() {
        return italic;
    }

    /**
     * A baseline of zero is neither superscript nor subscript.
     */
    public Boolean isSuperScript() {
        return baseline > 0;
    }

    public Boolean isSubScript() {
        return baseline < 0;
    }

    public String getFontSize() {
        return fontSize;
    }

    /**
     * This only fills in a size that the XML left unset and never overrides a parsed sz. For
     * example, 12.0 points is stored as "1200.0".
     */
    public void setFontSizePts(final double sizePts) {
        if (fontSize == null)
            fontSize = String.valueOf(sizePts * 100);
    }

    /**
     * Font size in points.
     */
    public double getFontSizePts() {
        // With no sz attribute the size is 10 points. Otherwise hundredths are converted, so
        // "1800" gives 18.0. A non-numeric sz throws NumberFormatException.
        if (fontSize == null)
            return 10;
        return Double.parseDouble(fontSize) / 100.0;
    }
    
    /* Return the latin typeface, else the cs typeface, else the ea typeface, with default of Calibri */
    public StringProperty getTypeface() {
    	// The lookup order is latin, then cs, then ea.
    	if(latinTypeface != null)
    		return latinTypeface;
    	if(csTypeface != null)
    		return csTypeface;
    	if(eaTypeface != null)
    		return eaTypeface;
    	// A fresh property is built on each call, so callers never share the fallback instance.
    	XmlValueProperty defTypeface = new XmlValueProperty();
    	defTypeface.setValueNoDirty("Calibri");
    	return defTypeface;
    }
    
    /**
     * Allow text properties to inherit properties from the default text properties.
     */
    @XmlRootElement(name = "rPr")
    public static class CharProperties extends TextRunProperties {
        /**
         * This is only non-null once afterUnmarshal has run, and the overrides below dereference
         * it.
         */
        private TextRunProperties defaultProperties;

        @Override
        public BoolProperty isBold() {
            // The default applies only when the default has a value and this run does not.
            // Otherwise the run's own property wins.
            return defaultProperties.isBold().isSet() && ! super.isBold().isSet() ? defaultProperties.isBold() : super.isBold();
        }

        @Override
        public BoolProperty isItalic() {
            return defaultProperties.isItalic().isSet() && ! super.isItalic().isSet() ? defaultProperties.isItalic() : super.isItalic();
        }
        
        @Override
        public StringProperty getTypeface() {
            return defaultProperties.getTypeface().isSet() && ! super.getTypeface().isSet() ? defaultProperties.getTypeface() : super.getTypeface();
        }

        @Override
        public void afterUnmarshal(Unmarshaller u, Object parent) {
            // The run's own b and i attributes are resolved before the defaults are attached.
            super.afterUnmarshal(u, parent);
            // Only a RichRun parent supplies defaults. Any other parent gets an empty
            // TextRunProperties, so the inheritance checks never see null.
            if (parent instanceof RichTextBody.RichRun)
                defaultProperties = ((RichTextBody.RichRun) parent).getDefaultProperties();
            if (defaultProperties == null)
                defaultProperties = new TextRunProperties();
        }
    }
    
    public static class TypefaceProperty extends XmlValueProperty { //and <ea> and <cs>
	    /**
	     * Putting the annotation on the accessor binds the typeface attribute through getValue and
	     * setValue.
	     */
	    @Override // typeface on <a:latin> (latin character set), <a:ea> (east asia character set), and <a:cs> (Complex script character set)
	    @XmlAttribute(name = "typeface")
	    public String getValue() {
	        return super.getValue();
	    }

	    @Override
	    public void setValue(String newValue) {
	        super.setValue(newValue);
	        this.value = newValue;
	    }
	}
}
