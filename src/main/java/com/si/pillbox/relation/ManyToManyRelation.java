/*
 * Describes a link between Me and Other through a join entity Medium: the three DAOs, the Medium
 * column holding Me's id, and list accessors.
 */
package com.si.pillbox.relation;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

import java.util.List;

public interface ManyToManyRelation<Me extends Entity, Medium extends Entity, Other extends Entity> {
    String getColumnName();
    BaseDao<Me> getMeDao();
    BaseDao<Medium> getMediumDao();
    BaseDao<Other> getOtherDao();

    void setOthers(Me me, List<Other> others);
    List<Other> getOthers(Me me);

    long getOtherId(Medium medium);
    Medium createMedium(long meId, long otherId);
}
