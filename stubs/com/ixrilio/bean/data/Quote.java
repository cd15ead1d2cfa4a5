/*
 * Stand-in for the host program's bean API (com.ixrilio.bean.data.Quote): one price bar or tick
 * as the host hands it to IttChart. Only the members the chart calls. The host supplies the
 * implementations.
 */
package com.ixrilio.bean.data;

public interface Quote {

    int getDay();

    /** 1-based month. */
    int getMonth();

    int getYear();

    int getHour();

    int getMinutes();

    int getSeconds();

    int getMilliseconds();

    /** An id for TimeZone.getTimeZone. */
    String getTimeZoneID();

    float getOpen();

    float getHigh();

    float getLow();

    float getClose();

    float getPricePerc();

    long getVolume();

    long getCumulativeVolume();
}
