package exceptions;

/**
 * Base of the SDK's exceptions. They travel in Bundles and APIResponse objects, hence
 * Serializable; unchecked, because the SDK's calls let them through undeclared (SneakyThrows,
 * multi-catches of exceptions a try body does not declare).
 */
public class SerializableException extends RuntimeException {

    public SerializableException() {
        super();
    }

    public SerializableException(String message) {
        super(message);
    }
}
