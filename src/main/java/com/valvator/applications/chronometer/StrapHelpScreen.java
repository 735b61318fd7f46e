/*
 * Shows strap help as four container children that are hidden together and revealed one at a time
 * by showPage as swipes move pageNum, while unclickable radio buttons mirror the index. The done
 * button opens the strap FAQ links, and the host type decides between showing the about link or
 * the back button.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class StrapHelpScreen extends BaseScreen implements View.OnClickListener  {

	private int pageNum = 0;
	private com.telnonex.band.Band device;



	private RadioGroup radioButtons;
	/**
	 * Matched to pages by index, so there are four pages.
	 */
	private final int[] buttons = {R.id.screen1_rb, R.id.screen2_rb, R.id.screen3_rb, R.id.screen6_rb};
	private ViewGroup pageContainer;
	private final View[] pages = new View[buttons.length];

	void showPage(final int page) {
		// Out-of-range requests are ignored: from page 0, a left-to-right swipe asks for -1 and
		// nothing changes.
		if (page < 0 || page >= buttons.length) return;
		// Hidden before pageNum changes, since only the old index finds the page being left.
		pages[pageNum].setVisibility(View.INVISIBLE);
		pageNum = page;
		radioButtons.check(buttons[pageNum]);
		pages[pageNum].setVisibility(View.VISIBLE);
	}


	@Override
	public View onCreateView(final LayoutInflater i, final ViewGroup c, final Bundle savedInstanceState) {
		final View v = i.inflate(R.layout.strap_help_screen, c, false);

		radioButtons = (RadioGroup)v.findViewById(R.id.radio_group);
		pageContainer = (ViewGroup)v.findViewById(R.id.page_switcher);

		for (final int id : buttons) v.findViewById(id).setClickable(false);
		// Children 0 to 3 are taken in order with no skip, so the layout needs at least four.
		for (int k = 0; k < pages.length; k++){
			pages[k] = pageContainer.getChildAt(k);
			pages[k].setVisibility(View.INVISIBLE);
		}
		pageContainer.setOnTouchListener(new SwipeGestureListener(getLatchedActivity()){
			@Override
			public void onSwipeRightToLeft(){ showPage(pageNum + 1); }
			@Override
			public void onSwipeLeftToRight(){ showPage(pageNum - 1); }
		});

		pageContainer.setClickable(true);
		pageContainer.setFocusable(true);
		pageContainer.setFocusableInTouchMode(true);


		v.findViewById(R.id.done).setOnClickListener(this);

		if(this.getLatchedActivity() instanceof Main) {
			v.findViewById(R.id.aboutCta).setOnClickListener(this);
		} else {
			v.findViewById(R.id.aboutCta).setVisibility(View.GONE);
			v.findViewById(R.id.about).setVisibility(View.GONE);
		}

		View backButtonView = v.findViewById(R.id.back_button);

		if(this.getLatchedActivity() instanceof Main) {
			backButtonView.setVisibility(View.GONE);
		} else {
			backButtonView.setOnClickListener(this);
		}


		showPage(pageNum);



		return v;
	}

	@Override
	public void onClick(final View v) {
		if(v.getId() == R.id.aboutCta) {
			showScreen(new AboutScreen());
		}
		else if (v.getId() == R.id.done) {
			Log.d("bundle", String.valueOf(getArguments()));

           // Delivered as on the other help screen: in a Bundle to WebViewScreen when in Main,
           // otherwise as an extra on an ActivityWebview intent, both under "urls".
           String[] urls = AppConfig.getUrlsFAQ_STRAP(getLatchedActivity());
	        if(getLatchedActivity() instanceof Main){
                Bundle arguments = new Bundle();
                arguments.putStringArray("urls", urls);

		        showScreen(new WebViewScreen(), arguments);

	        } else {
                Intent i = new Intent(getLatchedActivity(), ActivityWebview.class);
                i.putExtra("urls", urls);
                this.startActivity(i);
            }

		} else if (v.getId() == R.id.back_button) {
			if(getLatchedActivity() instanceof Main) {
				this.finish();
			}
			else{
				getLatchedActivity().finish();
			}
		}
	}
}
