package net.evsavo.chart;

import java.awt.Color;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.ColorTransformation;

/**
 * Applies transformations to a {@link ColorProperty}.
 */
public class ModifiedColorProperty extends ColorProperty
{
    /**
   	 * Fully transparent black as an ARGB value.
    */
    public static final int TRANSPARENT = colorToArgb(new Color(0, 0, 0, 0));

	//HSL adjustments, null when not set
	private Integer hue;
	private Integer saturation;
	private Integer luminance;

	/**
	 * Shared by reference between copies made by the copy constructor and the with-methods, except
	 * where withTransformation replaces it.
	 */
	private ColorTransformation transformation;

    /**
     * Copy constructor: create a brand new ModifiedColorProperty from this source
     * 
     * @param source is the source we are copying from
     */
    public ModifiedColorProperty(ModifiedColorProperty source)
    {
        // Fields declared in ColorProperty are left to the superclass constructor.
        super(source);

        // shallow copy
        hue = source.hue;
        saturation = source.saturation;
        luminance = source.luminance;
        // The transformation object is shared, so changing it through one instance changes it for
        // the other.
        transformation = source.transformation;
    }

    /**
     * Create with no adjustments.
     */
    public ModifiedColorProperty()
    {
        // Never null after construction, which lets toArgb call isSet without a check.
        transformation = new ColorTransformation();
    }

    /**
     * Create with all these values.
     * 
     * Does NOT set the color. Call {@link #withRgb}, {@link #withSchemeColor} or {@link #withRgbHex} to set this.
     * 
     * @param hue
     * @param saturation
     * @param luminance
     * @param lumOffPercent the luminance offset, may be null
     * @param lumModText the luminance modulation as text, may be null or empty
     */
		public ModifiedColorProperty(Integer hue, Integer saturation, Integer luminance, Integer lumOffPercent, final String lumModText)
    {
	    this.hue             = hue;
	    this.saturation      = saturation;
	    this.luminance       = luminance;

		// Example: lumOffPercent 50000 is stored as 12,750,000, which resolve divides by 2.55E07
		// to get 0.5; 100000 stands for 1.0. Inputs beyond ±8,421,504 no longer fit the int once
		// multiplied by 255.
		if (lumOffPercent != null)
        {
			//stored as 255 times the given value
            themeShade.setValue((int)Math.round(lumOffPercent * 2.55E07 / 100000.0));
        }
        if ((lumModText != null) && (lumModText.length() != 0))
        {
            // Throws NumberFormatException for text that is not a whole number, such as "50%" or
            // "1.5".
            long lumModValue = Long.parseLong(lumModText);

            //stored as 255 times the given value
            themeTint.setValue((int)Math.round(lumModValue * 2.55E07 / 100000.0));
        }

        transformation = new ColorTransformation();
    }

    /**
     * Copy with new value.
     * 
     * @param transformation
     * @return new instance.
     */
    public ModifiedColorProperty withTransformation(ColorTransformation transformation)
    {
        ModifiedColorProperty ret = new ModifiedColorProperty(this);

        // Only the copy gets the new transformation; this instance keeps its own.
        ret.transformation = transformation;
        return ret;
    }

		/**
		 * Copy with new colour defined as scheme key.
		 * 
		 * @param value
		 * @return new instance.
		 */
		public ModifiedColorProperty withSchemeColor(String value)
		{
			ModifiedColorProperty ret = new ModifiedColorProperty(this);
	
			// Unlike withRgb and withRgbHex, rgb and the luminance adjustments carry over.
			ret.themeColor.setValue(value);
			return ret;
		}

	    /**
	     * Copy with new colour, clearing the scheme colour and luminance adjustments.
	     * 
	     * @param rgb the colour as text
	     * @return new instance.
	     */
	    public ModifiedColorProperty withRgbHex(final String rgb)
	    {
	        ModifiedColorProperty ret = new ModifiedColorProperty(this);
	        // reset must come first, because it replaces rgb with an empty RgbProperty. Hue,
	        // saturation, luminance and transformation survive it.
	        ret.reset();
	        ret.setValue(rgb);
	        return ret;
	    }

	    /**
	     * Copy with new colour, clearing the scheme colour and luminance adjustments.
	     * 
	     * @param rgb the colour
	     * @return new instance.
	     */
	    public ModifiedColorProperty withRgb(final Color rgb)
	    {
	        ModifiedColorProperty ret = new ModifiedColorProperty(this);
	        ret.reset();
	        ret.setValue(new RgbColor(rgb));
	        return ret;
	  	}

	    /**
	     * Hue adjustment.
	     * 
	     * @return hue
	     */
	    public int getHue() {
	        // Unboxing throws NullPointerException when no hue is set; getSaturation and
	        // getLuminance behave the same way.
	        return hue;
	    }

		  /**
	     * Saturation adjustment.
	     * 
	     * @return saturation
	     */
	    public int getSaturation() {
	        return saturation;
	    }

        @Override
        public RgbColor resolve(Theme theme, RgbColor tint) {

            long modLum = 0, offsetLum = 0;

            // HSL adjustments are resolved by the base class
            if (hue != null || saturation != null) {

                // With hue or saturation set, the linear-light tint path below is skipped.
                return super.resolve(theme, tint);
            }

            // The tint path needs a named theme and a scheme key to look up the base colour.
            if (theme == null || !theme.hasTheme() || !themeColor.isSet()) {

                return super.resolve(theme, tint);
            }

            if (themeTint.isSet()) {

                modLum = themeTint.getValue();
            }

            if (themeShade.isSet()) {
                offsetLum = themeShade.getValue();
            }

            // Dividing by 2.55E07 turns the stored values back into fractions, e.g. a stored
            // 25,500,000 becomes 1.0.
            return applyTints(theme.getThemeColor(themeColor.getValue()), modLum / 2.55E07, offsetLum / 2.55E07);
        }

	  /**
	     * @see net.evsavo.document.ColorProperty#toHsl(net.evsavo.document.RgbColor) 
	     */
	    @Override
	    protected HSLColor toHsl(RgbColor startColor)
	    {
	        HSLColor result = new HSLColor(startColor);
	
	        if (hue != null)
	        {
	            result.scaleLightness(getHue());
	        }
	
	        if (saturation != null)
	        {
	            result.offsetLightness(getSaturation());
	           }
	
	        return result;
	    }

        @Override
        protected boolean hasLumAdjust() {
            // Saturation or luminance alone does not count as a luminance adjustment here.
            return themeTint.isSet() || themeShade.isSet() || hue != null;
        }

        /**
     * Get ARGB of modified Color.
     * 
     * @param theme is the format theme.
     * @return ARGB of this color
     */
    public int toArgb(Theme theme)
    {
        Color rgb = resolve(theme, null).getJavaColor();

        // Only an alpha set on the transformation replaces the resolved alpha; it must be 0-255 or
        // Color throws IllegalArgumentException.
        if (transformation.isSet())
        {
            XmlValueProperty.XmlIntProperty alpha = transformation.getAlpha();
            if (alpha.isSet())
            {
                rgb = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), alpha.getValue());
            }
        }

        // The top byte holds 255 minus alpha, so an opaque colour comes out with a zero top byte.
        return colorToArgb(rgb);
    }

    /**
     * Decodes sRGB, applies lumMod as a blend and lumOff as a clamped multiply, then encodes back.
     * The branches test the fields, not the arguments, so a field set to 0 still runs; a lumOff of
     * 0 gives black.
     */
    private RgbColor applyTints(RgbColor sourceRgb, double tintLumMod, double tintLumOff){
            double red = sourceRgb.getRed() / 255.0;
            double grn = sourceRgb.getGreen() / 255.0;
            double blu = sourceRgb.getBlue() / 255.0;

            //1. Convert to linear
            red = toLinear(red);
            grn = toLinear(grn);
            blu = toLinear(blu);

            //2.Apply tints in proportion to the range with 1.0
            if (themeTint.isSet()) {

                red = blendTint(tintLumMod, red);
                grn = blendTint(tintLumMod, grn);
                blu = blendTint(tintLumMod, blu);
            }
            if (themeShade.isSet()) {
                red = clampedMultiply(tintLumOff, red);
                grn = clampedMultiply(tintLumOff, grn);
                blu = clampedMultiply(tintLumOff, blu);
            }

            //3.Convert to sRGB
            red = toSrgb(red);
            grn = toSrgb(grn);
            blu = toSrgb(blu);

            //scale up to byte values and return results
            double dfactor = 255.0;
            // The helpers clamp each channel to 0..1, so every rounded value lies in 0..255.
            return new RgbColor(
                    (int)Math.round(red * dfactor),
                    (int)Math.round(grn * dfactor),
                    (int)Math.round(blu * dfactor)
            );
        }

        private double toLinear(Double color){
            // sRGB decoding curve, e.g. 0.5 gives about 0.214; inputs below 0 give 0 and above 1
            // give 1.
            if (color < 0) {
                return 0;
            }
            if (color <= 0.04045) {
                return color / 12.92;
            }
            if (color <= 1) {
                return Math.pow((color + 0.055) / 1.055, 2.4);
            }
            return 1f;
        }

        /**
         * Inverse of toLinear with the same clamping; 0.214 encodes back to about 0.5.
         */
        private double toSrgb(double color){
            if (color < 0) {
                return 0;
            }
            if (color <= 0.0031308) {
                return color * 12.92;
            }
            if (color < 1.0) {
                return 1.055 * Math.pow(color , 1/2.4) - 0.055;
            }
            return 1.0;
        }

        /**
         * Result is clamped to 0..1, e.g. 0.8 times 1.5 gives 1.
         */
        private double clampedMultiply(double mux, double v){
            if (v * mux < 0 ){
                return 0;}
            if (v * mux > 1 ){
                return 1;}
            return v * mux;
        }

        /**
         * A positive tint pulls toward 1 (tint 0.25, channel 0.2 gives 0.8); a negative tint
         * scales toward 0 (tint -0.25 gives 0.15); 0 leaves the channel as is.
         */
        private double blendTint(double tint, double colorChannel){
            if (tint > 0){
                return colorChannel * tint + (1-tint);
            }
            return colorChannel * (1+tint);
        }

    /**
     * Luminance adjustment.
     * 
     * @return lum
     */
    public int getLuminance() {
        return luminance;
    }

    /**
     * ARGB value of color.
     * 
     * @param color is the Color we are converting
     * @return color as an int with the upper 8 bits holding 255 minus the alpha, next 8 bits the red, next the green & least significant the blue.
     */
    public static int colorToArgb(Color color)
    {
        // Example: opaque red gives 0x00FF0000; TRANSPARENT gives 0xFF000000, a negative int
        // because 255 shifted left by 24 reaches the sign bit.
        return ((255 - color.getAlpha()) << 24) + (color.getRed() << 16) + (color.getGreen() << 8) + color.getBlue();
    }

    /**
     * Converts int of form 0x00RRGGBB to String of form "RRGGBB" (leading zeros included).
     * 
     * @param rgbValue value to convert, assumes no Alpha channel.
     * @return the converted value
     */
      public static String toHex(int rgbValue) {

          // Pads to at least six digits; larger or negative values print more, e.g. -1 prints
          // FFFFFFFF.
          return String.format("%06X", rgbValue);
      }

      /**
     * Converts int of form 0x00RRGGBB to java.awt.Color.
     * 
     * @param rgbValue value to convert, assumes no Alpha channel.
     * @return the converted value
     */
    public static java.awt.Color fromRgbInt(int rgbValue) {

      // The mask drops the top byte so decode always sees six digits, e.g. 0xFF123456 becomes
      // #123456.
      return java.awt.Color.decode("#" + toHex(rgbValue & 0xFFFFFF));
    }

    @Override
    public void reset()
    {
        // Clears the colour source and luminance adjustments (the RGB value, theme colour name,
        // tint and shade); hue, saturation, luminance and transformation are kept.
        super.reset();
    }

    /**
     * Copy with new value.
     * 
     * @param hue
     * @return new instance.
     */
    public ModifiedColorProperty withHue(int hue)
    {
        ModifiedColorProperty ret = new ModifiedColorProperty(this);

        ret.hue = hue;
        return ret;
    }

    /**
     * Copy with new value.
     * 
     * @param lum
     * @return new instance.
     */
    public ModifiedColorProperty withLuminance(int lum)
    {
        ModifiedColorProperty ret = new ModifiedColorProperty(this);

        ret.luminance = lum;
        return ret;
    }

    /**
     * Copy with new value.
     * 
     * @param saturation
     * @return new instance.
     */
    public ModifiedColorProperty withSaturation(int saturation)
    {
        ModifiedColorProperty ret = new ModifiedColorProperty(this);

        ret.saturation = saturation;
        return ret;
    }
    /**
     * Copy with new value.
     * 
     * @param tint the tint as text, may be null or empty
     * @return new instance.
     */
    public ModifiedColorProperty withTint(final String tint)
    {
    	ModifiedColorProperty ret = new ModifiedColorProperty(this);
        
        // Null or empty text leaves the lumMod copied from this instance.
        if ((tint != null) && (tint.length() != 0))
        {
            long tintValue = Long.parseLong(tint);

            //stored as 255 times the given value
            ret.themeTint.setValue((int)Math.round(tintValue * 2.55E07 / 100000.0));
        }

        return ret;
    }

    /**
     * Copy with new value.
     * 
     * @param shade the shade value
     * @return new instance.
     */
    public ModifiedColorProperty withShade(int shade)
    {
    	ModifiedColorProperty ret = new ModifiedColorProperty(this);

        //stored as 255 times the given value
    	ret.themeShade.setValue((int)Math.round(shade * 2.55E07 / 100000.0));

        return ret;
    }

    /**
     * Changes this instance in place, unlike withShade.
     */
    public void setShade(int shade)
    {
        //stored as 255 times the given value
      themeShade.setValue((int)Math.round(shade * 2.55E07 / 100000.0));
    }
}
