package com.si.pillbox.activities;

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
    // 0 is View.VISIBLE; this shows the pager hidden during the rebuild.
    this.activity.viewPager.setVisibility(0);
  }
}
