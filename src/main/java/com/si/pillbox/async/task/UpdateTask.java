/*
 * Updates one entity in the table DatabaseManager selects for it and returns 10002 when update
 * reports success, otherwise 10001, including when the table does not open. The transaction is
 * begun and marked successful here only if none is active already; a surrounding transaction is
 * left to its owner.
 */
package com.si.pillbox.async.task;

import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

public class UpdateTask<T extends Entity> implements TaskRunner.Task {
	
	@Override
	public int work(Object parameter) {
		int result = 10001;
		boolean transactionStarted = !DatabaseManager.getInstance().isInTransaction();
		T entity = (T) parameter;
		BaseDao<T> dao = DatabaseManager.getInstance().getTable(entity);
		if (dao.open()) {
			if (transactionStarted) {
				DatabaseManager.getInstance().beginTransaction();
			}
			boolean updated = dao.update(entity);
			if (updated && transactionStarted) {
				DatabaseManager.getInstance().setSuccessful();
			}
			if (transactionStarted) {
				DatabaseManager.getInstance().endTransaction();
			}
			dao.close();
			if (updated) {
				result = 10002;
			}
		}
		return result;
	}

}
