package com.si.pillbox.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.si.pillbox.PillBoxApp;
import com.si.pillbox.R;
import com.si.pillbox.adapter.SectionedListAdapter;
import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.task.UpdateTask;
import com.si.pillbox.course.base.DataLoader;
import com.si.pillbox.course.base.Listener;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.model.Intake;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.schedule.AlarmReceiver;
import com.si.pillbox.schedule.NotificationHelper;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.util.AppInfo;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.Logger;
import com.si.pillbox.functional.CollectionUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;

/**
 * Lists intakes grouped by compartment or by medicine, all checked at first. Confirming deducts
 * stock for the checked entries.
 */
public class JournalActivity extends android.support.v7.app.AppCompatActivity implements Listener.Callback<Intake> {
    public static final String TAG = JournalActivity.class.getSimpleName();
    public static boolean visible = false;

    private ExpandableListView listView;
    private JournalAdapter adapter;
    private Button okButton;

    private PopupMenu sortMenu;
    private View anchor;
    private DataLoader<Intake> dataSource;

    /**
     * 1 groups by compartment and 2 groups by medicine. Any other value is ignored by sortBy.
     */
    private int sortMode = 1;
    private boolean completed = false;
    private boolean photoMode = false;

    private boolean runAfter = false;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Groups are ordered by compartment name, and within one compartment by date only while
     * ascending. Compartments are matched by identity, not by name.
     */
    private DirectionComparator byUser = new DirectionComparator() {
        public int compareByUser(Intake i1, Intake i2) {
            if (i1.getCompartment() == i2.getCompartment()) {
                if (!isAscending()) {
                    return 0;
                }
                return i1.getDate().compareTo(i2.getDate());
            } else {
                return i1.getCompartment().getName()
                        .compareTo(i2.getCompartment().getName());
            }
        }

        @Override
        public int compare(Intake lhs, Intake rhs) {
            return compareByUser(lhs, rhs);
        }
    };

    /**
     * Same scheme as byUser, keyed on the medicine instead of the compartment.
     */
    private DirectionComparator byDrug = new DirectionComparator() {
        public int compareByDrug(Intake i1, Intake i2) {
            if (i1.getMedicine() == i2.getMedicine()) {
                if (!isAscending()) {
                    return 0;
                }
                return i1.getDate().compareTo(i2.getDate());
            } else {
                return i1.getMedicine().getName()
                        .compareTo(i2.getMedicine().getName());
            }
        }

        @Override
        public int compare(Intake lhs, Intake rhs) {
            return compareByDrug(lhs, rhs);
        }
    };

    /**
     * The menu is built once, so the anchor passed on the first call stays for later shows.
     * Picking the mode already in use does nothing.
     */
    private PopupMenu getSortMenu(View anchor) {
        if (sortMenu == null) {
            sortMenu = new PopupMenu(this, anchor);
            sortMenu.inflate(R.menu.menu_sort);
            sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_sort_by_users: {
                            if (sortMode != 1) {
                                sortBy(1);
                            }
                            return true;
                        }
                        case R.id.action_sort_by_drugs: {
                            if (sortMode != 2) {
                                sortBy(2);
                            }
                            return true;
                        }
                        default:
                            return false;
                    }
                }
            });
        }

        return sortMenu;
    }

    private void showPhoto(CheckedEntry entry) {
        // The photo file name is read from the medicine's notes and resolved against the pictures
        // directory. An empty name or a missing file opens nothing.
        String path = entry.item.getMedicine().getNotes();

        if (!TextUtils.isEmpty(path)) {
            File file = new File(AppInfo.getPicturesDir(this), path);

            if (file.exists()) {
                launchPhoto(file, entry.item);
            }
        }
    }

    private void launchPhoto(File file, Intake entry) {
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("photo_name", entry.getMedicine().getName());
        intent.putExtra("bitmap", file.getAbsolutePath());
        // Request code 12 is matched in onActivityResult to clear photoMode.
        startActivityForResult(intent, 12);

        // Set so that onStop, which runs when the photo viewer covers this screen, does not count
        // the visit as leaving.
        photoMode = true;
    }

    private RowBinder userRowBinder = new RowBinder() {
        @Override
        public void bindItem(ViewHolder holder, CheckedEntry item) {
            String text = timeFormat.format(item.item.getDate()) + "  " + item.item.getMedicine().getName();
            holder.primaryText.setText(text);
            holder.secondaryText.setText(item.item.getMedicine().getType().formatAmount(item.item.getAmount()));
            holder.icon.setImageResource(item.item.getMedicine().getType().getGreenIcon());
        }

        @Override
        public void bindGroup(ViewHolder holder, List<CheckedEntry> items) {
            // The group header comes from the first entry, so a group must not be empty.
            holder.primaryText.setText(items.get(0).item.getCompartment().getName());
            holder.secondaryText.setText("");
            holder.icon.setImageResource(R.drawable.ic_white_person);
        }
    };

    private RowBinder drugRowBinder = new RowBinder() {
        @Override
        public void bindItem(ViewHolder holder, CheckedEntry item) {
            String text = timeFormat.format(item.item.getDate()) + "  " + item.item.getCompartment().getName();
            holder.primaryText.setText(text);
            holder.secondaryText.setText(item.item.getMedicine().getType().formatAmount(item.item.getAmount()));
            holder.icon.setImageResource(R.drawable.ic_green_person);
        }

        @Override
        public void bindGroup(ViewHolder holder, List<CheckedEntry> items) {
            Medicine drug = items.get(0).item.getMedicine();

            holder.primaryText.setText(drug.toString());
            // The header shows the group's total, for example amounts 0.5 and 1 show 1.5.
            float amount = 0;

            for (CheckedEntry entry : items) {
                amount += entry.item.getAmount();
            }

            holder.secondaryText.setText(drug.getType().formatAmount(amount));
            holder.icon.setImageResource(drug.getType().getWhiteIcon());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12) {
            photoMode = false;
        }
    }

    /**
     * setAscending changes the shared comparator and returns that same instance. The flag set last
     * therefore applies wherever that instance is in use, including in onList.
     */
    private void sortBy(int mode) {
        this.sortMode = mode;

        if (sortMode == 1) {
            dataSource.sort(byUser.setAscending(true));
        } else if (sortMode == 2) {
            dataSource.sort(byDrug.setAscending(true));
        }
    }

    private void confirm() {
        for (CheckedEntry entry : adapter) {
            if (entry.checked) {
                Medicine m = entry.item.getMedicine();

                // The stock is clamped at zero, so stock 2 with amount 3 ends at 0, not -1.
                m.setStock(m.getStock() - entry.item.getAmount());

                if (m.getStock() < 0) {
                    m.setStock(0);
                }

                TaskManager.getInstance().getTaskRunner().execute(new UpdateTask<Medicine>(), m);
            }

            // Every listed entry is removed from the data source, checked or not.
            dataSource.remove(entry.item);
        }

        // Set before finish() so that onStop skips the notification and alarm branch.
        completed = true;
        Scheduler.getInstance().processPostponed();
        finish();
    }

    private void expandAllGroups() {
        for (int i = 0; i < adapter.getGroupCount(); ++i) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void onItem(int code, Intake intake, Object extra) {

    }

    @Override
    public void onResult(int code, Object extra) {

    }

    @Override
    public void onList(int code, List<Intake> list, Object extra) {

        Comparator<CheckedEntry> comparator;

        // The binder has to match the grouping, because each binder reads a different field for
        // the header.
        if (sortMode == 1) {
            comparator = new ItemComparator(byUser.setAscending(false));
            adapter.setBinder(userRowBinder);
        } else {
            comparator = new ItemComparator(byDrug.setAscending(false));
            adapter.setBinder(drugRowBinder);
        }

        List<CheckedEntry> entries = CollectionUtils.map(list, new CollectionUtils.Mapper<Intake, CheckedEntry>() {
            @Override
            public CheckedEntry apply(Intake element) {
                // Every entry starts checked.
                return new CheckedEntry(element, true);
            }
        });

        adapter.setItems(entries, comparator);

        // Done after setItems so the group count is current.
        expandAllGroups();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PillBoxApp.applyLocaleOverride(getBaseContext());
        setContentView(R.layout.activity_journal);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setSubtitle(R.string.skipped);
        }

        listView = (ExpandableListView) findViewById(R.id.expandable_list);

        okButton = (Button) findViewById(R.id.btn_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        adapter = new JournalAdapter(this, userRowBinder, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedEntry entry = (CheckedEntry) v.getTag(R.id.journal_item);

                if (entry != null) {
                    showPhoto(entry);
                }
            }
        });

        listView.setAdapter(adapter);

        dataSource = new DataLoader<>(DatabaseManager.getInstance().getJournalTable());

        // Restored so that a recreation while the photo viewer is open still keeps onStop from
        // posting.
        if (savedInstanceState != null) {
            photoMode = savedInstanceState.getBoolean("PHOTO_MODE");
        }

        AnalyticsHelper.sendScreenView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_journal, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        if (action != null) {
            // runAfter is only ever set to true here, and onStop uses it to send the start-alarm
            // broadcast.
            if (action.equals("run_after")) {
                runAfter = true;
            }
        }

        sortBy(sortMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_sort) {
            anchor = findViewById(R.id.action_sort);
            PopupMenu menu = getSortMenu(anchor);
            menu.show();
            return true;
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("PHOTO_MODE", photoMode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Attached while started and detached in onStop, so callbacks only arrive while the screen
        // is at least started.
        dataSource.setCallback(this);
        sortBy(sortMode);
        visible = true;
        NotificationHelper.getInstance(getApplicationContext()).removeNotification(3);
        NotificationHelper.getInstance(getApplicationContext()).updateNotifications(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        visible = false;
        dataSource.clear();

        // Leaving without confirming, other than to view a photo, posts a silenced notification of
        // type 4. When runAfter is set, it also broadcasts the start-alarm action to
        // AlarmReceiver.
        if (!completed && !photoMode) {
            Logger.debug(TAG, "Accepted!");
            NotificationHelper.getInstance(getApplicationContext()).silence().addNotificationOfType(4);

            if (runAfter) {
                Intent intent = new Intent(this, AlarmReceiver.class);
                intent.setAction("com.si.start_alarm");
                intent.putExtra("from", false);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Pairs an intake with its mutable checkbox state. confirm() reads the state and the checkbox
     * listeners write it.
     */
    private static class CheckedEntry {
        public Intake item;
        public boolean checked;

        public CheckedEntry(Intake item, boolean checked) {
            this.item = item;
            this.checked = checked;
        }
    }

    /**
     * Lets the Intake comparators sort the adapter's wrapped entries.
     */
    private static class ItemComparator implements Comparator<CheckedEntry> {
        private Comparator<Intake> delegate;

        public ItemComparator(Comparator<Intake> delegate) {
            this.delegate = delegate;
        }

        @Override
        public int compare(CheckedEntry e1, CheckedEntry e2) {
            return delegate.compare(e1.item, e2.item);
        }
    }

    // When the flag is false, entries of the same group compare equal instead of by date
    private static abstract class DirectionComparator implements Comparator<Intake> {
        private boolean ascending = true;

        public DirectionComparator setAscending(boolean ascending) {
            this.ascending = ascending;
            return this;
        }

        public boolean isAscending() {
            return ascending;
        }
    }

    private interface RowBinder {
        void bindItem(ViewHolder holder, CheckedEntry item);

        void bindGroup(ViewHolder holder, List<CheckedEntry> items);
    }

    private static class ViewHolder {
        public View root;
        public ImageView icon;
        public TextView primaryText;
        public TextView secondaryText;
        public CheckBox checkBox;
        public int groupPosition;
        public int childPosition;
    }

    public static class JournalAdapter extends SectionedListAdapter<CheckedEntry> {

        /**
         * The binder is held weakly, as the binders are activity fields. The click listener given
         * at creation has no other reference, so it is held here; getChildView checks it for null.
         */
        private WeakReference<RowBinder> binderRef;
        private View.OnClickListener clickListener;

        public JournalAdapter(Context context, RowBinder binder, View.OnClickListener clickListener) {
            super(context);
            setBinder(binder);
            this.clickListener = clickListener;
        }

        /**
         * The checkbox is tagged with its holder so that the shared listeners can find the row's
         * positions.
         */
        private void bindHolder(View rootView) {
            ViewHolder holder = new ViewHolder();
            holder.root = rootView;
            holder.primaryText = (TextView) rootView.findViewById(R.id.primary_text);
            holder.secondaryText = (TextView) rootView.findViewById(R.id.secondary_text);
            holder.icon = (ImageView) rootView.findViewById(R.id.icon);
            holder.checkBox = (CheckBox) rootView.findViewById(R.id.checkbox);
            holder.checkBox.setTag(holder);
            rootView.setTag(R.id.journal_holder, holder);
        }

        /**
         * Ticking a group sets every entry in it to the group checkbox's state.
         */
        private View.OnClickListener groupCheckListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();

                for (CheckedEntry item : getGroupItems(holder.groupPosition)) {
                    item.checked = ((CheckBox) v).isChecked();
                }

                notifyDataSetChanged();
            }
        };

        private View.OnClickListener childCheckListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();

                // Positions come from the holder, which is rebound on every getChildView.
                CheckedEntry item = getChild(holder.groupPosition, holder.childPosition);
                item.checked = ((CheckBox) v).isChecked();

                // Invalidating redraws the group rows, so the group checkbox picks up the new
                // state.
                notifyDataSetInvalidated();
            }
        };

        /**
         * True only when every entry is checked, and also true for an empty group.
         */
        private boolean isGroupChecked(int group) {
            for (CheckedEntry entry : getGroupItems(group)) {
                if (!entry.checked) {
                    return false;
                }
            }

            return true;
        }

        public void setBinder(RowBinder binder) {
            binderRef = new WeakReference<>(binder);
        }

        @Override
        public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_journal_child, null);
                bindHolder(convertView);
            }

            ViewHolder childHolder = (ViewHolder) convertView.getTag(R.id.journal_holder);

            // Views are recycled, so the positions must be rewritten on every bind.
            childHolder.groupPosition = groupPos;
            childHolder.childPosition = childPos;
            CheckedEntry checkedEntry = getChild(groupPos, childPos);
            childHolder.checkBox.setChecked(checkedEntry.checked);
            childHolder.checkBox.setOnClickListener(childCheckListener);
            // The click listener reads this tag to find the entry whose photo to show.
            childHolder.root.setTag(R.id.journal_item, checkedEntry);

            if (clickListener != null) {
                childHolder.root.setOnClickListener(clickListener);
            }

            binderRef.get().bindItem(childHolder, getChild(groupPos, childPos));

            return convertView;
        }

        @Override
        public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_journal_group, null);
                bindHolder(convertView);
            }

            ViewHolder groupHolder = (ViewHolder) convertView.getTag(R.id.journal_holder);
            groupHolder.groupPosition = groupPos;
            groupHolder.checkBox.setChecked(isGroupChecked(groupPos));
            groupHolder.checkBox.setOnClickListener(groupCheckListener);
            binderRef.get().bindGroup(groupHolder, getGroupItems(groupPos));

            return convertView;
        }
    }
}
