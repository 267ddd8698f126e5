/*
 * Inserts one entity into the table DatabaseManager picks for it, treating an insert id of -1 as
 * failure (10001) and any other id as success (10002). It begins, marks and ends a transaction
 * only when none is already active. The parameter goes straight to getTable with no null check.
 */
package com.si.pillbox.async.task;

import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

public class SaveTask<T extends Entity> implements TaskRunner.Task {

    @Override
    public int work(Object parameter) {
        int result = 10001;
        T entity = (T) parameter;
        boolean transactionStarted = !DatabaseManager.getInstance().isInTransaction();
        BaseDao<T> dao = DatabaseManager.getInstance().getTable(entity);
        // If the table does not open, 10001 is returned and no transaction is begun.
        if (dao.open()) {
            if (transactionStarted) {
                DatabaseManager.getInstance().beginTransaction();
            }
            if (dao.insert(entity) == -1) {
                result = 10001;
            } else {
                result = 10002;
            }
            if (result == 10002 && transactionStarted) {
                DatabaseManager.getInstance().setSuccessful();
            }
            if (transactionStarted) {
                DatabaseManager.getInstance().endTransaction();
            }
            dao.close();
        }
        return result;
    }

}
