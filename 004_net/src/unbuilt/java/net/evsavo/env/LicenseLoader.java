/*
 * Parses the license held in the "license" property, using the platform default charset for its
 * bytes. It returns null when that property is unset.
 */
package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.LocaleUtil;

/**
 * Loads the license from the "license" property.
 *
 */
public class LicenseLoader {

	public static License load() throws LicenseException {
		String val = LocaleUtil.getProperty("license");
		if (val == null) return null;
		return License.read(new ByteArrayInputStream(val.getBytes()));
	}

}
