/*
 * Lets the user pick a height on a vertical RecyclerView scale, in centimetres or in total inches,
 * and stores it in the user profile in metres. onResume loads the profile, and updateAll turns the
 * stored height into a 1-based scale value held in myPosition. getRecyclerview then adds a
 * one-shot pre-draw listener that measures the list and builds the adapter, and a delayed runnable
 * that scrolls to that value. A scroll listener keeps allPixels, the list's running pixel offset,
 * and snaps to the nearest row each time scrolling stops, updating myPosition and the label. Unit
 * switches and onPause detach these listeners, and onPause and onWizardNext write the value back
 * through saveProfile.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.valvator.applications.chronometer.newMenu.Summary;
import com.urbanairship.UAirship;

import java.util.ArrayList;

public class HeightPickerFragment extends Summary implements View.OnClickListener {

    UserSettings config;
    UserProfile profile;
    Database db;
    /**
     * Row geometry measured in the pre-draw listener. firstItemHeight and padding are both set to
     * half of the list height left over after one row, so they cancel out in the offset maths.
     */
    public float itemHeight,firstItemHeight,padding;
    /**
     * allPixels is the vertical scroll offset summed from onScrolled deltas and is reset to 0
     * whenever a new layout manager is installed. finalHeight is the measured list height.
     */
    public int allPixels,finalHeight;

    private RadioGroup selectType;

    private View root;

    private TextView title,textViewWeightPickUpValue;
    /**
     * myPosition is the selected value, counted from 1: centimetres in metric mode, total inches
     * in imperial mode. myPositionHelp is the scroll target derived from it. typeOfMeasurement is
     * 0 for metric and 1 for imperial.
     */
    private int myPosition = 170,myPositionHelp,typeOfMeasurement;
    /**
     * While true, the next scroll stop snaps to myPosition rather than to the row where the list
     * stopped.
     */
    private boolean firstTime= true;

    private RadioButton leftRadioButton,rightRadioButton;


    ViewTreeObserver vtoDate;
    RecyclerView recyclerView;
    ViewTreeObserver.OnPreDrawListener preDrawListener;
    RecyclerView.OnScrollListener onScrollListener;
    private MeasurementScaleAdapter measureAdapter;
    private ArrayList<MeasureLabel> labelerMeasurements;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        root = inflater.inflate(R.layout.fragment_measure_picker, container, false);
        title = (TextView)root.findViewById(R.id.title);
        title.setText(getString(R.string.title_your_height));

        textViewWeightPickUpValue = (TextView)root.findViewById(R.id.textViewWeightPickUpValue);

        leftRadioButton = (RadioButton)root.findViewById(R.id.leftRadioButton);
        leftRadioButton.setText(getString(R.string.radio_height_metric));

        rightRadioButton = (RadioButton)root.findViewById(R.id.rightRadioButton);
        rightRadioButton.setText(getString(R.string.radio_height_imperial));
        // The initial check is set before the change listener is attached, so it does not trigger
        // a rebuild; profile is only loaded in onResume.
        if (AppPreferences.isMetricHeight()){
            leftRadioButton.setChecked(true);
            rightRadioButton.setChecked(false);
        }else{
            leftRadioButton.setChecked(false);
            rightRadioButton.setChecked(true);

        }

        selectType = (RadioGroup)root.findViewById(R.id.selectType);
        selectType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId== R.id.leftRadioButton){
                    AppPreferences.setMetricHeight(true);
                    // Truncates, e.g. 1.756 m gives 175 cm.
                    myPosition = (int)(profile.heightMeters()*100);
                    firstTime = true;
                    typeOfMeasurement = 0;
                    // Each unit switch detaches the old pre-draw and scroll listeners and installs
                    // a fresh layout manager, which starts at the top, before getRecyclerview
                    // rebuilds the scale; otherwise the old scroll listener would keep adding to
                    // allPixels too.
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                    LinearLayoutManager llm = new LinearLayoutManager(UAirship.getApplicationContext());
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(llm);
                    recyclerView.removeOnScrollListener(onScrollListener);
                    getRecyclerview(typeOfMeasurement);
                }else if (checkedId== R.id.rightRadioButton) {

                    AppPreferences.setMetricHeight(false);
                    // Converts through whole centimetres to total inches, e.g. 1.80 m gives 180
                    // cm, and 180 × 0.393701 = 70.87 rounds to 71. The feet lines keep 71, which
                    // is later shown as 5 ft, 11 in.
                    int inch = (int) (profile.heightMeters() * 100);


                    inch = Math.round((float) inch * 0.393701f);
                    int feets = (inch / 12 ) * 12 ;
                    inch = feets + (inch - feets );
                    myPosition = inch;
                    firstTime = true;
                    typeOfMeasurement = 1;
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                    LinearLayoutManager llm = new LinearLayoutManager(UAirship.getApplicationContext());
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(llm);
                    recyclerView.removeOnScrollListener(onScrollListener);
                    getRecyclerview(typeOfMeasurement);

                }
            }
        });



        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

            if (!isWizardChild())
                setTitle(getString(R.string.title_profile_height));

            // Reloads the profile on every resume, so updateAll, saveProfile and the radio
            // listener all work on freshly stored data.
            db = Database.database();
            config = db.userConfig();
            profile = config.user();
            updateAll();


    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset so the first scroll stop snaps to the stored value until the list is positioned again.
        firstTime=true;
        // Re-reads the unit from the radio group so saveProfile converts myPosition using the unit
        // actually shown.
        if (selectType.getCheckedRadioButtonId() == R.id.leftRadioButton){
            typeOfMeasurement = 0;
        }
        else if (selectType.getCheckedRadioButtonId() == R.id.rightRadioButton) {
            typeOfMeasurement = 1;
        }

        // Detaching here lets getRecyclerview, run again from onResume through updateAll, register
        // fresh listeners without the old scroll listener still summing into allPixels.
        recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        LinearLayoutManager llm = new LinearLayoutManager(UAirship.getApplicationContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.removeOnScrollListener(onScrollListener);

        saveProfile();
    }
    @Override
    public void onWizardNext() {
        // Saving first stores the height before the weight screen's onResume reads the profile
        // from the database.
        saveProfile();
        showScreen(new WeightPickerFragment());
    }

    public void updateAll(){
        updateBottom();
        Log.d("SetHeight", "updateAll, height: "+profile.heightMeters());
        if (selectType.getCheckedRadioButtonId() == R.id.leftRadioButton){
            // Rounds here, e.g. 1.756 m gives 176 cm, while the radio listener truncates.
            myPosition = (int)Math.round(profile.heightMeters()*100);
            typeOfMeasurement = 0;
            getRecyclerview(typeOfMeasurement);
        }
        else if (selectType.getCheckedRadioButtonId() == R.id.rightRadioButton) {
            int inch = (int) (profile.heightMeters() * 100);
            inch = (Math.round( (float) inch * 0.393701f));
            int feets = (inch / 12 )* 12 ;
            inch = feets + (inch - feets);
            myPosition = inch;
            typeOfMeasurement = 1;
            getRecyclerview(typeOfMeasurement);

        }

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
    /**
     * Rebuilds the scale for the given unit around the current myPosition in two stages. The
     * pre-draw listener measures the list and installs the adapter and scroll listener. The
     * delayed runnable then scrolls to the value, relying on the geometry having been set within
     * the 300 ms.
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
                    // Counts the rows that fit below the leading space and targets that many rows
                    // minus one past the stored value. E.g. finalHeight 600 and itemHeight 50 give
                    // padding 275, (600 − 275) / 50 = 6, so a value of 170 targets 175.
                    int firstQuantityAprox = (int) ((finalHeight - firstItemHeight) / itemHeight);
                    myPositionHelp = myPositionHelp + (firstQuantityAprox-1);
                    recyclerView.scrollToPosition(myPositionHelp);
                    // The list now stands at the offset of the stored value's row, index myPosition - 1.
                    allPixels = (int) ((myPosition - 1) * itemHeight);
                    // From here on, stops snap to wherever the user leaves the list.
                    firstTime = false;
                    setValue("postDelayed");
                }
            }, 300);

        }




        vtoDate = recyclerView.getViewTreeObserver();
        preDrawListener =  new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removes itself first, so measuring and adapter setup run once per
                // getRecyclerview call rather than on every frame.
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight = recyclerView.getMeasuredHeight();
                itemHeight = getResources().getDimension(R.dimen.measure_item_height);
                // Space above and below one row centred in the list, e.g. (600 − 50) / 2 = 275 px.
                // It is passed to the adapter as firstItemHeight.
                padding = ((finalHeight) - itemHeight) / 2;
                firstItemHeight = padding;
                // The new layout manager starts at the top, so the tracked offset restarts at 0.
                allPixels = 0;
                LinearLayoutManager llm = new LinearLayoutManager(UAirship.getApplicationContext());
                llm.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(llm);
                recyclerView.addOnScrollListener(onScrollListener);
                labelerMeasurements = new ArrayList<MeasureLabel>();
                if (typeOfMeasurement == 0) {
                    genLabelerForMeters();
                }else{
                    genLabelerForFeets();
                }
                measureAdapter = new MeasurementScaleAdapter(labelerMeasurements, (int)firstItemHeight,typeOfMeasurement);
                recyclerView.setAdapter(measureAdapter);
                // At this point myPositionHelp still equals myPosition; the runnable that moves it
                // past the stored value runs later.
                measureAdapter.setSelecteditem(myPositionHelp,"addOnPreDrawListener");



                return true;
            }
        };
        onScrollListener = new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                synchronized (this) {
                    // Only a list that has come to rest is snapped; drags and flings update just
                    // the label, through onScrolled.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        calculatePositionAndScroll(recyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // onScrolled only gives deltas, so the absolute offset is kept by summing dy.
                allPixels = allPixels + dy;

                if(typeOfMeasurement ==0 ) {
                    // Truncates to the row index plus one, e.g. 8470 / 50 = 169.4 gives 170 cm.
                    // The snap on stop rounds instead.
                    textViewWeightPickUpValue.setText(((int) ((float) allPixels / itemHeight) + 1) + " cm");
                }else{
                    // Imperial values are total inches, e.g. 71 shows as 5 ft, 11 in.
                    int numberToPrint = ((int) ((float) allPixels / itemHeight) + 1);

                    int feet = (numberToPrint/12) ;
                    numberToPrint = numberToPrint%12;
                    textViewWeightPickUpValue.setText(feet + " ft, "+numberToPrint + " in");
                }


            }
        };
        vtoDate.addOnPreDrawListener(preDrawListener);
    }
    private void genLabelerForMeters(){
        MeasureLabel measureLabelAux;

        // 232 labels numbered 0 to 231. The two end labels get type 1 and all others type 2.
        for (int i=0;i<232;i++){
            measureLabelAux = new MeasureLabel();
            measureLabelAux.setNumber(Integer.toString(i));
            labelerMeasurements.add(measureLabelAux);
            if (i==0 || i==231) {
                measureLabelAux.setType(1);
            }else{
                measureLabelAux.setType(2);
            }
        }
    }

    private void genLabelerForFeets(){
        MeasureLabel measureLabelAux;

        // 100 inch labels, 0 to 99, with the ends marked type 1 as in the metric list.
        for (int i=0;i<100;i++){
            measureLabelAux = new MeasureLabel();
            measureLabelAux.setNumber(Integer.toString(i));
            labelerMeasurements.add(measureLabelAux);
            if (i==0 || i==99) {
                measureLabelAux.setType(1);
            }else{
                measureLabelAux.setType(2);
            }
        }
    }

    private void calculatePositionAndScroll(RecyclerView recyclerView) {
        // Nearest row index for the current offset. Because padding equals firstItemHeight, this
        // is round(allPixels / itemHeight), e.g. 8470 / 50 = 169.4 gives 169, which is value 170.
        int position = Math.round((allPixels + padding - firstItemHeight)/ itemHeight);


        // On the first stop, snap to the stored value instead of the scrolled one.
        if (firstTime){
            firstTime=false;
            if ((position+1) != myPosition ) {
                position = myPosition -1;
            }

        }
        // Steps back one row if the result falls in the adapter's last two rows, and maps −1 to
        // row 0. The value shown and stored is always position + 1.
        if (position != -1) {
            if (position>= (recyclerView.getAdapter().getItemCount() -2)){
                position =  (position - 1);
            }

        } else {
            position = 0;
        }


        if(typeOfMeasurement ==0 ) {
            textViewWeightPickUpValue.setText((position+1) + " cm");
            myPosition = position+1;
        }else{
            int numberToPrint =position+1;

            int feet = (numberToPrint/12) ;
            numberToPrint = numberToPrint%12;
            textViewWeightPickUpValue.setText(feet + " ft, "+numberToPrint + " in");
            myPosition = position+1;
        }
        // The correcting smooth scroll ends in another idle state. That second pass finds the list
        // aligned and computes a 0 px scroll, which ends the cycle.
        scrollListToPosition(recyclerView, position);
    }

    private void scrollListToPosition(RecyclerView recyclerView, int position) {

        // Pixels still needed to bring the offset to exactly position × itemHeight, e.g. 169 × 50
        // − 8470 = −20, a 20 px scroll up. onScrolled then adds −20 to allPixels.
        float number =((float)position * itemHeight + firstItemHeight - padding - (float)allPixels);


        if (number!=0) {
            recyclerView.smoothScrollBy(0, (int) number);
        }
        // Runs as soon as the smooth scroll starts, so it reads allPixels before the correction.
        // This gives position + 1 unless the first-stop or end-of-list rules changed the target.
        setValue("scrollListToPosition");

    }



    private void setValue(String callingMethod){
        // Passes the adapter the nearest row's value counted from 1, the same way the label counts
        // it.
        int positionSelected = Math.round((allPixels + padding - firstItemHeight)/ itemHeight);
        positionSelected++;

        measureAdapter.setSelecteditem(positionSelected,callingMethod);

    }


    private void saveProfile(){
        Log.d("SetHeight", "saveProfile, myPosition: "+myPosition);
        if (typeOfMeasurement == 0) {

            // E.g. 170 cm saves 1.70 m.
            profile.setHeightMeters((double)myPosition /(double) 100);
        }else if (typeOfMeasurement == 1) {
            // Inches to whole centimetres, then metres, e.g. 71 × 2.54 = 180.34 rounds to 180,
            // which saves 1.80 m.
            profile.setHeightMeters((double)Math.round(2.54f * (float)myPosition) /(double) 100);
        }
        // Writes the profile back into the config, then the config into the database.
        config.setUser(profile);
        db.setUserConfig(config);
    }


}
