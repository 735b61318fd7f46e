/*
 * Describes one coaching statistic and lazily gathers the period data it needs. The stat map's
 * Span value names a span list in spanInvocations, and each SpanInvocation constant calls one
 * DataFactory method. getData runs at most the first two entries of that list against the
 * constructor's factory and caches the result. The public property, quantity and score fields are
 * only read here, by toString.
 */
package com.telnonex.i.sleep;

import com.telnonex.logging.Logger2;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CoachingCalculation {

    public static final int kStatScore_Min = 0;
    public static final int kStatScore_Max = 1000;

    private static final Logger2 log = Logger2.getLogger(CoachingCalculation.class);

    /**
     * Maps each Span name to its invocations in order. The first is the period reported on; the
     * second, in the paired entries, is the earlier period it is compared with.
     */
    private static final Map<String, SpanInvocation[]> spanInvocations = new HashMap<String, SpanInvocation[]>();
    static {
        spanInvocations.put("Last Day", asList(SpanInvocation.lastDayInvocation));
        spanInvocations.put("Last Day To Previous", asList(SpanInvocation.lastDayInvocation,
            SpanInvocation.dayBeforeLastInvocation));
        spanInvocations.put("Last Day Last Week", asList(SpanInvocation.lastDayInvocation,
            SpanInvocation.lastDayLastWeekInvocation));
        spanInvocations.put("Last Week", asList(SpanInvocation.lastWeekInvocation));
        spanInvocations.put("Days This Week", asList(SpanInvocation.daysThisWeekInvocation));
        spanInvocations.put("Last Week To Previous", asList(SpanInvocation.lastWeekInvocation,
            SpanInvocation.weekBeforeLastInvocation));
        spanInvocations.put("Last Month", asList(SpanInvocation.lastMonthInvocation));
        spanInvocations.put("Days This Month", asList(SpanInvocation.daysThisMonthInvocation));
        spanInvocations.put("Weeks This Month", asList(SpanInvocation.weeksThisMonthInvocation));
        spanInvocations.put("Last Month To Previous", asList(SpanInvocation.lastMonthInvocation,
            SpanInvocation.monthBeforeLastInvocation));
        spanInvocations.put("Ever", asList(SpanInvocation.allDaysInvocation));
    }

    /**
     * Returns the varargs array itself, giving the static block a short way to write each list.
     */
    private static SpanInvocation[] asList(SpanInvocation... spans) {
        return spans;
    }

    /**
     * One constant per DataFactory period query, so a span list can be stored as data and run
     * later against any factory.
     */
    enum SpanInvocation {
        lastDayInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForLastDay();
            }
        },
        dayBeforeLastInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForDayBeforeLast();
            }
        },
        lastDayLastWeekInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForLastDayLastWeek();
            }
        },
        lastWeekInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForLastWeek();
            }
        },
        daysThisWeekInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForDaysThisWeek();
            }
        },
        weekBeforeLastInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForWeekBeforeLast();
            }
        },
        lastMonthInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForLastMonth();
            }
        },
        daysThisMonthInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForDaysThisMonth();
            }
        },
        weeksThisMonthInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForWeeksThisMonth();
            }
        },
        monthBeforeLastInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForMonthBeforeLast();
            }
        },
        allDaysInvocation {
            @Override
            PeriodData invoke(DataFactory factory) {
                return factory.dataForAllDays();
            }
        };

        /**
         * Each constant returns whatever its factory method returns; getData treats a null result
         * as missing data.
         */
        abstract PeriodData invoke(DataFactory factory);

    }

    CoachingCalculation(Map<String, String> p_stat, DataFactory factory) {
        stat = p_stat;
        this.factory = factory;
    }

    @Override
    public String toString() {
        String ret = "FPCoachingCalculation property=" + property
                + " integerQuantity=" + integerQuantity + " quantity="
                + quantity + " score=" + score;
        return ret;
    }

    public final Map<String, String> stat;

    public String property;
    public int integerQuantity;
    public String quantity;
    public int score;

    private final DataFactory factory;
    /**
     * Null until getData first runs, after which it holds the cached result.
     */
    private Vector<PeriodData> data = null;

    /**
     * The first call fixes the result: data for the stat's Span, or an empty vector if any needed
     * period returned null. Later calls return that same vector without asking the factory again.
     * Span must be one of the spanInvocations keys.
     */
    public final Vector<PeriodData> getData() {
        if (data == null) {
            boolean missingData = false;
            final String span = stat.get("Span");
            final SpanInvocation[] invocations = spanInvocations.get(span);
            data = new Vector<PeriodData>();
            // For a two-span list, index 0 of the result is the first period and index 1 the
            // second, so callers can compare them. Both queries run even when the first returns
            // null.
            if (invocations.length > 0) {
                PeriodData d = invocations[0].invoke(factory);
                if (d == null) {
                    missingData = true;
                } else {
                    data.add(d);
                }
            }
            if (invocations.length > 1) {
                PeriodData d = invocations[1].invoke(factory);
                if (d != null) {
                    data.add(d);
                } else {
                    missingData = true;
                }
            }
            // Partial data is discarded, so callers get either all periods or none.
            if (missingData) {
                log.warn("incomplete data for %s", Arrays.toString(invocations));
                data.clear();
            }
        }
        return data;
    }
}
