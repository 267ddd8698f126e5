/*
 * Lists every DosageForm value in enum order as a spinner row showing the form's name and green
 * icon. indexOf and getType convert between a form and its position. Rows are recycled through a
 * holder kept in the view's tag.
 */
package com.si.pillbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.si.pillbox.R;
import com.si.pillbox.model2.DosageForm;

/**
 * Adapter for spinner with dosage form names
 */
public class ItemTypeSpinnerAdapter extends BaseAdapter {

  private Context context;
  private DosageForm[] types;

  public ItemTypeSpinnerAdapter(Context context) {
    this.context = context;
    this.types = DosageForm.values();
  }

  private static class ItemTypeViewHolder {
    public ImageView icon;
    public TextView label;
  }

  private void initHolder(View view) {
    ItemTypeViewHolder holder = new ItemTypeViewHolder();
    holder.icon = (ImageView)view.findViewById(R.id.icon);
    holder.label = (TextView)view.findViewById(R.id.primary_text);

    view.setTag(holder);
  }

  public int indexOf(DosageForm type) {
    for(int i = 0; i < types.length; ++i) {
      if(types[i] == type) {
        return i;
      }
    }
    // Returns -1 when the form is absent from the enum values, which is also the case for null.
    return -1;
  }

  public DosageForm getType(int position) {
    return types[position];
  }

  @Override
  public int getCount() {
    return types.length;
  }

  @Override
  public Object getItem(int position) {
    return getType(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * New rows are inflated and given a holder once. Recycled rows reuse the holder in their tag and
   * are only rebound.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if(convertView == null) {
      convertView = View.inflate(context, R.layout.spinner_common_item, null);
      initHolder(convertView);
    }

    ItemTypeViewHolder holder = (ItemTypeViewHolder)convertView.getTag();
    holder.label.setText(types[position].getName());
    holder.icon.setImageResource(types[position].getGreenIcon());

    return convertView;
  }
}
