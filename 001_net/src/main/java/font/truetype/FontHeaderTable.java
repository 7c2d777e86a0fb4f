package font.truetype;

/**
 * Plain field holder; nothing here validates or converts the stored values.
 */
public class FontHeaderTable {

    int fontRevision;
    int checksumAdjustment;

    // Flags in the header
    int flags;

    // The range in font design:
    // from the lower-left to the upper right-hand side
    short xMin, yMin, xMax, yMax;

}
