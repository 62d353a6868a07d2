package com.prisalor.utils;

import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * @param time the server's time in seconds, written in the device's local time
     * @return the date of that time, moved by the device's time zone offset
     */
    public static Date getDateWithOffset(final long time) {
        long millis = time * 1000;
        return new Date(millis - TimeZone.getDefault().getOffset(millis));
    }
}
