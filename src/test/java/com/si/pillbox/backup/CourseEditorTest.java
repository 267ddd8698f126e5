/*
 * Drives the course editor from the reminders page of MainActivity: a course is added, listed,
 * edited, shared and removed, the free limit on reminder times is reached, and bad input is
 * refused without saving. Helpers such as startMain, openEditor, fillDose, setTime, save, drain
 * and courses come from CourseScreensBase. The field main holds the running main screen between
 * steps, so startMain or newCourse must run before remindersPage, menuAction or returnToMain. List
 * rows are built fresh from the adapter and clicked to raise the popup menu, whose listener is
 * then called directly with the chosen item.
 */
package com.si.pillbox.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.si.pillbox.R;
import com.si.pillbox.activities.EditorActivity;
import com.si.pillbox.activities.MainActivity;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;
import com.si.pillbox.views.containers.TimesContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CourseEditorTest extends CourseScreensBase {

    /**
     * Assigned in each test by startMain, directly or through newCourse, and read by the page,
     * menu and return helpers.
     */
    private ActivityController<MainActivity> main;

    /** The reminders page, shown, with its events loaded. */
    private ReminderListFragment remindersPage() throws Exception {
        ((android.support.v4.view.ViewPager) main.get().findViewById(R.id.view_pager)).setCurrentItem(0);
        // drain runs after the switch to page 0, so the page's events are loaded before the
        // fragment is returned.
        drain();
        return fragment(main.get(), ReminderListFragment.class);
    }

    /** Adds a course from the reminders page: the editor it opens, with the first person picked. */
    private ActivityController<EditorActivity> newCourse() throws Exception {
        main = startMain();
        remindersPage();
        main.get().findViewById(R.id.btn_add).performClick();
        ActivityController<EditorActivity> editor = openEditor(main.get());
        // pickPerson with 0, 0 picks the first person, so every test that calls newCourse saves a
        // person first.
        pickPerson(editor.get(), 0, 0);
        return editor;
    }

    private void menuAction(ReminderListFragment page, int row, int action) throws Exception {
        ListView list = page.getListView();
        // getView with a null convertView inflates a new row rather than the one on screen;
        // clicking it still raises the popup menu, and its listener is then called with the item
        // for action as if the user had chosen it.
        View rowView = list.getAdapter().getView(row, null, list);
        rowView.performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(action));
        // drain lets whatever the action started finish before the caller checks the list.
        drain();
    }

    private String rowText(ReminderListFragment page, int row, int id) {
        ListView list = page.getListView();
        // Reads from a freshly built row view, so the text is what the adapter currently gives for
        // that row.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Back from the editor: the main screen resumes and its page reloads. */
    private void returnToMain(ActivityController<EditorActivity> editor) throws Exception {
        // The editor must have finished itself with result code 1, the value of
        // Activity.RESULT_FIRST_USER; pausing and resuming the main controller stands for coming
        // back to it, and drain lets the page finish reloading.
        assertTrue(editor.get().isFinishing());
        assertEquals(1, shadowOf(editor.get()).getResultCode());
        main.pause().resume();
        drain();
    }

    @Test
    public void courseIsSavedListedEditedAndDeleted() throws Exception {
        person("Ann");
        drug("Aspirin");
        drug("Biotin");
        ActivityController<EditorActivity> editor = newCourse();
        ReminderListFragment page = fragment(main.get(), ReminderListFragment.class);
        Activity e = editor.get();
        fillDose(e, 0, "Aspirin", "1");
        addElement(e, R.id.doses_container);
        // Typed in lower case, while the listed row later reads Biotin, so the drug is matched
        // whatever the case of the typed name.
        fillDose(e, 1, "biotin", "2");
        setTime(e, 0, 8, 0);
        addElement(e, R.id.times_container);
        setTime(e, 1, 20, 30);
        save(e);
        returnToMain(editor);

        Treatment saved = courses().get(0);
        assertEquals("Ann", saved.getCompartments().get(0).getName());
        assertEquals(2, saved.getDoses().size());
        assertEquals(2, saved.getReminders().size());
        assertEquals(3, page.getListAdapter().getCount()); // two times and the closing row
        // Row 0 shows both drug names, in either order.
        assertTrue(rowText(page, 0, R.id.txt_drug_name).matches("Aspirin, Biotin|Biotin, Aspirin"));

        // Sharing is premium: a free user is told so.
        menuAction(page, 0, R.id.action_share);
        // The refusal is looked for as the snackbar text in the main screen's window.
        TextView bar = main.get().getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(main.get().getString(R.string.need_premium_for_backup), bar.getText().toString());

        // Edit: the evening time moves to 21:00.
        menuAction(page, 0, R.id.action_edit);
        // The edit action opens the editor again; the evening time is still at index 1, as it was
        // entered.
        editor = openEditor(main.get());
        setTime(editor.get(), 1, 21, 0);
        save(editor.get());
        returnToMain(editor);
        List<String> times = new ArrayList<>();
        for (Reminder r : courses().get(0).getReminders()) times.add(r.getTime().toString());
        // Times are compared as strings through TimeOfDay.toString, and the list itself is the
        // failure message.
        assertTrue(times.toString(), times.contains(new TimeOfDay(21, 0).toString()));
        // Editing keeps a single course instead of adding a second one.
        assertEquals(1, courses().size());

        // Removing both times removes the course.
        menuAction(page, 0, R.id.action_remove);
        // Each remove takes one time row: after the first, one time row and the closing row
        // remain, 2 in all; after the second the closing row goes too and the course itself is
        // deleted.
        assertEquals(2, page.getListAdapter().getCount());
        menuAction(page, 0, R.id.action_remove);
        assertEquals(0, page.getListAdapter().getCount());
        assertTrue(courses().isEmpty());
    }

    @Test
    public void freeUserPastFourSlotsMeetsPremiumDialog() throws Exception {
        // A course stored directly with three reminder times, 8:00, 9:00 and 10:00, from the loop
        // over h = 8, 9 and 10.
        Treatment course = new Treatment();
        Calendar c = Calendar.getInstance();
        course.setStartDate(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 30);
        course.setEndDate(c.getTime());
        course.setWeekdayMask(new WeekDays(127));
        course.setDefaultTime(new TimeOfDay(8, 0));
        course.setCompartments(new ArrayList<>(Arrays.asList(person("Ann"))));
        Dose dose = new Dose();
        dose.setMedicine(drug("Aspirin"));
        dose.setAmount(1);
        course.setDoses(new ArrayList<>(Arrays.asList(dose)));
        course.setReminders(new ArrayList<Reminder>());
        for (int h = 8; h < 11; h++) {
            Reminder r = new Reminder();
            r.setTime(new TimeOfDay(h, 0));
            course.getReminders().add(r);
        }
        saveCourse(course);
        main = startMain();
        remindersPage();

        // Three times stored leave one slot: the editor opens, and a second time is refused.
        main.get().findViewById(R.id.btn_add).performClick();
        // Three stored times plus the editor's one time row make four, so the editor opens, but
        // adding another row is refused and the count stays at 1.
        ActivityController<EditorActivity> editor = openEditor(main.get());
        addElement(editor.get(), R.id.times_container);
        assertEquals(1, elementCount(editor.get(), R.id.times_container));
        assertPremiumDialog();
        // The refused editor is taken through pause, stop and destroy before the main screen is
        // used again.
        editor.pause().stop().destroy();

        // With a fourth time stored no slot is left: the premium dialog comes instead of the editor.
        Reminder fourth = new Reminder();
        fourth.setTime(new TimeOfDay(12, 0));
        // The same course object is saved again with a fourth time, 12:00; resuming and draining
        // the main screen reloads it, so the add button now finds no slot left.
        course.getReminders().add(fourth);
        saveCourse(course);
        main.pause().resume();
        drain();
        main.get().findViewById(R.id.btn_add).performClick();
        // No activity was started for a result, so the editor did not open.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        assertPremiumDialog();
    }

    /**
     * The latest dialog must be showing and carry title_need_premium in its txt_title view, which
     * is looked up inside the dialog.
     */
    private static void assertPremiumDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.title_need_premium),
                ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void editorRefusesATimeEnteredTwice() throws Exception {
        person("Ann");
        drug("Aspirin");
        Activity e = newCourse().get();
        fillDose(e, 0, "Aspirin", "1");
        setTime(e, 0, 8, 0);
        addElement(e, R.id.times_container);
        // Both rows are at 8:00: on save the duplicate is refused with err_times, the editor stays
        // open and nothing is stored.
        setTime(e, 1, 8, 0);
        save(e);
        assertEquals(e.getString(R.string.err_times), ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        assertTrue(courses().isEmpty());
    }

    @Test
    public void editorRefusesADrugWithNoDose() throws Exception {
        person("Ann");
        Activity e = newCourse().get();
        // A dose row left without its drug is refused on save.
        save(e);
        assertEquals(e.getString(R.string.err_empty_dose), ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        // A zero amount is refused in the dose dialog, which stays open.
        Dialog dialog = fillDose(e, 0, "Aspirin", "0");
        assertTrue(dialog.isShowing());
        assertEquals(e.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        // Neither refusal stored a course.
        assertTrue(courses().isEmpty());
    }

    @Test
    public void eventsThatArriveWhileTheRetainedPageIsDetachedAreKept() throws Exception {
        main = startMain();
        ReminderListFragment page = remindersPage();
        // A configuration change detaches the retained page, and its loader can answer meanwhile.
        page.onDetach();
        // showEvents is called on the detached page with an empty list and null, as a loader
        // answer might arrive, and the page must still count as valid afterwards.
        page.showEvents(new ArrayList<>(), null);
        assertTrue(page.isValid());
    }

    @Test
    public void timesWithASortComparatorAreAddedInOrder() throws Exception {
        person("Ann");
        Activity e = newCourse().get();
        TimesContainer times = e.findViewById(R.id.times_container);
        // The editor's default time rows are cleared first, so that only the three added times are
        // compared.
        times.clearElements();
        times.setSortComparator(Reminder.BY_TIME);
        // Added out of order, 20, 8 and 12; with BY_TIME set the data reads 08:00, 12:00, 20:00.
        for (int hour : new int[]{20, 8, 12}) {
            Reminder r = new Reminder();
            r.setTime(new TimeOfDay(hour, 0));
            times.addElement(new TimesContainer.TimeElement(e, null, r));
        }
        assertEquals("[08:00, 12:00, 20:00]", times.getData().toString());
        for (int i = 0; i < 3; i++) {
            // View does not override equals, so assertEquals checks identity: each element's
            // createView must return the very view placed at the same index in elements_container,
            // in sorted order.
            assertEquals(times.getElements().get(i).createView(), ((ViewGroup) e.findViewById(R.id.times_container)
                    .findViewById(R.id.elements_container)).getChildAt(i));
        }
    }
}
