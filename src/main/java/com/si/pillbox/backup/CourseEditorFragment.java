/*
 * Android fragment that edits one treatment course: start date, length, weekdays, a one-time mode
 * with a single time, and lists of persons, doses and reminder times. The course arrives through
 * newInstance or is loaded by id in onCreate. Once onCreateView has built the views, refreshViews
 * fills them, creating a default course for a new entry. The click listeners change the course
 * object in place. save runs validateAll, which copies container data back into the course, then
 * hands it to CourseSaver, whose answer returns through onSuccess or onResult. canLeave compares
 * the course with the snapshot taken when it was set, and onResume reloads known drugs and persons
 * when the database version has moved.
 */
package com.si.pillbox.backup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.activities.EditorActivity;
import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.LoadTask;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.billing.BillingService;
import com.si.pillbox.callback.CourseDeleter;
import com.si.pillbox.callback.CourseSaver;
import com.si.pillbox.callback.DoseRefillManager;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.VersionCounter;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.CommonUtils;
import com.si.pillbox.util.Logger;
import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.dialog.DraggableView;
import com.si.pillbox.functional.TextFormatter;
import com.si.pillbox.model2.CourseSnapshot;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;
import com.si.pillbox.views.containers.DosesContainer;
import com.si.pillbox.views.containers.ElementContainer;
import com.si.pillbox.views.containers.PersonsContainer;
import com.si.pillbox.views.containers.TimesContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CourseEditorFragment extends Fragment implements CourseSaver.SaveCallback {
    public static final String TAG = CourseEditorFragment.class.getSimpleName();
    private static final String COURSE_ID_KEY = "course_id";
    private static final String MAX_COUNT_KEY = "max";
    /**
     * Copy of the course taken whenever the course is set, loaded or created; canLeave compares
     * the edited course against it to detect unsaved changes.
     */
    private CourseSnapshot snapshot;
    /**
     * Edited in place by every listener below; null until newInstance passes one, loadCourse
     * finishes, or refreshViews creates the default.
     */
    Treatment course;
    private Listener listener;
    /**
     * suppresses toasts while validating before leaving
     */
    private boolean validating = false;
    /**
     * flag that user confirmed leaving
     */
    private boolean leaving = false;

    private FloatingActionButton saveButton;
    DraggableView dragHelper;
    private DialogManager dialogHelper;
    private PersonsContainer personsContainer;
    private DosesContainer dosesContainer;
    private TimesContainer timesContainer;
    private TextView startDateText, startDateLabel, lengthText, daysText, timeText;
    private View lengthRow, daysRow, onceTimeRow, timesRow;
    SwitchCompat onceSwitch;
    private List<Compartment> persons;
    private List<Medicine> drugs;
    private CourseDeleter personsSource = new CourseDeleter();
    private DoseRefillManager drugsSource = new DoseRefillManager();
    private CourseSaver courseSaver = new CourseSaver();
    /**
     * Compared in onResume against the shared database version to decide whether drug and person
     * lists must be reloaded.
     */
    private VersionCounter versionChecker = new VersionCounter();
    /**
     * Becomes true at the end of onCreateView; refreshViews and sessionListener touch views only
     * after that.
     */
    private boolean viewCreated = false;
    /**
     * Cap on reminder times handed to timesContainer; overwritten from the arguments in onCreate
     * and raised to 9999 when billing reports premium.
     */
    private int maxCount = 9999;
    /**
     * Receives the list of known persons; an empty list shows an error dialog whose OK button or
     * cancel closes the editor through listener.onClose.
     */
    private com.si.pillbox.course.base.Listener.Callback<Compartment> personsListener = new com.si.pillbox.course.base.Listener.Callback<Compartment>() {

        @Override
        public void onList(int code, List<Compartment> list, Object params) {
            if (list.size() == 0) {
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClose();
                    }
                };

                CustomDialog dialog = new CustomDialog(getActivity(), dialogHelper)
                        .setTitleText(R.string.error)
                        .setMessage(R.string.need_persons)
                        .setButton(1, R.string.ok, callback)
                        .setCancelListener(callback);
                dialogHelper.showCustomDialog(dialog, null);

            }
            // The list is stored even when empty, so updateAddButton can compare the container's
            // size against it.
            CourseEditorFragment.this.persons = list;
            updateExistingItems();
            updateAddButton();

        }


        @Override
        public void onResult(int code, Object params) {

        }

        @Override
        public void onItem(int code, Compartment item, Object params) {

        }
    };
    /**
     * Receives the known medicines and passes them to the doses container for matching.
     */
    private com.si.pillbox.course.base.Listener.Callback<Medicine> drugsListener = new com.si.pillbox.course.base.Listener.Callback<Medicine>() {
        @Override
        public void onList(int code, List<Medicine> list, Object params) {
            CourseEditorFragment.this.drugs = list;
            updateExistingItems();
        }

        @Override
        public void onResult(int code, Object params) {

        }

        @Override
        public void onItem(int code, Medicine item, Object params) {

        }
    };
    /**
     * Opens a date picker preset to the current start date and moves the whole course, keeping its
     * length, to the picked day.
     */
    private View.OnClickListener startDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(course.getStartDate());
            DatePickerDialog dialog = new DatePickerDialog(CourseEditorFragment.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only the date fields change, so the calendar keeps the old start's time of
                    // day.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    Date date = calendar.getTime();
                    // The date keeps its time of day only when CommonUtils.isSameDay accepts it;
                    // otherwise it is cut to the start of the day.
                    if (!CommonUtils.isSameDay(date)) {
                        date = CommonUtils.truncateToDay(date);
                    }

                    // The picked day plus one day must be later than now. The calendar still holds
                    // the untruncated time, so yesterday passes when the kept time is later than
                    // the current time (start 15:00, now 10:00 gives today 15:00 > now); earlier
                    // days fail.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    if (calendar.getTime().after(new Date())) {
                        // Length is read before the start changes. The calendar already sits one
                        // day past the picked day, so adding length minus one ends at picked day
                        // plus length: picked day D with length 30 gives an end of D+30.
                        int length = course.daysBetween();
                        course.setStartDate(date);
                        calendar.add(Calendar.DAY_OF_YEAR, length - 1);
                        course.setEndDate(calendar.getTime());

                        updateSummary();
                    } else {
                        showToast(R.string.err_invalid_start_date);
                    }
                    // The picker is dismissed in both branches, including after a rejected date.
                    dialogHelper.dismissCurrent();

                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            dialogHelper.showDialogWithCancel(dialog, null);
        }
    };


    /**
     * Builds the fragment with the reminder cap and, when a course is given, its id. The course
     * object and its snapshot are set directly, so onCreate does not load it again; the id in the
     * arguments lets a recreated fragment load it by id.
     */
    public static CourseEditorFragment newInstance(Treatment course, int count) {

        Bundle args = new Bundle();
        CourseEditorFragment fragment = new CourseEditorFragment();
        args.putInt(MAX_COUNT_KEY, count);
        if (course != null) {
            args.putLong(COURSE_ID_KEY, course.getEntityId());
        }
        fragment.setArguments(args);
        if (course != null) {
            fragment.course = course;
            fragment.snapshot = new CourseSnapshot(course);

        }

        return fragment;

    }

    /**
     * Toasts are dropped while validating is set, so the silent check in canLeave shows nothing.
     */
    private void showToast(int resId) {
        if (!validating) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the course by id on the task runner. Only result code 10002 replaces the course; other
     * codes leave it unchanged.
     */
    private void loadCourse(long id) {
        TaskManager.getInstance().getTaskRunner().execute(
                new LoadTask(DatabaseManager.getInstance().getCourseTable()), id, new TaskRunner.Callback() {
                    @Override
                    public void onComplete(TaskRunner.Task task, int code) {
                        if (code == 10002) {
                            course = (Treatment) ((LoadTask) task).getResult();
                            // Lists are sorted before the snapshot is taken, so the snapshot and
                            // later comparisons see the same order.
                            course.sortLists();
                            snapshot = new CourseSnapshot(course);
                            // Does nothing to the views if they do not exist yet; onCreateView
                            // calls refreshViews itself, so whichever finishes last fills them.
                            refreshViews();
                        }
                    }
                }
        );
    }

    /**
     * Asks whether to save despite unknown drugs; yes resends the same request with force set.
     */
    private void showUnknownDrugsDialog(int resultCode, final CourseSaver.SaveRequest request) {
        CustomDialog dialog = new CustomDialog(getActivity(), dialogHelper)
                .setTitleText(R.string.error).setDismissFlags(3).
                        setButton(2, R.string.cancel, null)
                .setMessage(R.string.msg_unknown_drugs).setButton(1, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.force = true;
                        courseSaver.saveCourse(request);
                        dialogHelper.dismissCurrent();
                        AnalyticsHelper.sendEvent(getActivity(), "user actions", "added medicine", "from course page");
                    }
                });

        dialogHelper.showCustomDialog(dialog, null);
    }

    /**
     * Confirms leaving with unsaved changes; yes sets leaving for the duration of onBackPressed so
     * a canLeave check made during that call returns true, then clears it.
     */
    private void showLeaveDialog() {
        CustomDialog dialog = new CustomDialog(getActivity(), dialogHelper)
                .setTitleText(R.string.warning).setMessage(R.string.msg_leave)
                .setDismissFlags(3).setButton(2, R.string.no, null)
                .setButton(1, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaving = true;
                        getActivity().onBackPressed();
                        leaving = false;
                    }
                });
        dialogHelper.showCustomDialog(dialog, null);
    }

    /**
     * Creates and snapshots a default course for a new entry, then pushes course state into every
     * view; it runs only after the view exists.
     */
    private void refreshViews() {
        if (viewCreated) {
            if (course == null) {
                course = createDefaultCourse();
                snapshot = new CourseSnapshot(course);
            }
            // The switch mirrors isOnce, and that flag selects the single-time layout in
            // updateVisibility.
            onceSwitch.setChecked(course.isOnce());
            updateSummary();
            populateContainers();
            updateVisibility();
        }

    }

    /**
     * Writes start date, length in days, weekday description and the one-time time into the
     * summary rows; every listener that changes these fields calls it afterwards.
     */
    private void updateSummary() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault());


        startDateText.setText(format.format(course.getStartDate()));
        lengthText.setText(TextFormatter.formatIntWithUnit(getActivity(), course.daysBetween(), R.array.arr_days));

        String descr = CommonUtils.describeDays(getActivity(), course.getWeekdayMask());
        daysText.setText(descr);

        timeText.setText(course.getDefaultTime().toString());
    }

    /**
     * Clearing first lets this run again after a load without duplicating elements; the reminder
     * cap is set before elements are added.
     */
    private void populateContainers() {
        personsContainer.clearElements();
        dosesContainer.clearElements();
        timesContainer.clearElements();
        timesContainer.setMax(maxCount);

        for (Compartment person : course.getCompartments()) {
            personsContainer.addElement(new PersonsContainer.PersonElement(getActivity(), dialogHelper, person));
        }
        for (Dose dose : course.getDoses()) {
            dosesContainer.addElement(new DosesContainer.DoseElement(getActivity(), dialogHelper, dose));
        }
        for (Reminder time : course.getReminders()) {
            timesContainer.addElement(new TimesContainer.TimeElement(getActivity(), dialogHelper, time));
        }
    }

    final void updateVisibility() {
        // With isOnce set, length, weekdays and the reminder list are hidden, and a single time
        // row is shown.
        lengthRow.setVisibility(course.isOnce() ? View.GONE : View.VISIBLE);
        daysRow.setVisibility(course.isOnce() ? View.GONE : View.VISIBLE);
        onceTimeRow.setVisibility(course.isOnce() ? View.VISIBLE : View.GONE);
        timesRow.setVisibility(!course.isOnce() ? View.VISIBLE : View.GONE);
        startDateLabel.setText(course.isOnce() ? R.string.edit_date : R.string.edit_date_start);
    }

    /**
     * Hides the add-person button once the container holds as many entries as there are known
     * persons; nothing changes until the persons list has loaded.
     */
    final void updateAddButton() {
        if (persons != null) {
            personsContainer.setAddButtonInvisible(personsContainer.getElements().size() == persons.size());
        }
    }

    /**
     * Either list may still be null if its source has not answered yet.
     */
    private void updateExistingItems() {
        dosesContainer.setExistedDrugs(drugs);
        personsContainer.setExistedPersons(persons);

    }

    /**
     * Builds a new course starting now and ending 30 days later, with one reminder, one empty
     * person and one dose of amount 1.
     */
    private Treatment createDefaultCourse() {
        Calendar calendar = Calendar.getInstance();
        // Two minutes back from now, so the reminder and default time are already slightly in the
        // past.
        calendar.add(Calendar.MINUTE, -2);
        Treatment course = new Treatment();
        // 127 has the low seven bits set, one for each day index 0 to 6 that isDaySet reads.
        course.setWeekdayMask(new WeekDays(127));
        course.setOnce(false);
        course.setDefaultTime(new TimeOfDay(13, 0));

        course.setCompartments(new ArrayList<Compartment>());
        course.setDoses(new ArrayList<Dose>());
        course.setReminders(new ArrayList<Reminder>());

        // Replaces the 13:00 set above, so the default time ends as the current time minus two
        // minutes.
        course.setDefaultTime(new TimeOfDay(calendar));

        Calendar startCalendar = Calendar.getInstance();
        Date start = startCalendar.getTime();
        course.setStartDate(start);
        startCalendar.add(Calendar.DAY_OF_YEAR, 30);
        course.setEndDate(startCalendar.getTime());


        Reminder time = new Reminder();
        time.setTime(new TimeOfDay(calendar));
        course.getReminders().add(time);

        Compartment person = new Compartment();
        course.getCompartments().add(person);
        Dose dose = new Dose();
        dose.setAmount(1);
        dose.setMedicine(new Medicine());
        course.getDoses().add(dose);

        return course;

    }

    /**
     * Called by CourseSaver after a successful save; the analytics label depends on whether
     * EditorActivity.pendingCourse is null.
     */
    @Override
    public void onSuccess() {
        listener.onSaved();

        AnalyticsHelper.sendEvent(getActivity(), "user actions",
                EditorActivity.pendingCourse == null ? "added course" : "edited course", "success");
    }

    /**
     * Result code 2 means the request named unknown drugs and leads to the confirm dialog; any
     * other code shows a generic error toast.
     */
    @Override
    public void onResult(int resultCode, CourseSaver.SaveRequest request) {
        switch (resultCode) {
            case 2:
                showUnknownDrugsDialog(resultCode, request);
                break;
            default:
                Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the contents of the given list in place, so the course keeps the same list object.
     */
    public <T> void fillFromContainer(List<T> storage, ElementContainer<T> container) {
        storage.clear();
        storage.addAll(container.getData());

    }

    /**
     * Shows the matching toast and returns false when the container's state is 2 or 3.
     */
    public boolean validateContainer(ElementContainer container, int resIdEmpty, int resIdDuplicate) {
        // The validation state: 2 means empty and 3 means duplicate, and any other value passes.
        int state = container.getValidationState();
        if (state == 2) {
            showToast(resIdEmpty);
            return false;
        } else if (state == 3) {
            showToast(resIdDuplicate);
            return false;
        }
        return true;
    }

    /**
     * Runs validateAll with toasts suppressed only to copy container data into the course,
     * ignoring its result, then compares the course with the snapshot. Because validateAll stops
     * at the first failure, later sections are not copied. A difference shows the leave dialog and
     * returns false; the finally block resets validating even if validation throws.
     */
    public boolean canLeave() {
        if (!leaving) {
            try {
                validating = true;
                validateAll();
                if (!snapshot.matches(course)) {
                    showLeaveDialog();
                    return false;
                }
            } finally {
                validating = false;
            }
        }
        return true;

    }

    /**
     * Each step copies its container into the course only when it passes, and && stops at the
     * first failure, so order matters: persons, doses, times, then start date.
     */
    public boolean validateAll() {
        return validatePersons() && validateDoses() && validateTimes() && validateStartDate();
    }

    public boolean validatePersons() {
        if (validateContainer(personsContainer, R.string.err_no_persons, R.string.err_repeated_person)) {
            fillFromContainer(course.getCompartments(), personsContainer);
            return true;
        }
        return false;
    }

    public boolean validateDoses() {
        if (validateContainer(dosesContainer, R.string.err_empty_dose, R.string.err_repeated_drugs)) {
            fillFromContainer(course.getDoses(), dosesContainer);
            return true;
        }
        return false;
    }

    public boolean validateTimes() {
        // Reminders are compared by whole minutes, so 08:00:10 and 08:00:50 both give 480 and
        // count as duplicates.
        if (!CommonUtils.allUnique(timesContainer.getData(), new Comparator<Reminder>() {
            @Override
            public int compare(Reminder lhs, Reminder rhs) {
                return lhs.getTime().getTotalSeconds() / 60 - rhs.getTime().getTotalSeconds() / 60;
            }
        })) {
            showToast(R.string.err_times);
            return false;

        } else {
            // The course's reminders are replaced only after the uniqueness check passes.
            fillFromContainer(course.getReminders(), timesContainer);
            return true;
        }
    }

    /**
     * Only one-time courses are checked: the start day at the default hour and minute must not lie
     * before now. Repeating courses always pass.
     */
    public boolean validateStartDate() {
        Calendar now = Calendar.getInstance();
        if (course.isOnce()) {
            Calendar courseTime = Calendar.getInstance();
            courseTime.setTime(course.getStartDate());
            courseTime.set(Calendar.HOUR_OF_DAY, course.getDefaultTime().getHours());
            courseTime.set(Calendar.MINUTE, course.getDefaultTime().getMinutes());
            if (courseTime.before(now)) {
                showToast(R.string.err_invalid_start_date);
                return false;
            }
        }

        return true;
    }

    /**
     * The first request goes out with force false; an unknown-drugs answer (code 2) lets the user
     * resend with force true.
     */
    public void save() {
        if (validateAll()) {
            CourseSaver.SaveRequest request = new CourseSaver.SaveRequest();
            request.course = course;
            request.force = false;
            courseSaver.saveCourse(request);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this cast throws ClassCastException; the
        // billing listener is removed again in onDetach.
        listener = (Listener) activity;
        BillingManager.getInstance().addListener(sessionListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogManager();
        drugsSource.setCallback(drugsListener);
        personsSource.setCallback(personsListener);
        courseSaver.setListener(this);
        // Keeps the fragment, with its course, snapshot and loaded lists, across activity
        // recreation.
        setRetainInstance(true);

        // Increments the shared database version before the first onResume compares versionChecker
        // against it.
        DatabaseManager.getInstance().version().increment();
        Bundle args = getArguments();
        // The cap is read back from the arguments, which sessionListener updates when premium
        // status changes.
        maxCount = args.getInt(MAX_COUNT_KEY);
        // Loads only when no course object is held and an id was given; a new course gets its
        // default in refreshViews instead.
        if ((course == null) && args.containsKey(COURSE_ID_KEY)) {
            Logger.debug(TAG, "Loading course");
            loadCourse(args.getLong(COURSE_ID_KEY));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit, null);
        saveButton = (FloatingActionButton) v.findViewById(R.id.btn_save);
        saveButton.bringToFront();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        dragHelper = new DraggableView(saveButton);
        saveButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AnalyticsHelper.sendMovedFloatingButtonEvent(getActivity());
                dragHelper.startDragging();
                return true;
            }
        });
        timesRow = v.findViewById(R.id.element_times);
        dosesContainer = (DosesContainer) v.findViewById(R.id.doses_container);
        dosesContainer.inflateLayout(R.layout.view_add_remove, R.id.elements_container, R.id.btn_add);
        dosesContainer.setExistedDrugs(drugs);
        dosesContainer.setDialogHelper(dialogHelper);

        personsContainer = (PersonsContainer) v.findViewById(R.id.persons_container);
        personsContainer.inflateLayout(R.layout.view_add_remove, R.id.elements_container, R.id.btn_add);
        personsContainer.setExistedPersons(persons);
        personsContainer.setDialogHelper(dialogHelper);

        timesContainer = (TimesContainer) v.findViewById(R.id.times_container);
        timesContainer.inflateLayout(R.layout.view_add_remove, R.id.elements_container, R.id.btn_add);
        timesContainer.setDialogHelper(dialogHelper);
        startDateLabel = (TextView) v.findViewById(R.id.txt_start_date);
        startDateText = (TextView) v.findViewById(R.id.txt_element_date_start);
        v.findViewById(R.id.element_date_start).setOnClickListener(startDateClickListener);
        lengthText = (TextView) v.findViewById(R.id.txt_element_length);
        lengthRow = v.findViewById(R.id.element_length);
        lengthRow.setOnClickListener(lengthClickListener);
        daysText = (TextView) v.findViewById(R.id.txt_element_days);
        daysRow = v.findViewById(R.id.element_days);
        daysRow.setOnClickListener(daysClickListener);
        timeText = (TextView) v.findViewById(R.id.txt_element_time);
        onceTimeRow = v.findViewById(R.id.element_time);
        onceTimeRow.setOnClickListener(timeClickListener);
        onceSwitch = (SwitchCompat) v.findViewById(R.id.switch_once);
        // The whole row toggles the switch, then copies its state into the course and updates
        // which rows are shown.
        v.findViewById(R.id.element_switch_once).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onceSwitch.setChecked(!onceSwitch.isChecked());
                course.setOnce(onceSwitch.isChecked());
                updateVisibility();
            }
        });


        // Recomputes the add button each time a person row is added or removed.
        personsContainer.setOnChangeCountListener(new ElementContainer.CountChangeListener() {
            public void onCountChanged(int action, ElementContainer.Element element) {
                updateAddButton();
            }
        });
        // Set before refreshViews, which would otherwise skip filling the views.
        viewCreated = true;
        refreshViews();
        return v;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both sources are cleared when the fragment is destroyed.
        drugsSource.clear();
        personsSource.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        BillingManager.getInstance().removeListener(sessionListener);
    }

    @Override
    public void onPause() {
        // The current dialog is hidden here and shown again in onResume.
        dialogHelper.hideCurrent();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogHelper.showCurrent();
        // Drugs and persons reload only when syncFrom returns true.
        if (versionChecker.syncFrom(DatabaseManager.getInstance().version())) {
            drugsSource.loadAll();
            personsSource.loadAll();

        }
    }

    /**
     * Edits course length as a whole number of days; the end date becomes the start date plus that
     * many days.
     */
    private View.OnClickListener lengthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final EditText input = new EditText(getActivity());
            input.setMaxLines(1);

            input.setSingleLine();
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(String.valueOf(course.daysBetween()));
            input.setSelectAllOnFocus(true);

            CustomDialog dialog = new CustomDialog(getActivity(), dialogHelper)
                    .setCustomMessageView(input)
                    .setDismissFlags(2).setTitleText(R.string.edit_length)
                    .setButton(2, R.string.cancel, null).setButton(1, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                int length = Integer.parseInt(input.getText().toString());
                                // Values below 1 are thrown as NumberFormatException so they share
                                // the invalid-input toast with unparsable text.
                                if (length < 1) {
                                    throw new NumberFormatException();
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(course.getStartDate());
                                // Start day D with input 10 gives an end of D+10; the dialog is
                                // dismissed only on success, so bad input keeps it open.
                                calendar.add(Calendar.DAY_OF_YEAR, length);

                                course.setEndDate(calendar.getTime());
                                dialogHelper.dismissCurrent();
                                updateSummary();
                            } catch (NumberFormatException ignored) {
                                showToast(R.string.err_invalid_date_length);
                            }
                        }
                    });
            dialogHelper.showCustomDialog(dialog, input);


        }
    };
    /**
     * Multi-choice list of weekdays. Choices are tracked in checkedDays and applied to a copy of
     * the mask only on OK, so cancel leaves the course unchanged.
     */
    private View.OnClickListener daysClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ListView listView = new ListView(getActivity());

            String[] data = getResources().getStringArray(R.array.days);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, data);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Seeded from the mask and flipped on each item click, and only then read back on OK.
            final boolean[] checkedDays = new boolean[7];
            final WeekDays weekDays = new WeekDays(course.getWeekdayMask().getBits());
            for (int i = 0; i < 7; i++) {
                checkedDays[i] = weekDays.isDaySet(i);
                listView.setItemChecked(i, checkedDays[i]);
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    checkedDays[position] = !checkedDays[position];
                }
            });
            CustomDialog dialog = new CustomDialog(getActivity(), dialogHelper).setDismissFlags(2)
                    .setTitleText(R.string.edit_days).setCustomMessageView(listView).setButton(2, R.string.cancel, null)
                    .setButton(1, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (int i = 0; i < 7; i++) {
                                if (checkedDays[i]) {
                                    weekDays.addDay(i);
                                } else {
                                    weekDays.removeDay(i);
                                }
                            }
                            // An empty selection shows a toast and keeps the dialog open without
                            // touching the course.
                            if (weekDays.countDays() == 0) {
                                showToast(R.string.err_no_days);
                            } else {
                                course.setWeekdayMask(weekDays);
                                updateSummary();
                                dialogHelper.dismissCurrent();
                            }

                        }
                    });
            dialogHelper.showCustomDialog(dialog, null);
        }
    };
    /**
     * Time picker for one-time courses; it writes hour and minute into the course's default time
     * object in place and uses a 24-hour view.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    course.getDefaultTime().setHours(hourOfDay);
                    course.getDefaultTime().setMinutes(minute);
                    updateSummary();
                }
            }, course.getDefaultTime().getHours(), course.getDefaultTime().getMinutes(), true);

            dialogHelper.showDialogWithCancel(dialog, null);
        }
    };
    /**
     * When billing reports premium, lifts the reminder cap and writes it into the arguments so
     * onCreate restores it after recreation; the container is updated only if views exist.
     */
    private BillingService.Listener sessionListener = new BillingService.Listener() {
        @Override
        public void onStateChanged() {
            if (BillingManager.getInstance().isPremium()) {
                maxCount = 9999;
                getArguments().putInt(MAX_COUNT_KEY, maxCount);
                if (viewCreated) {
                    timesContainer.setMax(9999);
                }
            }
        }
    };

    /**
     * The host activity implements this; onAttach casts it.
     */
    public interface Listener {
        void onSaved();

        void onClose();
    }

}
