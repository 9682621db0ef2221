/*
 * The key string is computed once, at class initialization, from CryptoUtils.sha1Hex of a fixed
 * label.
 */
package modules.dataUpdateModule.PrivateKeysData;

import app.secure.CryptoUtils;

public class PrivateKeyConstants {
    public static final String latestPrivateKey = CryptoUtils.sha1Hex("latest_private_key");
}
