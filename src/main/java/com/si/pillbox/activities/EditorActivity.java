package com.si.pillbox.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.si.pillbox.R;
import com.si.pillbox.backup.CourseEditorFragment;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.SessionCounter;
import com.si.pillbox.dialog.DialogFactory;
import com.si.pillbox.dialog.DialogManager;

/**
 * Edits one course: launch() stores the course and free-slot count in static fields, and onCreate
 * reads them to build the editor fragment.
 */
public class EditorActivity extends Activity implements CourseEditorFragment.Listener {

    public static Treatment pendingCourse;
    public static int freeSlots = 0;

    private CourseEditorFragment courseFragment;

    /**
     * Premium users get 9999 slots. Otherwise the slots are 4 - count, so count 3 gives 1 slot and
     * count 4 gives 0.
     */
    public static void launch(Activity source, DialogManager dialogManager, int count, Treatment treatment) {

        // Free users may keep up to four courses
        int slots = BillingManager.getInstance().isPremium() ? 9999 : 4 - count;

        // An existing course can always be opened, even with no slots left. Only a new course
        // (null treatment) needs a free slot.
        boolean canEdit = treatment != null || slots > 0;

        if (canEdit) {
            // Both statics must be set before the activity starts, because onCreate reads them.
            pendingCourse = treatment;
            freeSlots = slots;
            Intent intent = new Intent(source, EditorActivity.class);
            source.startActivityForResult(intent, 1);
        } else {
            dialogManager.showDialogWithCancel(DialogFactory.createPremiumDialog(source, dialogManager, R.string.need_premium_for_courses), null);
        }
    }

    @Override
    public void onSaved() {
        // Result 1 means saved and 2 means removed.
        setResult(1);
        finish();
    }

    @Override
    public void onClose() {
        setResult(2);
        finish();
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        BillingManager.getInstance().handleActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the fragment refuses to leave.
        if (courseFragment.canLeave()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        setContentView(R.layout.activity_course);

        FragmentManager fm = getFragmentManager();

        courseFragment = (CourseEditorFragment) fm.findFragmentById(R.id.fragment_container);

        // The fragment is null only on first creation. After recreation the FragmentManager
        // restores it, so it is not added twice.
        if (courseFragment == null) {
            // For example, 0 free slots and an edited course with 2 reminders gives 2.
            int count = freeSlots;
            if (pendingCourse != null) {
                count += pendingCourse.getReminders().size();
                pendingCourse.sortLists();
            }
            courseFragment = CourseEditorFragment.newInstance(pendingCourse, count);
            fm.beginTransaction().add(R.id.fragment_container, courseFragment).commit();
        }

        AnalyticsHelper.sendScreenView(this);
        // Paired with endSession in onDestroy.
        SessionCounter.getInstance().startSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SessionCounter.getInstance().endSession();
    }
}
