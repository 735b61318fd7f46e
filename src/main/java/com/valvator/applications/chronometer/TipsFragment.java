/*
 * Builds the tips screen by inflating a container layout and filling it with five tip cards. Each
 * card is a generic item view holding a tips_layout card whose title, subtitle and icon are chosen
 * by the loop index. onResume sets the screen title each time the fragment comes back into view.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TipsFragment extends BaseScreen {

    /**
     * Container that receives the five item views; set once in onCreateView.
     */
    ViewGroup tips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.tips_fragment, container, false);
        tips = ret.findViewById(R.id.mainLayoutTips);

        // Builds one item per index from 0 to 4, and the index picks that tip's strings and icon.
        for (int i = 0; i < 5; i ++) {

            // Inflated with no parent, so it must be attached explicitly with addView before its
            // children are used.
            View layout = View.inflate(getLatchedActivity(), R.layout.tips_item_view, null);
            layout.setVisibility(View.VISIBLE);
            tips.addView(layout);
            ViewGroup mainLayout = layout.findViewById(R.id.mainLayout);

            View view = View.inflate(getLatchedActivity(), R.layout.tips_layout, null);
            ImageView imageView = view.findViewById(R.id.imageView);
            ImageView arrow = view.findViewById(R.id.leftArrow);

            TextView title = view.findViewById(R.id.title);
            TextView subtitle = view.findViewById(R.id.subtitle);

            // The first tip has no icon; GONE hides the image and also removes the space it would
            // take.
            if (i == 0) {
                title.setText(getResources().getString(R.string.tips_title1));
                subtitle.setText(getResources().getString(R.string.tips_subtitle1));
                imageView.setVisibility(View.GONE);
            }
            else if (i == 1) {
                title.setText(getResources().getString(R.string.tips_title2));
                imageView.setImageResource(R.drawable.swim_run_icon);
                subtitle.setText(getResources().getString(R.string.tips_subtitle2));
            }
            else if (i == 2) {
                title.setText(getResources().getString(R.string.tips_title3));
                imageView.setImageResource(R.drawable.gps_icon);
                subtitle.setText(getResources().getString(R.string.tips_subtitle3));
            }
            else if (i == 3) {
                title.setText(getResources().getString(R.string.tips_title4));
                imageView.setImageResource(R.drawable.upoade_icon);
                subtitle.setText(getResources().getString(R.string.tips_subtitle4));
            }
            else if (i == 4) {
                title.setText(getResources().getString(R.string.tips_title5));
                imageView.setImageResource(R.drawable.battery_icon);
                subtitle.setText(getResources().getString(R.string.tips_subtitle5));
            }

            // Clears whatever the item layout placed in mainLayout so that the tip card is its
            // only child.
            mainLayout.removeAllViews();
            mainLayout.addView(view);
        }
        return ret;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title is restored when the user returns to this screen.
        setTitle(getString(R.string.action_tips));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
