/*
 * Shows the list of persons and lets the user add, rename and delete them, with every change going
 * through a CourseDeleter repository that reports back through the Listener.Callback methods.
 * onList hands each new list to the adapter. onItem re-sorts by name, rebuilds the schedule and
 * logs an analytics event after a successful change. onResult shows a warning or a toast when a
 * change is refused. onCreate registers the fragment as the repository callback and onDestroy
 * clears it. In between, each onResume re-attaches the repository to the adapter and re-sorts when
 * the database version has moved. All dialogs share one DialogManager, which is hidden on pause
 * and shown again on resume.
 */
package com.si.pillbox.backup;

import android.app.ListFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.adapter.PersonAdapter;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.callback.CourseDeleter;
import com.si.pillbox.course.base.Listener;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.VersionCounter;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.Logger;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogFactory;
import com.si.pillbox.dialog.DialogManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PersonListFragment extends ListFragment implements Validatable, Consumer<Compartment>, Labeled, Listener.Callback<Compartment> {

    public static final String TAG = PersonListFragment.class.getSimpleName();

    /**
     * Replaced wholesale by onList; the adapter is handed the same list object rather than a copy
     * made here.
     */
    private List<Compartment> persons;
    private PersonAdapter adapter;
    /**
     * onResume passes the database version to syncFrom and re-sorts the repository when it returns
     * true.
     */
    private VersionCounter version = new VersionCounter();
    private ViewGroup root;
    private ImageView headerImage;
    private View headerView;
    private CourseDeleter repository;

    /**
     * Shared by every dialog opened here, so a dialog still open when the fragment pauses is
     * hidden and then restored on resume.
     */
    private DialogManager dialogs = new DialogManager();

    /**
     * The repository is created once per instance; with setRetainInstance(true) in onCreate it
     * outlives activity recreation along with the fragment.
     */
    public PersonListFragment() {
        persons = new ArrayList<>();
        repository = new CourseDeleter();
    }

    private void showPremiumRequired() {
        dialogs.showCustomDialog(DialogFactory.createPremiumDialog(getActivity(), dialogs, R.string.need_premium_for_persons), null);
    }

    /**
     * Reached from onResult code 1, whose extra is the refused DeleteRequest. Answering yes sets
     * force and sends the same request back to deletePerson, while no closes the dialog without
     * acting.
     */
    private void showDeleteWarning(final CourseDeleter.DeleteRequest request) {
        CustomDialog cd = new CustomDialog(getActivity(), dialogs)
                .setDismissFlags(3)
                .setTitleText(R.string.warning)
                .setMessage(R.string.msg_person_is_used)
                .setButton(2, R.string.no, null)
                .setButton(1, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.force = true;
                        repository.deletePerson(request);
                        dialogs.dismissCurrent();
                    }
                });
        dialogs.showCustomDialog(cd, null);
    }

    /**
     * Optional; when set before onActivityCreated, this view is moved into header_container in
     * place of the default header image.
     */
    public PersonListFragment setHeaderView(View headerView) {
        this.headerView = headerView;
        return this;
    }

    /**
     * Optional; onCreate builds a default PersonAdapter only when none was supplied here.
     */
    public PersonListFragment setAdapter(PersonAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /**
     * Orders by String.compareTo on the names, which is case-sensitive: "Zoe" sorts before "adam"
     * because uppercase letters have lower code points.
     */
    private static Comparator<Compartment> NAME_COMPARATOR = new Comparator<Compartment>() {
        public int compareByName(Compartment s1, Compartment s2) {
            return s1.getName().compareTo(s2.getName());
        }

        @Override
        public int compare(Compartment lhs, Compartment rhs) {
            return compareByName(lhs, rhs);
        }
    };

    @Override
    public void onItem(int what, final Compartment item, final Object extra) {
        // 11002 is reported as an edit and 11003 as a delete; every other code is logged as
        // "added user".
        String actionName = what == 11002 ? "edited user" : what == 11003 ? "deleted user" : "added user";
        // Only these three success codes re-sort, rebuild the schedule and log analytics; other
        // codes are ignored.
        switch (what) {
            case 11001:
            case 11002:
            case 11003:
                repository.sort(NAME_COMPARATOR);
                Scheduler.getInstance().rebuild(false);
                AnalyticsHelper.sendEvent(getActivity(), "user actions", actionName, "success");
                break;
        }
    }

    @Override
    public void onResult(int what, Object extra) {
        // In this method, any code other than 11002, including 11001, is logged as "added user".
        String actionName = what == 11002 ? "edited user" : "added user";
        switch (what) {
            case 1:
                // The extra must be a CourseDeleter.DeleteRequest for code 1, or the cast throws
                // ClassCastException.
                showDeleteWarning((CourseDeleter.DeleteRequest) extra);
                break;
            case 11001:
            case 11002:
                Toast.makeText(getActivity(), getString(R.string.msg_person_already_exist), Toast.LENGTH_SHORT).show();
                AnalyticsHelper.sendEvent(getActivity(), "user actions", actionName, "incorrect input");
                break;
        }
    }

    @Override
    public void onList(int what, List<Compartment> list, Object extra) {
        // Relies on adapter already being set, which onCreate guarantees.
        persons = list;
        adapter.setPersons(persons);
    }

    @Override
    public void add(final Compartment head) {
        // Without premium only one person may be added
        boolean canAdd = head == null && !BillingManager.getInstance().isPremium() && adapter.getPersons().size() >= 1 ? false : true;
        // Example: a non-premium user with one person who taps add calls add(null) and gets the
        // premium dialog. Renaming (head not null) is never blocked by this check.
        if (!canAdd) {
            showPremiumRequired();
            return;
        }

        View view = View.inflate(getActivity(), R.layout.dialog_person, null);
        final EditText nameField = (EditText) view.findViewById(R.id.edt_name);
        nameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (head != null) {
            nameField.setText(head.getName());
        }

        CustomDialog cd = new CustomDialog(getActivity(), dialogs);
        cd.setCustomMessageView(view)
                .setTitleText(R.string.person_info)
                .setDismissFlags(2)
                .setButton(2, R.string.cancel, null)
                .setButton(1, R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name shows a toast and leaves the dialog open, since
                        // dismissCurrent runs only on the save path. A name of spaces is not empty
                        // and is accepted.
                        if (TextUtils.isEmpty(nameField.getText().toString())) {
                            Toast.makeText(getActivity(), getString(R.string.person_empty_name), Toast.LENGTH_SHORT).show();
                        } else {
                            // A null head creates a new person. Otherwise the object from
                            // copyCompartment is renamed and passed to update, and head is not
                            // modified here.
                            if (head == null) {
                                Compartment person = new Compartment();
                                person.setName(nameField.getText().toString());
                                repository.add(person);
                            } else {
                                Compartment person = head.copyCompartment();
                                person.setName(nameField.getText().toString());
                                repository.update(person);
                            }
                            dialogs.dismissCurrent();
                        }
                    }
                });
        dialogs.showCustomDialog(cd, nameField);
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onValidated() {
        // Opens the new-person dialog, so the premium limit in add applies here too.
        add(null);
    }

    @Override
    public boolean isValid() {
        // Nothing blocks validation for this screen.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(Color.WHITE);

        // headerImage is assigned in onCreateView, which runs before onActivityCreated, so it is
        // non-null here.
        if (headerView == null) {
            headerImage.setImageResource(R.drawable.people_head);
            headerImage.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.header_width),
                    getResources().getDimensionPixelSize(R.dimen.header_height)));
            headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // A header kept across recreation may still sit in the previous root.
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            ViewGroup container = (ViewGroup) root.findViewById(R.id.header_container);
            container.removeAllViews();
            container.addView(headerView);
        }

        // Setting null and then the same adapter makes the list rebuild its rows. This only
        // happens when the list has no header views outside compact mode.
        if (getListView().getHeaderViewsCount() == 0 && !AlarmScheduler.isCompact(getActivity())) {
            setListAdapter(null);
            setListAdapter(adapter);
        }

        // The image is hidden in compact mode, even when a custom header is in use.
        headerImage.setVisibility(AlarmScheduler.isCompact(getActivity()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once per fragment instance, not once per
        // recreated activity. Each run starts persons as an empty list until onList delivers data.
        setRetainInstance(true);
        persons = new ArrayList<Compartment>();
        if (adapter == null) {
            adapter = new PersonAdapter(getActivity());
        }
        // Refreshed so the adapter uses the current activity rather than the one that built it.
        adapter.setContext(getActivity());
        // Paired with clear in onDestroy, so the repository stops calling back into a destroyed
        // fragment.
        repository.setCallback(this);
        Logger.debug(TAG, "CREATE ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = (ViewGroup) inflater.inflate(R.layout.fragment_list, container, false);
        headerImage = (ImageView) root.findViewById(R.id.image);

        TextView empty = (TextView) root.findViewById(android.R.id.empty);
        empty.setText(R.string.no_user_data);
        // A fresh counter per view means the next onResume compares the database version against a
        // new counter.
        version = new VersionCounter();
        setListAdapter(adapter);
        // The adapter receives the new root each time the view is rebuilt.
        adapter.setParentView(root);
        Logger.debug(TAG, "CREATE VIEW");
        return root;
    }

    @Override
    public void onDestroy() {
        repository.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        dialogs.hideCurrent();
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogs.showCurrent();

        if (adapter != null) {
            // Re-attached on every resume, passing this fragment along with the repository.
            adapter.attachRepository(repository, this);
        }
        if (version.syncFrom(DatabaseManager.getInstance().version())) {
            repository.sort(NAME_COMPARATOR);
        }
    }
}
