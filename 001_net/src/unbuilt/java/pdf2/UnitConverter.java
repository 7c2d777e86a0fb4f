/*
 * Converts between a unit code and points with a switch per direction; any code not listed returns
 * the value unchanged. For example, 96 pixels (code 0) give 72 points, 10 millimetres (code 4)
 * give about 28.35 points, and fromPoints turns 72 points into 1 inch (code 3).
 */
package pdf2;

public final class UnitConverter implements PdfElement {

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Public Methods
    //
    //------------------------------------------------------------------

    public static double toPoints(int fromUnits, double measure) {

        // Codes not listed below, such as 1, keep this value.
        double points = measure;

        switch (fromUnits) {

            case 0: {
                // Pixels at 96 per inch
                points = (measure / 96.0 * 72.0);
            }
            break;

            case 4: {
                // Millimetres
                points = (measure * 2.8346400260925293);
            }
            break;

            case 3: {
                // Inches
                points = (measure * 72.0);
            }
            break;

            case 2: {
                points = (measure * 0.0);
            }
            break;
        }
        return (points);
    }

    /**
     * The opposite of toPoints.
     */
    public static double fromPoints(int toUnits, double points) {

        // As in toPoints, unlisted codes pass through unchanged.
        double measure = points;

        switch (toUnits) {

            case 0: {
                // Pixels at 96 per inch
                measure = (points / 72.0 * 96.0);
            }
            break;

            case 4: {
                // Millimetres
                measure = (points / 2.8346400260925293);
            }
            break;

            case 3: {
                // Inches
                measure = (points / 72.0);
            }
            break;

            case 2: {
                measure = (points / 0.0);
            }
            break;
        }
        return (measure);
    }

}
