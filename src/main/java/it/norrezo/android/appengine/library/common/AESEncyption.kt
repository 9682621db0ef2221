package it.norrezo.android.appengine.library.common

/**
 * Holds the members ConfigurationManager calls for an encrypted configuration asset, but no cipher:
 * the app's hidden configuration is not decoded, so the app reads the clear asset
 * (ConfigurationManager.init with useEncryption false). decrypt
 * returns null, which ConfigurationManager reports as a configuration that could not be decrypted;
 * encrypt returns null too.
 */
object AESEncyption {

    fun decrypt(text: String): String? = null

    fun encrypt(text: String): String? = null
}
