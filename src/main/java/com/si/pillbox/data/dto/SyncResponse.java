/*
 * Gson model of a sync payload: a type string plus a data block carrying users, courses and drugs.
 * Every instance field carries @Expose and a @SerializedName giving its wire key. Courses refer to
 * drugs through DrugDose ids, and users refer to courses through course ids, so the three lists
 * link by id rather than by nesting.
 */
package com.si.pillbox.data.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class SyncResponse {

    @Expose
    @SerializedName("type")
    public String type;
    @Expose
    @SerializedName("data")
    public SyncData data;

    public static class SyncData {
        @Expose
        @SerializedName("users")
        public List<User> users;
        @Expose
        @SerializedName("courses")
        public List<Course> courses;
        @Expose
        @SerializedName("drugs")
        public List<Drug> drugs;

    }

    public static class User {
        @Expose
        @SerializedName("username")
        public String username;
        /**
         * Ids of the user's courses; PatientConverter fills it from treatment entity ids.
         */
        @Expose
        @SerializedName("courses")
        public List<Long> courses;
    }

    public static class Course {
        @Expose
        @SerializedName("id")
        public long id;
        /**
         * Start instant in epoch milliseconds; CourseConverter reads it with
         * Calendar.setTimeInMillis.
         */
        @Expose
        @SerializedName("date_start")
        public long dateStart;
        /**
         * Length in days, added to the start date to get the end date.
         */
        @Expose
        @SerializedName("duration")
        public int duration;
        /**
         * One digit per weekday, '1' to '7', e.g. "135" for days 0, 2 and 4 of WeekDays.
         */
        @Expose
        @SerializedName("days")
        public String days;
        @Expose
        @SerializedName("once")
        public boolean once;
        @Expose
        @SerializedName("drugs")
        public List<DrugDose> drugs;
        /**
         * Intake times as "H:M" strings, written without zero padding, e.g. "9:5".
         */
        @Expose
        @SerializedName("times")
        public List<String> times;
    }

    public static class DrugDose {
        @Expose
        @SerializedName("drug_id")
        public long drugId;
        @Expose
        @SerializedName("dose")
        public float dose;
    }

    public static class Drug {
        @Expose
        @SerializedName("id")
        public long id;
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("amount")
        public float amount;
        @Expose
        @SerializedName("measure_unit")
        public String measureUnit;

        /**
         * Equal only when id, amount, name and unit all match; amounts go through Float.compare,
         * so 0.0 and -0.0 are not equal.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Drug drug = (Drug) o;

            if (id != drug.id) return false;
            if (Float.compare(drug.amount, amount) != 0) return false;
            if (name != null ? !name.equals(drug.name) : drug.name != null) return false;
            return measureUnit != null ? measureUnit.equals(drug.measureUnit) : drug.measureUnit == null;

        }

        @Override public int hashCode() {
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (amount != +0.0f ? Float.floatToIntBits(amount) : 0);
            result = 31 * result + (measureUnit != null ? measureUnit.hashCode() : 0);
            return result;
        }
    }

    /**
     * Both constants hold null, not empty lists.
     */
    public static final List<User> emptyUsers  = null;
    public static final List<Course> emptyCourses  = null;
}
