package app.secure;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Settings the SDK needs before it asks the AndroidKeyStore for a key.
 */
abstract class AppConfig {

    /**
     * The key store writes the dates of a new key as text in the default locale and fails on
     * locales whose digits are not 0-9 (e.g. Arabic, Persian): for those, English becomes the
     * default locale.
     */
    static void prepare() {
        if (DecimalFormatSymbols.getInstance(Locale.getDefault()).getZeroDigit() != '0') {
            Locale.setDefault(Locale.ENGLISH);
        }
    }
}
