/*
 * Loads one entity by id from the DAO given at construction, after clearing that DAO's cache, and
 * stores it for getResult; the status is 10002 only when a row was found.
 */
package com.si.pillbox.async.task;

import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

public class LoadTask<T extends Entity> implements TaskRunner.Task {

    private BaseDao<T> dao;
    private T result;

    public LoadTask(BaseDao<T> dao) {
        this.dao = dao;
    }

    @Override
    public int work(Object parameter) {
        int status = 10001;
        // The parameter must be a Long; null fails on unboxing.
        long id = (Long) parameter;
        dao.clearCache();
        if (dao.open()) {
            // Overwritten on every run where the table opens, so a miss leaves null.
            this.result = dao.findById(id);
            dao.close();
            if (this.result != null) {
                status = 10002;
            }
        }
        return status;
    }

    // Always call work(parameter) before call this method
    public T getResult() {
        return result;
    }

}
