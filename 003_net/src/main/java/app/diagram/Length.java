/*
 * Parses a length written as a number followed by pt, px or in, and converts it to pixels at 96
 * per inch and 0.75 points per pixel.
 */
package app.diagram;

/**
 * A measure of distance, length or size
 */
public class Length {
    /**
     * Splits at the first unit found, checking pt, then px, then in; "12pt" gives 12 and pt, which
     * toPixels turns into 16. No unit, null, empty or a non-numeric prefix returns the shared 0px
     * instance.
     */
    public static Length parse(String s) {
        int units_loc = findUnitIndex(s);
        if(units_loc == -1)
            return defaultLength;
        
        try {
            String value = s.substring(0, units_loc);
            String units = s.substring(units_loc);
            double scalar = Double.parseDouble(value);
            return new Length(scalar, units);
        } catch(NumberFormatException e) {
            return defaultLength;
        }
    }
    
	private static int findUnitIndex(String s) {
		if(s == null || s.length() == 0)
		    return -1;
		
		String units[] = {"pt","px","in"};
		int loc = -1;
		for(int i=0; i < units.length; i++) {
		    loc = s.indexOf(units[i]);
		    if(loc != -1) break;
		}
		return loc;
	}
	
	public Length(double scalar, String units) {
		value = scalar;
		unit = units;
	}
	
	@Override
	public String toString() {
		return String.valueOf(value) + unit;
	}
	
    public double toPixels() {
        if(unit.equals("pt")) return value / 0.75;
            
        if(unit.equals("in")) return value * 96;
            
        return value;
    }
    
	private double value;
	private String unit;
	
	private static final Length defaultLength = new Length(0, "px");
}
