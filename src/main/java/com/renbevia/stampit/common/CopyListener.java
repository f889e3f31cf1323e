/*
 * Copy button handler for CustomDialog: it puts the dialog's plain content string on its clipboard
 * under the label "result", shows a toast and closes the dialog. Spanned content is not copied.
 */
package com.renbevia.stampit.common;

import android.content.ClipData;
import android.view.View;
import android.widget.Toast;

class CopyListener implements View.OnClickListener {

    final CustomDialog dialog;


    CopyListener(final CustomDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onClick(final View v) {
        ClipData clip = ClipData.newPlainText("result", dialog.content);
        this.dialog.clipboard.setPrimaryClip(clip);
        Toast.makeText(dialog.getActivity(), "Copied", Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }
}
