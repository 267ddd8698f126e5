// Stand-in for android.support.v4.view.ViewPager (support-core-ui, not to be had as a jar): a
// frame that holds every page of its adapter and shows the current one. It moves with
// setCurrentItem, tells its page-change listeners, and follows notifyDataSetChanged. No swiping.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the support library's ViewPager, which keeps only the current page and its neighbours
 * within the offscreen page limit, this stub instantiates every page the adapter counts and hides
 * all but the current one; it never scrolls, so the smoothScroll flag has no effect.
 */
public class ViewPager extends FrameLayout {

    private PagerAdapter adapter;
    private final List<Object> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private int curItem;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.viewPager = null;
            this.adapter.startUpdate(this);
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null) {
                    this.adapter.destroyItem(this, i, items.get(i));
                }
            }
            this.adapter.finishUpdate(this);
            items.clear();
            curItem = 0;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.viewPager = this;
            populate();
        }
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean selected = curItem != item;
        curItem = item;
        populate();
        if (selected) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Moves each page object to the position the adapter now gives it and destroys the ones it
     * calls gone.
     */
    void dataSetChanged() {
        int count = adapter.getCount();
        List<Object> moved = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            moved.add(null);
        }
        adapter.startUpdate(this);
        for (int i = 0; i < items.size(); i++) {
            Object object = items.get(i);
            if (object == null) {
                continue;
            }
            int position = adapter.getItemPosition(object);
            if (position == PagerAdapter.POSITION_UNCHANGED) {
                position = i;
            }
            if (position == PagerAdapter.POSITION_NONE || position >= count) {
                adapter.destroyItem(this, i, object);
            } else {
                moved.set(position, object);
            }
        }
        adapter.finishUpdate(this);
        items.clear();
        items.addAll(moved);
        curItem = Math.max(0, Math.min(curItem, count - 1));
        populate();
    }

    private void populate() {
        int count = adapter.getCount();
        adapter.startUpdate(this);
        for (int i = 0; i < count; i++) {
            if (i >= items.size()) {
                items.add(null);
            }
            if (items.get(i) == null) {
                items.set(i, adapter.instantiateItem(this, i));
            }
        }
        if (curItem < count) {
            adapter.setPrimaryItem(this, curItem, items.get(curItem));
        }
        adapter.finishUpdate(this);
        for (int i = 0; i < getChildCount(); i++) {
            showIfCurrent(getChildAt(i));
        }
    }

    private void showIfCurrent(View child) {
        boolean current = curItem < items.size() && items.get(curItem) != null
                && adapter.isViewFromObject(child, items.get(curItem));
        child.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (adapter != null) {
            showIfCurrent(child);
        }
    }

    /**
     * Only onPageSelected is declared here; the library's interface also has onPageScrolled and
     * onPageScrollStateChanged, which this stub never calls.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        }
    }
}
