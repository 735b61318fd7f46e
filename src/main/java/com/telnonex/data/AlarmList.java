/*
 * Holds SmartAlarm objects in an ArrayList and orders, filters and compares them. sort() puts
 * enabled alarms first and then orders them by each alarm's next end time, so after sorting
 * defaultAlarm() returns the enabled alarm that ends soonest. The copy constructor builds new
 * SmartAlarm objects, while alarmsOfType and the iterator hand out the alarms held here. Lists are
 * compared element by element with SmartAlarm.equals, either in current order or after sorted
 * copies by id.
 */
package com.telnonex.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class AlarmList implements Iterable<SmartAlarm>
{
    private final ArrayList<SmartAlarm> list;

    public void add(SmartAlarm alarm)
    {
        list.add(alarm);
    }
    
    public void pushBack(SmartAlarm alarm)
    {
        list.add(alarm);
    }
    
    public SmartAlarm get(int i)
    {
        return list.get(i);
    }
    
    public boolean homogenous()
    {
        return false;
    }

    /**
     * Orders in place and returns this for chaining. Each comparison calls epochOfEnd(), which
     * reads the current time, so the order is relative to now. Alarms with the same enabled state
     * and end time keep their relative order, because Collections.sort is stable.
     */
    public AlarmList sort()
    {
        Collections.sort(list, new Comparator<SmartAlarm>() {

            public int compare(SmartAlarm object1, SmartAlarm object2)
            {
                if (object1.enabled == object2.enabled)
                {
                    long end1;
                    long end2;
                    end1 = object1.epochOfEnd();
                    end2 = object2.epochOfEnd();
                    if (end2 > end1)
                    {
                        return -1;
                    }
                    if (end2 < end1)
                    {
                        return +1;
                    }
                    return 0;
                }
                else
                {
                    if (object1.enabled)
                        return -1;
                    return 1;
                }

            }

        });
        return this;
    }

    AlarmList sortById()
    {
        Collections.sort(list, new Comparator<SmartAlarm>() {

            public int compare(SmartAlarm sa1, SmartAlarm sa2)
            {
                // Compares by the sign of the id difference: ids 7 and 3 give diff 4, so 7 sorts
                // after 3.
                long diff = sa1.id - sa2.id;
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        return this;
    }

    /**
     * Moves alarms with id 0 behind all the others. All non-zero ids compare equal, and the stable
     * sort keeps the order within both groups.
     */
    public AlarmList partitionByDbId()
    {
        Collections.sort(list, new Comparator<SmartAlarm>() {

            public int compare(SmartAlarm sa1, SmartAlarm sa2)
            {
                if (sa1.id == 0)
                {
                    if (sa2.id == 0)
                        return 0;
                    else
                        return +1;
                }
                if (sa2.id == 0)
                    return -1;
                return 0;
            }
        });
        return this;
    }

    public AlarmList()
    {
        list = new ArrayList<SmartAlarm>(8);
    }

    public AlarmList(AlarmList entries)
    {
        list = new ArrayList<SmartAlarm>(8);

        for (int n = 0, N = entries.size(); n < N; ++n)
        {
            list.add(new SmartAlarm(entries.get(n)));
        }
    }

    /**
     * Reads rows from the cursor's current position to its end, one SmartAlarm per row.
     */
    AlarmList(SmartAlarmCursor cursorAlarms)
    {
        list = new ArrayList<SmartAlarm>(8);

        while (cursorAlarms.moveToNext())
            add(new SmartAlarm(cursorAlarms));
    }

    /**
     * Overloads rather than overrides Object.equals. Lists are equal only when they have the same
     * size and the alarms at each index are equal.
     */
    public boolean equals(AlarmList that)
    {
        boolean equal = false;
        if (this.list.size() == that.list.size())
        {
            equal = true;
            for (int i = 0; i < this.list.size(); i++)
            {
                equal = this.list.get(i).equals(that.list.get(i));
                if (!equal)
                    break;
            }
        }
        return equal;
    }

    public boolean positionIndependentEquals(AlarmList that)
    {
        // Both lists are copied before sorting by id, so the order of neither original changes.
        AlarmList us = new AlarmList(this);
        AlarmList them = new AlarmList(that);
        us.sortById();
        them.sortById();
        return us.equals(them);
    }

    public void clear()
    {
        list.clear();
    }

    public int size()
    {
        return list.size();
    }

    /**
     * The returned list holds the same alarm objects, not copies.
     */
    public AlarmList alarmsOfType(int type)
    {
        AlarmList ret = new AlarmList();

        for (SmartAlarm smartAlarm : list)
        {
            if (smartAlarm.type == type)
            {
                ret.add(smartAlarm);
            }
        }
        return ret;
    }

    public SmartAlarm firstAlarmOfType(int type)
    {
        for (SmartAlarm smartAlarm : list)
        {
            if (smartAlarm.type == type)
                return smartAlarm;
        }
        return null;
    }

    public SmartAlarm defaultAlarm()
    {
        for (SmartAlarm stored : list)
        {
            if (stored.enabled)
                return stored;
        }

        return null;
    }

    @Override
    public Iterator<SmartAlarm> iterator()
    {
        return list.iterator();
    }

}
