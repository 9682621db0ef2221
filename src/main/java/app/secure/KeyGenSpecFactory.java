/*
 * Creates a KeyGenParameterSpec builder for a keystore alias and purpose bitmask; KeyStoreCipher
 * uses it for its AES key.
 */
package app.secure;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecFactory {

	public static KeyGenParameterSpec.Builder createBuilder(String keystoreAlias, int purpose) {
		return new KeyGenParameterSpec.Builder(keystoreAlias, purpose);
	}
}
