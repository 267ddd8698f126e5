/*
 * Decodes an image file on a new background thread and hands the result to a callback on the
 * activity's UI thread. Each call starts its own thread, and the callback receives null when
 * decoding throws.
 */
package com.si.pillbox.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
    public static void loadBitmapAsync(final Activity activity, final String path, final BitmapCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // decodeFile returns null rather than throwing when the file is missing or is
                    // not a readable image, so the callback can receive null on the normal path
                    // too.
                    final Bitmap bmp = BitmapFactory.decodeFile(path);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // errors thrown by the callback are ignored
                            try {
                                callback.onLoaded(bmp);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    callback.onLoaded(null);
                }
            }
        }).start();
    }

    public interface BitmapCallback {
        void onLoaded(Bitmap bmp);
    }
}
