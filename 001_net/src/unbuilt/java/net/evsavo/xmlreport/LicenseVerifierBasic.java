/*
 * Checks the license text in the "license" property against the expected LicenseConfig and one
 * expected key, using the same steps as the other verifier with smaller error codes. The text is
 * parsed with LicenseConfig.read, then product code, version, edition and platform must match
 * exactly, the running version must not be newer than the license version, and the license must
 * not be expired. The key returned by getKey(1, 3) must equal key in type, flags, code and mask,
 * or an IllegalArgumentException carrying a numeric code is thrown.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.env.Checks;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseConfig;

import org.apache.log4j.Logger;

/**
 * Verify the license property against a license config and key.
 */
public class LicenseVerifierBasic
{
	private static Logger logger = org.apache.log4j.Logger.getLogger(ProcessReport.class);

    /**
     * Verify that the license property matches the given config and key.
     *
     * @param config the license config.
     * @param key    the key to compare against.
     * @throws LicenseException if there is a license error.
     */
    static void verifyLicense(LicenseConfig config, LicenseConfig.Key key) throws LicenseException
    {
    	try
    	{
            Checks.trap();
            // This default code is reported only when the property text parses to null.
            int error = 0x0400;
            String c1 = EvsavoReports.getProperty("license");
            // A null property makes getBytes throw NullPointerException, which the catch rethrows
            // unchanged; the bytes use the platform default charset.
            LicenseConfig c2 = LicenseConfig.read(new ByteArrayInputStream(c1.getBytes()));
            // One byte per part: major 3, minor 2, release 1 packs to (3 << 16) | (2 << 8) | 1 =
            // 197121, and the license version must be at least this.
            int version = (ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor() << 8) |
                    ProcessReport.getVersionRelease();
            if (c2 == null || version > c2.getVersion() || config.getProductCode() != c2.getProductCode()
                    || config.getVersion() != c2.getVersion()
                    || config.getEdition() != c2.getEdition() || config.getPlatform() != c2.getPlatform()
                    || c2.isExpired())
            {
                if (c2 != null)
                    error = 0x800 | c2.getProductCode();
                logger.error("Internal error " + error);
                throw new IllegalArgumentException("Internal error " + error + ". please report to support@acme.example");
            }

            LicenseConfig.Key dupKey = c2.getKey(1, 3);
            if (dupKey == null || key.getType() != dupKey.getType() || key.getFlags() != dupKey.getFlags()
                    || key.getCode() != dupKey.getCode() || key.getMask() != dupKey.getMask())
            {
                // With product code 5 this gives 0xe05, logged as 3589.
                error = 0xe00 | c2.getProductCode();
                logger.error("Internal error " + error);
                throw new IllegalArgumentException("Internal error " + error + ". please report to support@acme.example");
            }
    	}
        catch (Exception e)
        {
        	Checks.trap();
        	// Runtime exceptions, including the ones thrown above, and LicenseException leave
        	// unchanged; other checked exceptions are wrapped with their message and cause.
        	if (e instanceof LicenseException)
        		throw (LicenseException) e;
        	if (e instanceof RuntimeException)
        		throw (RuntimeException) e;
        	throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
