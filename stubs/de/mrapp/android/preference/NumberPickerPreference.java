// Stand-in for de.mrapp.android.preference.NumberPickerPreference (AndroidMaterialPreferences,
// not to be had here): a framework DialogPreference with a NumberPicker that stores an int. The
// range comes from android:min and android:max (0 and 100 when absent).
package de.mrapp.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int minNumber;
    private final int maxNumber;
    private int number;
    private NumberPicker picker;

    public NumberPickerPreference(Context context) {
        this(context, null);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minNumber = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        maxNumber = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        persistInt(number);
        notifyChanged();
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(minNumber);
        picker.setMaxValue(maxNumber);
        picker.setValue(number);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            picker.clearFocus();
            int value = picker.getValue();
            if (callChangeListener(value)) {
                setNumber(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minNumber);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setNumber(restorePersistedValue ? getPersistedInt(number) : (Integer) defaultValue);
    }
}
