package com.si.pillbox.backup.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.si.pillbox.PendingTasks;
import com.si.pillbox.R;
import com.si.pillbox.activities.EditorActivity;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.model.Treatment;

/**
 * The wizard's last step ("crs"): its button creates the first course. EditorActivity answers a
 * saved course with result 1 to the wizard, which then closes.
 */
public class CreditsFragment extends Fragment {

    private DialogManager dialogs = new DialogManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wizard_courses, container, false);
        root.findViewById(R.id.btn_add_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored reminder times count against the free slots, as on the reminders page.
                int count = 0;
                for (Treatment course : PendingTasks.getInstance().getReminders()) {
                    count += course.getReminders().size();
                }
                EditorActivity.launch(getActivity(), dialogs, count, null);
            }
        });
        return root;
    }
}
