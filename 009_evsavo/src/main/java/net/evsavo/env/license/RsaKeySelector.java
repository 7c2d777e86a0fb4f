/*
 * Supplies the key for XML signature validation. It ignores the KeyInfo and the other arguments
 * and always builds the same RSA public key from the fixed base64 modulus and exponent, so only
 * signatures made with the matching private key validate.
 */
package net.evsavo.env.license;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.apache.commons.codec.binary.Base64;

public class RsaKeySelector extends KeySelector {

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
			AlgorithmMethod method, XMLCryptoContext context)
			throws KeySelectorException {

		try {
            byte[] modBytes = Base64.decodeBase64(modulusBase64.getBytes());
            byte[] expBytes = Base64.decodeBase64(exponentBase64.getBytes());
            
            // Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80
            // or more does not make the value negative.
            BigInteger modulus = new BigInteger(1, modBytes);
            BigInteger exponent = new BigInteger(1, expBytes);

			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
			return new RsaKeyResult(publicKey);

		} catch (Exception e) {
			throw new KeySelectorException("No KeyValue element found!");
		} 
	}

	private static String modulusBase64 = "sJi3PvNTUm1W7sySwroCW/05SzoGo9V6VaUub3AvYccRNPvkcT7GSAL/Ai1HInWvwNb8cfG/Jhg+XUVDH/fMEXJJhlcx/5oZlYdHHHlFT1ukiPHzhNHYhd0YFxEL+9+JTEY5b62RJQMsqwXW6vGPiAJfKdCImj9cg4wm85PmDdU=";
	private static String exponentBase64 = "AQAB";
}
