/*
 * Gathers static helpers for building a share chooser, describing a weekday selection, grouping
 * and checking lists with a comparator, and comparing dates with the current moment. groupEqual
 * relies on isSorted to decide whether to sort the caller's list in place before grouping
 * neighbours. The date checks use Calendar in the default time zone, so "today" and "tomorrow"
 * follow the device clock. The only shared state is a lazily loaded array of short day names.
 */
package com.si.pillbox.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.si.pillbox.R;
import com.si.pillbox.model2.WeekDays;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CommonUtils {

    /**
     * Loaded on the first describeDays call and then kept for the life of the process, so later
     * calls reuse the strings from that first context.
     */
    private static String[] shortDayNames;

    public static Intent createShareIntent(Context context) {
        String appName = context.getString(R.string.app_name);
        String shareText = context.getString(R.string.share_text);
        String shareTextHtml = context.getString(R.string.share_text_html);
        String appNameSubject = context.getString(R.string.app_name);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TITLE, appName);
        share.putExtra(Intent.EXTRA_SUBJECT, appNameSubject);
        // EXTRA_HTML_TEXT exists only from API 16 (JELLY_BEAN), so older releases receive the
        // plain text alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            share.putExtra(Intent.EXTRA_HTML_TEXT, shareTextHtml);
        }
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);

        return Intent.createChooser(share, context.getString(R.string.pref_share));
    }

    public static String describeDays(Context context, WeekDays weekDays) {
        String result;
        if (shortDayNames == null) {
            shortDayNames = context.getResources().getStringArray(R.array.short_days);
        }

        // When all seven low bits are set (0x7F = 127), the result is the every-day string.
        // Otherwise each set day with index 0 to 6 is listed, and every name is followed by a
        // space.
        if ((weekDays.getBits() & 0x7F) == 0x7F) {
            result = context.getString(R.string.every_day);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, end = 7; i < end; ++i) {
                if (weekDays.isDaySet(i)) {
                    sb.append(shortDayNames[i]).append(" ");
                }
            }

            result = sb.toString();
        }
        return result;
    }

    public static <T> List<List<T>> groupEqual(List<T> sorted, Comparator<T> comparator) {
        // sort input data if need
        if (!isSorted(sorted, comparator)) {
            // Sorting happens in place, so the caller's list is reordered. A list already in
            // descending order is left alone because isSorted accepts either direction.
            Collections.sort(sorted, comparator);
        }

        List<List<T>> result = new ArrayList<List<T>>();
        T previous = null;
        List<T> currentGroup = new ArrayList<T>();
        for (T item : sorted) {
            if (previous != null) {
                // A new group starts wherever neighbours compare unequal, so [1,1,2,3,3] becomes
                // [[1,1],[2],[3,3]]. An empty input yields an empty result.
                if (comparator.compare(previous, item) != 0) {
                    result.add(currentGroup);
                    currentGroup = new ArrayList<T>();
                }
            }

            currentGroup.add(item);
            previous = item;
        }

        if (currentGroup.size() > 0) {
            result.add(currentGroup);
        }

        return result;
    }

    public static boolean isWhole(float val) {
        // Only the distance above the floor is measured: for 3.000004 that distance is 0.000004,
        // which is below 1e-5, so the value counts as whole.
        return Math.abs(val - Math.floor(val)) < 1e-5;
    }

    public static <T> boolean allUnique(Collection<T> input, Comparator<T> comparator) {
        // The TreeSet uses the comparator for membership, so two items count as duplicates when
        // compare returns 0, even if equals disagrees. An empty collection returns true.
        Set<T> processed = new TreeSet<T>(comparator);
        for (T item : input) {
            if (processed.contains(item)) {
                return false;
            }
            processed.add(item);
        }
        return true;
    }

    public static boolean isSameDay(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrow(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar now = Calendar.getInstance();
        // Calendar.add rolls over the year, so on December 31 "now plus one day" is January 1 of
        // the next year, and the year comparison still matches.
        now.add(Calendar.DAY_OF_YEAR, 1);

        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static <T> boolean isSorted(List<T> list, Comparator<T> comparator) {
        // detect direction
        boolean result = true;
        if (list.size() > 1) {
            int startIndex;
            int direction = 0; // 1 - increase, 2 - decrease, 0 - all equal
            T first = null;

            int i = 0;
            // The scan stops at the first pair that differs, leaving i at that item's index; for
            // example [3,3,5,4] stops at i = 2 with direction 1. If all items are equal, i ends
            // equal to the size, the check below runs zero times, and the list counts as sorted.
            for (T item : list) {
                if (first != null) {
                    int cr = comparator.compare(first, item);
                    if (cr < 0) {
                        direction = 1;
                        break;
                    }
                    if (cr > 0) {
                        direction = 2;
                        break;
                    }
                }

                first = item;
                i++;
            }
            startIndex = i;
            first = list.get(startIndex - 1);

            // starting from startIndex check that the direction holds
            for (int j = startIndex; j < list.size(); ++j) {
                // Equal neighbours never fail the check. Continuing [3,3,5,4], index 3 compares 5
                // with 4, the result is positive while direction is 1, and the method returns
                // false.
                int cr = comparator.compare(first, list.get(j));

                if (cr > 0 && direction == 1) {
                    result = false;
                    break;
                } else if (cr < 0 && direction == 2) {
                    result = false;
                    break;
                }

                first = list.get(j);
            }
        }
        return result;
    }

    public static boolean isWithinSixDays(Date date) {
        Calendar sixDaysFromNow = Calendar.getInstance();
        sixDaysFromNow.add(Calendar.DAY_OF_YEAR, 6);
        // The limit is an exact moment six days from now, not a calendar-day boundary, and any
        // past date also lies before it and returns true.
        return date.before(sixDaysFromNow.getTime());
    }

    /**
     * Sets hour, minute, second and millisecond to zero in the default time zone.
     */
    public static Date truncateToDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
