/*
 * Computes medicine stock levels and deletes medicines, each as a TaskRunner task whose result
 * reaches the DataLoader notify methods on the main thread. refillAll steps each medicine's doses
 * forward day by day to set a REFILL, ATTENTION or FULL level, then sorts the list. deleteDrug
 * checks for remaining doses, deletes inside one transaction and reports the outcome. Both hand
 * the task the caller's own objects, which the background work changes in place.
 */
package com.si.pillbox.callback;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.course.base.DataLoader;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.schedule.Scheduler;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoseRefillManager extends DataLoader<Medicine> {

    /**
     * Input to deleteDrug; forced deletes the medicine even when it still has doses.
     */
    public static class RefillRequest {
        public boolean forced;
        public Medicine pill;
    }


    /**
     * Removes a medicine unless it still has a dose with postpone count 0 and the request is not
     * forced.
     */
    private static class RefillChecker implements TaskRunner.Task {

        @Override
        public int work(Object parameter) {
            RefillRequest request = (RefillRequest) parameter;
            Medicine pill = request.pill;

            // Returns 1, neither success nor failure, which deleteDrug passes to notifyResult.
            if (hasRemainingDoses(pill) && !request.forced) {
                return 1;
            }
            // Called before the delete, outside the transaction.
            Scheduler.getInstance().rebuildAsync(false);

            DeleteTask<Medicine> removeTask = new DeleteTask<>();
            // This outer transaction makes DeleteTask see one already active, so it neither marks
            // nor ends it. It is marked successful here only if the delete did not report 10001,
            // and finally always ends it.
            try {
                DatabaseManager.getInstance().beginTransaction();
                if (removeTask.work(pill) != 10001) {
                    DatabaseManager.getInstance().setSuccessful();
                    return 10002;
                }

            } finally {
                DatabaseManager.getInstance().endTransaction();
            }

            return 10001;
        }

        /**
         * A null or empty dose list counts as no remaining doses.
         */
        private boolean hasRemainingDoses(Medicine pill) {
            if (pill.getDoses() == null || pill.getDoses().size() == 0) {
                return false;
            }
            for (Dose d : pill.getDoses()) {
                if (d.getTreatment().getPostponeCount() == 0) {
                    return true;
                }
            }
            return false;
        }
    }


    private static class RefillCalculator implements TaskRunner.Task {

        @Override
        public int work(Object parameter) {
            List<Medicine> pills = (List) parameter;
            for (Medicine pill : pills) {
                float stock = pill.getStock();
                Calendar today = Calendar.getInstance();
                // Day 1 is today, and only days 1 to 5 are simulated. Example: stock 10 at 4 units
                // a day leaves 6, then 2, then -2 on day 3, which gives ATTENTION.
                for (int day = 1; day < 6; day++) {
                    stock -= daysSupply(pill, today);
                    today.add(Calendar.DAY_OF_YEAR, 1);
                    if (stock <= 0) {
                        markStatus(pill, day);
                        break;
                    }
                }
                // A medicine whose stock lasts past day 5 has no level yet and ends as FULL.
                if (pill.getStockLevel() == null) {
                    pill.setStockLevel(Medicine.StockLevel.FULL);
                }
            }
            sortByPriority(pills);
            return 10002;
        }

        private float daysSupply(Medicine pill, Calendar day) {
            float count = 0;
            if (pill.getDoses() == null) {
                return count;
            }
            for (Dose d : pill.getDoses()) {
                if (d.isScheduledOn(day)) {
                    // Units one compartment takes that day: amount times reminder count. Example:
                    // amount 0.5 with 2 reminders and 3 compartments adds 3 to the day's total.
                    float perCompartment = d.getAmount() * d.getTreatment().getReminders().size();
                    count += d.getTreatment().getCompartments().size() * perCompartment;
                }
            }
            return count;
        }

        void markStatus(Medicine pill, int day) {
            // Running out on day 1 or 2 gives REFILL; on days 3 to 5 it gives ATTENTION.
            if (day <= 2) {
                pill.setStockLevel(Medicine.StockLevel.REFILL);
            } else if (day <= 5) {
                pill.setStockLevel(Medicine.StockLevel.ATTENTION);
            } else {
                pill.setStockLevel(Medicine.StockLevel.FULL);
            }
        }

        private void sortByPriority(List<Medicine> list) {
            // Orders by the stock level's ordinal, then by name.
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareMedicines((Medicine) lhs, (Medicine) rhs);
                }

                int compareMedicines(Medicine d1, Medicine d2) {
                    // Reference comparison works because stock levels are enum constants, and
                    // every medicine has a level by the time the sort runs.
                    if (d1.getStockLevel() != d2.getStockLevel()) {
                        return d1.getStockLevel().ordinal() - d2.getStockLevel().ordinal();
                    }
                    return d1.getName().compareTo(d2.getName());
                }

            });
        }
    }


    public DoseRefillManager() {
        super(DatabaseManager.getInstance().getDrugsTable());
    }


    /**
     * Status 10002 (deleted) goes to notifyItem with code 11003. Any other status, including 1
     * when doses remain and 10001 on failure, goes to notifyResult with the request. A new
     * RefillChecker is made for each call, so execute never rejects it as already running.
     */
    public void deleteDrug(final RefillRequest request) {
        TaskRunner taskRunner = TaskManager.getInstance().getTaskRunner();
        taskRunner.execute(new RefillChecker(), request, new TaskRunner.Callback() {
            @Override
            public void onComplete(TaskRunner.Task task, int status) {
                if (status != 10002) {
                    notifyResult(status, request);
                } else {
                    notifyItem(11003, request.pill, null);
                }
            }
        });
    }


    /**
     * The list is changed and re-sorted on the background thread; the callback ignores the status
     * and passes that same list to notifyList with code 1.
     */
    public void refillAll(final List<Medicine> pills) {
        TaskRunner taskRunner = TaskManager.getInstance().getTaskRunner();
        taskRunner.execute(new RefillCalculator(), pills, new TaskRunner.Callback() {
            @Override
            public void onComplete(TaskRunner.Task task, int status) {
                notifyList(1, pills, null);
            }
        });
    }
}
