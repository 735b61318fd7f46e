/*
 * Lets the user pick a gender by tapping one of two images and saves the choice into the stored
 * user profile. onCreateView inflates the layout, registers this fragment as the click listener on
 * both images and resolves four on/off backdrop drawables from theme attributes. onStart loads the
 * database, its user settings and the profile. onResume and each successful save redraw the images
 * from the profile's isFemale flag. A click writes the new flag, stores the settings and asks
 * ServerSyncManager for a delayed upload; in a wizard, Next moves on to the height picker.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.telnonex.band.Database;
import com.telnonex.band.DataFormat;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.HeightPickerFragment;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ServerSyncManager;

public class Nap extends Summary implements android.view.View.OnClickListener
{

    public Nap()
    {
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        root = layoutinflater.inflate(R.layout.new_screen_set_gender, viewgroup, false);
        Log.d("Workflow", "ScreenSetGender 1");
        ivMale = (ImageView)root.findViewById(R.id.img_male);
        ivFemale = (ImageView)root.findViewById(R.id.img_female);
        ivMale.setOnClickListener(this);
        ivFemale.setOnClickListener(this);
        String SKIN_NAME = "newFc";
        String ALPINERX = "alpinerX";
        String NEW_FC = "newFc";
        // Pick the gender backdrop drawables for the current skin
        TypedArray typedarray;
        // SKIN_NAME is fixed to "newFc", so the second branch runs and the selected state uses the
        // Dot drawables; the other two branches request the same On set.
        if (SKIN_NAME.equals(ALPINERX))
            typedarray = getLatchedActivity().obtainStyledAttributes(new int[] {
                R.attr.resGenderBackdropFemaleOff, R.attr.resGenderBackdropFemaleOn, R.attr.resGenderBackdropMaleOff, R.attr.resGenderBackdropMaleOn
            });
        else if (SKIN_NAME.equals(NEW_FC))
            typedarray = getLatchedActivity().obtainStyledAttributes(new int[] {
                R.attr.resGenderBackdropFemaleOff, R.attr.resGenderBackdropFemaleDot, R.attr.resGenderBackdropMaleOff, R.attr.resGenderBackdropMaleDot
            });
        else
            typedarray = getLatchedActivity().obtainStyledAttributes(new int[] {
                R.attr.resGenderBackdropFemaleOff, R.attr.resGenderBackdropFemaleOn, R.attr.resGenderBackdropMaleOff, R.attr.resGenderBackdropMaleOn
            });
        // Indices follow the order of the attribute array above, and an attribute the theme does
        // not define yields 0.
        femaleOff = typedarray.getResourceId(0, 0);
        femaleOn = typedarray.getResourceId(1, 0);
        maleOff = typedarray.getResourceId(2, 0);
        maleOn = typedarray.getResourceId(3, 0);
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fetched here rather than in onCreateView so that profile is set before onResume calls
        // updateAll, which reads it.
        db = Database.database();
        config = db.userConfig();
        profile = config.user();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only a standalone screen sets its own title; inside WizardNewActivity the title is left
        // unchanged.
        if (!isWizardChild())
            setTitle(getString(R.string.screen_title_sex));
        updateAll();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onWizardNext()
    {
        showScreen(new HeightPickerFragment());
    }

    @Override
    public void setupWizardBackButton(Button button)
    {
        // GONE, so this step offers no back button.
        button.setVisibility(View.GONE);
    }

    public void updateAll()
    {
        updateBottom();
        ImageView imageview;
        boolean flag;
        // Exactly one image shows its on state: for a female profile the male image gets maleOff
        // and the female image femaleOn, and the reverse otherwise.
        flag = profile.isFemale();
        imageview = ivMale;
        int i;
        if (flag)
            i = maleOff;
        else
            i = maleOn;
        imageview.setBackgroundResource(i);
        imageview = ivFemale;
        if (flag)
            i = femaleOn;
        else
            i = femaleOff;
        imageview.setBackgroundResource(i);
    }

    @Override
    public void onClick(View view)
    {
        int i;
        i = view.getId();
        // Only the two images register this listener; any other id changes nothing but still
        // saves.
        if (i == R.id.img_male)
        {
            ivMale.setBackgroundResource(maleOn);
            ivFemale.setBackgroundResource(femaleOff);
            profile.setIsFemale(false);
        }
        else if (i == R.id.img_female)
        {
            ivMale.setBackgroundResource(maleOff);
            ivFemale.setBackgroundResource(femaleOn);
            profile.setIsFemale(true);
        }
        saveProfile();
    }

    private void saveProfile()
    {
        config.setUser(profile);
        DataFormat.ResultCode resultcode = db.setUserConfig(config);
        // The upload is requested whatever the local result; a failure is only logged, and only
        // success redraws through updateAll, which also refreshes the wizard bottom bar.
        ServerSyncManager.getInstance().triggerUploadDelayed();
        if (resultcode != DataFormat.ResultCode.OK)
            Log.e("ScreenProfile", (new StringBuilder()).append("Failed to saveProfile: ").append(resultcode).toString());
        else
            updateAll();
    }

    /**
     * Set in onStart and shared by updateAll, onClick and saveProfile.
     */
    UserSettings config;
    Database db;
    private int femaleOff;
    private int femaleOn;
    private ImageView ivFemale;
    private ImageView ivMale;
    private int maleOff;
    private int maleOn;
    UserProfile profile;
    private View root;
}
