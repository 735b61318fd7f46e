/*
 * Groups the per-day sleep bar lists into rows of 1, 7 or 30 days, chosen by the time string, and
 * skips index 0. Each row shows its newest date and a bar chart of all its bars joined in order.
 * The row count, each row's first day index and its date all come from daysPerRow, so the three
 * stay in step. A tap sends the row, its date, an empty flag, the joined bars and the whole day
 * list to ChartDataCallback.
 */
package com.valvator.applications.chronometer.history;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.valvator.applications.chronometer.R;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The sleep twin of ActivityHistoryAdapter: one row per day, week or month of the given per-day sleep
 * bars (index 0 is today), with the period's total and its bars; a tap hands the row to the callback.
 */
public class SleepHistoryAdapter extends RecyclerView.Adapter<SleepHistoryAdapter.Row> {

    private final Context context;
    private final ArrayList<ArrayList<BarEntry>> sleeps;
    private final String time;
    private final ChartDataCallback communicator;

    public SleepHistoryAdapter(Context context, List<LocalDate> itemList, RecyclerView recyclerView,
                               ArrayList<ArrayList<BarEntry>> sleeps, String time, ChartDataCallback communicator,
                               FragmentManager fragmentManager) {
        this.context = context;
        this.sleeps = sleeps;
        this.time = time;
        this.communicator = communicator;
    }

    /**
     * "day" gives 1, "week" gives 7 and any other string gives 30.
     */
    private int daysPerRow() {
        return time.equals("day") ? 1 : time.equals("week") ? 7 : 30;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.list_item_sleep_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final Row holder, int position) {
        // Day rows start at yesterday (index 1), as in ActivityHistoryAdapter.
        final int first = 1 + position * daysPerRow();
        final ArrayList<BarEntry> bars = new ArrayList<>();
        // The loop stops at the end of the list, so the last row may hold fewer days.
        for (int d = first; d < Math.min(first + daysPerRow(), sleeps.size()); d++) {
            for (BarEntry e : sleeps.get(d)) {
                // Bars are renumbered 0, 1, 2, ... across the row's days, so the days sit side by
                // side on one x axis instead of overlapping.
                bars.add(new BarEntry(bars.size(), e.getY()));
            }
        }
        final Calendar cal = Calendar.getInstance();
        // Goes back first days from now, which is the newest day of the row since index 0 is
        // today; week row 1 shows the date eight days ago.
        cal.add(Calendar.DAY_OF_YEAR, -first);
        holder.date.setText(DateFormat.getMediumDateFormat(context).format(cal.getTime()));
        // Clearing first keeps a recycled row from showing the previous row's bars when this row
        // has none.
        holder.chart.clear();
        if (!bars.isEmpty()) {
            holder.chart.setData(new BarData(Collections.<IBarDataSet>singletonList(new BarDataSet(bars, time))));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fourth value is 1 when the row has no bars and 0 otherwise; cal and bars are
                // the ones built for this bind.
                communicator.respond(holder.getAdapterPosition(), time, cal, bars.isEmpty() ? 1 : 0, bars, sleeps);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The number of rows needed for the days after index 0, rounded up: 15 days in weeks gives
        // (14 + 6) / 7 = 2 rows, and 16 days gives 3.
        return sleeps == null ? 0 : (sleeps.size() - 1 + daysPerRow() - 1) / daysPerRow();
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView date;
        final BarChart chart;

        Row(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.list_item_stat_date);
            chart = (BarChart) v.findViewById(R.id.list_item_sleep_chart);
        }
    }
}
