/*
 * Clears the Verify input when a finger lifts at x ≥ width − total right padding. For example, a
 * width of 600 with 72 right padding clears for x of 528 or more, and other touches return false.
 */
package com.renbevia.stampit;

import android.view.MotionEvent;
import android.view.View;

class VerifyTouchListener implements View.OnTouchListener {

    final Verify verify;


    VerifyTouchListener(Verify verify) {
        this.verify = verify;
    }


    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        boolean handled = false;


        // Clears the input when the touch ends on the right-hand drawable
        if (event.getAction() == MotionEvent.ACTION_UP &&
                event.getX() >= (verify.editText.getWidth() - verify.editText.getTotalPaddingRight())) {
            this.verify.ClearInput(null);
            handled = true;
        }

        return handled;
    }
}
