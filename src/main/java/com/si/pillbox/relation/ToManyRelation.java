/*
 * Describes a one-to-many link: both DAOs, the Other column holding Me's id, and a list setter.
 */
package com.si.pillbox.relation;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

import java.util.List;

public interface ToManyRelation<Me extends Entity, Other extends Entity> {
    String getColumnName();
    BaseDao<Me> getMeDao();
    BaseDao<Other> getOtherDao();

    void setOthers(Me me, List<Other> others);
}
