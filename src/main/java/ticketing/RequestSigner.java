package ticketing;

import android.content.Context;
import android.util.Base64;

import app.db.DatabaseHelper;
import app.secure.CryptoUtils;

import exceptions.NoPrivateKeyException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The RequestSigner class is a signing helper which signs data with the
 * stored RSA private key.
 */
public class RequestSigner {

    /**
     * Internal private key object.
     */
    private PrivateKey privateKey;


    /**
     * Application Context.
     */
    private static Context appContext;

	/**
	 * Create a signer using the stored private key.
	 * 
	 * @param appContext
	 *            the application context.
	 */
	public RequestSigner(Context appContext) {
        // The static context is shared by all instances and read by loadPrivateKey, so a signer
        // must exist before loadPrivateKey is called directly; the latest constructor call wins.
        RequestSigner.appContext = appContext;
		try {
			// The argument is ignored. A load failure is only printed, leaving privateKey null,
			// and sign then reports a SignatureException.
			privateKey = loadPrivateKey("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load the stored base64-encoded PKCS#8 private key.
	 * 
	 * @param privateKeyPath
	 *            not used.
	 * @return the stored private key.
	 */
	public static PrivateKey loadPrivateKey(String privateKeyPath) throws NoPrivateKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		String privKeyStr = CryptoUtils.readPrivateKeyData(DatabaseHelper.getInstance(appContext));
        // decode from base64
        byte[] decode = Base64.decode(privKeyStr, Base64.NO_WRAP);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decode);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(keySpec);
	}

	/**
	 * Sign the given bytes and return the base64-encoded signature.
	 * 
	 * @throws SignatureException
	 */
	public String sign(byte[] signable) throws SignatureException {
		try {
			// The verifier must use the same algorithm.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);			
			signature.update(signable);
			byte[] signed = signature.sign();
			// NO_WRAP yields one line with no line breaks.
			return Base64.encodeToString(signed, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new SignatureException(e);
		}
	}
}
