/*
 * Turns a set of ImageViews into a single-choice picker that shows one selected image at a time.
 * addImage tags each view with its normal and selected drawables and its position. A shared click
 * listener reads that tag to highlight the view and report its index.
 */
package com.si.pillbox.dialog;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageSelector {
    /**
     * List order matches the index stored in each tag.
     */
    private List<ImageView> images = new ArrayList<>();
    private OnSelectListener listener;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageTag imageTag = (ImageTag) v.getTag();
            // Clicks do nothing until setOnSelectListener supplies a listener. The highlight changes
            // before onSelect runs.
            if(null != listener) {
                selectItem(imageTag.index);
                listener.onSelect(imageTag.index);
            }
        }
    };

    private void refreshImages() {
        for (ImageView iv : images) {
            ImageTag imageTag = (ImageTag) iv.getTag();
            // Every view goes back to its normal drawable, leaving none selected.
            iv.setImageResource(imageTag.normalRes);
        }
    }

    public int getCount() {
        return images.size();
    }

    /**
     * Every view is reset to normal first. index must lie in 0..getCount()-1, or the list throws
     * IndexOutOfBoundsException.
     */
    public void selectItem(int index) {
        refreshImages();
        ImageView view = images.get(index);
        ImageTag imageTag = (ImageTag)view.getTag();
        view.setImageResource(imageTag.selectedRes);
    }

    public void addImage(ImageView iv, int normalRes, int selectedRes) {
        ImageTag tag = new ImageTag();
        tag.normalRes = normalRes;
        tag.selectedRes = selectedRes;
        // Index is the list size before adding, so the third image added gets index 2.
        tag.index = images.size();
        iv.setTag(tag);
        // All images share one click listener, which finds each image's data through its tag.
        iv.setOnClickListener(clickListener);
        images.add(iv);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSelectListener {
        void onSelect(int index);
    }

    private static class ImageTag {
        public int normalRes;
        public int selectedRes;
        public int index;
    }
}
