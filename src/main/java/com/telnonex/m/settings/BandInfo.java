/*
 * Value holder for one band entry, compared field by field.
 */
package com.telnonex.m.settings;

public class BandInfo {
    public int id;
    public String name;
    public int address;
    public int len;
    public int status;
    public int battery;
    public int checksum;

    public final static int SIZE = 41;

    /**
     * name is compared null-safely, so two entries with null names can be equal; every other field
     * must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BandInfo))
            return false;
        if (o == this)
            return true;
        BandInfo other = (BandInfo)o;
        return id == other.id &&
               len == other.len &&
               status == other.status &&
               battery == other.battery &&
               (name == null ? other.name == null : name.equals(other.name)) &&
               address == other.address &&
               checksum == other.checksum;
    }
}
