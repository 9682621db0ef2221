package exceptions;

import java.text.DateFormat;
import java.util.Date;

public class AccountDeferredException extends SerializableException {

    /**
     * @param deferredUntil end of the lockout, in milliseconds
     */
    public AccountDeferredException(long deferredUntil) {
        super("The account is locked until " + DateFormat.getDateTimeInstance().format(new Date(deferredUntil)));
    }
}
