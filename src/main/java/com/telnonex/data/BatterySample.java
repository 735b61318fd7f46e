/*
 * Plain record of one battery reading with time, charge, voltage and generator id.
 */
package com.telnonex.data;

public class BatterySample
{
    public long timestamp;
    public float percentCharge;
    public float voltage;
    public long generatorId;
}
