/*
 * Describes a to-one link held in a column of Me's row, with both DAOs and accessors for Other.
 */
package com.si.pillbox.relation;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

public interface ToOneRelation<Me extends Entity, Other extends Entity> {
    String getColumnName();
    BaseDao<Me> getMeDao();
    BaseDao<Other> getOtherDao();

    void setOther(Me me, Other other);
    Other getOther(Me me);
}
