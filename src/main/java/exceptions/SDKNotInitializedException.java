/*
 * Unchecked error that CommunicationResponse.notInitialized sends as an exception result.
 */
package exceptions;

public class SDKNotInitializedException extends SerializableException {

    public SDKNotInitializedException() {
        super("The SDK is not initialized");
    }
}
