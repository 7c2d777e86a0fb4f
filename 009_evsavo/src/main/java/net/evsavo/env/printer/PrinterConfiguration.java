package net.evsavo.env.printer;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.IntegerSyntax;
import javax.print.attribute.TextSyntax;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Sides;

/**
 * Wraps a javax.print attribute set. Every setter writes into that set, and the getters read it
 * back, with defaults where an attribute is absent.
 */
public class PrinterConfiguration {
	private HashPrintRequestAttributeSet settings = new HashPrintRequestAttributeSet();

	public static enum Duplex {SIMPLEX, HORIZONTAL, VERTICAL};

	/**
	 * Construct a default printer configuration.
	 */
	public PrinterConfiguration() {
	}

    /**
     * Copy constructor to allow configuration cloning.
     * 
     * @param toCopy
     */
    public PrinterConfiguration(PrinterConfiguration toCopy) {
    	this();
    	// Adds the other configuration's entries to this instance's own set, so later adds or
    	// removes on either configuration leave the other's set unchanged. The attribute objects
    	// themselves are shared.
    	getSettings().addAll(toCopy.getSettings());
    }
	
	/**
	 * Get the configuration settings as instance of HashPrintRequestAttributeSet.
	 * 
	 * @return A reference to the HashPrintRequestAttributeSet instance.
	 */
	public HashPrintRequestAttributeSet getSettings() {
		// Returns the live set, not a copy; changes made through it change this configuration.
		return settings;
	}
	
	/**
	 * Set the configuration settings by providing an instance of HashPrintRequestAttributeSet.
	 * 
	 * @param settings The HashPrintRequestAttributeSet instance to set.
	 */
	public void setSettings(HashPrintRequestAttributeSet settings) {
		// Keeps the given set by reference. A null here makes every getter and setter throw
		// NullPointerException.
		this.settings = settings;
	}
	
	/**
	 * Get the user-defined name for print jobs (global).
     * 
     * @return The job name.
	 */
	public String getJobName() {
		// A JobName must have been set first; with none in the set, get returns null and this line
		// throws NullPointerException.
		return ((TextSyntax) getSettings().get(javax.print.attribute.standard.JobName.class)).getValue();
	}
	
	/**
	 * Set the user-defined name for print jobs (global).
     * 
     * @param jobName The job name to set.
	 */
	public void setJobName(String jobName) {
		// The set holds one attribute per category, so this replaces any earlier JobName. The null
		// locale means the default locale.
		getSettings().add(new javax.print.attribute.standard.JobName(jobName, null));
	}
	
	/**
	 * Get the duplex mode configuration, one of simplex (not duplex), horizontal, or vertical. Default configuration is simplex. 
	 * 
	 * @return The Duplex value.
	 */
	public Duplex getDuplex() {
		int duplex = Sides.ONE_SIDED.getValue();
		
		if (getSettings().containsKey(Sides.class)) {
			// Convert from Sides constants to known values
			duplex = ((Sides) getSettings().get(Sides.class)).getValue();
			// In javax.print, DUPLEX is the same value as TWO_SIDED_LONG_EDGE, and TUMBLE is the
			// same value as TWO_SIDED_SHORT_EDGE.
			if (duplex == Sides.DUPLEX.getValue() || duplex == Sides.TWO_SIDED_LONG_EDGE.getValue()) {
				return Duplex.HORIZONTAL;
			}
			else if (duplex == Sides.TUMBLE.getValue() || duplex == Sides.TWO_SIDED_SHORT_EDGE.getValue()) {
				return Duplex.VERTICAL;
			}
			// Unknown, fall through to simplex
		}

		// Reached with no Sides attribute, with ONE_SIDED, or with any other Sides value.
		return Duplex.SIMPLEX;
	}

    /**
     * Truly and heavily defunct method. Do not use.
     */
    @Deprecated 
    public void setDuplex(Sides duplex) {
        if (settings.containsKey(Sides.class))
            settings.remove(Sides.class);
        settings.add(duplex);
    }
    
	/**
     * Simpler duplex configuration than using a Sides constant.
     * 
     * @param duplexMode One of simplex, horizontal, or vertical.
     */
	public void setDuplex(Duplex duplexMode) {
		// Each branch replaces the stored Sides value, mirroring the mapping read back by
		// getDuplex. A null duplexMode throws NullPointerException at the switch.
		switch (duplexMode) {
		case SIMPLEX:
			getSettings().add(Sides.ONE_SIDED);
			break;
		case HORIZONTAL:
			getSettings().add(Sides.DUPLEX);
			break;
		case VERTICAL:
			getSettings().add(Sides.TUMBLE);
			break;
		}
	}
	
	/**
	 *  Get number of copies for each print job. Default value is 1.
     * 
     * @return The number of copies.
	 */
	public int getCopies() {
		int copies = 1;
		
		if (getSettings().containsKey(Copies.class)) {
			copies = ((IntegerSyntax) getSettings().get(Copies.class)).getValue();
		}
		
		return copies;
	}
	
	/**
	 * Set number of copies for each print job. Values below 1 are stored as 1.
     * 
     * @param numCopies The number of copies to set.
	 */
	public void setCopies(int numCopies) {
        // For example, 0 or -3 is stored as 1. Copies itself rejects values below 1 with
        // IllegalArgumentException, so clamping keeps this call from throwing.
        if (numCopies <= 0) numCopies = 1;
		getSettings().add(new Copies(numCopies));
	}
		
	/**
	 * Get the HashPrintRequestAttributeSet instance associated with this PrinterConfiguration.
	 * Alternative name of the getSettings() method.
     * 
     * @return The attributes.
	 * @deprecated
	 */
	@Deprecated
	public HashPrintRequestAttributeSet getAttributeSet() {
		// Same object as getSettings(); ReportPrintJob.print passes this set to the printer job.
		return settings;
	}

	/**
	 * Set the HashPrintRequestAttributeSet instance associated with this PrinterConfiguration.
	 * Alternative name of the setSettings method.
     * 
     * @param settings The attributes.
	 * @deprecated
	 */
	@Deprecated
	public void setAttributeSet(HashPrintRequestAttributeSet settings) {
		this.settings = settings;
	}

}
