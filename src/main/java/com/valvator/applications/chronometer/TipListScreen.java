/*
 * Builds a fixed help list of seven rows. Each pass adds a row shell to the tips container. It
 * then fills a separate tip view with a title, a description and an icon chosen by the row index,
 * and places that view in the row's details area. The screen title is set on every resume.
 */
package com.valvator.applications.chronometer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TipListScreen extends BaseScreen {
    /**
     * Container from screen_tip_list that receives the seven row shells. It is reassigned on every
     * onCreateView, so it refers to the current view tree.
     */
    ViewGroup tips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.screen_tip_list, container, false);
        tips = v.findViewById(R.id.tips);
        // The count 7 matches the index cases below, 0 to 6. Raising it without adding a case
        // would add rows whose title and description are never set.
        for (int i = 0; i < 7; i++) {

            // Inflated with a null parent, so the row is attached only by the addView call that
            // follows. It is made visible explicitly before being added.
            View repeatingLayout = View.inflate(getLatchedActivity(), R.layout.recycler_tip, null);
            repeatingLayout.setVisibility(View.VISIBLE);
            tips.addView(repeatingLayout);

            ViewGroup details = repeatingLayout.findViewById(R.id.details);

            View repeating = View.inflate(getLatchedActivity(), R.layout.layout_tip, null);
            ImageView iconColor = repeating.findViewById(R.id.tipIcon);
            ImageView iconArrow = repeating.findViewById(R.id.imageArrow);
            TextView title = repeating.findViewById(R.id.textViewTitle);
            TextView description = repeating.findViewById(R.id.textViewText);

            // Row 0 hides the colour swatch, and row 6 shows the arrow instead. Rows 1 to 5 paint
            // the swatch, either from plain colours or from colour resources.
            if (i == 0) {
                title.setText(getResources().getString(R.string.awake));
                description.setText(getResources().getString(R.string.Awakedesc));
                iconColor.setVisibility(View.GONE);
            } else if (i == 1) {
                title.setText(getResources().getString(R.string.OnDeck));
                iconColor.setBackgroundColor(Color.GREEN);
                description.setText(getResources().getString(R.string.OndeckDesc));
            } else if (i == 2) {
                title.setText(getResources().getString(R.string.Fitsleep));
                iconColor.setBackgroundColor(Color.YELLOW);
                description.setText(getResources().getString(R.string.FitsleepDesc));
            } else if (i == 3) {
                title.setText(getResources().getString(R.string.LightSleep));
                iconColor.setBackgroundColor(getResources().getColor(R.color.light_sleep));
                description.setText(getResources().getString(R.string.LightSleepDesc));
            } else if (i == 4) {
                title.setText(getResources().getString(R.string.DeepSleep));
                iconColor.setBackgroundColor(Color.RED);
                description.setText(getResources().getString(R.string.DeepSleepDesc));
            } else if (i == 5) {
                title.setText(getResources().getString(R.string.IsBodyClockSleep));
                iconColor.setBackgroundColor(getResources().getColor(R.color.body_clock));
                description.setText(getResources().getString(R.string.IsBodyClockSleepDesc));
            } else if (i == 6) {
                title.setText(getResources().getString(R.string.readmore));
                description.setText(getResources().getString(R.string.readmoredesc));
                iconArrow.setVisibility(View.VISIBLE);
            }

            // Clearing details first leaves the row holding exactly one tip view, whatever the row
            // layout put there.
            details.removeAllViews();
            details.addView(repeating);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.title_screen_tiplist));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
