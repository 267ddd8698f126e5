package com.si.pillbox.callback;

/**
 * Receives status changes, errors and a final completion call.
 */
public interface CourseListener {
    void onStatus(int status);
    void onError(int status);
    void onFinished();
}
