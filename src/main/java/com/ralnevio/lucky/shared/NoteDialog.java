/*
 * Builds a centered dialog from note_dialog that tapping outside cannot close, sized to five
 * sixths of the display width. Callers create it, set the content and button texts, register a
 * confirm listener, then show it. Each button goes through the single onClick, which tells them
 * apart by view id.
 */
package com.ralnevio.lucky.shared;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnevio.lucky.R;

/**
 * Notice dialog with one confirm button that closes itself before passing the click on. A cancel
 * button, which only closes, shows once setCancelText gives it a text.
 */
public class NoteDialog extends Dialog implements OnClickListener {

    private View.OnClickListener mClickListener;

    private TextView mCancelTextView;
    private TextView mComfrimTextView;
    private TextView mContent;

    public NoteDialog(Activity context) {
        super(context, R.style.transparentDialog);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.note_dialog);
        getWindow().setGravity(Gravity.CENTER);

        Window window = this.getWindow();
        WindowManager.LayoutParams wparams = window.getAttributes();
        int width = window.getWindowManager().getDefaultDisplay().getWidth();
        // Integer math: on a 1080-pixel-wide display, 1080 * 5 = 5400, then / 6 = 900 pixels.
        wparams.width = width * 5 / 6;
        wparams.gravity = Gravity.CENTER;
        window.setAttributes(wparams);

        // The lookups must come after setContentView, or findViewById returns null and the setters
        // below would fail.
        mCancelTextView = (TextView) findViewById(R.id.cancel);
        mComfrimTextView = (TextView) findViewById(R.id.confirm);
        mContent = (TextView) findViewById(R.id.party_dialog_content);

        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }


    /**
     * Replaces any earlier listener; passing null leaves confirm as a plain close button.
     */
    public void onConfirmClickListener(View.OnClickListener onConfrimClickListener) {
        this.mClickListener = onConfrimClickListener;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first on every click, cancel included, so the listener runs while the dialog
        // is already closing.
        dismiss();
        if (v.getId() == R.id.confirm && mClickListener != null) {
            mClickListener.onClick(v);
        }
    }

    /**
     * The int form takes a string resource id, not a number to display.
     */
    public void setContent(int text) {
        mContent.setText(text);
    }
    
    public void setContent(String text) {
        mContent.setText(text);
    }

    public void setCancelText(int text) {
        mCancelTextView.setText(text);
        mCancelTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the confirm label; the button keeps its click handling.
     */
    public void setComfrimText(int text) {
        mComfrimTextView.setText(text);
    }

}
