/*
 * Runs one keyed query against a table after clearing DatabaseManager's caches, and keeps the
 * matches as a list for getResults. The status is 10002 whenever the query returns a set, even an
 * empty one, and 10001 when the table does not open or the query returns null.
 */
package com.si.pillbox.async.task;

import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ListTask<T extends Entity> implements TaskRunner.Task {

    public static class Query<T extends Entity> {
        public BaseDao<T> dao;
        public String key;
        public Query(BaseDao<T> dao, String key) {
            this.dao = dao;
            this.key = key;
        }
    }

    /**
     * Assigned only on success; a failed run leaves the value from an earlier run, or null.
     */
    private List<T> results;

    @Override
    public int work(Object parameter) {
        int result = 10001;
        Query<T> query = (Query<T>) parameter;
        DatabaseManager.getInstance().clearCaches();
        if (query.dao.open()) {
            Set<T> found = query.dao.query(query.key);
            query.dao.close();
            if (found != null) {
                results = new ArrayList<T>(found);
                result = 10002;
            }
        }
        return result;
    }

    // Always call work(parameter) before call this method
    public List<T> getResults() {
        return results;
    }

}
