package net.evsavo.document;

import net.evsavo.env.TraceException;

/**
 * Define the background for a style: a fill color, a back color,
 * a shading percent and a shading pattern.
 */

public class Background extends Property{
    private static final long serialVersionUID = 1L;

    /** No background defined */
    public final static int NONE = -1;
    /** Solid color */
    public final static int SOLID = 0;
    /** Horizontal line pattern. */
    public final static int HORZ = 1;
    /** Vertical line pattern. */
    public final static int VERT = 2;
    /** Forward diagonal line pattern. */
    public final static int FWD_DIAG = 3;
    /** Back diagonal line pattern. */
    public final static int BACK_DIAG = 4;
    /** Cross line pattern. */
    public final static int CROSS = 5;
    /** Diagonal cross line pattern. */
    public final static int DIAG_CROSS = 6;
    /** Dark horizontal line pattern. */
    public final static int DK_HORZ = 7;
    /** Dark vertical line pattern. */
    public final static int DK_VERT = 8;
    /** Dark forward diagonal line pattern. */
    public final static int DK_FWD_DIAG = 9;
    /** Dark back diagonal line pattern. */
    public final static int DK_BACK_DIAG = 10;
    /** Dark cross line pattern. */
    public final static int DK_CROSS = 11;
    /** Dark diagonal cross line pattern. */
    public final static int DK_DIAG_CROSS = 12;
    /** Dark trellis pattern. */
    public final static int DK_TRELLIS = 13;
    /** Trellis pattern. */
    public final static int TRELLIS = 14;

    private ThemeColor fillColor;        /**< Fill Color */
    private ThemeColor backColor;    /**< Background Color */
    /**
     * 10000 means 100%, so 2550 is 25.5%.
     */
    private int shadingPercent; /**< Shading percent, in hundredths of a percent */
    private int backPattern;  /**< Background Shading Pattern */
    private boolean set;     /**<Set property*/

    public Background() { this.reset();}

    public Background(Background rhs){
	    // New ThemeColor instances are made so that later copyFrom or setAutoColor calls on this
	    // object do not reach rhs.
	    this.fillColor = new ThemeColor (rhs.fillColor);
	    this.backColor = new ThemeColor (rhs.backColor);
	    this.shadingPercent = rhs.shadingPercent;
	    this.backPattern = rhs.backPattern;
	    this.set = rhs.set;
	}

    public Background(Background rhs, boolean forceSet) {
	    this.fillColor = new ThemeColor (rhs.fillColor);
	    this.backColor = new ThemeColor (rhs.backColor);
	    this.shadingPercent = rhs.shadingPercent;
	    this.backPattern = rhs.backPattern;
	    this.set = forceSet;
	}

    public boolean isSet () {return this.set;}
    /**
     * Unlike isSet, a pattern other than NONE is also required.
     */
    public boolean isNotNull() {return this.set && this.backPattern != NONE;}

    // Reset back to default.
    public void reset() {
	    this.fillColor = ThemeColor.createBlack();
	    this.backColor = ThemeColor.createBlack();
	    this.shadingPercent = 0;
	    this.backPattern = NONE;
	    this.set = false;
	}

    // Assign depending on default and overwrite flags.
    public void assign(Background rhs, int mode) {
	    // When calcAssignMode refuses, every field and the set flag stay as they were.
	    if (!calcAssignMode (this.set, rhs.set, mode)) return;
	    // copyFrom changes the existing color objects in place, so anyone holding a result of
	    // getFillColor or getBackColor sees the new values.
	    this.fillColor.copyFrom(rhs.fillColor);
	    this.backColor.copyFrom(rhs.backColor);
	    this.shadingPercent = rhs.shadingPercent;
	    this.backPattern = rhs.backPattern;
	    this.set = calcSet (this.set, rhs.set, mode);
	}

    
    /**
     * Copies the values but leaves the set flag untouched.
     */
    public void setValueNoDirty (Background rhs)
    {
	    this.fillColor.copyFrom (rhs.fillColor);
	    this.backColor.copyFrom (rhs.backColor);
	    this.shadingPercent = rhs.shadingPercent;
	    this.backPattern = rhs.backPattern;
	}
    
   public boolean equals(Object rhsx){
	    
       // The set flag is not compared, and hashCode uses the same four fields.
       if (!(rhsx instanceof Background)) return false;
       Background rhs = (Background) rhsx;
	    if (!rhs.fillColor.equals (this.fillColor)) return false;
	    if (!rhs.backColor.equals (this.backColor)) return false;
	    if (rhs.shadingPercent != this.shadingPercent) return false; // 0.01% is visable
	    if (rhs.backPattern != this.backPattern) return false;
	    
	    return true;
	}


    public int hashCode () {
	    return this.fillColor.hashCode() ^ this.backColor.hashCode() ^ this.shadingPercent ^ this.backPattern;
	}

    // Setters and Getters
    /**
     * Retreive the 
     * {@link ThemeColor} of the fill color used
     * with the background.
     * @return the fillColor
     */
    public ThemeColor getFillColor() {return this.fillColor;}
    /**
     * Sets the fill color used with the background.
     * @param fillColor the fillColor to set
     */
    public void setFillColor(ThemeColor fillColor) {
	    // Every color or shading setter marks the object set and turns NONE into SOLID, so
	    // isNotNull becomes true.
	    this.set = true;
	    TraceException.traceIf(fillColor == null);
	    if (fillColor == null) {
		// A null color falls back to black after the trace call.
		this.fillColor = ThemeColor.createBlack();
	    } else
		this.fillColor = new ThemeColor (fillColor);
	    if (this.backPattern == NONE)
		this.backPattern = SOLID;
	}

    public void setFillColorAuto(){
	    this.set = true;
	    // The current fill color object is changed in place rather than replaced.
	    this.fillColor.setAutoColor(true, ThemeColor.WHITE);
	    if (this.backPattern == NONE)
		this.backPattern = SOLID;
	}

    public ThemeColor getBackColor() {return this.backColor;}
    /**
     * Sets the background color used with the background shading pattern.
     * @param backColor the backColor to set
     */
    public void setBackColor(ThemeColor backColor) {
	    this.set = true;
	    if (backColor == null)
		this.backColor = ThemeColor.createBlack();
	    else
		this.backColor = new ThemeColor (backColor);
	    if (this.backPattern == NONE)
		this.backPattern = SOLID;
	}

    public void setBackColorAuto(){
	    this.set = true;
	    this.backColor.setAutoColor(true, ThemeColor.WHITE);
	    if (this.backPattern == NONE)
		this.backPattern = SOLID;
	}

    // Mix the back color and the fill color by the shading percent.
    public ThemeColor getTrueBackgroundColor()
    {
	    // A color that is not in use contributes 0. With shading 2500, back red 200 and fill red
	    // 100, the result is 200-50 plus 100-75, which is 175.
	    int red = 0;
	    int green=0;
	    int blue=0;
	    if (backColor.isUseColor())
	    {
		red = backColor.getRed() - backColor.getRed()*shadingPercent/10000;
		green = backColor.getGreen() - backColor.getGreen()*shadingPercent/10000;
		blue = backColor.getBlue() - backColor.getBlue()*shadingPercent/10000;
	    }
	    if (fillColor.isUseColor())
	    {
		red = red + fillColor.getRed() - fillColor.getRed()*(10000-shadingPercent)/10000;
		green = green + fillColor.getGreen() - fillColor.getGreen()*(10000-shadingPercent)/10000;
		blue = blue + fillColor.getBlue() - fillColor.getBlue()*(10000-shadingPercent)/10000;
	    }		
	    // Only the upper end is clamped to 255.
	    ThemeColor tc = new ThemeColor(Math.min(255,red), Math.min(255,green), Math.min(255,blue));
	    return tc;
    }
    /**
     * @return the shading percent value (100*percent) for blank space.
     */
    public int getShadingPercent() {return this.shadingPercent;}
    public void setShadingPercent(int shadingPercent) {
	    this.set = true;
	    this.shadingPercent = shadingPercent;
	    if (this.backPattern == NONE)
		this.backPattern = SOLID;
	}
    public int getBackPattern() {return this.backPattern;}
    /**
     * The pattern is stored as given, so NONE can be set again here.
     */
    public void setBackPattern(int backPattern){
	    this.set = true;
	    this.backPattern = backPattern;
	}

    public String toString() {
	    String t = "{Bkgnd:";
	    if (this.fillColor.isUseColor() && this.backColor.isUseColor() && this.backPattern == SOLID)
		return(t+ "none}");
	    t = t+(this.fillColor);
	    t = t+("/");
	    t = t+(this.backColor);
	    t = t+(":");
	    // Integer division shows whole percents, so 2550 prints as 25.
	    t = t+(this.shadingPercent/100);
	    t = t+("%-");
	    t = t+(this.backPattern);
	    t = t+("}");
	    return(t);
	}

	}
