/*
 * Set of weekdays held as an int bitmask where bit i marks day i; CourseConverter uses days 0–6.
 */
package com.si.pillbox.model2;

import java.io.Serializable;

public class WeekDays  implements Serializable {

    private int bits;

    public WeekDays() {
        bits = 0;
    }

    public WeekDays(int bits) {
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    public boolean isDaySet(int day) {
        return (bits & (1 << day)) != 0;
    }

    public int countDays() {
        // Counts set bits by shifting right; it only ends for non-negative masks, since >>= keeps
        // the sign bit.
        int copy = bits;
        int count = 0;
        while (copy != 0) {
            if ((copy & 1) == 1) {
                count++;
            }
            copy >>= 1;
        }
        return count;
    }

    public void addDay(int day) {
        bits |= 1 << day;
    }

    public void removeDay(int day) {
        bits &= ~(1 << day);
        // Clears bit 31 so the mask stays non-negative.
        bits &= Integer.MAX_VALUE;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    @Override
    public String toString() {
        return Integer.toBinaryString(bits);
    }

}
