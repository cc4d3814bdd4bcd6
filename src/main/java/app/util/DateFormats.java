/*
 * Holds two shared static formatters that use the device default locale, one for month-day and one
 * for four-digit year-month-day.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日期格式化
 */
public abstract class DateFormats {
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
}
