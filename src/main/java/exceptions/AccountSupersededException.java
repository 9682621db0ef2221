/*
 * Unchecked error reporting that the account is in use elsewhere.
 */
package exceptions;

public class AccountSupersededException extends SerializableException {

    public AccountSupersededException() {
        super("The account is in use on another device");
    }
}
