/*
 * Checks XML text against the fixed RSA key from RsaKeySelector. verify turns the text into UTF-8
 * bytes, and verifyStream parses it, takes the first Signature element in the XML signature
 * namespace and runs core validation on it. getSignatureFactory picks how the DOM signature
 * factory is obtained, according to the reportRunning flag. Every failure, from parsing to
 * validation, is logged and reported as false, so callers never see an exception.
 */
package net.evsavo.env.license;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Provider;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Verifies a license file based on the public key component.
 * 
 */
public class XmlSignatureVerifier {
	/**
	 * Verify the XML signature.
	 * 
	 * @param xmlData
	 *            the signed document.
	 * @param reportRunning
	 *            true to get the signature factory without naming a provider class
	 * @return true if the XML signature passed validation; false otherwise.
	 */
	public static boolean verify(String xmlData, boolean reportRunning) {
		try {
			return verifyStream(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), reportRunning);
		} catch (Exception e) {
			logger.error(e);
			return false; // Failed to validate.
		}
	}

	/**
	 * Verify the XML signature.
	 * 
	 * @param xml
	 *            stream containing a signed document.
	 * @param reportRunning
	 *            true to get the signature factory without naming a provider class
	 * @return true if the XML signature passed validation; false otherwise.
	 */
	private static boolean verifyStream(InputStream xml, boolean reportRunning) {
		try {

			// Instantiate the document to be validated
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed so that getElementsByTagNameNS can match the Signature
			// element by its namespace.
			factory.setNamespaceAware(true);
			// Any document with a DOCTYPE then fails to parse and is reported as false; a parser
			// that lacks this feature throws here, with the same result.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xml);

			NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// Check to see if there is a signature element. If not, return false.
			if (nl.getLength() == 0) {
				throw new Exception("Cannot find Signature element");
			}

			// Instantiate the provider.
			XMLSignatureFactory fac = getSignatureFactory(reportRunning);

			// Unmarshal the signature element and validate it against the public key.
			DOMValidateContext valContext = new DOMValidateContext(new RsaKeySelector(), nl.item(0));
			XMLSignature signature = fac.unmarshalXMLSignature(valContext);

			// Validate the signature.
			boolean coreValidity = signature.validate(valContext);

			if (!coreValidity) {
				logger.warn("Signature failed core validation!");
			}

			return coreValidity;

		} catch (Exception e) {
			logger.error(e);
			return false; // Failed to validate.
		}
	}

	private static XMLSignatureFactory getSignatureFactory(boolean reportRunning) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (reportRunning) {
			logger.debug("Getting XML security provider using JBoss friendly method.");
			return XMLSignatureFactory.getInstance("DOM");
		} else {
			// Loads the provider class named by the jsr105Provider system property, defaulting to
			// XMLDSigRI, and creates it through its no-argument constructor.
			return XMLSignatureFactory.getInstance("DOM",
							(Provider) Class.forName(System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI")).newInstance());
		}
	}

	
	
	/**
	 * Logger instance for this class.
	 */
	private static final Logger logger = Logger.getLogger(XmlSignatureVerifier.class);

	// Public key (modulus and exponent, base64).
	private static final String publicKeyModulus = "sJi3PvNTUm1W7sySwroCW/05SzoGo9V6VaUub3AvYccRNPvkcT7GSAL/Ai1HInWvwNb8cfG/Jhg+XUVDH/fMEXJJhlcx/5oZlYdHHHlFT1ukiPHzhNHYhd0YFxEL+9+JTEY5b62RJQMsqwXW6vGPiAJfKdCImj9cg4wm85PmDdU=";
	private static final String publicKeyExponent = "AQAB";
}
