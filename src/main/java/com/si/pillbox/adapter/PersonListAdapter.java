/*
 * Shows persons plus one extra trailing row that acts as an "add person" button. getCount adds one
 * to the base count, and bindView draws the last position with a plus icon and the add-person
 * label. Other rows show the name and a first-letter initial on a background coloured by getIndex.
 * The row and its menu icon share one click listener. It reads the holder's position and passes
 * getPerson(position) to the listener's add.
 */
package com.si.pillbox.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.si.pillbox.R;
import com.si.pillbox.model.Compartment;

public class PersonListAdapter extends PersonAdapter {

  public PersonListAdapter(Context context) {
    super(context);
  }

  /**
   * position is updated on every bind. isLast is set only when the row is created.
   */
  private class PersonViewHolder extends PersonAdapter.PersonViewHolder {
    public int position;
    public boolean isLast;
  }
  @Override
  protected void initHolder(int position, com.si.pillbox.adapter.PersonAdapter.PersonViewHolder holder, View view) {
    super.initHolder(position, holder, view);
    ((PersonViewHolder)holder).isLast = position == getCount() - 1;
    holder.menuView.setTag(holder);
    holder.menuView.setOnClickListener(clickListener);
  }

  /**
   * Expects the clicked view's tag to be this class's holder. It uses the position from the latest
   * bind, so recycled rows report their current item.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      PersonViewHolder holder = (PersonViewHolder)v.getTag();
      int position = holder.position;
      getListener().add(getPerson(position));

    }
  };

  private View createView(int position) {
    View view = View.inflate(getContext(), R.layout.item_person, null);
    initHolder(position, new PersonViewHolder(), view);
    return view;
  }

  protected void bindView(View view, int position) {
    PersonViewHolder holder = (PersonViewHolder)view.getTag();
    holder.position = position;

    if(position == getCount() -1 ) { // last one - button
      holder.menuView.setImageResource(R.drawable.ic_plus_2);
      holder.initialView.setVisibility(View.INVISIBLE);
      holder.nameView.setText(R.string.add_person);
    } else {
      holder.menuView.setImageResource(R.drawable.ic_edit);
      holder.initialView.setVisibility(View.VISIBLE);
      Compartment person = getPersons().get(position);
      holder.nameView.setText(person.getName());

      // The initial and its colour are set only for non-empty names. An empty name leaves the
      // initial view untouched.
      if(person.getName().length() > 0) {
        holder.initialView.setText(person.getName().substring(0, 1));
        GradientDrawable bgShape = (GradientDrawable) holder.initialView.getBackground();
        // getIndex is used directly as the colour int of the initial's background shape.
        bgShape.setColor(person.getIndex());
      }
    }

    view.setOnClickListener(clickListener);
  }

  @Override
  public int getCount() {
    // The extra slot is the trailing add-person row, so position getCount()-1 never maps to a
    // stored person.
    return super.getCount() + 1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if(convertView == null) {
      convertView = createView(position);
    }

    bindView(convertView, position);

    return convertView;
  }
}
