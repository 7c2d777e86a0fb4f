/*
 * Parses a length string such as "12pt" into a number and a unit, and converts it to pixels. A
 * string that is null or empty, has no known unit, or has a non-numeric prefix returns one shared
 * 0px instance.
 */
package net.evsavo.format.drawingml;

public class Length {

    private static final Length DEFAULT_LENGTH = new Length(0.00, "px");

    private double value;
    private String units;

    public static Length parse(String str) {
        int index = findUnitsIndex(str);
        if (index == -1)
            return DEFAULT_LENGTH;

        try {
            double value = Double.parseDouble(str.substring(0, index));
            String units = str.substring(index);
            return new Length(value, units);
        } catch (NumberFormatException ex) {
            // Allow this error to go by.
        }

        return DEFAULT_LENGTH;
    }

    /**
     * Units are tried in the order pt, px, in, and the first one found anywhere in the string
     * wins. The number is everything before that unit, and the unit is everything after it.
     */
    private static int findUnitsIndex(String str) {
        if (str == null || str.length() == 0)
            return -1;

        String[] units = new String[]{"pt", "px", "in"};
        int index = -1;

        for (int i = 0; i < units.length; i++) {
            index = str.indexOf(units[i]);
            if (index != -1)
                break;
        }

        return index;
    }

    public Length(double value, String units) {
        this.value = value;
        this.units = units;
    }

    public String toString() {
        return new StringBuffer(String.valueOf(value)).append(units).toString();
    }

    public double toPixels() {
        // pt is divided by 0.75 and in is multiplied by 96, so 12pt gives 16 px and 1in gives 96
        // px. Any other unit text returns the value unchanged.
        return units.equals("pt") ? value / 0.75 : units.equals("in") ? value * 96.00 : value;
    }
}
