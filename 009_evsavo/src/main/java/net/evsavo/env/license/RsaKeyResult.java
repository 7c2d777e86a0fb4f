/*
 * Carries one public key as the KeySelectorResult that RsaKeySelector returns.
 */
package net.evsavo.env.license;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

class RsaKeyResult implements KeySelectorResult {
	RsaKeyResult(PublicKey key) {
		this.key = key;
	}
	
	@Override
	public Key getKey() {
		return key;
	}
	
	private PublicKey key;
}
