/*
 * Converts at day resolution between the band's CalendarDate, whose months count from 1, and
 * java.util Date or Calendar, whose months count from 0.
 */
package com.telnonex.i.sleep;

import com.telnonex.band.DataFormat;
import com.telnonex.util.FullpowerUtils;
import java.util.Calendar;
import java.util.Date;

abstract class DateAwareCalculation extends DataFactory {

    public Date toDate(DataFormat.CalendarDate d) {
        Calendar cal = Calendar.getInstance();
        // Month 3 in a CalendarDate becomes Calendar month 2, March; toABDate adds the 1 back.
        FullpowerUtils.initCalendar(cal, d.year, d.month-1, d.day);
        FullpowerUtils.initCalendarTime(cal, 0, 0, 0);
        return cal.getTime();
    }

    static public DataFormat.CalendarDate toABDate(Calendar cal) {
        DataFormat.CalendarDate ret = new DataFormat.CalendarDate();
        ret.year = cal.get(Calendar.YEAR);
        ret.month = cal.get(Calendar.MONTH)+1;
        ret.day = cal.get(Calendar.DAY_OF_MONTH);
        return ret;
    }

    static public DataFormat.CalendarDate toABDate(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return toABDate(cal);
    }

}
