package com.si.pillbox.backup;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.si.pillbox.R;
import com.si.pillbox.activities.AboutAsActivity;
import com.si.pillbox.util.CommonUtils;

/**
 * The settings page of the main pager: the preferences that util/Preferences reads, and entries
 * that share the app and open the about screen. It has no add action, so the button hides here.
 */
public class SettingsFragment extends PreferenceFragment implements Validatable, Labeled {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * The preferences are added once the page has a view, before the superclass binds them. A page
     * that MainActivity drops before then (the pages are rebuilt when premium changes) and that
     * the fragment manager creates once more, detached, so never binds a list it lacks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getPreferenceScreen() == null) {
            addPreferencesFromResource(R.xml.preferences);
            findPreference("share").setIntent(CommonUtils.createShareIntent(getActivity()));
            findPreference("about").setIntent(new Intent(getActivity(), AboutAsActivity.class));
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void onValidated() {
    }
}
