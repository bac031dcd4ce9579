package gdi.util;

import java.util.Calendar;
import java.util.Date;

public class Info {

    public static boolean winterBreakNow() {
        Date d = new Date();
        // getYear() returns years since 1900, which is what this Date constructor expects; bounds
        // are local midnight.
        Date dmin = new Date(d.getYear(), Calendar.DECEMBER, 21);
        Date dmax = new Date(d.getYear() + 1, Calendar.JANUARY, 7);
        // The break spans the turn of the year, so also check the one that started last December
        Date prevMin = new Date(d.getYear() - 1, Calendar.DECEMBER, 21);
        Date prevMax = new Date(d.getYear(), Calendar.JANUARY, 7);
        // The bounds are exclusive, so midnight on December 21 and January 7 counts as outside the
        // break.
        return (d.after(dmin) && d.before(dmax)) || (d.after(prevMin) && d.before(prevMax));
    }




}
