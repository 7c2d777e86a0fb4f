/*
 * Binds a colorStyle XML element, with its method attribute, scheme colors and variation list, and
 * picks a color transformation for each data point. getVariationForIndex reads the cycle type from
 * the method attribute and dispatches on it. In cycle mode each run of themeColors.size() indices
 * shares one listed variation. The linear modes ignore the list and compute a single tint or shade
 * value from the index and the data count, which createLinearColorTransform turns into a
 * transformation.
 */
package net.evsavo.format.chartml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.ColorTransformation;

@XmlRootElement(name = "colorStyle")
public class ColorStyle extends BaseXmlProperty {

    /**
     * The linear ramp spans 70000 + 100000 - 2000 = 168000 units, which the linear methods divide
     * into equal steps across the data points.
     */
    private static final int LINEAR_TINT_END = 2000;
    private static final int LINEAR_SHADE_START = 70000;
    private static final int LINEAR_TINT_START = 100000;

    @XmlAttribute
    public int id;

    public enum CycleType {
        CYCLE,
        WITHINLINEAR,
        ACROSSLINEAR,
        WITHINLINEARREVERSED,
        ACROSSLINEARREVERSED;

        /**
         * Uppercasing lets attribute text such as "withinLinear" match WITHINLINEAR; a name
         * outside the five constants makes valueOf throw IllegalArgumentException.
         */
        public static CycleType fromValue(String v) {
            return valueOf(v.toUpperCase());
        }
    }

    @XmlElement(name = "variation")
    public List<ColorTransformation> colorVariations;

    @XmlElement(name = "schemeClr")
    public List<XmlValueProperty> themeColors;

    @XmlAttribute(name = "meth")
    private String meth;

    public ColorStyle() {
        colorVariations = new ArrayList<>();
        themeColors = new ArrayList<>();
    }

    /**
     * A missing meth attribute means cycle mode.
     */
    public CycleType getCycleType() {
        if (meth == null) {
            return CycleType.CYCLE;
        }
        return CycleType.fromValue(meth);
    }

    public ColorTransformation getVariationForIndex(int index, int dataCount) {
        switch (getCycleType()) {
            case WITHINLINEAR:
                return getWithinLinearVariation(index, dataCount);
            case WITHINLINEARREVERSED:
                return getReverseWithinLinearVariation(index, dataCount);
            case ACROSSLINEAR:
                return getAcrossLinearVariation(index, dataCount);
            case ACROSSLINEARREVERSED:
                return getReverseAcrossLinearVariation(index, dataCount);
            case CYCLE:
            default:
                return getCycleVariation(index);
        }
    }

    /**
     * Returns an empty transformation when no variations are listed. Otherwise the index is
     * divided by the scheme color count, so with 6 colors indices 0 to 5 use variation 0 and index
     * 7 uses 7 / 6 = 1, wrapping with modulo once past the last variation.
     */
    private ColorTransformation getCycleVariation(int index) {
        int variationIndex = 0;
        if (colorVariations.size() == 0) {
            return new ColorTransformation();
        }
        if (index != 0) {
            variationIndex = index / themeColors.size();
        }
        return colorVariations.get(variationIndex % colorVariations.size());
    }

    private ColorTransformation getWithinLinearVariation(int index, int dataCount) {
        // Worked example for dataCount 3: stepSize = 168000 / 5 = 33600 and shadeStart = 36400, so
        // index 0 gives 136400 (shade 63600), index 1 gives 102800 (shade 97200) and index 2 gives
        // 69200 (tint 69200).
        int stepSize = (LINEAR_SHADE_START + LINEAR_TINT_START - LINEAR_TINT_END) / (dataCount + 2);
        int shadeStart = LINEAR_SHADE_START - stepSize;
        int transformVal = LINEAR_TINT_START + shadeStart - (index * stepSize);
        return createLinearColorTransform(transformVal);
    }

    private ColorTransformation getReverseWithinLinearVariation(int index, int dataCount) {
        // Mirrors the index so the first point gets the last point's value; with dataCount 3,
        // index 0 maps to 2.
        return getWithinLinearVariation(dataCount - index - 1, dataCount);
    }

    private ColorTransformation getAcrossLinearVariation(int index, int dataCount) {
        // Divides by dataCount alone. For dataCount 4, stepSize = 42000, so index 0 gives 170000
        // (shade 30000) and index 2 gives 86000 (tint 86000).
        int stepSize = (LINEAR_SHADE_START + LINEAR_TINT_START - LINEAR_TINT_END) / (dataCount);
        int transformVal = LINEAR_SHADE_START + 100000 - (index * stepSize);
        return createLinearColorTransform(transformVal);
    }

    private ColorTransformation getReverseAcrossLinearVariation(int index, int dataCount) {
        return getAcrossLinearVariation(dataCount - index - 1, dataCount);
    }

    private ColorTransformation createLinearColorTransform(int transformVal) {
        ColorTransformation transformation = new ColorTransformation(); //calculate the saturation and lum modulations
        // Values above 100000 are mirrored around 100000 into a shade, so 136400 becomes shade
        // 63600; values at or below 100000 become a tint directly.
        if (transformVal > 100000) {
            //a shade
            transformation.shade.setValue(String.valueOf(100000 - (transformVal - 100000)));
        } else {
            //a tint
            transformation.tint.setValue(String.valueOf(transformVal));
        }
        return transformation;
    }
}
