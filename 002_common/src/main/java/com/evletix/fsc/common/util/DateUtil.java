/*
 * Builds a Date with the calendar day of a given Date and a new time of day, by formatting the day
 * as text, appending the time and parsing the result in the default time zone.
 */
package com.evletix.fsc.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.util.Assert;

public class DateUtil {

    public static Date parseToSpecificDate(Date date, int hour, int minute, int second) throws ParseException {
        Assert.isTrue(hour >= 0 && minute >= 0 && second >= 0, "Any of hour, minute, second can't be less than 0");
        // Hour 24 is accepted; with SimpleDateFormat's default lenient parsing it rolls over to
        // midnight of the next day.
        Assert.isTrue(hour <= 24, "Hour can't be greater than 24");
        Assert.isTrue(minute <= 59 && second <= 59, "Minute and second can't be greater than 59");
        // Parts are not zero-padded, e.g. " 9:5:0", which the parser still reads as 09:05:00.
        String timeString = " " + hour + ":" + minute + ":" + second;
        return parseWithStringTime(date, timeString);

    }

    private static Date parseWithStringTime(Date date, String timeString) throws ParseException {
        // New formatters on each call, so concurrent callers share no SimpleDateFormat, which is
        // not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = formatter.format(date) + timeString;
        return dateFormat.parse(formattedDate);
    }

}
