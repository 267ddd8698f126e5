/*
 * Holds small static helpers: the app's external pictures directory and a weekday-to-bit mapping
 * for day masks.
 */
package com.si.pillbox.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;

public class AppInfo {

    public static boolean isFreeVersion() {
        return "free".equals("free");
    }

    public static File getPicturesDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    public static class WeekdayMask {
        // Sunday maps to the highest bit, Monday to bit 0
        public static int dayBit(Calendar c) {
            int day = c.get(Calendar.DAY_OF_WEEK);
            // Monday (2) gives 1 << 0 = 1, Saturday (7) gives 1 << 5 = 32, and Sunday gives 64, so
            // the seven days fill bits 0 to 6.
            return day == Calendar.SUNDAY ? 64 : 1 << (day - 1 - 1);
        }
    }
}
