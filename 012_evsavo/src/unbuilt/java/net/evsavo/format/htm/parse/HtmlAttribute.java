package net.evsavo.format.htm.parse;

/**
 * Represents a attribute in an HTML file.
 *
 */
public class HtmlAttribute {

    /** The attribute name */
    private String name;
    /** The value of the attribute */
    private String value;
    /** Whether the tag and value came from css style attrs */
    private boolean css;

    /**
     * New HtmlAttribute.
     *
     * @param name The attribute name
     * @param value The value of the attribute
     * @param css  The attribute comes from css
     */
    public HtmlAttribute(String name, String value, boolean css) {
        this.name = name;
        this.value = value;
        this.css = css;
    }

    /**
     * @return Attribute name
     */
    public String getName() {
        return name;
    }

    /**
     * @return The attribute value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return The attribute value as int.
     */
    public int getIntValue(){
        // Drops one trailing character, after trimming, until the rest parses: '12px' gives 12 and
        // ' 12 ' gives 12. When nothing parses, as for 'px12', it returns -1, which can't be told
        // apart from a real -1. A null value throws.
        String val = value.toString();
        while(val.length() > 0){
            try{
                int retVal = Integer.parseInt(val);
                return retVal;
            }catch(NumberFormatException e){
                val = val.trim().substring(0, Math.min(val.length()-1, val.trim().length()));
            }
        }

        return -1;
    }

    /**
     * @return The attribute value as double
     */
    public double getDoubleValue(){
        // Same trimming as getIntValue, but Double.parseDouble accepts surrounding whitespace and
        // d/f suffixes itself: '1.5em' gives 1.5 and '10f' gives 10.0.
        String val = value;
        while(val.length() > 0){
            try{
                double retVal = Double.parseDouble(val);
                return retVal;
            }catch(NumberFormatException e){
                val = val.trim().substring(0, Math.min(val.length()-1, val.trim().length()));
            }
        }

        return -1;
    }

    /**
     * Set the attribute value.
     *
     * @param value the new value
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Returns the attribute styling.
     * 
     * @return true if attribute is css styling
     */
    public boolean isCss(){
        return css;
    }
    
    /**
     * Set the attribute styling.
     * 
     * @param css css styling boolean
     */
    public void setCss(boolean css) {
        this.css = css;
    }
    
}
