/*
 * Handles the home-screen widget broadcasts. It gathers widget ids, keeps only the configured
 * widgets and sends each broadcast to feed reloading, item rotation, configuration, deletion or
 * shutdown handling. Feed downloads, item images and background images run as AsyncTasks on the
 * shared AsyncTask thread pool, and waitForThreadPool holds back new tasks while more than
 * MAXQUEUESIZE are queued. setDocument takes a fetched document or null and fills the VKRSSFeed
 * with parsed, cached, built-in or error items, then records which feed and item to show. All
 * per-widget state lives in one SharedPreferences file, keyed by a constant prefix plus the widget
 * id. Timers use System.nanoTime, and a reading smaller than a stored one is treated as a reboot.
 */
package com.galmelin.videokioskrsswidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.galmelin.utils.VKInstanceKey;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.w3c.dom.Document;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Upper bound on the AsyncTask pool's queue length. waitForThreadPool blocks while the queue
     * is longer than this, and handleItemUpdateV3 skips its tick instead.
     */
    public static final int MAXQUEUESIZE = 16;
    /**
     * Polling interval in milliseconds used by waitForThreadPool while it waits for the queue to
     * drain.
     */
    public static final int SLEEPTIME = 100;
    /**
     * Custom broadcast actions. The two V3 actions are also the intents behind the repeating
     * alarms, so an alarm firing comes back into onReceive as one of them.
     */
    static final String WIDGET_CONFIGURED_ACTION = "com.galmelin.rsswidget.CONFIGURED";
    static final String WIDGET_FEEDUPDATEV3_ACTION = "com.galmelin.rsswidget.FEEDUPDATEV3";
    static final String WIDGET_ITEMUPDATEV3_ACTION = "com.galmelin.rsswidget.ITEMUPDATEV3";
    static final Boolean ADSUPPORTED = true;
    static final int V2ITEMUPDATE_MILLS = 30 * 1000;  //30 seconds
    public static final String RSSWIDGETFEEDS = "RSSWIDGETFEEDS";
    //Feed injection variables
    static final String V2FEEDINJECTION_URL = "http://vendor.example/videokioskrss/";
    /**
     * Also the base of the injected feed's reload interval: handleFeedUpdateV3 multiplies it by 8.
     * It is the gap between injection checks in injectBTSIntoFeed.
     */
    static final long V2FEEDINJECTION_NANOS = 60L * 60L * 1000L * 1000L*1000L; //one hour

    static final int DEFAULTMAXDOCUMENTITEMS = 50;
    static final long UPDATE_BACKGROUND_NANOS = 60L * 60L * 1000L * 1000L*1000L; //one hour
    static final long UPDATE_SUPPRESSION_NANOS = 15L * 1000L * 1000L*1000L; //15 seconds
    /**
     * Preference key prefixes. Most are joined as prefix + "_" + widgetId, and feed keys add the
     * feed index after that. kDocumentFeedToShow and kDocumentItemToShow are joined with no
     * underscore, for example "kDocumentFeedToShow7" for widget 7.
     */
    static final String kDocumentItemToShow = "kDocumentItemToShow";
    static final String kDocumentFeedToShow = "kDocumentFeedToShow";
    static final String kWidgetKind = "kWidgetKind";
    static final String kMaxDocumentItems = "kMaxDocumentItems";
    static final String kLastItemUpdateNanos = "kLastItemUpdateNanos";
    static final String kLastBackgroundUpdateNanos_deprecated = "kLastBackgroundUpdateNanos";
    static final String kNextBackgroundUpdateNanos_deprecated = "kNextBackgroundUpdateNanos";
    static final String kBackgroundToShow_deprecated = "kBackgroundToShow";
    static final String kLastFeedUpdateNanos = "kLastFeedUpdateNanos";
    static final String kNextFeedUpdateNanos = "kNextFeedUpdateNanos";
    static final String kNextItemUpdateNanos = "kNextItemUpdateNanos";
    static final String kIsConfigured = "kIsConfigured";
    static final String kFirstTime = "kFirstTime";
    static final String kNextRequestedFeedUpdateTime = "kNextRequestedFeedUpdateTime";
    static final String kBuildTimestamp = "kBuildTimestamp";
    static final String kLastUpdateNotificationNanos = "kLastUpdateNotificationNanos";
    static final String kFeedCurrentItem = "kFeedCurrentItem";
    static final String kNextItemSeconds = "kNextItemSeconds";
    static final String kNextURLMinutes = "kNextURLMinutes";
    static final String kFontColor = "kFontColor";
    static final String kBackgroundColor = "kBackgroundColor";
    static final String kHideText = "kHideText";
    static final String kitemseconds = "kitemseconds";
    static final String khidetext = "khidetext";
    static final String kurlminutes = "kurlminutes";
    static final String kdescriptionjustification = "kdescriptionjustification";

    static final String kImage1 = "kImage1";
    static final String kImage2 = "kImage2";
    static final String kselectedfeeds = "kselectedfeeds";
    final static String kfeeds = "kfeeds";
    final static String kmaxdocumentitems = "kmaxdocumentitems";
    final static String ktitlefontsize = "ktitlefontsize";
    final static String ktitlejustification = "ktitlejustification";

    static final String kTitleJustification = "kTitleJustification";
    static final String kTitleFontSize = "kTitleFontSize";
    static final String kDescriptionJustification = "kDescriptionJustification";
    static final int TIMEBOMB_MONTH = 0;
    static final int TIMEBOMB_DAY = 1;
    static final int TIMEBOMB_YEAR = 2017;
    /**
     * When false, the date check at the top of onReceive is skipped. TIMEBOMB_MONTH is a
     * zero-based Calendar month.
     */
    static final Boolean TIMEBOMB = false;
    static final String kLastFeedBumpNanos = "kLastFeedBumpNanos";
    static final String kNextFeedBumpNanos = "kNextFeedBumpNanos";


    static final String kIsMarquee_deprecated = "kIsMarquee";
    static final String kIsTall_deprecated = "kIsTall";
    static final String kFeedURL = "kFeedURL";
    static final String kLastInjectionNanos = "kLastInjectionNanos";
    static final String kNextInjectionNanos = "kNextInjectionNanos";
    static final String kWidgetState = "kWidgetState";
    static final String kLoadStartNanos = "kLoadStartNanos";
    static final String kFeedState = "kFeedState";
    static final String kTitle = "title";

    /**
     * Single preferences file shared by every widget instance. finalCleanup clears all of it once
     * the last widget is gone.
     */
    static String PREFS_NAME_INSTANCE_CACHE = "RSSWIDGETINSTANCECACHE";
    /**
     * Static, so one wake lock is shared across receiver instances. reacquireWakelock replaces it
     * and finalCleanup releases it.
     */
    static PowerManager.WakeLock mWL = null;
    private File mCacheDir;

    /**
     * Cancels the repeating broadcast for this request code and action. Returns true only if a
     * matching PendingIntent existed. The FLAG_NO_CREATE lookup returns null instead of creating
     * one, so it works as a probe for whether the alarm is set.
     */
    public static boolean stopAlarm(Context context, int alarmType, String action) {
        AlarmManager l_AlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean l_isAlarmRunning;

        Intent intent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmType,
                intent,
                PendingIntent.FLAG_NO_CREATE); // use FLAG_NO_CREATE here
        l_isAlarmRunning = (pendingIntent != null);
        if (l_isAlarmRunning) {
            // Re-fetching with FLAG_CANCEL_CURRENT gives a PendingIntent that matches the existing
            // one. That match is what AlarmManager.cancel needs, and the intent itself is then
            // cancelled as well.
            pendingIntent = PendingIntent.getBroadcast(context, alarmType,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT); // use CANCEL_CURRENT here

            l_AlarmMgr.cancel(pendingIntent);
            pendingIntent.cancel();
            Log.i("VideoKioskRSS", "Alarm stopped");
        } else {
            Log.i("VideoKioskRSS", "Alarm *not* stopped");
        }

        return (l_isAlarmRunning);
    }

    /**
     * Schedules a repeating RTC broadcast of the action every looptime milliseconds, with the
     * first fire one interval from now. Returns false without changing anything if an alarm with
     * this request code and action already exists, so repeated calls do not reset the schedule.
     */
    public static boolean startAlarm(Context context, int alarmType, String action, long looptime) {
        AlarmManager l_AlarmMgr;
        boolean l_isAlarmRunning;

        l_AlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmType,
                intent,
                PendingIntent.FLAG_NO_CREATE); // use FLAG_NO_CREATE here
        l_isAlarmRunning = (pendingIntent != null);
        if (l_isAlarmRunning) {
            Log.i("VideoKioskRSS", "Alarm *not* started.  Alarm already running with time = " + looptime + " milliseconds for action " + action);
            return (false);
        }

        // Set the alarm here.
        pendingIntent = PendingIntent.getBroadcast(context, alarmType,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT); // use CANCEL_CURRENT here

        // RTC does not wake a sleeping device; the broadcast is delivered once the device is awake
        // again.
        l_AlarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + looptime,
                looptime, pendingIntent);
        Log.i("VideoKioskRSS", "Alarm started with time = " + looptime + " milliseconds for action " + action);
        return (true);

    }

    /**
     * Releases any wake lock held in mWL before taking a new one, so at most one lock from this
     * class is held at a time. The partial lock keeps the CPU running, and ACQUIRE_CAUSES_WAKEUP
     * turns the screen on when the lock is acquired.
     */
    private static void reacquireWakelock(Context context) {
        if (mWL != null) {
            mWL.release();
            mWL = null;
        }
        mWL = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ClockWidget");
        mWL.acquire();
    }

    /**
     * Fills the feed with four fixed items at indices 0 to 3. They use images bundled by name and
     * have the error flag false. setDocument uses these when the injection URL could not be
     * fetched and nothing usable is cached.
     */
    public void putInjectedDocument(Context context, VKRSSFeed vkrssFeed, int appWidgetId, int feedItemIndex) {
        vkrssFeed.addFeedItem(new VKRSSFeedItem(context, vkrssFeed, 0, "Example Media", "Great Apps, Videos, and Books.  Visit us at www.vendor.example", "", "", "btslogo.png", false));
        vkrssFeed.addFeedItem(new VKRSSFeedItem(context, vkrssFeed, 1, "Video Kiosk - Android", "Turn your Android device into an easy to use, reliable, robust, secure Android kiosk to loop video, images, and web pages in minutes.  Visit us at www.vendor.example", "", "", "btsvideokiosk.png", false));
        vkrssFeed.addFeedItem(new VKRSSFeedItem(context, vkrssFeed, 2, "Virtual CDRW - macOS", "Turn your Android device into an easy to use, reliable, robust, secure Android kiosk to loop video, images, and web pages in minutes.  Visit us at www.vendor.example", "", "", "btsvideokiosk.png", false));
        vkrssFeed.addFeedItem(new VKRSSFeedItem(context, vkrssFeed, 3, "ShredIt - Mobile", "Secure data deletion for iOS, Android, macOS, and Windows.  Visit us at www.vendor.example", "", "", "btsshredit.png", false));
    }

    /**
     * Adds a single error-flagged item at index 0 that shows the response code and message. For
     * example, code 404, message "Not Found" and feed URL U give the title "Code 404" and the
     * description "Not Found (U)".
     */
    public void putErrorDocument(Context context, VKRSSFeed vkrssFeed, int appWidgetId, int feedItemIndex, String feedURL, int actualResponseCode, String errorMessage) {
        if (null == errorMessage || 0 == errorMessage.length()) {
            errorMessage = "An unknown error occured";
        }
        // A 200 response that still reached this method means the body gave no document, so this
        // replaces any supplied message.
        if (HttpURLConnection.HTTP_OK == actualResponseCode) {
            errorMessage = "The host replied OK but the document was empty";
        }
        String errorTitle = "Code " + actualResponseCode;
        String errorDescription = errorMessage + " (" + feedURL + ")";
        vkrssFeed.addFeedItem(new VKRSSFeedItem(context, vkrssFeed, 0, errorTitle, errorDescription, "", "", "error.png", true));
    }

    /**
     * Stores the outcome of a feed fetch. Every branch points kDocumentFeedToShow for the widget
     * at feedItemIndex and resets that feed's item-to-show to 0. The branches differ in what fills
     * the feed and in the state left on it: idle for parsed, cached or built-in content, error for
     * the error item.
     */
    public void setDocument(Document document, Context context, VKRSSFeed vkrssFeed, int appWidgetId, int feedItemIndex, String fetchedURL, String url, int actualResponseCode, String errorMessage) {
        SharedPreferences l_preferences = context.getSharedPreferences(PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor l_editor;
        l_editor = l_preferences.edit();

        if (null != document) {
            FeedParser.parseDocument(context, document, vkrssFeed, appWidgetId, vkrssFeed.getFeedIndex(), fetchedURL);
            l_editor.putInt(kDocumentFeedToShow + appWidgetId, feedItemIndex);
            l_editor.putInt(kDocumentItemToShow + appWidgetId + feedItemIndex, 0);
            l_editor.commit();
            vkrssFeed.setState(VKRSSFeed.state.idle.ordinal());
        } else {
            // No document was fetched, fall back to what was cached before
            VKRSSFeedItem l_cachedItem = new VKRSSFeedItem(context, vkrssFeed, 0);
            String l_title = l_cachedItem.getTitle();
            Boolean l_isErrorDocument = l_cachedItem.getIsErrorItem();
            if (null != l_title && !l_isErrorDocument) {
                l_editor.putInt(kDocumentFeedToShow + appWidgetId, feedItemIndex);
                l_editor.putInt(kDocumentItemToShow + appWidgetId + feedItemIndex, 0);
                l_editor.commit();
                if (!l_isErrorDocument) {
                    vkrssFeed.setState(VKRSSFeed.state.idle.ordinal());
                }
            } else {
                //Before we put up an error document...
                if (url.equalsIgnoreCase(V2FEEDINJECTION_URL)) {
                    putInjectedDocument(context, vkrssFeed, appWidgetId, feedItemIndex);
                    l_editor.putInt(kDocumentFeedToShow + appWidgetId, feedItemIndex);
                    l_editor.putInt(kDocumentItemToShow + appWidgetId + feedItemIndex, 0);
                    l_editor.commit();
                    vkrssFeed.setState(VKRSSFeed.state.idle.ordinal());
                } else {
                    //Well let's have a error document then...
                    putErrorDocument(context, vkrssFeed, appWidgetId, feedItemIndex, url, actualResponseCode, errorMessage);
                    l_editor.putInt(kDocumentFeedToShow + appWidgetId, feedItemIndex);
                    l_editor.putInt(kDocumentItemToShow + appWidgetId + feedItemIndex, 0);
                    l_editor.commit();
                    vkrssFeed.setState(VKRSSFeed.state.error.ordinal());
                }
            }
        }
        // The first-time flag is consumed by whichever feed's fetch finishes first. That feed
        // becomes current at item 0 and is shown at once through handleItemUpdateV3, rather than
        // waiting for the next item tick.
        Boolean isFirstFeed = l_preferences.getBoolean(kFirstTime + "_" + appWidgetId, false);
        if (isFirstFeed) {
            l_editor.remove(kFirstTime + "_" + appWidgetId);
            l_editor.commit();
            VKRSSWidget vkrssWidget = vkrssFeed.getVKRSSWidget();
            vkrssWidget.setCurrentFeed(vkrssFeed.getFeedIndex());
            vkrssFeed.setCurrentFeedItem(0);
            handleItemUpdateV3(vkrssWidget);
        }

    }

    /**
     * Starts a DownloadImageTask for the item's image. A missing image URL is passed as an empty
     * string, so the task always gets one argument. waitForThreadPool may block this thread first.
     */
    public void setContentInRemoteView(Context aContext, VKRSSWidget vkrssWidget, VKRSSFeedItem aVKRSSFeedItem) {
        String imgURL = aVKRSSFeedItem.getImgURL();

        if (null == imgURL) {
            waitForThreadPool();
            new DownloadImageTask(aContext, this, vkrssWidget.getCurrentFeed(), vkrssWidget, aVKRSSFeedItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            waitForThreadPool();
            new DownloadImageTask(aContext, this, vkrssWidget.getCurrentFeed(), vkrssWidget, aVKRSSFeedItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
        }
    }

    /**
     * Forwards a downloaded item bitmap to showBackgroundV3, which adds the widget's background
     * colour and image.
     */
    public void showDownloadedImage(Context context, int aAppWidgetId, Bitmap bitmap, VKRSSWidget vkrssWidget, VKRSSFeedItem aVKRSSFeedItem) {
        showBackgroundV3(context, vkrssWidget, bitmap, aVKRSSFeedItem);
    }

    /**
     * Collects ids for the tall, wide and marquee provider components, in that order, into one
     * list. It is empty when no widgets of those kinds exist.
     */
    static public ArrayList<Integer> getWidgetIds(Context context) {
        ArrayList<Integer> allWidgetIDs = new ArrayList<Integer>();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] vkTallidsAsArray = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WidgetProviderTall.class.getName()));
        for (int id : vkTallidsAsArray) {
            allWidgetIDs.add(id);
        }
        int[] vkWideidsAsArray = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WidgetProviderWide.class.getName()));
        for (int id : vkWideidsAsArray) {
            allWidgetIDs.add(id);
        }
        int[] vkWidgetProviderMarqueeAsArray = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WidgetProviderMarquee.class.getName()));
        for (int id : vkWidgetProviderMarqueeAsArray) {
            allWidgetIDs.add(id);
        }
        return (allWidgetIDs);
    }

    @Override
    public void onReceive(Context context, Intent starterIntent) {
        String action = starterIntent.getAction();

        ArrayList<Integer> allWidgetIDs;
        // A caller may restrict the broadcast to specific widgets through the "kWidgetIDs" extra;
        // otherwise all widgets of the three kinds are used.
        if (starterIntent.hasExtra("kWidgetIDs")) {
            allWidgetIDs = starterIntent.getIntegerArrayListExtra("kWidgetIDs");
        } else {
            allWidgetIDs = getWidgetIds(context);
        }

        ArrayList<VKRSSWidget> allVKRSSWidgets = new ArrayList<VKRSSWidget>();
        for(int i_widgetIndex= 0; i_widgetIndex< allWidgetIDs.size(); i_widgetIndex++) {
            int l_appWidgetID= allWidgetIDs.get(i_widgetIndex);
            VKRSSWidget l_vkrssWidget = new VKRSSWidget(context,l_appWidgetID);
            int l_vkrssWidgetState= l_vkrssWidget.getState();
            if(VKRSSWidget.state.configured.ordinal() == l_vkrssWidgetState) {
                allVKRSSWidgets.add(l_vkrssWidget);
            }
        }
        if (TIMEBOMB) {
            Calendar testDate = Calendar.getInstance();
            testDate.set(TIMEBOMB_YEAR, TIMEBOMB_MONTH, TIMEBOMB_DAY);

            Calendar currentDate = Calendar.getInstance();
            long diff = testDate.getTimeInMillis() - currentDate.getTimeInMillis();
            // Whole days between now and the configured date, truncated toward zero. It turns
            // negative only after that date, and from then on the broadcast is ignored.
            int daysLeft = (int) (diff / (1000 * 60 * 60 * 24));
            if (daysLeft < 0) {
                return;
            }
        }

        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            // Nothing to do when the first widget is enabled
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            SharedPreferences l_preferences = context.getSharedPreferences(PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
            SharedPreferences.Editor l_editor = l_preferences.edit();

            // The previous update time is read before the new one is stored, so the comparison
            // below sees the old value.
            long l_currentNanos = System.nanoTime();
            long l_lastUpdateNanos = l_preferences.getLong(kLastUpdateNotificationNanos, 0);
            l_editor.putLong(kLastUpdateNotificationNanos, l_currentNanos);
            l_editor.apply();

            long l_lastBuildTimestamp = l_preferences.getLong(kBuildTimestamp, 0);
            // The stored build stamp is overwritten right away. Only the first update after the
            // stamp changes clears timers; for example, a fresh install reads the default 0, which
            // differs, so the timers are cleared once.
            l_editor.putLong(kBuildTimestamp, 1592503329815L);
            l_editor.apply();
            if(1592503329815L != l_lastBuildTimestamp)
            {
                Date buildDate= new Date(1592503329815L);
                Log.i("VideoKioskRSS", "A new build with a timestap of "+buildDate+" was installed");
                handleActionAppWidgetClearTimers(context,allVKRSSWidgets);
            }
            else if (l_currentNanos < l_lastUpdateNanos) {
                Log.i("VideoKioskRSS", "Time moved backwards, this only happens if the device was rebooted");
                handleActionAppWidgetClearTimers(context,allVKRSSWidgets);
            }

            // Feed reloads run before item rotation, so the item step sees any feed state changed
            // during this broadcast.
            handleActionAppWidgetUpdatev3(allVKRSSWidgets);
            handleActionAppWidgetItemUpdatev3(allVKRSSWidgets);

            // Runs on every update broadcast. It either starts the update service and cancels the
            // alarms, or falls back to alarms.
            handleStartService(context);
        } else if (WIDGET_CONFIGURED_ACTION.equals(action)) {
            Bundle l_extras = starterIntent.getExtras();
            if (null != l_extras && l_extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int l_appWidgetID = l_extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                VKRSSWidget l_vkrssWidget = new VKRSSWidget(context, l_appWidgetID);

                // The widget is only processed for a real id. It is not checked for the configured
                // state, so a freshly configured widget gets its first feed load at once.
                if(AppWidgetManager.INVALID_APPWIDGET_ID != l_appWidgetID) {
                    ArrayList<VKRSSWidget> l_justWidget = new ArrayList<VKRSSWidget>();
                    l_justWidget.add(l_vkrssWidget);
                    handleActionAppWidgetUpdatev3(l_justWidget);
                }
            }
        } else if (WIDGET_FEEDUPDATEV3_ACTION.equals(action)) {
            handleActionAppWidgetUpdatev3(allVKRSSWidgets);
        } else if (WIDGET_ITEMUPDATEV3_ACTION.equals(action)) {
            handleActionAppWidgetItemUpdatev3(allVKRSSWidgets);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            SharedPreferences l_preferences3 = context.getSharedPreferences(PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
            SharedPreferences.Editor l_editor3 = l_preferences3.edit();

            Bundle l_extras = starterIntent.getExtras();
            if (null != l_extras && l_extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int l_appWidgetID = l_extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                VKRSSWidget l_vkrssWidget= new VKRSSWidget(context,l_appWidgetID);
                l_vkrssWidget.removeFromSharedPreferences();
                // building the widget probed the index after its last feed, which saved a current item there
                l_editor3.remove(VKInstanceKey.getKey(kFeedCurrentItem, l_appWidgetID, l_vkrssWidget.getFeeds().size()));
                l_editor3.remove(kIsConfigured + "_" + l_appWidgetID);
                l_editor3.remove(kNextRequestedFeedUpdateTime + "_" + l_appWidgetID);
                l_editor3.remove(kIsTall_deprecated + "_" + l_appWidgetID);
                l_editor3.remove(kIsMarquee_deprecated + "_" + l_appWidgetID);
                l_editor3.remove(kBackgroundToShow_deprecated + "_" + l_appWidgetID);

                l_editor3.remove(kLastBackgroundUpdateNanos_deprecated + "_" + l_appWidgetID);
                l_editor3.remove(kNextBackgroundUpdateNanos_deprecated + "_" + l_appWidgetID);
                l_editor3.remove(kLastFeedUpdateNanos + "_" + l_appWidgetID);
                l_editor3.remove(kNextFeedUpdateNanos + "_" + l_appWidgetID);
                l_editor3.remove(kLastItemUpdateNanos + "_" + l_appWidgetID);
                l_editor3.remove(kNextItemUpdateNanos + "_" + l_appWidgetID);
                l_editor3.remove(kLastInjectionNanos + "_" + l_appWidgetID);
                l_editor3.remove(kNextInjectionNanos + "_" + l_appWidgetID);

                l_editor3.remove(kDocumentFeedToShow + l_appWidgetID);

                int l_URLIndex= 0;
                // Walks feed indices 0, 1, 2 and so on until a URL key is missing, removing each
                // feed's URL and item-to-show keys. A gap in the indices stops the walk early.
                while(l_preferences3.contains(kFeedURL + "_" + l_appWidgetID + l_URLIndex)) {
                    l_editor3.remove(kFeedURL + "_" + l_appWidgetID + l_URLIndex);
                    l_editor3.remove(kDocumentItemToShow + l_appWidgetID + l_URLIndex);
                    l_URLIndex++;
                }

                l_editor3.commit();
            }
            handleStartService(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // Shutdown happens only when no widget ids remain, either from the extra or from the
            // three provider components.
            if(allWidgetIDs.size() == 0) {
                handleStopService(context);
                finalCleanup(context);
            }
        }
    }

    /**
     * Asks UpdateService to start in the foreground. startForegroundService is required from
     * Android O for starting a service while the app is in the background.
     */
    private void handleStartService(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), UpdateService.class);
        serviceIntent.setAction(UpdateService.RSS_STARTFOREGROUND_ACTION);
        ComponentName serviceState;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            serviceState= context.startForegroundService(serviceIntent);
        }else{
            serviceState= context.startService(serviceIntent);
        }
        Log.i("VideoKioskRSS", "l_itemUpdateService = " + serviceState);
        // Fall back to alarms when the service could not be started
        if(null == serviceState) {
            Boolean l_didStartFeedUpdateAlarm = startAlarm(context, 0, WIDGET_FEEDUPDATEV3_ACTION, UpdateService.FEEDUPDATEINTERVAL);
            Boolean l_didStartItemUpdateAlarm = startAlarm(context, 1, WIDGET_ITEMUPDATEV3_ACTION, UpdateService.ITEMUPDATEINTERVAL);
            Log.i("VideoKioskRSS", "l_didStartFeedUpdateAlarm = " + l_didStartFeedUpdateAlarm);
            Log.i("VideoKioskRSS", "l_didStartItemUpdateAlarm = " + l_didStartItemUpdateAlarm);
        }else {
            Boolean l_didStopFeedAlarm = stopAlarm(context, 0, WIDGET_FEEDUPDATEV3_ACTION);
            Boolean l_didStopItemAlarm = stopAlarm(context, 1, WIDGET_ITEMUPDATEV3_ACTION);
            Log.i("VideoKioskRSS", "l_didStartFeedUpdateAlarm = " + l_didStopFeedAlarm);
            Log.i("VideoKioskRSS", "l_didStartItemUpdateAlarm = " + l_didStopItemAlarm);
        }

    }

    /**
     * Final teardown: releases the wake lock, trims the cache on the pool, and then clears the
     * whole shared preferences file, removing keys for all widgets.
     */
    private void finalCleanup(Context context) {
        if (mWL != null) {
            mWL.release();
            mWL = null;
        }
        waitForThreadPool();
        new TrimCacheTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        SharedPreferences l_preferences = context.getSharedPreferences(PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor l_editor_preferences = l_preferences.edit();

        l_editor_preferences.clear();
        l_editor_preferences.commit();
    }

    /**
     * Blocks the calling thread, polling every SLEEPTIME ms, until the pool's queue holds at most
     * MAXQUEUESIZE tasks. An interrupt does not end the wait. With 20 queued tasks it keeps
     * sleeping until 4 or more have been taken off the queue.
     */
    private void waitForThreadPool() {
        int l_poolSize = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue().size();
        while(l_poolSize > MAXQUEUESIZE) {
            try {
                Thread.sleep(SLEEPTIME);
            } catch (InterruptedException e) {
            }
            l_poolSize = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue().size();
        }
    }

    /**
     * Sends the stop action to the service and then cancels both alarms by their request codes 0
     * and 1, so neither source keeps sending update broadcasts.
     */
    private void handleStopService(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), UpdateService.class);
        serviceIntent.setAction(UpdateService.RSS_STOPFOREGROUND_ACTION);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            context.startForegroundService(serviceIntent);
        }else{
            context.startService(serviceIntent);
        }

        Boolean l_didStopFeedAlarm = stopAlarm(context, 0, WIDGET_FEEDUPDATEV3_ACTION);
        Boolean l_didStopItemAlarm = stopAlarm(context, 1, WIDGET_ITEMUPDATEV3_ACTION);
        Log.i("VideoKioskRSS", "Alarm l_didStopFeedAlarm = " + l_didStopFeedAlarm);
        Log.i("VideoKioskRSS", "Alarm l_didStopItemAlarm = " + l_didStopItemAlarm);

    }

    /**
     * Removes each widget's last and next timestamps. Later reads fall back to the default of 0,
     * so the checks that use them treat the work as due. For example, injectBTSIntoFeed then sees
     * a next injection time of 0 and injects on its next pass.
     */
    private void handleActionAppWidgetClearTimers(Context context, ArrayList<VKRSSWidget> allVKRSSWidgets) {
        SharedPreferences l_preferences = context.getSharedPreferences(PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor l_editor = l_preferences.edit();

        for (VKRSSWidget l_vkrssWidget : allVKRSSWidgets) {
            int l_appWidgetID = l_vkrssWidget.getAppWidgetID();
            l_editor.remove(kLastBackgroundUpdateNanos_deprecated + "_" + l_appWidgetID);
            l_editor.remove(kNextBackgroundUpdateNanos_deprecated + "_" + l_appWidgetID);
            l_editor.remove(kLastFeedUpdateNanos + "_" + l_appWidgetID);
            l_editor.remove(kNextFeedUpdateNanos + "_" + l_appWidgetID);
            l_editor.remove(kLastItemUpdateNanos + "_" + l_appWidgetID);
            l_editor.remove(kNextItemUpdateNanos + "_" + l_appWidgetID);
            l_editor.remove(kLastInjectionNanos + "_" + l_appWidgetID);
            l_editor.remove(kNextInjectionNanos + "_" + l_appWidgetID);
        }
        l_editor.commit();
    }

    /**
     * Feed-level pass for each widget in order: advance the background, reload due feeds and move
     * to the next feed, then check whether the injection URL needs adding.
     */
    private void handleActionAppWidgetUpdatev3(ArrayList<VKRSSWidget> allVKRSSWidgets) {
        for (VKRSSWidget l_vkrssWidget : allVKRSSWidgets) {
            handleBackgroundUpdateV3(l_vkrssWidget);
            handleFeedUpdateV3(l_vkrssWidget);
            injectBTSIntoFeed(l_vkrssWidget);
        }
    }

    /**
     * Item-level pass: advance the background, then show the current item of the current feed and
     * step to the next item.
     */
    private void handleActionAppWidgetItemUpdatev3(ArrayList<VKRSSWidget> allVKRSSWidgets) {
        for (VKRSSWidget l_vkrssWidget : allVKRSSWidgets) {
            handleBackgroundUpdateV3(l_vkrssWidget);
            handleItemUpdateV3(l_vkrssWidget);
        }
    }

    /**
     * Feeds already in the loading state are skipped, so a slow download is not started twice. A
     * due feed is stamped with its last and next reload times and marked loading before its
     * DownloadXmlTask is queued.
     */
    private void handleFeedUpdateV3(VKRSSWidget l_vkrssWidget) {
        ArrayList<VKRSSFeed> l_vkrssFeeds= l_vkrssWidget.getFeeds();
        for (VKRSSFeed l_vkrssFeed : l_vkrssFeeds) {
            int l_feedState_bef= l_vkrssFeed.getState();
            if (VKRSSFeed.state.loading.ordinal() != l_feedState_bef) {
                Boolean l_timeToReloadFeed = l_vkrssFeed.isTimeToReloadFeed();
                if (l_timeToReloadFeed) {
                    long l_currentNanos = System.nanoTime();
                    long l_nextURLMinutes = l_vkrssWidget.getNextURLMinutes();
                    // Minutes are converted to nanoseconds in long arithmetic, because
                    // l_nextURLMinutes is a long. For example, 5 minutes gives 5 * 60 * 10^9 =
                    // 300,000,000,000 ns.
                    long l_nextURLNanos = l_nextURLMinutes * 60 * 1000 * 1000*1000;
                    String l_url= l_vkrssFeed.getURL();
                    if(null != l_url && l_url.equalsIgnoreCase(V2FEEDINJECTION_URL)) {
                        // 8 times the one-hour constant, so the injected feed is reloaded at most
                        // every 8 hours whatever the widget's URL interval.
                        l_nextURLNanos= V2FEEDINJECTION_NANOS * 8; //reload the injected feed every 8 hours
                    }
                    l_vkrssFeed.setLastFeedUpdateNanos(l_currentNanos);
                    l_vkrssFeed.setNextFeedUpdateNanos(l_currentNanos + l_nextURLNanos);
                    l_vkrssFeed.setState(VKRSSFeed.state.loading.ordinal());
                    waitForThreadPool();
                    new DownloadXmlTask(this, l_vkrssFeed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, l_vkrssFeed.getURL());
                }
            }
        }
        // The widget moves on to its next feed after every reload pass, whether or not any feed
        // was due.
        l_vkrssWidget.bumpFeed();
    }

    private void handleItemUpdateV3(VKRSSWidget l_vkrssWidget) {
        // Unlike waitForThreadPool, this drops the tick instead of blocking when the queue is
        // full. The current item index is then not advanced either.
        int l_threadPoolSize= ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getQueue().size();
        if(l_threadPoolSize > MAXQUEUESIZE) {
            return;
        }
        VKRSSFeed l_vkrssFeed= l_vkrssWidget.getCurrentVKRSSFeed();
        if( null == l_vkrssFeed) {
            return;
        }
        VKRSSFeedItem l_vkrssFeedItem= l_vkrssFeed.getCurrentVKRSSFeedItem();
        if(null != l_vkrssFeedItem) {
            setContentInRemoteView(l_vkrssWidget.getContext(), l_vkrssWidget, l_vkrssFeedItem);
        }
        // The item index advances even when there is no current item to show.
        l_vkrssFeed.bumpFeedItem();
    }

    private void handleBackgroundUpdateV3(VKRSSWidget l_vkrssWidget) {
        l_vkrssWidget.bumpBackground();
    }

    /**
     * Picks the background for the widget and queues a SetImageTask with the colour, the item
     * bitmap and the chosen image URL.
     */
    private void showBackgroundV3(Context context, VKRSSWidget vkrssWidget, Bitmap bitmap, VKRSSFeedItem aVKRSSFeedItem) {
        int l_bgState = vkrssWidget.getCurrentBackground();
        int l_backgroundColor = 0;
        String l_backgroundColorID = vkrssWidget.getBackgroundColor();
        String img1 = vkrssWidget.getImage1();
        String img2 = vkrssWidget.getImage2();

        // Color.parseColor throws for strings it cannot parse. Any exception here falls back to
        // the configured default colour.
        try {
            l_backgroundColor = Color.parseColor(l_backgroundColorID);
        } catch (Exception iae1) {
            l_backgroundColor = Color.parseColor(WidgetConfigure.DEFAULTBACKGROUNDCOLOR);
        }
        String imgURL;
        // Background state 1 selects the second image, or the first if no second image is set. Any
        // other state selects the first image, which may itself be null.
        if (1 == l_bgState) {
            if (null == img2) {
                imgURL = img1;
            } else {
                imgURL = img2;
            }
        } else {
            imgURL = img1;
        }
        waitForThreadPool();
        new SetImageTask(context, vkrssWidget, l_backgroundColor, bitmap, aVKRSSFeedItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
    }

    /**
     * Adds the injection URL as an extra feed for the widget, at most once per
     * V2FEEDINJECTION_NANOS. This is skipped when the license check returns 1. The license state
     * is looked up from the package name, the device ANDROID_ID and an MD5 of the account found by
     * WidgetConfigure, or null if none was found.
     */
    private void injectBTSIntoFeed(VKRSSWidget vkrssWidget) {
        Context context= vkrssWidget.getContext();
        int l_appWidgetID= vkrssWidget.getAppWidgetID();
        //check to see if we have a pro license first before injecting this item

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String app_id = context.getPackageName();

        String googleAccountMD5 = null;
        String l_googleAccount = WidgetConfigure.findGoogleAccount(context);
        if (null != l_googleAccount) {
            googleAccountMD5 = MD5Hash.md5(l_googleAccount);
        }
        int l_significantlyTimeOut = License.GetLicenseState(context, app_id, android_id, googleAccountMD5);
        if(1 == l_significantlyTimeOut) {
            return;
        }



        SharedPreferences l_preferences = context.getSharedPreferences(PREFS_NAME_INSTANCE_CACHE, 0);
        SharedPreferences.Editor l_editor= l_preferences.edit();

        // On the first run both stored times default to 0. The current time is not below 0, so the
        // timeout becomes the next-injection time of 0 and injection happens right away.
        long l_currentNanos = System.nanoTime();
        long l_lastInjectionNanos = l_preferences.getLong(kLastInjectionNanos + "_" + l_appWidgetID, 0);
        long l_nextInjectionNanos = l_preferences.getLong(kNextInjectionNanos + "_" + l_appWidgetID, 0);
        long l_injectionTimeout= l_lastInjectionNanos;
        // A current time below the stored last injection is taken as a reboot. Setting the timeout
        // to now makes the check below pass at once.
        if ( l_currentNanos < l_lastInjectionNanos) {
            //The device restarted so reset it
            l_injectionTimeout= l_currentNanos;
        }
        else {
            l_injectionTimeout= l_nextInjectionNanos;
        }
        if (l_currentNanos >= l_injectionTimeout) {
            l_editor.putLong(kLastInjectionNanos + "_" + l_appWidgetID, l_currentNanos);
            l_editor.putLong(kNextInjectionNanos + "_" + l_appWidgetID, l_currentNanos + V2FEEDINJECTION_NANOS);


            int l_feedIndex= 0;
            String l_fedIndexURL;
            boolean l_isInjected= false;
            // Scans kFeedURL_<id><index> keys from index 0 until one is missing. For widget 7 with
            // feeds at indices 0 and 1, it reads "kFeedURL_70" and "kFeedURL_71", stops at index
            // 2, and writes the injection URL under "kFeedURL_72" unless an existing feed already
            // matches it.
            do {
                l_fedIndexURL = l_preferences.getString(WidgetProvider.kFeedURL + "_" + l_appWidgetID + l_feedIndex, null);
                if(null != l_fedIndexURL) {
                    if (l_fedIndexURL.equalsIgnoreCase(V2FEEDINJECTION_URL)) {
                        l_isInjected= true;
                        break;
                    }else {
                        l_feedIndex++;
                    }
                }
            }while(null != l_fedIndexURL);
            if(!l_isInjected) {
                l_editor.putString(WidgetProvider.kFeedURL + "_" + l_appWidgetID + l_feedIndex, V2FEEDINJECTION_URL);
                l_editor.commit();
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
    }
}
