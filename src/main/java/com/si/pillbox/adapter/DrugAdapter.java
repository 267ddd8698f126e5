/*
 * Shows medicines in a list with name, stock amount and a stock-level icon, and handles the row
 * popup menu inherited from BaseMenuAdapter. Edit sends the medicine to the listener given to
 * attachRepository, and remove sends a delete request to the DoseRefillManager. Share exports the
 * medicine as a JSON backup file, for premium users only. Tapping the status icon shows a toast
 * describing the stock level. The listener and the snackbar parent view are held weakly and have
 * to be set before the menu actions use them.
 */
package com.si.pillbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.backup.Consumer;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.callback.DoseRefillManager;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.backup2.BackupFiles;
import com.si.pillbox.backup2.BackupJsonExporter;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.functional.TextFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DrugAdapter extends BaseMenuAdapter {

    public class DrugViewHolder {
        public TextView nameView;
        public TextView countView;
        public ImageView iconView;
        public ImageView menuView;
    }

    private List<Medicine> drugs = new ArrayList<>();

    private DoseRefillManager drugRepository;
    /**
     * Weak references, so the adapter does not keep the listener or the parent view alive; get()
     * returns null once they are collected.
     */
    private WeakReference<Consumer<Medicine>> listenerRef;
    private WeakReference<View> parentViewRef;

    /**
     * Kept so the previous toast can be cancelled before a new one is made.
     */
    private Toast toast;

    private View.OnClickListener statusClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The status icon's tag is set to its medicine in bindView.
            Medicine drug = (Medicine) v.getTag();

            if (toast != null) {
                toast.cancel();
            }

            // Stock below 0.01 counts as empty, which also catches tiny non-zero remainders.
            if (drug.getStock() < 0.01) {
                toast = AlarmScheduler.makeToast(getContext(), R.string.drug_status_empty);
            } else {
                String count = "";

                Medicine.StockLevel level = drug.getStockLevel();
                switch (level) {
                    // FULL makes its own toast and returns, skipping the shared attention message
                    // below.
                    case FULL:
                        toast = AlarmScheduler.makeToast(getContext(), R.string.drug_status_full);
                        return;
                    case REFILL:
                        // Formats the fixed number 2 with its unit from arr_days for the attention
                        // message; ATTENTION uses 5 the same way. Any other level leaves count
                        // empty.
                        count = TextFormatter.formatIntWithUnit(
                                getContext(),
                                2,
                                R.array.arr_days
                        );
                        break;
                    case ATTENTION:
                        count = TextFormatter.formatIntWithUnit(
                                getContext(),
                                5,
                                R.array.arr_days
                        );
                        break;
                }

                toast = AlarmScheduler.makeToast(getContext(),
                        getContext().getString(R.string.drug_status_attention, count)
                );
            }
        }
    };

    public DrugAdapter(Context context) {
        super(context);
    }

    public DrugAdapter setParentView(View parentView) {
        this.parentViewRef = new WeakReference<View>(parentView);
        return this;
    }

    public DrugAdapter attachRepository(DoseRefillManager repository, Consumer<Medicine> listener) {
        drugRepository = repository;
        listenerRef = new WeakReference<Consumer<Medicine>>(listener);
        return this;
    }

    /**
     * Keeps the given list itself, so later changes to it appear on the next refresh.
     */
    public DrugAdapter setDrugs(List<Medicine> drugs) {
        this.drugs = drugs;
        notifyDataSetChanged();
        return this;
    }

    public Medicine getDrug(int position) {
        // Returns null for any position at or past the end of the list, which AddDrugAdapter
        // relies on for its extra row.
        return position < drugs.size() ? drugs.get(position) : null;
    }

    @Override
    public void onMenuAction(int position, int action) {
        switch (action) {
            case R.id.action_edit: {
                // Needs attachRepository to have been called; what editing does is up to the
                // listener.
                listenerRef.get().add(drugs.get(position));
                break;
            }
            case R.id.action_remove: {
                DoseRefillManager.RefillRequest deleteRequest = new DoseRefillManager.RefillRequest();
                // A non-forced request is passed on; what deleteDrug does with it is decided by the
                // repository.
                deleteRequest.forced = false;
                deleteRequest.pill = drugs.get(position);

                drugRepository.deleteDrug(deleteRequest);
                break;
            }
            case R.id.action_share: {
                // Sharing is for premium users; everyone else gets a snackbar on the parent view
                // instead.
                if (BillingManager.getInstance().isPremium()) {
                    shareDrug(position);
                } else {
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

    /**
     * Looks up the row's views once and stores the holder as the row's plain tag; position is not
     * used here.
     */
    protected void initHolder(final int position, DrugViewHolder holder, View convertView) {
        holder.nameView = (TextView) convertView.findViewById(R.id.txt_drug_name);
        holder.countView = (TextView) convertView.findViewById(R.id.txt_count);
        holder.iconView = (ImageView) convertView.findViewById(R.id.img_status);
        holder.menuView = (ImageView) convertView.findViewById(R.id.img_more_menu);

        convertView.setTag(holder);
    }

    protected void bindView(View convertView, int position) {
        DrugViewHolder holder = (DrugViewHolder) convertView.getTag();
        Medicine drug = drugs.get(position);

        holder.nameView.setText(drug.getName());
        holder.countView.setText(drug.getType().formatAmount(drug.getStock()));
        // Defaults to the full icon; only ATTENTION and REFILL change it.
        int statusRes = R.drawable.ic_drug_full;
        switch (drug.getStockLevel()) {
            case ATTENTION:
                statusRes = R.drawable.ic_drug_attention;
                break;
            case REFILL:
                statusRes = R.drawable.ic_drug_refill;
                break;
        }
        holder.iconView.setImageResource(statusRes);
        holder.iconView.setTag(drug);
        holder.iconView.setOnClickListener(statusClickListener);

        // The menu is attached to both the icon and the whole row, so either one opens it. The
        // menu data uses its own tag key and leaves the holder tag intact.
        attachMenu(position, holder.menuView, R.menu.menu_actions);
        attachMenu(position, convertView, R.menu.menu_actions);
    }

    protected List<Medicine> getDrugs() {
        return drugs;
    }

    public void shareDrug(final int position) {
        // Writes the medicine's JSON export to a backup file, then shows a snackbar with the title
        // that writeBackupFile returns.
        String title = BackupFiles.writeBackupFile(
                new BackupJsonExporter().exportDrug(drugs.get(position)), getContext());
        BackupFiles.showBackupSavedSnackbar(getContext(), parentViewRef.get(), title);
    }

    protected Consumer<Medicine> getListener() {
        return listenerRef.get();
    }

    @Override
    public int getCount() {
        return drugs.size();
    }

    @Override
    public Object getItem(int position) {
        return getDrug(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when the position has no medicine.
        return getDrug(position) == null ? -1 : getDrug(position).getEntityId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated and given a holder; reused rows keep theirs and are just
        // rebound.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_drug, null);

            DrugViewHolder holder = new DrugViewHolder();
            initHolder(position, holder, convertView);
        }
        bindView(convertView, position);
        return convertView;
    }

}
