/*
 * Runs as a foreground service that drives widget refreshes by broadcasting to WidgetProvider on
 * two repeating timers, each broadcast carrying the widget ID list. An item update goes out every
 * 5 seconds and a feed update every 30 seconds. The start action loads the IDs, clears mDone,
 * starts any timer not already running and posts the foreground notification. The stop action sets
 * mDone, cancels both timers and stops the service. Each timer is a chain of one-shot tasks on a
 * shared scheduled pool, and mDone is what ends a chain.
 */
package com.galmelin.videokioskrsswidget;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UpdateService extends Service {
    public static final String kWidgetIDs = "kWidgetIDs";

    static final long   ITEMUPDATEINTERVAL = 5 * 1000L;     // every 5 seconds send an item update
    static final long   FEEDUPDATEINTERVAL = 30 * 1000L;    // every 30 seconds send a feed update

    Context mContext;
    ArrayList<Integer> mWidgetIDs;
    AppWidgetManager mAppWidgetManager;
    ScheduledFuture mItemScheduledFuture = null;
    ScheduledFuture mFeedScheduledFuture = null;
    NotificationManager mNotificationManager;
    /**
     * Starts as true, so no chain runs before a start action. It is volatile because pool threads
     * read it while the main thread writes it.
     */
    volatile Boolean mDone = true;

    /**
     * Static, so one pool of four threads is shared by every instance of the service and serves
     * both timer chains.
     */
    static final ScheduledExecutorService mScheduledExecutorService = Executors.newScheduledThreadPool(4);

    static final String TAG = "UpdateService";

    // ID of the notification attached to the foreground service
    public static final int PRIMARY_FOREGROUND_NOTIF_SERVICE_ID = 1001;
    public static final String PRIMARY_NOTIF_CHANNEL = "default";

    public static String RSS_STARTFOREGROUND_ACTION = "com.galmelin.videokioskrsswidget.action.startforeground";
    public static String RSS_STOPFOREGROUND_ACTION = "com.galmelin.videokioskrsswidget.action.stopforeground";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky service restarted by the system gets a null intent
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(RSS_STARTFOREGROUND_ACTION)) {
                mContext = getApplicationContext();

                mAppWidgetManager = AppWidgetManager.getInstance(mContext);
                // The IDs are re-read on each start. The chains read this field on every tick, so
                // they pick up the new list.
                mWidgetIDs = WidgetProvider.getWidgetIds(mContext);

                mDone = false;

                // A non-null future means that chain is already running, so a repeated start does
                // not create a second one.
                if (mItemScheduledFuture == null) {
                    scheduleItemUpdate(ITEMUPDATEINTERVAL);
                }

                if (mFeedScheduledFuture == null) {
                    scheduleFeedUpdate(FEEDUPDATEINTERVAL);
                }

                startForegroundService();
            } else if (intent.getAction().equals(RSS_STOPFOREGROUND_ACTION)) {
                // a run already in progress must not schedule the next one
                mDone = true;
                if ((mItemScheduledFuture != null)) {
                    // cancel(false) does not interrupt a tick that is already running; that tick
                    // sees mDone and stops there.
                    mItemScheduledFuture.cancel(false);
                    mItemScheduledFuture = null;
                }

                if ((mFeedScheduledFuture != null)) {
                    mFeedScheduledFuture.cancel(false);
                    mFeedScheduledFuture = null;
                }

                stopForeground(true);
                stopSelf();
            }
        }

		// START_STICKY asks the system to recreate the service after it is killed. Such a restart
		// schedules nothing until a start action arrives.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
        // Pending ticks still run, but they see mDone and do not reschedule, so both chains end.
        mDone = true;
	}


    /**
     * Sends one item broadcast at once, then, unless stopped, schedules itself to run again after
     * future milliseconds. A start therefore broadcasts immediately and then every 5 seconds.
     */
    void scheduleItemUpdate(long future) {
        Intent updateIntent = new Intent("com.galmelin.rsswidget.ITEMUPDATEV3", null);
        updateIntent.setClass(mContext,WidgetProvider.class);
        updateIntent.putIntegerArrayListExtra(kWidgetIDs, mWidgetIDs);
        mContext.sendBroadcast(updateIntent);

        // mDone is checked here and again inside the runnable, so a stop that lands between
        // scheduling and running ends the chain either way.
        if (mDone) {
            mItemScheduledFuture = null;
        } else {
            mItemScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
                public void run() {
                    if (!mDone) {
                        scheduleItemUpdate(ITEMUPDATEINTERVAL);
                    }
                }
            }, future, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Follows the same pattern as scheduleItemUpdate, with the feed action and a 30-second period.
     */
    void scheduleFeedUpdate(long future) {
        Intent updateIntent = new Intent("com.galmelin.rsswidget.FEEDUPDATEV3", null);
        updateIntent.setClass(mContext,WidgetProvider.class);
        updateIntent.putIntegerArrayListExtra(kWidgetIDs, mWidgetIDs);
        mContext.sendBroadcast(updateIntent);

        if (mDone) {
            mFeedScheduledFuture = null;
        } else {
            mFeedScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
                public void run() {
                    if (!mDone) {
                        scheduleFeedUpdate(FEEDUPDATEINTERVAL);
                    }
                }
            }, future, TimeUnit.MILLISECONDS);
        }
    }

    // Make the service run in the foreground
    private void startForegroundService() {

        NotificationCompat.Builder notificationBuilder;

        // From Android 8.0 a notification needs a channel, so the channel is created before the
        // builder is given its ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel();
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), PRIMARY_NOTIF_CHANNEL);
        } else {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("RSS Update Widget");
        bigTextStyle.bigText("Updating RSS Feeds");
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setTicker("RSS Update Started");
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(largeIconBitmap);

        // Make the notification default priority.
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        // Marks the service as foreground with this notification; the stop action removes it
        // through stopForeground(true).
        startForeground(PRIMARY_FOREGROUND_NOTIF_SERVICE_ID, notificationBuilder.build());
    }

    @TargetApi(26)
    public void createChannel() {
        // Low importance keeps the notification silent, and VISIBILITY_SECRET hides it on the lock
        // screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create a new Low importance channel
            NotificationChannel channel = new NotificationChannel(
                    PRIMARY_NOTIF_CHANNEL,
                    getString(R.string.update_service),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLightColor(Color.TRANSPARENT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            getManager().createNotificationChannel(channel);
        }
    }

    @TargetApi(26)
    private NotificationManager getManager() {
        // The manager is looked up once and cached in mNotificationManager.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
}
