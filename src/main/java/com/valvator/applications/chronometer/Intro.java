/*
 * Shows the intro screen, where a picture pager and a text pager move together under one touch
 * layer that passes each gesture to both. The picture pager is animated by a shared page
 * transformer, and a page indicator follows the text pager. A switch on the chronometer type
 * chooses which logo and start/demo buttons stay visible, and it sizes the button area for screen
 * density. Clicks go through onClick to one of the Start_ methods or to start(), and each of these
 * opens a pairing, demo or setup activity. Start buttons close the intro first, while demo buttons
 * leave it open underneath.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.c.a.onboarding.adapter.TextPagerAdapter;
import com.tutorial.onboarding.adapter.TutorialFragmentAdapter;
import com.tutorial.onboarding.adapter.TutorialPageTransformer;
import com.valvator.applications.chronometer.binding.TutorialBinding;
import com.valvator.applications.chronometer.newMenu.WizardNewActivity;

public class Intro extends ActivityBase implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later view access goes through this binding, including the touch listener's
		// access, so it must be assigned before any of the calls below.
		binding = (TutorialBinding) DataBindingUtil.setContentView(this, R.layout.intro);

		// One transformer instance is given to both the fragment adapter and the pager, so the
		// page fragments and the scroll animation share it.
		TutorialPageTransformer pageTransformer = new TutorialPageTransformer();

		TutorialFragmentAdapter adapter = new TutorialFragmentAdapter(
				getSupportFragmentManager(), pageTransformer);

		binding.tutorialPager.setAdapter(adapter);
		// Keeps up to five pages on each side of the current one attached, so swiping through the
		// tutorial does not rebuild page fragments.
		binding.tutorialPager.setOffscreenPageLimit(5);
		binding.tutorialPager.setPageTransformer(true, pageTransformer);

		TextPagerAdapter textPagerAdapter = new TextPagerAdapter();
		binding.textPager.setAdapter(textPagerAdapter);

		// The indicator follows the text pager rather than the picture pager; the touch layer
		// drives both pagers, so their positions stay in step.
		binding.indicator.setViewPager(binding.textPager);
		binding.indicator.setSnap(true);

		// Every logo and button is first made visible and given this activity as its click
		// listener. The switch then hides the ones the selected type does not use, and GONE views
		// get no clicks.
		binding.logommt.setVisibility(View.VISIBLE);
		binding.logofc.setVisibility(View.VISIBLE);
		binding.logoalpina.setVisibility(View.VISIBLE);
		binding.demommt.setVisibility(View.VISIBLE);
		binding.startbuckle.setVisibility(View.VISIBLE);
		binding.startmmt.setVisibility(View.VISIBLE);
		binding.demohybrid.setVisibility(View.VISIBLE);
		binding.starthybrid.setVisibility(View.VISIBLE);
		binding.demoalpinerx.setVisibility(View.VISIBLE);
		binding.startalpinerx.setVisibility(View.VISIBLE);
		binding.demofc.setVisibility(View.VISIBLE);
		binding.startfc.setVisibility(View.VISIBLE);
		binding.startbuckle.setOnClickListener(this);
		binding.startmmt.setOnClickListener(this);
		binding.demommt.setOnClickListener(this);
		binding.starthybrid.setOnClickListener(this);
		binding.demohybrid.setOnClickListener(this);
		binding.startalpinerx.setOnClickListener(this);
		binding.demoalpinerx.setOnClickListener(this);
		binding.startfc.setOnClickListener(this);
		binding.demofc.setOnClickListener(this);

		// Chronometer type of this build
		switch ("newFc") {
			// The selector is the literal "newFc", so only the newFc case runs in this code.
			case "hybrid":
				binding.logommt.setVisibility(View.GONE);
				binding.logofc.setVisibility(View.VISIBLE);
				binding.logoalpina.setVisibility(View.GONE);
				binding.demommt.setVisibility(View.GONE);
				binding.startbuckle.setVisibility(View.GONE);
				binding.startmmt.setVisibility(View.GONE);
				binding.demohybrid.setVisibility(View.VISIBLE);
				binding.starthybrid.setVisibility(View.VISIBLE);
				binding.demoalpinerx.setVisibility(View.GONE);
				binding.startalpinerx.setVisibility(View.GONE);
				binding.demofc.setVisibility(View.GONE);
				binding.startfc.setVisibility(View.GONE);

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int dens = metrics.densityDpi;
				// Converts 144 dp to pixels: at 320 dpi this is 144 × 2 = 288 px. The alpinerX and
				// newFc cases use 170, and mmt365 uses 184.
				float desiredPixel = 144 * (dens / 160f);
				( binding.layouthybrid.getLayoutParams()).height = (int) desiredPixel;
				// The bottom margin adds a fixed 160 px, not scaled by density, to 70 dp. At 320
				// dpi this gives 160 + 140 = 300 px, and at 160 dpi it gives 160 + 70 = 230 px.
				float mar = 160;
				float desiredPixel1 = mar;
				float mar2 = 70;
				float desiredPixel2 = mar2 * (dens / 160f);
				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) binding.layouthybrid.getLayoutParams();
				layoutparams.setMargins(0, 0, 0, (int) (desiredPixel1 + desiredPixel2));
				// Setting the params again makes the layout apply the changed height and margin.
				binding.layouthybrid.setLayoutParams(layoutparams);

				// In this case the indicator draws the selected dot white and the other dots in
				// lightBlue; the other cases use intro_page_indicator.
				binding.indicator.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
				binding.indicator.setPageColor(ContextCompat.getColor(getApplicationContext(), R.color.lightBlue));

				// Two string resources are joined with a <br /> tag and parsed as HTML, so the
				// demo button shows them on two lines.
				binding.demohybrid.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.demo_line_one) +
						"<br />" + getApplicationContext().getResources().getString(R.string.demo_line_two)));

				break;
			case "alpinerX":
				binding.logommt.setVisibility(View.GONE);
				binding.logofc.setVisibility(View.GONE);
				binding.logoalpina.setVisibility(View.VISIBLE);
				binding.demommt.setVisibility(View.GONE);
				binding.startbuckle.setVisibility(View.GONE);
				binding.startmmt.setVisibility(View.GONE);
				binding.demohybrid.setVisibility(View.GONE);
				binding.starthybrid.setVisibility(View.GONE);
				binding.demoalpinerx.setVisibility(View.VISIBLE);
				binding.startalpinerx.setVisibility(View.VISIBLE);
				binding.demofc.setVisibility(View.GONE);
				binding.startfc.setVisibility(View.GONE);

				metrics = getResources().getDisplayMetrics();
				dens = metrics.densityDpi;
				desiredPixel = 170 * (dens / 160f);
				( binding.layouthybrid.getLayoutParams()).height = (int) desiredPixel;
				mar = 160;
				desiredPixel1 = mar;
				mar2 = 70;
				desiredPixel2 = mar2 * (dens / 160f);
				layoutparams = (RelativeLayout.LayoutParams) binding.layouthybrid.getLayoutParams();
				layoutparams.setMargins(0, 0, 0, (int) (desiredPixel1 + desiredPixel2));
				binding.layouthybrid.setLayoutParams(layoutparams);

				binding.indicator.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
				binding.indicator.setPageColor(ContextCompat.getColor(getApplicationContext(), R.color.intro_page_indicator));

				binding.demoalpinerx.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.demo_line_one) +
						"<br />" + getApplicationContext().getResources().getString(R.string.demo_line_two)));

				break;
			case "newFc":
				binding.logommt.setVisibility(View.GONE);
				binding.logofc.setVisibility(View.VISIBLE);
				binding.logoalpina.setVisibility(View.GONE);
				binding.demommt.setVisibility(View.GONE);
				binding.startbuckle.setVisibility(View.GONE);
				binding.startmmt.setVisibility(View.GONE);
				binding.demohybrid.setVisibility(View.GONE);
				binding.starthybrid.setVisibility(View.GONE);
				binding.demoalpinerx.setVisibility(View.GONE);
				binding.startalpinerx.setVisibility(View.GONE);
				binding.demofc.setVisibility(View.VISIBLE);
				binding.startfc.setVisibility(View.VISIBLE);

				metrics = getResources().getDisplayMetrics();
				dens = metrics.densityDpi;
				// At 320 dpi, 170 dp gives 340 px of height.
				desiredPixel = 170 * (dens / 160f);
				( binding.layouthybrid.getLayoutParams()).height = (int) desiredPixel;
				mar = 160;
				desiredPixel1 = mar;
				mar2 = 70;
				desiredPixel2 = mar2 * (dens / 160f);
				layoutparams = (RelativeLayout.LayoutParams) binding.layouthybrid.getLayoutParams();
				layoutparams.setMargins(0, 0, 0, (int) (desiredPixel1 + desiredPixel2));
				binding.layouthybrid.setLayoutParams(layoutparams);

				binding.indicator.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
				binding.indicator.setPageColor(ContextCompat.getColor(getApplicationContext(), R.color.intro_page_indicator));

				binding.demoalpinerx.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.demo_line_one) +
						"<br />" + getApplicationContext().getResources().getString(R.string.demo_line_two)));

				break;
			case "mmt365":
				binding.logommt.setVisibility(View.VISIBLE);
				binding.logofc.setVisibility(View.GONE);
				binding.logoalpina.setVisibility(View.GONE);
				binding.demommt.setVisibility(View.VISIBLE);
				binding.startbuckle.setVisibility(View.VISIBLE);
				binding.startmmt.setVisibility(View.VISIBLE);
				binding.demohybrid.setVisibility(View.GONE);
				binding.starthybrid.setVisibility(View.GONE);
				binding.demoalpinerx.setVisibility(View.GONE);
				binding.startalpinerx.setVisibility(View.GONE);
				binding.demofc.setVisibility(View.GONE);
				binding.startfc.setVisibility(View.GONE);

				metrics = getResources().getDisplayMetrics();
				dens = metrics.densityDpi;
				// At 320 dpi, 184 dp gives 368 px, the tallest button area of the cases.
				desiredPixel = 184 * (dens / 160f);
				( binding.layouthybrid.getLayoutParams()).height = (int) desiredPixel;
				mar = 160;
				desiredPixel1 = mar;
				mar2 = 70;
				desiredPixel2 = mar2 * (dens / 160f);
				layoutparams = (RelativeLayout.LayoutParams) binding.layouthybrid.getLayoutParams();
				layoutparams.setMargins(0, 0, 0, (int) (desiredPixel1 + desiredPixel2));
				binding.layouthybrid.setLayoutParams(layoutparams);

				// Only this case also moves the indicator. Its bottom margin is the button-area
				// margin minus 190 px, for example 300 − 190 = 110 px at 320 dpi or 230 − 190 = 40
				// px at 160 dpi.
				layoutparams = (RelativeLayout.LayoutParams) binding.indicator.getLayoutParams();
				layoutparams.setMargins(0, 0, 0, (int) (desiredPixel1 + desiredPixel2) - 190);
				binding.indicator.setLayoutParams(layoutparams);

				binding.demommt.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.demo_line_one) +
						"<br />" + getApplicationContext().getResources().getString(R.string.demo_line_two)));

				break;
			// Default does not touch logoalpina, demofc or startfc, so they stay visible from the
			// setup above.
			default:
				binding.startmmt.setVisibility(View.VISIBLE);
				binding.demommt.setVisibility(View.VISIBLE);
				binding.logommt.setVisibility(View.VISIBLE);
				binding.logofc.setVisibility(View.GONE);
				binding.starthybrid.setVisibility(View.GONE);
				binding.demohybrid.setVisibility(View.GONE);
				binding.startalpinerx.setVisibility(View.GONE);
				binding.demoalpinerx.setVisibility(View.GONE);
				binding.startbuckle.setVisibility(View.GONE);
				break;
		}

		// Both callbacks are empty, so a page change in the indicator runs no extra code here.
		binding.indicator.setOnPageChangeListener((new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

		}));

		// Each event goes to both pagers so they scroll together. Returning true consumes the
		// event, so views under this layer never see it.
		binding.touchInterceptorLayout.setOnTouchListener((new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				binding.tutorialPager.onTouchEvent(event);
				binding.textPager.onTouchEvent(event);
				binding.textPager.onTouchEvent(event);
				return true;
			}

		}));

	}

	/**
	 * Assigned in onCreate; the anonymous touch listener reads it on every touch.
	 */
	private TutorialBinding binding;

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// Start buttons call finish() before launching the next screen, so pressing Back there
		// does not return to the intro. startalpinerx and startfc go through start(), startbuckle
		// opens the buckle pairing, and starthybrid and startmmt open the plain pairing.
		if (id == R.id.startbuckle) {
			this.finish();
			Start_pairing_buckle();
		} else if (id == R.id.startalpinerx) {
			this.finish();
			start();
		} else if (id == R.id.starthybrid) {
			this.finish();
			Start_pairing();
		} else if (id == R.id.startfc) {
			this.finish();
			start();
		} else if (id == R.id.startmmt) {
			this.finish();
			Start_pairing();
		}

		// This chain is separate from the start chain, and the view id matches a branch in at most
		// one of the two chains. Demo buttons do not finish the intro, so Back returns to it. Only
		// demoalpinerx opens MainDemo; the other demo buttons open ActivityDemoPresentation.
		if (id == R.id.demofc) {
			Start_demo();
		} else if (id == R.id.demommt) {
			Start_demo();
		} else if (id == R.id.demohybrid) {
			Start_demo();
		} else if (id == R.id.demoalpinerx) {
			Start_demo_with_fake_data();
		}
	}

	public void Start_pairing() {
		Intent intent = new Intent(this, ActivityPairing.class);
		startActivity(intent);
	}

	public void Start_pairing_buckle() {
		Intent intent = new Intent(this, ActivityPairingBuckle.class);
		startActivity(intent);
	}

	public void Start_demo() {
		Intent intent = new Intent(this, ActivityDemoPresentation.class);
		startActivity(intent);
	}

	public void Start_demo_with_fake_data() {
		Intent intent = new Intent(this, MainDemo.class);
		startActivity(intent);
	}


	/**
	 * Calls AppPreferences.setIntroDone before opening WizardNewActivity; the pairing and demo
	 * paths never make this call.
	 */
	public void start() {
		AppPreferences.setIntroDone();
		Intent intent = new Intent(this, WizardNewActivity.class);
		startActivity(intent);
	}
}
