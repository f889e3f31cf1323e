/*
 * Sends the user to the intro screen when the device is not set up. It reads the stored user id
 * and email from default preferences and checks for the key pair, and if either is missing it
 * starts Intro from the given Home activity.
 */
package com.renbevia.stampit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renbevia.stampit.common.SignatureManager;

class CheckLoginRunnable implements Runnable {

    final Home home;


    CheckLoginRunnable(final Home home) {
        this.home = home;
    }


    @Override
    public void run() {
        boolean isEnrolled;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.home.getBaseContext());

        String userid = prefs.getString("_id", null);
        String useremail = prefs.getString("email", null);

        // An empty stored string still counts as enrolled; only a missing entry, read as the null
        // default, fails.
        isEnrolled = (userid != null && useremail != null);

        // Without a stored key pair or a registered user the intro is shown again
        if (!SignatureManager.hasKeyPair() || !isEnrolled) {
            Intent intent = new Intent(home, Intro.class);
            home.startActivity(intent);
        }


    }
}
