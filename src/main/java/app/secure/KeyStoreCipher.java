package app.secure;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.db.PreferenceStore;
import util.Logger;
import exceptions.SDKNotInitializedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/** 
 * Encrypt/Decrypt helper functionalities using keys from the AndroidKeyStore.
 */
public class KeyStoreCipher {

    /**
     * Loaded once in the constructor; every alias lookup in this class goes through this instance.
     */
    private KeyStore keyStore;

    /**
     * Any failure to open or load the AndroidKeyStore is reported as SDKNotInitializedException,
     * and the cause is dropped.
     */
    KeyStoreCipher() throws SDKNotInitializedException {

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }
        catch (Exception e) {
            throw new SDKNotInitializedException();
        }
    }

    /**
     * Does nothing when the alias already exists or the API level is below 23.
     */
    private void createAesKey() throws SDKNotInitializedException {
        try {
            // An existing key is kept, so values encrypted earlier stay decryptable; regenerating
            // it would make them unreadable.
            if (!keyStore.containsAlias("DBPassPhraseKeyAES") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                AppConfig.prepare();

                // GCM with no padding must match the "AES/GCM/NoPadding" transformation used in
                // encrypt and decrypt. Randomized encryption is turned off because encrypt passes
                // its own IV; with it on, the keystore rejects a caller-supplied IV on encryption.
                KeyGenParameterSpec keySpec = KeyGenSpecFactory.createBuilder("DBPassPhraseKeyAES",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build();
                keyGen.init(keySpec);

                keyGen.generateKey();

            }
        } catch (Exception e) {
            throw new SDKNotInitializedException();
        }
    }

    /**
     * Creates a new RSA key pair in the AndroidKeyStore if one does not exist.
     * Used on Android API < 23.
     * 
     * @param context Context for creation of RSA keys
     * @throws SDKNotInitializedException if the key pair cannot be created
     */
    private void createRsaKey(Context context) throws SDKNotInitializedException {

        try {
            // The RSA pair wraps the stored AES key on API below 23, so an existing pair must be
            // kept; the stored key can only be unwrapped with it.
            if (!keyStore.containsAlias("DBPassPhraseKeyRSA")) {
                // Create new key if needed
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now until 30 years from now.
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias("DBPassPhraseKeyRSA")
                        .setSubject(new X500Principal("CN=DBPassPhraseKeyRSA"))
                        .setSerialNumber(BigInteger.TEN).setStartDate(start.getTime())
                        .setEndDate(end.getTime()).build();

                KeyPairGenerator kpg;

                kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }
        }
        catch (Exception e) {
            throw new SDKNotInitializedException();
        }
    }

    /**
     * Decrypt data with private key from AndroidKeystore.
     */
    private byte[] rsaDecrypt(byte[] encrypted) throws SDKNotInitializedException {
        try {
            // getEntry returns null for a missing alias, so a missing pair fails here and surfaces
            // as SDKNotInitializedException.
            PrivateKeyEntry privateKeyEntry = (PrivateKeyEntry) keyStore.getEntry("DBPassPhraseKeyRSA", null);
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(encrypted), output);
            // The output length is not known in advance, so bytes are collected one at a time and
            // then copied into an array of the counted size.
            ArrayList<Byte> values = new ArrayList<Byte>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            int len = values.size();
            byte[] decryptedValues = new byte[len];
            for (int i = 0; i < len; i++) {
                decryptedValues[i] = values.get(i).byteValue();
            }

            return decryptedValues;
        }
        catch (Exception e) {
            throw new SDKNotInitializedException();
        }
    }

    /**
     * Generates a random AES key, encrypts it with RSA and stores it if none is stored yet.
     */
    private void ensureEncryptedAesKey(Context context) throws SDKNotInitializedException {
        try {
            PreferenceStore pref = PreferenceStore.getInstance(context);

            String storedKey = pref.getStoredString("encrypted_aes_key");

            // A key is only created when none is stored; an existing one is never replaced,
            // because values encrypted with it would become unreadable.
            if (storedKey == null) {
                // We need to create new AES encryption key.
                byte[] buffer = new byte[16];
                // 16 random bytes give a 128-bit AES key.
                new SecureRandom().nextBytes(buffer);

                // The key is stored as Base64 of its RSA ciphertext, so the RSA pair must exist
                // before this runs.
                String valueAES = Base64.encodeToString(rsaEncrypt(buffer), Base64.DEFAULT);

                    PreferenceStore.getInstance(context).putString("encrypted_aes_key", valueAES);

            }
        }
        catch (Exception e) {
            throw new SDKNotInitializedException();
        }
    }

    /**
     * Encrypting data with public key from AndroidKeystore.
     */
    private byte[] rsaEncrypt(byte[] value) throws SDKNotInitializedException {

        try {
            // Only the certificate's public key is used, but the alias holds a private-key entry,
            // so it is read as one.
            PrivateKeyEntry privateKeyEntry = (PrivateKeyEntry) keyStore.getEntry("DBPassPhraseKeyRSA", null);
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
            cipherOutputStream.write(value);
            // Closing runs the final cipher step. RSA produces all its output there, so reading
            // the buffer before close would give no bytes.
            cipherOutputStream.close();

            return outputStream.toByteArray();
        }
        catch (Exception e) {
            throw new SDKNotInitializedException();
        }
    }

    /**
     * Load AES key from the preference store, where it is kept encrypted with RSA
     */
    private Key loadAesKey(Context context) throws SDKNotInitializedException {
        PreferenceStore pref = PreferenceStore.getInstance(context);

        String storedKey = pref.getStoredString("encrypted_aes_key");

        // Thrown when no wrapped key has been stored yet, e.g. decrypt is called before any
        // encrypt on API below 23.
        if (storedKey == null) {
            throw new SDKNotInitializedException();
        } else {
            byte[] encrypted = Base64.decode(storedKey, Base64.DEFAULT);
            byte[] decrypted = rsaDecrypt(encrypted);
            // The key length follows the decrypted bytes: 16 bytes give AES-128.
            return new SecretKeySpec(decrypted, "AES");
        }
    }

    private Key getSecretKey(Context context) throws SDKNotInitializedException {

        try {
            // Returns null when the alias does not exist; the following Cipher.init then fails and
            // the caller throws SDKNotInitializedException.
            return keyStore.getKey("DBPassPhraseKeyAES", null);
        }
        catch (Exception e) {
            Logger.error("Pass phrase: Get secret key: " + e.getMessage());
            throw new SDKNotInitializedException();
        }
    }

    /**
     * Decrypt a Base64 encoded String.
     * <p>
     * There are different encoding/decoding for AES based on API Level
     * <p>
     * API >= 23: AES/GCM with a secret key from the AndroidKeyStore
     * <p>
     * API < 23: AES/ECB with an AES key that is stored encrypted with an RSA key
     * 
     * @param valueToDecrypt the value to decrypt
     * 
     * @return the decrypted value
     * @throws SDKNotInitializedException if decryption fails
     */
    public String decrypt(String valueToDecrypt, Context context) throws SDKNotInitializedException {

        // We will check what API level we have to determine how to decode data
        // AES/GCM - decrypt with the keystore secret key and the fixed IV
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Cipher output = Cipher.getInstance("AES/GCM/NoPadding");

                // The 128-bit tag length and the IV bytes must equal those used in encrypt. Unlike
                // encrypt, this does not create the key.
                output.init(Cipher.DECRYPT_MODE, getSecretKey(context), new GCMParameterSpec(128, "!_encrpt_KeY".getBytes()));

                byte[] enc = Base64.decode(valueToDecrypt, Base64.DEFAULT);

                byte[] plain = output.doFinal(enc);

                // Uses the platform default charset, matching getBytes() in encrypt.
                return new String(plain);
            }
            catch (Exception e) {
                Logger.error("Pass phrase: Decrypt string exception " + e.getMessage());
                throw new SDKNotInitializedException();
            }
        } else {
            // AES/ECB - decrypt with the AES key that is stored encrypted with RSA
            try {

                // Requires the "BC" provider, and uses the same transformation as encrypt.
                Cipher output = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                output.init(Cipher.DECRYPT_MODE, loadAesKey(context));
                byte[] enc = Base64.decode(valueToDecrypt, Base64.DEFAULT);
                byte[] plain = output.doFinal(enc);

                return new String(plain);
            }
            catch (Exception e) {
                Logger.error("Pass phrase: Decrypt string exception " + e.getMessage());
                throw new SDKNotInitializedException();
            }
        }
    }

    /**
     * Encrypt a String and return the Base64 encoded String value
     * <p>
     * There are different encoding/decoding for AES based on API Level
     * <p>
     * API >= 23: AES/GCM with a secret key from the AndroidKeyStore
     * <p>
     * API < 23: AES/ECB with an AES key that is stored encrypted with an RSA key
     * 
     * @param valueToEncrypt The value to encrypt
     * @return the encrypted String
     * @throws SDKNotInitializedException if encryption fails
     */
    public String encrypt(String valueToEncrypt, Context context) throws SDKNotInitializedException {

        // We will check what API level we have to determine how to encode data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // if api level is higher than or equals 23, encrypt with AES/GCM and the keystore secret key
            try {
                // Creates the key on first use; this is the only place it is created.
                createAesKey();

                Cipher input = Cipher.getInstance("AES/GCM/NoPadding");

                input.init(Cipher.ENCRYPT_MODE, getSecretKey(context), new GCMParameterSpec(128, "!_encrpt_KeY".getBytes()));
                // Base64.DEFAULT adds line breaks; decrypt decodes with the same flag.
                return Base64.encodeToString(input.doFinal(valueToEncrypt.getBytes()), Base64.DEFAULT);

            }
            catch (Exception e) {
                throw new SDKNotInitializedException();
            }
        } else {
            // encrypt with AES/ECB and the AES key that is stored encrypted with RSA
            try {
                // Order matters: the RSA pair must exist before the AES key can be wrapped and
                // stored, and the key must be stored before loadAesKey reads it.
                createRsaKey(context);
                ensureEncryptedAesKey(context);

                Cipher input = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");

                input.init(Cipher.ENCRYPT_MODE, loadAesKey(context));

                return Base64.encodeToString(input.doFinal(valueToEncrypt.getBytes()), Base64.DEFAULT);
            }
            catch (Exception e) {
                throw new SDKNotInitializedException();
            }
        }
    }
}
