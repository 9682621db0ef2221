/*
 * Unchecked error with a generic invalid-parameters message, no further detail.
 */
package exceptions;

public class InvalidParametersException extends SerializableException {

    public InvalidParametersException() {
        super("Invalid parameters");
    }
}
