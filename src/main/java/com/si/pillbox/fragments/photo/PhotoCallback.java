package com.si.pillbox.fragments.photo;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Receives the progress and the outcome of a PhotoFragment request. Error codes: 1 no permission,
 * 2 the image could not be read or written, 4 the camera failed.
 */
public interface PhotoCallback {
    void onPhotoLoaded(Bitmap bitmap);

    void showProgress();

    void hideProgress();

    void showError(int errorCode);

    void setPhotoFile(File output);
}
