/*
 * Shows a full-screen alarm for the intakes loaded from ScheduleManager, rings the chosen melody
 * on the alarm stream and lets the user dismiss or postpone. The user acts through buttons or a
 * swipe handle, chosen by preference, or through the volume keys or an intent action. Each of
 * these paths goes through dismiss or postpone, and only the first call acts, because of the
 * handled flag. Each outcome ends in finish. If the user does nothing, a task posted in onCreate
 * chooses between dismiss and postpone after the auto-off delay. Leaving the screen (onStop) also
 * postpones unless that stop is flagged to be skipped. In silent mode the volume starts at 1 and a
 * timer raises it step by step while the activity is resumed.
 */
package com.si.pillbox.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.si.pillbox.PillBoxApp;
import com.si.pillbox.R;
import com.si.pillbox.schedule.NotificationHelper;
import com.si.pillbox.schedule.ScheduleManager;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.Logger;
import com.si.pillbox.util.Preferences;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.model2.ScheduleItem;
import com.si.pillbox.functional.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends Activity {

  private static final String TAG = AlarmActivity.class.getSimpleName();

  /**
   * The choice codes are 1 for dismiss and 2 for postpone, as mapped by the callback built in
   * setUpAlarmView.
   */
  private interface AlarmCallback {
    void onChoice(int chosen);
  }

  /**
   * Static and public, so other code can read it. It is set true at the end of onCreate and false
   * in onDestroy.
   */
  static public boolean isRunning = false;

  private List<ScheduleItem> events;
  /**
   * Latches on the first dismiss or postpone, so later triggers such as the auto-cancel task,
   * onStop or a second key press do nothing.
   */
  private boolean handled = false;
  private AudioManager audioManager;
  private Ringtone ringtone;

  private FrameLayout rootLayout;

  /**
   * Created lazily by GlobalLayoutListener on the first layout pass, and stays null until then.
   */
  private AlarmView alarmView;

  /**
   * Read by the auto-cancel task and by the volume timer thread, so neither acts while the
   * activity is paused.
   */
  private boolean isResumed;

  /**
   * Base for the two input styles. It holds the container and callback until dispose clears them.
   * updateLayout is called on each counted global layout pass.
   */
  private abstract static class AlarmView {
    private AlarmCallback callback;
    private FrameLayout container;

    public AlarmView(FrameLayout container, AlarmCallback callback) {
      this.container = container;
      this.callback = callback;
    }

    protected AlarmCallback getCallback() {
      return callback;
    }

    protected FrameLayout getContainer() {
      return container;
    }

    public void dispose() {
      callback = null;
      container = null;
    }

    protected abstract void updateLayout();
  }

  /**
   * Two buttons centred at the bottom of the container with the alarm bottom margin. They need no
   * relayout because their position does not depend on measured sizes.
   */
  private static class ButtonAlarmView extends AlarmView implements View.OnClickListener {

    public ButtonAlarmView(FrameLayout container, AlarmCallback callback) {
      super(container, callback);
      Context context = getContainer().getContext();
      View buttons = View.inflate(context, R.layout.alarm_type_buttons, null);
      buttons.findViewById(R.id.btn_dismiss).setOnClickListener(this);
      buttons.findViewById(R.id.btn_postpone).setOnClickListener(this);

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.alarm_bottom_margin);
      getContainer().addView(buttons, params);
    }

    @Override
    protected void updateLayout() {
      // do nothing here
    }

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_dismiss:
          getCallback().onChoice(1);
          break;
        case R.id.btn_postpone:
          getCallback().onChoice(2);
          break;
      }
    }
  }

  /**
   * A draggable handle between a dismiss target and a postpone target. Dragging the handle's left
   * margin to the dismiss target's left edge or beyond dismisses, and reaching the postpone
   * target's left edge postpones.
   */
  private static class SwipeAlarmView extends AlarmView {

    private View view;
    private View swipeView;
    private View dismissView;
    private View postponeView;

    private SwipeTouchListener touchListener;

    /**
     * The params span the full width, align to the bottom and use the same bottom margin as the
     * button style. They are rebuilt on each updateLayout.
     */
    private FrameLayout.LayoutParams createLayoutParams() {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.BOTTOM;
      params.bottomMargin = getContainer().getContext().getResources().getDimensionPixelOffset(R.dimen.alarm_bottom_margin);
      return params;
    }

    public SwipeAlarmView(FrameLayout container, AlarmCallback callback) {
      super(container, callback);
      view = View.inflate(getContainer().getContext(), R.layout.alarm_type_swipe, null);
      swipeView = view.findViewById(R.id.swipe_view);
      dismissView = view.findViewById(R.id.dismiss_view);
      postponeView = view.findViewById(R.id.postpone_view);


      FrameLayout.LayoutParams params = createLayoutParams();
      getContainer().addView(view, params);
    }

    /**
     * Needs measured widths, which is why it runs from the layout listener. It centres the handle:
     * with a view 1080 px wide and a handle 200 px wide, the left margin becomes 440. Any
     * exception is logged, so a failed pass cannot crash the alarm.
     */
    @Override
    protected void updateLayout() {

      try {
        FrameLayout.LayoutParams params = createLayoutParams();
        view.setLayoutParams(params);

        RelativeLayout.LayoutParams swipeParams = (RelativeLayout.LayoutParams) swipeView.getLayoutParams();
        swipeParams.leftMargin = (view.getWidth() - swipeView.getWidth()) / 2;
        swipeView.bringToFront();
        swipeView.setLayoutParams(swipeParams);
        swipeView.setVisibility(View.VISIBLE);


        // A single listener is kept across layout passes, so drag state is not reset by relayouts.
        if (touchListener == null) {
          touchListener = new SwipeTouchListener();
        }

        view.setOnTouchListener(touchListener);
      } catch (Throwable t) {
        Logger.logException(TAG, t);
      }
    }

    @Override
    public void dispose() {
      super.dispose();
    }

    /**
     * Changes the handle's RelativeLayout params in place. downX and startMargin, captured on
     * ACTION_DOWN, turn each move into an absolute margin.
     */
    private class SwipeTouchListener implements View.OnTouchListener {
      private boolean dragging = false;
      private int downX;
      private int startMargin;
      private RelativeLayout.LayoutParams params;

      public SwipeTouchListener() {
        params = (RelativeLayout.LayoutParams) swipeView.getLayoutParams();
      }

      /**
       * On release without reaching either target, the handle is recentred with the same formula
       * as updateLayout.
       */
      private void resetPosition() {
        dragging = false;
        params.leftMargin = (view.getWidth() - swipeView.getWidth()) / 2;
        swipeView.requestLayout();
      }

      /**
       * Clearing dragging makes later MOVE events go unconsumed, so one gesture cannot fire a
       * second choice.
       */
      private void fadeOut() {
        dragging = false;
        swipeView.animate().setDuration(300).alpha(0).start();
      }

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = true;

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            dragging = true;
            downX = (int)event.getX();
            startMargin = params.leftMargin;
            break;
          case MotionEvent.ACTION_UP:
            if(dragging) resetPosition();
            break;
          case MotionEvent.ACTION_MOVE:
            if(!dragging) {
              consumed = false;
              break;
            }
            // dx is positive when the finger moves left. For example, with startMargin 440, a
            // press at x=500 and a move to x=300, dx is 200 and the margin becomes 240.
            float dx = (downX - event.getX());

            params.leftMargin = startMargin - (int)dx;

            // When the layout has no dismiss target, any movement dismisses right away.
            if (dismissView == null) {
              fadeOut();
              getCallback().onChoice(1);
              break;
            }

            // The dismiss target counts as reached when the margin is at or left of its left edge.
            // The margin is then snapped to that edge before fading out.
            final boolean shouldDismiss = params.leftMargin <= dismissView.getLeft();

            if (shouldDismiss) {
              params.leftMargin += dismissView.getLeft() - params.leftMargin;
              fadeOut();
              getCallback().onChoice(1);
            } else {
              // This is checked only when dismiss was not reached. Reaching the postpone target's
              // left edge snaps the margin there and postpones.
              boolean shouldPostpone = params.leftMargin >= postponeView.getLeft();
              if (shouldPostpone) {
                params.leftMargin += postponeView.getLeft() - params.leftMargin;
                getCallback().onChoice(2);
                fadeOut();
              }
            }
            swipeView.requestLayout();
            break;
        }

        return consumed;
      }
    }

  }

  /**
   * Registered on the root layout and never removed. It acts only while layoutRetries is non-zero,
   * so each onResume allows five passes. A pass creates the alarm view on first use: the
   * click-type preference key gives buttons, and any other value gives the swipe handle. It then
   * relayouts the view.
   */
  private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private AlarmCallback callback;

    public GlobalLayoutListener(AlarmCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
      if(layoutRetries != 0) {
        layoutRetries--;
        String alarmType = Preferences.getAlarmType(AlarmActivity.this);

        if(alarmView == null) {
          if (alarmType.equals(getString(R.string.pref_alarm_type_click_key))) {
            alarmView = new ButtonAlarmView(rootLayout, callback);
          } else {
            alarmView = new SwipeAlarmView(rootLayout, callback);
          }
        }
        alarmView.updateLayout();
      }
    }
  }

  /**
   * Waits 300 ms on a main-thread Handler before looking up the root layout and attaching the
   * view. The callback routes choice 1 to dismiss(true) and choice 2 to postpone(true).
   */
  private void setUpAlarmView() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {

        AlarmCallback callback = new AlarmCallback() {
          @Override
          public void onChoice(int chosen) {
            switch(chosen) {
              case 1:
                dismiss(true);
                break;
              case 2:
                postpone(true);
                break;
            }
          }
        };

        rootLayout = (FrameLayout)findViewById(R.id.root);
        attachView(callback);
      }
    }, 300);

  }

  /**
   * Calls onGlobalLayout once directly, so the alarm view is built without waiting for the next
   * layout pass.
   */
  private void attachView(AlarmCallback callback) {
    GlobalLayoutListener l = new GlobalLayoutListener(callback);
    rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(l);
    l.onGlobalLayout();
  }

  /**
   * Volume steps of STREAM_ALARM, set in onResume and stepped by the ramp timer.
   */
  private int currentVolume;
  private int maxVolume;

  private Timer volumeTimer;

  /**
   * Volume keys are always consumed, so they never change the system volume here. Only ACTION_DOWN
   * runs the configured action.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean consumed;
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_VOLUME_UP:
        if (event.getAction() == KeyEvent.ACTION_DOWN)
          handleVolumeKey();
        consumed = true;
        break;
      default:
        consumed = super.dispatchKeyEvent(event);
        break;
    }
    return consumed;
  }

  /**
   * manual is true for user actions and false for the auto-cancel task. It is passed on to
   * Scheduler.rebuildFor.
   */
  private void postpone(boolean manual) {
    if (!this.handled) {
      this.handled = true;
      applyPostpone(manual);
    }
  }

  /**
   * Any running timer is cancelled first. Ticks run on the Timer's own thread, the first at once
   * and then every 2000 ms, each adding one step. Starting at 1 with a maximum of 7, the volume
   * reaches 7 on the sixth tick, about 10 s in. After that, or once paused, the task cancels its
   * timer.
   */
  private void startVolumeRamp() {
    if (volumeTimer != null)
      stopVolumeRamp();

    final Timer timer = new Timer();
    volumeTimer = timer;
    timer.schedule(new TimerTask() {
      @Override
      public void run() {

        if (isResumed && currentVolume < maxVolume) {
          currentVolume++;

          audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
        } else {
          // The timer this task runs on: the field may already be null or hold a newer one.
          timer.cancel();
        }

      }
    }, 0, 2000);
  }

  /**
   * True when the activity was launched with an intent action. handleDismiss then shows a toast
   * instead of opening the journal.
   */
  private boolean fromIntent = false;

  /**
   * Order matters here. Events must be loaded before an intent action can postpone them, and that
   * action may already call finish before the layout is set. The screen-off check must precede the
   * first onStop. isRunning becomes true only after setup.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.events = ScheduleManager.getInstance(getApplicationContext()).getSchedules();
    PillBoxApp.applyLocaleOverride(getBaseContext());

    if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())) {
      fromIntent = true;
      onNewIntent(getIntent());
    }

    // When the screen is off, the next onStop does not postpone.
    if (!AlarmScheduler.isScreenOn(this))
      skipNextStop = true;

    AlarmScheduler.acquireWakeLock(AlarmActivity.this);
    setContentView(R.layout.activity_alarm);
    this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    // Does nothing while paused. With no events it dismisses. Otherwise it postpones if any
    // event's postpone count is still below the auto-repeat setting, and dismisses when all have
    // reached it. For example, with a setting of 3 and counts 3 and 1, it postpones.
    Runnable autoCancelTask = new Runnable() {
      @Override
      public void run() {
        Logger.debug(TAG, "Alarm auto-cancel!");
        if (!isResumed)
          return;

        if (events == null) {
          dismiss(false);
          return;
        }
        boolean quit = true;
        for (ScheduleItem item : events) {
          Logger.debug(TAG, "Event [" + item.intake.getTime().toString() + "] postponed = " + item.treatment.getPostponeCount());
          if (item.treatment.getPostponeCount() < Preferences.getAutoRepeating(getApplicationContext())) {
            quit = false;
            break;
          }
        }

        if (quit) {
          Logger.debug(TAG, "Decision: dismiss!");
          dismiss(false);
        } else {
          Logger.debug(TAG, "Decision: postpone!");
          postpone(false);
        }
      }
    };

    int autoOff = Preferences.getAutoOff(this);


    // The delay is autoOff minutes, or autoOff × 10 s when Logger.isDebug. For example, autoOff 2
    // gives 120000 ms.
    AlarmScheduler.postDelayed(autoCancelTask, (Logger.isDebug ? 10000 : 60000) * autoOff);

    setUpAlarmView();

    AnalyticsHelper.sendScreenView(this);

    isRunning = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isRunning = false;
  }

  /**
   * The action "post" postpones and "dismiss" dismisses, both as manual actions. Any other action
   * is ignored.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent == null || intent.getAction() == null) {
      Log.e(TAG, "ERROR! We can't be here!");
    } else {
      String action = intent.getAction();
      switch (action) {
        case "post":
          postpone(true);
          break;
        case "dismiss":
          dismiss(true);
          break;
      }
    }
  }

  private void dismiss(boolean manual) {
    if (!this.handled) {
      this.handled = true;
      handleDismiss(manual);
    }
  }

  /**
   * A null event list is replaced by an empty one before rebuildFor is called. The toast shows the
   * repeating period formatted with the minutes plural array, and then the activity finishes.
   */
  private void applyPostpone(boolean manual) {
    List<ScheduleItem> actual = this.events;
    if (actual == null) {
      actual = new ArrayList<>();
    }

    Scheduler.getInstance().rebuildFor(manual, actual);

    Toast.makeText(this, getString(R.string.toast_postponed, TextFormatter.formatIntWithUnit(this, Preferences.getRepeatingPeriod(this), R.array.arr_minutes)), Toast.LENGTH_SHORT).show();
    finish();
  }

  private void stopVolumeRamp() {
    if (volumeTimer != null) {
      volumeTimer.cancel();
      volumeTimer = null;
    }
  }

  /**
   * The ramp is stopped only in silent mode, the only mode that starts it. The ringtone is stopped
   * unless Logger.isDebug, and any exception is printed.
   */
  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
    if (Preferences.isSilent(this)) {
      stopVolumeRamp();
    }

    if (ringtone != null && ringtone.isPlaying()) {
      try {
        if (!Logger.isDebug)
          ringtone.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private int layoutRetries = 0;

  private int getMaxVolume() {
    return this.audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
  }

  /**
   * Runs on every resume. It re-arms five layout passes, resets the volume to 1 in silent mode or
   * to the saved volume otherwise, starts the ramp in silent mode and plays the ringtone if it is
   * not already playing.
   */
  @Override
  protected void onResume() {
    super.onResume();
    isResumed = true;
    layoutRetries = 5;
    this.currentVolume = (Preferences.isSilent(this) ? 1 : Preferences.getVolume(this));
    this.maxVolume = getMaxVolume();
    this.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.currentVolume, 0);
    if (Preferences.isSilent(this)) {
      startVolumeRamp();
    }
    if (getRingtone() != null && !getRingtone().isPlaying()) try {
      if (!Logger.isDebug)
        getRingtone().play();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A manual dismiss from the screen opens the journal and refreshes notifications. A manual
   * dismiss from an intent only shows a toast. An automatic dismiss posts a type-3 notification.
   * Every path rebuilds the schedule asynchronously and finishes.
   */
  private void handleDismiss(boolean manual) {
    if (manual) {
      if(!fromIntent) {
        startActivity(new Intent(this, JournalActivity.class));
        NotificationHelper.getInstance(getApplicationContext()).removeNotification(3);
        NotificationHelper.getInstance(getApplicationContext()).updateNotifications(false);
      }else{
        Toast.makeText(this,R.string.toast_cancelled,Toast.LENGTH_SHORT).show();
      }
    } else {
      NotificationHelper.getInstance(getApplicationContext()).addNotificationOfType(3);
    }
    Scheduler.getInstance().rebuildAsync(false);
    finish();
  }

  /**
   * Caches the ringtone after the first successful lookup. A null result is looked up again on the
   * next call.
   */
  private Ringtone getRingtone() {
    if (this.ringtone == null) {
      Uri alarmUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_melody), ""));
      // Looked up by URI, so the default-alarm URI plays too; it rings on the alarm stream that
      // onResume sets the volume of.
      this.ringtone = RingtoneManager.getRingtone(this, alarmUri);
      if (this.ringtone != null)
        this.ringtone.setStreamType(AudioManager.STREAM_ALARM);
    }
    return this.ringtone;

  }

  /**
   * Set in onCreate when the screen is off and consumed by the next onStop.
   */
  private boolean skipNextStop = false;

  @Override
  protected void onStart() {
    super.onStart();
    NotificationHelper.getInstance(getApplicationContext()).addNotificationOfType(1);
  }

  /**
   * Leaving the alarm screen disposes the alarm view and postpones. This does not happen when the
   * stop was flagged or no alarm view has been created yet. postpone is a no-op if the alarm was
   * already handled.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (skipNextStop || alarmView == null) {
      skipNextStop = false;
    } else {
      alarmView.dispose();
      postpone(true);
    }
  }

  private Runnable windowFlagsRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * The preference value is compared with the "off" and "postpone" strings. Any other value leaves
   * the key with no effect.
   */
  private void handleVolumeKey() {
    String action = Preferences.getVolumeButtons(this);

    if (action.equals(getString(R.string.off))) {
      dismiss(true);
    } else if (action.equals(getString(R.string.postpone))) {
      postpone(true);
    }
  }

}
