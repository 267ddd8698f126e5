/*
 * Builds two courses for one person in memory and checks the JSON that
 * BackupJsonExporter.exportUser returns, field by field. The courses share one drug, so the drugs
 * array must hold each drug once even though three doses refer to drugs. The helpers set ids by
 * hand and never touch the database, so the expected ids, day strings, durations and times follow
 * directly from the arguments.
 */
package com.si.pillbox.backup2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupJsonExporterTest {

    /**
     * Every drug here has a stock of 20 and no measure unit set.
     */
    private static Medicine drug(long id, String name) {
        Medicine medicine = new Medicine();
        medicine.setEntityId(id);
        medicine.setName(name);
        medicine.setStock(20);
        return medicine;
    }

    /**
     * Every course runs from time zero to 7 × 24 × 3600 × 1000 = 604,800,000 ms, which is seven
     * days. Each given drug gets one dose of 1.5, and the course gets a single reminder at the
     * given time.
     */
    private static Treatment course(long id, int dayBits, TimeOfDay time, Medicine... drugs) {
        Treatment treatment = new Treatment();
        treatment.setEntityId(id);
        treatment.setStartDate(new Date(0));
        treatment.setEndDate(new Date(7L * 24 * 3600 * 1000));
        // dayBits is a bit mask in which bit i stands for day i+1, as the assertions below show:
        // 0b10101 sets bits 0, 2 and 4 and exports as "135".
        treatment.setWeekdayMask(new WeekDays(dayBits));
        List<Dose> doses = new ArrayList<>();
        for (Medicine drug : drugs) {
            Dose dose = new Dose();
            dose.setMedicine(drug);
            dose.setAmount(1.5f);
            doses.add(dose);
        }
        treatment.setDoses(doses);
        Reminder reminder = new Reminder();
        reminder.setTime(time);
        treatment.setReminders(Collections.singletonList(reminder));
        return treatment;
    }

    @Test
    public void userExportHoldsTheUserHisCoursesAndEachDrugOnce() {
        Medicine aspirin = drug(1, "Aspirin");
        Medicine vitamin = drug(2, "Vitamin C");
        Compartment person = new Compartment();
        person.setName("Anna");
        person.setTreatments(Arrays.asList(
                course(10, 0b10101, new TimeOfDay(9, 5), aspirin),
                course(11, 0b1000000, new TimeOfDay(21, 30), aspirin, vitamin)));

        JsonObject json = JsonParser.parseString(new BackupJsonExporter().exportUser(person)).getAsJsonObject();
        assertEquals("user", json.get("type").getAsString());
        JsonObject data = json.getAsJsonObject("data");

        JsonObject user = data.getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("Anna", user.get("username").getAsString());
        // The user refers to its courses by id, in the order the list holds them.
        assertEquals("[10,11]", user.get("courses").toString());

        JsonArray courses = data.getAsJsonArray("courses");
        assertEquals(2, courses.size());
        JsonObject first = courses.get(0).getAsJsonObject();
        assertEquals(10, first.get("id").getAsLong());
        assertEquals("135", first.get("days").getAsString());
        // The duration is counted in whole days from the course dates: seven here.
        assertEquals(7, first.get("duration").getAsInt());
        // Times are written as hour:minute with no zero padding, so 9:05 becomes "9:5".
        assertEquals("[\"9:5\"]", first.get("times").toString());
        assertEquals("[{\"drug_id\":1,\"dose\":1.5}]", first.get("drugs").toString());
        // 0b1000000 sets only bit 6, which exports as day "7".
        assertEquals("7", courses.get(1).getAsJsonObject().get("days").getAsString());

        JsonArray drugs = data.getAsJsonArray("drugs");
        // Three doses refer to drugs, but only two distinct drugs exist. They come out in the
        // order first met: the shared drug with id 1, then the drug with id 2.
        assertEquals(2, drugs.size());
        assertEquals("Aspirin", drugs.get(0).getAsJsonObject().get("name").getAsString());
        // The drugs never had a unit set, yet PILLS is expected here.
        assertEquals("PILLS", drugs.get(0).getAsJsonObject().get("measure_unit").getAsString());
        assertEquals(2, drugs.get(1).getAsJsonObject().get("id").getAsLong());
    }
}
