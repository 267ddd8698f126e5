/*
 * Variant of DrugAdapter that appends one extra "add medicine" row after the medicines and makes
 * every row a pick target in place of a popup menu. A click on a row or its menu icon hands
 * getDrug(position) to the listener set through attachRepository. For the extra row that position
 * equals the list size, so the listener receives null. Example: with three medicines getCount
 * returns 4, and position 3 yields null.
 */
package com.si.pillbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.si.pillbox.R;
import com.si.pillbox.model.Medicine;

public class AddDrugAdapter extends DrugAdapter {

	/**
	 * Extends the base holder with the row's current position, which the click listener reads.
	 */
	private class AddDrugHolder extends DrugViewHolder {
		public boolean isAddButton;
		public int position;
	}

	/**
	 * Shared by each row and its menu icon, both of which carry an AddDrugHolder as their plain
	 * tag.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AddDrugHolder holder = (AddDrugHolder) v.getTag();

			int position = holder.position;
			getListener().add(getDrug(position));
		}
	};

	public AddDrugAdapter(Context context) {
		super(context);
	}

	/**
	 * Creates a row with an AddDrugHolder; the base getView would create a plain DrugViewHolder,
	 * which the casts in this class cannot accept.
	 */
	private View createView(final int position) {
		View convertView = View.inflate(getContext(), R.layout.item_drug, null);
		initHolder(position, new AddDrugHolder(), convertView);
		return convertView;
	}

	@Override
	protected void initHolder(int position, DrugViewHolder holder, View convertView) {
		// The base method finds the views and sets the holder as the row's tag; the menu icon gets
		// the same holder so that its clicks resolve to the row.
		super.initHolder(position, holder, convertView);
		holder.menuView.setTag(holder);
		holder.menuView.setOnClickListener(itemClickListener);
		((AddDrugHolder)holder).isAddButton = position == getCount()-1;
	}

	@Override
	protected void bindView(View convertView, int position) {
		AddDrugHolder holder = (AddDrugHolder) convertView.getTag();
		// Updated on every bind because rows are reused; the click listener reads this, not the
		// position the row was created at.
		holder.position = position;

		// The last row is the "add medicine" button
		if (position == getCount() - 1) {
			holder.menuView.setImageResource(R.drawable.ic_plus_2);
			holder.nameView.setText(R.string.add_medicine);
			holder.countView.setVisibility(View.GONE);
			// INVISIBLE keeps the icon's space, so the text lines up with the medicine rows.
			holder.iconView.setVisibility(View.INVISIBLE);
		} else {
			Medicine medicine = getDrugs().get(position);

			holder.menuView.setImageResource(R.drawable.ic_edit);
			holder.iconView.setImageResource(medicine.getType().getIconRes());
			holder.iconView.setVisibility(View.VISIBLE);
			holder.nameView.setText(medicine.getName());
			holder.countView.setVisibility(View.VISIBLE);
			holder.countView.setText(medicine.getType().formatAmount(medicine.getStock()));
		}

		// Replaces the base popup menu: this bind never calls super.bindView, so no menu is
		// attached and a row click goes straight to the listener.
		convertView.setOnClickListener(itemClickListener);
	}

	@Override
	public int getCount() {
		// One more than the medicine count, for the add row.
		return super.getCount() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView(position);
		}

		bindView(convertView, position);

		return convertView;
	}

}
