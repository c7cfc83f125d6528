/*
 * toBS turns the A.D. date into a whole-day offset from the first table day, then walks
 * BS_MONTH_DAYS month by month, subtracting each month's length until the offset fits inside one
 * month. utcMillis supplies the day arithmetic, and the class holds no state, so one instance can
 * serve any number of calls.
 */
package np.com.softwel.kura_csm;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts A.D. (Gregorian) dates to Bikram Sambat by counting days from 1 Baisakh 2070 B.S.,
 * which is 14 April 2013 A.D., through a table of B.S. month lengths. Only B.S. 2070 to 2090
 * (14 April 2013 to about mid-April 2034) is covered.
 */
public class DateConversion {

    /**
     * Row y of the table is year FIRST_BS_YEAR + y, so adding a row extends the range by one year
     * and the error message follows.
     */
    private static final int FIRST_BS_YEAR = 2070;

    /**
     * Days in Baisakh to Chaitra for each B.S. year, starting at FIRST_BS_YEAR.
     */
    private static final int[][] BS_MONTH_DAYS = {
            {31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30}, // 2070
            {31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30}, // 2071
            {31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30}, // 2072
            {31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31}, // 2073
            {31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30}, // 2074
            {31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30}, // 2075
            {31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30}, // 2076
            {31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31}, // 2077
            {31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30}, // 2078
            {31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30}, // 2079
            {31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30}, // 2080
            {31, 31, 32, 32, 31, 30, 30, 30, 29, 30, 30, 30}, // 2081
            {30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30}, // 2082
            {31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30}, // 2083
            {31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30}, // 2084
            {31, 32, 31, 32, 30, 31, 30, 30, 29, 30, 30, 30}, // 2085
            {30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30}, // 2086
            {31, 31, 32, 31, 31, 31, 30, 30, 29, 30, 30, 30}, // 2087
            {30, 31, 32, 32, 30, 31, 30, 30, 29, 30, 30, 30}, // 2088
            {30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30}, // 2089
            {30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30}  // 2090
    };

    /**
     * Returns the B.S. date of the given A.D. date (month 1 to 12) as "yyyy-MM-dd", e.g.
     * toBS(2013, 4, 14) gives "2070-01-01". Throws IllegalArgumentException for dates outside
     * the table.
     */
    public String toBS(int year, int month, int day) {
        // Both values are UTC midnights, so their difference is an exact multiple of 86,400,000
        // and the division loses nothing; a date before the first table day gives a negative
        // count.
        long days = (utcMillis(year, month, day) - utcMillis(2013, 4, 14)) / (24L * 60 * 60 * 1000);
        if (days >= 0) {
            for (int y = 0; y < BS_MONTH_DAYS.length; y++) {
                for (int m = 0; m < 12; m++) {
                    // days is zero-based inside the month, so the printed day is days + 1; e.g. an
                    // offset of 36 passes the 31 days of month 1 of 2070, leaving 5, which gives
                    // "2070-02-06".
                    if (days < BS_MONTH_DAYS[y][m]) {
                        return String.format(Locale.US, "%04d-%02d-%02d", FIRST_BS_YEAR + y, m + 1, days + 1);
                    }
                    days -= BS_MONTH_DAYS[y][m];
                }
            }
        }
        // Reached for negative offsets and for offsets past the last month of the last row.
        throw new IllegalArgumentException("Date outside B.S. " + FIRST_BS_YEAR + "-"
                + (FIRST_BS_YEAR + BS_MONTH_DAYS.length - 1) + ": " + year + "-" + month + "-" + day);
    }

    /**
     * Midnight UTC of the A.D. date, so that day differences are not affected by daylight saving.
     */
    private static long utcMillis(int year, int month, int day) {
        // Calendar months are zero-based, hence month - 1 below; the calendar is lenient by
        // default, so a day past the month's end rolls into the next month.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // A new calendar starts at the current time; clearing zeroes the hour, minute, second and
        // millisecond fields so the result is midnight.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }
}
