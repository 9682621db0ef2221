/*
 * Unchecked error with a fixed message: no user is logged in.
 */
package exceptions;

public class NoUserLoggedException extends SerializableException {

    public NoUserLoggedException() {
        super("No user logged in");
    }
}
