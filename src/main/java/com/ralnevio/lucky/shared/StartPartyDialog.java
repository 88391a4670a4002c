/*
 * Builds a centered dialog from start_party_now_dialog at five sixths of the display width that
 * tapping outside cannot close. The confirm listener is fixed at construction, and any button
 * click closes the dialog. Callers set the content and button texts by resource id before showing
 * it.
 */
package com.ralnevio.lucky.shared;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnevio.lucky.R;

public class StartPartyDialog extends Dialog implements View.OnClickListener {

    private View.OnClickListener onConfirmListener;

    private TextView mCancelTextView;
    private TextView mComfrimTextView;
    private TextView mContent;

    public StartPartyDialog(Activity context, View.OnClickListener onConfirmListener) {
        super(context, R.style.transparentDialog);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.start_party_now_dialog);
        getWindow().setGravity(Gravity.CENTER);
        this.onConfirmListener = onConfirmListener;

        Window window = this.getWindow();
        WindowManager.LayoutParams wparams = window.getAttributes();
        int width = window.getWindowManager().getDefaultDisplay().getWidth();
        wparams.width = width * 5 / 6;
        wparams.gravity = Gravity.CENTER;
        window.setAttributes(wparams);

        mCancelTextView = (TextView) findViewById(R.id.cancel);
        mComfrimTextView = (TextView) findViewById(R.id.confirm);
        mContent = (TextView) findViewById(R.id.party_dialog_content);

        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Closes before forwarding, so a null listener just dismisses, and cancel never reaches
        // the listener.
        dismiss();
        if (v.getId() == R.id.confirm && onConfirmListener != null) {
            onConfirmListener.onClick(v);
        }
    }

    /**
     * Takes a string resource id only; there is no String overload.
     */
    public void setContent(int text) {
        mContent.setText(text);
    }

    public void setCancelText(int text) {
        // Changes only the text; the cancel button's visibility is left as the layout sets it.
        mCancelTextView.setText(text);
    }

    public void setComfrimText(int text) {
        mComfrimTextView.setText(text);
    }

}
