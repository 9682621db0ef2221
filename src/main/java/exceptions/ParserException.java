/*
 * Unchecked error for parse failures, carrying the caller's message text unchanged.
 */
package exceptions;

public class ParserException extends SerializableException {

    public ParserException(String message) {
        super(message);
    }
}
