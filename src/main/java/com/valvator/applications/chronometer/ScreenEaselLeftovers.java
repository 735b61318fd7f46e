/*
 * Shows the screen_easel layout and gives each of its twelve buttons the same click listener. When
 * the activity is created, it inflates the layout first and then looks up the buttons one id at a
 * time. The listener object is shared across the buttons, and nothing is stored per button.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ScreenEaselLeftovers extends Activity {
    // The buttons do nothing when clicked.
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            v.getId();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls, or every lookup returns null.
        setContentView(R.layout.screen_easel);
        // One variable is reused for every lookup, since the activity keeps no reference to the
        // buttons after wiring them.
        Button button;
        
        // If the layout has no view with this id, the lookup returns null and the next line throws
        // a NullPointerException.
        button = (Button) findViewById(R.id.easel_button_1);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_2);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_3);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_4);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_5);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_6);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_7);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_8);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_9);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_10);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_11);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(R.id.easel_button_12);
        button.setOnClickListener(clickListener);
    }
}
