/*
 * Shows the current snooze length on a button and lets the user pick a new one from fixed minute
 * steps in a dialog. onCreateView also shows or hides a warning according to the hardware version
 * of the master device. onResume and a confirmed choice both call updateAll to refresh the label
 * from the stored AlarmSet. A confirmed choice is also written back into the user settings,
 * followed by a delayed server upload.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.band.AlarmSet;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.UserSettings;

public class SnoozeFragment
    extends     BaseScreen
    implements  View.OnClickListener
{
    private Button     buttonSnooze;


    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState )
    {
        View root = inflater.inflate( R.layout.fragment_alarm_snooze, container, false );

        buttonSnooze = (Button)root.findViewById( R.id.buttonSnooze );
        buttonSnooze.setOnClickListener( this );

        TextView alarmwarning;
        alarmwarning = (TextView)root.findViewById( R.id.alarm_sock_ultra_warning );

        Device[] deviceList = Database.database().deviceListSortedBy( com.telnonex.band.DataFormat.SortOrder.PRIORITY, true );

        for( Device d : deviceList ){

            Boolean isMaster = deviceList[0].serialNumber().equals(d.serialNumber());
            Log.e("do", "test_device: "  + d.serialNumber() + " priority: " + isMaster  + " HW: " + d.hardwareVersion());


            // Only the master device, the first in priority order, changes the warning: it is
            // hidden for version 31, shown for 18, 30 or 33, and otherwise left as the layout sets
            // it.
            if((d.hardwareVersion() == 31) && isMaster){
                alarmwarning.setVisibility(View.GONE);
            }


            if (( (d.hardwareVersion() == 18) && isMaster ) ||  ( (d.hardwareVersion() == 30) && isMaster ) ||
                    ( (d.hardwareVersion() == 33) && isMaster )) {
                alarmwarning.setVisibility(View.VISIBLE);
            }

        }

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateAll();
    }

    private void updateAll()
    {
        AlarmSet    ks = Database.database().userConfig().alarms();
        int         duration;



        duration = ks.getSnoozeDurationMins();
        buttonSnooze.setText( getResources().getQuantityString( R.plurals.x_minutes_plural, duration, duration ) );
    }


    @Override
    public void onClick( View v )
    {
        if (v.getId() == R.id.buttonSnooze)
        {
            AlarmSet    ks       = Database.database().userConfig().alarms();
            int         duration = ks.getSnoozeDurationMins();
            // Selectable lengths in minutes; the picker's index maps straight into this array.
            int[]       values   = { 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60 };
            String[]    options  = new String[ values.length ];
            int         bestIndex = 0;
            int         bestDiff  = Integer.MAX_VALUE;

            for (int i=0; i<values.length; i++)
            {
                options[ i ] = getResources().getQuantityString( R.plurals.x_minutes, values[ i ], values[ i ] );

                // Preselects the nearest step, and because of the strict < a tie keeps the earlier
                // one: 3 min picks 1 rather than 5, and 12 picks 10.
                int diff = Math.abs( values[ i ] - duration );
                if (diff < bestDiff)
                {
                    bestDiff  = diff;
                    bestIndex = i;
                }
            }

            final NumberPicker picker = newNumberPicker( options, bestIndex );
            newDialogBuilder().setTitle( R.string.alarm_choose_snooze_length )
                              .setView( picker )
                              .setNegativeButton( R.string.negative_caption, null )
                              .setPositiveButton(
                                    R.string.positive_caption,
                                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    // Checks that the picker index falls inside values before it is used as an
                    // index.
                    if (picker.getValue() >= 0 && picker.getValue() < values.length)
                    {
                        UserSettings    us = Database.database().userConfig();
                        AlarmSet        ks = us.alarms();

                        ks.setSnoozeDurationMins( values[ picker.getValue() ] );

                        // The changed AlarmSet is written back into the settings and the settings
                        // into the database, so the new length is stored before the upload is
                        // queued.
                        us.setAlarms( ks );
                        Database.database().setUserConfig( us );

                        // Queues a delayed upload to the server, then refreshes the button label.
                        ServerSyncManager.getInstance().triggerUploadDelayed();
                        updateAll();
                    }
                }

            } ).show();
        }

    }
}
