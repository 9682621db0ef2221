/*
 * Unchecked error saying another device is already registered for the account.
 */
package exceptions;

public class OtherDeviceAlreadyRegisteredException extends SerializableException {

    public OtherDeviceAlreadyRegisteredException() {
        super("Another device is already registered for this account");
    }
}
