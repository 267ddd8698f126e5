/*
 * Makes an element whose view opens a dialog when tapped. Subclasses build the content view, the
 * dialog and the step that copies the dialog's input into the element. createView wires these
 * together through a click listener, and the shared DialogManager shows and dismisses the dialog.
 */
package com.si.pillbox.views.containers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogManager;

public abstract class DialogElement<T> extends BaseElement<T> {
    private DialogManager dialogHelper;

    public DialogElement(Context context, DialogManager dialogHelper) {
        super(context);
        this.dialogHelper = dialogHelper;
    }

    @Override
    public final View createView() {
        // createView is final, so every subclass gets this click wiring; each call builds a new
        // content view through createContentView and attaches its own listener to it.
        View view = createContentView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createDialog runs on every tap, not once per element.
                CustomDialog customDialog = createDialog();
                // Button 1 is rewired only when the dialog has it. If applyDialogValues() returns
                // false the dialog stays open. On dismissal the container rechecks validity for the
                // add button.
                if (customDialog.hasButton(1)) {
                    customDialog.setButton(1, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (applyDialogValues()) {
                                dialogHelper.dismissCurrent();
                                getContainer().updateVisibility();
                            }
                        }
                    });
                }

                View focusView = getFocusView();
                dialogHelper.showCustomDialog(customDialog, focusView);
            }
        });
        return view;
    }

    /**
     * Null unless overridden; whatever is returned goes to showCustomDialog along with the dialog.
     */
    protected View getFocusView() {
        return null;
    }

    public abstract View createContentView();

    public abstract CustomDialog createDialog();

    protected DialogManager getDialogHelper() {
        return dialogHelper;
    }

    public abstract boolean applyDialogValues();
}
