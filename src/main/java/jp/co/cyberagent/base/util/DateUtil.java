package jp.co.cyberagent.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text for the logs' "time" field.
 */
public final class DateUtil {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
        //no instantiation.
    }

    public static String format(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }
}
