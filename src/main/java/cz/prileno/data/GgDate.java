/*
 * Keeps a calendar date as one int laid out year-month-day and a time as an int, with static
 * helpers that build, split, format and convert these ints to java.util.Date. Parts are pulled out
 * by division and remainder, so the date must stay eight decimal digits. Constructors other than
 * the no-argument one pass through setDate and can throw.
 */
package cz.prileno.data;

import java.util.Calendar;
import java.util.Date;

public class GgDate {

    private int date; //format 20080224 znamena 24.2.2008 - rok-mesic-den
    private int time; //format 1417 znamena 14:17

    /**
     * Takes today's date; time stays 0. The catch exists only because setDate declares a checked
     * exception.
     */
    public GgDate() {
        try {
            setDate(now());
        } catch (Exception e) {
            // the current date is always valid
        }
    }

    public GgDate(int d) throws Exception {
        setDate(d);
    }

    public GgDate(Date d) throws Exception {
        if (d == null) {
            setDate(0);
            time = 0;
        } else {
            // Deprecated Date getters count years from 1900 and months from 0, so 24 Feb 2008 at
            // 14:17 gives 20080224 and 1417.
            setDate(
                    (d.getYear() + 1900) * 10000 +
                            (d.getMonth() + 1) * 100 +
                            d.getDate());
            time = d.getHours() * 100 + d.getMinutes();
        }
    }

    public GgDate(int d, int m, int r) throws Exception {
        setDate(makeDate(d, m, r));
    }

    public static int now() {
        Calendar cal = Calendar.getInstance();
        int DD = cal.get(cal.DAY_OF_MONTH);
        int MM = cal.get(cal.MONTH) + 1; // +1, because January is zero
        int RRRR = cal.get(cal.YEAR);
        return GgDate.makeDate(DD, MM, RRRR);
    }

    /**
     * For 20080224 and 1417 this gives 14:17:00 on 24 Feb 2008, in the default time zone.
     */
    public static Date toJavaDate(int date, int time) {
        int year = date / 10000;
        int month = (date - year * 10000) / 100;
        int day = date % 100;
        int h = time / 100;
        int m = time % 100;
        int s = 0;
        @SuppressWarnings("deprecation")
        Date d = new Date(year - 1900, month - 1, day, h, m, s);
        return d;
    }

    /**
     * Here the time carries seconds, so 141705 gives 14:17:05.
     */
    public static Date toJavaDateSec(int date, int time) {
        int year = date / 10000;
        int month = (date - year * 10000) / 100;
        int day = date % 100;
        int h = time / 10000;
        int m = (time % 10000) / 100;
        int s = time % 100;
        @SuppressWarnings("deprecation")
        Date d = new Date(year - 1900, month - 1, day, h, m, s);
        return d;
    }


    public static String toString(int date) {
        int year = date / 10000;
        int month = (date - year * 10000) / 100;
        int day = date % 100;
        // 20080224 prints as "24.02.2008".
        return String.format("%02d.%02d.%04d", day, month, year);
    }

    public String toString() {
        return toString(date);
    }

    public int getYear() {
        return date / 10000;
    }

    public int getMonth() {
        return (date - (date / 10000) * 10000) / 100;
    }

    public int getDay() {
        return date % 100;
    }


    public void setDate(int d) throws Exception {
        // The field is written before the checks, so after a throw it still holds the rejected
        // value. Day is checked only against 1 to 31, so 20080231 passes.
        date = d;
        int m = getMonth();
        if (m < 1 || m > 12) throw new Exception("Invalid month " + m);
        int r = getDay();
        if (r < 1 || r > 31) throw new Exception("Invalid day " + r);
    }


    /**
     * Arguments run day, month, year, with no check: makeDate(24, 2, 2008) gives 20080224.
     */
    public static int makeDate(int d, int m, int r) {
        return r * 10000 +
                m * 100 +
                d;
    }

    public int getDate() {
        return date;
    }

    public int getTime() {
        return time;
    }

}
