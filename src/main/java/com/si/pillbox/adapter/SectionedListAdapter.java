/*
 * An expandable-list adapter that splits items into sections with CommonUtils.groupEqual under a
 * comparator. setItems rebuilds the sections and gives out sequential ids starting at 1. The ids
 * are keyed by the hashCode of each section list and of each child, which lets getGroupId and
 * getChildId report stable ids. The context is held only weakly. iterator walks every child across
 * the sections in order.
 */
package com.si.pillbox.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.widget.BaseExpandableListAdapter;

import com.si.pillbox.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

abstract public class SectionedListAdapter<T> extends BaseExpandableListAdapter implements Iterable<T> {

  private List<List<T>> groups;

  private SparseArray<Long> groupIds;
  private SparseArray<Long> childIds;

  private WeakReference<Context> contextRef;

  public SectionedListAdapter(Context context) {
    initialize(context);
  }

  private void initialize(Context context) {
    contextRef = new WeakReference<>(context);
    groupIds = new SparseArray<>();
    childIds = new SparseArray<>();
    groups = new ArrayList<>();
  }

  /**
   * Return the context, might become null some times, but we don't care
   */
  public Context getContext() {
    return contextRef.get();
  }

  public List<T> getGroupItems(int groupPosition) {
    return groups.get(groupPosition);
  }

  /**
   * For sections [[a,b],[c]], the group ids are 1 and 2 and the child ids are a=1, b=2, c=3. Keys
   * are hash codes, so two entries with equal hash codes share the key of the later one.
   */
  public void setItems(List<T> items, Comparator<T> cmp) {
    groups = CommonUtils.groupEqual(items, cmp);

    groupIds.clear();
    childIds.clear();

    long id = 1;
    long groupId = 1;

    for(List<T> g : groups) {
      groupIds.put(g.hashCode(), groupId++);
      for(T child : g) {
        childIds.put(child.hashCode(), id++);
      }
    }

    notifyDataSetChanged();
  }

  @Override
  public T getChild(int groupPosition, int childPosition) {
    return groups.get(groupPosition).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childIds.get(getChild(groupPosition, childPosition).hashCode());
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return groups.get(groupPosition).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return getGroupItems(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    // List.hashCode depends on the list's contents, so the lookup matches the key stored in
    // setItems as long as the section is unchanged.
    return groupIds.get(getGroupItems(groupPosition).hashCode());
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // No child is ever selectable.
    return false;
  }

  @Override
  public Iterator<T> iterator() {
    return new SectionIterator<>(groups);  }

  /**
   * Starts on the first section's iterator, or on an empty iterator when there are no sections.
   * next moves on to the following section once the current one runs out.
   */
  private static class SectionIterator<T> implements Iterator<T> {
    private List<List<T>> sections;
    private Iterator<List<T>> groupIterator;
    private Iterator<T> itemIterator;

    public SectionIterator(List<List<T>> sections) {
      this.sections = sections;
      this.groupIterator = this.sections.iterator();
      if(groupIterator.hasNext()) {
        itemIterator = groupIterator.next().iterator();
      } else {
        itemIterator = new ArrayList<T>(0).iterator();
      }
    }

    @Override
    public boolean hasNext() {
      return groupIterator.hasNext() || itemIterator.hasNext();
    }

    @Override
    public T next() {
      T item;
      if(itemIterator.hasNext()) {
        item = itemIterator.next();
      } else {
        itemIterator = groupIterator.next().iterator();
        item = itemIterator.next();
      }
      return item;
    }

    @Override
    public void remove() {
      // Removal is not supported, and any call throws.
      throw new RuntimeException("Do not call me!");
    }
  }

}
