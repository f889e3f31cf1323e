/*
 * Shows a fixed intro page whose layout is chosen through newInstance. The layout id travels in
 * the arguments bundle, so when the framework recreates the fragment with the empty constructor,
 * onCreate reads the same id back for onCreateView to inflate.
 */
package com.renbevia.stampit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class IntroSlides extends Fragment {

    private int layoutResId;

    /**
     * Returns a new instance of this fragment that shows the given layout.
     */
    public static IntroSlides newInstance(int layoutResId) {
        IntroSlides introSlides = new IntroSlides();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        introSlides.setArguments(args);

        return introSlides;
    }

    public IntroSlides() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId, container, false);
    }
}
