/*
 * Adds a switch to the row of a number picker preference and keeps the two linked. Turning the
 * switch on sets the number to 3 and turning it off sets it to 0. The switch is synced from the
 * number whenever the view is created or bound.
 */
package com.si.pillbox.views.preferences;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.mrapp.android.preference.NumberPickerPreference;

/**
 * Number picker with a switch. The switch is on exactly when getNumber() is nonzero.
 */
public class NumberWithCkeckboxPreference extends NumberPickerPreference {
    private SwitchCompat checkBox;

    public NumberWithCkeckboxPreference(Context context) {
        super(context);
    }

    public NumberWithCkeckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberWithCkeckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void syncCheckBox() {
        // checkBox is null until onCreateView has run, so syncing before that does nothing.
        if (checkBox != null) {
            checkBox.setChecked(hasNonZeroValue());
        }
    }

    private boolean hasNonZeroValue() {
        return getNumber() != 0;
    }

    @Override
    protected final View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        linearLayout.setVisibility(View.VISIBLE);

        checkBox = new SwitchCompat(getContext());
        // The switch is not focusable, so it doesn't take focus away from the preference row.
        checkBox.setFocusable(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.addView(checkBox, params);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when this runs, so isChecked() gives the new
                // state. Example: switching on sets 3, switching off sets 0.
                if (checkBox.isChecked()) {
                    setNumber(3);
                } else {
                    setNumber(0);
                }
            }
        });
        syncCheckBox();
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Bound again after every change, so a number set in the dialog turns the switch on or off.
        syncCheckBox();
    }

}
