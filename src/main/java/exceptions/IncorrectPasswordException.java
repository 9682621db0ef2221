/*
 * Unchecked error with a fixed wrong-password message and no details.
 */
package exceptions;

public class IncorrectPasswordException extends SerializableException {

    public IncorrectPasswordException() {
        super("Incorrect password");
    }
}
