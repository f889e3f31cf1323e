/*
 * A dialog fragment whose title, text and button layout are stored through setters and read only
 * when its view is built, so they must be set before show. It shows spanned text in preference to
 * plain text. It shows either the dismiss button alone or share and copy as well. On dismiss it
 * clears the title and both texts, so the next showing starts empty.
 */
package com.renbevia.stampit.common;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.stampit.R;

public class CustomDialog extends DialogFragment {

    TextView contentView;

    Button shareButton, copyButton, dismissButton;

    /**
     * Read by the copy handler, so it must be set before copy is clicked.
     */
    ClipboardManager clipboard;

    /**
     * False by default, which adds share and copy; callers set it per showing.
     */
    boolean singleButton = false;

    String title;

    String content;

    Spanned spannedContent;

    View.OnClickListener dismissListener = new DismissListener(this);

    View.OnClickListener copyListener = new CopyListener(this);

    View.OnClickListener shareListener = new ShareListener(this);


    public void setTitle(final String title) {
        this.title = title;
    }


    public void setSpannedContent(final Spanned content) {
        this.spannedContent = content;
    }


    public void setContent(final String content) {
        this.content = content;
    }


    // Mode 1 shows share and copy buttons, any other mode only the dismiss button
    private void updateButtons(final int mode) {
        final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)dismissButton.getLayoutParams();
        switch (mode) {
            case 1: {
                this.shareButton.setVisibility(View.VISIBLE);
                this.copyButton.setVisibility(View.VISIBLE);

                // When all three buttons are visible, the dismiss button is aligned to the
                // parent's left edge; otherwise it is aligned to the right edge.
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                dismissButton.setLayoutParams(param);
                break;
            }
            default: {
                this.shareButton.setVisibility(View.GONE);
                this.copyButton.setVisibility(View.GONE);

                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                dismissButton.setLayoutParams(param);
                break;
            }
        }
    }


    /**
     * The argument is cast, so anything other than a ClipboardManager throws ClassCastException
     * here.
     */
    public void setClipboard(final Object clipboard) {
        this.clipboard = (ClipboardManager) clipboard;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_stamped, container, false);
        Button btn = rootView.findViewById(R.id.btn_dismiss);

        shareButton = rootView.findViewById(R.id.btn_share);
        copyButton = rootView.findViewById(R.id.btn_copy);
        dismissButton = rootView.findViewById(R.id.btn_dismiss);

        if (this.singleButton) {
            updateButtons(0);
        } else {
            updateButtons(1);
        }

        contentView = rootView.findViewById(R.id.dialog_content);
        getDialog().setTitle(this.title);
        if (this.spannedContent != null) {
            contentView.setText(this.spannedContent);
        } else {
            contentView.setText(this.content);
        }

        shareButton.setOnClickListener(this.shareListener);
        copyButton.setOnClickListener(this.copyListener);
        btn.setOnClickListener(this.dismissListener);
        return rootView;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing here keeps a reused instance from showing stale text; singleButton keeps its
        // last value.
        super.onDismiss(dialog);
        this.title = null;
        content    = null;
        this.spannedContent = null;
    }


    public void setSingleButton(boolean status) {
        this.singleButton = status;
    }

}
