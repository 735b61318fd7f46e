/*
 * Builds the SQL for reading slots by adding slot-type filtering state and join generation to
 * QueryBuilder. The join map (table name to ON condition) is turned into JOIN clauses by
 * generateJoin, which has two modes. Normally every entry becomes a LEFT JOIN, so slots without a
 * detail row still appear. In recording mode the single table in tables is the starting table,
 * TSlot is joined onto it with that table's own condition, and any remaining entries become inner
 * JOINs. Copies made with the copy constructor share one slot type list.
 */
package com.telnonex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SlotQuery extends QueryBuilder
{
    public SlotQuery()
    {
        // nada
    }

    public SlotQuery(SlotQuery queryIn)
    {
        assign(queryIn);
    }

    public void setRecordingQueryMode()
    {
        recordingQuery = true;
    }

    /**
     * Appends to the current types; unlike the single-type overload, it does not clear them first.
     */
    public void setSlotTypes(ArrayList<SlotType> typesIn)
    {
        slotTypes.addAll(typesIn);
    }

    public void setSlotTypes(SlotType slotType)
    {
        slotTypes.clear();
        slotTypes.add(slotType);
    }

    /**
     * Returns the live list, so callers' changes alter this query.
     */
    public ArrayList<SlotType> slotTypesRef()
    {
        return slotTypes;
    }

    @Override
    public void clear()
    {
        super.clear();

        slotTypes.clear();

        recordingQuery = false;
    }

    @Override
    protected String generateJoin()
    {
        StringBuilder retVal = new StringBuilder();

        // In recording mode exactly one table must be listed, or an AssertionError is thrown.
        if (recordingQuery)
        {
            HashMap<String, String> tmpMap = (HashMap<String, String>)join.clone();

            if (tables.size() == 1)
            {
                retVal.append("JOIN TSlot ON ");

                String   detailTable = tables.get(0);
                // The detail table's own ON condition joins TSlot to it, and that entry is then
                // removed so it is not joined twice.
                retVal.append(tmpMap.get(detailTable));

                tmpMap.remove(detailTable);

                if (tmpMap.size() != 0)
                {
                    retVal.append(" ");
                    retVal.append(joinFromMap(tmpMap, false));
                }
            }
            else
                throw new AssertionError("should have 1 (and only 1) detail table spec");
        }
        else
        {
            retVal.append(joinFromMap(join, true));

        }

        return retVal.toString();
    }


    private void assign(SlotQuery queryIn)
    {
        super.assign(queryIn);
        // Shares the slot type list object with queryIn rather than copying it, so later changes
        // show in both.
        this.slotTypes = queryIn.slotTypes;
        this.recordingQuery = queryIn.recordingQuery;
    }

    /**
     * Each entry becomes "<op><table> ON <condition> " with a trailing space, in HashMap iteration
     * order, which is unspecified. For example {"TSlotSleepDetail":
     * "TSlot._id=TSlotSleepDetail._slotId"} with silentZero true gives "LEFT JOIN TSlotSleepDetail
     * ON TSlot._id=TSlotSleepDetail._slotId ". An empty map gives an empty string.
     */
    private String joinFromMap(HashMap<String, String> joinMap, boolean silentZero)
    {
        String retVal = "";

        if (joinMap.size() != 0)
        {
            StringBuilder   joinSB = new StringBuilder();

            String opString = silentZero ? "LEFT JOIN " : "JOIN ";

            Set<Map.Entry<String, String>> theSet = joinMap.entrySet();

            for (Map.Entry<String, String> sMap : theSet)
            {
                joinSB.append(opString + sMap.getKey() + " ON " + sMap.getValue() + " ");
            }

            retVal = joinSB.toString();
        }

        return retVal;
    }


    private ArrayList<SlotType>     slotTypes = new ArrayList<SlotType>();
    private boolean             recordingQuery;
}
