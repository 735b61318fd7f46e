package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows the screen_easel layout and gives twelve buttons one shared listener.
 */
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
        setContentView(R.layout.screen_easel);
        Button button;
        
        // These raw ids must match views in the screen_easel layout. If one is absent,
        // findViewById returns null and setOnClickListener throws NullPointerException. A view
        // that isn't a Button fails the cast.
        button = (Button) findViewById(2131296412);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296416);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296417);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296418);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296419);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296420);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296421);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296422);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296423);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296413);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296414);
        button.setOnClickListener(clickListener);
        
        button = (Button) findViewById(2131296415);
        button.setOnClickListener(clickListener);
    }
}
