/*
 * Holds the default rows of the configurable item list as parallel arrays and builds ListEntry
 * lists from them. Both builders read every array at the same index, so element i of titlesIds,
 * enabled, Ids and Positions describe one row. getDefaultList takes indices 0 to 10 and
 * getDefaultListWithHRM takes 0 to 11, adding the row titled sdk_1_4. Every row is built the same
 * way except the first, whose last constructor argument is false instead of true.
 */
package com.valvator.applications.chronometer.list;

import com.valvator.applications.chronometer.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultItems {
    /**
     * String resource ids used as row titles; adding a row means adding one element to each
     * parallel array and a line to each builder that should include it.
     */
    static int[] titlesIds = {R.string.timer, R.string.alarm, R.string.daily, R.string.my_uv_data,
            R.string.fullnature_uv_locationTitle, R.string.saopaulo_uv_locationTitle,
            R.string.sevilla_uv_locationTitle, R.string.world_time, R.string.worldGeophysicSys_uv_locationTitle,
            R.string.current_uv_location, R.string.sun_times, R.string.sdk_1_4};

    /**
     * Row ids are not contiguous (9, 11 and 13 to 18 are absent), so an id cannot be derived from
     * its index.
     */
    static int[] Ids = {0,1,2,3,4,5,6,7,8,10,12,19};

    static int[] Positions = {0,1,2,3,4,5,6,7,8,9,10,11,12};

    static boolean[] enabled = {true,true,true,true,true,true,true,true,true,true,true,true};

    public static List<ListEntry> getDefaultList() {
        List<ListEntry> list = new ArrayList<>();
        list.add(new ListEntry(titlesIds[0], enabled[0], Ids[0], Positions[0], false, false));
        list.add(new ListEntry(titlesIds[1], enabled[1], Ids[1], Positions[1], false, true));
        list.add(new ListEntry(titlesIds[2], enabled[2], Ids[2], Positions[2], false, true));
        list.add(new ListEntry(titlesIds[3], enabled[3], Ids[3], Positions[3], false, true));
        list.add(new ListEntry(titlesIds[4], enabled[4], Ids[4], Positions[4], false, true));
        list.add(new ListEntry(titlesIds[5], enabled[5], Ids[5], Positions[5], false, true));
        list.add(new ListEntry(titlesIds[6], enabled[6], Ids[6], Positions[6], false, true));
        list.add(new ListEntry(titlesIds[7], enabled[7], Ids[7], Positions[7], false, true));
        list.add(new ListEntry(titlesIds[8], enabled[8], Ids[8], Positions[8], false, true));
        list.add(new ListEntry(titlesIds[9], enabled[9], Ids[9], Positions[9], false, true));
        list.add(new ListEntry(titlesIds[10], enabled[10], Ids[10], Positions[10], false, true));

        return list;
    }

    public static List<ListEntry> getDefaultListWithHRM() {
        List<ListEntry> list = new ArrayList<>();
        list.add(new ListEntry(titlesIds[0], enabled[0], Ids[0], Positions[0], false, false));
        list.add(new ListEntry(titlesIds[1], enabled[1], Ids[1], Positions[1], false, true));
        list.add(new ListEntry(titlesIds[2], enabled[2], Ids[2], Positions[2], false, true));
        list.add(new ListEntry(titlesIds[3], enabled[3], Ids[3], Positions[3], false, true));
        list.add(new ListEntry(titlesIds[4], enabled[4], Ids[4], Positions[4], false, true));
        list.add(new ListEntry(titlesIds[5], enabled[5], Ids[5], Positions[5], false, true));
        list.add(new ListEntry(titlesIds[6], enabled[6], Ids[6], Positions[6], false, true));
        list.add(new ListEntry(titlesIds[7], enabled[7], Ids[7], Positions[7], false, true));
        list.add(new ListEntry(titlesIds[8], enabled[8], Ids[8], Positions[8], false, true));
        list.add(new ListEntry(titlesIds[9], enabled[9], Ids[9], Positions[9], false, true));
        list.add(new ListEntry(titlesIds[10], enabled[10], Ids[10], Positions[10], false, true));
        list.add(new ListEntry(titlesIds[11], enabled[11], Ids[11], Positions[11], false, true));

        return list;
    }
}
