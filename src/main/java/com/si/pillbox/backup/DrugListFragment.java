/*
 * Shows the user's medicines in a list and opens an add/edit dialog that collects a name, a stock
 * count, a dosage form and an optional photo, then hands the result to a DoseRefillManager. The
 * manager reports back through onItem, onResult and onList. List results rebuild a lowercase name
 * map, which the add dialog's watcher uses to spot names that already exist. A PhotoFragment,
 * added once in onCreateView, delivers photos through setPhotoFile, and the dialog's confirm
 * button later renames that file. Taps on the built-in header image spawn pill icons that a Timer
 * moves, and feed a decaying score driven by a CountDownTimer; onResume starts both timers and
 * onPause stops them.
 */
package com.si.pillbox.backup;

import android.app.ListFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.si.pillbox.R;
import com.si.pillbox.activities.MainActivity;
import com.si.pillbox.activities.WizardActivity;
import com.si.pillbox.adapter.DrugAdapter;
import com.si.pillbox.adapter.ItemTypeSpinnerAdapter;
import com.si.pillbox.callback.DoseRefillManager;
import com.si.pillbox.course.base.Listener;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.VersionCounter;
import com.si.pillbox.fragments.photo.PhotoCallback;
import com.si.pillbox.fragments.photo.PhotoFragment;
import com.si.pillbox.fragments.photo.PhotoRequest;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.AppInfo;
import com.si.pillbox.util.BitmapLoader;
import com.si.pillbox.util.CommonUtils;
import com.si.pillbox.util.Logger;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.model2.DosageForm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the callback target for DoseRefillManager, the photo picker and its host screen;
 * onValidated opens an empty add dialog and isValid always returns true.
 */
public class DrugListFragment extends ListFragment implements PhotoCallback, Validatable, Consumer<Medicine>, Labeled, Listener.Callback<Medicine> {
    /**
     * Used both as the log tag and as the value getTitle returns.
     */
    public static final String TAG = DrugListFragment.class.getSimpleName();

    /**
     * Optional header supplied through setHeaderView; when it is null, onActivityCreated uses the
     * built-in image header with the tap animation instead.
     */
    private View headerView;
    private DrugAdapter adapter;
    /**
     * The fragment registers itself as this manager's callback in onCreate and clears the manager
     * in onDestroy.
     */
    private DoseRefillManager drugPresenter = new DoseRefillManager();
    /**
     * Compared with the database version in onResume, so loadAll runs only when syncFrom reports a
     * change.
     */
    private VersionCounter updateChecker = new VersionCounter();
    /**
     * Replaced as a whole by onList; the add dialog's suggestion list is built from whatever list
     * this field holds when the dialog opens.
     */
    private List<Medicine> drugs = new ArrayList<>();
    /**
     * Keyed by lowercased name, so two medicines whose names differ only in case share one key and
     * the later one in list order wins.
     */
    private Map<String, Medicine> drugsByName = new TreeMap<>();
    /**
     * View of the most recently inflated add dialog; the progress and photo callbacks touch it
     * only when it is non-null, and it is not cleared after the dialog closes.
     */
    private View dialogView;
    private ImageView headerImage;
    private DialogManager dialogManager = new DialogManager();
    /**
     * Name of the last photo file delivered by setPhotoFile; add resets it to null each time a
     * dialog opens.
     */
    private String photoName;
    private ViewGroup rootView;

    //header icons
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // lastTapTime starts at 0, so the first tap's span is huge and it scores nothing.
                long span = System.currentTimeMillis() - lastTapTime;
                if (span < 200) {
                    score += 200 - span;
                }
                lastTapTime = System.currentTimeMillis();
                FallingIcon fallingIcon = new FallingIcon();
                Random rand = new Random();
                // dx falls in -9..20 and dy in -19..-10, so every icon starts moving upward; a dx
                // between -4 and 4 is replaced by 5, so the icon drifts right.
                fallingIcon.dx = 20 - rand.nextInt(30);
                fallingIcon.dy = -10 - rand.nextInt(10);
                if (Math.abs(fallingIcon.dx) < 5) {
                    fallingIcon.dx = 5;
                }
                if (Math.abs(fallingIcon.dy) < 5) {
                    fallingIcon.dy = 5;
                }
                ImageView icon = new ImageView(getActivity());
                icon.setImageResource(pillIcons[rand.nextInt(pillIcons.length)]);
                // The spin direction follows the sign of dx, and the icon fades out over 1500 ms
                // while the timer moves it.
                icon.animate().rotationBy(fallingIcon.dx > 0 ? 460 : -460).alpha(0f).setDuration(1500).start();
                // The icon is added to the touched view's grandparent with RelativeLayout params;
                // moveIcon later casts its params back to RelativeLayout.LayoutParams.
                ViewGroup rootView = (ViewGroup) v.getParent().getParent();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Event coordinates are relative to the touched view; subtracting 30 px shifts the
                // icon up and left of the finger.
                params.leftMargin = (int) event.getX() - 30;
                params.topMargin = (int) event.getY() - 30;
                rootView.addView(icon, params);
                fallingIcon.icon = icon;
                // The timer thread reads this set's size while the UI thread adds and removes
                // entries, which is why it is built over a ConcurrentHashMap.
                icons.add(fallingIcon);
            }
            return false;
        }
    };
    /**
     * The touch listener picks one of these drawables at random for each spawned icon.
     */
    private static final int[] pillIcons = new int[]{
            R.drawable.ic_green_pill, R.drawable.ic_green_drop,
            R.drawable.ic_green_ampoule, R.drawable.ic_weight_green};
    private Set<FallingIcon> icons = Collections.newSetFromMap(new ConcurrentHashMap<FallingIcon, Boolean>());
    private double score = 0;
    private long lastTapTime = 0;
    private Timer animationTimer;
    /**
     * Prevents onResume from starting scoreTimer again while it is already running; onPause resets
     * it.
     */
    private boolean timerRunning = false;
    // The tap score decays on every tick; reaching 7500 shows a message
    private CountDownTimer scoreTimer = new CountDownTimer(60000, 600) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick removes 1% of the score; for example, 1000 becomes 990 and then 980.1.
            score -= score / 100;
            // Any exception while updating the view is printed and sent to Crashlytics, so the
            // timer keeps ticking.
            try {
                scoreView.setText(String.format(Locale.getDefault(), "%.0f / 7500", score));
                // The score label is shown above 50 and hidden at or below 50; checking the
                // current visibility avoids setting it again on every tick.
                if (score > 50 && scoreView.getVisibility() != View.VISIBLE) {
                    scoreView.setVisibility(View.VISIBLE);
                } else if (score <= 50 && scoreView.getVisibility() == View.VISIBLE) {
                    scoreView.setVisibility(View.GONE);
                }
                // The score is reset to zero before the toast, so the message fires once per climb
                // to 7500.
                if (score >= 7500) {
                    score = 0;
                    showImpossible();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }

        void showImpossible() {
            Toast.makeText(getActivity(), "Impossible!!! Really? How have you done it???", Toast.LENGTH_LONG).show();
            // Sends a synthetic exception to Crashlytics as a marker that the score was reached.
            Crashlytics.logException(new Exception("Score!"));
        }

        @Override
        public void onFinish() {
            scoreTimer.start();
        }
    };
    private TextView scoreView;

    /**
     * Builder-style setters return this so calls can be chained; they take effect only if called
     * before onCreate and onActivityCreated read the fields.
     */
    public DrugListFragment setHeaderView(View headerView) {
        this.headerView = headerView;
        return this;
    }

    public DrugListFragment setAdapter(DrugAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /**
     * Does nothing; this fragment shows picked photos in setPhotoFile instead.
     */
    @Override
    public void onPhotoLoaded(Bitmap bitmap) {

    }

    /**
     * Progress is toggled inside the current dialog view and ignored when no dialog has been
     * inflated.
     */
    @Override
    public void showProgress() {
        if (dialogView != null) {
            dialogView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (dialogView != null) {
            dialogView.findViewById(R.id.progress_container).setVisibility(View.GONE);
        }
    }

    /**
     * Codes 1, 2 and 4 each show their own toast; any other code is ignored.
     */
    @Override
    public void showError(int errorCode) {
        switch (errorCode) {
            case 1:
                Toast.makeText(getActivity(), R.string.no_permissions, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(getActivity(), R.string.err_image_file, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(getActivity(), R.string.err_camera, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * For codes 11001 to 11003, reloads every medicine and rebuilds the schedule. Codes 11001 and
     * 11002 also send an analytics event labelled added or edited, with the source taken from the
     * host activity's type.
     */
    @Override
    public void onItem(int what, Medicine item, Object arg) {
        switch (what) {
            case 11001:
            case 11002:
            case 11003:
                drugPresenter.loadAll();
                Scheduler.getInstance().rebuild(false);
                break;
        }
        if (what == 11001 || what == 11002) {
            String action = what == 11001 ? "added medicine" : "edited medicine";
            AnalyticsHelper.sendEvent(getActivity(), "user actions", action, getActivity() instanceof MainActivity ? "from main page" :
                    getActivity() instanceof WizardActivity ? "from wizard" : "unknown");
        }
    }

    /**
     * Code 1 carries a refill request that needs confirmation before deletion; codes 11001 and
     * 11002 show the toast for an already existing medicine.
     */
    @Override
    public void onResult(int what, Object arg) {
        switch (what) {
            case 1:
                confirmDelete((DoseRefillManager.RefillRequest) arg);
                break;
            case 11001:
            case 11002:
                Toast.makeText(getActivity(), getString(R.string.msg_drug_already_exist), Toast.LENGTH_SHORT).show();
                break;

        }
    }

    /**
     * Code 11004 stores the loaded list, rebuilds the name map and passes the list to refillAll;
     * code 1 pushes the current drugs field into the adapter and redraws.
     */
    @Override
    public void onList(int what, List<Medicine> list, Object arg) {
        switch (what) {
            case 11004:
                drugs = list;
                drugsByName.clear();
                // A null list leaves the map empty, but the null is still stored in drugs and
                // passed to refillAll.
                if (drugs != null) {
                    for (Medicine medicine : drugs) {
                        // Uses the same default-locale toLowerCase as DrugNameWatcher's lookup, so
                        // keys and lookups match.
                        drugsByName.put(medicine.getName().toLowerCase(), medicine);
                    }
                }
                drugPresenter.refillAll(drugs);
                break;
            case 1:
                adapter.setDrugs(drugs);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Shows the stock before and after adding the typed amount; for example, stock 10 and input 5
     * give the formatted values of 10 and 15. An empty or non-numeric count makes parseFloat
     * throw, and the catch hides the hint.
     */
    private void updateAddHint(TextView hintView, EditText countField, Medicine item) {
        try {
            hintView.setVisibility(View.VISIBLE);
            float curStock = item.getStock();
            float additional = Float.parseFloat(countField.getText().toString());
            float newStock = curStock + additional;
            hintView.setText(getString(R.string.add_drug_hint, item.getType().formatAmount(curStock), item.getType().formatAmount(newStock)));
        } catch (Exception ex) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * The medicine's notes hold its photo file name; the old file in the pictures directory is
     * deleted before the new name is stored.
     */
    private void replaceDrugPhoto(Medicine item, String curPhoto) {
        String oldPhoto = item.getNotes();
        if (!TextUtils.isEmpty(oldPhoto)) {
            new File(AppInfo.getPicturesDir(getActivity()), oldPhoto).delete();
        }
        item.setNotes(curPhoto);
    }

    /**
     * With a null editItem, builds an add dialog with name suggestions and a hint about existing
     * stock; otherwise pre-fills the fields from editItem. The confirm button validates the input,
     * finalizes any photo and calls add or update on the manager.
     */
    @Override
    public void add(Medicine editItem) {
        CustomDialog customDialog = new CustomDialog(getActivity(), dialogManager);
        dialogView = View.inflate(getActivity(), R.layout.dialog_drug, null);
        final AutoCompleteTextView nameField = (AutoCompleteTextView) dialogView.findViewById(R.id.edt_title);
        final EditText countField = (EditText) dialogView.findViewById(R.id.edt_count);
        final View photoContainer = dialogView.findViewById(R.id.photo_container);
        final ImageView cameraIcon = (ImageView) dialogView.findViewById(R.id.img_camera);
        final ImageView drugPhoto = (ImageView) dialogView.findViewById(R.id.img_drug_photo);
        final TextView hintView = (TextView) dialogView.findViewById(R.id.txt_hint);
        final Spinner unitSpinner = (Spinner) dialogView.findViewById(R.id.spinner_units);
        ItemTypeSpinnerAdapter unitAdapter = new ItemTypeSpinnerAdapter(getActivity());
        unitSpinner.setAdapter(unitAdapter);
        if (editItem != null) {
            nameField.setText(editItem.getName());
            // A whole stock is shown without decimals (3.0 becomes "3"), WEIGHT with two (0.25
            // becomes "0.25") and other forms with one (2.5 becomes "2.5"). Locale.ENGLISH keeps
            // the decimal point that Float.parseFloat reads back on save.
            String fmt = "%.1f";
            if (CommonUtils.isWhole(editItem.getStock())) {
                fmt = "%.0f";
            } else if (editItem.getType() == DosageForm.WEIGHT) {
                fmt = "%.2f";
            }
            countField.setText(String.format(Locale.ENGLISH, fmt, editItem.getStock()));
            unitSpinner.setSelection(unitAdapter.indexOf(editItem.getType()));
            if (!TextUtils.isEmpty(editItem.getNotes())) {
                File photoFile = new File(AppInfo.getPicturesDir(getActivity()), editItem.getNotes());
                if (photoFile.exists()) {
                    // The existing photo loads asynchronously, and the camera icon is hidden only
                    // once the bitmap arrives.
                    BitmapLoader.loadBitmapAsync(getActivity(), photoFile.getAbsolutePath(), new BitmapLoader.BitmapCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            cameraIcon.setVisibility(View.GONE);
                            drugPhoto.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        } else {
            // One watcher instance listens to both fields, so the hint refreshes whether the name
            // or the count changes.
            final DrugNameWatcher textWatcher = new DrugNameWatcher(nameField, countField, hintView, unitSpinner);
            final ArrayAdapter<Medicine> sugAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, drugs);
            nameField.setAdapter(sugAdapter);
            nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a suggestion refreshes the hint straight from the chosen medicine.
                    updateAddHint(hintView, countField, sugAdapter.getItem(position));
                }
            });
            nameField.addTextChangedListener(textWatcher);
            countField.addTextChangedListener(textWatcher);
        }
        // Cleared so that a photo chosen in an earlier dialog is not attached to this one.
        photoName = null;
        // The chooser belongs to the PhotoFragment registered under PhotoFragment.TAG in
        // onCreateView.
        photoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PhotoFragment) getFragmentManager().findFragmentByTag(PhotoFragment.TAG)).showChooser();
            }
        });
        customDialog
                .setCustomMessageView(dialogView)
                .setTitleText(AlarmScheduler.isCompact(getActivity()) ? 0 : R.string.drug_info)
                .setDismissFlags(2)
                .setButton(2, R.string.cancel, null)
                .setButton(1, editItem == null ? R.string.add : R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The count must parse as a float and the name must be non-empty;
                        // otherwise a toast appears and the method returns before dismissCurrent.
                        float count;
                        try {
                            count = Float.parseFloat(countField.getText().toString());
                            if (TextUtils.isEmpty(nameField.getText().toString())) {
                                throw new Exception();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The picker writes to temp.jpg, so the file is renamed to a timestamped
                        // photo_ name before it is saved, and photoName takes the new name.
                        if (!TextUtils.isEmpty(photoName)) {
                            File photoFile = new File(AppInfo.getPicturesDir(getActivity()), photoName);
                            String newName = "photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
                            File newFile = new File(photoFile.getParent(), newName);
                            photoFile.renameTo(newFile);
                            photoName = newFile.getName();
                        }
                        // A new medicine stores photoName as its notes, which stays null when no
                        // photo was chosen.
                        if (editItem == null) {
                            Medicine item = new Medicine();
                            item.setName(nameField.getText().toString());
                            item.setStock(count);
                            item.setType((DosageForm) unitSpinner.getSelectedItem());
                            item.setNotes(photoName);
                            drugPresenter.add(item);
                        } else {
                            // Changes are applied to the object returned by copyMedicine, not to
                            // editItem.
                            Medicine item = editItem.copyMedicine();
                            item.setName(nameField.getText().toString());
                            item.setStock(count);
                            item.setType((DosageForm) unitSpinner.getSelectedItem());
                            // The photo changes only when a new one was picked; otherwise the copy
                            // keeps its existing notes.
                            if (!TextUtils.isEmpty(photoName)) {
                                replaceDrugPhoto(item, photoName);
                            }
                            drugPresenter.update(item);
                        }
                        dialogManager.dismissCurrent();
                    }
                });
        dialogManager.showCustomDialog(customDialog, nameField);
    }

    /**
     * Choosing yes marks the request as forced and sends it back to deleteDrug; choosing no does
     * nothing.
     */
    void confirmDelete(final DoseRefillManager.RefillRequest request) {
        CustomDialog customDialog = new CustomDialog(getActivity(), dialogManager)
                .setTitleText(R.string.warning)
                .setMessage(R.string.msg_drug_is_used)
                .setDismissFlags(3)
                .setButton(2, R.string.no, null)
                .setButton(1, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.forced = true;
                        drugPresenter.deleteDrug(request);
                    }
                });
        dialogManager.showCustomDialog(customDialog, null);
    }

    /**
     * Decodes the full image file on the calling thread into the dialog thumbnail and hides the
     * camera icon; without an open dialog view, it only records the name.
     */
    @Override
    public void setPhotoFile(File output) {
        photoName = output.getName();
        if (dialogView != null) {
            ImageView photoThumb = (ImageView) dialogView.findViewById(R.id.img_drug_photo);
            final ImageView cameraIcon = (ImageView) dialogView.findViewById(R.id.img_camera);
            photoThumb.setImageBitmap(BitmapFactory.decodeFile(output.getAbsolutePath()));
            cameraIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onValidated() {
        add(null);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Without a supplied header, the built-in image gets its size and the tap listener. A supplied
     * header is first detached from any previous parent, because a view can have only one parent,
     * and is then placed in header_container.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(Color.WHITE);
        Logger.debug(TAG, "onActivityCreated");
        if (headerView == null) {
            headerImage.setImageResource(R.drawable.drugs_head);
            headerImage.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.header_drugs_width),
                    getResources().getDimensionPixelSize(R.dimen.header_height)));
            headerImage.setOnTouchListener(touchListener);
        } else {
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            ViewGroup headerContainer = (ViewGroup) rootView.findViewById(R.id.header_container);
            headerContainer.removeAllViews();
            headerContainer.addView(headerView);
        }
        // Re-set the list adapter when the list has no header views outside compact mode
        if (getListView().getHeaderViewsCount() == 0 && !AlarmScheduler.isCompact(getActivity())) {
            setListAdapter(null);
            setListAdapter(adapter);
        }
        // In compact mode the header image is hidden, so the tap animation cannot be reached
        // there.
        headerImage.setVisibility(AlarmScheduler.isCompact(getActivity()) ? View.GONE : View.VISIBLE);
    }

    /**
     * The retained instance keeps the drugs list, the adapter and the manager across configuration
     * changes; the adapter's context is refreshed to the current activity each time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        this.drugs = new ArrayList<>();
        if (adapter == null) {
            adapter = new DrugAdapter(getActivity());
        }
        adapter.setContext(getActivity());
        this.drugPresenter.setCallback(this);
    }

    /**
     * Inflates the list layout and binds the adapter to it. The PhotoFragment is added only if
     * none exists under its tag; its provider authority depends on whether the app is the free
     * build. It writes 800-sized output to temp.jpg, allows editing, carries this fragment's tag
     * and requests the storage-write permission.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list, parent, false);
        headerImage = (ImageView) rootView.findViewById(R.id.image);
        scoreView = (TextView) rootView.findViewById(R.id.txt_score);
        ((TextView) rootView.findViewById(android.R.id.empty)).setText(R.string.no_drug_data);
        setListAdapter(adapter);
        adapter.setParentView(rootView);
        Logger.debug(TAG, "onCreateView");
        PhotoFragment photoFragment = (PhotoFragment) getFragmentManager().findFragmentByTag(PhotoFragment.TAG);
        if (photoFragment == null) {
            String provider = AppInfo.isFreeVersion() ? "com.si.pillbox.photo_provider" : "com.si.pillbox.photo_provider_premium";
            photoFragment = PhotoFragment.newInstance(new PhotoRequest(provider).setSize(800)
                    .setOutputPath(AppInfo.getPicturesDir(getActivity()).getAbsolutePath() + "/temp.jpg")
                    .setAllowEdit(true).setTag(getTag())).withPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            getFragmentManager().beginTransaction().add(photoFragment, PhotoFragment.TAG).commit();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        drugPresenter.clear();
        super.onDestroy();
    }

    /**
     * Hides the open dialog, stops the icon timer (which clears the tracked icons) and cancels the
     * score timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        dialogManager.hideCurrent();
        stopIconTimer();
        scoreTimer.cancel();
        timerRunning = false;
        Logger.debug(TAG, "onPause");
    }

    /**
     * Shows the hidden dialog again, reattaches the adapter to the manager, reloads only if the
     * database version changed, and restarts the timers.
     */
    @Override
    public void onResume() {
        super.onResume();
        dialogManager.showCurrent();
        if (adapter != null) {
            adapter.attachRepository(drugPresenter, this);
        }
        if (updateChecker.syncFrom(DatabaseManager.getInstance().version())) {
            drugPresenter.loadAll();
        }
        startIconTimer();
        if (!timerRunning) {
            scoreTimer.start();
            timerRunning = true;
        }
        Logger.debug(TAG, "onResume");
    }

    /**
     * Moves the icon by its velocity, then adds 3 to dy as gravity; for example, dy goes -15, -12,
     * -9, so the icon rises and then falls. Once it leaves its parent's bounds, it is removed from
     * both the set and the layout.
     */
    private void moveIcon(FallingIcon pillIcon) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pillIcon.icon.getLayoutParams();
        ViewGroup rootLayout = (ViewGroup) pillIcon.icon.getParent();
        params.leftMargin += pillIcon.dx;
        params.topMargin += pillIcon.dy;
        pillIcon.dy += 3;
        if (params.leftMargin < -pillIcon.icon.getWidth() || params.topMargin < -pillIcon.icon.getHeight() || params.leftMargin > rootLayout.getWidth() || params.topMargin > rootLayout.getHeight()) {
            icons.remove(pillIcon);
            rootLayout.removeView(pillIcon.icon);
        } else {
            pillIcon.icon.setLayoutParams(params);
            pillIcon.icon.postInvalidate();
        }
    }

    /**
     * Stopping any previous timer first also clears the icon set. The new timer waits 100 ms, then
     * fires every 50 ms, and posts nothing while no icons exist.
     */
    private void startIconTimer() {
        if (animationTimer != null) {
            stopIconTimer();
        }
        animationTimer = new Timer();
        animationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (icons.size() <= 0) {
                    return;
                }
                // The views are moved on the UI thread because the TimerTask runs on the timer's
                // own thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (FallingIcon pillIcon : icons) {
                            moveIcon(pillIcon);
                        }
                    }
                });

            }
        }, 100, 50);
    }

    /**
     * Cancels and drops the timer and empties the set of tracked icons.
     */
    private void stopIconTimer() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
        icons.clear();
    }


    /**
     * When the typed name matches a known medicine regardless of case, shows the stock hint and
     * disables the unit spinner; for an unknown name, hides the hint and enables the spinner.
     */
    private class DrugNameWatcher implements TextWatcher {
        private EditText nameField, countField;
        private TextView hintView;
        private Spinner unitSpinner;

        public DrugNameWatcher(EditText nameField, EditText countField, TextView hintView, Spinner unitSpinner) {
            this.nameField = nameField;
            this.hintView = hintView;
            this.countField = countField;
            this.unitSpinner = unitSpinner;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Medicine item = drugsByName.get(nameField.getText().toString().toLowerCase());
            if (item != null) {
                updateAddHint(hintView, countField, item);
                unitSpinner.setEnabled(false);
            } else {
                hintView.setVisibility(View.GONE);
                unitSpinner.setEnabled(true);
            }
        }
    }

    /**
     * dx and dy are per-tick pixel offsets applied to the icon's margins; dy grows by 3 on each
     * tick.
     */
    private static class FallingIcon {
        public int dx;
        public int dy;
        public ImageView icon;
    }
}
