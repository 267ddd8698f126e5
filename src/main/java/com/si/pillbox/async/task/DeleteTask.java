/*
 * Deletes one entity through the table DatabaseManager gives for it, returning 10002 when a row
 * was deleted and 10001 when none was found or the table would not open. It begins its own
 * transaction only when none is active; inside a caller's transaction it leaves setSuccessful and
 * endTransaction to the caller.
 */
package com.si.pillbox.async.task;

import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

public class DeleteTask<T extends Entity> implements TaskRunner.Task {

    @Override
    public int work(Object parameter) {
        // A null parameter skips all work and still reports 10002.
        int result = 10002;
        T entity = (T) parameter;
        if (entity != null) {
            // True means this task owns the transaction and must end it.
            boolean transactionStarted = !DatabaseManager.getInstance().isInTransaction();
            BaseDao<T> dao = DatabaseManager.getInstance().getTable(entity);
            if (dao.open()) {
                if (transactionStarted) {
                    DatabaseManager.getInstance().beginTransaction();
                }
                boolean found = dao.delete(entity);
                if (found && transactionStarted) {
                    DatabaseManager.getInstance().setSuccessful();
                }
                if (transactionStarted) {
                    DatabaseManager.getInstance().endTransaction();
                }
                dao.close();
                if (found) {
                    result = 10002;
                } else {
                    result = 10001;
                }
            } else {
                result = 10001;
            }
        }
        return result;
    }

}
