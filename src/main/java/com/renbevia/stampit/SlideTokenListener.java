package com.renbevia.stampit;

import android.view.View;
import android.widget.Toast;

class SlideTokenListener implements View.OnClickListener {
    final IntroFormSlide slide;


    SlideTokenListener(IntroFormSlide slide) {
        this.slide = slide;
    }


    @Override
    public void onClick(final View view) {
        // The user lookup starts only when the slide's input validates; the else branch toasts
        // that the token is empty.
        if (this.slide.validateInput()) {
            if (this.slide.accessToken != "") {
                this.slide.new UserTask().execute(new String[]{"https://api.example/api/user/"});
            } else {
                Toast.makeText(this.slide.getContext(), "Token is empty", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
