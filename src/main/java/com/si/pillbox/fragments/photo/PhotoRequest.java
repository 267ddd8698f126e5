package com.si.pillbox.fragments.photo;

import java.io.Serializable;

/**
 * What a PhotoFragment takes: the FileProvider authority for the camera's output, the largest
 * edge in pixels, the JPEG file to write, whether an editor may change the photo, and the tag of
 * the PhotoCallback fragment.
 */
public class PhotoRequest implements Serializable {
    final String authority;
    int size;
    String outputPath;
    boolean allowEdit;
    String tag;

    public PhotoRequest(String authority) {
        this.authority = authority;
    }

    public PhotoRequest setSize(int size) {
        this.size = size;
        return this;
    }

    public PhotoRequest setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    public PhotoRequest setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
        return this;
    }

    public PhotoRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }
}
