/*
 * Unchecked error saying there are no activated tickets to upload.
 */
package exceptions;

public class NoTicketsToUploadException extends SerializableException {

    public NoTicketsToUploadException() {
        super("No activated tickets to upload");
    }
}
