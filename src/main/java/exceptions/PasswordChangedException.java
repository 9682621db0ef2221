/*
 * Unchecked error asking to log in again after a password change.
 */
package exceptions;

public class PasswordChangedException extends SerializableException {

    public PasswordChangedException() {
        super("The password was changed, log in again");
    }
}
