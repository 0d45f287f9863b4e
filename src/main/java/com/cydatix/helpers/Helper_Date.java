/*
 * Converts between Date and strings, using DB_DATETIME whenever the pattern passed in is null or
 * blank.
 */
package com.cydatix.helpers;

import android.text.format.DateFormat;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper_Date {

    public static final String DB_DATETIME = "yyyy-MM-dd kk:mm:ss";

    /**
     * Parsing uses SimpleDateFormat with the given locale and throws ParseException when the start
     * of the text does not match the pattern.
     */
    public static Date toDate(String date, String dateFormat, Locale locale) throws ParseException {

        if (StringUtils.isBlank(dateFormat)) {
            dateFormat = DB_DATETIME;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
        return sdf.parse(date);
    }

    public static String toString(Date date, String format) {
        if (StringUtils.isBlank(format)) {
            format = DB_DATETIME;
        }

        return DateFormat.format(format, date).toString();
    }
}
