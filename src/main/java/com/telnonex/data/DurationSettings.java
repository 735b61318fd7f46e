/*
 * A mutable bundle of four duration values: whether to use the calculated duration, plus the
 * calculated, default and maximum durations in seconds. The accessors read the fields directly.
 * toString, equals and copyFrom each cover all four fields, so any field added must be added to
 * all three.
 */
package com.telnonex.data;

public class DurationSettings
{
    private boolean useCalculatedDuration;
    private int calculatedDurationSecs;
    private int defaultDurationSecs;
    private int maxDurationSecs;

    public boolean useCalculatedDuration() { return useCalculatedDuration; }

    public int calculatedDurationSecs() { return calculatedDurationSecs; }

    public int defaultDurationSecs() { return defaultDurationSecs; }

    public int maxDurationSecs() { return maxDurationSecs; }

    public void setUseCalculatedDuration(boolean useCalculatedDuration) { this.useCalculatedDuration = useCalculatedDuration; }

    public void setCalculatedDurationSecs(int calculatedDurationSecs) { this.calculatedDurationSecs = calculatedDurationSecs; }

    public void setDefaultDurationSecs(int defaultDurationSecs) { this.defaultDurationSecs = defaultDurationSecs; }

    public void setMaxDurationSecs(int maxDurationSecs) { this.maxDurationSecs = maxDurationSecs; }

    public String toString()
    {
        return (new StringBuilder (getClass().getName() + " with: ")).append
                ("\n\t\tuseCalculatedDuration = " + useCalculatedDuration).append
                ("\n\t\tcalculatedDurationSecs = " + calculatedDurationSecs).append
                ("\n\t\tdefaultDurationSecs = " + defaultDurationSecs).append
                ("\n\t\tmaxDurationSecs = " + maxDurationSecs).toString();
    }

    /**
     * An overload taking DurationSettings, not an override of Object.equals, so it is only chosen
     * when the argument's static type is DurationSettings; a null rhs throws NullPointerException.
     */
    public boolean equals(DurationSettings rhs)
    {
        return this.useCalculatedDuration == rhs.useCalculatedDuration &&
               this.calculatedDurationSecs == rhs.calculatedDurationSecs &&
               this.defaultDurationSecs == rhs.defaultDurationSecs &&
               this.maxDurationSecs == rhs.maxDurationSecs;
    }

    /**
     * Copies field by field into this object, so every holder of this reference sees the new
     * values.
     */
    public void copyFrom(DurationSettings rhs)
    {
        this.useCalculatedDuration = rhs.useCalculatedDuration;
        this.calculatedDurationSecs = rhs.calculatedDurationSecs;
        this.defaultDurationSecs = rhs.defaultDurationSecs;
        this.maxDurationSecs = rhs.maxDurationSecs;
    }
}
