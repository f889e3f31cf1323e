/*
 * Click listener for a CustomDialog's share button. It builds a text/plain ACTION_SEND intent
 * carrying the dialog's content, starts it through a system chooser from the dialog's activity,
 * and then dismisses the dialog.
 */
package com.renbevia.stampit.common;

import android.content.Intent;
import android.view.View;

class ShareListener implements View.OnClickListener {

    final CustomDialog dialog;


    ShareListener(final CustomDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onClick(final View v) {
        // Shares the plain content field, like CopyListener, then closes the dialog.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, dialog.content);
        dialog.getActivity().startActivity(Intent.createChooser(intent, "Share"));
        dialog.dismiss();
    }
}
