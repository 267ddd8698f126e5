package com.si.pillbox.backup;

/**
 * Receives elements one at a time through add.
 */
public interface Consumer<T> {
    public void add(T element);
}
