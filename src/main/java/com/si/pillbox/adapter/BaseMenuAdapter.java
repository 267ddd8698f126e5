/*
 * List adapter base that gives rows a popup action menu and routes the chosen action back to the
 * subclass. attachMenu stores the row position and menu resource on a view and sets a shared click
 * listener. A click inflates that menu and stamps every item with an Intent carrying the position.
 * A chosen item then calls onMenuAction with that position and the item id.
 */
package com.si.pillbox.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.si.pillbox.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseMenuAdapter extends BaseAdapter {

	public BaseMenuAdapter(Context context) {
		super();
		this.context = context;
	}

	private Context context;

	/**
	 * Stored under the R.string.context_tag key, so it does not overwrite the view's plain tag,
	 * which subclasses use for their view holder.
	 */
	private static class MenuTag {
		public int position;
		public int menuId;

		public MenuTag(int position, int menuId) {
			super();
			this.position = position;
			this.menuId = menuId;
		}
	}

	// Makes the popup menu show item icons through its hidden helper
	private void forceMenuIcons(PopupMenu popupMenu) {
		// Reads the PopupMenu's private mPopup field and calls setForceShowIcon(true) on it by
		// reflection. On any exception the stack trace is printed and the menu appears without
		// icons.
		try {
			Field field = popupMenu.getClass().getDeclaredField("mPopup");
			if (field != null) {
				field.setAccessible(true);
				Object menuPopupHelper = field.get(popupMenu);
				Class<?> menuHelperClass = Class.forName(menuPopupHelper.
						getClass().getName());
				Method showMethod = menuHelperClass.getMethod("setForceShowIcon", boolean.class);
				showMethod.invoke(menuPopupHelper, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Context getContext() {
		return context;
	}

	public BaseMenuAdapter setContext(Context context) {
		this.context = context;
		return this;
	}

	/**
	 * Called with the row position and the id of the menu item the user picked.
	 */
	public abstract void onMenuAction(int position, int action);

	public void attachMenu(int position, View view, int resourceId) {
		view.setTag(R.string.context_tag, new MenuTag(position, resourceId));
		view.setOnClickListener(menuClickListener);
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			MenuTag menuTag = (MenuTag) v.getTag(R.string.context_tag);

			PopupMenu popupMenu = new PopupMenu(context, v);
			forceMenuIcons(popupMenu);
			popupMenu.inflate(menuTag.menuId);
			popupMenu.setOnMenuItemClickListener(menuItemListener);

			// The position travels on each item's Intent because the item listener is shared and
			// receives only the MenuItem.
			final Intent intentWithPos = new Intent();
			intentWithPos.putExtra("pos", menuTag.position);

			for (int i = 0; i < popupMenu.getMenu().size(); i++) {
				popupMenu.getMenu().getItem(i)
						.setIntent(intentWithPos);
			}

			popupMenu.show();
		}
	};

	private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The position defaults to 0 if the extra is absent; returning true marks the click as
			// handled.
			onMenuAction(item.getIntent().getIntExtra("pos", 0), item.getItemId());
			return true;
		}
	};

}
