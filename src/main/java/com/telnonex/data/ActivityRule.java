/*
 * Holds one activity rule: a type, an enabled flag, a day mask, start and stop times in minutes, a
 * duration and a threshold. Plain getters and setters expose the fields. Only setDayMask checks
 * its input. toString lists every field on its own indented line. equals and copyFrom both walk
 * the same seven fields, so after copyFrom the two rules compare equal.
 */
package com.telnonex.data;

public class ActivityRule
{
    public ActivityRuleType type() {
        return type;
    }

    public int dayMask() {
        return dayMask;
    }

    public int startTimeMins() {
        return startTimeMins;
    }

    public int stopTimeMins() {
        return stopTimeMins;
    }

    public int durationMins() {
        return durationMins;
    }

    public int threshold() {
        return threshold;
    }

    public boolean enabled() {
        return enabled;
    }

public void setType(ActivityRuleType type)
{
    this.type = type;
}

public void setStartTimeMins(int startTimeMins)
{
    this.startTimeMins = startTimeMins;
}

public void setStopTimeMins(int stopTimeMins)
{
    this.stopTimeMins = stopTimeMins;
}

public void setDurationMins(int durationMins)
{
    this.durationMins = durationMins;
}

public void setThreshold(int threshold)
{
    this.threshold = threshold;
}

public void setEnabled(boolean enabled)
{
    this.enabled = enabled;
}

/**
 * Values above 0xff (255) throw AssertionError, so a non-negative mask always fits in eight bits,
 * for example 0x7f is accepted and 0x100 is rejected.
 */
public void setDayMask(int dayMask)
{
    if (dayMask > 0xff)
        throw new AssertionError();

    this.dayMask = dayMask;
}

public String toString()
{
    StringBuilder rv = new StringBuilder(getClass().getName() + " with: ");

    rv.append("\n\t\ttype = " + type)
        .append("\n\t\tenabled = " + enabled)
        .append("\n\t\tdayMask = " + dayMask)
        .append("\n\t\tstartTimeMins = " + startTimeMins)
        .append("\n\t\tstopTimeMins = " + stopTimeMins)
        .append("\n\t\tdurationMins = " + durationMins)
        .append("\n\t\tthreshold = " + threshold);

    return rv.toString();
}

public boolean equals(ActivityRule other)
{
    // Takes an ActivityRule rather than Object, so other must be non-null; type is compared by
    // reference, which is exact for enum constants.
    return this.type == other.type &&
        this.enabled == other.enabled &&
        this.dayMask == other.dayMask &&
        this.startTimeMins == other.startTimeMins &&
        this.stopTimeMins == other.stopTimeMins &&
        this.durationMins == other.durationMins &&
        this.threshold == other.threshold;
}

public void copyFrom(ActivityRule other)
{
    // Every field is overwritten, including enabled and type, so no setting of this rule survives
    // the copy.
    this.type = other.type;
    this.enabled = other.enabled;
    this.dayMask = other.dayMask;
    this.startTimeMins = other.startTimeMins;
    this.stopTimeMins = other.stopTimeMins;
    this.durationMins = other.durationMins;
    this.threshold = other.threshold;
}

    /**
     * A new rule starts as UNDEFINED rather than null, with the numeric fields at zero and enabled
     * false.
     */
    private ActivityRuleType type = ActivityRuleType.UNDEFINED;
    private int dayMask;
    private int startTimeMins;
    private int stopTimeMins;
    private int durationMins;
    private int threshold;
    private boolean enabled;
}

// eof
