/*
 * Unchecked error that FlashPassStore.getForToday throws when today has no animation.
 */
package exceptions;

public class NoFlashPassAnimationsException extends SerializableException {

    public NoFlashPassAnimationsException() {
        super("No flash pass animation stored for today");
    }
}
