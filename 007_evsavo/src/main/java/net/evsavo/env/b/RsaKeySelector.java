/*
 * Supplies the RSA public key for checking XML signatures: a modulus and exponent held as Base64
 * strings, optionally replaced at class load from two properties, are decoded on each select call
 * into a PublicKey wrapped in a PublicKeyResult.
 */
package net.evsavo.env.b;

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

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtil;

import org.apache.commons.codec.binary.Base64;

/**
 * Key selector that always supplies a fixed RSA public key for verifying signed XML.
 * The modulus and exponent can be overridden by the scout-public-key properties.
 */

public class RsaKeySelector extends KeySelector {

     static private String modulusBase64 = "sJi3PvNTUm1W7sySwroCW/05SzoGo9V6VaUub3AvYccRNPvkcT7GSAL/Ai1HInWvwNb8cfG/Jhg+XUVDH/fMEXJJhlcx/5oZlYdHHHlFT1ukiPHzhNHYhd0YFxEL+9+JTEY5b62RJQMsqwXW6vGPiAJfKdCImj9cg4wm85PmDdU=";
     static private String exponentBase64 = "AQAB";

     static {
        // Runs once when the class loads; a null or empty property keeps the built-in default,
        // otherwise the trimmed value replaces it.
        String str = EvsavoWrapper.getProperty("scout-public-key");
        if (!StringUtil.isNullOrEmpty(str)) modulusBase64 = str.trim();

        str = EvsavoWrapper.getProperty("scout-public-key-exp");
        if (!StringUtil.isNullOrEmpty(str)) exponentBase64 = str.trim();
     }

    @Override
    public KeySelectorResult select(KeyInfo keyInfo,
                                    KeySelector.Purpose purpose,
                                    AlgorithmMethod method,
                                    XMLCryptoContext context)
        throws KeySelectorException {

        // The key is rebuilt on every call from the two static strings; keyInfo, purpose, method
        // and context are not read.
        try {
            byte[] modBytes = Base64.decodeBase64(modulusBase64.getBytes());
            byte[] expBytes = Base64.decodeBase64(exponentBase64.getBytes());
            // Signum 1 reads the bytes as a positive magnitude, so a single byte 0x80 gives 128
            // rather than -128.
            BigInteger modulus = new BigInteger(1, modBytes);
            BigInteger exponent = new BigInteger(1, expBytes);
      	    RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA");
      	    PublicKey pk = fact.generatePublic(rsaPubKey);

            return new PublicKeyResult(pk);
        } catch (Exception ex) {
            // Any decoding or key-generation failure ends here with this one message, and the
            // cause is not attached.
            throw new KeySelectorException("No KeyValue element found!");
        }
    }

}
