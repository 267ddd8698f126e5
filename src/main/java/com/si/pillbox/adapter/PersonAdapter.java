/*
 * Shows people (Compartment items) in a list with a colored initial badge and a name, and handles
 * the inherited row popup menu. Edit sends the person to the listener given to attachRepository,
 * and remove hands a delete request to the CourseDeleter. Share exports the person as a JSON
 * backup for premium users and otherwise shows a snackbar on the parent view. The structure
 * mirrors DrugAdapter, with people and their views in place of medicines.
 */
package com.si.pillbox.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.si.pillbox.R;
import com.si.pillbox.backup.Consumer;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.callback.CourseDeleter;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.backup2.BackupFiles;
import com.si.pillbox.backup2.BackupJsonExporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PersonAdapter extends BaseMenuAdapter {

    /**
     * Declared static, so it holds no reference to the adapter.
     */
    public static class PersonViewHolder {
        public TextView initialView;
        public TextView nameView;
        public ImageView menuView;
    }

    private List<Compartment> persons = new ArrayList<>();

    private CourseDeleter personRepository;
    private WeakReference<Consumer<Compartment>> listenerRef;
    private WeakReference<View> parentViewRef;

    public PersonAdapter(Context context) {
        super(context);
    }

    /**
     * Binds a new or reused row; the holder must already be the row's plain tag.
     */
    private void bindView(View convertView, int position) {
        PersonViewHolder holder = (PersonViewHolder) convertView.getTag();
        Compartment person = persons.get(position);

        holder.nameView.setText(person.getName());
		// The whole row and the menu icon both open the same popup; the menu data uses its own tag
		// key, so the holder stays reachable.
		attachMenu(position, convertView, R.menu.menu_actions);

        attachMenu(position, holder.menuView, R.menu.menu_actions);

        // An empty name skips the badge, so substring(0, 1) never runs on an empty string; the
        // badge then keeps whatever it showed before.
        if (person.getName().length() > 0) {
            // The badge shows the first character. Its background, which must be a
            // GradientDrawable in item_person, is tinted with the person's index used as a color
            // value.
            holder.initialView.setText(
                    person.getName().substring(0, 1)
            );
            ((GradientDrawable) holder.initialView.getBackground()).setColor(person.getIndex());
        }
    }

    public PersonAdapter setParentView(View parentView) {
        this.parentViewRef = new WeakReference<View>(parentView);
        return this;
    }

    public PersonAdapter attachRepository(CourseDeleter repository, Consumer<Compartment> listener) {
        personRepository = repository;
        listenerRef = new WeakReference<Consumer<Compartment>>(listener);
        return this;
    }

    /**
     * Keeps the given list itself and refreshes the view.
     */
    public PersonAdapter setPersons(List<Compartment> persons) {
        this.persons = persons;
        notifyDataSetChanged();
        return this;
    }

    public Compartment getPerson(int position) {
        return position < persons.size() ? persons.get(position) : null;
    }

    @Override public void onMenuAction(int position, int action) {
        switch (action) {
            case R.id.action_edit: {
                // Needs attachRepository to have been called beforehand.
                listenerRef.get().add(persons.get(position));
                break;
            }
            case R.id.action_remove: {
                CourseDeleter.DeleteRequest request = new CourseDeleter.DeleteRequest();
                // A non-forced delete request is handed to the deleter.
                request.force = false;
                request.person = persons.get(position);

                personRepository.deletePerson(request);

                break;
            }
            case R.id.action_share: {
                // Sharing requires premium; the snackbar needs the parent view set through
                // setParentView.
                if (BillingManager.getInstance().isPremium()) {
                    sharePerson(position);
                } else {
                    //Making snackbar
                    BackupFiles.makeSnackbar(
                            getContext(),
                            parentViewRef.get(),
                            getContext().getString(R.string.need_premium_for_backup)
                    ).show();
                }
                break;
            }
        }
    }

    protected void initHolder(final int position, PersonViewHolder holder, View convertView) {
        holder.initialView = (TextView) convertView.findViewById(R.id.txt_first_letter);
        holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
        holder.menuView = (ImageView) convertView.findViewById(R.id.img_more_menu);

        convertView.setTag(holder);
    }

    public List<Compartment> getPersons() {
        return this.persons;
    }

    /**
     * Writes the person's JSON export to a backup file, then shows a snackbar with the title that
     * writeBackupFile returns.
     */
    public void sharePerson(final int position) {
        String title = BackupFiles.writeBackupFile(
                new BackupJsonExporter().exportUser(persons.get(position)), getContext());
        BackupFiles.showBackupSavedSnackbar(getContext(), parentViewRef.get(), title);
    }

    protected Consumer<Compartment> getListener() {
        return listenerRef.get();
    }

    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Object getItem(int position) {
        return getPerson(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when the position is past the end of the list.
        return getPerson(position) == null ? -1 : getPerson(position).getEntityId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row and prepares its holder only when no view is passed in; recycled rows are
        // just rebound.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_person, null);

            PersonViewHolder holder = new PersonViewHolder();
            initHolder(position, holder, convertView);
        }
        bindView(convertView, position);
        return convertView;
    }

}
