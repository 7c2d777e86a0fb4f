/*
 * Holds the license service base URL and timeout, which the "scout-url" and "scout-timeout"
 * properties can override once at class load. It wraps LicenseClient: requestLicense submits a
 * request and returns a handle, and readLicense waits for that request and parses the signed reply
 * into an XmlDocument.
 */
package net.evsavo.env.license;

import java.io.ByteArrayInputStream;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.LicenseException;

public class ScoutConfig {
	public static class RequestHandle {
		RequestHandle(long id) {
			this.id = id;
		}
		
		long id;
	}
	
	public static RequestHandle requestLicense(String api, String postString) throws LicenseException {
		return new RequestHandle(LicenseClient.submitRequest(api, postString));
	}
	
	public static XmlDocument readLicense(RequestHandle handle) throws LicenseException {
		try {
			String xmlData = LicenseClient.awaitResponse(handle.id);
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("UTF8"));
			return XmlDocument.parse(bais);
			
		} catch (Exception e) {
			// Timeouts, signature failures and parse errors all surface here as LicenseException
			// code 26, with the original as cause.
			throw new LicenseException(e.getMessage(), e, 26);
		}
	}
	
	public static int timeoutMillis = 30000;
	public static String url = "https://license.vendor.example";

	static {
		String value = EvsavoWrapper.getProperty("scout-url");
		if (value != null && value.length() > 0) {
			url = value.trim();
		}
		
		value = EvsavoWrapper.getProperty("scout-timeout");
		if (value != null && value.length() > 0) {
			try {
				// A non-numeric value leaves the default of 30000 ms in place.
				timeoutMillis = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
			}
		}
	}
	
}
