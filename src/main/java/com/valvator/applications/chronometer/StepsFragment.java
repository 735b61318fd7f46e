/*
 * Shows one day of band activity: totals for steps, distance, calories and active time, a progress
 * ring toward the step goal, and a line chart of steps per 1800-second slot. Icons on the chart
 * mark the goal moment, workouts and heart-rate sessions. updateAll rebuilds everything from the
 * database for the date field. It runs when the view is created with a "Day" argument, on resume,
 * on arrow clicks, and on the UI thread after a sync ends or new data arrives. It also refills
 * fixedHighlights, workouts and hrmSessions, which the touch listener and marker view read to draw
 * icons, show running step totals and open a workout or heart-rate screen.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.band.ActivitySlotSummary;
import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivitySummary2;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.RecordingSpan;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.valvator.applications.chronometer.fragments.HeartRateFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class StepsFragment extends ShareableFragment implements View.OnClickListener, BandEventListener {
    private Database database;
    private LineChart lineGraphSteps;
    private View root;
    
    private View arrowLeft;
    private View arrowRight;
    private TextView dayLabel;
    private TextView stepsLabel;
    
    /**
     * The database fills this with the earliest day that has activity; updateAll compares it with
     * date to enable the left arrow.
     */
    private DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();
    /**
     * The day being shown. It stays null until onCreateView receives arguments, or until onResume
     * runs while isToday is still true.
     */
    private org.joda.time.LocalDate date;
    /**
     * While true, onResume resets date to the current day, and updateAll queries the summary in
     * host-local time instead of band-local time.
     */
    private boolean isToday = true;
    /**
     * The summary for date, loaded by updateAll; getShareRecording reads it, so that method needs
     * updateAll to have run first.
     */
    private ActivitySummary2 recording;

    private int colorOuter;
    private Drawable marker;
    private View layoutProgressRings;
    /**
     * Highlights that updateAll builds for the goal, workouts and heart-rate sessions. The touch
     * listener redraws them after each temporary touch highlight and searches them for a tapped
     * icon.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    /**
     * Workouts that start between the displayed day's start and end, in database order. Chart
     * entries store indexes into this array, and a tap passes their database ids on.
     */
    private ActivitySummary[] workouts = new ActivitySummary[0];
    /**
     * Heart-rate sessions that start within the displayed day and have more than five stored
     * slots. Chart entries point to them through the session id plus 100.
     */
    private ArrayList<RecordingSpan> hrmSessions = new ArrayList<>();;
    /**
     * Set when a band sync ends, so that the next updateAll animates the ring instead of setting
     * it directly; updateAll then clears it.
     */
    private boolean justSynced;

    /**
     * The parameter is not read. The date comes from a "Day" integer in the fragment arguments,
     * which onCreateView reads.
     */
    public static StepsFragment newInstance(String param1) {
        return new StepsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
    	this.root = inflater.inflate(R.layout.fragment_steps, container, false);

        lineGraphSteps = root.findViewById(R.id.lineGraphSteps);
        // configureGraph needs lineGraphSteps already assigned and an attached activity, because
        // it reads theme attributes through getLatchedActivity.
        configureGraph();
        
    	arrowLeft = root.findViewById(R.id.arrowLeft);
    	arrowLeft.setOnClickListener(this);
    	arrowRight = root.findViewById(R.id.arrowRight);
    	arrowRight.setOnClickListener(this);
    	dayLabel = root.findViewById(R.id.labelDay);
        stepsLabel = root.findViewById(R.id.labelSteps);
        // The steps label takes the day label's place only while the chart is being touched.
        stepsLabel.setVisibility(View.INVISIBLE);
        
        layoutProgressRings = root.findViewById(R.id.layoutProgressRings);
        layoutProgressRings.setOnClickListener(this);
    	
		// "Day" counts back from today: 0 shows today and 2 shows the day before yesterday.
		// Without arguments nothing is loaded here; onResume then sets date to today and fills the
		// view.
		Bundle arguments = getArguments();
		if(arguments != null) {
			date = new org.joda.time.LocalDate();
            // The oldest date must be loaded before gotodate runs, because updateAll uses it to
            // decide whether the left arrow is enabled.
            Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
			final int dayMinus = arguments.getInt("Day");

			gotodate(dayMinus);
		}


		return this.root;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume ACTIVITY", "IsCalled");
    	// The listener is registered only while the fragment is resumed, and onPause removes it,
    	// so sync events refresh the view only while it is in the foreground.
    	BandEventDispatcher.addBandEventListener(this);

    	// Keeps "today" current when the screen resumes after midnight. A day chosen with the
    	// arrows has isToday false and stays fixed.
    	if(isToday) {
    		date = new org.joda.time.LocalDate();
    	}

        Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
    	updateAll();

		// The title is set only when the view's direct parent is not a ViewPager, judged by
		// comparing class names.
		ViewParent parent = getView().getParent();
		String parentClassName = parent.getClass().getName();

		Log.i("XXClassName",parentClassName);

		if(!parentClassName.equals("android.support.v4.view.ViewPager")){
			setTitle(getString(R.string.steps_activity));
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();
    	BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    protected Object getShareRecording() {
        // returning null means no data to share
        return recording.totalSteps() == 0 ? null : recording;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    protected void onNewData() {
        // updateAll writes to views, so the refresh is posted to the attached activity's UI
        // thread. It is skipped when no activity is attached.
        final Activity act = getLatchedActivity();
        if ( act != null ) {
            act.runOnUiThread(updateAllRunnable);
        }
    }
        
    @Override
    public void onClick(View clicked)
    {
    	int id = clicked.getId();
    	// Each arrow moves date by one day and recomputes isToday before updating. Moving back
    	// onto the current day therefore switches the summary query back to host-local time.
    	if(id == R.id.arrowLeft) {
    		date = date.plusDays(-1);
    		checkIsToday();
        	updateAll();
    	} else if(id == R.id.arrowRight) {
    		date = date.plusDays(1);
    		checkIsToday();
        	updateAll();
    	} else if(clicked.getId() == R.id.layoutProgressRings) {
			// Clearing the animation stops the pulsing that maybeStartTipAnimation started. A
			// later update may start it again if that method's conditions hold.
			layoutProgressRings.setAnimation(null);
    		fetchCoachItem(TipScreen.TipType.move_tip, false);
    	}
    }
    
    /**
     * Hides the axes, legend and description and fixes the zoom. It then installs the icon marker
     * and ChartTouchListener. That listener always returns true, so the chart's built-in touch
     * handling never runs.
     */
    private void configureGraph() {
        YAxis leftAxis = lineGraphSteps.getAxisLeft();
        YAxis rightAxis = lineGraphSteps.getAxisRight();
        
        rightAxis.setEnabled(false);
        leftAxis.setEnabled(false);
        
        Description description = lineGraphSteps.getDescription();
        description.setEnabled(false);
        
        // The hidden y-axis is pinned at zero, so the filled area starts from the bottom of the
        // chart.
        leftAxis.setAxisMinimum(0);
        
        final XAxis xax = lineGraphSteps.getXAxis();
        xax.setEnabled(false);

        // Touch stays on for the custom listener, while drag, scale and double-tap zoom are off,
        // so the whole day always stays in view.
        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(0xFF808080);

        Legend legend = lineGraphSteps.getLegend();
        legend.setEnabled(false);

		// The colors and marker drawable come from the current theme, falling back to white and
		// black. The array is recycled as soon as it has been read.
		TypedArray styledAttributes = getLatchedActivity().obtainStyledAttributes(new int[]{
                R.attr.activityInnerColor,
                R.attr.activityOuterColor,
                R.attr.activityMarker,

        });

    	int colorInner = styledAttributes.getColor(0, 0xFFFFFFFF);
    	colorOuter = styledAttributes.getColor(1, 0xFF000000);
        marker =  styledAttributes.getDrawable(2);

		styledAttributes.recycle();

        // The layout argument is ignored, because ActivityMarkerView always inflates
        // activity_marker_view.
        ActivityMarkerView mv = new ActivityMarkerView (getContext(), R.layout.marker_view);

        lineGraphSteps.setMarker(mv);

        lineGraphSteps.setOnTouchListener(new ChartTouchListener());
    }
    
    /**
     * Rebuilds the screen for date. It loads the summary, fills the ring and text fields, and sets
     * the arrows. Then it creates one chart entry per 1800-second slot and the fixed icon
     * highlights. It must run on the UI thread and after onCreateView, since it reaches views
     * through root.
     */
    private void updateAll() {
    	if(database == null)
    		database = Database.database();
    	
    	int goal = database.userConfig().goal().completedThreshold();
    	
    	int year = date.getYear();
    	int month = date.getMonthOfYear();
    	int day = date.getDayOfMonth();

    	// Today's summary is read in host-local time and every other day in band-local time,
    	// following isToday.
    	recording = database.activitySummaryForYearMonthDay(year, month, day, isToday ? DataFormat.TimeMode.HOST_LOCAL : DataFormat.TimeMode.BAND_LOCAL);
    	
    	int steps = recording.totalSteps();
    	int activeCals = (int) recording.totalKiloCalories();
    	int rmrCals = (int) recording.totalKiloCaloriesRMR();
    	int totalCals = activeCals + rmrCals;
    	int distance = (int) recording.totalDistanceMeters();
        int duration = recording.totalActiveTimeSecs();
        
        // With 7500 steps and a goal of 10000, the ring gets 0.75. A goal of zero makes this float
        // division give infinity or NaN rather than throw.
        float progress = (float)steps / (float)goal;
        double percent = 0;
        // Integer division by a zero goal throws ArithmeticException, and the catch leaves percent
        // at 0. Otherwise 7500 steps and a goal of 10000 give 7500000 / 10000 = 750.
        try
        {
            // progress towards the goal in tenths of a percent
            percent = (steps * 1000) / goal;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        ProgressRing ring = root.findViewById(R.id.circleProgress);
        // After a sync the ring animates to the new value; on every other refresh it jumps
        // straight there.
        if (justSynced) {
            ring.animateProgress(progress);
            justSynced = false;
        } else {
            ring.setProgress(progress);
        }

        
		TextView tv = (TextView) root.findViewById(R.id.activityTodaySteps);
		tv.setText(String.format("%,d", steps));

		tv = (TextView) root.findViewById(R.id.activityTodayDistance);
		// The stored value is in whole meters: 5000 shows as "5.00" kilometres when metric, or
		// 5000 × 0.0006213728 ≈ "3.11" miles otherwise.
		tv.setText(String.format("%.2f",
				AppPreferences.isMetricDistance() ? distance / 1000f : distance * 0.0006213728f));

		tv = (TextView) root.findViewById(R.id.activityDistanceUnit);
		tv.setText(AppPreferences.isMetricDistance() ? R.string.steps_kilometres : R.string.steps_miles);
		
		tv = (TextView) root.findViewById(R.id.activityTodayCals);
		tv.setText(String.format("%,d", totalCals));

		tv = (TextView) root.findViewById(R.id.activityActiveCals);
		tv.setText(String.format("%,d", activeCals));

		tv = (TextView) root.findViewById(R.id.activityRestingCals);
		tv.setText(String.format("%,d", rmrCals));

		// round to a whole percentage of the goal
		int subtitleNumber = (int) Math.round(percent / 10.0);

            // A percent of 750 shows 75, and 755 shows 76 because Math.round rounds halves up.
            tv = (TextView) root.findViewById(R.id.stepsGoalCompleteText);
	        tv.setText(getString(R.string.steps_goal_complete, subtitleNumber));

		tv = (TextView) root.findViewById(R.id.activitySleepTimeline);
		tv.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(duration));

		// clear zeroes the time fields, and Calendar months start at zero, hence month-1, so the
		// label is built from midnight of the displayed day.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month-1, day);
		dayLabel.setText(getColloquialDate(c.getTime(), 1, 1));
		arrowRight.setEnabled(canMoveForward());
		// The left arrow is enabled only while the oldest activity day lies strictly before the
		// displayed day.
		arrowLeft.setEnabled(new org.joda.time.LocalDate(oldestActivity.year,oldestActivity.month,oldestActivity.day).isBefore(date));


		// fill the chart
		int secondsPerSlot = 1800;
		
		// Slot i covers the 1800 seconds starting at recording.startDateGMT() + i × 1800.
		ActivitySlotSummary[] slots = recording.slotSummaryUsingSecondsPerSlot(secondsPerSlot).activitySlotArray();
        int total = 0;
        int sum = 0;
        int slotCount = slots.length;

        lineGraphSteps.clear();

        DataFormat.TextRange range = new DataFormat.TextRange();
        // Only length is set: the count of all workout recordings, so the query asks for that many
        // records.
        range.length = Database.database().workoutRecordingCount();

        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        
        LinkedList<Highlight> hls = new LinkedList<>();

        int stepThreshHoldReached = 0;

        // This local array holds every fetched workout, while the field keeps only those starting
        // within the day. getFirstWorkoutInRange searches the field, and workoutsInRange is cut
        // from this local array.
        ActivitySummary[] workouts = null;
        if (range.length > 0) {
        	workouts = Database.database().workoutRecordingsForRange(range);

        	this.workouts = getWorkoutsForTimePeriod(workouts, recording.startDateGMT(), recording.endDateGMT() - recording.startDateGMT());
        }

		List<RecordingSpan> sensorsHRMSessionInfo = ActivityStore2.getInstance().returnHRMSessionFromDatabase(recording.startDateGMT(), recording.endDateGMT());

		// Sessions are kept only when they start between the day's start and end and their stored
		// slot list exists with more than five items.
		hrmSessions.clear();
		if(sensorsHRMSessionInfo != null){
			for (RecordingSpan mApp : sensorsHRMSessionInfo) {

				if(mApp.timestampStart >= recording.startDateGMT() && mApp.timestampStart <= (recording.endDateGMT())){
					if(ActivityStore2.getInstance().returnHRMSlotFromDatabase(mApp.id) != null) {
						if (ActivityStore2.getInstance().returnHRMSlotFromDatabase(mApp.id).size() > 5) {
						hrmSessions.add(mApp);
						}
					}
				}
			}
		}

		Log.d("ScreenActivity", "-------------------------");
    	
    	// Each pass builds one chart entry and its label, and adds at most one fixed highlight.
    	for(int i = 0; i < slotCount; i++) {
    		int step = slots[i].steps();

    		total += step;
    		// The state goes from 0 to 1 at the first slot where the running total reaches the
    		// goal, and to 2 once the goal highlight is placed. With a goal of 10000 and slots of
    		// 4000, 5000 and 2000 steps, it becomes 1 at slot 2. If slot 2 has a workout, the goal
    		// highlight goes to the next slot without one.
    		if (stepThreshHoldReached == 0 && total >= goal) {
    			stepThreshHoldReached = 1;
			}
			int idInfo = 0;
			// A slot matches a session starting between the slot start and 1800 seconds later,
			// both ends inclusive. For slot 3 that is start+5400 to start+7200. A session starting
			// exactly on a boundary matches two slots, and when several sessions match, the last
			// one in hrmSessions wins.
			if(hrmSessions != null) {
				for (RecordingSpan mApp : hrmSessions) {
					long startGMTSlot = recording.startDateGMT() + ((i * secondsPerSlot) );
					long startGMTSlotPlusOneHour = recording.startDateGMT() + ((i * secondsPerSlot) + 1800);
					if (mApp.timestampStart >= startGMTSlot && mApp.timestampStart <= startGMTSlotPlusOneHour) {
						// Adding 100 lets the touch listener tell a session id apart from a
						// workout index, since it treats values below 100 as workout indexes.
						idInfo = (int)mApp.id + 100;
						Log.d("ScreenActivity", "We have STOP sensorsHRMSessionInfo.id: " + mApp.id + " Start: " + startGMTSlot + " Stop: " + startGMTSlotPlusOneHour);
					}
				}
			}

    		// Index in this.workouts of the first workout starting inside the slot, or -1 when
    		// none does.
    		int workoutIdx = getFirstWorkoutInRange(recording.startDateGMT() + ((i * secondsPerSlot)), secondsPerSlot);

			ActivitySummary[] workoutsInRange = null;
			if (workouts != null) {
				workoutsInRange = getWorkoutsForTimePeriod(workouts, recording.startDateGMT() + ((i * secondsPerSlot)), secondsPerSlot);
			}
    		
            Entry e2 = new Entry(i, step);

            // The entry's data is a workout index, replaced by the session id plus 100 when a
            // heart-rate session also starts in the slot. The touch listener skips entries without
            // data when it looks for a tapped icon.
            if (workoutIdx >= 0) {
                e2.setData(workoutIdx);
            }

			if(idInfo > 0) {
				e2.setData(idInfo);
			}
    		
    		yVals.add(e2);
    		// Slot 3 is labelled "1:30" and slot 4 "2:00".
    		labels.add(String.format("%d:%02d", i/2, (i % 2) * 30));

    		// set the marker
    		if (step > sum) {
    			sum = step;
    		}
    		
    		// A workout highlight is appended with the last matching workout's activity type as
    		// its stack index, which the marker maps to an icon; without a fetched workout list, 0
    		// is used. The goal highlight goes to the front and heart-rate highlights, with stack
    		// index 20, go to the back.
    		if (workoutIdx >= 0) {
    			if (workouts != null) {
					hls.addLast(new ActivityHighlight(i, 0, workoutsInRange[workoutsInRange.length - 1].activityTypeSummary()));
				}else{
					hls.addLast(new ActivityHighlight(i, 0, 0));
				}
    		} else if (stepThreshHoldReached == 1) {
    			hls.addFirst(new ActivityHighlight(i, 0, 19));
    			stepThreshHoldReached = 2;
    		} else if (idInfo > 0) {
				hls.addLast(new ActivityHighlight(i, 0, 20));
			}
    	}

        
        // One filled, smoothed data set with no circles or value labels. Only the vertical
        // highlight line is drawn, which marks icons and touches.
        LineDataSet lineDataSet = new LineDataSet(yVals, null);
        lineDataSet.setLineWidth(1.2f);
        lineDataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_bg_blue));
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setColor(getResources().getColor(R.color.mild_blue));
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setHighlightLineWidth(2.0f);
        
        ArrayList<ILineDataSet> ds = new ArrayList<>();
        ds.add(lineDataSet);

        LineData data = new LineData(ds);
        lineGraphSteps.setData(data);
        
		// Stored in the field so the touch listener can put these back after showing a temporary
		// highlight.
		fixedHighlights.clear();
        fixedHighlights.addAll(hls);
        lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

        maybeStartTipAnimation();
    }
    
    //return true if there is anything newer than the current day, so we're allowed to move forward
    private boolean canMoveForward() {
    	DataFormat.CalendarDate mostRecent = new DataFormat.CalendarDate();
    	Database.database().mostRecentActivityDate(mostRecent, DataFormat.TimeMode.HOST_LOCAL);
        org.joda.time.LocalDate mostRecentLocal = new org.joda.time.LocalDate(mostRecent.year, mostRecent.month, mostRecent.day);
    	org.joda.time.LocalDate now = org.joda.time.LocalDate.now();

        boolean before = date.compareTo(now) < 0;
        boolean mostRecentAfter = date.compareTo(mostRecentLocal) < 0;
        return before || mostRecentAfter;
    }

    private void checkIsToday() {
    	// The result picks the summary's time mode and decides whether onResume resets date.
    	isToday = date.equals(new org.joda.time.LocalDate());
    }

	private void gotodate(final int daysminus) {

		// The count is negated so that a positive value moves back: with date at today and
		// daysminus 3, it lands three days earlier.
		date = date.plusDays(-daysminus);

		checkIsToday();

		updateAll();
	}

	private void maybeStartTipAnimation() {
        // The pulsing starts only when none is running, today's move tip has not been viewed, and
        // sharing is off.
        if (layoutProgressRings.getAnimation() == null && !isTodaysTipViewed(TipScreen.TipType.move_tip) && !isShareEnabled()) {
            Animation animation = AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.scale_forever);
            layoutProgressRings.startAnimation(animation);
        }
    }

    /**
     * Scans this.workouts in order and returns the first index whose start lies within start to
     * start + range, both ends inclusive. With start 1000 and range 1800, starts from 1000 to 2800
     * match.
     */
    private int getFirstWorkoutInRange(int start, int range) {
        for (int i = 0; i < workouts.length; i++) {
            ActivitySummary rec = workouts[i];
            if (rec.startDateGMT() >= start && rec.startDateGMT() <= start + range) {
                return i;
            }
        }
        return -1;
    }

	/**
	 * Returns a new array of the matching records in input order, using the same inclusive window
	 * as getFirstWorkoutInRange; it is empty when nothing matches.
	 */
	private ActivitySummary[] getWorkoutsForTimePeriod(ActivitySummary [] records, int startDateSec, int durationSec)
	{
		final ArrayList<ActivitySummary> queryList = new ArrayList<ActivitySummary>();

		for( int i=0; i < records.length; i++ )
		{
			ActivitySummary workout = records[i];
			if( workout.startDateGMT() >= startDateSec && workout.startDateGMT() <= (startDateSec + durationSec))
				queryList.add(workout);
		}

		int size = queryList.size();
		return queryList.toArray(new ActivitySummary[size]);
	}
	

    
    /**
     * The stack index carries an icon code for ActivityMarkerView. The marker uses instanceof on
     * this type to tell fixed icons apart from a plain touch highlight.
     */
    static class ActivityHighlight extends Highlight {

        public ActivityHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }

	/**
	 * Every event is consumed. A tap near an icon opens a detail screen. Touching or dragging
	 * elsewhere shows the running step total up to the touched slot, and lifting restores the
	 * fixed highlights.
	 */
	class ChartTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

                Highlight closestHighlight = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());

                if (closestHighlight != null) {
                    Entry closestEntry = null;
                    float shortestDistance = Float.MAX_VALUE;
                    // Among the fixed highlights whose entry carries data, this finds the one
                    // nearest to the touch in x; the goal highlight has no data and is skipped.
                    for (int ii = 0; ii < fixedHighlights.size(); ii++) {
                        Highlight h = fixedHighlights.get(ii);
                        Entry e = lineGraphSteps.getData().getEntryForHighlight(h);
                        if (e != null && e.getData() != null) {
                            float distance = Math.abs(closestHighlight.getX() - e.getX());
                            if (distance < shortestDistance) {
                                shortestDistance = distance;
                                closestEntry = e;
                            }
                        }
                    }

                    // The icon must be within four slots: a touch at slot 10 opens an icon at slot
                    // 13 but not one at slot 14.
                    if (closestEntry != null && shortestDistance < 4 && closestEntry.getData() != null) {

                        // Values below 100 are indexes into workouts. All of the day's workout ids
                        // go to the workout screen along with that index.
                        int workoutIdx = (Integer) closestEntry.getData();
                        if (workoutIdx < 100) {
                            long[] ids = new long[workouts.length];
                            for (int ii = 0; ii < workouts.length; ii++) {
                                ids[ii] = workouts[ii].dbid();
                            }

                            Bundle params = new Bundle();
                            params.putLongArray("dbids", ids);
                            params.putInt("index", workoutIdx);

                            showScreen(new WorkoutFragment(), params);

                        }else{
                            // If no stored id matches, index stays 0 and the first session is
                            // shown.
                            long[] ids = new long[hrmSessions.size()];
                            int sessionIndex = 0;

                            for (int ii = 0; ii < hrmSessions.size(); ii++) {
                                ids[ii] = hrmSessions.get(ii).id;
                                if (ids[ii] == workoutIdx - 100) {
                                    sessionIndex = ii;
                                }
                            }

                            Bundle params = new Bundle();
                            params.putLongArray("dbids", ids);
                            // This is the position in ids of the session whose id, after removing
                            // the 100 offset added in updateAll, was stored there.
                            params.putInt("index", sessionIndex);

                            showScreen(new HeartRateFragment(), params);

                            Log.d("ScreenActivityTouch", " hrmSessions: " + Arrays.toString(ids));
                        }

                        // Returning here skips the highlight code, so a tap that opens a screen
                        // draws no touch highlight.
                        return true;
                    }
                }
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
					Highlight touched = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                        if (touched != null) {
                            // The array is one longer than the list, so toArray fills it in place
                            // with the fixed highlights and the last cell receives the touched
                            // highlight.
                            Highlight[] highlightsToSetTemp = new Highlight[fixedHighlights.size() + 1];
                            highlightsToSetTemp = fixedHighlights.toArray(highlightsToSetTemp);
                            highlightsToSetTemp[highlightsToSetTemp.length - 1] = touched;
                            lineGraphSteps.highlightValues(highlightsToSetTemp);
                        }

						dayLabel.setVisibility(View.INVISIBLE);
						stepsLabel.setVisibility(View.VISIBLE);

						Entry e = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
						if (e == null) {
							break;
						}
						ILineDataSet ds = lineGraphSteps.getLineData().getDataSets().get(0);
						float total = 0;
						// The total counts every slot from 0 through the touched one: with slots
						// of 100, 0 and 250 steps, touching slot 2 shows 350.
						for (int ii = 0; ii <= e.getX(); ii++) {
							Entry ee = ds.getEntryForIndex(ii);
							total += ee.getY();
						}

						// The slot index is scaled by 30 and split into quotient and remainder by
						// 60 before being passed to initCalendarTime, so slot 3 gives 90, passed
						// as 1 and 30.
						int seconds = ((int) e.getX()) * 30;
						int minutes = seconds / 60;
						seconds = seconds - minutes * 60;


						Activity latchedActivity = getLatchedActivity();
						SimpleDateFormat sdf = WatchHelper.getBestTimeFormat(latchedActivity);
						Calendar c = Calendar.getInstance();
						ChronometerUtils.initCalendarTime(c, minutes, seconds, 0);
						String timeString = sdf.format(c.getTime());
						try {
							stepsLabel.setText(getResources().getString(R.string.steps_steps_at_time, (int) total, timeString));
						} catch(IllegalStateException ex) {
							// fragment not attached, need to use the default string
							stepsLabel.setText(timeString);
							ex.printStackTrace();
						}
						break;
                // Lifting the finger shows the day label again and drops the touch highlight,
                // keeping only the fixed ones.
                case MotionEvent.ACTION_UP:
				dayLabel.setVisibility(View.VISIBLE);
				stepsLabel.setVisibility(View.INVISIBLE);
				lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
					break;
            }

            return true;

        }
    }

	/**
	 * Shows at most one icon at a time in the chart marker, chosen from the highlight's stack
	 * index.
	 */
	private class ActivityMarkerView extends MarkerView {
        ImageView stopWatchActivity,
        walkActivity,
        runActivity,
        walkNordicActivity,
        treadMillActivity,
        swimActivity,
        bicycleActivity,
                hrm,
        goalReached;

        private MPPointF mOffset;

        public ActivityMarkerView(Context context, int layoutResource) {
            super(context, R.layout.activity_marker_view);

            stopWatchActivity = findViewById(R.id.stopWatchActivity);
            walkActivity = findViewById(R.id.walkActivity);
            runActivity = findViewById(R.id.runActivity);
            walkNordicActivity = findViewById(R.id.walkNordicActivity);
            treadMillActivity = findViewById(R.id.treadMillActivity);
            swimActivity = findViewById(R.id.swimActivity);
            bicycleActivity = findViewById(R.id.bicycleActivity);
			hrm = findViewById(R.id.hrm);
            goalReached = findViewById(R.id.goalReached);

        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);

            // Fixed highlights map their stack index to an icon: 0 stopwatch, 1 walk, 2 run, 3
            // Nordic walk, 4 treadmill, 5 swim, 6 bicycle, 19 goal reached, 20 heart rate.
            if (highlight instanceof ActivityHighlight) {

                Log.d("ScreenActivityMarker", "MyHighlight Marker: " + highlight.getStackIndex());

                // An entry without data can only carry the goal highlight, so the goal icon is
                // shown.
                if (e.getData() == null) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
					hrm.setVisibility(View.INVISIBLE);
					goalReached.setVisibility(View.VISIBLE);
                } else {
                    if (highlight.getStackIndex() == 19) {
                        stopWatchActivity.setVisibility(View.INVISIBLE);
                        walkActivity.setVisibility(View.INVISIBLE);
                        runActivity.setVisibility(View.INVISIBLE);
                        walkNordicActivity.setVisibility(View.INVISIBLE);
                        treadMillActivity.setVisibility(View.INVISIBLE);
                        swimActivity.setVisibility(View.INVISIBLE);
                        bicycleActivity.setVisibility(View.INVISIBLE);
						hrm.setVisibility(View.INVISIBLE);
                        goalReached.setVisibility(View.VISIBLE);

                    } else {
                        if (highlight.getStackIndex() == 0) {
                            stopWatchActivity.setVisibility(View.VISIBLE);
                            walkActivity.setVisibility(View.INVISIBLE);
                            runActivity.setVisibility(View.INVISIBLE);
                            walkNordicActivity.setVisibility(View.INVISIBLE);
                            treadMillActivity.setVisibility(View.INVISIBLE);
                            swimActivity.setVisibility(View.INVISIBLE);
                            bicycleActivity.setVisibility(View.INVISIBLE);
							hrm.setVisibility(View.INVISIBLE);

                            goalReached.setVisibility(View.INVISIBLE);
                        } else if (highlight.getStackIndex() == 1) {
                            stopWatchActivity.setVisibility(View.INVISIBLE);
                            walkActivity.setVisibility(View.VISIBLE);
                            runActivity.setVisibility(View.INVISIBLE);
                            walkNordicActivity.setVisibility(View.INVISIBLE);
                            treadMillActivity.setVisibility(View.INVISIBLE);
                            swimActivity.setVisibility(View.INVISIBLE);
                            bicycleActivity.setVisibility(View.INVISIBLE);
							hrm.setVisibility(View.INVISIBLE);

                            goalReached.setVisibility(View.INVISIBLE);
                        } else if (highlight.getStackIndex() == 2) {
                            stopWatchActivity.setVisibility(View.INVISIBLE);
                            walkActivity.setVisibility(View.INVISIBLE);
                            runActivity.setVisibility(View.VISIBLE);
                            walkNordicActivity.setVisibility(View.INVISIBLE);
                            treadMillActivity.setVisibility(View.INVISIBLE);
                            swimActivity.setVisibility(View.INVISIBLE);
                            bicycleActivity.setVisibility(View.INVISIBLE);
							hrm.setVisibility(View.INVISIBLE);

                            goalReached.setVisibility(View.INVISIBLE);


                        } else if (highlight.getStackIndex() == 3) {
                            stopWatchActivity.setVisibility(View.INVISIBLE);
                            walkActivity.setVisibility(View.INVISIBLE);
                            runActivity.setVisibility(View.INVISIBLE);
                            walkNordicActivity.setVisibility(View.VISIBLE);
                            treadMillActivity.setVisibility(View.INVISIBLE);
                            swimActivity.setVisibility(View.INVISIBLE);
                            bicycleActivity.setVisibility(View.INVISIBLE);
							hrm.setVisibility(View.INVISIBLE);

                            goalReached.setVisibility(View.INVISIBLE);

                        } else if (highlight.getStackIndex() == 4) {
                            stopWatchActivity.setVisibility(View.INVISIBLE);
                            walkActivity.setVisibility(View.INVISIBLE);
                            runActivity.setVisibility(View.INVISIBLE);
                            walkNordicActivity.setVisibility(View.INVISIBLE);
                            treadMillActivity.setVisibility(View.VISIBLE);
                            swimActivity.setVisibility(View.INVISIBLE);
                            bicycleActivity.setVisibility(View.INVISIBLE);
							hrm.setVisibility(View.INVISIBLE);

                            goalReached.setVisibility(View.INVISIBLE);

                        } else if (highlight.getStackIndex() == 5) {
                            stopWatchActivity.setVisibility(View.INVISIBLE);
                            walkActivity.setVisibility(View.INVISIBLE);
                            runActivity.setVisibility(View.INVISIBLE);
                            walkNordicActivity.setVisibility(View.INVISIBLE);
                            treadMillActivity.setVisibility(View.INVISIBLE);
                            swimActivity.setVisibility(View.VISIBLE);
                            bicycleActivity.setVisibility(View.INVISIBLE);
							hrm.setVisibility(View.INVISIBLE);

                            goalReached.setVisibility(View.INVISIBLE);

                        } else if (highlight.getStackIndex() == 6) {
                            stopWatchActivity.setVisibility(View.INVISIBLE);
                            walkActivity.setVisibility(View.INVISIBLE);
                            runActivity.setVisibility(View.INVISIBLE);
                            walkNordicActivity.setVisibility(View.INVISIBLE);
                            treadMillActivity.setVisibility(View.INVISIBLE);
                            swimActivity.setVisibility(View.INVISIBLE);
                            bicycleActivity.setVisibility(View.VISIBLE);
							hrm.setVisibility(View.INVISIBLE);

                            goalReached.setVisibility(View.INVISIBLE);

                        } else if (highlight.getStackIndex() == 20) {
							stopWatchActivity.setVisibility(View.INVISIBLE);
							walkActivity.setVisibility(View.INVISIBLE);
							runActivity.setVisibility(View.INVISIBLE);
							walkNordicActivity.setVisibility(View.INVISIBLE);
							treadMillActivity.setVisibility(View.INVISIBLE);
							swimActivity.setVisibility(View.INVISIBLE);
							bicycleActivity.setVisibility(View.INVISIBLE);
							hrm.setVisibility(View.VISIBLE);
							goalReached.setVisibility(View.INVISIBLE);
						}
                    }

                }
            } else {
                // A touch highlight is a plain Highlight, so all icons are hidden and only the
                // vertical line appears.
                stopWatchActivity.setVisibility(View.INVISIBLE);
                walkActivity.setVisibility(View.INVISIBLE);
                runActivity.setVisibility(View.INVISIBLE);
                walkNordicActivity.setVisibility(View.INVISIBLE);
                treadMillActivity.setVisibility(View.INVISIBLE);
                swimActivity.setVisibility(View.INVISIBLE);
                bicycleActivity.setVisibility(View.INVISIBLE);
				hrm.setVisibility(View.INVISIBLE);

				goalReached.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public MPPointF getOffset() {
            // The offset is computed once and cached, so it keeps the marker width from its first
            // call.
            if (mOffset == null) {
                // center the marker horizontally
                mOffset = new MPPointF(-(getWidth() / 2), -999999);

            }

            return mOffset;
        }
    }

	@Override
	public void bandEvent(BandEvent bandEvent) {
        final Activity act = getLatchedActivity();

        switch ( bandEvent.event ) {
            case SYNC_END_FAIL:
            case SYNC_END_OK:
                // The flag is set on both a successful and a failed sync, so the ring animates on
                // the refresh that follows either one.
                justSynced = true;
                // refresh the data
                if ( act != null ) {
                    act.runOnUiThread(updateAllRunnable);
                }
                break;
        }
	}
	
	/**
	 * A single runnable is kept so that bandEvent and onNewData post the same instance.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    @Override
    protected List<com.valvator.applications.chronometer.GPSTracking.LocationRecord> getShareGPSRecoreding() {
        return null;
    }
}
