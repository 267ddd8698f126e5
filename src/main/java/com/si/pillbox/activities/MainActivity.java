/*
 * Hosts the main tabbed screen: a ViewPager of list and settings fragments, a row of tab icons
 * kept in step with it, a floating add button and an ad banner. The page list has four pages, or
 * five with a backup page in front, chosen from the billing state and a stored premium flag. When
 * a purchase callback sees that flag change, the fragments, adapter and icons are rebuilt and the
 * selection shifts by one. The add button follows the current page's Validatable state and hands
 * clicks to it. An int "page" extra, counted without the backup page, selects a page. On a first
 * launch the activity waits for PendingTasks and may start WizardActivity.
 */
package com.si.pillbox.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.TransitionManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.si.pillbox.AdUtils;
import com.si.pillbox.PendingTasks;
import com.si.pillbox.PillBoxApp;
import com.si.pillbox.R;
import com.si.pillbox.backup.BackupFragment;
import com.si.pillbox.backup.DrugListFragment;
import com.si.pillbox.backup.Labeled;
import com.si.pillbox.backup.PersonListFragment;
import com.si.pillbox.backup.ReminderListFragment;
import com.si.pillbox.backup.SettingsFragment;
import com.si.pillbox.backup.Validatable;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.billing.BillingService;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.dialog.DraggableView;
import com.si.pillbox.dialog.ImageSelector;
import com.si.pillbox.schedule.NotificationHelper;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.AppInfo;
import com.si.pillbox.util.Logger;
import com.si.pillbox.util.Preferences;
import com.si.pillbox.util.SessionCounter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements Validatable.OnChangeListener {
    @SuppressWarnings("FieldCanBeLocal")
    private FloatingActionButton addButton;
    static final String TAG = MainActivity.class.getSimpleName();
    ViewPager viewPager;
    AdView adView;
    ImageSelector tabIcons;
    /**
     * Whether the add button is meant to be shown. It is set as soon as a hide or show starts, so
     * the delayed hide can check whether a show came in between.
     */
    private boolean fabVisible = true;

    /**
     * Rebuilt together with fragments and pageNames whenever the page set changes, so index i in
     * each refers to the same page.
     */
    PageAdapter pagerAdapter;

    /**
     * Fragment tags of the pages in order. With the backup page present, every other page sits one
     * index later.
     */
    String[] pageNames;


    List<Fragment> fragments;

    /**
     * Maps a page tag to a fresh fragment; a tag matching none of the five yields null.
     */
    private Fragment createFragment(String tag) {
        Fragment f = null;

        if (tag.equals(ReminderListFragment.TAG)) {
            f = new ReminderListFragment();
        } else if (tag.equals(PersonListFragment.TAG)) {
            f = new PersonListFragment();
        } else if (tag.equals(DrugListFragment.TAG)) {
            f = new DrugListFragment();
        } else if (tag.equals(SettingsFragment.TAG)) {
            f = new SettingsFragment();
        } else if (tag.equals(BackupFragment.TAG)) {
            f = BackupFragment.newInstance();
        }
        return f;
    }

    /**
     * Builds one fragment per entry of pageNames, in the same order. On recreation the bundle maps
     * each page name to a fragment tag, as written by onSaveInstanceState under getTitle(), so a
     * saved fragment is looked up only when its title equals its page name.
     */
    private List<Fragment> createFragments(FragmentManager fm, Bundle state) {
        List<Fragment> fragments = new ArrayList<>(pageNames.length);

        if (state == null) {
            for (String pageName : pageNames) {
                fragments.add(createFragment(pageName));
            }
        } else {
            // Reuse fragments the fragment manager restored, create the missing ones
            for (String pageName : pageNames) {
                fragments.add(state.containsKey(pageName) ? fm.findFragmentByTag(state.getString(pageName)) : createFragment(pageName));
            }
        }

        return fragments;
    }

    @Override
    public void onEventsChanged() {
        updateFabForPage(viewPager.getCurrentItem());
    }

    /**
     * Shows or hides the add button from the page's isValid(). Each branch runs only when the
     * state changes, so repeated calls with the same result do nothing.
     */
    private void updateFabForPage(int position) {

        Validatable fragment = (Validatable) pagerAdapter.getItem(position);

        if (!fragment.isValid() && fabVisible) {
            // Hiding shrinks the button vertically over 250 ms, then a call delayed by the same
            // 250 ms sets it INVISIBLE once the animation is done.
            addButton.animate().scaleY(0.05f).setDuration(250).start();
            showFabDelayed(250, false);
            fabVisible = false;
        }
        if (fragment.isValid() && !fabVisible) {

            // Made visible at once so the grow animation back to full scale can be seen.
            addButton.setVisibility(View.VISIBLE);
            addButton.animate().scaleY(1).setDuration(250).start();
            fabVisible = true;
        }

    }

    /**
     * Runs after delay ms through AlarmScheduler and applies the visibility only if fabVisible
     * still equals show. If the button was shown again during a hide, the late hide is dropped.
     */
    private void showFabDelayed(int delay, final boolean show) {
        AlarmScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((fabVisible && show) || (!fabVisible && !show)) {
                    addButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }, delay);
    }

    private DraggableView fabDragger;

    /**
     * Reacts to billing state changes. Only the free version rebuilds pages, and only when
     * isPremium() differs from the stored flag. The flag is written first so that buildPageNames
     * and setupTabIcons, which both read it, see the new state.
     */
    private BillingService.Listener purchaseListener = new BillingService.Listener() {
        @Override
        public void onStateChanged() {
            Logger.debug(TAG, "Purchase listener was called!");
            boolean premium = BillingManager.getInstance().isPremium();
            // Premium state changed since last time: rebuild the pages with or without the backup page
            if (AppInfo.isFreeVersion() && Preferences.isOldPrem(MainActivity.this) != premium) {
                if (premium && adView != null) adView.setVisibility(View.GONE);
                Preferences.setOldPrem(MainActivity.this, premium);
                // The pager stays hidden while its pages are swapped and is shown again by
                // ShowPagerRunnable 10 ms later.
                viewPager.setVisibility(View.INVISIBLE);
                TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.root));
                setupTabIcons();
                int curPos = viewPager.getCurrentItem();
                Log.e(TAG, "curPos:" + curPos);

                // The backup page is inserted or removed at index 0, so the same page moves by
                // one: reminders at 0 becomes 1 when premium turns on, and goes back to 0 when it
                // turns off.
                int nextSelPos;
                if (premium)
                    nextSelPos = curPos + 1;
                else
                    nextSelPos = curPos - 1;

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // Every old page fragment is removed from the manager, so the new adapter builds
                // its pages from the new list.
                for (Fragment f : fragments) {
                    ft.remove(f);
                }
                ft.commit();

                pageNames = buildPageNames();

                // Null state makes every page a new fragment.
                fragments = createFragments(getFragmentManager(),null);
                pagerAdapter = new PageAdapter(fm, fragments);

                viewPager.setAdapter(pagerAdapter);

                tabIcons.selectItem(nextSelPos);
                viewPager.setCurrentItem(nextSelPos, false);
                new Handler().postDelayed(ShowPagerRunnable.create(MainActivity.this), 10);
            }
            // Runs on every billing callback, even when nothing was rebuilt.
            refreshAds();
        }
    };




    /**
     * Returns four page tags, or five with BackupFragment first when the user is premium or, in
     * the free version, the stored premium flag is set. setupTabIcons uses the same test, so icons
     * and pages match index for index.
     */
    final String[] buildPageNames() {
        String[] pageNames;
        if (!BillingManager.getInstance().isPremium() && (!AppInfo.isFreeVersion() || !Preferences.isOldPrem(this))) {
            pageNames = new String[]{ReminderListFragment.TAG, PersonListFragment.TAG, DrugListFragment.TAG, SettingsFragment.TAG};
        } else {
            pageNames = new String[]{BackupFragment.TAG, ReminderListFragment.TAG, PersonListFragment.TAG, DrugListFragment.TAG, SettingsFragment.TAG};
        }
        return pageNames;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing sees the result first; then it goes only to the fragment of the current page.
        BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PillBoxApp.applyLocaleOverride(getBaseContext());

        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        adView = (AdView) findViewById(R.id.ad_view);

        // The purchase listener is added before init and removed in onDestroy.
        BillingManager.getInstance().addListener(purchaseListener);
        BillingManager.getInstance().init(getApplicationContext());

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // On each page change, the icon row, the page's onResume, the add button and the
                // notifications are brought in line with the new position.
                tabIcons.selectItem(position);
                pagerAdapter.getItem(position).onResume();
                updateFabForPage(position);
                updateScheduleForPage();
            }
        });

        setupTabIcons();

        FragmentManager fm = getFragmentManager();

        pageNames = buildPageNames();
        fragments = createFragments(fm, savedInstanceState);

        pagerAdapter = new PageAdapter(fm, fragments);

        // The pager does not save or restore its own state with the view tree; pages come from the
        // fragment list, and the current item is set below.
        viewPager.setSaveFromParentEnabled(false);
        viewPager.setAdapter(pagerAdapter);

        addButton = (FloatingActionButton) findViewById(R.id.btn_add);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Validatable fragment = (Validatable) pagerAdapter.getItem(viewPager.getCurrentItem());
                // A click reaches the current page only when that page reports valid; otherwise it
                // is ignored.
                if (fragment.isValid()) {
                    fragment.onValidated();
                }
            }
        });

        // Opens on the persons page in both layouts: with four icons 4 - 3 = 1, and with five
        // icons 5 - 3 = 2, which is persons after the backup page. The change fires
        // onPageSelected, so tabIcons and pagerAdapter must already be set.
        viewPager.setCurrentItem(tabIcons.getCount() - 3);

        fabDragger = new DraggableView(addButton);
        // A long click starts dragging the button, and returning true consumes the event.
        addButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AnalyticsHelper.sendMovedFloatingButtonEvent(MainActivity.this);
                fabDragger.startDragging();
                return true;
            }
        });

        // -1 stands for an intent with no page extra.
        if (getIntent() != null && getIntent().getIntExtra("page", -1) != -1) {
            openPageFromIntent(getIntent());
        }

        handleStartup(savedInstanceState);
        SessionCounter.getInstance().startSession();
    }

    private void openPageFromIntent(final Intent intent) {
        AlarmScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without a "page" extra the current page is kept. The second argument is true
                // only for an intent other than the one that started the activity. The page
                // number counts without the backup page, which shifts the others by one.
                int offset = pageNames.length - 4;
                // Example: with five pages the offset is 1, so an extra of 2 selects item 3, the
                // drugs page; with four pages the same extra selects item 2.
                int startPage = intent.getIntExtra("page", viewPager.getCurrentItem() - offset) + offset;
                viewPager.setCurrentItem(startPage, (intent != MainActivity.this.getIntent()));
                updateScheduleForPage();
            }
        }, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Billing is released only when endSession returns true. WizardActivity also starts and
        // ends sessions on the same counter.
        BillingManager.getInstance().removeListener(purchaseListener);
        if (SessionCounter.getInstance().endSession())
            BillingManager.getInstance().release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the starting intent, so a page change from this intent is
        // animated.
        openPageFromIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any current dialog is hidden while paused and shown again in onResume.
        DialogManager.INSTANCE.hideCurrent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogManager.INSTANCE.showCurrent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each page fragment must implement Labeled. Entries are keyed by title and hold the
        // manager tag, which createFragments reads on recreation; fragments without a tag are
        // skipped.
        for (Fragment f : fragments) {
            Labeled fragment = (Labeled) f;
            if (!TextUtils.isEmpty(fragment.getTag())) {
                outState.putString(fragment.getTitle(), fragment.getTag());
            }
        }
    }

    /**
     * On first launch only, the listener is set before reset. It clears itself on its first call,
     * then closes the screen if a load failed, opens the wizard if tasks are pending or sends a
     * screen view otherwise.
     */
    private void handleStartup(Bundle state) {
        // On recreation the saved page is only logged; the startup check runs on a first launch
        // only.
        if (state != null) {
            int currPage = state.getInt("page", -1);
            if (currPage != -1)
                Log.i(TAG, "currPage num -> " + currPage);
        } else {
            PendingTasks.getInstance().setListener(new PendingTasks.PendingTasksListener() {
                @Override
                public void onPendingChanged(boolean loadFailed) {
                    PendingTasks.getInstance().setListener(null);
                    if (loadFailed) {
                        MainActivity.this.finish();
                        return;
                    }
                    if (PendingTasks.getInstance().hasPendingTasks()) {
                        Intent intent = new Intent(MainActivity.this, WizardActivity.class);
                        startActivity(intent);
                    } else {
                        AnalyticsHelper.sendScreenView(MainActivity.this);
                    }
                }
            });
            PendingTasks.getInstance().reset();
        }
    }


    /**
     * Binds the banner for non-premium users only. The download dialog depends on
     * AdUtils.shouldShowAds alone, not on the premium test.
     */
    final void refreshAds() {
        if (!BillingManager.getInstance().isPremium()) {
            AdUtils.bindAdView(this, adView);
        }

        if (AdUtils.shouldShowAds(this)) {
            CustomDialog d = AdUtils.createDownloadDialog(MainActivity.this, DialogManager.INSTANCE);
            DialogManager.INSTANCE.showCustomDialog(d, null);
        }
    }

    /**
     * Builds a new ImageSelector each time, in page order with the backup icon first when present,
     * so icon index i selects pager item i. The backup test here must stay the reverse of the one
     * in buildPageNames.
     */
    final void setupTabIcons() {

        tabIcons = new ImageSelector();
        if (BillingManager.getInstance().isPremium() || (AppInfo.isFreeVersion() && Preferences.isOldPrem(this))) {
            ImageView imgBackup = (ImageView) findViewById(R.id.img_backup);
            imgBackup.setVisibility(View.VISIBLE);
            tabIcons.addImage(imgBackup, R.drawable.ic_backup, R.drawable.ic_backup_sel);
        } else {
            findViewById(R.id.img_backup).setVisibility(View.GONE);
        }

        tabIcons.addImage((ImageView) findViewById(R.id.img_reminder), R.drawable.ic_reminders, R.drawable.ic_reminders_sel);
        tabIcons.addImage((ImageView) findViewById(R.id.img_people), R.drawable.ic_persons, R.drawable.ic_persons_sel);
        tabIcons.addImage((ImageView) findViewById(R.id.img_drugs), R.drawable.ic_drugs, R.drawable.ic_drugs_sel);
        tabIcons.addImage((ImageView) findViewById(R.id.img_settings), R.drawable.ic_settings, R.drawable.ic_settings_sel);

        // Icon taps go through PageChangeListener to the pager, whose onPageSelected then selects
        // the icon.
        tabIcons.setOnSelectListener(PageChangeListener.create(this));

    }

    private void updateScheduleForPage() {
        // Counted without the backup page: 0 is reminders and 2 is drugs.
        int page = viewPager.getCurrentItem() - (pageNames.length - 4);
        // Notification 1 is removed on the reminders page and notification 2 on the drugs page,
        // then the rest are updated; other pages change nothing.
        switch (page) {
            case 0:
                NotificationHelper.getInstance(getApplicationContext()).removeNotification(1);
                NotificationHelper.getInstance(getApplicationContext()).updateNotifications(false);
                break;
            case 2:
                NotificationHelper.getInstance(getApplicationContext()).removeNotification(2);
                NotificationHelper.getInstance(getApplicationContext()).updateNotifications(false);
                break;
        }
    }

    /**
     * Adapter over a fixed list: getItem(int) returns the fragment at that index and getCount()
     * returns the list size.
     */
    static class PageAdapter extends FragmentPagerAdapter {


        private List<Fragment> fragments;

        public PageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * Returns the list index, or POSITION_NONE when the fragment is not in the list, which
         * tells the pager to drop that page after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            int position;
            if (fragments.contains((Fragment) object)) {
                Log.e("PageAdapter", "getItemPosition:" + fragments.indexOf((Fragment) object));
                position = fragments.indexOf((Fragment) object);
            } else {
                Log.e("PageAdapter", "getItemPosition:-2");
                // Marks a fragment as no longer in the list.
                position = POSITION_NONE;
            }
            return position;
        }

        @Override
        public Fragment getItem(int position) {
            Log.e("PageAdapter", "getItem_Position:" + position + "_name:" + fragments.get(position).getClass().getSimpleName());
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
