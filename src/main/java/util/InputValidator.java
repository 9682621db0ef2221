package util;

import android.util.Patterns;

/**
 * Checks of the credentials before a request is sent.
 */
public abstract class InputValidator {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least 6 characters, none of them white space.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && !password.matches(".*\\s.*");
    }
}
