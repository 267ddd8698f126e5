/*
 * Gives an item a title string and a tag string.
 */
package com.si.pillbox.backup;

public interface Labeled {
    public String getTitle();

    public String getTag();
}
