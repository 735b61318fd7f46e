package com.telnonex.i.sleep;

/**
 * Data for one date range; getPeriodDays is the range length in days, set by DataFactory.
 */
public interface PeriodData {
    /**
     * @return the number of days with data within this period
     */
    int getDaysWithData();

    int getPeriodDays();

    void setPeriodDays(int periodDays);

    int getMostRecentDataGmt();

    int getEarliestDataGmt();
}
