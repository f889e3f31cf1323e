/*
 * Dismiss button handler: it shows a "Dismissed" toast and closes the dialog, which runs
 * CustomDialog's onDismiss and clears its title and text.
 */
package com.renbevia.stampit.common;

import android.view.View;
import android.widget.Toast;

class DismissListener implements View.OnClickListener {

    final CustomDialog dialog;


    DismissListener(final CustomDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onClick(final View v) {
        Toast.makeText(dialog.getActivity(), "Dismissed", Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }
}
