package net.evsavo.chart.chartdirector;

/**
 * Holds the scale settings of an axis, and computes a step size and label range for an axis.
 */
public class AxisScale {
    /**
     * The bar driver stores Double values here, all NaN for a placeholder scale.
     */
    private Object lowerLimit;
    private Object upperLimit;
    private Object majorIncrement;
    private Object minorIncrement;

    public AxisScale(Object lowerLimit, Object upperLimit, Object majorIncrement, Object minorIncrement) {
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.majorIncrement = majorIncrement;
        this.minorIncrement = minorIncrement;
    }

    public Object getMinValue() {
        return lowerLimit;
    }

    public Object getMaxValue() {
        return upperLimit;
    }

    public Object getStepValue() {
        return majorIncrement;
    }

    public Object getTickCount() {
        return minorIncrement;
    }

    /**
     * Calculates the scale for an axis.
     *
     * @param max the maximum value for the axis (inclusive).
     * @param min the minimum value for the axis (inclusive).
     * @return a three-element array, where element 0 is the step size, element 1 is the bottom-most label value for the axis and element 2 is the top-most label value for the axis.
     */
    public static double[] computeScale(double max, double min) {
        if (max < min)
            throw new RuntimeException("Internal error: max and min reversed.");
        double range = max - min;

        final String MAX_MIN_SIGN_PC = "pos-neg";
        final String MAX_MIN_100_PC = "zero-based";
        final String MAX_MIN_80_PC = "non-zero-based";

        String type;

        // Need check to see if max and min are same sign.
        if (max * min < 0) {
            type = MAX_MIN_SIGN_PC;
        } else {
            // The min * max == 0 test comes first, so the division only runs when max is nonzero.
            // A range wider than a fifth of max gets a zero-based axis. A narrower one keeps a
            // non-zero base; for example, max 100 and min 90 give 10 / 100 = 0.1.
            if (min * max == 0 || range == 0 || (range / Math.abs(max)) > 0.2) {
                type = MAX_MIN_100_PC;
            } else {
                type = MAX_MIN_80_PC;
            }
        }

        // Select the step size.
        double step;
        double[] ticks;
        if (type.equals(MAX_MIN_100_PC)) {
            // All-zero input gets a fixed 0 to 1 axis with step 0.1.
            if (range == 0 && min == 0) {
                max = 1;
                min = 0;
                step = 0.1;
            } else {
                double absMax = Math.abs(max);
                double absMin = Math.abs(min);
                step = computeStep(Math.max(absMax, absMin), 190476, 476190, 952380);
                double adjustedMax = max;
                double adjustedMin = min;
                // A single positive value, or a larger positive end, anchors the axis at zero from
                // below; otherwise zero becomes the top.
                if ((range == 0 && min > 0) || absMax > absMin) {
                    // Put the zero line at the bottom, otherwise at the top.
                    adjustedMin = 0;
                } else {
                    adjustedMax = 0;
                }
                ticks = computeTicks(adjustedMax, adjustedMin, step);
                max = ticks[1];
                min = ticks[0];
            }
        } else if (type.equals(MAX_MIN_80_PC)) {
            step = computeStep(range, 126984, 317460, 634920);
            ticks = computeTicks(max, min, step);
            max = ticks[1];
            min = ticks[0];
        } else {
            // Sign of MAX and MIN are different
            step = computeStep(range, 181818, 454545, 909090);
            ticks = computeTicks(max, min, step);
            max = ticks[1];
            min = ticks[0];
        }
        double[] ret = {step, min, max};

        return ret;
    }

    /**
     * Calculates the step size for the axis ticks.
     *
     * @param range the range of values to be plotted on the axis.
     */
    private static double computeStep(double range, double step5Range, double step2Range, double step1Range) {
        // For axis span less than 0.1, or greater than 1, we reduce or scale up the
        // range and scale down the step accordingly.
        double step;
        // The range must be positive, because the first loop only ends once it reaches 0.1.
        // Together the loops bring it into [0.1, 1]. For example, 74 becomes 0.74 with scaleup 2,
        // so the chosen step is later multiplied by 100.
        int reduce = 0;
        int scaleup = 0;
        while (range < 0.1) {
            range *= 10;
            reduce++;
        }

        while (range > 1) {
            range /= 10;
            scaleup++;
        }

        if (range <= (step5Range / 999999)) {
            step = 0.02;
        } else if (range <= (step2Range / 999999)) {
            step = 0.05;
        } else if (range <= (step1Range / 999999)) {
            step = 0.1;
        } else {
            step = 0.2;
        }

        // Scale down step if reduced range
        for (int i = 0; i < reduce; ++i)
            step /= 10;

        // Scale up step if scaled up range
        for (int i = 0; i < scaleup; ++i)
            step *= 10;

        return step;
    }

    /**
     * Calculates the ticks for an axis.
     *
     * @param max the maximum value for the axis (inclusive).
     * @param min the minimum value for the axis (inclusive).
     * @param step the step size for the axis.
     * @return a two-element array, where element 0 is the bottom-most label value for the axis and element 1 is the top-most label value for the axis.
     */
    private static double[] computeTicks(double max, double min, double step) {
        double top;
        double bottom;
        double range = max - min;
        if (max * min < 0) {
            // max and min are different signs - allow 5% extra space
            top = max + 0.05 * range;
            bottom = min - 0.05 * range;
        } else {
            // Same-sign data gets 5% of the range beyond its far end, and half the range on the
            // side facing zero unless that end already is zero. For example, max 100 and min 90
            // give top 100.5 and bottom 85.
            if (min >= 0) {
                top = max + 0.05 * range;
                bottom = (min == 0) ? 0 : min - range / 2;
            } else {
                top = max == 0 ? 0 : max + range / 2;
                bottom = min - 0.05 * range;
            }
        }

        // Walks from zero in whole steps to the smallest multiple of step at or above top; for
        // example, top 77.7 with step 10 gives 80. A top of 0 leaves 0. The step must be positive
        // or the loops never end.
        double tickTop = 0;
        double tickBottom = 0;

        // Scan from left or right as necessary for the first tick.
        if (top > 0) {
            while (tickTop < top)
                tickTop += step;
        } else if (top < 0) {
            while (tickTop >= top)
                tickTop -= step;
            tickTop += step;
        }

        // Mirrors the search above, giving the largest multiple of step at or below bottom; for
        // example, bottom 85 with step 10 gives 80.
        if (bottom < 0) {
            while (tickBottom > bottom)
                tickBottom -= step;
        } else if (bottom > 0) {
            while (tickBottom <= bottom)
                tickBottom += step;
            tickBottom -= step;
        }

        double[] ret = {tickBottom, tickTop};

        return ret;
    }
}
