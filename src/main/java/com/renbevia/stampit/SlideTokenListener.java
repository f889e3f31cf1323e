/*
 * Click handler for an intro slide: after the slide's own input check, it runs the slide's
 * RegisterTask on the server's user endpoint, or shows a toast when the token is empty.
 */
package com.renbevia.stampit;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

class SlideTokenListener implements View.OnClickListener {
    final IntroFormSlide slide;


    SlideTokenListener(IntroFormSlide slide) {
        this.slide = slide;
    }


    @Override
    public void onClick(final View view) {
        if (this.slide.validateInput()) {
            // With the literal compared first, a null token does not throw and is not treated as
            // empty.
            if (!"".equals(this.slide.accessToken)) {
                String server = PreferenceManager.getDefaultSharedPreferences(this.slide.getContext()).getString("server", "https://api.example");
                this.slide.new RegisterTask().execute(server + "/api/user/");
            } else {
                Toast.makeText(this.slide.getContext(), "Token is empty", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
