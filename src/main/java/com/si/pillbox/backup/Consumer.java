package com.si.pillbox.backup;

/**
 * Receives elements one at a time through add2.
 */
public interface Consumer<T> {
    public void add2(T element);
}
