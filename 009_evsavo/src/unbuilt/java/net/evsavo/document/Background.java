/*
 * Models an immutable fill for a cell or table: a pattern code, a pattern colour drawn over a
 * background colour, a shading amount in hundredths of a percent, and optional gradient data.
 * Constructors turn pattern names into codes and shading, in either dashed or camelCase form or as
 * named fills such as "lightGray", or take every field directly or from a BackgroundSpec. Changes
 * never modify an instance: mergeWith builds a new one in which each non-null argument replaces
 * the matching field. Readers query the fill through isNoFill, getPatternName and getEffectiveRgb,
 * which mixes the two colours by the shading for a given theme.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.model.BackgroundSpec;
import net.evsavo.util.AssertException;

/**
 * a background for a cell, table...
 */
public final class Background implements Serializable {
    /**
     * Built by the no-argument constructor, so it has both colours PRESET_FIRST, shading 0 and
     * pattern NIL, which makes isNoFill return true.
     */
    public static Background DEFAULT = new Background();

    /* background patterns (values for backPattern). */
    public static final int NIL = -1;
    /**
     * Pattern codes run from 0 to 16 with no gaps. getPatternName switches on them, so a new code
     * needs its own case there or it falls into the shading-based default branch.
     */
    public static final int SOLID = 0;
    public static final int THIN_HORZ_STRIPE = 1;
    public static final int THIN_VERT_STRIPE = 2;
    public static final int THIN_REVERSE_DIAG_STRIPE = 3;
    public static final int THIN_DIAG_STRIPE = 4;
    public static final int THIN_HORZ_CROSS = 5;
    public static final int THIN_DIAG_CROSS = 6;
    public static final int HORZ_STRIPE = 7;
    public static final int VERT_STRIPE = 8;
    public static final int REVERSE_DIAG_STRIPE = 9;
    public static final int DIAG_STRIPE = 10;
    public static final int HORZ_CROSS = 11;
    public static final int DIAG_CROSS = 12;
    public static final int DARK_TRELLIS = 13;
    public static final int LIGHT_TRELLIS = 14;
    public static final int GRADIENT = 15;
    public static final int CLEAR = 16;

    /**
     * The pattern colour is drawn over the background colour. getEffectiveRgb resolves them
     * through ColorProperty.resolve with the theme, passing WHITE for the pattern and BLACK for
     * the background.
     */
    private final ColorProperty colorPattern;
    private final ColorProperty colorBackground;
    /**
     * Holds the pattern name the instance was built from. The three-argument name constructor
     * stores the camelCase form for stripes and crosses, so "horz-stripe" is kept as "horzStripe".
     * isNoFill treats the value "none" as no fill.
     */
    private final String val;
    /**
     * Measured in hundredths of a percent, so 10000 is full and 2500 is 25%. Many patterned
     * constructors leave it null, and the code that reads it treats null as a default.
     */
    private final Integer shadingPercent;

    /**
     * pattern to show. One of the pattern codes above.
     */
    private final Integer backPattern;

    /**
     * Null unless given to the six-argument, full or spec constructor, or replaced through
     * mergeWith. Nothing in this class reads it except the getter, equals and hashCode.
     */
    private final Integer backPatternOffset;

    /**
     * Only valid if backPattern == GRADIENT.
     */
    private final List<GradientStop> gradientStops;
    /**
     * These gradient fields are stored by the gradient, full, copy and spec constructors and
     * passed through mergeWith unchanged. This class reads them only through their getters, equals
     * and hashCode.
     */
    private final String gradientType;
    private final Double gradientValue1;
    private final Double gradientValue2;
    private final Double gradientValue3;
    private final Double gradientValue4;
    private final Double gradientValue5;

    /**
     * Creates a background with no pattern and no shading.
     */
    public Background() {
        colorPattern = ColorProperty.PRESET_FIRST;
        colorBackground = ColorProperty.PRESET_FIRST;
        val = null;
        shadingPercent = 0;
        // A NIL pattern makes isNoFill return true, whatever colours and shading the instance
        // holds.
        backPattern = NIL;
        backPatternOffset = null;
        gradientStops = null;
        gradientType = null;
        gradientValue1 = gradientValue2 = gradientValue3 = gradientValue4 = gradientValue5 = null;
    }

    /**
     * Creates a solid background with the passed shading.
     *
     * @param shadingPercent the shading, in hundredths of a percent (10000 is full).
     */
    public Background(int shadingPercent) {
        // With a SOLID pattern, non-null preset colours and a null val, isNoFill returns false, so
        // this constructor always yields a visible fill.
        colorPattern = ColorProperty.PRESET_SECOND;
        colorBackground = ColorProperty.PRESET_SECOND;
        val = null;
        this.shadingPercent = shadingPercent;
        backPattern = SOLID;
        backPatternOffset = null;
        gradientStops = null;
        gradientType = null;
        gradientValue1 = gradientValue2 = gradientValue3 = gradientValue4 = gradientValue5 = null;
    }

    /**
     * The gradient fields stay null, so getGradientStops and getLastGradientStop cannot be used on
     * a background built this way.
     */
    public Background(ColorProperty colorPattern, ColorProperty colorBackground, String val, Integer shadingPercent, Integer backPattern) {
        this.colorPattern = colorPattern;
        this.colorBackground = colorBackground;
        this.val = val;
        this.shadingPercent = shadingPercent;
        this.backPattern = backPattern;
        this.backPatternOffset = null;
        gradientStops = null;
        gradientType = null;
        gradientValue1 = gradientValue2 = gradientValue3 = gradientValue4 = gradientValue5 = null;
    }

    /**
     * Matches the five-argument constructor but also stores the pattern offset. mergeWith(...)
     * with six arguments delegates to this constructor.
     */
    public Background(ColorProperty colorPattern, ColorProperty colorBackground, String val, Integer shadingPercent, Integer backPattern, Integer backPatternOffset) {
        this.colorPattern = colorPattern;
        this.colorBackground = colorBackground;
        this.val = val;
        this.shadingPercent = shadingPercent;
        this.backPattern = backPattern;
        this.backPatternOffset = backPatternOffset;
        gradientStops = null;
        gradientType = null;
        gradientValue1 = gradientValue2 = gradientValue3 = gradientValue4 = gradientValue5 = null;
    }

    /**
     * For gradient only.
     */
    public Background(String gradientType, Double gradientValue1, Double gradientValue2, Double gradientValue3, Double gradientValue4, Double gradientValue5) {
        // Both colours are null, so getEffectiveRgb returns null for a gradient. The stop list
        // starts empty, so getLastGradientStop returns null.
        colorPattern = null;
        colorBackground = null;
        val = null;
        shadingPercent = null;
        backPattern = GRADIENT;
        backPatternOffset = null;
        gradientStops = new ArrayList<GradientStop>();
        this.gradientType = gradientType;
        this.gradientValue1 = gradientValue1;
        this.gradientValue2 = gradientValue2;
        this.gradientValue3 = gradientValue3;
        this.gradientValue4 = gradientValue4;
        this.gradientValue5 = gradientValue5;
    }

    /**
     * Creates a background with all values given.
     */
    public Background(ColorProperty colorPattern, ColorProperty colorBackground, String val, Integer shadingPercent, Integer backPattern, Integer backPatternOffset, List<GradientStop> gradientStops, String gradientType, Double gradientValue1, Double gradientValue2, Double gradientValue3, Double gradientValue4, Double gradientValue5) {
        // Stores the gradientStops list exactly as given, with no copy, so later changes the
        // caller makes to that list show through. The thirteen-argument mergeWith copies the list
        // before calling here.
        this.colorPattern = colorPattern;
        this.colorBackground = colorBackground;
        this.val = val;
        this.shadingPercent = shadingPercent;
        this.backPattern = backPattern;
        this.backPatternOffset = backPatternOffset;
        this.gradientStops = gradientStops;
        this.gradientType = gradientType;
        this.gradientValue1 = gradientValue1;
        this.gradientValue2 = gradientValue2;
        this.gradientValue3 = gradientValue3;
        this.gradientValue4 = gradientValue4;
        this.gradientValue5 = gradientValue5;
    }
    
    /**
     * The gradient fields are cleared first because every branch below returns early. The final
     * fields those branches do not assign would otherwise stay unset.
     */
    public Background(String val, ColorProperty colorPattern, ColorProperty colorBackground) {
        gradientStops = null;
        gradientType = null;
        gradientValue1 = gradientValue2 = gradientValue3 = gradientValue4 = gradientValue5 = null;

        // Exact names are tested first and the "pct" prefixes last. A name only reaches startsWith
        // after it has failed every equals test, and the equals tests accept a null val, but
        // startsWith does not, so val must be non-null once it gets there.
        if ("nil".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            this.val = val;
            backPatternOffset = null;
            backPattern = NIL;
            shadingPercent = 0;
            return;

        } else if ("clear".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            this.val = val;
            backPatternOffset = null;
            backPattern = CLEAR;
            shadingPercent = 0;
            return;

        } else if ("solid".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            this.val = val;
            backPatternOffset = null;
            backPattern = SOLID;
            shadingPercent = 10000;
            return;

        } else if ("horz-stripe".equals(val) || "horzStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = HORZ_STRIPE;
            this.val = "horzStripe";
            return;

        } else if ("vert-stripe".equals(val) || "vertStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = VERT_STRIPE;
            this.val = "vertStripe";
            return;

        } else if ("reverse-diag-stripe".equals(val) || "reverseDiagStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = REVERSE_DIAG_STRIPE;
            this.val = "reverseDiagStripe";
            return;

        } else if ("diag-stripe".equals(val) || "diagStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = DIAG_STRIPE;
            this.val = "diagStripe";
            return;

        } else if ("horz-cross".equals(val) || "horzCross".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = HORZ_CROSS;
            this.val = "horzCross";
            return;

        } else if ("diag-cross".equals(val) || "diagCross".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = DIAG_CROSS;
            this.val = "diagCross";
            return;

        } else if ("thin-horz-stripe".equals(val) || "thinHorzStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = THIN_HORZ_STRIPE;
            this.val = "thinHorzStripe";
            return;

        } else if ("thin-vert-stripe".equals(val) || "thinVertStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = THIN_VERT_STRIPE;
            this.val = "thinVertStripe";
            return;

        } else if ("thin-reverse-diag-stripe".equals(val) || "thinReverseDiagStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = THIN_REVERSE_DIAG_STRIPE;
            this.val = "thinReverseDiagStripe";
            return;

        } else if ("thin-diag-stripe".equals(val) || "thinDiagStripe".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = THIN_DIAG_STRIPE;
            this.val = "thinDiagStripe";
            return;

        } else if ("thin-horz-cross".equals(val) || "thinHorzCross".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = THIN_HORZ_CROSS;
            this.val = "thinHorzCross";
            return;

        } else if ("thin-diag-cross".equals(val) || "thinDiagCross".equals(val)) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            shadingPercent = null;
            backPatternOffset = null;
            backPattern = THIN_DIAG_CROSS;
            this.val = "thinDiagCross";
            return;

        } else if (val.startsWith("pct-")) {
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            this.val = val;
            backPattern = NIL;
            backPatternOffset = null;
            shadingPercent = Integer.parseInt(val.substring(4)) * 100;
            return;

        } else if (val.startsWith("pct")) {
            // A plain "pct" name gives a SOLID pattern instead of NIL: "pct25" becomes substring
            // "25", and 25 × 100 = 2500.
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            this.val = val;
            backPattern = SOLID;
            backPatternOffset = null;
            shadingPercent = Integer.parseInt(val.substring(3)) * 100;
            return;
            
        } else {
            // anything else is expected to be "none".
            AssertException._assert("none".equals(val)) ;
            // A "none" val is stored with a SOLID pattern and null shading. isNoFill still returns
            // true for it through its val check.
            this.colorPattern = colorPattern;
            this.colorBackground = colorBackground;
            this.val = val;
            shadingPercent = null;
            backPattern = SOLID;
            backPatternOffset = null;
        }
    }

    /**
     * A new background using the passed val for the pattern. If null, empty, "none" or unrecognized, no pattern is set.
     */
    public Background(String val) {
        // Both colours are always PRESET_SECOND here, and val is kept exactly as passed even when
        // it is not recognised.
        colorPattern = ColorProperty.PRESET_SECOND;
        colorBackground = ColorProperty.PRESET_SECOND;
        this.val = val;
        backPatternOffset = null;
        gradientStops = null;
        gradientType = null;
        gradientValue1 = gradientValue2 = gradientValue3 = gradientValue4 = gradientValue5 = null;
        // A null, empty or "none" val, and any unrecognised name (the final else), gives a NIL
        // pattern and null shading, so isNoFill returns true.
        if ((val == null) || (val.length() == 0) || ("none".equals(val))) {
            backPattern = NIL;
            shadingPercent = null;
        } else if ("solid".equals(val)) {
            backPattern = SOLID;
            shadingPercent = 10000;
        } else if ("darkDown".equals(val)) {
            backPattern = REVERSE_DIAG_STRIPE;
            shadingPercent = null;
        } else if ("darkGray".equals(val)) {
            // The gray names become a NIL pattern with only a shading value. "darkGray" is 75 ×
            // 100 = 7500, and "gray0625" is 625, that is 6.25%.
            backPattern = NIL;
            shadingPercent = 75 * 100;
        } else if ("darkGrid".equals(val)) {
            backPattern = HORZ_CROSS;
            shadingPercent = null;
        } else if ("darkHorizontal".equals(val)) {
            backPattern = HORZ_STRIPE;
            shadingPercent = null;
        } else if ("darkTrellis".equals(val)) {
            backPattern = DARK_TRELLIS;
            shadingPercent = null;
        } else if ("darkUp".equals(val)) {
            backPattern = DIAG_STRIPE;
            shadingPercent = null;
        } else if ("darkVertical".equals(val)) {
            backPattern = VERT_STRIPE;
            shadingPercent = null;
        } else if ("gray0625".equals(val)) {
            backPattern = NIL;
            shadingPercent = 625;
        } else if ("gray125".equals(val)) {
            backPattern = NIL;
            shadingPercent = 1250;
        } else if ("lightDown".equals(val)) {
            backPattern = THIN_REVERSE_DIAG_STRIPE;
            shadingPercent = null;
        } else if ("lightGray".equals(val)) {
            backPattern = NIL;
            shadingPercent = 25 * 100;
        } else if ("lightGrid".equals(val)) {
            backPattern = THIN_HORZ_CROSS;
            shadingPercent = null;
        } else if ("lightHorizontal".equals(val)) {
            backPattern = THIN_HORZ_STRIPE;
            shadingPercent = null;
        } else if ("lightTrellis".equals(val)) {
            backPattern = LIGHT_TRELLIS;
            shadingPercent = null;
        } else if ("lightUp".equals(val)) {
            backPattern = THIN_DIAG_STRIPE;
            shadingPercent = null;
        } else if ("lightVertical".equals(val)) {
            backPattern = THIN_VERT_STRIPE;
            shadingPercent = null;
        } else if ("mediumGray".equals(val)) {
            backPattern = NIL;
            shadingPercent = 50 * 100;
        } else {
            backPattern = NIL;
            shadingPercent = null;
        }
    }

    /**
     * The stop list is copied into a new ArrayList, so the two instances do not share it. The
     * colour objects are shared by reference.
     */
    public Background(Background background) {
        this.colorPattern = background.colorPattern;
        this.colorBackground = background.colorBackground;
        this.val = background.val;
        this.shadingPercent = background.shadingPercent;
        this.backPattern = background.backPattern;
        this.backPatternOffset = background.backPatternOffset;
        if (background.gradientStops != null)
            gradientStops = new ArrayList<GradientStop>(background.gradientStops);
        else
            gradientStops = null;
        this.gradientType = background.gradientType;
        this.gradientValue1 = background.gradientValue1;
        this.gradientValue2 = background.gradientValue2;
        this.gradientValue3 = background.gradientValue3;
        this.gradientValue4 = background.gradientValue4;
        this.gradientValue5 = background.gradientValue5;
    }

    /**
     * Each non-null argument replaces the field; a null argument keeps this instance's value.
     * Because this calls the six-argument constructor, the result always has null gradient fields.
     * For example, DEFAULT.mergeWith(null, null, null, 5000, null, null) keeps the NIL pattern and
     * the colours but sets the shading to 5000.
     */
    public Background mergeWith(ColorProperty colorPattern, ColorProperty colorBackground, String val, Integer shadingPercent, Integer backPattern, Integer backPatternOffset ) {
        return new Background(
                colorPattern != null ? colorPattern : this.colorPattern,
                colorBackground != null ? colorBackground : this.colorBackground,
                val != null ? val : this.val,
                shadingPercent != null ? shadingPercent : this.shadingPercent,
                backPattern != null ? backPattern : this.backPattern,
                backPatternOffset != null ? backPatternOffset : this.backPatternOffset);
    }

    /**
     * A non-null stop list is copied before use. A null one keeps a reference to this instance's
     * own list, so the two backgrounds then share it.
     */
    public Background mergeWith(ColorProperty colorPattern, ColorProperty colorBackground, String val, Integer shadingPercent, Integer backPattern, Integer backPatternOffset,
            List<GradientStop> gradientStops, String gradientType,Double gradientValue1, Double gradientValue2, Double gradientValue3, Double gradientValue4, Double gradientValue5) {
        return new Background(
                colorPattern != null ? colorPattern : this.colorPattern,
                colorBackground != null ? colorBackground : this.colorBackground,
                val != null ? val : this.val,
                shadingPercent != null ? shadingPercent : this.shadingPercent,
                backPattern != null ? backPattern : this.backPattern,
                backPatternOffset != null ? backPatternOffset : this.backPatternOffset,
                gradientStops != null ? new ArrayList<GradientStop>(gradientStops) : this.gradientStops,
                gradientType != null ? gradientType : this.gradientType,
                gradientValue1 != null ? gradientValue1 : this.gradientValue1,
                gradientValue2 != null ? gradientValue2 : this.gradientValue2,
                gradientValue3 != null ? gradientValue3 : this.gradientValue3,
                gradientValue4 != null ? gradientValue4 : this.gradientValue4,
                gradientValue5 != null ? gradientValue5 : this.gradientValue5);
    }

    /**
     * Returns true if this background is set to no fill.
     *
     * @return true if this background is set to no fill.
     */
    public boolean isNoFill() {
        // There are three no-fill cases: a null or NIL pattern; a SOLID pattern with both colours
        // null; or any other pattern whose val is "none". For example, the gradient constructor
        // yields GRADIENT with a null val, so the result is false.
        if ((backPattern == null) || (backPattern == NIL))
            return true;
        if ((backPattern == SOLID) && (colorBackground == null) && (colorPattern == null))
            return true;
        else
            return val != null && val.equals("none");
    }

    public ColorProperty getColorPattern() {
        return colorPattern;
    }

    /**
     * Null when there is no pattern colour. getEffectiveRgb uses this result only after checking
     * that colorPattern is non-null.
     */
    public RgbColor getColorPatternRgb(Theme theme) {
        return colorPattern == null ? null : colorPattern.resolve(theme, RgbColor.WHITE);
    }

    public ColorProperty getColorBackground() {
        return colorBackground;
    }

    public RgbColor getColorBackgroundRgb(Theme theme) {
        return colorBackground == null ? null : colorBackground.resolve(theme, RgbColor.BLACK);
    }

    /**
     * Returns null when there is no background colour. Otherwise it scales the background colour
     * by (10000 - shading) / 10000 and adds the pattern colour scaled by shading / 10000, using
     * integer division. With shading 2500, a background red of 200 becomes 200 - 200 * 2500 /
     * 10000 = 150. A pattern red of 100 adds 100 - 100 * 7500 / 10000 = 25, giving 175.
     */
    public RgbColor getEffectiveRgb(Theme theme, ElementChar ec) {
        RgbColor backColor = getColorBackgroundRgb(theme);
        if (backColor == null)
            return null;
        // A null shading is replaced by 1 before the arithmetic below.
        int shadingPercent = (this.shadingPercent != null) ? this.shadingPercent : 1;
        int red = (backColor.getRed() - backColor.getRed() * shadingPercent / 10000);
        int green = (backColor.getGreen() - backColor.getGreen() * shadingPercent / 10000);
        int blue = (backColor.getBlue() - backColor.getBlue() * shadingPercent / 10000);
        if ((colorPattern != null) && (colorPattern.toString() != null)) {
            RgbColor patternColor = getColorPatternRgb(theme);
            red += (patternColor.getRed() - patternColor.getRed() * (10000 - shadingPercent) / 10000);
            green += (patternColor.getGreen() - patternColor.getGreen() * (10000 - shadingPercent) / 10000);
            blue += (patternColor.getBlue() - patternColor.getBlue() * (10000 - shadingPercent) / 10000);
        }

        // Each channel is capped at 255, because the two scaled parts can add up to more than 255
        // after truncation.
        return new RgbColor(Math.min(255, red), Math.min(255, green), Math.min(255, blue));

    }

    public String getVal() {
        return val;
    }

    public Integer getShadingPercent() {
        return shadingPercent;
    }

    public Integer getBackPattern() {
        return backPattern;
    }

    public Integer getBackPatternOffset() {
        return backPatternOffset;
    }

    /**
     * The switch unboxes backPattern, so backPattern must not be null when this is called.
     */
    public String getPatternName() {
        switch (backPattern) {
            case THIN_HORZ_STRIPE:
                return "thinHorzStripe";
            case THIN_VERT_STRIPE:
                return "thinVertStripe";
            case THIN_REVERSE_DIAG_STRIPE:
                return "thinReverseDiagStripe";
            case THIN_DIAG_STRIPE:
                return "thinDiagStripe";
            case THIN_HORZ_CROSS:
                return "thinHorzCross";
            case THIN_DIAG_CROSS:
                return "thinDiagCross";
            case HORZ_STRIPE:
                return "horzStripe";
            case VERT_STRIPE:
                return "vertStripe";
            case REVERSE_DIAG_STRIPE:
                return "reverseDiagStripe";
            case DIAG_STRIPE:
                return "diagStripe";
            case HORZ_CROSS:
                return "horzCross";
            case DIAG_CROSS:
                return "diagCross";
            // NIL, SOLID, CLEAR, GRADIENT and the trellis codes have no name here and fall back to
            // the shading. 0 gives "clear", 10000 gives "solid", and anything else gives "pct"
            // plus the whole percent, truncated: 2500 gives "pct25", 625 gives "pct6". A null
            // shading counts as 0.
            default:
                int shading = (getShadingPercent() != null) ? getShadingPercent() : 0;
                if (shading == 0)
                    return "clear";
                else if (shading == 10000)
                    return "solid";
                else
                    return "pct" + Integer.toString(shading / 100);
        }
    }

    /**
     * Maps a camelCase pattern name to a pattern code. A null name, or any name not listed, gives
     * SOLID.
     */
    private static int patternCodeOf(String pattern) {
        if (pattern == null)
            return SOLID;
        if ("thinHorzStripe".equals(pattern))
            return THIN_HORZ_STRIPE;
        else if ("thinVertStripe".equals(pattern))
            return SOLID;
        else if ("thinReverseDiagStripe".equals(pattern))
            return THIN_REVERSE_DIAG_STRIPE;
        else if ("thinDiagStripe".equals(pattern))
            return THIN_DIAG_STRIPE;
        else if ("thinHorzCross".equals(pattern))
            return THIN_HORZ_CROSS;
        else if ("thinDiagCross".equals(pattern))
            return THIN_DIAG_CROSS;
        else if ("horzStripe".equals(pattern))
            return HORZ_STRIPE;
        else if ("vertStripe".equals(pattern))
            return VERT_STRIPE;
        else if ("reverseDiagStripe".equals(pattern))
            return REVERSE_DIAG_STRIPE;
        else if ("diagStripe".equals(pattern))
            return DIAG_STRIPE;
        else if ("horzCross".equals(pattern))
            return HORZ_CROSS;
        else if ("diagCross".equals(pattern))
            return DIAG_CROSS;
        return SOLID;
    }

    /**
     * Returns a new list, so callers cannot change the stops held here. It requires a non-null
     * list, which only the gradient, full, copy, spec or merge paths can supply.
     */
    public List<GradientStop> getGradientStops() {
        return new ArrayList<GradientStop>(gradientStops);
    }

    /**
     * Requires a non-null stop list, as getGradientStops does. It returns null when the list is
     * empty.
     */
    public GradientStop getLastGradientStop() {
        int cnt = gradientStops.size();
        if (cnt > 0)
            return gradientStops.get(cnt - 1);
        return null;
    }

    public String getGradientType() {
        return gradientType;
    }

    public Double getGradientValue1() {
        return gradientValue1;
    }

    public Double getGradientValue2() {
        return gradientValue2;
    }

    public Double getGradientValue3() {
        return gradientValue3;
    }

    public Double getGradientValue4() {
        return gradientValue4;
    }

    public Double getGradientValue5() {
        return gradientValue5;
    }

    /**
     * Compares all thirteen fields, treating two nulls as equal. A val that differs only in
     * spelling (for example "pct-25" against "pct25") makes two instances unequal, even though
     * their shading is the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Background that = (Background)o;

        if (colorPattern != null ? !colorPattern.equals(that.colorPattern) : that.colorPattern != null) return false;
        if (colorBackground != null ? !colorBackground.equals(that.colorBackground) : that.colorBackground != null) return false;
        if (val != null ? !val.equals(that.val) : that.val != null) return false;
        if (shadingPercent != null ? !shadingPercent.equals(that.shadingPercent) : that.shadingPercent != null) return false;
        if (backPattern != null ? !backPattern.equals(that.backPattern) : that.backPattern != null) return false;
        if (backPatternOffset != null ? !backPatternOffset.equals(that.backPatternOffset) : that.backPatternOffset != null) return false;
        // GradientStop does not override equals, so List.equals compares stops by identity. Two
        // lists holding separate but identical stops are therefore unequal.
        if (gradientStops != null ? !gradientStops.equals(that.gradientStops) : that.gradientStops != null) return false;
        if (gradientType != null ? !gradientType.equals(that.gradientType) : that.gradientType != null) return false;
        if (gradientValue1 != null ? !gradientValue1.equals(that.gradientValue1) : that.gradientValue1 != null) return false;
        if (gradientValue2 != null ? !gradientValue2.equals(that.gradientValue2) : that.gradientValue2 != null) return false;
        if (gradientValue3 != null ? !gradientValue3.equals(that.gradientValue3) : that.gradientValue3 != null) return false;
        if (gradientValue4 != null ? !gradientValue4.equals(that.gradientValue4) : that.gradientValue4 != null) return false;
        if (gradientValue5 != null ? !gradientValue5.equals(that.gradientValue5) : that.gradientValue5 != null) return false;

        return true;
    }

    /**
     * Combines the same thirteen fields as equals with the usual multiply-by-31 pattern, so equal
     * instances get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = colorPattern != null ? colorPattern.hashCode() : 0;
        result = 31 * result + (colorBackground != null ? colorBackground.hashCode() : 0);
        result = 31 * result + (val != null ? val.hashCode() : 0);
        result = 31 * result + (shadingPercent != null ? shadingPercent.hashCode() : 0);
        result = 31 * result + (backPattern != null ? backPattern.hashCode() : 0);
        result = 31 * result + (backPatternOffset != null ? backPatternOffset.hashCode() : 0);
        result = 31 * result + (gradientStops != null ? gradientStops.hashCode() : 0);
        result = 31 * result + (gradientType != null ? gradientType.hashCode() : 0);
        result = 31 * result + (gradientValue1 != null ? gradientValue1.hashCode() : 0);
        result = 31 * result + (gradientValue2 != null ? gradientValue2.hashCode() : 0);
        result = 31 * result + (gradientValue3 != null ? gradientValue3.hashCode() : 0);
        result = 31 * result + (gradientValue4 != null ? gradientValue4.hashCode() : 0);
        result = 31 * result + (gradientValue5 != null ? gradientValue5.hashCode() : 0);
        return result;
    }

    /**
     * Leaves out the offset and the gradient fields, so two instances that equals tells apart can
     * print the same.
     */
    @Override
    public String toString() {
        return "Background{" +
                "colorPattern=" + colorPattern +
                ", colorBackground=" + colorBackground +
                ", val=" + val +
                ", shadingPercent=" + shadingPercent +
                ", backPattern=" + backPattern + '}';
    }

    //
    // Constructor that takes a BackgroundSpec; values it does not hold take the defaults.
    //
    public Background(BackgroundSpec that) {
        // An empty spec gives the same field values as the no-argument constructor: PRESET_FIRST
        // colours, shading 0 and a NIL pattern.
        if (that.colorPattern != null) {
            colorPattern = that.colorPattern;
        } else {
            colorPattern = ColorProperty.PRESET_FIRST;
        }
        if (that.colorBackground != null) {
            colorBackground = that.colorBackground;
        } else {
            colorBackground = ColorProperty.PRESET_FIRST;
        }
        if (that.val != null) {
            val = that.val;
        } else {
            val = null;
        }
        if (that.shadingPercent != null) {
            shadingPercent = that.shadingPercent;
        } else {
            shadingPercent = 0;
        }
        if (that.backPattern != null) {
            backPattern = that.backPattern;
        } else {
            backPattern = Background.NIL;
        }
        if (that.backPatternOffset != null) {
            backPatternOffset = that.backPatternOffset;
        } else {
            backPatternOffset = null;
        }
        if (that.gradientStops != null) {
            // The spec's list is held by reference, not copied, unlike in the copy constructor.
            gradientStops = that.gradientStops;
        } else {
            gradientStops = null;
        }
        if (that.gradientType != null) {
            gradientType = that.gradientType;
        } else {
            gradientType = null;
        }
        if (that.gradientValue1 != null) {
            gradientValue1 = that.gradientValue1;
        } else {
            gradientValue1 = null;
        }
        if (that.gradientValue2 != null) {
            gradientValue2 = that.gradientValue2;
        } else {
            gradientValue2 = null;
        }
        if (that.gradientValue3 != null) {
            gradientValue3 = that.gradientValue3;
        } else {
            gradientValue3 = null;
        }
        if (that.gradientValue4 != null) {
            gradientValue4 = that.gradientValue4;
        } else {
            gradientValue4 = null;
        }
        if (that.gradientValue5 != null) {
            gradientValue5 = that.gradientValue5;
        } else {
            gradientValue5 = null;
        }
    }

    /**
     * An immutable pair of a position and a colour. Since it inherits identity equals and
     * hashCode, lists of stops match only when they hold the very same objects.
     */
    public static final class GradientStop implements Serializable {
        private final double position;
        private final ColorProperty color;

        public GradientStop(double position, ColorProperty color) {
            this.position = position;
            this.color = color;
        }

        public double getPosition() {
            return position;
        }

        public ColorProperty getColor() {
            return color;
        }
    }
}
