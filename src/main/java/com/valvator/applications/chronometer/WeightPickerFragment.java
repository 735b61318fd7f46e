/*
 * Lets the user pick a weight on a vertical RecyclerView scale, in kilograms or pounds, and stores
 * it in the profile as whole kilograms. onResume loads the profile, and updateAll turns the weight
 * into a 1-based scale value held in myPosition. getRecyclerview adds a one-shot pre-draw listener
 * for list geometry and the adapter, plus a delayed runnable that scrolls to the value. The scroll
 * listener sums offsets into allPixels and snaps to the nearest row on each stop, updating
 * myPosition and the label. Unit switches and onPause detach listeners, and onPause and
 * onWizardNext save through saveProfile.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonex.band.Database;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.newMenu.MeasureLabel;
import com.valvator.applications.chronometer.newMenu.MeasurementScaleAdapter;
import com.valvator.applications.chronometer.newMenu.ProfileBirthdayFragment;
import com.valvator.applications.chronometer.newMenu.Summary;

import java.util.ArrayList;

public class WeightPickerFragment extends Summary implements View.OnClickListener
{

	UserSettings config;
	UserProfile profile;
	Database db;
	/**
	 * Row geometry from the pre-draw listener. padding and firstItemHeight are always equal, so
	 * they cancel out in the offset maths.
	 */
	public float itemHeight,firstItemHeight,padding;
	/**
	 * allPixels is the scroll offset summed from onScrolled deltas and is reset to 0 with each new
	 * layout manager.
	 */
	public int allPixels,finalHeight;

	private RadioGroup         selectType;

	private View root;

	private TextView title;
	private TextView textViewWeightPickUpValue;
	/**
	 * myPosition is the selected value, counted from 1, in kilograms or pounds depending on
	 * typeOfMeasurement (0 or 1).
	 */
	private int myPosition = 170, myPositionHelp;
	private int typeOfMeasurement;
	private boolean firstTime= true;

	private RadioButton leftRadioButton, rightRadioButton;

	ViewTreeObserver vtoDate;
	RecyclerView recyclerView;
	ViewTreeObserver.OnPreDrawListener preDrawListener;
	RecyclerView.OnScrollListener onScrollListener;
	private MeasurementScaleAdapter measureAdapter;
	private ArrayList<MeasureLabel> labelerMeasurements;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.fragment_measure_picker, container, false);
		title = (TextView) root.findViewById(R.id.title);
		title.setText(getString(R.string.title_your_weight));

		textViewWeightPickUpValue = (TextView) root.findViewById(R.id.textViewWeightPickUpValue);

		leftRadioButton = (RadioButton) root.findViewById(R.id.leftRadioButton);
		leftRadioButton.setText(getString(R.string.radio_weight_metric));

		rightRadioButton = (RadioButton) root.findViewById(R.id.rightRadioButton);
		rightRadioButton.setText(getString(R.string.radio_weight_imperial));
		// The initial check is set before the change listener is attached, so no rebuild runs
		// before onResume loads profile.
		if (AppPreferences.isMetricWeight()){
			leftRadioButton.setChecked(true);
			rightRadioButton.setChecked(false);
		}else{
			leftRadioButton.setChecked(false);
			rightRadioButton.setChecked(true);

		}

		selectType = (RadioGroup) root.findViewById(R.id.selectType);
		selectType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.leftRadioButton)
				{
					AppPreferences.setMetricWeight(true);
					// Truncates to whole kilograms, e.g. 70.8 kg gives 70.
					myPosition = (int) profile.weightKg();
					firstTime = true;
					typeOfMeasurement=0;
					// Detaches the old listeners and installs a fresh layout manager before
					// rebuilding, so only one scroll listener sums into allPixels.
					recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
					LinearLayoutManager llm = new LinearLayoutManager(getContext());
					llm.setOrientation(LinearLayoutManager.VERTICAL);
					recyclerView.setLayoutManager(llm);
					recyclerView.removeOnScrollListener(onScrollListener);
					getRecyclerview(0);
				}
				else if (checkedId == R.id.rightRadioButton)
				{
					AppPreferences.setMetricWeight(false);
					int lbs = (int) profile.weightKg();
					// Whole kilograms to pounds, e.g. 70 × 2.20463 = 154.32 rounds to 154.
					lbs = Math.round(2.20463f * (float) lbs);
					myPosition = lbs;
					firstTime=true;
					typeOfMeasurement=1;
					recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
					LinearLayoutManager llm = new LinearLayoutManager(getContext());
					llm.setOrientation(LinearLayoutManager.VERTICAL);
					recyclerView.setLayoutManager(llm);
					recyclerView.removeOnScrollListener(onScrollListener);
					getRecyclerview(1);
				}
			}
		});

		return root;
	}



	@Override
	public void onStart()
	{
		super.onStart();
	}



	@Override
	public void onResume()
	{
		super.onResume();

			if (!isWizardChild())
				setTitle(getString(R.string.title_profile_height));

			// Reloads the profile on every resume, which the radio listener and saveProfile then
			// use.
			db = Database.database();
			config = db.userConfig();
			profile = config.user();
			updateAll();


	}



	@Override
	public void onPause()
	{
		super.onPause();
		// Reset so the first scroll stop snaps to the stored weight until the list is positioned again.
		firstTime=true;
		// Re-reads the unit so saveProfile converts with the unit actually shown.
		if (selectType.getCheckedRadioButtonId() == R.id.leftRadioButton){
			typeOfMeasurement = 0;
		}
		else if (selectType.getCheckedRadioButtonId() == R.id.rightRadioButton) {
			typeOfMeasurement = 1;
		}

		recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);
		recyclerView.removeOnScrollListener(onScrollListener);
		saveProfile();

	}



	@Override
	public void onWizardNext()
	{
		saveProfile();
		showScreen(new ProfileBirthdayFragment());
	}

	public void updateAll(){
		updateBottom();
		// This value is overwritten by whichever unit branch runs and is kept only if neither
		// button is checked.
		myPosition = (int) profile.weightKg();
		if (selectType.getCheckedRadioButtonId() == R.id.leftRadioButton){
			myPosition = (int) profile.weightKg();
			typeOfMeasurement = 0;
			getRecyclerview(0);
		}
		else if (selectType.getCheckedRadioButtonId() == R.id.rightRadioButton) {
			// Pounds from truncated kilograms, as in the radio listener.
			myPosition = (Math.round(2.20463f * (int) profile.weightKg()));
			typeOfMeasurement = 1;
			getRecyclerview(1);
		}

	}


	@Override
	public void onClick(View v)
	{
		v.getId();
	}
	/**
	 * Works in the same two stages as the height picker. The adapter is always built with type 0,
	 * and the label count follows the typeOfMeasurement field.
	 */
	public void getRecyclerview(final int typeOfMeasurement){


		labelerMeasurements = new ArrayList<MeasureLabel>();
		recyclerView = (RecyclerView) root.findViewById(R.id.recyclerViewWeightPickUp);

		myPositionHelp = myPosition;
		if (myPosition==1){
			firstTime = false;

		}

		if (recyclerView!=null) {

			// Once laid out, move the list so the current value sits in the middle.
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// E.g. finalHeight 600 and itemHeight 50 give padding 275 and (600 − 275) / 50
					// = 6 rows, so a value of 70 targets 75.
					int firstQuantityAprox = (int) ((finalHeight - firstItemHeight) / itemHeight);
					myPositionHelp = myPositionHelp + (firstQuantityAprox-1);
					recyclerView.scrollToPosition(myPositionHelp);
					// The list now stands at the offset of the stored value's row, index myPosition - 1.
					allPixels = (int) ((myPosition - 1) * itemHeight);
					firstTime = false;
					setValue("postDelayed");
				}
			}, 300);

		}

		vtoDate = recyclerView.getViewTreeObserver();
		preDrawListener =  new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Runs once per getRecyclerview call.
				recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
				finalHeight = recyclerView.getMeasuredHeight();
				itemHeight = getResources().getDimension(R.dimen.measure_item_height);
				// Space above and below one centred row; it becomes the adapter's leading space.
				padding = ((finalHeight) - itemHeight) / 2;
				firstItemHeight = padding;
				// The fresh layout manager starts at the top, so the offset restarts at 0.
				allPixels = 0;
				LinearLayoutManager llm = new LinearLayoutManager(getContext());
				llm.setOrientation(LinearLayoutManager.VERTICAL);
				recyclerView.setLayoutManager(llm);
				recyclerView.addOnScrollListener(onScrollListener);
				labelerMeasurements = new ArrayList<MeasureLabel>();
				// Kilograms use a 232-row list (0 to 231), pounds a longer list covering the same
				// weights; both use adapter type 0.
				genLabelerForMeters();
				measureAdapter = new MeasurementScaleAdapter(labelerMeasurements, (int)firstItemHeight,0);
				recyclerView.setAdapter(measureAdapter);
				measureAdapter.setSelecteditem(myPositionHelp,"addOnPreDrawListener");
				return true;
			}
		};
		onScrollListener = new RecyclerView.OnScrollListener() {
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				synchronized (this) {
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						calculatePositionAndScroll(recyclerView);
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The absolute offset is kept by summing the deltas onScrolled gives.
				allPixels = allPixels + dy;

				if(typeOfMeasurement ==0 ) {
					// Truncates, e.g. 3450 / 50 = 69 gives 70 Kg.
					textViewWeightPickUpValue.setText(((int) ((float) allPixels / itemHeight) + 1) + " Kg");
				}else{
					textViewWeightPickUpValue.setText(((int) ((float) allPixels / itemHeight) + 1) + " Pounds");
				}


			}
		};
		vtoDate.addOnPreDrawListener(preDrawListener);
	}
	private void genLabelerForMeters(){
		MeasureLabel measureLabelAux;

		// Reads the field rather than getRecyclerview's parameter; every caller sets the field
		// first, so they agree. Pounds get round(2.20463 × 231) + 1 = 510 labels, 0 to 509.
		int count = (typeOfMeasurement == 1) ? Math.round(2.20463f * 231) + 1 : 232;
		for (int i=0;i<count;i++){
			measureLabelAux = new MeasureLabel();
			measureLabelAux.setNumber(Integer.toString(i));
			labelerMeasurements.add(measureLabelAux);
			if (i==0 || i==count-1) {
				measureLabelAux.setType(1);
			}else{
				measureLabelAux.setType(2);
			}
		}
	}
	private void calculatePositionAndScroll(RecyclerView recyclerView) {
		// Nearest row, round(allPixels / itemHeight), e.g. 3470 / 50 = 69.4 gives 69, which is
		// value 70.
		int position = Math.round((allPixels + padding - firstItemHeight)/ itemHeight);


		// On the first stop, snap to the stored value instead of the scrolled one.
		if (firstTime){
			firstTime=false;
			if ((position+1) != myPosition ) {
				position = myPosition -1;
			}

		}
		// Steps back one row within the adapter's last two rows and maps −1 to row 0.
		if (position != -1) {
			if (position>= (recyclerView.getAdapter().getItemCount() -2)){
				position =  (position - 1);
			}

		} else {
			position = 0;
		}

		if(typeOfMeasurement ==0 ) {
			textViewWeightPickUpValue.setText((position+1) + " Kg");
			myPosition = position+1;
		}else{
			textViewWeightPickUpValue.setText((position+1) + " Pounds");
			myPosition = position+1;
		}
		// The correcting scroll ends in another idle state, where a 0 px correction ends the
		// cycle.
		scrollListToPosition(recyclerView, position);
	}

	private void scrollListToPosition(RecyclerView recyclerView, int position) {

		// E.g. 69 × 50 − 3470 = −20, a 20 px scroll up.
		float number =((float)position * itemHeight + firstItemHeight - padding - (float)allPixels);


		if (number!=0) {
			recyclerView.smoothScrollBy(0, (int) number);
		}
		// Reads allPixels before the smooth scroll has moved the list.
		setValue("scrollListToPosition");

	}



	private void setValue(String callingMethod){
		// Passes the adapter the nearest row's value counted from 1, matching the label.
		int positionSelected = Math.round((allPixels + padding - firstItemHeight)/ itemHeight);
		positionSelected++;

		measureAdapter.setSelecteditem(positionSelected,callingMethod);

	}


	private void saveProfile()
	{

		if (typeOfMeasurement == 0){
			profile.setWeightKg(myPosition);
		}else if (typeOfMeasurement == 1){
			// Pounds back to whole kilograms, e.g. 154 × 0.453592 = 69.85 rounds to 70.
			profile.setWeightKg(Math.round(0.453592f * (float)myPosition));
		}
		// Writes the profile into the config and the config into the database.
		config.setUser(profile);
		db.setUserConfig(config);
	}


}
