/*
 * Builds a dialog with no window title from the custom_dialog layout, with a title, a replaceable
 * message area and up to three buttons. Chained setters each return the dialog. A click reads the
 * button's tag to pick its listener, and then dismissFlags decide whether the dialog closes. When
 * a DialogManager is given, both button dismissal and a back-press cancel call its dismissCurrent
 * so it drops its reference.
 */
package com.si.pillbox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.si.pillbox.R;

/**
 * Dialog with up to three buttons identified by the bit values 1 (ok), 2 (no) and 4 (ignore).
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
    private Button okButton;
    private Button noButton;
    private Button ignoreButton;
    private ViewGroup container;
    private TextView titleView;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private OnClickListener neutralListener;
    private OnClickListener cancelListener;
    private DialogManager manager;
    /**
     * Bitmask of button values whose click also dismisses the dialog; zero means no button closes
     * it.
     */
    private int dismissFlags = 0;
    private int buttonMask = 0;

    public CustomDialog(Context context, DialogManager manager) {
        super(context);
        // Runs before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View layout = View.inflate(context, R.layout.custom_dialog, null);
        okButton = (Button)layout.findViewById(R.id.btn_ok);
        noButton = (Button)layout.findViewById(R.id.btn_no);
        ignoreButton = (Button)layout.findViewById(R.id.btn_ignore);
        titleView = (TextView)layout.findViewById(R.id.txt_title);
        container = (ViewGroup)layout.findViewById(R.id.container);

        okButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
        this.manager = manager;

        setContentView(layout);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    // The cancel listener is called as if the positive button were pressed, so it
                    // receives BUTTON_POSITIVE rather than a bit value.
                    cancelListener.onClick(CustomDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                if (CustomDialog.this.manager != null) {
                    CustomDialog.this.manager.dismissCurrent();
                }
            }
        });
    }

    public CustomDialog setTitleText(int titleTextId) {
        // Id 0 hides the title view instead of setting text.
        if (titleTextId == 0) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(titleTextId);
        }
        return this;
    }

    /**
     * Only 1, 2 or 4 select a button; other values change nothing. The value is OR-ed into
     * buttonMask and stored as the button's tag for onClick. Text id 0 keeps the layout's text,
     * and a null listener still shows the button.
     */
    public CustomDialog setButton(int which, int textId, OnClickListener listener) {
        Button button = null;
        switch (which) {
            case 1:
                button = okButton;
                positiveListener = listener;
                break;
            case 2:
                button = noButton;
                negativeListener = listener;
                break;
            case 4:
                button = ignoreButton;
                neutralListener = listener;
                break;
        }
        if (button != null) {
            buttonMask |= which;
            if (textId != 0) {
                button.setText(textId);
            }
            button.setVisibility(View.VISIBLE);
            button.setTag(which);
        }
        return this;
    }

    public CustomDialog setCancelListener(OnClickListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public CustomDialog setCustomMessageView(View customView) {
        container.removeAllViews();
        container.addView(customView);
        return this;
    }

    public CustomDialog setDismissFlags(int flags) {
        dismissFlags = flags;
        return this;
    }

    public CustomDialog setMessage(int resId) {
        TextView tv = new TextView(getContext());
        setCustomMessageView(tv);
        tv.setMinHeight(getContext().getResources().getDimensionPixelSize(R.dimen.custom_dialog_message_height));
        tv.setText(resId);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return this;
    }

    public boolean hasButton(int which) {
        // True if any bit of which is registered: with buttonMask 3, hasButton(2) is true and
        // hasButton(4) false.
        return (buttonMask & which) != 0;
    }

    @Override
    public void onClick(View view) {
        int which = (Integer)(view.getTag());
        OnClickListener l = null;
        switch (which) {
            case 1:
                l = positiveListener;
                break;
            case 2:
                l = negativeListener;
                break;
            case 4:
                l = neutralListener;
                break;
        }
        if (l != null) {
            // The listener runs before any dismissal and receives the bit value as which.
            l.onClick(CustomDialog.this, which);
        }
        // With flags 1|2, ok gives 3&1=1 and dismisses, while ignore gives 3&4=0 and stays open.
        if ((dismissFlags & which) != 0) {
            dismiss();
            if (manager != null) {
                // Called after dismiss so the manager also clears its reference to this dialog.
                manager.dismissCurrent();
            }
        }
    }
}
