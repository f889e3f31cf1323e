/*
 * Onboarding activity built on AppIntro. onCreate adds five slides in a fixed order that
 * IntroEmailForm relies on, since it fetches the profile slide as index 3 and moves the pager
 * there. setPagingEnabled lets that step lock swiping, and Done finishes the activity.
 */
package com.renbevia.stampit;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

/**
 * Onboarding: two info pages, the email check (page 2), the profile form (page 3) and a closing
 * page (page 4).
 */
public class Intro extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(IntroSlides.newInstance(R.layout.intro_welcome));
        addSlide(IntroSlides.newInstance(R.layout.intro_stamp));
        addSlide(new IntroEmailForm());
        addSlide(new IntroFormSlide());
        addSlide(IntroSlides.newInstance(R.layout.intro_done));

        // Skipping would leave the profile unregistered
        showSkipButton(false);
    }

    // Switches swiping between the pages on or off
    public void setPagingEnabled(boolean enabled) {
        getPager().setPagingEnabled(enabled);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Runs after AppIntro's own done handling so the activity closes; the onboarding test
        // checks isFinishing after pressing Done.
        finish();
    }
}
