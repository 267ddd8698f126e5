/*
 * Tests for the tasks and tables under the data layer. Each task is run through TaskWaits.run, and
 * its returned status is asserted: 10002 for the saves, lists and deletes expected to succeed. The
 * tests cover reading a course back with its person, dose, drug and times, and deleting a course
 * together with its doses, times and person links while the drug and the person stay. They also
 * cover drugs merged by name regardless of letter case, names that match only whole, one new drug
 * shared by two doses, ids kept after a failed save, journal rows purged by day, and a course
 * removed once its last dose or time is deleted.
 */
package com.si.pillbox.dao;

import static com.si.pillbox.TaskWaits.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.async.task.LoadTask;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.callback.CourseSaver;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Intake;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.TimeOfDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The shared database singleton, held once for all tests in the class.
     */
    private static final DatabaseManager db = DatabaseManager.getInstance();

    private static <T extends Entity> T save(T entity) throws Exception {
        // Returns the object it was given; later assertions read the id that the save put on it.
        assertEquals(10002, run(new SaveTask<T>(), entity));
        return entity;
    }

    private static <T extends Entity> List<T> list(BaseDao<T> dao) throws Exception {
        ListTask<T> task = new ListTask<>();
        assertEquals(10002, run(task, new ListTask.Query<>(dao, null)));
        return task.getResults();
    }

    private static Treatment load(long id) throws Exception {
        LoadTask<Treatment> task = new LoadTask<>(db.getCourseTable());
        // Only checks that the task reported something other than 0. getResult gives null once the
        // course row is gone, as the last test relies on.
        assertNotEquals("load did not finish", 0, run(task, id));
        return task.getResult();
    }

    /**
     * Builds the drug object without saving it.
     */
    private static Medicine drug(String name, float stock) {
        Medicine drug = new Medicine();
        drug.setName(name);
        drug.setStock(stock);
        return drug;
    }

    /** Saves a person, a drug and a course with one dose of it and the given times. */
    private static Treatment course(String name, int... minutes) throws Exception {
        Compartment person = new Compartment();
        person.setName(name);
        save(person);
        // Every call saves another drug named "aspirin", so a second course made by this helper
        // uses the same merged drug row.
        Medicine drug = save(drug("aspirin", 10));
        Treatment course = new Treatment();
        course.setStartDate(new Date());
        // The end is 86400000 × 7 ms after now, which is seven days.
        course.setEndDate(new Date(System.currentTimeMillis() + 86400000L * 7));
        course.setDefaultTime(new TimeOfDay(8, 0));
        // A mutable list is used so that the stored course can change its person list.
        course.setCompartments(new ArrayList<>(Collections.singletonList(person)));
        // The course is saved before its dose and times because each of them points back at it.
        save(course);
        Dose dose = new Dose();
        dose.setAmount(1.5f);
        dose.setMedicine(drug);
        dose.setTreatment(course);
        save(dose);
        // Each argument m adds a reminder at 8:m; for example, the arguments 0 and 15 give times
        // at 8:00 and 8:15.
        for (int m : minutes) {
            Reminder time = new Reminder();
            time.setTime(new TimeOfDay(8, m));
            time.setTreatment(course);
            save(time);
        }
        return course;
    }

    @Test
    public void courseIsSavedReadBackAndDeletedWithItsParts() throws Exception {
        long id = course("ann", 30).getEntityId();

        // The helper stored only one course, so it is the first in the list.
        Treatment read = list(db.getCourseTable()).get(0);
        assertEquals(id, read.getEntityId());
        // The person was saved as "ann" and the drug as "aspirin", yet both are expected back with
        // a capital first letter.
        assertEquals("Ann", read.getCompartments().get(0).getName());
        assertEquals(1.5f, read.getDoses().get(0).getAmount(), 0f);
        assertEquals("Aspirin", read.getDoses().get(0).getMedicine().getName());
        assertEquals(new TimeOfDay(8, 30), read.getReminders().get(0).getTime());
        // Reading the person back also fills in its course list.
        assertEquals(id, ((Compartment) list(db.getPersonTable()).get(0)).getTreatments().get(0).getEntityId());

        assertEquals(10002, run(new DeleteTask<Treatment>(), read));
        assertTrue(list(db.getCourseTable()).isEmpty());
        assertTrue(list(db.getDosesTable()).isEmpty());
        assertTrue(list(db.getReminderTable()).isEmpty());
        assertTrue(list(db.getCoursePersonTable()).isEmpty());
        // The drug row remains after the course is deleted.
        assertEquals(1, list(db.getDrugsTable()).size());
        assertTrue(((Compartment) list(db.getPersonTable()).get(0)).getTreatments().isEmpty());
    }

    @Test
    public void drugSavedTwiceUnderOneNameIsMerged() throws Exception {
        Medicine first = save(drug("aspirin", 10));
        // The second name differs only in case, so the save is expected to find the stored row. It
        // reuses that row's id and adds the new stock to it: 10 + 5 = 15.
        Medicine second = save(drug("Aspirin", 5));

        assertEquals(first.getEntityId(), second.getEntityId());
        List<Medicine> drugs = list(db.getDrugsTable());
        assertEquals(1, drugs.size());
        assertEquals(15f, drugs.get(0).getStock(), 0f);
    }

    @Test
    public void drugNamesMatchOnlyAsAWhole() throws Exception {
        // % in a new name is no wildcard: the stored "Cream 1% forte" is another drug.
        Medicine forte = save(drug("Cream 1% forte", 10));
        // This name is a prefix of the stored one, yet it must get its own row.
        Medicine plain = save(drug("Cream 1%", 5));
        assertNotEquals(forte.getEntityId(), plain.getEntityId());
        assertEquals(2, list(db.getDrugsTable()).size());
    }

    @Test
    public void courseWithOneNewDrugTypedInTwoDosesSavesItOnceForBoth() throws Exception {
        Compartment person = new Compartment();
        person.setName("ann");
        save(person);
        Treatment course = new Treatment();
        course.setStartDate(new Date());
        course.setEndDate(new Date(System.currentTimeMillis() + 86400000L * 7));
        course.setDefaultTime(new TimeOfDay(8, 0));
        course.setCompartments(new ArrayList<>(Collections.singletonList(person)));
        course.setDoses(new ArrayList<Dose>());
        // Each of the two doses gets its own new, unsaved drug object under the same name.
        for (float amount : new float[]{1, 2}) {
            Dose dose = new Dose();
            dose.setAmount(amount);
            dose.setMedicine(drug("Iron", 5));
            course.getDoses().add(dose);
        }
        Reminder time = new Reminder();
        time.setTime(new TimeOfDay(8, 0));
        course.setReminders(new ArrayList<>(Collections.singletonList(time)));
        CourseSaver.SaveRequest request = new CourseSaver.SaveRequest();
        request.course = course;
        request.force = true;
        // The whole course goes through the course saver in one call, which must store the drug
        // once and point both doses at that row.
        assertEquals(10002, run(new CourseSaver.SaveTask(), request));

        List<Medicine> drugs = list(db.getDrugsTable());
        assertEquals(1, drugs.size());
        List<Dose> doses = load(course.getEntityId()).getDoses();
        assertEquals(2, doses.size());
        for (Dose dose : doses) {
            assertNotNull(dose.getMedicine());
            assertEquals(drugs.get(0).getEntityId(), dose.getMedicine().getEntityId());
        }
    }

    @Test
    public void failedSaveKeepsTheIdOfAnEarlierInsert() throws Exception {
        Compartment ann = new Compartment();
        ann.setName("ann");
        save(ann);
        // Inserted outside any transaction, then a save of the same name again is rolled back.
        Medicine drug = drug("aspirin", 10);
        DrugTable drugs = db.getDrugsTable();
        // The table is opened around the direct insert and closed again afterwards.
        drugs.open();
        long id = drugs.insert(drug);
        drugs.close();
        Compartment again = new Compartment();
        again.setName("ann");
        // A second person under an already stored name is expected to return 10001 rather than
        // 10002.
        assertEquals(10001, run(new SaveTask<Compartment>(), again));

        // Both the drug object and its stored row keep the id from the direct insert, even though
        // a save failed after it.
        assertEquals(id, drug.getEntityId());
        assertEquals(id, list(db.getDrugsTable()).get(0).getEntityId());
    }

    @Test
    public void journalRowsFromPastDaysArePurgedOnRead() throws Exception {
        Compartment person = new Compartment();
        person.setName("ann");
        save(person);
        Medicine drug = save(drug("aspirin", 10));
        Calendar day = Calendar.getInstance();
        // Both rows fall at noon, well inside their day, one day apart.
        day.set(Calendar.HOUR_OF_DAY, 12);
        Intake today = null;
        // The first pass writes today's row. The day then moves back by one, so the second pass
        // writes yesterday's row, and only the first row is kept as today.
        for (int i = 0; i < 2; i++, day.add(Calendar.DAY_OF_YEAR, -1)) {
            Intake intake = new Intake();
            intake.setDate(day.getTime());
            intake.setMedicine(drug);
            intake.setCompartment(person);
            save(intake);
            if (today == null) today = intake;
        }

        // Listing the journal drops yesterday's row, so only today's remains.
        List<Intake> journal = list(db.getJournalTable());
        assertEquals(1, journal.size());
        assertEquals(today.getEntityId(), journal.get(0).getEntityId());
    }

    @Test
    public void deletingTheLastDoseOrTimeDeletesTheCourse() throws Exception {
        Treatment byDose = course("ann", 0);
        Dose dose = load(byDose.getEntityId()).getDoses().get(0);
        // The course had only this dose, so deleting it removes the course too.
        assertEquals(10002, run(new DeleteTask<Dose>(), dose));
        assertNull(load(byDose.getEntityId()));

        Treatment byTime = course("bob", 0, 15);
        // The times are loaded while both still exist, so the second object is still at hand after
        // the first is deleted.
        List<Reminder> times = load(byTime.getEntityId()).getReminders();
        assertEquals(10002, run(new DeleteTask<Reminder>(), times.get(0)));
        // One time remains, so the course stays after the first deletion.
        assertEquals(1, load(byTime.getEntityId()).getReminders().size());
        assertEquals(10002, run(new DeleteTask<Reminder>(), times.get(1)));
        assertNull(load(byTime.getEntityId()));
    }
}
