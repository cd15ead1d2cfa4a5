/*
 * Part of the example host (see ExampleHost): a bar read from the sample data file, the Quote
 * implementation that the real host program would supply.
 */
package com.ixrilio.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import com.ixrilio.bean.data.Quote;

public class CsvQuote implements Quote {

    private final Calendar time;
    private final float open;
    private final float high;
    private final float low;
    private final float close;
    private final long volume;

    public CsvQuote(Calendar time, float open, float high, float low, float close, long volume) {
        this.time = time;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
    }

    /** Reads one line: date and time (yyyy-MM-dd HH:mm), open, high, low, close, volume. */
    public static CsvQuote parse(String line, TimeZone zone) throws ParseException {
        String[] f = line.split(",");
        if (f.length != 6) {
            throw new ParseException("expected 6 fields: " + line, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(zone);
        Calendar c = Calendar.getInstance(zone);
        c.setTime(format.parse(f[0].trim()));
        return new CsvQuote(c, Float.parseFloat(f[1].trim()), Float.parseFloat(f[2].trim()),
                Float.parseFloat(f[3].trim()), Float.parseFloat(f[4].trim()), Long.parseLong(f[5].trim()));
    }

    public int getDay() {
        return time.get(Calendar.DAY_OF_MONTH);
    }

    public int getMonth() {
        return time.get(Calendar.MONTH) + 1;
    }

    public int getYear() {
        return time.get(Calendar.YEAR);
    }

    public int getHour() {
        return time.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes() {
        return time.get(Calendar.MINUTE);
    }

    public int getSeconds() {
        return time.get(Calendar.SECOND);
    }

    public int getMilliseconds() {
        return time.get(Calendar.MILLISECOND);
    }

    public String getTimeZoneID() {
        return time.getTimeZone().getID();
    }

    public float getOpen() {
        return open;
    }

    public float getHigh() {
        return high;
    }

    public float getLow() {
        return low;
    }

    public float getClose() {
        return close;
    }

    public float getPricePerc() {
        return 0f;
    }

    public long getVolume() {
        return volume;
    }

    public long getCumulativeVolume() {
        return volume;
    }
}
