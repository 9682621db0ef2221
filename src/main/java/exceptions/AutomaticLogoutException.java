/*
 * Unchecked error with a fixed message about an automatic logout.
 */
package exceptions;

public class AutomaticLogoutException extends SerializableException {

    public AutomaticLogoutException() {
        super("The user was logged out automatically");
    }
}
