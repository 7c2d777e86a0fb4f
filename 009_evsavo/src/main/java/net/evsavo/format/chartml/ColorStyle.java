package net.evsavo.format.chartml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.ColorTransformation;

/**
 * Colors for successive shapes come from themeColors plus a transform that depends on meth and the
 * shape index.
 */
@XmlRootElement(name = "colorStyle")
public class ColorStyle extends BaseXmlProperty {

	/// <summary>
	/// Linear start fade
	/// </summary>
	private final static int LINEAR_SHADE_START = 70000;

	/// <summary>
	/// Linear end skin
	/// </summary>
	private final static int LINEAR_TINT_END = 2000;

	/// <summary>
	/// Linear start color
	/// </summary>
	private final static int LINEAR_TINT_START = 100000;

	/***
	 * Unique identifier of the style
	 */
	@XmlAttribute
	public int id;

	/***
	 * Color Variation.
	 */
	@XmlElement(name = "variation")
	public List<ColorTransformation> colorVariations = new ArrayList<ColorTransformation>();

	/***
	 * Theme color
	 */
	@XmlElement(name = "schemeClr")
	public List<XmlValueProperty> themeColors = new ArrayList<XmlValueProperty>();

	/**
	 * Types of automatically generated variations. Possible values are Cycle, WithinLinear, AcrossLinear,
	 * WithinLinearReversed and AcrossLinearReversed
	 */
	@XmlAttribute(name = "meth")
	private String meth;

	/**
	 * A missing meth means CYCLE. Matching ignores case, so "withinLinear" maps to WITHINLINEAR.
	 * An unknown name makes valueOf throw IllegalArgumentException.
	 */
	public CycleType getCycleType() {
        if (this.meth == null) {
            return CycleType.CYCLE;
        }
		return CycleType.fromValue(this.meth);
	}

	/***
	 * Return the color transformation associated with the index.
	 *
	 * @param index Index of the next shape
	 * @param numDataPoints Number of datapoints in this chart
	 *
	 * @return Color transformation
	 */
	public ColorTransformation getVariationForIndex(int index, int numDataPoints) {
		switch (getCycleType()) {
		case WITHINLINEAR:
			return getWithinLinearVariation(index, numDataPoints);
		case WITHINLINEARREVERSED:
			return getReverseWithinLinearVariation(index, numDataPoints);
		case ACROSSLINEAR:
			return getAcrossLinearVariation(index, numDataPoints);
		case ACROSSLINEARREVERSED:
			return getReverseAcrossLinearVariation(index, numDataPoints);
		default:
			return getCycleVariation(index);
		}
	}

    /**
     * Create the transform for cycle ColorType.
     *
     * @param index Index of the next shape
     * @return      Modified color transform
     */
    private ColorTransformation getCycleVariation(int index) {

        // With no variations, an empty transform is returned, so the theme color is used
        // unchanged.
        if(colorVariations.size() == 0) {
            return new ColorTransformation();
        }

        int variationIndex = 0;
        // Each full pass through themeColors moves to the next variation. With 6 theme colors,
        // indexes 0-5 use variation 0 and 6-11 use variation 1, wrapping by modulo. An empty
        // themeColors with a non-zero index divides by zero.
        if (index != 0)
            // If we have more shapes than we have themecolors then cycle through the styles
            variationIndex = index / this.themeColors.size();

        return this.colorVariations.get(variationIndex % this.colorVariations.size());
    }

    /***
     * Create the transform for the WithinLinear ColorType. The first shape is
     * the darkest and each succeeding shape is made lighter, passing through
     * the original color.
     *
     * @param index Index of the next shape
     * @param numDataPoints Number of datapoints in this chart
     * @return Modified color transform
     */
    private ColorTransformation getWithinLinearVariation(int index, int numDataPoints) {

        // step = 168000 / (n + 2), truncated. With n = 4 the step is 28000 and cycle = 142000 -
        // 28000*index. That gives shade 58000, shade 86000, tint 86000 and tint 58000.
        // numDataPoints of -2 divides by zero.
        int step = ((LINEAR_SHADE_START + LINEAR_TINT_START - LINEAR_TINT_END) / (numDataPoints + 2));

        int cycle = LINEAR_TINT_START + (LINEAR_SHADE_START - step) - (index * step);

        return createLinearColorTransform(cycle);

    }

    /***
     * Create the transform for the ReverseWithinLinear ColorType. Works like
     * WithinLinear with the order of the shapes reversed.
     *
     * @param index index of the next shape
     * @param numDataPoints Number of datapoints in this chart
     * @return Modified color transform
     */
    private ColorTransformation getReverseWithinLinearVariation(int index, int numDataPoints) {
        // Maps index i to n-1-i, so index 0 gets the last shape's transform.
        return getWithinLinearVariation(numDataPoints - index - 1, numDataPoints);
    }

    /***
     * Create the transform for the AcrossLinear ColorType. The first shape is
     * the darkest and we add lightness to the succeeding shapes until we have
     * cycled through all the shapes.
     *
     * @param index Index of the next shape
     * @param numDataPoints Number of datapoints in this chart
     * @return Modified color transform
     */
    private ColorTransformation getAcrossLinearVariation(int index, int numDataPoints) {
        // Value = 170000 - index*(168000/n). With n = 4 that gives shade 30000, shade 72000, tint
        // 86000 and tint 44000. numDataPoints of 0 throws ArithmeticException.
        int offsetVal = LINEAR_TINT_END * 84;
        return createLinearColorTransform((LINEAR_SHADE_START + LINEAR_TINT_START)
                - (index * (offsetVal / numDataPoints)));
    }

    /***
     * Create the transform for the ReverseAcrossLinear ColorType. Works like
     * AcrossLinear with the order of the shapes reversed.
     *
     * @param index         Index of the next shape
     * @param numDataPoints Number of datapoints in this chart
     * @return Modified color transform
     */
    private ColorTransformation getReverseAcrossLinearVariation(int index, int numDataPoints) {
        return getAcrossLinearVariation(numDataPoints - index - 1, numDataPoints);
    }

    /***
     * Create a linear transform.
     *
     * @param value Tint:Shade value
     * @return Color transform
     */
    private ColorTransformation createLinearColorTransform(int value) {

        ColorTransformation colorVariation = new ColorTransformation();

        // Values above 100000 become shade 200000 - value, so 142000 becomes shade 58000. Values
        // at or below 100000 are used directly as tint, so 100000 is tint 100000.
        if (value > LINEAR_TINT_START) {
            // calc the shade
            int tmp = value - LINEAR_TINT_START;
            tmp = LINEAR_TINT_START - tmp;
            colorVariation.shade.setValue(String.valueOf(tmp));
        } else {
            // calc the tint
            colorVariation.tint.setValue(String.valueOf(value));
        }
        return colorVariation;
    }

    /**
     * Types of color transformations. The algorithm for each type is documented locally
     */
    public enum CycleType {
        CYCLE,
        WITHINLINEAR,
        ACROSSLINEAR,
        WITHINLINEARREVERSED,
        ACROSSLINEARREVERSED;

        public static CycleType fromValue(String value) {
            return CycleType.valueOf(value.toUpperCase());
        }
    }
}
