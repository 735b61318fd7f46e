/*
 * Turns NotificationItem entries into list rows in the same way as the device settings list, but
 * with a plain header divider and icons given directly as drawable resource ids. Non-header rows
 * show either a Switch saved to the default SharedPreferences under the item's name, or a Button
 * that opens the item's package in the store. A host can register a PermissionListener through
 * setCallback.
 */
package com.valvator.applications.chronometer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;

public class Hand extends ArrayAdapter<NotificationItem> {
    LayoutInflater inflater;
    /**
     * Set only through setCallback and null until then.
     */
    private PermissionListener callback;

    public Hand(Context context, ArrayList<NotificationItem> items ) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Declares two hooks, and each one is handed the Switch it concerns.
     */
    public interface PermissionListener {
        public void showCallPermission(Switch myswitch);
        public void showSMSPermisson(Switch myswitch);
    }
    /**
     * Inflates a fresh view on every call without reusing convertView; a header row gets the item
     * name in a divider and is made non-clickable.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final NotificationItem cell = getItem(position);

        View v = null;
        if (cell.isSectionHeader()){
            // is the row a section header?
            v = inflater.inflate(R.layout.list_divider, null);
            v.setClickable(false);
            ((TextView)v.findViewById(R.id.separator)).setText(cell.getName());
        } else {
            // switch cell
            v = inflater.inflate(R.layout.list_buttom, null);
            ImageView logo = (ImageView) v.findViewById(R.id.logo);
            TextView nameTV = (TextView) v.findViewById(R.id.name);
            Switch mSwitch = (Switch) v.findViewById(R.id.Switch);
            Button mButton = (Button)v.findViewById(R.id.button);

            // Unlike the device settings adapter, the image value is used directly as a drawable
            // resource id.
            logo.setImageResource(cell.getImage_name());
            nameTV.setText(cell.getName());

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The preference key is the item name with a default of false, so two items with the
            // same name share one stored state.
            Boolean preference = sp.getBoolean(cell.getName(),false);
            Log.i("TTESTT00",cell.getName() );
            Log.i("TTESTT0",String.valueOf(preference) );
            // Set before the listener is attached, so loading the saved value causes no write.
            mSwitch.setChecked(preference);

            final String str = cell.getButton();
            final String packageName = cell.getPackageName();
            if (str == "FALSE")
            {
                mButton.setVisibility(View.GONE);
                mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Both branches store the new checked value with a synchronous commit
                        // whose success flag is only logged.
                        if (isChecked) {
                            Boolean test = sp.edit().putBoolean(cell.getName(), isChecked).commit();
                            Log.i("xx",String.valueOf(test));
                        } else {
                            Boolean test =  sp.edit().putBoolean(cell.getName(), isChecked).commit();
                            Log.i("xx",String.valueOf(test));
                        }
                    }
                });
            } else {
                mSwitch.setVisibility(View.GONE);
                mButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens the store app with a market: URI and falls back to the web
                            // store page when no activity can handle that URI.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                });
            }
            // Runs last, so an invisible item hides whichever control the branch above left
            // showing.
            if(!cell.getVisible()) {
                mSwitch.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
            }
        }

        return v;
    }
    public void setCallback(PermissionListener callback) {
        this.callback = callback;
    }
}
