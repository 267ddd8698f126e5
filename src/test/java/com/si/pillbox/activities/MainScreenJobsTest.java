/*
 * Robolectric tests that drive the main screen's pages by their buttons, dialogs and row menus,
 * the way a user would. Saves and deletes run on the app's task runner, so each test waits through
 * TaskWaits until the list shows the change. The persons test covers the free limit of one person,
 * the drugs test covers validation, the photo flow through PhotoFragment and sorting, the settings
 * test covers a stored preference and the about screen, and the last test covers the free build's
 * banner and promotion dialog.
 */
package com.si.pillbox.activities;

import static com.si.pillbox.activities.StartAppTest.launch;
import static com.si.pillbox.activities.StartAppTest.started;
import static com.si.pillbox.TaskWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.si.pillbox.R;
import com.si.pillbox.backup.DrugListFragment;
import com.si.pillbox.backup.PersonListFragment;
import com.si.pillbox.backup.SettingsFragment;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model2.DosageForm;
import com.si.pillbox.util.AppInfo;
import com.si.pillbox.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/** The main screen's jobs, through its pages, dialogs and menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        new StartAppTest().resetSingletons();
    }

    /**
     * Returns the latest dialog, which is the one the button just opened only when it opened one.
     */
    private static Dialog clickFab(Activity activity) {
        activity.findViewById(R.id.btn_add).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a row's popup menu from its menu icon and picks the item. */
    private static void menu(ListView list, int position, int item) {
        // Builds a fresh row from the adapter, whose getView wires the row's menu icon.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.img_more_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never drawn, so its click listener is called directly with the wanted item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Taps the dialog's photo and answers the chooser that PhotoFragment opens with the data. */
    private static void photo(Activity activity, Dialog dialog, Intent data) {
        dialog.findViewById(R.id.photo_container).performClick();
        // Earlier started activities are skipped until the chooser, so the result is delivered to
        // the photo request and not to something started before it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        // With null data no gallery pick arrives and the camera's output file was deleted before
        // the chooser opened, so PhotoFragment reports a camera failure.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
    }

    private static String text(ListAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void personsPageAddsRenamesAndDeletesWithinTheFreeLimit() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.img_people).performClick();
        PersonListFragment page = (PersonListFragment) activity.pagerAdapter.getItem(1);
        ListView list = page.getListView();

        Dialog dialog = clickFab(activity);
        ((EditText) dialog.findViewById(R.id.edt_name)).setText("ann");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The save runs in the background, so the test waits until the list shows the new row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        Compartment ann = (Compartment) list.getAdapter().getItem(0);
        TextView initial = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_first_letter);
        // "ann" is shown with the initial "A", and the edit form below shows it stored as "Ann".
        assertEquals("A", initial.getText().toString());
        // The initial's circle takes its colour from the person's index.
        assertEquals(ann.getIndex(), ((GradientDrawable) initial.getBackground()).getColor().getDefaultColor());

        // A free user with one person meets the premium dialog instead of the form.
        dialog = clickFab(activity);
        assertEquals(app.getString(R.string.title_need_premium),
                ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        // Refusing premium closes the dialog without adding anyone.
        dialog.findViewById(R.id.btn_no).performClick();

        menu(list, 0, R.id.action_edit);
        dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edt_name);
        assertEquals("Ann", name.getText().toString());
        name.setText("Bob");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> text(list.getAdapter(), 0, R.id.txt_name).equals("Bob"));
        // Renaming replaces the row; the list still holds one person.
        assertEquals(1, list.getAdapter().getCount());

        menu(list, 0, R.id.action_remove);
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void drugsPageAddsWithAPhotoRefusesAnEmptyNameSortsEditsAndDeletes() throws Exception {
        // Granted beforehand, so a permission check for it passes and the chooser opens at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 1600 by 1200 image is decoded at a sample of 2, which gives 800 by 600 with its
            // 4:3 shape kept; the asserts below expect exactly that.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = launch();
        activity.findViewById(R.id.img_drugs).performClick();
        assertEquals(2, activity.viewPager.getCurrentItem());
        DrugListFragment page = (DrugListFragment) activity.pagerAdapter.getItem(2);
        ListView list = page.getListView();

        Dialog dialog = clickFab(activity);
        ((EditText) dialog.findViewById(R.id.edt_count)).setText("10");
        dialog.findViewById(R.id.btn_ok).performClick();
        // A count without a name is refused with a toast, and the form stays open for correction.
        assertEquals(app.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The photo: a camera that wrote nothing and a file that is no image are refused; one
        // picked from the gallery is scaled and stored.
        photo(activity, dialog, null);
        assertEquals(app.getString(R.string.err_camera), ShadowToast.getTextOfLatestToast());
        // A file that does not exist cannot be opened, so decoding fails on the worker thread and
        // the image-file error arrives later, which is why this waits.
        photo(activity, dialog, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "none.png"))));
        waitFor(() -> app.getString(R.string.err_image_file).equals(ShadowToast.getTextOfLatestToast()));
        photo(activity, dialog, new Intent().setData(Uri.fromFile(picked)));
        View camera = dialog.findViewById(R.id.img_camera);
        // The camera icon disappears once a photo is shown in the form.
        waitFor(() -> camera.getVisibility() == View.GONE);
        ((EditText) dialog.findViewById(R.id.edt_title)).setText("Zinc");
        ((Spinner) dialog.findViewById(R.id.spinner_units)).setSelection(DosageForm.DROPS.ordinal());
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        Medicine zinc = (Medicine) list.getAdapter().getItem(0);
        assertEquals(DosageForm.DROPS, zinc.getType());
        // The photo's file name is kept in the drug's notes and resolved against the app's
        // pictures directory.
        File photo = new File(AppInfo.getPicturesDir(app), zinc.getNotes());
        assertTrue(zinc.getNotes().startsWith("photo_"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
        assertEquals(800, bounds.outWidth);
        assertEquals(600, bounds.outHeight);
        // The viewer gets the photo's path and its title, and loads the image in the background
        // until its progress bar hides.
        Activity viewer = Robolectric.buildActivity(PhotoActivity.class, new Intent(app, PhotoActivity.class)
                .putExtra("bitmap", photo.getAbsolutePath()).putExtra("photo_name", "Zinc")).setup().get();
        waitFor(() -> viewer.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Zinc", ((TextView) viewer.findViewById(R.id.txt_title)).getText().toString());
        assertNotNull(((ImageView) viewer.findViewById(R.id.img_photo)).getDrawable());

        dialog = clickFab(activity);
        ((EditText) dialog.findViewById(R.id.edt_title)).setText("Aspirin");
        ((EditText) dialog.findViewById(R.id.edt_count)).setText("20");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The list is sorted by name, so the later Aspirin comes before Zinc.
        assertEquals("Aspirin", text(list.getAdapter(), 0, R.id.txt_drug_name));
        assertEquals("Zinc", text(list.getAdapter(), 1, R.id.txt_drug_name));

        menu(list, 1, R.id.action_edit);
        dialog = ShadowDialog.getLatestDialog();
        EditText count = dialog.findViewById(R.id.edt_count);
        assertEquals("10", count.getText().toString());
        // A fractional count is accepted; the row then shows it in the drops format.
        count.setText("2.5");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> text(list.getAdapter(), 1, R.id.txt_count).equals(DosageForm.DROPS.formatAmount(2.5f)));
        // An edit that chooses no photo keeps the stored one.
        assertEquals(zinc.getNotes(), ((Medicine) list.getAdapter().getItem(1)).getNotes());
        assertTrue(photo.exists());

        // Removing row 0 deletes Aspirin and leaves Zinc alone.
        menu(list, 0, R.id.action_remove);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Zinc", text(list.getAdapter(), 0, R.id.txt_drug_name));
    }

    @Test
    public void settingsPageStoresWhatPreferencesReadsAndOpensAbout() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.img_settings).performClick();
        SettingsFragment page = (SettingsFragment) activity.pagerAdapter.getItem(3);
        // Runs the main looper for 300 ms, so work the page change posts has run before the add
        // button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The settings page has nothing to add, so the button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_add).getVisibility());

        ListView list = page.getView().findViewById(android.R.id.list);
        // Silent starts on, and one click on its row turns it off in the stored preferences.
        assertTrue(Preferences.isSilent(app));
        click(list, page.findPreference(app.getString(R.string.pref_key_silent)));
        assertFalse(Preferences.isSilent(app));

        click(list, page.findPreference("about"));
        Intent about = started(activity, AboutAsActivity.class.getName());
        Activity aboutActivity = Robolectric.buildActivity(AboutAsActivity.class, about).setup().get();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) aboutActivity.findViewById(R.id.txt_copyright)).getText().toString().contains(year));
    }

    private static void click(ListView list, Preference preference) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity, so only the very preference object from the page counts.
            if (list.getAdapter().getItem(i) == preference) {
                // A click on the list row makes the preference act as if the user tapped it.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("not listed: " + preference.getKey());
    }

    @Test
    public void freeBuildShowsTheBannerAndTheCrossPromotionDialog() throws Exception {
        // The last promotion is dated three days back, so launching shows the promotion dialog.
        Preferences.setLastAdvDate(app, new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        MainActivity activity = launch();

        View banner = activity.findViewById(R.id.ad_view);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.icon));
        // Showing the dialog stores a new promotion date close to now.
        assertTrue(System.currentTimeMillis() - Preferences.getLastAdvDate(app).getTime() < 60000);

        dialog.findViewById(R.id.btn_ok).performClick();
        Intent store = started(activity, Intent.ACTION_VIEW);
        // The dialog's button opens the store page of another app of the same publisher.
        assertTrue(store.getData().toString().startsWith("market://details?id=com.si."));
        assertFalse(dialog.isShowing());
    }
}
