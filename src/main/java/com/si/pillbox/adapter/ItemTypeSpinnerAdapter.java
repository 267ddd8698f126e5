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
    // Positions follow the enum's declaration order, so index i is values()[i].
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

  /**
   * Returns -1 when the form is not in the list.
   */
  public int indexOf(DosageForm type) {
    for(int i = 0; i < types.length; ++i) {
      if(types[i] == type) {
        return i;
      }
    }
    return -1;
  }

  public DosageForm getType(int i) {
    return types[i];
  }

  @Override
  public int getCount() {
    return types.length;
  }

  @Override
  public Object getItem(int i) {
    return getType(i);
  }

  @Override
  public long getItemId(int i) {
    // The position doubles as the id, since the list never changes after construction.
    return i;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup viewGroup) {
    View view = convertView;

    // The holder is only built for a newly inflated view; recycled views already carry one.
    if(view == null) {
      view = View.inflate(context, R.layout.spinner_common_item, null);
      initHolder(view);
    }

    ItemTypeViewHolder holder = (ItemTypeViewHolder)view.getTag();
    holder.label.setText(types[i].getName());
    holder.icon.setImageResource(types[i].getGreenIcon());

    return view;
  }
}
