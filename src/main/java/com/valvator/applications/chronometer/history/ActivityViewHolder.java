/*
 * Holds the views of one history row and reports clicks on it. The constructor finds the date,
 * steps, goal, chart and no-data views and sets the chart up as a bare line that ignores touch.
 * ActivityHistoryAdapter fills the public fields on every bind. A click reaches the DataCallback
 * only when the row is neither loading nor showing the no-data text.
 */
package com.valvator.applications.chronometer.history;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.valvator.applications.chronometer.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView activityDate;
    public TextView activitySteps;
    public ImageView activityGoal;
    public LineChart lineGraphSteps;
    public TextView noDataAvailable;

    public Calendar cal;

    public ArrayList<ArrayList<Entry>> entry;

    public String time;

    public DataCallback mComminicator;

    public ActivityViewHolder(final View itemView, DataCallback dataCallback) {
        super(itemView);
        this.mComminicator = dataCallback;

        // register callback function with the rowView
        itemView.setOnClickListener(this);

        activityDate = (TextView) itemView.findViewById(R.id.hist_item_date);
        activitySteps = (TextView) itemView.findViewById(R.id.hist_item_steps);
        activityGoal = (ImageView) itemView.findViewById(R.id.hist_item_goal);

        lineGraphSteps = (LineChart) itemView.findViewById(R.id.hist_item_graph);
        noDataAvailable = (TextView) itemView.findViewById(R.id.hist_item_no_data);


        // Chart setup runs only when the layout contains the graph view; with axes, legend,
        // description and touch turned off, only the filled line is drawn.
        if (lineGraphSteps != null) {

            lineGraphSteps.getAxisRight().setEnabled(false);
            lineGraphSteps.getAxisLeft().setEnabled(false);

            lineGraphSteps.getDescription().setEnabled(false);

            lineGraphSteps.getAxisLeft().setAxisMinimum(0);


            lineGraphSteps.getXAxis().setEnabled(false);

            lineGraphSteps.setTouchEnabled(false);
            lineGraphSteps.setDragEnabled(false);
            lineGraphSteps.setScaleEnabled(false);
            lineGraphSteps.setDoubleTapToZoomEnabled(false);
            lineGraphSteps.setDrawGridBackground(false);
            lineGraphSteps.setBorderColor(0xFF808080);

            lineGraphSteps.getLegend().setEnabled(false);
        }

    }

    @Override
    public void onClick(View v) {

        Log.d("firebase", activityDate.getText().toString());

        if (activityDate.getText() != null) {

            // This is the loading text the adapter sets when binding hits a NullPointerException.
            if (activityDate.getText().toString().equals(activityDate.getContext().getResources().getString(R.string.login_username_loading))) {
                Log.d("ScreenNewActivityView", "Loading");
            } else if (noDataAvailable.getVisibility() == View.VISIBLE) {
                Log.d("ScreenNewActivityView", "No Data");
            } else {
                Log.d("ScreenNewActivityView", "OK");
                // getAdapterPosition returns NO_POSITION (-1) while the row is being removed.
                mComminicator.respond(getAdapterPosition(), time, cal, entry);
            }

        }

    }

}
