package com.si.pillbox.callback;

/**
 * Receives the total, the progress and a final completion call.
 */
public interface CourseListener {
    void onStatus(int total);
    void onProgress(int position);
    void onFinished();
}
