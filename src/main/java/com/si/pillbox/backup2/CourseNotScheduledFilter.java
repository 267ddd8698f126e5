/*
 * Predicate that passes a treatment only when no course in the given list has an id equal to the
 * treatment's entity id; exportFull shares its growing list with it, so each test also sees
 * courses added for earlier persons.
 */
package com.si.pillbox.backup2;

import com.annimon.stream.function.Predicate;
import com.si.pillbox.model.Treatment;

import java.util.List;

final class CourseNotScheduledFilter implements Predicate<Treatment>
{
    private final BackupJsonExporter exporter;
    private final List courses;

    private CourseNotScheduledFilter( BackupJsonExporter exporter, List courses )
    {
        this.exporter = exporter;
        this.courses = courses;
    }

    public static Predicate<Treatment> of( BackupJsonExporter exporter, List courses )
    {
        return new CourseNotScheduledFilter( exporter, courses );
    }

    @Override
    public boolean test( Treatment course )
    {
        return !exporter.containsId( courses, course.getEntityId() );
    }
}
