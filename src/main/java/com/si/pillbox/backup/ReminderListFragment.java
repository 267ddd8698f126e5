/*
 * Shows upcoming reminders loaded by an EventLoader over the course table. The first reminder
 * appears in a large header with a clock, time, doses, drug names and person initials, and all
 * reminders are listed below by the inner ReminderAdapter. Loading starts from onResume when the
 * database version moves, or from onItem. The loader then calls showEvents, which filters the
 * events, refreshes header and rows and notifies the activity's OnChangeListener. Row menus edit a
 * course in EditorActivity, delete it through the loader, or export it as a JSON backup file for
 * premium users. The host activity must implement Validatable.OnChangeListener, since onAttach
 * casts it.
 */
package com.si.pillbox.backup;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.activities.EditorActivity;
import com.si.pillbox.adapter.BaseMenuAdapter;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.callback.EventLoader;
import com.si.pillbox.callback.EventsView;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.VersionCounter;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.util.CommonUtils;
import com.si.pillbox.backup2.BackupFiles;
import com.si.pillbox.backup2.BackupJsonExporter;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.functional.CollectionUtils;
import com.si.pillbox.model2.ScheduleItem;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.views.ClockView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReminderListFragment extends ListFragment implements Validatable, Labeled, EventsView {

    public static final String TAG = ReminderListFragment.class.getSimpleName();

    /**
     * Set to an empty list by the adapter constructor and replaced on each showEvents. The adapter
     * reads it directly, and the header shows element 0.
     */
    private List<ScheduleItem> reminders;
    private ReminderAdapter adapter;
    /**
     * The host activity, set in onAttach and cleared in onDetach; showEvents uses its null value
     * to tell that no screen is attached.
     */
    private Validatable.OnChangeListener listener;
    private VersionCounter version = new VersionCounter();
    private ClockView clockView;
    private View headerView;
    /**
     * Assigned in onCreateView; updateHeader writes into these views.
     */
    private TextView dosesText, timeText, drugNameText;
    private ViewGroup personsContainer;
    private View root, divider;

    private EventLoader eventLoader;
    private DialogManager dialogs = new DialogManager();

    /**
     * The loader is built with the instance; its callback is set in onCreate and cleared through
     * clear in onDestroy.
     */
    public ReminderListFragment() {
        eventLoader = new EventLoader(DatabaseManager.getInstance().getCourseTable());
    }

    /**
     * Lists each dose as amount, space and unit short name, separated by ", ". A course with no
     * doses gives "".
     */
    private String formatDoses(Treatment course) {
        StringBuilder sb = new StringBuilder();
        // The first flag puts the ", " separator only between entries, never before the first one.
        boolean first = true;
        for (Dose dose : course.getDoses()) {
            if (!first)
                sb.append(", ");
            else
                first = false;
            sb.append(dose.getAmount()).append(" ").append(dose.getMedicine().getType().getShortName());
        }
        return sb.toString();
    }

    /**
     * Starts from the intake time and adds the event day, read from sortKey as epoch milliseconds.
     * The same day gives the time alone, and tomorrow puts the tomorrow string before it. When
     * isWithinSixDays holds, the full weekday name in the default locale follows the time, as in
     * "<time>, Friday". Anything later is replaced by the default-format date, dropping the time.
     */
    private String formatTime(ScheduleItem reminder) {
        String time = reminder.intake.getTime().toString();

        Date eventDate = new Date(reminder.sortKey);
        if (!CommonUtils.isSameDay(eventDate)) {
            if (CommonUtils.isTomorrow(eventDate)) {
                time = getString(R.string.tomorrow) + ", " + time;
            } else if (CommonUtils.isWithinSixDays(eventDate)) {
                time += ", " + new SimpleDateFormat("EEEE", Locale.getDefault()).format(eventDate);
            } else {
                time = SimpleDateFormat.getDateInstance().format(eventDate);
            }
        }
        return time;
    }

    private void updateHeader() {
        // The header shows reminders.get(0), so list order decides which reminder appears there.
        // It is hidden when the list is empty or the screen is compact.
        if (reminders != null && reminders.size() != 0 && !AlarmScheduler.isCompact(getActivity())) {
            headerView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            ScheduleItem reminder = reminders.get(0);
            TimeOfDay time = reminder.intake.getTime();
            clockView.setValues(time.getHours(), time.getMinutes());
            timeText.setText(formatTime(reminder));
            dosesText.setText(formatDoses(reminder.treatment));
            drugNameText.setText(formatDrugNames(reminder.treatment));
            showPersonSymbols(personsContainer, reminder.treatment.getCompartments());
        } else {
            headerView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the container, then adds at most four symbols; with five compartments the loop breaks
     * after the fourth. Each symbol shows the uppercased first letter of the name, so names must
     * be non-empty or substring(0, 1) throws.
     */
    private void showPersonSymbols(ViewGroup container, List<Compartment> compartments) {
        container.removeAllViews();

        int count = 0;
        for (Compartment person : compartments) {
            View symbol = View.inflate(getActivity(), R.layout.item_person_symbol, null);
            TextView firstLetter = (TextView) symbol.findViewById(R.id.txt_first_letter);
            firstLetter.setText(person.getName().toUpperCase().substring(0, 1));
            // The tag holds the full name, which tagClickListener reads back.
            firstLetter.setTag(person.getName());
            firstLetter.setOnClickListener(tagClickListener);
            // The cast requires the symbol layout's background to be a GradientDrawable. getIndex
            // is used directly as the color int.
            GradientDrawable background = (GradientDrawable) firstLetter.getBackground();
            background.setColor(person.getIndex());
            container.addView(symbol);
            count++;
            if (count >= 4) {
                break;
            }
        }
    }

    // Shows the full name of a person next to the tapped symbol
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        // Kept so a new tap cancels the previous toast instead of queueing behind it.
        private Toast toast;

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), tag, Toast.LENGTH_SHORT);
            // getLocationOnScreen fills x then y, so the toast's top-left corner lands at the
            // symbol's top-left corner.
            int offset[] = new int[2];
            v.getLocationOnScreen(offset);
            toast.setGravity(Gravity.TOP | Gravity.LEFT, offset[0], offset[1]);
            toast.show();
        }
    };

    /**
     * Joins the medicine names of the course's doses.
     */
    private String formatDrugNames(Treatment course) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Dose dose : course.getDoses()) {
            if (!first)
                sb.append(", ");
            else
                first = false;
            sb.append(dose.getMedicine().getName());
        }
        return sb.toString();
    }


    @Override
    public void onItem(int what, Treatment item, Object extra) {
        // Reloads all events regardless of the code, so the list reflects any course change.
        eventLoader.loadEvents(null);
    }

    @Override
    public void onResult(int what, Object extra) {

    }

    @Override
    public void onList(int what, List<Treatment> list, Object extra) {

    }

    @Override
    public void showEvents(List<ScheduleItem> events, Object extra) {

        reminders = CollectionUtils.filter(events, new CollectionUtils.Predicate<ScheduleItem>() {
            @Override
            public boolean test(ScheduleItem ev) {
                // Only events whose treatment postpone count is 0 are listed.
                return ev.treatment.getPostponeCount() == 0;
            }
        });

        // listener is only set between onAttach and onDetach. A retained fragment can get events
        // while detached; onCreateView shows them once a screen attaches it again.
        if (listener == null) {
            return;
        }
        updateHeader();
        adapter.notifyDataSetChanged();
        listener.onEventsChanged();
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onValidated() {
        // Passes the current reminder count and a null course, which opens the editor for a new
        // course; reminders is non-null after onCreate.
        EditorActivity.launch(getActivity(), dialogs, reminders.size(), null);
    }

    @Override
    public boolean isValid() {
        // True once the adapter constructor has created the list, which happens in onCreate.
        return reminders != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(Color.WHITE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OnChangeListener.
        listener = (Validatable.OnChangeListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Creating the adapter also resets reminders to an empty list.
        adapter = new ReminderAdapter(getActivity());
        setListAdapter(adapter);
        eventLoader.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_reminders, container, false);
        headerView = root.findViewById(R.id.item_reminder_head);
        clockView = (ClockView) root.findViewById(R.id.graphical_clock);
        dosesText = (TextView) root.findViewById(R.id.txt_doses);
        drugNameText = (TextView) root.findViewById(R.id.txt_drug_name);
        timeText = (TextView) root.findViewById(R.id.txt_time);
        divider = root.findViewById(R.id.rem_divider);
        personsContainer = (ViewGroup) root.findViewById(R.id.persons_container);
        // Set again because each new ListView from a recreated view needs the retained adapter.
        setListAdapter(adapter);
        // Fills the header from events that arrived while detached, or hides it when there are
        // none.
        updateHeader();
        return root;
    }

    @Override
    public void onDestroy() {
        // Paired with setCallback in onCreate so the loader stops calling back into a destroyed
        // fragment.
        eventLoader.clear();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        dialogs.hideCurrent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when syncFrom reports a new database version; otherwise the retained list
        // is kept.
        if (version.syncFrom(DatabaseManager.getInstance().version())) {
            eventLoader.loadEvents(null);
        }

        dialogs.showCurrent();
    }

    /**
     * Adds one trailing empty row after the reminders: getCount is 0 for no reminders and size + 1
     * otherwise. For example, three reminders give four rows, with index 3 being the empty view.
     */
    private class ReminderAdapter extends BaseMenuAdapter {

        // Marks the trailing empty row so it is not reused as a reminder row
        private Object emptyTag = new Object();

        public ReminderAdapter(Context context) {
            super(context);
            // Writes the outer fragment's field, so the adapter and the header share one list
            // until showEvents replaces it.
            ReminderListFragment.this.reminders = new ArrayList<>();
        }

        private void createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.timeView = (TextView) convertView.findViewById(R.id.txt_time);
            holder.drugNameView = (TextView) convertView.findViewById(R.id.txt_drug_name);
            holder.daysView = (TextView) convertView.findViewById(R.id.txt_days);
            holder.personsContainer = (ViewGroup) convertView.findViewById(R.id.persons_container);
            convertView.setTag(holder);
        }

        /**
         * Fills a reminder row through its holder. A one-off treatment shows its start date, while
         * other treatments show a description of the weekday mask.
         */
        private void bindView(View convertView, int index) {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            ScheduleItem reminder = getReminder(index);
            // A one-off treatment is described with its start date; otherwise the weekday mask is
            // described.
            if (reminder.treatment.isOnce()) {
                String date = SimpleDateFormat.getDateInstance().format(reminder.treatment.getStartDate());
                holder.daysView.setText(getString(R.string.once_desc, date));
            } else {
                holder.daysView.setText(CommonUtils.describeDays(getContext(), reminder.treatment.getWeekdayMask()));
            }
            holder.drugNameView.setText(formatDrugNames(reminder.treatment));
            holder.timeView.setText(reminder.intake.getTime().toString());
            // Layouts without graphical_clock fall back to img_more_menu, so the action menu is
            // attached to the whole row and to whichever of the two views exists.
            holder.clockView = convertView.findViewById(R.id.graphical_clock);
            if (holder.clockView == null) {
                holder.clockView = convertView.findViewById(R.id.img_more_menu);
            }
            attachMenu(index, convertView, R.menu.menu_actions);
            attachMenu(index, holder.clockView, R.menu.menu_actions);

            List<Compartment> compartments = reminder.treatment.getCompartments();
            showPersonSymbols(holder.personsContainer, compartments);
        }


        private View createEmptyView() {
            View emptyView = View.inflate(getContext(), R.layout.empty, null);
            emptyView.setTag(emptyTag);
            return emptyView;
        }

        private class ViewHolder {
            public TextView timeView;
            public TextView drugNameView;
            public ViewGroup personsContainer;
            public TextView daysView;
            public View clockView;
        }

        /**
         * Exports only this reminder's treatment to JSON, writes it to a backup file and shows a
         * snackbar with the file name.
         */
        public void shareReminder(int index) {
            ScheduleItem reminder = getReminder(index);
            String jsonCourse = new BackupJsonExporter().exportCourse(reminder.treatment);
            String fileName = BackupFiles.writeBackupFile(jsonCourse, getActivity());
            BackupFiles.showBackupSavedSnackbar(getActivity(), root, fileName);
        }

        @Override
        public void onMenuAction(int index, int menuId) {
            // Edit opens the editor with this row's course, and remove hands the reminder to the
            // loader. Share runs only for premium users; others get a snackbar.
            switch (menuId) {
                case R.id.action_edit:
                    Treatment course = getReminder(index).treatment;
                    EditorActivity.launch(getActivity(), dialogs, reminders.size(), course);
                    break;
                case R.id.action_remove:
                    eventLoader.deleteEvent(getReminder(index));
                    break;
                case R.id.action_share:
                    if (BillingManager.getInstance().isPremium()) {
                        shareReminder(index);
                    } else {
                        BackupFiles.makeSnackbar(getContext(), root,
                                getContext().getString(R.string.need_premium_for_backup)).show();
                    }
                    break;
            }
        }

        public ScheduleItem getReminder(int i) {
            return reminders.get(i);
        }

        @Override
        public int getCount() {
            return reminders.size() == 0 ? 0 : reminders.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getReminder(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever the list is reloaded or reordered.
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // The trailing row is inflated fresh on every call and tagged emptyTag. A recycled
            // view carrying that tag has no holder, so reminder rows inflate a new layout instead
            // of reusing it.
            if (index == getCount() - 1) {
                convertView = createEmptyView();
            } else {
                if (convertView == null || convertView.getTag() == emptyTag) {
                    convertView = View.inflate(getContext(), R.layout.item_reminder, null);
                    createHolder(convertView);
                }
                bindView(convertView, index);
            }
            return convertView;
        }
    }
}
