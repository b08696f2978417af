package com.velberia.ksc.ks3import.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Parses an HTTP date such as "Wed, 21 Oct 2015 07:28:00 GMT".
     */
    public static Date parseRfc822Date(String date) throws ParseException {
        // Locale.US keeps the English day and month names whatever the default locale is. A new
        // formatter is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.parse(date);
    }

    /**
     * Today's epoch milliseconds at the time of day "H:mm" or "H:mm:ss"; throws on a bad format.
     */
    public static long getTimeMillis(String time) {
        String[] parts = time.trim().split(":");
        // Starts from now in the default time zone. The Calendar is lenient, so "25:00" rolls over
        // to 01:00 tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
