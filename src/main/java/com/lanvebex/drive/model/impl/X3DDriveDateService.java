/*
 * Parses US-style date-time text such as month/day/year with a 12-hour clock and AM/PM marker, and
 * gives the current local time moved back a number of days.
 */
package com.lanvebex.drive.model.impl;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class X3DDriveDateService {


    private static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);

    public static synchronized LocalDateTime parseDate(String dDate) {

        return LocalDateTime.parse(dDate, DATE_FORMATTER);
    }

    static LocalDateTime getDateXdaysBeforeToday(int iDay) {

        return LocalDateTime.now().minusDays(iDay);
    }
}
