/*
 * Turns model objects into the JSON sync format: each public export method converts its inputs to
 * SyncResponse users, courses and drugs, packs them with buildBundle and serialises the result
 * with generateJson under a type tag. Lists that a given export does not cover are filled with the
 * shared empty lists from SyncResponse. A course's drugs are reached through its doses, and
 * courses and drugs are deduplicated while being gathered. The converters and the Gson instance
 * belong to the exporter and are reused across calls.
 */
package com.si.pillbox.backup2;

import android.util.Log;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.data.dto.SyncResponse;
import com.si.pillbox.data.mapper.CourseConverter;
import com.si.pillbox.data.mapper.DrugConverter;
import com.si.pillbox.data.mapper.PatientConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackupJsonExporter
{
    private final static String logTag = BackupJsonExporter.class.getSimpleName();

    private final Gson gson = new Gson();
    private final DrugConverter drugAdapter = new DrugConverter();
    private PatientConverter userAdapter = new PatientConverter();
    private CourseConverter courseConverter = new CourseConverter();

    private SyncResponse.SyncData buildBundle( List<SyncResponse.User> patientData, List<SyncResponse.Course> courseData, List<SyncResponse.Drug> drugData )
    {
        SyncResponse.SyncData data = new SyncResponse.SyncData();
        data.users = patientData;
        data.courses = courseData;
        data.drugs = drugData;
        return data;
    }

    private String generateJson( String type, SyncResponse.SyncData data )
    {
        SyncResponse response = new SyncResponse();
        response.type = type;
        response.data = data;
        String result = gson.toJson( response );
        // Logs the whole generated JSON at debug level, which can be large for a full export.
        Log.d( logTag, "generateJson:for type: " + type + "  generated json: \n" + result );
        return result;
    }

    /**
     * Package-private so CourseNotScheduledFilter can call it; it is a linear scan, so
     * deduplicating courses in exportFull grows quadratically with the course count.
     */
    boolean containsId( List<SyncResponse.Course> courses, long id )
    {
        for( SyncResponse.Course course : courses )
        {
            if( course.id == id )
            {
                return true;
            }
        }
        return false;
    }

    private List<SyncResponse.Drug> drugsForCourse( Treatment course )
    {
        // Each dose yields its medicine, so a drug taken in several doses of one course appears
        // several times in this list.
        List<Medicine> drugs = Stream.of( course.getDoses() ).map( FieldExtractor.getInstance() ).toList();
        return drugAdapter.convertAll( drugs );
    }

    private List<SyncResponse.Course> coursesForUser( Compartment person )
    {
        return courseConverter.convertAll( person.getTreatments() );
    }

    private void appendCourseDrugs( List<Treatment> courses, List<SyncResponse.Drug> drugs )
    {
        for( Treatment course : courses )
        {
            List<SyncResponse.Drug> courseDrugs = drugsForCourse( course );
            // The filter checks against drugs as it stood before this addAll, so duplicates are
            // removed only across courses, and only as far as SyncResponse.Drug's equals treats
            // them as equal; courses with drugs [x, y] and [y, z] give [x, y, z].
            drugs.addAll( Stream.of( courseDrugs ).filter( DrugNotListedFilter.of( drugs ) ).toList() );
        }
    }

    public String exportCourse( Treatment course )
    {
        // A course export carries no users, only the course and the drugs its doses refer to.
        List<SyncResponse.User> users = SyncResponse.emptyUsers;
        List<SyncResponse.Course> courses = Collections.singletonList( courseConverter.convert( course ) );
        List<SyncResponse.Drug> drugs = drugsForCourse( course );
        return generateJson( "course", buildBundle( users, courses, drugs ) );
    }

    public String exportDrug( Medicine drug )
    {
        List<SyncResponse.User> users = SyncResponse.emptyUsers;
        List<SyncResponse.Course> courses = SyncResponse.emptyCourses;
        List<SyncResponse.Drug> drugs = Collections.singletonList( drugAdapter.convert( drug ) );
        return generateJson( "drug", buildBundle( users, courses, drugs ) );
    }

    public String exportUser( Compartment person )
    {
        List<SyncResponse.User> users = Collections.singletonList( userAdapter.convert( person ) );
        // The user's courses are converted without the id-based deduplication used in exportFull.
        List<SyncResponse.Course> courses = coursesForUser( person );
        List<SyncResponse.Drug> drugs = new ArrayList<>();
        appendCourseDrugs( person.getTreatments(), drugs );
        return generateJson( "user", buildBundle( users, courses, drugs ) );
    }

    public String exportDrugs( List<Medicine> drugs )
    {
        List<SyncResponse.User> users = SyncResponse.emptyUsers;
        List<SyncResponse.Course> courses = SyncResponse.emptyCourses;
        List<SyncResponse.Drug> drugData = drugAdapter.convertAll( drugs );
        return generateJson( "drugs", buildBundle( users, courses, drugData ) );
    }

    public String exportFull( List<Compartment> persons, List<Medicine> drugs )
    {
        // Drugs come from the passed list, not from the courses, so a full export holds only the
        // drugs the caller supplies.
        List<SyncResponse.User> users = userAdapter.convertAll( persons );
        List<SyncResponse.Drug> drugData = drugAdapter.convertAll( drugs );
        List<SyncResponse.Course> accumulatedCourses = new ArrayList<>();
        for( Compartment person : persons )
        {
            // Treatments whose entity id matches an already converted course are skipped, so one
            // reached through several persons is written once: persons A and B both holding
            // treatment 7 give a single course 7, provided the converter copies the entity id into
            // id.
            List<Treatment> planned = Stream.of( person.getTreatments() ).filter( CourseNotScheduledFilter.of( this, accumulatedCourses ) ).toList();
            List<SyncResponse.Course> courseData = courseConverter.convertAll( planned );
            accumulatedCourses.addAll( courseData );
        }
        return generateJson( "full", buildBundle( users, accumulatedCourses, drugData ) );
    }
}
