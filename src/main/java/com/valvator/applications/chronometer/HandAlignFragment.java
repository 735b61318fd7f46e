/*
 * Lets the user align the hands of a device's analog display. onCreateView reads a serial from the
 * fragment arguments, looks up the device, and uses its hardware version to choose which radio
 * groups, hand images and adjust buttons are shown. onResume puts the device into hand alignment
 * mode, and `inAlignMode` records that the alignment still has to be saved; onPause, the done
 * button and a disconnect each clear it, so the save is sent at most once per resume. A tap moves
 * a hand by one step and a long press moves it by 30 degrees. The radio groups choose which hand
 * the up and down buttons move and show that hand's image.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.SummaryInterval;

public class HandAlignFragment extends BaseScreen implements View.OnClickListener, View.OnLongClickListener, RadioGroup.OnCheckedChangeListener, BandEventListener
{
// state variables.

	private View				root;
	private ViewGroup			imageContainer;
	/**
	 * Starts as HOUR and changes only in onCheckedChanged. The increment and decrement buttons act
	 * on this hand.
	 */
	private SummaryInterval		selectedHand;
	/**
	 * Set in onCreateView from the "serial" argument, which is read without a null check. onStart
	 * loads it again only if it is still null.
	 */
	private Band				device;
	/**
	 * True from onResume until the first of onPause, the done button or a disconnect.
	 */
	private boolean				inAlignMode;

	public HandAlignFragment()
	{
		super();
		selectedHand = SummaryInterval.HOUR;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		root = inflater.inflate(R.layout.frag_hand_align, container, false);
		View b = null;
		RepeatTouchListener rtl = null;

		int longClickTimeMs = ViewConfiguration.getLongPressTimeout();
		// The product is taken before the division so integer rounding happens only once; a 500 ms
		// long-press timeout gives 750 ms.
		int rtlDelay = longClickTimeMs * 3 / 2;

		// The same listener instance is shared by all three adjust buttons.
		rtl = new RepeatTouchListener(false, longClickTimeMs, rtlDelay);

		b = root.findViewById(R.id.align_decrement);
		b.setOnClickListener(this);
		b.setOnLongClickListener(this);
		b.setOnTouchListener(rtl);

		b = root.findViewById(R.id.align_increment);
		b.setOnClickListener(this);
		b.setOnLongClickListener(this);
		b.setOnTouchListener(rtl);

		b = root.findViewById(R.id.align_progress);
		b.setOnClickListener(this);
		b.setOnLongClickListener(this);
		b.setOnTouchListener(rtl);

		// The done button only gets a click listener, so it has no long-press or repeat behavior.
		b = root.findViewById(R.id.btn_remote_button_up);
		b.setOnClickListener(this);

		imageContainer = (ViewGroup) root.findViewById(R.id.image_container);

		Bundle args = getArguments();
		String serial = args.getString("serial");
		device = (Band) Database.database().deviceForSerial(serial);

		// hand images and adjustment buttons.
		ImageView imageViewFB = (ImageView) root.findViewById(R.id.align_ct_newhand_with_f);
		ImageView imageViewHCM = (ImageView) root.findViewById(R.id.align_ct_newhand);
		ImageView imageViewH = (ImageView) root.findViewById(R.id.align_hand_hour_image);
		ImageView imageViewM = (ImageView) root.findViewById(R.id.align_hand_minute_image);
		ImageView imageViewP = (ImageView) root.findViewById(R.id.align_hand_progress_image);
		ImageView imageViewD = (ImageView) root.findViewById(R.id.align_hand_day_image);

		Button buttonUp = (Button) root.findViewById(R.id.align_increment);
		Button buttonDown = (Button) root.findViewById(R.id.align_decrement);
		Button buttonProgress = (Button) root.findViewById(R.id.align_progress);

		Log.d("info", "hardware=" + device.hardwareVersion());

		// Version 30 uses the second radio group. It shows the minute, progress and day images
		// with the up and down buttons, and uses the C instructions.
		if (device.hardwareVersion() == 30)
		{
			RadioGroup g2 = (RadioGroup) root.findViewById(R.id.radio_group_2);
			g2.setOnCheckedChangeListener(this);

			RadioGroup g = (RadioGroup) root.findViewById(R.id.radio_group);
			g.setVisibility(View.INVISIBLE);

			imageViewP.setVisibility(View.VISIBLE);
			imageViewH.setVisibility(View.INVISIBLE);
			imageViewM.setVisibility(View.VISIBLE);
			imageViewD.setVisibility(View.VISIBLE);
			imageViewHCM.setVisibility(View.INVISIBLE);
			imageViewFB.setVisibility(View.INVISIBLE);

			buttonUp.setVisibility(View.VISIBLE);
			buttonDown.setVisibility(View.VISIBLE);
			buttonProgress.setVisibility(View.INVISIBLE);

			TextView tv = (TextView) root.findViewById(R.id.text_alignment_instructions);
			tv.setText(getString(R.string.TEXT_HAND_ALIGN_INSTRU_C));
		}
		else if (device.hardwareVersion() == 33)
		{
			RadioGroup g = (RadioGroup) root.findViewById(R.id.radio_group);
			g.setVisibility(View.INVISIBLE);

			RadioGroup g2 = (RadioGroup) root.findViewById(R.id.radio_group_2);
			g2.setVisibility(View.INVISIBLE);

			imageViewFB.setVisibility(View.INVISIBLE);
			imageViewD.setVisibility(View.INVISIBLE);
			imageViewHCM.setVisibility(View.VISIBLE);
			imageViewH.setVisibility(View.INVISIBLE);
			imageViewM.setVisibility(View.INVISIBLE);
			imageViewP.setVisibility(View.INVISIBLE);

			buttonUp.setVisibility(View.INVISIBLE);
			buttonDown.setVisibility(View.INVISIBLE);
			buttonProgress.setVisibility(View.VISIBLE);

			TextView tv = (TextView) root.findViewById(R.id.text_alignment_instructions);
			tv.setText(getString(R.string.TEXT_HAND_ALIGN_INSTRU_B));
		}
		else if (device.hardwareVersion() == 34)
		{
			RadioGroup g = (RadioGroup) root.findViewById(R.id.radio_group);
			g.setVisibility(View.VISIBLE);

			RadioGroup g2 = (RadioGroup) root.findViewById(R.id.radio_group_2);
			g2.setOnCheckedChangeListener(this);

			g.setVisibility(View.INVISIBLE);

			imageViewFB.setVisibility(View.INVISIBLE);
			imageViewP.setVisibility(View.INVISIBLE);
			imageViewH.setVisibility(View.VISIBLE);
			imageViewM.setVisibility(View.INVISIBLE);
			imageViewD.setVisibility(View.INVISIBLE);
			imageViewHCM.setVisibility(View.INVISIBLE);

			buttonUp.setVisibility(View.VISIBLE);
			buttonDown.setVisibility(View.VISIBLE);
			buttonProgress.setVisibility(View.INVISIBLE);

			TextView tv = (TextView) root.findViewById(R.id.text_alignment_instructions);
			tv.setText(getString(R.string.TEXT_HAND_ALIGN_INSTRU_C));
		}
		else
		{
			RadioGroup g = (RadioGroup) root.findViewById(R.id.radio_group);
			g.setOnCheckedChangeListener(this);

			RadioGroup g2 = (RadioGroup) root.findViewById(R.id.radio_group_2);
			g2.setVisibility(View.INVISIBLE);

			imageViewFB.setVisibility(View.VISIBLE);
			imageViewP.setVisibility(View.VISIBLE);
			imageViewHCM.setVisibility(View.INVISIBLE);
			imageViewH.setVisibility(View.INVISIBLE);
			imageViewM.setVisibility(View.INVISIBLE);
			imageViewD.setVisibility(View.VISIBLE);
			buttonUp.setVisibility(View.VISIBLE);
			buttonDown.setVisibility(View.VISIBLE);
			buttonProgress.setVisibility(View.INVISIBLE);
		}

		return root;
	}

	@Override
	public void onStart()
	{
// reload the device if it isn't set yet.

		super.onStart();

		Bundle args = getArguments();

		// Loads the device only when it is missing and arguments exist, so a device already set by
		// onCreateView is kept.
		if ((device == null) && (args != null))
		{
			String serial = args.getString("serial");
			device = (Band) Database.database().deviceForSerial(serial);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		BandEventDispatcher.addBandEventListener(this);
		setTitle(getString(R.string.TEXT_HAND_ALIGN_ALL_CAPS));

		// Alignment mode starts again on every resume, and device must be non-null here.
		device.beginHandAlignment();
		inAlignMode = true;
		updateAll();
	}

	private final Runnable	updateAllRunnable	= new Runnable()
												{
													@Override
													public void run()
													{
														updateAll();
													}
												};

	private void updateAll()
	{
	}

	@Override
	public void onPause()
	{
// need to leave hand alignment mode.

		super.onPause();

		BandEventDispatcher.removeBandEventListener(this);

		// The guard skips the save when the done button already saved or a disconnect cleared the
		// flag.
		if (inAlignMode)
		{
			inAlignMode = false;
			device.saveHandAlignment();
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.align_decrement)
		{
			// Tap steps are signed bytes: -1 moves the selected hand back and 1 moves it forward.
			device.adjustHandAlignmentBySteps(selectedHand, (byte) -1);
		}
		else if (id == R.id.align_increment)
		{
			device.adjustHandAlignmentBySteps(selectedHand, (byte) 1);
		}
		else if (id == R.id.align_progress)
		{
			Log.d("info", "onClick=");

			// The progress button always moves the PROGRESS hand forward, whatever selectedHand
			// is.
			device.adjustHandAlignmentBySteps(SummaryInterval.PROGRESS, (byte) 1);
		}
		else if (id == R.id.btn_remote_button_up)
		{
			// The flag is cleared before saving so that the onPause that follows finish() does not
			// save a second time.
			inAlignMode = false;
			device.saveHandAlignment();
			finish();
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		int id = v.getId();

		if (id == R.id.align_decrement)
		{
			// A long press moves the hand 30 degrees instead of one step. Returning true consumes
			// the long press.
			device.adjustHandAlignmentByDegrees(selectedHand, -30);
		}
		else if (id == R.id.align_increment)
		{
			device.adjustHandAlignmentByDegrees(selectedHand, 30);
		}
		else if (id == R.id.align_progress)
		{
			Log.d("info", "onLongClick=");

			device.adjustHandAlignmentByDegrees(SummaryInterval.PROGRESS, 30);
		}
		else
			return false;
		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		int newActivatorId;

		// Each radio id maps to a hand and to the id of the image for that hand. An unknown id
		// changes neither the hand nor the images.
		if (checkedId == R.id.radio_hour)
		{
			selectedHand = SummaryInterval.HOUR;
			newActivatorId = R.id.align_ct_hand;
		}
		else if (checkedId == R.id.radio_minute)
		{
			selectedHand = SummaryInterval.MINUTE;
			newActivatorId = R.id.align_ct_minute;
		}
		else if (checkedId == R.id.radio_day)
		{
			selectedHand = SummaryInterval.DAY;
			newActivatorId = R.id.align_ct_day;
		}
		else if (checkedId == R.id.radio_dial)
		{
			selectedHand = SummaryInterval.PROGRESS;
			newActivatorId = R.id.align_ct_progress;
		}
		else
		{
			newActivatorId = 0;
		}

		if (newActivatorId != 0)
		{
			int len = imageContainer.getChildCount();

			// Only the child whose id matches is shown, and every other image in the container is
			// hidden.
			for (int i = 0; i < len; i++)
			{
				View child = imageContainer.getChildAt(i);
				child.setVisibility(child.getId() == newActivatorId ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	@Override
	public void bandEvent(BandEvent event)
	{
		getLatchedActivity();

		switch (event.event)
		{
		// On disconnect the flag is cleared, so onPause does not save to the lost device, and the
		// screen closes.
		case DISCONNECTED:
		{
			inAlignMode = false;
			finish();
			break;
		}
		}
	}
}
