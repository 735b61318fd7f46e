/*
 * Holds one day's activity totals: a day header and a goal window, both created in the constructor
 * and never replaced, plus score parts and counters for steps, calories, distance, active time and
 * minutes. reset zeros every field and resets the header and goal in place, so one instance can be
 * reused.
 */
package com.telnonex.data;

public class ActivitySummary
{
    public final DayRecord header;      // id, userId, year, month, day
    public final ActivityWindow goal;
    
    private int activityScore;
    private byte activityScoreTotalComponent;  
    private byte activityScoreAllDayComponent;
    private byte activityScoreAerobicComponent;
    public int totalSteps;
    public int totalAerobicSteps;
    public double totalCalories;
    public double totalCaloriesRMR;
    public double totalDistance;
    public double totalActiveTime;
    public int fiveMinActiveHours;
    public int minutesActivityHigh;
    public int minutesActivityLow;
    public int minutesActivityNo;
    
    public ActivitySummary()
    {
        header = new DayRecord();
        goal = new ActivityWindow();
    }
    
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append(getClass().getName() + " with: ");
        str.append("\n\tid = " + header.id);
        str.append("\n\tuserId = " + header.userId);
        str.append("\n\tyear = " + (int) header.year);
        str.append("\n\tmonth = " + (int) header.month);
        str.append("\n\tday = " + (int) header.day);
        // Only the header's identity and date fields and the overall score are printed; the totals
        // are left out.
        str.append("\n\t" + "activityScore = " + this.activityScore);
        return str.toString();    
    }
    
    public void reset()    {
        // Header and goal are final, so they are cleared in place rather than replaced.
        header.reset();
        goal.reset();
        activityScore = 0;
        activityScoreTotalComponent = 0;
        activityScoreAllDayComponent = 0;
        activityScoreAerobicComponent = 0;
        totalSteps = 0;
        totalAerobicSteps = 0;
        totalCalories = 0;
        totalCaloriesRMR = 0;
        totalDistance = 0;
        totalActiveTime = 0;
        fiveMinActiveHours = 0;
        minutesActivityHigh = 0;
        minutesActivityLow = 0;
        minutesActivityNo = 0;
    }


}
