/*
 * Wraps a public key so that a key selector can return it. getKey returns the same key object, and
 * null is not checked.
 */
package net.evsavo.env.b;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

/**
 * The public key that a key selector found for a signature.
 */
class PublicKeyResult implements KeySelectorResult {
    private final PublicKey key;

    PublicKeyResult(PublicKey key) {
        this.key = key;
    }

    @Override
    public Key getKey() {
        return key;
    }
}
