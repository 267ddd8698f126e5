/*
 * Maps between the sync User DTO and Compartment: a user becomes a compartment with only a name
 * and no treatments, and a compartment becomes a user whose courses are its treatments' entity ids
 * in list order.
 */
package com.si.pillbox.data.mapper;

import com.annimon.stream.Stream;
import com.si.pillbox.data.dto.SyncResponse.User;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Treatment;

import java.util.ArrayList;

public class PatientConverter extends ModelConverter<User, Compartment> {

    public Compartment toPatient(User user) {
        Compartment patient = new Compartment();
        patient.setName(user.username);
        patient.setTreatments(new ArrayList<Treatment>());
        return patient;
    }

    @Override
    public User convert(Compartment source) {
        User user = new User();
        user.username = source.getName();
        user.courses = Stream.of(source.getTreatments()).map(IdentifierFunction.getInstance()).toList();
        return user;
    }
}
