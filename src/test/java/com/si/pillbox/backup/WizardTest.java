/*
 * Walks the first-run wizard that the main screen opens on an empty database, and checks which
 * step the wizard opens on when some data already exists. The first test presses next through the
 * pager and sees the persons step refuse with a toast until a person is stored. It then adds a
 * course through the editor from the last step, confirms the dialog for the new drug, and hands
 * the editor's result back so the wizard finishes. The second test stores a person and a drug but
 * no course, and expects the main screen to start the wizard directly on the courses step.
 */
package com.si.pillbox.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.si.pillbox.R;
import com.si.pillbox.activities.EditorActivity;
import com.si.pillbox.activities.WizardActivity;
import com.si.pillbox.backup.wizard.CreditsFragment;
import com.si.pillbox.backup.wizard.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardTest extends CourseScreensBase {

    @Test
    public void wizardWalksToTheCoursesStepAndClosesOnTheFirstCourse() throws Exception {
        Activity main = startMain().get();
        // With nothing stored, starting the main screen starts the wizard, and that started intent
        // is used to build it.
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Activity wizard = controller.get();
        ViewPager pager = wizard.findViewById(R.id.view_pager);
        // fails unless the pager opened on the welcome step.
        fragment(wizard, WelcomeFragment.class);

        wizard.findViewById(R.id.btn_next).performClick();
        drain();
        assertEquals(1, pager.getCurrentItem());
        // The persons step refuses to go on while no person exists.
        wizard.findViewById(R.id.btn_next).performClick();
        drain();
        assertEquals(wizard.getString(R.string.alert_need_persons), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getCurrentItem());

        // The person is stored directly rather than through the screen; the persons step only sees
        // it when next is pressed again.
        person("Ann");
        wizard.findViewById(R.id.btn_next).performClick();
        drain();
        assertEquals(2, pager.getCurrentItem());
        wizard.findViewById(R.id.btn_next).performClick();
        drain();
        assertEquals(3, pager.getCurrentItem());

        // The courses step is the CreditsFragment page, whose add button starts the editor for
        // result.
        fragment(wizard, CreditsFragment.class).getView().findViewById(R.id.btn_add_course).performClick();
        ActivityController<EditorActivity> editor = openEditor(wizard);
        Activity e = editor.get();
        // Each helper works on the first row: the first listed person, a dose of one unit, and a
        // time of 9:00.
        pickPerson(e, 0, 0);
        fillDose(e, 0, "Vitamin", "1");
        setTime(e, 0, 9, 0);
        save(e);
        // The drug is new: the editor asks before storing it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        drain();
        assertEquals(1, courses().size());
        // The editor sets result code 1 after the course is stored.
        assertEquals(1, shadowOf(e).getResultCode());

        assertFalse(wizard.isFinishing());
        // Passing the saved intent lets the wizard match the result to the request it started, and
        // the first added course makes it finish.
        shadowOf(wizard).receiveResult(editorIntent, shadowOf(e).getResultCode(), null);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void personsAndDrugsWithoutACourseOpenTheWizardOnTheCoursesStep() throws Exception {
        person("Ann");
        drug("Iron");
        Intent next = shadowOf(startMain().get()).getNextStartedActivity();
        // Only the wizard's class name is checked, not the step it opens on; the lookup below
        // checks that.
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        Activity wizard = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
        fragment(wizard, CreditsFragment.class);
    }
}
