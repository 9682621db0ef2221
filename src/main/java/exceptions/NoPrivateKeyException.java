/*
 * Unchecked error with a fixed message: no private key stored.
 */
package exceptions;

public class NoPrivateKeyException extends SerializableException {

    public NoPrivateKeyException() {
        super("No private key stored");
    }
}
