/*
 * Lists reminder times as elements. Each element holds a Reminder whose time is shown as text and
 * changed through a 24-hour time picker. New elements start two minutes before the current time,
 * and adding at the configured maximum shows a premium dialog instead. setDialogHelper must be
 * called before any element is added, since both the limit dialog and each element's picker use
 * it.
 */
package com.si.pillbox.views.containers;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.si.pillbox.R;
import com.si.pillbox.dialog.DialogFactory;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model2.TimeOfDay;

import java.util.Calendar;

public class TimesContainer extends ElementContainer<Reminder> {
    private DialogManager dialogHelper;
    private int max;

    public TimesContainer(Context context) {
        super(context);
    }

    public TimesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimesContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getValidationState() {
        return 1;
    }

    @Override
    public void addElement(Element<Reminder> element) {
        // The limit is checked with equality, and max is 0 until setMax is called, so on an empty
        // container the first add shows the dialog. The cast requires the context to be an
        // Activity.
        if (getElements().size() == max) {
            dialogHelper.showCustomDialog(DialogFactory.createPremiumDialog((Activity) getContext(), dialogHelper, R.string.need_premium_for_courses), null);
        } else {
            super.addElement(element);
        }
    }

    @Override
    public Element<Reminder> getEmptyElement() {
        // Example: created at 08:00, the new reminder starts at 07:58.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -2);

        TimeOfDay timeOfDay = new TimeOfDay(c);
        Reminder slot = new Reminder();
        slot.setTime(timeOfDay);
        return new TimeElement(getContext(), dialogHelper, slot);
    }

    public void setDialogHelper(DialogManager dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public static class TimeElement extends BaseElement<Reminder> {
        private TextView textView;
        private View view;
        private Reminder timeSlot;
        private DialogManager dialogHelper;

        public TimeElement(Context context, DialogManager dialogHelper, Reminder timeSlot) {
            super(context);
            this.dialogHelper = dialogHelper;
            this.timeSlot = timeSlot;
        }

        private void updateText() {
            // Requires createView to have run, since textView is assigned there; the label is the
            // reminder's toString().
            textView.setText(timeSlot.toString());
        }

        @Override
        public View createView() {
            // The view is built once and cached, so the remove-button lookup and the container's
            // removal both get the instance that was added.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_info, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePicker();
                    }
                });
                textView = (TextView) view.findViewById(R.id.txt_info);
                updateText();
            }
            return view;
        }

        private void showTimePicker() {
            // The picker opens at the reminder's current hour and minute in 24-hour mode; once a
            // time is set, the label is refreshed through updateText.
            TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    timeSlot.getTime().setHours(hourOfDay);
                    timeSlot.getTime().setMinutes(minute);
                    updateText();
                }
            }, timeSlot.getTime().getHours(), timeSlot.getTime().getMinutes(), true);

            dialogHelper.showDialogWithCancel(dialog, null);
        }

        @Override
        public boolean isRemovable() {
            return true;
        }

        @Override
        public Reminder getValue() {
            return getTime();
        }

        public Reminder getTime() {
            return timeSlot;
        }

    }
}
