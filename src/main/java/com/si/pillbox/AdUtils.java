/*
 * Handles the app's own cross-promotion and banner ads. shouldShowAds decides whether a promotion
 * may appear: never in premium mode, and otherwise only once more than two days have passed since
 * the stored last-shown date. createDownloadDialog resets that date when it builds the dialog and
 * picks one AdvertisedApp entry at random. It wires the dialog's buttons to open that app's store
 * page and report the choice to analytics. bindAdView loads a banner and shows or hides the view
 * depending on whether the load succeeds.
 */
package com.si.pillbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.Logger;
import com.si.pillbox.util.Preferences;
import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogFactory;
import com.si.pillbox.dialog.DialogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AdUtils {

    public static final String TAG = AdUtils.class.getSimpleName();

    /**
     * Apps that can be promoted, each with a title string, an icon drawable and a store package
     * name; the package name alone builds the store links and the analytics label.
     */
    public enum AdvertisedApp {
        APP_GRAPH_YOUR_MEASURE(R.string.app_graph_your_measure,
                R.drawable.ic_app_graph_your_measure,
                "com.si.graphyourmeasure"),
        APP_TAG_MY_PLACE(R.string.app_tag_my_place,
                R.drawable.ic_app_tag_my_places, "com.si.tagmyplace"),
        APP_WORD_SHOT(R.string.app_word_shot,
                R.drawable.ic_app_word_shot,
                "com.si.wordswot");

        private int titleRes;
        private int iconRes;
        private String packageName;

        private AdvertisedApp(int titleRes, int iconRes, String packageName) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.packageName = packageName;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getPlayStoreUrl() {
            return "https://play.google.com/store/apps/details?id=" + getPackageName();
        }

        public String getMarketUrl() {
            // Store-app scheme link, tried first by openPlayStore.
            return "market://details?id=" + getPackageName();
        }

    }

    /**
     * Builds the promotion dialog for one randomly chosen app, with download and cancel buttons
     * that both report to analytics.
     */
    public static CustomDialog createDownloadDialog(final Activity activity, final DialogManager dialogManager) {
        Date adsDate = new Date();
        // The date is stored while the dialog is built, not when the user answers, so
        // shouldShowAds stays false for the next two days even if the dialog is dismissed.
        Preferences.setLastAdvDate(activity, adsDate);
        Logger.debug(TAG, "Ads last shown time is set to: " +
                SimpleDateFormat.getDateTimeInstance().format(adsDate));

        Random r = new Random();
        AdvertisedApp[] apps = AdvertisedApp.values();
        // nextInt(length) yields 0 to length-1, so with three entries each app has a one-in-three
        // chance.
        final AdvertisedApp app = apps[r.nextInt(apps.length)];
        return DialogFactory
                .createAdDialog(activity, dialogManager, app)
                .setButton(
                        1,
                        R.string.download,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Button 1 is the download choice: open the store page, then log
                                // it as "pressed download".
                                openPlayStore(activity, app);
                                logDialogChoice(activity, app,
                                        1);
                            }
                        }
                )
                .setButton(2, R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Button 2 is logged as the cancel choice.
                                logDialogChoice(activity, app,
                                        2);
                            }
                        }
                )
                .setCancelListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Backing out of the dialog counts as a cancel, the same as button 2.
                        logDialogChoice(activity, app,
                                2);
                    }
                });
    }

    /**
     * Starts loading a banner into adView. The view becomes visible only after an ad arrives and
     * is set to GONE if loading fails, so a failed load leaves no empty space.
     */
    public static void bindAdView(Context context, final AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true only when the user is not premium and more than two days have passed since the
     * last recorded ad.
     */
    public static boolean shouldShowAds(Context context) {
        boolean shouldShow = false;
        if (BillingManager.getInstance().isPremium()) {
            Logger.debug(TAG, "We are in premium mode, ads will not be shown!");
        } else {
            Date nowDate = new Date();
            Date showDate = Preferences.getLastAdvDate(context);
            // 2 * 24 * 3600 * 1000 = 172,800,000 ms, which fits in an int. Example: last shown
            // three days ago gives 259,200,000 ms, which is above the limit, so ads show. A gap of
            // exactly 48 hours or less gives false, and so does a stored date later than now,
            // because the difference is then negative.
            shouldShow = !((nowDate.getTime() - showDate.getTime()) <= 2 * 24 * 3600 * 1000);
            // Debug only: the same difference expressed as a fractional number of days, e.g. 1.5.
            Logger.debug(TAG, "Date difference: "
                    + (((double) (nowDate.getTime() - showDate.getTime()))
                    / 1000. / 3600. / 24.) + " days.");
            Logger.debug(TAG, "Show ads decision: " + shouldShow);
        }
        return shouldShow;
    }

    private static void openPlayStore(Activity activity, AdvertisedApp app) {
        try {
            Logger.debug(TAG, "Trying to start PlayMarket... ");
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(app.getMarketUrl())));
            Logger.debug(TAG, "... PlayMarket started, OK!");
        } catch (Exception e) {
            Logger.debug(TAG, "... PlayMarket wasn't started, FAIL! Going to the common way now...");
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(app.getPlayStoreUrl())));
        }
    }

    private static void logDialogChoice(Activity activity,
                                        AdvertisedApp app, int which) {
        // Any value other than 1 is reported as a cancel; the app's package name is the event
        // label.
        AnalyticsHelper.sendEvent(activity, "advertising",
                which == 1 ? "pressed download"
                        : "pressed cancel", app.getPackageName());
    }
}
