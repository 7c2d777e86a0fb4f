package net.evsavo.util;

import net.evsavo.env.SystemWrapper;

/**
 * An exception describing a license problem.
 */
public class LicenseException extends RuntimeException
{
    public LicenseException(int code)
    {
        this.code = code;
    }

    public LicenseException(int code, String detail)
    {
        this.code = code;
        this.detail = detail;
    }

    /**
     * The cause is kept, but getMessage is overridden, so msg is never what getMessage returns;
     * the text comes from code.
     */
    public LicenseException(String msg, Throwable ex, int code)
    {
        super(msg, ex);
        this.code = code;
    }

    /**
     * Built on every call from code; TOO_MANY_MACHINES asks SystemWrapper for the host address and
     * GUID each time.
     */
    public String getMessage()
    {
        // EXPIRED_KEY and the default case replace a null detail; other cases that use detail
        // append null as "null".
        switch (code)
        {
            case NO_KEY:
                return "No license key " + detail;
            case BAD_KEY:
                return "Bad license key " + detail;
            case EXPIRED_KEY:
                return "Expired license key " + (detail == null ? "" : detail);
            case DAILY_LIMIT:
                return "Surpassed the limited server daily limit " + detail;
            case DEV_LIMIT:
                return "Only allowed 1 request at a time using the development server " + detail;
            case NO_PROP_FILE:
                return "The properties file was not found " + detail;
            case BAD_XML:
                // BAD_XML, UNKNOWN_IP, LATER_VERSION, REVOKED and OEM ignore detail.
                return "The xml in the license file is malformed";
            case BAD_DATE:
                return "The expiration date does not exist (ie month > 12) " + detail;
            case NO_PROP:
                return "There was no license entry in the properties file " + detail;
            case UNKNOWN_IP:
                return "Using an IP address not listed in the key";
            case LATER_VERSION:
                return "Your license is not valid for this version";
            case DEMO_VERSION:
                return "This license cannot be used on the first " + detail + " of each month";
            case WRONG_PRODUCT:
                return "Your license is for a different Acme product " + detail;
            case TOO_MANY_MACHINES:
                return "Running on more machines than licensed for. IP:" + SystemWrapper.getHostAddress() + ", Guid:" + SystemWrapper.getHostGUID() + " - " + detail;
            case UNKNOWN_ERROR:
                return "License error: " + detail;
            case REVOKED:
                return "This license has been revoked";
            case TOO_MANY_CORES:
                return "Running on more cores than licensed for. License good for maximum of " + detail + " cores.";
            case WRONG_TEMPLATE:
                return "Your license is for a different template file type " + detail;
            case OEM:
                return "This version of Acme Reports may only be used by a licensed OEM";
            case PREVIOUS_ERROR:
                // Reports the message of the cause SystemWrapper finds for this exception, or
                // "unknown" when there is none.
                Throwable ex = SystemWrapper.getExceptionCause(this);
                return "Could not initialize Acme Reports previously due to previous error: " + (ex == null ? "unknown" : ex.getMessage());

            default:
                return "License violation " + (detail == null ? "{unknown}" : detail);
        }
    }

    /**
     * Returns the same text as getMessage.
     */
    public String get_Message()
    {
        return getMessage();
    }

    /**
     * 0 matches no constant, so a code left at 0 gets the default message.
     */
    private int code = 0;
    private String detail;

    /**
     * These serve as case labels in getMessage, so they must stay distinct compile-time constants;
     * a new code without its own case gets the default message.
     */
    public static final int NO_KEY = 1;     // No license key present
    public static final int BAD_KEY = 2;    // License key was bad
    public static final int EXPIRED_KEY = 3;     // License key has expired
    public static final int DAILY_LIMIT = 4;    // free daily limit has been reached
    public static final int DEV_LIMIT = 5;     // only one server request at a time allowed on developer server
    public static final int NO_PROP_FILE = 6;     // properties file not found
    public static final int BAD_XML = 7;    // license xml is not valid xml
    public static final int BAD_DATE = 8;    // the expiration date month > 12 or that sort of thing; detail is the date
    public static final int NO_PROP = 9;    // could not find the license entry in the properties file
    public static final int UNKNOWN_IP = 10;    // running on machine that is not part of license
    public static final int LATER_VERSION = 11;    // declared version is later than version engine is built for
    public static final int DEMO_VERSION = 12;    // demo license; can only be used on certain # of days of the month
    public static final int WRONG_PRODUCT = 13;    // license is for wrong product
    public static final int TOO_MANY_MACHINES = 14;    // running on a server/cluster with more machines than licensed for
    public static final int UNKNOWN_ERROR = 15;    // Unknown error (generally a code exception)
    public static final int REVOKED = 16;    // This lic has been revoked.
    public static final int TOO_MANY_CORES = 17;    // running on a machine with more cores than licensed for
    public static final int WRONG_TEMPLATE = 18;    // license is for wrong template type
    public static final int OEM = 19;    // OEM but not an OEM instance
    public static final int PREVIOUS_ERROR = 20;    // could not initialize correctly in the past
}
