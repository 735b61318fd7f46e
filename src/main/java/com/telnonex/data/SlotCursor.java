/*
 * Wraps a database cursor over slot rows and turns its current row into the matching Slot
 * subclass, keeping the SlotQuery that produced it. slot() picks the class from the row's type,
 * while the typed readers such as slotSleep build a given class without checking the type. The
 * vector methods walk every row and then put the cursor back where it was. totals() reruns the
 * same query with aggregate columns only, caches the resulting ActivitySummary4 and reuses it
 * while it reports ok().
 */
package com.telnonex.data;

import android.database.Cursor;

import java.util.ArrayList;

public class SlotCursor extends CursorWrapper
{
	public SlotCursor(Cursor cursorIn, SlotQuery queryIn)
	{
		super(cursorIn);
		query = queryIn;
	}

	/**
	 * The new wrapper takes the same underlying cursor object, so moving either wrapper moves
	 * both.
	 */
	public SlotCursor(SlotCursor cursorIn)
	{
		super(cursorIn.cursor);
		totalsCache = new ActivitySummary4(cursorIn.totalsCache);
		query = new SlotQuery(cursorIn.query);
	}


	/**
	 * Returns null when the position is off the rows or when the row's type matches none of the
	 * eight cases.
	 */
	public Slot slot()
	{
		Slot retVal = null;

		if (positionValid())
		{
			switch (Slot.typeAtRow(this))
			{
				case MONITOR:
					retVal = new MonitorSlot(this);
					break;

				case RECORDING:
					retVal = new RecordingSlot(this);
					break;

				case SLEEP:
					retVal = new SleepSlot(this);
					break;

				case MARKER:
					retVal = new MarkerSlot(this);
					break;

				case RMR:
					retVal = new RmrSlot(this);
					break;

				case HEART_RATE:
					retVal = new HeartRateSlot(this);
					break;

				case LOG:
					retVal = new LogSlot(this);
					break;

				case WEIGHT:
					retVal = new WeightSlot(this);
					break;
			}
		}

		return retVal;
	}

	/**
	 * Moves the cursor to the first row as a side effect; null when the cursor is empty.
	 */
	public Slot first()
	{
		Slot retVal = null;

		if (moveToFirst())
			retVal = slot();

		return retVal;
	}

	public Slot last()
	{
		Slot retVal = null;

		if (moveToLast())
			retVal = slot();

		return retVal;
	}

	/**
	 * Builds a SleepSlot whatever the row's type; the row must carry the sleep detail columns.
	 */
	public SleepSlot slotSleep()
	{
		SleepSlot retval = null;

		if (positionValid())
			retval = new SleepSlot(this);

		return retval;
	}

	/**
	 * Copies the row into the caller's object; on false, slotIn is left unchanged.
	 */
	public boolean slotSleep(SleepSlot slotIn)
	{
		boolean retval = false;

		SleepSlot tmpSleep = slotSleep();

		if (tmpSleep != null)
		{
			slotIn.assign(tmpSleep);
			retval = true;
		}

		return retval;	
	}

	public RecordingSlot slotRec()
	{
		RecordingSlot retval = null;

		if (positionValid())
			retval = new RecordingSlot(this);

		return retval;
	}

	public boolean slotRec(RecordingSlot slotIn)
	{
		boolean retval = false;

		RecordingSlot tmpRec = slotRec();

		if (tmpRec != null)
		{
			slotIn.assign(tmpRec);
			retval = true;
		}

		return retval;	
	}

	public HeartRateSlot slotHeart()
	{
		HeartRateSlot retval = null;

		if (positionValid())
			retval = new HeartRateSlot(this);

		return retval;
	}

	public boolean slotHeart(HeartRateSlot slotIn)
	{
		boolean retval = false;

		HeartRateSlot tmpHeart = slotHeart();

		if (tmpHeart != null)
		{
			slotIn.assign(tmpHeart);
			retval = true;
		}

		return retval;	
	}

	public WeightSlot slotWeight()
	{
		WeightSlot retval = null;

		if (positionValid())
			retval = new WeightSlot(this);

		return retval;
	}

	public boolean slotWeight(WeightSlot slotIn)
	{
		boolean retval = false;

		WeightSlot tmpWeight = slotWeight();

		if (tmpWeight != null)
		{
			slotIn.assign(tmpWeight);
			retval = true;
		}

		return retval;	
	}

	public MarkerSlot slotMark()
	{
		MarkerSlot retval = null;

		if (positionValid())
			retval = new MarkerSlot(this);

		return retval;
	}

	public boolean slotMark(MarkerSlot slotIn)
	{
		boolean retval = false;

		MarkerSlot tmpMark = slotMark();

		if (tmpMark != null)
		{
			slotIn.assign(tmpMark);
			retval = true;
		}

		return retval;	
	}


	/**
	 * The list has one entry per row, in cursor order; an entry is null where slot() cannot map
	 * the row's type.
	 */
	public ArrayList<Slot> vector()
	{
		ArrayList<Slot> vectorSlots = new ArrayList<Slot>(getCount());

		int current = getPosition();
		boolean valid = moveToFirst();

		// iterate on all children until we run out
		while (valid)
		{
			vectorSlots.add(slot());
			valid = moveToNext();
		}

		// restore previous position
		moveToPosition(current);

		return vectorSlots;
	}

	public ArrayList<SleepSlot> vectorSleep()
	{
		ArrayList<SleepSlot> vectorSlots = new ArrayList<SleepSlot>(getCount());

		int current = getPosition();
		boolean valid = moveToFirst();

		// iterate on all children until we run out
		while (valid)
		{
			vectorSlots.add(slotSleep());
			valid = moveToNext();
		}

		// restore previous position
		moveToPosition(current);

		return vectorSlots;
	}

	public ArrayList<RecordingSlot> vectorRec()
	{
		ArrayList<RecordingSlot> vectorSlots = new ArrayList<RecordingSlot>(getCount());

		int current = getPosition();
		boolean valid = moveToFirst();

		// iterate on all children until we run out
		while (valid)
		{
			vectorSlots.add(slotRec());
			valid = moveToNext();
		}

		// restore previous position
		moveToPosition(current);

		return vectorSlots;
	}

	/**
	 * Returns the cached summary when it reports ok(); otherwise it tries to rebuild it, and can
	 * return null or the stale cache if the aggregate query yields no row.
	 */
	public ActivitySummary4 totals()
	{
		ActivitySummary4 retval = totalsCache;

		if (retval == null ||
				retval.ok() == false)
		{
			ArrayList<String> sums = new ArrayList<String>();

			// Only MONITOR, RECORDING and RMR add aggregate columns; other slot types add none.
			for (SlotType m : query.slotTypesRef())
			{
				if (m == SlotType.MONITOR ||
					m == SlotType.RECORDING)
				{
					sums.addAll(ActivitySlot.db_aggregates());
				}
				else if (m == SlotType.RMR)
				{
					sums.addAll(RmrSlot.db_aggregates());
				}
			}

			// build a query with the same params but whacking columns
			SlotQuery querySums = new SlotQuery(query);
			// Location and generator joins are dropped because the aggregate columns do not use
			// those tables.
			querySums.mapJoinRef().remove("TLocation");
			querySums.mapJoinRef().remove("TGenerator");
			querySums.setColumns(sums);
			// The copy shares the slot type list with the original, since SlotQuery.assign shares
			// it rather than copying it.
			String sql = querySums.sql(false);

			// turn that into a cursor
			Cursor summaryCursor = ActivityStore2.getInstance().db().rawQuery(sql, null);

			if (summaryCursor != null &&
				summaryCursor.moveToFirst())
			{
				totalsCache = new ActivitySummary4();
				retval = totalsCache;

				// Slot's totals are gathered first, then each type's own totals from the same
				// single aggregate row.
				Slot.collect_totals(summaryCursor, retval);

				for (SlotType m : querySums.slotTypesRef())
				{
					if (m == SlotType.MONITOR ||
						m == SlotType.RECORDING)
					{
						ActivitySlot.collect_totals(summaryCursor, retval);
					}
					else if (m == SlotType.RMR)
					{
						RmrSlot.collect_totals(summaryCursor, retval);
					}
				}

				// Marks the summary as filled so the cache can be reused on the next call.
				retval.set = true;
			}

			if (summaryCursor != null)
				summaryCursor.close();
		}

		return retval;
	}
	
	public long size()
	{
		return getCount();
	}

	private final SlotQuery query;
	private ActivitySummary4 totalsCache;

}
