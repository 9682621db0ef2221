package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The dates of the ticketing server's JSON, one format both ways: UTC, "2024-05-31T22:00:00Z".
 */
public abstract class DateParser {

    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return the date in milliseconds, or null when the text is null, "null" (a JSON null read
     * with getString) or not a date in FORMAT
     */
    public static Long parseDate(String date) {
        if (date == null) return null;
        try {
            return format().parse(date).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    public static Long parse(String date) {
        return parseDate(date);
    }

    /**
     * @param millis a date in milliseconds as text, as the database's INTEGER columns read
     */
    public static String formatDate(String millis) {
        return format().format(new Date(Long.parseLong(millis)));
    }
}
