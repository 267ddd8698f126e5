/*
 * Android Pair fixed to two String values.
 */
package com.si.pillbox.model2;

import android.util.Pair;

public class StringPair extends Pair<String, String> {

    public StringPair(String first, String second) {
        super(first, second);
    }
}
