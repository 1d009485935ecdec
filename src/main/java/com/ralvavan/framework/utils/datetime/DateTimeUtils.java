package com.ralvavan.framework.utils.datetime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * Return the UTC time in second (GMT)
     */
    public static long getUTCTime()
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Return the difference between a date from the server and the current UTC time
     * @param serverUtcTime date from the server in second
     * @return difference between parameter and UTC time in second
     */
    public static long computeTimeOffset(long serverUtcTime)
    {
        return serverUtcTime - getUTCTime();
    }

    /**
     * Return the UTC with server offset sync
     * @param clockOffsetSecond offset between server and client or you can use {@link DateTimeUtils#computeTimeOffset(long)}
     */
    public static long getUTCTimeWithOffset(long clockOffsetSecond){
        return getUTCTime() + clockOffsetSecond;
    }


    public static String debugFormat(long utcTs) {
        DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance();
        return dateTimeInstance.format(new Date(utcTs * 1000));
    }



}
