/*
 * Callback for EventLoader that also receives the sorted schedule items with the request's data.
 */
package com.si.pillbox.callback;

import com.si.pillbox.course.base.Listener;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.ScheduleItem;

import java.util.List;

public interface EventsView extends Listener.Callback<Treatment> {

    void showEvents(List<ScheduleItem> events, Object data);

}
