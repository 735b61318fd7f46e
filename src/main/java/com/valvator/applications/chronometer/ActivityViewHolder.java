/*
 * Holds the views of one activity list row, sets up its step chart as a static, non-interactive
 * line, and passes a tap on a loaded row to the ResponseListener with the row's position and the
 * time and cal values the binding code stored.
 */
package com.valvator.applications.chronometer;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;

import java.util.Calendar;

public class ActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView activityDate;
    public TextView activitySteps;
    public LineChart lineGraphSteps;
    public TextView noDataAvailable;
    /**
     * time and cal are never set here; they carry whatever the code binding the row last stored
     * and are passed on unchanged when the row is tapped.
     */
    public String time;
    public Calendar cal;
    public ImageView activityGoal;
    public ResponseListener mComminicator;

    public ActivityViewHolder(View itemView, ResponseListener mComminicator) {
        super(itemView);
        this.mComminicator = mComminicator;
        itemView.setOnClickListener(this);
        activityDate = itemView.findViewById(R.id.activityDate);
        activitySteps = itemView.findViewById(R.id.activitySteps);
        activityGoal = itemView.findViewById(R.id.activityGoal);
        lineGraphSteps = itemView.findViewById(R.id.lineGraphSteps);
        noDataAvailable = itemView.findViewById(R.id.noDataAvailable);
        // Chart setup runs only when the row layout contains lineGraphSteps; the left axis is
        // hidden but starts at 0, so the line keeps a zero baseline.
        if (lineGraphSteps != null) {
            YAxis leftAxis = lineGraphSteps.getAxisLeft();
            lineGraphSteps.getAxisRight().setEnabled(false);
            lineGraphSteps.getAxisLeft().setEnabled(false);
            lineGraphSteps.getDescription().setEnabled(false);
            leftAxis.setAxisMinimum(0f);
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
    public void onClick(View view) {
        Log.d("firebase",activityDate.getText().toString());
        if(activityDate.getText() == null){
        }else if (activityDate.getText().toString().equals(activityDate.getContext().getResources().getString(R.string.loading))){
            Log.d("ScreenNewActivityView","Loading");
        }else if(noDataAvailable.getVisibility() == View.VISIBLE){
            Log.d("ScreenNewActivityView","No Data");
        } else{
            Log.d("ScreenNewActivityView","OK");
            this.mComminicator.respond(getAdapterPosition(), time, cal);
        }
    }
}
