/*
 * Unchecked error: stored device id differs from this device's id.
 */
package exceptions;

public class IncorrectDeviceIDException extends SerializableException {

    public IncorrectDeviceIDException() {
        super("The stored device id does not match this device");
    }
}
