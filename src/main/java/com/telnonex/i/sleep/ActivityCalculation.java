/*
 * Builds step-activity summaries for date ranges from the band database. Every range goes through
 * getDataFor, which rolls activity into an ActivityRollup and then expresses its step figures as
 * percentages of the user's step goal. The other methods choose the range or read the oldest
 * activity date.
 */
package com.telnonex.i.sleep;

import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.util.FullpowerUtils;
import java.util.Calendar;
import java.util.Date;

public class ActivityCalculation extends DateAwareCalculation {

  public ActivityCalculation() {
  }

  @Override
  protected PeriodData dataForAllDaysInternal() {
    Date earliest = dateOfFirstActivity();
    Calendar cal = Calendar.getInstance();
    // The end is tomorrow because the rollup excludes its end date, and toABDate drops the time of
    // day, so today is included.
    cal.add(Calendar.DAY_OF_YEAR, 1);
    Date today = cal.getTime();
    return getDataFor(earliest, today);
  }

  private Date dateOfFirstActivity() {
    Database db = Database.database();
    DataFormat.CalendarDate firstDate = new DataFormat.CalendarDate();
    db.oldestActivityDate(firstDate, DataFormat.TimeMode.HOST_LOCAL);
    return toDate(firstDate);
  }

  @Override
  public boolean hasData() {
    return dateOfFirstActivity() != null;
  }

  @Override
  public boolean hasDataForToday() {
    ActivityData d = (ActivityData)dataForLastDay();
    // Today counts as having data only once more than 10 steps are recorded.
    return d.getStepsTotal() > 10;
  }

  @Override
  public int daysWithData() {
    DataFormat.CalendarDate firstDate = new DataFormat.CalendarDate();
    Database db = Database.database();
    db.oldestActivityDate(firstDate, DataFormat.TimeMode.HOST_LOCAL);
    return FullpowerUtils.daysBetween(toDate(firstDate), new Date());
  }

  @Override
  protected PeriodData getDataFor(Date p_start, Date p_end) {
    Database db = Database.database();
    ActivityRollup a = new ActivityRollup();
    db.rollupActivityFromStartDateToEndDateExclusive(toABDate(p_start), toABDate(p_end), a);
    // The goal type is set to steps before the threshold is read, so the threshold read next is
    // taken under that type.
    db.userConfig().goal().setType(DataFormat.GoalType.STEPS);
    int goal = db.userConfig().goal().completedThreshold();
    // With a zero goal or no days of data, the percentages keep their default of 0 and no division
    // by zero occurs.
    if (goal > 0) {
      if (a.daysWithData > 0) {
        a.activityGoalPercentage = a.stepsTotal * 100 / (a.daysWithData * goal);
        a.averageActivityGoalPercentage = a.avgStepsDay * 100 / (goal);
        a.maxActivityGoalPercentage = a.maxStepsDay * 100 / (goal);
        a.minActivityGoalPercentage = a.minStepsDay * 100 / (goal);
      }
    }
    return a;
  }

 @Override
 protected void initCalendarDayStart(Calendar t) {
    FullpowerUtils.initCalendarTime(t, 0, 0, 0);
  }
}
