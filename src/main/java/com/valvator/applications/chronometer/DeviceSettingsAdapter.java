/*
 * Builds the rows of a device settings list from NotificationItem entries, drawing each one either
 * as a section header or as a setting row. Header rows take a background color chosen from the
 * brand of the highest-priority stored device, then the app theme, then the build flavor. Setting
 * rows show an icon and a name, plus either a Switch whose state is read from and written to the
 * default SharedPreferences under the item's name, or a Button that opens the store page of the
 * item's package. The Band given to the constructor is used only to decide whether the firmware
 * row shows its update-version label.
 */
package com.valvator.applications.chronometer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;

import java.util.ArrayList;

public class DeviceSettingsAdapter extends ArrayAdapter<NotificationItem>
{
    LayoutInflater inflater;
    private Boolean checkBoxValue;
    private Context mContect;
    /**
     * Passed to FirmwareUpdate.doesDeviceNeedUpdate when the firmware row is drawn.
     */
    private Band device;

    public DeviceSettingsAdapter(Context context, ArrayList<NotificationItem> items, Band mDevice ) {
        super(context, 0, items);
        device = mDevice;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContect = context;

    }

    /**
     * A new row view is inflated on every call and convertView is not reused, so each switch gets
     * its listener on a view that has no earlier listener.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final NotificationItem cell = getItem(position);

        View v;
        if (cell.isSectionHeader()) {
            // is the row a section header?
            v = inflater.inflate(R.layout.list_divider3, null);
            v.setClickable(false);
            TextView headLine = (TextView) v.findViewById(R.id.separator3);
            // The list is sorted by priority, so index 0 is first in priority order; only entries
            // with that same serial number are checked for brand 2.
            Device[] device_list = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
            if (device_list.length > 0) {
                for (Device dev : device_list) {
                    if (device_list[0].serialNumber().equals(dev.serialNumber())) {
                        Log.e("do","GETBRANDID: "+dev.brandId());
                        if (dev.brandId() == 2) {
                            headLine.setBackgroundColor(Color.parseColor("#000000"));
                        }
                    }
                }
            } else {
                // With no stored devices, the header color follows the theme preference instead:
                // black for Dark and a fixed color otherwise.
                if (AppPreferences.getTheme().equals("Dark")) {
                    headLine.setBackgroundColor(Color.parseColor("#000000"));
                } else {
                    headLine.setBackgroundColor(Color.parseColor("#2b9de0"));
                }
            }
            // The flavor check runs after the device and theme choice, so hybrid and alpinerX
            // overwrite the color set above, while mmt365 and any other flavor keep it.
            switch (BuildConfig.FLAVOR) {
                case "mmt365":
                    break;
                case "hybrid":
                    headLine.setBackgroundColor(Color.parseColor("#002b3e"));
                    break;
                case "alpinerX":
                    headLine.setBackgroundColor(getContext().getResources().getColor(R.color.accent_color));
                default:
                    break;
            }
            headLine.setText(cell.getName());
        } else {
            // switch cell
            v = inflater.inflate(R.layout.list_buttom, null);
            ImageView logo = (ImageView) v.findViewById(R.id.logo);
            TextView nameTV = (TextView) v.findViewById(R.id.name);
            Switch mSwitch = (Switch) v.findViewById(R.id.Switch);
            Button mButton = (Button)v.findViewById(R.id.button);
            TextView version = (TextView)v.findViewById(R.id.updateVersion);

            // The item's image value is resolved as a theme attribute rather than a drawable id,
            // so the icon follows the current theme.
            int[] attr = new int[]{cell.getImage_name()};
            TypedArray typedArray = getContext().obtainStyledAttributes(attr);
            Drawable mImage = typedArray.getDrawable(0);
            logo.setImageDrawable(mImage);
            nameTV.setText(cell.getName());

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The switch state is keyed by the item's display name and defaults to false when that
            // name was never stored, so a different name reads a different key.
            Boolean preference = sp.getBoolean(cell.getName(),false);
            Log.i("TTESTT00",cell.getName() );
            Log.i("TTESTT0",String.valueOf(preference) );
            // The checked state is set before any listener is attached, so restoring the saved
            // value does not write it back.
            mSwitch.setChecked(preference);

            final String str = cell.getButton();
            final String packageName = cell.getPackageName();
            if (str == "FALSE")
            {
                mButton.setVisibility(View.GONE);
                mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.i("TTESTT",cell.getName() );
                        Log.i("TTESTT2",String.valueOf(isChecked) );
                        // commit writes synchronously and returns whether the write succeeded;
                        // that result is only logged.
                        Boolean test =  sp.edit().putBoolean(cell.getName(), isChecked).commit();
                        Log.i("xx",String.valueOf(test));
                    }
                });
            } else {
                mSwitch.setVisibility(View.GONE);
                mButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The market: URI targets an installed store app; if no activity
                            // handles it, the same package id is opened as a Play Store web page.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                });
            }
            // This runs after the branch above, so a hidden item loses both controls whichever one
            // the branch left showing.
            if(!cell.getVisible()) {
                mSwitch.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
            }
            // The firmware row is found by its localized title string, so it must carry exactly
            // that resource text.
            if (cell.getName().equals(mContect.getResources().getString(R.string.text_firmware_title))) {
                if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                    version.setVisibility(View.VISIBLE);
                }
            }
        }
        return v;
    }
}
