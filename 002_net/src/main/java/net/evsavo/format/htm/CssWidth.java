package net.evsavo.format.htm;

/** The CSS spec allows width as a measurement -- multiple ways in fact. We need to know what kind
 * of unit is being used (pixels, percent, relative size) before we can know how to set the width of an
 * element or tag.
 *
 * This class takes the property/value String of a width declaration and stores the value information.
 * It determines the type of measurement being used and then also parses the value. This class can throw
 * an HtmlParseException -- if the value given in the property/value View cannot be determined.
 *  */
class CssWidth extends CssProperty {
	
	/**
	 * Values for widthType; the getters compare by reference, so widthType must hold these
	 * constants.
	 */
	public static final String WIDTH_TWIPS = "width_twips";
	public static final String WIDTH_PERCENT = "width_percent";
	private int twipsValue;
	private int percentValue;
	private String widthType;
	
	public CssWidth(String propValue) throws HtmlParseException {
	    
	    super("width", propValue);
	    // The px and % forms are tried before bare digits, each with its suffix stripped before
	    // parsing.
	    if (isPixels(propValue)) {
	        // For "12px" the digits "12" give 240 twips.
	        String shortenConstraint = propValue.substring(0, propValue.length() - 2);    
	        try {
                // 20 twips per pixel
                twipsValue = 20 * Integer.parseInt(shortenConstraint);
                widthType = WIDTH_TWIPS;
            }
            catch (NumberFormatException ex) {
                throw new HtmlParseException("Invalid css width attribute: " + shortenConstraint + ". px values must be in" +
                        " the form Npx where N is a non-negative integer.");
            }	        
	    }
	    else if (isPercent(propValue)) {
	        String shortenConstraint = propValue.substring(0, propValue.length() - 1);
	        try {
                // For "50%" percentValue is 50; values above 100 are kept as given.
                percentValue = Integer.parseInt(shortenConstraint);
                widthType = WIDTH_PERCENT;
            }
            catch (NumberFormatException ex) {
                throw new HtmlParseException("Invalid css width attribute: " 
                		+ shortenConstraint + ". Percent values must be in" 
                		+ " the form N% where N is a non-negative integer.");
            }
	    }
	    else if (net.evsavo.util.TextUtils.isNumeric(propValue)) {
	        // A bare number is read as pixels too, so "12" also gives 240 twips.
	        twipsValue = 20 * Integer.parseInt(propValue);
            widthType = WIDTH_TWIPS;
	    }
	    else {
            throw new HtmlParseException("Invalid css width attribute: " + propValue + ". Value must be in" +
    		    " the form Npx, N%, or N, where N is a non-negative integer.");	        
	    }	    
	}
	
	private boolean isPixels(String constraint) {
	    if (constraint == null)
	        return false;
	    // Needs at least one character before "px".
	    if (constraint.length() < 3)
	        return false;
	    if (!constraint.endsWith("px"))
	        return false;
	    String shortenConstraint = constraint.substring(0, constraint.indexOf("px"));
	    return net.evsavo.util.TextUtils.isNumeric(shortenConstraint);
	}

	private boolean isPercent(String constraint) {
	    if (constraint == null)
	        return false;
	    if (constraint.length() < 2)
	        return false;
	    if (!constraint.endsWith("%"))
	        return false;
	    String shortenConstraint = constraint.substring(0, constraint.indexOf("%"));
	    return net.evsavo.util.TextUtils.isNumeric(shortenConstraint);		    
	}

	/**
	 * Throws unless the width was given in px or as bare digits.
	 */
	public int getWidthTwips3() throws HtmlParseException {
        if (widthType != WIDTH_TWIPS)
            throw new HtmlParseException("Cannot call getWidthTwips() when width type is not WIDTH_TWIPS.");
        return twipsValue;	    
	}
	
	public int getWidthPercent() throws HtmlParseException {
	    if (widthType != WIDTH_PERCENT)
	        throw new HtmlParseException("Cannot call getWidthPeTwrcentips() when width type is not WIDTH_PERCENT.");
	    return percentValue;
	}
	
	public String getWidthType() {
	    return widthType;
	}
}
