/*
 * Makes the main activity's pager visible again. MainActivity's purchase listener posts it 10 ms
 * after swapping in new pages with the pager hidden.
 */
package com.si.pillbox.activities;

import android.view.View;

final class ShowPagerRunnable
  implements Runnable
{
  private final MainActivity activity;
  
  private ShowPagerRunnable(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public static Runnable create(MainActivity activity)
  {
    return new ShowPagerRunnable(activity);
  }
  
  @Override
  public void run()
  {
    // Shows the pager hidden during the rebuild.
    this.activity.viewPager.setVisibility(View.VISIBLE);
  }
}
