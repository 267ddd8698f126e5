/*
 * Runs a step-by-step setup over the step ids that PendingTasks reports as pending, with one pager
 * page per step reached so far. The next button either pages forward over steps already reached or
 * advances: a new fragment is appended and shown, or the activity finishes after the last step. On
 * the "pers" step it asks PendingTasks to load persons; the PendingTasks listener then calls
 * advanceStep, which refuses to move on with no persons and makes the button jump aside. The step
 * list, the step index and the reached fragments are saved and restored with the instance state.
 */
package com.si.pillbox.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.si.pillbox.PendingTasks;
import com.si.pillbox.R;
import com.si.pillbox.adapter.AddDrugAdapter;
import com.si.pillbox.adapter.PersonListAdapter;
import com.si.pillbox.backup.DrugListFragment;
import com.si.pillbox.backup.PersonListFragment;
import com.si.pillbox.backup.wizard.CreditsFragment;
import com.si.pillbox.backup.wizard.WelcomeFragment;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.SessionCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WizardActivity extends Activity {
    private WizardPageAdapter pagerAdapter;

    private ViewPager viewPager;
    private FloatingActionButton nextButton;
    public final static String TAG = WizardActivity.class.getSimpleName();
    private ArrayList<String> steps;
    /**
     * Index into steps of the furthest step reached. The pager holds fragments for steps 0 to
     * currentStep and may be showing an earlier one.
     */
    private int currentStep;
    /**
     * Resting position of the next button, read from its layout position on each layout pass of
     * its parent.
     */
    private float homeX, homeY;
    private Toast toast;
    /**
     * True until the first updateNextIcon call, which runs before layout while homeX and homeY are
     * still 0.
     */
    private boolean firstPageSelect = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 on request 1 ends the wizard, request 12345 goes to billing, and other results
        // are ignored.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        } else if (requestCode == 12345) {
            BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The button returns home first. Going back does not lower currentStep, so a later next
        // press pages forward again instead of advancing.
        resetNextButton();
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * For the four known ids, returns the given fragment, or a new one when it is null; an unknown
     * id returns the argument unchanged. Person and drug pages get a new adapter and header view
     * every time, even when the fragment was restored from saved state.
     */
    private Fragment createStepFragment(String stepId, Fragment fragment) {
        Fragment newFragment = fragment;
        switch (stepId) {
            case "pers": {
                if (fragment == null) fragment = new PersonListFragment();

                ((PersonListFragment) fragment).setAdapter(new PersonListAdapter(WizardActivity.this)).setHeaderView(inflatePersonsView());

                newFragment = fragment;
                break;
            }
            case "drg": {
                if (fragment == null) fragment = new DrugListFragment();

                ((DrugListFragment) fragment).setAdapter(new AddDrugAdapter(WizardActivity.this)).setHeaderView(inflateDrugsView());

                newFragment = fragment;
                break;
            }
            case "welcome": {
                if (fragment == null) fragment = new WelcomeFragment();
                newFragment = fragment;

                break;
            }
            case "crs": {
                if (fragment == null) fragment = new CreditsFragment();
                newFragment = fragment;

                break;
            }
        }

        return newFragment;
    }

    private View inflatePersonsView() {
        return View.inflate(this, R.layout.wizard_persons, null);
    }


    private View inflateDrugsView() {
        return View.inflate(this, R.layout.wizard_drugs, null);
    }


    /**
     * Only "pers" has a check; every other step moves on at once.
     */
    private void advanceStep() {
        String stepName = currentStepName();
        switch (stepName) {
            case "pers": {
                // At least one person is needed before leaving this step
                if (PendingTasks.getInstance().getPersons().size() == 0) {
                    showToast(R.string.alert_need_persons);
                    jumpNextButton();
                    return;
                }
                break;
            }
        }

        // On the last step the wizard finishes instead of adding a page.
        resetNextButton();
        if (currentStep < steps.size() - 1) {
            currentStep++;
            Fragment fragment = createStepFragment(steps.get(currentStep), null);

            pagerAdapter.addFragment(fragment);
            showCurrentStep();
        } else {
            finish();
        }
    }

    /**
     * The previous toast is cancelled first so repeated warnings do not queue up.
     */
    private void showToast(int message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = AlarmScheduler.makeToast(this, message);
    }

    // Moves the button to a random spot near the bottom of its parent
    private void jumpNextButton() {

        Random r = new Random();

        View parent = ((View) nextButton.getParent());

        int fullWidth = parent.getWidth() - nextButton.getWidth();
        int fullHeight = parent.getHeight() - nextButton.getHeight();
        // bandHeight is twice the button height. With a parent 1000 tall and a button 100 tall, y
        // falls between 700 and 899. Random.nextInt needs positive bounds, so the parent must be
        // larger than the button.
        int bandHeight = nextButton.getHeight() * 2;

        // x is picked from 0 up to, but not including, the parent width less the button width.
        nextButton.animate().setDuration(200).x(r.nextInt(fullWidth)).y(fullHeight - bandHeight + r.nextInt(bandHeight)).start();

    }

    private void resetNextButton() {
        nextButton.animate().setDuration(200).x(homeX).y(homeY).start();
    }

    /**
     * The last step shows the finish icon and other steps the next icon. The first call skips the
     * reset because it comes from restoreSteps before layout has set the home position.
     */
    private void updateNextIcon(int position) {
        if (position == steps.size() - 1) {
            nextButton.setImageResource(R.drawable.ic_finish);
        } else {
            nextButton.setImageResource(R.drawable.ic_next);
        }
        if (!firstPageSelect) resetNextButton();
        firstPageSelect = false;
    }

    /**
     * When the user has gone back, next only pages forward by one. On the furthest step, "pers"
     * loads persons and advanceStep follows from the PendingTasks callback; other steps advance at
     * once.
     */
    private void goNext() {
        if (currentStep > viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            String stepName = currentStepName();
            switch (stepName) {
                case "pers": {
                    PendingTasks.getInstance().loadPersons();
                    break;
                }
                default: {
                    advanceStep();
                    break;
                }
            }
        }
    }

    private String currentStepName() {
        return steps.get(currentStep);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        nextButton = (FloatingActionButton) findViewById(R.id.btn_next);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new WizardPageAdapter(getFragmentManager());

        if (savedInstanceState == null) {
            // A fresh start takes the pending steps from PendingTasks and begins at step 0.
            steps = PendingTasks.getInstance().getPendingTasks();
            currentStep = 0;
        } else {
            steps = savedInstanceState.getStringArrayList("steps");
            currentStep = savedInstanceState.getInt("current_step");
        }

        // Every change report advances, whatever loadFailed holds; onDestroy clears this listener.
        PendingTasks.getInstance().setListener(new PendingTasks.PendingTasksListener() {
            @Override
            public void onPendingChanged(boolean loadFailed) {
                advanceStep();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        // Fragments go into the adapter before the adapter is set on the pager.
        restoreSteps(savedInstanceState);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextIcon(position);
            }
        });

        ((View) (nextButton.getParent())).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on each layout of the parent, so any layout also sends a jumped button back
                // home. getLeft and getTop are not changed by the x and y animations, which move
                // the view by translation.
                homeX = nextButton.getLeft();
                homeY = nextButton.getTop();
                resetNextButton();

            }
        });
        AnalyticsHelper.sendScreenView(this);
        SessionCounter.getInstance().startSession();
    }

    /**
     * Adds one page per step up to currentStep, reusing fragments saved under their step id; for
     * example, with currentStep 2 it adds pages 0, 1 and 2. The pager then moves to the current
     * step.
     */
    private void restoreSteps(Bundle savedInstanceState) {
        Fragment f = null;
        for (int i = 0; i < steps.size() && i <= currentStep; i++) {
            String stepId = steps.get(i);
            if (savedInstanceState != null) {
                f = getFragmentManager().getFragment(savedInstanceState, stepId);
            }
            f = createStepFragment(stepId, f);
            pagerAdapter.addFragment(f);
        }
        showCurrentStep();
        updateNextIcon(currentStep);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PendingTasks.getInstance().setListener(null);
        SessionCounter.getInstance().endSession();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("current_step", currentStep);
        outState.putStringArrayList("steps", steps);

        // Saves the same range that restoreSteps reads, keyed by step id, so fragment i matches
        // steps.get(i).
        for (int i = 0; i < steps.size() && i <= currentStep; i++) {
            getFragmentManager().putFragment(outState, steps.get(i), pagerAdapter.getFragments().get(i));
        }
    }


    /**
     * Pages are only ever appended, and getFragments hands out the live list.
     */
    private static class WizardPageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public WizardPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public List<Fragment> getFragments() {
            return fragments;
        }
    }

    /**
     * The adapter is notified first so the pager counts the page just added before moving to it.
     */
    private void showCurrentStep() {
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentStep);
    }
}
