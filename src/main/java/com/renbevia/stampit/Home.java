/*
 * Launcher activity: after setting its layout it posts a CheckLoginRunnable on the UI thread. The
 * two click handlers take a View, as layout onClick handlers must, and each starts Stamp or Verify
 * with a plain explicit intent.
 */
package com.renbevia.stampit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Launcher screen. Opens Intro when no profile is registered, and leads to Stamp and Verify.
 */
public class Home extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        runOnUiThread(new CheckLoginRunnable(this));
    }

    public void OpenStamp(View view){
        startActivity(new Intent(this, Stamp.class));
    }

    public void OpenVerify(View view){
        startActivity(new Intent(this, Verify.class));
    }
}
