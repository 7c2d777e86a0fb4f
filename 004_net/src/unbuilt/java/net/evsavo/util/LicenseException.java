package net.evsavo.util;

/**
 * This class is thrown when there is a configuration problem reading in the property file (such as no license or a bad
 * license).
 *
 */

public class LicenseException extends RuntimeException {

	/** holds the additional information about the error. */
	private String detail;
	/** the type of error. */
	private int errorCode = 0;

	/** There is no license key. */
	public static final int NO_KEY = 1;
	/** This key is invalid. */
	public static final int BAD_KEY = 2;
	/** This key is no longer valid (its expired). */
	public static final int EXPIRED_KEY = 3;
	/** You only can call this server a specific number of times a day and they have been used for today. */
	public static final int DAILY_LIMIT = 4;
	/** You are using the development server and currently have a second request. */
	public static final int DEV_LIMIT = 5;

	/** The properties file was not found. */
	public static final int NO_PROP_FILE = 6;
	/** The xml in the license file is malformed. */
	public static final int BAD_XML = 7;
	/** The expiration date does not exist. */
	public static final int BAD_DATE = 8;
	/** The license properties file is missing the license. */
	public static final int NO_PROP = 9;
	/** The client is not one of those the licenses may be served to. */
	public static final int UNKNOWN_IP = 10;
	/** The license is not valid for this version. */
	public static final int LATER_VERSION = 11;
	/** The license cannot be used on some days of each month. */
	public static final int DEMO_VERSION = 12;
	/** The license is for a different product. */
	public static final int WRONG_PRODUCT = 13;
	/** The license is good for fewer machines than this is running on. */
	public static final int TOO_MANY_MACHINES = 14;
	/** Any other license error. */
	public static final int UNKNOWN_ERROR = 15;
    /** This license has been revoked. */
    public static final int REVOKED = 16;
	/** The license is good for less machine cores than this is running on. */
	public static final int TOO_MANY_CORES = 17;
	/** Your license is for a different template file type. */
	public static final int WRONG_TEMPLATE = 18;
	/** This version may only be used by a licensed OEM.*/
	public static final int OEM = 19;

	/**
	 * Constructs a LicenseException.
	 *
	 * @param errorCode the type of error.
	 */
	public LicenseException(int errorCode) {
		// The code is not range-checked. Values without a case in getMessage get the generic
		// "License violation" text.
		this.errorCode = errorCode;
	}

	/**
	 * Constructs a LicenseException.
	 *
	 * @param errorCode the type of error.
	 * @param detail    additional information on the error.
	 */
	public LicenseException(int errorCode, String detail) {
		this.errorCode = errorCode;
		this.detail = detail;
	}

	/**
	 * No message is passed to RuntimeException, so this switch is the only source of the text.
	 * Throwable's toString and getLocalizedMessage reach it too. UNKNOWN_IP and TOO_MANY_CORES
	 * have no case and fall to default. Only EXPIRED_KEY replaces a null detail with an empty
	 * string. The other cases that append detail show the text "null" after the one-argument
	 * constructor. BAD_XML, LATER_VERSION, REVOKED and OEM ignore detail.
	 */
	public String getMessage() {
		switch (errorCode)
		{
			case UNKNOWN_ERROR:
				return "License error: " + detail;
			case NO_KEY:
				return "No license key " + detail;
			case BAD_KEY:
				return "Bad license key " +  detail;
			case EXPIRED_KEY:
				return "Expired license key " +  ((detail == null) ? "" : detail);
			case DAILY_LIMIT:
				return "Surpassed the limited server daily limit " + detail;
			case DEV_LIMIT:
				return "Only allowed 1 request at a time using the development server " + detail;

			case NO_PROP_FILE:
				return "The properties file was not found " +  detail;
			case BAD_XML:
				return "The xml in the license file is malformed";
			case BAD_DATE:
				return "The expiration date does not exist (ie month > 12) " +  detail;
			case NO_PROP:
				return "There was no license entry in the properties file " +  detail;
			case LATER_VERSION:
				return "Your license is not valid for this version";
			case DEMO_VERSION:
				// The detail is placed mid-sentence, so it should read as a count of days.
				return "This license cannot be used on the first " +  detail + " of each month";
			case WRONG_PRODUCT:
				return "Your license is for a different Brightline product " +  detail;
			case TOO_MANY_MACHINES:
				return "Running on more machines than licensed for - " +  detail;
			case WRONG_TEMPLATE:
				return "Your license is for a different template file type " +  detail;
			case REVOKED:
				return "This license has been revoked";
			case OEM:
				return "This version of Brightline Docs may only be used by a licensed OEM";
			default:
				return "License violation " +  detail;
		}
	}

    /**
     * Returns the same text as getMessage, so overriding getMessage changes both.
     */
    public String get_Message() {
		return getMessage();
    }
}
