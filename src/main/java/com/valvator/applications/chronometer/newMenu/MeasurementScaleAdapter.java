/*
 * Drives a RecyclerView that draws a ruler-like scale from a list of MeasureLabel entries.
 * getItemViewType splits entries into padding rows and tick rows, onCreateViewHolder sizes padding
 * rows to the height given to the constructor, and onBindViewHolder picks a short, medium or long
 * tick (with a number on long ticks) from each entry's integer value. The static type field picks
 * one of two tick spacings and is shared by every instance. setSelecteditem marks one position,
 * whose label is then drawn larger and bold.
 */
package com.valvator.applications.chronometer.newMenu;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvator.applications.chronometer.R;

import java.util.ArrayList;

public class MeasurementScaleAdapter extends RecyclerView.Adapter<MeasurementScaleAdapter.ScaleViewHolder> {

    /**
     * View type codes returned by getItemViewType: entries whose MeasureLabel type is 1 become
     * padding rows, and every other entry becomes a tick row.
     */
    public static final int VIEW_TYPE_PADDING = 1;
    public static final int VIEW_TYPE_ITEM = 2;

    private ArrayList<MeasureLabel> measurementDataList;

    /**
     * Static, so it is shared by all adapters, and each constructor call overwrites it. 0 gives
     * ticks grouped by 5 and 10, 1 gives ticks grouped by 2 and 12; tick rows are only filled in
     * for these two values.
     */
    public static int type = 0;

    /**
     * Height in pixels applied to padding rows. A padding row inflates the same layout as a tick
     * row but takes this height instead.
     */
    private int paddingHeight = 0;

    /**
     * One holder type serves both row kinds: the label text plus three tick views, of which
     * binding shows at most one.
     */
    public class ScaleViewHolder extends RecyclerView.ViewHolder {

        public View everyDigit, everyDigitFive, everyDigitTen;
        public TextView tvValue;

        public ScaleViewHolder(View view) {
            super(view);
            tvValue = (TextView) view.findViewById(R.id.tvValue);
            everyDigit = view.findViewById(R.id.everyDigit);
            everyDigitFive = view.findViewById(R.id.everyDigitFive);
            everyDigitTen = view.findViewById(R.id.everyDigitTen);
        }
    }

    /**
     * Position drawn with the large bold label; -1 matches no position, so no label is highlighted
     * until setSelecteditem is called.
     */
    private int selectedItem = -1;

    /**
     * The list is kept by reference and is not copied, so positions in it map one-to-one to
     * adapter positions, padding rows included.
     */
    public MeasurementScaleAdapter(ArrayList<MeasureLabel> measurementDataArrayList, int height, int type) {
        this.measurementDataList = measurementDataArrayList;
        this.paddingHeight = height;
        MeasurementScaleAdapter.type = type;
    }

    @Override
    public ScaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        ScaleViewHolder vh;
        // Both branches inflate the same layout. Only padding rows get their height overridden,
        // which pushes the first and last real ticks in from the ends of the list.
        if (viewType == VIEW_TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_measurement_scale, parent, false);
            vh = new ScaleViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_measurement_scale, parent, false);
            // Inflating with the parent but without attaching gives the view
            // RecyclerView.LayoutParams, so this cast and the height change take effect.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            lp.height = paddingHeight;
            itemView.setLayoutParams(lp);
            vh = new ScaleViewHolder(itemView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ScaleViewHolder holder, int position) {

        // Padding entries are looked up as well, but their number is not read, so they don't need
        // a numeric value.
        MeasureLabel measurementData = measurementDataList.get(position);

        if(getItemViewType(position) == VIEW_TYPE_ITEM) {

            // getNumber must hold an integer string here, or parseInt throws. For example, 20 gets
            // a long tick labelled "20", 15 a medium tick with no label, and 7 a short tick.
            if(type == 0) {
                if (Integer.parseInt(measurementData.getNumber()) % 10 == 0) {
                    holder.tvValue.setText(measurementData.getNumber());
                    holder.everyDigit.setVisibility(View.INVISIBLE);
                    holder.everyDigitFive.setVisibility(View.INVISIBLE);
                    holder.everyDigitTen.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(measurementData.getNumber()) % 5 == 0) {
                    holder.tvValue.setText("");
                    holder.everyDigit.setVisibility(View.INVISIBLE);
                    holder.everyDigitFive.setVisibility(View.VISIBLE);
                    holder.everyDigitTen.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvValue.setText("");
                    holder.everyDigit.setVisibility(View.VISIBLE);
                    holder.everyDigitFive.setVisibility(View.INVISIBLE);
                    holder.everyDigitTen.setVisibility(View.INVISIBLE);
                }
                // The label view is made visible on every bind because padding binds hide it. Tick
                // rows whose value gives an empty label still show nothing.
                holder.tvValue.setVisibility(View.VISIBLE);

                // The selected label uses text size 10 and bold. Every other row is reset to size
                // 6 and normal weight, so a reused holder does not keep an old highlight.
                if(position == selectedItem) {
                    holder.tvValue.setTextSize(10f);
                    holder.tvValue.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.tvValue.setTextSize(6);
                    holder.tvValue.setTypeface(null, Typeface.NORMAL);
                }
            } else if(type == 1){
                // Type 1 labels only multiples of 12, and shows the value divided by 12. For
                // example, 36 gets a long tick labelled "3", 14 a medium tick, and 13 a short
                // tick.
                if (Integer.parseInt(measurementData.getNumber()) % 12 == 0) {
                    holder.tvValue.setText(""+Integer.parseInt(measurementData.getNumber())/12);
                    holder.everyDigit.setVisibility(View.INVISIBLE);
                    holder.everyDigitFive.setVisibility(View.INVISIBLE);
                    holder.everyDigitTen.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(measurementData.getNumber()) % 2 == 0) {
                    holder.tvValue.setText("");
                    holder.everyDigit.setVisibility(View.INVISIBLE);
                    holder.everyDigitFive.setVisibility(View.VISIBLE);
                    holder.everyDigitTen.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvValue.setText("");
                    holder.everyDigit.setVisibility(View.VISIBLE);
                    holder.everyDigitFive.setVisibility(View.INVISIBLE);
                    holder.everyDigitTen.setVisibility(View.INVISIBLE);
                }
                holder.tvValue.setVisibility(View.VISIBLE);
                if(position == selectedItem) {
                    holder.tvValue.setTextSize(10f);
                    holder.tvValue.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.tvValue.setTextSize(6);
                    holder.tvValue.setTypeface(null, Typeface.NORMAL);
                }
            }
        } else {
            // Padding rows show no label and no tick, so they only take up space.
            holder.tvValue.setVisibility(View.INVISIBLE);
            holder.everyDigit.setVisibility(View.INVISIBLE);
            holder.everyDigitFive.setVisibility(View.INVISIBLE);
            holder.everyDigitTen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws every row through notifyDataSetChanged, which moves the bold label away from the old
     * position and onto the new one.
     */
    public void setSelecteditem(int item,String units){
        this.selectedItem = item;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return measurementDataList.size();
    }

    /**
     * Asks the entry for its type on each call, so changing an entry's type and then notifying the
     * adapter switches that row between padding and tick.
     */
    @Override
    public int getItemViewType(int position) {
        return measurementDataList.get(position).getType() == 1 ? VIEW_TYPE_PADDING : VIEW_TYPE_ITEM;
    }
}
