/*
 * Forwards a tab icon selection to the main activity's pager by setting its current item; the
 * pager's page listener then selects the matching icon.
 */
package com.si.pillbox.activities;

import com.si.pillbox.dialog.ImageSelector;

final class PageChangeListener
  implements ImageSelector.OnSelectListener
{
  private final MainActivity activity;
  
  private PageChangeListener(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public static ImageSelector.OnSelectListener create(MainActivity activity)
  {
    return new PageChangeListener(activity);
  }
  
  @Override
  public void onSelect(int position)
  {
    this.activity.viewPager.setCurrentItem(position);
  }
}
