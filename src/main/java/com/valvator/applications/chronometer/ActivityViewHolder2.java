/*
 * Holds the views of one row in a RecyclerView of per-date activity items and forwards clicks on
 * that row to an OnActivityClickListener. The constructor looks up every label, image and chart by
 * id. It then turns the step line chart and the sleep bar chart into static pictures with no axes,
 * legend, description or touch handling. The public fields cal, time and thereAreData are not set
 * here: code that binds the row must fill them, because onClick passes them unchanged to the
 * listener together with the adapter position.
 */
package com.valvator.applications.chronometer;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;

import java.util.Calendar;

public class ActivityViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The Calendar of this item
     */

    public Calendar cal;

    /**
     * The date of the viewholder
     */

    public String time;

    /**
     * Receives the click events of this item
     */

    public OnActivityClickListener mComminicator;

    /**
     * For displaying the date
     */

    public TextView activityDate;

    /**
     * For the amount of steps walked
     */

    public TextView activitySteps;

    /**
     * For displaying the image
     */

    public ImageView activityGoal;

    /**
     * For the line graph of activity steps
     */

    public LineChart lineGraphSteps;

    /**
     * For the bar graph of activity sleep hours
     */

    public BarChart barGraphSleep;

    /**
     * For the text label to show "No data available"
     */

    public TextView noDataAvailable;

    /**
     * For the text label to create sleep data
     */

    public TextView createSleep;

    /**
     * The total hours of sleep
     */

    public TextView totalSleep;

    /**
     * Indicates if there are data for this date point. 0 if there is
     * none.
     */

    public int thereAreData = 0;

    /**
     * The whole item view is the click target. findViewById returns null for any view missing from
     * the inflated layout, which is why the chart setup below is guarded; the text and image
     * fields are stored without such a check.
     */
    public ActivityViewHolder2(View view, OnActivityClickListener comminicator) {

        super(view);

        mComminicator = comminicator;

        // events

        view.setOnClickListener(this);

        // date text view

        activityDate = (TextView)view.findViewById(R.id.list_item_stat_date);

        // total sleep

        totalSleep = (TextView)view.findViewById(R.id.total_sleep);

        // resulting activity steps

        activitySteps = (TextView)view.findViewById(R.id.list_item_stat);

        // goal meeting image

        activityGoal = (ImageView)view.findViewById(R.id.activity_goal);

        // line graph of activity steps

        lineGraphSteps = (LineChart)view.findViewById(R.id.line_graph);

        // bar graph of activity sleep times

        barGraphSleep = (BarChart)view.findViewById(R.id.bar_graph);

        // text label for no data available

        noDataAvailable = (TextView)view.findViewById(R.id.no_data_available);

        // text label for creating sleep data

        createSleep = (TextView)view.findViewById(R.id.no_sleep_data_available_create);

        // configure the bar graph as a static, non-interactive chart if the layout has one

        if(barGraphSleep != null) {

            // A fixed range of 0 to 3 gives every row's bars the same vertical scale, instead of a
            // scale fitted to each row's own data.
            barGraphSleep.getAxisLeft().setAxisMinimum(0);
            barGraphSleep.getAxisLeft().setAxisMaximum(3);
            barGraphSleep.setTouchEnabled(false);
            barGraphSleep.setDragEnabled(false);
            barGraphSleep.setScaleEnabled(false);
            barGraphSleep.setDoubleTapToZoomEnabled(true);
            barGraphSleep.setDrawGridBackground(false);
            barGraphSleep.getXAxis().setEnabled(false);
            barGraphSleep.getAxisLeft().setEnabled(false);
            barGraphSleep.getAxisRight().setEnabled(false);
            barGraphSleep.getLegend().setEnabled(false);
            barGraphSleep.getDescription().setEnabled(false);

        }

        // configure the line graph as a static, non-interactive chart if the layout has one

        if(lineGraphSteps != null) {

            // Only the minimum is pinned, at 0, so the line is scaled from zero while its top
            // follows the row's data; the axis itself stays hidden.
            final YAxis axisLeftPoint = lineGraphSteps.getAxisLeft();

            lineGraphSteps.getAxisRight().setEnabled(false);
            lineGraphSteps.getAxisLeft().setEnabled(false);
            lineGraphSteps.getDescription().setEnabled(false);
            axisLeftPoint.setAxisMinimum(0);

            lineGraphSteps.getXAxis().setEnabled(false);
            lineGraphSteps.setTouchEnabled(false);
            lineGraphSteps.setDragEnabled(false);
            lineGraphSteps.setScaleEnabled(false);
            lineGraphSteps.setDoubleTapToZoomEnabled(false);
            lineGraphSteps.setDrawGridBackground(false);
            lineGraphSteps.setBorderColor(0xff808080);
            lineGraphSteps.getLegend().setEnabled(false);

        }

    }

    @Override
    public void onClick(View v) {

        // If the date label still shows the loading title, the row only logs, so clicks on a row
        // in that state never reach the listener.
        if(activityDate.getText() != null) {

            // items still showing the loading title are not clickable
            if(activityDate.getText().toString().equals(activityDate.getContext().getResources().getString(R.string.loading_title))) {

                Log.d("ScreenNewActivityView", "Loading");

            }

            else {

                Log.d("ScreenNewActivityView", "OK");

                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                // being removed; the value is passed on without a check.
                mComminicator.respond(getAdapterPosition(), time, cal, thereAreData);

            }

        }

    }

}
