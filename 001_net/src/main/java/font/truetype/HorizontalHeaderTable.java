package font.truetype;

/**
 * Field holder visible only inside this package. It applies no checks, so values are stored
 * exactly as assigned.
 */
final class HorizontalHeaderTable {
    int version;

    /**
     * The ascender metric, this is the distance from the baseline to the top of
     * the Em square portion of the glyph, in font design units.
     */
    short ascender;

    int lineGap;
    // The descender value, the distance from the baseline to the lowest point of the glyphs
    int descender;


    int advanceWidthMax;
    short minLeftSideBearing;
    short minRightSideBearing;
    int xMaxExtent;
    int caretSlopeRise;
    // This field is the number of hMetric entries in the hmtx table
    short numberOfHMetrics;

}
