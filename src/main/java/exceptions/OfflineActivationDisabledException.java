/*
 * Unchecked error saying offline ticket activation is turned off.
 */
package exceptions;

public class OfflineActivationDisabledException extends SerializableException {

    public OfflineActivationDisabledException() {
        super("Offline ticket activation is disabled");
    }
}
